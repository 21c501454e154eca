/*
 * Websocket text coder that turns incoming frames into MessageWrapper objects holding the raw
 * JSON, the top-level kind and a typed event, and serialises wrappers back to JSON. init must run
 * before decode or encode, because it takes the shared ObjectMapper from the endpoint's user
 * properties. parse reads the outer "kind" to choose between the folder and document branches,
 * then the inner event's "kind" to choose the concrete FolderEvent or DocumentEvent subclass.
 * Kinds that are not recognised become an UnknownEvent.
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

public class MessageCodec extends CoderAdapter implements Decoder.Text<MessageCodec.MessageWrapper>, Encoder.Text<MessageCodec.MessageWrapper> {

    private ObjectMapper objectMapper;

    @Override
    public void init(EndpointConfig config) {
        super.init(config);
        // instanceof is false for null, so a missing property fails here just as a value of
        // another type does.
        final Object objectMapper = config.getUserProperties().get("object_mapper");
        if (!(objectMapper instanceof ObjectMapper)) {
            throw new IllegalArgumentException("Expected object mapper to be of type ObjectMapper, got: " + objectMapper);
        }
        this.objectMapper = (ObjectMapper) objectMapper;
    }

    @Override
    public boolean willDecode(String s) {
        return true;
    }

    public String serialize(MessageWrapper object) throws EncodeException {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new EncodeException(object, e.getMessage(), e);
        }
    }

    public MessageWrapper parse(String s) throws DecodeException {
        try {
            JsonNode node = objectMapper.readTree(s);
            JsonNode eventJson = node.get("event");
            // Example: {"kind":"Document","event":{"kind":"DocumentDeleted",...}} goes to
            // parseDocumentEvent and yields a DocumentEvent.DocumentDeleted.
            String kind = node.get("kind").asText();
            if ("Folder".equals(kind)) {
                return new MessageWrapper(s, kind, parseFolderEvent(eventJson));
            } else if ("Document".equals(kind)) {
                return new MessageWrapper(s, kind, parseDocumentEvent(eventJson));
            }
            // An unknown top-level kind is kept as an UnknownEvent rather than failing the decode.
            return new MessageWrapper(s, kind, new UnknownEvent(eventJson));
        } catch (JsonProcessingException | MissingJsonValue e) {
            throw new DecodeException(s, e.getMessage(), e);
        }
    }

    private Event parseFolderEvent(JsonNode jsonNode) throws MissingJsonValue {
        String kind = jsonNode.get("kind").asText();
        if ("FolderCreated".equals(kind)) {
            return new FolderEvent.NewFolder2(this.objectMapper, jsonNode);
        } else if ("FolderDeleted".equals(kind)) {
            return new FolderEvent.DeletedFolder(this.objectMapper, jsonNode);
        } else if ("FolderRestored".equals(kind)) {
            return new FolderEvent.FolderRestored(this.objectMapper, jsonNode);
        } else if ("FolderMoved".equals(kind)) {
            return new FolderEvent.MovedFolder(this.objectMapper, jsonNode);
        } else if ("FolderPermissionsChanged".equals(kind)) {
            return new FolderEvent.PermissionsChanged(this.objectMapper, jsonNode);
        } else if ("FolderMetadataChanged".equals(kind)) {
            return new FolderEvent.FolderMetadataChanged(this.objectMapper, jsonNode);
        }
        // With assertions enabled an unknown folder event kind raises AssertionError; with them
        // disabled it becomes an UnknownEvent.
        assert false : "Unknown folder event kind: " + kind;
        return new UnknownEvent(jsonNode);
    }

    private Event parseDocumentEvent(JsonNode jsonNode) throws MissingJsonValue {
        String kind = jsonNode.get("kind").asText();

        if ("DocumentCreated".equals(kind)) {
            return new DocumentEvent.NewDocument(this.objectMapper, jsonNode);
        } else if ("DocumentUpdated".equals(kind)) {
            return new DocumentEvent.DocumentUpdated(this.objectMapper, jsonNode);
        } else if ("DocumentDeleted".equals(kind)) {
            return new DocumentEvent.DocumentDeleted(this.objectMapper, jsonNode);
        } else if ("DocumentImportCompleted".equals(kind)) {
            return new DocumentEvent.DocumentImported(this.objectMapper, jsonNode);
        } else if ("DocumentAdditionalXmlUpdated".equals(kind)) {
            return new DocumentEvent.DocumentAdditionalXmlUpdated(this.objectMapper, jsonNode);
        } else if ("DocumentRestored".equals(kind)) {
            return new DocumentEvent.DocumentRestored(this.objectMapper, jsonNode);
        }
        // Same fallback as for folder events.
        assert false : "Unknown document event kind: " + kind;
        return new UnknownEvent(jsonNode);
    }

    @Override
    public MessageWrapper decode(String s) throws DecodeException {
        return parse(s);
    }

    @Override
    public String encode(MessageWrapper object) throws EncodeException {
        return serialize(object);
    }

    /**
     * Common type for the wrapper's event field, covering folder, document and unknown events.
     */
    public interface Event {}

    public static class MessageWrapper {
        public final String json;
        @JsonProperty
        public final String kind;
        public final Event event;

        public MessageWrapper(String json, String kind, Event event) {
            this.json = json;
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
