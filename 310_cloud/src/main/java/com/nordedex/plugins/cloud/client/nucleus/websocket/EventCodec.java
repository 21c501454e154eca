/*
 * Converts websocket text frames to and from MessageWrapper for javax.websocket endpoints,
 * building on Tyrus's CoderAdapter. init must run before any decode or encode, because it takes
 * the Jackson ObjectMapper from the endpoint config's user properties under "object_mapper" and
 * fails at once if that is not an ObjectMapper. Decoding reads the outer "kind" (Folder, Document
 * or Group) and passes the nested "event" node to a parser for that family, which picks an event
 * class by the inner "kind". Unknown kinds become UnhandledEvent. The static helpers
 * getRequiredValue, getOptionalValue and getDateTime are what the event constructors use to read
 * fields.
 */
package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.ZonedDateTime;

import javax.websocket.DecodeException;
import javax.websocket.Decoder;
import javax.websocket.EncodeException;
import javax.websocket.Encoder;
import javax.websocket.EndpointConfig;

import org.glassfish.tyrus.core.coder.CoderAdapter;

/**
 * One instance serves as both decoder and encoder, and both directions share the mapper that init
 * sets.
 */
public class EventCodec extends CoderAdapter implements Decoder.Text<EventCodec.MessageWrapper>, Encoder.Text<EventCodec.MessageWrapper> {

   /**
    * Null until init runs; parse and serialize call it without a null check.
    */
   private ObjectMapper mapper;

   @Override
   public void init(EndpointConfig config) {
      super.init(config);
      Object objectMapper = config.getUserProperties().get("object_mapper");

      // instanceof is also false for null, so a missing property ends in IllegalArgumentException
      // with a message ending in "got: null".
      if(objectMapper instanceof ObjectMapper) {
         mapper = (ObjectMapper) objectMapper;
      } else {
         throw new IllegalArgumentException("Expected object mapper to be of type ObjectMapper, got: " + objectMapper);
      }
   }

   /**
    * Accepts every text frame; malformed input is reported only later, when parse throws a
    * DecodeException.
    */
   @Override
   public boolean willDecode(String s) {
      return true;
   }

   /**
    * A JsonProcessingException is rewrapped as an EncodeException that carries the wrapper that
    * failed to serialize.
    */
   public String serialize(MessageWrapper messageWrapper) throws EncodeException {
      try {
         return mapper.writeValueAsString(messageWrapper);
      } catch (final JsonProcessingException e) {
         throw new EncodeException(messageWrapper, e.getMessage(), e);
      }
   }

   /**
    * For example, {"kind":"Document","event":{"kind":"DocumentDeleted",...}} goes to
    * parseDocumentEvent and becomes a DocumentDeletedEvent, wrapped with the raw string and the
    * outer kind. JSON syntax errors and missing required fields both become a DecodeException that
    * carries the input.
    */
   public MessageWrapper parse(String s) throws DecodeException {
      try {
         JsonNode json = mapper.readTree(s);
         JsonNode event = json.get("event");
         // A message with no "kind" makes json.get return null, and calling asText on it throws
         // NullPointerException, which is not caught here.
         String kind = json.get("kind").asText();

         if ("Folder".equals(kind)) {
            return new MessageWrapper(s, kind, parseFolderEvent(event));
         }
         if ("Document".equals(kind)) {
            return new MessageWrapper(s, kind, parseDocumentEvent(event));
         }
         if ("Group".equals(kind)) {
            return new MessageWrapper(s, kind, parseGroupEvent(event));
         }
         // Any other outer kind is kept rather than rejected: the inner event node is wrapped as
         // an UnhandledEvent.
         return new MessageWrapper(s, kind, new UnhandledEvent(event));
      } catch (JsonProcessingException | MissingJsonValue e) {
         throw new DecodeException(s, e.getMessage(), e);
      }
   }

