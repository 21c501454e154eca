/*
 * Works out how the sequence viewer's documents are actively linked to parent and descendant
 * operation records, and asks the user what to do about those links before an edit or a save.
 * findActivelyLinkedDocuments scans each viewer document's parent record and descendant records.
 * The public checks narrow that result to the selected rows and, if anything is left, show a
 * dialog built from an Options panel. Each choice in the dialog is an option value whose
 * getSaveBehaviour returns the ActiveLinkSaveBehaviour, and some choices also change records when
 * picked. The handler's only state of its own is whether the edit warning has been accepted.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;
import com.nordedex.plugins.parentdescendantviewer.viewers.ViewerOptions;
import com.nordedex.utilities.HtmlUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import static com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
import static com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive;
import static com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser;
import static com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;

/**
 * Bound to one viewer, whose documents, selection and current record every public method reads.
 */
public class ActiveLinkSaveHandler {

    /**
     * Supplies the documents, the selection state and the link-handling flag that every check
     * depends on.
     */
    private SequenceViewer2 sequenceViewer;
    // the edit warning dialog is only shown once
    private boolean warningShown = false;
    /**
     * Used in dialog text and titles; in the lineage button it also selects descendants rather
     * than parents.
     */
    private static final String DESCENDANT_TYPE = "descendant";
    private static final String PARENT_TYPE = "parent";

