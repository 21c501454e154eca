/*
 * Base for passes over SAM records. parse rewinds the line reader to its marked position and turns
 * each line into a SamRecord. Records the filter rejects are dropped; the rest are counted on
 * progress and handed to the subclass's process. Read errors surface as IllegalStateException.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

abstract class SamRecordParser {

    protected ImportProgress progress;
    protected RecordFilter filter;

    SamRecordParser(RecordFilter filter, ImportProgress progress) {
        this.progress = progress;
        this.filter = filter;
    }

    abstract void process(SamRecord record) throws DocumentImportException;

    void parseRecord(String line) throws DocumentImportException {
        SamRecord record = new SamRecord(line);
        if(!filter.accept(record)) {
            return;
        }
        progress.increment2();
        process(record);
    }

    abstract static class RecordFilter {
        abstract boolean accept(SamRecord record);
    }

    void parse(SamLineReader lineReader) throws DocumentImportException {
        try {
            // Rewinding first lets several passes reuse one reader.
            lineReader.reset();
            String line;
            while ((line = lineReader.readLine()) != null) {
                parseRecord(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
