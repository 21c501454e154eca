/*
 * Draws a cloning tag in Swing. When the tag is a CloningSequenceWrapper, the tag's left and right
 * labels are added beside the main panel. A bold "Backbone" banner is painted over backbone tags,
 * sized to leave room for the right-hand component held in additionalRightComponent.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.options.TagComponent;
import com.nordedex.options.TagContext;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CloningTagComponent<Tg extends CloningTag> extends TagComponent<Tg> {

    public CloningTagComponent(Tg tag, TagContext context) {
        super(tag, context);
    }

    /**
     * A small horizontal and a larger vertical label inset, with the label centred against the
     * button panel.
     */
    @Override
    protected int getLabelHorizontalInset() {
        return 2;
    }

    @Override
    protected int getLabelVerticalInset() {
        return 10;
    }

    @Override
    protected boolean shouldCenterLabelAgainstButtonPanel() {
        return true;
    }

    @Override
    protected JComponent createAdditionalLeftComponent() {
        return tag instanceof CloningSequenceWrapper ?
                ((CloningSequenceWrapper<?>) tag).getLeftLabel() : null;
    }

    @Override
    protected JComponent createAdditionalRightComponent() {
        return tag instanceof CloningSequenceWrapper ?
                ((CloningSequenceWrapper<?>) tag).getRightLabel() : null;
    }

    @Override
    protected void paintOnMainPanel(Graphics g, final JPanel mainPanel, Component cursorHover) {
        if (tag.isBackbone()) {
            drawBackboneStringInbackground(g, mainPanel, cursorHover);
        }
    }

    /**
     * The banner spans the component width, minus the right label's width, plus twice the
     * component's x offset. For example, width 300, label width 60 and x 0 give 240, and text 60
     * pixels wide is drawn at x = (240 - 60) / 2 = 90. A right label containing "-" widens the
     * fill by 3 pixels.
     */
    private void drawBackboneStringInbackground(Graphics g, final JPanel p, Component cursorHover) {
        int rightMostCutSiteWidth = 0;
        int spaceForPad = 0;
        JComponent rightComponent = additionalRightComponent;
        if(rightComponent instanceof JLabel) {
            rightMostCutSiteWidth = rightComponent.getWidth();
            if(((JLabel)rightComponent).getText().contains("-")) {
                spaceForPad = 3;
            }
        }
        int width = this.getWidth() - rightMostCutSiteWidth + this.getX()*2;
        GuiUtilities.setAntialiasing(g, true);

        g.setColor(UI.General.getPanelDarkColor());
        g.fillRect(0, 0, width + spaceForPad, p.getHeight());


        g.setColor(UI.General.getTextColor());

        g.setFont(g.getFont().deriveFont(Font.BOLD));
        FontMetrics fm = g.getFontMetrics();
        String label = "Backbone";
        int x = (width - fm.stringWidth(label)) / 2;
        // Placing the baseline one pixel below the ascent keeps the text at the top edge of the
        // panel.
        int y = fm.getAscent() + 1;



        g.drawString(label, x, y);
        // Hover feedback: an immovable tag shows a padlock near the banner's right edge, and a
        // movable one gets a dashed outline of the banner.
        if(cursorHover != null) {
            if(!tag.isMovable()) {
                IconUtilities.getIcons("padlock13.png")
                        .getIcon(13).paintIcon(p, g, width - 4, y);
            }
            else {
                Graphics2D g2 = (Graphics2D)g;
                float[] dashArray = {4};
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5, dashArray, 0));
                g2.setPaint(UI.General.getBorderDarkColor());
                g2.drawRect(0, 0, width + spaceForPad, p.getHeight());
            }
        }

        // Antialiasing is switched back off so later painting with the same Graphics is
        // unaffected.
        GuiUtilities.setAntialiasing(g, false);

    }
}
