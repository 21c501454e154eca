/*
 * Builds a preview panel for selections of summary documents that offers Download and Cancel
 * Downloads buttons and explains why a download is or is not possible. The two actions are static,
 * shared by every factory and viewer, and must be supplied through setDownloadActions before
 * createViewer returns anything. createViewer works out the icon, title, plural type label,
 * source-failure reason and plugin-document count, then registers a listener on both actions. Each
 * property change of either action reruns updatePreview, which rebuilds the buttons and message
 * from the actions' enabled states. The listener is removed only when the viewer will never be
 * shown again.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.AnnotatedDocumentList;
import com.nordedex.core.documents.DocumentTypes;
import com.nordedex.core.services.DocumentSources;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.documents.DocumentTypeInfo;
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

/**
 * Factory for creating DocumentViewers for a SummaryDocument.
 *
 */
public class SummaryDocumentViewerFactory extends DocumentViewerFactory {

    /**
     * These fields are instance state written by each createViewer call and read by updatePreview,
     * so every viewer from this factory shows the values from the most recent createViewer call
     * whenever it refreshes.
     */
    private Icon icon;
    private String title;
    private String typeLabel;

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
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches selections holding at least one SummaryDocument together with any number of
        // other plugin documents.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[] {
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(SummaryDocument.class, 1, Integer.MAX_VALUE),
                new DocumentSelectionSignature.DocumentSelectionSignatureAtom(PluginDocument.class, 0, Integer.MAX_VALUE)
            })
        };
    }

    /**
     * Number of selected documents whose class resolves exactly to the base PluginDocument;
     * updatePreview uses it to tell the user that a plugin defining the type is missing. It is
     * reset on each createViewer call.
     */
    private int pluginDocumentCount = 0;

    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        // No viewer is created until setDownloadActions has supplied at least one action.
        if(downloadAction == null && cancelDownloadsAction == null) {
            return null;
        }
        pluginDocumentCount = 0;
        for(AnnotatedPluginDocument doc : annotatedDocuments) {
            // The comparison uses ==, so only documents whose class is exactly PluginDocument are
            // counted, not subclasses.
            if( ((AnnotatedDocumentImplementation)doc).getDocumentClass() == PluginDocument.class) {
                pluginDocumentCount ++;
            }
        }
        // Stored so that unavailableMessage can explain a failure later, when both actions are
        // disabled.
        sourceNotFoundReason = DocumentSources.getSourceNotFoundReason(java.util.Arrays.asList(annotatedDocuments));

        Class[] documentTypes = DocumentTypes.classFinder.getDocumentClasses(java.util.Arrays.asList(annotatedDocuments));
        icon = DocumentTypeInfo.getIcon(documentTypes);
        // A single document is titled by its own name; several share one generic title.
        if(annotatedDocuments.length > 1) {
            title = "Document Summaries";
        }
        else {
            title = annotatedDocuments[0].getName();
        }

        // A single type uses its type name as it is; several types are merged into one plural
        // label below.
        if(documentTypes.length == 1) {
            typeLabel = DocumentTypeInfo.getTypeName(documentTypes[0]);
        }
        else {
            //combine types into one label
            String combinedType = null;
            // Because && binds tighter than ||, a name is kept when nothing has been seen yet or
            // when it equals the one so far. For example, "Sequence" then "Sequence" stays
            // "Sequence", while "Sequence" then "Alignment" gives "Mixed document". A null name
            // after a non-null one also gives "Mixed document".
            for(Class documentType : documentTypes) {
                String newType = DocumentTypeInfo.getTypeName(documentType);
                if(combinedType == null || newType != null && newType.equals(combinedType)) {
                    combinedType = newType;
                }
                else {
                    combinedType = "Mixed document";
                    break;
                }
            }
            typeLabel = combinedType;
            if(typeLabel != null) {
                // Plural form: "Sequence" becomes "Sequences", "Assembly" becomes "Assemblies" and
                // "Mixed document" becomes "Mixed documents".
                if(typeLabel.endsWith("y")) {
                    typeLabel = typeLabel.substring(0, typeLabel.length() - 1) + "ie";
                }
                typeLabel = typeLabel + "s";
            }
        }
        // Covers a single type with no name, an empty name and a combined label that stayed null.
        if(typeLabel == null || typeLabel.equals("")) {
            typeLabel = "Document Summary";
        }

        // The preview is 530 wide and 170 high on Mac, 185 elsewhere; its body text is filled in
        // by updatePreview.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, typeLabel, "", null, null, 530, SystemUtilities.isMac() ? 170 : 185);
        final int count = annotatedDocuments.length;
        final PropertyChangeListener listener;
        // Any property change on either shared action, such as a change to its enabled state,
        // refreshes this preview's buttons and text.
        listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                updatePreview(count, preview);
            }
        };
        downloadAction.addPropertyChangeListener(listener);
        cancelDownloadsAction.addPropertyChangeListener(listener);
        // Fills in the buttons and message once now, since the listener only fires on later
        // changes.
        updatePreview(count, preview);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return preview;
            }

            @Override
            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    public void noLongerViewed(boolean isTemporary) {
                        // Temporary hiding keeps the listeners so the preview stays current when
                        // shown again; a final close removes them so the shared static actions
                        // stop holding this preview.
                        if (!isTemporary) {//Remove the listeners when we know this will never be seen again
                            downloadAction.removePropertyChangeListener(listener);
                            cancelDownloadsAction.removePropertyChangeListener(listener);
                        }
                    }
                };
            }
        };

    }

    private DocumentSources.SourceNotFoundReason sourceNotFoundReason = null;

    /**
     * A null reason gives a generic message. Otherwise the wording depends on the reason and on
     * whether one or several documents are selected. A single document reported as coming from
     * different sources, or an unknown reason, throws.
     */
    private String unavailableMessage(int count) {
        if(sourceNotFoundReason == null) {
            return count > 1 ? "These documents cannot be downloaded. The full documents may not be available." : "This document cannot be downloaded. The full document may not be available.";
        }
        String reasonText;
        switch (sourceNotFoundReason) {
            case DifferentSourceServices:
                if(count > 1) {
                    reasonText = "These documents come from different sources, select documents from the same source to download.";
                }
                else {
                    throw new RuntimeException("one document cannot come from different sources");
                }
                break;
            case NoSourceService:
                if(count > 1) {
                    reasonText = "These documents cannot be downloaded because they were saved in an older version of " + ProductInfo.getProductName();
                }
                else {
                    reasonText = "This document cannot be downloaded because it was saved in an older version of " + ProductInfo.getProductName();
                }
                break;
            case SourceServiceNotAvailable:
                if(count > 1) {
                    reasonText = "These documents cannot be downloaded currently because the source is not available";
                }
                else  {
                    reasonText = "This document cannot be downloaded currently because the source is not available";
                }
                break;
            default:
                throw new RuntimeException("Unkown fail reason");
        }
        return reasonText;
    }

    /**
     * Wrapper actions are created only for shared actions that exist and are enabled, so each
     * button appears only when clicking it can act. The wrappers forward the click with a null
     * event.
     */
    private void updatePreview(int count, SpecialDocumentPreview preview) {
        if(preview == null) {
            throw new RuntimeException("preview summary must not be null");
        }
        AbstractAction cancelAction = null;
        if(cancelDownloadsAction != null && cancelDownloadsAction.isEnabled()) {
            cancelAction = new AbstractAction("Cancel Downloads") {
                public void actionPerformed(ActionEvent e) {
                    cancelDownloadsAction.actionPerformed(null);
                }
            };
        }
        AbstractAction downloadTemp = null;
        if(downloadAction != null && downloadAction.isEnabled()) {
            downloadTemp = new AbstractAction("Download") {
                public void actionPerformed(ActionEvent e) {
                    downloadAction.actionPerformed(null);
                }
            };
        }
        preview.setButtons(downloadTemp, cancelAction);
        String displayText;
        // Both enabled means other downloads are running but this selection can still be
        // downloaded. For a count of 1 the message reads "in progress for another document"; for 3
        // it reads "for other documents".
        if(cancelAction != null) {
            if(downloadTemp != null) {
                displayText = "Download is in progress for " + (count > 1 ? "other" : "another") + " document" + (count > 1 ? "s" : "") + ", click \"Download\" to get this full document";
            }
            else {
                // Only cancel is enabled, so these documents are the ones downloading. A count of
                // 2 gives "Full documents are being downloaded".
                displayText = "Full document" + (count > 1 ? "s are" : " is ") + " being downloaded";
            }
        }
        else if(downloadTemp == null) {
            // Neither action is enabled, so the stored source failure reason decides the text.
            displayText = unavailableMessage(count);

        }
        else {
            // Download is possible: the message depends on how many selected documents are plain
            // PluginDocuments. None gives the standard summary text; all of a multi-selection says
            // they all need a plugin; some says only part of them do.
            if(count == 1) {
                if(pluginDocumentCount == 0) {
                    displayText = "This is only a summary, click \"Download\" to get the full document";
                }
                else {
                    displayText = "This is only a summary.  This document cannot be downloaded because you do not have the Geneious plugin that defines this document type.";
                }
            }
            else {
                if(pluginDocumentCount == 0) {
                    displayText = "These are only summaries, click \"Download\" to get the full documents";
                }
                else {
                    if(pluginDocumentCount == count) {
                        displayText = "These are only summaries.  These documents cannot be downloaded because you do not have the Geneious plugin that defines their document type.";
                    } else {
                        displayText = "These are only summaries.  Some of these documents cannot be downloaded because you do not have the Geneious plugin that defines their document type.";
                    }

                }
            }
        }
        preview.setContent(icon, title, typeLabel, displayText);
        // The preview animates only while a cancellable download is running.
        preview.setAnimating(cancelAction != null);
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
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    /**
     * Static and shared by all instances; every registered viewer listens to these same objects.
     */
    private static Action downloadAction;
    private static Action cancelDownloadsAction;

    /**
     * Sets the actions that will be populated into the downloadable summary document preview.
     * @param downloadActionToSet - the Action that will be fired by the Download button
     * @param cancelActionToSet - the Action that will be fired by the Cancel Download button
     */
    public static void setDownloadActions(Action downloadActionToSet, Action cancelActionToSet) {
        // Replacing the actions does not move listeners already attached to the previous objects.
        downloadAction = downloadActionToSet;
        cancelDownloadsAction = cancelActionToSet;
    }
}
