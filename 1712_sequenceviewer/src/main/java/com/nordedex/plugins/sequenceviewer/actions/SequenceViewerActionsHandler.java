package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.operations.OperationRunner;
import com.nordedex.geneious.common.privateapi.ClipboardHelper;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerExtensions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationGenerators;
import com.nordedex.plugins.sequenceviewer.annotations.TransferAnnotationsMenu;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerTranslationOptions;
import com.nordedex.plugins.sequenceviewer.editing.EditingHistoryReverter;
import com.nordedex.plugins.sequenceviewer.editing.MoveSequencesHorizontally;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.editing.SetReferenceSequenceAction;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionController;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceLabelRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Lists;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.ProgressListener;

/**
 * One instance serves one viewer and one selection controller; the action objects declared below
 * are created once per instance and reused by every menu and toolbar listing, so their enabled
 * state and names persist between listings.
 */
public final class SequenceViewerActionsHandler{
    public final ExtractionController extraction;
    
    private SequenceViewerManager viewer;
    private SequenceViewerSelectionController selection;
    /**
     * Source of annotation generator actions; getAnnotatePredictMenu and getPrimerDesignMenu both
     * read its action list and store it in generatorActions.
     */
    public  SequenceViewerAnnotationGenerators annotationGenerators;

    /**
     * Consulted only when toolbar actions are listed: the primer design menu is added only while
     * this is true and the viewer shows nucleotides. It changes through setEditingAllowed, which
     * fires the action-changed listeners so toolbars list again.
     */
    private boolean editingAllowed = false;

    /**
     * Null until getAnnotatePredictMenu or getPrimerDesignMenu first runs; getExternalActions and
     * refreshToggles skip it while null, so generator actions only join the external list after
     * the toolbar actions have been listed once.
     */
    private List<SequenceViewerAnnotationGenerators.GeneratorAction> generatorActions;

    /**
     * Navigation and utility actions built in the constructor; updateActionStates enables the
     * navigation ones only for alignments, RNA/DNA conversion only for nucleotides and numbering
     * only for a single directly editable sequence.
     */
    private GeneiousAction goToNextAgreement,goToPreviousAgreement,goToNextAgreementEnd,goToPreviousAgreementEnd,
            goToNextGap,goToPreviousGap,goToNextDifference,goToPreviousDifference,
            goToNextMismatch,goToPreviousMismatch,convertRnaDnaAction,changeNumberingAction,goToResidueAction,
            exportGraphsAction;

    public static final Icons annotationIcon = IconUtilities.getIcons("annotation16.png");
    public static final Icons addAnnotationIcon = IconUtilities.getIcons("addAnnotation16.png");

    private static final Icons editAnnotationIcon = IconUtilities.getIcons("editAnnotation16.png");
    /**
     * When true, showContextMenu shows only the zoom entries and leaves the selection untouched;
     * set through setPopupReduced.
     */
    private boolean popupReduced = false;

