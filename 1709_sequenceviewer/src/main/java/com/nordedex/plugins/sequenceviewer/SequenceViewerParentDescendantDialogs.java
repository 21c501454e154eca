/*
 * Decides how saving sequence documents should treat active links to parent and descendant
 * documents, and asks the user through option dialogs when needed. Link state comes from operation
 * record documents resolved by URN, and the documents in question are narrowed to those owning a
 * sequence that the change tracker marks as changed. canSave handles parent links and
 * getDescendantSaveBehaviour handles descendant links; each maps the confirmed radio option to an
 * ActiveLinkSaveBehaviour, where null stands for Cancel or save-as-copy. promptForActiveLinks,
 * recordDecision, isEditDecided and applyStoredDecision share two flags that remember which edit
 * mode was accepted, and the prompt and apply steps post EditModeChangedEvent. A static Random,
 * when set, replaces the choice dialogs with a random pick.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.ActiveLinksHelp;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.parentdescendantviewer.viewers.ParentOrDescendantSubViewer;
import com.nordedex.plugins.parentdescendantviewer.viewers.settings.ViewerSettings;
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
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * This class manages the logic and dialogs for dealing with parents and descendants when saving sequence docs.
 */
public class SequenceViewerParentDescendantDialogs {

    /**
     * Every method works against this manager's documents, sequences and change tracker, and the
     * instance keeps the edit-mode decisions for it.
     */
    public SequenceViewerParentDescendantDialogs(SequenceViewerManager sequenceViewerManager) {
        this.manager = sequenceViewerManager;
    }

    private SequenceViewerManager manager;

    /**
     * Remembered edit-mode choices. They are only ever set to true, by promptForActiveLinks or
     * recordDecision, and never cleared, so a choice lasts as long as this instance.
     */
    private boolean fullEditChosen = false;
    private boolean annotationEditChosen = false;

    private static final String descendantWord = "descendant";
    private static final String parentWord = "parent";

    public static final String deactivateDescendantsLabel = "<html><b>Deactivate</b> links to descendants so they are not updated</html>";
    public static final String propagateLabel = "<html><b>Propagate</b> changes and update descendants</html>";
    public static final String propagateWarningLabel = "<html><b>Propagate</b> changes and update descendants. Descendant annotation edits may be lost.</html>";
    public static final String saveAsCopyDescendantLabel = saveAsCopyText(descendantWord);

    /**
     * Pluralises the type by appending "s", so "parent" gives a label ending in "without parents".
     */
    private static String saveAsCopyText(String type) {
        return "<html><b>Save as copy</b> without " + type + "s</html>";
    }

    public static final String deactivateParentsLabel = "<html><b>Deactivate</b> links to parents</html>";
    public static final String keepParentLinksLabel = "<html><b>Keep</b> active links to parents. Annotation changes may be lost if parent is edited.</html>";

    private static final String saveAsCopyParentLabel = saveAsCopyText(parentWord);

    private static final String continueEditingLabel = "Continue Editing";
    public static final String continueAnnotationEditingLabel = "Continue Annotation Editing";
    public static final String saveLabel = "Save";

    /**
     * Name of the save-as-copy option value. The random chooser compares against it so that it
     * never picks that option.
     */
    private static final String copyOptionKey = "copy";

    //when set, an option is picked at random instead of showing a dialog
    public static Random randomChooser = null;

