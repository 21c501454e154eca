/*
 * Exports nucleotide sequences and sequence lists as one BED file, with an optional FASTA file per
 * sequence beside it. Export first checks document names, then collects every track name across
 * all sequences, plus a null entry for annotations stored directly on a sequence. For each
 * collected track it writes a track line and then revisits every sequence. On each visit it groups
 * that sequence's annotations for the track with AnnotationGrouper and appends the resulting
 * lines. The visitor subclasses share one traversal that unpacks sequence lists into their
 * nucleotide sequences.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.plugins.ProgressCounter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * Exports annotations as BED files.
 */
public class BedExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "BED annotations";
    }

    public String getDefaultExtension() {
        return ".bed";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more nucleotide sequences, with no upper limit.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    @Override
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Names are checked on the annotated documents before anything is delegated to the
        // superclass, so a duplicate ends the export first.
        checkUniqueNames(documents, options);
        super.export(file, documents, progressListener, options);
    }

    public void export(File file, PluginDocument[] pluginDocuments, ProgressListener progressListener, Options options) throws IOException {
        BedExportOptions bedExportOptions = (BedExportOptions) options;
        // The collector runs over all documents first, so each track found in any sequence gets
        // its own section in the output.
        TrackCollector trackCollector = new TrackCollector();
        trackCollector.visitDocuments(pluginDocuments);
        // All track sections share this writer, and the finally block closes it even when a
        // document fails.
        SafePrintWriter out = new SafePrintWriter(new FileWriter(file));
        try {
            for (SequenceTrack track : trackCollector.getTracks()) {
                // The total is the annotation count doubled because each annotation advances
                // progress once when grouped and once when written. The count is taken again for
                // every track.
                TrackExporter writer = new TrackExporter(file, out, new ProgressCounter(progressListener, new AnnotationCounter().countAnnotations(pluginDocuments)*2), bedExportOptions, track);
                writer.writeTrackLine(track);
                writer.visitDocuments(pluginDocuments);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes one track's section. For each sequence it selects that track's annotations, or the
     * sequence's own annotations when the track is null, and hands them to AnnotationGrouper.
     */
    private static class TrackExporter extends SequenceVisitor {
        private final SafePrintWriter out;
        private final ProgressCounter progress;
        private final BedExportOptions options;
        private final File outputFile;
        private final SequenceTrack track;

        TrackExporter(File outputFile, SafePrintWriter out, ProgressCounter progress, BedExportOptions options, SequenceTrack track) throws IOException {
            this.outputFile = outputFile;
            this.track = track;
            this.out = out;
            this.progress = progress;
            this.options = options;
        }

        @Override
        protected void visitDocument(SequenceDocument document) throws IOException {
            exportDocument(document);
        }

        private void exportDocument(SequenceDocument doc) throws IOException {
            String seqName = doc.getName();
            // With FASTA output, the BED sequence column uses the same space-to-underscore name
            // given to the FASTA record, so the two files agree. This runs on every track pass, so
            // each pass writes the sequence's FASTA file again under the same name.
            if(options.getExportFasta()) {
                writeFasta(outputFile, doc);
                seqName = seqName.replace(" ", "_");
            }
            List<SequenceAnnotation> anns;
            if(track == null) {
                anns = doc.getSequenceAnnotations();
            }
            else {
                final SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(doc);
                // A sequence that lacks the track, or has no tracks at all, contributes no lines
                // to this section.
                if(trackManager == null) {
                    anns = Collections.emptyList();
                }
                else {
                    // Tracks are matched by name because each sequence holds its own track
                    // objects.
                    SequenceTrack tr = findTrack(track.getName(), trackManager.getTracks());
                    if(tr == null) {
                        anns = Collections.emptyList();
                    }
                    else {
                        anns = tr.getSequenceAnnotations(ProgressListener.EMPTY);
                    }
                }
            }
            AnnotationGrouper annWriter = new AnnotationGrouper(anns, progress, options.getConstrainScore());
            annWriter.write(seqName, out);
        }

        /**
         * Linear search that returns the first track with an equal name, or null when none
         * matches.
         */
        private static SequenceTrack findTrack(String trackName, List<SequenceTrack> tracks) {
            for (SequenceTrack track : tracks) {
                if(track.getName().equals(trackName)) {
                    return track;
                }
            }
            return null;
        }

        void writeTrackLine(SequenceTrack track) throws IOException {
            // Builds "track name=... key=value ..." from the track's qualifiers; a null track gets
            // the name "No Track" and no qualifiers. For example, a track named My Track with
            // qualifier color=0,0,255 gives: track name="My Track" color=0,0,255.
            final List<String> quals = Lists.transform(track == null ? Collections.<SequenceAnnotationQualifier>emptyList() : track.getQualifiers(), new Function<SequenceAnnotationQualifier, String>() {
                public String apply(SequenceAnnotationQualifier q) {
                    return q.getName() + "=" + quoteIfSpaced(q.getValue());
                }
            });
            String qualString = quals.isEmpty() ? "" : " " + StringUtilities.join(" ", quals);
            out.println("track name=" + quoteIfSpaced(track == null ? "No Track" : track.getName()) + qualString);
        }

        /**
         * Only values containing a space are wrapped in double quotes, so each such value reads as
         * one field of the space-separated track line.
         */
        private static String quoteIfSpaced(String q1) {
            if(q1.contains(" ")) {
                return '"' + q1 + '"';
            }
            return q1;
        }

        private static void writeFasta(File file, SequenceDocument doc) throws IOException {
            // The FASTA file sits in the output file's directory. Its name is the sequence name
            // made legal for a file name, with spaces turned into underscores, plus ".fasta".
            FileWriter writer = new FileWriter(new File(file.getParentFile(), FileUtilities.getLegalFileName(doc.getName(), "_").replace(" ", "_") + ".fasta"));
            try {
                BasicSequence seq = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(doc.getName().replace(" ", "_")), doc.getCharSequence());
                FastaExporter exporter = new FastaExporter(writer);
                exporter.exportSequences(Collections.<Sequence>singletonList(seq));
                writer.close();
                // Clearing the reference after the normal close means the finally block is handed
                // the writer only when an exception skipped that close.
                writer = null;
            } finally {
                GeneralUtilities.attemptClose(writer);
            }
        }
    }

    /**
     * Counts each sequence's own annotations plus those in every one of its tracks, over all
     * documents, to give the progress total.
     */
    private static class AnnotationCounter extends SequenceVisitor {
        long count = 0;

        @Override
        protected void visitDocument(SequenceDocument doc) {
            count += doc.getSequenceAnnotations().size();
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(doc);
            if(trackManager != null) {
                for (SequenceTrack sequenceTrack : trackManager.getTracks()) {
                    count += sequenceTrack.getSequenceAnnotationCount();
                }
            }
        }

        long countAnnotations(PluginDocument[] documents) throws IOException {
            visitDocuments(documents);
            return count;
        }
    }

    /**
     * Subclasses supply visitDocument, and visitDocuments calls it for each sequence document and
     * for each nucleotide sequence of any other document.
     */
    private abstract static class SequenceVisitor {
        protected abstract void visitDocument(SequenceDocument document) throws IOException;

        void visitDocuments(PluginDocument[] pluginDocuments) throws IOException {
            for (PluginDocument pluginDocument : pluginDocuments) {
                if (pluginDocument instanceof SequenceDocument) {
                    visitDocument((SequenceDocument)pluginDocument);
                } else {
                    // Any document that isn't a SequenceDocument is cast to SequenceListDocument,
                    // so only these two kinds may be passed in; the selection signature limits
                    // input to nucleotide sequences.
                    for (SequenceDocument sequenceDocument : ((SequenceListDocument) pluginDocument).getNucleotideSequences()) {
                        visitDocument(sequenceDocument);
                    }
                }
            }
        }
    }

    private static class TrackCollector extends SequenceVisitor {
        /**
         * A linked map keeps tracks in the order they were first seen. A later sequence with a
         * same-named track replaces the stored object without moving it, so the last such track's
         * qualifiers end up on the track line.
         */
        Map<String, SequenceTrack> tracksByName = new LinkedHashMap<String, SequenceTrack>();

        @Override
        protected void visitDocument(SequenceDocument document) throws IOException {
            tracksByName.putAll(tracksOf(document));
        }

        private static Map<String, SequenceTrack> tracksOf(SequenceDocument sequence) {
            Map<String, SequenceTrack> tracksByName = new LinkedHashMap<String, SequenceTrack>();
            // Only sequences with direct annotations add the null key, so that section appears
            // only when at least one sequence has some.
            if(!sequence.getSequenceAnnotations().isEmpty()) {
                // a null track stands for the annotations stored directly on the sequence
                tracksByName.put(null, null);
            }
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequence);
            if(trackManager != null) {
                for (SequenceTrack track : trackManager.getTracks()) {
                    tracksByName.put(track.getName(), track);
                }
            }
            return tracksByName;
        }

        Collection<SequenceTrack> getTracks() {
            return tracksByName.values();
        }
    }



    public Options getOptions() {
        return new BedExportOptions();
    }

    /**
     * With FASTA output, names are compared after turning spaces into underscores, matching the
     * FASTA file and record names, so "chr 1" and "chr_1" collide. Otherwise only identical names
     * collide. The first duplicate ends the export with an HTML message.
     */
    private void checkUniqueNames(AnnotatedPluginDocument[] docs, Options options) throws IOException {
        Set<String> names = new HashSet<String>();
        String tips = "<br><br>TIP: You can use <em>Edit &gt; Batch Rename</em> to automatically rename duplicates on any number of sequences.";
        for (AnnotatedPluginDocument doc : docs) {
            String name = doc.getName();
            if(((BedExportOptions)options).getExportFasta()) {
                if(!names.add(name.replace(" ", "_"))) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b>" +
                            "<br><br>You will need to rename your sequences if you wish to export them in FASTA format." +
                            tips + "</html>");
                }
            }
            else {
                if(!names.add(name)) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b>" +
                            "<br><br>More than one document has the name \"" + name + "\". You will need to rename your sequences " +
                            "if you wish to export them in BED format." + tips + "</html>");
                }
            }
        }
    }
}