    public static final GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing", "Allow editing the sequences or alignment",
            StandardIcons.edit.getIcons()).setProOnly(true);
    /**
     * Zoom shortcuts are the menu mask with = or -, and adding Alt selects the 100% and full-view
     * variants.
     */
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").
            setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out").
            setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomTo100Options = new GeneiousActionOptions("Zoom in to 100%").
            setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToFullViewOptions = new GeneiousActionOptions("Zoom out to full view").
            setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");
    public static final GeneiousActionOptions circularSequenceOptions = new GeneiousActionOptions("Circular Sequences", "Sets whether the selected sequences are circular.",
            IconUtilities.getIcons("circular16.png", "circular24.png"))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.31)
            .setInPopupMenu(true, 0.83);
    public static final GeneiousActionOptions freeEndGapsOptions = new GeneiousActionOptions("Free End Gaps Alignment",
    		"Whether or not this alignment is considered to have free end gaps. Free end gaps are not rendered and do not contribute towards statistics nor the similarity graph.",
    		IconUtilities.getIcons("freeEndGaps16.png"))
    		.setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32)
    		.setInPopupMenu(true, 0.86);

    /**
     * F2 opens name editing and Alt+F2 opens editing of the displayed field; createEditFieldAction
     * copies these shortcuts onto the per-row actions it builds.
     */
    private static final int editNameKeyCode = KeyEvent.VK_F2;
    public static final GeneiousActionOptions editNameOptions = new GeneiousActionOptions("Edit Name In Sequence/Alignment View...",
            "Edit the name of the selected sequence", StandardIcons.addNote.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(editNameKeyCode, 0));
    public static final GeneiousActionOptions editDescriptionOptions = new GeneiousActionOptions(
            "Edit Description (or other displayed field) in Sequence/Alignment View...",
            "Edit the value of the field displayed next to the sequence name of the selected sequence",
            StandardIcons.addNote.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(editNameKeyCode, InputEvent.ALT_MASK));

    //Text for Copy Translation dialogs
    private static final String copyTranslationErrorHtml = "<b>Can't <i>Copy Translation</i></b><br><br>";
    /**
     * Phrases naming which end of the selection was cut; warnSelectionNotInFrame appends one of
     * them to selectionNotInFrameMessage.
     */
    private static final String bothEndsText = "both ends";
    private static final String fivePrimeEndText = "the 5' end";
    private static final String threePrimeEndText = "the 3' end";
    private static final String selectionNotInFrameTitle = "Selection Not In Frame";
    private static final String selectionNotInFrameMessage = "<html><b>Selection will be truncated to match translation frame.</b>" +
            "<br><br>Copy Translation uses the translation Frame selected in the Display panel on the right.  " +
            "Your selection does not match the chosen reading frame and will be truncated on ";
    /**
     * Radio values used by askAnnotationListOrConcatenate; copyTranslation compares the returned
     * string with createListOption to choose between a sequence list and one concatenated
     * sequence.
     */
    private static final String concatenateAnnotationsOption = "concatenate annotations";
    private static final String createListOption = "create list from annotations";

    private ActionProvider actionProvider;
    public SequenceViewerCommonActionsProvider commonActionsProvider;

    /**
     * Runs the same path as the plain copy but with reverse complement requested.
     */
    private GeneiousAction copyReverseComplementAction = new GeneiousAction("Copy Reverse Complement") {
        @Override
        public void actionPerformed(ActionEvent e) {
            copySequence(true);
        }
    };

    private GeneiousAction copyTranslationAction = new GeneiousAction("Copy Translation") {
        @Override
        public void actionPerformed(ActionEvent e) {
            copyTranslation();
        }
    };

    /**
     * Copies the selection text built by copySelection with both flags set; showContextMenu
     * relabels this action by row count and unit name before showing it.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selection.copySelection(true, true));
        }
    };

    /**
     * Reads its own selected state instead of the isSelected argument; toggleEditing may set that
     * state back to false when editing cannot be started.
     */
    private GeneiousAction.ToggleAction allowEditingToggle = new GeneiousAction.ToggleAction(allowEditingOptions) {
        @Override
        public void actionToggled(ActionEvent e, boolean isSelected) {
            toggleEditing(SequenceViewerActionsHandler.this.allowEditingToggle.isSelected());
        }
    };

    private NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcon).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.annotationEditor.editAnnotations(viewer.selectionManager.getSelectedAnnotationWrappers());
        }
    };

    private NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcon).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            // The Shift state of the triggering event is forwarded to addAnnotation, read through
            // isShiftDown.
            viewer.annotationEditor.addAnnotation(isShiftDown(e));
        }
    };

    private NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "",
            StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.editing.deleteSelectedAnnotations(SequenceViewerEditing.DeleteAnnotationAction.DeleteAnnotationOnly);
        }
    };

    private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "",
            StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.editing.deleteSelectedAnnotationType();
        }
    };

    private GeneiousAction zoomInAction = new GeneiousAction(zoomInOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // zoomIn(false) backs the single-step Zoom In entry, while zoomIn(true) backs Zoom in
            // to 100%; zoomOut follows the same pattern for Zoom Out and full view.
            viewer.zoom.zoomIn(false);
        }
    };

    private GeneiousAction zoomOutAction = new GeneiousAction(zoomOutOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomOut(false);
        }
    };

    private GeneiousAction zoomTo100Action = new GeneiousAction(zoomTo100Options) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomIn(true);
        }
    };

    private GeneiousAction zoomToFullViewAction = new GeneiousAction(zoomToFullViewOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomOut(true);
        }
    };

    public GeneiousAction zoomToSelectionAction = new GeneiousAction(zoomToSelectionOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
        }
    };

    private GeneiousAction editNameAction = new GeneiousAction(editNameOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Edits the sequence name field, whereas editDescriptionAction edits whichever field
            // the label options currently display next to the name.
            editSelectedFieldValue(viewer.names.getSequenceNameOption(), e);
        }
    };

    private GeneiousAction editDescriptionAction = new GeneiousAction(editDescriptionOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            editSelectedFieldValue((SequenceViewerNames.NameField) viewer.controls.labelOptions.displayedField.getValue(), e);
        }
    };

    private Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selection.copyAnnotationProperties());
        }
    };

    private GeneiousAction revertEditAction = new GeneiousAction("Revert Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // showContextMenu renames this action by the number of revertable edits and enables it
            // only when getRevertableEdits returns any.
            EditingHistoryReverter.revertSelectedEdits(viewer, true);
        }
    };

    /**
     * Last menu shown by showContextMenu, kept so isContextMenuShowing can report whether it is
     * still visible.
     */
    private JPopupMenu contextMenu = null;
    private static final Icons leftPairIcon = IconUtilities.getIcons("leftPair.png");
    /**
     * Created lazily by getCircularSequenceToggle and shared by the external action list and the
     * context menu; refreshToggles resyncs its selected state.
     */
    private GeneiousAction.ToggleAction circularSequenceToggle = null;

    /**
     * Fields are assigned before the actions are built because the action constructors and
     * initActionProvider read viewer; initActionProvider runs last so the wrapping provider can
     * refer to every action created above.
     */
    public SequenceViewerActionsHandler(SequenceViewerManager viewer, SequenceViewerSelectionController selection, SequenceViewerCommonActionsProvider commonActionsProvider) {
        this.commonActionsProvider = commonActionsProvider;
        this.extraction = new ExtractionController(viewer, selection);
        this.viewer = viewer;
        this.selection = selection;
        annotationGenerators = new SequenceViewerAnnotationGenerators(viewer);

        // The ten navigation actions share one class; each Next/Previous pair differs only in the
        // first flag, and the pairs differ in which single one of the remaining four flags is set
        // (none for agreement, second for agreement end, third, fourth and fifth for gap,
        // difference and mismatch).
        goToNextAgreement      = new GoToNextAgreement(viewer, false,false, false,false,false);
        goToPreviousAgreement  = new GoToNextAgreement(viewer, true, false, false,false,false);
        goToNextAgreementEnd   = new GoToNextAgreement(viewer, false,true,  false,false,false);
        goToPreviousAgreementEnd=new GoToNextAgreement(viewer, true, true,  false,false,false);
        goToNextGap            = new GoToNextAgreement(viewer, false,false, true, false,false);
        goToPreviousGap        = new GoToNextAgreement(viewer, true, false, true, false,false);
        goToNextDifference     = new GoToNextAgreement(viewer, false,false, false,true, false);
        goToPreviousDifference = new GoToNextAgreement(viewer, true, false, false,true, false);
        goToNextMismatch       = new GoToNextAgreement(viewer, false,false, false,false,true);
        goToPreviousMismatch   = new GoToNextAgreement(viewer, true, false, false,false,true);

        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(viewer);
        changeNumberingAction = new ChangeNumberingAction(viewer);
        goToResidueAction = new GoToResidueAction(viewer);
        exportGraphsAction = new ExportGraphsAction(viewer);

        initActionProvider(commonActionsProvider);
    }

    public GeneiousAction getGoToResidueAction() {
        return goToResidueAction;
    }

    public void dispose() {

    }

    public ActionProvider getActionProvider() {
        return actionProvider;
    }
    
    /**
     * Returns early when nothing changes, so listeners fire only on a real transition; they then
     * list the actions again, and getOtherActions reads this flag to decide on the primer design
     * menu.
     */
    public void setEditingAllowed(boolean editingAllowed) {
        if (this.editingAllowed == editingAllowed) {
            return;
        }
        this.editingAllowed = editingAllowed;
        commonActionsProvider.actionsChangedListeners.fire();
    }

    /**
     * A dedicated extension viewer exposes the common provider unchanged; otherwise an
     * ExtendedActionProvider wraps it and appends this viewer's own actions after whatever the
     * provider already lists.
     */
    private void initActionProvider(final SequenceViewerCommonActionsProvider provider) {
        if (provider.isDedicatedExtensionViewer()) {
            actionProvider = provider;
        } else {
            actionProvider = new ExtendedActionProvider(provider) {
                // Evaluated at every listing rather than stored, so the wrapper follows the
                // provider if its dedicated state changes after construction.
                private boolean isDedicated() {
                    return provider.isDedicatedExtensionViewer();
                }

                // Rebuilds the list on every call: divider, editing toggle, annotate-and-predict
                // submenu, optional primer design menu, divider, then every extension's toolbar
                // actions. Each call also resyncs the editing toggle with the editing state and
                // runs updateActionStates so the returned actions carry current enablement.
                public List<GeneiousAction> getOtherActions() {
                    List actions = new ArrayList(super.getOtherActions());
                    if (!isDedicated()) {
                        actions.add(new GeneiousAction.Divider());
                        actions.add(SequenceViewerActionsHandler.this.allowEditingToggle);
                        // Building this submenu also fills generatorActions, which
                        // getExternalActions reads later.
                        actions.add(getAnnotatePredictMenu());
                        if (SequenceViewerActionsHandler.this.editingAllowed && viewer.isNucleotide())
                            actions.add(getPrimerDesignMenu());
                        actions.add(new GeneiousAction.Divider());
                        allowEditingToggle.setSelected(viewer.editing.isEditingOn());
                    }
                    for (SequenceViewerExtensions.ExtensionEntry extension : viewer.extensions.getComponents()) {
                        actions.addAll(extension.getExtension().getToolbarActions());
                    }
                    updateActionStates();
                    return actions;
                }

                // Lists the actions reachable by shortcut or main menu rather than the main
                // toolbar; the Go To label is set here to Base or Residue depending on whether the
                // viewer shows nucleotides.
                public List<GeneiousAction> getExternalActions() {
                    List actions = new ArrayList(super.getExternalActions());
                    if (!isDedicated()) {
                        actions.add(SequenceViewerActionsHandler.this.goToResidueAction);
                        actions.add(SequenceViewerActionsHandler.this.exportGraphsAction);
                        goToResidueAction.setName("Go To " + (viewer.isNucleotide() ? "Base..." : "Residue..."));
                        actions.add(goToNextAgreement);
                        actions.add(goToPreviousAgreement);
                        actions.add(goToNextAgreementEnd);
                        actions.add(goToPreviousAgreementEnd);
                        actions.add(goToNextGap);
                        actions.add(goToPreviousGap);
                        actions.add(goToNextDifference);
                        actions.add(goToPreviousDifference);
                        actions.add(goToNextMismatch);
                        actions.add(goToPreviousMismatch);
                        actions.add(provider.extractAction);
                        actions.add(provider.extractAllAction);
                        actions.add(provider.extractRegionAction);
                        actions.add(convertRnaDnaAction);
                        actions.add(changeNumberingAction);
                        actions.add(zoomInAction);
                        actions.add(zoomOutAction);
                        actions.add(zoomToFullViewAction);
                        actions.add(zoomTo100Action);
                        actions.add(zoomToSelectionAction);

                        if (generatorActions != null)
                            actions.addAll(generatorActions);

                        // A second toggle mirroring the editing toggle but kept out of the main
                        // toolbar; toggling it forwards the new state to the original and to its
                        // actionToggled, so both entries and toggleEditing stay in step.
                        actions.add(new GeneiousAction.ToggleAction(allowEditingToggle) {
                            public void actionToggled(ActionEvent e, boolean isSelected) {
                                allowEditingToggle.setSelected(isSelected);
                                allowEditingToggle.actionToggled(e, isSelected);
                            }
                        }
                        .setInMainToolbar(false)
                        );

                        actions.add(editNameAction);
                        actions.add(editDescriptionAction);
                        actions.add(viewer.annotationLayout.layoutToggle);
                        actions.add(viewer.annotationLayout.layoutOptions);
                        // Circular sequences are offered only for non-alignments, and free end
                        // gaps only for alignments that are not contigs.
                        if (!viewer.isAlignment()) {
                            actions.add(getCircularSequenceToggle());
                        } else {
                            if(!viewer.isContig()) {
                                actions.add(getFreeEndGapsToggle());
                            }
                        }
                    }
                    return actions;
                }
            };
        }
    }

    /**
     * The single-sequence clipboard path is tried first and returns false when the selection does
     * not qualify. Otherwise a selected annotation is copied as upper-case residues of its own
     * sequence, or the plain selection text is used; reverse complement is applied to whichever
     * text resulted, and a null text is passed on unchanged.
     */
    public void copySequence(boolean reverseComplement) {
        if(!putSelectionOnClipboardIfSingleSequence(viewer, selection, reverseComplement)) {
            SequenceAnnotationWrapper selectedAnnotation = selection.getSelectedAnnotationWrapper();
            String sequenceText;
            if(selectedAnnotation != null) {
                SequenceDocument sequence = viewer.getSequenceDocument(selectedAnnotation.getSequenceIndex());
                if(sequence == null) {
                    return;
                }
                sequenceText = ViewerUtils.extractUpperCaseSequence(sequence, selectedAnnotation);
            }
            else {
                sequenceText = selection.copySelection(false, true);
            }
            if(reverseComplement && sequenceText != null) {
                sequenceText = SequenceUtilities.reverseComplement(sequenceText).toString();
            }
            Utils.copyToClipboard(sequenceText);
        }
    }

    /**
     * Exactly one translation frame must be chosen. With the SelectionOrAnnotation frame and
     * annotations selected, each annotation is translated on its own, honouring codon_start and
     * direction; otherwise the selected regions are trimmed to the frame and translated as one
     * protein. One result goes to the clipboard as a single sequence, several become a list or one
     * concatenated sequence.
     */
    public void copyTranslation() {
        SequenceViewerTranslationFrame[] translationFrameSelectedOptions = ((SequenceViewerTranslationFrameOption)viewer.controls.translationPanel.translationOptions.frameOption.getValue()).getFrames();
        if (translationFrameSelectedOptions.length != 1) {
            Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Choose a single translation Frame in the Display panel on the right " +
                            "to <i>Copy Translation</i></html>", "Multiple Translation Frames", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        GeneticCode code = ((GeneticCodeOption)viewer.controls.translationPanel.translationOptions.geneticCodeOption.getValue()).getGeneticCode();
        List<SequenceAnnotationWrapper> selectedAnnotations = selection.getSelectedAnnotationWrappers();
        List<AminoAcidSequenceDocument> sequences = new LinkedList<AminoAcidSequenceDocument>();
        List<List<Interval>> intervalsList;
        SequenceDocument sequence;
        boolean forceFirst = false;
        boolean forceLast = false;
        boolean reverse = false;
        int translationFrame = 0;
        // This branch is also the only one taken for a fixed frame, so the fixed-frame code below
        // always works on selected regions and never on annotation intervals.
        if (selectedAnnotations.isEmpty() || !translationFrameSelectedOptions[0].equals(SequenceViewerTranslationFrame.SelectionOrAnnotation)) {
            List<SelectedRegion> regions = selection.getSelectedRegions();
            List<Interval> selectedSequenceIntervals = regions.stream().map(SelectedRegion::getResidues).collect(Collectors.toList());
            // Wrapped as one entry so the per-annotation loop below can treat the whole selection
            // as a single item at index 0.
            intervalsList = Collections.singletonList(selectedSequenceIntervals);
            // Several selected regions are joined into one sequence; the user is told so unless
            // running under tests, and may suppress the notice.
            if (intervalsList.get(0).size() > 1 && !TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                        "Concatenated Result",
                        null,
                        Dialogs.DialogIcon.INFORMATION),
                        "<b>Selection includes multiple regions.</b><br><br>All selected " +
                        "regions will be concatenated into a single contiguous sequence when you paste your translation.",
                        "concatenatedTranslation", "Don't show again");
            }

            // Only the sequence of the first row in the selection span is read; every selected
            // interval is translated against it.
            int sequenceIndex = selection.getSelectionSpan().getFrom();
            sequence = viewer.getSequenceDocument(sequenceIndex);
            if (sequence == null) {
                return;
            }
        } else {
            intervalsList = new LinkedList<List<Interval>>();
            int selectedAnnotationSequenceIndex = selectedAnnotations.get(0).getSequenceIndex();
            sequence = viewer.getSequenceDocument(selectedAnnotationSequenceIndex);
            if (sequence == null) {
                return;
            }
            for (SequenceAnnotationWrapper wrapper : selectedAnnotations) {
                List<SequenceAnnotationInterval> intervals = wrapper.getIntervals();
                // Annotation intervals are 1-based and inclusive; subtracting one gives 0-based
                // inclusive ranges, e.g. 1..9 becomes 0..8, nine residues.
                List<Interval> currentAnnotationIntervals = intervals.stream()
                        .map(r -> Interval.forInclusiveRange(r.getFrom() - 1, r.getTo() - 1))
                        .collect(Collectors.toList());
                intervalsList.add(currentAnnotationIntervals);
            }
        }
        // Shared across all annotations in this copy so the not-a-multiple-of-three notice appears
        // at most once per copy.
        AtomicBoolean warnedNotMultipleOfThree = new AtomicBoolean(false);
        if (translationFrameSelectedOptions[0].equals(SequenceViewerTranslationFrame.SelectionOrAnnotation)) {
            if (selectedAnnotations.isEmpty()) {
                // A single null entry lets the loop run once over the selection intervals, with no
                // annotation-specific direction or codon_start handling.
                selectedAnnotations = Collections.singletonList(null);
            }
            for (int i = 0; i < selectedAnnotations.size(); i++) {
                List<Interval> currentAnnotationIntervals = intervalsList.get(i);
                SequenceAnnotationWrapper selectedAnnotation = selectedAnnotations.get(i);
                // Stays true for a plain selection. For an annotation it becomes false when the
                // end where translation starts lies outside the sequence, checked as the maximum
                // index against the length for right-to-left annotations and the minimum index
                // above 0 for the others; such an annotation is then translated without
                // start-codon handling.
                boolean directedRight = true;
                if(selectedAnnotation != null) {
                    if(selectedAnnotation.getAnnotationDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        directedRight = selectedAnnotation.getMaxIndex() <= sequence.getSequenceLength();
                    }
                    else {
                        directedRight = selectedAnnotation.getMinIndex() > 0;
                    }
                }

                int codonOffset = 0;
                if (selectedAnnotation != null && selectedAnnotation.isCodingType()) {
                    // codon_start is read only for coding-type annotations; an empty value leaves
                    // the offset at 0.
                    String strCodonStart = selectedAnnotation.getQualifierValue("codon_start");
                    if(!strCodonStart.isEmpty()) {
                        boolean isValidCodonStart = true;
                        try {
                            codonOffset = Integer.parseInt(strCodonStart) - 1;            // note codon_start == 2 means frame = 1
                        } catch (NumberFormatException e) {
                            DebugLog.warning("Invalid codon start: " + strCodonStart);
                            isValidCodonStart = false;
                        }
                        // A parse failure leaves the offset at 0, which passes this range check
                        // but is already marked invalid; values such as 0 or 4 give offsets -1 or
                        // 3 and fail here.
                        if(codonOffset < 0 || codonOffset > 2) {
                            DebugLog.warning("Invalid codon start: " + codonOffset);
                            isValidCodonStart = false;
                        }
                        if (!isValidCodonStart) {
                            // Under tests or in headless mode a bad value is silently replaced by
                            // offset 0; interactively the user may continue with offset 0 or
                            // cancel the whole copy.
                            if (TestGeneious.isRunningTest() || Geneious.isHeadless()) {
                                codonOffset = 0;
                            } else {
                                if (Dialogs.showContinueCancelDialog("<html><b>Annotation '" + selectedAnnotation.getName() +
                                        "' has an invalid <tt>codon_start</tt> property which will be ignored.</b><br><br>A " +
                                        "<tt>codon_start</tt> property indicates the translation frame, and must have a value " +
                                        "of 1, 2 or 3 which specifies the starting position of the first complete codon.</html>",
                                        "Invalid Codon Start property", null, Dialogs.DialogIcon.INFORMATION)) {
                                    codonOffset = 0;
                                } else {
                                    return;
                                }
                            }
                        }
                    }
                }
                // Start-codon handling applies only when translation begins at the annotation's
                // start with no codon offset; isCoding additionally lets resolveStartCodon pick
                // the start-codon reading without a dialog.
                boolean startsInFrame = directedRight && codonOffset == 0;
                boolean isCoding = startsInFrame && selectedAnnotation != null && selectedAnnotation.isCodingType();
                AminoAcidSequenceDocument currProtein = translateIntervals(code, sequence, currentAnnotationIntervals,
                        startsInFrame, isCoding, codonOffset, warnedNotMultipleOfThree);
                // A null result means translateIntervals already showed a message or the user
                // cancelled; that annotation is dropped and the others continue.
                if (currProtein != null) {
                	sequences.add(currProtein);
                }
            }
            // If every annotation was rejected, nothing is copied.
            if (sequences.isEmpty()) {
                return;
            }
        } else {//Translation frame is a fixed frame
            // relativeTo and both gap informations stay null outside alignments, which sends each
            // interval through the ungapped alignIntervalToFrame below.
            Options.OptionValue relativeTo = null;
            SequenceGapInformation selectedSequenceGapInfo = null;
            SequenceGapInformation currReferenceSequenceGapInfo = null;
            //Determine translation reference
            if (viewer.isAlignment()) {
                relativeTo = (Options.OptionValue) viewer.controls.translationPanel.translationOptions.relativeToOption.getValue();
                selectedSequenceGapInfo = SequenceGapInformation.forSequenceDocument(sequence);
                // Consensus frames use the consensus characters as the reference row; the
                // reference option uses the reference sequence, and a missing reference document
                // aborts the copy.
                if (relativeTo.equals(SequenceViewerTranslationOptions.RELATIVE_TO_CONSENSUS)) {
                    SequenceCharSequence consensusSequence = viewer.consensus.getCharSequence(true);
                    currReferenceSequenceGapInfo = new SequenceGapInformation(consensusSequence);
                } else if (relativeTo.equals(viewer.controls.translationPanel.getReferenceOptionValue())) {
                    SequenceDocument ref = viewer.getSequenceDocument(viewer.referenceSequence.getReferenceIndex());
                    if (ref == null) return;
                    currReferenceSequenceGapInfo = SequenceGapInformation.forSequenceDocument(ref);
                }
            }
            // Length of the selected row's sequence; reverse frames are counted back from this
            // end.
            int selectedAnnotationSencenceLength = sequence.getSequenceLength();
            translationFrame = translationFrameSelectedOptions[0].getFrame();
            reverse = translationFrameSelectedOptions[0].isReverse();
            // Set when some trimmed interval still contains the frame's first position (the frame
            // index forward, length minus frame minus one in reverse); only then can the first
            // codon be a start codon, so only then is resolveStartCodon consulted.
            boolean isContainingFrame = false;

            // All selected regions are trimmed independently and later extracted together, so the
            // protein joins their translations in list order.
            List<Interval> selectedSequenceIntervals = intervalsList.stream().flatMap(Collection::stream).collect(Collectors.toList());
            List<Interval> currTranslationFrameIntervals = new ArrayList<Interval>();
            for (Interval selectedSequenceInterval : selectedSequenceIntervals) {
                int minCurr = selectedSequenceInterval.getMin();
                int maxCurr = selectedSequenceInterval.getMaxExclusive();
                Interval currFrameInterval;
                // Ungapped case: each interval is cut to whole codons of the frame counted from
                // the sequence start, or from its end when reverse.
                if (selectedSequenceGapInfo == null) {
                    currFrameInterval = alignIntervalToFrame(
                            selectedSequenceInterval,
                            translationFrame,
                            selectedAnnotationSencenceLength,
                            reverse
                    );
                    isContainingFrame = isContainingFrame || currFrameInterval.contains(
                            reverse ? selectedAnnotationSencenceLength - translationFrame - 1 : translationFrame);
                } else {
                    // Alignment-relative frames count from the alignment's first column, so the
                    // leading gaps (trailing gaps in reverse) are added to the residue position;
                    // sequence-relative frames pass 0 and count from this row's own first residue.
                    if (relativeTo.equals(SequenceViewerTranslationOptions.RELATIVE_TO_ALIGNMENT)) {
                        currFrameInterval = alignIntervalToFrameWithGaps(
                                selectedSequenceInterval,
                                translationFrame,
                                reverse ? selectedSequenceGapInfo.getTrailingGapsLength() : selectedSequenceGapInfo.getLeadingGapsLength(),
                                selectedSequenceGapInfo,
                                reverse
                        );
                        isContainingFrame = isContainingFrame || currFrameInterval.contains(
                                reverse ? selectedAnnotationSencenceLength - translationFrame - 1 : translationFrame);
                    } else if (relativeTo.equals(SequenceViewerTranslationOptions.RELATIVE_TO_SEQUENCE)) {
                        currFrameInterval = alignIntervalToFrameWithGaps(
                                selectedSequenceInterval,
                                translationFrame,
                                0,
                                selectedSequenceGapInfo,
                                reverse
                        );
                        isContainingFrame = isContainingFrame || currFrameInterval
                                .contains(reverse
                                        ? selectedSequenceGapInfo.getTrailingGapsStartIndex() - translationFrame - 1
                                        : translationFrame + selectedSequenceGapInfo.getLeadingGapsLength()
                                );
                    } else {  //Reference or Consensus
                        // Reference or consensus frames may split the interval into several blocks
                        // around gaps and frameshifts; null means getFrameIntervals already
                        // reported a frameshift it could not resolve.
                        List<Interval> conservedBlocks = getFrameIntervals(
                                selectedSequenceGapInfo,
                                currReferenceSequenceGapInfo,
                                minCurr, maxCurr,
                                translationFrame,
                                relativeTo.equals(SequenceViewerTranslationOptions.RELATIVE_TO_CONSENSUS),
                                reverse
                        );
                        if (conservedBlocks == null) {
                            return;
                        }
                        currTranslationFrameIntervals.addAll(conservedBlocks);
                        isContainingFrame = selectedSequenceInterval.contains(
                                reverse ?
                                        currReferenceSequenceGapInfo.getTrailingGapsStartIndex() - translationFrame - 1
                                        : translationFrame + currReferenceSequenceGapInfo.getLeadingGapsLength()); //Selection touches translation frame
                        // The blocks were added above; null skips the end-cut checks below, since
                        // getFrameIntervals shows its own not-in-frame notice.
                        currFrameInterval = null;
                    }
                }

                // Compares each trimmed interval with the original to see which ends were cut: in
                // a forward frame the 5' end is the minimum, in a reverse frame it is the
                // exclusive maximum.
                if (currFrameInterval != null) {
                    if (reverse && currFrameInterval.getMaxExclusive() != selectedSequenceInterval.getMaxExclusive()
                        || (!reverse && currFrameInterval.getMin() != selectedSequenceInterval.getMin())) {
                        forceFirst = true;
                    }
                    if (reverse && currFrameInterval.getMin() != selectedSequenceInterval.getMin()
                        || !reverse && currFrameInterval.getMaxExclusive() != selectedSequenceInterval.getMaxExclusive()) {
                        forceLast = true;
                    }
                    currTranslationFrameIntervals.add(currFrameInterval);
                }
            }
            // Runs once for all intervals, naming the 5' end, the 3' end or both, and before the
            // length check.
            warnSelectionNotInFrame(forceFirst, forceLast);
        	// Fewer than three residues across all trimmed intervals shows a message and aborts.
        	if (isIntervalsTooShort(currTranslationFrameIntervals)) {
                return;
            }

        	// Boolean.FALSE forces the ordinary reading of the first codon when no interval
        	// reaches the frame start; null from resolveStartCodon means no readable first codon
        	// or a cancelled dialog.
        	Boolean start = isContainingFrame ? resolveStartCodon(code, sequence, currTranslationFrameIntervals, reverse,false) : Boolean.FALSE;
            if (start == null) {
                return;
            }
            // Gaps are removed before translating so gap columns do not split codons, and the
            // codon offset is 0 because trimming already put each interval on a codon boundary.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(currTranslationFrameIntervals.toArray(new Interval[currTranslationFrameIntervals.size()]));
            options.setRemoveGaps(true);
            options.setTranslation(code, 0, start, true);
        	AminoAcidSequenceDocument aminoAcidSequence = (AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(sequence, options);
        	sequences.add(aminoAcidSequence);
        }
        // The ambiguity notice is informational and the copy proceeds either way; the
        // unknown-state wording is added only when some protein string contains the nucleotide
        // unknown symbol.
        if (sequences.stream().anyMatch(this::hasAmbiguousStates)) {
            if (!TestGeneious.isRunningTest()) {
                boolean containsQuestionMarks =
                        sequences.stream().anyMatch(s -> s.getSequenceString().contains(Nucleotides.getUnknownState().toString()));
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Ambiguous Translation", null,
                                Dialogs.DialogIcon.INFORMATION),
                        String.format("<b>Selection contains ambiguities%s.</b><br><br>", containsQuestionMarks ? " and/or" + " unknown states" : "") +
                                String.format("Codons which contain ambiguous bases will be translated as X%s.",
                                containsQuestionMarks ? " and those containing unknown states ('?') will be translated as ?" : ""), "ambiguousTranslation",
                        "Don't show again");
            }
        }
        AnnotatedPluginDocument translatedDoc;
        String translatedString;
    	// One protein gives the clipboard document and text directly. Several proteins default to
    	// a list under tests or headless mode, otherwise the user chooses, and cancelling aborts
    	// the copy.
    	if (sequences.size() == 1) {
    		translatedDoc = DocumentUtilities.createAnnotatedPluginDocument(sequences.get(0));
            translatedString = sequences.get(0).getSequenceString();
        } else {
            String choice = TestGeneious.isRunningTest() || Geneious.isHeadless() ? createListOption : askAnnotationListOrConcatenate();
            if (choice == null) {
            	return;
            }
            PluginDocument sequenceListDoc;
            if (choice.equals(createListOption)) {
            	// List text puts one protein per line, whereas concatenated text joins them with
            	// nothing between, matching the single concatenated document.
            	translatedString = sequences.stream().
                    map(p -> p.getSequenceString()).
                    collect(Collectors.joining("\n"));
                sequenceListDoc = DefaultSequenceListDocument.forAminoAcidSequences(sequences);
            } else { //Concatenate
            	try {
            		sequenceListDoc = SequenceUtilities.concatenateSequences(sequences, false, -1, ProgressListener.EMPTY);
            	} catch(DocumentOperationException ex) {
            		ErrorUtilities.showError("<html><b>Can't <i>Copy Translation</i></b><br><br>Failed to concatenate sequences from annotations.</html>", ex);
            		return;
            	}
                translatedString = sequences.stream().
                    map(p -> p.getSequenceString()).
                    collect(Collectors.joining());
            }
            translatedDoc = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDoc);
        }

        // Plain amino-acid text travels alongside the document so that pasting as text yields the
        // protein string.
        SequenceDocument forwardTranslation = new DefaultAminoAcidSequence("Clipboard contents", translatedString);
        ClipboardHelper.copyToClipboard(Collections.singletonList(translatedDoc), forwardTranslation, null);
    }
    
    /**
     * Builds a regex character class from the codes of every amino-acid state that is ambiguous
     * but not a gap, and reports whether the protein contains any of them.
     */
    private boolean hasAmbiguousStates(AminoAcidSequenceDocument aasd) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        AminoAcids.getStates().stream().filter(d -> d.isAmbiguous()&& !d.isGap()).forEach(p -> sb.append(p.getCode()));
        sb.append("]");
        final Pattern pattern =
                Pattern.compile(sb.toString());
    	return pattern.matcher(aasd.getCharSequence()).find();
    }

    /**
     * @param intervals the intervals to check.
     * @return true (after showing a message) if the intervals are too short to translate.
     */
    private boolean isIntervalsTooShort(List<Interval> intervals) {
    	// Sums the lengths of all intervals and hands the total to isSelectionTooShort, so three
    	// residues spread over separate intervals still pass.
    	int nucleotideCount = 0;
		for (Interval interval : intervals) {
			nucleotideCount += interval.getLength();
		}
		return isSelectionTooShort(nucleotideCount);
    }

    /**
     * We need at least 3 residues as we can't copy a partial codon
     *
     * @param numberOfResidues the number of residues.
     * @return true (after showing a message) if the selection is too short to translate
     */
    private boolean isSelectionTooShort(int numberOfResidues) {
        if (numberOfResidues < 3) {
            Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml +
                    "Select at least one complete codon to <i>Copy Translation</i>.  If necessary, you can " +
                    "change the translation Frame in the Display panel on the right.</html>", "Selection Too Short",
                    null, Dialogs.DialogIcon.INFORMATION);
            return true;
        }
        return false;
    }

    /**
     * Returns TRUE to translate the first codon with its start-codon meaning, FALSE for its
     * ordinary meaning, or null when no full first codon exists or the user cancels. The question
     * arises only when the genetic code gives that codon a different amino acid as a start codon;
     * defaultToStartCodon answers it without a dialog, and under tests the default is returned
     * before any lookup.
     */
    private Boolean resolveStartCodon(GeneticCode code, SequenceDocument sequence, List<Interval> currProteinCodingTerms,
                                      boolean isReversedSequence, boolean defaultToStartCodon) {
        String codon = getFirstCodon(sequence, currProteinCodingTerms, isReversedSequence);
        if (codon == null) {
            return null;
        }
        if (TestGeneious.isRunningTest()) {
            return defaultToStartCodon;
        }
        AminoAcidState normal = code.getTranslation(codon);
        AminoAcidState start = code.getTranslation(codon, true);

        if (!normal.equals(start)) {
            if(defaultToStartCodon) {
                return Boolean.TRUE;
            }
            else {
                Options options = new Options(getClass()) {
                    public Dialogs.DialogOptions getDialogOptions() {
                        return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Possible Start Codon", null, Dialogs.DialogIcon.QUESTION);
                    }
                };
                options.addLabel("<html><b>The selected region begins with a possible start codon.</b><br><br>Translate first codon (" + codon + ") as:</html>");
                Options.OptionValue startCodon = new Options.OptionValue("methionine", String.format("%s (%s)", start.getFullName(), start.getCode()), "", true);
                List<Options.OptionValue> startCodonOptionValues = Arrays.asList(
                        new Options.OptionValue("other", String.format("%s (%s)", normal.getFullName(), normal.getCode()), "", true),
                        startCodon);

                // The ordinary reading is preselected; on OK the result says whether the
                // start-codon reading was picked.
                Options.RadioOption<Options.OptionValue> options1 = options.addRadioOption("startCodons", "", startCodonOptionValues, startCodonOptionValues.get(0),
                        Options.Alignment.VERTICAL_ALIGN);
                if (Dialogs.showOptionsDialog(options, "Possible Start Codon", true)) {
                    return options1.getValue().equals(startCodon);
                }
                return null; //User Cancelled
            }
        }
        return Boolean.FALSE;
    }


    /**
     * Walks the intervals position by position, skips gap characters and characters with no
     * nucleotide state, and collects the first three nucleotides, complementing each one when
     * reading in reverse. Returns null for an empty interval list or fewer than three such bases.
     */
    private static String getFirstCodon(SequenceDocument sequence, List<Interval> currProteinCodingTerms, boolean isReversedSequence) {
        if(currProteinCodingTerms.isEmpty()) {
            return null;
        }
        NucleotideState[] codonStates = new NucleotideState[3];
        //If the interval direction does not match isReversedSequence then the intervals are flipped
        if (currProteinCodingTerms.get(0).isDirectedLeft() != isReversedSequence){
            // Both each interval and the list order are reversed, so the walk starts from the end
            // where translation begins.
            currProteinCodingTerms = currProteinCodingTerms.stream().map(Interval::reverse).collect(Collectors.toList());
            Collections.reverse(currProteinCodingTerms);
        }
        Iterable<Integer> index = Interval.createIteratableForIntervalList(currProteinCodingTerms);
        int currIndex = 0;
        for (Integer allowedUngapped : index) {
            // The modulo wraps positions past the end back to the start, so an interval crossing
            // the origin of a circular sequence still yields bases; e.g. index 102 on a
            // 100-residue sequence reads index 2.
            NucleotideState nucleotide = Nucleotides.getState(sequence.getCharSequence().charAt(allowedUngapped % sequence.getSequenceLength()));
            if(nucleotide != null && !Nucleotides.isGap(nucleotide)) {
                //Right to left sequence selection
                codonStates[currIndex++] = isReversedSequence ? Nucleotides.getComplementaryState(nucleotide) : nucleotide;
            }
            if(currIndex == 3) {
                break;
            }
        }

        if(currIndex != 3) {
            return null;
        }
        return codonStates[0].toString() + codonStates[1].toString() + codonStates[2].toString();
    }

    /**
     * Translates one annotation's intervals, or the selection's. Mixed interval directions are
     * rejected with a message, the residue count less codonOffset must be at least 3, and the
     * direction of the first interval decides whether the first codon is read
     * reverse-complemented. Returns null whenever a message was shown or the user cancelled.
     */
    private AminoAcidSequenceDocument translateIntervals(GeneticCode code, SequenceDocument sequence,
                                                         List<Interval> currentAnnotationIntervals, boolean startsInFrame,
                                                         boolean commonCase, int codonOffset,
                                                         AtomicBoolean hasWarnedNotMultipleOfThree) {
        Boolean isReverse = null;
        boolean intervalIsReversed = false;
        for (Interval interval : currentAnnotationIntervals) {
            if(isReverse == null) {
                isReverse = interval.isDirectedLeft();
            }
            else if(!isReverse.equals(interval.isDirectedLeft())) {
                intervalIsReversed = true;
            }
        }

        if(intervalIsReversed) {
            Dialogs.showMessageDialog("<html><b>" + copyTranslationErrorHtml + "Your selection includes intervals in different directions. To <i>Copy Translation</i>, " +
                    "selections must be all directed left or all directed right.</html>", "Selected Intervals In Different Directions",
                    null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }
        int totalNucleotides;
        // In an alignment each interval's ends are mapped to ungapped indices, so only real
        // residues count; e.g. columns [3,12) containing two gap columns count 7 residues.
        if(viewer.isAlignment()){
            SequenceGapInformation currSequenceGapInfo = SequenceGapInformation.forSequenceDocument(sequence);
            totalNucleotides = 0;
            for (Interval interval : currentAnnotationIntervals) {
                totalNucleotides += currSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMaxExclusive()) -
                        currSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMin());
            }
        } else {
            totalNucleotides = currentAnnotationIntervals.stream().mapToInt(interval -> interval.getMaxExclusive() - interval.getMin()).sum();
        }
        // Residues left once the codon_start offset is skipped; e.g. 10 residues with codon_start
        // 2 leave 9, exactly three codons.
        int overHang =  totalNucleotides - codonOffset;
        if (isSelectionTooShort(overHang)) {
            return null;
        }

        final boolean multipleOfThree = overHang % 3 == 0;
        // A remainder is not an error: the extraction drops the partial codon at the 3' end. The
        // shared flag keeps this notice to one showing per copy, even across several annotations.
        if (!multipleOfThree && !TestGeneious.isRunningTest() && !hasWarnedNotMultipleOfThree.get()) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Selection Not A Multiple Of Three", null,
                            Dialogs.DialogIcon.INFORMATION), "<html><b>Selection will be truncated to match translation frame.</b><br><br>" +
                    "The number of selected residues is not a multiple of 3. " +
                    "Selection will be truncated at the 3\u2019 end.</html>", "selectionNotMult3", "Don't show again");
            hasWarnedNotMultipleOfThree.set(true);
        }
        Boolean start = startsInFrame ? resolveStartCodon(code, sequence, currentAnnotationIntervals, isReverse,commonCase) : Boolean.FALSE;
        if (start == null) {
            return null;
        }
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(currentAnnotationIntervals.toArray(new Interval[currentAnnotationIntervals.size()]));
        // The codon offset is handed to the extraction instead of trimming the intervals, unlike
        // the fixed-frame path.
        options.setTranslation(code,codonOffset,start,true);
        AminoAcidSequenceDocument aminoAcidSequence = (AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(sequence, options);
        return aminoAcidSequence;
    }

    /**
     * Shrinks an ungapped interval to whole codons of the frame. Forward, the start moves up to
     * the next position congruent to the frame modulo 3 and the end drops the remainder; e.g.
     * frame 0 and [4,14) become [6,12), two codons. Reverse, the frame counts from the sequence
     * end, so the end moves down first; e.g. length 20, frame 0 and [5,18) give end 17, twelve
     * residues, and the leftward pair (16, 4).
     */
    private Interval alignIntervalToFrame(Interval selectedSequenceInterval, int translationFrame,
                                          int selectedAnnotationSencenceLength, boolean isReversedSequence) {
        int minCurr = selectedSequenceInterval.getMin();
        int maxCurr = selectedSequenceInterval.getMaxExclusive();

        if (isReversedSequence) {
            // Adding 3 before the modulo keeps the left operand non-negative for frames 0 to 2,
            // and the outer modulo turns a full 3 into 0 when the end is already aligned.
            int endOffset = (3 - (selectedAnnotationSencenceLength - maxCurr + 3 - translationFrame) % 3) % 3;
            if (endOffset != 0) {
                maxCurr -= endOffset;
            }
            int diff = (maxCurr - minCurr);
            if (diff % 3 != 0) {
                minCurr += (maxCurr - minCurr) % 3;
            }
            // Returned with the start above the end, the same form makeFragment uses for leftward
            // intervals.
            return new Interval(maxCurr - 1, minCurr - 1);

        } else { //Normal forward case
            int startOffset = (3 - (minCurr + 3 - translationFrame) % 3) % 3;
            if (startOffset != 0) {
                minCurr += startOffset;
            }
            int diff = (maxCurr - minCurr);
            if (diff % 3 != 0) {
                maxCurr -= (maxCurr - minCurr) % 3;
            }
            return new Interval(minCurr, maxCurr);
        }
    }

    /**
     * Does the same trimming as alignIntervalToFrame but counts ungapped residues of the selected
     * row, with indexOfAlignmentStart shifting where frame 0 begins, and maps the new ends back to
     * columns. Forward example: two leading gaps, first selected residue at ungapped index 5,
     * frame 0 give (2 + 5 - 0) % 3 = 1, so the start moves two residues to ungapped index 7 and
     * back to that column.
     */
    private Interval alignIntervalToFrameWithGaps(Interval selectedSequenceInterval, int translationFrame,
                                                  int indexOfAlignmentStart, SequenceGapInformation selectedSequenceGapInfo,
                                                  boolean isReversedSequence) {
        //Translating from an alignment boundary
        int minCurr = selectedSequenceInterval.getMin();
        int maxCurr = selectedSequenceInterval.getMaxExclusive();

        if (isReversedSequence) {
            // Reverse: the end is judged by how many ungapped residues follow it plus the trailing
            // offset, and is moved left until that count matches the frame.
            int maxUngapped = selectedSequenceGapInfo.getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(maxCurr - 1) + 1;
            int endOffset = (3 - (indexOfAlignmentStart + selectedSequenceGapInfo.getUngappedSequenceLength() - maxUngapped + 3 - translationFrame) % 3) % 3;
            if (endOffset != 0) {
                maxCurr = selectedSequenceGapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(maxUngapped - endOffset - 1) + 1;
            }
            int minUngappedIndexOfThisOrNextResidue = selectedSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(minCurr);
            int diff = selectedSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(maxCurr) - minUngappedIndexOfThisOrNextResidue;
            if (diff % 3 != 0) {
                minCurr = selectedSequenceGapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(minUngappedIndexOfThisOrNextResidue + diff % 3);
            }
            return new Interval(maxCurr - 1, minCurr - 1);

        } else { //Normal forward case
            // The end-gap-aware lookups let selections that begin in leading gaps still map to a
            // residue position.
            int ungappedMinStart = selectedSequenceGapInfo.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(minCurr);
            int startOffset = (3 - (indexOfAlignmentStart + ungappedMinStart - translationFrame) % 3) % 3;
            if (startOffset != 0) {
                minCurr = selectedSequenceGapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(startOffset + ungappedMinStart);
            }

            int ungappedMaxEnd = selectedSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(maxCurr);
            int diff = ungappedMaxEnd - selectedSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(minCurr);
            if (diff % 3 != 0) {
                maxCurr = selectedSequenceGapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedMaxEnd - diff % 3);
            }
            return new Interval(minCurr, maxCurr);
        }
    }

    /**
     * Splits one selected column range into codon-aligned blocks when the frame follows a
     * reference or consensus row. The start is moved to a column where both rows hold residues and
     * the reference position matches the frame; columns are then walked, fragments are cut
     * wherever either row has a gap, and after each gap run the codon phases of both rows are
     * compared. A mismatch counts as a frameshift: bases before the gap are dropped until the
     * phases agree, and their 1-based positions are reported. Returns an empty list when trimming
     * uses up the range, and null after an unrecoverable frameshift message.
     */
    private List<Interval> getFrameIntervals(SequenceGapInformation selectedSequenceGapInfo, SequenceGapInformation currReferenceSequenceGapInfo,
                                                        int minCurr, int maxCurr,
                                                        int translationFrame, boolean isTranslatingCommon, boolean isReversedSequence) {
        int minCurrInterval = minCurr;
        int maxCurrInterval = maxCurr;
        boolean startTrimmed = false;
        boolean endTrimmed = false;
        boolean isInFrameShiftDetected = false;
        // Reverse frames count from the reference's 3' end: the end is pulled in until both rows
        // hold a residue and the number of reference residues after it, modulo 3, equals the
        // frame; the start is then pushed up until the reference residues in the range form whole
        // codons.
        if (isReversedSequence) {
            int lastInUngappedReferenceCoordinates = currReferenceSequenceGapInfo.getUngappedIndexOfThisOrPreviousResidue(maxCurrInterval - 1) + 1;
            int remainder = currReferenceSequenceGapInfo.getUngappedSequenceLength() - lastInUngappedReferenceCoordinates;
            while (currReferenceSequenceGapInfo.isGap(maxCurrInterval - 1)
                    || selectedSequenceGapInfo.isGap(maxCurrInterval - 1)
                    || remainder % 3 != translationFrame) {
                maxCurrInterval--;
                startTrimmed = true;
                lastInUngappedReferenceCoordinates = currReferenceSequenceGapInfo.getUngappedIndexOfThisOrPreviousResidue(maxCurrInterval - 1) + 1;
                remainder = currReferenceSequenceGapInfo.getUngappedSequenceLength() - lastInUngappedReferenceCoordinates;
                if (maxCurrInterval - 1 == minCurr) {
                    return Collections.emptyList();
                }
            }
            //Align reference to start
            remainder = currReferenceSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(maxCurrInterval) -
                    currReferenceSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(minCurrInterval);
            while (currReferenceSequenceGapInfo.isGap(minCurrInterval)
                    || selectedSequenceGapInfo.isGap(minCurrInterval)
                    || remainder % 3 != 0) {
                minCurrInterval++;
                endTrimmed = true;
                remainder = currReferenceSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(maxCurrInterval)
                        - currReferenceSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(minCurrInterval);
                if (minCurrInterval == maxCurrInterval - 1) {
                    return Collections.emptyList();
                }
            }
        } else {
            // Forward: the start advances until both rows hold a residue and the reference's
            // ungapped index modulo 3 equals the frame; e.g. frame 1 with reference indices 3 and
            // 4 in successive columns stops at index 4.
            while (currReferenceSequenceGapInfo.isGap(minCurrInterval) || selectedSequenceGapInfo.isGap(minCurrInterval)
                    || currReferenceSequenceGapInfo.getUngappedIndexOfThisOrNextResidue(minCurrInterval) % 3 != translationFrame) {
                minCurrInterval++;
                startTrimmed = true;
                if (minCurrInterval == maxCurr) {
                    return Collections.emptyList();
                }
            }
        }

        // currCodingTerms holds accepted fragments in column order; pendingTerm holds fragments
        // met inside the current gap run until its phase has been checked; frameshifts collects
        // 1-based alignment positions of excluded bases for the dialog.
        List<Interval> currCodingTerms = new ArrayList<Interval>();
        Deque<Interval> pendingTerm = new LinkedList<Interval>();
        List<Integer> frameshifts = new ArrayList<Integer>();
        int i = minCurrInterval;
        int currStart = i;
        // Codon phases (residues processed modulo 3) of the selected and reference rows since the
        // start; equal phases mean both rows are still in the same reading frame.
        int processedSelectedUngapped = 0;
        int processedReferenceUngapped = 0;
        boolean isInGap = false;
        boolean nucleotideInGapPrevious = false;
        for (; i < maxCurrInterval; i++) {
            // A gap column in either row closes the fragment running so far, so no fragment ever
            // spans a gap.
            if (currReferenceSequenceGapInfo.isGap(i) || selectedSequenceGapInfo.isGap(i)) {
                if (!isInGap) {
                    Interval currFragment = makeFragment(currStart, i, isReversedSequence);
                    currCodingTerms.add(currFragment);
                    currStart = i;
                    isInGap = true;
                }
            }
            // On the first selected-row gap after residues, any residues since currStart are
            // parked in pendingTerm.
            if (selectedSequenceGapInfo.isGap(i)) {
                if (!nucleotideInGapPrevious) {
                    if (currStart != i) {
                        pendingTerm.addLast(makeFragment(currStart, i, isReversedSequence));
                    }
                    nucleotideInGapPrevious = true;
                }
            } else {
                // Counts a selected residue; when the previous column was a selected gap, a new
                // fragment starts here.
                processedSelectedUngapped = (++processedSelectedUngapped) % 3;
                if (nucleotideInGapPrevious) {
                    currStart = i;
                }
                nucleotideInGapPrevious = false;
            }
            if (!currReferenceSequenceGapInfo.isGap(i)) {
                processedReferenceUngapped = (++processedReferenceUngapped) % 3;
                // A column where both rows hold residues right after a gap run: the run ends here
                // and the two phases are compared before its pending fragments are accepted.
                if (isInGap && !selectedSequenceGapInfo.isGap(i)) { //End of run of gap
                    if (!nucleotideInGapPrevious && currStart != i) {
                        pendingTerm.addLast(makeFragment(currStart, i, isReversedSequence));
                    }
                    boolean skipAdd  = false;
                    if(processedReferenceUngapped != processedSelectedUngapped) {//Possible frameshift in the selected sequence
                        // Number of surplus selected bases to drop; e.g. reference phase 1 and
                        // selected phase 2 give (3 + 2 - 1) % 3 = 1.
                        int frameShiftJump = (3 + processedSelectedUngapped - processedReferenceUngapped) % 3;
                        // True when no pending bases exist, or the only pending fragment is too
                        // short to absorb the shift.
                        boolean newFrameConcluded = pendingTerm.isEmpty() || (pendingTerm.size() == 1 && pendingTerm.getLast().getLength() < frameShiftJump);
                        // At reference phase 1 a new codon has just begun, so whole fragments are
                        // taken back from the accepted list until at least frameShiftJump bases
                        // are pending for trimming.
                        if (newFrameConcluded && processedReferenceUngapped == 1) {
                            //Move just enough residues from the current frame back into the pending term
                            int added = 0;
                            while(added < frameShiftJump) {
                                Interval frame = currCodingTerms.remove(currCodingTerms.size() - 1);
                                added +=  frame.getLength();
                                pendingTerm.addFirst(frame);
                            }
                        } else {
                            // Otherwise, with nothing to trim, column i + 1 (1-based) is recorded
                            // as excluded, the selected phase moves by two (one step back modulo
                            // 3), and the gap run stays open because nothing is accepted this
                            // time.
                            if(newFrameConcluded) { //Selected sequence frameshift
                                skipAdd = true;
                                isInFrameShiftDetected = true;
                                frameshifts.add(i + 1);
                                processedSelectedUngapped = (processedSelectedUngapped + 2) % 3;
                                nucleotideInGapPrevious = true;
                            }
                        }

                        //Remove the bases that cause the shift from the last pending interval
                        if(!skipAdd) {
                            // Trims frameShiftJump bases from the 3' side of the last pending
                            // fragment; a fragment shorter than that is dropped whole first, and
                            // if no fragment remains the copy is abandoned with a frameshift
                            // message.
                            int required = frameShiftJump;
                            if(isReversedSequence) {
                                if(pendingTerm.getLast().getLength() < required) {
                                    int location = pendingTerm.getLast().getFrom() + 1; //Convert to 1 based
                                    frameshifts.add(location);
                                    pendingTerm.removeLast();
                                    required--;
                                }
                                if(pendingTerm.isEmpty()) {
                                    Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Selection contains one or more frameshift " +
                                            "indels relative to the " + (isTranslatingCommon? "consensus" : "reference") +
                                            " sequence that prevent codon identification.</html>", "Frameshift", null, Dialogs.DialogIcon.INFORMATION);
                                    return null;
                                }
                                // Leftward fragments begin at their highest column, so bases come
                                // off the from end and are recorded downwards; e.g. from 10 with
                                // two required records 11 and 10 and keeps the fragment starting
                                // at 8.
                                Interval frag = pendingTerm.removeLast();
                                for(int location = 0; location < required; location++) {
                                    frameshifts.add(frag.getFrom() - location + 1);
                                }
                                if(frag.getLength() > required) {
                                    pendingTerm.addLast(new Interval(frag.getFrom() - required, frag.getToExclusive()));
                                }
                            } else {
                                if (pendingTerm.getLast().getLength() < required) {
                                    int location = pendingTerm.getLast().getToExclusive(); //Already 1 based
                                    frameshifts.add(location);
                                    pendingTerm.removeLast();
                                    required--;
                                }
                                if (pendingTerm.isEmpty()) {
                                    Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Selection contains one or more frameshift indels " +
                                            "relative to the " + (isTranslatingCommon ? "consensus" : "reference") +
                                            " sequence that prevent codon identification.</html>", "Frameshift", null, Dialogs.DialogIcon.INFORMATION);
                                    return null;
                                }
                                // Forward fragments lose their last bases; e.g. exclusive end 10
                                // with two required records positions 9 and 10 (1-based) and keeps
                                // the fragment ending before 8.
                                Interval frag = pendingTerm.removeLast();
                                for (int location = required; location > 0; location--) {
                                    frameshifts.add(frag.getToExclusive() - location + 1);
                                }
                                if (frag.getLength() > required) {
                                    pendingTerm.addLast(new Interval(frag.getFrom(), frag.getToExclusive() - required));
                                }
                            }
                            // After trimming, the selected row is treated as back in the
                            // reference's phase.
                            processedSelectedUngapped = processedReferenceUngapped;
                            isInFrameShiftDetected = true;
                        }
                    }
                    // Accepts the pending fragments and starts the next fragment at this column.
                    if (!skipAdd) {
                        if (!pendingTerm.isEmpty()) {
                            currCodingTerms.addAll(pendingTerm);
                        }
                        pendingTerm.clear();
                        isInGap = false;
                        currStart = i;
                    }
                }
            }
        }

        // Closes the last fragment at the end of the range; inside a gap run, the pending
        // fragments are accepted without a phase check.
        if(!isInGap) {
            Interval currFragment = makeFragment(currStart, i, isReversedSequence);
            currCodingTerms.add(currFragment);
        } else {
            if (!nucleotideInGapPrevious) {
                Interval currFragment = makeFragment(currStart, i, isReversedSequence);
                currCodingTerms.add(currFragment);
            }
            if (!pendingTerm.isEmpty()) {
                currCodingTerms.addAll(pendingTerm);
            }
        }

        // A final phase other than 0, or differing between the rows, means the range ends
        // mid-codon, so the 3' end counts as trimmed.
        if((processedReferenceUngapped != processedSelectedUngapped) || (processedSelectedUngapped != 0)) { //Cut end of selection
            endTrimmed = true;
        }

        // Dialogs are skipped under tests, while the block list is still returned.
        if (!TestGeneious.isRunningTest()) {
            if(isInFrameShiftDetected) {
                showFrameshiftDialog(isTranslatingCommon, frameshifts);
            }
            warnSelectionNotInFrame(startTrimmed, endTrimmed);
        }

        // Fragments were built in column order; reversing puts leftward fragments in translation
        // order, highest columns first.
        if(isReversedSequence) {
            Collections.reverse(currCodingTerms);
        }

        return currCodingTerms;
    }

    /**
     * Forward fragments are [currStart, i); leftward ones are passed as (i - 1, currStart - 1),
     * the same columns with the start above the end, e.g. columns 4..7 become (7, 3).
     */
    private Interval makeFragment(int currStart, int i, boolean isDirectedLeft) {
    	return isDirectedLeft ? new Interval(i - 1, currStart - 1) : new Interval(currStart, i);
    }

    /**
     * Sorts the positions and lists at most five; e.g. seven positions show the first five
     * followed by "(and 2 more)". When there is no placeholder, the format call returns the text
     * unchanged.
     */
    private void showFrameshiftDialog(boolean isTranslatingCommon, List<Integer> frameshifts) {
    	Collections.sort(frameshifts);
        StringBuilder frameShiftPositionBuilder = new StringBuilder();
        String formatter;
        int maxFrameShiftReported = 5;
        frameShiftPositionBuilder.append(frameshifts.get(0));
        for (int fs = 1; fs < frameshifts.size() && fs < maxFrameShiftReported; fs++) {//Report only the first few frameshifts
            frameShiftPositionBuilder.append(", ").append(frameshifts.get(fs));
        }

        if(frameshifts.size() > maxFrameShiftReported) {
            formatter = frameShiftPositionBuilder + " (and %d more)";
        }
        else {
            formatter = frameShiftPositionBuilder.toString();
        }
        formatter = String.format(formatter, frameshifts.size() - maxFrameShiftReported);
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Frameshift", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Some bases will be excluded from the translation.</b><br><br>Your selection contains " +
                            "a frameshift indel relative to the " + (isTranslatingCommon ? "consensus" : "reference") +
                            " sequence.  Bases at the following alignment positions have been excluded: "
                            + formatter + "</html>");
    }

    /**
     * Returns createListOption or concatenateAnnotationsOption as chosen, or null on cancel; the
     * list choice is preselected.
     */
    private String askAnnotationListOrConcatenate() {
    	String msg = "Multiple Annotations Selected";
        Options opt = new Options(this.getClass()) {
            public Dialogs.DialogOptions getDialogOptions() {
                return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, msg, null, Dialogs.DialogIcon.QUESTION);
            }
        };
        opt.addLabel("<html><b>You have chosen to <i>Copy Translation</i> from multiple annotations.</b>" +
                "<br><br>You can choose to either create a sequence list from the separate annotations or " +
                "concatenate the result to produce a single sequence." +
                "<br><br>If you choose to create a sequence list and paste the result as plain text, the translation for each annotation" +
                " will be on a new line.</html>");
        Options.OptionValue ov1 = new Options.OptionValue(createListOption, "Create a sequence list", "", true);
        Options.OptionValue ov2 = new Options.OptionValue(concatenateAnnotationsOption, "Concatenate annotations", "", true);
        List<Options.OptionValue> ovList = Arrays.asList(ov1 ,ov2);
        Options.RadioOption<Options.OptionValue> radioOption = opt.addRadioOption(
                "listOrConcatenate", "", ovList, ovList.get(0), Options.Alignment.VERTICAL_ALIGN);

        if(Dialogs.showOptionsDialog(opt, msg, true)) {
        	return radioOption.getValueAsString();
        }
        return null;
    }

    /**
     *
     * @param startCut is the start of the selection cut due to mismatch with frame boundary
     * @param endCut is the end of the selection cut due to mismatch with frame boundary
     */
    private void warnSelectionNotInFrame(boolean startCut, boolean endCut) {
        // Nothing is shown when neither end was cut, and under tests the notice is skipped;
        // otherwise the user can suppress it under the key selectionNotInFrame.
        if(startCut || endCut) {
            String cutOffSite = startCut && endCut ? bothEndsText : (startCut ? fivePrimeEndText : threePrimeEndText);
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, selectionNotInFrameTitle, null, Dialogs.DialogIcon.INFORMATION),
                        selectionNotInFrameMessage + cutOffSite +
                                "</html>", "selectionNotInFrame", "Don't show again");
            }
        }
    }


    /**
     * Handles a residue selection on exactly one row with at most one selected annotation: the
     * extracted fragment is copied as a document, plus the gapped text for alignments. Returns
     * false when the selection does not qualify, so callers fall back to text copying, and true
     * once it has taken over, including when the consensus fails or the row has no sequence.
     */
    static boolean putSelectionOnClipboardIfSingleSequence(final SequenceViewerManager viewer, SequenceViewerSelectionController selection, boolean isReverseComplement) {
        if(!selection.isCursorOnly()) {
            return false;
        }
        Interval selectedInterval = selection.getSelectionSpan();
        if(selectedInterval.getLength() != 1 || selection.getSelectedAnnotationWrappers().size() > 1) {
            return false;
        }
        boolean isReversedAnnotation = selection.getSelectedAnnotationWrapper() != null && selection.getSelectedAnnotationWrapper().getAnnotationDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        // Copying a right-to-left annotation without reverse complement first asks whether to
        // reverse-complement it.
        if(isReversedAnnotation && !isReverseComplement) {
            isReverseComplement = ExtractionOptionData.confirmReverseComplement(null);
        }
        final SequenceAnnotationInterval.Direction direction = isReverseComplement ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;

        List<SelectedRegion> regions = selection.getSelectedRegions();
        // Lists.transform returns a lazy view, so this mapping runs again on each access of
        // selectedIntervals. Each region becomes a 1-based inclusive interval; e.g. residues
        // [4,10) become 5..10.
        List<SequenceAnnotationInterval> selectedIntervals = Lists.transform(regions, region -> {
            Interval residues = region.getResidues();
            int from = selectedInterval.getFrom();
            // With a positive getDisplayMaxLength, the same test showCircularEditingWarning uses
            // for circular display, residues are shifted by that amount when they end before the
            // row's length and the shifted end stays within maxSequenceLength.
            if (from >= 0 && viewer.getDisplayMaxLength() > 0 && residues.getMaxExclusive() < viewer.residues.getSequenceLength(from)
                    && ((residues.getMaxExclusive() + viewer.getDisplayMaxLength()) <= viewer.maxSequenceLength)) {
                residues = residues.offsetBy(viewer.getDisplayMaxLength());
            }
            return new SequenceAnnotationInterval(residues.getMin() + 1, residues.getMaxExclusive(), direction);
        });
        int sequenceIndex = selectedInterval.getFrom();
        //-1 is the consensus sequence row
        if(sequenceIndex == -1 && !viewer.consensus.isComputed()) {
            // The consensus row needs a computed consensus; it is calculated with progress shown,
            // and a failed calculation ends the copy with nothing copied.
            viewer.sequenceLoader.runWithProgress("Evaluating Consensus Sequence", true, false, p -> {viewer.consensus.calculate(p); return null;});
            if (!viewer.consensus.isSuccessful()) {
                return true;
            }
        }
        SequenceDocument sequence = viewer.getSequenceDocument(sequenceIndex);
        if(sequence == null) {
            return true;
        }

        AnnotatedPluginDocument fragmentDocument = DocumentUtilities.createAnnotatedPluginDocument(SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(selectedIntervals)));
        if(isReversedAnnotation) {
            fragmentDocument.setName(SequenceExtractionUtilities.getReversedSequenceName(fragmentDocument.getName()));
        }
        SequenceDocument gappedSequence = null;
        if(viewer.isAlignment()) {
            //We need the gapped sequence as well
            gappedSequence = SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(selectedIntervals).setRemoveGaps(false));
        }
        ClipboardReader.SelectedRegionFromDocument context = null;
        // Source context is attached only for one interval and no unsaved edits; it records the
        // document at this row and the copied region, indexed as sequence 0 of the viewer's
        // sequence type.
        if(selectedIntervals.size() == 1 && !viewer.editing.hasUnsavedChanges()) {
            SequenceSelection sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{
                    new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, viewer.getSequenceType(), SequenceSelection.SequenceDocumentType.Sequence),
                    selectedIntervals.get(0).asInterval())});
            context = new ClipboardReader.SelectedRegionFromDocument(viewer.getDocumentAt(sequenceIndex, false, false), sequenceSelection);
        }
        ClipboardHelper.copyToClipboard(Collections.singletonList(fragmentDocument), gappedSequence, context);
        return true;
    }

    /**
     * Returns true when editing ends up in the requested state. Turning editing on can be refused
     * by the statistics check, the circular-display warning or confirmCanStartEditing, and the
     * last two also clear the toggle. After a change, action states are refreshed through the
     * background runner and the canvas is repainted.
     */
    public boolean toggleEditing(boolean editingOn) {
        if (viewer.editing.isEditingOn() == editingOn) {
            return true;
        }
        if (editingOn) {
            if (!this.viewer.viewerStatistics.canEnableEditing()) {
                return false;
            }
            if (showCircularEditingWarning() || !this.viewer.editing.confirmCanStartEditing()) {
                allowEditingToggle.setSelected(false);
                return false;
            }
        }
        viewer.editing.applyEditingMode(editingOn);
        allowEditingToggle.setSelected(editingOn);
        requestUpdate();
        viewer.isSequenceLayoutDirty();
        viewer.repaintCanvas();

        return true;
    }

    /**
     * Returns true when the user declines; the question is asked only while editing is off and the
     * display max length is positive.
     */
    private boolean showCircularEditingWarning() {
        if (!viewer.editing.isEditingOn() && viewer.getDisplayMaxLength() > 0) {
            String message = "Editing of circular alignments is not supported.<br><br>The alignment will be displayed as linear while in editing mode.";
            String yesOption = "Edit as Linear";
            String noOption = "Cancel";
            String title = "Circular Alignment Editing Unsupported";

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {yesOption, noOption}, title, viewer.getViewComponent());
            options.setDefaultButton(yesOption);
            options.setCancelButton(noOption);

            return Dialogs.showDialog(options, message) != yesOption;
        }
        return false;
    }

    /**
     * Reads the Shift bit of the event modifiers, for example when Add is chosen with Shift held.
     */
    public static boolean isShiftDown(ActionEvent event) {
        return (event.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Needs one selected row at index 0 or above; a viewer holding one sequence treats row 0 as
     * selected wherever the user clicked. The action runs only if createEditFieldAction judged the
     * field editable, and a missing single-row selection shows a message.
     */
    private void editSelectedFieldValue(SequenceViewerNames.NameField fieldToEdit, ActionEvent e){
        Interval selectionSpan = viewer.selectionManager.getSelectionSpan();

        if (viewer.getSequenceCount() == 1) {
            selectionSpan = new Interval(0); // Let them click anywhere on the image to edit a single sequence
        }

        if(selectionSpan.getLength() == 1) {
            int selectedRow = selectionSpan.getMin();
            if(selectedRow >= 0) {
                GeneiousAction action = createEditFieldAction(selectedRow, fieldToEdit);
                if(action.isEnabled()) {
                    action.actionPerformed(e);
                }
                return;
            }
        }
        Dialogs.showMessageDialog("You must select a single sequence to edit its " + fieldToEdit.getLabel().toLowerCase());
    }

    /**
     * Builds a new popup on every call. The clicked row is selected unless an existing residue
     * selection or annotation already covers it, action states are refreshed, and entries are
     * added for copying, pasting, selecting, annotations, extraction, reference, paired reads,
     * field editing, circularity and sequence removal according to the viewer kind. Rows below
     * getMinimumSequenceNumber disable the copy and extract entries.
     */
    public void showContextMenu(Point point, int row) {
        boolean sequenceVisible = row >= viewer.getMinimumSequenceNumber();
        JPopupMenu contextMenu = new GPopupMenu();

        selection.toggleAnnotation(false, false);

        // Reduced mode shows the zoom entries only and returns before any selection change.
        if(popupReduced) {
        	contextMenu.add(zoomToSelectionAction);
            contextMenu.add(zoomInAction);
            contextMenu.add(zoomOutAction);
            contextMenu.add(zoomTo100Action);
            contextMenu.add(zoomToFullViewAction);

        	this.contextMenu = contextMenu;
            contextMenu.show(viewer.getViewComponent(), (int)point.getX(), (int)point.getY());
        	return;
        }

        // Rules to decide whether to select the sequence depending whether they have already made a selection
        boolean makeNewSelection = true;
        if (selection.isCursorOnly() && selection.hasSelectionInSequence(row)) {
            // They have made a regular selection, and it contains the sequence they clicked on.  Keep the selection
            makeNewSelection = false;
        } else if (selection.getSelectedAnnotation(row) != null) {
            // They have an annotation selected, that contains the row that they clicked on.  Keep the annotation selected
            makeNewSelection = false;
        }

        if(makeNewSelection && sequenceVisible) {
            // Make a new selection just for that sequence
            selection.setRegions(new SelectedRegion[] {new SelectedRegion(row, row + 1, viewer.selectionManager.getHoverResidueEnd(), viewer.selectionManager.getHoverResidueEnd())});
        }

        // Refreshed after the selection change so the copy, extract and delete entries reflect it.
        updateActionStates();

        JMenuItem copy = new GMenuItem(commonActionsProvider.copyAction);
        JComponent copyReverseComplement = copyReverseComplementAction.asMenuItem();
        JMenuItem copyNamesAndResidues = new GMenuItem(copyNamesAndResiduesAction);
        JComponent copyTranslation = copyTranslationAction.asMenuItem();
        JMenuItem extract = new GMenuItem(commonActionsProvider.extractAction);
        JMenuItem extractAll = new GMenuItem(commonActionsProvider.extractAllAction);
        JMenuItem extractRegion = new GMenuItem(commonActionsProvider.extractRegionAction);

        if (!sequenceVisible) {
            copy.setEnabled(false);
            copyReverseComplement.setEnabled(false);
            copyNamesAndResidues.setEnabled(false);
            copyTranslation.setEnabled(false);
            extract.setEnabled(false);
            extractAll.setEnabled(false);
            extractRegion.setEnabled(false);
        }

        contextMenu.add(copy);
        if(viewer.isNucleotide()) {
            contextMenu.add(copyReverseComplement);
            // Reverse-complement and translation copies need the selection on a single row, and
            // the translation entry appears only when the translation menu option is on.
            copyReverseComplement.setEnabled(viewer.selectionManager.getSelectionSpan().getLength() == 1);
            if((Boolean)viewer.controls.translationPanel.translationMenuOption.getValue()) {
                contextMenu.add(copyTranslation);
                copyTranslation.setEnabled(viewer.selectionManager.getSelectionSpan().getLength() == 1);
            }
        }
        copyNamesAndResidues.setText("Copy Sequence Name" + (viewer.selectionManager.getSelectionSpan().getLength() > 1? "s" : "") + " and " + viewer.getUnitsPluralCapitalised());
        contextMenu.add(copyNamesAndResidues);

        contextMenu.add(commonActionsProvider.pasteAction.asMenuItem());
        contextMenu.add(commonActionsProvider.chooserAction.asMenuItem());

    	String units = viewer.getUnitsPluralCapitalised();
        // When chosen, it checks again for a residue selection, enabled editing and permission to
        // delete before removing the selected regions.
        GeneiousAction delete = new GeneiousAction("Delete Selected " + units) {
            @Override
            public void actionPerformed(ActionEvent e) {
            	if (!viewer.selectionManager.isCursorOnly()) {
                    return;
                }
                if (!viewer.editing.confirmEditingEnabled(false)) {
                    return;
                }
                if (!viewer.editing.confirmEditAllowed("delete " + viewer.getUnitsPlural())){
                    return;
                }
                viewer.editing.deleteSelectedRegions(false);
            }
        };
        delete.setEnabled(viewer.selectionManager.isCursorOnly());
        contextMenu.add(new GMenuItem(delete));
        contextMenu.addSeparator();
        contextMenu.add(viewer.actions.commonActionsProvider.selectEntireSequenceAction.asMenuItem());
        GeneiousAction invertSelection = new GeneiousAction("Invert Selection") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(!viewer.selectionManager.isCursorOnly()) {
                    return;
                }
                viewer.selectionManager.invertSelection();
            }
        };
        JMenuItem invertSelectionItem = new GMenuItem(invertSelection);
        invertSelectionItem.setEnabled(viewer.selectionManager.isCursorOnly());
        contextMenu.add(invertSelectionItem);
        contextMenu.addSeparator();
        GeneiousAction applyAnnotation = new GeneiousAction("Apply selected annotations") {
            public void actionPerformed(ActionEvent e) {
                for (String selectedAnnotationType : getSelectedAnnotationTypes()) {
                    viewer.treeSelection.applyAnnotationType(selectedAnnotationType, true);
                }
            }
        };
        JMenuItem applyAnnotationItem = new GMenuItem(applyAnnotation);
        contextMenu.add(applyAnnotationItem);
        // Shown only when the selected annotations come from exactly one generator.
        applyAnnotationItem.setVisible(getSelectedAnnotationTypes().size() == 1);


        SequenceAnnotationWrapper wrapper = viewer.selectionManager.getSelectedAnnotationWrapper();
        GeneiousAction applyresitesite = new GeneiousAction("Apply potential restriction site") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(viewer.editing.confirmEditAllowed("apply a potential restriction site")) {
                    viewer.editing.convertRestrictionSite();
                }
            }
        };
        JMenuItem applyresitesiteItem = new GMenuItem(applyresitesite);
        contextMenu.add(applyresitesiteItem);
        // Shown only for a selected potential restriction site outside alignments.
        applyresitesiteItem.setVisible(wrapper != null && !viewer.isAlignment() && wrapper.getType().equals("potential restriction site"));

        JMenu annotationMenu = new JMenu("Annotation");
        // Rows below -1 disable the whole Annotation submenu; -1 is the consensus row.
        annotationMenu.setEnabled(row >= -1);
        annotationMenu.add(new GMenuItem(copyPropertiesAction));
        List<?> revertableEdits = EditingHistoryReverter.getRevertableEdits(viewer);
        revertEditAction.setName(revertableEdits.size() > 1 ? "Revert Selected Edits" : "Revert Selected Edit");
        JMenuItem revertEditMenuItem = new ProOnlyComponents.MenuItem(revertEditAction);
        revertEditMenuItem.setToolTipText("For editing annotations, reverts the " + viewer.getUnitsPlural() + " back to what they were originally");
        annotationMenu.add(revertEditMenuItem);
        revertEditAction.setEnabled(!revertableEdits.isEmpty());

        List<SequenceAnnotationWrapper> selectedEditableAnnotations = getEditableSelectedAnnotations();
        List<SequenceAnnotationWrapper> selectedDeletableAnnotations = getDeletableSelectedAnnotations();
        editAnnotationAction.setEnabled(!selectedEditableAnnotations.isEmpty());
        deleteAnnotationAction.setEnabled(!selectedDeletableAnnotations.isEmpty());
        deleteAnnotationsOfTypeAction.setEnabled(wrapper != null);
        addAnnotationAction.setEnabled(true);
        annotationMenu.add(new ProOnlyComponents.MenuItem(addAnnotationAction));
        if(!selectedEditableAnnotations.isEmpty()) {
            annotationMenu.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));
        if(wrapper != null) {
            deleteAnnotationsOfTypeAction.setName("Delete all " + wrapper.getType());
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));

        if(sequenceVisible && viewer.supportsAnnotationTransfer()) {
            annotationMenu.addSeparator();
            // Transfer submenus use the hovered annotation when its type can be copied, and the
            // selected annotations when every one of their types can.
            for(AnnotationCopyAction annotationCopyAction : AnnotationCopyAction.createCopyActions(viewer, getTranslatableAnnotation(), getGeneratorTypeAnnotations())) {
                JMenu subMenu = new TransferAnnotationsMenu(viewer,annotationCopyAction).createMenu();
                annotationMenu.add(subMenu);
            }
        }

        contextMenu.add(annotationMenu);
        if(wrapper != null) {
            AnnotationType type = wrapper.getAnnotationType();
            String bracketType = type.bracketType;
            JMenu menu = new JMenu(bracketType + " Options");
            viewer.controls.annotationControls.addMenuItems(menu, type);
            contextMenu.add(menu);
        }

        if(viewer.getSequenceCount() > 1) {
            contextMenu.add(viewer.undoManager.getUndoMenuItem());
        }
        contextMenu.addSeparator();
        contextMenu.add(extract);
        contextMenu.add(extractAll);
        contextMenu.add(extractRegion);
        if(viewer.isAlignment()) {
            contextMenu.addSeparator();
            final int annotationRow = row;
            GeneiousAction.ToggleAction setReferenceSequenceAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence",
                    "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {

                public void actionToggled(ActionEvent e, boolean isSelected) {
                    if(!viewer.editing.confirmEditingEnabled(false)) {
                        return;
                    }
                    // Choosing the row that is already the reference clears the reference with -1;
                    // any other row becomes the reference.
                    int sequenceIndexToSet = viewer.referenceSequence.isReference(annotationRow) ? -1 : annotationRow;
                    if(viewer.getAlignmentDataField() != null && !viewer.editing.confirmEditable(false)) {
                        return;
                    }
                    viewer.editing.performAction(new SetReferenceSequenceAction(sequenceIndexToSet));
                }
            };
            setReferenceSequenceAction.setSelected(viewer.referenceSequence.isReference(annotationRow));
            setReferenceSequenceAction.setEnabled(annotationRow >= 0);
            contextMenu.add(setReferenceSequenceAction.asMenuItem());
        }


        //Check if sequences selected
        if(viewer.isAlignment()) {
            contextMenu.addSeparator();
            List<Integer> selectedSequences = new ArrayList<Integer>();
            // Collects selected rows that refer to another document; the action opens those
            // documents.
            for (Integer documentIndex : viewer.selectionManager.getSelectionSnapshot().iteratePositions()) {
                if (viewer.getReferencedDocument(documentIndex) != null) {
                    selectedSequences.add(documentIndex);
                }
            }

            String actionName = "Go to Referenced Sequence";
            if (selectedSequences.size() > 1) {
                actionName = actionName + "s";
            }

            GeneiousAction goToReferences = new GeneiousAction(actionName, "", SequenceLabelRenderer.goToReferenceIcons) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewer.addReferencedDocuments(selectedSequences, false);
                }
            };
            goToReferences.setEnabled(selectedSequences.size() > 0);
            contextMenu.add(goToReferences);

            if(viewer.pairedReads.hasAnyPairedReads()) {
                contextMenu.add(createGoToMateAction(row));
            }
            if(viewer.isContig()) {
                contextMenu.add(createMoveReadAction(row));
            }
        }
        contextMenu.addSeparator();
        // Copy and edit entries for the name and the displayed field appear only for real rows (0
        // and above) and only when the label options enable them.
        if((Boolean)viewer.controls.labelOptions.nameActionsEnabled.getValue() && row >= 0) {
            contextMenu.add(createCopyFieldAction(row, viewer.names.getSequenceNameOption()));
        }
        if ((Boolean) viewer.controls.labelOptions.fieldActionsEnabled.getValue() && row >= 0) {
            contextMenu.add(createCopyFieldAction(row, (SequenceViewerNames.NameField)viewer.controls.labelOptions.displayedField.getValue()));
        }

        if((Boolean)viewer.controls.labelOptions.nameActionsEnabled.getValue() && row >= 0) {
            GeneiousAction editAction = createEditFieldAction(row, viewer.names.getSequenceNameOption());
            GMenuItem menuItem =  new GMenuItem(editAction);
            menuItem.setAccelerator(editAction.getShortcut());
            contextMenu.add(menuItem);
        }

        if ((Boolean)viewer.controls.labelOptions.fieldActionsEnabled.getValue() && row >= 0) {
            GeneiousAction editAction = createEditFieldAction(row, (SequenceViewerNames.NameField)viewer.controls.labelOptions.displayedField.getValue());
            GMenuItem menuItem = new GMenuItem(editAction);
            menuItem.setAccelerator(editAction.getShortcut());
            contextMenu.add(menuItem);
        }

        // The circular toggle in the popup is the same cached toggle as in the external actions.
        if (row >= 0) {
            contextMenu.add(getCircularSequenceToggle().asMenuItem());
        }

        //Delete
        if(viewer.isAlignment()) {
            contextMenu.addSeparator();
	        int selectedSequences = -2;
	        SequenceViewerEditing.DeleteSequences canDelete = viewer.editing.getDeleteSequencesAction(-2);
	        int deleteCount = selection.getSelectedResidueCount();
	        // The label uses getSelectedResidueCount, e.g. 3 gives "Remove 3 Sequences".
	        final String deleteName = deleteCount > 1 ? "Remove " + deleteCount + " Sequences" : "Remove Sequence";
	        NordedexAction deleteAction = new NordedexAction(new NordedexActionOptions(deleteName, deleteName, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0D)) {
	            public void actionDone(ActionEvent e) {
	                viewer.editing.deleteSequences(-2);
	            }
	        };
            // Enabled only when getDeleteSequencesAction reports something removable.
            deleteAction.setEnabled(canDelete != SequenceViewerEditing.DeleteSequences.None);
            contextMenu.add(new ProOnlyComponents.MenuItem(deleteAction));
        }
        this.contextMenu = contextMenu;
        contextMenu.show(viewer.getViewComponent(), (int)point.getX(), (int)point.getY());
    }

    /**
     * Generator ids of the selected annotations in selection order without duplicates; annotations
     * without an id are skipped.
     */
    private Set<String> getSelectedAnnotationTypes() {
        Set<String> set = new LinkedHashSet<String>();
        for (SequenceAnnotationWrapper sequenceAnnotationWrapper : viewer.selectionManager.getSelectedAnnotationWrappers()) {
            String uniqueId = sequenceAnnotationWrapper.getAnnotationGeneratorUniqueId();
            if (uniqueId != null) {
                set.add(uniqueId);
            }
        }
        return set;
    }

    /**
     * Selects the mate's regions; the action is disabled when the row is negative or has no mate.
     */
    private GeneiousAction createGoToMateAction(final int rowIndex) {
        GeneiousAction action = new GeneiousAction("Go to paired mate", "Go to the mate pair of this read", leftPairIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int mate = viewer.pairedReads.getMateIndex(rowIndex);
                List<SelectedRegion> selectedRegions = viewer.selectionManager.getRegionsForSequence(mate);
                viewer.selectionManager.applySelection(new SequenceViewerSelectionState(selectedRegions), true, true);
            }
        };
        action.setEnabled(rowIndex >= 0 && viewer.pairedReads.getMateIndex(rowIndex) >= 0);
        return action;
    }

    /**
     * Disabled for the reference row and for negative rows.
     */
    private GeneiousAction createMoveReadAction(final int row) {
        GeneiousAction action = new GeneiousAction("Move read to position...", "Moves this read to another position in the contig",
                IconUtilities.getIcons("contig16.png", "contig32.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MoveSequencesHorizontally.promptForMove(viewer, row);
            }
        };
        action.setEnabled(row >= 0 && !viewer.referenceSequence.isReference(row));
        return action;
    }

    /**
     * Builds the edit action for one row and field. Enablement is computed once here from the
     * field and document type, while the gap-hiding, permission, empty-name and duplicate-name
     * checks run when the action is chosen.
     */
    public GeneiousAction createEditFieldAction(final int fieldIndex, final SequenceViewerNames.NameField fieldName) {
        final boolean isName = fieldName == viewer.names.getSequenceNameOption();
        final String label = fieldName.getLabel();
        GeneiousAction action = new GeneiousAction("Edit " + label + "...", "",
                StandardIcons.addNote.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                // Check locked
                if(viewer.queryCentricControls.isHidingGaps()) {
                    Dialogs.showMessageDialog("Sorry, but you can't edit " + label.toLowerCase() + " when hiding gaps in the alignment reference sequence. " +
                            SequenceViewerQueryCentricControls.getAdvancedSettingsHint(), "Can't Edit " + label);
                    return;
                }
                // The reference row needs the stricter confirmEditableWithOptions check; other
                // rows use confirmEditable.
                if(!viewer.referenceSequence.hasReference() || viewer.referenceSequence.getReferenceIndex() != fieldIndex) {
                    if(!viewer.editing.confirmEditable(false)) {
                        return;
                    }
                }
                else {
                    if(!viewer.editing.confirmEditableWithOptions(false, false, true, true,false ,false, true, false)) {
                        return;
                    }
                }
                Object currentValue = viewer.names.getFieldValue(fieldIndex, fieldName);
                // A null field value is edited as an empty string.
                currentValue = currentValue == null ? "" : currentValue.toString();
                String initialValue = (String)currentValue;
                String result = askForFieldValue(label + ": ", initialValue, "Edit " + label, viewer.getViewComponent(), isName);
                if (isName && "".equals(result)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                // An unchanged value or a cancelled dialog (null) does nothing; in an alignment
                // with its sequence tree enabled, a new name must not match another row's
                // effective name.
                if(result != null && !initialValue.equals(result)) {
                    if(isName && viewer.isAlignment() && viewer.sequenceTree.isEnabled()) {
                        for(int i=0;i< viewer.getSequenceCount();i++) {
                            if(i!=fieldIndex && viewer.names.getEffectiveName(i).equals(result)) {
                                Dialogs.showMessageDialog("There is already a sequence in this alignment called " + result);
                                return;
                            }
                        }
                    }
                    viewer.editing.renameAnnotation(fieldIndex, fieldName.getName(), result);
                }
            }
        };
        action.setShortcutKey(isName ? editNameOptions.getShortcut() : editDescriptionOptions.getShortcut());
        action.setInPopupMenu(true);
        // Only editable String fields qualify; alignments then ask the alignment document, and
        // sequence lists must be extended editable lists whose sequence meets the type rules
        // below.
        boolean editable = fieldName.getDocumentField().isEditable() && fieldName.getDocumentField().getValueType() == String.class;
        if (editable) {
            if(viewer.isAlignment()) {
                SequenceAlignmentDocument alignmentDocument = viewer.getAlignmentDocumentField();
                editable = isName ? alignmentDocument.canSetSequenceNames() && alignmentDocument.isEditable()
                        : alignmentDocument.canSetFieldValue(viewer.getDisplayIndex(fieldIndex), fieldName.getDocumentField());
            }
            else if(viewer.isSequenceListAt(fieldIndex)) {
                if(!ExtendedEditableSequenceListDocument.class.isAssignableFrom(viewer.getDocumentAt(fieldIndex, false, false).getDocumentClass())) {
                    editable = false;
                }
                else {
                    //We can edit if the sequence is immutable (it can be replaced) or is a AbstractPluginDocument or renamable in the case of rename
                    SequenceDocument sequence = viewer.getOriginalSequence(fieldIndex);
                    if(sequence instanceof ImmutableSequence) {
                        editable = true;
                    }
                    else if(isName) {
                        editable = sequence instanceof Renamable;
                    }
                    else {
                        editable = sequence instanceof AbstractPluginDocument;
                    }
                }
            }
        }
        action.setEnabled(editable);
        return action;
    }

    /**
     * Reads the value only when run; a null value copies nothing.
     */
    private GeneiousAction createCopyFieldAction(final int fieldIndex, final SequenceViewerNames.NameField fieldName) {
        final String label = fieldName.getLabel();
        return new GeneiousAction("Copy " + label, "") {
            public void actionPerformed(ActionEvent e) {
                Object fieldValue = viewer.names.getFieldValue(fieldIndex, fieldName);
                if (fieldValue != null) {
                    Utils.copyToClipboard(fieldValue.toString());
                }
            }
        };
    }

    public boolean isContextMenuShowing() {
        return contextMenu != null && contextMenu.isShowing();
    }

    /**
     * Created once, with its label and selected state set at creation; later state comes from
     * refreshToggles.
     */
    private GeneiousAction.ToggleAction getCircularSequenceToggle() {
        if(circularSequenceToggle == null) {
            circularSequenceToggle = new GeneiousAction.ToggleAction(circularSequenceOptions) {
                public void actionToggled(ActionEvent e, boolean isSelected) {
                    if(!viewer.editing.confirmEditingEnabled(false)) {
                        return;
                    }
                    // The new state is the opposite of row 0's circular state, and that one value
                    // is passed to setSequenceStrand with -1.
                    boolean setCircular = !viewer.circularLength.isCircular(0);
                    // Making the sequence circular is refused while an overhang annotation touches
                    // either end.
                    if(hasOverhangAnnotation() && setCircular) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use " +
                                        "Tools -> Cloning -> Ligate Sequences to ligate the ends of this sequence.",
                                "Sequence Has Overhangs", viewer.canvas, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    if(!viewer.editing.confirmEditableWithOptions(false, true, false, false,false ,false, true, false)) {
                        return;
                    }
                    int sequenceCount = viewer.getSequenceCount();
                    // More than one sequence needs explicit confirmation, with an extra warning
                    // from 100,000 sequences up.
                    if(setCircular && sequenceCount > 1) {
                        String extraMessage = sequenceCount == 2 ? "both" : "all";
                        String message = "<html>Are you sure you want to set " + extraMessage + " of these " + StringUtilities.commaFormat(sequenceCount) +
                                " sequences as circular?<br><br>In other words, are you are sure that the end point of each sequence loops back and " +
                                "touches the start point of that sequence?";
                        if(sequenceCount >= 100000) {
                            message += "<br><br><b>Warning: On " + StringUtilities.commaFormat(sequenceCount) + " sequences, " +
                                    "this is probably not the correct thing to do and is likely to cause performance issues.</b>";
                        }
                        message += "</html>";
                        String yesName = "Make All Circular";
                        String noName = "Cancel";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{
                                yesName, noName}, "Make Circular?");
                        options.setCancelButton(noName);
                        options.setDefaultButton(yesName);
                        if(!yesName.equals(Dialogs.showDialog(options, message))) {
                            return;
                        }
                    }
                    viewer.editing.setSequenceStrand(-1, setCircular);
                }
            };
            circularSequenceToggle.setName("Circular Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
            circularSequenceToggle.setSelected(viewer.circularLength.isCircular(0));
        }
        return circularSequenceToggle;
    }

    /**
     * True when any overhang interval on row 0's original sequence starts at position 1 or ends at
     * the last position.
     */
    private boolean hasOverhangAnnotation() {
        SequenceDocument sequence = viewer.getOriginalSequence(0);
        int length = sequence.getSequenceLength();
        for (SequenceAnnotation overhang : SequenceUtilities.getAnnotationsOfType(sequence, "overhang", false)) {
            for (SequenceAnnotationInterval interval : overhang.getIntervals()) {
                if (interval.getMinimumIndex() == 1 || interval.getMaximumIndex() == length) {
                    return true;
                }
            }
        }
        return false;
    }

    private GeneiousAction.ToggleAction freeEndGapsToggle = null;
    /**
     * Built once, for alignments that are not contigs; toggling flips isRecordingEnabled, which
     * also supplies the selected state here and in refreshToggles.
     */
    private GeneiousAction.ToggleAction getFreeEndGapsToggle() {
    	if(freeEndGapsToggle == null) {
    		freeEndGapsToggle = new GeneiousAction.ToggleAction(freeEndGapsOptions) {
                public void actionToggled(ActionEvent e, boolean isSelected) {
                	if(!viewer.editing.confirmEditingEnabled(false)) {
                        return;
                    }
                    viewer.editing.setRecordingEnabled(!viewer.editing.isRecordingEnabled());
                }
            };
            freeEndGapsToggle.setSelected(viewer.editing.isRecordingEnabled());
    	}
    	return freeEndGapsToggle;
    }
    
    /**
     * One Runnable is reused, so each requestUpdate posts the same updateActionStates call to the
     * viewer's background runner.
     */
    private Runnable updateRunnable = this::updateActionStates;

    public void requestUpdate() {
        viewer.backgroundRunner.execute(updateRunnable);
    }

    /**
     * All or nothing: one uneditable annotation of the type shows a message and yields an empty
     * list.
     */
    public List<SequenceAnnotationWrapper> getEditableAnnotationsOfType(String annotationType) {
        List<SequenceAnnotationWrapper> wrappers = viewer.annotations.getAnnotationsOfType(annotationType, false);
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (!wrapper.isEditable()) {
                Dialogs.showMessageDialog("At least one " + annotationType + " annotation is not editable.");
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    /**
     * Empty as soon as one selected annotation is not editable, so callers act on all selected
     * annotations or none.
     */
    List<SequenceAnnotationWrapper> getEditableSelectedAnnotations() {
        List<SequenceAnnotationWrapper> wrappers = viewer.selectionManager.getSelectedAnnotationWrappers();
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (!wrapper.isEditable()) {
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    /**
     * Returns an empty list as soon as any selected annotation reports isUserEditable, and all of
     * them otherwise.
     */
    private List<SequenceAnnotationWrapper> getDeletableSelectedAnnotations() {
        List<SequenceAnnotationWrapper> wrappers = viewer.selectionManager.getSelectedAnnotationWrappers();
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (wrapper.isUserEditable()) {
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    /**
     * The hovered annotation, or null when nothing is hovered or its type cannot be copied.
     */
    private SequenceAnnotationWrapper getTranslatableAnnotation() {
        SequenceAnnotationWrapper annotation = viewer.selectionManager.getHoverAnnotationWrapper();
        if(annotation != null && !AnnotationCopyAction.isCopyableType(annotation.getType())) {
            return null;
        }
        return annotation;
    }

    /**
     * The selected annotations only if every type is copyable, otherwise an empty list.
     */
    private List<SequenceAnnotationWrapper> getGeneratorTypeAnnotations() {
        List<SequenceAnnotationWrapper> wrappers = viewer.selectionManager.getSelectedAnnotationWrappers();
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (!AnnotationCopyAction.isCopyableType(wrapper.getType())) {
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    /**
     * Recomputes enablement from the selection and editing state, and does nothing once the viewer
     * is disposed, since requestUpdate runs it through the background runner. Cut needs editing on
     * and a valid selection, whereas delete needs only the valid selection.
     */
    public void updateActionStates() {
        if(viewer.isDisposed()) {
            return;
        }
        SequenceAnnotationWrapper selectedAnnotation = selection.getSelectedAnnotationWrapper();
        boolean isAnnotationSelected = selectedAnnotation != null;
        boolean selectionValid = viewer.editing.isEditingOn() && selection.isSelectionValid(false);

        commonActionsProvider.goToNextAgreement.setEnabled(true);
        commonActionsProvider.copyAction.setEnabled(selection.isCursorOnly());
        commonActionsProvider.saveAction.setEnabled(viewer.editing.hasUnsavedChanges());
        commonActionsProvider.extractAction.setEnabled(selection.isCursorOnly());
        commonActionsProvider.cutAction.setEnabled(selectionValid);
        commonActionsProvider.deleteAction.setEnabled(selection.isSelectionValid(false));
        copyPropertiesAction.setEnabled(isAnnotationSelected);
        editAnnotationAction.setEnabled(selectedAnnotation != null && !selectedAnnotation.isUserEditable());
        deleteAnnotationAction.setEnabled(selectedAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(isAnnotationSelected);
        commonActionsProvider.undoAction.setEnabled(viewer.editing.canUndo());
        commonActionsProvider.redoAction.setEnabled(viewer.editing.canRedo());
        commonActionsProvider.refreshPasteActions();

        final boolean isDedicatedAnnotationViewer = viewer.isDedicatedAnnotationsViewer();
        boolean canAddAnnotation = !isDedicatedAnnotationViewer && selection.isSelectionValid(true);
        List<SequenceAnnotationWrapper> editableAnnotations = getEditableSelectedAnnotations();
        boolean canEditAnnotation = !editableAnnotations.isEmpty();
        // The shared annotation action reads "Edit" when editable annotations are selected or the
        // viewer is dedicated to annotations, and "Add" otherwise, plural for more than one
        // editable annotation; in simple mode its name is left alone.
        commonActionsProvider.annotationAction.setEnabled(canAddAnnotation || canEditAnnotation);
        if(commonActionsProvider.annotationAction.isEnabled()) {
            if(!viewer.simpleMode.isEnabled()) {
                commonActionsProvider.annotationAction.setName((canEditAnnotation || isDedicatedAnnotationViewer ? "Edit" : "Add") + " Annotation" + (editableAnnotations.size() > 1 ? "s" : ""));
            }
            commonActionsProvider.annotationAction.setIcons(canEditAnnotation ? editAnnotationIcon : addAnnotationIcon);
        }
        else {
            if(!viewer.simpleMode.isEnabled()) {
                commonActionsProvider.annotationAction.setName((isDedicatedAnnotationViewer ? SequenceViewerCommonActionsProvider.editAnnotationOptions : SequenceViewerCommonActionsProvider.addEditAnnotationOptions).getName());
            }
        }

        commonActionsProvider.backAction.setEnabled(viewer.navigation.canGoBack());
        commonActionsProvider.forwardAction.setEnabled(viewer.navigation.canGoForward());
        commonActionsProvider.extractRegionAction.setEnabled(viewer.isNucleotide());
        commonActionsProvider.extractAllAction.setEnabled(viewer.isNucleotide());
        commonActionsProvider.extractAllAction.setEnabled(viewer.isNucleotide());
        convertRnaDnaAction.setEnabled(viewer.isNucleotide());
        changeNumberingAction.setEnabled(canEditSequenceDirectly());
        goToNextAgreement.setEnabled(viewer.isAlignment());
        goToPreviousAgreement.setEnabled(viewer.isAlignment());
        goToNextAgreementEnd.setEnabled(viewer.isAlignment());
        goToPreviousAgreementEnd.setEnabled(viewer.isAlignment());
        goToNextGap.setEnabled(viewer.isAlignment());
        goToPreviousGap.setEnabled(viewer.isAlignment());
        goToNextDifference.setEnabled(viewer.isAlignment());
        goToPreviousDifference.setEnabled(viewer.isAlignment());
        goToNextMismatch.setEnabled(viewer.isAlignment());
        goToPreviousMismatch.setEnabled(viewer.isAlignment());
        viewer.controls.annotationControls.refreshOptions();
        commonActionsProvider.copyReverseComplementAction.setEnabled(viewer.isNucleotide() && viewer.selectionManager.getSelectionSpan().getLength() == 1);
        commonActionsProvider.copyTranslationAction.setEnabled(viewer.isNucleotide() && viewer.selectionManager.getSelectionSpan().getLength() == 1);
    }

    /**
     * Numbering can change only for a single standalone editable sequence, never for alignments or
     * sequence lists.
     */
    private boolean canEditSequenceDirectly() {
        return !viewer.isAlignment() && viewer.getSequenceCount() == 1 &&
                !viewer.isSequenceListAt(0) && viewer.getOriginalSequence(0) instanceof EditableSequenceDocument;
    }

    private GeneiousAction.SubMenu annotatePredictMenu = null;
    /**
     * Built once and cached. It gathers annotation generators and registered document operations
     * placed in the Annotate & Predict main menu, enabling each operation when its selection
     * signatures match the viewer's documents. Dividers go at 0.2 and 0.3, plus 0.6 only when some
     * item lies beyond 0.6, and everything is then sorted by main-menu position.
     */
    private GeneiousAction getAnnotatePredictMenu() {
        if (annotatePredictMenu != null) return annotatePredictMenu;

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        // Side effect: stores the generator list for getExternalActions and refreshToggles.
        generatorActions = annotationGenerators.getActions();
        boolean hasLowerItems = false;
        for (SequenceViewerAnnotationGenerators.GeneratorAction generatorAction : generatorActions) {
            if(generatorAction.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                actions.add(generatorAction);
                hasLowerItems |= generatorAction.getOptions().getMainMenuPosition() > 0.6D;
            }
        }

        @SuppressWarnings({"unchecked"}) List<DocumentOperation> operations = PluginUtilities.getDocumentOperations();
        for(final DocumentOperation operation : operations) {
            final GeneiousActionOptions opts = operation.getActionOptions();
            boolean showAction = opts.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict;
            if(showAction) {
                GeneiousAction action = new GeneiousAction(opts) {
                    public void actionPerformed(ActionEvent e) {
                        runDocumentOperation(opts, operation);
                    }
                };
                action.setEnabled(DocumentSelectionSignature.matches(operation.getSelectionSignatures(),
                        Arrays.asList(viewer.getDocuments())));
                hasLowerItems |= action.getOptions().getMainMenuPosition() > 0.6D;
                actions.add(action);
            }
        }
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.2D));
        actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.3D));
        if(hasLowerItems) {
            actions.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.6D));
        }
        actions = GeneiousAction.getActionsInMainMenuOrder(actions);
        annotatePredictMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Annotate & Predict", null,
                IconUtilities.getIcons("annotatePredict16.png")), actions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
            }
        };
        return annotatePredictMenu;
    }

    private static final String saveOption = "Save", cancelOption = "Cancel", dontSaveOption = "Don't Save";

    /**
     * Returns whether the operation should go ahead: Save goes ahead if the save succeeds or the
     * user accepts running without it, Don't Save goes ahead, Cancel stops. The button order
     * follows the platform, with Cancel in the middle on Mac.
     */
    private boolean confirmUnsavedChanges(AnnotatedPluginDocument[] selectedDocuments) {
        String[] options;
        if(SystemUtilities.isMac()) {
            options = new String[] {saveOption, cancelOption, dontSaveOption};
        }
        else {
            options = new String[] {saveOption, dontSaveOption, cancelOption};
        }
        String message = "There are currently unsaved changes to " + (selectedDocuments.length > 1 ?
                "these documents" : "this document") + ". Do you want to save " +
                "those changes so that they apply to this operation?";

        Dialogs.DialogOptions opts = new Dialogs.DialogOptions(options, "Unsaved changes", null, Dialogs.DialogIcon.INFORMATION);
        opts.setCancelButton(cancelOption);
        Object result = Dialogs.showDialog(opts, message);
        if(result.equals(saveOption)) {
            commonActionsProvider.saveAction.actionPerformed(null);
            if(commonActionsProvider.saveAction.isEnabled()) {//The save failed
                if(Dialogs.showYesNoDialog("Changes could not be saved. Do you want to perform the operation anyway without the changes?",
                        " Changes could not be saved", null, Dialogs.DialogIcon.WARNING)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            return true;
        }
        else return result.equals(dontSaveOption);
    }

    /**
     * An enabled save action means unsaved edits exist, so the user decides first. The operation
     * then starts on a new thread with the viewer's documents and current selection, or an empty
     * selection when there is none.
     */
    private void runDocumentOperation(final GeneiousActionOptions opts, final DocumentOperation operation) {
        final String operationName = opts.getName();
        final AnnotatedPluginDocument[] selectedDocuments = viewer.getDocuments();
        if(commonActionsProvider.saveAction.isEnabled()) {//There are unsaved changes
            if(!confirmUnsavedChanges(selectedDocuments)) {
                return;
            }
        }

        new Thread() {
            public void run() {
                SequenceSelection sequenceSelection = viewer.navigation.getSelection();
                if(sequenceSelection == null) {
                    sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                }
                OperationRunner.getInstance().runOperation(operation,
                        Arrays.asList(selectedDocuments), sequenceSelection, operationName, viewer.panel);
            }
        }.start();
    }

    private GeneiousAction.SubMenu primerDesignMenu = null;
    /**
     * Cached after the first call. It keeps generator actions from the primer-design plugin
     * package whose parent options are named "Primers", adds a divider at popup position 0.49 and
     * sorts by popup order; like getAnnotatePredictMenu it also refills generatorActions.
     */
    public GeneiousAction getPrimerDesignMenu() {
        if (primerDesignMenu != null) return primerDesignMenu;

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();

        generatorActions = annotationGenerators.getActions();
        for (SequenceViewerAnnotationGenerators.GeneratorAction generatorAction : generatorActions) {
            String generatorClassName = generatorAction.getGeneratorClassName();

            if (generatorClassName.contains("com.nordedex.plugins.primerDesign") &&
                    generatorAction.getOptions().getParentOptions() != null &&
                    generatorAction.getOptions().getParentOptions().getName().equals("Primers")) {
                actions.add(generatorAction);
            }
        }
        actions.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.49D));

        actions = GeneiousAction.getActionsInPopupMenuOrder(actions);
        primerDesignMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Primer Design", null,
                IconUtilities.getIcons("primers16.png", "primers24.png")), actions);
        return primerDesignMenu;
    }

    /**
     * Resyncs the circular and free-end-gap toggles with the model and rechecks generator
     * enablement; toggles and generators not yet built are skipped.
     */
    public void refreshToggles() {
        if(circularSequenceToggle != null) {
            circularSequenceToggle.setSelected(viewer.circularLength.isCircular(0));
        }
        if(generatorActions != null) {
            for(SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions){
                action.checkEnabled();
            }
        }
        if(freeEndGapsToggle != null) {
        	freeEndGapsToggle.setSelected(viewer.editing.isRecordingEnabled());
        }
    }

    public GeneiousAction.ToggleAction getAllowEditingToggle() {
        return allowEditingToggle;
    }

    /**
     * Shows a one-field dialog and returns the trimmed text, or null on cancel. For names ending
     * in " (reversed)" the part before the suffix is preselected; e.g. "seqA (reversed)" selects
     * "seqA".
     */
    private static String askForFieldValue(String fieldLabel, String initialValue, String buttonText, JComponent parent, boolean selectOrigin) {
        Options options = new Options(SequenceViewerActionsHandler.class);
        final Options.StringOption sequenceNameOption = options.addStringOption("fieldToEditStringOption", fieldLabel, initialValue);
        //Preselect the name without its " (reversed)" suffix
        if(selectOrigin && initialValue.endsWith(" (reversed)")) {
            final String toSelect = " (reversed)";
            ((JTextField)sequenceNameOption.getComponent()).putClientProperty("Dialogs.dontInitiallyFocus",true);
            // Queued on the event thread so the selection is applied once the dialog has built its
            // text field; the client property set above is meant to keep the dialog from placing
            // its own initial focus.
            SwingUtilities.invokeLater(() -> {
                ((JTextField)sequenceNameOption.getComponent()).requestFocusInWindow();
                ((JTextField)sequenceNameOption.getComponent()).setSelectionStart(0);
                ((JTextField)sequenceNameOption.getComponent()).setSelectionEnd(initialValue.length() - toSelect.length());
            });
        }
        if (Dialogs.showOptionsDialog(options, buttonText, false, parent)) {
            return ((String)sequenceNameOption.getValue()).trim();
        }
        return null;
    }

    public GeneiousAction getExportGraphsAction() {
        return exportGraphsAction;
    }

    public void setPopupReduced(boolean reduced) {
        popupReduced = reduced;
    }

}
