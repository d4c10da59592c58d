/*
 * Configures a document presenter for a DMS archive and builds per-document links that are
 * authenticated with a bearer token. initSystem reads the URL and menu templates from the
 * repository, builds the token requester from a separate token template, installs the shared
 * gxstage SQL and sets an optional proxy. updateDocLink and setHeaderAuthorisation rely on the URL
 * template and token requester that initSystem sets.
 */
package de.obrivik.docmanagement;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public class DvelopArchiv1 extends AbstractDocPresenter {
	/**
	 * When true, initSystem switches the static proxyType to SOCKS, which then applies to the
	 * proxy of every instance.
	 */
	private static boolean isSocksDebug = false;
	private static Proxy.Type proxyType = Proxy.Type.HTTP;
	
	private static final long serialVersionUID = 3L;
	private final boolean isDebug = false;

	private Map<String, String> doctyp_Mimetype;
	private BasicAuthTokenRequester tokenrequester;
	
	@Override
	void initSystem() throws ServletException {
		
		if (isSocksDebug) {
			proxyType = Proxy.Type.SOCKS;
		}
		// This must come before initProxy, which splits the stored URL template to find its proxy
		// fields.
		setUrlVorlage(readVorlageFromRepository("DVELOP_ARCHIV1_URLVORLAGE"));
		initTokenRequester();
		setDirectLinkToDocMWanted(false); 
		setMenuVorlage(readVorlageFromRepository("DVELOP_ARCHIV1_MENU_VORLAGE"));
		initGxstageSql(this);
		setRenewAuthentificationOnErrorWanted(true);
		initMimeTypes();
		initProxy();
	}

	/**
	 * Splits the template on '|': the first field is the token URL and the second the basic-auth
	 * string, and any further fields are ignored. StringTokenizer skips empty fields, so
	 * 'url||secret' still yields both, but fewer than two fields raise a ServletException.
	 */
	private void initTokenRequester() throws ServletException {
		String tokenvorlage = readVorlageFromRepository("DVELOP_ARCHIV1_TOKENURL");
		StringTokenizer st = new StringTokenizer(tokenvorlage, "|");
		String tokenURL = null;
		String basicAuthString = null;

		int i = 1;
		while (st.hasMoreTokens()) {
			String val = st.nextToken();
			if (i == 1)
				tokenURL = val;
			if (i == 2)
				basicAuthString = val;
			i++;
		}
		if (tokenURL == null || basicAuthString == null)
			throw new ServletException(
					"Fehler beim Initialisieren der Tokenvorlage, URL|basicAuthString bzw. Properties-Datei benötigt");
		
		// The prefix sx_des is required: its six characters are stripped and the rest is
		// decrypted, so 'sx_desABC' passes 'ABC'. Without the prefix, an IllegalStateException
		// stops initialisation.
		if (basicAuthString.startsWith("sx_des")) {
			try {
				basicAuthString = new ArchivePropHandler().decryptStringDES(basicAuthString.substring(6));
			} catch (Exception e) {
				throw new ServletException("Fehler beim Initialisieren der Tokenvorlage, Password nicht verarbeitet " + e);
			}
		} else {
			throw new IllegalStateException("Passwort nicht verschluesselt");
		}

		tokenrequester = new BasicAuthTokenRequester(tokenURL, basicAuthString);
		
	}

	@Override
	protected void renewAuthentification() throws IOException {
		logger.info("Erneuere Token mittels Authentification-String");	
		tokenrequester.authenticateAndInitToken();
	}

	/**
	 * SQL-Anweisungen für gxstage_dms_metadata und gxstage_dms_rights, auch für SAPArchiv1
	 */
	static void initGxstageSql(AbstractDocPresenter p) {
		p.setReadDocumentCountSql("select count(*) from gxstage_dms_metadata where id_jahr_belegnr=? and anzeige_relevant=1");
		p.setReadDocumentListSql("select docid as doc_id,filename,art from gxstage_dms_metadata where id_jahr_belegnr=? and anzeige_relevant=1 order by filename");
		p.setDeleteOldRightsSql("delete from gxstage_dms_rights where gueltig_bis<today()");
		// A right holds while gueltig_bis is today or later, and the delete statement above
		// removes rights once that date has passed.
		p.setReadIdRightSql("select count(*) from gxstage_dms_rights where userinfo_id=?::integer and id_jahr_belegnr=? and gueltig_bis>=today()");
		// Grants one doc id when the user holds a current right for the document number that the
		// id belongs to.
		p.setReadDocIdRightSql("select count(*) from gxstage_dms_rights R,gxstage_dms_metadata M where userinfo_id=?::integer and R.id_jahr_belegnr=M.id_jahr_belegnr and M.anzeige_relevant=1 and gueltig_bis>=today() and M.docid=?");
		p.setReadDocIdSql("select docid from gxstage_dms_metadata where id_jahr_belegnr=? and anzeige_relevant=1");
		p.setReadMainDocIdSql("select distinct docid from gxstage_dms_metadata where id_jahr_belegnr=? and maindoc=1 and anzeige_relevant=1");
	}

	private void initProxy() {
		// The sixth field is the proxy host and the seventh the port, defaulting to 8080. For
		// example, 'u|a|b|c|d|proxyhost|3128' gives proxyhost:3128, and five or fewer fields mean
		// no proxy.
		String params[] = getUrlVorlage().split("\\|");
		if (params.length > 5) {
			logger.info("Intialisierung mit Proxy für das DocManagement");
			int port = 8080;
			String host = params[5];
			if (params.length > 6 && params[6] != null) {
				try {
					port = Integer.parseInt(params[6]);
				} catch (NumberFormatException e) {
					String msg = "Konnte Portnummer für Proxy nicht in Integer umwandeln: " + params[6];
					logger.severe(msg);
					throw new IllegalStateException(msg);
				}
				
			}
			logger.info("  ProxyHost: " + host + " Port: " + port);
			setProxy(new Proxy(proxyType, new InetSocketAddress(host, port)));
		}
	}
	
	private void initMimeTypes() {
		if (doctyp_Mimetype == null) {
			doctyp_Mimetype = new HashMap<String, String>();
		}
		doctyp_Mimetype.clear();
		
	}
	

	
	public DvelopArchiv1(String sys) throws ServletException {
		super(sys, null);
	}
	

	@Override
	public void updateDocLink(DocPresentationResult result,String doc_id) throws Exception {
		// Only the first <<DOCID>> is replaced; doc_id is copied literally.
		// The URL is the template's first field; fields 6 and 7 may hold the proxy (initProxy).
		result.setDocManagementUrl(new URL(getUrlVorlage().split("\\|")[0].replaceFirst("<<DOCID>>", 
				Matcher.quoteReplacement(doc_id)))); 
		// The file name and MIME type come from gxstage_dms_metadata, the table
		// DvelopMetadatenLoader fills.
		String filename = readStringFromDB(
				"select filename from gxstage_dms_metadata where docid=?", doc_id);
		result.setDesiredFilename(filename);
		
		String mt = readStringFromDB(
				"select mimetype from gxstage_dms_metadata where docid=?",doc_id);
		logger.fine(" Ermittelte minetype: " +  mt);
		// An empty MIME type leaves the MIME type of the result untouched.
		if (!mt.contentEquals(""))
			result.setMimetype(mt);
		
	}
	
	@Override
	protected void setHeaderAuthorisation(HttpURLConnection urlConnection) throws IOException {
		String token = tokenrequester.getToken();
		logger.info(" set Header Authorization Bearer");
		urlConnection.setRequestProperty("Authorization", "Bearer " + token);
	}
}
