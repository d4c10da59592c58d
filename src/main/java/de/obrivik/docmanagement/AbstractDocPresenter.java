package de.obrivik.docmanagement;

import de.memtext.util.DateUtils;
import de.obrivik.common.SxUser;
import de.obrivik.servlet.SxPools;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * Darstellen eines Dokumentenmanagementsystems in ObriVik 
 * Diese Klasser enthält generisch nutzbare Funktionen, die je nach 
 * einzubindenen Dokumentenmanagementsystem angepasst werden müssen.
 */

public abstract class AbstractDocPresenter {

    private static final long serialVersionUID = 1L;

    // Hauptmandant kann nur d.h. default sein
    static final String MANDANTENID = "default";

    /** Erhaltene Parameter:
     * @param id         
     * @param doc_id
     * @param main_doc_only gibt an, ob nur das Hauptdokument ausgeliefert werden soll (true, default) oder ob ein Menü für alle Einzeldokumente folgen soll (false)
     * @param sys die Systemskennung
     */

    final Logger logger = Logger.getLogger("docman");
    private Proxy proxy=null;

    
    private String sys;//System
    private String urlVorlage;
    private String menuVorlage;
    private String readDocumentCountSql;
    private String readDocumentListSql;
    private String deleteOldRightsSql;
    private String readIdRightSql;
    private String readDocIdRightSql;
    private String readDocIdSql;
    private String readMainDocIdSql;
    private boolean isDirectLinkToDocMWanted = true;
    private boolean isDocMenuAlwaysWanted = false;
    private boolean isRenewAuthentificationOnErrorWanted=false;
    /**
	 * @return the isRenewAuthentificationOnErrorWanted
	 */
	protected boolean isRenewAuthentificationOnErrorWanted() {
		return isRenewAuthentificationOnErrorWanted;
	}

	/**
	 * @param b the isRenewAuthentificationOnErrorWanted to set
	 */
	protected void setRenewAuthentificationOnErrorWanted(boolean b) {
		this.isRenewAuthentificationOnErrorWanted = b;
	}
 
    protected AbstractDocPresenter(String sys, String params) throws ServletException {
        super();
        setSys(sys);
        initSystem();
        checkConfiguration();
    }
    /**
     * Authentifizierung erneuern, hier nicht unterstützt
     * 
     * @throws IOException 
     * 
     */
    protected void renewAuthentification() throws IOException{
    	throw new IllegalStateException("nicht unterstützt");
    }
    
    protected void setDocMenuAlwaysWanted(boolean b) {
		isDocMenuAlwaysWanted=b;
		
	}
	protected void setProxy(Proxy proxy) {
		this.proxy=proxy;
		
	}

	/**
     * Prüft, ob die nötigen Vorlagen und SQL-Anweisungen gesetzt sind,
     * sonst wird eine IllegalStateException geworfen
     * 
     */
    protected void checkConfiguration() {
    	 if (urlVorlage==null)
         	throw new IllegalStateException("urlVorlage ist null");
    	 if (readDocumentCountSql == null)
          	throw new IllegalStateException("readDocumentCountSql ist null");
    	 if (readDocumentListSql == null)
           	throw new IllegalStateException("readDocumentListSql ist null");
    	 if (readIdRightSql == null)
           	throw new IllegalStateException("readIdRightSql ist null");
    	 if (readDocIdSql == null)
           	throw new IllegalStateException("readDocIdSql ist null");
    	 if (readMainDocIdSql == null)
            	throw new IllegalStateException("readMainDocIdSql ist null");
	}
    /**
     * Hier werden die URL-Vorlage sowie weitere Parameter durch die Implementierung/Vererbung ermittelt
     * 
     */
	abstract void initSystem() throws ServletException;
 
	protected boolean isDirectLinkToDocMWanted() {
		return isDirectLinkToDocMWanted;
	}

	protected void setDirectLinkToDocMWanted(boolean isDirectLinkToDocMWanted) {
		this.isDirectLinkToDocMWanted = isDirectLinkToDocMWanted;
	}

