/*
 * Builds a tinted, rounded panel that labels a spacer as upstream or downstream with its length in
 * base pairs. It also offers a delete button and a dropdown whose menu holds a single edit item.
 * The description sits in the centre, and a vertical box with delete above the dropdown sits on
 * the east side. Both borders share one BorderConfig built from the constants, so the stripe,
 * outline and bar stay on the same side.
 */
package com.nordedex.plugins.cloning.newgibson.swing;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class SpacerComponent extends JPanel {
    /**
     * Translucent colour used both to tint the whole panel in paintComponent and for the bar drawn
     * by RoundedBorder.
     */
    private final Color distinctForeground = new UI.ThemeInvertedColor(0, 0, 0, 50);
    private static final int BRIDGE_WIDTH = 6;
    private static final int BRIDGE_HEIGHT = 40;
    private static final int RADIUS = 10;
    private static final int THICKNESS = 6;
    private final boolean upStream;
    private final int sequence;

    public SpacerComponent(boolean upStream, int sequenceLength, AbstractAction deleteAction, AbstractAction editAction) {
        // Non-opaque, so the panel's UI skips its own background fill and the tint in
        // paintComponent is the only fill.
        setOpaque(false);
        sequence = sequenceLength;
        this.upStream = upStream;
        setLayout(new BorderLayout());
        // The description reads upStream and sequence, so both fields must be set before this
        // call.
        add(getLabel(getDescriptionForSpacer()), BorderLayout.CENTER);
        add(getButtonPanel(deleteAction, editAction), BorderLayout.EAST);
        BorderConfig config = new BorderConfig(upStream, distinctForeground, BRIDGE_WIDTH, BRIDGE_HEIGHT, RADIUS, THICKNESS);
        // The outer EdgeStripeBorder takes the bridge-width column on one side, and RoundedBorder
        // is drawn inside it with its thickness inset on every side.
        setBorder(BorderFactory.createCompoundBorder(
                new EdgeStripeBorder(config),
                new RoundedBorder(config)
        ));
    }

    private JComponent getButtonPanel(AbstractAction deleteAction, AbstractAction editAction) {
        Box box = Box.createVerticalBox();
        box.setOpaque(false);
        GButton deleteButton = getDeleteButton(deleteAction);
        // The 16-pixel top padding pushes the delete icon down within the box.
        deleteButton.setBorder(
                new EmptyBorder(16, 2, 0, 4)
        );

        box.add(deleteButton);
        box.add(getDropdown(editAction));
        return box;
    }

    private GButton getDeleteButton(AbstractAction deleteAction) {
        GButton deleteButton = new GButton(deleteAction);
        deleteButton.setOpaque(false);
        deleteButton.setContentAreaFilled(false);
        deleteButton.setBorderPainted(false);
        Icons icons = StandardIcons.smallClose.getIcons();
        Icons icons1 = StandardIcons.smallCloseRollover.getIcons();
        // These checks only run with assertions enabled; without them, a null icon set fails with
        // a NullPointerException at the getIcon16 calls below.
        assert icons != null;
        assert icons1 != null;
        assert icons.getIcon16() != null;
        assert icons1.getIcon16() != null;
        deleteButton.setIcon(icons.getIcon16());
        deleteButton.setRolloverIcon(icons1.getIcon16());
        deleteButton.setPressedIcon(icons1.getIcon16());
        return deleteButton;
    }

    @Nonnull
    private GButton getDropdown(AbstractAction editAction) {
        // Created once and reused by every popup built on click.
        GMenuItem edit = new GMenuItem(editAction);
        GButton dropdown = new GButton();
        dropdown.setAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                JPopupMenu menu = new JPopupMenu();
                menu.add(edit);
                // Builds a new popup on each click and shows it directly below the dropdown,
                // aligned with its left edge.
                menu.show(dropdown, 0, dropdown.getHeight());
            }
        });
        dropdown.setPreferredSize(new Dimension(24, 16));
        dropdown.setOpaque(false);
        dropdown.setContentAreaFilled(false);
        dropdown.setBorderPainted(false);
        dropdown.setIcon(StandardIcons.downPointer.getIcons().getIcon16());
        return dropdown;
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Fills the full bounds with the translucent tint before super paints; Swing then paints
        // the border and children on top.
        g.setColor(distinctForeground);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }

    public JLabel getLabel(String description) {
        JLabel label = new JLabel(description) {
            @Override
            public Dimension getPreferredSize() {
                Dimension defaultSize = new Dimension(200, 80);
                Dimension guiPreferredSize = super.getPreferredSize();
                // Each dimension is capped separately at 200 by 80. For example, text wanting 260
                // by 30 gets 200 by 30.
                final int width = Math.min(defaultSize.width, guiPreferredSize.width);
                final int height = Math.min(defaultSize.height, guiPreferredSize.height);
                return new Dimension(width, height);
            }
        };
        label.setBorder(new EmptyBorder(0, 8, 0, 8));
        label.setForeground(new UI.ThemeInvertedColor(Color.BLACK));
        return label;
    }

    @Nonnull
    private String getDescriptionForSpacer() {
        // The count uses the default locale's digit grouping, so 12345 shows as 12,345 bp in an
        // English locale.
        return "<html><center><span style=\"white-space:nowrap; font-size:90%;\">"
                + (upStream ? "Upstream" : "Downstream") + "</span>" +
                "<br/> <span style=\"font-size:80%\">bases<br/></span>" +
                "<span style=\"font-size:80%;margin-top:0.5em;\">" + String.format("%,d bp", sequence) + "</span>" +
                "</center></html>";
    }
}
