/*
 * Supplies the placeholder viewer for selections of DummyDocument objects, which the message
 * describes as documents whose creating plugin could not be found. createViewer derives a title,
 * an icon and a combined type name from the selected documents, and writes a singular or plural
 * explanation. It wraps them in a 450×150 SpecialDocumentPreview returned through an anonymous
 * DocumentViewer.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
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
        return "This viewer is displayed when a document is selected which can no longer be loaded. This normally happens if the plugin which created the document has been removed from " +
                ApplicationInfo.getProductName()+".";
    }

    @Override
    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches a selection of one up to Integer.MAX_VALUE DummyDocument instances, so
        // createViewer always receives at least one document.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(DummyDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        String title;
        // Multiple documents share one generic title; a single document shows its own name.
        if(annotatedDocuments.length > 1) {
            title = "Documents with no plugin";
        } else {
            title = annotatedDocuments[0].getName();
        }

        String typeName = null;
        // The icon is computed once from all document classes, whichever branch sets the type
        // name.
        Class[] documentClasses = AnnotatedDocumentUtilities.ResultList.getDocumentClasses(new DocumentCache(annotatedDocuments));
        Icon icon = DocumentTypeUtilities.getIcon(documentClasses);
        if (annotatedDocuments.length == 1) {
            typeName = DocumentTypeUtilities.getTypeName(documentClasses[0]);
        } else {
            for(Class c : documentClasses) {
                String thisTypeName = DocumentTypeUtilities.getTypeName(c);
                // A null name on either side replaces the current name rather than counting as a
                // conflict. For example, "Sequence", "Sequence" stays "Sequence"; "Sequence",
                // "Tree" becomes "Mixed document"; but "Sequence", null, "Tree" ends as "Tree",
                // because the null resets the running name.
                if(typeName == null || thisTypeName == null || thisTypeName.equals(typeName)) {
                    typeName = thisTypeName;
                } else {
                    typeName = "Mixed document";
                    break;
                }
            }
            if(typeName != null) {
                // The plural ending is built in two steps: "Assembly" becomes "Assemblie", then
                // "Assemblies" after the "s" below; "Mixed document" becomes "Mixed documents".
                if(typeName.endsWith("y")) {
                    typeName = typeName.substring(0, typeName.length()-1) + "ie";
                }
                typeName = typeName + "s";
            }
        }

        boolean pluralDoc = annotatedDocuments.length > 1;
        // The pronoun, verb subject and "plugin(s)" are all switched by the same count test,
        // giving "These documents … plugins … them" for two or more documents.
        String message = (pluralDoc ? "These documents" : "This document") + " could not be loaded because the plugin" + (pluralDoc ? "s" : "") + " that created "
                + (pluralDoc ? "them" : "it") + " could not be found.";

        // There is no extra detail content, so the fixed 150-pixel height fits only the title,
        // type name and message.
        final SpecialDocumentPreview docPreview = new SpecialDocumentPreview(icon, title, typeName, message, null, null, 450, 150);

        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return docPreview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
