package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableNucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedEditableSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;
import com.nordedex.plugins.sequenceviewer.annotations.CircularityFlagSet;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;

/**
 * Controller which manages editing capabilities.
 *
 */
public final class SequenceEditingController {

    /**
     * Owning viewer; every residue, annotation and document lookup goes through it, so this
     * controller holds no sequence data itself.
     */
    private SequenceViewerController viewer;

    private SelectionController selectionModel;

    /**
     * Per-sequence flags of residue edits, indexed like setResidue and sized to the sequence count
     * by resetEditState; shifted, reordered and removed along with the sequences.
     */
    private CircularityFlagSet residueChanges;

    /**
     * Per-sequence flags set by residue, gap and circularity edits; isSequenceEdited treats them
     * like residue edits when deciding whether a sequence needs an editable copy.
     */
    private CircularityFlagSet annotationChanges;

    /**
     * Per-sequence flags for property edits such as names; saving uses them to decide which
     * sequences are rewritten.
     */
    private CircularityFlagSet propertyChanges;

    /**
     * Index -1 stands for the consensus sequence, which has no slot in the flag sets, so its
     * annotation edits are tracked by this flag.
     */
    private boolean consensusAnnotationsChanged;

    /**
     * Are there unsaved changes to the residues?
     */
    private boolean residuesChanged;

    /**
     * Are there unsaved changes to annotations?
     */
    private boolean annotationsChanged;

    /**
     * The view setting whether end gaps should be ignored has changed. need to save document.
     */
    boolean ignoreEndGapsChanged;
    /**
     * Set once edit states are shifted or reordered; needsSave then ignores a changed contig
     * reference when the document does not allow editing.
     */
    private boolean positionsShifted = false;

    /**
     * Are we using a free end gap alignment?
     */
    boolean freeEndGaps;

    /**
     * Static, so it affects every viewer: when true, saving writes changes to original sequences
     * without asking.
     */
    private static boolean suppressDialogs = false;

    /**
     * Is the current document editable?
     */
    private boolean editable = true;

    /**
     * Shown by checkEditable whenever editable is false; set together with it by
     * setEditableWithReason.
     */
    private String notEditableReason;

    /**
     * Is an undo in progress?
     */
    private boolean undoing;

    /**
     * Construct with reference to application state.
     *
     * @param viewer         Sequence viewer
     * @param selectionModel Selection state
     */
    public SequenceEditingController(final SequenceViewerController viewer, final SelectionController selectionModel) {
        this.viewer = viewer;
        this.selectionModel = selectionModel;
    }

    /**
     * Is editing mode turned on? This mode allows editing and also allows clicking and dragging
     * of residues in alignments.
     *
     * @return true if edit mode is on
     */
    public boolean isEditModeEnabled() {
        return isEditModeOn();
    }

    /**
     * Is editing of alignments on? True if edit mode is on and
     * the sequence viewer is in alignment mode.
     *
     * @return true if alignment mode and edit mode are on.
     */
    public boolean isAlignmentEditMode() {
        return isEditModeOn() && viewer.isAlignmentMode();
    }

    /**
     * Reset the change flags to indicate that nothing has been edited yet.
     */
    public void resetEditState() {
        // Flag sets are rebuilt at the current sequence count, so any edit made before this call
        // is forgotten.
        final int count = viewer.getSequenceCount();
        residueChanges = new CircularityFlagSet(count, true);
        propertyChanges = new CircularityFlagSet(count, true);
        consensusAnnotationsChanged = false;
        annotationChanges = new CircularityFlagSet(count, true);
        freeEndGaps = true;
        if (viewer.isAlignmentMode()) {
            // Alignment documents supply the default; a non-default alignment can override it with
            // a per-document preference, the same key saveChanges writes.
            freeEndGaps = viewer.getAlignmentDocument2().isFreeEndGapAlignment();
            if (!isDefaultAlignment()) {
                freeEndGaps = SequenceViewerController.getPerDocumentPreferences(viewer.getDocumentAt(0, true).getURN())
                        .getBoolean("ignoreEndGaps", freeEndGaps);
            }
        }

        residuesChanged = false;
        annotationsChanged = false;
        positionsShifted = false;
        viewer.visibilityModel.reset(viewer);
        viewer.updater.reset();
    }

    /**
     * Has an edit been made?
     *
     * @return true if any edits are unsaved
     */
    public boolean hasUnsavedChanges() {
        // The contig reference counts as a change too, so a reference move alone still enables
        // saving.
        return residuesChanged || annotationsChanged || ignoreEndGapsChanged || needsSave();
    }

    private boolean needsSave() {
        if (!viewer.contigReference.hasChanged()) {
            return false;
        } else if (!isEditingAllowed() && positionsShifted) {
            return false;
        }
        return true;
    }

    /**
     * Return true if there are any changes in the residues, the annotations or the ignore-end-gaps setting.
     *
     * @return flag
     */
    public boolean hasResidueOrAnnotationChanges() {
        return residuesChanged || ignoreEndGapsChanged || annotationsChanged;
    }

    /**
     * Have any changes been made in residues or annotations at the specified site?
     *
     * @param index residue index, same as used for {@link #setResidue}
     * @return true if the underlying residues or annotations at the specified location have changed.
     */
    public boolean hasEditsAt(final int index) {
        // Index -1 asks about the consensus sequence; any other index must lie within the flag
        // sets sized in resetEditState.
        return index == -1 ? consensusAnnotationsChanged : (residueChanges.isSet(index) || annotationChanges.isSet(index) || propertyChanges.isSet(index));
    }

    /**
     * Record that a residue (or annotation) has been edited.
     *
     * @param index index of edit
     */
    public void markResidueEdited(final int index) {
        if (index == -1) {
            consensusAnnotationsChanged = true;
        } else {
            // A residue edit also flags annotations, since annotation positions may move with the
            // residues.
            residueChanges.set(index, true);
            annotationChanges.set(index, true);
        }
        residuesChanged = true;
    }

    /**
     * Record that a sequence property has been edited.
     *
     * @param index index of edit
     */
    public void markPropertyEdited(final int index) {
        if (index == -1) {
            consensusAnnotationsChanged = true;
        } else {
            propertyChanges.set(index, true);
        }
        annotationsChanged = true;
    }

    /**
     * Record that an insertion or deletion of total length has changed.
     *
     * @param index index of edit
     */
    public void markGapEdited(final int index) {
        // Unlike markResidueEdited, index -1 is not special here; the caller must pass a real
        // sequence index.
        annotationChanges.set(index, true);
        residuesChanged = true;
    }

    /**
     * If the alignment cannot hold annotations on its consensus sequence then
     * the user has no option but to create a new alignment with an editable consensus.
     *
     * @return true if the consensus sequence is editable
     */
    public boolean confirmConsensusAnnotationsEditable() {
        // The annotation check runs first, so a read-only or non-local document gets its own
        // message rather than this one.
        if (!canEditAnnotations()) {
            return false;
        }
        if (!viewer.isAlignmentMode()) {
            throw new IllegalStateException("Shouldn't call confirmConsensusAnnotationsEditable on non-alignments");
        }
        SequenceAlignmentDocument alignmentDoc1 = viewer.getAlignmentDocument2();
        // Either consensus annotations or general annotation setting is enough; only when both are
        // missing is a copy offered.
        if (!alignmentDoc1.canSetAnnotationsOnConsensus() && !alignmentDoc1.canSetAnnotations()) {
            if (!showNonEditableDialog(
                    "This alignment does not support annotations on its consensus sequence. Would you like to create a copy of the alignment that does allow it?",
                    false, null, alignmentDoc1.canSetAnnotations())) {
                return false;
            } else {
                // Both answers return false: after creating the copy the current alignment is
                // still not editable.
                DocumentUtilities.addGeneratedPluginDocument(SequenceCreation.createEditableAlignment(viewer.getCurrentAlignment()), true);
                return false;
            }
        }
        return true;
    }

    /**
     * Is the document editable?
     *
     * @return true if residues can be edited
     */
    public boolean canEditResidues() {
        return checkEditable(false, false);
    }

    /**
     * Is the document editable?
     *
     * @return true if annotations can be edited
     */
    public boolean canEditAnnotations() {
        return checkEditable(false, true);
    }

    /**
     * If there are any read-only documents (not in local repository) then editing of residues and annotations not supported.
     *
     * @param makeCircular        It is also a requirement that the document is linear
     *                            (can't make alignments circular).
     * @param annotationsOnly     If true, then only annotation edits are allowed.  Not gap/residue changes.
     * @return Indicate whether the document can be edited.
     */
    public boolean checkEditable(final boolean makeCircular, final boolean annotationsOnly) {
        if (!editable) {
            // A reason set through setEditableWithReason takes priority over every document-based
            // check below.
            Dialogs.showMessageDialog(notEditableReason, "Cannot Edit", viewer.panel, Dialogs.DialogIcon.INFORMATION);
            return false;

        } else if (makeCircular && viewer.isAlignment()) {
            Dialogs.showMessageDialog("Making alignments circular is not yet supported.", "Cannot Make Circular",
                    viewer.panel, Dialogs.DialogIcon.INFORMATION);
            return false;

        } else if (!viewer.getDocumentAt(0, false).isInLocalRepository()) {
            Dialogs.showMessageDialog(viewer.getDocumentCount() > 1 ? "These documents must be moved to your local documents before they can be edited" : "This document must be moved to your local documents before it can be edited", "Cannot Edit", viewer.panel, Dialogs.DialogIcon.INFORMATION);
            return false;

        } else if (viewer.isAlignmentList()) {
            return checkDocumentEditable(null, viewer.getCurrentAlignment(), annotationsOnly, true);

        } else if (viewer.isAlignmentMode()) {
            final AnnotatedPluginDocument alignmentDoc = viewer.getDocumentAt(0, false);
            return checkDocumentEditable(alignmentDoc, alignmentDoc.getDocumentOrNull(), annotationsOnly, false);

        } else {
            return checkDocumentsEditable(true, annotationsOnly);
        }
    }

