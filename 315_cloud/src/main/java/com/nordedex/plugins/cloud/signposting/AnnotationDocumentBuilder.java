/*
 * Turns timed events into an alignment document: each thread becomes one row whose positions are
 * ticks, and each event, or each phase of an event, becomes an annotation over its time range.
 * fromRecorder copies the recorder's finished queue into AnnotationRecord values. It passes them
 * to buildDocument with the recorder's start tick and the current tick. buildDocument can also
 * take records built elsewhere, provided their ticks lie inside the given window.
 */
package com.nordedex.plugins.cloud.signposting;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.biojava.utils.RepeatedCharSequence;

public class AnnotationDocumentBuilder {
    /**
     * Lazy filtered view that is re-evaluated on each iteration, so buildDocument walks the full
     * record list twice per thread.
     */
    private Iterable<AnnotationRecord> eventsForThread(List<AnnotationRecord> events, long threadId) {
        return Iterables.filter(events, event -> event.threadId == threadId);
    }

    /**
     * Unstarted events are skipped, and events still running get a null end, which buildDocument
     * stretches to the window end.
     */
    public AnnotatedPluginDocument fromRecorder(EventRecorder recorder) {
        var records = new ArrayList<AnnotationRecord>();
        for (TimedEvent event : recorder.getFinishedEvents()) {
            if (!event.isStarted()) {
                continue; // events are currently added to the queue before starting
            }
            records.add(new AnnotationRecord(
                    event.threadId,
                    event.threadName,
                    event.getStartTicks(),
                    event.isInProgress() ? null : event.getEndTicks(),
                    event.name,
                    event.category,
                    event.getAttributes(),
                    event.getPhases()
            ));
        }
        // The end tick is read after all records are built, so it is not earlier than any start or
        // end they hold.
        return buildDocument(
                recorder.getStartTicks(),
                EventRecorder.currentTicks(),
                records
        );
    }

    public AnnotatedPluginDocument buildDocument(
            long startTicks,
            long endTicks,
            List<AnnotationRecord> records
    ) {
        // Rows follow the order in which threads first appear in the records; if one thread's
        // records carry different sequence names, the last name wins.
        var sequencesByThread = new LinkedHashMap<Long, String>();
        for (var record : records) {
            sequencesByThread.put(record.threadId, record.sequence);
        }
        var alignedSequences = new ArrayList<SequenceDocument>();
        for (long threadId : sequencesByThread.keySet()) {
            var hasEvents = eventsForThread(records, threadId).iterator().hasNext();
            if (!hasEvents) {
                continue;
            }

            // The row has one position per tick of the window, so annotation offsets map directly
            // to ticks; start 1000 and end 6000 give 5000 positions.
            SequenceCharSequence seq = SequenceCharSequence.valueOf(new RepeatedCharSequence((int) (endTicks - startTicks), 'R'));
            var doc = new DefaultNucleotideSequence(sequencesByThread.get(threadId), seq);

            // Captures startTicks, so a tick of 1250 with a start of 1000 maps to offset 250.
            var offsets = new Object() {
                int toOffset(long ticks) {
                    return (int) (ticks - startTicks);
                }
            };

            for (var event : eventsForThread(records, threadId)) {

                if (event.phases.isEmpty()) {
                    // an event with phases is drawn as its phases only
                    var startOffset = offsets.toOffset(event.start);
                    // An open event runs to the window end.
                    var actualEnd = event.end == null ? endTicks : event.end;
                    var endOffset = offsets.toOffset(actualEnd);


                    // Events without a category get the type Generic; the final interval flag is
                    // set when the event reaches the window end, which includes every
                    // still-running event.
                    var annotation = new SequenceAnnotation(
                            event.name,
                            event.type != null ? event.type : "Generic",
                            new SequenceAnnotationInterval(startOffset, endOffset, SequenceAnnotationInterval.Direction.leftToRight, false, actualEnd >= endTicks)
                    );
                    // Each event attribute becomes a qualifier; phase annotations below get none.
                    for (Map.Entry<String, String> entry : event.qualifiers.entrySet()) {
                        annotation.addQualifier(entry.getKey(), entry.getValue());
                    }
                    doc.addSequenceAnnotation(annotation);
                } else {
                    for (var phase : event.phases) {
                        var startOffset = offsets.toOffset(phase.timing.start);
                        // A phase with no end is stretched to the window end and flagged in the
                        // interval's last argument.
                        var endOffset = offsets.toOffset(phase.timing.hasEnd() ? phase.timing.end : endTicks);
                        var phaseAnnotation = new SequenceAnnotation(
                                event.name + " - " + phase.name,
                                event.type != null ? event.type : "Generic",
                                new SequenceAnnotationInterval(startOffset, endOffset, SequenceAnnotationInterval.Direction.leftToRight, false, !phase.timing.hasEnd())
                        );
                        doc.addSequenceAnnotation(phaseAnnotation);
                    }
                }
            }

            alignedSequences.add(doc);
        }
        // A record count equal to MAX_EVENTS (10,000) means the recorder's queue may have dropped
        // older events, so the name becomes "Last 10000 (trimmed)".
        String name = "" + records.size();
        if (records.size() == EventRecorder.MAX_EVENTS) {
            name = "Last " + name + " (trimmed)";
        }
        var doc = new DefaultAlignmentDocument("Profile 1" + name, alignedSequences.toArray(SequenceDocument[]::new));
        var result = DocumentUtilities.createAnnotatedPluginDocument(doc);
        return result;
    }

    /**
     * Snapshot of one event: sequence names the row, end is null while the event is unfinished,
     * and a non-empty phases list splits the event into its phases.
     */
    public static class AnnotationRecord {
        public final long threadId;
        public final String sequence;
        @Nullable
        public final String type;
        public final long start;
        @Nullable
        public final Long end;
        public final String name;
        public final Map<String, String> qualifiers;
        private final List<TimedEvent.Phase> phases;

        public AnnotationRecord(
                long threadId,
                String sequence,
                long start,
                @Nullable Long end,
                String name,
                @Nullable String type,
                Map<String, String> qualifiers,
                List<TimedEvent.Phase> phases
        ) {
            this.threadId = threadId;
            this.sequence = sequence;
            this.start = start;
            this.end = end;
            this.name = name;
            this.type = type;
            this.qualifiers = qualifiers;
            this.phases = phases;
        }
    }
}
