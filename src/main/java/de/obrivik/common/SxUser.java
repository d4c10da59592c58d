package de.obrivik.common;

import java.io.Serializable;

/**
 * Angemeldeter Benutzer, wird von der Anmeldung als Session-Attribut "user" abgelegt
 */
public class SxUser implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Integer id;
	private final String name;
	private final boolean isAdmin;

	/**
	 * @param id userinfo.tid
	 */
	public SxUser(Integer id, String name, boolean isAdmin) {
		this.id = id;
		this.name = name;
		this.isAdmin = isAdmin;
	}

	public Object getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isAdmin() {
		return isAdmin;
	}
}
