/*
 * Draws a two-part toggle, with the invalid mark in the left half and the valid mark in the right
 * half, and reports each press to a single listener as the state the user asked for. A press does
 * not change the panel itself. Its state changes only through setValid, setInvalid and setBlank,
 * which swap the icons and repaint. paintComponent then fills the chosen half and draws a dashed
 * outline around the other half, or around the whole panel when the state is Unknown.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloningvalidation.results.CloningValidationStatistics.ValidState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Two buttons that control the validation state of a sequence validation result.
 */
class ValidButtonPanel extends JComponent {
    private final int BORDER_WIDTH = 2;

    /**
     * The deselected icons are the plain marks. The selected ones are white versions, shown over
     * the coloured half.
     */
    private final Icon validIconDeselected = IconUtilities.getIcons("check24.png").getIcon24();
    private final Icon invalidIconDeselected = IconUtilities.getIcons("xmark24.png").getIcon24();
    private final Icon validIconSelected = IconUtilities.getIcons("check_white24.png").getIcon24();
    private final Icon invalidIconSelected = IconUtilities.getIcons("xmark_white24.png").getIcon24();

    private Icon validIcon = validIconDeselected;
    private Icon invalidIcon = invalidIconDeselected;
    private CloningValidationStatistics.ValidState state = CloningValidationStatistics.ValidState.Unknown;
    private final int WIDTH = 70;
    /**
     * Only one listener is kept, and addStateChangeListener replaces any earlier one. The press
     * handler calls it without a null check, so a listener must be set before the first press.
     */
    private Consumer<ValidState> stateChangeListener;
    /**
     * A 2-pixel round-capped stroke with the dash array {3}, which gives 3-pixel dashes separated
     * by 3-pixel gaps.
     */
    private final Stroke stroke = new BasicStroke(BORDER_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 1.5f, new float[]{3}, 0);

    ValidButtonPanel(Color background) {
        this.setBackground(background);
        this.setForeground(ValidationColors.getGrayColor());
        this.setPreferredSize(new Dimension(WIDTH, 24));
        setOpaque(false);
        setBorder(null);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                super.mousePressed(mouseEvent);

                // The split uses the fixed WIDTH rather than the current width, so any x above 35
                // counts as the valid half. Pressing the half that is already selected asks for
                // Unknown. For example, a press at x 50 proposes Unknown while the state is Valid,
                // and proposes Valid while it is Invalid or Unknown.
                if (mouseEvent.getX() > WIDTH / 2) {
                    stateChangeListener.accept(state == ValidState.Valid ? ValidState.Unknown : ValidState.Valid);
                } else {
                    stateChangeListener.accept(state == ValidState.Invalid ? ValidState.Unknown : ValidState.Invalid);
                }
            }
        });
    }

    void setValid() {
        this.state = ValidState.Valid;
        validIcon = validIconSelected;
        invalidIcon = invalidIconDeselected;
        this.repaint();
    }

    void setInvalid() {
        this.state = ValidState.Invalid;
        validIcon = validIconDeselected;
        invalidIcon = invalidIconSelected;
        this.repaint();
    }

    void setBlank() {
        this.state = ValidState.Unknown;
        validIcon = validIconDeselected;
        invalidIcon = invalidIconDeselected;
        this.repaint();
    }

    void addStateChangeListener(Consumer<ValidState> runnable) {
        this.stateChangeListener = runnable;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);

        // Each icon is centred in its own half. At 70x24 with 24-pixel icons, halfWidth is 35, so
        // validIconX is 35+17-12=40, invalidIconX is 35-17-12=6, and iconY is 12-12=0.
        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;
        int validIconX = halfWidth + halfWidth / 2 - validIcon.getIconWidth() / 2;
        int invalidIconX = halfWidth - halfWidth / 2 - invalidIcon.getIconWidth() / 2;
        int iconY = halfHeight - validIcon.getIconHeight() / 2;

        Graphics2D g2 = (Graphics2D) graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

        int bottom = getHeight() - 1;
        int right = getWidth() - 1;
        switch (state) {
            case Valid:
                g2.setColor(ValidationColors.getValidGreen());
                // Fills the right half with rounded 10-pixel corners. The dashed path then traces
                // only the top, left and bottom edges of the left half, leaving its centre edge
                // open against the fill.
                g2.fillRoundRect(halfWidth, 0, getWidth() / 2, getHeight(), 10, 10);

                g2.setStroke(stroke);
                g2.setColor(ValidationColors.getMediumShade());
                Path2D path = new Path2D.Double();
                path.moveTo(halfWidth, 0);
                path.lineTo(0, 0);
                path.lineTo(0, bottom);
                path.lineTo(halfWidth, bottom);
                g2.draw(path);

                break;
            case Invalid:
                g2.setColor(ValidationColors.getInvalidRed());
                // This mirrors the Valid case: the left half is filled red, and the open dashed
                // path runs along the bottom, right and top edges of the right half.
                g2.fillRoundRect(0, 0, getWidth() / 2, getHeight(), 10, 10);

                g2.setStroke(stroke);
                g2.setColor(ValidationColors.getMediumShade());
                Path2D path2 = new Path2D.Double();
                path2.moveTo(halfWidth, bottom);
                path2.lineTo(right, bottom);
                path2.lineTo(right, 0);
                path2.lineTo(halfWidth, 0);
                g2.draw(path2);

                break;
            case Unknown:
                g2.setStroke(stroke);
                g2.setColor(ValidationColors.getMediumShade());
                // With no selection, the whole panel is outlined and a dashed centre line splits
                // the two halves.
                g2.draw(new Rectangle(0, 0, getWidth(), getHeight()));
                g2.draw(new Line2D.Double(halfWidth, 0, halfWidth, getHeight()));
                break;
        }

        // The icons are painted last so that they sit on top of the fill and the outline.
        invalidIcon.paintIcon(this, graphics, invalidIconX, iconY);
        validIcon.paintIcon(this, graphics, validIconX, iconY);
    }
}
