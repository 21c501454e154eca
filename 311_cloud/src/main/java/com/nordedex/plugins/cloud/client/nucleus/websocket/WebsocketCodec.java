/*
 * Encoder and decoder that the endpoint uses for every text frame. init takes the ObjectMapper
 * that the endpoint put into the config's user properties. Decoding reads the top-level "kind" and
 * "event" and wraps them in a MessageWrapper along with the raw text. Only kind "Folder" is parsed
 * into a typed FolderEvent subtype, and every other kind becomes an UnknownEvent around the event
 * node. JSON syntax errors and missing required values are rethrown as DecodeException.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.glassfish.tyrus.core.coder.CoderAdapter;

/**
 * An adapter to marshal messages to and from Nucleus' Activity Stream
 */
public class WebsocketCodec extends CoderAdapter implements Decoder.Text<WebsocketCodec.MessageWrapper>, Encoder.Text<WebsocketCodec.MessageWrapper> {
    /**
     * Null until init runs, so encoding or decoding before init cannot work.
     */
    private ObjectMapper mapper;

    @Override
    public void init(EndpointConfig config) {
        super.init(config);
        // The key must match the one WebsocketClient.onOpen uses, "object_mapper".
        Object o = config.getUserProperties().get("object_mapper");
        if (!(o instanceof ObjectMapper)) {
            throw new IllegalArgumentException("Expected object mapper to be of type ObjectMapper, got: " + o);
        }
        this.mapper = (ObjectMapper) o;
    }

    @Override
    public boolean willDecode(String s) {
        // Accepts every frame, so any text reaches decode and any failure shows up as a
        // DecodeException.
        return true;
    }

    public String encodeMessage(MessageWrapper message) throws EncodeException {
        try {
            return mapper.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new EncodeException(message, e.getMessage(), e);
        }
    }

    /**
     * Keeps the raw text so it can be logged. For example,
     * {"kind":"Folder","event":{"kind":"FolderDeleted",…}} becomes a wrapper with kind "Folder"
     * and a FolderEvent.FolderDeleted.
     */
    public MessageWrapper parseMessage(String s) throws DecodeException {
        try {
            JsonNode jsonNode = mapper.readTree(s);
            JsonNode event = jsonNode.get("event");
            String kind = jsonNode.get("kind").asText();
            // Only this kind goes through typed parsing, and only its event can reach the folder
            // listeners.
            if ("Folder".equals(kind)) {
                return new MessageWrapper(s, kind, parseEvent(event));
            }
            return new MessageWrapper(s, kind, new UnknownEvent(event));
        } catch (JsonProcessingException | MissingJsonValue e) {
            throw new DecodeException(s, e.getMessage(), e);
        }
    }

    /**
     * Picks the FolderEvent subtype from the event's own "kind". FolderMetadataChanged and any
     * unrecognised kind reach the UnknownEvent return below.
     */
    private EventPayload parseEvent(JsonNode event) throws MissingJsonValue {
        String kind = event.get("kind").asText();
        if ("FolderCreated".equals(kind)) {
            return new FolderEvent.FolderCreated(mapper, event);
        }
        if ("FolderDeleted".equals(kind)) {
            return new FolderEvent.FolderDeleted(mapper, event);
        }
        if ("FolderMoved".equals(kind)) {
            return new FolderEvent.FolderMoved(mapper, event);
        }
        if ("FolderPermissionsChanged".equals(kind)) {
            return new FolderEvent.PermissionsChanged(mapper, event);
        }
        if ("FolderMetadataChanged".equals(kind)) {
            // Metadata changes fall through to the unknown event
        }

        assert false : "Unknown folder event kind: " + kind;
        // Reached for every unmatched kind when assertions are disabled.
        return new UnknownEvent(event);
    }

    public interface EventPayload {}

    @Override
    public Object decode(String s) throws DecodeException {
        return parseMessage(s);
    }

    @Override
    public String encode(Object o) throws EncodeException {
        return encodeMessage((MessageWrapper) o);
    }

    /**
     * A message wrapper that contains either a generic {@link UnknownEvent} or a specific event subtype
     */
    public static class MessageWrapper {
        /**
         * The payload is included raw for debug logging
         */
        public final String raw;

        /**
         * The event kind, for example {@code Folder}
         */
        @JsonProperty
        public final String kind;

        /**
         * A typed FolderEvent for Folder messages, or an UnknownEvent otherwise.
         */
        public final EventPayload event;

        public MessageWrapper(String raw, String kind, EventPayload event) {
            this.raw = raw;
            this.kind = kind;
            this.event = event;
        }

        @Override
        public String toString() {
            return "MessageWrapper{" +
                    "kind='" + kind + '\'' +
                    "event='" + event + '\'' +
                    '}';
        }
    }
}
