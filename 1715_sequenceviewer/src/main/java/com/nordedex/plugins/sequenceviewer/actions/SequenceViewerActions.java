/*
 * Builds and drives the sequence viewer's user actions: the toolbar and main-menu action lists
 * handed out through an ActionProvider, the right-click popup menu, and the handlers behind them,
 * most of which delegate to the SequenceViewerManager and SelectionFilter given to the
 * constructor. The copy handlers turn the current selection or the selected annotations into
 * intervals, extract or translate them with SequenceExtractionUtilities, and put the result on the
 * clipboard through ClipboardHelper. Copy Translation runs as a pipeline: pick intervals, move
 * them onto the chosen reading frame (alignIntervalToFrame, alignIntervalToFrameWithGaps or the
 * frameshift-aware collectFrameIntervals), reject selections shorter than a codon, settle the
 * start codon, then extract. Submenus and toggles are built lazily and cached, and
 * updateMenuState, called directly or scheduled through refresh(), recomputes enabled states from
 * the selection and the editing state.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.privateapi.ClipboardHelper;
import com.nordedex.geneious.common.privateapi.ClipboardHelper.ClipboardContents;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerExtensions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerZoom;
import com.nordedex.plugins.sequenceviewer.graphics.AnnotationSequenceHelper;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroups;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationMenuBuilder;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationGenerators;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerTranslationOptions;
import com.nordedex.plugins.sequenceviewer.editing.EditRevertUtilities;
import com.nordedex.plugins.sequenceviewer.editing.ReadPositioning;
import com.nordedex.plugins.sequenceviewer.editing.ReferenceSequenceAction;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.SelectionExtractor;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionHelper;
import com.nordedex.plugins.sequenceviewer.rendering.HighlightRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionFilter;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.AnnotationQualifiers;
import com.nordedex.utilities.GeneticCodeOption;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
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
 * Toolbar, menu and popup menu actions of the sequence viewer.
 */
public final class SequenceViewerActions {
    /**
     * Built in the constructor from the same viewer manager and selection filter that the rest of
     * this class uses; being final, it stays the same object for the lifetime of these actions.
     */
    public final SelectionExtractor selectionHelper;
    private SequenceViewerManager viewerManager;
    private SelectionFilter selectionModel;
    /**
     * Source of the generator actions that fill both the Annotate & Predict and the Primer Design
     * submenus; getGeneratorActions is called again each time one of those submenus is first
     * built.
     */
    public SequenceViewerAnnotationGenerators annotationGenerators;
    /**
     * Read by getOtherActions to decide whether the Primer Design submenu is offered;
     * setMenuEnabled only changes it, and notifies listeners, when the value really differs.
     */
    private boolean menuEnabled = false;
    /**
     * Stays null until getAnnotateAndPredictMenu or getPrimerDesignMenu runs, and each of those
     * replaces it with a fresh list; getExternalActions and updateToggles skip it while it is
     * null.
     */
    private List<SequenceViewerAnnotationGenerators.GeneratorAction> generatorActions;
    /**
     * Ten alignment navigation actions built in the constructor from five flags: the first flag is
     * true only for the Previous variants, and each of the other four flags is set for exactly one
     * next/previous pair while the plain pair sets none. updateMenuState enables all ten only when
     * the viewer shows an alignment.
     */
    private GeneiousAction goToNextAgreement;
    private GeneiousAction goToPreviousAgreement;
    private GeneiousAction goToNextAgreementGapped;
    private GeneiousAction goToPreviousAgreementGapped;
    private GeneiousAction goToNextAgreementEnds;
    private GeneiousAction goToPreviousAgreementEnds;
    private GeneiousAction goToNextAgreementRange;
    private GeneiousAction goToPreviousAgreementRange;
    private GeneiousAction goToNextAgreementAmbiguous;
    private GeneiousAction goToPreviousAgreementAmbiguous;
    private GeneiousAction convertRnaDnaAction;
    private GeneiousAction changeNumberingAction;
    private GeneiousAction goToResidueAction;
    private GeneiousAction exportGraphsAction;
    /**
     * Shared icon sets; the add and edit sets are also swapped onto the common annotation action
     * by updateMenuState depending on whether editable annotations are selected.
     */
    public static final Icons annotationIcons =
            IconUtilities.getIcons("annotation16.png", "annotation24.png", "annotation32.png", "annotation48.png",
                    "annotation64.png");
    public static final Icons addAnnotationIcons = IconUtilities.getIcons("addAnnotation16.png", "addAnnotation32.png");
    private static final Icons editAnnotationIcons = IconUtilities.getIcons("editAnnotation16.png", "editAnnotation32.png");
    /**
     * When true, showPopupMenu offers only the five zoom actions and returns before any selection
     * change or copy/edit items are built.
     */
    private boolean restrictedPopup = false;

    /**
     * Pro-only options shared by the toolbar toggle and, through the copy made in
     * getExternalActions, by the menu toggle without an icon.
     */
    public static final GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing", "Allow editing the sequences or alignment", StandardIcons.edit.getIcons()).setProOnly(true);

    /**
     * Menu mask plus '=' or '-' zooms one step; adding Alt to the same keys jumps to 100% or to
     * the full view, matching the true/false argument the zoom actions pass.
     */
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomIn100Options = new GeneiousActionOptions("Zoom in to 100%").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomOutFullOptions = new GeneiousActionOptions("Zoom out to full view").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");

