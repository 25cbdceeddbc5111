package com.teltatec.apac.pa.passwordinjection;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.teltatec.apac.pa.passwordinjection.poststrategies.FormURLEncodedPostRetrievalStrategy;
import com.teltatec.apac.pa.passwordinjection.poststrategies.JSONPostRetrievalStrategy;
import com.teltatec.apac.pa.passwordinjection.utils.Helper;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceAccessor;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.AccessException;
import com.teltatec.pa.sdk.policy.AsyncRuleInterceptorBase;
import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.Rule;
import com.teltatec.pa.sdk.policy.RuleInterceptorCategory;
import com.teltatec.pa.sdk.policy.SimplePluginConfiguration;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.policy.error.RuleInterceptorErrorHandlingCallback;
import com.teltatec.pa.sdk.ui.ConfigurationBuilder;
import com.teltatec.pa.sdk.ui.ConfigurationField;
import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.Help;
import com.teltatec.pa.sdk.ui.UIElement;
import com.teltatec.pa.sdk.util.TemplateRenderer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Captures the username and password from a login form POST and, once the backend response counts
 * as a successful login, saves them to the configured password storage. The key is the application
 * name and the signed-in user.
 */
@Rule(category = RuleInterceptorCategory.Processing, type = "PasswordInjectionRetrievePassword", label = "PasswordInjection - Retrieve Password Rule",
        expectedConfiguration = RetrievePassword.Configuration.class)
public class RetrievePassword extends AsyncRuleInterceptorBase<RetrievePassword.Configuration> {

    private Logger log = LoggerFactory.getLogger(RetrievePassword.class);
    /**
     * The storage and POST strategy are built on the first eligible POST and reused for every
     * later exchange through this instance.
     */
    private AbstractPasswordStorage passwordStorage = null;
    private IPostRetrievalStrategy postRetrievalStrategy = null;


    @Autowired
    TemplateRenderer renderer;

    public static class Configuration extends SimplePluginConfiguration {

        /**
         * The UI default is 302, but the field starts at -1. handleResponse enforces the status
         * only when it is above 0, so -1 or 0 turns the status check off.
         */
        @UIElement(order = 40, type = ConfigurationType.TEXT, advanced = true, label = "Success HTTP Response", required = true, defaultValue = "302")
        @Min(value = -1, message = "HTTP Response must be eq or gt than -1. -1 indicates that there is no HTTP Response status indication of a successful password.")
        @Max(value = 399, message = "Please provide a valid HTTP Response Status code (e.g. 200, 302, etc)")
        private int successHTTPResponse = -1;

        /**
         * Empty turns off failed-login detection. When set, it is compared as a prefix of the
         * Location header of a 301 or 302 response.
         */
        @UIElement(order = 41, type = ConfigurationType.TEXT, label = "Incorrect Password - 302 Location", required = false, defaultValue = "")
        private String incorrectPasswordRedirectLocation = "";

        @UIElement(order = 29, type = ConfigurationType.TEXT, label = "OIDC Username Claim", required = true, defaultValue = "sub")
        private String oidcUsernameClaim = "sub";

        @UIElement(order = 30, type = ConfigurationType.TEXT, label = "Username HTML Field", required = true, defaultValue = "username")
        private String usernameField = "username";

        @UIElement(order = 31, type = ConfigurationType.TEXT, label = "Password HTML Field", required = true, defaultValue = "password")
        private String passwordField = "password";

        /**
         * Empty means no salt is used. When set, a user without this claim has nothing stored.
         */
        @UIElement(order = 32, type = ConfigurationType.TEXT, label = "User Salt Claim", required = false,
                help = @Help(title = "User Salt Claim", content = "Claim name for the user salt value in the userinfo service. This is an important configuration which secures credential storage at the identity level"))
        private String userSaltClaim = "";

        /**
         * The label is what the UI shows and what the "STANDARD" default refers to. The name is
         * the strategy class name passed to Helper.getPostRetrievalStrategy.
         */
        public enum PostRetrievalOptions {
            STANDARDFORMPOST("STANDARD", FormURLEncodedPostRetrievalStrategy.class.getName()),
            JSONPOST("JSON", JSONPostRetrievalStrategy.class.getName());

            private final String label;
            private final String name;

            PostRetrievalOptions(String label, String name) {
                this.label = label;
                this.name = name;
            }

