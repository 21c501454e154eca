/*
 * Draws a two-half toggle with an invalid mark on the left half and a valid mark on the right
 * half, and reports presses to one registered listener. A press only asks the listener for a new
 * state and does not change what is drawn. The owner must call setValid, setInvalid or setBlank to
 * update the stored state and icons and to trigger a repaint. The press handler calls the listener
 * without a null check, so addStateChangeListener must be called before the first press. Pressing
 * the half that is already selected requests Unknown, which clears the choice.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;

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
    /**
     * Line width in pixels of the dashed stroke used for every outline.
     */
    private final int BORDER_WIDTH = 2;
    /**
     * White icon variants are shown on the filled, selected half and plain ones on the unfilled
     * half; the four are loaded once per instance.
     */
    private final Icon validIconDeselected = IconUtilities.getIcons("check24.png").getIcon24();
    private final Icon invalidIconDeselected = IconUtilities.getIcons("xmark24.png").getIcon24();
    private final Icon validIconSelected = IconUtilities.getIcons("check_white24.png").getIcon24();
    private final Icon invalidIconSelected = IconUtilities.getIcons("xmark_white24.png").getIcon24();
    private Icon validIcon = validIconDeselected;
    private Icon invalidIcon = invalidIconDeselected;
    /**
     * Current state, which picks the fill and outline shape in paintComponent and decides which
     * state a press requests.
     */
    private CloningValidationStatistics.ValidState state = CloningValidationStatistics.ValidState.Unknown;
    /**
     * Preferred width, and also the fixed hit-test split at WIDTH / 2 = 35, whatever width the
     * panel is actually laid out at.
     */
    private final int WIDTH = 70;
    /**
     * Only one listener is kept; it receives the requested state.
     */
    private Consumer<CloningValidationStatistics.ValidState> stateChangeListener;
    /**
     * Rounded-cap, 2-pixel dashed stroke; a one-element dash array means 3 pixels drawn and then 3
     * skipped.
     */
    private final Stroke stroke = new BasicStroke( BORDER_WIDTH, BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_BEVEL, 1.5f, new float[] {3}, 0 );

    ValidButtonPanel(Color background) {
        setBackground(background);
        setForeground(CloningValidationTheme.getForegroundColor());
        setPreferredSize(new Dimension(WIDTH, 24));
        setOpaque(false);
        setBorder(null);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                // Presses right of x = 35 toggle Valid, and others toggle Invalid: for example, x
                // = 50 while Valid requests Unknown, and x = 10 while Valid requests Invalid.
                if (e.getX() > WIDTH / 2) {
                    stateChangeListener.accept(state == CloningValidationStatistics.ValidState.Valid ? CloningValidationStatistics.ValidState.Unknown : CloningValidationStatistics.ValidState.Valid);
                } else {
                    stateChangeListener.accept(state == CloningValidationStatistics.ValidState.Invalid ? CloningValidationStatistics.ValidState.Unknown : CloningValidationStatistics.ValidState.Invalid);
                }
            }
        });
    }

    /**
     * Selected half gets the white icon and the other half gets the plain one, so the icons always
     * match the fill drawn for the state.
     */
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
    /**
     * Replaces any earlier listener rather than adding to it.
     */
    void addStateChangeListener(Consumer<CloningValidationStatistics.ValidState> runnable) {
        stateChangeListener = runnable;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Icons are centred on the quarter points: at width 70, centre is 35, so the valid icon's
        // left edge is 35 + 17 - 12 = 40 and the invalid one's is 35 - 17 - 12 = 6 for 24-pixel
        // icons.
        int centre = getWidth() / 2;
        int middle = getHeight() / 2;
        int yesIconHorizontalCentre = centre + centre / 2 - validIcon.getIconWidth() / 2;
        int noIconHorizontalCentre = centre - centre / 2 - invalidIcon.getIconWidth() / 2;
        // Both icons share this top, taken from the valid icon's height.
        int iconTop = middle - validIcon.getIconHeight() / 2;
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Last pixel row and column, so that the open outlines drawn for a selected state sit
        // inside the component.
        int b = getHeight() - 1;
        int r = getWidth() - 1;
        switch (state) {
            case Invalid:
                g2d.setColor(CloningValidationTheme.getInvalidColor());
                // Fills the left half with rounded corners of arc 10, then dashes only the right
                // half's three outer sides, leaving its centre edge open against the fill.
                g2d.fillRoundRect(0, 0, getWidth() / 2, getHeight(), 10, 10);
                g2d.setStroke(stroke);
                g2d.setColor(CloningValidationTheme.getDashedLineColor());
                Path2D path = new Path2D.Double();
                path.moveTo(centre, b);
                path.lineTo(r, b);
                path.lineTo(r, 0);
                path.lineTo(centre, 0);
                g2d.draw(path);
                break;
            case Valid:
                g2d.setColor(CloningValidationTheme.getValidColor());
                // Mirror of the Invalid case: the right half is filled and the left half's outer
                // three sides are dashed.
                g2d.fillRoundRect(centre, 0, getWidth() / 2, getHeight(), 10, 10);
                g2d.setStroke(stroke);
                g2d.setColor(CloningValidationTheme.getDashedLineColor());
                path = new Path2D.Double();
                path.moveTo(centre, 0);
                path.lineTo(0, 0);
                path.lineTo(0, b);
                path.lineTo(centre, b);
                g2d.draw(path);
                break;
            case Unknown:
                // With nothing selected, the whole box is dashed and split by a dashed line at the
                // centre.
                g2d.setStroke(stroke);
                g2d.setColor(CloningValidationTheme.getDashedLineColor());
                g2d.draw(new Rectangle(0, 0, getWidth(), getHeight()));
                g2d.draw(new Line2D.Double(centre, 0, centre, getHeight()));
        }
        // Icons are painted after the fills so they sit on top of them.
        invalidIcon.paintIcon(this, g, noIconHorizontalCentre, iconTop);
        validIcon.paintIcon(this, g, yesIconHorizontalCentre, iconTop);
    }

}
