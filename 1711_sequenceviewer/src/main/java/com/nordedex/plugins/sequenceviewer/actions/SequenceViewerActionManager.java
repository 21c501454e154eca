/*
 * Builds and tracks the sequence viewer's actions: the provider of toolbar and menu actions, the
 * right-click popup menu, and the enabled, selected and named state of each action. All of it
 * reads from the viewer context, selection state and common provider passed to the constructor.
 * Copy commands try putSelectionOnClipboardIfSingleSequence first and fall back to plain text.
 * copyTranslation trims the selection to codon boundaries with alignIntervalToFrame,
 * alignIntervalToFrameWithGaps or buildFrameIntervals, then hands the intervals to the extraction
 * utilities. Submenus and toggle actions are created on first request and cached in fields.
 * updateActionEnabledStates runs when the provider's lists are rebuilt, when a popup opens, and
 * later through scheduleRefresh, so it first checks whether the viewer is disposed.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardUtilities;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
import com.nordedex.geneious.privateApi.OperationPerformerConfig;
import com.nordedex.geneious.privateApi.OperationPerformerUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.LicensedOnlyComponents;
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
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerExtensions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationGenerators;
import com.nordedex.plugins.sequenceviewer.annotations.CopyAnnotationsMenu;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyTarget;
import com.nordedex.plugins.sequenceviewer.controls.DefaultsForDocumentSpecificOptions;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.MoveSequencesHorizontally;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.editing.RevertSelectedChangesAction;
import com.nordedex.plugins.sequenceviewer.editing.SetReferenceSequenceAction;
import com.nordedex.plugins.sequenceviewer.editing.OptimizedCodonEdit;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionNamer;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.rendering.RenderingIcons;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.utilities.ViewerUtils;
import com.nordedex.utilities.AnnotationQualifiers;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Lists;

import java.awt.Component;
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

/*
* The Action Manager is in charge of enabling actions related to the Sequence Viewer, creating the SV's popup
* menu, creating the "Action Provider" (for the sidebar and toolbar), and setting the action's state. It also
* handles scheduling operations to perform these updates at the appropriate time.
*/
public final class SequenceViewerActionManager {
    /**
     * Built in the constructor from the same viewer and selection this manager uses. It is public
     * and final, so every caller reads the one controller created here.
     */
    public final ExtractionController sequenceExtractor;
    /**
     * The viewer context that every action reads and drives. It is set once in the constructor and
     * used both directly and through its parts, such as editing, zoom, controls, names and
     * selectionState.
     */
    private SequenceViewerContext viewer;
    /**
     * Selection used for copying, enabled states and popup setup. Several methods read
     * viewer.selectionState instead of this field, so both appear throughout the class.
     */
    private SelectionState selection;
    /**
     * getAnnotateAndPredictMenu and getPrimerDesignMenu take their generator actions from this
     * object, each time calling getGeneratorActions.
     */
    public SequenceViewerAnnotationGenerators annotationGenerators;
    /**
     * Changed only through setEditModeActive. While it is true on a nucleotide viewer,
     * getOtherActions adds the primer design submenu to the toolbar list.
     */
    private boolean editModeActive = false;
    /**
     * Null until getAnnotateAndPredictMenu or getPrimerDesignMenu fills it, and each of those
     * calls replaces it with a fresh getGeneratorActions result. getExternalActions and
     * refreshToggleStates skip it while it is still null.
     */
    private List<SequenceViewerAnnotationGenerators.GeneratorAction> generatorActions;
    /**
     * Ten navigation actions built in the constructor from GoToNextAgreement. Within each
     * next/previous pair only the first flag differs: false for next, true for previous. Of the
     * other four flags at most one is true, and it picks the variant: none, skip gaps, mismatch,
     * sequence, or ignoring gaps. updateActionEnabledStates enables all ten only for alignments.
     */
    private GeneiousAction goToNextAgreement;
    private GeneiousAction goToPreviousAgreement;
    private GeneiousAction goToNextAgreementSkipGaps;
    private GeneiousAction goToPreviousAgreementSkipGaps;
    private GeneiousAction goToNextAgreementMismatch;
    private GeneiousAction goToPreviousAgreementMismatch;
    private GeneiousAction goToNextAgreementSequence;
    private GeneiousAction goToPreviousAgreementSequence;
    private GeneiousAction goToNextAgreementIgnoringGaps;
    private GeneiousAction goToPreviousAgreementIgnoringGaps;
    /**
     * updateActionEnabledStates enables the RNA/DNA conversion only for nucleotide viewers, and
     * the numbering change only when isSingleEditableSequence holds.
     */
    private GeneiousAction convertRnaDnaAction;
    private GeneiousAction changeNumberingAction;

    /**
     * getExternalActions renames the Go To action each time it builds its list. The export action
     * is also handed out through getExportGraphsAction.
     */
    private GeneiousAction goToResidueAction;
    private GeneiousAction exportGraphsAction;

    /**
     * Icon sets shared by every instance. updateActionEnabledStates switches the common annotation
     * action between the edit and add icons, depending on whether editing applies.
     */
    public static final Icons annotationIcons = StandardIcons.annotation.getIcons();
    public static final Icons addAnnotationIcons = StandardIcons.addAnnotation.getIcons();
    public static final Icons editAnnotationIcons = StandardIcons.editAnnotation.getIcons();

    /**
     * When true, showContextMenu shows only the five zoom actions and returns before the selection
     * adjustment and the rest of the menu. It is changed through setCompactMenuEnabled.
     */
    private boolean compactMenuEnabled = false;

    /**
     * Options behind editingToggleAction, marked licensed-only. The second toggle that
     * getExternalActions creates is built from that action.
     */
    public static final GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing", "Allow editing the sequences or alignment", StandardIcons.edit.getIcons()).setLicensedOnly(true);

    /**
     * The menu modifier with '=' or '-' zooms by one step. Adding Alt to the same keys jumps to
     * 100% or to full view, matching the zoomIn(true) and zoomOut(true) calls in the actions
     * below.
     */
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").setShortcutKey(
            KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomTo100Options = new GeneiousActionOptions("Zoom in to 100%")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToFullViewOptions = new GeneiousActionOptions("Zoom out to full view")
            .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    /**
     * Has no shortcut. zoomToSelectionAction passes AllowedZoom.ANY when it runs.
     */
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");

