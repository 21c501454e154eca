package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.nucleus.rest.client.NucleusClientConfig;
import com.nordedex.nucleus.rest.model.AuthPing;
import com.nordedex.nucleus.rest.model.AuthPingCandidate;
import com.nordedex.nucleus.rest.model.PrimeSignUpRequest;
import com.nordedex.nucleus.rest.model.UserDetails;
import com.nordedex.plugins.cloud.client.ClientHindrances;
import com.nordedex.plugins.cloud.client.ClientResult;
import com.nordedex.plugins.cloud.client.ResultStream;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClient2;
import com.nordedex.plugins.cloud.client.nucleus.NucleusClientBuilder;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.client.nucleus.UserRefreshListener;
import com.nordedex.plugins.cloud.primitives.DocumentSource;
import com.nordedex.plugins.cloud.primitives.DocumentSourceSet;
import com.nordedex.plugins.cloud.telemetry.CloudContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Authenticates a user against cloud services (i.e. Nucleus + Prime/Isul/Biologics/etc.), either using a username + password,
 * or using another token (e.g. ISUL Session Token).
 * This is done by attempting to authenticate a user with multiple cloud servers corresponding to different endpoints,
 * against which various authentication methods will work.
 * The idea is that if the user enters their email, then we can ping that email address against Nucleus, then
 * determine which of the Insightful, Geneious Biologics or ISUL flows (i.e. cloud endpoints) match the provided email.
 * After that ping is sent, we can determine which flow corresponds to that email, and authenticate against it to login.
 */
public class AuthenticationManager {

    /**
     * Each login attempt builds its own client from these shared settings, so every client gets
     * the same listener, user agent, logging and hindrances.
     */
    private final NucleusCloudConnection cloudConnection;
    private final ClientHindrances sleepHinderances;
    private final NucleusClientConfig.LoggingType loggingType;
    private final String userAgent;
    private final CloudContext signpostSession;
    private final UserRefreshListener userDetailsListener;
    private static final String USER_AGENT_PRODUCT = "geneious-cloud-plugin";


    public AuthenticationManager(NucleusCloudConnection cloudConnection,
                                 ClientHindrances sleepHinderances,
                                 NucleusClientConfig.LoggingType loggingType,
                                 String pluginVersion,
                                 CloudContext signpostSession,
                                 UserRefreshListener userDetailsUpdateListener) {
        this.userDetailsListener = userDetailsUpdateListener;
        this.cloudConnection = cloudConnection;
        this.sleepHinderances = sleepHinderances;
        this.loggingType = loggingType;
        // The result has the form "geneious-cloud-plugin/<pluginVersion>". For example, a version
        // of 1.2 gives "geneious-cloud-plugin/1.2".
        this.userAgent = String.format("%s/%s", USER_AGENT_PRODUCT, pluginVersion);
        this.signpostSession = signpostSession;
    }

    /**
     * Registers a new user account on the given server. Registration does not require authentication.
     *
     * @throws ClientException if signing up was unsuccessful.
     */
    public synchronized void signUp(
            NucleusServer server,
            String firstName,
            String lastName,
            String company,
            String email,
            String password
    ) throws ClientException {
        PrimeSignUpRequest createUserRequest = new PrimeSignUpRequest();
        createUserRequest.setFirstName(firstName);
        createUserRequest.setLastName(lastName);
        createUserRequest.setCompany(company);
        createUserRequest.setEmail(email);
        createUserRequest.setPassword(password);

        // Registration always builds its client with ignoreNetworkErrors set to false, so network
        // errors during sign-up are not suppressed.
        cloudConnection.execute(() -> {
            NucleusClient2 loginGateway = createClient(server,false);
            loginGateway.client.authApi().signUp(createUserRequest);
            return null;
        });
    }

    /**
     * A LoginException becomes an unconnected DocumentSource named by the exception message, and
     * the failure is logged. Any other exception propagates to the caller.
     */
    private DocumentSource attemptLogin(AuthPayload credentials, LoginEndpoint loginEndpoint, NucleusServer server, NucleusClient2 client) {
        try {
            UserDetails userDetails = credentials.login(client,loginEndpoint);
            return DocumentSource.forServer(server, client, userDetails, loginEndpoint);
        } catch (NucleusCloudConnection.LoginException e) {
            Logs.warning("Login to %s (endpoint %s) failed for %s: %s", server, loginEndpoint, credentials, StringUtilities.formatStackTrace(e));
            return DocumentSource.fromName(e.getMessage());
        }
    }

