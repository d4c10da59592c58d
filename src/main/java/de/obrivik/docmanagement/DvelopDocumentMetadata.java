/*
 * Adds a business year and a document number to the shared document metadata. A record is valid
 * only when the base checks pass and both fields are set, and clear resets them to 0 and null.
 */
package de.obrivik.docmanagement;

public class DvelopDocumentMetadata extends DocumentMetadata {
	
	private int gejahr=0;
	private String belegnummer; 
	
	int getGejahr() {
		return gejahr;
	}

	void setGejahr(int gejahr) {
		this.gejahr = gejahr;
	}

	
	String getBelegnummer() {
		return belegnummer;
	}

	void setBelegnummer(String belegnummer) {
		this.belegnummer = belegnummer;
	}

	@Override
	public boolean isValid() {
		return super.isValid() && getGejahr()!=0 && getBelegnummer()!=null;
	}
	
	@Override
	public void clear() {
		super.clear();
		setGejahr(0);
		setBelegnummer(null);		
	}
}
