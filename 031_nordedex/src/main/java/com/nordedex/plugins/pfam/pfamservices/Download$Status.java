package com.nordedex.plugins.pfam.pfamservices;

/**
 * The enum type used to list the stages of downloading the Pfam data files.
 */
public enum Download$Status {
    /**
     * Stages of a Pfam file download, from not started through verification or failure.
     */
    NOT_STARTED,
    WAITING,
    DOWNLOADING,
    FINISHED,
    CANNOT_DOWNLOAD,
    VERIFYING
}
