package de.obrivik.docmanagement;

import de.memtext.util.DateUtils;
import de.memtext.util.FileUtils;
import de.memtext.util.TimeUtils;
import de.obrivik.common.SxUser;
import de.obrivik.servlet.AbstractObriVikServlet;
import de.obrivik.servlet.ServletUtils;
import de.obrivik.servlet.ObriVikManager;
import de.obrivik.servlet.SxPools;
import de.obrivik.util.SqlStringUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Servlet f&uuml;r den Dokumentenabruf aus Dokumentenmanagementsystemen in obriVik. Die Dokumente
 * werden direkt an den Benutzerarbeitsplatz durchgereicht
 */
public class DocMan extends AbstractObriVikServlet {

	private static final long serialVersionUID = 2L;
	
	private static final String LOGFILE = "docman.log";
	private static final String MANDANTENID = "default";
	
 	/**
	 * aktive DocPresenter je Systemkennung (Parameter sys)
	 */
	private HashMap<String, AbstractDocPresenter> docPresenters = new HashMap<String, AbstractDocPresenter>();

	private boolean isInitOk = false;
	private String initExceptionText = "";

	private final Logger logger = Logger.getLogger("docman");

	static final String VERSION = "1.3 (2025-03-07)";

	public void init(ServletConfig config) {
		logger.info("start initSubsystem");
		try {
			super.init(config);
			System.out.println("Starte DocManagement-Servlet Version "+VERSION);
			initLogging();
			initDocPresenters();
			isInitOk = true;

		} catch (ServletException e) {
			initExceptionText = "Fehler bei Initialisierung der DokumentenManagementServlet " + e;
			logger.severe(initExceptionText + "\n" + getExceptionStackTrace(e));
		}
	}

	private void initDocPresenters()  throws ServletException {
		try (Connection con = SxPools.get(MANDANTENID).getConnection()) {

			String hs_nr="";
			// hier kann mittels hs_nr eine Hochschule unterschieden werden

			Statement stm = con.createStatement();
			//in diesem ResultSet sollte eigentlich nur ein Datensatz zurückkommen
			ResultSet rs_hsinfo = stm.executeQuery("select hs_nr from hochschulinfo");
			while (rs_hsinfo.next()) {
				hs_nr=rs_hsinfo.getString(1);			
			}
			rs_hsinfo.close();
			stm.close();
			
			String sql = "select count(*) from sx_repository where aktiv=1 and id=?";
			PreparedStatement pst = con.prepareStatement(sql);
			
			pst.setString(1,"SAP_ARCHIV1_URLVORLAGE");
			ResultSet rs = pst.executeQuery();
			int count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			if (count > 0) {
				AbstractDocPresenter p = new SAPArchiv1("gxstage");
				docPresenters.put("gxstage", p);
				logger.info(" SAPArchiv1 initialisiert");
			}
			
			pst.setString(1,"MBS_ARCHIV1_URLVORLAGE");
			rs = pst.executeQuery();
			count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			if (count > 0) {
				AbstractDocPresenter p = new MBSArchiv1("mbs");
				docPresenters.put("mbs", p);
				logger.info(" MBSArchiv1 initialisiert");
				if (hs_nr.equals("1341")) {
					p = new MBSBusinessTransactionArchiv("mbs_business_transaction");
					docPresenters.put("mbs_business_transaction", p);
					logger.info(" MBSBusinessTransactionArchiv initialisiert");
				}
			}
			pst.setString(1,"DVELOP_ARCHIV1_URLVORLAGE");
			rs = pst.executeQuery();
			count = 0;
			while (rs.next()) {
				count = rs.getInt(1);
			}
			rs.close();
			if (count > 0) {
				AbstractDocPresenter p = new DvelopArchiv1("gxstage");
				docPresenters.put("gxstage", p);
				logger.info(" DVELOP_ARCHIV1 initialisiert");
			}
			
			pst.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServletException("Fehler bei DocManagement " + e);
		}

	}

