/*
 * Starts annotation editing in the sequence viewer. Each entry point first asks the controller's
 * edit guard for permission, then finds the lowest alignment unit index among the affected
 * positions and passes it to a SequenceViewerAnnotationEditingPanel, which prompts the user.
 * Static helpers decide whether a qualifier may be edited and show a modal name/value dialog for a
 * single qualifier. Bulk editing by type warns about annotations that cannot be included, then
 * passes the loaded segments to the controller's bulk editor.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.utilities.PrimerUtilities;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Annotation editor is an entry point for editing annotations in the sequence viewer.
 *
 */
public final class AnnotationEditor {
    /**
     * Shared controller that gives access to the selection, alignment, edit guard, document state
     * and annotation model used by every instance method.
     */
    private SequenceViewerController viewer;

    /**
     * Returns the reason why the qualifier cannot be edited, or null if it can be edited.
     * Passing <code>forDevUseOnly</code> (Ctrl held down) allows editing of qualifiers whose
     * value starts with "referenceToDocument: ".
     */
    public static String getEditRestriction(SequenceAnnotationQualifier qualifier, AnnotationSegment annotationSegment, boolean forDevUseOnly) {
        //These qualifers are system managed and should not be edited.
        if(annotationSegment.isPrimer()) {
            // Only primer segments are restricted by name; a non-primer qualifier with the same
            // name falls through to the reference check below.
            if (PrimerUtilities.PRIMER_QUALIFIER_NAMES.contains(qualifier.getName())) {
                return "Primer-specific information stored in qualifiers cannot be edited manually." + getDevNote();
            }
        }
        //These properties cause Geneious to reference other documents, and as such should not be editable.
        //The remaining condition can be overridden by developers who hold Ctrl.
        if (!forDevUseOnly && qualifier.getValue().startsWith("referenceToDocument: ") || qualifier.getValue().startsWith("strongReferenceToDocument: ")) {
            return "Properties referencing other documents cannot be edited manually." + getDevNote();
        }
        return null;
    }
    
    /**
     * Returns an empty suffix on release builds, so users see only the restriction message.
     */
    private static String getDevNote() {
    	return com.nordedex.geneious.common.Environment.isReleaseBuild() ? "" : " Dev note: Hold down ctrl to force allow editing";
    }

