package de.memtext.util;

/**
 * Hilfsfunktionen für Dateinamen
 */
public class FileUtils {

	/**
	 * Ersetzt alle Zeichen außer Buchstaben, Ziffern, Punkt, Minus und Unterstrich durch _,
	 * damit der Name z.B. in einem HTTP-Header gefahrlos steht
	 */
	public static String removeProblemChars(String filename) {
		return filename.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/**
	 * Fügt einen Text vor der Dateiendung ein, z.B. docman.log und %g zu docman%g.log
	 */
	public static String addToEndOfFileName(String filename, String add) {
		int pos = filename.lastIndexOf('.');
		if (pos <= filename.lastIndexOf('/'))
			return filename + add;
		return filename.substring(0, pos) + add + filename.substring(pos);
	}
}
