/*
 * Imports GFF annotation tracks onto sequence documents and supplies the per-file track importers
 * and per-track annotation builders that the inherited multi-track import drives. Before the
 * inherited import runs, sequences already present in the target documents are scanned for a
 * coordinate offset encoded in their description, and the name-to-offset map is handed to every
 * file track importer created so far. A GFF cache set through setCache is shared with all current
 * tracks and its storage is closed once sequences have been imported. After import, tracks whose
 * annotations miss every sequence can trigger a continue/cancel prompt.
 */
package com.nordedex.plugins.gff;

import com.nordedex.fileimportexport.annotationimporter.core.AnnotationTrack;
import com.nordedex.fileimportexport.annotationimporter.core.MultiTrackImporter;
import com.nordedex.fileimportexport.annotationimporter.core.TrackEntry;
import com.nordedex.fileimportexport.annotationimporter.core.TrackImporter;
import com.nordedex.geneious.common.logging.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.gff.cache.GffCache;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Tracks are RegionAnnotationImporter instances built from one shared FeatureStore factory, which
 * importFiles disposes after importing.
 */
public class GffTrackImporter extends MultiTrackImporter<RegionAnnotationImporter, RegionAnnotationImporter.FeatureLookup, FeatureStore> {
    /**
     * Holds each importer returned by createTrackImporter so that sequence offsets can be pushed
     * to them; only importers created before importDocuments runs receive offsets.
     */
    private List<SingleGffFileImporter.FileTrackImporter> trackImporters = new LinkedList<SingleGffFileImporter.FileTrackImporter>();
    /**
     * Target documents recorded by setDocuments and used by importFiles; they may be null, in
     * which case no offsets are collected.
     */
    private List<AnnotatedPluginDocument> documents;
    private final FeatureStore.Factory factory;
    /**
     * Must be set through setCache before importSequences runs, since that method closes this
     * cache's storage unconditionally.
     */
    private GffCache gffCache;

    public GffTrackImporter(FeatureStore.Factory factory) {
        this.factory = factory;
    }

    /**
     * The id is ignored; every track gets a fresh importer that shares this importer's factory.
     */
    protected RegionAnnotationImporter newTrack(String id) {
        return new RegionAnnotationImporter(factory);
    }

    @Override
    protected AnnotationTrack createTrack(String id) {
        return newTrack(id);
    }

    /**
     * The factory is disposed after the import, so this object should not be used for another
     * import afterwards.
     */
    public void importFiles(List<File> files) throws IOException, DocumentImportException {
        importDocuments(documents, files);
        factory.dispose();
    }

