/*
 * Builds the Swing results view for a cloning validation run as an Options panel: a filter header
 * whose buttons open filter popups, a status line shown while filters are active, an actions bar,
 * and the sequence table inside a scroll pane. createPanel must run before any listener, filter
 * callback or getResultViews call, because it assigns the buttons, filter panels and table that
 * those paths use. Each filter panel is handed this object and calls back refreshFilterState,
 * which makes the table reapply its filters and then restyles the buttons to match. The statistics
 * object supplies the documents and rows, keeps the scroll pane synchronised, and has its viewers
 * released when the dialog closes.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.components.CircleLabel;
import com.nordedex.plugins.cloningvalidation.mapping.StageTracker;
import com.nordedex.plugins.cloningvalidation.results.filters.QualityFilterPanel;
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
     * Source of every row and document shown; the constructor receives it, and the region filter
     * and the table both read from it.
     */
    private final CloningValidationStatistics statistics;
    private final JPanel mainPanel = new JPanel();
    private final JPanel tablePanel = new JPanel();
    /**
     * Not used here except to pass it on to the sequence table.
     */
    private final CloningValidator validator;

    /**
     * These controls stay null until createPanel builds them; refreshFilterState and
     * clearAllFilters restyle the three filter buttons.
     */
    private JButton regionFilterButton;
    private JButton variantsButton;
    private JButton qualityButton;
    private JPanel filterStatusPanel;
    private JButton collapseAllButton;
    private JButton expandAllButton;
    private JButton actionsButton;

    private JLabel clearFilterLabel;

    private JScrollPane scrollPane;
    private CloningValidationResultsSequenceTable sequenceTable;
    /**
     * Computed once in the constructor and passed to VariantsFilterPanel, so later changes to
     * annotation counts do not alter it.
     */
    private final boolean hasVariants;

    private RegionFilterPanel regionFilterPanel;
    private VariantsFilterPanel variantsFilterPanel;
    private QualityFilterPanel qualityFilterPanel;

    public CloningValidationResultsPanel(CloningValidationStatistics results, StageTracker tracker, CloningValidator validator) {
        tablePanel.setBorder(null);
        mainPanel.setBorder(null);
        statistics = results;
        this.validator = validator;
        // True when at least one read-level statistic has a positive annotationCount; entries of
        // any other statistics type count as false. For example, reads with counts 0 and 3 give
        // true, and reads with counts 0 and 0 give false.
        hasVariants = results.getAllStatistics().stream()
                .anyMatch(readStatistic -> {
                    if(readStatistic instanceof CloningValidationStatistics.SequenceStatistics.ReadStatistics) {
                        return ((CloningValidationStatistics.SequenceStatistics.ReadStatistics)readStatistic).annotationCount > 0;
                    }
                    return false;
                });
    }

    /**
     * Lays tablePanel out in three GridBag rows (gridy 0, 1, 2): filter controls, actions bar,
     * results table. One constraints object is mutated between adds; GridBagLayout keeps a copy of
     * the constraints at each add, so later changes affect only the rows added after them.
     */
    protected JPanel createPanel() {
        mainPanel.setLayout(new GridBagLayout());
        tablePanel.setLayout(new GridBagLayout());


        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;

        constraints.insets = new Insets(12, 16, 0, 16);

        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        // Extra vertical space is shared by weight: 0.2 for the filter row, 0.1 for the actions
        // bar and 0.7 for the table.
        constraints.weighty = 0.2;
        addFilterControls(constraints);
        constraints.weighty = 0.1;
        constraints.anchor = GridBagConstraints.CENTER;

        constraints.gridy++;
        constraints.gridx = 0;
        // The last two rows span two columns and fill horizontally, so they stretch across the
        // full width while the filter row keeps its own size.
        constraints.gridwidth = 2;

        constraints.insets = new Insets(8, 16, 0, 16);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        addActionsBar(constraints);
        constraints.weighty = 0.7;
        constraints.anchor=GridBagConstraints.LINE_START;

        constraints.gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = new Insets(8, 16, 0, 16);
        addResultsTable(constraints);
        tablePanel.revalidate();

        GridBagConstraints mainPanelConstraints = new GridBagConstraints();
        // tablePanel sits in mainPanel's single cell; weighty 1.0 gives that cell all spare
        // height, and the anchor pins the unfilled panel to the top-left corner.
        mainPanelConstraints.weighty = 1.0;
        mainPanelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;

        mainPanel.add(tablePanel, mainPanelConstraints);

        return mainPanel;
    }

    /**
     * Builds the heading, the filter buttons and the hidden status line, then creates the three
     * filter popup panels that the buttons open.
     */
    private void addFilterControls(GridBagConstraints constraints) {
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.Y_AXIS));

        JLabel filterLabel = new JLabel("Filter results");
        filterLabel.setBorder(null);
        filterLabel.setFont(Fonts.getHeadingFont());
        filterLabel.setForeground(ColorPalette.getTextColor());
        filterLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        filterPanel.add(filterLabel);

        regionFilterButton = new JButton(RegionFilterPanel.DEFAULT_BUTTON_TEXT);
        variantsButton = new JButton("Variants");
        qualityButton = new JButton("Average Quality");
        JPanel filterButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        // The -5 left inset cancels FlowLayout's default 5-pixel horizontal gap, so the first
        // button lines up with the heading.
        filterButtonsPanel.setBorder(new EmptyBorder(8, -5, 0, 0));
        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(ColorPalette.getSeparatorColor());
        separator.setPreferredSize(new Dimension(2, 20));

        filterButtonsPanel.add(variantsButton);
        filterButtonsPanel.add(separator);
        filterButtonsPanel.add(regionFilterButton);

        filterButtonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterPanel.add(filterButtonsPanel);

        // Starts hidden; refreshFilterState shows it while at least one filter is active.
        filterStatusPanel = new JPanel();
        filterStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        filterStatusPanel.setBorder(new EmptyBorder(0, -5, 0, 0));
        JLabel infoLabel = new CircleLabel("i");
        infoLabel.setBorder(null);

        JLabel filterInfoLabel = new JLabel("Showing filtered results");
        clearFilterLabel = new JLabel("Clear filter");
        clearFilterLabel.setForeground(new Color(27351));
        clearFilterLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking the link-style label removes every filter at once through clearAllFilters.
        clearFilterLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clearAllFilters();
            }
        });
        filterStatusPanel.add(infoLabel);
        filterStatusPanel.add(filterInfoLabel);
        filterStatusPanel.add(clearFilterLabel);
        filterStatusPanel.setVisible(false);
        filterStatusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        filterPanel.add(filterStatusPanel);

        // The region filter receives the annotations of every document pooled into one list, plus
        // the longest sequence length. Lengths 1200 and 5400 give 5400, and an empty document list
        // gives Integer.MAX_VALUE. Each document is cast to SequenceDocument, so any other
        // document type fails the cast.
        regionFilterPanel = new RegionFilterPanel(this, statistics, statistics.getDocuments().stream()
                .flatMap(doc -> ((SequenceDocument) doc.getDocumentOrThrow(IllegalStateException.class)).getSequenceAnnotations().stream()).collect(Collectors.toList()),
                regionFilterButton, statistics.getDocuments().stream().map(doc -> ((SequenceDocument) doc.getDocumentOrThrow(IllegalStateException.class)).getSequenceLength()).max(Integer::compare).orElse(Integer.MAX_VALUE));
        variantsFilterPanel = new VariantsFilterPanel(this, hasVariants);
        qualityFilterPanel = new QualityFilterPanel(this);

        // Each button opens its own popup anchored to itself; the popups report changes back
        // through refreshFilterState.
        regionFilterButton.addActionListener(ae -> applyRegionFilter(regionFilterButton));
        variantsButton.addActionListener(ae -> applyVariantsFilter(variantsButton));
        qualityButton.addActionListener(ae -> applyQualityFilter(qualityButton));
        tablePanel.add(filterPanel, constraints);
    }

    /**
     * Builds the bar with a link-styled Actions button on the left and collapse/expand links on
     * the right.
     */
    private void addActionsBar(GridBagConstraints constraints) {
        JPanel actionsPanel = new JPanel(new BorderLayout());
        JPanel collapseExpandPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        collapseAllButton = new JButton("Collapse all");
        expandAllButton = new JButton("Expand all");
        actionsButton = new JButton("Actions");
        actionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        actionsButton.setIcon(Icons2.getDropDownIcon());
        actionsButton.setBorder(null);
        collapseAllButton.setForeground(ColorPalette.getLinkColor());
        expandAllButton.setForeground(ColorPalette.getLinkColor());
        actionsButton.setForeground(ColorPalette.getLinkColor());
        collapseAllButton.setOpaque(false);
        expandAllButton.setOpaque(false);
        actionsButton.setOpaque(false);
        collapseAllButton.setContentAreaFilled(false);
        expandAllButton.setContentAreaFilled(false);
        actionsButton.setContentAreaFilled(false);
        collapseAllButton.setBorderPainted(false);
        expandAllButton.setBorderPainted(false);
        actionsButton.setBorderPainted(false);
        // Each button's maximum size is capped at its text width by the font height, so the
        // borderless link buttons do not grow in the layout.
        FontMetrics metrics = collapseAllButton.getFontMetrics(collapseAllButton.getFont());
        Dimension size = new Dimension(metrics.stringWidth( collapseAllButton.getText()), metrics.getHeight());
        collapseAllButton.setMaximumSize(size);
        metrics = expandAllButton.getFontMetrics(expandAllButton.getFont());
        size = new Dimension(metrics.stringWidth( expandAllButton.getText()), metrics.getHeight());
        expandAllButton.setMaximumSize(size);
        metrics = actionsButton.getFontMetrics(actionsButton.getFont());
        size = new Dimension(metrics.stringWidth( actionsButton.getText()), metrics.getHeight());
        actionsButton.setMaximumSize(size);
        collapseAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        expandAllButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        actionsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // These listeners read sequenceTable when clicked, not when added; it is assigned later in
        // createPanel, before any click can arrive.
        collapseAllButton.addActionListener(ae -> sequenceTable.collapseAll());
        expandAllButton.addActionListener(ae -> sequenceTable.expandAll());
        actionsButton.addActionListener(e -> showActionsMenu(actionsButton));

        JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
        separator.setForeground(ColorPalette.getSeparatorColor());
        separator.setPreferredSize(new Dimension(2, 20));

        collapseExpandPanel.add(collapseAllButton);
        collapseExpandPanel.add(separator);
        collapseExpandPanel.add(expandAllButton);

        actionsPanel.add(collapseExpandPanel, BorderLayout.EAST);

        actionsPanel.add(actionsButton, BorderLayout.WEST);
        // Pins the bar to its preferred size so the horizontal fill does not stretch it.
        actionsPanel.setMaximumSize(actionsPanel.getPreferredSize());

        tablePanel.add(actionsPanel, constraints);
    }

    /**
     * Builds a fresh menu on each click, so its entries follow the selection at that moment. With
     * any rows selected, the actions apply to the selected reads; otherwise they apply to every
     * read currently shown.
     */
    private void showActionsMenu(JButton actionsButton){
        JPopupMenu popup = new JPopupMenu();
        if(sequenceTable.areAnySelected()) {
            popup.add("Mark selected reads as valid").addActionListener(e->sequenceTable.markSelectedReadsAsValid());
            popup.add("Mark selected reads as not valid").addActionListener(e -> sequenceTable.markSelectedReadsAsNotValid());
            popup.addSeparator();
            popup.add("Clear validation status for selected reads").addActionListener(e -> sequenceTable.clearSelectedReadsValidationStatuses());
            popup.addSeparator();
            popup.add("Export selected as").addActionListener(e ->{
                try {
                    sequenceTable.exportSelected();
                }
                catch(IOException ex){
                    // ActionListener cannot throw checked exceptions, so the export's IOException
                    // is rethrown unchecked.
                    throw new RuntimeException(ex);
                }
            });
        }
        else {
            popup.add("Mark shown reads as valid").addActionListener(e -> sequenceTable.markAllReadsAsValid());
            popup.add("Mark shown reads as not valid").addActionListener(e -> sequenceTable.markAllReadsAsNotValid());
            popup.addSeparator();
            popup.add("Clear shown validation states").addActionListener(e -> sequenceTable.clearAllValidationStatuses());
            popup.addSeparator();
            popup.add("Export as").addActionListener(e -> {
                try {
                    sequenceTable.exportAll();
                }
                catch(IOException ex){
                    throw new RuntimeException(ex);
                }
            });
        }
        // The menu is placed using the button's x and y plus the button's height.
        popup.show(actionsButton, actionsButton.getX(), actionsButton.getY() + actionsButton.getHeight());
    }

    /**
     * Wraps the table in a scroll pane with both scrollbars turned off, then adds scroll
     * forwarding and the table's background and border.
     */
    private void addResultsTable(GridBagConstraints constraints) {
        sequenceTable = createSequenceTable();
        scrollPane = new JScrollPane(sequenceTable);
        scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        scrollPane.setBorder(null);
        scrollPane.setAlignmentX(Component.RIGHT_ALIGNMENT);
        scrollPane.setAlignmentY(Component.TOP_ALIGNMENT);

        tablePanel.add(scrollPane, constraints);

        installScrollForwarding();
        sequenceTable.setBackground(ColorPalette.getBackgroundColor());
        // The compound border adds 16 pixels of inner padding on the left and right inside the
        // table border.
        sequenceTable.setBorder(new CompoundBorder(ValidationBorders.getTableBorder(), new EmptyBorder(0, 16, 0, 16)));
    }

    private CloningValidationResultsSequenceTable createSequenceTable() {
        return new CloningValidationResultsSequenceTable(statistics, this, validator);
    }

    private void installScrollForwarding() {
        // Plain wheel scrolling is passed on to the enclosing panel; shift-scrolling stays with the table
        scrollPane.addMouseWheelListener((e) -> {
            if(!e.isShiftDown()) {
                getPanel().dispatchEvent(e);
            }
        });
        // The scroll pane is registered with the statistics object as a synced component.
        statistics.addSyncedComponent(scrollPane);
    }

    /**
     * Offers Save, the default button, and Cancel under the dialog title.
     */
    public Dialogs.DialogOptions getDialogOptions() {
        Dialogs.DialogAction saveAction = new Dialogs.DialogAction("Save") {
            // Save performs no work of its own and returns true.
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        Dialogs.DialogAction cancelAction = Dialogs.CANCEL;
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{saveAction, cancelAction}, "Cloning Validation");
        dialogOptions.setDefaultButton(saveAction);

        // Runs on every close, whichever button was used, so the statistics object's viewers are
        // released when the dialog goes away.
        dialogOptions.addDialogClosedListener(o -> {
                    statistics.releaseViewers();
                }
        );
        return dialogOptions;
    }

    private void applyRegionFilter(JComponent anchorComponent){
        regionFilterPanel.showPopup(anchorComponent);
    }

    private void applyVariantsFilter(JComponent anchorComponent){
        variantsFilterPanel.showPopup(anchorComponent);
    }

    private void applyQualityFilter(JComponent anchorComponent){
        qualityFilterPanel.showPopup(anchorComponent);
    }

    /**
     * Called by the filter panels after their settings change. The status line is shown first and
     * the table reapplies its filters; then each non-null filter highlights its button and adds
     * one to the count. For example, active region and quality filters give count 2 and the plural
     * label, one filter gives the singular label, and zero hides the status line again.
     */
    public void refreshFilterState(){
        int count = 0;
        filterStatusPanel.setVisible(true);
        sequenceTable.applyFilters();
        if(sequenceTable.getAverageQualityFilter() != null){
            highlightActiveButton(qualityButton);
            count++;
        }
        else{
            resetButtonStyle(qualityButton);
        }
        if(sequenceTable.getVariantsFilter() != null){
            highlightActiveButton(variantsButton);
            count++;
        }
        else{
            resetButtonStyle(variantsButton);
        }
        if(sequenceTable.getRegionFilter() != null){
            highlightActiveButton(regionFilterButton);
            count++;
        }
        else{
            resetButtonStyle(regionFilterButton);
        }

        if(count > 1){
            clearFilterLabel.setText("Clear filters");
        }
        else{
            clearFilterLabel.setText("Clear filter");
            if(count == 0){
                filterStatusPanel.setVisible(false);
            }
        }
    }

    /**
     * Marks a filter button as active with a fixed background colour; resetButtonStyle undoes it.
     */
    private void highlightActiveButton(JButton button){
        button.setBackground(new Color(5741538));
        button.setForeground(ColorPalette.getTextColor());
    }

    public void resetButtonStyle(JButton button){
        // A null background makes the button fall back to its parent's background.
        button.setBackground(null);
        button.setForeground(ColorPalette.getTextColor());
    }

    /**
     * Clears the table's filters and restores all three buttons at once, without going through
     * refreshFilterState.
     */
    private void clearAllFilters(){
        filterStatusPanel.setVisible(false);
        sequenceTable.clearFilters();
        resetButtonStyle(qualityButton);
        resetButtonStyle(variantsButton);
        resetButtonStyle(regionFilterButton);
        // The region button's label is set back to its default text, the same text it was created
        // with.
        regionFilterButton.setText(RegionFilterPanel.DEFAULT_BUTTON_TEXT);
    }

    /**
     * The sequence table is the panel's only results view.
     */
    public List<CloningValidationResultsView> getResultViews() {
        return Collections.singletonList(sequenceTable);
    }

    /**
     * Revalidates from the innermost panel outward, so the new layout of the table reaches the
     * outer container.
     */
    void refreshLayout() {
        tablePanel.revalidate();
        mainPanel.revalidate();
        getPanel().revalidate();
    }
}
