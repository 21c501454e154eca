/*
 * Lays out rows of options in a GridBagLayout on an inner panel, optionally wrapped in a scroll
 * pane that only scrolls vertically. A labelled row holds four cells (blank spacer, label,
 * component, blank spacer), while a spanning row fills the whole width; dividers, gaps and
 * bordered groups are spanning rows. Every add method first finds the innermost open bordered
 * group through the subPanel chain and forwards the call there, so rows go into the group until
 * endBorderedGroup closes it. One constraints object is reused for all adds and each method
 * overwrites or resets the fields it needs.
 */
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
 * Lays out a compact panel of options
 *
 */
public class OptionsPanel extends JPanel {
    /**
     * GridBagLayout copies the constraints on each add, so changing this object later never moves
     * earlier rows, but any field a method leaves set carries over into the next add.
     */
    private GridBagConstraints constraints = new GridBagConstraints();
    private static int NORMAL_VERTICAL_SPACING = 2;

    /**
     * Both spacings are read when a row is added, so changing them affects only rows added later.
     */
    private int verticalSpacingAbove = NORMAL_VERTICAL_SPACING;
    private int verticalSpacingBelow = NORMAL_VERTICAL_SPACING;

    /**
     * The grid that holds every row; the outer panel only hosts it, or the scroll pane around it,
     * in its BorderLayout centre.
     */
    private JPanel panel = new JPanel();
    private static final double DEFAULT_RIGHT_SPACING_WEIGHT = 0.6;
    /**
     * The left spacer gets 1.5 minus this weight, so the default gives 0.9 on the left and 0.6 on
     * the right, while 0 gives 1.5 on the left and none on the right.
     */
    private double rightSpacingWeight = DEFAULT_RIGHT_SPACING_WEIGHT;
    /**
     * Zero keeps the label column at its preferred width, so extra width goes to the spacers and
     * the component column.
     */
    private static final double LABEL_WEIGHT = 0.0;
    private int labelAnchor = GridBagConstraints.EAST;
    private int componentAnchor = GridBagConstraints.WEST;

    public OptionsPanel() {
        this(true, true);
    }


