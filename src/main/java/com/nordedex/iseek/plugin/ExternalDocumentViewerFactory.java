/*
 * Supplies a low-precedence fallback viewer for documents that can only be opened in an external
 * program. createViewer builds a title, a subtitle and a type label from the document classes in
 * the selection. It then creates a preview panel whose action opens each document in its matching
 * external viewer. The panel is returned inside an anonymous DocumentViewer.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentUtilities;
import com.nordedex.core.documents.DocumentCache;
import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.ExternalViewerLauncher;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class ExternalDocumentViewerFactory extends DocumentViewerFactory {
    @Override
    public String getName() {
        return "External Document";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "The selected document can only be viewed in an external program. To view the document in its" +
                " associated program, click \"View Document\" or open the document in a new window.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        // The number of classes found, not the number of documents, decides between singular and
        // plural wording below.
        final Class[] classes = AnnotatedDocumentUtilities.ResultList.getDocumentClasses(new DocumentCache(docList));
        // An empty class list is rejected before any labels are built.
        if (classes.length < 1) {
            throw new IllegalArgumentException("no documents supplied");
        }
        String title = classes.length > 1 ? "View Documents" : "View Document";
        // With one class the subtitle is the first document's name, even when docList holds
        // several documents of that class.
        String subtitle = classes.length > 1 ? "External documents" : docList[0].getName();
        String type = null;
        // With several classes, the label becomes their shared type name in plural form, or Mixed
        // documents if any two names differ.
        if (classes.length != 1) {
            for (Class cls : classes) {
                String typeName = DocumentTypeUtilities.getTypeName(cls);
                // Keeps the first name and continues while the names match; the first mismatch
                // sets Mixed document and ends the loop.
                if (type == null || typeName.equals(type)) {
                    type = typeName;
                    continue;
                }
                type = "Mixed document";
                break;
            }
            if (type != null) {
                // Simple English plural: a trailing y becomes ies, otherwise s is appended. For
                // example, Assembly becomes Assemblies and Mixed document becomes Mixed documents.
                if (type.endsWith("y")) {
                    type = type.substring(0, type.length() - 1) + "ie";
                }
                type = type + "s";
            }
        } else {
            type = DocumentTypeUtilities.getTypeName(classes[0]);
        }
        // A missing or empty type name falls back to a generic label.
        if (type == null || type.equals("")) {
            type = "External Document";
        }
        final Icon icon = DocumentTypeUtilities.getIcon(classes);
        SpecialDocumentPreview preview = new SpecialDocumentPreview(
                icon,
                subtitle,
                type,
                "Double click document line to view document in external viewer",
                new AbstractAction(title) {
                    public void actionPerformed(ActionEvent event) {
                        // Documents with no matching external viewer are skipped without notice.
                        // An IOException while opening one shows an error dialog, and the loop
                        // carries on with the next document.
                        for (AnnotatedPluginDocument document : docList) {
                            DocumentFileExporterAndExternalViewer viewer = ExternalViewerLauncher.findViewer(document);
                            if (viewer != null) {
                                try {
                                    ExternalViewerLauncher.launch(viewer, document.getDocumentOrThrow(IOException.class));
                                } catch (IOException e) {
                                    Dialogs.showMessageDialog(e.getMessage(), "Error", null, Dialogs.DialogIcon.ERROR);
                                }
                            }
                        }
                    }
                },
                null,
                530,
                SystemUtilities.isMac() ? 140 : 165
        );
        // Returns the same preview component on every call.
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
