/*
 * Command-line test that downloads one document by id with a bearer token given on the command
 * line. It appends "?id=" and the id to the base URL and, when the status is 200, writes the body
 * to test.pdf in the working directory. A wrong argument count only prints usage.
 */
package de.obrivik.docmanagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class FSVDocumentRetriever  {
	private static final long serialVersionUID = 1L;
	private String urlbase;
	private String token;
	
	public static void main (String args[]) {
		System.out.println("Version 1.0 11.9.2023");
		if (args.length !=3) {
			System.out.println("Parameter URLBase token docID");	
		} else {
			try {
				FSVDocumentRetriever fdr = new FSVDocumentRetriever(args[0]);
				fdr.setToken(args[1]);
				fdr.test(args[2]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setToken(String token) {
		this.token = token;
	}

	public FSVDocumentRetriever(String urlbase) throws MalformedURLException
	{
		this.urlbase = urlbase;
	}
	
	public void test(String id) throws IOException {
		String currentURL = urlbase + "?id=" + id;
		System.out.println("Rufe ab " + currentURL);
		URL url = new URL(currentURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		System.out.println(" set Header Authorization Bearer");
		urlConnection.setRequestProperty("Authorization", "Bearer " + token);
		byte[] bytes = new byte[0];
		// The body is read in full before the status is checked. For status codes from 400 up,
		// HttpURLConnection throws an IOException here, which main prints.
		bytes = IOUtils.toByteArray(urlConnection.getInputStream());
		System.out.println(" " + bytes.length + " Bytes an Daten erhalten");
		System.out.println("HTTP-StatusCode: " + urlConnection.getResponseCode());
		if (urlConnection.getResponseCode() == 200) {
			// The file is always named test.pdf, whatever content type the server returns.
			File outputFile = new File("test.pdf");
			if (outputFile.exists()) {
				outputFile.delete();
			}
			FileOutputStream outputStream = new FileOutputStream(outputFile);
			outputStream.write(bytes);
			outputStream.close();
			System.out.println("als test.pdf gespeichert");
		} else {
			System.out.println("Fehler StatusCode nicht OK");
		}
	}
}