            @Override
            public String toString() {
                return getLabel();
            }

            public String getLabel() {
                return label;
            }

            public String getName() {
                return name;
            }

        }

        /**
         * This starts as null, and handleRequest calls getName() on it, so a value must be
         * configured.
         */
        @UIElement(label = "POST Retrieval Strategy Implementation", type = ConfigurationType.SELECT, order = 40, required = true, defaultValue = "STANDARD",
                help = @Help(title = "POST Retrieval Strategy", content = "Configure type of POST that is submitted to the Login Handler. STANDARD = application/www-form-urlencoded, and JSON."))
        private PostRetrievalOptions postRetrievalStrategy = null;

        /**
         * This is a class name resolved by Helper.getPasswordStorage, together with the two config
         * strings and the third-party service below.
         */
        @UIElement(order = 51, type = ConfigurationType.TEXT, advanced = true, label = "Password Storage Strategy Implementation", required = true, defaultValue = "com.teltatec.apac.pa.passwordinjection.storage.InMemoryPasswordStorage",
                help = @Help(title = "Password Storage Implementation", content = "The Password Injection modules come packaged with an InMemoryPasswordStorage configuration (by default). Provide a production implementation of com.teltatec.apac.pa.passwordinjection.AbstractPasswordStorage."))
        private String passwordStorageStrategy = "com.teltatec.apac.pa.passwordinjection.storage.InMemoryPasswordStorage";

        @UIElement(order = 52, type = ConfigurationType.TEXTAREA, advanced = true, label = "Password Storage Configuration", required = false,
                help = @Help(title = "Password Storage Configuration", content = "Provide the required Password Storage configuration required by the chosen implementation."))
        private String passwordStorageExposedConfig = "";

        @UIElement(order = 53, type = ConfigurationType.CONCEALED, advanced = true, label = "Password Storage Concealed Configuration", required = false,
                help = @Help(title = "Password Storage Concealed Configuration", content = "Provide the required sensitive Password Storage configuration required by the chosen implementation. E.g. passwords."))
        private String passwordStorageConcealedConfig = "";

        @UIElement(order = 54, type = ConfigurationType.SELECT, advanced = true, modelAccessor = ThirdPartyServiceAccessor.class, label = "Third-party password service", required = false,
                help = @Help(title = "Third-party password service", content = "Configure third party password service if the password strategy requires it."))
        private ThirdPartyServiceModel thirdPartyPasswordService;


        /**
         * With Jackson's JsonUnwrapped, the error-handler settings are read as top-level
         * properties of this configuration rather than as a nested object.
         */
        @JsonUnwrapped
        public ErrorHandlerConfigurationImpl errorHandlerPolicyConfig;

        public String getOidcUsernameClaim() {
            return oidcUsernameClaim;
        }

        public void setOidcUsernameClaim(String oidcUsernameClaim) {
            this.oidcUsernameClaim = oidcUsernameClaim;
        }

        public int getSuccessHTTPResponse() {
            return successHTTPResponse;
        }

        public void setSuccessHTTPResponse(int successHTTPResponse) {
            this.successHTTPResponse = successHTTPResponse;
        }

        public String getUsernameField() {
            return usernameField;
        }

        public void setUsernameField(String usernameField) {
            this.usernameField = usernameField;
        }

        public String getPasswordField() {
            return passwordField;
        }

        public void setPasswordField(String passwordField) {
            this.passwordField = passwordField;
        }

        public String getPasswordStorageExposedConfig() {
            return passwordStorageExposedConfig;
        }

        public void setPasswordStorageExposedConfig(String passwordStorageExposedConfig) {
            this.passwordStorageExposedConfig = passwordStorageExposedConfig;
        }

        public String getPasswordStorageConcealedConfig() {
            return passwordStorageConcealedConfig;
        }

        public void setPasswordStorageConcealedConfig(String passwordStorageConcealedConfig) {
            this.passwordStorageConcealedConfig = passwordStorageConcealedConfig;
        }

        public String getPasswordStorageStrategy() {
            return passwordStorageStrategy;
        }

        public void setPasswordStorageStrategy(String passwordStorageStrategy) {
            this.passwordStorageStrategy = passwordStorageStrategy;
        }

        public String getIncorrectPasswordRedirectLocation() {
            return incorrectPasswordRedirectLocation;
        }

