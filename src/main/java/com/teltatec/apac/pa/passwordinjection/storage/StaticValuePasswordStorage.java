/*
 * Returns the same password for every user and application: the concealed configuration string,
 * paired with the identity user as the username. Nothing is stored, so saving and removing do
 * nothing.
 */
package com.teltatec.apac.pa.passwordinjection.storage;

import com.teltatec.apac.pa.passwordinjection.AbstractPasswordStorage;
import com.teltatec.apac.pa.passwordinjection.Credential;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.client.HttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticValuePasswordStorage extends AbstractPasswordStorage {
	Logger log = LoggerFactory.getLogger(StaticValuePasswordStorage.class);

	public StaticValuePasswordStorage(String exposedConfig, String concealedConfig, HttpClient httpClient, ThirdPartyServiceModel thirdPartyServiceModel) {
		super(exposedConfig, concealedConfig, httpClient, thirdPartyServiceModel);
	}

	@Override
	public Credential getPassword(String application, String identityUser, String userSalt) {

		// The concealed configuration is the password itself. Two users asking at the same time
		// get different usernames but the same password.
		String password = this.getConcealedConfig();
		Credential credential = new Credential(identityUser, password);
		if (log.isTraceEnabled()) {
			log.trace(String.format("Returning credentials: identity=%s, userSalt=%s, formUser=%s", identityUser, userSalt, identityUser));
		} else if (log.isDebugEnabled()) {
			log.debug(String.format("Returning credentials: identity=%s, formUser=%s", identityUser, identityUser));
		}
		return credential;
	}

	@Override
	public void savePassword(String application, String identityUser, String userSalt, Credential credential) {
		// Don't need to implement in this strategy
	}

	@Override
	public void removeCredential(String application, String identityUser) {
		// Don't need to implement in this strategy
	}
}
