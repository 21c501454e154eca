/*
 * Manages an OAuth authorization-code login and then sends bearer-authenticated REST requests to
 * the configured server. login first resolves the authority URL, then starts the login server and
 * chains token exchange and application-info lookup onto the code it receives. Only after that
 * does it launch the login page, so the redirect target is known and listening beforehand. A
 * watcher thread waits up to 30 seconds for that chain, then either marks the session logged in or
 * times out. logout clears the access token and stops the login server.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaPlugin;
import com.nordedex.plugins.luma.session.SessionManager;
import com.nordedex.plugins.luma.session.SessionState;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class OAuthSession extends SessionManager {
    private final LoginLauncher loginLauncher;
    private final LoginServer loginServer;
    private final TokenClient tokenClient;
    private final ApplicationInfoSource infoSource;
    private String accessToken;
    private String refreshToken;
    private URL authorityUrl;
    /**
     * Holds the whole login chain, from code receipt to stored application info; a new login
     * cancels one that is still running.
     */
    private CompletableFuture<Void> pendingLogin;

    /**
     * Client id sent in the authorization request and in every token and refresh request.
     */
    static final String CLIENT_ID = "fid-gen-desktop";

    public OAuthSession(LoginLauncher loginLauncher, LoginServer loginServer, TokenClient tokenClient, ApplicationInfoSource infoSource) {
        this.loginLauncher = loginLauncher;
        this.loginServer = loginServer;
        this.tokenClient = tokenClient;
        this.infoSource = infoSource;
    }

    @Override
    public void login() throws OAuthAuthenticationException {
        setState(SessionState.LoggingIn);
        notifyStateListeners();
        if (pendingLogin != null) {
            pendingLogin.cancel(true);
            Logs.warning("Login called while previous login attempt is still running");
        }
        // Waits at most 5 seconds for the authority URL. Any failure logs out and rethrows,
        // unwrapping ExecutionException so the caller sees the underlying message.
        CompletableFuture<URL> authRequest = this.loginServer.resolveAuthorityUrl(getServerUrl());
        try {
            authorityUrl = (URL) authRequest.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logout();
            if (e instanceof ExecutionException) {
                throw new OAuthAuthenticationException(e.getCause().getMessage(), e.getCause());
            }
            else {
                throw new OAuthAuthenticationException("Failed to retrieve authentication server: " + e.getMessage(), e.getCause());
            }
        }

        // The chain is built before the launcher runs. start2 fixes the redirect address that the
        // launcher puts in the URL, and the server must be listening before the browser can
        // redirect to it.
        pendingLogin = loginServer.start2()
                .thenCompose(authGrant -> tokenClient.requestTokens(authGrant, authorityUrl))
                .thenAccept(tokens -> {
                    this.accessToken = tokens.accessToken;
                    this.refreshToken = tokens.refreshToken;
                    this.userName = tokens.userName;
                    this.userEmail = tokens.userEmail;
                })
                .thenCompose($ -> infoSource.fetch())
                .thenAccept(appInfo -> {
                    this.applicationId = appInfo.applicationId;
                    this.dataSourceId = appInfo.dataSourceId;
                    this.resourceUrl = appInfo.resourceUrl;
                });

        try {
            loginLauncher.launch(authorityUrl);
        } catch (OAuthAuthenticationException e) {
            loginServer.stop();
            pendingLogin.completeExceptionally(e);
            pendingLogin = null;
            logout();
            throw e;
        }

        new Thread(() -> {
            try {
                // Waits up to 30 seconds on a separate thread so that login returns as soon as the
                // browser is open.
                pendingLogin.get(30, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                onTimeout();
                return;
            } catch (InterruptedException e) {
                logout();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                // A failed stage, such as a non-200 token response, lands here. The error is
                // rethrown on this watcher thread, so login's caller never sees it.
                pendingLogin.cancel(true);
                logout();
                throw new RuntimeException(e);
            }
            completeLogin();
        }).start();
    }

    @Override
    public void logout() {
        loginServer.stop();
        accessToken = null;
        super.logout();
    }

    protected void failLogin(Throwable error) {
        pendingLogin.completeExceptionally(error);
    }

    protected void completeLogin() {
        setState(SessionState.LoggedIn);
        notifyStateListeners();
        ((LumaPlugin) PluginUtilities.getActiveGeneiousPlugins().stream()
                .filter(geneiousPlugin -> geneiousPlugin.getName().equals("Luma Integration"))
                .findFirst()
                .get()).runFirstLoginActions();
    }

    private void onTimeout() {
        if (!pendingLogin.isDone()) {
            pendingLogin.complete(null);
        }
        loginServer.stop();
        Dialogs.showMessageDialog("Authentication timed out", "Timeout");
        logout();
    }

    @Override
    public void handleShutdown() {
        // A remembered login survives shutdown; otherwise the token is cleared and the login
        // server is stopped.
        if (!rememberLogin) {
            logout();
        }
    }

    @Override
    public synchronized Response get(String query) {
        // Each request builds a fresh client through buildTarget and sends whatever access token
        // is currently stored.
        Response response = buildTarget(query)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + accessToken)
                .get();
        Logs.info("GET " + query + " returned " + response.getStatus());
        if(isUnauthorized(response)) {
            logout();
        }
        return response;
    }

    /**
     * Request a new access token using the refresh token
     */
    private void refreshAccessToken() {
        CompletableFuture<TokenClient.TokenPair> tokenRequest = tokenClient.refreshTokens(refreshToken, authorityUrl);
        try {
            final TokenClient.TokenPair tokens = tokenRequest.get(10, TimeUnit.SECONDS);
            accessToken = tokens.accessToken;
            refreshToken = tokens.refreshToken;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }

    // Currently no response is treated as unauthorized.
    private boolean isUnauthorized(Response response) {
        return false;
    }

    @Override
    public synchronized Response post(String query, String jsonBody) {
        return post(query, Entity.json(jsonBody));
    }

    @Override
    public synchronized Response post(String query, Entity entity) {
        Response response = buildTarget(query)
                .request(MediaType.APPLICATION_JSON_TYPE)
                .header("Authorization", "Bearer " + accessToken)
                .post(entity);
        Logs.info("POST " + query + " returned " + response.getStatus());
        if(isUnauthorized(response)) {
            logout();
        }
        return response;
    }

    private WebTarget buildTarget(String query) {
        ClientBuilder clientBuilder = ClientBuilder.newBuilder();
        try {
            // Uses the JVM default SSL context when it is available. If that lookup fails, the
            // builder keeps its own default and the request still proceeds.
            clientBuilder.sslContext(SSLContext.getDefault());
        } catch (NoSuchAlgorithmException e) {
            Logs.warning("Failed to use default SSL context: " + e.getMessage());
        }
        Client client = clientBuilder.build();
        // The query is appended as a path under the configured server URL.
        return client.target(getServerUrl().toString()).path(query);
    }
}
