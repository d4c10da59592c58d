package de.obrivik.docmanagement;

import jakarta.servlet.ServletException;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SAP-Archiv: der Browser wird direkt auf die Dokumenten-URL der Vorlage
 * SAP_ARCHIV1_URLVORLAGE (mit &lt;&lt;DOCID&gt;&gt;) weitergeleitet
 */
public class SAPArchiv1 extends AbstractDocPresenter {

	public SAPArchiv1(String sys) throws ServletException {
		super(sys, null);
	}

	@Override
	void initSystem() throws ServletException {
		setUrlVorlage(readVorlageFromRepository("SAP_ARCHIV1_URLVORLAGE"));
		setMenuVorlage(readVorlageFromRepository("SAP_ARCHIV1_MENU_VORLAGE"));
		DvelopArchiv1.initGxstageSql(this);
	}

	@Override
	protected void updateDocLink(DocPresentationResult result, String docId) throws Exception {
		result.setDocManagementUrl(new URL(adaptUrl("<<DOCID>>", docId)));
	}

	/**
	 * Direkter Link, der Browser ruft das Dokument selbst ab
	 */
	@Override
	protected void setHeaderAuthorisation(HttpURLConnection con) {
	}
}
