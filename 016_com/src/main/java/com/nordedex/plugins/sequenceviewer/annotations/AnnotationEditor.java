/*
 * Builds and runs the sequence viewer's modal dialog for adding a new annotation or editing an
 * existing one, and keeps a most-recent-first list of annotation types in the viewer's
 * preferences. The public entry points check the editing model, build an AnnotationPanel for one
 * sequence, optionally load an existing record, and call promptUser. promptUser builds the panel,
 * shows OK/Cancel and, on OK, writes the result back through the editing model. Inside the panel,
 * the interval and qualifier lists are shared by the list panels' callbacks, the direction radio
 * buttons and the type-combo listener, so createPanel must run before any of them. encodeTypeList
 * and decodeTypeList turn the recent-type list into a comma-separated string with backslash
 * escapes, and back.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Utility class for creating and editing annotations from the sequence viewer
 *
 */
public final class AnnotationEditor {

    /**
     * Controller whose editing, selection, stats, sequence and annotation models every entry point
     * and panel reads.
     */
    private SequenceViewerController viewer;

    public AnnotationEditor(SequenceViewerController viewer) {
        this.viewer = viewer;
    }
    /**
     * Types whose intervals are switched to no direction when chosen in the type combo of a new
     * single-interval annotation; see the item listener in createPanel.
     */
    private static final List<String> UNDIRECTED_ANNOTATION_TYPES = Arrays.asList("trimmed");

    /**
     * Shows a dialog allowing the user to create an annotation
     * @param oneBasedIntervals if true the intervals created will corrospond to a one based selection.
     */
    public void createAnnotation(boolean oneBasedIntervals) {
        // Returning early means no dialog appears at all while editing is disabled.
        if(!viewer.editingModel.isEditingAllowed()) {
            return;
        }
        // The minimum of the selection interval is passed as the sequence index, so that
        // sequence's length becomes the upper bound of the seed interval offered when adding
        // intervals.
        new AnnotationPanel(viewer, viewer.selectionModel.getSelectionInterval().getMin()).promptUser(oneBasedIntervals);
    }

    /**
     * Shows a dialog allowing the user to edit the annotation at the specified record
     * @param annotation the annotation to edit
     */
    public void editAnnotation(AnnotationRecord2 annotation) {
        if(!viewer.editingModel.isEditingAllowed()) {
            return;
        }
        // Records that are not editable are ignored silently, the same as when editing is
        // disabled.
        if(!annotation.isEditable()) {
            return;
        }
        AnnotationPanel annotationPanel = new AnnotationPanel(viewer, annotation.getSequenceIndex());
        // Must come before promptUser, because createPanel reads the annotation field to choose
        // between loading the record and building intervals from the selection.
        annotationPanel.setAnnotation(annotation);
        // One-based conversion is turned off here because the intervals are copied from the record
        // as they are.
        annotationPanel.promptUser(false);
    }

    /**
     * Returns true if the current selection/tool allows the user to annotate
     * @return true if the current selection/tool allows the user to annotate
     */
    public boolean canAnnotate() {
        return viewer.stats.isAnnotationAllowed();
    }

    /**
     * Options panel that holds the dialog's widgets and the working copies of intervals and
     * qualifiers; each instance serves a single showing of the dialog.
     */
    private static class AnnotationPanel extends OptionsPanel {
        private JTextField nameField;
        private JComboBox typeField;
        private AnnotationRecord2 annotation = null;
        private SequenceViewerController manager;

        /**
         * Working interval list, changed in place by the interval callbacks and
         * setDirectionOfAllIntervals and passed as the same object to intervalsPanel.
         */
        private List<SequenceAnnotationInterval> intervals;
        private List<SequenceAnnotationQualifier> qualifiers;
        /**
         * Qualifiers whose names start with ".hidden_"; they are kept out of the list the user can
         * edit.
         */
        private List<SequenceAnnotationQualifier> uneditibleQualifiers;

        /**
         * Length of the sequence the panel was built for; the seed for a new interval runs from 1
         * to this value.
         */
        private int defaultMaximumIntervalValue;

