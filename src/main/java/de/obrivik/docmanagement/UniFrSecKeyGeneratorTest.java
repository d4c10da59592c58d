/*
 * Builds a signed, time-limited "get" URL for reading one document from an archive server and
 * prints it. main takes the URL prefix, document id, content repository, auth id and lifetime in
 * seconds. getUrl loads a private key and certificate from a PKCS12 file, and build writes the
 * query while collecting the values to sign. These values are signed as a detached CMS block
 * through the BouncyCastle provider registered in the constructor, and the Base64 result is
 * appended as secKey. The lifetime sits in a static field that main sets and getExpiration reads,
 * so it must be set before getUrl runs.
 */
package de.obrivik.docmanagement;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class UniFrSecKeyGeneratorTest {
	/**
	 * Relative path, resolved against the working directory.
	 */
	private String p12path = "bi-obrivik.p12";
	/**
	 * Set from the fifth argument in main; getExpiration parses it and throws
	 * NumberFormatException if it is null or not numeric.
	 */
	private static String expirationSecs;

	private static final String[] IDS = {
			"005056B5CBB01EEBA1C4963349F29CBF",
			"005056B5CBB01EEBA1C4983423EC7CD9",
			"005056B5CBB01EEBA1C4983423EDDCD9",
			"005056B5CBB01EEBA1C4983423EF3CD9",
			"005056B5CBB01EDBA1C8C4E5C2318381",
			"005056B5CBB01EEBA1B6526415B14239",
			"005056B5CBB01EEBA1B653DA414E823D",
			"005056B5CBB01EEBA1B653DA414FE23D",
			"005056B5CBB01EDBA1B25629173A1AF1",
			"005056B5CBB01EDBA1B257EB1AFEDAF4",
			"005056B5CBB01EDBA1B2580A57DB1AF4",
			"005056B5CBB01EDBA1B2580A57DB3AF4",
			"005056B5CBB01EEBA1E007B8D56C0DBE",
			"005056B5CBB01EDBA0E7A3151C561357",
			"005056B5CBB01EEBA1E7B756E82D5B90"
	};

	public static void main(String[] args) {
		if (args.length != 5) {
			System.out.println(" Argumente: URL-Anfang (https://archive-host.example:8090/archive?) docId " +
					"contentRep auth-id sekunden bis expiration (3600=1h)");
			System.out.println(" Beispiel");
			System.out.println(" https://archive-host.example:8090/archive? 005056B5CBB01EEBA1C4963349F29CBF QM " +
					"obrivik-test 3600");
			System.exit(-1);
		}
		String urlstart = args[0];
		String docId = args[1];
		String contentRep = args[2];
		String authId = args[3];
		expirationSecs = args[4];
		try {
			UniFrSecKeyGeneratorTest test = new UniFrSecKeyGeneratorTest();
			// The protocol version is fixed at "0046" for the URL built here.
			URL url = test.getUrl(urlstart, "0046", docId, contentRep, authId);
			System.out.println(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public UniFrSecKeyGeneratorTest() {
		try {
			// Registers the provider named "BC", which sign asks for by name; when the provider is
			// already installed, addProvider just returns -1.
			Security.addProvider(new BouncyCastleProvider());
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
		}
	}

	public URL getUrl(String urlstart, String pVersion, String docId, String contRep, String authId) throws FileNotFoundException,
			IOException, GeneralSecurityException {

		UrlParams params = new UrlParams();
		params.command = "get";
		params.accessModes = "r";
		params.pVersion = pVersion;
		params.contRep = contRep;
		params.docId = docId;

		SecKeyParams secKeyParams = new SecKeyParams();
		secKeyParams.authId = authId;

		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12path)) {
			char[] pwd = "CHANGE_ME".toCharArray();
			ks.load(in, pwd);
			String alias = "1";
			// Key and certificate are both read under alias "1"; if reading the file fails, the
			// process exits with -1 instead of throwing.
			secKeyParams.privateKey = (PrivateKey) ks.getKey(alias, pwd);
			secKeyParams.certificate = (X509Certificate) ks.getCertificate(alias);
		} catch (Exception e) {
			System.out.println("Konnte " + p12path + " nicht einlesen");
			System.out.println(e);
			System.exit(-1);
		}

		String query = build(params, secKeyParams);

		return new URL(urlstart + query);
	}

	private String build(UrlParams params, SecKeyParams secKeyParams) throws IOException, GeneralSecurityException {
		// getUrl passes a non-null SecKeyParams, so sign is true here; with null, only command,
		// pVersion, contRep, docId and compId would be written.
		boolean sign = (secKeyParams != null);
		StringBuilder query = new StringBuilder(1000);
		StringBuilder sigData = sign ? new StringBuilder(1000) : null;
		query.append(params.command);
		// pVersion goes into the query but not into sigData, so it is not covered by the
		// signature.
		addUrlParameter(query, "pVersion", params.pVersion, null);
		addUrlParameter(query, "contRep", params.contRep, sigData);
		addUrlParameter(query, "docId", params.docId, sigData);
		// compId is signed only for a PUT create; for the "get" built here it appears as
		// compId=data but stays unsigned.
		boolean needSignCompId = sign && "create".equals(params.command) && "PUT".equals(params.method);
		addUrlParameter(query, "compId", params.compId, needSignCompId ? sigData : null);
		if (sign) {
			addUrlParameter(query, "accessMode", params.accessModes, sigData);
			addUrlParameter(query, "authId", secKeyParams.authId, sigData);
			// The signed text joins the encoded values with no keys or separators, in the order
			// contRep, docId, accessMode, authId, expiration, e.g. "QM", the docId, "r",
			// "obrivik-test" and the 14-digit timestamp placed back to back.
			addUrlParameter(query, "expiration", getExpiration(secKeyParams), sigData);
			// The values are URL-encoded and so contain only ASCII, which gives the same bytes
			// under any default charset.
			byte[] sigBlock = sign(secKeyParams.privateKey, secKeyParams.certificate, sigData.toString().getBytes());
			String seckey = Base64.getEncoder().encodeToString(sigBlock);
			// secKey is not signed itself, and addUrlParameter percent-encodes the Base64
			// characters +, / and = so they survive in the query.
			addUrlParameter(query, "secKey", seckey, null);
		}
		return query.toString();
	}

	private String getExpiration(SecKeyParams secKeyParams) {
		int secs = secKeyParams.expirationSeconds;
		secs = Integer.parseInt(expirationSecs);
		// secs * 1000L is computed as long, so 3600 adds 3,600,000 ms to the current time without
		// int overflow.
		Date expires = new Date(System.currentTimeMillis() + (secs * 1000L));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		// The timestamp is written in UTC as yyyyMMddHHmmss, 14 digits with no separators.
		sdf.setTimeZone(TimeZone.getTimeZone(ZoneId.of("Z")));
		return sdf.format(expires);
	}

	private byte[] sign(PrivateKey privateKey, X509Certificate certificate, byte[] dataToSign) throws GeneralSecurityException, IOException {
		try {
			String sigAlgName = certificate.getSigAlgName();
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			// The algorithm name comes from the certificate's signature algorithm, so the private
			// key has to suit that algorithm.
			ContentSigner signer = new JcaContentSignerBuilder(sigAlgName).setProvider("BC").build(privateKey);
			JcaDigestCalculatorProviderBuilder cpb = new JcaDigestCalculatorProviderBuilder().setProvider("BC");
			JcaSignerInfoGeneratorBuilder sigb = new JcaSignerInfoGeneratorBuilder(cpb.build());

			generator.addSignerInfoGenerator(sigb.build(signer, certificate));
			CMSProcessableByteArray content = new CMSProcessableByteArray(dataToSign);
			// Passing false leaves the signed bytes out of the encoded block, so it carries the
			// signature only.
			CMSSignedData signedData = generator.generate(content, false);
			return signedData.getEncoded();
		} catch (CMSException | OperatorCreationException | Error ex) {
			// Errors are caught as well, and all these cases reach the caller as
			// GeneralSecurityException.
			throw new GeneralSecurityException(ex);
		}
	}

	private void addUrlParameter(StringBuilder query, String key, String value, StringBuilder sigData)
			throws UnsupportedEncodingException {
		// Null or empty values add nothing to either the query or sigData.
		if (value != null && !value.isEmpty()) {
			query.append('&').append(key).append('=');
			String encoded = URLEncoder.encode(value, "UTF-8");
			// Example: "a b+c" encodes to "a+b%2Bc" and is appended as "a%20b%2Bc"; a real plus is
			// already %2B, so only spaces change.
			int i = encoded.indexOf('+');
			if (i < 0) {
				query.append(encoded);
			} else { // URLEncoder kodiert Leerzeichen als +, hier durch %20 ersetzen
				int pos = query.length();
				query.append(encoded, 0, i).append("%20");
				i++;
				final int len = encoded.length();
				for (; i < len; i++) {
					final char ch = encoded.charAt(i);
					if (ch == '+') {
						query.append("%20");
					} else {
						query.append(ch);
					}
				}
				// encoded is read back from what was just appended, so sigData gets the %20 form
				// exactly as it stands in the query.
				encoded = query.substring(pos);
			}
			if (sigData != null)
				sigData.append(encoded);
		}
	}

	/**
	 * Filled only in getUrl, where method stays null and compId keeps its default "data".
	 */
	private static class UrlParams {
		public String method;
		public String command;
		public String contRep;
		public String docId;
		public String pVersion;
		public String compId = "data";
		public String accessModes;
	}

	private static class SecKeyParams {
		public String authId;
		public PrivateKey privateKey;
		public X509Certificate certificate;
		public int expirationSeconds = 3600;
	}
}
