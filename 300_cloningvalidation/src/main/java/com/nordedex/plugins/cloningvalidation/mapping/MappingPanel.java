/*
 * Builds the read mapping screen: a title row, a button row, and then the unmapped reads column
 * beside a scrolling row of reference columns. The constructor creates the reset button before the
 * panels whose change listeners call updateResetMappingsButton, and it links the reads and
 * references panels to each other. Automatic grouping and automatic mapping each open a settings
 * dialog on the event thread. The chosen settings go to the reads panel, which returns how many
 * reads it moved; a result of zero brings up an explanatory message. Reset moves every mapped item
 * back to the reads column after the user confirms.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.containers.UnmappedReadsPanel;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class MappingPanel extends JPanel {

    /**
     * Used only to seed the reads and references panels in addGroupingPanel; after that, those
     * panels hold the live state.
     */
    private final List<ReadInfo> reads;
    private final List<AnnotatedPluginDocument> references;

    private JButton autoGroupButton;
    private JButton resetButton;

    private UnmappedReadsPanel unmappedReadsPanel;
    private ReferencesHolderPanel referencePanel;

    public static final AtomicInteger GROUP_INDEX = new AtomicInteger(1);

    // Enables the reset button only while at least one reference has mapped reads
    public final Runnable updateResetMappingsButton = () -> {
        // Scans every reference on each call, so the button reflects the state after any add,
        // remove or move. It reads both referencePanel and resetButton, so it must only run once
        // the constructor has built both.
        if (referencePanel.getCurrentReferences().stream().anyMatch(ref -> !ref.getMappedReads().isEmpty())) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
        }
    };

    /**
     * Rows are filled top to bottom with panelIndex 0, 1 and 2. addButtons must run before
     * addGroupingPanel, because the reference panels register updateResetMappingsButton as a
     * listener and that listener dereferences resetButton.
     */
    public MappingPanel(List<ReadInfo> initialReads, List<AnnotatedPluginDocument> references) {
        this.reads = initialReads;
        this.references = references;

        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(1200, 500));
        setBorder(new EmptyBorder(5, 10, 5, 10));

        int panelIndex = 0;
        addTitles(panelIndex++);
        addButtons(panelIndex++);
        addGroupingPanel(panelIndex++);
    }

    /**
     * Column 0 heads the reads column and column 1 heads the references. The help button sits in
     * column 2, right-aligned with no fill, so it keeps its natural size.
     */
    private void addTitles(int panelIndex) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = panelIndex;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(5,5,5,5);

        add(new JLabel("<html><strong>1. Group reads </strong><i>(optional)</i></html>"),c);
        c.gridx++;
        add(new JLabel("<html><strong>2. Map reads to references</strong></html>"),c);
        c.gridx++;

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_END;
        // helpText is declared at the bottom of the class, but it is an instance field
        // initializer, so it is already set before the constructor body calls this method.
        GButton helpButton = GuiUtilities.createHelpButton("How do I use the Cloning Validation tool?", helpText);
        helpButton.setToolTipText("How to use this tool");
        add(helpButton, c);
    }

    /**
     * Mirrors the title row: auto-group sits under the reads column, auto-map under the
     * references, and the reset button is right-aligned in column 2. Reset starts disabled and is
     * enabled only by updateResetMappingsButton once some reference holds reads.
     */
    private void addButtons(int panelIndex) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = panelIndex;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 1;
        c.weighty = 1;
        c.insets = new Insets(5,5,5,5);

        autoGroupButton = new JButton("Automatically group by...");
        autoGroupButton.addActionListener(e -> showAutomaticGroupingPanel());
        autoGroupButton.setToolTipText("Automatically group your reads into clones");

        add(autoGroupButton, c);
        c.gridx ++;
        JButton autoMapping = new JButton("Automatically map by...");
        autoMapping.addActionListener(e -> showAutomaticMappingPanel());
        autoMapping.setToolTipText("Automatically map your reads/clones to your reference(s)");
        add(autoMapping, c);
        c.gridx ++;

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.LINE_END;
        resetButton = new JButton("Reset mappings");
        resetButton.addActionListener(e -> {
            // With no reference columns there is nothing to reset, so the confirmation dialog is
            // skipped.
            if(referencePanel.getCurrentReferences().isEmpty()) {
                return;
            }
            // The last argument is the preference key for the dialog's don't-show-again choice;
            // resetAll runs only when the call returns true.
            if (Dialogs.showContinueCancelDialogWithDontShowAgain("All reads currently mapped to references will be unmapped. Are you sure you want to continue?"
                    , "Resetting all reads", resetButton, Dialogs.DialogIcon.WARNING, "MappingPanelResetAllShowAgain")) {
                resetAll();
            }
        });
        resetButton.setToolTipText("Moves all the reads/clones back into the reads column");
        resetButton.setEnabled(false);
        add(resetButton, c);
    }

    /**
     * The references panel is built first because the reads panel takes it in its constructor;
     * setUnMappedReadPanel then links the two and may be called only once. The reference row has
     * weightx 100 against 1 for the reads column and spans columns 1 and 2, so nearly all extra
     * width goes to the references. Its weighty of 100 likewise gives this row nearly all extra
     * height over the title and button rows.
     */
    private void addGroupingPanel(int panelIndex) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = panelIndex;
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        c.weighty = 100;
        c.insets = new Insets(5,5,5,5);


        referencePanel = new ReferencesHolderPanel(references, this);
        unmappedReadsPanel = new UnmappedReadsPanel(reads, referencePanel);
        referencePanel.setUnMappedReadPanel(unmappedReadsPanel);
        add(unmappedReadsPanel, c);
        c.weightx = 100;
        c.gridx ++;
        c.gridwidth = 2;
        add(referencePanel, c);
    }

    /**
     * Each reference's items are handed to the reads column before the reference drops them, and
     * then that column is redrawn. The reads column is redrawn once at the end rather than once
     * per reference.
     */
    private void resetAll() {
        referencePanel.getCurrentReferences().forEach(ref -> {
            List<ReadListItem> items = ref.getMappedReads();
            unmappedReadsPanel.addAllReadItems(items);
            ref.removeAllReadItems();
            ref.updatePanel();
        });
        unmappedReadsPanel.updatePanel();
    }

    /**
     * Runs later on the event thread. If building the settings panel throws
     * IllegalArgumentException, its message is shown and the null check below stops the flow, so
     * no dialog opens.
     */
    private void showAutomaticGroupingPanel() {
        SwingUtilities.invokeLater(()-> {

            // Create and show content panel
            AutomaticallyAssignReadPanel assignReadPanel = null;
            try{
                assignReadPanel = new AutomaticallyAssignReadPanel(unmappedReadsPanel,false);
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Automatically group by", JOptionPane.INFORMATION_MESSAGE);
            }
            if(assignReadPanel == null) {
                return;
            }
            JPanel content = assignReadPanel.getPanel();

            String helpAndSettings = "<a href=https://help.docs.example/articles/cloning-validation-tool>Learn more</a> about automatic grouping";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Automatically group all reads by...");
            options.setMaxWidth(700);
            JEditorPane html = new JEditorPane();
            html.setContentType("text/html");
            html.setEditable(false);
            html.setText("<html>" + helpAndSettings + "</html>");
            html.addHyperlinkListener(new DefaultHyperlinkListener());

            // The settings panel and the link pane are both passed as dialog content; any result
            // other than OK leaves the reads untouched.
            boolean okClicked = Dialogs.showDialog(options,content, html) == Dialogs.OK;

            if (okClicked) {
                // autoGroupReads returns how many reads it grouped; zero leads to the message
                // pointing to the naming guide.
                if(unmappedReadsPanel.autoGroupReads(assignReadPanel) == 0) {
                    Dialogs.showMessageDialog("<html>No reads could be grouped using the part(s) of the read name that specified how to group your reads. Learn more about how to format your data for automatic grouping " +
                            "<a href=https://help.docs.example/articles/cloning-validation-tool>here</a>.</html>", "No reads grouped");
                }
            }
        });
    }

    /**
     * Follows the same flow as showAutomaticGroupingPanel, but builds the settings panel with true
     * and maps reads to references instead of grouping them.
     */
    private void showAutomaticMappingPanel() {
        SwingUtilities.invokeLater(()-> {

            // Create and show content panel
            AutomaticallyAssignReadPanel assignReadPanel = null;
            try{
                assignReadPanel = new AutomaticallyAssignReadPanel(unmappedReadsPanel, true);
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Automatically map to reference by", JOptionPane.INFORMATION_MESSAGE);
            }
            if(assignReadPanel == null) {
                return;
            }
            JPanel content = assignReadPanel.getPanel();

            String helpAndSettings = "<a href=https://help.docs.example/articles/cloning-validation-tool>Learn more</a> about automatic mapping";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Automatically map to reference by...");
            options.setMaxWidth(700);
            JEditorPane html = new JEditorPane();
            html.setContentType("text/html");
            html.setEditable(false);
            html.setText("<html>" + helpAndSettings + "</html>");
            html.addHyperlinkListener(new DefaultHyperlinkListener());

            boolean okClicked = Dialogs.showDialog(options,content, html) == Dialogs.OK;

            if (okClicked) {
                // autoMapReads may also throw IllegalArgumentException after OK is pressed; its
                // message is shown in a plain dialog instead of escaping the event-thread task.
                try {
                    if (unmappedReadsPanel.autoMapReads(assignReadPanel) == 0) {
                        Dialogs.showMessageDialog("<html>No reads could be mapped using the part(s) of the reference name that specified how to map your reads. Learn more about how to format your data for automatic mapping " +
                                "<a href=https://help.docs.example/articles/cloning-validation-tool>here</a>.</html>", "No reads mapped");
                    }
                } catch (IllegalArgumentException e) {
                    JOptionPane.showMessageDialog(null, e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the live list held by the references panel, not a copy, so any change the caller
     * makes affects the panel's state.
     */
    public List<Reference> getReferences() {
        return referencePanel.getCurrentReferences();
    }

    private final String helpText = "<html>Use this tool to optionally group reads into clones and map to their references in batch. Follow the relevant steps below to do this manually or automatically, if you are using a <a href=https://help.docs.example/articles/cloning-validation-tool>supported naming pattern.</a>" +
            "<br><br><strong>Automatically group clones and/or map to reference(s):</strong>" +
            "<br><br>Optionally group reads into clones by clicking on <i>Automatically group by\u2026</i>" +
            ", select the part(s) of your reads name that define the clone and click <i>OK</i>. If you do not have a unique identifier for all your selected clones then also select the part of your reads name that defines the reference to map to. To map reads/clones to their reference(s), click on <i>Automatically map by\u2026</i>" +
            ", select the part(s) of your reference name that match the part of a name in your reads/clones and click <i>OK</i>. Click <i>Continue</i>, configure alignment settings if required and click <i>OK</i>." +
            "<br><br><strong>Manually group clones and/or map to reference(s):</strong>" +
            "<br><br>Drag and drop your reads to their references and/or group them into clones by selecting your reads and using the " +
            "<i>Actions</i> button in the reads column or the \u2026 button in the reference(s) column." +
            " Click <i>Continue</i>, configure alignment settings if required and click <i>OK</i>." +
            "<br><br>You can also use this tool partially manually and automatically. " +
            "<a href=https://help.docs.example/articles/cloning-validation-tool>Read this article</a> for more information on this tool and on formatting your data for automation.</html>";
}
