/*
 * Opens the viewer's annotation dialogs. It can show a new-annotation panel placed on the topmost
 * layout row the current selection touches, an editing panel for one or more existing annotations,
 * a name/value prompt for a single qualifier, and bulk editing of every loaded annotation of a
 * type. The create and edit paths ask the viewer's edit guard about the affected residue span
 * first and stop if it refuses. SequenceViewerAnnotationEditingPanel receives the viewer and that
 * row, and its promptUser call carries on the interaction.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.HistorySearchField;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.PrimerProperties;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Logic for editing and creating annotations
 */
public final class AnnotationEditor {
    /**
     * Set only in the constructor in this class; the selection model, row layout, edit guard,
     * editing state, type manager and controllers are all reached through it.
     */
    private SequenceViewerManager viewer;

    /**
     * If this qualifier cannot be edited manually, returns a message explaining why
     * @param qualifier what will be stored in whatever qualifiers we're editing
     * @param wrapper The annotation which is being edited
     * @return null if the qualifier can be edited manually, otherwise a message explaining why it cannot be edited
     */
    public static String getQualifierEditError(SequenceAnnotationQualifier qualifier, SequenceAnnotationWrapper wrapper, boolean allowReferences) {
        //Don't allow storing primer related properties in qualifiers
        if(wrapper.isPrimer() && PrimerProperties.QUALIFIER_NAMES.contains(qualifier.getName())) {
            // Only primers are checked here, and only when the qualifier's name is one of the
            // primer property names; other qualifiers on a primer fall through to the next check.
            return "Primer-specific information stored in qualifiers cannot be edited manually." + getDevNoteSuffix();
        }
        //Don't allow people to set properties that happen to start with a referencing string
        if(!allowReferences && qualifier.getValue().startsWith("referenceToDocument: ") || qualifier.getValue().startsWith("strongReferenceToDocument: ")) {            
            return "Properties referencing other documents cannot be edited manually." + getDevNoteSuffix();
        }
        // A null result tells callers the qualifier may be edited.
        return null;
    }

    private static String getDevNoteSuffix() {
        // Release builds add nothing, so users see only the first sentence; every other build
        // appends the developer hint.
        return BuildInfo.isReleaseBuild() ? "" : " Dev note: Hold down ctrl to force allow editing"; 
    }

