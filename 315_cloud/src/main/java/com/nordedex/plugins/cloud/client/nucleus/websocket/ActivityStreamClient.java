/*
 * Keeps one websocket session to the activity-stream endpoint, sends JSON subscription and
 * authentication messages over it, and passes decoded incoming activity to typed listener lists.
 * connect opens the session through Tyrus, onOpen re-sends any stored token, and connect then
 * subscribes to user activity. onClose keeps retrying connect until stop sets the shared stopped
 * flag. Every outgoing message goes through send, which drops it once stopped and otherwise
 * reports it to the log listeners first. Each connect replaces the session field, which send,
 * isConnected and closeSession read.
 */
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
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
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
 * Client for the activity-stream websocket in nucleus.
 * The client must be started by calling the connect method; once connected it subscribes to user activity.
 * When the session closes it keeps reconnecting until {@link #stop()} is called.
 */
@ClientEndpoint(encoders = ActivityMessageCodec.class, decoders = ActivityMessageCodec.class)
public class ActivityStreamClient {

    /**
     * The two status constants are passed as the direction argument of LogEvent, so log listeners
     * can tell connection-state events apart from "In" and "Out" traffic by that field.
     */
    public static final String STATUS_CONNECTED = "Connected";
    public static final String STATUS_CLOSE = "Close";
    private final URI uri;
    /**
     * True for every source scheme except exactly "http", including "https" and a URI with no
     * scheme; it chooses wss over ws and makes connect install the SSL configurator.
     */
    private final boolean secure;
    private final ObjectMapper mapper;
    private final ListenerList<LogEvent> logEvents = new ListenerList<>();
    /**
     * Kept after authenticate so that onOpen can authenticate each new session again after a
     * reconnect.
     */
    private String authToken;
    private Session session;
    /**
     * Set only by stop and never cleared in this class, so a stopped client cannot be reconnected;
     * send, connect and the subscribe methods all check it.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private final ListenerList<FolderActivity> folderEvents = new ListenerList<>();
    private final ListenerList<DocumentActivity> documentEvents = new ListenerList<>();
    private final ListenerList<AccountActivity> accountEvents = new ListenerList<>();

    public ActivityStreamClient(URI uri, ObjectMapper mapper) {
        this.mapper = mapper;
        try {
            this.secure = !"http".equals(uri.getScheme());
            String wsScheme = secure ? "wss" : "ws";
            this.uri = new URI(wsScheme, null, uri.getHost(), uri.getPort(), "/api/activity/v1/activity-stream",
                    null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a fresh container on each call, waits in connectToServer for the handshake, then
     * subscribes to user activity. It returns true on success and otherwise throws, so the return
     * value never reports a failure; a stopped client gets IllegalArgumentException instead of a
     * session.
     */
    public boolean connect() throws DeploymentException, IOException, URISyntaxException, NoSuchAlgorithmException {
        if (stopped.get()) {
            throw new IllegalArgumentException("This websocket has been stopped");
        }
        final ClientManager container = ClientManager.createClient();
        // The WebSocketContainer idle timeout is in milliseconds, so 10000000 allows roughly 2.8
        // hours of idleness before the session is closed.
        container.setDefaultMaxSessionIdleTimeout(10000000);
        if (secure) {
            SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(SSLContext.getDefault());
            // Tyrus reads the SSL engine configurator from this property key; the configurator
            // wraps the JVM's default SSLContext.
            container.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
        }
        logEvents.fire(new LogEvent("Connecting", "Connecting", "Connecting"));
        // onOpen runs for the new session during this call, so the Authenticate message, if a
        // token is held, goes to the async remote before the subscription below is sent.
        session = container.connectToServer(this, uri);
        logEvents.fire(new LogEvent(STATUS_CONNECTED, "Connected", "Connected"));
        subscribeUserActivity();
        return true;
    }

    /**
     * Stores the mapper in the config's user properties under "object_mapper". When a non-blank
     * token is held, it sends {"kind":"Authenticate","token":...} asynchronously, which is how
     * both connect and authenticate get a new session authenticated.
     */
    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        this.session = session;
        config.getUserProperties().put("object_mapper", mapper);
        if (authToken != null && !authToken.isBlank()) {
            send("Authenticate", mapper.createObjectNode().put("kind", "Authenticate").put("token", authToken).toString(), true);
        }
    }

    /**
     * Fires the close status, then retries connect until one attempt succeeds or stop is called,
     * passing 10000 to ThreadUtilities.sleep after each failure; a successful connect also
     * re-subscribes to user activity. When the close came from stop, the flag is already set, so
     * the loop does not run and the log says logout.
     */
    @OnClose
    public void onClose(Session session, CloseReason reason) {
        logEvents.fire(new LogEvent(STATUS_CLOSE, reason.getReasonPhrase(), reason.toString()));
        Logs.info("Websocket closed " + (stopped.get() ? "due to logout" : reason.toString()));
        while (!stopped.get()) {
            try {
                connect();
                break;
            } catch (DeploymentException | IOException | URISyntaxException | NoSuchAlgorithmException e1) {
                Logs.warning(StringUtilities.formatStackTrace(e1));
                ThreadUtilities.sleep(10000);
            }
        }
    }

    /**
     * The flag is set before closing so that the onClose caused by this close sees it and does not
     * reconnect.
     */
    public void stop() {
        stopped.set(true);
        closeSession();
    }

    /**
     * Closes without setting stopped, so the onClose that follows reconnects. A null session,
     * meaning never connected, is ignored, and an IOException is rethrown unchecked.
     */
    public void closeSession(){
        try {
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only logs; any reconnection is left to onClose.
     */
    @OnError
    public void onError(Session session, Throwable t) {
        Logs.severe("Websocket exploded\n" + StringUtilities.formatStackTrace(t));
    }

    /**
     * Sends {"kind":"ModifySubscriptions","add":[{"kind":"UserActivitySubscription"}]}
     * synchronously; connect calls this after every successful connection.
     */
    public void subscribeUserActivity() {
        if (stopped.get()) {
            return;
        }
        ObjectNode node = mapper.createObjectNode();
        ArrayNode addNode = node.arrayNode();
        node.set("kind", new TextNode("ModifySubscriptions"));
        node.set("add", addNode);
        ObjectNode obj1 = addNode.addObject();
        obj1.set("kind", new TextNode("UserActivitySubscription"));
        String message = node.toString();
        send("ModifySubscriptions", message, false);
    }

    public void subscribeFolders(Collection<UUID> folderIds) {
        subscribeFoldersWithOptions(folderIds, Optional.empty());
    }

    /**
     * Builds one FolderActivitySubscription with includeChildFolderActivity always true, and adds
     * includeChildDocumentActivity only when the Optional holds a value.
     */
    public void subscribeFoldersWithOptions(Collection<UUID> folderIds, Optional<Boolean> includeChildDocumentActivity) {
        if (stopped.get()) {
            return;
        }
        ObjectNode node = mapper.createObjectNode();
        ArrayNode addNode = node.arrayNode();
        ArrayNode folders = node.arrayNode();
        node.set("kind", new TextNode("ModifySubscriptions"));
        node.set("add", addNode);
        ObjectNode obj1 = addNode.addObject();
        obj1.set("kind", new TextNode("FolderActivitySubscription"));
        obj1.set("folders", folders);
        obj1.set("includeChildFolderActivity", BooleanNode.valueOf(true));
        if (includeChildDocumentActivity.isPresent()) {
            obj1.set("includeChildDocumentActivity", BooleanNode.valueOf(includeChildDocumentActivity.get()));
        }
        // The folders array is already attached to obj1 and Jackson nodes are mutable, so ids
        // added here appear in the message; an empty collection still sends an empty folders
        // array. With one id the message is
        // {"kind":"ModifySubscriptions","add":[{"kind":"FolderActivitySubscription","folders":["<id>"],"includeChildFolderActivity":true}]}.
        for (UUID folderId : folderIds) {
            folders.add(folderId.toString());
        }
        String message = node.toString();
        send("ModifySubscriptions", message, false);
    }

    /**
     * Same message shape as subscribeFoldersWithOptions, but under "remove" and without the
     * include flags.
     */
    public void unsubscribeFolders(Collection<UUID> folderIds) {
        if (stopped.get()) {
            return;
        }
        ObjectNode node = mapper.createObjectNode();
        ArrayNode removeNode = node.arrayNode();
        ArrayNode folders = node.arrayNode();
        node.set("kind", new TextNode("ModifySubscriptions"));
        node.set("remove", removeNode);
        ObjectNode obj1 = removeNode.addObject();
        obj1.set("kind", new TextNode("FolderActivitySubscription"));
        obj1.set("folders", folders);
        for (UUID folderId : folderIds) {
            folders.add(folderId.toString());
        }
        String message = node.toString();
        send("ModifySubscriptions", message, false);
    }

    /**
     * The JSON is built by formatting; a UUID's toString holds only hex digits and hyphens, so it
     * needs no escaping. There is no stopped check here, but send still drops the message once
     * stopped.
     */
    public void subscribeDocument(UUID documentId) {
        String message = String.format("{ \"kind\": \"ModifySubscriptions\", \"add\": [ { \"kind\": \"DocumentActivitySubscription\", \"documentID\": \"%s\" }]} ",
                        documentId.toString());
        send("ModifySubscriptions", message, false);
    }

    public void unsubscribeDocument(UUID documentId) {
        String message = String.format("{ \"kind\": \"ModifySubscriptions\", \"remove\": [ { \"kind\": \"DocumentActivitySubscription\", \"documentID\": \"%s\" }]} ",
                documentId.toString());
        send("ModifySubscriptions", message, false);
    }

    /**
     * There are three cases. An open session gets the token now, asynchronously; a session that
     * exists but is closed triggers connect, whose onOpen sends the stored token; with no session
     * yet, the token is only stored for the first connect. Connect failures are logged, not
     * thrown.
     */
    public void authenticate(String authToken) {
        this.authToken = authToken;
        if (session != null && session.isOpen()) {
            send("Authenticate", mapper.createObjectNode().put("kind", "Authenticate").put("token", authToken).toString(), true);
        } else if (session != null) {
            try {
                connect();
            } catch (DeploymentException | IOException | URISyntaxException | NoSuchAlgorithmException e) {
                Logs.severe("Websocket to reconnect after disconnecting\n" + StringUtilities.formatStackTrace(e));
            }
        }
    }

    /**
     * Every decoded message reaches the log listeners, but only payloads of the three activity
     * types reach a typed list; any other payload is only logged.
     */
    @OnMessage
    public void onMessage(ActivityMessageCodec.DecodedMessage message) {
        logEvents.fire(new LogEvent("In", message.kind, message.text));
        if (message.payload instanceof FolderActivity) {
            folderEvents.fire((FolderActivity) message.payload);
        } else if (message.payload instanceof DocumentActivity) {
            documentEvents.fire((DocumentActivity) message.payload);
        } else if (message.payload instanceof AccountActivity) {
            accountEvents.fire((AccountActivity) message.payload);
        }
    }

    /**
     * Reports the message as "Out" before sending. Async sends do not wait for a result. A sync
     * send failure that isConnectionClosedError accepts is swallowed, so that message is lost, and
     * any other failure is rethrown unchecked.
     */
    private void send(String label, String json, boolean async) {
        if (stopped.get()) {
            return;
        }
        logEvents.fire(new LogEvent("Out", label, json));
        if (async) {
            session.getAsyncRemote().sendText(json);
        } else {
            try {
                session.getBasicRemote().sendText(json);
            } catch (Exception e) {
                if (!isConnectionClosedError(e)) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Both tests must pass: the exception type, and either a known closed-connection message or a
     * stopped or closed session. For example, IllegalStateException("Connection is not open.")
     * gives true, while an IOException with another message on an open, unstopped session gives
     * false.
     */
    private boolean isConnectionClosedError(Exception e) {
        boolean correctExceptionType = (e instanceof IllegalStateException)
                || (e instanceof IOException)
                || (e instanceof RejectedExecutionException)
                || (e instanceof CompletionException && e.getCause() instanceof RejectedExecutionException);
        boolean correctReason = (e.getMessage() != null && ("The connection has been closed.".equals(e.getMessage())
                || "Connection is not open.".equals(e.getMessage())
                || e.getMessage().contains("[Terminated, ")))
                || (stopped.get() || !session.isOpen());
        return correctExceptionType && correctReason;
    }

    public void addLogListener(Listener<LogEvent> logEventListener) {
        logEvents.addListener(logEventListener);
    }

    public void removeLogListener(Listener<LogEvent> logEventListener) {
        logEvents.removeListener(logEventListener);
    }

    public void addFolderListener(Listener<FolderActivity> listener) {
        folderEvents.register(listener);
    }

    public void addDocumentListener(Listener<DocumentActivity> listener) {
        documentEvents.register(listener);
    }

    public void addAccountListener(Listener<AccountActivity> listener) {
        accountEvents.register(listener);
    }

    public void removeFolderListener(Listener<FolderActivity> listener) {
        folderEvents.removeListener(listener);
    }

    public void removeDocumentListener(Listener<DocumentActivity> listener) {
        documentEvents.removeListener(listener);
    }

    public void removeAccountListener(Listener<AccountActivity> listener) {
        accountEvents.removeListener(listener);
    }

    /**
     * The constructor takes (direction, label, message) and stores them as direction, title and
     * detail; direction holds "In", "Out", "Connecting" or a status constant.
     */
    public static final class LogEvent {
        public final String detail;
        public final String direction;
        public final String title;

        public LogEvent(String direction, String label, String message) {
            this.title = label;
            this.detail = message;
            this.direction = direction;
        }
    }

    /**
     * True only while a session exists and reports itself open, so it is false before the first
     * connect.
     */
    public boolean isConnected() {
        return session != null && session.isOpen();
    }
}
