/*
 * Builds and holds the actions a sequence viewer offers in menus, toolbars and its right-click
 * menu: editing toggles, annotation add, edit and delete, clipboard, undo and redo, save,
 * navigation, zoom, agreement navigation and topology toggles. The field initializers and the
 * constructor create most actions up front as anonymous classes, which read the viewer and
 * selection fields only when they fire. The circular and free-end-gaps toggles and the two
 * generator submenus are built on first request and then cached. The host gets actions through the
 * ActionProvider returned by getActionProvider, and actionsChangedListeners tells it to fetch them
 * again when editing is switched on or off. Enabled and selected states are recomputed by
 * updateEnabledStates and updateSelectedStates, either at once or later through
 * updateEnabledStatesSoon, and showPopupMenu builds a new menu on each right click.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.ZoomController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyMenu;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGeneratorActions;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEditor;
import com.nordedex.plugins.sequenceviewer.editing.SetReferenceSequence;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionActions;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionController;
import com.nordedex.plugins.sequenceviewer.SequenceNames;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceLabelRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import unnamed.RenderUtils;

/**
 * Encapsulates all the Actions provided by the SequenceViewer that
 * appear in the application menus.
 * @noinspection AnonymousInnerClassMayBeStatic
 */
public final class GoToResidueOptionsOwner
{
    /**
     * Built in the constructor from the same viewer and selection controller that the constructor
     * receives.
     */
    public final ExtractionController sequenceExtractor;
    /**
     * Assigned near the end of the constructor, after the anonymous actions are created. Those
     * actions read this field when they fire, not when they are built, so they see the assigned
     * viewer.
     */
    private SequenceViewerController viewer;
    private SelectionController selection;
    /**
     * Source of the annotation generator actions that fill the Annotate & Predict and Primer
     * Design submenus.
     */
    public AnnotationGeneratorActions annotationGenerators;
    /**
     * Changed only through setEditingEnabled. getOtherActions reads it to decide whether to offer
     * the Primer Design submenu.
     */
    private boolean editingEnabled = false;
    /**
     * Null until getAnnotatePredictMenu or getPrimerDesignMenu first runs. Each of them replaces
     * it with a fresh result of annotationGenerators.getActions(), and getExternalActions and
     * updateSelectedStates read whichever list was stored last.
     */
    private List<AnnotationGeneratorActions.GeneratorAction> generatorActions;
    // Actions handled by the view.
    private GeneiousAction goToNextAgreementAction;
    /**
     * These six GoToNextAgreement actions differ only in the three boolean flags passed in the
     * constructor, and the field names label each combination. updateEnabledStates enables all six
     * only for alignments.
     */
    private GeneiousAction goToNextAgreementReverseAction;
    private GeneiousAction goToNextAgreementSkipAction;
    private GeneiousAction goToNextAgreementReverseSkipAction;
    private GeneiousAction goToNextAgreementWrapAction;
    private GeneiousAction goToNextAgreementReverseWrapAction;
    /**
     * Created through ExtractionActions. showPopupMenu also adds them as menu items and disables
     * those items when the click was not on a sequence.
     */
    private GeneiousAction showAnnotationsAction;
    private GeneiousAction showTraceAction;
    private GeneiousAction showSequencesAction;
    private GeneiousAction convertRnaDnaAction;
    private GeneiousAction changeNumberingAction;
    private GeneiousAction goToResidueAction;
    /**
     * Shared icon sets. updateEnabledStates switches the combined annotation action between the
     * add and edit icons.
     */
    public static final Icons annotationIcon = IconUtilities.getIcons("annotation16.png");
    public static final Icons addAnnotationIcon = IconUtilities.getIcons("addAnnotation16.png");
    public static final Icons editAnnotationIcon = IconUtilities.getIcons("editAnnotation16.png");

