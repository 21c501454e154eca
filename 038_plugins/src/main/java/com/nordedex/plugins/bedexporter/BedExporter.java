/*
 * Exports the annotations of the selected nucleotide sequences to a single BED file, and can also
 * write each sequence to a FASTA file beside it. Three visitors share one walk over the documents,
 * which opens sequence lists into their nucleotide sequences: one collects the distinct annotation
 * tracks, one counts annotations, and one writes a single track. export first gathers every track,
 * then for each track prints a header line and passes each sequence's matching annotations to
 * AnnotationGrouper, which formats and prints the BED lines. Annotations held directly on a
 * sequence rather than in a track form one extra section, keyed by null and headed "No track".
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.plugins.d;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public class BedExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "BED annotation files";
    }

    @Override
    public String getDefaultExtension() {
        return ".bed";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    @Override
    public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
        // The cast relies on the options coming from getOptions, which builds a BedExportOptions.
        BedExportOptions bedOptions = (BedExportOptions)options;
        // Each annotation track is exported separately, but all of them are written to the single output file given
        // by the user, with a track header line separating them.
        TrackCollector collector = new TrackCollector();
        // Collect all tracks that need to be exported - includes the annotations which were not in a track, represented
        // by a null key
        collector.visitDocuments(pluginDocuments);

        // Every track section goes to this one writer, which the finally block closes even if a
        // track fails; if no track was collected, the file is left with no lines.
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            for (SequenceTrack track : collector.getTracks()) {
                // A new TrackExporter is built for each track, and the annotation total is counted
                // again over all documents on every pass. The count is doubled because
                // AnnotationGrouper calls the progress object twice over: once per annotation
                // while grouping, then with each group's count while writing.
                TrackExporter exporter = new TrackExporter(
                        file, writer, new d(progressListener, new AnnotationCounter().countAnnotations(pluginDocuments) * 2L), bedOptions, track);
                // The header is written before the visit so that this track's lines follow their
                // own track line.
                exporter.writeHeader(track);
                exporter.visitDocuments(pluginDocuments);
            }
        } finally {
            writer.close();
        }
    }

    private static class AnnotationCounter extends SequenceDocumentVisitor {
        long count = 0;

        @Override
        protected void visitSequence(SequenceDocument sequence) {
            // Both direct annotations and those in every track are counted, matching the two
            // sources that export writes.
            count += sequence.getSequenceAnnotations().size();
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
            if (trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    count += track.getSequenceAnnotationCount();
                }
            }
        }

        long countAnnotations(PluginDocument[] docs) throws IOException {
            visitDocuments(docs);
            return count;
        }
    }


    private static abstract class SequenceDocumentVisitor {
        protected abstract void visitSequence(SequenceDocument sequence) throws IOException;

        void visitDocuments(PluginDocument[] documents) throws IOException {
            for (PluginDocument doc : documents) {
                if (doc instanceof SequenceDocument) {
                    visitSequence((SequenceDocument)doc);
                } else {
                    // Anything that is not a single sequence is taken to be a sequence list, and
                    // only its nucleotide sequences are visited, in list order.
                    SequenceListDocument seqListDoc = (SequenceListDocument)doc;
                    for (NucleotideSequenceDocument nucleotides : seqListDoc.getNucleotideSequences()) {
                        visitSequence(nucleotides);
                    }
                }
            }
        }
    }

    private static class TrackExporter extends SequenceDocumentVisitor {
        private final PrintWriter writer;
        private final d progress;
        private final BedExportOptions options;

        private final File file;
        private final SequenceTrack track;

        TrackExporter(File file, PrintWriter writer, d progress, BedExportOptions options, SequenceTrack track) throws IOException {
            this.file = file;
            this.track = track;
            this.writer = writer;
            this.progress = progress;
            this.options = options;
        }

        @Override
        protected void visitSequence(SequenceDocument sequence) throws IOException {
            writeDocument(sequence);
        }

        private void writeDocument(SequenceDocument sequence) throws IOException {
            // visitDocuments runs once per track, so this FASTA file is written again on each
            // track pass, each time under the same name.
            if (options.exportFasta()) {
                writeFasta(file, sequence);
            }

            List<SequenceAnnotation> annotations;
            // The sequence name becomes the chromosome column of every BED line written for this
            // sequence.
            String chromosome = sequence.getName();
            if (track == null) {
                annotations = sequence.getSequenceAnnotations();
            } else {
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
                if (trackManager != null) {
                    // Tracks are matched by name rather than by object, because the collected
                    // track comes from whichever sequence last supplied that name. A sequence
                    // without a track manager or without this track gives an empty list, for which
                    // AnnotationGrouper prints nothing.
                    SequenceTrack sequenceTrack = findTrack(track.getName(), trackManager.getTracks());
                    if (sequenceTrack == null) {
                        annotations = Collections.emptyList();
                    } else {
                        annotations = sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                    }
                } else {
                    annotations = Collections.emptyList();
                }
            }
            new AnnotationGrouper(annotations, progress, options.clampScore()).write(chromosome, writer);
        }

        private static SequenceTrack findTrack(String name, List<SequenceTrack> tracks) {
            for (SequenceTrack track : tracks) {
                if (track.getName().equals(name)) {
                    return track;
                }
            }
            return null;
        }

        void writeHeader(SequenceTrack track) {
            // Each qualifier becomes name=value, with the value quoted when it contains a space.
            // For example, track "My genes" with qualifier color=0,0,255 gives: track name="My
            // genes" color=0,0,255. The null track has no qualifiers, so its line is just: track
            // name="No track".
            List<String> qualifiers = Lists.transform(track == null ? Collections.<SequenceAnnotationQualifier>emptyList() : track.getQualifiers(), new Function<SequenceAnnotationQualifier, String>() {
                public String apply(SequenceAnnotationQualifier qualifier) {
                    return qualifier.getName() + "=" + quoteName(qualifier.getValue());
                }
            });
            String qualifierString = qualifiers.isEmpty() ? "" : (" " + StringUtilities.join(" ", qualifiers));
            writer.println("track name=" + quoteName(track == null ? "No track" : track.getName()) + qualifierString);
        }

        /**
         * Only a space triggers quoting; any other name is written unchanged.
         */
        private static String quoteName(String trackName) {
            return trackName.contains(" ") ? ("\"" + trackName + "\"") : trackName;
        }

        private static void writeFasta(File file, SequenceDocument document) throws IOException {
            // The FASTA file goes into the BED file's directory. It is named after the sequence,
            // made legal by FileUtilities with "_", plus ".fasta".
            FileWriter fastaWriter = new FileWriter(new File(file.getParentFile(),
                    FileUtilities.getLegalFileName(document.getName(), "_") + ".fasta"));
            try {
                FastaExporter exporter = new FastaExporter(fastaWriter);
                BasicSequence sequence = new BasicSequence(
                        SequenceType.NUCLEOTIDE, Taxon.getTaxon(document.getName()), document.getCharSequence());
                exporter.exportSequences(Collections.singletonList(sequence));
            } finally {
                GeneralUtilities.attemptClose(fastaWriter);
            }
        }
    }

    private static class TrackCollector extends SequenceDocumentVisitor {
        /**
         * Tracks are keyed by name in first-seen order; a later track with the same name replaces
         * the stored object but keeps its position. The null key stands for annotations held
         * directly on a sequence.
         */
        Map<String, SequenceTrack> tracks = new LinkedHashMap<String, SequenceTrack>();

        @Override
        protected void visitSequence(SequenceDocument sequence) throws IOException {
            tracks.putAll(collectTracks(sequence));
        }

        private static Map<String, SequenceTrack> collectTracks(SequenceDocument sequence) {
            Map<String, SequenceTrack> tracks = new LinkedHashMap<String, SequenceTrack>();
            if (!sequence.getSequenceAnnotations().isEmpty()) {
                // A null entry is added only when this sequence has annotations outside tracks. So
                // the "No track" section is exported only if at least one sequence has such
                // annotations.
                tracks.put(null, null);
            }
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
            if (trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    tracks.put(track.getName(), track);
                }
            }
            return tracks;
        }

        Collection<SequenceTrack> getTracks() {
            return tracks.values();
        }
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        // A new options object is returned on every call, and export casts the options it receives
        // to this type, so the two must stay in step.
        return new BedExportOptions();
    }
}
