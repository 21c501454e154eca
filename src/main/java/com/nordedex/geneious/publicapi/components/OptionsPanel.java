package com.nordedex.geneious.publicapi.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Panel which has components added to it with labels on the left of each component.
 * <br>
 * <br>
 * For most panels, the easiest way to add components and labels is to call {@link #addComponentWithLabel(String, javax.swing.JComponent, boolean)}
 *
 * @see #addComponentWithLabel(String, javax.swing.JComponent, boolean)
 */
public class OptionsPanel extends JPanel {
    /**
     * One constraints object is shared by every add method and changed field by field.
     * GridBagLayout copies it on add. Each method must set every field it relies on, and anchor
     * and weighty are reset afterwards because later rows assume their defaults.
     */
    private GridBagConstraints constraints = new GridBagConstraints();

    /**
     * Spacing in pixels above and below each row, applied to rows added after it is set.
     */
    private static int NORMAL_VERTICAL_SPACING = 2;
    private int verticalSpacingAbove = NORMAL_VERTICAL_SPACING;
    private int verticalSpacingBelow = NORMAL_VERTICAL_SPACING;
    private JPanel panel = new JPanel();
    /**
     * With the default, the left spacer weight is 1.5 - 0.6 = 0.9 and the component weight is 1.
     * Spare width then splits 36%/40%/24%. Uncentered gives 1.5/1/0, or 60%/40%/0%.
     */
    private static final double DEFAULT_RIGHT_SPACING_WEIGHT = 0.6;
    private double rightSpacingWeight = DEFAULT_RIGHT_SPACING_WEIGHT;
    private static final double LABEL_WEIGHT = 0;
    private int labelAnchor = GridBagConstraints.EAST;
    private int componentAnchor = GridBagConstraints.WEST;

    /**
     * Open bordered groups form a chain through subPanel. Every add method delegates to the end of
     * the chain.
     */
    private OptionsPanel subPanel;

    /**
     * Flag to indicate if this panel drops its horizontal margins and left spacing
     */
    private boolean horizontallyCompact;

    /**
     * Construct an options panel that scrolls and whose contents are centered
     */
    public OptionsPanel() {
        this(true, true);
    }


    /**
     * Construct an options panel
     *
     * @param scrollable   Whether this panel should scroll if its contents won't fit.
     * @param centerLayout Whether this panels contents should be centered horizontally.
     */
    public OptionsPanel(boolean scrollable, boolean centerLayout) {
        setCenterLayout(centerLayout);
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        setOpaque(false);
        setLayout(new BorderLayout());
        if (scrollable) {
            JScrollPane scroller = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    // Horizontal scrolling is off, so 25 extra pixels of width leave room for the
                    // vertical scroll bar without squeezing the contents.
                    return new Dimension(d.width + 25, d.height);
                }
            };
            // Scrolls 15 pixels per unit step.
            scroller.getVerticalScrollBar().setUnitIncrement(15);
            scroller.setBorder(null);
            scroller.setOpaque(false);
            scroller.getViewport().setOpaque(false);
            this.add(scroller, BorderLayout.CENTER);
        } else {
            add(panel, BorderLayout.CENTER);
        }
        // Rows get no vertical weight, so spare height goes only to spanning components or gaps
        // given a weighty.
        constraints.weighty = 0;
    }

    @Deprecated
    public void setVerticalSpacing(int spacing) {
        // Only changes the spacing below rows; the spacing above is left as it was.
        verticalSpacingBelow = spacing;
    }

    /**
     * Sets the space above and below each row.
     *
     * @param spacingAbove the new spacing above
     * @param spacingBelow the new spacing below
     */
    public void setVerticalSpacing(int spacingAbove, int spacingBelow) {
        verticalSpacingAbove = spacingAbove;
        verticalSpacingBelow = spacingBelow;
    }

    /**
     * Sets whether components placed in this options panel should be horizontally centered.
     *
     * @param center whether the panels components should be centered
     */
    private void setCenterLayout(boolean center) {
        rightSpacingWeight = center ? DEFAULT_RIGHT_SPACING_WEIGHT : 0;
    }

    /**
     * Adds a component to the Options Panel without a label.
     */
    public void addComponent(JComponent comp, boolean fill) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addComponent(comp, fill);
            return;
        }

        // The placeholder takes the label column and copies the component's visibility, so a
        // hidden component collapses the whole row.
        GPanel dummy = new GPanel();
        dummy.setVisible(comp.isVisible());
        addTwoComponents(dummy, comp, true, fill);
    }

    /**
     * Adds a label and and a component to the OptionsPanel, such that the component is on the right hand side of the
     * panel.  If you just want a component and don't want a label then use {@link #addComponent(javax.swing.JComponent, boolean)}
     *
     * @param label      The text to place in a JLabel
     * @param rightComp  The component to place on the right hand side of the OptionsPanel on the same line
     * @param fillHeight Whether the component should fill the available width
     * @return JLabel which has been created for the specified text
     */
    public JLabel addComponentWithLabel(String label, JComponent rightComp, boolean fillHeight) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            return sub.addComponentWithLabel(label, rightComp, fillHeight);
        }

        JLabel leftComp = new JLabel(label);
        addComponentWithLabel(leftComp, rightComp, fillHeight);
        return leftComp;
    }

    /**
     * Adds a label and a component to the OptionsPanel, such that the component is on the right
     * hand side of the panel.
     *
     * @param leftComp   The component to place on the left hand side of the panel.
     * @param rightComp  The component to place on the right hand side of the panel, on the same line as the label
     * @param fillHeight Whether the component should fill the available width
     */
    public void addComponentWithLabel(JLabel leftComp, JComponent rightComp, boolean fillHeight) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addComponentWithLabel(leftComp, rightComp, fillHeight);
            return;
        }
        // Ties the label to the component for mnemonics and accessibility.
        leftComp.setLabelFor(rightComp);
        addTwoComponents(leftComp, rightComp, false, fillHeight);
    }

    /**
     * Adds a component to the dialog that spans the entire width of the panel.  If you need to anchor the component
     * to the left use {@link #addSpanningComponent(javax.swing.JComponent, boolean, int)}
     *
     * @param comp The component to add
     */
    public void addSpanningComponent(JComponent comp) {
        getCurrentSubPanel().addSpanningComponent(comp, true, GridBagConstraints.WEST);
    }

    /**
     * Adds a spanning component to the options panel
     *
     * @param comp   The component to add
     * @param fill   Whether the component should fill the available space in both directions; otherwise it only
     *               fills vertically
     * @param anchor Specifies how to anchor the component if it is shrunk to fit the available space.  If fill is true
     *               then this has no effect
     */
    public void addSpanningComponent(JComponent comp, boolean fill, int anchor) {
        // LABEL_WEIGHT is 0 here, so the row takes no extra height.
        getCurrentSubPanel().addSpanningComponent(comp, fill, anchor, LABEL_WEIGHT);
    }

    public void addSpanningComponent(JComponent comp, boolean fill, int anchor, double weighty) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addSpanningComponent(comp, fill, anchor, weighty);
            return;
        }        

        // 8-pixel side margins, dropped when this panel is horizontally compact.
        constraints.insets = new Insets(verticalSpacingAbove, horizontallyCompact ? 0 : 8, verticalSpacingBelow, horizontallyCompact ? 0 : 8);
        if (fill) {
            constraints.fill = GridBagConstraints.BOTH;
        } else {
            constraints.fill = GridBagConstraints.VERTICAL;
        }
        constraints.weightx = 1;
        constraints.anchor = anchor;
        constraints.weighty = weighty;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(comp, constraints);
        // Only weighty and anchor are restored. Fill, weightx, gridwidth and insets stay as set,
        // so every add method sets them itself.
        constraints.weighty = LABEL_WEIGHT;
        constraints.anchor = GridBagConstraints.CENTER;
    }

    public void addDivider() {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addDivider();
            return;
        }

        // A 1x1 panel stretched across the row draws a one-pixel line.
        JPanel divider = new JPanel();
        divider.setBackground(RoundedLineBorder.borderColor);
        divider.setPreferredSize(new Dimension(1, 1));
        divider.setMinimumSize(new Dimension(1, 1));

        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(4, 0, 4, 0);
        constraints.anchor = GridBagConstraints.SOUTH;
        JPanel wrapper = new JPanel(new GridBagLayout());
        wrapper.add(divider, constraints);

        // This call overwrites the shared constraints, including insets and anchor, that were used
        // for the wrapper.
        addSpanningComponent(wrapper);

        constraints.anchor = GridBagConstraints.CENTER;
    }

    public JLabel addDividerWithLabel(String label) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            return sub.addDividerWithLabel(label);
        }

        JPanel wrapper = new JPanel(new GridBagLayout());
        wrapper.setOpaque(false);

        JPanel divider = new JPanel();
        divider.setBackground(RoundedLineBorder.borderColor);
        divider.setPreferredSize(new Dimension(1, 1));
        divider.setMinimumSize(new Dimension(1, 1));

        JLabel labelComponent = new JLabel(label);
        labelComponent.setBorder(new EmptyBorder(0, 0, 0, 2));
        labelComponent.setOpaque(false);
        // Black at three times the border alpha: 48 * 3 = 144 out of 255.
        labelComponent.setForeground(new Color(0, 0, 0, RoundedLineBorder.borderColor.getAlpha()*3));

        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.SOUTH;
        wrapper.add(labelComponent, constraints);
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // Lifts the line to mid-label. With only the label in the wrapper, a 16-pixel height gives
        // a bottom inset of 16 / 2 - 1 = 7.
        constraints.insets = new Insets(0, 0, wrapper.getPreferredSize().height / 2 - 1, 0); //shift it up to center it vertically
        wrapper.add(divider, constraints);

        addSpanningComponent(wrapper);

        return labelComponent;
    }

    public void addGap() {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addGap();
            return;
        }

        // An empty transparent row with zero vertical weight.
        JPanel fill = new JPanel();
        fill.setOpaque(false);
        addSpanningComponent(fill);
    }

    public void addWeightedGap(double weight) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addWeightedGap(weight);
            return;
        }

        JPanel fill = new JPanel();
        fill.setOpaque(false);
        // The gap takes a share of spare height in proportion to weight against other weighted
        // rows.
        addSpanningComponent(fill, false, GridBagConstraints.CENTER, weight);
    }

    @Override
    public void removeAll() {
        // While a group is open, only that group's contents are cleared. The group panel and the
        // open chain stay as they are.
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.removeAll();
        } else {
            panel.removeAll();
        }
    }

    /**
     * Don't call this unless you know what you are doing It can mess up the layout.
     */
    public void addTwoComponents(JComponent left, JComponent right, boolean fillLeft, boolean fillRight) {
        OptionsPanel sub = getCurrentSubPanel();
        if (sub != this) {
            sub.addTwoComponents(left, right, fillLeft, fillRight);
            return;
        }

        // A zero-size spacer that absorbs spare width on the left and follows the right
        // component's visibility.
        JPanel dummy = new GPanel();
        dummy.setVisible(right.isVisible());
        dummy.setPreferredSize(new Dimension(0, 0));
        constraints.fill = GridBagConstraints.BOTH;
        // The left and right spacers share the free width so that the label and component columns can be centered.
        constraints.weightx = horizontallyCompact ? 0 : (1.5 - rightSpacingWeight); // Left spacing
        constraints.gridwidth = 1;
        panel.add(dummy, constraints);
        constraints.insets = new Insets(verticalSpacingAbove, horizontallyCompact ? 0 : 13, verticalSpacingBelow, 0);
        constraints.weightx = LABEL_WEIGHT;
        constraints.gridwidth = 1;
        constraints.anchor = labelAnchor;
        constraints.fill = fillLeft ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        panel.add(left, constraints);
        constraints.insets = new Insets(verticalSpacingAbove, horizontallyCompact ? 0 : 5, verticalSpacingBelow, horizontallyCompact ? 0 : 8);
        constraints.weightx = 1;
        constraints.gridwidth = 1;
        constraints.anchor = componentAnchor;
        constraints.fill = fillRight ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        panel.add(right, constraints);
        GPanel dummy2 = new GPanel();
        dummy2.setVisible(right.isVisible());
        dummy2.setPreferredSize(new Dimension(0, 0));
        constraints.fill = GridBagConstraints.BOTH;
        // REMAINDER ends the row, so the next add starts a new one.
        constraints.gridwidth = GridBagConstraints.REMAINDER; // Right spacing
        constraints.weightx = rightSpacingWeight;
        panel.add(dummy2, constraints);
        constraints.anchor = GridBagConstraints.CENTER;
    }

    /**
     * Sets the position of label on each row. The default is EAST
     *
     * @param anchor how to anchor each label. See {@link java.awt.GridBagConstraints#anchor}
     */
    public void setLabelPosition(int anchor) {
        // Affects only the innermost open group and only rows added afterwards.
        getCurrentSubPanel().labelAnchor = anchor;
    }

    /**
     * Sets the position of each component on each row. The default is WEST
     *
     * @param anchor how to anchor each component. See {@link java.awt.GridBagConstraints#anchor}
     */

    public void setComponentPosition(int anchor) {
        // Affects only the innermost open group and only rows added afterwards.
        getCurrentSubPanel().componentAnchor = anchor;
    }

    /**
     * Returns this when no group is open.
     */
    private OptionsPanel getCurrentSubPanel() {
        OptionsPanel ret = this;
        while (ret.subPanel != null) {
            ret = ret.subPanel;
        }
        return ret;
    }

    /**
     * Allows you to group together a set of components.  The components will be added to a sub panel<br>
     * This is useful for making compound options, one for example would look like this:
     * [ ] Enable Feature<br>
     * ________________________<br>
     * | Option 1 | <Field 1>  |<br>
     * | Option 2 | <Field 2>  |<br>
     * <br>
     * This can be done by adding the Enable Feature option check box and the sub options option group.
     *
     * @param title    The name to display at the top of the border if not untitled, can be null
     * @param untitled Set to true to obtain a border with no label attached to it at the top.
     */
    public void beginBorderedGroup(String title, boolean untitled) {
        OptionsPanel sub = getCurrentSubPanel();
        // Groups never scroll on their own, and their rows are centered.
        OptionsPanel p = new OptionsPanel(false, true);
        p.setBorder(new RoundedLineBorder(title, untitled));
        sub.addSpanningComponent(p);
        // Linked only after the add, so the group panel goes into its parent and not into itself.
        sub.subPanel = p;
    }

    /**
     * Allows you to finish the current group.
     *
     * @throws RuntimeException if there are no groups to finish.
     */
    public void endBorderedGroup() {
        // Throws when no group is open.
        if (getCurrentSubPanel() == this) {
            throw new RuntimeException("You are not adding in a sub panel");
        }
        OptionsPanel cur = this;
        // Stops at the parent of the innermost group and unlinks it. Only the innermost group
        // closes; outer groups stay open.
        while (cur.subPanel.subPanel != null) {
            cur = cur.subPanel;
        }
        cur.subPanel = null;
    }

    /**
     * Sets whether this panel drops its horizontal margins and the spacing to the left of the components.
     * @param horizontallyCompact true to make this panel horizontally compact
     */
    public void setHorizontallyCompact(boolean horizontallyCompact) {
        // Applies only to rows added to this panel itself. Rows inside open groups use each
        // group's own setting.
        this.horizontallyCompact = horizontallyCompact;
    }

    /**
     * A rounded border with an optional title.
     */
    public static class RoundedLineBorder implements Border {
        private JLabel label;

        private boolean untitled = true;
        public static final Color borderColor = new Color(0, 0, 0, 48);

        private Insets insets;

        public static final int CORNER_WIDTH = 5;
        private static final int lineGap = 2;

        /**
         * Creates a RoundedLineBorder with an optional label.
         *
         * @param label    the text to be shown in the upper left corner.
         * @param untitled if true then the border is drawn as a full rectangle with no label.
         */
        public RoundedLineBorder(String label, boolean untitled) {
            this.label = new JLabel(label);
            // A null or empty title gets zero size. Otherwise the width gains CORNER_WIDTH: a
            // 60-pixel label becomes 65 wide.
            if (this.label.getText() == null || "".equals(this.label.getText())) {
                this.label.setSize(new Dimension(0, 0));
            } else {
                this.label.setBounds(0, 0, this.label.getPreferredSize().width + CORNER_WIDTH, this.label.getPreferredSize().height);
            }

            this.label.setForeground(new Color(0, 0, 0, RoundedLineBorder.borderColor.getAlpha()*3));
            this.untitled = untitled;
            // The top inset of 20 leaves room for a title. Untitled borders, or a null title, get
            // 0 there; the other sides get 5.
            insets = new Insets(label == null || untitled ? 0 : 20, 5, 5, 5);
        }

        /**
         * Draws horizontal line for the separator between title and the rest of the group.  <br>
         * Note that a more convenient way to do this could be to use the
         * {@link #beginBorderedGroup(String, boolean)} and {@link #endBorderedGroup()} methods of {@link OptionsPanel}.
         *
         * @param parent      the component within which the, label and border will be drawn
         * @param label       the component used to show the title, can be null
         * @param g           the graphics to draw on.
         */
        public static void drawBorderForTopComponent(Component parent, Component label, Graphics g) {
            int parentWidth = parent.getWidth();
            int parentHeight = parent.getHeight();
            // No gap is left beside a check box. Other labels get lineGap pixels on each side.
            int rgap = label instanceof JCheckBox ? 0 : lineGap;
            // With no label the line breaks for only one pixel at the centre.
            int labelStart = label == null ? (parentWidth/2) : (label.getLocation().x - rgap);
            int labelEnd = label == null ? ((parentWidth/2) + 1): (label.getLocation().x + label.getWidth() + rgap);

            g.setColor(borderColor);

            // Lines run through the vertical middle of the parent, starting at x=5 to meet the
            // corner arcs.
            g.drawLine(5, parentHeight / 2, labelStart, parentHeight / 2);
            g.drawLine(labelEnd, parentHeight / 2, parentWidth - 5 - lineGap, parentHeight / 2);
            g.drawLine(0, parentHeight / 2 + 5, 0, parentHeight);
            g.drawLine(parentWidth - 1, parentHeight / 2 + 5, parentWidth - 1, parentHeight);

            // The antialiasing hint is saved and restored so it doesn't carry over to later
            // painting on the same Graphics.
            Object aa = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Corner arcs are 2 * 5 - 1 = 9 pixels across. The left arc covers 90 to 180 degrees
            // and the right arc covers 0 to 90.
            g.drawArc(0, parentHeight / 2, CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 90, 90);
            g.drawArc(parentWidth - CORNER_WIDTH * 2, parentHeight / 2, CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 0, 90);

            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);

        }

        /**
         * Sets the insets of the border.
         * @param insets the new insets
         */
        public RoundedLineBorder setInsets(Insets insets) {
            // Copied so later changes to the caller's Insets don't alter the border.
            this.insets = new Insets(insets.top, insets.left, insets.bottom, insets.right);
            return this;
        }

        /**
         * Returns the text of the label of this border.
         */

        public String getLabel() {
            return label.getText();
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Lines run through the middle of the title: a 16-pixel title gives 8. Untitled
            // borders start at the top edge.
            int halfLabelHeight = untitled ? 0 : label == null ? 5 : label.getPreferredSize().height / 2;

            if (!untitled) {
                // The title is painted 8 + CORNER_WIDTH = 13 pixels in from x, and the translation
                // is undone straight after.
                g.translate(x + 8 + CORNER_WIDTH, y);
                label.paint(g);
                g.translate(-x - 8 - CORNER_WIDTH, -y);
            }
            g.setColor(borderColor);

            Object aa = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if (!untitled) {
                g.drawLine(10 + (int) label.getSize().getWidth(), halfLabelHeight, x + width - CORNER_WIDTH - lineGap, halfLabelHeight);
                g.drawLine(x + CORNER_WIDTH, y + halfLabelHeight, x + CORNER_WIDTH + CORNER_WIDTH - 1, y + halfLabelHeight);
            }

            // When titled, the side lines start below the top corner arcs, halfLabelHeight + 5
            // down.
            g.drawLine(x, y + (untitled ? 0 : halfLabelHeight + CORNER_WIDTH), x, y + height - CORNER_WIDTH - lineGap);
            g.drawLine(x + CORNER_WIDTH, y + height - 1, x + width - CORNER_WIDTH - lineGap, y + height - 1);
            g.drawLine(x + width - 1, y + height - CORNER_WIDTH - lineGap, x + width - 1, y + (untitled ? 0 : halfLabelHeight + CORNER_WIDTH));

            if (!untitled) {
                g.drawArc(x, y + halfLabelHeight, CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 90, 90);
                g.drawArc(x + width - CORNER_WIDTH * 2, y + halfLabelHeight, CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 0, 90);
            }
            g.drawArc(x, y + height - (CORNER_WIDTH * 2), CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 180, 90);
            g.drawArc(x + width - CORNER_WIDTH * 2, y + height - (CORNER_WIDTH * 2), CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 270, 90);

            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);

        }

        public Insets getBorderInsets(Component c) {
            return insets;
        }

        /**
         * Not opaque: the lines are translucent and leave the area around them unpainted.
         */
        public boolean isBorderOpaque() {
            return false;
        }
    }
}