    /**
     * Returns true when nothing has changed or no changed document has an active parent link.
     * Otherwise it shows the parent dialog and returns false when the dialog yields null. That
     * happens on Cancel and also for save-as-copy, whose behaviour queues the save-as dialog and
     * returns null. Choosing deactivate rewrites the parent operation records right away, inside
     * getSaveBehaviour.
     */
    public boolean canSave() {
        if(!manager.changeTracker.hasChanges()) {
            return true;
        }
        // Holds only changed documents that have an active parent link. Parent links are then
        // checked a second time over this set.
        Set<AnnotatedPluginDocument> allSelectedDocs = getDocumentsWithActiveLinks(false);

        List<AnnotatedPluginDocument> withActiveParents = getDocumentsWithActiveParentLinks(manager, allSelectedDocs);

        boolean showParentsWarning = !withActiveParents.isEmpty();

        if(showParentsWarning) {
            List<ActivateLinkSaveBehaviourOptionValue> optionValues = new ArrayList<ActivateLinkSaveBehaviourOptionValue>();

            // Keeping parent links is offered only when every change is an annotation change. With
            // other edits the user must deactivate or copy.
            if(!manager.changeTracker.hasNonAnnotationChanges()) {
                optionValues.add(createKeepParentLinksOption());
            }

            optionValues.add(createDeactivateParentsOption(allSelectedDocs));

            // Copy is offered only when the viewer shows a single document. With two open
            // documents, for example, only keep and deactivate remain, or deactivate alone.
            if(manager.getDocuments().length == 1) {
                ActivateLinkSaveBehaviourOptionValue saveAsCopyOption = createSaveAsCopyOption(parentWord, manager);
                optionValues.add(saveAsCopyOption);
            }

            // With showDetails false the text uses the singular wording, such as "has an actively
            // linked parent".
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour result = ActiveLinkSaveBehaviourOptions.promptForBehaviour(parentWord, optionValues, withActiveParents, false, manager);

            if(result == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * With no pending changes, links stay active and nothing is propagated. If changed documents
     * have active descendant links, the user picks propagate, deactivate or, for a single
     * document, copy; that pick is returned, or null for Cancel or copy. Otherwise parents alone
     * decide the result: PropagateChanges if a changed document still has an active parent link,
     * else PromptUser.
     */
    public AnnotatedPluginDocument.ActiveLinkSaveBehaviour getDescendantSaveBehaviour() {
        if(!manager.changeTracker.hasChanges()) {
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive;
        }
        Set<AnnotatedPluginDocument> allSelectedDocs = getDocumentsWithActiveLinks(true);

        List<AnnotatedPluginDocument> withActiveDescendants = getDocumentsWithActiveDescendantLinks(manager, allSelectedDocs);

        boolean showDescendantWarning = !withActiveDescendants.isEmpty();

        if(showDescendantWarning) {
            // Propagate comes first, so it is the preselected radio value. When non-annotation
            // changes exist, its label warns that descendant annotation edits may be lost.
            List<ActivateLinkSaveBehaviourOptionValue> optionValues = new ArrayList<ActivateLinkSaveBehaviourOptionValue>(Arrays.asList(
                    createPropagateOption(manager.changeTracker.hasNonAnnotationChanges()),
                    deactivateDescendantsOption
            ));

            if (manager.getDocuments().length == 1) {
                optionValues.add(createSaveAsCopyOption(descendantWord, manager));
            }

            return ActiveLinkSaveBehaviourOptions.promptForBehaviour(descendantWord, optionValues, withActiveDescendants, true, manager);
        }



        // Reached only when no changed document has an active descendant link.
        List<AnnotatedPluginDocument> withActiveParents = getDocumentsWithActiveParentLinks(manager, getDocumentsWithActiveLinks(false));

        boolean parentWarning = !withActiveParents.isEmpty();

        return parentWarning ? AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges : AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser;
    }

    /**
     * Starts from all viewer documents and keeps those with the requested kind of active link. It
     * then keeps only the ones that own a changed sequence; an empty link list returns an
     * immutable empty set at once.
     */
    private Set<AnnotatedPluginDocument> getDocumentsWithActiveLinks(boolean findDescendants) {
        LinkedHashSet<AnnotatedPluginDocument> allSelectedDocs = new LinkedHashSet<>(Arrays.asList(manager.getDocuments()));
        List<AnnotatedPluginDocument> linkedDocuments = findDescendants ? getDocumentsWithActiveDescendantLinks(manager, allSelectedDocs) : getDocumentsWithActiveParentLinks(manager, allSelectedDocs);
        if (linkedDocuments.isEmpty()) {
            return Collections.emptySet();
        } else {
            return getDocumentsFromList(linkedDocuments);
        }
    }

    /**
     * Walks the sequence indices in order, so the result follows sequence order. The LinkedHashSet
     * stores a document once even when several of its sequences changed. For example, if sequences
     * 0 and 2 changed and both belong to listed document A, the result is {A}.
     */
    private Set<AnnotatedPluginDocument> getDocumentsFromList(List<AnnotatedPluginDocument> linkedDocuments) {
        Set<AnnotatedPluginDocument> docs = new LinkedHashSet<AnnotatedPluginDocument>();
        for(int i = 0; i < manager.getSequenceCount(); i++) {
            if(manager.changeTracker.isSequenceChanged(i)) {
                AnnotatedPluginDocument doc = manager.getDocumentForSequence(i, false, false);
                if(linkedDocuments.contains(doc)) {
                    docs.add(doc);
                }
            }
        }
        return docs;
    }

    /**
     * Options panel for one link dialog. It holds a bold description, an optional lineage button,
     * an optional second text, and a vertical radio group of behaviours when there are two or more
     * choices.
     */
    private static class ActiveLinkSaveBehaviourOptions extends Options {

        /**
         * Null when only one option value exists; the dialog then offers that option as a button
         * instead of a radio group.
         */
        private final RadioOption<ActivateLinkSaveBehaviourOptionValue> radioOption;

        ActiveLinkSaveBehaviourOptions(String type, String mainLabelText, String secondLabelText, final List<ActivateLinkSaveBehaviourOptionValue> optionValues, final List<AnnotatedPluginDocument> linkedDocs) {

            // With exactly one linked document, the description and the View button share a row.
            // With several, a blank label takes the place of the button row.
            if(linkedDocs.size() == 1) {
                beginAlignHorizontally("", false);
            }

            addLabel(mainLabelText);

            if(linkedDocs.size() == 1) {

                final AnnotatedPluginDocument parent = linkedDocs.get(0);
                ButtonOption optionsButton = addButtonOption("viewLineage", "", "View " + capitalize(type) + "s");
                optionsButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The type string decides which direction the sub-viewer shows.
                        boolean isDescendant = descendantWord.equals(type);
                        final ParentOrDescendantSubViewer viewer = new ParentOrDescendantSubViewer(parent, isDescendant, new ViewerSettings(true, false),
                                null, null);
                        viewer.setEditable(false);
                        final AtomicReference<Component> viewerComp = new AtomicReference<>();

                        // Builds the viewer component under a delay dialog that shows progress. On
                        // cancellation viewerComp stays null, so no window opens. Any other
                        // DocumentOperationException becomes a label showing the message and stack
                        // trace, with newlines turned into HTML breaks.
                        DelayDialog.executeTask((JComponent)e.getSource(), "Loading " + capitalize(type) + "s", progressListener -> {
                            try {
                                viewerComp.set(viewer.createComponent(progressListener));
                            } catch (DocumentOperationException e1) {
                                if(!(e1 instanceof DocumentOperationException.Canceled)) {
                                    viewerComp.set(new JLabel("<html><b>Error: " + e1.getMessage() + "</b><br><br>" + ErrorUtilities.getStackTraceText(e1).replace(
                                            "\n", "<br>")));
                                }
                            }
                            return null;
                        }, true);

                        if(viewerComp.get() == null) {
                            return;
                        }

                        JScrollPane scrollPane = new JScrollPane(viewerComp.get());
                        scrollPane.setPreferredSize(new Dimension(450, 300));
                        // Shows the component in a scrollable 450 by 300 dialog, titled for
                        // example "Parents of" followed by the document name.
                        Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { "Close" }, capitalize(type) + "s of " + parent.getName()), scrollPane);
                    }
                });
                endAlignHorizontally();
            }
            else {
                addLabel(" ");
            }
            if (secondLabelText != null) {
                addLabel(secondLabelText);
            }

