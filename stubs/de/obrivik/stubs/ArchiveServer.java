/*
 * Platzhalter (stand-in) für die Dokumentenarchive (d.velop, MBS, FSV), die hier nicht
 * erreichbar sind. Nur JDK, lauscht nur auf localhost.
 *
 * Start: java stubs/de/obrivik/stubs/ArchiveServer.java Dokumentenordner Benutzer Passwort Port [HttpsPort Keystore Keystorepasswort]
 *
 * Der Dokumentenordner enthält die Dokumente und eine Datei index.csv mit einer Zeile je Dokument:
 *   Geschaeftsjahr;Belegnummer;docid;Dateiname;Mimetype;Dokumentart
 *
 * POST /token                       Authorization: Basic base64(Benutzer:Passwort) -> <ticket>Token</ticket>
 * GET  /dvelop/doc/<docid>          Authorization: Bearer Token -> Dokument
 * GET  /dvelop/metadata?year=J      Authorization: Bearer Token -> JSON-Seiten mit Metadaten (&page=n)
 * GET  /mbs/<docid>                 Authorization: Basic base64(Benutzer:Passwort) -> Dokument
 * GET  /fsv?id=<docid>              Authorization: Bearer Token -> Dokument
 * GET  /                            Übersicht der Dokumente (ohne Anmeldung, z.B. für ConnectionTest)
 * Anfragen in Proxy-Form (absolute URL in der Anfragezeile) werden ebenso beantwortet.
 */
package de.obrivik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ArchiveServer implements HttpHandler {
	static final int PAGE_SIZE = 2;
	private final Path folder;
	private final String basicAuth;
	private final List<String[]> index = new ArrayList<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public ArchiveServer(Path folder, String user, String password) throws IOException {
		this.folder = folder;
		this.basicAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		for (String line : Files.readAllLines(folder.resolve("index.csv"), StandardCharsets.UTF_8))
			if (!line.isBlank())
				index.add(line.split(";", -1));
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4 && args.length != 7) {
			System.out.println("Parameter Dokumentenordner Benutzer Passwort Port [HttpsPort Keystore Keystorepasswort]");
			System.exit(1);
		}
		ArchiveServer archive = new ArchiveServer(Path.of(args[0]), args[1], args[2]);
		InetAddress localhost = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(localhost, Integer.parseInt(args[3])), 0);
		http.createContext("/", archive);
		http.start();
		System.out.println("Archiv-Platzhalter auf http://localhost:" + args[3] + "/ mit " + archive.index.size() + " Dokumenten");
		if (args.length == 7) {
			char[] pw = args[6].toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(args[5])) {
				ks.load(in, pw);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(localhost, Integer.parseInt(args[4])), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", archive);
			https.start();
			System.out.println("und auf https://localhost:" + args[4] + "/");
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		try {
			if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
				if (!basicAuth.equals(auth)) {
					send(ex, 401, "text/plain", "Anmeldung fehlgeschlagen".getBytes(StandardCharsets.UTF_8));
					return;
				}
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				send(ex, 200, "text/xml", ("<ticket>" + token + "</ticket>").getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/mbs") || path.startsWith("/mbs/")) {
				document(ex, basicAuth.equals(auth), path.substring(path.lastIndexOf('/') + 1));
			} else if (path.equals("/dvelop/metadata")) {
				if (!isBearer(auth))
					send(ex, 401, "text/plain", new byte[0]);
				else
					send(ex, 200, "application/json", metadata(param(query, "year"), param(query, "page")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/dvelop/doc/")) {
				document(ex, isBearer(auth), path.substring("/dvelop/doc/".length()));
			} else if (path.equals("/fsv")) {
				document(ex, isBearer(auth), param(query, "id"));
			} else if (path.equals("/")) {
				StringBuilder html = new StringBuilder("<html><body><h1>Archiv-Platzhalter</h1><ul>");
				for (String[] doc : index)
					html.append("<li>").append(doc[2]).append(' ').append(doc[3]).append("</li>");
				send(ex, 200, "text/html; charset=utf-8", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private boolean isBearer(String auth) {
		return auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
	}

	private void document(HttpExchange ex, boolean allowed, String docid) throws IOException {
		if (!allowed) {
			send(ex, 401, "text/plain", new byte[0]);
			return;
		}
		for (String[] doc : index)
			if (doc[2].equals(docid)) {
				send(ex, 200, doc[4], Files.readAllBytes(folder.resolve(doc[3])));
				return;
			}
		send(ex, 404, "text/plain", ("Dokument " + docid + " unbekannt").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Eine Seite der Metadaten eines Geschäftsjahres; _links steht vor items, next.href relativ zur URL-Basis
	 */
	private String metadata(String year, String pageParam) {
		List<String[]> docs = new ArrayList<>();
		for (String[] doc : index)
			if (doc[0].equals(year))
				docs.add(doc);
		int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
		StringBuilder json = new StringBuilder("{\"_links\":{");
		if (page * PAGE_SIZE < docs.size())
			json.append("\"next\":{\"href\":\"/dvelop/metadata?year=" + year + "&page=" + (page + 1) + "\"}");
		json.append("},\"items\":[");
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, docs.size()); i++) {
			String[] doc = docs.get(i);
			json.append(i % PAGE_SIZE == 0 ? "" : ",").append("{\"sourceProperties\":[")
					.append(property("docid", doc[2])).append(',').append(property("belnr", doc[1])).append(',')
					.append(property("mimetype", doc[4])).append(',').append(property("filename", doc[3])).append(',')
					.append(property("docart", doc[5])).append("],\"sourceCategories\":[\"beleg\"]}");
		}
		return json.append("]}").toString();
	}

	private static String property(String key, String value) {
		return "{\"key\":\"" + key + "\",\"value\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String p : query.split("&"))
				if (p.startsWith(name + "="))
					return java.net.URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
