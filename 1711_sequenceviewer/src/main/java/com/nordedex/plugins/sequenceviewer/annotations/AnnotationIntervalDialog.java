/*
 * Shows a modal editor for one annotation interval and turns the user's entries into a new
 * SequenceAnnotationInterval, or null on cancel. showIntervalDialog builds a DirectionCellRenderer
 * and an IntervalEditor. Its OK action vetoes closing when a between-bases range is not two
 * consecutive numbers, and it then normalises the entered numbers into the interval it returns.
 * IntervalEditor holds the text fields, the direction combo and the truncation boxes, and its
 * listeners keep the labels, the checkbox enablement and, in between-bases mode, the two index
 * fields in step. The combo lists every Direction plus one extra sentinel item that stands for
 * between bases, which the renderer draws as a short symbol with a text label.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.TextFieldStyles;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.images.AnnotationImage;
import com.nordedex.plugins.sequenceviewer.annotations.images.AnnotationImageFactory;
import com.nordedex.utilities.FontUtilities;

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

public class AnnotationIntervalDialog {

    public static SequenceAnnotationInterval showIntervalDialog(
            String title,
            SequenceAnnotationInterval defaultIntervalValue,
            JComponent mainPanel, String type,
            boolean isReadOnly,
            SequenceAnnotationWrapper oldWrapperAttribute,
            SequenceViewerContext manager) {
        // Each combo cell is 130 pixels wide and 5 pixels shorter than a plain text field, so the
        // annotation preview fits the row it shares with the index fields.
        DirectionCellRenderer directionCellRenderer = new DirectionCellRenderer(
                130,
                (int) new GTextField("123").getPreferredSize().getHeight() - 5,
                type,
                manager,
                oldWrapperAttribute);
        final IntervalEditor editor = new IntervalEditor(defaultIntervalValue, isReadOnly, directionCellRenderer);
        // Returning false keeps the dialog open. For between-bases entries such as 7 and 9, the
        // user is told to use 8 and can correct it without losing the rest of the input.
        final Dialogs.DialogAction okAction = new Dialogs.DialogAction(Dialogs.OK.getName()) {
            @Override
            public boolean performed(GDialog dialog) {
                if(editor.isBetweenBases()) {
                    if(editor.getMaxIndex() != editor.getMinIndex()+1) {
                        Dialogs.showMessageDialog("The bases the annotation is between must be consecutive numbers. For example, try changing the second value to " + (editor.getMinIndex()+1));
                        return false;
                    }
                }
                return true;
            }
        };
        Dialogs.DialogAction result = Dialogs.showDialog(
            new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, title, mainPanel), editor.panel);

        if(result == okAction) {
            SequenceAnnotationInterval.Direction direction = editor.getDirection();
            int minIndex = editor.getMinIndex();
            int maxIndex = editor.getMaxIndex();

            // A range entered backwards, such as 40 then 10, becomes 10 to 40 with the opposite
            // direction, so from here min is no greater than max.
            if(minIndex > maxIndex) {
                // Reverse the interval
                int temp = minIndex;
                minIndex = maxIndex;
                maxIndex = temp;
                direction = direction.reverse();
            }
            // A between-bases interval is passed with the larger index first: fields 5 and 6
            // become new SequenceAnnotationInterval(6, 5, ...). The IntervalEditor constructor
            // swaps a between-bases default's indices in the same way before filling the fields.
            if(editor.isBetweenBases()) {
                if(maxIndex != minIndex+1) {
                    throw new IllegalStateException("It should have been verified before the dialog closed " +
                            minIndex+" -> "+maxIndex);
                }
                int temp = minIndex;
                minIndex = maxIndex;
                maxIndex = temp;
            }
            // Truncation flags come back false for a between-bases interval, whatever the
            // checkboxes show.
            return new SequenceAnnotationInterval(minIndex, maxIndex, direction, editor.isTruncatedLeft(), editor.isTruncatedRight());
        }
        else {
            return null;
        }
    }

    /**
     * Builds the editor panel and reads the user's choices from it. Every getter reads the live
     * Swing components, so the values reflect the state at the moment the dialog closed.
     */
    private static class IntervalEditor {
        private final GComboBox directionCombo;
        private final JComponent panel;
        private final JTextField minField;
        private final JTextField maxField;
        private final GCheckBox truncatedLeftBox;
        private final GCheckBox truncatedRightBox;
        private final JLabel leftLabel;
        private final JLabel rightLabel;

        /**
         * Set while one linked field writes the other, so that the second field's document
         * listener does not write back and recurse.
         */
        private boolean updating = false;

        /**
         * Between-bases mode is chosen by selecting the sentinel item, the only combo entry that
         * is not a Direction.
         */
        private boolean isBetweenBases() {
            return !(directionCombo.getSelectedItem() instanceof SequenceAnnotationInterval.Direction);
        }

        /**
         * Text that is empty or not an integer reads as 0, so neither the OK check nor interval
         * creation gets an exception from here.
         */
        private int getMinIndex() {
            try {
                return Integer.parseInt(minField.getText());
            } catch (NumberFormatException e) {
                // Not a number; treated as 0
            }
            return 0;
        }

        private int getMaxIndex() {
            try {
                return Integer.parseInt(maxField.getText());
            } catch (NumberFormatException e) {
                // Not a number; treated as 0
            }
            return 0;
        }

        /**
         * The between-bases sentinel has no direction of its own and maps to Direction.none.
         */
        private SequenceAnnotationInterval.Direction getDirection() {
            Object directionObject = directionCombo.getSelectedItem();
            if(directionObject instanceof SequenceAnnotationInterval.Direction) {
                return (SequenceAnnotationInterval.Direction) directionObject;
            }
            else {
                return SequenceAnnotationInterval.Direction.none;
            }
        }

        private boolean isTruncatedLeft() {
            return truncatedLeftBox.isSelected() && !isBetweenBases();
        }

        private boolean isTruncatedRight() {
            return truncatedRightBox.isSelected() && !isBetweenBases();
        }

        /**
         * The "..." labels beside the fields mark truncated ends. They turn black when the
         * matching box is ticked and otherwise take the background colour, which hides them
         * without changing the layout. The truncation boxes are disabled in between-bases mode
         * because their flags are ignored there.
         */
        private void updateLabels() {
            leftLabel.setForeground(truncatedLeftBox.isSelected() ? Color.BLACK : leftLabel.getBackground());
            rightLabel.setForeground(truncatedRightBox.isSelected() ? Color.BLACK : rightLabel.getBackground());
            truncatedLeftBox.setEnabled(!isBetweenBases());
            truncatedRightBox.setEnabled(!isBetweenBases());
        }

        private IntervalEditor(final SequenceAnnotationInterval defaultIntervalValue, final boolean isReadOnly,
                               DirectionCellRenderer directionCellRenderer) {
            int tempMin = defaultIntervalValue.getMinimumIndex();
            int tempMax = defaultIntervalValue.getMaximumIndex();

            // Mirrors the swap in showIntervalDialog, which passes a between-bases interval's
            // larger index first, so the fields get the indices back in the order the user typed
            // them.
            if(defaultIntervalValue.isBetweenBases()) {
                tempMin = defaultIntervalValue.getMaximumIndex();
                tempMax = defaultIntervalValue.getMinimumIndex();
                }

            final int min = tempMin;
            final int max = tempMax;
            SequenceAnnotationInterval.Direction defaultDirection = defaultIntervalValue.getDirection();
            OptionsPanel mainPanel = new OptionsPanel(true, false);
            panel = mainPanel;
            leftLabel = new JLabel("...");
            rightLabel = new JLabel("...");
            minField = new GTextField(TextFieldStyles.getDefault(), ""+min, 6);
            minField.setHorizontalAlignment(JTextField.TRAILING);
            maxField = new GTextField(TextFieldStyles.getDefault(), ""+max, 6);
            maxField.setHorizontalAlignment(JTextField.TRAILING);

            mainPanel.addComponent(new JLabel("Residue range (starting from 1) and direction:"), false);
            JPanel intervalPanel = new JPanel(new FlowLayout());
            intervalPanel.add(leftLabel);
            intervalPanel.add(minField);

            // A fresh plain Object serves as the between-bases sentinel. Object equality is
            // identity, so only this instance selects that mode.
            Object betweenBasesValue = new Object();

            java.util.List<Object> items = new ArrayList<Object>();
            items.addAll(Arrays.asList(SequenceAnnotationInterval.Direction.values()));
            items.add(betweenBasesValue);
            directionCombo = new GComboBox(items.toArray(new Object[items.size()]));
            // The stored direction is selected first and then replaced by the sentinel for
            // between-bases defaults, so the direction is not shown in that case.
            directionCombo.setSelectedItem(defaultDirection);
            if(defaultIntervalValue.isBetweenBases()) {
                directionCombo.setSelectedItem(betweenBasesValue);
            }
            directionCombo.setRenderer(directionCellRenderer);
            intervalPanel.add(directionCombo);

            // Read-only mode only disables the direction combo; the index fields and truncation
            // boxes stay editable.
            directionCombo.setEnabled(!isReadOnly);

            intervalPanel.add(maxField);
            intervalPanel.add(rightLabel);
            mainPanel.addComponent(intervalPanel, true);

            truncatedLeftBox = new GCheckBox("Truncated left end");
            truncatedLeftBox.setToolTipText("Indicates that this interval actually extends further to the left, but the data for that region is unavailable");
            truncatedRightBox = new GCheckBox("Truncated right end");
            truncatedRightBox.setToolTipText("Indicates that this interval actually extends further to right left, but the data for that region is unavailable");
            truncatedLeftBox.setSelected(defaultIntervalValue.isTruncatedAtMinimumIndex());
            truncatedRightBox.setSelected(defaultIntervalValue.isTruncatedAtMaximumIndex());
            mainPanel.addComponent(truncatedLeftBox, true);
            mainPanel.addComponent(truncatedRightBox, true);

            // Runs once before the listeners are attached, so the labels and boxes match the
            // default interval from the start.
            updateLabels();
            ActionListener labelUpdaterListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    updateLabels();
                }
            };
            truncatedLeftBox.addActionListener(labelUpdaterListener);
            truncatedRightBox.addActionListener(labelUpdaterListener);
            directionCombo.addActionListener(labelUpdaterListener);

            // In between-bases mode, typing in either field rewrites the other: min 12 sets max to
            // 13, and max 20 sets min to 19.
            linkFields(minField, maxField, 1);
            linkFields(maxField, minField, -1);
        }

        private void linkFields(final JTextField source, final JTextField target, final int offset) {
            source.getDocument().addDocumentListener(new DocumentListener() {
                // Does nothing outside between-bases mode or while the other listener is already
                // writing. A non-numeric source leaves the target as it was.
                private void update() {
                    if(!isBetweenBases()) {
                        return;
                    }
                    if(updating) {
                        return;
                    }
                    updating = true;
                    try {
                        int sourceVal = Integer.parseInt(source.getText());
                        target.setText(""+(sourceVal+offset));
                    } catch (NumberFormatException e1) {
                        // Do nothing. Will fail verification when dialog is closed
                    }
                    // Cleared only after setText returns, because setText fires the target's
                    // listener synchronously, and that listener must see the flag and return.
                    updating = false;
                }

                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                public void changedUpdate(DocumentEvent e) {
                    update();
                }
            });
        }
    }

    /**
     * Draws each combo entry as a small annotation preview in the colour of the annotation type,
     * so each direction appears as it will be drawn. The sentinel entry gets a short symbol plus a
     * "Between" label.
     */
    private static class DirectionCellRenderer implements ListCellRenderer {
        private final int width;
        private final int height;
        private String type;
        private SequenceViewerContext manager;
        private SequenceAnnotationWrapper wrapper;

        DirectionCellRenderer(int width, int height, String type, SequenceViewerContext manager, SequenceAnnotationWrapper wrapper) {
            this.width = width;
            this.height = height;
            this.type = type;
            this.manager = manager;
            this.wrapper = wrapper;
        }

        @Override
        public Component getListCellRendererComponent(JList list, final Object value, int index, final boolean isSelected, boolean cellHasFocus) {
            return new Component() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(width, height);
                }

                @Override
                public void paint(Graphics g) {
                    Graphics2D g2 = (Graphics2D)g;
                    boolean betweenBases = false;
                    SequenceAnnotationInterval.Direction direction;
                    if(!(value instanceof SequenceAnnotationInterval.Direction)) {
                        direction = SequenceAnnotationInterval.Direction.none;
                        betweenBases = true;
                    }
                    else {
                        direction = (SequenceAnnotationInterval.Direction)value;
                    }
                    String type = DirectionCellRenderer.this.type;
                    final Color color = manager.annotationTypes.getColor(type);
                    // With a 3-pixel border on a 20-pixel-high cell, top is 3, bottom is 17,
                    // centerY is 10, and the image height passed below is 15.
                    int border = 3;
                    int left = border;
                    int top = border;
                    int right = getWidth() - border;
                    int bottom = getHeight() - border;
                    int centerY = (top + bottom)  / 2;

                    boolean includePerpendicularLines = manager.annotationTypes.getTypeInfo(type).includePerpendicularLines();
                    AnnotationImage descriptionImage;
                    // The annotation being edited supplies its own image when its type matches the
                    // renderer's type, so its current look is previewed. Otherwise the factory
                    // image for the type is used.
                    if(wrapper != null && wrapper.getType().equals(type)) {
                        descriptionImage = wrapper.getAnnotationImage();
                    }
                    else {
                        descriptionImage = AnnotationImageFactory.getImage(type);
                    }
                    // The between-bases symbol is only 15 pixels wide so that the text label fits
                    // to its right.
                    if(betweenBases) {
                        right = left + 15;
                    }

                    descriptionImage.draw(new AnnotationImage.ImageParams(g2, left, right, centerY,
                            direction, color, isSelected, false, false, 10, bottom-top+1, includePerpendicularLines, betweenBases, manager.viewOptions.annotationStyle.getValue()));
                    if(betweenBases) {
                        g2.setColor(Color.BLACK);
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        // The label starts 5 pixels past the symbol and is shifted by the font's
                        // centering offset so the text sits on centerY.
                        g2.drawString("Between "+manager.getResidueName(), right+5, (int)(centerY+ FontUtilities.getCenteringOffset(g2, g2.getFont())));
                    }
                }
            };
        }

    }
}