    public OptionsPanel(boolean addScrollPane, boolean includeCentralSpacing) {
        // Must run before any row is added, since addTwoComponents reads the spacer weight at add
        // time.
        setCenterLayout(includeCentralSpacing);
        panel.setLayout(new GridBagLayout());
        panel.setOpaque(false);
        setOpaque(false);
        setLayout(new BorderLayout());
        if (addScrollPane) {
            JScrollPane scroll = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER) {
                @Override
                public Dimension getPreferredSize() {
                    Dimension d = super.getPreferredSize();
                    // Adds 25 pixels to the preferred width, leaving room for the vertical scroll
                    // bar, since horizontal scrolling is turned off.
                    return new Dimension(d.width + 25, d.height);
                }
            };
            // Scrolls 15 pixels per arrow or wheel step.
            scroll.getVerticalScrollBar().setUnitIncrement(15);
            scroll.setBorder(null);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            add(scroll, BorderLayout.CENTER);
        } else {
            add(panel, BorderLayout.CENTER);
        }
        // Rows get no extra height by default; only addWeightedGap and the heightWeight overload
        // set a non-zero weighty.
        constraints.weighty = 0.0;
    }

    /**
     * @deprecated use {@link #setVerticalSpacing(int, int)}
     * @param spacing the spacing below the component.
     */
    @Deprecated
    public void setVerticalSpacing(int spacing) {
        // Changes only the spacing below; the spacing above keeps its value.
        verticalSpacingBelow = spacing;
    }

    public void setVerticalSpacing(int above, int below) {
        this.verticalSpacingAbove = above;
        this.verticalSpacingBelow = below;
    }

    private void setCenterLayout(boolean includeCenterLayout) {
        rightSpacingWeight = includeCenterLayout ? DEFAULT_RIGHT_SPACING_WEIGHT : 0;
    }

    /**
     * Add a component to the second column, leaving the first column empty
     * @param c
     * @param fillComponent
     */
    public void addComponent(JComponent c, boolean fillComponent) {
        // When a bordered group is open, the row goes into the innermost group instead of this
        // panel.
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addComponent(c, fillComponent);
            return;
        }

        // Blank filler for the label column; it copies the component's visibility at add time so a
        // hidden row leaves no visible cell.
        GPanel emptyLabel = new GPanel();
        emptyLabel.setVisible(c.isVisible());

        addTwoComponents(emptyLabel, c, true, fillComponent);
    }

    /**
     * Adds a component to the second column, with a label stored in the first column.
     *
     * @param label          The text to put to the label
     * @param componentLeftOf The component that the label change be attached to.  The component will
     *                       be stored in column two.
     * @param fillComponent  If true, the component will fill available horizontal space
     * @return The newly created label.
     * @see #addTwoComponents(javax.swing.JComponent, javax.swing.JComponent, boolean, boolean)
     */
    public JLabel addComponentWithLabel(String label, JComponent componentLeftOf, boolean fillComponent) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            return optionsPanel.addComponentWithLabel(label, componentLeftOf, fillComponent);
        }
        JLabel jLabel = new JLabel(label);
        addComponentWithLabel(jLabel, componentLeftOf, fillComponent);
        return jLabel;
    }

    /**
     * Adds a component to the second column, with a label stored in the first column.
     *
     * @param label          The text to put to the label
     * @param componentLeftOf The component that the label change be attached to.  The component will
     *                       be stored in column two.
     * @param fillComponent  If true, the component will fill available horizontal space
     * @see #addTwoComponents(javax.swing.JComponent, javax.swing.JComponent, boolean, boolean)
     */
    public void addComponentWithLabel(JLabel label, JComponent componentLeftOf, boolean fillComponent) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addComponentWithLabel(label, componentLeftOf, fillComponent);
            return;
        }
        // setLabelFor ties the label to the component for its mnemonic and accessibility.
        label.setLabelFor(componentLeftOf);
        addTwoComponents(label, componentLeftOf, false, fillComponent);
    }

    /**
     * Adds a component that spans the entire width of the dialog
     * @param component
     */
    public void addSpanningComponent(JComponent component) {
        OptionsPanel optionsPanel = this.getCurrentSubPanel();
        // Spans with full fill and a west anchor.
        optionsPanel.addSpanningComponent(component, true, GridBagConstraints.WEST);
    }

    /**
     * Adds a component that spans the entire width of the dialog
     * @param component
     * @param fillComponent	If true, the component will fill available horizontal space.
     * @param spanningComponentAnchor The anchor passed on to GridBagConstraint. Determins where the component will sit if it does not occupy
     * 									the entire row.
     */
    public void addSpanningComponent(JComponent component, boolean fillComponent, int spanningComponentAnchor) {
        // Uses a height weight of 0, so the row takes no extra vertical space.
        getCurrentSubPanel().addSpanningComponent(component, fillComponent, spanningComponentAnchor, 0.0);
    }

    /**
     * Adds a component that spans the entire width of the dialog
     * @param component
     * @param fillComponent	If true, the component will fill available horizontal space.
     * @param spanningComponentAnchor The anchor passed on to GridBagConstraint. Determins where the component will sit if it does not occupy
     * 									the entire row.
     * @param heightWeight The amount of vertical space that the component gets as it resizes
     */
    public void addSpanningComponent(JComponent component, boolean fillComponent, int spanningComponentAnchor, double heightWeight) {
        OptionsPanel optionsPanel = this.getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addSpanningComponent(component, fillComponent, spanningComponentAnchor);
            return;
        }

        // Spanning rows get 8 pixels left and right unless the panel is horizontally compact.
        constraints.insets = new Insets(verticalSpacingAbove, horizontallyCompact ? 0 : 8, verticalSpacingBelow, horizontallyCompact ? 0 : 8);
        if (fillComponent) {
            constraints.fill = GridBagConstraints.BOTH;
        } else {
            // Without fill the component keeps its preferred width but still stretches vertically
            // within the row.
            constraints.fill = GridBagConstraints.VERTICAL;
        }

        constraints.weightx = 1.0;
        constraints.anchor = spanningComponentAnchor;
        constraints.weighty = heightWeight;
        // REMAINDER ends the row, so the next add starts a new one.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(component, constraints);
        // Resets weighty and anchor so later rows don't inherit them; fill, gridwidth and insets
        // are set again by each add method.
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.CENTER;
    }

    public void addDivider() {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addDivider();
            return;
        }
        // A 1×1 panel painted in the border colour, stretched horizontally into a one-pixel line.
        JPanel divider = new JPanel();
        divider.setBackground(RoundedLineBorder.borderColor);
        divider.setPreferredSize(new Dimension(1, 1));
        divider.setMinimumSize(new Dimension(1, 1));
        // These constraints place the line inside its wrapper panel; addSpanningComponent then
        // overwrites most of them for the outer row.
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(4,0,4,0);
        constraints.anchor=GridBagConstraints.SOUTH;
        JPanel ensureCenterPanel = new JPanel(new GridBagLayout());
        ensureCenterPanel.add(divider, constraints);
        // The wrapper, not the bare line, becomes the spanning row, filling the width with a west
        // anchor.
        addSpanningComponent(ensureCenterPanel);
        constraints.anchor = GridBagConstraints.CENTER;
    }

    public JLabel addDividerWithLabel(String label) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            return optionsPanel.addDividerWithLabel(label);
        }
        // This local shadows the grid field: it is a one-row container holding the label and the
        // line.
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        JPanel divider = new JPanel();
        divider.setBackground(RoundedLineBorder.borderColor);
        divider.setPreferredSize(new Dimension(1, 1));
        divider.setMinimumSize(new Dimension(1, 1));
        JLabel dividerLabel = new JLabel(label);
        dividerLabel.setBorder(new EmptyBorder(0,0,0,2));
        dividerLabel.setOpaque(false);
        // The label colour has three times the border alpha (48 gives 144), so borderColor's alpha
        // must stay at most 85 or Color rejects a value above 255.
        dividerLabel.setForeground(new Color(0,0,0, RoundedLineBorder.borderColor.getAlpha()*3));

        // The label cell takes no extra width and sits at the bottom of the row.
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor=GridBagConstraints.EAST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0,0,0,0);
        constraints.anchor=GridBagConstraints.SOUTH;
        panel.add(dividerLabel, constraints);
        constraints.weightx = 1;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // The line is bottom-anchored and lifted by half the row height minus one: with a 16-pixel
        // label the inset is 7, so the line sits at y 8, level with the label's middle.
        constraints.insets = new Insets(0, 0, panel.getPreferredSize().height/2-1,0);
        panel.add(divider, constraints);

        addSpanningComponent(panel);
        return dividerLabel;
    }

    public void addGap() {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addGap();
            return;
        }
        // An empty transparent panel whose preferred size, plus the row insets, makes the gap.
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        addSpanningComponent(gap);
    }

    public void addWeightedGap(double weight) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addWeightedGap(weight);
            return;
        }
        JPanel gap = new JPanel();
        gap.setOpaque(false);
        // The weight sets this gap's share of extra height: gaps weighted 1 and 3 split surplus
        // height about 1 to 3.
        addSpanningComponent(gap, false, GridBagConstraints.CENTER, weight);
    }

    @Override
    public void removeAll() {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.removeAll();
            return;
        }
        // Clears only the innermost open group's rows, or this panel's grid when none is open; the
        // scroll pane stays, and the open-group chain is left unchanged.
        panel.removeAll();
    }

    /**
     *
     * @param component 		Description
     * @param options  			Optional fields.
     * @param expandComponent 	If true, component will expand to fill available horizontal space.
     *
     */
    public void addTwoComponents(JComponent component, JComponent options, boolean expandComponent, boolean expandOptions) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel != this) {
            optionsPanel.addTwoComponents(component, options, expandComponent, expandOptions);
            return;
        }

        /* blank on left */
        {
            JPanel emptyLabel = new GPanel();
            // The left spacer follows the options component's visibility so hidden rows collapse.
            emptyLabel.setVisible(options.isVisible());
            // Zero preferred size means the spacer only takes width handed out by its weight.
            emptyLabel.setPreferredSize(new Dimension(0,0));
            constraints.fill = GridBagConstraints.BOTH;
            // Compact panels give the left spacer no weight; otherwise it is 0.9 with the default
            // right weight of 0.6.
            constraints.weightx = horizontallyCompact ? 0 : 1.5-rightSpacingWeight;
            constraints.gridwidth = 1;
            panel.add(emptyLabel, constraints);
        }

        /* description */
        constraints.insets = new Insets(verticalSpacingAbove, horizontallyCompact ? 0 : 13, verticalSpacingBelow, 0);
        constraints.weightx = LABEL_WEIGHT;
        constraints.gridwidth = 1;
        constraints.anchor = labelAnchor;
        // The label cell stretches across its column only when expandComponent is true; otherwise
        // it keeps its preferred width at labelAnchor.
        constraints.fill = expandComponent ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        panel.add(component, constraints);

        /* options */
        constraints.insets = new Insets(verticalSpacingAbove, horizontallyCompact ? 0 : 5, verticalSpacingBelow, horizontallyCompact ? 0 : 8);
        // With the default weights a row splits extra width 0.9, 0, 1.0 and 0.6 across its four
        // cells.
        constraints.weightx = 1.0 - LABEL_WEIGHT;
        constraints.gridwidth = 1;
        constraints.anchor = componentAnchor;
        constraints.fill = expandOptions ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        panel.add(options, constraints);

        /* blank on right */
        {
            GPanel emptyLabel = new GPanel();
            emptyLabel.setVisible(options.isVisible());
            emptyLabel.setPreferredSize(new Dimension(0, 0));
            constraints.fill = GridBagConstraints.BOTH;
            // The right spacer closes the row.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = rightSpacingWeight;
            panel.add(emptyLabel, constraints);
        }
        // The anchor goes back to centre; label and component anchors come from fields, so they
        // need no reset.
        constraints.anchor = GridBagConstraints.CENTER;
    }

    public void setLabelPosition(int anchor) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        // Sets the anchor only on the innermost open group; after that group ends, the outer
        // panel's own anchors apply again.
        optionsPanel.labelAnchor = anchor;
    }

    public void setComponentPosition(int anchor) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        optionsPanel.componentAnchor = anchor;
    }

    /**
     * Link to the open bordered group inside this panel; null means this panel is the innermost
     * one taking new rows.
     */
    private OptionsPanel subPanel = null;

    private OptionsPanel getCurrentSubPanel() {
        OptionsPanel currentPanel = this;
        while (currentPanel.subPanel != null) {
            currentPanel = currentPanel.subPanel;
        }
        return currentPanel;
    }

    public void beginBorderedGroup(String label, boolean isHidden) {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        // A new group starts with default spacing and is never compact, whatever the outer panel's
        // settings.
        OptionsPanel newSubPanel = new OptionsPanel(false, true);
        newSubPanel.setBorder(new RoundedLineBorder(label, isHidden));
        // The group is added as a row of the current panel before linking, so it lands in the
        // parent; only later adds go inside it.
        optionsPanel.addSpanningComponent(newSubPanel);
        optionsPanel.subPanel = newSubPanel;
    }

    public void endBorderedGroup() {
        OptionsPanel optionsPanel = getCurrentSubPanel();
        if(optionsPanel == this) {
            // Ending a group when none is open is an error.
            throw new RuntimeException("You are not adding in a sub panel");
        }

        // walk thru looking for the second to last subpanel
        optionsPanel = this;
        // Walks to the parent of the innermost group and unlinks it, so groups close in nesting
        // order: after begin A, begin B, end, rows go into A.
        while(optionsPanel.subPanel.subPanel != null) {
            optionsPanel = optionsPanel.subPanel;
        }
        optionsPanel.subPanel = null;
    }

    /**
     * When set, rows get no horizontal insets and the left spacer no weight; it is read at add
     * time and not passed on to groups.
     */
    private boolean horizontallyCompact;

    public void setHorizontallyCompact(boolean horizontallyCompact) {
        this.horizontallyCompact = horizontallyCompact;
    }

    /**
     * Draws a one-pixel outline with rounded corners, optionally with a title on the top edge; a
     * hidden border draws no title and no top edge.
     */
    public static class RoundedLineBorder implements Border {
        private JLabel label;
        private boolean isHidden = true;
        /**
         * Shared by every border, divider and divider label; changing it affects all that paint
         * afterwards.
         */
        public static Color borderColor = new Color(0,0,0,48);
        private Insets insets;

        public RoundedLineBorder(String label, boolean hidden) {
            this.label = new JLabel(label);
            if(this.label.getText() != null && !"".equals(this.label.getText())) {
                // A titled label is made CORNER_WIDTH wider than its text; paintBorder uses that
                // width to start the top line after the title.
                this.label.setBounds(0, 0, this.label.getPreferredSize().width+CORNER_WIDTH, this.label.getPreferredSize().height);
            }  else {
                this.label.setSize(new Dimension(0, 0));
            }
            this.label.setForeground(new Color(0,0,0, borderColor.getAlpha()*3));
            this.isHidden = hidden;
            // The top inset is 20 pixels for a shown title and 0 when hidden or the title is null;
            // the other sides are CORNER_WIDTH.
            insets = new Insets(label == null || hidden ? 0 : 20,CORNER_WIDTH,CORNER_WIDTH,CORNER_WIDTH);
        }

        public static void drawBorderForTopComponent(Component component, Component titleComponent, Graphics g) {
            int width = component.getWidth();
            int height = component.getHeight();
            // A checkbox title gets no gap; any other title gets 2 pixels on each side.
            int midGap = (titleComponent instanceof JCheckBox) ? 0 : 2;

            int middleLeft = titleComponent == null ? width/2 : titleComponent.getLocation().x-midGap;
            // Without a title the gap is one pixel in the middle: a width of 100 ends the left
            // line at 50 and starts the right line at 51.
            int middleRight = titleComponent == null ? width/2+1 : titleComponent.getLocation().x + titleComponent.getWidth() + midGap;

            g.setColor(borderColor);

            //top left
            g.drawLine(5, height/2, middleLeft, height/2);
            //top right
            g.drawLine(middleRight, height/2, width-CORNER_WIDTH-2, height/2);
            //left
            g.drawLine(0, height/2+CORNER_WIDTH, 0, height);
            //right
            g.drawLine(width-1, height/2+CORNER_WIDTH, width-1, height);

            // Antialiasing is turned on only for the arcs and then restored, so the caller's
            // Graphics keeps its setting.
            Object oldHint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Each corner is a quarter circle in a 9-pixel square (2×5−1); 90 to 180 degrees is
            // the top left and 0 to 90 the top right.
            g.drawArc(0, height/2, CORNER_WIDTH*2-1, CORNER_WIDTH*2-1, 90, 90);
            g.drawArc(width-CORNER_WIDTH*2, height/2, CORNER_WIDTH*2-1, CORNER_WIDTH*2-1, 0, 90);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
        }

        public RoundedLineBorder setInsets(Insets insets) {
            // Copies the values so later changes to the caller's Insets don't alter this border;
            // returns this for chaining.
            this.insets = new Insets(insets.top, insets.left, insets.bottom, insets.right);
            return this;
        }

        public String getLabel() {
            return label.getText();
        }

        public void paintBorder(Component component, Graphics g, int x, int y, int width, int height) {
            // A shown title puts the top line at half the label height, 8 for a 16-pixel label, so
            // it runs through the title's middle.
            int topOffset = (isHidden ? 0 : (label == null ? CORNER_WIDTH : label.getPreferredSize().height/2));

            if(!isHidden) {
                // Moves the origin to paint the label 13 pixels in, then moves it back so later
                // lines use the component's coordinates.
                g.translate(x + 8 + CORNER_WIDTH, y);
                label.paint(g);
                g.translate(-x - 8 - CORNER_WIDTH, -y);
            }

            g.setColor(borderColor);
            Object oldHint = ((Graphics2D)g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            if(!isHidden) {
                //top right
                g.drawLine(10 + (int) label.getSize().getWidth(), topOffset, x + width - CORNER_WIDTH - 2, topOffset);
                //top left
                g.drawLine(x + CORNER_WIDTH, y + topOffset, x + CORNER_WIDTH + CORNER_WIDTH - 1, y + topOffset);
            }
            //left
            g.drawLine(x, y + (isHidden ? 0 : topOffset + CORNER_WIDTH), x, y + height - CORNER_WIDTH - 2);
            //bottom
            g.drawLine(x+CORNER_WIDTH, y+height-1, x+width-CORNER_WIDTH-2, y+height-1);
            //right
            g.drawLine(x+width-1, y+height-CORNER_WIDTH-2, x+width-1, y+(isHidden ? 0 : topOffset + CORNER_WIDTH));

            if (!isHidden) {
                g.drawArc(x, y + topOffset, CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 90, 90);
                g.drawArc(x + width - CORNER_WIDTH * 2, y + topOffset, CORNER_WIDTH * 2 - 1, CORNER_WIDTH * 2 - 1, 0, 90);
            }
            // The bottom corners are always drawn, hidden or not.
            g.drawArc(x, y+height-CORNER_WIDTH*2, CORNER_WIDTH*2-1, CORNER_WIDTH*2-1, 180, 90);
            g.drawArc(x+width-CORNER_WIDTH*2, y+height-CORNER_WIDTH*2, CORNER_WIDTH*2-1, CORNER_WIDTH*2-1, 270, 90);

            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
        }

        /**
         * Corner radius in pixels, also used as the side and bottom insets.
         */
        public static final int CORNER_WIDTH = 5;
        public Insets getBorderInsets(Component c) {
            return insets;
        }

        /**
         * Not opaque: the border fills no background, so the parent shows through.
         */
        public boolean isBorderOpaque() {
            return false;
        }
    }

}
