/*
 * Platzhalter (stand-in) für die Anmeldung der obriVik-Anwendung: legt den Benutzer ohne Passwortprüfung
 * als Session-Attribut "user" ab, wie es die Anmeldung der Anwendung tut. Nur beim Start mit dem
 * Maven-Profil stubs (README), nicht im war.
 *
 * /obrivik/servlet/Login?id=<userinfo.tid>&name=<Name>&admin=true|false
 */
package de.obrivik.stubs;

import de.obrivik.common.SxUser;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		SxUser user = new SxUser(Integer.valueOf(request.getParameter("id")), request.getParameter("name"),
				"true".equals(request.getParameter("admin")));
		request.getSession().setAttribute("user", user);
		response.setContentType("text/plain; charset=utf-8");
		response.getWriter().println("Angemeldet als " + user.getName() + " (userinfo.tid=" + user.getId() + ", Admin: " + user.isAdmin() + ")");
	}
}