    public ActiveLinkSaveHandler(SequenceViewer2 sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Check parents of the selected documents and confirm how they want links to be handled if they have active parents.
     *
     * @return true if user wants to continue the save; false to cancel the save.
     */
    public boolean confirmParentsSave() {
        // With link handling disabled there is nothing to confirm, so the save goes ahead.
        if (!sequenceViewer.selection.isLinkHandlingEnabled()) {
            return true;
        }

        // Returns only selected documents with active parents. The result is then scanned again to
        // get a list in viewer order for the dialog text.
        Set<AnnotatedPluginDocument> selectedDocumentsWithActiveLinks = getActivelyLinkedDocuments(false);
        List<AnnotatedPluginDocument> documentsWithActiveParents = getDocumentsWithActiveParents(sequenceViewer, selectedDocumentsWithActiveLinks);
        boolean hasDocumentWithActiveParent = !documentsWithActiveParents.isEmpty();
        if (hasDocumentWithActiveParent) {
            // The deactivate choice comes first, so it is the default radio selection. When it is
            // the only choice, the dialog becomes a two-button confirmation.
            List<ActivateLinkSaveBehaviourOptionValue> options = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(Collections.singletonList(deactivateParentLinksOption(selectedDocumentsWithActiveLinks)));

            // Saving as a copy is offered only when the viewer holds exactly one document, which
            // is the same condition the copy option enforces when chosen.
            if(sequenceViewer.getDocuments().length == 1) {
                options.add(copyWithoutLinksOption(PARENT_TYPE, sequenceViewer));
            }

            // Only cancel versus continue matters here. A chosen option has already done its work
            // inside getSaveBehaviour, for example by deactivating parent links.
            return ActiveLinkSaveBehaviourOptions.showSaveBehaviourDialog(PARENT_TYPE, options, documentsWithActiveParents, false, sequenceViewer) != null;
        }
        return true;
    }

    /**
     * Check descendants of the selected documents and confirm whether they want links to be propagated if they have active descendants.
     *
     * @return DoNotPropagateChangesButKeepActive if link handling is disabled, PromptUser if no selected document has active
     * descendants, otherwise the selected action, or null if the user cancels the save.
     */
    public AnnotatedPluginDocument.ActiveLinkSaveBehaviour getDescendantSaveBehaviour() {
        if (!sequenceViewer.selection.isLinkHandlingEnabled()) {
            // Keeps links active without propagating, so the caller can save without prompting.
            return DoNotPropagateChangesButKeepActive;
        }
        
        Set<AnnotatedPluginDocument> selectedDocumentsWithActiveLinks = getActivelyLinkedDocuments(true);
        List<AnnotatedPluginDocument> documentsWithActiveDescendants = getDocumentsWithActiveDescendants(sequenceViewer, selectedDocumentsWithActiveLinks);
        boolean hasDocumentWithActiveDescendants = !documentsWithActiveDescendants.isEmpty();
        if (hasDocumentWithActiveDescendants) {
            // Propagating is listed first and so is the default choice.
            List<ActivateLinkSaveBehaviourOptionValue> options = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(Arrays.asList(PROPAGATE_OPTION, DEACTIVATE_OPTION));

            if (sequenceViewer.getDocuments().length == 1) {
                options.add(copyWithoutLinksOption(DESCENDANT_TYPE, sequenceViewer));
            }

            // Returns null if the user pressed Cancel.
            return ActiveLinkSaveBehaviourOptions.showSaveBehaviourDialog(DESCENDANT_TYPE, options, documentsWithActiveDescendants, true, sequenceViewer);
        }
        // No selected document has active descendants, so nothing was asked here.
        return PromptUser;
    }

    /**
     * Get the selected documents that have active parents or descendants based on the value of the getDescendants parameter.
     *
     * @param getDescendants true if this method should look for actively linked descendants; false for if this method should look for actively linked parents.
     * @return the documents that meet the selection and has active parents or descendants based on the value of the getDescendants parameter.
     */
    private Set<AnnotatedPluginDocument> getActivelyLinkedDocuments(boolean getDescendants) {
        // Scans all viewer documents first, then filters by selection below.
        Set<AnnotatedPluginDocument> set = new HashSet<AnnotatedPluginDocument>(Arrays.asList(sequenceViewer.getDocuments()));

        List<AnnotatedPluginDocument> activelyLinkedDocumentsInAllDocuments = getDescendants ? getDocumentsWithActiveDescendants(sequenceViewer, set) : getDocumentsWithActiveParents(sequenceViewer, set);
        // Returns early so the row loop is skipped when no document is linked.
        if (activelyLinkedDocumentsInAllDocuments.isEmpty()) return Collections.emptySet();

        Set<AnnotatedPluginDocument> selectedActivelyLinkedDocuments = new HashSet<AnnotatedPluginDocument>();
        // Walks every row and keeps only selected ones whose document appears in the linked list.
        // The list lookup is linear, so the cost grows with rows times linked documents.
        for (int i = 0; i < sequenceViewer.getDocumentCount(); i++) {
            if (sequenceViewer.selection.isSelected(i)) {
                AnnotatedPluginDocument documentInSelectionVector = sequenceViewer.getDocument(i, false, false);
                if (activelyLinkedDocumentsInAllDocuments.contains(documentInSelectionVector)) {
                    selectedActivelyLinkedDocuments.add(documentInSelectionVector);
                }
            }
        }
        return selectedActivelyLinkedDocuments;
    }

    /**
     * Shared and stateless, so the same instance can be offered in every descendant dialog.
     */
    private static final ActivateLinkSaveBehaviourOptionValue PROPAGATE_OPTION = new ActivateLinkSaveBehaviourOptionValue("propagate", "<html><b>Propagate</b> changes and update descendants</html>") {
        @Override
        AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
            return PropagateChanges;
        }
    };