        public void setIncorrectPasswordRedirectLocation(String incorrectPasswordRedirectLocation) {
            this.incorrectPasswordRedirectLocation = incorrectPasswordRedirectLocation;
        }

        public PostRetrievalOptions getPostRetrievalStrategy() {
            return postRetrievalStrategy;
        }

        public void setPostRetrievalStrategy(PostRetrievalOptions postRetrievalStrategy) {
            this.postRetrievalStrategy = postRetrievalStrategy;
        }

        public String getUserSaltClaim() {
            return userSaltClaim;
        }

        public void setUserSaltClaim(String userSaltClaim) {
            this.userSaltClaim = userSaltClaim;
        }

        public ThirdPartyServiceModel getThirdPartyPasswordService() {
            return thirdPartyPasswordService;
        }

        public void setThirdPartyPasswordService(ThirdPartyServiceModel thirdPartyPasswordService) {
            this.thirdPartyPasswordService = thirdPartyPasswordService;
        }
    }

    @Override
    public List<ConfigurationField> getConfigurationFields() {
        return ConfigurationBuilder.from(Configuration.class).toConfigurationFields();
    }

    @Override
    public ErrorHandlingCallback getErrorHandlingCallback() {
        log.debug("Error Writer was queried.");
        return new RuleInterceptorErrorHandlingCallback(this.renderer, this.getConfiguration().errorHandlerPolicyConfig);
    }

    @Override
    public CompletionStage<Outcome> handleRequest(Exchange exchange) {
        Request request = exchange.getRequest();

        // Skip if the PA_PASSINJECTED header has already been set
        if (request.getHeaders().contains("PA_PASSINJECTED") && request.getHeaders().getFirstValue("PA_PASSINJECTED").equals("PA_PASSINJECTED")) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // Only POST requests carry the form credentials captured here.
        if (!request.getMethod().equals(Method.POST)) {
            return CompletableFuture.completedFuture(Outcome.CONTINUE);
        }

        // handleResponse uses both objects without a null check. This works because it applies the
        // same skips first, so the objects are already built by the time it runs.
        if (passwordStorage == null) {
            passwordStorage = Helper.getPasswordStorage(getConfiguration().getPasswordStorageStrategy(), getConfiguration().getPasswordStorageExposedConfig(), getConfiguration().getPasswordStorageConcealedConfig(), getHttpClient(), getConfiguration().getThirdPartyPasswordService());
        }

        if (postRetrievalStrategy == null) {
            postRetrievalStrategy = Helper.getPostRetrievalStrategy(getConfiguration().getPostRetrievalStrategy().getName());
        }

        // The body is loaded now so that handleResponse can still parse it after the request has
        // gone upstream. A read failure is ignored and the request continues, so the later parse
        // may find no parameters.
        if (!request.getBody().isInMemory()) {
            //Force the post into memory to force read the contents (if this hasn't already been done)
            try {
                request.getBody().read();
            } catch (IOException | AccessException e) {
            }
        }

        return CompletableFuture.completedFuture(Outcome.CONTINUE);
    }

