/*
 * Base servlet that, on init, records the web application's real WEB-INF path in ObriVikManager,
 * where SxPools looks for db.properties. It also sets the request character encoding from
 * SqlStringUtils.
 */
package de.obrivik.servlet;

import de.obrivik.util.SqlStringUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;

/**
 * Basis der ObriVik-Servlets
 */
public abstract class AbstractObriVikServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init must run first so the servlet keeps its config.
		super.init(config);
		ObriVikManager.setWEB_INFPfad(config.getServletContext().getRealPath("/WEB-INF"));
	}

	/**
	 * Must be called before any request parameter is read, because the container applies the
	 * encoding only to parameters parsed after it is set.
	 */
	protected void setEncoding(HttpServletRequest request) throws UnsupportedEncodingException {
		request.setCharacterEncoding(SqlStringUtils.getEncoding());
	}
}
