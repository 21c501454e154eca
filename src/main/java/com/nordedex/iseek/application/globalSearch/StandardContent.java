/*
 * Builds the body of a global search cell: an icon on the left and, beside it, a title row above
 * an optional grey description in a slightly smaller font. The constructor picks and places every
 * part once, and the setters then restyle that fixed layout by tinting the icon, recolouring the
 * title, greying out the parts with a tool tip, or adding a component to the title row. The chosen
 * icon is kept, so each tint is painted from the untinted picture.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The usual content of a global search cell: an icon, a title (with optional tagline next to it)
 * and a description below.
 */
class StandardContent extends JPanel {
    private final JLabel iconLabel = new JLabel();
    private final JLabel titleLabel;
    private final JLabel descriptionLabel;
    private final JPanel titleRow = new JPanel(new BorderLayout(6, 0));
    private final Icon icon;

    StandardContent(String title, String description, Icons icons) {
        super(new BorderLayout(6, 0));
        setOpaque(false);
        // Prefers the 24-pixel icon and falls back to the 16-pixel one; with no Icons there is no
        // icon, and tinting does nothing.
        icon = icons == null ? null : (icons.getIcon24() != null ? icons.getIcon24() : icons.getIcon16());
        iconLabel.setIcon(icon);
        titleLabel = new JLabel(title);
        descriptionLabel = new JLabel(description);
        descriptionLabel.setForeground(Color.gray);
        // One point smaller than the label's default font.
        descriptionLabel.setFont(descriptionLabel.getFont().deriveFont(descriptionLabel.getFont().getSize2D() - 1f));
        titleRow.setOpaque(false);
        titleRow.add(titleLabel, BorderLayout.WEST);
        JPanel text = new JPanel(new BorderLayout());
        text.setOpaque(false);
        text.add(titleRow, BorderLayout.NORTH);
        // A null or empty description is not added, so it takes no height; the label still exists
        // for setCellEnabled.
        if (description != null && !description.isEmpty()) {
            text.add(descriptionLabel, BorderLayout.SOUTH);
        }
        add(iconLabel, BorderLayout.WEST);
        add(text, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
    }

    /**
     * Draws the icon in a single colour (keeping its transparency).
     */
    void setIconTintColor(Color color) {
        // A BufferedImage cannot be created with zero width or height.
        if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(iconLabel, g, 0, 0);
        // SrcAtop paints the colour only over pixels the icon already covers, keeping their alpha,
        // so the shape stays and transparent areas stay clear.
        g.setComposite(AlphaComposite.SrcAtop);
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        iconLabel.setIcon(new ImageIcon(image));
    }

    void setTitleColor(Color color) {
        titleLabel.setForeground(color);
    }

    /**
     * Shows the content greyed out, with the reason as a tool tip, when it cannot be used.
     */
    void setCellEnabled(boolean enabled, String disabledReason) {
        titleLabel.setEnabled(enabled);
        descriptionLabel.setEnabled(enabled);
        iconLabel.setEnabled(enabled);
        // A null tool tip removes it again when the content is enabled.
        setToolTipText(enabled ? null : disabledReason);
    }

    /**
     * Shows extra content right of the title.
     */
    void setTitleTaglineContent(JComponent tagline) {
        titleRow.add(tagline, BorderLayout.CENTER);
        // Needed because the tagline is added after the layout was built.
        revalidate();
    }
}