	/**
     * Für eine id das oder die Dokumente ermitteln. Die Ergebnisse
     * werden im zurückgegebenen Ergebnis gesetzt:<br/>
     * DocManagementUrl --> wenn nur ein Dokument gefunden wurde wird der Link hierhin geschrieben <br/>  
     * message ---> wenn mehrere Dokumente gefunden wurden, wird hierein das HTML für das Menü geschrieben <br/>  
     * @param request
     * @param user
     * <BR/><BR/>
     * 1. Prüfen: hat User Recht für die id <BR/> 
     * 2. Anzahl der Dokumente ermitteln<BR/>
     * 2a. Bei mehrere Dokumenten: Rückgabe der message mit dem HTML-Code, um diese anzuzeigen und einen Benutzer die Auswahl zu ermöglichen zu so einer Seite
     * 2b. Bei einem Dokument Übergabe der DocManagementUrl an einen aufrufenden Client, es geht direkt dorthin<BR/>
     * 2c: Keine Dokumente: message beschreibt das Problem<BR/>
     */
    protected DocPresentationResult getReply(HttpServletRequest request, SxUser user) {
        DocPresentationResult dpresult = new DocPresentationResult();
        Map<String, String> params = readParams(request);
        if (isAccessAllowed(user, params)) {
            try {
                updateDocResult(params, dpresult);
            } catch (Exception e) {
                String id = getId(params);
                String doc_id = params.get("doc_id");
                logger.severe("sys:" + sys + " Berechtigung vorhanden, aber Fehler bei der Ermittlung von Dokument " 
                				+ (id != null ? " ID=" + id : "")
                				+ (doc_id != null ? " docID:" + doc_id : "")
                				+ " " + getExceptionStackTrace(e));
            }
        } else {
            dpresult.setMessage("Berechtigungsfehler in sys:" + sys);
        }
        if (!dpresult.isOK())
            dpresult.setMessage("Es konnte keine DocManagement URL ermittelt werden in sys:" + sys);
        return dpresult;
    }

    /**
     * Stacktrace in Variable auslesen
     */
    String getExceptionStackTrace(Exception e) {
        String result="";
    	StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        result=sw.toString(); 
        pw.close();
        return result;
    }

    /**
     * Liste von Parametern (id, doc_id, main_doc_only) aus dem Request setzen
     * @param request
     * @return
     */
    protected Map<String, String> readParams(HttpServletRequest request) {
        logger.info("DocPresenter ("+sys+"): Lese Parameter aus Request");
        Map<String, String> params = new HashMap<>();
        // Parameter doc_id oder id --> Ids
        String id = DocMan.getParameter(request, "id");
        String doc_id = DocMan.getParameter(request, "doc_id");
        if ((id == null || id.length() == 0) && (doc_id == null || doc_id.length() == 0))
            throw new IllegalArgumentException("Param id oder doc_id muss angegeben werden");

        params.put("id", id);
        if (doc_id != null)
            params.put("doc_id", doc_id);
        
        String main_doc_only = DocMan.getParameter(request, "main_doc_only");
        if (main_doc_only != null && main_doc_only.equalsIgnoreCase("false"))
            params.put("main_doc_only", "false");
        else
            params.put("main_doc_only", "true");

        return params;
    }

    /**
     * Prüft auf doc_id bezogene oder id bezogene Rechte
     * 
     * @param user
     * @param Map<String,String>: Enthält a) mindestens eine Spalte id und b) optional eine Spalte doc_id
     * @return
     */
    protected boolean isAccessAllowed(SxUser user, Map<String, String> params) {
        boolean isAccessAllowed = false;
        if (deleteOldRightsSql != null) {
            logger.fine("DocPresenter ("+sys+"): Lösche etwaige abgelaufene Berechtigungen");
            executeUpdate(deleteOldRightsSql);
        }
        
        String id = getId(params);
        if (id != null)
            isAccessAllowed = isIdAllowed(user, id);
        
        String doc_id = params.get("doc_id");
        if (doc_id != null)
            isAccessAllowed = isDocIdAllowed(user, doc_id);
        
        return isAccessAllowed;
    }

