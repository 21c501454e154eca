/*
 * Connects the VCF reader and saver to the shared annotation import flow. Both import entry points
 * cast the given options to VcfImportOptions and keep them in a field only for the length of the
 * call. A reader created during that call gets the VCF-style flag and whether several VCF files
 * were picked; outside a call, both flags are false. The reader feeds records into the saver,
 * which groups annotations by sequence name and track. The saver then copies each matching
 * nucleotide sequence with one new track per group.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.AnnotationReader;
import com.nordedex.fileimportexport.annotationimporter.DocumentSaver;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Imports .vcf files: the variants of each sequence (CHROM) become polymorphism annotations on tracks of a copy of
 * that sequence, one track per sample. The sequences are found by name among the other files imported with the VCF
 * files, or else as the annotation importer finds them.
 */
class VcfDocumentImporter extends AnnotationImporter {
    /** The options of the import in progress, or null for the defaults. */
    private VcfImportOptions importOptions;

    public VcfDocumentImporter() {
        super("VCF");
    }

    @Override
    public AnnotationReader createReader() {
        // With no options set, both flags fall back to false: annotations cover only the changed
        // bases and sample names get no file-name prefix.
        return new VcfFileReader(importOptions != null && importOptions.isAnnotateVcfStyle(),
                importOptions != null && importOptions.hasMultipleFiles());
    }

    @Override
    public DocumentSaver createSaver() {
        return new VcfDocumentSaver();
    }

    @Override
    public void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importOptions = (VcfImportOptions) options;
        try {
            // The inherited single-file import does the work; the try and finally only bring the
            // options into scope and then clear them, so they are not left behind for a later
            // import.
            importDocuments(file, callback, progressListener);
        } finally {
            importOptions = null;
        }
    }

    @Override
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        importOptions = (VcfImportOptions) options;
        try {
            return super.importDocumentsFromMultipleFilesReturningUnimported(options, files, callback, progressListener);
        } finally {
            importOptions = null;
        }
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".vcf"};
    }

    public String getFileTypeDescription() {
        return "VCF (Variant Call Format) files";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstFewKb) {
        // Accepts only content that begins exactly with "##fileformat=VCF", so a file starting
        // with a blank line or any other text is rejected.
        return firstFewKb.startsWith("##fileformat=VCF") ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public Options getOptions(List<File> files, ProgressListener progressListener) throws DocumentImportException {
        return new VcfImportOptions(files);
    }

    /**
     * Keeps the selected files so sample names can be prefixed when more than one file is imported.
     */
    static class VcfImportOptions extends Options {
        private final Options.BooleanOption annotateVcfStyleOption;
        private final List<File> files;

        VcfImportOptions(List<File> files) {
            this.files = files;
            annotateVcfStyleOption = addBooleanOption("annotateVcfStyle", "Annotate using VCF syntax", false);
            annotateVcfStyleOption.setDescription("VCF style polymorphism annotations cover a range of nucleotides " +
                    "and provide an alternative sequence for that range. If this is not selected the annotations " +
                    "only cover the variant nucleotides.");
        }

        boolean isAnnotateVcfStyle() {
            return annotateVcfStyleOption.getValue();
        }

        void setAnnotateVcfStyle(boolean annotateVcfStyle) {
            annotateVcfStyleOption.setValue(annotateVcfStyle);
        }

        boolean hasMultipleFiles() {
            // Only names ending in ".vcf", in any case, are counted: "a.vcf", "b.VCF" and
            // "ref.fasta" give 2, so sample names are prefixed.
            int vcfFiles = 0;
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".vcf")) {
                    vcfFiles++;
                }
            }
            return vcfFiles > 1;
        }
    }

    /**
     * Collects the annotations per sequence and track, then saves a copy of each sequence found with one track per
     * track name.
     */
    static class VcfDocumentSaver extends DocumentSaver {
        /**
         * Maps sequence name to track name to annotations. Linked maps keep the order in which
         * sequences and tracks first appear, and that order drives saving and track creation.
         */
        private final Map<String, Map<String, List<SequenceAnnotation>>> tracksBySequence = new LinkedHashMap<String, Map<String, List<SequenceAnnotation>>>();
        /**
         * Keyed by track name alone, so when sequences or files share a track name, the file added
         * last is the one recorded.
         */
        private final Map<String, File> sourceFileByTrack = new LinkedHashMap<String, File>();

        void addAnnotations(String sequenceName, String trackName, Collection<SequenceAnnotation> annotations, File sourceFile) {
            Map<String, List<SequenceAnnotation>> tracks = tracksBySequence.get(sequenceName);
            if (tracks == null) {
                tracks = new LinkedHashMap<String, List<SequenceAnnotation>>();
                tracksBySequence.put(sequenceName, tracks);
                // Registers the sequence name with the base saver once, when it first appears.
                addSequenceName(sequenceName);
            }
            List<SequenceAnnotation> trackAnnotations = tracks.get(trackName);
            if (trackAnnotations == null) {
                trackAnnotations = new ArrayList<SequenceAnnotation>();
                tracks.put(trackName, trackAnnotations);
            }
            trackAnnotations.addAll(annotations);
            // Overwritten on every call, so the last file added for this track name wins.
            sourceFileByTrack.put(trackName, sourceFile);
        }

        @Override
        public void saveDocuments(DocumentFileImporter.ImportCallback callback, String readResult, String readDetails) throws DocumentImportException {
            List<String> missing = new ArrayList<String>();
            int saved = 0;
            for (Map.Entry<String, Map<String, List<SequenceAnnotation>>> entry : tracksBySequence.entrySet()) {
                // A sequence that getSequence cannot find is skipped and listed for the error
                // below, rather than failing the import.
                AnnotatedPluginDocument found = getSequence(entry.getKey());
                if (found == null) {
                    missing.add(entry.getKey());
                    continue;
                }
                PluginDocument document = found.getDocumentOrThrow(DocumentImportException.class);
                if (!(document instanceof NucleotideSequenceDocument)) {
                    // A match that is not a nucleotide sequence stops the whole save, including
                    // sequences not yet processed, although earlier copies have already gone to
                    // the callback.
                    throw new DocumentImportException("VCF variants can only be added to nucleotide sequences, but " + found.getName() + " is not one");
                }
                // The tracks are added to a copy, so the found document itself is left without
                // them.
                DefaultNucleotideSequence copy = new DefaultNucleotideSequence((NucleotideSequenceDocument) document, new Date());
                SequenceTrack.Manager trackManager = copy.getTrackManager(false);
                for (Map.Entry<String, List<SequenceAnnotation>> track : entry.getValue().entrySet()) {
                    SequenceTrack sequenceTrack = new SequenceTrack(trackManager.getUniqueTrackName(track.getKey()));
                    sequenceTrack.setAnnotations(track.getValue());
                    // Records the source file; when several files share a track name, this is the
                    // last one added.
                    sequenceTrack.setTrackDataFile(VcfDocumentExporter.SOURCE_VCF_KEY, sourceFileByTrack.get(track.getKey()));
                    trackManager.addTrack(sequenceTrack);
                }
                callback.addDocument(copy);
                saved++;
            }
            if (saved == 0) {
                // Also thrown when no records were read: the map is empty and saved stays 0. The
                // message then reads, for example, "Read 0 VCF records from 1 file, but none of
                // the sequences they annotate was found: []".
                throw new DocumentImportException(readResult + ", but none of the sequences they annotate was found: " + missing);
            }
        }
    }
}
