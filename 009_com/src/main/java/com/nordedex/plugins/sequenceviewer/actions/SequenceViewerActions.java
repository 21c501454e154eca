/*
 * Builds and manages the sequence viewer's actions: toolbar and menu action lists, the right-click
 * popup menu, copying sequences and translations to the clipboard, switching edit mode, annotation
 * and primer commands, and the enabled state of all of these. Every action reads the shared viewer
 * manager and selection controller passed to the constructor, and several submenus and toggles are
 * created on first request and then cached in fields. Copy Translation runs copyTranslation, which
 * picks intervals from the selection or from selected annotations, trims them to codons with
 * alignToCodonFrame, alignToCodonFrameWithGaps or collectFrameIntervals, settles the first codon
 * with resolveStartCodon, translates through SequenceExtractionUtilities and puts the result on
 * the clipboard. Enabled states are recomputed by updateActionStates, which scheduleRefresh queues
 * on the viewer's refresh scheduler.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationRunner;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.common.privateapi.ClipboardUtilities;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.ExtractionFromPrimerAnnotation;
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
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.annotationfilters.AnnotationTypeFilter;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCopyOperation;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationGenerators;
import com.nordedex.plugins.sequenceviewer.controls.DefaultsForDocumentSpecificOptions;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.ApplyOptimizedCodon;
import com.nordedex.plugins.sequenceviewer.editing.MoveRead;
import com.nordedex.plugins.sequenceviewer.editing.RevertSelectedChanges;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.editing.SetReferenceSequence;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractor;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionNames;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.rendering.ResidueHighlightRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.PrimerConstants;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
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
 * Contains the actions/menu items/buttons and related functions for the sequence viewer
 */
public final class SequenceViewerActions {

    /**
     * Created in the constructor from the same viewer and selection controller as the rest of this
     * class; public and final so other parts of the viewer share one extractor.
     */
    public final SequenceExtractor extractor;

    /**
     * Viewer manager and selection controller, both set once in the constructor; nearly every
     * action body reads them when it runs, not when it is built.
     */
    private SequenceViewerManager viewer;
    private SequenceViewerSelectionController selectionState;
    /**
     * Built in the constructor; its createGeneratorActions supplies the generator actions for the
     * Annotate and Predict and Primer Design submenus.
     */
    public SequenceViewerAnnotationGenerators annotationGenerators;
    /**
     * Gates the Primer Design submenu in getOtherActions; only setAnnotationActionsEnabled changes
     * it.
     */
    private boolean annotationActionsEnabled = false;
    /**
     * Null until getAnnotateAndPredictMenu or getPrimerDesignMenu runs; each of those reassigns it
     * with a fresh list, so it holds whichever was built last. getExternalActions and
     * updateToggles skip it while it is null.
     */
    private List<SequenceViewerAnnotationGenerators.GeneratorAction> generatorActions;

    /**
     * Ten navigation actions created in the constructor from GoToNextAgreement with different flag
     * sets; updateActionStates enables them only for alignments.
     */
    private GeneiousAction goToNextAgreement;
    private GeneiousAction goToPreviousAgreement;
    private GeneiousAction goToNextDisagreement;
    private GeneiousAction goToPreviousDisagreement;
    private GeneiousAction goToNextGap;
    private GeneiousAction goToPreviousGap;
    private GeneiousAction goToNextDifference;
    private GeneiousAction goToPreviousDifference;
    private GeneiousAction goToNextConsensusDifference;
    private GeneiousAction goToPreviousConsensusDifference;
    /**
     * Created in the constructor; updateActionStates enables it only for nucleotide documents.
     */
    private GeneiousAction convertRnaDnaAction;
    /**
     * Enabled by updateActionStates only when canEditSingleSequence holds.
     */
    private GeneiousAction changeNumberingAction;
    /**
     * Renamed to "Go To Base..." or "Go To Residue..." each time getExternalActions builds its
     * list.
     */
    private GeneiousAction goToResidueAction;
    private GeneiousAction exportGraphsAction;

    /**
     * Icon sets shared by the annotation buttons; updateActionStates swaps annotationEditAction
     * between the edit and add icons.
     */
    public static final Icons annotationIcon = StandardIcons.annotation.getIcons();
    public static final Icons addAnnotationIcon = StandardIcons.addAnnotation.getIcons();
    public static final Icons editAnnotationIcon = StandardIcons.editAnnotation.getIcons();

    /**
     * When true, showPopupMenu shows only the five zoom items and returns early; set through
     * setContextMenuMode.
     */
    private boolean contextMenuMode = false;

    // <editor-fold defaultstate="collapsed" desc="Action options">
    public static final GeneiousActionOptions allowEditingOption =
            new GeneiousActionOptions("Allow Editing", "Allow editing the sequences or alignment", StandardIcons.edit.getIcons()).setProOnly(true);

