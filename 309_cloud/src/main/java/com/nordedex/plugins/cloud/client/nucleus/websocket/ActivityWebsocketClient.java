package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.ui.Listener;
import com.nordedex.plugins.cloud.ui.ListenerList;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

/**
 * A Websocket client to monitor cloud activity
 */
@ClientEndpoint(encoders = MessageCodec.class, decoders = MessageCodec.class)
public class ActivityWebsocketClient {
    public static final String CONNECTED_STATUS = "Connected";
    public static final String CLOSE_STATUS = "Close";

    private final URI endpointUri;
    private final boolean secure;
    private final ObjectMapper objectMapper;
    private final ListenerList<LogEntry> logEntries = new ListenerList<>();

    private String authToken;
    private Session session;

    /**
     * Set by stop() and never cleared, so a stopped instance cannot connect again and send becomes
     * a no-op.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Despite the names, activityListeners carries FolderEvent and folderListeners carries
     * DocumentEvent; onMessage routes by event type.
     */
    private final ListenerList<FolderEvent> activityListeners = new ListenerList<>();
    private final ListenerList<DocumentEvent> folderListeners = new ListenerList<>();

    public ActivityWebsocketClient(URI serverHost, ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        try {
            // Any scheme other than exactly "http" gives a secure connection, so "https" or an
            // unexpected scheme both use "wss".
            secure = !"http".equals(serverHost.getScheme());
            final String scheme = secure ? "wss" : "ws";
            // Only host and port are kept from serverHost; its path, query and fragment are
            // replaced by the activity stream path.
            endpointUri = new URI(scheme, null, serverHost.getHost(), serverHost.getPort(),
                    "/api/activity/v1/activity-stream", null, null);
        } catch (URISyntaxException e) {
            // URISyntaxException is rethrown unchecked so the constructor needs no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronously creates a connection to the websocket at the URL provided on class construction
     * @return True iff we blocked until the connection was opened
     * @throws DeploymentException If the connection couldn't be made
     * @throws URISyntaxException If the Nucleus websocket URL couldn't be made into a URI
     * @throws IOException If we couldn't connect
     * @throws NoSuchAlgorithmException If using secure websockets and the default SSL implementation wasn't found
     * @throws IllegalArgumentException If {@link ActivityWebsocketClient#stop()} has already been called
     */
    public boolean connect() throws DeploymentException, IOException, URISyntaxException, NoSuchAlgorithmException {
        // Checked first so no new session is opened once stop() has been called, including from
        // the reconnect loop in onClose.
        if (stopped.get()) {
            throw new IllegalArgumentException("This websocket has been stopped");
        }
        ClientManager client = ClientManager.createClient();
        // The idle timeout is in milliseconds, so 10_000_000 is about 2.8 hours before an idle
        // session is closed.
        client.setDefaultMaxSessionIdleTimeout(10_000_000);
        if (secure) {
            SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(SSLContext.getDefault());
            // Tyrus reads this property key to pick up the SSL engine, which here wraps the JVM
            // default SSLContext.
            client.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
        }
        logEntries.fire(new LogEntry("Connecting", "Connecting", "Connecting"));

        // connectToServer blocks until the handshake completes, so the success entry below is only
        // fired once the session is open.
        session = client.connectToServer(ActivityWebsocketClient.this, endpointUri);
        logEntries.fire(new LogEntry(CONNECTED_STATUS, CONNECTED_STATUS, CONNECTED_STATUS));
        return true;
    }

    @OnOpen
    public void onOpen(Session session, EndpointConfig endpointConfig) {
        // The session is stored here too, since onOpen can run before connectToServer returns and
        // send needs a session.
        this.session = session;
        // MessageCodec can read the mapper from the endpoint user properties under this key, so it
        // must be set before messages arrive.
        endpointConfig.getUserProperties().put("object_mapper", objectMapper);
        // Authenticates only when a non-blank token is already known; otherwise setAuthToken sends
        // it later.
        if (authToken != null && !authToken.isBlank()) {
            // Sent asynchronously because this runs on the connection callback, where a blocking
            // send could stall the handshake.
            send("Authenticate", "{\"kind\":\"Authenticate\",\"token\":\"" + authToken + "\"}", true);
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        logEntries.fire(new LogEntry(CLOSE_STATUS, closeReason.getReasonPhrase(), closeReason.toString()));
        Logs.info("Websocket closed " + (stopped.get() ? "due to logout" : closeReason.toString()));

        // Keep trying to connect until we're told to stop
        while(!stopped.get()) {
            try {
                connect();
            } catch (DeploymentException | IOException | URISyntaxException | NoSuchAlgorithmException e) {
                Logs.warning(StringUtilities.formatStackTrace(e));
                ThreadUtilities.sleep(10_000);
                continue;
            }
            break;
        }
    }

    /**
     * This stops the websocket. It doesn't instantly disconnect, but should disconnect shortly afterwards.
     * After it's stopped you should drop the reference to the class instance and use a new instance to make a new
     * connection.
     */
    public void stop() {
        try {
            // The flag is set before closing so onClose sees it and does not start reconnecting.
            stopped.set(true);
            if(session != null)
                session.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        Logs.severe("Websocket exploded\n" + StringUtilities.formatStackTrace(throwable));
    }

    /**
     * Subscribe to activity on the specified folders and all their child folders
     * @param folderIds The folders to get updates from
     */
    public void subscribeFolders(Collection<UUID> folderIds) {
        subscribeFolders(folderIds, Optional.empty());
    }

    /**
     * Subscribe to activity on the specified folders and all their child folders
     * @param folderIds The folders to get updates from
     * @param includeChildDocuments If we want to include documents from child folders
     */
    public void subscribeFolders(Collection<UUID> folderIds, Optional<Boolean> includeChildDocuments) {
        // After stop() nothing is built or sent.
        if(stopped.get()) {
            return;
        }
        ObjectNode result = objectMapper.createObjectNode();
        final ArrayNode add = result.arrayNode();
        final ArrayNode folderIdArrayNode = result.arrayNode();
        result.set("kind", new TextNode("ModifySubscriptions"));
        result.set("add", add);
        ObjectNode objectNode = add.addObject();
        objectNode.set("kind", new TextNode("FolderActivitySubscription"));
        objectNode.set("folders", folderIdArrayNode);
        // Child folder activity is always requested; child document activity is sent only when the
        // caller supplies a value.
        objectNode.set("includeChildFolderActivity", BooleanNode.valueOf(true));
        if (includeChildDocuments.isPresent()) {
            objectNode.set("includeChildDocumentActivity", BooleanNode.valueOf(includeChildDocuments.get()));
        }
        // An empty collection still sends a subscription with an empty folder list.
        for (UUID uuid : folderIds) {
            folderIdArrayNode.add(uuid.toString());
        }

        String json = result.toString();
        send("ModifySubscriptions", json, false);
    }

    /**
     * Unsubscribe to activity on the specified folders
     * @param folderIds The folders to stop subscribing to
     */
    public void unsubscribeFolders(Collection<UUID> folderIds) {
        if(stopped.get()) {
            return;
        }
        ObjectNode result = objectMapper.createObjectNode();
        final ArrayNode remove = result.arrayNode();
        final ArrayNode folderIdArrayNode = result.arrayNode();
        result.set("kind", new TextNode("ModifySubscriptions"));
        result.set("remove", remove);
        ObjectNode objectNode = remove.addObject();
        objectNode.set("kind", new TextNode("FolderActivitySubscription"));
        objectNode.set("folders", folderIdArrayNode);
        for (UUID uuid : folderIds) {
            folderIdArrayNode.add(uuid.toString());
        }
        String json = result.toString();
        send("ModifySubscriptions", json, false);

    }

    /**
     * Subscribe to activity on a document
     * @param documentId The document to get updates from
     */
    public void subscribeDocument(UUID documentId) {
        String result = String.format(
                "{ \"kind\": \"ModifySubscriptions\", \"add\": [ { \"kind\": \"DocumentActivitySubscription\", \"documentID\": \"%s\" }]} ",
                documentId.toString());
        send("ModifySubscriptions", result, false);
    }

    /**
     * Unsubscribe to activity to a document
     * @param documentId The document to stop subscribing to for events
     */
    public void unsubscribeDocument(UUID documentId) {
        String result = String.format(
                "{ \"kind\": \"ModifySubscriptions\", \"remove\": [ { \"kind\": \"DocumentActivitySubscription\", \"documentID\": \"%s\" }]} ",
                documentId.toString());
        send("ModifySubscriptions", result, false);
    }

    /**
     * Set an authentication token to be used for the websocket connection
     * @param authToken The bearer token to use
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        // An open session is re-authenticated in place; a closed one triggers a reconnect, and
        // onOpen then sends the new token. With no session yet, the token is only stored.
        if (session != null && session.isOpen()) {
            send("Authenticate", "{\"kind\":\"Authenticate\",\"token\":\"" + authToken + "\"}", true);
        } else if (session != null) {
            try {
                connect();
            } catch (DeploymentException | IOException | URISyntaxException | NoSuchAlgorithmException e) {
                Logs.severe("Websocket to reconnect after disconnecting\n" + StringUtilities.formatStackTrace(e));
            }
        }
    }

    @OnMessage
    public void onMessage(MessageCodec.MessageWrapper message) {
        logEntries.fire(new LogEntry("In", message.kind, message.json));
        // Events of any other type, such as UnknownEvent, are only logged and not passed on to
        // listeners.
        if(message.event instanceof FolderEvent) {
            activityListeners.fire((FolderEvent) message.event);
        } else if(message.event instanceof DocumentEvent) {
            folderListeners.fire((DocumentEvent) message.event);
        }
    }

    /**
     * Sends a command to the Websocket server. Does nothing if {@link ActivityWebsocketClient#stop()} was ever called.
     * @param kind The kind of command to send
     * @param payload The JSON payload
     * @param async If it's okay to send the message asynchronously, or if the connection is required for the request to succeed
     */
    private void send(String kind, String payload, boolean async) {
        if(stopped.get()) {
            return;
        }
        logEntries.fire(new LogEntry("Out", kind, payload));
        if(async) {
            // Async sends report no failure here; synchronous sends turn IllegalStateException and
            // IOException into a RuntimeException.
            session.getAsyncRemote().sendText(payload);
        } else {
            try {
                session.getBasicRemote().sendText(payload);
            } catch (IllegalStateException | IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void addActivityListener(Listener<LogEntry> listener) {
        logEntries.addListener(listener);
    }

    public void removeActivityListener(Listener<LogEntry> listener) {
        logEntries.removeListener(listener);
    }

    public void addSubscriptionListener(Listener<FolderEvent> listener) {
        activityListeners.registerListener(listener);
    }

    public void addFolderListener(Listener<DocumentEvent> listener) {
        folderListeners.registerListener(listener);
    }

    public void removeSubscriptionListener(Listener<FolderEvent> listener) {
        activityListeners.removeListener(listener);
    }

    public void removeFolderListener(Listener<DocumentEvent> listener) {
        folderListeners.removeListener(listener);
    }

    public boolean isConnected() {
        return null != session && session.isOpen();
    }

    public static final class LogEntry {
        public final String details;
        public final String kind;
        public final String summary;

        public LogEntry(String kind, String summary, String details) {
            this.summary = summary;
            this.details = details;
            this.kind = kind;
        }
    }
}
