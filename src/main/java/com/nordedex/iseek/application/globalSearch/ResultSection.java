/*
 * Builds one titled group of search result cells in a Swing panel and lets the user grow it on
 * request. setResults rebuilds everything each time. It empties the panels, adds a header holding
 * a count label and optional filter selectors, then adds up to visibleLimit cells plus a trailing
 * "Show N More..." cell. Running that cell raises the limit, calls setResults again with the same
 * list and fires the section's listeners. The nested ResultHeader builds popup-backed selectors
 * that write the chosen scope and match depth into SearchSettings.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Grouped display of related search results (documents, or folders, or actions, for example).
 * <p>
 * Displays and manages a collection of result cells visually grouped with a header and (optionally) search filters
 * (see {@link ResultSection.ResultHeader}) and progressive disclosure behaviour
 * (displaying more items when requested - see {@link #showMore}).
 *
 * @see ResultHeader
 */
final class ResultSection {
    /**
     * Number of cells shown before any expansion; visibleLimit starts here and only grows, through
     * showMore.
     */
    private final static int INITIAL_LIMIT = 5;
    private final static int SMALL_STEP = 15;   // Items added on the first expansion
    private final static int LARGE_STEP = 100;  // Items added on each later expansion

    /**
     * Singular label for the items, used in the header text, the show-more cell id and usage
     * logging.
     */
    private final String sectionName;
    /**
     * Outer panel returned by getPanel, with the header in NORTH and a wrapper around resultsPanel
     * in CENTER.
     */
    private final GPanel container;
    /**
     * Grid of cells, one per row, emptied and refilled on every setResults.
     */
    private final GPanel resultsPanel;
    private final ResultHeader header;

    /**
     * Fired after each expansion so the owning section can react to the new cells.
     */
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * Cells added by the last buildCells, counting the show-more cell when present.
     */
    private int cellCount = 0;
    private int visibleLimit = INITIAL_LIMIT;
    /**
     * False until the first expansion; decides whether the next step is SMALL_STEP or LARGE_STEP.
     */
    private boolean expanded = false;

    /**
     * header may be null, in which case the header row shows only the count label; nothing is
     * displayed until setResults is called.
     */
    public ResultSection(String sectionName, ResultHeader header) {
        this.header = header;
        this.sectionName = sectionName;

        container = new GPanel(new BorderLayout());
        resultsPanel = new GPanel();
        resultsPanel.setLayout(new GridBagLayout());
    }

    /**
     * Tears down the previous build: removes the children of resultsPanel, handing each
     * AbstractActionCell found to focusManager.trackCell, then clears the outer container so the
     * header and cell wrapper can be added again.
     */
    private void attachFocusManager(CellFocusManager focusManager) {
        ContainerUtils.removeAll(resultsPanel, item -> {
            if (item instanceof AbstractActionCell) {
                focusManager.trackCell((AbstractActionCell) item);
            }
        });
        ContainerUtils.clear(container);
    }

    /**
     * Rebuilds from scratch on every call; showMore relies on this by calling it again with the
     * same list and a larger limit, and revalidate makes the swapped components lay out again.
     */
    public void setResults(List<SearchResultItem> results, CellFocusManager focusManager) {
        attachFocusManager(focusManager);

        addHeader(results);
        buildCells(results, focusManager);

        container.revalidate();
    }

