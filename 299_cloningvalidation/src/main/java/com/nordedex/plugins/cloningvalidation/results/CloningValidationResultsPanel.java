/*
 * Builds and drives the cloning-validation results content: a filter section, a bar of actions and
 * the results sequence table, stacked in a grid inside an outer panel. createPanel must run before
 * any listener, updateFilterState or getResultsViews, because it creates the buttons, filter
 * popups and table that those use. The filter popups are given this panel; updateFilterState
 * reapplies the table's filters and highlights the button of each active one. The actions menu and
 * the collapse and expand links pass their work to the table, and getDialogOptions supplies Save
 * and Cancel and notifies the statistics when the dialog closes.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.components.CircleLabel;
import com.nordedex.plugins.cloningvalidation.mapping.CyclicCursor;
import com.nordedex.plugins.cloningvalidation.results.filters.AverageQualityFilterPanel;
import com.nordedex.plugins.cloningvalidation.results.filters.RegionFilterPanel;
import com.nordedex.plugins.cloningvalidation.results.filters.VariantsFilterPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CloningValidationResultsPanel extends Options {
    /**
     * Shared with the table and the region filter; it also receives the table's scroll pane.
     */
    private final CloningValidationStatistics statistics;
    /**
     * Wraps contentPanel so that the content can be anchored at the top left instead of centred.
     */
    private final JPanel outerPanel = new JPanel();
    private final JPanel contentPanel = new JPanel();
    private final CloningValidator validator;
    private JButton regionButton;
    private JButton variantsButton;
    private JButton averageQualityButton;
    private JPanel filterStatusPanel;
    private JButton collapseAllButton;
    private JButton expandAllButton;
    private JButton actionsButton;
    private JLabel clearFilterLabel;
    private JScrollPane scrollPane;
    private CloningValidationResultsSequenceTable sequenceTable;
    /**
     * Computed once in the constructor and passed to the variants filter.
     */
    private final boolean hasVariants;
    private RegionFilterPanel regionFilterPanel;
    private VariantsFilterPanel variantsFilter;
    private AverageQualityFilterPanel averageQualityFilter;

    public CloningValidationResultsPanel(
            CloningValidationStatistics results,
            CyclicCursor stageTracker,
            CloningValidator validator
    ) {
        contentPanel.setBorder(null);
        outerPanel.setBorder(null);
        this.statistics = results;
        this.validator = validator;
        // True when at least one Read node has one or more variants; other node types are ignored.
        hasVariants = results.getNodes().stream().anyMatch(node -> node instanceof CloningValidationStatistics.ContigStatistics.Read && ((CloningValidationStatistics.ContigStatistics.Read) node).variantCount > 0);
    }

    /**
     * Lays out three rows: filters, actions and table. Their weighty values of 0.2, 0.1 and 0.7
     * split any extra height between them.
     */
    protected JPanel createPanel() {
        outerPanel.setLayout(new GridBagLayout());
        contentPanel.setLayout(new GridBagLayout());

        GridBagConstraints contentConstraints = new GridBagConstraints();
        contentConstraints.gridx = 0;
        contentConstraints.gridy = 0;
        // The filter row takes the default single column, while the later rows span two.
        contentConstraints.insets = new Insets(12, 16, 0, 16);
        contentConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        contentConstraints.weighty = 0.2;
        addFilterSection(contentConstraints);

        // One constraints object is reused; add copies it, so each later row must reset every
        // field the previous row changed.
        contentConstraints.weighty = 0.1;
        contentConstraints.anchor = GridBagConstraints.CENTER;
        contentConstraints.gridy++;
        contentConstraints.gridx = 0;
        contentConstraints.gridwidth = 2;
        contentConstraints.insets = new Insets(8, 16, 0, 16);
        // Horizontal fill lets the actions bar stretch across the width, pushing its two sides to
        // the edges.
        contentConstraints.fill = GridBagConstraints.HORIZONTAL;
        addActionsSection(contentConstraints);

        contentConstraints.weighty = 0.7;
        contentConstraints.anchor = GridBagConstraints.LINE_START;
        contentConstraints.gridy++;
        contentConstraints.gridx = 0;
        contentConstraints.gridwidth = 2;
        // Switching to vertical fill lets the table row stretch in height but not in width.
        contentConstraints.fill = GridBagConstraints.VERTICAL;
        contentConstraints.insets = new Insets(8, 16, 0, 16);
        addTableSection(contentConstraints);

        contentPanel.revalidate();

        GridBagConstraints outerConstraints = new GridBagConstraints();
        // A weighty of 1 with a top-left anchor keeps the content at the top of the outer panel
        // instead of centring it vertically.
        outerConstraints.weighty = 1;
        outerConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        outerPanel.add(contentPanel, outerConstraints);

        return outerPanel;
    }

    /**
     * Creates the filter buttons, the hidden status line and the three filter popups, and wires
     * each button to its popup.
     */
    private void addFilterSection(GridBagConstraints contentConstraints) {
        JPanel filters = new JPanel();
        filters.setLayout(new BoxLayout(filters, BoxLayout.Y_AXIS));

        JLabel header = new JLabel("Filter results");
        header.setBorder(null);
        header.setFont(ResultsFonts.getBoldFont());
        header.setForeground(CloningValidationTheme.getTextColor());
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        filters.add(header);

        regionButton = new JButton(RegionFilterPanel.REGION_OPTION_LABEL);
        variantsButton = new JButton("Variants");
        averageQualityButton = new JButton("Average Quality");
        JPanel filterButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The -5 left inset cancels FlowLayout's default 5-pixel gap, so the buttons line up with
        // the header.
        filterButtons.setBorder(new EmptyBorder(8, -5, 0, 0));

        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(CloningValidationTheme.getSeparatorColor());
        separator.setPreferredSize(new Dimension(2, 20));
        filterButtons.add(variantsButton);
        filterButtons.add(separator);
        filterButtons.add(regionButton);
        filterButtons.setAlignmentX(Component.LEFT_ALIGNMENT);

        filters.add(filterButtons);

        filterStatusPanel = new JPanel();
        filterStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        filterStatusPanel.setBorder(new EmptyBorder(0, -5, 0, 0));

        JLabel info = new CircleLabel("i");
        info.setBorder(null);
        JLabel showingFiltered = new JLabel("Showing filtered results");
        clearFilterLabel = new JLabel("Clear filter");
        clearFilterLabel.setForeground(new Color(27351));
        clearFilterLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the link clears every filter at once.
        clearFilterLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clearAllFilters();
            }
        });


        filterStatusPanel.add(info);
        filterStatusPanel.add(showingFiltered);
        filterStatusPanel.add(clearFilterLabel);
        // Hidden until updateFilterState finds an active filter.
        filterStatusPanel.setVisible(false);
        filterStatusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        filters.add(filterStatusPanel);

        // The region filter receives every annotation across all references and the length of the
        // longest reference, which falls back to Integer.MAX_VALUE when there are none. Each
        // reference's document is fetched with IllegalStateException given as the failure type.
        regionFilterPanel = new RegionFilterPanel(
                this,
                statistics,
                statistics.getReferences().stream()
                        .flatMap(p -> ((SequenceDocument) p.getDocumentOrThrow(IllegalStateException.class)).getSequenceAnnotations().stream())
                        .collect(Collectors.toList()),
                regionButton,
                statistics
                        .getReferences()
                        .stream()
                        .map(p -> ((SequenceDocument) p.getDocumentOrThrow(IllegalStateException.class)).getSequenceLength())
                        .max(Integer::compare)
                        .orElse(Integer.MAX_VALUE)
        );
        variantsFilter = new VariantsFilterPanel(this, hasVariants);
        averageQualityFilter = new AverageQualityFilterPanel(this);

        regionButton.addActionListener(e -> {
            showRegionFilterMenu(regionButton);
        });

        variantsButton.addActionListener(e -> {
            showVariantsFilterMenu(variantsButton);
        });

        averageQualityButton.addActionListener(e -> {
            showAverageQualityMenu(averageQualityButton);
        });
        contentPanel.add(filters, contentConstraints);
    }

    /**
     * Builds a bar with the Actions menu button on the left and the Collapse all and Expand all
     * links on the right.
     */
    private void addActionsSection(GridBagConstraints contentConstraints) {
        JPanel actionsPanel = new JPanel(new BorderLayout());

        JPanel actionsButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        this.collapseAllButton = new JButton("Collapse all");
        this.expandAllButton = new JButton("Expand all");
        this.actionsButton = new JButton("Actions");
        actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        actionsButton.setIcon(ResultsIcons.getDropDownIcon());
        // The three buttons are styled as links: no border, no painted fill and the link colour.
        actionsButton.setBorder(null);
        collapseAllButton.setForeground(CloningValidationTheme.getLinkColor());
        expandAllButton.setForeground(CloningValidationTheme.getLinkColor());
        actionsButton.setForeground(CloningValidationTheme.getLinkColor());
        collapseAllButton.setOpaque(false);
        expandAllButton.setOpaque(false);
        actionsButton.setOpaque(false);
        collapseAllButton.setContentAreaFilled(false);
        expandAllButton.setContentAreaFilled(false);
        actionsButton.setContentAreaFilled(false);
        collapseAllButton.setBorderPainted(false);
        expandAllButton.setBorderPainted(false);
        actionsButton.setBorderPainted(false);
        FontMetrics metrics = collapseAllButton.getFontMetrics(collapseAllButton.getFont());
        // Caps each button at the size of its text in its own font, so the layout cannot widen it.
        collapseAllButton.setMaximumSize(new Dimension(metrics.stringWidth(collapseAllButton.getText()), metrics.getHeight()));
        metrics = expandAllButton.getFontMetrics(expandAllButton.getFont());
        expandAllButton.setMaximumSize(new Dimension(metrics.stringWidth(expandAllButton.getText()), metrics.getHeight()));
        metrics = actionsButton.getFontMetrics(actionsButton.getFont());
        actionsButton.setMaximumSize(new Dimension(metrics.stringWidth(actionsButton.getText()), metrics.getHeight()));
        collapseAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        expandAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        actionsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // These listeners read sequenceTable only when clicked; it is created later by
        // addTableSection, so clicks must come after createPanel has finished.
        collapseAllButton.addActionListener(e -> sequenceTable.collapseAll());
        expandAllButton.addActionListener(e -> sequenceTable.expandAll());
        actionsButton.addActionListener(e -> {
            showActionsMenu(actionsButton);
        });

        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(CloningValidationTheme.getSeparatorColor());
        separator.setPreferredSize(new Dimension(2, 20));
        actionsButtons.add(collapseAllButton);
        actionsButtons.add(separator);
        actionsButtons.add(expandAllButton);

        actionsPanel.add(actionsButtons, BorderLayout.EAST);
        actionsPanel.add(actionsButton, BorderLayout.WEST);
        actionsPanel.setMaximumSize(actionsPanel.getPreferredSize());
        contentPanel.add(actionsPanel, contentConstraints);
    }

    /**
     * The menu depends on the table's selection when it opens: with rows selected it acts on the
     * selected reads, otherwise it acts on every read shown.
     */
    private void showActionsMenu(JButton button) {
        JPopupMenu popupMenu = new JPopupMenu();
        if (sequenceTable.areAnySelected()) {
            popupMenu.add("Mark selected reads as valid").addActionListener(e -> sequenceTable.markSelectedReadsAsValid());
            popupMenu.add("Mark selected reads as not valid").addActionListener(e -> sequenceTable.markSelectedReadsAsNotValid());
            popupMenu.addSeparator();
            popupMenu.add("Clear validation status for selected reads").addActionListener(e -> sequenceTable.clearSelectedReadsValidationStatuses());
            popupMenu.addSeparator();
            popupMenu.add("Export selected as").addActionListener(e -> {
                try {
                    sequenceTable.exportSelected();
                } catch (IOException ex) {
                    // The IOException is rethrown unchecked, so it leaves the event listener as a
                    // runtime exception.
                    throw new RuntimeException(ex);
                }
            });
        } else {
            popupMenu.add("Mark shown reads as valid").addActionListener(e -> sequenceTable.markAllReadsAsValid());
            popupMenu.add("Mark shown reads as not valid").addActionListener(e -> sequenceTable.markAllReadsAsNotValid());
            popupMenu.addSeparator();
            popupMenu.add("Clear shown validation states").addActionListener(e -> sequenceTable.clearAllValidationStatuses());
            popupMenu.addSeparator();
            popupMenu.add("Export as").addActionListener(e -> {
                try {
                    sequenceTable.exportAll();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            });
        }
        popupMenu.show(button, button.getX(), button.getY() + button.getHeight());
    }

    /**
     * Wraps the table in a scroll pane with both scroll bars turned off and hooks up its wheel
     * handling; scrollPane must be set before configureTableScrolling runs.
     */
    private void addTableSection(GridBagConstraints contentConstraints) {
        sequenceTable = createTable();
        scrollPane = new JScrollPane(sequenceTable);
        scrollPane.setAlignmentY(0);

        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // With no scroll bars the table is shown at full size, and the surrounding panel does the
        // scrolling.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setAlignmentX(Component.RIGHT_ALIGNMENT);
        scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);

        contentPanel.add(scrollPane, contentConstraints);

        configureTableScrolling();

        sequenceTable.setBackground(CloningValidationTheme.getTableBackground());
        sequenceTable.setBorder(new CompoundBorder(ValidationBorders.getThinLineBorder(), new EmptyBorder(0, 16, 0, 16)));
    }


    private CloningValidationResultsSequenceTable createTable() {
        return new CloningValidationResultsSequenceTable(statistics, this, validator);
    }

    private void configureTableScrolling() {
        // Unshifted wheel events scroll the enclosing panel instead of the table
        scrollPane.addMouseWheelListener(e -> {
            // Wheel events with Shift held are not passed on and stay with the scroll pane.
            if (!e.isShiftDown()) {
                getPanel().dispatchEvent(e);
            }
        });
        // Hands the scroll pane to the statistics object.
        statistics.registerScrollPane(scrollPane);
    }

    /**
     * Save does no work of its own and returns true; it is the default button. The close listener
     * calls statistics.dialogClosed however the dialog is closed.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction share = new Dialogs.DialogAction("Save") {
            @Override
            public boolean performed(GDialog source) {
                return true;
            }
        };
        Dialogs.DialogAction cancel = Dialogs.CANCEL;
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[] {
                share,
                cancel
        }, "Cloning Validation");
        dialogOptions.setDefaultButton(share);
        dialogOptions.addDialogClosedListener(dialog -> {
            statistics.dialogClosed();
        });
        return dialogOptions;
    }

    private void showRegionFilterMenu(JComponent button) {
        regionFilterPanel.showPopup(button);
    }

    private void showVariantsFilterMenu(JComponent button) {
        variantsFilter.showPopup(button);
    }

    private void showAverageQualityMenu(JComponent button) {
        averageQualityFilter.showPopup(button);
    }

    /**
     * Shows the status line, reapplies filters, then counts the table's non-null filters. With
     * region and variants active the count is 2 and the link reads "Clear filters"; with one it
     * reads "Clear filter"; with none the status line is hidden again.
     */
    public void updateFilterState() {
        int count = 0;
        filterStatusPanel.setVisible(true);
        sequenceTable.applyFilters();
        if (sequenceTable.getAverageQualityFilter() != null) {
            highlightButton(averageQualityButton);
            count += 1;
        } else {
            resetButton(averageQualityButton);
        }
        if (sequenceTable.getVariantsFilter() != null) {
            highlightButton(variantsButton);
            count += 1;
        } else {
            resetButton(variantsButton);
        }
        if (sequenceTable.getRegionFilter() != null) {
            highlightButton(regionButton);
            count += 1;
        } else {
            resetButton(regionButton);
        }
        if (count > 1) {
            clearFilterLabel.setText("Clear filters");
        } else {
            clearFilterLabel.setText("Clear filter");
            if (count == 0) {
                filterStatusPanel.setVisible(false);
            }
        }
    }

    private void highlightButton(JButton button) {
        button.setBackground(new Color(5741538));
        button.setForeground(CloningValidationTheme.getTextColor());
    }

    /**
     * A null background makes the button take its parent's background colour.
     */
    public void resetButton(JButton button) {
        button.setBackground(null);
        button.setForeground(CloningValidationTheme.getTextColor());
    }

    /**
     * Hides the status line, clears the table's filters and resets all three buttons. The region
     * button's label is also reset, because the region filter panel holds that button.
     */
    private void clearAllFilters() {
        filterStatusPanel.setVisible(false);
        sequenceTable.clearFilters();
        resetButton(averageQualityButton);
        resetButton(variantsButton);
        resetButton(regionButton);
        regionButton.setText(RegionFilterPanel.REGION_OPTION_LABEL);
    }

    /**
     * The table is the only results view.
     */
    public List<CloningValidationResultsView> getResultsViews() {
        return Collections.singletonList(sequenceTable);
    }

    /**
     * Revalidates from the inner content out to the options panel, so size changes reach the
     * enclosing layout.
     */
    void revalidateAll() {
        contentPanel.revalidate();
        outerPanel.revalidate();
        getPanel().revalidate();
    }
}
