/*
 * Provides the low-precedence fallback viewer shown when no other viewer can display the selected
 * documents. It declares no selection signatures, is not offered in a secondary frame, and reports
 * that it does not need internal plugin documents loaded. createViewer builds a static preview
 * from the documents' names, the icon for their document classes and a type label, with a hint to
 * choose other documents.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

public class NoViewersViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "No Viewers";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "There are no document viewers which can display the selected document or documents. Try selecting different documents.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        String title;
        // With one document the title is its name, so at least one document is expected here.
        if(annotatedDocuments.length > 1) {
            title = "Documents with no viewer";
        }
        else {
            title = annotatedDocuments[0].getName();
        }

        String docTypeName = null;
        Class[] classes = DocumentList.Utilities.getInternalDocumentClasses(new MemoryDocumentList(annotatedDocuments));
        Icon icon = DocumentTypeManager.getIconForDocuments(classes);
        // Branches on the number of documents, not classes. For several documents the type names
        // are compared in order, a null name never counts as a mismatch, and the first real
        // mismatch gives "Mixed document". A trailing "y" is pluralised as "ies", otherwise an "s"
        // is added, so "Alignment" becomes "Alignments".
        if(annotatedDocuments.length != 1) {
            for (Class c : classes) {
                String name = DocumentTypeManager.getName(c);
                if(docTypeName != null && name != null && !name.equals(docTypeName)) {
                    docTypeName = "Mixed document";
                    break;
                }
                // The latest name is kept even when null, so a null name on the last class leaves
                // the label null and unpluralised.
                docTypeName = name;
            }
            if(docTypeName != null) {
                if(docTypeName.endsWith("y")) {
                    docTypeName = docTypeName.substring(0, docTypeName.length() - 1)+"ie";
                }
                docTypeName += "s";
            }
        }
        else {
            // A single document takes the name of the first class, which may be null; no fallback
            // label is applied here.
            docTypeName = DocumentTypeManager.getName(classes[0]);
        }
        String detail = "Select different documents from the panel above";

        // The preview has no action button, unlike a viewer that can open documents; it only shows
        // text and the icon.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(
                icon,
                title,
                docTypeName,
                detail,
                null,
                null,
                450,
                SystemUtilities.isMac() ? 100 : 130);

        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    /**
     * createViewer reads only names and document classes, so the factory asks not to have internal
     * plugin documents loaded.
     */
    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
