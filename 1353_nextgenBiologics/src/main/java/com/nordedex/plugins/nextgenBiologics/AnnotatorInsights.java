package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.DebugSettings;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.slf4j.LoggerFactory;

/**
 * Collects data while the annotator is running, for
 * presentation in the final output document.
 *
 * Messages of all kinds are added to the UI interface along the way.
 */
public class AnnotatorInsights {
    private final ProgressListener progressListener;
    private final long startNanos;
    private final long minDurationMillis;
    private final String label;

    private static class DurationEntry {
        long startNanos;
        long durationNanos;
        String path;

        /**
         * A zero or negative duration is rejected, so recordDuration skips zero-length steps
         * before building one.
         */
        public DurationEntry(long startNanos, long durationNanos, String path) {
            this.startNanos = startNanos;
            this.durationNanos = durationNanos;
            this.path = path;
            if (durationNanos <= 0)
                throw new IllegalArgumentException("duration=" + durationNanos);
        }

        @Override
        public String toString() {
            return startNanos + " " + durationNanos + " " + path;
        }

        /**
         * Parses the toString form "start duration path"; the path is everything after the second
         * space, so it may contain spaces itself.
         */
        public DurationEntry(String source) {

            int position1 = source.indexOf(" ");
            int position2 = source.indexOf(" ", position1 + 1);
            startNanos = Long.parseLong(source.substring(0,  position1));
            durationNanos = Long.parseLong(source.substring(position1 + 1, position2));
            path = source.substring(position2 + 1);
        }

        public String getSecondsText() {
            // For example, 1,500,000,000 ns prints as "path: 1.50 seconds".
            return path + ": " + String.format("%1.2f seconds", durationNanos / 1.0e9);
        }

        public String getMinutesText() {
            return path + ": " + String.format("%1.2f minutes", durationNanos / 1.0e9 / 60);
        }
    }

    private final List<String> infoMessages = new ArrayList<>();
    private final List<String> warningMessages = new ArrayList<>();

    // The recorded durations of computations. A path is either the name
    // of a step, or the names of nested steps separated by slash characters.
    private final List<DurationEntry> durations = new ArrayList<>();

    private final boolean verbose;


    public AnnotatorInsights(ProgressListener progressListener, long minDurationMillis, String label, boolean verbose) {
        this.progressListener = progressListener;
        this.minDurationMillis = minDurationMillis;
        this.label = label;
        this.verbose = verbose;
        startNanos = now();
    }

    /**
     * Throws Canceled if the user cancels through the progress listener, after the message is
     * already kept.
     */
    public void addInfo(String message) throws DocumentOperationException.Canceled {
        Logs.info("Insight Info: " + message);
        infoMessages.add(message);
        progressListener.addInfo(message);
    }

    public void addWarning(String message) throws DocumentOperationException.Canceled {
        Logs.info("Insight Warning: " + message);
        warningMessages.add(message);
        progressListener.addWarning(message);
    }

    public long now() {
        return System.nanoTime();
    }

    // Record the time elapsed since startNanos under the given path, and return it.
    public long recordDuration(long startNanos, String parentPath) {
        long duration = now() - startNanos;

        if (duration < 0)
            throw new IllegalStateException("nanoTime should not go backwards");
        else if (duration > 0)
            insertDuration(new DurationEntry(startNanos, duration, parentPath));

        return duration;
    }

    /**
     * Maintain the list of durations. Entries that started no earlier than
     * this one are nested under its path, and merged into earlier entries
     * with the same path. This entry is then added to an earlier entry with
     * the same path, or else inserted after the remaining earlier entries.
     */
    private void insertDuration(DurationEntry parent) {

        // Transform all step names with a start time no earlier than this
        // duration into sub-steps of this one.

        int i = durations.size() - 1;
        // Walks back from the newest entry and stops at the first one that started before this
        // step, so only steps started inside it are renamed.
        while (i >= 0) {
            DurationEntry durationEntry = durations.get(i);
            if (durationEntry.startNanos < parent.startNanos)
                break;

            // For example, a step "align" started within "annotate" becomes "annotate/align".
            durationEntry.path = parent.path + "/" + durationEntry.path;

            // If its new path matches a different, earlier entry, then add
            // its duration to that entry and remove it from the list.

            int j = i - 1;
            while (j >= 0) {
                DurationEntry earlier = durations.get(j);
                if (earlier.path.equals(durationEntry.path)) {
                    earlier.durationNanos += durationEntry.durationNanos;
                    // Removing index i is safe because i is decremented next and only smaller
                    // indices are visited.
                    durations.remove(i);
                    break;
                } else
                    j--;
            }
            i--;
        }

        // If this entry's duration should be added to an earlier entry, then
        // do that and discard the current entry.

        for (int j = durations.size() - 1; j >= 0; j--) {
            DurationEntry earlier = durations.get(j);
            if (earlier.path.equals(parent.path)) {
                earlier.durationNanos += parent.durationNanos;
                return;
            }
        }

        // i + 1 is just after the last entry that started before this one, so the parent lands
        // ahead of its nested steps.
        durations.add(i + 1, parent);
    }

