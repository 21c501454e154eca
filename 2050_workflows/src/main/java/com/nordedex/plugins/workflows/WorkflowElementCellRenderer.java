/*
 * Renders each row of a workflow table as a framed step, with arrows drawn between rows and in
 * lanes down the right-hand side. For each cell it starts from the default renderer component and
 * swaps in a panel with icon, title and options summary when the value is a WorkflowElement. It
 * then attaches an anonymous Border that does all the painting. That border reads the selected
 * row, the lane count, the insertable rows and each row's arrow lists from the shared
 * WorkflowTableModel. It sizes every arrow from arrowHalfWidth and arrowHeight.
 */
package com.nordedex.plugins.workflows;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

class WorkflowElementCellRenderer extends DefaultTableCellRenderer {

    /**
     * Arrow size in pixels: the shaft is 30 wide, and the head adds 5 on each side and reaches 20
     * below the shaft.
     */
    int arrowHalfWidth = 15;
    int arrowHeight = 25;

    private WorkflowTableModel tableModel;


    public WorkflowElementCellRenderer(WorkflowTableModel tableModel) {
        this.tableModel = tableModel;
    }

    /**
     * With xCenter 100, yBottom 0 and extraHeight 0, the shaft spans x 85 to 115 and y 0 to 25.
     * The head widens to x 80 to 120 at y 25 and ends at a tip at (100, 45). extraHeight only
     * lengthens the shaft.
     */
    private Shape getArrow(int xCenter, int yBottom, final int extraHeight) {
        final int totalHeight = arrowHeight + extraHeight;
        Polygon p = new Polygon();
        p.addPoint(xCenter - arrowHalfWidth, yBottom);
        p.addPoint(xCenter + arrowHalfWidth, yBottom);
        p.addPoint(xCenter + arrowHalfWidth, yBottom + totalHeight);
        p.addPoint(xCenter + arrowHalfWidth + 5, yBottom + totalHeight);
        p.addPoint(xCenter, yBottom + totalHeight + arrowHalfWidth + 5);
        p.addPoint(xCenter - arrowHalfWidth - 5, yBottom + totalHeight);
        p.addPoint(xCenter - arrowHalfWidth, yBottom + totalHeight);
        return p;
    }

    /**
     * A trapezoid along the shaft that is 1 pixel narrower at the top and wider by outsetBottom on
     * each side at the bottom. Drawn at growing outsets, it gives the shaft a soft side shadow.
     */
    private Shape getArrowShadowTop(int xCenter, int yBottom, int outsetBottom, int extraHeight) {
        final int totalHeight = arrowHeight + extraHeight;
        Path2D.Double p = new Path2D.Double();
        p.moveTo(xCenter - arrowHalfWidth + 1, yBottom);
        p.lineTo(xCenter + arrowHalfWidth - 1, yBottom);
        p.lineTo(xCenter + arrowHalfWidth + outsetBottom, yBottom + totalHeight);
        p.lineTo(xCenter - arrowHalfWidth - outsetBottom, yBottom + totalHeight);
        p.closePath();
        return p;
    }

