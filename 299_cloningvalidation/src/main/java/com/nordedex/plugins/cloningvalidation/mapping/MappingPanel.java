/*
 * Builds the read-mapping screen: a button row above a bordered area with unmapped reads on the
 * left and references on the right, both built from the constructor's lists. The buttons open
 * pattern dialogs for automatic mapping or grouping on the Swing event thread and hand the chosen
 * pattern to MappingManager, whose static state holds the mappings. The reset button follows that
 * state through an update listener registered in the constructor. A static button field lets other
 * code start grouping through launchAutomaticGrouping.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.PatternGroupingPanel;
import com.nordedex.plugins.cloningvalidation.mapping.automatic.PatternSelectionPanel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.ReferencesHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.UnmappedReadsHolderPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.HyperlinkListener;

public class MappingPanel extends JPanel {
    private final List<AnnotatedPluginDocument> references;
    /**
     * Static so launchAutomaticGrouping can reach it; each new panel overwrites it, so it refers
     * to the button of the most recently built panel.
     */
    private static JButton autoGroupButton;
    private JButton resetButton;
    private UnmappedReadsHolderPanel unmappedReadsPanel;
    private ReferencesHolderPanel referencePanel;
    /**
     * Counter shared by all instances, starting at 1.
     */
    public static final AtomicInteger GROUP_INDEX = new AtomicInteger(1);

    /**
     * Enables reset only while MappingManager reports mapped reads; it runs after every manager
     * update, so the button follows mapping changes from any source.
     */
    private final Runnable updateResetMappingsButton = () -> resetButton.setEnabled(MappingManager.hasMappedReads());

    public MappingPanel(final List<ReadInfo> reads, List<AnnotatedPluginDocument> references) {
        this.references = references;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(new Dimension(1200, 500));
        setBorder(new EmptyBorder(5, 10, 5, 10));

        MappingManager.addUpdateListener((readList) -> updateResetMappingsButton.run());

        addButtons();
        add(Box.createVerticalStrut(5));
        addGroupingPanel(reads);
    }

    private void addButtons() {
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        JButton automaticMappingButton = new JButton("Map reads to reference(s)...");
        automaticMappingButton.setBackground(UI.General.getAccentColor());
        automaticMappingButton.setForeground(Color.WHITE);
        automaticMappingButton.addActionListener(e -> showAutomaticMappingPanel());
        // Also registers the dialog opener with MappingManager, so code outside this panel can
        // trigger the same mapping dialog as the button.
        MappingManager.setAutomaticMappingAction(this::showAutomaticMappingPanel);
        automaticMappingButton.setToolTipText("Automatically map your reads/clones to your reference(s)");
        buttons.add(automaticMappingButton);
        buttons.add(Box.createHorizontalStrut(10));

        autoGroupButton = new JButton("Group reads into clones (optional)...");
        autoGroupButton.addActionListener(e -> showAutomaticGroupingPanel());
        autoGroupButton.setToolTipText("Automatically group your reads into clones");
        buttons.add(autoGroupButton);

        buttons.add(Box.createHorizontalGlue());
        resetButton = new JButton("Reset mapping");
        resetButton.addActionListener(e -> {
            // With no reference lists nothing can be mapped, so the click returns before asking
            // for confirmation.
            if (MappingManager.getReferenceLists().isEmpty()) {
                return;
            }
            // Resets only when the user chooses continue in the warning dialog; the last argument
            // names the don't-show-again setting for this dialog.
            if (Dialogs.showContinueCancelDialogWithDontShowAgain("All reads currently mapped to references will be unmapped. Are you sure you want to continue?",
                    "Resetting all reads", resetButton, Dialogs.DialogIcon.WARNING,
                    "MappingPanelResetAllShowAgain")) {
                MappingManager.resetAllMappings();
            }
        });
        resetButton.setToolTipText("Moves all the reads/clones back into the reads column");
        // Starts disabled; the update listener enables it once some read is mapped.
        resetButton.setEnabled(false);
        buttons.add(resetButton);

        add(buttons);
    }

    private void addGroupingPanel(final List<ReadInfo> reads) {
        JPanel dropPanel = new JPanel();
        dropPanel.setLayout(new GridBagLayout());
        dropPanel.setBorder(new LineBorder(CloningValidationTheme.getBorderColor(), 2, true));

        // Unmapped reads go in column 0 with weightx 1 and references in column 1 with weightx 100
        // and gridwidth 2, so nearly all spare width goes to references: of 101 spare pixels about
        // 100 go right and 1 left. weighty 100 lets the area take the panel's spare height.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 100.0;

        referencePanel = new ReferencesHolderPanel(references);
        unmappedReadsPanel = new UnmappedReadsHolderPanel(reads);

        dropPanel.add(unmappedReadsPanel, c);
        c.weightx = 100.0;
        c.gridx++;
        c.gridwidth = 2;
        dropPanel.add(referencePanel, c);

        add(dropPanel);
    }

    /**
     * Clicks the grouping button of the most recently constructed panel, which runs the same path
     * as a user click; a panel must have been built first, since the field is null until then.
     */
    public static void launchAutomaticGrouping() {
        autoGroupButton.doClick();
    }

    private void showAutomaticGroupingPanel() {
        // Deferred to the event dispatch thread; if the grouping panel cannot be built, its
        // exception message is shown and the run ends.
        SwingUtilities.invokeLater(() -> {
            PatternGroupingPanel patternGroupingPanel = null;
            try {
                patternGroupingPanel = new PatternGroupingPanel();
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Automatically group by", JOptionPane.INFORMATION_MESSAGE);
            }
            if (patternGroupingPanel != null) {

                boolean continueOption = false;
                try {
                    JPanel panel = patternGroupingPanel.getPanel();

                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Automatically group all reads by...");
                    dialogOptions.setMaxWidth(800);

                    JEditorPane editorPane = new JEditorPane();
                    editorPane.setContentType("text/html");
                    editorPane.setEditable(false);
                    String text = "<html><a href=https://docs.example/cloning-validation-help>Learn more</a> about automatic grouping</html>";
                    editorPane.setText(text);
                    HyperlinkListener hyperLinkListener = new DefaultHyperlinkListener();
                    editorPane.addHyperlinkListener(hyperLinkListener);

                    int result = Dialogs.showDialog(dialogOptions, panel, editorPane);
                    // Only an OK result leads to grouping; cancelling or closing leaves the reads
                    // untouched.
                    continueOption = result == Dialogs.OK;
                } finally {
                    MappingManager.onPatternDialogClosed();
                }

                if (continueOption) {
                    // A result of 0 means no read matched the pattern, so the user gets a help
                    // message instead of a silent no-op.
                    if (MappingManager.groupReadsByPattern(patternGroupingPanel.getCurrentPattern(), unmappedReadsPanel) == 0) {
                        Dialogs.showMessageDialog("<html>No reads could be grouped using the part(s) of the read name that specified how to group your reads. Learn more about how to format your data for automatic grouping <a href=https://docs.example/cloning-validation-help>here</a>.</html>", "No reads grouped");
                    }
                }
            }
        });
    }

    /**
     * Follows the same steps as showAutomaticGroupingPanel with PatternSelectionPanel and
     * mapReadsByPattern, and also catches IllegalArgumentException from the mapping step itself.
     */
    private void showAutomaticMappingPanel() {
        SwingUtilities.invokeLater(() -> {
            PatternSelectionPanel patternSelectionPanel = null;
            try {
                patternSelectionPanel = new PatternSelectionPanel();
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Map to reference(s)", JOptionPane.INFORMATION_MESSAGE);
            }
            if (patternSelectionPanel != null) {

                boolean continueOption = false;
                try {
                    JPanel panel = patternSelectionPanel.getPanel();

                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Map to reference(s)");
                    dialogOptions.setMaxWidth(700);

                    JEditorPane editorPane = new JEditorPane();
                    editorPane.setContentType("text/html");
                    editorPane.setEditable(false);
                    String text = "<html><a href=https://docs.example/cloning-validation-help>Learn more</a> about automatic mapping</html>";
                    editorPane.setText(text);
                    HyperlinkListener hyperLinkListener = new DefaultHyperlinkListener();
                    editorPane.addHyperlinkListener(hyperLinkListener);

                    int result = Dialogs.showDialog(dialogOptions, panel, editorPane);
                    continueOption = result == Dialogs.OK;
                } finally {
                    MappingManager.onPatternDialogClosed();
                }

                if (continueOption) {
                    try {
                        // A count of 0 means no read was mapped; an IllegalArgumentException from
                        // the mapping is shown as a plain message dialog.
                        if (MappingManager.mapReadsByPattern(patternSelectionPanel.getSelectedPattern()) == 0) {
                            Dialogs.showMessageDialog("<html>No reads could be mapped using the part(s) of the reference name that specified how to map your reads. Learn more about how to format your data for automatic mapping <a href=https://docs.example/cloning-validation-help>here</a>.</html>", "No reads mapped");
                        }
                    } catch (IllegalArgumentException e) {
                        JOptionPane.showMessageDialog(null, e.getMessage());
                    }
                }
            }
        });
    }

}
