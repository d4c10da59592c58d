/*
 * Integration tests that run the DocMan servlet and a login servlet in an embedded Jetty, against
 * the PostgreSQL test schema and a local ArchiveServer. Each test writes repository entries and
 * table rows through TestEnv, starts Jetty on a free loopback port and logs in as user 7, which
 * the rights rows grant access to. It then checks DocMan's answers to query strings. One
 * HttpClient keeps the session cookie between requests, and stop shuts down both servers after
 * each test, so every test must start both.
 */
package de.obrivik.docmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.obrivik.servlet.TestEnv;
import de.obrivik.stubs.ArchiveServer;
import de.obrivik.stubs.LoginServlet;

import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Year;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * DocMan in Jetty wie in web.xml, Archiv-Platzhalter auf localhost, Datenbank test
 */
class DocManTest {
	/**
	 * Ids are built as <current year>-<number> to match the id_jahr_belegnr values inserted in
	 * startWithDvelopAndMbs.
	 */
	private static final int YEAR = Year.now().getValue();
	/**
	 * Freemarker menu that renders each document as a link with its filename and art; the tests
	 * parse these links back out of the page.
	 */
	private static final String MENU = "<#list doclist as d><a href=\"${d.doc_link}\">${d.filename} ${d.art}</a></#list>";
	private HttpServer archive;
	private Server jetty;
	private String base;
	/**
	 * The CookieManager keeps the session cookie from login, so later DocMan requests count as
	 * that user.
	 */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@AfterEach
	void stop() throws Exception {
		archive.stop(0);
		jetty.stop();
	}

	@Test
	void deliversDocumentsOfDvelopThroughTheProxyAndOfMbs() throws Exception {
		startWithDvelopAndMbs();
		// The stored filename b 2.png comes back in the content disposition with its space
		// replaced by an underscore.
		HttpResponse<String> doc = get("sys=gxstage&doc_id=D2");
		assertEquals("Inhalt D2", doc.body());
		assertEquals("image/png", doc.headers().firstValue("Content-Type").get());
		assertEquals("attachment; filename=b_2.png", doc.headers().firstValue("Content-disposition").get());
		// An id without main_doc_only delivers the maindoc=1 document, D1. YEAR-11 holds a single
		// document, so it is delivered directly even with main_doc_only=false.
		assertEquals("Inhalt D1", get("sys=gxstage&id=" + YEAR + "-10").body());
		assertEquals("Inhalt D3", get("sys=gxstage&id=" + YEAR + "-11&main_doc_only=false").body());
		// YEAR-12 has a right but no metadata rows.
		assertEquals("Keine relevanten Angaben in der Datenbank gefunden", get("sys=gxstage&id=" + YEAR + "-12&main_doc_only=false").body());
		// YEAR-10 holds two documents, so main_doc_only=false yields the menu. Each link's query
		// (group 1) is requested again, and its body is recorded next to the link text (group 2).
		String menu = get("sys=gxstage&id=" + YEAR + "-10&main_doc_only=false").body();
		Matcher link = Pattern.compile("href=\"/obrivik/servlet/DocMan\\?(.*?)\">(.*?)</a>").matcher(menu);
		StringBuilder delivered = new StringBuilder();
		while (link.find())
			delivered.append(link.group(2)).append('=').append(get(link.group(1)).body()).append(';');
		assertEquals("a.pdf Rechnung=Inhalt D1;b 2.png Anlage=Inhalt D2;", delivered.toString());
		// The mbs system is reached by id and the business transaction system by doc_id, each
		// through its own tables.
		assertEquals("Inhalt M1", get("sys=mbs&id=M-1").body());
		assertEquals("Inhalt T1", get("sys=mbs_business_transaction&doc_id=T1").body());
	}