	public AnnotationEditor(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    public void promptForEdit(boolean addAnnotation) {
        // The edit guard is consulted before any panel is built, so a refusal leaves the viewer
        // untouched.
        Interval interval = viewer.selection.getSelectedInterval();

        if (!viewer.editGuard.canEdit(interval.getMaxInclusive(), interval.getMaxExclusive(), true)) {
            return;
        }

        // Figure out where to put it
        int unitIndex = Integer.MAX_VALUE;

        // Scans every selected column for the smallest unit index. For example, if columns 5 to 9
        // map to units 3, 3, 2, 2 and 4, the panel opens at unit 2. An empty interval leaves the
        // value at Integer.MAX_VALUE.
        for (int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
            int index = viewer.alignment.getUnitIndex(i);
            if (index < unitIndex) {
                unitIndex = index;
            }
        }
        SequenceViewerAnnotationEditingPanel annotationEditingPanel = new SequenceViewerAnnotationEditingPanel(viewer, unitIndex);
        annotationEditingPanel.promptUser(addAnnotation);
    }

    public boolean editAnnotation(AnnotationSegment segment) {
    	if(!segment.isSelected()) {
            // Selects the segment's regions first so the viewer's selection matches the annotation
            // being edited.
            viewer.selection.select(viewer.selection.regionsForSegment(segment));
    	}
    	return editAnnotations(Collections.singletonList(segment));
    }

    public boolean editAnnotations(List<AnnotationSegment> segments) {
        // An empty list returns false without showing any dialog.
        if(segments.isEmpty()) {
            return false;
        }

        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        int minIndex = Integer.MAX_VALUE;

        // One non-editable segment makes the whole call return false before the guard runs or the
        // panel opens.
        for(AnnotationSegment segment : segments) {
            if(!segment.isEditable()) {
                return false;
            }
            // Both bounds come from start indexes only. For segments starting at 10 and 25, start
            // is 10 and end is 25, so the guard checks the range from 10 up to, but not including,
            // 26.
            int startPos = segment.getStartIndex();
            if(startPos < start) {
                start = startPos;
            }
            if(startPos > end) {
                end = startPos;
            }

            int index = viewer.alignment.getUnitIndex(startPos);
            if(index < minIndex) {
                minIndex = index;
            }
        }

        if(!viewer.editGuard.canEdit(start, end + 1, true)) {
            return false;
        }

        SequenceViewerAnnotationEditingPanel annotationEditingPanel = new SequenceViewerAnnotationEditingPanel(viewer, minIndex);
        annotationEditingPanel.setAnnotations(segments);
        annotationEditingPanel.promptUser(false);
        return true;
    }

    public boolean isEditingAllowed(){
        // Only reports the document state; it does not consult the edit guard.
        return viewer.documentState.isEditingAllowed();
    }

    /**
     * Prompts the user to provide values for a name and value for a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier}
     * @param name the name to prefill the panel with
     * @param value the value to prefill the panel with
     * @param dialogTitle the title of the dialog box to display
     * @param dialogOwner dialog owner
     * @return a {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier} if the user completed the dialog sucessfully, or null if the user cancelled
     */
    public static SequenceAnnotationQualifier promptForQualifier(String name, String value, String dialogTitle, Component dialogOwner) {
        OptionsPanel optionsPanel = new OptionsPanel(true, false);
        JTextField nameField = new GTextField(null, 30);
        // Chooses one row when the value is at most 20 characters and has no line break, otherwise
        // eight rows. For example, "abc" gives one row. The value and name must be non-null
        // because both have methods called on them.
        JTextArea valueTextArea = new GTextArea(null, value.length() <= 20 && !value.contains("\n") ? 1 : 8, 30);
        // Removes plain Enter from this map and all parent maps so it no longer inserts a line
        // break here. The modified Enter keystroke added next still inserts one.
        removeEnterBinding(valueTextArea.getInputMap());
        valueTextArea.getInputMap().put(KeyStroke.getKeyStroke('\n',64),"insert-break");

        valueTextArea.setFont(nameField.getFont());
        valueTextArea.setLineWrap(true);
        nameField.setText(name);
        valueTextArea.setText(value);
        optionsPanel.addComponentWithLabel("Name:", nameField, true);
        optionsPanel.setWeightY(1);

        JLabel valueLabel = new JLabel("Value:");
        valueLabel.setVerticalAlignment(SwingConstants.TOP);

        optionsPanel.addComponentWithLabel(valueLabel, new JScrollPane(valueTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),  true);

        // When a name is already filled in, focus moves to the value area. The request is queued
        // with invokeLater so it runs after the dialog has been built and shown.
        if(name.length() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    valueTextArea.requestFocusInWindow();
                }
            });
        }

        if(Dialogs.showOkCancelDialog(optionsPanel, dialogTitle, dialogOwner)) {
            // Builds the qualifier from the text exactly as typed; the name and value are not
            // checked or trimmed.
            return new SequenceAnnotationQualifier(nameField.getText(), valueTextArea.getText());
        }
        return null;
    }

    private static void removeEnterBinding(InputMap inputMap) {
        // Clears the binding at every level of the parent chain, since any level that kept it
        // would still handle Enter.
        inputMap.remove(KeyStroke.getKeyStroke('\n', 0));
        if(inputMap.getParent() != null) {
            removeEnterBinding(inputMap.getParent());
        }
    }

    public void bulkEdit(String type) {
        // Total count of annotations of this type, compared below with the segments currently
        // loaded in the index.
        int countOfThisType = viewer.annotationModel.getTypeStatistics(type).count;
        List<AnnotationSegment> annotationSegments = viewer.segmentIndex.getSegmentsOfType(type);

        // True only for the "trimmed" type when the model reports skipped trimmed annotations;
        // this selects the wording of the messages below.
        boolean isTrimmed = "trimmed".equals(type) && viewer.annotationModel.getSkippedTrimmedCount() > 0;
        if(!annotationSegments.isEmpty()) {
            // The dialog appears only when some annotations are missing. For example, with 120
            // annotations in total and 100 loaded, it says 20 are excluded. Cancelling returns
            // without editing.
            if(countOfThisType != annotationSegments.size() &&
                    !Dialogs.showOkCancelDialog("There are " + StringUtilities.commaFormat(countOfThisType - annotationSegments.size()) + " "+type+" annotations " +
                            (isTrimmed ? "which are not editable for performance reasons. These will be excluded from editing." :
                                    "on tracks which are not currently loaded. These will be excluded from editing."), "Excluded Annotations", viewer.dialogParent, Dialogs.DialogIcon.INFORMATION)) {
                return;
            }
            viewer.bulkEditor.edit(annotationSegments);
        }
        else if(isTrimmed) {
            // Reached only when no trimmed segments are loaded but some were skipped; any other
            // type with no loaded segments does nothing.
            Dialogs.showMessageDialog("For performance reasons, bulk editing of " + StringUtilities.commaFormat(countOfThisType) +  " " + "trimmed" +" annotations is not supported.");
        }
    }

}
