/*
 * Provides the dialogs for adding and editing annotations in the sequence viewer. The
 * AnnotationEditor entry points first check editability through the context's annotation store,
 * then build an AnnotationPanel, seeded either from the current selection or from an existing
 * annotation. promptUser builds the form and shows it; on OK, setOptionsFromPanel assembles a new
 * SequenceAnnotation that either replaces the original or is added through the store. The panel
 * keeps working lists of intervals and qualifiers that the ordering-panel handlers change in
 * place, and updateDirectionRadios keeps the direction radio buttons in step with those lists.
 * Static helpers check primer restrictions, escape and parse comma-separated lists, and show a
 * name/value qualifier dialog.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.TextDocuments;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.PrimerUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class AnnotationEditor {
    private SequenceViewerContext manager;

    /**
     * Type names that, for a new annotation seeded from a single directed interval, force every
     * interval's direction to none while the user has not edited the intervals.
     */
    private static final List<String> trimmedTypes = Arrays.asList("trimmed");

    /**
     * Determines if a qualifier for an annotation can be edited
     *
     * @param q     the qualifier to be edited
     * @param annotation the annotation being edited
     * @return an error message if the qualifier cannot be edited or null if it can be edited
     */
    public static String qualifierEditError(SequenceAnnotationQualifier q, EditableSequenceAnnotation annotation) {
        // A null result means the edit is allowed. Only primer-binding annotations are restricted,
        // and then only for qualifiers whose names appear in PRIMER_QUALIFIER_NAMES; every other
        // qualifier on such an annotation stays editable.
        String error = null;
        if (annotation.isPrimerBinding() && PrimerUtilities.PRIMER_QUALIFIER_NAMES.contains(q.getName())) {
            error = "Primer-specific information stored in qualifiers cannot be edited manually.";
        }

        return error;
    }

    /**
     * Determines if an intervals for an annotation can be edited
     *
     * @param annotation the annotation being edited
     * @return an error message if the intervals cannot be edited or null if they can be edited
     */
    private static String intervalEditError(EditableSequenceAnnotation annotation) {
        String error = null;
        // Unlike the per-name qualifier check, this blocks adding, editing and removing every
        // interval of any primer-binding annotation.
        if (annotation.isPrimerBinding()) {
            error = "Primer intervals cannot be edited manually.";
        }

        return error;
    }

    public AnnotationEditor(SequenceViewerContext manager) {
        this.manager = manager;
    }

    public void addAnnotationFromSelection(boolean showDialog) {
        // If the store reports the range as not editable, the method returns silently without
        // showing any dialog.
        Interval selectionBounds = manager.selection.getSelectionBounds();
        if(!manager.annotationStore.isEditableRange(selectionBounds.getMaxInclusive(), selectionBounds.getMaxExclusive())) {
            return;
        }

        // The panel is seeded with the selection's minimum index, which fixes the default maximum
        // interval value. The showDialog flag is forwarded as promptUser's argument, and
        // createPanel uses it to shift selected intervals up by one.
        new AnnotationPanel(manager, selectionBounds.getMin()).promptUser(showDialog);
    }

    public void editAnnotation(EditableSequenceAnnotation annotation) {
        // No dialog appears when the start position is not editable or the annotation is not a
        // real feature.
        if (!manager.annotationStore.isEditableAt(annotation.getLocationStart()) || !annotation.isRealFeature()) {
            return;
        }
        AnnotationPanel editPanel = new AnnotationPanel(manager, annotation.getLocationStart());
        editPanel.setAnnotation(annotation);
        // Passing false has no effect in edit mode, because createPanel copies an existing
        // annotation's intervals without shifting them.
        editPanel.promptUser(false);
    }

    public boolean canAddAnnotation() {
        // Reflects only the edit state; it does not check whether anything is selected.
        return manager.editState.canEdit();
    }

    /**
     * Form for a single annotation. A null annotation field means add mode, where the content is
     * seeded from the selection; a non-null one means edit mode. Call setAnnotation before
     * promptUser to edit, because createPanel reads the field to choose its mode.
     */
    private static class AnnotationPanel extends OptionsPanel {
        private JTextField nameField;
        private JComboBox typeField;
        private EditableSequenceAnnotation annotation = null;
        private SequenceViewerContext manager;
        private List<SequenceAnnotationInterval> intervals;
        /**
         * uneditibleQualifiers holds qualifiers whose names start with ".hidden_". They are kept
         * out of the visible list but are copied unchanged into the saved annotation.
         */
        private List<SequenceAnnotationQualifier> qualifiers, uneditibleQualifiers;
        /**
         * Upper bound for the default interval of 1 to this value offered when the user adds an
         * interval.
         */
        private int defaultMaximumIntervalValue;
        /**
         * Set when some selected position's intervals differ from the de-duplicated region list.
         * The store is then given the selection itself, and the interval editor is hidden.
         */
        private boolean useCurrentlySelectedRegionsAsAnnotationIntervals = false;
        /**
         * Becomes true once the user changes direction or intervals by hand. After that, the type
         * listener stops overriding the direction.
         */
        private boolean intervalsEdited = false;
        private Options collapsibleParentOptions;
        private JRadioButton forward;
        private JRadioButton reverse;
        private JRadioButton undirected;
        /**
         * The invisible button belongs to the group but is never added to the layout. Selecting it
         * clears the three visible radios when directions are mixed.
         */
        private JRadioButton invisible;
        private ButtonGroup buttonGroup;
        private JLabel directionLabel;
        private JLabel mixedDirectionLabel;
        private EditableObjectOrderingPanel intervalsPanel;

        /**
         * The value of the original annotation's "modified by" qualifier.
         * Used when re-editing to determine whether the user has changed
         * the "modified by" qualifier of the annotation.
         */
        private String oldModifiedBy;

        //only created when adding an annotation with more than one interval
        private GCheckBox createSeparateAnnotationForEachInterval;

        private AnnotationTypeChooser annotationTypesInEditingDialog;

        public AnnotationPanel(SequenceViewerContext manager, int initialSelection) {
            super(true, true);
            this.manager = manager;
            annotationTypesInEditingDialog = new AnnotationTypeChooser(manager);
            // Looks up the maximum index at the seed position through the context's coordinates.
            defaultMaximumIntervalValue = manager.coordinates.maxIndexAt(initialSelection);
        }

        public void setAnnotation(EditableSequenceAnnotation annotation) {
            this.annotation = annotation;
            // Captured before any editing so setOptionsFromPanel can tell whether the user changed
            // this qualifier.
            oldModifiedBy = annotation.getQualifierValue("modified by");
        }

        public String getTitle() {
            // In edit mode the title includes the name of the sequence at the annotation's start.
            return annotation != null ? "Edit annotation in " + manager.sequenceNames.getSequenceName(annotation.getLocationStart()) : "Add annotation";
        }

        private void createPanel(boolean moveTo1Base) {
            nameField = new GTextField();
            nameField.setDocument(TextDocuments.createDocument());

            // The lists are created fresh here, so the handlers and ordering panels built later in
            // this method all share these same list objects.
            qualifiers = new ArrayList<SequenceAnnotationQualifier>();
            uneditibleQualifiers = new ArrayList<SequenceAnnotationQualifier>();
            intervals = new ArrayList<SequenceAnnotationInterval>();

            if (annotation == null) {
                // The LinkedHashSet removes repeated intervals but keeps selection order. For
                // example, two regions that both cover 10 to 20 yield a single entry.
                SequenceViewerSelectionState selectionState = manager.selection.getSelectionState();
                LinkedHashSet<Interval> regionsHashSet = new LinkedHashSet<Interval>();
                for(SelectedRegion region : selectionState.getRegionsCopy()) {
                    regionsHashSet.add(region.getInterval());
                }
                List<Interval> selectedRegions = new ArrayList<Interval>(regionsHashSet);
                // Any selected position whose own interval list differs from the combined list
                // means the selection cannot be expressed as one shared interval list.
                for(Integer selectedIndex : selectionState.getSelectedPositions()) {
                    List<Interval> otherIntervals = selectionState.getIntervalsAt(selectedIndex);
                    if(!otherIntervals.equals(selectedRegions)) {
                        useCurrentlySelectedRegionsAsAnnotationIntervals = true;
                        break;
                    }
                }
                // This flag ends up true only if there is at least one region and every region has
                // length 1. An empty selection leaves it false.
                boolean allCaretSelections = selectedRegions.size() >= 1;
                for(Interval region : selectedRegions) {
                    if(region.getLength() != 1) {
                        allCaretSelections = false;
                    }
                }

                if(allCaretSelections) {
                    // Single-position selections are always shifted, whatever value the caller
                    // passed.
                    moveTo1Base = true;
                }

                for (Interval interval : selectedRegions) {
                    SequenceAnnotationInterval sequenceAnnotationInterval = new SequenceAnnotationInterval(interval);
                    if (moveTo1Base) {
                        // For example, a region with min 4 and exclusive max 5 becomes an interval
                        // built from 5 and 5 with direction none. Unshifted regions keep whatever
                        // direction the Interval-based constructor gives them.
                        sequenceAnnotationInterval = new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), SequenceAnnotationInterval.Direction.none);
                    }
                    intervals.add(sequenceAnnotationInterval);
                }
            } else {
                intervals.addAll(annotation.getIntervals());
                for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                    // Hidden qualifiers are split off here so the user never sees or edits them.
                    // addQualifier stops new ones from being created with that prefix.
                    if (qualifier.getName().startsWith(".hidden_")) {
                        uneditibleQualifiers.add(qualifier);
                    } else {
                        qualifiers.add(qualifier);
                    }
                }
            }

            // Edit mode preselects the annotation's type. Add mode passes null and leaves the
            // choice of default to the chooser.
            typeField = annotationTypesInEditingDialog.createTypeComboBox(annotation != null ? annotation.getType() : null);

            if (annotation != null) {
                nameField.setText(annotation.getName());
            }
            addComponentWithLabel("Name:", nameField, true);
            addComponentWithLabel("Type:", typeField, true);

            // Caps both fields at 400 pixels wide. The type field reuses the name field's height
            // so the two rows match.
            if (nameField.getPreferredSize().width > 400) {
                nameField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
            }
            if (typeField.getPreferredSize().width > 400) {
                typeField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
            }

            // Each direction radio rewrites every interval and marks the intervals as edited,
            // which stops the type-driven direction logic from undoing the choice.
            forward = new JRadioButton(new AbstractAction("Forward") {
                public void actionPerformed(ActionEvent e) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.leftToRight);
                    intervalsEdited = true;
                }
            });
            reverse = new JRadioButton(new AbstractAction("Reverse") {
                public void actionPerformed(ActionEvent e) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.rightToLeft);
                    intervalsEdited = true;
                }
            });
            undirected = new JRadioButton(new AbstractAction("Undirected") {
                public void actionPerformed(ActionEvent e) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.none);
                    intervalsEdited = true;
                }
            });
            // Not added to the radios box. It exists only so the group can show no visible
            // selection.
            invisible = new JRadioButton("");

            buttonGroup = new ButtonGroup();
            buttonGroup.add(forward);
            buttonGroup.add(reverse);
            buttonGroup.add(undirected);
            buttonGroup.add(invisible);

            
            Box radios = Box.createHorizontalBox();
            radios.add(forward);
            radios.add(reverse);
            radios.add(undirected);

            directionLabel = new JLabel("Direction:");

            mixedDirectionLabel = new JLabel("Mixed Directions");
            mixedDirectionLabel.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
            mixedDirectionLabel.setVisible(false);
            //Give the radios and the label the same height so they line up
            int minHeight = Math.max(forward.getPreferredSize().height, mixedDirectionLabel.getPreferredSize().height);
            mixedDirectionLabel.setPreferredSize(new Dimension(mixedDirectionLabel.getPreferredSize().width, minHeight));
            forward.setPreferredSize(new Dimension(forward.getPreferredSize().width, minHeight));
            
            radios.add(mixedDirectionLabel);
            addTwoComponents(directionLabel, radios, false, false);

            // Created only in add mode with more than one interval; otherwise the field stays
            // null, and setOptionsFromPanel checks for that.
            if (annotation == null && intervals.size() > 1) {
                createSeparateAnnotationForEachInterval = new GCheckBox("Create separate annotation for each interval");
                createSeparateAnnotationForEachInterval.setToolTipText("<html>Rather than creating a single annotation with multiple intervals, this creates multiple annotations each with a single interval.<br>" +
                        "This is useful for example when annotating the results of a 'Find All' search.</html>");
                addComponent(createSeparateAnnotationForEachInterval, false);
            }

            addGap();

            // The ordering panel edits the qualifiers list directly through the handler fields.
            // Those are field initializers, so they already exist when this method runs.
            EditableObjectOrderingPanel qualifierPanel = new EditableObjectOrderingPanel(qualifiers, 5, addQualifier, editQualifier, removeQualifier, true);
            collapsibleParentOptions = new Options(AnnotationEditor.class);
            Options qualifierOptions = new Options(AnnotationEditor.class);
            qualifierOptions.addCustomComponent(qualifierPanel);
            // Wraps the qualifier editor in a collapsible section whose open or closed state
            // promptUser restores and saves as preferences.
            collapsibleParentOptions.addCollapsibleChildOptions("qualifiers", "Qualifiers", null, qualifierOptions, false, true);

            // Must be created before the type listener below runs, because
            // setDirectionOfAllIntervals calls intervalsPanel.contentsChanged.
            intervalsPanel = new EditableObjectOrderingPanel(intervals, 5, addInterval, editInterval, removeInterval, true);
            // Type-driven direction applies only to a new annotation seeded from exactly one
            // interval that already has a direction.
            if (annotation == null && intervals.size() == 1) {
                final SequenceAnnotationInterval.Direction initialDirection = intervals.get(0).getDirection();
                if (initialDirection != SequenceAnnotationInterval.Direction.none) {
                    ItemListener changeDirectionWithTypeListener = new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            if (!intervalsEdited) {
                                SequenceAnnotationInterval firstInterval = intervals.get(0);
                                // Compares the selected type's text against the trimmed type
                                // names.
                                boolean shouldBeUndirected = trimmedTypes.contains(typeField.getSelectedItem().toString());

                                // Trimmed types are undirected; other types get back the initial direction
                                if (shouldBeUndirected && firstInterval.getDirection() != SequenceAnnotationInterval.Direction.none) {
                                    undirected.setSelected(true);
                                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.none);
                                } else if (!shouldBeUndirected && firstInterval.getDirection() == SequenceAnnotationInterval.Direction.none) {
                                    // If new type is directed and first interval is undirected, then set direction to original direction of the seed annotation
                                    if (initialDirection == SequenceAnnotationInterval.Direction.rightToLeft) {
                                        reverse.setSelected(true);
                                        setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.rightToLeft);
                                    } else {
                                        forward.setSelected(true);
                                        setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.leftToRight);
                                    }
                                } else {
                                    // The direction already fits the type
                                    return;
                                }
                                // Refreshes the single row after the direction change. The early
                                // return above skips this when nothing changed.
                                intervalsPanel.itemChanged(0);
                            }
                        }
                    };
                    // Called once with a null event (the event is never read) so the rule applies
                    // to the initially selected type.
                    changeDirectionWithTypeListener.itemStateChanged(null);
                    // JComboBox fires both a deselect and a select event per change. The second
                    // call finds the direction already matching and returns early.
                    typeField.addItemListener(changeDirectionWithTypeListener);
                }

            }

            // When the selection drives the intervals, the editable interval list would not be
            // used, so a label is shown in its place.
            if(useCurrentlySelectedRegionsAsAnnotationIntervals) {
                collapsibleParentOptions.addLabel("Using currently selected regions as annotation intervals", false, true);
            }
            else { // Only show intervals if they do not duplicate the currently selected regions
                Options intervalOptions = new Options(AnnotationEditor.class);
                intervalOptions.addCustomComponent(intervalsPanel);
                collapsibleParentOptions.addCollapsibleChildOptions("intervals", "Intervals", null, intervalOptions, false, true);
            }

            addSpanningComponent(collapsibleParentOptions.getPanel());

            // Runs last so the radios reflect any direction the type listener has just applied.
            updateDirectionRadios();
        }

        /**
         * Builds new interval objects that keep each interval's bounds and truncation flags and
         * change only the direction. It refills the existing list rather than replacing it,
         * because intervalsPanel and the handlers hold that same list object. It does not update
         * the radios; callers select the matching radio themselves.
         */
        private void setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction direction) {
            List<SequenceAnnotationInterval> newOnes = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval existing : intervals) {
                newOnes.add(new SequenceAnnotationInterval(existing.getMinimumIndex(), existing.getMaximumIndex(), direction, existing.isTruncatedAtMinimumIndex(), existing.isTruncatedAtMaximumIndex()));
            }
            intervals.clear();
            intervals.addAll(newOnes);
            intervalsPanel.contentsChanged();
        }

        SequenceAnnotationInterval intervalDialog(SequenceAnnotationInterval interval) {
            // Passes the currently selected type and the edited annotation to the interval dialog.
            // The handlers treat a null result as a cancel.
            return IntervalEditDialog.showIntervalDialog(getTitle(), interval, this, (String) typeField.getSelectedItem(), annotation, manager);
        }

        SequenceAnnotationQualifier qualifierDialog(String name, String value) {
            // Returns null when the user cancels the qualifier dialog.
            return AnnotationEditor.showQualifierDialog(name, value, getTitle(), this);
        }

        private void updateDirectionRadios() {
            // With no intervals, the radios are left as they are.
            if (intervals.isEmpty()) {
                return;
            }
            SequenceAnnotationInterval.Direction direction = null;
            // The shared direction stays set only if every interval agrees. For example,
            // leftToRight followed by rightToLeft resets it to null, which selects the invisible
            // button and shows the mixed-direction warning.
            for (SequenceAnnotationInterval interval : intervals) {
                if (direction == null) {
                    direction = interval.getDirection();
                } else if (direction != interval.getDirection()) {
                    direction = null;
                    break;
                }
            }
            if (direction != null && (direction == SequenceAnnotationInterval.Direction.leftToRight
                    || direction == SequenceAnnotationInterval.Direction.rightToLeft || direction == SequenceAnnotationInterval.Direction.none
                    )) {
                switch (direction) {
                    case leftToRight:
                        forward.setSelected(true);
                        break;
                    case rightToLeft:
                        reverse.setSelected(true);
                        break;
                    case none:
                        undirected.setSelected(true);
                        break;
                }
            } else {
                invisible.setSelected(true);
            }

            // With mixed directions, the three radios are hidden and replaced by the warning
            // label, so one click cannot silently flatten the directions.
            if (direction == null) {
                mixedDirectionLabel.setVisible(true);
                forward.setVisible(false);
                reverse.setVisible(false);
                undirected.setVisible(false);
                directionLabel.setEnabled(false);
            } else {
                mixedDirectionLabel.setVisible(false);
                forward.setVisible(true);
                reverse.setVisible(true);
                undirected.setVisible(true);
                directionLabel.setEnabled(true);
            }
        }

        /**
         * Returns the new row index, or -1 if nothing was added.
         */
        EditableObjectOrderingPanel.AddHandler addInterval = new EditableObjectOrderingPanel.AddHandler() {
            public int addItem(int parentRow) {
                if (annotation != null) {
                    String error = intervalEditError(annotation);
                    if (error != null) {
                        Dialogs.showMessageDialog(error, "Cannot modify intervals", nameField, Dialogs.DialogIcon.WARNING);
                        return -1;
                    }
                }

                // With no intervals, the direction comes from the selected radio. Otherwise it
                // copies the last interval's direction so new rows match the existing ones.
                SequenceAnnotationInterval.Direction direction;
                if (intervals.isEmpty()) {
                    if (forward.isSelected()) {
                        direction = SequenceAnnotationInterval.Direction.leftToRight;
                    } else if (reverse.isSelected()) {
                        direction = SequenceAnnotationInterval.Direction.rightToLeft;
                    } else {
                        direction = SequenceAnnotationInterval.Direction.none;
                    }
                } else {
                    direction = intervals.get(intervals.size() - 1).getDirection();
                }

                // Offers a default interval from 1 to defaultMaximumIntervalValue for the user to
                // adjust.
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, defaultMaximumIntervalValue, direction);
                interval = intervalDialog(interval);
                if (interval != null) {
                    intervals.add(interval);
                    updateDirectionRadios();
                    intervalsEdited = true;
                    return intervals.size() - 1;
                } else {
                    return -1;
                }
            }
        };
        EditableObjectOrderingPanel.EditHandler editInterval = new EditableObjectOrderingPanel.EditHandler() {
            public boolean editItem(int parentRow) {
                if (annotation != null) {
                    String error = intervalEditError(annotation);
                    if (error != null) {
                        Dialogs.showMessageDialog(error, "Cannot modify intervals", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }

                // Replaces the row only if the dialog returns a result; cancelling leaves the list
                // unchanged.
                SequenceAnnotationInterval interval = intervals.get(parentRow);
                interval = intervalDialog(interval);
                if (interval != null) {
                    intervals.set(parentRow, interval);
                    updateDirectionRadios();
                    intervalsEdited = true;
                    return true;
                }
                return false;
            }
        };
        EditableObjectOrderingPanel.RemoveHandler removeInterval = new EditableObjectOrderingPanel.RemoveHandler() {
            public boolean removeItem(int parentRow) {
                if (annotation != null) {
                    String error = intervalEditError(annotation);
                    if (error != null) {
                        Dialogs.showMessageDialog(error, "Cannot modify intervals", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }

                // Removal asks for no confirmation and may empty the list. The OK action then
                // refuses to close until an interval is added.
                intervals.remove(parentRow);
                updateDirectionRadios();
                intervalsEdited = true;
                return true;
            }
        };
        EditableObjectOrderingPanel.AddHandler addQualifier = new EditableObjectOrderingPanel.AddHandler() {
            public int addItem(int parentRow) {
                // New qualifiers get no primer check, since that check applies only to existing
                // qualifier names.
                SequenceAnnotationQualifier newQualifier = qualifierDialog("", "");
                if (newQualifier != null) {
                    // Rejecting the reserved prefix keeps visible qualifiers separate from those
                    // held in uneditibleQualifiers.
                    if(newQualifier.getName().startsWith(".hidden_")) {
                        Dialogs.showMessageDialog(
                                "Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious",
                                "Property name reserved");
                        return -1;
                    }
                    qualifiers.add(newQualifier);
                    return qualifiers.size() - 1;
                }
                return -1;
            }
        };
        EditableObjectOrderingPanel.RemoveHandler removeQualifier = new EditableObjectOrderingPanel.RemoveHandler() {
            public boolean removeItem(int parentRow) {
                if (annotation != null) {
                    // Primer-specific qualifiers on a primer-binding annotation cannot be removed.
                    String error = qualifierEditError(qualifiers.get(parentRow), annotation);
                    if (error != null) {
                        Dialogs.showMessageDialog(error, "Cannot modify or remove qualifier", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }

                qualifiers.remove(parentRow);
                return true;
            }
        };
        EditableObjectOrderingPanel.EditHandler editQualifier = new EditableObjectOrderingPanel.EditHandler() {
            public boolean editItem(int parentRow) {
                SequenceAnnotationQualifier oldQualifier = qualifiers.get(parentRow);
                if (annotation != null) {
                    String error = qualifierEditError(oldQualifier, annotation);
                    if (error != null) {
                        Dialogs.showMessageDialog(error, "Cannot modify or remove qualifier", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }

                // The dialog opens with the old name and value. A cancel keeps the old qualifier
                // in place.
                SequenceAnnotationQualifier newQualifier = qualifierDialog(oldQualifier.getName(), oldQualifier.getValue());
                if (newQualifier != null) {
                    qualifiers.set(parentRow, newQualifier);
                    return true;
                }

                return false;
            }
        };

        /**
         * Runs only after the dialog has closed with OK, so an early return here discards the
         * user's input.
         */
        public void setOptionsFromPanel() {
            String title = nameField.getText();
            if(typeField.getSelectedItem() == null) {
                int n = typeField.getItemCount();
                List<Object> itemList = new ArrayList<Object>();
                for(int i=0; i < n; i++) {
                    itemList.add(typeField.getItemAt(i));
                }
                // The exception message lists every selectable item to help diagnose an empty
                // selection.
                throw new IllegalStateException("No annotation type selected out of " + n + " selectable items: " + StringUtilities.join(", ", itemList));
            }
            final String type = typeField.getSelectedItem().toString();

            // Region types are refused with a message, and nothing is saved.
            if (EditableSequenceAnnotation.isRegionType(type)) {
                Dialogs.showMessageDialog(type + " annotations can not be created manually", "Unsupported Type", manager.parentComponent, Dialogs.DialogIcon.INFORMATION);
                return;
            }
            annotationTypesInEditingDialog.addRecentType(type);
            // A fresh annotation is built rather than changing the original. Intervals come first,
            // then visible qualifiers, then the hidden ones appended at the end.
            SequenceAnnotation newAnnotation = new SequenceAnnotation(title, type);

            for (SequenceAnnotationInterval interval : intervals) {
                newAnnotation.addInterval(interval);
            }
            for (SequenceAnnotationQualifier qualifier : qualifiers) {
                newAnnotation.addQualifier(qualifier);
            }
            for (SequenceAnnotationQualifier qualifier : uneditibleQualifiers) {
                newAnnotation.addQualifier(qualifier);
            }

            if (annotation != null) {
                // The new annotation carries the old "modified by" value through the copied
                // qualifiers, so equality holds unless the user edited that qualifier.
                if(oldModifiedBy.equals(newAnnotation.getQualifierValue("modified by"))) {
                    //the user did not change the value of the "modified by" qualifier,
                    //so record the user as the modifier
                    newAnnotation.setQualifier("modified by", "User");
                }
                // The store swaps the original for the rebuilt annotation.
                manager.annotationStore.replaceAnnotation(annotation, newAnnotation);
            } else {
                annotationTypesInEditingDialog.setLastAnnotationType(type);
                newAnnotation.addQualifier("created by", "User");
                // False when the checkbox was never created, i.e. for a single interval.
                boolean separateIntervals = createSeparateAnnotationForEachInterval != null && createSeparateAnnotationForEachInterval.isSelected();
                // Passes the selection's first intervals and the selection flag so the store can
                // apply the annotation to each selected region.
                manager.annotationStore.addAnnotation(newAnnotation, manager.selection.getSelectionState().getFirstIntervals(), useCurrentlySelectedRegionsAsAnnotationIntervals, separateIntervals);
            }
        }

        public void promptUser(boolean moveTo1Base) {
            // Must come first, because it creates collapsibleParentOptions and the lists that the
            // actions below use.
            createPanel(moveTo1Base);
            final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                public boolean performed(GDialog dialog) {
                    // Returning false keeps the dialog open, so an annotation with no intervals
                    // can never be saved.
                    if (intervals.isEmpty()) {
                        Dialogs.showMessageDialog("Annotations must have at least one interval. To delete this annotation, click " +
                                "on it in the Sequence View and press the Delete key.", "Invalid Annotation", dialog,
                                Dialogs.DialogIcon.INFORMATION);
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };

            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, cancelAction}, getTitle(), manager.parentComponent);
            // Restores the collapsed state of the sections before showing the dialog. The state is
            // saved only when the user confirms with OK.
            collapsibleParentOptions.restorePreferences();
            Object choice = Dialogs.showDialog(options, this);

            if (choice.equals(okAction)) {
                collapsibleParentOptions.savePreferences();
                setOptionsFromPanel();
            }
        }
    }

    /**
     * Each element is followed by a comma, the last one included, and backslashes and commas are
     * escaped with a backslash. For example, ["a,b", "c"] becomes "a\,b,c," and an empty list
     * becomes an empty string.
     */
    public static String escapeList(List<String> sequence) {
        StringBuilder result = new StringBuilder();
        for (String annotation : sequence) {
            for (char c : annotation.toCharArray()) {
                if (c == '\\' || c == ',') {
                    result.append('\\');
                }
                result.append(c);
            }
            result.append(',');
        }

        return result.toString();
    }

    /**
     * Reverses escapeList. A null input gives an empty list, and "a\,b,c," gives ["a,b", "c"].
     * Empty segments are dropped, so empty strings do not survive a round trip. A trailing lone
     * backslash is discarded.
     */
    public static List<String> parseEscapedList(String list) {
        List<String> parsedList = new ArrayList<String>();
        if (list == null) {
            return parsedList;
        }
        StringBuilder buffer = new StringBuilder();
        boolean escaping = false;
        for (char c : list.toCharArray()) {
            if (escaping) {
                buffer.append(c);
                escaping = false;
            } else if (c == ',') {
                String next = buffer.toString();
                if (next.length() > 0) {
                    parsedList.add(next);
                }
                buffer = new StringBuilder();
            } else if (c == '\\') {
                escaping = true;
            } else {
                buffer.append(c);
            }
        }
        // Keeps a final element even when the input does not end with a comma.
        if (buffer.length() > 0) {
            parsedList.add(buffer.toString());
        }
        return parsedList;
    }

    /**
     * Returns a qualifier built from the two fields exactly as typed, with no check for an empty
     * name, or null if the user cancels.
     */
    public static SequenceAnnotationQualifier showQualifierDialog(String currentName, String currentValue, String title, Component parent) {
        OptionsPanel panel = new OptionsPanel(true, false);
        JTextField nameField = new GTextField(TextDocuments.createDocument(), null, 30);
        JTextField valueField = new GTextField(TextDocuments.createDocument(), null, 30);

        nameField.setText(currentName);
        valueField.setText(currentValue);

        panel.addComponentWithLabel("Name:", nameField, true);
        panel.addComponentWithLabel("Value:", valueField, true);

        if (Dialogs.showOkCancelDialog(panel, title, parent)) {
            return new SequenceAnnotationQualifier(nameField.getText(), valueField.getText());
        } else {
            return null;
        }
    }
}
