/*
 * Packages one failed file import (the file, the importer that tried it and its exception) and
 * merges a list of such failures into a single DocumentImportException. combineErrors first
 * rethrows an original exception unchanged when its message is uninformative or it is a
 * ProOnlyException. Otherwise it builds an HTML message from a count header, one describe() entry
 * per failure and a feedback footer. describe and stripFooter keep each entry short by not
 * doubling the "Failed to import" heading or the footer.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.util.List;

/**
 * Summarizes the errors encountered in a given import by a given importer
 */
class ImportFailureSummary {
    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException exception;
    private final String errorMessage;
    /**
     * Heading for each entry; also checked against the start of the importer's own message so the
     * phrase is not shown twice.
     */
    private static final String failurePrefix = "Failed to import";

    ImportFailureSummary(File file, DocumentFileImporter importer, DocumentImportException exception) {
        this.file = file;
        this.importer = importer;
        this.exception = exception;
        // A null message becomes "" so the later startsWith and endsWith checks never see null;
        // the exception itself must be non-null.
        this.errorMessage = exception.getMessage() == null ? "" : exception.getMessage();
    }

    /**
     * Removes a trailing feedback footer from one entry's message, so a message that already ends
     * with it does not repeat it once combineErrors appends the footer at the very end.
     */
    private static String stripFooter(String errorMessage) {
        if(errorMessage.endsWith(feedbackFooter)) {
            return errorMessage.substring(0, errorMessage.length() - feedbackFooter.length());
        }
        return errorMessage;
    }

    /**
     * An empty list returns normally, so callers can pass their collected failures unconditionally
     * and only get an exception when something failed.
     */
    static void combineErrors(List<ImportFailureSummary> errors) throws DocumentImportException {
        if(errors.isEmpty()) {
            return;
        }
        for (ImportFailureSummary error : errors) {
            // The first failure in list order that is uninformative or pro-only is rethrown as is,
            // and the remaining failures are not reported.
            if (ErrorReporter.isUninformative(error.errorMessage))  {
                throw error.exception;
            } else if(error.exception instanceof ProOnlyException) {
                throw error.exception;
            }
        }
        StringBuilder combinedMessage = new StringBuilder();
        // With 12 failures the header reads "12 of these files could not be imported.  Error
        // messages from the first ten...", with 3 it reads "3 of these files could not be
        // imported:", and a single failure gets no header.
        if(errors.size() > 10) {
            combinedMessage.append(errors.size()).append(" of these files could not be imported.  Error messages from the first ten are listed below:\n\n");
        } else if(errors.size() > 1) {
            combinedMessage.append(errors.size()).append(" of these files could not be imported:\n\n");
        }
        for (ImportFailureSummary error : errors) {
            combinedMessage.append(error.describe(errors.size() > 1)).append("\n");
        }

        // The footer is added once for the whole message; the thrown exception keeps the original
        // as its cause only when there was exactly one failure, otherwise the cause is null.
        combinedMessage.append(feedbackFooter);
        //noinspection ThrowableInstanceNeverThrown
        throw new DocumentImportException(combinedMessage.toString(), errors.size() == 1 ? errors.get(0).exception : null);
    }

    private String describe(boolean multipleFiles)
    {
        StringBuilder desc = new StringBuilder("<b>");
        // When the importer's message already begins with "Failed to import", the heading becomes
        // the generic "Import failure" instead of repeating the phrase with the file name.
        if(errorMessage.startsWith(failurePrefix)) {
            desc.append("Import failure");
        } else {
            desc.append(failurePrefix).append(" ").append(file.getName());
        }

        desc.append("</b> (").append(importer.getFileTypeDescription()).append(" importer): ");
        // For a single failure the message starts two lines below the heading; in a list it
        // follows on the same line.
        return desc.append(multipleFiles ? "" : "\n\n").append(stripFooter(errorMessage)).toString();
    }

    private static String feedbackFooter =
            "\n<font size=-1 color=#444444>If you believe this is not a problem with the file(s), but rather, " +
            "the problem is with the Geneious importer, please send the file and the above error message to us " +
            "using Help > Send Feedback / Report Bug from the menu.</font>";


}
