/*
 * Records requests and responses in the network log while recording is on. On the request side it
 * captures the URI, method, headers, the caller's stack trace and the body rendered as pretty
 * JSON. On the response side it reads the whole body and puts an equivalent stream back for later
 * readers. Bodies under 10000 bytes are reformatted as pretty JSON; larger ones are replaced by a
 * short message in the log only. Both entries use the request context's hashCode, which pairs a
 * response with its request.
 */
package com.nordedex.plugins.cloud.client.nucleus.filter;

import com.nordedex.geneious.privateApi.NetworkLog;
import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

import org.apache.commons.io.IOUtils;
import org.openapitools.jackson.nullable.JsonNullableModule;

public class NetworkLogFilter implements ClientRequestFilter, ClientResponseFilter {
    /**
     * One shared mapper and printer serve all requests; the printer indents nested objects and
     * arrays.
     */
    private static final DefaultPrettyPrinter prettyPrinter;
    private static final ObjectMapper objectMapper;

    static {
        objectMapper = new ObjectMapper();
        // Each nesting level is indented by eight spaces, and lines end with a bare line feed.
        DefaultIndenter indent = new DefaultIndenter("        ", DefaultIndenter.SYS_LF);
        prettyPrinter = new DefaultPrettyPrinter();
        prettyPrinter.indentObjectsWith(indent);
        prettyPrinter.indentArraysWith(indent);

        // Null fields are written rather than omitted, and the JsonNullable module lets wrapped
        // optional fields serialise.
        objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        objectMapper.registerModule(new JsonNullableModule());
    }

    @Override
    public void filter(ClientRequestContext req) throws IOException {
        if (!NetworkLog.isRecording()) {
            return;
        }
        // A fresh Throwable captures where the request was made; it is never thrown.
        String stackTrace = Throwables.getStackTraceAsString(new Throwable());

        final long timestampMillis = System.currentTimeMillis();
        String requestJson = null;
        if (req.hasEntity()) {
            try {
                requestJson = objectMapper.writer(prettyPrinter).writeValueAsString(req.getEntity());
            } catch (Exception e) {
                // If the entity cannot be serialised as JSON, its toString form is logged instead.
                requestJson = req.getEntity().toString();
            }
        }
        NetworkLog.logNetworkRequest(new NetworkLogRequest(req.hashCode(),
                req.getUri().toString(), req.getMethod(), stackTrace, timestampMillis, requestJson, req.getHeaders()));
    }

    @Override
    public void filter(ClientRequestContext req, ClientResponseContext res) throws IOException {
        if (!NetworkLog.isRecording()) {
            return;
        }
        String responseJson;
        try {
            if (res.hasEntity()) {
                // The body is read completely and replaced with an in-memory copy, so later
                // readers see the same bytes.
                byte[] bytes = IOUtils.toByteArray(res.getEntityStream());
                res.setEntityStream(new ByteArrayInputStream(bytes));
                // Only the logged text is limited; a 10000-byte body shows the size message but is
                // still passed on in full.
                if (bytes.length < 10000) {
                    // ISO-8859-1 maps each byte to exactly one character, so decoding never fails.
                    // Multi-byte text may look garbled in the log.
                    String bodyStr = new String(bytes, StandardCharsets.ISO_8859_1);

                    // A non-JSON body makes readTree throw, and the log then reads "Failed to
                    // load:" followed by the parser message.
                    JsonNode jsonNode = objectMapper.readTree(bodyStr);
                    responseJson = objectMapper.writer(prettyPrinter).writeValueAsString(jsonNode);
                } else {
                    responseJson = "Response body too large to show.";
                }
            } else {
                responseJson = null;
            }
        } catch (IOException e) {
            responseJson = "Failed to load: " + e.getMessage();
        }

        // The timestamp is taken after the body has been read, so it includes the time spent
        // reading it.
        final long timestampMillis = System.currentTimeMillis();
        NetworkLog.logNetworkResponse(new NetworkLogResponse(req.hashCode(), responseJson,
                res.getStatus(), res.getStatusInfo().toString(), timestampMillis, res.getHeaders()));
    }
}
