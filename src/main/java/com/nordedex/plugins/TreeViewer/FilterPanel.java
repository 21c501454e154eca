/*
 * A Swing panel holding a search field that filters a TreePane. Typing sets the pane's filter
 * text, and stopping the search clears it to an empty string. Return jumps forward through the
 * filter matches and Shift+Return jumps backward. The field also gets edit-menu, undo and
 * popup-menu support.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.gui.trees.treeviewer.TreePane;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

class FilterPanel extends JPanel
{
    private static final String FILTER_WATERMARK = "Filter";
    private TreePane pane;

    public FilterPanel(final TreePane pane)
    {
        super(new BorderLayout());
        this.pane = pane;
        SearchPanel filterPanel = new SearchPanel(FILTER_WATERMARK, null, true, false);
        // The tooltip names the Return key on macOS and Enter elsewhere, to match the key label on
        // each platform.
        filterPanel.setToolTipText("Press "+(SystemUtilities.isMac() ? "Return" : "Enter")+" to select and cycle through matches in the forward direction, or Shift + "+(SystemUtilities.isMac() ? "Return" : "Enter")+" to select and cycle through matches in the reverse direction.");
        GuiUtilities.addEditMenuSupport(filterPanel.getSearchTextField());
        GuiUtilities.addUndoSupport(filterPanel.getSearchTextField());
        GuiUtilities.addPopupEditMenu(filterPanel.getSearchTextField());
        // A fixed preferred size of 200 by 18 pixels keeps the search field compact in the
        // toolbar.
        filterPanel.setPreferredSize(new Dimension(200,18));
        filterPanel.addSearchPanelListener(new SearchPanelListener(){
            public void searchStarted(String text) {
                pane.setFilterText(text);
            }
            public void searchStopped() {
                // Stopping the search sets the filter to an empty string rather than null.
                pane.setFilterText("");
            }
        });
        filterPanel.addReturnPressedListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                // true means the forward direction; the Shift+Return listener below passes false
                // to go backward.
                pane.jumpToNextFilterMatch(true);
            }
        });
        filterPanel.addShiftReturnPressedListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                pane.jumpToNextFilterMatch(false);
            }
        });
        // Three pixels of padding above and below; the preferred size includes these insets.
        setBorder(new EmptyBorder(3, 0, 3, 0));
        setMinimumSize(getPreferredSize());
        add(filterPanel);
    }
}
