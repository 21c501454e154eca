/*
 * Supplies a low-precedence fallback viewer, with no selection signatures, for documents that are
 * opened in an external program. createViewer builds a static preview panel showing the documents'
 * icon, a title and a pluralised type name. It also adds a button whose action finds an external
 * viewer for each selected document, exports the document and opens it there. Per-document
 * failures are reported in dialogs without stopping the others.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.doctable.DocumentViewers;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class ExternalDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "External Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "The selected document can only be viewed in an external program. To view the document in its associated program, click \"View Document\" or open the document in a new window.";
    }

    public ViewPrecedence getPrecedence() {
        return DocumentViewerFactory.ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        // The viewer is built from the classes of the documents' internal content rather than the
        // documents themselves; an empty class list is rejected before any name or icon is looked
        // up.
        Class[] docTypes = DocumentList.Utilities.getInternalDocumentClasses(new MemoryDocumentList(docList));
        if(docTypes.length < 1) {
            throw new IllegalArgumentException("no documents supplied");
        }

        // Button text and title switch to plural forms when more than one document class is
        // present. With one class, the title is the first document's name.
        final String buttonText = (docTypes.length > 1) ? "View Documents" : "View Document";

        String title = (docTypes.length > 1) ? "External documents" : docList[0].getName();

        String docTypeName = null;

	    // With several classes the type names are compared in order, and the first mismatch yields
	    // "Mixed document". The result is pluralised: a trailing "y" becomes "ie" before the "s",
	    // so "Library" becomes "Libraries", "Sequence" becomes "Sequences" and "Mixed document"
	    // becomes "Mixed documents".
	    if(docTypes.length != 1) {
            for (Class docType : docTypes) {
                String name = DocumentTypeManager.getName(docType);
                if (docTypeName != null && !name.equals(docTypeName)) {
                    docTypeName = "Mixed document";
                    break;
                }
                docTypeName = name;
            }
            if(docTypeName != null) {
                if(docTypeName.endsWith("y")) {
                    docTypeName = docTypeName.substring(0, docTypeName.length() - 1)+"ie";
                }
                docTypeName += "s";
            }
        } else {
            docTypeName = DocumentTypeManager.getName(docTypes[0]);
        }
        // A missing or empty type name, from either branch, falls back to a generic label, so the
        // preview always shows some type text.
        if(docTypeName == null || docTypeName.equals("")) {
            docTypeName = "External Document";
        }

        Icon icon = DocumentTypeManager.getIconForDocuments(docTypes);

        final SpecialDocumentPreview preview = new SpecialDocumentPreview(
                icon,
                title,
                docTypeName,
                "Double click document line to view document in external viewer",
                new AbstractAction(buttonText) {
                    // Documents with no external viewer are skipped without notice. An IOException
                    // while loading or exporting one document shows its message and the loop goes
                    // on to the next.
                    public void actionPerformed(ActionEvent e) {
                        for (AnnotatedPluginDocument document : docList) {
                            DocumentFileExporterAndExternalViewer exporter = DocumentViewers.findViewer(document);
                            if(exporter != null) {
                                try {
                                    DocumentViewers.exportAndView(exporter, document.getDocumentOrThrow(IOException.class));
                                } catch (IOException exception) {
                                    Dialogs.showMessageDialog(exception.getMessage(), "Error", null, Dialogs.DialogIcon.ERROR);
                                }
                            }
                        }
                    }
                },
                null,
                530, SystemUtilities.isMac() ? 140 : 165);
        // The returned viewer always hands back the same preview component built above.
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