    private void addHeader(List<SearchResultItem> results) {
        GPanel headerPanel = new GPanel(new BorderLayout());
        GPanel labelPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
        GLabel label = new GLabel();

        // Items with a positive getCount add that count and mark the total as approximate, while
        // every other item counts as one. For counts 0, 0 and 120 in section Document, the label
        // reads "Over 122 Documents"; a single item with count 0 gives "1 Document".
        int itemCount = 0;
        boolean exact = true;
        for (SearchResultItem result : results) {
            if (result.getCount() > 0) {
                itemCount += result.getCount();
                exact = false;
            } else {
                itemCount++;
            }
        }

        // A plain "s" is appended for every total except exactly one, zero included.
        boolean plural = itemCount != 1;
        label.setText((exact ? "" : "Over ") + StringUtilities.commaFormat(itemCount) + " " + sectionName + (plural ? "s" : ""));
        labelPanel.add(label);

        headerPanel.add(labelPanel, BorderLayout.CENTER);

        headerPanel.setBackground(new Color(245, 245, 245));
        headerPanel.setOpaque(true);

        // A fresh filter panel is built on each rebuild; see ResultHeader.buildPanel.
        if (header != null) {
            headerPanel.add(header.buildPanel(), BorderLayout.EAST);
        }

        Border paddingBorder = BorderFactory.createEmptyBorder(2, 10, 2, 0);
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 1, 0, SearchStyles.borderLight), paddingBorder));

        container.add(headerPanel, BorderLayout.NORTH);
    }

    /**
     * Raises the limit by 15 on the first expansion and by 100 on each later one, so 5 becomes 20,
     * then 120, then 220. Rebuilds before firing listeners so they see the new cells.
     */
    private void showMore(List<SearchResultItem> resultItems, CellFocusManager focusManager) {
        if (!expanded) {
            visibleLimit += SMALL_STEP;
            expanded = true;
        } else {
            visibleLimit += LARGE_STEP;
        }
        setResults(resultItems, focusManager);
        listeners.objectChanged();
    }

    /**
     * True only when at least one item lies beyond the current limit; equal size and limit means
     * nothing is hidden.
     */
    private boolean hasMore(List<SearchResultItem> items) {
        return items.size() > visibleLimit;
    }

    /**
     * Expects attachFocusManager and addHeader to have run first in the same rebuild, since it
     * appends to the emptied resultsPanel and the container's CENTER slot.
     */
    private void buildCells(List<SearchResultItem> results, CellFocusManager focusManager) {
        // Reset here because the adder below uses cellCount as each cell's position in the
        // section.
        cellCount = 0;

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Shared by result cells and the show-more cell. Each one gets a fixed 600 pixel width, a
        // position index, focus registration and the next grid row. Because it mutates gbc and
        // cellCount, rows follow the order in which cells are accepted.
        Consumer<AbstractActionCell> cellAdder = cell -> {
            cell.setPreferredSize(new Dimension(600, cell.getPreferredSize().height));
            cell.setPositionInSection(cellCount);
            cellCount++;

            focusManager.registerCell(cell);
            resultsPanel.add(cell, gbc);
            gbc.gridy++;
        };

        // Only the first visibleLimit items become cells; Math.min keeps subList in range when
        // there are fewer results.
        results.subList(0, Math.min(visibleLimit, results.size())).stream()
                .map(SearchResultItemCell::new)
                .forEach(cellAdder);

        if (hasMore(results)) {
            // The message states how many items the next expansion will reveal. With 30 results at
            // limit 5, nextLimit is 20 and the text is "Show 15 More...". With 12 results the text
            // gives 12 - 5 = 7, and after expanding to 20 with 150 results it gives 100.
            int nextLimit = !expanded ? visibleLimit + SMALL_STEP : visibleLimit + LARGE_STEP;
            int remaining = results.size() < nextLimit ? results.size() - visibleLimit : nextLimit - visibleLimit;

            String message = "Show " + remaining + " More...";

            // The id includes the current limit, so each expansion stage yields a distinct cell
            // id.
            cellAdder.accept(new GenericSlimActionCell(sectionName + "_showUpTo" + visibleLimit, message) {
                @Override
                public void _onExecute() {
                    // Captures this build's list and focus manager, so expanding redisplays the
                    // same results.
                    showMore(results, focusManager);
                }

                @Override
                protected void _appendCellSelectionUsageParameters(Element usageLogElement) {
                    usageLogElement.setAttribute("sectionName", sectionName);
                }

                @Override
                public String getCellTypeForUsageTracking() {
                    return "showMore";
                }
            });
        }


        // Placing the grid in BorderLayout.NORTH keeps it at its preferred height at the top of
        // the container.
        GPanel panel = new GPanel(new BorderLayout());
        panel.add(resultsPanel, BorderLayout.NORTH);
        container.add(panel, BorderLayout.CENTER);
    }

    void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Includes the show-more cell; zero only when the list passed to setResults was empty.
     */
    public int getCellCount() {
        return cellCount;
    }

    public GPanel getPanel() {
        return container;
    }

    /**
     * Header component for result sections that allow filter selection.
     * <p>
     * Adds appropriate listeners to selectors to update the settings when needed.
     *
     * @see FilterSelector
     */
    final static class ResultHeader {
        /**
         * Instances come only from create, which adds the two selectors.
         */
        private ResultHeader() {
        }

        /**
         * Builds a scope selector and a match-depth selector. Each press on a selector builds a
         * new radio-button popup, with a ButtonGroup keeping one item selected. Choosing an item
         * writes that value into searchSettings and updates the button text.
         */
        public static ResultHeader create(final SearchSettings searchSettings) {
            ResultHeader header = new ResultHeader();

            final SearchScope initialScope = searchSettings.getScope();
            final GeneiousService selectedService = ServiceUtilities.getSelectedService();

            final FilterSelector scope = new FilterSelector("Search", initialScope.getFriendlyName());
            scope.addListener(() -> {
                JPopupMenu menu = createPopupMenu();
                ButtonGroup group = new ButtonGroup();
                for (final SearchScope value : SearchScope.values()) {
                    // Scopes that do not apply to the service selected when the header was created
                    // are left out of the menu.
                    if (value.isApplicable(selectedService)) {
                        JRadioButtonMenuItem item = new JRadioButtonMenuItem(value.getFriendlyName(), value == initialScope);
                        item.addActionListener(e -> {
                            searchSettings.setScope(value);
                            scope.setValue(value.getFriendlyName());
                        });
                        group.add(item);
                        menu.add(item);
                    }
                }
                showMenu(menu, scope);
            });
            header.addEntry(scope);

            final SearchDepth initialDepth = searchSettings.getDepth();
            final FilterSelector depth = new FilterSelector("Match", initialDepth.getFriendlyName());
            depth.addListener(() -> {
                JPopupMenu menu = createPopupMenu();
                ButtonGroup group = new ButtonGroup();
                // Every depth is offered; there is no applicability filter as there is for scope.
                for (final SearchDepth depthValue : SearchDepth.values()) {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(depthValue.getFriendlyName(), depthValue == initialDepth);
                    item.addActionListener(e -> {
                        searchSettings.setDepth(depthValue);
                        depth.setValue(depthValue.getFriendlyName());
                    });
                    group.add(item);
                    menu.add(item);
                }
                showMenu(menu, depth);
            });
            header.addEntry(depth);

            return header;
        }

        /**
         * Factory method to create a menu with a consistent look and feel
         * @return an empty menu
         */
        private static JPopupMenu createPopupMenu() {
            JPopupMenu menu = new JPopupMenu();
            menu.setBorderPainted(true);
            return menu;
        }

        /**
         * Displays a popup in a consistent manner
         * @param menu      A popup menu
         * @param selector  The selector whose panel the popup should be displayed beneath
         */
        private static void showMenu(JPopupMenu menu, FilterSelector selector) {
            // pack sizes the menu first so its preferred width can right-align it. x is the panel
            // width minus the menu width, and y is the panel height, so the menu opens just below
            // the selector. For a 120 pixel panel and an 80 pixel menu, the menu starts 40 pixels
            // in.
            GPanel panel = selector.getPanel();
            menu.pack();
            menu.show(panel, panel.getPreferredSize().width - menu.getPreferredSize().width, panel.getPreferredSize().height);
        }

        /**
         * Selector panels alternating with 5 pixel struts, in the order addEntry was called.
         */
        private final List<Component> entries = new ArrayList<>();

        /**
         * Returns a new right-aligned panel of the stored entries on each call. A Swing component
         * has only one parent, so adding the entries here takes them out of any panel built
         * earlier.
         */
        public GPanel buildPanel() {
            GPanel panel = new GPanel(new FlowLayout(FlowLayout.RIGHT));
            panel.setBorder(BorderFactory.createEmptyBorder());
            entries.forEach(panel::add);
            return panel;
        }

        private void addEntry(FilterSelector button) {
            entries.add(button.getPanel());
            entries.add(Box.createHorizontalStrut(5));
        }

        /**
         * A button with a label, e.g. `Search: [value]`
         */
        private static class FilterSelector {
            private final GPanel panel;
            private final GLabel label;
            private final JButton button;

            public FilterSelector(String labelString, String value) {
                label = new GLabel(labelString);
                SearchStyles.shrinkFont(label);

                button = new JButton(value);
                // Client property asking the look and feel for its small control size; the font is
                // shrunk separately.
                button.putClientProperty("JComponent.sizeVariant", "small");
                button.setUI(new FlatButtonUI());
                button.setMargin(new Insets(0, 0, 0, 0));
                button.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
                button.setRolloverEnabled(true);
                SearchStyles.shrinkFont(button);

                panel = new GPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                panel.setBorder(BorderFactory.createEmptyBorder());
                panel.add(label);
                panel.add(Box.createHorizontalStrut(3));
                panel.add(button);
            }

            public void setLabel(String label) {
                this.label.setText(label);
            }

            public void setValue(String value) {
                this.button.setText(value);
            }

            public GPanel getPanel() {
                return panel;
            }

            /**
             * The listener runs on each button press; the header uses this to open its popup.
             */
            public void addListener(SimpleListener listener) {
                button.addActionListener(e -> listener.objectChanged());
            }
        }

        /**
         * Paints a light gray outline, fills it light gray while pressed or a brighter gray on
         * rollover, then draws the text centered.
         */
        private static final class FlatButtonUI extends BasicButtonUI {
            @Override
            public void paint(Graphics g, JComponent c) {
                ButtonModel model = ((AbstractButton) c).getModel();
                Graphics2D g2 = (Graphics2D) g;
                if (model.isEnabled()) {
                    g2.setPaint(Color.LIGHT_GRAY);
                    g2.drawRect(0, 0, c.getWidth(), c.getHeight());
                }

                if (model.isPressed()) {
                    g2.setPaint(Color.LIGHT_GRAY);
                    g2.fillRect(0, 0, c.getWidth(), c.getHeight());
                } else if (model.isRollover()) {
                    g2.setPaint(Color.LIGHT_GRAY.brighter());
                    g2.fillRect(0, 0, c.getWidth(), c.getHeight());
                }


                g2.setColor(Color.LIGHT_GRAY);
                g2.setStroke(new BasicStroke(2.0f));
                g2.drawRect(0, 0, c.getWidth(), c.getHeight());

                // Centers the text box: for a 60 pixel wide button and 40 pixel wide text, x is 30
                // - 20 = 10; y is worked out the same way from the font height.
                int w = g2.getFontMetrics().stringWidth(((AbstractButton) c).getText());
                int h = g2.getFontMetrics().getHeight();
                paintText(g2, c, new Rectangle(c.getWidth() / 2 - w / 2, c.getHeight() / 2 - h / 2, w, c.getHeight()), ((AbstractButton) c).getText());
            }
        }
    }
}
