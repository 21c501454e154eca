/*
 * Collects formatting error messages. The first ten are kept in memory, and from the eleventh on
 * every message is written to a temporary .err file instead. After that switch the in-memory list
 * gains one last line naming the log file, so getLogText shows ten errors plus that pointer. The
 * first IOException is kept: it makes every later addError return false, and closeLog throws it
 * again after closing the file, so closeLog is also what flushes the log.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

class FormatDbErrorLog {
    private List<String> messages = new ArrayList<String>();
    private Writer logWriter = null;
    private IOException writeError = null;

    boolean addError(String errorLogEntry) {
        if(writeError != null) return false;
        // While no file is open, entries one to ten stay in the list. The eleventh opens the file
        // and writes the ten earlier entries and itself into it.
        if(logWriter == null) {
            if(messages.size() < 10) {
                messages.add(errorLogEntry);
                return true;
            }
            File file;
            try {
                file = FileUtilities.createTempFile("formatdb", ".err", false);
                logWriter = new BufferedWriter(new FileWriter(file));
                for(String alreadyInList : messages) {
                    if(!writeToLog(alreadyInList)) {
                        return false;
                    }
                }
                writeToLog(errorLogEntry);
                messages.add("Too many errors to report.  Full log in " + file.getPath());
                return true;
            } catch (IOException e) {
                writeError = e;
                return false;
            }
        }
        return writeToLog(errorLogEntry);
    }

    private boolean writeToLog(String errorLogEntry) {
        try {
            logWriter.write(errorLogEntry + "\n");
        } catch (IOException e) {
            writeError = e;
            return false;
        }
        return true;
    }

    String getLogText() {
        return StringUtilities.join("\n", messages);
    }

    boolean hasNoErrors() {
        return messages.isEmpty();
    }

    void closeLog() throws IOException {
        if(logWriter != null) {
            logWriter.close();
        }
        if(writeError != null) {
            throw writeError;
        }
    }
}