	private void initLogging() {
		try {
			String logfile = getLogDir() + "/" + LOGFILE;
			File f = new File(logfile + ".lck");
			if (f.exists()) {
				f.delete();
			}
			f = new File(logfile);
			if (f.exists()) {
				f.delete();
			}
			initRawFileDateTime("docman", logfile, 20000, 1, true, true);
		} catch (IOException e) {
			throw new IllegalStateException("Konnte docman Logging nicht aufbauen", e);
		}
		logger.setLevel(Level.FINEST);
		logger.info("Starte DocManagement-Servlet Version "+VERSION);
	}

	private String getLogDir() {
		String targetDir = ObriVikManager.getWEB_INFPfad() + File.separator + "logs";
		File f = new File(targetDir);
		if (!f.exists()) {
			f.mkdir();
		}
		if (System.getProperty("SX_LOG_TO_TMP") != null
				&& System.getProperty("SX_LOG_TO_TMP").equalsIgnoreCase("true")) {
			targetDir = System.getProperty("java.io.tmpdir");
		}
		return targetDir;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		if (!isInitOk) {
			sendBack(request, response, initExceptionText, "text/html");
			return;
		}

		String mand = getMandantenID(request);

		if (!MANDANTENID.contentEquals(mand)) {
			throw new IllegalArgumentException("Funktion derzeit nur f\u00fcr Mandant " + MANDANTENID + " implementiert");
		}

		setEncoding(request);
		
		SxUser user = (SxUser) request.getSession().getAttribute("user");

		//prueft, ob Tabellenrefresh erfolgt
		if ("true".equals(getParameter(request, "refresh"))){
		String result = doPresenterRefresh(user);
		sendHtmlMessage(request,response, result);
		}
		else {

			try {
				// docPresentation protokolliert selbst
				docPresentation(request, response, user);
			} catch (IOException e) {
				response.reset();
				sendErrorMessage(request, response,
					"Es ist ein Fehler beim Dokumentenabruf aufgetreten: " + e +
					" Logdatei " + LOGFILE + " pruefen",e);
			}
		}
	}

	String getExceptionStackTrace(Exception e) {
		String result = "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		result = sw.toString();
		pw.close();
		return result;
	}

	private void docPresentation(HttpServletRequest request, HttpServletResponse response, SxUser user)
			throws IOException {
		logger.info("Verarbeite DocAbruf");
		String sys = getParameter(request, "sys");
		if (sys == null || sys.length() == 0) {
			throw new IllegalArgumentException("Param sys fehlt");
		}

		if (!docPresenters.containsKey(sys)) {
			StringBuffer msg = new StringBuffer("Kein DocPresenter f\u00fcr " + sys + " definiert. Aktiv: ");
			for (Iterator<String> it = docPresenters.keySet().iterator(); it.hasNext();) {
				msg.append("" + it.next());
			}
			throw new IllegalArgumentException(msg.toString());
		}

		AbstractDocPresenter p = docPresenters.get(sys);


		DocPresentationResult dpresult = p.getReply(request, user);

		if (dpresult.hasMessage()) {
			sendHtmlMessage(request,response,dpresult.getMessage());
		} else {
			if (p.isDirectLinkToDocMWanted()) {
				response.sendRedirect(dpresult.getDocManagementUrl().toString());
			} else {
				// lesen und senden des Inhalts an den Browser
				try {
					loadAndDeliverContent(true,p,request,response,dpresult);
				} catch (IOException e) {
					if (p.isRenewAuthentificationOnErrorWanted()) {
						// Authentifizierung erneuern
						p.renewAuthentification();
					}
					// zweiter Versuch, bei erneutem Fehler wird eine Fehlermeldung ausgegeben
					loadAndDeliverContent(false,p,request,response,dpresult);
				}
			}
		}
	}

