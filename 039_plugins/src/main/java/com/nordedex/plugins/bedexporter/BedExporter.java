/*
 * Writes the annotations of selected nucleotide sequences, or of the sequences inside selected
 * sequence lists, to one BED file with one section per track. A TrackCollector pass first gathers
 * tracks by name across all documents, with a null entry standing for annotations on no track.
 * Then, for each collected track, a TrackExporter writes a track header line and revisits every
 * document, writing the annotations that document holds on the track of that name.
 * AnnotationCounter sizes the progress for each pass, and all three visitors share
 * DocumentVisitor's walk over the documents. When the options ask for it, each sequence is also
 * written to a FASTA file beside the BED file.
 */
package com.nordedex.plugins.bedexporter;

import com.nordedex.geneious.plugins.ProgressTracker;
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
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Export to BED format.
 *
 */
public class BedExporter extends DocumentFileExporter {

    public String getFileTypeDescription() {
        return "BED annotation files";
    }

    public String getDefaultExtension() {
        return ".bed";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures(){
        // Accepts one or more nucleotide sequences; DocumentVisitor relies on this when it treats
        // any document that is not a SequenceDocument as a SequenceListDocument of nucleotide
        // sequences.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)
        };
    }

    public void export(File file, PluginDocument[] documents, ProgressListener progress, Options options) throws IOException {
        // The cast requires the options object to be the one built by getOptions.
        BedExportOptions o = (BedExportOptions) options;

        TrackCollector collector = new TrackCollector();
        // Tracks are collected before anything is written, so the loop below emits one section per
        // distinct track name even when several documents carry it.
        collector.visitDocuments(documents);

        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            for(SequenceTrack track : collector.getTracks()) {
                // A fresh counter is used on every pass. The total is the untracked annotations
                // plus every track's annotations across all documents, doubled; e.g. 3 untracked
                // plus a 5-annotation track give 16 work units for each track pass.
                long workUnitsForTrack = new AnnotationCounter().countAnnotations(documents) * 2;
                TrackExporter exporter = new TrackExporter(file, writer, new ProgressTracker(progress, workUnitsForTrack), o, track);
                // The header comes first, then every document is revisited so this track's
                // annotations follow it; a null track yields the untracked section.
                exporter.writeTrackLine(track);
                exporter.visitDocuments(documents);
            }
        }
        finally {
            // Closing in finally releases the BED file even if a track pass throws.
            writer.close();
        }
    }

    private static class TrackExporter extends DocumentVisitor {
        private final PrintWriter writer ;
        private final ProgressTracker progress;
        private final BedExportOptions options;
        /**
         * Only the parent directory of this BED file is used, to place the FASTA files.
         */
        private final File file;
        /**
         * Null means the section for annotations on no track.
         */
        private final SequenceTrack track;

        TrackExporter(File file, PrintWriter writer, ProgressTracker progress, BedExportOptions options, SequenceTrack track) throws IOException {
            this.file = file;
            this.track = track;
            this.writer = writer;
            this.progress = progress;
            this.options = options;
        }

        @Override
        protected void visitDocument(SequenceDocument doc) throws IOException {
            writeDocument(doc);
        }

        private void writeDocument(SequenceDocument doc) throws IOException {
            // This runs on every track pass, so each document's FASTA file is written once per
            // track.
            if(options.exportFasta()) {
                writeFasta(file, doc);
            }

            final String name = doc.getName();
            List<SequenceAnnotation> annotationsToWrite;
            // With no track, the document's own untracked annotations are written. Otherwise the
            // track is looked up by name in this document, because the collected SequenceTrack
            // object may come from another document. A document lacking that track or any track
            // manager contributes an empty list.
            if(track == null) {
                annotationsToWrite = doc.getSequenceAnnotations();
            }
            else {
                SequenceTrack.Manager manager = SequenceTrack.getTrackManager(doc);
                if(manager != null) {
                    SequenceTrack actualTrack = findTrack(track.getName(), manager.getTracks());
                    annotationsToWrite = actualTrack == null ? Collections.<SequenceAnnotation>emptyList() : actualTrack.getSequenceAnnotations(ProgressListener.EMPTY);
                }
                else {
                    annotationsToWrite = Collections.emptyList();
                }
            }
            // The document name is used as the chromosome for these lines, and the score option is
            // passed through.
            AnnotationWriter annotationExporter = new AnnotationWriter(annotationsToWrite, progress, options.useScores());
            annotationExporter.write(name, writer);    
            
        }

        /**
         * A linear search that returns the first track whose name matches exactly, or null if none
         * does.
         */
        private static SequenceTrack findTrack(String trackName, List<SequenceTrack> tracks) {
            for (SequenceTrack track : tracks) {
                if(track.getName().equals(trackName)) {
                    return track;
                }
            }
            return null;
        }

        void writeTrackLine(SequenceTrack track) {
            // Each qualifier becomes name=value; e.g. a track "My genes" with qualifier
            // color=0,0,255 gives: track name="My genes" color=0,0,255. A null track prints
            // name="No track" with no qualifiers.
            List<String> qualifierStrings = Lists.transform(track == null ?
                    Collections.<SequenceAnnotationQualifier>emptyList() :
                    track.getQualifiers(), new Function<SequenceAnnotationQualifier, String>() {
                @Override
                public String apply(SequenceAnnotationQualifier carrot) {
                    return carrot.getName() + "=" + quoteIfSpaced(carrot.getValue());
                }
            });
            String qualifiers = qualifierStrings.isEmpty() ? "" : (' ' + StringUtilities.join(" ", qualifierStrings));

            writer.println("track name=" + quoteIfSpaced(track == null ? "No track" : track.getName()) + qualifiers);
        }

        private static String quoteIfSpaced(String name) {
            // Only a space triggers the double quotes.
            return name.contains(" ") ? '\"' + name + '\"' : name;
        }

        private static void writeFasta(File bedFile, SequenceDocument doc) throws IOException {
            // The name comes from the sequence name, with characters illegal in file names
            // replaced by "_", and the file goes in the BED file's directory; an existing file of
            // that name is overwritten.
            File fastaFile = new File(bedFile.getParentFile(), FileUtilities.getLegalFileName(doc.getName(), "_") + ".fasta");
            FileWriter fastaWriter = new FileWriter(fastaFile);
            try {
                BasicSequence jeblSequence = new BasicSequence(SequenceType.NUCLEOTIDE, Taxon.getTaxon(doc.getName()), doc.getCharSequence());
                FastaExporter exporter = new FastaExporter(fastaWriter);
                exporter.exportSequences(Collections.<Sequence>singletonList(jeblSequence));
            }
            finally {
                // The writer is closed whether or not the export throws.
                GeneralUtilities.attemptClose(fastaWriter);
            }
        }
    }

    private static class AnnotationCounter extends DocumentVisitor {
        /**
         * This running total is never reset, so each count needs a new instance, as export
         * provides.
         */
        long count = 0;

        @Override
        protected void visitDocument(SequenceDocument doc) {
            count += doc.getSequenceAnnotations().size();
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(doc);
            if(trackManager != null) {
                for(SequenceTrack track : trackManager.getTracks()) {
                    count += track.getSequenceAnnotationCount();
                }
            }
        }

        long countAnnotations(PluginDocument[] documents) throws IOException {
            visitDocuments(documents);
            return count;
        }
    }

    private static class TrackCollector extends DocumentVisitor {
        /**
         * Track names keep the order in which they were first seen. A later document with the same
         * name replaces the stored track but not its position.
         */
        Map<String, SequenceTrack> tracksByName = new LinkedHashMap<String, SequenceTrack>();
        @Override
        protected void visitDocument(SequenceDocument doc) throws IOException {
            tracksByName.putAll(collectTracks(doc));
        }

        /**
         * Gathers the tracks on a given document. Annotations that are on no track are represented by a null key
         * mapped to a null track. Note also that the keys are track names.
         *
         * @param doc to get the tracks for.
         * @return the keys are the names of the tracks, the values are the tracks (may be null to represent the no-track track)
         */
        private static Map<String, SequenceTrack> collectTracks(SequenceDocument doc) {
            Map<String, SequenceTrack> map = new LinkedHashMap<String, SequenceTrack>();
            // The null entry is added only when the document has annotations outside any track, so
            // the "No track" section appears only when some document needs it.
            if(!doc.getSequenceAnnotations().isEmpty()) {
                map.put(null, null);
            }
            SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(doc);
            if (trackManager != null) {
                for(SequenceTrack track : trackManager.getTracks()) {
                    map.put(track.getName(), track);
                }
            }
            return map;
        }
        
        Collection<SequenceTrack> getTracks() {
            // This is a view of the map's values in first-seen order, and it may contain null.
            return tracksByName.values();
        }
    }

    private static abstract class DocumentVisitor {
        protected abstract void visitDocument(SequenceDocument doc) throws IOException;

        /**
         * Visits each sequence in document order, going one level into sequence lists, so
         * subclasses only ever receive SequenceDocuments.
         */
        void visitDocuments(PluginDocument[] documents) throws IOException {
            for(PluginDocument document : documents) {
                if(document instanceof SequenceDocument) {
                    SequenceDocument doc = (SequenceDocument) document;
                    visitDocument(doc);
                }
                else { //we know at this point that the documents are nucleotide sequences
                    SequenceListDocument alignment = (SequenceListDocument) document;
                    for (SequenceDocument doc : alignment.getNucleotideSequences()) {
                        visitDocument(doc);
                    }
                }
            }
            
        }
    }

    public Options getOptions() {
        // A new options object is made on each call; export casts to this type.
        return new BedExportOptions();
    }
}
