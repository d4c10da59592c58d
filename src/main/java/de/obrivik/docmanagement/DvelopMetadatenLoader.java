/*
 * Command-line loader that fetches document metadata as paged JSON over HTTP for each business
 * year and rebuilds that year's rows in gxstage_dms_metadata. main sets up logging in the
 * constructor, opens the database and token requester, calls update for each year from the start
 * year to the current one, and then closes everything. update deletes the year's rows inside a
 * transaction, then alternates getMetadata and parse, following each page's next link until none
 * is left, and commits. parse streams the JSON with Jackson and inserts every record through the
 * shared prepared statement as soon as it becomes valid.
 */
package de.obrivik.docmanagement;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import de.memtext.util.DateUtils;
import de.memtext.util.FileUtils;
import de.obrivik.bin.SxConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Year;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DvelopMetadatenLoader {
	
	private static final String VERSION ="Version 2023-09-11"; 
	private BasicAuthTokenRequester tokenrequester;
	private Connection con;
	private Statement stmt;
	private PreparedStatement pst;
	/**
	 * Running total across all years and pages, used only to number the log lines.
	 */
	private int counter=0;
	private String urlBase;
	private String firstRelativeUrl;
	private final Logger logger = Logger.getLogger("docman_metadata");
	private boolean isTokenNeeded=true;


	public static void main (String args[]) {
		// Expects four or five arguments: the db.properties path, URL base, first relative URL,
		// log level and an optional start year.
		if (args.length <4 || args.length>5) {
			System.err.println("Parameter /pfad/zur/db.properties URLBase RelativeURL loglevel (info,fine,finest) Startjahr(optional)");
			System.err.println("Parameter /home/obrivik/tomcat/webapps/obrivik/WEB-INF/db.properties \"https://dms-test.uni.example\" \"/dms/metadata\" info 2021 ");
			System.exit(1);
		}
		System.out.println(VERSION);
		System.out.println("Logfile: docman_metadata.log");
		try {
			// Without a fifth argument, loading starts one year back, so in year Y the years Y-1
			// and Y are loaded.
			int startjahr = Year.now().getValue()-1;
			if (args.length == 5) {
				startjahr=Integer.parseInt(args[4]);
			}
			String loglevel = args[3];
			DvelopMetadatenLoader dml = new DvelopMetadatenLoader(args[1],args[2],loglevel);
			if (loglevel.equalsIgnoreCase("finest")) {
				// At finest, JSON files from earlier runs are removed before saveJsonToDisk writes
				// this run's files.
				dml.deleteTmpJsonFiles();
			}
			// This must precede update, because it sets stmt, pst and tokenrequester.
			dml.prepareDbAndPreparedStatement(args[0]);
			for (int einjahr = startjahr;einjahr<=Year.now().getValue();einjahr++ ) { 
				dml.update(einjahr);
			}
			dml.finishWorkinDb();
		} catch (Exception e) {
			System.out.println("Fehler bei der Metadatenverarbeitung");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Deletes every file in the working directory whose name starts with tmpMetadata.
	 */
	private void deleteTmpJsonFiles() {
		File directory = new File(".");
		for (File f : directory.listFiles()) {
			if (f.getName().startsWith("tmpMetadata")) {
				f.delete();
			}
		}
	}

	public DvelopMetadatenLoader(String urlbase, String relativeUrl,String loglevel) {
		 urlBase = urlbase;  
		 firstRelativeUrl = relativeUrl;  
		 initLogging(loglevel);
	}
	
	private void initLogging(String loglevel) {
		// Any level other than info, fine or finest ends the process with status -1.
		if (loglevel.equalsIgnoreCase("info")) {
			logger.setLevel(Level.INFO);
		} else if (loglevel.equalsIgnoreCase("fine")) {
			logger.setLevel(Level.FINE);
		} else if (loglevel.equalsIgnoreCase("finest")) {
			logger.setLevel(Level.FINEST);
		} else {
			System.out.println("als Loglevel info,fine oder finest angeben");
			System.exit(-1);
		}
		// Removing the old log and its lock file makes each run start a fresh log.
		try {
			String logfile = "docman_metadata.log";
			File f = new File(logfile + ".lck");
			if (f.exists()) {
				f.delete();
			}
			f = new File(logfile);
			if (f.exists()) {
				f.delete();
			}
			initRawFileDateTime("docman_metadata", logfile, 20000, 1, false, false);
		} catch (IOException e) {
			throw new IllegalStateException("Konnte docman Logging nicht aufbauen",e);
		}
		// With parent handlers off, records go only to the file handler and not to the root
		// logger's console handler.
		logger.setUseParentHandlers(false);
		logger.info(VERSION);
	}
	
	/**
	 * maxKB is converted to bytes for FileHandler. With more than one file, %g, the FileHandler
	 * generation placeholder, is added to the name for rotation.
	 */
	private void initRawFileDateTime(String loggername, String filename, final int maxKB, final int count,
			final boolean append, boolean tryLckDeletion) throws SecurityException, IOException {
		if (tryLckDeletion) {
			if (count > 1)
				throw new IllegalArgumentException("tryLckDeletion doesn't work for >1 file");
			File f = new File(filename + ".lck");
			if (f.exists()) {
				f.delete();
			}
		}

		if (count > 1) {
			filename = FileUtils.addToEndOfFileName(filename, "%g");
		}

		java.util.logging.Handler fh = new java.util.logging.FileHandler(filename, maxKB * 1024, count, append);
		fh.setFormatter(new java.util.logging.SimpleFormatter() {
			@Override
			public String format(LogRecord l) {
				// Writes date, time, a colon and the raw message text, with no level or source.
				return DateUtils.getTodayString() + " " + DateUtils.getNowString() + ":" + l.getMessage()
						+ "\n";
			}

			@Override
			public String formatMessage(LogRecord l) {
				return format(l);
			}
		});
		// The handler is attached by logger name, and "docman_metadata" is the same logger that
		// this class logs to.
		Logger.getLogger(loggername).addHandler(fh);
	}
	
	private void update(int gejahr) throws JsonParseException, IOException, SQLException {
		
		System.out.println("Update fuer Geschaeftsjahr " + gejahr);
		logger.info("Update fuer Geschaeftsjahr " + gejahr);
		String json;
		// Only the first <<GEJAHR>> in the first URL is replaced by the year. Later pages use the
		// href returned by parse, also appended to urlBase.
		String firstOrNextPage = firstRelativeUrl.replaceFirst("<<GEJAHR>>",""+gejahr);
		try {
			stmt.execute("begin transaction");
			// The year's old rows are deleted first, so the reload replaces them, and they stay
			// visible to others until the commit.
			stmt.execute("delete from gxstage_dms_metadata where gejahr="+gejahr);
			int pageCount=1;
			while (firstOrNextPage != null) {
				System.out.println("Lade page " + pageCount + " via " + urlBase + firstOrNextPage);
				logger.info("\nLade page " + pageCount + " via " + urlBase + firstOrNextPage);
				json = getMetadata(gejahr,firstOrNextPage);	
				if (logger.getLevel() == Level.FINEST)
					saveJsonToDisk(gejahr, pageCount, json);
				// parse returns the next page's href, or null when the page has none, which ends
				// the loop.
				firstOrNextPage = parse(gejahr,json);	
				pageCount++;
			} 
			
			
			stmt.execute("commit");
		} catch (Exception e) {
			if (stmt != null) {
				// After a failure, the year's deletes and inserts are rolled back and the process
				// exits, while years committed earlier are kept.
				stmt.execute("rollback");
				stmt.close();
			}
			e.printStackTrace();
			System.exit(-1);
		}
		
	}

	private void saveJsonToDisk(int gejahr, int pageCount, String json) throws IOException {
		// The name is tmpMetadata-year-page.json, and a file with the same name is overwritten.
		String filename = "tmpMetadata-" + gejahr+ "-" + pageCount+ ".json";
		logger.info(" Speichere json in " + filename);
		File outfile = new File(filename);
		FileWriter writer = new FileWriter(outfile);
		writer.append(json);
		writer.close();
	}

	private String getMetadata(int gejahr, String relUrl) throws IOException {
		StringBuffer json = new StringBuffer();
		// Every PARAMGEJAHR in the relative URL is replaced by the year before it is appended to
		// urlBase.
		URL myurl = new URL(urlBase+relUrl.replaceAll("PARAMGEJAHR",""+gejahr));
		HttpURLConnection urlConnection = (HttpURLConnection) myurl.openConnection();
		urlConnection.setDoOutput(true);
		urlConnection.setRequestMethod("GET");
		urlConnection.setRequestProperty("User-Agent", "Java client");
		urlConnection.setRequestProperty("charset", "utf-8");
		urlConnection.setRequestProperty("Accept", "application/json");
		urlConnection.setUseCaches(false);
		if (isTokenNeeded) {
			// A token is requested for every page.
			urlConnection.setRequestProperty("Authorization", "Bearer " + getToken());
		}
		// Any status other than 200 aborts the year. Lines are joined without line breaks, which
		// JSON tolerates. The reader decodes UTF-8, the encoding of JSON.
		if (urlConnection.getResponseCode() == 200) {
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = br.readLine()) != null) {
		        json.append(line);
		    }
			br.close();
		} else {
			throw new IOException("Fehler beim Lesen von Metadaten " +
					urlConnection.getResponseMessage() + "Status Code " + urlConnection.getResponseCode());
		}
		return json.toString();
	}

	protected String getToken() {
		// An IOException ends the process with status 1 instead of reaching the caller.
		String token = null;
		try {
			token=tokenrequester.getToken();
		} catch (IOException e) { 
			System.out.println("Fehler bei der Tokenermittlung");
			e.printStackTrace();
			System.exit(1);
		}
		return token;
	}
	
	private void prepareDbAndPreparedStatement(String dbpropfile) throws Exception {
		logger.info("Vorbereitung der Datenbankverbindung");
		SxConnection myConnection = new SxConnection();
		myConnection.setPropfile(dbpropfile);
		con = myConnection.getConnection();
		// Autocommit is off, so rows change only through the explicit commit or rollback in
		// update.
		con.setAutoCommit(false);
		stmt = con.createStatement();
		initTokenRequester(stmt);
		// The column order here fixes the parameter indexes that insertIntoDb uses.
		pst = con.prepareStatement(
				"insert into gxstage_dms_metadata (gejahr, belegnummer,id_jahr_belegnr,filename,mimetype,docid,art) "
						+ "values (?,?,?,?,?,?,?)");

	}
	
	private void initTokenRequester(Statement st) throws SQLException, IOException {
		ResultSet rs = st.executeQuery("select content from sx_repository where id='DVELOP_ARCHIV1_TOKENURL' and aktiv=1 and today() between gueltig_seit and gueltig_bis");
		String input=null;
		// If several active rows match, the last one read wins. No row or blank content raises an
		// IllegalStateException.
		while (rs.next()) {
			input = rs.getString("content");
		}
		if (input==null || input.trim().length()==0) {
			throw new IllegalStateException("Keine aktive DVELOP_ARCHIV1_TOKENURL im Repository gefunden");
		}
		 // The whole content string is passed on unparsed.
		 tokenrequester = new BasicAuthTokenRequester(input);
		 logger.fine("Tokenermittler vorbereitet ");
	}
	
	private void finishWorkinDb() throws SQLException {
		stmt.close();
		pst.close();
		con.close();
	}
	
	private String parse(int gejahr, String json) throws JsonParseException, IOException, SQLException {
		JsonFactory jfactory = new JsonFactory();
		JsonParser jParser = jfactory.createParser(json);
		DvelopDocumentMetadata d;
		JsonToken tok ;
		String nextPage=null;
		// The loop runs until an END_OBJECT token comes back from this nextToken call. Items are
		// read from "items" and the next link from the first "_links".
		while (jParser.nextToken() != JsonToken.END_OBJECT) {
		    String fieldname = jParser.getCurrentName();
		    logger.finest(" Verarbeite JSON Fieldname " + fieldname);
		    if ("items".equals(fieldname)) {
		    	tok = jParser.nextToken();
		        while (tok!=JsonToken.END_ARRAY) {
		        	if ("sourceProperties".equals(jParser.getCurrentName())) {
		        		// Each item starts a fresh record, so nothing of an earlier item carries over.
		        		d = new DvelopDocumentMetadata();
		        		d.setGejahr(gejahr);
		        		tok = jParser.nextToken();
		        		String value = "";
		        		String key ="";
		        		while (tok!=JsonToken.END_ARRAY) {
		        			// A value is taken only when its "value" field directly follows "key".
		        			if("key".equals(jParser.currentName())) {
		        				jParser.nextToken();
		        				key = jParser.getText();
		        				jParser.nextToken();
		        				if ("value".equals(jParser.currentName())) {
		           					jParser.nextToken();
				        			value = jParser.getText();
		        				}
		        			}
		        			// Each known key fills its field only while that field is still null,
		        			// so the first occurrence in an item wins.
		        			if ("docid".equals(key) && d.getDocid()==null) {
			        			d.setDocid(value);
			        			logger.fine("  DocID:" + d.getDocid());
			        		}
		        			if ("belnr".equals(key) && d.getBelegnummer()==null) {
			        			d.setBelegnummer(value);
			        			logger.fine("  Belegnr " + d.getBelegnummer());
			        		}
		        			if ("mimetype".equals(key) && d.getMimetyp()==null) {
			        			d.setMimetyp(value);
			        			logger.fine("  MimeType:" + d.getMimetyp());
			        		}
		        			if ("filename".equals(key) && d.getFilename()==null) {
			        			d.setFilename(value);
			        			logger.fine("  Filename " + d.getFilename());
			        		}
		        			if ("docart".equals(key) && d.getArt()==null) {
			        			d.setArt(value);
			        			logger.fine("  Art " + d.getArt());
			        		}
		        			// Checked after every property, so a record is stored as soon as it
		        			// becomes valid. Later properties of the same item are dropped with
		        			// the next item's fresh record.
		        			if (d.isValid()) {
		        				counter++;
		        				logger.info(" Speichere Eintrag " + counter);
		        				insertIntoDb(d);
		        				d = new DvelopDocumentMetadata();
		        				d.setGejahr(gejahr);
		        				// key and value persist across tokens and the checks run on every
		        				// token. Clearing them stops the last pair from filling the fresh
		        				// record.
		        				key=null;
		        				value=null;
		        			}
		        			tok=jParser.nextToken();
		        		}
		        	}
		        	tok=jParser.nextToken();
		        	if ("sourceCategories".equals(jParser.getCurrentName())) {
		        		// Category data is not stored, so the whole subtree is skipped.
		        		jParser.skipChildren();
		        		tok=jParser.nextToken();
		        	}
		        }
		    }		 	    
		    if ("_links".equals(fieldname) && nextPage==null) {
					nextPage = parseLinksForNextPage(jParser);
		    }
		}
		jParser.close();
		return nextPage;
	}

	protected String parseLinksForNextPage(JsonParser jParser) throws IOException {	
		
		String nextPage=null;
		JsonToken tok = jParser.nextToken();
		int i=0;
		// Both scans stop after 500000 tokens and throw an IOException instead of spinning, for
		// example when the input ends first. This scan halts at a "next" entry or at the end of
		// the _links object.
		while ((!("_links").equals(jParser.currentName()) || tok != JsonToken.END_OBJECT) && i<500000 && !("next").equals(jParser.currentName())) {
			tok = jParser.nextToken();
			i++;
		}
		if (i==500000) throw new IOException("Endlosschleife entdeckt (pos 6)");		
		if (("next").equals(jParser.currentName())) {
			// href must be the first field of the next object, so {"next":{"href":"X"}} returns X.
			jParser.nextToken();
			jParser.nextToken();
			if (("href").equals(jParser.currentName())) {
				jParser.nextToken();
				nextPage = jParser.getText();
				logger.info(" NextPage-Eintrag gefunden " + nextPage);
			}
		}
		i=0;
		// Advances to a token named "_links", which ends the scan inside the _links object before
		// control returns to parse.
		while ((!("_links").equals(jParser.currentName())) && i<500000) {
			tok = jParser.nextToken();
			i++;
		}
		if (i==500000) throw new IOException("Endlosschleife entdeckt (pos 7)");
		if (tok == JsonToken.END_OBJECT) {
			jParser.nextToken();
		}
		return nextPage;
	}
	
	private void insertIntoDb(DvelopDocumentMetadata d) throws SQLException {
		pst.clearParameters();
		pst.setInt(1, d.getGejahr());
		pst.setString(2, d.getBelegnummer());
		// The combined key is the year, a dash and the document number, so year Y and number 100
		// give "Y-100", the key that the presenter's queries look up.
		pst.setString(3, d.getGejahr() + "-" + d.getBelegnummer());
		pst.setString(4, d.getFilename());
		pst.setString(5, d.getMimetyp());
		pst.setString(6, d.getDocid());
		pst.setString(7, d.getArt());
		pst.execute();
		logger.finest(" Eintrag in Datenbank gespeichert");
	}
}
