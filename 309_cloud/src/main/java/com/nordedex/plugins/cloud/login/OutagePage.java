/*
 * Reads a maintenance status document from a URL and tells whether an outage is happening now. The
 * URL is resolved once in the constructor, and a missing or invalid one leaves it null, in which
 * case getStatus returns the shared no-outage status. getStatus keeps the last status it fetched
 * while that status is active and fetches again otherwise, so repeated calls during an outage do
 * not download it again. Any failure to read or parse also falls back to the no-outage status.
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

public class OutagePage {
    private final URL url;
    /**
     * Shared by all instances and configured once in the static block.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private OutageStatus cachedStatus;
    private static OutageStatus noOutage;

    static {
        // Extra JSON fields are ignored and unknown enum values become null, so new fields in the
        // status document do not break parsing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

        // Overrides both methods, so this fallback needs no start or end time and is never active.
        noOutage = new OutageStatus() {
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

    public OutagePage(String urlStr) {
        // A null string leads to a null URL. URI.create throws IllegalArgumentException on bad
        // syntax, which the warning in the other constructor does not cover.
        this(urlStr == null ? null : URI.create(urlStr));
    }

    public OutagePage(URI uri) {
        URL url = null;

        try {
            if(uri != null) {
                url = uri.toURL();
            }
        } catch (MalformedURLException e) {
            Logs.warning("Invalid URL for Outage page.\n"+ StringUtilities.formatStackTrace(e));
        }

        this.url = url;
    }

    public OutageStatus getStatus() {
        try {
            if (url == null) {
                Logs.warning("Url to Maintenance Page is null");
                return noOutage;
            }
            // A cached status that is still active is reused. An absent or inactive one causes a
            // fresh download, so a new outage or the end of one shows up on the next call.
            if (cachedStatus == null || !cachedStatus.isActive()) {
                cachedStatus = objectMapper.readValue(url, OutageStatus.class);
            }
            return cachedStatus;
        } catch(IOException | RuntimeException e) {
            Logs.warning("Cloud: Failed to load Outage page: " + url);
            return noOutage;
        }
    }

    /**
     * Only 500, 502, 503, 504 and 0 count as server failures; for example, 404 gives false.
     */
    public static boolean isServerErrorCode(int code) {
        return code == 500 || // Internal Server Error
                code == 502 || // Bad Gateway
                code == 503 || // Service Unavailable
                code == 504 || // Gateway Timeout
                code == 0; // Site Not Found etc.
    }

    /**
     * Filled by Jackson from the status JSON through the annotated setters, which take times as
     * epoch seconds.
     */
    public static class OutageStatus {

        public final static String PLANNED_MAINTENANCE_MESSAGE = "Geneious Cloud is down for planned maintenance";

        private Instant startTime;
        private Instant endTime;
        private String message;

        OutageStatus() {}

        OutageStatus(long startTime, long endTime, String message) {
            this.startTime = Instant.ofEpochSecond(startTime);
            this.endTime = Instant.ofEpochSecond(endTime);
            this.message = message;
        }

        @JsonProperty("endTime")
        public void setEndTime(long endTime) {
            this.endTime = Instant.ofEpochSecond(endTime);
        }

        @JsonProperty("startTime")
        public void setStartTime(long startTime) {
            this.startTime = Instant.ofEpochSecond(startTime);
        }

        @JsonProperty("message")
        public void setMessage(String message) {
            this.message = message;
        }

        @JsonIgnore
        public boolean isActive() {
            try {
                Instant now = Instant.now();
                return startTime.isBefore(now) && now.isBefore(endTime);
            } catch(DateTimeException e) {
                Logs.info("Cloud: error Getting outage times");
                return false;
            }
        }

        /**
         * Day, full month name, year and 24-hour time; getDescription applies it in the system
         * default time zone.
         */
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMMM yyyy HH:mm:ss");
        @JsonIgnore
        public String getDescription() {
            String endTimeStr = endTime.atZone(ZoneId.systemDefault()).format(formatter);
            String startTimeStr = startTime.atZone(ZoneId.systemDefault()).format(formatter);

            return String.format(
                    "Geneious Cloud is down for planned maintenance from %s to %s.",
                    startTimeStr,
                    endTimeStr);
        }
    }
}
