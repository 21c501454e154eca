/*
 * Collects per-file import errors and turns a batch of them into one DocumentImportException. Each
 * ImportFailure keeps the file, the importer that failed and its exception. throwCombined first
 * rethrows the first failure, in list order, that ErrorReporter.shouldReport accepts or that is a
 * ProOnlyException. Otherwise it builds one HTML-style summary of up to ten failures, with each
 * message's own feedback footer removed and a single footer added at the end.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.List;

class ImportFailure {
    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException exception;
    private final String message;

    ImportFailure(File file, DocumentFileImporter importer, DocumentImportException exception) {
        this.file = file;
        this.importer = importer;
        this.exception = exception;
        // A null exception message is stored as an empty string, so stripFooter can call endsWith
        // without a null check.
        message = exception.getMessage() == null ? "" : exception.getMessage();
    }

    /**
     * Removes one trailing copy of the footer so that a combined message shows the footer only
     * once and not once per failure.
     */
    private static String stripFooter(String message) {
        if(message.endsWith(feedbackFooter)) {
            return message.substring(0, message.length() - feedbackFooter.length());
        } else {
            return message;
        }
    }

    /**
     * An empty list returns without throwing, and every other path ends in a throw. For example,
     * 12 failures give the "first ten" header and ten descriptions. Three failures give the
     * shorter header and three descriptions. One failure gives no header, and its blank lines are
     * kept.
     */
    static void throwCombined(List<ImportFailure> failures) throws DocumentImportException {
        if(failures.isEmpty()) {
            return;
        }

        for (ImportFailure failure : failures) {
            if (ErrorReporter.shouldReport(failure.message)) {
                throw failure.exception;
            }
            if(failure.exception instanceof ProOnlyException){
                throw failure.exception;
            }
        }

        StringBuilder message = new StringBuilder();
        if(failures.size() > 10) {
            message.append(failures.size()).append(" of these files could not be imported.  Error messages from the first ten are listed below:\n\n");
        } else if(failures.size() > 1) {
            message.append(failures.size()).append(" of these files could not be imported:\n\n");
        }
        for (ImportFailure failure : failures.subList(0, Math.min(10, failures.size()))) {
            message.append(failure.describe(failures.size() > 1)).append("\n");
        }
        message.append(feedbackFooter);


        // The original exception is kept as the cause only when there is exactly one failure,
        // since several failures have no single cause.
        throw new DocumentImportException(message.toString(), failures.size() == 1 ? failures.get(0).exception : null);
    }

    /**
     * When the flag is true, as for a multi-failure list, the blank lines between the heading and
     * the message are left out to keep entries compact.
     */
    private String describe(boolean includeHrInMessage) {
        return "<b>Failed to import " + file.getName() + "</b> (" + importer.getFileTypeDescription() + " importer): " + (includeHrInMessage ? "" : "\n\n") + stripFooter(message);
    }

    private static String feedbackFooter = "\n<font size=-1 color=#444444>If you believe this is not a problem with the file(s), but rather, the problem is with the Geneious importer, please send the file and the above error message to us using Help > Send Feedback / Report Bug from the menu.</font>";
}