    /**
     * Blends the color with over the color on using with's alpha, and returns an opaque color. For
     * example, black at alpha 64 over white gives (255*191 + 0*64)/255 = 191 for each channel.
     */
    public Color composite(Color on, Color with) {
        int alpha = with.getAlpha();
        int inverseAlpha = 255 - alpha;
        return new Color(
                (on.getRed() * inverseAlpha + with.getRed() * alpha)/255,
                (on.getGreen() * inverseAlpha + with.getGreen() * alpha)/255,
                (on.getBlue() * inverseAlpha + with.getBlue() * alpha)/255
        );
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Border border = new Border() {

            // Draws five shadow copies, each 1 pixel lower, at alpha 64, 52, 40, 28 and 16, then
            // four widening side shadows. Last comes the body, filled with a vertical gradient
            // from the shaft top to the head tip.
            public void drawArrow(Graphics2D g2d, Color colorTop, Color colorBottom, int xCenter, int yBottom, int extraHeight) {
                for(int i=0; i<5; i++) {
                    g2d.setColor(new Color(0, 0, 0, 64 - 12 * i));
                    g2d.fill(getArrow(xCenter, yBottom + i, extraHeight));
                }
                for(int i=0; i<4; i++) {
                    g2d.setColor(new Color(0, 0, 0, 64 - 12 * i));
                    g2d.fill(getArrowShadowTop(xCenter, yBottom, i, extraHeight));
                }

                g2d.setPaint(new GradientPaint(0, yBottom, colorTop, 0, yBottom + arrowHalfWidth + arrowHeight + extraHeight + 5, colorBottom));
                g2d.fill(getArrow(xCenter, yBottom, extraHeight));
            }


            // Uses the row captured from the enclosing call, so each cell's border paints the
            // arrows for its own row.
            public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                boolean selectRow = row == tableModel.getSelectedRow();

                int lanes = tableModel.getMaxArrowLanes();
                int wideWidth = width;
                int laneWidth = getIndentWidth();
                // Right-hand lanes are 60 wide each. Width 800 with 2 lanes leaves 680, so the
                // arrows between rows are centred at x 340.
                int usableWidth = width - (laneWidth * lanes);

                List<List<WorkflowTableModel.ArrowType>> rowArrows = tableModel.getRowArrows(row);

                // Indent level 1 gives 61, which the right strip and the label area reserve so
                // that text stays clear of lane arrows.
                int rightIndent = 1 + getIndentLevel(rowArrows)*laneWidth;

                int leftFurther = 1;
                int labelWidth = 5;
                int labelWidth2 = labelWidth*2;

                // Dark strips 5 pixels deep along the top and bottom, then along both sides, form
                // the frame that the 5-pixel insets leave room for.
                g.setColor(SystemColor.control.darker());
                g.fillRect(x, y + height - 5, width, 5);
                g.fillRect(x, y, width, 5);


                g.fillRect(x, y, leftFurther + labelWidth, height);
                g.fillRect(x + width - rightIndent - labelWidth, y, rightIndent + labelWidth, height);

                Color bar = new Color(20, 120, 20, 20);
                // The translucent green tint fills the inside of the frame only on the row the
                // model reports as selected.
                if(selectRow) {
                    g.setColor(bar);
                    g.fillRect(x + leftFurther + labelWidth, y + 5, width - leftFurther - rightIndent - labelWidth * 2, height - 10);
                }

                // From here on, x and width cover only the area inside the side strips, which the
                // inner shadow gradients use.
                width -= (rightIndent + leftFurther);
                x += leftFurther;

                Graphics2D g2d = (Graphics2D) g;
                g2d.setPaint(new GradientPaint(x, y + 6, new Color(0,0,0,64), x, y + 2, new Color(0,0,0,0)));
                g.fillRect(x + labelWidth, y, width - labelWidth2, 5);

                g2d.setPaint(new GradientPaint(x, y + height - 5, new Color(0,0,0,64), x, y + height - 1, new Color(0,0,0,0)));
                g.fillRect(x + labelWidth, y + height - 5, width - labelWidth2, 5);

                g2d.setPaint(new GradientPaint(x + 2, y, new Color(0,0,0,0), x + labelWidth, y, new Color(0,0,0,64)));
                g.fillRect(x + 2, y + 3, labelWidth - 3, height - 6);

                g2d.setPaint(new GradientPaint(x + width - labelWidth, y, new Color(0,0,0,64), x + width, y, new Color(0,0,0,0)));
                g.fillRect(x + width - labelWidth, y + 5, labelWidth - 3, height - 8);

                g.setColor(Color.black);
                // True when the row above is selected, because the upper half of this row's top
                // arrow belongs to that row's arrow.
                boolean selectBelowArrow = table.getSelectedRow() == row -1;
                // The lower arrow starts 26 pixels above the cell bottom and is cut off at the
                // cell edge. The next row draws the same arrow starting at -26, so the two clipped
                // halves meet as one arrow across the row boundary. Both checks therefore test
                // isInsertable on the upper row of the pair.
                if(row < table.getRowCount() - 1 && tableModel.isInsertable(row)) {
                    Color composite = isSelected ? table.getSelectionBackground() : table.getBackground();
                    if(selectRow) {
                        composite = composite(composite, bar);
                    }
                    int alpha = isSelected ? 15 : 5;
                    drawArrow(g2d, composite(composite, new Color(0,0,0,alpha)), composite(composite, new Color(0,0,0,20 + alpha)), usableWidth/2, height - 26, 0);
                }
                if(row > 0 && tableModel.isInsertable(row - 1)) {
                    Color composite = selectBelowArrow ? table.getSelectionBackground() : table.getBackground();
                    if(tableModel.getSelectedRow() == row -1) {
                        composite = composite(composite, bar);
                    }
                    int alpha = selectBelowArrow ? 15 : 5;
                    drawArrow(g2d, composite(composite, new Color(0,0,0,alpha)), composite(composite, new Color(0,0,0,20 + alpha)), usableWidth/2, -26, 0);
                }


                // Lane 0 is the rightmost. With width 800, lane 1 sits at 800 - 60 - 30 = 710.
                // Each row redraws the whole arrow shifted up by the rows it has already covered,
                // with the shaft stretched across all of its rows, so the clipped pieces line up.
                // The color follows the row where the arrow starts.
                for(int i=0; i < rowArrows.size(); i++) {
                    List<WorkflowTableModel.ArrowType> arrows = rowArrows.get(i);
                    for(WorkflowTableModel.ArrowType arrow : arrows) {
                        int eachRow = height;
                        int xOfArrow = wideWidth - laneWidth * i - laneWidth/2;
                        int yStart = -arrow.rowsFurtherBackItStarts * eachRow;
                        int yEnd = (arrow.rowsFurtherBackItStarts + arrow.rowsFurtherForwardItEnds) * eachRow;
                        if(arrow.hasEnd || arrow.hasStart || arrow.hasMiddle) {
                            boolean select = table.getSelectedRow() >= 0 && table.getSelectedRow() == (row - arrow.rowsFurtherBackItStarts);
                            Color composite = select ? table.getSelectionBackground() : table.getBackground();
                            if(tableModel.getSelectedRow() >= 0 && tableModel.getSelectedRow() == (row - arrow.rowsFurtherBackItStarts)) {
                                composite = composite(composite, bar);
                            }
                            int alpha = select ? 15: 5;
                            drawArrow(g2d, composite(composite, new Color(0,0,0,alpha)), composite(composite, new Color(0,0,0,20 + alpha)), xOfArrow, eachRow - 26 + yStart, yEnd - eachRow);
                        }
                    }
                }
            }

            // Insets of 5 on every side match the depth of the frame strips painted above.
            public Insets getBorderInsets(Component c) {
                return new Insets(5,5,5,5);
            }

            public boolean isBorderOpaque() {
                return true;
            }

        };

