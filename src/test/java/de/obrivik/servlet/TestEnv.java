package de.obrivik.servlet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Datenbank test auf 127.0.0.1:5432 mit dem Schema aus src/main/sql und ein WEB-INF mit db.properties dafür
 */
public class TestEnv {
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	/** legt das Schema neu an und setzt WEB-INF; liefert den Pfad der db.properties */
	public static Path setUp() throws IOException, SQLException {
		sql("drop table if exists sx_repository, hochschulinfo, gxstage_dms_metadata, gxstage_dms_rights, mbs_dms_metadata, mbs_dms_rights,"
				+ " mbs_business_transaction_dms_metadata, mbs_business_transaction_dms_rights",
				"drop function if exists today()", Files.readString(Path.of("src/main/sql/docman.sql")));
		Path webInf = Files.createDirectories(Path.of("target/test-webapp/WEB-INF"));
		Path props = webInf.resolve("db.properties");
		Files.writeString(props, "driver=org.postgresql.Driver\nurl=" + URL + "\nuser=postgres\npassword=\n");
		ObriVikManager.setWEB_INFPfad(webInf.toString());
		return props;
	}

	public static void sql(String... statements) throws SQLException {
		try (Connection con = DriverManager.getConnection(URL, "postgres", ""); Statement st = con.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/** aktiver Eintrag in sx_repository */
	public static void repository(String id, String content) throws SQLException {
		sql("insert into sx_repository (id, content) values ('" + id + "', '" + content.replace("'", "''") + "')");
	}

	public static String query(String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection(URL, "postgres", ""); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			StringBuilder result = new StringBuilder();
			while (rs.next())
				result.append(result.length() == 0 ? "" : ",").append(rs.getString(1));
			return result.toString();
		}
	}
}