    /**
     * Berechtigung Doc Id
     * @param user
     * @param doc_id
     */
    boolean isDocIdAllowed(SxUser user, String doc_id) {
        boolean isAccessAllowed = false;
        int count = readIntFromDB("Berechtigung für DocId suchen sys:" + sys, readDocIdRightSql, (Integer) user.getId(), doc_id);
        if (count > 0) {
            isAccessAllowed = true;
        }
        logger.info("DocPresenter: Für User " + user.getName() + " (userinfo.tid=" + user.getId() + ") aktuell " + count + " Rechte für DocId " + doc_id + " gefunden (sys:" + sys + ")");
        return isAccessAllowed;
    }

    /**
     * Berechtigung überprüfen auf ID
     * 
     * @param user
     * @param id
     * @return
     */
    private boolean isIdAllowed(SxUser user, String id) {
        boolean isAccessAllowed = false;
        int count = readIntFromDB("Berechtigung für ID suchen sys:" + sys, readIdRightSql, (Integer) user.getId(), id);
        if (count > 0) {
            isAccessAllowed = true;
        }
        logger.fine("DocPresenter: Für User " + user.getName() + " (userinfo.tid=" + user.getId() + ") aktuell " + count + " Rechte für " + id + " gefunden (sys:" + sys + ")");
        return isAccessAllowed;
    }

    String getSys() {
        return sys;
    }

    private void setSys(String sys) {
        this.sys = sys;
    }

    /**
     * Ermittle den Dokumentenlink
     * @param params
     */
    protected void updateDocResult(Map<String, String> params, DocPresentationResult result) throws Exception {
        if (hasDocId(params)) {
            String doc_id = params.get("doc_id");
            logger.info("DocPresenter (" + sys + "): Für doc_id " + doc_id + " direkt ausgeliefert");
            updateDocLink(result, doc_id);
        } else
        // Ermittle das Hauptdokument
        if (params.get("main_doc_only").contentEquals("true")) {
            logger.info("DocPresenter (" + sys + "): Liefere nur Hauptdokument");
            updateDocLink(result, getMainDocId(getId(params)));
        } else {
            // Hole alle docIds
            int docCount = readDocumentCount(getId(params));
            if(docCount==1 && isDocMenuAlwaysWanted)
            	 docCount=99; // Es wird ein Untermenü erzeugt
            switch (docCount) {
            case 0:
                logger.info("DocPresenter (" + sys + "): Für id " + getId(params) + " keine relevanten Angaben in Datenbank gefunden");
                result.setMessage("Keine relevanten Angaben in der Datenbank gefunden");
                break;
            case 1:
                logger.info("DocPresenter (" + sys + "): Für id " + getId(params) + " für ein Dokument gefunden, wird direkt ausgeliefert");
                updateDocLink(result, readDocIdFromDatabase(params));
                break;
            default:
                logger.info("DocPresenter (" + sys + "): Für id " + getId(params) + " wird Auswahlmenü mit Einzeldokumenten dargestellt");
                result.setMessage(getDocumentMenu(params));
            }
        }
        
    }

