/*
 * Asks the user what to do when a sequence viewer is about to save or edit documents that are
 * actively linked to parent or descendant operation records. The public entry points find the
 * affected documents through findActiveLinked and narrow them to the current sequence selection.
 * Each entry point then builds a list of option values, and showBehaviourDialog turns the user's
 * pick into an ActiveLinkSaveBehaviour by calling that value's getBehaviour. A null result means
 * the user cancelled, or that a save-as-copy was started instead. The only state kept between
 * calls is suppressPrompt, which stops confirmEditLinked from asking again.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.ExceptionUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.parentdescendantviewer.viewers.LineageViewOptions;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;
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

/**
 * A helper class for prompting the user as to what they want to do with active links
 */
public class ActiveLinkSaveBehaviourHelper {

    @SuppressWarnings("FieldCanBeLocal")
    private SequenceViewer context;

    /**
     * Becomes true once the user chooses Continue Editing in confirmEditLinked. After that, later
     * calls return false straight away. Nothing in this class sets it back to false.
     */
    private boolean suppressPrompt = false;

    public ActiveLinkSaveBehaviourHelper(SequenceViewer context) {
        this.context = context;
    }

    /**
     * @return true if save should still continue
     */
    public boolean confirmParentLinks() {
        // Only selected sequences whose documents have active parents count here. An empty set
        // makes the next call check nothing, so no prompt is shown.
        Set<AnnotatedPluginDocument> linkedDocuments = getLinkedDocuments(false);

        List<AnnotatedPluginDocument> activelyLinked = getDocumentsWithActiveParents(context, linkedDocuments);

        boolean prompt = !activelyLinked.isEmpty();
        if (prompt) {
            // Deactivating parent links is always offered. Its getBehaviour rewrites and saves
            // each parent operation record when the user picks it.
            List<ActivateLinkSaveBehaviourOptionValue> saveBehaviour = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(
                    Collections.singletonList(deactivateParentLinksOption(linkedDocuments)));

            // Save-as-copy is offered only when the viewer shows exactly one document. With two
            // choices the dialog uses a radio group; with one choice it uses a single action
            // button.
            if (context.getDocuments().length == 1) {
                saveBehaviour.add(saveAsCopyOption("parent", context));
            }
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour value = ActiveLinkSaveBehaviourOptions.showSaveBehaviourDialog(
                    "parent", saveBehaviour, activelyLinked, false, context);
            // The result is null on Cancel, and also when save-as-copy was chosen, because that
            // option returns null to stop the normal save. Both cases abort the save.
            return value != null;
        }
        return true;
    }

    /**
     * @return the value that the user chose to do, or {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument.ActiveLinkSaveBehaviour#PromptUser}
     *     if there are no active links that should cause an alert.
     */
    public AnnotatedPluginDocument.ActiveLinkSaveBehaviour getDescendantSaveBehaviour() {
        Set<AnnotatedPluginDocument> linkedDocuments = getLinkedDocuments(true);

        // An empty selection set leads to an empty list here. Passing null instead would mean
        // checking every document.
        List<AnnotatedPluginDocument> activelyLinked = getDocumentsWithActiveDescendants(context, linkedDocuments);

        boolean prompt = !activelyLinked.isEmpty();
        if (prompt) {
            List<ActivateLinkSaveBehaviourOptionValue> saveBehaviour = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(
                    Arrays.asList(propagateOption, deactivateOption));
            if (context.getDocuments().length == 1) {
                saveBehaviour.add(saveAsCopyOption("descendant", context));
            }
            // Returns PropagateChanges or DeactivateLinks from the shared options. Returns null
            // when the user cancels or picks save-as-copy.
            return ActiveLinkSaveBehaviourOptions.showSaveBehaviourDialog(
                    "descendant", saveBehaviour, activelyLinked, true, context);
        }
        // PromptUser here means no selected document has active descendants, so callers need not
        // alert the user.
        return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser;
    }

