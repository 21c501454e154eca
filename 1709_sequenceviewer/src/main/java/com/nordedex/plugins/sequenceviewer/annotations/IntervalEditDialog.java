/*
 * Shows a modal dialog for entering an annotation interval's start, end, direction and truncation
 * flags, and turns the answer into a SequenceAnnotationInterval, or null if the dialog is not
 * closed with OK. IntervalFields builds the form from an initial interval and owns the widgets.
 * DirectionCellRenderer paints each direction choice, plus an extra between-residues choice, as a
 * small annotation glyph in the annotation type's colour. The OK action checks the
 * between-residues case before the dialog may close. The values are then read back, put in
 * ascending order, and swapped again for between-residues intervals.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.TextFieldSettings;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.rendering.AnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.rendering.AnnotationRendererFactory;
import com.nordedex.utilities.FontMetricsUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class IntervalEditDialog {

    /**
     *
     * @param title the window title
     * @param defaultRange the default range
     * @param presenter the component whose bounds will be centred within.
     */
    public static SequenceAnnotationInterval showIntervalDialog(String title,
                                                                final SequenceAnnotationInterval defaultRange,
                                                                JComponent presenter, String annotationTypeName, boolean showSelectedRegion,
                                                                SequenceAnnotationWrapper selectedAnnotation, SequenceViewerManager viewer) {
        // Each combo cell is 130 pixels wide and 5 pixels shorter than a text field's preferred
        // height, so the direction glyphs fit in the same row as the start and end fields.
        DirectionCellRenderer directionCellRenderer = new DirectionCellRenderer(130, (int) new GTextField("123").getPreferredSize().getHeight() - 5, annotationTypeName, viewer, selectedAnnotation);
        final IntervalFields fields = new IntervalFields(defaultRange, showSelectedRegion, directionCellRenderer);
        Dialogs.DialogAction okAction =new Dialogs.DialogAction(Dialogs.OK.getName()) {
            public boolean performed(GDialog dialog) {
                // Returning false keeps the dialog open. For example, start 10 and end 12 in
                // between mode fails because 12 is not 11, and the message suggests 11 as the
                // second value.
                if(fields.isBetweenBasesSelected() && fields.getEnd() != fields.getStart() + 1) {
                    Dialogs.showMessageDialog("The bases the annotation is between must be consecutive numbers. " +
                            "For example, try changing the second value to "+(fields.getStart()+1));
                    return false;
                }
                return true;
            }
        };
        Dialogs.DialogOptions askForIntervalDialog = new Dialogs.DialogOptions(
               new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, title, presenter);

        // The returned action is compared by identity with okAction, so Cancel or closing the
        // window falls through to the null result.
        if(Dialogs.showDialog(askForIntervalDialog, fields.panel) == okAction) {
            // The user clicked ok.
            SequenceAnnotationInterval.Direction direction = fields.getDirection();
            int start = fields.getStart();
            int end = fields.getEnd();
            // Reversed numbers are put in order and the direction is flipped to keep the meaning.
            // For example, start 20, end 5, forward becomes 5 to 20, reversed.
            if(start > end) {//user has the numbers backwards.
                int temp = start;
                start = end;
                end = temp;
                direction = direction.reverse();
            }
            // The OK check already demanded end == start + 1 in the order typed, so this branch
            // sees consecutive values such as 11 and 12.
            if(fields.isBetweenBasesSelected()) {//expect that end = start + 1
                if(end != start + 1) {
                    throw new IllegalStateException("It should have been verified before the dialog closed " + start + " -> " + end);
                }
                // Between-residues intervals are built with the higher index first, so 11 and 12
                // become start 12 and end 11. This mirrors the min/max swap the IntervalFields
                // constructor does when it reads such an interval.
                int temp = start;
                start = end;
                end = temp;
            }
            return new SequenceAnnotationInterval(start, end,
                    direction,
                    fields.isTruncatedLeft(), fields.isTruncatedRight());
        }
        return null;
    }

    /**
     * Holds the dialog's widgets and converts their contents to numbers, a direction and flags.
     * updatingFields stops the two linked number fields from feeding edits back into each other.
     */
    private static class IntervalFields  {

        private final GComboBox directionBox;
        private final JComponent panel;
        private final JTextField startField;
        private final JTextField endField;
        private final GCheckBox truncatedLeftBox;
        private final GCheckBox truncatedRightBox;
        private final JLabel leftLabel;
        private final JLabel rightLabel;
        private boolean updatingFields = false;

        /**
         * The between-residues choice is a plain Object sentinel added after the Direction values,
         * so any selected item that is not a Direction means between-residues mode.
         */
        private boolean isBetweenBasesSelected() {
            return !(directionBox.getSelectedItem() instanceof SequenceAnnotationInterval.Direction);
        }

        private int getStart() {
            try {
                // Empty or non-numeric text reads as 0, and the OK check and interval use that
                // value.
                return Integer.parseInt(startField.getText());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private int getEnd() {
            try {
                return Integer.parseInt(endField.getText());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private SequenceAnnotationInterval.Direction getDirection() {
            Object directionObject = directionBox.getSelectedItem();
            if(directionObject instanceof SequenceAnnotationInterval.Direction) {
                return (SequenceAnnotationInterval.Direction) directionObject;
            }
            // Between-residues mode has no strand, so it reports the none direction.
            return SequenceAnnotationInterval.Direction.none;
        }

        private boolean isTruncatedLeft() {
            // Truncation flags are dropped in between-residues mode even if the box was ticked
            // before switching.
            return truncatedLeftBox.isSelected() && !isBetweenBasesSelected();
        }

        private boolean isTruncatedRight() {
            return truncatedRightBox.isSelected() && !isBetweenBasesSelected();
        }

        private void updateLabelsAndBoxes() {
            // The "..." labels beside the fields are hidden, by painting them in their background
            // colour, unless the matching truncation box is ticked. This gives a visual cue that
            // the interval continues past that end.
            leftLabel.setForeground(truncatedLeftBox.isSelected() ? Color.BLACK : leftLabel.getBackground());
            rightLabel.setForeground(truncatedRightBox.isSelected() ? Color.BLACK : rightLabel.getBackground());
            truncatedLeftBox.setEnabled(!isBetweenBasesSelected());
            truncatedRightBox.setEnabled(!isBetweenBasesSelected());
        }

        private IntervalFields(SequenceAnnotationInterval initialRange, final boolean showSelectedRegion, DirectionCellRenderer directionCellRenderer) {
            int start = initialRange.getMinimumIndex();
            int end = initialRange.getMaximumIndex();
            // A between-residues interval shows its maximum index in the start field and its
            // minimum in the end field, the inverse of the swap applied on OK.
            if(initialRange.isBetweenBases()) {
                end = initialRange.getMinimumIndex();
                start = initialRange.getMaximumIndex();
            }
            SequenceAnnotationInterval.Direction initialDirection = initialRange.getDirection();


            OptionsPanel fields = new OptionsPanel(true, false);
            panel = fields;
            leftLabel = new JLabel("...");
            rightLabel = new JLabel("...");
            startField = new GTextField(TextFieldSettings.getMaximumWidth(), start+"", 6);
            startField.setHorizontalAlignment(JTextField.TRAILING);
            endField = new GTextField(TextFieldSettings.getMaximumWidth(), end+"", 6);
            endField.setHorizontalAlignment(JTextField.TRAILING);
            fields.addComponent(new JLabel("Residue range (starting from 1) and direction:"), false);
            JPanel p = new JPanel(new FlowLayout());
            p.add(leftLabel);
            p.add(startField);

            // A fresh sentinel per dialog; it is matched only by identity and by not being a
            // Direction.
            Object betweenBasesOption = new Object();
            List<Object> directions = new ArrayList<Object>();
            directions.addAll(Arrays.asList(SequenceAnnotationInterval.Direction.values()));
            directions.add(betweenBasesOption);
            directionBox = new GComboBox(directions.toArray(new Object[directions.size()]));
            directionBox.setSelectedItem(initialDirection);
            if(initialRange.isBetweenBases()) {
                // This selection runs after the direction selection so a between-residues interval
                // opens with the sentinel chosen rather than its stored direction.
                directionBox.setSelectedItem(betweenBasesOption);
            }
            directionBox.setRenderer(directionCellRenderer);
            p.add(directionBox);
            // When the dialog shows a selected region, the direction cannot be changed.
            directionBox.setEnabled(!showSelectedRegion);

            p.add(endField);
            p.add(rightLabel);
            fields.addComponent(p, true);

            truncatedLeftBox = new GCheckBox("Truncated left end");
            truncatedLeftBox.setToolTipText("Indicates that this interval actually extends further to the left, but the data for that region is unavailable");
            truncatedRightBox = new GCheckBox("Truncated right end");
            truncatedRightBox.setToolTipText("Indicates that this interval actually extends further to right left, but the data for that region is unavailable");

            truncatedLeftBox.setSelected(initialRange.isTruncatedAtMinimumIndex());
            truncatedRightBox.setSelected(initialRange.isTruncatedAtMaximumIndex());
            fields.addComponent(truncatedLeftBox, true);
            fields.addComponent(truncatedRightBox, true);

            // Syncs labels and box states with the initial values before listeners exist, since
            // setSelected above fired no listener.
            updateLabelsAndBoxes();

            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    updateLabelsAndBoxes();
                }
            };
            truncatedLeftBox.addActionListener(listener);
            truncatedRightBox.addActionListener(listener);
            directionBox.addActionListener(listener);
            
            
            // Links the fields both ways: in between-residues mode, typing 41 in the start field
            // sets the end to 42, and typing 42 in the end field sets the start to 41.
            linkFields(startField, endField, 1);
            linkFields(endField, startField, -1);
        }

        private void linkFields(final JTextField source, final JTextField target, final int delta) {
            source.getDocument().addDocumentListener(new DocumentListener() {

                private void update() {
                    // Outside between-residues mode the two fields are independent.
                    if (!isBetweenBasesSelected()) {
                        return;
                    }

                    // Writing to the target fires the target's own listener. This flag makes that
                    // listener return at once instead of writing back into the source.
                    if(updatingFields) {
                        return;
                    }

                    updatingFields = true;
                    try {
                        // Text that does not parse, such as an empty field mid-edit, leaves the
                        // target unchanged.
                        int value = Integer.parseInt(source.getText());
                        target.setText((value + delta) + "");
                    } catch (NumberFormatException ignore) {
                    }
                    updatingFields = false;
                }

                @Override
                public void insertUpdate(DocumentEvent documentEvent) {
                    update();
                }

                @Override
                public void removeUpdate(DocumentEvent documentEvent) {
                    update();
                }

                @Override
                public void changedUpdate(DocumentEvent documentEvent) {
                    update();
                }
            });
        }
    }

    /**
     * Paints each combo item with the annotation renderer for the dialog's annotation type, using
     * the viewer's colour, arrow setting and annotation style for that type.
     */
    private static class DirectionCellRenderer implements ListCellRenderer {
        private final int width;
        private final int height;
        private String annotationType;
        private SequenceViewerManager viewer;
        private SequenceAnnotationWrapper annotation;

        DirectionCellRenderer(int width, int height, String annotationType, SequenceViewerManager viewer, SequenceAnnotationWrapper annotation) {
            this.width = width;
            this.height = height;
            this.annotationType = annotationType;
            this.viewer = viewer;
            this.annotation = annotation;
        }

        public Component getListCellRendererComponent(JList jList, final Object value, int row, final boolean selected, boolean cellHasFocus) {
            // A new lightweight component is created for every cell, with a fixed preferred size
            // from the constructor.
            return new Component() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(width, height);
                }


                @Override
                public void paint(Graphics g) {
                    Graphics2D g2 = (Graphics2D) g;
                    SequenceAnnotationInterval.Direction direction;
                    boolean betweenBases = false;
                    // The between-residues sentinel is drawn as a directionless glyph in
                    // between-residues style.
                    if(!(value instanceof SequenceAnnotationInterval.Direction)) {
                        direction = SequenceAnnotationInterval.Direction.none;
                        betweenBases = true;
                    } else {
                        direction = (SequenceAnnotationInterval.Direction)value;
                    }
                    String annotationTypeName = annotationType;
                    Color color = viewer.annotationSupport.getColor(annotationTypeName);
                    // Leaves a 3-pixel margin on every side; middle is the vertical centre the
                    // glyph and label line up on.
                    int border = 3;
                    int left = border;
                    int top = border;
                    int right = getWidth()-border;
                    int bottom = getHeight()-border;
                    int middle = (top+bottom)/2;
                    boolean rightArrow = viewer.annotationSupport.getSettings(annotationTypeName).hasArrow();

                    AnnotationRenderer renderer;
                    // When the edited annotation is of the same type, its own renderer is reused
                    // so the preview matches how it is drawn. Otherwise a default renderer for the
                    // type is created.
                    if (annotation != null && annotation.getType().equals(annotationTypeName)) {
                        renderer = annotation.getRenderer();
                    } else {
                        renderer = AnnotationRendererFactory.createRenderer(annotationTypeName);
                    }
                    if(betweenBases) {
                        // Narrows the glyph to 15 pixels so the text label fits to its right.
                        right = left + 15;
                    }
                    AnnotationRenderer.DrawingDetails drawingDetails = new AnnotationRenderer.DrawingDetails(
                            g2,
                            left, right, 
                            middle, 
                            direction, 
                            color, 
                            selected, 
                            false, 
                            false, 
                            10, 
                            bottom - top + 1,
                            rightArrow,
                            betweenBases,
                            viewer.options.annotationStyle.getValue());
                    renderer.draw(drawingDetails);
                    if(betweenBases) {
                        g2.setColor(Color.BLACK);
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // The label starts 5 pixels right of the glyph and is shifted by a
                        // font-metrics offset so its text is vertically centred on middle.
                        g2.drawString("Between " + viewer.getResidueTypeName(), right + 5, (int) (middle + FontMetricsUtilities.getVerticalCenterOffset(g2, g2.getFont())));
                    }
                }
            };
        }
    }
}
