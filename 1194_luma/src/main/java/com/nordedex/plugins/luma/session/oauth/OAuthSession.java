/*
 * Carries out an authorization-code login through four collaborators and then sends authenticated
 * JSON requests. login first resolves the server URL, blocking. It then chains code fetch, token
 * exchange and id fetch into loginFuture, and only after that triggers the authorizer. A
 * background thread waits on that chain and either marks the session logged in or logs out.
 * accessToken2 comes from the token exchange and is the bearer token on every GET and POST. State
 * changes reach listeners through setState and notifyListeners from AbstractSession.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.LumaSettings;
import com.nordedex.plugins.luma.session.AbstractSession;
import com.nordedex.plugins.luma.session.SessionState;

import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;

public class OAuthSession extends AbstractSession {
    private final Authorizer authorizer;
    private final LoginCoordinator coordinator;
    private final TokenClient tokenExchanger;
    private final ClientIdProvider userInfo;

    /**
     * Bearer token for sendGet and sendPost; logout sets it to null.
     */
    private String accessToken2;
    private String refreshToken2;
    /**
     * Server URL returned by resolveRedirect during login; the token exchange and refreshSession
     * use it.
     */
    private URL serverUrl;
    /**
     * The final stage of the login chain; it is null before the first login and after authorize
     * fails. failLogin and handleTimeout dereference it, so they need a login to have assigned it.
     */
    private CompletableFuture<Void> loginFuture;

    final static String CLIENT_ID = "YOUR_CLIENT_ID";

    public OAuthSession(Authorizer authorizer,
                        LoginCoordinator coordinator,
                        TokenClient tokenExchanger,
                        ClientIdProvider provideIds) {
        this.authorizer = authorizer;
        this.coordinator = coordinator;
        this.tokenExchanger = tokenExchanger;
        this.userInfo = provideIds;
    }


    @Override
    public void login() throws OAuthAuthenticationException {
        // Listeners see LoggingIn before any step can fail.
        setState(SessionState.LoggingIn);
        notifyListeners();

        // Cancelling the previous chain's final stage does not cancel its upstream stages.
        if (loginFuture != null) {
            this.loginFuture.cancel(true);
            Logs.warning("Login called while previous login attempt is still running");
        }
        // Blocks for up to 5 seconds. On any failure or timeout the session logs out and
        // OAuthAuthenticationException is thrown; for an ExecutionException, its cause's message
        // and cause are used.
        CompletableFuture<URL> serverFuture = coordinator.resolveRedirect(getAuthorityUrl());
        try {
            serverUrl = serverFuture.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logout();
            if (e instanceof ExecutionException) {
                throw new OAuthAuthenticationException(e.getCause().getMessage(), e.getCause());
            }
            throw new OAuthAuthenticationException("Failed to retrieve authentication server: " + e.getMessage(), e.getCause());
        }

        // use 'thenCompose' to make this part of the loginFuture so we can add our onSuccess logic as dependant on the final future
        loginFuture = coordinator.fetchAuthCode().thenCompose(authorizationCode -> tokenExchanger.exchangeAuthorizationCode(authorizationCode, serverUrl))
                .thenAccept(tokenDetails -> {
                    // These tokens are the ones sendGet, sendPost and refreshSession use.
                    accessToken2 = tokenDetails.accessToken;
                    refreshToken2 = tokenDetails.refreshToken;
                    email = tokenDetails.userName;
                    userName = tokenDetails.email;
                })
                .thenCompose(nothing -> userInfo.fetchIds())
                .thenAccept(appDetails -> {
                    // The base class's accessToken and refreshToken take the app id and data
                    // source id from LumaSettings. Only when LumaSettings throws
                    // IllegalStateException are item A and item B fetched by userInfo used
                    // instead.
                    try {
                        this.accessToken = LumaSettings.getAppId();
                        this.refreshToken = LumaSettings.getDataSourceId();
                    } catch (IllegalStateException e) {
                        this.accessToken = appDetails.getItemA();
                        this.refreshToken = appDetails.getItemB();
                    }
                });


        // The chain, including fetchAuthCode's future, already exists before the authorizer starts
        // the flow.
        try {
            authorizer.authorize(serverUrl);
        } catch (OAuthAuthenticationException e) {
            coordinator.reset();
            loginFuture.completeExceptionally(e);
            loginFuture = null;
            logout();

            throw e;
        }

        // Waiting happens off the caller's thread, so login returns while the user authorizes. The
        // thread reads the loginFuture field when it calls get. An interruption or a failed stage
        // logs out and rethrows on this thread; a 30-second timeout goes to handleTimeout; success
        // calls onLoggedIn.
        new Thread(() -> {
            try {
                loginFuture.get(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logout();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                loginFuture.cancel(true);
                logout();
                throw new RuntimeException(e);
            } catch (TimeoutException e) {
                handleTimeout();
                return;
            }
            onLoggedIn();
        }).start();
    }

    @Override
    public void logout() {
        coordinator.reset();
        accessToken2 = null;
        super.logout();
    }

    /**
     * Failing the chain makes the waiting thread's get throw ExecutionException, which cancels the
     * chain and logs out.
     */
    protected void failLogin(Throwable t) {
        loginFuture.completeExceptionally(t);
    }

    /**
     * Runs on the waiting thread. It finds the active plugin named Luma Integration and starts its
     * first-login flow; get throws NoSuchElementException if no such plugin is active.
     */
    protected void onLoggedIn() {
        setState(SessionState.LoggedIn);
        notifyListeners();

        final LumaPlugin genPlugin = (LumaPlugin) PluginUtilities.getActiveGeneiousPlugins().stream()
                .filter(it -> it.getName().equals("Luma Integration"))
                .findFirst()
                .get();

        genPlugin.runFirstLoginFlow();
    }

    /**
     * Completing the final stage with null does not stop upstream stages, which keep running.
     * After that the coordinator is reset, a dialog is shown and the session logs out.
     */
    private void handleTimeout() {
        if (!loginFuture.isDone()) {
            loginFuture.complete(null);
        }
        coordinator.reset();
        Dialogs.showMessageDialog("Authentication timed out", "Timeout");

        logout();
    }

    @Override
    public void refresh() {
        if (!refreshEnabled) {
            logout();
            return;
        }
    }

    /**
     * Synchronized on the session, so GET and POST calls are sent one at a time.
     */
    @Override
    public synchronized Response sendGet(String path) {
        Response response = buildTarget(path)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + accessToken2)
                .get();

        Logs.info("GET " + path + " returned " + response.getStatus());

        if (isUnauthorized(response)) {
            logout();
            return response;
        }

        return response;
    }

    private void refreshSession() {
        CompletableFuture<TokenClient.TokenDetails> future = tokenExchanger.refresh(refreshToken2, serverUrl);
        try {
            TokenClient.TokenDetails tokens = future.get(10, TimeUnit.SECONDS);
            accessToken2 = tokens.accessToken;
            refreshToken2 = tokens.refreshToken;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isUnauthorized(Response response) {
        // Unauthorized responses are not detected yet
        return false;
    }

    @Override
    public synchronized Response sendGetWithQuery(String path, String query) {
        // The query string is sent as a JSON POST body, not as URL parameters.
        return sendPost(path, Entity.json(query));
    }

    @Override
    public synchronized Response sendPost(String path, Entity payload) {
        Response response = buildTarget(path)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + accessToken2)
                .post(payload);

        Logs.info("POST " + path + " returned " + response.getStatus());

        if (isUnauthorized(response)) {
            logout();
            return response;
        }

        return response;
    }

    /**
     * Creates a new Jersey client on every call, targeting getAuthorityUrl plus path.
     */
    protected WebTarget buildTarget(String path) {
        return ClientBuilder.newClient(new ClientConfig())
                .target(getAuthorityUrl().toString())
                .path(path);
    }
}
