/*
 * Tracks, checks and commits edits made in a sequence viewer. Each sequence has three change flags
 * (residues, properties, annotations), and consensus changes have their own flag. The editability
 * checks can show dialogs, offer to create editable copies, or offer to load on-disk data into
 * memory. Every edit is an EditAction: performAction records it in an undo history and then runs
 * it. The low-level helpers clearRegion, insertAt, insertGaps and shiftResidues change the
 * viewer's residues and raise the change flags. saveChanges reads those flags to write back to the
 * alignment, sequence list or individual sequence documents, then resets all edit state and the
 * history.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.ProgressTask;
import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocumentWithEditableAnnotations;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.OnDiskConverter;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPanel;
import com.nordedex.plugins.sequenceviewer.annotations.ChangedSequenceSet;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceSelection;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.XmlUtilities;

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
import jebl.util.ProgressListener;

import org.jdom.Element;

import unnamed.DebugLog;

/**
 * Holds the edit state of the viewer and selection passed to the constructor. The change-flag sets
 * are null until resetEditState has run, so that must happen before any flag is read or set.
 */
public final class SequenceEditor {
    SequenceViewerPanel viewer;
    private SequenceSelection selection;

    /**
     * Per-sequence flags indexed by viewer sequence index. They are rebuilt by resetEditState with
     * the current sequence count, shifted by markChanges, remapped by remapChanges and read by
     * saveChanges to decide what to write back.
     */
    private ChangedSequenceSet residueChanges;
    private ChangedSequenceSet annotationChanges;
    private ChangedSequenceSet propertyChanges;
    /**
     * Stands in for sequence index -1, the consensus, which has no slot in the per-sequence sets.
     */
    private boolean consensusChanged;
    /**
     * Global summary flags checked by hasChanges, hasPendingChanges and the early exit in
     * saveChanges, alongside the per-sequence sets.
     */
    private boolean sequencesChanged;
    private boolean annotationsChanged;
    /**
     * Raised from outside this class; saveChanges stores freeEndGaps as a per-document preference
     * only when this is set.
     */
    boolean endGapsChanged;
    private boolean editMode;
    boolean freeEndGaps;
    /**
     * Set by markChanges and remapChanges when sequences move or are reindexed; needsSave reads it
     * to suppress a reference-sequence save when nothing in the view can be edited.
     */
    private boolean alignmentEdited = false;

    /**
     * When true, saveChanges applies modifications automatically and never asks whether to update
     * the underlying sequences.
     */
    private static boolean forceOverwrite = false;

    /**
     * editable and readOnlyReason are set together by setEditable; the reason is the text of the
     * dialog checkEditableWithOptions shows when editing is refused.
     */
    private boolean editable = true;
    private String readOnlyReason;
    /**
     * True only while undo replays the history, so code run by the actions can tell a replay from
     * a fresh edit.
     */
    private boolean undoing;

    public SequenceEditor(SequenceViewerPanel viewer, SequenceSelection selection) {
        this.viewer = viewer;
        this.selection = selection;
    }

    public boolean canEdit() {
        return isEditMode();
    }

    public boolean isAlignmentEditable() {
        return isEditMode() && viewer.isAlignment();
    }

    /**
     * Rebuilds every change flag for the current sequence count and restores the end-gap setting
     * from the document. It is called after each save and before each undo replay.
     */
    public void resetEditState() {
        int count = viewer.getSequenceCount();
        residueChanges = new ChangedSequenceSet(count, true);
        propertyChanges = new ChangedSequenceSet(count, true);
        consensusChanged = false;
        annotationChanges = new ChangedSequenceSet(count, true);
        freeEndGaps = true;
        if (viewer.isAlignment()) {
            // The alignment's own free-end-gap setting is the default. It is replaced by the
            // stored "ignoreEndGaps" preference only when the document is not a
            // DefaultAlignmentDocument, because saveChanges writes that setting into
            // DefaultAlignmentDocument itself.
            freeEndGaps = viewer.getAlignment().isFreeEndGapAlignment();
            // retrieve setting from last edit and apply it
            if (!isDefaultAlignment()) {
                freeEndGaps = SequenceViewerPanel.getPreferences(viewer.getAnnotatedDocument(0, true).getURN()).getBoolean("ignoreEndGaps", freeEndGaps);
            }
        }
        sequencesChanged = false;
        annotationsChanged = false;
        alignmentEdited = false;
        viewer.circularity.reset();
        viewer.actions.reset();

    }

    /**
     * Clears all three flags for one sequence; the global flags and the consensus flag stay as
     * they are.
     */
    public void clearChangeFlags(int sequence) {
        residueChanges.set(sequence, false);
        propertyChanges.set(sequence, false);
        annotationChanges.set(sequence, false);
    }

    /**
     * Also true when only the reference-sequence choice has changed (needsSave), which
     * hasPendingChanges ignores.
     */
    public boolean hasChanges() {
        return sequencesChanged || annotationsChanged || endGapsChanged || needsSave();
    }

    /**
     * A modified reference sequence is worth saving unless no part of the view can be edited and
     * the alignment has been reordered or shifted. In that case the change is not reported as
     * unsaved.
     */
    private boolean needsSave() {
        if (!viewer.referenceSequence.isModified())
            return false;
        if (!canEditAny() && alignmentEdited) {
            return false;
        }
        return true;
    }



    public boolean hasPendingChanges() {
        return sequencesChanged || endGapsChanged || annotationsChanged;
    }

    /**
     * Index -1 asks about the consensus; any other index is true when any of its three flags is
     * set.
     */
    public boolean isSequenceChanged(int sequenceIndex) {
        if (sequenceIndex == -1)
            return consensusChanged;
        return residueChanges.get(sequenceIndex) ||
                annotationChanges.get(sequenceIndex) ||
                propertyChanges.get(sequenceIndex);
    }

    /**
     * Raises the residue and annotation flags but not the property flag; -1 goes to
     * consensusChanged instead. Either way sequencesChanged is raised.
     */
    public void markSequenceChanged(int sequenceIndex) {
        if (sequenceIndex == -1)
            consensusChanged = true;
        else {
            residueChanges.set(sequenceIndex, true);
            annotationChanges.set(sequenceIndex, true);
        }
        sequencesChanged = true;
    }

    /**
     * For a real index this raises the property flag rather than the annotation flag, and it
     * raises annotationsChanged. For -1 it raises consensusChanged.
     */
    public void markAnnotationChanged(int sequenceIndex) {
        if (sequenceIndex == -1)
            consensusChanged = true;
        else
            propertyChanges.set(sequenceIndex, true);
        annotationsChanged = true;
    }

    /**
     * Raises the annotation flag and sequencesChanged. There is no -1 branch, so the index is
     * passed straight to the set.
     */
    public void markPropertyChanged(int sequenceIndex) {
        annotationChanges.set(sequenceIndex, true);
        sequencesChanged = true;
    }

    /**
     * Returns true only when the alignment already accepts annotations, on its sequences or on its
     * consensus. Otherwise it offers a copy, and false comes back even when the copy is made, so
     * the current edit is dropped and the user continues in the new document.
     */
    public boolean confirmConsensusAnnotationsEditable() {
        if (!viewer.isAlignment()) {
            throw new IllegalStateException("Shouldn't call confirmConsensusAnnotationsEditable on non-alignments");
        }
        SequenceAlignmentDocument alignment = viewer.getAlignment();
        if (alignment.canSetAnnotations() || alignment.canSetAnnotationsOnConsensus()) {
            return true;
        }
        String message = "This alignment does not support annotations on its consensus sequence. Would you like to create a " +
                "copy of the alignment that does allow it?";
        if (!askCreateEditableCopy(message, false, null, alignment.canSetAnnotations())) {
            return false;
        }
        DocumentUtilities.addGeneratedPluginDocument(SequenceCreation.createEditableAlignment(viewer.getEditingAlignment()), true);
        return false;
    }

    /**
     * Full check with dialogs, requiring complete editability rather than annotation-only
     * editability.
     */
    public boolean checkEditable() {
        return checkEditableWithOptions(false, false, false,  false, false);
    }

    public boolean checkEditableSequence(int sequenceIndex) {
        return checkEditableRange(sequenceIndex, sequenceIndex + 1);
    }

    /**
     * The range (-1, 0) means only the consensus row and goes to the consensus-annotation check.
     * Any other range accepts annotation-only documents. When the range is exactly the reference
     * sequence (start = reference index, end = start + 1), checkSequences is passed as true, which
     * skips the working-alignment branch in checkAlignmentEditable.
     */
    public boolean checkEditableRange(int start, int end) {
        if (start == -1 && end == 0) {
            return confirmConsensusAnnotationsEditable();
        }
        boolean markedSequence = false;
        if (viewer.referenceSequence.hasReferenceSequence() && start == viewer.referenceSequence.getIndex() && end == start + 1) {
            markedSequence = true;
        }
        return checkEditableWithOptions(false, false, true, markedSequence, false);
    }

