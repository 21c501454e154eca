/*
 * Builds and owns the actions a sequence viewer exposes: clipboard, editing, undo/redo, history
 * navigation, selection, extraction, annotation and row filtering. None of the actions holds a
 * viewer directly. Each resolves the current SequenceViewerManager through the supplier when it
 * runs, then hands the work to that manager's editing, selectionManager, actions or history
 * objects. The constructor starts almost every action disabled and registers a clipboard listener
 * that later turns the paste actions back on. The dedicated-extension flag decides which actions
 * the getters and list builders hand out, and whether any custom toolbar components are offered.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.privateapi.ClipboardSupport;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.ActiveLinkPaste;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerType;
import com.nordedex.plugins.sequenceviewer.controls.FilterPanel;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractActions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class SequenceViewerCommonActionsProvider extends ExtendedActionProvider {
    /**
     * Kept out of the main menu and marked pro-only; its shortcut is V combined with Alt, Shift
     * and the platform menu modifier.
     */
    public static final GeneiousActionOptions pasteWithActiveLinkOptions =
            new GeneiousActionOptions("Paste with Active Link","Paste by creating a new document linked to both the source and selected documents")
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.ALT_MASK | GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK)).setProOnly(true);

    /**
     * Its shortcut is A with Shift and the platform menu modifier, so it sits beside the plain
     * select-all key rather than replacing it.
     */
    public static final GeneiousActionOptions selectEntireSequenceOptions = new GeneiousActionOptions("Select Entire Sequence")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_A, GuiUtilities.MENU_MASK | KeyEvent.SHIFT_MASK));
    public static final GeneiousActionOptions copyTranslationOptions = new GeneiousActionOptions("Copy Translation").setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
    public static final GeneiousActionOptions copyReverseComplementOptions = new GeneiousActionOptions("Copy Reverse Complement").setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);

    /**
     * Only read by getCopyAction, which checks isNucleotide on it.
     */
    private final SequenceViewerType sequenceViewerType;
    /**
     * Fixed at construction. When true, most getters return null, the external action list
     * shrinks, and the filter and chooser toolbar components appear.
     */
    private final boolean isDedicatedExtensionViewer;

    /**
     * Type given to the whole-sequence annotation that getInsertedSequenceAnnotation builds for a
     * pasted sequence.
     */
    public static final String insertedSequenceAnnotationType = "Inserted Sequence";

    /**
     * Consulted on every call to getViewer, so actions always act on whatever manager the supplier
     * returns at that moment, not on one captured at construction.
     */
    private Supplier<SequenceViewerManager> managerSupplier;

    /**
     * Fired by addActions so listeners can rebuild menus from getOtherActions.
     */
    public final SimpleListenerManager actionsChangedListeners = new SimpleListenerManager();

    public final GeneiousAction extractAction;
    public final GeneiousAction extractRegionAction;
    public final GeneiousAction extractAllAction;

    public final FilterPanel filterPanel;

    /**
     * Filled only through addActions. getOtherActions places these after the type and track
     * submenus and before the extract actions.
     */
    private List<GeneiousAction> extraActions = new ArrayList<GeneiousAction>();

    /**
     * Used when the viewer is not a dedicated extension viewer; the constructor picks
     * editAnnotationOptions otherwise.
     */
    public static final GeneiousActionOptions addEditAnnotationOptions = new GeneiousActionOptions("Add/Edit Annotation",
            "Select a region to add an annotation or select an existing annotation to edit it. Hold down shift to create undirected annotations.", SequenceViewerActionsHandler.addAnnotationIcon).setProOnly(true).setToolbarPosition(0.5);
    public static final GeneiousActionOptions editAnnotationOptions = new GeneiousActionOptions("Edit Annotation", "Select an existing annotation to edit it", SequenceViewerActionsHandler.addAnnotationIcon).setProOnly(true).setToolbarPosition(0.5);

    /**
     * getOtherActions lists the action itself, while getExternalActions lists the wrapper below,
     * which forwards every event to it.
     */
    public final NordedexAction annotationAction;
    public final GeneiousAction annotationGeneiousAction;


    /**
     * Both submenus are built in the constructor and appear in getOtherActions only for dedicated
     * extension viewers.
     */
    private SequenceViewerTypeOrTrackSubMenu typeSubMenu;
    private SequenceViewerTypeOrTrackSubMenu trackSubMenu;

    public SequenceViewerTypeOrTrackSubMenu getTypeSubMenu() {
        return typeSubMenu;
    }

    public SequenceViewerTypeOrTrackSubMenu getTrackSubMenu() {
        return trackSubMenu;
    }

    /**
     * Field initializers, including every paste, copy, undo and navigation action declared further
     * down, run before this body, so all of them already exist when it disables them here.
     */
    public SequenceViewerCommonActionsProvider(final SequenceViewerType sequenceViewerType, boolean isDedicatedExtensionViewer, Supplier<SequenceViewerManager> managerGetter) {
        this.sequenceViewerType = sequenceViewerType;
        this.isDedicatedExtensionViewer = isDedicatedExtensionViewer;
        this.managerSupplier = managerGetter;

        // The extract actions get the supplier rather than a manager, so like the others they
        // resolve the viewer when invoked.
        extractAction = ExtractActions.createExtractAction(managerGetter);
        extractAllAction = ExtractActions.createExtractAllAction(managerGetter);
        extractRegionAction = ExtractActions.createExtractRegionAction(managerGetter);

        filterPanel = new FilterPanel(isDedicatedExtensionViewer);

        // If the viewer reports editable selected annotations, they are opened in the annotation
        // editor. Otherwise a new annotation is started, and whether Shift was held during the
        // event is passed along.
        annotationAction = new NordedexAction(isDedicatedExtensionViewer ? editAnnotationOptions : addEditAnnotationOptions) {
            public void actionDone(ActionEvent e) {
                List selected = getViewer().actions.getEditableSelectedAnnotations();

                if(!selected.isEmpty()) {
                    getViewer().annotationEditor.addAnnotations(selected);
                }
                else {
                    getViewer().annotationEditor.addNewAnnotation(SequenceViewerActionsHandler.isShiftDown(e));
                }
            }
        };
        // Forwards to annotationAction so both entries share one behaviour, but each keeps its own
        // enabled flag; that is why both are disabled below.
        annotationGeneiousAction = new GeneiousAction(annotationAction){
            @Override
            public void actionPerformed(ActionEvent e) {
                annotationAction.actionPerformed(e);
            }
        };
        typeSubMenu = new SequenceViewerTypeOrTrackSubMenu("Type", "Filter rows by type", IconUtilities.getIcons("annotation16.png"), 0);
        trackSubMenu = new SequenceViewerTypeOrTrackSubMenu("Track", "Filter rows by track", IconUtilities.getIcons("train16.png"), .01);

        // Everything starts disabled; paste only comes back on when the clipboard listener below
        // calls refreshPasteActions.
        pasteAction.setEnabled(false);
        pasteWithoutAnnotationsAction.setEnabled(false);
        pasteReverseComplementAction.setEnabled(false);
        copyReverseComplementAction.setEnabled(false);
        copyTranslationAction.setEnabled(false);
        undoAction.setEnabled(false);
        redoAction.setEnabled(false);
        cutAction.setEnabled(false);
        deleteAction.setEnabled(false);
        copyAction.setEnabled(false);
        saveAction.setEnabled(false);
        backAction.setEnabled(false);
        forwardAction.setEnabled(false);
        selectAllAction.setEnabled(false);
        extractAction.setEnabled(false);
        extractRegionAction.setEnabled(false);
        extractAllAction.setEnabled(false);
        annotationAction.setEnabled(false);
        annotationGeneiousAction.setEnabled(false);
        filterPanel.getFilterField().setEnabled(false);

        // Every clipboard change triggers refreshPasteActions. The listener is kept in a field and
        // registered once per provider.
        managerListener = new SimpleListener() {
            public void objectChanged() {
                refreshPasteActions();
            }
        };
        ClipboardSupport.addClipboardListener(managerListener);
    }

    public boolean isDedicatedExtensionViewer() {
        return isDedicatedExtensionViewer;
    }

    private SequenceViewerManager getViewer() {
        return managerSupplier.get();
    }

    /**
     * Runs on the Swing thread via invokeNowOrLater. pasteAction is always enabled, since it can
     * fall back to plain clipboard text. The other two paste actions are left to ClipboardSupport
     * to enable or disable.
     */
    public void refreshPasteActions() {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                pasteAction.setEnabled(true);
                ClipboardSupport.updatePasteActions(pasteWithoutAnnotationsAction, pasteReverseComplementAction);
            }
        });
    }

    /**
     * One class behind all three paste actions; the flags pick the path. canRichPaste allows
     * pasting a clipboard sequence with its annotations and tracks, and reverseComplement flips
     * the pasted content. The other two flags control adding a whole-sequence "Inserted Sequence"
     * annotation and an editing-history annotation.
     */
    private class PasteAction extends GeneiousAction {
        private final boolean canRichPaste;
        private final boolean reverseComplement;
        private final boolean addInsertedSequenceAnnotation;
        private final boolean addEditingHistoryAnnotation;

        PasteAction(GeneiousActionOptions actionOptions, boolean canRichPaste, boolean reverseComplement, boolean addInsertedSequenceAnnotation, boolean addEditingHistoryAnnotation) {
            super(actionOptions);
            this.canRichPaste = canRichPaste;
            this.reverseComplement = reverseComplement;
            this.addInsertedSequenceAnnotation = addInsertedSequenceAnnotation;
            this.addEditingHistoryAnnotation = addEditingHistoryAnnotation;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The flag passed is true unless the current viewer shows an alignment.
            SequenceDocument sequenceOnClipboard = ClipboardSupport.getSequenceOnClipboard(!getViewer().isAlignment());
            // The rich path needs both a rich-paste action and an actual sequence on the
            // clipboard; anything else falls through to plain text.
            if(canRichPaste && sequenceOnClipboard != null) {
                SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(sequenceOnClipboard);
                // A mismatched alphabet aborts with a dialog before anything is edited.
                if(alphabet != getViewer().getAlphabet()) {
                    Dialogs.showMessageDialog("You can't paste a " + alphabet.toString().toLowerCase() +
                            " sequence into a " + getViewer().getAlphabet().toString().toLowerCase() + " sequence.", "Sequence types don't match");
                    return;
                }
                // Reverse complementing is refused for anything but nucleotides, again before any
                // edit.
                if(reverseComplement) {
                    if(alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
                        Dialogs.showMessageDialog("You can't paste the reverse complement of a protein sequence.", "Can't Reverse Complement");
                        return;
                    }
                    sequenceOnClipboard = SequenceExtractionUtilities.reverseComplement(sequenceOnClipboard);
                }

                // Done after the reverse complement so the truncation applies to the sequence that
                // will actually be inserted.
                sequenceOnClipboard = truncateAnnotationsOverhangingEnds(sequenceOnClipboard);

                SequenceTrack.Manager trackManager = SequenceTrack.getTrackManager(sequenceOnClipboard);
                // A sequence without a track manager is pasted with no tracks rather than failing.
                List tracks = trackManager == null ? Collections.emptyList() : trackManager.getTracks();

                // Editing-history annotations from the source are dropped here, so the paste
                // records its own history instead of copying the source's.
                List<SequenceAnnotation> annotations = removeEditingHistoryAnnotations(sequenceOnClipboard, reverseComplement, addInsertedSequenceAnnotation);

                getViewer().editing.pasteResidues(sequenceOnClipboard.getSequenceString(), annotations, tracks, addEditingHistoryAnnotation, false);
            }
            else {
                // Plain-text path, used for Paste Without Annotations or when no sequence document
                // is on the clipboard. Reverse complementing here works on the clipboard text
                // itself.
                String textOnClipboard = reverseComplement ? Utils.getReverseComplementedClipboardText() : Utils.getClipboardText();
                if(textOnClipboard != null) {
                    List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
                    // Even as text, an inserted-sequence annotation can be added when a sequence
                    // is on the clipboard, but only when not reverse complementing.
                    if(addInsertedSequenceAnnotation && sequenceOnClipboard != null && !reverseComplement) {
                        annotations.add(getInsertedSequenceAnnotation(sequenceOnClipboard, false));
                    }
                    getViewer().editing.pasteResidues(textOnClipboard, annotations, Collections.emptyList(), addEditingHistoryAnnotation, false);
                }
                else {
                    // With no text at all, a dialog is shown only when documents are on the
                    // clipboard; an empty clipboard does nothing.
                    List<?> documentsOnClipboard = ClipboardSupport.getDocumentsOnClipboard();
                    if(documentsOnClipboard != null && !documentsOnClipboard.isEmpty()) {
                        Dialogs.showMessageDialog("You can only paste a single sequence into another sequence.", "Can't Paste");
                    }
                }
            }
        }

        /**
         * Keeps every annotation except the three Editing History types, matched by exact type
         * string. If asked, it then appends one annotation covering the whole pasted sequence.
         */
        private List<SequenceAnnotation> removeEditingHistoryAnnotations(SequenceDocument sequence, boolean reverseComplement, boolean addInsertedSequenceAnnotation) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                String type = annotation.getType();
                if(!"Editing History Deletion".equals(type) && !"Editing History Insertion".equals(type) &&
                        !"Editing History Replacement".equals(type)) {
                    annotations.add(annotation);
                }
            }
            if(addInsertedSequenceAnnotation) {
                annotations.add(getInsertedSequenceAnnotation(sequence, reverseComplement));
            }
            return annotations;
        }

        /**
         * The interval runs from 1 to the sequence length, so a 120-residue paste gets 1..120. It
         * points right-to-left when the paste was reverse complemented and left-to-right
         * otherwise. The annotation is named after the source sequence.
         */
        private SequenceAnnotation getInsertedSequenceAnnotation(SequenceDocument sequence, boolean reverseComplement) {
            SequenceAnnotationInterval.Direction direction = reverseComplement ? SequenceAnnotationInterval.Direction.rightToLeft
                    : SequenceAnnotationInterval.Direction.leftToRight;
            return new SequenceAnnotation(sequence.getName(), insertedSequenceAnnotationType,  new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, sequence.getSequenceLength(), direction)});
        }

        /**
         * Extracts the full range 1..length with gaps kept and annotation truncation on, so
         * annotations extending past either end are cut to fit before pasting.
         */
        private SequenceDocument truncateAnnotationsOverhangingEnds(SequenceDocument documentOnClipboard) {
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(1, documentOnClipboard.getSequenceLength()).setRemoveGaps(false);
            extractionOptions.setTruncateAnnotationsIfNecessary(true);
            return SequenceExtractionUtilities.extract(documentOnClipboard, extractionOptions);
        }
    }

    /**
     * Rich paste, no reverse complement, no inserted-sequence annotation, editing history
     * recorded.
     */
    public final GeneiousAction pasteAction = new PasteAction(new GeneiousActionOptions("Paste"),true, false, false, true);

    /**
     * Only offered by getExternalActions when the viewer is not dedicated and ActiveLinkPaste
     * reports itself available.
     */
    public final GeneiousAction chooserAction = new GeneiousAction(pasteWithActiveLinkOptions){
        @Override
        public void actionPerformed(ActionEvent e) {
            ActiveLinkPaste.pasteWithActiveLink(getViewer());
        }
    };

    public final GeneiousAction copyReverseComplementAction = new GeneiousAction(copyReverseComplementOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().actions.copySequence(true);
        }
    };

    public final GeneiousAction copyTranslationAction = new GeneiousAction(copyTranslationOptions){
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().actions.copyTranslation();
        }
    };

    public final GeneiousAction selectEntireSequenceAction = new GeneiousAction(selectEntireSequenceOptions){
        @Override
        public void actionPerformed(ActionEvent e) {
            // Widens the current selection to whole sequences, then applies the result through the
            // selection manager.
            SequenceViewerSelectionState newSelection = new SequenceViewerSelectionState(getSelectedRegions());
            getViewer().selectionManager.applySelection(newSelection, false, true);
        }

        // With nothing selected, it returns the regions of sequence 0. A single region over one
        // sequence gives that sequence's regions. A single region over several sequences keeps
        // those sequences and spans columns 0 to maxSequenceLength. Several regions gather their
        // positions, drop duplicates and sort them; for example positions 3, 1, 3 become [1, 3],
        // and the regions of each are appended in that order.
        private List<SelectedRegion> getSelectedRegions() {
            SequenceViewerSelectionController selectionController = getViewer().selectionManager;
            SequenceViewerSelectionState selectionSnapshot = selectionController.getSelectionSnapshot();
            if(selectionSnapshot.copyRegions().size() == 0) {
                return selectionController.getRegionsForSequence(0);
            }
            else if(selectionSnapshot.copyRegions().size() == 1) {
                SelectedRegion region = selectionSnapshot.copyRegions().get(0);
                if(region.getSequences().getLength() == 1) {
                    return selectionController.getRegionsForSequence(region.getSequences().getFrom());
                }
                else {
                    return Collections.singletonList(new SelectedRegion(region.getSequences(), new Interval(0, getViewer().maxSequenceLength)));
                }
            }
            else {
                // LinkedHashSet removes repeated positions; the explicit sort then fixes the order
                // regardless of how they were iterated.
                Set<Integer> selectedIndexes = new LinkedHashSet<Integer>();
                for (int selectedIndex : selectionSnapshot.iteratePositions()) {
                    selectedIndexes.add(selectedIndex);
                }
                List<Integer> sorted = new ArrayList<Integer>(selectedIndexes);
                Collections.sort(sorted);
                List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
                for (int index : sorted) {
                    selectedRegions.addAll(selectionController.getRegionsForSequence(index));
                }
                return selectedRegions;
            }
        }
    };

    /**
     * Text-only paste: rich paste is off, so annotations and tracks on the clipboard sequence are
     * never used.
     */
    public final GeneiousAction pasteWithoutAnnotationsAction = new PasteAction(new GeneiousActionOptions("Paste Without Annotations"), false, false, false, true);
    /**
     * Rich paste of the reverse complement; refused for protein and for an alphabet mismatch.
     */
    public final GeneiousAction pasteReverseComplementAction = new PasteAction(new GeneiousActionOptions("Paste Reverse Complement"), true, true, false, true);

    public final GeneiousAction undoAction = new GeneiousAction("Undo") {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().editing.undo();
        }
    };
    public final GeneiousAction redoAction = new GeneiousAction("Redo") {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().editing.redo();
        }
    };
    /**
     * First asks the handler to put a single-sequence selection on the clipboard. If that returns
     * false, cutting continues only when isCursorOnly is true and copySelection yields text. That
     * text becomes the clipboard content before the residues are deleted. Any early return leaves
     * both the sequence and the clipboard untouched.
     */
    public final GeneiousAction cutAction = new GeneiousAction("Cut residues") {
        @Override
        public void actionPerformed(ActionEvent e) {
            SequenceViewerManager manager = managerSupplier.get();
            if(!SequenceViewerActionsHandler.putSelectionOnClipboardIfSingleSequence(manager, manager.selectionManager, false)) {
                if(!getViewer().selectionManager.isCursorOnly()) {
                    return;
                }
                String copiedText = getViewer().selectionManager.copySelection(false, true);
                if(copiedText == null) {
                    return;
                }
                Utils.setClipboardText(copiedText);
            }
            getViewer().editing.deleteResidues(false);
        }
    };

    /**
     * Deletes only when the selection manager reports isCursorOnly as true; otherwise nothing
     * happens.
     */
    public final GeneiousAction deleteAction = new GeneiousAction("Delete Residues") {
        @Override
        public void actionPerformed(ActionEvent e) {
            if(!getViewer().selectionManager.isCursorOnly()) {
                return;
            }
            getViewer().editing.deleteResidues(false);
        }
    };
    public final GeneiousAction copyAction = new GeneiousAction("Copy") {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().actions.copySequence(false);
        }
    };
    /**
     * Shown in the main toolbar at position 0.7.
     */
    public final GeneiousAction saveAction = new GeneiousAction("Save","Save changes made to the sequences to disk", StandardIcons.save.getIcons()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().editing.saveChanges();
        }
    }.setInMainToolbar(true, .7);

    {
        // Runs during field initialization, before the constructor body, which disables the action
        // again.
        saveAction.setEnabled(false);
    }

    public final GeneiousAction backAction = new GeneiousAction("", "Go back") {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().history.goBack();
        }
    }.setInMainToolbar(true);

    public final GeneiousAction forwardAction = new GeneiousAction("", "Go forward") {
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().history.goForward();
        }
    }.setInMainToolbar(true);


    public final GeneiousAction selectAllAction = new GeneiousAction("Select All"){
        @Override
        public void actionPerformed(ActionEvent e) {
            getViewer().selectionManager.selectAll();
        }
    };

    /**
     * Starts empty and is only handed out for dedicated viewers. While it stays empty,
     * getCustomToolbarComponents forces its size to zero.
     */
    private JPanel customToolbarPanel = new JPanel(new BorderLayout());

    /**
     * Assigned once in the constructor; it is the instance registered with ClipboardSupport.
     */
    private final SimpleListener managerListener;

    /**
     * Returns null for dedicated viewers, so callers must handle null. For nucleotide viewer types
     * the name is reset to "Copy"; otherwise the current name is left as it is.
     */
    public GeneiousAction getCopyAction() {
        if(isDedicatedExtensionViewer) {
            return null;
        }
        if(sequenceViewerType.isNucleotide()) {
            copyAction.setName("Copy");
        }
        return copyAction;
    }

    /**
     * The paste, cut, copy-translation and back/forward getters all return null for dedicated
     * viewers. Delete, select-all, undo, redo and save are always returned.
     */
    public GeneiousAction getPasteAction() {
        return isDedicatedExtensionViewer ? null : pasteAction;
    }

    public GeneiousAction getPasteWithoutAnnotationsAction() {
        return isDedicatedExtensionViewer ? null : pasteWithoutAnnotationsAction;
    }

    public GeneiousAction getPasteReverseAction() {
        return isDedicatedExtensionViewer ? null : pasteReverseComplementAction;
    }

    public GeneiousAction getCopyTranslationAction() {
        return isDedicatedExtensionViewer ? null : copyTranslationAction;
    }

    public GeneiousAction getCutAction() {
        return isDedicatedExtensionViewer ? null : cutAction;
    }

    public GeneiousAction getDeleteAction() {
        return deleteAction;
    }

    public GeneiousAction getSelectAllAction() {
        return selectAllAction;
    }

    public GeneiousAction getUndoAction() {
        return undoAction;
    }

    public GeneiousAction getRedoAction() {
        return redoAction;
    }

    public GeneiousAction getBackAction() {
        return isDedicatedExtensionViewer ? null : backAction;
    }

    public GeneiousAction getForwardAction() {
        return isDedicatedExtensionViewer ? null : forwardAction;
    }

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    public void addActionsChangedListener(SimpleListener listener) {
        actionsChangedListeners.add(listener);
    }

    public void removeActionsChangedListener(SimpleListener listener) {
        actionsChangedListeners.remove(listener);
    }

    /**
     * Builds a fresh list on each call, so changes from addActions show up next time. Dedicated
     * viewers get the type and track submenus, the extra actions, annotation, extract and
     * extract-region. Others get the extra actions, extract, extract-all, extract-region and
     * annotation last.
     */
    @Override
    public List<GeneiousAction> getOtherActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        if(isDedicatedExtensionViewer) {
            actions.add(typeSubMenu);
            actions.add(trackSubMenu);
        }
        actions.addAll(extraActions);
        if(isDedicatedExtensionViewer) {
            actions.add(annotationAction);
        }
        actions.add(extractAction);
        if(!isDedicatedExtensionViewer){
            actions.add(extractAllAction);
        }
        actions.add(extractRegionAction);
        if(!isDedicatedExtensionViewer) {
            actions.add(annotationAction);
        }
        return actions;
    }

    /**
     * The annotation wrapper is always first. The chooser, select-entire-sequence,
     * copy-reverse-complement and copy-translation actions are added only for non-dedicated
     * viewers, the chooser only when active-link paste is available.
     */
    @Override
    public List<GeneiousAction> getExternalActions() {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        actions.add(annotationGeneiousAction);
        if(!isDedicatedExtensionViewer && ActiveLinkPaste.isAvailable()) {
            actions.add(chooserAction);
        }
        if(!isDedicatedExtensionViewer) {
            actions.add(selectEntireSequenceAction);
        }
        if(!isDedicatedExtensionViewer) {
            actions.add(copyReverseComplementAction);
        }
        if(!isDedicatedExtensionViewer) {
            actions.add(copyTranslationAction);
        }
        return actions;
    }

    public JPanel getCustomToolbarPanel() {
        return customToolbarPanel;
    }

    /**
     * Returns an empty list for non-dedicated viewers. For dedicated ones it offers the chooser
     * panel, zero-sized while empty so it takes no room, and then the filter panel.
     */
    public List<GeneiousActionToolbar.CustomToolbarComponent> getCustomToolbarComponents(){
        List<GeneiousActionToolbar.CustomToolbarComponent> components = new ArrayList<GeneiousActionToolbar.CustomToolbarComponent>();

        if (isDedicatedExtensionViewer) {
            if (customToolbarPanel.getComponentCount() == 0) {
                Dimension nullDimension = new Dimension(0, 0);
                customToolbarPanel.setSize(nullDimension);
                customToolbarPanel.setPreferredSize(nullDimension);
                customToolbarPanel.setMaximumSize(nullDimension);
            }
            components.add(new GeneiousActionToolbar.CustomToolbarComponent("Sequence Chooser", customToolbarPanel, -1, false, true));
            components.add(new GeneiousActionToolbar.CustomToolbarComponent("Filter", filterPanel, 0, true, true));
        }

        return components;
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    /**
     * Appends without checking for duplicates, then fires the listeners so menus built from
     * getOtherActions can be rebuilt with the new entries.
     */
    public void addActions(List<GeneiousAction> actions) {
        extraActions.addAll(actions);
        actionsChangedListeners.fire();
    }
}
