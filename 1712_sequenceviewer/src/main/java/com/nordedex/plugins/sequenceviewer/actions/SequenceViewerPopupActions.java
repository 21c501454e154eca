/*
 * Builds and keeps the actions a sequence viewer offers in its toolbar, main menus and right-click
 * popup, and keeps their enabled, selected and label states in step with the viewer's selection,
 * edit mode and document kind. The constructor creates the navigation, conversion and export
 * actions and then picks an action provider: the shared common-actions provider itself when it is
 * enabled, otherwise a wrapper that appends this class's own actions. showPopupMenu builds a new
 * popup on every call and adjusts the selection before reading it. updateActionStates recomputes
 * enablement and runs directly or through scheduleUpdate. The submenus and the circular and free
 * end gaps toggles are created on first request and cached, so only refreshCheckedStates and
 * updateActionStates change their state later.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.operations.OperationsManager;
import com.nordedex.geneious.common.privateapi.DocumentClipboard;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.ExtendedActionProvider;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.ExtensionRegistry;
import com.nordedex.plugins.sequenceviewer.SequenceNameModel;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.ZoomControl;
import com.nordedex.plugins.sequenceviewer.actions.gotoresidue.GoToResidueAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGeneratorRunner;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypeMenuItem;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.editing.EditReverter;
import com.nordedex.plugins.sequenceviewer.editing.EditTarget;
import com.nordedex.plugins.sequenceviewer.editing.ReadMover;
import com.nordedex.plugins.sequenceviewer.editing.ReferenceSequenceEdit;
import com.nordedex.plugins.sequenceviewer.extraction.SequenceExtractor;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceLabelRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionModel;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.ClipboardUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import unnamed.AnnotationTypeFilters;

/**
 * class to contain SequenceViewer's Geneious actions and respond to their events
 */
public final class SequenceViewerPopupActions {
    /**
     * Built once in the constructor from the same viewer and selection model that this class
     * reads.
     */
    public final SequenceExtractor extractor;
    private SequenceViewer2 viewer;
    private SequenceViewerSelectionModel selection;
    /**
     * Source of the generator actions; getAnnotateAndPredictMenu and getPrimerDesignMenu each
     * reload generatorActions from it when they build their menus.
     */
    public AnnotationGeneratorRunner annotationGenerators;
    /**
     * Changed only through setEditingEnabled; the wrapping provider reads it to decide whether the
     * primer design submenu is listed.
     */
    private boolean editingEnabled = false;
    /**
     * Stays null until one of the submenu builders runs. After that it holds the latest list from
     * annotationGenerators, which getExternalActions appends and refreshCheckedStates re-checks.
     */
    private List<AnnotationGeneratorRunner.GeneratorAction> generatorActions;

    /**
     * Eight GoToNextAgreement variants. Each is forward or reverse, and each is combined with
     * either no variant flag or exactly one of the inverted, third and fourth flags.
     * updateActionStates enables all eight only for alignments.
     */
    private GeneiousAction nextAgreementAction;
    private GeneiousAction nextAgreementReverseAction;
    private GeneiousAction nextAgreementInvertedAction;
    private GeneiousAction nextAgreementReverseInvertedAction;
    private GeneiousAction nextAgreementThirdAction;
    private GeneiousAction nextAgreementReverseThirdAction;
    private GeneiousAction nextAgreementFourthAction;
    private GeneiousAction nextAgreementReverseFourthAction;

    /**
     * updateActionStates enables the RNA/DNA conversion for nucleotide viewers and the numbering
     * change only when isSingleSequenceEditable holds.
     */
    private GeneiousAction convertRnaDnaAction;
    private GeneiousAction changeNumberingAction;
    private GeneiousAction goToResidueAction;
    private GeneiousAction exportGraphsAction;

    /**
     * Shared icons; updateActionStates swaps the edit and add icons onto the common annotation
     * action depending on what is selected.
     */
    public static final Icons annotationIcon = IconUtilities.getIcons("annotation16.png");
    public static final Icons addAnnotationIcon = IconUtilities.getIcons("addAnnotation16.png");
    public static final Icons editAnnotationIcon = IconUtilities.getIcons("editAnnotation16.png");

