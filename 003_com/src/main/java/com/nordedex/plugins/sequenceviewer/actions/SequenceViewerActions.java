/*
 * Builds and holds the actions that a sequence viewer offers in its toolbars, menus and
 * right-click menu, and each one forwards to the viewer's editor, selection, zoom controller or
 * history. The host reaches most of them through one ActionProvider, whose getters hand out shared
 * action objects; the save getter and the "other actions" getter first refresh enabled states
 * through updateActionStates. That method, and showContextMenu, which builds a fresh popup on
 * every right-click, read the current selection, hovered annotation and editor state and set each
 * shared action's enabled flag. The tools submenu and the circular and free-end-gap toggles are
 * created on first request and then cached, and generatorActionList is filled only when the tools
 * menu is first built.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.ZoomController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyMenus;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationActions;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEditor;
import com.nordedex.plugins.sequenceviewer.editing.SetReferenceSequenceAction;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionActions;
import com.nordedex.plugins.sequenceviewer.SequenceFields;
import com.nordedex.plugins.sequenceviewer.rendering.NameLabelRenderer;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionController;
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

import unnamed.SequenceSelection2;
import unnamed.PaintUtils;

/**
 * Actions used by the sequence viewer.  Manages variables which need to be persistent.
 *
 */
public final class SequenceViewerActions {

    /**
     * Built in the constructor from the same viewer and selection this class keeps, and exposed as
     * a public final field.
     */
    public final ExtractionController extractor;
    private SequenceViewer2 viewer;
    /**
     * The selection passed to the constructor; several actions read it here and others go through
     * viewer.selection instead.
     */
    private SequenceSelection2 selection;

    public AnnotationActions annotationGenerators;
    /**
     * Null until getToolsMenu runs for the first time, which fetches the generator actions and
     * stores them here; updateToggleStates checks for null for that reason.
     */
    private List<AnnotationActions.GeneratorAction> generatorActionList;

    private GeneiousAction goToNextAgreement;
    private GeneiousAction goToPreviousAgreement;
    private GeneiousAction goToNextAgreementLoose;
    private GeneiousAction goToPreviousAgreementLoose;

    private GeneiousAction copyAlignedAction;
    private GeneiousAction exportAction;
    private GeneiousAction copyFormattedAction;
    private GeneiousAction convertRnaDnaAction;
    private GeneiousAction changeNumberingAction;
    private GeneiousAction goToResidueAction;

    /**
     * Must stay declared above editAnnotationAction, because instance fields are set in textual
     * order and that action's options read this value when they are built.
     */
    public Icons annotationIcons = IconUtilities.getIcons("annotate16.png");


    /**
     * Instance field initializers, including every anonymous action below, run before this body,
     * so viewer and selection are still null at that point; this is harmless because those actions
     * only read the fields when they are performed.
     */
    public SequenceViewerActions(SequenceViewer2 viewer, SequenceSelection2 selection) {
        extractor = new ExtractionController(viewer, selection);

        this.viewer = viewer;
        this.selection = selection;
        this.annotationGenerators = new AnnotationActions(viewer);

        //navigation, copy and export actions
        goToNextAgreement = new GoToNextAgreement(viewer, false, false);
        // The two flags pair with the field names: the first is true for the "previous" fields and
        // the second for the "loose" fields.
        goToPreviousAgreement = new GoToNextAgreement(viewer, true, false);
        goToNextAgreementLoose = new GoToNextAgreement(viewer, false, true);
        goToPreviousAgreementLoose = new GoToNextAgreement(viewer, true, true);
        // The field names and the factory methods do not match one to one: copyAlignedAction comes
        // from extractAction, copyFormattedAction from reverseComplementAction and exportAction
        // from translationAction, and updateActionStates treats the last two as nucleotide-only.
        copyAlignedAction = ExtractionActions.extractAction(viewer);
        copyFormattedAction = ExtractionActions.reverseComplementAction(viewer);
        exportAction = ExtractionActions.translationAction(viewer);
        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(viewer);
        changeNumberingAction = new ChangeNumberingAction(viewer);
        goToResidueAction = new GoToResidueAction(viewer);
    }

    public void onViewChanged() {
    }


    /**
     * @return a provider of the actions for this object
     */
    public ActionProvider getActionProvider() {
        // Returns the same provider object on every call, so listeners and actions the host gets
        // from it stay tied to this instance.
        return actionProvider;
    }

