/*
 * Holds one websocket session to the activity-stream endpoint and passes decoded folder events to
 * registered listeners. Listeners are added through addEventListener and receive events from
 * onMessage. connect opens the session, and onOpen then sends the stored token, which authenticate
 * can also send or refresh later. When the session closes, onClose keeps reconnecting every 10 s
 * until disconnect sets the stopped flag, and that flag also makes every send, subscribe and
 * connect a no-op or an error. Each message in either direction is also published to the debug log
 * listeners.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudPreferences;
import com.nordedex.plugins.cloud.ui.EventDispatcher;
import com.nordedex.plugins.cloud.ui.Listener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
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
 * Connects to Nucleus' Activity Stream to get updates on folder state for real-time folder listings
 */
@ClientEndpoint(encoders = WebsocketCodec.class, decoders = WebsocketCodec.class)
public class WebsocketClient {
    private final URI uri;
    private final boolean secure;
    private final ObjectMapper mapper;
    private final EventDispatcher<SocketLogEntry> log = new EventDispatcher<>();
    private String token;
    private Session session;
    /**
     * Once set by disconnect it is never cleared, so this client cannot be reused.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private final EventDispatcher<FolderEvent> eventListeners = new EventDispatcher<>();

    public WebsocketClient(URI server, ObjectMapper mapper) {
        this.mapper = mapper;
        try {
            // Any scheme other than "http", including none, selects a TLS connection.
            secure = !"http".equals(server.getScheme());
            String scheme = secure ? "wss" : "ws";
            uri = new URI(scheme, null, server.getHost(), server.getPort(), "/api/activity/v1/activity-stream", null, null);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean connect() throws DeploymentException, IOException, URISyntaxException, NoSuchAlgorithmException {
        // Refuses to reconnect after disconnect, which is also how the onClose retry loop ends.
        if (stopped.get()) {
            throw new IllegalArgumentException("This websocket has been stopped");
        }
        // A new container is created on each call, including each reconnect.
        ClientManager container = ClientManager.createClient();
        // Keep idle sessions open for a long time (10,000s)
        container.setDefaultMaxSessionIdleTimeout(10_000_000L);
        // Uses the JVM's default SSLContext, so the JVM's trust settings decide which server
        // certificates are accepted.
        if (secure) {
            SSLContext sslContext = SSLContext.getDefault();
            SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslContext);
            container.getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
        }
        log.fire(new SocketLogEntry("", "Connecting", "Connecting"));
        // Blocks until the handshake is done. Failures surface as the declared exceptions, and
        // "Connected" is logged only on success.
        session = container.connectToServer(this, uri);
        log.fire(new SocketLogEntry("", "Connected", "Connected"));
        return true;
    }

    @OnOpen
    public void onOpen(Session session, EndpointConfig config) {
        // Also set by connect when it returns, so the session is known as soon as the connection
        // opens.
        this.session = session;
        // WebsocketCodec.init reads the mapper under this same "object_mapper" key and throws
        // IllegalArgumentException when it is missing.
        config.getUserProperties().put("object_mapper", mapper);
        // On each reconnect the last token given to authenticate is sent again.
        if (token != null && !token.isBlank()) {
            send("Authenticate", mapper.createObjectNode().put("kind", "Authenticate").put("token", token).toString(), true);
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        log.fire(new SocketLogEntry("Close", closeReason.getReasonPhrase(), closeReason.toString()));
        Logs.severe("Websocket closed " + (stopped.get() ? "due to logout" : closeReason.toString()));
        // Retries with a 10 s pause after each failure. It stops at the first successful connect
        // or once disconnect has set stopped.
        while (!stopped.get()) {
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

    public void disconnect() {
        try {
            // Set before closing, so the onClose that follows logs "due to logout" and does not
            // reconnect.
            stopped.set(true);
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        Logs.severe("Websocket exploded\n" + StringUtilities.formatStackTrace(throwable));
    }

    /**
     * Builds
     * {"kind":"ModifySubscriptions","add":[{"kind":"FolderActivitySubscription","folders":[ids…]}]}
     * and sends it synchronously. It does nothing when websocket events are disabled or the client
     * is stopped.
     */
    public void subscribeFolders(Collection<UUID> subscribe) {
        if (CloudPreferences.isWebsocketDisabled() || stopped.get()) {
            return;
        }
        ObjectNode message = mapper.createObjectNode();
        ArrayNode add = message.arrayNode();
        ArrayNode folderIds = message.arrayNode();
        // The arrays are attached before they are filled. Jackson keeps references to the nodes,
        // so the ids added later still appear in the message.
        message.set("kind", new TextNode("ModifySubscriptions"));
        message.set("add", add);
        ObjectNode folderSubscriptions = add.addObject();
        folderSubscriptions.set("kind", new TextNode("FolderActivitySubscription"));
        folderSubscriptions.set("folders", folderIds);
        for (UUID uuid : subscribe) {
            folderIds.add(uuid.toString());
        }
        send("ModifySubscriptions", message.toString(), false);
    }

