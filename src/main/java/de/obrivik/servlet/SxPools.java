/*
 * Per-client access point. A static map gives out one SxPools per MandantenID, and each instance
 * holds its own template processor and a repository map of values offered to every template.
 * getConnection opens a new JDBC connection from db.properties in the WEB-INF path, which must be
 * set beforehand. TemplateProcessor renders Freemarker source with the repository values, overlaid
 * by the values passed in the call.
 */
package de.obrivik.servlet;

import de.obrivik.bin.SxConnection;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import freemarker.template.Configuration;
import freemarker.template.Template;

/**
 * Datenbankzugang und Vorlagenverarbeitung je Mandant; die Verbindung wird mit
 * WEB-INF/db.properties aufgebaut
 */
public class SxPools {
	private static final Map<String, SxPools> pools = new HashMap<>();
	private final TemplateProcessor templateProcessor = new TemplateProcessor();
	private final Map<String, Object> repository = new HashMap<>();

	/**
	 * Synchronized because the plain HashMap is shared between request threads; computeIfAbsent
	 * creates the instance for a new id once and returns that same instance on later calls.
	 */
	public static synchronized SxPools get(String mandantenID) {
		return pools.computeIfAbsent(mandantenID, m -> new SxPools());
	}

	/**
	 * Nothing is pooled: each call opens a new connection, and the caller must close it.
	 */
	public Connection getConnection() throws SQLException {
		SxConnection sxConnection = new SxConnection();
		sxConnection.setPropfile(ObriVikManager.getWEB_INFPfad() + File.separator + "db.properties");
		try {
			return sxConnection.getConnection();
		} catch (IOException | ClassNotFoundException e) {
			// File and driver-loading failures are wrapped, so callers handle a single
			// SQLException type.
			throw new SQLException("Keine Datenbankverbindung mit db.properties: " + e, e);
		}
	}

	public TemplateProcessor getTemplateProcessor() {
		return templateProcessor;
	}

	/**
	 * @return Werte, die jeder Vorlage zur Verfügung stehen
	 */
	public Map<String, Object> getRepository() {
		// The live map is returned, so callers add entries to it directly.
		return repository;
	}

	public String getSqlDialect() {
		return "Postgres";
	}

	/**
	 * Übersetzungen gibt es hier nicht, der Text bleibt unverändert
	 */
	public String localize(String text, Locale locale) {
		return text;
	}

	/**
	 * Erzeugt aus einer Freemarker-Vorlage und den Daten der map HTML
	 */
	public static class TemplateProcessor {
		private final Configuration cfg = new Configuration(Configuration.VERSION_2_3_34);

		public String process(Map<String, Object> map, Object unused1, String name, String vorlage, Object unused2,
				Map<String, Object> repository, String sqlDialect) throws Exception {
			// The repository is copied first so that keys in map override repository values with
			// the same name; sqlDialect is put last and wins over both.
			Map<String, Object> model = new HashMap<>(repository);
			model.putAll(map);
			model.put("sqlDialect", sqlDialect);
			StringWriter out = new StringWriter();
			// The template is parsed again from the given source on every call.
			new Template(name, new StringReader(vorlage), cfg).process(model, out);
			return out.toString();
		}
	}
}
