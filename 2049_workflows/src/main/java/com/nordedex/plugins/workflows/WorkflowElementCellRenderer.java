/*
 * Draws each row of the workflow table as a framed card with shadowed arrows linking steps, and
 * shows a workflow element as an icon, a title and an optional options summary.
 * getTableCellRendererComponent builds the cell component and attaches a new Border that captures
 * the row, the selection state and the table. That border's paintBorder does all the arrow
 * drawing, asking the shared table model for the highlighted row, the arrow columns and each row's
 * arrow segments. Arrows that cross row boundaries are drawn by every row they pass through, at
 * coordinates outside that row's own bounds, so neighbouring rows together show the whole arrow.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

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
import java.awt.geom.Path2D;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

class WorkflowElementCellRenderer extends DefaultTableCellRenderer {
    /**
     * Card backgrounds for selected and unselected rows. Arrow colours are blended over the same
     * colour, so an arrow matches the card it starts from.
     */
    private static final Color CELL_SELECTION_BACKGROUND = new UI.ThemeInvertedColor(new Color(0x7596d7), UI.General.getCellSelectionBackgroundColor());
    private static final Color CELL_BACKGROUND = new UI.ThemeInvertedColor(UI.General.getPanelContentBackgroundColor(), new Color(50, 55, 65));
    /**
     * Shaft geometry in pixels. The shaft is 2 × 15 = 30 wide and 25 long before any extra height,
     * and the head flares 5 px past the shaft on each side and ends 15 + 5 = 20 px below it.
     */
    int arrowHalfWidth = 15;
    int arrowHeight = 25;
    private WorkflowTableModel tableModel;

    public WorkflowElementCellRenderer(WorkflowTableModel tableModel) {
        super();
        this.tableModel = tableModel;
    }

    /**
     * Builds a seven-point down arrow centred on x, with its shaft top at y. With x = 100, y = 0
     * and no extra height, the shaft spans 85 to 115 down to y = 25, the head corners sit at 80
     * and 120, and the tip is at (100, 45); extraHeight only lengthens the shaft.
     */
    private Shape getArrow(int x, int y, int extraHeight) {
        int drawnArrowHeight = extraHeight + arrowHeight;
        Polygon arrowShape = new Polygon();
        arrowShape.addPoint(x - arrowHalfWidth, y);
        arrowShape.addPoint(x + arrowHalfWidth, y);
        arrowShape.addPoint(x + arrowHalfWidth, y + drawnArrowHeight);
        arrowShape.addPoint(x + arrowHalfWidth + 5, y + drawnArrowHeight);
        arrowShape.addPoint(x, y + drawnArrowHeight + arrowHalfWidth + 5);
        arrowShape.addPoint(x - arrowHalfWidth - 5, y + drawnArrowHeight);
        arrowShape.addPoint(x - arrowHalfWidth, y + drawnArrowHeight);
        return arrowShape;
    }

    /**
     * Trapezoid over the shaft, 1 px narrower than the shaft at the top and widened by extraWidth
     * on each side at the shaft's bottom. drawArrow stacks these with growing extraWidth to fan a
     * soft shadow out from the shaft's sides.
     */
    private Shape getArrowShadowTop(int x, int y, int extraWidth, int extraHeight) {
        int drawnArrowHeight = extraHeight + arrowHeight;
        Path2D shadow = new Path2D.Double();

        shadow.moveTo(x - arrowHalfWidth + 1, y);
        shadow.lineTo(x + arrowHalfWidth - 1, y);
        shadow.lineTo(x + arrowHalfWidth + extraWidth, y + drawnArrowHeight);
        shadow.lineTo(x - arrowHalfWidth - extraWidth, y + drawnArrowHeight);
        shadow.closePath();
        return shadow;
    }

    /**
     * Blends foreground over background by the foreground's alpha and returns an opaque colour.
     * For black at alpha 64 over white, a = 191 and each channel becomes 255 × 191 / 255 = 191;
     * integer division truncates.
     */
    public Color composite(Color background, Color foreground) {
        int ca = foreground.getAlpha();
        int a = 255 - ca;
        return new Color((background.getRed() * a + foreground.getRed() * ca) / 255, (background.getGreen() * a + foreground.getGreen() * ca) / 255, (background.getBlue() * a + foreground.getBlue() * ca) / 255);
    }

    public Component getTableCellRendererComponent(final JTable table,
                                                   Object value, final boolean isSelected, boolean hasFocus, final int row, final int column) {
        // Calling super first lets the default renderer apply the table's selection and focus
        // styling before the label is customised or replaced.
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);


        // A new border is made on each call because it reads this call's row, selection flag and
        // table when it paints.
        Border arrowBorder =
                new Border() {
                    // Paints the offset shadows and the fanned shadow trapezoids first, then the
                    // arrow itself, so that the arrow covers the centre of its shadow.
                    public void drawArrow(Graphics2D g, Color background, Color text, int x, int y, int extraHeight) {

                        for (int i = 0; i < 5; i++) {
                            // Each copy sits 1 px lower than the last, with alpha falling 64, 52,
                            // 40, 28, 16, so the shadow fades below the arrow.
                            g.setColor(new Color(0, 0, 0, 64 - 12 * i));
                            g.fill(getArrow(x, y + i, extraHeight));
                        }

                        for (int i = 0; i < 4; i++) {
                            g.setColor(new Color(0, 0, 0, 64 - 12 * i));
                            g.fill(getArrowShadowTop(x, y, i, extraHeight));
                        }

                        // The gradient ends at y + 15 + 25 + extraHeight + 5, which is exactly the
                        // tip's y, so the second colour is reached at the point.
                        g.setPaint(new GradientPaint(0, y, background, 0, y + arrowHalfWidth + arrowHeight + extraHeight + 5, text));
                        g.fill(getArrow(x, y, extraHeight));
                    }

                    public void paintBorder(java.awt.Component c, Graphics graphics, int x, int y, int width, int height) {
                        boolean isHighlighted = row == tableModel.getHighlightedRow();
                        final int arrowColumnCount = tableModel.getArrowColumnCount();
                        final int rawWidth = width;
                        final int indentWidth = getIndentWidth();
                        // Width of the card part of the cell, excluding the arrow columns; the
                        // row-to-row arrows are centred in it.
                        final int arrowAreaWidth = width - arrowColumnCount * indentWidth;
                        List<List<WorkflowTableModel.ArrowSegment>> arrows = tableModel.getArrowsForRow(row);
                        // Right-hand width reserved for arrow columns the card must not cover,
                        // plus 1 px.
                        int left = getIndentLevel(arrows) * indentWidth + 1;

                        int vert = 1;
                        int padding = 5;
                        int padding2 = 2 * padding;

                        // Frames the card in the panel's dark colour: 5 px strips at the top and
                        // bottom, a 6 px strip on the left, and on the right the reserved area
                        // plus 5 px.
                        graphics.setColor(UI.General.getPanelDarkColor());
                        graphics.fillRect(x, y + height - padding, width, padding);
                        graphics.fillRect(x, y, width, padding);
                        graphics.fillRect(x, y, vert + padding, height);
                        graphics.fillRect(x + width - left - padding, y, left + padding, height);

                        Color highlightColor = new Color(20, 120, 20, 20);
                        // A faint translucent green tint over the card's interior marks the
                        // model's highlighted row.
                        if (isHighlighted) {
                            graphics.setColor(highlightColor);
                            graphics.fillRect(x + vert + padding, y + padding, width - vert - left - 2 * padding, height - 2 * padding);
                        }

                        // From here on, x and width describe the card alone.
                        width -= left + vert;
                        x += vert;

                        Graphics2D g2 = (Graphics2D) graphics;
                        // Each edge gradient runs from alpha 64 at the card's edge to transparent
                        // across the frame strip, so every edge carries a shadow that fades
                        // outward.
                        GradientPaint topGradient = new GradientPaint(x, y + 1 + padding, new Color(0, 0, 0, 64), x, y + 2, new Color(0, 0, 0, 0));
                        g2.setPaint(topGradient);
                        graphics.fillRect(x + padding, y, width - padding2, padding);

                        GradientPaint bottomGradient = new GradientPaint(x, y + height - padding, new Color(0, 0, 0, 64), x, y + height - 1, new Color(0, 0, 0, 0));
                        g2.setPaint(bottomGradient);
                        graphics.fillRect(x + padding, y + height - padding, width - padding2, padding);

                        GradientPaint leftGradient = new GradientPaint(x + 2, y, new Color(0, 0, 0, 0), x + padding, y, new Color(0, 0, 0, 64));
                        g2.setPaint(leftGradient);
                        graphics.fillRect(x + 2, y + 3, padding - 3, height - 3 * 2);

                        GradientPaint rightGradient = new GradientPaint(x + width - padding, y, new Color(0, 0, 0, 64), x + width, y, new Color(0, 0, 0, 0));
                        g2.setPaint(rightGradient);
                        graphics.fillRect(x + width - padding, y + padding, padding - 3, height - padding - 3);

                        g2.setColor(Color.BLACK);

                        boolean selectedAbove = table.getSelectedRow() == row - 1;

                        // On dark themes the arrows are tinted with white, otherwise with black.
                        boolean backgroundIsDark = GuiUtilities.isDarkThemedUI();
                        int backgroundR = backgroundIsDark ? 255 : 0;
                        int backgroundG = backgroundIsDark ? 255 : 0;
                        int backgroundB = backgroundIsDark ? 255 : 0;
                        // Upper part of the arrow to the next row. Its shaft starts 26 px above
                        // this row's bottom and its tip, at height + 19, lies below the row, so
                        // the next row shows the head; the last row never draws one.
                        if (row < table.getRowCount() - 1 && tableModel.hasArrowBelow(row)) {
                            Color background = isSelected ? CELL_SELECTION_BACKGROUND : CELL_BACKGROUND;
                            if (isHighlighted) {
                                background = composite(background, highlightColor);
                            }
                            // Selected rows get a stronger tint (alpha 15 against 5), and the
                            // gradient's end colour adds 20 more alpha of black.
                            int alpha = isSelected ? 15 : 5;

                            Color text = composite(background, new Color(backgroundR, backgroundG, backgroundB, alpha));
                            Color textStroke = composite(background, new Color(0, 0, 0, alpha + 20));
                            drawArrow(g2, text, textStroke, arrowAreaWidth / 2, height - 26, 0);
                        }

                        // The next row's part of the same arrow. It is drawn at y = −26 with
                        // colours taken from the row above, so its 19 px of head meets the shaft
                        // painted there.
                        boolean previousHasArrow = row > 0 && tableModel.hasArrowBelow(row - 1);
                        if (previousHasArrow) {
                            Color background = selectedAbove ? CELL_SELECTION_BACKGROUND : CELL_BACKGROUND;
                            if (tableModel.getHighlightedRow() == row - 1) {
                                background = composite(background, highlightColor);
                            }
                            int alpha = selectedAbove ? 15 : 5;

                            Color text = composite(background, new Color(backgroundR, backgroundG, backgroundB, alpha));
                            Color textStroke = composite(background, new Color(0, 0, 0, alpha + 20));

                            drawArrow(g2, text, textStroke, arrowAreaWidth / 2, -26, 0);
                        }

                        // Each inner list is one arrow column, with index 0 the rightmost; x1 is
                        // that column's centre.
                        for (int i = 0; i < arrows.size(); i++) {
                            List<WorkflowTableModel.ArrowSegment> segments = arrows.get(i);
                            for (WorkflowTableModel.ArrowSegment segment : segments) {
                                int rowHeight = height;
                                int x1 = rawWidth - i * indentWidth - indentWidth / 2;
                                // A segment is drawn from the coordinates of the row depth rows
                                // up. With rowHeight 60, depth 1 and span 1, the start y is 60 −
                                // 26 − 60 = −26 and the shaft is 25 + 60 = 85 px long.
                                int y1 = -segment.depth * rowHeight;
                                int extraHeight = (segment.depth + segment.span) * rowHeight;
                                // A segment with none of the three arrow flags paints nothing.
                                if (!segment.hasTopArrow && !segment.hasLeftArrow && !segment.hasRightArrow) {
                                    continue;
                                }
                                // Colours follow the row the segment starts in. The >= 0 checks
                                // stop a negative selection or highlight value from matching a
                                // computed row index.
                                boolean targetSelected = table.getSelectedRow() >= 0 && table.getSelectedRow() == row - segment.depth;
                                Color background = targetSelected ? CELL_SELECTION_BACKGROUND : CELL_BACKGROUND;
                                if (tableModel.getHighlightedRow() >= 0 && tableModel.getHighlightedRow() == row - segment.depth) {
                                    background = composite(background, highlightColor);
                                }
                                int alpha = targetSelected ? 15 : 5;

                                Color text = composite(background, new Color(backgroundR, backgroundG, backgroundB, alpha));
                                Color textStroke = composite(background, new Color(0, 0, 0, alpha + 20));
                                drawArrow(g2, text, textStroke, x1, rowHeight - 26 + y1, extraHeight - rowHeight);
                            }
                        }
                    }

                    // The insets match the 5 px padding the frame is painted in.
                    public Insets getBorderInsets(Component c) {
                        return new Insets(5, 5, 5, 5);
                    }

                    public boolean isBorderOpaque() {
                        return true;
                    }
                };

        // Strings show as text only and icons as an icon only; a workflow element replaces the
        // label with a composite panel.
        if (c instanceof JLabel) {
            // customize c
            JLabel label = (JLabel) c;
            label.setHorizontalTextPosition(JLabel.LEFT);
            label.setIconTextGap(100);
            if (value instanceof String) {
                label.setIcon(null);
                label.setText((String) value);
            } else if (value instanceof Icon) {
                label.setText("");
                label.setIcon((Icon) value);
            } else if (value instanceof WorkflowElement) {
                WorkflowElement element = (WorkflowElement) value;
                // Lays a translucent vertical sheen over the background, from white to black,
                // stronger when selected (alpha 64 against 16).
                JPanel panel = new JPanel(new BorderLayout()) {
                    @Override
                    protected void paintComponent(Graphics g) {
                        super.paintComponent(g);
                        int b = isSelected ? 64 : 16;
                        ((Graphics2D) g).setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, b), 0, getHeight(), new Color(0, 0, 0, b)));
                        g.fillRect(0, 0, getWidth(), getHeight());
                    }
                };
                JLabel iconLabel = new JLabel(element.getIcons().getIcon24());
                iconLabel.setOpaque(false);
                iconLabel.setBorder(new EmptyBorder(0, 20, 0, 20));
                panel.add(iconLabel, BorderLayout.WEST);

                panel.setBackground(isSelected ? CELL_SELECTION_BACKGROUND : CELL_BACKGROUND);

                String title = element.getName();
                String subTitle = element.getSummary();
                GPanel textHolderPanel = new GPanel(new BorderLayout());
                JLabel titleLabel = new JLabel(title);
                titleLabel.setForeground(isSelected ? new Color(240, 240, 240) : UI.General.getTextColor());
                textHolderPanel.add(titleLabel, BorderLayout.CENTER);


                // The summary appears only when it is non-empty, as small HTML text after
                // "Options: ". Honouring display properties makes the pane use its own font and
                // foreground.
                if (!subTitle.isEmpty()) {
                    textHolderPanel.setBorder(new EmptyBorder(4, 0, 0, 0));
                    JEditorPane subTitleComponent = new JEditorPane();
                    subTitleComponent.setContentType("text/html");
                    subTitleComponent.setText("<html><span style='font-size:9px'>Options: " + subTitle + "</span></html>");
                    subTitleComponent.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
                    subTitleComponent.setBorder(new EmptyBorder(0, 0, 20, 0));
                    subTitleComponent.setOpaque(false);
                    subTitleComponent.setForeground(isSelected ? new Color(220, 220, 220) : Color.GRAY);
                    textHolderPanel.add(subTitleComponent, BorderLayout.SOUTH);
                }
                panel.add(textHolderPanel, BorderLayout.CENTER);

                // The transparent right-hand placeholder is as wide as the arrow columns the card
                // gives up, plus 5 px, so the text stays clear of the arrows the border paints
                // there.
                int indentLevel = getIndentLevel(tableModel.getArrowsForRow(row));
                int indent = indentLevel * getIndentWidth() + 5;
                JPanel indentPlaceholder = new JPanel();
                indentPlaceholder.setPreferredSize(new Dimension(indent, 2));
                indentPlaceholder.setBackground(Color.PINK);
                indentPlaceholder.setOpaque(false);
                panel.add(indentPlaceholder, BorderLayout.EAST);
                c = panel;
            }
            label.setHorizontalAlignment(JLabel.CENTER);
            label.setVerticalAlignment(JLabel.CENTER);
            label.setBorder(arrowBorder);
        }

        if (c instanceof JComponent) {
            ((JComponent) c).setBorder(arrowBorder);
        }
        return c;
    }

    /**
     * Every arrow column is 60 px wide.
     */
    private int getIndentWidth() {
        int arrowColumnCount = tableModel.getArrowColumnCount();
        return 60;
    }

    /**
     * Scans arrow columns from the right and returns the index of the first one with a segment
     * that has a top or left arrow, or the number of columns if there is none. If only column 1 of
     * 3 has a top arrow, the result is 1 and the card gives up 60 px.
     */
    private int getIndentLevel(List<List<WorkflowTableModel.ArrowSegment>> arrows) {
        int endIndent = arrows.size();
        for (int i = 0; i < endIndent; i++) {
            List<WorkflowTableModel.ArrowSegment> segments = arrows.get(i);
            boolean hasArrow = false;
            for (WorkflowTableModel.ArrowSegment segment : segments) {
                if (segment.hasTopArrow || segment.hasLeftArrow) {
                    hasArrow = true;
                    break;
                }
            }
            if (hasArrow) {
                endIndent = i;
                break;
            }
        }
        return endIndent;
    }
}