	@Test
	void refusesWithoutRightRetriesOnArchiveErrorsAndRefreshesForAdmins() throws Exception {
		startWithDvelopAndMbs();
		// The right for YEAR-13 ended yesterday, and YEAR-99 has no right at all, so both are
		// refused.
		assertEquals("Berechtigungsfehler in sys:gxstage", get("sys=gxstage&id=" + YEAR + "-13").body());
		assertEquals("Berechtigungsfehler in sys:gxstage", get("sys=gxstage&id=" + YEAR + "-99").body());
		// The refused request also removed the expired YEAR-13 right row, so the query finds
		// nothing.
		assertEquals("", TestEnv.query("select id_jahr_belegnr from gxstage_dms_rights where id_jahr_belegnr='" + YEAR + "-13'"));
		// D1 appears only in the gxstage tables, so no mbs right covers it.
		assertEquals("Berechtigungsfehler in sys:mbs", get("sys=mbs&doc_id=D1").body());

		// das Archiv kennt das Token nicht mehr: neues Token, zweiter Versuch
		archive.removeContext("/");
		archive.createContext("/", new ArchiveServer(TestEnv.ARCHIV, "archiv", "pw"));
		// The document is still delivered, so the retry after the archive rejects the old token
		// succeeds.
		assertEquals("Inhalt D1", get("sys=gxstage&doc_id=D1").body());
		// FEHLT has metadata and a right but no file in the archive. The fetch fails with the
		// default text until DMS_ERRORTEXT replaces it.
		assertTrue(get("sys=gxstage&doc_id=FEHLT").body().startsWith("Fehler beim Lesen der Daten vom DocServer"));
		TestEnv.repository("DMS_ERRORTEXT", "Archiv nicht erreichbar");
		assertEquals("Archiv nicht erreichbar", get("sys=gxstage&doc_id=FEHLT").body());
		// Each of these must give status 500: no sys, an unknown sys, sys without id or doc_id,
		// and a different MandantenID.
		for (String query : new String[] { "id=1", "sys=unbekannt&id=1", "sys=gxstage", "sys=gxstage&doc_id=D1&MandantenID=zwei" })
			assertEquals(500, get(query).statusCode(), query);

		// The login done in start is not an admin, so refresh is refused.
		assertEquals("Diese Funktion steht nur Administratoren zur Verf&uuml;gung", get("refresh=true").body());
		// A change made directly in the database only shows after a refresh by a user logged in
		// again with admin=true.
		TestEnv.sql("update sx_repository set content='neu' where id='DVELOP_ARCHIV1_MENU_VORLAGE'");
		login("true");
		assertTrue(get("refresh=true").body().startsWith("Refresh erfolgreich"));
		assertEquals("neu", get("sys=gxstage&id=" + YEAR + "-10&main_doc_only=false").body());
	}

	@Test
	void sapRedirectsToTheArchive() throws Exception {
		// Only the SAPArchiv1 entries are needed; the empty archive is started because stop()
		// stops it.
		TestEnv.setUp();
		archive = TestEnv.archive(null);
		TestEnv.repository("SAP_ARCHIV1_URLVORLAGE", "https://sap.example/archive?get&contRep=QM&docId=<<DOCID>>");
		TestEnv.repository("SAP_ARCHIV1_MENU_VORLAGE", MENU);
		TestEnv.sql("insert into gxstage_dms_metadata (id_jahr_belegnr, docid, filename) values ('2024-1', 'S1', 's.pdf')",
				"insert into gxstage_dms_rights values (7, '2024-1', current_date)");
		start();
		HttpResponse<String> response = get("sys=gxstage&id=2024-1&main_doc_only=false");
		// With a single document, DocMan answers with a 302 redirect to the URL template with S1
		// put in place of <<DOCID>>.
		assertEquals(302, response.statusCode());
		assertEquals("https://sap.example/archive?get&contRep=QM&docId=S1", response.headers().firstValue("Location").get());
	}