        private static final String KEY_RECENT_ANNOTATION_TYPES = "RECENT_ANNOTATION_TYPES";
        /**
         * Most recent first; read from preferences in the constructor and rewritten in
         * setOptionsFromPanel.
         */
        private List<String> recentAnnotationTypes;
        private static final String KEY_LAST_ANNOTATION_TYPE = "lastAnnotationType";
        /**
         * Set in createPanel when some selected sequence has a list of selected residues that
         * differs from the deduplicated list of all selected regions. When set, the interval list
         * is replaced by a label and addAnnotation is told to use each sequence's own selected
         * regions.
         */
        private boolean useCurrentlySelectedRegionsAsAnnotationIntervals = false;
        /**
         * Set by any user change to intervals or direction. Once set, the type-combo listener
         * stops changing directions.
         */
        private boolean intervalsEdited = false;
        private Options collapsibleParentOptions;

        private JRadioButton forward;
        private JRadioButton reverse;
        private JRadioButton undirected;
        /**
         * Never added to a visible container; selecting it clears the visible buttons in the group
         * when no single direction applies.
         */
        private JRadioButton invisible;
        private ButtonGroup buttonGroup;
        private JLabel directionLabel;
        private JLabel mixedDirectionLabel;
        private EditableObjectOrderingPanel intervalsPanel;

        /**
         * Value of the "modified by" qualifier before editing, compared again in
         * setOptionsFromPanel.
         */
        private String oldModifiedBy;


        public AnnotationPanel(SequenceViewerController viewer, int sequenceIndex) {
            super(true, true);
            this.manager = viewer;
            // When no preference is stored, "CDS" decodes to a one-element list.
            recentAnnotationTypes = decodeTypeList(viewer.stats.getPreferences().get(KEY_RECENT_ANNOTATION_TYPES, "CDS"));
            this.defaultMaximumIntervalValue = viewer.sequenceStore.getSequenceLength(sequenceIndex);
        }

        public void setAnnotation(AnnotationRecord2 record) {
            this.annotation = record;
            this.oldModifiedBy = record.getQualifierValue("modified by");
        }
        public String getTitle() {
            if(annotation != null) {
                return "Edit annotation in " + manager.sequenceNames.getSequenceName(annotation.getSequenceIndex());
            } else {
                return "Add annotation";
            }
        }
        /**
         * Builds the type combo from recent types plus every non-reserved type known to the
         * annotation manager or to SequenceViewerAnnotationType, fills the working lists from
         * either the selection or the record, then lays out the name, type, direction and
         * collapsible qualifier and interval sections.
         */
        private void createPanel(boolean oneBasedIntervals) {

            nameField = new GTextField();
            nameField.setDocument(RestrictedTextFieldDocuments.getValidXmlTextDocument());

            List<String> items = new ArrayList<String>();

            for(final String s : recentAnnotationTypes) {
                if(!items.contains(s)) {
                    items.add(s);
                }
            }

            // Types not already among the recent ones, gathered without duplicates before they are
            // merged into items.
            List<String> otherItems = new ArrayList<String>();
            for(AnnotationManager.AnnotationTypeState as : manager.annotationManager.getAnnotationTypes()) {
                if(!AnnotationRecord2.isReservedType(as.typeName) && !items.contains(as.typeName) && !otherItems.contains(as.typeName)) {
                    otherItems.add(as.typeName);
                }
            }

            for(SequenceViewerAnnotationType type : SequenceViewerAnnotationType.values()) {
                if(!AnnotationRecord2.isReservedType(type.type) && !items.contains(type.type) && !otherItems.contains(type.type)
                        && type.shownInAnnotationDialog && (type.alphabet == null || type.alphabet == manager.getAlphabet())) {
                    otherItems.add(type.type);
                }
            }

            for(String s : otherItems) {
                if(!items.contains(s)) {
                    items.add(s);
                }
            }

            // The case-insensitive sort drops the recency order inside the combo, e.g. "gene",
            // "CDS", "exon" becomes "CDS", "exon", "gene".
            GeneralUtilities.sort(items, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareToIgnoreCase(t1);
                }
            });

            qualifiers = new ArrayList<SequenceAnnotationQualifier>();
            uneditibleQualifiers = new ArrayList<SequenceAnnotationQualifier>();
            intervals = new ArrayList<SequenceAnnotationInterval>();

