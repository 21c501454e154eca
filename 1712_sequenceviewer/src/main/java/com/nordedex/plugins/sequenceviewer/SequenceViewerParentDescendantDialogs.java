/*
 * Decides what happens when edits in a sequence viewer touch documents that have active links to
 * the parents they were made from or to descendants made from them. A shared search,
 * findActivelyLinkedDocuments, walks every open document of the manager and checks the operation
 * records behind it. The public prompts use that search to decide whether a warning is needed,
 * then build an ActiveLinkSaveBehaviourOptions panel whose choices each map to an
 * ActiveLinkSaveBehaviour. Some choices act as soon as they are read: one saves parent operation
 * records, and another schedules a Save As dialog. The suppressPrompts flag is the only
 * per-instance state, and it silences the edit warning once the user has chosen to continue.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;
import com.nordedex.plugins.parentdescendantviewer.viewers.ViewerOptions;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SequenceViewerParentDescendantDialogs {
    /**
     * Supplies the open documents, their per-sequence change flags through editing, and the canvas
     * and view component used as dialog parents.
     */
    private SequenceViewerManager manager;
    /**
     * Once true, promptContinueEditing returns at once without checking links. It is set when the
     * user chooses Continue Editing or when suppressFutureWarnings is called, and nothing in this
     * class clears it.
     */
    private boolean suppressPrompts = false;

    public SequenceViewerParentDescendantDialogs(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * Returns true when saving may go ahead. It returns false only when the dialog gives back
     * null, which happens on Cancel and also after Save as copy, because that option's behaviour
     * is null while it opens the Save As dialog later.
     */
    public boolean confirmParentSave() {
        if (!manager.editing.hasChanges()) {
            return true;
        }

        // find parent links that are being broken by this save
        Set<AnnotatedPluginDocument> changedDocuments = getActivelyLinkedDocuments(false);

        // The search is limited to changed documents whose parent link is still active, so
        // unchanged linked documents raise no prompt.
        List<AnnotatedPluginDocument> activelyLinkedParents = findParentsWithActiveLinks(manager, changedDocuments);
        if(!activelyLinkedParents.isEmpty()) {
            // Deactivation is always offered. Its behaviour is built over changedDocuments, so
            // choosing it saves the parent records of exactly those documents.
            List<ActivateLinkSaveBehaviourOptionValue> options = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(Collections.singletonList(deactivateParentLinks(changedDocuments)));
            // Saving as a copy is offered only when the viewer holds a single document, since the
            // Save As dialog works on the whole canvas.
            if(manager.getDocuments().length == 1) {
                options.add(saveAsCopyOption(RELATIONSHIP_PARENT, manager));
            }
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour option = ActiveLinkSaveBehaviourOptions.promptForSaveBehaviour(RELATIONSHIP_PARENT, options, activelyLinkedParents, false, manager);
            return option != null;
        }

        return true;
    }

    /**
     * Prompts user when changed documents have actively linked descendants. User can choose to propagate changes,
     * deactivate links or, when a single document is open, save a copy.
     */
    public AnnotatedPluginDocument.ActiveLinkSaveBehaviour promptDescendantSave() {
        if (!manager.editing.hasChanges()) {
            // With nothing changed there is nothing to propagate, so the links stay active and no
            // dialog is shown.
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive;
        }

        // find descendant links that will be broken by this save
        Set<AnnotatedPluginDocument> changedDocuments = getActivelyLinkedDocuments(true);

        // Running this search again over the already filtered set gives the documents to name in
        // the dialog, in open-document order.
        List<AnnotatedPluginDocument> activelyLinkedDocs = findDescendantsWithActiveLinks(manager, changedDocuments);
        if(!activelyLinkedDocs.isEmpty()) {

            List<ActivateLinkSaveBehaviourOptionValue> options = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(Arrays.asList(
                    SequenceViewerParentDescendantDialogs.PROPAGATE_OPTION,
                    SequenceViewerParentDescendantDialogs.DEACTIVATE_OPTION
            ));
            if(manager.getDocuments().length == 1) {
                    options.add(saveAsCopyOption(RELATIONSHIP_DESCENDANT, manager));
            }
            // The first list entry, Propagate, is the default radio choice. The method returns
            // null if the user cancels or picks Save as copy.
            return ActiveLinkSaveBehaviourOptions.promptForSaveBehaviour(RELATIONSHIP_DESCENDANT, options, activelyLinkedDocs, true, manager);
        }

        // Reached when changed documents exist but none has an active descendant link.
        return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser;
    }

    /**
     * Finds open documents that have been changed and have active links to descendants or to parents.
     * @param includeDescendants true to look for active links to descendants, false to look for active links to parents
     * @return the collection of {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}s that this
     * viewer changed and that have such active links.
     */
    private Set<AnnotatedPluginDocument> getActivelyLinkedDocuments(boolean includeDescendants) {
        // The LinkedHashSet keeps the viewer's document order and removes duplicates before the
        // active-link search.
        final LinkedHashSet<AnnotatedPluginDocument> openDocuments = new LinkedHashSet<AnnotatedPluginDocument>(Arrays.asList(manager.getDocuments()));
        final List<AnnotatedPluginDocument> activelyLinked = includeDescendants ? findDescendantsWithActiveLinks(manager, openDocuments) : findParentsWithActiveLinks(manager, openDocuments);
        // Skips the loop over sequences when no open document is actively linked in the requested
        // direction.
        if(activelyLinked.isEmpty()) {
            return Collections.emptySet();
        }

        Set<AnnotatedPluginDocument> changedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        // Change flags are kept per sequence index, so each changed index is mapped back to its
        // document. The set absorbs repeats when several sequences map to the same document.
        for (int j = 0; j < manager.getSequenceCount(); j++) {
            if(manager.editing.isChanged(j)) {
                AnnotatedPluginDocument currentDoc = manager.getDocumentAt(j, false, false);
                if(activelyLinked.contains(currentDoc)) {
                    changedDocuments.add(currentDoc);
                }
            }
        }
        return changedDocuments;
    }

    /**
     * A radio choice in the warning dialog that also yields the save behaviour to apply.
     * Subclasses may do work when getSaveBehaviour is called, so it should be called only after
     * the user confirms.
     */
    static abstract class ActivateLinkSaveBehaviourOptionValue extends Options.OptionValue {
        public ActivateLinkSaveBehaviourOptionValue(String name, String label) {
            super(name, label);
        }

        abstract AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour();
    }

    private static final ActivateLinkSaveBehaviourOptionValue PROPAGATE_OPTION = new ActivateLinkSaveBehaviourOptionValue("propagate", "<html><b>Propagate</b> changes and update descendants</html>") {
        @Override
        AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;
        }
    };

    private static final ActivateLinkSaveBehaviourOptionValue DEACTIVATE_OPTION = new ActivateLinkSaveBehaviourOptionValue("deactivate", "<html><b>Deactivate</b> links to descendants so they are not updated</html>") {
        @Override
        AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
        }
    };

    /**
     * Builds a fresh option for each call because the work it does depends on the documents given.
     */
    private static ActivateLinkSaveBehaviourOptionValue deactivateParentLinks(final Collection<AnnotatedPluginDocument> changedDocs) {
        return new ActivateLinkSaveBehaviourOptionValue("deactivate", "<html><b>Deactivate</b> links to parents</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                // For each document, the parent operation record has this document's URN marked as
                // an inactive output, and the record is saved at once, before the behaviour is
                // returned to the caller.
                for (AnnotatedPluginDocument changedDoc : changedDocs) {
                    try {
                        AnnotatedPluginDocument operation = DocumentUtilities.getDocumentByURN(changedDoc.getParentOperationRecord());
                        ((OperationRecordDocument) operation.getDocument()).setOutputDocumentActive(changedDoc.getURN(), false);
                        operation.saveDocument();
                    } catch (DocumentOperationException e) {
                        // A failure to save a parent record stops the loop and reaches the caller
                        // as an unchecked exception, so records already saved stay deactivated.
                        throw new RuntimeException(e);
                    }
                }

                return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
            }
        };
    }

    /**
     * The relationship string appears in the label, so the parent version reads "Save as copy
     * without parents".
     */
    private static ActivateLinkSaveBehaviourOptionValue saveAsCopyOption(final String relationship, final SequenceViewerManager manager) {
        return new ActivateLinkSaveBehaviourOptionValue("copy", "<html><b>Save as copy</b> without " + relationship + "s</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                // The Save As dialog is queued on the Swing event thread so it opens after the
                // current warning dialog has closed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        DocumentUtilities.showSaveAsDialog(manager.canvas);
                    }
                });
                // Null tells callers to abandon the current save, just as Cancel does, and leaves
                // the saving to the Save As dialog.
                return null;
            }
        };
    }

    static class ActiveLinkSaveBehaviourOptions extends Options {
        
        /**
         * Null when only one option exists. In that case showWarningDialog uses the option's own
         * button and never reads this field.
         */
        private final RadioOption<ActivateLinkSaveBehaviourOptionValue> behaviourOption;

        ActiveLinkSaveBehaviourOptions(final String relationship, String summary, String description, List<ActivateLinkSaveBehaviourOptionValue> options, final List<AnnotatedPluginDocument> activelyLinkedRelatives) {
            // With exactly one linked relative, the summary and a button that shows its lineage
            // are placed on one row. With several relatives there is no button and a blank label
            // takes its place.
            if(activelyLinkedRelatives.size() == 1) {
                beginAlignHorizontally("", false);
            }
            addLabel(summary);
            if(activelyLinkedRelatives.size() == 1) {
                final AnnotatedPluginDocument relative = activelyLinkedRelatives.get(0);
                addButtonOption("viewLineage", "", "View " + capitalize(relationship) + "s").addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // viewer listing the document's parents or descendants
                        ParentOrDescendantSubViewer descendantSubViewer = new ParentOrDescendantSubViewer(relative, RELATIONSHIP_DESCENDANT.equals(relationship), new ViewerOptions.Settings(true, false), null, null);
                        descendantSubViewer.setEditable(false);
                        AtomicReference<Component> reference = new AtomicReference<Component>();
                        // The viewer loads under a delay dialog anchored to the clicked button,
                        // and the loaded component is passed back through the AtomicReference.
                        DelayDialog.executeTask(((JComponent)e.getSource()), "Loading " + capitalize(relationship) + "s", new LoadViewerTask(this, reference, descendantSubViewer), true);
                        // If the reference holds no component after the task, the method returns
                        // and no lineage dialog is shown.
                        if(reference.get() == null) {
                            return;
                        }
                        JScrollPane scrollPane = new JScrollPane(reference.get());
                        scrollPane.setPreferredSize(new Dimension(450, 300));
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Close"}, capitalize(relationship) + "s of " + relative.getName()), scrollPane);
                    }
                });
                endAlignHorizontally();
            }
            else {
                addLabel(" ");
            }
            if(description != null) {
                addLabel(description);
            }
            // A radio group is built only when there is a real choice, with the first option
            // selected by default.
            if(options.size() > 1) {
                addLabel(" What would you like to do?");
                behaviourOption = addRadioOption("theOption", "", options, options.get(0), Alignment.VERTICAL_ALIGN);
            }
            else {
                behaviourOption = null;
            }

        }

        /**
         * Wraps the bold summary from describeLinkedDocuments in HTML and adds no extra
         * description.
         */
        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour promptForSaveBehaviour(String relationship, List<ActivateLinkSaveBehaviourOptionValue> options, List<AnnotatedPluginDocument> activeLinks, boolean areDescendants, SequenceViewerManager manager) {
            return showWarningDialog(relationship,
                    "<html><b>" + describeLinkedDocuments(activeLinks, relationship, areDescendants, manager) + "</b></html>",
                    null,
                    options, activeLinks);
        }

        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour showWarningDialog(String relationship, String summary, String description, List<ActivateLinkSaveBehaviourOptionValue> options, List<AnnotatedPluginDocument> activeLinks) {
            String title = "Actively Linked " + capitalize(relationship) + "s";
            ActiveLinkSaveBehaviourOptions saveOptions = new ActiveLinkSaveBehaviourOptions(relationship, summary, description, options, activeLinks);
            // One option: its label, stripped of HTML, becomes the confirm button beside Cancel.
            // Every single-option dialog shares one "don't show again" key, whatever the
            // relationship.
            if(options.size() == 1) {
                String name = Utils.stripHtml(options.get(0).getLabel());
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{name, Dialogs.CANCEL.getName()}, title);
                dialogOptions.setMaxWidth(1000);
                if (Dialogs.CANCEL.getName().equals(Dialogs.showDialogWithDontShowAgain(dialogOptions, saveOptions.getPanel(), "activelyLinkedParentsWarningKey", "Don't show again"))) {
                    return null;
                }
                // Any answer other than Cancel counts as confirmation, and getSaveBehaviour runs
                // only at that point.
                return options.get(0).getSaveBehaviour();
            }
            else {
                String cancel = "Cancel";

                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{"Save", cancel}, title);
                dialogOptions.setMaxWidth(1000);
                // Several options: the dialog offers Save and Cancel, and the behaviour comes from
                // the selected radio value.
                if (cancel.equals(Dialogs.showDialog(dialogOptions, saveOptions.getPanel()))) {
                    return null;
                }
                return saveOptions.behaviourOption.getValue().getSaveBehaviour();
            }
        }

    }



    /**
     * Needs a non-empty string because charAt(0) fails on an empty one. For example, "descendant"
     * becomes "Descendant".
     */
    static String capitalize(String string) {
        return Character.toUpperCase(string.charAt(0)) + string.substring(1);
    }

    private static final String RELATIONSHIP_DESCENDANT = "descendant";
    private static final String RELATIONSHIP_PARENT = "parent";

    /**
     * For one relative in a one-document viewer with descendants, this reads "This document has
     * actively linked descendants." When two or more documents are linked, the text is always
     * "These documents have actively linked <relationship>s.", whatever areDescendants says.
     */
    private static String describeLinkedDocuments(List<AnnotatedPluginDocument> activelyLinkedRelatives, String relationship, boolean areDescendants, SequenceViewerManager manager) {
        // The wording "actively linked" is turned into a help link and placed in the middle of
        // each sentence.
        String presentPerfect = ActiveLinksHelp.createHelpLink("actively linked");
        if(activelyLinkedRelatives.size() == 1) {
            // The subject depends on how many documents the viewer holds, not on how many are
            // linked.
            String these = manager.getDocumentCount() == 1 ? "This document" : "One of these documents";
            if (areDescendants) {
                return these + " has " + presentPerfect + " " + relationship + "s.";
            } else {
                return these + " has an " + presentPerfect +" " + relationship + ".";
            }
        }
        else {
            return "These documents have " + presentPerfect +" " + relationship + "s.";
        }
    }

    /**
     * Warns the user before editing documents that have active links to their parents.
     * @return true if the user cancelled, else false.
     */
    public boolean promptContinueEditing() {
        // After the user has agreed once, later edits go ahead without looking up links again.
        if(suppressPrompts) {
            return false;
        }
        // A null include set checks every open document, changed or not, because this warning
        // comes before any edit is made.
        List<AnnotatedPluginDocument> activeParentLinks = findParentsWithActiveLinks(manager, null);
        if(!activeParentLinks.isEmpty()) {
            boolean single = activeParentLinks.size() == 1;
            String these = single ? "it" : "them";
            // The single Continue Editing option means the dialog offers only that button and
            // Cancel. The DoNotPropagateChangesButKeepActive value is used only to tell it apart
            // from the null returned on Cancel.
            boolean cancelled = null == ActiveLinkSaveBehaviourOptions.showWarningDialog("parent", "<html><b>" + describeLinkedDocuments(activeParentLinks, RELATIONSHIP_PARENT, false, manager) + "</b></html>",
                    "<html>If you edit " + these +" and save your changes, you will need to " + (single ? "either " : "") + " deactivate<br>" + "the link(s)" + (single ? " or save your changes to a copy" : "") + ".</html>",
                    Collections.singletonList(new ActivateLinkSaveBehaviourOptionValue("continueEditing", "Continue Editing") {
                        @Override
                        AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive;
                        }
                    }),
                    activeParentLinks);
            
            if (!cancelled) {
                // Records the decision both here and as a change in the editing history.
                suppressPrompts = true;
                manager.editing.addChange(new SetHasDecidedToEditChange());
            }
            return cancelled;
        }
        return false;
    }

    /**
     * Lets other code turn off the continue-editing warning without showing it.
     */
    public void suppressFutureWarnings() {
        suppressPrompts = true;
    }


    /**
     * Checks whether only some of the documents with active links to descendants or parents have been changed.
     * @return null if cancelled, false if fewer than two documents have active links, else whether at least one but
     * not all of them were changed
     */
    public Boolean hasPartialActiveLinks() {
        final LinkedHashSet<AnnotatedPluginDocument> openDocuments = new LinkedHashSet<AnnotatedPluginDocument>(Arrays.asList(manager.getDocuments()));
        // The search runs under a cancellable delay dialog because it may load many operation
        // records. A null task result, which the search returns on cancellation, is passed on as
        // null.
        List<AnnotatedPluginDocument> activelyLinkedDescendants = DelayDialog.executeTask(manager.getViewComponent(), "Checking for actively linked descendants", new RunnableWithProgress<List<AnnotatedPluginDocument>>() {
             public List<AnnotatedPluginDocument> findDocuments(final ProgressListener p) {
                // Both directions are searched, so a document counts when it has an active link to
                // a parent or to a descendant.
                return findActivelyLinkedDocuments(manager, openDocuments, true, true, p);
                }

            @Override
            public List<AnnotatedPluginDocument> run(ProgressListener progressListener) {
                return findDocuments(progressListener);
            }
        }, true);
        if(activelyLinkedDescendants == null) {
            return null;
        }

        // With zero or one linked document, a partial change cannot happen.
        if(activelyLinkedDescendants.size() < 2) {
            return false;
        }

        Set<AnnotatedPluginDocument> changedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        for (int i = 0; i < manager.getSequenceCount(); i++) {
            if(manager.editing.isChanged(i)) {
                AnnotatedPluginDocument currentDoc = manager.getDocumentAt(i, false, false);
                if (activelyLinkedDescendants.contains(currentDoc)) {
                    changedDocuments.add(currentDoc);
                }
            }
        }

        // For example, with three linked documents, changing one or two gives true, while changing
        // none or all three gives false.
        return changedDocuments.size() >= 1 && changedDocuments.size() < activelyLinkedDescendants.size();
    }

    public static List<AnnotatedPluginDocument> findParentsWithActiveLinks(SequenceViewerManager manager, Set<AnnotatedPluginDocument> include) {
        // A parents-only search never checks for cancellation, so it does not return null.
        return findActivelyLinkedDocuments(manager, include, false, true, ProgressListener.EMPTY);
    }

    public static List<AnnotatedPluginDocument> findDescendantsWithActiveLinks(SequenceViewerManager manager, Set<AnnotatedPluginDocument> include) {
        // Returns null only if the listener reports cancellation, which ProgressListener.EMPTY is
        // not expected to do.
        return findActivelyLinkedDocuments(manager, include, true, false, ProgressListener.EMPTY);
    }

    /**
     * @param manager responsible for the documents to check
     * @param include subset of documents to check, or null if all documents should be checked
     * @param descendants whether to find descendants with active links
     * @param parents whether to find parents with active links
     * @param p listens to the progress of this potentially long-running method and can cancel it
     * @return list of documents for which at least one link to a descendant or parent is active, or null if cancelled
     */
    private static List<AnnotatedPluginDocument> findActivelyLinkedDocuments(SequenceViewerManager manager, Set<AnnotatedPluginDocument> include, boolean descendants, boolean parents, ProgressListener p) {
        // A LinkedHashSet stops a document that matches in both directions from being listed
        // twice, and keeps the order of manager.getDocuments().
        Set<AnnotatedPluginDocument> active = new LinkedHashSet<AnnotatedPluginDocument>();
        CompositeProgressListener progressListener = new CompositeProgressListener(p, manager.getDocuments().length);
        for (AnnotatedPluginDocument doc : manager.getDocuments()) {
            // A subtask starts before the include filter, so skipped documents still move progress
            // on by one equal share.
            progressListener.beginSubtask();

            if(include != null && !include.contains(doc)) {
                continue;
            }

            if(descendants) {
                // The work for each document is split again across its descendant operation
                // records. Cancellation is checked only in this loop.
                List<URN> descendantOperationUrns = doc.getDescendantOperationRecords();
                final CompositeProgressListener descendantProgressListener = new CompositeProgressListener(progressListener, descendantOperationUrns.size());
                for (URN urn : descendantOperationUrns) {
                    descendantProgressListener.beginSubtask();
                    if(descendantProgressListener.isCanceled()) {
                        return null;
                    }
                    OperationRecordDocument record = getOperationRecord(urn);
                    if(record != null) {
                        // One descendant record with any active link is enough, so the loop stops
                        // at the first match.
                        if(record.hasAnyActiveLinks()) {
                            active.add(doc);
                            break;
                        }
                    }
                }
            }
            if(parents) {
                // A parent link counts as active only if the parent's operation record lists this
                // document's own URN among its active outputs.
                OperationRecordDocument record = getOperationRecord(doc.getParentOperationRecord());
                if(record != null) {
                    if(record.getActiveOutputDocuments().contains(doc.getURN())) {
                        active.add(doc);
                    }
                }
            }
        }
        return new ArrayList<AnnotatedPluginDocument>(active);
    }

    /**
     * Returns null when the URN is null, when no document is found for it, or when its content
     * cannot be obtained. Callers skip those records.
     */
    private static OperationRecordDocument getOperationRecord(URN urn) {
        if(urn != null) {
            AnnotatedPluginDocument operationDoc = DocumentUtilities.getDocumentByURN(urn);
            if (operationDoc != null) {
                return (OperationRecordDocument) operationDoc.getDocumentOrNull();
            }
        }
        return null;
    }
}
