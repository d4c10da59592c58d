/*
 * Static holder for application-wide settings shared by all servlets: a compression flag and the
 * WEB-INF path.
 */
package de.obrivik.servlet;

/**
 * Einstellungen der Webanwendung
 */
public class ObriVikManager {
	public static boolean isResponseCompressionWanted = true;
	private static String WEB_INFPfad;

	public static String getWEB_INFPfad() {
		return WEB_INFPfad;
	}

	/**
	 * Package-private, so only classes in this package, such as the servlet base and TestEnv, can
	 * set it.
	 */
	static void setWEB_INFPfad(String pfad) {
		WEB_INFPfad = pfad;
	}
}
