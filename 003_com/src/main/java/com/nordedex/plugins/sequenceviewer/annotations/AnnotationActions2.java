/*
 * Drives the dialog through which a user adds or edits a sequence annotation in the viewer.
 * addAnnotation and editAnnotation first check that the shared SequenceViewer2's annotation editor
 * is enabled, then build an AnnotationPanel holding a name field, an editable type combo box, and
 * ordered lists of properties and intervals. The lists go in an extra section that can start
 * expanded. When the user confirms, setOptionsFromPanel assembles a SequenceAnnotation and passes
 * it to the annotation editor, either as a replacement or as an addition. Recently used types
 * persist in the viewer preferences as a comma-terminated, backslash-escaped string written by
 * encodeTypeList and read by decodeTypeList.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.RestrictedTextFieldDocuments;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import unnamed.AnnotationGlyph;
import unnamed.AnnotationModelFactory;
import unnamed.RegionPairList;
import unnamed.SequenceRegion;

/**
 * Handles user-initiated annotation actions
 *
 */
public final class AnnotationActions2 {

    /**
     * Shared viewer state: the selection, sequence model, layout manager, preferences and the
     * annotation editor that receives the result.
     */
    private SequenceViewer2 manager;

    public AnnotationActions2(final SequenceViewer2 manager) {
        this.manager = manager;
    }

    public void addAnnotation() {
        if(!manager.annotationEditor.isEnabled()) {
            return;
        }
        // The lowest bound of the current selection is the sequence index whose maximum interval
        // value becomes the default end for new intervals.
        AnnotationPanel optionsPanel = new AnnotationPanel(manager, manager.selection.getBounds().getMin());
        optionsPanel.promptUser(false);
    }

    public void editAnnotation(EditableAnnotation selectedAnnotation) {
        if(!manager.annotationEditor.isEnabled()) {
            return;
        }
        if(!selectedAnnotation.isEditable()) {
            return;
        }
        // Editing uses the annotation's own sequence index, so the default interval end matches
        // the sequence being edited rather than the selection.
        AnnotationPanel optionsPanel = new AnnotationPanel(manager, selectedAnnotation.getSequenceIndex());
        optionsPanel.setAnnotation(selectedAnnotation);
        // The extra section starts expanded only when there is detail the simple view would hide:
        // more than one interval, or at least one property.
        optionsPanel.promptUser(selectedAnnotation.getIntervals().size() > 1 || selectedAnnotation.getQualifiers().size() > 0);
    }

    public boolean isEditingEnabled() {
        return manager.viewer.isEditable();
    }

    /**
     * Holds the form state for one add or edit. promptUser must be called before
     * setOptionsFromPanel, because createPanel is what creates the fields and lists that
     * setOptionsFromPanel reads.
     */
    private static class AnnotationPanel extends OptionsPanel {

        private JTextField nameField;
        private JComboBox typeField;

        /**
         * Null means add mode. Non-null means edit mode, which changes the title, the initial
         * field values and whether the result replaces or adds.
         */
        private EditableAnnotation annotation = null;
        private SequenceViewer2 manager;
        private List<SequenceAnnotationInterval> intervals;
        private List<SequenceAnnotationQualifier> qualifiers;
        /**
         * Highest residue index available at the chosen sequence index, used as the end of the
         * default interval offered by addInterval.
         */
        private int defaultMaximumIntervalValue;

        private static final String KEY_RECENT_ANNOTATION_TYPES = "RECENT_ANNOTATION_TYPES";
        private List<String> recentAnnotationTypes;
        private static final String KEY_LAST_ANNOTATION_TYPE = "lastAnnotationType";

        /**
         * Set by createPanel when the selected sequences do not all share the same intervals. The
         * interval list is then hidden and the selection's own intervals are passed to the editor.
         */
        private boolean useCurrentlySelectedRegionsAsAnnotationIntervals = false;
        
        public AnnotationPanel(final SequenceViewer2 manager, final int defaultMaximumIntervalValue) {
            super(false, false);
            this.manager = manager;
            // When no preference is stored, the recent list starts as just "CDS".
            this.recentAnnotationTypes = decodeTypeList(this.manager.viewer.getPreferences().get(KEY_RECENT_ANNOTATION_TYPES, "CDS"));
            this.defaultMaximumIntervalValue = manager.sequenceModel.maxIntervalAt(defaultMaximumIntervalValue);
        }

