/*
 * Supplies a low-precedence fallback viewer that tells the user no viewer can display the selected
 * documents. createViewer builds a title from the selection size, an icon from the documents'
 * classes and a heading naming their type (pluralised when several documents are selected), then
 * wraps the resulting preview in a minimal viewer.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Viewer for showing that no viewers are available
 */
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

    @Override
    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
        return DocumentViewerFactory.ViewPrecedence.LOW;
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        String title;
        // A single document supplies its own name as the title; any other count uses the fixed
        // text.
        if (annotatedPluginDocuments.length > 1) {
            title = "Documents with no viewer";
        } else {
            title = annotatedPluginDocuments[0].getName();
        }
        String messageTop = null;
        Class<? extends PluginDocument>[] classes = AnnotatedDocumentUtilities.ResultList.getDocumentClasses(new DocumentCache(annotatedPluginDocuments));
        Icon icon = DocumentTypeUtilities.getIcon(classes);
        // For several documents, type names are compared: matching names keep the heading, a null
        // name resets it to null, and the first differing name switches it to "Mixed document" and
        // stops the loop.
        if (annotatedPluginDocuments.length != 1) {
            for (Class<? extends PluginDocument> cls : classes) {
                String s = DocumentTypeUtilities.getTypeName(cls);
                if (messageTop == null || s == null || s.equals(messageTop)) {
                    messageTop = s;
                } else {
                    messageTop = "Mixed document";
                    break;
                }
            }
            if (messageTop != null) {
                // Pluralises the heading, so "Assembly" becomes "Assemblie" plus "s", giving
                // "Assemblies", and "Mixed document" becomes "Mixed documents".
                if (messageTop.endsWith("y")) {
                    messageTop = messageTop.substring(0, messageTop.length() - 1) + "ie";
                }
                messageTop = messageTop + "s";
            }
        } else {
            // A single document gets its type name as is, without pluralising.
            messageTop = DocumentTypeUtilities.getTypeName(classes[0]);
        }

        // The preview height depends on the platform: 100 on Mac, 130 elsewhere.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, messageTop,
                "Select different documents from the panel above", null, null, 450, SystemUtilities.isMac() ? 100 : 130);
        // The anonymous viewer only returns the preview built above.
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
