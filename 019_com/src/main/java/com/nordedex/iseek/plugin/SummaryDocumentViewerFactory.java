/*
 * Supplies the viewer shown for summary documents: a preview panel with a type icon, title, type
 * name and message, plus Download and Cancel Downloads buttons. The buttons forward to two static
 * actions installed through setActions and shared by every viewer. createViewer writes the icon,
 * title, type name and failure counts into instance fields. It then registers a listener on both
 * shared actions, so each change in their state rebuilds the buttons and message through
 * updatePreview. The listener is removed when the viewer is no longer viewed and not selected.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.services.SourceServiceLookup;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.documents.DocumentTypeManager;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

public class SummaryDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Download";
    }

    public String getDescription() {
        return "Download the full document that this summary represents";
    }

    public String getHelp() {
        return "The selected documents are only summaries of full documents. Before performing further analysis you " +
                "should download the full documents by clicking \"Download\". Once download is complete, the full " +
                "document will replace the summary.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    /**
     * Matches any selection holding at least one SummaryDocument, together with any number of
     * other plugin documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SummaryDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(PluginDocument.class, 0, Integer.MAX_VALUE)
                })
        };
    }

    /**
     * Counts documents whose innermost class is exactly PluginDocument; updatePreview uses the
     * count to pick the messages about a missing plugin.
     */
    private int undisplayableCount = 0;

    public boolean loadInternalPluginDocuments() {
        return false;
    }

    /**
     * Returns null until setActions has installed an action. The per-selection values are written
     * to instance fields, so a later createViewer call on the same factory changes what earlier
     * previews show on their next refresh.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocs) {
        if(downloadAction != null || cancelAction != null) {
            undisplayableCount = 0;
            for(AnnotatedPluginDocument doc : annotatedDocs) {
                if(((AnnotatedDocumentImplementation) doc).getInnerrmostClass() == PluginDocument.class) {
                    undisplayableCount ++;
                }
            }

            // Stored for getUnavailableReason, which explains why no download is possible.
            sourceNotFoundReason = SourceServiceLookup.getSourceNotFoundReason(new MemoryDocumentList(annotatedDocs));


            Class[] documentClasses = DocumentList.Utilities.getInternalDocumentClasses(new MemoryDocumentList(annotatedDocs));
            icon = DocumentTypeManager.getIconForDocuments(documentClasses);

            if(annotatedDocs.length > 1) {
                title = "Document Summaries";
            } else {
                // A single document is titled by its own name, so annotatedDocs must not be empty
                // here.
                title = annotatedDocs[0].getName();
            }
            if(documentClasses.length == 1) {
                documentTypeName = DocumentTypeManager.getName(documentClasses[0]);
            } else {
                // Several internal classes collapse to one shared type name, or to "Mixed
                // document" when they differ. The result is then pluralised: for example,
                // "Assembly" becomes "Assemblies" and "Sequence" becomes "Sequences".
                documentTypeName = null;
                for (Class documentClass : documentClasses) {
                    String className = DocumentTypeManager.getName(documentClass);
                    if(documentTypeName == null) {
                        documentTypeName = className;
                    }
                    else if(className == null || !className.equals(documentTypeName)) {
                        documentTypeName = "Mixed document";
                        break;
                    }
                }
                if(documentTypeName != null) {
                    if(documentTypeName.endsWith("y")) {
                        documentTypeName = documentTypeName.substring(0, documentTypeName.length()-1) + "ie";
                    }
                    documentTypeName += "s";
                }
            }
            // When no class yields a name, this label is used instead.
            if(documentTypeName == null || documentTypeName.equals("")) {
                documentTypeName = "Document Summary";
            }

            // The preview is 530 pixels wide, and 170 high on macOS or 185 elsewhere.
            final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, documentTypeName, "", null, null, 530, (SystemUtilities.isMac()? 170 : 185));
            final int count = annotatedDocs.length;
            final PropertyChangeListener listener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    updatePreview(count, preview);
                }
            };
            // Any property change on either shared action refreshes this preview; the direct call
            // fills it straight away.
            downloadAction.addPropertyChangeListener(listener);
            cancelAction.addPropertyChangeListener(listener);
            updatePreview(count, preview);

            return new DocumentViewer() {
                public JComponent getComponent() {
                    return preview;
                }

                @Override
                public NoLongerViewedListener getNoLongerViewedListener() {
                    return new NoLongerViewedListener() {
                        public void noLongerViewed(boolean isSelected) {
                            // Listeners are detached only when the viewer is left unselected, so
                            // the shared static actions stop referencing a preview that is no
                            // longer shown.
                            if(!isSelected) {
                                downloadAction.removePropertyChangeListener(listener);
                                cancelAction.removePropertyChangeListener(listener);
                            }
                        }
                    };
                }
            };
        } else {
            return null;
        }
    }

    private SourceServiceLookup.SourceNotFoundReason sourceNotFoundReason = null;

    /**
     * Builds the message shown when neither action is enabled, worded for one or several
     * documents. A null reason gives a general message. DifferentSourceServices with a single
     * document throws, as does any reason the switch does not handle.
     */
    private String getUnavailableReason(int count) {
        if(sourceNotFoundReason == null) {
            if(count > 1) {
                return "These documents cannot be downloaded. The full documents may not be available.";
            } else {
                return "This document cannot be downloaded. The full document may not be available.";
            }
        }

        switch(sourceNotFoundReason) {
            case DifferentSourceServices:
                if(count > 1) {
                    return "These documents come from different sources, select documents from the same source to download.";
                } else {
                    throw new RuntimeException("one document cannot come from different sources");
                }
            case NoSourceService:
                if(count > 1) {
                    return "These documents cannot be downloaded because they were saved in an older version of " + Program.name();
                } else {
                    return "This document cannot be downloaded because it was saved in an older version of " + Program.name();
                }
            case SourceServiceNotAvailable:
                if(count > 1) {
                    return "These documents cannot be downloaded currently because the source is not available";
                } else {
                    return "This document cannot be downloaded currently because the source is not available";
                }
        }
        throw new RuntimeException("Unkown fail reason");
    }

    /**
     * Rebuilds the buttons and message from the shared actions' current enabled state. Both
     * enabled means other downloads are running and this one can start. Only cancel enabled means
     * these documents are downloading. Neither enabled uses getUnavailableReason. Only download
     * enabled picks a summary message by undisplayableCount; for example, count 3 with
     * undisplayableCount 1 gives the "Some of these documents" text.
     */
    private void updatePreview(int count, SpecialDocumentPreview preview) {
        if(preview == null) {
            throw new RuntimeException("preview summary must not be null");
        }

        AbstractAction cancelDownloads = null;
        // Wrappers exist only for enabled actions, so a disabled action shows no button; each
        // wrapper forwards with a null event.
        if(cancelAction != null && cancelAction.isEnabled()) {
            cancelDownloads = new AbstractAction("Cancel Downloads") {
                public void actionPerformed(ActionEvent e) {
                    SummaryDocumentViewerFactory.cancelAction.actionPerformed(null);
                }
            };
        }

        AbstractAction download = null;
        if(downloadAction != null && downloadAction.isEnabled()) {
            download = new AbstractAction("Download") {
                public void actionPerformed(ActionEvent e) {
                    SummaryDocumentViewerFactory.downloadAction.actionPerformed(null);
            }};
        }
        preview.setActions(download, cancelDownloads);
        String warningMessage;
        if (cancelDownloads != null) {
            if (download != null) {
                warningMessage = ("Download is in progress for " + (count > 1 ? "other" : "another") + " document" + (count > 1? "s" : "") + ", click \"Download\" to get this full document");
            } else {
                warningMessage = ("Full document" + (count>1 ? "s are" : " is ") + " being downloaded");
            }
        } else {
            if(download == null) {
                warningMessage = getUnavailableReason(count);
            } else {
                if (count == 1) {
                    warningMessage = undisplayableCount == 0 ?
                            "This is only a summary, click \"Download\" to get the full document" :
                            "This is only a summary.  This document cannot be downloaded because you do not have the Geneious plugin that defines this document type.";
                } else {
                    if(undisplayableCount == 0) {
                        warningMessage = "These are only summaries, click \"Download\" to get the full documents";
                    } else if(undisplayableCount == count) {
                        warningMessage = "These are only summaries.  These documents cannot be downloaded because you do not have the Geneious plugin that defines their document type.";
                    } else {
                        warningMessage = "These are only summaries.  Some of these documents cannot be downloaded because you do not have the Geneious plugin that defines their document type.";
                    }
                }
            }
        }
        preview.setValues(icon, title, documentTypeName, warningMessage);
        // The preview shows as busy whenever cancelling is possible, meaning a download is
        // running.
        preview.setBusy(cancelDownloads != null);
    }

    private Icon icon;
    private String title;
    private String documentTypeName;
    /**
     * Static, so one pair of actions serves every factory instance and viewer.
     */
    private static Action downloadAction;
    private static Action cancelAction;

    /**
     * Installs the shared actions; until at least one is set, createViewer returns null.
     */
    public static void setActions(Action downloadAction, Action cancelAction) {
        SummaryDocumentViewerFactory.downloadAction = downloadAction;
        SummaryDocumentViewerFactory.cancelAction = cancelAction;
    }
}
