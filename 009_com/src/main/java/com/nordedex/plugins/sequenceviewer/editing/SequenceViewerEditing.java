/*
 * Records which viewer rows and which document-wide aspects (residues, annotations, trims, end
 * gaps, genetic code, consensus) have unsaved changes, and checks before each edit whether the
 * shown documents may be changed, offering editable copies or loading on-disk data into memory.
 * Public helpers build EditOperation objects and pass them to applyAction, which records them in a
 * linear history, applies them to the manager's residue and annotation stores and refreshes the
 * view; undo resets the state and replays the history up to historyIndex. saveChanges writes the
 * flagged rows back through confirmSaveAlignment for alignments or saveDocuments for sequences and
 * lists, then calls resetEditState and clearEditingHistory and reloads. resetEditState must run
 * before any mark, clear or hasEdits call, because the four per-row flag sets are only created
 * there. The static fields are shared by every viewer in the session.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.SaveConfirmation;
import com.nordedex.geneious.common.privateapi.PrivateUtilities;
import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocumentAccessor;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.plugins.primerDesign.extension.ExtensionOptions;
import com.nordedex.plugins.primerDesign.extension.ExtensionSequences;
import com.nordedex.plugins.sequenceviewer.DiskConverter;
import com.nordedex.plugins.sequenceviewer.DocumentSaver;
import com.nordedex.plugins.sequenceviewer.EditingModeAction;
import com.nordedex.plugins.sequenceviewer.HistorySnapshotAction;
import com.nordedex.plugins.sequenceviewer.PendingEditAction;
import com.nordedex.plugins.sequenceviewer.ViewerAction;
import com.nordedex.plugins.sequenceviewer.RedoAction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.UndoAction;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationFlags;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerQueryCentricControls;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.utilities.IndexComparators;
import com.nordedex.utilities.QualifierNames;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.XmlUtilities;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.GeneticCode;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Keeps track of the edits made in the sequence viewer, the editing history, and the confirmation and saving of those edits.
 */
public final class SequenceViewerEditing {
    /** An instance of the sequenceviewer manager */
    SequenceViewerManager manager;
    /** Selection model for handling regions selected by user. */
    private SequenceViewerSelectionController selectionModel;

    /** Sequences which have been edited */
    private AnnotationFlags sequenceEdits;
    /** Sequences whose residues have been edited */
    private AnnotationFlags residueEdits;
    /** Sequences whose trimmed regions have been edited */
    private AnnotationFlags referenceEdits;
    /** Sequences whose annotations have been edited */
    private AnnotationFlags annotationEdits;

    /** TRUE if the consensus annotations have been modified. */
    private boolean consensusAnnotationsEdited;
    /** TRUE if the annotations have been modified */
    private boolean annotationsChanged;
    /** This boolean value keeps track of whether the end gaps have been added or removed */
    boolean endGapsChanged;
    /** TRUE if the trimmmed regions have been edited */
    private boolean trimsChanged;
    /** Indicates whether the sequences in the document have been changed */
    private boolean sequencesChanged;
    /** Keeps track of whether the genetic code has been changed */
    private boolean geneticCodeChanged;
    /** Indicates whether editing is enabled */
    private boolean editingEnabled;

    /** Indicates whether end gaps in the alignment are free */
    boolean freeEndGaps;

    /** Indicates the gaps in the sequences have been shifted */
    private boolean gapsShifted = false;

    /** Indicates that the user should not be asked whether to modify the original sequences (static as a global for the whole session) */
    private static boolean disablePromptingToSaveToOriginals = false;
    /** Indicates that the original sequences should be modified. Only relevant if {@link #disablePromptingToSaveToOriginals} is true */
    private static boolean allowModifyingOriginals = false;
    /** If editing is not normally allowed on this document. */
    private boolean editingAllowed = true;
    /** If editing is not allowed, this should be a message explaining why. */
    private String editingDisabledReason;
    /** Indicates the editing history is being replayed */
    private boolean reloading;
    /** Modified genetic code */
    private GeneticCode geneticCode = null;

    /** Set to true after the user has seen a warning about editing this document. */
    private boolean userApprovedEdit = false;
    /** True while the documents are being saved */
    private boolean saving = false;

    /**
     * True only during the second phase of saveChanges, while the view is reloaded and the
     * selection restored after the documents were written; the write phase itself is covered by
     * saving.
     */
    private boolean savingInProgress = false;
    /**
     * Set through setDiscardOriginals; when true, confirmSaveAlignment answers the originals
     * prompt with "no" without asking. resetEditState clears it after each save.
     */
    private boolean discardOriginalReferences = false;
    /** Whether or not an action is being applied. */
    private boolean applyingAction = false;
    /** When true and applyingAction is true, the current action is cancelled. */
    private boolean cancelRequested = false;
    /** True if the results of an action require the alignment to be reloaded */
    private boolean alignmentChangeRequested = false;

    /**
     * When true, askDeleteChoice returns the delete-all choice without showing a dialog, so
     * associated annotations and other restriction sites of the same enzyme are deleted together
     * with the selection.
     */
    public static boolean autoDeleteAssociated = false;

    /** Used to mark that the edit mode prompt (about enabling edit mode first) shouldn't appear anymore */
    public static boolean suppressEditModePrompt = false;

    /**
     * Label of the cancel button in the editable-copy, load-into-memory and edit-mode dialogs;
     * each of those compares only the yes text, so any other result counts as cancel.
     */
    private static final String cancelButtonText = "Cancel";

    // queue of operations to be performed once the sequence viewer is updated.
    static List<PendingOperation> pendingOperations = new ArrayList<>();

    /** Whether the tool tip about inserting or deleting bases has been shown already */
    static boolean deletionTipShown = false;

    /** Whether prompts should be shown when editing a sequence viewer. */
    public static boolean showPrompts = true;

    /**
     * Filled only while tests run: the public applyAction adds the class of every action it
     * receives, and getTestedActionClasses exposes the collected set for all viewers together.
     */
    private static Set<Class> testedActionClasses = new HashSet<>();

    /**
     * Result of getDeleteSequencesMode: AllSelected makes deleteSequences pass -1 to
     * DeleteSequencesEdit, SpecifiedSequence deletes only the given row, None means no sequence
     * deletion applies.
     */
    public enum DeleteSequences {AllSelected, SpecifiedSequence, None}

    /**
     * AskUser is resolved inside deleteAnnotations into one of the other two values, either by the
     * dialog, by test mode, or by forcing annotation-only when several annotations are selected.
     */
    public enum DeleteAnnotationAction {DeleteAnnotationOnly, DeleteAnnotationAndBases, AskUser}

    /** The depth of nested actions. */
    private int actionDepth = 0;

    /** True if the current document has had annotation edits */
    private boolean annotationEditingStarted = false;
    /** True if the sequence viewer's sequences have been edited */
    private boolean sequenceEditingStarted = false;
    /** This keeps a running list of all editing operations that have been done */
    private List<EditOperation> editingHistory = new ArrayList<>();

    /**
     * The index of the last action actually applied. This can be less than the size of the editing history
     * when you have done some undos
     */
    private int historyIndex = -1;
    /**
     * Static, so the last editing-mode choice for contigs in alignment mode carries over to the
     * next viewer; written by saveEditingState and read by restoreEditingState.
     */
    private static boolean alignmentEditingEnabled;
    /**
     * Static counterpart for non-alignment views whose sequences have nucleotide graphs, written
     * and read by the same two methods.
     */
    private static boolean sequenceEditingEnabled;

    /**
     * Constructor.
     * @param sequenceViewerManager Instance of the sequence viewer manager
     * @param selectionController Instance of the selection model
     */
    public SequenceViewerEditing(SequenceViewerManager sequenceViewerManager, SequenceViewerSelectionController selectionController) {
        // Only the collaborators are stored here; the AnnotationFlags fields stay null until
        // resetEditState has run.
        manager = sequenceViewerManager;
        selectionModel = selectionController;
    }

    /**
     * Returns whether editing is allowed
     * @return TRUE if editing is allowed
     */
    public boolean isEditingAllowed() {
        // Returns the current edit-mode toggle, not editingAllowed; use isEditingPermitted for
        // whether editing is permitted at all.
        return isEditing();
    }

    /**
     * Returns whether alignment editing is allowed
     * @return TRUE if alignment editing is allowed
     */
    public boolean isAlignmentEditingEnabled() {
        // Both conditions are needed: alignment editing is the edit mode applied to a loaded
        // alignment.
        return isEditing() && manager.isAlignmentLoaded();
    }

    /**
     * @return TRUE if annotation editing has been started
     */
    public boolean hasAnnotationEdits() {
        // Set by the four-argument applyAction on the first action that modifies annotations and
        // cleared by resetEditState.
        return annotationEditingStarted;
    }

    /**
     * @return TRUE if sequence editing has been started
     */
    public boolean hasSequenceEdits() {
        // Set by the four-argument applyAction on the first action that modifies sequences, after
        // checking that parent-link editing was confirmed.
        return sequenceEditingStarted;
    }

    /** Clears all editing flags for all sequences. */
    public void resetEditState() {
        // All four flag sets are recreated with the current row count, so rows added or removed
        // since the last reset get correctly sized flags.
        int seqCount = manager.getSequenceCount();
        annotationEditingStarted = false;
        sequenceEditingStarted = false;
        sequenceEdits = new AnnotationFlags(seqCount, true);
        annotationEdits = new AnnotationFlags(seqCount, true);
        consensusAnnotationsEdited = false;
        residueEdits = new AnnotationFlags(seqCount, true);
        referenceEdits = new AnnotationFlags(seqCount, true);
        // Non-alignments default to free end gaps; for alignments the loaded document's setting is
        // used, and non-default alignments may override it with the per-document "ignoreEndGaps"
        // preference that saveChanges writes when end gaps change.
        freeEndGaps = true;
        if (manager.isAlignmentLoaded()) {
            freeEndGaps = manager.getLoadedAlignment().isFreeEndGapAlignment();
            if (!isDefaultAlignment()) {
                freeEndGaps = SequenceViewerManager.getPreferencesFor(manager.getDocumentAt(0, true, false).getURN())
                        .getBoolean("ignoreEndGaps", freeEndGaps);
            }
        }
        // A pending refresh request only matters until the next save decides whether on-disk
        // alignment data can be rebuilt.
        alignmentChangeRequested = false;
        sequencesChanged = false;
        geneticCodeChanged = false;
        trimsChanged = false;
        annotationsChanged = false;
        gapsShifted = false;
        // Null means no pending genetic code change; hasPendingEdits and saveChanges both test
        // this field.
        geneticCode = null;
        // Clears the "discard originals" choice so it applies to one save only.
        discardOriginalReferences = false;
        // The circular states and actions manager are reset too, so a history replay starts from
        // the state the documents were loaded in.
        manager.circularStates.reset();
        manager.actionsManager.reset();
    }

    /** Resets the flags for the sequence with the given index. */
    public void clearEditFlags(int sequenceIndex) {
        // Only the per-row flags are cleared; document-wide booleans such as sequencesChanged keep
        // their values.
        sequenceEdits.set(sequenceIndex, false);
        annotationEdits.set(sequenceIndex, false);
        residueEdits.set(sequenceIndex, false);
        referenceEdits.set(sequenceIndex, false);
    }

    /**
     * @return True if any edits kept track of in this class have been made since last loading or saving
     */
    public boolean hasPendingEdits() {
        // Broader than hasUnsavedChanges: also counts a chosen genetic code and consensus edits
        // that are still pending.
        return geneticCode != null || sequencesChanged || trimsChanged || annotationsChanged ||
                endGapsChanged || isConsensusEditPending();
    }

    private boolean isConsensusEditPending() {
        // Reference-sequence changes count as pending only when they are not solely gap shifts in
        // an alignment whose data cannot be edited.
        return manager.referenceSequence.hasUnsavedChanges() && !hasUnsavedGapShift();
    }

    /**
     * @return True if gaps in the document have been shifted around in a document whose alignment isn't editable
     */
    public boolean hasUnsavedGapShift() {
        // gapsShifted is set by shiftEdits and remapEdits; it reports only when the alignment
        // itself is not editable.
        return !isAlignmentEditable() && gapsShifted;
    }

    /**
     * @return True if sequence, annotation, trim or end gap changes have been made that have not been saved to the document's storage
     */
    public boolean hasUnsavedChanges() {
        // Genetic code and consensus changes are not included here.
        return sequencesChanged || trimsChanged || endGapsChanged || annotationsChanged;
    }

    /**
     * @return True if any <b>sequence changing</b> modifications have been made to the document that have not been applied to document's storage
     */
    public boolean hasUnsavedSequenceChanges() {
        // Trims and annotations are left out, since only changes to residues are asked about.
        return sequencesChanged || endGapsChanged || isConsensusEditPending();
    }

    /**
     * Returns whether an unsaved change may have been made to the sequence with this index.
     * <p/>
     * If index is -1 then this method returns whether the consensus has been edited.
     *
     * @param seqIndex The index of a sequence (nucleotide or amino acid).
     * @return TRUE if a change may have been made.
     */
    public boolean isPositionEdited(int seqIndex) {
        // Index -1 stands for the consensus row, where only consensus annotations can be edited.
        if (seqIndex == -1) {
            return consensusAnnotationsEdited;
        }
        // Residue-only edits are included here even though hasEdits leaves them out.
        return residueEdits.get(seqIndex) || hasEdits(seqIndex);
    }

    public void markSequenceEdited(int seqIndex) {
        // For the consensus row only the consensus flag is set; for a real row both the sequence
        // and residue flags are set.
        if (seqIndex == -1) {
            consensusAnnotationsEdited = true;
        } else {
            sequenceEdits.set(seqIndex, true);
            residueEdits.set(seqIndex, true);
        }
        // sequencesChanged is what makes saveChanges go past its early return.
        sequencesChanged = true;
        // Index -1 skips the on-disk check; for real rows the check runs only when assertions are
        // enabled.
        checkEditedIndex(seqIndex);
    }

    public void markAnnotationEdited(int seqIndex) {
        // Throws IllegalStateException when editing is not permitted, so callers must run a
        // confirm method first.
        checkEditingEnabled();
        if (seqIndex == -1) {
            consensusAnnotationsEdited = true;
        } else {
            annotationEdits.set(seqIndex, true);
        }
        annotationsChanged = true;
        checkEditedIndex(seqIndex);
    }

    public void markResidueEdited(int seqIndex) {
        // Only the residue flag is set, not sequenceEdits; confirmSaveAlignment still rewrites the
        // sequence because mustSetSequence also tests residueEdits.
        residueEdits.set(seqIndex, true);
        sequencesChanged = true;
        checkEditedIndex(seqIndex);
    }

    public void markReferenceEdited(int seqIndex) {
        // Trim edits are stored separately so confirmSaveAlignment can drop references to
        // unmodified originals of trimmed rows.
        checkEditingEnabled();
        referenceEdits.set(seqIndex, true);
        trimsChanged = true;
        checkEditedIndex(seqIndex);
    }

    private void checkEditedIndex(int seqIndex) {
        // The consensus row is never held in an on-disk list, so it needs no check.
        if (seqIndex == -1) {
            return;
        }
        // While a sequence list or alignment data is still on disk, only the reference row may be
        // changed; every other row must first be loaded into memory through confirmEditable.
        assert manager.getSequenceListOnDisk() == null && manager.getAlignmentDataOnDisk() == null
                || seqIndex == manager.referenceSequence.getIndex()
                : "Should not be editing a sequence list on disk, without first loading it into memory via confirmEditable";
    }

    /**
     * Returns true if the user confirms that it is OK to edit only the annotations on the consensus sequence.
     * @return true if the user confirms that it is OK to edit only the annotations on the consensus sequence.
     */
    public boolean confirmConsensusAnnotationsEditable() {
        // Shows the "Cannot Edit" message itself when editing is not permitted.
        if(!confirmEditingEnabled(false)) {
            return false;
        }
        // Callers must only use this for a loaded alignment.
        if(!manager.isAlignmentLoaded()) {
            throw new IllegalStateException("Shouldn't call confirmConsensusAnnotationsEditable on non-alignments");
        }
        SequenceAlignmentDocument alignment = manager.getLoadedAlignment();
        // Only when the alignment can hold neither consensus annotations nor per-sequence
        // annotations is the user offered an editable copy.
        if(!alignment.canSetAnnotationsOnConsensus() && !alignment.canSetAnnotations()) {
            if(!askToCreateEditableCopy("This alignment does not support annotations on its consensus sequence. Would you like to create a copy of the alignment that does allow it?", false, null, alignment.canSetAnnotations(), false)) {
                return false;
            }
            // The copy opens as a new document and false is still returned, so this viewer never
            // makes the edit itself.
            DocumentUtilities.addGeneratedPluginDocument(SequenceCreation.createEditableAlignment(manager.getOriginalAlignment()), true);
            return false;
        }
        // confirmNotCompactView returns true when editing is blocked, which is why true leads to
        // false here.
        if(confirmNotCompactView(false)) {
            return false;
        }
        return true;
    }

    /** Returns false if the document cannot be edited */
    public boolean confirmEditable() {
        // Full edit check that also passes forActionApplying as true.
        return confirmEditable(true);
    }

    public boolean confirmEditable(boolean forActionApplying) {
        // Not silent, not limited to annotations, and asks about parent links.
        return confirmSequenceEditable(false, false, false, false, false, false, false, true, forActionApplying);
    }

    public boolean confirmPositionEditable(int seqIndex) {
        // The interval spans rows: index i becomes [i, i+1), so -1 gives [-1, 0) and is treated as
        // a consensus-only edit.
        return confirmRangeEditable(seqIndex, seqIndex + 1, true);
    }

    /**
     * Returns true if it is OK to edit in the given range.
     * @param start The start of the range that is about to be edited (inclusive).
     * @param end The end of the range that is about to be edited (exclusive).
     * @return true if it is OK to edit in the given range.
     */
    public boolean confirmRangeEditable(int start, int end, boolean checkParentLinks) {
        // The start and end here are row indices; they go to confirmIntervalsEditable as one
        // interval.
        return confirmIntervalsEditable(Collections.singletonList(new Interval(start, end)), checkParentLinks, false);
    }

    /**
     * Confirms that given intervals can all be edited by the user. If the intervals only cover the consensus sequence,
     * this confirms that the consensus annotations can be edited.
     * @param intervals The regions of the sequences to test can be edited
     * @param checkParentLinks If true the user may be asked about editing documents with active parent links
     * @param allowIfOnlyGapsAndConsensusEditable If true then a region consisting of only gaps in a sequence other than the
     *        consensus and/or reference sequence may be edited even if that sequence is not editable.
     * @return True if the region can be edited (subject to user confirmation).
     */
    public boolean confirmIntervalsEditable(final List<Interval> intervals, boolean checkParentLinks, boolean allowIfOnlyGapsAndConsensusEditable) {
        // When every interval is just the consensus row -1, only consensus-annotation permission
        // is checked, so an alignment that can annotate its consensus can be edited even if its
        // sequences cannot.
        if(isOnlyGapsAt(-1, intervals)) {
            return confirmConsensusAnnotationsEditable();
        }
        boolean consensusAnnotationsEdit = false;
        // Intervals that touch only the reference row are handled as consensus-annotation edits,
        // which lets confirmDocumentEditable skip loading on-disk alignment data.
        if(manager.referenceSequence.exists() && isOnlyGapsAt(manager.referenceSequence.getIndex(), intervals)) {
            consensusAnnotationsEdit = true;
        }
        // The edit counts as annotation-level, so a document that accepts annotations is enough.
        return confirmSequenceEditable(false, false, true, allowIfOnlyGapsAndConsensusEditable, consensusAnnotationsEdit, false, false, checkParentLinks, false);
    }

    private static boolean isOnlyGapsAt(int index, List<Interval> intervals) {
        for(final Interval interval : intervals) {
            // An interval longer than one row, or one that starts on another row, means more than
            // the single given row is involved; for example [-1, 1) with index -1 fails on length.
            if(interval.getLength() > 1 || interval.getFrom() != index) {
                return false;
            }
        }
        // An empty list also returns true, so no intervals at all is treated like a consensus-only
        // edit.
        return true;
    }

    public boolean confirmAnnotationsEditable(boolean consensusAnnotations) {
        // Checks with forTrack set and annotationEdit off, so sequence documents pass only if
        // their class provides a track manager.
        return confirmSequenceEditable(false, false, false, false, consensusAnnotations, false, true, true, false);
    }