    /**
     * Chosen when the user wants this save to stop updating descendants; only the returned
     * behaviour tells the caller to do so.
     */
    private static final ActivateLinkSaveBehaviourOptionValue DEACTIVATE_OPTION = new ActivateLinkSaveBehaviourOptionValue("deactivate", "<html><b>Deactivate</b> links to descendants so they are not updated") {
        @Override
        AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
            return DeactivateLinks;
        }
    };

    /**
     * Captures the documents to unlink at creation time. The unlinking happens only when the
     * option is actually chosen and getSaveBehaviour is called.
     */
    private static ActivateLinkSaveBehaviourOptionValue deactivateParentLinksOption(final Collection<AnnotatedPluginDocument> documents) {
        return new ActivateLinkSaveBehaviourOptionValue("deactivate", "<html><b>Deactivate</b> links to parents</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                // For each document, loads its parent operation record, marks this document's
                // output as inactive and saves the record. A DocumentOperationException is
                // rethrown unchecked and stops the loop, leaving records that were already saved
                // deactivated.
                for (AnnotatedPluginDocument documentWithActiveParent : documents) {
                    try {
                        AnnotatedPluginDocument parentOperation = DocumentUtilities.getDocumentByURN(documentWithActiveParent.getParentOperationRecord());
                        ((OperationRecordDocument)parentOperation.getDocument()).setOutputDocumentActive(documentWithActiveParent.getURN(), false);
                        parentOperation.saveDocument();
                    } catch (DocumentOperationException ex) {
                        throw new RuntimeException(ex);
                    }
                }

                return DeactivateLinks;
            }
        };
    }

    /**
     * The type fills the label, e.g. "parent" gives "Save as copy without parents".
     */
    private static ActivateLinkSaveBehaviourOptionValue copyWithoutLinksOption(final String type, final SequenceViewer2 sequenceViewer) {
        return new ActivateLinkSaveBehaviourOptionValue("copy", "<html><b>Save as copy</b> without " + type + "s</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                // Guards the case where the option list was built for a single document but the
                // viewer changed before the choice was read.
                if(!sequenceViewer.isSingleDocument()){
                    throw new IllegalStateException("Save without links is not supported for multiple documents");
                }
                // Flags the current record so the save writes a copy without links. Links on the
                // original are left active, which is why the returned behaviour keeps them.
                sequenceViewer.getCurrentRecord().setSaveWithoutLinks(true);
                return DoNotPropagateChangesButKeepActive;
            }
        };
    }

    /**
     * Base for every dialog choice: the name and label come from Options.OptionValue, and
     * getSaveBehaviour is called only after the user confirms.
     */
    static abstract class ActivateLinkSaveBehaviourOptionValue extends Options.OptionValue {
        public ActivateLinkSaveBehaviourOptionValue(String name, String label) { super(name, label); }
        abstract AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour();
    }

    /**
     * Options panel for choosing an {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour} when links are about to be
     * broken when editing a document.
     */
    static class ActiveLinkSaveBehaviourOptions extends Options {

        /**
         * Null when there is a single choice; showSaveDialog reads it only in its multi-choice
         * branch.
         */
        private final RadioOption<ActivateLinkSaveBehaviourOptionValue> optionGroup;

        ActiveLinkSaveBehaviourOptions(final String type, String warning, String footer, List<ActivateLinkSaveBehaviourOptionValue> options, final List<AnnotatedPluginDocument> descendants) {
            // With exactly one linked document, the warning and the view button share a row. The
            // matching endAlignHorizontally is inside the same condition below, so the two calls
            // stay paired.
            if (descendants.size() == 1) {
                beginAlignHorizontally("", false);
            }
            addLabel(warning);

            if(descendants.size() == 1){
                final AnnotatedPluginDocument descendant = descendants.get(0);
                // Opens a read-only view of that one document's parents or descendants.
                addButtonOption("viewLineage", "", "View " + capitalize(type) + "s").addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // Passing true shows descendants; any other type shows parents.
                        final ParentOrDescendantSubViewer subViewer = new ParentOrDescendantSubViewer(descendant, DESCENDANT_TYPE.equals(type), new ViewerOptions.Settings(true, false), null);
                        subViewer.setInteractive(false);
                        // Carries the built component out of the task's anonymous class back to
                        // this handler.
                        final AtomicReference<Component> reference = new AtomicReference<Component>();
                        // createComponent runs behind DelayDialog with a progress listener, so
                        // loading can be cancelled.
                        DelayDialog.executeTask((JComponent)e.getSource(), "Loading " + capitalize(type) + "s", new RunnableWithProgress<Object>() {
                            @Override
                            public Object run(final ProgressListener pl) {
                                try {
                                    // Cancellation leaves the reference empty, which suppresses
                                    // the dialog below.
                                    reference.set(subViewer.createComponent(pl));
                                } catch (DocumentOperationException.Canceled e) {
                                    // cancelled by the user: nothing to show
                                } catch (DocumentOperationException ex) {
                                    // Other failures are shown in place of the viewer, with
                                    // exception details and newlines converted to HTML line
                                    // breaks.
                                    reference.set(new JLabel("<html><b>Error: "+ex.getMessage()+"</b><br><br>"+ ErrorUtilities.getExceptionDetails(ex).replace("\n", "<br>")));
                                }
                                return null;
                            }
                        }, true);
                        final Component component = reference.get();
                        // Null only after cancellation, so no dialog is opened.
                        if(component == null) {
                            return;
                        }
                        JScrollPane scrollpane = new JScrollPane(component);
                        // The scroll pane is fixed at 450 by 300 pixels so a large lineage does
                        // not stretch the dialog.
                        scrollpane.setPreferredSize(new Dimension(450, 300));
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Close"}, capitalize(type) + "s of " + descendant.getName()), scrollpane);
                    }
                });
                endAlignHorizontally();
            }else{
                // Blank row keeps the spacing when there is no view button.
                addLabel(" ");
            }
            if (footer != null) {
                addLabel(footer);
            }

            // A radio group appears only when there is a real choice. With one option, its label
            // becomes the dialog button instead.
            if (options.size() > 1) {
                addLabel(" What would you like to do?");
                optionGroup = addRadioOption("theOption", "", options, options.get(0), Options.Alignment.VERTICAL_ALIGN);
            } else {
                optionGroup = null;
            }
        }

        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour showSaveBehaviourDialog(String type, List<ActivateLinkSaveBehaviourOptionValue> options, List<AnnotatedPluginDocument> activeDescendants, boolean propogate, SequenceViewer2 sequenceViewer) {
            // The footer is null, so only the bold warning describing the links is shown.
            return ActiveLinkSaveBehaviourOptions.showSaveDialog(type, "<html><b>" + describeActiveLinks(activeDescendants, type, propogate, sequenceViewer) + "</b></html>", null, options, activeDescendants);
        }

        /**
         * Show dialog with options for handling actively linked documents.
         *
         * @param footer message to display under the options, or null for none
         * @return the chosen behaviour, or null if the user cancelled
         */
        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour showSaveDialog(String type, String warning, String footer, List<ActivateLinkSaveBehaviourOptionValue> options, final List<AnnotatedPluginDocument> activeDescendants) {
            // For example, type "parent" gives the title "Actively Linked Parents".
            final String title = "Actively Linked "+capitalize(type)+"s";
            ActiveLinkSaveBehaviourOptions saveOptions = new ActiveLinkSaveBehaviourOptions(type, warning, footer, options, activeDescendants);
            // With a single option, the button text is its label without HTML, e.g. "Continue
            // Editing". This dialog also carries a don't-show-again checkbox under a fixed key.
            if (options.size() == 1) {
                String optionText = HtmlUtilities.stripHtml(options.get(0).getLabel());
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{optionText, Dialogs.CANCEL.getName()}, title);
                dialogOptions.setMaxWidth(1000);
                String buttonName = Dialogs.showDialogWithDontShowAgain(dialogOptions, saveOptions.getPanel(), "activelyLinkedParentsWarningKey", "Don't show again");
                // Returns null for Cancel; otherwise it returns the single option's behaviour,
                // triggering any side effect it has.
                return Dialogs.CANCEL.getName().equals(buttonName) ? null : options.get(0).getSaveBehaviour();
            } else {
                String cancel = "Cancel";
                // With several options, the buttons are a plain Save and Cancel, and the radio
                // selection decides the behaviour.
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Save", cancel}, title);
                dialogOptions.setMaxWidth(1000);
                String buttonName = Dialogs.showDialog(dialogOptions, saveOptions.getPanel());
                // Any button other than Cancel is taken as Save and returns the selected option's
                // behaviour.
                return cancel.equals(buttonName) ? null : ((ActivateLinkSaveBehaviourOptionValue) saveOptions.optionGroup.getValue()).getSaveBehaviour();
            }
        }
    }

    static String capitalize(String input) {
        // For example "parent" becomes "Parent". Callers pass only the non-empty type constants,
        // since an empty string would make charAt throw.
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    private static String describeActiveLinks(List<AnnotatedPluginDocument> activeDescendants, String type, boolean propogate, SequenceViewer2 sequenceViewer) {
        // Picks the wording from the linked count and the selection. For example, one linked
        // document, three selected rows and propagate true with "descendant" gives "One of these
        // documents has actively linked descendants."
        if (activeDescendants.size() == 1) {
            String firstPart = (sequenceViewer.getSelectedCount() == 1 ? "This document" : "One of these documents");
            if (propogate) {
                return firstPart + " has actively linked " + type + "s.";
            }
            return firstPart + " has an actively linked " + type + ".";
        }
        // With two or more linked documents the sentence is always plural, e.g. "These documents
        // have actively linked parents."
        return "These documents have actively linked " + type + "s.";
    }

    /**
     * Warn the user that the documents being edited have actively linked parents.
     * The warning is only given once; after it has been accepted this method returns false.
     * @return true if the user cancelled the warning; false otherwise.
     */
    public boolean confirmEditWithLinks() {
        // Once the user has accepted the warning, later edits proceed without asking again.
        if(warningShown) {
            return false;
        }
        // Null checks every viewer document, not just the selected ones.
        List<AnnotatedPluginDocument> documentsWithActiveParents = getDocumentsWithActiveParents(sequenceViewer, null);
        if (!documentsWithActiveParents.isEmpty()) {
            // Tailors the footer: for one document it says "either deactivate the link(s) or save
            // your changes to a copy", and for several it mentions only deactivating.
            boolean singleDocument = documentsWithActiveParents.size() == 1;
            // A single "Continue Editing" option, so the dialog shows that button, Cancel and
            // don't-show-again. The returned behaviour is used only to tell cancel apart from
            // continue.
            boolean cancelled = null == ActiveLinkSaveBehaviourOptions.showSaveDialog(PARENT_TYPE, "<html><b>" + describeActiveLinks(documentsWithActiveParents, PARENT_TYPE, false, sequenceViewer) + "</b></html>", "<html>If you edit "+(singleDocument ? "it" : "them")+" and save your changes, you will need to " + (singleDocument ? "either " : "") + " deactivate<br>the link(s)" + (singleDocument ? " or save your changes to a copy" : "")+".</html>", Collections.singletonList(new ActivateLinkSaveBehaviourOptionValue("continueEditing", "Continue Editing") {
                @Override
                AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                    return DoNotPropagateChangesButKeepActive;
                }
            }), documentsWithActiveParents);
            // Only acceptance records the warning; after a cancel it is shown again on the next
            // edit.
            if(!cancelled) {
                warningShown = true;
            }
            return cancelled;
        }
        return false;
    }

    /**
     * Determines whether only part of the actively linked documents are selected.
     * @return null if the check was cancelled; otherwise true if at least one, but not all, of the actively linked documents are selected
     */
    public Boolean hasPartialDescendantSelection(){
        final Set<AnnotatedPluginDocument> allDocumentsAsSet = new HashSet<AnnotatedPluginDocument>(Arrays.asList(sequenceViewer.getDocuments()));
        // Runs behind DelayDialog so the user can cancel. Both descendants and parents are checked
        // for every viewer document, so a document counts if it is linked either way.
        final List<AnnotatedPluginDocument> activelyLinkedDocuments = (List<AnnotatedPluginDocument>)DelayDialog.executeTask(sequenceViewer.getComponent(), "Checking for actively linked descendants", new RunnableWithProgress<List<AnnotatedPluginDocument>>() {
            public List<AnnotatedPluginDocument> find(ProgressListener pl) {
                return findActivelyLinkedDocuments(sequenceViewer, allDocumentsAsSet, true, true, pl);
            }

            @Override
            public Object run(ProgressListener pl) {
                return find(pl);
            }
        }, true);
        // Null means the scan was cancelled, and the caller gets null rather than a boolean.
        if(activelyLinkedDocuments==null){
            return null;
        }
        // With fewer than two linked documents, a selection cannot cover some but not all of them.
        if(activelyLinkedDocuments.size() < 2){
            return false;
        }
        // Collects the selected rows whose documents are actively linked.
        Set<AnnotatedPluginDocument> actSet = new HashSet<AnnotatedPluginDocument>();
        for (int i = 0; i < sequenceViewer.getDocumentCount(); i++) {
            if (sequenceViewer.selection.isSelected(i)) {
                AnnotatedPluginDocument pd = sequenceViewer.getDocument(i, false, false);
                if (activelyLinkedDocuments.contains(pd)) {
                    actSet.add(pd);
                }
            }
        }

        // For example, with three linked documents: one selected gives true, all three give false,
        // and none gives false.
        return actSet.size() >= 1 && actSet.size() < activelyLinkedDocuments.size();
    }

    public static List<AnnotatedPluginDocument> getDocumentsWithActiveParents(SequenceViewer2 sequenceViewer2, Set<AnnotatedPluginDocument> selectedDocuments) {
        // Checks parents only, with no progress reporting. This path never returns null, because
        // cancellation is checked only in the descendant loop.
        return findActivelyLinkedDocuments(sequenceViewer2, selectedDocuments, false, true, ProgressListener.EMPTY);
    }

    public static List<AnnotatedPluginDocument> getDocumentsWithActiveDescendants(SequenceViewer2 sequenceViewer2, Set<AnnotatedPluginDocument> selectedDocuments) {
        // Checks descendants only. With ProgressListener.EMPTY, cancellation is not expected, so a
        // list is returned.
        return findActivelyLinkedDocuments(sequenceViewer2, selectedDocuments, true, false, ProgressListener.EMPTY);
    }

    /**
     * @param selectedDocuments documents to check, or null to check all documents
     * @param checkDescendants true if want to run check for descendants (i.e. not just parents), false to skip check
     * @param checkParents true if want to check parents, false otherwise
     * @return the documents with active links, or null if cancelled
     */
    private static List<AnnotatedPluginDocument> findActivelyLinkedDocuments(SequenceViewer2 sequenceViewer, Set<AnnotatedPluginDocument> selectedDocuments, boolean checkDescendants, boolean checkParents, ProgressListener progress) {
        // Keeps viewer order and stores a document once even if both checks match it.
        Set<AnnotatedPluginDocument> documentsWithActiveLinks = new LinkedHashSet<AnnotatedPluginDocument>();
        // One subtask per viewer document, including skipped ones, so progress advances evenly
        // across the whole array.
        CompositeProgressListener progress2 = new CompositeProgressListener(progress, sequenceViewer.getDocuments().length);
        for (AnnotatedPluginDocument pd : sequenceViewer.getDocuments()) {
            progress2.beginSubtask();
            // A null set means every document is checked.
            if (selectedDocuments == null || selectedDocuments.contains(pd)) {
                if (checkDescendants) {
                    List<URN> pdes = pd.getDescendantOperationRecords();
                    // Splits this document's share of the progress among its descendant operation
                    // records.
                    CompositeProgressListener descProgress = new CompositeProgressListener(progress2, pdes.size());
                    OUTER:
                    for (URN pde : pdes) {
                        descProgress.beginSubtask();
                        // Cancellation is checked only here, once per descendant record, and
                        // abandons the whole scan with null.
                        if (descProgress.isCanceled()) {
                            return null;
                        }
                        OperationRecordDocument ord = getOperationRecordDocument(pde);
                        // The first descendant record with any active link is enough, so the rest
                        // of that document's records are skipped.
                        if (ord != null && ord.hasAnyActiveLinks()) {
                            documentsWithActiveLinks.add(pd);
                            break OUTER;
                        }
                    }
                }
                if (checkParents) {
                    // The document counts as parent-linked only if its own URN is among its parent
                    // record's active outputs.
                    OperationRecordDocument parentOrd = getOperationRecordDocument(pd.getParentOperationRecord());
                    if (parentOrd != null) {
                        Collection<URN> outputs = parentOrd.getActiveOutputDocuments();
                        if (outputs.contains(pd.getURN())) {
                            documentsWithActiveLinks.add(pd);
                        }
                    }
                }
            }
        }
        // Copied into a list so callers get indexed, viewer-ordered results.
        return new ArrayList<AnnotatedPluginDocument>(documentsWithActiveLinks);
    }

    private static OperationRecordDocument getOperationRecordDocument(URN operationURN) {
        // A null URN, an unresolved document or an unloadable record all give null, which callers
        // treat as "no link".
        if (operationURN != null) {
            AnnotatedPluginDocument op = DocumentUtilities.getDocumentByURN(operationURN);
            if (op != null) {
                return (OperationRecordDocument) op.getDocumentOrNull();
            }
        }
        return null;
    }
}
