/*
 * Tests for the command-line programs in the docmanagement package. Each program is run through
 * its main method against a local ArchiveServer and, where it needs one, the test database.
 * Results are checked by capturing System.out, by reading files the programs write to the working
 * directory or target, or by querying tables. Certificates for the HTTPS and signature cases come
 * from the JDK's keytool, run as a subprocess.
 */
package de.obrivik.docmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.obrivik.servlet.TestEnv;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Year;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

class ProgramTest {
	private static final int YEAR = Year.now().getValue();

	@Test
	void tokenRequesterPrintsTokenAndFailsOnRefusedLogin() throws Exception {
		// The archive's /token endpoint accepts the BASIC credentials from TestEnv.
		HttpServer archive = TestEnv.archive(null, "2024;1;D1;a.pdf;application/pdf;Rechnung");
		String out = stdout(() -> BasicAuthTokenRequester.main(new String[] { TestEnv.base(archive) + "/token", TestEnv.BASIC }));
		// The output must end with Token: and a 36-character token of hex digits and dashes, each
		// on its own line; (?s) lets .* run across earlier lines.
		assertTrue(out.matches("(?s).*Token:\\R[0-9a-f-]{36}\\R"), out);
		// Any other Basic string must make getToken throw IOException.
		assertThrows(IOException.class, () -> new BasicAuthTokenRequester(TestEnv.base(archive) + "/token", "d3Jvbmc=").getToken());
		archive.stop(0);
	}

	@Test
	void loaderReplacesTheYearsRowsWithAllPages() throws Exception {
		Path props = TestEnv.setUp();
		HttpServer archive = TestEnv.archive(null, YEAR + ";10;D1;a.pdf;application/pdf;Rechnung", YEAR + ";10;D2;b.png;image/png;Anlage",
				YEAR + ";11;D3;c.pdf;application/pdf;Rechnung", (YEAR - 1) + ";12;D4;d.pdf;application/pdf;Rechnung");
		TestEnv.tokenUrl(archive);
		// Before loading, there is one row of the current year and one from two years back.
		TestEnv.sql("insert into gxstage_dms_metadata (gejahr, docid) values (" + YEAR + ", 'ALT'), (" + (YEAR - 2) + ", 'VORJAHR')");
		DvelopMetadatenLoader.main(new String[] { props.toString(), TestEnv.base(archive), "/dvelop/metadata?year=<<GEJAHR>>", "info", "" + YEAR });
		// The current year's old row ALT is gone, D1 to D3 are stored with year-number, filename,
		// mimetype, art and anzeige_relevant 1, and last year's D4 is not loaded. VORJAHR stays
		// with null fields, which coalesce reduces to the bare docid.
		assertEquals("D1 " + YEAR + "-10 a.pdf application/pdf Rechnung 1,D2 " + YEAR + "-10 b.png image/png Anlage 1,D3 " + YEAR
				+ "-11 c.pdf application/pdf Rechnung 1,VORJAHR", TestEnv.query(
				"select docid || coalesce(' ' || id_jahr_belegnr || ' ' || filename || ' ' || mimetype || ' ' || art || ' ' || anzeige_relevant, '')"
						+ " from gxstage_dms_metadata order by docid"));
		archive.stop(0);
	}

