package de.obrivik.docmanagement;

/**
 * Klasse fuer Metadaten beim Dokumentenmanagement 
 *
 */
public class DocumentMetadata {

	private String filename;
	private String mimetyp;
	private String docid;
	private String art;
	
	/**
	 * @return den art
	 */
	String getArt() {
		return art;
	}

	/**
	 * @param art den art zu set
	 */
	void setArt(String art) {
		this.art=art;	}

	/**
	 * @return den filename
	 */
	String getFilename() {
		return filename;
	}

	/**
	 * @param filename den filename zu set
	 */
	void setFilename(String filename) {
		this.filename=filename;	}

	/**
	 * @return den mimetyp
	 */
	String getMimetyp() {
		return mimetyp;
	}

	/**
	 * @param mimetyp den mimetyp zu set
	 */
	void setMimetyp(String mimetyp) {
		this.mimetyp = mimetyp;
	}

	/**
	 * @return den docid
	 */
	String getDocid() {
		return docid;
	}

	/**
	 * @param docid den docid zu set
	 */
	void setDocid(String docid) {
		this.docid = docid;
	}

	/**
	 * @return true wenn MD vollst&auml;ndig mit Daten initialisiert wurde
	 */
	public boolean isValid(){
		// All four fields are required, including art, which clear leaves untouched.
		return(getFilename()!=null && getMimetyp()!=null && getDocid()!=null && getArt()!=null);
	}

	/**
	 * setzt filename, mimetyp und docid auf null
	 */
	public void clear(){
		// Art keeps its value, but isValid is false until filename, mimetyp and docid are set
		// again.
		setFilename(null);
		setMimetyp(null);
		setDocid(null);
	}
}
