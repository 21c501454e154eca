/*
 * Opens annotation editing for the sequence viewer and screens single qualifier edits. Each
 * editing entry point first asks the viewer's edit guard about the affected index range. It then
 * finds the topmost track-layout row among the affected positions and passes that row to a new
 * SequenceViewerAnnotationEditingPanel, which prompts the user. The static methods stand alone:
 * one returns the reason a qualifier may not be changed, or null when it may, and one shows a
 * modal name/value dialog and builds a qualifier from it. The editor keeps the viewer it was built
 * with and reads that viewer's selection, layout, guard and counters on every call.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.BuildMode;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.utilities.PrimerQualifiers;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Manages the editing of annotations in the Sequence Viewer.
 */
final public class AnnotationEditor {

    /**
     * Returns null when the edit is allowed and a user-facing reason otherwise. A probe may not
     * change any qualifier whose name is in the primer-specific set, and values that carry a
     * document-reference prefix are also refused.
     */
    public static String getEditRestrictionMessage(SequenceAnnotationQualifier newEntry, TrackedAnnotation annotation, boolean isNew) {
        if(annotation.isProbe() && PrimerQualifiers.PRIMER_SPECIFIC_QUALIFIERS.contains(newEntry.getName())) {
            return "Primer-specific information stored in qualifiers cannot be edited manually." + getDevNote();
        }
        if(!isNew && newEntry.getValue().startsWith("referenceToDocument: ") || newEntry.getValue().startsWith("strongReferenceToDocument: ")) {
            return "Properties referencing other documents cannot be edited manually." + getDevNote();
        }
        return null;
    }

    /**
     * Adds the ctrl hint only outside release builds; release builds get an empty suffix, so the
     * message ends after its first sentence.
     */
    private static String getDevNote() {
        if (BuildMode.isRelease()) {
            return "";
        }
        return " Dev note: Hold down ctrl to force allow editing";
    }

    private SequenceViewer viewer;

