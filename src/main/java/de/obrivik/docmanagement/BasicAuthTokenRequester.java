/*
 * Obtains an authentication token by sending a POST with an empty body and a Basic Authorization
 * header to a configured URL, then caches that token together with its creation time. The
 * one-argument constructor splits a "url|basicAuthString" template and decrypts the credential
 * through ArchivePropHandler, while the two-argument constructor stores both values as given.
 * authenticateAndInitToken performs the request and stores the cleaned-up response text. getToken
 * reuses the cached token until it is more than 20 hours old, whereas authenticateAndGetToken
 * always requests a new one. main runs a single request in test mode, which also prints the raw
 * server reply.
 */
package de.obrivik.docmanagement;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * die target url muss die vorlage uebergeben
 * folgende parameter sind erforderlich:
 * url|basicAuthString
 * das basicAuthString muss mit sx_des beginnen und wird mit ArchivePropHandler entschluesselt
 */
public class BasicAuthTokenRequester {
	private static final long serialVersionUID = 1L;
	private String url;
	private String basicAuthString;
	/**
	 * Static, so once main sets it, every instance in the JVM prints server replies.
	 */
	private static boolean isTestModus = false;
	private static boolean isDebug = false;
	private String token = null;
	private Instant tokenCreationTime;

	private final Logger logger = Logger.getLogger("docman");
	
	/**
	 * im Testmodus wird das Ticket auf stdout ausgegeben,
	 * Ausfuehrung mit java -cp . de.obrivik.docmanagement.BasicAuthTokenRequester url BasicAuthString
	 */
	public static void main(String[] args) {
		System.out.println("Tokentester Version 2023-08-22");
		if (args.length != 2) {
			System.out.println("Parameter URL BasicAuthString");
		} else {
			isTestModus = true;
			BasicAuthTokenRequester batr = new BasicAuthTokenRequester(args[0], args[1]);
			try {
				batr.authenticateAndInitToken();
				String token = batr.getToken();
				System.out.println("");
				System.out.println("Token:");
				System.out.println(token);
		} catch (IOException e) {
			e.printStackTrace();
		}

		}

	}

	/**
	 * StringTokenizer skips empty fields and ignores any after the second, so "u||x" yields url
	 * "u" and credential "x"; "sx_desABC" is decrypted as "ABC" after the six-character prefix is
	 * cut off.
	 */
	BasicAuthTokenRequester(String vorlage) throws IOException {
		StringTokenizer st = new StringTokenizer(vorlage, "|");
		String tokenURL = null;
		String basicAuthString = null;
		int i = 1;
		while (st.hasMoreTokens()) {
			String val = st.nextToken();
			if (i == 1) {
				tokenURL = val;
			}
			if (i == 2) {
				basicAuthString = val;
			}
			i++;
		}
		if (tokenURL == null || basicAuthString == null) {
			throw new IOException(
					"Fehler beim Initialisieren der Tokenvorlage, URL|BasicAuthString benötigt");
		}
		// An unprefixed credential fails with an unchecked exception, unlike the missing-field
		// case above.
		if (!basicAuthString.startsWith("sx_des")) {
			throw new IllegalStateException("basicAuthString nicht verschluesselt");
		}
		try {
			if (isDebug) {
				System.out.println("Verschluesselter String " + basicAuthString);
			}
			@SuppressWarnings("deprecation")
			ArchivePropHandler sh = new ArchivePropHandler();
			basicAuthString = sh.decryptStringDES(basicAuthString.substring(6));
			if (isDebug) {
				System.out.println("basicAuthString entschluesselt");
			}
		} catch (Exception e) {
			// Any decryption failure is rethrown as IOException with the cause only in the message
			// text.
			throw new IOException("Fehler beim Initialisieren der Tokenvorlage, basicAuthString nicht verarbeitet " + e);
		}
		if (isDebug) {
			System.out.println("Ziel URL " + tokenURL);
		}
		this.url = tokenURL;
		this.basicAuthString = basicAuthString;
	}

	BasicAuthTokenRequester(String url, String basicAuthString) {
		this.url = url;
		this.basicAuthString = basicAuthString;
	}

	/**
	 * Any failure, including a non-success HTTP status raised by getInputStream, becomes an
	 * IOException and leaves the previous token and its timestamp unchanged.
	 */
	public void authenticateAndInitToken() throws IOException {
		HttpURLConnection con =null;
		try {
			URL myurl = new URL(url);
			con = (HttpURLConnection) myurl.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", "Java client");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("charset", "utf-8");
			con.setRequestProperty("Content-Length", "0");
			con.setUseCaches(false);
			con.setRequestProperty("Authorization", "Basic " + basicAuthString);
			// The empty writes send no bytes, matching the Content-Length of 0.
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			byte[] postData = new byte[0];
			wr.write(postData);
			wr.write(postData);

			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder content = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				content.append(line);
				content.append(System.lineSeparator());
			}
			if (isTestModus) {
				System.out.println("Serverantwort:");
				System.out.println(content.toString());
			}
			// aus dem content das ticket extrahieren
				this.token=extractToken(content.toString());
				// The timestamp is set only after the token is stored, and getToken measures the
				// token's age from it.
				this.tokenCreationTime=Instant.now();
				logger.info("Neues Token erzeugt");
			if (isDebug) {
				System.out.println("Token erhalten");
			}	
		} catch (Exception e) {
			throw new IOException("Token konnte nicht ermittelt werden " + e);
		} finally {
			if (con!=null) {
				con.disconnect();
			}
		}
	}
	/**
	 * fordert ein neues Token an und liefert es
	 */
	public String authenticateAndGetToken() throws IOException {
		authenticateAndInitToken();
		return this.token;
	}

	public String getToken() throws IOException {
		// falls noch kein Token erzeugt wurde
		if (this.token==null) {
			authenticateAndInitToken();
		}
		// feststellen, ob das Token zu alt ist
		long hoursElapsed=Duration.between(this.tokenCreationTime, Instant.now()).toHours();
		if (hoursElapsed > 20) {
			logger.info("Token älter als 20 Stunden, erzeuge neues");
			authenticateAndInitToken();
		}
		return this.token;
	}

	/**
	 * readLine drops the line ends but the loop appends a separator, so both \r and \n are removed
	 * here; "<ticket>abc</ticket>\r\n" becomes "abc", and null becomes "".
	 */
	private String extractToken(String input) {
		String result = "";
		if (input != null) {
			result = input.replaceAll("<ticket>","");
			result = result.replaceAll("</ticket>","");
			result = result.replaceAll("\n","");
			result = result.replaceAll("\r","");
		}
		return result;
	}




}