    /**
     * @param quiet a message dialog is displayed if the document is not editable. true prevents this dialog showing.
     * @param useDifferentReason if true, alignments are rejected because they cannot be made circular.
     * @param answerMarkedSequence if true, being able to edit annotations is enough.
     * @param checkSequences if true, the reference sequence is the one being edited.
     * @param deleteOperation if true, a sequence list that is not loaded into memory is accepted.
     * @return true if the current document(s) is/are editable
     */
    public boolean checkEditableWithOptions(boolean quiet, boolean useDifferentReason, boolean answerMarkedSequence, boolean checkSequences, boolean deleteOperation) {
        // Checks run from cheapest to most specific: the global read-only switch, the
        // circular-alignment refusal, the local-repository rule and the folder's write permission,
        // then the per-type check. Every refusal returns false, with a dialog unless quiet.
        if (!editable) {
            if (!quiet)
                Dialogs.showMessageDialog(readOnlyReason, "Cannot Edit", viewer.statusBar, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        if (useDifferentReason && viewer.hasConsensus()) {
            String message = "Making alignments circular is not yet supported.";
            if (!quiet)
                Dialogs.showMessageDialog(message, "Cannot Make Circular", viewer.statusBar, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        AnnotatedPluginDocument annotatedDocument = viewer.getAnnotatedDocument(0, false);
        if (!annotatedDocument.isInLocalRepository()) {
            String message = viewer.getDocumentCount() > 1 ? "These documents must be moved to your local documents before they can be edited" : "This document must be moved to your local documents before it can be edited";
            if (!quiet)
                Dialogs.showMessageDialog(message, "Cannot Edit", viewer.statusBar, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        DatabaseService database = annotatedDocument.getDatabase();
        if (database instanceof WritableDatabaseService) {
            if (((WritableDatabaseService) database).isReadOnly()) {
                String message = viewer.getDocumentCount() > 1 ? "You don't have permission to modify documents in this folder. They must be copied to another location before they can be edited." : "You don't have permission to modify documents in this folder. It must be copied to another location before it can be edited.";
                if (!quiet)
                    Dialogs.showMessageDialog(message, "Cannot Edit", viewer.statusBar, Dialogs.DialogIcon.INFORMATION);
                return false;
            }
        }
        // A virtual alignment has no annotated document of its own. It passes null and the
        // viewer's editing alignment, and sets isSequenceListOnly so that any editable copy is
        // built from the viewer's alignment.
        if (viewer.isVirtualAlignment()) {
            return checkAlignmentEditable(quiet, true, null, viewer.getEditingAlignment(), answerMarkedSequence, checkSequences, true);
        } else if (viewer.isAlignment()) {
            AnnotatedPluginDocument annDoc = viewer.getAnnotatedDocument(0, false);
            return checkAlignmentEditable(quiet, true, annDoc, annDoc.getDocumentOrNull(), answerMarkedSequence, checkSequences, false);
        } else {
            return checkSequenceListEditable(quiet, true, answerMarkedSequence, deleteOperation);
        }
    }

    /**
     * Checks whether the alignment can be edited and, if it cannot, offers to create an editable copy.
     * @param quiet if true, no dialog will popup, the function will silently return true or false
     * @param document the annotated document to copy when isSequenceListOnly is false.
     * @param documentOrNull the alignment to check.
     * @param answerMarkedSequence if true, being able to edit annotations is enough.
     * @param checkSequences if true, the reference sequence is the one being edited.
     * @param isSequenceListOnly if true, the alignment shown by the viewer is copied instead of the document.
     * @return true if the alignment is editable.
     */
    private boolean checkAlignmentEditable(boolean quiet, boolean alignmentOnly, AnnotatedPluginDocument document, PluginDocument documentOrNull, boolean answerMarkedSequence, boolean checkSequences, boolean isSequenceListOnly) {
        // An on-disk alignment that has not been loaded counts as editable here, because some
        // edits, such as annotating the reference or the consensus, work without loading it.
        boolean hasAlignment = viewer.getWorkingAlignment() != null;
        if (viewer.getOnDiskAlignment() != null && !hasAlignment) {
            // on-disk alignment that has not been loaded
            return true;
        }
        // With a working alignment, and unless the reference sequence is the target, the data must
        // be in memory. A quiet call refuses; a loud call runs LoadDocumentAction (recorded in
        // history) when alignment data is present, or asks before loading. The load size is
        // estimated from the working alignment's XML.
        if (hasAlignment && !checkSequences) {
            if (!alignmentOnly) {
                return false;
            }
            if (viewer.isLoaded()) {
                if (viewer.getAlignmentData() != null) {
                    if (quiet) {
                        return false;
                    }
                    performAction(new LoadDocumentAction(null, true, !answerMarkedSequence));
                }
                return true;
            }
            if (quiet) {
                return false;
            }
            return askLoadIntoMemory(answerMarkedSequence, viewer.getWorkingAlignment().toXML("x"));
        }

        // A combined alignment-and-sequence document is checked through its alignment part.
        if (documentOrNull instanceof CombinedAlignmentAndSequenceDocument)
            documentOrNull = ((CombinedAlignmentAndSequenceDocument)documentOrNull).getAlignmentDocument();
        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) documentOrNull;
        // Refused when the alignment is not editable, unless the caller only needs annotation
        // edits and the alignment accepts annotations.
        if (!alignment.isEditable() && (!answerMarkedSequence || !alignment.canSetAnnotations())) {
            // uneditable alignment
            if (quiet) {
                return false;
            }

            // display dialog
            String message = alignment.canSetAnnotations() ?
                    "This alignment is not fully editable. Only annotations may be edited on it." :
                    "This alignment is not editable.";
            String extraText = null;
            // suggest the sequence view when the input is a sequence
            if (SequenceDocument.class.isAssignableFrom(viewer.getInputDocument(0).getDocumentClass()) && !SummaryDocument.class.isAssignableFrom(viewer.getInputDocument(0).getDocumentClass())) {
                extraText = "To edit the sequence instead, select the <b>Sequence View</b> tab.";
            }

            if (!askCreateEditableCopy(message + "</html>", false, extraText, alignment.canSetAnnotations())) {
                return false;
            }

            // The copy is made from the viewer's alignment for virtual alignments and from the
            // annotated document otherwise. false is returned in both cases, so the edit is not
            // applied to this non-editable original.
            if (isSequenceListOnly) {
                DocumentUtilities.addGeneratedPluginDocument(SequenceCreation.createEditableAlignment(viewer.getEditingAlignment()), true);
            } else {
                DocumentUtilities.addGeneratedDocument(SequenceCreation.createEditableAlignment(document), true);
            }
            return false;
        }

        // Even an editable alignment is refused while reference-sequence gaps are hidden in the
        // layout.
        if (viewer.layoutOptions.isReferenceGapsHidden()) {
            String message = "Sorry, but editing is not supported when viewing an alignment with gaps in the reference sequence hidden. Try turning that setting off first under the \"Advanced/Layout\" settings.";
            if (quiet) {
                return false;
            }
            Dialogs.showMessageDialog(message, "Document is not editable", viewer.component, Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        return true;
    }

    /**
     * Asks the user whether an editable copy should be created.
     * @param message the reason the document is not editable
     * @param allowTitleChange true if several documents are concerned
     * @param extraText optional text appended to the message
     * @param isSequenceListOnly true if annotations can already be edited
     * @return true if the user chose to create an editable copy
     */
    private boolean askCreateEditableCopy(String message, boolean allowTitleChange, String extraText, boolean isSequenceListOnly) {
        // allowTitleChange switches the button, body and title to plural; the fourth flag adds
        // "non-annotation" because annotations can already be edited. The result is true only when
        // the create button's label comes back, so closing the dialog counts as cancel.
        String createCopyOfEditableText = "Create Editable Cop" + (allowTitleChange ? "ies" : "y");
        String cancelText = "Cancel";
        String fullText = "<html><b>" + message + "</b><br><br>To be able to make " + (isSequenceListOnly ? "non-annotation " : "") + "changes to " + (allowTitleChange ? "these documents, editable copies must be created" : "this document, an editable copy of it must be created.");

        if (extraText != null) {
            fullText += "<br><br>" + extraText;
        }
        fullText += "</html>";
        return createCopyOfEditableText.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{createCopyOfEditableText, cancelText}, "Non-Editable Document" + (allowTitleChange ? "s" : ""), viewer.component, Dialogs.DialogIcon.INFORMATION), fullText));
    }

    /**
     * Checks if the sequences or sequence lists in the viewer are editable and offers to create editable copies if not.
     * @param quiet if true, no dialog is shown
     * @param alignmentOnly if false, nothing is offered and false is returned for non-editable documents
     * @param answerMarkedSequence if true, being able to edit annotations is enough
     * @param deleteOperation if true, a sequence list that is not loaded into memory is accepted
     * @return true if the documents are editable
     */
    private boolean checkSequenceListEditable(boolean quiet, boolean alignmentOnly, boolean answerMarkedSequence, boolean deleteOperation) {
        // A delete operation accepts a working sequence list without loading it into memory.
        boolean hasSequenceListAlignment = viewer.getWorkingSequenceList() != null;
        if (deleteOperation && hasSequenceListAlignment) {
            return true;
        }
        // An on-disk list that has not been loaded is accepted here, like the on-disk alignment
        // case above.
        if (viewer.getOnDiskSequenceList() != null && !hasSequenceListAlignment) {
            // on-disk sequence list that has not been loaded
            return true;
        }
        // Same load-or-refuse logic as checkAlignmentEditable, with the size estimated from the
        // working list's XML.
        if (hasSequenceListAlignment) {
            if (!alignmentOnly) {
                return false;
            }
            if (viewer.isLoaded()) {
                if (viewer.getWorkingSequenceList() != null) {
                    if (quiet) {
                        return false;
                    }
                    performAction(new LoadDocumentAction(null, true, !answerMarkedSequence));
                }
                return true;
            }
            if (quiet) {
                return false;
            }
            return askLoadIntoMemory(answerMarkedSequence, viewer.getWorkingSequenceList().toXML());
        }

        // get all the documents in viewer
        List<AnnotatedPluginDocument> editableDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> nonEditableDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> editableSequenceLists = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> nonEditableSequenceLists = new ArrayList<AnnotatedPluginDocument>();

        final int count = viewer.getDocumentCount();
        // Starts true only when full editability is required. It turns false as soon as one
        // document cannot even take annotation edits, so when it stays true every refused document
        // still allows annotation editing. Example: one EditableSequenceDocument plus one
        // SequenceDocumentWithEditableAnnotations, with answerMarkedSequence false, gives one
        // non-editable document and the message "One of these documents is not fully editable".
        boolean allDocumentsFullyEditable = !answerMarkedSequence;
        for (int i = 0; i < count; i++) {
            AnnotatedPluginDocument annDoc = viewer.getDocument(i);
            if (SequenceDocument.class.isAssignableFrom(annDoc.getDocumentClass())) {
                if (isDocumentEditable(annDoc, answerMarkedSequence)) {
                    editableDocuments.add(annDoc);
                } else {
                    nonEditableDocuments.add(annDoc);
                }
                if (!answerMarkedSequence && !isDocumentEditable(annDoc, true)) {
                    allDocumentsFullyEditable = false;
                }
            } else if (SequenceListDocument.class.isAssignableFrom(annDoc.getDocumentClass())) {
                if (isSequenceListDocumentEditable(annDoc, answerMarkedSequence)) {
                    editableSequenceLists.add(annDoc);
                } else {
                    nonEditableSequenceLists.add(annDoc);
                }
                if (!answerMarkedSequence && !isSequenceListDocumentEditable(annDoc, true)) {
                    allDocumentsFullyEditable = false;
                }
            }
        }

        int numberNonEditable = nonEditableDocuments.size() + nonEditableSequenceLists.size();
        if (numberNonEditable == 0) {
            // all are editable
            return true;
        }

        // The copy dialog is offered only when alignmentOnly is set and not quiet; in every other
        // case non-editable documents just give false.
        if (alignmentOnly && !quiet) {
            // display dialog
            String message;
            boolean allowTitleChange = false;
            // Message chosen by counts. One document in the view, one refused of many, all
            // refused, or otherwise a number: 2 refused of 3 gives "2 of these documents are not
            // editable." with plural buttons.
            if (count == 1) {
                message = allDocumentsFullyEditable ?
                        "This document is not fully editable. Only annotations may be edited on it." :
                        "This document is not editable.";
            } else if (numberNonEditable == 1) {
                message = allDocumentsFullyEditable ?
                        "One of these documents is not fully editable. Only annotations may be edited on it." :
                        "One of these documents is not editable.";
            } else if (numberNonEditable == count) {
                message = allDocumentsFullyEditable ?
                        "These documents are not fully editable. Only annotations may be edited in them." :
                        "These documents are not editable.";
                allowTitleChange = true;
            } else {
                allowTitleChange = numberNonEditable > 1;
                message = ""+numberNonEditable+" of these documents are not "+ (allDocumentsFullyEditable ? "fully editable. Only annotations may be edited in them." : "editable.");
            }
            if (!askCreateEditableCopy(message, allowTitleChange, null, allDocumentsFullyEditable)) {
                return false;
            }


            // Each copy receives the viewer's unsaved edits for its source through
            // copyAnnotationsToDocument, so pending changes carry over to the new document.
            List<AnnotatedPluginDocument> generatedDocuments = new ArrayList<AnnotatedPluginDocument>();
            for (AnnotatedPluginDocument annotatedDocument : nonEditableDocuments) {
                AnnotatedPluginDocument result = SequenceCreation.createEditableSequence(annotatedDocument);
                generatedDocuments.add(result);
                copyAnnotationsToDocument(annotatedDocument, result);
            }

            for (final AnnotatedPluginDocument annotatedDocument : nonEditableSequenceLists) {
                // Sequence-list copies run under a cancellable progress dialog. A null result
                // (cancel) ends the method before any generated document is added.
                AnnotatedPluginDocument result = viewer.progressRunner.runWithProgress("Creating document", true, new ProgressTask<AnnotatedPluginDocument>() {
                    public AnnotatedPluginDocument execute(ProgressListener pl) {
                        return SequenceCreation.createEditableSequenceList(annotatedDocument);
                    }
                });
                if (result == null)
                    return false;
                generatedDocuments.add(result);
                copyAnnotationsToDocument(annotatedDocument, result);
            }
            // The editable originals are passed to be deselected when the copies are added.
            List<AnnotatedPluginDocument> toDeselect = new ArrayList<AnnotatedPluginDocument>();
            toDeselect.addAll(editableDocuments);
            toDeselect.addAll(editableSequenceLists);
            DocumentUtilities.addGeneratedDocuments(generatedDocuments, true, toDeselect);
            // false even after copies exist, because the requested edit must not touch the
            // originals.
            return false;
        }
        return false;
    }

    /**
     * Display a dialog asking if want to load and returns true or false depending on user action.
     * @param quiet passed on inverted when loading the document
     * @param sequenceListXml the document whose size is estimated
     * @return true if the document was loaded
     */
    private boolean askLoadIntoMemory(boolean quiet, Element sequenceListXml) {
        // The estimate is twice the XML's file data size. A dialog appears when this reaches
        // 100,000,000 bytes, or when free memory is below the estimate counted in millions of
        // bytes. Example: 60,000,000 bytes of data gives 120,000,000, so the user is asked.
        long size = XmlUtilities.getFileDataSize(sequenceListXml);
        size *= 2;

        boolean docLoadConfirmed;
        if (size >= 100 * 1000 * 1000 || SystemUtilities.isAvailableMemoryLessThan(size / 1000 / 1000)) {
            // display dialog for large documents
            String message = "<html>In order to edit this document it needs to be fully loaded into memory. This may be slow and use up a lot of memory, probably around " + StringUtilities.bytesToString(size) + ".";

            if (viewer.hasConsensus()) {
                message += "<br><br>Note: Some editing operations such as annotating the consensus or reference sequence do not require loading the document into memory.";
            } else {
                message += "<br><br>Note: Some editing operations such as trimming or deleting all trim annotations do not require loading the document into memory.";
            }

            String createCopyOfEditableText = "Load Document Into Memory";
            String cancelText = "Cancel";
            message += "</html>";
            Object option = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{createCopyOfEditableText, cancelText}, "Load for editing?", viewer.component, Dialogs.DialogIcon.INFORMATION), message);
            docLoadConfirmed = createCopyOfEditableText.equals(option);
        } else {
            // small document, no need for confirmation
            docLoadConfirmed = true;
        }

        if (!docLoadConfirmed) {
            return false;
        }

        // memory warning
        if (Utils.promptAboutInsufficientMemory(size,
                "load this document into memory for editing")) {
            return false;
        }

        // load document
        return viewer.loadIntoMemory(true, true, true, !quiet);
    }

    /**
     * Carries pending edits across to a newly created copy. Each viewer sequence whose annotated
     * document is the same object as source is applied to target. This path is only reached for
     * non-alignment views, since applyUnsavedChanges throws on alignments.
     */
    private void copyAnnotationsToDocument(AnnotatedPluginDocument source, AnnotatedPluginDocument target) {
        if (hasChanges()) {
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                if (viewer.getAnnotatedDocument(i, false) == source) {
                    applyUnsavedChanges(target, i);
                }
            }
        }
    }

    /**
     * The second argument is forwarded as answerMarkedSequence.
     */
    private boolean isDocumentEditable(AnnotatedPluginDocument document, boolean alignmentOnly) {
        return isDocumentClassEditable(document.getDocumentClass(), alignmentOnly);
    }

    /**
     * Fully editable sequences always pass; sequences that only allow annotation edits pass only
     * when annotation edits are all that is asked.
     */
    private boolean isDocumentClassEditable(Class<? extends PluginDocument> documentClass, boolean answerMarkedSequence) {
        if (EditableSequenceDocument.class.isAssignableFrom(documentClass)) {
            return true;
        }
        if (answerMarkedSequence && SequenceDocumentWithEditableAnnotations.class.isAssignableFrom(documentClass)) {
            return true;
        }
        return false;
    }

    /**
     * A list whose document is not loaded is refused. An ExtendedEditableSequenceListDocument
     * passes outright, since saving can swap in editable copies of its members. Otherwise every
     * member of the viewer's residue type must pass, and an empty list passes.
     */
    private boolean isSequenceListDocumentEditable(AnnotatedPluginDocument annotatedDocument, boolean answerMarkedSequence) {
        SequenceListDocument sequenceListDocument = (SequenceListDocument) annotatedDocument.getDocumentOrNull();
        if (sequenceListDocument == null) {
            return false;
        }
        if (sequenceListDocument instanceof ExtendedEditableSequenceListDocument) {
            return true;
        }
        List<? extends SequenceDocument> sequences;
        if (viewer.isNucleotide()) {
            sequences = sequenceListDocument.getNucleotideSequences();
        } else {
            sequences = sequenceListDocument.getAminoAcidSequences();
        }
        for (SequenceDocument sequenceDocument : sequences) {
            if (!isDocumentClassEditable(sequenceDocument.getClass(), answerMarkedSequence)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For sequence lists, alignmentOnly false means no dialog and no copy offer. A working list in
     * memory is reported as not editable here, while an unloaded on-disk list counts as editable.
     */
    private boolean canEditCurrentDocument() {
        if (viewer.isAlignment()) {
            return viewer.getEditingAlignment().isEditable();
        } else {
            return checkSequenceListEditable(false, false, false, false);
        }
    }

    /**
     * Writes every pending change back to the documents, then resets edit state, clears undo
     * history and refreshes the viewer. The end-gap preference and the reference-sequence choice
     * are saved first, because they can change on their own.
     */
    public void saveChanges() {
        if (endGapsChanged) {
            SequenceViewerPanel.getPreferences(viewer.getAnnotatedDocument(0, true).getURN())
                    .putBoolean("ignoreEndGaps", freeEndGaps);
            endGapsChanged = false;
            viewer.actions.update();
        }

        // DefaultAlignmentDocument is skipped here because its reference index is written directly
        // through setContigReferenceSequenceIndex further down.
        if (needsSave() && !isDefaultAlignment()) {
            viewer.referenceSequence.applyChanges();
            viewer.actions.update();
        }

        // Nothing to write when neither the global flags nor a reference change need saving.
        if (!sequencesChanged && !annotationsChanged) {
            if (!needsSave()) {
                return;
            }
        }
        // Typing that is still buffered must be committed before the residues are read for saving.
        viewer.residues.commitPending();

        // Check if the document has changed elsewhere and mark all properties as changed if they have
        boolean canEditCurrent = !viewer.isUpToDate() && canEditCurrentDocument();
        if (canEditCurrent) {
            DebugLog.info("Saving all properties to all sequences because the document has changed elsewhere.");
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                sequencesChanged = true;
                annotationsChanged = true;
                residueChanges.set(i, true);
                annotationChanges.set(i, true);
                propertyChanges.set(i, true);
            }
            consensusChanged = true;
        }
        // An on-disk list or alignment must first become a working document. A failed conversion
        // is logged and the save stops with all flags still set. An alignment is converted only
        // when the reference index is 0 or below.
        if (viewer.getOnDiskSequenceList() != null && viewer.getWorkingSequenceList() == null) {
            if (!OnDiskConverter.convertToSequenceList(viewer)) {
                DebugLog.warning("Failed to convert to sequence list on disk in preparation for saving");
                return;
            }
        }
        boolean converted = false;
        if (viewer.getOnDiskAlignment() != null && viewer.getWorkingAlignment() == null && viewer.referenceSequence.getIndex() <= 0) {
            if (!OnDiskConverter.convertToAlignment(viewer)) {
                DebugLog.warning("Failed to convert to alignment on disk in preparation for saving");
                return;
            }
            converted = true;
        }

        if (viewer.isAlignment()) {
            AnnotatedPluginDocument annotatedAlignment = viewer.getAnnotatedDocument(0, false);
            SequenceAlignmentDocument alignment = viewer.getEditingAlignment();

            // These calls throw with the recent edit history attached; reaching them means an edit
            // got past the editability checks.
            if (!alignment.isEditable() && sequencesChanged) {
                failWithHistory("should not have been able to make changes to a non editable alignment.");
            }
            if (!alignment.canSetAnnotations() && annotationsChanged) {
                failWithHistory("should not have been able to make annotation changes to a non editable-annotations alignment.");
            }

            if ((sequencesChanged || annotationsChanged) && viewer.queryCentricView.isCompact()) {
                failWithHistory("should not have been able to make changes to a compact query centric view.");
            }

            // firstMode and secondMode bound the viewer indexes written back. All sequences are
            // written for in-memory alignments. When alignment data is held outside memory, only
            // the reference at index 0 is written, or nothing at all. Example: outside-memory data
            // with a reference sequence gives the range [0, 1).
            int firstMode = 0;
            int secondMode = viewer.getSequenceCount();
            // Out-of-memory data attached to the editing alignment. A reference sequence is
            // removed or added at index 0 to match the viewer's current choice, and adding one
            // requires the viewer's reference index to be 0.
            if (viewer.getAlignmentData() != null && viewer.getAlignmentData() != viewer.getOnDiskAlignment()) {
                ((DefaultAlignmentDocument) alignment).setAlignmentDataForSequencesNotInMemory(viewer.getAlignmentData());
                boolean wasConsensus = alignment.getContigReferenceSequenceIndex() >= 0;
                boolean isConsensus = viewer.referenceSequence.hasReferenceSequence();
                if (wasConsensus && !isConsensus) {
                    // Remove the reference sequence
                    alignment.removeSequence(0);
                }
                if (isConsensus && !wasConsensus) {
                    if (viewer.referenceSequence.getIndex() != 0) {
                        throw new IllegalStateException("refSeqIndex=" + viewer.referenceSequence.getIndex());
                    }
                    ((DefaultAlignmentDocument) alignment).addContigReferenceSequence(viewer.getCurrentSequence(0));
                }
                viewer.alignmentDataLoaded();
                if (converted) {
                    viewer.alignmentConverted();
                }
            }
            if (viewer.getAlignmentData() != null){
                secondMode = 0;
                if (viewer.referenceSequence.hasReferenceSequence()) {
                    assert viewer.referenceSequence.getIndex() == 0;
                    secondMode = 1;
                }
            }

            boolean saveChangesToUnderlyingDocuments = true;
            boolean autoApplyModifications = false;
            // With forceOverwrite, modifications are applied automatically and the question about
            // underlying documents is skipped.
            if (forceOverwrite) {
                autoApplyModifications = true;
                saveChangesToUnderlyingDocuments = false;
            }

            // When rewriting everything after an outside change, all sequences are removed, so the
            // next block re-adds them from the viewer and marks each as changed.
            if (canEditCurrent && alignment.canAddAndRemoveSequences()) {
                for (int i = alignment.getNumberOfSequences() - 1; i >= 0; i--) {
                    alignment.removeSequence(i);
                }
            }

            int numSequences = viewer.getOriginalSequenceCount();
            // If there are any new sequences, add them
            if (alignment.getNumberOfSequences() < numSequences && viewer.getAlignmentData() == null) {
                int[] invertedOrder = new int[numSequences];
                for (int i = 0; i < numSequences; i++) {
                    invertedOrder[viewer.getOriginalIndex(i)] = i;
                }
                for (int i = alignment.getNumberOfSequences(); i < numSequences; i++) {
                    int originalPosition = invertedOrder[i];
                    if (originalPosition >= viewer.getSequenceCount()) {
                        CharSequence s = CharSequenceUtilities.repeatedCharSequence("A", viewer.getLength());
                        SequenceDocument newSequence = SequenceCreation.createSequence(viewer.isProtein(), "x",
                                s, Collections.<SequenceAnnotation>emptyList(), null, null);
                        alignment.addSequence(newSequence);
                    } else {
                        // originalPosition is the index into the original set of sequences
                        alignment.addSequence(viewer.getCurrentSequence(originalPosition));
                        alignment.setReferencedDocument(i, viewer.getSourceDocument(originalPosition));
                        // Mark changed
                        residueChanges.set(originalPosition, true);
                        propertyChanges.set(originalPosition, true);
                        annotationChanges.set(originalPosition, true);
                        sequencesChanged = true;
                        annotationsChanged = true;
                    }
                }
            }



            // First pass, used only to ask once whether edits should flow to the original
            // sequences. After the first eligible sequence, saveChangesToUnderlyingDocuments is
            // false, so the dialog cannot repeat. Cancel ends the save with the flags untouched.
            for (int i = firstMode; i < secondMode; i++) {
                if (isSequenceChanged(i)) {
                    NucleotideGraph graph = viewer.graphs.getGraph(i);
                    int alignmentIndex = viewer.getOriginalIndex(i);

                    boolean chromatogramUpdate = graph != null && graph.hasChromatogramPositionsForResidues();

                    AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(alignmentIndex);
                    if ((propertyChanges.get(i) || residueChanges.get(i)) && saveChangesToUnderlyingDocuments && referencedDocument != null) {
                        PluginDocument underlyingSequenceDocument = referencedDocument.getDocumentOrNull();
                        // When the referenced document is a sequence list, the actual original is
                        // the member at the referenced sequence's list index, or null if that
                        // index is out of range.
                        if(underlyingSequenceDocument instanceof SequenceListDocument) {
                            int indexInList = alignment.getReferencedSequence(alignmentIndex).getIndexInSequenceListDocument();
                            underlyingSequenceDocument = getSequenceFromList((SequenceListDocument)underlyingSequenceDocument, indexInList);
                        }
                        if(underlyingSequenceDocument instanceof EditableSequenceDocument && !(underlyingSequenceDocument instanceof CombinedAlignmentAndSequenceDocument)) {
                            // Chromatogram-position changes are offered to the original only when
                            // it can store a graph. The answer sets autoApplyModifications; any
                            // answer other than No means yes.
                            if (!chromatogramUpdate || underlyingSequenceDocument instanceof EditableNucleotideGraphSequenceDocument) {
                                String message = "Do you wish to apply changes to the original sequences?\n\nIf you choose no, this alignment will permanently discard references to the original sequences and you will no longer be able to apply changes to the originals.";
                                Window window = FocusManager.getCurrentManager().getActiveWindow();
                                Object result = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Apply Changes to Originals?", window, Dialogs.DialogIcon.INFORMATION), message, "applyChangesToOriginalSequences", "Remember My Preference");
                                if (result.equals(Dialogs.CANCEL)) {
                                    return;
                                }
                                autoApplyModifications = !result.equals(Dialogs.NO);
                                saveChangesToUnderlyingDocuments = false;
                            }
                        }
                    }
                }
            }


            // Second pass: writes each changed sequence into the alignment. Residue or annotation
            // changes on a non-editable alignment throw, since only annotations can be set there.
            boolean editable = alignment.isEditable();
            for (int i = firstMode; i < secondMode; i++) {
                if (isSequenceChanged(i)) {
                    boolean nonAnnotationChanges = residueChanges.get(i) || annotationChanges.get(i);
                    if (nonAnnotationChanges && !editable) {
                        throw new IllegalStateException("Should not have been able to make non-annotation changes to non-editable alignment");
                    }

                    List<SequenceAnnotation> annotations = viewer.annotations.getSequenceAnnotations(i, false);
                    CharSequence residues = viewer.residues.getCharSequence(i);
                    NucleotideGraph graph = viewer.graphs.getGraph(i);

                    int alignmentIndex = viewer.getOriginalIndex(i);
                    // When rewriting everything, the alignment's reference is first pointed back
                    // at the viewer's source document.
                    if (canEditCurrent) {
                        alignment.setReferencedDocument(alignmentIndex, viewer.getSourceDocument(i));
                    }


                    AnnotatedPluginDocument referencedDocument = alignment.getReferencedDocument(alignmentIndex);
                    // When edits are applied to originals, a renamed referenced document is saved
                    // here. The name is applied before the alignment update below.
                    if (nonAnnotationChanges && referencedDocument != null && autoApplyModifications && viewer.names.applyName(referencedDocument, i)) {
                        referencedDocument.save();
                    }

                    // set annotations
                    if (editable) {
                        // If alignment is editable, we can set both annotations and sequence
                        alignment.updateSequence(alignmentIndex, residues, annotations, graph, autoApplyModifications);
                    } else {
                        // If alignments is not editable, we can set annotations
                        alignment.setAnnotations(alignmentIndex, annotations, autoApplyModifications);
                    }


                    // Names and mate pairs are only set on editable alignments. A pending new name
                    // is used, and during a full rewrite the current name as well. The mate index
                    // is converted to an original index, with -1 for no mate.
                    if (editable) {
                        // set name
                        String name = viewer.names.getNewName(i);
                        if (canEditCurrent && name == null)
                            name = viewer.names.getName(i);
                        if (name != null)
                            alignment.setSequenceName(alignmentIndex, name, autoApplyModifications);

                        // set mate pair
                        if (viewer.pairedReads.hasAnyPairedReads()) {
                            int mate = viewer.pairedReads.getMateIndex(i);
                            alignment.setMates(alignmentIndex, mate >= 0 ? viewer.getOriginalIndex(mate) : -1, viewer.pairedReads.getMateExpectedDistance(i));
                        }
                    }


                    // The viewer takes the alignment's stored copy of the sequence so that later
                    // edits start from what was saved.
                    viewer.updateSequence(i, alignment.getSequence(alignmentIndex));
                }
                // Flags are cleared for every index in the range, changed or not.
                propertyChanges.set(i, false);
                residueChanges.set(i, false);
                annotationChanges.set(i, false);

            }
            // The consensus annotations are converted to immutable annotations. A dedicated
            // consensus setter is used when present; otherwise they are set at index -1, which
            // throws if neither kind of annotation editing is allowed.
            if (consensusChanged) {
                if (!alignment.canSetAnnotationsOnConsensus() && !alignment.canSetAnnotations()) {
                    throw new IllegalStateException("Should not have been able to modify annotations on alignment with uneditable consensus");
                }
                List<EditableAnnotation> editableAnnotations = viewer.annotations.getEditableAnnotations(-1, false);
                List<SequenceAnnotation> immutableAnnotations = new ArrayList<SequenceAnnotation>(editableAnnotations.size());
                for (EditableAnnotation editable1 : editableAnnotations) {
                    immutableAnnotations.add(editable1.toSequenceAnnotation());
                }
                if (alignment.canSetAnnotationsOnConsensus()) {
                    alignment.setAnnotationsOnConsensus(immutableAnnotations);
                }
                else {
                    alignment.setAnnotations(-1, immutableAnnotations, false);
                }
                consensusChanged = false;
            }

            int[] order = viewer.getSequenceOrder();
            int numSequencesInAlignment = viewer.getOriginalSequenceCount();
            // reorder sequences
            if (viewer.getAlignmentData() == null) {
                if (order != null)
                    alignment.reorderSequences(order);

                // delete any extra sequences remaining at the end
                for (int i = numSequencesInAlignment - 1; i >= viewer.getSequenceCount(); i--) {
                    alignment.removeSequence(i);
                }
            }


            // The end-gap and reference-index settings are held on DefaultAlignmentDocument. The
            // reference is marked saved only here, which is why needsSave skips applyChanges for
            // this class.
            if (alignment instanceof DefaultAlignmentDocument) {
                final DefaultAlignmentDocument dad = (DefaultAlignmentDocument) alignment;

                dad.setFreeEndGapAlignment(freeEndGaps);
                dad.setContigReferenceSequenceIndex(viewer.referenceSequence.getIndex());
                viewer.referenceSequence.markSaved();
            }

            annotatedAlignment.saveDocument();
            viewer.documentsChanged();
        } else {
            // not an alignment
            DelayDialog.executeTask("Saving ...",
                    new Runnable() {
                        public void run() {
                            saveDocuments();
                        }
                    });
        }
        viewer.saveState.documentSaved();

        // After saving, undo cannot reach back past the save, so the history is cleared. The
        // selection is captured before refreshAfterHistory clears it and restored afterwards.
        resetEditState();
        clearHistory();
        viewer.refreshSequences();
        if (viewer.isAlignment()) {
            viewer.refreshConsensus();
        }
        viewer.refreshAnnotations();
        viewer.renderers.refresh();
        SequenceViewerSelectionState selectionState = viewer.selection.getState();
        refreshAfterHistory();
        viewer.selection.restore(selectionState);
        viewer.actions.update();

        // load immediately if significantly below maximum
        if (viewer.editor.isEditMode() && (viewer.getWorkingSequenceList() != null || viewer.getAlignmentData() != null)){
            long size = 2L * XmlUtilities.getFileDataSize(viewer.hasConsensus() ? viewer.getAlignmentData().toXML("x") :
                    viewer.getWorkingSequenceList().toXML());
            if (size < 5 * 1000 * 1000 * 2) {
                viewer.loadIntoMemory(true, true, true, true);
            } else {
                viewer.editor.setEditMode(false);
            }
        }
    }

    /**
     * Chooses the nucleotide or amino-acid members according to the viewer's type. It returns null
     * for any index outside the list, including -1.
     */
    private PluginDocument getSequenceFromList(SequenceListDocument doc, int index) {
        List<? extends SequenceDocument> sequences;
        if (viewer.isNucleotide()) {
            sequences = doc.getNucleotideSequences();
        }
        else {
            sequences = doc.getAminoAcidSequences();
        }
        return index >= 0 && index < sequences.size() ? sequences.get(index) : null;
    }

    /**
     * A working list in memory replaces the on-disk list's contents wholesale, and the
     * per-sequence flags are not consulted. Otherwise each sequence with residue or property
     * changes is applied to its own document.
     */
    private void saveDocuments() {
        DefaultSequenceListDocument editedSequenceList = viewer.getWorkingSequenceList();
        if (editedSequenceList != null) {
            viewer.getOnDiskSequenceList().replaceContents(editedSequenceList);
            viewer.getDocument(0).saveDocument();
            viewer.sequenceListReplaced();
            return;
        }
        Set<AnnotatedPluginDocument> toSave = new LinkedHashSet<AnnotatedPluginDocument>();
        for (int i = 0; i < viewer.getSequenceCount(); i++) {
            if (residueChanges.get(i) || propertyChanges.get(i)) {
                AnnotatedPluginDocument annotatedDoc = viewer.getAnnotatedDocument(i, false);
                applyUnsavedChanges(annotatedDoc, i);
                // Standalone sequences are saved inside applyUnsavedChanges. A list holding
                // several changed members goes into a LinkedHashSet, so it is saved once, in
                // first-seen order.
                if (viewer.isInSequenceList(i)) {
                    toSave.add(annotatedDoc);
                }
            }
        }


        addAlignmentToSaveSet(toSave);
        for (AnnotatedPluginDocument doc : toSave) {
             doc.saveDocument();
        }
        // Reloads each changed viewer sequence from the document just saved, so the viewer shows
        // the stored state. Annotation flags are left for resetEditState to clear.
        for (int i = 0 ; i < viewer.getSequenceCount() ; i++) {
            if (residueChanges.get(i) || propertyChanges.get(i)) {
                AnnotatedPluginDocument annotated = viewer.getAnnotatedDocument(i,false);
                PluginDocument doc = annotated.getDocumentOrNull();
                if(doc != null) {
                    SequenceDocument sequence;
                    if(doc instanceof SequenceListDocument) {
                        SequenceListDocument sequenceList = (SequenceListDocument)doc;
                        if(viewer.isNucleotide()) {
                            sequence = sequenceList.getNucleotideSequences().get(viewer.getIndexInList(i));
                        }
                        else if(viewer.isProtein()) {
                            sequence = sequenceList.getAminoAcidSequences().get(viewer.getIndexInList(i));
                        }
                        else {
                            sequence = (SequenceDocument)doc;
                        }
                    }
                    else {
                        sequence = (SequenceDocument)doc;
                    }

                    if (sequence != null) {
                        viewer.updateSequence(i, sequence);
                    }
                }
                residueChanges.set(i, false);
                propertyChanges.set(i, false);
            }
        }
    }

    /**
     * For an editable sequence list, applies the viewer's order and removes sequences deleted in
     * the viewer, working from the end. The viewer's original indices are then reset to 0..n-1
     * because the list now matches the view. Example: 4 shown of 5 originals removes index 4 and
     * sets indices [0,1,2,3].
     */
    private void addAlignmentToSaveSet(Set<AnnotatedPluginDocument> toSave) {
        if (viewer.isSequenceList()) {
            AnnotatedPluginDocument doc = viewer.getAnnotatedDocument(0, false);
            PluginDocument sequenceList = doc.getDocumentOrNull();
            if (sequenceList instanceof EditableSequenceListDocument) {
                EditableSequenceListDocument listDocument = (EditableSequenceListDocument)sequenceList;
                int[] order = viewer.getSequenceOrder();
                int numSequencesInList = viewer.getOriginalSequenceCount();
                // reorder sequences
                if (viewer.isNucleotide()) {
                    if(order != null)
                        listDocument.reorderNucleotideSequences(order);
                    // delete any extra sequences remaining at the end
                    for (int i = numSequencesInList - 1; i >= viewer.getSequenceCount(); i--) {
                        listDocument.removeNucleotideSequence(i);
                    }
                }
                else {
                    if(order != null)
                        listDocument.reorderAminoAcidSequences(order);
                    // delete any extra sequences remaining at the end
                    for (int i = numSequencesInList - 1; i >= viewer.getSequenceCount(); i--) {
                        listDocument.removeAminoAcidSequence(i);
                    }
                }
                int[] validIndices = new int[viewer.getSequenceCount()];
                for (int i = 0; i < viewer.getSequenceCount(); i++) {
                    validIndices[i] = i;
                }
                viewer.setOriginalIndices(validIndices);
                toSave.add(doc);
            }
        }
    }

    /**
     * Writes one viewer sequence's pending residues, annotations, circularity and name into its
     * document. For a list, the document is the member at the viewer's list index. Standalone
     * documents are saved here; lists are saved by the caller.
     */
    public void applyUnsavedChanges(AnnotatedPluginDocument annotatedDocument, int i) {
        if (viewer.isAlignment()) {
            throw new IllegalStateException("applyUnsavedChangesToDocument may not be called on alignments");
        }
        PluginDocument document = annotatedDocument.getDocumentOrNull();

        ExtendedEditableSequenceListDocument extDoc = null;
        if(document instanceof ExtendedEditableSequenceListDocument) {
            extDoc = (ExtendedEditableSequenceListDocument)document;
        }

        boolean isSequenceList = document instanceof SequenceListDocument;
        if (document instanceof SequenceListDocument) {
            SequenceListDocument sequenceList = (SequenceListDocument)document;
            if(viewer.isNucleotide()) {
                document = sequenceList.getNucleotideSequences().get(viewer.getIndexInList(i));
            }
            if(viewer.isProtein()) {
                document = sequenceList.getAminoAcidSequences().get(viewer.getIndexInList(i));
            }
            // Extended editable lists skip the check because a non-editable member can be replaced
            // by an editable copy below.
            if(extDoc == null) {
                checkSequenceEditable(document, i);
            }
        }
        else {
            // not a sequence list
            checkSequenceEditable(document, i);
        }

        List<SequenceAnnotation> annotations = viewer.annotations.getSequenceAnnotations(i, false);
        boolean circular = viewer.circularity.isCircular(i);
        String name = viewer.names.getNewName(i);

        SequenceCharSequence residues = viewer.residues.getSequence(i);


        // Shortcut: an immutable original with no annotations, no circularity and no new name is
        // replaced in the list by the residue sequence itself, with no copy made.
        if(document instanceof ImmutableSequence && annotations.isEmpty() && !circular && name == null) {
            replaceSequenceInList(i, extDoc, (SequenceDocument)residues);
            return;
        }
        else if(!(document instanceof SequenceDocumentWithEditableAnnotations) || (hasAnyChange(i) && !(document instanceof EditableSequenceDocument))) {
            document = SequenceUtilities.createSequenceCopyEditable((SequenceDocument)document);
            replaceSequenceInList(i, extDoc, (SequenceDocument)document);
        }

        // Annotation-only documents receive just the annotations; fully editable ones also get
        // circularity, residues and, when they support it, a graph.
        if (!(document instanceof EditableSequenceDocument)) {
            SequenceDocumentWithEditableAnnotations sequence = (SequenceDocumentWithEditableAnnotations)document;
            sequence.setAnnotations(annotations);
        }
        else {
            EditableSequenceDocument sequence = (EditableSequenceDocument)document;
            sequence.setCircular(circular);
            if (isSequenceList && TestGeneious.isRunningTest()) {
                DebugLog.warning("Save to " + annotatedDocument.getName() + " for index=" + i + "/" + viewer.getIndexInList(i) + " was=" + sequence.getSequenceString() + " now=" + residues);
            }
            if (document instanceof EditableNucleotideGraphSequenceDocument) {
                EditableNucleotideGraphSequenceDocument sequenceGraph = (EditableNucleotideGraphSequenceDocument)document;
                NucleotideGraph graph = viewer.graphs.getGraph(i);
                // Without a graph from the viewer, the residues are used as the graph when they
                // carry one.
                if (graph == null && residues instanceof NucleotideGraph) {
                    graph = (NucleotideGraph) residues;
                }
                sequenceGraph.setSequenceAndAnnotationsAndGraph(residues, annotations, graph);
            } else {
                sequence.setSequenceAndAnnotations(residues, annotations);
            }

            // The name is applied to the annotated document, then the inner document is renamed.
            // The annotated document's own name changes only for standalone sequences outside
            // consensus views.
            viewer.names.applyName(annotatedDocument, i);
            if (name != null) {
                if(document instanceof Renamable)
                    ((Renamable)document).setName(name);
                if (!viewer.isInSequenceList(i) && !viewer.hasConsensus()) {
                    annotatedDocument.setName(name);
                }
            }
        }
        if (!viewer.isInSequenceList(i)) {
            annotatedDocument.saveDocument();
        }
    }


    /**
     * @see #applyUnsavedChanges(com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument, int)
     * @param index the sequence index in the editor.
     * @return the sequence document to save for this index.
     */
    public SequenceDocument getSequenceWithChanges(int index) {
        SequenceDocument document = viewer.getOriginalSequence(index);

        List<SequenceAnnotation> annotations = viewer.annotations.getSequenceAnnotations(index, false);
        boolean circular = viewer.circularity.isCircular(index);
        String name = viewer.names.getNewName(index);

        SequenceCharSequence residues = viewer.residues.getSequence(index);

        if(document instanceof ImmutableSequence && annotations.isEmpty() && !circular && name == null) {
            return (ImmutableSequence)residues;
        }

        DefaultSequenceDocument replacementDoc = SequenceUtilities.createSequenceCopyEditable(document);
        replacementDoc.setCircular(circular);
        if (replacementDoc instanceof EditableNucleotideGraphSequenceDocument) {
            NucleotideGraph graph = viewer.graphs.getGraph(index);
            // With no viewer graph, the residues object is cast to NucleotideGraph and used as the
            // graph.
            if (graph == null) {
                graph = (NucleotideGraph) residues;
            }
            ((EditableNucleotideGraphSequenceDocument)replacementDoc).setSequenceAndAnnotationsAndGraph(residues, annotations, graph);
        } else {
            replacementDoc.setSequenceAndAnnotations(residues, annotations);
        }
        if (name != null) {
            replacementDoc.setName(name);
        }
        return replacementDoc;
    }
    /**
     * Every document must at least accept annotations, and residue or annotation changes need a
     * fully editable document.
     */
    private void checkSequenceEditable(PluginDocument document, int i) {
        if (!(document instanceof SequenceDocumentWithEditableAnnotations)) {
            throw new IllegalStateException(
                    "should not have been able to make changes to a non editable sequence.");
        }
        if (hasAnyChange(i) && !(document instanceof EditableSequenceDocument)) {
            throw new IllegalStateException(
                    "should not have been able to make changes to a non editable sequence.");
        }
    }

    /**
     * Property changes are not included; only residue and annotation changes need a fully editable
     * document.
     */
    private boolean hasAnyChange(int i) {
        return residueChanges.get(i) || annotationChanges.get(i);
    }

    /**
     * Replaces the member at the viewer's list index, cast to the viewer's residue type.
     */
    private void replaceSequenceInList(int i, ExtendedEditableSequenceListDocument sequenceList, SequenceDocument replacementDoc) {
        if(viewer.isNucleotide()) {
            sequenceList.replaceNucleotideSequence(viewer.getIndexInList(i), (NucleotideSequenceDocument)replacementDoc);
        }
        else {
            sequenceList.replaceAminoAcidSequence(viewer.getIndexInList(i), (AminoAcidSequenceDocument)replacementDoc);
        }
    }

    /**
     * -1 marks an empty history; the next recordHistory seeds it with a selection entry.
     */
    private void clearHistory() {
        history.clear();
        historyIndex = -1;
    }

    /**
     * Names the generator twice: once as the option to turn off and once as the one whose options
     * to apply.
     */
    private void showGeneratedAnnotationWarning(EditableAnnotation a) {
        SequenceAnnotationGenerator generator = viewer.annotationGenerators.getGenerator(a.getGeneratorId());
        Dialogs.showMessageDialog("Cannot delete annotation because it has been automatically generated.\n" +
                "\n" +
                "Either turn off '" + generator.getNameInSequenceViewer() + "' " +
                "or click 'Apply' in the '" + generator.getNameInSequenceViewer() + "' options first.");
    }


    public void setEditable(boolean editable, String readOnlyReason) {
        this.editable = editable;
        this.readOnlyReason = readOnlyReason;
    }

    public boolean isUndoing() {
        return undoing;
    }

    private boolean performingAction = false;
    public boolean isPerformingAction() {
        return performingAction;
    }

    private boolean actionCancelled = false;
    /**
     * Valid only while performAction is running an action. The flag makes runAction return null
     * and makes performAction undo afterwards.
     */
    public void cancelAction() {
        if (!performingAction)
            throw new IllegalStateException("Can't cancel action");
        actionCancelled = true;
    }

    public enum DeleteAnnotationAction {DeleteAnnotationOnly, DeleteAnnotationAndBases, AskUser}

    /**
     * Returns true when the delete key was handled here, even if nothing was deleted (not
     * editable, generated annotation, user cancelled). Returns false when no annotation is
     * selected or the editing gate is closed, so the caller goes on to delete residues.
     */
    public boolean deleteAnnotation(DeleteAnnotationAction action) {
        EditableAnnotation ann = selection.getSelectedAnnotation();
        if (ann == null) {
            return false;
        }
        if (!checkEditableSequence(ann.getSequenceIndex())) {
            return true;
        }
        if (viewer.editingGate.isOpen()) {
            if (ann.isGenerated()) {
                showGeneratedAnnotationWarning(ann);
                return true;
            } else if (ann.getType().equals("restriction site")) {
                if (confirmDeleteRestrictionSites(ann)) {
                    return true;
                }
            } else {
                List<EditableAnnotation> associated = getAssociatedAnnotations(ann);
                if (!associated.isEmpty()) {
                    if (confirmDeleteAssociated(associated)) return true;
                }
            }

            // Under tests the question is not asked and residues are deleted too; otherwise a
            // remembered preference can answer it.
            if (action == DeleteAnnotationAction.AskUser) {
                if (TestGeneious.isRunningTest()) {
                    action = DeleteAnnotationAction.DeleteAnnotationAndBases;
                } else {
                    // ask
                    String message = "When \"Allow Editing\" is on, pressing delete can optionally delete the " + viewer.getResidueNoun() + " associated with the annotation too.";
                    String option1 = "Delete Annotation Only";
                    String option2 = "Delete " + viewer.getResidueTitle() + " Too";
                    String title = "Delete " + viewer.getResidueTitle() + "?";
                    Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { option1, option2, "Cancel"}, title);
                    options.setMaxWidth(options.getMaxDimensions().width + 100);
                    options.setDefaultButton(option2);
                    Object result = Dialogs.showDialogWithRememberMyPreference(options, message, "deleteAnnotationTip2", "Remember my preference");
                    if (option1.equals(result)) {
                        action = DeleteAnnotationAction.DeleteAnnotationOnly;
                    } else if (option2.equals(result)) {
                        action = DeleteAnnotationAction.DeleteAnnotationAndBases;
                    } else {
                        return true;  //canceled so do nothing
                    }
                }
            }


            if (action == DeleteAnnotationAction.DeleteAnnotationAndBases) {
                performAction(new DeleteAnnotationAndBasesAction());
            } else {
                performAction(new DeleteAnnotationOnlyAction());
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * An annotation without an association has no partners; otherwise visible annotations on the
     * same sequence that share the association are found.
     */
    private List<EditableAnnotation> getAssociatedAnnotations(EditableAnnotation ann) {
        if (ann.getAssociation() == null)
            return Collections.emptyList();

        return findAssociatedAnnotations(ann);
    }

    private List<EditableAnnotation> findAssociatedAnnotations(EditableAnnotation ann) {
        List<EditableAnnotation> associated = new ArrayList<EditableAnnotation>();
        List<EditableAnnotation> annotations = viewer.annotations.getEditableAnnotations(ann.getSequenceIndex(), false);
        for (EditableAnnotation other : annotations) {
            if (isSameAssociation(ann, other)) {
                associated.add(other);
            }
        }
        return associated;
    }

    /**
     * Excludes hidden annotations and the annotation itself, and compares associations with a
     * null-tolerant equals.
     */
    private static boolean isSameAssociation(EditableAnnotation ann, EditableAnnotation other) {
        return !other.isHidden() &&
                other != ann && GeneralUtilities.safeEquals(ann.getAssociation(), other.getAssociation());
    }

    /**
     * Counts occurrences per type. Example: two "CDS" and one "gene" give {CDS=2, gene=1}.
     */
    private static Map<String, Integer> countAnnotationsByType(List<EditableAnnotation> associated) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (EditableAnnotation ann : associated) {
            String name = ann.getType();
            map.put(name, map.containsKey(name) ? map.get(name) + 1 : 1);
        }
        return map;
    }

    /**
     * Example: CDS=2 gives "2 CDS annotations"; a count of 1 leaves off the "s".
     */
    private static String describeCount(Map.Entry<String, Integer> entry) {
        int count =  entry.getValue();
        return "" + count + " " + entry.getKey() + " annotation" + (count > 1 ? "s" : "");
    }

    /**
     * Joins the per-type phrases in the map's iteration order, which for a HashMap is unspecified.
     */
    private static String describeCounts(Map<String, Integer> map) {
        List<String> description = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            description.add(describeCount(entry));
        }
        return StringUtilities.humanJoin(description);
    }

    /**
     * The bulk-delete button is listed first. The label of the chosen button is returned, or null
     * when the dialog is closed.
     */
    private String askDeleteChoice(String message, String title, String buttonDescription) {
        String cancel = "Cancel";
        String option1 = "Delete selected only";
        String option2 = buttonDescription;
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { option2, option1, cancel}, title, viewer.component, Dialogs.DialogIcon.QUESTION);
        options.setMaxWidth(options.getMaxDimensions().width + 70);
        return (String)Dialogs.showDialog(options, message);
    }

    /**
     * true means handled: the bulk action was performed, or the user cancelled or closed the
     * dialog. false means "Delete selected only", so the caller deletes just the selected
     * annotation.
     */
    private boolean askAndRun(String message, String title, String buttonDescription, EditAction action) {
        String result = askDeleteChoice(message, title, buttonDescription);
        if (buttonDescription.equals(result)) {
            performAction(action);
            return true;
        }
        return "Cancel".equals(result) || result == null;
    }

    private boolean confirmDeleteAssociated(List<EditableAnnotation> associated) {
        int count = associated.size();
        boolean plural = count > 1;
        String message = "This annotation is associated with " + describeCounts(countAnnotationsByType(associated)) + ". Do you want to delete " +
                (plural ? "all associated annotations too?" : "the associated annotation too?");
        String title = plural ? "Associated Annotations" : "Associated Annotation";
        String buttonDescription = plural ? "Delete all associated annotations" : "Delete associated annotation";
        return askAndRun(message, title, buttonDescription, new DeleteAssociatedAnnotationsAction());
    }

    /**
     * Other visible sites with the same name as the selected one are the ones offered for bulk
     * deletion. With none, false lets the single delete go ahead.
     */
    private boolean confirmDeleteRestrictionSites(EditableAnnotation ann) {
        String enzyme = ann.getName();
        List<EditableAnnotation> annotations = viewer.annotations.getEditableAnnotations(ann.getSequenceIndex(), false);
        List<EditableAnnotation> list = new ArrayList<EditableAnnotation>();
        for (EditableAnnotation other : annotations) {
            if (other.isHidden() || other == ann || !other.getName().equals(enzyme)) {
                continue;
            }
            list.add(other);
        }
        if (!list.isEmpty()) {
            return askAndRun("This sequence is cut at multiple sites by this enzyme. Do you want to delete all restriction sites " +
                    "for this enzyme?", "Other Restriction Sites", "Delete all " + enzyme, new DeleteRestrictionSitesAction());
        }
        return false;
    }

    /**
     * Deletes all annotations of the type of the selected annotation.
     * @return True if the annotation type was deleted.
     */
    public boolean deleteAnnotationType() {
        EditableAnnotation ann = selection.getSelectedAnnotation();
        if (ann == null) {
            return false;
        }
        String type = ann.getType();
        // canDeleteAnnotationType is passed into the checkSequences slot, so the
        // reference-sequence behaviour of the alignment check follows its answer.
        if (!checkEditableWithOptions(false, false, true, canDeleteAnnotationType(type), false)) {
            return false;
        }
        if (viewer.editingGate.isOpen()) {
            performAction(new DeleteAnnotationsOfTypeAction(type, false));
            return true;
        } else {
            return false;
        }
    }

    /**
     * true only when a summary exists and reports no annotations of this type. For "trimmed" it
     * must also report no trimmed regions on immutable sequences. Without a summary the answer is
     * false.
     */
    private boolean canDeleteAnnotationType(String type) {
        SequenceListSummary sequenceListSummary = viewer.getSummary();

        if (sequenceListSummary == null) {
            return false;
        }

        long count = sequenceListSummary.getNumberOfAnnotationsOfType(type);
        if (count > 0) {
            return false;
        }

        if ("trimmed".equals(type)) {
            return sequenceListSummary.getNumberOfImmutableSequenceTrimmedRegions() <= 0;
        }
        return true;
    }

    /**
     * @param type the type of annotation to delete.
     * @param wholeList passed on to the delete action; not supported on a sequence list held in memory.
     */
    public void deleteAnnotationsOfType(String type, boolean wholeList) {
        // !wholeList is passed as the delete-operation flag, so a working list is accepted without
        // loading only when the delete is not for the whole list.
        if (!checkEditableWithOptions(false, false, true, canDeleteAnnotationType(type), !wholeList)) {
            return;
        }

        if (viewer.editingGate.isOpen()) {
            DefaultSequenceListDocument list = viewer.getWorkingSequenceList();
            // A working list in memory is stripped directly under progress and then recorded as a
            // ReplaceSequenceListAction. A null result from a cancelled progress run records
            // nothing.
            if (list != null) {
                DefaultSequenceListDocument newDoc = deleteAnnotationsInDocument(type, wholeList, list);
                if (newDoc != null) {
                    performAction(new ReplaceSequenceListAction(newDoc));
                }
            } else {
                performAction(new DeleteAnnotationsOfTypeAction(type, wholeList));
            }
        }
    }

    /**
     * Must not be called with wholeList set. The list passed in is changed in place and returned,
     * and "trimmed" is matched case-insensitively here.
     */
    private DefaultSequenceListDocument deleteAnnotationsInDocument(final String type, final boolean wholeList, final DefaultSequenceListDocument list) {
        if (wholeList) {
            throw new IllegalStateException();
        }
        final boolean trimmed = "trimmed".equalsIgnoreCase(type);
        return viewer.progressRunner.runWithProgress("Deleting Annotations", true, new ProgressTask<DefaultSequenceListDocument>() {
            public DefaultSequenceListDocument execute(ProgressListener progress) {
                list.stripAnnotationsOfType(type, progress);
                if (trimmed) {
                    list.stripTrimmedRegions(progress);
                }
                return list;
            }
        });
    }

    public boolean hasFreeEndGaps() {
        return freeEndGaps;
    }



    public void setCircular(boolean isCircular) {
        performAction(new SetCircularAction(isCircular));
    }

    /**
     * true only for an alignment whose loaded document is a DefaultAlignmentDocument; an unloaded
     * document gives false.
     */
    boolean isDefaultAlignment() {
        if (viewer.isAlignment()) {
            AnnotatedPluginDocument annotatedAlignment = viewer.getAnnotatedDocument(0, false);
            PluginDocument document = annotatedAlignment.getDocumentOrNull();
            return document instanceof DefaultAlignmentDocument;
        }
        return false;
    }

    public void convertToRnaOrDna() {
        if (!checkEditable()) {
            return;
        }
        performAction(new ConvertDnaRnaAction());
        // The status reads the type after the action has run, so it shows the result of the
        // conversion.
        String type = ConvertDnaRnaAction.isRna(viewer) ? "RNA" : "DNA";
        viewer.statusBar.setStatus("Converted to "+type+". Click 'Save' to make the changes permanent.", true);
    }

    /**
     * Raises sequencesChanged only; consensusChanged is not touched.
     */
    public void markConsensusChanged() {
        sequencesChanged = true;
    }

    /**
     * The sequence is marked changed only when the circularity setter reports that the value
     * actually changed.
     */
    void setSequenceCircular(int sequenceIndex, boolean circular) {
        if (viewer.circularity.setCircular(sequenceIndex, circular)) {
            viewer.annotations.setCircular(sequenceIndex, circular);
            markSequenceChanged(sequenceIndex);
        }
    }

    /**
     * A queued edit action waiting for a viewer that shows exactly these documents with this many
     * sequences.
     */
    static class GeneratorRequest {
        public final List<URN> urns;
        private final EditAction generator;
        private final int sequenceCount;

        public GeneratorRequest(List<URN> urns, EditAction generator, int sequenceCount) {
            this.generator = generator;
            this.urns = urns;
            this.sequenceCount = sequenceCount;
        }
    }
    /**
     * Static, so one queue is shared by all viewers; entries are removed by
     * processPendingRequests.
     */
    static List<GeneratorRequest> pendingRequests = new ArrayList<GeneratorRequest>();

    /**
     * Finds a sequence viewer showing the documents with the given URNs and performs the action in it.
     * If no such viewer is open, the request is handled on a separate thread.
     * @param urns the documents the action applies to
     * @param generator the action to perform
     * @param sequenceCount the expected number of sequences in the viewer
     */
    public static void selectGeneratorResults(final List<URN> urns, final EditAction generator, final int sequenceCount) {
        SequenceViewerPanel targetWindow = null;
        for (SequenceViewerPanel sequenceViewer : SequenceViewerPanel.allViewers) {
            if (sequenceViewer.getDocumentUrns().size() == urns.size()) {
                targetWindow = sequenceViewer;
                for (URN urn : urns) {
                    if (!sequenceViewer.getDocumentUrns().contains(urn)) {
                        targetWindow = null;
                        break;
                    }
                }
                if (targetWindow != null) {
                    break;
                }
            }
        }

        if (targetWindow != null) {
            if (sequenceCount == targetWindow.getSequenceCount()) {
                Window window = SwingUtilities.windowForComponent(targetWindow.component);
                if (window != null) {
                    targetWindow.editor.performAction(generator);
                    window.toFront();
                    return;
                }
            } else {
                Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + sequenceCount + " but sequence viewer now has " + targetWindow.getSequenceCount());
                return;
            }

        }

        // The request is added to the shared queue from a new thread.
        Thread thread = new Thread("Try to select annotation generator results") {
            public void run() {
                // keep the request until a matching sequence viewer processes it
                pendingRequests.add(new GeneratorRequest(urns, generator, sequenceCount));
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Iterates over a copy of the shared queue so matched requests can be removed during the loop.
     * A SelectingAction that succeeds in selecting its results ends processing at once; otherwise
     * the action is performed, or a count mismatch is reported.
     */
    public void processPendingRequests() {
        List<URN> urns = viewer.getDocumentUrns();
        List<GeneratorRequest> lst = new ArrayList<GeneratorRequest>();
        lst.addAll(pendingRequests);
        for (GeneratorRequest request : lst) {
            if (urns.size() == request.urns.size()) {
                boolean isMatch = true;
                for (URN urn : request.urns) {
                    if (!urns.contains(urn)) {
                        isMatch = false;
                    }

                }
                if (isMatch) {
                    if (request.sequenceCount == viewer.getSequenceCount()) {
                        if (request.generator instanceof SelectingAction) {
                            boolean success = ((SelectingAction) request.generator).selectIn(viewer);
                            if (success) {
                                return;
                            }
                        }
                        performAction(request.generator);
                    } else {
                        Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + request.sequenceCount + " but sequence viewer now has " + viewer.getSequenceCount());
                    }
                    pendingRequests.remove(request);
                } 
            } 
        }
     }

    public enum DeleteSequences { AllSelected, SpecifiedSequence, None}

    /**
     * Decides which delete applies to sequenceIndex. With a consensus, index -1 is the consensus
     * itself and cannot be deleted, and at least 2 sequences must remain; without one, at least 1.
     * Example: a consensus view with 5 sequences and 4 selected leaves 1, so None.
     */
    public DeleteSequences getDeleteSequencesOption(int sequenceIndex) {
        if (!canDeleteSequences())
            return DeleteSequences.None;

        if (viewer.hasConsensus()) {
            if (sequenceIndex == -1)
                return DeleteSequences.None;
        } else {
            if (!viewer.canRemoveSequences())
                return DeleteSequences.None;
        }

        SequenceSelection selection = viewer.selection;
        // Column selection on the consensus row means the delete is about columns, not sequences.
        if (selection.hasColumnSelection(-1)) {
            return DeleteSequences.None;
        }
        boolean specifiedSequenceIsSelected = selection.isSequenceSelected(sequenceIndex);
        int numberSelected = selection.getSelectedSequenceCount();
        if (viewer.hasConsensus()) {
            int numberAfterDelete = viewer.getSequenceCount() - numberSelected;
            if (numberAfterDelete < 2) {
                return DeleteSequences.None;
            }
        } else {
            int numberAfterDelete = viewer.getSequenceCount() - numberSelected;
            if (numberAfterDelete < 1) {
                return DeleteSequences.None;
            }
        }

        // A real index deletes all selected sequences when it is one of several whole-sequence
        // selections; otherwise just it, if more than one sequence exists. A negative index needs
        // a whole-sequence selection of at least one.
        if (sequenceIndex >= 0) {
            if (specifiedSequenceIsSelected && numberSelected > 1 && selection.isWholeSequenceSelection()) {
                return DeleteSequences.AllSelected;
            }
            if (viewer.getSequenceCount() > 1) {
                return DeleteSequences.SpecifiedSequence;
            }
        } else {
            if (selection.isWholeSequenceSelection() && numberSelected > 0) {
                return DeleteSequences.AllSelected;
            }
        }
        return DeleteSequences.None;
    }

    /**
     * @return true if the sequence viewer state allows for sequence deletion.
     * This does not depend on what sequences are currently selected.
     */
    private boolean canDeleteSequences() {
        if (!viewer.loadState.isComplete()) {
            return false;
        }
        if(viewer.canRemoveSequences()) {
            return true;
        }
        if(!viewer.hasConsensus()) {
            return false;
        }

        if (!viewer.isAlignment()) {
            return false;
        }
        if (!viewer.getAlignment().canAddAndRemoveSequences()) {
            // file not editable
            return false;
        }
        return true;
    }

    /**
     * Deletes the selected sequences or the given sequence if that is allowed.
     * @param sequenceIndex index that selection was performed on, or <0 for selection behind or to the right of sequences
     * @return true if sequences were deleted
     */
    public boolean deleteSequences(int sequenceIndex) {
        if (!canDeleteSequences()) {
            return false;
        }
        if (!checkEditable()) {
            return false;
        }
        DeleteSequences option = getDeleteSequencesOption(sequenceIndex);

        // -1 tells DeleteSequencesAction to delete the whole selection instead of one index.
        if (option == DeleteSequences.AllSelected) {
            sequenceIndex = -1;
        }

        if (option != DeleteSequences.None) {
            performAction(new DeleteSequencesAction(sequenceIndex));
            viewer.documentsChanged();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries the possible deletions in order: a selected annotation, then whole selected sequences
     * (-2 means no particular sequence), then selected residues. If no selection was deleted, it
     * deletes forward from the caret when some region starts before the end. Each stage can
     * consume the key.
     */
    public void deleteSelection(boolean significant, boolean firstAttempt) {
        if (viewer.inputBlocker.isBlocking()) {
            return;
        }
        if (deleteAnnotation(isEditMode() ? DeleteAnnotationAction.AskUser : DeleteAnnotationAction.DeleteAnnotationOnly)) {
            // returns true, even if in the process the annotation was not deleted!
            return;
        }
        if (!checkEditable()) {
            return;
        }
        if (deleteSequences(-2)) {
            return;
        }
        if (!requireEditMode("delete " + viewer.getResidueNoun())) {
            return;
        }

        if (firstAttempt && showDeletionTip(significant, "delete")) {
            return;
        }
        if (confirmConsensusEdit()) {
            return;
        }

        if (!deleteSelectedBases(significant)) {
            boolean any = false;
            for (SelectedRegion region: viewer.selection.getRegions()) {
                if (region.getColumns().getMin() < viewer.getLength()) {
                    any = true;
                }
            }
            if (!any) {
                return;
            }
            performAction(new DeleteForwardAction(significant));
        }
        viewer.documentsChanged();
    }

    /**
     * Static, so the tip is offered at most once per run across all viewers.
     */
    static boolean tipShown = false;

    /**
     * Shown only for plain (non-significant) deletes in views with a consensus. true means the
     * user cancelled, and the delete is abandoned.
     */
    private boolean showDeletionTip(boolean significant, String action) {
        if (significant) {
            return false;
        }
        if (!viewer.hasConsensus()) {
            return false;
        }
        if (tipShown) {
            return false;
        }
        tipShown = true;
        String message = "Tip: When pressing " + action + ", if you hold down the ALT key, the region to the left (instead of the right) will be moved into the deleted region.";

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Tip");
        if (Dialogs.CANCEL == Dialogs.showDialogWithDontShowAgain(options, message, "showDeletionTipsDialog", "Don't show again")) {
            return true;
        }
        return false;
    }

    /**
     * firstAttempt false means the tip is never offered on this path.
     */
    public void backspaceSelection(boolean significant) {
        backspace(significant, false);
    }

    /**
     * Same chain as deleteSelection, but the fallback deletes backwards and needs some region
     * starting after column 0.
     */
    public void backspace(boolean significant, boolean firstAttempt) {
        if (viewer.inputBlocker.isBlocking()) {
            return;
        }
        if (deleteAnnotation(isEditMode() ? DeleteAnnotationAction.AskUser : DeleteAnnotationAction.DeleteAnnotationOnly)) {
            // returns true, even if in the process the annotation was not deleted!
            return;
        }
        if (!checkEditable()) {
            return;
        }
        if (deleteSequences(-2)) {
            return;
        }
        if (!requireEditMode("delete " + viewer.getResidueNoun())) {
            return;
        }

        if (firstAttempt && showDeletionTip(significant, "backspace")) {
            return;
        }
        if (confirmConsensusEdit()) {
            return;
        }

        if (!deleteSelectedBases(significant)) {
            boolean any = false;
            for (SelectedRegion region: viewer.selection.getRegions()) {
                if (region.getColumns().getMin() > 0) {
                    any = true;
                }
            }
            if (!any) {
                return;
            }
            performAction(new BackspaceAction(significant));
        }
        viewer.documentsChanged();
    }


    /**
     * Moves the selected sequence region.
     * @param mouseX the position to move to
     * @param immediate if true, the action is performed and recorded in the undo history; otherwise it is only run
     * @return the result of running the action, or null if it was performed immediately
     */
    public EditAction moveSequenceRegion(int mouseX, boolean immediate) {
        EditAction action;
        // Column mode moves whole columns; otherwise only the selected region moves.
        if (viewer.selection.isColumnMode()) {
            action = new MoveColumnsAction(mouseX);
        } else {
            action = new MoveRegionAction(mouseX);
        }
        if (immediate) {
            performAction(action);
        } else {
            // A non-immediate move runs without history and without a layout update, and returns
            // the action's result.
            return runAction(action, false, false, false);
        }
        return null;
    }

    /**
     * Returns the typed characters that can be inserted, in upper case. '-' and ' ' become gaps
     * only in an editable alignment. Invalid residues are reported, with at most one dialog per
     * call. Valid residues typed outside edit mode are dropped and one prompt follows. Example:
     * "ac-x" typed into an unaligned nucleotide sequence in edit mode gives "AC".
     */
    private String filterResidues(String typed) {
        StringBuilder filtered = new StringBuilder();

        // filter invalid residues
        if (typed == null) {
            return "";
        }
        if (typed.length() == 0) {
            return "";
        }
        char[] chars = typed.toCharArray();
        boolean notInEditMode = false;
        boolean shownAny = false;

        for (char c : chars) {
            c = Character.toUpperCase(c);
            if (c == '-' || c == ' ') {
                // isAlignmentEditable needs edit mode, so outside edit mode gaps are skipped
                // without a status message.
                if (!isAlignmentEditable()) {
                    if (canEdit()) {
                        viewer.statusBar.setStatus("Cannot insert gaps into an unaligned sequence.", true);
                    }
                    continue;
                }
                c = '-';
            } else {
                String type = null;
                if (viewer.isProtein()) {
                    if (AminoAcids.getState(c) == null) {
                        type = "amino acid";
                    }
                } else {

                    if (Nucleotides.getState(c) == null) {
                        // not a valid residue, so ignore it
                        type = "nucleotide";
                    }
                }
                if (type != null) {
                    String s = "'" + c + "' is not a valid " + type + " and has been ignored";
                    viewer.statusBar.setStatus(s, true);
                    if (!shownAny) {
                        Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Invalid " + type), s, "SequenceViewerEditingInvalidResidue", "Don't show again");
                    }
                    shownAny = true;
                    continue;
                }
                if (!canEdit()) {
                    notInEditMode = true;
                    continue;
                }
            }
            filtered.append(c);
        }
        if (notInEditMode) {
            requireEditMode("edit " + viewer.getResidueNoun());
        }
        return filtered.toString();
    }

    public static boolean showConsensusWarning = true;

    /**
     * true means the user cancelled. When the selection is too complex to leave the reference
     * sequence out, a warning with Cancel as default is shown. Otherwise only a consensus-only
     * editable selection (interval -1..-1) gets an informational notice.
     */
    private boolean confirmConsensusEdit() {
        if (!showConsensusWarning) {
            return false;
        }
        if (!DeleteSelectionAction.canExcludeReference(viewer)) {
            String message = "<b>Editing the consensus may modify the reference sequence</b><br><br>" +
                    "Normally when you edit the consensus sequence changes are applied to all sequences except for the reference sequence. However, the current selection is too complex to handle excluding the reference sequence.";

            String option = "Continue Anyway";
            String cancel = "Cancel";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {option, cancel}, "Editing Consensus May Modify Reference Sequence", viewer.component, Dialogs.DialogIcon.WARNING);
            options.setDefaultButton(cancel);
            options.setCancelButton(cancel);
            return cancel.equals(Dialogs.showDialog(options, message));
        }

        // simple case
        Interval interval = viewer.selection.getSequenceInterval();
        if (interval.getMin() == -1 && interval.getMaxInclusive() == -1) {
            if (viewer.selection.hasEditableSelection()) {
                Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Editing Consensus Sequence", viewer.component, Dialogs.DialogIcon.INFORMATION),
                        "Editing the consensus sequence applies the change to all sequences (<b>excluding</b> the reference sequence) in the " + (viewer.isContig() ? "contig." : "alignment."), "editConsensusNoticeNew", "Don't show again");
                return Dialogs.CANCEL.equals(result);
            }
        }
        return false;
    }

    /**
     * The residues are filtered before the selection check so invalid characters are reported even
     * when nothing is inserted.
     */
    public void typeResidues(String typed) {
        if (viewer.inputBlocker.isBlocking()) {
            return;
        }

        String filteredResidues = filterResidues(typed);
        if (filteredResidues.length() <= 0)
            return;

        if (!viewer.selection.hasEditableSelection())
            return;

        if (confirmConsensusEdit()) {
            return;
        }

        performAction(new InsertResiduesAction(filteredResidues));
    }

    /**
     * The action is recorded before it runs so that undo, which replays history, includes it. A
     * cancelled action is rolled back by undo, which moves the index back past it, and the next
     * recorded action overwrites it.
     */
    public void performAction(EditAction action) {
        recordHistory(action);
        performingAction = true;
        actionCancelled = false;
        runAction(action, true, true, false);
        performingAction = false;
        if (actionCancelled) {
            undo();
        }
        viewer.actions.update();
        viewer.repaintAll();
        viewer.updateStatus();
    }

    /**
     * Removes a block of columns from a range of sequences; in alignments the other sequences are shifted to keep the columns in step.
     *
     * @param firstSequence first sequence
     * @param lastSequence  last sequence
     * @param firstColumn   first column
     * @param lastColumn    last column
     * @param newFirstColumn column limit of the sequences
     * @param forward       direction to move (forward = right)
     */
    int shiftResidues(final int firstSequence, final int lastSequence, final int firstColumn, final int lastColumn, final int newFirstColumn, final boolean forward) {
        int lastColumnFinal = lastColumn;
        if (lastColumnFinal >= newFirstColumn) {
            lastColumnFinal = newFirstColumn - 1;
        }
        int firstColumnFinal = firstColumn;
        if (firstColumnFinal < 0) {
            firstColumnFinal = 0;
        }
        int length = lastColumnFinal - firstColumnFinal + 1;
        int trailingGapsShifted = 0;
        if (viewer.isAlignment()) {
            // Forward: n is the number of leading all-gap columns shared by the rows above and
            // below, up to the removed width. Those columns are cut, width - n gaps are prepended
            // to the edited rows, and the removal window moves right by that amount. Example:
            // width 3 with one shared leading gap column gives n = 1 and two gaps prepended, so
            // every row shrinks by 1.
            if (forward) {
                // An empty group of rows (firstSequence 0, or the last row edited) has no residues
                // to stop the count, so it places no limit on n.
                int leadingGaps1 = countLeadingGapColumns(0, 1, 0, firstSequence - 1, length, newFirstColumn);
                int leadingGaps2 = countLeadingGapColumns(0, 1, lastSequence + 1, viewer.getSequenceCount() - 1, length, newFirstColumn);
                int n = Math.min(leadingGaps1, leadingGaps2);
                clearRegion(0, firstSequence - 1, 0, n - 1);
                clearRegion(lastSequence + 1, viewer.getSequenceCount() - 1, 0, n - 1);
                trailingGapsShifted = length - n;
                insertGaps(firstSequence, lastSequence, 0, trailingGapsShifted);
                firstColumnFinal = firstColumnFinal + length - n;
                lastColumnFinal = lastColumnFinal + length - n;
            } else {
                // Backward: the same balance is made with trailing gap columns at the end of the
                // rows, and the width - n gaps are appended at newFirstColumn.
                int trailingGaps1 = countLeadingGapColumns(newFirstColumn - 1, -1, 0, firstSequence - 1, length, newFirstColumn);
                int trailingGaps2 = countLeadingGapColumns(newFirstColumn - 1, -1, lastSequence + 1, viewer.getSequenceCount() - 1, length, newFirstColumn);
                int n = Math.min(trailingGaps1, trailingGaps2);
                clearRegion(0, firstSequence - 1, newFirstColumn - n, newFirstColumn - 1);
                clearRegion(lastSequence + 1, viewer.getSequenceCount() - 1, newFirstColumn - n, newFirstColumn - 1);
                insertGaps(firstSequence, lastSequence, newFirstColumn, length - n);
            }
        }
        clearRegion(firstSequence, lastSequence, firstColumnFinal, lastColumnFinal);
        return trailingGapsShifted;
    }

    /**
     * When a summary exists, only the reference sequence's length is checked against the summary's
     * column count. Otherwise every row must equal the alignment length.
     */
    private void verifyLengths() {
        final SequenceListSummary summary = viewer.getSummary();
        if (summary != null) {
            if (viewer.referenceSequence.hasReferenceSequence()) {
                int refSeqIndex = viewer.referenceSequence.getIndex();
                if (viewer.residues.getLength(refSeqIndex) != summary.getAlignmentNumberOfColumns()) {
                    throw new RuntimeException("reference sequence " + refSeqIndex + " has length different from summary " + viewer.residues.getLength(refSeqIndex) + "!=" + summary.getAlignmentNumberOfColumns());
                }
            }
        } else {
            for (int i = 0; i < viewer.getSequenceCount(); i++) {
                if (viewer.residues.getLength(i) != viewer.alignmentLength) {
                    throw new RuntimeException("sequence " + i + " has length different from maximum " + viewer.residues.getLength(i) + "!=" + viewer.alignmentLength);
                }
            }
        }
    }

    /**
     * Greater than 0 while an action runs; recordSelectionChange ignores selection changes made by
     * actions.
     */
    private int actionDepth = 0;

    /**
     * A region on the consensus row alone covers all sequences from 0. One that includes -1 along
     * with real rows covers from 0 up to its exclusive end. Example: rows [-1, 0) become [0,
     * count).
     */
    private SelectedRegion normalizeRegion(final SelectedRegion selectedRegion) {
        Interval columns = selectedRegion.getSequences();
        Interval interval = selectedRegion.getColumns();
        if (columns.getLength() == 1 && selectedRegion.getSequences().contains(-1)) {
            return new SelectedRegion(new Interval(0, viewer.getSequenceCount()), interval, selectedRegion);
        } else if (selectedRegion.getSequences().contains(-1)) {
            // special case for consensus
            return new SelectedRegion(new Interval(0, columns.getMaxExclusive()), interval, selectedRegion);
        } else {
            return selectedRegion;
        }
    }

    /**
     * Runs an action without recording it in the undo history.
     * @param action the action to run
     * @param updateLayout if true, the layout is updated afterwards
     * @param changeSelection passed on to the action
     * @param cancelMarking passed on to the action
     * @return the result of the action, or null if the action was cancelled
     */
    public EditAction runAction(EditAction action, boolean updateLayout, boolean changeSelection, boolean cancelMarking) {
        viewer.residues.commitPending();

        actionDepth++;
        EditAction result = action.perform(viewer, changeSelection, cancelMarking);
        actionDepth--;
        if (actionCancelled) {
            return null;
        }
        if (viewer.isAlignment()) {
            verifyLengths();
        }

        if (updateLayout) {
            viewer.layout.revalidate();
        }
        return result;
    }

    /**
     * Normalizes each region and splits it at every sequence boundary of all regions, so the
     * pieces line up row-wise. A piece equal to one already kept, or to its mirror, is dropped.
     * Input order is kept.
     */
    List<SelectedRegion> expandRegions(List<SelectedRegion> selection) {
        Set<SelectedRegion> regions = new LinkedHashSet<SelectedRegion>();
        int[] boundaries = collectBoundaries(selection);
        
        for (SelectedRegion selectedRegion : selection) {
            List<SelectedRegion> clipped = normalizeRegion(selectedRegion).split(boundaries);

            for (SelectedRegion region : clipped) {
                if (regions.contains(region) || regions.contains(region.getMirror())) {
                    continue;
                }

                regions.add(region);
            }
        }
        return new ArrayList<SelectedRegion>(regions);
    }

    /**
     * Moves a region's columns by moveDistance only when it covers the same sequence interval (in
     * either direction) and starts after position. Example: columns [10,15), position 5, distance
     * 3 give [13,18). The result keeps a link to the first original region.
     */
    static SelectedRegion shiftRegion(SelectedRegion region, Interval interval, int position, int moveDistance) {
        boolean moveOverlapsRegion = interval.equals(region.getSequences()) ||
                interval.reverse().equals(region.getSequences());
        Interval regionSequenceInterval = region.getColumns();
        SelectedRegion originalRegion = region.getOriginal();
        if (originalRegion == null) {
            originalRegion = region;
        }
        if (!moveOverlapsRegion || regionSequenceInterval.getMin() <= position) {
            return region;
        }
        return new SelectedRegion(region.getSequences(),
                new Interval(
                        regionSequenceInterval.getMin() + moveDistance,
                        regionSequenceInterval.getMaxExclusive() + moveDistance),
                originalRegion);
    }

    /**
     * Collects the start and exclusive end of every region's sequence interval, without duplicates
     * and in no particular order.
     */
    private int[] collectBoundaries(List<SelectedRegion> selection) {
        Set<Integer> boundariesSet = new HashSet<Integer>();
        for (SelectedRegion selectedRegion : selection) {
            boundariesSet.add(selectedRegion.getSequences().getMin());
            boundariesSet.add(selectedRegion.getSequences().getMaxExclusive());
        }
        final int[] boundaries = new int[boundariesSet.size()];
        int pos = 0;
        for (int b : boundariesSet) {
            boundaries[pos++] = b;
        }
        return boundaries;
    }

    /**
     * One residue is replaced; the old character is passed on so the viewer can react to the
     * replacement.
     */
    void replaceResidue(int sequenceIndex, int caretPosition, char ch) {
        residueChanges.set(sequenceIndex, true);
        annotationChanges.set(sequenceIndex, true);
        sequencesChanged = true;
        char oldchar = viewer.residues.getResidue(sequenceIndex, caretPosition);
        viewer.residues.setResidue(sequenceIndex, caretPosition, ch);
        viewer.residueReplaced(sequenceIndex, caretPosition, oldchar);
    }

    /**
     * In alignments every row must stay the same length. Trailing gap columns of the target rows,
     * up to the text length and the columns after the caret, are cut, and the other rows get the
     * remaining width as gaps at their end. Example: inserting 3 into rows with 2 trailing gap
     * columns cuts 2 and adds 1 gap elsewhere, so all rows grow by 1.
     */
    void insertString(int firstSequence, int lastSequence, int caretPosition, String text) {
        if (firstSequence > lastSequence) {
            return;
        }

        final int origLength = viewer.alignmentLength;

        if (viewer.isAlignment()) {
            // need to cut trailing gaps
            int length = text.length();
            int trailingGaps = countLeadingGapColumns(origLength - 1, -1, firstSequence, lastSequence,
                    Math.min(length, origLength - caretPosition), origLength);
            clearRegion(firstSequence, lastSequence, origLength - trailingGaps, origLength - 1);
            insertGaps(0, firstSequence - 1, origLength, length - trailingGaps);
            insertGaps(lastSequence + 1, viewer.getSequenceCount() - 1, origLength, length - trailingGaps);
        }
        insertAt(firstSequence, lastSequence, caretPosition, text);
    }

    void failWithHistory(String reason) {
        String out = buildHistoryMessage(reason);
        throw new IllegalStateException(out);
    }

    /**
     * Lists every history entry after the reason. A long result keeps its last 247 characters
     * behind "...", 250 in total, so the newest actions survive.
     */
    private String buildHistoryMessage(String reason) {
        StringBuilder out = new StringBuilder(reason);
        out.append("\n\nEditing History (size=").append(history.size()).append("):\n");
        for (EditAction record : history) {
            out.append(record).append("\n");
        }
        String str = out.toString();
        final int maxLen = 250;
        if (str.length() > maxLen) {
            str = "..." + str.substring(str.length() - (maxLen - 3));
        }
        return str;
    }

    /**
     * Counts consecutive columns, from startColumn stepping by direction, in which every row of
     * the range holds '-'. The count stops at maxColumns, at limit or below 0, or at the first
     * residue. An empty row range stops only at those bounds.
     */
    int countLeadingGapColumns(int startColumn, int direction, int firstSequence, int lastSequence,
                               int maxColumns, int limit) {
        int columns = 0;
        CharSequence[] sequences = new CharSequence[lastSequence - firstSequence + 1];
        for (int i = firstSequence; i <= lastSequence; i++) {
            sequences[i - firstSequence] = viewer.residues.getCharSequence(i);
        }
        for (int i = startColumn; columns < maxColumns && i < limit && i >= 0; i += direction, columns++) {
            for (int sequenceIndex = firstSequence; sequenceIndex <= lastSequence; sequenceIndex++) {
                char ch = sequences[sequenceIndex - firstSequence].charAt(i);
                if (ch != '-') {
                    return columns;
                }
            }
        }

        return columns;
    }

    /**
     * Keeps the first newSize elements, rebuilding the same list object.
     */
    private static <T> void trimList(List<T> list, int newSize) {
        List<T> copy = new ArrayList<T>(list);
        list.clear();
        for (int i = 0; i < newSize && i < copy.size(); i++) {
            list.add(copy.get(i));
        }
    }


    /**
     * Entries up to historyIndex have been applied; later entries can be redone. Entry 0 is a
     * selection snapshot, the base that undo replays from.
     */
    private List<EditAction> history = new ArrayList<EditAction>();
    private int historyIndex = -1;

    /**
     * Static, so the last edit-mode choice for contigs and for plain sequences with graphs is
     * shared across viewers.
     */
    private static boolean consensusEditPref;
    private static boolean sequenceEditPref;


    /**
     * Seeds an empty history with a selection snapshot, then drops any redo entries. Actions of
     * the same kind within 2 seconds are merged into the last entry: typing, or backspace or
     * forward delete of equal significance. Consecutive selection changes replace each other.
     * Example: typing "A" then "C" within 2 seconds leaves one insert, and one undo removes both.
     */
    private void recordHistory(EditAction action) {
        if (history.size() == 0 && !(action instanceof SelectionChangeAction)) {
            recordSelection();
        }
        int oldSize = history.size();

        if (oldSize != historyIndex + 1) {
            oldSize = historyIndex + 1;
            trimList(history, oldSize);
        }
        EditAction last = oldSize > 0 ? history.get(oldSize - 1) : null;
        boolean recently = last != null && last.getTimestamp() > System.currentTimeMillis() - 2000;
        EditAction merged = null;
        if (action instanceof SelectionChangeAction && last instanceof SelectionChangeAction) {
            // consecutive selection changes replace each other
            merged = action;
        }
        if (recently) {
            if (action instanceof InsertResiduesAction && last instanceof InsertResiduesAction) {
                merged = new InsertResiduesAction((InsertResiduesAction) last, (InsertResiduesAction) action);
            }
            if (action instanceof BackspaceAction && last instanceof BackspaceAction) {
                BackspaceAction lastAction = (BackspaceAction) last;
                BackspaceAction thisAction = (BackspaceAction) action;
                if (lastAction.significant == thisAction.significant) {
                    merged = new BackspaceAction(lastAction, thisAction);
                }
            }
            if (action instanceof DeleteForwardAction && last instanceof DeleteForwardAction) {
                DeleteForwardAction lastAction = (DeleteForwardAction) last;
                DeleteForwardAction thisAction = (DeleteForwardAction) action;
                if (lastAction.significant == thisAction.significant) {
                    merged = new DeleteForwardAction(lastAction, thisAction);
                }
            }
        }
        if (merged != null) {
            history.set(oldSize - 1, merged);
        } else {
            history.add(action);
        }
        historyIndex = history.size() - 1;
        // the first entry of the history is always a selection
        assert history.get(0) instanceof SelectionChangeAction;
    }

    /**
     * Index 0 is the seed selection, so there is something to undo only above it.
     */
    public boolean canUndo() {
        return historyIndex > 0;
    }

    public boolean canRedo() {
        return historyIndex < history.size() - 1;
    }

    /**
     * Undo rebuilds the viewer from the stored documents and replays history entries
     * 0..historyIndex-1. It is refused when the documents changed elsewhere, because the replay
     * base would no longer match. Data held outside memory leaves edit mode before the replay.
     */
    public void undo() {
        if (historyIndex <= 0) {
            return;
        }
        if (!viewer.isUpToDate()) {
            boolean plural = viewer.getDocumentCount() > 1;
            String message = "Unfortunately, you are not viewing the latest version of " +
                    (plural ? "these documents" : "this document");
            if (viewer.getTotalDocumentCount() > viewer.getDocumentCount()) {
                message += " or one of the documents it references";
            }
            message += ". This is most likely because you saved changes to it from a separate window.";

            Dialogs.showMessageDialog(message + " Unfortunately, undo functionality is not available in this situation.", "Undo unavailable", viewer.statusBar, Dialogs.DialogIcon.INFORMATION);
            return;
        }
        historyIndex--;
        resetEditState();
        undoing = true;
        refreshAfterHistory();
        if (viewer.getWorkingSequenceList() != null || viewer.getAlignmentData() != null) {
            setEditMode(false);
        }
        for (int i = 0; i <= historyIndex; i++) {
            // cancelMarking is true during replay, unlike a normal run.
            runAction(history.get(i), false, true, true);
        }
        undoing = false;
        
        viewer.layout.revalidate();
        viewer.repaintAll();
        viewer.annotationGenerators.refresh();
        viewer.actions.update();
        viewer.repaint(true);

    }

    /**
     * Drops the selection and caches, then rebuilds sequences, graphs, names, annotations, layout
     * and renderers from the documents. The end-gap renderer takes freeEndGaps, which
     * resetEditState has just restored.
     */
    private void refreshAfterHistory() {
        viewer.selection.clear();
        viewer.clearCaches();
        viewer.rebuild(true);
        viewer.resetGraphs();
        viewer.updateNames(true);
        viewer.annotations.reload();
        viewer.updateLayout(false);
        viewer.annotations.refresh();
        viewer.names.reset();
        viewer.renderers.consensusRenderer.invalidate();
        viewer.renderers.sequenceRenderer.invalidate();
        viewer.renderers.endGapRenderer.setFreeEndGaps(viewer.editor.hasFreeEndGaps());
        viewer.layoutOptions.refresh(false);
        viewer.overview.reset();
        viewer.selection.getHighlighter().update(viewer);
    }

    /**
     * Applies the next action on top of the current state, with no replay from the start.
     */
    public void redo() {
        if (historyIndex >= history.size() - 1) {
            return;
        }
        historyIndex++;
        runAction(history.get(historyIndex), false, true, false);
        

        viewer.layout.revalidate();
        viewer.repaintAll();
        viewer.actions.update();
    }

    /**
     * false when nothing is selected, so the caller can try a forward or backward delete instead.
     */
    public boolean deleteSelectedBases(boolean significant) {
        if (!selection.hasSelection()) {
            return false;
        }
        performAction(new DeleteSelectionAction(significant));
        return true;
    }

    /**
     * Removes columns firstColumn..lastColumn from each row, keeping the removed characters for
     * residuesDeleted. Rows shorter than firstColumn contribute EMPTY and raise no flags. A range
     * lying wholly in leading or trailing gaps is kept as plain gaps.
     */
    void clearRegion(int firstSequence, int lastSequence, int firstColumn, int lastColumn) {
        final int origLength = viewer.alignmentLength;
        // remove selected letters
        if (firstColumn > lastColumn) {
            return;
        }
        if (firstSequence < 0)
            firstSequence = 0;
        SequenceCharSequence[] dataChars = new SequenceCharSequence[lastSequence - firstSequence + 1];
        for (int sequenceIndex = firstSequence; sequenceIndex <= lastSequence; sequenceIndex++) {
            SequenceCharSequence sequenceChars = viewer.residues.getSequence(sequenceIndex);
            if (firstColumn < sequenceChars.length()) {
                int length = Math.min(lastColumn - firstColumn + 1, sequenceChars.length() - firstColumn);
                SequenceCharSequence seq;
                if (firstColumn >= sequenceChars.getTrailingGapsStartIndex() || firstColumn + length <= sequenceChars.getLeadingGapsLength()) {
                    // sequence is empty before/after edit region
                    seq = SequenceCharSequence.withOnlyGaps(length);
                } else {
                    seq = sequenceChars.subSequence(firstColumn, firstColumn + length);
                }
                dataChars[sequenceIndex - firstSequence] = seq;
                // In an editable alignment, removing only gaps leaves the residue flag alone;
                // outside one, gaps count as residues. The annotation flag is always raised
                // because positions after the cut shift.
                if (isAlignmentEditable()) {
                    if (hasResidues(seq)) {
                        residueChanges.set(sequenceIndex, true);
                    }
                } else {
                    // gaps are also treated as residues
                    residueChanges.set(sequenceIndex, true);
                }
                annotationChanges.set(sequenceIndex, true);
                sequencesChanged = true;
            } else {
                dataChars[sequenceIndex - firstSequence] = SequenceCharSequence.EMPTY;
            }
        }

        viewer.residues.delete(firstSequence, lastSequence, firstColumn, lastColumn);
        viewer.residuesDeleted(firstSequence, lastSequence, firstColumn, lastColumn, dataChars);

        // The selection is adjusted using the length from before the delete.
        viewer.selection.regionDeleted(
                new SelectedRegion(firstSequence, lastSequence + 1,
                                   firstColumn, lastColumn + 1), origLength);
    }

    /**
     * Inserts text into rows firstSequence..lastSequence at caretPosition. Text made only of gaps
     * in an editable alignment leaves residues unchanged and does not raise the residue flag;
     * annotation positions still shift. Flags are raised before the insert and the selection is
     * adjusted with the old and new lengths.
     */
    private void insertAt(int firstSequence, int lastSequence, int caretPosition, String text) {
        if (text.length() == 0) {
            return;
        }
        boolean shiftOtherSequences = isAlignmentEditable();
        shiftOtherSequences = shiftOtherSequences && !hasResidues(text);
        final boolean filterUndo = shiftOtherSequences;
        final int origLength = viewer.alignmentLength;
        // add residues
        for (int sequenceIndex = firstSequence; sequenceIndex <= lastSequence; sequenceIndex++) {
            // insertion of gaps does not change residues if alignment editable.
            if (!filterUndo) {
                residueChanges.set(sequenceIndex, true);
            }
            annotationChanges.set(sequenceIndex, true);
            sequencesChanged = true;
        }

        viewer.residues.insert(firstSequence, lastSequence, caretPosition, text);
        viewer.residuesInserted(firstSequence, lastSequence, caretPosition, text);

        viewer.selection.regionInserted(
                new SelectedRegion(firstSequence, lastSequence + 1,
                                   caretPosition, caretPosition + text.length()),
                origLength, viewer.alignmentLength);
    }

    /**
     * false for empty or all-gap text, since then the leading-gap count equals the length.
     */
    private boolean hasResidues(CharSequence s) {
        return SequenceUtilities.getLeadingGapsLength(s) != s.length();
    }

    /**
     * A width of 0 or less gives an empty string, which insertAt ignores.
     */
    private static String gapString(final int width) {
        final StringBuilder text = new StringBuilder();

        for (int i = 0; i < width; i++) {
            text.append('-');
        }
        return text.toString();
    }

    /**
     * Inserts a run of gaps of the given width into a range of sequences.
     */
    void insertGaps(int firstSequence, int lastSequence, int caretPosition, int width) {
        insertAt(firstSequence, lastSequence, caretPosition, gapString(width));
    }

    /**
     * Record the current selection changes
     */
    public void recordSelectionChange() {
        // Selection changes made while an action runs are part of that action and are not recorded
        // separately.
        if (actionDepth > 0) {
            return;
        }
        recordSelection();
    }

    private void recordSelection() {
        SequenceViewerSelectionState state = selection.getState();
        recordHistory(new SelectionChangeAction(state));
    }
    
    /**
     * Also syncs the toolbar button; applyEditMode alone leaves it unchanged.
     */
    public void setEditMode(boolean val) {
        applyEditMode(val);
        viewer.actions.getEditModeButton().setSelected(val);
    }


    /**
     * Turning edit mode on needs an editable document and throws otherwise, after checkEditable
     * may already have shown a dialog. The choice is stored as the shared preference for this kind
     * of view.
     */
    public void applyEditMode(boolean val) {
        if (val && !viewer.editor.checkEditable()) {
            throw new IllegalStateException();
        }
        editMode = val;
        String status;
        if (val) {
            if (isAlignmentEditable()) {
                status = "Alignment editing: You can double/triple click regions or gaps to select them and then drag them around. Or just click and type.";
            } else {
                status = "Editing on: Just click and type to modify the sequences and press 'Save' when finished.";
            }
        } else {
            status = "Editing off";
        }
        viewer.statusBar.setStatus(status);
        saveEditModePreference();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Verifies we are in edit mode and displays a message if not.
     * @param action gerund for action that is needed. e.g. "delete"
     * @return true if we are in edit mode and edit should be permitted, false otherwise.
     */
    public boolean requireEditMode(String action) {
        if (!isEditMode()) {
            // non-editable
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Edit Mode Required"), "You need to turn on \"Allow Editing\" to " + action, "notInEditMode", "Don't show again");
            return false;
        }
        return true;
    }

    /**
     * @param ann the annotation to split
     * @param selectionStart the first position of the annotation
     * @param selectionEnd the last position of the annotation (inclusive)
     * @param splitPoint the position to remove from the annotation, or negative for none
     */
    public void splitAnnotationAround(SequenceAnnotation ann, int selectionStart, int selectionEnd, int splitPoint) {
        List<Interval> intervals = new ArrayList<Interval>();
        if (splitPoint < 0 || splitPoint < selectionStart || splitPoint > selectionEnd) {
            intervals.add(new Interval(selectionStart, selectionEnd + 1));
        } else {
            if (splitPoint > selectionStart) {
                intervals.add(new Interval(selectionStart, splitPoint));
            }
            if (splitPoint < selectionEnd) {
                intervals.add(new Interval(splitPoint + 1, selectionEnd + 1));
            }
        }
        setAnnotationIntervals(ann, intervals, false);
    }

    /**
     * Sets the intervals of an annotation.
     * @param annotation the annotation to change.
     * @param intervals new intervals where to set the annotation.
     * @param useNotes passed on to the action
     */
    public void setAnnotationIntervals(SequenceAnnotation annotation, List<Interval> intervals, boolean useNotes) {
        int start = Integer.MAX_VALUE;
        int end = -2;
        for (Interval interval : intervals) {
            start = Math.min(interval.getMin(), start);
            end = Math.max(interval.getMaxExclusive(), end);
        }

        if (!checkEditableRange(start, end)) {
            return;
        }

        if (containsConsensus(intervals)) {
            if (!confirmConsensusAnnotationsEditable()) {
                return;
            }
        }
        performAction(new SetAnnotationIntervalsAction(annotation, intervals, useNotes));
        viewer.actions.update();
    }

    /**
     * Any interval containing -1 touches the consensus row.
     */
    private boolean containsConsensus(List<Interval> intervals) {
        for (Interval interval : intervals) {
             if (interval.contains(-1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * These annotation edits skip the editability check and go straight to performAction, then
     * refresh the action states.
     */
    public void addSequenceAnnotations(List<List<SequenceAnnotation>> annotations) {
        performAction(new AddAnnotationsAction(annotations));
        viewer.actions.update();
    }

    public void addNamedAnnotations(List<List<SequenceAnnotation>> annotations, String description) {
        performAction(new AddAnnotationsAction(annotations, description));
        viewer.actions.update();
    }

    public void replaceAnnotation(EditableAnnotation previous, SequenceAnnotation replacement) {
        performAction(new ReplaceAnnotationAction(replacement, previous.getSequenceIndex(), previous.getIndex()));
        viewer.actions.update();
    }

    public void setAnnotationQualifier(int index, String qualifierName, String value) {
        performAction(new SetQualifierAction(index, qualifierName, value));
        viewer.actions.update();
    }



    /**
     * An immediate flag change is recorded in history; otherwise it is only run, with no layout
     * update.
     */
    public void applySequenceFlag(int index, boolean immediate) {
        EditAction action = new SequenceFlagAction(index);
        if (immediate) {
            performAction(action);
        } else {
            runAction(action, false, false, false);
        }
    }

    public void applySequenceOption(int index, boolean selected) {
        performAction(new SequenceOptionAction(index, selected));
    }

    public void reverseComplement(boolean significant) {
        if (!checkEditable()) {
            return;
        }
        performAction(new ReverseComplementAction(significant));
        viewer.statusBar.setStatus("Reverse complement complete; Click 'Save' to make the changes permanent.", true);
    }

    /**
     * Alignments return false; otherwise it depends only on the original document's class.
     */
    public boolean isEditableSequence(int sequenceIndex) {
        if (viewer.isAlignment()) {
            return false;
        }
        return viewer.getOriginalSequence(sequenceIndex) instanceof EditableSequenceDocument;
    }

    public void setSequenceRange(int sequenceIndex, int newStart, boolean markSequence) {
        if (!checkEditableSequence(sequenceIndex)) {
            return;
        }
        performAction(new SetSequenceRangeAction(sequenceIndex, newStart, markSequence));
    }

    public void deleteSequenceAt(int sequenceIndex) {
        if (!checkEditable()) {
            return;
        }
        performAction(new RemoveSequenceAction(sequenceIndex));
    }

    /**
     * Shifts all three flag sets for a move within the viewer and marks the alignment as edited
     * for needsSave.
     */
    public void markChanges(int viewerIndex, int start, int end) {
        residueChanges.shift(viewerIndex, start, end);
        propertyChanges.shift(viewerIndex, start, end);
        annotationChanges.shift(viewerIndex, start, end);
        alignmentEdited = true;
    }

    /**
     * Remaps all three flag sets after reordering and marks the alignment as edited.
     */
    public void remapChanges(int[] indexMap, int[] currentToOriginal) {
        residueChanges.remap(indexMap, currentToOriginal);
        propertyChanges.remap(indexMap, currentToOriginal);
        annotationChanges.remap(indexMap, currentToOriginal);
        alignmentEdited = true;
    }

    /**
     * Removes the sequence's entry from all three sets.
     */
    public void clearChanges(int originalIndex) {
        residueChanges.remove(originalIndex);
        propertyChanges.remove(originalIndex);
        annotationChanges.remove(originalIndex);
    }

    /**
     * Turns edit mode on quietly when the stored preference for this kind of view is on and the
     * document is editable. It sets the field directly, so the button and status are not updated,
     * and it never turns edit mode off.
     */
    public void restoreEditMode() {
        boolean defaultMode = false;
        if (viewer.isContig()) {
            defaultMode = consensusEditPref;
        } else if (!viewer.hasConsensus() && viewer.graphs.hasGraphs()) {
            defaultMode = sequenceEditPref;
        }
        if (defaultMode && viewer.editor.checkEditableWithOptions(true, false, false, false, false)) {
            editMode = true;
        }
    }

    /**
     * Only contigs and plain sequence views with graphs keep a preference; other views store
     * nothing.
     */
    private void saveEditModePreference() {
        if (viewer.isContig()) {
            consensusEditPref = editMode;
        } else if (!viewer.hasConsensus() && viewer.graphs.hasGraphs()) {
            sequenceEditPref = editMode;
        }
    }

    /**
     * Because && binds first, this is an editable alignment, or any view that can remove
     * sequences.
     */
    public boolean canEditAny() {
        return viewer.isAlignment() && viewer.getAlignment().isEditable() ||
                viewer.canRemoveSequences();
    }

}
