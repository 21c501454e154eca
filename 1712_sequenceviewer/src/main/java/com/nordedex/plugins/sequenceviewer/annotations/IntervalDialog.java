/*
 * Shows a modal dialog for editing one annotation interval and returns a new
 * SequenceAnnotationInterval on OK, or null otherwise. IntervalEditor builds the form from the
 * given interval and reads the typed values back. DirectionCellRenderer draws each combo box
 * choice as the annotation glyph for the given type. "Between residues" mode is an extra
 * plain-Object item appended after the Direction values. Choosing it keeps the two number fields
 * exactly one apart through document listeners, and it disables the truncation check boxes. The OK
 * action refuses to close while a between-mode range is not consecutive.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.GCheckBox;
import com.nordedex.components.IntegerDocuments;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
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
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;

public class IntervalDialog {

    public static SequenceAnnotationInterval showIntervalDialog(String title, SequenceAnnotationInterval interval, JComponent parent, String type, EditableAnnotation context, SequenceViewerManager options) {
         // Each glyph cell is 100 px wide. It is 5 px shorter than a text field holding "123", so
         // the drawn glyph lines up with the number fields beside the combo box.
         final DirectionCellRenderer renderer = new DirectionCellRenderer(100, (int)new GTextField("123").getPreferredSize().getHeight() - 5, type, options, context);
        final IntervalEditor editor = new IntervalEditor(interval, renderer);

        // Returning false keeps the dialog open. For example, start 10 and end 12 in between mode
        // is rejected with a hint to use 11. This check runs on the values as typed, before any
        // swapping.
        Dialogs.DialogAction okAction = new Dialogs.DialogAction(Dialogs.OK.getName()) {
            @Override
            public boolean performed(GDialog d) {
                if(editor.isBetweenBasesSelected() && editor.getEndValue() != editor.getStartValue() + 1) {
                    Dialogs.showMessageDialog("The bases the annotation is between must be consecutive numbers. For example, try changing the second value to "+(editor.getStartValue() + 1));
                    return false;
                }
                return true;
            }
        };
        // showDialog returns the action that closed the dialog, and it is compared by identity
        // with okAction. Cancel or closing the window leads to the null branch.
        if(Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                okAction, Dialogs.CANCEL
        }, title, parent), editor.panel) == okAction) {
            int start = editor.getStartValue();
            int end = editor.getEndValue();
            SequenceAnnotationInterval.Direction direction = editor.getDirection();
            // A range typed backwards is normalised so that start <= end, and the direction flips
            // to match. For example, 20..5 forward becomes 5..20 with the reverse of forward.
            if(start > end) {
                int tmp = start;
                start = end;
                end = tmp;
                direction = direction.reverse();
            }
            // Because OK already required end == start + 1 on the raw values, the swap above never
            // runs in this mode, so the exception guards an invariant rather than user input.
            if(editor.isBetweenBasesSelected()) {
                if(end != start + 1) {
                    throw new IllegalStateException("It should have been verified before the dialog closed "+start+" -> "+end);
                }
                // Intervals between two residues store the larger index first
                int temp = start;
                start = end;
                end = temp;
            }
            // In between mode the truncation getters report false even if a check box is still
            // ticked, so a between interval is never truncated.
            return new SequenceAnnotationInterval(start, end, direction, editor.isLeftTruncated(), editor.isRightTruncated());
        }
        else {
            return null;
        }
    }

    /**
     * Each call returns a new lightweight Component whose paint method draws the glyph for that
     * list value. It has no cached state beyond the constructor arguments.
     */
    private static class DirectionCellRenderer implements ListCellRenderer {
        private final int width;
        private final int height;
        private String type;
        private SequenceViewerManager options;
        private EditableAnnotation context;

        DirectionCellRenderer(int width, int height, String type, SequenceViewerManager options, EditableAnnotation context) {
            this.width = width;
            this.height = height;
            this.type = type;
            this.options = options;
            this.context = context;
        }

        @Override
        public Component getListCellRendererComponent(JList list, final Object value, int i, boolean isSelected, boolean cellHasFocus) {
            return new Component() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(width, height);
                }

                @Override
                @SuppressWarnings({"SuspiciousNameCombination"})
                public void paint(Graphics g) {
                    boolean betweenBases = false;
                    SequenceAnnotationInterval.Direction d;
                    // The between-residues sentinel is not a Direction, so any non-Direction value
                    // is painted as a between glyph with direction none.
                    if(!(value instanceof SequenceAnnotationInterval.Direction)) {
                        d = SequenceAnnotationInterval.Direction.none;
                        betweenBases = true;
                    }
                    else {
                        d = (SequenceAnnotationInterval.Direction)value;
                    }
                    String type = DirectionCellRenderer.this.type;
                    Color color = options.annotationTypes.getColor(type);
                    // Draws with a 3 px inset on every side. For a 20 px tall cell, startY is 3,
                    // endY is 17 and middle is 10. The glyph height passed below is endY - startY
                    // + 1, which is 15.
                    int border = 3;
                    int startX = border;
                    int startY = border;
                    int endX = getWidth() - border;
                    int endY = getHeight() - border;

                    int middle = (startY + endY)/2;
                    boolean showHiddenRegions = options.annotationTypes.getTypeOptions(type).isDisplayable();
                    GlyphRenderer region;
                    // When the dialog edits an existing annotation of this same type, its own
                    // region glyph is used. Otherwise the shape registered for the type string is
                    // used.
                    if(context != null && context.getType().equals(type)) {
                        region = context.getRegion().getGlyph();
                    }
                    else {
                        region = ShapeRegistry.forType(type);
                    }
                    // The between glyph is narrowed to 15 px to leave room for the text label
                    // drawn to its right.
                    if(betweenBases) {
                        endX = startX + 15;
                    }
                    region.draw(
                            new GlyphRenderer.DrawParameters(g, startX, endX, middle, d, color, isSelected, false, false, 10, endY-startY+1, showHiddenRegions, betweenBases, true));
                    if(betweenBases) {
                        g.setColor(Color.BLACK);
                        // The label starts 5 px right of the glyph. The baseline offset from
                        // TextMetrics positions the text relative to the glyph's vertical middle.
                        g.drawString("Between "+options.getResidueName(), endX + 5, (int)(middle + TextMetrics.getBaselineOffset((Graphics2D)g, g.getFont())));
                    }

                }
            };
        }
    }
    /**
     * Provides a GUI for editing the interval.
     */
    private static class IntervalEditor {

        private final GComboBox directionBox;
        private final JComponent panel;
        private final JTextField startField;
        private final JTextField endField;
        private final GCheckBox leftTruncatedBox;
        private final GCheckBox rightTruncatedBox;
        private final JLabel leftLabel;
        private final JLabel rightLabel;
        /**
         * Re-entrancy flag shared by both linkFields listeners. While one listener writes the
         * other field, the second listener sees it set and does not write back, which would
         * otherwise bounce edits between the fields.
         */
        private boolean updating = false;

        /**
         * Between mode is detected by the selected item not being a Direction, meaning the
         * sentinel object added in the constructor.
         */
        private boolean isBetweenBasesSelected() {
            return !(directionBox.getSelectedItem() instanceof SequenceAnnotationInterval.Direction);
        }

        /**
         * Empty or unparsable text yields 0 instead of an exception, so validation and interval
         * building always get a number.
         */
        private int getStartValue() {
            try {
                return Integer.parseInt(startField.getText());
            }
            catch (NumberFormatException e) { return 0;}
        }
        private int getEndValue() {
            try {
                return Integer.parseInt(endField.getText());
            }
            catch (NumberFormatException e) { return 0;}
        }

        private SequenceAnnotationInterval.Direction getDirection() {
            Object selectedItem = directionBox.getSelectedItem();
            if(selectedItem instanceof SequenceAnnotationInterval.Direction) {
                return (SequenceAnnotationInterval.Direction)selectedItem;
            }
            return SequenceAnnotationInterval.Direction.none;
        }

        /**
         * Reports truncation only outside between mode, whatever the check box shows.
         */
        private boolean isLeftTruncated() {
            return leftTruncatedBox.isSelected() && !isBetweenBasesSelected();
        }

        private boolean isRightTruncated() {
            return rightTruncatedBox.isSelected() && !isBetweenBasesSelected();
        }

        /**
         * The "..." labels beside the fields are painted in their own background colour to hide
         * them and in black to show truncation. The check boxes are disabled whenever between mode
         * is selected.
         */
        private void updateEnabledState() {
            leftLabel.setForeground(leftTruncatedBox.isSelected() ? Color.BLACK : leftLabel.getBackground());
            rightLabel.setForeground(rightTruncatedBox.isSelected() ? Color.BLACK : rightLabel.getBackground());
            leftTruncatedBox.setEnabled(!isBetweenBasesSelected());
            rightTruncatedBox.setEnabled(!isBetweenBasesSelected());            
        }

        private IntervalEditor(SequenceAnnotationInterval interval, final DirectionCellRenderer cellRenderer) {
            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();

            // For a between interval the minimum and maximum indices are swapped into the fields,
            // mirroring the swap showIntervalDialog applies when it builds a between interval.
            boolean betweenBases = interval.isBetweenBases();
            if (betweenBases) {
                min = interval.getMaximumIndex();
                max = interval.getMinimumIndex();
            }

            SequenceAnnotationInterval.Direction direction = interval.getDirection();
            OptionsPanel op = new OptionsPanel(true, false);
            panel = op;

            leftLabel = new JLabel("...");
            rightLabel = new JLabel("...");
            startField = new GTextField(IntegerDocuments.create(), ""+min, 6);
            startField.setHorizontalAlignment(SwingConstants.TRAILING);
            endField = new GTextField(IntegerDocuments.create(), ""+max, 6);
            endField.setHorizontalAlignment(SwingConstants.TRAILING);
            op.addComponent(new JLabel("Residue range (starting from 1) and direction:") , false);
            JPanel rangePanel = new JPanel(new FlowLayout());
            rangePanel.add(leftLabel);
            rangePanel.add(startField);
            // Identity-only sentinel that stands for "between residues" in the combo box and is
            // recognised only by not being a Direction.
            final Object betweenDirection = new Object();
            List items = new ArrayList();
            items.addAll(Arrays.asList(SequenceAnnotationInterval.Direction.values()));
            items.add(betweenDirection);
            directionBox = new GComboBox(items.toArray(new Object[items.size()]));
            // The interval's own direction is selected first, then overridden by the sentinel if
            // the interval lies between bases.
            directionBox.setSelectedItem(direction);
            if(interval.isBetweenBases()) {
                directionBox.setSelectedItem(betweenDirection);
            }
            directionBox.setRenderer(cellRenderer);
            rangePanel.add(directionBox);

            rangePanel.add(endField);
            rangePanel.add(rightLabel);
            op.addComponent(rangePanel, true);

            leftTruncatedBox = new GCheckBox("Truncated left end");
            leftTruncatedBox.setToolTipText("Indicates that this interval actually extends further to the left, but the data for that region is unavailable");
            rightTruncatedBox = new GCheckBox("Truncated right end");
            rightTruncatedBox.setToolTipText("Indicates that this interval actually extends further to right left, but the data for that region is unavailable");

            leftTruncatedBox.setSelected(interval.isTruncatedAtMinimumIndex());
            rightTruncatedBox.setSelected(interval.isTruncatedAtMaximumIndex());
            op.addComponent(leftTruncatedBox, true);
            op.addComponent(rightTruncatedBox, true);
            // Applies the initial label and enabled state before any listeners exist, so the form
            // matches the interval when first shown.
            updateEnabledState();

            // One listener serves both check boxes and the combo box, because any of them can
            // change label visibility or whether truncation is allowed.
            ActionListener actionListener = new ActionListener() {
               @Override
                public void actionPerformed(ActionEvent e) {
                    updateEnabledState();
                }
            };
            leftTruncatedBox.addActionListener(actionListener);
            rightTruncatedBox.addActionListener(actionListener);
            directionBox.addActionListener(actionListener);

            // Start drives end at +1 and end drives start at -1. Typing 42 into start sets end to
            // 43, and typing 43 into end sets start to 42. This only happens while between mode is
            // selected.
            linkFields(startField, endField, 1);
            linkFields(endField, startField, -1);
        }

        /**
         * Adds a document listener to source that, in between mode, rewrites target as source +
         * offset. setText on the target fires the target's own listener, which the updating flag
         * stops from rewriting source.
         */
        private void linkFields(final JTextField source, final JTextField target, final int offset) {
            source.getDocument().addDocumentListener(new DocumentListener() {
                private void updateTarget() {
                    if(!isBetweenBasesSelected()) {
                        return;
                    }
                    if(updating) {
                        return;
                    }
                    updating = true;
                    try {
                        // Incomplete or empty text such as "" or "-" fails to parse and leaves the
                        // target unchanged.
                        int i = Integer.parseInt(source.getText());
                        target.setText(""+(i + offset));
                    }
                    catch(NumberFormatException e) {
                        // do nothing;
                    }
                    updating = false;

                }
                public void insertUpdate(DocumentEvent e) {
                    updateTarget();
                }

                public void removeUpdate(DocumentEvent e) {
                    updateTarget();
                }

                public void changedUpdate(DocumentEvent e) {
                    updateTarget();
                }
            });
        }

    }

}
