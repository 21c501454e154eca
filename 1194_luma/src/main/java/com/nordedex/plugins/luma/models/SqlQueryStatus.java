/*
 * Status record of a server-side SQL job, with timestamps, ids, a failure message and a nested
 * ResultData. isCompleted and isSucceeded answer two separate questions. Completion depends only
 * on dateCompleted being set. Success depends only on resultData's own status being SUCCEEDED.
 * toString renders every field, and isCompleted puts that text into its warning and exception.
 */
package com.nordedex.plugins.luma.models;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.json.JsonMapper;

public class SqlQueryStatus {

    public String applicationName;
    public String dataStoreObjectName;
    public String dateCompleted;
    public String dateCreated;
    public String dateStarted;
    public float durationSeconds;
    public String failureMessage;
    public String id;
    public String jobType;
    public ResultData resultData;
    public String status;
    public String tableName;

    /**
     * A null status is an error: it is logged and then thrown as IllegalStateException. Once
     * status is present, its value is not consulted, and any non-null dateCompleted means
     * completed.
     */
    public boolean isCompleted() {
        if (status == null) {
            Logs.warning("No status field set in the responded sqlQuery: " + this);
            throw new IllegalStateException("No status field set in the responded sqlQuery: " + this);
        } else {
            return dateCompleted != null;
        }
    }

    /**
     * False when resultData is null, so a completed job without result data is not a success.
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

    /**
     * Extra properties are ignored. The String constructor lets resultData arrive as a string
     * holding JSON, and the no-arg one lets it arrive as an object.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultData {

        public String status;

        public Integer totalCount;


        /**
         * Parses the text into this object with a fresh JsonMapper. Any exception is logged and
         * leaves status and totalCount null.
         */
        public ResultData(String resultData) {
            try {
                // Refresh/Copy the properties of the existing object
                new JsonMapper().readerForUpdating(this).readValue(resultData);
            } catch (Exception e) {
                e.printStackTrace();
                Logs.warning("Convert resultData field to ResultData object error: " + e.getMessage());
            }
        }

        public ResultData() {

        }

        public boolean isSucceeded() {
            return "SUCCEEDED".equals(status);
        }
    }

}