	private void loadAndDeliverContent(boolean tryAgainOnError, AbstractDocPresenter p, HttpServletRequest request, HttpServletResponse response, DocPresentationResult dpresult)
			throws IOException {
		URL url = dpresult.getDocManagementUrl();
		logger.info("interner Download und Auslieferung von "+url);
		String targetMimeType = dpresult.getMimetype();
		logger.info(" Ziel Mimetype " + targetMimeType);
		HttpURLConnection urlConnection = p.openConnection(url);
		p.setHeaderAuthorisation(urlConnection);
		response.reset();
		byte[] bytes = new byte[0];
		try {
			bytes = IOUtils.toByteArray(urlConnection.getInputStream());
			logger.fine(" " + bytes.length + " Bytes an Daten erhalten");
			logger.info("HTTP-StatusCode: " + urlConnection.getResponseCode());
			//nur wenn URLConnection Daten angeliefert hat
			// (alle anderen Fälle fangen wir sonst in der catch based-Logik auf
			if (urlConnection.getResponseCode() == 200) {
				if (targetMimeType != null) {
					response.setContentType(targetMimeType);
				}
				String desiredFilename = FileUtils.removeProblemChars(dpresult.getDesiredFilename());
				logger.fine(" Sende aus: " + desiredFilename);
				response.setHeader("Content-disposition", "attachment; filename=" + desiredFilename);
				response.setHeader("Cache-Control", "expires=0");
				ServletOutputStream sos = response.getOutputStream();
				sos.write(bytes);
				sos.flush();
				sos.close();
			} else {
				if (tryAgainOnError) {
					String msg ="Fehler beim Lesen der Daten vom DocServer " + new IOException("Http Status " + urlConnection.getResponseCode()+"versuche erneut");
					logger.warning(msg);
					//nochmaliger Wurf bis zu noch einem zweiten Versuch
					throw (new IOException(msg));
				} else {
					sendErrorMessage(request,response,"Fehler beim Lesen der Daten vom DocServer ",new IOException("Http Status " + urlConnection.getResponseCode()));
				}
			}			
		} catch (IOException e) {
			if (tryAgainOnError) {
				String msg="Fehler beim Lesen der Daten vom DocServer Http Status " + urlConnection.getResponseCode()+" "+e+" versuche erneut";
				logger.warning(msg);
				//nochmaliger Wurf bis zu noch einem zweiten Versuch
				throw(new IOException(msg));
			}
	    	sendErrorMessage(request,response,"Fehler beim Lesen der Daten vom DocServer ",e);
		}
	}

