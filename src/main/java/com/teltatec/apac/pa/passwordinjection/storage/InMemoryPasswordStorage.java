/*
 * Keeps credentials in process memory, keyed first by application name and then by identity user.
 * Because the outer map is static, every instance, whatever its configuration, reads and writes
 * the same store, and entries last only as long as the JVM. getPassword returns null when either
 * the application or the user is unknown. savePassword overwrites any earlier credential for the
 * same user. removeCredential does nothing when there is nothing to remove. The userSalt argument
 * is used only in trace logging.
 */
package com.teltatec.apac.pa.passwordinjection.storage;

import com.teltatec.apac.pa.passwordinjection.AbstractPasswordStorage;
import com.teltatec.apac.pa.passwordinjection.Credential;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.client.HttpClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryPasswordStorage extends AbstractPasswordStorage {
	Logger log = LoggerFactory.getLogger(InMemoryPasswordStorage.class);

	/**
	 * A static map, so every instance shares the same store. It is synchronised, as requests save,
	 * read and remove credentials at the same time.
	 */
	public static Map<String, ApplicationUsers> _ApplicationUsers = Collections.synchronizedMap(new HashMap<String, ApplicationUsers>());

	public InMemoryPasswordStorage(String exposedConfig, String concealedConfig, HttpClient httpClient, ThirdPartyServiceModel thirdPartyServiceModel) {
		super(exposedConfig, concealedConfig, httpClient, thirdPartyServiceModel);
	}

	@Override
	public Credential getPassword(String application, String identityUser, String userSalt) {

		//Verify the application exists
		//Verify the user exists

		ApplicationUsers appUsers = _ApplicationUsers.get(application);
		// A missing application and a missing user both lead to the same null result.
		Credential credential = appUsers == null ? null : appUsers.getUserCredential(identityUser);
		if (credential == null) {
			return null;
		}

		// The salt is written only at trace level; debug output leaves it out.
		if (log.isTraceEnabled()) {
			log.trace(String.format("Returning credentials: identity=%s, userSalt=%s, formUser=%s", identityUser, userSalt, credential.getUsername()));
		} else if (log.isDebugEnabled()) {
			log.debug(String.format("Returning credentials: identity=%s, formUser=%s", identityUser, credential.getUsername()));
		}
		return credential;
	}

	@Override
	public void savePassword(String application, String identityUser, String userSalt, Credential credential) {
		// Creates the per-application map on first save, once even when saves come together.
		ApplicationUsers appUsers = _ApplicationUsers.computeIfAbsent(application, ApplicationUsers::new);
		if (log.isTraceEnabled()) {
			log.trace(String.format("Saving credentials: identity=%s, userSalt=%s, formUser=%s", identityUser, userSalt, credential.getUsername()));
		} else if (log.isDebugEnabled()) {
			log.debug(String.format("Saving credentials: identity=%s, formUser=%s", identityUser, credential.getUsername()));
		}

		// A later save for the same identity user replaces the stored credential.
		appUsers.setUserCredential(identityUser, credential);
	}

	@Override
	public void removeCredential(String application, String identityUser) {
		// Looks the application up again for each check and for the removal; an absent application
		// or user leaves the store unchanged.
		if (_ApplicationUsers.get(application) != null && _ApplicationUsers.get(application).getUserCredential(identityUser) != null) {
			_ApplicationUsers.get(application).removeUserCredential(identityUser);
		}
	}

	/**
	 * Holds one application's credentials, keyed by identity user, in its own synchronised map. It
	 * is an inner class, so the constructor reference in savePassword depends on an enclosing
	 * instance.
	 */
	class ApplicationUsers {
		final Map<String, Credential> userPasswords = Collections.synchronizedMap(new HashMap<String, Credential>());
		private final String applicationName;

		ApplicationUsers(String applicationName) {
			this.applicationName = applicationName;
		}

		public void removeUserCredential(String identityUser) {
			this.userPasswords.remove(identityUser);
		}

		void setUserCredential(String username, Credential credential) {
			this.userPasswords.put(username, credential);
		}

		Credential getUserCredential(String username) {
			return this.userPasswords.get(username);
		}

		public String getApplicationName() {
			return this.applicationName;
		}
	}
}
