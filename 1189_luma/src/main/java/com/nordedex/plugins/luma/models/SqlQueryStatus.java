/*
 * Holds the fields of a SQL query job, with its result summary nested in ResultData. Completion is
 * judged by a non-null dateCompleted, success by ResultData's status being exactly SUCCEEDED, and
 * isCompleted requires the top-level status to be set.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.json.JsonMapper;

public class SqlQueryStatus {
    public String applicationName;
    public String dataStoreObjectName;

    public String dateCompleted;
    public String dateCreated;
    public String dateStarted;

    public float durationSeconds;

    public String failureMessage;

    /**
     * <p>
     * The id of this query job.
     * </p>
     */

    public String id;

    /**
     * <p>
     * The job type.
     * </p>
     */
    public String jobType;

    public ResultData resultData;

    /**
     * <p>
     * The status of this query job; may not have a value before one has been assigned.
     * </p>
     */
    public String status;
    public String tableName;

    /**
     * Unknown JSON properties are skipped when reading ResultData, so only status and totalCount
     * are filled.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultData {

        public String status;

        public Integer totalCount;

        public boolean isSucceeded() {
            return "SUCCEEDED".equals(status);
        }

        public ResultData() { // For Jackson deserialise
        }

        /**
         * Fills this object from a JSON string using a new JsonMapper; on invalid JSON the error
         * is logged and the fields stay null.
         */
        public ResultData(String resultData) {
            try {
                new JsonMapper().readerForUpdating(this).readValue(resultData);
            } catch (JsonProcessingException e) {
                Logs.warning("Convert resultData field to ResultData object error: " + StringUtilities.formatStackTrace(e));
            }
        }
    }

    /**
     * Throws IllegalStateException, after logging, when status is missing; otherwise the answer
     * depends only on dateCompleted, not on the status value.
     */
    public boolean isCompleted() {
        if (status == null) {
            Logs.warning("No status field set in the responded sqlQuery: " + this);
            throw new IllegalStateException("No status field set in the responded sqlQuery: " + this);
        }
        return dateCompleted != null;
    }

    /**
     * False when resultData is absent or its status is any value other than SUCCEEDED, compared
     * case-sensitively.
     */
    public boolean isSucceeded() {
        return resultData != null && resultData.isSucceeded();
    }

    @Override
    public String toString() {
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
}
