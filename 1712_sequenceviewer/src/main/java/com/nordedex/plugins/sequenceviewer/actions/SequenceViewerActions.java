/*
 * Builds the actions a sequence viewer offers (clipboard, editing, undo and redo, navigation,
 * zoom, annotation, extraction and plugin document operations) and keeps their enabled and
 * selected states in step with the viewer. Most actions are created once, as instance fields or in
 * the constructor, and handed out through the ActionProvider, which sorts them into standard
 * slots, a list of other actions and a list of external actions. updateActionStates re-reads the
 * selection model, editor, navigation and document state to enable or disable them, and
 * registerRefreshListener queues that same refresh on the viewer's update queue. showPopupMenu
 * builds a fresh context menu on every call, after first selecting the sequence under the mouse if
 * it is not already selected. The annotation-generator and plugin-operation submenus are built
 * lazily and cached, and a document operation runs on a background thread behind a progress frame.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyActions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGeneratorActions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSet;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.ZoomController;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEditor;
import com.nordedex.plugins.sequenceviewer.editing.SetReferenceSequenceEdit;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionActions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionHandler;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceLabelRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.SequenceNameFields;
import com.nordedex.utilities.ClipboardUtilities;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.FastaFormatter;

/**
 * Contains the actions for the {@link com.nordedex.plugins.sequenceviewer.SequenceViewerContext}
 */
public final class SequenceViewerActions {
    /**
     * Viewer whose editor, selection, navigation, zoom and settings every action below reads or
     * drives.
     */
    private SequenceViewerContext sequenceViewer;
    /**
     * Selection model shared with the extraction handler; the copy, cut, select-all and
     * enable-state logic query it directly.
     */
    private SelectionModel selectionModel;
    /**
     * Source of the generator actions; each call to getAnnotateAndPredictMenu or
     * getPrimerDesignMenu asks it for a fresh set.
     */
    public AnnotationGeneratorActions annotationHandler; //created in constructor
    /**
     * Gates the primer design submenu in getOtherActions; it starts false, so that submenu is left
     * out until setActionsEnabled(true) is called.
     */
    private boolean actionsEnabled = false;
    /**
     * Stays null until one of the two generator submenus is built; each build replaces it with the
     * list just created, and refreshCheckedState skips it while it is null.
     */
    private List<AnnotationGeneratorActions.GeneratorAction> generatorActions;
    /**
     * Assigned in the constructor rather than at declaration; updateActionStates enables the six
     * agreement actions only for alignments and the last three only for nucleotide or editable
     * single-sequence content.
     */
    private GeneiousAction nextAgreementAction, previousAgreementAction, nextAgreementSkippingGapsAction,
            previousAgreementSkippingGapsAction, nextAgreementWrappingAction, previousAgreementWrappingAction, extractionAction,
            extractionRegionAction, extractionSelectionAction, convertRnaDnaAction, changeNumberingAction,
            goToResidueAction;
    /**
     * Built from the same viewer and selection model passed to the constructor, so extraction
     * works on the same selection the copy actions read.
     */
    public final ExtractionHandler extractionHandler;

    /**
     * Java runs the field initializers below before this body, so saveAction and the other
     * field-declared actions already exist when the constructor touches them.
     */
    public SequenceViewerActions(SequenceViewerContext sequenceViewer, SelectionModel selectionModel) {
        extractionHandler = new ExtractionHandler(sequenceViewer, selectionModel);

        this.sequenceViewer = sequenceViewer;
        this.selectionModel = selectionModel;
        annotationHandler = new AnnotationGeneratorActions(sequenceViewer);

        // save not enabled by default
        saveAction.setEnabled(false);

        // The six variants share one class and differ only in their three boolean flags; the
        // second flag alone separates each next/previous pair.
        nextAgreementAction = new GoToNextAgreement(sequenceViewer, false, false, false);
        previousAgreementAction = new GoToNextAgreement(sequenceViewer, true, false, false);
        nextAgreementSkippingGapsAction = new GoToNextAgreement(sequenceViewer, false, true, false);
        previousAgreementSkippingGapsAction = new GoToNextAgreement(sequenceViewer, true, true, false);
        nextAgreementWrappingAction = new GoToNextAgreement(sequenceViewer, false, false, true);
        previousAgreementWrappingAction = new GoToNextAgreement(sequenceViewer, true, false, true);

        // The three extraction actions come from factory methods on ExtractionActions and are
        // added to both the other-actions and the external-actions lists.
        extractionAction = ExtractionActions.createExtractAction(sequenceViewer);
        extractionSelectionAction = ExtractionActions.createExtractSelectionAction(sequenceViewer);
        extractionRegionAction = ExtractionActions.createExtractRegionAction(sequenceViewer);

        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(sequenceViewer);
        changeNumberingAction = new ChangeNumberingAction(sequenceViewer);
        goToResidueAction = new GoToResidueAction(sequenceViewer);
    }

    public void dispose() {
    }

    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Used to set whether some of the more 'advanced' actions are enabled.
     *
     * @param enabled whether to enable the actions
     */
    public void setActionsEnabled(boolean enabled) {
        // Returning on an unchanged value keeps listeners from rebuilding their action lists when
        // nothing has changed.
        if (actionsEnabled == enabled) {
            return;
        }
        this.actionsEnabled = enabled;
        // Listeners added through the ActionProvider are told to re-query the action lists, which
        // is how the primer design submenu appears or disappears.
        actionsChangedListeners.fire();
    }

