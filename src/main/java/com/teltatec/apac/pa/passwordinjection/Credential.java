package com.teltatec.apac.pa.passwordinjection;

/**
 * The username and password typed into an application's login form.
 */
public class Credential {
	private final String username;
	private final String password;

	public Credential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
