package de.obrivik.docmanagement;

import java.net.URL;

/**
 * Container für Ergebniss von docManager mit Fehlermeldungstext oder
 * Dokumenten-URL Mimetype, Quell-URL
 *
 */
public class DocPresentationResult {

	private static final long serialVersionUID = 1L;
	private String message;
	private String mimetype;
	private String desiredFilename;
	private URL docManagementUrl;

	/**
	 * @return den Ziel-Dateinamen beim Download
	 */
	String getDesiredFilename() {
		return desiredFilename;
	}

	/**
	 * @param desiredFilename
	 *            Ziel-Dateiname beim Download
	 */
	void setDesiredFilename(String desiredFilename) {
		this.desiredFilename = desiredFilename;
	}

	/**
	 * @return den message
	 */
	String getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            den message zu setzen
	 */
	void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return den mimetype
	 */
	String getMimetype() {
		return mimetype;
	}

	/**
	 * @param mimetype
	 *            den mimetype zu setzen
	 */
	void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	/**
	 * @return Quell-URL für systeminternen Abruf
	 */
	URL getDocManagementUrl() {
		return docManagementUrl;
	}

	/**
	 * @param docManagementUrl Quell-URL für systeminternen Abruf.
	 */

	void setDocManagementUrl(URL docManagementUrl) {
		this.docManagementUrl = docManagementUrl;
	}

	/**
	 * @return true, wenn eine Fehlermeldung oder eine Dokumenten-URL vorliegt.
	 */
	boolean isOK() {
		// False only when neither a message nor a URL was set, i.e. nothing was produced.
		return (getMessage() != null || getDocManagementUrl() != null);
	}

	
	/**
	 * DocMan checks this first, so a set message wins over any URL in the same result.
	 */
	public boolean hasMessage() {
		return (getMessage() != null);
		
	}

}
