/*
 * Lays out one vertical column of search content in a GridBagLayout panel, one component per row.
 * The base constructor prepares the panel and shared constraints, then calls the subclass's
 * populate. populate adds action cells, ResultSections and status panels through addComponent in
 * display order. Result sections made by createResultSection report their expansions through this
 * section's listeners. One subclass lists recent documents and folders for an empty query; the
 * other shows local results and reacts to status updates via onFilterChanged and
 * onDocumentChanged.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.components.AnimatedLabel;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.launcherwrapper.LauncherLinks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Sections are vertical groupings of search results.
 * Each section manages the display of results that belong to that section.
 *
 * @see ResultSection
 */
abstract class SearchSection {
    protected final Preferences preferences;
    private final CellFocusManager focusManager;
    private final GPanel panel;

    /**
     * Shared by every addComponent call; gridy is incremented after each add, so components stack
     * in call order.
     */
    private final GridBagConstraints constraints;

    /**
     * Fired when a contained result section expands.
     */
    private final SimpleListenerManager listeners = new SimpleListenerManager();

    /**
     * constraints and panel must exist before populate runs, since populate adds rows through
     * them. populate runs before the subclass constructor body, so subclass fields set inside it
     * must not have initializers, which would overwrite them afterwards. The focus manager
     * receives the query only after all cells are registered.
     */
    public SearchSection(Preferences preferences, SearchResults results, CellFocusManager focusManager,
                         SearchSettings searchSettings, SearchStatus status, SearchStatus currentDocumentStatus) {
        this.preferences = preferences;
        this.constraints = createConstraints();
        this.panel = new GPanel(new GridBagLayout());
        this.focusManager = focusManager;

        populate(results, searchSettings, status, currentDocumentStatus);
        focusManager.setQuery(results.getQuery());

        SearchStyles.styleOpaquePanel(panel);
    }

    /**
     * Adds the cells and result sections of this section to the {@link #panel}.
     */
    protected abstract void populate(SearchResults results, SearchSettings settings, SearchStatus status, SearchStatus currentDocumentStatus);

    /**
     * Subclasses stop their searching indicators here; the recent-items section has none.
     */
    protected abstract void refresh();

    protected void addItem(final AbstractStatusPanel item) {
        addComponent(item.getPanel());
    }

    /**
     * Null is ignored, so the result of createResultSection with hideIfEmpty can be passed
     * straight in.
     */
    protected void addResultSection(ResultSection resultSection) {
        if (resultSection != null) {
            addComponent(resultSection.getPanel());
        }
    }

    /**
     * Null components are skipped without taking a row. Action cells are registered with the focus
     * manager and fixed at 600 pixels wide, while other components keep their own size.
     */
    protected void addComponent(final JComponent component) {
        if (component == null) return;
        panel.add(component, constraints);
        if (component instanceof AbstractActionCell) {
            focusManager.registerCell((AbstractActionCell) component);

            component.setPreferredSize(new Dimension(600, component.getPreferredSize().height));
        }
        constraints.gridy++;
    }

    /**
     * Leaves constraints.gridy unchanged; revalidate makes the layout recompute without the
     * component.
     */
    protected void removeComponent(JComponent component) {
        panel.remove(component);
        panel.revalidate();
    }

    /**
     * Builds and fills a section from the items of the given types. It returns null when no cells
     * were made and hideIfEmpty is set, so callers must go through addResultSection or check for
     * null. After an expansion, the whole panel is handed to focusManager.registerPanel and this
     * section's listeners are fired.
     */
    protected ResultSection createResultSection(String itemType, ResultSection.ResultHeader header, SearchResults results, boolean hideIfEmpty, SearchResultItemType... types) {
        ResultSection resultSection = new ResultSection(itemType, header);
        resultSection.setResults(results.getResultsOfType(types), focusManager);
        if (resultSection.getCellCount() == 0 && hideIfEmpty) {
            return null;
        }

        resultSection.addListener(() -> {
            focusManager.registerPanel(panel);
            notifyListeners();
        });
        return resultSection;
    }

