/*
 * Unit test that builds each presenter directly against the test database and checks the URL,
 * filename and mimetype that updateDocLink fills in, plus the Basic header the MBS presenter sets.
 * All repository entries and metadata rows are written before any presenter is constructed.
 */
package de.obrivik.docmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrivik.servlet.TestEnv;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PresenterTest {

	@Test
	void presentersGiveDocumentUrlsFromTheirRepositoryEntries() throws Exception {
		TestEnv.setUp();
		// Vorlage wie im README mit dem Kommando ArchivePropHandler erzeugt
		ArchivePropHandler.main(new String[] { "http://mbs.example/doc/<<DOCID>>", "mbsuser", "geheim" });
		Properties props = new Properties();
		props.load(Files.newInputStream(Path.of("docman_mbsarchive.properties")));
		assertTrue(props.getProperty("password").startsWith("sx_des"));
		TestEnv.repository("MBS_ARCHIV1_URLVORLAGE", new ArchivePropHandler().getUrlVorlage("docman_mbsarchive.properties"));
		TestEnv.repository("MBS_ARCHIV1_MENU_VORLAGE", "menu");
		TestEnv.repository("SAP_ARCHIV1_URLVORLAGE", "http://sap.example/archive?docId=<<DOCID>>&contRep=QM");
		TestEnv.repository("SAP_ARCHIV1_MENU_VORLAGE", "menu");
		TestEnv.repository("DVELOP_ARCHIV1_URLVORLAGE", "http://dvelop.example/doc/<<DOCID>>");
		// The token entry holds the token URL and, after a pipe, an encrypted value with the
		// sx_des prefix.
		TestEnv.repository("DVELOP_ARCHIV1_TOKENURL", "http://dvelop.example/token|sx_des" + new ArchivePropHandler().encryptStringDES("dTpw"));
		TestEnv.repository("DVELOP_ARCHIV1_MENU_VORLAGE", "menu");
		// The metadata rows carry only docid, filename and mimetype, which is all the lookups by
		// docid need.
		TestEnv.sql("insert into gxstage_dms_metadata (docid, filename, mimetype) values ('D1', 'beleg.pdf', 'application/pdf')",
				"insert into mbs_dms_metadata (docid, filename, mimetype) values ('M1', 'mbs.pdf', 'application/pdf')",
				"insert into mbs_business_transaction_dms_metadata (docid, filename, mimetype) values ('T1', 'vorgang.pdf', 'image/png')");

		// SAPArchiv1 only fills in the URL, so nothing else is checked for it.
		assertEquals("http://sap.example/archive?docId=D1&contRep=QM", link(new SAPArchiv1("gxstage"), "D1").getDocManagementUrl().toString());
		DocPresentationResult dvelop = link(new DvelopArchiv1("gxstage"), "D1");
		assertEquals("http://dvelop.example/doc/D1", dvelop.getDocManagementUrl().toString());
		assertEquals("beleg.pdf", dvelop.getDesiredFilename());
		// The MBS presenter is kept in a variable so its header can be tested afterwards.
		MBSArchiv1 mbs = new MBSArchiv1("mbs");
		DocPresentationResult mbsResult = link(mbs, "M1");
		assertEquals("http://mbs.example/doc/M1", mbsResult.getDocManagementUrl().toString());
		assertEquals("mbs.pdf", mbsResult.getDesiredFilename());
		// The business transaction presenter uses the same URL template as MBSArchiv1 but reads
		// its own table, which gives image/png here.
		DocPresentationResult transaction = link(new MBSBusinessTransactionArchiv("mbs_business_transaction"), "T1");
		assertEquals("http://mbs.example/doc/T1", transaction.getDocManagementUrl().toString());
		assertEquals("image/png", transaction.getMimetype());

		// Anonymous connection that never opens a socket and only records request properties.
		HttpURLConnection con = new HttpURLConnection(new URL("http://mbs.example/")) {
			public void connect() {}
			public void disconnect() {}
			public boolean usingProxy() { return false; }
		};
		mbs.setHeaderAuthorisation(con);
		// The expected header is Basic plus the Base64 of user:password as passed to
		// ArchivePropHandler.main.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("mbsuser:geheim".getBytes()), con.getRequestProperty("Authorization"));
	}

	/**
	 * updateDocLink is protected, and this helper can call it because it lives in the same
	 * package.
	 */
	private static DocPresentationResult link(AbstractDocPresenter p, String docId) throws Exception {
		DocPresentationResult result = new DocPresentationResult();
		p.updateDocLink(result, docId);
		return result;
	}
}
