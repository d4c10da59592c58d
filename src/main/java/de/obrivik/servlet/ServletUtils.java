package de.obrivik.servlet;

import jakarta.servlet.http.HttpServletRequest;

public class ServletUtils {

	/**
	 * @return der im Request genannte Mandant (Parameter MandantenID), sonst "default"
	 */
	public static String getMandantenID(HttpServletRequest request) {
		String mandantenID = request.getParameter("MandantenID");
		return mandantenID == null || mandantenID.isEmpty() ? "default" : mandantenID;
	}
}
