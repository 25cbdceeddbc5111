/*
 * Fetches a user's credential from an external password service over the SDK HTTP client, using
 * the configured third-party service model. The public getPassword blocks on the asynchronous
 * request that the private overload builds. That request asks for "/<encoded
 * user>?encrypt-password=false", and its JSON reply is parsed into a Credential. Any missing or
 * unusable username or password gives null. Saving and removing are no-ops, so this storage is
 * read-only.
 */
package com.teltatec.apac.pa.passwordinjection.storage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.apac.pa.passwordinjection.AbstractPasswordStorage;
import com.teltatec.apac.pa.passwordinjection.Credential;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.client.ClientRequest;
import com.teltatec.pa.sdk.http.client.ClientResponse;
import com.teltatec.pa.sdk.http.client.HttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordAPIExampleStrategy extends AbstractPasswordStorage {

  private Logger log = LoggerFactory.getLogger(PasswordAPIExampleStrategy.class);
  private static final ObjectMapper objectMapper = new ObjectMapper();

  public PasswordAPIExampleStrategy(String exposedConfig, String concealedConfig, HttpClient httpClient,
      ThirdPartyServiceModel thirdPartyServiceModel) {
    super(exposedConfig, concealedConfig, httpClient, thirdPartyServiceModel);
  }

  @Override
  public Credential getPassword(String application, String identityUser, String userSalt) {
    // Returns null when the password service has no usable credential for this user

    Credential returnCreds = null;

    try {
      // Waits for the asynchronous request to finish. An interrupt, a failed request or an
      // exception from parsePassword all leave returnCreds null, so the caller gets null.
      returnCreds = getPassword(identityUser).toCompletableFuture().get();
    } catch (InterruptedException | ExecutionException e) {
    }

    if (returnCreds == null) {
      return null;
    }

    if (this.log.isTraceEnabled()) {
      this.log.trace(String.format("Returning credentials: identity=%s, userSalt=%s, formUser=%s", identityUser, userSalt,
          identityUser));
    } else if (this.log.isDebugEnabled()) {
      this.log.debug(String.format("Returning credentials: identity=%s, formUser=%s", identityUser, identityUser));
    }

    return returnCreds;
  }

  /**
   * The request path holds only the encoded user and the query string, and is sent against the
   * given third-party service model. The application name is not part of the request.
   */
  private CompletionStage<Credential> getPassword(String identityUser) {

    Headers headers = ClientRequest.createHeaders();

    ClientRequest passwordReq = new ClientRequest(Method.GET,
        String.format("/%s?encrypt-password=false", encodePathSegment(identityUser)), headers);

    return getHttpClient().send(passwordReq, getThirdPartyServiceModel()).thenApply(this::parsePassword);
  }

  private static String encodePathSegment(String value) {
    try {
      // URLEncoder writes form encoding, which turns a space into "+". Replacing "+" with "%20"
      // makes it a valid path segment: "john doe" becomes "john%20doe". A literal "+" in the input
      // is already "%2B" at this point, so the replacement does not touch it.
      return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Expects a JSON object with "username" and "password" fields. A reply that is not JSON throws
   * IllegalStateException, which reaches getPassword as an ExecutionException.
   */
  private Credential parsePassword(ClientResponse clientResponse) {
    try {
      JsonNode passwordResponse = objectMapper.readTree(clientResponse.getBody());
      JsonNode usernameNode = passwordResponse.get("username");
      JsonNode passwordNode = passwordResponse.get("password");

      if (usernameNode == null || usernameNode.isNull() || passwordNode == null || passwordNode.isNull()) {
        return null;
      }

      String password = passwordNode.asText();
      String username = usernameNode.asText();

      // asText gives "" for object or array nodes and "null" only for the text "null". Either kind
      // of unusable value makes the method return null instead of a credential.
      if (username.isEmpty() || username.equals("null") || password.isEmpty() || password.equals("null")) {
        return null;
      }

      return new Credential(username, password);
    } catch (IOException e) {
      throw new IllegalStateException("Invalid password response", e);
    }
  }

  @Override
  public void savePassword(String application, String identityUser, String userSalt, Credential credential) {
    // Not implemented in this strategy
  }

  @Override
  public void removeCredential(String application, String identityUser) {
    // Not implemented in this strategy
  }
}