    private void notifyListeners() {
        listeners.fire();
    }

    /**
     * A 1 pixel dark top rule, 600 pixels wide.
     */
    protected GPanel createSeparator() {
        GPanel separator = new GPanel(new BorderLayout());
        separator.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, SearchStyles.borderDark));
        separator.setPreferredSize(new Dimension(600, 1));
        return separator;
    }

    /**
     * Full-width rows starting at row 0; weighty is left at zero.
     */
    private GridBagConstraints createConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        return constraints;
    }

    public void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public GPanel getPanel() {
        return panel;
    }

    /**
     * Offers a search within the selected service when it is a WritableDatabaseService, otherwise
     * a general search cell.
     */
    protected void addQueryCell(String query) {
        Optional<WritableDatabaseService> optional = getWritableService();
        if (optional.isPresent()) {
            addComponent(SearchActionCells.createSearchInServiceCell(query, optional.get()));
        } else {
            addComponent(SearchActionCells.createSearchCell(query));
        }
    }

    private static Optional<WritableDatabaseService> getWritableService() {
        GeneiousService service = ServiceUtilities.getSelectedService();
        if (service instanceof WritableDatabaseService) {
            return Optional.of((WritableDatabaseService) service);
        }
        return Optional.empty();
    }

    /**
     * No-op hooks; LocalSearchSection overrides both.
     */
    public void onFilterChanged(SearchStatus status) {
    }

    public void onDocumentChanged(SearchStatus status) {
    }

    /**
     * Section for recent documents and folders displayed before any search query is entered.
     */
    final static class RecentItemsSection extends SearchSection {
        public RecentItemsSection(Preferences preferences, SearchResults results, CellFocusManager focusManager, SearchSettings searchSettings, SearchStatus status, SearchStatus currentDocumentStatus) {
            super(preferences, results, focusManager, searchSettings, status, currentDocumentStatus);
        }

        @Override
        protected void populate(final SearchResults results, SearchSettings settings, SearchStatus status, SearchStatus currentDocumentStatus) {
            // Query cells get an empty string because no query has been typed.
            addQueryCell("");
            addComponent(SearchActionCells.createFindInDocumentCell("", DocumentUtilities.getSelectedDocuments()));

            // Recent documents and recent folders each drop out when they have no items; the
            // placeholder message appears only when the result list is empty.
            if (results.getResults().size() > 0) {
                addResultSection(createResultSection("Recent Document", null, results, true, SearchResultItemType.DOCUMENT));
                addResultSection(createResultSection("Recent Folder", null, results, true, SearchResultItemType.FOLDER));
            } else {
                addComponent(createEmptyPanel());
            }
        }

        @Override
        protected void refresh() {

        }

        /**
         * Fixed 600 by 300 area with centered hint text in the secondary text color.
         */
        private GPanel createEmptyPanel() {
            GPanel panel = new GPanel();
            panel.setPreferredSize(new Dimension(600, 300));
            panel.setLayout(new FlowLayout(FlowLayout.CENTER));
            panel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
            String html = "<html><center>Your recently accessed documents and folders will be shown here as you browse<br />your files</center></html>";
            GLabel label = new GLabel();
            label.setText(html);
            label.setForeground(SearchStyles.textSecondary);
            panel.add(label);
            return panel;
        }
    }


    /**
     * Section for local search results.
     */
    static final class LocalSearchSection extends SearchSection {
        /**
         * Assigned during populate. featureSearchCell and featureSection stay null when
         * within-document search is off or when its section is dropped.
         */
        private SearchingIndicator documentSearchCell;
        private SearchingIndicator featureSearchCell;
        private ResultSection documentSection;
        private ResultSection featureSection;

        private GPanel documentPanel;
        private GPanel featurePanel;

        /**
         * Holds at most one status message panel, swapped by updateResultsPanel.
         */
        private GPanel resultsPanel;

        public LocalSearchSection(Preferences preferences, SearchResults results,
                                  CellFocusManager focusManager, SearchSettings searchSettings,
                                  SearchStatus status, SearchStatus currentDocumentStatus) {
            super(preferences, results, focusManager, searchSettings, status, currentDocumentStatus);
        }

        @Override
        protected void populate(SearchResults results, SearchSettings settings, SearchStatus status, SearchStatus currentDocumentStatus) {
            // Rows appear in this order: a link cell for launcher links, the search cell and the
            // find-in-selected-documents cell. Then come current-document features when enabled,
            // documents with filters and status, and finally folders and actions.
            String query = results.getQuery();
            if (LauncherLinks.isLauncherLink(query)) {
                addLocalQueryCell(query);
            }

            addQueryCell(query);
            addSelectedDocumentsCell(results.getQuery());

            if (GlobalSearchManager2.isSearchWithinDocuments()) {
                populateCurrentDocument(results, currentDocumentStatus);
            }

            populateDocuments(results, settings, status);

            addResultSection(createResultSection("Folder", null, results, true, SearchResultItemType.FOLDER));
            addResultSection(createResultSection("Action", null, results, true, SearchResultItemType.ACTION));
        }

        private void addLocalQueryCell(String query) {
            addComponent(SearchActionCells.createLinkCell(query));
        }

        /**
         * hideIfEmpty is false, so documentSection is never null; the code below and
         * onFilterChanged read its cell count.
         */
        private void populateDocuments(SearchResults results, SearchSettings settings, SearchStatus status) {
            documentSection = createResultSection("Document", ResultSection.ResultHeader.create(settings),
                    results, false, SearchResultItemType.DOCUMENT);
            addResultSection(documentSection);

            // The shared active indicator instance is refreshed from status before being added.
            documentSearchCell = SearchingIndicator.forActiveSearch(status);
            addItem(documentSearchCell);

            // The no-results text starts visible only when there are no document cells and
            // status.isEmpty() holds.
            documentPanel = createNoResultsPanel(documentSection.getCellCount() == 0 && status.isEmpty());
            addComponent(documentPanel);

            // holds the status message panel, replaced on every status update
            resultsPanel = new GPanel(new BorderLayout());
            resultsPanel.setBorder(BorderFactory.createEmptyBorder());
            addComponent(resultsPanel);

            updateResultsPanel(status);
        }

        /**
         * With an exhaustive result set the section is kept even when empty. Otherwise an empty
         * section is dropped and the method returns early, leaving featureSearchCell null, which
         * refresh and onDocumentChanged check for.
         */
        private void populateCurrentDocument(SearchResults results, SearchStatus status) {
            featureSection = createResultSection("Current Document Feature", null, results,
                    !results.isExhaustive(), SearchResultItemType.WITHIN_DOCUMENT);
            this.addResultSection(featureSection);

            if (featureSection == null) {
                return;
            }

            featureSearchCell = SearchingIndicator.forIdleSearch(status);
            addItem(featureSearchCell);

            if (featureSection == null || (featureSection.getCellCount() == 0 && status.isEmpty())) {
                featurePanel = createNoResultsPanel(true);
            } else {
                featurePanel = createNoResultsPanel(false);
            }
            addComponent(featurePanel);
        }

        private void addSelectedDocumentsCell(String query) {
            addComponent(SearchActionCells.createFindInDocumentCell(query, DocumentUtilities.getSelectedDocuments()));
        }

        @Override
        protected void refresh() {
            // documentSearchCell is set by every populate, since populateDocuments always runs.
            documentSearchCell.stop();

            if (featureSearchCell != null) {
                featureSearchCell.stop();
            }
        }

        @Override
        public void onFilterChanged(SearchStatus status) {
            super.onFilterChanged(status);
            documentSearchCell.updateStatus(status);

            // The no-results text is re-evaluated only for empty statuses; other statuses leave
            // its visibility unchanged.
            if (status.isEmpty()) {
                documentPanel.setVisible(documentSection.getCellCount() == 0);
            }

            updateResultsPanel(status);
        }

        @Override
        public void onDocumentChanged(SearchStatus status) {
            // Skipped entirely when the current-document section was not shown.
            if (featureSearchCell != null) {
                featureSearchCell.updateStatus(status);
                if (status.isEmpty()) {
                    featurePanel.setVisible(featureSection.getCellCount() == 0);
                }
            }
        }

        /**
         * Clears the previous message first, then the first matching state wins. A partial status
         * shows the rebuild prompt even when there are warnings, warnings outrank truncation, and
         * truncation outranks completion. If no state matches, the panel stays empty.
         */
        private void updateResultsPanel(SearchStatus status) {
            ContainerUtils.clear(resultsPanel);

            GPanel panel = null;
            if (status.isPartial()) {
                panel = createRebuildPanel();
            } else if (status.getWarnings().size() > 0) {
                panel = createSearchFailedPanel(status);
            } else if (status.isTruncated()) {
                panel = createSymbolsPanel();
            } else if (status.isComplete()) {
                panel = createIndexingPanel();
            }

            if (panel != null) {
                resultsPanel.add(panel);
            }
        }

        /**
         * Visibility is fixed here at creation and later toggled by onFilterChanged or
         * onDocumentChanged.
         */
        private GPanel createNoResultsPanel(boolean visible) {
            GPanel panel = new GPanel(new FlowLayout(FlowLayout.LEFT));
            panel.setVisible(visible);
            GLabel label = new GLabel("No Results Found");
            label.setForeground(SearchStyles.subtleText);
            panel.add(label);
            panel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 0));
            SearchStyles.styleOpaquePanel(panel);

            return panel;
        }

        /**
         * Names the first warning and counts the rest: warnings A, B and C give "Search failed on
         * "A" and 2 others" with "databases are", while a single warning gives "database is".
         */
        private GPanel createSearchFailedPanel(SearchStatus status) {
            String title = "";
            String body = "";

            List<String> warnings = status.getWarnings();
            int count = warnings.size();
            if (count >= 1) {
                String serviceName = warnings.get(0);
                String offsetContent = warnings.size() > 1 ? " and " + (warnings.size() - 1) + " others" : "";
                title = "Search failed on \"" + serviceName + "\"" + offsetContent;
                body = "Please check the " + ((count > 1) ? "databases are" : "database is") + " accessible and try again.";
            }

            return createMessagePanel(title, body, createRetryPanel());
        }

        /**
         * Shown for truncated statuses; the help button carries the explanation of the
         * symbols-only rule.
         */
        private GPanel createSymbolsPanel() {
            String helpHtml = "<html>Your search query consists entirely of special symbols (non-alphanumeric characters) "
                    + "that are reserved by the local database search system.<br /><br />" +
                    "This limitation only exists when your search query contains no letters or numbers. You can "
                    + "combine symbols with alphanumeric characters in your search query. Otherwise if the name of your "
                    + "documents contain only special symbols, you can try searching with <b>Match: Any</b> and identify them using "
                    + "another criteria such as a specific metadata value.<br /><br />Please note that this limitation "
                    + "only applies to local document searches. Searching for folders, actions, or files on shared "
                    + "databases will not be affected.</html>";

            GButton helpButton = GuiUtilities.createHelpButton("Search", helpHtml);
            GPanel fillPanel = new GPanel(new BorderLayout());
            fillPanel.add(helpButton);

            return createMessagePanel("Search failed on local documents - query contains only symbols", null, fillPanel);
        }

        private GPanel createIndexingPanel() {
            return createMessagePanel("Indexing is in progress...", "Document results may be incomplete for this search.", createRetryPanel());
        }

        /**
         * Rebuild recreates the index of the first local database service, and does nothing when
         * there is none.
         */
        private GPanel createRebuildPanel() {
            GButton button = new GButton("Rebuild");
            button.addActionListener(e -> {
                List<WritableDatabaseService> writableServices = PrivateApiUtilities.getLocalDatabaseServices();
                if (writableServices.size() > 0) {
                    writableServices.get(0).recreateSearchIndex();
                }
            });
            GPanel fillPanel = new GPanel(new BorderLayout());
            fillPanel.add(button);
            return createMessagePanel("Search failed on local documents - index is corrupt or missing", null, fillPanel);
        }

        /**
         * Nests an outer padded panel, a bordered tinted box with the optional action on its east
         * side, and an inner title and body panel. A null body leaves out the strut and text area
         * and centers the title. A null action adds nothing on the east.
         */
        private GPanel createMessagePanel(String title, String body, GPanel actionComponent) {
            GPanel panel = new GPanel(new BorderLayout());
            panel.setBorder(BorderFactory.createEmptyBorder(6, 10, 10, 10));

            GPanel l1 = new GPanel(new BorderLayout());
            l1.setOpaque(true);
            l1.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 1, 1, 1, SearchStyles.borderLightAlt),
                    BorderFactory.createEmptyBorder(5, 10, 5, 10)
            ));
            l1.setBackground(SearchStyles.panelLightAlt);

            GPanel l2 = new GPanel(new BorderLayout());

            GPanel titlePanel = new GPanel(new BorderLayout());

            GLabel titleLabel = new GLabel("<html><b>" + title + "</b></html>");
            titleLabel.setForeground(SearchStyles.textColorAlt);
            titlePanel.add(titleLabel, BorderLayout.CENTER);
            if (body != null) {
                titlePanel.add(Box.createVerticalStrut(5), BorderLayout.SOUTH);
            }

            l2.add(titlePanel, body != null ? BorderLayout.NORTH : BorderLayout.CENTER);

            if (body != null) {
                GTextArea textArea = new GTextArea(body);
                textArea.setOpaque(false);
                textArea.setEditable(false);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setForeground(SearchStyles.textColorAlt);
                SearchStyles.shrinkFont(textArea);

                l2.add(textArea, BorderLayout.CENTER);
            }

            if (actionComponent != null) {
                l1.add(actionComponent, BorderLayout.EAST);
            }

            l1.add(l2, BorderLayout.CENTER);
            panel.add(l1, BorderLayout.NORTH);

            return panel;
        }

        /**
         * Retry reruns the current search through GlobalSearchManager.refreshSearch.
         */
        private GPanel createRetryPanel() {
            GButton button = new GButton("Retry");
            button.addActionListener(event -> GlobalSearchManager.refreshSearch());
            GPanel panel = new GPanel(new BorderLayout());
            panel.add(button, BorderLayout.CENTER);
            return panel;
        }

        /**
         * Displays a status indicator panel for active searches.
         */
        final static class SearchingIndicator extends AbstractStatusPanel {
            private final AnimatedLabel label;
            /**
             * One shared indicator of each kind for all sections, so its text, visibility and
             * animation carry over from the last update wherever it is shown.
             */
            private static final SearchingIndicator activeInstance = new SearchingIndicator();
            private static final SearchingIndicator idleInstance = new SearchingIndicator();

            private SearchingIndicator() {
                this.label = new AnimatedLabel(2);

                setPanelPadding(2, 5, 2, 2);
                setPanelSize(600, 30);

                GPanel panel = new GPanel(new FlowLayout(FlowLayout.LEFT));
                panel.setPreferredSize(new Dimension(600, 30));

                label.setForeground(SearchStyles.textSecondary);
                label.setText("Searching...");
                panel.add(label);
                setContentPanel(panel);
            }

            /**
             * The label text always comes from the status, and the computed visibility also
             * decides whether the animation runs or stops.
             */
            @Override
            public void updateStatus(SearchStatus status) {
                boolean visible = status.getExceptions().size() == 0 && status.isCancelled();
                label.setText(status.getStatusText());
                setPanelVisible(visible);

                if (!visible) {
                    label.stop();
                } else {
                    label.start2();
                }
            }

            /**
             * Stops only the animation; text and visibility stay as they were.
             */
            public void stop() {
                label.stop();
            }

            /**
             * Updates and returns the shared instance rather than creating a new indicator.
             */
            public static SearchingIndicator forActiveSearch(SearchStatus status) {
                activeInstance.updateStatus(status);
                return activeInstance;
            }

            public static SearchingIndicator forIdleSearch(SearchStatus status) {
                idleInstance.updateStatus(status);
                return idleInstance;
            }
        }
    }
}
