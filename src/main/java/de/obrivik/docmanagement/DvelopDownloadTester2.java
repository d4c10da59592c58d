/*
 * Downloads one HTTPS URL with a bearer token and saves a 200 response as test.pdf, but obtains
 * the token at run time. main opens a database connection from the properties file given as second
 * argument and reads the active DVELOP_ARCHIV1_TOKENURL content from sx_repository. It hands that
 * content to BasicAuthTokenRequester and passes the returned token to test. Statement and
 * connection are closed before the token is requested.
 */
package de.obrivik.docmanagement;

import de.obrivik.bin.SxConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * Testet einen Download mit einem Token, das ueber die
 * DVELOP_ARCHIV1_TOKENURL aus dem Repository angefordert wird.
 */
public class DvelopDownloadTester2 {
	private static final long serialVersionUID = 1L;
	private String token;

	public static void main (String[] args)
	{
		System.out.println("Version 1.0 5.7.2023");

		if (args.length!=2)
		System.out.println("Parameter DownloadURL /pfad/zur/db.properties");
		else {

			try {

				DvelopDownloadTester2 tester= new DvelopDownloadTester2();
	        	SxConnection myConnection = new SxConnection();
	    		myConnection.setPropfile(args[1]);
	    		
		    		Connection con = myConnection.getConnection();
		    		
		    		   {
		    			    Statement st = con.createStatement();
		    			 
		    			    // Only rows with aktiv=1 whose validity range covers the current date
		    			    // count, and if several match, the loop keeps the last row read.
		    			    ResultSet rs = st.executeQuery("select content from sx_repository where id='DVELOP_ARCHIV1_TOKENURL' and aktiv=1 and today() between gueltig_seit and gueltig_bis");
		    			    String input=null;
		    			    while (rs.next()) 
		    			    	{
		    			    	input=rs.getString("content");
		    			    	}
		    			    // Null and blank content are both rejected, so the token requester
		    			    // never gets an empty input.
		    			    if (input==null || input.trim().length()==0) throw new IllegalStateException ("Keine aktive DVELOP_ARCHIV1_TOKENURL im Repository gefunden");
			 		        BasicAuthTokenRequester tokenrequester = new BasicAuthTokenRequester(input);			 
			 		        st.close();
			 		        con.close();
			 		        // setToken has to run before test, since test sends whatever token
			 		        // holds, e.g. "Bearer abc" for token abc.
			 		        tester.setToken(tokenrequester.authenticateAndGetToken());  // liefert das eigentliche Token
			 		        tester.test(args[0]);

		    		   } 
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
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
		System.out.println(" set Header Authorization Bearer");
		urlConnection.setRequestProperty("Authorization", "Bearer " + token);

		byte[] bytes =  IOUtils.toByteArray(urlConnection.getInputStream());
		System.out.println (" " + bytes.length + " Bytes an Daten erhalten");
		System.out.println("HTTP-StatusCode: " + urlConnection.getResponseCode());
		if (urlConnection.getResponseCode()==200){
			File outputFile = new File("test.pdf");
			// An existing test.pdf is deleted and replaced by each successful run.
			if (outputFile.exists()) outputFile.delete();
			FileOutputStream outputStream = new FileOutputStream(outputFile);
			outputStream.write(bytes); // Schreibe Daten in die Ausgabedatei
			outputStream.close(); // Schließe
			System.out.println("als test.pdf gespeichert");
		}
		else System.out.println("Fehler StatusCode nicht OK");
	}
}
