/*
 * Builds the read-mapping screen. It has a row of action buttons above a bordered panel that holds
 * the unmapped reads column on the left and the references column on the right. The two buttons
 * open modal dialogs: one maps reads to references by a name pattern, the other groups reads into
 * clones. Both hand the chosen pattern to the static MappingManager, which does the actual moving.
 * A read-list listener keeps the reset button enabled only while something is mapped. A static
 * button reference lets other classes start grouping without holding this panel.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.AutomaticGroupingOptions;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.ReferencePatternPanel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.ReferencesHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.UnmappedReadsHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MappingPanel extends JPanel {

    private final List<AnnotatedPluginDocument> references;
    private UnmappedReadsHolderPanel unmappedReadsPanel;
    private ReferencesHolderPanel referencePanel;
    private JButton resetButton;
    /**
     * Static, so it holds the button of the most recently constructed panel;
     * launchAutomaticGrouping depends on it being set.
     */
    private static JButton autoGroupButton;
    /**
     * Process-wide counter starting at 1, shared by every panel instance rather than reset per
     * panel.
     */
    public static final AtomicInteger GROUP_INDEX = new AtomicInteger(1);

    public MappingPanel(List<ReadInfo> initialReads, List<AnnotatedPluginDocument> references) {
        this.references = references;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(new Dimension(1200, 500));
        setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        // The listener reads updateResetMappingsButton only when an event fires. That runnable
        // dereferences resetButton, which addButtons creates on the next line, so the buttons must
        // exist before read-list events arrive.
        MappingManager.addReadListListener(readListUpdateEvent -> updateResetMappingsButton.run());
        addButtons();
        add(Box.createVerticalStrut(CloningSizes.getSpacing()));
        addGroupingPanel(initialReads);
        add(Box.createVerticalStrut(CloningSizes.getSpacing()));
    }

    private void addButtons() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton referenceButton = new JButton("Map reads to reference(s)...");
        referenceButton.setFont(referenceButton.getFont().deriveFont(Font.BOLD));
        // The default-button colours from the look and feel make this the visually primary action.
        referenceButton.setBackground((Color) UIManager.get("Button.default.background"));
        referenceButton.setForeground((Color) UIManager.get("Button.default.foreground"));
        referenceButton.addActionListener(actionEvent -> showAutomaticMappingPanel());
        // Gives MappingManager a way to reopen the mapping dialog; when it does so is decided
        // there.
        MappingManager.setUpdateCallback(this::showAutomaticMappingPanel);
        referenceButton.setToolTipText("Automatically map your reads/clones to your reference(s)");
        buttonPanel.add(referenceButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        autoGroupButton = new JButton("Group reads into clones (optional)...");

        autoGroupButton.addActionListener(actionEvent -> showAutomaticGroupingPanel());
        autoGroupButton.setToolTipText("Automatically group your reads into clones");
        buttonPanel.add(autoGroupButton);
        buttonPanel.add(Box.createHorizontalGlue());
        resetButton = new JButton("Reset mapping");
        resetButton.addActionListener(actionEvent -> {
            // With no reference lists there is nothing to unmap, so no confirmation is shown.
            if (MappingManager.getReferenceLists().isEmpty()) return;
            // Returns true when the user chooses to continue; the last string is the key under
            // which the don't-show-again choice is stored.
            if (Dialogs.showContinueCancelDialogWithDontShowAgain("All reads currently mapped to references will be unmapped. Are you sure you want to continue?", "Resetting all reads",
                    resetButton, Dialogs.DialogIcon.WARNING, "MappingPanelResetAllShowAgain")) {
                MappingManager.moveAllReferenceItemsToMain();
            }
        });
        resetButton.setToolTipText("Moves all the reads/clones back into the reads column");
        // Starts disabled; the read-list listener enables it once MappingManager reports reference
        // items.
        resetButton.setEnabled(false);
        buttonPanel.add(resetButton);
        add(buttonPanel);
    }

    /**
     * Updates the enabled state of the reset mapping button
     */
    private final Runnable updateResetMappingsButton = () -> resetButton.setEnabled(MappingManager.hasReferenceItems());

    private void addGroupingPanel(List<ReadInfo> initialReads) {
        JPanel groupPanel = new JPanel();
        groupPanel.setLayout(new GridBagLayout());
        groupPanel.setBorder(BorderFactory.createLineBorder(ColorPalette.getBorderDarkColor(), 1, true));
        groupPanel.setBackground(ColorPalette.getPanelContentBackground());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        // Both cells get weighty 100, so spare height goes to the lists rather than being left
        // empty around them.
        c.weighty = 100;
        referencePanel = new ReferencesHolderPanel(references);
        unmappedReadsPanel = new UnmappedReadsHolderPanel(initialReads);
        groupPanel.add(unmappedReadsPanel, c);
        // Spare width is shared in the ratio 1:100 between the reads column and the references
        // column. For example, 1010 extra pixels give about 10 to the reads and 1000 to the
        // references.
        c.weightx = 100;
        c.gridx++;
        // Spans columns 1 and 2. No other component occupies column 2, so the references panel
        // simply fills the rest of the row.
        c.gridwidth = 2;
        groupPanel.add(referencePanel, c);
        add(groupPanel);
    }

    /**
     * doClick fires the button's listener immediately, which only schedules the grouping dialog.
     * It needs a MappingPanel to have been built first so that autoGroupButton is set.
     */
    public static void launchAutomaticGrouping() {
        autoGroupButton.doClick();
    }

    private void showAutomaticGroupingPanel() {
        // Deferred to the event thread, so the dialog opens after the current event (such as a
        // menu click) finishes.
        SwingUtilities.invokeLater(() -> {
            AutomaticGroupingOptions options = null;
            try {
                options = new AutomaticGroupingOptions();
            } catch (IllegalArgumentException exc) {
                // If the options cannot be built, their exception message is shown as information
                // and nothing else happens, because options stays null.
                JOptionPane.showMessageDialog(null, exc.getMessage(), "Automatically group by", JOptionPane.INFORMATION_MESSAGE);
            }
            boolean group = options != null;
            if (group) {
                try {
                    JPanel optionsPanel = options.getPanel();
                    String buttonText = "Group";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{buttonText, "Cancel"}, "Automatically group all reads by...");
                    dialogOptions.setMaxWidth(800);
                    JEditorPane helpLink = new JEditorPane();
                    helpLink.setContentType("text/html");
                    helpLink.setEditable(false);
                    helpLink.setText("<html><a href=https://docs.example/cloning-validation-tool>Learn more</a> about automatic grouping</html>");
                    helpLink.addHyperlinkListener(new DefaultHyperlinkListener());
                    // True only when the Group button was chosen; Cancel or closing the dialog
                    // leaves group false.
                    group = Dialogs.showDialog(dialogOptions, optionsPanel, helpLink) == buttonText;
                } finally {
                    // Runs even if building or showing the dialog throws, so highlights left from
                    // the dialog are always cleared.
                    MappingManager.clearAllHighlights();
                }
                if (group) {
                    // Returns how many items were grouped. A result of 0 means the pattern matched
                    // nothing and triggers the explanatory message below.
                    int itemsGrouped = MappingManager.groupByNamePattern(options.getCurrentPattern(), unmappedReadsPanel);
                    if (itemsGrouped == 0) {
                        Dialogs.showMessageDialog("<html>No reads could be grouped using the part(s) of the read name that specified how to group your reads. " +
                                "Learn more about how to format your data for automatic grouping <a href=https://docs.example/cloning-validation-tool>here</a>.</html>", "No reads grouped");
                    }
                }
            }
        });
    }

    private void showAutomaticMappingPanel() {
        SwingUtilities.invokeLater(() -> {
            ReferencePatternPanel rpp = null;
            try {
                // Follows the same flow as grouping: a construction failure is reported and stops
                // the action.
                rpp = new ReferencePatternPanel();
            } catch (IllegalArgumentException exc) {
                JOptionPane.showMessageDialog(null, exc.getMessage(), "Map to reference(s)", JOptionPane.INFORMATION_MESSAGE);
            }
            boolean mapToReferences = rpp != null;
            if (mapToReferences) {
                try {
                    JPanel automaticReferencePanel = rpp.getPanel();
                    String buttonText = "Map";
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{buttonText, "Cancel"}, "Map to reference(s)");
                    dialogOptions.setMaxWidth(700);
                    JEditorPane helpLink = new JEditorPane();
                    helpLink.setContentType("text/html");
                    helpLink.setEditable(false);
                    helpLink.setText("<html><a href=https://docs.example/cloning-validation-tool>Learn more</a> about automatic mapping</html>");
                    helpLink.addHyperlinkListener(new DefaultHyperlinkListener());
                    mapToReferences = Dialogs.showDialog(dialogOptions, automaticReferencePanel, helpLink) == buttonText;
                } finally {
                    MappingManager.clearAllHighlights();
                }
                if (mapToReferences) {
                    try {
                        // Can also throw IllegalArgumentException for the chosen pattern. That is
                        // caught below and its message shown, while 0 mapped items gets the help
                        // message instead.
                        int itemsMapped = MappingManager.autoMapToReferences(rpp.getCurrentPattern());
                        if (itemsMapped == 0) {
                            Dialogs.showMessageDialog("<html>No reads could be mapped using the part(s) of the reference name that specified how to map your reads. " +
                                    "Learn more about how to format your data for automatic mapping <a href=https://docs.example/cloning-validation-tool>here</a>.</html>", "No reads mapped");
                        }
                    } catch (IllegalArgumentException exc) {
                        JOptionPane.showMessageDialog(null, exc.getMessage());
                    }
                }
            }
        });
    }

}
