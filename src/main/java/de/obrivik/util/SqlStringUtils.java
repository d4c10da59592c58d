package de.obrivik.util;

public class SqlStringUtils {

	/**
	 * @return Zeichensatz für Texte an den Browser
	 */
	public static String getEncoding() {
		return "UTF-8";
	}
}
