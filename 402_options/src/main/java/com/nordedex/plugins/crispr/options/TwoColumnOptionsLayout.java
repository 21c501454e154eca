/*
 * Builds a GridBagLayout panel from rows added in order, each either a label and value pair in two
 * columns or one component spanning both. Each pair cell is wrapped in a Cell whose preferred
 * width is one shared column width. That width grows as cells are added and is copied into every
 * Cell by buildPanel, so buildPanel must run after the last row is added. The panel never reports
 * a width below two columns plus the widest margins and gaps.
 */
package com.nordedex.plugins.crispr.options;

import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Left/right layout for labels and component pairs.
 */
class TwoColumnOptionsLayout {
    private static final Insets defaultMargin = new Insets(4, 8, 4, 8);
    private static final int defaultGap = 4;

    private final List<Cell> cells = new ArrayList<>();
    /**
     * Example: with a column width of 100, left and right margins of 8 and a gap of 4, the width
     * is at least 2*100 + 8 + 8 + 2*4 = 224. The minimum equals the preferred size, so GridBag
     * cannot shrink it.
     */
    private final JPanel panel = new GPanel(new GridBagLayout()) {
        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            return new Dimension(
                    Math.max(size.width, 2 * columnWidth + marginWidth),
                    size.height);
        }
        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }
    };
    private Insets margin = defaultMargin;
    private int gap = defaultGap;
    private int marginWidth = 0;
    private int columnWidth = 0;
    private int nextRow = 0;

    /**
     * Only raises the width; a value below the current width has no effect.
     */
    TwoColumnOptionsLayout setColumnWidth(int width) {
        columnWidth = Math.max(columnWidth, width);
        return this;
    }

    /**
     * Applies only to rows added afterwards; marginWidth keeps the largest value it has seen.
     */
    TwoColumnOptionsLayout setSpacing(Insets margin, int gap) {
        this.margin = margin;
        this.gap = gap;
        return this;
    }

    TwoColumnOptionsLayout addPair(JComponent labelComponent, JComponent valueComponent) {
        return addPairIndented(labelComponent, valueComponent, 0);
    }

    /**
     * The label gets the gap on its right and the value gets it on its left, so the columns sit
     * 2*gap apart. valueMinWidth sets a floor both for the value's width and for the shared column
     * width.
     */
    TwoColumnOptionsLayout addPairIndented(JComponent labelComponent, JComponent valueComponent, int valueMinWidth) {
        int row = nextRow++;
        marginWidth = Math.max(marginWidth, margin.left + margin.right + 2 * gap);

        addCell(labelComponent, 0, row, new Insets(margin.top, margin.left, margin.bottom, gap), true, 0);
        addCell(valueComponent, 1, row, new Insets(margin.top, gap, margin.bottom, margin.right), false, valueMinWidth);
        return this;
    }

    /**
     * Full rows are not wrapped in a Cell and do not change the column width.
     */
    TwoColumnOptionsLayout addFullRow(JComponent component) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = nextRow++;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = margin;
        panel.add(component, constraints);
        return this;
    }

    /**
     * Every call returns the same panel.
     */
    JPanel buildPanel() {
        // Align all items to the column width as determined from everything added.
        cells.forEach(x -> x.columnWidth = columnWidth);
        return panel;
    }

    private void addCell(JComponent component, int x, int y, Insets insets, boolean rightAligned, int columnMinimum) {
        if (component instanceof AbstractButton) {
            // Margins interfere with desired layout (alignment, tightness).
            AbstractButton button = (AbstractButton) component;
            // Label buttons lose their right margin and value buttons their left, so each sits
            // flush against the gap between the columns.
            Insets m = button.getMargin();
            button.setMargin(rightAligned ?
                    new Insets(m.top, m.left, m.bottom, 0) :
                    new Insets(m.top, 0, m.bottom, m.right));
        }

        // The shared column width grows to fit the widest content or minimum seen so far.
        columnWidth = Math.max(columnWidth, Math.max(columnMinimum, component.getPreferredSize().width));
        Cell cell = new Cell(component, rightAligned, columnMinimum);
        cells.add(cell);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = y;
        constraints.gridx = x;
        constraints.gridwidth = 1;
        // Equal weights split any extra width evenly between the two columns.
        constraints.weightx = 0.5;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = rightAligned ? GridBagConstraints.EAST : GridBagConstraints.WEST;
        constraints.insets = insets;
        panel.add(cell, constraints);
    }

    /**
     * The returned cell has a fixed width and is not tied to any layout instance.
     */
    static JComponent wrapInColumn(JComponent component, int width) {
        Cell result = new Cell(component, false, 0);
        result.columnWidth = width;
        return result;
    }

    /**
     * The panel's visibility follows another component, so hiding that component also removes this
     * panel from its parent's layout.
     */
    static JPanel createVisibilityPanel(LayoutManager layout, JComponent visibilityWatch) {
        return new GPanel(layout) {
            @Override public boolean isVisible() {
                return visibilityWatch.isVisible();
            }
        };
    }

    private static final class Cell extends GPanel {
        private final JComponent content;
        private final boolean rightAligned;
        private final int minContentWidth;
        private int columnWidth;

        Cell(JComponent content, boolean rightAligned, int minContentWidth) {
            // There is no layout manager because doLayout places the single child itself.
            super(null);
            this.content = content;
            this.rightAligned = rightAligned;
            this.minContentWidth = minContentWidth;
            add(content);
        }

        @Override
        public Dimension getPreferredSize() {
            // Until buildPanel runs, columnWidth is 0, so the preferred width is 0.
            return new Dimension(columnWidth, content.getPreferredSize().height);
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public boolean isVisible() {
            // Pretend to be invisible if a sub-container is hidden.
            // With JPanel, a parent container ignores a collapsed child, sizing itself as if it were absent.
            return content.isVisible();
        }

        @Override
        public void doLayout() {
            // Content takes its preferred (or minimum) width, limited to the cell's width,
            // and sits against the cell's right or left edge.
            int width = Math.min(getWidth(), Math.max(minContentWidth, content.getPreferredSize().width));
            // Example: in a cell 150 wide, content with a preferred width of 90 and no minimum
            // gets width 90 and, if right-aligned, x = 60.
            int x = rightAligned ? getWidth() - width : 0;
            content.setBounds(x, 0, width, getHeight());
        }
    }
}
