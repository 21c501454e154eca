package com.nordedex.geneious.usagetracking;

import com.nordedex.geneious.publicapi.documents.DocumentField;

import org.apache.log4j.Logger;

/**
 * The usage log and what goes into it. Usage is logged to local files only (see
 * {@link com.nordedex.geneious.common.usage.logging.UsageLogManager}).
 */
public final class UsageTrackingConstants {
    /** The name of the log4j logger that usage events are written to. */
    public static final String LOGGER_NAME = "com.nordedex.geneious.usageTracking";

    /** The codes of the document fields written to the usage log for each document an operation runs on. */
    public static final String[] LOGGED_FIELD_CODES = {
            DocumentField.SEQUENCE_LENGTH.getCode(),
            DocumentField.SEQUENCE_COUNT.getCode(),
            DocumentField.NUCLEOTIDE_SEQUENCE_COUNT.getCode(),
            DocumentField.PROTEIN_SEQUENCE_COUNT.getCode()
    };

    private UsageTrackingConstants() {
    }

    public static Logger getLogger() {
        return Logger.getLogger(LOGGER_NAME);
    }

    public static Logger getUsageLogger() {
        return getLogger();
    }
}
