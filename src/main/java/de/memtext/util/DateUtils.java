package de.memtext.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Datumsformatierung für Anzeige und Protokoll
 */
public class DateUtils {

	/**
	 * @return Datum im deutschen Format dd.MM.yyyy
	 */
	public static String formatGerman(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy").format(date);
	}

	/**
	 * @return das heutige Datum im deutschen Format
	 */
	public static String getTodayString() {
		return formatGerman(new Date());
	}

	/**
	 * @return die aktuelle Uhrzeit HH:mm:ss
	 */
	public static String getNowString() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}
}