    /**
     * The getters read the action fields at call time, so it does not matter that most of those
     * fields are declared further down the class.
     */
    ActionProvider actionProvider = new ActionProvider() {
        public GeneiousAction getCopyAction() {
            return copyResiduesAction;
        }

        public GeneiousAction getSelectAllAction() {
            return selectAllAction;
        }

        public GeneiousAction getPasteAction() {
            return pasteAction;
        }

        public GeneiousAction getCutAction() {
            return cutAction;
        }

        public GeneiousAction getDeleteAction() {
            return deleteResiduesAction;
        }

        public GeneiousAction getUndoAction() {
            return undoAction;
        }

        public GeneiousAction getRedoAction() {
            return redoAction;
        }

        public GeneiousAction getBackAction() {
            return backAction;
        }

        public GeneiousAction getForwardAction() {
            return forwardAction;
        }

        public GeneiousAction getSaveAction() {
            return saveAction;
        }

        // A new list is built on every call, so callers never share or modify a cached list.
        public List<GeneiousAction> getOtherActions() {
            List<GeneiousAction> result = new ArrayList<GeneiousAction>();

            result.add(extractionAction);
            result.add(extractionSelectionAction);
            result.add(extractionRegionAction);

            result.add(new GeneiousAction.Divider());
            result.add(allowEditingAction);
            result.add(addEditAnnotationAction);
            result.add(getAnnotateAndPredictMenu());
            // Primer design is offered only when advanced actions have been enabled and the viewer
            // shows nucleotides.
            if(actionsEnabled && sequenceViewer.isNucleotide()) {
                result.add(getPrimerDesignMenu());
            }

            result.add(new GeneiousAction.Divider());

            // The check mark is re-synced from the editor and every enable flag is refreshed
            // before the list is returned, so callers receive current states.
            allowEditingAction.setSelected(sequenceViewer.editor.isEditingAllowed());
            updateActionStates();
            return result;
        }

        public List<GeneiousAction> getExternalActions() {
            List<GeneiousAction> result = new ArrayList<GeneiousAction>();
            result.add(goToResidueAction);
            // Renaming after adding is fine because the list holds the same action object; the
            // label says Base for nucleotides and Residue otherwise.
            goToResidueAction.setName("Go To " + (sequenceViewer.isNucleotide() ? "Base..." : "Residue..."));

            result.add(nextAgreementAction);
            result.add(previousAgreementAction);
            result.add(nextAgreementSkippingGapsAction);
            result.add(previousAgreementSkippingGapsAction);
            result.add(nextAgreementWrappingAction);
            result.add(previousAgreementWrappingAction);
            result.add(extractionAction);
            result.add(extractionSelectionAction);
            result.add(extractionRegionAction);
            result.add(convertRnaDnaAction);
            result.add(changeNumberingAction);
            result.add(zoomInAction);
            result.add(zoomOutAction);
            result.add(zoomOutFullAction);
            result.add(zoomIn100Action);
            result.add(zoomToSelectionAction);
            // This list holds whatever set the most recent submenu build produced, so it depends
            // on one of those menus having been built first.
            result.addAll(generatorActions);
            // A separate toggle that forwards to allowEditingAction, kept off the main toolbar, so
            // external hosts get the same behaviour without sharing the toolbar placement.
            result.add(new GeneiousAction.ToggleAction(allowEditingAction) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    allowEditingAction.setSelected(selected);
                    allowEditingAction.actionToggled(e, selected);
                }
            }.setInMainToolbar(false));
            result.add(addEditAnnotationPopupAction);
            result.add(sequenceViewer.extraActions.firstExternalAction);
            result.add(sequenceViewer.extraActions.secondExternalAction);

            // A non-alignment gets the circular toggle; an alignment that is not a contig gets the
            // free-end-gaps toggle; a contig gets neither.
            if (!sequenceViewer.isAlignment()) {
                result.add(getCircularAction());
            }
            else if (!sequenceViewer.isContig()) {
                result.add(getFreeEndGapsAction());
            }

