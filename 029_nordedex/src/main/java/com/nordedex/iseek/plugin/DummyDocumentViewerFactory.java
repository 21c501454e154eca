/*
 * Supplies the viewer for one or more documents whose creating plugin cannot be found.
 * createViewer derives a heading, an icon from the document classes in the selection, and a
 * subtitle naming the kind of document. It then builds singular or plural text into a preview
 * panel, which an anonymous viewer returns. The viewer is excluded from secondary frames.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentSelection;
import com.nordedex.core.documents.DocumentTypeUtilities;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.geneious.common.documents.DocumentClassInfo;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DummyDocumentViewerFactory extends DocumentViewerFactory {
    @Override
    public String getName() {
        return "Unloadable Document";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "This viewer is displayed when a document is selected which can no longer be loaded. This normally happens if the plugin which created the document has been removed from "+ ApplicationInfo.getApplicationName() + ".";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
       // Accepts from one up to Integer.MAX_VALUE documents, so createViewer must handle both
       // single and multiple selections.
       return new DocumentSelectionSignature[]{new DocumentSelectionSignature(DummyDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] document) {
        String docName;
        // Several documents have no single name, so a generic heading replaces it.
        if(document.length > 1) {
            docName = "Documents with no plugin";
        } else {
            docName = document[0].getName();
        }
        String pluginName = null;
        Class[] classes = DocumentTypeUtilities.INSTANCE.getDocumentClasses(new DocumentSelection(document));
        Icon docIcon = DocumentClassInfo.getIcon(classes);
        // The loop keeps the shared description; a null description sets pluginName back to null,
        // so the next class starts afresh. Descriptions "Sequence","Sequence" give "Sequence";
        // "Sequence","Tree" give "Mixed document" and stop the loop.
        if(document.length != 1) {
            for(Class docClass : classes) {
                String docClassName = DocumentClassInfo.getDescription(docClass);
                if(pluginName == null || docClassName == null || docClassName.equals(pluginName)) {
                    pluginName = docClassName;
                } else {
                    pluginName = "Mixed document";
                    break;
                }
            }
            if(pluginName != null) {
                // Pluralising: "Sequence" becomes "Sequences", "Assembly" becomes "Assemblies",
                // and "Mixed document" becomes "Mixed documents".
                if(pluginName.endsWith("y")) {
                    pluginName = pluginName.substring(0, pluginName.length() - 1) + "ie";
                }
                pluginName += "s";
            }
        } else {
            // The single-document path reads classes[0], so it depends on at least one class being
            // returned for the selection.
            pluginName = DocumentClassInfo.getDescription(classes[0]);
        }
        boolean plural = document.length > 1;
        // Trace for one document: "This document could not be loaded because the plugin that
        // created it could not be found."
        String text = (plural ? "These documents" : "This document") +" could not be loaded because the plugin" + (plural ? "s" : "") + " that created " +(plural ? "them" : "it") +" could not be found.";
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(docIcon, docName, pluginName, text, null, null, 450, 150);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
