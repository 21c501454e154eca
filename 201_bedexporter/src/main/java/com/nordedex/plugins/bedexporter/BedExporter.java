/*
 * Writes the annotations of nucleotide sequences as a BED file, with one section per annotation
 * track, and can also write a FASTA file for each sequence beside it. The public export first
 * rejects duplicate names and then hands over to the superclass. The document-level export walks
 * the same documents several times. TrackCollector gathers the distinct track names,
 * AnnotationCounter sizes the progress steps, and a TrackWriter for each track writes a header
 * line followed by every document's matching annotations. All walkers share one traversal that
 * opens sequence lists into their nucleotide sequences, and a null track stands for annotations
 * stored directly on a sequence.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.plugins.StepProgressListener;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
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
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class BedExporter extends DocumentFileExporter {
    public String getFileTypeDescription() {
        return "BED annotations";
    }

    public String getDefaultExtension() {
        return ".bed";
    }

    /**
     * The walkers below handle only sequence documents and sequence lists, which matches this
     * nucleotide-sequence signature.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    @Override
    public void export(File fileToSaveTo, AnnotatedPluginDocument[] documentsToExport, ProgressListener progressListener, Options options) throws IOException {
        // The name check runs before the superclass export is called, so a duplicate raises an
        // IOException before this class opens any file.
        checkUniqueNames(documentsToExport, options);
        super.export(fileToSaveTo, documentsToExport, progressListener, options);
    }

    @Override
    public void export(File fileToSaveTo, PluginDocument[] documentsToExport, ProgressListener progressListener, Options options) throws IOException {
        // Options must be a BedExportOptions, as getOptions supplies; any other type fails the
        // cast.
        BedExportOptions bedOptions = (BedExportOptions) options;
        TrackCollector trackCollector = new TrackCollector();
        // The collector keeps names in first-seen order, so the sections come out in the order
        // their tracks first appear across the documents.
        trackCollector.walkDocuments(documentsToExport);

        // One writer serves every track section, and try-with-resources closes it even if a
        // section fails partway.
        try(SafePrintWriter writer = new SafePrintWriter(new FileWriter(fileToSaveTo))) {
            for(SequenceTrack track : trackCollector.getTracks()) {
                // Each track gets its own StepProgressListener, sized at twice the count from a
                // fresh AnnotationCounter that walks every document again.
                TrackWriter trackWriter = new TrackWriter(fileToSaveTo, writer,
                        new StepProgressListener(progressListener, new AnnotationCounter().countAnnotations(documentsToExport) * 2), bedOptions, track);
                // The header has to come first, because the walk that follows appends this
                // section's rows.
                trackWriter.writeHeader(track);
                trackWriter.walkDocuments(documentsToExport);
            }
        }
    }


    /**
     * Writes one track's section: for each visited sequence it picks that track's annotations,
     * sorts them by position and passes them to AnnotationBedWriter along with the shared writer.
     */
    private static class TrackWriter extends DocumentWalker {
        private final SafePrintWriter writer;
        private final StepProgressListener progressListener;
        private final BedExportOptions options;
        /**
         * Only the parent directory of this BED path is used, to place FASTA files next to it.
         */
        private final File file;
        /**
         * Null selects the sequence's own annotations rather than a named track.
         */
        private final SequenceTrack track;

        TrackWriter(File file, SafePrintWriter writer, StepProgressListener progressListener, BedExportOptions options, SequenceTrack track) {
            this.file = file;
            this.track = track;
            this.writer = writer;
            this.progressListener = progressListener;
            this.options = options;
        }

        @Override
        protected void visitDocument(SequenceDocument document) throws IOException {
            writeAnnotations(document);
        }

        private void writeAnnotations(SequenceDocument document) throws IOException {
            String name = document.getName();
            // With FASTA export on, the BED name gets the same space-to-underscore change as the
            // FASTA taxon name, so both files name the sequence the same way.
            if (options.getExportFasta()) {
                writeFastaFile(file, document);
                name = name.replace(" ", "_");
            }

            List<SequenceAnnotation> annotations;
            // Tracks are matched by name, not by object, because the collected track may come from
            // another document; a sequence with no track manager or no such track gives an empty
            // list.
            if(track == null) {
                annotations = document.getSequenceAnnotations();
            } else {
                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
                if(trackManager != null) {
                    SequenceTrack sequenceTrack = findTrackByName(track.getName(), trackManager.getTracks());
                    annotations = sequenceTrack == null ? Collections.<SequenceAnnotation>emptyList() : sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                } else {
                    annotations = Collections.emptyList();
                }
            }

            // Invisible annotations are dropped and the rest are ordered by their lowest interval
            // start. An annotation with no intervals gets Integer.MIN_VALUE as its key and sorts
            // first. For example, annotations starting at 50 and 10 come out as 10 then 50.
            annotations = annotations.stream()
                    .filter(annotation -> !annotation.isInvisible())
                    .sorted((o1, o2) -> {
                        int min1 = o1.getIntervals().stream().map(SequenceAnnotationInterval::getMinimumIndex).min(Integer::compareTo).orElse(Integer.MIN_VALUE);
                        int min2 = o2.getIntervals().stream().map(SequenceAnnotationInterval::getMinimumIndex).min(Integer::compareTo).orElse(Integer.MIN_VALUE);
                        if(min1 == Integer.MIN_VALUE) {
                            return min2 == Integer.MIN_VALUE ? 0 : -1;
                        }
                        if(min2 == Integer.MIN_VALUE) {
                            return 1;
                        }
                        return min1 - min2;
                    })
                    .collect(Collectors.toList());

            AnnotationBedWriter writer = new AnnotationBedWriter(annotations, progressListener, options.getConstrainScore());
            writer.write(name, this.writer);
        }

        /**
         * A linear search that returns the first track whose name equals nameToFind exactly, or
         * null.
         */
        private static SequenceTrack findTrackByName(String nameToFind, List<SequenceTrack> tracks) {
            for(SequenceTrack track : tracks) {
                if(track.getName().equals(nameToFind)) {
                    return track;
                }
            }
            return null;
        }

        void writeHeader(SequenceTrack track) throws IOException {
            // Each track qualifier becomes name=value, with values that contain a space quoted;
            // Lists.transform gives a view, so the function runs as the join reads it.
            List<String> qualifierStrings = Lists.transform(track == null ? Collections.<SequenceAnnotationQualifier>emptyList() : track.getQualifiers(), new Function<SequenceAnnotationQualifier, String>() {
                public String apply(SequenceAnnotationQualifier sequenceAnnotationQualifier) {
                    return sequenceAnnotationQualifier.getName() + "=" + quoteIfSpaced(sequenceAnnotationQualifier.getValue());
                }
            });
            String extraFields = qualifierStrings.isEmpty() ? "" : " " + StringUtilities.join(" ", qualifierStrings);
            // Example: a track named My genes with qualifier visibility=2 yields track name="My
            // genes" visibility=2. With no track, the name is No Track and no extra fields follow.
            writer.println("track name=" + quoteIfSpaced(track == null ? "No Track" : track.getName()) + extraFields);
        }

        /**
         * Only the space character triggers the quoting.
         */
        private static String quoteIfSpaced(String value) {
            return value.contains(" ") ? "\"" + value + "\"" : value;
        }

        /**
         * The FASTA file goes in the BED file's directory. Its name is the document name made
         * file-legal with underscores, with spaces turned into underscores, and FileWriter
         * replaces any existing file of that name.
         */
        private static void writeFastaFile(File saveTo, SequenceDocument doc) throws IOException {
            Writer out = new FileWriter(new File(saveTo.getParentFile(),
                    FileUtilities.getLegalFileName(doc.getName(), "_").replace(" ", "_") + ".fasta"));
            try {
                jebl.evolution.sequences.Sequence fastaSequence = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(doc.getName().replace(" ", "_")), doc.getCharSequence());
                new FastaExporter(out).exportSequences(Collections.singletonList(fastaSequence));
                out.close();
                // Clearing the reference after a successful close means the finally block's call
                // gets the writer only when an exception skipped the explicit close.
                out = null;
            } finally {
                GeneralUtilities.attemptCloseWhenFailingAnyway(out);
            }
        }
    }

    /**
     * Adds up the visible annotations on each sequence plus the count that each of its tracks
     * reports. The field accumulates across walks, so each count needs a new instance, as export
     * creates.
     */
    private static class AnnotationCounter extends DocumentWalker {
        long annotationCount = 0;
        @Override
        protected void visitDocument(SequenceDocument document) {
            annotationCount += document.getSequenceAnnotations().stream().filter(anno -> !anno.isInvisible()).count();
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
            if (trackManager != null) {
                for(SequenceTrack track : trackManager.getTracks()) {
                    annotationCount += track.getSequenceAnnotationCount();
                }
            }
        }
        long countAnnotations(PluginDocument[] documents) throws IOException {
            walkDocuments(documents);
            return annotationCount;
        }
    }

    /**
     * Sequence documents are visited directly. Any other document is cast to SequenceListDocument
     * and each of its nucleotide sequences is visited in turn, so a document of neither kind
     * raises ClassCastException.
     */
    private static abstract class DocumentWalker {
        protected abstract void visitDocument(SequenceDocument document) throws IOException;

        void walkDocuments(PluginDocument[] documents) throws IOException {
            for(PluginDocument document : documents) {
                if(document instanceof SequenceDocument) {
                    visitDocument((SequenceDocument)document);
                } else {
                    for(SequenceDocument sequence : ((SequenceListDocument)document).getNucleotideSequences()) {
                        visitDocument(sequence);
                    }
                }
            }
        }
    }

    /**
     * Keeps one entry per track name across all sequences, with null as both key and value for
     * sequences that carry their own annotations.
     */
    private static class TrackCollector extends DocumentWalker {
        Map<String, SequenceTrack> tracksByName = new LinkedHashMap<String, SequenceTrack>();
        @Override
        protected void visitDocument(SequenceDocument document) {
            // When putAll meets a name already present, it stores this document's track but keeps
            // the name in its first position in the LinkedHashMap.
            tracksByName.putAll(collectTracks(document));
        }

        private static Map<String, SequenceTrack> collectTracks(SequenceDocument document) {
            Map<String, SequenceTrack> tracks = new LinkedHashMap<String, SequenceTrack>();
            // The check uses the unfiltered list, so a sequence whose own annotations are all
            // invisible still adds the No Track section.
            if(!document.getSequenceAnnotations().isEmpty()) {
                tracks.put(null, null);
            }
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(document);
            if(trackManager != null) {
                for(SequenceTrack track : trackManager.getTracks()) {
                    tracks.put(track.getName(), track);
                }
            }
            return tracks;
        }

        Collection<SequenceTrack> getTracks() {
            return tracksByName.values();
        }
    }

    /**
     * Each call returns a new options object holding default values.
     */
    public Options getOptions() {
        return new BedExportOptions();
    }

    /**
     * Checks names across the whole selection with a set. With FASTA export on, names are compared
     * after spaces become underscores, so gene 1 and gene_1 clash because they would give the same
     * FASTA name. The first repeat aborts with an HTML-formatted IOException.
     */
    private void checkUniqueNames(AnnotatedPluginDocument[] toCheck, Options options) throws IOException {
        Set<String> names = new HashSet<String>();
        String batchRenameHint = "<br><br>TIP: You can use <em>Edit &gt; Batch Rename</em> to automatically rename duplicates on any " +
                "number of sequences.";
        for(AnnotatedPluginDocument doc : toCheck) {
            String name = doc.getName();
            if(((BedExportOptions)options).getExportFasta()) {
                // Check that the name will be unique once we've turned spaces into underscores
                if(!names.add(name.replace(" ", "_"))) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b><br><br>You will need to rename your " +
                            "sequences if you wish to export them in FASTA format." + batchRenameHint + "</html>");
                }
            } else {
                if(!names.add(name)) {
                    throw new IOException("<html><b>Cannot export due to duplicate sequence names.</b><br><br>More than one document has the " +
                            "name \"" + name + "\". You will need to rename your sequences if you wish to export them in BED format." + batchRenameHint + "</html>");
                }
            }
        }
    }
}