    /**
     * Options shared by every instance. The zoom shortcuts use the platform menu mask, and adding
     * ALT to the same keys selects the 100% and full-view variants.
     */
    public static final GeneiousActionOptions allowEditingOptions = new GeneiousActionOptions("Allow Editing", "Allow editing the sequences or alignment", StandardIcons.edit.getIcons()).setProOnly(true);
    public static final GeneiousActionOptions zoomInOptions = new GeneiousActionOptions("Zoom In").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomOutOptions = new GeneiousActionOptions("Zoom Out").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK));
    public static final GeneiousActionOptions zoomTo100Options = new GeneiousActionOptions("Zoom in to 100%").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomOutFullOptions = new GeneiousActionOptions("Zoom out to full view").setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GuiUtilities.MENU_MASK | KeyEvent.ALT_MASK));
    public static final GeneiousActionOptions zoomToSelectionOptions = new GeneiousActionOptions("Zoom to selection");
    /**
     * Places the circular toggle in the Sequence main menu and in the popup;
     * getCircularSequenceAction builds its single toggle from these options.
     */
    public static final GeneiousActionOptions circularOptions = new GeneiousActionOptions("Circular Sequences", "Sets whether the selected sequences are circular.",
                    IconUtilities.getIcons("circular16.png", "circular24.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.31).setInPopupMenu(true, 0.83);
    /**
     * Options for the free end gaps toggle, which getReferenceSequenceAction creates lazily for
     * alignments that are not contigs.
     */
    public static final GeneiousActionOptions freeEndGapsOptions = new GeneiousActionOptions("Free End Gaps Alignment", "Whether or not this alignment is considered to have free end gaps. " +
            "Free end gaps are not rendered and do not contribute towards statistics nor the similarity graph.",
                    IconUtilities.getIcons("freeEndGaps16.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.32).setInPopupMenu(true, 0.86);

    /**
     * Set by initActionProvider to either commonActions itself or a wrapper around it, and
     * returned by getActionProvider.
     */
    public ActionProvider actionProvider;
    public SequenceViewerCommonActionsProvider commonActions;

    /**
     * Instance field initializers, including the anonymous actions declared further down, run
     * before this body, so every action the wrapper lists already exists when initActionProvider
     * is called last.
     */
    public SequenceViewerPopupActions(SequenceViewer2 viewer, SequenceViewerSelectionModel selection, SequenceViewerCommonActionsProvider commonActions) {
        this.commonActions = commonActions;
        this.extractor = new SequenceExtractor(viewer, selection);
        this.viewer = viewer;
        this.selection = selection;
        annotationGenerators = new AnnotationGeneratorRunner(viewer);

        // Arguments after the viewer are the reverse flag followed by three variant flags; in
        // these calls at most one of the three variant flags is true.
        nextAgreementAction = new GoToNextAgreement(viewer, false, false, false, false);
        nextAgreementReverseAction = new GoToNextAgreement(viewer, true, false, false, false);
        nextAgreementInvertedAction = new GoToNextAgreement(viewer, false, true, false, false);
        nextAgreementReverseInvertedAction = new GoToNextAgreement(viewer, true, true, false, false);
        nextAgreementThirdAction = new GoToNextAgreement(viewer, false, false, true, false);
        nextAgreementReverseThirdAction = new GoToNextAgreement(viewer, true, false, true, false);
        nextAgreementFourthAction = new GoToNextAgreement(viewer, false, false, false, true);
        nextAgreementReverseFourthAction = new GoToNextAgreement(viewer, true, false, false, true);

        convertRnaDnaAction = new ConvertBetweenRnaAndDnaAction(viewer);
        changeNumberingAction = new ChangeNumberingAction(viewer);

        goToResidueAction = new GoToResidueAction(viewer);
        exportGraphsAction = new ExportGraphsAction(viewer);

        // Must come after the actions above are assigned, because the wrapper's getExternalActions
        // adds these fields to its list.
        initActionProvider(commonActions);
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
     * Returns early when nothing changes, so editingChanged listeners are notified only on a real
     * transition.
     */
    public void setEditingEnabled(boolean enabled) {
        if(this.editingEnabled == enabled) {
            return;
        }
        this.editingEnabled = enabled;
        commonActions.editingChanged.fire();
    }

    /**
     * When the common provider is enabled it is used unchanged. Otherwise an
     * ExtendedActionProvider wraps it and adds this viewer's actions. The wrapper checks
     * provider.isEnabled() again on every call, so the extra actions are listed only while the
     * provider stays disabled.
     */
    private void initActionProvider(final SequenceViewerCommonActionsProvider provider) {
        if(provider.isEnabled()) {
            this.actionProvider = provider;
        } else {
            this.actionProvider = new ExtendedActionProvider(provider) {
                private boolean isCommonEnabled() {
                    return provider.isEnabled();
                }

                // Starts with the wrapped provider's actions. While common actions are disabled it
                // adds the editing toggle and the Annotate & Predict menu between dividers. It
                // then appends every registered extension's toolbar actions. Each call also syncs
                // the toggle with the edit controller and calls updateActionStates, so asking for
                // the list refreshes enablement too.
                @Override
                public List<GeneiousAction> getOtherActions() {
                    List<GeneiousAction> list = new ArrayList<GeneiousAction>();
                    list.addAll(super.getOtherActions());

                    if(!isCommonEnabled()) {
                        list.add(new GeneiousAction.Divider());
                        list.add(editingToggleAction);
                        list.add(getAnnotateAndPredictMenu());

                        // Primer design is offered only after setEditingEnabled(true) and only for
                        // nucleotide viewers.
                        if(editingEnabled && viewer.isNucleotide()) {
                            list.add(getPrimerDesignMenu());
                        }
                        list.add(new GeneiousAction.Divider());
                        // Keeps the toggle's check mark in line with edit mode changes made
                        // through other paths.
                        editingToggleAction.setSelected(viewer.editController.isEditMode());
                    }

                    for (ExtensionRegistry.ExtensionEntry entry : viewer.extensionRegistry.getEntries()) {
                        list.addAll(entry.getExtension().getToolbarActions());
                    }
                    updateActionStates();

                    return list;
                }

                // Actions exposed for shortcuts and main menus. The Go To action is renamed on
                // each call, to Base for nucleotide viewers and to Residue for others.
                @Override
                public List<GeneiousAction> getExternalActions() {
                    List<GeneiousAction> list = new ArrayList<GeneiousAction>(super.getExternalActions());
                    if (!isCommonEnabled()) {
                        list.add(goToResidueAction);
                        list.add(exportGraphsAction);
                        goToResidueAction.setName("Go To " + (viewer.isNucleotide() ? "Base..." : "Residue..."));
                        list.add(nextAgreementAction);
                        list.add(nextAgreementReverseAction);
                        list.add(nextAgreementInvertedAction);
                        list.add(nextAgreementReverseInvertedAction);
                        list.add(nextAgreementThirdAction);
                        list.add(nextAgreementReverseThirdAction);
                        list.add(nextAgreementFourthAction);
                        list.add(nextAgreementReverseFourthAction);
                        list.add(provider.cutAction);
                        list.add(provider.deleteAction);
                        list.add(provider.pasteAction);
                        list.add(convertRnaDnaAction);
                        list.add(changeNumberingAction);
                        list.add(zoomInAction);
                        list.add(zoomOutAction);
                        list.add(zoomOutFullAction);
                        list.add(zoomTo100Action);
                        list.add(zoomToSelectionAction);

                        // Still null if neither submenu has been built yet, in which case no
                        // generator actions are added.
                        if (generatorActions != null) {
                            list.addAll(generatorActions);
                        }

                        // A second toggle on the same options, kept out of the main toolbar.
                        // Toggling it copies the new value onto editingToggleAction and runs that
                        // toggle's handler, which calls setEditMode.
                        list.add(new GeneiousAction.ToggleAction(editingToggleAction) {
                            public void actionToggled(ActionEvent event, boolean newValue) {
                                editingToggleAction.setSelected(newValue);
                                editingToggleAction.actionToggled(event, newValue);
                            }
                        }.setInMainToolbar(false));

                        list.add(viewer.sequenceActions.copyFeaturesAction);
                        list.add(viewer.sequenceActions.exportAction);

                        // Non-alignments get the circular toggle, and alignments that are not
                        // contigs get the free end gaps toggle from getReferenceSequenceAction.
                        // Contigs get neither.
                        if(!viewer.isAlignment()) {
                            list.add(getCircularSequenceAction());
                        }
                        else {
                            if(!viewer.isContig()) {
                                list.add(getReferenceSequenceAction());
                            }
                        }
                    }
                    return list;
                }
            };
        }
    }

    /**
     * Listed in the popup only for nucleotide viewers.
     */
    private GeneiousAction copyReverseComplementAction = new GeneiousAction("Copy (Reverse Complement)") {
        public void actionPerformed(ActionEvent e) {
            copySelection(true);
        }
    };

    /**
     * First tries copyAnnotationIntervals, which copies an extracted document when the selection
     * covers a single row. Plain residue text is copied only when that call returns false. With a
     * single selected annotation the residues come from that annotation on its row's sequence
     * document; otherwise the selection model supplies them. Reverse complement is applied to the
     * text only when residues is not null.
     */
    public void copySelection(boolean reverseComplement) {
        if (!copyAnnotationIntervals(viewer, selection, reverseComplement)) {

            String residues;
            EditableAnnotation singleAnnotation = selection.getSingleAnnotation();
            if (singleAnnotation != null) {
                SequenceDocument document = viewer.getSequenceDocument(singleAnnotation.getSequenceIndex());
                // Copies nothing when the annotation's row has no sequence document.
                if (document == null) {
                    return;
                }
                residues = AnnotationTypeFilters.getAnnotationSequence(document, singleAnnotation);
            } else {
                residues = selection.getResidues(false, true);
            }
            if (reverseComplement && residues != null) {
                residues = SequenceUtilities.reverseComplement(residues).toString();
            }
            ClipboardUtilities.copy(residues);
        }
    }

    /**
     * Returns false so that the caller falls back to a text copy. Returns true once it has taken
     * the request, even when it copies nothing because the consensus is not ready or the row has
     * no document. It accepts only a selection whose interval has length 1 and at most one
     * selected annotation. Each selected region is mapped to a 1-based annotation interval,
     * extracted as a new document and put on the document clipboard.
     */
    static boolean copyAnnotationIntervals(final SequenceViewer2 viewer, SequenceViewerSelectionModel selection, final boolean reverseComplement) {
        if (!selection.hasSelection()) {
            return false;
        }

        final Interval range = selection.getSelectionInterval();
        if (range.getLength() != 1 || selection.getSelectedAnnotations().size() > 1) {
            return false;
        }
        // True only when exactly one annotation is selected and that annotation runs right to
        // left.
        boolean segmentsAreReversed = selection.getSingleAnnotation() != null && selection.getSingleAnnotation().getDirection2() == SequenceAnnotationInterval.Direction.rightToLeft;

        // Acts as an exclusive or: a right-to-left annotation copied plainly extracts right to
        // left, while a reverse-complement copy of the same annotation extracts left to right.
        final boolean reverse = segmentsAreReversed ? !reverseComplement : reverseComplement;

        final SequenceAnnotationInterval.Direction direction = reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        // Lists.transform applies this lazily each time the view is read, so it runs separately
        // for each of the two extractions below.
        final Function<SelectedRegion, SequenceAnnotationInterval> toInterval = new Function<SelectedRegion, SequenceAnnotationInterval>() {
            public SequenceAnnotationInterval apply(SelectedRegion sourceInterval) {
                Interval presentationCoordinates = sourceInterval.getInterval();

                // The row index taken from the selection interval; negative values, such as the -1
                // checked below, skip the circular adjustment.
                int start = range.getFrom();
                if(start >= 0) {
                    // For a circular sequence, a region whose exclusive end lies before the mapped
                    // start is shifted forward by one circular length, provided the shifted end
                    // still fits within sequenceLength. Example: circular length 100,
                    // sequenceLength 200, mapped start 90, region [5,10); since 10 < 90 and 110 <=
                    // 200, the region becomes [105,110).
                    if (viewer.getCircularLength() > 0) {
                        int boundToCheck = viewer.sequenceMapper.mapPosition(start);
                        // this is zero-offset. Therefore, to see that the annotation NEEDS to be unwrapped, we check whether their max is < the start FIRST
                        if (presentationCoordinates.getMaxExclusive() < boundToCheck && presentationCoordinates.getMaxExclusive() + viewer.getCircularLength() <= viewer.sequenceLength) {
                            // add the length of the sequence
                            presentationCoordinates = presentationCoordinates.offsetBy(viewer.getCircularLength());
                        }
                    }
                }

                // Turns the 0-based half-open region into 1-based inclusive bounds: [105,110)
                // becomes 106..110.
                int newStart = presentationCoordinates.getMin();
                int newEnd = presentationCoordinates.getMaxExclusive();
                return new SequenceAnnotationInterval(newStart + 1, newEnd, direction);    // +1 as we extract the sequence exclusive
            }
        };

        // The row to extract from, which is also the index passed to getSequenceDocument.
        int draggingSequenceIndex = range.getFrom();

        // For the consensus row the consensus is computed under a progress dialog first. If it is
        // still not ready afterwards, the request counts as handled and nothing is copied.
        if (draggingSequenceIndex == -1 && !viewer.consensusSequence.isComputed()) {
            viewer.progressHandler.runWithProgress("Evaluating Consensus Sequence", true, false, new ProgressTask<String>() {
                @Override
                public String run(ProgressListener progressListener) {
                    viewer.consensusSequence.compute(progressListener);
                    return null;
                }
            });
            if (!viewer.consensusSequence.isReady()) {
                return true;
            }
        }

        SequenceDocument sequenceDocument = viewer.getSequenceDocument(draggingSequenceIndex);
        if (sequenceDocument == null) {
            return true;
        }
        // Wraps the transformed regions in extraction options and turns the result into a document
        // for the clipboard; the second extraction below differs only by keeping gaps.
        SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(Lists.transform(selection.getSelectedRegions(), toInterval));
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(SequenceExtractionUtilities.extract(sequenceDocument, extractionOptions));
        // A right-to-left annotation gives the copy the name returned by getReversedSequenceName.
        if (segmentsAreReversed) {
            String reversedSequenceName = SequenceExtractionUtilities.getReversedSequenceName(document.getName());
            document.setName(reversedSequenceName);
        }
        SequenceDocument sequenceWithGaps = null;
        // Only alignments get a gapped copy as well; it is passed to the clipboard alongside the
        // document and stays null otherwise.
        if (viewer.isAlignment()) {
             sequenceWithGaps = SequenceExtractionUtilities.extract(sequenceDocument, new SequenceExtractionUtilities.ExtractionOptions(Lists.transform(selection.getSelectedRegions(), toInterval)).setRemoveGaps(false));
        }
        DocumentClipboard.copy(Collections.<AnnotatedPluginDocument>singletonList(document), sequenceWithGaps);
        return true;
    }

    /**
     * Copies the same residue text as the plain copy, but with the first argument set to true so
     * that names are included.
     */
    private Action copyNamesAndResiduesAction = new AbstractAction("Copy Names and Residues") {
        public void actionPerformed(ActionEvent e) {
            String pairs = selection.getResidues(true, true);
            ClipboardUtilities.copy(pairs);
        }
    };

    /**
     * Reads isSelected instead of newState, because setEditMode may uncheck the toggle again when
     * entering edit mode is refused.
     */
    private GeneiousAction.ToggleAction editingToggleAction = new GeneiousAction.ToggleAction(allowEditingOptions) {
        @Override
        public void actionToggled(ActionEvent e, boolean newState) {
            setEditMode(editingToggleAction.isSelected());
        }
    };

    /**
     * Returns true when edit mode already matches the request or after the change is applied.
     * Returns false when permissions forbid entering edit mode or when the user declines either
     * dialog. Leaving edit mode needs no confirmation. After a change it schedules an action
     * refresh, then relays out and repaints the viewer.
     */
    public boolean setEditMode(boolean enable) {
        if (viewer.editController.isEditMode() == enable) {
            return true;
        }
        else if(enable) {
            if(!viewer.editPermissions.canEnterEditMode()) {
                return false;
            }

            // confirmLinearEditing returns true when the user cancels, so either refusal unchecks
            // the toggle before returning.
            if(confirmLinearEditing() || !viewer.editController.confirmEditing()) {
                editingToggleAction.setSelected(false);
                return false;
            }
        }

        viewer.editController.setEditMode(enable);
        editingToggleAction.setSelected(enable);
        scheduleUpdate();

        viewer.refreshLayout();
        viewer.repaintViewer();

        return true;
    }

    /**
     * If a circular alignment is about to enter edit mode then we provide the
     * user with a message that their alignment will displayed as linear in
     * edit mode and give them the option to cancel
     */
    private boolean confirmLinearEditing() {
        // Asks only when moving into edit mode with a circular length above zero. Any result other
        // than the Edit as Linear string object counts as cancel, and the result is compared by
        // reference.
        if(!viewer.editController.isEditMode() && viewer.getCircularLength() > 0) {
            String message = "Editing of circular alignments is not supported.<br><br>The alignment will be displayed as linear while in editing mode.";
            String editAsLinear = "Edit as Linear";
            String cancelButton = "Cancel";
            String title = "Circular Alignment Editing Unsupported";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {editAsLinear, cancelButton}, title, viewer.getDialogParent());
            options.setDefaultButton(editAsLinear);
            options.setCancelButton(cancelButton);
            return Dialogs.showDialog(options, message) != editAsLinear;
        }
        return false;
    }

    /**
     * Tests the shift bit of the event's modifier mask; addAnnotationAction passes the result to
     * addAnnotation.
     */
    public static boolean isShiftDown(ActionEvent e) {
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * Pro-only annotation actions. updateActionStates sets their enabled state, and showPopupMenu
     * sets it again with its own rules while it builds the popup.
     */
    private NordedexAction editAnnotationAction = new NordedexAction(new GeneiousActionOptions("Edit", "", editAnnotationIcon).setProOnly(true)) {
        @Override
        public void actionDone(ActionEvent e) {
            // Passes the whole current selection of annotations to the annotation editor.
            viewer.annotationEditor.editAnnotations(viewer.selectionModel.getSelectedAnnotations());
        }
    };

    private NordedexAction addAnnotationAction = new NordedexAction(new GeneiousActionOptions("Add", "", addAnnotationIcon).setProOnly(true)) {
        @Override
        public void actionDone(ActionEvent e) {
            viewer.annotationEditor.addAnnotation(isShiftDown(e));
        }
    };

    private NordedexAction deleteAnnotationAction = new NordedexAction(new GeneiousActionOptions("Delete", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        @Override
        public void actionDone(ActionEvent e) {
            viewer.editController.deleteAnnotations(EditTarget.DeleteAnnotationAction.DeleteAnnotationOnly);
        }
    };

    private NordedexAction deleteAnnotationsOfTypeAction = new NordedexAction(new GeneiousActionOptions("Delete Annotations of this Type", "", StandardIcons.delete.getIcons()).setProOnly(true)) {
        @Override
        public void actionDone(ActionEvent e) {
            viewer.editController.deleteAnnotationsOfType();
        }
    };

    /**
     * The boolean given to zoomIn and zoomOut is false for the plain zoom actions and true for the
     * 100% and full-view actions, matching each action's label.
     */
    private GeneiousAction zoomInAction = new GeneiousAction(zoomInOptions) {
        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomIn(false);
        }
    };

    private GeneiousAction zoomOutAction = new GeneiousAction(zoomOutOptions) {
        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomOut(false);
        }
    };

    private GeneiousAction zoomTo100Action = new GeneiousAction(zoomTo100Options) {

        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomIn(true);
        }
    };

    private GeneiousAction zoomOutFullAction = new GeneiousAction(zoomOutFullOptions) {

        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomOut(true);
        }
    };

    /**
     * Zooms to the selection without restricting the zoom level, using AllowedZoom.ANY.
     */
    public GeneiousAction zoomToSelectionAction = new GeneiousAction(zoomToSelectionOptions) {
        public void actionPerformed(ActionEvent e) {
            viewer.zoomController.zoomTo(ZoomControl.AllowedZoom.ANY);
        }
    };

    private Action copyPropertiesAction = new AbstractAction("Copy Properties") {
        public void actionPerformed(ActionEvent e) {
            // Copies the selection model's properties text; the action is enabled only while a
            // single annotation is selected.
            ClipboardUtilities.copy(selection.getPropertiesText());
        }
    };

    /**
     * showPopupMenu switches its label between singular and plural and disables it when no edited
     * annotations exist.
     */
    private GeneiousAction revertEditAction = new GeneiousAction("Revert Edit") {
        public void actionPerformed(ActionEvent e) {
            EditReverter.revert(viewer, true);
        }
    };

    /**
     * The last popup shown, kept so that isPopupMenuShowing can report on it.
     */
    private JPopupMenu popupMenu = null;

    /**
     * Builds a new popup on every call. sequenceIndex is the row under the mouse: values at or
     * above getRowCount count as the consensus area, and negative values disable or leave out the
     * row-specific items. The selection is adjusted first so that every enabled state below
     * reflects what the menu will act on.
     */
    public void showPopupMenu(Point location, final int sequenceIndex) {
        final boolean mouseOverConsensus = sequenceIndex >= viewer.getRowCount();
        JPopupMenu menu = new GPopupMenu();

        // Called before the check below decides whether to select the row under the mouse.
        selection.resetSelection(false, false);

        // select the sequence under the mouse unless it is already selected or has an annotation there
        boolean selectSequenceUnderMouse = true;
        if(selection.hasSelection() && selection.isSelected(sequenceIndex)) {
            selectSequenceUnderMouse = false;
        }
        else if (selection.getAnnotationAt(sequenceIndex) != null) {
            selectSequenceUnderMouse = false;
        }
        if (selectSequenceUnderMouse) {
            selection.selectSequence(sequenceIndex);
        }

        // Refreshes the shared common actions after the selection change, before menu items are
        // created from them.
        updateActionStates();

        JMenuItem copyItem = new JMenuItem(commonActions.copyAction);
        JMenuItem copyReverseComplement = new JMenuItem(copyReverseComplementAction);
        JMenuItem copyNamesAndResiduesItem = new JMenuItem(copyNamesAndResiduesAction);
        JMenuItem cutItem = new JMenuItem(commonActions.cutAction);
        JMenuItem deleteItem = new JMenuItem(commonActions.deleteAction);
        JMenuItem pasteItem = new JMenuItem(commonActions.pasteAction);
        // Outside the consensus area these six items are disabled at the item level, whatever the
        // shared action reports.
        if(!mouseOverConsensus) {
            copyItem.setEnabled(false);
            copyReverseComplement.setEnabled(false);
            copyNamesAndResiduesItem.setEnabled(false);
            cutItem.setEnabled(false);
            deleteItem.setEnabled(false);
            pasteItem.setEnabled(false);
        }
        menu.add(copyItem);
        // Reverse complement copy is added only for nucleotides and enabled only when the
        // selection interval has length 1.
        if (viewer.isNucleotide()) {
            menu.add(copyReverseComplement);
            copyReverseComplement.setEnabled(viewer.selectionModel.getSelectionInterval().getLength() == 1);
        }
        // Uses Names when the selection interval is longer than 1 and Name otherwise, followed by
        // the viewer's sequence type name.
        copyNamesAndResiduesItem.setText("Copy Name" + (viewer.selectionModel.getSelectionInterval().getLength() > 1 ? "s" : "") + " and " + viewer.getSequenceTypeName());
        menu.add(copyNamesAndResiduesItem);

        String sequenceName = viewer.getSequenceTypeName();
        // Three guards can stop the delete: an empty selection, an unconfirmed selection change,
        // or an unconfirmed delete. Only after all three pass does it call performDelete(false).
        Action deleteSelectedAction = new GeneiousAction("Delete Selected " + sequenceName) {
            public void actionPerformed(ActionEvent e) {
                if (!viewer.selectionModel.hasSelection()) {
                    return;
                }

                if (!viewer.editController.confirmSelectionChange(false)) {
                    return;
                }

                if (!viewer.editController.confirmAction("delete " + viewer.getSelectionNoun())) {
                    return;
                }

                viewer.editController.performDelete(false);
            }
        };
        deleteSelectedAction.setEnabled(viewer.selectionModel.hasSelection());
        JMenuItem deleteSelectedLetters = new JMenuItem(deleteSelectedAction);
        menu.add(deleteSelectedLetters);

        Action invertSelectionAction = new GeneiousAction("Invert Selection") {
            public void actionPerformed(ActionEvent e) {
                if (!viewer.selectionModel.hasSelection()) {
                    return;
                }

                viewer.selectionModel.invertSelection();
            }
        };
        JMenuItem invertSelection = new JMenuItem(invertSelectionAction);
        invertSelection.setEnabled(viewer.selectionModel.hasSelection());
        menu.add(invertSelection);
        menu.addSeparator();

        // Applies the annotation for each distinct source name in the selection; because the item
        // is visible only when there is exactly one such name, the loop runs once in practice.
        Action applySelectedAnnotations = new GeneiousAction("Apply selected annotations") {
            public void actionPerformed(ActionEvent e) {
                for (String s : getSelectedAnnotationTypes()) {
                    viewer.annotationController.applyAnnotation(s, true);
                }
            }
        };
        JMenuItem applyAnnotationItem = new JMenuItem(applySelectedAnnotations);
        menu.add(applyAnnotationItem);
        applyAnnotationItem.setVisible(getSelectedAnnotationTypes().size() == 1);

        // Enabled for every index from -1 upward, so it is disabled only for rows below -1.
        JMenu menu0 = new JMenu("Annotation");
        menu0.setEnabled(sequenceIndex >= -1);

        menu0.add(new JMenuItem(copyPropertiesAction));
        // Uses the plural label when more than one edited annotation exists and disables the item
        // when there are none.
        List<EditableAnnotation> mods = EditReverter.getEditedAnnotations(viewer);
        revertEditAction.setName(mods.size() > 1 ? "Revert Selected Edits" : "Revert Selected Edit");
        JMenuItem revertEditActionItem = new ProOnlyComponents.MenuItem(revertEditAction);
        revertEditActionItem.setToolTipText("For editing annotations, reverts the " + viewer.getSelectionNoun() + " back to what they were originally");
        menu0.add(revertEditActionItem);
        revertEditAction.setEnabled(!mods.isEmpty());

        // Rules here differ from updateActionStates: Edit needs every selected annotation to be
        // editable, Delete needs no selected annotation to have a source name, and Delete-by-type
        // needs a single selected annotation.
        boolean canEditSelectedAnnotations = !getEditableSelectedAnnotations().isEmpty();
        boolean canRemoveSelectedAnnotations = !getRemovableAnnotations().isEmpty();
        EditableAnnotation singleSelectedAnnotation = viewer.selectionModel.getSingleAnnotation();


        editAnnotationAction.setEnabled(canEditSelectedAnnotations);
        deleteAnnotationAction.setEnabled(canRemoveSelectedAnnotations);
        deleteAnnotationsOfTypeAction.setEnabled(singleSelectedAnnotation != null);


        // Enablement comes from the boolean that setSingleAnnotationDisabled(false) returns, as in
        // updateActionStates.
        addAnnotationAction.setEnabled(selection.setSingleAnnotationDisabled(false));

        menu0.add(new ProOnlyComponents.MenuItem(addAnnotationAction));

        // Edit is added only when it would be enabled, while Delete and Delete-by-type are always
        // listed and greyed out when they do not apply.
        if (canEditSelectedAnnotations) {
            menu0.add(new ProOnlyComponents.MenuItem(editAnnotationAction));
        }
        menu0.add(new ProOnlyComponents.MenuItem(deleteAnnotationAction));

        if (singleSelectedAnnotation != null) {
            // Puts the selected annotation's type into the label; with no single annotation the
            // label from the previous popup is left as it was.
            deleteAnnotationsOfTypeAction.setName("Delete all " + singleSelectedAnnotation.getType());
        }

        menu0.add(new ProOnlyComponents.MenuItem(deleteAnnotationsOfTypeAction));

        // Annotation type group items are added only over the consensus area and only when the
        // viewer allows annotation types to be added.
        if (mouseOverConsensus && viewer.canAddAnnotationTypes()) {
            menu0.addSeparator();
            Set<String> selectedAnnotationTypes = viewer.selectionModel.getSelectedTypes();
            List<EditableAnnotation> selectedAnnotations = viewer.selectionModel.getSelectedAnnotations();
            Iterable<AnnotationTypeGroup> typeGroups = AnnotationTypeGroup.create(viewer, selectedAnnotationTypes, selectedAnnotations);
            for(AnnotationTypeGroup atg : typeGroups) {
                menu0.add(new AnnotationTypeMenuItem(viewer, atg).getMenuItem());
            }
        }

        menu.add(menu0);

        // A single selected annotation also gets a submenu of display options for its type, filled
        // in by the viewer's annotation options.
        if (singleSelectedAnnotation != null) {
            AnnotationType annotationType = singleSelectedAnnotation.getAnnotationType();
            String annotationDisplayName = annotationType.displayName;

            JMenu annotationOptionsMenu = new JMenu(annotationDisplayName + " Options");
            viewer.viewerOptions.annotationOptions.populateMenu(annotationOptionsMenu, annotationType);
            menu.add(annotationOptionsMenu);
        }

        // The navigator menu is added only when the viewer holds more than one sequence.
        if (viewer.getSequenceCount() > 1) {
            menu.add(viewer.viewNavigator.getMenu());
        }

        menu.addSeparator();
        menu.add(cutItem);
        menu.add(deleteItem);
        menu.add(pasteItem);

        // Toggling the row that is already the reference passes -1 and clears it; any other row
        // becomes the reference. A pending action must be confirmed first, and the toggle is
        // enabled only for rows at index 0 or above.
        if (viewer.isAlignment()) {
            menu.addSeparator();
            final int sequenceIndex0 = sequenceIndex;
            GeneiousAction.ToggleAction referenceSequenceAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Set as reference sequence", "Sets this sequence as the reference sequence for highlighting purposes").setProOnly(true)) {
                public void actionToggled(ActionEvent event, boolean newState) {
                    if (!viewer.editController.confirmSelectionChange(false)) {
                        return;
                    }
                    int index = viewer.referenceSequence.isReferenceSequence(sequenceIndex0) ? -1 : sequenceIndex0;
                    if(viewer.getPendingAction() != null) {
                        if(!viewer.editController.confirmEditing()) {
                            return;
                        }
                    }
                    ReferenceSequenceEdit edit = new ReferenceSequenceEdit(index);
                    viewer.editController.applyReferenceSequence(edit);
                }
            };
            referenceSequenceAction.setSelected(viewer.referenceSequence.isReferenceSequence(sequenceIndex0));
            referenceSequenceAction.setEnabled(sequenceIndex0 >= 0);
            menu.add(referenceSequenceAction.asMenuItem());
        }

        if (viewer.isAlignment()) {
            menu.addSeparator();
            // Filled when the menu is built, so the action later works on the rows that were
            // selected when the menu opened. Only rows with a non-null row value count.
            final List<Integer> selectedIndices = new ArrayList<Integer>();
            for (Integer index : viewer.selectionModel.getSelectionState().getSelectionIndices()) {
                if (viewer.getRowValue(index) != null) {
                    selectedIndices.add(index);
                }
            }

            String label = "Go to Referenced Sequence";
            // For example, two referenced rows give Go to Referenced Sequences; with none the
            // action is disabled.
            if (selectedIndices.size() > 1) {
                label += "s";
            }
            GeneiousAction goToAction = new GeneiousAction(label, "", SequenceLabelRenderer.goToReferenceIcons) {
                public void actionPerformed(ActionEvent e) {
                    viewer.goToSequences(selectedIndices, false);
                }
            };
            goToAction.setEnabled(selectedIndices.size() > 0);
            menu.add(goToAction);

            // The mate item is offered only when some reads are paired, and Move read only in
            // contigs; both are disabled for negative rows.
            if (viewer.pairing.hasAnyPairedReads()) {
                menu.add(createGoToMateAction(sequenceIndex));
            }

            if(viewer.isContig()) {
                menu.add(createMoveReadAction(sequenceIndex));
            }
        }

        menu.addSeparator();

        // For real rows, a copy item and an edit item are added for the default name field and for
        // the custom field, each only while that field is shown. All copy items come before all
        // edit items.
        if ((Boolean) viewer.viewerOptions.nameOptions.showDefaultField.getValue() && sequenceIndex >= 0) {
            menu.add(createCopyFieldAction(sequenceIndex, viewer.names.getNameField()));
        }
        if ((Boolean) viewer.viewerOptions.nameOptions.showCustomField.getValue() && sequenceIndex >= 0) {
            menu.add(createCopyFieldAction(sequenceIndex, (SequenceNameModel.NameField) viewer.viewerOptions.nameOptions.customField.getValue()));
        }

        if ((Boolean) viewer.viewerOptions.nameOptions.showDefaultField.getValue() && sequenceIndex >= 0) {
            menu.add(createEditFieldAction(sequenceIndex, viewer.names.getNameField()));
        }
        if ((Boolean) viewer.viewerOptions.nameOptions.showCustomField.getValue() && sequenceIndex >= 0) {
            menu.add(createEditFieldAction(sequenceIndex, (SequenceNameModel.NameField) viewer.viewerOptions.nameOptions.customField.getValue()));
        }

        // Adds the same cached circular toggle that the external action list uses.
        if (sequenceIndex >= 0) {
            menu.add(getCircularSequenceAction().asMenuItem());
        }

        // The same argument -2 goes to getDeleteSequences for enablement and to removeSequence
        // when run. The label counts the selected sequences, so three selected sequences give
        // Remove 3 Sequences.
        if(viewer.isAlignment()) {
            menu.addSeparator();
            EditTarget.DeleteSequences deleteSequences = viewer.editController.getDeleteSequences(-2);
            int sequenceCount = selection.getSelectedSequenceCount();
            String deleteSequenceLabel = sequenceCount > 1 ? "Remove " + sequenceCount + " Sequences" : "Remove Sequence";
            NordedexAction action = new NordedexAction(new NordedexActionOptions(deleteSequenceLabel, deleteSequenceLabel, null, null, GeneiousActionOptions.MainMenu.NotPresent, false, true, null, true, 0)) {
                @Override
                public void actionDone(ActionEvent e) {
                    viewer.editController.removeSequence(-2);
                }
            };

            action.setEnabled(deleteSequences != EditTarget.DeleteSequences.None);

            menu.add(new ProOnlyComponents.MenuItem(action));
        }

        // Stored before showing so that isPopupMenuShowing can see it while the menu is open.
        popupMenu = menu;
        menu.show(viewer.getDialogParent(), (int) location.getX(), (int) location.getY());
    }

    /**
     * Collects the distinct non-null source names of the selected annotations and skips
     * annotations that have none.
     */
    private Set<String> getSelectedAnnotationTypes() {
        Set<String> result = new HashSet<String>();
        for (EditableAnnotation annotation : viewer.selectionModel.getSelectedAnnotations()) {
            String name = annotation.getSourceName();
            if (name != null) {
                result.add(name);
            }
        }
        return result;
    }

    private static final Icons leftPairIcon = IconUtilities.getIcons("leftPair.png");

    /**
     * The mate index is looked up once when the menu is built, to set enablement, and again when
     * the action runs. Running it replaces the selection with the mate's selected regions.
     */
    private GeneiousAction createGoToMateAction(final int sequenceIndex) {

        GeneiousAction goToMateAction = new GeneiousAction("Go to paired mate", "Go to the mate pair of this read", leftPairIcon) {
            public void actionPerformed(ActionEvent e) {
                int mateIndex = viewer.pairing.getMateIndex(sequenceIndex);

                List<SelectedRegion> mateSelectedRegions = viewer.selectionModel.getSequenceSelectionState(mateIndex);
                viewer.selectionModel.setSelection(new SequenceViewerSelectionState(mateSelectedRegions), true, true);
            }
        };

        goToMateAction.setEnabled(sequenceIndex >= 0 && viewer.pairing.getMateIndex(sequenceIndex) >= 0);

        return goToMateAction;
    }

    /**
     * Enabled only for real rows that are not the reference sequence; ReadMover does the move.
     */
    private GeneiousAction createMoveReadAction(final int sequenceIndex) {
        GeneiousAction moveReadAction = new GeneiousAction("Move read to position...", "Moves this read to another position in the contig", IconUtilities.getIcons("contig16.png", "contig32.png")) {
            public void actionPerformed(ActionEvent e) {

                ReadMover.moveRead(viewer, sequenceIndex);
            }
        };

        moveReadAction.setEnabled(sequenceIndex >= 0 && !viewer.referenceSequence.isReferenceSequence(sequenceIndex));
        return moveReadAction;
    }


    /**
     * Builds an Edit label... item for one row and field. Enablement requires an editable String
     * field and then depends on the document kind. When run, it refuses while gaps are hidden,
     * asks for edit permission, prompts for the value, validates it and writes it through
     * setFieldValue.
     */
    public GeneiousAction createEditFieldAction(final int sequenceIndex0, final SequenceNameModel.NameField field0) {
        final int sequenceIndex = sequenceIndex0;
        final SequenceNameModel.NameField displayedField = field0;
        final boolean isName = field0 == viewer.names.getNameField();
        final String name = displayedField.getLabel();
        GeneiousAction action = new GeneiousAction("Edit " + name + "...", "", StandardIcons.addNote.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                if (viewer.queryControls.isHideGapsSelected()) {
                    Dialogs.showMessageDialog("Sorry, but you can't edit " + name.toLowerCase() + " when hiding gaps in the alignment reference sequence. " + SequenceViewerQueryCentricControls.getAdvancedSettingsHint(), "Can't Edit " + name);
                    return;
                }
                boolean allowed = true;
                // The reference row needs permission through requestEdit, while every other row
                // only needs confirmEditing.
                if (viewer.referenceSequence.hasReferenceSequence() && viewer.referenceSequence.getReferenceSequenceIndex() == sequenceIndex) {
                    allowed = viewer.editController.requestEdit(false, false, true, true, false, false, true);
                } else {
                    allowed = viewer.editController.confirmEditing();
                }
                if (!allowed) {
                    return;
                }

                Object fieldValue = viewer.names.getFieldValue(sequenceIndex, displayedField);
                // A null field value is shown in the prompt as empty text.
                String currentValue = fieldValue == null ? "" : fieldValue.toString();
                String newValue = promptForFieldEdit(name + ": ", currentValue, "Edit " + name, viewer.getDialogParent(), isName);
                // Checked before the unchanged test, because promptForFieldEdit trims its result
                // and a whitespace-only entry therefore arrives as empty text.
                if(isName && "".equals(newValue)) {
                    Dialogs.showMessageDialog("You can't give a sequence an empty name");
                    return;
                }
                // A null result means the dialog was not confirmed; an unchanged value writes
                // nothing.
                if (newValue == null || currentValue.equals(newValue)) {
                    return;
                }

                if (isName) {
                    // When the alignment requires unique names, the new name is compared with the
                    // display name of every other row by exact string match.
                    if (viewer.isAlignment() && viewer.alignmentOptions.isUniqueNameRequired()) {
                        for (int i = 0; i < viewer.getSequenceCount(); i++) {
                            if (i != sequenceIndex) {
                                if (viewer.names.getDisplayName(i).equals(newValue)) {
                                    Dialogs.showMessageDialog("There is already a sequence in this alignment called " + newValue);
                                    return;
                                }
                            }
                        }
                    }
                }

                viewer.editController.setFieldValue(sequenceIndex, displayedField.getName(), newValue);
            }
        };
        action.setInPopupMenu(true);
        // Starts from the field itself: editable and holding String values.
        boolean enableEdit = displayedField.getDocumentField().isEditable() && displayedField.getDocumentField().getValueType() == String.class;
        if (enableEdit) {
            // For alignments, names need both settable names and an editable alignment, and other
            // fields ask the alignment for this row's alignment index.
            if (viewer.isAlignment()) {
                SequenceAlignmentDocument alignment = viewer.getAlignmentDocument();
                if (isName) {
                    enableEdit = alignment.canSetSequenceNames() && alignment.isEditable();
                } else {
                    enableEdit = alignment.canSetFieldValue(viewer.getAlignmentIndex(sequenceIndex), displayedField.getDocumentField());
                }
            } else if (viewer.isEditableSequence(sequenceIndex)) {
                // For editable sequence rows the record class must be an
                // ExtendedEditableSequenceListDocument. Immutable sequences are then always
                // editable, other documents need Renamable for the name or AbstractPluginDocument
                // for other fields. Rows of other kinds keep the result of the field check.
                Class<? extends Object> documentClass = viewer.getDocumentRecord(sequenceIndex, false, false).getDocumentClass();
                if (!ExtendedEditableSequenceListDocument.class.isAssignableFrom(documentClass)) {
                    enableEdit = false;
                }
                else {
                    SequenceDocument document = viewer.getDocumentAt(sequenceIndex);
                    if (document instanceof ImmutableSequence) {
                        enableEdit = true;
                    } else if (isName) {
                        enableEdit = document instanceof Renamable;
                    } else {
                        enableEdit = document instanceof AbstractPluginDocument;
                    }
                }
            }

        }
        action.setEnabled(enableEdit);
        return action;
    }

    /**
     * Always enabled; copies the field value's text and does nothing when the value is null.
     */
    public GeneiousAction createCopyFieldAction(final int sequenceIndex0, final SequenceNameModel.NameField field0) {
        final int sequenceIndex = sequenceIndex0;
        final SequenceNameModel.NameField displayedField = field0;
        final String name = field0.getLabel();
        GeneiousAction action = new GeneiousAction("Copy " + name, "") {

            public void actionPerformed(ActionEvent e) {
                Object value = viewer.names.getFieldValue(sequenceIndex, displayedField);
                if (value != null) {
                    ClipboardUtilities.copy(value.toString());
                }
            }
        };

        return action;
    }

    public boolean isPopupMenuShowing() {
        // True only when a popup has been built and is still on screen.
        return popupMenu != null && popupMenu.isShowing();
    }

    private GeneiousAction.ToggleAction circularSequenceAction = null;
    /**
     * Created on the first call and reused after that. Its name and check state are set only at
     * creation, from the sequence count and from row 0's circularity, and refreshCheckedStates
     * resyncs the check state later.
     */
    public GeneiousAction.ToggleAction getCircularSequenceAction() {

        if(circularSequenceAction == null) {
            circularSequenceAction = new GeneiousAction.ToggleAction(circularOptions) {
                public void actionToggled(ActionEvent event, boolean newValue) {

                    if(!viewer.editController.confirmSelectionChange(false)) {
                        return;
                    }

                    // Ignores newValue and inverts row 0's current circularity, then passes the
                    // result to setCircular with -1.
                    boolean newCircular = !viewer.circularity.isCircular(0);
                    // An overhang at either end blocks only the change to circular; making the
                    // sequence linear is not checked.
                    if(hasOverhangAnnotation() && newCircular) {
                        Dialogs.showMessageDialog("This action does not take overhangs into account.  Use Tools -> Cloning -> Ligate Sequences to ligate the ends of this sequence.", "Sequence Has Overhangs", viewer.ownerWindow, Dialogs.DialogIcon.INFORMATION);
                        return;
                    }

                    if(!viewer.editController.requestEdit(false, true, false, false, false, false, true)) {
                        return;
                    }
                    
                    int sequenceCount = viewer.getSequenceCount();
                    // Making several sequences circular needs explicit confirmation, using both
                    // for two sequences and all for more. Any answer except Make All Circular
                    // cancels.
                    if (newCircular && sequenceCount > 1) {
                        String makeNCircularAsk = "<html>Are you sure you want to set " + (sequenceCount == 2 ? "both" : "all") +
                                " of these " + StringUtilities.commaFormat(sequenceCount) + " sequences as circular?<br><br>" +
                                "In other words, are you are sure that the end point of each sequence loops back and touches the start point of that sequence?</html>";
                        String allCircular = "Make All Circular";
                        String cancel = "Cancel";
                        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[] {allCircular, cancel}, "Make Circular?");
                        dialogOptions.setCancelButton(cancel);
                        dialogOptions.setDefaultButton(allCircular);
                        if (!allCircular.equals(Dialogs.showDialog(dialogOptions, makeNCircularAsk))) {
                            return;
                        }
                    }
                    viewer.editController.setCircular(-1, newCircular);
                }
            };

            circularSequenceAction.setName("Circular Sequence" + (viewer.getSequenceCount() > 1 ? "s" : ""));
            circularSequenceAction.setSelected(viewer.circularity.isCircular(0));
        }
        return circularSequenceAction;
    }

    /**
     * Checks only the document at row 0. Returns true when any interval of an overhang annotation
     * touches position 1 or the last position, since indices are 1-based and seqLength is the last
     * residue. Example: with length 500, an interval 480..500 counts.
     */
    private boolean hasOverhangAnnotation() {
        SequenceDocument doc = viewer.getDocumentAt(0);
        int seqLength = doc.getSequenceLength();
        for(SequenceAnnotation overhang : SequenceUtilities.getAnnotationsOfType(doc, "overhang", false)) {
            for(SequenceAnnotationInterval interval : overhang.getIntervals()) {
                if(interval.getMinimumIndex() == 1 || interval.getMaximumIndex() == seqLength) {
                    return true;
                }
            }
        }
        return false;
    }

    private GeneiousAction.ToggleAction freeEndGapsAction = null;
    /**
     * Returns the lazily created free end gaps toggle. When toggled it flips the controller's
     * current value rather than using newValue, after the selection change is confirmed.
     */
    private GeneiousAction.ToggleAction getReferenceSequenceAction() {

        if(freeEndGapsAction == null) {
            freeEndGapsAction = new GeneiousAction.ToggleAction(freeEndGapsOptions) {
                public void actionToggled(ActionEvent event, boolean newValue) {

                    if(!viewer.editController.confirmSelectionChange(false)) {
                        return;
                    }
                    viewer.editController.setFreeEndGaps(!viewer.editController.isFreeEndGaps());
                }
            };

            freeEndGapsAction.setSelected(viewer.editController.isFreeEndGaps());
        }
        return freeEndGapsAction;
    }

    /**
     * One shared Runnable, so every scheduleUpdate call hands the scheduler the same object.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            updateActionStates();
        }
    };

    /**
     * Defers updateActionStates to the viewer's scheduler instead of running it at once.
     */
    public void scheduleUpdate() {
        viewer.scheduler.schedule(refreshRunnable);
    }

    /**
     * Gets all the annotations of the specified type.  If any of those annotations is not editable then the empty list is returned.
     */
    public List<EditableAnnotation> getAnnotationsOfTypeForEdit(String type) {

        // Stops at the first annotation that cannot be edited and shows a message before returning
        // the empty list. An empty lookup result is returned unchanged without any message.
        List<EditableAnnotation> sanns = viewer.annotationLookup.getAnnotationsOfType(type, false);
        for(EditableAnnotation a : sanns) {
            if(!a.canEdit()) {
                Dialogs.showMessageDialog("At least one " + type + " annotation is not editable.");
                return Collections.emptyList();
            }
        }
        return sanns;
    }

    /**
     * All or nothing: one non-editable selected annotation makes the result empty; otherwise the
     * selection model's own list is returned.
     */
    List<EditableAnnotation> getEditableSelectedAnnotations() {
        List<EditableAnnotation> selectedAnnotations = viewer.selectionModel.getSelectedAnnotations();
        for(EditableAnnotation ann : selectedAnnotations) {
            if(!ann.canEdit()) {
                return Collections.emptyList();
            }
        }
        return selectedAnnotations;
    }

    /**
     * Returns empty as soon as any selected annotation has a source name, so annotations that come
     * from a source are never offered for removal.
     */
    private List<EditableAnnotation> getRemovableAnnotations() {
        List<EditableAnnotation> selectedAnnotations = viewer.selectionModel.getSelectedAnnotations();
        for(EditableAnnotation ann : selectedAnnotations) {
            if (ann.hasSourceName()) {
                return Collections.emptyList();
            }
        }
        return selectedAnnotations;
    }

    /**
     * Skipped while the viewer is updating its state. Otherwise it derives every enabled flag from
     * the selection, the edit controller and the document kind, and pushes them onto the shared
     * common actions and this class's own actions. It finishes by refreshing the annotation
     * options. It is called from the wrapper's getOtherActions, from showPopupMenu and through
     * scheduleUpdate.
     */
    public void updateActionStates() {
        if(viewer.isUpdatingState()) {
            return;
        }
        EditableAnnotation editableAnnotation = selection.getSingleAnnotation();
        boolean hasSingleAnnotation = editableAnnotation != null;
        // The edit-selection action is enabled only in edit mode and only when
        // setSingleAnnotationDisabled(false) returns true.
        boolean requestEditIfNeeded = viewer.editController.isEditMode() && selection.setSingleAnnotationDisabled(false);

        commonActions.refreshAction.setEnabled(true);
        commonActions.copyAction.setEnabled(selection.hasSelection());
        commonActions.saveAction.setEnabled(viewer.editController.hasUnsavedChanges());
        commonActions.cutAction.setEnabled(selection.hasSelection());
        commonActions.editSelectionAction.setEnabled(requestEditIfNeeded);

        commonActions.predictAction.setEnabled(selection.setSingleAnnotationDisabled(false));
        copyPropertiesAction.setEnabled(hasSingleAnnotation);
        editAnnotationAction.setEnabled(editableAnnotation != null && !editableAnnotation.hasSourceName());
        deleteAnnotationAction.setEnabled(editableAnnotation != null);
        deleteAnnotationsOfTypeAction.setEnabled(hasSingleAnnotation);

        commonActions.undoAction.setEnabled(viewer.editController.canUndo());
        commonActions.redoAction.setEnabled(viewer.editController.canRedo());
        // Called after the individual flags above are set, so that the provider can act on them.
        commonActions.refreshState();

        boolean locked0 = viewer.isLocked();
        // The annotation action is enabled when the viewer is unlocked and
        // setSingleAnnotationDisabled(true) is true, or when the selection holds only editable
        // annotations.
        boolean singleEditableAnnotationSelected = !locked0 && selection.setSingleAnnotationDisabled(true);
        List<EditableAnnotation> selectedAnnotations = getEditableSelectedAnnotations();
        boolean annotationsSelectedAndEditable = !selectedAnnotations.isEmpty();
        commonActions.annotationAction.setEnabled(singleEditableAnnotationSelected || annotationsSelectedAndEditable);

        // The label is left alone while the label state is locked. When enabled, the action reads
        // Edit Annotation, or Edit Annotations for more than one, if editable annotations are
        // selected or the viewer is locked, and Add Annotation otherwise. When disabled, it takes
        // the name of the static view or add action, depending on the lock.
        if(commonActions.annotationAction.isEnabled()) {
            if(!viewer.labelState.isLabelLocked()) {
                commonActions.annotationAction.setName(annotationsSelectedAndEditable || locked0 ? "Edit Annotation" + (selectedAnnotations.size() > 1 ? "s" : "") : "Add Annotation");
            }
            commonActions.annotationAction.setIcons(annotationsSelectedAndEditable ? editAnnotationIcon : addAnnotationIcon);
        }
        else if(!viewer.labelState.isLabelLocked()){
            commonActions.annotationAction.setName((locked0 ? SequenceViewerCommonActionsProvider.viewAnnotationAction : SequenceViewerCommonActionsProvider.addAnnotationAction).getName());
        }

        commonActions.alignAction.setEnabled(viewer.sequenceSelection.canCopy());
        commonActions.trimAction.setEnabled(viewer.sequenceSelection.canPaste());
        commonActions.pasteAction.setEnabled(viewer.isNucleotide());
        commonActions.deleteAction.setEnabled(viewer.isNucleotide());
        commonActions.deleteAction.setEnabled(viewer.isNucleotide());

        convertRnaDnaAction.setEnabled(viewer.isNucleotide());
        // Depends on isSingleSequenceEditable, which holds only for a single non-alignment
        // document.
        changeNumberingAction.setEnabled(isSingleSequenceEditable());

        // All eight agreement actions are enabled only for alignments.
        nextAgreementAction.setEnabled(viewer.isAlignment());
        nextAgreementReverseAction.setEnabled(viewer.isAlignment());
        nextAgreementInvertedAction.setEnabled(viewer.isAlignment());
        nextAgreementReverseInvertedAction.setEnabled(viewer.isAlignment());
        nextAgreementThirdAction.setEnabled(viewer.isAlignment());
        nextAgreementReverseThirdAction.setEnabled(viewer.isAlignment());
        nextAgreementFourthAction.setEnabled(viewer.isAlignment());
        nextAgreementReverseFourthAction.setEnabled(viewer.isAlignment());

        viewer.viewerOptions.annotationOptions.refreshOptions();
    }

    private boolean isSingleSequenceEditable() {
        // True only for a single non-alignment row 0 whose document is an EditableSequenceDocument
        // and for which isEditableSequence(0) is false.
        return !viewer.isAlignment() && viewer.getSequenceCount() == 1 && !viewer.isEditableSequence(0) && viewer.getDocumentAt(0) instanceof EditableSequenceDocument;

    }

    private GeneiousAction.SubMenu annotateAndPredictMenu = null;

    /**
     * Built once and cached, so each operation's enabled state is computed here only on the first
     * call. Entries are the generator actions and document operations placed in the
     * AnnotateAndPredict main menu, plus dividers at 0.2 and 0.3. A third divider at 0.6 is added
     * only when some entry sits above 0.6, and the list is then sorted into main menu order.
     */
    public GeneiousAction getAnnotateAndPredictMenu() {
        if(annotateAndPredictMenu != null) {
            return annotateAndPredictMenu;
        }
        List<GeneiousAction> actionTmp = new ArrayList<GeneiousAction>();
        generatorActions = annotationGenerators.getGeneratorActions();
        boolean hasHighPrioMenuEntry = false;
        for (AnnotationGeneratorRunner.GeneratorAction generatorAction : generatorActions) {
            if (generatorAction.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                actionTmp.add(generatorAction);
                // For example, an entry at position 0.7 sets the flag, so a divider at 0.6
                // separates it from the lower entries.
                hasHighPrioMenuEntry |= generatorAction.getOptions().getMainMenuPosition() > 0.6;
            }
        }

        List<DocumentOperation> documentOperations =
                PluginUtilities.getDocumentOperations();
        for (DocumentOperation operation : documentOperations) {
            final GeneiousActionOptions actionOptions = operation.getActionOptions();
            final DocumentOperation operationF = operation;
            if (actionOptions.getMainMenuLocation() == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                GeneiousAction action = new GeneiousAction(actionOptions) {
                    public void actionPerformed(ActionEvent e) {
                        runDocumentOperation(actionOptions, operationF);
                    }
                };

                List<DocumentSelectionSignature> signatures = operation.getSelectionSignatures();
                // Enabled when the operation's selection signatures match all of the viewer's
                // documents.
                action.setEnabled(DocumentSelectionSignature.matches(signatures, Arrays.asList(viewer.getDocuments())));
                hasHighPrioMenuEntry |= action.getOptions().getMainMenuPosition() > 0.6;
                actionTmp.add(action);
            }
        }

        actionTmp.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.2));
        actionTmp.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.3));
        if(hasHighPrioMenuEntry) {
            actionTmp.add(new GeneiousAction.Divider().setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent, 0.6));
        }
        actionTmp = GeneiousAction.getActionsInMainMenuOrder(actionTmp);
        
        annotateAndPredictMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Annotate & Predict", null, IconUtilities.getIcons("annotatePredict16.png")), actionTmp) {
            public void actionPerformed(ActionEvent e) {
                // Only delegates to the superclass.
                super.actionPerformed(e);
            }
        };

        return annotateAndPredictMenu;
    }

    /**
     * Returns true to go ahead and false to cancel. Save runs the save action, and if saveAction
     * is still enabled afterwards the save is treated as failed and the user decides whether to
     * continue. Don't Save continues, and any other result cancels. Button order differs on macOS,
     * where Cancel sits in the middle.
     */
    private boolean confirmUnsavedChanges(AnnotatedPluginDocument[] pluginDocuments) {
        final String SAVE_LABEL = "Save";
        final String CANCEL_LABEL = "Cancel";
        final String DONT_SAVE_LABEL = "Don't Save";
        String[] options = SystemUtilities.isMac() ? new String[] {SAVE_LABEL, CANCEL_LABEL, DONT_SAVE_LABEL} : new String[] {SAVE_LABEL, DONT_SAVE_LABEL, CANCEL_LABEL};
        String message = "There are currently unsaved changes to " + (pluginDocuments.length > 1 ? "these documents" : "this document") + ". Do you want to save those changes so that they apply to this operation?";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, "Unsaved changes", null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setCancelButton(CANCEL_LABEL);
        Object result = Dialogs.showDialog(dialogOptions, message);
        // Called on the object the dialog returns, so the code expects a non-null result from
        // showDialog.
        if(result.equals(SAVE_LABEL)) {
            this.commonActions.saveAction.actionPerformed(null);
            if (this.commonActions.saveAction.isEnabled()) {
                return Dialogs.showYesNoDialog("Changes could not be saved. Do you want to perform the operation anyway without the changes?", " Changes could not be saved", null, Dialogs.DialogIcon.WARNING);
            } else {
                return true;
            }
        } else if(result.equals(DONT_SAVE_LABEL)){
            return true;
        }
        else
            return false;
    }

    /**
     * Asks about unsaved changes only when saveAction is enabled. It then runs the operation on a
     * new thread with all of the viewer's documents and its sequence selection, and sends the
     * results to the viewer's result handler. The documents are captured before the thread starts,
     * while the selection is read inside the thread.
     */
    private void runDocumentOperation(GeneiousActionOptions actionOptions, final DocumentOperation operationF) {
        final String operationName = actionOptions.getName();
        final AnnotatedPluginDocument[] pluginDocuments = viewer.getDocuments();
        if (commonActions.saveAction.isEnabled()) {
            if(!confirmUnsavedChanges(pluginDocuments)) {
                return;
            }
        }
        new Thread() {
            @Override
            public void run() {
                SequenceSelection sequenceSelection = SequenceViewerPopupActions.this.viewer.sequenceSelection.getSelection();
                // fall back to an empty selection when there is none
                if(sequenceSelection == null) {
                    sequenceSelection = new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
                }
                OperationsManager.getInstance().runOperation(operationF, Arrays.asList(pluginDocuments), sequenceSelection, operationName, viewer.resultHandler);
            }
        }.start();
    }

    private GeneiousAction.SubMenu primerDesignMenu = null;

    /**
     * Cached after the first build. It includes only generator actions whose class name contains
     * the primerDesign plugin package and whose parent options are named Primers, plus a divider
     * at popup position 0.49, sorted into popup order. Building it also replaces generatorActions
     * with a fresh list.
     */
    public GeneiousAction getPrimerDesignMenu() {
        if(primerDesignMenu != null) {
            return primerDesignMenu;
        }
        List<GeneiousAction> actionTmp = new ArrayList<GeneiousAction>();
        generatorActions = annotationGenerators.getGeneratorActions();
        for (AnnotationGeneratorRunner.GeneratorAction generatorAction : generatorActions) {
            if (generatorAction.getGeneratorClassName().contains("com.nordedex.plugins.primerDesign")
                && generatorAction.getOptions().getParentOptions() != null && generatorAction.getOptions().getParentOptions().getName().equals("Primers")){
                actionTmp.add(generatorAction);
            }
        }

        actionTmp.add(new GeneiousAction.Divider().setInPopupMenu(true, 0.49));

        actionTmp = GeneiousAction.getActionsInPopupMenuOrder(actionTmp);
        primerDesignMenu = new GeneiousAction.SubMenu(new GeneiousActionOptions("Primer Design", null, IconUtilities.getIcons("primers16.png", "primers24.png")), actionTmp);
        return primerDesignMenu;
    }

    /**
     * Resyncs only the toggles that have been created so far, and re-checks generator actions if
     * they have been loaded.
     */
    public void refreshCheckedStates() {

        if(circularSequenceAction != null) {
            circularSequenceAction.setSelected(viewer.circularity.isCircular(0));
        }

        if(generatorActions != null) {
            for(AnnotationGeneratorRunner.GeneratorAction action : generatorActions) {
                action.checkEnabled();
            }
        }
        
        if(freeEndGapsAction != null) {
            freeEndGapsAction.setSelected(viewer.editController.isFreeEndGaps());
        }
    }

    public GeneiousAction.ToggleAction getEditingToggleAction() {
        return editingToggleAction;
    }

    /**
     * Shows a one-field options dialog and returns the trimmed text, or null when the dialog is
     * not confirmed. When the flag is set and the value ends in the reversed suffix, initial focus
     * is suppressed and a task queued on the Swing event thread selects only the text before the
     * suffix. Example: seqA (reversed) has 15 characters, so characters 0 to 4, seqA, are
     * selected.
     */
    private static String promptForFieldEdit(String fieldName, String existingValue, String dialogTitle, JComponent parentComponent, boolean dontSelectReverseSuffix) {
        final Options options = new Options(SequenceViewerPopupActions.class);
        final Options.StringOption option = options.addStringOption("fieldToEditStringOption", fieldName, existingValue);
        final String reverseSuffix = " (reversed)";
        final boolean selectSuffix = dontSelectReverseSuffix && existingValue.endsWith(reverseSuffix);
        if(selectSuffix) {
            ((JTextField)option.getComponent()).putClientProperty("Dialogs.dontInitiallyFocus", true);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ((JTextField)option.getComponent()).requestFocusInWindow();
                    ((JTextField)option.getComponent()).setSelectionStart(0);
                    ((JTextField)option.getComponent()).setSelectionEnd(existingValue.length()-reverseSuffix.length());
                }
            });
        }
        if(!Dialogs.showOptionsDialog(options, dialogTitle, false, parentComponent)) {
            return null;
        }
        return ((String) option.getValue()).trim();
    }

    /**
     * Returns the export action created in the constructor; the wrapper also lists it among the
     * external actions.
     */
    public GeneiousAction getExportGraphsAction() {
        return exportGraphsAction;
    }
}
