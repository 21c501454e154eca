/*
 * Hosts the scrollable result section and a footer that shows search errors, and reports its
 * preferred height to listeners so the surrounding window can resize. updateResults resets cell
 * focus and then replaces the section: a recent-items section for an empty query, or a
 * local-search section otherwise. setSearchStatus pushes new statuses into the current section and
 * the footer. Height listeners are notified after content changes, status changes and section
 * height changes, and whenever the vertical scrollbar is shown or hidden. The keyboard methods
 * drive the shared CellFocusManager, and its focus changes scroll the focused cell into view.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.virion.jam.util.SimpleListener;

/**
 *
 * Container for all search-related components, and logic for updating and replacing content,
 * and footer information.
 *
 */

public final class SearchResultPanel extends JPanel {

    /**
     * Fixed content width in pixels; getPanelWidth adds the vertical scrollbar's width to it.
     */
    static final int CONTENT_WIDTH = 600;
    private final SearchSettings searchOptions;
    private final CellFocusManager cellFocusManager;

    /**
     * Null until updateResults first runs; setSearchStatus dereferences it, so updateResults must
     * be called before it.
     */
    private SearchSection content;
    private final Preferences preferences;
    private final GPanel contentContainer;
    private final JScrollPane scrollPane;
    private final SearchResultPanel.FooterPanel footerPanel;

    /**
     * Each listener receives the whole panel's preferred height in pixels, footer included, every
     * time onHeightChange runs; listeners are never removed.
     */
    private final List<IntConsumer> panelHeightChangeListeners = new ArrayList<>();

    public SearchResultPanel(Preferences preferences, SearchSettings searchOptions, SearchStatus status) {
        this.preferences = Objects.requireNonNull(preferences);
        this.searchOptions = Objects.requireNonNull(searchOptions);
        setLayout(new BorderLayout());

        this.cellFocusManager = new CellFocusManager();

        this.contentContainer = new GPanel(new BorderLayout());
        this.scrollPane = new JScrollPane(this.contentContainer);
        this.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Only vertical scrolling is offered; content wider than the viewport cannot be scrolled
        // sideways.
        this.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
        this.scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        // Scrolls 15 pixels per unit step instead of the default unit increment.
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(15);

        // Showing or hiding the vertical scrollbar triggers a repaint and a fresh height report to
        // the height listeners.
        this.scrollPane.getVerticalScrollBar().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                super.componentShown(e);
                refreshScrollView();
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                super.componentHidden(e);
                refreshScrollView();
            }