            return result;
        }

        public void addActionsChangedListener(SimpleListener listener) {
            actionsChangedListeners.add(listener);
        }

        public void removeActionsChangedListener(SimpleListener listener) {
            actionsChangedListeners.remove(listener);
        }
    };

    /**
     * Clipboard text goes to the editor unchanged; updateActionStates enables this action only
     * while editing is allowed.
     */
    private GeneiousAction pasteAction = new GeneiousAction("Paste residues") {
        public void actionPerformed(ActionEvent e) {
            String text = ClipboardUtilities.getText();
            sequenceViewer.editor.paste(text);
        }
    };

    private GeneiousAction undoAction = new GeneiousAction("Undo") {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.editor.undo();
        }
    };

    private GeneiousAction redoAction = new GeneiousAction("Redo") {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.editor.redo();
        }
    };

    /**
     * Copy happens before the delete, and a null text aborts first, so residues are only removed
     * once their text has reached the clipboard.
     */
    private GeneiousAction cutAction = new GeneiousAction("Cut residues") {
        public void actionPerformed(ActionEvent e) {
            if (!sequenceViewer.selection.hasSelection()) {
                return;
            }
            String text = selectionModel.getSelectedText(false, true);
            if (text == null) return;
            ClipboardUtilities.setText(text);
            sequenceViewer.editor.deleteSelection(false);
        }
    };

    private GeneiousAction deleteResiduesAction = new GeneiousAction("Delete Residues") {
        public void actionPerformed(ActionEvent e) {
            if (!sequenceViewer.selection.hasSelection()) {
                return;
            }

            sequenceViewer.editor.deleteSelection(false);
        }
    };

    /**
     * With a known residue and sequence the copy is FASTA built from the sequence and the
     * annotation at that spot; otherwise plain selected text is copied.
     */
    private GeneiousAction copyResiduesAction = new GeneiousAction("Copy Residues") {
        public void actionPerformed(ActionEvent e) {
            int seqIndex;
            int basePos = selectionModel.getSelectedResidue();
            seqIndex = selectionModel.getSelectedSequence();
            // For example residue 12 on sequence 0 takes the FASTA path, while a residue of -1
            // falls through to the plain-text copy.
            if (basePos >= 0 && seqIndex >= -1) {
                EditableAnnotation metaData = sequenceViewer.annotationModel.getAnnotationAt(seqIndex, basePos);
                SequenceDocument sequenceDocument = sequenceViewer.getDisplayedSequence(seqIndex);
                // A missing displayed sequence makes the copy do nothing, leaving the clipboard
                // unchanged.
                if (sequenceDocument == null) {
                    return;
                }
                String fastaSequence = FastaFormatter.format(sequenceDocument, metaData);
                ClipboardUtilities.setText(fastaSequence);
            } else {
                // don't know what sequence we have selected so just copy without the fasta header.
                ClipboardUtilities.setText(selectionModel.getSelectedText(false,true));
            }

        }
    };

    /**
     * Differs from the residue copy only in the first flag passed to getSelectedText; the popup
     * offers it only when more than one sequence is shown.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        public void actionPerformed(ActionEvent e) {
            ClipboardUtilities.setText(selectionModel.getSelectedText(true, true));
        }
    };

    /**
     * Saves through the editor and then notifies the viewer's save listener; its enabled state
     * mirrors hasUnsavedChanges, and confirmUnsavedChanges also calls it directly with a null
     * event.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to the sequences to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.editor.save();
            sequenceViewer.saveListener.documentSaved();
        }
    }.setInMainToolbar(true);

    /**
     * Masks the event modifiers, so SHIFT_MASK combined with CTRL_MASK still counts as shift down.
     */
    private static boolean isShiftDown(ActionEvent e) {
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Editing is turned on or off from the action's own selected state, after the editor confirms
     * the documents can be made editable.
     */
    private GeneiousAction.ToggleAction allowEditingAction = new GeneiousAction.ToggleAction(allowEditingOptions) {
        public void actionToggled(ActionEvent e, boolean selected) {
            // When the documents cannot be made editable the check mark is cleared so the toggle
            // does not show editing as on.
            if (!sequenceViewer.editor.ensureEditable()) {
                allowEditingAction.setSelected(false);
                return;
            }
            sequenceViewer.editor.setEditingAllowed(allowEditingAction.isSelected());
            // The state refresh is queued, not run inline; the edit state and view are then
            // updated so the viewer reflects the new editing mode.
            registerRefreshListener();
            sequenceViewer.updateEditState();
            sequenceViewer.refreshView();
        }
    };

    /**
     * A selected editable annotation is opened for editing; otherwise a new annotation is added,
     * passing along whether shift was held.
     */
    private NordedexAction addEditAnnotationAction = new NordedexAction(addEditAnnotationOptions) {
        public void actionDone(ActionEvent e) {
            EditableAnnotation annotation = sequenceViewer.selection.getSelectedAnnotation();
            if (annotation != null && annotation.isEditable()) {
                sequenceViewer.annotationEditor.editAnnotation(annotation);
            } else {
                sequenceViewer.annotationEditor.addAnnotation(isShiftDown(e));
            }
        }

    };

    /**
     * Shares the combined action's options and forwards to it, but stays off the main toolbar so
     * it can appear elsewhere without a duplicate toolbar button.
     */
    private GeneiousAction addEditAnnotationPopupAction = new GeneiousAction(addEditAnnotationAction) {
        public void actionPerformed(ActionEvent e) {
            addEditAnnotationAction.actionPerformed(e);
        }
    }.setInMainToolbar(false);

    /**
     * Edits the selected annotation without checking it here; the popup and updateActionStates
     * enable it only when an annotation is selected and not locked.
     */
    private NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcon).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            EditableAnnotation annotation = sequenceViewer.selection.getSelectedAnnotation();
            sequenceViewer.annotationEditor.editAnnotation(annotation);
        }
    };
    /**
     * Enabled in the popup only when there is a residue selection to annotate.
     */
    private NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcon).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            sequenceViewer.annotationEditor.addAnnotation(isShiftDown(e));
        }
    };

    /**
     * Removes only the annotation, not its residues; enabled whenever an annotation is selected.
     */
    private NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            sequenceViewer.editor.deleteAnnotations(SequenceEditor.DeleteAnnotationAction.DeleteAnnotationOnly);
        }
    };

    /**
     * The popup renames it to the selected annotation's type name, for example Delete all CDS for
     * a CDS annotation.
     */
    private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            sequenceViewer.editor.deleteAnnotationsOfSelectedType();
        }
    };

    /**
     * Has an empty name and only a tooltip; enabled from the navigation history in
     * updateActionStates, as is forward.
     */
    private GeneiousAction backAction = new GeneiousAction("", "Go back") {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.navigation.goBack();
        }
    }.setInMainToolbar(true);
    private GeneiousAction forwardAction = new GeneiousAction("", "Go forward") {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.navigation.goForward();
        }
    }.setInMainToolbar(true);
    /**
     * Passing false steps one zoom level; the true variants are used by the actions labelled Zoom
     * in to 100% and Zoom out to full view.
     */
    private GeneiousAction zoomInAction = new GeneiousAction(zoomInOptions) {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.zoom.zoomIn(false);
        }
    };
    private GeneiousAction zoomOutAction = new GeneiousAction(zoomOutOptions) {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.zoom.zoomOut(false);
        }
    };
    private GeneiousAction zoomIn100Action = new GeneiousAction(zoomIn100Options) {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.zoom.zoomIn(true);
        }
    };
    private GeneiousAction zoomOutFullAction = new GeneiousAction(zoomOutFullOptions) {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.zoom.zoomOut(true);
        }
    };
    /**
     * Public so other components can trigger it; it allows any zoom level the controller can reach
     * for the selection.
     */
    public GeneiousAction zoomToSelectionAction = new GeneiousAction(zoomToSelectionOptions) {
        public void actionPerformed(ActionEvent e) {
            sequenceViewer.zoom.zoomToSelection(ZoomController.AllowedZoom.ANY);
        }
    };

    private GeneiousAction selectAllAction = new GeneiousAction("Select All") {
        public void actionPerformed(ActionEvent e) {
            selectionModel.selectAll();
        }
    };

    /**
     * Enabled only while an annotation is selected; copies that annotation's properties as text.
     */
    private Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        public void actionPerformed(ActionEvent e) {
            String text = selectionModel.getAnnotationProperties();
            ClipboardUtilities.setText(text);
        }
    };

    /**
     * Remembers the last popup built so isPopupShowing can report on it; it stays null until the
     * first popup is shown.
     */
    private JPopupMenu popupMenu = null;

    /**
     * A new popup is assembled on every call, with items chosen from the sequence under the mouse,
     * the current selection and whether the content is an alignment.
     */
    public void showPopupMenu(Point p, int mouseOverSequenceIndex) {
        // Indices below the viewer's first sequence index do not point at a real sequence, and the
        // copy and export items are disabled for them.
        boolean clickedOnActualSequence = mouseOverSequenceIndex >= sequenceViewer.getFirstSequenceIndex();

        JPopupMenu popup = new GPopupMenu();

        selectionModel.configureSelection(false, false);

        // If the mouse over an unselected sequence select it and make that the region we are copying.
        boolean mouseSequenceWasSelected = false;

        // The sequence under the mouse counts as selected either through a sequence selection or
        // through any selection index on it.
        if (selectionModel.hasSelection() && selectionModel.isSequenceSelected(mouseOverSequenceIndex)) {
            mouseSequenceWasSelected = true;
        }
        else if (selectionModel.getSelectionIndex(mouseOverSequenceIndex) >= 0) {
            mouseSequenceWasSelected = true;
        }
        if (!mouseSequenceWasSelected) {
            // Right-clicking an unselected sequence selects it, so the copy and export items act
            // on what was clicked.
            selectionModel.selectSequence(mouseOverSequenceIndex);
        }
        // Enable states are refreshed after the possible selection change so the shared actions
        // match the new selection.
        updateActionStates();

        // Copy
        JMenuItem copyItem = new JMenuItem(copyResiduesAction);
        JMenuItem copyItemNames = new JMenuItem(copyNamesAndResiduesAction);

        // Export
        JMenuItem exportAction = new JMenuItem(extractionAction);
        JMenuItem exportActionSelection = new JMenuItem(extractionSelectionAction);
        JMenuItem exportRegionAction = new JMenuItem(this.extractionRegionAction);

        // Only these menu items are disabled, not the shared actions, so toolbar and menu copies
        // of the same actions keep their state.
        if (!clickedOnActualSequence) {
            copyItem.setEnabled(false);
            copyItemNames.setEnabled(false);

            exportAction.setEnabled(false);
            exportActionSelection.setEnabled(false);
            exportRegionAction.setEnabled(false);
        }

        popup.add(copyItem);
        if (sequenceViewer.getSequenceCount() > 1) {
            popup.add(copyItemNames);
        }
        
        String rN = sequenceViewer.getResidueTypeTitle();

        // Rebuilt on every popup so its label uses the current residue type; when editing is off
        // it explains why instead of deleting.
        GeneiousAction deleteSelectedResiduesAction = new GeneiousAction("Delete Selected " + rN) {
            public void actionPerformed(ActionEvent e) {
                if(!sequenceViewer.editor.isEditingAllowed()) {
                    Dialogs.showMessageDialog("You need to turn on \"Allow Editing\" to delete " + sequenceViewer.getResidueTypeDescription());
                    return;
                }
                if (!sequenceViewer.selection.hasSelection()) {
                    return;
                }
                sequenceViewer.editor.deleteSelectedResidues(false);
            }
        };
        deleteSelectedResiduesAction.setEnabled(sequenceViewer.selection.hasSelection());

        popup.add(new JMenuItem(deleteSelectedResiduesAction));
        popup.addSeparator();
        JMenu annotationMenu = new JMenu("Annotation");
        // The annotation submenu is disabled for mouse indices below -1.
        annotationMenu.setEnabled(mouseOverSequenceIndex >= -1);
        annotationMenu.add(new JMenuItem(copyPropertiesAction));
        EditableAnnotation annotation = sequenceViewer.selection.getSelectedAnnotation();

        // Enable states follow the selected annotation: edit needs it unlocked, both deletes just
        // need one, and add needs a residue selection.
        editAnnotationAction.setEnabled(annotation != null && !annotation.isLocked());
        deleteAnnotationAction.setEnabled(annotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(annotation != null);
        addAnnotationAction.setEnabled(selectionModel.hasResidueSelection(false));
        // Edit replaces Add in the submenu whenever an annotation is selected, so only one of the
        // two appears.
        if(annotation != null) {
            annotationMenu.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
        } else {
            annotationMenu.add(new ProOnlyComponents.MenuItem(addAnnotationAction));
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));
        if(annotation != null) {
            deleteAnnotationsOfTypeAction.setName("Delete all " + annotation.getTypeName());
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));
        // The copy-annotation actions appear only over a real sequence when the viewer has
        // original sequences to copy to.
        if(clickedOnActualSequence && sequenceViewer.hasOriginalSequences()) {
            annotationMenu.addSeparator();
            annotationMenu.add(AnnotationCopyActions.createAction(sequenceViewer, AnnotationCopyActions.CopyAnnotations.SingleAnnotation, annotation, mouseOverSequenceIndex));
            annotationMenu.add(AnnotationCopyActions.createAction(sequenceViewer, AnnotationCopyActions.CopyAnnotations.AllAnnotationsOfSameType, annotation, mouseOverSequenceIndex));
            annotationMenu.add(AnnotationCopyActions.createAction(sequenceViewer, AnnotationCopyActions.CopyAnnotations.AllAnnotations, annotation, mouseOverSequenceIndex));
        }

        popup.add(annotationMenu);

        // A selected annotation gets a submenu of its own display options, titled with the
        // annotation name.
        if(annotation != null) {
            AnnotationSet.AnnotationOptions annotationOptions = annotation.getOptions();
            String annotationName = annotationOptions.name;
            JMenu colorSchemeMenu = new JMenu(annotationName + " Options");

            sequenceViewer.settings.annotationSettings.addToMenu(colorSchemeMenu, annotationOptions);
            popup.add(colorSchemeMenu);
        }

        // Filtering is offered only when there is more than one sequence to filter.
        if (sequenceViewer.getSequenceCount() > 1) {
            GeneiousAction filterSubmenu = sequenceViewer.filter.getFilterMenu();
            popup.add(filterSubmenu);
        }

        popup.addSeparator();
        popup.add(exportAction);
        popup.add(exportActionSelection);
        popup.add(exportRegionAction);

        // Add action for allowing the user to change the reference sequence.
        if (sequenceViewer.isAlignment()) {

            popup.addSeparator();

            // Copied into a final local so the anonymous toggle below can capture it.
            final int MOUSE_OVER_SELECTED_SEQUENCE = mouseOverSequenceIndex;
            // Add the set as the reference sequence action.
            GeneiousAction.ToggleAction isReference = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence", "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    int sequence = MOUSE_OVER_SELECTED_SEQUENCE;
                    // Choosing the sequence that is already the reference passes -1, which clears
                    // the reference instead of setting it again.
                    if (sequenceViewer.referenceSequence.isReference(MOUSE_OVER_SELECTED_SEQUENCE)) {
                        sequence = -1;
                    }
                    // The editable check is made only when there is an edited document; a declined
                    // check cancels the change.
                    if (sequenceViewer.getEditedDocument() != null && !sequenceViewer.editor.ensureEditable()) {
                        return;
                    }

                    sequenceViewer.editor.applyEdit(new SetReferenceSequenceEdit(sequence));
                }
            };
            isReference.setSelected(sequenceViewer.referenceSequence.isReference(MOUSE_OVER_SELECTED_SEQUENCE));
            // Shown checked when the clicked sequence is the reference, and disabled for negative
            // indices.
            isReference.setEnabled(MOUSE_OVER_SELECTED_SEQUENCE >= 0);
            popup.add(isReference.asMenuItem());
        }

        if (sequenceViewer.isAlignment()) {
            popup.addSeparator();
            // Only selected sequences that have a referenced sequence are collected, so the action
            // never tries to open nothing.
            final List<Integer> selectedSequences = new ArrayList<Integer>();
            for (Integer index : sequenceViewer.selection.getSelectionState().getSelectedSequenceIndices()) {
                // only enable the sequences with  reference sequences
                if (sequenceViewer.getReferencedSequence(index) != null) {
                    selectedSequences.add(index);
                }
            }

            String menuLabel = "Go to Referenced Sequence";
            // One sequence gives Go to Referenced Sequence, two or more give Go to Referenced
            // Sequences; with none the item is disabled.
            if (selectedSequences.size() > 1) {
                menuLabel += "s";
            }

            GeneiousAction goToReferenced = new GeneiousAction(menuLabel, "", SequenceLabelRenderer.referenceIcon) {
                public void actionPerformed(ActionEvent e) {
                    sequenceViewer.goToReferencedSequences(selectedSequences, false);
                }
            };
            goToReferenced.setEnabled(selectedSequences.size() > 0);
            popup.add(goToReferenced);

            // The mate item is added only when the alignment contains paired reads at all.
            if (sequenceViewer.pairedReads.hasAnyPairedReads()) {
                popup.add(getPairedMateAction(mouseOverSequenceIndex));
            }
        }

        // Edit actions are offered only for the label fields the viewer currently shows, and only
        // over a sequence index of 0 or more.
        if((Boolean)sequenceViewer.settings.labelSettings.showNameOption.getValue() && mouseOverSequenceIndex >= 0) {
            popup.add(getEditFieldAction(mouseOverSequenceIndex, sequenceViewer.nameFields.getNameField()));
        }

        if((Boolean)sequenceViewer.settings.labelSettings.showFieldOption.getValue() && mouseOverSequenceIndex >= 0) {
            popup.add(getEditFieldAction(mouseOverSequenceIndex, (SequenceNameFields.NameField)sequenceViewer.settings.labelSettings.fieldOption.getValue()));
        }

        if(mouseOverSequenceIndex >= 0) {
            popup.add(getCircularAction().asMenuItem());
        }

        if (sequenceViewer.isAlignment()) {
            popup.addSeparator();
            // -2 is passed as the target both when asking how sequences would be deleted and when
            // removing them.
            final int all = -2;
            SequenceEditor.DeleteSequences howDeletingSequences = sequenceViewer.editor.getDeleteSequences(all);
            int count = selectionModel.getSelectedSequenceCount();
            // For example three selected sequences give Remove 3 Sequences; one gives Remove
            // Sequence.
            String text = count > 1 ? "Remove " + count + " Sequences"  : "Remove Sequence";
            NordedexAction removeSequences = new NordedexAction(new NordedexActionOptions(text, text, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0)) {
                public void actionDone(ActionEvent e) {
                    sequenceViewer.editor.removeSequences(all);
                }
            };
            // Disabled when the editor reports that no sequences can be deleted.
            removeSequences.setEnabled(howDeletingSequences != SequenceEditor.DeleteSequences.None);
            popup.add(new ProOnlyComponents.MenuItem(removeSequences));
        }

        // Stored before showing so isPopupShowing reflects this popup once it is visible.
        popupMenu = popup;
        popup.show(sequenceViewer.component, (int)p.getX(), (int)p.getY());
    }

    /**
     * Loaded once for the class and shared by every paired-mate action.
     */
    private static final Icons leftPairIcon = IconUtilities.getIcons("leftPair.png");
    
    /**
     * Selects exactly the mate sequence, as a one-sequence region, when run.
     */
    private GeneiousAction getPairedMateAction(final int seqIndex) {
        GeneiousAction pairedMateAction = new GeneiousAction("Go to paired mate", "Go to the mate pair of this read", leftPairIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int mateIndex = sequenceViewer.pairedReads.getMateIndex(seqIndex);
                SelectedRegion region = sequenceViewer.selection.createSequenceRegion(mateIndex, mateIndex);
                sequenceViewer.selection.setSelectionState(new SequenceViewerSelectionState(region), true, true);
            }
        };
        // Enabled only for a real read that has a mate, both indices being 0 or more.
        pairedMateAction.setEnabled(seqIndex >= 0 && sequenceViewer.pairedReads.getMateIndex(seqIndex) >= 0);
        return pairedMateAction;
    }

    /**
     * Builds a popup action that edits one label field of one sequence, running edit checks before
     * showing a text dialog.
     */
    private GeneiousAction getEditFieldAction(final int seqIndex, final SequenceNameFields.NameField field) {
        final boolean isName = field == sequenceViewer.nameFields.getNameField();
        final boolean isFileName = field == sequenceViewer.nameFields.getFileNameField();
        final String name = field.getLabel();
        // Fields other than the name are edited in the original sequence when the viewer has
        // originals, and the label says so.
        final boolean isInOriginal = !isName && sequenceViewer.hasOriginalSequences();
        GeneiousAction editNameAction = new GeneiousAction("Edit " + name + (isInOriginal ? " in original sequence" : ""), "",  StandardIcons.addNote.getIcons()){
            @Override
            public void actionPerformed(ActionEvent e) {
                // Editing is refused outright while reference gaps are hidden; otherwise the
                // reference sequence goes through a confirmation and other sequences through the
                // editable check.
                if(sequenceViewer.layoutSettings.isHidingReferenceGaps()) {
                    String msg = "Sorry, but you can't edit "+name.toLowerCase()+" when hiding gaps in the " +
                            "alignment reference sequence. Try turning that setting off first under the " +
                            "\"Advanced/Layout\" settings.";
                    Dialogs.showMessageDialog(msg, "Can't Edit " + name);
                    return;
                }
                else if (sequenceViewer.referenceSequence.hasReference() && sequenceViewer.referenceSequence.getIndex() == seqIndex) {
                    if (!sequenceViewer.editor.confirmEditing(false, false, true, true, false)) {
                        return;
                    }
                }
                else if (!sequenceViewer.editor.ensureEditable()) {
                    return;
                }

                // A null field value shows as an empty string, so an empty field can still be
                // filled in.
                Object originalValue = sequenceViewer.nameFields.getFieldValue(seqIndex, field);
                String currentValueString = originalValue == null ? "" : originalValue.toString();
                String value = Dialogs.showTextFieldDialog(name + ": ", currentValueString, "Edit " + name, sequenceViewer.component);
                // An empty name is rejected; a null result or unchanged text makes no edit at all.
                if(isName && "".equals(value)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                if (value != null && !currentValueString.equals(value)) {
                    // When the alignment requires unique names, every other sequence's name is
                    // compared, and a match stops the rename with a message.
                    if (isName && sequenceViewer.isAlignment() && sequenceViewer.alignment.requiresUniqueNames()) {
                        for (int i = 0; i < sequenceViewer.getSequenceCount(); i++) {
                            if (i == seqIndex) continue;
                            Object srcValue = sequenceViewer.nameFields.getName(i);
                            if (srcValue.equals(value)) {
                                Dialogs.showMessageDialog("There is already a sequence in this alignment called " + value);
                                return;
                            }
                        }
                    }
                    sequenceViewer.editor.setFieldValue(seqIndex, field.getName(), value);
                }
            }
        };

        editNameAction.setInPopupMenu(true);

        // Only editable fields holding String values can be edited through a text dialog.
        boolean enabled = field.getDocumentField().isEditable() && field.getDocumentField().getValueType() == String.class;

        // If it is in an alignment set enabled to false.
        if (enabled && sequenceViewer.isInAlignment(seqIndex)) {
            enabled = false;
            SequenceDocument doc = sequenceViewer.getSequenceDocument(seqIndex);
            if (isName) {
                if (doc instanceof Renamable || doc instanceof ImmutableSequence) {
                    enabled = true;
                }
            }
        }
        editNameAction.setEnabled(enabled);
        return editNameAction;
    }

    public boolean isPopupShowing() {
        return popupMenu != null && popupMenu.isShowing();
    }

    /**
     * Both toggles are created lazily and cached, so refreshCheckedState skips them until they
     * exist.
     */
    private GeneiousAction.ToggleAction circularAction = null;
    private GeneiousAction.ToggleAction freeEndGapsAction = null;
    /**
     * The toggle reads and flips the circularity of the first sequence but applies the new value
     * with target -1.
     */
    public GeneiousAction.ToggleAction getCircularAction() {
        if (circularAction == null) {
            circularAction = new GeneiousAction.ToggleAction(circularSequencesOptions) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    // When circularity cannot be set directly, an alignment is refused with a
                    // message, while a single sequence may still proceed if the user confirms
                    // editing.
                    if (!sequenceViewer.editor.canSetCircular(0)) {
                        if (sequenceViewer.isAlignment()) {
                            Dialogs.showMessageDialog("Circular alignments are not supported yet", "Circular alignments are not supported", sequenceViewer.component, Dialogs.DialogIcon.INFORMATION);
                            return;
                        }
                        if (!sequenceViewer.editor.confirmEditing(false, true, false, false, false)) {
                            return;
                        }
                    }

                    // Sequences with an overhang at either end are refused here and pointed to
                    // ligation instead.
                    if (hasOverhangs()) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use Tools -> Cloning -> Ligate Sequences to " +
                                "ligate the ends of this sequence.", "Sequence Has Overhangs", sequenceViewer.component, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    sequenceViewer.editor.setCircular(-1, !sequenceViewer.circularity.isCircular(0));
                }
            };
            // Named in the plural when more than one sequence is shown; the check mark starts from
            // the first sequence's current state.
            circularAction.setName("Circular Sequence" + (sequenceViewer.getSequenceCount() > 1 ? "s" : ""));
            circularAction.setSelected(sequenceViewer.circularity.isCircular(0));
        }
        return circularAction;
    }

    /**
     * Looks only at the first sequence and reports whether any of its overhang annotations has an
     * interval that touches either end.
     */
    private boolean hasOverhangs() {
        SequenceDocument doc = sequenceViewer.getSequenceDocument(0);
        int seqLen = doc.getSequenceLength();
        List<SequenceAnnotation> overhangAnnotations = SequenceUtilities.getAnnotationsOfType(doc, "overhang");
        for (SequenceAnnotation overhangAnnotation : overhangAnnotations) {
            List<SequenceAnnotationInterval> intervals = overhangAnnotation.getIntervals();
            for (SequenceAnnotationInterval interval : intervals) {
                // For a 500-residue sequence, intervals 1..4 or 490..500 count as overhangs at an
                // end, while 10..20 does not.
                if (interval.getMinimumIndex() == 1 || interval.getMaximumIndex() == seqLen) {
                    return true;
                }
            }
        }
        // No overhang annotations, or none at the ends, means false.
        return false;
    }

    private GeneiousAction.ToggleAction getFreeEndGapsAction() {
        if (freeEndGapsAction == null) {
            freeEndGapsAction = new GeneiousAction.ToggleAction(freeEndGapsOptions) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    // Flips the editor's current free-end-gaps state rather than using the
                    // toggle's selected argument.
                    sequenceViewer.editor.setFreeEndGaps(!sequenceViewer.editor.hasFreeEndGaps());
                }
            };
            freeEndGapsAction.setSelected(sequenceViewer.editor.hasFreeEndGaps());
        }
        return freeEndGapsAction;
    }

    /**
     * Shared runnable, so every scheduled refresh runs the same updateActionStates.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            updateActionStates();
        }
    };
    /**
     * Listeners registered through the ActionProvider; setActionsEnabled fires them.
     */
    private SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    // Schedules a refresh of the action states.
    public void registerRefreshListener() {
        sequenceViewer.updateQueue.schedule(refreshRunnable);
    }

    /**
     * Recomputes the enabled state of every shared action from the selection, editor, navigation
     * and document type; call it after anything that changes those.
     */
    public void updateActionStates() {
        EditableAnnotation sa = selectionModel.getSelectedAnnotation();
        boolean isValidSelectedAnnotation = sa != null;
        // Requires editing to be allowed and a residue selection; only the cut action uses this
        // value.
        boolean canEditAnnotation = sequenceViewer.editor.isEditingAllowed() && selectionModel.hasResidueSelection(false);

        // The save action's enabled state doubles as the unsaved-changes flag that
        // runDocumentOperation checks.
        saveAction.setEnabled(sequenceViewer.editor.hasUnsavedChanges());
        extractionAction.setEnabled(selectionModel.hasSelection());

        cutAction.setEnabled(canEditAnnotation);

        deleteResiduesAction.setEnabled(selectionModel.hasResidueSelection(false));
        copyPropertiesAction.setEnabled(isValidSelectedAnnotation);
        editAnnotationAction.setEnabled(sa != null && !sa.isLocked());
        deleteAnnotationAction.setEnabled(sa != null);
        deleteAnnotationsOfTypeAction.setEnabled(isValidSelectedAnnotation);
        undoAction.setEnabled(sequenceViewer.editor.canUndo());
        redoAction.setEnabled(sequenceViewer.editor.canRedo());
        pasteAction.setEnabled(sequenceViewer.editor.isEditingAllowed());
        
        // Whether the first document is in the local repository gates editing, annotation and both
        // generator submenus.
        boolean localDoc = sequenceViewer.getDocument(0, false).isInLocalRepository();
        allowEditingAction.setEnabled(localDoc);

        // Add/Edit needs a residue selection or a selected annotation, and a local document.
        addEditAnnotationAction.setEnabled((selectionModel.hasResidueSelection(true)
                || isValidSelectedAnnotation) && localDoc);
        if (addEditAnnotationAction.isEnabled()) {
            EditableAnnotation annotation = sequenceViewer.selection.getSelectedAnnotation();
            boolean isEditingAnnotation = annotation != null && annotation.isEditable();
            // On a compact toolbar the label is left alone and only the icon changes between add
            // and edit.
            if(!sequenceViewer.toolbar.isCompact()) {
                addEditAnnotationAction.setName(isEditingAnnotation ? "Edit Annotation" : "Add Annotation");
            }
            addEditAnnotationAction.setIcons(isEditingAnnotation ? editAnnotationIcon : addAnnotationIcon);
        }
        else if (!sequenceViewer.toolbar.isCompact()) {
            addEditAnnotationAction.setName(addEditAnnotationOptions.getName());
        }
        // Calling these getters here builds the two submenus on first use as a side effect.
        getAnnotateAndPredictMenu().setEnabled(localDoc);
        getPrimerDesignMenu().setEnabled(localDoc);

        backAction.setEnabled(sequenceViewer.navigation.canGoBack());
        forwardAction.setEnabled(sequenceViewer.navigation.canGoForward());

        // Extraction of selections and regions, and RNA/DNA conversion, apply only to nucleotide
        // content.
        extractionRegionAction.setEnabled(sequenceViewer.isNucleotide());
        extractionSelectionAction.setEnabled(sequenceViewer.isNucleotide());
        convertRnaDnaAction.setEnabled(sequenceViewer.isNucleotide());
        changeNumberingAction.setEnabled(isEditableSingleSequence());

        nextAgreementAction.setEnabled(sequenceViewer.isAlignment());
        previousAgreementAction.setEnabled(sequenceViewer.isAlignment());
        nextAgreementSkippingGapsAction.setEnabled(sequenceViewer.isAlignment());
        previousAgreementSkippingGapsAction.setEnabled(sequenceViewer.isAlignment());
        nextAgreementWrappingAction.setEnabled(sequenceViewer.isAlignment());
        previousAgreementWrappingAction.setEnabled(sequenceViewer.isAlignment());

        // Annotation settings refresh their own actions as part of the same update.
        sequenceViewer.settings.annotationSettings.updateActions();
    }
    
    /**
     * True only for a single editable sequence document that is not an alignment and is not inside
     * one.
     */
    private boolean isEditableSingleSequence() {
        return !sequenceViewer.isAlignment() && sequenceViewer.getSequenceCount() == 1 && !sequenceViewer.isInAlignment(0) && sequenceViewer.getSequenceDocument(0) instanceof EditableSequenceDocument;
    }

    private GeneiousAction.SubMenu annotateSubMenu = null;

    /**
     * Built once and cached; later calls return the same submenu, so plugin operations registered
     * afterwards are not added.
     */
    public GeneiousAction getAnnotateAndPredictMenu() {
        if (annotateSubMenu != null) {
            return annotateSubMenu;
        }
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Replaces the shared generator list; only generators whose main menu location is Annotate
        // & Predict go into this submenu.
        generatorActions = annotationHandler.createActions();
        for (AnnotationGeneratorActions.GeneratorAction action : generatorActions) {
            if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                actions.add(action);
            }
        }

        // Each plugin operation placed under Annotate & Predict is wrapped so running it goes
        // through the unsaved-changes check and options dialog.
        for (final DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            final GeneiousActionOptions actionOptions = operation.getActionOptions();
            if(actionOptions.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                GeneiousAction action = new GeneiousAction(actionOptions) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        runDocumentOperation(actionOptions, operation);
                    }
                };
                // Enabled once, at build time, from whether the viewer's documents match the
                // operation's selection signatures.
                action.setEnabled(DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(sequenceViewer.getDocuments())));
                actions.add(action);
            }
        }

        // Dividers with no main menu location mark positions 0.2, 0.3 and 0.6, and sorting in main
        // menu order places them between groups.
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.2));
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.3));
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.6));

        List<GeneiousAction> submenuActions = GeneiousAction.getActionsInMainMenuOrder(actions);
        annotateSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Annotate & Predict", null, IconUtilities.getIcons("annotatePredict16.png")), submenuActions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
            }
        };
        return annotateSubMenu;
    }

    /**
     * Returns true when the operation should go ahead, with or without saving, and false when the
     * user cancels.
     */
    private boolean confirmUnsavedChanges(AnnotatedPluginDocument[] targets) {
        String[] choices;
        // On Mac the Cancel button sits in the middle; elsewhere Don't Save sits in the middle.
        if (SystemUtilities.isMac()) {
           choices = new String[] {"Save", "Cancel", "Don't Save"};
        }   
        else {
            choices = new String[] {"Save", "Don't Save", "Cancel"};
        }

        // The message says these documents for more than one target and this document for exactly
        // one.
        String targetsDescription = targets.length > 1 ? "these documents" : "this document";
        String message = "There are currently unsaved changes to " + targetsDescription + ". " +
                "Do you want to save those changes so that they apply to this operation?";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(choices, "Unsaved changes",
                null, Dialogs.DialogIcon.INFORMATION);
        options.setCancelButton("Cancel");
        Object value = Dialogs.showDialog(options, message);
        // A failed save is detected by the save action still being enabled afterwards, and the
        // user then chooses whether to continue without the changes.
        if (value.equals("Save")) {
            saveAction.actionPerformed(null);
            if (saveAction.isEnabled()) {
                String message2 = "Changes could not be saved. Do you want to perform the operation anyway without the changes?";
                boolean shouldCancel = !Dialogs.showYesNoDialog(message2, " Changes could not be saved", null, Dialogs.DialogIcon.WARNING);
                if (shouldCancel) return false;
            }
        }
        else {
            // Any answer other than Save proceeds only for Don't Save, so Cancel yields false.
            return value.equals("Don't Save");
        }
        return true;
    }

    /**
     * Runs one plugin operation on all the viewer's documents: unsaved changes are handled first,
     * then options are shown, then the work runs off the event thread.
     */
    private void runDocumentOperation(GeneiousActionOptions actionOptions, final DocumentOperation operation) {
        final String operationName = actionOptions.getName();

        final AnnotatedPluginDocument[] targets = sequenceViewer.getDocuments();

        // The enabled save action stands for unsaved changes; a declined confirmation stops the
        // operation here.
        if (saveAction.isEnabled() && !confirmUnsavedChanges(targets)) {
            return;
        }

        Options optionsToUse = getOperationOptions(operation, targets);
        // Null options, from a failed options lookup, or a cancelled dialog mean nothing runs.
        if(optionsToUse != null && Dialogs.showOptionsDialog(optionsToUse, operationName, true)) {
            // The progress frame is created on the calling thread and handed to the worker thread,
            // which completes or cancels it.
            final ProgressFrame progressFrame = new ProgressFrame(operationName, "Performing " + operationName, 1000, false);
            final Options operationOptions = optionsToUse;
            new Thread() {
                public void run() {
                    try {
                        SequenceSelection selection = sequenceViewer.navigation.getSequenceSelection();
                        // With no sequence selection the operation receives an empty selection,
                        // never null.
                        if (selection == null) selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                        AnnotatedPluginDocument[] generatedDocuments = operation.performOperation(targets, progressFrame, operationOptions, selection);
                        // Generated documents are added through the platform before the progress
                        // frame is marked complete.
                        DocumentUtilities.addGeneratedDocuments(generatedDocuments, true);
                        progressFrame.setComplete();
                    } catch (DocumentOperationException e) {
                        handleOperationError(e, progressFrame);
                    }
                }
            }.start();
        }
    }

    /**
     * An exception while getting options is reported and turned into null, which
     * runDocumentOperation treats as do not run.
     */
    private Options getOperationOptions(DocumentOperation operation, AnnotatedPluginDocument[] targets) {
        Options optionsToUse;
        try {
            optionsToUse = operation.getOptions(targets);
        } catch (DocumentOperationException e) {
            ErrorReporter.report(e, true);
            return null;
        }
        return optionsToUse;
    }

    /**
     * A cancelled exception cancels the frame; any cancelled frame then ends silently, and other
     * errors complete the frame and are reported.
     */
    private void handleOperationError(DocumentOperationException e, ProgressFrame progressFrame) {
        if (e.isCanceled()) {
            progressFrame.cancel();
        }
        if (progressFrame.isCanceled()) return;
        progressFrame.setComplete();
        ErrorReporter.report(e, true);
    }

    private GeneiousAction.SubMenu primerDesignSubMenu = null;
    /**
     * Built once and cached like the Annotate & Predict submenu, and it also replaces the shared
     * generator list.
     */
    public GeneiousAction getPrimerDesignMenu() {
        if (primerDesignSubMenu != null) {
            return primerDesignSubMenu;
        }
        List<GeneiousAction> primerActions = new ArrayList<GeneiousAction>();
        generatorActions = annotationHandler.createActions();
        for (AnnotationGeneratorActions.GeneratorAction action : generatorActions) {
            // Selects generators by their class name containing the primer design package name.
            if (action.getGeneratorClassName().contains("com.nordedex.plugins.primerDesign")) {
                primerActions.add(action);
            }
        }
        // A divider at popup position 0.49 splits the primer actions into two groups once they are
        // sorted in popup order.
        primerActions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.49));

        List<GeneiousAction> submenuActions = GeneiousAction.getActionsInPopupMenuOrder(primerActions);

        primerDesignSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Primer Design", null, IconUtilities.getIcons("primers16.png", "primers24.png")), submenuActions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
            }
        };
        return primerDesignSubMenu;
    }

    /**
     * Re-syncs check marks and generator enable states with the viewer; anything not yet created
     * is skipped.
     */
    public void refreshCheckedState() {
        if(circularAction != null) {
            circularAction.setSelected(sequenceViewer.circularity.isCircular(0));
        }
        if(generatorActions != null) {
            for (AnnotationGeneratorActions.GeneratorAction action : generatorActions) {
                action.checkEnabled();
            }
        }
        if(freeEndGapsAction != null) {
            freeEndGapsAction.setSelected(sequenceViewer.editor.hasFreeEndGaps());
        }
    }

    public GeneiousAction.ToggleAction getAllowEditingAction() {
        return allowEditingAction;
    }


    public static final Icons annotationIcon = IconUtilities.getIcons("annotation16.png");
    public static final Icons addAnnotationIcon = IconUtilities.getIcons("addAnnotation16.png");
    public static final Icons editAnnotationIcon = IconUtilities.getIcons("editAnnotation16.png");

    /**
     * Shared by the allowEditingAction toggle; static because it holds no per-viewer state.
     */
    public final static GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing", "Allow editing the sequences or alignment",
            StandardIcons.edit.getIcons()).setProOnly(true);
    public final static GeneiousActionOptions addEditAnnotationOptions = new GeneiousActionOptions("Add/Edit Annotation",
            "Select a region to add an annotation or select an existing annotation to edit it. Hold down shift to create undirected annotations.",
            addAnnotationIcon).setProOnly(true);

    /**
     * The zoom shortcuts use the platform menu key with equals or minus, and adding Alt jumps to
     * the limits: 100% or full view.
     */
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomIn100Options = new GeneiousActionOptions("Zoom in to 100%").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | ActionEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomOutFullOptions = new GeneiousActionOptions("Zoom out to full view").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | ActionEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");
    /**
     * Places the circular toggle in the Sequence main menu at 0.31 and in popups at 0.83, just
     * before free end gaps at 0.32 and 0.86.
     */
    public static final GeneiousActionOptions circularSequencesOptions = new GeneiousActionOptions("Circular Sequences", "Sets whether the selected sequences are circular.",
            IconUtilities.getIcons("circular16.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, .31).setInPopupMenu(true, .83);
    public static final GeneiousActionOptions freeEndGapsOptions = new GeneiousActionOptions("Free End Gaps Alignment", "Whether or not this alignment is considered to have free end gaps. Free end gaps are not rendered and do not contribute " +
                    "towards statistics nor the similarity graph.", IconUtilities.getIcons("freeEndGaps16.png")).
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, .32).setInPopupMenu(true, .86);

}