   private Event parseFolderEvent(JsonNode event) throws MissingJsonValue {
      final String kind = event.get("kind").asText();

      if ("FolderCreated".equals(kind)) {
         return new FolderEvent.NewFolderEvent(mapper, event);
      } else if ("FolderDeleted".equals(kind)) {
         return new FolderEvent.FolderDeletedEvent(mapper, event);
      } else if ("FolderRestored".equals(kind)) {
         return new FolderEvent.FolderRestoredEvent(mapper, event);
      } else if ("FolderMoved".equals(kind)) {
         return new FolderEvent.FolderMovedEvent(mapper, event);
      } else if ("FolderPermissionsChanged".equals(kind)) {
         return new FolderEvent.FolderPermissionsChangedEvent(mapper, event);
      } else if ("FolderMetadataChanged".equals(kind)) {
         return new FolderEvent.FolderMetadataChangedEvent(mapper, event);
      }
      // With assertions enabled (-ea), an unknown inner kind raises AssertionError. Without them
      // it falls back to UnhandledEvent, and the document and group parsers below do the same.
      assert false: "Unknown folder event kind: " + kind + "";
      return new UnhandledEvent(event);
   }

   private Event parseDocumentEvent(JsonNode event) throws MissingJsonValue {
      final String kind = event.get("kind").asText();

      if ("DocumentCreated".equals(kind)) {
         return new DocumentEvent.NewDocumentEvent(mapper, event);
      } else if ("DocumentUpdated".equals(kind)) {
         return new DocumentEvent.DocumentUpdatedEvent(mapper, event);
      } else if ("DocumentDeleted".equals(kind)) {
         return new DocumentEvent.DocumentDeletedEvent(mapper, event);
      } else if ("DocumentImportCompleted".equals(kind)) {
         return new DocumentEvent.DocumentImportedEvent(mapper, event);
      } else if ("DocumentAdditionalXmlUpdated".equals(kind)) {
         return new DocumentEvent.DocumentAdditionalXmlUpdatedEvent(mapper, event);
      } else if ("DocumentRestored".equals(kind)) {
         return new DocumentEvent.DocumentRestoredEvent(mapper, event);
      }
      assert false: "Unknown document event kind: " + kind + "";
      return new UnhandledEvent(event);
   }

   private Event parseGroupEvent(JsonNode event) throws MissingJsonValue {
      final String kind = event.get("kind").asText();

      if ("UserAddedToGroup".equals(kind)) {
         return new GroupEvent.UserAddedToGroupEvent(mapper, event);
      } else if ("UserRemovedFromGroup".equals(kind)) {
         return new GroupEvent.UserRemovedFromGroupEvent(mapper, event);
      }
      assert false: "Unknown group event kind: " + kind + "";
      return new UnhandledEvent(event);
   }

   /**
    * hasNonNull is false both for an absent key and for an explicit JSON null, so both cases
    * throw. Type mismatches surface from convertValue as IllegalArgumentException, which parse
    * does not turn into a DecodeException.
    */
   public static <T> T getRequiredValue(ObjectMapper objectMapper, JsonNode jsonNode, String key, Class<T> clazz) throws MissingJsonValue {
      if(!jsonNode.hasNonNull(key)) {
         throw new MissingJsonValue("Missing key in websocket event: " + key);
      }
      return objectMapper.convertValue(jsonNode.get(key), clazz);
   }

   /**
    * Also accepts a null node and returns null for it. This covers a missing parent object such as
    * "newMetadata", where json.get has already returned null.
    */
   public static <T> T getOptionalValue(ObjectMapper objectMapper, JsonNode jsonNode, String key, Class<T> clazz) {
      if(jsonNode != null && jsonNode.hasNonNull(key)) {
         return objectMapper.convertValue(jsonNode.get(key), clazz);
      }
      return null;
   }

   /**
    * The events that read their time from JSON all read it from the required key "dateTime".
    */
   public static ZonedDateTime getDateTime(ObjectMapper objectMapper, JsonNode json) throws MissingJsonValue {
      return EventCodec.getRequiredValue(objectMapper, json, "dateTime", ZonedDateTime.class);
   }

   public static class MessageWrapper {
      public final String rawJson;

      @JsonProperty
      public final String kind;

      public final Event event;

      public MessageWrapper(String rawJson, String kind, Event event) {
         this.rawJson = rawJson;
         this.kind = kind;
         this.event = event;
      }

      @Override
      public String toString() {
         return "MessageWrapper{kind='" + kind + "'" + "event='" + event + "'}";
      }
   }

   /**
    * A marker type with no methods, which lets the document, folder and group events and
    * UnhandledEvent share the wrapper's event field.
    */
   public interface Event {

   }


   /**
    * Decoder.Text entry point for each incoming text message; it delegates to parse.
    */
   @Override
   public MessageWrapper decode(String s) throws DecodeException {
      return this.parse(s);
   }

   @Override
   public String encode(MessageWrapper o) throws EncodeException {
      return this.serialize(o);
   }
}
