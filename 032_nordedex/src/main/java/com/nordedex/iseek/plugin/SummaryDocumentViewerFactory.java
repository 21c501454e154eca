/*
 * Builds a placeholder viewer for selections of summary documents, showing an icon, a title, a
 * type subtitle, a status message and Download and Cancel buttons that forward to two static
 * actions installed through setActions. When neither action is set, no viewer is created.
 * createViewer works out the icon, title, subtitle, source failure reason and plugin-document
 * count into instance fields. It then attaches one property listener to both actions, so that each
 * change in an action reruns updatePreview, which rebuilds the buttons and message from which
 * actions are enabled. Because those fields belong to the factory, every viewer it made reads the
 * values from the most recent createViewer call, and the listener is detached only when a viewer
 * is permanently no longer viewed.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentList;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.documents.DocumentTypeUtilities;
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
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
* a documentviewerfactory for documents which are on only summaries of the real document.
* Put a download button on the document viewer pointing to listeners which are registered in this panel
*/
public class SummaryDocumentViewerFactory extends DocumentViewerFactory {
    @Override
    public String getName() {
        return "Download";
    }

    @Override
    public String getDescription() {
        return "Download the full document that this summary represents";
    }

    @Override
    public String getHelp() {
        return "The selected documents are only summaries of full documents. Before performing further analysis you should download the full documents by clicking \"Download\". Once download is complete, the full document will replace the summary.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // One signature of two atoms: by their count bounds, at least one SummaryDocument must be
        // selected, and any number of PluginDocuments may be selected alongside it.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SummaryDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(PluginDocument.class, 0, Integer.MAX_VALUE)})
        };
    }
    /**
     * Written by createViewer and read by updatePreview each time it refreshes a preview.
     */
    private Icon icon;
    private String title;
    private String subtitle;
    /**
     * Number of selected documents whose document class is exactly PluginDocument; updatePreview
     * uses it to pick the messages about a missing defining plugin.
     */
    private int pluginDocumentCount = 0;
    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        // Returns no viewer at all when neither download nor cancel action has been installed
        // through setActions.
        if(downloadAction == null && cancelAction == null) {
            return null;
        }
        else {
            pluginDocumentCount = 0;
            for (AnnotatedPluginDocument annotatedPluginDocument : docList) {
                // The cast requires every selected document to be an
                // AnnotatedDocumentImplementation, or it throws ClassCastException; the comparison
                // is on the exact class, so subclasses of PluginDocument are not counted.
                if (((AnnotatedDocumentImplementation) annotatedPluginDocument).getDocumentClass() == PluginDocument.class) {
                    pluginDocumentCount++;
                }
            }


			// work out the reason (if applicable) why we can't look for the source service
            sourceFailReason = SummaryDocumentUtilities.getSourceNotFoundReason(Arrays.asList(docList));

            Class<?>[] types = DocumentList.INSTANCE.getDocumentClasses(Arrays.asList(docList));
            icon = DocumentTypeUtilities.getIcon(types);

            // A single selection is titled with its own name, and any larger selection gets a
            // generic title; an empty array would fail at index 0, which the selection signature's
            // minimum of one rules out.
            if(docList.length > 1) {
                title = "Document Summaries";
            }
            else {
                title = docList[0].getName();
            }

            // With several classes, the first readable type name is kept until one differs, which
            // switches to "Mixed document" and stops, and the result is then pluralised: two
            // classes both named "Sequence" give "Sequences", and a mix gives "Mixed documents".
            if (types.length != 1) {
                for (Class<?> type : types) {
                    String documentType = DocumentTypeUtilities.getDocumentType(type).humanReadableName;
                    if (subtitle != null && (documentType == null || !documentType.equals(subtitle))) {
                            subtitle = "Mixed document";
                            break;
                    } else {
                        subtitle = documentType;
                    }
                }
                if (subtitle != null) {
                    // Turns a trailing "y" into "ie" before adding "s", so "Summary" becomes
                    // "Summaries".
                    if (subtitle.endsWith("y")) {
                        subtitle = subtitle.substring(0, subtitle.length() - 1) + "ie";
                    }
                    subtitle += "s";
                }
            } else {
                subtitle = DocumentTypeUtilities.getDocumentType(types[0]).humanReadableName;
            }

            // Falls back to a generic subtitle when no readable type name was found or it is
            // empty.
            if (subtitle == null || subtitle.equals("")) {
                subtitle = "Document Summary";
            }

            // The preview is 530 wide, and 170 high on Mac or 185 elsewhere; the empty string and
            // nulls are filled later by updatePreview through setValues.
            final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, subtitle, "", null, null, 530, SystemUtilities.isMac() ? 170 : 185);
            // Captured so that the listener and the initial update both phrase messages for the
            // size of this selection.
            final int count = docList.length;

            // Any property change on either action, such as its enabled state flipping when a
            // download starts or ends, reruns updatePreview so the buttons and message follow it.
            final PropertyChangeListener listener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    updatePreview(count, preview);
                }
            };
            downloadAction.addPropertyChangeListener(listener);
            cancelAction.addPropertyChangeListener(listener);
            // Fills the buttons and message once up front, since the listener only fires on a
            // later change.
            updatePreview(count, preview);
            return new DocumentViewer() {
                @Override
                public JComponent getComponent() {
                    return preview;
                }

                @Override
                public NoLongerViewedListener getNoLongerViewedListener() {
                    return new NoLongerViewedListener() {
                        @Override
                        public void noLongerViewed(boolean isTemporary) {
                            // The listener stays attached while the viewer is hidden only
                            // temporarily, so the preview is already current when it is shown
                            // again.
                            if(!isTemporary && downloadAction != null && cancelAction != null) {
                                downloadAction.removePropertyChangeListener(listener);
                                cancelAction.removePropertyChangeListener(listener);
                            }
                        }
                    };
                }
            };
        }
    }

    /**
     * Set by createViewer from the selected documents; null means no specific reason was found.
     */
    private SummaryDocumentUtilities.SourceNotFoundReason sourceFailReason = null;
    /**
     * Chooses the text shown when neither action is enabled: a generic singular or plural message
     * when there is no reason, otherwise one per reason. DifferentSourceServices with a single
     * document, or any reason not handled here, throws instead of returning.
     */
    private String getUnavailableMessage(int count) {
        String message = null;
        if(sourceFailReason == null) {
            if(count > 1) {
                message = "These documents cannot be downloaded. The full documents may not be available.";
            }
            else {
                message = "This document cannot be downloaded. The full document may not be available.";
            }
        } else {
            switch(sourceFailReason) {
                case DifferentSourceServices:
                    if(count > 1) {
                        message = "These documents come from different sources, select documents from the same source to download.";
                    } else {
                        throw new RuntimeException("one document cannot come from different sources");
                    }
                    break;


                case NoSourceService:
                    if(count > 1) {
                        message = "These documents cannot be downloaded because they were saved in an older version of " + AppBuild.getApplicationName();
                    } else {
                        message = "This document cannot be downloaded because it was saved in an older version of " + AppBuild.getApplicationName();
                    }
                    break;

                case SourceServiceNotAvailable:
                    if(count > 1) {
                        message = "These documents cannot be downloaded currently because the source is not available";
                    } else {
                        message = "This document cannot be downloaded currently because the source is not available";
                    }
                    break;

                default:
                    throw new RuntimeException("Unkown fail reason");

            }
        }
        return message;
    }

	/**
	 * Wraps each enabled action in a new button action and picks the message. Both enabled gives
	 * "in progress for other documents", only cancel gives "being downloaded", neither gives the
	 * unavailable text, and only download depends on pluginDocumentCount; for example, count 3
	 * with pluginDocumentCount 3 gives the "their document type" message, and with 1 it gives
	 * "Some of these documents".
	 */
	private void updatePreview(int count, SpecialDocumentPreview preview) {
        if(preview == null) {
            throw new RuntimeException("preview summary must not be null");
        }
        AbstractAction cancel = null;
        AbstractAction download = null;

        if(cancelAction != null && cancelAction.isEnabled()) {
            cancel = new AbstractAction("Cancel Downloads") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The wrapped action receives a null event, so it must not rely on the event
                    // object.
                    cancelAction.actionPerformed(null);
                }
            };
        }
        if(downloadAction != null && downloadAction.isEnabled()) {
            download = new AbstractAction("Download") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    downloadAction.actionPerformed(null);
                }
            };
        }
        // A null argument here means that button's action is not available; both are rebuilt on
        // every call.
        preview.setActions(download, cancel);

        String message;

        if(cancel != null) {
            if(download != null) {
                // The count only switches the wording: 1 gives "another document" and more gives
                // "other documents".
                message = "Download is in progress for " + (count > 1 ? "other" : "another") + " document" + (count > 1 ? "s" : "") + ", click \"Download\" to get this full document";
            }
            else{
                message = "Full document" + (count > 1 ? "s are" : " is ")+ " being downloaded";
            }
        }
        else if(download == null) {
            message = getUnavailableMessage(count);
        }
        else {
            if(count == 1) {
                if(pluginDocumentCount == 0) {
                    message = "This is only a summary, click \"Download\" to get the full document";
                }
                else {
                    message = "This is only a summary.  This document cannot be downloaded because you do not have the Geneious plugin that defines this document type.";
                }
            }
            else {
                if(pluginDocumentCount == 0) {
                    message = "These are only summaries, click \"Download\" to get the full documents";
                }
                else if (pluginDocumentCount == count) {
                    message = "These are only summaries.  These documents cannot be downloaded because you do not have the Geneious plugin that defines their document type.";
                }
                else {
                    message = "These are only summaries.  Some of these documents cannot be downloaded because you do not have the Geneious plugin that defines their document type.";
                }
            }
        }

        preview.setValues(icon, title, subtitle, message);
        // The preview is shown as busy exactly while the cancel action is enabled.
        preview.setBusy(cancel != null);
    }

    /**
     * Static, so both actions are shared by every instance of this factory and by every viewer
     * they create.
     */
    private static Action downloadAction;
    private static Action cancelAction;
    /** Tell this summary document viewer what action to add onto the interface for downloading and cancelling downloads */
    public static void setActions(Action download, Action cancel) {
        // Viewers created before this call keep their listeners on the action objects they were
        // created with, while updatePreview and noLongerViewed read these fields as they stand
        // when they run.
        downloadAction = download;
        cancelAction = cancel;
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
