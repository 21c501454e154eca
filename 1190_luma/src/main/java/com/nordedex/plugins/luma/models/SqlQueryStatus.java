/*
 * Jackson-bound model of one SQL query job's status as it arrives in a JSON response. Completion
 * is judged only by whether dateCompleted is present, and success only by the status inside the
 * nested ResultData. ResultData can also be filled from a raw JSON string, so a result given as
 * text can be read the same way.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

public class SqlQueryStatus {

    @JsonProperty
    public String applicationName;
    @JsonProperty
    public String dataStoreObjectName;
    @JsonProperty
    public String dateCompleted;
    @JsonProperty
    public String dateCreated;
    @JsonProperty
    public String dateStarted;
    @JsonProperty
    public float durationSeconds;
    @JsonProperty
    public String failureMessage;
    @JsonProperty
    public String id;
    @JsonProperty
    public String jobType;
    @JsonProperty
    public ResultData resultData;
    @JsonProperty
    public String status;
    @JsonProperty
    public String tableName;

    /**
     * The status field must be present, or the object is logged and an IllegalStateException is
     * thrown. Past that check, status is not read: a job with status set but no dateCompleted
     * reports false.
     */
    public boolean isCompleted() {
        if (this.status == null) {
            Logs.warning("No status field set in the responded sqlQuery: " + this);
            throw new IllegalStateException("No status field set in the responded sqlQuery: " + this);
        }
        return this.dateCompleted != null;
    }

    /**
     * A missing resultData gives false rather than an exception, so an unfinished job simply reads
     * as not succeeded.
     */
    public boolean isSucceeded() {
        return this.resultData != null && this.resultData.isSucceeded();
    }

    @Override
    public String toString() {
        // Used in the isCompleted error messages; the nested resultData is printed through its own
        // default toString.
        return "SqlQueryStatus{" +
               "applicationName='" + applicationName + '\'' +
               ", dataStoreObjectName='" + dataStoreObjectName + '\'' +
               ", dateCompleted='" + dateCompleted + '\'' +
               ", dateCreated='" + dateCreated + '\'' +
               ", dateStarted='" + dateStarted + '\'' +
               ", durationSeconds=" + durationSeconds +
               ", failureMessage='" + failureMessage + '\'' +
               ", id='" + id + '\'' +
               ", jobType='" + jobType + '\'' +
               ", resultData=" + resultData +
               ", status='" + status + '\'' +
               ", tableName='" + tableName + '\'' +
               '}';
    }

    /**
     * Unknown keys are ignored, so extra fields in the result JSON don't fail binding.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultData {
        @JsonProperty
        public String status;
        @JsonProperty
        public Integer totalCount;

        /**
         * Exact, case-sensitive match: "SUCCEEDED" gives true, while "succeeded" or null gives
         * false.
         */
        public boolean isSucceeded() {
            return "SUCCEEDED".equals(this.status);
        }

        public ResultData() {}

        /**
         * Fills this instance's fields in place from the JSON text. On malformed input it only
         * logs, leaving status and totalCount null, so isSucceeded then returns false.
         */
        public ResultData(String resultData) {
            try {
                new JsonMapper().readerForUpdating(this).readValue(resultData);
            } catch (JsonProcessingException e) {
                Logs.warning("Convert resultData field to ResultData object error: " +
                             StringUtilities.formatStackTrace(e));
            }
        }
    }
}