    /**
     * Attempts login against each candidate endpoint/server in turn, stopping at the first successful one.
     */
    public synchronized DocumentSourceSet loginWithCandidates(AuthPayload credentials, boolean ignoreNetworkErrors, List<NucleusCloudConnection.EndpointServer> candidates) throws ClientException {
        // Iterate through each of the candidate servers until one gives us a valid login (or throws)
        DocumentSource[] sources = new DocumentSource[candidates.size()];
        // Every slot holds a placeholder first, so the set has one entry per candidate even when
        // the loop stops early.
        Arrays.fill(sources, DocumentSource.fromName(""));
        // Candidates are tried in list order, and the loop stops at the first connected source.
        // For example, with three candidates where the second connects, the third is never tried
        // and keeps its placeholder. An empty list gives an empty set.
        for (int i = 0; i < candidates.size(); i++) {
            NucleusCloudConnection.EndpointServer candidate = candidates.get(i);
            sources[i] = loginToEndpoint(credentials, ignoreNetworkErrors, candidate.endpoint, candidate.server);
            if(sources[i].isConnected) break;
        }

        return new DocumentSourceSet(sources);
    }

    // Attempt to log in to a single server
    private DocumentSource loginToEndpoint(AuthPayload credentials, boolean ignoreNetworkErrors, LoginEndpoint endpoint, NucleusServer server) throws ClientException {
        // This differs from attemptLogin in two ways: the login runs through
        // cloudConnection.execute, and a failure is not logged.
        NucleusClient2 client = createClient(server, ignoreNetworkErrors);

        return cloudConnection.execute(
            () -> {
                try {
                    UserDetails user = credentials.login(client,endpoint);
                    return DocumentSource.forServer(server, client, user, endpoint);
                } catch (NucleusCloudConnection.LoginException e) {
                    return DocumentSource.fromName(e.getMessage());
                }
            }
        );
    }

    /**
     * Applies the shared client settings (user details listener, user agent, logging, hindrances, signpost session
     * and connectivity callback) to the given builder.
     */
    public NucleusClientBuilder configureClientBuilder(NucleusClientBuilder builder) {
        // Callers outside this class can build clients with the same shared configuration by
        // passing their own builder here.
        return builder
                .withUserRefreshListener(userDetailsListener)
                .withUserAgent(userAgent)
                .withLoggingType(loggingType)
                .withHindrances(sleepHinderances)
                .withSignpostSession(signpostSession)
                .withConnectivityListener(cloudConnection::onConnectivityChanged);
    }

    /**
     * Each call builds a new client. A ping candidate keeps the client that pinged its server, so
     * the later login reuses that client.
     */
    private NucleusClient2 createClient(NucleusServer server, boolean ignoreNetworkErrors) {
        return configureClientBuilder(NucleusClientBuilder.create(server.getUri(), server.maintenancePageUri,NucleusCloudConnection.CLIENT_SETTINGS))
                .ignoreNetworkErrors(ignoreNetworkErrors)
                .build();
    }

    public static class PingCandidate {
        public final NucleusServer server;
        public final NucleusClient2 client;
        public final LoginEndpoint endpoint;

        private PingCandidate(NucleusServer server, NucleusClient2 client, LoginEndpoint endpoint) {
            this.server = server;
            this.client = client;
            this.endpoint = endpoint;
        }

        @Override
        public String toString() {
            return String.format("PingCandidate{uri=%s endpoint=%s}", server.getUri(), endpoint);
        }
    }

    public static class AuthenticationPingException extends Exception {

        AuthenticationPingException(String message) {
            super(message);
        }

    }

