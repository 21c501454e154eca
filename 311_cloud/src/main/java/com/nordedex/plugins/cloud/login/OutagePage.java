/*
 * Fetches a JSON maintenance notice from a URL with Jackson and reports whether an outage is
 * active now. getOutage maps the document into Maintenance, whose setters turn epoch-second start
 * and end times into Instants. A fetched notice is cached while it is active and fetched again
 * otherwise. A missing URL or a failed read returns NO_OUTAGE, which is never active, so getOutage
 * does not return null.
 */
package com.nordedex.plugins.cloud.login;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Reads an outage notice as a json file from the given URL.
 * The json looks like this:
 * <pre>
 * {
 * "message" : "...",
 * "startTime" : "1489721768",
 * "endTime" : "1489808168"
 * }
 * </pre>
 */
public class OutagePage {

    private final URL url;
    private static final ObjectMapper MAPPER;
    private Maintenance cachedOutage; // Nullable
    private static Maintenance NO_OUTAGE; // Not Nullable

    static {
        MAPPER = new ObjectMapper();
        // Extra JSON fields and unknown enum values are ignored instead of failing the read.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
        // Overrides both methods so the null start and end times of this instance are never read.
        NO_OUTAGE = new Maintenance() {
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public String getDescription() {
                return "";
            }
        };
    }

    public OutagePage(URI uri) {
        // An invalid URI leaves url null after logging, and every later getOutage call then
        // returns NO_OUTAGE.
        URL url = null;
        try {
            url = uri.toURL();
        } catch (MalformedURLException e) {
            Logs.warning("Invalid URL for Outage page.\n" + StringUtilities.formatStackTrace(e));
        }
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public Maintenance getOutage() {
        try {
            if (url == null) {
                Logs.warning("Url to Maintenance Page is null");
                return NO_OUTAGE;
            }
            // A notice is fetched again when nothing is cached or the cached one is not active, so
            // an expired notice is reloaded on every call. An active one is reused until it ends.
            if (cachedOutage == null || !cachedOutage.isActive()) {
                cachedOutage = MAPPER.readValue(url, Maintenance.class);
            }
            return cachedOutage;
        } catch (IOException | RuntimeException e) {
            Logs.warning("Cloud: Failed to load Outage page: " + url);
            return NO_OUTAGE;
        }
    }

    public static boolean isServerErrorCode(int errorCode) {
        // Counts the HTTP 500, 502, 503 and 504 statuses, and also 0, as server errors.
        return errorCode == 500 || errorCode == 502 || errorCode == 503 || errorCode == 504 || errorCode == 0;
    }

    public static class Maintenance {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMMM yyyy HH:mm:ss");

        public static final String DEFAULT_MESSAGE = "Geneious Cloud is down for planned maintenance";

        private String message;
        private Instant startTime;
        private Instant endTime;

        // Zero arg constructor is needed for Jackson JSON marshalling
        @SuppressWarnings("unused") // Used via reflection
        Maintenance() { }

        /**
         * start and end are epoch seconds, converted in the same way as by the Jackson setters.
         */
        Maintenance(long start, long end, String message) {
            startTime = Instant.ofEpochSecond(start);
            endTime = Instant.ofEpochSecond(end);
            this.message = message;
        }

        @JsonProperty("endTime")
        @SuppressWarnings("unused") // Used via reflection
        public void setEndTime(long endTimeSeconds) {
            endTime = Instant.ofEpochSecond(endTimeSeconds);
        }

        @JsonProperty("startTime")
        @SuppressWarnings("unused") // Used via reflection
        public void setStartTime(long startTimeSeconds) {
            startTime = Instant.ofEpochSecond(startTimeSeconds);
        }

        @JsonProperty("message")
        @SuppressWarnings("unused") // Used via reflection
        public void setMessage(String message) {
            this.message = message;
        }

        @JsonIgnore
        public boolean isActive() {
            try {
                Instant now = Instant.now();
                // Both bounds are strict. With start 100 and end 200, now 150 is active, but now
                // exactly 100 or 200 is not.
                return startTime.isBefore(now) && now.isBefore(endTime);
            } catch (DateTimeException e) {
                Logs.info("Cloud: error Getting outage times");
                return false;
            }
        }

        @JsonIgnore
        public String getDescription() {
            // Formats in the system default time zone with the day, month name, year and time
            // pattern. The stored message is not used here.
            String end = endTime.atZone(ZoneId.systemDefault()).format(formatter);
            String start = startTime.atZone(ZoneId.systemDefault()).format(formatter);
            return String.format("Geneious Cloud is down for planned maintenance from %s to %s.", start, end);
        }
    }
}
