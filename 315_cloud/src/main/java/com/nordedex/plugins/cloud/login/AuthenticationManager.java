/*
 * Logs a user in to a cloud server by building configured Nucleus clients and trying
 * authentication endpoints. There are two routes. loginWithCandidates tries a fixed list of
 * server/endpoint pairs in order. loginAfterPing pings every server of an account in parallel,
 * turns each reported candidate into an endpoint and logs in on the chosen one. Every client comes
 * from buildClient, which runs configureBuilder, so all clients share the token provider, logging
 * type, hindrances, signposting and read-only callback, plus whatever websocket listener is set at
 * build time.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.AuthPingCandidate;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.CloudResult;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ItemStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.ConnectionCallback;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient2;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.TokenUtils;
import com.nordedex.plugins.cloud.client.nucleus.UserDetailsUpdateListener;
import com.nordedex.plugins.cloud.client.nucleus.websocket.ActivityStreamClient;
import com.nordedex.plugins.cloud.primitives.LoginResult;
import com.nordedex.plugins.cloud.primitives.LoginResults;
import com.nordedex.plugins.cloud.signposting.SignpostingSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class AuthenticationManager {
    private final NucleusCloudConnection cloudConnection;
    private final ClientHindrances clientHindrances;
    private final NucleusClientConfig.LoggingType loggingType;

    private final SignpostingSetup signpostSession;
    private final UserDetailsUpdateListener userDetailsUpdateListener;


    /**
     * Read each time a client is built, so a change only reaches clients built afterwards.
     */
    @Nullable
    private ActivityStreamClient webSocketListener;

    public AuthenticationManager(
            NucleusCloudConnection cloudConnection,
            ClientHindrances clientHindrances,
            NucleusClientConfig.LoggingType loggingType,
            SignpostingSetup signpostSession,
            UserDetailsUpdateListener userDetailsUpdateListener
    ) {
        this.userDetailsUpdateListener = userDetailsUpdateListener;
        this.cloudConnection = cloudConnection;
        this.clientHindrances = clientHindrances;
        this.loggingType = loggingType;
        this.signpostSession = signpostSession;
    }

    public void setWebSocketListener(@Nullable ActivityStreamClient webSocketListener) {
        this.webSocketListener = webSocketListener;
    }

    /**
     * Runs the login on an already built client, so the client that answered the ping is reused. A
     * LoginException becomes a failed result carrying its message, with the stack trace logged;
     * other exceptions are not caught here.
     */
    private LoginResult loginWithClient(
            LoginRequest login,
            LoginEndpoint endpoint,
            ServerInfo server,
            NucleusClient2 candidateClient
    ) {
        try {
            UserDetails user = login.login(candidateClient, endpoint);

            // Read-only mode is set from the new client's auth token only after login returns a
            // user; a failed login leaves the mode untouched.
            boolean persistTokens = TokenUtils.shouldPersistTokens(candidateClient.apiClient.getAuthToken());
            cloudConnection.setReadOnlyMode(persistTokens);

            return LoginResult.success(server, candidateClient, user, endpoint);
        } catch (NucleusCloudConnection.LoginException e) {
            Logs.warning("Login to %s (endpoint %s) failed for %s: %s", server, endpoint, login, StringUtilities.formatStackTrace(e));
            return LoginResult.failure(e.getMessage());
        }
    }

    /**
     * Tries candidates in list order and stops at the first success, so later candidates are never
     * contacted. Slots are prefilled with empty failures so the result always has one entry per
     * candidate: with three candidates and success on the second, the entries are failure,
     * success, failure(""). Synchronized, so concurrent calls on one manager run one at a time.
     */
    public synchronized LoginResults loginWithCandidates(LoginRequest login, boolean disableCaching, List<NucleusCloudConnection.LoginRequestDetails> candidates) throws ClientException {
        LoginResult[] loginResult = new LoginResult[candidates.size()];
        Arrays.fill(loginResult, LoginResult.failure(""));

        for (int i = 0; i < candidates.size(); ++i) {
            NucleusCloudConnection.LoginRequestDetails loginRequestDetails = candidates.get(i);
            LoginResult result = loginToEndpoint(login, disableCaching, loginRequestDetails.endpoint, loginRequestDetails.server);
            loginResult[i] = result;

            if (result.success) {
                break;
            }
        }

        return new LoginResults(loginResult);
    }


    /**
     * Builds a fresh client per attempt and logs in through cloudConnection.execute. A
     * LoginException becomes a failed result, while a ClientException from execute propagates and
     * ends loginWithCandidates.
     */
    private LoginResult loginToEndpoint(LoginRequest login, boolean disableCaching, LoginEndpoint endpoint, ServerInfo server) throws ClientException {
        NucleusClient2 client = buildClient(server, disableCaching);
        return cloudConnection.execute(() -> {
            try {
                UserDetails user = login.login(client, endpoint);
                return LoginResult.success(server, client, user, endpoint);
            } catch (NucleusCloudConnection.LoginException e) {
                return LoginResult.failure(e.getMessage());
            }
        });
    }

    /**
     * Applies this manager's listeners, logging type, hindrances and signposting to the builder.
     *
     * @param builder builder instance
     * @return configured builder
     */
    public NucleusClientBuilder configureBuilder(NucleusClientBuilder builder) {
        // The restricted-mode listener is wired to cloudConnection.setReadOnlyMode, so the built
        // client can switch the connection's read-only mode itself.
        return builder.setTokenProvider(userDetailsUpdateListener)
                .setLoggingType(loggingType)
                .setHindrances(clientHindrances)
                .setSignposting(signpostSession)
                .setRestrictedModeListener((ConnectionCallback) cloudConnection::setReadOnlyMode);
    }

    private NucleusClient2 buildClient(ServerInfo server, boolean disableCaching) {
        // Starts from the server URI, the connection's cloud manifest and the shared object
        // mapper, then adds the common configuration before the per-call settings.
        return configureBuilder(NucleusClientBuilder.create(server.getUri(), cloudConnection.getCloudManifest(), NucleusCloudConnection.OBJECT_MAPPER))
                .setPersistTokens(disableCaching)
                .setWebsocketClient(webSocketListener)
                .build();
    }

    public LoginResult loginAfterPing(LoginRequest loginRequest, boolean disableCaching, ServerAccount serverAccount, CandidateChooser chooser) throws ClientException {
        AuthPing authPing = loginRequest.createAuthPing();
        // Each server is pinged in parallel with its own client. A thrown exception or an empty
        // candidate list maps to an empty CloudResult rather than an error, so one failing server
        // does not stop the others; flatMap then flattens the per-server lists into one stream.
        ItemStream<CloudResult<PingCandidate>> stream = ItemStream.fromIterable(serverAccount.servers)
                .parallelMap(server -> {
            NucleusClient2 client = buildClient(server, disableCaching);

            final List<AuthPingCandidate> candidates;
            try {
                candidates = client.apiClient.authApi().ping(authPing).getData().getValidCandidates();
            } catch (Exception e) {
                Logs.warning("Error when attempting to ping server %s for %s: %s", server.getUri(), loginRequest, e.getMessage());
                return new CloudResult<>(List.of());
            }

            if (candidates.isEmpty()) {
                Logs.info("Server %s returned no authentication candidates for %s", server.getUri(), loginRequest);
                return new CloudResult<>(List.of());
            }

            List<PingCandidate> processedCandidates = new ArrayList<>();
            // A server may report several candidates; each valid one becomes a PingCandidate
            // sharing that server's client, and invalid ones are logged and dropped.
            for (AuthPingCandidate candidate : candidates) {
                try {
                    LoginEndpoint endpoint = resolveEndpoint(candidate);
                    processedCandidates.add(new PingCandidate(server, client, endpoint));
                } catch (AuthenticationPingException e) {
                    Logs.warning("Auth ping candidate %s from server %s is invalid: %s... Ignoring", candidate, server.getUri(), e.getMessage());
                }
            }

            Logs.info("Server %s provided valid candidates: %s", server, processedCandidates);
            return new CloudResult<>(processedCandidates);
        }).flatMap(cloudResults -> ItemStream.concat(cloudResults));

        List<PingCandidate> validCandidates = new ArrayList<>();
        // Drains the flattened stream and skips items whose value is null; the assertion records
        // that the mapping above never yields error results.
        while (stream.hasNext(ProgressListener.EMPTY)) {
            CloudResult<PingCandidate> item = stream.next();
            assert !item.hasError() : "Candidate stream produced an error, but only nullable items are expected";
            if (item.getValue() == null) {
                continue;
            }
            validCandidates.add(item.getValue());
        }

        // Several candidates go to the chooser, none falls back to the account's default server,
        // and exactly one is used directly. For example, two servers each reporting one valid
        // candidate reach the chooser.
        if (validCandidates.size() > 1) {
            PingCandidate candidate = chooser.chooseCandidate(validCandidates);
            Logs.info("Resolved multiple valid ping candidates for %s to: %s... Performing login", loginRequest, candidate);
            return loginWithClient(loginRequest, candidate.endpoint, candidate.server, candidate.client);
        }

        if (validCandidates.isEmpty()) {
            // With no candidate from any server, a new client is built for serverAccount.server
            // with the request's default endpoint instead of reusing a ping client; the log
            // describes this as automatic provisioning.
            LoginEndpoint endpoint = loginRequest.getDefaultEndpoint();
            Logs.info("No valid candidates found for %s... attempting to automatically provision on server %s (endpoint %s)", loginRequest, serverAccount.server, endpoint);

            ServerInfo defaultServer = serverAccount.server;
            NucleusClient2 client = buildClient(defaultServer, disableCaching);
            return loginWithClient(loginRequest, endpoint, defaultServer, client);
        }

        PingCandidate candidate = validCandidates.get(0);
        Logs.info("Single candidate found for user %s: %s (endpoint %s)... proceeding with login", loginRequest, candidate.server, candidate.endpoint);
        return loginWithClient(loginRequest, candidate.endpoint, candidate.server, candidate.client);
    }

    /**
     * Picks an endpoint by fixed priority: InsightfulScience, then ISUL, then GeneiousBiologics,
     * so a set holding both ISUL and GeneiousBiologics resolves to ISUL. A null or empty set, or
     * one with only unknown names, throws, and the caller then drops that candidate.
     */
    private LoginEndpoint resolveEndpoint(AuthPingCandidate candidate) throws AuthenticationPingException {
        Set<String> authProviders = candidate.getAuthProviders();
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

        throw new AuthenticationPingException(String.format("Authentication ping candidate does not contain valid authentication provider(s), found: %s", authProviders));
    }

    /**
     * Carries the pinged server, the client that pinged it and the resolved endpoint, so the later
     * login reuses that client; only the enclosing class constructs it.
     */
    public static class PingCandidate {
        public final ServerInfo server;
        public final NucleusClient2 client;
        public final LoginEndpoint endpoint;

        private PingCandidate(ServerInfo server, NucleusClient2 client, LoginEndpoint endpoint) {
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
     * Checked exception that rejects an unusable ping candidate; it is caught inside
     * loginAfterPing and never leaves it.
     */
    public static class AuthenticationPingException extends Exception {

        AuthenticationPingException(String message) {
            super(message);
        }
    }

}
