/*
 * Holds the settings a password storage is built with and declares the three operations every
 * storage must offer: read, save and remove a credential kept per application and identity user.
 * The getters let subclasses reach the configuration, the gateway's HTTP client and the
 * third-party service they may call.
 */
package com.teltatec.apac.pa.passwordinjection;

import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.client.HttpClient;

/**
 * Base of every password storage. Helper.getPasswordStorage builds an implementation by class name
 * through the public (String, String, HttpClient, ThirdPartyServiceModel) constructor.
 */
public abstract class AbstractPasswordStorage {
	private final String exposedConfig;
	/**
	 * PasswordStorageTest expects StaticValuePasswordStorage to hand this value out as the
	 * password.
	 */
	private final String concealedConfig;
	private final HttpClient httpClient;
	private final ThirdPartyServiceModel thirdPartyServiceModel;

	public AbstractPasswordStorage(String exposedConfig, String concealedConfig, HttpClient httpClient, ThirdPartyServiceModel thirdPartyServiceModel) {
		this.exposedConfig = exposedConfig;
		this.concealedConfig = concealedConfig;
		this.httpClient = httpClient;
		this.thirdPartyServiceModel = thirdPartyServiceModel;
	}

	public String getExposedConfig() {
		return exposedConfig;
	}

	public String getConcealedConfig() {
		return concealedConfig;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public ThirdPartyServiceModel getThirdPartyServiceModel() {
		return thirdPartyServiceModel;
	}

	/**
	 * The tests expect null, not an exception, when nothing is stored for the pair or the backing
	 * service's answer is unusable.
	 */
	public abstract Credential getPassword(String application, String identityUser, String userSalt);

	public abstract void savePassword(String application, String identityUser, String userSalt, Credential credential);

	/**
	 * Takes no salt, and PasswordStorageTest expects removing a pair that was never saved to pass
	 * without error.
	 */
	public abstract void removeCredential(String application, String identityUser);
}