    /**
     * Most getters return the shared action fields unchanged, so any enabled state the host sees
     * is whatever the latest updateActionStates or showContextMenu call left behind.
     */
    ActionProvider actionProvider = new ActionProvider() {
        public GeneiousAction getCopyAction() {
            return copyResiduesAction;
        }

        public GeneiousAction getSelectAllAction() {
            return selectAllAction;
        }

        public GeneiousAction getPasteAction() {
            return pasteResiduesAction;
        }

        public GeneiousAction getCutAction() {
            return cutResiduesAction;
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
            // Refreshes every enabled flag first, so that the save action reflects
            // editor.canSave() at the moment the host asks for it.
            updateActionStates();
            return saveAction;
        }

        // Builds a new list on each call; getToolsMenu creates and caches the tools submenu on the
        // first call and reuses it afterwards.
        public List<GeneiousAction> getOtherActions() {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
            actions.add(copyAlignedAction);
            actions.add(copyFormattedAction);
            actions.add(exportAction);

            actions.add(new GeneiousAction.Divider());
            actions.add(allowEditingToggle);
            actions.add(addOrEditAnnotationAction);
            actions.add(getToolsMenu());

            // Syncs the toggle's checked state with the editor before handing it out, because the
            // editor's editing flag can change without going through this toggle.
            allowEditingToggle.setSelected(viewer.editor.isEditingAllowed());

            updateActionStates();
            return actions;
        }

        // generatorActionList is assigned only inside getToolsMenu, which updateActionStates and
        // getOtherActions also call, so the tools menu must have been built before this list is
        // assembled.
        public List<GeneiousAction> getExternalActions() {
            List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

            //navigation
            actions.add(goToResidueAction);
            // Renames the shared action each time the list is built, for example "Go To Base..."
            // for nucleotide data and "Go To Residue..." otherwise.
            goToResidueAction.setName("Go To " + (viewer.isNucleotide() ? "Base..." : "Residue..."));
            actions.add(goToNextAgreement);
            actions.add(goToPreviousAgreement);
            actions.add(goToNextAgreementLoose);
            actions.add(goToPreviousAgreementLoose);

            //copy and export
            actions.add(copyAlignedAction);
            actions.add(copyFormattedAction);
            actions.add(exportAction);
            actions.add(convertRnaDnaAction);
            actions.add(changeNumberingAction);

            //zoom
            actions.add(zoomInAction);
            actions.add(zoomOutAction);
            actions.add(zoomToFullViewAction);
            actions.add(zoomTo100Action);
            actions.add(zoomToSelectionAction);

            //tools
            actions.addAll(generatorActionList);

            //editing section
            actions.add(new GeneiousAction.ToggleAction(allowEditingToggle) {
                @Override
                public void actionToggled(ActionEvent e, boolean inToolBar) {
                    allowEditingToggle.setSelected(inToolBar);
                    allowEditingToggle.actionToggled(e, inToolBar);
                }
            }.setInMainToolbar(false));
            // Same wrapping idea for the annotation action: the copy is kept out of the main
            // toolbar while the work is delegated to the shared instance.
            actions.add(new GeneiousAction(addOrEditAnnotationAction) {
                public void actionPerformed(ActionEvent e) {
                    addOrEditAnnotationAction.actionPerformed(e);
                }
            }.setInMainToolbar(false));

            return actions;
        }

        // Listeners are kept in listenerManager, which is declared further down; it is already set
        // by the time these methods can be called, because all field initializers finish before
        // the constructor returns.
        public void addActionsChangedListener(SimpleListener simpleListener) {
            listenerManager.add(simpleListener);
        }

        public void removeActionsChangedListener(SimpleListener simpleListener) {
            listenerManager.remove(simpleListener);
        }
    };

