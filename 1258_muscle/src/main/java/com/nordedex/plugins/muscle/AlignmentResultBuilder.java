/*
 * Turns MUSCLE's output file into the documents handed back to the user: the alignment document
 * first, then up to two tree documents read from files named in the options. buildResult has
 * ExternalAlignment build the alignment from the output file, then loadTrees imports each tree
 * file and labels it with the alignment's name, so the alignment has to exist before the trees can
 * be described. Tree import failures surface as DocumentOperationException.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.plugins.alignment.ExternalAlignment;
import com.nordedex.geneious.plugins.alignment.ScoreCalculator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

class AlignmentResultBuilder {
    static List<AnnotatedPluginDocument> buildResult(File outputFile, ProgressListener progressListener, MuscleOptions options, ExternalAlignment externalAlignment, String argumentsDescription, String sequenceSource) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        
        AnnotatedPluginDocument alignmentDouc = externalAlignment.getAlignmentDocument(outputFile, progressListener, argumentsDescription, ScoreCalculator.EMPTY, sequenceSource);
        results.add(alignmentDouc);

        // Trees are appended after the alignment, so the alignment document is always at index 0
        // of the returned list.
        results.addAll(loadTrees(alignmentDouc.getName(), options));
        return results;
    }

    /**
     * Tree 1 is imported with index 0 and tree 2 with index 1, and missing ones are skipped, so
     * the list holds zero, one or two documents in that order.
     */
    private static List<AnnotatedPluginDocument> loadTrees(String parentDocName, MuscleOptions options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> trees = new ArrayList<AnnotatedPluginDocument>();
        addIfNotNull(importTree(options.getTree1File(), 0, parentDocName), trees);
        addIfNotNull(importTree(options.getTree2File(), 1, parentDocName), trees);
        return trees;
    }

    private static void addIfNotNull(AnnotatedPluginDocument toAdd, List<AnnotatedPluginDocument> list) {
        if(toAdd != null) {
            list.add(toAdd);
        }
    }

    private static AnnotatedPluginDocument importTree(File file, int index, String parentDoc) throws DocumentOperationException {
        try {
            // A null file yields no tree rather than an error.
            if(file == null) {
                return null;
            }
            List<AnnotatedPluginDocument> importedTrees = PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
            if(importedTrees.isEmpty()) {
                return null;
            }
            // Only the first imported document is kept; any further documents in the same file are
            // dropped.
            AnnotatedPluginDocument treeDocument = importedTrees.get(0);
            // The name uses the raw index while the description uses words, e.g. index 0 gives
            // "Iteration 0" and "Tree from first iteration of <alignment name>".
            treeDocument.setName("Iteration " + index);
            String description = "Tree from " + (index == 0 ? "first" : "second") + " iteration of " + parentDoc;
            treeDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
            return treeDocument;
        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

}