        public void setAnnotation(EditableAnnotation annotation) {
            this.annotation = annotation;
        }
        
        public String getTitle() {
            if (this.annotation != null) {
                return "Edit annotation in " + this.manager.namer.nameOf(this.annotation.getSequenceIndex());
            } else {
                return "Add annotation";
            }
        }

        /**
         * Receives the properties and intervals panels, shown as the dialog's extra options
         * section.
         */
        private OptionsPanel moreOptionsPanel = new OptionsPanel(true, false);


        /**
         * Builds the widgets and fills the working lists, either from the current selection (add
         * mode) or from the annotation being edited.
         */
        private void createPanel() {
            nameField = new GTextField();
            nameField.setDocument(RestrictedTextFieldDocuments.getValidXmlTextDocument());

            // recently used types first
            List<String> sortedTypes = new ArrayList<String>();
            for (String recentAnnotationType : recentAnnotationTypes) {
                if (!sortedTypes.contains(recentAnnotationType)) {
                    sortedTypes.add(recentAnnotationType);
                }
            }
            List<String> unsortedAnnotationTypes = new ArrayList<String>();
            for (AnnotationLayoutManager.AnnotationTypeInfo info : this.manager.layoutManager.getAnnotationTypes()) {
                // Site types are left out because setOptionsFromPanel refuses them. Types already
                // gathered are skipped so that each name appears once.
                if ((EditableAnnotation.isSiteType(info.type)) || sortedTypes.contains(info.type) || unsortedAnnotationTypes.contains(info.type)) continue;
                unsortedAnnotationTypes.add(info.type);
            }
            // add the default values from the enum
            for (SequenceViewerAnnotationType sequenceViewerAnnotationType : SequenceViewerAnnotationType.values() ) {
                if (EditableAnnotation.isSiteType(sequenceViewerAnnotationType.type)) continue;
                if (sortedTypes.contains(sequenceViewerAnnotationType.type) || unsortedAnnotationTypes.contains(sequenceViewerAnnotationType.type)) continue;
                // An enum entry is offered only if it is flagged for this dialog and either has no
                // alphabet or has the viewer's alphabet.
                if (sequenceViewerAnnotationType.shownInAnnotationDialog && ( sequenceViewerAnnotationType.alphabet == null || sequenceViewerAnnotationType.alphabet == manager.alphabet())) {
                    unsortedAnnotationTypes.add(sequenceViewerAnnotationType.type);
                }
            }
            for (String type : unsortedAnnotationTypes) {
                if (!sortedTypes.contains(type)) sortedTypes.add(type);
            }
            // This case-insensitive sort orders the whole list, so the earlier loops decide only
            // which types are present, not their order. For example, "gene", "CDS" and "exon" end
            // up as CDS, exon, gene.
            Collections.sort(sortedTypes, new Comparator<String>() {
                @Override
                public int compare(final String s, final String s1) {
                    return s.compareToIgnoreCase(s1);
                }
            });

            qualifiers = new ArrayList<SequenceAnnotationQualifier>();
            intervals = new ArrayList<SequenceAnnotationInterval>();

            if (annotation == null) {
                // Each selected region contributes its interval. The LinkedHashSet drops repeats
                // but keeps first-seen order, so two sequences selected over 10..50 give one
                // interval.
                RegionPairList pairs = manager.selection.getRegionPairs();
                LinkedHashSet<Interval> intervalList = new LinkedHashSet<Interval>();
                for(SequenceRegion region : pairs.getRegions()) {
                    intervalList.add(region.getInterval());
                }
                // This local list shadows the intervals field, which is why the loop below writes
                // through this.intervals.
                List<Interval> intervals = new ArrayList<Interval>(intervalList);
                for (Integer regionPair : pairs.getSelectedIndices()) {
                    // If any selected pair's regions differ from the merged list (for example, one
                    // sequence selected at 10..50 and another at 60..90), the merged list cannot
                    // describe every sequence. In that case the per-sequence selection is used
                    // instead.
                    if(!pairs.getRegionsAt(regionPair).equals(intervals)) {
                        useCurrentlySelectedRegionsAsAnnotationIntervals = true;
                        break;
                    }
                }
                for (Interval interval : intervals) {
                    this.intervals.add(new SequenceAnnotationInterval(interval));
                }
            } else {

                // The edited annotation's type is appended after the sort, so an unlisted type
                // still shows and can be selected, at the end of the list.
                if (!sortedTypes.contains(annotation.getType())) {
                    sortedTypes.add(annotation.getType());
                }

                intervals.addAll(annotation.getIntervals());
                qualifiers.addAll(annotation.getQualifiers());
            }

            // The combo box needs at least one entry for a type to be selected.
            if (sortedTypes.isEmpty()) throw new IllegalStateException("No known annotation types");
            typeField = new GComboBox(sortedTypes.toArray(new Object[sortedTypes.size()]));

            if (annotation != null) {
                nameField.setText(annotation.getName());
                typeField.setSelectedItem(annotation.getType());
            } else {
                // New annotations preselect the last type used for a new annotation, or
                // "misc_feature" if none is stored.
                typeField.setSelectedItem(manager.viewer.getPreferences().get(KEY_LAST_ANNOTATION_TYPE, "misc_feature"));
            }
            typeField.setMaximumRowCount(25);
            // An editable combo box lets the user type a type that is not in the list;
            // setOptionsFromPanel reads whatever is selected or typed.
            typeField.setEditable(true);

            addComponentWithLabel("Name", nameField, true);
            addComponentWithLabel("Type", typeField, true);

            // Both ordering panels receive the same list objects as this class, and the action
            // callbacks below change those lists in place, so the panels and setOptionsFromPanel
            // see the same data.
            EditableObjectOrderingPanel<SequenceAnnotationQualifier> qualifierPanel = new EditableObjectOrderingPanel<SequenceAnnotationQualifier>(qualifiers, 5, addQualifier, editQualifier, removeQualifier);
            qualifierPanel.setBorder(new TitledBorder("Properties"));
            moreOptionsPanel.addSpanningComponent(qualifierPanel);

            EditableObjectOrderingPanel<SequenceAnnotationInterval> intervalPanel = new EditableObjectOrderingPanel<SequenceAnnotationInterval>(intervals, 5, addInterval, editInterval, removeInterval);
            intervalPanel.setBorder(new TitledBorder("Residue intervals"));
            moreOptionsPanel.addSpanningComponent(intervalPanel);
            intervalPanel.setVisible(!useCurrentlySelectedRegionsAsAnnotationIntervals);

            if(useCurrentlySelectedRegionsAsAnnotationIntervals) {
                JLabel label = new JLabel("Using currently selected regions as annotation intervals");
                moreOptionsPanel.addSpanningComponent(label, true, 10);
            }
        }