            // The first option value is preselected.
            if(optionValues.size() > 1) {
                addLabel(" What would you like to do?");

                radioOption = addRadioOption("theOption", " ", optionValues, optionValues.get(0), Alignment.VERTICAL_ALIGN);
                radioOption.setFillHorizontalSpace(true);
                radioOption.setSpanningComponent(true);
            }
            else {
                radioOption = null;
            }
        }

        /**
         * Builds the bold description with describeActiveLinks. The type also serves as the
         * don't-show-again title suffix.
         */
        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour promptForBehaviour(String type, List<ActivateLinkSaveBehaviourOptionValue> optionValues, List<AnnotatedPluginDocument> linkedDocs, boolean showDetails, SequenceViewerManager manager) {

            String labelText = describeActiveLinks(linkedDocs, type, showDetails, manager);

            return showBehaviourDialog(type, "<html><b>" + labelText + "</b></html>", null, type, optionValues, linkedDocs);
        }

        /**
         * Returns the confirmed option's save behaviour by calling its getSaveBehaviour, or null
         * on Cancel. With one option, that option is a button beside Cancel, and a
         * don't-show-again checkbox is keyed on title. With several options, the radio group is
         * shown with Save and Cancel.
         */
        static AnnotatedPluginDocument.ActiveLinkSaveBehaviour showBehaviourDialog(String type, String mainLabelText, String secondLabelText, String title, List<ActivateLinkSaveBehaviourOptionValue> optionValues, List<AnnotatedPluginDocument> linkedDocs) {
            // Random mode skips the panel and redraws until the option is not save-as-copy. It
            // still calls getSaveBehaviour, so the deactivate-parents option rewrites records here
            // too.
            if(randomChooser != null) {
                ActivateLinkSaveBehaviourOptionValue randomOption = null;
                do {
                    randomOption = optionValues.get(randomChooser.nextInt(optionValues.size()));
                } while(randomOption.getName().equals(copyOptionKey));
                return randomOption.getSaveBehaviour();
            }

            String dialogTitle = "Actively Linked " + capitalize(type) + "s";

            ActiveLinkSaveBehaviourOptions options = new ActiveLinkSaveBehaviourOptions(type, mainLabelText, secondLabelText, optionValues, linkedDocs);

            int maxWidth = 0;



            // Measures each option as a throwaway radio button to size the group. An option with
            // adjacent text puts that text to the right of its button and adds the text width plus
            // a 10 pixel gap; for example, a 300 wide button and 60 wide text count as 370. This
            // step uses radioOption, so it relies on single-option lists having no adjacent text,
            // which holds for every single-option list built in this class.
            for(ActivateLinkSaveBehaviourOptionValue optionValue : optionValues) {
                JRadioButton testButton = new JRadioButton(optionValue.getLabel());
                int btnWidth = testButton.getPreferredSize().width;
                if(!optionValue.adjacentLabelText.isEmpty()) {

                    options.radioOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
                    Option dependantOption = options.addLabel(optionValue.adjacentLabelText);
                    btnWidth += dependantOption.getComponent().getPreferredSize().width + 10;
                    dependantOption.setFillHorizontalSpace(true);
                    options.radioOption.addLayoutDependent(optionValue, dependantOption);
                }
                maxWidth = Math.max(maxWidth, btnWidth);
            }

            if(optionValues.size() > 1) {
                options.radioOption.setPreferredWidth(maxWidth);
            }

            // The button text is the option label with its HTML removed, so no markup shows on the
            // button.
            if(optionValues.size() == 1) {
                String buttonLabel = Utils.stripHtml(optionValues.get(0).getLabel());

                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                        new String[] { buttonLabel, Dialogs.CANCEL.getName()},
                        dialogTitle
                );
                dialogOptions.setMaxWidth(1000);

                // The key joins a fixed prefix with title, so "FullEdit", "AnnotationsOnly" and
                // "parent" each keep their own don't-show-again setting.
                if(Dialogs.CANCEL.getName().equals(
                        Dialogs.showDialogWithDontShowAgain(dialogOptions, options.getPanel(), "activelyLinkedParentsWarningKey" + title, "Don't show again")
                )) {
                    return null;
                }

                return optionValues.get(0).getSaveBehaviour();

            } else {
                String saveLabel = "Save";
                String cancelLabel = "Cancel";
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] { saveLabel, cancelLabel } , dialogTitle);
                dialogOptions.setMaxWidth(1000);

                // Any result other than the Cancel label counts as Save and reads the selected
                // radio value.
                if(cancelLabel.equals(Dialogs.showDialog(dialogOptions, options.getPanel()))) {
                    return null;
                }

                return options.radioOption.getValue().getSaveBehaviour();
            }


        }


    }

    /**
     * Upper-cases only the first character, so "descendant" becomes "Descendant".
     */
    private static String capitalize(String type) {
        return Character.toUpperCase(type.charAt(0)) + type.substring(1);
    }
    /**
     * Chooses wording by count. One linked document gives "This document" when the viewer holds
     * one document, or "One of these documents" otherwise. That is followed by the plural type
     * when showDetails is set, or by "an" and the singular type when not. Several linked documents
     * give "These documents have" and the plural. For example, one linked document among three,
     * type parent, no details, gives "One of these documents has an actively linked parent.", with
     * the middle term formatted by ActiveLinksHelp.
     */
    private static String describeActiveLinks(final List<AnnotatedPluginDocument> linkedDocs, String type, boolean showDetails, SequenceViewerManager manager) {
        String bold = ActiveLinksHelp.formatTerm("actively linked");

        final String descrip;

        if(linkedDocs.size() == 1) {
            String doc = manager.getDocumentCount() == 1 ? "This document" : "One of these documents";

            if(showDetails) {
                descrip = doc + " has " + bold + " " + type + "s.";

            } else {
                descrip = doc + " has an " + bold + " " + type + ".";
            }
        } else {
            descrip = "These documents have " + bold + " " + type + "s.";
        }
        return descrip;
    }

    /**
     * Radio value that maps a dialog choice to an ActiveLinkSaveBehaviour. getSaveBehaviour is
     * called once the choice is confirmed, so side effects such as rewriting records or opening
     * save-as happen there.
     */
    private static abstract class ActivateLinkSaveBehaviourOptionValue extends Options.OptionValue {

        /**
         * Extra HTML shown to the right of the radio button; the empty string means none.
         */
        private final String adjacentLabelText;

        public ActivateLinkSaveBehaviourOptionValue(String name, String label) {
            this(name, label, "");
        }

        public ActivateLinkSaveBehaviourOptionValue(String name, String label, String adjacentLabelText) {
            super(name, label);
            this.adjacentLabelText = adjacentLabelText;
        }

        abstract AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour();
    }

    /**
     * The warning variant also adds a Details help link as adjacent text. The keep-parent-links
     * option maps to the same PropagateChanges result.
     */
    private static ActivateLinkSaveBehaviourOptionValue createPropagateOption(final boolean warningTooltip) {
        String label = warningTooltip ? propagateWarningLabel : propagateLabel;
        String description = warningTooltip ? "<html>" + ActiveLinksHelp.createHelpLink("Details") + "</html>" : "";
        return new ActivateLinkSaveBehaviourOptionValue("propagate", label, description) {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;
            }
        };
    }

    /**
     * A shared static value. It only reports DeactivateLinks and writes no record itself, unlike
     * the parent variant.
     */
    private static final ActivateLinkSaveBehaviourOptionValue deactivateDescendantsOption = new ActivateLinkSaveBehaviourOptionValue(
            "deactivate", deactivateDescendantsLabel) {

        @Override
        AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
            return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
        }
    };

    /**
     * allSelectedDocs are the changed documents with active parent links. For each one, the parent
     * operation record is loaded by URN, the child's URN is marked as an inactive output, and the
     * record is saved. A DocumentOperationException is rethrown unchecked, which ends the loop
     * with the earlier records already saved.
     */
    private static ActivateLinkSaveBehaviourOptionValue createDeactivateParentsOption(final Collection<AnnotatedPluginDocument> allSelectedDocs) {
        return new ActivateLinkSaveBehaviourOptionValue("deactivate", deactivateParentsLabel) {

            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                for(AnnotatedPluginDocument child : allSelectedDocs) {
                    try {
                        //noinspection ConstantConditions
                        AnnotatedPluginDocument document = DocumentUtilities.getDocumentByURN(child.getParentOperationRecord());
                        OperationRecordDocument operationRecord1 = (OperationRecordDocument)document.getDocument();
                        operationRecord1.setOutputDocumentActive(child.getURN(), false);
                        document.saveDocument();
                    } catch (DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
                return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DeactivateLinks;
            }
        };
    }

    /**
     * Offered only for annotation-only changes. It keeps the links, returns PropagateChanges, and
     * shows a Details help link beside it.
     */
    private static ActivateLinkSaveBehaviourOptionValue createKeepParentLinksOption() {
        return new ActivateLinkSaveBehaviourOptionValue("keepParentLinks", keepParentLinksLabel, "<html>" + ActiveLinksHelp.createHelpLink("Details") + "</html>") {
            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PropagateChanges;
            }
        };
    }

    /**
     * Returns null, so callers treat this choice like a cancel. It queues the save-as dialog for
     * the edited document on the event thread, so that dialog opens later rather than inside the
     * current call.
     */
    private static ActivateLinkSaveBehaviourOptionValue createSaveAsCopyOption(final String type, final SequenceViewerManager manager) {
        return new ActivateLinkSaveBehaviourOptionValue(copyOptionKey, saveAsCopyText(type)) {

            @Override
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        DocumentUtilities.showSaveAsDialog(manager.editedDocument);
                    }
                });
                return null;
            }
        };
    }

    /**
     * True when no document has actively linked parents. Otherwise, with annotationOnly true it
     * reports only fullEditChosen; with false it reports whether either mode was chosen.
     */
    public boolean isEditDecided(boolean annotationOnly) {
        if(manager.hasActivelyLinkedParents()) {
            if(annotationOnly) {
                return fullEditChosen;
            }
            return fullEditChosen || annotationEditChosen;
        }
        return true;
    }

    /**
     * Asks, at most once per edit mode, whether to keep editing documents that have active
     * parents. It returns false without a dialog when full edit was already chosen, when
     * annotation edit was chosen and annotationsOnly is set, or when no document has active
     * parents. The dialog has a single Continue option: choosing it records the mode, posts
     * EditModeChangedEvent and returns false; Cancel returns true.
     */
    public boolean promptForActiveLinks(boolean annotationsOnly) {

        if(fullEditChosen) {
            return false;
        }

        if(annotationsOnly && annotationEditChosen) {
            return false;
        }

        List<AnnotatedPluginDocument> parents = manager.getDocumentsWithActiveParents();

        if(!parents.isEmpty()) {
            boolean canSave = true;

            final int numDocs = parents.size();
            boolean singleDoc = numDocs == 1;

            String describeWithBullet = "<html><b>" + describeActiveLinks(parents, parentWord, false, manager) + "</b></html>";

            // The explanation depends on the mode. The copy alternative is mentioned only when
            // exactly one document has active parents.
            String editManagemnetExplan = "";
            if(annotationsOnly) {
                editManagemnetExplan = "<html>If you modify annotations and save your changes, you must choose whether to keep the link(s) to" +
                        "<br>the parent active, or deactivate the link(s)" + (singleDoc ? ", or save your changes to a copy" : "") + ".<br><br>" +
                "Note that in some cases annotation changes may be lost if you keep an active link to the " + parentWord + ". " + ActiveLinksHelp.createHelpLink("Details") + "</html>";
            } else {
                editManagemnetExplan = "<html>If you make non-annotation edits and save your changes, you will need to " + (singleDoc ? "either " : "") + " deactivate" +
                        "<br>the link(s)" + (singleDoc ? " or save your changes to a copy" : "") + ".<br><br>" +
                "Note: Annotations may be added, deleted, or edited without deactivating" +
                "<br>links to parent documents. " + ActiveLinksHelp.createHelpLink("Details") + "</html>";
            }

            final ActivateLinkSaveBehaviourOptionValue continueEditingOption = new ActivateLinkSaveBehaviourOptionValue("continueEditing", annotationsOnly ? continueAnnotationEditingLabel : continueEditingLabel) {
                @Override
                AnnotatedPluginDocument.ActiveLinkSaveBehaviour getSaveBehaviour() {
                    return AnnotatedPluginDocument.ActiveLinkSaveBehaviour.DoNotPropagateChangesButKeepActive;
                }
            };

            // Passing the mode as title gives each mode its own don't-show-again key.
            AnnotatedPluginDocument.ActiveLinkSaveBehaviour editDecision = ActiveLinkSaveBehaviourOptions.showBehaviourDialog(parentWord, describeWithBullet, editManagemnetExplan, annotationsOnly ? "AnnotationsOnly" : "FullEdit", Collections.singletonList(continueEditingOption), parents);
            // A non-null result means Continue was chosen, which sets canSave to false.
            canSave = editDecision == null;
            if(!canSave) {
                if(annotationsOnly) {
                    annotationEditChosen = true;
                }
                else {
                    fullEditChosen = true;
                }
                manager.changeTracker.post(new EditModeChangedEvent(annotationsOnly));
            }

            return canSave;
        }
        return false;
    }

    /**
     * Re-posts the remembered mode. Full edit wins when both flags are set, because
     * annotationsOnly is derived from fullEditChosen alone. Nothing is posted if no mode was
     * chosen.
     */
    public void applyStoredDecision() {
        boolean annotationsOnly = !fullEditChosen;
        if(fullEditChosen || annotationEditChosen) {
            manager.changeTracker.post(new EditModeChangedEvent(annotationsOnly));
        }
    }

    /**
     * Stores a mode without a dialog or event; isEditDecided, applyStoredDecision and later
     * prompts then see it.
     */
    public void recordDecision(boolean annotationsOnly) {
        if(annotationsOnly) {
            annotationEditChosen = true;
        }
        else {
            fullEditChosen = true;
        }
    }

    /**
     * Tri-state result. It is null when the user cancels the check, and false when fewer than two
     * documents have active descendant or parent links. Otherwise it is true only when some, but
     * not all, linked documents own a changed sequence. For example, three linked documents with
     * one changed gives true; three linked with all changed gives false; none changed gives false.
     */
    public Boolean hasPartiallyLinkedDescendants() {
        final LinkedHashSet<AnnotatedPluginDocument> selectedDocs = new LinkedHashSet<AnnotatedPluginDocument>(Arrays.asList(manager.getDocuments()));

        // Runs under a cancellable delay dialog. Both checks are enabled, so a document counts if
        // it has an active link in either direction.
        List<AnnotatedPluginDocument> linkedDocuments = DelayDialog.executeTask(manager.getComponent(), "Checking for actively linked descendants",
                listener -> collectLinkedDocuments(manager, selectedDocs, true, true, listener), true);

        if(linkedDocuments == null) {
            return null;
        }

        if(linkedDocuments.size() < 2) {
            return false;
        }

        Set<AnnotatedPluginDocument> parents = getDocumentsFromList(linkedDocuments);

        // noParentLinks is true when at least one linked document owns no changed sequence.
        boolean someParentLinks = parents.size() >= 1;
        boolean noParentLinks = parents.size() < linkedDocuments.size();

        return someParentLinks && noParentLinks;
    }

    /**
     * Never null, because cancellation is checked only while walking descendants.
     */
    private static List<AnnotatedPluginDocument> getDocumentsWithActiveParentLinks(SequenceViewerManager manager, Set<AnnotatedPluginDocument> selectedDocs) {
        return collectLinkedDocuments(manager, selectedDocs, false, true, ProgressListener.EMPTY);
    }

    private static List<AnnotatedPluginDocument> getDocumentsWithActiveDescendantLinks(SequenceViewerManager manager, Set<AnnotatedPluginDocument> selectedDocs) {
        return collectLinkedDocuments(manager, selectedDocs, true, false, ProgressListener.EMPTY);
    }

    /**
     * Collects the manager's documents that have active links to descendants and/or parents,
     * optionally limited to a subset of the documents. Returns null if cancelled.
     */
    private static List<AnnotatedPluginDocument> collectLinkedDocuments(SequenceViewerManager manager, Set<AnnotatedPluginDocument> limitedSet, boolean checkDescendants, boolean checkParents, ProgressListener progress) {
        // The LinkedHashSet keeps manager order and stores a document once even when both the
        // descendant and parent checks match.
        Set<AnnotatedPluginDocument> linkedDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        // One progress subtask per viewer document. Skipped documents still use up theirs, since
        // beginSubtask runs before the filter.
        CompositeProgressListener progress2 = new CompositeProgressListener(progress, manager.getDocuments().length);
        for(AnnotatedPluginDocument doc : manager.getDocuments()) {
            progress2.beginSubtask();
            // A null limitedSet means every document is checked.
            if(limitedSet != null && !limitedSet.contains(doc)) {
                continue;
            }
            if(checkDescendants) {
                List<URN> descendants = doc.getDescendantOperationRecords();

                // Each descendant operation record gets its own sub-subtask. Cancellation is
                // polled only here, and it returns null.
                CompositeProgressListener progress3 = new CompositeProgressListener(progress2, descendants.size());
                for(URN urn : descendants) {
                    progress3.beginSubtask();
                    if(progress3.isCanceled()) {
                        return null;
                    }
                    // The helper only resolves the URN to an operation record. The first record
                    // with any active link marks the document and ends the scan.
                    OperationRecordDocument opRecord = getParentOperationRecord(urn);
                    if(opRecord != null && opRecord.hasAnyActiveLinks()) {
                        linkedDocuments.add(doc);
                        break;
                    }
                }
            }
            if(checkParents) {
                if(hasActiveParentLink(doc)) {
                    linkedDocuments.add(doc);
                }
            }
        }
        return new ArrayList<AnnotatedPluginDocument>(linkedDocuments);
    }

    /**
     * A document is actively linked to its parent when the parent operation record lists the
     * document's URN among its active outputs. No record means false.
     */
    public static boolean hasActiveParentLink(AnnotatedPluginDocument doc) {
        OperationRecordDocument parent = getParentOperationRecord(doc.getParentOperationRecord());
        return parent != null && parent.getActiveOutputDocuments().contains(doc.getURN());
    }

    /**
     * Resolves a URN to its operation record document. The result is null for a null URN, for an
     * unknown document, or for a document whose content getDocumentOrNull does not supply.
     */
    private static OperationRecordDocument getParentOperationRecord(URN urn) {
        if (urn != null) {
            AnnotatedPluginDocument parentDoc = DocumentUtilities.getDocumentByURN(urn);
            if (parentDoc != null) {
                return (OperationRecordDocument) parentDoc.getDocumentOrNull();
            }
        }
        return null;
    }

}