    @Override
    public CompletionStage<Void> handleResponse(Exchange exchange) {
        Request req = exchange.getRequest();

        // Skip if the PA_PASSINJECTED header has already been set
        if (req.getHeaders().contains("PA_PASSINJECTED") && req.getHeaders().getFirstValue("PA_PASSINJECTED").equals("PA_PASSINJECTED")) {
            // CompletableFuture.allOf() with no arguments is already complete, so every early
            // return ends response handling immediately.
            return CompletableFuture.allOf();
        }

        if (!req.getMethod().equals(Method.POST)) {
            return CompletableFuture.allOf();
        }

        Response resp = exchange.getResponse();

        // Failed-login detection applies only to 301 and 302 redirects, and only when a failure
        // location is configured.
        if ((resp.getStatusCode() == 301 || resp.getStatusCode() == 302) && !StringUtils.isEmpty(getConfiguration().getIncorrectPasswordRedirectLocation())) {
            String errorRedirectConfig = getConfiguration().getIncorrectPasswordRedirectLocation();
            String actualRedirect = resp.getHeaders().getLocation();

            // A prefix match lets extra query text still count as a failure. For example, a
            // configured "/login?error" matches "/login?error=2".
            if (!StringUtils.isEmpty(actualRedirect) && (actualRedirect.equals(errorRedirectConfig) || actualRedirect.startsWith(errorRedirectConfig))) {

                // Mark the failed-login redirect so that the auto-post is skipped
                resp.getHeaders().setLocation(getSkipParameter(resp, actualRedirect));

                if (log.isDebugEnabled()) {
                    log.debug("Login failed - not recording credentials");
                }

                return CompletableFuture.allOf();
            }

        }

        // Example: with 302 configured, a 200 response stores nothing. With -1, any status other
        // than the failure redirect passes.
        if (getConfiguration().getSuccessHTTPResponse() > 0 && getConfiguration().getSuccessHTTPResponse() != resp.getStatusCode()) {
            if (log.isDebugEnabled()) {
                log.debug("Incorrect status code - not recording credentials");
            }
            return CompletableFuture.allOf();
        }

        // This is the identity of the signed-in user, read from the OIDC claim. It is the storage
        // key, separate from the username typed into the form.
        String username = Helper.getLoggedInUsername(exchange, getConfiguration().getOidcUsernameClaim());

        // Without a logged-in user there is nothing to record
        if (username == null) {
            return CompletableFuture.allOf();
        }

        Map<String, String[]> postParameters = postRetrievalStrategy.getParameters(req.getBody());
        String formUsername = Helper.getPostParameterValue(postParameters, getConfiguration().getUsernameField());

        // An empty form username is not recorded, and neither is the value "autosubmit" in any
        // letter case.
        if (!StringUtils.isEmpty(formUsername) && !formUsername.equalsIgnoreCase("autosubmit")) {
            String formPassword = Helper.getPostParameterValue(postParameters, getConfiguration().getPasswordField());

            if (StringUtils.isEmpty(formPassword)) {
                if (log.isDebugEnabled() && StringUtils.isEmpty(formPassword)) {
                    log.debug("Expected a present form password, but it was blank");
                }
                return CompletableFuture.allOf();
            }

            // The credential holds only the form username and password
            Credential newCredential = new Credential(formUsername, formPassword);

            // Credentials are stored against the application name
            String applicationName = "";
            // Any exception while deriving the application name stops processing, and nothing is
            // stored.
            try {
                applicationName = Helper.getApplicationName(exchange);
                if (log.isDebugEnabled()) {
                    log.debug("Application name: " + applicationName);
                }
            } catch (Exception e) {
                log.error("There was an error retrieving the application name from the original request URI: " + exchange.getOriginalRequestUri());
                return CompletableFuture.allOf();
            }

            String userSalt = null;
            // A null or empty claim name means the credential is saved with a null salt.
            if (getConfiguration().getUserSaltClaim() != null && !getConfiguration().getUserSaltClaim().isEmpty()) {
                // A configured salt claim must be present for the credential to be stored
                userSalt = Helper.getUserSalt(exchange, getConfiguration().getUserSaltClaim());
                if (userSalt == null) {
                    return CompletableFuture.allOf();
                }
            }
            // The application name, the signed-in username and the salt identify the entry. The
            // credential itself holds the form username and password.
            passwordStorage.savePassword(applicationName, username, userSalt, newCredential);
        } else {
            if (log.isDebugEnabled() && StringUtils.isEmpty(formUsername)) {
                log.debug("Expected a present form username, but it was blank");
            }
            return CompletableFuture.allOf();
        }

        return CompletableFuture.allOf();
    }

    /**
     * Appends pa-skip-autopost=true to the redirect, using '&' if the URL already has a '?'. For
     * example, "/login?e=1" becomes "/login?e=1&pa-skip-autopost=true", and "/login" becomes
     * "/login?pa-skip-autopost=true".
     */
    private String getSkipParameter(Response resp, String actualRedirect) {

        final String SKIP_PARAMETER_NAME = "pa-skip-autopost";
        final String SKIP_PARAMETER_VALUE = "true";
        char queryParamStart = '?';
        if (actualRedirect.contains("?")) {
            queryParamStart = '&';
        }

        return new StringBuilder()
                .append(actualRedirect)
                .append(queryParamStart)
                .append(SKIP_PARAMETER_NAME)
                .append("=")
                .append(SKIP_PARAMETER_VALUE)
                .toString();
    }
}