    /**
     * Weights 0.31 and 0.32 in the Sequence main menu, and 0.83 and 0.86 in the popup, place the
     * circular and free-end-gaps toggles next to each other in both places. getExternalActions
     * offers at most one of the two for a given viewer.
     */
    public static final GeneiousActionOptions circularOptions = new GeneiousActionOptions("Circular Sequences",
            "Sets whether the selected sequences are circular or linear",
            StandardIcons.circular.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.31).setInPopupMenu(true, 0.83);
    public static final GeneiousActionOptions freeEndGapsOptions = new GeneiousActionOptions("Free End Gaps Alignment",
            "Whether or not this alignment is considered to have free end gaps. Free end gaps are not rendered and do not " +
                    "contribute towards statistics nor the similarity graph").setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32).setInPopupMenu(true, 0.86);

    /**
     * F2 alone edits the name and Alt+F2 edits the displayed field. createEditFieldAction copies
     * the matching shortcut onto each per-row edit action, so popup items show the same keys.
     */
    private static final int f2KeyCode = KeyEvent.VK_F2;

    public static final GeneiousActionOptions editNameOptions = new GeneiousActionOptions("Edit Name In Sequence/Alignment View...",
            "Edit the name of the selected sequence", StandardIcons.edit.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(f2KeyCode, 0));
    public static final GeneiousActionOptions editDescriptionOptions = new GeneiousActionOptions("Edit Description (or other displayed field) in Sequence/Alignment View...",
            "Edit the value of the field displayed next to the sequence name of the selected sequence", StandardIcons.edit.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(f2KeyCode,
            InputEvent.ALT_MASK));

    /**
     * HTML fragments shared by the copyTranslation dialogs. The three end labels complete
     * selectionTruncatedMessage inside showSelectionNotInFrameWarning; for example, a start-only
     * trim ends the message with "the 5' end".
     */
    private static final String cantCopyTranslationMessage = "<b>Can't <i>Copy Translation</i></b><br><br>";
    private static final String bothEndsLabel = "both ends";
    private static final String fivePrimeEndLabel = "the 5' end";
    private static final String threePrimeEndLabel = "the 3' end";

    private static final String selectionNotInFrameTitle = "Selection Not In Frame";
    private static final String selectionTruncatedMessage =
            "<html><b>Selection will be truncated to match translation frame.</b>" +
                    "<br><br>Copy Translation uses the translation Frame selected in the Display panel on the right.  Your selection" +
                    " does not match the chosen reading frame and will be truncated on ";

    /**
     * Values returned by askAnnotationTranslationMode and compared with equals in copyTranslation.
     * createListOption is also used directly in tests and headless runs, where no dialog is shown.
     */
    private static final String concatenateAnnotationsOption = "concatenate annotations";
    private static final String createListOption = "create list from annotations";

    /**
     * Assigned once by createActionProvider. It is either the shared common provider itself or a
     * wrapper that extends the common provider's lists.
     */
    private ActionProvider actionProvider;
    /**
     * The common provider whose actions (copy, save, undo, redo, extract, translate and others)
     * get their enabled state from updateActionEnabledStates. setEditModeActive fires its
     * actionsChanged event.
     */
    public SequenceViewerCommonActionsProvider commonActionsProvider;

    /**
     * Calls copySequence with reverse set, so the copied text or extraction is
     * reverse-complemented. The popup adds its item only for nucleotide viewers and enables it
     * only when exactly one row is selected.
     */
    private GeneiousAction copyReverseComplementAction = new GeneiousAction("Copy Reverse Complement") {
        @Override
        public void actionPerformed(ActionEvent e) {
                copySequence(true);
        }
    };
    /**
     * The popup shows this item only for nucleotide viewers with the translation display switched
     * on, and enables it only when exactly one row is selected.
     */
    private GeneiousAction copyTranslationAction = new GeneiousAction("Copy Translation") {
        @Override
        public void actionPerformed(ActionEvent e) {
                copyTranslation();
        }
    };
    /**
     * Copies selection text with both getSelectionText flags true. The plain-text fallback in
     * copySequence differs only by passing false as the first flag. showContextMenu relabels this
     * action's menu item to match the residue label and the number of selected rows.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selection.getSelectionText(true, true));
        }
    };
    /**
     * Passes the action's current state to setEditingEnabled. When the circular confirmation is
     * cancelled or canEnableEditing fails, setEditingEnabled sets this toggle back to unselected.
     */
    private GeneiousAction.ToggleAction editingToggleAction = new GeneiousAction.ToggleAction(allowEditingOptions) {
        @Override
        public void actionToggled(ActionEvent e, boolean isSelected) {
            setEditingEnabled(editingToggleAction.isSelected());
        }
    };
    /**
     * The four annotation actions below are licensed-only and appear in the popup's Annotation
     * submenu. showContextMenu and updateActionEnabledStates each set their enabled state, each by
     * its own rule. Edit works on every selected annotation.
     */
    private NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcons).setLicensedOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.annotationEditor.editAnnotations(viewer.selectionState.getSelectedAnnotations());
        }
    };
    /**
     * Passes on whether Shift was held, read through isShiftDown.
     */
    private NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcons).setLicensedOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.annotationEditor.addAnnotation(isShiftDown(e));
        }
    };
    /**
     * Removes only the selected annotations. The action after it removes every annotation of the
     * selected one's type, and showContextMenu renames that action with the type name.
     */
    private NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons()).setLicensedOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.editing.deleteSelectedAnnotations(SequenceViewerEditing.DeleteAnnotationAction.DeleteAnnotationOnly);
        }
    };
    private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "", StandardIcons.delete.getIcons()).setLicensedOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewer.editing.deleteAnnotationsOfSelectedType();
        }
    };
    /**
     * Step zooms pass false. The 100% and full-view actions below call the same two methods with
     * true.
     */
    private GeneiousAction zoomInAction = new GeneiousAction(zoomInOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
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
    /**
     * Edits the viewer's name field. editDescriptionAction edits whatever field is chosen in the
     * name controls. Both end in editFieldInteractively, with a different NameField.
     */
    private GeneiousAction editNameAction = new GeneiousAction(editNameOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            editFieldInteractively(viewer.names.getNameField(), e);
        }
    };
    private GeneiousAction editDescriptionAction = new GeneiousAction(editDescriptionOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            editFieldInteractively((SequenceViewerNames.NameField)viewer.controls.nameControls.displayedFieldOption.getValue(), e);
        }
    };


    /**
     * Copies the selected annotation's properties text. updateActionEnabledStates enables it only
     * while an annotation is selected.
     */
    private Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selection.getAnnotationPropertiesText());
        }
    };
    /**
     * Each popup build resets its name and enabled state from the number of selected editing
     * annotations.
     */
    private GeneiousAction revertEditAction = new GeneiousAction("Revert Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
            RevertSelectedChangesAction.confirmAndRevert(viewer, true);
        }
    };
    /**
     * The last popup shown, kept so isPopupMenuShowing can report on it. Each showContextMenu call
     * replaces it, and it is null before the first call.
     */
    private JPopupMenu popupMenu = null;

    private static final Icons leftPairIcon = IconUtilities.getIcons("leftPair.png");

    /**
     * Created on first request by their getters and reused after that. refreshToggleStates updates
     * them only once they exist.
     */
    private GeneiousAction.ToggleAction circularToggleAction = null;
    private GeneiousAction.ToggleAction freeEndGapsToggleAction = null;

    /**
     * One Runnable instance, passed to the viewer's refresh scheduler on every scheduleRefresh
     * call.
     */
    private Runnable refreshRunnable = this::updateActionEnabledStates;

    /**
     * Built once by getAnnotateAndPredictMenu and returned unchanged afterwards. This includes the
     * enabled states its document operations got at that first build.
     */
    private GeneiousAction.SubMenu annotateSubMenu = null;

    /**
     * Button labels for confirmUnsavedChanges. The chosen button is matched back against these
     * strings with equals.
     */
    private static final String saveLabel = "Save";
    private static final String cancelLabel = "Cancel";
    private static final String dontSaveLabel = "Don't Save";

    /**
     * Built once by getPrimerDesignMenu and returned unchanged afterwards.
     */
    private GeneiousAction.SubMenu primerDesignSubMenu = null;

    /**
     * Field initialisers have already built the anonymous actions. The body stores the context,
     * selection and common provider, then builds the actions that need the viewer.
     * createActionProvider runs last, after every action its lists can return has been assigned.
     */
    public SequenceViewerActionManager(SequenceViewerContext viewer, SelectionState selection, SequenceViewerCommonActionsProvider commonActionsProvider) {
        this.commonActionsProvider = commonActionsProvider;
        sequenceExtractor = new ExtractionController(viewer, selection);
        this.viewer = viewer;
        this.selection = selection;
        this.annotationGenerators = new SequenceViewerAnnotationGenerators(viewer);
        this.goToNextAgreement = new GoToNextAgreement(viewer, false, false, false, false, false);
        this.goToPreviousAgreement = new GoToNextAgreement(viewer, true, false, false, false, false);
        this.goToNextAgreementSkipGaps = new GoToNextAgreement(viewer, false, true, false, false, false);
        this.goToPreviousAgreementSkipGaps = new GoToNextAgreement(viewer, true, true, false, false, false);
        this.goToNextAgreementMismatch = new GoToNextAgreement(viewer, false, false, true, false, false);
        this.goToPreviousAgreementMismatch = new GoToNextAgreement(viewer, true, false, true, false, false);
        this.goToNextAgreementSequence = new GoToNextAgreement(viewer, false, false, false, true, false);
        this.goToPreviousAgreementSequence = new GoToNextAgreement(viewer, true, false, false, true, false);
        this.goToNextAgreementIgnoringGaps = new GoToNextAgreement(viewer, false, false, false, false, true);
        this.goToPreviousAgreementIgnoringGaps = new GoToNextAgreement(viewer, true, false, false, false, true);
        this.convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(viewer);
        this.changeNumberingAction = new ChangeNumberingAction(viewer);
        this.goToResidueAction = new GoToResidueAction(viewer);
        this.exportGraphsAction = new ExportGraphsAction(viewer);

        createActionProvider(commonActionsProvider);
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
     * Returns early when nothing changes, so actionsChanged fires only on a real transition.
     * Listeners can then ask getOtherActions again, which lists the primer design submenu only
     * while this flag is true on a nucleotide viewer.
     */
    public void setEditModeActive(boolean active) {
        if(editModeActive == active) {
            return;
        }
        this.editModeActive = active;
        commonActionsProvider.actionsChanged.fire();
    }

    private void createActionProvider(SequenceViewerCommonActionsProvider commonActionsProvider) {
        // A shared common provider is used as it is, so none of this viewer's own actions are
        // added. Otherwise an ExtendedActionProvider wraps the common provider and appends this
        // viewer's actions to the lists it inherits.
        if (commonActionsProvider.isSharedProvider()) {
            this.actionProvider = commonActionsProvider;
        } else {
            actionProvider = new ExtendedActionProvider(commonActionsProvider){

                private boolean isCommonProvider() {
                    // Checked again on every list request rather than fixed at creation. If the
                    // common provider later reports itself shared, the wrapper returns only the
                    // inherited lists plus extension actions.
                    return commonActionsProvider.isSharedProvider();
                }

                @Override
                public List<GeneiousAction> getOtherActions() {
                    // The toolbar list is rebuilt on each request. It holds the inherited actions,
                    // then a divider, the editing toggle, the Annotate and Predict submenu, the
                    // primer design submenu in edit mode for nucleotides, and another divider.
                    // Every extension's toolbar actions come last.
                    List<GeneiousAction> allActions = new ArrayList<GeneiousAction>();
                    allActions.addAll(super.getOtherActions());

                    if(!isCommonProvider()) {
                        allActions.add(new GeneiousAction.Divider());
                        allActions.add(editingToggleAction);
                        // Building this submenu also fills generatorActions. After that,
                        // getExternalActions lists the generator actions too.
                        allActions.add(getAnnotateAndPredictMenu());
                        if (editModeActive && viewer.isNucleotide()) {
                            allActions.add(getPrimerDesignMenu());
                        }
                        allActions.add(new GeneiousAction.Divider());
                        // Re-synced with the editor's real state on each rebuild, so the toolbar
                        // shows the current editing state even if it changed since the toggle was
                        // last set.
                        editingToggleAction.setSelected(viewer.editing.isEditingEnabled());
                    }
                    // Extension actions are added outside the isCommonProvider check, so they
                    // appear even when the provider has become shared.
                    for (SequenceViewerExtensions.ExtensionEntry extensionEntry : viewer.extensions.getExtensions()) {
                        allActions.addAll(extensionEntry.getExtension().getToolbarActions());
                    }
                    // Refreshes enabled states before returning, so a rebuilt toolbar starts from
                    // states that match the current selection.
                    updateActionEnabledStates();
                    return allActions;
                }


                @Override
                public List<GeneiousAction> getExternalActions() {
                    // Lists the actions reachable from the host's menus and shortcuts. The Go To
                    // action's name is recomputed on each call: "Go To Base..." for a nucleotide
                    // viewer, "Go To Residue..." otherwise.
                    List<GeneiousAction> actions = new ArrayList<GeneiousAction>(super.getExternalActions());
                    if(!isCommonProvider()) {
                        actions.add(goToResidueAction);
                        actions.add(exportGraphsAction);
                        goToResidueAction.setName("Go To " + (viewer.isNucleotide() ? "Base..." : "Residue..."));

                        actions.add(goToNextAgreement);
                        actions.add(goToPreviousAgreement);
                        actions.add(goToNextAgreementSkipGaps);
                        actions.add(goToPreviousAgreementSkipGaps);
                        actions.add(goToNextAgreementMismatch);
                        actions.add(goToPreviousAgreementMismatch);
                        actions.add(goToNextAgreementSequence);
                        actions.add(goToPreviousAgreementSequence);
                        actions.add(goToNextAgreementIgnoringGaps);
                        actions.add(goToPreviousAgreementIgnoringGaps);
                        actions.add(commonActionsProvider.extractAction);
                        actions.add(commonActionsProvider.translateAction);
                        actions.add(commonActionsProvider.reverseComplementAction);
                        actions.add(convertRnaDnaAction);
                        actions.add(changeNumberingAction);
                        actions.add(zoomInAction);
                        actions.add(zoomOutAction);
                        actions.add(zoomToFullViewAction);
                        actions.add(zoomTo100Action);
                        actions.add(zoomToSelectionAction);
                        // Generator actions appear only after getAnnotateAndPredictMenu or
                        // getPrimerDesignMenu has filled the field.
                        if(generatorActions != null) {
                            actions.addAll(generatorActions);
                        }
                        // A second toggle built from editingToggleAction and kept off the main
                        // toolbar. When toggled it sets and then forwards to editingToggleAction,
                        // so the two stay in step.
                        actions.add(new GeneiousAction.ToggleAction(editingToggleAction) {
                            @Override
                            public void actionToggled(ActionEvent e, boolean isToggled) {
                                editingToggleAction.setSelected(isToggled);
                                editingToggleAction.actionToggled(e, isToggled);
                            }
                        }.setInMainToolbar(false));
                        actions.add(editNameAction);
                        actions.add(editDescriptionAction);
                        actions.add(viewer.externalActions.primaryAction);
                        actions.add(viewer.externalActions.secondaryAction);
                        // Plain sequences get the circular toggle and alignments that are not
                        // contigs get the free-end-gaps toggle. Contigs get neither.
                        if (!viewer.isAlignment()) {
                            actions.add(getCircularToggleAction());
                        } else if (!viewer.isContig()) {
                            actions.add(getFreeEndGapsToggleAction());
                        }
                    }
                    return actions;
                }
            };
        }
    }

    /**
     * Copy the current selection to the clipboard.
     *
     * @param reverse Whether to copy the reverse complement sequence. Nucleotide sequences only.
     */
    public void copySequence(boolean reverse) {
        // Tries the rich single-row copy first. It returns false when there is no selection, more
        // than one row is covered, more than one annotation is selected, or oligo extraction fails
        // outside tests. Only then is plain text built and copied here.
        if (!putSelectionOnClipboardIfSingleSequence(viewer, selection, reverse)) {
            final SequenceAnnotationWrapper selectedAnnotation = selection.getSelectedAnnotation();
            String selectedSequence = null;
            if(selectedAnnotation != null) {
                // For a primer, the text is its extension followed by its primer-sequence
                // qualifier. For example, extension "GG" and primer "ATCC" copy "GGATCC". A null
                // extension counts as empty.
                if(selectedAnnotation.isPrimer()) {
                    String pr = selectedAnnotation.getQualifierValue(AnnotationQualifiers.PRIMER_SEQUENCE);
                    if(pr != null) {
                        String from = selectedAnnotation.getPrimerExtension();
                        if(from == null) {
                            from = "";
                        }
                        selectedSequence = from + pr;
                    }
                }
                // Used when no primer text was found: the annotated residues are read in upper
                // case from the annotation's own row, or from the consensus for that index.
                if(selectedSequence == null) {
                    SequenceDocument seq = viewer.getSequenceOrConsensus(selectedAnnotation.getSequenceIndex());
                    // Nothing is copied when no sequence or consensus is available for the
                    // annotation's index.
                    if(seq == null) {
                        return;
                    }
                    selectedSequence = ViewerUtils.extractUpperSequence(seq, selectedAnnotation);
                }
            } else {
                // With no annotation selected, the selected residues are copied as text.
                selectedSequence = selection.getSelectionText(false, true);
            }
            // The reverse complement is applied to the finished text, so a primer's extension is
            // complemented along with the primer. For example, "GGATC" becomes "GATCC". A null
            // text skips this step.
            selectedSequence = reverse && selectedSequence != null ? SequenceUtilities.reverseComplement(selectedSequence).toString() : selectedSequence;
            Utils.copyToClipboard(selectedSequence);
        }
    }

    /**
     * Copies the translation of the selected annotations or of the selected region to the clipboard.
     */
    public void copyTranslation() {

        // Reads the genetic code and frame from the translation display controls, and stops with a
        // message unless exactly one frame is chosen. In "by selection or annotation" mode each
        // selected annotation, or the selected region when there are none, goes through
        // translateIntervals on its own. In any other frame the selected regions are trimmed to
        // the frame and translated as one sequence. The result goes to the clipboard as one amino
        // acid sequence, a sequence list or a concatenation.
        GeneticCode geneticCode = ((GeneticCodeOption) viewer.controls.displayControls.translationControls.geneticCodeOption.getValue()).getGeneticCode();
        final SequenceViewerTranslationFrameOption frameOption = (SequenceViewerTranslationFrameOption)viewer.controls.displayControls.translationControls.frameOption.getValue();
        SequenceViewerTranslationFrame[] selectedFrames = frameOption.getFrames();

        if (selectedFrames.length != 1) {
            Dialogs.showMessageDialog("<html>" + cantCopyTranslationMessage +
                    "Choose a single translation Frame in the Display panel on the right to <i>Copy Translation</i></html>", "Multiple Translation Frames", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        List<List<Interval>> allTranslationIntervals;
        List<SequenceAnnotationWrapper> selectedAnnotations = selection.getSelectedAnnotations();
        SequenceDocument sequence;
        List<AminoAcidSequenceDocument> allTranslatedSequences = new LinkedList<>();
        // Annotation mode reads every annotation from the row of the first selected annotation.
        // Each annotation adds its own interval list, in selection order, so list i here matches
        // annotation i in the loop below.
        if (!selectedAnnotations.isEmpty() && frameOption.isBySelectionOrAnnotation()) {
            allTranslationIntervals = new LinkedList<>();
            int selectedSequenceIndex = selectedAnnotations.get(0).getSequenceIndex();
            sequence = viewer.getSequenceOrConsensus(selectedSequenceIndex);
            if (sequence == null) {
                return;
            }
            for (SequenceAnnotationWrapper annotation : selectedAnnotations) {
                // For example, an annotation spanning 1..9 becomes Interval.forInclusiveRange(0,
                // 8), covering indices 0 to 8.
                allTranslationIntervals.add(
                        annotation.getIntervals().stream()
                                // change from 1-based to 0-based, inclusive to exclusive
                                .map(interval -> Interval.forInclusiveRange(interval.getFrom() - 1,
                                        interval.getTo() - 1))
                                .collect(Collectors.toList())
                );
            }

        } else {
            // Region mode puts all selected regions into one list, so they are translated and
            // pasted as one joined sequence.
            List<Interval> translationIntervals = selection.getSelectedRegions().stream().map(SelectedRegion::getResidues).collect(Collectors.toList());

            allTranslationIntervals = Collections.singletonList(translationIntervals);
            if (translationIntervals.size() > 1 && !TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Concatenated Result", null, Dialogs.DialogIcon.INFORMATION),
                        "<b>Selection includes multiple regions.</b><br><br>"
                                + "All selected regions will be concatenated into a single contiguous sequence when you paste your translation.",
                        "concatenatedTranslation",
                        "Don't show again");
            }
            // The row is the first in the selected-sequence range; -1 there means the consensus.
            // If neither a sequence nor a consensus is available, nothing is copied.
            int selectedSequenceIndex = selection.getSelectedSequences().getFrom();
            sequence = viewer.getSequenceOrConsensus(selectedSequenceIndex);
            if (sequence == null) {
                return;
            }
        }

        // Shared by the per-annotation calls, so translateIntervals shows its
        // not-a-multiple-of-three warning at most once per copy.
        AtomicBoolean ambiguousNucleotidesWarningShown = new AtomicBoolean(false);

        // Translate annotations separately.
        if(frameOption.isBySelectionOrAnnotation()) {
            // Limits the frame-mismatch warning below to one showing per copy, however many
            // annotations are selected.
            boolean annotationWarningShown = false;
            // With no selected annotations, one null entry makes the loop run once over
            // allTranslationIntervals.get(0), which is the region list built above.
            if(selectedAnnotations.isEmpty()) {
                selectedAnnotations = Collections.singletonList(null);
            }

            for (int i = 0; i < selectedAnnotations.size(); i++) {
                // A right-to-left annotation reads forward only while its maximum index is within
                // the sequence length. A left-to-right one reads forward only while its minimum
                // index is above 0. A null annotation stays forward.
                boolean isForward = true;
                SequenceAnnotationWrapper annotation = selectedAnnotations.get(i);
                if (annotation != null) {
                    if (annotation.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        isForward = annotation.getMaximumIndex() <= sequence.getSequenceLength();
                    } else {
                        isForward = annotation.getMinimumIndex() > 0;
                    }
                }

                // Shown only for the Annotation frame when the region is not a coding annotation.
                // Continuing marks it as shown. Cancelling ends the whole copy with nothing on the
                // clipboard.
                if(!TestGeneious.isRunningTest() && selectedFrames[0].equals(SequenceViewerTranslationFrame.Annotation)) {
                    if ((annotation == null || !annotation.isCodingRegion()) && !annotationWarningShown) {
                        String message = "<html><b>Copied translation might differ from the visible translation.</b>" +
                                "<br><br>If you choose to continue, the region you have selected will be translated, " +
                                "taking into account the direction in which you selected it. This may not match " +
                                "the reading frame of any annotations.<br><br>To view the translated sequence before " +
                                "copying it, select the \"By selection or annotation\" frame in the Translation Options.</html>";
                        if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message,
                                "Visible and Copied Translations Might Differ",
                                null,
                                Dialogs.DialogIcon.INFORMATION,
                                "copyTranslationFromAnnotation")) {
                            return;
                        }
                        annotationWarningShown = true;
                    }
                }

                // codon_start values 1, 2 and 3 give frameshift 0, 1 and 2; for example "2" gives
                // 1. A non-number or an out-of-range value is logged, may be confirmed in a
                // dialog, and is then ignored by resetting the shift to 0. An empty qualifier
                // leaves the shift at 0.
                int frameshift = 0;
                if(annotation != null && annotation.isCodingRegion()) {
                    String codonStart = annotation.getQualifierValue("codon_start");
                    if(!codonStart.isEmpty()) {
                        boolean invalidCodonStart = false;
                        try {
                            frameshift = Integer.parseInt(codonStart) - 1;
                        } catch (NumberFormatException ignore) {
                            Logs.info("Invalid codon start: " + codonStart);
                            // When parsing fails, frameshift keeps 0 and passes the range check,
                            // so only this flag records the failure.
                            invalidCodonStart = true;
                        }
                        if(frameshift < 0 || frameshift > 2) {
                            Logs.info("Invalid codon start: " + frameshift);
                            invalidCodonStart = true;
                        }
                        if(invalidCodonStart) {
                            // Tests and headless runs skip the dialog and continue with a shift of
                            // 0.
                            if(!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                                if(!Dialogs.showContinueCancelDialog("<html><b>Annotation '" + annotation.getDisplayName() + "' has an invalid " +
                                            "<tt>codon_start</tt> property which will be ignored.</b><br><br>A <tt>codon_start</tt> " +
                                            "property indicates the translation frame, and must have a value of 1, 2 " +
                                            "or 3 which specifies the starting position of the first complete codon.</html>",
                                                                      "Invalid Codon Start property", null, Dialogs.DialogIcon.INFORMATION)) {
                                    return;
                                }
                            }
                            frameshift = 0;
                        }
                    }
                }
                // Whole codons are assumed only when reading forward with no codon_start shift.
                // includeStartCodon is true only for a coding annotation, so a plain selection
                // still gets the start-codon dialog when its first codon could translate two ways.
                boolean hasCompleteCodons = isForward & frameshift == 0;
                boolean includeStartCodon = hasCompleteCodons && annotation != null && annotation.isCodingRegion();
                // The frameshift is passed as translateIntervals' trailingCopy argument. It is
                // taken off the length before the codon checks and also given to the translation
                // options.
                AminoAcidSequenceDocument translatedSequence = translateIntervals(geneticCode, sequence,
                        allTranslationIntervals.get(i), hasCompleteCodons, includeStartCodon ,
                        frameshift, ambiguousNucleotidesWarningShown);

                // A null result means translateIntervals showed a message or the user cancelled.
                // That annotation is left out and the others are still translated.
                if (translatedSequence != null) {
                    allTranslatedSequences.add(translatedSequence);
                }
            }

            // Nothing is copied when every annotation was refused.
            if (allTranslatedSequences.isEmpty()) {
                return;
            }

        } else { //translate selected region.
            // In region mode on an alignment, the selected row's gap information decides codon
            // positions. The frame option picks whether the frame counts from the alignment start,
            // the sequence start, the consensus or the reference. The last two also need the
            // consensus or reference gap information read here.
            SequenceGapInformation gapInformation = null;
            SequenceGapInformation consensusGapInformation = null;
            Options.OptionValue gapOptionValue = null;
            if (viewer.isAlignment()) {
                gapOptionValue = (Options.OptionValue) viewer.controls.displayControls.translationControls.frameRelativeOption.getValue();
                gapInformation = SequenceGapInformation.forSequenceDocument(sequence);
                if (gapOptionValue.equals(DefaultsForDocumentSpecificOptions.FRAME_FROM_CONSENSUS)) {
                    SequenceCharSequence seq = viewer.consensus.getSequence(true);
                    consensusGapInformation = new SequenceGapInformation(seq);
                } else if (gapOptionValue.equals(viewer.controls.displayControls.getReferenceFrameValue())) {
                    SequenceDocument reference = viewer.getSequenceOrConsensus(viewer.referenceSequence.getIndex());
                    // With no reference sequence available, the copy ends without a message.
                    if (reference == null) {
                        return;
                    }
                    consensusGapInformation = SequenceGapInformation.forSequenceDocument(reference);
                }
            }

            boolean leftClipped = false;
            boolean rightClipped = false;
            boolean startCodonMustBeMethionine = false;
            // Reverse frames read right to left, and every trimming helper below follows this
            // flag.
            boolean directedLeft = selectedFrames[0].isReverse();
            final int frame = selectedFrames[0].getFrame();
            boolean hasCompleteCodons = false;
            List<Interval> parityAwareIntervalsWithGaps = new ArrayList<>();
            // Only one list exists in region mode, so flattening just yields the selected regions
            // in order.
            for(Interval interval : allTranslationIntervals.stream().flatMap(Collection::stream).collect(Collectors.toList())) {
                //force frame on
                int min = interval.getMin();
                int max = interval.getMaxExclusive();
                Interval newInterval;
                // Without gaps, hasCompleteCodons becomes true when the trimmed interval covers
                // the frame's first codon start. That start is index frame when reading forward,
                // or length - frame - 1 when reading back; for example, length 12 with reverse
                // frame 1 gives index 10.
                if (gapInformation == null) {
                    newInterval = alignIntervalToFrame(interval, frame, sequence.getSequenceLength(), directedLeft);
                    if (newInterval.contains(directedLeft ? sequence.getSequenceLength() - frame - 1 : frame)) {
                        hasCompleteCodons = true;
                    }
                } else {

                    // Counting from the alignment start adds the leading gap length (trailing when
                    // reading back) as an ungapped shift. Counting from the sequence start adds no
                    // shift, and the complete-codon test then uses the first residue's position.
                    if (gapOptionValue.equals(DefaultsForDocumentSpecificOptions.FRAME_FROM_ALIGNMENT_START)) {
                        newInterval = alignIntervalToFrameWithGaps(interval, frame, directedLeft ? gapInformation.getTrailingGapsLength() : gapInformation.getLeadingGapsLength(), gapInformation, directedLeft);
                        if (newInterval.contains(directedLeft ? sequence.getSequenceLength() - frame - 1 : frame)) {
                            hasCompleteCodons = true;
                        }
                    } else if (gapOptionValue.equals(DefaultsForDocumentSpecificOptions.FRAME_FROM_SEQUENCE_START)) {
                        newInterval = alignIntervalToFrameWithGaps(interval, frame, 0, gapInformation, directedLeft);
                        if (newInterval.contains(directedLeft ? (gapInformation.getTrailingGapsStartIndex() - frame - 1) : (gapInformation.getLeadingGapsLength() + frame))) {
                            hasCompleteCodons = true;
                        }
                    } else {
                        // for reference or consensus sequence
                        List<Interval> newInterval2 = buildFrameIntervals(gapInformation, consensusGapInformation,
                                min, max, frame, gapOptionValue.equals(DefaultsForDocumentSpecificOptions.FRAME_FROM_CONSENSUS),
                                directedLeft);
                        // A null from buildFrameIntervals means a frameshift message was already
                        // shown, so the copy ends. Its pieces skip the clip checks below, because
                        // buildFrameIntervals shows its own truncation warning.
                        if (newInterval2 == null) {
                            return;
                        }
                        parityAwareIntervalsWithGaps.addAll(newInterval2);
                        // Here the complete-codon test is made on the untrimmed interval against
                        // positions counted on the consensus or reference row.
                        hasCompleteCodons = interval.contains(directedLeft ? (consensusGapInformation.getTrailingGapsStartIndex() - frame - 1) : (consensusGapInformation.getLeadingGapsLength() + frame));
                        newInterval = null;
                    }
                }
                // Each end is judged in reading direction: for a right-directed interval the 5'
                // end is min, for a left-directed one it is the exclusive max. For example,
                // forward [4,14) trimmed to [6,12) sets both flags.
                if(newInterval != null) {
                    if ((directedLeft && newInterval.getMaxExclusive() != interval.getMaxExclusive()) ||
                            (!directedLeft && newInterval.getMin() != interval.getMin())) {
                        leftClipped = true;
                    }
                    if ((directedLeft && newInterval.getMin() != interval.getMin()) ||
                            (!directedLeft && newInterval.getMaxExclusive() != interval.getMaxExclusive())) {
                        rightClipped = true;
                    }
                    parityAwareIntervalsWithGaps.add(newInterval);
                }
            }

            // Shown once per copy, after every interval has been checked.
            showSelectionNotInFrameWarning(leftClipped, rightClipped);

            // Stops after the too-short message when the trimmed pieces hold fewer than 3
            // positions in total, including an empty list from buildFrameIntervals.
            if(isSelectionTooShort(parityAwareIntervalsWithGaps)) {
                return;
            }
            // The start-codon question comes up only when the selection starts at the frame's
            // first codon. A null answer means the dialog was cancelled.
            if (hasCompleteCodons) {
                Boolean result = determineStartCodonTranslation(geneticCode, sequence, parityAwareIntervalsWithGaps, directedLeft, false);
                if(result == null) {
                    return;
                }
                startCodonMustBeMethionine = result.booleanValue();
            }

            // The intervals already sit on codon boundaries, so translation starts at offset 0.
            // Gaps are removed before translating.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(
                    parityAwareIntervalsWithGaps.toArray(new Interval[parityAwareIntervalsWithGaps.size()]));
            extractionOptions.setRemoveGaps(true);
            extractionOptions.setTranslation(geneticCode, 0, startCodonMustBeMethionine, true);
            allTranslatedSequences = Collections.singletonList((AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions));
        }

        // Looks for amino acid ambiguity codes in any translated sequence. The message also
        // mentions unknown states when a translation contains the nucleotide unknown symbol. Tests
        // skip the dialog.
        if(allTranslatedSequences.stream().anyMatch(this::containsAmbiguousResidues) && !TestGeneious.isRunningTest()) {
            boolean containsUnknownResidues = allTranslatedSequences.stream().anyMatch(sequence1 -> sequence1.getSequenceString().contains(Nucleotides.getUnknownState().toString()));
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Ambiguous Translation", null, Dialogs.DialogIcon.INFORMATION),
                    String.format("<b>Selection contains ambiguities%s.</b><br><br>", containsUnknownResidues ? " and/or unknown states" : "") +
                            String.format("Codons which contain ambiguous bases will be translated as X%s.", containsUnknownResidues ? " and those containing unknown states ('?') will be translated as ?" : ""),
                    "ambiguousTranslation",
                    "Don't show again");
        }

        AnnotatedPluginDocument translationDoc;
        String translation;
        // A single translation is copied as it is. Several need a choice between a list and one
        // joined sequence, and cancelling that choice copies nothing.
        if (allTranslatedSequences.size() == 1) {
            translationDoc = DocumentUtilities.createAnnotatedPluginDocument(allTranslatedSequences.get(0));
            translation = allTranslatedSequences.get(0).getSequenceString();
        } else {
            String response = !TestGeneious.isRunningTest() && !Geneious.isHeadless() ? askAnnotationTranslationMode() : createListOption;
            if (response == null) {
                return;
            }

            PluginDocument doc;
            if (response.equals(createListOption)){
                // List mode puts each translation on its own text line, while concatenation joins
                // them with no separator. For example, "MK" and "LV" give "MK\nLV" in a list and
                // "MKLV" joined.
                translation = allTranslatedSequences.stream().map(SequenceDocument::getSequenceString).collect(Collectors.joining("\n"));
                doc = DefaultSequenceListDocument.forAminoAcidSequences(allTranslatedSequences);
            } else { //response must equal concatenateAnnotationsOption
                try {
                    // If concatenation fails, an error is shown and nothing is copied.
                    doc = SequenceUtilities.concatenateSequences(allTranslatedSequences, false, -1,
                            ProgressListener.EMPTY);
                } catch (DocumentOperationException e1) {
                    ErrorUtilities.showError("<html>" + cantCopyTranslationMessage +
                                    "Failed to concatenate sequences from annotations.</html>",
                            e1);
                    return;
                }
                translation = allTranslatedSequences.stream().map(SequenceDocument::getSequenceString).collect(Collectors.joining());
            }
            translationDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
        }

        // The clipboard gets the document and also a plain amino acid sequence named "Clipboard
        // contents" that holds the text form.
        ClipboardUtilities.putOnClipboard(Collections.singletonList(translationDoc), new DefaultAminoAcidSequence("Clipboard contents", translation), null, true);
    }

    private boolean containsAmbiguousResidues(AminoAcidSequenceDocument sequence) {
        // Builds a regex character class from every ambiguous, non-gap amino acid code and
        // searches the sequence for any one of them. The class is rebuilt on each call.
        StringBuilder patternString = new StringBuilder();
        patternString.append("[");
        AminoAcids.getStates().stream().filter(c->c.isAmbiguous() && !c.isGap()).forEach(ambiguousChar -> patternString.append(ambiguousChar.getCode()));
        patternString.append("]");
        return Pattern.compile(patternString.toString()).matcher(sequence.getCharSequence()).find();
    }

    private boolean isSelectionTooShort(List<Interval> intervals) {
        // Adds up positions over all intervals; for example, pieces of 2 and 1 make 3, which
        // passes. An empty list sums to 0 and is refused.
        int length = 0;
        for(Interval interval : intervals) {
            length += interval.getLength();
        }
        return isTooShortForCodon(length);
    }

    private boolean isTooShortForCodon(int length) {
        // Shows the too-short dialog itself before returning true, so callers only need to stop.
        if (length < 3) {
            Dialogs.showMessageDialog("<html>" + cantCopyTranslationMessage +
                            "Select at least one complete codon to <i>Copy Translation</i>.  If necessary, you can change the" +
                            " translation Frame in the Display panel on the right.</html>"
                    , "Selection Too Short", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        }
        return false;
    }

    /**
     * Given a list of intervals that will be translated and are now uniformly directed, determine how the first codon should be translated.
     * @param geneticCode translation table to use.
     * @param sequence to extract sequence.
     * @param intervals to be translated.
     * @param directedLeft whether they are directed left. Note that all intervals must be directed left, or all directed right!
     * @param assumeStartCodonMethionine If this is true, don't show dialog but just return true if the first codon can be translated differently as a start codon
     * @return boolean indicating how the start codon should be translated, or null to indicate the user cancelled the dialog
     */
    private Boolean determineStartCodonTranslation(GeneticCode geneticCode, SequenceDocument sequence, List<Interval> intervals, boolean directedLeft, boolean assumeStartCodonMethionine) {
        // Takes the first codon and compares its normal translation with its translation as a
        // start codon. When they match, as ATG gives methionine either way, false is returned with
        // no question asked. In tests the assume flag is returned as soon as a codon exists. A
        // null codon, from fewer than three non-gap bases, is passed back as null, and callers
        // treat it like a cancel.
        String startCodon = extractCodonNucleotides(sequence, intervals, directedLeft);

        if (startCodon == null) {
            return null;
        }
        if (TestGeneious.isRunningTest()) {
            return assumeStartCodonMethionine;
        }
        String dialogTitle = "Possible Start Codon";
        AminoAcidState startCodonTranslation = geneticCode.getTranslation(startCodon);
        AminoAcidState firstCodonTranslation = geneticCode.getTranslation(startCodon, true);
        if(startCodonTranslation.equals(firstCodonTranslation)) {
            return false;
        }
        if (assumeStartCodonMethionine) {
            return true;
        }

        // The dialog preselects the regular translation. The method returns true only when the
        // start-codon choice is picked, and null on cancel.
        Options options = new Options(getClass()) {
            public Dialogs.DialogOptions getDialogOptions() {
                return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, dialogTitle, null, Dialogs.DialogIcon.QUESTION);
            }
        };
        options.addLabel("<html><b>The selected region begins with a possible start codon.</b><br><br>" +
                "Translate first codon ("+startCodon+") as:</html>");
        Options.OptionValue startCodonTranslationOption = new Options.OptionValue("methionine", String.format("%s (%s)",
                firstCodonTranslation.getFullName(), firstCodonTranslation.getCode()), "", true);
        List<Options.OptionValue> optionTranslations = Arrays.asList(
                new Options.OptionValue("other", String.format("%s (%s)", startCodonTranslation.getFullName(),
                        startCodonTranslation.getCode()), "", true),
                startCodonTranslationOption
        );
        Options.RadioOption<Options.OptionValue> translationOption = options.addRadioOption("startCodons", "", optionTranslations, optionTranslations.get(0), Options.Alignment.VERTICAL_ALIGN);

        if (Dialogs.showOptionsDialog(options, dialogTitle, true)) {
            return translationOption.getValue().equals(startCodonTranslationOption);
        }
        return null;
    }

    /**
     * Extracts the first codon in a group of intervals
     */
    private static String extractCodonNucleotides(SequenceDocument sequence, List<Interval> intervals, boolean directedLeft) {
        // An empty list returns null, which callers handle like a cancel.
        if (intervals.isEmpty()) {
            return null;
        }

        NucleotideState[] arr = new NucleotideState[3];
        // Traverse the intervals in the requested direction so that the first codon is extracted properly
        if (intervals.get(0).isDirectedLeft() != directedLeft) {
            // Reversing each interval and then the list order makes iteration begin at the
            // reading-direction start, so the first codon is read from the 5' end.
            intervals = intervals.stream().map(Interval::reverse).collect(Collectors.toList());
            Collections.reverse(intervals);
        }
        Iterable<Integer> iterable = Interval.createIteratableForIntervalList(intervals);
        int numResidues = 0;
        // Gaps and unrecognised characters are skipped, so "A-TG" read forward gives "ATG".
        // Indices are taken modulo the sequence length, so positions past the end wrap to the
        // start. Reading leftward, each base is complemented, so "CAT" read right to left yields
        // "ATG".
        for (Integer index : iterable) {
            NucleotideState nucleotideState = Nucleotides.getState(sequence.getCharSequence().charAt(index % sequence.getSequenceLength()));
            if (nucleotideState == null || Nucleotides.isGap(nucleotideState)) {
                continue;
            }
            arr[numResidues++] = directedLeft ? Nucleotides.getComplementaryState(nucleotideState) : nucleotideState;
            if(numResidues == 3) {
                break;
            }
        }
        // With fewer than three usable bases, null is returned and no codon is chosen.
        if(numResidues != 3) {
            return null;
        }
        return arr[0].toString() + arr[1].toString() + arr[2].toString();
    }

    private AminoAcidSequenceDocument translateIntervals(GeneticCode code, SequenceDocument sequence, List<Interval> intervals, boolean forceFrame, boolean useMethionineTranslationOption, int trailingCopy, AtomicBoolean ambiguityWarningDisplayed) {
        // The first interval sets the direction, and any later one that differs sets the mixed
        // flag. With an empty list the direction stays null and the length is 0, so the too-short
        // check returns before that null is used.
        Boolean intervalsDirectedLeft = null;
        boolean intervalsInDifferentDirections = false;
        for(Interval interval : intervals) {
            if(intervalsDirectedLeft == null) {
                intervalsDirectedLeft = interval.isDirectedLeft();
                continue;
            }

            if(!intervalsDirectedLeft.equals(interval.isDirectedLeft())) {
                intervalsInDifferentDirections = true;
            }
        }
        if(intervalsInDifferentDirections) {
            Dialogs.showMessageDialog("<html><b><b>Can't <i>Copy Translation</i></b><br><br>Your selection includes "
                    + "intervals in different directions. To <i>Copy Translation</i>, selections must be all directed "
                    + "left or all directed right.</html>", "Selected Intervals In Different Directions", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        int sequenceLength;
        // Alignments count ungapped residues between each interval's ends, so gap columns do not
        // count toward codons. Plain sequences use raw interval lengths.
        if(viewer.isAlignment()) {
            SequenceGapInformation gapInformation = SequenceGapInformation.forSequenceDocument(sequence);
            sequenceLength = 0;
            for(Interval interval : intervals) {
                sequenceLength += (gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMaxExclusive()) - gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMin()));
            }
        } else {
            sequenceLength = intervals.stream().mapToInt(element -> element.getMaxExclusive() - element.getMin()).sum();
        }

        // The trailingCopy positions are left out of the count. For example, 11 residues with
        // codon_start 2 leave 10, which is not a multiple of 3 and triggers the warning, while 10
        // residues leave 9 and do not.
        int codonSeqLength = sequenceLength - trailingCopy;
        if(isTooShortForCodon(codonSeqLength)) {
            return null;
        }
        if(codonSeqLength % 3 != 0) {
            // The selection is truncated at the 3' end; warn once per copy
            if (!TestGeneious.isRunningTest() && !ambiguityWarningDisplayed.get()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Selection Not A Multiple Of Three", null, Dialogs.DialogIcon.INFORMATION),
                        "<html><b>Selection will be truncated to match translation frame.</b><br><br>" +
                                "The number of selected residues is not a multiple of 3. Selection will be " +
                                "truncated at the 3’ end.</html>",
                        "selectionNotMult3", "Don't show again");
                ambiguityWarningDisplayed.set(true);
            }
        }

        // The start-codon question is asked only when forceFrame is set; otherwise the first codon
        // translates normally.
        Boolean shouldTranslateStartAsMet = forceFrame ? determineStartCodonTranslation(code, sequence, intervals, intervalsDirectedLeft, useMethionineTranslationOption) : Boolean.FALSE;
        if(shouldTranslateStartAsMet == null) {
            return null;
        }

        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
        // trailingCopy goes to setTranslation in the position where region mode passes 0, because
        // region-mode intervals are already trimmed to the frame.
        extractionOptions.setTranslation(code, trailingCopy, shouldTranslateStartAsMet, true);
        AminoAcidSequenceDocument translatedRegion = (AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions);
        return translatedRegion;
    }

    /**
     * This method trims an interval so that it starts and ends on codon boundaries of the given frame.
     *
     * @param interval   the interval to trim
     * @param frame      the translation frame
     * @return an interval that aligns with the given frame
     */
    private Interval alignIntervalToFrame(Interval interval, int frame, int sequenceLengthWithoutGaps, boolean directedLeft) {
        //force frame on
        int min = interval.getMin();
        // Trims each end inward only and never widens the selection. sequenceLengthWithoutGaps is
        // used only for left-directed intervals, where the frame is counted back from the sequence
        // end.
        int max = interval.getMaxExclusive();
        if(directedLeft) {
            int newMax = max;

            // The reference for left directed intervals is exclusive so we can express it as an inclusive range by subtracting 1
            // We then simulate adding back one, by restoring the triplet frame to position 1 by adding 3 to the max position. This simulates adding 1 back to the interval (so that a frame of 1 is actually 0).
            // The goal of this operation is to keep the interval inclusive, but factor in the correct modulo arithmetic performed on the left-directed exclusive reference position.
            int correction = (3 - ((sequenceLengthWithoutGaps - newMax + 3 - frame) % 3)) % 3;
            // Left-directed example: length 20, max 18 and frame 0 give (20-18+3-0)%3 = 2, so the
            // correction is 1 and the new max is 17. With min 5, 17-5 = 12 already divides by 3,
            // and the result is new Interval(16, 4), with from above to as makeInterval also
            // builds.
            if (correction != 0) {
                newMax -= correction;
            }
            int newMin = min;

            if ((newMax - newMin) % 3 != 0) {
                newMin += (newMax - newMin) % 3;
            }
            interval = new Interval(newMax - 1, newMin - 1);
        }
        else {
            int newMin = min;

            // Forward example: min 4 in frame 0 gives (4+3-0)%3 = 1, so the correction is 2 and
            // the new min is 6. With max 14, 14-6 = 8 leaves remainder 2, so the new max is 12 and
            // the result is [6,12). Frame 1 with min 4 needs no correction.
            int correction = (3 - ((newMin + 3 - frame) % 3)) % 3;
            if (correction != 0) {
                newMin += correction;
            }
            int newMax = max;

            //remove modulo 3
            if ((newMax - newMin) % 3 != 0) {
                newMax -= (newMax - newMin) % 3;
            }
            interval = new Interval(newMin, newMax);
        }
        return interval;
    }

    /**
     * This method trims an interval in a gapped sequence so that it starts and ends on codon boundaries of the given frame, counted on ungapped positions.
     *
     * @param interval   the interval to trim
     * @param frame      the translation frame
     * @param ungappedFrameShift The offset added to ungapped positions before the frame is applied
     * @return an interval that aligns with the given frame based on its ungapped position
     */
    private Interval alignIntervalToFrameWithGaps(Interval interval, int frame, int ungappedFrameShift, SequenceGapInformation gapInformation, boolean directedLeft) {
        //force frame on
        int min = interval.getMin();
        // Does the same trimming as alignIntervalToFrame, but counts the frame on ungapped residue
        // indices plus ungappedFrameShift, then maps the results back to gapped columns. For a row
        // without gaps, where both kinds of index coincide, and a shift of 0, it matches
        // alignIntervalToFrame: forward [4,14) in frame 0 still becomes [6,12).
        int max = interval.getMaxExclusive();
        if(directedLeft) {
            int newMax = max;

            // The last residue at or before max-1 gives the ungapped reference point. The
            // correction counts back from the ungapped end plus the shift, and the trimmed
            // position is mapped back to a gapped column with one added to keep it exclusive.
            int ungappedIndexOfThisOrPreviousResidue = gapInformation.getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(newMax - 1) + 1;
            int correction = (3 - ((ungappedFrameShift + gapInformation.getUngappedSequenceLength() - ungappedIndexOfThisOrPreviousResidue + 3 - frame) % 3)) % 3;
            if (correction != 0) {
                newMax = gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedIndexOfThisOrPreviousResidue - correction - 1) + 1;
            }
            int newMin = min;

            // The length is measured in ungapped residues between min and the corrected max. The 1
            // or 2 spare residues are trimmed from the min side and mapped back to a gapped
            // column.
            int ungappedIndexOfInterval = gapInformation.getUngappedIndexOfThisOrNextResidue(min);
            int ungappedMax = gapInformation.getUngappedIndexOfThisOrNextResidue(newMax);
            int intervalLength = ungappedMax - ungappedIndexOfInterval;
            if (intervalLength % 3 != 0) {
                newMin = gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedIndexOfInterval + intervalLength % 3);
            }
            interval = new Interval(newMax - 1, newMin - 1);
        }
        else {
            int newMin = min;

            // The first residue at or after min sets the ungapped start, and the correction moves
            // it onto the frame. The length remainder is then taken off the max side, again mapped
            // back through the gap information.
            int ungappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps = gapInformation.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(newMin);
            int correction = (3 - ((ungappedFrameShift + ungappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps - frame) % 3)) % 3;
            if (correction != 0) {
                newMin = gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps + correction);
            }
            int newMax = max;

            int ungappedIndexOfThisOrNextResidueMax = gapInformation.getUngappedIndexOfThisOrNextResidue(newMax);
            int ungappedIndexOfThisOrNextResidueMin = gapInformation.getUngappedIndexOfThisOrNextResidue(newMin);
            int intervalLength = ungappedIndexOfThisOrNextResidueMax - ungappedIndexOfThisOrNextResidueMin;
            if (intervalLength % 3 != 0) {
                int ungappedMax = ungappedIndexOfThisOrNextResidueMax - intervalLength % 3;
                newMax = gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedMax);
            }
            interval = new Interval(newMin, newMax);
        }
        return interval;

    }


    private List<Interval> buildFrameIntervals(SequenceGapInformation sequenceInformation, SequenceGapInformation consensusInformation,
                                              int pivotStart,
                                              int pivotEnd, int frame, boolean isVsConsensus, boolean directedLeft) {
        // Trims pivotStart..pivotEnd so reading starts on a codon of the frame counted on the
        // consensus or reference row. It then splits the range into pieces that skip gaps in the
        // selected row. Two mod-3 counters follow residues in the selected row (offset) and in the
        // consensus row (startAwareInterval). When they disagree after a gap run, residues are
        // dropped from pending pieces and their 1-based alignment positions are recorded. Returns
        // null after a frameshift message, an empty list when trimming removes everything,
        // otherwise pieces in reading order.
        int start = pivotStart;
        int end = pivotEnd;
        boolean startWasTrimmed = false;
        boolean endWasTrimmed = false;
        boolean hasFrameShift = false;

        if(directedLeft) {
            while(true) {
                //# of bases between last residue before interval and start of interval

                int basesBeforeInterval = consensusInformation.getUngappedSequenceLength() - (consensusInformation.getUngappedIndexOfThisOrPreviousResidue(end - 1) + 1);
                // Reading leftward, the end moves left until both rows have a residue at end-1 and
                // the number of consensus residues after it, mod 3, equals the frame. For example,
                // with 12 consensus residues and the last kept residue at ungapped index 10, one
                // residue lies beyond it, so frame 1 stops here.
                if((!consensusInformation.isGap(end - 1) && !sequenceInformation.isGap(end - 1) && basesBeforeInterval%3 == frame) ) {
                    break;
                }
                startWasTrimmed = true;
                end--;

                // can't trim away the entire interval
                if(end - 1 == pivotStart) {
                    // Reaching the pivot leaves nothing to translate. The empty list is then
                    // refused by the caller's length check.
                    return Collections.emptyList();
                }
            }
            //# of bases between the interval
            while(true) {
                // Next, start moves right until both rows have a residue at start and the
                // consensus residue count in [start,end) is a multiple of 3.
                int basesInInterval = consensusInformation.getUngappedIndexOfThisOrNextResidue(end) - consensusInformation.getUngappedIndexOfThisOrNextResidue(start);
                if((!consensusInformation.isGap(start) && !sequenceInformation.isGap(start) && basesInInterval%3 == 0)) {
                    break;
                }
                endWasTrimmed = true;
                start++;
                // can't trim away the entire interval
                if(start == end - 1) {
                    return Collections.emptyList();
                }
            }
        } else {
            while(true) {
                // Forward reading moves start right until both rows have a residue there and the
                // consensus ungapped index mod 3 equals the frame. For example, index 4 stops for
                // frame 1 while index 3 moves on. Only the start is trimmed here; the counters
                // below handle the end.
                if(!consensusInformation.isGap(start) && !sequenceInformation.isGap(start) && consensusInformation.getUngappedIndexOfThisOrNextResidue(start) % 3 == frame) {
                    break;
                }
                startWasTrimmed = true;
                start++;
                // can't trim away the entire interval
                if(start == pivotEnd) {
                    return Collections.emptyList();
                }
            }
        }
        // exclusiveIntervals holds settled pieces and tmpIntervalList holds pieces since the last
        // gap that may still be trimmed. skippedOffsets collects excluded positions for the
        // frameshift warning.
        List<Interval> exclusiveIntervals = new ArrayList<>();
        Deque<Interval> tmpIntervalList = new LinkedList<>();
        List<Integer> skippedOffsets = new ArrayList<>();

        int start2 = start;

        int end2 = start;
        int offset = 0;
        int startAwareInterval = 0;
        boolean hasGaps = false;
        boolean inSequenceGap = false;
        for(; end2 < end; end2++) {
            // The first gap column in either row after a gap-free run closes that run as a settled
            // piece and starts pending collection.
            if((consensusInformation.isGap(end2) || sequenceInformation.isGap(end2)) && !hasGaps) {
                exclusiveIntervals.add(makeInterval(start2, end2, directedLeft));
                start2 = end2;
                hasGaps = true;
            }

            // Entering a gap in the selected row stores the residues since start2 as a pending
            // piece, once per gap run.
            if(sequenceInformation.isGap(end2)) {
                if(!inSequenceGap) {
                    if(start2 != end2) {
                        tmpIntervalList.addLast(makeInterval(start2, end2, directedLeft));
                    }
                    inSequenceGap = true;
                }
            } else {
                // offset counts selected-row residues mod 3. The first residue after a gap starts
                // a new piece at that column.
                offset = (offset + 1) % 3;

                if(inSequenceGap) {
                    start2 = end2;
                }

                inSequenceGap = false;
            }

            // Consensus gap columns do not advance the consensus counter, and the frame check
            // below is skipped for them.
            if(consensusInformation.isGap(end2)) {
                continue;
            }
            startAwareInterval = (startAwareInterval + 1) % 3;
            boolean skippedRangeBecauseOfGap = false;
            // The frame is checked only after a gap run, at a column where the selected row has a
            // residue.
            if(hasGaps && !sequenceInformation.isGap(end2)) {
                if(!inSequenceGap && start2 != end2) {
                    tmpIntervalList.addLast(makeInterval(start2, end2, directedLeft));
                }

                // riggedOffset is the number of residues to drop. For example, offset 2 and
                // startAwareInterval 1 give (3+2-1)%3 = 1.
                if(startAwareInterval != offset) {
                    int riggedOffset = (3 + offset - startAwareInterval) % 3;
                    if(
                            tmpIntervalList.isEmpty() ||
                            (tmpIntervalList.size() == 1 && (tmpIntervalList.getLast().getLength() < riggedOffset))
                       ) {
                        // There is too little pending to trim. With the consensus counter at 1,
                        // settled pieces are moved back to pending until they cover riggedOffset.
                        // Otherwise the column is recorded as a frameshift skip at end2+1, and the
                        // selected row is treated as still inside a gap.
                        if(startAwareInterval == 1) {
                            // if we have an additional offset of 1, rewind a base.
                            for(int i = 0; i < riggedOffset;) {
                                Interval tmp = exclusiveIntervals.remove(exclusiveIntervals.size()-1);
                                i += tmp.getLength();
                                tmpIntervalList.addFirst(tmp);
                            }
                        } else {
                            skippedRangeBecauseOfGap = true;
                            hasFrameShift = true;
                            skippedOffsets.add(end2+1);
                            offset = (offset + 2) % 3;
                            inSequenceGap = true;
                        }
                    }
                    if(!skippedRangeBecauseOfGap) {
                        // Trims riggedOffset residues from the newest pending piece. A piece
                        // shorter than that is dropped whole first, and the count is reduced by
                        // one. If no piece remains, the frameshift cannot be resolved and null is
                        // returned after a message.
                        if (directedLeft) {
                            // Trim residues from the left side of the last interval
                            if (tmpIntervalList.getLast().getLength() < riggedOffset) {
                                // Don't trim the interval until after we've logged its position
                                skippedOffsets.add(tmpIntervalList.getLast().getFrom() + 1);
                                tmpIntervalList.removeLast();
                                riggedOffset--;//no longer offsetting the residue we just removed
                            }
                            if (tmpIntervalList.isEmpty()) {
                                Dialogs.showMessageDialog("<html><b>Can't <i>Copy Translation</i></b><br><br>" +
                                                "Selection contains one or more frameshift indels relative to the " +
                                                (isVsConsensus ? "consensus" : "reference") +
                                                " sequence that prevent codon identification.</html>", "Frameshift", null,
                                        Dialogs.DialogIcon.INFORMATION);

                                return null;
                            }
                            // Left-directed pieces lose residues on their from side, recording
                            // from+1, from, and so on as 1-based positions. A piece no longer than
                            // riggedOffset is not put back.
                            Interval lastInterval = tmpIntervalList.removeLast();
                            for (int i = 0; i < riggedOffset; i++) {
                                skippedOffsets.add(lastInterval.getFrom() - i + 1);
                            }
                            if (lastInterval.getLength() > riggedOffset) {
                                tmpIntervalList.addLast(new Interval(lastInterval.getFrom() - riggedOffset, lastInterval.getToExclusive()));
                            }
                        } else {
                            if (tmpIntervalList.getLast().getLength() < riggedOffset) {
                                // Don't trim the interval until after we've logged its position
                                skippedOffsets.add(tmpIntervalList.getLast().getToExclusive());
                                tmpIntervalList.removeLast();
                                riggedOffset--;//no longer offsetting the residue we just removed
                            }
                            if (tmpIntervalList.isEmpty()) {
                                Dialogs.showMessageDialog("<html><b>Can't <i>Copy Translation</i></b><br><br>" +
                                                "Selection contains one or more frameshift indels relative to the " +
                                                (isVsConsensus ? "consensus" : "reference") +
                                                " sequence that prevent codon identification.</html>", "Frameshift", null,
                                        Dialogs.DialogIcon.INFORMATION);

                                return null;
                            }
                            // Right-directed pieces lose residues at their exclusive end,
                            // recording the last riggedOffset 1-based positions. For example,
                            // toExclusive 20 with riggedOffset 2 records 19 and 20.
                            Interval firstInterval = tmpIntervalList.removeLast();
                            for (int i = riggedOffset; i > 0; i--) {
                                skippedOffsets.add(firstInterval.getToExclusive() - i + 1);
                            }
                            if (firstInterval.getLength() > riggedOffset) {
                                tmpIntervalList.addLast(new Interval(firstInterval.getFrom(), firstInterval.getToExclusive() - riggedOffset));
                            }
                        }
                        // The counters agree again, and the frameshift warning becomes due.
                        offset = startAwareInterval;
                        hasFrameShift = true;
                    }
                }

                // Unless the column was skipped, pending pieces become settled and a new run
                // starts at this column.
                if(!skippedRangeBecauseOfGap) {
                    if(!tmpIntervalList.isEmpty()) {
                        exclusiveIntervals.addAll(tmpIntervalList);
                    }
                    tmpIntervalList.clear();
                    hasGaps = false;
                    // we are starting a new interval
                    start2 = end2;
                }
            }
        }

        // Closes the final run. A run that ends inside a selected-row gap adds no trailing piece,
        // but pieces still pending are kept.
        if(!hasGaps) {
            exclusiveIntervals.add(makeInterval(start2, end2, directedLeft));
        } else {
            if(!inSequenceGap) {
                exclusiveIntervals.add(makeInterval(start2, end2, directedLeft));
            }

            if(!tmpIntervalList.isEmpty()) {
                exclusiveIntervals.addAll(tmpIntervalList);
            }

        }
        // if the last tmpOffset does not equal the current offset, then some (0, 1 or 2) residues are missing at the end
        if(startAwareInterval != offset || offset != 0) {
            // endWasTrimmed only affects the warning text; no further trimming happens here.
            endWasTrimmed = true;
        }

        // Tests skip both warnings.
        if(!TestGeneious.isRunningTest()) {
            if(hasFrameShift) {
                showFrameshiftWarning(isVsConsensus, skippedOffsets);
            }
            showSelectionNotInFrameWarning(startWasTrimmed, endWasTrimmed);
        }

        // Pieces were built left to right. Reversing them puts left-directed pieces in reading
        // order.
        if(directedLeft) {
            Collections.reverse(exclusiveIntervals);
        }
        return exclusiveIntervals;
    }

    private void showFrameshiftWarning(boolean isVsConsensus, List<Integer> skippedOffsets) {
        // Expects at least one position; buildFrameIntervals records one each time it sets
        // hasFrameShift. Shows the first five sorted positions. A longer list gets " (and %d
        // more)", which String.format fills; for example, 7 positions show five then "(and 2
        // more)".
        Collections.sort(skippedOffsets);
        StringBuilder list = new StringBuilder();
        int numShown = 5;
        list.append(skippedOffsets.get(0));
        for(int i = 1; i < skippedOffsets.size() && i < numShown; i++) {
            list.append(", ").append(skippedOffsets.get(i));
        }
        if(skippedOffsets.size() > numShown) {
            list.append(" (and %d more)");
        }

        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Frameshift", null, Dialogs.DialogIcon.INFORMATION),
                            "<html><b>Some bases will be excluded from the translation.</b><br><br>" +
                           "Your selection contains a frameshift indel relative to the " + (isVsConsensus ? "consensus" : "reference") + " sequence.  " +
                           "Bases at the following alignment positions have been excluded: " + String.format(list.toString(), skippedOffsets.size() - numShown)  + "</html>");

    }

    private String askAnnotationTranslationMode() {
        // Returns the option key of the chosen radio value, with the list choice preselected, or
        // null on cancel.
        final String dialogTitle = "Multiple Annotations Selected";
        Options options = new Options(getClass()){
            public Dialogs.DialogOptions getDialogOptions() {
                return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, dialogTitle, null, Dialogs.DialogIcon.QUESTION);
            }
        };
        options.addLabel("<html><b>You have chosen to <i>Copy Translation</i> from multiple annotations.</b><br><br>"+
                "You can choose to either create a sequence list from the separate annotations or concatenate the "+
                "result to produce a single sequence.<br><br>If you choose to create a sequence list and paste the result as plain text, " +
                "the translation for each annotation will be on a new line.</html>");
        List<Options.OptionValue> options2 = Arrays.asList(
                new Options.OptionValue(createListOption, "Create a sequence list", "", true),
                new Options.OptionValue(concatenateAnnotationsOption, "Concatenate annotations", "", true)
        );
        Options.RadioOption<Options.OptionValue> translationOption = options.addRadioOption("listOrConcatenate", "", options2, options2.get(0), Options.Alignment.VERTICAL_ALIGN);

        if (Dialogs.showOptionsDialog(options, dialogTitle, true)) {
            return translationOption.getValueAsString();
        }
        return null;
    }

    private void showSelectionNotInFrameWarning(boolean startWasTrimmed, boolean endWasTrimmed) {
        // Start and end are in reading direction, so a start trim is always reported as the 5'
        // end. When neither flag is set, nothing is shown.
        if(startWasTrimmed || endWasTrimmed) {
            String originName = startWasTrimmed && endWasTrimmed ? bothEndsLabel : (startWasTrimmed ? fivePrimeEndLabel : threePrimeEndLabel);

            if(!TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, selectionNotInFrameTitle, null, Dialogs.DialogIcon.INFORMATION),
                        selectionTruncatedMessage + originName +
                                "</html>",
                        "selectionNotInFrame",
                        "Don't show again");
            }
        }
    }

    private Interval makeInterval(int start, int end, boolean directedLeftOrRight) {
        // A right-directed interval is [start,end). A left-directed one swaps the ends and shifts
        // them down by one; for example, start 3 and end 6 give new Interval(5, 2).
        return directedLeftOrRight ? new Interval(end-1, start-1) : new Interval(start, end);
    }

    /**
     * Copy the current selection to the clipboard.
     *
     * @param manager the SequenceViewerContext
     * @param selection the SelectionState
     * @param flip Whether to copy the reverse complement sequence. Nucleotide sequences only.
     * @return true if the selection was a simple one and so was copied.  false if the result could not be placed directly in the clipboard and so it should be handled by some other means.
     */
    public static boolean putSelectionOnClipboardIfSingleSequence(SequenceViewerContext manager, SelectionState selection, boolean flip) {
        // Handles only a selection on one row with at most one annotation. Returns true when it
        // copied or deliberately copied nothing (consensus calculation cancelled, no sequence,
        // oligo extraction declined), so copySequence does not fall back. Returns false otherwise,
        // including after an oligo extraction error outside tests.
        if (selection.hasSelection()) {
            Interval boundingSelectedSequences = selection.getSelectedSequences();
            if (boundingSelectedSequences.getLength() == 1 && selection.getSelectedAnnotations().size() <= 1) {
                int seqIndex = boundingSelectedSequences.getFrom();
                // Row -1 is the consensus. A stale consensus is recalculated under a progress
                // dialog first, and if it is still unavailable the copy ends.
                if (seqIndex == -1 && !manager.consensus.isUpToDate()) {
                    manager.taskRunner.runWithProgress("Evaluating Consensus Sequence", true, false, progress -> {
                        manager.consensus.calculate(progress);
                        return null;
                    });
                    if (!manager.consensus.isAvailable()) {
                        return true; // We cancelled copying the sequence
                    }
                }
                SequenceDocument seq = manager.getSequenceOrConsensus(seqIndex);
                if (seq != null) {
                    SequenceAnnotationWrapper selectedAnnotation = selection.getSelectedAnnotation();
                    boolean selectionIsPrimerAnnotation = selectedAnnotation != null && selectedAnnotation.isPrimer();
                    boolean selectedAnnotationIsFlipped = selectedAnnotation != null && selectedAnnotation.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;

                    boolean isAminoAcid = seq instanceof AminoAcidSequenceDocument;

                    // A right-to-left annotation on nucleotides leads to a question about reverse
                    // complementing, unless flip is already set. In tests a primer is flipped
                    // without asking.
                    if (selectedAnnotationIsFlipped && !isAminoAcid && !flip) {
                        flip = (TestGeneious.isRunningTest() && selectionIsPrimerAnnotation) || ExtractionOptionData.confirmReverseComplement((Component) null);
                    }

                    // A primer annotation keeps its own direction
                    SequenceAnnotationInterval.Direction regionSelectionDirection = selectionIsPrimerAnnotation ? selectedAnnotation.getDirection() : (flip ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);

                    // Guava's Lists.transform gives a lazy view, so this lambda runs each time an
                    // element is read. Each region becomes a 1-based annotation interval from
                    // min+1 to maxExclusive; for example, residues [4,10) become 5..10.
                    List<SequenceAnnotationInterval> annotationIntervals = Lists.<SelectedRegion, SequenceAnnotationInterval>transform(selection.getSelectedRegions(),
                            input -> {
                                Interval interval = input.getResidues();
                                int seqInd = boundingSelectedSequences.getFrom();

                                // Shift the interval by the circular offset of the alignment where it still fits
                                if (seqInd >= 0 && manager.getCircularOffset() > 0 && interval.getMaxExclusive() < manager.residues.getSequenceEnd(seqInd) && interval.getMaxExclusive() + manager.getCircularOffset() <= manager.alignmentLength) {
                                    // The shift applies only to real rows with a positive circular
                                    // offset, when the region ends before the row's sequence end
                                    // and the shifted end still fits within the alignment length.
                                    interval = interval.offsetBy(manager.getCircularOffset());
                                }

                                return new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), regionSelectionDirection);
                            });

                    SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(annotationIntervals);

                    // Primer copies first make sure the annotation is in the document. The
                    // extraction is named as a reverse complement when flip differs from the
                    // primer's own direction.
                    if(selectionIsPrimerAnnotation) {
                        seq = ExtractionUtils.ensureAnnotationInDocument(seq, selection.getSelectedAnnotation().getSequenceAnnotation());

                        final String extractionName = ExtractionNamer.buildExtractionName(selection.getSelectedAnnotation().getSequenceAnnotation(),
                                flip != selectedAnnotationIsFlipped ? ExtractType.reverseComplement : ExtractType.extract, seq.getName());
                        extractionOptions.setOverrideName(extractionName);
                    }

                    SequenceDocument partialSeq = SequenceExtractionUtilities.extract(seq, extractionOptions);


                    //if we were copying primer annotation then see if we want to extract it as primer document
                    if(selectionIsPrimerAnnotation) {
                        // Turns the extraction into an oligo built from the primer annotation; in
                        // alignments the annotation is first adjusted for gap removal. A null
                        // result ends the copy with no fallback. Nucleotide oligos are
                        // reverse-complemented when flip and the primer's direction differ.
                        try {
                            ExtractionFromPrimerAnnotation extractor = new ExtractionFromPrimerAnnotation();
                            extractor.setCopying(true);
                           SequenceAnnotation sequenceAnnotation = manager.isAlignment() ? ExtractionUtils.adjustForGapRemoval(seq, selection.getSelectedAnnotation().getSequenceAnnotation()) : selection.getSelectedAnnotation().getSequenceAnnotation();

                            partialSeq = extractor.extract((DefaultSequenceDocument) partialSeq, sequenceAnnotation, null, false);

                            if(partialSeq == null) {
                                return true;
                            }
                            if(!isAminoAcid && flip != selectedAnnotationIsFlipped) {
                                partialSeq = SequenceExtractionUtilities.reverseComplement(partialSeq, false);
                            }
                            ((DefaultSequenceDocument) partialSeq).setDescription("Primer extracted from " + seq.getName());
                        } catch (DocumentOperationException e) {
                            // Tests fail at once. Otherwise returning false makes copySequence
                            // copy plain text instead.
                            if(TestGeneious.isRunningTest()) {
                                throw new RuntimeException("Failed to create an OligoSequenceDocument from primer annotation");
                            }
                            Logs.info("Failed to copy oligo sequence document");
                            return false;
                        }

                    }

                    AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(partialSeq);
                    SequenceDocument alignedSequence = null;
                    // Alignments also get a gapped copy of the same regions, passed to the
                    // clipboard next to the ungapped document.
                    if (manager.isAlignment()) {
                        alignedSequence = SequenceExtractionUtilities.extract(seq, new SequenceExtractionUtilities.ExtractionOptions(annotationIntervals).setRemoveGaps(false));
                    }

                    ClipboardUtilities.SourceSelection selectedIntervals = null;
                    // A source selection linking back to the document is attached only for a
                    // single interval when the viewer has no unsaved edits.
                    if (annotationIntervals.size() == 1 && !manager.editing.hasUnsavedChanges()) {
                        SequenceSelection sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{
                                new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, manager.getDocumentUrn(), SequenceSelection.SequenceDocumentType.Sequence), annotationIntervals.get(0).asInterval())});
                        selectedIntervals = new ClipboardUtilities.SourceSelection(manager.getAnnotatedDocument(seqIndex, false, false), sequenceSelection);
                    }
                    ClipboardUtilities.putOnClipboard(Collections.singletonList(result), alignedSequence, selectedIntervals, true);
                }
                // Returns true even when no sequence was found, so copySequence does not copy text
                // in that case.
                return true;
            }
        }
        return false;
    }

    /**
     * @param allowEditing whether editing should be enabled.
     *
     * @return true if editing is enabled after the call, false if editing was cancelled.
     */
    public boolean setEditingEnabled(boolean allowEditing) {
        // Being in the requested state already counts as success. Enabling must pass three gates
        // in order: the permission request, the circular confirmation, then canEnableEditing. Only
        // the last two set the toggle back on refusal. Disabling skips all three.
        if(viewer.editing.isEditingEnabled() == allowEditing) {
            return true;
        }

        if(allowEditing) {
            if(!viewer.editPermissions.requestEditing()) {
                return false;
            }
            if(confirmCircularEditing()) {
                editingToggleAction.setSelected(false);
                return false;
            }

            if(!viewer.editing.canEnableEditing()) {
                editingToggleAction.setSelected(false);
                return false;
            }
        }

        viewer.editing.setEditingEnabled(allowEditing);
        editingToggleAction.setSelected(allowEditing);

        // This may schedule an action that calls updateActionEnabledStates
        scheduleRefresh();

        // Layout and view are refreshed after the switch, so the display matches the new editing
        // state.
        viewer.updateLayout();
        viewer.refreshView();

        return true;
    }

    private boolean confirmCircularEditing() {
        // Asks only when editing is off and the alignment has a circular offset. Returns true,
        // meaning cancel, unless the dialog returns the "Edit as Linear" label string.
        if(!viewer.editing.isEditingEnabled() && viewer.getCircularOffset() > 0) {
            String message = "Editing of circular alignments is not supported.<br><br>" +
                  "The alignment will be displayed as linear while in editing mode.";
            String edityAsLinear = "Edit as Linear";
            String cancel = "Cancel";
            String title = "Circular Alignment Editing Unsupported";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{edityAsLinear, cancel}, title, viewer.getComponent());
            dialogOptions.setDefaultButton(edityAsLinear);
            dialogOptions.setCancelButton(cancel);
            return Dialogs.showDialogWithRememberMyPreference(dialogOptions, message,
                    "editCircularAlignmentAsLinear", "Remember my preference") != edityAsLinear;
        }
        return false;
    }

    public static boolean isShiftDown(ActionEvent e) {
        // Reads the Shift bit from the event's modifier mask.
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Displays an interactive modal dialog to edit a field of the single selected sequence.
     * @param displayedField The field being edited
     */
    private void editFieldInteractively(final SequenceViewerNames.NameField displayedField, ActionEvent e) {
        // A viewer with one sequence edits row 0 whatever is selected. Otherwise exactly one real
        // row must be selected, which rules out the consensus at -1. The edit runs through
        // createEditFieldAction and does nothing when that action is disabled.
        Interval selectedSequences = viewer.selectionState.getSelectedSequences();

        if(viewer.getSequenceCount() == 1) {
            selectedSequences = new Interval(0);
        }

        if (selectedSequences.getLength() != 1 || selectedSequences.getMin() < 0){
            Dialogs.showMessageDialog("You must select a single sequence to edit its " + displayedField.getLabel().toLowerCase());
        }
        else {
            GeneiousAction action = createEditFieldAction(selectedSequences.getMin(), displayedField);
            if (action.isEnabled()) {
                action.actionPerformed(e);
            }
        }
    }

    /**
     * Shows the context menu at the specified point.
     * @param point the point at which to show the popup window.
     * @param index the sequence index under the cursor. 0 or greater for a sequence, -1 for the consensus.
     */
    public void showContextMenu(final Point point, int index) {

        // Rows below getFirstSelectableIndex get their copy, extract, translate and
        // reverse-complement items disabled further down.
        boolean isSelectableRow = index >= viewer.getFirstSelectableIndex();

        final JPopupMenu menu = new GPopupMenu();

        selection.updateForContextMenu(false, false);
        // Compact mode shows the zoom actions only.
        if(compactMenuEnabled) {
            
            menu.add(zoomToSelectionAction);
            menu.add(zoomInAction);
            menu.add(zoomOutAction);
            menu.add(zoomTo100Action);
            menu.add(zoomToFullViewAction);
            popupMenu = menu;
            menu.show(viewer.getComponent(), (int) point.getX(), (int) point.getY() );
            return;
        }
        // A right-click outside the selection, on a row with no selected region, selects the
        // anchor residue on the clicked row. For example, index 2 gives a region over rows 2 to 3
        // at the anchor residue, so copy and extract act on the clicked row.
        boolean emptySelection = false;
        if (!selection.hasSelection() || !selection.containsSequence(index)) {
            if (selection.getRegionForSequence(index) == null) {
                emptySelection = true;
            }
        }

        if (emptySelection && isSelectableRow) {
            selection.setSelectedRegions(new SelectedRegion[]{new SelectedRegion(index, index + 1, viewer.selectionState.getAnchorResidue(), viewer.selectionState.getAnchorResidue())});
        }

        // Enabled states are refreshed after the selection may have changed above.
        updateActionEnabledStates();

        final JMenuItem copySequenceItem = new GMenuItem(commonActionsProvider.copyAction);
        final JComponent copyReverseComplementItem = copyReverseComplementAction.asMenuItem();
        final JMenuItem copyNamesItem = new GMenuItem(copyNamesAndResiduesAction);
        final JComponent copyTranslationItem = copyTranslationAction.asMenuItem();

        final JMenuItem extractItem = new GMenuItem(commonActionsProvider.extractAction);
        final JMenuItem translateItem = new GMenuItem(commonActionsProvider.translateAction);
        final JMenuItem reverseComplementItem = new GMenuItem(commonActionsProvider.reverseComplementAction);

        if (!isSelectableRow) {
            copySequenceItem.setEnabled(false);
            copyReverseComplementItem.setEnabled(false);
            copyNamesItem.setEnabled(false);
            copyTranslationItem.setEnabled(false);
            extractItem.setEnabled(false);
            translateItem.setEnabled(false);
            reverseComplementItem.setEnabled(false);
        }
        menu.add(copySequenceItem);
        // Reverse-complement and translation copies appear only for nucleotides, translation only
        // while it is displayed, and both are enabled only when one row is selected.
        if(viewer.isNucleotide()) {
            menu.add(copyReverseComplementItem);
            copyReverseComplementItem.setEnabled(viewer.selectionState.getSelectedSequences().getLength() == 1);
            if((Boolean) viewer.controls.displayControls.showTranslationOption.getValue()) {
                menu.add(copyTranslationItem);
                copyTranslationItem.setEnabled(viewer.selectionState.getSelectedSequences().getLength() == 1);
            }
        }
        // The label is made plural by the number of selected rows and uses the viewer's residue
        // label.
        copyNamesItem.setText("Copy Sequence Name" + (viewer.selectionState.getSelectedSequences().getLength() > 1 ? "s" : "")
                                           + " and " + viewer.getResidueLabel());
        menu.add(copyNamesItem);
        menu.add((Component) commonActionsProvider.copyWithAnnotationsAction.asMenuItem());
        menu.add((Component) commonActionsProvider.pasteAction.asMenuItem());

        String deleteText = viewer.getResidueLabel();
        GeneiousAction deleteSelectedAction;
        // Built fresh for each menu. When run, it checks again for a selection, for editability
        // and for the user's confirmation before deleting.
        menu.add(new GMenuItem(deleteSelectedAction =  new GeneiousAction("Delete Selected " + deleteText) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!viewer.selectionState.hasSelection()) {
                    return;
                }

                if (!viewer.editing.confirmEditable(false)) {
                    return;
                }

                if (!viewer.editing.confirmOperation("delete " + viewer.getResidueLabelLowerCase())) {
                    return;
                }

                viewer.editing.deleteSelection(false);
            }
        }));
        deleteSelectedAction.setEnabled(viewer.selectionState.hasSelection());
        menu.addSeparator();
        
        menu.add((Component)viewer.components.selectionActions.selectMenuAction.asMenuItem());
        
        GeneiousAction invertSelectionAction = new GeneiousAction("Invert Selection") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(!viewer.selectionState.hasSelection()) {
                    return;
                }
                viewer.selectionState.invertSelection();
            }
        };
        JMenuItem invertSelectionMenuItem = new GMenuItem(invertSelectionAction);
        invertSelectionMenuItem.setEnabled(viewer.selectionState.hasSelection());
        menu.add(invertSelectionMenuItem);
        menu.addSeparator();

        // Applies live annotations for each generator name in the selection. The item is visible
        // only when the selection holds annotations from exactly one generator.
        GeneiousAction applySelectedAnnotations = new GeneiousAction("Apply selected annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                for(String name : getSelectedAnnotationNames()) {
                    viewer.liveAnnotations.applyAnnotations(name, true);
                }
            }
        };
        final JMenuItem applySelectedAnnotationsItem = new GMenuItem(applySelectedAnnotations);
        menu.add(applySelectedAnnotationsItem);
        applySelectedAnnotationsItem.setVisible(getSelectedAnnotationNames().size() == 1);

        final SequenceAnnotationWrapper selectedAnnotation = viewer.selectionState.getSelectedAnnotation();
        GeneiousAction applyRestrictionAction = new GeneiousAction("Apply Potential Restriction Site") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!viewer.editing.prepareForEdit(false)) {
                    return;
                }

                viewer.editing.applyPotentialRestrictionSite();
            }
        };
        JMenuItem applyRestrictionMenuItem = new GMenuItem(applyRestrictionAction);
        menu.add(applyRestrictionMenuItem);
        // Visible only on a non-alignment with a selected annotation of type "potential
        // restriction site". The edit also needs prepareForEdit to pass.
        applyRestrictionMenuItem.setVisible(selectedAnnotation != null && !viewer.isAlignment() && selectedAnnotation.getType().equals("potential restriction site"));

        GeneiousAction applyOrRevertOptimizedCodonAction = createOptimizedCodonAction();
        // createOptimizedCodonAction returns null unless a single suitable annotation is selected,
        // so the item is often absent.
        if (applyOrRevertOptimizedCodonAction != null) {
            menu.add(new GMenuItem(applyOrRevertOptimizedCodonAction));
        }

        GeneiousAction unpairPrimerAction = new GeneiousAction("Unpair primer") {
            @Override
            public void actionPerformed(ActionEvent e) {
                assert selectedAnnotation != null;

                if (!viewer.editing.confirmSequenceEditable(selectedAnnotation.getSequenceIndex())) {
                    return;
                }

                viewer.editing.applyEdit(viewer.editing.createUnpairPrimersEdit(selectedAnnotation));
            }
        };
        unpairPrimerAction.setLicensedOnly(true);
        JMenuItem unpairPrimerMenuItem = new GMenuItem(unpairPrimerAction);
        menu.add(unpairPrimerMenuItem);
        // Visible only for a primer that already has a pair id, on a nucleotide viewer.
        unpairPrimerMenuItem.setVisible(viewer.isNucleotide() && selectedAnnotation != null && selectedAnnotation.isPrimer() && selectedAnnotation.getPairId() != null);

        final List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selectionState.getSelectedAnnotations();
        GeneiousAction pairPrimerAction = new GeneiousAction("Pair selected primers") {
            @Override
            public void actionPerformed(ActionEvent e) {
                assert selectedAnnotations.size() == 2;

                SequenceAnnotationWrapper primer1 = selectedAnnotations.get(0);
                SequenceAnnotationWrapper primer2 = selectedAnnotations.get(1);

                if (!viewer.editing.confirmSequenceEditable(primer1.getSequenceIndex())) {
                    return;
                }

                if(primer1.isLiveAnnotation() || primer2.isLiveAnnotation()) {
                    Dialogs.showMessageDialog("You need to click 'Apply' in the 'Live Annotate and Predict' options before these primers can be paired.");
                    return;
                }

                viewer.editing.applyEdit(viewer.editing.createPairPrimersEdit(primer1, primer2));
            }
        };
        pairPrimerAction.setLicensedOnly(true);
        JMenuItem pairPrimerMenuItem = new GMenuItem(pairPrimerAction);
        menu.add(pairPrimerMenuItem);
        // Visible only when exactly two primers can be paired and do not already share a pair id.
        // Live annotations must be applied before pairing, which the action checks when run.
        pairPrimerMenuItem.setVisible(viewer.isNucleotide() && selectedAnnotations.size() == 2 && canPairPrimers(selectedAnnotations.get(0), selectedAnnotations.get(1)) && !sharePairId(selectedAnnotations.get(0), selectedAnnotations.get(1)));

        final JMenu annotationMenu = new JMenu("Annotation");

        // A real row or the consensus (-1) enables the Annotation submenu.
        annotationMenu.setEnabled(index >= -1);
        annotationMenu.add(new GMenuItem(copyPropertiesAction));
        List<?> selectedEditingAnnotations = RevertSelectedChangesAction.getSelectedEditingAnnotations(viewer);
        // The name is singular or plural by count, and the action is enabled only when editing
        // annotations are selected.
        revertEditAction.setName(selectedEditingAnnotations.size() > 1 ? "Revert Selected Edits" : "Revert Selected Edit");
        JMenuItem revertEditsMenuItem = new LicensedOnlyComponents.MenuItem(revertEditAction);
        revertEditsMenuItem.setToolTipText("For editing annotations, reverts the " + viewer.getResidueLabelLowerCase() +" back to what they were originally");
        annotationMenu.add(revertEditsMenuItem);
        revertEditAction.setEnabled(!selectedEditingAnnotations.isEmpty());
        // Edit needs every selected annotation to be editable, and delete needs none of them to be
        // live. An empty selection leaves both disabled. The Edit item is added only when enabled,
        // while Add is always enabled and present.
        boolean editAnnotationEnabled = !getEditableSelectedAnnotations().isEmpty();
        boolean deleteAnnotationEnabled = !getDeletableSelectedAnnotations().isEmpty();
        editAnnotationAction.setEnabled(editAnnotationEnabled);
        deleteAnnotationAction.setEnabled(deleteAnnotationEnabled);
        deleteAnnotationsOfTypeAction.setEnabled(selectedAnnotation != null);
        addAnnotationAction.setEnabled(true);
        annotationMenu.add(new LicensedOnlyComponents.MenuItem(addAnnotationAction));
        if(editAnnotationEnabled) {
            annotationMenu.add(new LicensedOnlyComponents.MenuItem(editAnnotationAction));
        }
        annotationMenu.add(new LicensedOnlyComponents.MenuItem(deleteAnnotationAction));
        if(selectedAnnotation != null) {
            deleteAnnotationsOfTypeAction.setName("Delete all " + selectedAnnotation.getType());
        }
        annotationMenu.add(new LicensedOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));

        // Copy targets are offered for selectable rows when the viewer supports annotation
        // copying. They are built from the primary annotation, when its type is supported, and
        // from the selection, when every type in it is supported.
        if (isSelectableRow && viewer.supportsAnnotationCopying()) {
            annotationMenu.addSeparator();
            for (AnnotationCopyTarget handler : AnnotationCopyTarget.getTargets(viewer, getSingleSelectedAnnotation(), getSelectedAnnotationsOfKnownTypes())) {
                annotationMenu.add(new CopyAnnotationsMenu(viewer, handler).buildMenu());
            }
        }
        menu.add(annotationMenu);

        // Adds a submenu of display options for the selected annotation's type.
        if (selectedAnnotation != null) {
            AnnotationType annotationType = selectedAnnotation.getAnnotationType();
            final String typeName = annotationType.name;
            JMenu optionsMenu = new JMenu(typeName + " Options");
            viewer.controls.annotationControls.addTypeOptions(optionsMenu, annotationType);
            menu.add(optionsMenu);
        }
        
        // The multi-sequence menu is added only when more than one row exists.
        if(viewer.getSequenceCount() > 1) {
            menu.add(viewer.multiSequenceActions.createMenu());
        }
        
        menu.addSeparator();

        menu.add(extractItem);
        menu.add(translateItem);
        menu.add(reverseComplementItem);

        final int sequenceIndex = index;
        if(viewer.isAlignment()) {
            
            menu.addSeparator();

            // Clicking the current reference clears it by applying -1; any other row becomes the
            // reference. The item is disabled for the consensus and negative indices. A pending
            // edit must be resolved before the change is applied.
            GeneiousAction.ToggleAction toggleAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence", "Sets this sequence as the reference sequence for highlighting purposes").setLicensedOnly(true)) {

                @Override
                public void actionToggled(ActionEvent e, boolean isToggled) {
                    if (!viewer.editing.confirmEditable(false)) {
                        return;
                    }
                    int referenceIndex;
                    if (viewer.referenceSequence.isReference(sequenceIndex)) {
                        referenceIndex = -1;
                    }
                    else {
                        referenceIndex = sequenceIndex;
                    }

                    if (viewer.getPendingEdit() != null) {
                        if (!viewer.editing.prepareForEdit(false)) {
                            return; //The user canceled and refused to discard the private edits
                        }
                    }
                    viewer.editing.applyEdit(new SetReferenceSequenceAction(referenceIndex));
                }
            };
            toggleAction.setSelected(viewer.referenceSequence.isReference(sequenceIndex));
            toggleAction.setEnabled(sequenceIndex >= 0);

            menu.add((Component) toggleAction.asMenuItem());
        }

        if(viewer.isAlignment()) {
            menu.addSeparator();

            // Collects selected rows that reference another sequence. The label is made plural by
            // their count, so two rows give "Go to Referenced Sequences".
            final List<Integer> referencedSeqs = new ArrayList<Integer>();
            for (Integer seq : viewer.selectionState.getState().getSequenceIndices()) {
                if (viewer.getReferencedSequence(seq) != null) {
                    referencedSeqs.add(seq);
                }
            }

            String label = "Go to Referenced Sequence";
            if (referencedSeqs.size() > 1) {
                label += "s";
            }
            GeneiousAction gotoReferenceAction = new GeneiousAction(label, "", RenderingIcons.icon) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewer.goToReferencedSequences(referencedSeqs, false);
                }
            };
            gotoReferenceAction.setEnabled(referencedSeqs.size() > 0);

            menu.add(gotoReferenceAction);
            // Go to mate appears only when paired reads exist, and move read appears only for
            // contigs.
            if(viewer.pairedReads.hasAnyPairedReads()) {
                menu.add(createGoToMateAction(sequenceIndex));
            }
            if(viewer.isContig()) {
                menu.add(createMoveReadAction(sequenceIndex));
            }
        }
        menu.addSeparator();

        // Copy and edit items for the name or the extra field appear for real rows only while that
        // column is displayed.
        if((Boolean) viewer.controls.nameControls.showNameOption.getValue() && index >= 0) {
            menu.add(createCopyFieldAction(index, viewer.names.getNameField()));
        }
        if((Boolean) viewer.controls.nameControls.showFieldOption.getValue() && index >= 0) {
            menu.add(createCopyFieldAction(index, (SequenceViewerNames.NameField) viewer.controls.nameControls.displayedFieldOption.getValue()));
        }
        if((Boolean) viewer.controls.nameControls.showNameOption.getValue() && index >= 0) {
            GeneiousAction action = createEditFieldAction(index, viewer.names.getNameField());
            JMenuItem editNameItem = new GMenuItem(action);
            editNameItem.setAccelerator(action.getShortcut());
            menu.add(editNameItem);
        }
        if((Boolean) viewer.controls.nameControls.showFieldOption.getValue() && index >= 0) {
            GeneiousAction action = createEditFieldAction(index, (SequenceViewerNames.NameField) viewer.controls.nameControls.displayedFieldOption.getValue());
            final JMenuItem editNameItem = new GMenuItem(action);
            editNameItem.setAccelerator(action.getShortcut());
            menu.add(editNameItem);
        }
        if(index >= 0) {
            // The circular toggle is one shared action, so its name reflects row 0 rather than the
            // clicked row.
            menu.add((Component) getCircularToggleAction().asMenuItem());
        }
        if(viewer.isAlignment()) {
            menu.addSeparator();
            // The same index value goes to getDeleteSequencesStatus and deleteSequences. The label
            // counts selected rows; for example, 3 give "Remove 3 Sequences".
            final int seqIndex = -2;
            SequenceViewerEditing.DeleteSequences deleteStatus = viewer.editing.getDeleteSequencesStatus(seqIndex);
            final int removeCount = selection.getSelectedSequenceCount();
            String label = removeCount > 1 ? "Remove " + removeCount + " Sequences" : "Remove Sequence";

            NordedexAction action = new NordedexAction(new NordedexActionOptions(label, label, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0.0)) {
                public void actionDone(ActionEvent e) {
                    viewer.editing.deleteSequences(seqIndex);
                }
            };
            action.setEnabled(deleteStatus != SequenceViewerEditing.DeleteSequences.None);
            menu.add(new LicensedOnlyComponents.MenuItem(action));
        }


        // Kept so isPopupMenuShowing can see it.
        popupMenu = menu;
        menu.show(viewer.getComponent(), (int)point.getX(), (int)point.getY() );
    }

    private GeneiousAction createOptimizedCodonAction() {
        // Returns null unless exactly one annotation is selected, of type "Optimized Codon", with
        // at most 3 intervals, on a real row, and with a non-empty "Optimized Codon" qualifier.
        // The name is chosen now from the current residues, so it describes the state at menu
        // build time.
        final List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selectionState.getSelectedAnnotations();
        if (selectedAnnotations.size() != 1) {
            return null;
        }

        final SequenceAnnotationWrapper annotation = selectedAnnotations.get(0);
        if (!"Optimized Codon".equals(annotation.getType())) {
            return null;
        }
        if (annotation.getIntervals().size() > 3) {
            return null;
        }

        if (annotation.getSequenceIndex() == -1) {
            return null;
        }

        if (annotation.getQualifierValue("Optimized Codon").isEmpty()) {
            return null;
        }

        final boolean isRevert = isOptimizedCodonReverted(annotation);
        final String name = (isRevert ? "Revert" : "Apply") + " Optimized Codon";
        return new GeneiousAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyOrRevertOptimizedCodon(annotation, isRevert);
            }
        };
    }

    private void applyOrRevertOptimizedCodon(SequenceAnnotationWrapper annotationWrapper, Boolean isRevert) {
        // Validation runs again at click time. A failure shows the message and makes no edit.
        String errorMessage = validateOptimizedCodon(annotationWrapper);
        if (errorMessage != null) {
            Dialogs.showMessageDialog("<strong>Cannot "+ (isRevert ? "Revert" : "Apply") +" Annotation</strong><br><br>" + errorMessage, "Operation Failed");
            return;
        }
        if (viewer.editing.prepareForEdit(false)) {
            viewer.editing.applyEdit(new OptimizedCodonEdit(annotationWrapper, isRevert));
        }
    }

    /**
     * Returns the first failing rule as a message, or null when all pass: not the consensus, no
     * circular sequences, nucleotides only, and exactly three residues once gaps are removed. For
     * example, "A-TG" gives "ATG" and passes.
     */
    public String validateOptimizedCodon(SequenceAnnotationWrapper annotationWrapper) {
        assert "Optimized Codon".equals(annotationWrapper.getType());

        if (annotationWrapper.getSequenceIndex() == -1) {
            return "Applying/Reverting Optimized Codon annotations is not supported on the consensus.";
        }

        if (viewer.getCircularSequenceCount() > 0) {
            return "Applying/Reverting Optimized Codon annotations is not supported on circular alignments.";
        }

        if (!viewer.isNucleotide()) {
            return "Applying/Reverting Optimized Codon annotations is only supported on nucleotide sequences.";
        }

        final String value = viewer.residues.getAnnotationResidues(annotationWrapper, 1000, true);
        if(value.replaceAll("-", "").length() != 3){
            return "The selected Optimize Codon annotation must contain exactly 3 residues.";
        }
        return null;
    }

    private boolean isOptimizedCodonReverted(SequenceAnnotationWrapper annotationWrapper) {
        // True when the annotated bases, with gaps removed, equal the qualifier's codon after both
        // go through asDna and a case-insensitive comparison; for example, "atg" and "ATG" match.
        // A true result makes the action read "Revert".
        final String value = viewer.residues.getAnnotationResidues(annotationWrapper, 1000, true);
        String justBases = value.replaceAll("-", "");

        String originalCodon = annotationWrapper.getQualifierValue("Optimized Codon");
        boolean isRevert = SequenceUtilities.asDna(justBases).toString().equalsIgnoreCase(SequenceUtilities.asDna(originalCodon).toString());
        return isRevert;
    }

    private boolean canPairPrimers(SequenceAnnotationWrapper wrapper1, SequenceAnnotationWrapper wrapper2) {
        // Both primers must be on the same row, with negative track indices, opposite directions
        // and one interval each; on a circular row that is enough. Otherwise the right-directed
        // primer is the front one and must start and end before the back one starts. For example,
        // front 10..30 with back 50..70 pairs, but back 25..45 does not.
        if (wrapper1.isPrimer() &&
                wrapper2.isPrimer() &&
                wrapper1.getSequenceIndex() == wrapper2.getSequenceIndex() &&
                wrapper1.getTrackIndex() < 0 && wrapper2.getTrackIndex() < 0 &&
                !wrapper1.getDirection().equals(wrapper2.getDirection()) &&
                wrapper1.getNumberOfIntervals() == 1 && wrapper2.getNumberOfIntervals() == 1) {

            if(viewer.isCircularSequence(wrapper1.getSequenceIndex())) {
                return true;
            }
            SequenceAnnotationWrapper frontAnnotation = wrapper1.getDirection().isDirectedLeft() ? wrapper2 : wrapper1;
            SequenceAnnotationWrapper backAnnotation = wrapper1.getDirection().isDirectedLeft() ? wrapper1 : wrapper2;

            SequenceAnnotationInterval frontInterval = frontAnnotation.getInterval(0);
            SequenceAnnotationInterval backInterval = backAnnotation.getInterval(0);

            return frontInterval.getFrom() < backInterval.getFrom() && //front primer should be "more left" than back primer
                    frontInterval.getTo() < backInterval.getFrom() && //front and back primers shouldn't overlap
                    frontInterval.getFrom() < backInterval.getTo();
        }
        return false;
    }

    private boolean sharePairId(SequenceAnnotationWrapper primer1, SequenceAnnotationWrapper primer2) {
        // False when the first primer has no pair id, so two unpaired primers never count as
        // sharing one.
        final String pairId1 = primer1.getPairId();
        final String pairId2 = primer2.getPairId();
        return pairId1 != null && pairId1.equals(pairId2);
    }

    private Set<String> getSelectedAnnotationNames() {
        // Generator names of the selected annotations, kept in first-seen order with duplicates
        // dropped. Annotations without a generator are ignored.
        Set<String> names = new LinkedHashSet<String>();
        for(SequenceAnnotationWrapper wrapper : viewer.selectionState.getSelectedAnnotations()) {
            String name = wrapper.getGeneratorName();
            if(name != null) {
                names.add(name);
            }
        }
        return names;
    }

    private GeneiousAction createGoToMateAction(final int sequenceIndex) {
        GeneiousAction action = new GeneiousAction("Go to paired mate","Go to the mate pair of this read", leftPairIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The mate index is looked up again on click, and the selection moves to that row.
                int mate = viewer.pairedReads.getMateIndex(sequenceIndex);
                List seq = viewer.selectionState.createSelectionForSequence(mate);
                // select mate
                viewer.selectionState.setState(new SequenceViewerSelectionState(seq), true, true);
            }
        };
        // Disabled for the consensus and for reads without a mate.
        action.setEnabled(sequenceIndex >= 0 && viewer.pairedReads.getMateIndex(sequenceIndex) >= 0);
        return action;
    }

    private GeneiousAction createMoveReadAction(final int sequenceIndex) {
        GeneiousAction action = new GeneiousAction("Move read to position...", "Moves this read to another position in the contig",
                IconUtilities.getIcons("contig16.png", "contig32.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MoveSequencesHorizontally.promptMoveRead(viewer, sequenceIndex);
            }
        };
        // Disabled for the consensus and the reference row.
        action.setEnabled(sequenceIndex >= 0 && !viewer.referenceSequence.isReference(sequenceIndex));
        return action;
    }

    
    public GeneiousAction createEditFieldAction(final int sequenceIndex, final SequenceViewerNames.NameField displayedField) {
        // The enabled state is computed here at creation, and the body repeats its own checks when
        // run. Editing is blocked while reference gaps are hidden. The reference row goes through
        // prepareForEditWithFlags instead of prepareForEdit. The prompt's trimmed result is
        // refused when it is an empty name, and ignored when cancelled or unchanged.
        final boolean isName = displayedField == viewer.names.getNameField();
        final String name = displayedField.getLabel();

        GeneiousAction action = new GeneiousAction("Edit " + name + "...", "", StandardIcons.edit.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(viewer.queryCentric.isHidingReferenceGaps()) {
                    Dialogs.showMessageDialog("Sorry, but you can't edit " + name.toLowerCase() + " when hiding gaps in the alignment reference sequence. " +
                            SequenceViewerQueryCentricControls.getShowGapsInstructions(), "Can't Edit " + name);
                    return;
                }

                if(viewer.referenceSequence.hasReference() && viewer.referenceSequence.getIndex() == sequenceIndex) {
                    if(!viewer.editing.prepareForEditWithFlags(false, false, false, true, true,false, false, true, false)) {
                        return;
                    }
                } else {
                    if(!viewer.editing.prepareForEdit(false)) {
                        return;
                    }
                }

                Object fieldValue = viewer.names.getFieldValue(sequenceIndex, displayedField);
                String initialValue = fieldValue == null ? "" : fieldValue.toString();

                JComponent component = viewer.getComponent();
                final String newValue = promptForFieldValue(name + ": ", initialValue, "Edit " + name, component, isName);
                if(isName && "".equals(newValue)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                if(newValue != null && !initialValue.equals(newValue)) {

                    if(isName && viewer.isAlignment() && viewer.documentCapabilities.requiresUniqueNames()) {
                        // Check name is not a duplicate
                        for (int i = 0; i < viewer.getSequenceCount(); i++) {
                            // Every other row's name is compared when the alignment requires
                            // unique names, so renaming a row to another row's name is refused.
                            if(i != sequenceIndex) {
                                if(viewer.names.getSequenceName(i).equals(newValue)) {
                                    Dialogs.showMessageDialog("There is already a sequence in this alignment called " + newValue);
                                    return;
                                }
                            }
                        }
                    }

                    viewer.editing.setFieldValue(sequenceIndex, displayedField.getName(), newValue);
                }
            }
        };
        action.setShortcutKey((isName ? editNameOptions : editDescriptionOptions).getShortcut());
        action.setInPopupMenu(true);
        // Enabled only for an editable String field. Alignments must allow setting names and be
        // editable, or allow setting this field for the row. Rows in a sequence list need an
        // editable-list document, plus a sequence that is immutable, renamable for names, or a
        // plugin document for other fields. Other sequences rely on the field check alone.
        boolean isEnabled = displayedField.getDocumentField().isEditable() && displayedField.getDocumentField().getValueType() == String.class;
        if(isEnabled) {
            if(viewer.isAlignment()) {
                SequenceAlignmentDocument alignment = viewer.getAlignmentDocument();
                if(isName) {
                    isEnabled = alignment.canSetSequenceNames() && alignment.isEditable();
                }
                else {
                    isEnabled = alignment.canSetFieldValue(viewer.getDocumentIndex(sequenceIndex), displayedField.getDocumentField());
                }
            }
            else if(viewer.isInSequenceList(sequenceIndex)){
                if(!ExtendedEditableSequenceListDocument.class.isAssignableFrom(viewer.getAnnotatedDocument(sequenceIndex, false, false).getDocumentClass())) {
                    isEnabled = false;
                } else {
                    SequenceDocument seq = viewer.getSequence(sequenceIndex);
                    if(seq instanceof ImmutableSequence) {
                        isEnabled = true;
                    }
                    else if(isName){
                        isEnabled = seq instanceof Renamable;
                    } else {
                        isEnabled = seq instanceof AbstractPluginDocument;
                    }
                }
            }
        }
        action.setEnabled(isEnabled);
        return action;
    }

    private GeneiousAction createCopyFieldAction(final int sequenceIndex, final SequenceViewerNames.NameField displayedField) {
        final String name = displayedField.getLabel();
        return new GeneiousAction("Copy " + name, "") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the value on click, so it copies whatever is current then. A null value
                // copies nothing.
                Object value = viewer.names.getFieldValue(sequenceIndex, displayedField);
                String toCopy = value == null ? null : value.toString();
                if(toCopy != null) {
                    Utils.copyToClipboard(toCopy);
                }
            }
        };
    }

    /**
     * @return true if the popup menu has been created and is currently showing.
     */
    public boolean isPopupMenuShowing() {
        return popupMenu != null && popupMenu.isShowing();
    }


    private GeneiousAction.ToggleAction getCircularToggleAction() {
        // Created once. isCircular holds the target state, the opposite of row 0's current state,
        // and -1 is passed to setCircular as the row.
        if(circularToggleAction == null) {
            circularToggleAction = new GeneiousAction.ToggleAction(circularOptions) {
                @Override
                public void actionToggled(ActionEvent e, boolean isToggled) {
                    if (!viewer.editing.confirmEditable(false)) {
                        return;
                    }
                    boolean isCircular = !viewer.circularity.isCircular(0);
                    // Making the sequence circular is refused when row 0 has an overhang
                    // annotation touching either end.
                    if (hasOverhangAtEnd() && isCircular) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use Tools -> Cloning -> Ligate Sequences to ligate the ends of this sequence.",
                                "Sequence Has Overhangs", viewer.dialogParent, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }

                    if (!viewer.editing.prepareForEditWithFlags(false, true, false, false, false, false, false, true, false)) {
                        return;
                    }
                    int sequenceCount = viewer.getSequenceCount();
                    // Asks for confirmation before making more than one sequence circular. At
                    // 100,000 or more sequences a performance warning is added.
                    if (isCircular && sequenceCount > 1) {
                        // Confirm before making multiple sequences circular
                        String s = "<html>Are you sure you want to set " +
                                (sequenceCount == 2 ? "both" : "all") +
                                " of these " + StringUtilities.commaFormat(sequenceCount) +
                                " sequences as circular?<br><br>" +
                                "In other words, are you are sure that the end point of each sequence loops back and touches the start point of that sequence?";
                        if (sequenceCount >= 100000) {
                            s += "<br><br><b>Warning: On " + StringUtilities.commaFormat(sequenceCount) +
                                    " sequences, this is probably not the correct thing to do and is likely to cause performance issues.</b>";
                        }
                        s += "</html>";
                        String all = "Make All Circular";
                        String cancel = "Cancel";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{all, cancel}, "Make Circular?");
                        dialogOptions.setCancelButton(cancel);
                        dialogOptions.setDefaultButton(all);
                        Object result = Dialogs.showDialog(dialogOptions, s);
                        if (!all.equals(result)) {
                            return;
                        }
                    }

                    viewer.editing.setCircular(-1, isCircular);
                    // After the change the name and icon describe the next action; for example,
                    // after circularising one sequence it reads "Linearize Sequence".
                    String prefix = isCircular ? "Linearize" : "Circularize";
                    circularToggleAction.setName(prefix + " Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
                    circularToggleAction.setIcons((isCircular ? StandardIcons.linear : StandardIcons.circular).getIcons());
                }

                @Override
                public boolean isSelected() {
                    return false;
                }
            };
            // The first name and icon come from row 0.
            boolean isCircular = viewer.circularity.isCircular(0);
            String prefix = isCircular ? "Linearize" : "Circularize";
            circularToggleAction.setName(prefix + " Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
            circularToggleAction.setIcons((isCircular ? StandardIcons.linear : StandardIcons.circular).getIcons());
        }
        return circularToggleAction;
    }
    
    private boolean hasOverhangAtEnd() {
        // Only the first sequence is checked
        SequenceDocument doc = viewer.getSequence(0);
        // Checks only row 0. An overhang interval touching position 1 or the last position
        // (1-based) counts as being at an end.
        int sequenceLength = doc.getSequenceLength();
        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(doc, "overhang", false);
        for(SequenceAnnotation overhang : overhangs) {
            for (SequenceAnnotationInterval interval : overhang.getIntervals()) {
                if(interval.getMinimumIndex() == 1 ||
                        interval.getMaximumIndex() == sequenceLength) {
                    return true;
                }
            }
        }
        return false;
    }

    private GeneiousAction.ToggleAction getFreeEndGapsToggleAction() {
        if(freeEndGapsToggleAction == null) {
            freeEndGapsToggleAction = new GeneiousAction.ToggleAction(freeEndGapsOptions) {
                @Override
                public void actionToggled(ActionEvent e, boolean isToggled) {
                    if (!viewer.editing.confirmEditable(false)) {
                        return;
                    }
                    // Flips the editor's current free-end-gaps state rather than using isToggled.
                    boolean isFreeEndGaps = !viewer.editing.isFreeEndGaps();    
                    viewer.editing.setFreeEndGaps(isFreeEndGaps);
                }                
            };
            // The first selected state comes from the editor.
            freeEndGapsToggleAction.setSelected(viewer.editing.isFreeEndGaps());
        }
        return freeEndGapsToggleAction;
    }
    
    public void scheduleRefresh() {
        // Hands the shared refresh runnable to the viewer's scheduler. updateActionEnabledStates
        // then runs when the scheduler calls it, and it checks for disposal first.
        viewer.refreshScheduler.schedule(refreshRunnable);
    }

    public List<SequenceAnnotationWrapper> getEditableAnnotations(String type) {
        // All or nothing: if any annotation of the type is not editable, a message is shown and an
        // empty list is returned.
        List<SequenceAnnotationWrapper> aToDelete = viewer.annotations.getAnnotationsOfType(type, false);
        for(SequenceAnnotationWrapper wrapper : aToDelete) {
            if(!wrapper.isEditable()) {
                Dialogs.showMessageDialog("At least one " + type + " annotation is not editable.");
                return Collections.emptyList();
            }
        }
        return aToDelete;
    }

    List<SequenceAnnotationWrapper> getEditableSelectedAnnotations() {
        // The silent all-or-nothing check for the selection. An empty selection returns the empty
        // list it was given.
        List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selectionState.getSelectedAnnotations();
        for(SequenceAnnotationWrapper wrapper : selectedAnnotations) {
            if(!wrapper.isEditable()) {
                return Collections.emptyList();
            }
        }
        return selectedAnnotations;
    }

    private List<SequenceAnnotationWrapper> getDeletableSelectedAnnotations() {
        // Returns empty when the selection holds any live annotation.
        List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selectionState.getSelectedAnnotations();
        for(SequenceAnnotationWrapper wrapper : selectedAnnotations) {
            if(wrapper.isLiveAnnotation()) {
                return Collections.emptyList();
            }
        }
        return selectedAnnotations;
    }

    private SequenceAnnotationWrapper getSingleSelectedAnnotation() {
        // The primary annotation when its type supports copying, null otherwise.
        SequenceAnnotationWrapper selected = viewer.selectionState.getPrimaryAnnotation();
        if(selected == null || AnnotationCopyTarget.supportsType(selected.getType())) {
            return selected;
        }
        return null;
    }

    private  List<SequenceAnnotationWrapper> getSelectedAnnotationsOfKnownTypes() {
        // Empty when any selected annotation has a type that copying does not support.
        List<SequenceAnnotationWrapper> selected = viewer.selectionState.getSelectedAnnotations();
        for(SequenceAnnotationWrapper wrapper : selected) {
            if(!AnnotationCopyTarget.supportsType(wrapper.getType())) {
                return Collections.emptyList();
            }
        }
        return selected;
    }

    public void updateActionEnabledStates() {

        // May run after being scheduled, so it returns at once for a disposed viewer. Each action
        // owned by this manager or the common provider gets its state from the current selection,
        // the editing state and the kind of viewer.
        if(viewer.isDisposed()) {
            return;
        }

        final SequenceAnnotationWrapper selectedAnnotation = selection.getSelectedAnnotation();
        boolean annotationSelected = selectedAnnotation != null;
        // Adding referenced sequences needs editing switched on and a residue selection.
        boolean enableAddReferenced = viewer.editing.isEditingEnabled() && selection.hasResidueSelection(false);

        commonActionsProvider.selectAllAction.setEnabled(true);  // Select All can always be enabled

        commonActionsProvider.copyAction.setEnabled(selection.hasSelection());

        commonActionsProvider.saveAction.setEnabled(viewer.editing.hasUnsavedChanges());

        commonActionsProvider.extractAction.setEnabled(selection.hasSelection());

        commonActionsProvider.addReferencedAction.setEnabled(enableAddReferenced);

        commonActionsProvider.residueSelectionAction.setEnabled(selection.hasResidueSelection(false));

        copyPropertiesAction.setEnabled(annotationSelected);

        editAnnotationAction.setEnabled(selectedAnnotation != null && !selectedAnnotation.isLiveAnnotation());

        deleteAnnotationAction.setEnabled(selectedAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(annotationSelected);
        commonActionsProvider.undoAction.setEnabled(viewer.editing.canUndo());
        commonActionsProvider.redoAction.setEnabled(viewer.editing.canRedo());
        commonActionsProvider.updateEnabledStates();

        // The annotation action is enabled to add on an editable viewer with a residue selection,
        // or to edit when every selected annotation is editable. Unless naming is locked, the
        // title says Edit when editing applies or the viewer is read-only; two editable
        // annotations give "Edit Annotations". When disabled, it takes the add or view options'
        // name.
        boolean editable = !viewer.isReadOnly();
        boolean enableAdd = editable && selection.hasResidueSelection(true);
        List<SequenceAnnotationWrapper> selectedEditableAnnotations = getEditableSelectedAnnotations();
        boolean enableEdit = !selectedEditableAnnotations.isEmpty();
        final boolean enabled = enableAdd || enableEdit;
        commonActionsProvider.annotationAction.setEnabled(enabled);
        if (enabled) {
            if(!viewer.actionNaming.isNameLocked()) {
                final String title = enableEdit || !editable ? "Edit Annotation" + (selectedEditableAnnotations.size() > 1 ? "s" : "") : "Add Annotation";
                commonActionsProvider.annotationAction.setName(title);
            }
            commonActionsProvider.annotationAction.setIcons(enableEdit ? editAnnotationIcons : addAnnotationIcons);
        } else if(!viewer.actionNaming.isNameLocked()) {
            commonActionsProvider.annotationAction.setName((editable ? SequenceViewerCommonActionsProvider.addAnnotationOptions : SequenceViewerCommonActionsProvider.viewAnnotationOptions).getName());
        }

        commonActionsProvider.exportSelectionAction.setEnabled(viewer.sequenceSelectionSource.canExportSelection());
        commonActionsProvider.exportAllAction.setEnabled(viewer.sequenceSelectionSource.canExportAll());

        commonActionsProvider.reverseComplementAction.setEnabled(viewer.isNucleotide());
        commonActionsProvider.translateAction.setEnabled(viewer.isNucleotide());

        commonActionsProvider.translateAction.setEnabled(viewer.isNucleotide());

        convertRnaDnaAction.setEnabled(viewer.isNucleotide());
        changeNumberingAction.setEnabled(isSingleEditableSequence());

        goToNextAgreement.setEnabled(viewer.isAlignment());
        goToPreviousAgreement.setEnabled(viewer.isAlignment());
        goToNextAgreementSkipGaps.setEnabled(viewer.isAlignment());
        goToPreviousAgreementSkipGaps.setEnabled(viewer.isAlignment());
        goToNextAgreementMismatch.setEnabled(viewer.isAlignment());
        goToPreviousAgreementMismatch.setEnabled(viewer.isAlignment());
        goToNextAgreementSequence.setEnabled(viewer.isAlignment());
        goToPreviousAgreementSequence.setEnabled(viewer.isAlignment());
        goToNextAgreementIgnoringGaps.setEnabled(viewer.isAlignment());
        goToPreviousAgreementIgnoringGaps.setEnabled(viewer.isAlignment());
        viewer.controls.annotationControls.refresh();

        // Copying a reverse complement or a translation needs a nucleotide viewer with exactly one
        // row selected.
        commonActionsProvider.copyReverseComplementAction.setEnabled(viewer.isNucleotide() && viewer.selectionState.getSelectedSequences().getLength() == 1);
        commonActionsProvider.copyTranslationAction.setEnabled(viewer.isNucleotide() && viewer.selectionState.getSelectedSequences().getLength() == 1);
    }

    private boolean isSingleEditableSequence() {
        // True for one plain editable sequence that is neither an alignment nor in a sequence
        // list.
        return !viewer.isAlignment() && viewer.getSequenceCount() == 1 && !viewer.isInSequenceList(0) && viewer.getSequence(0) instanceof EditableSequenceDocument;
    }

    private GeneiousAction getAnnotateAndPredictMenu() {
        // Built once. It holds the generator actions placed in the Annotate and Predict main menu,
        // plus every document operation in that menu, wrapped to run through runDocumentOperation.
        // Each operation's enabled state is matched against the viewer's documents at build time
        // only. Dividers are added and everything is sorted into main-menu order.
        if (annotateSubMenu != null) {
            return annotateSubMenu;
        }

        List<GeneiousAction> actions = new ArrayList<>();

        generatorActions = annotationGenerators.getGeneratorActions();
        for (SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions) {
            if (action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                actions.add(action);
            }
        }

        // document operations located in the Annotate & Predict menu also show up here
        for (DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
            final GeneiousActionOptions actionOptions = operation.getActionOptions();
            if (actionOptions.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                GeneiousAction action = new GeneiousAction(actionOptions) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        runDocumentOperation(actionOptions, operation);
                    }
                };
                DocumentSelectionSignature[] selectionSignatures = operation.getSelectionSignatures();
                AnnotatedPluginDocument[] annotatedPluginDocuments = viewer.getDocuments();
                List<AnnotatedPluginDocument> inputDocuments = Arrays.asList(annotatedPluginDocuments);
                action.setEnabled(DocumentSelectionSignature.matches(selectionSignatures, inputDocuments));
                actions.add(action);
            }
        }

        actions.addAll(GeneiousActionOptions.MainMenu.AnnotateAndPredict.getDividers());
        final List<GeneiousAction> sortedActions = GeneiousAction.getActionsInMainMenuOrder(actions);

        annotateSubMenu = new GeneiousAction.SubMenu(
                new GeneiousActionOptions(GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString(), null, IconUtilities.getIcons("annotatePredict16.png", "annotatePredict32.png")),
                sortedActions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
            }
        };

        return annotateSubMenu;

    }

    /**
     * @param documents documents that may have unsaved changes
     * @return true if the user wishes to ignore or has successfully saved the changes, and consequently the ops can be run
     */
    private boolean confirmUnsavedChanges(AnnotatedPluginDocument[] documents) {
        // Button order depends on the platform. Save runs the save action; if that action is still
        // enabled, the save is treated as failed and the user is asked whether to run anyway.
        // Don't Save proceeds, and Cancel or any other result stops.
        final String[] options = SystemUtilities.isMac() ? new String[]{saveLabel, cancelLabel, dontSaveLabel} :
                new String[]{saveLabel, dontSaveLabel, cancelLabel};
        String s = "There are currently unsaved changes to " + (documents.length > 1 ? "these documents" : "this document")
                + ". Do you want to save those changes so that they apply to this operation?";
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Unsaved changes", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setCancelButton(cancelLabel);
        Object chosen = Dialogs.showDialog(dialogOptions, s);
        if (chosen.equals(saveLabel)) {
            commonActionsProvider.saveAction.actionPerformed(null);
            if (commonActionsProvider.saveAction.isEnabled()) {
                // save action is still enabled, so the changes were not saved
                boolean yep = Dialogs.showYesNoDialog("Changes could not be saved. Do you want to perform the operation anyway without the changes?", " Changes could not be saved", null, Dialogs.DialogIcon.WARNING);
                return yep;
            } else {
                //it worked
                return true;
            }
        } else if (chosen.equals(dontSaveLabel)) {
            return true;
        } else {
            return false;
        }
    }

    private void runDocumentOperation(final GeneiousActionOptions actionOptions, final DocumentOperation operation) {
        // Unsaved changes must be saved or dismissed first. The operation then runs on a new
        // thread, with an empty sequence selection when the viewer has none.
        final String actionName = actionOptions.getName();

        final AnnotatedPluginDocument[] documents = viewer.getDocuments();
        if (commonActionsProvider.saveAction.isEnabled()) {
            if (!confirmUnsavedChanges(documents)) {
                return;
            }
        }
        new Thread(() -> {
            SequenceSelection sequenceSelection = viewer.sequenceSelectionSource.getSequenceSelection();
            if(sequenceSelection == null) {
                sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
            OperationPerformerConfig config = new OperationPerformerConfig(operation, Arrays.asList(documents))
                    .withSequenceSelection(sequenceSelection)
                    .withActionName(actionName)
                    .withDialogOwner(viewer.operationDialogOwner);
            OperationPerformerUtilities.showOptionsAndRunOperation(config);
        }).start();
    }

    public GeneiousAction getPrimerDesignMenu() {
        if (primerDesignSubMenu != null) {
            return primerDesignSubMenu;
        }

        // Built once from generator actions whose class name contains the primer design package
        // and whose parent options are named "Primers", sorted into popup order. It also replaces
        // generatorActions with a fresh list.
        List<GeneiousAction> actions = new ArrayList<>();

        generatorActions = annotationGenerators.getGeneratorActions();
        for (SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions) {
            if(action.getGeneratorClassName().contains("com.nordedex.plugins.primerDesign") && action.getOptions().getParentOptions() != null && action.getOptions().getParentOptions().getName().equals("Primers")) {
                actions.add(action);
            }
        }

        final List<GeneiousAction> sortedActions = GeneiousAction.getActionsInPopupMenuOrder(actions);

        primerDesignSubMenu = new GeneiousAction.SubMenu(
                new GeneiousActionOptions("Primer Design", null, StandardIcons.primers.getIcons()),
                sortedActions);

        return primerDesignSubMenu;
    }

    public void refreshToggleStates() {
        // Syncs toggles that already exist with row 0's circularity and the editor's free-end-gaps
        // state, and asks each generator action to re-check whether it is enabled.
        if (circularToggleAction != null) {
            circularToggleAction.setSelected(viewer.circularity.isCircular(0));
        }
        if (generatorActions != null) {
            for (SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions) {
                action.checkEnabled();
            }
        }
        if(freeEndGapsToggleAction != null) {
            freeEndGapsToggleAction.setSelected(viewer.editing.isFreeEndGaps());        
        }
    }

    public GeneiousAction.ToggleAction getEditingToggleAction() {
        return editingToggleAction;
    }

    /**
     * Shows a dialog for editing a text value; when requested, the part before " (reversed)" is pre-selected.
     */
    private static String promptForFieldValue(String text, String initialValue, String dialogTitle, JComponent parent, boolean selectUpToReverse) {
        // For a name ending in " (reversed)", the text before that suffix is selected once the
        // dialog opens; for example, "seq1 (reversed)" selects "seq1". The field's own first focus
        // is turned off so the later focus request takes effect. Returns the trimmed value, or
        // null on cancel.
        final Options options = new Options(SequenceViewerActionManager.class);
        final Options.StringOption field = options.addStringOption("fieldToEditStringOption", text, initialValue);
        if(selectUpToReverse && initialValue.endsWith(" (reversed)")) {
            ((JTextField) field.getComponent()).putClientProperty("Dialogs.dontInitiallyFocus", true);
            SwingUtilities.invokeLater(() -> {
                ((JTextField) field.getComponent()).requestFocusInWindow();
                ((JTextField) field.getComponent()).setSelectionStart(0);
                ((JTextField) field.getComponent()).setSelectionEnd(initialValue.length() - " (reversed)".length());
            });
        }
        if(Dialogs.showOptionsDialog(options, dialogTitle, false, parent)) {
            return field.getValue().trim();
        }
        return null;
    }

    public GeneiousAction getExportGraphsAction() {
        return exportGraphsAction;
    }

    public void setCompactMenuEnabled(boolean compactMenuEnabled) {
        // Read by the next showContextMenu call.
        this.compactMenuEnabled = compactMenuEnabled;
    }
}