            private void refreshScrollView() {

                // repaint and report the new height
                SearchResultPanel.this.repaint();
                onHeightChange();
            }
        });

        add(this.scrollPane, BorderLayout.CENTER);

        // scroll to focus component
        this.cellFocusManager.addFocusChangeListener(
                () -> this.cellFocusManager.getFocusedCell().ifPresent(c -> {
                    // Converts the focused cell's screen position into a y offset inside
                    // contentContainer. For example, a container at screen y 200 and a cell at
                    // screen y 350 give a rectangle at y 150 with the cell's height. Both
                    // components must be showing, as getLocationOnScreen requires.
                    int contentYOrigin = this.contentContainer.getLocationOnScreen().y;
                    int cellRelativeYOrigin = c.getLocationOnScreen().y - contentYOrigin;
                    Rectangle rect = new Rectangle(0, cellRelativeYOrigin, this.contentContainer.getWidth(), c.getHeight());
                    this.contentContainer.scrollRectToVisible(rect);
                })
        );

        // setup status panel
        this.footerPanel = new SearchResultPanel.FooterPanel();
        this.footerPanel.setSearchStatus(status);
        this.add(this.footerPanel, BorderLayout.SOUTH);
    }

    /*
     * Results handling
     */

    public void updateResults(final SearchResults results,
                              SearchStatus status,
                              SearchStatus documentViewerStatus) {

        // validate model
        Objects.requireNonNull(results, "SearchResults must not be null.");
        // Focus is reset before the section is swapped, so no focus carries over to the new cells.
        this.cellFocusManager.reset();

        // notify the previous content before replacing it
        if(this.content != null) {
            this.content.refresh();
        }

        // An empty query shows recent items and any other query shows local results; both sections
        // share this panel's focus manager, settings and statuses.
        if (results.getQuery().isEmpty()) {
            this.content = new SearchSection.RecentItemsSection(this.preferences, results, cellFocusManager, this.searchOptions, status, documentViewerStatus);
        } else {
            this.content = new SearchSection.LocalSearchSection(this.preferences, results, cellFocusManager, this.searchOptions, status, documentViewerStatus);
        }

        // get notified about any +-height changes in the section
        this.content.addListener(this::onHeightChange);

        // setContent clears the container first, so only the newest section is displayed.
        setContent(this.content);
    }

    /*
     * Panel sizing and resize notification
     */

    public int getPanelWidth() {
        // add scrollbar if visible
        return CONTENT_WIDTH + this.scrollPane.getVerticalScrollBar().getWidth();
    }

    /*
     * Content management
     */

    public void setContent(SearchSection content) {

        clearContent();
        // NORTH keeps the section at its preferred height at the top of the container instead of
        // stretching it to fill the viewport.
        contentContainer.add(content.getPanel(), BorderLayout.NORTH);

        // render changes
        this.revalidate();
        // notify height listeners
        onHeightChange();
    }

    private void onHeightChange() {

        // broadcast new size to all subscribers
        this.panelHeightChangeListeners.forEach(c -> c.accept(getPreferredSize().height));
    }

    public void addHeightChangeListener(IntConsumer  listener) {
        this.panelHeightChangeListeners.add(listener);
    }

    /*
     * Refresh and event handlers
     */

    public void setSearchStatus(SearchStatus status, SearchStatus documentViewerStatus) {

        // broadcast change to all cells
        this.content.onFilterChanged(status);
        // Both statuses go to the current section, which exists only after updateResults has run.
        this.content.onDocumentChanged(documentViewerStatus);

        // update status in footer
        footerPanel.setSearchStatus(status);

        // make sure window layout is adjusted
        onHeightChange();
    }

    public void addSearchOptionsChangedListener(SimpleListener listener) {
        searchOptions.addListener(listener);
    }

    public SearchSettings getSearchOptions() {
        return searchOptions;
    }

    /*
     * Helper functions
     */

    private void clearContent() {
        // clean up existing content
        ContainerUtils.clear(this.contentContainer); // eg. remove all
    }

    /*
     * keyboard navigation methods
     * ---------------------------
     */
    public void keyDownPressed() {
        this.cellFocusManager.focusNext(CellFocusManager.EventSource.KEYBOARD);
    }
    public void keyUpPressed() {
        this.cellFocusManager.focusPrevious(CellFocusManager.EventSource.KEYBOARD);
    }
    public void keyEnterPressed() {
        this.cellFocusManager.executeFocused();
    }
    /**
     * Removes the section from view and resets focus; the content field still refers to the
     * removed section until the next updateResults.
     */
    public void resetState() {
        clearContent();
        this.cellFocusManager.reset();
    }
    public void popupDismissed() {
        // Only focus is cleared; the displayed results stay in place.
        this.cellFocusManager.clearFocus();
    }

    /*
     * Panel inner classes
     */
    private final static class FooterPanel extends GPanel {
        private final ErrorIndicatorPanel errorIndicator;
        /**
         * Null until setSearchStatus is called; the constructor never calls refreshLayout, so the
         * status is always set before it is read.
         */
        private SearchStatus status = null;

        public FooterPanel() {
            // build up the panels
            this.errorIndicator = new ErrorIndicatorPanel();

            // default layout
            this.setLayout(new BorderLayout());
            this.setOpaque(true);
        }

        public void setSearchStatus(SearchStatus status) {
            this.status = status;
            refreshLayout();
        }

        private void refreshLayout() {
            // The footer is rebuilt from scratch each time. With no exceptions it stays empty and
            // takes no height.
            ContainerUtils.clear(this);
            this.setBackground(SearchStyles.panelBackground);

            if (this.status.getExceptions().size() > 0) {
                errorIndicator.updateStatus(this.status);
                // Horizontal padding only, so the error row adds no vertical space beyond its own
                // content.
                this.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
                this.add(errorIndicator.getPanel(), BorderLayout.CENTER);
            }

            this.revalidate();
            this.repaint();
        }
    }

    /**
     *  Show a message if errors happened during the search.
     */
    private final static class ErrorIndicatorPanel extends AbstractStatusPanel {
        @Override
        public void updateStatus(SearchStatus status) {
            // default padding
            setPanelPadding(2, 2, 2, 2);
            // update content
            setContentPanel(buildErrorPanel(status));
        }

        private GPanel buildErrorPanel(SearchStatus status) {
            GPanel panel = new GPanel();
            panel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            List<DatabaseServiceException> errors = status.getExceptions();
            if (errors.size() > 0) {
                // The label shows only the first message and a count of the others. For example,
                // three exceptions give "Error: " plus the first message plus " (and 2 more)".
                String firstError = errors.get(0).getMessage();
                final String errorMessage;
                if (errors.size() > 1) {
                    errorMessage = "Error: " + firstError + " (and " + (errors.size() - 1) + " more)";
                } else {
                    errorMessage = "Error: " + firstError;
                }
                GLabel errorLabel = new GLabel(errorMessage);
                errorLabel.setForeground(SearchStyles.errorRed);

                panel.add(errorLabel);

                GButton infoButton = new GButton("Details");
                infoButton.putClientProperty("JComponent.sizeVariant", "small");
                // The dialog text is assembled on click from the exception list captured when this
                // panel was built.
                infoButton.addActionListener(e -> {
                    StringBuilder text = new StringBuilder();
                    text.append("A total of ").append(errors.size()).
                            append(" exception(s) were encountered, they may/may not be related.").append("\n");
                    if (errors.size() > 1) {
                        text.append("Below are additional stack traces from exceptions other than the first:").append("\n");
                        for (Exception e2 : errors) {
                            // Skips any element equal to the first exception, which is reported as
                            // the dialog's main error instead; indexOf gives the position of the
                            // first equal element.
                            if (e2.equals(errors.get(0))) {
                                continue;
                            }
                            text.append("\n");
                            text.append("Exception Index: ").append(errors.indexOf(e2)).append("\n");
                            text.append("Message: ").append(e2.getMessage()).append("\n");
                            text.append(ErrorUtilities.getExceptionDescription(e2));
                        }
                    }
                    // The first exception is passed as the main error; the others appear only in
                    // the detail text.
                    ErrorUtilities.showErrorWithDetails("Error(s) were encountered while performing document search.", errors.get(0), "", text.toString(), Dialogs.DialogIcon.WARNING, true);

                });
                panel.add(infoButton);
            }
            return panel;
        }
    }
}