    public AnnotationEditor(SequenceViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Opens the editing panel for the current selection range, or does nothing when the edit guard
     * refuses it.
     */
    public void editSelection(boolean isAnnotateButton) {
        Interval selection = viewer.selection.getInterval();
        if (!viewer.editGuard.allowsRange(selection.getMaxInclusive(), selection.getMaxExclusive(), true)) {
            return;
        }
        // Starts at Integer.MAX_VALUE so the first row seen replaces it; an empty selection leaves
        // it unchanged, and the panel then receives MAX_VALUE.
        int topVisibleRow = Integer.MAX_VALUE;
        // Scans each selected index for the lowest row number; for example, positions that map to
        // rows 4, 2 and 6 give 2.
        for (int i = selection.getMin(); i < selection.getMaxExclusive(); i++) {
            int row = viewer.trackLayout.rowAt(i);
            if (row < topVisibleRow) {
                topVisibleRow = row;
            }
        }
        SequenceViewerAnnotationEditingPanel panel = new SequenceViewerAnnotationEditingPanel(
                viewer, topVisibleRow);
        panel.promptUser(isAnnotateButton);
    }

    /**
     * Selects the annotation first when it is not already selected, so the viewer's selection
     * matches what is being edited, then goes through the list path.
     */
    public boolean editAnnotation(TrackedAnnotation annotation) {
        if(!annotation.isSelected()) {
            viewer.selection.select(viewer.selection.indexOf(annotation));
        }
        return editAnnotations(Collections.singletonList(annotation));
    }

    /**
     * Returns true only when the panel was shown. An empty list, any annotation that cannot be
     * edited, or a refused range each give false, and nothing is shown.
     */
    public boolean editAnnotations(List<TrackedAnnotation> annotations) {
        if (annotations.isEmpty()) {
            return false;
        }
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int topVisibleRow = Integer.MAX_VALUE;
        for (TrackedAnnotation annotation : annotations) {
            if (!annotation.canEdit()) {
                return false;
            }
            // Tracks the smallest and largest document index, plus the topmost row among them.
            int position = annotation.getDocumentIndex();
            if (position < min) {
                min = position;
            }
            if (position > max) {
                max = position;
            }
            int row = viewer.trackLayout.rowAt(position);
            if(row < topVisibleRow) {
                topVisibleRow = row;
            }
        }
        // The guard takes a half-open range, so max is widened by one; for example, indexes 3 and
        // 7 check the range 3 to 8.
        if(!viewer.editGuard.allowsRange(min, max + 1, true)) {
            return false;
        }
        SequenceViewerAnnotationEditingPanel panel = new SequenceViewerAnnotationEditingPanel(
                viewer, topVisibleRow);
        panel.setAnnotations(annotations);
        panel.promptUser(false);
        return true;
    }

    /**
     * Reflects only whether the viewer's edit mode is on; the per-annotation checks happen in
     * editAnnotations.
     */
    public boolean canEditAnnotations() {
        return viewer.editMode.isEnabled();
    }

    /**
     * Returns the edited qualifier when the user presses OK and null on cancel. The value must not
     * be null, because its length picks the size of the text area.
     */
    public static SequenceAnnotationQualifier showQualifierEditDialog(String name, String value, String dialogTitle, Component parent) {
        OptionsPanel optionsPanel = new OptionsPanel(true, false);
        JTextField nameField = new GTextField(null, 30);
        // A value of up to 20 characters with no line break gets a one-row area; a longer value,
        // or one with a line break, gets eight rows.
        final JTextArea valueField = new GTextArea(null, value.length() <= 20 && !value.contains("\n") ? 1 : 8, 30);
        // Plain Enter is removed from this map and from every parent map, so it no longer types a
        // line break; Shift+Enter is bound to the text area's insert-break action instead.
        removeEnterBinding(valueField.getInputMap());
        valueField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "insert-break");
        valueField.setFont(nameField.getFont());
        valueField.setLineWrap(true);
        nameField.setText(name);
        valueField.setText(value);
        optionsPanel.addComponentWithLabel("Name:", nameField, true);
        optionsPanel.setWeightY(1.0);
        JLabel yLabel = new JLabel("Value:");
        yLabel.setVerticalAlignment(SwingConstants.TOP);
        optionsPanel.addComponentWithLabel(yLabel, new JScrollPane(valueField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), true);
        // When a name is already filled in, focus moves to the value field; invokeLater defers the
        // request so that it runs after the dialog has been shown.
        if (name.length() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    valueField.requestFocusInWindow();
                }
            });
        }
        if (Dialogs.showOkCancelDialog(optionsPanel, dialogTitle, parent)) {
            return new SequenceAnnotationQualifier(nameField.getText(), valueField.getText());
        }
        return null;
    }

    /**
     * Removes the plain Enter key binding from the given input map and all of its parents.
     *
     * @param inputMap the input map to remove the binding from
     */
    private static void removeEnterBinding(InputMap inputMap) {
        inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        if (inputMap.getParent() != null) {
            removeEnterBinding(inputMap.getParent());
        }
    }

    /**
     * Edits every loaded annotation with the given name. When the counter reports more such
     * annotations than were found, the user is told the rest will be excluded and may cancel.
     */
    public void editAnnotationsNamed(String name) {
        List<TrackedAnnotation> annotations = viewer.annotationFinder.findAnnotations(name);
        if (!annotations.isEmpty()) {
            int actualCount = viewer.annotationCounter.countNamed(name).count;
            // The excluded count is the difference; for example, 10 counted and 7 found reports 3.
            // OK goes on to edit the 7, and cancel returns without editing.
            if (actualCount != annotations.size() && !Dialogs.showOkCancelDialog("There are " + StringUtilities.commaFormat(actualCount - annotations.size()) + " " + name + " annotations on tracks which are not currently loaded. "
                    + "These will be excluded from editing.", "Excluded Annotations", viewer.parentComponent, Dialogs.DialogIcon.INFORMATION)) {
                return;
            }
            viewer.annotationEditor.editAnnotations(annotations);
        }
    }
}