    /**
     * HTML-Message erzeugen, nutzt eine in Obrivik gespeicherte Vorlage
     */
    private String getDocumentMenu(Map<String, String> params) {
        String result;
        String id = getId(params);
        logger.info("DocPresenter (" + sys + "): Ermittle DokumentenListe für id " + id);

        List<Map<String, String>> doclist = readDocumentList(getId(params));
        try {
            for (Map<String, String> einEintrag : doclist) {
                if (!einEintrag.containsKey("doc_id")) {
                	throw new IllegalStateException("Liste für Einzeldokumente sys="+sys+" enhält keine doc_id,ReadDocumentListSql anpassen!");
                }
                String urlString="";
                DocPresentationResult dpResult = new DocPresentationResult();
                String doc_id = einEintrag.get("doc_id");
                if (doc_id != null && doc_id.length() != 0) {
                	updateDocLink(dpResult,doc_id);
	    			if ( dpResult.getDocManagementUrl() != null) {	
	    				if (isDirectLinkToDocMWanted)
	    		            urlString=dpResult.getDocManagementUrl().toString();
	    				else
	    					urlString = "/obrivik/servlet/DocMan?sys="+getSys()+"&doc_id="+doc_id;
	    			}			
                	einEintrag.put("doc_link", urlString);	
                } else {
                	throw new IllegalStateException("Keine doc_id zu id " + id + " gefunden! sys=" + sys);
                }
            }
            HashMap map = new HashMap();
            map.put("doclist", doclist);
            logger.info("DocPresenter (" + sys + "): Erstellte HTML für DokumentenListe für id " + id + " mittels Freemarker");
            result = SxPools.get(MANDANTENID).getTemplateProcessor().process(map, null, "DocManagementMenu", menuVorlage, null, 
                    SxPools.get(MANDANTENID).getRepository(),SxPools.get(MANDANTENID).getSqlDialect());
        } catch (Exception e) {
            result = "Fehler bei der Erzeugung von Men&uuml; f&uuml;r Einzeldokumente";
            e.printStackTrace();
        }
        return result;
    }
 
    /**
     * <b>Differenziert {@link #updateDocLink(DocPresentationResult, String)} für verschiedene Systeme</b>
     * Wird für die eindeutige Doc_id gesetzt
     *  @param result in 
     * 	@param docId: Übergabe der doc_id, die bei einindeutiger Zuordnung zum Client geht
     * @throws Exception 
     */
    protected abstract void updateDocLink(DocPresentationResult result, String docId) throws Exception; 
    

    /**
     * Ermittle das Hauptdokument zu einer ID
     */
    private String getMainDocId(String id) {
        return readStringFromDB(readMainDocIdSql, id);
    }

    /**
     * Url zusammensetzen gemäß Vorlage
     * @param marker
     * @param value
     * @return
     */
    protected String adaptUrl(String marker, String value) {
        if (urlVorlage == null || urlVorlage.trim().length() == 0) {
            throw new IllegalStateException("Keine URL-Vorlage für Dokumentenmanagesystem gefunden (sys:" + sys + ")");
        } else
            return urlVorlage.replaceAll(marker, Matcher.quoteReplacement(value));
    }

    /**
     * @param params
     * @return
     */
    protected String readDocIdFromDatabase(Map<String, String> params) {
        return readStringFromDB(readDocIdSql, getId(params));
    }

    /**
     * Anzahl der Dokumente zu einen id  aus Datenbank ermitteln
     * 
     * @param id
     * @return
     */
    protected int readDocumentCount(String id) {
        return readIntFromDB("Ermittlung Anzahl der Dokument für ID " + id + "(sys:" + sys + ")", readDocumentCountSql, null, id);
    }

    /**
     * Liste für Dokumente für eine ID zurückgeben
     * @param id
     * @return
     */
    protected List<Map<String, String>> readDocumentList(String id) {
        return readAttribMapsFromDB(readDocumentListSql, id);
    }


    String getReadDocIdRightSql() {
        return readDocIdRightSql;
    }

    void setReadDocIdRightSql(String readDocIdRightSql) {
        this.readDocIdRightSql = readDocIdRightSql;
    }

    protected String getId(Map<String, String> params) {
        return params.get("id");
    }

    /**
     * Gibt es schon einen eindeutige DocId
     * 
     * @param params
     * @return
     */
    boolean hasDocId(Map<String, String> params) {
        return params.containsKey("doc_id");
    }

    protected void setMenuVorlage(String vorlage) {
        menuVorlage = vorlage;
        logger.info("DocPresenter (" + sys + "): MenuVorlage gesetzt");
    }