    // Load durations previously saved in the document's note.
    public void loadDurations(AnnotatedPluginDocument document) {
        // Passing false avoids creating notes when only reading.
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(false);
        DocumentNote note = notes.getNote(NOTE_TYPE);
        if (note != null) {
            String durationsText = (String) note.getFieldValue(DURATIONS_FIELD);
            if (durationsText != null)
                for (String line : StringUtilities.splitIntoLines(durationsText))
                    insertDuration(new DurationEntry(line));
        }
    }

    // Save the notes into the document.
    public void saveNotes(AnnotatedPluginDocument document) {
        // Records the whole run under the label, which also nests every step recorded since
        // construction beneath it.
        long totalDuration = recordDuration(startNanos, label);

        List<String> durationLines = new ArrayList<>();

        for (DurationEntry entry : durations) {
            if (entry.durationNanos >= 1_000_000_000)
                Logs.info(entry.getSecondsText());
            // With minDurationMillis 500, only entries of at least 500,000,000 ns are kept.
            if (entry.durationNanos >= minDurationMillis * 1_000_000) {
                if (verbose) {
                    // Thresholds of ten seconds or more switch the verbose text to minutes.
                    String text = minDurationMillis >= 10_000 ? entry.getMinutesText() : entry.getSecondsText();
                    // For example, 3 s out of a 12 s total shows as " 25.00% path: 3.00 seconds".
                    durationLines.add(String.format("%6.2f%%", 100.0 * entry.durationNanos / totalDuration) + " " + text);
                } else
                    durationLines.add(entry.toString());
            }
        }

        // If durations are recorded, they will be recorded to the note and not
        // erased. Otherwise, only instantaneous information will be recorded
        // but any "durations" field will be erased after retrieving previous
        // timing information.

        boolean haveDurations = !verbose || DebugSettings.isTimingEnabled();

        if (! infoMessages.isEmpty() ||
                ! warningMessages.isEmpty() ||
                ! durationLines.isEmpty()) {
            AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);

            DocumentNoteType documentNoteType = DocumentNoteUtilities.getNoteType(NOTE_TYPE);
            // The note type is recreated when absent or when it lacks the durations field.
            if (documentNoteType == null || documentNoteType.getField(DURATIONS_FIELD) == null) {
                List<DocumentNoteField> fields = new ArrayList<>();
                fields.add(DocumentNoteField.createTextNoteField(WARNING_FIELD, "", WARNING_FIELD, Collections.emptyList(), false));
                fields.add(DocumentNoteField.createTextNoteField(INFO_FIELD, "", INFO_FIELD, Collections.emptyList(), false));
                fields.add(DocumentNoteField.createTextNoteField(DURATIONS_FIELD, "", DURATIONS_FIELD, Collections.emptyList(), false));
                documentNoteType = DocumentNoteUtilities.createNewNoteType(NOTE_TYPE, NOTE_TYPE, "", fields, true);
                DocumentNoteUtilities.setNoteType(documentNoteType);
            }

            DocumentNote note = documentNotes.getNote(NOTE_TYPE);
            if (note == null)
                note = documentNoteType.createDocumentNote();

            appendField(note, INFO_FIELD, infoMessages, false);
            appendField(note, WARNING_FIELD, warningMessages, false);
            if (haveDurations) {
                // Durations are rewritten in full, since loaded entries are already merged into
                // the list.
                appendField(note, DURATIONS_FIELD, durationLines, true);
            } else {
                // Clears any stored durations once they have been loaded, so they are not carried
                // forward.
                note.setFieldValue(DURATIONS_FIELD, null);
            }

            documentNotes.setNote(note);

            documentNotes.saveNotes();

            if (verbose && ! durationLines.isEmpty())
                LoggerFactory.getLogger(getClass()).info("Durations:\n" + StringUtilities.join("\n", durationLines));
        }
    }

    private void appendField(DocumentNote note, String fieldName, List<String> messages, boolean clear) {
        if (! messages.isEmpty()) {
            String oldValue = (String) note.getFieldValue(fieldName);
            if (oldValue == null || clear)
                oldValue = "";

            StringBuilder newValue = new StringBuilder(oldValue);
            for (String message : messages) {
                if (newValue.length() > 0)
                    newValue.append("\n");
                newValue.append(message);
            }

            note.setFieldValue(fieldName, newValue.toString());
        }
    }

    private boolean limitWarned = false;

    public void checkSequenceCount(long count) throws DocumentOperationException.Canceled {
        final int limit = 10_000;

        // Warns only once per object, however many samples pass the limit.
        if (!limitWarned && count >= limit) {
            limitWarned = true;

            // Reported both in the saved note and live through the progress listener.

            addWarning(String.format("De novo assembly: One or more sample(s)/barcode(s) has more " +
                    "than %,d sequences undergoing de novo assembly. This may produce unusual " +
                    "results. De novo assembly is intended for single cell barcoded datasets where " +
                    "multiple short reads need to be assembled to generate a full antibody chain.",
                    limit));
        }
    }

    private static final String INFO_FIELD = "Info";
    private static final String WARNING_FIELD = "Warning";
    private static final String DURATIONS_FIELD = "Durations";
    private static final String NOTE_TYPE = "BiologicsAnnotatorInsights";
}
