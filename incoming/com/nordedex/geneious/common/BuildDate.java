package com.nordedex.geneious.common;

import java.text.ParseException;
import java.util.Date;

/**
 * The date this version was built.
 */
public final class BuildDate {
    private BuildDate() {
    }

    /**
     * @throws ParseException if the recorded build date cannot be read
     */
    public static Date getDate() throws ParseException {
        return VersionChecks.getBuildDate();
    }
}