            if(annotation == null) {
                SequenceViewerSelectionState state = manager.selectionModel.getSelectionState();

                // A LinkedHashSet collapses identical residue ranges selected on several sequences
                // while keeping the order they were first seen.
                LinkedHashSet<Interval> selectionsWithoutDuplicates = new LinkedHashSet<Interval>();
                for(SelectedRegion region : state.getSelectedRegions()) {
                    selectionsWithoutDuplicates.add(region.getSelectedResidues());
                }
                List<Interval> selections = new ArrayList<Interval>(selectionsWithoutDuplicates);

                for(Integer sequenceIndex : state.getSelectedSequences()) {
                   // List equality depends on order. If two sequences both select [0,10), each
                   // list equals the union and the flag stays false. If the second selects [5,8)
                   // instead, the union is [0,10),[5,8), neither list matches it, and the flag is
                   // set.
                   List<Interval> selectionList = state.getSelectedResiduesForSequence(sequenceIndex);
                    if(!selectionList.equals(selections)) {
                        useCurrentlySelectedRegionsAsAnnotationIntervals = true;
                        break;
                    }
                }

                // Starts true only when there is at least one selection, so an empty selection
                // never counts as single-residue.
                boolean isSingleResidueSelection = selections.size() >= 1;
                for(Interval interval : selections) {
                    if(interval.getLength() != 1) {
                        isSingleResidueSelection = false;
                    }
                }

                // A selection made only of single residues always gets one-based intervals,
                // whatever the caller asked for.
                if(isSingleResidueSelection) {
                    oneBasedIntervals = true;
                }

                for(Interval interval : selections) {
                    SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(interval);
                    if(oneBasedIntervals) {
                        // Adds 1 to the minimum and uses the exclusive maximum as the inclusive
                        // maximum, so residues [4,7) become 5..7. This branch always creates
                        // undirected intervals.
                        annotationInterval = new SequenceAnnotationInterval(interval.getMin() + 1, interval.getMaxExclusive(), SequenceAnnotationInterval.Direction.none);
                    }

                    intervals.add(annotationInterval);
                }

                // No interval added by default

            }
            else {
                // Makes sure the record's own type can be selected even when it is not among the
                // types gathered above.
                if(!items.contains(annotation.getType())) {
                    items.add(annotation.getType());
                }
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    intervals.add(interval);
                }

