/*
 * Builds a Swing table of validation results. Each reference, its read groups and its reads become
 * rows on one fixed six-column grid, which a heading row also uses. The constructor creates every
 * row once and stores it in an ordered map keyed by its statistics object. init then re-adds to
 * the panel only the rows whose statistics are not flagged selected and whose ancestors are
 * expanded, so expanding, collapsing and filtering all end by rebuilding the panel from that map.
 * Validation buttons route edits through the validator and then re-sync every registered button
 * panel. Read rows open their sequence viewers lazily, and the viewers relay scroll and jump
 * messages to keep the reference and its reads aligned.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.components.HoverIconCheckBox;
import com.nordedex.plugins.cloningvalidation.results.messages.CheckGapMessage;
import com.nordedex.plugins.cloningvalidation.results.messages.JumpLeftMessage;
import com.nordedex.plugins.cloningvalidation.results.messages.JumpRightMessage;
import com.nordedex.plugins.cloningvalidation.results.messages.ScrollMessage;
import com.formdev.flatlaf.ui.FlatDropShadowBorder;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.jdom.Element;

/**
 * Puts headings across the top and shows the references, read groups and reads as expandable rows.
 */
class CloningValidationResultsSequenceTable extends CloningValidationResultsView {

    /**
     * Sender name this table puts on scroll and gap messages it forwards;
     * LazyLoadingSequenceViewerPanel uses its own name instead.
     */
    private static final String MESSAGING_NAME = "CloningValidation_SequenceTable";
    /**
     * Holds the newest valid-button panel for each statistics. getValidButtons replaces the entry
     * whenever a cell is rebuilt, so setValidButtons only refreshes panels that are currently
     * built.
     */
    private final Map<CloningValidationStatistics.ValidatableStatistics, ValidButtonPanel> validButtonMappings = new HashMap<>();
    /**
     * Holds one selection checkbox per read. These are created before any row exists so that
     * ReadRow can fetch its checkbox, and deselectAll walks these values.
     */
    private final Map<CloningValidationStatistics.ValidatableStatistics, JToggleButton> selectButtonMappings = new HashMap<>();
    /**
     * Results view that owns this table; reload asks it to refresh its layout, and read rows send
     * it wheel events.
     */
    private final CloningValidationResultsPanel parent;
    /**
     * init always adds this row first. It repeats Row's column widths so that headings line up
     * with the cells below.
     */
    private final JPanel header = new HeaderRow();

    /**
     * Insertion order is: reference, then each group followed by its reads, then the reference's
     * ungrouped reads. getSelectedReadsFlattened returns reads in this order. Putting an existing
     * key again keeps its first position but stores the later row.
     */
    private final Map<CloningValidationStatistics.ValidatableStatistics, Row> rows = new LinkedHashMap<>();

