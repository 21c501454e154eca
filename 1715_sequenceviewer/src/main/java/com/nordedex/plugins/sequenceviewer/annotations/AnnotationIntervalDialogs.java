/*
 * Shows a modal dialog for editing one annotation interval and returns a new
 * SequenceAnnotationInterval, or null on cancel. The dialog has two residue fields around a
 * direction combo box, plus left and right truncation check boxes. The combo box lists every
 * Direction value plus one extra non-Direction entry meaning the annotation lies between two
 * bases, and IntervalCellRenderer draws each entry as a small annotation shape. IntervalEditPanel
 * builds the components and keeps the truncation controls in step with the direction choice. While
 * between-bases is chosen, it links the two fields so editing one sets the other one apart. The OK
 * action refuses a between-bases choice whose numbers are not consecutive.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.TextFieldDocuments;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.rendering.AnnotationRenderers;
import com.nordedex.plugins.sequenceviewer.annotations.rendering.AnnotationShapeRenderer;
import com.nordedex.utilities.ColumnAligner;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class AnnotationIntervalDialogs {
    /**
     * The wrapper may be null, in which case the renderer uses the type's default shape renderer.
     */
    public static SequenceAnnotationInterval showAnnotationEditDialog(String title, SequenceAnnotationInterval interval, JComponent parent, String annotationType, boolean isFixedDirection, SequenceAnnotationWrapper wrapper, SequenceViewerManager viewer) {

        // Swatches are 100 pixels wide and 5 pixels shorter than a text field holding "123", so
        // combo rows roughly match the field height.
        IntervalCellRenderer renderer = new IntervalCellRenderer(100, (int)new GTextField("123").getPreferredSize().getHeight() - 5, annotationType, viewer, wrapper);

        final IntervalEditPanel intervalEditPanel = new IntervalEditPanel(interval, isFixedDirection, renderer);

        Dialogs.DialogAction ok = new Dialogs.DialogAction(Dialogs.OK.getName()) {
            public boolean performed(GDialog dialog) {
                // Returning false keeps the dialog open. Only between-bases requires the second
                // number to be exactly one more than the first: 10 and 11 pass, while 11 and 10 or
                // 10 and 12 are refused. An empty field reads as 0 here.
                if(intervalEditPanel.isNoDirectionSelected()) {
                    int start = intervalEditPanel.getStartValue();
                    int end = intervalEditPanel.getEndValue();
                    if(end != start+1) {
                        Dialogs.showMessageDialog("The bases the annotation is between must be consecutive numbers. For example, try changing the second value to " + (start+1));
                        return false;    
                    }

                }


                return true;
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{ok, Dialogs.CANCEL}, title, parent);
        Dialogs.DialogAction result = Dialogs.showDialog(options, intervalEditPanel.panel);

        if(result == ok) {
            SequenceAnnotationInterval.Direction newDirection = intervalEditPanel.getSelectedDirection();
            int newMin = intervalEditPanel.getStartValue();
            int newMax = intervalEditPanel.getEndValue();
            // For example, start 50 and end 20 become min 20 and max 50, with the opposite of the
            // chosen direction.
            if(newMin > newMax) { // a reversed range flips the direction of the interval
                int temp = newMin;
                newMin = newMax;

                newMax = temp;
                newDirection = newDirection.reverse();
            }
            // Between-bases results go to the constructor with the larger number first, so 10 and
            // 11 are passed as 11 then 10, matching how the panel constructor shows such intervals
            // reversed.
            if(intervalEditPanel.isNoDirectionSelected()) {
                if(newMax != newMin + 1) {
                    // The OK check already required end to equal start plus one, so no swap
                    // happened above and this condition holds.
                    throw new IllegalStateException("It should have been verified before the dialog closed " + newMin + " -> " + newMax);
                }
                int temp = newMin;
                newMin = newMax;
                newMax = temp;
            }
            // Both truncation flags come out false whenever between-bases is selected, whatever
            // the check boxes show.
            return new SequenceAnnotationInterval(newMin, newMax, newDirection, intervalEditPanel.isLeftTruncated(), intervalEditPanel.isRightTruncated());
        }
        return null;
    }

    /**
     * Holds the dialog components plus the updating flag shared by the two field links.
     */
    private static class IntervalEditPanel {

        private final GComboBox directionBox;
        private final JComponent panel;
        private final JTextField minField;
        private final JTextField maxField;
        private final GCheckBox truncLeftBox;
        private final GCheckBox truncRightBox;
        private final JLabel leftLabel;
        private final JLabel rightLabel;
        /**
         * Set while one linked field writes into the other, so the target's own document event
         * does not write back.
         */
        private boolean updating = false;

        private boolean isNoDirectionSelected() {
            // The extra entry added after the Direction values is the only non-Direction item, so
            // it stands for between-bases.
            return !(directionBox.getSelectedItem() instanceof SequenceAnnotationInterval.Direction);
        }

        /**
         * Empty or non-numeric text reads as 0 instead of throwing, and both validation and the
         * result see that 0.
         */
        private int getStartValue() {
            try {
                return Integer.parseInt(minField.getText());
            }catch(NumberFormatException ex) {
                return 0;
            }
        }


        private int getEndValue() {
            try {
                return Integer.parseInt(maxField.getText());
            }catch(NumberFormatException ex) {
                return 0;
            }
        }

        private SequenceAnnotationInterval.Direction getSelectedDirection() {
            Object directionSelection = directionBox.getSelectedItem();
            if(directionSelection instanceof SequenceAnnotationInterval.Direction) {
                return (SequenceAnnotationInterval.Direction)directionSelection;
            }
            // Between-bases maps to Direction.none.
            return SequenceAnnotationInterval.Direction.none;
        }

        private boolean isLeftTruncated() {
            return truncLeftBox.isSelected() && !isNoDirectionSelected();
        }

        private boolean isRightTruncated() {
            return truncRightBox.isSelected() && !isNoDirectionSelected();
        }

        private void updateTruncationStyle() {
            // An unticked box hides its "..." label by painting the text in the label's background
            // colour, and a ticked box shows it in black.
            leftLabel.setForeground(truncLeftBox.isSelected() ? Color.BLACK : leftLabel.getBackground());
            rightLabel.setForeground(truncRightBox.isSelected() ? Color.BLACK : rightLabel.getBackground());
            // Truncation boxes are disabled while between-bases is selected, matching the forced
            // false flags on the result.
            truncLeftBox.setEnabled(!isNoDirectionSelected());
            truncRightBox.setEnabled(!isNoDirectionSelected());
        }


        private IntervalEditPanel(SequenceAnnotationInterval interval, boolean isDirectionFixed, IntervalCellRenderer renderer) {
            // The fields show the interval's indexes directly; the label tells users they start
            // from 1.
            int oneBasedMin = interval.getMinimumIndex();
            int oneBasedMax = interval.getMaximumIndex();
            if(interval.isBetweenBases()) {
                //reverse them initially so they show which two bases the annotation is between
                oneBasedMin = interval.getMaximumIndex();
                oneBasedMax = interval.getMinimumIndex();
            }
            SequenceAnnotationInterval.Direction direction = interval.getDirection();

            final OptionsPanel optionsPanel = new OptionsPanel(true, false);
            this.panel = optionsPanel;
            leftLabel = new JLabel("...");
            rightLabel = new JLabel("...");
            minField = new GTextField(TextFieldDocuments.create(), oneBasedMin + "", 6);
            minField.setHorizontalAlignment(JTextField.TRAILING);
            maxField = new GTextField(TextFieldDocuments.create(), oneBasedMax + "", 6);
            maxField.setHorizontalAlignment(JTextField.TRAILING);
            optionsPanel.addComponent(new JLabel("Residue range (starting from 1) and direction:"), false);
            JPanel directionPanel = new JPanel(new FlowLayout());
            directionPanel.add(leftLabel);
            directionPanel.add(minField);

            // A fresh Object acts as the between-bases sentinel; because it is not a Direction,
            // the instanceof checks elsewhere recognise it.
            final Object noDirection = new Object();
            List<Object> directions = new ArrayList<Object>();
            directions.addAll(Arrays.asList(SequenceAnnotationInterval.Direction.values()));
            directions.add(noDirection);

            this.directionBox = new GComboBox(directions.toArray(new Object[directions.size()]));
            // Between-bases overrides the stored direction as the initial selection.
            this.directionBox.setSelectedItem(direction);
            if(interval.isBetweenBases()) {
                this.directionBox.setSelectedItem(noDirection);
            }
            this.directionBox.setRenderer(renderer);
            directionPanel.add(directionBox);
            // A fixed direction disables the whole combo box, which also prevents switching to
            // between-bases.
            directionBox.setEnabled(!isDirectionFixed);
            directionPanel.add(maxField);
            directionPanel.add(rightLabel);
            optionsPanel.addComponent(directionPanel, true);

            this.truncLeftBox = new GCheckBox("Truncated left end");
            this.truncLeftBox.setToolTipText("Indicates that this interval actually extends further to the left, but the data for that region is unavailable");
            this.truncRightBox = new GCheckBox("Truncated right end");
            this.truncRightBox.setToolTipText("Indicates that this interval actually extends further to the right, but the data for that region is unavailable");
            truncLeftBox.setSelected(interval.isTruncatedAtMinimumIndex());
            truncRightBox.setSelected(interval.isTruncatedAtMaximumIndex());
            optionsPanel.addComponent(this.truncLeftBox, true);
            optionsPanel.addComponent(this.truncRightBox, true);

            // Runs once so the labels and enabled states match the loaded values before any
            // listener fires.
            updateTruncationStyle();

            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateTruncationStyle();
                }
            };       
            truncLeftBox.addActionListener(listener);
            truncRightBox.addActionListener(listener);
            // Direction changes rerun the style update so the truncation boxes are enabled or
            // disabled at once.
            directionBox.addActionListener(listener);

            linkFields(minField, maxField, 1); // keep the two fields consecutive while the annotation is between bases
            // The reverse link keeps the first field one below the second: typing 30 in the second
            // field sets the first to 29, and typing 30 in the first sets the second to 31.
            linkFields(maxField, minField, -1);
        }

        /**
         * Adds a listener on f1's document that writes f1's value plus the difference into f2, but
         * only while between-bases is selected.
         */
        private void linkFields(final JTextField f1, final JTextField f2, final int difference2From1) {
            f1.getDocument().addDocumentListener(new DocumentListener() {

                private void syncTarget() {
                    if(!isNoDirectionSelected()) {
                        return;
                    }
                    // Without this check, setting f2's text would fire f2's own link and write
                    // back into f1.
                    if(updating) {
                        return;
                    }
                    updating = true;
                    try {
                        // Non-numeric text in f1, such as an empty field mid-edit, leaves f2
                        // unchanged.
                        int f1Value = Integer.parseInt(f1.getText());
                        f2.setText("" + (f1Value + difference2From1));
                    }catch(NumberFormatException e){
                        // don't care
                    }
                    updating = false;
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    syncTarget();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    syncTarget();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    syncTarget();            
                }
            }); 
        }
    }

    /**
     * Draws each combo entry as a small annotation shape in the annotation type's colour, building
     * a new lightweight component on every call that paints from the captured value.
     */
    private static class IntervalCellRenderer implements ListCellRenderer {

        private final int width;
        private final int height;
        private String type;
        private SequenceViewerManager viewer;
        private SequenceAnnotationWrapper wrapper;

        IntervalCellRenderer(int width, int height, String type, SequenceViewerManager viewer, SequenceAnnotationWrapper wrapper) {
            this.width = width;
            this.height = height;
            this.type = type;
            this.viewer = viewer;
            this.wrapper = wrapper;
        }


        public Component getListCellRendererComponent(JList list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {


            return new Component() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(width, height);
                }

                @Override
                public void paint(Graphics g) {
                    boolean between = false;
                    SequenceAnnotationInterval.Direction direction;
                    // Any non-Direction value is the between-bases entry, drawn with
                    // Direction.none.
                    if (!(value instanceof SequenceAnnotationInterval.Direction)) {
                        between = true;
                        direction = SequenceAnnotationInterval.Direction.none;
                    } else {
                        direction = (SequenceAnnotationInterval.Direction) value;
                    }
                    String type = IntervalCellRenderer.this.type;
                    Color color = viewer.typeManager.getColor(type);

                    // Keeps a 3-pixel margin on every side. For example, a 20-pixel-high cell
                    // gives y from 3 to 17, align 10, and a shape height of y2 - y1 + 1 = 15.
                    int space = 3;
                    int x1 = space;
                    int y1 = space;
                    int x2 = getWidth() - space;
                    int y2 = getHeight() - space;

                    int align = (y1 + y2) / 2;

                    boolean forceFill = viewer.typeManager.getTypeOptions(type).isForceFill();
                    AnnotationShapeRenderer renderer;
                    // use the renderer from the edited annotation when it has this type
                    if (wrapper != null && wrapper.getType().equals(type)) {
                        renderer = wrapper.getShapeRenderer();
                    } else {
                        renderer = AnnotationRenderers.forType(type);
                    }
                    // Between-bases swatches are only 15 pixels wide, leaving room for the caption
                    // drawn to their right.
                    if (between) {
                        x2 = x1 + 15;                  
                    }

                    renderer.draw(new AnnotationShapeRenderer.DefaultCanvasStyle(g, x1, x2, align, direction, color, isSelected, false, false, 10, y2 - y1 + 1, forceFill, between, viewer.canvasPanel.displayOptions.get()));
                    if(between) {
                        g.setColor(Color.BLACK);
                        // The caption starts 5 pixels past the swatch and is vertically centred on
                        // align using the font's text centre offset.
                        g.drawString("Between " + viewer.getResidueName(), x2 + 5, (int)(align + ColumnAligner.getTextCenterOffset((Graphics2D)g, g.getFont())));
                    }
                }
            };
        }
    }
}