    /**
     * Menu mask plus '='; zoomTo100Option uses the same key with Alt added, and the zoom-out pair
     * follows the same pattern with '-'.
     */
    public static final GeneiousActionOptions zoomInOption = new GeneiousActionOptions("Zoom In").setShortcutKey(
            KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));

    public static final GeneiousActionOptions zoomOutOption = new GeneiousActionOptions("Zoom Out").setShortcutKey(
            KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));

    public static final GeneiousActionOptions zoomTo100Option = new GeneiousActionOptions("Zoom in to 100%").setShortcutKey(
            KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));

    public static final GeneiousActionOptions zoomOutFullOption = new GeneiousActionOptions("Zoom out to full view").setShortcutKey(
            KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | InputEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOption = new GeneiousActionOptions("Zoom to selection");

    /**
     * Appears in the Sequence main menu at position 0.31 and in the popup menu at 0.83; the toggle
     * built from it is made in getCircularizeAction.
     */
    public static final GeneiousActionOptions circularSequencesOption = new GeneiousActionOptions("Circular Sequences", "Sets whether the selected sequences are circular or linear",
            StandardIcons.circular.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.31).setInPopupMenu(true, 0.83);

    /**
     * Used only by getFreeEndGapsToggle, which getExternalActions adds for alignments that are not
     * contigs.
     */
    public static final GeneiousActionOptions freeEndGapsOption = new GeneiousActionOptions("Free End Gaps Alignment",
            "Whether or not this alignment is considered to have free end gaps. Free end gaps are not " +
                    "rendered and do not contribute towards statistics nor the similarity graph").
            setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32).setInPopupMenu(true, 0.86);

    /**
     * F2 alone edits the name and Alt+F2 edits the displayed field; createEditFieldAction copies
     * these shortcuts onto the per-row edit actions.
     */
    private static final int editNameKeyCode = KeyEvent.VK_F2;
    public static final GeneiousActionOptions editNameOption = new GeneiousActionOptions("Edit Name In Sequence/Alignment View...", "Edit the name of the selected sequence",
            StandardIcons.edit.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(editNameKeyCode, 0));
    public static final GeneiousActionOptions editDescriptionOption = new GeneiousActionOptions("Edit Description (or other displayed field) in Sequence/Alignment View...",
            "Edit the value of the field displayed next to the sequence name of the selected sequence", StandardIcons.edit.getIcons())
            .setShortcutKey(KeyStroke.getKeyStroke(editNameKeyCode, InputEvent.ALT_MASK));
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Private constants">
    private static final String copyTranslationErrorHtml = "<b>Can't <i>Copy Translation</i></b><br><br>";
    /**
     * One of these three end descriptions is appended by warnSelectionNotInFrame to the open-ended
     * selectionNotInFrameHtml, which is then closed with "</html>".
     */
    private static final String bothEndsText = "both ends";
    private static final String fivePrimeEndText = "the 5' end";
    private static final String threePrimeEndText = "the 3' end";
    /**
     * Title and body for the trimmed-selection dialog; the body's last sentence is left unfinished
     * so the end description completes it.
     */
    private static final String selectionNotInFrameTitle = "Selection Not In Frame";
    private static final String selectionNotInFrameHtml = "<html>" +
            "<b>Selection will be truncated to match translation frame.</b><br><br>" +
            "Copy Translation uses the translation Frame selected in the Display panel on the right.  Your " +
            "selection does not match the chosen reading frame and will be truncated on ";
    /**
     * Option names offered by askMultipleAnnotationsMode; copyTranslation compares the returned
     * string with createListChoice, and uses it directly in tests or headless runs.
     */
    private static final String concatenateAnnotationsChoice = "concatenate annotations";
    private static final String createListChoice = "create list from annotations";
    /**
     * Set by initActionProvider: either the common actions provider itself, when it is already
     * extended, or a wrapper that adds this viewer's actions.
     */
    private ActionProvider actionProvider;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Actions">
    public SequenceViewerCommonActionsProvider commonActions;

    /**
     * Copies the selection as its reverse complement through copySequence(true).
     */
    private GeneiousAction copyReverseComplementAction = new GeneiousAction("Copy Reverse Complement") {
        @Override
        public void actionPerformed(ActionEvent e) {
            copySequence(true);
        }
    };

    /**
     * Runs the whole Copy Translation flow; its menu item is added only for nucleotide documents
     * when the translation options make it visible.
     */
    private GeneiousAction copyTranslationAction = new GeneiousAction("Copy Translation") {
        @Override
        public void actionPerformed(ActionEvent e) {
            copyTranslation();
        }
    };

    /**
     * Copies the selected text with getSelectedText(true, true); copySequence uses (false, true)
     * for plain residues.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selectionState.getSelectedText(true, true));
        }
    };

    /**
     * Forwards the toggle's new state to setAllowEditing, which can switch the toggle back off
     * when edit mode cannot be entered.
     */
    private GeneiousAction.ToggleAction allowEditingToggle = new GeneiousAction.ToggleAction(allowEditingOption) {
        @Override
        public void actionToggled(ActionEvent e, boolean currentlySelected) {
            setAllowEditing(allowEditingToggle.isSelected());
        }
    };

      /**
       * Opens the editor on every currently selected annotation wrapper through the selection
       * tracker.
       */
      private NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcon).setProOnly(true)) {
          public void actionDone(final ActionEvent e) {
               viewer.selectionTracker.editAnnotations(viewer.selectionManager.getSelectedWrappers());
          }
      };

      /**
       * Passes whether Shift was held on the triggering event to addAnnotations.
       */
      private NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcon).setProOnly(true)) {
          public void actionDone(final ActionEvent e) {
              viewer.selectionTracker.addAnnotations(isShiftDown(e));
          }
      };

      /**
       * Deletes the selected annotations only, through the editing helper's DeleteAnnotationOnly
       * mode.
       */
      private NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
          public void actionDone(final ActionEvent e) {
              viewer.editing.deleteAnnotations(SequenceViewerEditing.DeleteAnnotationAction.DeleteAnnotationOnly);
          }
      };

      /**
       * Enabled only when an annotation is picked; showPopupMenu renames it after the selected
       * annotation's type.
       */
      private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "",
            StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(final ActionEvent e) {
            viewer.editing.canDeleteSelection();
        }
    };

    /**
     * The zoom actions pair up on one method each: false steps one zoom level, true jumps straight
     * to 100% or to the full view.
     */
    private GeneiousAction zoomInAction = new GeneiousAction(zoomInOption) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomInOrTo100Percent(false);
        }
    };

    private GeneiousAction zoomOutAction = new GeneiousAction(zoomOutOption) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomOutOrFitToScreen(false);
        }
    };

    private GeneiousAction zoomTo100Action = new GeneiousAction(zoomTo100Option) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomInOrTo100Percent(true);
        }
    };

    private GeneiousAction zoomOutFullAction = new GeneiousAction(zoomOutFullOption) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomOutOrFitToScreen(true);
        }
    };

    /**
     * Public so other viewer parts can trigger it; AllowedZoom.ANY places no limit on the
     * resulting zoom.
     */
    public GeneiousAction zoomToSelectionAction = new GeneiousAction(zoomToSelectionOption) {
        @Override
        public void actionPerformed(ActionEvent e) {
            viewer.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
        }
    };

    /**
     * Edits the name field of the selected row through editSelectedField.
     */
    private GeneiousAction editNameAction = new GeneiousAction(editNameOption) {
        @Override
        public void actionPerformed(ActionEvent e) {
            editSelectedField(viewer.sequenceNames.getNameField(), e);
        }
    };

    /**
     * Edits whichever field the copy-field options currently display next to the name, cast to a
     * NameField.
     */
    private GeneiousAction editDescriptionAction = new GeneiousAction(editDescriptionOption) {
        @Override
        public void actionPerformed(ActionEvent e) {
            editSelectedField((SequenceViewerNames.NameField) viewer.controls.copyFieldOptions.displayedField.getValue(), e);
        }
    };

    /**
     * Copies the properties text of the selection; updateActionStates enables it only while an
     * annotation is picked.
     */
    private Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selectionState.getPropertiesText());
        }
    };

    /**
     * Its name (singular or plural) and enabled state are reset each time showPopupMenu builds the
     * Annotation submenu.
     */
    private GeneiousAction revertEditAction = new GeneiousAction("Revert Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
            RevertSelectedChanges.revertEditingAnnotations(viewer, true);
        }
    };
    // </editor-fold>

    private JPopupMenu popupMenu = null;
    /**
     * Icon for the "Go to paired mate" popup item.
     */
    private static final Icons leftPairIcon = IconUtilities.getIcons("leftPair.png");
    /**
     * Both toggles are created on first request and cached; updateToggles skips them while still
     * null.
     */
    private GeneiousAction.ToggleAction circularToggle = null;
    private GeneiousAction.ToggleAction freeEndGapsToggle = null;

    /**
     * One shared runnable, so every scheduleRefresh call hands the scheduler the same object.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateActionStates();
        }
    };

    /**
     * Cached after the first call to getAnnotateAndPredictMenu; operation enabled states inside it
     * are fixed when it is built.
     */
    private GeneiousAction.SubMenu annotateAndPredictMenu = null;

    // <editor-fold defaultstate="collapsed" desc="Other constants">
    private static final String saveLabel = "Save";
    /**
     * Button labels for confirmUnsavedChanges, which orders them differently on Mac.
     */
    private static final String cancelLabel = "Cancel";
    private static final String dontSaveLabel = "Don't Save";
    // </editor-fold>

    private GeneiousAction.SubMenu primerDesignMenu = null;

    /**
     * Stores the common actions provider first, builds the extractor and generator helper, then
     * creates the navigation and tool actions. Each pair of navigation actions differs only in the
     * second argument, and each of the remaining flags is switched on in at most one pair.
     * initActionProvider runs last so every action field it adds to the lists already exists.
     */
    public SequenceViewerActions(final SequenceViewerManager viewer, final SequenceViewerSelectionController selectionState, SequenceViewerCommonActionsProvider commonActions) {
        this.commonActions = commonActions;

        extractor = new SequenceExtractor(viewer, selectionState);
        this.viewer = viewer;
        this.selectionState = selectionState;

        annotationGenerators = new SequenceViewerAnnotationGenerators(viewer);

        goToNextAgreement = new GoToNextAgreement(viewer, false, false, false, false, false);
        goToPreviousAgreement = new GoToNextAgreement(viewer, true, false, false, false, false);
        goToNextDisagreement = new GoToNextAgreement(viewer, false, true, false, false, false);
        goToPreviousDisagreement = new GoToNextAgreement(viewer, true, true, false, false, false);
        goToNextGap = new GoToNextAgreement(viewer, false, false, true, false, false);
        goToPreviousGap = new GoToNextAgreement(viewer, true, false, true, false, false);
        goToNextDifference = new GoToNextAgreement(viewer, false, false, false, true, false);
        goToPreviousDifference = new GoToNextAgreement(viewer, true, false, false, true, false);
        goToNextConsensusDifference = new GoToNextAgreement(viewer, false, false, false, false, true);
        goToPreviousConsensusDifference = new GoToNextAgreement(viewer, true, false, false, false, true);
        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(viewer);
        changeNumberingAction = new ChangeNumberingAction(viewer);
        goToResidueAction = new GoToResidueAction(viewer);
        exportGraphsAction = new ExportGraphsAction(viewer);

        initActionProvider(commonActions);
    }

    /**
     * Exposed so other viewer parts can trigger the go-to dialog directly.
     */
    public GeneiousAction getGoToResidueAction() {
        return goToResidueAction;
    }

    /**
     * Has nothing to release; the body is empty.
     */
    public void dispose() {
    }

    /**
     * Returns the provider chosen in initActionProvider, which may be the common actions provider
     * itself.
     */
    public ActionProvider getActionProvider() {
        return actionProvider;
    }


    // <editor-fold defaultstate="collapsed" desc="Construction">
    public void setAnnotationActionsEnabled(boolean annotationActionsEnabled) {
        // Returning early on an unchanged value avoids firing actionsChanged for nothing.
        if(this.annotationActionsEnabled == annotationActionsEnabled) return;
        this.annotationActionsEnabled = annotationActionsEnabled;
        // getOtherActions reads the flag whenever the action list is rebuilt, so the Primer Design
        // submenu appears or disappears after this signal.
        commonActions.actionsChanged.fire();
    }

    /**
     * An already-extended provider is used unchanged; otherwise it is wrapped so its action lists
     * gain the sequence viewer's toggles, submenus, navigation, zoom and edit actions.
     */
    private void initActionProvider(final SequenceViewerCommonActionsProvider actionProvider) {
        if(actionProvider.isExtended()) {
            this.actionProvider = actionProvider;
            return;
        }

        // The wrapper delegates to the original provider through super and appends this viewer's
        // actions after its lists.
        this.actionProvider = new ExtendedActionProvider(actionProvider) {

            // Re-asks the wrapped provider on every call, so the additions below apply only while
            // it still reports not extended.
            private boolean isExtended() {
                return actionProvider.isExtended();
            }

            @Override
            @SuppressWarnings("unchecked")
            public List<GeneiousAction> getOtherActions() {
                // Raw list because it mixes dividers, toggles and submenus, all handed back as
                // GeneiousAction.
                List actions = new ArrayList();
                actions.addAll(super.getOtherActions());
                if(!isExtended()) {
                    actions.add(new GeneiousAction.Divider());

                    actions.add(allowEditingToggle);
                    actions.add(getAnnotateAndPredictMenu());
                    // The Primer Design submenu is shown only for nucleotide documents and only
                    // after annotation actions were enabled.
                    if(annotationActionsEnabled && viewer.isNucleotide()) {
                        actions.add(getPrimerDesignMenu());
                    }
                    actions.add(new GeneiousAction.Divider());
                    // Resyncs the toolbar toggle with the real editing state every time the list
                    // is rebuilt.
                    allowEditingToggle.setSelected(viewer.editing.isEditing());
                }

                //from extensions
                for (SequenceViewerExtensions.ViewerExtensionEntry viewerExtensionEntry : viewer.extensions.getEntries()) {
                    actions.addAll(viewerExtensionEntry.getExtension().getToolbarActions());
                }
                // Refreshes enabled states so the returned actions match the current selection.
                updateActionStates();
                return actions;
            }

            @Override
            @SuppressWarnings("unchecked")
            public List<GeneiousAction> getExternalActions() {
                // Copies the wrapped provider's list so additions do not change it.
                List<GeneiousAction> actions = new ArrayList<GeneiousAction>(super.getExternalActions());
                if(!isExtended()) {
                    actions.add(goToResidueAction);
                    actions.add(exportGraphsAction);

                    // Renamed on each call because the same action serves nucleotide and protein
                    // views.
                    goToResidueAction.setName("Go To " + (viewer.isNucleotide() ? "Base..." : "Residue..."));

                    actions.add(goToNextAgreement);
                    actions.add(goToPreviousAgreement);
                    actions.add(goToNextDisagreement);
                    actions.add(goToPreviousDisagreement);
                    actions.add(goToNextGap);
                    actions.add(goToPreviousGap);
                    actions.add(goToNextDifference);
                    actions.add(goToPreviousDifference);
                    actions.add(goToNextConsensusDifference);
                    actions.add(goToPreviousConsensusDifference);
                    actions.add(actionProvider.cutAction);
                    actions.add(actionProvider.clearAction);
                    actions.add(actionProvider.pasteAction);

                    actions.add(convertRnaDnaAction);
                    actions.add(changeNumberingAction);

                    actions.add(zoomInAction);
                    actions.add(zoomOutAction);
                    actions.add(zoomOutFullAction);
                    actions.add(zoomTo100Action);
                    actions.add(zoomToSelectionAction);

                    // Generator actions exist only after one of the submenus has created them.
                    if(generatorActions != null) {
                        actions.addAll(generatorActions);
                    }
                    //Alternative menu item that behaves in the same way as the toggle button in the top level.
                    actions.add(new GeneiousAction.ToggleAction(allowEditingToggle){
                        public void actionToggled(ActionEvent e, boolean currentlySelected) {
                            allowEditingToggle.setSelected(currentlySelected);
                            allowEditingToggle.actionToggled(e, currentlySelected);
                        }
                    }.setInMainToolbar(false));
                    actions.add(editNameAction);
                    actions.add(editDescriptionAction);
                    actions.add(viewer.tooltipHelper.primaryTooltipAction);
                    actions.add(viewer.tooltipHelper.secondaryTooltipAction);
                    // Single sequences get the circularize action, non-contig alignments get the
                    // free end gaps toggle, and contigs get neither.
                    if (!viewer.isAlignment()) {
                        actions.add(getCircularizeAction());
                    }
                    else if (!viewer.isContig()) {
                        actions.add(getFreeEndGapsToggle());
                    }
                }
                return actions;
            }
        };
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Menus">
    public void copySequence(boolean reverseComplement) {

        // if a single sequence is selected, put on clipboard as a document (could be nucleotide or protein)
        if(!putSelectionOnClipboardIfSingleSequence(viewer, selectionState, reverseComplement)) {
            // Otherwise copy the text for sequence, annotation or selection
            SequenceAnnotationWrapper annotation = selectionState.getSelectedAnnotation();
            // The text comes from, in order: a primer-bind annotation's sequence qualifier with
            // its extension in front, the annotation's residues, or the selected text. For example
            // extension "GG" and qualifier "ATCC" give "GGATCC".
            String seq = null;

            if(annotation != null) {
                if(annotation.isPrimerBind()) {
                    String seqValue = annotation.getQualifierValue(PrimerConstants.SEQUENCE_QUALIFIER);
                    if(seqValue != null) {
                        String extension = annotation.getExtension();
                        if(extension == null) {
                            extension = "";
                        }
                        seq = extension + seqValue;
                    }
                }

                // Reached for non-primer annotations and for primers that lack the sequence
                // qualifier.
                if(seq == null) {
                    SequenceDocument sequence = viewer.getSequence(annotation.getSequenceIndex());
                    // No clipboard change when the annotation's row has no sequence.
                    if(sequence == null) {
                        return;
                    }
                    seq = AnnotationTypeFilter.getAnnotationSequence(sequence, annotation);
                }

            } else {
                seq = selectionState.getSelectedText(false, true);
            }
            // The reverse complement is taken on the final text, including primer text built from
            // qualifiers.
            if(reverseComplement && seq != null) {
                seq = SequenceUtilities.reverseComplement(seq).toString();
            }
            Utils.copyToClipboard(seq);
        }
    }

    /**
     * Requires exactly one translation frame. With annotations selected and a frame that uses
     * them, each annotation is translated on its own; otherwise the selected regions are trimmed
     * to the fixed frame and translated as one concatenated sequence.
     */
    public void copyTranslation() {
        // get the requested frames
        SequenceViewerTranslationFrameOption frameOption = (SequenceViewerTranslationFrameOption)viewer.controls.translationOptions.frameOptions.translationFrameOption.getValue();
        // The frame option may yield several frames; only a single frame can be copied.
        SequenceViewerTranslationFrame[] frames = frameOption.getFrames();

        // validate number of frames
        if (frames.length != 1) {
            Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Choose a single translation Frame in the Display panel on " +
                    "the right to <i>Copy Translation</i></html>", "Multiple Translation Frames", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // get genetic code
        GeneticCode code = ((GeneticCodeOption)viewer.controls.translationOptions.frameOptions.geneticCodeOption.getValue()).getGeneticCode();

        // get selections
        List<SequenceAnnotationWrapper> wrappers = selectionState.getSelectedWrappers();
        // One translation per annotation in the annotation path, or exactly one result in the
        // fixed-frame path.
        List<AminoAcidSequenceDocument> results = new LinkedList<>();
        // Each inner list holds the intervals of one annotation, or, for a plain selection, all
        // selected regions together.
        List<List<Interval>> intervals;
        SequenceDocument seq;

        // The selection path: taken when nothing is annotated-selected or when the frame ignores
        // annotations.
        if (wrappers.isEmpty() || !frameOption.usesAnnotations()) {
            // All selected regions go into a single inner list, so two selected regions give one
            // list of size two and one concatenated translation.
            intervals = Collections.singletonList(selectionState.getSelectedRegions().stream().map(SelectedRegion::getInterval).collect(Collectors.toList()));
            if (intervals.get(0).size() > 1 && !TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                                "Concatenated Result", null, Dialogs.DialogIcon.INFORMATION),
                        "<b>Selection includes multiple regions.</b><br><br>All selected regions will be " +
                                "concatenated into a single contiguous sequence when you paste your translation.",
                        "concatenatedTranslation", "Don't show again");
            }

            // The selection hull spans rows, so its start is the first selected row.
            int sequenceIndex = selectionState.getSelectionHull().getFrom();
            seq = viewer.getSequence(sequenceIndex);
            if (seq == null) { return; }
        } else {
            intervals = new LinkedList<>();
            // Every selected annotation is translated against the sequence of the first one.
            int sequenceIndex = wrappers.get(0).getSequenceIndex();
            seq = viewer.getSequence(sequenceIndex);
            if (seq == null) {
                return;
            }
            // Use 0-based coordinates
            for (SequenceAnnotationWrapper wrapper : wrappers) {
                // Converts each 1-based inclusive annotation interval to 0-based coordinates,
                // keeping the from/to order; an annotation from 4 to 9 becomes the inclusive range
                // 3 to 8.
                intervals.add(wrapper.getIntervals().stream()
                        .map(i -> Interval.forInclusiveRange(i.getFrom() - 1, i.getTo() - 1))
                        .collect(Collectors.toList()));
            }
        }

        // Shared by every translateSelection call in this copy, so the not-a-multiple-of-three
        // warning is shown at most once.
        AtomicBoolean progressedThroughSelection = new AtomicBoolean(false);
        boolean keepOverhangs;
        // Annotation-aware frames translate each annotation, or the bare selection, separately.
        if (frameOption.usesAnnotations()) {
            boolean maxFramePromptShown = false;
            if (wrappers.isEmpty()) {
                // A single null entry makes the loop run once over the selection intervals built
                // above.
                wrappers = Collections.singletonList(null);
            }

            for (int wrapperIndex = 0; wrapperIndex < wrappers.size(); wrapperIndex++) {
                // Reset per annotation; becomes false when the annotation's start lies outside the
                // sequence: a right-to-left annotation whose maximum index exceeds the length, or
                // a left-to-right one whose minimum index is not above zero.
                keepOverhangs = true;
                SequenceAnnotationWrapper wrapper = wrappers.get(wrapperIndex);
                if (wrapper != null) {
                    if (wrapper.getDirection2() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        keepOverhangs &= wrapper.getMaximumIndex() <= seq.getSequenceLength();
                    } else {
                        keepOverhangs &= wrapper.getMinimumIndex2() > 0;
                    }
                }

                // Warns at most once per copy when the annotation frame is used without a coding
                // annotation; skipped in tests.
                if(!TestGeneious.isRunningTest() && frames[0].equals(SequenceViewerTranslationFrame.Annotation) &&
                        (wrapper == null || !wrapper.isCodingAnnotation()) && !maxFramePromptShown) {
                    maxFramePromptShown = true;
                    if (!Dialogs.showContinueCancelDialogWithDontShowAgain("<html><b>Copied translation might differ from the " +
                                    "visible translation.</b><br><br>If you choose to continue, the region you have " +
                                    "selected will be translated, taking into account the direction in which you " +
                                    "selected it. This may not match the reading frame of any annotations.<br><br>" +
                                    "To view the translated sequence before copying it, select the \"By selection or " +
                                    "annotation\" frame in the Translation Options.</html>", "Visible and Copied Translations Might Differ", null,
                            Dialogs.DialogIcon.INFORMATION,
                            "copyTranslationFromAnnotation")) {
                        // Cancelling aborts the whole copy, dropping translations already made for
                        // earlier annotations.
                        return;
                    }
                }

                // Zero-based codon offset; stays 0 unless a coding annotation has a valid
                // codon_start.
                int codonStart = 0;
                if(wrapper != null && wrapper.isCodingAnnotation()) {
                    // An empty qualifier skips the checks and keeps offset 0.
                    String codonStartString = wrapper.getQualifierValue("codon_start");
                    if(!codonStartString.isEmpty()) {
                        boolean codonStartValid = true;
                        try {
                            // codon_start "2" gives offset 1; "4" gives 3 and fails the range
                            // check; a non-number fails parsing and leaves the offset at 0.
                            codonStart = Integer.parseInt(codonStartString) - 1;
                        } catch (NumberFormatException ex) {
                            Logs.info("Invalid codon start: " + codonStartString);
                            codonStartValid = false;
                        }
                        // Only offsets 0, 1 and 2 are accepted, matching codon_start values 1 to
                        // 3.
                        if (codonStart < 0 || codonStart > 2) {
                            Logs.info("Invalid codon start: " + codonStart);
                            codonStartValid = false;
                        }
                        if (!codonStartValid) {
                            // Tests and headless runs ignore a bad codon_start silently; otherwise
                            // the user can continue with offset 0 or cancel the copy.
                            if (TestGeneious.isRunningTest() || Geneious.isHeadless() ||
                                    Dialogs.showContinueCancelDialog(
                                            "<html><b>Annotation '" + wrapper.getName() + "' has an invalid <tt>codon_start</tt> " +
                                                    "property which will be ignored.</b><br><br>A <tt>codon_start</tt> property indicates the " +
                                                    "translation frame, and must have a value of 1, 2 or 3 which specifies the starting position of the " +
                                                    "first complete codon.</html>",
                                            "Invalid Codon Start property", null, Dialogs.DialogIcon.INFORMATION)) {
                                codonStart = 0;
                            } else {
                                return;
                            }

                        }
                    }
                }

                // The first codon is considered for a start only when overhangs are kept and there
                // is no codon offset; it counts as a known coding start only when the annotation
                // is also coding.
                AminoAcidSequenceDocument result = translateSelection(
                        code, seq, intervals.get(wrapperIndex), keepOverhangs & codonStart == 0,
                        keepOverhangs && codonStart == 0 && wrapper != null && wrapper.isCodingAnnotation(), codonStart, progressedThroughSelection);
                // A null result (too short, mixed directions or a cancelled prompt) is skipped and
                // the other annotations still count.
                if (result != null) {
                    results.add(result);
                }
            }
            // Nothing is copied when no annotation produced a translation.
            if (results.isEmpty()) return;
        } else {
            // Fixed-frame path; relative gap information is gathered only for alignments.
            Options.OptionValue relativeTo = null;
            SequenceGapInformation gapInfo = null;
            SequenceGapInformation relativeGapInfo = null;
            if (viewer.isAlignment()) {
                relativeTo = (Options.OptionValue) viewer.controls.translationOptions.frameOptions.relativeToOption.getValue();
                gapInfo = SequenceGapInformation.forSequenceDocument(seq);
                // The consensus frame reads gaps from the consensus; the default relative-to
                // choice reads them from the reference sequence; other choices leave
                // relativeGapInfo null.
                if (relativeTo.equals(DefaultsForDocumentSpecificOptions.CONSENSUS_FRAME)) {
                    SequenceCharSequence consensus = viewer.consensusBuilder.getConsensus(true);
                    relativeGapInfo = new SequenceGapInformation(consensus);
                } else if (relativeTo.equals(viewer.controls.translationOptions.getDefaultRelativeTo())) {
                    SequenceDocument refSeq = viewer.getSequence(viewer.referenceSequence.getReferenceIndex());
                    // Without a reference sequence the copy stops silently.
                    if (refSeq == null) {
                        return;
                    }
                    relativeGapInfo = SequenceGapInformation.forSequenceDocument(refSeq);
                }
            }

            // Accumulates the codon-trimmed intervals of every selected region for a single
            // extraction.
            List<Interval> frameIntervals = new ArrayList<>();
            boolean tweakedSelectionStart = false;
            boolean tweakedSelectionEnd = false;
            // The frame offset and strand of the one chosen frame drive all trimming below.
            int frame = frames[0].getFrame();
            boolean reverse = frames[0].isReverse();
            boolean selectionIsInFrame = false;
            // Flattens the inner lists; in this path there is only one.
            for (Interval interval : intervals.stream().flatMap(List::stream).collect(Collectors.toList())) {
                int selectionStart = interval.getMin();
                int selectionEnd = interval.getMaxExclusive();
                Interval frameInterval;
                // Without gap information the plain codon trimming is used.
                if (gapInfo == null) {
                    frameInterval = alignToCodonFrame(interval, frame, seq.getSequenceLength(), reverse);
                    // The selection counts as in frame when the trimmed interval covers the
                    // frame's first base: position frame on the forward strand, or length minus
                    // frame minus 1 in reverse, e.g. 98 for length 100 and frame 1.
                    if (frameInterval.contains(reverse ? seq.getSequenceLength() - frame - 1 : frame)) {
                        selectionIsInFrame = true;
                    }
                } else {
                    // Alignment frame counts codons from the alignment edge, so the leading (or
                    // trailing, in reverse) gap length is the offset.
                    if (relativeTo.equals(DefaultsForDocumentSpecificOptions.ALIGNMENT_FRAME)) {
                        frameInterval = alignToCodonFrameWithGaps(interval, frame, reverse ? gapInfo.getTrailingGapsLength() : gapInfo.getLeadingGapsLength(), gapInfo, reverse);
                        if (frameInterval.contains(reverse ? seq.getSequenceLength() - frame - 1 : frame)) {
                            selectionIsInFrame = true;
                        }
                    } else if (relativeTo.equals(DefaultsForDocumentSpecificOptions.SEQUENCE_FRAME)) {
                        // aligns based on ungapped positions only
                        frameInterval = alignToCodonFrameWithGaps(interval, frame, 0, gapInfo, reverse);
                        if (frameInterval.contains(reverse ? gapInfo.getTrailingGapsStartIndex() - frame - 1 : gapInfo.getLeadingGapsLength() + frame)) {
                            selectionIsInFrame = true;
                        }
                    } else {    // consensus or reference sequence
                        // Consensus or reference frame: the region may split into several
                        // intervals around frameshift columns.
                        frameInterval = null;
                        List<Interval> gappedFrameIntervals = collectFrameIntervals(gapInfo, relativeGapInfo, selectionStart, selectionEnd, frame,
                                relativeTo.equals(DefaultsForDocumentSpecificOptions.CONSENSUS_FRAME), reverse);
                        // Null means a frameshift could not be resolved and the user was already
                        // told, so the copy stops.
                        if (gappedFrameIntervals == null) {
                            return;
                        }
                        frameIntervals.addAll(gappedFrameIntervals);
                        // Here the in-frame test looks at the untrimmed interval against the
                        // frame's first base in the relative sequence.
                        selectionIsInFrame = interval.contains(reverse ? relativeGapInfo.getTrailingGapsStartIndex() - frame - 1 : relativeGapInfo.getLeadingGapsLength() + frame);
                    }
                }
                // Compares trimmed and original ends. Forward [4,14) in frame 0 trims to [6,12),
                // so both the start and the end count as tweaked; in reverse translation the start
                // is the right-hand end.
                if (frameInterval != null) {
                    if ((reverse && frameInterval.getMaxExclusive() != interval.getMaxExclusive()) || (!reverse && frameInterval.getMin() != interval.getMin())) {
                        tweakedSelectionStart = true;
                    }
                    if ((reverse && frameInterval.getMin() != interval.getMin()) || (!reverse && frameInterval.getMaxExclusive() != interval.getMaxExclusive())) {
                        tweakedSelectionEnd = true;
                    }
                    frameIntervals.add(frameInterval);
                }
            }
            // A single warning after all regions, naming which ends were trimmed.
            warnSelectionNotInFrame(tweakedSelectionStart, tweakedSelectionEnd);
            // Stops with a dialog when fewer than three residues remain in total.
            if (isSelectionTooShort(frameIntervals)) return;
            // A start codon is only offered when the selection covers the frame start; otherwise
            // the first codon is internal and is translated normally.
            Boolean startCodon = selectionIsInFrame ? resolveStartCodon(code, seq, frameIntervals, reverse, false) : Boolean.FALSE;
            if (startCodon == null) return;

            // Gaps are removed and the codon offset is 0 because the intervals are already trimmed
            // to whole codons.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(frameIntervals.toArray(new Interval[frameIntervals.size()]));
            options.setRemoveGaps(true);
            options.setTranslation(code, 0, startCodon, true);
            AminoAcidSequenceDocument result = (AminoAcidSequenceDocument) SequenceExtractionUtilities.extractIntervals(seq, options);
            results = Collections.singletonList(result);
        }
        // Warns about ambiguous amino acids in any result; skipped in tests.
        if (results.stream().anyMatch(this::containsAmbiguousStates) && !TestGeneious.isRunningTest()) {
            boolean containsUnknowns = results.stream().anyMatch(
                    doc -> doc.getSequenceString().contains(Nucleotides.getUnknownState().toString()));
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                            "Ambiguous Translation", null, Dialogs.DialogIcon.INFORMATION),
                    String.format("<b>Selection contains ambiguities%s.</b><br><br>", containsUnknowns ? " and/or unknown states" : "") +
                            String.format("Codons which contain ambiguous bases will be translated as X%s.",
                                    containsUnknowns ? " and those containing unknown states ('?') will be translated as ?" : ""),
                    "ambiguousTranslation", "Don't show again");
        }

        // add to clipboard
        String existingClipboard = null;
        // The clipboard gets a document plus a plain-text amino acid sequence built from
        // existingClipboard.
        AnnotatedPluginDocument annotatedResult;
        if (results.size() == 1) {
            annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(results.get(0));
            existingClipboard = results.get(0).getSequenceString();
        } else {
            // Tests and headless runs skip the question and build a list.
            String mode = TestGeneious.isRunningTest() || Geneious.isHeadless() ? createListChoice : askMultipleAnnotationsMode();
            if (mode == null) {
                return;
            }
            PluginDocument result;
            if (mode.equals(createListChoice)) {
                // A list puts each annotation's translation on its own line of the plain text.
                existingClipboard = results.stream().map(SequenceDocument::getSequenceString).collect(Collectors.joining("\n"));
                result = DefaultSequenceListDocument.forAminoAcidSequences(results);
            } else {
                try {
                    // Concatenation failure shows an error and leaves the clipboard unchanged.
                    result = SequenceUtilities.concatenateSequences(results, false, -1, ProgressListener.EMPTY);
                } catch (DocumentOperationException e) {
                    ErrorUtilities.showErrorDialog("<html><b>Can't <i>Copy Translation</i></b><br><br>Failed to " +
                            "concatenate sequences from annotations.</html>", e);
                    return;
                }
                // Concatenated plain text joins the translations with no separator.
                existingClipboard = results.stream().map(SequenceDocument::getSequenceString).collect(Collectors.joining());
            }
            annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(result);
        }
        // The plain-text copy is wrapped as an amino acid sequence named "Clipboard contents"; no
        // selected region is passed.
        ClipboardUtilities.copyDocuments(Collections.singletonList(annotatedResult),
                new DefaultAminoAcidSequence(
                        "Clipboard contents",
                        existingClipboard), null, true);
    }

    /**
     * Builds a regex character class from every ambiguous, non-gap amino acid code, e.g. codes B
     * and X would give "[BX]", and reports whether the sequence contains any of them.
     */
    private boolean containsAmbiguousStates(AminoAcidSequenceDocument seq) {
        StringBuilder regexBuilder = new StringBuilder();
        regexBuilder.append("[");
        AminoAcids.getStates().stream().filter(s -> s.isAmbiguous() && !s.isGap()).forEach(s -> regexBuilder.append(s.getCode()));
        regexBuilder.append("]");

        Matcher m = Pattern.compile(regexBuilder.toString()).matcher(seq.getCharSequence());
        return m.find();
    }

    /**
     * Sums the interval lengths, so intervals of 2 and 1 residues give 3 and pass.
     */
    private boolean isSelectionTooShort(List<Interval> intervals) {
        int length = 0;
        for (Interval interval : intervals) {
            length += interval.getLength();
        }
        return rejectIfTooShort(length);
    }

    /**
     * Three residues, one complete codon, is the minimum; anything shorter shows a dialog and
     * returns true so the caller stops.
     */
    private boolean rejectIfTooShort(int length) {
        if (length < 3) {
            Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Select at least one complete codon to " +
                    "<i>Copy Translation</i>.  If necessary, you can change the translation Frame in the Display " +
                    "panel on the right.</html>", "Selection Too Short", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        }
        return false;
    }

    /**
     * Decides whether the first codon of the intervals should be translated as a start codon.
     *
     * @param code       The genetic code to translate.
     * @param seq        The document.
     * @param intervals  List of intervals to extract, ordered from direction of translation.
     * @param fromEnd    Whether the translation goes from the end of the sequence.
     * @param annotation Is this a reading frame with a codon_start.
     * @return true if the first codon should translate to Met, null if there is no full codon or the user cancelled
     */
    private Boolean resolveStartCodon(GeneticCode code, SequenceDocument seq, List<Interval> intervals, boolean fromEnd, boolean annotation) {

        // get start codon
        String codon = translateFirstCodon(seq, intervals, fromEnd);
        // Null here means fewer than three residues, which callers treat as a stop.
        if (codon == null) return null;
        // Tests skip the dialog and treat the first codon as a start only for annotated coding
        // sequences.
        if (TestGeneious.isRunningTest()) {
            return annotation ? annotation : false;
        }

        // prompt user for start codon if alternative (note: always return false if not alternative)
        String title = "Possible Start Codon";
        // Compares the ordinary translation with the one from getTranslation(codon, true); when
        // they agree there is nothing to choose and false is returned.
        AminoAcidState translation = code.getTranslation(codon);
        AminoAcidState trans = code.getTranslation(codon, true);
        if (!translation.equals(trans)) {
            // Annotated coding sequences use the alternative start translation without asking.
            if (annotation) return true;
            Options dialogOptions = new Options(getClass()) {

                public Dialogs.DialogOptions getDialogOptions() {
                    return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, null, Dialogs.DialogIcon.QUESTION);
                }
            };
            dialogOptions.addLabel("<html><b>The selected region begins with a possible start codon.</b>" +
                    "<br><br>Translate first codon (" + codon + ") as:</html>");

            // The alternative option shows the full name and code of the start translation; the
            // ordinary translation is listed first and is the default.
            Options.OptionValue metOption = new Options.OptionValue("methionine", String.format("%s (%s)", trans.getFullName(),
                    trans.getCode()), "", true);
            List<Options.OptionValue> optionValues = Arrays.asList(
                    new Options.OptionValue("other", String.format("%s (%s)", translation.getFullName(), translation.getCode()), "", true),
                    metOption);
            Options.RadioOption<Options.OptionValue> startCodons = dialogOptions.addRadioOption("startCodons", "", optionValues,
                    optionValues.get(0), Options.Alignment.VERTICAL_ALIGN);

            // Cancelling returns null so the caller abandons the copy.
            if (!Dialogs.showOptionsDialog(dialogOptions, title, true)) {
                return null;
            }
            // True only when the user picked the alternative start translation.
            return startCodons.getValue().equals(metOption);
        }
        return false;
    }

    /**
     * Returns the first codon of a selection, complemented if translating from the end.
     * @param seq document to read from
     * @param intervals list of intervals to extract, should be ordered from the direction of translation
     * @param fromEnd the document is translated from the end of the sequence (i.e. is on minus strand)
     * @return first codon in selection, or null if the selection has fewer than three residues
     */
    private static String translateFirstCodon(SequenceDocument seq, List<Interval> intervals, boolean fromEnd) {

        // get interval
        if (intervals.isEmpty()) return null;
        // Holds the first three non-gap bases met in translation order.
        NucleotideState[] codonStates = new NucleotideState[3];
        // When the intervals run against the translation direction, each interval and the list
        // order are reversed so iteration starts at the translation start.
        if (intervals.get(0).isDirectedLeft() != fromEnd) {
            intervals = intervals.stream().map(Interval::reverse).collect(Collectors.toList());
            Collections.reverse(intervals);
        }
        Iterable<Integer> positions = Interval.createIteratableForIntervalList(intervals);
        int i = 0;
        for (Integer pos : positions) {
            // The modulo wraps positions past the end back to the start, e.g. position 101 reads
            // index 1 of a 100-residue sequence.
            NucleotideState state = Nucleotides.getState(seq.getCharSequence().charAt(pos % seq.getSequenceLength()));
            // Gaps and characters with no nucleotide state are skipped, so the codon is the first
            // three real bases.
            if (state != null && !Nucleotides.isGap(state)) {
                // Bases read from the end are complemented to give the minus-strand codon.
                codonStates[i++] = fromEnd ? Nucleotides.getComplementaryState(state) : state;
            }
            if (i == 3) break;
        }
        if (i != 3) return null; // less than three residues in the selection

        // return start codon
        return codonStates[0].toString() + codonStates[1].toString() +  codonStates[2].toString();
    }

    /**
     * Extracts and translates a list of intervals.
     * @param code genetic code to use for translations
     * @param sequence sequence to extract from
     * @param intervals intervals to extract, all in the same direction
     * @param translateStart should attempt to translate start of sequence
     * @param knownCodingSequence true if the start codon is definitely annotated as a coding sequence
     * @param hints     codon start offset used for the translation
     * @param progressedThroughSelection flag for whether the user has already been warned that the
     *                                   selection length is not a multiple of 3, so that the warning is only issued once
     * @return the translated document, or null if it could not be translated
     */
    private AminoAcidSequenceDocument translateSelection(GeneticCode code, SequenceDocument sequence, List<Interval> intervals,
                                                         boolean translateStart, boolean knownCodingSequence, int hints, AtomicBoolean progressedThroughSelection) {
        // Takes the direction of the first interval and flags any later interval that differs.
        Boolean reverse = null;
        boolean mixedDirections = false;
        for (Interval interval : intervals) {
            if (reverse == null) {
                reverse = interval.isDirectedLeft();
            } else if (!reverse.equals(interval.isDirectedLeft())) {
                mixedDirections = true;
            }
        }
        // Mixed directions cannot be translated as one strand, so a dialog is shown and null
        // returned.
        if (mixedDirections) {
                Dialogs.showMessageDialog("<html><b>" + copyTranslationErrorHtml + "Your selection includes intervals in " +
                "different directions. To <i>Copy Translation</i>, selections must be all directed left or all " +
                "directed right.</html>", "Selected Intervals In Different Directions", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        int translatableSequenceLength;
        // In alignments only residues count: the ungapped index at the exclusive end minus the one
        // at the start, so [0,6) with one gap column gives 5.
        if (viewer.isAlignment()) {
            SequenceGapInformation gapInfo = SequenceGapInformation.forSequenceDocument(sequence);
            translatableSequenceLength = 0;
            for (Interval interval : intervals) {
                translatableSequenceLength += gapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMaxExclusive()) - gapInfo.getUngappedIndexOfThisOrNextResidue(interval.getMin());
            }
        } else {
            // Without gaps each interval contributes its plain length.
            translatableSequenceLength = intervals.stream().mapToInt(i -> i.getMaxExclusive() - i.getMin()).sum();
        }
        // The codon offset bases are not translated, so 10 residues with offset 1 leave 9.
        int translatableLength = translatableSequenceLength - hints;
        if (rejectIfTooShort(translatableLength)) {
            return null;
        }
        // Warned once per copy through the shared flag, which is set only when the dialog is
        // shown; tests never see it.
        if (translatableLength % 3 != 0 && !TestGeneious.isRunningTest() && !progressedThroughSelection.get()) {
            Dialogs.showDialogWithDontShowAgain(
                    new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                            "Selection Not A Multiple Of Three", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Selection will be truncated to match translation frame.</b><br><br>" +
                            "The number of selected residues is not a multiple of 3. " +
                            "Selection will be truncated at the 3\u2019 end.</html>", "selectionNotMult3", "Don't show again");
            progressedThroughSelection.set(true);
        }

        // The first codon is checked only when requested; the strand comes from the interval
        // direction found above.
        Boolean startCodon = translateStart ? resolveStartCodon(code, sequence, intervals, reverse, knownCodingSequence) : Boolean.FALSE;
        if (startCodon == null) return null;

        // The codon offset is passed into the extraction so translation starts that many bases in.
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
        options.setTranslation(code, hints, startCodon, true);
        return (AminoAcidSequenceDocument) SequenceExtractionUtilities.extractIntervals(sequence, options);
    }

    /**
     * Rounds down an interval to the next codon position
     *
     * @param interval interval to round down to the nearest codon
     * @param framePos reading frame
     * @param docLength length of the document
     * @param direction direction to translate from
     * @return a new rounded down interval
     */
    private Interval alignToCodonFrame(Interval interval, int framePos, int docLength, boolean direction) {
        int min = interval.getMin();
        int max = interval.getMaxExclusive();
        // Right-to-left translation counts frames from the end of the document. With length 20,
        // interval [4,14) and frame 0: rightPos is 9, so the end stays at 14; the span 10 leaves 1
        // extra, so min becomes 5.
        if (direction) {    // right to left
            int rightPos = (docLength - max + 3 - framePos);
            // The outer modulo makes an already aligned end give 0 instead of 3.
            int endOffset = (3 - rightPos % 3) % 3;
            if (endOffset != 0) {
                max -= endOffset;
            }
            if ((max - min) % 3 != 0) {
                min += (max - min) % 3;
            }
            // From and to are swapped and shifted down by one, the same convention createInterval
            // uses for right-to-left intervals.
            return new Interval(max - 1, min - 1);
        } else {
            // Forward: min 4 and frame 0 give leftPos 7 and startOffset 2, so min becomes 6; the
            // span 8 leaves 2 extra, so max becomes 12.
            int leftPos = min + 3 - framePos;
            int startOffset = (3 - leftPos % 3) % 3;
            if (startOffset != 0) {
                min += startOffset;
            }
            if ((max - min) % 3 != 0) {
                max -= (max - min) % 3;
            }
            return new Interval(min, max);
        }
    }

    /**
     * Maps an interval onto a relative sequence frame, rounding down the start position to correct frame
     * @param interval interval to round
     * @param framePos frame to round to
     * @param offset offset to take as the start codon
     * @param gapInfo gap info including leading/trailing gaps
     * @param fromRight direction to translate from
     * @return a new interval of the selection rounded to alignment coordinates
     */
    private Interval alignToCodonFrameWithGaps(Interval interval, int framePos, int offset, SequenceGapInformation gapInfo, boolean fromRight) {
        int min = interval.getMin();
        int max = interval.getMaxExclusive();
        if (fromRight) {    // right to left
            // One past the ungapped index of the last residue at or before the selection's right
            // edge.
            int maxUngapped = gapInfo.getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(max - 1) + 1;
            // Residues from the selection's right edge to the sequence end, plus the given offset,
            // set where codons start counting from the right.
            int offsetFrom = offset + gapInfo.getUngappedSequenceLength() - maxUngapped;
            // Residues to drop from the right end; e.g. offset 0, 30 residues, maxUngapped 28 and
            // frame 0 give offsetFrom 2 and startOffset 1, so the right edge moves back one
            // residue.
            int startOffset = (3 - (offsetFrom + 3 - framePos) % 3) % 3;
            if (startOffset != 0) {
                max = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(maxUngapped - startOffset - 1) + 1;
            }

            int ungappedMin = gapInfo.getUngappedIndexOfThisOrNextResidue(min);
            int ungappedMax = gapInfo.getUngappedIndexOfThisOrNextResidue(max);
            // The left edge then moves inward until the ungapped span is a multiple of three.
            if ((ungappedMax - ungappedMin) % 3 != 0) { // trim to whole codons
                min = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedMin + (ungappedMax - ungappedMin) % 3);
            }
            return new Interval(max - 1, min - 1);
        } else {            // left to right
            int ungappedMin = gapInfo.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(min);
            int leftPos = ungappedMin;
            // Forward: with offset 0, leftPos 4 and frame 0 the remainder is 1, so startOffset is
            // 2 and min moves to the gapped column of residue 6.
            int startOffset = (3 - (offset + leftPos - framePos) % 3) % 3;
            if (startOffset != 0) {
                min = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(startOffset + leftPos);
            }
            int ungappedMax = gapInfo.getUngappedIndexOfThisOrNextResidue(max);
            // Span counted in residues between the shifted min and the original max.
            int ungappedSubLength = ungappedMax - gapInfo.getUngappedIndexOfThisOrNextResidue(min);
            // Removes the leftover one or two residues from the right end, mapped back to gapped
            // columns.
            if (ungappedSubLength % 3 != 0) { // back trim off end
                max = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedMax - ungappedSubLength % 3);
            }
            return new Interval(min, max);
        }
    }

    /**
     * Walks alignment columns across the selection, tracking the codon phase of the selected
     * sequence and of the consensus or reference, and splits the range into residue intervals
     * around gapped stretches. Where a gapped stretch leaves the two out of phase, bases are
     * pulled out of the selected sequence's runs so codons line up again, and their positions are
     * reported. Returns intervals in translation order, an empty list when no in-frame start
     * exists, or null after an unresolvable frameshift dialog.
     */
    private List<Interval> collectFrameIntervals(SequenceGapInformation gapInfo, SequenceGapInformation refGapInfo,
                                                 int selectionStart, int selectionEnd, final int startingFrameOffset,
                                                 boolean alternateGaps, boolean fromRight) {
        // The original bounds are kept to detect when trimming meets the other end.
        int originalSelectionStart = selectionStart;
        int originalSelectionEnd = selectionEnd;
        boolean bumpedStart = false;
        boolean bumpedEnd = false;
        boolean hasFrameShift = false;
        // Reverse: first trims the right end, which is the translation start, until both sequences
        // have a residue there and the reference's residue count from its end matches the frame.
        if (fromRight) {
            // Residues of the reference after the selection end; e.g. 30 residues with the last
            // selected at ungapped index 26 give 3, which is in frame 0.
            int unalignedSelectionFramePos = refGapInfo.getUngappedSequenceLength() - (refGapInfo.getUngappedIndexOfThisOrPreviousResidue(selectionEnd-1) + 1);
            while (refGapInfo.isGap(selectionEnd-1) || gapInfo.isGap(selectionEnd-1) || unalignedSelectionFramePos % 3 != startingFrameOffset) {  // bump start up to first residue
                selectionEnd--;
                unalignedSelectionFramePos = refGapInfo.getUngappedSequenceLength() - (refGapInfo.getUngappedIndexOfThisOrPreviousResidue(selectionEnd-1) + 1);
                bumpedStart = true;
                // Trimming that reaches the opposite end leaves no codon, so an empty list is
                // returned.
                if (selectionEnd-1 == originalSelectionStart) {  // reached the end?
                    return Collections.emptyList();
                }
            }

            // Then trims the left end until both have a residue there and the ungapped span of the
            // reference is a multiple of three.
            unalignedSelectionFramePos = refGapInfo.getUngappedIndexOfThisOrNextResidue(selectionEnd) - refGapInfo.getUngappedIndexOfThisOrNextResidue(selectionStart);
            while (refGapInfo.isGap(selectionStart) || gapInfo.isGap(selectionStart) || unalignedSelectionFramePos % 3 != 0) {  // bump end down to last residue
                selectionStart++;
                unalignedSelectionFramePos = refGapInfo.getUngappedIndexOfThisOrNextResidue(selectionEnd) - refGapInfo.getUngappedIndexOfThisOrNextResidue(selectionStart);
                bumpedEnd = true;
                if (selectionStart == selectionEnd-1) {  // reached the end?
                    return Collections.emptyList();
                }
            }
        } else {
            // Forward: only the start is trimmed here, to a column where both have a residue and
            // the reference's ungapped index matches the frame; the end is handled by the phase
            // counts.
            while (refGapInfo.isGap(selectionStart) || gapInfo.isGap(selectionStart) ||
                    refGapInfo.getUngappedIndexOfThisOrNextResidue(selectionStart) % 3 != startingFrameOffset) {  // bump start up to first residue
                selectionStart++;
                bumpedStart = true;
                if (selectionStart == originalSelectionEnd) {  // reached the end?
                    return Collections.emptyList();
                }
            }
        }
        int segmentStart;
        // Codon phases, counting residues mod 3, for the selected sequence and the relative
        // sequence.
        int consensusFrameCount = 0;
        int refFrameCount = 0;
        // Start column of the run being built; completed runs go to intervals.
        int segmentBeginPos = selectionStart;
        List<Interval> intervals = new ArrayList<>();
        // Residue runs of the selected sequence inside the current gapped stretch, held back until
        // the phases are compared.
        Deque<Interval> gapSegments = new LinkedList<>();
        // Positions reported to the user as excluded bases.
        List<Integer> frameShifts = new ArrayList<>();
        // True while inside a stretch where either sequence has gaps; inGap is true while the
        // selected sequence itself is gapped.
        boolean ungappedRange = false;
        boolean inGap = false;
        for (segmentStart = segmentBeginPos; segmentStart < selectionEnd; segmentStart++) {
            // Entering a gapped stretch closes the residue run before it.
            if ((refGapInfo.isGap(segmentStart) || gapInfo.isGap(segmentStart)) && !ungappedRange) {
                intervals.add(createInterval(segmentBeginPos, segmentStart, fromRight));
                segmentBeginPos = segmentStart;
                ungappedRange = true;
            }
            // A gap in the selected sequence closes any residue run it was building within the
            // stretch.
            if (gapInfo.isGap(segmentStart)) {   // sequence has gap
                if (!inGap) {
                    if (segmentBeginPos != segmentStart) {
                        gapSegments.addLast(createInterval(segmentBeginPos, segmentStart, fromRight));
                    }
                    inGap = true;
                }
            } else { // sequence has base
                // Each residue of the selected sequence advances its phase.
                consensusFrameCount = (consensusFrameCount+1) % 3;
                if (inGap) {
                    // Leaving a gap starts a new run at this column.
                    segmentBeginPos = segmentStart;
                }
                inGap = false;
            }

            // Each reference residue advances the reference phase; a column where both have
            // residues again ends the gapped stretch and compares phases.
            if (!refGapInfo.isGap(segmentStart)) {
                refFrameCount = (refFrameCount+1) % 3;
                boolean skippedInsertion = false;
                if (ungappedRange && !gapInfo.isGap(segmentStart)) {
                    if (!inGap) {
                        if (segmentBeginPos != segmentStart) {
                            gapSegments.addLast(createInterval(segmentBeginPos, segmentStart, fromRight));
                        }
                    }
                    // Unequal phases mean an indel that is not a multiple of three; diff is the
                    // number of selected bases to drop, e.g. phases 2 and 1 give 1.
                    if (refFrameCount != consensusFrameCount) {  // frames differ
                        int diff = (3 + consensusFrameCount - refFrameCount) % 3;
                        // No held-back run long enough to take bases from.
                        if (gapSegments.isEmpty() || (gapSegments.size() == 1 && gapSegments.getLast().getLength() < diff)) {   // no gap to pull from
                            // At the first base of a reference codon, whole completed intervals
                            // are moved back into the held runs until they cover diff bases.
                            if (refFrameCount == 1) {  // need to pull bases out of current region
                                int diffCopy = 0;
                                while (diffCopy < diff) {
                                    Interval lastInterval = intervals.remove(intervals.size() - 1);
                                    diffCopy += lastInterval.getLength();
                                    gapSegments.addFirst(lastInterval);   // push into a gap region, treat as the gap region
                                }
                            } else {
                                // We have to handle a deletion here
                                skippedInsertion = true;
                                // Otherwise the column is recorded as a frameshift, the selected
                                // phase is moved back one step, and the column is treated as gap
                                // so the stretch continues.
                                hasFrameShift = true;
                                frameShifts.add(segmentStart + 1);
                                consensusFrameCount = (consensusFrameCount + 2) % 3; // shift frame back to track reference from new ungapped start
                                inGap = true; // now treat as a gap region
                            }
                        }

                        if (!skippedInsertion) {
                            // remove fragment of base region to match the frame diff
                            if (fromRight) {
                                // A last run shorter than diff is dropped whole, its position
                                // recorded, and diff lowered by one.
                                if (gapSegments.getLast().getLength() < diff) {
                                    frameShifts.add(gapSegments.getLast().getFrom() + 1);
                                    gapSegments.removeLast();
                                    diff--;

                                }
                                if (!gapSegments.isEmpty()) {
                                    // Bases are taken from the run's from end, which is the 3'
                                    // side in reverse translation; each removed position is
                                    // recorded.
                                    Interval preShiftInterval = gapSegments.removeLast();   // pull off the last interval
                                    for (int i = 0; i < diff; i++) {
                                        frameShifts.add(preShiftInterval.getFrom() - i + 1 );
                                    }
                                    // Any remaining part of the run is put back, shortened by
                                    // diff.
                                    if (preShiftInterval.getLength() > diff) {   // restore rest of region
                                        gapSegments.addLast(new Interval(preShiftInterval.getFrom() - diff, preShiftInterval.getToExclusive()));
                                    }
                                } else {
                                    // No run left to take from means codons cannot be identified,
                                    // so a dialog is shown and null returned.
                                    Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Selection contains one" +
                                            " or more frameshift indels relative to the " + (alternateGaps ? "consensus" : "reference") +
                                            " sequence that prevent codon identification.</html>", "Frameshift", null, Dialogs.DialogIcon.INFORMATION);
                                    return null;
                                }

                            } else {
                                // Forward: bases are taken from the run's exclusive end and their
                                // positions recorded.
                                if (gapSegments.getLast().getLength() < diff) {
                                    frameShifts.add(gapSegments.getLast().getToExclusive());
                                    gapSegments.removeLast();
                                    diff--;

                                }
                                if (!gapSegments.isEmpty()) {
                                    Interval preShiftInterval = gapSegments.removeLast();   // pull off the last interval
                                    for (int i = diff; i > 0; i--) {
                                        frameShifts.add(preShiftInterval.getToExclusive() - i + 1);
                                    }
                                    if (preShiftInterval.getLength() > diff) {   // restore rest of region
                                        gapSegments.addLast(new Interval(preShiftInterval.getFrom(), preShiftInterval.getToExclusive() - diff));
                                    }
                                } else {
                                    Dialogs.showMessageDialog("<html>" + copyTranslationErrorHtml + "Selection contains one" +
                                            " or more frameshift indels relative to the " + (alternateGaps ? "consensus" : "reference") +
                                            " sequence that prevent codon identification.</html>", "Frameshift", null, Dialogs.DialogIcon.INFORMATION);
                                    return null;
                                }
                            }
                            // After the drop the phases agree again.
                            consensusFrameCount = refFrameCount;
                            hasFrameShift = true;
                        }
                    }

                    // Held runs join the result and the next run starts at this column.
                    if (!skippedInsertion) {
                        if (!gapSegments.isEmpty()) {
                            intervals.addAll(gapSegments);
                        }
                        gapSegments.clear();
                        ungappedRange = false;
                        segmentBeginPos = segmentStart;
                    }

                }
            }
        }

        // final reduction
        if (!ungappedRange) {
            intervals.add(createInterval(segmentBeginPos, segmentStart, fromRight));
        } else {
            if (!inGap) {
                intervals.add(createInterval(segmentBeginPos, segmentStart, fromRight));
            }
            if (!gapSegments.isEmpty()) {
                intervals.addAll(gapSegments);
            }
        }

        // Phases that differ or stop mid-codon mean the end is not on a codon boundary, so the end
        // counts as trimmed for the warning.
        if(refFrameCount != consensusFrameCount || consensusFrameCount != 0) {
            bumpedEnd = true;
        }

        // The frameshift and trimmed-selection dialogs are skipped in tests.
        if (!TestGeneious.isRunningTest()) {
            if (hasFrameShift) {
                showFrameshiftWarning(alternateGaps, frameShifts);
            }
            warnSelectionNotInFrame(bumpedStart, bumpedEnd);
        }
        // Reversed so the list starts at the translation start, as translateFirstCodon and the
        // extraction expect.
        if (fromRight) {
            Collections.reverse(intervals);
        }
        return intervals;
    }

    /**
     * Sorts the positions and lists at most five; more adds a "%d" that String.format fills with
     * the rest, so seven positions show five then "(and 2 more)". Reads the first entry, so the
     * list must not be empty.
     */
    private void showFrameshiftWarning(boolean alternateGaps, List<Integer> frameShifts) {
        Collections.sort(frameShifts);
        StringBuilder shiftMessageBuilder = new StringBuilder();
        int maxLength = 5;
        shiftMessageBuilder.append(frameShifts.get(0));
        for(int i = 1; i < frameShifts.size() && i < maxLength; i++) {
            shiftMessageBuilder.append(", ").append(frameShifts.get(i));
        }
        if(frameShifts.size() > maxLength) {
            shiftMessageBuilder.append(" (and %d more)");
        }
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                        "Frameshift", null, Dialogs.DialogIcon.INFORMATION),
                "<html><b>Some bases will be excluded from the translation.</b><br><br>Your selection contains a frameshift indel relative to the " +
                (alternateGaps ? "consensus" : "reference") + " sequence.  Bases at the following alignment positions have been excluded: " +
                String.format(shiftMessageBuilder.toString(), frameShifts.size() - maxLength) + "</html>");
    }

    /**
     * Returns createListChoice or concatenateAnnotationsChoice, with the list as default, or null
     * on cancel.
     */
    private String askMultipleAnnotationsMode() {
        String title = "Multiple Annotations Selected";
        Options dialogOptions = new Options(getClass()) {

            public Dialogs.DialogOptions getDialogOptions() {
                return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, null, Dialogs.DialogIcon.QUESTION);
            }
        };

        String html = "<html><b>You have chosen to <i>Copy Translation</i> from multiple annotations.</b>" +
                "<br><br>You can choose to either create a sequence list from the separate annotations or " +
                "concatenate the result to produce a single sequence.<br><br>If you choose to create a sequence " +
                "list and paste the result as plain text, the translation for each annotation will be on a new line.</html>";
        dialogOptions.addLabel(html);
        List<Options.OptionValue> optionValues = Arrays.asList(
                new Options.OptionValue(createListChoice, "Create a sequence list", "", true),
                new Options.OptionValue(concatenateAnnotationsChoice, "Concatenate annotations",  "", true));
        Options.RadioOption<Options.OptionValue> listOrConcatOption =
                dialogOptions.addRadioOption("listOrConcatenate", "", optionValues,
                        optionValues.get(0), Options.Alignment.VERTICAL_ALIGN);

        if (!Dialogs.showOptionsDialog(dialogOptions, title, true)) {
            return null;
        }
        // Returns the chosen value's name, which equals one of the two choice constants.
        return listOrConcatOption.getValueAsString();
    }

    private void warnSelectionNotInFrame(boolean bumpedStart, boolean bumpedEnd) {
        if (bumpedStart || bumpedEnd) {
            // Only the start trimmed gives "the 5' end", only the end "the 3' end", both "both
            // ends".
            String whatHappened = bumpedStart && bumpedEnd ? bothEndsText : (bumpedStart ? fivePrimeEndText :
                    threePrimeEndText);
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(
                        new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                                selectionNotInFrameTitle, null, Dialogs.DialogIcon.INFORMATION),
                        selectionNotInFrameHtml + whatHappened + "</html>", "selectionNotInFrame", "Don't show again");
            }
        }
    }

    /**
     * Forward gives [start, end); right to left swaps and shifts down by one, so start 3 and end 9
     * give Interval(8, 2).
     */
    private Interval createInterval(int start, int end, boolean fromRight) {
        return fromRight ? new Interval(end - 1, start - 1) : new Interval(start, end);
    }

    /**
     * If the selection is a single sequence, will copy as a document
     * @param viewer the viewer
     * @param selectionState current selection in the sequence
     * @param reverseComplement whether the sequence should be copy reverse complement of the document
     * @return true if the selection was handled here, false otherwise
     */
    static boolean putSelectionOnClipboardIfSingleSequence(SequenceViewerManager viewer, SequenceViewerSelectionController selectionState, boolean reverseComplement) {
        // Non-contiguous selections fall back to copying text.
        if(!selectionState.hasContiguousSelection()) {
            return false;
        }

        Interval selectionHull = selectionState.getSelectionHull();

        // Only one selected row, with at most one annotation, is copied as a document.
        if(selectionHull.getLength() != 1 || selectionState.getSelectedWrappers().size() > 1) {
            return false;
        }

        // The hull spans rows; -1 is the consensus row.
        int sequenceIndex = selectionHull.getFrom();

        // The consensus is calculated on demand under a progress dialog; if it is still invalid,
        // true is returned so the caller copies nothing.
        if(sequenceIndex == -1 && !viewer.consensusBuilder.isCalculated()) {
            viewer.progressRunner.runWithProgress("Evaluating Consensus Sequence", true, false, progressListener -> {
                viewer.consensusBuilder.calculate(progressListener);
                return null;
            });
            if(!viewer.consensusBuilder.isValid()) {
                return true;
            }
        }

        SequenceDocument sequence = viewer.getSequence(sequenceIndex);
        if(sequence == null) {
            // A missing sequence also counts as handled, leaving the clipboard unchanged.
            return true;
        }

        final boolean isPrimer = selectionState.getSelectedAnnotation() != null && selectionState.getSelectedAnnotation().isPrimerBind();
        final boolean isReversedAnnotation = selectionState.getSelectedAnnotation() != null && selectionState.getSelectedAnnotation().getDirection2() == SequenceAnnotationInterval.Direction.rightToLeft;
        final boolean isProtein = sequence instanceof AminoAcidSequenceDocument;

        // Copying a reversed annotation forwards asks whether to reverse complement; tests answer
        // yes only for primers.
        if (isReversedAnnotation && !isProtein && !reverseComplement) {
            reverseComplement = ((TestGeneious.isRunningTest() && isPrimer) || ExtractionOptionData.confirmReverseComplement((Component) null));
        }

        // Primers keep their annotation direction; other copies run right to left exactly when
        // reverse complementing.
        final SequenceAnnotationInterval.Direction direction = isPrimer ? selectionState.getSelectedAnnotation().getDirection2() :
                reverseComplement ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;

        // Lists.transform returns a view, so each region is converted whenever the list is read.
        List<SequenceAnnotationInterval> annotationIntervals = Lists.transform(selectionState.getSelectedRegions(),
                                new Function<SelectedRegion,SequenceAnnotationInterval>() {
                                    @Override
                                    public SequenceAnnotationInterval apply(SelectedRegion region) {
                                        Interval interval = region.getInterval();
                                        // When the display length is positive and the region ends
                                        // before the sequence length, the region moves by the
                                        // display length if its shifted end stays within
                                        // maxSequenceLength, e.g. [10,20) becomes [110,120) with
                                        // display length 100.
                                        if (sequenceIndex >= 0 && viewer.getDisplayLength() > 0) {
                                            if (interval.getMaxExclusive() < viewer.residues.getSequenceLength(sequenceIndex)) {
                                                if (interval.getMaxExclusive() + viewer.getDisplayLength() <= viewer.maxSequenceLength) {
                                                    interval = interval.offsetBy(viewer.getDisplayLength());
                                                }
                                            }
                                        }
                                        // Converts 0-based [min, maxExclusive) to 1-based
                                        // inclusive, so [10,20) becomes 11 to 20.
                                        return new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), direction);
                                    }
                                });

        SequenceExtractionUtilities.ExtractionOptions options =
                new SequenceExtractionUtilities.ExtractionOptions(annotationIntervals);

        // Primers are extracted from the annotated subsequence, and the name records a reverse
        // complement when the copy direction differs from the annotation's.
        if(isPrimer) {
            sequence = IntervalUtils.getSubsequence(sequence, selectionState.getSelectedAnnotation().getSequenceAnnotation());
            // reverse complement when the copy direction differs from the annotation direction
            options.setOverrideName(ExtractionNames.createExtractionName(selectionState.getSelectedAnnotation().getSequenceAnnotation(),
                    reverseComplement != isReversedAnnotation ? ExtractType.reverseComplement : ExtractType.extract, sequence.getName()));
        }

        SequenceDocument doc = SequenceExtractionUtilities.extract(sequence, options);
        if(isPrimer) {
            try {
                ExtractionFromPrimerAnnotation fromPrimer = new ExtractionFromPrimerAnnotation();
                fromPrimer.setCopyMode(true);
                // In alignments the annotation is mapped onto the subsequence before the oligo
                // document is built.
                SequenceAnnotation partialAnnotation = viewer.isAlignment() ?
                        IntervalUtils.getAnnotationOnSequence(sequence, selectionState.getSelectedAnnotation().getSequenceAnnotation()) :
                        selectionState.getSelectedAnnotation().getSequenceAnnotation();
                doc = fromPrimer.createOligoDocument((DefaultSequenceDocument) doc, partialAnnotation, null, false);
                // No oligo document means nothing is copied, but the copy still counts as handled.
                if(doc == null) {
                    return true;
                }
                if(!isProtein && reverseComplement != isReversedAnnotation)
                    doc = SequenceExtractionUtilities.reverseComplement(doc, false);
                ((DefaultSequenceDocument) doc).setDescription("Primer extracted from " + sequence.getName());
            }
            catch (DocumentOperationException ex) {
                // Tests fail loudly; otherwise the failure is logged and false returned so the
                // caller copies text instead.
                if(TestGeneious.isRunningTest()) {
                    throw new RuntimeException("Failed to create an OligoSequenceDocument from primer annotation");
                }
                Logs.info("Failed to copy oligo sequence document");
                return false;
            }
        }

        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(doc);

        // Alignments also supply a gapped copy of the same intervals.
        SequenceDocument toGappedDocument = null;
        if(viewer.isAlignment()) {
            toGappedDocument = SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(annotationIntervals).setRemoveGaps(false));
        }

        ClipboardReader.SelectedRegionFromDocument selectionToCopy = null;
        // A single region with no pending edits is also recorded as a selection in the source
        // document for the clipboard reader.
        if(annotationIntervals.size() == 1 && !viewer.editing.hasPendingEdits()) {
            SequenceSelection.SelectionInterval selectionInterval = new SequenceSelection.SelectionInterval(
                    new SequenceSelection.SequenceIndex(0, viewer.getSequenceType(), SequenceSelection.SequenceDocumentType.Sequence),
                    annotationIntervals.get(0).asInterval()
            );
            SequenceSelection selection = new SequenceSelection(new SequenceSelection.SelectionInterval[] {selectionInterval});
            selectionToCopy = new ClipboardReader.SelectedRegionFromDocument(viewer.getDocumentAt(sequenceIndex, false, false), selection);
        }
        ClipboardUtilities.copyDocuments(Collections.singletonList(annotatedDocument), toGappedDocument, selectionToCopy, true);

        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Editing">

    /**
     * Switches edit mode on or off
     * @param editing true to turn edit mode on, false to turn it off
     */
    public boolean setAllowEditing(boolean editing) {
        // Already in the requested mode counts as success.
        if(viewer.editing.isEditing() == editing) {
            return true;
        }
        if(editing) {
            // Fails without touching the toggle while the layout is not ready.
            if(!viewer.layoutState.isReady()) {
                return false;
            }
            // True means the user declined editing a circular view as linear, so the toggle is
            // reset.
            if(confirmEditAsLinear()) {
                allowEditingToggle.setSelected(false);
                return false;
            }
            if (!viewer.editing.canEnterEditMode()) {
                allowEditingToggle.setSelected(false);
                return false;
            }
        }
        // Order matters: mode applied, toggle synced, states refreshed, then repaint and focus.
        viewer.editing.applyEditingMode(editing);
        allowEditingToggle.setSelected(editing);
        scheduleRefresh();
        viewer.repaintAll();
        viewer.focusCanvas();
        return true;
    }

    /**
     * Returns true when the user cancels; only asked when entering edit mode with a positive
     * display length, and the answer can be remembered.
     */
    private boolean confirmEditAsLinear() {
        if (!viewer.editing.isEditing() && viewer.getDisplayLength() > 0) {
            String message = "Editing of circular alignments is not supported.<br><br>The alignment will be displayed as linear while in editing mode.";
            String editAsLinearAction = "Edit as Linear";
            String cancel = "Cancel";
            String title = "Circular Alignment Editing Unsupported";
            Dialogs.DialogOptions extendOption = new Dialogs.DialogOptions(new String[] {editAsLinearAction, cancel}, title,
                    viewer.getDisplayComponent());
            extendOption.setDefaultButton(editAsLinearAction);
            extendOption.setCancelButton(cancel);

            if(Dialogs.showDialogWithRememberMyPreference(extendOption, message, "editCircularAlignmentAsLinear",
                    "Remember my preference") != editAsLinearAction) {
                return true;
            }
        }
        return false;
    }
    // </editor-fold>

    public static boolean isShiftDown(ActionEvent evt) {
        // True when the Shift bit is set in the event modifiers.
        return (evt.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Single-sequence documents always edit row 0; otherwise the hull must cover exactly one
     * non-negative row.
     */
    private void editSelectedField(SequenceViewerNames.NameField field, ActionEvent e) {
        Interval selection = viewer.selectionManager.getSelectionHull();
        if(viewer.getSequenceCount() == 1) {
            selection = new Interval(0);
        }
        if(selection.getLength() != 1 || selection.getMin() < 0) {
            Dialogs.showMessageDialog("You must select a single sequence to edit its " + field.getLabel().toLowerCase());
            return;
        }
        // Runs the row's edit action only if createEditFieldAction enabled it.
        GeneiousAction changeAction = createEditFieldAction(selection.getMin(), field);
        if(changeAction.isEnabled()) {
            changeAction.actionPerformed(e);
        }
    }

    /**
     * Builds a new menu each time and records it so isPopupShowing can report it.
     */
    public void showPopupMenu(Point point, int sequenceIndex) {
        boolean outsideAlignment = sequenceIndex >= viewer.getRowCount();
        final JPopupMenu menu = new GPopupMenu();
        // Calls toggleAnnotation(false, false) on the selection controller before the menu is
        // built.
        selectionState.toggleAnnotation(false, false);
        // Context menu mode shows only the zoom actions.
        if(contextMenuMode) {
            menu.add(zoomToSelectionAction);
            menu.add(zoomInAction);
            menu.add(zoomOutAction);
            menu.add(zoomTo100Action);
            menu.add(zoomOutFullAction);
            popupMenu = menu;
            menu.show(viewer.getDisplayComponent(), (int)point.getX(), (int)point.getY());
            return;
        }

        boolean shouldSelect = true;

        // Keep the current selection if it covers this row or an annotation is under the cursor
        if(selectionState.hasContiguousSelection() && selectionState.hasSelectionInSequence(sequenceIndex)) {
            // The current selection is kept when it already covers this row or an annotation is
            // selected there.
            shouldSelect = false;
        } else if(selectionState.getSelectedAnnotationAt(sequenceIndex) != null) {
            shouldSelect = false;
        }
        // Selects the clicked row at the hover column only when the index is at or beyond the row
        // count.
        if(shouldSelect && outsideAlignment) {
            selectionState.selectRegions(new SelectedRegion[] {
                new SelectedRegion(sequenceIndex, sequenceIndex+1, viewer.selectionManager.getHoverEndColumn(), viewer.selectionManager.getHoverEndColumn())
            });
        }

        // Refreshes enabled states before items are created so the shared actions reflect the
        // selection.
        updateActionStates();

        JMenuItem cPasteItem = new GMenuItem(commonActions.copySequenceAction);
        JComponent cPasteReverseItem = copyReverseComplementAction.asMenuItem();
        JMenuItem cPasteNamesItem = new GMenuItem(copyNamesAndResiduesAction);
        JComponent cPasteTranslationItem = copyTranslationAction.asMenuItem();
        JMenuItem cCutItem = new GMenuItem(commonActions.cutAction);
        JMenuItem cClearItem = new GMenuItem(commonActions.clearAction);
        JMenuItem cPasteIntoItem = new GMenuItem(commonActions.pasteAction);

        // Items are disabled for indexes below the row count; the reverse-complement and
        // translation items are re-enabled below from the hull length.
        if(!outsideAlignment) {
            cPasteItem.setEnabled(false);
            cPasteReverseItem.setEnabled(false);
            cPasteNamesItem.setEnabled(false);
            cPasteTranslationItem.setEnabled(false);
            cCutItem.setEnabled(false);
            cClearItem.setEnabled(false);
            cPasteIntoItem.setEnabled(false);
        }

        menu.add(cPasteItem);
        if(viewer.isNucleotide()) {
            menu.add(cPasteReverseItem);
            cPasteReverseItem.setEnabled(viewer.selectionManager.getSelectionHull().getLength() == 1);
            if ((boolean) viewer.controls.translationOptions.copyTranslationVisible.getValue()) {
                menu.add(cPasteTranslationItem);
                cPasteTranslationItem.setEnabled(viewer.selectionManager.getSelectionHull().getLength() == 1);
            }
        }
        // Plural when the selection spans more than one row; the unit word comes from the viewer.
        cPasteNamesItem.setText("Copy Sequence Name" + (viewer.selectionManager.getSelectionHull().getLength() > 1 ? "s":"") + " and " + viewer.getUnitsTitle());
        menu.add(cPasteNamesItem);
        menu.add(commonActions.copyColumnAction.asMenuItem());
        menu.add(commonActions.copyRowAction.asMenuItem());

        String unit = viewer.getUnitsTitle();
        // Checks a contiguous selection, then that editing is enabled, then edit mode, before
        // deleting.
        GeneiousAction deleteAction = new GeneiousAction("Delete Selected " + unit) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(!viewer.selectionManager.hasContiguousSelection()) return;
                if(!viewer.editing.confirmEditingEnabled(false)) {
                    return;
                }
                if(!viewer.editing.requireEditMode("delete " + viewer.getUnitsPlural())) {
                    return;
                }
                viewer.editing.deleteSelectedRegions(false);
            }
        };
        deleteAction.setEnabled(viewer.selectionManager.hasContiguousSelection());
        menu.add(new GMenuItem(deleteAction));

        menu.addSeparator();

        menu.add(viewer.actionsManager.selectionMenu.selectionAction.asMenuItem());

        // Does nothing without a contiguous selection, and is disabled in that case.
        GeneiousAction invert = new GeneiousAction("Invert Selection") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(!viewer.selectionManager.hasContiguousSelection()) return;
                viewer.selectionManager.invertSelection();
            }
        };
        JMenuItem invertItem = new GMenuItem(invert);
        invertItem.setEnabled(viewer.selectionManager.hasContiguousSelection());
        menu.add(invertItem);

        menu.addSeparator();
        // Applies each live generator's annotations; shown only when the selection has exactly one
        // generator id.
        GeneiousAction applyAnnotationsAction = new GeneiousAction("Apply selected annotations") {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (String key : getSelectedAnnotationKeys()) {
                    viewer.annotationsHelper.applyAnnotationsFor(key, true);
                }
            }
        };
        JMenuItem applyAnnotationsItem = new GMenuItem(applyAnnotationsAction);
        menu.add(applyAnnotationsItem);
        applyAnnotationsItem.setVisible(getSelectedAnnotationKeys().size() == 1);

        final SequenceAnnotationWrapper selectedAnnotation = viewer.selectionManager.getSelectedAnnotation();
        // Shown only for a selected "potential restriction site" outside alignments, and runs only
        // if the document is editable.
        GeneiousAction applyRestrictionSiteAction = new GeneiousAction("Apply Potential Restriction Site") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(viewer.editing.confirmEditable(false)) {
                    viewer.editing.addRestrictionSite();
                }
            }
        };
        JMenuItem applyRestrictionItem = new GMenuItem(applyRestrictionSiteAction);
        menu.add(applyRestrictionItem);

        applyRestrictionItem.setVisible(selectedAnnotation != null && !viewer.isAlignment() &&
                selectedAnnotation.getType().equals("potential restriction site"));

        // Added only when the selection is a single usable optimized codon annotation.
        GeneiousAction applyOptimizedCodonAction = getOptimizedCodonAction();
        if (applyOptimizedCodonAction != null) {
            GMenuItem applyOptimizedCodonMenuItem = new GMenuItem(applyOptimizedCodonAction);
            menu.add(applyOptimizedCodonMenuItem);
        }

        // Captures the annotation selected when the menu was built; shown for grouped primer
        // annotations on nucleotide documents.
        GeneiousAction unpairPrimerAction = new GeneiousAction("Unpair primer") {
            @Override
            public void actionPerformed(ActionEvent e) {
                assert selectedAnnotation != null;
                if (!viewer.editing.confirmSequenceEditable(selectedAnnotation.getSequenceIndex())) return;
                viewer.editing.applyAction(viewer.editing.createRemoveAction(selectedAnnotation));
            }
        };
        unpairPrimerAction.setProOnly(true);

        JMenuItem unpairPrimerItem = new GMenuItem(unpairPrimerAction);
        menu.add(unpairPrimerItem);

        unpairPrimerItem.setVisible(viewer.isNucleotide() && selectedAnnotation != null && selectedAnnotation.isPrimerBind() && selectedAnnotation.getAnnotationGroup() != null);

        final List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selectionManager.getSelectedWrappers();
        // Captures the selection at menu time; shown only for exactly two pairable primers not
        // already in the same group.
        GeneiousAction pairPrimersAction = new GeneiousAction("Pair selected primers") {
            @Override
            public void actionPerformed(ActionEvent e) {
                assert selectedAnnotations.size() == 2;
                SequenceAnnotationWrapper annotation1 = selectedAnnotations.get(0);
                SequenceAnnotationWrapper annotation2 = selectedAnnotations.get(1);
                if (!viewer.editing.confirmSequenceEditable(annotation1.getSequenceIndex())) return;
                // Primers still owned by a live generator must be applied before they can be
                // paired.
                if(annotation1.hasGeneratorId() || annotation2.hasGeneratorId()) {
                    Dialogs.showMessageDialog("You need to click 'Apply' in the 'Live Annotate and Predict' options before these primers can be paired.");
                    return;
                }
                viewer.editing.applyAction(viewer.editing.createPrimerPairAction(annotation1, annotation2));
            }
        };
        pairPrimersAction.setProOnly(true);

        JMenuItem pairPrimersItem = new GMenuItem(pairPrimersAction);
        menu.add(pairPrimersItem);

        pairPrimersItem.setVisible(viewer.isNucleotide() && selectedAnnotations.size() == 2 &&
                canPairPrimers(selectedAnnotations.get(0), selectedAnnotations.get(1)) &&
                !haveSameLabel(selectedAnnotations.get(0), selectedAnnotations.get(1)));


        // Annotations
        JMenu annotationMenu = new JMenu("Annotation");
        // Rows from the consensus (-1) upward enable the Annotation submenu.
        annotationMenu.setEnabled(sequenceIndex >= -1);

        annotationMenu.add(new GMenuItem(copyPropertiesAction));

        // The revert item's name and enabled state follow the editing annotations in the
        // selection.
        final List<?> selectedAnnotationList = RevertSelectedChanges.getSelectedEditingAnnotations(viewer);
        revertEditAction.setName(selectedAnnotationList.size() > 1 ? "Revert Selected Edits" : "Revert Selected Edit");

        JMenuItem revertEditsItem = new ProOnlyComponents.MenuItem(revertEditAction);
        revertEditsItem.setToolTipText("For editing annotations, reverts the " + viewer.getUnitsPlural() + " back to what they were originally");
        annotationMenu.add(revertEditsItem);
        revertEditAction.setEnabled(!selectedAnnotationList.isEmpty());

        // Editing needs every selected annotation editable, deleting needs none with a generator
        // id; an empty selection enables neither.
        boolean allEditable = !getSelectedEditableAnnotations().isEmpty();
        boolean allDeletable = !getDeletableAnnotations().isEmpty();
        editAnnotationAction.setEnabled(allEditable);
        deleteAnnotationAction.setEnabled(allDeletable);
        deleteAnnotationsOfTypeAction.setEnabled(selectedAnnotation != null);

        // Adding is always offered here; edit appears only when allowed, delete always.
        addAnnotationAction.setEnabled(true);

            annotationMenu.add(new ProOnlyComponents.MenuItem(addAnnotationAction));

            if (allEditable) {
                annotationMenu.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
            }
            annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));

        // Named after the selected annotation's type.
        if (selectedAnnotation != null) {
            deleteAnnotationsOfTypeAction.setName("Delete all " + selectedAnnotation.getType());
        }
        annotationMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));

        // copy annotation to other sequences option
        if (outsideAlignment && viewer.isAlignmentLoaded()) {

            // Copy-to-other-sequences actions are offered only for indexes at or beyond the row
            // count when an alignment is loaded.
            annotationMenu.addSeparator();
            SequenceAnnotationWrapper singleAnnotation = getSingleSelectedAnnotation();
            List<SequenceAnnotationWrapper> multipleAnnotations = getSelectedAnnotationsOfKnownType();
            for (AnnotationCopyOperation copyOperation : AnnotationCopyOperation.createOperations(viewer, singleAnnotation, multipleAnnotations)) {
                annotationMenu.add(new AnnotationCopyAction(viewer, copyOperation).asAction());
            }
        }

        menu.add(annotationMenu);

        // A submenu of display options for the selected annotation's type.
        if(selectedAnnotation != null) {
            AnnotationType annotationType = selectedAnnotation.getAnnotationType();
            String annotationTypeDisplayName = annotationType.displayName;
            JMenu annotationOptions = new JMenu(annotationTypeDisplayName + " Options");
            viewer.controls.annotationOptions.addAnnotationOptions(annotationOptions, annotationType);
            menu.add(annotationOptions);
        }

        // Switch action only when more than one sequence is shown.
        if(viewer.getSequenceCount() > 1) {
            menu.add(viewer.actionsHelper.getSwitchAction());
        }
        menu.addSeparator();

        menu.add(cCutItem);
        menu.add(cClearItem);
        menu.add(cPasteIntoItem);

        // In alignments, toggling the current reference clears it to -1; otherwise this row
        // becomes the reference.
        if(viewer.isAlignment()) {
            menu.addSeparator();
            final int index = sequenceIndex;
            GeneiousAction.ToggleAction setReferenceAction = new GeneiousAction.ToggleAction(
                    new GeneiousActionOptions("Set as reference sequence", "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {
                @Override
                public void actionToggled(ActionEvent e, boolean currentlySelected) {
                    if(!viewer.editing.confirmEditingEnabled(false)) {
                        return;
                    }
                    int reference;
                    if(viewer.referenceSequence.isReference(index)) {
                        reference = -1;
                    } else {
                        reference = index;
                    }
                    if(viewer.getAlignmentData() != null && !viewer.editing.confirmEditable(false)) {
                        return;
                    }
                    viewer.editing.applyAction(new SetReferenceSequence(reference));
                }
            };
            setReferenceAction.setSelected(viewer.referenceSequence.isReference(index));
            // Negative rows such as the consensus cannot become the reference.
            setReferenceAction.setEnabled(index >= 0);
            menu.add(setReferenceAction.asMenuItem());
        }

        if (viewer.isAlignment()) {
            menu.addSeparator();
            // Collects selected rows that reference another document.
            final List<Integer> selected = new ArrayList<>();
            for (Integer ind : viewer.selectionManager.copyOfSelection().getSequenceIndices()) {
                if (viewer.getReferencedDocument(ind) != null) {
                    selected.add(ind);
                }
            }
            String name = "Go to Referenced Sequence";
            if (selected.size() > 1) {
                name += "s";
            }
            GeneiousAction goToReferenced = new GeneiousAction(name, "", ResidueHighlightRenderer.GO_TO_REFERENCE_ICON) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewer.addReferencedDocuments(selected, false);
                }
            };
            goToReferenced.setEnabled(selected.size() > 0);
            menu.add(goToReferenced);

            // Paired-mate and move-read items appear only when paired reads exist or the document
            // is a contig.
            if (viewer.pairedReads.hasAnyPairedReads()) {
                menu.add(createGoToPairedMateAction(sequenceIndex));
            }
            if (viewer.isContig()) {
                menu.add(createMoveReadAction(sequenceIndex));
            }
        }

        menu.addSeparator();

        // Copy and edit items for the name and displayed field depend on the copy-field options
        // and a real row.
        boolean showNameFieldItem = (boolean) viewer.controls.copyFieldOptions.showNameActions.getValue();
        boolean showDisplayedFieldItem = (boolean) viewer.controls.copyFieldOptions.showFieldActions.getValue();

        if(showNameFieldItem && sequenceIndex >= 0) {
            GeneiousAction copyNameAction = createCopyFieldAction(sequenceIndex, viewer.sequenceNames.getNameField());
            menu.add(copyNameAction);
        }

        if(showDisplayedFieldItem && sequenceIndex >= 0) {
            GeneiousAction copyField = createCopyFieldAction(sequenceIndex, (SequenceViewerNames.NameField)viewer.controls.copyFieldOptions.displayedField.getValue());
            menu.add(copyField);
        }

        if(showNameFieldItem && sequenceIndex >= 0) {
            GeneiousAction editNameAction = createEditFieldAction(sequenceIndex, viewer.sequenceNames.getNameField());
            JMenuItem editNameItem = new GMenuItem(editNameAction);
            // Shows the F2 or Alt+F2 shortcut beside the item.
            editNameItem.setAccelerator(editNameAction.getShortcut());
            menu.add(editNameItem);
        }

        if(showDisplayedFieldItem && sequenceIndex >= 0) {
            GeneiousAction editField = createEditFieldAction(sequenceIndex, (SequenceViewerNames.NameField)viewer.controls.copyFieldOptions.displayedField.getValue());
            JMenuItem editFieldItem = new GMenuItem(editField);
            editFieldItem.setAccelerator(editField.getShortcut());
            menu.add(editFieldItem);
        }

        if(sequenceIndex >= 0) {
            menu.add(getCircularizeAction().asMenuItem());
        }

        if(viewer.isAlignment()) {
            menu.addSeparator();

            // The same value -2 goes to both the mode check and the delete call, so the enabled
            // state matches what runs.
            int selectedIndex = -2;
            SequenceViewerEditing.DeleteSequences deleteSequencesMode = viewer.editing.getDeleteSequencesMode(selectedIndex);
            int numSelected = selectionState.getSelectedPositionCount();
            String removeSequencePopupItemTitle = numSelected > 1 ?
                    "Remove " + numSelected + " Sequences" : "Remove Sequence";
            NordedexAction removeSequenceItem = new NordedexAction(new NordedexActionOptions(removeSequencePopupItemTitle, removeSequencePopupItemTitle,
                    null, null, GeneiousActionOptions.MainMenu.NotPresent,
                    false, true, null, true, 0.0)) {
                public void actionDone(final ActionEvent e) {
                    viewer.editing.deleteSequences(-2);
                }
            };
            removeSequenceItem.setEnabled(deleteSequencesMode != SequenceViewerEditing.DeleteSequences.None);
            ProOnlyComponents.MenuItem removeItem = new ProOnlyComponents.MenuItem(removeSequenceItem);
            menu.add(removeItem);
        }

        // Stored so isPopupShowing reflects this menu.
        popupMenu = menu;
        menu.show(viewer.getDisplayComponent(), (int)point.getX(), (int)point.getY());

    }

    /**
     * Returns null if the currently selected interval is not an optimized codon.
     * @return null if the current selection is not an optimized codon, otherwise action to apply/revert the current
     * optimized codon
     */
    private GeneiousAction getOptimizedCodonAction() {
        List<SequenceAnnotationWrapper> selectedAnnotations = viewer.selectionManager.getSelectedWrappers();
        if (selectedAnnotations.size() != 1) { //current selection is a single annotation
            return null;
        }

        SequenceAnnotationWrapper optimizedCodon = selectedAnnotations.get(0);
        if (!"Optimized Codon".equals(optimizedCodon.getType())) {
            return null;
        }
        if (optimizedCodon.getIntervals().size() > 3) { //not going to deal with annotations that look weird
            return null;
        }
        if (optimizedCodon.getSequenceIndex() == -1) { //we don't currently support applying to consensus
            return null;
        }
        if (optimizedCodon.getQualifierValue("Optimized Codon").isEmpty()) {
            return null; //if we can't get a valid sequence for it we can't do anything with it
        }

        // Already applied when the current residues match the qualifier, so the action offers
        // Revert.
        final boolean isApplied = isOptimizedCodonApplied(optimizedCodon);
        final SequenceAnnotationWrapper annotation = optimizedCodon;

        String name = (isApplied ? "Revert" : "Apply") + " Optimized Codon";
        return new GeneiousAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                applyOptimizedCodon(annotation, isApplied);
            }
        };
    }

    /**
     * Validation comes first so an unsupported case explains itself before any editability prompt.
     */
    private void applyOptimizedCodon(SequenceAnnotationWrapper annotation, Boolean isRevert) {
        String message = getOptimizedCodonError(annotation);
        if(message != null) {
            String action = isRevert ? "Revert" : "Apply";
            Dialogs.showMessageDialog(
                    "<strong>Cannot " + action + " Annotation</strong><br><br>" + message,
                    "Operation Failed");
          return;
        }

        if(viewer.editing.confirmEditable(false)) {
            viewer.editing.applyAction(new ApplyOptimizedCodon(annotation, isRevert));
        }
    }

    /**
     * Checks in order: consensus, circular view, non-nucleotide, then residue count. Up to 1000
     * residues are read with gaps removed, so "A-TG" becomes "ATG" and passes.
     */
    public String getOptimizedCodonError(SequenceAnnotationWrapper optimizedCodon) {
        assert "Optimized Codon".equals(optimizedCodon.getType());
        if (optimizedCodon.getSequenceIndex() == -1) {
            return "Applying/Reverting Optimized Codon annotations is not supported on the consensus.";
        }
        if(viewer.getCircularLength() > 0) {
            return "Applying/Reverting Optimized Codon annotations is not supported on circular alignments.";
        }
        if(!viewer.isNucleotide()) {
            return "Applying/Reverting Optimized Codon annotations is only supported on nucleotide sequences.";
        }
        String codon = viewer.residues.getResidueText(optimizedCodon, 1000, true).replaceAll("-", "");
        if(codon.length() != 3) {
            return "The selected Optimize Codon annotation must contain exactly 3 residues.";
        }
        return null;
    }

    /**
     * Compares as DNA and ignores case, so residues "aug" match a qualifier "ATG".
     */
    private boolean isOptimizedCodonApplied(SequenceAnnotationWrapper optimizedCodon) {
        String currentChars = viewer.residues.getResidueText(optimizedCodon, 1000, true);
        currentChars = currentChars.replaceAll("-", "");
        String optimizedChars = optimizedCodon.getQualifierValue("Optimized Codon");
        //ignore RNA differences
        return SequenceUtilities.asDna(currentChars).toString().equalsIgnoreCase(
                SequenceUtilities.asDna(optimizedChars).toString());
    }

    /**
     * Requires two single-interval primer annotations on the same row, both with negative track
     * index, in opposite directions. Unless the row is transformed, the forward primer must lie
     * left of the reverse: forward 10 to 30 with reverse 50 to 70 passes, forward 10 to 60 does
     * not.
     */
    private boolean canPairPrimers(SequenceAnnotationWrapper annotation1, SequenceAnnotationWrapper annotation2) {
        if(!annotation1.isPrimerBind() || !annotation2.isPrimerBind() ||
                annotation1.getSequenceIndex() != annotation2.getSequenceIndex() ||
                annotation1.getTrackIndex() >= 0 || annotation2.getTrackIndex() >= 0 ||
                annotation1.getDirection2().equals(annotation2.getDirection2()) ||
                annotation1.getNumberOfIntervals() != 1 || annotation2.getNumberOfIntervals() != 1) {
            return false;
        }

        // skip the overlap check for transformed sequences
        if (viewer.isSequenceTransformed(annotation1.getSequenceIndex())) {
            return true;
        }

        SequenceAnnotationWrapper forward = annotation1.getDirection2().isDirectedLeft() ? annotation2 : annotation1;
        SequenceAnnotationWrapper reverse = annotation1.getDirection2().isDirectedLeft() ? annotation1 : annotation2;

        SequenceAnnotationInterval forwardInterval = forward.getInterval(0);
        SequenceAnnotationInterval reverseInterval = reverse.getInterval(0);

        return forwardInterval.getFrom() < reverseInterval.getFrom() && forwardInterval.getTo() < reverseInterval.getFrom() &&
                forwardInterval.getFrom() < reverseInterval.getTo();
    }

    private boolean haveSameLabel(SequenceAnnotationWrapper annotation1, SequenceAnnotationWrapper annotation2) {
        // null groups never match
        String group1 = annotation1.getAnnotationGroup();
        return group1 != null && group1.equals(annotation2.getAnnotationGroup());
    }

    /**
     * Unique generator ids of the selected annotations in selection order; annotations without one
     * are skipped.
     */
    private Set<String> getSelectedAnnotationKeys() {
        Set<String> keys = new LinkedHashSet<String>();
        for (SequenceAnnotationWrapper wrapper : viewer.selectionManager.getSelectedWrappers()) {
            String key = wrapper.getGeneratorId();
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Selects all regions of the mate's row; disabled when the row has no mate.
     */
    private GeneiousAction createGoToPairedMateAction(final int sequenceIndex) {
        GeneiousAction goToMatePairAction = new GeneiousAction("Go to paired mate", "Go to the mate pair of this read", leftPairIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int mateIndex = viewer.pairedReads.getMateIndex(sequenceIndex);
                List<SelectedRegion> newSelection = viewer.selectionManager.getRegionsForSequence(mateIndex);
                SequenceViewerSelectionState selection = new SequenceViewerSelectionState(newSelection);
                viewer.selectionManager.applySelection(selection, true, true);
            }
        };
        goToMatePairAction.setEnabled(sequenceIndex >= 0 && viewer.pairedReads.getMateIndex(sequenceIndex) >= 0);
        return goToMatePairAction;
    }

    /**
     * Disabled for negative rows and for the reference sequence.
     */
    private GeneiousAction createMoveReadAction(final int sequenceIndex) {
        GeneiousAction moveAlignmentAction = new GeneiousAction("Move read to position...", "Moves this read to another position in the contig",
                IconUtilities.getIcons("contig16.png", "contig32.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                MoveRead.moveRead(viewer, sequenceIndex);
            }
        };
        moveAlignmentAction.setEnabled(sequenceIndex >= 0 && !viewer.referenceSequence.isReference(sequenceIndex));
        return moveAlignmentAction;
    }

    /**
     * The enabled state depends on the field descriptor and document type. When run, it refuses
     * while gaps are hidden, checks editability (with reference-specific checks for the reference
     * row), prompts, rejects empty names, ignores cancel or no change, and rejects duplicate names
     * in expanded alignments before storing the value as a qualifier.
     */
    public GeneiousAction createEditFieldAction(final int sequenceIndex, final SequenceViewerNames.NameField displayedField) {
        final boolean isName = displayedField == viewer.sequenceNames.getNameField();
        final String name = displayedField.getLabel();

        GeneiousAction changeNameAction = new GeneiousAction("Edit " + name + "...", "", StandardIcons.edit.getIcons()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (viewer.queryCentricControls.isHidingGaps()) {
                    Dialogs.showMessageDialog(
                            "Sorry, but you can't edit " + name.toLowerCase() + " when hiding gaps in the alignment reference sequence. " + SequenceViewerQueryCentricControls.getHidingGapsNote(),
                            "Can't Edit " + name);

                    return;
                }

                if (viewer.referenceSequence.hasReference() && viewer.referenceSequence.getReferenceIndex() == sequenceIndex) {
                    if (!viewer.editing.confirmFieldEditable(false, false, false, true, true, false, false, true, false)) {
                        return;
                    }
                } else {
                    if (!viewer.editing.confirmEditable(false)) {
                        return;
                    }
                }

                Object value = viewer.sequenceNames.getFieldValue(sequenceIndex, displayedField);
                // A missing value is edited as an empty string.
                String nameString = value == null ? "" : value.toString();

                String newName = promptForFieldEdit(name + ": ", nameString, "Edit " + name, viewer.getDisplayComponent(), isName);
                // The prompt trims its result, so an all-space name is also rejected.
                if(isName && "".equals(newName)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                if(newName == null || nameString.equals(newName)) {
                    return;
                }
                // Duplicate names are checked only in alignments whose sequence tree is expanded.
                if(isName && viewer.isAlignment() && viewer.sequenceTree.isExpanded()) {
                    for (int i = 0; i < viewer.getSequenceCount(); i++) {
                        if(i != sequenceIndex && viewer.sequenceNames.getSequenceName(i).equals(newName)) {
                            Dialogs.showMessageDialog("There is already a sequence in this alignment called " + newName);
                            return;
                        }
                    }
                }
                viewer.editing.setAnnotationQualifier(sequenceIndex, displayedField.getName(), newName);
            }
        };

        // Shares the F2 or Alt+F2 shortcut of the static options.
        changeNameAction.setShortcutKey((isName ? editNameOption : editDescriptionOption).getShortcut());
        changeNameAction.setInPopupMenu(true);

        // Starts from the descriptor: editable and string-valued; plain single sequences keep this
        // result.
        boolean isEnabled = displayedField.getDescriptor().isEditable() &&
                displayedField.getDescriptor().getValueType() == String.class;
        if (isEnabled) {
            if(viewer.isAlignment()) {
                SequenceAlignmentDocument alignment = viewer.getAlignmentDocument2();
                if(isName) {
                    isEnabled = alignment.canSetSequenceNames() && alignment.isEditable();
                } else {
                    // Alignments ask the document, using the view index for field values.
                    isEnabled = alignment.canSetFieldValue(viewer.toViewIndex(sequenceIndex), displayedField.getDescriptor());
                }
            } else if(viewer.isSequenceList(sequenceIndex)) {
                // Sequence lists must be extended editable lists; immutable sequences are then
                // always editable, otherwise names need Renamable and other fields
                // AbstractPluginDocument.
                if(!ExtendedEditableSequenceListDocument.class.isAssignableFrom(viewer.getDocumentAt(sequenceIndex, false, false).getDocumentClass())) {
                    isEnabled = false;
                } else {
                    SequenceDocument sequence = viewer.getOriginalSequence(sequenceIndex);
                    if(sequence instanceof ImmutableSequence) {
                        isEnabled = true;
                    } else if(isName) {
                        isEnabled = sequence instanceof Renamable;
                    } else {
                        isEnabled = sequence instanceof AbstractPluginDocument;
                    }
                }
            }
        }
        changeNameAction.setEnabled(isEnabled);
        return changeNameAction;
    }

    private GeneiousAction createCopyFieldAction(final int sequenceIndex, final SequenceViewerNames.NameField displayedField) {
        final String label = displayedField.getLabel();

        return new GeneiousAction("Copy " + label, "") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Object value = viewer.sequenceNames.getFieldValue(sequenceIndex, displayedField);
                // A null value leaves the clipboard unchanged.
                if(value != null) {
                    Utils.copyToClipboard(value.toString());
                }
            }
        };
    }

    public boolean isPopupShowing() {
        // False before any popup has been built.
        return popupMenu != null && popupMenu.isShowing();
    }


    // </editor-fold>

    private GeneiousAction.ToggleAction getCircularizeAction() {
        // Created once; isSelected is forced false so it acts as a button, and its name and icon
        // show the change it will make.
        if (circularToggle == null) {
            circularToggle = new GeneiousAction.ToggleAction(circularSequencesOption) {
                public void actionToggled(ActionEvent e, boolean currentlySelected) {
                        if (!viewer.editing.confirmEditingEnabled(false)) {
                            return;
                        }
                    // The new state is the opposite of row 0's current state.
                    final boolean circular = !viewer.sequenceVisibility.isCircular(0);
                    // Overhangs at either end block circularizing but not linearizing.
                    if (hasOverhangAtEnds() && circular) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use Tools -> Cloning -> Ligate Sequences to ligate the ends of this sequence.",
                                "Sequence Has Overhangs", viewer.canvas, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    if(!viewer.editing.confirmFieldEditable(false, true, false, false, false, false, false, true, false)) {
                        return;
                    }
                    int seqCount = viewer.getSequenceCount();
                    // Asks before circularizing several sequences, with an extra warning from
                    // 100,000 sequences up.
                    if (circular && seqCount > 1) {
                        String extra = "";
                        if (seqCount >= 100000) {
                            extra = "<br><br><b>Warning: On " + StringUtilities.commaFormat(seqCount) + " sequences, this is probably not the correct thing to do and is likely to cause performance issues.</b>";
                        }
                        String question = "<html>" +
                                "Are you sure you want to set " +
                                (seqCount == 2 ? "both" : "all") + " of these " + StringUtilities.commaFormat(seqCount) + " sequences as circular?<br><br>" +
                                "In other words, are you are sure that the end point of each sequence loops back and touches the start point of that sequence?" + extra + "</html>";
                        String makeCircular = "Make All Circular";
                        String cancel = "Cancel";
                        Dialogs.DialogOptions confirmCircular = new Dialogs.DialogOptions(new String[] {makeCircular, cancel}, "Make Circular?");
                        confirmCircular.setCancelButton(cancel);
                        confirmCircular.setDefaultButton(makeCircular);
                        if (!makeCircular.equals(Dialogs.showDialog(confirmCircular, question))) {
                            return;
                        }
                    }
                    viewer.editing.setSequenceFlag(-1, circular);
                    String circularizeAction = circular ? "Linearize" : "Circularize";
                    // The label then offers the reverse change, so after circularizing it reads
                    // "Linearize".
                    circularToggle.setName(circularizeAction + " Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
                    circularToggle.setIcons(circular ? StandardIcons.linear.getIcons() : StandardIcons.circular.getIcons());
                }

                @Override
                public boolean isSelected() {
                    return false;
                }

            };
            // Initial name and icon follow row 0's current state.
            boolean circular = viewer.sequenceVisibility.isCircular(0);
            String circularizeAction = circular ? "Linearize" : "Circularize";
            circularToggle.setName(circularizeAction + " Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
            circularToggle.setIcons((circular ? StandardIcons.linear.getIcons() : StandardIcons.circular.getIcons()));
        }
        return circularToggle;
    }

    /**
     * Checks row 0's overhang annotations for one touching 1-based position 1 or the last
     * position.
     */
    private boolean hasOverhangAtEnds() {
        SequenceDocument sequence = viewer.getOriginalSequence(0);
        int seqLen = sequence.getSequenceLength();
        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(sequence, "overhang", false);
        for (SequenceAnnotation overhang : overhangs) {
            for (SequenceAnnotationInterval interval : overhang.getIntervals()) {
                if (interval.getMinimumIndex() == 1 || interval.getMaximumIndex() == seqLen) {
                    return true;
                }
            }
        }
        return false;
    }

    private GeneiousAction.ToggleAction getFreeEndGapsToggle() {
        if (freeEndGapsToggle == null) {
            // Toggling passes the negated current free end gaps state to removeBasesAtEnds; the
            // selected state is synced here and in updateToggles.
            freeEndGapsToggle = new GeneiousAction.ToggleAction(freeEndGapsOption) {

                @Override
                public void actionToggled(ActionEvent e, boolean currentState) {
                    if(!viewer.editing.confirmEditingEnabled(false)) {
                        return;
                    }
                    viewer.editing.removeBasesAtEnds(!viewer.editing.isFreeEndGaps());
                }
            };
            freeEndGapsToggle.setSelected(viewer.editing.isFreeEndGaps());
        }

        return freeEndGapsToggle;
    }

    /**
     * Schedules an update of the action states.
     */
    public void scheduleRefresh() {
        // Queues updateActionStates on the viewer's refresh scheduler.
        viewer.refreshScheduler.schedule(refreshRunnable);
    }

    /**
     * All or nothing: one uneditable annotation of the type shows a message and yields an empty
     * list.
     */
    public List<SequenceAnnotationWrapper> getEditableAnnotations(String type) {
        List<SequenceAnnotationWrapper> annotations = viewer.annotationsManager.getAnnotationsOfType(type, false);
        //If any are uneditable, we can't edit any.  Display message and return emptyList
        for (SequenceAnnotationWrapper annotation : annotations) {
            if (!annotation.isEditable()) {
                Dialogs.showMessageDialog("At least one " + type + " annotation is not editable.");
                return Collections.emptyList();
            }
        }
        return annotations;
    }

    /**
     * Returns the list of selected annotations if they are all editable, else emptyList
     *
     * @return list of selected annotations
     */
    List<SequenceAnnotationWrapper> getSelectedEditableAnnotations() {
        // An empty selection also yields an empty list, which callers read as not editable.
        List<SequenceAnnotationWrapper> wrappers = viewer.selectionManager.getSelectedWrappers();
        //all must be editable
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (!wrapper.isEditable()) {
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    private List<SequenceAnnotationWrapper> getDeletableAnnotations() {
        // All or nothing: any selected annotation with a generator id yields an empty list.
        List<SequenceAnnotationWrapper> wrappers = viewer.selectionManager.getSelectedWrappers();
        //not deletable if any have a generator id
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (wrapper.hasGeneratorId()) {
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    private SequenceAnnotationWrapper getSingleSelectedAnnotation() {
        // The hovered annotation is returned when null or copyable; otherwise null.
        SequenceAnnotationWrapper annotation = viewer.selectionManager.getHoverAnnotationWrapper();
        if(annotation == null || AnnotationCopyOperation.isCopyableType(annotation.getType())) {
            return annotation;
        }
        return null;
    }

    private List<SequenceAnnotationWrapper> getSelectedAnnotationsOfKnownType() {
        // All or nothing: one non-copyable type yields an empty list.
        List<SequenceAnnotationWrapper> wrappers = viewer.selectionManager.getSelectedWrappers();
        for (SequenceAnnotationWrapper wrapper : wrappers) {
            if (!AnnotationCopyOperation.isCopyableType(wrapper.getType())) {
                return Collections.emptyList();
            }
        }
        return wrappers;
    }

    public void updateActionStates() {
        // Skipped once the viewer is disposed, since every state reads from it.
        if(viewer.isDisposed()) return;
        // enable/disable actions based on selection state

        // Annotation
        final SequenceAnnotationWrapper singlePickedAnnotation = selectionState.getSelectedAnnotation();
        boolean isAnnotationPickedFlag = singlePickedAnnotation != null;

        // Adding annotations and trimming need edit mode and an allowed selection.
        boolean canAddAnnotation = viewer.editing.isEditing() && selectionState.isSelectionAllowed(false);
        commonActions.alwaysEnabledAction.setEnabled(true);
        commonActions.copySequenceAction.setEnabled(selectionState.hasContiguousSelection());
        commonActions.saveAction.setEnabled(viewer.editing.hasPendingEdits());
        commonActions.cutAction.setEnabled(selectionState.hasContiguousSelection());
        commonActions.trimAction.setEnabled(canAddAnnotation);
        commonActions.insertAction.setEnabled(selectionState.isSelectionAllowed(false));
        copyPropertiesAction.setEnabled(isAnnotationPickedFlag);
        editAnnotationAction.setEnabled(singlePickedAnnotation != null && !singlePickedAnnotation.hasGeneratorId());
        deleteAnnotationAction.setEnabled(singlePickedAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(isAnnotationPickedFlag);
        commonActions.undoOption.setEnabled(viewer.editing.canUndo());
        commonActions.redoOption.setEnabled(viewer.editing.canRedo());

        commonActions.refreshMenuStates();

        // Edit annotation is enabled when adding is allowed or all selected are editable; its name
        // is not changed while the viewer is busy.
        boolean annotationEditable = !viewer.isDedicatedAnnotationsTable() && selectionState.isSelectionAllowed(true);
        List<SequenceAnnotationWrapper> editableAnnotations = getSelectedEditableAnnotations();
        boolean selectionEditable = !editableAnnotations.isEmpty();
        commonActions.annotationEditAction.setEnabled(annotationEditable || selectionEditable);
        if(commonActions.annotationEditAction.isEnabled()) {
            if(!viewer.sequenceViewer.isBusy()) {
                commonActions.annotationEditAction.setName(selectionEditable || viewer.isDedicatedAnnotationsTable() ?
                        "Edit Annotation" + (editableAnnotations.size() > 1 ? "s" : "") : "Add Annotation");
            }
            commonActions.annotationEditAction.setIcons(selectionEditable ? editAnnotationIcon : addAnnotationIcon);
        } else if(!viewer.sequenceViewer.isBusy()) {
            commonActions.annotationEditAction.setName((viewer.isDedicatedAnnotationsTable() ?
                    SequenceViewerCommonActionsProvider.annotationTableAction :
                    SequenceViewerCommonActionsProvider.addAnnotationOption).getName());
        }
        
        // Undo and redo actions follow the selection state's history, while the undo and redo
        // options above follow editing.
        commonActions.undoAction.setEnabled(viewer.selectionState.canUndo());
        commonActions.redoAction.setEnabled(viewer.selectionState.canRedo());
        commonActions.pasteAction.setEnabled(viewer.isNucleotide());
        commonActions.clearAction.setEnabled(viewer.isNucleotide());
        commonActions.clearAction.setEnabled(viewer.isNucleotide());

        convertRnaDnaAction.setEnabled(viewer.isNucleotide());
        // Numbering changes only on a single editable non-list sequence.
        changeNumberingAction.setEnabled(canEditSingleSequence());
        
        goToNextAgreement.setEnabled(viewer.isAlignment());
        goToPreviousAgreement.setEnabled(viewer.isAlignment());
        goToNextDisagreement.setEnabled(viewer.isAlignment());
        goToPreviousDisagreement.setEnabled(viewer.isAlignment());
        goToNextGap.setEnabled(viewer.isAlignment());
        goToPreviousGap.setEnabled(viewer.isAlignment());
        goToNextDifference.setEnabled(viewer.isAlignment());
        goToPreviousDifference.setEnabled(viewer.isAlignment());
        goToNextConsensusDifference.setEnabled(viewer.isAlignment());
        goToPreviousConsensusDifference.setEnabled(viewer.isAlignment());

        viewer.controls.annotationOptions.refresh();

        // Inspect and view need a nucleotide document with one selected row.
        commonActions.inspectAction.setEnabled(viewer.isNucleotide() && viewer.selectionManager.getSelectionHull().getLength()==1);
        commonActions.viewAction.setEnabled(viewer.isNucleotide() && viewer.selectionManager.getSelectionHull().getLength()==1);
    }

    /**
     * Whether the user is currently viewing a single document that is an editable sequence document
     * @return true if the current document can be edited
     */
    private boolean canEditSingleSequence() {
        return !viewer.isAlignment() && viewer.getSequenceCount() == 1 && !viewer.isSequenceList(0) && viewer.getOriginalSequence(0) instanceof EditableSequenceDocument;
    }

    /**
     * Built once and cached. It gathers generator actions and document operations that belong in
     * the Annotate and Predict menu, adds that menu's dividers and sorts them into main-menu
     * order; it also sets generatorActions.
     */
    private GeneiousAction getAnnotateAndPredictMenu() {
        if(annotateAndPredictMenu != null) {
            return annotateAndPredictMenu;
        }

        List actions = new ArrayList();
        generatorActions = annotationGenerators.createGeneratorActions();
        for (SequenceViewerAnnotationGenerators.GeneratorAction generatorAction : generatorActions) {
            if(generatorAction.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                actions.add(generatorAction);
            }
        }

        // add operations
        List<DocumentOperation> operations = (List<DocumentOperation>)PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : operations) {
            final GeneiousActionOptions options = operation.getActionOptions();
            if(options.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                final DocumentOperation documentOperation = operation;
                GeneiousAction action = new GeneiousAction(options) {

                    public void actionPerformed(ActionEvent e) {
                        runDocumentOperation(options, documentOperation);
                    }
                };

                // Operation enabled states are computed against the documents at build time only,
                // because the submenu is cached.
                boolean enabled = DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(viewer.getDocuments()));
                action.setEnabled(enabled);
                actions.add(action);
            }
        }

        actions.addAll(GeneiousActionOptions.MainMenu.AnnotateAndPredict.getDividers());

        actions = GeneiousAction.getActionsInMainMenuOrder(actions);
        annotateAndPredictMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions(GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString(),
                null, IconUtilities.getIcons("annotatePredict16.png", "annotatePredict32.png")), actions) {
            @Override
            public void actionPerformed(ActionEvent e) {
                super.actionPerformed(e);
            }
        };
        return annotateAndPredictMenu;
    }

    /**
     * Returns true to continue the operation. Save continues unless the save action is still
     * enabled afterwards, which counts as failure and asks whether to continue anyway; Don't Save
     * continues; anything else stops.
     */
    private boolean confirmUnsavedChanges(AnnotatedPluginDocument[] selectedDocuments) {
        Object chosenOption = null;

        // Mac puts Cancel in the middle; other platforms put it last.
        String[] radioOptions = SystemUtilities.isMac() ? new String[] {saveLabel, cancelLabel, dontSaveLabel} : new String[] {saveLabel,  dontSaveLabel, cancelLabel};
        String question = "There are currently unsaved changes to " + (selectedDocuments.length >1 ? "these documents" : "this document") + ". Do you want to save those changes so that they apply to this operation?";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(radioOptions, "Unsaved changes", null, Dialogs.DialogIcon.INFORMATION);
        options.setCancelButton(cancelLabel);
        chosenOption = Dialogs.showDialog(options, question);

        if (chosenOption.equals(saveLabel)) {
            commonActions.saveAction.actionPerformed(null);
            if(commonActions.saveAction.isEnabled()) {
                // Saving failed
                if(Dialogs.showYesNoDialog("Changes could not be saved. Do you want to perform the operation " +
                        "anyway without the changes?", " Changes could not be saved", null,
                        Dialogs.DialogIcon.WARNING)) {
                    return true;
                }else {
                    return false;
                }
            }

            return true;

        } else if (chosenOption.equals(dontSaveLabel)) {
            return true;
        }

        return false;
    }

    /**
     * Offers to save pending edits first, then runs the operation on a new thread with the
     * viewer's documents and selection.
     */
    private void runDocumentOperation(GeneiousActionOptions options, final DocumentOperation operation) {
        final String operationName = options.getName();
        final AnnotatedPluginDocument[] selectedDocuments = viewer.getDocuments();

        if (commonActions.saveAction.isEnabled()) {
            if (!confirmUnsavedChanges(selectedDocuments)) {
                return;
                }
        }

        new Thread(
            new Runnable() {
                public void run() {
                    SequenceSelection sequenceSelection = viewer.selectionState.getSequenceSelection();
                    if (sequenceSelection == null) {
                        // A missing selection is replaced by an empty one.
                        sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                    }
                    OperationRunner.getInstance().runOperation(operation, java.util.Arrays.asList(selectedDocuments), sequenceSelection, operationName, viewer.completionCallback);
                }
            }).start();
    }

    /**
     * Built once and cached; keeps generator actions from the primer design plugin package whose
     * parent options are named "Primers", in popup order. Also reassigns generatorActions.
     */
    public GeneiousAction getPrimerDesignMenu() {
        if(primerDesignMenu != null) {
            return primerDesignMenu;
        }

        List actions = new ArrayList();
        generatorActions = annotationGenerators.createGeneratorActions();
        for (SequenceViewerAnnotationGenerators.GeneratorAction generatorAction : generatorActions) {
            if(!generatorAction.getGeneratorClassName().contains("com.nordedex.plugins.primerDesign")) {
                continue;
            }
            if(generatorAction.getOptions().getParentOptions() == null || !generatorAction.getOptions().getParentOptions().getName().equals("Primers")) {
                continue;
            }
            actions.add(generatorAction);
        }

        actions = GeneiousAction.getActionsInPopupMenuOrder(actions);
        primerDesignMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Primer Design", null,
               StandardIcons.primers.getIcons()), actions);
        return primerDesignMenu;
    }

    /**
     * Syncs the cached toggles and generator actions with the viewer; toggles not yet created are
     * skipped.
     */
    public void updateToggles() {
        if(circularToggle != null) {
            circularToggle.setSelected(viewer.sequenceVisibility.isCircular(0));
        }

        if(generatorActions != null) {
            for (SequenceViewerAnnotationGenerators.GeneratorAction generatorAction : generatorActions) {
                generatorAction.checkEnabled();
            }
        }

        if (freeEndGapsToggle != null) {
            freeEndGapsToggle.setSelected(viewer.editing.isFreeEndGaps());
        }
    }

    public GeneiousAction.ToggleAction getAllowEditingToggle() {
        return allowEditingToggle;
    }

    /**
     * For names ending " (reversed)" the text before the suffix is preselected, so "seqA
     * (reversed)" selects "seqA". Returns the trimmed value, or null on cancel.
     */
    private static String promptForFieldEdit(String fieldLabel, String currentValue, String dialogTitle, JComponent component, boolean isName) {
        final Options options = new Options(SequenceViewerActions.class);
        final Options.StringOption field = options.addStringOption("fieldToEditStringOption", fieldLabel, currentValue);
        if (isName && currentValue.endsWith(" (reversed)")) {
            ((JTextField) field.getComponent()).putClientProperty("Dialogs.dontInitiallyFocus", true);
            SwingUtilities.invokeLater(() -> {
                ((JTextField) field.getComponent()).requestFocusInWindow();
                ((JTextField) field.getComponent()).setSelectionStart(0);
                ((JTextField) field.getComponent()).setSelectionEnd(currentValue.length() - (" (reversed)".length()));
            });
        }
        if(Dialogs.showOptionsDialog(options, dialogTitle, false, component)) {
            return ((String) field.getValue()).trim();
        }
        return null;
    }

    public GeneiousAction getExportGraphsAction() {
        return exportGraphsAction;
    }

    /**
     * Switches context menu mode on or off
     *
     * In context menu mode the popup menu will contain simple view actions such as zoom
     *
     * @param contextMenuMode whether to apply context menu mode
     */
    public void setContextMenuMode(boolean contextMenuMode) {
        // Read by showPopupMenu on its next call.
        this.contextMenuMode = contextMenuMode;
    }
}
