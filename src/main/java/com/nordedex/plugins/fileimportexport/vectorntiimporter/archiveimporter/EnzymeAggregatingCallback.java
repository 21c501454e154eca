/*
 * Collects enzyme-set documents passed through the annotated-document overload so their enzymes
 * can be merged into one set. Plain PluginDocuments are refused with
 * UnsupportedOperationException, and added documents are returned unchanged. buildEnzymeDocument
 * should be called after all records are added; it loads each stored document, casts it to
 * EnzymeSetDocument, and adds all of its enzymes. With no stored documents, the result wraps an
 * empty set.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;

import java.util.ArrayList;
import java.util.List;

class EnzymeAggregatingCallback extends DocumentFileImporter.ImportCallback {
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

    public AnnotatedPluginDocument addDocument(PluginDocument document) {
        throw new UnsupportedOperationException();
    }

    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
        documents.add(document);
        return document;
    }

    AnnotatedPluginDocument buildEnzymeDocument() throws DocumentImportException {
        EnzymeSet set = new EnzymeSet("All Enzymes from Vector NTI");
        for (AnnotatedPluginDocument document : documents) {
            set.addAll(((EnzymeSetDocument)document.getDocumentOrThrow(DocumentImportException.class)).getEnzymes());
        }
        return VectorNtiUtilities.createEnzymeDocument(set, "All Enzymes from Vector NTI");
    }
}
