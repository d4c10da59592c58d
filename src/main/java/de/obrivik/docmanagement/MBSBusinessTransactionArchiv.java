package de.obrivik.docmanagement;

import jakarta.servlet.ServletException;

/**
 * Vorgänge im MBS-Archiv: gleiches Archiv und gleiche Zugangsdaten wie MBSArchiv1,
 * eigene Tabellen &lt;sys&gt;_dms_metadata und &lt;sys&gt;_dms_rights
 */
public class MBSBusinessTransactionArchiv extends MBSArchiv1 {

	public MBSBusinessTransactionArchiv(String sys) throws ServletException {
		super(sys);
	}
}