        /**
         * Draws each direction choice as a small preview of an annotation glyph in the colour of
         * the currently selected type, so the arrows match how the annotation will look.
         */
        private class DirectionCellRenderer implements ListCellRenderer {
            private final int width;
            private final int height;

            DirectionCellRenderer(final int width, final int height) {
                this.width = width;
                this.height = height;
            }

            public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                return new Component() {
                    @Override
                    public Dimension getPreferredSize() {
                        return new Dimension(width, height);
                    }

                    @Override
                    public void paint(final Graphics g) {
                        SequenceAnnotationInterval.Direction direction = (SequenceAnnotationInterval.Direction)value;

                        String type = (String)typeField.getSelectedItem();
                        Color color = manager.layoutManager.getColor(type);
                        int margin = 3;
                        // With a 60-pixel-wide cell and a 3-pixel margin, the glyph spans x = 3 to
                        // 57, vertically centred between the top and bottom margins.
                        int x1 = margin, y1 = margin, x2 = getWidth()-margin, y2 = getHeight()-margin;
                        int midY = (y1 + y2) / 2;

                        boolean isDiagonal = manager.layoutManager.getAnnotationType(type).isDiagonal();
                        AnnotationGlyph glyph;
                        // Reuses the edited annotation's own glyph when the type is unchanged.
                        // Otherwise it takes the factory's glyph for the chosen type, so the
                        // preview follows type changes made in the combo box.
                        if (annotation != null && annotation.getType().equals(type)) {
                            glyph = annotation.getKind();
                        } else {
                            glyph = AnnotationModelFactory.forAnnotationType(type);
                        }
                        glyph.draw(new AnnotationGlyph.DrawContext(g, x1, x2, midY, direction, color, isSelected, false, false, 10, y2-y1+1, isDiagonal));

                    }
                };
            }
        }