    public AnnotationEditor(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * Prompts the user with the new annotation dialog
     */
    public void promptForAnnotation(boolean likelyBatchAdd) {
        // Passing null skips setDefaultAnnotationType, so the panel keeps its own default type.
        showEditingPanel(likelyBatchAdd, null);
    }

    /**
     * Prompt for annotating a specific type
     * @param type the type of the annotation
     */
    public void promptForAnnotationType(String type) {
        showEditingPanel(false, type);
    }

    private void showEditingPanel(boolean likelyBatchAdd, String defaultAnnotationType) {
        Interval interval = viewer.selectionModel.getCurrentSelection().getSpanningInterval();
        // When the guard refuses, the method returns without creating any panel.
        if (!viewer.editGuard.checkCanEdit(interval.getMaxInclusive(), interval.getMaxExclusive(), true)) {
            return;
        }

        // Finds the smallest layout row among the selected residues so the panel anchors to the
        // topmost one; for example, residues on rows 3 and 4 give row 3. If the interval is empty,
        // the loop never runs and row stays Integer.MAX_VALUE.
        int row = Integer.MAX_VALUE;
        for (int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
            int n = viewer.rowLayout.getRow(i);
            if (n < row) {
                row = n;
            }
        }

        SequenceViewerAnnotationEditingPanel editingPanel = new SequenceViewerAnnotationEditingPanel(viewer, row);
        if (defaultAnnotationType != null) {
            editingPanel.setDefaultAnnotationType(defaultAnnotationType);
        }
        editingPanel.promptUser(likelyBatchAdd);
    }

    public boolean editAnnotation(SequenceAnnotationWrapper annotationWrapper) {
        if (!annotationWrapper.isSelected()) {
            // An unselected annotation replaces the current selection first, so what is edited is
            // also what is highlighted.
            viewer.selectionModel.setSelection(viewer.selectionModel.createSelection(annotationWrapper));
        }
        return editAnnotations(Collections.singletonList(annotationWrapper));
    }

    public boolean editAnnotations(List<SequenceAnnotationWrapper> annotations) {
        // An empty list returns false before the guard is consulted or a panel is built.
        if (annotations.isEmpty()) {
            return false;
        }

        // min and max track the extreme sequence indexes and row tracks the topmost layout row.
        // For example, indexes 2, 0 and 5 give min 0 and max 5, and the guard is asked about 0 to
        // 6.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int row = Integer.MAX_VALUE;

        for (SequenceAnnotationWrapper annotation : annotations) {
            // One non-editable annotation aborts the whole edit, before any guard check or panel
            // creation.
            if (!annotation.isEditable()) {
                return false;
            }
            int index = annotation.getSequenceIndex();
            if (index < min) {
                min = index;
            }
            if (index > max) {
                max = index;
            }

            int n = viewer.rowLayout.getRow(index);
            if (n < row) {
                row = n;
            }
        }
        // max + 1 turns the inclusive highest index into the exclusive end the guard receives.
        if (!viewer.editGuard.checkCanEdit(min, max + 1, true)) {
            return false;
        }

        SequenceViewerAnnotationEditingPanel editingPanel = new SequenceViewerAnnotationEditingPanel(viewer, row);
        editingPanel.setAnnotations((annotations));
        editingPanel.promptUser(false);
        // true only reports that the panel was prompted, not that anything was changed.
        return true;
    }

    public boolean isEditingEnabled() {
        return viewer.editingState.isEnabled();
    }


    /**
     * Prompts user to edit an annotation qualifier
     *
     * @param name Current qualifier name
     * @param value Current qualifier value
     * @return The edited qualifier, or {@code null} if the user cancelled
     */
    public static SequenceAnnotationQualifier promptForQualifier(String name, String value, String title, Component parentComponent) {
        OptionsPanel panel = new OptionsPanel(true, false);

        final HistorySearchField nameField = new HistorySearchField("annotationQualifierName", null);
        // A value of 20 characters or fewer with no newline gets a one-row area, and anything else
        // gets eight rows. For example, "ABC" gets 1 row and a 25-character value gets 8.
        final JTextArea valueField = new GTextArea(null, value.length() <= 20 && !value.contains("\n") ? 1 : 8, 30);
        // Plain Enter is bound to "none", so it inserts no newline, while Shift+Enter on key
        // release is bound to insert-break, so line breaks can still be typed.
        valueField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "none");
        valueField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK, true), "insert-break");
        valueField.setFont(nameField.getFont());
        valueField.setLineWrap(true);

        nameField.setText(name);
        valueField.setText(value);


        panel.addComponentWithLabel("Name:", nameField, true);
        panel.setWeightY(1);
        JLabel valueLabel = new JLabel("Value:");
        // Top alignment keeps the label beside the first line when the value area is tall.
        valueLabel.setVerticalAlignment(SwingConstants.TOP);
        panel.addComponentWithLabel(valueLabel, new JScrollPane(valueField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), true);

        // With a name already filled in, focus goes to the value field; invokeLater defers the
        // request to a later event-dispatch pass, after the dialog has been set up.
        if(name.length() > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    valueField.requestFocusInWindow();
                }
            });
        }

        if(Dialogs.showOkCancelDialog(panel, title, parentComponent, Dialogs.DialogIcon.NO_ICON)) {
            // The accepted name is saved to the field's history under the annotationQualifierName
            // key, then both texts form the new qualifier exactly as typed.
            nameField.saveDictionaryWord(nameField.getText());
            return new SequenceAnnotationQualifier(nameField.getText(), valueField.getText());
        }
        else {
            return null;
        }
    }

    public void bulkEditAnnotations(String type) {

        // countWithType is the type manager's total for the type, while termAnnotations holds only
        // the loaded ones; the difference is the number that would be left out.
        int countWithType = viewer.typeManager.getTypeStatistics(type).count;
        List<SequenceAnnotationWrapper> termAnnotations = viewer.annotationController.getLoadedAnnotations(type);

        // Selects the explanation text: only the "trimmed" type with at least one uneditable
        // trimmed annotation gets the performance message.
        boolean excludingTrimmed = "trimmed".equals(type) && (viewer.typeManager.getUneditableTrimmedCount() > 0);
        if(!termAnnotations.isEmpty()) { // Just edit them if there aren't any that were left out of the list
            // Equal counts open the editor directly; otherwise the user must confirm. For example,
            // 120 in total with 100 loaded reports 20 excluded, and Cancel skips the edit.
            if(countWithType == termAnnotations.size() || Dialogs.showOkCancelDialog("There are " + StringUtilities.commaFormat(countWithType - termAnnotations.size()) + " " + type + " annotations " + (excludingTrimmed ? "which are not editable for performance reasons. These will be excluded from editing."  : "on tracks which are not currently loaded. These will be excluded from editing."), "Excluded Annotations", viewer.viewerComponent, Dialogs.DialogIcon.INFORMATION)) {
                viewer.bulkEditor.edit(termAnnotations);
            }
        } else if ("trimmed".equals(type) && excludingTrimmed) {
            // Reached only when nothing is loaded and uneditable trimmed annotations exist; any
            // other empty case does nothing.
            Dialogs.showMessageDialog("For performance reasons, bulk editing of " + StringUtilities.commaFormat(countWithType) + " " + "trimmed" + " annotations is not supported.");
        }
    }
}
