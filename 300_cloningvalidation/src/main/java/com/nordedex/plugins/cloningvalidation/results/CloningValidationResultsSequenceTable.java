/*
 * Builds a collapsible results table for cloning validation: a header row, then for each contig a
 * reference row, for each of its read groups a group row followed by that group's read rows, and
 * finally the contig's unpaired read rows. Every row is created once in the constructor and kept
 * in an insertion-ordered map keyed by its statistics object. init() re-adds only rows that are
 * not hidden and whose parents are expanded, and reload() also has the parent panel refresh.
 * Status buttons, read check boxes and viewer scroll messages all act on the shared statistics
 * objects, and bulk actions set a state through the validator and then resync every status button
 * from those objects.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.components.HoverIconCheckBox;
import com.nordedex.plugins.cloningvalidation.results.messages.CheckGapMessage;
import com.nordedex.plugins.cloningvalidation.results.messages.JumpLeftMessage;
import com.nordedex.plugins.cloningvalidation.results.messages.JumpRightMessage;
import com.nordedex.plugins.cloningvalidation.results.messages.ScrollMessage;
import com.formdev.flatlaf.ui.FlatDropShadowBorder;

import java.awt.BorderLayout;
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.jdom.Element;

class CloningValidationResultsSequenceTable extends CloningValidationResultsView {
    /**
     * Sender name passed with every scroll, gap-check and jump message this table sends to a
     * sequence viewer.
     */
    private static final String MESSAGING_NAME = "CloningValidation_SequenceTable";
    /**
     * Status panel per statistics object; setValidButtons walks it to resync every panel with the
     * stored state. Read rows put a fresh panel here on each rebuild, replacing the earlier entry
     * for the same key.
     */
    private final Map<CloningValidationStatistics.ResultStatistics, ValidButtonPanel> validButtonMappings = new HashMap<>();
    /**
     * Selection check box per read, grouped or unpaired; filled before any ReadRow exists because
     * the ReadRow constructor looks its button up here.
     */
    private final Map<CloningValidationStatistics.ResultStatistics, JToggleButton> selectButtonMappings = new HashMap<>();
    private final CloningValidationResultsPanel parent;
    private final JPanel header = new CloningValidationResultsSequenceTable.HeaderRow();
    /**
     * Construction order is kept: contig, then each group followed by its reads, then unpaired
     * reads. Streams over values(), such as getSelectedReadsFlattened, therefore return reads in
     * display order.
     */
    private final Map<CloningValidationStatistics.ResultStatistics, Row> rows = new LinkedHashMap<>();


    public CloningValidationResultsSequenceTable(CloningValidationStatistics results, CloningValidationResultsPanel parent, ValidationProcessor validator) {
        super(validator, results);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.parent = parent;
        // Must run before the row loop, since each ReadRow constructor fetches its check box from
        // selectButtonMappings and calls setBackground on it.
        hookupSelectionButtons();

        for (CloningValidationStatistics.Contig contig : results.getContigs()) {
            rows.put(contig, new CloningValidationResultsSequenceTable.ReferenceRow(contig, this));
            for (CloningValidationStatistics.Contig.ReadGroup readGroup : contig.readGroups) {
                rows.put(readGroup, new ReadGroupHeaderRow(readGroup, this));
                for (CloningValidationStatistics.Contig.ReadStatistics readStats : readGroup.reads) {
                    // The last argument is the name cell's left gap in percent for ReadRow.build:
                    // 6 for reads inside a group and 2 for unpaired reads. Unpaired reads
                    // therefore line up with group rows, which also use 2.
                    rows.put(readStats, new ReadRow(readStats, contig, contig.getSequenceViewers(), this, 6));
                }
            }
            if (!contig.unpairedReads.isEmpty()) {
                for (CloningValidationStatistics.Contig.ReadStatistics readStats : contig.unpairedReads) {
                    rows.put(readStats, new ReadRow(readStats, contig, contig.getSequenceViewers(), this, 2));
                }
            }
        }
        // Runs only after every row exists, because init looks each row up by its statistics
        // object.
        init();
    }

    private void hookupSelectionButtons() {
        // Creates one check box per read. Its callback looks the ReadRow up in rows only when the
        // box is clicked, so rows may still be empty at this point.
        results.getContigs().forEach(referenceStatistics -> {
           referenceStatistics.readGroups.forEach(groupStatistics -> groupStatistics.reads.forEach(
                   readStatistics -> selectButtonMappings.put(readStatistics, getIconButton(UiIcons.getReadIcon(readStatistics), readStatistics))
           ));
           referenceStatistics.unpairedReads.forEach(readStatistics -> selectButtonMappings.put(readStatistics, getIconButton(UiIcons.getReadIcon(readStatistics), readStatistics)));
        });
    }

    /**
     * Rebuilds the child list from scratch: the header, then each non-hidden contig row. Groups
     * and unpaired reads appear only under an expanded contig, and a group's reads only under a
     * group that is expanded and not hidden. For example, an expanded contig with one collapsed
     * group shows the contig row, the group row and the unpaired reads.
     */
    private void init() {
        removeAll();
        validate();

        add(header);

        for (CloningValidationStatistics.Contig contig : results.getContigs()) {
            if(!contig.hidden) {
                add(rows.get(contig));

                if (rows.get(contig).isExpanded()) {
                    for (CloningValidationStatistics.Contig.ReadGroup readGroup : contig.readGroups) {
                        if (!readGroup.hidden) {
                            add(rows.get(readGroup));

                            if (rows.get(readGroup).isExpanded()) {
                                for (CloningValidationStatistics.Contig.ReadStatistics readStats : readGroup.reads) {
                                    if (!readStats.hidden) {
                                        add(rows.get(readStats));
                                    }
                                }
                            }
                        }
                    }
                    if (!contig.unpairedReads.isEmpty()) {
                        for (CloningValidationStatistics.Contig.ReadStatistics readStats : contig.unpairedReads) {
                            if (!readStats.hidden) {
                                add(rows.get(readStats));
                            }
                        }
                    }
                }
            }
        }
        // The children were replaced, so layout must be recomputed and the area redrawn.
        revalidate();
        repaint();
    }


    /**
     * Used after expanding, collapsing or filtering: rebuilds this table's rows, then has the
     * parent panel refresh its contents.
     */
    private void reload() {
        init();
        parent.refreshContents();
    }

    /**
     * Resyncs every registered panel with getValidState(), so panels of statistics that were not
     * clicked directly also show their current state. A state outside the three cases leaves the
     * panel as it is.
     */
    private void setValidButtons() {
        validButtonMappings.forEach(
                (validatable, validButtonPanel) -> {
                    switch(validatable.getValidState()) {
                        case Valid:
                            validButtonPanel.setValid();
                            break;
                        case Invalid:
                            validButtonPanel.setInvalid();
                            break;
                        case Unknown:
                            validButtonPanel.setBlank();
                            break;
                    }
                }
        );
    }

    public CloningValidationResultsPanel getParentView() {
        return parent;
    }


    /**
     * Returns true when the user picks Continue and also when the dialog yields null; any other
     * result, such as Cancel, returns false. The string key is the one passed for the "Don't show
     * this again" choice.
     */
    private static boolean showDownstreamOverrideWarning(JComponent owner) {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] { "Continue", "Cancel"}, "You Are Overriding an Automatically Assigned Validation Status", owner);
        options.setCustomIcon(Dialogs.DialogIcon.INFORMATION.getIcon());
        Object result = Dialogs.showDialogWithDontShowAgain(
                options,
                "<html><b>Changing this validation status will remove upstream validation statuses</b><br><br>" +
                        "Parent sequences currently contain an automatically assigned validation status. By manually " +
                        "overriding the status of your selected sequence, the validation status of parent sequences " +
                        "will be removed and will need to be manually set. Click continue if that is your intention" +
                        ".</html>",
                "CloningValidation_showOverrideWarning",
                "Don't show this again");

        return result == null || result.equals("Continue");
    }

    /**
     * Borderless toggle that shows only an expanded or collapsed icon. The expand listener decides
     * which way to switch from this icon, not from the toggle's selected state.
     */
    private static class ExpandableButton extends JToggleButton {
        /**
         * This class is only used within this file with knowledge of row structure
         * @param ex the source row
         * @param host an instance of the root container
         */
        ExpandableButton(Row ex, CloningValidationResultsSequenceTable host) {
            // Runs from Row's constructor after Row's field initializer has set isExpanded to
            // true, so every new row starts with the expanded icon.
            super(ex.isExpanded() ? UiIcons.getExpandedIcon() : UiIcons.getCollapsedIcon(), true);
            this.setContentAreaFilled(false);
            this.setBorderPainted(false);
            this.addItemListener(CloningValidationResultsSequenceTable.getExpandListener(this, ex, host));
        }

        public void setExpanded() {
            this.setIcon(UiIcons.getExpandedIcon());
        }

        public void setCollapsed() {
            this.setIcon(UiIcons.getCollapsedIcon());
        }
    }

    /**
     * The callback copies the box's selected state onto the matching ReadRow's flag, which
     * getSelectedReadsFlattened and areAnySelected read.
     */
    private JToggleButton getIconButton(Icon icon, CloningValidationStatistics.Contig.ReadStatistics statistics) {
        return new HoverIconCheckBox(icon, thisButton -> {
            if(thisButton.isSelected()) {
                ((ReadRow) rows.get(statistics)).setSelected();
            } else {
                ((ReadRow) rows.get(statistics)).setUnselected();
            }
        });
    }

    /**
     * Compares the current icon with the collapsed icon, so it stays correct after expandAll,
     * collapseAll or applyFilters changed the icon without touching the button's selected state.
     * Each branch rebuilds the row through expand or collapse, then reloads the whole table so
     * child rows appear or vanish.
     */
    private static ItemListener getExpandListener(ExpandableButton button, Row expandable, CloningValidationResultsSequenceTable table) {
        return (event -> {
            if(button.getIcon().equals(UiIcons.getCollapsedIcon())) {
                button.setIcon(UiIcons.getExpandedIcon());
                expandable.expand();
                table.reload();
            } else {
                button.setIcon(UiIcons.getCollapsedIcon());
                expandable.collapse();
                table.reload();
            }
        });
    }

    /**
     * Base for every body row. It provides six fixed-width MigLayout columns matching HeaderRow,
     * an expand toggle and builders for the shared cells. Subclasses create their panels in their
     * constructor and add them in build(), which reload() runs again after removeAll.
     */
    public abstract class Row extends JPanel {
        /**
         * Limits passed to StringUtilities.trimToLength for descriptions and names; the full text
         * is kept as the label's tooltip.
         */
        final int MAX_DESCRIPTION_LENGTH = 50;
        final int MAX_NAME_LENGTH = 20;
        final String SEQUENCE_VIEWER_HEIGHT = "100";
        /**
         * 945 is the sum of the last five column widths (510 + 100 + 125 + 105 + 105), so a
         * sequence view spanning those columns gets their full width.
         */
        final String SEQUENCE_VIEWER_WIDTH = "945";

        protected final CloningValidationResultsSequenceTable parentTable;
        protected boolean isExpanded = true;
        protected final ExpandableButton expandableButton;

        private final CloningValidationStatistics.ResultStatistics statistics;


        public Row(CloningValidationResultsSequenceTable parentTable, CloningValidationStatistics.ResultStatistics statistics) {
            // Each column has min = preferred = max (300, 510, 100, 125, 105 and 105 pixels, 1245
            // in all) with no gaps. Wrapping after six cells puts anything added after the first
            // line's cells onto a new grid row.
            super(new MigLayout(new LC().wrapAfter(6).gridGap("0", "0").align("center", "top").insets("0"),
                    new AC().size("300:300:300", 0).size("510:510:510", 1).size("100:100:100", 2).size("125:125:125", 3).size("105:105:105", 4).size("105:105:105", 5).gap("0").grow(),
                    new AC().align("center", 0).gap("0").grow()));
            this.parentTable = parentTable;
            this.statistics = statistics;

            // Created here so every subclass can put it in its name panel.
            this.expandableButton = new ExpandableButton(this, parentTable);

            this.setOpaque(false);
        }

        /**
         * Adds the subclass's cells in column order; called from subclass constructors and again
         * from reload().
         */
        protected abstract void build();

        /**
         * Sets the flag and icon and rebuilds this row only; the caller must reload the table to
         * add or drop child rows.
         */
        protected void expand() {
            this.isExpanded = true;
            expandableButton.setExpanded();
            reload();
        }

        protected void collapse() {
            this.isExpanded = false;
            expandableButton.setCollapsed();
            reload();
        }

        public boolean isExpanded() {
            return isExpanded;
        }

        public ExpandableButton getExpandableButton() {
            return expandableButton;
        }

        /**
         * removeAll before build keeps cells from being added twice; revalidate makes MigLayout
         * lay out the new children.
         */
        public void reload() {
            removeAll();
            build();
            revalidate();
        }

        /**
         * A null description gives an empty panel with no label. Other non-empty text is trimmed
         * to MAX_DESCRIPTION_LENGTH and keeps the full text as tooltip.
         */
        protected JPanel getDescription(String longDescription) {
            String text = "-";
            if(longDescription == null) {
                text = null;
            } else if(longDescription.equals("")) {
                // an empty description keeps the "-" placeholder
            } else {
                text = StringUtilities.trimToLength(longDescription, MAX_DESCRIPTION_LENGTH, true);
            }

            JPanel panel = new JPanel();
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
            layout.setHgap(8);
            panel.setLayout(layout);
            if(text != null) {
                JLabel label = new JLabel(text);
                label.setBorder(null);
                label.setFont(UiFonts.getBodyFont());
                label.setForeground(ValidationColors.getTextColor());
                panel.add(label);
                label.setToolTipText(longDescription);
            }
            return panel;
        }

        /**
         * -1 means no value and leaves the cell blank; any other value, including 0, is shown
         * centred.
         */
        protected JPanel getLength(int length) {
            JPanel panel = new JPanel(new BorderLayout());
            if (length != -1) {
                JLabel label = new JLabel(Integer.toString(length), SwingConstants.CENTER);
                label.setFont(UiFonts.getBodyFont());
                label.setForeground(ValidationColors.getTextColor());
                panel.add(label, BorderLayout.CENTER);
            }
            return panel;
        }

        /**
         * -1 leaves the cell blank; any other value is truncated rather than rounded, so 37.9
         * shows as 37.
         */
        protected JPanel getAverageQuality(double averageQuality) {
            JPanel panel = new JPanel(new BorderLayout());
            if(averageQuality != -1) {
                JLabel label = new JLabel(String.format("%d", (int) averageQuality), SwingConstants.CENTER);
                label.setFont(UiFonts.getBodyFont());
                label.setForeground(ValidationColors.getTextColor());
                panel.add(label, BorderLayout.CENTER);
            }

            return panel;
        }

        /**
         * Only a positive count shows a highlighted label; 0 and -1 both leave the cell empty,
         * which is how reference and group rows keep this column blank.
         */
        protected JPanel getVariants(int variants) {
            JPanel panel = new JPanel();
            if(variants > 0) {
                String text = Integer.toString(variants);
                HighlightedLabel label = new HighlightedLabel(text, ValidationColors.getWarningBorderColor());
                label.setForeground(ValidationColors.getBorderColor());
                panel.add(label);
            }
            return panel;
        }

        /**
         * Creates a status panel starting from the stored validState, wires its listener and
         * registers it in validButtonMappings so bulk changes can update it later.
         */
        protected JPanel getValidButtons(Color background, CloningValidationStatistics.ResultStatistics statistics) {
            JPanel panel = new JPanel(new GridBagLayout());

            ValidButtonPanel validButtonPanel = new ValidButtonPanel(background);
            switch (statistics.validState) {
                case Valid:
                    validButtonPanel.setValid();
                    break;
                case Invalid:
                    validButtonPanel.setInvalid();
                    break;
                case Unknown:
                    validButtonPanel.setBlank();
                    break;
            }

            // If the validator says the new state affects upstream statuses, the user is warned
            // first. On Continue, upstream statuses are cleared and the state is stored directly
            // on the statistics object; on refusal nothing is stored. Otherwise the validator sets
            // the state. setValidButtons runs in every case, so a refused change returns the panel
            // to the stored state.
            validButtonPanel.addStateChangeListener(newState -> {
                if(parentTable.validator.affectsUpstream(newState, statistics)) {
                    if(showDownstreamOverrideWarning(Row.this)) {
                        parentTable.validator.clearUpstreamStatuses(statistics);
                        statistics.setValidState(newState);
                    }
                } else {
                    parentTable.validator.setValidationState(newState, statistics);
                }
                setValidButtons();
            });

            // put replaces any earlier panel for the same statistics; ReadRow.build calls this on
            // every rebuild.
            validButtonMappings.put(statistics, validButtonPanel);

            panel.add(validButtonPanel, new GridBagConstraints());

            panel.setBackground(background);

            return panel;
        }
    }

    /**
     * Contig row. The first line holds the name cell, description, length, blank quality, blank
     * variants and the status cell. The second line holds the contig's sequence view across the
     * last five columns.
     */
    public class ReferenceRow extends Row {
        final Color background = ValidationColors.getOddRowBackground();

        final CloningValidationStatistics.Contig statistics;

        private final JPanel nameAndIconPanel;
        private final JPanel descriptionPanel;
        private final JPanel lengthPanel;
        private final JPanel averageQualityPanel;
        private final JPanel variantsPanel;
        private final JPanel validPanel;
        private final JPanel sequenceView;

        @Override
        protected void build() {
            // span 1 2 keeps the name cell beside both lines, so the sequence view falls into
            // columns two to six on the wrapped line.
            add(nameAndIconPanel, "grow, span 1 2");
            add(descriptionPanel, "grow, height " + "32");
            add(lengthPanel, "grow, height " + "32");
            add(averageQualityPanel, "grow, height " + "32");
            add(variantsPanel, "grow, height " + "32");
            add(validPanel, "grow, height " + "32");
            // Added even while the contig is collapsed, because collapsing only hides child rows
            // through init.
            add(sequenceView, new CC().spanX(5).spanY(1).maxHeight(SEQUENCE_VIEWER_HEIGHT).minWidth(SEQUENCE_VIEWER_WIDTH));
        }

        public ReferenceRow(CloningValidationStatistics.Contig statistics, CloningValidationResultsSequenceTable parentTable) {
            super(parentTable, statistics);
            this.statistics = statistics;

            this.setBorder(new FlatDropShadowBorder(ValidationColors.getDividerColor(), new Insets(0, 0, 4, 0), 0.5f));

            // Installs scroll forwarding for the contig viewer, which also sends one initial
            // scroll message through the new handler.
            synchronizeReferenceSequenceScrolling(statistics.viewer, statistics.getSequenceViewers());

            nameAndIconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            nameAndIconPanel.setBorder(ValidationBorders.getThickRightBorder());
            nameAndIconPanel.setBackground(background);
            nameAndIconPanel.add(getExpandableButton());
            JLabel iconLabel = new JLabel(UiIcons.getReferenceIcon());
            iconLabel.setBackground(nameAndIconPanel.getBackground());
            nameAndIconPanel.add(iconLabel);
            String trimmedName = StringUtilities.trimToLength(statistics.name, MAX_NAME_LENGTH, true);
            JLabel nameLabel = new JLabel(trimmedName);
            nameLabel.setFont(UiFonts.getReferenceFont());
            nameLabel.setForeground(ValidationColors.getTextColor());
            nameAndIconPanel.add(nameLabel);
            nameLabel.setToolTipText(statistics.name);

            descriptionPanel = getDescription(statistics.description);
            descriptionPanel.setBorder(ValidationBorders.getRightBorder());
            descriptionPanel.setBackground(background);

            lengthPanel = getLength(statistics.length);
            lengthPanel.setBorder(ValidationBorders.getRightBorder());
            lengthPanel.setBackground(background);

            // -1 and 0 leave the quality and variant cells empty for a contig.
            averageQualityPanel = getAverageQuality(-1);
            averageQualityPanel.setBorder(ValidationBorders.getRightBorder());
            averageQualityPanel.setBackground(background);

            variantsPanel = getVariants(0);
            variantsPanel.setBackground(background);
            variantsPanel.setBorder(ValidationBorders.getRightBorder());

            validPanel = getValidButtons(background, statistics);
            validPanel.setBorder(null);

            sequenceView = new JPanel(new BorderLayout());
            sequenceView.setBorder(ValidationBorders.getDashedBorder());
            sequenceView.add(statistics.sequenceView, BorderLayout.CENTER);

            build();
        }

        /**
         * Relays scroll messages from the contig viewer to every read viewer in the list. The
         * reference argument is null because the contig viewer is itself the reference. Other
         * message names return false as unhandled.
         */
        private void synchronizeReferenceSequenceScrolling(DocumentViewer contigViewer, List<CloningValidationStatistics.Contig.ReadStatistics> otherViewers) {
            contigViewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String senderName, boolean focusReceiver) {
                    if("CloningValidationScroll".equals(message.getName())) {
                        return CloningValidationResultsSequenceTable.handleScrollMessage(contigViewer, null, otherViewers, message);
                    }
                    return false;
                }
            });
            // Must follow setOutgoingMessageHandler, since the initial message goes through the
            // viewer's current outgoing handler.
            CloningValidationResultsSequenceTable.sendInitialScrollMessage(contigViewer);
        }
    }


    /**
     * Column titles built with the same MigLayout constraints as Row, so each title sits over its
     * data column; the first cell is left empty above the name column.
     */
    public static class HeaderRow extends JPanel {
        public HeaderRow() {
            super(new MigLayout(new LC().wrapAfter(6).gridGap("0", "0").align("center", "top").insets("0"),
                    new AC().size("300:300:300", 0).size("510:510:510", 1).size("100:100:100", 2).size("125:125:125", 3).size("105:105:105", 4).size("105:105:105", 5).gap("0").grow(),
                    new AC().align("center", 0).gap("0").grow()));
            this.setOpaque(false);
            // Caps the height BoxLayout may assign at 32 pixels at the current preferred width, so
            // the header is not stretched vertically.
            this.setMaximumSize(new Dimension(getPreferredSize().width, 32));

            //sequence/read name
            JPanel headerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            headerPanel.setBorder(ValidationBorders.getThickRightBorder());
            headerPanel.setOpaque(false);
            add(headerPanel, "grow");

            //description
            JPanel descriptionPanel = new JPanel();
            FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
            layout.setHgap(8);
            descriptionPanel.setLayout(layout);
            JLabel descriptionLabel = new JLabel("Description");
            descriptionLabel.setFont(UiFonts.getBoldFont());
            descriptionLabel.setBorder(null);
            descriptionLabel.setForeground(ValidationColors.getTextColor());
            descriptionPanel.add(descriptionLabel);
            descriptionPanel.setOpaque(false);
            descriptionPanel.setBorder(ValidationBorders.getRightBorder());
            add(descriptionPanel, "grow");

            //length
            JPanel lengthPanel = new JPanel();
            JLabel lengthLabel = new JLabel("Length", SwingConstants.CENTER);
            lengthLabel.setFont(UiFonts.getBoldFont());
            lengthLabel.setForeground(ValidationColors.getTextColor());
            lengthPanel.setOpaque(false);
            lengthPanel.add(lengthLabel);
            lengthPanel.setBorder(ValidationBorders.getRightBorder());
            add(lengthPanel, "grow");

            //quality
            JPanel averageQualityPanel = new JPanel();
            JLabel averageQualityLabel = new JLabel("Average Quality", SwingConstants.CENTER);
            averageQualityLabel.setFont(UiFonts.getBoldFont());
            averageQualityPanel.setOpaque(false);
            averageQualityLabel.setForeground(ValidationColors.getTextColor());
            averageQualityPanel.add(averageQualityLabel);
            averageQualityPanel.setBorder(ValidationBorders.getRightBorder());
            add(averageQualityPanel, "grow");

            //variants
            JPanel variantsPanel = new JPanel();
            JLabel variantsLabel = new JLabel("Variants", SwingConstants.CENTER);
            variantsLabel.setFont(UiFonts.getBoldFont());
            variantsPanel.setOpaque(false);
            variantsLabel.setForeground(ValidationColors.getTextColor());
            variantsPanel.add(variantsLabel);
            variantsPanel.setBorder(ValidationBorders.getRightBorder());
            add(variantsPanel, "grow");

            //valid
            JPanel validPanel = new JPanel();
            JLabel validLabel = new JLabel("Valid?", SwingConstants.CENTER);
            validLabel.setFont(UiFonts.getBoldFont());
            validLabel.setForeground(ValidationColors.getTextColor());
            validPanel.add(validLabel);
            validPanel.setOpaque(false);
            add(validPanel, "grow");
        }
    }

    /**
     * Sends a ScrollMessage built with 0 through the viewer's own outgoing handler. The forwarding
     * installed just before therefore runs once at setup and passes the message on to the linked
     * viewers.
     */
    private static void sendInitialScrollMessage(DocumentViewer contigViewer) {
        contigViewer.getOutgoingMessageHandler().handleMessage(new ScrollMessage(0), CloningValidationResultsSequenceTable.MESSAGING_NAME, false);
    }

    /**
     * Every read viewer, the sender included, first gets a CheckGapMessage with its own start and
     * end residues and the residue parsed from the message's residue child. Every read viewer
     * other than the sender, and the reference viewer if one is given and is not the sender, then
     * gets the original message. Returns true only if a viewer other than the sender got it; a
     * list holding only the sender and no reference gives false.
     */
    private static boolean handleScrollMessage(DocumentViewer contigViewer, CloningValidationStatistics.Contig referenceStatistics, List<CloningValidationStatistics.Contig.ReadStatistics> otherViewers, Element message) {

        // These checks run only when assertions are enabled.
        assert message.getName().equals("CloningValidationScroll");
        assert message.getChild("residue") != null;

        boolean sentToOther = false;
        for (CloningValidationStatistics.Contig.ReadStatistics readStats : otherViewers) {
            readStats.viewer.getIncomingMessageHandler().handleMessage(new CheckGapMessage(
                    readStats.startResidue,
                    readStats.endResidue,
                    Integer.parseInt(message.getChild("residue").getContent(0).getValue())
            ), CloningValidationResultsSequenceTable.MESSAGING_NAME, false);
            // The identity check skips the sending viewer so it does not receive its own scroll
            // back.
            if (readStats.viewer != contigViewer) {
                sentToOther = true;
                readStats.viewer.getIncomingMessageHandler().handleMessage(message, CloningValidationResultsSequenceTable.MESSAGING_NAME, false);
            }
        }

        if (referenceStatistics != null && referenceStatistics.viewer != contigViewer) {
            sentToOther = true;
            referenceStatistics.viewer.getIncomingMessageHandler().handleMessage(message, CloningValidationResultsSequenceTable.MESSAGING_NAME, false);
        }
        return sentToOther;
    }

    /**
     * Collapses grouped reads, then their group, then the contig. Each collapse rebuilds only its
     * own row, and the single reload at the end rebuilds the table once.
     */
    public void collapseAll() {
        for (CloningValidationStatistics.Contig contig : results.getContigs()) {
            for (CloningValidationStatistics.Contig.ReadGroup readGroup : contig.readGroups) {
                for (CloningValidationStatistics.Contig.ReadStatistics readStats : readGroup.reads) {
                    rows.get(readStats).collapse();
                }
                rows.get(readGroup).collapse();
            }
            rows.get(contig).collapse();
        }
        reload();
    }

    /**
     * Mirror of collapseAll; expand also sets the icons, so the toggle listeners keep choosing the
     * right direction.
     */
    public void expandAll() {
        for (CloningValidationStatistics.Contig contig : results.getContigs()) {
            for (CloningValidationStatistics.Contig.ReadGroup readGroup : contig.readGroups) {
                for (CloningValidationStatistics.Contig.ReadStatistics readStats : readGroup.reads) {
                    rows.get(readStats).expand();
                }
                rows.get(readGroup).expand();
            }
            rows.get(contig).expand();
        }
        reload();
    }

    /**
     * doClick is used instead of setSelected so each box's callback runs and clears its ReadRow's
     * flag. Unselected boxes are skipped so that no click turns them on.
     */
    private void deselectAll() {
        selectButtonMappings.values().forEach(button -> {
            if (button.isSelected()) {
                button.doClick();
            }
        });
    }

    /**
     * Starts from reset filters, no selection and every row expanded, so kept rows show all their
     * children. A region filter, when set, runs first and is then passed to each standard filter;
     * without one, each standard filter runs on the results alone. reload lets init apply the
     * hidden flags.
     */
    @Override
    public void applyFilters() {
        results.resetFilters();
        deselectAll();
        for (Row row : rows.values()) {
            row.expand();
        }
        CloningValidationResultsView.RegionFilter regionFilter = getRegionFilter();
        if (regionFilter != null) {
            regionFilter.apply(results);
        }
        for (CloningValidationResultsView.StandardFilter filter : getAllStandardFilters()) {
            if (regionFilter != null) {
                filter.apply(results, regionFilter);
                continue;
            }
            filter.apply(results);
        }
        reload();
    }

    /**
     * Sets every statistics object from getAllStatistics that is not hidden to Unknown through the
     * validator, then resyncs all status panels and clears the selection.
     */
    @Override
    public void clearAllValidationStatuses() {
        for (CloningValidationStatistics.ResultStatistics validatable : results.getAllStatistics().stream().filter(statistics -> !statistics.hidden).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Unknown, validatable);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Same as clearAllValidationStatuses but limited to the selected reads; a selected read that
     * is hidden keeps its state.
     */
    @Override
    public void clearSelectedReadsValidationStatuses() {
        for (CloningValidationStatistics.ResultStatistics validatable : getSelectedReadsFlattened().stream().filter(statistics -> !statistics.hidden).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Unknown, validatable);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Only reads that are not hidden become Valid; the status panels are resynced and the
     * selection cleared afterwards.
     */
    @Override
    public void markAllReadsAsValid() {
        for (CloningValidationStatistics.ResultStatistics validatable : results.getAllReads().stream().filter(statistics -> !statistics.hidden).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Valid, validatable);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Counterpart of markAllReadsAsValid that sets Invalid.
     */
    @Override
    public void markAllReadsAsNotValid() {
        for (CloningValidationStatistics.ResultStatistics validatable : results.getAllReads().stream().filter(statistics -> !statistics.hidden).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Invalid, validatable);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Gathers the selected reads from the row map in construction order, using the flag each row's
     * check box sets.
     */
    @Override
    protected List<CloningValidationStatistics.Contig.ReadStatistics> getSelectedReadsFlattened() {
        return rows.values().stream().filter(row -> row instanceof ReadRow).map(row -> (ReadRow) row)
                .filter(row -> row.isSelected()).map(row -> row.readStatistics).collect(Collectors.toList());
    }

    /**
     * True as soon as one read row is selected; other row kinds never count.
     */
    @Override
    public boolean areAnySelected() {
        return rows.values().stream().anyMatch(row -> {
            if (row instanceof ReadRow) {
                return ((ReadRow) row).isSelected();
            }
            return false;
        });
    }

    /**
     * Only selected reads that are not hidden become Valid, after which panels are resynced and
     * the selection cleared.
     */
    @Override
    public void markSelectedReadsAsValid() {
        for (CloningValidationStatistics.ResultStatistics validatable : getSelectedReadsFlattened().stream().filter(statistics -> !statistics.hidden).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Valid, validatable);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Same as markSelectedReadsAsValid but sets Invalid.
     */
    @Override
    public void markSelectedReadsAsNotValid() {
        for (CloningValidationStatistics.ResultStatistics validatable : getSelectedReadsFlattened().stream().filter(statistics -> !statistics.hidden).collect(Collectors.toList())) {
            validator.setValidationState(CloningValidationStatistics.ValidState.Invalid, validatable);
        }
        setValidButtons();
        deselectAll();
    }

    /**
     * Row for one read: a name cell with expand toggle, selection box and name, then the five data
     * cells. When expanded it also shows the read's sequence view with overlaid jump buttons, plus
     * a variant table when the read has variants. A positive variant count switches the name cell
     * to the warning colour and outline.
     */
    private class ReadRow extends Row {
        /**
         * Percentage left gap for the name cell in MigLayout, taken from the constructor's offset.
         */
        private int readOffset;

        private final CloningValidationStatistics.Contig.ReadStatistics readStatistics;
        private final List<CloningValidationStatistics.Contig.ReadStatistics> otherSequenceViewers;
        private final CloningValidationStatistics.Contig referenceStatistics;

        private boolean isSelected = false;

        private final JPanel nameAndIconPanel;
        private final boolean hasVariants;
        private final JPanel sequenceViewOverlay;
        private final JPanel sequenceView;
        private final JScrollPane variantTablePane;

        @Override
        protected void build() {
            // Row span for the name cell: 1 when collapsed, 2 when expanded (data line plus
            // sequence view), and 3 when expanded with variants (plus the variant table line).
            String rowSpan = "1";
            if (isExpanded) {
                if (hasVariants) {
                    rowSpan = "3";
                } else {
                    rowSpan = "2";
                }
            }

            add(nameAndIconPanel, String.format("grow, gapleft %d%%, ", readOffset) + "span 1 " + rowSpan);

            // The negative insets of the outer empty border move the 2-pixel warning outline 2
            // pixels outward on the left and right, and at the bottom only when expanded. border1
            // leaves the right edge unshifted for the last column.
            CompoundBorder border = new CompoundBorder(new EmptyBorder(0, -2, isExpanded ? -2 : 0, -2), new LineBorder(ValidationColors.getWarningBorderColor(), 2, true));
            CompoundBorder border1 = new CompoundBorder(new EmptyBorder(0, -2, isExpanded ? -2 : 0, 0), new LineBorder(ValidationColors.getWarningBorderColor(), 2, true));
            // These cells are built anew on every build, unlike the name cell, overlay and variant
            // pane, which are created once in the constructor.
            JPanel description = getDescription(readStatistics.description);
            description.setLayout(new BoxLayout(description, BoxLayout.X_AXIS));
            description.setBorder(hasVariants ? new CompoundBorder(border, new CompoundBorder(ValidationBorders.getRightBorder(), new EmptyBorder(0, 10, 0, 0))) : new CompoundBorder(ValidationBorders.getRightBorder(), new EmptyBorder(0, 10, 0, 0)));
            description.setBackground(nameAndIconPanel.getBackground());
            JPanel length = getLength(readStatistics.length);
            length.setBorder(hasVariants ? new CompoundBorder(border, ValidationBorders.getRightBorder()) : ValidationBorders.getRightBorder());
            length.setBackground(nameAndIconPanel.getBackground());
            JPanel averageQuality = getAverageQuality(readStatistics.averageQuality);
            averageQuality.setBorder(hasVariants ? new CompoundBorder(border, ValidationBorders.getRightBorder()) : ValidationBorders.getRightBorder());
            averageQuality.setBackground(nameAndIconPanel.getBackground());
            JPanel variants = getVariants(readStatistics.variantCount);
            variants.setBackground(nameAndIconPanel.getBackground());
            variants.setBorder(hasVariants ? new CompoundBorder(border, ValidationBorders.getRightBorder()) : ValidationBorders.getRightBorder());
            // A fresh status panel is created and registered again in validButtonMappings on each
            // rebuild.
            JPanel validButtons = getValidButtons(nameAndIconPanel.getBackground(), readStatistics);
            validButtons.setBorder(hasVariants ? border1 : null);
            validButtons.setBackground(nameAndIconPanel.getBackground());

            add(description, "grow, " + "height " + 32);
            add(length, "grow, " + "height " + 32);
            add(averageQuality, "grow, " + "height " + 32);
            add(variants, "grow, " + "height " + 32);
            add(validButtons, "grow, " + "height " + 32);

            // When expanded, the overlay goes on the wrapped line across columns two to six beside
            // the spanning name cell. The variant table goes on a third line when the read has
            // variants.
            if (isExpanded) {
                add(sequenceViewOverlay, new CC().spanX(5).spanY(1).maxHeight(SEQUENCE_VIEWER_HEIGHT)
                        .minWidth(SEQUENCE_VIEWER_WIDTH));
                if (hasVariants) {
                    add(variantTablePane, "grow, span 5 1");
                    // When a variant table follows, the rounded border replaces the dashed border
                    // the sequence panel got in the constructor.
                    sequenceView.setBorder(ValidationBorders.getRoundedBorder());
                    variantTablePane.setBorder(ValidationBorders.getHeaderBorder());
                }
            }
        }

        public ReadRow(CloningValidationStatistics.Contig.ReadStatistics readStatistics,
                       CloningValidationStatistics.Contig referenceStatistics,
                       List<CloningValidationStatistics.Contig.ReadStatistics> otherSequenceViewers,
                       CloningValidationResultsSequenceTable parentTable,
                       int offset
        ) {
            super(parentTable, readStatistics);
            this.readStatistics = readStatistics;
            this.otherSequenceViewers = otherSequenceViewers;
            this.referenceStatistics = referenceStatistics;
            this.readOffset = offset;
            hasVariants = readStatistics.variantCount > 0;
            this.setMaximumSize(new Dimension(getPreferredSize().width, 32));

            boolean variantFlag = readStatistics.variantCount > 0;

            // Outline for the name cell of a read with variants; the -2 right inset moves its
            // right edge 2 pixels outward.
            CompoundBorder border = new CompoundBorder(new EmptyBorder(0, 0, 0, -2), new LineBorder(ValidationColors.getWarningBorderColor(), 2, true));

            /// Generate the name and icon panel
            nameAndIconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            if (variantFlag) {
                nameAndIconPanel.setBackground(ValidationColors.getWarningBackgroundColor());
                nameAndIconPanel.setBorder(new CompoundBorder(border, ValidationBorders.getThickRightBorder()));
            } else {
                nameAndIconPanel.setBackground(ValidationColors.getPanelLightColor());
                nameAndIconPanel.setBorder(ValidationBorders.getThickRightBorder());
            }
            nameAndIconPanel.add(getExpandableButton());
            // Comes from hookupSelectionButtons and is added only once here, so rebuilds keep the
            // same check box and its selection.
            JToggleButton selectButton = selectButtonMappings.get(readStatistics);
            selectButton.setBackground(nameAndIconPanel.getBackground());
            nameAndIconPanel.add(selectButton);
            JLabel label = new JLabel(StringUtilities.trimToLength(readStatistics.name, MAX_NAME_LENGTH, true));
            label.setForeground(ValidationColors.getTextColor());
            label.setFont(UiFonts.getBoldFont());
            nameAndIconPanel.add(label);
            label.setToolTipText(readStatistics.name);

            /// Handle read sequence scrolling messages
            JButton scrollToStartButton = new JButton("Scroll to start of sequence");
            scrollToStartButton.setIcon(UiIcons.getScrollStartIcon());
            scrollToStartButton.setHorizontalTextPosition(SwingConstants.LEADING);
            JButton scrollToEndButton = new JButton("Scroll to end of sequence");
            scrollToEndButton.setIcon(UiIcons.getScrollEndIcon());
            scrollToEndButton.setHorizontalTextPosition(SwingConstants.LEADING);

            // Both jump buttons start hidden; the viewer's JumpLeft, JumpRight and JumpNone
            // messages show and hide them later.
            scrollToStartButton.setVisible(false);
            scrollToEndButton.setVisible(false);

            // The end button is passed as jumpLeft and the start button as jumpRight.
            synchronizeReadSequenceScrolling(readStatistics.viewer, referenceStatistics, otherSequenceViewers, scrollToEndButton, scrollToStartButton);

            // OverlayLayout stacks the jump buttons over the sequence panel. Returning false tells
            // Swing the children overlap, so it repaints them in stacking order.
            sequenceViewOverlay = new JPanel() {
                @Override
                public boolean isOptimizedDrawingEnabled() {
                    return false;
                }
            };
            sequenceViewOverlay.setLayout(new OverlayLayout(sequenceViewOverlay));

            sequenceView = new JPanel(new BorderLayout());
            sequenceView.setBorder(ValidationBorders.getDashedBorder());
            sequenceView.add(readStatistics.sequenceView, BorderLayout.CENTER);

            // Swing paints lower-index children on top, so the two buttons added first appear
            // above the sequence view.
            sequenceViewOverlay.add(scrollToStartButton);
            sequenceViewOverlay.add(scrollToEndButton);
            sequenceViewOverlay.add(sequenceView);

            /// Variant Table generation
            JTable variantTable = new VariantTable(ValidationBorders.getRightBorder(), readStatistics.variants, ValidationColors.getLightCream(), nameAndIconPanel.getBackground());
            variantTablePane = new JScrollPane(variantTable);
            variantTablePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            // The preferred height is one row height more than the visible rows, with at most five
            // rows shown. With 8 variants and 16-pixel rows that gives 16 * (5 + 1) = 96 pixels.
            // Further rows scroll vertically, and horizontal scrolling is switched off.
            variantTablePane.setPreferredSize(new Dimension(500, variantTable.getRowHeight() * (Math.min(variantTable.getRowCount(), 5) + 1)));
            // The extra empty border with -1 side insets lets the viewport reach one pixel further
            // on each side.
            variantTablePane.setViewportBorder(new CompoundBorder(variantTablePane.getViewportBorder(), new EmptyBorder(0, -1, 0, -1)));

            /// Pass mouse scrolling from the table to the rest of the list panel
            variantTablePane.addMouseWheelListener(e -> parentTable.getParentView().getPanel().dispatchEvent(e));

            variantTablePane.repaint();

            /// Call build to assemble the final product
            build();
        }

        /**
         * Flag set by the selection check box callback; deselectAll clears it by clicking the box.
         */
        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected() { isSelected = true; }

        public void setUnselected() { isSelected = false; }

        /**
         * Only the list entry whose viewer is this read's viewer gets button actions. jumpLeft
         * sends JumpLeftMessage with the read's end residue to its own viewer and a
         * CheckGapMessage with that residue to every other read's viewer. jumpRight does the same
         * with the start residue. If no entry matches, the buttons get no action.
         */
        private void synchronizeReadSequenceScrolling(DocumentViewer contigViewer, CloningValidationStatistics.Contig referenceStatistics, List<CloningValidationStatistics.Contig.ReadStatistics> reads, JButton jumpLeft, JButton jumpRight) {
            for (CloningValidationStatistics.Contig.ReadStatistics read : reads) {
                if (read.viewer == contigViewer) {
                    jumpLeft.addActionListener(actionEvent -> {
                        contigViewer.getIncomingMessageHandler().handleMessage(
                                new JumpLeftMessage(read.endResidue),
                                CloningValidationResultsSequenceTable.MESSAGING_NAME,
                                false
                        );
                        for (CloningValidationStatistics.Contig.ReadStatistics otherRead : reads) {
                            if (otherRead.viewer == contigViewer) {
                                continue;
                            }
                            otherRead.viewer.getIncomingMessageHandler().handleMessage(new CheckGapMessage(
                                    otherRead.startResidue,
                                    otherRead.endResidue,
                                    read.endResidue
                            ), CloningValidationResultsSequenceTable.MESSAGING_NAME, false);
                        }
                    });
                    jumpRight.addActionListener(actionEvent -> {
                        contigViewer.getIncomingMessageHandler().handleMessage(
                                new JumpRightMessage(read.startResidue),
                                CloningValidationResultsSequenceTable.MESSAGING_NAME,
                                false
                        );
                        for (CloningValidationStatistics.Contig.ReadStatistics otherRead : reads) {
                            if (otherRead.viewer == contigViewer) {
                                continue;
                            }
                            otherRead.viewer.getIncomingMessageHandler().handleMessage(new CheckGapMessage(
                                    otherRead.startResidue,
                                    otherRead.endResidue,
                                    read.startResidue
                            ), CloningValidationResultsSequenceTable.MESSAGING_NAME, false);
                        }
                    });
                }
            }
            // Scroll messages are relayed to the other reads and the reference. JumpLeft or
            // JumpRight shows its button only while the other is hidden, so at most one is visible
            // at a time. JumpNone hides both, and unknown names return false.
            contigViewer.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String senderName, boolean focusReceiver) {
                    switch (message.getName()) {
                        case "CloningValidationScroll":
                            return CloningValidationResultsSequenceTable.handleScrollMessage(contigViewer, referenceStatistics, reads, message);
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

            // Sent after the handler is set, so the initial scroll goes through this read's
            // forwarding to the other viewers.
            CloningValidationResultsSequenceTable.sendInitialScrollMessage(contigViewer);
        }
    }

    /**
     * Group row: one line with the group icon and name, blank description, length and variant
     * cells, the group's average quality and a status panel. It has no sequence view, so build
     * adds exactly six cells.
     */
    private class ReadGroupHeaderRow extends Row {
        private final Color background = ValidationColors.getEvenRowBackground();
        private final CloningValidationStatistics.Contig.ReadGroup groupStatistics;
        /**
         * Left gap in percent for the group's name cell; unpaired read rows use the same 2.
         */
        private final int GROUP_OFFSET = 2;

        private final JPanel descriptionPanel;
        private final JPanel lengthPanel;
        private final JPanel averageQualityPanel;
        private final JPanel variantsPanel;
        private final JPanel validPanel;
        private final JPanel nameAndIconPanel;

        @Override
        protected void build() {
            add(nameAndIconPanel, String.format("grow, gapleft %d%%", GROUP_OFFSET));
            add(descriptionPanel, "grow, " + "height " + 32);
            add(lengthPanel, "grow, " + "height " + 32);
            add(averageQualityPanel, "grow, " + "height " + 32);
            add(variantsPanel, "grow, " + "height " + 32);
            add(validPanel, "grow, " + "height " + 32);
        }

        public ReadGroupHeaderRow(CloningValidationStatistics.Contig.ReadGroup groupStatistics, CloningValidationResultsSequenceTable parentTable) {
            super(parentTable, groupStatistics);
            this.groupStatistics = groupStatistics;

            // null gives a description cell with no label, unlike an empty string, which shows
            // "-"; -1 leaves length and variants blank.
            descriptionPanel = getDescription(null);
            descriptionPanel.setBorder(new CompoundBorder(ValidationBorders.getRightBorder(), new EmptyBorder(0, 10, 0, 0)));
            descriptionPanel.setBackground(background);
            lengthPanel = getLength(-1);
            lengthPanel.setBorder(ValidationBorders.getRightBorder());
            lengthPanel.setBackground(background);
            averageQualityPanel = getAverageQuality(groupStatistics.averageQuality);
            averageQualityPanel.setBorder(ValidationBorders.getRightBorder());
            averageQualityPanel.setBackground(background);
            variantsPanel = getVariants(-1);
            variantsPanel.setBackground(background);
            variantsPanel.setBorder(ValidationBorders.getRightBorder());
            validPanel = getValidButtons(background, groupStatistics);
            validPanel.setBorder(null);
            validPanel.setBackground(background);

            // Caps the height BoxLayout may give this one-line row at 32 pixels.
            this.setMaximumSize(new Dimension(this.getPreferredSize().width, 32));

            nameAndIconPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            nameAndIconPanel.setBorder(ValidationBorders.getThickRightBorder());
            nameAndIconPanel.setBackground(background);
            nameAndIconPanel.add(getExpandableButton());
            JLabel iconLabel = new JLabel(UiIcons.getReadGroupIcon());
            iconLabel.setBackground(nameAndIconPanel.getBackground());
            nameAndIconPanel.add(iconLabel);
            JLabel nameLabel = new JLabel(StringUtilities.trimToLength(groupStatistics.name, MAX_NAME_LENGTH, true));
            nameLabel.setFont(UiFonts.getBoldFont());
            nameLabel.setForeground(ValidationColors.getTextColor());
            nameAndIconPanel.add(nameLabel);
            nameLabel.setToolTipText(groupStatistics.name);

            build();
        }
    }
}