        /**
         * Shows a from/direction/to form prefilled from dfltInterval. Returns null if the user
         * cancels or either field cannot be parsed as an int (for example, when left empty).
         */
        SequenceAnnotationInterval intervalDialog(String title, SequenceAnnotationInterval dfltInterval) {
            int min = dfltInterval.getMinimumIndex();
            int max = dfltInterval.getMaximumIndex();
            SequenceAnnotationInterval.Direction direction = dfltInterval.getDirection();

            OptionsPanel panel = new OptionsPanel(true, false);
            final JTextField from = new GTextField(RestrictedTextFieldDocuments.getIntegerOnlyDocument(), min+"", 6);
            from.setHorizontalAlignment(SwingConstants.TRAILING);
            final JTextField to = new GTextField(RestrictedTextFieldDocuments.getIntegerOnlyDocument(), max+"",6);
            to.setHorizontalAlignment(SwingConstants.TRAILING);
            panel.addComponent(new JLabel("Residue range (starting from 1) and direction:"), false);
            JPanel residuePanel = new JPanel(new FlowLayout());
            residuePanel.add(from);
            final JComboBox fromToBox = new JComboBox(SequenceAnnotationInterval.Direction.values());
            fromToBox.setSelectedItem(direction);
            // The renderer height is 5 less than a text field's preferred height, so the direction
            // previews fit the row of text fields.
            fromToBox.setRenderer(new DirectionCellRenderer(60, (int)from.getPreferredSize().getHeight() - 5));
            residuePanel.add(fromToBox);
            residuePanel.add(to);
            panel.addComponent(residuePanel, true);

            if(Dialogs.showOkCancelDialog(panel, getTitle(), this)) {
                try {
                    SequenceAnnotationInterval.Direction value = (SequenceAnnotationInterval.Direction)fromToBox.getSelectedItem();
                    int fromVal = Integer.parseInt(from.getText());
                    int toVal = Integer.parseInt(to.getText());
                    // Reversed bounds are normalised rather than rejected. Entering 50,
                    // leftToRight, 10 yields 10..50 with the direction reversed, so the interval
                    // keeps its minimum first.
                    if (fromVal > toVal) {
                        int temp = fromVal;
                        fromVal = toVal;
                        toVal = temp;
                        value = value.reverse();
                    }
                    return new SequenceAnnotationInterval(fromVal, toVal, value);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        /**
         * Shows a name/value form prefilled with the given defaults. Returns the new qualifier, or
         * null on cancel.
         */
        SequenceAnnotationQualifier qualifierDialog(String title, String dfltName, String dfltValue) {
            OptionsPanel panel = new OptionsPanel(true, false);
            final JTextField name = new GTextField(RestrictedTextFieldDocuments.getValidXmlTextDocument(), null, 30);
            final JTextField value = new GTextField(RestrictedTextFieldDocuments.getValidXmlTextDocument(), null, 30);
            name.setText(dfltName);
            value.setText(dfltValue);
            panel.addComponentWithLabel("Name", name, true);
            panel.addComponentWithLabel("Value", value, true);
            if(Dialogs.showOkCancelDialog(panel, getTitle(), this)) {
                return new SequenceAnnotationQualifier(name.getText(), value.getText());
            } else {
                return null;
            }
        }

        /**
         * Offers 1..defaultMaximumIntervalValue, left to right, as the starting interval. Returns
         * the new item's index in the shared list, or -1 if the dialog gave nothing.
         */
        EditableObjectOrderingPanel.InsertAction addInterval = new EditableObjectOrderingPanel.InsertAction() {
            public int insert() {
                SequenceAnnotationInterval newInterval = intervalDialog("Add interval", new SequenceAnnotationInterval(1, defaultMaximumIntervalValue, SequenceAnnotationInterval.Direction.leftToRight));
                if (newInterval != null) {
                    intervals.add(newInterval);
                    return intervals.size()-1;
                } else {
                    return -1;
                }
            }
        };

        /**
         * Replaces the entry at index j only when the dialog produced a value. A false return
         * leaves the list untouched.
         */
        EditableObjectOrderingPanel.EditAction editInterval = new EditableObjectOrderingPanel.EditAction() {
            public boolean edit(final int j) {
                SequenceAnnotationInterval old = intervals.get(j);
                SequenceAnnotationInterval intervalNew = intervalDialog("Edit interval", old);
                if (intervalNew != null) {
                    intervals.set(j, intervalNew);
                    return true;
                } else {
                    return false;
                }
            }
        };

        /**
         * Removal always succeeds and changes the shared list at index j immediately.
         */
        EditableObjectOrderingPanel.RemoveAction removeInterval = new EditableObjectOrderingPanel.RemoveAction() {
            public boolean remove(final int j) {
                intervals.remove(j);
                return true;
            }
        };

        /**
         * New properties start with an empty name and value. Returns the index appended to, or -1
         * on cancel.
         */
        EditableObjectOrderingPanel.InsertAction addQualifier = new EditableObjectOrderingPanel.InsertAction() {
            public int insert() {
                SequenceAnnotationQualifier newQualifier = qualifierDialog("Add property", "", "");
                if (newQualifier != null) {
                    qualifiers.add(newQualifier);
                    return qualifiers.size()-1;
                } else {
                    return -1;
                }
            }
        };

        EditableObjectOrderingPanel.RemoveAction removeQualifier = new EditableObjectOrderingPanel.RemoveAction() {
            public boolean remove(final int j) {
                qualifiers.remove(j);
                return true;
            }
        };

        /**
         * Prefills the dialog with the existing name and value, and replaces the entry only when a
         * new qualifier comes back.
         */
        EditableObjectOrderingPanel.EditAction editQualifier = new EditableObjectOrderingPanel.EditAction() {
            public boolean edit(final int j) {
                SequenceAnnotationQualifier old = qualifiers.get(j);
                SequenceAnnotationQualifier newQualifier = qualifierDialog("Edit property", old.getName(), old.getValue());
                if (newQualifier != null) {
                    qualifiers.set(j, newQualifier);
                    return true;
                } else {
                    return false;
                }
            }
        };

        /**
         * Turns the form into a SequenceAnnotation. It first updates the recent-types preference,
         * then either replaces the edited annotation or adds a new one.
         */
        public void setOptionsFromPanel() {

            String name = nameField.getText();
            // A null selection would leave no type to use, so the error message lists every entry
            // in the combo box to show what was offered.
            if (typeField.getSelectedItem() == null) {
                int itemCount = typeField.getItemCount();
                List<Object> items = new ArrayList<Object>();
                for (int i = 0; i < itemCount; i++) {
                    items.add(typeField.getItemAt(i));
                }
                throw new IllegalStateException("No annotation type selected out of " + itemCount + " selectable items: " + StringUtilities.join(", ", items));
            }
            String type = typeField.getSelectedItem().toString();
            // Site types, including ones typed by hand into the editable combo box, are refused
            // with a message, and nothing is saved or changed.
            if (EditableAnnotation.isSiteType(type)) {
                Dialogs.showMessageDialog(type + " annotations can not be created manually",
                                          "Unsupported Type", manager.frame, Dialogs.DialogIcon.INFORMATION);
                return;
            }
            // Moves the chosen type to the front of the recent list without duplicates. For
            // example, with recent list [CDS, gene], choosing gene gives [gene, CDS].
            List<String> tempTypes = new ArrayList<String>();
            tempTypes.add(type);
            for (String recentAnnotationType : recentAnnotationTypes) {
                if (!tempTypes.contains(recentAnnotationType)) {
                    tempTypes.add(recentAnnotationType);
                }
            }
            recentAnnotationTypes = tempTypes;
            manager.viewer.getPreferences().put(KEY_RECENT_ANNOTATION_TYPES, AnnotationActions2.encodeTypeList(recentAnnotationTypes));
            SequenceAnnotation annotationNew = new SequenceAnnotation(name, type);

            for (SequenceAnnotationInterval interval : intervals) {
                annotationNew.addInterval(interval);
            }

            for (SequenceAnnotationQualifier qualifier : qualifiers) {
                annotationNew.addQualifier(qualifier);
            }

            if (this.annotation != null) {
                // handle replacement of annotation.
                List<SequenceAnnotationQualifier> listToReomve = new ArrayList<SequenceAnnotationQualifier>();
                // Matches are collected first and removed afterwards, because removing from a list
                // while iterating it with a for-each loop would fail.
                List<SequenceAnnotationQualifier> qualifiers = annotationNew.getQualifiers();
                for (SequenceAnnotationQualifier qual : qualifiers) {
                    if (qual.getName().equals("modified by")) {
                        listToReomve.add(qual);
                    }
                }
                qualifiers.removeAll(listToReomve);
                // After any older "modified by" entries are removed from the qualifier list, a
                // single fresh marker is added to record the user's edit.
                annotationNew.addQualifier("modified by", "User");
                this.manager.annotationEditor.replace(this.annotation, annotationNew);
            } else {  // create a new annotation
                // The last-used type is stored only for new annotations, so editing an annotation
                // does not change the default offered next time.
                manager.viewer.getPreferences().put(KEY_LAST_ANNOTATION_TYPE, type);
                annotationNew.addQualifier("created by", "User");
                // Passes the selection's intervals and the flag from createPanel, so the editor
                // can use per-sequence selected regions instead of the interval list when they
                // differ.
                this.manager.annotationEditor.add(annotationNew, this.manager.selection.getRegionPairs().getIntervals(), useCurrentlySelectedRegionsAsAnnotationIntervals);
            }
        }

        /**
         * Must run before setOptionsFromPanel: createPanel builds every field that
         * setOptionsFromPanel reads.
         */
        public void promptUser(boolean expandInitially) {
            createPanel();

            final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                public boolean performed(GDialog dialog) {
                    // The OK action returns false when no intervals exist, after telling the user
                    // how to delete an annotation instead. This can happen when the user removed
                    // every interval, or in add mode when nothing was selected.
                    if(intervals.isEmpty()) {
                        Dialogs.showMessageDialog("Annotations must have at least one interval. To delete this annotation, click on it in the Sequence View and press the Delete key.", "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    }
                    return true;
                }
            };
            Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
                public boolean performed(final GDialog dialog) {
                    return true;
                }
            };
            String title = getTitle();
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, cancelAction}, title, manager.frame);
            dialogOptions.setAdvancedOptionsInitiallyVisible(expandInitially);
            // setOptionsFromPanel runs only when the dialog reports the OK action. Cancel and
            // closing the dialog leave the annotation untouched.
            if (Dialogs.showMoreOptionsDialog(dialogOptions, this, moreOptionsPanel).equals(okAction)) {
                setOptionsFromPanel();
            }
        }


    }