	@Test
	void loaderStoresEachItemOnlyWithItsOwnProperties() throws Exception {
		Path props = TestEnv.setUp();
		HttpServer archive = TestEnv.archive(null);
		TestEnv.tokenUrl(archive);
		// L1 ohne docart, L2 mit einer weiteren belnr nach allen Angaben, L3 ohne belnr
		String page = "{\"_links\":{},\"items\":[" + item("L1", "belnr", "20", "mimetype", "application/pdf", "filename", "l1.pdf") + ","
				+ item("L2", "belnr", "21", "mimetype", "image/png", "filename", "l2.png", "docart", "Anlage", "belnr", "99") + ","
				+ item("L3", "mimetype", "application/pdf", "filename", "l3.pdf", "docart", "Rechnung") + "]}";
		// Serves the same fixed page for any request under /seite.
		archive.createContext("/seite", ex -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		DvelopMetadatenLoader.main(new String[] { props.toString(), TestEnv.base(archive), "/seite?year=<<GEJAHR>>", "info", "" + YEAR });
		// Only L2 is stored, keeping its first belnr 21 rather than the later 99.
		assertEquals("L2 " + YEAR + "-21 l2.png image/png Anlage", TestEnv.query(
				"select docid || ' ' || id_jahr_belegnr || ' ' || filename || ' ' || mimetype || ' ' || art from gxstage_dms_metadata"));
		archive.stop(0);
	}

	/**
	 * Builds one item JSON with docid first, then one key/value object per pair of arguments,
	 * taken two at a time, so keyValues must have an even length.
	 */
	static String item(String docid, String... keyValues) {
		StringBuilder json = new StringBuilder("{\"sourceProperties\":[{\"key\":\"docid\",\"value\":\"" + docid + "\"}");
		for (int i = 0; i < keyValues.length; i += 2)
			json.append(",{\"key\":\"" + keyValues[i] + "\",\"value\":\"" + keyValues[i + 1] + "\"}");
		return json.append("],\"sourceCategories\":[\"beleg\"]}").toString();
	}

	@Test
	void downloadProgramsSaveTheDocument() throws Exception {
		Path props = TestEnv.setUp();
		HttpServer archive = TestEnv.archive(null, "2024;1;D1;a.pdf;application/pdf;Rechnung");
		String token = new BasicAuthTokenRequester(TestEnv.base(archive) + "/token", TestEnv.BASIC).getToken();
		// The retriever saves the document as test.pdf in the working directory, which the next
		// line reads.
		FSVDocumentRetriever.main(new String[] { TestEnv.base(archive) + "/fsv", token, "D1" });
		assertEquals("Inhalt D1", Files.readString(Path.of("test.pdf")));
		archive.stop(0);

		// HTTPS mit einem von keytool erzeugten Zertifikat für localhost
		char[] pw = keytool("target/https.p12", "localhost", "CN=localhost", "-ext", "san=dns:localhost");
		KeyStore ks = ks("target/https.p12", "changeit");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// The same keystore serves as key and trust material, so the client trusts the server's
		// self-signed certificate.
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// Setting the default factory makes HttpsURLConnection, as used by the programs, accept
		// the archive's certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		archive = TestEnv.archive(ssl, "2024;1;D2;b.pdf;application/pdf;Rechnung", "2024;1;D3;c.pdf;application/pdf;Rechnung");
		token = new BasicAuthTokenRequester(TestEnv.base(archive) + "/token", TestEnv.BASIC).getToken();
		DvelopDownloadTester.main(new String[] { TestEnv.base(archive) + "/dvelop/doc/D2", token });
		assertEquals("Inhalt D2", Files.readString(Path.of("test.pdf")));
		// DvelopDownloadTester2 gets only the db.properties path, so it needs the token URL entry
		// in the repository.
		TestEnv.tokenUrl(archive);
		DvelopDownloadTester2.main(new String[] { TestEnv.base(archive) + "/dvelop/doc/D3", props.toString() });
		assertEquals("Inhalt D3", Files.readString(Path.of("test.pdf")));
		archive.stop(0);
	}

	@Test
	void connectionTestSavesAnswerFromUrlFileAndThroughProxy() throws Exception {
		HttpServer archive = TestEnv.archive(null, "2024;1;D1;a.pdf;application/pdf;Rechnung");
		// The URL file's content ends with a newline.
		Files.writeString(Path.of("target/url.txt"), TestEnv.base(archive) + "/\n");
		ConnectionTest.main(new String[] { "target/url.txt", "target/out1.html" });
		assertTrue(Files.readString(Path.of("target/out1.html")).contains("D1 a.pdf"));
		// archiv.invalid ist nur über den Proxy erreichbar
		ConnectionTest.main(new String[] { "http://archiv.invalid/", "target/out2.html", "localhost", "" + archive.getAddress().getPort() });
		assertTrue(Files.readString(Path.of("target/out2.html")).contains("D1 a.pdf"));
		archive.stop(0);
	}

	@Test
	void secKeyGeneratorSignsTheUrl() throws Exception {
		// The keystore is written to the working directory with alias 1, which keytool gives a
		// different store password than the HTTPS store.
		keytool("bi-obrivik.p12", "1", "CN=obrivik-test");
		String url = stdout(() -> UniFrSecKeyGeneratorTest.main(new String[] { "https://archiv.example/archive?", "DOC 1", "QM", "obrivik-test", "3600" })).trim();
		String query = URI.create(url).getRawQuery();
		// The query must start with fixed parameters, with the docId DOC 1 URL-encoded as DOC%201.
		assertTrue(query.startsWith("get&pVersion=0046&contRep=QM&docId=DOC%201&compId=data&accessMode=r&authId=obrivik-test&expiration="), query);
		String expiration = query.replaceAll(".*expiration=(\\d+).*", "$1");
		String secKey = URLDecoder.decode(query.replaceAll(".*secKey=", ""), StandardCharsets.UTF_8);
		// The signed content is contRep, the encoded docId, access mode r, authId and expiration
		// joined together. secKey is a detached CMS signature in Base64, checked against the
		// keystore certificate.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(("QMDOC%201robrivik-test" + expiration).getBytes()),
				Base64.getDecoder().decode(secKey));
		X509Certificate cert = (X509Certificate) ks("bi-obrivik.p12", "CHANGE_ME").getCertificate("1");
		assertTrue(signed.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	/**
	 * Restores the previous System.out in finally, even when r throws, and returns everything
	 * printed in between.
	 */
	static String stdout(ThrowingRunnable r) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * Like Runnable, but lets the tested main methods throw checked exceptions.
	 */
	interface ThrowingRunnable {
		void run() throws Exception;
	}

	static KeyStore ks(String file, String pw) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(file), pw.toCharArray());
		return ks;
	}

	static char[] keytool(String file, String alias, String dname, String... ext) throws Exception {
		// Any earlier file is deleted first so keytool creates a new store instead of finding the
		// alias already present.
		Files.deleteIfExists(Path.of(file));
		// Alias 1 gets a different store password, and ks() callers must pass the matching one.
		String pw = alias.equals("1") ? "CHANGE_ME" : "changeit";
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", alias, "-keyalg", "RSA", "-dname", dname, "-keystore", file, "-storetype", "PKCS12", "-storepass", pw);
		// Extra keytool options are appended after the fixed arguments.
		pb.command().addAll(java.util.List.of(ext));
		// The test fails unless keytool exits with status 0.
		assertEquals(0, pb.inheritIO().start().waitFor());
		return pw.toCharArray();
	}
}
