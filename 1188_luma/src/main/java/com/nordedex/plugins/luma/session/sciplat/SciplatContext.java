/*
 * Decodes a Base64 header value into JSON and extracts the uc member's id, email, isInternal flag
 * and permissions into final fields, keeping the original encoded string so it can be resent as a
 * request header. Every malformed or incomplete input is reported as IllegalArgumentException.
 */
package com.nordedex.plugins.luma.session.sciplat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SciplatContext {
    public final String userId;
    public final String email;
    public final boolean internalUser;
    public final List<String> permissions;
    public final String encodedContext;

    public SciplatContext(String encodedContext) {
        this.encodedContext = encodedContext;

        final JsonNode json;
        try {
            // Uses the basic Base64 alphabet; invalid characters throw IllegalArgumentException,
            // which is rewrapped below together with JSON syntax errors.
            final String decoded = new String(Base64.getDecoder().decode(encodedContext), StandardCharsets.UTF_8);
            json = new ObjectMapper().readTree(decoded);
        } catch (IllegalArgumentException | JsonProcessingException e) {
            throw new IllegalArgumentException("x-sciplat-context header is not valid Base64-encoded JSON", e);
        }

        final JsonNode userContext = json.get("uc");
        // A top-level JSON array or scalar has no uc member, so it is rejected here, as is an
        // explicit JSON null.
        if (userContext == null || userContext.isNull()) {
            throw new IllegalArgumentException("x-sciplat-context header is missing the required user context (uc)");
        }

        this.userId = readRequiredField(userContext, "id");
        this.email = readRequiredField(userContext, "email");
        // An absent isInternal yields false rather than failing.
        this.internalUser = userContext.path("isInternal").asBoolean(false);

        final List<String> permissionsList = new ArrayList<>();
        final JsonNode permissionsNode = userContext.get("permissions");
        // A missing or non-array permissions value gives an empty list; each element is converted
        // with asText, and copyOf makes the list unmodifiable.
        if (permissionsNode != null && permissionsNode.isArray()) {
            permissionsNode.forEach(permission -> permissionsList.add(permission.asText()));
        }
        this.permissions = List.copyOf(permissionsList);
    }

    private static String readRequiredField(JsonNode userContext, String fieldName) {
        final JsonNode field = userContext.get(fieldName);
        if (field == null || field.isNull()) {
            throw new IllegalArgumentException("x-sciplat-context header is missing the required user context field '" + fieldName + "'");
        }
        return field.asText();
    }
}