    /**
     * The option objects are static, so every instance shares one set. The pro-only flag set here
     * is carried into each action built from them.
     */
    public static final GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing",
            "Allow editing the sequences or alignment",
            StandardIcons.edit.getIcons()).setProOnly(true);
    public static final GeneiousActionOptions addEditAnnotationOptions = new GeneiousActionOptions(
            "Add/Edit Annotation",
            "Select a region to add an annotation or select an existing annotation to edit it. Hold down shift to create undirected annotations.",
            addAnnotationIcon).setProOnly(true);
    /**
     * All four zoom shortcuts pair equals or minus with the platform menu modifier. Adding Alt
     * changes zoom in to zoom to 100% and zoom out to full view.
     */
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomTo100Options = new GeneiousActionOptions("Zoom in to 100%").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToFullViewOptions = new GeneiousActionOptions("Zoom out to full view").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");

    /**
     * getExternalActions offers the circular toggle built from these options for non-alignments,
     * and the free-end-gaps toggle for alignments that are not contigs.
     */
    public static final GeneiousActionOptions circularOptions = new GeneiousActionOptions("Circular Sequences", "Sets whether the selected sequences are circular.", IconUtilities.getIcons("circular16.png"))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.31)
            .setInPopupMenu(true, 0.83);

    public static final GeneiousActionOptions freeEndGapsOptions = new GeneiousActionOptions("Free End Gaps Alignment", "Whether or not this alignment is considered to have free end gaps. Free end gaps are not rendered and do not contribute towards statistics nor the similarity graph.", IconUtilities.getIcons("freeEndGaps16.png"))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32)
            .setInPopupMenu(true, 0.86);

    /**
     * Instance field initializers such as saveAction and actionProvider have already run when this
     * body starts, which is why saveAction can be disabled on its first line. viewer and selection
     * are assigned further down, which works because every anonymous action below reads them only
     * when invoked.
     */
    public GoToResidueOptionsOwner(SequenceViewerController sequenceViewer,
                                   SelectionController selectionController) {
        saveAction.setEnabled(false);
        // If the editor cannot enable editing, the toggle is switched back off and nothing else
        // happens. Otherwise the editor follows the toggle, enabled states are recomputed later
        // through updateEnabledStatesSoon, and the viewer refreshes its editing state and
        // repaints.
        allowEditingAction = new GeneiousAction.ToggleAction(allowEditingOptions) {
            @Override
            public void actionToggled(ActionEvent event, boolean z) {
                if (!viewer.editor.canEnableEditing()) {
                    allowEditingAction.setSelected(false);
                    return;
                }
                viewer.editor.setEditingAllowed(allowEditingAction.isSelected());
                updateEnabledStatesSoon();
                viewer.refreshEditingState();
                viewer.repaintViewer();
            }
        };
        // Edits the selected annotation if there is one and it is editable. Otherwise it adds a
        // new annotation, and holding Shift (tested by isShiftDown) makes that annotation
        // undirected.
        addEditAnnotationAction = new NordedexAction(addEditAnnotationOptions) {
            public void actionDone(ActionEvent event) {
                AnnotationRecord2 annotation = viewer.selectionController.getSelectedAnnotation();
                if (annotation != null && annotation.isEditable()) {
                    viewer.annotationEditor.editAnnotation(annotation);
                } else {
                    viewer.annotationEditor.addAnnotation(GoToResidueOptionsOwner.isShiftDown(event));
                }
            }
        };
        // Toolbar copy built from the same action but kept out of the main toolbar. It only
        // forwards to addEditAnnotationAction, so both behave the same; getExternalActions returns
        // this copy.
        addEditAnnotationToolbarAction = new GeneiousAction(addEditAnnotationAction) {
            public void actionPerformed(ActionEvent event) {
                addEditAnnotationAction.actionPerformed(event);
            }
        }.setInMainToolbar(false);
        // The edit and add actions are used only in the popup's Annotation submenu. showPopupMenu
        // shows edit when an annotation is selected and add otherwise.
        editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcon).setProOnly(true)) {
            public void actionDone(ActionEvent event) {
                AnnotationRecord2 annotation = viewer.selectionController.getSelectedAnnotation();
                viewer.annotationEditor.editAnnotation(annotation);
            }
        };
        addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcon).setProOnly(true)) {
            public void actionDone(ActionEvent event) {
                viewer.annotationEditor.addAnnotation(GoToResidueOptionsOwner.isShiftDown(event));
            }
        };
        // showPopupMenu and updateEnabledStates enable this action and the type-wide delete only
        // while an annotation is selected. showPopupMenu also renames the type-wide delete after
        // the selected annotation's type.
        deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons())
                .setProOnly(true)) {
            public void actionDone(ActionEvent event) {
                viewer.editor.deleteAnnotations(SequenceEditor.DeleteAnnotationAction.DeleteAnnotationOnly);
            }
        };
        deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "",
                StandardIcons.delete.getIcons()).setProOnly(true)) {
            public void actionDone(ActionEvent event) {
                viewer.editor.deleteAnnotationsOfSelectedType();
            }
        };
        // Back and forward step through the viewer's navigation history. updateEnabledStates
        // enables each one from canGoBack or canGoForward.
        backAction = new GeneiousAction("", "Go back") {
            public void actionPerformed(ActionEvent event) {
                viewer.navigationHistory.goBack();
            }
        }.setInMainToolbar(true);
        forwardAction = new GeneiousAction("", "Go forward") {
            public void actionPerformed(ActionEvent event) {
                viewer.navigationHistory.goForward();
            }
        }.setInMainToolbar(true);
        // The same two zoom controller calls serve both pairs of actions: false is passed here and
        // for zoom out, and true for the 100% and full-view actions.
        zoomInAction = new GeneiousAction(zoomInOptions) {
            public void actionPerformed(ActionEvent event) {
                viewer.zoomController.zoomIn(false);
            }
        };
        zoomOutAction = new GeneiousAction(zoomOutOptions) {
            public void actionPerformed(ActionEvent event) {
                viewer.zoomController.zoomOut(false);
            }
        };
        zoomTo100Action = new GeneiousAction(zoomTo100Options) {
            public void actionPerformed(ActionEvent event) {
                viewer.zoomController.zoomIn(true);
            }
        };
        zoomToFullViewAction = new GeneiousAction(zoomToFullViewOptions) {
            public void actionPerformed(ActionEvent event) {
                viewer.zoomController.zoomOut(true);
            }
        };
        // Zooms to the selection at any zoom level the controller picks (AllowedZoom.ANY).
        zoomToSelectionAction = new GeneiousAction(zoomToSelectionOptions) {
            public void actionPerformed(ActionEvent event) {
                viewer.zoomController.zoomTo(ZoomController.AllowedZoom.ANY);
            }
        };
        // Selects everything through the selection controller. The ActionProvider exposes it as
        // the standard Select All action.
        selectAllAction = new GeneiousAction("Select All") {
            public void actionPerformed(ActionEvent event) {
                selection.selectAll();
            }
        };
        // A plain Swing action rather than a GeneiousAction, added only to the popup's Annotation
        // submenu. updateEnabledStates enables it only while an annotation is selected.
        copyPropertiesAction = new AbstractAction("Copy Properties") {
            public void actionPerformed(ActionEvent event) {
                Utils.setClipboardText(selection.getPropertiesText());
            }
        };
        // The toggles and submenus built on demand start as null. getCircularAction,
        // getFreeEndGapsAction, getAnnotatePredictMenu and getPrimerDesignMenu create them on
        // first call.
        popupMenu = null;
        circularAction = null;
        freeEndGapsAction = null;
        // A single runnable is created once, and updateEnabledStatesSoon hands this same object to
        // CallSoon on every call.
        updateEnabledStatesRunnable = new Runnable() {
            public void run() {
                updateEnabledStates();
            }
        };
        // Listeners are added and removed through the ActionProvider. setEditingEnabled fires them
        // so the host can fetch the action lists again.
        actionsChangedListeners = new SimpleListenerManager();
        annotatePredictMenu = null;
        primerDesignMenu = null;
        sequenceExtractor = new ExtractionController(sequenceViewer, selectionController);
        this.viewer = sequenceViewer;
        this.selection = selectionController;
        annotationGenerators = new AnnotationGeneratorActions(sequenceViewer);
        // Each call passes the viewer plus three flags in the order shown, and the field names
        // label each of the six combinations.
        goToNextAgreementAction = new GoToNextAgreement(sequenceViewer, false, false, false);
        goToNextAgreementReverseAction = new GoToNextAgreement(sequenceViewer, true, false, false);
        goToNextAgreementSkipAction = new GoToNextAgreement(sequenceViewer, false, true, false);
        goToNextAgreementReverseSkipAction = new GoToNextAgreement(sequenceViewer, true, true, false);
        goToNextAgreementWrapAction = new GoToNextAgreement(sequenceViewer, false, false, true);
        goToNextAgreementReverseWrapAction = new GoToNextAgreement(sequenceViewer, true, false, true);
        showAnnotationsAction = ExtractionActions.createShowAnnotationsAction(sequenceViewer);
        showSequencesAction = ExtractionActions.createShowSequencesAction(sequenceViewer);
        showTraceAction = ExtractionActions.createShowTraceAction(sequenceViewer);
        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(sequenceViewer);
        changeNumberingAction = new ChangeNumberingAction(sequenceViewer);
        goToResidueAction = new GoToResidueAction(sequenceViewer);
    }

    public void dispose() {}

    /**
     * Returns the one provider instance held in actionProvider. The host asks it for the standard
     * actions and the extra action lists.
     */
    public ActionProvider getActionProvider() {
        return actionProvider;
    }

    /**
     * Fires actionsChangedListeners only when the value actually changes, so repeated calls with
     * the same value notify no one.
     */
    public void setEditingEnabled(boolean editingEnabled) {
        if (this.editingEnabled == editingEnabled) {
            return;
        }
        this.editingEnabled = editingEnabled;
        actionsChangedListeners.fire();
    }

    /**
     * Created by a field initializer, so it exists before the constructor body runs. Its getters
     * read the action fields at call time and so return the actions the constructor built.
     */
    ActionProvider actionProvider = new ActionProvider() {
        public GeneiousAction getCopyAction() {
            return copyAction;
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
            return deleteAction;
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

        public List<GeneiousAction> getOtherActions() {
            // The list is rebuilt on every call. getAnnotatePredictMenu fills generatorActions the
            // first time it runs. Before returning, the method syncs the Allow Editing toggle with
            // the editor and recomputes enabled states, so the host receives current states.
            List<GeneiousAction> list = new ArrayList<>();
            list.add(showAnnotationsAction);
            list.add(showSequencesAction);
            list.add(showTraceAction);
            list.add(new GeneiousAction.Divider());
            list.add(allowEditingAction);
            list.add(addEditAnnotationAction);
            list.add(getAnnotatePredictMenu());
            // Primer Design is offered only when editing is enabled and the sequences are
            // nucleotides.
            if (editingEnabled && viewer.isNucleotide()) {
                list.add(getPrimerDesignMenu());
            }
            list.add(new GeneiousAction.Divider());
            allowEditingAction.setSelected(viewer.editor.isEditingAllowed());
            updateEnabledStates();
            return list;
        }

        public List<GeneiousAction> getExternalActions() {
            List<GeneiousAction> list = new ArrayList<>();
            list.add(goToResidueAction);
            // Renamed on every call: "Go To Base..." for nucleotides, "Go To Residue..."
            // otherwise.
            goToResidueAction.setName("Go To " + (viewer.isNucleotide() ? "Base..." : "Residue..."));
            list.add(goToNextAgreementAction);
            list.add(goToNextAgreementReverseAction);
            list.add(goToNextAgreementSkipAction);
            list.add(goToNextAgreementReverseSkipAction);
            list.add(goToNextAgreementWrapAction);
            list.add(goToNextAgreementReverseWrapAction);
            list.add(showAnnotationsAction);
            list.add(showSequencesAction);
            list.add(showTraceAction);
            list.add(convertRnaDnaAction);
            list.add(changeNumberingAction);
            list.add(zoomInAction);
            list.add(zoomOutAction);
            list.add(zoomToFullViewAction);
            list.add(zoomTo100Action);
            list.add(zoomToSelectionAction);
            // generatorActions is filled only by getAnnotatePredictMenu or getPrimerDesignMenu, so
            // one of them must have run before this line, for example through getOtherActions or
            // updateEnabledStates.
            list.addAll(generatorActions);
            // A toolbar wrapper. It copies its new state onto allowEditingAction and then runs
            // that action's own handler, so the two stay in step and the editor's canEnableEditing
            // check still applies.
            list.add(new GeneiousAction.ToggleAction(allowEditingAction) {
                @Override
                public void actionToggled(ActionEvent event, boolean z) {
                    allowEditingAction.setSelected(z);
                    allowEditingAction.actionToggled(event, z);
                }
            }.setInMainToolbar(false));
            list.add(addEditAnnotationToolbarAction);
            list.add(viewer.menuActions.leadingAction);
            list.add(viewer.menuActions.trailingAction);
            // Plain sequences get the circular toggle, alignments that are not contigs get free
            // end gaps, and contigs get neither.
            if (!viewer.isAlignment()) {
                list.add(getCircularAction());
            } else if (!viewer.isContig()) {
                list.add(getFreeEndGapsAction());
            }
            return list;
        }

        public void addActionsChangedListener(SimpleListener listener) {
            actionsChangedListeners.add(listener);
        }

        public void removeActionsChangedListener(SimpleListener listener) {
            actionsChangedListeners.remove(listener);
        }
    };
    /**
     * The editing actions below hand their work to viewer.editor. updateEnabledStates enables
     * paste whenever editing is allowed.
     */
    private GeneiousAction pasteAction = new GeneiousAction("Paste residues") {
        public void actionPerformed(ActionEvent event) {
            String clipboardText = Utils.getClipboardText();
            viewer.editor.pasteResidues(clipboardText);
        }
    };
    private GeneiousAction undoAction = new GeneiousAction("Undo") {
        public void actionPerformed(ActionEvent event) {
            viewer.editor.undo();
        }
    };
    private GeneiousAction redoAction = new GeneiousAction("Redo") {
        public void actionPerformed(ActionEvent event) {
            viewer.editor.redo();
        }
    };
    /**
     * Copies the selected residues to the clipboard first and then deletes them. With no selection
     * it does nothing.
     */
    private GeneiousAction cutAction = new GeneiousAction("Cut residues") {
        public void actionPerformed(ActionEvent event) {
            if (!viewer.selectionController.hasSelection()) {
                return;
            }
            Utils.setClipboardText(selection.getSelectedResiduesText(false, true));
            viewer.editor.deleteSelectedResidues(false);
        }
    };
    /**
     * The same deletion as cut, without the clipboard step. updateEnabledStates also enables it
     * when the editor reports a deletable selection, even if residues cannot be edited.
     */
    private GeneiousAction deleteAction = new GeneiousAction("Delete Residues") {
        public void actionPerformed(ActionEvent event) {
            if (!viewer.selectionController.hasSelection()) {
                return;
            }
            viewer.editor.deleteSelectedResidues(false);
        }
    };
    private GeneiousAction copyAction = new GeneiousAction("Copy Residues") {
        public void actionPerformed(ActionEvent event) {
            int annotationIndex = selection.getSelectedAnnotationIndex();
            int sequenceIndex = selection.getSelectedAnnotationSequenceIndex();
            // Copies only one annotation's residues when the annotation index is 0 or more and the
            // sequence index is at least -1. If no displayed document is found, nothing is copied.
            // In every other case the whole residue selection is copied without names.
            if (annotationIndex >= 0 && sequenceIndex >= -1) {
                // A single annotation is selected: copy just its residues
                AnnotationRecord2 annotation = viewer.annotationModel.getAnnotation(sequenceIndex, annotationIndex);
                SequenceDocument document = viewer.getDisplayedSequence(sequenceIndex);
                if (document == null) {
                    return;
                }
                Utils.setClipboardText(RenderUtils.getAnnotationResidues(document, annotation));
            } else {
                Utils.setClipboardText(selection.getSelectedResiduesText(false, true));
            }
        }
    };
    /**
     * Like copy, but passes true as the first argument to include names. showPopupMenu offers it
     * only when more than one sequence is shown.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        public void actionPerformed(ActionEvent event) {
            Utils.setClipboardText(selection.getSelectedResiduesText(true, true));
        }
    };
    /**
     * Saves through the editor and then notifies the save handler. The constructor disables it at
     * the start, and updateEnabledStates enables it from hasUnsavedChanges.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to the sequences to disk",
            StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent event) {
            viewer.editor.save();
            viewer.saveHandler.documentSaved();
        }
    }.setInMainToolbar(true);
    /**
     * These fields have no initializer and are assigned in the constructor body, so they are null
     * only until the constructor runs.
     */
    private GeneiousAction.ToggleAction allowEditingAction;
    private NordedexAction addEditAnnotationAction;
    private GeneiousAction addEditAnnotationToolbarAction;
    private NordedexAction editAnnotationAction;
    private NordedexAction addAnnotationAction;
    private NordedexAction deleteAnnotationAction;
    private NordedexAction deleteAnnotationsOfTypeAction;
    private GeneiousAction backAction;
    private GeneiousAction forwardAction;
    private GeneiousAction zoomInAction;
    private GeneiousAction zoomOutAction;
    private GeneiousAction zoomTo100Action;
    private GeneiousAction zoomToFullViewAction;
    public GeneiousAction zoomToSelectionAction;
    private GeneiousAction selectAllAction;
    private Action copyPropertiesAction;
    /**
     * Holds the last menu built by showPopupMenu, so isPopupMenuShowing can tell whether it is
     * still open.
     */
    private JPopupMenu popupMenu;

    /**
     * Holding down shift creates undirected annotations.
     */
    private static boolean isShiftDown(ActionEvent event) {
        // Example: an event fired with Shift and the menu key held has the SHIFT_MASK bit set, so
        // the masked value is non-zero and the method returns true.
        return (event.getModifiers() & InputEvent.SHIFT_MASK) != 0;
    }

    public void showPopupMenu(Point point, int clickedIndex) {
        // A clickedIndex below getFirstSequenceIndex counts as a click that was not on a sequence.
        // The copy and show items are then disabled further down.
        boolean onSequence = clickedIndex >= viewer.getFirstSequenceIndex();
        JPopupMenu menu = new GPopupMenu();
        // Any drag in progress is cancelled before the selection is checked or changed.
        selection.cancelDrag(false, false);
        // Only select the clicked sequence if the click was outside the current selection
        boolean selectClickedSequence = true;
        // A click on a sequence that is already selected, or on a row whose selected range starts
        // at 0 or above, leaves the selection as it is. A right click on an unselected row with no
        // range selects that row.
        if (selection.hasSelection() && selection.isSequenceSelected(clickedIndex)) {
            selectClickedSequence = false;
        } else if (selection.getSelectedRangeStart(clickedIndex) >= 0) {
            selectClickedSequence = false;
        }
        if (selectClickedSequence) {
            selection.selectSequence(clickedIndex);
        }
        // Run after any selection change, so the shared actions added below show states for the
        // new selection.
        updateEnabledStates();
        JMenuItem copyItem = new JMenuItem(this.copyAction);
        JMenuItem copyNamesItem = new JMenuItem(copyNamesAndResiduesAction);
        JMenuItem showAnnotationsItem = new JMenuItem(showAnnotationsAction);
        JMenuItem showSequencesItem = new JMenuItem(showSequencesAction);
        JMenuItem showTraceItem = new JMenuItem(showTraceAction);
        if (!onSequence) {
            copyItem.setEnabled(false);
            copyNamesItem.setEnabled(false);
            showAnnotationsItem.setEnabled(false);
            showSequencesItem.setEnabled(false);
            showTraceItem.setEnabled(false);
        }
        menu.add(copyItem);
        if (viewer.getSequenceCount() > 1) {
            menu.add(copyNamesItem);
        }
        String residuesLabel = viewer.getResiduesLabel();
        // Built anew for each menu, so its label uses the current residue wording. When editing is
        // off, it shows a message asking the user to turn on Allow Editing instead of deleting.
        GeneiousAction deleteSelectedAction = new GeneiousAction("Delete Selected " + residuesLabel) {
            public void actionPerformed(ActionEvent event) {
                if (!viewer.editor.isEditingAllowed()) {
                    Dialogs.showMessageDialog("You need to turn on \"Allow Editing\" to delete " + viewer.getResiduesLabelLowerCase());
                    return;
                }
                if (!viewer.selectionController.hasSelection()) {
                    return;
                }
                viewer.editor.deleteSelected(false);
            }
        };
        deleteSelectedAction.setEnabled(viewer.selectionController.hasSelection());
        menu.add(new JMenuItem(deleteSelectedAction));
        menu.addSeparator();
        JMenu annotationMenu = new JMenu("Annotation");
        // The Annotation submenu is enabled for any clickedIndex of -1 or more.
        annotationMenu.setEnabled(clickedIndex >= -1);
        annotationMenu.add(new JMenuItem(copyPropertiesAction));
        AnnotationRecord2 annotation = viewer.selectionController.getSelectedAnnotation();
        // The same annotation rules as in updateEnabledStates, applied again for this menu. Add
        // needs a residue selection, as reported by hasResidueSelection(false).
        editAnnotationAction.setEnabled(annotation != null && !annotation.isReadOnly());
        deleteAnnotationAction.setEnabled(annotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(annotation != null);
        addAnnotationAction.setEnabled(selection.hasResidueSelection(false));
        if (annotation != null) {
            annotationMenu.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
        } else {
            annotationMenu.add(new ProOnlyComponents.MenuItem(addAnnotationAction));
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));
        if (annotation != null) {
            deleteAnnotationsOfTypeAction.setName("Delete all " + annotation.getTypeDisplayName());
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));
        // The three copy items appear only for clicks on a sequence when the viewer has referenced
        // sequences. They receive the selected annotation, which can be null, and the clicked
        // index.
        if (onSequence && viewer.hasReferencedSequences()) {
            annotationMenu.addSeparator();
            annotationMenu.add(AnnotationCopyMenu.createMenuItem(viewer, AnnotationCopyMenu.CopyAnnotations.SingleAnnotation, annotation, clickedIndex));
            annotationMenu.add(AnnotationCopyMenu.createMenuItem(viewer, AnnotationCopyMenu.CopyAnnotations.AllAnnotationsOfSameType, annotation, clickedIndex));
            annotationMenu.add(AnnotationCopyMenu.createMenuItem(viewer, AnnotationCopyMenu.CopyAnnotations.AllAnnotations, annotation, clickedIndex));
        }
        menu.add(annotationMenu);
        // When an annotation is selected, a submenu named after its type collects the options the
        // annotation settings add for that type.
        if (annotation != null) {
            AnnotationManager.AnnotationType annotationType = annotation.getAnnotationType();
            String typeName = annotationType.name;
            JMenu typeOptionsMenu = new JMenu(typeName + " Options");
            viewer.settings.annotations.addAnnotationTypeOptionsToMenu(typeOptionsMenu, annotationType);
            menu.add(typeOptionsMenu);
        }
        if (viewer.getSequenceCount() > 1) {
            menu.add(viewer.sequenceMenus.createMenu());
        }
        menu.addSeparator();
        menu.add(showAnnotationsItem);
        menu.add(showSequencesItem);
        menu.add(showTraceItem);
        if (viewer.isAlignment()) {
            menu.addSeparator();
            int sequenceIndex = clickedIndex;
            // Captures clickedIndex. The toggle shows as selected when that sequence is already
            // the reference, and is disabled for negative indices.
            GeneiousAction.ToggleAction referenceAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence",
                    "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {
                @Override
                public void actionToggled(ActionEvent event, boolean z) {
                    // Toggling the current reference off clears it
                    int newReference;
                    if (viewer.referenceHighlighting.isReference(sequenceIndex)) {
                        newReference = -1;
                    } else {
                        newReference = sequenceIndex;
                    }
                    // The new reference is applied as a SetReferenceSequence edit through
                    // editor.performEdit, not set directly on the highlighting.
                    viewer.editor.performEdit(new SetReferenceSequence(newReference));
                }
            };
            referenceAction.setSelected(viewer.referenceHighlighting.isReference(sequenceIndex));
            referenceAction.setEnabled(sequenceIndex >= 0);
            menu.add((Component) referenceAction.asMenuItem());
        }
        if (viewer.isAlignment()) {
            menu.addSeparator();
            // Keeps only selected sequences that have a referenced document. With three selected
            // and two of them referenced, the label becomes "Go to Referenced Sequences" and both
            // indices are passed on.
            List<Integer> selectedIndices = new ArrayList<>();
            for (Integer integer : viewer.selectionController.getSelectionState().getSelectedSequences()) {
                if (viewer.getReferencedDocument(integer.intValue()) != null) {
                    selectedIndices.add(integer);
                }
            }
            String goToLabel = "Go to Referenced Sequence";
            if (selectedIndices.size() > 1) {
                goToLabel = goToLabel + "s";
            }
            GeneiousAction goToReferencedAction = new GeneiousAction(goToLabel, "", SequenceLabelRenderer.goToReferenceIcons) {
                public void actionPerformed(ActionEvent event) {
                    viewer.goToReferencedSequences(selectedIndices, false);
                }
            };
            goToReferencedAction.setEnabled(selectedIndices.size() > 0);
            menu.add(goToReferencedAction);
            // The mate item appears only when the viewer has any paired reads, and
            // createGoToMateAction decides whether it is enabled.
            if (viewer.pairedReads.hasAnyPairedReads()) {
                menu.add(createGoToMateAction(clickedIndex));
            }
        }
        // Edit items for the name column and the extra field appear only when that column is shown
        // and the clicked index is 0 or more.
        if ((Boolean) viewer.settings.properties.showNames.getValue() && clickedIndex >= 0) {
            menu.add(createEditFieldAction(clickedIndex, viewer.sequenceNames.getNameField()));
        }
        if ((Boolean) viewer.settings.properties.showField.getValue() && clickedIndex >= 0) {
            menu.add(createEditFieldAction(clickedIndex, (SequenceNames.NameField) viewer.settings.properties.fieldToShow.getValue()));
        }
        if (clickedIndex >= 0) {
            // Offered for any clicked sequence, in alignments too. For an alignment whose first
            // sequence is not editable, the handler only shows an information message.
            menu.add((Component) getCircularAction().asMenuItem());
        }
        if (viewer.isAlignment()) {
            menu.addSeparator();
            // -2 refers to the currently selected sequences
            final int selectedSequencesIndex = -2;
            SequenceEditor.DeleteSequences deletableSequences = viewer.editor.getDeletableSequences(selectedSequencesIndex);
            int selectedCount = selection.getSelectedSequenceCount();
            // Example: 3 selected sequences give "Remove 3 Sequences", and 1 or 0 give "Remove
            // Sequence". The action is disabled when the editor reports DeleteSequences.None for
            // the selection.
            String removeLabel = selectedCount > 1 ? "Remove " + selectedCount + " Sequences" : "Remove Sequence";
            NordedexAction removeAction = new NordedexAction(new NordedexActionOptions(removeLabel, removeLabel, null, null,
                    GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0.0)) {
                public void actionDone(ActionEvent event) {
                    viewer.editor.removeSequences(selectedSequencesIndex);
                }
            };
            removeAction.setEnabled(deletableSequences != SequenceEditor.DeleteSequences.None);
            menu.add(new ProOnlyComponents.MenuItem(removeAction));
        }
        // Stored before show, so isPopupMenuShowing can see it while the menu is up.
        popupMenu = menu;
        menu.show(viewer.panel, (int) point.getX(), (int) point.getY());
    }

    private static final Icons leftPairIcons = IconUtilities.getIcons("leftPair.png");
    private GeneiousAction.ToggleAction circularAction;
    private GeneiousAction.ToggleAction freeEndGapsAction;
    private Runnable updateEnabledStatesRunnable;
    private SimpleListenerManager actionsChangedListeners;
    private GeneiousAction.SubMenu annotatePredictMenu;
    private GeneiousAction.SubMenu primerDesignMenu;

    /**
     * The mate index is looked up when the action is built, to set its enabled state, and again
     * when it runs. Running it replaces the selection with just the mate's row. The action is
     * enabled only when the clicked index and the mate index are both 0 or more.
     */
    private GeneiousAction createGoToMateAction(int sequenceIndex) {
        GeneiousAction action = new GeneiousAction("Go to paired mate", "Go to the mate pair of this read", leftPairIcons) {
            public void actionPerformed(ActionEvent event) {
                int mateIndex = viewer.pairedReads.getMateIndex(sequenceIndex);
                SelectedRegion region = viewer.selectionController.createSequenceRegion(mateIndex, mateIndex);
                viewer.selectionController.setSelection(new SequenceViewerSelectionState(region), true, true);
            }
        };
        action.setEnabled(sequenceIndex >= 0 && viewer.pairedReads.getMateIndex(sequenceIndex) >= 0);
        return action;
    }

    private GeneiousAction createEditFieldAction(int index, SequenceNames.NameField displayedField) {
        int sequenceIndex = index;
        boolean isName = displayedField == viewer.sequenceNames.getNameField();
        boolean isDescription = displayedField == viewer.sequenceNames.getDescriptionField();
        String name = displayedField.getLabel();
        // For fields other than the name, when the viewer has referenced sequences, the label adds
        // "in original sequence".
        boolean editsOriginal = !isName && viewer.hasReferencedSequences();
        GeneiousAction action = new GeneiousAction("Edit " + name + (editsOriginal ? " in original sequence" : ""), "",
                StandardIcons.addNote.getIcons()) {
            public void actionPerformed(ActionEvent event) {
                // The edit is refused with a dialog while gaps are hidden in the layout.
                if (viewer.layoutOptions.isHideGaps()) {
                    Dialogs.showMessageDialog(new StringBuilder().append("Sorry, but you can't edit ")
                            .append(name.toLowerCase())
                            .append(" when hiding gaps in the alignment reference sequence. ")
                            .append("Try turning that setting off first under the \"Advanced/Layout\" settings.")
                            .toString(), "Can't Edit " + name);
                    return;
                }
                Object currentValue = viewer.sequenceNames.getFieldValue(sequenceIndex, displayedField);
                // A null field value is shown as an empty string, so oldValue is never null in the
                // comparisons below.
                String oldValue = currentValue == null ? "" : currentValue.toString();
                String newValue = Dialogs.showTextFieldDialog(name + ": ", oldValue, "Edit " + name, viewer.panel);
                // An empty name is refused. A null result from the dialog, or an unchanged value,
                // leaves the field as it is.
                if (isName && "".equals(newValue)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                if (newValue != null && !oldValue.equals(newValue)) {
                    // When the alignment's document info requires unique names, the new name is
                    // compared with every other sequence's name, and a match stops the edit.
                    if (isName && viewer.isAlignment() && viewer.documentInfo.requiresUniqueNames()) {
                        for (int otherIndex = 0; otherIndex < viewer.getSequenceCount(); otherIndex++) {
                            if (otherIndex != sequenceIndex && viewer.sequenceNames.getName(otherIndex).equals(newValue)) {
                                Dialogs.showMessageDialog("There is already a sequence in this alignment called " + newValue);
                                return;
                            }
                        }
                    }
                    viewer.editor.setFieldValue(sequenceIndex, displayedField.getName(), newValue);
                }
            }
        };
        action.setInPopupMenu(true);
        // Only String fields whose document field is editable can be edited from here.
        boolean editable = displayedField.getDocumentField().isEditable()
                && displayedField.getDocumentField().getValueType() == String.class;
        if (editable && viewer.isSequenceReadOnly(sequenceIndex)) {
            // Read-only sequences can still be renamed if the document supports it
            editable = false;
            SequenceDocument document = viewer.getSequence(sequenceIndex);
            if (isName && (document instanceof Renamable || document instanceof ImmutableSequence)) {
                editable = true;
            }
        }
        action.setEnabled(editable);
        return action;
    }

    public boolean isPopupMenuShowing() {
        // True only after a menu has been shown, and only while Swing still reports it on screen.
        return popupMenu != null && popupMenu.isShowing();
    }

    public GeneiousAction.ToggleAction getCircularAction() {
        // Built once and reused. Its name and first selected state come from the viewer at the
        // first call, and updateSelectedStates later keeps the selection in step with the first
        // sequence's topology.
        if (circularAction == null) {
            circularAction = new GeneiousAction.ToggleAction(circularOptions) {
                @Override
                public void actionToggled(ActionEvent event, boolean z) {
                    // When the first sequence is not editable, an alignment gets an information
                    // message and the handler stops. Any other document asks the editor for
                    // editing and stops if the request is refused.
                    if (!viewer.editor.isEditable(0)) {
                        if (viewer.isAlignment()) {
                            Dialogs.showMessageDialog("Circular alignments are not supported yet",
                                    "Circular alignments are not supported", viewer.panel,
                                    Dialogs.DialogIcon.INFORMATION);
                            return;
                        }
                        if (!viewer.editor.requestEditing(true, false)) {
                            return;
                        }
                    }
                    if (hasOverhangsAtEnds()) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use Tools -> Cloning -> Ligate Sequences to ligate the ends of this sequence.",
                                "Sequence Has Overhangs", viewer.panel, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    // The new state is the opposite of the first sequence's current topology, not
                    // the toggle's z value, and -1 is passed as the sequence argument.
                    viewer.editor.setCircular(-1, !viewer.topology.isCircular(0));
                }
            };
            // The name becomes plural when more than one sequence is shown.
            circularAction.setName("Circular Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
            circularAction.setSelected(viewer.topology.isCircular(0));
        }
        return circularAction;
    }

    /**
     * Whether the first sequence has an overhang annotation touching either end.
     */
    private boolean hasOverhangsAtEnds() {
        // Checks only the first sequence, comparing each interval's bounds with 1 and with the
        // sequence length. For a 100-residue sequence, an overhang interval 1..4 or 97..100 gives
        // true, while 50..60 is skipped.
        SequenceDocument document = viewer.getSequence(0);
        int sequenceLength = document.getSequenceLength();
        for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(document, "overhang")) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMinimumIndex() != 1 && interval.getMaximumIndex() != sequenceLength) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private GeneiousAction.ToggleAction getFreeEndGapsAction() {
        // Built once. Its handler flips the editor's current free-end-gaps flag instead of using
        // the toggle value, and updateSelectedStates resyncs the selected state.
        if (freeEndGapsAction == null) {
            freeEndGapsAction = new GeneiousAction.ToggleAction(freeEndGapsOptions) {
                @Override
                public void actionToggled(ActionEvent event, boolean z) {
                    viewer.editor.setFreeEndGaps(!viewer.editor.isFreeEndGaps());
                }
            };
            freeEndGapsAction.setSelected(viewer.editor.isFreeEndGaps());
        }
        return freeEndGapsAction;
    }

    public void updateEnabledStatesSoon() {
        // Hands updateEnabledStates to CallSoon instead of running it now. The Allow Editing
        // toggle uses this.
        CallSoon.add(updateEnabledStatesRunnable);
    }

    public void updateEnabledStates() {
        // Recomputes the enabled state of every shared action from the editor, the selection, the
        // navigation history and the document type. On its first call it also builds both
        // generator submenus, which fills generatorActions.
        AnnotationRecord2 selectedAnnotation = selection.getSelectedAnnotation();
        boolean hasAnnotation = selectedAnnotation != null;
        // Cut needs editing allowed and a residue selection, while paste needs only editing
        // allowed.
        boolean canEditResidues = viewer.editor.isEditingAllowed() && selection.hasResidueSelection(false);
        saveAction.setEnabled(viewer.editor.hasUnsavedChanges());
        showAnnotationsAction.setEnabled(selection.hasSelection());
        cutAction.setEnabled(canEditResidues);
        deleteAction.setEnabled(canEditResidues || viewer.editor.hasDeletableSelection());
        copyPropertiesAction.setEnabled(hasAnnotation);
        editAnnotationAction.setEnabled(selectedAnnotation != null && !selectedAnnotation.isReadOnly());
        deleteAnnotationAction.setEnabled(selectedAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(hasAnnotation);
        undoAction.setEnabled(viewer.editor.canUndo());
        redoAction.setEnabled(viewer.editor.canRedo());
        pasteAction.setEnabled(viewer.editor.isEditingAllowed());
        // Whether document 0 is in the local repository decides whether Allow Editing, Add/Edit
        // Annotation and both generator submenus are enabled.
        boolean inLocalRepository = viewer.getDocument(0, false).isInLocalRepository();
        allowEditingAction.setEnabled(inLocalRepository);
        addEditAnnotationAction.setEnabled((selection.hasResidueSelection(true) || hasAnnotation) && inLocalRepository);
        // When enabled, the combined action takes the edit label and icon if the selected
        // annotation is editable, and the add ones otherwise. While action labels are locked only
        // the icon changes. When disabled and unlocked, the name goes back to the options'
        // default.
        if (addEditAnnotationAction.isEnabled()) {
            AnnotationRecord2 annotation = viewer.selectionController.getSelectedAnnotation();
            boolean editsExisting = annotation != null && annotation.isEditable();
            if (!viewer.actionLabels.isLocked()) {
                addEditAnnotationAction.setName(editsExisting ? "Edit Annotation" : "Add Annotation");
            }
            addEditAnnotationAction.setIcons(editsExisting ? editAnnotationIcon : addAnnotationIcon);
        } else if (!viewer.actionLabels.isLocked()) {
            addEditAnnotationAction.setName(addEditAnnotationOptions.getName());
        }
        getAnnotatePredictMenu().setEnabled(inLocalRepository);
        getPrimerDesignMenu().setEnabled(inLocalRepository);
        backAction.setEnabled(viewer.navigationHistory.canGoBack());
        forwardAction.setEnabled(viewer.navigationHistory.canGoForward());
        // Trace, show sequences and RNA/DNA conversion are enabled only for nucleotides, and the
        // six agreement actions only for alignments.
        showTraceAction.setEnabled(viewer.isNucleotide());
        showSequencesAction.setEnabled(viewer.isNucleotide());
        convertRnaDnaAction.setEnabled(viewer.isNucleotide());
        changeNumberingAction.setEnabled(canChangeNumbering());
        goToNextAgreementAction.setEnabled(viewer.isAlignment());
        goToNextAgreementReverseAction.setEnabled(viewer.isAlignment());
        goToNextAgreementSkipAction.setEnabled(viewer.isAlignment());
        goToNextAgreementReverseSkipAction.setEnabled(viewer.isAlignment());
        goToNextAgreementWrapAction.setEnabled(viewer.isAlignment());
        goToNextAgreementReverseWrapAction.setEnabled(viewer.isAlignment());
        viewer.settings.annotations.checkAnnotationNavigationButtonsEnabledState();
    }

    private boolean canChangeNumbering() {
        // True only for a single sequence that is not an alignment, is not read-only and is an
        // EditableSequenceDocument. If any test fails, the result is false.
        return !viewer.isAlignment() && viewer.getSequenceCount() == 1 && !viewer.isSequenceReadOnly(0) && viewer.getSequence(0) instanceof EditableSequenceDocument;
    }

    public GeneiousAction getAnnotatePredictMenu() {
        // Built once and cached. It keeps only the generator actions whose main menu location is
        // AnnotateAndPredict, adds three dividers with values 0.2, 0.3 and 0.6 marked NotPresent,
        // and orders the whole list with getActionsInMainMenuOrder.
        if (annotatePredictMenu != null) {
            return annotatePredictMenu;
        }
        List<GeneiousAction> list = new ArrayList<>();
        generatorActions = annotationGenerators.getActions();
        for (AnnotationGeneratorActions.GeneratorAction action : generatorActions) {
            if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                list.add(action);
            }
        }
        list.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.2));
        list.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.3));
        list.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.6));
        List<GeneiousAction> actionsInMainMenuOrder = GeneiousAction.getActionsInMainMenuOrder(list);
        annotatePredictMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Annotate & Predict", null,
                IconUtilities.getIcons("annotatePredict16.png")), actionsInMainMenuOrder) {
            @Override
            public void actionPerformed(ActionEvent event) {
                super.actionPerformed(event);
            }
        };
        return annotatePredictMenu;
    }

    public GeneiousAction getPrimerDesignMenu() {
        // Built once and cached. It keeps the generators whose class name contains the primer
        // design package name, adds one popup divider, and orders the list by popup menu order.
        // Like getAnnotatePredictMenu, it replaces generatorActions with a fresh list.
        if (primerDesignMenu != null) {
            return primerDesignMenu;
        }
        List<GeneiousAction> list = new ArrayList<>();
        generatorActions = annotationGenerators.getActions();
        for (AnnotationGeneratorActions.GeneratorAction action : generatorActions) {
            if (action.getGeneratorClassName().contains("com.nordedex.plugins.primerDesign")) {
                list.add(action);
            }
        }
        list.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.49));
        List<GeneiousAction> actionsInPopupMenuOrder = GeneiousAction.getActionsInPopupMenuOrder(list);
        primerDesignMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Primer Design", null,
                IconUtilities.getIcons("primers16.png", "primers24.png")), actionsInPopupMenuOrder) {
            @Override
            public void actionPerformed(ActionEvent event) {
                super.actionPerformed(event);
            }
        };
        return primerDesignMenu;
    }

    public void updateSelectedStates() {
        // Builds nothing. It resyncs only the toggles that already exist and rechecks each
        // generator action in the last stored list.
        if (circularAction != null) {
            circularAction.setSelected(viewer.topology.isCircular(0));
        }
        if (generatorActions != null) {
            for (AnnotationGeneratorActions.GeneratorAction action : generatorActions) {
                action.checkEnabled();
            }
        }
        if (freeEndGapsAction != null) {
            freeEndGapsAction.setSelected(viewer.editor.isFreeEndGaps());
        }
    }
}