	private void startWithDvelopAndMbs() throws Exception {
		TestEnv.setUp();
		// Archive lines are year;number;docid;filename;mimetype;art, and the archive stores each
		// file with the content Inhalt plus its docid.
		archive = TestEnv.archive(null, YEAR + ";10;D1;a.pdf;application/pdf;Rechnung", YEAR + ";10;D2;b 2.png;image/png;Anlage",
				YEAR + ";11;D3;c.pdf;application/pdf;Rechnung", "0;0;M1;m.pdf;application/pdf;-", "0;0;T1;t.pdf;application/pdf;-");
		TestEnv.tokenUrl(archive);
		// archiv.invalid ist nur über den Proxy (Felder 6 und 7) erreichbar
		TestEnv.repository("DVELOP_ARCHIV1_URLVORLAGE", "http://archiv.invalid/dvelop/doc/<<DOCID>>|||||localhost|" + archive.getAddress().getPort());
		TestEnv.repository("DVELOP_ARCHIV1_MENU_VORLAGE", MENU);
		// The password goes into the MBS template encrypted with the sx_des prefix, which
		// MBSArchiv1 requires.
		TestEnv.repository("MBS_ARCHIV1_URLVORLAGE", TestEnv.base(archive) + "/mbs/<<DOCID>>|archiv|sx_des" + new ArchivePropHandler().encryptStringDES("pw"));
		TestEnv.repository("MBS_ARCHIV1_MENU_VORLAGE", MENU);
		// gxstage: YEAR-10 holds a main and a second document, YEAR-11 one document, YEAR-12 a
		// right without documents, YEAR-13 a right ending yesterday, and YEAR-14 a document
		// missing from the archive. All rights belong to user 7.
		TestEnv.sql("insert into hochschulinfo values (1341)",
				"insert into gxstage_dms_metadata (id_jahr_belegnr, docid, filename, mimetype, art, maindoc) values ('" + YEAR + "-10', 'D1', 'a.pdf', 'application/pdf', 'Rechnung', 1),"
						+ " ('" + YEAR + "-10', 'D2', 'b 2.png', 'image/png', 'Anlage', 0), ('" + YEAR + "-11', 'D3', 'c.pdf', 'application/pdf', 'Rechnung', 1),"
						+ " ('" + YEAR + "-13', 'D4', 'd.pdf', 'application/pdf', 'Rechnung', 1), ('" + YEAR + "-14', 'FEHLT', 'f.pdf', 'application/pdf', 'Rechnung', 1)",
				"insert into gxstage_dms_rights values (7, '" + YEAR + "-10', current_date), (7, '" + YEAR + "-11', current_date),"
						+ " (7, '" + YEAR + "-12', current_date), (7, '" + YEAR + "-13', current_date - 1), (7, '" + YEAR + "-14', current_date)",
				"insert into mbs_dms_metadata (id, docid, filename, mimetype, maindoc) values ('M-1', 'M1', 'm.pdf', 'application/pdf', 1)",
				"insert into mbs_dms_rights values (7, 'M-1', current_date)",
				"insert into mbs_business_transaction_dms_metadata (id, docid, filename, mimetype) values ('T-1', 'T1', 't.pdf', 'application/pdf')",
				"insert into mbs_business_transaction_dms_rights values (7, 'T-1', current_date)");
		start();
	}

	private void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector after
		// start.
		jetty = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		// Sessions are enabled so the login servlet can keep the user between requests.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/obrivik");
		// The base points at target/test-webapp, whose WEB-INF/db.properties TestEnv.setUp writes.
		context.setBaseResourceAsPath(Path.of("target/test-webapp").toAbsolutePath());
		// Init order 1 loads and initialises DocMan when Jetty starts rather than on its first
		// request.
		context.addServlet(DocMan.class, "/servlet/DocMan").setInitOrder(1);
		context.addServlet(LoginServlet.class, "/servlet/Login");
		jetty.setHandler(context);
		jetty.start();
		base = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/obrivik/servlet/";
		// Every test begins logged in as user 7 without admin rights.
		login("false");
	}

	private void login(String admin) throws Exception {
		client.send(HttpRequest.newBuilder(URI.create(base + "Login?id=7&name=Anna&admin=" + admin)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private HttpResponse<String> get(String query) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + "DocMan?" + query)).build(),
				HttpResponse.BodyHandlers.ofString());
	}
}
