/*
 * Shows a modal form for one annotation interval and turns the user's input into a new
 * SequenceAnnotationInterval, or null on cancel. editInterval builds a DirectionCellRenderer and
 * an IntervalFormPanel, runs the dialog with an OK action that checks the input, then reads the
 * panel's fields and normalises them. The panel's combo box holds every Direction plus one
 * sentinel object meaning "between two residues". That choice controls which checkboxes are
 * enabled, whether the start and end fields are kept one apart, and how the renderer draws each
 * entry.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.FieldStyles;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ShapeRegistry;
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

public class AnnotationIntervalEditor {

    /**
     * Allows the creation or editing of an interval
     *
     * @param title the title of the editor
     * @param interval the initial state to display
     * @param type name of the type of interval to create
     * @param enableEditing if true, the direction choice is disabled
     * @param c the component to attach the dialog to
     *
     * @return an interval nominated by the user or null if user cancelled the dialog by selecting cancel
     */
    public static SequenceAnnotationInterval editInterval(String title, SequenceAnnotationInterval interval, JComponent c, String type, boolean enableEditing, SequenceAnnotationWrapper wrapper, SequenceViewerManager context) {
        // The renderer's cell height is the preferred height of a text field holding three digits,
        // less 5 pixels. Its width is fixed at 100.
        final DirectionCellRenderer renderer = new DirectionCellRenderer(100, (int)new GTextField("123").getPreferredSize().getHeight() - 5, type, context, wrapper);
        final IntervalFormPanel panel = new IntervalFormPanel(interval, enableEditing, renderer);

        // In between mode OK is refused unless end is exactly start plus one. For example, 5 and 6
        // pass, but 5 and 7 show a message suggesting 6 and return false. Fields that do not parse
        // read as 0.
        final Dialogs.DialogAction okAction = new Dialogs.DialogAction(Dialogs.OK.getName()){
            public boolean performed(GDialog dialog) {
                //verify input values
                if(panel.isBetweenSelected()) {

                    if(panel.getEnd() != panel.getStart() + 1) {

                        Dialogs.showMessageDialog("The bases the annotation is between must be consecutive numbers. For example, try changing the second value to "+(panel.getStart()+1));
                        return false;
                    }
            }
            return true;
            }
        };

        // Only a press of OK builds a result. Any other outcome falls through to return null.
        if(Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[] {okAction, Dialogs.CANCEL}, title, c), panel.panel) == okAction) {

            Direction direction = panel.getDirection();

            int start = panel.getStart();
            int end = panel.getEnd();
            // Reversed ranges are normalised so start is the smaller index, with the direction
            // reversed to match. Typing 20 and 10 with a forward direction gives start 10, end 20
            // and the reverse of forward.
            if(start > end) {
                int temp = start;
                start = end;
                end = temp;

                direction = direction.reverse();
            }
            // A between interval is returned with start one above end, so 5 and 6 become start 6,
            // end 5. The OK check already required end == start + 1, so no swap happens above in
            // this mode, and the exception guards that assumption.
            if(panel.isBetweenSelected()) {
                if(end != start+1) {
                    throw new IllegalStateException("It should have been verified before the dialog closed " + start + " -> " + end);
                }
                int temp = start;
                start = end;
                end = temp;
            }
            // Truncation flags are false for a between interval; see isLeftTruncated.
            return new SequenceAnnotationInterval(start, end, direction, panel.isLeftTruncated(),
                    panel.isRightTruncated());
        }
        return null;
    }

    /**
     * Owns the dialog's widgets and the rules linking them. Each getter reads the live widget
     * state.
     */
    private static class IntervalFormPanel {
        private final GComboBox directionBox;
        private final JComponent panel;
        private final JTextField startField;
        private final JTextField endField;
        private final GCheckBox truncatedLeftBox;
        private final GCheckBox truncatedRightBox;
        private final JLabel leftLabel;
        private final JLabel rightLabel;

        private boolean isBetweenSelected() {
            // Any combo item that is not a Direction is the sentinel added in the constructor, so
            // this is true exactly when the between entry is chosen.
            return !(directionBox.getSelectedItem() instanceof Direction);
        }

        /**
         * Empty or non-numeric text yields 0 rather than an exception; getEnd does the same.
         */
        private int getStart() {
            try {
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

        /**
         * The sentinel maps to Direction.none.
         */
        private Direction getDirection() {
            Object selectedItem = directionBox.getSelectedItem();
            return selectedItem instanceof Direction ? (Direction)selectedItem : Direction.none;
        }

        /**
         * Truncation is ignored in between mode, even if the box was left ticked before switching.
         */
        private boolean isLeftTruncated() {
            return truncatedLeftBox.isSelected() && !isBetweenSelected();
        }

        private boolean isRightTruncated() {
            return truncatedRightBox.isSelected() && !isBetweenSelected();
        }

        /**
         * The "..." labels beside the fields stay in the layout but are painted in their own
         * background colour unless that end is marked truncated. Both checkboxes are disabled
         * while between is selected.
         */
        private void updateLabels() {
            leftLabel.setForeground(truncatedLeftBox.isSelected() ? Color.BLACK : leftLabel.getBackground());
            rightLabel.setForeground(truncatedRightBox.isSelected() ? Color.BLACK : rightLabel.getBackground());
            truncatedLeftBox.setEnabled(!isBetweenSelected());
            truncatedRightBox.setEnabled(!isBetweenSelected());
        }

        private IntervalFormPanel(SequenceAnnotationInterval interval, boolean enableEditing, final DirectionCellRenderer renderer) {
            int min = interval.getMinimumIndex();
            int max = interval.getMaximumIndex();
            // For a between interval the maximum index goes in the start field and the minimum in
            // the end field, the same order editInterval produces when it swaps them.
            if(interval.isBetweenBases()) {
                min = interval.getMaximumIndex();
                max = interval.getMinimumIndex();
            }
            Direction originalDirection = interval.getDirection();
            OptionsPanel optionsPanel = new OptionsPanel(true, false);
            this.panel = optionsPanel;

            leftLabel = new JLabel("...");
            rightLabel = new JLabel("...");

            startField = new GTextField(FieldStyles.createDocument(), min+"", 6);
            startField.setHorizontalAlignment(SwingConstants.TRAILING);
            endField = new GTextField(FieldStyles.createDocument(), max+"", 6);
            endField.setHorizontalAlignment(SwingConstants.TRAILING);
            optionsPanel.addComponent(new JLabel("Residue range (starting from 1) and direction:"), false);

            JPanel locationPanel = new JPanel(new FlowLayout());

            locationPanel.add(leftLabel);
            locationPanel.add(startField);

            // Sentinel appended after all Direction values to stand for the between choice. It is
            // recognised only by not being a Direction, and the renderer draws it as a short glyph
            // with a "Between ..." label.
            final Object fakeDirection = new Object();

            List<Object> directions = new ArrayList<Object>();
            directions.addAll(Arrays.asList(Direction.values()));
            directions.add(fakeDirection);
            directionBox = new GComboBox(directions.toArray(new Object[directions.size()]));
            // Selecting the original direction first and the sentinel second means a between
            // interval always opens with the between entry chosen.
            directionBox.setSelectedItem(originalDirection);
            if(interval.isBetweenBases()) {
                directionBox.setSelectedItem(fakeDirection);
            }
            directionBox.setRenderer(renderer);
            locationPanel.add(directionBox);
            // The combo box is enabled only when enableEditing is false.
            directionBox.setEnabled(!enableEditing);

            locationPanel.add(endField);
            locationPanel.add(rightLabel);
            optionsPanel.addComponent(locationPanel, true);


            truncatedLeftBox = new GCheckBox("Truncated left end");
            truncatedLeftBox.setToolTipText("Indicates that this interval actually extends further to the left, but the data for that region is unavailable");
            truncatedRightBox = new GCheckBox("Truncated right end");
            truncatedRightBox.setToolTipText("Indicates that this interval actually extends further to right left, but the data for that region is unavailable");
            truncatedLeftBox.setSelected(interval.isTruncatedAtMinimumIndex());
            truncatedRightBox.setSelected(interval.isTruncatedAtMaximumIndex());
            optionsPanel.addComponent(this.truncatedLeftBox, true);
            optionsPanel.addComponent(this.truncatedRightBox, true);
            // Run once now so the initial checkbox state is shown; the shared listener repeats it
            // on each checkbox or direction change.
            updateLabels();
            ActionListener labelUpdateListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    updateLabels();
                }
            };
            truncatedLeftBox.addActionListener(labelUpdateListener);
            truncatedRightBox.addActionListener(labelUpdateListener);
            directionBox.addActionListener(labelUpdateListener);

            // In between mode typing in either field rewrites the other: start 12 sets end to 13,
            // and end 8 sets start to 7.
            linkFields(startField, endField, 1);
            linkFields(endField, startField, -1);
        }

        /**
         * Shared by both linked listeners. While one listener writes the other field, that field's
         * listener sees the flag and returns, so the update never bounces back and forth.
         */
        private boolean updatingEnd = false;

        private void linkFields(final JTextField source, final JTextField target, final int offset) {
            source.getDocument().addDocumentListener(new DocumentListener() {
                private void update() {
                    // Outside between mode the two fields are independent, and switching into
                    // between mode does not resync them until the next edit.
                    if(!isBetweenSelected()) {
                        return;
                    }
                    if(updatingEnd) {
                        // Setting the linked field's text fires its own listener; skip to avoid recursion
                        return;
                    }
                    updatingEnd = true;
                    // Unparseable text, including an empty field, leaves the target unchanged.
                    try {
                        int startIndex = Integer.parseInt(source.getText());
                        target.setText(startIndex+offset+"");
                    } catch (NumberFormatException e) {
                        //ok to ignore
                    }
                    updatingEnd = false;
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
         * Draws each combo entry as an annotation glyph in the annotation type's colour and style.
         */
        private static class DirectionCellRenderer implements ListCellRenderer {

        private final int width;
        private final int height;

        private String type;
        private SequenceViewerManager context;
        private SequenceAnnotationWrapper wrapper;

        DirectionCellRenderer(int width, int height, String type, SequenceViewerManager context, SequenceAnnotationWrapper wrapper) {
            this.width = width;
            this.height = height;
            this.type = type;
            this.context = context;
            this.wrapper = wrapper;
        }

        public Component getListCellRendererComponent(JList list, final Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // A new lightweight component is returned for every cell. It captures value and
            // isSelected and does all its drawing in paint.
            return new Component() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(width, height);
                }

                @Override
                public void paint(Graphics g) {
                    boolean between = false;
                    Direction d;
                    if(!(value instanceof Direction)) {
                        d = Direction.none;
                        between = true;
                    }
                    else {
                        d = (Direction)value;
                    }

                    String type = DirectionCellRenderer.this.type;

                    Color c = DirectionCellRenderer.this.context.annotations.getColor(type);
                    // The glyph is inset 3 pixels on each side and centred vertically. For a 20
                    // pixel high cell this gives minY 3, maxY 17, y 10 and a glyph height of 15.
                    int border = 3;
                    int minX = border;
                    int minY = border;
                    int maxX = getWidth() - border;
                    int maxY = getHeight() - border;
                    int y = (minY + maxY) / 2;

                    // The type's locked flag is passed to the glyph as its running argument.
                    boolean running = DirectionCellRenderer.this.context.annotations.getType(type).getLocked();

                    // If the type matches the wrapper's type,
                    // use the style of that wrapper,
                    // else just use the default style of that type
                    GlyphRenderer gr;
                    // A wrapper of the same type supplies its own style. Otherwise, or when there
                    // is no wrapper, the type's default shape from ShapeRegistry is used.
                    if (DirectionCellRenderer.this.wrapper != null && DirectionCellRenderer.this.wrapper.getType().equals(type)) {
                        gr = DirectionCellRenderer.this.wrapper.getStyle();
                    } else {
                        gr = ShapeRegistry.forType(type);
                    }

                    // The between entry draws a 15 pixel wide glyph and places its label 5 pixels
                    // to the right, centred on y using the font's text centre offset.
                    if(between) {
                        maxX = minX+15;
                    }
                    gr.draw(new GlyphRenderer.DrawParameters(g, minX, maxX, y, d, c, isSelected, false, false, 10, maxY - minY + 1,
                            running, between, DirectionCellRenderer.this.context.controls.selectionManager.getViewportMaxX())
                    );

                    if(between) {
                        g.setColor(Color.BLACK);
                        g.drawString("Between "+DirectionCellRenderer.this.context.getUnitsPluralCapitalised(), maxX + 5, (int) (y + TextMetrics.getTextCenterOffset((Graphics2D) g, g.getFont())));
                    }
                }
            };
        }
    }
}