    /**
     * Perform an authentication ping to our different endpoints, then log in.
     *
     * If several candidates are found, one is chosen via {@code candidateSelector}. If none are found, the user is
     * logged in (and so provisioned) on the flow's provisioning server using the payload's own endpoint.
     *
     * @param authPayload               auth payload for this user
     * @param ignoreNetworkErrors       whether we would rather not interrupt the user (e.g. display error messages) during a network error
     * @param flow                      the servers to ping and the provisioning server
     * @param candidateSelector         chooses between multiple endpoint candidates (determined from ping)
     */
    public DocumentSource loginAfterPing(AuthPayload authPayload,
                                         boolean ignoreNetworkErrors,
                                         LoginFlow flow,
                                         CandidateChooser candidateSelector) throws ClientException {

        // Send the auth payload to all servers to ping for candidate users
        AuthPing pingBody = authPayload.getAuthPing();
        // All flow servers are pinged in parallel. A server that fails or returns nothing adds an
        // empty list instead of an error, so one bad server does not stop the others.
        ResultStream<PingCandidate> candidatesResultStream =
                ResultStream.of(flow.servers)
                .parallelMap(server -> {
                    NucleusClient2 client = createClient(server, ignoreNetworkErrors);
                    List<AuthPingCandidate> candidatesFromServer;
                    try {
                        candidatesFromServer = client.client.authApi().ping(pingBody).getData().getValidCandidates();
                    } catch (Exception e) {
                        Logs.warning("Error when attempting to ping server %s for %s: %s", server.getUri(), authPayload, e.getMessage());
                        return new ClientResult<>(List.<PingCandidate>of());
                    }
                    if (candidatesFromServer.isEmpty()) {
                        Logs.info("Server %s returned no authentication candidates for %s", server.getUri(), authPayload);
                        return new ClientResult<>(List.<PingCandidate>of());
                    }
                    List<PingCandidate> pingCandidates = new ArrayList<>();
                    // One server can return several candidates. A candidate with unknown providers
                    // is dropped on its own, and the rest from that server are kept.
                    for (AuthPingCandidate candidate : candidatesFromServer) {
                        try {
                            LoginEndpoint endpoint = endpointFor(candidate);
                            pingCandidates.add(new PingCandidate(server, client, endpoint));
                        } catch (AuthenticationPingException e) {
                            Logs.warning("Auth ping candidate %s from server %s is invalid: %s... Ignoring", candidate, server.getUri(), e.getMessage());
                        }
                    }


                    Logs.info("Server %s provided valid candidates: %s", server, pingCandidates);
                    return new ClientResult<>(pingCandidates);
                }).flatMap(ResultStream::flatten);

        // Evaluate what we got back from the ping
        List<PingCandidate> allAuthCandidates = new ArrayList<>();
        // This loop blocks until every parallel ping has produced its results.
        while (candidatesResultStream.hasNext(ProgressListener.EMPTY)) {
            ClientResult<PingCandidate> next = candidatesResultStream.next();
            // The mapping above never returns an error result, so an error here would mean the
            // stream itself failed.
            assert !next.hasError() : "Candidate stream produced an error, but only nullable items are expected";
            if (next.getValue() == null) {
                continue;
            }
            allAuthCandidates.add(next.getValue());
        }

        // If we found multiple valid candidates, then let the user choose
        if (allAuthCandidates.size() > 1) {
            PingCandidate authCandidateServerWithCredentials = candidateSelector.chooseCandidate(allAuthCandidates);
            Logs.info("Resolved multiple valid ping candidates for %s to: %s... Performing login", authPayload, authCandidateServerWithCredentials);
            return attemptLogin(authPayload,
                    authCandidateServerWithCredentials.endpoint,
                    authCandidateServerWithCredentials.server,
                    authCandidateServerWithCredentials.client);
        }
        // If we found no valid candidates, then attempt to provision the user on the flow's provisioning server
        if (allAuthCandidates.isEmpty()) {
            // The fallback endpoint comes from the payload. For example, credentials fall back to
            // PRIME and ISUL tokens fall back to ISUL.
            LoginEndpoint endpoint = authPayload.getEndpoint();
            Logs.info("No valid candidates found for %s... attempting to automatically provision on server %s (endpoint %s)", authPayload, flow.provisioningServer, endpoint);
            return attemptLogin(authPayload, endpoint, flow.provisioningServer, createClient(flow.provisioningServer, ignoreNetworkErrors));
        }

        // If we found a single valid candidate, then that's the one to use
        PingCandidate finalCandidate = allAuthCandidates.get(0);
        Logs.info("Single candidate found for user %s: %s (endpoint %s)... proceeding with login", authPayload, finalCandidate.server, finalCandidate.endpoint);
        return attemptLogin(authPayload, finalCandidate.endpoint, finalCandidate.server, finalCandidate.client);
    }

    /**
     * When a candidate lists several providers, the first match in this order wins:
     * InsightfulScience, then ISUL, then GeneiousBiologics.
     */
    private LoginEndpoint endpointFor(AuthPingCandidate candidate) throws AuthenticationPingException {
        List<String> authProviders = candidate.getAuthProviders();
        if (authProviders == null || authProviders.isEmpty()) {
            throw new AuthenticationPingException("Authentication ping candidate has no authentication providers");
        }
        if (authProviders.contains("InsightfulScience")) {
            return LoginEndpoint.PRIME;
        } else if (authProviders.contains("ISUL")) {
            return LoginEndpoint.ISUL;
        } else if (authProviders.contains("GeneiousBiologics")) {
            return LoginEndpoint.BIOLOGICS;
        } else {
            throw new AuthenticationPingException(String.format("Authentication ping candidate does not contain valid authentication provider(s), found: %s",  authProviders));
        }
    }


}
