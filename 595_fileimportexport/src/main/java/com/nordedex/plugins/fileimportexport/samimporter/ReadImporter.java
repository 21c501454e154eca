/*
 * Matches the reference names found in read files against sequences from files or existing
 * documents, then adds the matched or blank sequences. The constructor splits the progress in two:
 * the document search runs in the first half, and the second half is begun for the later
 * addSequences call. With no names, the constructor skips the search and sets a
 * NoSourceOptionValue, leaving documentSink and sourceNames null. ensureSourceOption can then swap
 * that option for blank sequences built from the collected reads.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationSourceImporter;
import com.nordedex.fileimportexport.annotationimporter.DocumentSearchInput;
import com.nordedex.fileimportexport.annotationimporter.NoSourceOptionValue;
import com.nordedex.fileimportexport.annotationimporter.SequenceSink;
import com.nordedex.fileimportexport.annotationimporter.SequenceSource;
import com.nordedex.fileimportexport.annotationimporter.SourceNames;
import com.nordedex.fileimportexport.annotationimporter.SourceOptionValue;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ReadImporter {
    private SourceOptionValue sourceOption;
    private AnnotationSourceImporter importer;
    private CompositeProgressListener progress;
    private DocumentImportSession documentSink;
    private SourceNames sourceNames;

    public ReadImporter(AnnotationSourceImporter importer, Collection<String> names, List<File> samFiles, ImportCallback callback,
                        ProgressListener progress, List<File> targetFiles, List<AnnotatedPluginDocument> references)
            throws DocumentImportException, IOException
    {
        this.importer = importer;
        // Half the supplied progress goes to the search and half to adding sequences.
        this.progress = new CompositeProgressListener(progress, .5, .5);

        if (names.isEmpty()) {
            this.sourceOption = new NoSourceOptionValue(false);
            return;
        }

        this.progress.beginSubtask();
        this.sourceNames = new SourceNames(names);
        documentSink = new DocumentImportSession(this.sourceNames, callback);
        if(references != null) {
            documentSink.addExistingDocuments(references, samFiles);
        }

        sourceOption = performSearch(importer, samFiles, targetFiles, documentSink, this.progress);
        this.progress.beginSubtask();
    }

    /**
     * False when the constructor got no names, since the session is then never created.
     */
    public boolean hasDocumentSink() {
        return documentSink != null;
    }

    public SourceNames getSourceNames() {
        return sourceNames;
    }

    /**
     * If no source option is set, uses blank sequences as the source
     */
    public void ensureSourceOption(final Map<String, ReferenceReads> referenceReads) {
        // Replaces a NoSourceOptionValue, whether the constructor set it or the search returned
        // it; any other option is kept.
        if(sourceOption instanceof NoSourceOptionValue) {
            setBlankSourceOption(referenceReads);
        }
    }

    public void setBlankSourceOption(final Map<String, ReferenceReads> referenceReads) {
        // The option creates a sink that adds new sequences and, for every name the source still
        // reports as unmatched, adds a blank sequence built from the reads collected for that
        // name.
        sourceOption = new SourceOptionValue("this", "won't", "show up") {
            @Override
            protected String addSequences(SequenceSource source, ProgressListener progress, SourceNames acceptedSourcesMap) throws DocumentImportException, IOException
            {
                SequenceSink sink = source.createSink(true, false, acceptedSourcesMap);

                for (String s : source.getUnmatchedNames()) {
                    sink.addSequence(DocumentProcessor.createBlankSequence(referenceReads, s));
                }

                return "blank sequences";
            }
        };
    }

    public void addSequences() throws IOException, DocumentImportException {
        // A null option sends the session's collected documents straight to the callback,
        // bypassing the importer.
        if(sourceOption == null) {
            documentSink.importCollected();
            return;
        }

        importer._addSequences(documentSink, progress, sourceOption, sourceNames);
    }

    private SourceOptionValue performSearch(AnnotationSourceImporter importer, List<File> samFiles, List<File> documentsToSearch,
                                            SequenceSource sink, ProgressListener progress)
            throws DocumentImportException, IOException
    {
        return importer.performDocumentSearch(DocumentSearchInput.fromFiles(samFiles), documentsToSearch, sink, progress,
                SequenceDocument.Alphabet.NUCLEOTIDE).getSourceOption();
    }

    //warns about the source names that could not be found
    public void warnAboutMissing(List<File> samFiles, SourceNames sourceNames) throws DocumentImportException, IOException {
        // Nothing is reported when every name was found. The label is the single file's name, or
        // "these files" for more than one, so samFiles must not be empty when names are missing.
        List<String> missing = sourceNames.getMissingNames();
        if(!missing.isEmpty()) {
            importer.warnIfSomeMissing(missing, samFiles.size() > 1 ? "these files" : samFiles.get(0).getName(), sourceNames.getMatchedNames(), progress);
        }
    }

    /**
     * DocumentImportSession calls importSequences with its collected batch and
     * addReferenceMappings once for each matched name.
     */
    public interface ImportCallback {
        void importSequences(ReferencedSequenceList sequences, boolean addToContigs) throws DocumentImportException, IOException;
        void finishImport() throws DocumentImportException;
        void addReferenceMappings(Map<String, String> mapping) throws DocumentImportException;
    }
}