    /**
     * Static options shared by every instance; setProOnly marks both actions as restricted to the
     * pro edition.
     */
    public static final GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing",
            "Allow editing the sequences or alignment", StandardIcons.edit.getIcons()).setProOnly(true);
    public static final GeneiousActionOptions annotationOptions = new GeneiousActionOptions("Annotation",
            "Select a region to add an annotation or select an existing annotation to edit it", IconUtilities.getIcons("annotate16.png")).setProOnly(true);

    /**
     * The shortcuts pair up: the menu mask with equals zooms in and with minus zooms out, and
     * adding Alt to each gives "Zoom in to 100%" and "Zoom out to full view".
     */
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomTo100Options = new GeneiousActionOptions("Zoom in to 100%").setShortcutKey(KeyStroke.getKeyStroke(
            KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToFullViewOptions = new GeneiousActionOptions("Zoom out to full view").setShortcutKey(
            KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");


/** Geneious Actions List*/


    private  GeneiousAction pasteResiduesAction = new GeneiousAction("Paste residues") {
        public void actionPerformed(ActionEvent e) {
            // The clipboard text goes to the editor as it is; updateActionStates enables this
            // action only while editing is allowed.
            String text = Utils.getClipboardText();
            viewer.editor.pasteText(text);
        }
    };

    private GeneiousAction undoAction = new GeneiousAction("Undo") {
        public void actionPerformed(ActionEvent e) {
            viewer.editor.undo();
        }
    };
    private  GeneiousAction redoAction = new GeneiousAction("Redo") {
        public void actionPerformed(ActionEvent e) {
            viewer.editor.redo();
        }
    };

    /**
     * Copies before deleting so the text is taken while the residues still exist; the arguments
     * match "Copy Residues", while "Copy Names and Residues" differs only in its first argument.
     */
    private  GeneiousAction cutResiduesAction = new GeneiousAction("Cut residues") {
        public void actionPerformed(ActionEvent e) {
            // With nothing selected it returns before touching the clipboard, so the clipboard is
            // not overwritten with empty text.
            if (!viewer.selection.hasSelectedIntervals()) {
                return;
            }
            Utils.setClipboardText(selection.getSelectedSequenceText(false, true));
            viewer.editor.deleteResidues(false);
        }
    };

    private  GeneiousAction deleteResiduesAction = new GeneiousAction("Delete Residues") {
        public void actionPerformed(ActionEvent e) {
            if (!viewer.selection.hasSelectedIntervals()) {
                return;
            }
            viewer.editor.deleteResidues(false);
        }
    };

    private  GeneiousAction copyResiduesAction = new GeneiousAction("Copy Residues") {
        public void actionPerformed(ActionEvent e) {
            // When the selection reports both a column and a row (both zero or more), the text
            // comes from that row's sequence together with the annotation at that spot; otherwise
            // the selected intervals are copied.
            int column = selection.getColumn();
            int row = selection.getRow();

            if (column >= 0 && row >= 0) {
                final EditableAnnotation a = viewer.layoutDepth.getAnnotationAt(row, column);

                SequenceDocument refSeq = viewer.getSequenceForRow(row);
                // Stops without changing the clipboard when the row has no sequence behind it.
                if (refSeq == null) {
                    return;
                }
                Utils.setClipboardText(PaintUtils.getSequenceText(refSeq, a));
            }
            else {
                Utils.setClipboardText(selection.getSelectedSequenceText(false, true));
            }
        }
    };


    /**
     * A plain Swing action rather than a GeneiousAction, because it appears only in the context
     * menu and not through the provider.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        public void actionPerformed(ActionEvent e) {
            Utils.setClipboardText(selection.getSelectedSequenceText(true, true));
        }
    };


    private  GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to the sequences to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            viewer.editor.save();
        }
    }.setInMainToolbar(true);

    /**
     * If the editor refuses to toggle, the checkbox is forced back to unchecked and nothing else
     * happens. Otherwise the new state is applied, action states are refreshed and the layout is
     * rebuilt before repainting, because the layout can depend on whether editing is on.
     */
    private  GeneiousAction.ToggleAction allowEditingToggle = new GeneiousAction.ToggleAction(allowEditingOptions.setInMainToolbar(true)) {
        @Override
        public void actionToggled(ActionEvent e, boolean inToolBar) {
            if (!viewer.editor.canToggleEditing()) {
                allowEditingToggle.setSelected(false);
                return;
            }

            viewer.editor.setEditingAllowed(allowEditingToggle.isSelected());
            updateActionStates();
            viewer.refreshLayout();
            viewer.repaintViewer();
        }
    };

    /**
     * A hovered annotation is opened for editing only when it is a user feature; any other
     * annotation, or none, leads to adding a new annotation instead.
     */
    private  NordedexAction addOrEditAnnotationAction = new NordedexAction(annotationOptions.setInMainToolbar(true)) {
        public void actionDone(ActionEvent e) {
            EditableAnnotation a = viewer.selection.getHoverAnnotation();
            if (a != null && a.isUserFeature()) {
                viewer.annotationEditor.editAnnotation(a);
            }
            else {
                viewer.annotationEditor.addAnnotation();
            }
        }
    };

    /**
     * Options are built here with annotationIcons, so this field depends on that one being
     * initialized earlier in the class.
     */
    private  NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", annotationIcons).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            // Edits whatever annotation is hovered; the menu and updateActionStates enable this
            // only when one exists and it has no label.
            EditableAnnotation a = viewer.selection.getHoverAnnotation();
            viewer.annotationEditor.editAnnotation(a);
        }
    };

    private  NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", StandardIcons.plus.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.annotationEditor.addAnnotation();
        }
    };

    private  NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.editor.deleteSelectedAnnotations();
        }
    };

    private  NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.editor.deleteAnnotationsOfType();
        }
    };

    /**
     * The back and forward actions have empty names and only tooltips, and they simply step
     * through the viewer's history.
     */
    private  GeneiousAction backAction = new GeneiousAction("", "Go back") {
        public void actionPerformed(ActionEvent e) {
            viewer.history.goBack();
        }
    }.setInMainToolbar(true);

    private  GeneiousAction forwardAction = new GeneiousAction("", "Go forward") {
        public void actionPerformed(ActionEvent e) {
            viewer.history.goForward();
        }
    }.setInMainToolbar(true);


    private  GeneiousAction zoomInAction = new GeneiousAction(zoomInOptions) {
        public void actionPerformed(ActionEvent e) {
            // The false argument gives a normal zoom step, while zoomTo100Action passes true to
            // the same method; the zoom-out pair below works the same way.
            viewer.zoomController.zoomInOrTo100(false);
        }
    };

    private  GeneiousAction zoomOutAction = new GeneiousAction(zoomOutOptions) {
        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomOutOrFit(false);
        }
    };

    private  GeneiousAction zoomTo100Action = new GeneiousAction(zoomTo100Options) {
        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomInOrTo100(true);
        }
    };

    private  GeneiousAction zoomToFullViewAction = new GeneiousAction(zoomToFullViewOptions) {
        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomOutOrFit(true);
        }
    };

    public GeneiousAction zoomToSelectionAction = new GeneiousAction(zoomToSelectionOptions) {
        public void actionPerformed(ActionEvent e) {
            // ANY lets the controller choose whatever zoom level fits the selection.
            viewer.zoomController.zoomWithin(ZoomController.AllowedZoom.ANY);
        }
    };


    private  GeneiousAction selectAllAction = new GeneiousAction("Select All") {
        public void actionPerformed(ActionEvent e) {
            // Selects only the current row, not every row of the document.
            selection.selectCurrentRow();
        }
    };


    private  Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        public void actionPerformed(ActionEvent e) {
            // Copies the hovered annotation's text; it is enabled only while an annotation is
            // hovered.
            Utils.setClipboardText(selection.getHoverAnnotationText());
        }
    };



    /**
     * Holds the last popup shown, for isContextMenuShowing; showContextMenu builds it in a local
     * variable of the same name and stores it here just before showing it.
     */
    private JPopupMenu popupMenu = null;

    public void showContextMenu(Point clickPos, final int row) {
        // True when row is at or past viewer.getRowCount(); for example with 3 rows, row 1 gives
        // false and the copy and export items below are disabled.
        final boolean isSequenceRow = row >= viewer.getRowCount();
        JPopupMenu popupMenu = new JPopupMenu();

        // The hovered annotation is selected first, so that the column logic and the enabled
        // states below see it.
        selection.selectHoveredAnnotation(false);

        // A column is selected for the clicked row only when that row is not already part of the
        // selected intervals and has no column of its own; for example, right-clicking inside an
        // existing selection keeps it unchanged.
        boolean selectCol = true;
        if (selection.hasSelectedIntervals() && selection.isRowSelected(row)) {
            selectCol = false;
        }
        else if (selection.getColumnForRow(row) >= 0) {
            selectCol = false;
        }

        if (selectCol) {
            selection.selectColumn(row);
        }

        // Refreshes the shared actions before the menu items are made from them, so each item
        // starts with the current enabled state.
        updateActionStates();

        //--------------- copy section ---------------
        JMenuItem copyResidues = new JMenuItem(copyResiduesAction);
        JMenuItem copyNameAndResidues = new JMenuItem(copyNamesAndResiduesAction);
        JMenuItem exportAlignedSequence = new JMenuItem(copyAlignedAction);
        JMenuItem copyFormattedSequence = new JMenuItem(copyFormattedAction);
        JMenuItem exportSequenceMenuItem = new JMenuItem(exportAction);

        // These calls disable only the menu items, not the shared actions, so toolbar and
        // main-menu copies of the same actions are not affected.
        if (!isSequenceRow) {
            copyResidues.setEnabled(false);
            copyNameAndResidues.setEnabled(false);
            exportAlignedSequence.setEnabled(false);
            copyFormattedSequence.setEnabled(false);
            exportSequenceMenuItem.setEnabled(false);
        }


        popupMenu.add(copyResidues);

        // Copying names alongside residues is offered only when more than one document is shown.
        if (viewer.getDocumentCount() > 1) {
            popupMenu.add(copyNameAndResidues);
        }

        //--------------------- delete residues ---------------------
        final String s = viewer.getSelectionNoun();
        // Built fresh for each menu so its label uses the current selection noun; it checks
        // editing itself and shows a message, rather than being disabled, when editing is off.
        GeneiousAction ga = new GeneiousAction("Delete Selected " + s) {
            public void actionPerformed(ActionEvent e) {
                if (!viewer.editor.isEditingAllowed()) {
                    Dialogs.showMessageDialog("You need to turn on \"Allow Editing\" to delete " + viewer.getSequenceNoun());
                    return;
                }
                if (!viewer.selection.hasSelectedIntervals()) {
                    return;
                }
                viewer.editor.deleteSelection(false);
            }
        };

        ga.setEnabled(viewer.selection.hasSelectedIntervals());
        popupMenu.add(new JMenuItem(ga));

        popupMenu.addSeparator();

        //--------------- annotation section ---------------
        JMenu annotationMenu = new JMenu("Annotation");
        // A negative row disables the whole annotation submenu.
        annotationMenu.setEnabled(row >= 0);
        annotationMenu.setIcon(annotationIcons.getIcon16());

        annotationMenu.add(new  JMenuItem(copyPropertiesAction));

        // These states are set again here, after the hover annotation has been selected; Edit also
        // requires that the annotation has no label.
        EditableAnnotation annotation = viewer.selection.getHoverAnnotation();
        editAnnotationAction.setEnabled(annotation != null && !annotation.hasLabel());
        deleteAnnotationAction.setEnabled(annotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(annotation != null);
        addAnnotationAction.setEnabled(selection.isSelectionDeletable(false));

        // Only one of Edit or Add is shown, chosen by whether an annotation is hovered; Delete and
        // "delete of type" are always added but stay disabled without one.
        if (annotation != null) {
            annotationMenu.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
        }
        else {
            annotationMenu.add(new ProOnlyComponents.MenuItem(addAnnotationAction));
        }



        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));

        if (annotation != null) {
            // The shared action is renamed after the hovered type, for example "Delete all CDS";
            // when no annotation is hovered the name is not changed and keeps its last value.
            deleteAnnotationsOfTypeAction.setName("Delete all " + annotation.getType());
        }

        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));

        // The three copy submenus cover one annotation, all annotations of the same type, and all
        // annotations, and they appear only for sequence rows when the viewer allows copying
        // annotations.
        if (isSequenceRow && viewer.canCopyAnnotations()) {
            annotationMenu.addSeparator();
            annotationMenu.add(AnnotationCopyMenus.buildCopyMenu(viewer, AnnotationCopyMenus.CopyAnnotations.SingleAnnotation, annotation, row));
            annotationMenu.add(AnnotationCopyMenus.buildCopyMenu(viewer, AnnotationCopyMenus.CopyAnnotations.AllAnnotationsOfSameType, annotation, row));
            annotationMenu.add(AnnotationCopyMenus.buildCopyMenu(viewer, AnnotationCopyMenus.CopyAnnotations.AllAnnotations, annotation, row));
        }


        popupMenu.add(annotationMenu);

        //--------------- export section ---------------
        popupMenu.addSeparator();

        popupMenu.add(exportAlignedSequence);
        popupMenu.add(copyFormattedSequence);
        popupMenu.add(exportSequenceMenuItem);


        //--------------- alignment section ---------------
        if (viewer.isAlignment()) {
            popupMenu.addSeparator();

            final int r = row;

            // Clicking on the row that is already the reference passes -1; any other row passes
            // its own index. For example, with row 2 as reference, clicking row 2 gives
            // SetReferenceSequenceAction(-1).
            GeneiousAction.ToggleAction setReferenceAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence", "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {
                @Override
                public void actionToggled(ActionEvent e, boolean inToolBar) {
                    int setReference = r;
                    if (viewer.referenceSequence.isReferenceSequence(r)) {
                        setReference = -1;
                    }
                    viewer.editor.setReferenceSequence(new SetReferenceSequenceAction(setReference));
                }
            };

            // The checkmark shows whether this row is the reference now, and the item is disabled
            // for negative rows.
            setReferenceAction.setSelected(viewer.referenceSequence.isReferenceSequence(r));
            setReferenceAction.setEnabled(r >= 0);
            popupMenu.add((Component)setReferenceAction.asMenuItem());
        }

        //--------------- go to reference sequence menu action ---------------
        if (viewer.isAlignment()) {
            popupMenu.addSeparator();

            // The indices are collected when the menu is built and held in a final list, so
            // clicking later uses this snapshot even if the selection changes in between.
            final List<Integer> selectedIndices = new ArrayList<Integer>();

            // Only selected rows that have a referenced sequence are kept; the label becomes
            // plural when more than one is kept, and the item is disabled when none are.
            for (Integer i : viewer.selection.copySelection().getSelectedIndices()) {
                if (viewer.getReferencedSequence(i) != null) {
                    selectedIndices.add(i);
                }
            }

            String name = "Go to Referenced Sequence";
            if (selectedIndices.size() > 1) {
                name += "s";
            }

            GeneiousAction goToReference = new GeneiousAction(name, "", NameLabelRenderer.goToReferenceIcons) {
                public void actionPerformed(ActionEvent e) {
                    viewer.goToSequences(selectedIndices);
                }
            };
            goToReference.setEnabled(selectedIndices.size() > 0);
            popupMenu.add(goToReference);
        }

        //---------------- editing name ---------------
        if (viewer.nameColumn.isVisible() && row >= 0) {
            final int myRow = row;

            // The field shown in the name column decides what is edited; isName is true only when
            // it is the name option itself, and the label adds "in original sequence" when it is
            // another field and annotations can be copied.
            final SequenceFields.DisplayedField selectedOption = viewer.sequenceFields.getSelectedOption();
            final boolean isName = selectedOption == viewer.sequenceFields.getNameOption();
            final String name = selectedOption.getName2();
            final boolean editNameInOriginalSequence = !isName && viewer.canCopyAnnotations();

            final GeneiousAction editName = new GeneiousAction("Edit " + name + (editNameInOriginalSequence ? " in original sequence" : ""), "", StandardIcons.addNote.getIcons()) {
                public void actionPerformed(ActionEvent e) {
                    // Editing is refused when a reference sequence is set and gaps are hidden,
                    // before any dialog opens.
                    if (viewer.referenceSequence.hasReferenceSequence() && viewer.isHidingGaps()) {
                        Dialogs.showMessageDialog("Sorry, but you can't edit " + name.toLowerCase() + " when hiding gaps in the alignment reference sequence. " +
                                "Try turning that setting off first under the \"Layout  &  Properties/Layout\" settings.", "Can't Edit " + name);
                        return;
                    }

                    String origName = viewer.sequenceFields.getNumberedName(myRow, false);
                    String newName = Dialogs.showTextFieldDialog(name + ": ", origName, "Edit " + name, viewer.parentComponent);

                    // An empty result is rejected only for the name field; other fields may be
                    // cleared.
                    if (isName && "".equals(newName)) {
                        Dialogs.showMessageDialog("You can't give a sequence an empty name");
                        return;
                    }

                    // A null result, meaning the dialog was cancelled, and an unchanged value both
                    // end the action without writing anything.
                    if (newName == null || origName.equals(newName)) {
                        return;
                    }

                    // Runs only for names in an alignment whose settings ask for unique names, and
                    // it compares against the display name of every other row; the edited row
                    // itself is skipped.
                    if (isName && viewer.isAlignment() && viewer.settings.isUniqueNames()) {
                        //make sure no other sequence in the alignment already has this name
                        for (int i = 0; i < viewer.getDocumentCount(); i++) {
                            if (i != myRow) {
                                if (viewer.sequenceFields.getDisplayName(i).equals(newName)) {
                                    Dialogs.showMessageDialog("There is already a sequence in this alignment called " + newName);
                                    return;
                                }
                            }
                        }
                    }

                    // The new value is written through the editor under the field's code, not its
                    // display name.
                    viewer.editor.setFieldValue(myRow, selectedOption.getCode2(), newName);
                }
            };
            editName.setInPopupMenu(true);

            // Enabled only for editable String fields; a locked row stays editable only when its
            // document is Renamable.
            boolean editable = selectedOption.getDocumentField().isEditable();
            boolean isString = selectedOption.getDocumentField().getValueType() == String.class;
            boolean enabled = editable && isString;

            if (viewer.isSequenceLocked(myRow) && !(viewer.getDocumentForRow(myRow) instanceof Renamable)) {
                enabled = false;
            }
            
            editName.setEnabled(enabled);
            popupMenu.add(editName);

        }

        if (row >= 0) {
            // Toggle states are refreshed before the circular item is added, so that its checkmark
            // matches the editor.
            updateToggleStates();
            popupMenu.add((Component) getCircularAction().asMenuItem());
        }

        //---------------- removing the sequence from an alignment ---------------
        if (viewer.isAlignment()) {
            popupMenu.addSeparator();

            // The same -2 value is passed to getDeleteSequences here and to removeSequence when
            // the action runs.
            int row2 = -2;
            AnnotationEditor.DeleteSequences deleteSequences = viewer.editor.getDeleteSequences(row2);
            int count = selection.countSelectedRows();

            // The label uses the number of selected rows, for example "Remove 3 Sequences", and
            // "Remove Sequence" for one or none.
            String tempName = count > 1 ? "Remove " + count + " Sequences" : "Remove Sequence";
            NordedexActionOptions options = new NordedexActionOptions(tempName, tempName, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0.0);
            NordedexAction removeAction = new NordedexAction(options) {
                public void actionDone(ActionEvent e) {
                    viewer.editor.removeSequence(-2);
                }
            };

            // The action is disabled when the editor reports that no sequences can be deleted.
            removeAction.setEnabled(deleteSequences != AnnotationEditor.DeleteSequences.None);

            popupMenu.add(new ProOnlyComponents.MenuItem(removeAction));
        }

        this.popupMenu = popupMenu;
        // The click position is taken as coordinates within parentComponent, and the int casts
        // drop any fraction.
        popupMenu.show(viewer.parentComponent, (int)clickPos.getX(), (int)clickPos.getY());
    }


    public boolean isContextMenuShowing() {
        // False before the first menu is shown, and false once the last one has closed.
        return popupMenu != null && popupMenu.isShowing();
    }

    private GeneiousAction.ToggleAction circularAction = null;

    /**
     * Created once and cached; the label is chosen at creation from the document count, so it
     * becomes plural only if more than one document is shown then.
     */
    private GeneiousAction.ToggleAction getCircularAction() {
        if (circularAction == null) {
            circularAction = new GeneiousAction.ToggleAction(
                    new NordedexActionOptions("Circular Sequence" + (viewer.getDocumentCount() > 1 ? "s" : ""), "", IconUtilities.getIcons("circular16.png"), null,
                    GeneiousActionOptions.MainMenu.NotPresent, true, true, null, false, 1.0)) {
                @Override
                public void actionToggled(ActionEvent e, boolean inToolBar) {
                    // Turning circular on is refused for alignments with a dialog and also needs
                    // confirmCircular to return true; turning it off skips both checks.
                    if (!viewer.editor.isCircularAt(0)) { //we're toggling to ON circular
                        if (viewer.isAlignment()) {
                            Dialogs.showMessageDialog("Circular alignments are not supported yet",
                                    "Circular alignments are not supported", viewer.parentComponent, Dialogs.DialogIcon.INFORMATION);
                            return;
                        }

                        if (!viewer.editor.confirmCircular(true)) {
                            return;
                        }
                    }
                    // Flips the state based on document 0 and passes -1 as the target, so a single
                    // document's state decides the toggle.
                    viewer.editor.setCircular(-1, !viewer.editor.isCircular(0));
                }
            };
        }
        return circularAction;
    }

    private GeneiousAction.ToggleAction freeEndGapsAction = null;

    /**
     * Created once and cached like the circular toggle; each click flips the editor's
     * free-end-gaps flag.
     */
    private GeneiousAction.ToggleAction getFreeEndGapsAction() {
        if (freeEndGapsAction == null) {
            freeEndGapsAction = new GeneiousAction.ToggleAction(
                    new NordedexActionOptions("Free End Gap Alignment", "Whether or not this alignment is considered to have free end gaps. Free end gaps are not rendered and do not contribute towards statistics nor the similarity graph.", IconUtilities.getIcons("freeEndGaps16.png"), null,
                    GeneiousActionOptions.MainMenu.NotPresent, true, true, null, false, 1.0)) {
                @Override
                public void actionToggled(ActionEvent e, boolean inToolBar) {
                    viewer.editor.setFreeEndGaps(!viewer.editor.hasFreeEndGaps());
                }
            };
        }
        return freeEndGapsAction;
    }


    /**
     * Recomputes enabled flags from the hovered annotation, selection and editor; callers run it
     * after state changes, and getSaveAction and getOtherActions run it before returning actions.
     */
    public void updateActionStates() {
        EditableAnnotation annotation = selection.getHoverAnnotation();
        final boolean hasAnnotation = annotation != null;

        // isSelectionDeletable is asked with true here and with false for the editing checks
        // below; a hovered annotation alone also counts as something to copy.
        final boolean hasSelection = selection.isSelectionDeletable(true) || hasAnnotation;


            final boolean editing = viewer.editor.isEditingAllowed();
            final boolean canEditSelection = editing && selection.isSelectionDeletable(false);
            saveAction.setEnabled(viewer.editor.canSave());
            copyAlignedAction.setEnabled(hasSelection);

            cutResiduesAction.setEnabled(canEditSelection);
            // Delete stays enabled without an editable selection if the editor still reports
            // deletable residues.
            deleteResiduesAction.setEnabled(canEditSelection || viewer.editor.hasDeletableResidues());

            copyPropertiesAction.setEnabled(hasAnnotation);
            editAnnotationAction.setEnabled(annotation != null && !annotation.hasLabel());
            deleteAnnotationAction.setEnabled(annotation != null);
            deleteAnnotationsOfTypeAction.setEnabled(hasAnnotation);

            undoAction.setEnabled(viewer.editor.canUndo());
            redoAction.setEnabled(viewer.editor.canRedo());

            pasteResiduesAction.setEnabled(editing);

            //check we are in a local repository
            boolean isLocal = viewer.getDocument(0, false).isInLocalRepository();
            allowEditingToggle.setEnabled(isLocal);
            addOrEditAnnotationAction.setEnabled((selection.isSelectionDeletable(false) || hasAnnotation) && isLocal);
            // Calling getToolsMenu here also builds and caches the tools submenu on the first
            // call, which fills generatorActionList.
            getToolsMenu().setEnabled(isLocal);

            backAction.setEnabled(viewer.history.canGoBack());
            forwardAction.setEnabled(viewer.history.canGoForward());

            //nucleotide-only actions
            exportAction.setEnabled(viewer.isNucleotide());
            copyFormattedAction.setEnabled(viewer.isNucleotide());
            convertRnaDnaAction.setEnabled(viewer.isNucleotide());
            // Renumbering requires a single editable sequence that is not circular.
            changeNumberingAction.setEnabled(this.isSingleEditableSequence() && !viewer.isCircularDocument(0));

            //Next and Previous agreement
            goToNextAgreement.setEnabled(viewer.isAlignment());
            goToPreviousAgreement.setEnabled(viewer.isAlignment());
            goToNextAgreementLoose.setEnabled(viewer.isAlignment());
            goToPreviousAgreementLoose.setEnabled(viewer.isAlignment());

    }

    private boolean isSingleEditableSequence() {
        // True only for one unlocked, editable, non-alignment document; for example, two documents
        // or a locked row 0 give false.
        return !viewer.isAlignment() && viewer.getDocumentCount() == 1 && !viewer.isSequenceLocked(0)
                && viewer.getDocumentForRow(0) instanceof EditableSequenceDocument;
    }


    /**
     * Holds listeners registered through the action provider.
     */
    private SimpleListenerManager listenerManager = new SimpleListenerManager();

    private GeneiousAction.SubMenu toolsSubMenu = null;
    public GeneiousAction getToolsMenu() {
        // The submenu is built once; its contents, including whether free end gaps appear, are
        // fixed by the viewer state at that first call.
        if (toolsSubMenu != null) {
            return toolsSubMenu;
        }
        List<GeneiousAction> previousActions = new ArrayList<GeneiousAction>();

        //add annotation generators menu items
        generatorActionList = annotationGenerators.getGeneratorActions();
        previousActions.addAll(generatorActionList);

        //circular option
        previousActions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.99));
        previousActions.add(getCircularAction());
        // Free end gaps are offered only for alignments with no circular sequences.
        if (viewer.isAlignment() && !viewer.hasCircularSequences()) {
            previousActions.add(getFreeEndGapsAction());
        }

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.addAll(previousActions);

        // The actions are sorted by their main-menu locations, so the order in which they were
        // added does not decide their final position.
        List<GeneiousAction> orderedActions = GeneiousAction.getActionsInMainMenuOrder(actions);

        toolsSubMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Tools", null, StandardIcons.tools.getIcons()), orderedActions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Toggle checkmarks are refreshed after the submenu runs, so they show the
                // editor's current state.
                super.actionPerformed(e);
                updateToggleStates();
            }
        };
        return toolsSubMenu;
    }

    private void updateToggleStates() {
        // Each part is guarded by a null check because these actions and the generator list only
        // exist after their lazy getters have run.
        if (circularAction != null) {
            circularAction.setSelected(viewer.editor.isCircular(0));
            // Circular is disabled for alignments, which matches the refusal in its own handler.
            circularAction.setEnabled(!viewer.isAlignment());
        }

        if (generatorActionList != null) {
            for (AnnotationActions.GeneratorAction ga : generatorActionList) {
                ga.checkEnabled();
            }
        }

        if (freeEndGapsAction != null) {
            freeEndGapsAction.setSelected(viewer.editor.hasFreeEndGaps());
        }
    }


}