    @Override
    public void importDocuments(List<AnnotatedPluginDocument> documents, List<File> files) throws DocumentImportException, IOException {
        // Both alphabets are scanned so that offsets are found for nucleotide and protein
        // sequences alike.
        SequenceDocument.Alphabet[] alphabets = new SequenceDocument.Alphabet[] {SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN};
        // Keyed by sequence name; a later sequence with the same name overwrites the earlier
        // offset, and insertion order is kept.
        Map<String, Integer> names = new LinkedHashMap<String, Integer>();
        if(documents != null) {
            try {
                for (SequenceDocument.Alphabet alphabet : alphabets) {
                    List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, alphabet, ProgressListener.EMPTY);
                    for (SequenceDocument sequence : sequences) {
                        Integer start = getSequenceOffset(sequence);
                        if (start != null) {
                            names.put(sequence.getName(), start);
                        }
                    }
                }
            } catch(DocumentOperationException e) {
                // The import still goes ahead, using whatever offsets were collected before the
                // failure.
                Logs.warn("Failed to retrieve sequences from previously imported documents");
            }
        }
        // Importers keep their existing offsets when no sequence yielded one.
        if(!names.isEmpty()) {
            for (SingleGffFileImporter.FileTrackImporter importer : trackImporters) {
                importer.setSequenceOffsets(names);
            }
        }
        super.importDocuments(documents, files);
    }

    /**
     * Returns an offset that shifts GFF coordinates so that position start in the description maps
     * to 1, or null when the description is missing, has no space after its first character, or
     * does not match. Example: for a sequence named chr1 with description "x a:b:chr1:100:200:1",
     * the text from the space matches, group 1 is 100, and the result is -99.
     */
    private Integer getSequenceOffset(SequenceDocument sequence) {
        Pattern pattern = Pattern.compile(".*:.*:" + sequence.getName() + ":(\\d*):(\\d*):\\d");
        Object desVal = sequence.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
        if (desVal != null) {
            String description = desVal.toString();
            int space = description.indexOf(' ');
            if (space > 0) {
                // The substring keeps the leading space, which the opening .* absorbs.
                Matcher matcher = pattern.matcher(description.substring(space));
                if (matcher.matches()) {
                    int start = Integer.valueOf(matcher.group(1));
                    return -start + 1;
                }
            }
        }
        return null;
    }

    /**
     * Only tracks already in the inherited tracks map receive the cache here.
     */
    void setCache(GffCache gffCache) {
        this.gffCache = gffCache;
        for (TrackEntry importer : tracks.values()) {
            ((RegionAnnotationImporter)importer.getTrack()).setGffCache(gffCache);
        }
    }

    @Override
    public void importSequences(DocumentFileImporter.ImportCallback callback, SequenceDocument.Alphabet alphabet, List<DocumentNote> fileNotes, ProgressListener progress) throws DocumentImportException, IOException {
        super.importSequences(callback, alphabet, fileNotes, progress);
        // Runs only after the inherited import succeeds; if it throws, the storage stays open.
        gffCache.getStorage().close();
    }

    public TrackImporter<FeatureStore> createTrackImporter(String title) {
        SingleGffFileImporter.FileTrackImporter importer = new SingleGffFileImporter.FileTrackImporter(title);
        trackImporters.add(importer);
        return importer;
    }

    public void setDocuments(List<AnnotatedPluginDocument> documents) {
        this.documents = documents;
    }

    /**
     * Checks if any of the imported tracks contain only out-of-range annotations.
     * If so, displays a warning and gives the user an opportunity to cancel the import.
     *
     * @return Whether to cancel the import or not.
     */
    @Override
    protected boolean warnOutOfRange(List<AnnotatedPluginDocument> annotatables, Map<String, TrackImporter<FeatureStore>> trackImporters,
                                            Map<String, MultiTrackImporter.TrackData<FeatureStore>> trackData,
                                            Map<String, TrackEntry<RegionAnnotationImporter.FeatureLookup, FeatureStore>> trackImporter
    ) throws IOException, DocumentImportException {
        // A true value means that no sequence checked so far had in-range annotations for that
        // track key.
        Map<String, Boolean> containsOutOfRangeAnnotations = new LinkedHashMap<String, Boolean>();

        try {
            SequenceDocument.Alphabet[] alphabets = new SequenceDocument.Alphabet[] {SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN};
            for (SequenceDocument.Alphabet alphabet : alphabets) {
                for (SequenceDocument annotatable : SequenceUtilities.getSequences(annotatables, alphabet, ProgressListener.EMPTY)) {
                    for (String key : trackImporters.keySet()) {
                        TrackImporter<FeatureStore> importer = trackImporters.get(key);
                        if (!importer.hasAnnotationsInRange(annotatable, trackData, trackImporter)) {
                            // Only the first miss records true, so a miss never overrides an
                            // earlier hit. Example: sequence A hits (false) and then sequence B
                            // misses; the value stays false.
                            if(!containsOutOfRangeAnnotations.containsKey(key)) {
                                containsOutOfRangeAnnotations.put(key, true);
                            }
                        } else {
                            // A single sequence with in-range annotations clears the flag for the
                            // track, even if an earlier one had set it.
                            containsOutOfRangeAnnotations.put(key, false);
                        }

                    }
                }
            }
        } catch (DocumentOperationException e) {
            Logs.warn("Failed to check imported sequences for out-of-range annotations: " + e.getMessage());
            // A failed check never cancels the import.
            return false;
        }

        List<String> failedImports = containsOutOfRangeAnnotations.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
        // Server and test runs never show the prompt and never cancel.
        if(failedImports.isEmpty() || Geneious.isServer() || TestGeneious.isRunningTest()) {
            return false;
        }
        // Returns true (cancel) only when the user declines to continue. With a single failing
        // track the message names its key, and with several it lists them; "all sequences" versus
        // "the sequence" depends on how many tracks exist.
        return !Dialogs.showContinueCancelDialog(
            "<html><b>" + (failedImports.size() > 1 ? "Some tracks contain" : "Track imported from " + failedImports.get(0) + " contains") + " only annotations outside the range of " +
                (tracks.size() > 1 ? "all sequences" : "the sequence") + ".</b><br><br>" +
                (failedImports.size() > 1 ? "The following sequence tracks contain only out-of-range annotations:<br><br>" + String.join("<br>", failedImports) + "<br><br>" : "") +
                "This might indicate that an imported GFF file needs to be offset relative to the sequence." +
                "</html>",
            "Annotations Out of Sequence Range", null, Dialogs.DialogIcon.INFORMATION);
    }
}
