/*
 * Keeps the log records this logger received in the last ten seconds and notifies registered
 * listeners whenever a SEVERE record is logged. Each logged record is passed to the normal Logger
 * handling, appended, and then records at or beyond the time window are dropped from the front.
 */
package com.nordedex.geneious.common.talkback.client;

import com.nordedex.utilities.CompositeListener;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.virion.jam.util.SimpleListener;

/**
 * Stores a history of LogRecords, and fires changed events on severe records.
 */
public class LoggerWithHistory extends Logger {
    private long historyDurationMillis = 10000;
    private List<LogRecord> recordHistory = new LinkedList<LogRecord>();
    private CompositeListener listeners = new CompositeListener();


    public LoggerWithHistory(String name, String resourceBundleName) {
        super(name, resourceBundleName);
    }

    void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public int getRecordHistorySize() {
        pruneOldRecords();
        return recordHistory.size();
    }

    public final void clearHistory() {
        recordHistory.clear();
    }

    public List<LogRecord> getRecordHistory() {
        pruneOldRecords();
        // Returns a copy, so callers can iterate it while later logging changes the history.
        return new LinkedList<LogRecord>(recordHistory);
    }

    /**
     * Removes only from the front, so it relies on records being appended in timestamp order; a
     * record exactly historyDurationMillis old is removed.
     */
    private void pruneOldRecords() {
        long pruneToMillis = System.currentTimeMillis() - historyDurationMillis;
        while (!recordHistory.isEmpty() &&
                recordHistory.get(0).getMillis() <= pruneToMillis) {
            recordHistory.remove(0);
        }
    }

    @Override
    public synchronized void log(LogRecord record) {

        super.log(record);

        recordHistory.add(record);
        pruneOldRecords();
        // Only a level equal to SEVERE fires listeners, and by then the record is already in the
        // history.
        if (record.getLevel().equals(Level.SEVERE)) {
            listeners.objectChanged();
        }
    }
}
