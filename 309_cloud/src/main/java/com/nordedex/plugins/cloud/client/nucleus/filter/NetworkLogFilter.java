/*
 * When network recording is on, logs each request with its URI, method, headers, caller stack,
 * time and pretty-printed JSON body, and each response with its status, headers, time and body.
 * Request and response entries carry the same request context hashCode so they can be paired. When
 * recording is off, both filters return at once and leave the message untouched.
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

public class NetworkLogFilter implements ClientRequestFilter, ClientResponseFilter  {
    private static final DefaultPrettyPrinter PRETTY_PRINTER;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Objects and arrays are indented eight spaces with LF line ends. ALWAYS inclusion keeps
        // null fields visible, and the JsonNullable module lets generated model fields wrapped in
        // JsonNullable serialise.
        DefaultIndenter indenter = new DefaultIndenter("        ", DefaultIndenter.SYS_LF);
        PRETTY_PRINTER = new DefaultPrettyPrinter();
        PRETTY_PRINTER.indentObjectsWith(indenter);
        PRETTY_PRINTER.indentArraysWith(indenter);
        MAPPER.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        MAPPER.registerModule(new JsonNullableModule());
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        if (!NetworkLog.isRecording()) {
            return;
        }

        // A new Throwable captures the current thread's stack without throwing, showing which code
        // sent the request.
        String callStack = Throwables.getStackTraceAsString(new Throwable());
        long requestTimeMillis = System.currentTimeMillis();
        String entityString = null;
        if(requestContext.hasEntity()) {
            try {
                // Entities that Jackson cannot serialise are logged through their toString
                // instead.
                entityString = MAPPER.writer(PRETTY_PRINTER).writeValueAsString(requestContext.getEntity());
            } catch (Exception ignored) {
                entityString = requestContext.getEntity().toString();
            }
        }
        NetworkLog.logNetworkRequest(new NetworkLogRequest(requestContext.hashCode(), requestContext.getUri().toString(), requestContext.getMethod(), callStack, requestTimeMillis, entityString, requestContext.getHeaders()));
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        if (!NetworkLog.isRecording()) {
            return;
        }

        String entity = null;
        try {
            if(responseContext.hasEntity()) {
                // The body is fully buffered and the stream replaced with a byte copy, so readers
                // after this filter still get the whole body.
                byte[] entityBytes = IOUtils.toByteArray(responseContext.getEntityStream());
                responseContext.setEntityStream(new ByteArrayInputStream(entityBytes));
                // ISO-8859-1 maps every byte to one character, so decoding cannot fail. If the
                // text is not JSON, readTree throws, and the raw text set here is what gets
                // logged.
                entity = new String(entityBytes, StandardCharsets.ISO_8859_1);
                JsonNode jsonNode = MAPPER.readTree(entity);
                entity = MAPPER.writer(PRETTY_PRINTER).writeValueAsString(jsonNode);
            }
        } catch (IOException ignored) {}
        long responseTimeMillis = System.currentTimeMillis();
        NetworkLog.logNetworkResponse(new NetworkLogResponse(requestContext.hashCode(), entity, responseContext.getStatus(), responseContext.getStatusInfo().toString(), responseTimeMillis, responseContext.getHeaders()));
    }
}