    // Comma-terminated list; backslash escapes commas and backslashes
    public static String encodeTypeList(List<String> types) {
        // Each type is followed by a comma, including the last. For example, ["a,b", "c"] encodes
        // as "a\,b,c,".
        StringBuilder sb = new StringBuilder();
        for (String type : types) {
            for (char c : type.toCharArray()) {
                if (c == '\\' || c == ',') sb.append('\\');
                sb.append(c);
            }
            sb.append(',');
        }
        return sb.toString();
    }

    /**
     * The inverse of encodeTypeList: "a\,b,c," decodes to ["a,b", "c"]. A null input yields an
     * empty list.
     */
    public static List<String> decodeTypeList(String typeListString) {
        List<String> types = new ArrayList<String>();
        if (typeListString == null) return types;
        StringBuilder sb = new StringBuilder();
        boolean lastWasBackslash = false;
        for (char c : typeListString.toCharArray()) {
            // The character after a backslash is kept literally, whether it is a comma, a
            // backslash or anything else.
            if (lastWasBackslash) {
                sb.append(c);
                lastWasBackslash = false;
            } else if (c == ',') {
                String type = sb.toString();
                // Empty entries are dropped, so ",," or an empty string decodes to an empty list.
                if (type.length() > 0) types.add(type);
                sb = new StringBuilder();
            } else if (c == '\\') {
                lastWasBackslash = true;
            } else {
                sb.append(c);
            }
        }
        // Trailing text with no final comma is still kept, so "CDS" decodes to ["CDS"]. A lone
        // trailing backslash adds nothing.
        if (sb.length() > 0) types.add(sb.toString());
        return types;
    }

}
