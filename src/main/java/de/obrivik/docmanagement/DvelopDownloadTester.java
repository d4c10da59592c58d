/*
 * Downloads one HTTPS URL using a bearer token passed on the command line, and saves the body as
 * test.pdf in the working directory when the server answers 200. main needs exactly the URL and
 * the token, and it sets the token before calling test.
 */
package de.obrivik.docmanagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

public class DvelopDownloadTester {
	private static final long serialVersionUID = 1L;
	private String token;

	public static void main (String[] args)
	{
		System.out.println("Version 1.0 28.6.2023");

		if (args.length!=2)
		System.out.println("Parameter DownloadURL token");
		else {

			try {

				DvelopDownloadTester tester= new DvelopDownloadTester();
				tester.setToken(args[1]);
				tester.test(args[0]);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public  void setToken(String token) {
		this.token=token;

	}
	public void test (String currentURL) throws  IOException {
		

		System.out.println("Rufe ab " + currentURL);
		URL url = new URL(currentURL);
		// The cast needs an https URL, because a plain http URL yields a connection of another
		// class and throws ClassCastException.
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		System.out.println(" set Header Authorization Bearer");
		urlConnection.setRequestProperty("Authorization", "Bearer " + token);

		// The whole body is held in memory before the status code is read.
		byte[] bytes =  IOUtils.toByteArray(urlConnection.getInputStream());
		System.out.println (" " + bytes.length + " Bytes an Daten erhalten");
		System.out.println("HTTP-StatusCode: " + urlConnection.getResponseCode());
		if (urlConnection.getResponseCode()==200){
			File outputFile = new File("test.pdf");
			// Each successful run deletes an existing test.pdf and writes a new one.
			if (outputFile.exists()) outputFile.delete();
			FileOutputStream outputStream = new FileOutputStream(outputFile);
			outputStream.write(bytes); // Schreibe Daten in die Ausgabedatei
			outputStream.close(); // Schließe
			System.out.println("als test.pdf gespeichert");
		}
		else System.out.println("Fehler StatusCode nicht OK");
	}
}
