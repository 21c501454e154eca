/*
 * Prepares and runs the fetching of reference sequences for a SAM import. The constructor splits
 * progress into two equal halves. If no names are unfetchable, it picks a NoSourceOptionValue and
 * returns early, leaving referenceSet and documentCollector null. Otherwise it builds the name set
 * and collector, feeds in preloaded documents and asks the importer for a source option during the
 * first half. resolveBlankSource can then swap a NoSourceOptionValue for a source that makes blank
 * sequences. addSequences runs the chosen source in the second half of progress.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.DocumentCollector;
import com.nordedex.fileimportexport.annotationimporter.NoSourceOptionValue;
import com.nordedex.fileimportexport.annotationimporter.ReferenceNameSet;
import com.nordedex.fileimportexport.annotationimporter.ReferenceSequenceImporter;
import com.nordedex.fileimportexport.annotationimporter.SequenceSink;
import com.nordedex.fileimportexport.annotationimporter.SourceOptionValue;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SamImportJob {

    private SourceOptionValue sourceOption;
    private ReferenceSequenceImporter sequenceImporter;
    private CompositeProgressListener progress;
    private SamDocumentCollector documentCollector;
    private ReferenceNameSet referenceSet;

    public SamImportJob(ReferenceSequenceImporter sequenceImporter, Collection<String> unfetchable, List<File> sourceFiles, final ImportCallback callback, ProgressListener progressListener, List<File> tempFiles, List<AnnotatedPluginDocument> allPreloadedDocuments) throws DocumentImportException, IOException {

        this.sequenceImporter = sequenceImporter;

        // Two subtasks of weight 0.5 each: the first covers choosing the source, the second covers
        // addSequences.
        progress = new CompositeProgressListener(progressListener, 0.5, 0.5);

        if(unfetchable.isEmpty()) {
            sourceOption = new NoSourceOptionValue(false);
            return;
        }

        // Begun only on this path; with no unfetchable names, neither half is ever started.
        progress.beginSubtask();

        referenceSet = new ReferenceNameSet(unfetchable);

        // The collector keeps this same name set, so names it matches are judged against the
        // unfetchable names.
        documentCollector = new SamDocumentCollector(referenceSet, callback);

        if(allPreloadedDocuments != null) {
            documentCollector.addPreloadedDocuments(allPreloadedDocuments, sourceFiles);
        }

        sourceOption = fetchSourceOption(sequenceImporter, sourceFiles, tempFiles, documentCollector, progress);

        // Moves to the second half now, so that the later _addSequences reports into it.
        progress.beginSubtask();

    }

    public ReferenceNameSet getReferenceSet() {
        return referenceSet;
    }

    /**
     * Acts only when no source was found or needed; any real source option is kept unchanged.
     */
    public void resolveBlankSource(final Map<String, PositionTracker> references) {
        if(!(sourceOption instanceof NoSourceOptionValue)) {
            return;
        }
        
        createBlankSource(references);
    }

    public void createBlankSource(final Map<String, PositionTracker> references) {
        // The anonymous source makes one blank sequence for each name the collector still reports
        // as missing, using that reference's PositionTracker from the map. The three constructor
        // strings are passed through as given.
        this.sourceOption = new SourceOptionValue("this", "won't", "show up") {
            @Override
            protected String loadSequences(DocumentCollector collector, ProgressListener progressListener, ReferenceNameSet nameSource) throws DocumentImportException, IOException {
                // keepOrder is true and exact is false, and the name set passed in by the importer
                // is used.
                SequenceSink sequenceSink = collector.createSink(true, false, nameSource);
                for (String s : collector.getMissingNames()) {
                    sequenceSink.add(BlankSequenceImporter.createBlankSequence(references, s));
                }
                return "blank sequences";
            }
        };
    }

    public void addSequences() throws IOException, DocumentImportException {
        // With no source option, the documents already gathered go straight to the callback
        // instead of through the importer.
        if(sourceOption == null) {
            documentCollector.commitDocuments();
        } else {
            sequenceImporter._addSequences(documentCollector, progress, sourceOption, referenceSet);
        }
    }

    private SourceOptionValue fetchSourceOption(ReferenceSequenceImporter sequenceImporter, List<File> sourceFiles, List<File> tempFiles, DocumentCollector collector, ProgressListener progress) throws DocumentImportException, IOException {
        return sequenceImporter.getSourceOptionValue(sourceFiles, tempFiles, collector, progress, SequenceDocument.Alphabet.NUCLEOTIDE);
    }

    /**
     * When any name is unresolved, this needs at least one source file: a single file is named in
     * the warning, and several are called "these files".
     */
    public void warnMissingFiles(List<File> sourceFiles, ReferenceNameSet referenceSet) throws DocumentImportException, IOException {
        Set<String> stringSet = referenceSet.getUnresolvedNames();
        if(!stringSet.isEmpty()) {
            sequenceImporter.warnIfSomeMissing(stringSet, sourceFiles.size() > 1 ? "these files" : sourceFiles.get(0).getName(), referenceSet.getResolvedNames(), progress);
        }
    }

    /**
     * Gets the collected reference sequences, the end-of-import signal and each pairing of an
     * import name with a matching document name.
     */
    public interface ImportCallback {
        void importSequences(SequenceDocumentList sequences, boolean forced) throws DocumentImportException, IOException;
        void finish() throws DocumentImportException;
        void onReferenceMatched(String importName, String name) throws DocumentImportException;
    }
}