    public CloningValidationResultsSequenceTable(CloningValidationStatistics results,
                                                 CloningValidationResultsPanel parent, CloningValidator validator) {
        super(validator, results);
        // Rows stack vertically, and BoxLayout respects each row's maximum size, so rows that cap
        // their height at 32 stay one line high.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.parent = parent;
        // This must run before the row loop, because each ReadRow constructor looks up its
        // checkbox in selectButtonMappings and would get null otherwise.
        hookupSelectionButtons();
        for (CloningValidationStatistics.ReferenceStatistics reference : results.getSequenceStatistics()) {
            rows.put(reference, new ReferenceRow(reference, this));
            for (CloningValidationStatistics.ReferenceStatistics.ReadGroupStatistics readGroup : reference.groups) {
                rows.put(readGroup, new ReadGroupHeaderRow(readGroup, this));
                for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : readGroup.reads) {
                    // Grouped reads get a 6% left gap, one step further in than their group
                    // heading at 2%. Every read row receives reference.getAllReads() as the set of
                    // viewers to keep in step with its own.
                    rows.put(read, new ReadRow(read, reference, reference.getAllReads(), this, 6));
                }
            }
            if (!reference.reads.isEmpty()) {
                for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : reference.reads) {
                    // Ungrouped reads use a 2% gap, the same indent as a group heading.
                    rows.put(read, new ReadRow(read, reference, reference.getAllReads(), this, 2));
                }
            }
        }
        // init looks every row up in the map, so it can only run after the loop has filled it.
        init();
    }

    /**
     * Creates the checkbox for each grouped and each ungrouped read. The click callback looks the
     * row up in rows only when clicked, so the map can still be empty when the box is made.
     */
    private void hookupSelectionButtons() {
        results.getSequenceStatistics().forEach(referenceStatistics -> {
            referenceStatistics.groups.forEach(groupStatistics ->
                groupStatistics.reads.forEach(readStatistics ->
                    selectButtonMappings.put(readStatistics, getIconButton(Icons2.getReadIcon(readStatistics), readStatistics))));
            referenceStatistics.reads.forEach(readStatistics ->
                selectButtonMappings.put(readStatistics, getIconButton(Icons2.getReadIcon(readStatistics), readStatistics)));
        });
    }

    /**
     * Rebuilds the visible rows from the rows map on every call. Rows are never created here, only
     * re-added.
     */
    private void init() {
        // Starting from an empty panel lets init be called any number of times without duplicating
        // rows.
        removeAll();
        validate();
        add(header);
        for (CloningValidationStatistics.ReferenceStatistics reference : results.getSequenceStatistics()) {
            // A reference whose selected flag is set is skipped, together with every group and
            // read beneath it; groups and reads use the same rule.
            if (!reference.selected) {
                add(rows.get(reference));
                // Children appear only while the parent row is expanded. A collapsed reference
                // hides both its groups and its ungrouped reads.
                if (rows.get(reference).isExpanded()) {
                    for (CloningValidationStatistics.ReferenceStatistics.ReadGroupStatistics readGroup : reference.groups) {
                        if (!readGroup.selected) {
                            add(rows.get(readGroup));
                            if (rows.get(readGroup).isExpanded()) {
                                for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : readGroup.reads) {
                                    if (!read.selected) {
                                        add(rows.get(read));
                                    }
                                }
                            }
                        }
                    }
                    // Ungrouped reads come after all groups and depend only on the reference's
                    // expansion, never on a group's.
                    if (!reference.reads.isEmpty()) {
                        for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : reference.reads) {
                            if (!read.selected) {
                                add(rows.get(read));
                            }
                        }
                    }
                }
            }
        }
        // Components were swapped after the panel was shown, so layout and painting must be
        // redone.
        revalidate();
        repaint();
    }

    /**
     * Re-adds the visible rows, then has the parent view refresh its layout, because the table's
     * height changes as rows come and go.
     */
    private void reload() {
        init();
        parent.refreshLayout();
    }

    /**
     * Pushes each statistics' current getState onto its registered panel. It runs after every
     * validation change, so statistics changed indirectly, such as cleared upstream ones, also
     * show their new state.
     */
    private void setValidButtons() {
        validButtonMappings.forEach((validatable, validButtonPanel) -> {
            // The switch has no default, so a panel is left untouched for any state other than the
            // three listed.
            switch (validatable.getState()) {
                case Valid:
                    validButtonPanel.setValid();
                    break;
                case Invalid:
                    validButtonPanel.setInvalid();
                    break;
                case Unknown:
                    validButtonPanel.setBlank();
            }
        });

    }

    /**
     * Gives read rows access to the owning results view for event redirection.
     */
    private CloningValidationResultsPanel getParentView() {
        return parent;
    }

    /**
     * Asks for confirmation before a manual status replaces an automatic one. The last two strings
     * are the preference key and the checkbox text used to suppress the dialog.
     */
    private static boolean showDownstreamOverrideWarning(JComponent owner) {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {"Continue", "Cancel"},
                "You Are Overriding an Automatically Assigned Validation Status", owner);
        options.setCustomIcon(Dialogs.DialogIcon.INFORMATION.getIcon());
        Object response = Dialogs.showDialogWithDontShowAgain(
                options,
                "<html><b>Changing this validation status will remove upstream validation statuses</b><br><br>" +
                        "Parent sequences currently contain an automatically assigned validation status. " +
                        "By manually overriding the status of your selected sequence, the validation status of " +
                        "parent sequences will be removed and will need to be manually set. Click continue if that is " +
                        "your intention.</html>",
                "CloningValidation_showOverrideWarning", "Don't show this again");
        // Both Continue and a null response count as consent; anything else, such as Cancel,
        // returns false.
        return response == null || response.equals("Continue");
    }

    /**
     * Toggle button whose icon, not its selected state, records whether its row is expanded.
     * getExpandListener reads the icon to decide which way to go.
     */
    private static class ExpandableButton extends JToggleButton {

        ExpandableButton(Row expandable, CloningValidationResultsSequenceTable table) {
            // Row's field initializer sets isExpanded to true before this button is built, so
            // every row starts with the expanded icon until a subclass switches it.
            super((expandable.isExpanded()) ? Icons2.getExpandedIcon() : Icons2.getCollapsedIcon(), true);
            setContentAreaFilled(false);
            setBorderPainted(false);
            addItemListener(getExpandListener(this, expandable, table));
        }

        /**
         * Changes only the icon; the row's flag is set by Row.expand.
         */
        public void setExpanded() {
            setIcon(Icons2.getExpandedIcon());
        }

        public void setCollapsed() {
            setIcon(Icons2.getCollapsedIcon());
        }
    }

    /**
     * Wraps the read icon in a HoverIconCheckBox whose callback copies the checkbox state onto the
     * read's ReadRow flag. That flag, not the statistics' selected field, is what the
     * selected-read actions use.
     */
    private JToggleButton getIconButton(Icon icon, CloningValidationStatistics.ReferenceStatistics.ReadStatistics statistics) {
        return new HoverIconCheckBox(icon, thisButton -> {
            if (thisButton.isSelected())
                ((ReadRow)rows.get(statistics)).setSelected();
            else
                ((ReadRow)rows.get(statistics)).setUnselected();
        });
    }

    /**
     * Base row laid out on the shared six-column MigLayout grid. Subclasses create their cells and
     * place them in build, which reload calls again after clearing the row.
     */
    public abstract class Row extends JPanel {

        /**
         * Descriptions longer than this are trimmed in the cell, and the tooltip keeps the full
         * text.
         */
        final int MAX_DESCRIPTION_LENGTH = 50;
        /**
         * Names are trimmed to this length, and the name label's tooltip keeps the full name.
         */
        final int MAX_NAME_LENGTH = 20;
        final int SEQUENCE_VIEWER_HEIGHT = 100;
        /**
         * 945 is the sum of columns 1 to 5 (510 + 100 + 125 + 105 + 105), so a viewer spanning
         * five columns fills everything to the right of the name column.
         */
        final int SEQUENCE_VIEWER_WIDTH = 945;
        protected final CloningValidationResultsSequenceTable parentTable;
        /**
         * Starts true; ReadRow sets it to false in its constructor so that reads open collapsed.
         */
        protected boolean isExpanded = true;
        protected final ExpandableButton expandableButton;
        private final CloningValidationStatistics.ValidatableStatistics statistics;

        public Row(CloningValidationResultsSequenceTable parentTable, CloningValidationStatistics.ValidatableStatistics statistics) {
            // The six columns are fixed at 300, 510, 100, 125, 105 and 105 pixels (minimum,
            // preferred and maximum are equal), 1245 in total, and wrapAfter(6) starts a new grid
            // row after six cells. HeaderRow repeats these values exactly.
            super(new MigLayout(
                    new LC().wrapAfter(6)
                            .gridGap("0", "0")
                            .align("center", "top")
                            .insets("0"),
                    new AC()
                            .size("300:300:300", 0)
                            .size("510:510:510", 1)
                            .size("100:100:100", 2)
                            .size("125:125:125", 3)
                            .size("105:105:105", 4)
                            .size("105:105:105", 5)
                            .gap("0")
                            .grow(),
                    new AC()
                            .align("center", 0)
                            .gap("0")
                            .grow()
            ));

            this.parentTable = parentTable;
            this.statistics = statistics;
            // The button is built with this row before any subclass field is set; it only reads
            // isExpanded and registers its listener.
            expandableButton = new ExpandableButton(this, parentTable);
            setOpaque(false);
        }

        protected abstract void build();

        /**
         * Updates the flag and icon, then rebuilds only this row. The unqualified reload resolves
         * to Row.reload, so the caller must rebuild the table itself.
         */
        protected void expand() {
            isExpanded = true;
            expandableButton.setExpanded();
            reload();
        }

        protected void collapse() {
            isExpanded = false;
            expandableButton.setCollapsed();
            reload();
        }

        /**
         * init reads this to decide whether child rows are shown; ReadRow.build reads the field to
         * choose its layout.
         */
        public boolean isExpanded() {
            return isExpanded;
        }

        public ExpandableButton getExpandableButton() {
            return expandableButton;
        }

        /**
         * Clears the row and lets build lay the cells out again for the current expansion and
         * variant state.
         */
        public void reload() {
            removeAll();
            build();
            revalidate();
        }

        /**
         * null gives an empty padded panel, an empty string gives "-", and anything else is
         * trimmed to 50 characters. For example, a 70-character description shows its trimmed
         * form, while the tooltip holds all 70 characters.
         */
        protected JPanel getDescription(String longDescription) {
            String text = "-";
            if (longDescription == null) {
                text = null;
            } else if (!longDescription.equals("")) {
                text = StringUtilities.trimToLength(longDescription, MAX_DESCRIPTION_LENGTH, true);
            }
            JPanel panel = new JPanel();
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
            layout.setHgap(8);
            panel.setLayout(layout);

            if (text != null) {
                JLabel descriptionLabel = new JLabel(text);
                descriptionLabel.setBorder(null);
                descriptionLabel.setFont(Fonts.getBodyFont());
                descriptionLabel.setForeground(ColorPalette.getTextColor());
                panel.add(descriptionLabel);
                // The tooltip gets the untrimmed text, and it is set only when a label exists.
                descriptionLabel.setToolTipText(longDescription); // Make sure tool tip is not abbreviated
            }
            return panel;
        }

        /**
         * -1 leaves the cell blank; any other value, including 0, is printed centred.
         */
        protected JPanel getLength(int length) {

            JPanel panel = new JPanel(new BorderLayout());
            if (length != -1) {
                JLabel label = new JLabel(Integer.toString(length), SwingConstants.CENTER);
                label.setFont(Fonts.getBodyFont());
                label.setForeground(ColorPalette.getTextColor());
                panel.add(label, BorderLayout.CENTER);
            }
            return panel;
        }

        /**
         * -1 leaves the cell blank. Otherwise the value is cast to int, so 87.9 shows as 87 rather
         * than being rounded.
         */
        protected JPanel getAverageQuality(double averageQuality) {

            JPanel panel = new JPanel(new BorderLayout());
            if (averageQuality != -1) {
                JLabel label = new JLabel(String.format("%d", (int) averageQuality), SwingConstants.CENTER);
                label.setFont(Fonts.getBodyFont());
                label.setForeground(ColorPalette.getTextColor());
                panel.add(label, BorderLayout.CENTER);
            }
            return panel;
        }

        /**
         * Only counts above zero show a highlighted label, so both 0 and -1 give an empty cell.
         */
        protected JPanel getVariants(int variants) {
            JPanel panel = new JPanel();
            if (variants > 0) {
                String text = Integer.toString(variants);
                HighlightedLabel label = new HighlightedLabel(text, ColorPalette.getWarningBorder());
                label.setForeground(ColorPalette.getThemeTextColor());
                panel.add(label);
            }
            return panel;
        }

        /**
         * Builds a fresh button panel for one statistics, seeds it from the stored state and
         * registers it in validButtonMappings, replacing any earlier panel for the same
         * statistics. The single default GridBagConstraints centres it in the grown cell.
         */
        protected JPanel getValidButtons(Color background, CloningValidationStatistics.ValidatableStatistics statistics) {
            JPanel panel = new JPanel(new GridBagLayout());
            ValidButtonPanel buttonPanel = new ValidButtonPanel(background);
            switch (statistics.state) {
                case Valid:
                    buttonPanel.setValid();
                    break;
                case Invalid:
                    buttonPanel.setInvalid();
                    break;
                case Unknown:
                    buttonPanel.setBlank();
            }
            buttonPanel.addStateChangeListener(newState -> {
                // When the validator reports the change as overriding an automatic status, the
                // user must confirm. On consent, upstream statuses are cleared and the new state
                // is written directly rather than through setValidationState; declining stores
                // nothing.
                if (parentTable.validator.isAutomaticOverride(newState, statistics)) {
                    if (showDownstreamOverrideWarning(this)) {
                        parentTable.validator.clearUpstreamStatuses(statistics);
                        statistics.setState(newState);
                    }
                } else {
                    parentTable.validator.setValidationState(newState, statistics);
                }
                // This runs in every branch. After a declined warning it resets the clicked panel
                // to the unchanged stored state; after upstream statuses are cleared it redraws
                // any registered panels of those statistics.
                setValidButtons();
            });
            validButtonMappings.put(statistics, buttonPanel);
            panel.add(buttonPanel, new GridBagConstraints());
            panel.setBackground(background);
            return panel;
        }

    }

    /**
     * Heading row for the table. The first cell is blank above the name column, and only the last
     * heading lacks a right border.
     */
    public static class HeaderRow extends JPanel {

        public HeaderRow() {
            super(new MigLayout(
                new LC().wrapAfter(6)
                        .gridGap("0", "0")
                        .align("center", "top")
                        .insets("0"),
                new AC()
                        .size("300:300:300", 0)
                        .size("510:510:510", 1)
                        .size("100:100:100", 2)
                        .size("125:125:125", 3)
                        .size("105:105:105", 4)
                        .size("105:105:105", 5)
                        .gap("0")
                        .grow(),
                new AC()
                        .align("center", 0)
                        .gap("0")
                        .grow()
            ));
            setOpaque(false);
            // Caps the height at 32 so the table's vertical BoxLayout does not stretch the
            // headings.
            setMaximumSize(new Dimension(getPreferredSize().width, 32));
            JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            headerPanel.setBorder(ValidationBorders.getThickRightBorder());
            headerPanel.setOpaque(false);
            add(headerPanel, "grow");

            JPanel descriptionPanel = new JPanel();
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
            layout.setHgap(8);
            descriptionPanel.setLayout(layout);
            JLabel descriptionLabel = new JLabel("Description");
            descriptionLabel.setFont(Fonts.getHeaderFont());
            descriptionLabel.setBorder(null);
            descriptionLabel.setForeground(ColorPalette.getTextColor());
            descriptionPanel.add(descriptionLabel);
            descriptionPanel.setOpaque(false);
            descriptionPanel.setBorder(ValidationBorders.getRightBorder());
            add(descriptionPanel, "grow");
            JPanel lengthPanel = new JPanel();
            JLabel lengthLabel = new JLabel("Length", SwingConstants.CENTER);
            lengthLabel.setFont(Fonts.getHeaderFont());
            lengthLabel.setForeground(ColorPalette.getTextColor());
            lengthPanel.setOpaque(false);
            lengthPanel.add(lengthLabel);
            lengthPanel.setBorder(ValidationBorders.getRightBorder());
            add(lengthPanel, "grow");

            JPanel averageQualityPanel = new JPanel();
            JLabel averageQualityLabel = new JLabel("Average Quality", SwingConstants.CENTER);
            averageQualityLabel.setFont(Fonts.getHeaderFont());
            averageQualityPanel.setOpaque(false);
            averageQualityLabel.setForeground(ColorPalette.getTextColor());
            averageQualityPanel.add(averageQualityLabel);
            averageQualityPanel.setBorder(ValidationBorders.getRightBorder());
            add(averageQualityPanel, "grow");

            JPanel variantsPanel = new JPanel();
            JLabel variantsLabel = new JLabel("Variants", SwingConstants.CENTER);
            variantsLabel.setFont(Fonts.getHeaderFont());
            variantsPanel.setOpaque(false);
            variantsLabel.setForeground(ColorPalette.getTextColor());
            variantsPanel.add(variantsLabel);
            variantsPanel.setBorder(ValidationBorders.getRightBorder());
            add(variantsPanel, "grow");

            JPanel validPanel = new JPanel();
            JLabel validLabel = new JLabel("Valid?", SwingConstants.CENTER);
            validLabel.setFont(Fonts.getHeaderFont());
            validLabel.setForeground(ColorPalette.getTextColor());
            validPanel.add(validLabel);
            validPanel.setOpaque(false);
            add(validPanel, "grow");
        }
    }

    /**
     * Spans two grid rows: the name cell covers both, five 32-pixel cells fill the first, and the
     * reference's viewer fills the second. Expansion never changes this row's own layout; it only
     * decides in init whether the groups and reads below are shown.
     */
    public class ReferenceRow extends Row {

        final Color background = ColorPalette.getRowBackgroundAlt();
        final CloningValidationStatistics.ReferenceStatistics statistics;
        private final JPanel nameAndIconPanel;
        private final JPanel descriptionPanel;
        private final JPanel lengthPanel;
        private final JPanel averageQualityPanel;
        private final JPanel variantsPanel;
        private final JPanel validPanel;
        private final JPanel sequenceView;

        @Override
        protected void build() {
            // "span 1 2" makes the name cell one column wide and two grid rows tall, so the
            // sequence view added last lands in columns 1 to 5 of the second row.
            add(nameAndIconPanel, "grow, span 1 2");
            add(descriptionPanel, "grow, height 32");
            add(lengthPanel, "grow, height 32");
            add(averageQualityPanel, "grow, height 32");
            add(variantsPanel, "grow, height 32");
            add(validPanel, "grow, height 32");
            // Caps the viewer at 100 pixels high and gives it at least the 945-pixel width of the
            // five columns it spans.
            add(sequenceView, new CC().spanX(5).spanY(1).maxHeight(String.valueOf(SEQUENCE_VIEWER_HEIGHT)).minWidth(String.valueOf(SEQUENCE_VIEWER_WIDTH)));
        }

        public ReferenceRow(CloningValidationStatistics.ReferenceStatistics statistics, CloningValidationResultsSequenceTable parentTable) {
            super(parentTable, statistics);
            this.statistics = statistics;
            // The drop shadow takes 4 pixels below the row and sets each reference block apart
            // from the next.
            setBorder(new FlatDropShadowBorder(ColorPalette.getFallbackColor(), new Insets(0, 0, 4, 0), 0.5f));
            // Wires up scroll relaying and sends the initial scroll to residue 0 while the row is
            // still being constructed.
            synchronizeReferenceSequenceScrolling(statistics.viewer, statistics.getAllReads());
            nameAndIconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            nameAndIconPanel.setBorder(ValidationBorders.getThickRightBorder());
            nameAndIconPanel.setBackground(background);
            nameAndIconPanel.add(getExpandableButton());

            JLabel iconLabel = new JLabel(Icons2.getReferenceIcon());
            iconLabel.setBackground(nameAndIconPanel.getBackground());
            nameAndIconPanel.add(iconLabel);

            String trimmedName = StringUtilities.trimToLength(statistics.name, MAX_NAME_LENGTH, true);
            JLabel nameLabel = new JLabel(trimmedName);
            nameLabel.setFont(Fonts.getTitleFont());
            nameLabel.setForeground(ColorPalette.getTextColor());
            nameAndIconPanel.add(nameLabel);
            nameLabel.setToolTipText(statistics.name); // Make sure tool tip is not abbreviated

            descriptionPanel = getDescription(statistics.description);
            descriptionPanel.setBorder(ValidationBorders.getRightBorder());
            descriptionPanel.setBackground(background);
            lengthPanel = getLength(statistics.sequenceLength);
            lengthPanel.setBorder(ValidationBorders.getRightBorder());
            lengthPanel.setBackground(background);
            // A reference row shows no quality or variant figure: -1 and 0 both leave those cells
            // blank.
            averageQualityPanel = getAverageQuality(-1.0);
            averageQualityPanel.setBorder(ValidationBorders.getRightBorder());
            averageQualityPanel.setBackground(background);
            variantsPanel = getVariants(0);
            variantsPanel.setBackground(background);
            variantsPanel.setBorder(ValidationBorders.getRightBorder());
            validPanel = getValidButtons(background, statistics);
            validPanel.setBorder(null);

            sequenceView = new JPanel(new BorderLayout());
            sequenceView.setBorder(ValidationBorders.getDashedBorder());
            sequenceView.add(statistics.component, BorderLayout.CENTER);
            build();
        }

        /**
         * Every scroll message the reference viewer emits goes to handleScrollMessage with a null
         * reference, so it reaches all reads but is never echoed back to the reference. Other
         * message names return false as unhandled.
         */
        private void synchronizeReferenceSequenceScrolling(DocumentViewer contigViewer, List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> otherViewers) {
            contigViewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String senderName, boolean focusReceiver) {
                    if ("CloningValidationScroll".equals(message.getName())) {
                        return handleScrollMessage(contigViewer, null, otherViewers, message);
                    }
                    return false;
                }
            });
            // Sends residue 0 through the handler just installed, so every read receives a gap
            // check and a scroll for the start of the reference.
            sendInitialScrollMessage(contigViewer);
        }

    }

    /**
     * Calls the viewer's outgoing handler, so a handler must already be installed by
     * synchronizeReferenceSequenceScrolling.
     */
    private static void sendInitialScrollMessage(DocumentViewer contigViewer) {
        contigViewer.getOutgoingMessageHandler().handleMessage(new ScrollMessage(0), MESSAGING_NAME, false);
    }

    /**
     * Fans a scroll message out from the viewer that sent it. For example, if read A's viewer
     * scrolls to residue 120 and a reference is given, every read gets a gap check for 120, all
     * reads except A get the scroll, the reference gets it too, and the result is true. It returns
     * false only when nothing was forwarded.
     */
    private static boolean handleScrollMessage(DocumentViewer contigViewer, CloningValidationStatistics.ReferenceStatistics referenceStatistics, List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> otherViewers, Element message) {
        assert message.getName().equals("CloningValidationScroll");
        assert message.getChild("residue") != null;
        boolean forwarded = false;
        for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : otherViewers) {
            // Each read first gets a CheckGapMessage with its own first and last residue indexes
            // and the target residue. The residue child's first content must parse as a decimal
            // integer; otherwise parseInt throws and relaying stops at this read.
            read.sendMessage(new CheckGapMessage(read.firstResidueIndex, read.lastResidueIndex, Integer.parseInt(message.getChild("residue").getContent(0).getValue())), MESSAGING_NAME, false);
            // A read whose viewer is not open yet yields null here, which never equals the sender,
            // so it still receives the forwarded message.
            if (read.getViewer().orElse(null) != contigViewer) {
                forwarded = true;
                read.sendMessage(message, MESSAGING_NAME, false);
            }
        }
        // With a null reference, as the reference viewer's own handler passes, this step is
        // skipped, so a message never returns to the reference.
        if (referenceStatistics != null && referenceStatistics.viewer != contigViewer) {
            forwarded = true;
            referenceStatistics.viewer.getIncomingMessageHandler().handleMessage(message, MESSAGING_NAME, false);
        }
        return forwarded;
    }

    /**
     * Single 32-pixel row for a read group. It has no viewer, description, length or variant
     * count; its quality column shows the group's highQualityPercent.
     */
    private class ReadGroupHeaderRow extends Row {

        private final Color background = ColorPalette.getRowBackground();
        private final CloningValidationStatistics.ReferenceStatistics.ReadGroupStatistics groupStatistics;
        private final int GROUP_OFFSET = 2;
        private final JPanel descriptionPanel;
        private final JPanel lengthPanel;
        private final JPanel averageQualityPanel;
        private final JPanel variantsPanel;
        private final JPanel validPanel;
        private final JPanel nameAndIconPanel;

        @Override
        protected void build() {
            // The 2% left gap indents the group name one step under its reference.
            add(nameAndIconPanel, String.format("grow, gapleft %d%%", GROUP_OFFSET));
            add(descriptionPanel, "grow, height 32");
            add(lengthPanel, "grow, height 32");
            add(averageQualityPanel, "grow, height 32");
            add(variantsPanel, "grow, height 32");
            add(validPanel, "grow, height 32");
        }

        public ReadGroupHeaderRow(CloningValidationStatistics.ReferenceStatistics.ReadGroupStatistics groupStatistics, CloningValidationResultsSequenceTable parentTable) {
            super(parentTable, groupStatistics);
            this.groupStatistics = groupStatistics;
            descriptionPanel = getDescription(null);
            // The empty border adds 10 pixels of left padding inside the right divider.
            descriptionPanel.setBorder(new CompoundBorder(ValidationBorders.getRightBorder(), new EmptyBorder(0, 10, 0, 0)));
            descriptionPanel.setBackground(background);
            lengthPanel = getLength(-1);
            lengthPanel.setBorder(ValidationBorders.getRightBorder());
            lengthPanel.setBackground(background);
            averageQualityPanel = getAverageQuality(groupStatistics.highQualityPercent);
            averageQualityPanel.setBorder(ValidationBorders.getRightBorder());
            averageQualityPanel.setBackground(background);
            variantsPanel = getVariants(-1);
            variantsPanel.setBackground(background);
            variantsPanel.setBorder(ValidationBorders.getRightBorder());
            // The group's own validation buttons go through the same validator path as reference
            // and read buttons.
            validPanel = getValidButtons(background, groupStatistics);
            validPanel.setBorder(null);
            validPanel.setBackground(background);

            // Capped at 32 pixels so BoxLayout keeps the group heading at one line height.
            setMaximumSize(new Dimension(getPreferredSize().width, 32));
            nameAndIconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            nameAndIconPanel.setBorder(ValidationBorders.getThickRightBorder());
            nameAndIconPanel.setBackground(background);
            nameAndIconPanel.add(getExpandableButton());
            JLabel iconLabel = new JLabel(Icons2.getGroupIcon());
            iconLabel.setBackground(nameAndIconPanel.getBackground());
            nameAndIconPanel.add(iconLabel);

            JLabel nameLabel = new JLabel(StringUtilities.trimToLength(groupStatistics.groupName, MAX_NAME_LENGTH, true));
            nameLabel.setFont(Fonts.getHeaderFont());
            nameLabel.setForeground(ColorPalette.getTextColor());
            nameAndIconPanel.add(nameLabel);
            nameLabel.setToolTipText(groupStatistics.groupName); // Make sure tool tip is not abbreviated
            build();
        }

    }

    /**
     * Row for one read. Collapsed, it is one line; expanded, it adds the lazily loaded viewer and,
     * when the read has variants, a variant table below that. Its isSelected flag mirrors the
     * read's checkbox.
     */
    private class ReadRow extends Row {

        private final int readOffset;
        private final CloningValidationStatistics.ReferenceStatistics.ReadStatistics readStatistics;
        private final List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> otherSequenceViewers;
        private final CloningValidationStatistics.ReferenceStatistics referenceStatistics;
        private boolean isSelected = false;
        private final JPanel nameAndIconPanel;
        private final boolean hasVariants;
        private final LazyLoadingSequenceViewerPanel sequenceViewOverlay;
        private final JScrollPane variantTablePane;

        /**
         * The name cell spans as many grid rows as the row uses: 1 when collapsed, 2 with the
         * viewer, and 3 with both the viewer and the variant table.
         */
        @Override
        protected void build() {
            String span = "1";
            if (isExpanded) {
                if (hasVariants) {
                    span = "3";
                } else {
                    span = "2";
                }
            }
            add(nameAndIconPanel, String.format("grow, gapleft %d%%, ", readOffset) + "span 1 " + span);
            // Reads with variants get a 2-pixel rounded warning outline on each cell. The negative
            // empty insets push the outline 2 pixels out on the left, right and, while expanded,
            // the bottom, so that neighbouring outlines overlap into one band; the valid-button
            // cell keeps its right edge.
            CompoundBorder variantBorder = new CompoundBorder(new EmptyBorder(0, -2, isExpanded ? -2 : 0, -2), new LineBorder(ColorPalette.getWarningBorder(), 2, true));
            CompoundBorder validButtonsBorder = new CompoundBorder(new EmptyBorder(0, -2, isExpanded ? -2 : 0, 0), new LineBorder(ColorPalette.getWarningBorder(), 2, true));
            // These cell panels and their valid buttons are created anew on every build, so each
            // rebuild registers a new panel in validButtonMappings. The viewer and variant table
            // are reused.
            JPanel description = getDescription(readStatistics.description);
            // Replaces the FlowLayout set by getDescription with a horizontal BoxLayout.
            description.setLayout(new BoxLayout(description, BoxLayout.X_AXIS));
            description.setBorder(hasVariants ?
                    new CompoundBorder(variantBorder, new CompoundBorder(ValidationBorders.getRightBorder(), new EmptyBorder(0, 10, 0, 0))) :
                    new CompoundBorder(ValidationBorders.getRightBorder(), new EmptyBorder(0, 10, 0, 0)));
            description.setBackground(nameAndIconPanel.getBackground());
            JPanel length = getLength(readStatistics.sequenceLength);
            length.setBorder(hasVariants ? new CompoundBorder(variantBorder, ValidationBorders.getRightBorder()) : ValidationBorders.getRightBorder());
            length.setBackground(nameAndIconPanel.getBackground());
            JPanel averageQuality = getAverageQuality(readStatistics.highQualityPercent);
            averageQuality.setBorder(hasVariants ? new CompoundBorder(variantBorder, ValidationBorders.getRightBorder()) : ValidationBorders.getRightBorder());
            averageQuality.setBackground(nameAndIconPanel.getBackground());
            JPanel variants = getVariants(readStatistics.annotationCount);
            variants.setBackground(nameAndIconPanel.getBackground());
            variants.setBorder(hasVariants ? new CompoundBorder(variantBorder, ValidationBorders.getRightBorder()) : ValidationBorders.getRightBorder());
            JPanel validButtons = getValidButtons(nameAndIconPanel.getBackground(), readStatistics);
            validButtons.setBorder(hasVariants ? validButtonsBorder : null);
            validButtons.setBackground(nameAndIconPanel.getBackground());
            add(description, "grow, height 32");
            add(length, "grow, height 32");
            add(averageQuality, "grow, height 32");
            add(variants, "grow, height 32");
            add(validButtons, "grow, height 32");
            if (isExpanded) {
                // Uses the same constraints as the reference's viewer, so read and reference
                // viewers line up over columns 1 to 5.
                add(sequenceViewOverlay, new CC().spanX(5).spanY(1).maxHeight(String.valueOf(SEQUENCE_VIEWER_HEIGHT))
                        .minWidth(String.valueOf(SEQUENCE_VIEWER_WIDTH)));
                if (hasVariants) {
                    add(variantTablePane, "grow, span 5 1");
                    // Swaps the viewer's dashed border for the highlight border so that a read
                    // with variants stands out.
                    sequenceViewOverlay.highlight();
                    variantTablePane.setBorder(ValidationBorders.getOrangeBorder());
                }
            }
        }

        /**
         * The viewer is opened on expand. beginLoad does nothing once the viewer exists, and
         * collapsing leaves it loaded.
         */
        @Override
        protected void expand() {
            super.expand();
            sequenceViewOverlay.beginLoad();
        }

        public ReadRow(CloningValidationStatistics.ReferenceStatistics.ReadStatistics readStatistics, CloningValidationStatistics.ReferenceStatistics referenceStatistics,
                       List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> otherSequenceViewers,
                       CloningValidationResultsSequenceTable parentTable, int offset) {

            super(parentTable, readStatistics);
            this.readStatistics = readStatistics;
            this.otherSequenceViewers = otherSequenceViewers;
            this.referenceStatistics = referenceStatistics;
            readOffset = offset;
            // A read has variants when its annotation count is above zero. This fixes the row's
            // colours, borders and layout for its lifetime.
            hasVariants = readStatistics.annotationCount > 0;
            setMaximumSize(new Dimension(getPreferredSize().width, 32));
            boolean variantFlag = readStatistics.annotationCount > 0;
            CompoundBorder nameBorder = new CompoundBorder(new EmptyBorder(0, 0, 0, -2), new LineBorder(ColorPalette.getWarningBorder(), 2, true));
            nameAndIconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            if (variantFlag) {
                nameAndIconPanel.setBackground(ColorPalette.getWarningBackground());
                nameAndIconPanel.setBorder(new CompoundBorder(nameBorder, ValidationBorders.getThickRightBorder()));
            } else {
                nameAndIconPanel.setBackground(ColorPalette.getPanelLightColor());
                nameAndIconPanel.setBorder(ValidationBorders.getThickRightBorder());
            }
            nameAndIconPanel.add(getExpandableButton());
            // Fetched from the map filled by hookupSelectionButtons; the same checkbox instance is
            // placed in this row's name panel.
            JToggleButton selectButton = selectButtonMappings.get(readStatistics);
            selectButton.setBackground(nameAndIconPanel.getBackground());
            nameAndIconPanel.add(selectButton);


            JLabel nameLabel = new JLabel(StringUtilities.trimToLength(readStatistics.name, MAX_NAME_LENGTH, true));
            nameLabel.setForeground(ColorPalette.getTextColor());
            nameLabel.setFont(Fonts.getHeaderFont());
            nameAndIconPanel.add(nameLabel);
            nameLabel.setToolTipText(readStatistics.name); // Make sure tool tip is not abbreviated
            // Only a spinner placeholder at this point; the read's viewer is opened later by
            // beginLoad.
            sequenceViewOverlay = new LazyLoadingSequenceViewerPanel(readStatistics, referenceStatistics, otherSequenceViewers, SEQUENCE_VIEWER_WIDTH, SEQUENCE_VIEWER_HEIGHT);

            JTable variantTable = new VariantTable(ValidationBorders.getRightBorder(), readStatistics.annotations, ColorPalette.getCreamColor(), nameAndIconPanel.getBackground());
            variantTablePane = new JScrollPane(variantTable);
            variantTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // The height is one row per variant up to five, plus one more row. With 20-pixel rows
            // and 8 variants that is 20 × 6 = 120 pixels, and the remaining rows scroll.
            variantTablePane.setPreferredSize(new Dimension(500, variantTable.getRowHeight() * (Math.min(variantTable.getRowCount(), 5) + 1)));
            variantTablePane.setViewportBorder(new CompoundBorder(variantTablePane.getViewportBorder(), new EmptyBorder(0, -1, 0, -1)));
            // Re-dispatches wheel events to the results view's panel, so wheeling over a variant
            // table also reaches the outer view.
            variantTablePane.addMouseWheelListener(event -> parentTable.getParentView().getPanel().dispatchEvent(event));
            variantTablePane.repaint();
            // Reads start collapsed. The flag is changed after the Row constructor has already
            // chosen the expanded icon, so the icon is switched here before the one-line form is
            // built.
            isExpanded = false;
            expandableButton.setCollapsed();
            build();
        }

        /**
         * Reflects the read's checkbox, not the statistics' selected field.
         */
        public boolean isSelected() {
            return isSelected;
        }


        public void setSelected() {
            isSelected = true;
        }

        public void setUnselected() {
            isSelected = false;
        }
    }

    /**
     * Collapses children before parents. Each collapse rebuilds only its own row, and the table is
     * rebuilt once at the end.
     */
    public void collapseAll() {
        for (CloningValidationStatistics.ReferenceStatistics reference : results.getSequenceStatistics()) {
            for (CloningValidationStatistics.ReferenceStatistics.ReadGroupStatistics readGroup : reference.groups) {
                for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : readGroup.reads) {
                    rows.get(read).collapse();
                }
                rows.get(readGroup).collapse();
            }
            rows.get(reference).collapse();
        }
        reload();
    }

    /**
     * Expanding each read also calls beginLoad, so this queues the opening of every viewer that is
     * not loaded yet, including ungrouped reads.
     */
    public void expandAll() {
        for (CloningValidationStatistics.ReferenceStatistics reference : results.getSequenceStatistics()) {
            for (CloningValidationStatistics.ReferenceStatistics.ReadGroupStatistics readGroup : reference.groups) {
                for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : readGroup.reads) {
                    rows.get(read).expand();
                }
                rows.get(readGroup).expand();
            }
            rows.get(reference).expand();
            for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : reference.reads) {
                rows.get(read).expand();
            }
        }
        reload();
    }

    /**
     * Stacks two jump buttons over a card panel that shows a loading spinner until beginLoad opens
     * the read's viewer and switches cards. Messages from the viewer decide which jump button, if
     * any, is visible.
     */
    public static class LazyLoadingSequenceViewerPanel extends JPanel {
        private final CardLayout cards;
        private final CloningValidationStatistics.ReferenceStatistics.ReadStatistics statistics;
        private final CloningValidationStatistics.ReferenceStatistics parentStatistics;
        private final List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> otherRows;
        private final JButton jumpLeft;
        private final JButton jumpRight;
        private final JPanel sequenceViewerInternalPanel;
        private final JPanel sequenceView;
        /**
         * Shadows the table's static MESSAGING_NAME, so messages sent from this panel carry the
         * class name as their sender.
         */
        private final String MESSAGING_NAME = this.getClass().getName();

        @Override
        public boolean isOptimizedDrawingEnabled() {
            return false;
        }

        public LazyLoadingSequenceViewerPanel(CloningValidationStatistics.ReferenceStatistics.ReadStatistics statistics, CloningValidationStatistics.ReferenceStatistics parentStatistics,
                                              List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> otherRows, int sequenceViewerHeight, int sequenceViewerWidth) {
            setLayout(new OverlayLayout(this));
            this.statistics = statistics;
            this.parentStatistics = parentStatistics;
            this.otherRows = otherRows;
            jumpRight = new JButton("Scroll to start of sequence");
            jumpRight.setIcon(Icons2.getJumpRightIcon());
            jumpRight.setHorizontalTextPosition(SwingConstants.LEADING);
            jumpLeft = new JButton("Scroll to end of sequence");
            jumpLeft.setIcon(Icons2.getJumpLeftIcon());
            jumpLeft.setHorizontalTextPosition(SwingConstants.LEADING);
            // Both buttons start hidden; the viewer's outgoing messages later show at most one of
            // them.
            jumpRight.setVisible(false);
            jumpLeft.setVisible(false);
            cards = new CardLayout();
            sequenceView = new JPanel(new BorderLayout());
            sequenceView.setBorder(ValidationBorders.getDashedBorder());
            sequenceViewerInternalPanel = new JPanel();
            sequenceViewerInternalPanel.setLayout(cards);
            JLabel animatedLoadingThrobber = GuiUtilities.getAnimatedLoadingThrobber(32);
            // CardLayout shows the first card added, so the spinner stays visible until the
            // "Viewer" card is shown.
            sequenceViewerInternalPanel.add("Spinner", animatedLoadingThrobber);
            sequenceViewerInternalPanel.setMinimumSize(new Dimension(sequenceViewerWidth, sequenceViewerHeight));
            sequenceView.add(sequenceViewerInternalPanel, BorderLayout.CENTER);
            add(jumpRight);
            add(jumpLeft);
            add(sequenceView);
        }

        /**
         * Runs only while the read has no viewer. The work is deferred to the event thread: open
         * the viewer, wire its messages, add it as the "Viewer" card, show that card, then hand
         * the reference viewer a ScrollMessage. The viewer must be open before
         * synchronizeReadSequenceScrolling, which calls orElseThrow on it.
         */
        void beginLoad() {
            if (statistics.getViewer().isEmpty()) {
                SwingUtilities.invokeLater(() -> {
                    statistics.openViewer();
                    synchronizeReadSequenceScrolling(parentStatistics, otherRows);
                    sequenceViewerInternalPanel.add("Viewer", statistics.getComponent().orElseThrow());
                    cards.show(sequenceViewerInternalPanel, "Viewer");
                    parentStatistics.viewer.getIncomingMessageHandler().handleMessage(new ScrollMessage(), MESSAGING_NAME, false);
                });
            }
        }

        void highlight() {
            sequenceView.setBorder(ValidationBorders.getHighlightBorder());
        }

        /**
         * Finds the entry in reads whose viewer is this read's viewer and uses its residue indexes
         * for the jump buttons; if none matches, the buttons get no action. jumpLeft sends this
         * read a JumpLeftMessage at the last residue index and gives every other read a gap check
         * at that index; jumpRight does the same with the first index.
         */
        private void synchronizeReadSequenceScrolling(CloningValidationStatistics.ReferenceStatistics referenceStatistics, List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> reads) {
            DocumentViewer viewer = statistics.getViewer().orElseThrow();
            for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics read : reads) {
                if (read.getViewer().orElse(null) == viewer) {
                    jumpLeft.addActionListener(actionEvent -> {
                        statistics.sendMessage(new JumpLeftMessage(read.lastResidueIndex), MESSAGING_NAME, false);
                        for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics otherRead : reads) {
                            if (otherRead.getViewer().orElse(null) == viewer) continue;
                            otherRead.sendMessage(new CheckGapMessage(otherRead.firstResidueIndex, otherRead.lastResidueIndex, read.lastResidueIndex), MESSAGING_NAME, false);
                        }
                    });
                    jumpRight.addActionListener(actionEvent -> {
                        statistics.sendMessage(new JumpRightMessage(read.firstResidueIndex), MESSAGING_NAME, false);
                        for (CloningValidationStatistics.ReferenceStatistics.ReadStatistics otherRead : reads) {
                            if (otherRead.getViewer().orElse(null) == viewer) continue;
                            otherRead.sendMessage(new CheckGapMessage(otherRead.firstResidueIndex, otherRead.lastResidueIndex, read.firstResidueIndex), MESSAGING_NAME, false);
                        }
                    });
                }
            }
            // Scroll messages are relayed with the reference included, so they also reach the
            // reference viewer. A jump message shows its button unless the other one is already
            // visible, JumpNone hides both, and any other name returns false.
            viewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String senderName, boolean focusReceiver) {
                    switch (message.getName()) {
                        case "CloningValidationScroll":
                            return handleScrollMessage(viewer, referenceStatistics, reads, message);
                        case "CloningValidationJumpLeft":
                            if (jumpRight.isVisible()) return true;
                            jumpLeft.setVisible(true);
                            return true;
                        case "CloningValidationJumpRight":
                            if (jumpLeft.isVisible()) return true;
                            jumpRight.setVisible(true);
                            return true;
                        case "CloningValidationJumpNone":
                            jumpLeft.setVisible(false);
                            jumpRight.setVisible(false);
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }
    }

    /**
     * The icon, not the toggle state, picks the direction: the collapsed icon means expand. The
     * row's expand or collapse rebuilds that row and sets the same icon again, and table.reload
     * then re-adds the visible rows.
     */
    private static ItemListener getExpandListener(ExpandableButton button, Row expandable, CloningValidationResultsSequenceTable table) {
        return event -> {
            if (button.getIcon().equals(Icons2.getCollapsedIcon())) {
                button.setIcon(Icons2.getExpandedIcon());
                expandable.expand();
                table.reload();
            } else {
                button.setIcon(Icons2.getCollapsedIcon());
                expandable.collapse();
                table.reload();
            }
        };
    }


    /**
     * doClick acts like a user click, so the checkbox callback clears the ReadRow flag as well as
     * the checkbox.
     */
    private void deselectAll() {
        selectButtonMappings.values().forEach(button -> {
            if (button.isSelected()) {
                button.doClick();
            }
        });
    }

    /**
     * Resets zoom and checkboxes and expands every row so that nothing stays hidden by collapse.
     * The region filter is applied first and passed to each standard filter, then reload hides
     * whatever now has its selected flag set. Expanding every read also starts loading each viewer
     * not yet open.
     */
    @Override
    public void applyFilters() {
        results.resetZoom();
        deselectAll();
        for (Row row : rows.values()) {
            row.expand();
        }
        RegionFilter regionFilter = getRegionFilter();
        if (regionFilter != null) regionFilter.apply(results);
        for (StandardFilter filter : getAllStandardFilters()) {
            if (regionFilter != null) {
                filter.apply(results, regionFilter);
            } else {
                filter.apply(results);
            }
        }
        reload();
    }

    /**
     * Resets to Unknown only statistics whose selected flag is clear, which are the ones init can
     * show. The list is collected before the first state change; panels are then re-synced and
     * checkboxes cleared.
     */
    @Override
    public void clearAllValidationStatuses() {
        for (CloningValidationStatistics.ValidatableStatistics statistics :
                results.getAllStatistics().stream().filter(item -> !item.selected).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Unknown, statistics);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Acts on the checked reads, skipping any whose statistics are flagged selected, and then
     * clears the checkboxes.
     */
    @Override
    public void clearSelectedReadsValidationStatuses() {
        for (CloningValidationStatistics.ValidatableStatistics statistics :
                getSelectedReadsFlattened().stream().filter(item -> !item.selected).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Unknown, statistics);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Marks every read Valid through the validator, skipping those whose statistics are flagged
     * selected.
     */
    @Override
    public void markAllReadsAsValid() {
        for (CloningValidationStatistics.ValidatableStatistics statistics :
                results.getReadStatistics().stream().filter(item -> !item.selected).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Valid, statistics);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Works like markAllReadsAsValid but with Invalid.
     */
    @Override
    public void markAllReadsAsNotValid() {
        for (CloningValidationStatistics.ValidatableStatistics statistics :
                results.getReadStatistics().stream().filter(item -> !item.selected).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Invalid, statistics);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Returns the reads of checked rows in the rows map order, which is reference, then group,
     * then read order.
     */
    @Override
    protected List<CloningValidationStatistics.ReferenceStatistics.ReadStatistics> getSelectedReadsFlattened() {
       return rows.values().stream().filter(row -> row instanceof ReadRow).map(row -> ((ReadRow)row)).filter(row -> row.isSelected())
                .map(row -> (row.readStatistics)).collect(Collectors.toList());
    }

    /**
     * True when at least one read checkbox is ticked; reference and group rows have no checkbox
     * and never count.
     */
    @Override
    public boolean areAnySelected() {
        return rows.values().stream().anyMatch(row -> {
            if (row instanceof ReadRow) {
                return ((ReadRow) row).isSelected();
            } else {
                return false;
            }
        });
    }

    /**
     * Marks checked reads Valid, skipping statistics flagged selected, then re-syncs panels and
     * clears every checkbox.
     */
    @Override
    public void markSelectedReadsAsValid() {
        for (CloningValidationStatistics.ValidatableStatistics statistics :
                getSelectedReadsFlattened().stream().filter(item -> !item.selected).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Valid, statistics);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Works like markSelectedReadsAsValid but with Invalid.
     */
    @Override
    public void markSelectedReadsAsNotValid() {
        for (CloningValidationStatistics.ValidatableStatistics statistics :
                getSelectedReadsFlattened().stream().filter(item -> !item.selected).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Invalid, statistics);
        }
        setValidButtons();
        deselectAll();
    }
}
