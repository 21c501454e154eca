/*
 * Provides the placeholder viewer for one or more DummyDocument entries, meaning documents whose
 * creating plugin is missing. It derives a title, an icon and a pluralised type subtitle from the
 * selection and builds a singular or plural explanation. These are wrapped in a fixed-size preview
 * returned through an anonymous DocumentViewer.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Viewer factory for displaying documents that don't match any plugins loaded
 *
 */
public class DummyDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when a document is selected which can no longer be loaded. " +
                "This normally happens if the plugin which created the document has been removed from " +
                Program.name() + ".";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    /**
     * Matches any selection of one or more DummyDocuments, with no upper limit beyond
     * Integer.MAX_VALUE.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DummyDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        String title;
        // A multi-document selection gets a generic title. A single document shows its own name.
        if(annotatedDocuments.length > 1) {
            title = "Documents with no plugin";
        } else {
            title = annotatedDocuments[0].getName();
        }
        String subtitle = null;
        DocumentList annotatedDocumentDocumentList = new MemoryDocumentList(annotatedDocuments);
        // The internal document classes come from wrapping the array in an in-memory list. They
        // decide both the combined icon and the type names used in the subtitle.
        Class[] list = DocumentList.Utilities.getInternalDocumentClasses(annotatedDocumentDocumentList);
        Icon iconForDocuments = DocumentTypeManager.getIconForDocuments(list);
        // One document uses the type name of its first class as it is, without pluralising.
        if(annotatedDocuments.length == 1) {
            subtitle = DocumentTypeManager.getName(list[0]);
        } else {
            // The loop keeps a single shared type name and stops at the first disagreement.
            // ["Sequence","Sequence"] stays "Sequence", while ["Sequence","Tree"] becomes "Mixed
            // document". A null name resets the subtitle to null, so the next name is adopted
            // without a clash.
            for(Class clazz : list) {
                String name = DocumentTypeManager.getName(clazz);
                if(subtitle == null || name == null || name.equals(subtitle)) {
                    subtitle = name;
                } else {
                    subtitle = "Mixed document";
                    break;
                }
            }
            if(subtitle != null) {
                // Plurals end in "y" become "ies", otherwise an "s" is added. "Assembly" becomes
                // "Assemblies", "Mixed document" becomes "Mixed documents", and "Sequence" becomes
                // "Sequences".
                if(subtitle.endsWith("y")) {
                    subtitle = subtitle.substring(0, subtitle.length()-1) +"ie";
                }
                subtitle = subtitle+"s";
            }
        }

        boolean isMultiple = annotatedDocuments.length > 1;
        // Three words switch together with the count. For several documents it reads "These
        // documents ... the plugins that created them".
        String explanation = (isMultiple ? "These documents" : "This document") + " could not be loaded because the plugin" + (isMultiple ? "s" : "") + " that created " + (isMultiple ? "them" : "it") + " could not be found.";

        // The preview is 450 by 150 pixels and has no extra components.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(iconForDocuments, title, subtitle, explanation, null, null, 450, 150);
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
