package com.nordedex.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

/**
 * Expandable sections shown as a row of tab buttons above the expanded sections. Clicking a tab
 * expands its section, or collapses it if it is already expanded and collapsing is enabled.
 */
public class TabExpandableOptions extends AbstractExpandableOptions {
    private final JPanel tabRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    private final JPanel sectionArea = new JPanel();
    private boolean showNamesInTabs = false;

    /**
     * @param preferenceName the key under which the expanded sections are remembered
     * @param scrollable     whether the expanded sections are placed in a scroll pane
     * @param gap            the space in pixels around the expanded sections
     */
    public TabExpandableOptions(String preferenceName, boolean scrollable, int gap) {
        super(preferenceName);
        setLayout(new BorderLayout(gap, gap));
        setOpaque(false);
        tabRow.setOpaque(false);
        sectionArea.setOpaque(false);
        sectionArea.setLayout(new BoxLayout(sectionArea, BoxLayout.PAGE_AXIS));
        add(tabRow, BorderLayout.NORTH);
        add(scrollable ? new JScrollPane(sectionArea) : sectionArea, BorderLayout.CENTER);
    }

    /**
     * @param showNamesInTabs whether tabs show the section titles as well as their icons
     */
    public void setShowNamesInTabs(boolean showNamesInTabs) {
        this.showNamesInTabs = showNamesInTabs;
        sectionsChanged();
    }

    @Override
    protected void sectionsChanged() {
        tabRow.removeAll();
        sectionArea.removeAll();
        for (final Section section : sections) {
            JToggleButton tab = new JToggleButton(showNamesInTabs || section.getIcon() == null ? section.getTitle() : null, section.getIcon());
            tab.setToolTipText(section.getTitle());
            tab.setSelected(section.isExpanded());
            tab.addActionListener(e -> {
                if (section.isExpanded() && !isCollapsingEnabled()) {
                    tab.setSelected(true);
                } else {
                    setExpanded(section.getSectionName(), !section.isExpanded(), true);
                }
            });
            tabRow.add(tab);
            if (section.isExpanded()) {
                sectionArea.add(section);
            }
        }
        revalidate();
        repaint();
    }
}