    public boolean confirmEditingEnabled(boolean silent) {
        // A sub-viewer defers to its parent viewer, so the permission and any dialog come from the
        // parent.
        if(manager.viewComponent.getParentManager() != null) {
            return manager.viewComponent.getParentManager().editing.confirmEditingEnabled(silent);
        }
        if(!isEditingPermitted()) {
            if(!silent) {
                // The reason text comes from getEditingDisabledReason, which takes priority for
                // associated tables.
                Dialogs.showMessageDialog(getEditingDisabledReason(), "Cannot Edit", manager.viewComponent, Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }
        return true;
    }

    private String getEditingDisabledReason() {
        // Associated-table views always give this fixed reason, whatever setEditingAllowed stored.
        if(manager.isMultiTable()) {
            return "Sequences which are part of an associated table are not editable. Try selecting and extracting them from this document in order to edit them.";
        }
        return editingDisabledReason;
    }

    private boolean isEditingPermitted() {
        // Associated-table views are refused before the parent is asked.
        if(manager.isMultiTable()) {
            return false;
        }
        if(manager.viewComponent.getParentManager() != null) {
            return manager.viewComponent.getParentManager().editing.isEditingPermitted();
        }
        return editingAllowed;
    }

    public boolean confirmSequenceEditable(final boolean silent,
                                           final boolean willCreateCircularSequence,
                                           final boolean annotationEdit,
                                           final boolean allowIfOnlyGapsAndConsensusEditable,
                                           final boolean consensusAnnotations, final boolean onDiskListSufficient,
                                           final boolean forTrack, boolean checkParentLinks, boolean forActionApplying) {
        if(!confirmEditingEnabled(silent)) {
            return false;
        }

        // Only interactive checks ask about active parent links; the argument says whether only
        // annotations are changed.
        if(!silent && checkParentLinks && manager.parentDescendantDialogs.cancelForParentLinks(annotationEdit && !allowIfOnlyGapsAndConsensusEditable)) {
            return false;
        }

        // Annotation-only edits, and edits limited to gaps plus the consensus or reference, can go
        // ahead on documents that accept annotations but not sequence changes.
        boolean annotationEditSufficient = annotationEdit || allowIfOnlyGapsAndConsensusEditable;
        // An alignment is always refused when the edit would make it circular.
        if(willCreateCircularSequence && manager.isAlignment()) {
            String message = "Making alignments circular is not yet supported.";
            if (!silent) {
                Dialogs.showMessageDialog(message, "Cannot Make Circular",
                        manager.viewComponent, Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }

        AnnotatedPluginDocument annotatedDocument = manager.getDocumentAt(0, false, false);
        // For a document whose format was extended in a newer version, the user confirms once; the
        // answer is stored, and true returns straight away without the checks below for this call
        // only.
        if(annotatedDocument.isFormatExtendedInFutureVersion() && !userApprovedEdit) {
            userApprovedEdit = SaveConfirmation.confirm("edit the document");
            return userApprovedEdit;
        }

        // Inside an alignment the original alignment document is checked, and copyAlignment is
        // true so an editable copy would be made from it.
        if(manager.isWithinAlignment()) {
            return confirmDocumentEditable(silent, true, null, manager.getOriginalAlignment(), annotationEditSufficient, consensusAnnotations, true, forTrack, forActionApplying);
        }
        if (manager.isAlignmentLoaded()) {
            // A loaded alignment is checked through the annotated document 0 and its loaded plugin
            // document.
            return confirmDocumentEditable(silent, true, annotatedDocument, annotatedDocument.getDocumentOrNull(), annotationEditSufficient, consensusAnnotations, false, forTrack, forActionApplying);
        }

        // Anything else is a set of sequences or sequence lists.
        return confirmSequenceListsEditable(silent, true, annotationEditSufficient, onDiskListSufficient, forTrack, willCreateCircularSequence, forActionApplying);
    }

    private boolean confirmDocumentEditable(boolean silent, boolean allowLoadFromDisk, AnnotatedPluginDocument annotatedDocument, PluginDocument documentOrNull, boolean annotationEditSufficient, boolean consensusAnnotations, boolean copyAlignment, boolean forTrack, boolean forActionApplying) {
        // Sequences on disk mean the alignment rows have not been loaded into memory.
        boolean hasAlignmentOnDisk = manager.getAlignmentSequencesOnDisk() != null;
        // The original was on disk but its rows are now in memory; saveChanges turns it back into
        // on-disk data before writing, so editing is allowed.
        if(manager.getOriginalAlignmentDataOnDisk() != null && !hasAlignmentOnDisk) {
            // Alignment data on disk will be made at the start of save, so we can edit it
            return true;
        }
        // Consensus-annotation edits can be done without loading the rows, so only other edits
        // reach the loading logic.
        if (hasAlignmentOnDisk && !consensusAnnotations) {
            if(!allowLoadFromDisk) {
                return false;
            }
            // When the manager can edit on disk, a ReplaceOnDiskEdit is recorded, but only when
            // current on-disk alignment data exists; silent checks refuse because they may not
            // apply actions.
            if(manager.canEditOnDisk()) {
                if(manager.getAlignmentDataOnDisk() != null) {
                    if (silent) return false;
                    applyAction(new ReplaceOnDiskEdit(null, true, !annotationEditSufficient));
                }
                return true;
            }
            if (silent) return false;
            // The XML of the on-disk sequences is used only to estimate the memory cost before
            // loading.
            return askAndLoadOnDisk(forActionApplying, manager.getAlignmentSequencesOnDisk().toXML("x"));
        }
        PluginDocument pluginDocument = documentOrNull;
        if(pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
            // For a combined document only its alignment part is checked.
            pluginDocument = ((CombinedAlignmentAndSequenceDocument)pluginDocument).getAlignmentDocument();
        }

        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pluginDocument;

        // Refused when the alignment is not editable and the edit needs more than annotations, or
        // the alignment cannot take annotations either.
        if(!alignment.isEditable() && (!annotationEditSufficient || !alignment.canSetAnnotations())) {
            if(silent) {
                return false;
            }

            // The message says which of track creation or non-annotation editing is blocked, when
            // the alignment accepts annotations.
            String annotationState = forTrack ? "Tracks can't be created" : "Only annotations may be edited";
            String message = alignment.canSetAnnotations() ? "This alignment is not fully editable. " + annotationState + " on it." : "This alignment is not editable.";
            String hint = null;
            // The hint to switch to the sequence view is added only when document 0 holds a
            // sequence that is not a summary document.
            if(SequenceDocument.class.isAssignableFrom(manager.getDocumentCopy(0).getDocumentClass()) && !(SummaryDocument.class.isAssignableFrom(manager.getDocumentCopy(0).getDocumentClass()))) {
                hint = "To edit the sequence instead, select the <b>Sequence View</b> tab.";
            }
            if (!askToCreateEditableCopy(message + "</html>", false, hint, alignment.canSetAnnotations(), forTrack)) {
                return false;
            }
            // A copy made from inside an alignment comes from the original alignment; otherwise it
            // comes from the annotated document.
            if(copyAlignment) {
                DocumentUtilities.addGeneratedPluginDocument(SequenceCreation.createEditableAlignment(manager.getOriginalAlignment()), true);
            } else {
                DocumentUtilities.addGeneratedDocument(SequenceCreation.createEditableAlignment(annotatedDocument), true);
            }
            // False in both cases: the user goes on in the new copy, not in this viewer.
            return false;
        }

        if(confirmNotCompactView(silent)) {
            return false;
        }
        return true;
    }

    private boolean confirmNotCompactView(boolean silent) {
        // Editing is not supported while gaps in the reference are hidden, because column
        // positions in that view do not match the stored alignment.
        if (manager.queryCentricControls.isHidingReferenceGaps()) {
            String message = "Sorry, but editing is not supported when viewing an alignment with gaps " +
                    "in the reference sequence hidden. " + SequenceViewerQueryCentricControls.getShowGapsHint();

            if (!silent) {
                Dialogs.showMessageDialog(message, "Document is not editable", manager.getDisplayComponent(), Dialogs.DialogIcon.INFORMATION);
            }
            // True means blocked, the opposite sense of the confirm methods.
            return true;
        }
        return false;
    }

    private boolean askToCreateEditableCopy(String mainClause, boolean plural, String extraText, boolean annotationsOnly, boolean forTrack) {
        // With plural set the button reads "Create Editable Copies" and the title "Non-Editable
        // Documents".
        String yesText = "Create Editable Cop" + (plural ? "ies" : "y");
        String noText = cancelButtonText;

        // The qualifier reads "track " for track requests and "non-annotation " when annotations
        // can already be edited, so the message names what the copy would allow.
        String message = "<html><b>" +mainClause + "</b><br><br>To be able to make "+ (forTrack ? "track " : (annotationsOnly ? "non-annotation " : ""))+"changes to " + (plural ? "these documents, editable copies must be created" :
                "this document, an editable copy of it must be created.");
        if(extraText != null) {
            message += "<br><br>" + extraText;
        }
        message += "</html>";
        // Only the yes button returns true; closing the dialog or pressing cancel returns false.
        return yesText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { yesText, noText }, "Non-Editable Document" + (plural ? "s" : ""),
                manager.getDisplayComponent(),
                Dialogs.DialogIcon.INFORMATION), message));
    }

    private boolean confirmSequenceListsEditable(boolean silent, boolean allowLoadFromDisk, boolean annotationsOnly, boolean onDiskListSufficient, boolean forTrack, boolean willCreateCircularSequence, boolean forActionApplying) {
        boolean hasListOnDisk = manager.getSequenceListOnDisk() != null;
        // Callers that can work on an on-disk list directly, such as unconfirmed annotation-type
        // deletion, accept it without loading.
        if(onDiskListSufficient && hasListOnDisk) {
            return true;
        }

        // The list was on disk originally but is now in memory; it is converted back during save,
        // so editing is allowed.
        if(manager.getOriginalSequenceListOnDisk() != null && !hasListOnDisk) {
            return true;
        }
        if(hasListOnDisk) {
            if(!allowLoadFromDisk) {
                return false;
            }
            // Same on-disk handling as for alignments: record a ReplaceOnDiskEdit when possible,
            // otherwise offer to load into memory.
            if(manager.canEditOnDisk()) {
                if(manager.getSequenceListOnDisk() != null) {
                    if (silent) return false;
                    applyAction(new ReplaceOnDiskEdit(null, true, forActionApplying));
                }
                return true;
            }
            if (silent) return false;
            return askAndLoadOnDisk(forActionApplying, manager.getSequenceListOnDisk().toXML());
        }
        // The four lists split sequence documents and list documents into non-editable ones, which
        // need copies, and editable ones, which are passed along when the copies are added.
        List<AnnotatedPluginDocument> documents = new ArrayList<>();
        List<AnnotatedPluginDocument> editableDocuments = new ArrayList<>();
        List<AnnotatedPluginDocument> listDocuments = new ArrayList<>();
        List<AnnotatedPluginDocument> editableListDocuments = new ArrayList<>();
        int count = manager.getDocumentCount();
        // Starts false for annotation-only requests and can only turn false later; it decides
        // between "not fully editable" and "not editable" in the message.
        boolean allCanAddAnnotations = !annotationsOnly;
        for (int i = 0; i < count; i++) {
            AnnotatedPluginDocument annotatedPluginDocument = manager.getDocument(i);
            // Documents that are neither sequences nor sequence lists are ignored.
            if(SequenceDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
                if(isEditableDocument(annotatedPluginDocument, annotationsOnly, forTrack)) {
                    editableDocuments.add(annotatedPluginDocument);
                } else {
                    documents.add(annotatedPluginDocument);
                }
                // A full edit request also checks whether each document could at least take
                // annotations, for the message wording.
                if(!annotationsOnly && !isEditableDocument(annotatedPluginDocument, true, false)) {
                    allCanAddAnnotations = false;
                }
            } else if(SequenceListDocument.class.isAssignableFrom(annotatedPluginDocument.getDocumentClass())) {
                if(isEditableSequenceList(annotatedPluginDocument, annotationsOnly, forTrack)) {
                    editableListDocuments.add(annotatedPluginDocument);
                } else {
                    listDocuments.add(annotatedPluginDocument);
                }
                if(!annotationsOnly && !isEditableSequenceList(annotatedPluginDocument, true, false)) {
                    allCanAddAnnotations = false;
                }
            }
        }
        int numberToBeEdited = documents.size() + listDocuments.size();
        // Every document is already editable, so nothing needs copying.
        if(numberToBeEdited == 0) {
            return true;
        }

        // Non-interactive calls, including isDocumentEditable, never offer copies and fall through
        // to false.
        if(allowLoadFromDisk && !silent) {
            boolean plural = false;
            String annotationState = forTrack ? "Tracks can't be created" : "Only annotations may be edited";
            String message;
            // Example wording: one document gives "This document…"; 1 of 3 not editable gives "One
            // of these…"; 3 of 3 gives "These documents…"; 2 of 5 gives "2 of these documents are
            // not editable."
            if(count == 1) {
                message = allCanAddAnnotations ? "This document is not fully editable. " + annotationState + " on it."  : "This document is not editable.";
            }else if(numberToBeEdited == 1) {
                message = allCanAddAnnotations ? "One of these documents is not fully editable. " + annotationState + " on it." : "One of these documents is not editable.";
            }else if(numberToBeEdited == count) {
                plural = true;
                message = allCanAddAnnotations ? "These documents are not fully editable. " + annotationState + " in them." : "These documents are not editable.";
            }else {
                plural = numberToBeEdited > 1;
                message = numberToBeEdited + " of these documents are not " + (allCanAddAnnotations ? "fully editable." + annotationState + " in them." : "editable.");
            }

            if(!askToCreateEditableCopy(message, plural, null, allCanAddAnnotations, forTrack)) {
                return false;
            }
            List<AnnotatedPluginDocument> documentCopies = new ArrayList<>();
            for (final AnnotatedPluginDocument document : documents) {
                // Single sequences are copied directly, and any pending edits on their rows are
                // written into the copy.
                AnnotatedPluginDocument doc = SequenceCreation.createEditableSequence(document);

                documentCopies.add(doc);
                transferEditsTo(document, doc);
            }
            for(final AnnotatedPluginDocument listDocument : listDocuments) {
                // Lists are copied under the progress runner because they can be large.
                AnnotatedPluginDocument copy = manager.progressRunner.run("Creating document", true, false, new RunnableWithProgress<AnnotatedPluginDocument>() {
                    @Override
                    public AnnotatedPluginDocument run(ProgressListener progressListener) {
                        return SequenceCreation.createEditableSequenceList(listDocument);
                    }
                });
                // A null copy stops the whole step before anything is added, so no partial set of
                // copies appears.
                if(copy == null) {
                    return false;
                }
                documentCopies.add(copy);
                transferEditsTo(listDocument, copy);
            }
            List<AnnotatedPluginDocument> allEditableDocuments = new ArrayList<>();
            allEditableDocuments.addAll(editableDocuments);
            allEditableDocuments.addAll(editableListDocuments);
            // All copies are added in one call, with the already editable documents passed
            // alongside them.
            DocumentUtilities.addGeneratedDocuments(documentCopies, true, allEditableDocuments);
            // Returns false because this viewer still shows the non-editable originals.
            return false;
        }
        return false;
    }

    private boolean askAndLoadOnDisk(boolean forActionApplying, Element xml) {
        // The memory estimate is twice the XML data size; for example 30,000,000 bytes of data
        // gives an estimate of 60,000,000.
        long fileSize = 2L * XmlUtilities.getFileDataSize(xml);
        boolean loadIntoMemory;
        // Small data (estimate below 100,000,000) is loaded without asking, as long as available
        // memory is not below the low-memory threshold plus the estimate divided by 1,000,000.
        if(fileSize < 100000000L && !SystemUtilities.isAvailableMemoryLessThan(UtilitiesAccessor.getAvailableMemoryTooLowThreshold() + fileSize/1000L/1000L) ) {
            loadIntoMemory = true;
        } else {
            // Larger data, or low memory, asks the user and shows the estimate.
            String base = "<html>In order to edit this document it needs to be fully loaded into memory. This may be slow and use up a lot of memory, probably around "
                    + StringUtilities.bytesToString(fileSize) + ".";
            if(manager.isAlignment()) {
                base += "<br><br>Note: Some editing operations such as annotating the consensus or reference sequence do not require loading the document into memory.";
            } else {
                base += "<br><br>Note: Some editing operations such as trimming or deleting all trim annotations do not require loading the document into memory.";
            }
            String yesText = "Load Document Into Memory";
            String noText = cancelButtonText;
            String message = base + "</html>";
            loadIntoMemory = yesText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { yesText, noText }, "Load for editing?",
                    manager.getDisplayComponent(),
                    Dialogs.DialogIcon.INFORMATION), message));
        }

        if(!loadIntoMemory) {
            return false;
        }

        // A final memory warning can still cancel the load.
        if(Utils.warnIfMemoryTooLow(fileSize,
                "load this document into memory for editing")) return false;

        // The result of the load decides whether the edit can go ahead.
        return manager.loadSequencesIntoMemory(true, true, true, forActionApplying);
    }

    /** Copies the existing edits in from to document to. Used when the document to be edited is converted to be editable */
    private void transferEditsTo(AnnotatedPluginDocument from, AnnotatedPluginDocument to) {
        // Without pending edits the new copy already matches the original.
        if(hasPendingEdits()) {
            for(int i = 0; i < manager.getSequenceCount(); i++) {
               // Compared by identity; several rows can belong to the same list document, and each
               // row's changes are written to the copy in turn.
               if(manager.getDocumentAt(i, false, false) == from) {
                   applyUnsavedChangesToDocument(to, i, true, AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser);
               }
            }
        }
    }

    private boolean isEditableDocument(AnnotatedPluginDocument annotatedPluginDocument, boolean annotationsOnly, boolean forTrack) {
        return isEditableClass(annotatedPluginDocument.getDocumentClass(), annotationsOnly, forTrack);
    }

    private boolean isEditableClass(Class<? extends PluginDocument> documentClass, boolean annotationsOnly, boolean forTrack) {
        // A track request accepts only documents whose class provides a track manager, whatever
        // else they support.
        if(forTrack) {
            return SequenceTrack.Manager.Provider.class.isAssignableFrom(documentClass);
        }
        if(EditableSequenceDocument.class.isAssignableFrom(documentClass)) {
            return true;
        }
        // An annotation-only request also accepts documents that can take annotations but not
        // sequence changes.
        if(annotationsOnly && SequenceDocumentWithEditableAnnotations.class.isAssignableFrom(documentClass)) {
            return true;
        }
        return false;
    }

    private boolean isEditableSequenceList(AnnotatedPluginDocument annotatedPluginDocument, boolean annotationsOnly, boolean forTrack) {
        SequenceListDocument sequenceListDocument = (SequenceListDocument) annotatedPluginDocument.getDocumentOrNull();
        // A list that is not loaded cannot be inspected and counts as not editable.
        if(sequenceListDocument == null) {
            return false;
        }
        // Extended editable lists can replace whole sequences, so their elements need no check.
        if(sequenceListDocument instanceof ExtendedEditableSequenceListDocument) {
            return true;
        }
        List<? extends SequenceDocument> sequences;
        if(manager.isNucleotide()) {
            sequences = sequenceListDocument.getNucleotideSequences();
        } else {
            sequences = sequenceListDocument.getAminoAcidSequences();
        }
        // Only sequences of the viewer's alphabet are checked; an empty list counts as editable.
        for(SequenceDocument document : sequences) {
            if(!isEditableClass(document.getClass(), annotationsOnly, forTrack)) {
                return false;
            }
        }

        return true;
    }

    private boolean isDocumentEditable() {
        if(manager.isAlignmentLoaded()) {
            // For alignments only the original alignment's own editable flag is used.
            return manager.getOriginalAlignment().isEditable();
        }
        // All flags false, so no dialogs, no copies and no loading happen; true only when nothing
        // would need copying or the original is on disk.
        return confirmSequenceListsEditable(false, false, false, false, false, false, false);
    }

    /** Saves the current document. */
    public void save() {
        // The two status messages pushed here are both popped at the end; saveChanges returns
        // normally on every cancel path, so the pops still run.
        manager.statusBar.pushStatus("<b>Saving</b>");
        saveChanges();
        manager.statusBar.pushStatus("Updating status");
        manager.actionsManager.updateStatus();
        manager.statusBar.popStatus();
        manager.statusBar.popStatus();
    }

    /**
     * Returns true while the documents are being saved
     */
    public boolean isSaving() {
        return saving;
    }

    /** This is called when the user saves the current document.  If needed, it asks if you want to save changes to all parents. */
    public void saveChanges() {
        Logs.info("Save " + manager.getDebugDescription());
        manager.statusBar.clear();
        // The end-gap choice is stored as a preference for document 0, separate from the document
        // itself, and is saved even if nothing else is written.
        if (endGapsChanged) {
            SequenceViewerManager.getPreferencesFor(manager.getDocumentAt(0, true, false).getURN())
                    .putBoolean("ignoreEndGaps", freeEndGaps);
            endGapsChanged = false;
            manager.actionsManager.update();
        }
        // For non-default alignments the consensus changes are saved through the reference
        // sequence here; default alignments write them in confirmSaveAlignment.
        if (isConsensusEditPending() && !isDefaultAlignment()) {
            manager.referenceSequence.save();
            manager.actionsManager.update();
        }
        // Nothing else needs writing; the end-gap and consensus steps above have already been
        // done.
        if(!sequencesChanged && !annotationsChanged && !trimsChanged && !isConsensusEditPending() && geneticCode == null) {
            return;
        }
        // Null means the user cancelled; true means the whole view must be reloaded after the
        // save.
        Boolean descendantDialogReload = manager.parentDescendantDialogs.needsReloadAfterSave();
        if(descendantDialogReload == null) {
            return;
        }
        if (!manager.parentDescendantDialogs.confirmSave()) {
            return;
        }
        // A null save behaviour for active links also cancels the save.
        AnnotatedPluginDocument.ActiveLinkSaveBehaviour saveBehaviour = manager.parentDescendantDialogs.getSaveBehaviour();
        if(saveBehaviour == null) {
            return;
        }
        // Buffered residue changes must reach the store before rows are read for saving.
        manager.residues.flush();

        // When the document was changed elsewhere since loading, every row and category is marked
        // edited so the whole viewer state is written, not just the local changes.
        boolean saveEverything = !manager.isLatestVersion() && isDocumentEditable();
        if(saveEverything) {
            //we need to save everything if the document has been revised elsewhere.
            Logs.info("Saving all properties to all sequences because the document has changed elsewhere. isEditingEnabled=" + isEditingPermitted() + " reason=" + getEditingDisabledReason());
            for(int i = 0; i < manager.getSequenceCount(); i++) {
                sequencesChanged = true;
                trimsChanged = true;
                annotationsChanged = true;
                sequenceEdits.set(i, true);
                residueEdits.set(i, true);
                referenceEdits.set(i, true);
                annotationEdits.set(i, true);
            }
            consensusAnnotationsEdited = true;
        }

        // A list that was on disk and loaded for editing is converted back to on-disk form before
        // writing; if the view order differs, the ordering revision number is raised first.
        if(manager.getOriginalSequenceListOnDisk() != null && manager.getSequenceListOnDisk() == null) {
            if(manager.getSequenceOrder() != null) {
                manager.getOriginalSequenceListOnDisk().incrementOrderingRevisionNumber();
            }
            if(!DiskConverter.convertToSequenceListOnDisk(manager)) {
                Logs.info("Failed to convert to sequence list on disk in preparation for saving");
                // A failed conversion stops the save with all edit flags still set, so the user
                // can try again.
                return;
            }
        }
        boolean converted = false;
        // On-disk alignment data is rebuilt only when there is no reference row or it is row 0,
        // and no alignment refresh is pending unless the display has been realigned.
        if(manager.getOriginalAlignmentDataOnDisk() != null && manager.getAlignmentSequencesOnDisk() == null && manager.referenceSequence.getIndex() <= 0 && (!alignmentChangeRequested || manager.display.isRealigned())) {
            if(!DiskConverter.convertToAlignmentOnDisk(manager)) {
                Logs.info("Failed to convert to alignment on disk in preparation for saving");
                return;
            }
            // converted tells confirmSaveAlignment to mark the rebuilt alignment data as saved.
            converted = true;
        }

        // For documents whose order cannot be stored, the view order is reset for the write and
        // returned so it can be put back afterwards.
        int[] orderToSave = prepareSequenceOrder();
        try {
            // saving and the busy counter cover only the write; the finally block resets both even
            // when the write throws.
            saving = true;
            manager.progressRunner.setBusy(1, true);
            if (manager.isAlignmentLoaded()) {
                // True means the user cancelled at the originals prompt: the order is restored and
                // the method returns with all edits still pending.
                if (confirmSaveAlignment(saveBehaviour, saveEverything, converted)){
                    if (orderToSave != null) {
                        manager.applySequenceOrder(orderToSave);
                    }
                    updateStorageMode();
                    return;
                }
            } else {
                // Sequence and list documents are written under the progress runner.
                manager.progressRunner.run("Saving ...", false, true, progressListener -> {
                    saveDocuments(saveBehaviour, progressListener);
                    return null;
                });
            }

            // When coding regions exist after saving, the frame option switches to translations if
            // it is not already showing them.
            if(manager.annotationsManager.getCdsCount() > 0 && !manager.controls.translationControls.frameOption.isShowingTranslation()) {
                //Automatically switch to the translations view if there are cds/translations present
                manager.controls.translationControls.setFrameOption(SequenceViewerTranslationFrameOption.TRANSLATION);
            }
        } finally {
            saving = false;
            manager.progressRunner.setBusy(-1, true);
        }
        try {
            // Marks the reload phase so other code can tell that a save is finishing.
            savingInProgress = true;
            // The new genetic code goes to the translation controls before resetEditState clears
            // it.
            if(geneticCode != null) {
                manager.controls.translationControls.frameOption.setGeneticCode(geneticCode);
            }
            manager.documentTracker.markSaved();

            // Flags and history are cleared after a save, so undo never crosses it.
            resetEditState();
            clearEditingHistory();

            // Null means the order was stored in the document, so the view order is reset;
            // otherwise it is reapplied as an edit further down.
            if(orderToSave == null) {
                manager.resetSequenceOrder();
            }

            if (manager.isAlignmentLoaded()) {
                manager.reloadAlignment();
            }
            manager.reloadDocuments();

            manager.controls.saveSettings();

            // The view state is captured after reloading so selection and track state can be
            // restored onto the rebuilt view.
            SequenceViewerState savedState = new SequenceViewerState(manager);

            SequenceViewerSelectionState selectionState = savedState.getSelectionState();
            // Annotation selections are dropped from the captured state before it is restored.
            savedState.getSelectionState().clearAnnotations();
            manager.selectionState.restore(savedState);

            restoreTrackVisibility();
            manager.subViewer.update();

            manager.statusBar.pushStatus("Parsing Sequences");
            refreshState();
            manager.statusBar.popStatus();
            // A selected track annotation is dropped when its track is no longer visible after the
            // reload.
            if(selectionState.getSelectedTrackAnnotation() != null) {
                SequenceViewerAnnotationTrack track = manager.annotationsManager.getTrack(selectionState.getSelectedTrackAnnotation());
                if(track != null && !track.isVisible()) {
                    Logs.info("unselecting track annotation because the track isn't visible anymore");
                    selectionState.setSelectedTrackAnnotation((AnnotationPosition) null);
                }
            }
            manager.selectionManager.setSelectionState(selectionState);

            // The history is empty at this point, so this snapshot becomes entry 0, the baseline
            // that recordAction expects.
            recordSelectionState();
            manager.actionsManager.update();
            if(descendantDialogReload) {
                Logs.info("Doing a reload since we are viewing multiple documents with active links and only some of them changed. This should be a very rare situation");
                manager.reload();
            }

            // On-disk data in edit mode is either loaded into memory again or editing is switched
            // off.
            updateStorageMode();
            manager.afterSave();

            if (orderToSave != null) {
                // The view order is reapplied as a recorded edit, so for non-editable documents it
                // stays visible as an unsaved change.
                applyAction(new ReorderSequencesEdit(orderToSave));
            }
            manager.selectionState.commit();
        } finally {
            savingInProgress = false;
        }
        Logs.info("Saved " + manager.getDebugDescription());
    }

    private void restoreTrackVisibility() {
        // Types whose visibility the controls do not know (null) keep their current value.
        for (final AnnotationType type : manager.annotationsManager.getAnnotationTypes()) {
            final Boolean visible = manager.controls.annotationTypeControls.isVisible(type);
            if (visible != null) {
                type.visible = visible;
            }
        }
    }

    private void updateStorageMode() {
        // Small documents on disk are loaded into memory; otherwise editing is turned off.
        if(manager.editing.isEditing() && (manager.getSequenceListOnDisk() != null || manager.getAlignmentDataOnDisk() != null)) {
            // The estimate is twice the data size; below 10,000,000 the data is loaded into memory
            // so editing can go on, otherwise edit mode is turned off.
            if(2L * XmlUtilities.getFileDataSize(manager.isAlignment() ? manager.getAlignmentDataOnDisk().toXML("x") : manager.getSequenceListOnDisk().toXML()) < 10000000L) {
                manager.loadSequencesIntoMemory(true, true, true, true);
            } else {
                manager.editing.setEditingEnabled(false);
            }
        }
    }

    public boolean isSavingInProgress() {
        return savingInProgress;
    }

    public void setDiscardOriginals(boolean discard) {
        // Cleared again by resetEditState after the next save.
        this.discardOriginalReferences = discard;
    }

    /** Returns true if the user cancelled saving. */
    private boolean confirmSaveAlignment(AnnotatedPluginDocument.ActiveLinkSaveBehaviour saveBehaviour, boolean saveEverything, boolean converted) {
        boolean redidAlignmentData = false;
        AnnotatedPluginDocument annotatedAlignment = manager.getDocumentAt(0, false, false);
        SequenceAlignmentDocument alignment = manager.getOriginalAlignment();
        // The original count, and for fewer than 100 rows the sequence classes, are collected only
        // for the error message built if updateSequence fails.
        int originalAlignmentSequenceCount = alignment.getNumberOfSequences();
        List<String> originalClasses = null;
        if(alignment.getNumberOfSequences() < 100) {
            originalClasses = new ArrayList<>();
            for (SequenceDocument sequence : alignment.getSequences()) {
                originalClasses.add(sequence.getClass() + "/" + sequence.getCharSequence().getClass());
            }
        }
        // Each of these three checks means an edit got past the confirm methods; the message
        // includes the recent editing history.
        if(!alignment.isEditable() && sequencesChanged){
            throw new IllegalStateException(describeHistory("should not have been able to make changes to a non editable alignment."));
        }
        if(!alignment.canSetAnnotations() && !consensusAnnotationsEdited && annotationsChanged){
            throw new IllegalStateException(describeHistory("should not have been able to make annotation changes to a non editable-annotations alignment."));
        }
        if(!alignment.canSetAnnotationsOnConsensus() && !alignment.canSetAnnotations() && consensusAnnotationsEdited){
            throw new IllegalStateException(describeHistory("should not have been able to make consensus annotation changes to a non editable-annotations alignment."));
        }

        // Saving goes ahead unless the compact query-centric view is active with real changes,
        // which ends in the exception at the end of the method.
        if (!sequencesChanged && !trimsChanged && !annotationsChanged
                || !manager.compactView.isActive())
        {
            int firstSeqIndex = 0;
            int sequenceCountToSave = manager.getSequenceCount();
            // A new prompt object per save, so the user is asked at most once per save.
            OriginalsPrompt originalsPrompt = new OriginalsPrompt(alignment);
            // A pending "discard originals" choice answers the prompt with "no" in advance.
            if(discardOriginalReferences) {
                originalsPrompt.haveNotAskedYet = false;
                originalsPrompt.allowModifyingOriginals = false;
            }
            // Runs only when the on-disk alignment data was replaced during editing; the new data
            // has to be installed into the alignment document.
            if (manager.getAlignmentDataOnDisk() != null && manager.getAlignmentDataOnDisk() != manager.getOriginalAlignmentDataOnDisk()) {
                boolean refSeqOnDisk = manager.referenceSequence.exists();
                // The originals question is only asked for the reference row, because only that
                // row is in memory.
                if (refSeqOnDisk && originalsPrompt.promptIfNeeded(manager.referenceSequence.getIndex())) {
                    return true;
                }

                redidAlignmentData = true;
                ((DefaultAlignmentDocument)alignment).setAlignmentDataForSequencesNotInMemory(manager.getAlignmentDataOnDisk());
                // Makes the document's contig reference match the view: removed from row 0 if the
                // view has none, added from row 0 if the view has one, which must then be row 0.
                boolean alignmentHasRefRead = alignment.getContigReferenceSequenceIndex() >= 0;
                if(alignmentHasRefRead && !refSeqOnDisk) {
                    alignment.removeSequence(0);
                }
                if(refSeqOnDisk && !alignmentHasRefRead) {
                    if(manager.referenceSequence.getIndex() != 0) {
                        throw new IllegalStateException("refSeqIndex=" + manager.referenceSequence.getIndex());
                    }
                    ((DefaultAlignmentDocument)alignment).addContigReferenceSequence(manager.getSequence(0));
                }
            }
            // Consensus annotations and alignment-level tracks are written before any row, with -1
            // selecting the alignment's track manager.
            setConsensusAnnotations(alignment);

            setAnnotations(alignment, -1, true);

            // After new on-disk data is installed the original state is stored again; if
            // saveChanges rebuilt the data, it is also marked saved.
            if(redidAlignmentData) {
                manager.saveOriginalStateWithData();
                if(converted) {
                    manager.setAlignmentDataSaved(true);
                }
            }
            // With on-disk data only the in-memory reference row (row 0) is written one row at a
            // time; every other row already lives in the on-disk data, so the count is 0 or 1.
            if (manager.getAlignmentDataOnDisk() != null) {
                sequenceCountToSave = 0;
                if (manager.referenceSequence.exists()) {
                    assert manager.referenceSequence.getIndex() == 0;
                    sequenceCountToSave = 1;
                }
            }

            // When saving everything to an alignment that can add and remove sequences, all rows
            // are removed so the loop below adds them back in the current state.
            if(saveEverything && alignment.canAddAndRemoveSequences() && manager.getAlignmentDataOnDisk() == null) {
                if(originalsPrompt.promptIfAnyReferences()) {
                    return true;
                }
                for(int i = alignment.getNumberOfSequences() - 1; i >= 0; i--) {
                    alignment.removeSequence(i);
                }
            }

            // Runs when the document now has fewer rows than originally, for example after the
            // removal above.
            int numberOfSequencseOriginallyInAlignment = manager.getOriginalSequenceCount();
            if(alignment.getNumberOfSequences() < numberOfSequencseOriginallyInAlignment && manager.getAlignmentDataOnDisk() == null) {
                int[] orderInAlignment = new int[numberOfSequencseOriginallyInAlignment];
                for(int i = 0; i < numberOfSequencseOriginallyInAlignment; i++) {
                    // Maps each document position to its current row; for example view indices 2,
                    // 0, 1 for rows 0, 1, 2 give [1, 2, 0].
                    orderInAlignment[manager.toViewIndex(i)] = i;
                }

                // The originals question is asked before any row is added back, because adding
                // them changes the referenced documents.
                if(originalsPrompt.promptIfAnyReferences()) {
                    return true;
                }
                for(int i = alignment.getNumberOfSequences(); i < numberOfSequencseOriginallyInAlignment; i++) {
                    int indexInCurrentSequences = orderInAlignment[i];
                    // A position whose row index is beyond the current row count belongs to a
                    // deleted row.
                    boolean thisOneDeleted = indexInCurrentSequences >= manager.getSequenceCount();
                    SequenceDocument sequence;
                    if(thisOneDeleted) {
                        // Deleted positions get a sequence named "x" of repeated 'A' at maximum
                        // length so later positions keep their indices; the removal loop after the
                        // row updates drops them again.
                        CharSequence fakeCharSequence = CharSequenceUtilities.repeatedCharSequence("A", manager.getMaxSequenceLength());
                        sequence = SequenceCreation.createSequence(manager.isAminoAcid(), "x", fakeCharSequence, Collections.<SequenceAnnotation>emptyList(), null, null);
                    }
                    else {
                        sequence = manager.getSequence(indexInCurrentSequences);
                    }
                    alignment.addSequence(sequence);
                    if(!thisOneDeleted) {
                        // Rows added back get their referenced document and all four flags, so the
                        // loops below write them completely.
                        alignment.setReferencedDocument(i, manager.getReferencedDocument(indexInCurrentSequences));
                        sequenceEdits.set(indexInCurrentSequences, true);
                        annotationEdits.set(indexInCurrentSequences, true);
                        residueEdits.set(indexInCurrentSequences, true);
                        referenceEdits.set(indexInCurrentSequences, true);

                        sequencesChanged = true;
                        annotationsChanged = true;
                    }
                }
            }
            Set<AnnotatedPluginDocument> updatedDocuments = new LinkedHashSet<>();
            for(int i = firstSeqIndex; i < sequenceCountToSave; i++) {
                if(isPositionEdited(i)) {
                    // Row index and document index differ when the view order differs from the
                    // stored order.
                    int index = manager.toViewIndex(i);
                    AnnotatedPluginDocument reference;
                    try {
                        reference = alignment.getReferencedDocument(index);
                    } catch (IndexOutOfBoundsException e) {
                        // Index errors are rethrown with the row and document counts for
                        // diagnosis.
                        throw new RuntimeException("getting index=" + index + "/" + i + " of " + alignment.getNumberOfSequences() + "/" + manager.getSequenceCount(), e);
                    }
                    if (reference != null && !updatedDocuments.contains(reference)) {
                        try {
                            // Each referenced original starts one update only; the same set is
                            // used to end them after the row loop, and a failed start is ignored.
                            PrivateUtilities.beginUpdate(reference);
                            updatedDocuments.add(reference);
                        } catch (DocumentOperationException ignore) {
                        }
                    }
                    // True means the user cancelled at the originals prompt, and the whole save
                    // stops.
                    if(originalsPrompt.promptIfNeeded(i)) {
                        return true;
                    }
                    // When originals are not to be changed, trimmed rows lose their link to an
                    // original sequence or list, and the manager forgets the reference too.
                    if(!originalsPrompt.allowModifyingOriginals && referenceEdits.get(i) && alignment.getReferencedSequence(index) != null) {
                        Class<? extends PluginDocument> docClass = alignment.getReferencedSequence(index).getReferencedDocument().getDocumentClass();
                        if (SequenceListDocument.class.isAssignableFrom(docClass) || SequenceDocument.class.isAssignableFrom(docClass)) {
                            alignment.setReferencedSequence(index, null);
                            manager.clearReferencedSequence(i);
                        }
                    }
                }
            }
            // Fixed after the prompt pass, so every row below uses the same answer.
            boolean allowModifyingOriginalSequence = originalsPrompt.allowModifyingOriginals;

            boolean canModifySequences = alignment.isEditable();
            DocumentSaver saver = new DocumentSaver();
            for(int i = firstSeqIndex; i < sequenceCountToSave; i++) {
                if (isPositionEdited(i)) {
                    // Sequence or residue edits need the residues rewritten, which only an
                    // editable alignment allows.
                    boolean mustSetSequence = sequenceEdits.get(i) || residueEdits.get(i);
                    if(mustSetSequence && !canModifySequences) {
                        throw new IllegalStateException("Should not have been able to make non-annotation changes to non-editable alignment");
                    }
                    List<SequenceAnnotation> sequenceAnnotations = manager.annotationsManager.getAnnotations(i, false, false);
                    CharSequence charSeq = manager.residues.getCharSequence(i);
                    NucleotideGraph nucleotideGraph = manager.nucleotideGraphs.getGraph(i);
                    int indexInDocument = manager.toViewIndex(i);
                    // Trim-only case: no annotations, no residue edits, and immutable sequences on
                    // both sides; the sequence is rewritten only if a trim length differs, for
                    // example leading trim 5 in the view against 3 in the document.
                    if(canModifySequences && sequenceAnnotations.isEmpty() && !mustSetSequence && charSeq instanceof ImmutableSequence && alignment.getSequence(indexInDocument) instanceof ImmutableSequence) {
                        //We are just trimming an alignment and not editing any annotations.
                        ImmutableSequence trimSeq = (ImmutableSequence) charSeq;
                        ImmutableSequence alignmentSeq = (ImmutableSequence) alignment.getSequence(indexInDocument);
                        if(trimSeq.getLeadingTrimLength() != alignmentSeq.getLeadingTrimLength() ||
                           trimSeq.getTrailingTrimLength() != alignmentSeq.getTrailingTrimLength()) {
                           mustSetSequence = true;
                        }
                    }
                    // When saving everything, row references are written again from the manager.
                    if(saveEverything) {
                        alignment.setReferencedDocument(indexInDocument, manager.getReferencedDocument(i));
                    }
                    manager.sequenceNames.saveName(alignment, i, allowModifyingOriginalSequence);

                    // Annotations are fetched again with the first flag set when annotations
                    // exist, when the document's sequence is not immutable, or when an editable
                    // alignment gets a non-immutable sequence.
                    if(!sequenceAnnotations.isEmpty() || !(alignment.getSequence(indexInDocument) instanceof ImmutableSequence) || canModifySequences && !(charSeq instanceof ImmutableSequence)) {
                        sequenceAnnotations = manager.annotationsManager.getAnnotations(i, true, false);
                    }

                    // Annotation-only write when sequences cannot be changed, or when nothing but
                    // annotations changed and the alignment accepts annotations; otherwise the
                    // whole row is rewritten.
                    if (!canModifySequences || (!mustSetSequence && alignment.canSetAnnotations())) {
                        alignment.setAnnotations(indexInDocument, sequenceAnnotations, allowModifyingOriginalSequence);
                    } else {
                        try {
                            // A chromatogram graph must have the same length as the residues,
                            // otherwise the update is refused before it reaches the document.
                            if (nucleotideGraph != null && nucleotideGraph.getSequenceLength() != charSeq.length()) {
                                throw new IllegalArgumentException("charSeqLength=" + charSeq.length() + " but graph length=" + nucleotideGraph.getSequenceLength());
                            }
                            alignment.updateSequence(indexInDocument, charSeq, sequenceAnnotations, nucleotideGraph, allowModifyingOriginalSequence);
                        } catch (IllegalArgumentException e) {
                            // Collects counts, graph details and on-disk state into one message so
                            // the failing row can be diagnosed from the error alone.
                            String errorMessage = "Failed to update sequence " + indexInDocument + "/" + i + " allowModifyingOriginals=" + allowModifyingOriginalSequence + " saveEverything=" + saveEverything + " #=" + manager.getSequenceCount() + "/" + alignment.getNumberOfSequences() +
                                    " anyGraphs=" + manager.nucleotideGraphs.hasAnyGraphs() + " hasGraph=" + (nucleotideGraph != null) + " graphs=" + manager.nucleotideGraphs.describeGraphs() + " isAllGraphsExceptReferenceSequence=" + manager.nucleotideGraphs.isAllGraphsExceptReferenceSequence() + " allGraphsHaveQuality=" + manager.nucleotideGraphs.allGraphsHaveQuality() + " atLeastOneGraphHasQuality=" + manager.nucleotideGraphs.atLeastOneGraphHasQuality() + " refSeq=" + manager.referenceSequence.getIndex() + "/" + alignment.getContigReferenceSequenceIndex() + " name=" + alignment.getSequence(indexInDocument).getName() + " / " + manager.sequenceNames.getOriginalName(i) + " numberOfSequencseOriginallyInAlignment=" + numberOfSequencseOriginallyInAlignment +
                                    " hasAlignmentDataOnDisk=" + (manager.getAlignmentDataOnDisk() != null) + " hasOriginalAlignmentDataOnDisk=" + (manager.getOriginalAlignmentDataOnDisk() != null) + " graphLength=" + (nucleotideGraph == null ? "noGraph" : nucleotideGraph.getSequenceLength()) + " seqLength=" + charSeq.length() + " redidAlignmentDataOnDisk=" + redidAlignmentData + " originalAlignmentSequenceCount= " + originalAlignmentSequenceCount;
                            if(originalClasses != null) {
                                errorMessage += " original class at index " + indexInDocument + "=" + originalClasses.get(indexInDocument);
                            }
                            throw new RuntimeException(errorMessage, e);
                        }
                    }

                    if (canModifySequences) {
                        String seqName = manager.sequenceNames.getNewName(i);
                        // When saving everything, the current name is written even if it was not
                        // changed.
                        if(saveEverything && seqName == null) {
                            seqName = manager.sequenceNames.getName(i);
                        }
                        if (seqName != null) {
                            alignment.setSequenceName(indexInDocument, seqName, allowModifyingOriginalSequence);
                        }

                        if(manager.pairedReads.hasAnyPairedReads()) {
                            int mateIndex = manager.pairedReads.getMateIndex(i);
                            // The mate is given as its document index, or -1 when the row has no
                            // mate.
                            alignment.setMates(indexInDocument, mateIndex >= 0 ? manager.toViewIndex(mateIndex) : -1, manager.pairedReads.getMateExpectedDistance(i));
                        }
                    }

                    // Tracks go onto the saved row, and the manager then holds the document's
                    // updated sequence object.
                    setAnnotations(alignment.getSequence(indexInDocument), i, true);
                    manager.setSequence(i, alignment.getSequence(indexInDocument));
                }
                // Flags are cleared for every row in the range, edited or not.
                annotationEdits.set(i, false);
                sequenceEdits.set(i, false);
                residueEdits.set(i, false);
                referenceEdits.set(i, false);
            }
            for (AnnotatedPluginDocument reference : updatedDocuments) {
                PrivateUtilities.endUpdate(reference);
            }
            int[] reOrdering = manager.getSequenceOrder();
            int oldCount = manager.getOriginalSequenceCount();

            // Reordering and removing deleted rows is only possible for in-memory, editable
            // documents; removal goes from the end backwards so remaining indices stay valid.
            if (manager.getAlignmentDataOnDisk() == null && isAlignmentEditable()) {
                if(reOrdering != null) {
                    alignment.reorderSequences(reOrdering);
                }
                for(int i = oldCount - 1; i >= manager.getSequenceCount(); i--) {
                    alignment.removeSequence(i);
                }
            }

            if(alignment instanceof DefaultAlignmentDocument) {
                DefaultAlignmentDocument defaultAlignmentDocument = (DefaultAlignmentDocument)alignment;
                // Default alignments also store end-gap mode, circular length (only when above 0)
                // and the reference index mapped back to its original position.
                defaultAlignmentDocument.setFreeEndGapAlignment(freeEndGaps);
                if(manager.getCircularLength() > 0) {
                    defaultAlignmentDocument.setCircularLength(manager.getCircularLength());
                }
                defaultAlignmentDocument.setContigReferenceSequenceIndex(manager.sequenceTree.getOriginalIndex(manager.referenceSequence.getIndex()));

                // Consensus changes are now stored in the document, so the reference sequence no
                // longer counts them as unsaved.
                manager.referenceSequence.markSaved();
            }

            if(geneticCode != null) {
                annotatedAlignment.setFieldValue(DocumentField.GENETIC_CODE_FIELD, geneticCode.getDescription());
            }

            // The alignment is written once, after all rows are updated.
            saver.add(annotatedAlignment, annotatedAlignment.getDocumentOrCrash());

            Logs.fine("before save, annotation selection=" + manager.selectionManager.getSelectedAnnotationIds());
            saver.save(saveBehaviour, ProgressListener.EMPTY);
            Logs.fine("after save, annotation selection=" + manager.selectionManager.getSelectedAnnotationIds());
            manager.refreshCanvas();
            // False means the save was not cancelled.
            return false;
        }
        // Reached only with real changes in the compact query-centric view, which the confirm
        // methods should have blocked.
        throw new IllegalStateException(describeHistory("should not have been able to make changes to a compact query centric view."));
    }

    private void setConsensusAnnotations(SequenceAlignmentDocument alignment) {
        if(consensusAnnotationsEdited) {
            if (!alignment.canSetAnnotationsOnConsensus() && !alignment.canSetAnnotations()) {
                throw new IllegalStateException("Should not have been able to modify annotations on alignment with uneditable consensus");
            }
            // Index -1 gives the consensus annotations, which are turned into plain annotations
            // for the document.
            List<SequenceAnnotationWrapper> wrappers = manager.annotationsManager.getWrappers(-1, false);
            List<SequenceAnnotation> annotations = new ArrayList<>(wrappers.size());
            for(SequenceAnnotationWrapper wrapper : wrappers) {
                annotations.add(wrapper.toSequenceAnnotation(true));
            }
            // Alignments that can store annotations on the consensus itself take them there;
            // otherwise they go to row -1 through setAnnotations.
            if(alignment.canSetAnnotationsOnConsensus()) {
                alignment.setAnnotationsOnConsensus(annotations);
            } else {
                alignment.setAnnotations(-1, annotations, false);
            }
            // Cleared so that a later save does not write the consensus annotations again.
            consensusAnnotationsEdited = false;
        }
    }

    private int[] prepareSequenceOrder() {
        int[] orderToSave = null;
        // Only for documents whose order cannot be stored and that are fully in memory.
        if(!isAlignmentEditable() && manager.getDocumentsOnDisk() == null && manager.getAlignmentDataOnDisk() == null) {
            orderToSave = manager.getSequenceOrder();
            if(orderToSave != null) {
                orderToSave = IndexComparators.copyOf(orderToSave, orderToSave.length);
                int[] newMapping = new int[orderToSave.length];
                for(int i = 0; i < orderToSave.length; i++) {
                    // Builds the inverse order; for example [2, 0, 1] gives [1, 2, 0], and
                    // applying it must bring the view back to identity order, which the check
                    // below enforces.
                    newMapping[orderToSave[i]] = i;
                }
                manager.applySequenceOrder(newMapping);

                int[] check = manager.getSequenceOrder();
                for(int i = 0; i < check.length; i++) {
                    if(check[i] != i) {
                        // A non-identity result means applySequenceOrder did not undo the order,
                        // and the save would write rows at wrong positions.
                        throw new IllegalStateException();
                    }
                }
            }
        }
        return orderToSave;
    }

    /** Returns null if the index is out-of-bounds. */
    private PluginDocument getSequenceFromList(SequenceListDocument sequenceListDocument, int index) {
        List<? extends PluginDocument> seqs;
        if(manager.isNucleotide()) {
            seqs = sequenceListDocument.getNucleotideSequences();
        } else {
            seqs = sequenceListDocument.getAminoAcidSequences();
        }
        // Out-of-range indices return null instead of throwing; the originals prompt relies on
        // this for stale references.
        if(index >= 0 && index < seqs.size()) {
            return seqs.get(index);
        }
        return null;
    }

    private void saveDocuments(AnnotatedPluginDocument.ActiveLinkSaveBehaviour saveBehaviour, ProgressListener progress) {
        DefaultSequenceListDocument document = manager.getSequenceListOnDisk();
        // An on-disk list is written as a whole: its contents replace the original on-disk list,
        // and per-row saving is skipped.
        if (document != null) {
            manager.getOriginalSequenceListOnDisk().replaceContents(document);
            AnnotatedPluginDocumentAccessor.saveDocument(manager.getDocument(0), saveBehaviour, true, true, progress);
            manager.onSequenceListSaved();
            return;
        }
        // Progress is split into three parts: applying row changes, saving the changed lists, and
        // refreshing the viewer's sequences.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, 3);
        Set<AnnotatedPluginDocument> listToSave = new LinkedHashSet<>();
        for(int i = 0; i < manager.getSequenceCount(); i++) {
            // A changed genetic code makes every row's document be visited, even rows without
            // edits.
            if(hasEdits(i) || geneticCode != null) {
                // setProgress returns true when the user cancels, which stops the save here.
                if (compositeProgressListener.setProgress(i, manager.getSequenceCount())) {
                    return;
                }
                AnnotatedPluginDocument annotatedPluginDocument = manager.getDocumentAt(i, false, false);

                if(hasEdits(i)) {
                    // Rows whose sequence was edited lose the document note with this key before
                    // their changes are written.
                    if(sequenceEdits.get(i)) {
                        AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedPluginDocument.getDocumentNotes(true);
                        if(documentNotes.getNote("bioregisterMetadata") != null) {
                            documentNotes.removeNote("bioregisterMetadata");
                            documentNotes.saveNotes(false, false);
                        }
                    }
                    applyUnsavedChangesToDocument(annotatedPluginDocument, i, true, saveBehaviour);
                }
                if(geneticCode != null) {
                    annotatedPluginDocument.setFieldValue(DocumentField.GENETIC_CODE_FIELD, geneticCode.getDescription());
                }
                // List documents are saved once each after all rows are done; the set removes
                // duplicates when several rows share a list.
                if(manager.isSequenceList(i)) {
                    listToSave.add(annotatedPluginDocument);
                }
            }
        }
        // An editable list is also reordered and trimmed to the current rows before being saved.
        collectSequenceListDocument(listToSave);
        compositeProgressListener.beginNextSubtask();
        CompositeProgressListener progressListener2 = new CompositeProgressListener(compositeProgressListener, listToSave.size());
        for(AnnotatedPluginDocument annotatedDocument : listToSave) {
            progressListener2.beginSubtask();
            AnnotatedPluginDocumentAccessor.saveDocument(annotatedDocument, saveBehaviour, true, true, progressListener2);
            // A cancel while saving lists stops before the remaining lists and the refresh pass.
            if (progressListener2.isCanceled()) {
                return;
            }
        }
        compositeProgressListener.beginNextSubtask();
        for(int i = 0; i < manager.getSequenceCount(); i++) {
            // Residue-only rows are not refreshed here, since hasEdits leaves that flag out.
            if(sequenceEdits.get(i) || annotationEdits.get(i) || referenceEdits.get(i)) {
                if (compositeProgressListener.setProgress(i, manager.getSequenceCount())) {
                    return;
                }

                PluginDocument d = manager.getDocumentAt(i, false, false).getDocumentOrNull();
                if(d != null) {
                    SequenceDocument finalD;
                    if(d instanceof SequenceListDocument) {
                        SequenceListDocument sequenceList = (SequenceListDocument) d;
                        if(manager.isNucleotide()) {
                            // Inside a list, the row's sequence is found by layout index in the
                            // list of the viewer's alphabet.
                            finalD = sequenceList.getNucleotideSequences().get(manager.toLayoutIndex(i));
                        }else if(manager.isAminoAcid()) {
                            finalD = sequenceList.getAminoAcidSequences().get(manager.toLayoutIndex(i));
                        } else {
                            finalD = (SequenceDocument) d;
                        }
                    } else {
                        finalD = (SequenceDocument) d;
                    }
                    if(finalD != null) {
                        manager.setSequence(i, finalD);
                    }
                }
                // Only the sequence and annotation flags are cleared here; saveChanges resets the
                // rest afterwards.
                sequenceEdits.set(i, false);
                annotationEdits.set(i, false);
            }
        }
    }

    /**
     * Returns whether the sequence at the given index has been changed so that it needs to be resaved.
     */
    public boolean hasEdits(int seqIndex) {
        // Residue-only edits are left out; isPositionEdited and hasSequenceEditsAt include them.
        return sequenceEdits.get(seqIndex) || annotationEdits.get(seqIndex) || referenceEdits.get(seqIndex);
    }

    private void collectSequenceListDocument(Set<AnnotatedPluginDocument> listToSave) {
        // Only an editable list in document 0 has its order and deleted rows stored.
        if(manager.hasEditableSequenceList(true)) {
            AnnotatedPluginDocument listPluginDoc = manager.getDocumentAt(0, false, false);
            PluginDocument doc = listPluginDoc.getDocumentOrNull();
            if(doc instanceof EditableSequenceListDocument) {
                EditableSequenceListDocument sequenceList = (EditableSequenceListDocument) doc;
                int[] order = manager.getSequenceOrder();
                int numOriginalSequences = manager.getOriginalSequenceCount();
                if(manager.isNucleotide()) {
                    if(order != null) {
                        // The list is reordered to the view order, then trailing deleted rows are
                        // removed from the end backwards.
                        sequenceList.reorderNucleotideSequences(order);
                    }
                    for(int i = numOriginalSequences - 1; i >= manager.getSequenceCount(); i--) {
                        sequenceList.removeNucleotideSequence(i);
                    }
                } else {
                    if(order != null) {
                        sequenceList.reorderAminoAcidSequences(order);
                    }
                    for(int i = numOriginalSequences - 1; i >= manager.getSequenceCount(); i--) {
                        sequenceList.removeAminoAcidSequence(i);
                    }
                }
                // After the list matches the view, the layout mapping is reset to identity.
                int[] reset = new int[manager.getSequenceCount()];
                for(int i = 0; i < manager.getSequenceCount(); i++) {
                    reset[i] = i;
                }
                manager.setLayoutMapping(reset);

                listToSave.add(listPluginDoc);
            }
        }
    }

    /**
     * Applies all unsaved changes of the sequence at the given index to the given document and saves it.
     */
    public void applyUnsavedChangesToDocument(AnnotatedPluginDocument annotatedDocument, int i, boolean allowSequenceChanges, AnnotatedPluginDocument.ActiveLinkSaveBehaviour saveBehaviour) {
        if (manager.isAlignmentLoaded()) {
            // Alignments are saved through confirmSaveAlignment instead.
            throw new IllegalStateException("applyUnsavedChangesToDocument may not be called on alignments");
        }
        PluginDocument document = annotatedDocument.getDocumentOrNull();
        PluginDocument seq = document;

        boolean documentIsList = false;

        ExtendedEditableSequenceListDocument extendedSeqList = null;

        // An extended list can replace whole sequences, so it is kept to receive the updated
        // sequence.
        if(seq instanceof ExtendedEditableSequenceListDocument) {
            extendedSeqList = (ExtendedEditableSequenceListDocument)seq;
        }
        if(seq instanceof SequenceListDocument) {
            documentIsList = true;
            SequenceListDocument s = (SequenceListDocument) seq;
            if(manager.isNucleotide()) {
                // For lists the sequence of this row is found by layout index in the list of the
                // viewer's alphabet.
                seq = s.getNucleotideSequences().get(manager.toLayoutIndex(i));
            }
            if(manager.isAminoAcid()) {
                seq = s.getAminoAcidSequences().get(manager.toLayoutIndex(i));
            }

            // Extended lists skip the editable check, because a non-editable element is replaced
            // outright.
            if(extendedSeqList == null) {
                checkEditableSequence(seq, i);
            }
        } else {
            checkEditableSequence(seq, i);
        }

        boolean circular = manager.circularStates.isCircular(i);
        String sequenceName = manager.sequenceNames.getNewName(i);
        final SequenceCharSequence newSeq = manager.residues.getSequence(i);
        // Fast path: an immutable sequence with no annotations, no circularity, no tracks and no
        // name change is replaced by the viewer's residue sequence, and the method returns without
        // using the saver below.
        if(seq instanceof ImmutableSequence && manager.annotationsManager.countAnnotations(i, false, false) == 0 && !circular && sequenceName == null && manager.annotationsManager.getTrackSet(i) == null && !manager.sequenceNames.isChanged(i)) {
            replaceSequenceInDocument(i, extendedSeqList, (SequenceDocument) newSeq);
            return;
        }

        List<SequenceAnnotation> annotations = manager.annotationsManager.getAnnotations(i, true, false);
        // A sequence that cannot take annotations, or that has residue edits but cannot change
        // residues, is replaced by an editable copy first.
        if(!(seq instanceof SequenceDocumentWithEditableAnnotations) || (hasSequenceEditsAt(i) && !(seq instanceof EditableSequenceDocument))) {
            seq = SequenceUtilities.createSequenceCopyEditable((SequenceDocument) seq);
            replaceSequenceInDocument(i, extendedSeqList, (SequenceDocument) seq);
        }
        DocumentSaver saver = new DocumentSaver();

        // Annotation-only documents just receive the new annotation list.
        if(!(seq instanceof EditableSequenceDocument)) {
            ((SequenceDocumentWithEditableAnnotations) seq).setAnnotations(annotations);
        } else {
            EditableSequenceDocument editable = (EditableSequenceDocument) seq;
            editable.setCircular(circular);
            if(documentIsList && TestGeneious.isRunningTest()) {
                Logs.info("Save to " +  annotatedDocument.getName() + " for index=" + i + "/" + manager.toLayoutIndex(i) + " was=" + StringUtilities.trimToLength(editable.getSequenceString(), 1000, true) + " now=" + StringUtilities.trimToLength(newSeq.toString(), 1000, true));
            }
            // Chromatogram documents also get a graph: the manager's graph, or the new residue
            // sequence itself when it is a graph.
            if(seq instanceof EditableNucleotideGraphSequenceDocument) {
                EditableNucleotideGraphSequenceDocument withChromatogram = (EditableNucleotideGraphSequenceDocument) seq;
                NucleotideGraph nucleotideGraph = manager.nucleotideGraphs.getGraph(i);
                if(nucleotideGraph == null && newSeq instanceof NucleotideGraph) {
                    nucleotideGraph = (NucleotideGraph) newSeq;
                }
                withChromatogram.setSequenceAndAnnotationsAndGraph(newSeq, annotations, nucleotideGraph);
            } else {
                editable.setSequenceAndAnnotations(newSeq, annotations);
            }
            // The row name is saved through the same saver as the document.
            manager.sequenceNames.saveNameTo(new SequenceAlignmentDocument.ReferencedSequence(annotatedDocument, manager.toLayoutIndex(i)), i, saver);

            if(sequenceName != null) {
                if(seq instanceof Renamable) {
                    ((Renamable)seq).setName(sequenceName);
                }
                // Only standalone sequence documents are renamed; list elements and alignment rows
                // keep their document's name.
                if(!manager.isSequenceList(i) && !manager.isAlignment()) {
                    annotatedDocument.setName(sequenceName);
                }
            }
        }
        final SequenceDocument sequenceDocument = (SequenceDocument) seq;
        // Track changes are applied and, when allowSequenceChanges is true, marked saved.
        setAnnotations(sequenceDocument, i, allowSequenceChanges);
        if (extendedSeqList != null) {
            replaceSequenceInDocument(i, extendedSeqList, sequenceDocument);
        }
        // List documents are saved once each by saveDocuments, so only standalone documents go
        // into this saver.
        if(!manager.isSequenceList(i)) {
            saver.add(annotatedDocument, document);
        }
        saver.save(saveBehaviour, ProgressListener.EMPTY);
    }

    private void setAnnotations(PluginDocument document, int seqIndex, boolean doActions) {
        AnnotationTrackSet tracks = manager.annotationsManager.getTrackSet(seqIndex);
        if(tracks != null) {
            // A negative index stands for the alignment's own tracks; other indices use the row's
            // sequence document.
            SequenceTrack.Manager trackManager = seqIndex < 0 ? SequenceTrack.getTrackManager((SequenceAlignmentDocument)document, false) : SequenceTrack.getTrackManager((SequenceDocument)document, false);

            // Removals run before additions, so a removed track is gone before a track with the
            // same name is matched or added.
            removeTracksFromManager(doActions, tracks, trackManager);

            addTracksToManager(doActions, tracks, trackManager);
        }
    }

    private void addTracksToManager(boolean doActions, AnnotationTrackSet tracks, SequenceTrack.Manager trackManager) {
        for(SequenceViewerAnnotationTrack track : tracks.getAddedTracks()) {
            boolean create = true;
            // A track that existed before is updated in place when its original can still be
            // found; otherwise a new track is created.
            if(!track.isNew()) {
                SequenceTrack trackToReplace = findMatchingTrack(trackManager, track.getOriginalTrack(), track.getOriginalIndex());
                if(trackToReplace != null) {
                    track.updateTrack(trackToReplace, doActions);
                    create = false;
                }
            }

            if(create) {
                trackManager.addTrack(track.createSequenceTrack());
                // Only real saves mark tracks saved; getEditedSequence passes false so a preview
                // leaves pending track changes in place.
                if(doActions) {
                    track.markSaved();
                }
            }
        }
    }

    private void removeTracksFromManager(boolean doActions, AnnotationTrackSet tracks, SequenceTrack.Manager trackManager) {
        for(SequenceViewerAnnotationTrack track : tracks.getRemovedTracks()) {
            SequenceTrack trackToReplace = findMatchingTrack(trackManager, track.getOriginalTrack(), track.getOriginalIndex());
            if(trackToReplace != null) {
                trackManager.removeTrack(trackToReplace);
            }
        }
        // Pending track changes are cleared only for real saves.
        if(doActions) {
            tracks.clearChanges();
        }
    }

    private SequenceTrack findMatchingTrack(SequenceTrack.Manager trackManager, SequenceTrack preferredMatch, int matchToIndex) {
        List<SequenceTrack> existingTracks = trackManager.getTracks();
        for(SequenceTrack track : existingTracks) {
            // The same track object is the best match.
            if(track == preferredMatch) {
                return preferredMatch;
            }
        }
        // Then the track at the original index if it has the same name, then the first track with
        // that name; for example a renamed original at index 2 with a new track "A" at index 2
        // matches that track.
        if(matchToIndex >= 0 && matchToIndex < existingTracks.size() && existingTracks.get(matchToIndex).getName().equals(preferredMatch.getName())){
            return existingTracks.get(matchToIndex);
        }
        for(SequenceTrack track : trackManager.getTracks()) {
            if(track.getName().equals(preferredMatch.getName())) {
                return track;
            }
        }
        return null;
    }

    /**
     * Gets a document for the indicated sequence index with all edits applied to the document.
     *
     * @param seqIndex The index in view
     * @return The edited document
     */
    public SequenceDocument getEditedSequence(int seqIndex) {
        // Builds a copy with all of the row's edits applied, without saving anything.
        SequenceDocument sequence = manager.getOriginalSequence(seqIndex);

        boolean circular = manager.circularStates.isCircular(seqIndex);
        String sequenceName = manager.sequenceNames.getNewName(seqIndex);
        final SequenceCharSequence seq = manager.residues.getSequence(seqIndex);
        // Same fast path as when saving: an immutable sequence without annotations, circularity or
        // a new name is returned as the residue sequence itself.
        if(sequence instanceof ImmutableSequence && manager.annotationsManager.countAnnotations(seqIndex, false, false) == 0 && !circular && sequenceName == null) {
            return (ImmutableSequence) seq;
        }
        List<SequenceAnnotation> annotations = manager.annotationsManager.getAnnotations(seqIndex, true, false);

        DefaultSequenceDocument sequenceDocument = SequenceUtilities.createSequenceCopyEditable(sequence);
        sequenceDocument.setCircular(circular);
        if(sequenceDocument instanceof EditableNucleotideGraphSequenceDocument) {
            NucleotideGraph nucleotideGraph = manager.nucleotideGraphs.getGraph(seqIndex);
            if(nucleotideGraph == null) {
                // Without a stored graph, the residue sequence itself is used as the graph.
                nucleotideGraph = (NucleotideGraph)seq;
            }

            ((EditableNucleotideGraphSequenceDocument) sequenceDocument).setSequenceAndAnnotationsAndGraph(seq, annotations, nucleotideGraph);
        } else {
            sequenceDocument.setSequenceAndAnnotations(seq, annotations);
        }
        if(sequenceName != null) {
            sequenceDocument.setName(sequenceName);
        }
        // Tracks are applied with doActions false, so pending track changes stay unsaved.
        setAnnotations(sequenceDocument, seqIndex, false);
        return sequenceDocument;
    }

    private void checkEditableSequence(PluginDocument seq, int i) {
        // Both checks back up the confirm methods: a sequence that cannot take annotations, or one
        // with residue edits that cannot change residues, means an edit should not have been
        // possible.
        if(!(seq instanceof SequenceDocumentWithEditableAnnotations)) {
            throw new IllegalStateException("should not have been able to make changes to a non editable sequence.");
        }
        if(hasSequenceEditsAt(i) && !(seq instanceof EditableSequenceDocument)){
            throw new IllegalStateException("should not have been able to make changes to a non editable sequence.");
        }
    }

    /** @return Returns true if any residues on the sequence at the given index have been edited */
    public boolean hasSequenceEditsAt(int seqIndex) {
        // Includes residue-only edits, unlike hasEdits.
        return sequenceEdits.get(seqIndex) || residueEdits.get(seqIndex);
    }

    private void replaceSequenceInDocument(int i, ExtendedEditableSequenceListDocument extendedSeqList, SequenceDocument newSeq) {
        if (manager.isNucleotide()) {
            // The list position is the row's layout index, and the sequence is cast to the type of
            // the viewer's alphabet.
            extendedSeqList.replaceNucleotideSequence(manager.toLayoutIndex(i), (NucleotideSequenceDocument)newSeq);
        }else {
            extendedSeqList.replaceAminoAcidSequence(manager.toLayoutIndex(i), (AminoAcidSequenceDocument)newSeq);
        }
    }

    public void clearEditingHistory() {
        editingHistory.clear();
        // -1 means no entry is applied, so canUndo and canRedo both report false.
        historyIndex = -1;
    }

    private void showAutoGeneratedWarning(SequenceAnnotationWrapper wrapper) {
        SequenceAnnotationGenerator generator = manager.annotationGenerators.getGenerator(wrapper.getGeneratorId());
        // The message names the generator, whose option has to be turned off or applied before the
        // annotation can be deleted.
        Dialogs.showMessageDialog("Cannot delete annotation because it has been automatically generated.\n\nEither turn off '" + generator.getNameInSequenceViewer() + "' or click 'Apply' in the '" + generator.getNameInSequenceViewer() + "' options first.");
    }

    public void setEditingAllowed(boolean allowed, String reasonIfNotAllowed) {
        // The reason is shown by confirmEditingEnabled when editing is refused.
        editingAllowed = allowed;
        editingDisabledReason = reasonIfNotAllowed;
    }

    public boolean isReloading() {
        return reloading;
    }

    public boolean isActionRunning() {
        // Counts nested applyAction calls, so it stays above zero while an action applies further
        // actions.
        return actionDepth > 0;
    }

    public boolean isApplyingAction() {
        return applyingAction;
    }

    /**
     * This cancels the action that is currently being applied.
     */
    public void cancelAction() {
        // Only valid while the public applyAction is running an action; that method then undoes
        // the action once it returns.
        if(!applyingAction) {
            throw new IllegalStateException("Can't cancel action");
        }
        cancelRequested = true;
    }

    /**
     * This indicates this alignment needs to be refreshed when you are saving next time.
     */
    public void requestAlignmentRefresh() {
        // Read in saveChanges, where it stops on-disk alignment data from being rebuilt unless the
        // display has been realigned.
        this.alignmentChangeRequested = true;
    }

    public void addRestrictionSite() {
        SequenceAnnotationWrapper wrapper = selectionModel.getSelectedAnnotation();
        // Only a selected potential restriction site can be turned into a real one.
        if(wrapper != null && wrapper.getType().equals("potential restriction site")) {
            applyAction(new ApplyPotentialRestrictionSite(wrapper));
        }
    }

    public boolean deleteAnnotations(DeleteAnnotationAction deleteAnnotationAction) {
        List<SequenceAnnotationWrapper> wrappers = selectionModel.getSelectedAnnotations();
        // False tells delete callers that no annotations are involved, so they go on to delete
        // bases or regions.
        if(wrappers.isEmpty()) {
            return false;
        }
        boolean onlyCDSs = true;
        for(SequenceAnnotationWrapper wrapper : wrappers) {
            // Deleting only coding-region annotations skips the parent-link question further down.
            if(onlyCDSs && !wrapper.isCds()) {
                onlyCDSs = false;
            }
            // An annotation without intervals cannot be located, so the delete is abandoned.
            if(wrapper.getNumberOfIntervals() == 0) {
                Logs.warning("Somehow selected an annotation without any intervals: " + wrapper);
                return false;
            }
        }
        for(SequenceAnnotationWrapper wrapper : wrappers) {
            // True means handled: the user was refused, so callers must not go on to delete bases.
            if(!confirmRangeEditable(wrapper.getSequenceIndex(), wrapper.getSequenceIndex() + 1, !onlyCDSs)) {
                return true;
            }
        }
        // When the user declines the change notice, false is returned and callers continue.
        if(manager.changeNotice.confirm()) {
            for(SequenceAnnotationWrapper wrapper : wrappers) {
                // Generated annotations are rebuilt by their generator, so the user is told how to
                // remove them instead.
                if(wrapper.isGenerated()) {
                    showAutoGeneratedWarning(wrapper);
                    return true;
                }
            }

            // The extra questions about restriction sites or grouped annotations apply only when
            // exactly one annotation is selected.
            if(wrappers.size() == 1 && selectionModel.getSelectedAnnotation() != null) {
                SequenceAnnotationWrapper wrapper = wrappers.get(0);
                if(wrapper.getType().equals("restriction site")) {
                    // True means all sites of the enzyme were deleted or the user cancelled, which
                    // ends the delete.
                    if(confirmDeleteRestrictionSites(wrapper)) {
                        return true;
                    }
                }
                else {
                    List<SequenceAnnotationWrapper> associatedAnnotations = getAssociatedAnnotations(wrapper);
                    if(!associatedAnnotations.isEmpty() && confirmDeleteAssociated(associatedAnnotations)) {
                        return true;
                    }
                }
            }
            // AskUser is turned into one of the two concrete modes before any action is applied.
            if(deleteAnnotationAction == DeleteAnnotationAction.AskUser) {
                if(wrappers.size() <= 1 && selectionModel.getSelectedAnnotation() != null) {
                    //only try to delete bases if we have one annotation selected.

                    //don't run the dialog for tests
                    if(TestGeneious.isRunningTest()) {
                        // Tests always delete the bases too, so no dialog blocks them.
                        deleteAnnotationAction = DeleteAnnotationAction.DeleteAnnotationAndBases;
                    }else {
                        final String message = "When \"Allow Editing\" is on, pressing delete can optionally delete the " + manager.getUnitsPlural() + " associated with the annotation too.";
                        final String annotationOnlyText = "Delete Annotation Only";
                        final String annotationAndResiduesText = "Delete " + manager.getUnitsTitle() + " Too";
                        final String title = "Delete " + manager.getUnitsTitle() +"?";
                        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{annotationOnlyText, annotationAndResiduesText, "Cancel"}, title);
                        options.setMaxWidth(options.getMaxDimensions().width + 100);
                        options.setDefaultButton(annotationAndResiduesText);
                        // The choice can be remembered under this preference key, so the dialog
                        // may return without showing.
                        Object button = Dialogs.showDialogWithRememberMyPreference(options, message, "deleteAnnotationTip2", "Remember my preference");
                        if(annotationOnlyText.equals(button)) {
                            deleteAnnotationAction = DeleteAnnotationAction.DeleteAnnotationOnly;
                        }
                        else if(annotationAndResiduesText.equals(button)) {
                            deleteAnnotationAction = DeleteAnnotationAction.DeleteAnnotationAndBases;
                        }else {
                            // Cancel or closing the dialog counts as handled, so nothing is
                            // deleted.
                            return true;
                        }
                    }
                }
                else {
                    // Several annotations are always deleted without their bases.
                    deleteAnnotationAction = DeleteAnnotationAction.DeleteAnnotationOnly;
                }
            }
            if(deleteAnnotationAction == DeleteAnnotationAction.DeleteAnnotationAndBases) {
                applyAction(new DeleteAnnotationAndBasesEdit());
            }
            else {
                applyAction(new RemoveAnnotationsEdit(manager.selectionManager.getSelectedAnnotationIds()));
            }

            // True because the annotations were deleted.
            return true;
        }
        return false;
    }

    private List<SequenceAnnotationWrapper> getAssociatedAnnotations(SequenceAnnotationWrapper wrapper) {
        // An annotation without a group has no associated annotations.
        if(wrapper.getGroup() == null) {
            return Collections.emptyList();
        }
        return findAssociatedAnnotations(wrapper);
    }

    private List<SequenceAnnotationWrapper> findAssociatedAnnotations(SequenceAnnotationWrapper wrapper) {
        List<SequenceAnnotationWrapper> associatedAnnotations = new ArrayList<>();
        for(SequenceAnnotationWrapper other : manager.annotationsManager.getWrappers(wrapper.getSequenceIndex(), false)) {
            if(isAssociated(wrapper, other)) {
                associatedAnnotations.add(other);
            }
        }
        return associatedAnnotations;
    }

    private static boolean isAssociated(SequenceAnnotationWrapper wrapper, SequenceAnnotationWrapper other) {
        // Associated means visible, not the same wrapper, and in the same group, with a null group
        // allowed to match null.
        return !other.isHidden() && other != wrapper && GeneralUtilities.safeEquals(wrapper.getGroup(), other.getGroup());
    }

    private static Map<String, Integer> countByType(List<SequenceAnnotationWrapper> annotations) {
        // Use a LinkedHashMap so that the order of types is the order in which they are encountered in List "annotations"
        Map<String, Integer> typeCounter = new LinkedHashMap<>();
        for(SequenceAnnotationWrapper annotation : annotations) {
            String type = annotation.getType();
            // Counts by type in order of first appearance; for example CDS, gene, CDS gives CDS=2
            // and gene=1.
            typeCounter.put(type, typeCounter.containsKey(type) ? typeCounter.get(type) + 1 : 1);
        }
        return typeCounter;
    }

    // Return something like "10 CDS annotations" or "1 CDS annotation"
    private static String describeAnnotationCount(Map.Entry<String,Integer> typeCount) {
        int count = typeCount.getValue();
        // For example 1 gives "1 CDS annotation" and 10 gives "10 CDS annotations".
        return count + " " + typeCount.getKey() + " annotation" + (count > 1 ? "s" : "");
    }

    private static String describeAnnotationCounts(Map<String,Integer> typeCounter) {
        List<String> descriptions = new ArrayList<>();
        for(Map.Entry<String,Integer> entry : typeCounter.entrySet()) {
            descriptions.add(describeAnnotationCount(entry));
        }
        // Each type's phrase is joined into one readable list for the dialog.
        return StringUtilities.humanJoin(descriptions);
    }

    private String askDeleteChoice(String message, String dialogTitle, String deleteAllChoice) {
        // With autoDeleteAssociated set the delete-all choice is returned without a dialog.
        if(autoDeleteAssociated) {
            return deleteAllChoice;
        }
        String[] choices = {deleteAllChoice, "Delete selected only", "Cancel"};
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(choices, dialogTitle,
                manager.getDisplayComponent(), Dialogs.DialogIcon.QUESTION);
        dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 70);
        // Returns the chosen button text, or null when the dialog is closed.
        return (String) Dialogs.showDialog(dialogOptions, message);
    }

    /** Returns true if the deletion has been handled or cancelled. */
    private boolean askAndDelete(String message, String dialogTitle, String deleteAllChoice, EditOperation action) {
        String choice = askDeleteChoice(message, dialogTitle, deleteAllChoice);
        // The delete-all choice applies the given action.
        if(deleteAllChoice.equals(choice)) {
            applyAction(action);
            return true;
        }
        // True for Cancel or a closed dialog, so the caller stops; false for "Delete selected
        // only", so the caller deletes just the selection.
        return "Cancel".equals(choice) || choice == null;
    }

    private boolean confirmDeleteAssociated(List<SequenceAnnotationWrapper> associatedAnnotations) {
        // Singular and plural wording follow the number of associated annotations.
        boolean single = associatedAnnotations.size() == 1;
        return askAndDelete("This annotation is associated with " +
                describeAnnotationCounts(countByType(associatedAnnotations)) +
                ". Do you want to delete " + (single ? "the associated annotation too?" : "all associated annotations too?"),
                single ? "Associated Annotation" : "Associated Annotations",
                single ? "Delete associated annotation" : "Delete all associated annotations", new DeleteAssociatedEdit());
    }

    private boolean confirmDeleteRestrictionSites(SequenceAnnotationWrapper wrapper) {
        String selectedSiteName = wrapper.getEnzymeName();
        List<SequenceAnnotationWrapper> allOnSequence = manager.annotationsManager.getWrappers(wrapper.getSequenceIndex(), false);
        List<SequenceAnnotationWrapper> sameSiteName = new ArrayList<>();
        for(SequenceAnnotationWrapper other : allOnSequence) {
            // Collects the other visible sites on the same sequence cut by the same enzyme.
            if(!other.isHidden() && other != wrapper && other.getEnzymeName().equals(selectedSiteName)) {
                sameSiteName.add(other);
            }
        }
        if (!sameSiteName.isEmpty()){
            String message = "This sequence is cut at multiple sites by this enzyme." +
                    " Do you want to delete all restriction sites for this enzyme?";
            DeleteRestrictionSitesEdit action = new DeleteRestrictionSitesEdit();
            return askAndDelete(message, "Other Restriction Sites", "Delete all " + selectedSiteName, action);
        }
        // With no other sites the normal delete goes on.
        return false;
    }

    public boolean deleteSelectedAnnotationType() {
        SequenceAnnotationWrapper wrapper = selectionModel.getSelectedAnnotation();
        if(wrapper == null) {
            return false;
        }
        // Deletes every annotation of the selected annotation's type, not just the selected one.
        return deleteAnnotationsOfType(wrapper.getType(), false);
    }

    private boolean canRemoveAnnotationType(String type) {
        SequenceListSummary summary = manager.getSequenceListSummary();
        // Without a summary the answer is no.
        if(summary == null) {
            return false;
        }
        // True only when the summary reports no annotations of the type, and for "trimmed" also no
        // trimmed regions in immutable sequences.
        if(summary.getNumberOfAnnotationsOfType(type) > 0L) {
            return false;
        }
        if("trimmed".equals(type) && summary.getNumberOfImmutableSequenceTrimmedRegions() > 0L) {
            return false;
        }
        return true;
    }

    public void moveAnnotationsToTrack(String finalType) {
        Interval selectionBounds = manager.annotationsManager.getSelectionBounds();
        // Consensus-only when the selection ends at or before row 0, or when the reference is row
        // 0 and the selection ends at or before row 1; for example rows [-1, 1) with the reference
        // at row 0.
        boolean consensusOnly = selectionBounds.getMaxExclusive() <= 0 ||
                (manager.referenceSequence.getIndex() == 0 && selectionBounds.getMaxExclusive() <= 1);
        if (!manager.editing.confirmAnnotationsEditable(consensusOnly)) {
            return;
        }
        Options options = new Options(this.getClass());
        String noneTrackName = "No Track";
        // Track names are deduplicated, sorted, and offered after "No Track", which is the
        // default.
        Set<String> trackSet = new LinkedHashSet<>();
        for(SequenceViewerAnnotationTrack track : manager.annotationsManager.getTracks()) {
            trackSet.add(track.getTrackName());
        }
        List<String> sortedTrack = new ArrayList<>(trackSet);
        Collections.sort(sortedTrack);
        sortedTrack.add(0, noneTrackName);
        Options.EditableComboBoxOption trackNameOption = options.addEditableComboBoxOption("trackName", "Move " + finalType + " annotations to track: ", noneTrackName, sortedTrack.toArray(new String[sortedTrack.size()]));

        // A cancelled options dialog moves nothing.
        if(!Dialogs.showOptionsDialog(options, "Move Annotations", false, manager.getDisplayComponent())) {
            return;
        }
        String trackName = (String) trackNameOption.getValue();

        if(noneTrackName.equals(trackName)) {
            // "No Track" becomes null, which the edit treats as no track.
            trackName = null;
        }
        // A new track name may be refused, which also cancels the move.
        if(trackName != null && !AnnotationTrackSet.confirmTrackName(trackName, manager, true, true)) {
            return;
        }
        applyAction(new MoveAnnotationsToTrackEdit(finalType, trackName));
    }

    private static JComponent createLabeledRow(final GLabel label, final GComboBox comboBox) {
        // Wrap the label and comboBox in a component to ensure they do not stretch when the width available increases
        final JPanel labelAndComboBoxRowContainer = new JPanel(new BorderLayout());
        labelAndComboBoxRowContainer.add(label, BorderLayout.WEST);
        labelAndComboBoxRowContainer.add(comboBox, BorderLayout.CENTER);
        final JPanel borderContainer = new JPanel(new GridBagLayout());
        // The row sits in a GridBagLayout with default constraints, so it keeps its preferred size
        // and is centred instead of stretched.
        borderContainer.add(labelAndComboBoxRowContainer, new GridBagConstraints());
        return borderContainer;
    }

    public void editAnnotationType(String selectedType, String typeToReplaceWith){
        // Whether the type could be removed is passed as the consensus-annotation flag, which lets
        // on-disk alignment data skip loading.
        if(!confirmSequenceEditable(false, false, true, false, canRemoveAnnotationType(selectedType), false, false, true, false)) {
            return;
        }
        // The edit is applied only after the change notice is confirmed.
        if(manager.changeNotice.confirm()) {
            applyAction(new EditAnnotationTypeEdit(selectedType, typeToReplaceWith));
        }
    }

    public boolean deleteAnnotationsOfType(String selectedAnnotationName, boolean confirmed) {
        return deleteAnnotationsOfType(Collections.singletonList(selectedAnnotationName), confirmed);
    }

    public boolean deleteAnnotationsOfType(List<String> selectedAnnotationNames, boolean confirmed) {
        // canRemoveAnyType stays true only if every type can be removed; a non-restriction-site
        // type turns on the parent-link question.
        boolean canRemoveAnyType = true;
        boolean hasNonRestrictionSites = false;
        for (String annotationType : selectedAnnotationNames) {
            if(!canRemoveAnnotationType(annotationType)) {
                canRemoveAnyType = false;
            }
            if(!"restriction site".equals(annotationType)) {
                hasNonRestrictionSites = true;
            }
        }

        // Unconfirmed deletions accept an on-disk list without loading it.
        if(!confirmSequenceEditable(false, false, true, false, canRemoveAnyType, !confirmed, false, hasNonRestrictionSites, false)) {
            return false;
        }

        if(manager.changeNotice.confirm()) {
            DefaultSequenceListDocument sequenceListDocument = manager.getSequenceListOnDisk();
            // On-disk lists are changed directly, one type after another, and the result is
            // recorded as a single replacement edit.
            if(sequenceListDocument != null) {
                for(String annotationType : selectedAnnotationNames) {
                    sequenceListDocument = deleteAnnotationsInList(annotationType, confirmed, sequenceListDocument);
                    // Null means the user cancelled the progress dialog; nothing is recorded then.
                    if(sequenceListDocument == null) {
                        break;
                    }
                }
                if(sequenceListDocument != null) {
                    applyAction(new ReplaceSequenceListDocumentOnDisk(sequenceListDocument));
                }
            }
            else {
                List<EditOperation> actions = new ArrayList<>();
                for(String annotationType : selectedAnnotationNames) {
                    actions.add(new DeleteAnnotationsOfTypeEdit(annotationType, confirmed));
                }
                // A single type is applied directly; several are grouped into one compound edit,
                // so one undo restores them all.
                applyAction(actions.size() == 1 ? actions.get(0) : new CompoundEdit(actions));
            }
            for(String annotationType : selectedAnnotationNames) {
                // Generators are told about every removed type, so they can update their state.
                manager.annotationGenerators.onTypeRemoved(annotationType);
            }
            return true;
        }
        return false;
    }

    private DefaultSequenceListDocument deleteAnnotationsInList(final String selectedAnnotationName, boolean confirmed, final DefaultSequenceListDocument sequenceListDocument) {
        if (confirmed) {
            // On-disk deletion is only used for unconfirmed requests.
            throw new IllegalStateException();
        }
        // "trimmed" is matched ignoring case; every other type must match exactly.
        final boolean trimmed = "trimmed".equalsIgnoreCase(selectedAnnotationName);

        return manager.progressRunner.run("Deleting Annotations", true, false, new RunnableWithProgress<DefaultSequenceListDocument>() {
            @Override
            public DefaultSequenceListDocument run(ProgressListener progressListener) {
                List<? extends SequenceDocument> sequences = manager.isNucleotide() ? sequenceListDocument.getNucleotideSequences() : sequenceListDocument.getAminoAcidSequences();
                for (int i = 0; i < sequences.size(); i++) {
                    // Returns null when the user cancels; sequences handled up to that point have
                    // already been changed.
                    if (progressListener.setProgress(i, sequences.size())) {
                        return null;
                    }
                    SequenceDocument sequence = sequences.get(i);
                    // Sequences that cannot take annotations are skipped.
                    if (!(sequence instanceof SequenceDocumentWithEditableAnnotations)) {
                        continue;
                    }
                    List<SequenceAnnotation> remaining = new ArrayList<>();
                    for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
                        boolean matches = trimmed ? selectedAnnotationName.equalsIgnoreCase(annotation.getType()) : selectedAnnotationName.equals(annotation.getType());
                        if (!matches) {
                            remaining.add(annotation);
                        }
                    }
                    ((SequenceDocumentWithEditableAnnotations) sequence).setAnnotations(remaining);
                }
                return sequenceListDocument;
            }
        });
    }

    public boolean isFreeEndGaps() {
        return freeEndGaps;
    }

    public void removeBasesAtEnds(boolean confirmed) {
        // The confirmed flag is passed to the edit; no editability check is made here.
        applyAction(new TrimEndsEdit(confirmed));
    }

    /** Returns true if the loaded alignment is a DefaultAlignmentDocument. */
    boolean isDefaultAlignment() {
        if(manager.isAlignmentLoaded()) {
            // Only DefaultAlignmentDocument instances count, which decides where end-gap and
            // consensus settings are saved.
            return manager.getDocumentAt(0, false, false).getDocumentOrNull() instanceof DefaultAlignmentDocument;
        }
        return false;
    }

    public void convertSequenceType() {
        if(!confirmEditable(false)){
            return;
        }
        // The status message below is chosen after the edit, so it names the type the sequences
        // now have.
        applyAction(new ConvertSequenceTypeEdit());

        String newType = ConvertSequenceTypeEdit.isRna(manager) ? "RNA" : "DNA";
        manager.statusBar.showMessage("Converted to " + newType + ". Click 'Save' to make the changes permanent.", true);
    }

    public void markSequencesEdited() {
        // Throws if editing is not permitted; otherwise only the document-wide flag is set.
        checkEditingEnabled();
        sequencesChanged = true;
    }

    public void checkEditingEnabled() {
        if(!isEditingPermitted()) {
            throw new IllegalStateException("Shouldn't have managed to make changes when editing is disabled. The calling code should have called manager.editing.confirmEditingEnabled(false) first");
        }
    }

    void setSequenceCircular(int seqIndex, boolean circular) {
        // Only a real change of circularity updates the annotations and marks the row edited.
        if(manager.circularStates.setCircular(seqIndex, circular)) {
            manager.annotationsManager.onCircularChanged(seqIndex, circular);
            markSequenceEdited(seqIndex);
        }
    }

    /**
     * Tries to select the relevant viewer and apply the results.
     * If the viewer can't be found, the application of this operation is postponed until the viewer is found
     * @param urns The urns of the documents which should be selected while the operation is in progress.
     * @param applyWhenPossible The results of running the operation
     * @param sequenceCount The number of sequences the selection must have when applying the operation results
     */
    public static void applyOperationResult(List<URN> urns, EditOperation applyWhenPossible, int sequenceCount) {
        SequenceViewerManager manager = null;
        // Finds the first open viewer whose set of alignment URNs equals the given list: same size
        // and every URN contained.
        for(SequenceViewerManager sequenceViewerManager : SequenceViewerManager.instances) {
            if(sequenceViewerManager.getAlignmentUrns().size() != urns.size()) {
                continue;
            }
            manager = sequenceViewerManager;
            for(URN urn : urns) {
                if(!sequenceViewerManager.getAlignmentUrns().contains(urn)) {
                    manager = null;
                    break;
                }
            }
            if(manager == null) {
                continue;
            }
            // A viewer with pending edits has changed since the operation started, so the result
            // is refused.
            if(sequenceViewerManager.editing.hasPendingEdits()) {
                Dialogs.showMessageDialog("The selected document(s) have changed while the operation was in progress. The results can't be applied.");
                return;
            }
            break;
        }
        if(manager != null) {
            // The row count must still equal the count recorded when the operation started.
            if(sequenceCount != manager.getSequenceCount()) {
                Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + sequenceCount + " but sequence viewer now has " + manager.getSequenceCount());
                return;
            }
            Window window = SwingUtilities.windowForComponent(manager.getDisplayComponent());
            // Only viewers shown in a window receive the result directly; the window is then
            // brought to the front.
            if(window != null) {
                if(!manager.editing.confirmEditingEnabled(false)) {
                    return;
                }
                manager.editing.applyActionForUrns(applyWhenPossible, urns);
                window.toFront();
                return;
            }
        }
        // Otherwise the operation is queued on the event thread for applyPendingOperations,
        // including when the matching viewer has no window.
        Thread thread = new Thread("Try to select annotation generator results") {
            @Override
            public void run() {
                SwingUtilities.invokeLater(() -> pendingOperations.add(new PendingOperation(urns, applyWhenPossible, sequenceCount)));
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /** Applies the pending operations whose documents are shown in this viewer. */
    public void applyPendingOperations() {
        // Sub-viewers never take pending operations.
        if (manager.isSubViewer()) {
            return;
        }
        List<URN> currentUrns = manager.getAlignmentUrns();
        // Iterate over a copy because the pending operations may be modified whilst in this loop.
        List<PendingOperation> pendingOperationsCopy = new ArrayList<>();
        pendingOperationsCopy.addAll(pendingOperations);
        for (PendingOperation pendingOperation : pendingOperationsCopy) {
            if (currentUrns.size() != pendingOperation.urns.size()) {
                continue;
            }
            boolean match = true;

            for (URN urn : pendingOperation.urns) {
                if (!currentUrns.contains(urn)) {
                    match = false;
                }
            }
            if (match) {
                // A changed row count shows a message, and the operation is still removed from the
                // queue.
                if(pendingOperation.sequenceCount != manager.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + pendingOperation.sequenceCount + " but sequence viewer now has " + manager.getSequenceCount());
                }
                else if(!(pendingOperation.action instanceof GenerateAnnotationsEdit) || ((GenerateAnnotationsEdit)pendingOperation.action).confirmApply(manager)) {
                    applyActionForUrns(pendingOperation.action, pendingOperation.urns);
                }
                // Each matching operation is removed whether or not it was applied.
                pendingOperations.remove(pendingOperation);
            }
        }
    }

    /** If urns are null, it will be applied to the current set of urns */
    public void applyActionForUrns(EditOperation action, List<URN> urns) {
        // Refuses, with a message, when editing is not permitted.
        if(!manager.editing.confirmEditingEnabled(false)) {
            return;
        }
        // Generated-annotation results are prepared against this viewer before the action is
        // mapped and applied.
        if (action instanceof GenerateAnnotationsEdit) {
            ((GenerateAnnotationsEdit)action).prepare(manager);
        }
        applyAction(mapActionToSequences(urns, action));
    }

    private EditOperation mapActionToSequences(List<URN> urns, EditOperation action) {
        List<URN> currentUrns = this.manager.getAlignmentUrns();
        // Only a list in a different order needs mapping; null means the viewer's own order.
        if (urns != null && !currentUrns.equals(urns)) {
            // The same URNs in a different order are mapped; a different set is a caller error.
            if (!new HashSet<>(currentUrns).equals(new HashSet<>(urns))) {
                throw new IllegalArgumentException("Expected same URN set");
            }

            int numberOfSequences = this.manager.getSequenceCount();

            Map<URN, Integer> urnsToNumberOfSequencesInDocument = new HashMap<>();
            Map<URN, Integer> urnsToOffsetInSequenceViewer = new HashMap<>();
            int numberOfSequencesFound = 0;
            for (URN urn : currentUrns) {
                // Each document's row count for the viewer's alphabet and its first row in the
                // viewer are recorded in viewer order.
                int documentSequences = (int)SequenceUtilities.getNumberOfSequences(DocumentUtilities.getDocumentByURN(urn), manager.getAlphabet());
                urnsToNumberOfSequencesInDocument.put(urn, documentSequences);
                urnsToOffsetInSequenceViewer.put(urn, numberOfSequencesFound);
                numberOfSequencesFound += documentSequences;
            }
            // If the counts do not add up to the viewer's rows, the action is applied unchanged.
            if (numberOfSequencesFound != numberOfSequences) {
                return action;
            }

            int[] order = new int[numberOfSequences];
            int nextIndex = 0;
            for (URN urn : urns) {
                int sequencesInDocument = urnsToNumberOfSequencesInDocument.get(urn);
                int offset = urnsToOffsetInSequenceViewer.get(urn);
                // Lists rows grouped by the requested URN order; for example viewer documents A
                // with 2 rows and B with 1, requested as [B, A], give [2, 0, 1].
                for (int i=0; i < sequencesInDocument; i++) {
                    order[nextIndex++] = offset + i;
                }
            }
            ReorderSequencesEdit reorderSequencesEdit = new ReorderSequencesEdit(order);

            // The reorder is applied first, so the action's row indices match the order it was
            // computed in.
            return new CompoundEdit(reorderSequencesEdit, action);
        }
        return action;
    }

    public DeleteSequences getDeleteSequencesMode(int sequenceIndex) {
        if (!canAddOrRemoveSequences()) {
            return DeleteSequences.None;
        }
        if (manager.isAlignment()) {
           // In alignments the consensus row -1 can never be deleted.
           if (sequenceIndex == -1) {
               return DeleteSequences.None;
           }
        } else if (!manager.isEditableList()){
            return DeleteSequences.None;
        }

        SequenceViewerSelectionController selection = manager.selectionManager;
        // A selection that includes the consensus prevents any sequence deletion.
        if (selection.isSelected(-1)) {
            return DeleteSequences.None;
        }

        boolean thisSequenceIsSelected = selection.isWholeSequenceSelected(sequenceIndex);
        int numberOfSequencesSelected = selection.getSelectedSequenceCount();
        if (numberOfSequencesSelected < 0) {
            return DeleteSequences.None;
        }
        if (sequenceIndex >= 0) {
            // A right-clicked row that is part of a whole-row selection of several rows deletes
            // all of them.
            if (thisSequenceIsSelected &&
                    numberOfSequencesSelected > 1 && selection.hasOnlyWholeSequences()) {
                return DeleteSequences.AllSelected;
            }
            else if (manager.getSequenceCount() > 1) { // don't allow deletion of all sequences
                return DeleteSequences.SpecifiedSequence;
            }
        }
        else if (selection.hasOnlyWholeSequences() && numberOfSequencesSelected > 0) {
            return DeleteSequences.AllSelected;
        }
        return DeleteSequences.None;
    }

    public boolean canAddOrRemoveSequences() {
        if (!manager.editingSupport.isSupported()){
            return false;
        }
        if (manager.isEditableList()){
            return true;
        }
        if (!manager.isAlignment()){
            return false;
        }
        if (!manager.isAlignmentLoaded()){
            return false;
        }
        if (!manager.getLoadedAlignment().canAddAndRemoveSequences()){
            return false;
        }
        return true;
    }

    public boolean deleteSequences(int sequenceIndex) {
        if (!canAddOrRemoveSequences()) {
            return false;
        }

        // Full edit check, so non-editable documents get the editable-copy offer.
        if(!confirmEditable(false)) {
            return false;
        }

        DeleteSequences deleteState = getDeleteSequencesMode(sequenceIndex);
        if (deleteState == DeleteSequences.AllSelected) {
            // -1 tells DeleteSequencesEdit to delete every selected row.
            sequenceIndex = -1;
        }
        if (deleteState != DeleteSequences.None) {
            applyAction(new DeleteSequencesEdit(sequenceIndex));
            manager.refreshCanvas();
            return true;
        }
        return false;
    }

    public void deleteSelection(boolean confirmed) {
        deleteSelectionOrBases(confirmed, false);
    }

    public void deleteSelectionOrBases(boolean confirmed, boolean forInsertion) {
        //we do deleteAnnotations() first because the setting contains whether to delete bases also.
        if(manager.dragState.isDragging()) {
            // Deleting while dragging is ignored.
            return;
        }

        if(!manager.editingSupport.isSupported()) {
            return;
        }

        // Annotations are handled first, because the preference decides whether their bases are
        // deleted too.
        if(deleteAnnotations(isDeleteBasesWhenAnnotationDeleted() ? DeleteAnnotationAction.AskUser : DeleteAnnotationAction.DeleteAnnotationOnly)) {
            return;
        }

        if(!confirmEditable(true)) {
            return;
        }

        // -2 selects whole selected rows if there are any.
        if(deleteSequences(-2)) {
            return;
        }

        if (!requireEditMode("delete " + manager.getUnitsPlural())) return;

        // The tip is only shown when the delete comes from an insertion.
        if (forInsertion && confirmDeletionTip(confirmed, false)) {
            return;
        }

        // True means the user cancelled the consensus warning.
        if(confirmEditingConsensus(true)){
            return;
        }

        // When no regions are selected, the edit deletes at the caret, but only if some selected
        // region starts before the end of the sequences.
        if(!deleteSelectedRegions(confirmed)) {
            boolean anyRegionsExist = false;
            for (SelectedRegion region : manager.selectionManager.getSelectedRegions()) {
                if(region.getColumns().getMin() < manager.getMaxSequenceLength()) {
                    anyRegionsExist = true;
                }
            }
            if(!anyRegionsExist) {
                return;
            }
            applyAction(new DeleteBasesLeftEdit(confirmed));
        }

        manager.refreshCanvas();
    }

    public boolean confirmDeletionTip(boolean confirmed, boolean forcePrompt) {
        // Already confirmed, non-alignment views and a tip already shown this session skip the
        // tip.
        if(confirmed) {
            return false;
        }
        if(!manager.isAlignment()) {
            return false;
        }
        if(deletionTipShown) {
            return false;
        }
        // Unless forced, the tip is only needed when the selection cannot be deleted directly.
        if(!forcePrompt && DeleteSelection.canDeleteSelection(manager)) {
            return false;
        }

        // Static, so the tip is shown at most once per session.
        deletionTipShown = true;
        String message = "Tip: When pressing backspace/delete or inserting characters, " +
                "if you hold down the SHIFT key, the region to the left (instead of the right)" +
                " will be moved into the deleted region or pushed away from the insertion.";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Tip");
        Object option = Dialogs.showDialogWithDontShowAgain(options, message,
                "showDeletionOrInsertionTipsDialog", "Don't show again");
        if (Dialogs.CANCEL == option) {
            // Cancel aborts the delete or insertion that triggered the tip.
            return true;
        }
        return false;
    }

    public void deleteBases(boolean confirmed) {
        deleteBasesRight(confirmed, false);
    }

    public void deleteBasesRight(boolean confirmed, boolean forInsertion) {
        if(manager.dragState.isDragging()) {
            return;
        }
        if(!manager.editingSupport.isSupported()) {
            return;
        }
        if(!manager.selectionManager.hasSelection()) {
            return;
        }

        if(deleteAnnotations(isDeleteBasesWhenAnnotationDeleted() ? DeleteAnnotationAction.AskUser : DeleteAnnotationAction.DeleteAnnotationOnly)) {
            return;
        }

        // Trimmed views refuse deletion to the right.
        if(manager.isTrimmed()) {
            return;
        }

        if(!confirmEditable(true)) {
            return;
        }
        if(deleteSequences(-2)) {
            return;
        }

        if (!requireEditMode("delete " + manager.getUnitsPlural())) return;

        if(forInsertion && confirmDeletionTip(confirmed, false)) {
            return;
        }

        if(confirmEditingConsensus(true)){
            return;
        }

        // When no regions are selected, the edit deletes at the caret, but only if some selected
        // region starts after column 0.
        if(!deleteSelectedRegions(confirmed)) {
            boolean anyRegionsExist = false;
            for (SelectedRegion region : manager.selectionManager.getSelectedRegions()) {
                if(region.getColumns().getMin() > 0) {
                    anyRegionsExist = true;
                }
            }
            if(!anyRegionsExist) {
                return;
            }
            applyAction(new DeleteBasesRightEdit(confirmed));
        }
        manager.refreshCanvas();
    }

    public boolean isDeleteBasesWhenAnnotationDeleted() {
        if(TestGeneious.isRunningTest()) {
            // Tests skip the preference, so delete-with-bases follows edit mode alone.
            return isEditing();
        }
        return isEditing() && UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.askToDeleteBasesWhenAnnotationDeleted", false);
    }

    public EditOperation createMoveEdit(int direction, boolean apply) {
        // Gap selections move gaps; any other selection moves residues.
        EditOperation moveEdit = manager.selectionManager.isGapSelection() ? new MoveGapsEdit(direction) : new MoveResiduesEdit(direction);
        if(apply) {
            applyAction(moveEdit);
            return null;
        }
        // Without apply, the edit runs without being recorded or refreshing the view, and its hint
        // is returned to the caller.
        return applyAction(moveEdit, false, false, false);
    }

    /**
     * Returns residues filtered to contain only gap characters and symbols that are meaningful for the
     * alphabet of the current sequence view. Characters are converted to uppercase and invalid ones
     * are discarded.
     *
     * @param residues A string of nucleotide or amino acid residues to check for validity
     * @param displaySummary If true, the user is told about any characters that were removed
     * @return the filtered residues
     */
    private String filterResidues(String residues, boolean displaySummary) {
        StringBuilder filteredResidues = new StringBuilder();
        // Null and empty input both give an empty string.
        if(residues == null)
            return "";

        if (residues.length() == 0)
            return "";

        Set<Character> invalidStateText = new LinkedHashSet<>();
        for (char residue : residues.toCharArray()) {
            // Characters are checked in upper case, so "a" and "A" are both accepted for
            // nucleotides.
            char upper = Character.toUpperCase(residue);
            boolean valid = true;

            // Dash and space both become a gap, for example "ac- " in an alignment gives "AC--";
            // in an unaligned view gaps are dropped with a status message.
            if (upper == '-' || upper == ' ') {
                if (!manager.isAlignment()) {
                    if (displaySummary) {
                        manager.statusBar.showMessage("Cannot insert gaps into an unaligned sequence.", true);
                    }
                    continue;
                }
                upper = '-';
            } else {
                valid = false;
                if (manager.isAminoAcid()) {
                    // The alphabet decides validity: amino acid or nucleotide state lookup, where
                    // null means invalid.
                    if (AminoAcids.getState(upper) != null) {
                        valid = true;
                    }
                } else {
                    if (Nucleotides.getState(upper) != null) {
                        valid = true;
                    }
                }
            }

            if (valid) {
                filteredResidues.append(upper);
            } else {
                // Invalid characters are collected once each, in order of first appearance, for
                // the message.
                invalidStateText.add(upper);
            }
        }

        if(displaySummary) {
            if(invalidStateText.size() > 0) {
                String sequenceCharacters = manager.isAminoAcid() ? "amino acid" : "nucleotide";
                // One invalid character gets a singular message, several are listed together.
                String message =  invalidStateText.size() > 1 ? "'" + StringUtilities.join("", invalidStateText) + "' are not valid " + sequenceCharacters +"s and have been ignored" : "'"+invalidStateText.iterator().next() + "' is not a valid " + sequenceCharacters +" and has been ignored";
                manager.statusBar.showMessage(message, true);
                // The dialog appears only when more than one character was pasted; single
                // keystrokes get only the status message.
                if(residues.length() > 1) {
                    Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Invalid " + sequenceCharacters + (invalidStateText.size() > 1 ? "s" : ""), null, Dialogs.DialogIcon.INFORMATION), message, "SequenceViewerEditingInvalidResidue", "Don't show again");
                }
            }
        }
        return filteredResidues.toString();
    }

    private boolean confirmEditingConsensus(boolean confirmed)  {
        // With prompts disabled, consensus edits go ahead without questions.
        if(!showPrompts) {
            return false;
        }
        // When the reference cannot be left out of a consensus edit, the user is warned and Cancel
        // is the default.
        if(!DeleteSelection.canExcludeReference(manager, confirmed)) {
            String message = "<b>Editing the consensus may modify the reference sequence</b><br><br>Normally when you edit the consensus sequence changes are applied to all sequences except for the reference sequence. However, the current selection is too complex to handle excluding the reference sequence.";
            String yesText = "Continue Anyway";
            String noText = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { yesText, noText }, "Editing Consensus May Modify Reference Sequence",
                    manager.getDisplayComponent(),
                    Dialogs.DialogIcon.WARNING);
            options.setDefaultButton(noText);
            options.setCancelButton(noText);
            // True means cancel.
            return noText.equals(Dialogs.showDialog(options, message));
        }
        Interval affectedRegion = manager.selectionManager.getSelectedSequenceRange();
        // A selection that covers only the consensus row gets the information dialog, which can be
        // turned off.
        if(affectedRegion.getMin() == -1 && affectedRegion.getMaxInclusive() == -1 && manager.selectionManager.hasSelection()) {
            Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(
                    Dialogs.OK_CANCEL, "Editing Consensus Sequence",
                    manager.getDisplayComponent(),
                    Dialogs.DialogIcon.INFORMATION),
                    "Editing the consensus sequence applies the change to all sequences (<b>excluding</b> the reference sequence) in the " + (manager.isContig() ? "contig." : "alignment."),
                    "editConsensusNoticeNew", "Don't show again");
            return Dialogs.CANCEL.equals(result);
        }
        return false;
    }

    public void pasteSequence(String residues, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks, boolean makeExclusive, boolean warnUserIfInvalid) {
        if(manager.dragState.isDragging()) {
            return;
        }
        // Replacing whole selected sequences is refused outside tests, except for a viewer holding
        // a single empty sequence.
        if(canAddOrRemoveSequences() && selectionModel.getFullySelectedCount(1) >= 1 && !TestGeneious.isRunningTest() && ( manager.getSequenceCount() != 1 || manager.getMaxSequenceLength() != 0 )) {
            Dialogs.showMessageDialog("<html>Sorry, replacing an entire sequence with another sequence is not " +
                    "supported.<br><br>To add a sequence to an alignment, select the alignment together with the " +
                    "sequence to be added and run an alignment operation. There is an advanced option called 'Create an " +
                    "alignment without actually aligning the sequences' which can be used to make the alignment very quick.</html>",
                    "Replacing entire sequence not supported", manager.canvas, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        // With editing off and nothing valid to paste, nothing happens and no edit-mode prompt
        // appears.
        if(!isEditing() && filterResidues(residues, false).isEmpty()) {
            return;
        }

        if(!requireEditMode("edit " + manager.getUnitsPlural())) return;
        if (!manager.editing.confirmEditingEnabled(false)) {
            return;
        }
        // This second pass shows the user any invalid characters.
        String filteredResidues = filterResidues(residues, true);

        // Don't do anything if no characters remain after invalid ones were removed
        if (filteredResidues.length() <= 0) {
            return;
        }
        // When annotations or tracks come with the paste, no character may have been dropped.
        if(filteredResidues.length() != residues.length() && (!annotations.isEmpty() || !tracks.isEmpty())) {
            throw new IllegalStateException("Rich pasting invalid residues into " + manager.getAlphabet() + ": '" + filteredResidues + "'");
        }
        if(!manager.selectionManager.hasSelection()) {
            return;
        }
        if(confirmEditingConsensus(false)){
            return;
        }

        // Pastes into very large selections need confirmation.
        if(confirmLargeSelection(true)) {
            return;
        }

        // The paste is applied as one recorded edit.
        applyAction(new PasteAnnotationsEdit(filteredResidues, annotations, tracks, makeExclusive, warnUserIfInvalid));
    }

    public void pasteText(String text) {
        pasteResidues(text, false);
    }

    /** Pastes text from the clipboard.
     * @param text the residues to paste
     * @param warnUserIfInvalid Indicates the user if some invalid text is detected
     */
    public void pasteResidues(String text, boolean warnUserIfInvalid) {
        pasteSequence(text, Collections.<SequenceAnnotation>emptyList(), Collections.<SequenceTrack>emptyList(), true, warnUserIfInvalid);
    }

    public static Set<Class> getTestedActionClasses() {
        return testedActionClasses;
    }

    public EditOperation applyAction(EditOperation action) {
        // Sequence-changing edits ask about parent links for full edits, annotation edits for
        // annotation-only edits; declining cancels the action.
        if(action.modifiesSequences(manager)) {
            if(manager.parentDescendantDialogs.cancelForParentLinks(false)) {
                return null;
            }
        } else if(action.modifiesAnnotations(manager) && manager.parentDescendantDialogs.cancelForParentLinks(true)) {
            return null;
        }
        // Actions that need editing throw when editing is not permitted.
        if (!isEditingPermitted() && action.requiresEditingEnabled()) {
            throw new IllegalStateException("Editing is not enabled: " + getEditingDisabledReason());
        }
        // A running operation on this document would be cancelled by the edit, so the user
        // confirms first.
        if(manager.actionsManager.runningOperation.isRunning()
                && !Dialogs.showContinueCancelDialog("You have an operation running on this document that will be canceled if you proceed with editing. Are you sure you want to edit this document?", "Operation running", manager.canvas, Dialogs.DialogIcon.WARNING)) {
            return null;
        }
        if (TestGeneious.isRunningTest()) {
            testedActionClasses.add(action.getClass());
        }

        // Recorded before it is applied, so a cancel can step back to the previous history entry.
        recordAction(action);
        applyingAction = true;
        cancelRequested = false;
        boolean hasParentViewer = manager.subViewer.getParent() != null;
        // Applies with a view update and redo allowed.
        EditOperation hintValue = applyAction(action, true, true, false);
        applyingAction = false;

        // A cancel requested during the action undoes it through the history without sending the
        // undo to linked viewers.
        if(cancelRequested) {
            cancelRequested = false;
            undoEdit(false);
            hintValue = null;
        }else if(hasParentViewer || manager.isSubViewer()) {
            queuePendingAction(new PendingEditAction(action));
        }

        manager.actionsManager.update();
        // Selection snapshots do not change the layout, so they skip the layout refresh.
        if(!(action instanceof SelectionSnapshotEdit)) {
            manager.updateLayout();
            manager.updateActionStates();
        }
        return hintValue;
    }

    /**
     * Deletes the given columns of the given sequences. In alignments, gaps are moved in from the other sequences
     * so that the sequences keep the same length.
     * @return the number of gap columns inserted before the deleted region when shifting left
     */
    int deleteColumns(int firstSequence, int lastSequence, int start, int end, int length, boolean shiftLeft) {
        // A range that ends before column 0 or starts after the end deletes nothing and returns 0.
        if (end >= start && end >= 0 && start < length) {
            // Clamped to the sequences; for example length 10, start -2 and end 12 become 0 and 9,
            // so 10 columns.
            if (end >= length) {
                end = length - 1;
            }
            if (start < 0) {
                start = 0;
            }
            int count = end - start + 1;
            int gapsBefore = 0;
            // In alignments the other rows must lose the same number of columns so every row keeps
            // the same length.
            if (manager.isAlignmentLoaded()) {
                if (shiftLeft) {
                    int removable;
                    // When the edited rows already start with a gap column and the range does not
                    // start at 0, no columns are taken from the other rows.
                    if (start != 0 && countGapColumns(0, 1, firstSequence, lastSequence, 1, length) > 0) {
                        removable = 0;
                    } else {
                        // Otherwise up to count columns are taken from the leading gap columns
                        // shared by all other rows above and below; an empty row range limits
                        // nothing.
                        removable = Math.min(countGapColumns(0, 1, 0, firstSequence - 1, count, length), countGapColumns(0, 1, lastSequence + 1, manager.getSequenceCount() - 1, count, length));
                    }
                    deleteRange(0, firstSequence - 1, 0, removable - 1);
                    deleteRange(lastSequence + 1, manager.getSequenceCount() - 1, 0, removable - 1);
                    // The gap columns not taken from others are inserted at the start of the
                    // edited rows; for example count 3 and 2 shared leading gaps give 1 inserted
                    // gap, and every row ends 2 shorter.
                    gapsBefore = count - removable;
                    shiftGapsInRange(firstSequence, lastSequence, 0, gapsBefore);
                    // The inserted gaps push the range to the right by the same amount.
                    start += count - removable;
                    end += count - removable;
                } else {
                    int removable;
                    // Mirror case at the trailing end: gaps are taken from or added at the end of
                    // the sequences.
                    if (end != length - 1 && countGapColumns(length - 1, -1, firstSequence, lastSequence, 1, length) > 0) {
                        removable = 0;
                    } else {
                        removable = Math.min(countGapColumns(length - 1, -1, 0, firstSequence - 1, count, length), countGapColumns(length - 1, -1, lastSequence + 1, manager.getSequenceCount() - 1, count, length));
                    }
                    deleteRange(0, firstSequence - 1, length - removable, length - 1);
                    deleteRange(lastSequence + 1, manager.getSequenceCount() - 1, length - removable, length - 1);
                    shiftGapsInRange(firstSequence, lastSequence, length, count - removable);
                }
            }
            // Finally the range itself is deleted from the edited rows.
            deleteRange(firstSequence, lastSequence, start, end);
            return gapsBefore;
        }
        return 0;
    }

    EditOperation applyAction(EditOperation action, boolean updateView, boolean allowRedo, boolean isReload) {
        Logs.infoButNotToStandardOut("apply action =" + action);
        // Selection snapshots skip the flushes, cancelling and refresh, and only count towards the
        // action depth.
        if(action instanceof SelectionSnapshotEdit) {
            actionDepth++;
            action.apply(manager, allowRedo, isReload);
            actionDepth--;
            return null;
        }
        // Any running operation is cancelled before the data changes.
        manager.actionsManager.runningOperation.cancel();
        // Buffered residue and annotation changes must be flushed so the action reads the current
        // state.
        manager.residues.flush();
        manager.residues.validate();
        manager.annotationsManager.flush();
        actionDepth++;
        // The first sequence-changing action requires that parent-link editing was already
        // confirmed, which the public applyAction asks for.
        if(!sequenceEditingStarted && action.modifiesSequences(manager)) {
            if(!manager.parentDescendantDialogs.isEditingConfirmed(true)) {
                throw new IllegalStateException("Should have asked user about editing on active parent links for action: " + action);
            }
            sequenceEditingStarted = true;
        }

        if(!annotationEditingStarted && action.modifiesAnnotations(manager)) {
            annotationEditingStarted = true;
            if(!manager.parentDescendantDialogs.isEditingConfirmed(false)) {
                throw new IllegalStateException("Should have asked user about annotation editing on active parent links for action: " + action);
            }
        }

        int refSeqIndex = manager.referenceSequence.getIndex();
        // Records whether the reference spans the whole circular length, so the length can follow
        // the edit.
        boolean wasCircular = refSeqIndex >= 0 && manager.getCircularLength() > 0 && manager.residues.getResidueCount(manager.referenceSequence.getIndex()) == manager.getCircularLength();
        EditOperation hintValue = action.apply(manager, allowRedo, isReload);
        actionDepth--;
        manager.residues.validate();
        // A requested cancel skips the refresh; the public applyAction undoes the action
        // afterwards.
        if(cancelRequested) {
            return null;
        }
        // Alignments are checked so that every row still has the same length.
        updateReferenceLayout();
        // If the reference is unchanged and was full length, the circular length takes its new
        // length; for example 5000 residues growing to 5003 makes the circular length 5003.
        if(wasCircular && refSeqIndex == manager.referenceSequence.getIndex()) {
            manager.setCircularLength(manager.residues.getResidueCount(manager.referenceSequence.getIndex()));
        }

        // Replay passes updateView false, so the view is refreshed once after all entries.
        if (updateView) {
            manager.display.updateAfterEdit();
        }

        manager.annotationsManager.flush();

        if(updateView) {
            manager.annotationsManager.refresh();
            manager.viewComponent.validateNowIfPending();
        }

        return hintValue;
    }

    public void updateReferenceLayout() {
        if (manager.isAlignment()) {
            validateLengths();
        }
    }

    private void validateLengths() {
        SequenceListSummary alignmentSummary = manager.getSequenceListSummary();
        // With a summary only the reference row is checked, against the summary's column count.
        if (alignmentSummary != null) {
            if (manager.referenceSequence.exists()) {
                int refSeqIndex = manager.referenceSequence.getIndex();
                if (manager.residues.getLength(refSeqIndex) != alignmentSummary.getAlignmentNumberOfColumns()) {
                    throw new RuntimeException("reference sequence " + refSeqIndex + " has length different from summary " + manager.residues.getLength(refSeqIndex) + "!=" + alignmentSummary.getAlignmentNumberOfColumns());
                }
            }
            return;
        }
        // Otherwise every row must have the maximum length.
        for (int i = 0; i < manager.getSequenceCount(); i++) {
            if (manager.residues.getLength(i) != manager.maxSequenceLength) {
                throw new RuntimeException("sequence " + i + " has length different from maximum " + manager.residues.getLength(i) + "!=" + manager.maxSequenceLength);
            }
        }
    }

    private SelectedRegion extendRegionToAllSequences(SelectedRegion selectedRegion) {
        Interval sequenceRange = selectedRegion.getSequences();
        Interval columnRange = selectedRegion.getColumns();
        // A region on only the consensus row covers all rows; one that starts at the consensus and
        // includes rows covers rows from 0 up to its end, for example [-1, 3) becomes [0, 3).
        if (sequenceRange.getLength() == 1 && selectedRegion.getSequences().contains(-1)) {
            return new SelectedRegion(new Interval(0, manager.getSequenceCount()), columnRange, selectedRegion);
        }
        if (selectedRegion.getSequences().contains(-1)) {
            return new SelectedRegion(new Interval(0, sequenceRange.getMaxExclusive()), columnRange, selectedRegion);
        }
        return selectedRegion;
    }

    /*
     * Extends any regions that cover the consensus so that they cover all sequences.
     */
    List<SelectedRegion> expandSelectedRegions(List<SelectedRegion> selectedRegions) {
        Set<SelectedRegion> result = new LinkedHashSet<>();
        // All regions are split at the row boundaries of every region, so overlapping pieces
        // become identical and can be deduplicated.
        int[] boundaries = getBoundaries(selectedRegions);
        for(SelectedRegion r : selectedRegions) {
            SelectedRegion r2 = extendRegionToAllSequences(r);
            for(SelectedRegion r3 : r2.split(boundaries)) {
                // A piece that already appears, forwards or reversed, is added only once.
                if(!result.contains(r3) && !result.contains(r3.getReverse())) {
                    result.add(r3);
                }
            }
        }

        return new ArrayList<>(result);
    }

    static SelectedRegion adjustRegionForShift(SelectedRegion region, Interval range, int gapPosition, int change, int max) {
        // The shift applies to regions on exactly the changed rows, in either direction.
        boolean overlaps = range.equals(region.getSequences()) || range.reverse().equals(region.getSequences());
        Interval columns = region.getColumns();
        SelectedRegion origin = region.getOrigin();
        if(origin == null) {
            origin = region;
        }
        // Only regions starting after the gap position move; for example columns [5, 8), gap at 3
        // and change 2 give [7, 10), clipped to [0, max].
        if(overlaps && columns.getMin() > gapPosition) {
            return new SelectedRegion(region.getSequences(), new Interval(columns.getMin()+change, columns.getMaxExclusive()+change).clipToRange(0, max), origin);
        }

        return region;
    }

    private int[] getBoundaries(List<SelectedRegion> selectedRegions) {
        Set<Integer> boundarySet = new LinkedHashSet<>();
        for(SelectedRegion r : selectedRegions) {
            // Both ends of each region's row range are boundaries; duplicates are kept once, in
            // order of first appearance.
            boundarySet.add(r.getSequences().getMin());
            boundarySet.add(r.getSequences().getMaxExclusive());
        }
        int[] boundaries = new int[boundarySet.size()];
        int k = 0;
        for(int i : boundarySet) {
            boundaries[k++] = i;
        }
        return boundaries;
    }

    void replaceResidue(int seqIndex, int residueIndex, char newResidue) {
        replaceResidues(seqIndex, residueIndex, "" + newResidue);
    }

    void replaceResidues(int seqIndex, int leftIndex, String newResidues) {
        sequenceEdits.set(seqIndex, true);
        residueEdits.set(seqIndex, true);
        sequencesChanged = true;
        // The previous characters are read before replacing; the replacement must fit inside the
        // sequence or subSequence throws.
        String replacedResidues = manager.residues.getCharSequence(seqIndex).subSequence(leftIndex, leftIndex + newResidues.length()).toString();
        manager.residues.replace(seqIndex, leftIndex, newResidues);

        // The replaced characters are passed to the manager along with the position.
        manager.insertText(seqIndex, leftIndex, replacedResidues);
    }

    /**
     * Inserts the gaps of the given insertion. In alignments, gap columns are removed from the other end of the
     * sequences so that all sequences keep the same length.
     *
     * @param insertion The gaps to insert
     * @return Returns the number of gap columns removed before the insertion point.
     */
    int deleteRegion(GapInsertion insertion) {
        int result = 0;
        // An empty row range changes nothing.
        if(insertion.firstSequence > insertion.lastSequence) {
            return 0;
        }

        int totalLength = manager.maxSequenceLength;

        // In alignments, gap columns are taken from one end of the inserted rows and added to all
        // other rows, so every row keeps the same length.
        if(manager.isAlignmentLoaded()) {
            int gapCount = insertion.gaps.length();
            manager.selectionLayout.invalidate();
            if(insertion.leftAligned) {
                // Left-aligned: up to min(gap count, position) leading gap columns shared by the
                // inserted rows are removed; for example 3 gaps at position 5 with 2 shared
                // leading gaps removes 2 and gives the other rows 1 leading gap.
                int maxCount = Math.min(gapCount, insertion.position);
                int removed = countGapColumns(0, 1, insertion.firstSequence, insertion.lastSequence, maxCount, totalLength);
                deleteRangeAndSelect(insertion.firstSequence, insertion.lastSequence, 0, removed - 1, true, false);
                result = removed;
                manager.selectionLayout.invalidate();
                shiftGapsInRange(0, insertion.firstSequence - 1, 0, gapCount - removed);
                shiftGapsInRange(insertion.lastSequence + 1, manager.getSequenceCount() - 1, 0, gapCount - removed);

                // The insertion moves left by the removed columns; a negative position would mean
                // more columns were removed than lay before it.
                insertion = insertion.shift(-removed);
                if(insertion.position < 0) {
                    throw new IllegalStateException();
                }
            }
            else {
                // Right-aligned: shared trailing gap columns are removed from the inserted rows
                // and the rest are added at the end of the other rows.
                int maxCount = Math.min(gapCount, totalLength - insertion.position);
                int removed = countGapColumns(totalLength - 1, -1, insertion.firstSequence, insertion.lastSequence, maxCount, totalLength);
                deleteRange(insertion.firstSequence, insertion.lastSequence, totalLength - removed, totalLength - 1);
                manager.selectionLayout.invalidate();
                shiftGapsInRange(0, insertion.firstSequence - 1, totalLength, gapCount - removed);
                shiftGapsInRange(insertion.lastSequence + 1, manager.getSequenceCount() - 1, totalLength, gapCount - removed);
            }
            manager.selectionLayout.invalidate();
        }
        // The insertion itself is applied last, with the selection updated.
        replaceRegion(insertion, true);
        return result;
    }

    void throwWithHistory(String message) {
        throw new IllegalStateException(describeHistory(message));
    }

    private String describeHistory(String message) {
        StringBuilder text = new StringBuilder(message);
        // The history is listed in order, so the newest entries come last.
        text.append("\n\nEditing History (size=").append(editingHistory.size()).append("):\n");
        for(EditOperation action : editingHistory) {
            text.append(action).append("\n");
        }
        String s = text.toString();

        // Keep only the end of the history
        int max = 250;
        // Only the end of the text is kept, so the newest entries survive.
        if(s.length() > max) {
            s = "..." + s.substring(s.length() - max - 3);
        }
        return s;
    }

    /**
     * @return Returns the number of columns, starting at <code>start</code> and moving in <code>direction</code>,
     *         where all the given sequences have a gap, up to <code>maxCount</code>.
     */
    int countGapColumns(int start, int direction, int fromSequenceIndex, int toSequenceIndex, int maxCount, int maxLength) {
        // From the first or last column, the shared leading or trailing gap counts of each row
        // give the answer without scanning; the consensus row -1 is left out.
        if(start == 0 && direction == 1 || start == manager.maxSequenceLength - 1 && direction == -1) {
            for(int i = fromSequenceIndex; i <= toSequenceIndex; i++) {
                if(i != -1) {
                    maxCount = Math.min(maxCount, direction == 1 ? manager.residues.getLeadingGapCount(i) : manager.residues.getTrailingGapCount(i));
                }
            }
            // Without the consensus the fast answer is final; an empty range (from above to)
            // returns maxCount, so an empty neighbour set limits nothing.
            if(fromSequenceIndex >= 0) {
                return maxCount;
            }
            // With the consensus in the range only row -1 remains to scan, with maxCount already
            // capped by the other rows.
            toSequenceIndex = -1;
        }

        int result = 0;
        CharSequence[] sequences = new CharSequence[toSequenceIndex - fromSequenceIndex + 1];
        for(int i = fromSequenceIndex; i <= toSequenceIndex; i++) {
            sequences[i - fromSequenceIndex] = manager.residues.getCharSequence(i);
        }

        // Counts columns from start in the given direction until some row has a non-gap, up to
        // maxCount and the sequence bounds.
        for (; result < maxCount && start < maxLength && start >= 0; start += direction, result++) {
            for (int i = fromSequenceIndex; i <= toSequenceIndex; i++) {
                if (sequences[i - fromSequenceIndex].charAt(start) != '-') {
                    return result;
                }
            }
        }
        return result;
    }

    private static <T> void truncateList(List<T> list, int requiredSize) {
        // Keeps the first requiredSize entries.
        List<T> previousEntries = new ArrayList<>(list);
        list.clear();
        for(int i = 0; i < requiredSize && i < previousEntries.size(); i++) {
            list.add(previousEntries.get(i));
        }
    }

    public void logEditingHistory() {
        Logs.info("lastEditingHistoryIndex=" + historyIndex + " editing history size =" + editingHistory.size());
        int position = 0;
        for(EditOperation action : editingHistory) {
            Logs.info("entry =" + (position++) + "=" + action);
        }
    }

    public EditOperation getCurrentAction() {
        // Null before anything was recorded.
        return historyIndex >= 0 ? editingHistory.get(historyIndex) : null;
    }

    private void recordAction(EditOperation action) {
        // The first recorded action is preceded by a selection snapshot, so entry 0 is always a
        // snapshot and undo can return to the starting selection.
        if (editingHistory.size() == 0 && !(action instanceof SelectionSnapshotEdit)) {
            recordSelectionState();
        }
        int editingHistoryCount = editingHistory.size();
        // After undos, recording drops the redo branch; for example size 5 with index 2 is cut to
        // 3 entries before adding.
        if (editingHistoryCount != historyIndex + 1) {
            editingHistoryCount = historyIndex + 1;
            truncateList(editingHistory, editingHistoryCount);
        }

        EditOperation lastEditOperation = editingHistoryCount > 0 ? editingHistory.get(editingHistoryCount - 1) : null;
        // The new action may merge with the last entry; a non-null result replaces that entry so
        // typing runs undo as one step.
        EditOperation replacement = lastEditOperation != null ? action.mergeWith(lastEditOperation) : null;
        if(replacement != null) {
            editingHistory.set(editingHistoryCount - 1, replacement);
        }
        else {
            editingHistory.add(action);
        }

        // The new or merged entry is the current one.
        historyIndex = editingHistory.size() - 1;
        assert editingHistory.get(0) instanceof SelectionSnapshotEdit;
    }

    public boolean canUndo() {
        // Entry 0 is the baseline snapshot, so undo needs the index above 0.
        return historyIndex > 0;
    }

    public boolean hasMultipleUndoSteps() {
        return historyIndex > 1;
    }

    public boolean canRedo() {
        return historyIndex < editingHistory.size() - 1;
    }

    public void applyPendingAction(ViewerAction action) {
        // Applied here and also sent to linked viewers.
        action.apply(manager);
        queuePendingAction(action);
    }

    public void queuePendingAction(ViewerAction action) {
        if (manager.isDisposed()) {
            return;
        }
        // Actions replayed from the linked queue are not sent on again, so viewers do not echo
        // each other's actions.
        if (!manager.linkedViewers.queue.isReplaying()) {
            manager.subViewer.add(action);
            // A sub-viewer also sends the action to its parent's queue.
            if (manager.viewComponent.getParentManager() != null) {
                manager.viewComponent.getParentManager().linkedViewers.queue.add(action);
            }
        }
    }

    public void undo() {
        undoEdit(true);
    }

    public void undoEdit(boolean isMeta) {
        // Undo is ignored while dragging.
        if(manager.dragState.isDragging()) {
            return;
        }
        if(historyIndex <= 0) {
            return;
        }

        if(!manager.editing.confirmEditingEnabled(false)) {
            Logs.info("can't undo because confirmEditingEnabled=false");
            return;
        }

        // Replay starts from the loaded documents, so undo is refused when they are not the latest
        // version.
        if(!manager.isLatestVersion()) {
            boolean plural = manager.getDocumentCount() > 1;
            String message = "Unfortunately, you are not viewing the latest version of "+(plural ? "these documents" : "this document");
            if(manager.getTrackedDocumentCount() > manager.getDocumentCount()) {
                message += " or one of the documents it references";
            }
            message += ". This is most likely because you saved changes to it from a separate window.";
            Dialogs.showMessageDialog(message + " Unfortunately, undo functionality is not available in this situation.", "Undo unavailable", manager.viewComponent, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // Only user undos are sent to linked viewers; a cancel passes false.
        if (isMeta){
            queuePendingAction(new UndoAction());
        }
        // Stepping back one entry and replaying up to it gives the state before the last action.
        historyIndex--;
        assertRedoAllowed();

        replayHistory();
        assertRedoAllowed();
    }

    /**
     * Resets the edit state and reapplies the editing history up to the current history index.
     */
    private void replayHistory() {
        // Buffered residues are flushed before the state is discarded.
        manager.residues.flush();
        resetEditState();
        // reloading tells other code that history is being replayed.
        reloading = true;
        // The view is rebuilt from the stored documents before any entry is applied.
        refreshState();

        // On-disk data cannot be edited in memory, so edit mode is turned off for the replay.
        if(manager.getSequenceListOnDisk() != null || manager.getAlignmentDataOnDisk() != null) {
            setEditingEnabled(false);
        }

        // Entries are replayed from 0 to the current index without view updates, so replay cost
        // grows with history length.
        for(int i = 0; i <= historyIndex; i++) {
            applyAction(editingHistory.get(i), false, true, true);
        }

        reloading = false;
        // One refresh after all entries.
        refreshViews();
    }

    private void refreshViews() {
        manager.display.updateAfterEdit();
        manager.updateLayout();
        manager.annotationGenerators.update();
        manager.actionsManager.update();
        manager.refresh(true, false);
        manager.annotationsManager.refresh();
    }

    public void redoHistory() {
        // Linked viewers get a copy of the history and index to replay.
        queuePendingAction(new HistorySnapshotAction(new ArrayList<>(editingHistory), historyIndex));
    }

    public void replaceHistory(List<EditOperation> newHistory, int historyIndex) {
        // The given list is used as is, and the state is replayed up to the given index.
        editingHistory = newHistory;
        this.historyIndex = historyIndex;
        replayHistory();
    }

    public void clearHistory() {
        manager.residues.flush();
        // History and flags are cleared and the view is rebuilt without replaying any entry.
        editingHistory.clear();
        historyIndex = -1;
        resetEditState();
        refreshState();
        refreshViews();
    }

    public void assertRedoAllowed() {
        // After undo there must be at least one entry to redo.
        assert historyIndex < editingHistory.size() - 1 :
                "Can't redo after undo! lastEditingHistoryIndex=" + historyIndex + " editingHistory.size()=" + editingHistory.size();
    }

    /**
     * Does what is required for the view to work with the new state after the sequences have been reset.
     */
    private void refreshState() {
        manager.layoutCache.clear();
        // The selection is kept between beginRestore and endRestore while layout, sequences,
        // names, tracks and annotations are rebuilt.
        manager.selectionManager.beginRestore();
        manager.resetLayout();
        manager.updateSequences(true);
        manager.updateNames();
        manager.updateTracks(true);
        manager.annotationsManager.reload();
        manager.annotationsManager.rebuild();
        AnnotationTrackSet.restore(manager.selectionState.getTrackState(), manager);
        manager.updateAnnotations(false, false);
        manager.annotationsManager.restoreTracks();
        manager.sequenceNames.reload();

        manager.controls.colorControls.refresh();
        manager.controls.displayControls.refresh();

        manager.controls.editingControls.setFreeEndGaps(manager.editing.isFreeEndGaps());

        // Hidden reference gaps are turned off, since editing is not supported with them hidden.
        manager.queryCentricControls.setHidingReferenceGaps(false);
        manager.actionsHelper.update();
        manager.selectionManager.endRestore();

        manager.viewComponent.validateNowIfPending();

        manager.controls.translationControls.frameOption.refresh();
    }

    public void redo() {
        if(manager.dragState.isDragging()) {
            Logs.info("redo failed because dragging");
            return;
        }

        // Nothing to redo at the end of the history.
        if(historyIndex >= editingHistory.size() - 1) {
            Logs.info("redo failed because lastEditingHistoryIndex=" + historyIndex + " and editingHistory.size()=" + editingHistory.size());
            return;
        }
        if(!manager.editing.confirmEditingEnabled(false)) {
            Logs.info("redo failed because confirmEditingEnabled=false");
            return;
        }

        // Linked viewers redo as well.
        queuePendingAction(new RedoAction());
        historyIndex++;

        EditOperation action = editingHistory.get(historyIndex);
        Logs.info("redo when isSubViewer=" + manager.isSubViewer() + " index=" + historyIndex + " action=" + action);
        // The entry is applied without being recorded again; recording is done only by the public
        // applyAction.
        applyAction(action, false, true, false);

        manager.display.updateAfterEdit();
        manager.updateLayout();
        manager.actionsManager.update();
    }

    public boolean deleteSelectedRegions(boolean confirmed) {
        // False lets the caller delete at the caret instead.
        if(!selectionModel.hasSelectedRegions()) {
            return false;
        }
        // True means the user cancelled the large deletion, which counts as handled.
        if(confirmLargeSelection(false)) {
            return true;
        }
        applyAction(new DeleteSelection(confirmed, true));
        return true;
    }

    /** Returns true if the user cancels an operation on a large selection. */
    private boolean confirmLargeSelection(boolean isCharacters) {
        boolean warnForDeletion = !isCharacters;
        final int numberOfRegions = selectionModel.getSelectedRegions().size();

        // Warns when there are over 100 regions and regions times rows exceed 100,000 (for example
        // 200 regions on 600 rows), for deletion only when DeleteSelection cannot handle the
        // selection.
        boolean warn = numberOfRegions > 100 && (long) numberOfRegions * manager.getSequenceCount() > 100000L && (!warnForDeletion || !DeleteSelection.canDeleteSelection(manager));

        // A single sequence with 2000 or more regions always warns.
        if(manager.getSequenceCount() == 1 && numberOfRegions >= 2000) {
            warn = true;
        }
        if(warn) {
            int totalLength = 0;
            for(SelectedRegion region : selectionModel.getSelectedRegions()) {
                // For pastes the message counts rows summed over all regions.
                totalLength += region.getSequences().getLength();
            }
            String message;
            if(isCharacters) {
                message = "There are currently " + StringUtilities.commaFormat(totalLength) + " selected sequences. Changing these is likely to be slow and could case " + Geneious.getName() + " to hang.";
            }else {
                message = "There are currently " + StringUtilities.commaFormat(numberOfRegions) + " selected regions. Deleting these is likely to be slow and could cause " + Geneious.getName() + " to hang.";
            }
            if(manager.getSequenceCount() == 1) {
                message += "\n\nA more efficient way to achieve this would be to annotate these regions and use 'Tools->Extract Annotations' to extract the inverse of the annotated regions.\n\n";
            }
            message += " Are you sure you want to continue?";
            boolean cancel = !Dialogs.showContinueCancelDialog(message, "Big Selection", manager.canvas, Dialogs.DialogIcon.WARNING);
            // Going ahead anyway is logged and reported.
            if(!cancel) {
                 Logs.warning("Continuing anyway for " + message + " on " + manager.getDetailedDescription());
                 TalkbackReporter.report("PotentialHangDeletingLargeSelection");
            }

            return cancel;
        }
        return false;
    }

    void deleteRange(int startAlignmentIndex, int endAlignmentIndex, int startNucleotidePairIndex, int endNucleotidePairIndex) {
        deleteRangeAndSelect(startAlignmentIndex, endAlignmentIndex, startNucleotidePairIndex, endNucleotidePairIndex, true, false);
    }

    void deleteRangeAndSelect(int startAlignmentIndex, int endAlignmentIndex, int startNucleotidePairIndex, int endNucleotidePairIndex, boolean changeSelection, boolean ignoresWholeAlignmentSelection) {
        int totalLength = manager.maxSequenceLength;
        // An empty column range deletes nothing.
        if(startNucleotidePairIndex > endNucleotidePairIndex) return;
        // A negative first row is clamped to 0, so the consensus row is never deleted from.
        if(startAlignmentIndex < 0) {
            startAlignmentIndex = 0;
        }

        // Holds each row's removed piece for the manager; an end row below the start, such as 0 to
        // -1, gives an empty array.
        final SequenceCharSequence[] replacementSequences = new SequenceCharSequence[endAlignmentIndex - startAlignmentIndex + 1];

        for (int sequence = startAlignmentIndex; sequence <= endAlignmentIndex; sequence++) {

            final SequenceCharSequence currentSequence = manager.residues.getSequence(sequence);

            // Rows shorter than the start column lose nothing and get an empty piece.
            if (startNucleotidePairIndex < currentSequence.length()) {

                int length = Math.min(endNucleotidePairIndex - startNucleotidePairIndex + 1, currentSequence.length() - startNucleotidePairIndex);

                SequenceCharSequence replacementSequence;
                // A piece lying wholly in the leading or trailing gaps is recorded as gaps only,
                // without copying it.
                if (startNucleotidePairIndex < currentSequence.getTrailingGapsStartIndex() && startNucleotidePairIndex + length > currentSequence.getLeadingGapsLength()) {
                    replacementSequence = currentSequence.subSequence(startNucleotidePairIndex, startNucleotidePairIndex + length);
                } else {
                    // The deleted region only contains gaps
                    replacementSequence = SequenceCharSequence.withOnlyGaps(length);
                }

                replacementSequences[sequence - startAlignmentIndex] = replacementSequence;

                // In alignment editing, removing only gaps sets just the residue flag; any other
                // change also sets the sequence flag.
                if(isAlignmentEditingEnabled()) {
                    if(hasResidues(replacementSequence)) {
                        sequenceEdits.set(sequence, true);
                    }
                }else {
                    sequenceEdits.set(sequence, true);
                }
                residueEdits.set(sequence, true);
                sequencesChanged = true;
            } else {
                replacementSequences[sequence - startAlignmentIndex] = SequenceCharSequence.EMPTY;
            }
        }

        // Residues are deleted before the manager is told, so it sees the new state along with the
        // removed pieces.
        manager.residues.deleteRange(startAlignmentIndex, endAlignmentIndex, startNucleotidePairIndex, endNucleotidePairIndex);

        manager.replaceResidues(startAlignmentIndex, endAlignmentIndex, startNucleotidePairIndex, endNucleotidePairIndex, replacementSequences, ignoresWholeAlignmentSelection);
        if (changeSelection) {
            // The deleted rectangle becomes the selection, measured against the length before
            // deletion.
            manager.selectionManager.select(new SelectedRegion(startAlignmentIndex, endAlignmentIndex + 1, startNucleotidePairIndex, endNucleotidePairIndex + 1), totalLength);
        }
    }

    public void replaceRegion(final GapInsertion gapInsertion, boolean updateSelection) {
        // Empty insertions change nothing.
        if(gapInsertion.gaps.length() == 0) {
            return;
        }
        // In alignment editing, inserting only gaps marks rows as residue-edited without marking
        // their sequence.
        boolean markSequences = !isAlignmentEditingEnabled() || hasResidues(gapInsertion.gaps);
        int totalLength = manager.maxSequenceLength;
        for(int index = gapInsertion.firstSequence; index <= gapInsertion.lastSequence; index++) {
            if(markSequences) {
                sequenceEdits.set(index, true);
            }
            residueEdits.set(index, true);
            sequencesChanged = true;
        }
        manager.residues.insertGaps(gapInsertion);
        manager.applyEdit(gapInsertion);
        if (updateSelection){
            // The selection is adjusted using the lengths before and after the insertion.
            manager.selectionManager.selectAdjusted(gapInsertion.getSelectedRegion(), totalLength, manager.maxSequenceLength);
        }
    }

    private boolean hasResidues(CharSequence seq) {
        // True when the sequence has more than leading gaps; an empty sequence gives false.
        return SequenceUtilities.getLeadingGapsLength(seq) != seq.length();
    }

    void shiftGapsInRange(int firstSequence, int lastSequence, int gapPosition, int gapCount) {
        // Inserts gapCount gaps at gapPosition in each row of the range, through the normal
        // insertion path.
        replaceRegion(new GapInsertion(firstSequence, lastSequence, gapPosition, SequenceCharSequence.withOnlyGaps(gapCount), true, false, true), true);
    }

    public void recordSelectionStateIfIdle() {
        // Skipped while an action runs, so snapshots never fall in the middle of an action.
        if(actionDepth > 0) {
            return;
        }
        recordSelectionState();
    }

    private void recordSelectionState() {
        SequenceViewerSelectionState selectionState = selectionModel.getState();
        SelectionSnapshotEdit replaySelection = new SelectionSnapshotEdit(selectionState);
        // The snapshot is recorded and sent to linked viewers, so they replay the same selection.
        recordAction(replaySelection);
        queuePendingAction(new PendingEditAction(replaySelection));
    }

    public void setEditingEnabled(boolean enable) {
        applyEditingMode(enable);
        // Also updates the toggle button; applyEditingMode alone does not.
        manager.actionsManager.getAllowEditingButton().setSelected(enable);
    }

    public void applyEditingMode(boolean enable) {
        // Enabling requires confirmEditable to pass, otherwise it throws, so callers check
        // editability first.
        if(enable && !manager.editing.confirmEditable()) {
            throw new IllegalStateException();
        }

        // Linked viewers switch mode too.
        queuePendingAction(new EditingModeAction(enable));

        editingEnabled = enable;

        String text;
        if(enable) {
            if(isAlignmentEditingEnabled()) {
                text = "Alignment editing: You can double/triple click regions or gaps to select them and then drag them around. Or just click and type.";
            } else {
                text = "Editing on: Just click and type to modify the sequences and press 'Save' when finished.";
            }
        } else {
            text = "Editing off";
        }
        manager.statusBar.setText(text);
        // The choice is remembered for later viewers of the same kind.
        saveEditingState();
        manager.controls.editingButton.update();
        // Circular views need their layout rebuilt when the mode changes.
        if(manager.getCircularLength() > 0) {
            manager.updateLayout();
            manager.residues.flush();
            manager.selectionLayout.refresh();
        }
    }

    public boolean isEditing() {
        return editingEnabled;
    }

    public boolean requireEditMode(String message) {
        // In edit mode the check passes straight away.
        if(!isEditing()) {
            // Views that do not support editing refuse without a dialog.
            if(!manager.editingSupport.isSupported()) {
                return false;
            }
            String yesText = "Allow Editing";
            String noText = cancelButtonText;
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { yesText, noText }, "Edit Mode Required", null, Dialogs.DialogIcon.INFORMATION);
            options.setCancelButton(noText);
            options.setDefaultButton(noText);
            String warningMessage = "<html><b>You are attempting to " + message + ".</b><br><br>You need to turn on \"Allow Editing\" before making changes to the " + manager.getUnitsPlural() +".</html>";
            // With suppressEditModePrompt set the dialog is skipped and edit mode is turned on
            // directly.
            if (!suppressEditModePrompt && Dialogs.showDialog(options, warningMessage) != yesText) {
                return false;
            }
            // Turning on editing can still fail, which refuses the edit.
            if(!manager.actionsManager.enableEditing(true)) {
                return false;
            }
        }
        return true;
    }

    public void addAnnotation(SequenceAnnotation annotation) {
        // The annotation covers the current selection's intervals.
        addAnnotationWithEdit(annotation, manager.selectionManager.getState().getIntervals(), false, false, null);
    }

    public void addAnnotationInRange(SequenceAnnotation annotation, int minRegionStart, int maxRegionEnd, int cursorPosition) {
        List<Interval> intervals = new ArrayList<>();
        // A cursor outside the range gives one interval; inside, the cursor position is left out,
        // for example range 2 to 8 with cursor 5 gives [2, 5) and [6, 9).
        if(cursorPosition < 0 || cursorPosition < minRegionStart || cursorPosition > maxRegionEnd) {
            intervals.add(new Interval(minRegionStart, maxRegionEnd+1));
        }else {
            if(cursorPosition > minRegionStart) {
                intervals.add(new Interval(minRegionStart, cursorPosition));
            }
            if(cursorPosition < maxRegionEnd) {
                intervals.add(new Interval(cursorPosition + 1, maxRegionEnd+1));
            }
        }
        addAnnotationWithEdit(annotation, intervals, false, false, null);
    }

    public AnnotateAction createAnnotationAction(final SequenceAnnotation annotation, final List<Interval> intervals, boolean allowEdit, final SequenceAnnotationInterval.Direction direction, boolean isTrackNameNew, String newTrackName) {
        // A new track name the user refuses cancels the annotation.
        if(newTrackName != null && !AnnotationTrackSet.confirmTrackName(newTrackName, manager, true, false)) {
            return null;
        }
        int min = Integer.MAX_VALUE;
        int maxEx = -2;
        // The smallest start and largest exclusive end over all intervals form the range passed to
        // the edit check.
        for(Interval interval : intervals){
            min = Math.min(interval.getMin(), min);
            maxEx = Math.max(interval.getMaxExclusive(), maxEx);
        }
        if(!confirmRangeEditable(min, maxEx, true)) {
            return null;
        }
        // Intervals that include the consensus row also need consensus-annotation permission.
        if (containsWholeSequence(intervals) && !confirmConsensusAnnotationsEditable()) {
            return null;
        }
        return new AnnotateAction(annotation, intervals, allowEdit, direction, isTrackNameNew, newTrackName);
    }

    public void addAnnotationWithEdit(final SequenceAnnotation annotation, final List<Interval> intervals, boolean allowEdit, boolean isTrackNameNew, String newTrackName) {
        AnnotateAction action = createAnnotationAction(annotation, intervals, allowEdit, null, isTrackNameNew, newTrackName);
        // Null means refused or cancelled.
        if(action == null) {
            return;
        }
        applyAction(action);
        manager.actionsManager.update();
    }

    private boolean containsWholeSequence(List<Interval> intervals) {
        for(Interval interval : intervals) {
            // Containing -1 means the consensus row is included.
            if(interval.contains(-1)) {
                return true;
            }
        }
        return false;
    }

    public void addGeneratedAnnotations(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean alignmentAction, String existingTrackForInspector) {
        applyAction(new GenerateAnnotationsEdit(results, alignmentAction, existingTrackForInspector));
        manager.actionsManager.update();
    }

    public void addAnnotationLists(List<List<SequenceAnnotation>> annotationsLists, String trackName, boolean allowEdit) {
        applyAction(new AddAnnotationListsEdit(annotationsLists, null, trackName, allowEdit));
        manager.actionsManager.update();
    }

    public void replaceAnnotation(SequenceAnnotationWrapper annotationWrapper, SequenceAnnotation annotation) {
        if(!manager.editing.confirmPositionEditable(annotationWrapper.getSequenceIndex())) {
            return;
        }
        applyAction(new ReplaceAnnotationEdit(annotation, annotationWrapper.getIdentifier()));
        manager.actionsManager.update();
    }

    public EditOperation createTrackMoveAction(SequenceAnnotationWrapper sourceWrapper, SequenceAnnotation sourceDetails, String newTrack) {
        EditOperation edit;
        // Moving to another track is a compound of removing the annotation and annotating it again
        // on the same row in the new track; the same track just replaces it in place.
        if(!GeneralUtilities.safeEquals(manager.trackNames.getTrackName(sourceWrapper.getSequenceIndex(), sourceWrapper.getTrackIndex()), newTrack)) {
            if(newTrack != null && !AnnotationTrackSet.confirmTrackName(newTrack, manager, true, false)) {
                return null;
            }
            RemoveAnnotationsEdit removeFromOldTrack = new RemoveAnnotationsEdit(sourceWrapper.getIdentifier());
            AnnotateAction addToNewTrack = new AnnotateAction(sourceDetails, Collections.singletonList(new Interval(sourceWrapper.getSequenceIndex())), false, false, newTrack);
            edit = new CompoundEdit(removeFromOldTrack, addToNewTrack);
        }else {
            edit = new ReplaceAnnotationEdit(sourceDetails, sourceWrapper.getIdentifier());
        }
        return edit;
    }

    private List<EditOperation> findMatchingPrimerAnnotations(int sequenceIndex, SequenceAnnotationWrapper... wrappers) {
        List<EditOperation> moveToSeparateTracksEdits = new ArrayList<>();

        List<String> qualifiersToRemove = Arrays.asList(QualifierNames.REMOVED);

        Set<SequenceAnnotationWrapper> alreadyMoved = new HashSet<>();

        // The groups of the given annotations decide which primer annotations on the row are
        // separated.
        Set<String> additionalGroupsToSeparate = Stream.of(wrappers)
                .map(SequenceAnnotationWrapper::getGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if(additionalGroupsToSeparate.isEmpty()) {
            return Collections.emptyList();
        }

        // The set is sized to the number of primer-binding annotations of both types on the row.
        Set<SequenceAnnotationWrapper> primerAnnotations = new HashSet<>(manager.annotationsManager.countAnnotationsOfType("primer_bind", sequenceIndex, null, false) +
                manager.annotationsManager.countAnnotationsOfType("primer_bind_reverse", sequenceIndex, null, false));
        primerAnnotations.addAll(manager.annotationsManager.getAnnotationsOfType("primer_bind", sequenceIndex, null, false));
        primerAnnotations.addAll(manager.annotationsManager.getAnnotationsOfType("primer_bind_reverse", sequenceIndex, null, false));

        for(SequenceAnnotationWrapper primerAnnotationWrapper : primerAnnotations) {
            // Each primer in one of those groups is moved to no track once, without its group and
            // the listed qualifiers.
            if(primerAnnotationWrapper.getGroup() != null && additionalGroupsToSeparate.contains(primerAnnotationWrapper.getGroup()) && !alreadyMoved.contains(primerAnnotationWrapper)) {
                SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(primerAnnotationWrapper.getSequenceAnnotation());
                sequenceAnnotation.removeQualifier("annotation group");
                qualifiersToRemove.forEach((Consumer<String>) sequenceAnnotation::removeQualifier);
                moveToSeparateTracksEdits.add(createTrackMoveAction(primerAnnotationWrapper, sequenceAnnotation, null));
                alreadyMoved.add(primerAnnotationWrapper);
            }
        }
        return moveToSeparateTracksEdits;
    }

    public EditOperation createPrimerPairAction(SequenceAnnotationWrapper leftPrimerWrapper, SequenceAnnotationWrapper rightPrimerWrapper) {
        SequenceAnnotationGenerator characteristicsGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.CharacteristicsAnnotationGenerator");
        // The pair cannot be made without the characteristics generator.
        if (characteristicsGenerator == null) {
            throw new RuntimeException("Failed to generate primer pair characteristics");
        }
        int sequenceIndex = leftPrimerWrapper.getSequenceIndex();

        List<EditOperation> actions = new ArrayList<>();

        String group1 = leftPrimerWrapper.getGroup();
        String group2 = rightPrimerWrapper.getGroup();
        // Primers already in a group are first separated from their old partners.
        if(group1 != null || group2 != null) {
            actions.addAll(findMatchingPrimerAnnotations(leftPrimerWrapper.getSequenceIndex(), leftPrimerWrapper, rightPrimerWrapper));
        }

        // The new group id combines a nanosecond time, a random UUID and the document key, so ids
        // from different pairs and documents do not clash.
        String pairId = "" + System.nanoTime() + UUID.randomUUID();
        String pairIdWithPrefix = pairId + getDocumentKey(sequenceIndex);
        SequenceAnnotation leftPrimerAnnotation = new SequenceAnnotation(leftPrimerWrapper.getSequenceAnnotation());
        leftPrimerAnnotation.setQualifier("annotation group", pairIdWithPrefix);
        actions.add(createTrackMoveAction(leftPrimerWrapper, leftPrimerAnnotation, null));
        SequenceAnnotation rightPrimerAnnotation = new SequenceAnnotation(rightPrimerWrapper.getSequenceAnnotation());
        rightPrimerAnnotation.setQualifier("annotation group", pairIdWithPrefix);

        Set<String> copiedQualifiers = new HashSet<>(QualifierNames.COPIED);

        try {
            AnnotatedPluginDocument[] selectedDocuments = {manager.getEditableDocument(sequenceIndex)};
            // Selection ranges for both primers are built from their annotations; the second links
            // to the first so the generator sees the pair.
            SequenceAnnotationGenerator.SelectionRange selectionRange1 = SequenceAnnotationGenerator.SelectionRange.createFromAnnotation(0, leftPrimerAnnotation, manager.residues.getLength(sequenceIndex), manager.isCircular(sequenceIndex), null);
            SequenceAnnotationGenerator.SelectionRange selectionRange2 = SequenceAnnotationGenerator.SelectionRange.createFromAnnotation(0, rightPrimerAnnotation, manager.residues.getLength(sequenceIndex), manager.isCircular(sequenceIndex), selectionRange1);

            Options options = characteristicsGenerator.getOptions(selectedDocuments, selectionRange2, true);

            // The options are set to pair mode.
            options.setStringValue("typeComboBoxOption", "pairOptionValue");

            applyExtensionOptions(leftPrimerAnnotation, options, leftPrimerWrapper.getDirection().isDirectedLeft());
            applyExtensionOptions(rightPrimerAnnotation, options, rightPrimerWrapper.getDirection().isDirectedLeft());

            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = characteristicsGenerator.generate(selectedDocuments, selectionRange2, ProgressListener.EMPTY, options);

            // Only the qualifiers named in QualifierNames.COPIED are copied from the generator's
            // two results onto the left and right primers.
            results.get(0).getAnnotationsToAdd().get(0).getQualifiers().stream().filter(q -> copiedQualifiers.contains(q.getName())).forEach(q -> leftPrimerAnnotation.setQualifier(q.getName(), q.getValue()));
            results.get(0).getAnnotationsToAdd().get(1).getQualifiers().stream().filter(q -> copiedQualifiers.contains(q.getName())).forEach(q -> rightPrimerAnnotation.setQualifier(q.getName(), q.getValue()));
        }
        catch (DocumentOperationException e) {
            // A failed characteristics calculation is logged and the pair is still made, without
            // the copied qualifiers.
            Logs.info("Primer3 could not calculate characteristics. Reason: " + e.getMessage());
        }

        actions.add(createTrackMoveAction(rightPrimerWrapper, rightPrimerAnnotation, null));

        // All moves form one compound edit, so one undo reverses the whole pairing.
        return new CompoundEdit(actions);
    }

    private void applyExtensionOptions(SequenceAnnotation sequenceAnnotation, Options options, boolean isLeft) {
        DefaultNucleotideSequence extensionSequence = ExtensionSequences.getExtensionSequence(sequenceAnnotation);
        // Left-directed primers use the reverse extension options, others the forward ones;
        // nothing is set if either the extension or the options are missing.
        Options annotationOptions = (Options) options.getChildOptions().get(isLeft ? "extensionOptionsReverse" : "extensionOptionsForward");
        if (extensionSequence != null && annotationOptions != null) {
            ((ExtensionOptions)annotationOptions).setExtensionSequence(extensionSequence);
        }
    }

    private String getDocumentKey(int sequenceIndex) {
        PluginDocument documentOrNull;
        // Alignments use the loaded alignment's key; other views use the row's original sequence.
        if (manager.isAlignment()) {
            documentOrNull = manager.getLoadedAlignment();
        } else {
            documentOrNull = manager.getOriginalSequence(sequenceIndex);
        }
        URN urn = documentOrNull.getURN();
        // The URN string is used when there is one, otherwise the document name.
        if (urn != null) {
            return urn.toString();
        }
        return documentOrNull.getName();
    }

    public EditOperation createRemoveAction(SequenceAnnotationWrapper wrapper) {
        // The compound is empty when the annotation has no group.
        return new CompoundEdit(findMatchingPrimerAnnotations(wrapper.getSequenceIndex(), wrapper));
    }

    public void setAnnotationTrack(SequenceAnnotationWrapper sourceWrapper, SequenceAnnotation sourceDetails, String newTrack) {
        // Null means the new track name was refused.
        EditOperation action = createTrackMoveAction(sourceWrapper, sourceDetails, newTrack);
        if(action == null) {
            return;
        }
        applyAction(action);
        manager.actionsManager.update();
    }

    public void setAnnotationQualifier(int annotationId, String key, String newValue) {
        // No edit check is made here.
        applyAction(new SetQualifierEdit(annotationId, key, newValue));
        manager.actionsManager.update();
    }

    public void applySequenceIndexEdit(int seqIndex, boolean record) {
        SequenceIndexEdit action = new SequenceIndexEdit(seqIndex);
        // Unrecorded index edits run without history or view update.
        if(record) {
            applyAction(action);
        } else {
            applyAction(action, false, false, false);
        }
    }

    public void applySequenceFlagEdit(int sequenceIndex, boolean flag) {
        // No edit check is made here.
        applyAction(new SequenceFlagEdit(sequenceIndex, flag));
    }

    public void reverseComplement(boolean confirmed) {
        // Dialogs are suppressed in headless mode and in tests.
        boolean showDialogs = !PrivateUtilities.isHeadless() && !TestGeneious.isRunningTest();
        if(!confirmEditable(false)) {
            return;
        }
        EditOperation action = new ReverseComplementEdit(confirmed);
        boolean hasOligo = false;
        // Any oligo among the rows decides which of the two special cases applies.
        for (int i = 0; i < manager.getSequenceCount(); i++) {
            if (manager.getOriginalSequence(i) instanceof OligoSequenceDocument) {
                hasOligo = true;
                break;
            }
        }
        // Only unconfirmed requests on a single oligo take the oligo path.
        if (!confirmed && manager.getSequenceCount() == 1 && hasOligo) {
            OligoSequenceDocument oligo = (OligoSequenceDocument) manager.getOriginalSequence(0);
            CharSequence extensionSequence = oligo.getExtensionSequence();
            OligoSequenceDocument.OligoType oligoType = oligo.getOligoType();
            // Oligos with an extension sequence are refused.
            if (extensionSequence.length() > 0) {
                Logs.info("Primer with extension found. Cannot reverse compliment.");
                if (showDialogs) {
                    Dialogs.showMessageDialog("<html><b>Primer has an extension.</b><br/><br/>Unable to reverse complement primers with extensions.</html>",
                            "Cannot Reverse Complement", null, Dialogs.DialogIcon.INFORMATION);
                }
                return;
            }
            // The oligo's binding, probe and extracted-region annotations are removed, since a new
            // primer annotation replaces them.
            DeleteAnnotationsOfTypeEdit deletePrimerBind = new DeleteAnnotationsOfTypeEdit("primer_bind", false);
            DeleteAnnotationsOfTypeEdit deletePrimerBindReverse = new DeleteAnnotationsOfTypeEdit("primer_bind_reverse", false);
            DeleteAnnotationsOfTypeEdit deleteProbeBind = new DeleteAnnotationsOfTypeEdit("DNA probe bind", false);
            DeleteAnnotationsOfTypeEdit deleteExtractedRegion = new DeleteAnnotationsOfTypeEdit("extracted region", false);
            DocumentOperation newOligoOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");
            if (newOligoOperation == null) {
                Logs.info("Could not reverse compliment oligos - Primer Design plugin not found");
                if (showDialogs) {
                    Dialogs.showMessageDialog("<html><b>Cannot find Primer Design operation.</b><br/><br/>Ensure the plugin is turned on (Tools > Preferences > Plugins and Features > Customize Feature Set), or contact support if you cannot resolve this issue.</html>",
                            "Cannot Reverse Complement", null, Dialogs.DialogIcon.INFORMATION);
                }
                return;
            }
            // The ungapped residues are reverse complemented, in upper case, into a sequence named
            // "x" for the oligo operation.
            DefaultNucleotideSequence reversed = new DefaultNucleotideSequence("x",
                    SequenceUtilities.reverseComplement(manager.residues.getUngappedSequence(0)).toString().toUpperCase());
            AnnotatedPluginDocument[] documents = {DocumentUtilities.createAnnotatedPluginDocument(reversed)};
            Options options;
            try {
                options = newOligoOperation.getOptions(documents);
            } catch (DocumentOperationException e) {
                throw new IllegalStateException("Shouldn't happen (refer to the getOptions method of NewOligoOperation - no DOE thrown!)");
            }
            // The primer or probe choice follows the original oligo's type.
            options.setValue("primerElseProbeOption", oligoType == OligoSequenceDocument.OligoType.PRIMER);
            // With dialogs shown, the user can cancel in the options dialog.
            if (showDialogs && !Dialogs.showOptionsDialog(options, "Reverse Compliment Oligo", true)) {
                return;
            }
            OligoSequenceDocument newOligo;
            try {
                newOligo = (OligoSequenceDocument) ((AnnotatedPluginDocument) newOligoOperation.performOperation(documents,
                        ProgressListener.EMPTY, options).get(0)).getDocument();
            } catch (DocumentOperationException e) {
                if (showDialogs) {
                    ErrorUtilities.showErrorDialog(e, "Problem Generating Reverse Complement Characteristics",
                            Dialogs.DialogIcon.INFORMATION);
                }
                return;
            }
            SequenceAnnotation primerAnnotation = newOligo.getPrimerAnnotation();
            AnnotateAction annotateAction = new AnnotateAction(primerAnnotation, Collections.singletonList(new Interval(0, 1)), false, false, null);
            // One compound edit reverses, removes the old annotations and annotates the new primer
            // on row [0, 1), so one undo restores everything.
            action = new CompoundEdit(action, deletePrimerBind, deletePrimerBindReverse, deleteProbeBind, deleteExtractedRegion, annotateAction);
        } else if (hasOligo) {
            // Several rows containing any oligo are refused.
            Dialogs.showMessageDialog("<html><b>One or more oligos were selected. Can only reverse complement one oligo at a time.</b><br/><br/>Please select the documents individually.</html>",
                    "Cannot Reverse Complement Multiple Oligos");
            return;
        }
        applyAction(action);
        // The status message reminds the user that the change is unsaved.
        manager.statusBar.showMessage("Reverse complement complete; Click 'Save' to make the changes permanent.", true);
    }

    public void applyRangeEdit(int seqIndex, int value, boolean flag) {
        // Some rows need the full edit check, the others only their own row.
        if (manager.requiresFullEditConfirmation(seqIndex)) {
            if (!confirmEditable(false)) {
                return;
            }
        } else if (!confirmPositionEditable(seqIndex)) {
            return;
        }
        applyAction(new RangeEdit(seqIndex, value, flag));
    }

    public void trimRegion(int direction) {
        // The full edit check runs before the offset edit.
        if(!confirmEditable(false)) {
            return;
        }
        applyAction(new MoveOffsetEdit(direction));
    }

    public void shiftEdits(int seqIndex, int endIndex, int shiftAmount) {
        // The per-row flags move with rows that shifted position; gapsShifted is set so
        // hasUnsavedGapShift can report it.
        sequenceEdits.shift(seqIndex, endIndex, shiftAmount);
        annotationEdits.shift(seqIndex, endIndex, shiftAmount);
        residueEdits.shift(seqIndex, endIndex, shiftAmount);
        referenceEdits.shift(seqIndex, endIndex, shiftAmount);
        gapsShifted = true;
    }

    public void remapEdits(int[] oldPositions, int[] newPositions) {
        // The flags follow the rows to their new positions.
        sequenceEdits.remap(oldPositions, newPositions);
        annotationEdits.remap(oldPositions, newPositions);
        residueEdits.remap(oldPositions, newPositions);
        referenceEdits.remap(oldPositions, newPositions);
        gapsShifted = true;
    }

    public void removeEdits(int seqIndex) {
        // The flag entries of a deleted row are removed, so later rows move up.
        sequenceEdits.remove(seqIndex);
        annotationEdits.remove(seqIndex);
        residueEdits.remove(seqIndex);
        referenceEdits.remove(seqIndex);
    }

    public static void setDisablePrompts(boolean disable, boolean allowModifyingOriginals) {
        // Static, so the answer applies to every later save in this session; it is read when each
        // OriginalsPrompt is created.
        disablePromptingToSaveToOriginals = disable;
        SequenceViewerEditing.allowModifyingOriginals = allowModifyingOriginals;
    }

    public void restoreEditingState() {
        boolean editingWouldHaveBeenOn = false;
        // Contigs in alignment mode and non-alignment views with graphs each restore their own
        // remembered choice.
        if (isAlignmentMode()) {
            editingWouldHaveBeenOn = alignmentEditingEnabled;
        }else if(!manager.isAlignment() && manager.nucleotideGraphs.hasAnyGraphs()){
            editingWouldHaveBeenOn = sequenceEditingEnabled;
        }
        // A silent check, so restoring never shows dialogs or offers copies.
        if(editingWouldHaveBeenOn && manager.editing.confirmSequenceEditable(true, false, false, false, false, false, false, true, true)) {
            editingEnabled = true;
            manager.controls.editingButton.update();
        }
    }

    private void saveEditingState() {
        // The same two cases as in restoreEditingState decide which remembered value is written.
        if(isAlignmentMode()){
            alignmentEditingEnabled = editingEnabled;
        } else if(!manager.isAlignment() && manager.nucleotideGraphs.hasAnyGraphs()) {
            sequenceEditingEnabled = editingEnabled;
        }
    }

    private boolean isAlignmentMode() {
        // A contig that is not circular.
        return manager.isContig() && manager.getCircularLength() <= 0;
    }

    public boolean isAlignmentEditable() {
        // Editable lists also count as editable alignments here.
        return (manager.isAlignmentLoaded() && manager.getLoadedAlignment().isEditable()) || manager.isEditableList();
    }

    public void setGeneticCode(GeneticCode newCode) {
        geneticCode = newCode;
        // sequencesChanged makes saveChanges go past its early return; the code is written to each
        // document's genetic code field.
        sequencesChanged = true;
        geneticCodeChanged = true;
    }

    public boolean isGeneticCodeChanged() {
        // Cleared by resetEditState.
        return geneticCodeChanged;
    }

    private class OriginalsPrompt {
        /**
         * The prompt asks only about originals referenced by this alignment.
         */
        private final SequenceAlignmentDocument alignmentDocument;
        /**
         * haveNotAskedYet stays true until the user answers; this allowModifyingOriginals hides
         * the static field of the same name.
         */
        boolean haveNotAskedYet = true;
        boolean allowModifyingOriginals = false;

        public OriginalsPrompt(SequenceAlignmentDocument alignmentDocument) {
            this.alignmentDocument = alignmentDocument;
            // A session-wide answer set through setDisablePrompts is used without asking.
            if(disablePromptingToSaveToOriginals) {
                allowModifyingOriginals = SequenceViewerEditing.allowModifyingOriginals;
                haveNotAskedYet = false;
            }
            Logs.info(String.format("disablePromptingToSaveToOriginals=%s, allowModifyingOriginals=%s, haveNotAskedYet=%s", disablePromptingToSaveToOriginals, allowModifyingOriginals, haveNotAskedYet));
        }

        /**
         * Asks the user whether to apply changes to the original of the given sequence, if that is needed.
         * @param seqIndex the index of the sequence in the viewer
         * @return true if the user cancels the process of saving.
         */
        public boolean promptIfNeeded(int seqIndex) {
            // Asks at most once per save, and only for rows with edits.
            if(hasEdits(seqIndex) && haveNotAskedYet) {
                int index = manager.toViewIndex(seqIndex);
                AnnotatedPluginDocument refDoc = alignmentDocument.getReferencedDocument(index);
                if(refDoc != null) {
                    PluginDocument contigDoc = refDoc.getDocumentOrNull();
                    // When the reference points into a list, the sequence at the referenced index
                    // is checked; an index out of range gives null.
                    if(contigDoc instanceof SequenceListDocument) {
                        int refIndex = alignmentDocument.getReferencedSequence(index).getIndexInSequenceListDocument();
                        contigDoc = getSequenceFromList((SequenceListDocument) contigDoc, refIndex);
                    }
                    NucleotideGraph nucleotideGraph = manager.nucleotideGraphs.getGraph(seqIndex);
                    // Rows whose graph has chromatogram positions need an original that can store
                    // a graph too.
                    boolean graphWithQualityScores = nucleotideGraph != null && nucleotideGraph.hasChromatogramPositionsForResidues();

                    // Asks only when the name changed or the original can take the edit; true
                    // means cancel.
                    if((manager.sequenceNames.isChanged(seqIndex) || contigDoc instanceof EditableSequenceDocument && (!graphWithQualityScores || contigDoc instanceof EditableNucleotideGraphSequenceDocument)) && promptApplyToOriginals()) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean promptApplyToOriginals() {
            Object result = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Apply Changes to Originals?",
                                                      manager.getDisplayComponent(),
                                                      Dialogs.DialogIcon.INFORMATION), "Do you wish to apply changes to the original (unaligned) sequences?\n\nIf you choose no, this alignment will permanently discard references to the unaligned sequences and you will no longer be able to apply changes to them.",
                    "applyChangesToOriginalSequences", "Remember My Preference");
            // Cancel stops the save.
            if(result.equals(Dialogs.CANCEL)) {
                Logs.info(String.format("Cancelled dialog whether to apply changes to originals. disablePromptingToSaveToOriginals=%s, allowModifyingOriginals=%s, haveNotAskedYet=%s", disablePromptingToSaveToOriginals, allowModifyingOriginals, haveNotAskedYet));
                return true;
            }
            // No keeps the originals unchanged; yes, or any other answer, allows changing them.
            if (result.equals(Dialogs.NO)){
                allowModifyingOriginals = false;
            }
            else {
                allowModifyingOriginals = true;
            }

            // The answer holds for the rest of this save.
            haveNotAskedYet = false;
            Logs.info(String.format("Dialog preferences updated: disablePromptingToSaveToOriginals=%s, allowModifyingOriginals=%s, haveNotAskedYet=false", disablePromptingToSaveToOriginals, allowModifyingOriginals));
            return false;
        }

        /**
         * Asks the user whether to apply changes to the originals if any sequence of the alignment references one.
         * @return true if the user cancels the process of saving.
         */
        public boolean promptIfAnyReferences() {
            if (haveNotAskedYet){
                // The first row that references a sequence or list document triggers the question;
                // with no such reference nothing is asked.
                for (int i = 0; i < alignmentDocument.getNumberOfSequences(); i++) {
                    AnnotatedPluginDocument doc = alignmentDocument.getReferencedDocument(i);
                    if (doc != null && (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) || SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass()))) {
                        return promptApplyToOriginals();
                    }
                }
            }
            return false;
        }
    }

    static class PendingOperation {
        public final List<URN> urns;
        private final EditOperation action;
        private final int sequenceCount;

        /**
         * Stores the target URNs, the action and the row count expected when it is finally
         * applied.
         */
        public PendingOperation(List<URN> urns, EditOperation action, int sequenceCount) {
            this.action = action;
            this.urns = urns;
            this.sequenceCount = sequenceCount;
        }
    }
}