                for(SequenceAnnotationQualifier qual : annotation.getQualifiers()) {
                    // Qualifiers with this prefix go to uneditibleQualifiers and never appear in
                    // the qualifier list.
                    if(qual.getName().startsWith(".hidden_")) {
                        uneditibleQualifiers.add(qual);
                    }
                    else
                    {
                        qualifiers.add(qual);
                    }
                }
            }

            // An empty combo would leave nothing to select, so creation stops here.
            if(items.isEmpty()) {
                throw new IllegalStateException("No known annotation types");
            }
            typeField = new GComboBox(items.toArray(new Object[items.size()]));

            if(annotation != null) {
                nameField.setText(annotation.getName());
                typeField.setSelectedItem(annotation.getType());
            } else {
                // Defaults to "misc_feature" when no last type is stored. The combo is not
                // editable yet, so a stored type that is missing from the list leaves the current
                // selection unchanged.
                typeField.setSelectedItem(manager.stats.getPreferences().get(KEY_LAST_ANNOTATION_TYPE, "misc_feature"));
            }

            typeField.setMaximumRowCount(25);
            // Editable, so the user can type a type name not in the list; setOptionsFromPanel
            // reads it through getSelectedItem.
            typeField.setEditable(true);
            addComponentWithLabel("Name:", nameField, true);

            addComponentWithLabel("Type:", typeField, true);


            // Caps both fields at 400 pixels wide, so a long name or type cannot widen the dialog
            // without limit.
            if (nameField.getPreferredSize().width > 400) {
                nameField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
            }
            if(typeField.getPreferredSize().width > 400) {
                typeField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
            }


            // Each direction button rewrites every interval to its direction and marks the
            // intervals as edited by the user.
            forward = new JRadioButton(new AbstractAction("Forward") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.leftToRight);
                    intervalsEdited = true;
                }
            });
            reverse = new JRadioButton(new AbstractAction("Reverse") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.rightToLeft);
                    intervalsEdited = true;
                }
            });
            undirected = new JRadioButton(new AbstractAction("Undirected") {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.none);
                    intervalsEdited = true;
                }
            });
            invisible = new JRadioButton("");

            buttonGroup = new ButtonGroup();
            buttonGroup.add(forward);
            buttonGroup.add(reverse);
            buttonGroup.add(undirected);
            buttonGroup.add(invisible);


            Box directionBox = Box.createHorizontalBox();
            directionBox.add(forward);
            directionBox.add(reverse);
            directionBox.add(undirected);

            directionLabel = new JLabel("Direction:");
            mixedDirectionLabel = new JLabel("Mixed Directions");
            mixedDirectionLabel.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());

            mixedDirectionLabel.setVisible(false);

            // The taller of the forward button and the warning label sets the height of both, so
            // the row keeps its height when the label takes the place of the buttons.
            int sizeWithoutIcon = Math.max(forward.getPreferredSize().height, mixedDirectionLabel.getPreferredSize().height);

            mixedDirectionLabel.setPreferredSize(
                    new Dimension(mixedDirectionLabel.getPreferredSize().width, sizeWithoutIcon));

            forward.setPreferredSize(
                    new Dimension(forward.getPreferredSize().width, sizeWithoutIcon));

            directionBox.add(mixedDirectionLabel);

            addTwoComponents(directionLabel, directionBox, false, false);
            addGap();


            // The qualifier panel receives the live qualifiers list together with the add, edit
            // and remove callbacks below.
            EditableObjectOrderingPanel qualifiersPanel = new EditableObjectOrderingPanel(qualifiers, 5, addQualifier, editQualifier, removeQualifier, true);

            // Parent of the collapsible sections; promptUser restores its preferences before
            // showing the dialog and saves them only on OK.
            collapsibleParentOptions = new Options(AnnotationEditor.class);
            Options qualifiersChildOptions = new Options(AnnotationEditor.class);
            qualifiersChildOptions.addCustomComponent(qualifiersPanel);
            collapsibleParentOptions.addCollapsibleChildOptions("qualifiers", "Qualifiers", null, qualifiersChildOptions, false, true);


            // Must exist before the item listener and the radio actions run, because
            // setDirectionOfAllIntervals notifies it.
            intervalsPanel = new EditableObjectOrderingPanel(intervals, 5, addInterval, editInterval, removeInterval, true);

            // Only a new annotation with exactly one interval that starts directed gets the type
            // listener; firstDirection is captured so the original direction can be restored.
            if(annotation == null && intervals.size() == 1) {
                final SequenceAnnotationInterval.Direction firstDirection = intervals.get(0).getDirection();
                if(firstDirection != SequenceAnnotationInterval.Direction.none) {
                    ItemListener itemListener = new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent event) {
                            // After any user change to intervals, changing the type never alters
                            // directions again.
                            if(!intervalsEdited) {

                                SequenceAnnotationInterval firstInterval = intervals.get(0);

                                // If the first interval is leftToRight and the user picks
                                // "trimmed", Undirected is selected and every interval becomes
                                // none. Picking any other type afterwards restores leftToRight
                                // from firstDirection. When nothing needs to change, the return
                                // skips the row refresh.
                                boolean isUndirected = UNDIRECTED_ANNOTATION_TYPES.contains(typeField.getSelectedItem().toString());
                                if(isUndirected && firstInterval.getDirection() != SequenceAnnotationInterval.Direction.none) {
                                    undirected.setSelected(true);
                                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.none);
                                } else if(!isUndirected && firstInterval.getDirection() == SequenceAnnotationInterval.Direction.none) {
                                    if(firstDirection == SequenceAnnotationInterval.Direction.rightToLeft) {
                                        reverse.setSelected(true);
                                        setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.rightToLeft);
                                    } else {
                                        forward.setSelected(true);
                                        setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.leftToRight);
                                    }
                                } else {
                                    return;
                                }
                                // Refreshes row 0 of the interval list to show its new direction.
                                intervalsPanel.itemChanged(0);
                            }
                        }
                    };
                    // Calling once with a null event applies the rule to the initial type; the
                    // event argument is never read.
                    itemListener.itemStateChanged(null);
                    typeField.addItemListener(itemListener);
                }
            }

            // With per-sequence regions in use, a label takes the place of the interval list, so
            // those intervals cannot be edited here.
            if(useCurrentlySelectedRegionsAsAnnotationIntervals) {
                collapsibleParentOptions.addLabel("Using currently selected regions as annotation intervals", false, true);
            }else {
                Options intervalsChildOptions = new Options(AnnotationEditor.class);
                intervalsChildOptions.addCustomComponent(intervalsPanel);
                collapsibleParentOptions.addCollapsibleChildOptions
                        ("intervals", "Intervals", null, intervalsChildOptions, false, true);
            }

            addSpanningComponent(collapsibleParentOptions.getPanel());
            // Sets the radios from the starting intervals; it needs the buttons and labels created
            // above.
            updateDirectionRadios();
        }

        /**
         * Rebuilds every interval with the same bounds and truncation flags but the given
         * direction. It then replaces the contents of the existing list, so intervalsPanel keeps
         * working on the same list object. The radios are not updated here.
         */
        private void setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction direction) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval interval : intervals) {
                newIntervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), direction, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
            }
            intervals.clear();
            intervals.addAll(newIntervals);
            intervalsPanel.contentsChanged();
        }

        SequenceAnnotationInterval intervalDialog(SequenceAnnotationInterval seed) {
            // Passes along the type currently in the combo and the record being edited, if any; a
            // null result means no interval was produced.
            return IntervalEditDialog.showIntervalDialog(getTitle(), seed, this, (String)typeField.getSelectedItem(), annotation, manager);
        }

        /**
         * Shows a small name/value form with both fields limited to valid XML text; returns null
         * on Cancel, and the name is not checked here.
         */
        SequenceAnnotationQualifier qualifierDialog(String name, String value) {
            OptionsPanel panel = new OptionsPanel(true, false);
            JTextField nameField = new GTextField(RestrictedTextFieldDocuments.getValidXmlTextDocument(), null, 30);
            JTextField valueField = new GTextField(RestrictedTextFieldDocuments.getValidXmlTextDocument(), null, 30);

            nameField.setText(name);
            valueField.setText(value);

            panel.addComponentWithLabel("Name:", nameField, true);
            panel.addComponentWithLabel("Value:", valueField, true);

            if (Dialogs.showOkCancelDialog(panel, getTitle(), this)) {
                return new SequenceAnnotationQualifier(nameField.getText(), valueField.getText());
            } else {
                return null;
            }
        }

        /**
         * Works out the direction shared by all intervals, or null when they differ. An empty list
         * leaves the radios as they are.
         */
        private void updateDirectionRadios() {
            if (intervals.isEmpty()) {
                return;
            }

            SequenceAnnotationInterval.Direction direction = null;
            for (SequenceAnnotationInterval interval : intervals) {
                if (direction == null) {
                    direction = interval.getDirection();
                } else if (direction != interval.getDirection()) {
                    direction = null;
                    break;
                }
            }

            // A mixed list, or any direction other than the three offered, selects the invisible
            // button so no visible button appears chosen.
            boolean directionIsValid = direction != null && (direction == SequenceAnnotationInterval.Direction.leftToRight ||
                    direction == SequenceAnnotationInterval.Direction.rightToLeft ||
                    direction == SequenceAnnotationInterval.Direction.none);


            if (directionIsValid) {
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

            // Mixed directions hide the three buttons and show the warning label; a non-null
            // direction shows the buttons again.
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
         * Offers the seed interval 1..sequence length in the interval dialog and returns the index
         * of the new row, or -1 on cancel.
         */
        EditableObjectOrderingPanel.AddAction addInterval = new EditableObjectOrderingPanel.AddAction() {
            @SuppressWarnings("unchecked")
            public int addClick() {
                SequenceAnnotationInterval.Direction direction;

                // With no intervals yet, the direction comes from the radios; otherwise it copies
                // the last interval's, so with a 1500-residue sequence and a reverse last interval
                // the seed is 1..1500 rightToLeft.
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

                SequenceAnnotationInterval intervalSeed = new SequenceAnnotationInterval(1, defaultMaximumIntervalValue, direction);

                SequenceAnnotationInterval newInterval = intervalDialog(intervalSeed);
                if(newInterval != null) {
                    intervals.add(newInterval);
                    updateDirectionRadios();
                    intervalsEdited = true;
                    return intervals.size() - 1;
                } else {
                    return -1;
                }
            }
        };
        /**
         * Replaces the interval at index with the dialog result; Cancel leaves it unchanged and
         * returns false.
         */
        EditableObjectOrderingPanel.EditAction editInterval = new EditableObjectOrderingPanel.EditAction() {
            @SuppressWarnings("unchecked")
            public boolean editClick(int index) {
                SequenceAnnotationInterval seed = intervals.get(index);
                SequenceAnnotationInterval newInterval = intervalDialog(seed);
                if(newInterval != null) {
                    intervals.set(index, newInterval);
                    updateDirectionRadios();
                    intervalsEdited = true;
                    return true;
                }
                return false;
            }
        };
        /**
         * Always removes the interval, even the last one; the OK action then refuses an empty
         * list.
         */
        EditableObjectOrderingPanel.RemoveAction removeInterval = new EditableObjectOrderingPanel.RemoveAction() {
            @SuppressWarnings("unchecked")
            public boolean removeClick(int index) {
                intervals.remove(index);
                updateDirectionRadios();
                intervalsEdited = true;
                return true;
            }
        };
        /**
         * Adds a qualifier from an empty form, returning its index, or -1 on cancel or when a
         * reserved name is rejected.
         */
        EditableObjectOrderingPanel.AddAction addQualifier = new EditableObjectOrderingPanel.AddAction() {
            @SuppressWarnings("unchecked")
            public int addClick() {
                SequenceAnnotationQualifier qual = qualifierDialog("", "");
                if (qual != null) {
                    // ensure its not using a reserved name
                    if (qual.getName().startsWith(".hidden_")) {
                        Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious", "Property name reserved");
                        return -1;
                    }
                    qualifiers.add(qual);
                    return qualifiers.size() - 1;
                }
                return -1;
            }
        };
        /**
         * Removes without confirmation and always reports success.
         */
        EditableObjectOrderingPanel.RemoveAction removeQualifier = new EditableObjectOrderingPanel.RemoveAction() {
            @SuppressWarnings("unchecked")
            public boolean removeClick(int index) {
                qualifiers.remove(index);
                return true;
            }
        };
        /**
         * Reopens the form with the current name and value and replaces the qualifier on OK.
         */
        EditableObjectOrderingPanel.EditAction editQualifier = new EditableObjectOrderingPanel.EditAction() {
            @SuppressWarnings("unchecked")
            public boolean editClick(int index) {
                SequenceAnnotationQualifier seed = qualifiers.get(index);
                SequenceAnnotationQualifier newQualifier = qualifierDialog(seed.getName(), seed.getValue());
                if (newQualifier != null) {
                    qualifiers.set(index, newQualifier);
                    return true;
                }
                return false;
            }
        };

        /**
         * Runs only after OK. It validates the type, moves it to the front of the recent types and
         * builds a SequenceAnnotation from the working lists. It then either replaces the edited
         * record or adds a new annotation to the selected sequences.
         */
        public void setOptionsFromPanel() {
            String name = nameField.getText();
            // The exception message lists every item in the combo.
            if(typeField.getSelectedItem() == null) {
                int itemCount = typeField.getItemCount();
                List<Object> items = new ArrayList<Object>();
                for(int i=0; i<itemCount; i++) {
                    items.add(typeField.getItemAt(i));
                }
                throw new IllegalStateException("No annotation type selected out of " + itemCount + " selectable items: " + StringUtilities.join(", ", items));
            }
            String type = typeField.getSelectedItem().toString();

            // Reserved types produce an information message and nothing is saved.
            if (AnnotationRecord2.isReservedType(type)) {
                Dialogs.showMessageDialog(type + " annotations can not be created manually", "Unsupported Type", manager.canvas, Dialogs.DialogIcon.INFORMATION);
                return;
            }

            // Moves the chosen type to the front without duplicates; recent [gene, CDS, exon] with
            // CDS chosen becomes [CDS, gene, exon].
            List<String> newECUPList = new ArrayList<String>();
            newECUPList.add(type);
            for(String oldType : recentAnnotationTypes) {
                if(!newECUPList.contains(oldType)) {
                    newECUPList.add(oldType);
                }
            }
            recentAnnotationTypes = newECUPList;
            manager.stats.getPreferences().put(KEY_RECENT_ANNOTATION_TYPES, encodeTypeList(recentAnnotationTypes));

            SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(name, type);

            for(SequenceAnnotationInterval interval : intervals) {
                sequenceAnnotation.addInterval(interval);
            }

            for(SequenceAnnotationQualifier qualifier : qualifiers) {
                sequenceAnnotation.addQualifier(qualifier);
            }

            qualifiers.addAll(uneditibleQualifiers);
            if(annotation != null) {
                // When the "modified by" value on the new annotation equals the one read from the
                // record before editing, it is set to "User".
                if(oldModifiedBy.equals(sequenceAnnotation.getQualifierValue("modified by"))) {
                    sequenceAnnotation.setQualifier("modified by", "User");
                }
                manager.editingModel.replaceAnnotation(annotation, sequenceAnnotation);
            } else {
                // The last-used type is remembered only when creating, and it becomes the default
                // selection next time.
                manager.stats.getPreferences().put(KEY_LAST_ANNOTATION_TYPE, type);
                sequenceAnnotation.addQualifier("created by", "User");
                // The flag tells the editing model whether to use each sequence's own selected
                // regions instead of the shared intervals.
                manager.editingModel.addAnnotation(sequenceAnnotation, manager.selectionModel.getSelectionState().getSelectedSequenceIntervals(), useCurrentlySelectedRegionsAsAnnotationIntervals);
            }
        }

        /**
         * Builds the panel and shows it with OK and Cancel. OK is refused while the interval list
         * is empty, and Cancel always closes.
         */
        public void promptUser(boolean oneBasedIntervals) {
            createPanel(oneBasedIntervals);
            Dialogs.DialogAction ok = new Dialogs.DialogAction("OK") {
                @Override
                public boolean performed(GDialog d) {
                    if(intervals.isEmpty()) {
                        Dialogs.showMessageDialog(
                                "Annotations must have at least one interval. To delete this annotation, click on it" +
                                        " in the Sequence View and press the Delete key.", "Invalid Annotation", d,
                                Dialogs.DialogIcon.INFORMATION);
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            Dialogs.DialogAction cancel = new Dialogs.DialogAction("Cancel") {
                @Override
                public boolean performed(GDialog d) {
                    return true;
                }
            };
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {ok, cancel}, getTitle(), manager.canvas);
            collapsibleParentOptions.restorePreferences();
            // Collapsible-section preferences are saved and the annotation is written only when
            // the OK action closed the dialog.
            if(Dialogs.showDialog(options, this).equals(ok)) {
                collapsibleParentOptions.savePreferences();
                setOptionsFromPanel();
            }
        }
    }

    /**
     * Writes each type followed by a comma, escaping backslashes and commas with a backslash;
     * ["a,b", "CDS"] becomes a\,b,CDS, with a trailing comma.
     */
    public static String encodeTypeList(List<String> recentAnnotationTypes) {
        StringBuilder sb = new StringBuilder();

        for(String s : recentAnnotationTypes) {

            for(char c : s.toCharArray()) {
                if(c == '\\' || c == ',') {
                    sb.append('\\');
                }
                sb.append(c);
            }
            sb.append(',');
        }

        return sb.toString();
    }

    /**
     * Reverses encodeTypeList. A backslash makes the next character literal, commas end a type,
     * and empty segments are dropped; null gives an empty list. For example "a\,b,,CDS," gives
     * ["a,b", "CDS"].
     */
    public static List<String> decodeTypeList(String s) {
        List<String> tl = new ArrayList<String>();

        if(s == null) {
            return tl;
        }

        boolean slashed = false;
        StringBuilder sb = new StringBuilder();

        char[] chars = s.toCharArray();
        for(char c : chars) {
            // The character after a backslash is kept as it is, even a comma or another backslash;
            // a trailing lone backslash adds nothing.
            if(slashed) {
                sb.append(c);
                slashed = false;
                continue;
            }

            if(c == ',') {
                String type = sb.toString();
                if(type.length() > 0) {
                    tl.add(type);
                }
                sb = new StringBuilder();
            }
            else if(c == '\\') {
                slashed = true;
            }
            else {
                sb.append(c);
            }
        }

        // Keeps a final type with no trailing comma, so a plain "CDS" decodes to one element.
        if(sb.length() > 0) {
            tl.add(sb.toString());
        }

        return tl;
    }
}