	private void sendErrorMessage(HttpServletRequest request, HttpServletResponse response,
			String message,Exception e) throws IOException {
		// aufgetretenen Fehler noch in die Logdatei schreiben
		String logme = message;
		if (e!= null) {
			logme = logme +"\n" + getExceptionStackTrace(e);
		}
		logger.severe(logme);
		message = message + " " + e;
		// ein aktiver DMS_ERRORTEXT aus sx_repository ersetzt die Meldung
		String errortext = message;
		try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery("select content from sx_repository " +
					"where id='DMS_ERRORTEXT' and aktiv=1 " +
					"and today() between gueltig_seit and gueltig_bis");
			while (rs.next()) {
				errortext = rs.getString(1);
			}
			rs.close();
			st.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			logger.severe("Fehler bei DocManagement : Lesen von möglichem DMS_ERRORTEXT " + ex);
		}
		sendBack(request, response, errortext, "text/html; charset=utf-8");
	}

	private void sendHtmlMessage(HttpServletRequest request, HttpServletResponse response,
			String message) throws IOException {
		logger.fine("HTML Darstellung Lokalisierung und Ausliererung von HTML");
		Locale desiredLocale = getDesiredLocale(request);
		String txt = SxPools.get(getMandantenID(request)).localize(message, desiredLocale);
		sendBack(request, response, txt, "text/html");
	}

	private String doPresenterRefresh(SxUser user) throws ServletException {
		String result;
		if (user.isAdmin()) {
			logger.info("Refresh wird gestartet");
			for (Iterator<String> it = docPresenters.keySet().iterator(); it.hasNext();) {
				AbstractDocPresenter p = docPresenters.get(it.next());
				p.initSystem();
			}
			result = "Refresh erfolgreich (" + new Date() + ")";
		} else {
			result = "Diese Funktion steht nur Administratoren zur Verf&uuml;gung";
		}
		return result;
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

	public void destroy() {
		Handler[] h = logger.getHandlers();
		for (int i = 0; i < h.length; i++) {
			h[i].close();
		}
	}

	public String getMandantenID(HttpServletRequest request) {
		return ServletUtils.getMandantenID(request);
	}

	protected void sendBack(HttpServletRequest request, HttpServletResponse response, String txt,
			String contenttype) throws IOException {
		OutputStream out = null;

		TimeUtils t = new TimeUtils();
		t.start();
		byte[] stuff = txt.getBytes(SqlStringUtils.getEncoding());

		String encoding = request.getHeader("Accept-Encoding");
		if (!ObriVikManager.isResponseCompressionWanted) {
			encoding = "none";
		}

		if ((encoding != null) && (encoding.indexOf("gzip") != -1)) {
			response.setHeader("Content-Encoding", "gzip");
			out = new GZIPOutputStream(response.getOutputStream());

		} else if ((encoding != null) && (encoding.indexOf("compress") != -1)) {
			response.setHeader("Content-Encoding", "compress");
			out = new ZipOutputStream(response.getOutputStream());

		} else {
			response.setContentLength(stuff.length);
			out = response.getOutputStream();

		}

		if (contenttype != null) {
			response.setContentType(contenttype);
		}

		out.write(stuff);
		out.close();

	}

	public Locale getDesiredLocale(HttpServletRequest request) {
		Locale desiredLocale = request.getLocale();
		
		// feststellen, ob Benutzer ein anderes Locale gew&auml;hlt hat
		if (request.getSession() != null && request.getSession().getAttribute("locale") != null) {
			//Benutzer hat die Sperache gewechselt
			desiredLocale = new Locale((String)request.getSession().getAttribute("locale"));
		}
		// am Aufruf gesetzt, das hat aktell die hoechste Prioritaet 
		String locale_param = request.getParameter("locale");
		if (locale_param!=null) {
			desiredLocale = new Locale(locale_param);
		}
		return desiredLocale;
	}
	public static String getParameter(HttpServletRequest request, String name) {
		String p = request.getParameter(name);
		if (name.indexOf("passwort") == -1) {
			if (p != null) {
				if (containsTags(p)) {
					throw new IllegalArgumentException(
							"Parameter " + name + " enthält unerlaubte Tags");
				}
			}
		}
		return p;
	}
	private static boolean containsTags(String source) {
		boolean result = false;
		if (source != null) {
			int startpos = 0;
			while (source.indexOf("<", startpos) > -1) {
				startpos = source.indexOf("<", startpos);
				int tagend = source.indexOf(">", startpos);
				if (tagend > -1 && tagend > (startpos + 1)) {
					// eine Zeichenfolge von der Art <...> wurde gefunden, ohne Blank gilt sie als Tag
					if (source.substring(startpos, tagend).indexOf(" ") == -1) {
						result = true;
						break;
					} else {
						// Zeichenfolge enthaelt ein Blank, hinter dem > weitersuchen
						startpos = tagend + 1;
						continue;
					}
				} else {
					if (tagend > -1) {
						startpos = tagend + 1;
					} else {
						// kein schliessendes > gefunden, wir zählen startpos hoch
						startpos = startpos + 1;
					}
				}
			}
			if (source.indexOf("javascript") > -1) {
				result = true;
			}
			if (source.indexOf("\u0000") > -1) {
				result = true;
			}
			return result;
		}
		return result;
	}

	private void initRawFileDateTime(String loggername, String filename, int maxKB, int count,
			boolean append, boolean tryLckDeletion) throws SecurityException, IOException {
		if (tryLckDeletion) {
			if (count > 1) {
				throw new IllegalArgumentException("tryLckDeletion doesn't work for >1 file");
			}
			File f = new File(filename + ".lck");
			if (f.exists()) {
				f.delete();
			}
		}
		// mehrere Logdateien generieren; Platzhalter %g
		if (count > 1) {
			filename = FileUtils.addToEndOfFileName(filename, "%g");
		}
		Handler fh = new FileHandler(filename, maxKB * 1024, count, append);
		fh.setFormatter(new SimpleFormatter() {

			public String format(LogRecord l) {
				return DateUtils.getTodayString() + " " + DateUtils.getNowString() + ":"
						+ l.getMessage() + "\n";
			}

			public String formatMessage(LogRecord l) {
				return format(l);
			}
		});
		Logger.getLogger(loggername).addHandler(fh);
		Logger.getLogger(loggername).setLevel(Level.FINEST);
	}

	public static String exceptionToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
}