    public void unsubscribeFolders(Collection<UUID> unsubscribe) {
        if (CloudPreferences.isWebsocketDisabled() || stopped.get()) {
            return;
        }
        ObjectNode message = mapper.createObjectNode();
        ArrayNode remove = message.arrayNode();
        ArrayNode folderIds = message.arrayNode();
        message.set("kind", new TextNode("ModifySubscriptions"));
        message.set("remove", remove);
        ObjectNode folderSubscriptions = remove.addObject();
        folderSubscriptions.set("kind", new TextNode("FolderActivitySubscription"));
        folderSubscriptions.set("folders", folderIds);
        for (UUID uuid : unsubscribe) {
            folderIds.add(uuid.toString());
        }
        send("ModifySubscriptions", message.toString(), false);
    }

    /**
     * Unlike the folder methods, this does not check whether websocket events are disabled.
     */
    public void subscribeDocument(UUID documentID) {
        send("ModifySubscriptions", String.format("" +
                "{ \"kind\": \"ModifySubscriptions\", \"add\": [ { \"kind\": \"DocumentActivitySubscription\", \"documentID\": \"%s\" }]} ",
                documentID.toString()
        ), false);
    }

    public void unsubscribeDocument(UUID documentID) {
        send("ModifySubscriptions", String.format("" +
                "{ \"kind\": \"ModifySubscriptions\", \"remove\": [ { \"kind\": \"DocumentActivitySubscription\", \"documentID\": \"%s\" }]} ",
                documentID.toString()
        ), false);
    }

    /**
     * The token is stored in every case, so a session opened later authenticates through onOpen.
     */
    public void authenticate(String token) {
        this.token = token;
        // An open session gets the token at once, sent asynchronously.
        if (session != null && session.isOpen()) {
            send("Authenticate", mapper.createObjectNode().put("kind", "Authenticate").put("token", token).toString(), true);
        } else if (session != null) {
            try {
                // The session exists but is closed, so reconnect
                connect();
            } catch (DeploymentException | IOException | URISyntaxException | NoSuchAlgorithmException e) {
                Logs.severe("Websocket to reconnect after disconnecting\n" + StringUtilities.formatStackTrace(e));
            }
        }
    }

    @OnMessage
    public void onMessage(WebsocketCodec.MessageWrapper message) {
        log.fire(new SocketLogEntry("In", message.kind, message.raw));
        // Only folder events reach the listeners. Other kinds are only logged.
        if (message.event instanceof FolderEvent event) {
            eventListeners.fire(event);
        }
    }

    /**
     * Synchronous sends turn IllegalStateException and IOException into RuntimeException for the
     * caller. Asynchronous sends report nothing back here.
     */
    private void send(String kind, String payload, boolean async) {
        if (stopped.get()) {
            return;
        }
        log.fire(new SocketLogEntry("Out", kind, payload));
        // Authentication goes asynchronously, so onOpen does not block on the send. Subscription
        // changes wait until they are written.
        if (async) {
            session.getAsyncRemote().sendText(payload);
        } else {
            try {
                session.getBasicRemote().sendText(payload);
            } catch (IllegalStateException | IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void addLogListener(Listener<SocketLogEntry> listener) {
        log.addListener(listener);
    }

    /**
     * Listeners are registered through addDeferredListener, while removal uses removeListener.
     */
    public void addEventListener(Listener<FolderEvent> listener) {
        eventListeners.addDeferredListener(listener);
    }

    public void removeEventListener(Listener<FolderEvent> listener) {
        eventListeners.removeListener(listener);
    }

    /**
     * For debug logging only
     */
    public static final class SocketLogEntry {
        public final String payload;

        /**
         * For example {@code In}, {@code Out} or {@code Close}
         */
        public final String direction;

        /**
         * The type of message. For incoming messages this is the
         * {@linkplain WebsocketCodec.MessageWrapper#kind message wrapper kind}, for example {@code Folder}.
         */
        public final String kind;

        public SocketLogEntry(String direction, String kind, String payload) {
            this.kind = kind;
            this.payload = payload;
            this.direction = direction;
        }
    }
}
