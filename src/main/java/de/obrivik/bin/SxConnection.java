/*
 * Opens a JDBC connection from a properties file whose path is set beforehand. It reads driver,
 * url, user and password, and registers the driver class when one is named.
 */
package de.obrivik.bin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Datenbankverbindung gemäß einer db.properties-Datei mit den Einträgen
 * driver, url, user und password
 */
public class SxConnection {
	private String propfile;

	public void setPropfile(String propfile) {
		this.propfile = propfile;
	}

	/**
	 * setPropfile must run first, because the path is only read here; with no path set, the
	 * FileInputStream constructor throws before any property is loaded.
	 */
	public Connection getConnection() throws IOException, SQLException, ClassNotFoundException {
		Properties props = new Properties();
		try (InputStream is = new FileInputStream(propfile)) {
			props.load(is);
		}
		String driver = props.getProperty("driver");
		// Without a driver key, DriverManager must find a driver for the URL by itself.
		if (driver != null)
			Class.forName(driver);
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
				props.getProperty("password"));
	}
}