    private boolean checkDocumentEditable(AnnotatedPluginDocument document1, PluginDocument alignmentDoc2, boolean annotationsOnly, boolean isAlignmentList) {
        // A combined alignment-and-sequence document is judged by its inner alignment.
        if (alignmentDoc2 instanceof CombinedAlignmentAndSequenceDocument) {
            alignmentDoc2 = ((CombinedAlignmentAndSequenceDocument) alignmentDoc2).getAlignmentDocument();
        }
        final SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) alignmentDoc2;
        // Annotation-only edits pass when the alignment allows annotations even if its residues
        // are locked.
        if (alignment.isEditable() || annotationsOnly && alignment.canSetAnnotations()) {
            // Hidden reference gaps change column positions, so edits are refused in that view.
            if (viewer.queryControls.isHideGaps()) {
                Dialogs.showMessageDialog("Sorry, but editing is not supported when viewing an aligment with gaps in the reference sequence hidden. Try turning that setting off first under the \"Advanced/Layout\" settings.",
                        "Document is not editable", viewer.canvas, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
            return true;
        }

        final String message = alignment.canSetAnnotations() ?
                "This alignment is not fully editable. Only annotations may be edited on it." :
                "This alignment is not editable.";
        String extra = null;
        // A summary document is a sequence document too, but does not get the hint to switch to
        // the sequence view.
        if (SequenceDocument.class.isAssignableFrom(viewer.getDocumentForEditing(0).getDocumentClass()) &&
                !SummaryDocument.class.isAssignableFrom(viewer.getDocumentForEditing(0).getDocumentClass())) {
            extra = "To edit the sequence instead, select the <b>Sequence View</b> tab.";
        }
        // The message already carries its own closing html tag, and showNonEditableDialog appends
        // another; the dialog still renders.
        if (!showNonEditableDialog(message + "</html>", false, extra, alignment.canSetAnnotations())) {
            return false;
        }
        if (isAlignmentList) {
            DocumentUtilities.addGeneratedPluginDocument(SequenceCreation.createEditableAlignment(viewer.getCurrentAlignment()), true);
        } else {
            DocumentUtilities.addGeneratedDocument(SequenceCreation.createEditableAlignment(document1), true);
        }
        // Returns false after creating the copy as well, because the copy opens as a separate
        // document and this one stays read-only.
        return false;
    }

    /**
     * Builds the HTML prompt; returns true only when the create-copy button was chosen, so closing
     * the dialog counts as cancel.
     */
    private boolean showNonEditableDialog(String message, boolean plural, String extra, boolean canSetAnnotations) {
        final String createActionName = "Create Editable Cop" + (plural ? "ies" : "y");
        final String cancelActionName = "Cancel";
        message = "<html><b>" + message + "</b><br><br>To be able to make " + (canSetAnnotations ? "non-annotation " : "") + "changes to " +
                (plural ? "these documents, editable copies must be created" :
                "this document, an editable copy of it must be created.");
        if (extra != null) {
            message += "<br><br>" + extra;
        }
        final String finalMessage = message + "</html>";
        return createActionName.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{createActionName,
                cancelActionName}, "Non-Editable Document" + (plural ? "s" : ""), viewer.canvas, Dialogs.DialogIcon.INFORMATION), finalMessage));
    }

    /**
     * Sorts every sequence and list document into editable and non-editable. With createCopies
     * set, it offers copies for the non-editable ones and always returns false after offering,
     * because editing continues in the copies.
     */
    private boolean checkDocumentsEditable(final boolean createCopies, final boolean annotationsOnly) {
        final List<AnnotatedPluginDocument> nonEditableSeqDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> editableSeqDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> nonEditableSeqlistDocuments = new ArrayList<AnnotatedPluginDocument>();
        final List<AnnotatedPluginDocument> editableSeqlistDocuments = new ArrayList<AnnotatedPluginDocument>();

        boolean annotationsEditable = true;
        final int count = viewer.getDocumentCount();
        for (int i = 0; i < count; i++) {
            final AnnotatedPluginDocument document = viewer.getDocument(i);
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass())) {
                if (isDocumentEditable(document, annotationsOnly)) {
                    editableSeqDocuments.add(document);
                } else {
                    nonEditableSeqDocuments.add(document);
                }

                // Tracks whether annotation edits at least are possible for every document, which
                // chooses the dialog wording below.
                if (!annotationsOnly && !isDocumentEditable(document, true)) {
                    annotationsEditable = false;
                }
            } else if (SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                if (isSequenceListEditable(document, annotationsOnly)) {
                    editableSeqlistDocuments.add(document);
                } else {
                    nonEditableSeqlistDocuments.add(document);
                }
                // annotationsEditable ends false if any document cannot take annotation edits
                // either.
                if (!annotationsOnly && !isSequenceListEditable(document, true)) {
                    annotationsEditable = false;
                }
            }
        }
        final int nonEditableCount = nonEditableSeqDocuments.size() + nonEditableSeqlistDocuments.size();
        if (nonEditableCount == 0) {
            return true;
        } else if (!createCopies) {
            return false;
        }
        final String message;
        boolean plural = false;
        // The wording depends on how many documents fail; with 3 documents of which 2 fail the
        // message reads "2 of these documents are not ...".
        if (count == 1) {
            message = annotationsEditable ? "This document is not fully editable. Only annotations may be edited on it." :
                    "This document is not editable.";
        } else if (nonEditableCount == 1) {
            message = annotationsEditable ? "One of these documents is not fully editable. Only annotations may be edited on it." :
                    "One of these documents is not editable.";
        } else {
            if (nonEditableCount == count) {
                plural = true;
                message = annotationsEditable ? "These documents are not fully editable. Only annotations may be edited in them." :
                        "These documents are not editable.";
            } else {
                plural = nonEditableCount > 1;
                message = nonEditableCount +
                        " of these documents are not " +
                        (annotationsEditable ? "fully editable. Only annotations may be edited in them." : "editable.");
            }
        }
        if (!showNonEditableDialog(message, plural, null, annotationsEditable)) {
            return false;
        }

        List<AnnotatedPluginDocument> newEditableDocs = new ArrayList<AnnotatedPluginDocument>();

        for (AnnotatedPluginDocument doc : nonEditableSeqDocuments) {
            final AnnotatedPluginDocument newDoc = SequenceCreation.createEditableSequence(doc);
            newEditableDocs.add(newDoc);
            // Carries unsaved edits from the viewer onto each new copy so that creating copies
            // does not lose work.
            applyEditsToCopy(doc, newDoc);
        }

        for (AnnotatedPluginDocument doc : nonEditableSeqlistDocuments) {
            final AnnotatedPluginDocument newDoc = SequenceCreation.createEditableSequenceList(doc);
            newEditableDocs.add(newDoc);
            applyEditsToCopy(doc, newDoc);
        }
        // Documents that were already editable are passed here so they are replaced in the view
        // together with the new copies.
        List<AnnotatedPluginDocument> docsToRemove = new ArrayList<AnnotatedPluginDocument>();
        docsToRemove.addAll(editableSeqDocuments);
        docsToRemove.addAll(editableSeqlistDocuments);
        DocumentUtilities.addGeneratedDocuments(newEditableDocs, true, docsToRemove);
        return false;
    }

    private void applyEditsToCopy(AnnotatedPluginDocument doc, AnnotatedPluginDocument newDoc) {
        // Every sequence index shown from this document is copied across; a list document can
        // cover several indexes.
        if (hasUnsavedChanges()) {
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                if (viewer.getDocumentAt(i, false) == doc) {
                    applyUnsavedChanges(newDoc, i);
                }
            }
        }
    }

    private boolean isDocumentEditable(final AnnotatedPluginDocument document, final boolean allowAnnotations) {
        return isEditableDocumentClass(document.getDocumentClass(), allowAnnotations);
    }

    private boolean isEditableDocumentClass(final Class<? extends PluginDocument> documentClass, final boolean allowAnnotations) {
        return EditableSequenceDocument.class.isAssignableFrom(documentClass) ||
                allowAnnotations && SequenceDocumentWithEditableAnnotations.class.isAssignableFrom(documentClass);
    }

    private boolean isSequenceListEditable(final AnnotatedPluginDocument document, boolean allowAnnotations) {
        // When the document cannot be loaded the list counts as not editable.
        final SequenceListDocument sequenceList = (SequenceListDocument) document.getDocumentOrNull();

        if (sequenceList == null) {
            return false;
        }

        // An extended editable list can replace member sequences itself, so the members' own
        // classes do not matter.
        if (sequenceList instanceof ExtendedEditableSequenceListDocument) {
            return true;
        }

        // Only members of the kind being shown are checked; an empty list counts as editable.
        final List<? extends SequenceDocument> sequences = viewer.isNucleotide() ? sequenceList.getNucleotideSequences() : sequenceList.getAminoAcidSequences();

        for (SequenceDocument document1 : sequences) {
            if (!isEditableDocumentClass(document1.getClass(), allowAnnotations)) {
                return false;
            }
        }

        return true;
    }

    private boolean isAlignmentEditable() {
        if (viewer.isAlignmentMode()) {
            // Outside alignment mode the document checks run without creating copies or showing a
            // dialog.
            return viewer.getCurrentAlignment().isEditable();
        }
        return checkDocumentsEditable(false, false);
    }

    /**
     * Save edits to the document.
     */
    public void saveChanges() {
        // The ignore-end-gaps setting is stored as a per-document preference, not in the document,
        // so it is saved even when nothing else changed.
        if (ignoreEndGapsChanged) {
            SequenceViewerController.getPerDocumentPreferences(viewer.getDocumentAt(0, true).getURN()).putBoolean("ignoreEndGaps", freeEndGaps);
            ignoreEndGapsChanged = false;
            viewer.updater.update();
        }
        // A default alignment stores its reference index in the document itself later in this
        // method, so the separate reference save is skipped.
        if (needsSave() && !isDefaultAlignment()) {
            viewer.contigReference.saveReference();
            viewer.updater.update();
        }

        if (!residuesChanged && !annotationsChanged && !needsSave()) {
            return;
        }

        // Pending edits in the sequence store must be written out before its contents are read
        // below.
        viewer.sequenceStore.flush();

        // We need to rewrite every record if the document has changed elsewhere.
        final boolean rewriteAll = !viewer.isRevisionCurrent() && isAlignmentEditable();
        if (rewriteAll) {
            Logs.info("Saving all properties to all sequences because the document has changed elsewhere.");
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                residuesChanged = true;
                annotationsChanged = true;
                //set every residue / annotation / property as being changed
                residueChanges.set(i, true);
                annotationChanges.set(i, true);
                propertyChanges.set(i, true);
            }
            consensusAnnotationsChanged = true;
        }

        if (viewer.isAlignmentMode()) {
            final AnnotatedPluginDocument alignmentDoc = viewer.getDocumentAt(0, false);

            // sanity checks
            final SequenceAlignmentDocument alignment = viewer.getCurrentAlignment();
            // These checks catch edits that the UI should already have blocked; buildErrorMessage
            // adds the edit history to help trace them.
            if (!alignment.isEditable() && residuesChanged) {
                throw new IllegalStateException(buildErrorMessage("should not have been able to make changes to a non editable alignment."));
            } else if (!alignment.canSetAnnotations() && annotationsChanged) {
                throw new IllegalStateException(buildErrorMessage("should not have been able to make annotation changes to a non editable-annotations alignment."));
            } else if ((residuesChanged || annotationsChanged) && viewer.gapFilter.isActive()) {
                throw new IllegalStateException(buildErrorMessage("should not have been able to make changes to a compact query centric view."));
            }

            boolean applyChangesToOriginals = false;
            boolean confirmApplyChangesToOriginals = true;
            if (suppressDialogs) {
                // If true, original sequences will be modified without asking user for confirmation
                applyChangesToOriginals = true;
                confirmApplyChangesToOriginals = false;
            }

            if (rewriteAll) {
                // Remove all sequences from the alignment in preparation for rewriting the sequences
                for (int oldSequenceIndex = alignment.getNumberOfSequences() - 1; oldSequenceIndex >= 0; oldSequenceIndex--) {
                    alignment.removeSequence(oldSequenceIndex);
                }
            }

            // Added or removed sequences
            final int originalCount = viewer.getOriginalCount();
            // The document now has fewer sequences than the viewer started with, either from the
            // rewrite above or from sequences added during editing; the missing ones are appended.
            if (alignment.getNumberOfSequences() < originalCount) {
                int[] displayIndexToOriginalIndex = new int[originalCount];
                for (int i = 0; i < originalCount; i++) {
                    // Inverse of toDisplayIndex: entry d holds the original index shown at display
                    // position d.
                    displayIndexToOriginalIndex[viewer.toDisplayIndex(i)] = i;
                }

                // Added sequences, add these to the end of the original sequence list
                //newSequenceNum is the new index we will set this new sequence for in the alignment document
                for (int newSequenceNum = alignment.getNumberOfSequences(); newSequenceNum < originalCount; newSequenceNum++) {
                    //the sequenceIndex is the index in the original sequence
                    final int sequenceIndex = displayIndexToOriginalIndex[newSequenceNum];

                    // An index at or past the current sequence count has since been deleted; a
                    // placeholder of gapOffset residues fills the slot and is removed after the
                    // reorder below.
                    boolean needNewSequence = sequenceIndex >= viewer.getSequenceCount();

                    final SequenceDocument sequence;
                    if (needNewSequence) {
                        final CharSequence residueSequence = CharSequenceUtilities.repeatedCharSequence("A", viewer.getGapOffset());
                        sequence = SequenceCreation.createSequence(viewer.isAminoAcid(), "x", residueSequence, Collections.<SequenceAnnotation>emptyList(), null, null);
                    } else {
                        sequence = viewer.getSequence(sequenceIndex);
                    }


                    alignment.addSequence(sequence);
                    //as we have created a new sequence in the alignment document above,
                    // we need to set the reference to the document
                    if (!needNewSequence) {
                        // A re-added real sequence gets its reference back and is marked fully
                        // changed so the loop below writes its contents.
                        alignment.setReferencedDocument(newSequenceNum, viewer.getReferencedDocument(sequenceIndex));
                        //we need to now mark this sequence as having annotation and residue changes
                        residueChanges.set(sequenceIndex, true);
                        propertyChanges.set(sequenceIndex, true);
                        annotationChanges.set(sequenceIndex, true);
                        residuesChanged = true;
                        annotationsChanged = true;
                    }
                }
            }

            // Look to see if we want to apply edits to original sequences. This is only relevant if we have referenced
            // documents (non-null)
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                //confirm we have edits made to this sequence
                if (hasEditsAt(i)) {
                    //check to see if this document is a nucleotide graph
                    NucleotideGraph chromat = viewer.sequenceMetadata.getGraph(i);
                    // index of the sequence in the alignment document
                    int displayIndex = viewer.toDisplayIndex(i);
                    //check to see if the type of document is a Nucleotide Graph
                    boolean checkNucleotideGraphOriginator = chromat != null && chromat.hasChromatogramPositionsForResidues();
                    AnnotatedPluginDocument referencedDoc = alignment.getReferencedDocument(displayIndex);
                    if ((propertyChanges.isSet(i) || residueChanges.isSet(i)) && confirmApplyChangesToOriginals &&
                            referencedDoc != null) {
                        PluginDocument referencedDocument = referencedDoc.getDocumentOrNull();
                        if (referencedDocument instanceof SequenceListDocument) {
                            // A reference into a list document points at one member; an index out
                            // of range gives null, which fails the check below.
                            int indexInSequenceDocument = alignment.getReferencedSequence(displayIndex).getIndexInSequenceListDocument();
                            referencedDocument = getSequenceAt((SequenceListDocument) referencedDocument, indexInSequenceDocument);
                        }
                        // We can only apply changes to documents that are editable sequences,
                        // and to editable nucleotide graph documents when the sequence has a chromatogram
                        if (referencedDocument instanceof EditableSequenceDocument &&
                                !(referencedDocument instanceof CombinedAlignmentAndSequenceDocument) &&
                                (!checkNucleotideGraphOriginator ||
                                        referencedDocument instanceof EditableNucleotideGraphSequenceDocument)) {
                            //present dialog
                            final String message = "Do you wish to apply changes to the original sequences?\n\n" +
                                    "If you choose no, this alignment will permanently discard references to the " +
                                    "original sequences and you will no longer be able to apply changes to the originals.";
                            final Window window = FocusManager.getCurrentManager().getActiveWindow();
                            final Object response = Dialogs.showDialogWithRememberMyPreference(
                                    new Dialogs.DialogOptions(
                                            Dialogs.YES_NO_CANCEL,
                                            "Apply Changes to Originals?", window, Dialogs.DialogIcon.INFORMATION),
                                    message, "applyChangesToOriginalSequences", "Remember My Preference");

                            //if they cancelled
                            if (response.equals(Dialogs.CANCEL)) {
                                // Cancel stops the save with all edit flags still set, so nothing
                                // is lost.
                                return;
                            }
                            //if they chose not to apply changes to original sequences
                            else if (response.equals(Dialogs.NO)) {
                                applyChangesToOriginals = false;
                            } else {
                                applyChangesToOriginals = true;
                            }
                            confirmApplyChangesToOriginals = false;
                        }
                    }
                }
            }

            final boolean alignmentEditable = alignment.isEditable();
            for (int seqIndex = 0; seqIndex < viewer.getSequenceCount(); seqIndex++) {
                if (hasEditsAt(seqIndex)) {
                    // A sequence with only property edits changes names or annotations and no
                    // residues, so a non-editable alignment may still take it.
                    final boolean annotationOnly = !(residueChanges.isSet(seqIndex) || annotationChanges.isSet(seqIndex));

                    // invariant: annotationOnly || alignmentEditable
                    if (!annotationOnly && !alignmentEditable) {
                        throw new IllegalStateException("Should not have been able to make non-annotation changes to non-editable alignment");
                    }

                    final List<SequenceAnnotation> annotations = viewer.annotationManager.getAnnotations(seqIndex, false);
                    final CharSequence string = viewer.sequenceStore.getCharSequence(seqIndex);
                    final NucleotideGraph newGraph = viewer.sequenceMetadata.getGraph(seqIndex);

                    final int displayIndex = viewer.toDisplayIndex(seqIndex);

                    // When rewriting everything, the sequences were removed, so their references
                    // must be set again.
                    if (rewriteAll) {
                        alignment.setReferencedDocument(displayIndex, viewer.getReferencedDocument(seqIndex));
                    }

                    final AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(displayIndex);

                    // The original is saved only when residues changed, a reference exists, the
                    // user agreed and the name change applied.
                    final boolean saveOriginalSequence = !annotationOnly &&
                            (referencedDocument != null) &&
                            applyChangesToOriginals &&
                            viewer.sequenceNames.applyChanges(referencedDocument, seqIndex);
                    if (saveOriginalSequence) {
                        referencedDocument.save();
                    }
                    if (alignmentEditable) {
                        alignment.updateSequence(displayIndex, string, annotations, newGraph, applyChangesToOriginals);
                    } else {
                        alignment.setAnnotations(displayIndex, annotations, applyChangesToOriginals);
                    }
                    // The viewer is pointed at the alignment's new copy so later edits start from
                    // what was saved.
                    viewer.setSequence(seqIndex, alignment.getSequence(displayIndex));
                    if (alignmentEditable) {
                        String name = viewer.sequenceNames.getNewName(seqIndex);
                        // After a rewrite every name must be set again; otherwise only a changed
                        // name is written.
                        if (rewriteAll && name == null) {
                            name = viewer.sequenceNames.getName(seqIndex);
                        }
                        if (name != null) {
                            alignment.setSequenceName(displayIndex, name, applyChangesToOriginals);
                        }
                        if (viewer.pairedReads.hasAnyPairedReads()) {
                            final int m = viewer.pairedReads.getMateIndex(seqIndex);
                            // A mate index of -1 means no mate; other mate indexes are turned into
                            // display order like the sequence itself.
                            alignment.setMates(displayIndex, m >= 0 ? viewer.toDisplayIndex(m) : -1, viewer.pairedReads.getMateExpectedDistance(seqIndex));
                        }
                    }
                }

                // Runs inside the per-sequence loop and clears its flag below, so the consensus
                // annotations are written on the first pass only.
                if (consensusAnnotationsChanged) {
                    if (!alignment.canSetAnnotationsOnConsensus() && !alignment.canSetAnnotations()) {
                        throw new IllegalStateException("Should not have been able to modify annotations on alignment with uneditable consensus");
                    }

                    final List<AnnotationRecord2> consensusRecords = viewer.annotationManager.getAnnotationRecords(-1, false);
                    final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(consensusRecords.size());
                    for (AnnotationRecord2 annotationRecord2 : consensusRecords) {
                        annotations.add(annotationRecord2.getAnnotation());
                    }
                    if (alignment.canSetAnnotationsOnConsensus()) {
                        alignment.setAnnotationsOnConsensus(annotations);
                    } else {
                        // Index -1 targets the consensus when only general annotation setting is
                        // supported.
                        alignment.setAnnotations(-1, annotations, false);
                    }
                }
                consensusAnnotationsChanged = false;
                propertyChanges.set(seqIndex, false);
                residueChanges.set(seqIndex, false);
                annotationChanges.set(seqIndex, false);
            }

            // Reordering must come before the trailing removals, since those delete by index past
            // the current count.
            final int[] displayOrder = viewer.getDisplayOrder();
            int numOriginalSequences = viewer.getOriginalCount();
            if (displayOrder != null) {
                alignment.reorderSequences(displayOrder);
            }

            // Removes from the end so the earlier indexes stay valid; this also drops the
            // placeholders added above.
            for (int i = numOriginalSequences - 1; i >= viewer.getSequenceCount(); i--) {
                alignment.removeSequence(i);
            }

            if (alignment instanceof DefaultAlignmentDocument) {
                final DefaultAlignmentDocument defaultAlignment = (DefaultAlignmentDocument) alignment;
                defaultAlignment.setFreeEndGapAlignment(freeEndGaps);
                // A default alignment records the contig reference inside the document, which is
                // why the earlier separate reference save skips it.
                defaultAlignment.setContigReferenceSequenceIndex(viewer.contigReference.getReferenceIndex());
                viewer.contigReference.markSaved();
            }
            alignmentDoc.saveDocument();
            viewer.repaintAll();
        } else {
            // Save each changed sequence and annotation in the list separately

            DelayDialog.executeTask("Saving ...", new Runnable() {
                public void run() {
                    saveSequences();
                }
            });
        }
        // The order matters: edit flags and history are cleared before documents are reloaded, and
        // the selection is copied before restoreEditorState resets it.
        viewer.indexMap.reset();
        resetEditState();
        clearEditState();
        viewer.reloadAfterSave();

        if (viewer.isAlignmentMode()) {
            viewer.refreshAlignmentAfterSave();
        }
        viewer.updateAfterSave();
        viewer.controls.documentSaved();

        // Restore the selection and edit state after the save - which reloads the documents.
        final SequenceViewerSelectionState selectionState = viewer.selectionModel.copySelectionState();
        restoreEditorState();
        viewer.selectionModel.setSelectionState(selectionState);
        viewer.updater.update();
    }

    /**
     * Returns null for an index outside the list so callers fall through to their type checks.
     */
    private PluginDocument getSequenceAt(SequenceListDocument referencedDoc, int indexInSequenceDocument) {
        List<? extends SequenceDocument> sequences;
        if (viewer.isNucleotide()) {
            sequences = referencedDoc.getNucleotideSequences();
        } else {
            sequences = referencedDoc.getAminoAcidSequences();
        }
        if ((indexInSequenceDocument < 0) || (indexInSequenceDocument >= sequences.size())) {
            return null;
        }
        return sequences.get(indexInSequenceDocument);
    }

    /**
     * Writes each changed sequence back to its own document; list documents are collected so each
     * is saved once, after the reordering below.
     */
    private void saveSequences() {
        //set of sequence list documents that have changed and will need a save called on them
        final Set<AnnotatedPluginDocument> changedListDocuments = new LinkedHashSet<AnnotatedPluginDocument>();
        //this loop will loop through every document to ensure all the changes are applied to the documents
        for (int index = 0; index < viewer.getSequenceCount(); index++) {
            // Annotation-only flags are not checked here, so a pure annotation change does not
            // cause a rewrite on this path.
            if (residueChanges.isSet(index) || propertyChanges.isSet(index)) {
                final AnnotatedPluginDocument document = viewer.getDocumentAt(index, false);
                applyUnsavedChanges(document, index);
                if (viewer.isSequenceList(index)) {
                    changedListDocuments.add(document);
                }
            }
        }
        // Apply reordering and removal of sequences to a single sequence list document
        prepareSequenceListDocuments(changedListDocuments);

        // Save all the changes
        for (final AnnotatedPluginDocument document : changedListDocuments) {
            document.saveDocument();
        }
        //this should now update all the required visuals of the changes that have occurred on the documents
        for (int index = 0; index < viewer.getSequenceCount(); index++) {
            if (residueChanges.isSet(index) || propertyChanges.isSet(index)) {
                final PluginDocument pluginDocument = viewer.getDocumentAt(index, false).getDocumentOrNull();
                if (pluginDocument != null) {
                    SequenceDocument sequenceDocument;
                    if (pluginDocument instanceof SequenceListDocument) {
                        final SequenceListDocument contig = (SequenceListDocument) pluginDocument;
                        if (viewer.isNucleotide()) {
                            // getSequenceGroup gives the member position inside the list document
                            // for the viewer index.
                            sequenceDocument = contig.getNucleotideSequences().get(viewer.getSequenceGroup(index));
                        } else if (viewer.isAminoAcid()) {
                            sequenceDocument = contig.getAminoAcidSequences().get(viewer.getSequenceGroup(index));
                        } else {
                            sequenceDocument = (SequenceDocument) pluginDocument;
                        }
                    } else {
                        sequenceDocument = (SequenceDocument) pluginDocument;
                    }
                    if (sequenceDocument != null) {
                        viewer.setSequence(index, sequenceDocument);
                    }
                }
                // Both flags are cleared here and resetEditState runs afterwards, so the next save
                // starts clean.
                residueChanges.set(index, false);
                propertyChanges.set(index, false);
            }
        }
    }

    /**
     * Applies the viewer's reordering and deletions to a single editable list document, then makes
     * the viewer's source indexes the identity, since saved order now matches shown order.
     */
    private void prepareSequenceListDocuments(final Set<AnnotatedPluginDocument> changedListDocuments) {
        //get the document in question that we want to make the document specific changes to
        if (viewer.isSingleSequenceList()) {
            AnnotatedPluginDocument annotatedDocument = viewer.getDocumentAt(0, false);
            final PluginDocument document = annotatedDocument.getDocumentOrNull();
            if (document instanceof EditableSequenceListDocument) {
                final EditableSequenceListDocument sequenceListDoc = (EditableSequenceListDocument) document;
                int[] displayOrder = viewer.getDisplayOrder();
                final int numOriginalSequences = viewer.getOriginalCount();
                if (viewer.isNucleotide()) {
                    if (displayOrder != null) {
                        sequenceListDoc.reorderNucleotideSequences(displayOrder);
                    }

                    // Deletes from the end down to the current count so indexes still to be
                    // deleted do not shift.
                    for (int i = numOriginalSequences - 1; i >= viewer.getSequenceCount(); i--) {
                        sequenceListDoc.removeNucleotideSequence(i);
                    }
                } else {
                    if (displayOrder != null) {
                        sequenceListDoc.reorderAminoAcidSequences(displayOrder);
                    }

                    for (int i = numOriginalSequences - 1; i >= viewer.getSequenceCount(); i--) {
                        sequenceListDoc.removeAminoAcidSequence(i);
                    }
                }

                final int[] originalIndices = new int[viewer.getSequenceCount()];
                for (int i = 0; i < viewer.getSequenceCount(); i++) {
                    originalIndices[i] = i;
                }
                viewer.setSourceIndices(originalIndices);
                changedListDocuments.add(annotatedDocument);
            }
        }
    }

    /**
     * Update the specified original source document with any unsaved changes
     * to the specified sequence full index.
     *
     * @param ad    Original source document
     * @param index Full index of sequence to update
     */
    public void applyUnsavedChanges(final AnnotatedPluginDocument ad, final int index) {
        if (viewer.isAlignmentMode()) {
            throw new IllegalStateException("applyUnsavedChangesToDocument may not be called on alignments");
        }

        final PluginDocument originalDoc = ad.getDocumentOrNull();

        ExtendedEditableSequenceListDocument sequenceList = null;
        boolean isContigOrSequenceListOrAlignment = false;

        if (originalDoc instanceof ExtendedEditableSequenceListDocument) {
            sequenceList = (ExtendedEditableSequenceListDocument) originalDoc;
        }

        PluginDocument seqDoc = originalDoc;
        if (originalDoc instanceof SequenceListDocument) {
            isContigOrSequenceListOrAlignment = true;
            SequenceListDocument contig = (SequenceListDocument) originalDoc;
            if (viewer.isNucleotide()) {
                seqDoc = contig.getNucleotideSequences().get(viewer.getSequenceGroup(index));
            }
            if (viewer.isAminoAcid()) {
                seqDoc = contig.getAminoAcidSequences().get(viewer.getSequenceGroup(index));
            }
            // An extended editable list can replace a locked member with an editable copy, so the
            // member's own editability is only required when no such list exists.
            if (sequenceList == null) {
                checkSequenceEditable(seqDoc, index);
            }
        } else {
            checkSequenceEditable(seqDoc, index);
        }

        final List<SequenceAnnotation> annotations = viewer.annotationManager.getAnnotations(index, false);
        final boolean circularity = viewer.visibilityModel.isCircular(index);
        final String name = viewer.sequenceNames.getNewName(index);

        final SequenceCharSequence residues = viewer.sequenceStore.getResidues(index);

        // An immutable sequence with nothing else to store is swapped in whole from the store's
        // residues; this requires an extended list as the owner.
        if (seqDoc instanceof ImmutableSequence && annotations.isEmpty() && !circularity && name == null) {
            replaceSequenceInDocument(index, sequenceList, (SequenceDocument) residues);
            return;
        }

        // A member that cannot take this kind of edit is replaced by an editable copy; that also
        // needs an extended list.
        if (!(seqDoc instanceof SequenceDocumentWithEditableAnnotations) || (isSequenceEdited(index) && !(seqDoc instanceof EditableSequenceDocument))) {
            seqDoc = SequenceUtilities.createSequenceCopyEditable((SequenceDocument) seqDoc);
            replaceSequenceInDocument(index, sequenceList, (SequenceDocument) seqDoc);
        }
        // Annotation-only sequences get just their annotations; all other fields require a fully
        // editable sequence.
        if (!(seqDoc instanceof EditableSequenceDocument)) {
            ((SequenceDocumentWithEditableAnnotations) seqDoc).setAnnotations(annotations);
        } else {
            final EditableSequenceDocument document = (EditableSequenceDocument) seqDoc;
            document.setCircular(circularity);

            if (isContigOrSequenceListOrAlignment && TestGeneious.isRunningTest()) {
                Logs.temp("Save to " + ad.getName() + " for index=" + index + "/" + viewer.getSequenceGroup(index) +
                        " was=" + document.getSequenceString() + " now=" + residues);
            }
            if (seqDoc instanceof EditableNucleotideGraphSequenceDocument) {
                final EditableNucleotideGraphSequenceDocument cat = (EditableNucleotideGraphSequenceDocument) seqDoc;
                NucleotideGraph newGraph = viewer.sequenceMetadata.getGraph(index);
                // With no stored graph, the residue sequence itself may carry one, which keeps
                // chromatogram data on save.
                if (newGraph == null) {
                    if (residues instanceof NucleotideGraph) {
                        newGraph = (NucleotideGraph) residues;
                    }
                }
                cat.setSequenceAndAnnotationsAndGraph(residues, annotations, newGraph);
            } else {
                document.setSequenceAndAnnotations(residues, annotations);
            }

            viewer.sequenceNames.applyChanges(ad, index);
            if (name != null) {
                if (seqDoc instanceof Renamable) {
                    ((Renamable) seqDoc).setName(name);
                }
                // A document rename applies only to single sequences; members of lists and
                // alignments keep their document name.
                if (!viewer.isSequenceList(index) && !viewer.isAlignment()) {
                    ad.setName(name);
                }
            }
        }
        if (!viewer.isSequenceList(index)) {
            ad.saveDocument();
        }
    }

    /**
     * Throws when edits reached a sequence that cannot take them; with no residue or annotation
     * flags, one that allows annotations only is enough.
     */
    private void checkSequenceEditable(PluginDocument seqDoc, int index) {
        if (!(seqDoc instanceof SequenceDocumentWithEditableAnnotations)) {
            throw new IllegalStateException("should not have been able to make changes to a non editable sequence.");
        } else if (isSequenceEdited(index) && !(seqDoc instanceof EditableSequenceDocument)) {
            throw new IllegalStateException("should not have been able to make changes to a non editable sequence.");
        }
    }

    private boolean isSequenceEdited(int index) {
        return residueChanges.isSet(index) || annotationChanges.isSet(index);
    }

    private void replaceSequenceInDocument(final int index, final ExtendedEditableSequenceListDocument doc, final SequenceDocument seq) {
        if (viewer.isNucleotide()) {
            doc.replaceNucleotideSequence(viewer.getSequenceGroup(index), (NucleotideSequenceDocument) seq);
        } else {
            doc.replaceAminoAcidSequence(viewer.getSequenceGroup(index), (AminoAcidSequenceDocument) seq);
        }
    }

    /**
     * Once the document is saved, we can discard all of the edit records.
     */
    private void clearEditState() {
        // History index -1 means empty; the next recordEdit starts again from an initial-state
        // entry.
        editHistory.clear();
        historyIndex = -1;
    }

    private void showCannotDeleteGenerated(AnnotationRecord2 lastAnnotation) {
        SequenceAnnotationGenerator generator = viewer.annotationModel.getGenerator(lastAnnotation.getGeneratorId());
        Dialogs.showMessageDialog(
                "Cannot delete annotation because it has been automatically generated.\n\nEither turn off '" + generator.getNameInSequenceViewer() + "' or click 'Apply' in the '" + generator.getNameInSequenceViewer() + "' options first.");
    }

    public void setEditableWithReason(boolean editable, String reason) {
        this.editable = editable;
        this.notEditableReason = reason;
    }

    /**
     * Return true if an undo is in progress.
     *
     * @return true if undoing
     */
    public boolean isUndoing() {
        return undoing;
    }

    public static enum DeleteAnnotationAction {
        DeleteAnnotationOnly,
        DeleteAnnotationAndBases,
        AskUser
    }

    static class PendingResults {
        public final List<URN> urns;
        private final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
        public final boolean showResults;

        public PendingResults(List<URN> urns, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean showResults) {
            this.showResults = showResults;
            this.urns = urns;
            this.results = results;
        }
    }

    /**
     * Static and shared by all viewers: generator results waiting for a viewer on their documents
     * to open; processPendingResults removes them once applied.
     */
    static List<PendingResults> pendingResults = new ArrayList<PendingResults>();


    /**
     * Show generator results in the sequence viewer displaying the specified documents, or
     * offer to show them when no such viewer is open.
     *
     * @param urns        Documents the results belong to
     * @param results     Results, one per sequence
     * @param showResults Whether to select the results
     */
    public static void selectGeneratorResults(final List<URN> urns, final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, final boolean showResults) {
        SequenceViewerController foundController = null;
        // we need to check all sequence viewers for the document we want to select
        for (final SequenceViewerController candidate : SequenceViewerController.instances) {
            foundController = candidate;
            if (candidate.getContigUrns().size() != urns.size()) {
                foundController = null;
                continue;
            }

            for (final URN urn : urns) {
                if (!candidate.getContigUrns().contains(urn)) {
                    foundController = null;
                    break;
                }
            }
            if (foundController != null) {
                break; // Found it!
            }
        }

        if (foundController != null) {
            // Results hold one entry per sequence, so a changed count cannot be lined up and they
            // are dropped.
            if (results.size() != foundController.getSequenceCount()) {
                Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress");
                return;
            }
            final Window windowForComponent = SwingUtilities.windowForComponent(foundController.canvas);
            // A viewer not in a window cannot show the results, so it is treated as not found.
            if (windowForComponent != null) {
                foundController.editingModel.applyGeneratorResults(results, showResults);
                windowForComponent.toFront();
                return;
            }
        }

        // With no matching viewer, a background thread offers to open the document or discard the
        // results.
        Thread thread = new EditDialogContext(
                "Try to select annotation generator results", urns, results, showResults);
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    public void processPendingResults() {
        final List<URN> contigUrns = viewer.getContigUrns();
        // Iterates a copy because matching entries are removed from the shared list inside the
        // loop.
        final List<PendingResults> copy = new ArrayList<PendingResults>();
        copy.addAll(pendingResults);

        for (PendingResults candidate : copy) {
            if (contigUrns.size() != candidate.urns.size()) {
                continue;
            }

            boolean same = true;

            for (final URN urn : candidate.urns) {
                if (!contigUrns.contains(urn)) {
                    same = false;
                }
            }

            if (same) {
                // A match is removed even when its size no longer fits, so the message is shown
                // only once.
                if (candidate.results.size() != viewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress");
                } else {
                    applyGeneratorResults(candidate.results, candidate.showResults);
                }
                pendingResults.remove(candidate);
            }
        }
    }

    public static enum DeleteSequences {AllSelected, SpecifiedSequence, None}


    /**
     * Decides what a delete key or menu would remove. -1 means the consensus and gives None; -2,
     * used by canDeleteSequences and the key handlers, asks only whether fully selected sequences
     * may go.
     */
    public DeleteSequences getDeleteSequencesOption(int contigIndex) {
        if (!isSequenceDeletionAllowed()) {
            return DeleteSequences.None;
        }
        // can't delete consensus sequence or non-editable list
        if (viewer.isAlignment()) {
            if (contigIndex == -1) {
                return DeleteSequences.None;
            }
        } else if (!viewer.isEditableSingleList()) {
            return DeleteSequences.None;
        }

        SelectionController selModel = viewer.selectionModel;
        if (selModel.isSequenceSelected(-1)) {
            return DeleteSequences.None;  // Can't allow deleting consensus sequence
        }

        boolean deleteSelectedSequence = selModel.hasFullSequenceSelection(contigIndex);
        int fullySelectedCount = selModel.getFullySelectedSequenceCount();

        int nonSelectedSequenceCount = viewer.getSequenceCount() - fullySelectedCount;

        if (viewer.isAlignment()) {
            // An alignment must keep at least 2 sequences after deletion; a list needs 1.
            if (nonSelectedSequenceCount < 2) {
                return DeleteSequences.None;
            }
        } else if (nonSelectedSequenceCount < 1) {
            return DeleteSequences.None;
        }

        if (contigIndex >= 0) {
            // Several fully selected sequences, including this one, are deleted together;
            // otherwise just the given one.
            if (deleteSelectedSequence && fullySelectedCount > 1 && selModel.isSelectionFullSequences()) {
                return DeleteSequences.AllSelected;
            } else if (viewer.getSequenceCount() > 1) {
                return DeleteSequences.SpecifiedSequence;
            }
        } else {
            if (selModel.isSelectionFullSequences() && fullySelectedCount > 0) {
                return DeleteSequences.AllSelected;
            }
        }

        return DeleteSequences.None;
    }

    public boolean canDeleteSequences() {
        return getDeleteSequencesOption(-2) != DeleteSequences.None;
    }

    private boolean isSequenceDeletionAllowed() {
        if (!viewer.stats.allowsEditing()) {
            return false;
        } else if (viewer.isEditableSingleList()) {
            return true;
        } else if (!viewer.isAlignment() || !viewer.isAlignmentMode()) {
            return false;
        } else if (!viewer.getAlignmentDocument2().canAddAndRemoveSequences()) {
            return false;
        }
        return true;
    }

    public boolean deleteSequences(int contigIndex) {
        if (!isSequenceDeletionAllowed()) {
            return false;
        } else if (!canEditResidues()) {
            return false;
        }

        DeleteSequences deleteSequencesOption = getDeleteSequencesOption(contigIndex);

        if (deleteSequencesOption == DeleteSequences.AllSelected) {
            // -1 tells the deletion edit to remove every selected sequence.
            contigIndex = -1;
        }

        if (deleteSequencesOption != DeleteSequences.None) {
            applyEdit(new DeleteSequencesEdit(contigIndex));
            viewer.repaintAll();
            return true;
        }
        return false;
    }

    /**
     * Handle the delete key being pressed.
     *
     * @param ctrlDown Mimics the ALT keyboard modifier
     */
    public void handleDelete(final boolean ctrlDown, final boolean firstTime) {
        // Delete is tried as annotation removal first, then sequence removal, then residue
        // deletion; the first that handles it ends the call.
        if (viewer.viewRefresher.isRecalculating()) {
            return;  // Rendering and selection out of sync as alignment spacing being recalculated.
        }

        // first try deleting an annotation
        if (deleteAnnotation(isEditModeOn() ? DeleteAnnotationAction.AskUser : DeleteAnnotationAction.DeleteAnnotationOnly)) {
            return;
        }
        if (!canEditResidues()) {
            return;
        }
        if (deleteSequences(-2)) {
            return;
        }
        if (!requireEditMode("delete " + viewer.getSequenceUnits())) {
            return;
        }
        if (firstTime) {
            if (showDeletionTip(ctrlDown, "delete")) {
                return;
            }
        }
        if (isConsensusNoticeNeeded()) {
            return;
        }
        if (!clearSelection(ctrlDown)) {
            boolean validSelect = false;
            for (SelectedRegion region : viewer.selectionModel.getSelectedRegions()) {
                // At least one region must start before gapOffset, the sequence length, or there
                // is nothing to the right to delete.
                if (region.getSelectedResidues().getMin() < viewer.getGapOffset()) {
                    validSelect = true;
                }
            }
            if (!validSelect) {
                return;   // Nothing deleted so ignore
            }
            applyEdit(new DeleteText(ctrlDown));
        }
        viewer.repaintAll();
    }


    private static boolean deletionTipShown = false;

    /**
     * Returns true only when the user cancels the tip, which also cancels the delete. Shown once
     * per run of the application, since the flag is static.
     */
    private boolean showDeletionTip(boolean ctrlDown, String keyName) {
        if (ctrlDown) {
            return false;  // no need to show it since the modifier is already held down
        }
        if (!viewer.isAlignment()) {
            return false;   // Cut or delete only relevant to alignments
        }
        if (deletionTipShown) {
            return false;
        }
        deletionTipShown = true;
        final String message = "Tip: When pressing " + keyName + ", if you hold down the ALT key, the region to the left (instead of the right) will be moved into the deleted region.";
        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Tip");
        if (Dialogs.CANCEL == Dialogs.showDialogWithDontShowAgain(options, message, "showDeletionTipsDialog", "Don't show again")) {
            return true;
        }
        return false;
    }

    /**
     * Handle the backspace key being pressed. This
     * results in characters to the <i>left</i> of the cursor being deleted.
     *
     * @param ctrlDown Mimics the ALT keyboard modifier
     */
    public void handleBackspaceKey(final boolean ctrlDown) {
        handleBackspace(ctrlDown, false);
    }

    public void handleBackspace(final boolean ctrlDown, final boolean firstTime) {
        if (viewer.viewRefresher.isRecalculating()) {
            return;  // Rendering and selection out of sync as alignment spacing being recalculated.
        }
        // first try deleting an annotation
        if (deleteAnnotation(isEditModeOn() ? DeleteAnnotationAction.AskUser : DeleteAnnotationAction.DeleteAnnotationOnly)) {
            return;
        }

        if (!canEditResidues()) {
            return;
        }

        if (deleteSequences(-2)) {
            return;
        }

        if (!requireEditMode("delete " + viewer.getSequenceUnits())) {
            return;
        }

        if (firstTime) {
            if (showDeletionTip(ctrlDown, "backspace")) {
                return;
            }
        }

        if (isConsensusNoticeNeeded()) {
            return;
        }


        if (!clearSelection(ctrlDown)) {
            boolean validSelect = false;
            for (SelectedRegion region : viewer.selectionModel.getSelectedRegions()) {
                // Backspace removes what lies to the left, so a region starting at column 0 has
                // nothing to delete.
                if (region.getSelectedResidues().getMin() > 0) {
                    validSelect = true;
                }
            }
            if (!validSelect) {
                return;   // Nothing deleted so ignore
            }
            applyEdit(new BackspaceText(ctrlDown));
        }
        viewer.repaintAll();
    }

    /**
     * Create, and apply if specified, an edit for the specified sites that may move it to the left or right.
     *
     * @param keyCode  Key code that is triggering the edit.
     * @param complete If true then apply the edit.
     * @return null if the edit was applied, otherwise the result of executing the edit.
     */
    public EditingAction createSequenceEdit(final int keyCode, final boolean complete) {
        // A selection inside the residue range moves gaps; otherwise the residues themselves are
        // moved.
        final EditingAction action;

        if (viewer.selectionModel.isSelectionInResidueRange()) {
            action = new MoveGapsEdit(keyCode);
        } else {
            action = new MoveResidues(keyCode);
        }

        if (complete) {
            applyEdit(action);
            return null;
        } else {
            return executeEdit(action, false, false, false);
        }
    }

    /**
     * Sanitize the incoming text so that it contains only valid characters for the
     * current sequence view setting.
     *
     * @param string Text to sanitize
     * @return The sanitized string
     */
    private String sanitizeResidues(final String string) {
        final StringBuilder buf = new StringBuilder();

        if (string == null) {
            return "";
        }
        if (string.length() == 0) {
            return "";
        }

        boolean reportEditModeNeeded = false;
        boolean warnedInvalid = false;

        for (char character : string.toCharArray()) {
            // Input is upper-cased; spaces count as gaps, and outside alignment editing gaps are
            // dropped.
            character = Character.toUpperCase(character);
            String invalid = null;
            if (character == '-' || character == ' ') {
                character = '-';
                if (!isAlignmentEditMode()) {
                    if (isEditModeEnabled()) {
                        viewer.panel.setStatus("Cannot insert gaps into an unaligned sequence.", true);
                    }
                    continue;  // Skip all gaps

                }
            } else {
                if (viewer.isAminoAcid()) {
                    if (AminoAcids.getState(character) == null) {
                        invalid = "amino acid";
                    }
                } else {
                    if (Nucleotides.getState(character) == null) {
                        invalid = "nucleotide";
                    }
                }
                if (invalid != null) {  // Filter invalid characters
                    final String message = "'" + character + "' is not a valid " + invalid + " and has been ignored";
                    viewer.panel.setStatus(message, true);
                    // The dialog appears for the first invalid character only, while the status
                    // line reports each one.
                    if (!warnedInvalid) {
                        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Invalid " + invalid);
                        Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "SequenceViewerEditingInvalidResidue", "Don't show again");
                    }
                    warnedInvalid = true;
                    continue;
                }
                // Valid residues are dropped when edit mode is off, and the user is told once
                // after the loop.
                if (!isEditModeEnabled()) {
                    reportEditModeNeeded = true;
                    continue;
                }
            }
            buf.append(character);
        }
        if (reportEditModeNeeded) {
            requireEditMode("edit " + viewer.getSequenceUnits());
        }

        return buf.toString();
    }

    public static boolean consensusNoticeEnabled = true;

    private boolean isConsensusNoticeNeeded() {
        if (!consensusNoticeEnabled) {
            return false;
        }
        final Interval boundingSequences = viewer.selectionModel.getBoundingSelectedSequences();

        // The notice applies only when the selection lies on the consensus row alone, whose index
        // is -1.
        if (boundingSequences.getMin() != -1 ||
                boundingSequences.getMaxInclusive() != -1 ||
                !viewer.selectionModel.hasSelectedRegions()) {
            return false;
        }

        final Object object = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Editing Consensus Sequence", viewer.canvas, Dialogs.DialogIcon.INFORMATION),
                "Editing the consensus sequence applies the change to all sequences (including the reference sequence) in the " + (viewer.isContig() ? "contig." : "alignment."), "editConsensusNotice", "Don't show again");
        // Closing or cancelling the dialog cancels the edit.
        return Dialogs.CANCEL.equals(object);
    }

    /**
     * Insert text at all specified sites.
     *
     * @param string sequence to insert into the currently selected sites
     */
    public void insertResidues(String string) {
        if (viewer.viewRefresher.isRecalculating()) {
            return;  // Rendering and selection out of sync as alignment spacing being recalculated.
        }

        string = sanitizeResidues(string);
        if (string.length() <= 0) {
            return;
        }

        if (!viewer.selectionModel.hasSelectedRegions()) {
            return;
        }

        if (isConsensusNoticeNeeded()) {
            return;
        }

        applyEdit(new InsertText(string));
    }

    public void applyEdit(EditingAction action) {
        // The edit is recorded before it runs, so recordEdit can first capture the state before
        // this edit.
        recordEdit(action);

        executeEdit(action, true, true, false);

        viewer.updater.update();

        viewer.refreshView();
        viewer.requestFocus();
    }

    public EditingAction executeEdit(EditingAction action, boolean refreshViewModel, boolean adjustSelection, boolean isUndoOrRedo) {
        // The depth makes recordHistoryIfOutermost ignore state captures fired from inside an
        // edit.
        nestedCallDepth++;
        EditingAction ret = action.apply(viewer, adjustSelection, isUndoOrRedo);
        nestedCallDepth--;

        if (viewer.isAlignmentMode()) {
            // In alignment mode every sequence must stay exactly gapOffset long after each edit; a
            // mismatch throws right away.
            verifySequenceLengths();
        }

        if (refreshViewModel) {
            viewer.viewportModel.refresh();
        }
        return ret;
    }

    private int nestedCallDepth = 0;

    /**
     * Delete the columns <code>startColumn</code> to <code>endColumn</code> from the sequences
     * <code>startSeq</code> to <code>endSeq</code>. In alignment mode the other sequences lose matching
     * gap-only columns at one end and the edited sequences are padded with gaps to keep the lengths equal.
     *
     * @param startSeq       First sequence to change
     * @param endSeq         Last sequence to change
     * @param startColumn    First column to delete
     * @param endColumn      Last column to delete (inclusive)
     * @param maxLength      The maximum length of all sequences
     * @param moveLeftRegion If true the region to the left is moved into the deleted region
     * @return Number of gaps inserted at the start of the edited sequences
     */
    int deleteColumns(final int startSeq, final int endSeq, int startColumn, int endColumn, final int maxLength, final boolean moveLeftRegion) {
        // Columns are clamped into 0..maxLength-1 first; with columns 8..12 and maxLength 10,
        // width is 3 (8..10).
        if (endColumn >= maxLength) {
            endColumn = maxLength - 1;
        }
        if (startColumn < 0) {
            startColumn = 0;
        }
        final int width = endColumn - startColumn + 1;
        int shift = 0;
        if (viewer.isAlignmentMode()) {
            if (moveLeftRegion) {
                // Rows outside the edited range lose gap-only columns at the left end, up to width
                // of them; the edited rows get gaps at the start for the rest, which shifts the
                // deleted range right by that amount.
                final int min = Math.min(countGapFreeColumns(0, 1, 0, startSeq - 1, width, maxLength),
                        countGapFreeColumns(0, 1, endSeq + 1, viewer.getSequenceCount() - 1, width, maxLength));
                setSequenceRange(0, startSeq - 1, 0, min - 1);
                setSequenceRange(endSeq + 1, viewer.getSequenceCount() - 1, 0, min - 1);
                shift = width - min;
                insertGaps(startSeq, endSeq, 0, shift);
                startColumn += width - min;
                endColumn += width - min;
            } else {
                // Same balancing at the right end: other rows lose trailing gap-only columns and
                // the edited rows are padded at the end.
                final int min = Math.min(countGapFreeColumns(maxLength - 1, -1, 0, startSeq - 1, width, maxLength),
                        countGapFreeColumns(maxLength - 1, -1, endSeq + 1, viewer.getSequenceCount() - 1, width, maxLength));
                setSequenceRange(0, startSeq - 1, maxLength - min, maxLength - 1);
                setSequenceRange(endSeq + 1, viewer.getSequenceCount() - 1, maxLength - min, maxLength - 1);
                insertGaps(startSeq, endSeq, maxLength, width - min);
            }
        }
        setSequenceRange(startSeq, endSeq, startColumn, endColumn);
        return shift;
    }

    private SelectedRegion normalizeSelectedRegion(SelectedRegion region) {

        Interval seqInt = region.getSelectedSequences();
        Interval resInt = region.getSelectedResidues();

        // A region on the consensus row alone covers all sequences; one that includes it is
        // widened from row 0.
        if (seqInt.getLength() == 1 && region.getSelectedSequences().contains(-1)) {
            return new SelectedRegion(new Interval(0, viewer.getSequenceCount()), resInt, region);
        } else if (region.getSelectedSequences().contains(-1)) {
            return new SelectedRegion(new Interval(0, seqInt.getMaxExclusive()), resInt, region);
        }
        return region;
    }

    /**
     * Split the selected regions at all sequence bounds of the regions, dropping duplicates and
     * reversed duplicates. Regions including the consensus sequence are expanded first.
     *
     * @param regions Selected regions
     * @return The split regions
     */
    List<SelectedRegion> splitSelectedRegions(final List<SelectedRegion> regions) {
        final Set<SelectedRegion> results = new LinkedHashSet<SelectedRegion>();

        final int[] sequenceSplits = collectSequenceBounds(regions);

        for (SelectedRegion region0 : regions) {
            region0 = normalizeSelectedRegion(region0);
            List<SelectedRegion> subRegions = region0.split(sequenceSplits);
            for (SelectedRegion newRegion : subRegions) {
                // A region equal to another one with its sequences in reverse order is dropped, so
                // overlapping selections are edited once.
                if (!results.contains(newRegion) && !results.contains(newRegion.reverseSequenceOrder())) {
                    results.add(newRegion);
                }
            }
        }

        return new ArrayList<SelectedRegion>(results);
    }

    /**
     * Return the shifted location for the specified <code>region</code> if it has been affected by a single contiguous split by an
     * insertion or a deletion after the offset.
     *
     * @param region         Region to test
     * @param splitSequences Contiguous split of sequences
     * @param offsetToSplit  Offset to split in residues
     * @param sizeChange     Number of positions inserted or deleted
     * @return Affected region or the original region if unaffected
     */
    static SelectedRegion shiftRegionAfter(SelectedRegion region, Interval splitSequences, int offsetToSplit, int sizeChange) {
        boolean isSplitSequence = splitSequences.equals(region.getSelectedSequences()) ||
                splitSequences.reverse().equals(region.getSelectedSequences());

        Interval residueRange = region.getSelectedResidues();
        SelectedRegion originalRegion = region.getOriginalRegion();
        if (originalRegion == null) {
            originalRegion = region;
        }

        // Only regions on the same sequences that start after the split point move; with offset 5
        // and change +2, residues 7..9 become 9..11.
        if (isSplitSequence && residueRange.getMin() > offsetToSplit) {
            return new SelectedRegion(region.getSelectedSequences(), new Interval(residueRange.getMin() + sizeChange, residueRange.getMaxExclusive() + sizeChange), originalRegion);
        }
        return region;
    }

    /**
     * Collect all the sequence split points that are required to divide these regions.
     *
     * @param selectedRegions Regions that may overlap
     * @return Array of splits, each indicating a start or end of a sequence range.
     */
    private int[] collectSequenceBounds(final List<SelectedRegion> selectedRegions) {
        // The bounds come from a HashSet in no particular order; the returned array is not sorted.
        final Set<Integer> uniquePositions = new HashSet<Integer>();
        for (SelectedRegion selectedRegion : selectedRegions) {
            uniquePositions.add(selectedRegion.getSelectedSequences().getMin());
            uniquePositions.add(selectedRegion.getSelectedSequences().getMaxExclusive());
        }

        final int[] uniquePositionsSorted = new int[uniquePositions.size()];
        int i = 0;
        for (int value : uniquePositions) {
            uniquePositionsSorted[i++] = value;
        }
        return uniquePositionsSorted;
    }

    /**
     * Replaces one residue in place, leaving lengths alone; the old character goes to the viewer
     * with replaceResidue.
     */
    void setResidue(final int sequence, final int index, final char residue) {
        residueChanges.set(sequence, true);
        annotationChanges.set(sequence, true);
        residuesChanged = true;
        final char original = viewer.sequenceStore.getResidue(sequence, index);
        viewer.sequenceStore.setResidue(sequence, index, residue);
        viewer.replaceResidue(sequence, index, original);
    }

    /**
     * Insert text into a range of sequences at the specified column. In alignment mode, gap-only columns at
     * the end of the edited sequences are consumed and the other sequences are padded with gaps.
     *
     * @param startSeq     First sequence of the range
     * @param endSeq       Last sequence of the range
     * @param trailingPos  Column to insert at
     * @param replacement  Residues to insert
     */
    void replaceSequenceRange(final int startSeq, final int endSeq, final int trailingPos, final String replacement) {
        if (startSeq > endSeq) {
            return;
        }
        final int gapOffset = viewer.gapOffset;
        if (viewer.isAlignmentMode()) {
            final int replacementsLength = replacement.length();
            // Inserting n residues first uses up to n gap-only columns at the edited rows' right
            // end, but never more than the columns past the insert point; the other rows are
            // padded by the rest so every row stays gapOffset long.
            final int gapFreeColumns = countGapFreeColumns(gapOffset - 1, -1, startSeq, endSeq, Math.min(replacementsLength, gapOffset - trailingPos), gapOffset);
            setSequenceRange(startSeq, endSeq, gapOffset - gapFreeColumns, gapOffset - 1);
            insertGaps(0, startSeq - 1, gapOffset, replacementsLength - gapFreeColumns);
            insertGaps(endSeq + 1, viewer.getSequenceCount() - 1, gapOffset, replacementsLength - gapFreeColumns);
        }
        insertSequenceText(startSeq, endSeq, trailingPos, replacement);

    }

    void throwEditError(String reason) {
        throw new IllegalStateException(buildErrorMessage(reason));
    }

    private String buildErrorMessage(String reason) {
        StringBuilder b = new StringBuilder(reason);
        b.append("\n\nEditing History (size=").append(editHistory.size()).append("):\n");
        for (EditingAction a : editHistory) {
            b.append(a).append("\n");
        }
        String msg = b.toString();
        int maxLength = 250;
        // Keeps the end of the message, where the latest edits are listed, prefixed with "...".
        if (msg.length() > maxLength) {
            msg = "..." + msg.substring(msg.length() - maxLength - 3);
        }
        return msg;
    }

    /**
     * Return the number of consecutive columns that contain only gaps in the specified range of columns
     * that are inside the text range. I.e. all columns outside the text range are ignored.
     *
     * @param leadingIndex   Column index to start with
     * @param direction      Columns to move for each step, either 1=rightwards or -1=leftwards
     * @param startSeq       First row in the range
     * @param endSeq         Last row in the range
     * @param suggestedCount Maximum number of columns to search
     * @param gapOffset      The maximim length of all sequences
     * @return The number of gap-only columns found, always less than or equal to <code>suggestedCount</code>
     */
    int countGapFreeColumns(final int leadingIndex, final int direction, final int startSeq, final int endSeq, final int suggestedCount, final int gapOffset) {
        // Despite the name, this counts columns holding only gaps, walking from leadingIndex in
        // the given direction up to suggestedCount, stopping at the first residue or the column
        // range edge.
        int index = leadingIndex;
        int count = 0;
        // Rows are fetched once up front; each must reach every column checked, which holds while
        // all rows share gapOffset as their length.
        final CharSequence[] characters = new CharSequence[(endSeq - startSeq) + 1];
        for (int i = startSeq; i <= endSeq; i++) {
            characters[i - startSeq] = viewer.sequenceStore.getCharSequence(i);
        }
        while (count < suggestedCount && index < gapOffset && index >= 0) {
            for (int i = startSeq; i <= endSeq; i++) {
                if (characters[i - startSeq].charAt(index) != '-') {
                    return count;    // found a residue, so stop here
                }
            }
            index += direction;
            count++;
        }
        return count;
    }

    /**
     * Change the list to have only the elements up to and including the specified location.
     *
     * @param list Any list
     * @param size Size for the new list
     */
    private static <T> void truncateList(final List<T> list, final int size) {
        final List<T> original = new ArrayList<T>(list);
        list.clear();
        for (int i = 0; i < size && i < original.size(); i++) {
            list.add(original.get(i));
        }
    }

    private List<EditingAction> editHistory = new ArrayList<EditingAction>();

    private int historyIndex = -1;  // Index of the last applied edit

    /**
     * The first entry of the history is always an initial-state edit, so undo can replay every
     * later edit from it.
     */
    private void recordEdit(final EditingAction action) {
        if (editHistory.size() == 0 && !(action instanceof InitialStateEdit)) {
            captureEditState();
        }
        int newSize = editHistory.size();
        // A new edit after undo drops the redo entries past historyIndex.
        if (newSize != historyIndex + 1) {
            // There is a redo history that needs to be abandoned
            newSize = historyIndex + 1;
            truncateList(editHistory, newSize);
        }
        // See if we are to compact the last history entry and this one together
        final EditingAction lastAction = newSize > 0 ? editHistory.get(newSize - 1) : null;
        // Edits of the same kind within 2000 ms merge, so undo removes a burst of typing in one
        // step.
        final boolean closeInTime = lastAction != null && lastAction.getCreationTime() > System.currentTimeMillis() - 2000;
        EditingAction compactedAction = null;
        if (action instanceof InitialStateEdit && lastAction instanceof InitialStateEdit) {
            // Only keep the latest selection state
            compactedAction = action;
        }
        if (closeInTime) {
            if (action instanceof InsertText && lastAction instanceof InsertText) {
                compactedAction = new InsertText((InsertText) lastAction, (InsertText) action);
            }
            if (action instanceof BackspaceText && lastAction instanceof BackspaceText) {
                BackspaceText lastBS = (BackspaceText) lastAction;
                BackspaceText thisBS = (BackspaceText) action;
                if (lastBS.alternate == thisBS.alternate) {
                    compactedAction = new BackspaceText(lastBS, thisBS);
                }
            }
            if (action instanceof DeleteText && lastAction instanceof DeleteText) {
                DeleteText lastDT = (DeleteText) lastAction;
                DeleteText thisDT = (DeleteText) action;
                if (lastDT.alternate == thisDT.alternate) {
                    compactedAction = new DeleteText(lastDT, thisDT);
                }
            }
        }
        if (compactedAction != null) {
            editHistory.set(newSize - 1, compactedAction);
        } else {
            editHistory.add(action);
        }

        historyIndex = editHistory.size() - 1;

        assert editHistory.get(0) instanceof InitialStateEdit;
    }

    public boolean canUndo() {
        // Index 0 is the initial state and cannot be undone.
        return historyIndex > 0;
    }

    public boolean canRedo() {
        return historyIndex < editHistory.size() - 1;
    }

    public void undo() {
        if (historyIndex <= 0) {
            return;
        }

        // Undo replays edits onto a reload of the stored documents, so it fails if they were saved
        // from elsewhere.
        if (!viewer.isRevisionCurrent()) {
            final boolean plural = viewer.getDocumentCount() > 1;
            String message = "Unfortunately, you are not viewing the latest version of " + (plural ? "these documents" : "this document");
            if (viewer.getSnapshotCount() > viewer.getDocumentCount()) {
                message += " or one of the documents it references";
            }
            message += ". This is most likely because you saved changes to it from a separate window.";
            message += " Unfortunately, undo functionality is not available in this situation.";
            Dialogs.showMessageDialog(message, "Undo unavailable", viewer.panel, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        historyIndex--;

        resetEditState();
        // Reloads the documents, then replays every edit up to the new index; undoing tells edits
        // not to create side effects again.
        undoing = true;
        restoreEditorState();

        for (int i = 0; i <= historyIndex; i++) {
            executeEdit(editHistory.get(i), false, true, true);
        }

        undoing = false;
        viewer.viewportModel.refresh();
        viewer.refreshView();
        viewer.annotationModel.refresh();
        viewer.updater.update();
        viewer.updateAfterEdit(true);
    }

    /**
     * Reload the editor state to the state the documents were loaded with.
     * This includes the selection, the documents, annotations, etc.
     */
    private void restoreEditorState() {
        viewer.selectionModel.resetSelectionState();
        viewer.reloadDocuments();
        viewer.initContigOrdering();
        viewer.updateViewModel(true);
        viewer.annotationManager.reload();
        viewer.refreshSettings(false);
        viewer.annotationManager.refresh();
        viewer.sequenceNames.reset();
        viewer.controls.annotatePredict.restoreSettingsToPreferenceValues();
        viewer.controls.restriction.restoreSettingsToPreferenceValues();
        viewer.controls.consensus.setIgnoreEndGaps(viewer.editingModel.hasFreeEndGaps());
        viewer.queryControls.referenceSequenceChanged(false);
        viewer.actions.update();
        viewer.selectionModel.getSelectionState().ensureValid(viewer);
    }

    public void redo() {
        if (historyIndex >= editHistory.size() - 1) {
            return;
        }
        historyIndex++;
        // Redo runs only the next edit on the current state; no reload is needed.
        executeEdit(editHistory.get(historyIndex), false, true, false);
        viewer.viewportModel.refresh();
        viewer.refreshView();
        viewer.updater.update();
    }

    public boolean clearSelection(final boolean ctrlDown) {
        if (!selectionModel.hasSelection()) {
            return false;
        }

        applyEdit(new DeleteSelectionEdit(ctrlDown));
        return true;
    }

    /**
     * Delete the columns <code>startColumn</code> to <code>endColumn</code> (inclusive) from the sequences
     * <code>startSeq</code> to <code>endSeq</code> (inclusive).
     *
     * @param startSeq    First sequence to change
     * @param endSeq      Last sequence to change
     * @param startColumn First column to delete
     * @param endColumn   Last column to delete
     */
    void setSequenceRange(int startSeq, final int endSeq, final int startColumn, final int endColumn) {
        // gapOffset is read before the deletion so the selection adjusts against the old length.
        final int gapOffset = viewer.gapOffset;
        if (startColumn > endColumn) {
            return;
        }
        if (startSeq < 0) {
            startSeq = 0;
        }
        final SequenceCharSequence[] removed = new SequenceCharSequence[endSeq - startSeq + 1];
        for (int i = startSeq; i <= endSeq; i++) {
            final SequenceCharSequence original = viewer.sequenceStore.getResidues(i);
            if (startColumn < original.length()) {
                final int realLen = Math.min(endColumn - startColumn + 1, original.length() - startColumn);
                final SequenceCharSequence moveSeq;
                // A range lying entirely within the end gaps is recorded as gaps only.
                if (startColumn < original.getTrailingGapsStartIndex() && startColumn + realLen > original.getLeadingGapsLength()) {
                    moveSeq = original.subSequence(startColumn, startColumn + realLen);
                } else {
                    moveSeq = SequenceCharSequence.withOnlyGaps(realLen);
                }
                removed[i - startSeq] = moveSeq;
                // Removing only gaps in alignment edit mode is not a residue change.
                if (!isAlignmentEditMode() || containsResidues(moveSeq)) {
                    residueChanges.set(i, true);
                }
                annotationChanges.set(i, true);
                residuesChanged = true;
            } else {
                removed[i - startSeq] = SequenceCharSequence.EMPTY;
            }
        }
        viewer.sequenceStore.delete(startSeq, endSeq, startColumn, endColumn);
        viewer.insertSequenceCharacters(startSeq, endSeq, startColumn, endColumn, removed);
        viewer.selectionModel.adjustSelectionForDeletion(new SelectedRegion(startSeq, endSeq + 1, startColumn, endColumn + 1), gapOffset);
    }

    /**
     * Insert the text at the specified residue offset into the specified range of sequences.
     *
     * @param trailingIndex         Leftmost sequence number to update
     * @param leadingIndex          Rightmost sequence number to update
     * @param sequenceOffset The offset of the record with the specified index
     * @param insertString   Residue to insert or overwrite
     */
    private void insertSequenceText(final int trailingIndex, final int leadingIndex, final int sequenceOffset, final String insertString) {
        if (insertString.length() == 0) {
            return;
        }
        // This may be a string of only gaps inserted into a sequence. Ignore these when deciding if the sequence has changed.
        final boolean markChanges = !isAlignmentEditMode() || containsResidues(insertString);
        final int gapOffset = viewer.gapOffset;
        for (int i = trailingIndex; i <= leadingIndex; i++) {
            if (markChanges) {
                residueChanges.set(i, true);
            }
            annotationChanges.set(i, true);
            residuesChanged = true;
        }
        viewer.sequenceStore.insert(trailingIndex, leadingIndex, sequenceOffset, insertString);
        viewer.insertText(trailingIndex, leadingIndex, sequenceOffset, insertString);

        // The old gapOffset read above and the new one after the insert are both passed so the
        // selection shifts correctly.
        viewer.selectionModel.adjustSelectionForInsertion(new SelectedRegion(trailingIndex, leadingIndex + 1, sequenceOffset, sequenceOffset + insertString.length()), gapOffset, viewer.gapOffset);
    }

    private boolean containsResidues(final CharSequence string) {
        // True when something other than leading gaps exists; an empty string gives false.
        return SequenceUtilities.getLeadingGapsLength(string) != string.length();
    }

    private static String createGapString(final int length) {
        final StringBuilder padding = new StringBuilder();
        for (int i = 0; i < length; i++) {
            padding.append('-');
        }
        return padding.toString();
    }

    void insertGaps(final int trailingIndex, final int leadingIndex, final int offset, final int textSize) {
        insertSequenceText(trailingIndex, leadingIndex, offset, createGapString(textSize));
    }

    /**
     * Capture the current edit and selection state as initial values.
     * Does nothing while an edit is being executed.
     */
    public void recordHistoryIfOutermost() {
        // Captures made while an edit runs would add initial-state entries in the middle of it.
        if (nestedCallDepth > 0) {
            return;
        }
        captureEditState();
    }

    private void captureEditState() {
        SequenceViewerSelectionState selectionState = selectionModel.copySelectionState();

        InitialStateEdit action = new InitialStateEdit(selectionState);
        recordEdit(action);
    }

    /**
     * Set the edit mode to on or off.
     *
     * @param enable true to enable edit mode
     */
    public void setEditMode(final boolean enable) {
        editModeOn = enable;
        final String string;
        if (enable) {
            if (isAlignmentEditMode()) {
                string = "Alignment editing: You can double/triple click regions or gaps to select them and then drag them around. Or just click and type.";
            } else {
                string = "Editing on: Just click and type to modify the sequences and press 'Save' when finished.";
            }
        } else {
            string = "Editing off";
        }
        viewer.panel.setStatus(string);
        persistEditMode();
    }


    /**
     * Has editing been turned on?
     *
     * @return true if editing is on
     */
    public boolean isEditModeOn() {
        return editModeOn;
    }

    /**
     * Return true if currently in edit mode. Otherwise warn the
     * user for selecting the edit status button to turn on edit mode and return false.
     *
     * @param verb Verb used in message dialog
     * @return True if editing is on
     */
    public boolean requireEditMode(final String verb) {
        if (!isEditModeOn()) {
            final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Edit Mode Required");
            Dialogs.showDialogWithDontShowAgain(dialogOptions, "You need to turn on \"Allow Editing\" to " + verb, "notInEditMode", "Don't show again");
            return false;
        }
        return true;
    }


    /**
     * Split an annotation into two parts by creating divider region.
     *
     * @param annotation  Annotation to split
     * @param rangeStart  Start of the total range
     * @param rangeEnd    End of the total range (inclusive)
     * @param splitOffset Start of the split
     */
    public void splitAnnotationIntervals(final SequenceAnnotation annotation, final int rangeStart, final int rangeEnd, final int splitOffset) {
        final List<Interval> intervals = new ArrayList<Interval>();
        // An offset outside the range leaves a single interval covering the whole range.
        if (splitOffset < 0 || splitOffset < rangeStart || splitOffset > rangeEnd) {
            intervals.add(new Interval(rangeStart, rangeEnd + 1));   // Invalid value so ignore
        } else {
            // The split position itself is left out; splitting 3..9 at 5 gives 3..4 and 6..9
            // (exclusive ends 5 and 10).
            if (splitOffset > rangeStart) {
                intervals.add(new Interval(rangeStart, splitOffset));
            }
            if (splitOffset < rangeEnd) {
                intervals.add(new Interval(splitOffset + 1, rangeEnd + 1)); // Inclusive to exclusive
            }
        }
        editAnnotationIntervals(annotation, intervals, false);
    }

    /**
     * Add an annotation with the specified intervals.
     *
     * @param annotation       Annotation to add with no intervals (as copied from the stencil etc.)
     * @param intervals        Intervals to add
     * @param onlyIntersection Passed on to the edit
     */
    public void editAnnotationIntervals(final SequenceAnnotation annotation, final List<Interval> intervals, final boolean onlyIntersection) {
        if (!checkEditable(false, true)) {
            return;
        } else if (containsGapSite(intervals) && !confirmConsensusAnnotationsEditable()) {
            return;
        }
        applyEdit(new AnnotateRegions(annotation, intervals, onlyIntersection));
        viewer.updater.update();
    }

    private boolean containsGapSite(final List<Interval> intervals) {
        for (Interval interval : intervals) {
            if (interval.contains(-1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assign a new set of annotations to all sequences.
     *
     * @param annotations Annotations to set
     */
    public void setAnnotationsForSites(final List<List<SequenceAnnotation>> annotations) {
        applyEdit(new SetAnnotationsEdit(annotations));
        viewer.updater.update();
    }

    public void applyGeneratorResults(final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results, boolean selectAnnotations) {
        applyEdit(new GeneratorResultsEdit(results, selectAnnotations));
        viewer.updater.update();
    }

    /**
     * Assign a new set of annotations to all sequences with the specified label.
     *
     * @param annotations Annotations to set
     * @param name        Label of genre
     */
    public void setAnnotationsWithName(final List<List<SequenceAnnotation>> annotations, final String name) {
        applyEdit(new SetAnnotationsEdit(annotations, name));
        viewer.updater.update();
    }

    public void replaceAnnotation(final AnnotationRecord2 record, final SequenceAnnotation replacement) {
        applyEdit(new ReplaceAnnotationEdit(replacement, record.getSequenceIndex(), record.getAnnotationIndex()));
        viewer.updater.update();
    }

    /**
     * Rename the specified sequence in the array.
     *
     * @param sequenceIndex Index of sequence to change
     * @param sequenceField Field identification for the name of the sequence
     * @param name          New name for the sequence
     */
    public void renameSequence(final int sequenceIndex, final String sequenceField, final String name) {
        applyEdit(new ModifyFieldEdit(sequenceIndex, sequenceField, name));
        viewer.updater.update();
    }

    /**
     * Toggle the state of a single site.
     *
     * @param index    Site to toggle
     * @param complete If true the edit is applied and recorded, otherwise it is only executed.
     */
    public void setResidueFlag(final int index, final boolean complete) {
        final EditingAction site = new SiteFlagEdit(index);
        if (complete) {
            applyEdit(site);
        } else {
            executeEdit(site, false, false, false);
        }
    }

    /**
     * Sets whether residues are considered to be part of a circular sequence.
     *
     * @param position Any location in the specified range
     * @param circular New state for the interval
     */
    public void setRangeState(final int position, final boolean circular) {
        applyEdit(new MakeCircular(position, circular));
    }

    public void reverseComplement(final boolean includeAnnotations) {
        if (!canEditResidues()) {
            return;
        }

        applyEdit(new ReverseComplementAllEdit(includeAnnotations));

        viewer.panel.setStatus("Reverse complement complete; Click 'Save' to make the changes permanent.", true);
    }

    /**
     * Returns true if the specified index is editable.
     *
     * @param contigIndex Index over all sequences
     * @return true if editable
     */
    public boolean isSequenceEditable(final int contigIndex) {
        if (viewer.isAlignmentMode()) {
            return false;
        }
        return viewer.getOriginalSequence(contigIndex) instanceof EditableSequenceDocument;
    }

    public void updateSequenceSpan(final int leadingIndex, final int sequenceOffset, final boolean required) {
        if (!checkEditable(false, true)) {
            return;
        }
        applyEdit(new ChangeOriginalNumbering(leadingIndex, sequenceOffset, required));
    }

    public void deleteSite(int unsortedSiteNum) {
        if (!canEditResidues()) {
            return;
        }

        applyEdit(new DeleteSiteEdit(unsortedSiteNum));
    }

    /**
     * Shift the edit states in the specified range. Used by insertion and deletion.
     *
     * @param trailingIndex Begin of the shifted range
     * @param leadingIndex  End of the shifted range
     * @param site          Amount to shift
     */
    public void shiftEditState(int trailingIndex, int leadingIndex, final int site) {
        residueChanges.shift(trailingIndex, leadingIndex, site);
        annotationChanges.shift(trailingIndex, leadingIndex, site);
        propertyChanges.shift(trailingIndex, leadingIndex, site);
        // Shifts change positions, which needsSave consults.
        positionsShifted = true;
    }

    /**
     * Rearrange the edit states as per the specified indexes.
     *
     * @param oldIndices Old indices to sort
     * @param newIndices Mapping old to new indexes
     */
    public void shiftEditStates(final int[] oldIndices, final int[] newIndices) {
        residueChanges.reorder(oldIndices, newIndices);
        annotationChanges.reorder(oldIndices, newIndices);
        propertyChanges.reorder(oldIndices, newIndices);
        positionsShifted = true;
    }

    /**
     * Remove the edit state at the specified index.
     * This affects the residue, annotation and property edit state.
     *
     * @param index     Index to delete
     */
    public void removeEditState(final int index) {
        residueChanges.remove(index);
        annotationChanges.remove(index);
        propertyChanges.remove(index);
    }

    private boolean editModeOn = false;
    /**
     * Static, so edit mode is remembered across viewers for contigs, and for single sequences with
     * graphs.
     */
    private static boolean contigEditMode = false;
    private static boolean sequenceEditMode = false;

    public void restoreEditMode() {
        if (viewer.isContig()) {
            editModeOn = contigEditMode;
        } else if (!viewer.isAlignment() && viewer.sequenceMetadata.hasGraphs()) {
            editModeOn = sequenceEditMode;
        }
    }

    private void persistEditMode() {
        if (viewer.isContig()) {
            contigEditMode = editModeOn;
        } else if (!viewer.isAlignment() && viewer.sequenceMetadata.hasGraphs()) {
            sequenceEditMode = editModeOn;
        }
    }

    /**
     * This is true if this document supports editing, though not necessarily all edits allowed to it.
     *
     * @return flag
     */
    public boolean isEditingAllowed() {
        return (viewer.isAlignmentMode() && viewer.getAlignmentDocument2().isEditable()) ||
                viewer.isEditableSingleList();
    }


    /**
     * Every row must be exactly gapOffset long in alignment mode; otherwise columns would no
     * longer line up.
     */
    private void verifySequenceLengths() {
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            if (viewer.sequenceStore.getLength(i) != viewer.gapOffset) {
                throw new RuntimeException("sequence " + i + " has length different from maximum " + viewer.sequenceStore.getLength(i) + "!=" + viewer.gapOffset);
            }
        }
    }


    public boolean deleteAnnotation(DeleteAnnotationAction deleteText) {
         if (!checkEditable(false, true)) {
            return false;
        }
        AnnotationRecord2 lastAnnotation = selectionModel.getSelectedAnnotation();
        if (!viewer.annotationEditor.isEnabled() || lastAnnotation == null) {
            return false;
        }
        if (lastAnnotation.isGenerated()) {
            showCannotDeleteGenerated(lastAnnotation);
            return true;
        }
        // Restriction sites and associated annotations may be removed as a group; returning true
        // here means the dialog handled the key.
        if (lastAnnotation.getType().equals("restriction site")) {
            if (confirmDeleteRestrictionSites(lastAnnotation)) {
                return true;
            }
        } else {
            List<AnnotationRecord2> otherAnnotations = findAssociatedAnnotations(lastAnnotation);
            if (!otherAnnotations.isEmpty() && confirmDeleteAssociated(otherAnnotations)) {
                return true;
            }
        }


        if (deleteText == DeleteAnnotationAction.AskUser) {
            // Tests skip the dialog and delete bases too.
            if (TestGeneious.isRunningTest()) {
                deleteText = DeleteAnnotationAction.DeleteAnnotationAndBases;
            } else {
                String str = "When \"Allow Editing\" is on, pressing delete can optionally delete the " + viewer.getSequenceUnits() +
                        " associated with the annotation too.";

                String deleteTip2 = "Delete Annotation Only";
                String deleteTip3 = "Delete " + viewer.getResidueUnitsTitle() + " Too";
                String title = "Delete " + viewer.getResidueUnitsTitle() + "?";
                final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{deleteTip2, deleteTip3, "Cancel"}, title);

                dialogOptions.setMaxWidth(dialogOptions.getMaxDimensions().width + 100);
                dialogOptions.setDefaultButton(deleteTip3);

                final Object response = Dialogs.showDialogWithRememberMyPreference(
                        dialogOptions, str, "deleteAnnotationTip2", "Remember my preference");
                if (deleteTip2.equals(response)) {
                    deleteText = DeleteAnnotationAction.DeleteAnnotationOnly;
                } else if (deleteTip3.equals(response)) {
                    deleteText = DeleteAnnotationAction.DeleteAnnotationAndBases;
                } else {
                    // Cancel or close returns true so that delete does nothing further.
                    return true;
                }
            }
        }

        if (deleteText == DeleteAnnotationAction.DeleteAnnotationAndBases) {
            applyEdit(new DeleteAnnotationAndBasesEdit());
        } else {
            applyEdit(new DeleteAnnotation());
        }
        return true;
    }


    private List<AnnotationRecord2> findAssociatedAnnotations(AnnotationRecord2 lastAnnotation) {
        if (lastAnnotation.getAssociationKey() == null) {
            return Collections.emptyList();
        }
        return findMatchingAnnotations(lastAnnotation);
    }

    private List<AnnotationRecord2> findMatchingAnnotations(AnnotationRecord2 lastAnnotation) {
        List<AnnotationRecord2> matches = new ArrayList<AnnotationRecord2>();
        for (AnnotationRecord2 other : viewer.annotationManager.getAnnotationRecords(lastAnnotation.getSequenceIndex(), false)) {
            if (isSameAssociation(lastAnnotation, other)) {
                matches.add(other);
            }
        }
        return matches;
    }

    private static boolean isSameAssociation(AnnotationRecord2 annotation1, AnnotationRecord2 annotation2) {
        // Matches visible annotations with an equal association key, leaving the selected one out.
        return !annotation2.isHidden() && annotation2 != annotation1 && GeneralUtilities.safeEquals(annotation1.getAssociationKey(), annotation2.getAssociationKey());
    }

    private static Map<String, Integer> countAnnotationTypes(List<AnnotationRecord2> list) {
        Map<String, Integer> typeAndCount = new HashMap<String, Integer>();
        for (AnnotationRecord2 match : list) {
            String type = match.getType();
            typeAndCount.put(type, typeAndCount.containsKey(type) ? typeAndCount.get(type) + 1 : 1);
        }
        return typeAndCount;
    }

    private static String describeAnnotationCount(Map.Entry<String, Integer> entry) {
        int count = entry.getValue();
        return "" + count + " " + entry.getKey() + " annotation" + (count > 1 ? "s" : "");
    }

    private static String describeAnnotationCounts(Map<String, Integer> counts) {
        List<String> descriptions = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            descriptions.add(describeAnnotationCount(entry));
        }
        return StringUtilities.humanJoin(descriptions);
    }

    private String askDeleteChoice(String message, String title, String deleteLabel) {
        String[] buttons = {deleteLabel, "Delete selected only", "Cancel"};
        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(buttons, title,
                viewer.canvas, Dialogs.DialogIcon.QUESTION);
        options.setMaxWidth(options.getMaxDimensions().width + 70);
        return (String) Dialogs.showDialog(options, message);
    }

    private boolean confirmAndDelete(String message, String title, String deleteLabel, final EditingAction editingAction) {
        String answer = askDeleteChoice(message, title, deleteLabel);
        if (deleteLabel.equals(answer)) {
            applyEdit(editingAction);
            return true;
        }
        // A null answer, from a closed dialog, counts as cancel; only "Delete selected only" lets
        // the caller go on with a single delete.
        return "Cancel".equals(answer)  || answer == null;
    }

    private boolean confirmDeleteAssociated(List<AnnotationRecord2> additional) {
        EditingAction action = new DeleteAssociatedEdit();
        boolean singleAdditional = additional.size() == 1;
        final String message = "This annotation is associated with " + describeAnnotationCounts(countAnnotationTypes(additional)) + ". " +
                "Do you want to delete " + (singleAdditional ? "the associated annotation too?" : "all associated annotations too?");
        String title = "Associated " + (singleAdditional ? "Annotation" : "Annotations");
        String deleteLabel = "Delete " + (singleAdditional ? "associated annotation": "all associated annotations");
        return confirmAndDelete(message, title, deleteLabel, action);
    }

    private boolean confirmDeleteRestrictionSites(AnnotationRecord2 lastAnnotation) {
        String enzyme = lastAnnotation.getName();
        List<AnnotationRecord2> otherSites = viewer.annotationManager.getAnnotationRecords(lastAnnotation.getSequenceIndex(), false);
        List<AnnotationRecord2> more = new ArrayList<AnnotationRecord2>();
        for (AnnotationRecord2 other: otherSites) {
            // Other visible annotations with the same name on this sequence count as sites of the
            // same enzyme.
            if (!other.isHidden() && other != lastAnnotation && other.getName().equals(enzyme)) {
                more.add(other);
            }
        }
        if (!more.isEmpty()) {
            String message = "This sequence is cut at multiple sites by this enzyme. " +
                "Do you want to delete all restriction sites for this enzyme?";
            EditingAction action = new DeleteSelectedAnnotationsEdit();
            String deleteLabel = "Delete all " + enzyme;
            return confirmAndDelete(message, "Other Restriction Sites", deleteLabel, action);
        }
        return false;
    }

    public boolean addSelectedAnnotation() {
        if (!checkEditable(false, true)) {
            return false;
        }
        if (!viewer.annotationEditor.isEnabled() || selectionModel.getSelectedAnnotation() == null) {
            return false;
        }
        applyEdit(new DeleteAnnotationsOfTypeEdit(selectionModel.getSelectedAnnotation().getType()));
        return true;
    }

    public void insertAnnotation(String type) {
        if (!checkEditable(false, true)) {
            return;
        }
        if (!viewer.annotationEditor.isEnabled()) {
            return;
        }
        applyEdit(new DeleteAnnotationsOfTypeEdit(type));
    }

    public boolean hasFreeEndGaps() {
        return freeEndGaps;
    }

    public void setIgnoreEndGaps(boolean ignoreEndGaps) {
        applyEdit(new IgnoreEndGapsEdit(ignoreEndGaps));
    }

    boolean isDefaultAlignment() {
        // Only alignments whose loaded document is a default alignment; a document that fails to
        // load gives false.
        return viewer.isAlignmentMode() && viewer.getDocumentAt(0, false).getDocumentOrNull() instanceof DefaultAlignmentDocument;
    }

    public void convertNucleotideType() {
        if (!canEditResidues()) {
            return;
        }
        applyEdit(new ConvertRnaDnaEdit());
        String type = ConvertRnaDnaEdit.isPredominantlyRna(viewer) ? "RNA" : "DNA";
        viewer.panel.setStatus("Converted to " + type + ". Click 'Save' to make the changes permanent.", true);
    }

    public void markResiduesChanged() {
        residuesChanged = true;
    }

    void setSiteState(int sequence, boolean siteState) {
        viewer.visibilityModel.setCircular(sequence, siteState);
        markResidueEdited(sequence);
    }

}
