/*
 * While NetworkLog is recording, captures each request and its response for the network log. It
 * records the request's URI, method, headers, formatted body, the caller's stack trace and whether
 * it came from polling code. It records the response's status, headers and pretty-printed body.
 * The two entries are paired by the request context's hashCode. The JSON mapper, printer and XML
 * transformer are static, so they are shared by every instance and request.
 */
package com.nordedex.plugins.cloud.client.nucleus.jerseyfilters;

import com.nordedex.geneious.privateApi.NetworkLog;
import com.nordedex.geneious.privateApi.NetworkLogRequest;
import com.nordedex.geneious.privateApi.NetworkLogResponse;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.cloud.database.WorkflowsCloudService;
import com.nordedex.plugins.cloud.workspace.sync.PollItemSync;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.openapitools.jackson.nullable.JsonNullableModule;

public class NetworkLogFilter implements ClientRequestFilter, ClientResponseFilter {

    /**
     * A request whose call stack contains either of these classes is flagged as a poll.
     */
    private static final List<String> skippedClassNames = List.of(WorkflowsCloudService.synchronizerClassName, PollItemSync.class.getName());

    // Jackson pretty printer
    private static final DefaultPrettyPrinter prettyPrinter;
    /**
     * Writes request entities with eight-space indentation and LF line ends. Null fields are
     * always written, and the JsonNullableModule lets JsonNullable wrappers serialise.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final Transformer xmlTransformer;

    static {
        // Setup pretty printer used by jackson
        DefaultIndenter indenter = new DefaultIndenter("        ", DefaultIndenter.SYS_LF);
        prettyPrinter = new DefaultPrettyPrinter();
        prettyPrinter.indentObjectsWith(indenter);
        prettyPrinter.indentArraysWith(indenter);
        jsonMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
        jsonMapper.registerModule(new JsonNullableModule());

        // Setup transformer used for xml
        final TransformerFactory tf = TransformerFactory.newInstance();
        // Eight spaces here matches the JSON indentation.
        tf.setAttribute("indent-number", 8);
        // Disable access to external DTDs and stylesheets for security
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
        tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        try {
            // A failure to build the transformer is rethrown unchecked from the static
            // initialiser, so the class fails to load.
            xmlTransformer = tf.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
        xmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // When not recording, the request is left untouched, with no stack trace built and no body
        // read.
        if(!NetworkLog.isRecording()) {
            return;
        }

        // The Throwable exists only to capture the calling thread's stack, which shows the code
        // that issued the request.
        Throwable throwable = new Throwable();
        String stackTrace = Throwables.getStackTraceAsString(throwable);

        boolean isPoll = Arrays.stream(throwable.getStackTrace())
                .anyMatch(stackTraceElement -> skippedClassNames.contains(stackTraceElement.getClassName()));

        long requestTime = System.currentTimeMillis();
        String body = null;
        if (requestContext.hasEntity()) {
            try {
                // Multipart bodies are formatted separately because their parts may hold streams,
                // which JSON serialisation cannot show.
                if (requestContext.getEntity() instanceof MultiPart) {
                    body = formatMultiPart((MultiPart)requestContext.getEntity());
                } else {
                    // Ensure that entity is jackson serialized.
                    body = jsonMapper.writer(prettyPrinter).writeValueAsString(requestContext.getEntity());
                }
            } catch (Exception e) {
                // If formatting fails for any reason, the entity's toString is logged instead.
                body = requestContext.getEntity().toString();
            }
        }
        // The context's hashCode is the identifier the response filter reuses, so the log can
        // match the response to this request.
        NetworkLog.logNetworkRequest(new NetworkLogRequest(
                requestContext.hashCode(),
                requestContext.getUri().toString(),
                requestContext.getMethod(),
                stackTrace,
                requestTime,
                body,
                isPoll,
                requestContext.getHeaders()));
    }

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
        if(!NetworkLog.isRecording()) {
            return;
        }

        String body = null;
        if (responseContext.hasEntity()) {
            // -1 stands for an unknown length, whether reported by getLength or caused by its
            // exception, and it falls through to full buffering.
            int responseLength = -1;
            try{
                responseLength = responseContext.getLength();
            }catch(Exception e) {
                Logs.warning("Network Log failed to parse response body responseLength: " + e.getMessage());
            }

            // The limit is 52,428,800 bytes. An 80 MB body, for example, is reported as "80mb" and
            // its stream is not read.
            if(responseLength > 50 * 1024 * 1024) {
                body = String.format("Response body size is %,dmb, which is over 50mb, not loading.", responseLength / (1024 * 1024));
            }else {
                // Reading consumes the entity stream, so it is replaced with an in-memory copy
                // that callers can still read.
                byte[] entity = IOUtils.toByteArray(responseContext.getEntityStream());
                responseContext.setEntityStream(new ByteArrayInputStream(entity));
                // ISO-8859-1 maps every byte to one character, so decoding cannot fail, though
                // non-ASCII text may look garbled.
                body = prettyPrint(new String(entity, StandardCharsets.ISO_8859_1));
            }
        }

        // The timestamp is taken after the body is buffered, so it includes the read time.
        long responseTime = System.currentTimeMillis();
        NetworkLog.logNetworkResponse(new NetworkLogResponse(
                requestContext.hashCode(),
                body,
                responseContext.getStatus(),
                responseContext.getStatusInfo().toString(),
                responseTime,
                responseContext.getHeaders()));
    }

    @Nonnull
    private String formatMultiPart(MultiPart multiPart) throws IOException {
        StringBuilder bodyBuilder = new StringBuilder();
        // Writes a header, then each part's file name in quotes. Only StreamDataBodyPart parts
        // also get their content shown.
        bodyBuilder.append("FORM DATA").append("\n")
                .append("*******************")
                .append("\n").append("\n");
        // print multi part file contents
        for (BodyPart bodyPart : multiPart.getBodyParts()) {
            bodyBuilder.append("\"").append(bodyPart.getContentDisposition().getFileName()).append("\":").append("\n");

            if(bodyPart instanceof StreamDataBodyPart) {
                StreamDataBodyPart streamBodyPart = (StreamDataBodyPart) bodyPart;
                // A stream reporting more than 100000 available bytes is skipped and left unread.
                // available() is only an estimate, so a larger stream may still be read.
                InputStream inputStream = streamBodyPart.getStreamEntity();
                // Avoid logging massive documents.
                if(inputStream.available() > 100000) {
                    bodyBuilder.append("FILE TOO LARGE TOO DISPLAY").append("\n");
                    continue;
                }

                byte[] entity = IOUtils.toByteArray(inputStream);
                // Replace stream as it has been consumed.
                StreamDataBodyPart newPart = streamBodyPart;
                // newPart is the same part object, so setting a fresh stream lets the upload still
                // send the bytes just consumed.
                newPart.setStreamEntity(new ByteArrayInputStream(entity));
                bodyBuilder.append(prettyPrint(new String(entity, StandardCharsets.ISO_8859_1))).append("\n");
            }
        }
        return bodyBuilder.toString();
    }

    /**
     * Attempts to prettyprint data.
     * Will return data unformatted if the input isn't json or xml, or an error occurs.
     * @param body the data to be formatted
     * @return The prettiest data, or unformatted if pretty printing fails.
     */
    private String prettyPrint(String body) {
        try {
            // The format is chosen by the first character only. Text starting with whitespace, or
            // any non-JSON, non-XML text, is returned unchanged.
            if(body.startsWith("{") || body.startsWith("[")) {
                // Parses and rewrites the JSON so the shared eight-space printer sets the layout.
                return jsonMapper.writer(prettyPrinter).writeValueAsString(jsonMapper.readTree(body));
            }else if(body.startsWith("<")) {
                return prettyPrintXml(body);
            }
        } catch (IOException e) {
            // print unformatted
        }
        return body;
    }

    private String prettyPrintXml(String body) throws IOException {
        try {
            //format the XML into display friendly format
            StreamSource source = new StreamSource(new StringReader(body));
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
             // The shared transformer copies the parsed XML into the writer with indentation
             // switched on.
             xmlTransformer.transform(source, result);
             return result.getWriter().toString();
        } catch (Exception ex){
            // Any transform failure becomes an IOException, which prettyPrint catches before
            // falling back to the raw text.
            throw new IOException("Pretty Printing as xml failed");
        }

    }
}
