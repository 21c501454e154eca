package com.nordedex.geneious.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Describes exceptions as text.
 */
public final class ThrowableUtilities {
    private ThrowableUtilities() {
    }

    /**
     * @return the exception with its message and full stack trace, including its causes
     */
    public static String getDetails(Throwable throwable) {
        StringWriter details = new StringWriter();
        PrintWriter writer = new PrintWriter(details);
        throwable.printStackTrace(writer);
        writer.flush();
        return details.toString();
    }
}