    /**
     * Placed in the Sequence main menu at position 0.31 and in the popup at 0.83; the toggle
     * itself is created lazily by getCircularSequencesToggle.
     */
    public static final GeneiousActionOptions circularSequencesOptions = new GeneiousActionOptions("Circular Sequences", "Sets whether the selected sequences are circular.",
            IconUtilities.getIcons("circular16.png", "circular24.png", "circular32.png", "circular48.png", "circular64.png"))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.31).setInPopupMenu(true, 0.83);

    /**
     * Offered only for alignments that are not contigs, as chosen in getExternalActions; the
     * toggle is created lazily by getFreeEndGapsToggle.
     */
    public static final GeneiousActionOptions freeEndGapsOptions = new GeneiousActionOptions("Free End Gaps Alignment", "Whether or not this alignment is considered to have free end gaps. " +
            "Free end gaps are not rendered and do not contribute towards statistics nor the similarity graph.",
            IconUtilities.getIcons("freeEndGaps16.png", "freeEndGaps24.png", "freeEndGaps32.png", "freeEndGaps48.png", "freeEndGaps64.png"))
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32).setInPopupMenu(true, 0.86);

    private static final int f2KeyCode = 113;   //F2
    /**
     * Name editing uses plain F2 and description editing uses Alt+F2; createEditFieldAction copies
     * these shortcuts onto the per-row edit actions it builds.
     */
    public static final GeneiousActionOptions editNameOptions = new GeneiousActionOptions("Edit Name In Sequence/Alignment View...", "Edit the name of the selected sequence", StandardIcons.addNote.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(f2KeyCode, 0));
    public static final GeneiousActionOptions editDescriptionOptions = new GeneiousActionOptions("Edit Description (or other displayed field) in Sequence/Alignment View...", "Edit the value of the field displayed next to the sequence name of the selected sequence", StandardIcons.addNote.getIcons()).setShortcutKey(KeyStroke.getKeyStroke(f2KeyCode, KeyEvent.ALT_MASK));

    /**
     * HTML header placed in front of Copy Translation error text; callers add the surrounding html
     * tags themselves.
     */
    private static final String copyTranslationErrorPrefix = "<b>Can't <i>Copy Translation</i></b><br><br>";
    private static final String bothEndsLabel = "both ends";
    private static final String fivePrimeEndLabel = "the 5' end";
    private static final String threePrimeEndLabel = "the 3' end";
    private static final String selectionNotInFrameTitle = "Selection Not In Frame";
    /**
     * Ends mid-sentence on purpose: showSelectionNotInFrameWarning appends one of the three end
     * labels above and then closes the html tag.
     */
    private static final String selectionNotInFrameMessage = "<html><b>Selection will be truncated to match translation frame.</b><br><br>Copy Translation uses the translation Frame selected in the Display panel on the right.  Your selection does not match the chosen reading frame and will be truncated on ";
    /**
     * Both strings are used as OptionValue names in chooseMultipleAnnotationOutput;
     * copyTranslation compares the returned name with createListOption and treats any other
     * non-null answer as concatenation.
     */
    private static final String concatenateAnnotationsLabel = "concatenate annotations";
    private static final String createListOption = "create list from annotations";


    /**
     * Assigned once by createActionProvider at the end of the constructor and returned unchanged
     * by getActionProvider.
     */
    private ActionProvider actionProvider;

    public SequenceViewerCommonActionsProvider commonActions;
    /**
     * Popup-menu variant that always asks for the reverse complement; the same handler with false
     * is used for a plain copy.
     */
    private GeneiousAction copyReverseComplementAction = new GeneiousAction("Copy Reverse Complement") {
        public void actionPerformed(ActionEvent e) {
            copyReverseComplement(true);
        }
    };

    private GeneiousAction copyTranslationAction = new GeneiousAction("Copy Translation") {
        public void actionPerformed(ActionEvent e) {
            copyTranslation();
        }
    };

    /**
     * Copies the text form of the current selection; showPopupMenu rewrites its label to name the
     * residue type and to use the plural when several sequences are selected.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        public void actionPerformed(ActionEvent e) {
            Utils.copyToClipboard(selectionModel.getSelectionAsText(true, true));
        }
    };

    /**
     * Reads its own selected state rather than newState; setEditingEnabled may untick it again
     * when editing cannot start, so the toggle ends up showing the real editing state.
     */
    private GeneiousAction.ToggleAction allowEditingToggle = new GeneiousAction.ToggleAction(allowEditingOptions) {
        public void actionToggled(ActionEvent e, boolean newState) {
            setEditingEnabled(allowEditingToggle.isSelected());
        }
    };

    /**
     * The annotation actions are Pro only; their enabled states are set in updateMenuState and set
     * again, with stricter all-selected checks, each time the popup menu is built.
     */
    private NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcons).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewerManager.annotationEditor.editAnnotations(viewerManager.selection.getSelectedAnnotations());
        }
    };

    private NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcons).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            // Holding Shift when the action fires passes true to addAnnotation, as detected by
            // isShiftDown from the event modifiers.
            viewerManager.annotationEditor.addAnnotation(isShiftDown(e));
        }
    };

    private NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewerManager.editing.deleteAnnotations(SequenceViewerEditing.DeleteAnnotationAction.DeleteAnnotationOnly);
        }
    };

    private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        public void actionDone(ActionEvent e) {
            viewerManager.editing.deleteAnnotationsOfSelectedType();
        }
    };

    private GeneiousAction zoomInAction = new GeneiousAction(zoomInOptions) {
        public void actionPerformed(ActionEvent e) {
            // false zooms by one step; the 100% and full-view actions below pass true to the same
            // two methods.
            viewerManager.zoom.zoomIn(false);
        }
    };
    private GeneiousAction zoomOutAction = new GeneiousAction(zoomOutOptions) {
        public void actionPerformed(ActionEvent e) {
            viewerManager.zoom.zoomOut(false);
        }
    };
    private GeneiousAction zoomIn100Action = new GeneiousAction(zoomIn100Options) {
        public void actionPerformed(ActionEvent e) {
            viewerManager.zoom.zoomIn(true);
        }
    };
    private GeneiousAction zoomOutFullAction = new GeneiousAction(zoomOutFullOptions) {
        public void actionPerformed(ActionEvent e) {
            viewerManager.zoom.zoomOut(true);
        }
    };
    /**
     * Public so other viewer code can trigger it; AllowedZoom.ANY places no limit on the zoom
     * level chosen for the selection.
     */
    public GeneiousAction zoomToSelectionAction = new GeneiousAction(zoomToSelectionOptions) {
        public void actionPerformed(ActionEvent e) {
            viewerManager.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
        }
    };
    private GeneiousAction editNameAction = new GeneiousAction(editNameOptions) {
        public void actionPerformed(ActionEvent e) {
            // Both edit actions go through editNameField, which picks the target row; the
            // description variant edits whichever field is currently chosen as the displayed field
            // in the name options.
            editNameField(viewerManager.names.getNameField(), e);
        }
    };
    private GeneiousAction editDescriptionAction = new GeneiousAction(editDescriptionOptions) {
        public void actionPerformed(ActionEvent e) {
            editNameField((SequenceViewerNames.NameField)viewerManager.controls.nameOptions.displayedFieldOption.getValue(), e);
        }
    };
    private Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Enabled only while an annotation is selected, as set in updateMenuState.
            Utils.copyToClipboard(selectionModel.getSelectedAnnotationProperties());
        }
    };
    private GeneiousAction revertEditAction = new GeneiousAction("Revert Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Its name and enabled state are reset in showPopupMenu from the number of revertable
            // edits, so the label and availability match the selection at menu time.
            EditRevertUtilities.revertSelectedEdits(viewerManager, true);
        }
    };

    /**
     * The most recent popup shown, kept only so isPopupShowing can report whether it is still on
     * screen.
     */
    private JPopupMenu popupMenu = null;
    private static final Icons leftPairIcon = IconUtilities.getIcons("leftPair.png");
    /**
     * Both toggles are created on first use by their getters, and updateToggles resynchronises
     * them only once they exist.
     */
    private GeneiousAction.ToggleAction circularSequencesToggle = null;
    private GeneiousAction.ToggleAction freeEndGapsToggle = null;

    /**
     * Scheduled through the viewer's refresh scheduler by refresh(), rather than calling
     * updateMenuState straight away, so repeated refresh requests go through that scheduler.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            updateMenuState();
        }
    };
    /**
     * Built once by getAnnotateAndPredictMenu and then reused, so its contents and enabled states
     * reflect the first time it was requested.
     */
    private GeneiousAction.SubMenu annotateAndPredictMenu = null;

    /**
     * Button labels for confirmUnsavedChanges, which orders them differently on macOS and compares
     * the returned answer with these same strings.
     */
    private static final String saveLabel = "Save";
    private static final String cancelLabel = "Cancel";
    private static final String dontSaveLabel = "Don't Save";
    private GeneiousAction.SubMenu primerDesignMenu = null;

    /**
     * Order matters: viewerManager must be assigned before SequenceViewerAnnotationGenerators is
     * built, since it reads that field, and createActionProvider runs last so every action it
     * lists already exists. The anonymous action fields above are created before this body runs,
     * but they only touch viewerManager and selectionModel when fired, so the nulls at that point
     * do no harm.
     */
    public SequenceViewerActions(SequenceViewerManager sequenceViewerManager, SelectionFilter selectionModel, SequenceViewerCommonActionsProvider commonActions) {

        this.commonActions = commonActions;

        selectionHelper = new SelectionExtractor(sequenceViewerManager, selectionModel);

        this.viewerManager = sequenceViewerManager;
        this.selectionModel = selectionModel;

        annotationGenerators = new SequenceViewerAnnotationGenerators(viewerManager);


        goToNextAgreement = new GoToNextAgreement(viewerManager, false, false, false, false, false);
        goToPreviousAgreement = new GoToNextAgreement(viewerManager, true, false, false, false, false);
        goToNextAgreementGapped = new GoToNextAgreement(viewerManager, false, true, false, false, false);
        goToPreviousAgreementGapped = new GoToNextAgreement(viewerManager, true, true, false, false, false);
        goToNextAgreementEnds = new GoToNextAgreement(viewerManager, false, false, true, false, false);
        goToPreviousAgreementEnds = new GoToNextAgreement(viewerManager, true, false, true, false, false);
        goToNextAgreementRange = new GoToNextAgreement(viewerManager, false, false, false, true, false);
        goToPreviousAgreementRange = new GoToNextAgreement(viewerManager, true, false, false, true, false);
        goToNextAgreementAmbiguous = new GoToNextAgreement(viewerManager, false, false, false, false, true);
        goToPreviousAgreementAmbiguous = new GoToNextAgreement(viewerManager, true, false, false, false, true);
        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(viewerManager);
        changeNumberingAction = new ChangeNumberingAction(viewerManager);
        goToResidueAction = new GoToResidueAction(viewerManager);
        exportGraphsAction = new ExportGraphsAction(viewerManager);

        // Decides once, from whether the common provider is a sub-plugin, which ActionProvider
        // getActionProvider will hand out.
        createActionProvider(commonActions);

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
     * Returning early on an unchanged value avoids firing actionsChanged, which would make
     * listeners rebuild their action lists for nothing.
     */
    public void setMenuEnabled(boolean menuEnabled) {
        if(this.menuEnabled == menuEnabled) {
            return;
        }
        this.menuEnabled = menuEnabled;
        commonActions.actionsChanged.fire();
    }


    /**
     * A sub-plugin provider is used as it is; otherwise it is wrapped so the toolbar and external
     * action lists gain the viewer-specific actions. The inner providerHasActions check is
     * evaluated on every call rather than captured here.
     */
    private void createActionProvider(final SequenceViewerCommonActionsProvider provider) {
        if(provider.isSubPlugin()) {
            actionProvider = provider;
        } else {
            actionProvider = new ExtendedActionProvider(provider) {
                private boolean providerHasActions() {
                    return provider.isSubPlugin();
                }

                @Override
                public List<GeneiousAction> getOtherActions() {
                    // A raw list is used because it mixes plain actions, a toggle and submenus;
                    // dividers bracket the viewer's own block of toolbar items.
                    final List list = new ArrayList();
                    list.addAll(super.getOtherActions());
                    if (!providerHasActions()) {
                        list.add(new GeneiousAction.Divider());
                        list.add(allowEditingToggle);
                        // Building the Annotate & Predict submenu also fills generatorActions,
                        // which getExternalActions adds to the main menu afterwards.
                        list.add(getAnnotateAndPredictMenu());
                        // Primer Design appears only once setMenuEnabled(true) has been called and
                        // the sequences are nucleotide.
                        if(menuEnabled && viewerManager.isNucleotide()) {
                            list.add(getPrimerDesignMenu());
                        }
                        list.add(new GeneiousAction.Divider());
                        // Re-synchronising the toggle each time the list is requested keeps the
                        // toolbar button in step with editing changes made elsewhere.
                        allowEditingToggle.setSelected(viewerManager.editing.isEditingEnabled());
                    }
                    for (SequenceViewerExtensions.Extension extension : viewerManager.extensions.getActiveExtensions()) {
                        list.addAll(extension.getActionProvider().getToolbarActions());
                    }
                    // Called before the list is returned so the enabled states of the listed
                    // actions are current when the toolbar is built.
                    updateMenuState();
                    return list;
                }

                @Override
                public List<GeneiousAction> getExternalActions() {
                    List list = new ArrayList(super.getExternalActions());

                    if(!providerHasActions()) {
                        list.add(goToResidueAction);
                        list.add(exportGraphsAction);
                        // The label follows the residue type: "Go To Base..." for nucleotides and
                        // "Go To Residue..." otherwise.
                        goToResidueAction.setName("Go To " + (viewerManager.isNucleotide() ? "Base..." : "Residue..."));
                        list.add(goToNextAgreement);
                        list.add(goToPreviousAgreement);
                        list.add(goToNextAgreementGapped);
                        list.add(goToPreviousAgreementGapped);
                        list.add(goToNextAgreementEnds);
                        list.add(goToPreviousAgreementEnds);
                        list.add(goToNextAgreementRange);
                        list.add(goToPreviousAgreementRange);
                        list.add(goToNextAgreementAmbiguous);
                        list.add(goToPreviousAgreementAmbiguous);
                        list.add(provider.extractAction);
                        list.add(provider.translateAction);
                        list.add(provider.reverseComplementAction);
                        list.add(convertRnaDnaAction);
                        list.add(changeNumberingAction);
                        list.add(zoomInAction);
                        list.add(zoomOutAction);
                        list.add(zoomOutFullAction);
                        list.add(zoomIn100Action);
                        list.add(zoomToSelectionAction);
                        // generatorActions is null until one of the generator submenus has been
                        // built, in which case no generator actions are listed.
                        if (generatorActions != null) {
                            list.addAll(generatorActions);
                        }
                        // A separate, icon-less copy of the editing toggle kept out of the main
                        // toolbar; toggling it forwards the new state to the original toggle and
                        // runs that toggle's handler, so both show the same state. A new copy is
                        // made on every call.
                        GeneiousAction allowEditingNoIconToggle = new GeneiousAction.ToggleAction(allowEditingToggle) {
                            public void actionToggled(ActionEvent e, boolean newState) {
                                allowEditingToggle.setSelected(newState);
                                allowEditingToggle.actionToggled(e, newState);
                            }
                        }.setInMainToolbar(false);
                        list.add(allowEditingNoIconToggle);
                        list.add(editNameAction);
                        list.add(editDescriptionAction);
                        list.add(viewerManager.navigationActions.goBackAction);
                        list.add(viewerManager.navigationActions.goForwardAction);
                        // Plain sequences get the circular toggle, alignments other than contigs
                        // get the free-end-gaps toggle, and contigs get neither.
                        if (!viewerManager.isAlignment()) {
                            list.add(getCircularSequencesToggle());
                        } else if (!viewerManager.isContig()) {
                            list.add(getFreeEndGapsToggle());
                        }
                    }
                    return list;
                }
            };
        }
    }

    /**
     * First lets putSelectionOnClipboardIfSingleSequence copy a proper sequence document; it
     * returns true even when it aborts, and then nothing else is copied. Only on false does this
     * fall back to copying plain text from the selected annotation or the selection.
     */
    public void copyReverseComplement(boolean reverseComplement) {
        if (putSelectionOnClipboardIfSingleSequence(viewerManager, selectionModel, reverseComplement)) {
            return;
        } else {
            SequenceAnnotationWrapper wrapper = selectionModel.getSelectedAnnotation();
            String s = null;
            if(wrapper != null) {
                // For a primer the text is its extension followed by the primer-sequence
                // qualifier, with a null extension treated as empty; if the qualifier is absent, s
                // stays null and the annotation's own residues are used instead.
                if(wrapper.isPrimer()) {
                    String primerSequence = wrapper.getQualifierValue(AnnotationQualifiers.PRIMER_SEQUENCE);
                    if(primerSequence != null) {
                        String extension = wrapper.getPrimerExtension();
                        if(extension == null) {
                            extension = "";
                        }
                        s = extension + primerSequence;
                    }
                }
                if(s == null) {
                    SequenceDocument sequence = viewerManager.getSequenceForIndex(wrapper.getSequenceIndex());
                    if(sequence == null) {
                        // No sequence at the annotation's index means there is nothing to copy, so
                        // the clipboard is left unchanged.
                        return;
                    }
                    s = AnnotationSequenceHelper.getSequenceString(sequence, wrapper);
                }
            } else {
               // With no annotation selected the selection's text form is used, with the first
               // flag false unlike the names-and-residues copy.
               s = selectionModel.getSelectionAsText(false, true);
            }
            if(reverseComplement && s != null) {
                s = SequenceUtilities.reverseComplement(s).toString();
            }
            Utils.copyToClipboard(s);
        }
    }

    public void copyTranslation() {
        // The frame option decides both how intervals are chosen and how they are trimmed; Copy
        // Translation needs exactly one frame, otherwise it explains this and stops.
        SequenceViewerTranslationFrameOption translationFrameOption = (SequenceViewerTranslationFrameOption)viewerManager.controls.translationOptions.frameOptions.frameOption.getValue();
        SequenceViewerTranslationFrame[] translationFrames = translationFrameOption.getFrames();
        if(translationFrames.length != 1) {
            Dialogs.showMessageDialog("<html>" + copyTranslationErrorPrefix + "Choose a single translation Frame in the Display panel on the right to <i>Copy Translation</i></html>", "Multiple Translation Frames", null, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        GeneticCodeOption geneticCodeOption = (GeneticCodeOption)viewerManager.controls.translationOptions.frameOptions.geneticCodeOption.getValue();
        GeneticCode geneticCode = geneticCodeOption.getGeneticCode();
        List<SequenceAnnotationWrapper> intervalsByAnnotation = selectionModel.getSelectedAnnotations();
        List<AminoAcidSequenceDocument> sequences = new LinkedList<AminoAcidSequenceDocument>();
        List<List<Interval>> intervalListList;
        SequenceDocument sequence;
        // With selected annotations and a frame relative to the selection, each annotation gets
        // its own interval list, converting 1-based inclusive annotation coordinates to 0-based:
        // an annotation 10..12 becomes Interval.forInclusiveRange(9, 11). The sequence is taken
        // from the first annotation's index only.
        if(!intervalsByAnnotation.isEmpty() && translationFrameOption.isRelativeToSelection()) {
            intervalListList = new LinkedList<List<Interval>>();
            int seqIndex = intervalsByAnnotation.get(0).getSequenceIndex();
            sequence = viewerManager.getSequenceForIndex(seqIndex);
            if (sequence == null) {
                return;
            }
            for(SequenceAnnotationWrapper wrapper : intervalsByAnnotation) {
                intervalListList.add(wrapper.getIntervals().stream().map(annotationInterval -> Interval.forInclusiveRange(annotationInterval.getFrom() - 1, annotationInterval.getTo() - 1)).collect(Collectors.toList()));
            }
        } else {
            // Otherwise all selected regions form one list, so intervalListList always has exactly
            // one element here; several regions trigger a notice that they will be joined into one
            // translation.
            intervalListList = Collections.singletonList(selectionModel.getSelectedRegions().stream().map(SelectedRegion::getInterval).collect(Collectors.toList()));
            if(intervalListList.get(0).size() > 1 && !TestGeneious.isRunningTest()) {
                Dialogs.DialogOptions concatenatedTranslationOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Concatenated Result", null, Dialogs.DialogIcon.INFORMATION);
                String concatenatedTranslationMessage = "<b>Selection includes multiple regions.</b><br><br>All selected regions will be concatenated into a single contiguous sequence when you paste your translation.";
                Dialogs.showDialogWithDontShowAgain(concatenatedTranslationOptions, concatenatedTranslationMessage, "concatenatedTranslation", "Don't show again");
            }
            // The sequence to translate is the first row of the selected sequence range.
            int referenceIndex = selectionModel.getSelectedSequenceRange().getFrom();
            sequence = viewerManager.getSequenceForIndex(referenceIndex);
            if (sequence == null) {
                return;
            }
        }

        // Shared by every translateIntervals call in this copy, so the not-a-multiple-of-three
        // notice is shown at most once even when several annotations are translated.
        AtomicBoolean multipleOfThreeWarningShown = new AtomicBoolean(false);
        // Relative-to-selection branch: each annotation is translated on its own, and the results
        // are later combined or listed.
        if(translationFrameOption.isRelativeToSelection()) {
            boolean annotationUnaffectedByCodonWarningShown = false;
            boolean allInRange = false;
            if(intervalsByAnnotation.isEmpty()) {
                // A single null entry makes the loop run once over the one selected-region list,
                // keeping index i aligned with intervalListList.
                intervalsByAnnotation = Collections.singletonList(null);
            }
            for (int i = 0; i < intervalsByAnnotation.size(); i++) {
                allInRange = true;
                SequenceAnnotationWrapper annotation = intervalsByAnnotation.get(i);
                // allInRange stays true without an annotation; for an annotation it checks the end
                // its direction starts from, the maximum index not beyond the sequence length when
                // reading right to left, or a minimum index above 0 otherwise. When false, no
                // start-codon handling is attempted.
                if(annotation != null) {
                    if(annotation.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        allInRange = annotation.getMaximumIndex() <= sequence.getSequenceLength();
                    } else {
                        allInRange = annotation.getMinimumIndex() > 0;
                    }
                }
                // In the Annotation frame, a selection that is not a CDS is translated by its own
                // direction, which may not match the visible translation; the user confirms once
                // per copy and cancelling aborts the whole copy.
                if ((!TestGeneious.isRunningTest() && translationFrames[0].equals(SequenceViewerTranslationFrame.Annotation)) && (annotation == null || !annotation.isCds()) && !annotationUnaffectedByCodonWarningShown) {
                        String message = "<html><b>Copied translation might differ from the visible translation.</b><br><br>If you choose to continue, the region you have selected will be translated, taking into account the " +
                                "direction in which you selected it. This may not match the reading frame of any annotations.<br><br>To view the translated sequence before copying it, select the \"By selection or " +
                                "annotation\" frame in the Translation Options.</html>";

                        if(!Dialogs.showContinueCancelDialogWithDontShowAgain(message, "Visible and Copied Translations Might Differ", null, Dialogs.DialogIcon.INFORMATION, "copyTranslationFromAnnotation")) {
                            return;
                        }
                        annotationUnaffectedByCodonWarningShown = true;
                }

                // codon_start is a 1-based qualifier converted to a 0-based offset of 0 to 2, so
                // "2" gives 1. An empty value leaves the offset at 0 without checks.
                int codonStart = 0;
                if(annotation != null && annotation.isCds()) {
                    String codonStartString = annotation.getQualifierValue("codon_start");
                    if(!codonStartString.isEmpty()) {
                    boolean validCodonStart = true;
                        try {
                            // A non-numeric value leaves codonStart at 0 and marks it invalid; a
                            // number such as "5" parses to 4 and fails the range check below.
                            codonStart = Integer.parseInt(codonStartString) - 1;
                        } catch(NumberFormatException e) {
                            DebugLog.warn("Invalid codon start: " + codonStartString);
                            validCodonStart = false;
                        }
                        if(codonStart < 0 || codonStart > 2) {
                            DebugLog.warn("Invalid codon start: " + codonStart);
                            validCodonStart = false;
                        }
                        // After the user accepts the notice, or straight away in tests and
                        // headless runs, an invalid value is replaced by offset 0; cancelling
                        // aborts the copy.
                        if(!validCodonStart) {
                            if (!TestGeneious.isRunningTest() && !Geneious.isHeadless() && !Dialogs.showContinueCancelDialog("<html><b>Annotation '" + annotation.getDisplayName() +
                                    "' has an invalid <tt>codon_start</tt> property which will be ignored.</b><br><br>A <tt>codon_start</tt> property indicates the translation frame, " +
                                    "and must have a value of 1, 2 or 3 which specifies the starting position of the first complete codon." +
                                    "</html>", "Invalid Codon Start property", null, Dialogs.DialogIcon.INFORMATION)) {
                                return;
                            }
                            codonStart = 0;
                        }
                    }
                }

                // Start-codon handling applies only when the annotation is in range and has no
                // codon offset; possibleStartTranslation additionally needs a CDS, which makes
                // resolveStartCodon pick the start translation without asking. A null translation
                // means this annotation was refused and is skipped.
                AminoAcidSequenceDocument translation = translateIntervals(geneticCode,sequence, intervalListList.get(i), allInRange && codonStart == 0,
                        allInRange && codonStart == 0 && annotation != null && annotation.isCds(), codonStart, multipleOfThreeWarningShown);
                if(translation != null) {
                    sequences.add(translation);
                }
            }
            // Every annotation was refused, so nothing is copied; each refusal has already shown
            // its own dialog.
            if(sequences.isEmpty()) {
                return;
            }
        } else {
            // Fixed-frame branch. For alignments the frame may be counted from the alignment, this
            // sequence, the consensus or the reference sequence; only the consensus and reference
            // choices fill consensusGapInformation.
            Options.OptionValue frameRelativeToOption = null;
            SequenceGapInformation sequenceGapInformation = null;
            SequenceGapInformation consensusGapInformation = null;
            if(viewerManager.isAlignment()) {
                frameRelativeToOption = (Options.OptionValue)viewerManager.controls.translationOptions.frameOptions.frameRelativeToOption.getValue();
                sequenceGapInformation = SequenceGapInformation.forSequenceDocument(sequence);
                if(frameRelativeToOption.equals(SequenceViewerTranslationOptions.CONSENSUS_VALUE)) {
                    SequenceCharSequence consensus = viewerManager.consensus.getConsensus(true);
                    consensusGapInformation = new SequenceGapInformation(consensus);
                } else if(frameRelativeToOption.equals(viewerManager.controls.translationOptions.getReferenceSequenceValue())) {
                    SequenceDocument sequenceForTranslation = viewerManager.getSequenceForIndex(viewerManager.referenceSequence.getIndex());
                    // Without a reference sequence document there is no frame to follow, so the
                    // copy stops.
                    if(sequenceForTranslation == null) {
                        return;
                    }
                    consensusGapInformation = SequenceGapInformation.forSequenceDocument(sequenceForTranslation);
                }
            }
            boolean fivePrimeEndShifted = false;
            boolean threePrimeEndShifted = false;
            int frameIndex = translationFrames[0].getFrame();
            boolean reverse = translationFrames[0].isReverse();
            boolean selectionIncludesFrameStart = false;
            List<Interval> intervals = new ArrayList<Interval>();
            List<Interval> intervalsAsSequenceIntervals;
            // All interval lists are flattened into one, since this branch produces a single
            // translation.
            intervalsAsSequenceIntervals = intervalListList.stream().flatMap(List::stream).collect(Collectors.toList());
            for(Interval interval : intervalsAsSequenceIntervals) {
                int from = interval.getMin();
                int to = interval.getMaxExclusive();
                Interval alignedInterval;
                // Four ways to fit each interval to the frame: plain sequences count from the
                // sequence start; alignment frames count from the alignment start by adding the
                // leading or trailing gap length; sequence frames count from this sequence's first
                // residue; consensus and reference frames go through collectFrameIntervals, which
                // can also split the interval around frameshifts.
                if(sequenceGapInformation == null) { //unaligned
                    alignedInterval = alignIntervalToFrame(interval, frameIndex, sequence.getSequenceLength(), reverse);
                    // The frame starts at position frameIndex, or in reverse at length minus
                    // frameIndex minus 1; for length 100 and frame 1 reversed that is 98. Only a
                    // selection that contains this start gets the start-codon check.
                    if(alignedInterval.contains(reverse ? sequence.getSequenceLength() - frameIndex - 1 : frameIndex)) {
                        selectionIncludesFrameStart = true;
                    }
                } else if(frameRelativeToOption.equals(SequenceViewerTranslationOptions.ALIGNMENT_VALUE)) {
                    alignedInterval = alignIntervalToFrameWithGaps(interval, frameIndex, reverse ? sequenceGapInformation.getTrailingGapsLength() : sequenceGapInformation.getLeadingGapsLength(), sequenceGapInformation, reverse);
                    if(alignedInterval.contains(reverse ? sequence.getSequenceLength() - frameIndex - 1 : frameIndex)) {
                        selectionIncludesFrameStart = true;
                    }
                } else if(frameRelativeToOption.equals(SequenceViewerTranslationOptions.SEQUENCE_VALUE)) {
                    alignedInterval = alignIntervalToFrameWithGaps(interval, frameIndex, 0, sequenceGapInformation, reverse);
                    if(alignedInterval.contains(reverse ? sequenceGapInformation.getTrailingGapsStartIndex() - frameIndex - 1 : sequenceGapInformation.getLeadingGapsLength() + frameIndex)) {
                        selectionIncludesFrameStart = true;
                    }
                } else {
                    List<Interval> frameIntervals = collectFrameIntervals(sequenceGapInformation, consensusGapInformation, from, to, frameIndex, frameRelativeToOption.equals(SequenceViewerTranslationOptions.CONSENSUS_VALUE), reverse);
                    // null means a frameshift dialog has already been shown and codons could not
                    // be identified, so the copy stops.
                    if(frameIntervals == null) {
                        return;
                    }
                    intervals.addAll(frameIntervals);
                    // Here the flag is assigned rather than only set, so with several intervals
                    // the last one decides it.
                    selectionIncludesFrameStart = interval.contains(reverse ? consensusGapInformation.getTrailingGapsStartIndex() - frameIndex - 1 : consensusGapInformation.getLeadingGapsLength() + frameIndex);
                    alignedInterval = null;
                }
                if(alignedInterval != null) {
                    // The 5' end is the low end when reading forward and the high end in reverse;
                    // any end moved by the frame fitting is remembered so one warning can name the
                    // shifted end or ends.
                    if(reverse && alignedInterval.getMaxExclusive() != interval.getMaxExclusive() || !reverse && alignedInterval.getMin() != interval.getMin()) {
                        fivePrimeEndShifted = true;
                    }
                    if(reverse && alignedInterval.getMin() != interval.getMin() || !reverse && alignedInterval.getMaxExclusive() != interval.getMaxExclusive()) {
                        threePrimeEndShifted = true;
                    }
                    intervals.add(alignedInterval);
                }
            }
            showSelectionNotInFrameWarning(fivePrimeEndShifted, threePrimeEndShifted);
            // Fewer than three bases in total after trimming shows the too-short dialog and stops.
            if(isSelectionTooShort(intervals)) {
                return;
            }

            // Boolean rather than boolean because resolveStartCodon returns null when the first
            // codon can't be read or the user cancels.
            Boolean startsWithStartCodon = false;
            if(selectionIncludesFrameStart) {
                startsWithStartCodon = resolveStartCodon(geneticCode, sequence, intervals, reverse, false);
                if(startsWithStartCodon == null) {
                    return;
                }
            }
            // Gaps are removed and the offset is 0 because the intervals are already fitted to the
            // frame; the extraction yields one amino-acid document.
            SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
            extractionOptions.setRemoveGaps(true);
            extractionOptions.setTranslation(geneticCode, 0, startsWithStartCodon, true);
            sequences = Collections.singletonList((AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions));
        }


        // Checked on the translated output: hasAmbiguousBases finds ambiguous amino-acid codes,
        // and the second test looks for the nucleotide unknown-state character in the translated
        // text to word the notice.
        if(sequences.stream().anyMatch(this::hasAmbiguousBases) && !TestGeneious.isRunningTest()) {
            boolean containsUnknownState = sequences.stream().anyMatch(sequence1 -> sequence1.getSequenceString().contains(Nucleotides.getUnknownState().toString()));
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Ambiguous Translation", null, Dialogs.DialogIcon.INFORMATION);
            String message = String.format("<b>Selection contains ambiguities%s.</b><br><br>Codons which contain ambiguous bases will be translated as X%s.",
                    containsUnknownState ? " and/or unknown states" : "",
                    containsUnknownState ? " and those containing unknown states ('?') will be translated as ?" : "");
            Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "ambiguousTranslation", "Don't show again");
        }


        AnnotatedPluginDocument docToCopy;
        String sequenceString;
        // One translation is copied as it is; several ask whether to make a sequence list or a
        // concatenation, defaulting to a list in tests and headless runs, and cancelling copies
        // nothing.
        if(sequences.size() == 1) {
            docToCopy = DocumentUtilities.createAnnotatedPluginDocument(sequences.get(0));
            sequenceString = sequences.get(0).getSequenceString();
        } else {
            String chosenOption;
            if(TestGeneious.isRunningTest() || Geneious.isHeadless()) {
                chosenOption = createListOption;     //default for testing/headless
            } else {
                chosenOption = chooseMultipleAnnotationOutput();
            }
            PluginDocument doc;
            if (chosenOption == null) {
                return;
            } else if(chosenOption.equals(createListOption)) {
                // For a list the text form has one translation per line; for a concatenation the
                // residues are joined with nothing between them.
                sequenceString = sequences.stream().map(SequenceDocument::getSequenceString).collect(Collectors.joining("\n"));
                doc = DefaultSequenceListDocument.forAminoAcidSequences(sequences);
            } else {
                try {
                    doc = SequenceUtilities.concatenateSequences(sequences, false, -1, ProgressListener.EMPTY);
                } catch (DocumentOperationException e) {
                    ErrorUtilities.showErrorDialog("<html>" + copyTranslationErrorPrefix + "Failed to concatenate sequences from annotations.</html>", e);
                    return;
                }
                sequenceString = sequences.stream().map(SequenceDocument::getSequenceString).collect(Collectors.joining());
            }
            docToCopy = DocumentUtilities.createAnnotatedPluginDocument(doc);
        }

        ClipboardContents contentsIfListAlignment;
        contentsIfListAlignment = null;
        // The clipboard gets the document plus a plain amino-acid sequence named "Clipboard
        // contents" holding the text form; the third argument is null here, unlike in
        // putSelectionOnClipboardIfSingleSequence.
        ClipboardHelper.setClipboardContents(Collections.singletonList(docToCopy), new DefaultAminoAcidSequence("Clipboard contents", sequenceString), contentsIfListAlignment);
    }

    /**
     * Builds a regex character class from the codes of every ambiguous, non-gap amino-acid state
     * and reports whether any of them occurs in the sequence; the class is rebuilt on each call.
     */
    private boolean hasAmbiguousBases(AminoAcidSequenceDocument sequence) {
        StringBuilder ambiguousBases = new StringBuilder();
        ambiguousBases.append("[");
        AminoAcids.getStates().stream().filter(state -> state.isAmbiguous() && !state.isGap()).forEach(state -> ambiguousBases.append(state.getCode()));
        ambiguousBases.append("]");

        Pattern pattern = Pattern.compile(ambiguousBases.toString());
        return pattern.matcher(sequence.getCharSequence()).find();
    }

    /**
     * Sums the lengths of the already frame-fitted intervals and applies the shared codon-length
     * check, which also shows the dialog.
     */
    private boolean isSelectionTooShort(List<Interval> orderedIntervals) {
        int length = 0;
        for(Interval interval : orderedIntervals) {
            length += interval.getLength();
        }
        return isTooShortForCodon(length);
    }

    /**
     * Zero and negative lengths count as too short too; the dialog is a side effect of the check,
     * so callers only need to return when it reports true.
     */
    private boolean isTooShortForCodon(int length) {
        if(length < 3) {
            Dialogs.showMessageDialog("<html><b>Can't <i>Copy Translation</i></b><br><br>Select at least one complete codon to <i>Copy Translation</i>.  If necessary, " +
                            "you can change the translation Frame in the Display panel on the right.</html>", "Selection Too Short", null, Dialogs.DialogIcon.INFORMATION);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when the first codon can't be read or the dialog is cancelled, true to
     * translate the first codon as a start codon, and false otherwise. Only codons whose start
     * translation differs from their normal translation lead to a choice; translateStartCodon
     * answers that choice without asking, and tests skip the comparison and return
     * translateStartCodon directly.
     */
    private Boolean resolveStartCodon(GeneticCode geneticCode, SequenceDocument sequence, List<Interval> orderedIntervals, boolean reverse, boolean translateStartCodon) {
        String title = "Possible Start Codon";
        String firstCodon = firstCodonString(sequence, orderedIntervals, reverse);
        if(firstCodon == null) {
            return null;
        }
        if(TestGeneious.isRunningTest()) {
            return translateStartCodon;
        }
        AminoAcidState firstTranslatation = geneticCode.getTranslation(firstCodon);
        AminoAcidState startTranslation = geneticCode.getTranslation(firstCodon, true);
        if(!firstTranslatation.equals(startTranslation)) {
            if(translateStartCodon) {
                return true;
            }
            // Two radio choices show the normal and the start translation with their full names
            // and codes; the normal translation is preselected, and OK returns whether the start
            // choice was picked.
            Options options = new Options(this.getClass()) {
                @Override
                public Dialogs.DialogOptions getDialogOptions() {
                    return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, null, Dialogs.DialogIcon.QUESTION);
                }
            };
            options.addLabel("<html><b>The selected region begins with a possible start codon.</b><br><br>Translate first codon (" + firstCodon + ") as:</html>");
            List<Options.OptionValue> choices = Arrays.asList(
                    new Options.OptionValue("other", String.format("%s (%s)", firstTranslatation.getFullName(), firstTranslatation.getCode()), "", true),
                    new Options.OptionValue("methionine", String.format("%s (%s)", startTranslation.getFullName(), startTranslation.getCode()), "", true)
            );
            Options.RadioOption<Options.OptionValue> optionValue = options.addRadioOption("startCodons", "", choices, choices.get(0), Options.Alignment.VERTICAL_ALIGN);
            boolean okClicked = Dialogs.showOptionsDialog(options, title, true);
            if(okClicked) {
                return optionValue.getValue().equals(choices.get(1));
            }
            return null;
        }
        return false;
    }

    /**
     * Reads the first three non-gap nucleotides in reading order, complementing them when reverse,
     * and returns null if fewer than three exist.
     */
    private static String firstCodonString(SequenceDocument sequence, List<Interval> orderedIntervals, boolean reverse) {
        int countNucleotides = 0;
        if(orderedIntervals.isEmpty()) {
            return null;
        }
        NucleotideState[] nucleotides = new NucleotideState[3];
        // When the intervals point the other way from the reading direction, each is reversed and
        // the list order flipped, so iteration starts at the 5' end of what is translated.
        if(orderedIntervals.get(0).isDirectedLeft() != reverse) {
            orderedIntervals = orderedIntervals.stream().map(Interval::reverse).collect(Collectors.toList());
            Collections.reverse(orderedIntervals);
        }
        Iterable<Integer> iterableForIntegers = Interval.createIteratableForIntervalList(orderedIntervals);
        for(Integer i : iterableForIntegers) {
            // Indexes wrap modulo the sequence length, so on a sequence of length 10 index 11
            // reads the character at 1; characters that Nucleotides.getState does not map, and
            // gaps, are skipped.
            NucleotideState nucleotide = Nucleotides.getState(sequence.getCharSequence().charAt(i % sequence.getSequenceLength()));
            if(nucleotide != null && !Nucleotides.isGap(nucleotide)) {
                nucleotides[countNucleotides++] = reverse ? Nucleotides.getComplementaryState(nucleotide) : nucleotide;
            }
            if(countNucleotides == 3) {
                break;
            }
        }
        if(countNucleotides != 3) {
            return null;
        } else {
            return nucleotides[0].toString() + nucleotides[1].toString() + nucleotides[2].toString();
        }
    }

    /**
     * Translates one annotation's interval list. All intervals must share one direction; the base
     * count, without gaps in alignments and minus the codon offset, must reach three; a remainder
     * only triggers a once-per-copy notice; start-codon handling runs when respectInterval is set.
     */
    private AminoAcidSequenceDocument translateIntervals(GeneticCode geneticCode, SequenceDocument sequence, List<Interval> intervals, boolean respectInterval, boolean possibleStartTranslation, int startCodonOffset, AtomicBoolean multipleOfThreeWarningShown) {
        Boolean startReverse = null;
        boolean different = false;
        for(Interval interval : intervals) {
            if(startReverse == null) {
                startReverse = interval.isDirectedLeft();
            } else {
                if(!startReverse.equals(interval.isDirectedLeft())) {
                    different = true;
                }
            }
        }
        // Mixed directions can't form one reading frame, so the user is told and this annotation
        // is skipped.
        if(different) {
            Dialogs.showMessageDialog("<html><b><b>Can't <i>Copy Translation</i></b><br><br>Your selection includes intervals in different directions. To <i>Copy Translation</i>, selections " +
                    "must be all directed left or all directed right.</html>","Selected Intervals In Different Directions", null, Dialogs.DialogIcon.INFORMATION);
            return null;
        }

        int countNucleotides;
        if(viewerManager.isAlignment()) {
            countNucleotides = 0;
            SequenceGapInformation gapInformation = SequenceGapInformation.forSequenceDocument(sequence);
            for(Interval interval : intervals) {
                // In alignments each interval counts only residues, as the difference between the
                // ungapped indexes of the residues at or after its two ends.
                countNucleotides += gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMaxExclusive()) - gapInformation.getUngappedIndexOfThisOrNextResidue(interval.getMin());
            }
        } else {
            countNucleotides = intervals.stream().mapToInt(interval -> interval.getMaxExclusive() - interval.getMin()).sum();
        }

        // The codon offset bases are not translated, so 10 selected bases with offset 1 leave 9, a
        // whole number of codons.
        countNucleotides -= startCodonOffset;

        // An empty interval list counts 0 and stops here, before startReverse, still null, would
        // be unboxed below.
        if(isTooShortForCodon(countNucleotides)) {
            return null;
        }

        if(countNucleotides % 3 != 0 && !TestGeneious.isRunningTest() && !multipleOfThreeWarningShown.get()) {
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Selection Not A Multiple Of Three", null, Dialogs.DialogIcon.INFORMATION);
            String message = "<html><b>Selection will be truncated to match translation frame.</b><br><br>The number of selected residues is not a multiple of 3. Selection will be truncated at the 3\u2019 end.</html>";
            Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "selectionNotMult3", "Don't show again");
            multipleOfThreeWarningShown.set(true);
        }

        Boolean startsWithStartCodon = false;
        if(respectInterval) {
            startsWithStartCodon = resolveStartCodon(geneticCode, sequence, intervals, startReverse, possibleStartTranslation);
        }

        if(startsWithStartCodon == null) {
            return null;
        }

        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals.toArray(new Interval[intervals.size()]));
        // The codon offset is passed to the extraction here, unlike the fixed-frame branch of
        // copyTranslation, which passes 0.
        extractionOptions.setTranslation(geneticCode, startCodonOffset, startsWithStartCodon, true);
        AminoAcidSequenceDocument aminoAcid = (AminoAcidSequenceDocument)SequenceExtractionUtilities.extractIntervals(sequence, extractionOptions);
        return aminoAcid;
    }

    /**
     * Moves the start to the first position in frame and trims the end to whole codons, measuring
     * from the sequence end in reverse. Forward example with frame 0: [4,14) has shiftStartBy (3 -
     * 7 % 3) % 3 = 2, so from = 6; length 8 leaves 2, so to = 12, giving [6,12). Adding 3 before %
     * avoids a negative remainder when from is below frameIndex, since Java's % keeps the
     * dividend's sign.
     */
    private Interval alignIntervalToFrame(Interval interval, int frameIndex, int sequenceLength, boolean reverse) {
        int from = interval.getMin();
        int to = interval.getMaxExclusive();

        if (reverse) {
            // In reverse the frame is counted from the sequence end: with length 20, to = 19 and
            // frame 0, (1 + 3) % 3 = 1 gives shift 2, so to = 17, leaving 3 bases after it.
            int shiftEndBy = (3 - (sequenceLength - to + 3 - frameIndex) % 3) % 3;
            if (shiftEndBy != 0) {
                to -= shiftEndBy;
            }
            int lengthMod3 = (to - from) % 3;
            if (lengthMod3 != 0) {
                from += lengthMod3;
            }
            // The reverse result is built with its ends swapped and shifted by one, the same form
            // createInterval uses, so it reads from the high end down.
            return new Interval(to - 1, from - 1);
        } else {
            int shiftStartBy = (3 - (from + 3 - frameIndex) % 3) % 3;
            if (shiftStartBy != 0) {
                from += shiftStartBy;
            }
            int lengthMod3 = (to - from) % 3;
            if (lengthMod3 != 0) {
                to -= lengthMod3;
            }
            return new Interval(from, to);
        }
    }

    /**
     * Same fitting as alignIntervalToFrame but in ungapped residue counts, mapped back to gapped
     * alignment indexes; deltaIgnoringGaps adds the gaps before the frame origin, the leading or
     * trailing gap length for alignment frames and 0 for sequence frames.
     */
    private Interval alignIntervalToFrameWithGaps(Interval interval, int frameIndex, int deltaIgnoringGaps, SequenceGapInformation gapInfo, boolean reverse) {
        int from = interval.getMin();
        int to = interval.getMaxExclusive();
        if(reverse) {
            // newRightEnd becomes the ungapped count up to and including the last residue at or
            // before to - 1, and deltaEnd the number of residues, plus delta, to the right of it,
            // which must be a multiple of 3 after frameIndex.
            int newRightEnd = gapInfo.getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(to - 1);
            newRightEnd += 1;
            int deltaEnd = deltaIgnoringGaps + gapInfo.getUngappedSequenceLength() - newRightEnd;
            int shiftEndBy = (3 - (deltaEnd + 3 - frameIndex) % 3) % 3;
            if (shiftEndBy != 0) {
                to = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(newRightEnd - shiftEndBy - 1) + 1;
            }
            // The length is measured in residues between the two new ends and any remainder
            // trimmed from the low end, which in reverse is the 3' end.
            int newLeftEnd = gapInfo.getUngappedIndexOfThisOrNextResidue(from);
            int length = gapInfo.getUngappedIndexOfThisOrNextResidue(to) - newLeftEnd;
            int lengthMod3 = length % 3;
            if (lengthMod3 != 0) {
                from = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(newLeftEnd + lengthMod3);
            }
            return new Interval(to - 1, from - 1);
        } else {
            // Forward example with delta 0 and frame 0: a start at ungapped residue 4 gives
            // shiftStartBy 2, so from moves to the gapped index of residue 6.
            int newLeftEnd = gapInfo.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(from);
            int deltaStart = deltaIgnoringGaps + newLeftEnd;
            int shiftStartBy = (3 - (deltaStart + 3 - frameIndex) % 3) % 3;
            if (shiftStartBy != 0) {
                from = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(shiftStartBy + newLeftEnd);
            }
            // The remainder of the residue count is trimmed from the right, the 3' end when
            // reading forward.
            int newRightEnd = gapInfo.getUngappedIndexOfThisOrNextResidue(to);
            int length = newRightEnd - gapInfo.getUngappedIndexOfThisOrNextResidue(from);
            int lengthMod3 = length % 3;
            if (lengthMod3 != 0) {
                to = gapInfo.getGappedIndexTreatingEndGapsLikeInternalGaps(newRightEnd - lengthMod3);
            }
            return new Interval(from, to);
        }
    }

    /**
     * Splits the selected alignment region into intervals that keep the codons of the sequence in frame with the
     * consensus (or reference) sequence, excluding bases that cause frameshifts.
     *
     * @return the intervals, or null if codons could not be identified.
     */
    private List<Interval> collectFrameIntervals(SequenceGapInformation sequenceGapInformation, SequenceGapInformation consensusGapInformation, int from, int to, int frameIndex, boolean respectConsensus, boolean reverse) {
        // start and end are trimmed copies of from and to. In reverse, trimming end counts as
        // startTruncated because the high end is the 5' end there; the two flags feed the
        // not-in-frame warning.
        int start = from;
        int end = to;
        boolean startTruncated = false;
        boolean endTruncated = false;
        boolean foundFrameshift = false;
        if(reverse) {
            int consensusResiduesToEnd = consensusGapInformation.getUngappedSequenceLength() - (consensusGapInformation.getUngappedIndexOfThisOrPreviousResidue(end - 1) + 1);
            // Reverse: end moves left until its last position is a residue in both sequences and
            // the consensus residues after it come to frameIndex modulo 3; running down to from +
            // 1 leaves nothing, so an empty list is returned.
            while(consensusGapInformation.isGap(end - 1) || sequenceGapInformation.isGap(end - 1) || consensusResiduesToEnd % 3 != frameIndex) {
                end--;
                startTruncated = true;
                if(end - 1 == from) {
                    return Collections.emptyList();
                }
                consensusResiduesToEnd = consensusGapInformation.getUngappedSequenceLength() - (consensusGapInformation.getUngappedIndexOfThisOrPreviousResidue(end - 1) + 1);
            }

            int selectedConsensusResidues = consensusGapInformation.getUngappedIndexOfThisOrNextResidue(end) - consensusGapInformation.getUngappedIndexOfThisOrNextResidue(start);
            // Then start moves right until it is a residue in both sequences and the consensus
            // residues in [start, end) form whole codons.
            while(consensusGapInformation.isGap(start) || sequenceGapInformation.isGap(start) || selectedConsensusResidues % 3 != 0) {
                start++;
                endTruncated = true;
                if(start == end - 1) {
                    return Collections.emptyList();
                }
                selectedConsensusResidues = consensusGapInformation.getUngappedIndexOfThisOrNextResidue(end) - consensusGapInformation.getUngappedIndexOfThisOrNextResidue(start);
            }

        } else {
            // Forward: start moves right until it is a residue in both sequences whose consensus
            // ungapped index is frameIndex modulo 3, so with frame 1 the residue at ungapped index
            // 4 is accepted. The end is not trimmed here; a trailing partial codon is only flagged
            // after the walk.
            while(consensusGapInformation.isGap(start) || sequenceGapInformation.isGap(start) || consensusGapInformation.getUngappedIndexOfThisOrNextResidue(start) % 3 != frameIndex) {
                start++;
                startTruncated = true;
                if(start == to) {
                    return Collections.emptyList();
                }
            }
        }
        // dividedIntervals holds the pieces kept so far, gapIntervalAtEnd the pieces since the
        // last gapped stretch whose fate is not yet decided, and frameShifts the excluded
        // positions, recorded 1-based for the warning. The two frame counters count residues
        // modulo 3 from start.
        List<Interval> dividedIntervals = new ArrayList<Interval>();
        Deque<Interval> gapIntervalAtEnd = new LinkedList<Interval>();
        List<Integer> frameShifts = new ArrayList<Integer>();
        int i = start;
        int intervalStartIndex = i;
        int sequenceFrame = 0;
        int consensusFrame = 0;
        boolean currentlyGapped = false;
        boolean inSequenceGap = false;
        for(; i < end; i++) {
            // Entering a gapped stretch in either sequence closes the current piece at i.
            if((consensusGapInformation.isGap(i) || sequenceGapInformation.isGap(i)) && !currentlyGapped) {
                dividedIntervals.add(createInterval(intervalStartIndex, i, reverse));
                intervalStartIndex = i;

                currentlyGapped = true;
            }
            boolean sequenceIsGap = sequenceGapInformation.isGap(i);
            // A sequence gap moves the piece before it into the pending deque; the first residue
            // after the gap starts a new piece.
            if(sequenceIsGap) {
                if(!inSequenceGap) {
                    if(intervalStartIndex != i) {
                        gapIntervalAtEnd.addLast(createInterval(intervalStartIndex, i, reverse));
                    }
                    inSequenceGap = true;
                }
            } else {
                sequenceFrame = (sequenceFrame + 1) % 3;
                if(inSequenceGap) {
                     intervalStartIndex = i;
                }
                inSequenceGap = false;
            }
            boolean consensusIsGap = consensusGapInformation.isGap(i);
            // At each consensus residue, when a gapped stretch ends on a sequence residue, the two
            // frame counters are compared; a mismatch means the sequence has (3 + sequenceFrame -
            // consensusFrame) % 3 extra bases, so sequenceFrame 2 against consensusFrame 1 means
            // one base must be dropped.
            if(!consensusIsGap) {
                consensusFrame = (consensusFrame + 1) % 3;

                boolean skipFrameCheck = false;
                if(currentlyGapped && !sequenceIsGap) {
                    if(!inSequenceGap && intervalStartIndex != i) {
                        gapIntervalAtEnd.addLast(createInterval(intervalStartIndex, i, reverse));
                    }

                    if(consensusFrame != sequenceFrame) {
                        int frameShift = (3 + sequenceFrame - consensusFrame) % 3;
                        // With no pending piece long enough to take the extra bases: if the
                        // consensus has just started a codon, earlier kept pieces are moved back
                        // to the pending deque until they cover the shift; otherwise position i +
                        // 1 is recorded as excluded, sequenceFrame steps back by one and the check
                        // is skipped so later positions try again.
                        if(gapIntervalAtEnd.isEmpty() || gapIntervalAtEnd.size() == 1 && gapIntervalAtEnd.getLast().getLength() < frameShift) {    //if there is nowhere to put the extra gaps
                            if(consensusFrame == 1) {
                                int frameShiftCount = 0;
                                while(frameShiftCount < frameShift) {
                                    Interval interval = dividedIntervals.remove(dividedIntervals.size() - 1);
                                    frameShiftCount += interval.getLength();
                                    gapIntervalAtEnd.addFirst(interval);
                                }
                            } else {
                                skipFrameCheck = true;
                                foundFrameshift = true;
                                frameShifts.add(i + 1);
                                sequenceFrame = (sequenceFrame + 2) % 3;
                                inSequenceGap = true;
                            }
                        }

                        if(!skipFrameCheck) {
                            // In reverse the pieces run from high to low, so bases are dropped
                            // from the getFrom end of the last pending piece and recorded as
                            // getFrom - i2 + 1.
                            if(reverse) {
                                if(gapIntervalAtEnd.getLast().getLength() < frameShift) {
                                    frameShifts.add(gapIntervalAtEnd.getLast().getFrom() + 1);
                                    gapIntervalAtEnd.removeLast();
                                    frameShift--;
                                }
                                // With no pending piece left there is nowhere to drop the extra
                                // bases, so the user is told and null signals that codons could
                                // not be identified.
                                if(gapIntervalAtEnd.isEmpty()) {
                                     Dialogs.showMessageDialog("<html><b>Can't <i>Copy Translation</i></b><br><br>Selection contains one or more frameshift indels relative to the " +
                                             (respectConsensus ? "consensus" : "reference") + " sequence that prevent codon identification.</html>", "Frameshift", null, Dialogs.DialogIcon.INFORMATION);
                                    return null;
                                }
                                Interval lastInterval = gapIntervalAtEnd.removeLast();
                                for(int i2 = 0; i2 < frameShift; i2++) {
                                    frameShifts.add(lastInterval.getFrom() - i2 + 1);
                                }
                                if(lastInterval.getLength() > frameShift) {
                                    gapIntervalAtEnd.addLast(new Interval(lastInterval.getFrom() - frameShift, lastInterval.getToExclusive()));
                                }
                            } else {
                                // Forward: the last frameShift bases of the last pending piece are
                                // dropped; with toExclusive 10 and a shift of 2 the positions
                                // recorded are 9 and 10, which are 0-based 8 and 9 in 1-based
                                // numbering.
                                if(gapIntervalAtEnd.getLast().getLength() < frameShift) {
                                    frameShifts.add(gapIntervalAtEnd.getLast().getToExclusive());
                                    gapIntervalAtEnd.removeLast();
                                    frameShift--;
                                }
                                if(gapIntervalAtEnd.isEmpty()) {
                                     Dialogs.showMessageDialog("<html><b>Can't <i>Copy Translation</i></b><br><br>Selection contains one or more frameshift indels relative to the " +
                                             (respectConsensus ? "consensus" : "reference") + " sequence that prevent codon identification.</html>", "Frameshift", null, Dialogs.DialogIcon.INFORMATION);
                                    return null;
                                }
                                Interval lastInterval = gapIntervalAtEnd.removeLast();

                                for(int i2 = frameShift; i2 > 0; i2--) {
                                    frameShifts.add(lastInterval.getToExclusive() - i2 + 1);
                                }
                                if(lastInterval.getLength() > frameShift) {
                                    gapIntervalAtEnd.addLast(new Interval(lastInterval.getFrom(), lastInterval.getToExclusive() - frameShift));
                                }
                            }
                            // Once the extra bases are dropped the frames agree again, the pending
                            // pieces are kept and a new piece starts at i.
                            sequenceFrame = consensusFrame;
                            foundFrameshift = true;
                        }
                    }
                    if(!skipFrameCheck) {
                        if(!gapIntervalAtEnd.isEmpty()) {
                            dividedIntervals.addAll(gapIntervalAtEnd);
                        }
                        gapIntervalAtEnd.clear();
                        currentlyGapped = false;
                        intervalStartIndex = i;
                    }
                }

            }
        }
        // The final piece is kept unless the walk ends inside a sequence gap; pending pieces from
        // an unfinished gapped stretch are kept as well.
        if(!currentlyGapped) {
            dividedIntervals.add(createInterval(intervalStartIndex, i, reverse));
        } else {
            if(!inSequenceGap) {
                dividedIntervals.add(createInterval(intervalStartIndex, i, reverse));
            }
            if(!gapIntervalAtEnd.isEmpty()) {
                dividedIntervals.addAll(gapIntervalAtEnd);
            }
        }

        // A residue count that does not end on a codon boundary, or frames that still differ,
        // means the 3' end will be cut, so the warning names it.
        if(consensusFrame != sequenceFrame || sequenceFrame != 0) {
            endTruncated = true;
        }


        // The warnings are skipped in tests only; the intervals are returned either way.
        if(!TestGeneious.isRunningTest()) {
            if(foundFrameshift) {
                showFrameshiftWarning(respectConsensus, frameShifts);
            }
            showSelectionNotInFrameWarning(startTruncated, endTruncated);
        }

        // Pieces are collected from low to high index, so in reverse the list is flipped to start
        // at the 5' end, matching reading order.
        if(reverse) {
            Collections.reverse(dividedIntervals);
        }
        return dividedIntervals;
    }

    /**
     * Lists the first five excluded positions in ascending order; with seven positions it adds
     * "(and 2 more)". The built text contains only digits, separators and at most one %d, so
     * String.format leaves it intact and simply ignores the extra count when there are five or
     * fewer.
     */
    private void showFrameshiftWarning(boolean respectConsensus, List<Integer> frameShifts) {
        Collections.sort(frameShifts);
        StringBuilder omittedSequencesMessage = new StringBuilder();
        int cutOff = 5;
        omittedSequencesMessage.append(frameShifts.get(0));
        for(int i = 1; i < frameShifts.size() && i < cutOff; i++) {
            omittedSequencesMessage.append(", ").append(frameShifts.get(i));
        }
        if(frameShifts.size() > cutOff) {
            omittedSequencesMessage.append(" (and %d more)");
        }
        Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Frameshift", null, Dialogs.DialogIcon.INFORMATION),
                "<html><b>Some bases will be excluded from the translation.</b>" +
                        "<br><br>Your selection contains a frameshift indel relative to the " + (respectConsensus ? "consensus" : "reference") + " sequence.  Bases at the following alignment positions have been excluded: " +
                        String.format(omittedSequencesMessage.toString(), frameShifts.size() - cutOff) + "</html>");
    }


    /**
     * Returns the name of the chosen option, createListOption or concatenateAnnotationsLabel, or
     * null when cancelled; the list option is preselected.
     */
    private String chooseMultipleAnnotationOutput() {
        String title = "Multiple Annotations Selected";
        String message =
                        "<html><b>You have chosen to <i>Copy Translation</i> from multiple annotations.</b>" +
                        "<br><br>You can choose to either create a sequence list from the separate annotations or concatenate the result to produce a single sequence." +
                                "<br><br>If you choose to create a sequence list and paste the result as plain text, the translation for each annotation will be on a new line.</html>";
        Options options = new Options(this.getClass()) {
            @Override
            public Dialogs.DialogOptions getDialogOptions() {
                return new Dialogs.DialogOptions(Dialogs.OK_CANCEL, title, null, Dialogs.DialogIcon.QUESTION);
            }
        };
        options.addLabel(message);
        List<Options.OptionValue> choices = Arrays.asList(
                new Options.OptionValue(createListOption, "Create a sequence list", "", true),
                new Options.OptionValue(concatenateAnnotationsLabel, "Concatenate annotations", "", true)
        );
        Options.RadioOption<Options.OptionValue> optionValue = options.addRadioOption("listOrConcatenate", "", choices, choices.get(0), Options.Alignment.VERTICAL_ALIGN);
        boolean okClicked = Dialogs.showOptionsDialog(options, title, true);
        if(okClicked) {
            return optionValue.getValueAsString();
        }
        return null;
    }

    /**
     * Nothing is shown when neither end was moved; otherwise the message names both ends, the 5'
     * end or the 3' end, and it is suppressed in tests.
     */
    private void showSelectionNotInFrameWarning(boolean fivePrimeEndTruncated, boolean threePrimeEndTruncated) {
        if(fivePrimeEndTruncated || threePrimeEndTruncated) {
            String region;
            if(fivePrimeEndTruncated && threePrimeEndTruncated) {
                region = bothEndsLabel;
            } else {
                if(fivePrimeEndTruncated) {
                    region = fivePrimeEndLabel;
                } else {
                    region = threePrimeEndLabel;
                }
            }
            if(!TestGeneious.isRunningTest()) {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, selectionNotInFrameTitle, null, Dialogs.DialogIcon.INFORMATION);
                Dialogs.showDialogWithDontShowAgain(options, selectionNotInFrameMessage + region + "</html>", "selectionNotInFrame", "Don't show again");
            }
        }

    }

    /**
     * Reverse intervals keep the same positions with ends swapped and shifted down by one, so
     * start 5 and end 8 give Interval(7, 4).
     */
    private Interval createInterval(int start, int end, boolean reverse) {
        return reverse ? new Interval(end - 1, start - 1) : new Interval(start, end);
    }


    /**
     * Copies the selection to the clipboard if it lies within a single sequence.
     *
     * @return false if nothing was done because the selection doesn't lie within a single sequence.
     */
    static boolean putSelectionOnClipboardIfSingleSequence(SequenceViewerManager sequenceViewerManager, SelectionFilter selectionFilter, boolean reverseSelectionIfNonAlignment) {
        // Returns false, so the caller copies plain text, when no residues are selected, the
        // selection spans more than one sequence row, or more than one annotation is selected.
        if(!selectionFilter.hasResidueSelection()) {
            return false;
        }
        final Interval consensusSelection = selectionFilter.getSelectedSequenceRange();
        if(consensusSelection.getLength() != 1 || selectionFilter.getSelectedAnnotations().size() > 1) {
            return false;
        }
        boolean primer = selectionFilter.getSelectedAnnotation() != null && selectionFilter.getSelectedAnnotation().isPrimer();
        // For a right-to-left annotation that was not asked to be reversed, the extraction options
        // setting decides whether to reverse complement anyway; in tests a primer always is.
        boolean annotationRightToLeft = selectionFilter.getSelectedAnnotation() != null  && selectionFilter.getSelectedAnnotation().getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        if(annotationRightToLeft && !reverseSelectionIfNonAlignment) {
            reverseSelectionIfNonAlignment = (TestGeneious.isRunningTest() && primer) || ExtractionOptionData.shouldReverseComplement((Component) null);
        }
        // A primer keeps its own direction; other selections read right to left only when reversal
        // is requested.
        final SequenceAnnotationInterval.Direction direction = primer ? selectionFilter.getSelectedAnnotation().getDirection() : (reverseSelectionIfNonAlignment ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
        List<SelectedRegion> selectedRegions = selectionFilter.getSelectedRegions();
        // Selected regions are 0-based with an exclusive end, annotation intervals 1-based
        // inclusive, so [9,12) becomes 10..12. Lists.transform returns a lazy view, so this
        // mapping runs again each time an element is read.
        List<SequenceAnnotationInterval> intervals = Lists.transform(selectedRegions, selectedRegion -> {
            final Interval interval = selectedRegion.getInterval();
            int from = consensusSelection.getFrom();
            // On a sequence row of a rotated circular display, a region that ends before that
            // row's sequence end and still fits in the alignment length after shifting is moved by
            // the circular offset: with offset 100, [10,20) becomes 111..120.
            if (from >= 0 && sequenceViewerManager.getCircularOffset() > 0) {
                if (interval.getMaxExclusive() < sequenceViewerManager.layout.getSequenceEnd(from) && interval.getMaxExclusive() + sequenceViewerManager.getCircularOffset() <= sequenceViewerManager.alignmentLength) {
                    return new SequenceAnnotationInterval(interval.getMin() + sequenceViewerManager.getCircularOffset() + 1, interval.getMaxExclusive() + sequenceViewerManager.getCircularOffset(), direction);
                }
            }
            return new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), direction);
        });

        int referenceSequenceIndex = consensusSelection.getFrom();
        // Index -1 is read from the consensus, which is computed with a progress dialog if needed;
        // if it is still unavailable, true is returned so the caller copies nothing else.
        if (referenceSequenceIndex == -1 && !sequenceViewerManager.consensus.isCalculated()) {
            sequenceViewerManager.progressRunner.runWithProgress("Evaluating Consensus Sequence", true, false, progressListener -> {
                sequenceViewerManager.consensus.calculate(progressListener);
                return null;
            });
            if (!sequenceViewerManager.consensus.isAvailable()) {
                return true;
            }
        }
        SequenceDocument sequence = sequenceViewerManager.getSequenceForIndex(referenceSequenceIndex);
        // Returning true with nothing copied keeps the caller from falling back to a text copy.
        if (sequence == null) {
            return true;
        }
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(intervals);
        // For a primer the sequence is replaced by the one returned for the annotation, and the
        // copy is named for an extraction or a reverse complement depending on whether the
        // requested direction differs from the annotation's.
        if(primer) {
            sequence = ExtractionUtilities.getSequenceForAnnotation(sequence, selectionFilter.getSelectedAnnotation().getSequenceAnnotation());
            extractionOptions.setOverrideName(ExtractionOptionHelper.getExtractionName(selectionFilter.getSelectedAnnotation().getSequenceAnnotation(), reverseSelectionIfNonAlignment != annotationRightToLeft? ExtractType.reverseComplement : ExtractType.extract, sequence.getName()));
        }

        SequenceDocument seq = SequenceExtractionUtilities.extract(sequence, extractionOptions);

        // A primer is rebuilt through ExtractionFromPrimerAnnotation, using the annotation mapped
        // onto the sequence in alignments, and reverse complemented when the requested direction
        // differs from the annotation's.
        if(primer) {
            try {
                ExtractionFromPrimerAnnotation extractionFromPrimerAnnotation = new ExtractionFromPrimerAnnotation();
                extractionFromPrimerAnnotation.setQuiet(true);
                SequenceAnnotation annotation = sequenceViewerManager.isAlignment() ? ExtractionUtilities.getAnnotationForSequence(sequence, selectionFilter.getSelectedAnnotation().getSequenceAnnotation()) : selectionFilter.getSelectedAnnotation().getSequenceAnnotation();
                seq = extractionFromPrimerAnnotation.extractPrimer((DefaultSequenceDocument) seq, annotation, null, false);
                if (seq == null) {
                    return true;
                }
                if (reverseSelectionIfNonAlignment != annotationRightToLeft) {
                    seq = SequenceExtractionUtilities.reverseComplement(seq, false);
                }
                ((DefaultSequenceDocument) seq).setDescription("Primer extracted from " + sequence.getName());
            } catch (DocumentOperationException e) {
                // Tests fail loudly; otherwise the failure is logged and false lets the caller
                // fall back to the text copy.
                if (TestGeneious.isRunningTest()) {
                    throw new RuntimeException("Failed to create an OligoSequenceDocument from primer annotation");
                } else {
                    DebugLog.warn("Failed to copy oligo sequence document");
                }
                return false;
            }
        }

        final AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(seq);

        SequenceDocument unextractedSequence = null;

        if (sequenceViewerManager.isAlignment()) {
            // The selected region of the sequence with its gaps
            unextractedSequence = SequenceExtractionUtilities.extract(sequence, new SequenceExtractionUtilities.ExtractionOptions(intervals).setRemoveGaps(false));
        }

        ClipboardContents contentsIfListOfAlignments = null;
        // A selection reference into the source document is added only for a single interval and
        // only while there are no unsaved edits.
        if(intervals.size() == 1 && !sequenceViewerManager.editing.hasUnsavedChanges()) {
            SequenceSelection.SelectionInterval selectionInterval = new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, sequenceViewerManager.getDocumentUrn(), SequenceSelection.SequenceDocumentType.Sequence), intervals.get(0).asInterval());
            contentsIfListOfAlignments = new ClipboardContents(sequenceViewerManager.getAnnotatedDocument(referenceSequenceIndex, false, false),
                                                                    new SequenceSelection(new SequenceSelection.SelectionInterval[] {selectionInterval}));
        }
        ClipboardHelper.setClipboardContents(Collections.singletonList(apd), unextractedSequence, contentsIfListOfAlignments);
        return true;
    }

    /**
     * Returns true when the state already matches or the change is made. Enabling first needs edit
     * permission, then for a rotated circular alignment the user's agreement to edit it as linear,
     * then canStartEditing; the last two failures also untick the toggle and return false.
     */
    public boolean setEditingEnabled(boolean enabled) {
        if(viewerManager.editing.isEditingEnabled() == enabled) {
            return true;
        } else if(enabled) {
            if(!viewerManager.editPermissions.checkCanEdit()) {
                return false;
            }
            if (isCircularEditingCancelled() || !viewerManager.editing.canStartEditing()) {
                allowEditingToggle.setSelected(false);
                return false;
            }
        }
        viewerManager.editing.setEditingEnabled(enabled);
        allowEditingToggle.setSelected(enabled);
        // After the change, menu states are refreshed through the scheduler, the editing controls
        // updated and the viewer repainted.
        refresh();
        viewerManager.updateEditingControls();
        viewerManager.repaintViewer();
        return true;
    }

    /**
     * @return true if the alignment is circular and the user chose not to edit it as linear.
     */
    private boolean isCircularEditingCancelled() {
        // The question is asked only while editing is still off and the display is rotated by a
        // circular offset; any answer other than the edit button, including a cancel, counts as
        // cancelled.
        if (!viewerManager.editing.isEditingEnabled() && viewerManager.getCircularOffset() > 0) {
            String message = "Editing of circular alignments is not supported.<br><br>The alignment will be displayed as linear while in editing mode.";
            String edit = "Edit as Linear";
            String cancel = "Cancel";
            String title = "Circular Alignment Editing Unsupported";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {edit, cancel}, title, viewerManager.getComponent());
            dialogOptions.setDefaultButton(edit);
            dialogOptions.setCancelButton(cancel);
            Object result = Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, "editCircularAlignmentAsLinear", "Remember my preference");
            return result != edit;
        }
        return false;
    }


    public static boolean isShiftDown(ActionEvent e) {
        // True when the Shift bit is set in the event's modifier mask.
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Edits the given field of the selected sequence.
     */
    private void editNameField(SequenceViewerNames.NameField nameField, ActionEvent e) {
        // A viewer with one sequence always edits row 0 whatever is selected; otherwise exactly
        // one selected row with a non-negative index is required.
        Interval selection = viewerManager.selection.getSelectedSequenceRange();
        if(viewerManager.getSequenceCount() == 1) {
            selection = new Interval(0);
        }
        if(selection.getLength() != 1 || selection.getMin() < 0) {
            Dialogs.showMessageDialog("You must select a single sequence to edit its " + nameField.getLabel().toLowerCase());
            return;
        }

        // The per-row action computes whether the field is editable; when it isn't, nothing
        // happens and no message is shown.
        GeneiousAction action = createEditFieldAction(selection.getMin(), nameField);
        if(action.isEnabled()) {
            action.actionPerformed(e);
        }
    }

    public void showPopupMenu(Point point, int index) {
        // Rows below the first sequence row are not sequences, so copy, extract, translate and
        // reverse-complement items are disabled for them.
        boolean isValidRow = index >= viewerManager.getFirstSequenceRow();

        JPopupMenu menu = new GPopupMenu();
        selectionModel.refreshSelection(false, false);
        if(restrictedPopup) {
            menu.add(zoomToSelectionAction);
            menu.add(zoomInAction);
            menu.add(zoomOutAction);
            menu.add(zoomIn100Action);
            menu.add(zoomOutFullAction);
            popupMenu = menu;
            menu.show(viewerManager.getComponent(), (int)point.getX(), (int)point.getY());
            return;
        }
        // Right-clicking a row outside the current selection selects that whole row over the full
        // residue range, so the menu acts on the row clicked; a row already selected keeps the
        // existing selection.
        boolean needsReselect = true;
        if(selectionModel.hasResidueSelection() && selectionModel.isSequenceSelected(index)) {
            needsReselect = false;
        } else if(selectionModel.getSelectedRegion(index) != null) {
            needsReselect = false;
        }
        if(needsReselect && isValidRow) {
            selectionModel.setSelectedRegions(new SelectedRegion[] {new SelectedRegion(index, index + 1, viewerManager.selection.getFullResidueRange(), viewerManager.selection.getFullResidueRange())});
        }

        // Run before the menu items are made so they show current enabled states.
        updateMenuState();
        JMenuItem copyMenuItem = new GMenuItem(commonActions.copyAction);
        JComponent copyReverseComplementMenuItem = copyReverseComplementAction.asMenuItem();
        JMenuItem copyNamesAndResiduesMenuItem = new GMenuItem(copyNamesAndResiduesAction);
        JComponent copyTranslationMenuItem = copyTranslationAction.asMenuItem();
        JMenuItem extractMenuItem = new GMenuItem(commonActions.extractAction);
        JMenuItem translateMenuItem = new GMenuItem(commonActions.translateAction);
        JMenuItem reverseComplementMenuItem = new GMenuItem(commonActions.reverseComplementAction);

        // Disabling the menu items rather than the actions leaves the shared actions untouched for
        // the toolbar and main menu.
        if(!isValidRow) {
            copyMenuItem.setEnabled(false);
            copyReverseComplementMenuItem.setEnabled(false);
            copyNamesAndResiduesMenuItem.setEnabled(false);
            copyTranslationMenuItem.setEnabled(false);
            extractMenuItem.setEnabled(false);
            translateMenuItem.setEnabled(false);
            reverseComplementMenuItem.setEnabled(false);
        }

        menu.add(copyMenuItem);
        if(viewerManager.isNucleotide()) {
            menu.add(copyReverseComplementMenuItem);
            // Copy Reverse Complement and Copy Translation need exactly one selected sequence row;
            // Copy Translation appears only while translations are shown.
            copyReverseComplementMenuItem.setEnabled(viewerManager.selection.getSelectedSequenceRange().getLength() == 1);
            boolean showTranslation = (Boolean)viewerManager.controls.translationOptions.showTranslationOption.getValue();
            if(showTranslation) {
                menu.add(copyTranslationMenuItem);
                copyTranslationMenuItem.setEnabled(viewerManager.selection.getSelectedSequenceRange().getLength() == 1);
            }
        }
        copyNamesAndResiduesMenuItem.setText("Copy Sequence Name" + (viewerManager.selection.getSelectedSequenceRange().getLength() > 1 ? "s" : "") + " and " + viewerManager.getResidueTypeName());
        menu.add(copyNamesAndResiduesMenuItem);
        menu.add((JComponent) commonActions.pasteAction.asMenuItem());
        menu.add((JComponent) commonActions.copySpecialAction.asMenuItem());
        final String baseNucleotide = viewerManager.getResidueTypeName();
        // Checks, in order, that residues are selected, that the document can be edited and that
        // the user confirms, before deleting the selection.
        GeneiousAction trimSelectedSequenceAction = new GeneiousAction("Delete Selected " + baseNucleotide) {
            public void actionPerformed(ActionEvent e) {
                if (!viewerManager.selection.hasResidueSelection()) {
                    return;
                }
                if(!viewerManager.editing.ensureEditable(false)) {
                    return;
                }
                if (!viewerManager.editing.confirmEdit("delete " + viewerManager.getResidueTypeNameLowerCase())) {
                    return;
                }
                viewerManager.editing.deleteSelection(false);
            }
        };
        trimSelectedSequenceAction.setEnabled(viewerManager.selection.hasResidueSelection());
        menu.add(new GMenuItem(trimSelectedSequenceAction));
        menu.addSeparator();
        JComponent selectAllMenuItem = viewerManager.controller.selectionActions.selectAllAction.asMenuItem();
        menu.add(selectAllMenuItem);
        GeneiousAction invertAction = new GeneiousAction("Invert Selection") {
            public void actionPerformed(ActionEvent e) {
                if (!viewerManager.selection.hasResidueSelection()) {
                    return;
                }
                viewerManager.selection.invertSelection();
            }
        };
        JMenuItem invertSelectionMenuItem= new GMenuItem(invertAction);
        invertSelectionMenuItem.setEnabled(viewerManager.selection.hasResidueSelection());
        menu.add(invertSelectionMenuItem);
        menu.addSeparator();

        GeneiousAction apppyAnnotationsAction = new GeneiousAction("Apply selected annotations") {
            public void actionPerformed(ActionEvent event) {
                for (String name : getSelectedAnnotationTypes()) {
                    viewerManager.annotationTypes.applyAnnotationType(name, true);
                }
            }
        };
        JMenuItem applySelectedAnnotationsMenuItem = new GMenuItem(apppyAnnotationsAction);
        menu.add(applySelectedAnnotationsMenuItem);
        // Shown only when the selected annotations have exactly one applicable type between them.
        applySelectedAnnotationsMenuItem.setVisible(getSelectedAnnotationTypes().size() == 1);

        final SequenceAnnotationWrapper selectedAnnotation = viewerManager.selection.getSelectedAnnotation();

        GeneiousAction applyRestrictionSiteAction = new GeneiousAction("Apply potential restriction site") {
            public void actionPerformed(ActionEvent e) {
                if (!viewerManager.editing.confirmEdit("apply a potential restriction site")) {
                    return;
                }
                viewerManager.editing.applyPotentialRestrictionSite();
            }
        };
        JMenuItem applyPotentialRestrictionSiteMenuItem = new GMenuItem(applyRestrictionSiteAction);
        menu.add(applyPotentialRestrictionSiteMenuItem);
        // Offered only for single sequences, not alignments, when the selected annotation's type
        // is exactly "potential restriction site".
        applyPotentialRestrictionSiteMenuItem.setVisible(selectedAnnotation != null && !viewerManager.isAlignment() && selectedAnnotation.getType().equals("potential restriction site"));


        GeneiousAction unpairPrimerAction = new GeneiousAction("Unpair primer") {
            public void actionPerformed(ActionEvent e) {
                viewerManager.editing.performEdit(viewerManager.editing.createUnpairPrimerEdit(selectedAnnotation));
            }
        };
        unpairPrimerAction.setProOnly(true);
        JMenuItem unpairPrimerMenuItem = new GMenuItem(unpairPrimerAction);
        menu.add(unpairPrimerMenuItem);
        // Shown only for a primer that already has a pair id.
        unpairPrimerMenuItem.setVisible(selectedAnnotation != null && selectedAnnotation.isPrimer() && selectedAnnotation.getPrimerPairId() != null);


        // The selection is captured when the menu is built, so the pairing action uses the
        // annotations that were selected at that time.
        final List<SequenceAnnotationWrapper> selections = viewerManager.selection.getSelectedAnnotations();
        GeneiousAction pairPrimersAction = new GeneiousAction("Pair selected primers") {
            public void actionPerformed(ActionEvent e) {
                assert(selections.size() == 2);
                viewerManager.editing.performEdit(viewerManager.editing.createPairPrimersEdit(selections.get(0), selections.get(1)));
            }
        };
        pairPrimersAction.setProOnly(true);
        JMenuItem pairPrimersMenuItem = new GMenuItem(pairPrimersAction);
        menu.add(pairPrimersMenuItem);
        // Needs exactly two pairable primers that don't already share a pair id.
        pairPrimersMenuItem.setVisible(selections.size() == 2 && canPairPrimers(selections.get(0), selections.get(1)) && !haveSameKind(selections.get(0), selections.get(1)));


        JMenu annotationOptionsMenu = new JMenu("Annotation");
        // Enabled for row index -1 and above.
        annotationOptionsMenu.setEnabled(index >= -1);

        annotationOptionsMenu.add(new GMenuItem(copyPropertiesAction));

        final List<?> revertableEdits = EditRevertUtilities.getRevertableEdits(viewerManager);
        // Uses the plural label when more than one edit can be reverted, and is disabled when
        // there is none.
        revertEditAction.setName(revertableEdits.size() > 1 ? "Revert Selected Edits" : "Revert Selected Edit");
        JMenuItem editingReposMenuItem = new ProOnlyComponents.MenuItem(revertEditAction);
        String tooltip = "For editing annotations, reverts the " + viewerManager.getResidueTypeNameLowerCase() + " back to what they were originally";
        editingReposMenuItem.setToolTipText(tooltip);
        annotationOptionsMenu.add(editingReposMenuItem);
        revertEditAction.setEnabled(!revertableEdits.isEmpty());

        // Stricter than updateMenuState: edit needs every selected annotation editable and delete
        // needs none of them locked; the Edit item is added only when editing is possible.
        boolean editableSelected = !getSelectedEditableAnnotations().isEmpty();
        boolean selectedCanBeRemoved = !getSelectedRemovableAnnotations().isEmpty();
        editAnnotationAction.setEnabled(editableSelected);
        deleteAnnotationAction.setEnabled(selectedCanBeRemoved);
        deleteAnnotationsOfTypeAction.setEnabled(selectedAnnotation != null);
        addAnnotationAction.setEnabled(true);

        annotationOptionsMenu.add(new ProOnlyComponents.MenuItem(addAnnotationAction));
        if(editableSelected) {
            annotationOptionsMenu.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
        }
        annotationOptionsMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));
        if(selectedAnnotation != null) {
            deleteAnnotationsOfTypeAction.setName("Delete all " + selectedAnnotation.getType());
        }
        annotationOptionsMenu.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));

        // Annotation group items are offered for real sequence rows when the viewer supports them,
        // using only selected annotations of supported types.
        if(isValidRow && viewerManager.supportsAnnotationGroups()) {
            annotationOptionsMenu.addSeparator();
            for(AnnotationGroups group : AnnotationGroups.getGroups(viewerManager, getFirstSelectedAnnotationOfKind(), getSelectedAnnotationsOfKind())) {
                AnnotationMenuBuilder menuBuilder = new AnnotationMenuBuilder(viewerManager, group);
                annotationOptionsMenu.add(menuBuilder.createMenuItem());
            }
        }

        menu.add(annotationOptionsMenu);


        if (selectedAnnotation != null) {
            // The selected annotation's own display options are offered in a submenu named after
            // its options provider.
            AnnotationOptionsProvider optionsProvider = selectedAnnotation.getOptionsProvider();
            String name = optionsProvider.displayName;
            JMenu optionsMenu = new JMenu(name + " Options");
            viewerManager.controls.annotationControls.addOptionsToMenu(optionsMenu, optionsProvider);
            menu.add(optionsMenu);
        }

        if(viewerManager.getSequenceCount() > 1) {
            menu.add(viewerManager.sequenceOrdering.createSortMenu());
        }

        menu.addSeparator();
        menu.add(extractMenuItem);
        menu.add(translateMenuItem);
        menu.add(reverseComplementMenuItem);

        if(viewerManager.isAlignment()) {
            menu.addSeparator();
            final int sequenceIndex = index;
            // Toggling the row that is already the reference clears it by passing -1; any other
            // row becomes the reference, applied as an edit after the document is confirmed
            // editable and any current edit is prepared.
            GeneiousAction.ToggleAction referenceAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence", "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {
                public void actionToggled(ActionEvent e, boolean newState) {
                    if (!viewerManager.editing.ensureEditable(false)) {
                        return;
                    }
                    int newReferenceSequence;
                    if (viewerManager.referenceSequence.isReference(sequenceIndex)) {
                        newReferenceSequence = -1;
                    } else {
                        newReferenceSequence = sequenceIndex;
                    }
                    if(viewerManager.getCurrentEdit() != null && !viewerManager.editing.prepareForEdit(false)) {
                        return;
                    }
                    viewerManager.editing.performEdit(new ReferenceSequenceAction(newReferenceSequence));
                }
            };
            referenceAction.setSelected(viewerManager.referenceSequence.isReference(sequenceIndex));
            referenceAction.setEnabled(sequenceIndex >= 0);
            menu.add((JComponent) referenceAction.asMenuItem());
        }
        if(viewerManager.isAlignment()) {
            menu.addSeparator();
            // Only selected rows that have a referenced document are gathered; the label becomes
            // plural for several, and the action is disabled when none qualify.
            final List<Integer> selectedSequences = new ArrayList<Integer>();
            for(Integer sequenceIndex : viewerManager.selection.getSelectionState().getSelectedSequenceIndices()) {
                if(viewerManager.getReferencedDocument(sequenceIndex) != null) {
                    selectedSequences.add(sequenceIndex);
                }
            }
            String label = "Go to Referenced Sequence";
            if(selectedSequences.size() > 1) {
                label = label + "s";
            }
            GeneiousAction goToReferencedSequencesAction = new GeneiousAction(label, "", HighlightRenderer.referenceIcons) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    viewerManager.openReferencedSequences(selectedSequences, false);
                }
            };
            goToReferencedSequencesAction.setEnabled(selectedSequences.size() > 0);
            menu.add(goToReferencedSequencesAction);

            // The mate item appears only when the alignment has paired reads, and the move item
            // only in contigs.
            if(viewerManager.matePairing.hasAnyPairedReads()) {
                menu.add(createGoToMateAction(index));
            }
            if(viewerManager.isContig()) {
                menu.add(createMoveReadAction(index));
            }
        }


        menu.addSeparator();
        // Copy and edit items are offered per column, the name and the displayed field, each only
        // when that column is shown and a real row was clicked.
        if(((Boolean)viewerManager.controls.nameOptions.showNameOption.getValue()) && index >= 0) {
            menu.add(createCopyFieldAction(index, viewerManager.names.getNameField()));
        }
        if(((Boolean)viewerManager.controls.nameOptions.showFieldOption.getValue()) && index >= 0) {
            menu.add(createCopyFieldAction(index, (SequenceViewerNames.NameField)viewerManager.controls.nameOptions.displayedFieldOption.getValue()));
        }

        if(((Boolean)viewerManager.controls.nameOptions.showNameOption.getValue()) && index >= 0) {
            GeneiousAction editName = createEditFieldAction(index, viewerManager.names.getNameField());
            JMenuItem editNameMenuItem = new GMenuItem(editName);
            editNameMenuItem.setAccelerator(editName.getShortcut());
            menu.add(editNameMenuItem);
        }
        if(((Boolean)viewerManager.controls.nameOptions.showFieldOption.getValue()) && index >= 0) {
            GeneiousAction editDescription = createEditFieldAction(index, (SequenceViewerNames.NameField)viewerManager.controls.nameOptions.displayedFieldOption.getValue());
            JMenuItem editDescriptionMenuItem = new GMenuItem(editDescription);
            editDescriptionMenuItem.setAccelerator(editDescription.getShortcut());
            menu.add(editDescriptionMenuItem);
        }
        if(index >= 0) {
            menu.add((JComponent) getCircularSequencesToggle().asMenuItem());
        }

        if(viewerManager.isAlignment()) {
            menu.addSeparator();
            int sequenceIndex = -2;
            // The same index -2 is passed to getDeletableSequences for the enabled state and to
            // deleteSequences when the action runs; the label counts the selected sequences.
            SequenceViewerEditing.DeleteSequences deleteAction = viewerManager.editing.getDeletableSequences(sequenceIndex);
            int selectedSequenceCount = selectionModel.getSelectedSequenceCount();
            String sequencesDescription = selectedSequenceCount > 1 ? "Remove "  + selectedSequenceCount + " Sequences" : "Remove Sequence";
            GeneiousAction removeSequencesAction = new NordedexAction(new NordedexActionOptions(sequencesDescription, sequencesDescription, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0.0)) {
                public void actionDone(ActionEvent e) {
                    viewerManager.editing.deleteSequences(sequenceIndex);
                }
            };
            removeSequencesAction.setEnabled(deleteAction != SequenceViewerEditing.DeleteSequences.None);
            menu.add(new ProOnlyComponents.MenuItem(removeSequencesAction));
        }

        // Stored so isPopupShowing can report on it.
        popupMenu = menu;
        menu.show(viewerManager.getComponent(), (int)point.getX(), (int)point.getY());
    }

    /**
     * Two primers can pair only when they are on the same sequence, both have a track index below
     * 0, point in opposite directions and each has one interval. Circular sequences always pass;
     * otherwise the primer not directed left must end before the other starts, so 10..30 with
     * 200..220 pairs.
     */
    private boolean canPairPrimers(SequenceAnnotationWrapper primer1, SequenceAnnotationWrapper primer2) {
        if(!primer1.isPrimer() || !primer2.isPrimer() || primer1.getSequenceIndex() != primer2.getSequenceIndex() || primer1.getTrackIndex() >= 0 || primer2.getTrackIndex() >= 0 || primer1.getDirection().equals(primer2.getDirection())) {
            return false;
        }
        if(primer1.getNumberOfIntervals() != 1 || primer2.getNumberOfIntervals() != 1) {
            return false;
        }
        if(viewerManager.isCircularSequence(primer1.getSequenceIndex())) {
            return true;
        }
        SequenceAnnotationWrapper left = primer1.getDirection().isDirectedLeft() ? primer2 : primer1;
        SequenceAnnotationWrapper right = primer1.getDirection().isDirectedLeft() ? primer1 : primer2;
        SequenceAnnotationInterval leftInterval = left.getInterval(0);
        SequenceAnnotationInterval rightInterval = right.getInterval(0);
        return leftInterval.getFrom() < rightInterval.getFrom() && leftInterval.getTo() < rightInterval.getFrom() && leftInterval.getFrom() < rightInterval.getTo();
    }

    /**
     * True only when the first primer has a pair id and the second has the same one.
     */
    private boolean haveSameKind(SequenceAnnotationWrapper primer1, SequenceAnnotationWrapper primer2) {
        String kind1 = primer1.getPrimerPairId();
        return kind1 == null ? false : kind1.equals(primer2.getPrimerPairId());
    }


    private Set<String> getSelectedAnnotationTypes() {
        // A LinkedHashSet removes duplicate types and keeps selection order; annotations without
        // an applicable type are skipped.
        Set<String> selectedTypes = new LinkedHashSet<String>();
        for (SequenceAnnotationWrapper annotation : viewerManager.selection.getSelectedAnnotations()) {
            String type = annotation.getApplicableType();
            if(type != null) {
                selectedTypes.add(type);
            }
        }
        return selectedTypes;
    }

    private GeneiousAction createGoToMateAction(final int sequenceIndex) {
        GeneiousAction action = new GeneiousAction("Go to paired mate", "Go to the mate pair of this read", leftPairIcon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The mate index is looked up again at click time and the selection is replaced by
                // that row.
                int mateIndex = viewerManager.matePairing.getMateIndex(sequenceIndex);
                List selectedSequenceIndices = viewerManager.selection.createSequenceSelection(mateIndex);
                viewerManager.selection.setSelectionState(new SequenceViewerSelectionState(selectedSequenceIndices), true, true);
            }
        };
        // Disabled for non-sequence rows and for reads without a mate.
        action.setEnabled(sequenceIndex >= 0 && viewerManager.matePairing.getMateIndex(sequenceIndex) >= 0);
        return action;
    }

    private GeneiousAction createMoveReadAction(final int sequenceIndex) {
        GeneiousAction action = new GeneiousAction("Move read to position...", "Moves this read to another position in the contig", IconUtilities.getIcons("contig16.png", "contig32.png"))
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                ReadPositioning.moveRead(viewerManager, sequenceIndex);
            }
        };
        // Disabled for non-sequence rows and for the reference sequence.
        action.setEnabled(sequenceIndex >= 0 && !viewerManager.referenceSequence.isReference(sequenceIndex));
        return action;
    }

    /**
     * The action refuses while reference gaps are hidden, prepares an edit (with special options
     * for the reference row), asks for a value, rejects an empty name, and in alignments requiring
     * unique names rejects a name already used by another row. Its enabled state requires an
     * editable String field plus the document-specific checks further down.
     */
    public GeneiousAction createEditFieldAction(final int sequenceIndex, final SequenceViewerNames.NameField fieldToEdit) {
        final boolean editingName = (fieldToEdit == viewerManager.names.getNameField());
        final String prefix = fieldToEdit.getLabel();
        GeneiousAction editFieldAction = new GeneiousAction("Edit " + prefix + "...", "", StandardIcons.addNote.getIcons()) {
            public void actionPerformed(ActionEvent e) {

                if(viewerManager.queryCentricControls.isHidingReferenceGaps()) {
                    Dialogs.showMessageDialog("Sorry, but you can't edit " + prefix.toLowerCase() + " when hiding gaps in the alignment reference " +
                            "sequence. " + SequenceViewerQueryCentricControls.getShowGapsHint(), "Can't Edit " + prefix);
                    return;
                }
                if(viewerManager.referenceSequence.isSet() && viewerManager.referenceSequence.getIndex() == sequenceIndex) {
                    if(!viewerManager.editing.prepareForEditWithOptions(false, false, true, true, false, false, true, false)) {
                        return;
                    }
                } else if(!viewerManager.editing.prepareForEdit(false)) {
                    return;
                }

                Object oldValueObject = viewerManager.names.getFieldValue(sequenceIndex, fieldToEdit);
                // A null value is shown as an empty string, so old and new values can always be
                // compared.
                final String oldValueString = oldValueObject == null ? "" : oldValueObject.toString();
                String newValueString = askForFieldValue(prefix + ": ", oldValueString, "Edit " + prefix, viewerManager.getComponent(), editingName);
                // The returned value is trimmed, so a name of only spaces counts as empty and is
                // refused.
                if (editingName && "".equals(newValueString)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                // null means the dialog was cancelled; an unchanged value also writes nothing.
                if (newValueString != null && !oldValueString.equals(newValueString)) {
                    if (editingName && viewerManager.isAlignment() && viewerManager.nameSettings.requiresUniqueNames()) {
                        for (int i = 0; i < viewerManager.getSequenceCount(); i++) {
                            if (i != sequenceIndex && viewerManager.names.getSequenceName(i).equals(newValueString)) {
                                Dialogs.showMessageDialog("There is already a sequence in this alignment called " + newValueString);
                                return;
                            }
                        }
                    }
                    viewerManager.editing.setFieldValue(sequenceIndex, fieldToEdit.getName(), newValueString);
                }
            }
        };
        // Shows F2 for names and Alt+F2 for other fields on the menu item.
        editFieldAction.setShortcutKey((editingName ? editNameOptions : editDescriptionOptions).getShortcut());

        editFieldAction.setInPopupMenu(true);
        boolean enabled = fieldToEdit.getDocumentField().isEditable() && fieldToEdit.getDocumentField().getValueType() == String.class;
        if(enabled) {
            // Alignments check names and other fields through the alignment document, using the
            // document's own index for the row. Rows in a sequence list need an editable list
            // document, then any immutable sequence is accepted, names need a Renamable document
            // and other fields an AbstractPluginDocument. Standalone sequences keep the
            // field-based result.
            if(viewerManager.isAlignment()) {
                SequenceAlignmentDocument alignment = viewerManager.getAlignmentDocument();
                if (editingName) {
                    enabled = alignment.canSetSequenceNames() && alignment.isEditable();
                } else {
                    enabled = alignment.canSetFieldValue(viewerManager.getDocumentSequenceIndex(sequenceIndex), fieldToEdit.getDocumentField());
                }
            } else if(viewerManager.isInSequenceList(sequenceIndex)) {
                if(!ExtendedEditableSequenceListDocument.class.isAssignableFrom(viewerManager.getAnnotatedDocument(
                            sequenceIndex,
                            false,
                            false
                    ).getDocumentClass())) {
                    enabled = false;
                } else {
                    SequenceDocument doc = viewerManager.getSequence(sequenceIndex);
                    if(doc instanceof ImmutableSequence) {
                        enabled = true;
                    } else if(editingName) {
                        enabled = doc instanceof Renamable;
                    } else {
                        enabled = doc instanceof AbstractPluginDocument;
                    }
                }
            }
        }
        editFieldAction.setEnabled(enabled);
        return editFieldAction;
    }

    private GeneiousAction createCopyFieldAction(final int sequenceIndex, final SequenceViewerNames.NameField fieldToCopy) {
        final String prefix = fieldToCopy.getLabel();
        GeneiousAction copyFieldAction = new GeneiousAction("Copy " + prefix, "") {
            public void actionPerformed(ActionEvent e) {
                Object oldValueObject = viewerManager.names.getFieldValue(sequenceIndex, fieldToCopy);
                // A null field value copies nothing.
                if (oldValueObject != null) {
                    Utils.copyToClipboard(oldValueObject.toString());
                }
            }
        };
        return copyFieldAction;
    }


    public boolean isPopupShowing() {
        return popupMenu != null && popupMenu.isShowing();
    }

    /**
     * Created once. It flips the circularity of sequence 0 and applies the new state to every
     * sequence; making a sequence with end overhangs circular is refused, and several sequences
     * need confirmation, with an extra warning from 100,000 sequences up.
     */
    private GeneiousAction.ToggleAction getCircularSequencesToggle() {
        if(circularSequencesToggle == null) {
            circularSequencesToggle = new GeneiousAction.ToggleAction(circularSequencesOptions) {
                public void actionToggled(ActionEvent e, boolean newState) {
                    if (!viewerManager.editing.ensureEditable(false)) {
                        return;
                    }
                    // The new state comes from sequence 0's current circularity rather than
                    // newState.
                    boolean circular = !viewerManager.circularity.isCircular(0);
                    if(hasOverhangs() && circular) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use Tools -> Cloning -> Ligate Sequences to ligate the ends of this sequence.",
                                                        "Sequence Has Overhangs", viewerManager.dialogParent, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    if(!viewerManager.editing.prepareForEditWithOptions(false, true, false, false, false, false, true, false)) {
                        return;
                    }
                    int count = viewerManager.getSequenceCount();
                    if(circular && count > 1) {
                        String textMessage = "<html>Are you sure you want to set " + (count == 2 ? "both" : "all") + " of these " + StringUtilities.commaFormat(count) +  " sequences as circular?<br><br>" +
                                                "In other words, are you are sure that the end point of each sequence loops back and touches the start point of that sequence?";
                        if(count >= 100000) {
                            textMessage += "<br><br><b>Warning: On " + StringUtilities.commaFormat(count) + " sequences, this is probably not the correct thing to do and is likely to cause performance issues.</b>";
                        }
                        textMessage += "</html>";
                        String option1 = "Make All Circular";
                        String cancel = "Cancel";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {option1, cancel}, "Make Circular?");
                        dialogOptions.setCancelButton(cancel);
                        dialogOptions.setDefaultButton(option1);
                        if(!option1.equals(Dialogs.showDialog(dialogOptions, textMessage))) {
                            return;
                        }
                    }
                    viewerManager.editing.setCircular(-1, circular);
                }
            };
            // The name becomes plural when the viewer holds more than one sequence, and the
            // initial state follows sequence 0.
            circularSequencesToggle.setName("Circular Sequence" + (viewerManager.getSequenceCount() > 1 ? "s" : ""));
            circularSequencesToggle.setSelected(viewerManager.circularity.isCircular(0));
        }
        return circularSequencesToggle;
    }

    /**
     * True when an "overhang" annotation interval on sequence 0 touches base 1 or the last base,
     * using 1-based positions.
     */
    private boolean hasOverhangs() {
        SequenceDocument sequence = viewerManager.getSequence(0);
        int sequenceLength = sequence.getSequenceLength();
        List<SequenceAnnotation> overhangAnnotations = SequenceUtilities.getAnnotationsOfType(sequence, "overhang", false);
        for (SequenceAnnotation annot : overhangAnnotations) {
            for(SequenceAnnotationInterval interval : annot.getIntervals()) {
                if(interval.getMinimumIndex() == 1 || interval.getMaximumIndex() == sequenceLength) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Created once; it flips the current free-end-gaps state after checking that the document can
     * be edited.
     */
    private GeneiousAction.ToggleAction getFreeEndGapsToggle() {
        if(freeEndGapsToggle == null) {
            freeEndGapsToggle = new GeneiousAction.ToggleAction(freeEndGapsOptions) {
                public void actionToggled(ActionEvent e, boolean newState) {
                    if (!viewerManager.editing.ensureEditable(false)) {
                        return;
                    }
                    viewerManager.editing.setFreeEndGaps(!viewerManager.editing.hasFreeEndGaps());
                }
            };
            freeEndGapsToggle.setSelected(viewerManager.editing.hasFreeEndGaps());
        }
        return freeEndGapsToggle;
    }

    public void refresh() {
        viewerManager.refreshScheduler.schedule(refreshTask);
    }


    /**
     * @return the annotations of the given type, or an empty list if any of them is not editable.
     */
    public List<SequenceAnnotationWrapper> getEditableAnnotations(String type) {
         // All or nothing: one non-editable annotation of the type shows a message and empties the
         // result.
         List<SequenceAnnotationWrapper> annotationsOfSameType = viewerManager.annotations.getAnnotationsOfType(type, false);
        for (SequenceAnnotationWrapper selection : annotationsOfSameType) {
            if (!selection.isEditable()) {
                Dialogs.showMessageDialog("At least one " + type + " annotation is not editable.");
                return Collections.emptyList();
            }
        }
        return annotationsOfSameType;
    }



    /**
     * All or nothing as well; an empty selection also gives an empty list, which disables editing
     * in the popup.
     */
    List<SequenceAnnotationWrapper> getSelectedEditableAnnotations() {
        List<SequenceAnnotationWrapper> selection = viewerManager.selection.getSelectedAnnotations();
        for (SequenceAnnotationWrapper element : selection) {
            if (!element.isEditable()) {
                return Collections.emptyList();
            }
        }
        return selection;
    }

    /**
     * Any locked annotation in the selection empties the result, so deletion applies to the whole
     * selection or not at all.
     */
    private List<SequenceAnnotationWrapper> getSelectedRemovableAnnotations() {
        List<SequenceAnnotationWrapper> selection = viewerManager.selection.getSelectedAnnotations();
        for (SequenceAnnotationWrapper element : selection) {
            if (element.isLocked()) {
                return Collections.emptyList();
            }
        }
        return selection;
    }

    /**
     * @return first selected annotation, or null if it is not of a supported kind.
     */
    private SequenceAnnotationWrapper getFirstSelectedAnnotationOfKind() {
        // Returns the first selected annotation, or null when there is none or its type isn't
        // supported by annotation groups.
        SequenceAnnotationWrapper selectedAnnotation = viewerManager.selection.getFirstSelectedAnnotation();
        if(selectedAnnotation != null && !AnnotationGroups.isSupportedType(selectedAnnotation.getType())) {
            return null;
        }
        return selectedAnnotation;
    }

    /**
     * Any unsupported type in the selection gives an empty list.
     */
    private List<SequenceAnnotationWrapper> getSelectedAnnotationsOfKind() {
        List<SequenceAnnotationWrapper> selectedAnnotations = viewerManager.selection.getSelectedAnnotations();
        for(SequenceAnnotationWrapper selectedAnnotation : selectedAnnotations) {
            if(!AnnotationGroups.isSupportedType(selectedAnnotation.getType())) {
                return Collections.emptyList();
            }
        }
        return selectedAnnotations;
    }

    public void updateMenuState() {
        // Does nothing once the viewer is disposed, since a scheduled refresh may still arrive
        // after that.
        if(viewerManager.isDisposed()) {
            return;
        }
        SequenceAnnotationWrapper selectedAnnotation = selectionModel.getSelectedAnnotation();
        boolean haveAnnotation = selectedAnnotation != null;

        // Cut needs editing turned on as well as an editable selection, while export only needs an
        // editable selection.
        boolean canEditSelection = viewerManager.editing.isEditingEnabled() && selectionModel.hasEditableSelection(false);

        commonActions.findAction.setEnabled(true);
        commonActions.copyAction.setEnabled(selectionModel.hasResidueSelection());
        commonActions.saveAction.setEnabled(viewerManager.editing.hasUnsavedChanges());
        commonActions.extractAction.setEnabled(selectionModel.hasResidueSelection());

        commonActions.cutAction.setEnabled(canEditSelection);
        commonActions.exportSelectionAction.setEnabled(selectionModel.hasEditableSelection(false));

        copyPropertiesAction.setEnabled(haveAnnotation);
        editAnnotationAction.setEnabled(selectedAnnotation != null && !selectedAnnotation.isLocked());
        deleteAnnotationAction.setEnabled(selectedAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(haveAnnotation);
        commonActions.undoAction.setEnabled(viewerManager.editing.canUndo());
        commonActions.redoAction.setEnabled(viewerManager.editing.canRedo());

        commonActions.updateActionStates();
        final boolean isAnnotatingAlignment = viewerManager.isAnnotatingAlignment();
        // Adding needs an editable selection and a viewer that is not annotating an alignment;
        // editing needs every selected annotation editable.
        final boolean canAddAnnotation = !isAnnotatingAlignment && selectionModel.hasEditableSelection(true);
        final List<SequenceAnnotationWrapper> editableAnnotations = getSelectedEditableAnnotations();
        final boolean canEditAnnotations = !editableAnnotations.isEmpty();
        commonActions.annotationAction.setEnabled(canAddAnnotation || canEditAnnotations);
        if(commonActions.annotationAction.isEnabled()) {
            // A custom name set elsewhere is left as it is. Otherwise the label says Edit
            // Annotations for several editable annotations, Edit Annotation for one or when
            // annotating an alignment, and Add Annotation in other cases.
            if(!viewerManager.annotationActionState.hasCustomName()) {  //do not override the name
                String s;
                if (canEditAnnotations || isAnnotatingAlignment) {
                    if(editableAnnotations.size() > 1) {
                        s = "Edit Annotations";
                    } else {
                        s =  "Edit Annotation";
                    }
                } else {
                    s = "Add Annotation";
                }
                commonActions.annotationAction.setName(s);
            }
            commonActions.annotationAction.setIcons(canEditAnnotations ? editAnnotationIcons : addAnnotationIcons);
        } else {
            if(!viewerManager.annotationActionState.hasCustomName()) {
                commonActions.annotationAction.setName(isAnnotatingAlignment ? SequenceViewerCommonActionsProvider.addAlignmentAnnotationOptions.getName() : SequenceViewerCommonActionsProvider.addAnnotationOptions.getName());
            }
        }
        commonActions.previousSelectionAction.setEnabled(viewerManager.selectionTracker.hasPreviousSelection());
        commonActions.nextSelectionAction.setEnabled(viewerManager.selectionTracker.hasNextSelection());

        // Reverse complement, translate and RNA/DNA conversion apply only to nucleotide data.
        commonActions.reverseComplementAction.setEnabled(viewerManager.isNucleotide());
        commonActions.translateAction.setEnabled(viewerManager.isNucleotide());
        commonActions.translateAction.setEnabled(viewerManager.isNucleotide());

        convertRnaDnaAction.setEnabled(viewerManager.isNucleotide());
        // Changing the numbering needs a single editable standalone sequence, as checked by
        // canEditSingleSequence.
        changeNumberingAction.setEnabled(canEditSingleSequence());
        goToNextAgreement.setEnabled(viewerManager.isAlignment());
        goToPreviousAgreement.setEnabled(viewerManager.isAlignment());
        goToNextAgreementGapped.setEnabled(viewerManager.isAlignment());
        goToPreviousAgreementGapped.setEnabled(viewerManager.isAlignment());
        goToNextAgreementEnds.setEnabled(viewerManager.isAlignment());
        goToPreviousAgreementEnds.setEnabled(viewerManager.isAlignment());
        goToNextAgreementRange.setEnabled(viewerManager.isAlignment());
        goToPreviousAgreementRange.setEnabled(viewerManager.isAlignment());
        goToNextAgreementAmbiguous.setEnabled(viewerManager.isAlignment());
        goToPreviousAgreementAmbiguous.setEnabled(viewerManager.isAlignment());


        viewerManager.controls.annotationControls.updateActions();
        // Copying a reverse complement or translation needs nucleotide data and exactly one
        // selected sequence row.
        commonActions.copyReverseComplementAction.setEnabled(viewerManager.isNucleotide() && viewerManager.selection.getSelectedSequenceRange().getLength() == 1);
        commonActions.copyTranslationAction.setEnabled(viewerManager.isNucleotide() && viewerManager.selection.getSelectedSequenceRange().getLength() == 1);

    }
    /**
     * True only for a single sequence that is not an alignment, not part of a sequence list, and
     * editable.
     */
    private boolean canEditSingleSequence() {
        return !viewerManager.isAlignment()
                && viewerManager.getSequenceCount() == 1
                && !viewerManager.isInSequenceList(0)
                && viewerManager.getSequence(0) instanceof EditableSequenceDocument;
    }

    /**
     * Built once: generator actions and installed document operations located in the Annotate &
     * Predict menu are gathered, operations enabled only if their selection signatures match the
     * viewer's documents at build time. Dividers go at 0.2 and 0.3, plus 0.6 when some item sits
     * beyond 0.6, before sorting by main-menu position.
     */
    private GeneiousAction getAnnotateAndPredictMenu() {
        if (annotateAndPredictMenu == null) {
            List<GeneiousAction> menuContents = new ArrayList<GeneiousAction>();
            generatorActions = annotationGenerators.getGeneratorActions();
            boolean useDividers = false;
            for (SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions) {
                if(action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                    menuContents.add(action);
                    useDividers |= action.getOptions().getMainMenuPosition() > 0.6;
                }
            }

            for(final DocumentOperation operation : PluginUtilities.getDocumentOperations()) {
                final GeneiousActionOptions actionOptions = operation.getActionOptions();
                if(actionOptions.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                    GeneiousAction action = new GeneiousAction(actionOptions) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            runDocumentOperation(actionOptions, operation);
                        }
                    };
                    action.setEnabled(DocumentSelectionSignature.matches(operation.getSelectionSignatures(), Arrays.asList(viewerManager.getDocuments())));
                    useDividers |= action.getOptions().getMainMenuPosition() > 0.6;
                    menuContents.add(action);
                }
            }

            menuContents.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.2));
            menuContents.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.3));
            if(useDividers) {
                menuContents.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.6));
            }

            List<GeneiousAction> actions = GeneiousAction.getActionsInMainMenuOrder(menuContents);
            annotateAndPredictMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Annotate & Predict", null, IconUtilities.getIcons("annotatePredict16.png", "annotatePredict32.png")), actions) {
                public void actionPerformed(ActionEvent e) {
                    super.actionPerformed(e);
                }
            };
        }
        return annotateAndPredictMenu;
    }


    /**
     * Asks whether unsaved changes should be saved before running an operation.
     *
     * @return false if the operation should not be run.
     */
    private boolean confirmUnsavedChanges(AnnotatedPluginDocument[] docs) {
        // On macOS Cancel sits between Save and Don't Save. Save runs the save action; if it is
        // still enabled afterwards the save is taken as failed and the user decides whether to go
        // on. Don't Save returns true, and any other answer, including cancel, returns false.
        String[] buttonLabels;
        if(SystemUtilities.isMac()) {
            buttonLabels = new String[]{saveLabel, cancelLabel, dontSaveLabel};
        } else {
            buttonLabels = new String[]{saveLabel, dontSaveLabel, cancelLabel};
        }
        String title = "Unsaved changes";
        String message = "There are currently unsaved changes to " + (docs.length > 1 ? "these documents" : "this document") + ". Do you want to save those changes so that they " +
                "apply to this operation?";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttonLabels, title, null, Dialogs.DialogIcon.INFORMATION);
        options.setCancelButton(cancelLabel);

        Object answer = Dialogs.showDialog(options, message);

        if(answer.equals(saveLabel)) {
            commonActions.saveAction.actionPerformed(null);
            if (commonActions.saveAction.isEnabled()) {
                if(!Dialogs.showYesNoDialog("Changes could not be saved. Do you want to perform the operation anyway without the changes?", " Changes could not be saved", null, Dialogs.DialogIcon.WARNING)) {
                    return false;
                }
            }
        } else {
            if(!answer.equals(dontSaveLabel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the operation on a new thread with the viewer's documents and the current sequence
     * selection, or an empty selection when there is none, after asking about unsaved changes
     * while save is enabled.
     */
    private void runDocumentOperation(GeneiousActionOptions options, final DocumentOperation operation) {
        final String actionName = options.getName();
        final AnnotatedPluginDocument[] documents = viewerManager.getDocuments();

        if(commonActions.saveAction.isEnabled()) {
            if(!confirmUnsavedChanges(documents)) {
                return;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                SequenceSelection selection = viewerManager.selectionTracker.getSequenceSelection();
                if(selection == null) {
                    selection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                }
                com.nordedex.geneious.common.operations.OperationRunner.getInstance().run(operation, Arrays.asList(documents), selection, actionName, viewerManager.operationContext);
            }
        }).start();
    }

    /**
     * Built once from generator actions whose class name contains the primer design package and
     * whose parent options are named "Primers", with a divider at popup position 0.49 and sorted
     * by popup order; building it also replaces generatorActions.
     */
    public GeneiousAction getPrimerDesignMenu() {
        if (primerDesignMenu == null) {
            List<GeneiousAction> menuContents = new ArrayList<GeneiousAction>();
            generatorActions = annotationGenerators.getGeneratorActions();
            for (SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions) {
                if(action.getGeneratorClassName().contains("com.nordedex.plugins.primerDesign")
                        && action.getOptions().getParentOptions() != null
                        && action.getOptions().getParentOptions().getName().equals("Primers")) {
                    menuContents.add(action);
                }
            }
            menuContents.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.49));

            List<GeneiousAction> actions = GeneiousAction.getActionsInPopupMenuOrder(menuContents);
            primerDesignMenu = new GeneiousAction.SubMenu(
                    new GeneiousActionOptions("Primer Design", null, IconUtilities.getIcons("primers16.png", "primers24.png", "primers32.png", "primers48.png", "primers64.png")),
                    actions
            );
        }
        return primerDesignMenu;
    }

    /**
     * Only toggles already created are resynchronised, and generator actions re-check their
     * enabled state once they exist.
     */
    public void updateToggles() {
        if(circularSequencesToggle != null) {
            circularSequencesToggle.setSelected(viewerManager.circularity.isCircular(0));
        }
        if(generatorActions != null) {
            for (SequenceViewerAnnotationGenerators.GeneratorAction action : generatorActions) {
                action.checkEnabled();
            }
        }
        if(freeEndGapsToggle != null) {
            freeEndGapsToggle.setSelected(viewerManager.editing.hasFreeEndGaps());
        }
    }

    public GeneiousAction.ToggleAction getAllowEditingToggle() {
        return allowEditingToggle;
    }

    /**
     * Uses Options rather than input dialog to get focus correct.
     *
     * @param prompt
     * @param oldValue
     * @param title
     * @param parent
     * @param editingName if true and the old value ends with " (reversed)", only the part before that suffix is
     * initially selected.
     *
     * @return the trimmed value, or null if canceled.
     */
    private static String askForFieldValue(String prompt, final String oldValue, String title, JComponent parent, final boolean editingName) {
        // For a name ending in " (reversed)", the dialog's default focus is turned off and, once
        // the dialog is processing events, only the part before the suffix is selected: "abc
        // (reversed)" selects "abc".
        Options options = new Options(SequenceViewerActions.class);
        final Options.StringOption stringOption = options.addStringOption("fieldToEditStringOption", prompt, oldValue);

        if(editingName && oldValue.endsWith(" (reversed)")) {
            final JTextField textField = ((JTextField) stringOption.getComponent());
            textField.putClientProperty("Dialogs.dontInitiallyFocus", true);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    textField.requestFocusInWindow();
                    textField.setSelectionStart(0);
                    textField.setSelectionEnd(oldValue.length() - " (reversed)".length());
                }
            });
        }

        boolean okClicked = Dialogs.showOptionsDialog(options, title, false, parent);
        // OK returns the trimmed text and cancel returns null.
        return okClicked ? ((String)stringOption.getValue()).trim() : null;
    }

    public GeneiousAction getExportGraphsAction() {
        return exportGraphsAction;
    }

    public void setRestrictedPopup(boolean restrictedPopup) {
        // Read each time showPopupMenu runs, so the change applies to the next popup.
        this.restrictedPopup = restrictedPopup;
    }
}
