package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.editing.CandidateValues;
import com.nordedex.utilities.PrimerUtilities;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public final class AnnotationEditingActions {

    private final SequenceViewerContext viewer;

    /**
     * Returns a message explaining why the qualifier cannot be edited, or null if it can.
     */
    public static String getQualifierEditWarning(SequenceAnnotationQualifier qualifier, SequenceAnnotationWrapper wrapper, boolean forceAllowEditing) {
        // Primer qualifiers are locked even when editing is forced.
        if (wrapper.isPrimer() && PrimerUtilities.PRIMER_QUALIFIER_NAMES.contains(qualifier.getName())) {
            return "Primer-specific information stored in qualifiers cannot be edited manually." + getDevNote();
        }
        // && binds tighter than ||, so the strongReferenceToDocument test applies whether or not
        // forceAllowEditing is set.
        if(!forceAllowEditing && qualifier.getValue().startsWith("referenceToDocument: ") || qualifier.getValue().startsWith("strongReferenceToDocument: ")) {
            return "Properties referencing other documents cannot be edited manually." + getDevNote();
        }
        return null;
    }

    private static String getDevNote() {
        // The hint is appended only outside release builds.
        return ApplicationInfo.isReleaseBuild() ? "" :  " Dev note: Hold down ctrl to force allow editing";
    }

    public AnnotationEditingActions(SequenceViewerContext viewer) {
        this.viewer = viewer;
    }

    public void editSelection(boolean multipleEdit) {
        showEditor(multipleEdit, null);
    }

    public void editSelectionAsType(String type) {
        showEditor(false, type);
    }

    private void showEditor(boolean multipleEdit, String type) {
        // Edits apply to the selected rows; the editor opens on the lowest track number among
        // those rows.
        Interval seqs = viewer.selection.getSequenceSelection().getSequenceRange();

        // confirmCanEditRange takes an exclusive end, matching getMaxExclusive.
        if(!viewer.editGuard.confirmCanEditRange(seqs.getMin(), seqs.getMaxExclusive(), true)) {
            return;
        }
        // Starts at MAX_VALUE so the first row's track always replaces it.
        int track = Integer.MAX_VALUE;
        for (int row = seqs.getMin(); row < seqs.getMaxExclusive(); row++) {
            int trackForRow = viewer.trackLayout.getTrackForSequence(row);
            if(trackForRow < track) {
                track = trackForRow;
            }
        }


        SequenceViewerAnnotationEditingPanel optionsPanel = new SequenceViewerAnnotationEditingPanel(viewer, track);
        if(type != null) {
            optionsPanel.setDefaultAnnotationType(type);
        }
        optionsPanel.promptUser(multipleEdit);
    }

    /**
     * Pop up a dialog for editing one annotation. The annotation is selected first if it isn't already.
     * @param annotation the annotation to be edited.
     * @return true iff the editing dialog was shown. This returns false if the annotation could not be edited.
     */
    public boolean editAnnotation(SequenceAnnotationWrapper annotation) {
        if(!annotation.isSelected()) {
            // Selection is changed before editing so the editor works on the current selection.
            viewer.selection.select(viewer.selection.selectionOf(annotation));
        }
        return editAnnotations(Collections.singletonList(annotation));
    }
    /**
     * Brings up an options panel for editing annotations
     * @param annotations the annotations to edit
     * @return true if the options panel was shown, false if the list is empty or any of the annotations cannot be edited.
     */
    public boolean editAnnotations(List<SequenceAnnotationWrapper> annotations) {
        // An empty list would leave firstSeq and lastSeq at their sentinels, so it is rejected
        // before the range check.
        if(annotations.isEmpty()) {
            return false;
        }
        int trackNumber = Integer.MAX_VALUE;
        int firstSeq = Integer.MAX_VALUE;
        int lastSeq = Integer.MIN_VALUE;
        for(SequenceAnnotationWrapper annotation : annotations) {
            // One uneditable annotation aborts the whole edit before any panel is shown.
            if(!annotation.isEditable()) {
                return false;
            }
            int seqNumber = annotation.getSequenceIndex();
            if(seqNumber < firstSeq) {
                firstSeq = seqNumber;
            }
            if(seqNumber > lastSeq) {
                lastSeq = seqNumber;
            }
            int trackOfAnnotation = viewer.trackLayout.getTrackForSequence(seqNumber);
            if(trackOfAnnotation < trackNumber) {
                trackNumber = trackOfAnnotation;
            }
        }
        // lastSeq + 1 turns the inclusive last row into the exclusive end, e.g. rows 2..4 give
        // range [2,5).
        if(!viewer.editGuard.confirmCanEditRange(firstSeq, lastSeq + 1, true)) {
            return false;
        }
        SequenceViewerAnnotationEditingPanel optionsPanel = new SequenceViewerAnnotationEditingPanel(viewer, trackNumber);
        optionsPanel.setAnnotations(annotations);
        optionsPanel.promptUser(false);
        return true;
    }

    public boolean canEdit() {
        return viewer.editingState.isEditingAllowed();
    }


    /**
     * Pop up a UI for editing a single qualifier name-value pair
     *
     * @param defaultName name to start the qualifier with
     * @param defaultValue value to start the qualifier with
     * @param okButtonText label for "Okay" button
     * @param parent parent of any messages shown
     * @param allowEmpty whether an empty value is accepted
     * @param candidates suggested values
     * @param isAttachment if true the value can only be a document referenced property
     * @return the chosen name-value pair, or null if the dialog was cancelled
     */
    public static SequenceAnnotationQualifier promptForQualifier(SequenceViewerContext context, String defaultName, String defaultValue, final String okButtonText, final JComponent parent, boolean allowEmpty, CandidateValues candidates, boolean isAttachment) {
        AnnotationQualifierEditingOptions options = new AnnotationQualifierEditingOptions(context, defaultName, defaultValue, isAttachment, allowEmpty, candidates);

        if(Dialogs.showOptionsDialog(options, okButtonText, false, parent)) {
            // Preferences are saved only when the dialog is confirmed.
            options.savePreferences();
            return new SequenceAnnotationQualifier(options.getQualifierName(), options.getQualifierValue());
        }

        return null;
    }

    public void bulkEdit(String type) {
        // total counts every annotation of the type, the list only the editable ones; the
        // difference is reported to the user before editing.
        int total = viewer.annotationStats.getTypeStats(type).count;
        List<SequenceAnnotationWrapper> annotationsToAlter = viewer.annotationFinder.getEditableAnnotations(type);
        // Excluded trimmed annotations are put down to performance; otherwise they are said to lie
        // on unloaded tracks.
        boolean truncated = "trimmed".equals(type) && viewer.annotationStats.getHiddenTrimmedCount() > 0;
        if(!annotationsToAlter.isEmpty()) {
            if(total != annotationsToAlter.size()) {
                if(!Dialogs.showOkCancelDialog("There are " + StringUtilities.commaFormat(total - annotationsToAlter.size()) +
                        " " + type + " annotations " + (truncated ? "which are not editable for performance reasons. These will be excluded from editing." :
                        "on tracks which are not currently loaded. These will be excluded from editing."),
                        "Excluded Annotations", viewer.viewerPanel, Dialogs.DialogIcon.INFORMATION)) {
                    return;
                }
            }
            viewer.qualifierBulkEditor.editQualifiers(annotationsToAlter);
        }
        else if(truncated) {
            Dialogs.showMessageDialog("For performance reasons, bulk editing of " + StringUtilities.commaFormat(total) + " trimmed annotations is not supported.");
        }
    }

}