    /**
     * Collects the documents of selected sequences that are actively linked in the given
     * direction. For example, if the viewer holds documents A and B, both actively linked, but
     * only B's sequences are selected, the result is {B}.
     */
    private Set<AnnotatedPluginDocument> getLinkedDocuments(boolean descendants) {
        Set<AnnotatedPluginDocument> currentDocuments = new HashSet<AnnotatedPluginDocument>(Arrays.asList(context.getDocuments()));

        List<AnnotatedPluginDocument> activelyLinked = descendants ?
                getDocumentsWithActiveDescendants(context, currentDocuments) :
                getDocumentsWithActiveParents(context, currentDocuments);
        // Returns an empty set rather than null, because callers pass this set on to
        // findActiveLinked. There null means "all documents".
        if(activelyLinked.isEmpty()) {
            return Collections.emptySet();
        }

        Set<AnnotatedPluginDocument> linkedDocuments = new HashSet<AnnotatedPluginDocument>();
        for (int i = 0; i < context.getSequenceCount(); i++) {
            if (context.sequenceSelection.isSelected(i)) {
                // Several selected sequences can belong to the same document. The set keeps each
                // document only once.
                AnnotatedPluginDocument doc = context.getDocumentForSequence(i, false, false);
                if (activelyLinked.contains(doc)) {
                    linkedDocuments.add(doc);
                }
            }
        }
        return linkedDocuments;
    }

    /**
     * A radio choice that maps to a save behaviour. getBehaviour runs only after the user
     * confirms, so a subclass may do work there, or return null to abort.
     */
    private static abstract class ActivateLinkSaveBehaviourOptionValue extends Options.OptionValue {
        public ActivateLinkSaveBehaviourOptionValue(String name, String label) {
            super(name, label);
        }

        abstract AnnotatedPluginDocument.ActiveLinkSaveBehaviour getBehaviour();
    }

    /**
     * Shared singleton for the descendant prompt. Its getBehaviour has no side effects and only
     * names the behaviour the caller should apply.
     */
    private static final ActivateLinkSaveBehaviourOptionValue propagateOption =
            new ActivateLinkSaveBehaviourOptionValue("propagate", "<html><b>Propagate</b> changes and update descendants</html>") {
                @Override
                AnnotatedPluginDocument.ActiveLinkSaveBehaviour getBehaviour() {
                    return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;
                }
            };

    /**
     * Descendant-side deactivation. It only reports DeactivateLinks and leaves the caller to act
     * on it, unlike the parent variant below, which changes records itself.
     */
    private static final ActivateLinkSaveBehaviourOptionValue deactivateOption =
            new ActivateLinkSaveBehaviourOptionValue("deactivate", "<html><b>Deactivate</b> links to descendants so they are not updated") {
                @Override
                AnnotatedPluginDocument.ActiveLinkSaveBehaviour getBehaviour() {
                    return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
                }
            };

    /**
     * Compared with the link type to decide whether the lineage viewer shows descendants (true) or
     * parents (false).
     */
    private static final String descendantKey = "descendant";
    private static final String parentKey = "parent";