    /**
     * UrlVorlage setzen
     * 
     * @param vorlage
     */
    protected void setUrlVorlage(String vorlage) {
        this.urlVorlage = vorlage;
        if (this.urlVorlage == null || this.urlVorlage.trim().length() == 0) {
            throw new IllegalStateException("Keine URL-Vorlage für Dokumentenmanagesystem gefunden für sys=" + sys);
        } else
            logger.info("DocPresenter (" + sys + "): UrlVorlage gesetzt");
    }

    /**
     * Zugriff auf die Url-Vorlage
     * 
     * @return
     */
    String getUrlVorlage() {
        return urlVorlage;
    }

    protected void setReadMainDocIdSql(String sql) {
        readMainDocIdSql = sql;
    }

    protected void setReadDocIdSql(String sql) {
        readDocIdSql = sql;
    }

    protected void setReadIdRightSql(String sql) {
        readIdRightSql = sql;
    }

    /*
     * Sql für Rechtelöschung
     */
    protected void setDeleteOldRightsSql(String sql) {
        deleteOldRightsSql = sql;
    }

    protected void setReadDocumentListSql(String readDocumentListSql) {
        this.readDocumentListSql = readDocumentListSql;
    }

    protected void setReadDocumentCountSql(String readDocumentCountSql) {
        this.readDocumentCountSql = readDocumentCountSql;
    }

    /**
     * Holt einen String aus der DB 
     * Fehler: IllegalStateException
     * @param sql String SELECT  nur 1 Parameter
     * @param param1 
     * @return Enthält den ermittelten Inhalt
     */
    protected String readStringFromDB(String sql, String param1) {
        return readStringFromDB(sql, param1, null);
    }

    /**
     * Holt einen String aus der DB 
     * Fehler: IllegalStateException
     * @param sql String SELECT  bis  2 Parameter sind möglich
     * @param param1 
     * @param param2 
     * @return Enthält den ermittelten Inhalt
     */
    protected String readStringFromDB(String sql, String param1, String param2) {
        String result = "NICHTS_GEFUNDEN";
        try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
            PreparedStatement pst = con.prepareStatement(sql);
            if (param1 != null)
                pst.setString(1, param1);
            if (param2 != null)
                pst.setString(2, param2);
            ResultSet rs = pst.executeQuery();
            while (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            pst.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException("Fehler bei DocManagement (sys:" + sys + ")");
        }
        if (result == null || result.equals("NICHTS_GEFUNDEN"))
            throw new IllegalArgumentException("DocManagement (" + sys + "): Keine Angaben in der Datenbank gefunden (" + sql + " " + param1 + " " + (param2 == null ? "" : param2));

        return result;
    }

