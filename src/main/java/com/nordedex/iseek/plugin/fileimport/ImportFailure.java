/*
 * Records one failed import (file, importer, exception) and works out its message when it is
 * constructed. throwCombined turns a list of these into one DocumentImportException. Unrecoverable
 * messages, ProOnlyException and out-of-disk-space failures are rethrown on their own, and the
 * first such entry in list order wins. Otherwise an HTML summary of at most ten failures is
 * thrown, built by describe and escapeHtml and ending with the help note.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.plugin.ProOnlyException;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class ImportFailure {

    private final File file;
    private final DocumentFileImporter importer;
    private final DocumentImportException exception;
    private final String message;

    ImportFailure(File file, DocumentFileImporter importer, DocumentImportException exception) {
        this.file = file;
        this.importer = importer;
        this.exception = exception;

        // Message sources in order: the exception's message, then the cause's message, then the
        // cause's simple class name, then "". The assertions flag the last two cases when
        // assertions are enabled.
        if (exception.getMessage() != null) {
            message = exception.getMessage();
        } else {
            Throwable cause = exception.getCause();
            if (cause != null) {
                if (cause.getMessage() != null) {
                    message = cause.getMessage();
                } else {
                    assert false : "DocumentImportException with no message";
                    message = cause.getClass().getSimpleName();
                }
            } else {
                assert false : "DocumentImportException with no message";
                message = "";
            }
        }
    }

    /**
     * The trailing help note is removed from each entry, so the combined message carries it once,
     * at the end.
     */
    private static String stripHelpNote(String message) {
        if(message.endsWith(HELP_NOTE)) {
            return message.substring(0, message.length() - HELP_NOTE.length());
        }
        return message;
    }

    /**
     * Throws an exception summarising the specified import failures. Does nothing if there are none.
     * @param failures the failures to collate
     * @throws DocumentImportException DocumentImportException summarising the specified import failures.
     */
    static void throwCombined(final List<ImportFailure> failures) throws DocumentImportException {
        if (failures.isEmpty()) {
            return;
        }
        // Special cases are checked entry by entry, so earlier ordinary failures may already have
        // logged their extension before a later entry is rethrown.
        for (ImportFailure d : failures) {
            if(ErrorUtilities.isUnrecoverableMessage(d.message)) {
                throw d.exception;
            }
            if(d.exception instanceof ProOnlyException) {
                throw d.exception;
            }
            if(ErrorUtilities.isOutOfDiskSpace(d.exception)) {
                throw new DocumentImportException("Out of disk space", d.exception);
            }

            UsageTrackingConstants.getLogger().warn("failedToImportExtension=" + FileUtilities.getFileNameExtension(d.file));
        }

        StringBuilder message = new StringBuilder();

        StringBuilder allFiles = new StringBuilder();

        List<ImportFailure> toPrint = failures;
        // With 15 failures, the header reads "15 of these files...", the first ten are described
        // and all 15 names follow the help note. With 2, both are listed under "2 of these
        // files...". A single failure gets no header.
        if (failures.size() > 10) {
            allFiles.append("\n\nAll failing files:\n").append(StringUtils.join(failures.stream().map(e -> e.file.getName()).toArray(), ", "));
            message.append(failures.size()).append(" of these files could not be imported.  " +
                    "Error messages from the first ten are listed below:\n\n");
            toPrint = toPrint.subList(0, 10);
        }else if(failures.size() > 1) {
            message.append(failures.size()).append(" of these files could not be imported:\n\n");
        }
        for (ImportFailure d : toPrint) {
            // With several failures no leading "\n\n" is added, while a lone failure gets two line
            // breaks before its message.
            message.append(d.describe(failures.size() > 1)).append("\n");
        }
        message.append(HELP_NOTE);
        // The original exception is kept as the cause only when there is one failure.
        throw new DocumentImportException(message.toString() + allFiles.toString(), failures.size() == 1 ? failures.get(0).exception : null);
    }

    private String describe(boolean addSeparator) {
        StringBuilder out = new StringBuilder("<b>");
        // A message that already starts with "Failed to import" gets the generic heading "Import
        // failure", so the phrase is not repeated; otherwise the heading names the file.
        if(message.startsWith(FAILED_IMPORT_PREFIX)) {
            out.append("Import failure");
        }else {
            out.append(FAILED_IMPORT_PREFIX).append(" ").append(file.getName());
        }

        // Only the message text is escaped, not the bold heading or the importer description.
        return out.append("</b> (").append(importer.getFileTypeDescription()).append(" importer): ").append(
                escapeHtml((addSeparator ? "" : "\n\n") + stripHelpNote(message))).toString();
    }

    private static final String FAILED_IMPORT_PREFIX = "Failed to import";
    /**
     * Contains HTML markup and is appended without escaping.
     */
    private static final String HELP_NOTE = "\n<span style=\"font-size:90%; color:#444444\">" +
                    "If you believe this is not a problem with the file(s), but rather, " +
                    "the problem is with the Geneious importer, please send the file and the above error message to us using Help > Contact Support from the menu." +
                    "</span>";

    private static String escapeHtml(String s) {
        // The angle brackets are escaped before newlines become <br>, so the inserted tags stay
        // intact.
        return s.replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br>");
    }

}
