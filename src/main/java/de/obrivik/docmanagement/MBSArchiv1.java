/*
 * Document presenter for an archive whose requests carry HTTP Basic credentials. initSystem reads
 * the repository template URL|user|encrypted password, decrypts the password, and fills the base
 * class with the URL template, the menu template and SQL over the per-system tables
 * <sys>_dms_metadata and <sys>_dms_rights. For each document, updateDocLink sets the URL, filename
 * and mimetype, and setHeaderAuthorisation adds the credentials to the outgoing connection.
 */
package de.obrivik.docmanagement;

import jakarta.servlet.ServletException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * MBS-Archiv: die Vorlage MBS_ARCHIV1_URLVORLAGE hat die Form URL|username|sx_des...
 * (siehe ArchivePropHandler). DocMan holt das Dokument selbst mit HTTP Basic
 * Authentifizierung und liefert es aus.
 */
public class MBSArchiv1 extends AbstractDocPresenter {
	/**
	 * Both credentials are set only in initSystem, so setHeaderAuthorisation relies on initSystem
	 * having run.
	 */
	private String username;
	private String password;

	public MBSArchiv1(String sys) throws ServletException {
		super(sys, null);
	}

	@Override
	void initSystem() throws ServletException {
		// split takes a regular expression, so the pipe is escaped; any fields after the third are
		// ignored.
		String[] felder = readVorlageFromRepository("MBS_ARCHIV1_URLVORLAGE").split("\\|");
		if (felder.length < 3)
			throw new ServletException("Fehler beim Initialisieren der MBS-Vorlage, URL|username|password benötigt");
		if (!felder[2].startsWith("sx_des"))
			throw new IllegalStateException("Passwort nicht verschluesselt");
		try {
			// substring(6) drops the six-character sx_des prefix before decrypting, and any
			// decryption failure is rethrown as a ServletException with the cause text.
			password = new ArchivePropHandler().decryptStringDES(felder[2].substring(6));
		} catch (Exception e) {
			throw new ServletException("Fehler beim Initialisieren der MBS-Vorlage, Password nicht verarbeitet " + e);
		}
		username = felder[1];
		setUrlVorlage(felder[0]);
		setDirectLinkToDocMWanted(false);
		setMenuVorlage(readVorlageFromRepository("MBS_ARCHIV1_MENU_VORLAGE"));
		// Table names come from the system key: sys mbs gives mbs_dms_metadata and mbs_dms_rights,
		// and MBSBusinessTransactionArchiv reuses this code with its own sys.
		String metadata = getSys() + "_dms_metadata";
		String rights = getSys() + "_dms_rights";
		// Every listing and count query filters on anzeige_relevant=1, so rows without that flag
		// never appear.
		setReadDocumentCountSql("select count(*) from " + metadata + " where id=? and anzeige_relevant=1");
		setReadDocumentListSql("select docid as doc_id,filename from " + metadata + " where id=? and anzeige_relevant=1 order by filename");
		// A right is expired once gueltig_bis lies before today(); the read queries accept
		// gueltig_bis equal to today, so a right still holds on its last day.
		setDeleteOldRightsSql("delete from " + rights + " where gueltig_bis<today()");
		// The bound user id is cast to integer in the SQL, so the parameter can be passed in a
		// form other than an integer.
		setReadIdRightSql("select count(*) from " + rights + " where userinfo_id=?::integer and id=? and gueltig_bis>=today()");
		setReadDocIdRightSql("select count(*) from " + rights + " R," + metadata + " M where userinfo_id=?::integer and R.id=M.id and M.anzeige_relevant=1 and gueltig_bis>=today() and M.docid=?");
		setReadDocIdSql("select docid from " + metadata + " where id=? and anzeige_relevant=1");
		setReadMainDocIdSql("select distinct docid from " + metadata + " where id=? and maindoc=1 and anzeige_relevant=1");
	}

	@Override
	protected void updateDocLink(DocPresentationResult result, String docId) throws Exception {
		// adaptUrl puts the doc id in place of <<DOCID>>; a template ending in /doc/<<DOCID>> with
		// M1 gives /doc/M1, as PresenterTest checks.
		result.setDocManagementUrl(new URL(adaptUrl("<<DOCID>>", docId)));
		String metadata = getSys() + "_dms_metadata";
		// Filename and mimetype are looked up by docid alone, without the anzeige_relevant filter.
		result.setDesiredFilename(readStringFromDB("select filename from " + metadata + " where docid=?", docId));
		result.setMimetype(readStringFromDB("select mimetype from " + metadata + " where docid=?", docId));
	}

	@Override
	protected void setHeaderAuthorisation(HttpURLConnection con) {
		// The credentials are joined as user:password and Base64-encoded from their UTF-8 bytes,
		// which is the HTTP Basic form.
		String credentials = username + ":" + password;
		con.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}
}