    /**
     * execute Update für Rechte Löschung 
     * @param sql
     */
    protected void executeUpdate(String sql) {
        try {
            try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
                Statement stm = con.createStatement();
                stm.executeUpdate(sql);
                stm.close();
            }
        } catch (SQLException e) {
          e.printStackTrace();
            throw new IllegalStateException("Fehler bei DocManagement (" + sys + ")");
        }
    }
    /**
     * Liest Strings aus der Datenbank
     * @param sql SELECT-Anfrage
     * @param param1 max. 1 Parameter
     * @return Liste von Strings
     */
    protected List<String> readStringsFromDB(String sql,String param1) {
        List<String> result=new LinkedList<>();
        try {
        	try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
        		PreparedStatement pst = con.prepareStatement(sql);
	            if(param1!=null) 
	            	pst.setString(1,param1);
	            ResultSet rs = pst.executeQuery();
	            while (rs.next()) {
	                result.add(rs.getString(1));
	            }
	            rs.close();
	            pst.close();
	        }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException("Fehler bei DocManagement (" + sys + ") ");
        }
        return result;
    }
    /**
     * Liest Liste von HashMaps aus der Datenbank
     * @param sql, max 1 Parameter für Suche
     * @param param1
     * @return
     */
    protected List<Map<String,String>> readAttribMapsFromDB(String sql,String param1) {
        List<Map<String,String>> result=new LinkedList<>();
        try {
        	try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
        		PreparedStatement pst = con.prepareStatement(sql);
	           if(param1!=null)
	              	pst.setString(1,param1);
	            ResultSet rs = pst.executeQuery();
	            while (rs.next()) {
	                result.add(getHashMap(rs));
	            }
	            rs.close();
	            pst.close();
	        }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException("Fehler bei DocManagement (" + sys + ") " + e);
        }
        return result;
    }
    /**
     * Liest Map von Strings aus der Datenbank
     * @param sql, max 1 Parameter für Suche
     * @param param1
     * @return
     */
	Map<String,String> readMapFromDB(String sql,String param1) {
		Map<String,String> result=new HashMap<>();
        try {
        	try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
        		PreparedStatement pst = con.prepareStatement(sql);
	           if(param1!=null)
	              	pst.setString(1,param1);
	            ResultSet rs = pst.executeQuery();
	            while (rs.next()) {
	                result.put(rs.getString(1),rs.getString(2));
	            }
	            rs.close();
	            pst.close();
	        }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException("Fehler bei DocManagement (" + sys + ") " + e);
        }
		return result;
	}

    /**
     * Werte der aktuellen Zeile als Strings lesen, Datumswerte deutsch formatiert
     * @param rs
     * @throws SQLException
     */
    private HashMap<String, String> getHashMap(ResultSet rs) throws SQLException {
        HashMap<String, String> einEintrag = new HashMap<>();
        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            String label = rsmd.getColumnLabel(i);
            Object value = rs.getObject(i);
            String valueString = "";
            if (value != null) {
                if (value instanceof java.util.Date)
                    valueString = DateUtils.formatGerman((Date) value);
                else
                    valueString = value.toString();               
            }
            einEintrag.put(label, valueString);
        }
        return einEintrag;
    }

    /**
     * Vorlage aus der Datenbank lesen
     * 
     * @param vorlagenName
     * @return
     */
    protected String readVorlageFromRepository(String vorlagenName) {
        String sql = "select content from sx_repository where aktiv=1 and today() between gueltig_seit and gueltig_bis and id=?";
        return readStringFromDB(sql, vorlagenName);
    }

    /**
     * Generische Methode für einen Integer
     * @param task
     * @param query
     * @param param1
     * @param param2
     * @return
     */
    protected int readIntFromDB(String task, String query, Integer param1,String param2){
        int result=-1;
        try {
	        try (Connection con = SxPools.get(MANDANTENID).getConnection()) {
	            PreparedStatement pst = con.prepareStatement(query);
	            if(param1!=null) {
	            	pst.setInt(1,param1);
	            	if(param2!=null)
	            		pst.setString(2,param2);
	            } else
	            	pst.setString(1,param2);
	            ResultSet rs = pst.executeQuery();
	            while (rs.next()) {
	                result=rs.getInt(1);
	            }
	            rs.close();
	            pst.close();
	        }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException(task);
        }
        return result;
    }
	/**
	 * Nutze Proxy, sofern gesetzt
	 * @param url
	 * @return
	 */
	public HttpURLConnection openConnection(URL url) {
		HttpURLConnection con=null;			
	    try {
	    	if(proxy==null) 
	    		con=(HttpURLConnection) url.openConnection();
	    	else
	    		con=(HttpURLConnection) url.openConnection(proxy);
			con.setConnectTimeout(15000);
	    } 
	    catch (IOException e) {
			logger.severe("sys: "+sys+" Fehler bei Verbindungsaufbau mit " + url +" "+ (proxy!=null?"(Proxy gesetzt)":"")); 
			logger.severe(getExceptionStackTrace(e));
		} 
		return con;
	}
    /**
     * Falls es eine Authorisierung über einen Header geben muss,
     * wird hier durch die Vererbung eine Methode zum Setzen eingefügt
     * @throws IOException 
     */
    protected abstract void setHeaderAuthorisation(HttpURLConnection con) throws IOException;
}
