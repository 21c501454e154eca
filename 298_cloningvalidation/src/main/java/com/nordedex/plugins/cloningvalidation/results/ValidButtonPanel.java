/*
 * Draws a two-half toggle for a validation verdict, with a cross on the left for invalid and a
 * check on the right for valid. A click reports the requested new state to the single registered
 * listener, choosing Unknown when the clicked half is already chosen. The click does not change
 * the panel itself; the owner must call setValid, setInvalid or setBlank to update the state and
 * icons and trigger a repaint.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloningvalidation.ColorPalette;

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

class ValidButtonPanel extends JComponent {

    private final int BORDER_WIDTH = 2;
    /**
     * Plain icons are used for an unselected half, and white icons are drawn over a filled half.
     */
    private final Icon validIconDeselected = IconUtilities.getIcons("check24.png").getIcon24();
    private final Icon invalidIconDeselected = IconUtilities.getIcons("xmark24.png").getIcon24();
    private final Icon validIconSelected = IconUtilities.getIcons("check_white24.png").getIcon24();
    private final Icon invalidIconSelected = IconUtilities.getIcons("xmark_white24.png").getIcon24();
    private Icon validIcon = validIconDeselected;
    private Icon invalidIcon = invalidIconDeselected;
    private CloningValidationStatistics.ValidState state = CloningValidationStatistics.ValidState.Unknown;
    /**
     * Fixed width used both for the preferred size and for the click split in mousePressed.
     */
    private final int WIDTH = 70;

    ValidButtonPanel(Color background) {
        setBackground(background);
        setForeground(ColorPalette.getMediumGray());
        setPreferredSize(new Dimension(WIDTH, 24));
        setOpaque(false);
        setBorder(null);
        // A listener must be set through addStateChangeListener before the first click, since it
        // is called without a null check.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // The hit test uses WIDTH, not the current width: x above 35 is the valid half and
                // anything else is the invalid half; e.g. clicking the right half while Valid
                // requests Unknown.
                if(e.getX() > WIDTH / 2) {
                    stateChangeListener.accept(state == CloningValidationStatistics.ValidState.Valid ?
                            CloningValidationStatistics.ValidState.Unknown : CloningValidationStatistics.ValidState.Valid);
                } else {
                    stateChangeListener.accept(state == CloningValidationStatistics.ValidState.Invalid ?
                            CloningValidationStatistics.ValidState.Unknown : CloningValidationStatistics.ValidState.Invalid);
                }
            }
        });
    }

    /**
     * Only one listener is kept; a later addStateChangeListener replaces it.
     */
    private Consumer<CloningValidationStatistics.ValidState> stateChangeListener;

    void setValid() {
        state = CloningValidationStatistics.ValidState.Valid;
        validIcon = validIconSelected;
        invalidIcon = invalidIconDeselected;
        repaint();
    }

    void setInvalid() {
        state = CloningValidationStatistics.ValidState.Invalid;
        validIcon = validIconDeselected;
        invalidIcon = invalidIconSelected;
        repaint();
    }

    void setBlank() {
        state = CloningValidationStatistics.ValidState.Unknown;
        validIcon = validIconDeselected;
        invalidIcon = invalidIconDeselected;
        repaint();
    }


    void addStateChangeListener(Consumer<CloningValidationStatistics.ValidState> listener) {
        stateChangeListener = listener;
    }


    /**
     * Dashed outline with three-pixel dashes and gaps, drawn around the unselected half or around
     * the whole panel.
     */
    private final Stroke stroke = new BasicStroke(BORDER_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 1.5f, new float[] {3}, 0f);

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        int halfWidth = getWidth() / 2;
        int halfHeight = getHeight() / 2;

        // Icons are centred on the quarter points; e.g. width 70 and 24-pixel icons give validX 35
        // + 17 - 12 = 40 and invalidX 35 - 17 - 12 = 6.
        int validX = halfWidth + (halfWidth / 2) - (validIcon.getIconWidth() / 2);
        int invalidX = halfWidth - (halfWidth / 2) - (invalidIcon.getIconWidth() / 2);
        int y = halfHeight - (validIcon.getIconHeight() / 2);

        Graphics2D g2d = (Graphics2D)g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Valid fills the right half and dashes the open left half, Invalid mirrors that, and
        // Unknown dashes the whole border plus a middle divider.
        switch (state) {
            case Valid:
                g2d.setColor(ColorPalette.getSuccessColor());
                g2d.fillRoundRect(halfWidth, 0, getWidth() / 2, getHeight(), 10, 10);
                g2d.setStroke(stroke);
                g2d.setColor(ColorPalette.getShadowColor());

                Path2D path = new Path2D.Double();
                path.moveTo(halfWidth, 0);
                path.lineTo(0, 0);
                path.lineTo(0, getHeight() - 1);
                path.lineTo(halfWidth, getHeight() - 1);

                g2d.draw(path);
                break;
            case Invalid:
                g2d.setColor(ColorPalette.getErrorColor());
                g2d.fillRoundRect(0, 0, getWidth() / 2, getHeight(), 10, 10);

                g2d.setStroke(stroke);
                g2d.setColor(ColorPalette.getShadowColor());

                Path2D path2 = new Path2D.Double();
                path2.moveTo(halfWidth, getHeight() - 1);
                path2.lineTo(getWidth() - 1, getHeight() - 1);
                path2.lineTo(getWidth() - 1, 0);
                path2.lineTo(halfWidth, 0);

                g2d.draw(path2);

                break;
            case Unknown:
                g2d.setStroke(stroke);
                g2d.setColor(ColorPalette.getShadowColor());
                g2d.draw(new Rectangle(0, 0, getWidth(), getHeight()));

                g2d.draw(new Line2D.Double(halfWidth, 0, halfWidth, getHeight()));
                break;
        }
        // Icons are painted last so they sit on top of the fill and outline.
        invalidIcon.paintIcon(this, g, invalidX, y);
        validIcon.paintIcon(this, g, validX, y);
    }
}
