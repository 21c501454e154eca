/*
 * Reads the claims an API key session needs from the key itself, which must be a JWT. The middle
 * dot-separated segment is base64url-decoded and parsed as JSON, and sid, email and dmc.uc.id are
 * copied into final fields. A token with fewer than two segments, an undecodable payload, or a
 * claim that is absent or JSON null raises IllegalArgumentException. Malformed JSON surfaces as
 * JsonProcessingException instead.
 */
package com.nordedex.plugins.luma.session.apikey;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Extracts the claims needed to use an API key from the payload of its JWT.
 * Throws IllegalArgumentException if the key is not a valid JWT or a required claim is missing.
 */
public class ApiKeyClaims {
    public final String token;
    public final String sessionId;
    public final String email;
    public final String userId;

    public ApiKeyClaims(String token) throws JsonProcessingException {
        this.token = token;
        // For "h.p.s" the split gives three parts and parts[1] is the payload; a token with no dot
        // gives one part and is rejected.
        var parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("API key is not a valid JWT");
        }
        JsonNode root;
        try {
            var payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            root = new ObjectMapper().readTree(payload);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("API key is not a valid JWT", e);
        }

        this.sessionId = readClaim(root, "sid");
        this.email     = readClaim(root, "email");

        // Each step tolerates an absent parent, so a missing dmc or uc ends in the same
        // missing-claims error as a missing id.
        JsonNode dmc = root.get("dmc");
        JsonNode uc = dmc == null ? null : dmc.get("uc");
        JsonNode id = uc == null ? null : uc.get("id");
        if (id == null || id.isNull()) {
            throw new IllegalArgumentException("API key is missing required claims");
        }
        this.userId = id.asText();
    }

    private static String readClaim(JsonNode root, String claimName) {
        JsonNode node = root.get(claimName);
        if (node == null || node.isNull()) {
            throw new IllegalArgumentException("API key is missing required claims");
        }
        return node.asText();
    }
}