    /**
     * The returned option, when chosen, clears the active flag for each given document on its
     * parent operation record and saves that record. It then reports DeactivateLinks.
     */
    private static ActivateLinkSaveBehaviourOptionValue deactivateParentLinksOption(final Collection<AnnotatedPluginDocument> documents) {
        return new ActivateLinkSaveBehaviourOptionValue("deactivate", "<html><b>Deactivate</b> links to parents</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getBehaviour() {
                for (AnnotatedPluginDocument document : documents) {
                    try {
                        // Looks up the record by the document's parent operation URN. Each
                        // document here was found through an active parent, so the record is
                        // expected to exist.
                        AnnotatedPluginDocument operationRecord = DocumentUtilities.getDocumentByURN(document.getParentOperationRecord());
                        ((OperationRecordDocument)operationRecord.getDocument()).setOutputDocumentActive(document.getURN(), false);
                        operationRecord.saveDocument();
                    } catch (DocumentOperationException e) {
                        // Wraps the checked exception because getBehaviour cannot throw it.
                        // Records saved before the failure stay changed.
                        throw new RuntimeException(e);
                    }
                }
                return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
            }
        };
    }

    /**
     * linkType only fills in the label, for example "Save as copy without parents". The viewer is
     * captured so the save-as dialog can open on its panel.
     */
    private static ActivateLinkSaveBehaviourOptionValue saveAsCopyOption(final String linkType, final SequenceViewer viewer) {
        return new ActivateLinkSaveBehaviourOptionValue("copy","<html><b>Save as copy</b> without " + linkType + "s</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getBehaviour() {
                DocumentUtilities.showSaveAsDialog(viewer.viewerPanel);
                return null; // We just started the "save as" process, so we don't want our normal save process to continue
            }
        };

    }

    /**
     * Builds the dialog panel: a bold message, an optional lineage button for a single document,
     * an optional detail line, and a vertical radio group when there is more than one choice.
     */
    static class ActiveLinkSaveBehaviourOptions extends Options {
        private final RadioOption<ActivateLinkSaveBehaviourOptionValue> behaviourOption;

        /**
         * @param linkType "parent" or "descendant"
         * @param messageText The main message to be displayed in the dialog
         * @param detailedMessageText Detailed text that is displayed below message
         * @param behaviourChoices The list of options to display
         * @param documents The documents that are linked
         */
        ActiveLinkSaveBehaviourOptions(String linkType, String messageText, String detailedMessageText,
                                       List<ActivateLinkSaveBehaviourOptionValue> behaviourChoices, final List<AnnotatedPluginDocument> documents)
        {
            // With a single document, the message label and the "View Parents" or "View
            // Descendants" button sit on one row. endAlignHorizontally closes that row.
            if (documents.size() == 1) {
                beginAlignHorizontally("", false);
            }
            addLabel(messageText);
            if (documents.size() == 1) {
                final AnnotatedPluginDocument document = documents.get(0);
                addButtonOption("viewLineage" , "","View " + capitalize(linkType) + "s").addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The sub-viewer is built from the clicked-for document only. Its
                        // direction comes from linkType, for example "descendant" gives
                        // descendants.
                        ParentOrDescendantSubViewer subViewer = new ParentOrDescendantSubViewer(document, descendantKey.equals(linkType),
                                new LineageViewOptions.Settings(true, false), null);
                        subViewer.setEditable(false);

                        // The task runs inside DelayDialog, so its result is passed back through
                        // this holder to the listener code that shows it.
                        final AtomicReference<Component> reference = new AtomicReference<Component>();
                        DelayDialog.executeTask((JComponent)e.getSource(), "Loading " + capitalize(linkType) + "s", new ProgressTask<Object>() {
                            @Override
                            public Object run(ProgressListener progressListener) {
                                try {
                                    // A cancelled load leaves the reference empty. An error
                                    // instead stores a label with the message and the stack trace,
                                    // with newlines turned into HTML line breaks.
                                    reference.set(subViewer.createComponent(progressListener));
                                } catch (DocumentOperationException.Canceled canceled) {
                                    //do not show anything
                                } catch (DocumentOperationException e) {
                                    reference.set(new JLabel("<html><b>Error: " + e.getMessage() + "</b><br><br>"
                                            + ExceptionUtilities.getStackTraceText(e).replace("\n", "<br>")));
                                }
                                return null;
                            }
                        }, true);
                        // Nothing is shown when loading was cancelled.
                        if(reference.get() == null) {
                            return;
                        }

                        JScrollPane scrollPane = new JScrollPane(reference.get());
                        // Fixed 450 by 300 size, so a large lineage tree scrolls instead of
                        // growing the dialog.
                        scrollPane.setPreferredSize(new Dimension(450, 300));
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[] {"Close"}, capitalize(linkType) + "s of " + document.getName()), scrollPane);
                    }
                });
                endAlignHorizontally();
            } else {
                // Spacer so the layout matches the single-document case, which has a button row.
                addLabel(" ");
            }
            if(detailedMessageText != null) {
                addLabel(detailedMessageText);
            }
            // A radio group is added only for two or more choices. With one choice,
            // behaviourOption stays null, and the single-choice path in showBehaviourDialog never
            // reads it.
            if(behaviourChoices.size() > 1) {
                addLabel(" What would you like to do?");
                behaviourOption = addRadioOption("theOption", "", behaviourChoices, behaviourChoices.get(0), Alignment.VERTICAL_ALIGN);
            }
            else {
                behaviourOption = null;
            }
        }

        /**
         * Wraps the sentence from describeActiveLinks in bold HTML and shows no detail line.
         */
        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour showSaveBehaviourDialog(
                String linkType,
                List<ActivateLinkSaveBehaviourOptionValue> behaviourChoices,
                List<AnnotatedPluginDocument> documents,
                boolean descendant,
                SequenceViewer sequenceViewer) {
            return showBehaviourDialog(linkType,
                    "<html><b>" + describeActiveLinks(documents, linkType, descendant, sequenceViewer) + "</b></html>",
                    null,
                    behaviourChoices,
                    documents);
        }

        /**
         * Returns the chosen behaviour, or null when the user cancels. The chosen option's
         * getBehaviour may itself return null or have side effects.
         */
        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour showBehaviourDialog(
                String linkType,
                String mainMessage,
                String detailedMessage,
                List<ActivateLinkSaveBehaviourOptionValue> behaviourChoices,
                List<AnnotatedPluginDocument> documents) {
            // Example: linkType "parent" gives the title "Actively Linked Parents".
            String title = "Actively Linked " + capitalize(linkType) + "s";
            ActiveLinkSaveBehaviourOptions options = new ActiveLinkSaveBehaviourOptions(linkType, mainMessage, detailedMessage, behaviourChoices, documents);
            if(behaviourChoices.size() == 1) {
                // The single choice becomes the button text with its HTML stripped. For example
                // "<html><b>Deactivate</b> links to parents</html>" becomes "Deactivate links to
                // parents".
                String buttonText = HtmlUtilities.stripTags(behaviourChoices.get(0).getLabel());
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {buttonText, Dialogs.CANCEL.getName()}, title);
                dialogOptions.setMaxWidth(1000);
                String result = Dialogs.showDialog(dialogOptions, options.getPanel());
                if(Dialogs.CANCEL.getName().equals(result)) {
                    return null;
                }
                return behaviourChoices.get(0).getBehaviour();
            }
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {"Save", "Cancel"}, title);
            dialogOptions.setMaxWidth(1000);

            if("Cancel".equals(Dialogs.showDialog(dialogOptions, options.getPanel()))) {
                return null;
            }

            // Any button other than Cancel applies the selected radio value. The default selection
            // is the first choice.
            return options.behaviourOption.getValue().getBehaviour();
        }
    }

    /**
     * Upper-cases only the first character, for example "descendant" becomes "Descendant". The
     * string must not be empty, because charAt(0) is read.
     */
    static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Builds the bold headline sentence. The wording depends on how many linked documents there
     * are, how many documents the viewer shows, and whether the links are to children (plural) or
     * to a parent (singular).
     */
    private static String describeActiveLinks(List<AnnotatedPluginDocument> _documents, String linkType, boolean linkToChildren, SequenceViewer viewer) {
        if(_documents.size() == 1) {
            String something;
            // Example: one linked parent document in a viewer showing three documents gives "One
            // of these documents has an actively linked parent."
            if(viewer.getDocumentCount() == 1) {
                something = "This document";
            }
            else {
                something = "One of these documents";
            }
            if(linkToChildren) {
                return something + " has actively linked " + linkType + "s.";
            }
            return something + " has an actively linked " + linkType + ".";
        }
        // With two or more linked documents, the viewer's document count is not used. Example:
        // "These documents have actively linked descendants."
        return "These documents have actively linked " + linkType + "s.";
    }

    /**
     * Warns the user before editing documents that have actively linked parents. Once the user has chosen to
     * continue editing, later calls do not prompt again.
     * @return true if the user cancelled
     */
    public boolean confirmEditLinked() {
        if(suppressPrompt) {
            return false;
        }
        // Passing null checks every document in the viewer, not only the selected sequences.
        List<AnnotatedPluginDocument> activeDocuments = getDocumentsWithActiveParents(context, null);
        boolean active = !activeDocuments.isEmpty();
        if(active) {
            boolean single = activeDocuments.size() == 1;
            // The only choice returns a non-null behaviour. So a null result means Cancel, and
            // editAnyway is true exactly when the user cancelled.
            boolean editAnyway = null == ActiveLinkSaveBehaviourOptions.showBehaviourDialog(
                    "parent",
                    "<html><b>" + describeActiveLinks(activeDocuments, "parent", false, context) + "</b></html>",
                    "<html>If you edit " + (single?"it":"them") + " and save your changes,"
                            + " you will need to " + (single?"either ":"") + " deactivate<br>the "
                            + "link(s)" + (single ? " or save your changes to a copy" : "") + ".</html>",
                    Collections.singletonList(
                            new ActivateLinkSaveBehaviourOptionValue("continueEditing", "Continue Editing") {
                                @Override
                                AnnotatedPluginDocument.ActiveLinkSaveBehaviour getBehaviour() {
                                    return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive;
                                }
                            }),
                    activeDocuments);

            // Choosing Continue Editing silences future prompts. A cancel leaves suppressPrompt
            // unchanged, so the next edit asks again.
            if(!editAnyway) {
                suppressPrompt = true;
            }
            return editAnyway;
        }
        return false;
    }

    /**
     * Reports whether the selection covers some, but not all, of the documents that have active
     * parents or active descendants. Returns null if the check produced no list, for example when
     * it was cancelled.
     */
    public Boolean isPartiallyLinked() {
        final Set<AnnotatedPluginDocument> documents = new HashSet<AnnotatedPluginDocument>(Arrays.asList(this.context.getDocuments()));
        List<AnnotatedPluginDocument> allActivelyLinked = DelayDialog.executeTask(this.context.viewerPanel, "Checking for actively linked descendants", new ProgressTask<List<AnnotatedPluginDocument>>() {
            @Override
            public List<AnnotatedPluginDocument> run(ProgressListener progressListener) {
                // Checks both directions across all viewer documents, with progress and
                // cancellation reported through the delay dialog.
                return findActiveLinked(context, documents, true, true, progressListener);
            }
        }, true);
        if (allActivelyLinked == null) {
            return null;
        }
        // Fewer than two linked documents cannot be split, so the answer is false.
        if (allActivelyLinked.size() < 2) {
            return false;
        }

        Set<AnnotatedPluginDocument> activelyLinked = new HashSet<AnnotatedPluginDocument>();
        for (int i = 0; i < context.getSequenceCount(); i++) {
            if (context.sequenceSelection.isSelected(i)) {
                AnnotatedPluginDocument doc = context.getDocumentForSequence(i, false, false);
                if (allActivelyLinked.contains(doc)) {
                    activelyLinked.add(doc);
                }
            }
        }
        // Example: three linked documents with one of them selected gives 1 >= 1 and 1 < 3, so
        // true. With all three selected, 3 < 3 fails, so false.
        return activelyLinked.size() >= 1 && activelyLinked.size() < allActivelyLinked.size();
    }

    /**
     * @param viewer A sequence viewer
     * @param currentDocuments The documents to check. Pass null to use all documents in viewer.
     * @return All documents in the viewer that are active outputs of their parent operation.
     */
    public static List<AnnotatedPluginDocument> getDocumentsWithActiveParents(SequenceViewer viewer, Set<AnnotatedPluginDocument> currentDocuments) {
        // Checks parents only, so the descendant loop with its cancellation check never runs and
        // the result is never null.
        return findActiveLinked(viewer, currentDocuments, false, true, ProgressListener.EMPTY);
    }

    /**
     * @param viewer A sequence viewer
     * @param currentDocuments The documents to check. Pass null to use all documents in viewer.
     * @return All documents in the viewer that have a descendant operation with any active links.
     */
    public static List<AnnotatedPluginDocument> getDocumentsWithActiveDescendants(SequenceViewer viewer, Set<AnnotatedPluginDocument> currentDocuments) {
        // Runs with an empty progress listener, so no progress is shown and nothing in this class
        // cancels the search.
        return findActiveLinked(viewer, currentDocuments, true, false, ProgressListener.EMPTY);
    }

    /**
     * Returns a list of all documents displayed in
     * the sequence viewer that satisfy one of the given criteria
     * @param viewer the viewer which the documents are being displayed by
     * @param currentDocuments the documents to check, if this is null all documents in the viewer are checked
     * @param checkDescendants if true, the returned list with include documents that have active descendants
     * @param checkParent if true, the returned list with include documents that have an active parent
     * @param progress Used for cancellation
     * @return the matching documents, or null if cancelled
     */
    private static List<AnnotatedPluginDocument> findActiveLinked(
            SequenceViewer viewer,
            Set<AnnotatedPluginDocument> currentDocuments,
            boolean checkDescendants, 
            boolean checkParent,
            ProgressListener progress) {

        // The linked set keeps the viewer's document order and adds a document once, even when
        // both checks match it.
        Set<AnnotatedPluginDocument> activelyLinked = new LinkedHashSet<AnnotatedPluginDocument>();

        // One subtask per viewer document. beginSubtask runs before the skip check, so skipped
        // documents still advance the progress.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, viewer.getDocuments().length);
        
        for (AnnotatedPluginDocument doc : viewer.getDocuments()) {
            compositeProgress.beginSubtask();
            // A null filter means every viewer document is checked.
            if(currentDocuments != null && !currentDocuments.contains(doc)) {
                continue;
            }
            if(checkDescendants) {
                List<URN> descendantRecords = doc.getDescendantOperationRecords();
                CompositeProgressListener descendantProgress = new CompositeProgressListener(compositeProgress, descendantRecords.size());
                for (URN recordURN : descendantRecords) {
                    descendantProgress.beginSubtask();
                    // Cancellation is checked only here, so only searches that include descendants
                    // can return null.
                    if(descendantProgress.isCanceled()) {
                        return null;
                    }
                    OperationRecordDocument operation = getOperationRecord(recordURN);
                    // One descendant record with any active link is enough. The loop then stops
                    // early for this document.
                    if (operation != null && operation.hasAnyActiveLinks()) {
                        activelyLinked.add(doc);
                        break;
                    }
                }
            }
            if(checkParent) {
                URN parentOperationRecord = doc.getParentOperationRecord();
                OperationRecordDocument parentOperation = getOperationRecord(parentOperationRecord); 
                if(parentOperation != null) {
                    // A document counts as having an active parent when its URN is among the
                    // parent record's active outputs.
                    if(parentOperation.getActiveOutputDocuments().contains(doc.getURN())) {
                        activelyLinked.add(doc);
                    }
                }
            }
        }

        return new ArrayList<AnnotatedPluginDocument>(activelyLinked);
    }

    /**
     * A null URN gives null without a lookup. Callers also treat a null from getDocumentOrNull as
     * "no record".
     */
    private static OperationRecordDocument getOperationRecord(URN urn) {
        if(urn != null) {
            return (OperationRecordDocument) DocumentUtilities.getDocumentByURN(urn).getDocumentOrNull();
        }
        return null;
    }
}