        // A String value shows as text and an Icon value shows as an icon. A WorkflowElement value
        // replaces the returned component with a panel, and the border is then set on that panel
        // further down.
        if(component instanceof JLabel) {
            JLabel label = (JLabel) component;
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            label.setIconTextGap(100);
            if(value instanceof String) {
                label.setIcon(null);
                label.setText((String) value);
            }
            else if(value instanceof Icon) {
                label.setText("");
                label.setIcon((Icon)value);
            }
            else if(value instanceof WorkflowElement){
                final WorkflowElement element = (WorkflowElement) value;
                JPanel panel = new JPanel(new BorderLayout()) {
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        // A light-to-dark overlay is painted over the background, stronger at
                        // alpha 64 when the row is selected and 16 otherwise.
                        final int alpha = isSelected ? 64 : 16;
                        ((Graphics2D)g).setPaint(new GradientPaint(0, 0, new Color(255,255,255,alpha), 0, getHeight(), new Color(0,0,0,alpha)));
                        g.fillRect(0, 0, getWidth(), getHeight());
                    }
                };
                JLabel icon = new JLabel(element.getIcon().getIcon24());
                icon.setOpaque(false);
                icon.setBorder(new EmptyBorder(0, 20, 0, 20));
                panel.add(icon, BorderLayout.WEST);
                panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
                String optionsSummary = element.getTitle();
                String options = element.getOptionsSummary();
                // The gray or white options text is added as HTML only when the element gives a
                // non-empty summary; otherwise only the title is shown.
                if(!options.isEmpty()) {
                    optionsSummary = "<html>"+optionsSummary+"<font color='" + (isSelected ? "white" : "gray") + "'>&nbsp;&nbsp;&nbsp;Options: "+options+"</font></html>";
                }
                JLabel label1 = new JLabel(optionsSummary);
                label1.setHorizontalAlignment(SwingConstants.LEFT);
                label1.setVerticalAlignment(SwingConstants.CENTER);
                label1.setOpaque(false);
                label1.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());

                panel.add(label1, BorderLayout.CENTER);
                // The transparent spacer on the east side reserves the same lane width the border
                // keeps clear. Indent level 2 gives 2*60 + 5 = 125 pixels.
                int indentLevel = getIndentLevel(tableModel.getRowArrows(row));
                int indent = indentLevel * getIndentWidth() + 5;
                JPanel spacer = new JPanel();
                spacer.setPreferredSize(new Dimension(indent, 2));
                spacer.setBackground(Color.PINK);
                spacer.setOpaque(false);
                panel.add(spacer, BorderLayout.EAST);
                component = panel;
            }
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setVerticalAlignment(SwingConstants.CENTER);
            label.setBorder(border);
        }

        if(component instanceof JComponent) {
            ((JComponent)component).setBorder(border);
        }
        return component;
    }

    private int getIndentWidth() {
        int lanes = tableModel.getMaxArrowLanes();
        return 60;
    }

    /**
     * Returns the index of the first lane, counted from 0, that holds an arrow with a start or an
     * end. When no lane has one, it returns the lane count. For example, lanes [[middle only],
     * [start]] give 1, and an empty list gives 0.
     */
    private int getIndentLevel(List<List<WorkflowTableModel.ArrowType>> rowArrows) {
        int max = rowArrows.size();
        for(int i=0; i<max; i++) {
            List<WorkflowTableModel.ArrowType> arrowsAtLevel = rowArrows.get(i);
            boolean foundAnchor = false;
            for(WorkflowTableModel.ArrowType arrow : arrowsAtLevel) {
                if(arrow.hasEnd || arrow.hasStart) {
                    max = i;
                    foundAnchor = true;
                    break;
                }
            }
            if(foundAnchor) {
                break;
            }
        }
        return max;
    }
}
