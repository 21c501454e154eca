/*
 * Logs a user into one of several cloud servers, either by trying a given list of endpoints in
 * order or by pinging every known server to find where the account lives. authenticate builds a
 * session per server and asks each server in parallel which accounts match the payload. Each match
 * becomes a server, session and endpoint candidate, and the login then goes to the single match,
 * to one picked by the account chooser when several match, or to the provisioning server when none
 * match. Every session is built through configureBuilder, so all clients share the token holder,
 * user agent, logging, hindrances, response filter and license listener.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.AuthPingCandidate;
import com.nordedex.plugins.cloud.bootstrap.CloudBootstrap;
import com.nordedex.plugins.cloud.client.CallResult;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.LazyStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.NucleusSession;
import com.nordedex.plugins.cloud.client.nucleus.UserRefreshListener;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityWebsocketClient;
import com.nordedex.plugins.cloud.primitives.LoginState;
import com.nordedex.plugins.cloud.primitives.MultiLoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class AuthenticationManager {
    /**
     * Product part of the user agent; the constructor joins it to the caller's version with a
     * slash.
     */
    private static final String userAgentProduct = "geneious-cloud-plugin";

    private final NucleusCloudConnection connection;
    private final ClientHindrances hindrances;
    private final NucleusClientConfig.LoggingType loggingType;
    private final String userAgent;
    private final CloudBootstrap signpostSession;
    private final UserRefreshListener userDetailsListener;
    /**
     * Nullable and replaceable at any time; createClient reads it each time it runs, so only
     * sessions built after setWebsocketListener get the new listener.
     */
    @Nullable
    private ActivityWebsocketClient websocketListener;

    public AuthenticationManager(
            NucleusCloudConnection cloudConnection,
            ClientHindrances hindrances,
            NucleusClientConfig.LoggingType loggingType,
            String userAgentVersion,
            CloudBootstrap signpostSession,
            UserRefreshListener userDetailsUpdateListener
    ) {
        this.userDetailsListener = userDetailsUpdateListener;
        this.connection = cloudConnection;
        this.hindrances = hindrances;
        this.loggingType = loggingType;
        this.userAgent = String.format("%s/%s", userAgentProduct, userAgentVersion);
        this.signpostSession = signpostSession;
    }

    public void setWebsocketListener(@Nullable ActivityWebsocketClient listener) {
        this.websocketListener = listener;
    }

    /**
     * Turns a login on an already-built session into a LoginState. A LoginException becomes a
     * logged-out state carrying the exception message instead of being thrown, and the stack trace
     * goes only to the log.
     */
    private LoginState attemptLogin(
            LoginPayload payload,
            LoginEndpoint endpoint,
            NucleusServer server,
            NucleusSession session
    ) {
        try {
            return LoginState.loggedIn(server, session, payload.login(session, endpoint), endpoint);
        } catch (NucleusCloudConnection.LoginException e) {
            Logs.warning("Login to %s (endpoint %s) failed for %s: %s", server, endpoint, payload, StringUtilities.formatStackTrace(e));
            return LoginState.loggedOut(e.getMessage());
        }
    }

    /**
     * Tries each request in list order and stops at the first success, so the result holds one
     * entry per request. For example, with three requests where the second succeeds, the result is
     * the first failure, then logged in, then the empty-message placeholder. Synchronized, so two
     * callers cannot run login sequences on this manager at the same time.
     */
    public synchronized MultiLoginResult loginWithEndpoints(
            LoginPayload payload,
            boolean remember,
            List<NucleusCloudConnection.LoginRequestDetails> requests
    ) throws ClientException {
        final LoginState[] retVal = new LoginState[requests.size()];
        // Pre-filled so that requests skipped after a success still report a non-null logged-out
        // state.
        Arrays.fill(retVal, LoginState.loggedOut(""));


        for (int i = 0; i < requests.size(); ++i) {
            NucleusCloudConnection.LoginRequestDetails request = requests.get(i);

            retVal[i] = loginToEndpoint(payload, remember, request.endpoint, request.server);

            if (retVal[i].loggedIn) {
                break; // and leave the remaining entries as logged out
            }
        }

        return new MultiLoginResult(retVal);
    }

    /**
     * Builds a fresh session for every attempt and runs the login inside connection.callRemote. A
     * LoginException is turned into a logged-out state holding its message, without the warning
     * that attemptLogin logs.
     */
    private LoginState loginToEndpoint(LoginPayload payload, boolean remember, LoginEndpoint endpoint, NucleusServer server) throws ClientException {
        NucleusSession client = createClient(server, remember);

        return connection.callRemote(() -> {
            try {
                return LoginState.loggedIn(
                        server,
                        client,
                        payload.login(client, endpoint),
                        endpoint
                );
            } catch (NucleusCloudConnection.LoginException e) {
                return LoginState.loggedOut(e.getMessage());
            }
        });
    }

    /**
     * Public so other code can build clients with the same shared settings; license flags reported
     * by the client are forwarded to the connection's setConnectionFlag.
     */
    public NucleusClientBuilder configureBuilder(NucleusClientBuilder builder) {
        return builder.setTokenHolder(userDetailsListener)
                .setUserAgent(userAgent)
                .setLoggingType(loggingType)
                .setHindrances(hindrances)
                .addResponseFilter(signpostSession)
                .setLicenseListener(connection::setConnectionFlag);
    }

    /**
     * Each call creates a new session for the server from the connection's login manifest and the
     * shared JSON mapper, adding the remember flag and the current websocket listener.
     */
    private NucleusSession createClient(NucleusServer server, boolean remember) {
        return configureBuilder(NucleusClientBuilder.create(
                server.getUri(),
                connection.getLoginManifest(),
                NucleusCloudConnection.JSON_MAPPER
        ))
                .setRememberCredentials(remember)
                .setWebSocket(websocketListener)
                .build();
    }

    public LoginState authenticate(
            LoginPayload payload,
            boolean remember,
            CredentialStore credentialStore,
            AccountChooser accountChooser
    ) throws ClientException {
        // One ping is built from the payload and reused for every server.
        AuthPing ping = payload.createAuthPing();

        // A server whose ping throws, or that answers with no candidates, contributes an empty
        // list instead of failing the whole search. flatMap then flattens the per-server lists
        // into single candidates.
        LazyStream<PingCandidate> candidateStream = LazyStream.fromIterable(credentialStore.servers)
                .mapParallel(server -> {
                    NucleusSession client = createClient(server, remember);

                    final List<AuthPingCandidate> validCandidates;
                    try {
                        validCandidates = client.client.authApi().ping(ping).getData().getValidCandidates();
                    } catch (Exception e) {
                        Logs.warning("Error when attempting to ping server %s for %s: %s", server.getUri(), payload, e.getMessage());
                        return new CallResult<>(List.of());
                    }

                    if (validCandidates.isEmpty()) {
                        Logs.info("Server %s returned no authentication candidates for %s", server.getUri(), payload);
                        return new CallResult<>(List.of());
                    }

                    final List<PingCandidate> pingCandidates = new ArrayList<>();

                    // Candidates without a recognised provider are logged and dropped, while the
                    // rest of that server's candidates are kept.
                    for (AuthPingCandidate candidate : validCandidates) {
                        try {
                            LoginEndpoint endpoint = endpointFor(candidate);

                            pingCandidates.add(new PingCandidate(
                                    server,
                                    client,
                                    endpoint
                            ));
                        } catch (AuthenticationPingException e) {
                            Logs.warning("Auth ping candidate %s from server %s is invalid: %s... Ignoring",
                                    candidate,
                                    server.getUri(),
                                    e.getMessage()
                            );
                            // Effectively ignore this candidate.
                        }
                    }

                    Logs.info("Server %s provided valid candidates: %s", server, pingCandidates);

                    return new CallResult<>(pingCandidates);
                })
                .flatMap(LazyStream::fromIterable);

        List<PingCandidate> candidatesFound = new ArrayList<>();

        // Collects every candidate from all servers before any choice is made;
        // ProgressListener.EMPTY means no progress is reported while waiting.
        while (candidateStream.hasNext(ProgressListener.EMPTY)) {
            CallResult<PingCandidate> result = candidateStream.next();
            // Ping failures were already turned into empty lists above, so errors are not expected
            // here; the check runs only when assertions are enabled.
            assert !result.hasError() : "Candidate stream produced an error, but only nullable items are expected";

            // Ignore empty results.
            if (result.getValue() == null) {
                continue;
            }

            candidatesFound.add(result.getValue());
        }

        // Three cases are handled. Several candidates go to the account chooser, none falls back
        // to provisioning, and exactly one is used directly. For example, two servers each
        // returning one valid candidate give a size of 2, and the chooser decides.
        if (candidatesFound.size() > 1) {
            // Need to resolve who should win.
            PingCandidate chosen = accountChooser.chooseCandidate(candidatesFound);

            Logs.info("Resolved multiple valid ping candidates for %s to: %s... Performing login", payload, chosen);

            return attemptLogin(payload, chosen.endpoint, chosen.server, chosen.client);
        } else if (candidatesFound.isEmpty()) {
            // With no match, the payload's own default endpoint is used against the provisioning
            // server, on a newly created session because no ping session exists for that server.
            LoginEndpoint endpoint = payload.getEndpoint();

            Logs.info("No valid candidates found for %s... attempting to automatically provision on server %s (endpoint %s)", payload, credentialStore.provisioningServer, endpoint);

            return attemptLogin(payload, endpoint, credentialStore.provisioningServer, createClient(credentialStore.provisioningServer, remember));
        } else {
            PingCandidate single = candidatesFound.get(0);

            Logs.info("Single candidate found for user %s: %s (endpoint %s)... proceeding with login", payload, single.server, single.endpoint);

            return attemptLogin(payload, single.endpoint, single.server, single.client);
        }
    }

    /**
     * Provider names are checked in a fixed priority order and the first match wins, so a list
     * naming both the PRIME and BIOLOGICS providers maps to PRIME. A null or empty list, or one
     * holding only unknown names, raises AuthenticationPingException.
     */
    private LoginEndpoint endpointFor(AuthPingCandidate candidate) throws AuthenticationPingException {
        List<String> authProviders = candidate.getAuthProviders();

        if (authProviders == null || authProviders.isEmpty()) {
            throw new AuthenticationPingException("Authentication ping candidate has no authentication providers");
        }

        if (authProviders.contains("InsightfulScience")) {
            return LoginEndpoint.PRIME;
        }

        if (authProviders.contains("ISUL")) {
            return LoginEndpoint.ISUL;
        }

        if (authProviders.contains("GeneiousBiologics")) {
            return LoginEndpoint.BIOLOGICS;
        }

        throw new AuthenticationPingException(String.format(
                "Authentication ping candidate does not contain valid authentication provider(s), found: %s",
                authProviders
        ));
    }

    /**
     * Keeps the session that pinged the server, so a login on this candidate reuses that session
     * rather than building another; toString shows only the URI and endpoint.
     */
    public static class PingCandidate {
        public final NucleusServer server;
        public final NucleusSession client;
        public final LoginEndpoint endpoint;

        private PingCandidate(NucleusServer server, NucleusSession client, LoginEndpoint endpoint) {
            this.server = server;
            this.client = client;
            this.endpoint = endpoint;
        }

        @Override
        public String toString() {
            return String.format("PingCandidate{uri=%s endpoint=%s}", server.getUri(), endpoint);
        }
    }

    /**
     * Checked exception used inside authenticate to skip a single unusable ping candidate.
     */
    public static class AuthenticationPingException extends Exception {
        AuthenticationPingException(String message) {
            super(message);
        }
    }
}
