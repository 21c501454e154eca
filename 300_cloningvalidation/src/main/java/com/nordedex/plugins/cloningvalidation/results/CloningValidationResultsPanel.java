/*
 * Builds the results screen of a cloning validation run as an Options panel whose content stacks
 * three rows in a GridBagLayout: a filter section, an actions bar and the results table in a
 * scroll pane. Filter buttons hand themselves to their filter panels, which call back into
 * updateFilterState; that method applies the filters on the table and restyles the buttons and the
 * status strip. The actions bar passes collapse, expand, mark, clear and export requests to the
 * table, using selected-read or shown-read variants depending on whether any rows are selected.
 * Buttons, the status strip and the table exist only after createPanel has run, so filter
 * callbacks and actions depend on it having run first. The dialog options add Save and Cancel and
 * tell the statistics object when the dialog closes.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloningvalidation.components.CircleLabel;
import com.nordedex.plugins.cloningvalidation.mapping.StagePanel;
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
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CloningValidationResultsPanel extends Options {

    /**
     * Source of the contigs and documents shown here; it also receives the table's scroll pane and
     * is told when the dialog closes.
     */
    private final CloningValidationStatistics statistics;

    /**
     * The outer panel returned by createPanel; it holds content pinned to its top-left corner.
     */
    private final JPanel root = new JPanel();
    /**
     * Holds the three stacked rows: filters, actions bar and table.
     */
    private final JPanel content = new JPanel();

    private final ValidationProcessor validator;

    /**
     * Filter buttons stay null until addFilterSection runs inside createPanel.
     */
    private JButton regionButton;
    private JButton variantsButton;
    private JButton qualityButton;

    /**
     * Visible only while at least one filter is active, as decided by updateFilterState and
     * clearFilters.
     */
    private JPanel filterStatusPanel;
    private JButton collapseAllButton;
    private JButton expandAllButton;
    private JButton actionsButton;

    /**
     * Its text switches between singular and plural with the number of active filters.
     */
    private JLabel clearFilterLabel;

    private JScrollPane scrollPane;

    private CloningValidationResultsSequenceTable resultsTable;
    private StagePanel stagePanel;

    /**
     * True when any contig entry is a ReadStatistics with a positive count; it is passed to
     * VariantsFilterPanel.
     */
    private boolean hasVariants;

    private RegionFilterPanel regionFilterPanel;
    private VariantsFilterPanel variantsFilterPanel;
    private AverageQualityFilterPanel qualityFilterPanel;

    /**
     * Only stores references and computes hasVariants; no Swing components are built until
     * createPanel is called.
     */
    public CloningValidationResultsPanel(CloningValidationStatistics results, StagePanel stagePanel, ValidationProcessor validator) {
        content.setBorder(null);
        root.setBorder(null);
        this.statistics = results;
        this.stagePanel = stagePanel;
        this.validator = validator;
        // Example: entries of ReadStatistics with counts 0 and 3 give true; an empty contig list
        // or one with no ReadStatistics entries gives false.
        hasVariants = results.getContigs().stream().anyMatch(entry -> {
            if (entry instanceof CloningValidationStatistics.Contig.ReadStatistics) {
                CloningValidationStatistics.Contig.ReadStatistics readEntry = (CloningValidationStatistics.Contig.ReadStatistics) entry;
                return readEntry.count > 0;
            }
            return false;
        });
    }

    /**
     * Lays out rows at gridy 0, 1 and 2 with weighty .2, .1 and .7, so any spare height is split
     * 20/10/70 between filters, actions bar and table.
     */
    @Override
    protected JPanel createPanel() {
        root.setLayout(new GridBagLayout());
        content.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        // The first row gets a 12-pixel top inset; later rows use 8.
        constraints.insets = new Insets(12, 16, 0, 16);
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.weighty = .2;

        addFilterSection(constraints);

        // The same constraints object is reused for each row, which works because GridBagLayout
        // copies the constraints on add; every field that differs from the previous row must
        // therefore be set again here.
        constraints.weighty = .1;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.insets = new Insets(8, 16, 0, 16);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        addActionsBar(constraints);

        constraints.weighty = .7;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.insets = new Insets(8, 16, 0, 16);
        addResultsTable(constraints);

        content.revalidate();

        // Weighty 1 with a FIRST_LINE_START anchor keeps content at the top-left of root rather
        // than centred in it.
        GridBagConstraints rootConstraints = new GridBagConstraints();
        rootConstraints.weighty = 1;
        rootConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        root.add(content, rootConstraints);
        return root;
    }

    /**
     * Builds the label, the filter button row and the hidden status strip, creates the three
     * filter panels and wires the buttons to them.
     */
    private void addFilterSection(GridBagConstraints constraints) {
        JPanel sectionPanel = new JPanel();
        sectionPanel.setLayout(new BoxLayout(sectionPanel, BoxLayout.Y_AXIS));

        JLabel filterLabel = new JLabel("Filter results");
        filterLabel.setBorder(null);
        filterLabel.setFont(UiFonts.getLabelFont());
        filterLabel.setForeground(ValidationColors.getTextColor());
        filterLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        sectionPanel.add(filterLabel);

        regionButton = new JButton(RegionFilterPanel.REGION_BUTTON_TEXT);
        variantsButton = new JButton("Variants");
        qualityButton = new JButton("Average Quality");

        JPanel fl = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The -5 left inset cancels FlowLayout's default 5-pixel horizontal gap so the buttons
        // line up with the label above.
        fl.setBorder(new EmptyBorder(8, -5, 0, 0));
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(ValidationColors.getLightShade());
        separator.setPreferredSize(new Dimension(2, 20));
        fl.add(variantsButton);
        fl.add(separator);
        fl.add(regionButton);
        fl.setAlignmentX(Component.LEFT_ALIGNMENT);
        sectionPanel.add(fl);

        filterStatusPanel = new JPanel();
        filterStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        // Same -5 offset as the button row, so the status strip lines up too.
        filterStatusPanel.setBorder(new EmptyBorder(0, -5, 0, 0));
        JLabel filterStatusIndicator = new CircleLabel("i");
        filterStatusIndicator.setBorder(null);
        JLabel filterStatusText = new JLabel("Showing filtered results");
        clearFilterLabel = new JLabel("Clear filter");
        clearFilterLabel.setForeground(new Color(0x6AD7));
        clearFilterLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the label clears every filter at once, through the same path as clearFilters.
        clearFilterLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clearFilters();
            }
        });

        filterStatusPanel.add(filterStatusIndicator);
        filterStatusPanel.add(filterStatusText);
        filterStatusPanel.add(clearFilterLabel);
        filterStatusPanel.setVisible(false);
        filterStatusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        sectionPanel.add(filterStatusPanel);

        // The region filter receives every sequence annotation of every document flattened into
        // one list, plus the longest sequence length; for lengths 1200 and 3500 it gets 3500, and
        // with no documents it gets Integer.MAX_VALUE. A document that is not a SequenceDocument
        // fails the cast with ClassCastException.
        regionFilterPanel = new RegionFilterPanel(
                this,
                statistics,
                statistics.getDocuments().stream()
                        .flatMap(doc -> ((SequenceDocument) doc.getDocumentOrThrow(IllegalStateException.class)).getSequenceAnnotations().stream())
                        .collect(Collectors.toList()),
                regionButton,
                statistics.getDocuments().stream()
                        .map(doc -> ((SequenceDocument) doc.getDocumentOrThrow(IllegalStateException.class)).getSequenceLength())
                        .max(Integer::compare)
                        .orElse(Integer.MAX_VALUE)
        );
        variantsFilterPanel = new VariantsFilterPanel(this, hasVariants);
        qualityFilterPanel = new AverageQualityFilterPanel(this);

        // Each button passes itself to its filter panel's onComponentAdded as the invoker.
        regionButton.addActionListener(e -> onRegionFilterChanged(regionButton));
        variantsButton.addActionListener(e -> onVariantsFilterChanged(variantsButton));
        qualityButton.addActionListener(e -> onQualityFilterChanged(qualityButton));

        content.add(sectionPanel, constraints);
    }

    /**
     * Places the Actions button on the west side and collapse/expand on the east, styled as
     * borderless hyperlink-coloured text.
     */
    private void addActionsBar(GridBagConstraints constraints) {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel plainActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));

        collapseAllButton = new JButton("Collapse all");
        expandAllButton = new JButton("Expand all");
        actionsButton = new JButton("Actions");
        actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        actionsButton.setIcon(UiIcons.getActionsIcon());
        actionsButton.setBorder(null);
        collapseAllButton.setForeground(ValidationColors.getHyperlinkColor());
        expandAllButton.setForeground(ValidationColors.getHyperlinkColor());
        actionsButton.setForeground(ValidationColors.getHyperlinkColor());
        collapseAllButton.setOpaque(false);
        expandAllButton.setOpaque(false);
        actionsButton.setOpaque(false);
        collapseAllButton.setContentAreaFilled(false);
        expandAllButton.setContentAreaFilled(false);
        actionsButton.setContentAreaFilled(false);
        collapseAllButton.setBorderPainted(false);
        expandAllButton.setBorderPainted(false);
        actionsButton.setBorderPainted(false);
        // Each button's maximum size is clamped to its text width and font height, measured with
        // its own font.
        FontMetrics fm = collapseAllButton.getFontMetrics(collapseAllButton.getFont());
        collapseAllButton.setMaximumSize(new Dimension(fm.stringWidth(collapseAllButton.getText()), fm.getHeight()));
        fm = expandAllButton.getFontMetrics(expandAllButton.getFont());
        expandAllButton.setMaximumSize(new Dimension(fm.stringWidth(expandAllButton.getText()), fm.getHeight()));
        fm = actionsButton.getFontMetrics(actionsButton.getFont());
        actionsButton.setMaximumSize(new Dimension(fm.stringWidth(actionsButton.getText()), fm.getHeight()));
        collapseAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        expandAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        actionsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // These listeners read resultsTable at click time, after addResultsTable has assigned it
        // later in createPanel.
        collapseAllButton.addActionListener(e -> resultsTable.collapseAll());
        expandAllButton.addActionListener(e -> resultsTable.expandAll());
        actionsButton.addActionListener(e -> showActionsMenu(actionsButton));

        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(ValidationColors.getLightShade());
        separator.setPreferredSize(new Dimension(2, 20));
        plainActions.add(collapseAllButton);
        plainActions.add(separator);
        plainActions.add(expandAllButton);
        panel.add(plainActions, BorderLayout.EAST);

        panel.add(actionsButton, BorderLayout.WEST);
        // The bar's maximum size is fixed at its preferred size as computed when it is built.
        panel.setMaximumSize(panel.getPreferredSize());
        content.add(panel, constraints);
    }

    /**
     * Builds a fresh menu on each click, so its entries follow the current selection:
     * selected-read actions if any row is selected, shown-read actions otherwise.
     */
    private void showActionsMenu(JButton actionsButton) {
        JPopupMenu menu = new JPopupMenu();
        if (resultsTable.areAnySelected()) {
            menu.add("Mark selected reads as valid").addActionListener(e -> resultsTable.markSelectedReadsAsValid());
            menu.add("Mark selected reads as not valid").addActionListener(e -> resultsTable.markSelectedReadsAsNotValid());
            menu.addSeparator();
            menu.add("Clear validation status for selected reads").addActionListener(e -> resultsTable.clearSelectedReadsValidationStatuses());
            menu.addSeparator();
            menu.add("Export selected as").addActionListener(e -> {
                try {
                    resultsTable.exportSelected();
                } catch (IOException e1) {
                    // The checked IOException is wrapped so it can leave the listener; it
                    // propagates as a RuntimeException on the event thread.
                    throw new RuntimeException(e1);
                }
            });
        } else {
            menu.add("Mark shown reads as valid").addActionListener(e -> resultsTable.markAllReadsAsValid());
            menu.add("Mark shown reads as not valid").addActionListener(e -> resultsTable.markAllReadsAsNotValid());
            menu.addSeparator();
            menu.add("Clear shown validation states").addActionListener(e -> resultsTable.clearAllValidationStatuses());
            menu.addSeparator();
            menu.add("Export as").addActionListener(e -> {
                try {
                    resultsTable.exportAll();
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                }
            });
        }
        menu.show(actionsButton, actionsButton.getX(), actionsButton.getY() + actionsButton.getHeight());
    }

    /**
     * Both scroll bar policies are NEVER, so the scroll pane shows no bars and wheel events are
     * routed by configureScrollPane.
     */
    private void addResultsTable(GridBagConstraints constraints) {
        resultsTable = createResultsTable();
        scrollPane = new JScrollPane(resultsTable);
        scrollPane.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setAlignmentX(JScrollPane.RIGHT_ALIGNMENT);
        scrollPane.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
        // The scroll pane must be added to content before configureScrollPane registers it with
        // statistics.
        content.add(scrollPane, constraints);
        configureScrollPane();
        resultsTable.setBackground(ValidationColors.getPanelDarkColor());
        resultsTable.setBorder(new CompoundBorder(
                ValidationBorders.getInsetLineBorder(),
                new EmptyBorder(0, 16, 0, 16)
        ));
    }

    /**
     * Passes this panel so the table can call back into it, for example for filter state.
     */
    private CloningValidationResultsSequenceTable createResultsTable() {
        return new CloningValidationResultsSequenceTable(statistics, this, validator);
    }

    private void configureScrollPane() {
        // Plain wheel scrolling is passed on to the outer panel; shift-scrolling stays with the table
        scrollPane.addMouseWheelListener(event -> {
            if (!event.isShiftDown()) {
                getPanel().dispatchEvent(event);
            }
        });
        // The statistics object keeps the scroll pane registered with it.
        statistics.registerScrollPane(scrollPane);
    }

    /**
     * Save's performed does nothing beyond returning true; Save is the default button, and the
     * closed listener ignores its argument, so statistics.onDialogClosed runs whichever way the
     * dialog is closed.
     */
    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction saveAction = new Dialogs.DialogAction("Save") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                saveAction,
                Dialogs.CANCEL
        }, "Cloning Validation");
        options.setDefaultButton(saveAction);
        options.addDialogClosedListener((equal) -> statistics.onDialogClosed());
        return options;
    }

    /**
     * The stage panel given to the constructor fills the dialog's left button area.
     */
    @Override
    public Component getExtraLeftButtonPanelComponent() {
        return stagePanel;
    }

    /**
     * Each filter handler only forwards the clicked button to its own filter panel.
     */
    private void onRegionFilterChanged(JComponent invoker) {
        regionFilterPanel.onComponentAdded(invoker);
    }

    private void onVariantsFilterChanged(JComponent invoker) {
        variantsFilterPanel.onComponentAdded(invoker);
    }

    private void onQualityFilterChanged(JComponent invoker) {
        qualityFilterPanel.onComponentAdded(invoker);
    }

    /**
     * Shows the strip, applies the filters on the table, then treats each non-null filter
     * (quality, variants, region) as active. Example: region and variants set gives count 2, so
     * the label reads "Clear filters"; no filter set gives count 0 and hides the strip again.
     */
    public void updateFilterState() {
        int filterCount = 0;
        filterStatusPanel.setVisible(true);
        resultsTable.applyFilters();
        if (resultsTable.getAverageQualityFilter() != null) {
            highlightFilterButton(qualityButton);
            filterCount++;
        } else {
            resetFilterButton(qualityButton);
        }
        if (resultsTable.getVariantsFilter() != null) {
            highlightFilterButton(variantsButton);
            filterCount++;
        } else {
            resetFilterButton(variantsButton);
        }
        if (resultsTable.getRegionFilter() != null) {
            highlightFilterButton(regionButton);
            filterCount++;
        } else {
            resetFilterButton(regionButton);
        }
        if (filterCount > 1) {
            clearFilterLabel.setText("Clear filters");
        } else {
            clearFilterLabel.setText("Clear filter");
            if (filterCount == 0) {
                filterStatusPanel.setVisible(false);
            }
        }
    }

    /**
     * Active filters get a fixed blue background; the text colour matches the reset state.
     */
    private void highlightFilterButton(JButton button) {
        button.setBackground(new Color(0x579BE2));
        button.setForeground(ValidationColors.getTextColor());
    }

    /**
     * A null background makes the button fall back to its look-and-feel default.
     */
    public void resetFilterButton(JButton button) {
        button.setBackground(null);
        button.setForeground(ValidationColors.getTextColor());
    }

    /**
     * Hides the strip, clears the table's filters and resets all three buttons; only the region
     * button also gets its label put back to the default constant.
     */
    public void clearFilters() {
        filterStatusPanel.setVisible(false);
        resultsTable.clearFilters();
        resetFilterButton(qualityButton);
        resetFilterButton(variantsButton);
        resetFilterButton(regionButton);
        regionButton.setText(RegionFilterPanel.REGION_BUTTON_TEXT);
    }

    public void setResultsListener(CloningValidationResultsView.ResultsViewListener resultsListener) {
    }

    /**
     * An unmodifiable one-element list holding the table, which is null before createPanel runs.
     */
    public List<CloningValidationResultsView> getResultsViews() {
        return Collections.singletonList(resultsTable);
    }

    /**
     * Revalidates from the inner content outward, up to the Options panel, so size changes in the
     * table reach the enclosing layout.
     */
    void revalidateAll() {
        content.revalidate();
        root.revalidate();
        getPanel().revalidate();
    }
}
