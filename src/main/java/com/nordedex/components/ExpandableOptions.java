package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import com.nordedex.geneious.publicapi.components.ZoomPanel;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A column of option sections, each a title that expands or collapses the component below it. The
 * expanded state of each section is remembered in the preferences given. Also holds layout
 * measurements shared by the expandable option panels.
 */
public class ExpandableOptions extends JPanel {

    private static final int DEFAULT_SCROLL_BAR_WIDTH = 15;
    /** Width assumed for the column before it has been laid out. */
    private static final int DEFAULT_WIDTH = 260;

    private final Preferences preferences;

    /**
     * @param preferences where each section's expanded state is kept
     */
    public ExpandableOptions(Preferences preferences) {
        this.preferences = preferences;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    /**
     * @param owner the class whose package preferences keep the expanded states
     */
    public ExpandableOptions(Class owner) {
        this(Preferences.userNodeForPackage(owner));
    }

    /**
     * Adds a section.
     *
     * @param name              key under which the expanded state is stored
     * @param label             the section's title
     * @param component         the section's content
     * @param description       tool tip of the title, or null
     * @param expandedByDefault whether the section starts expanded the first time it is shown
     */
    public void addOption(final String name, String label, final JComponent component, String description, boolean expandedByDefault) {
        final JLabel title = new JLabel();
        title.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        title.setToolTipText(description);
        final String text = label;
        final boolean[] expanded = {preferences.getBoolean(name + ".expanded", expandedByDefault)};
        final Runnable update = () -> {
            title.setText((expanded[0] ? "\u25be " : "\u25b8 ") + text);
            component.setVisible(expanded[0]);
            revalidate();
            repaint();
        };
        title.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                expanded[0] = !expanded[0];
                preferences.putBoolean(name + ".expanded", expanded[0]);
                update.run();
            }
        });
        JPanel section = new JPanel(new BorderLayout());
        section.setOpaque(false);
        section.add(title, BorderLayout.NORTH);
        section.add(component, BorderLayout.CENTER);
        section.setAlignmentX(LEFT_ALIGNMENT);
        if (getComponentCount() > 0) {
            add(Box.createVerticalStrut(6));
        }
        add(section);
        update.run();
    }

    /**
     * Adds a section without a title, always shown.
     */
    public void addOption(JComponent component) {
        component.setAlignmentX(LEFT_ALIGNMENT);
        if (getComponentCount() > 0) {
            add(Box.createVerticalStrut(6));
        }
        add(component);
        revalidate();
    }

    /**
     * Shows the zoom controls at the top of the column, always visible.
     */
    public void setZoomPanel(ZoomPanel zoomPanel) {
        zoomPanel.setAlignmentX(LEFT_ALIGNMENT);
        if (getComponentCount() > 0) {
            add(Box.createVerticalStrut(6), 0);
        }
        add(zoomPanel, 0);
        revalidate();
    }

    /**
     * @return the width a section's component may take: the column's width (an assumed width
     *         before it is laid out) less its insets and the room kept for a scroll bar
     */
    public int getMaxWidthAvailableForComponents() {
        int width = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
        Insets insets = getInsets();
        return width - insets.left - insets.right - getExtraPaddingForScrollBarsThatMayAppear();
    }

    /**
     * @return the width to leave free in case a vertical scroll bar appears beside the options
     */
    public static int getExtraPaddingForScrollBarsThatMayAppear() {
        Object width = UIManager.get("ScrollBar.width");
        return width instanceof Integer ? (Integer) width : DEFAULT_SCROLL_BAR_WIDTH;
    }

    /**
     * Indents the label by the width of a check box and its text gap, so its text lines up with
     * the text of check boxes above or below it.
     */
    public static void applyCheckboxPaddingToLabel(JLabel label) {
        JCheckBox checkBox = new JCheckBox();
        Icon icon = UIManager.getIcon("CheckBox.icon");
        int iconWidth = icon != null ? icon.getIconWidth() : 0;
        int left = iconWidth + checkBox.getIconTextGap() + checkBox.getInsets().left;
        label.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
    }
}
