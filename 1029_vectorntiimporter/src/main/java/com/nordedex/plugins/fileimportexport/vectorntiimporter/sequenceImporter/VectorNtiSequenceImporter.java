/*
 * Imports GenBank-style files recognised as Vector NTI sequences in two passes over the file. The
 * first pass loads every record as a sequence document through the GenBank reader. The second pass
 * reopens the file and runs a SequenceMetadataParser for each loaded sequence in order; the
 * document it returns is handed on to the caller's callback. Progress is split evenly between the
 * two passes.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.common.K;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class VectorNtiSequenceImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{".gb", ".gp", ".gbwithparts"};
    }

    public String getFileTypeDescription() {
        return "Vector NTI sequence";
    }

    public String getUniqueId() {
        return "vntiGb";
    }

    /**
     * Accepts only when the format check classifies the file as VECTOR_NTI_SEQUENCE; every other
     * outcome, including other GenBank-like formats, is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contentsHint) {
        return isVectorNtiSequence(file, contentsHint) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    private boolean isVectorNtiSequence(File file, String contentsHint) {
        return Utilities.a(file, contentsHint) == Utilities.GenBankLikeFormat.VECTOR_NTI_SEQUENCE;
    }

    public void importDocuments(File file, final ImportCallback annotationCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The weights are equal, so each subtask covers half of the overall progress.
        double[] subtaskProportions = new double[]{.5, .5};
        CompositeProgressListener compositeRangeParser = new CompositeProgressListener(progressListener, subtaskProportions);
        compositeRangeParser.beginSubtask("Importing sequence");
        List<SequenceDocument> sequences = readSequences(file, compositeRangeParser);
        compositeRangeParser.beginSubtask("Importing meta-data and annotations");
        FileReader reader = new FileReader(file);
        // One instance over the reopened file is shared by all metadata parsers, which run in the
        // order readSequences returned the sequences. Each parser is given that sequence's length.
        com.nordedex.fileimportexport.e fieldParser = new com.nordedex.fileimportexport.e(reader);

        try{
            for (SequenceDocument sequence : sequences) {
                SequenceMetadataParser annotationParser = new SequenceMetadataParser(fieldParser, sequence.getSequenceLength());
                PluginDocument mutatedSequence = annotationParser.parse(sequence);
                annotationCallback.addDocument(mutatedSequence);
            }
        }
        finally{
            // Closed even when a parser or the callback throws.
            reader.close();
        }
    }

    private static List<SequenceDocument> readSequences(File file, ProgressListener progressListener) throws DocumentImportException {
        final List<PluginDocument> loadedDocuments = new ArrayList<PluginDocument>();
        // Collects whatever the reader reports instead of passing it straight on, so the empty
        // check and the cast below run first.
        com.nordedex.fileimportexport.genbank.c.a(file, new ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                loadedDocuments.add(document);
                return null;
            }

            // Unwraps annotated documents and drops those whose getDocumentOrNull is null. Both
            // overloads return null to the reader.
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument aDocument) {
                PluginDocument document = aDocument.getDocumentOrNull();
                if (document == null){
                    return null;
                }
                return addDocument(document);
            }
        }, progressListener, null, -1, true);
        // An empty result is treated as a failure rather than returned as an empty list.
        if (loadedDocuments.isEmpty()){
            throw new DocumentImportException("No document imported from file");
        }
        try{
            return Lists.transform(loadedDocuments, new Function<PluginDocument, SequenceDocument>() {
                public SequenceDocument apply(PluginDocument document) {
                    return K.a((SequenceDocument) document);
                }
            });
        }
        catch (ClassCastException e){
            // The message depends only on how many documents were read, not on which one failed
            // the cast.
            if (loadedDocuments.size() == 1){
                throw new DocumentImportException("Document was not a sequence");
            }
            throw new DocumentImportException("Not all documents were sequences");
        }
    }
}
