/*
 * Shared test fixture. It resets the PostgreSQL test schema, writes the db.properties that code
 * locates through ObriVikManager's WEB-INF path, starts the local ArchiveServer over HTTP or
 * HTTPS, and offers helpers for repository entries, SQL statements and single-column queries. Each
 * helper opens and closes its own connection as user postgres.
 */
package de.obrivik.servlet;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import de.obrivik.docmanagement.ArchivePropHandler;
import de.obrivik.stubs.ArchiveServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * Datenbank test auf 127.0.0.1:5432 mit dem Schema aus src/main/sql und ein WEB-INF mit db.properties dafür
 */
public class TestEnv {
	public static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
	public static final Path ARCHIV = Path.of("target/archiv");
	/** Basic-String für Benutzer archiv und Passwort pw des Archiv-Platzhalters */
	public static final String BASIC = Base64.getEncoder().encodeToString("archiv:pw".getBytes());

	/** legt das Schema neu an und setzt WEB-INF; liefert den Pfad der db.properties */
	public static Path setUp() throws IOException, SQLException {
		// Drops all tables and today() before running docman.sql, so each test starts from an
		// empty schema; the statements run in order on one connection.
		sql("drop table if exists sx_repository, hochschulinfo, gxstage_dms_metadata, gxstage_dms_rights, mbs_dms_metadata, mbs_dms_rights,"
				+ " mbs_business_transaction_dms_metadata, mbs_business_transaction_dms_rights",
				"drop function if exists today()", Files.readString(Path.of("src/main/sql/docman.sql")));
		Path webInf = Files.createDirectories(Path.of("target/test-webapp/WEB-INF"));
		Path props = webInf.resolve("db.properties");
		// The written properties point at the same database URL as the helpers here.
		Files.writeString(props, "driver=org.postgresql.Driver\nurl=" + URL + "\nuser=postgres\npassword=\n");
		// Setting the path directly lets code that runs outside a servlet, such as the presenters
		// in PresenterTest, find db.properties.
		ObriVikManager.setWEB_INFPfad(webInf.toString());
		return props;
	}

	/**
	 * Archiv-Platzhalter aus stubs/ auf einem freien Port mit Dokumenten aus Zeilen
	 * Jahr;Belegnummer;docid;Dateiname;Mimetype;Art (Inhalt: "Inhalt docid"), Benutzer archiv, Passwort pw
	 */
	public static HttpServer archive(SSLContext ssl, String... index) throws IOException {
		Path dir = Files.createDirectories(ARCHIV);
		// The fourth field names the file and the third goes into its content, so a line
		// YEAR;10;D1;a.pdf;... writes a.pdf containing Inhalt D1, and two lines with the same
		// filename overwrite one another.
		for (String line : index)
			Files.writeString(dir.resolve(line.split(";")[3]), "Inhalt " + line.split(";")[2]);
		// index.csv keeps all lines in the given order for the ArchiveServer; with no lines it is
		// written empty.
		Files.write(dir.resolve("index.csv"), List.of(index));
		InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
		// An SSLContext selects HTTPS; both variants bind a free loopback port.
		HttpServer server = ssl == null ? HttpServer.create(local, 0) : HttpsServer.create(local, 0);
		if (ssl != null)
			((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", new ArchiveServer(dir, "archiv", "pw"));
		server.start();
		return server;
	}

	public static String base(HttpServer server) {
		// The URL always names localhost, which matches the certificate the HTTPS tests create.
		return (server instanceof HttpsServer ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
	}

	/** DVELOP_ARCHIV1_TOKENURL mit verschlüsseltem Basic-String für das Archiv */
	public static void tokenUrl(HttpServer server) throws Exception {
		// The Basic string is stored encrypted behind the sx_des prefix, after the token URL and a
		// pipe.
		repository("DVELOP_ARCHIV1_TOKENURL", base(server) + "/token|sx_des" + new ArchivePropHandler().encryptStringDES(BASIC));
	}

	public static void sql(String... statements) throws SQLException {
		try (Connection con = DriverManager.getConnection(URL, "postgres", ""); Statement st = con.createStatement()) {
			for (String s : statements)
				st.execute(s);
		}
	}

	/** aktiver Eintrag in sx_repository */
	public static void repository(String id, String content) throws SQLException {
		// Single quotes in content are doubled for the SQL literal; id is inserted as it is, so it
		// must not contain a quote.
		sql("insert into sx_repository (id, content) values ('" + id + "', '" + content.replace("'", "''") + "')");
	}

	public static String query(String sql) throws SQLException {
		try (Connection con = DriverManager.getConnection(URL, "postgres", ""); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			StringBuilder result = new StringBuilder();
			// The first column of every row is joined with commas; no rows give an empty string,
			// and a SQL NULL is appended as the text null.
			while (rs.next())
				result.append(result.length() == 0 ? "" : ",").append(rs.getString(1));
			return result.toString();
		}
	}
}
