/*
 * Runs a three-stage dialog (Matching, Configuration, Results) that pairs reads with references
 * and then gathers alignment and sequencing settings. Each stage is a card in a CardLayout, and a
 * StageTracker records which stage is current. The constructor splits the input documents into
 * references and reads for a MappingPanel, or shows an "Add documents" card when there are none.
 * The Continue and Cancel actions built in getDialogOptions move the tracker forward and back and
 * swap cards to match. Mapping state lives in a shared MappingManager instance, which the
 * validation checks and getAlignmentOptions read and which Cancel clears on the first stage.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.common.b.a.g;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.DialogButtonPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.MappingPanel;
import com.nordedex.plugins.cloningvalidation.mapping.StageTracker;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class CloningValidationOptions extends Options {

    /**
     * Options for a warning dialog with Continue and Cancel buttons and an information icon; its
     * panel is read-only HTML text, and it keeps the caller's documents array itself, not a copy.
     */
    static class ValidationCheckOptions extends Options {
        private final AnnotatedPluginDocument[] documents;

        public ValidationCheckOptions(AnnotatedPluginDocument[] documents) {
            this.documents = documents;
        }

        public AnnotatedPluginDocument[] getDocuments() {
            return documents;
        }

        @Override
        protected JPanel createPanel() {
            JPanel panel = new JPanel(new BorderLayout());
            JTextPane textPane = new JTextPane();
            textPane.setContentType("text/html");
            textPane.setEditable(false);
            textPane.setOpaque(false);
            // The pane takes a fresh JLabel's font so the HTML text matches ordinary label text
            // instead of the text pane's own default font.
            textPane.setFont(new JLabel().getFont());
            panel.add(textPane, BorderLayout.CENTER);
            textPane.setText("<html><b>The validation status of some of your sequences will be overwritten.</b><br><br>" +
                    "Performing Cloning Validation on the selected sequences will overwrite any previous <br>" +
                    " validation status. Note that the previous status is recorded in the sequence history which can be <br>" +
                    "found under Info > History.<br></html>");
            return panel;
        }

        @Override
        public Dialogs.DialogOptions getDialogOptions() {
            return new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Some of Your Sequences Already Have a Validation Status", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * The step names double as card keys: the Continue and Cancel actions show cardPanel by
     * stage.name, so they must match the strings passed to cardPanel.add in populateDocuments.
     */
    private void createStepModel() {
        stepModel = new StageTracker(
                new StageTracker.Step("Matching"),
                new StageTracker.Step("Configuration"),
                new StageTracker.Step("Results")
        );
    }

    MappingPanel mappingPanel;
    private JPanel configPanel;
    private JPanel sequencingPanel;
    private JPanel resultsPanel;
    /**
     * cardPanel is the whole dialog body returned by createPanel; its cards are keyed "Matching",
     * "Configuration", "Results" and, for empty input, "NoDocuments".
     */
    private final CardLayout cardLayout;
    private final JPanel cardPanel;
    private final JRadioButton sangerButton;
    private final JRadioButton ngsButton;
    private AlertPanel ngsAlert;
    /**
     * Stays null until getAlignmentOptions first builds it; Continue on the last step saves its
     * preferences.
     */
    private Options alignmentOptions;
    /**
     * The trailing backslashes in the text block join source lines without inserting newlines, so
     * the HTML line breaks come only from the br tags.
     */
    private final String helpText =
            """
            <html>Use this tool to optionally group reads into clones and map to their references in batch. \
            Follow the relevant steps below to do this manually or automatically, if you are using \
            a <a href=https://help.geneious.com/hc/en-us/articles/10694528803476-How-to-use-the-Cloning-Validation-tool>supported naming pattern.</a><br><br>\
            <strong>Automatically group clones and/or map to reference(s):</strong><br><br>\
            Optionally group reads into clones by clicking on <i>Automatically group by…</i>, \
            select the part(s) of your reads name that define the clone and click <i>OK</i>. \
            If you do not have a unique identifier for all your selected clones \
            then also select the part of your reads name that defines the reference to map to. To map reads/clones to their \
            reference(s), click on <i>Automatically map by…</i>, select the part(s) of your reference name \
            that match the part of a name in your reads/clones and click <i>OK</i>. Click <i>Continue</i>, \
            configure alignment settings if required and click <i>OK</i>.<br><br>\
            <strong>Manually group clones and/or map to reference(s):</strong><br><br>\
            Drag and drop your reads to their references and/or group them into clones \
            by selecting your reads and using the <i>Actions</i> button in the reads column or the … button in the reference(s) column. \
            Click <i>Continue</i>, configure alignment settings if required and click <i>OK</i>.<br><br>\
            You can also use this tool partially manually and automatically. \
            <a href=https://help.geneious.com/hc/en-us/articles/10694528803476-How-to-use-the-Cloning-Validation-tool>Read this article</a> \
            for more information on this tool and on formatting your data for automation.</html>""";


    /**
     * The private constructor means only code inside CloningValidationOptions can create a key;
     * the constructor passes one to MappingManager.createInstance.
     */
    public static final class MappingManagerKey {
        private MappingManagerKey() {
        }
    }

    private MappingManager mappingManager;
    private SequencingMethod sequencingMethod = SequencingMethod.Sanger;
    private StageTracker stepModel;
    /**
     * True while the "NoDocuments" card is showing; it disables Continue and makes Cancel close
     * the dialog at once.
     */
    private boolean noDocuments;
    /**
     * Stays null until getDialogOptions runs, and the "Add documents" listener calls setEnabled on
     * it, so the dialog options must be built before that button is used.
     */
    private Dialogs.DialogAction continueAction = null;
    private final AnnotatedPluginDocument[] originalDocuments;
    private Dialogs.DialogAction cancelAction;
    private Dialogs.DialogOptions dialogOptions;

    public CloningValidationOptions(AnnotatedPluginDocument[] documents) {
        // A new manager is created and registered only when none is active; otherwise the active
        // one is reused and the mappingManager field stays null.
        if(!MappingManager.isActive()) {
            mappingManager = MappingManager.createInstance(new MappingManagerKey());
            MappingManager.setInstance(mappingManager);
        }
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        // GROUP_INDEX is static, so it is reset to 1 here before any MappingPanel is built for
        // this dialog.
        MappingPanel.GROUP_INDEX.set(1);
        originalDocuments = documents;
        sangerButton = new JRadioButton("Sanger");
        ngsButton = new JRadioButton("NGS (Limited support)");
        createStepModel();

        // Empty input adds only the "NoDocuments" card; the other three cards are added later by
        // populateDocuments once documents are chosen through the "Add documents" button.
        if (documents.length == 0) {
            noDocuments = true;
            cardPanel.add(createEmptyPanel(),"NoDocuments");
        } else {
            noDocuments = false;
            populateDocuments(documents);
        }
    }

    /**
     * Called from the constructor and again from the "Add documents" listener; each call builds
     * new panels, adds the three stage cards and shows "Matching".
     */
    private void populateDocuments(AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> references = new ArrayList<>();
        List<ReadInfo> reads = new ArrayList<>();
        // True when any input is a NucleotideGraphSequenceDocument, and in that case every
        // non-graph, non-list document becomes a reference.
        boolean hasGraphReads = Arrays.stream(documents).anyMatch(item -> NucleotideGraphSequenceDocument.class.isAssignableFrom(item.getDocumentClass()));
        for(AnnotatedPluginDocument sequence : documents) {
            Object topology = sequence.getFieldValue(DocumentField.TOPOLOGY_FIELD);
            // A document is a reference when it is not a SequenceListDocument and either graph
            // reads are present and it is not a graph document, or its topology is "circular"; all
            // else, every sequence list included, is a read. With no graph inputs, only circular
            // sequences become references. getDocumentOrThrow throws IllegalStateException if the
            // document cannot be loaded.
            if(!(sequence.getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument) && (hasGraphReads && !NucleotideGraphSequenceDocument.class.isAssignableFrom(sequence.getDocumentClass()) || "circular".equals(topology))) {
                references.add(sequence);
            } else {
                reads.add(new ReadInfo(sequence));
            }
        }
        mappingPanel = new MappingPanel(reads, references);

        configPanel = new JPanel();
        configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.Y_AXIS));

        sequencingPanel = new OptionsPanel(false,false);


        sequencingPanel.setBorder(new CompoundBorder(
                new EmptyBorder(0,10,0,0),
                new OptionsPanel.RoundedLineBorder("Sequencing Technology",false)));        sequencingPanel.setLayout(new BoxLayout(sequencingPanel, BoxLayout.Y_AXIS));

        JPanel tech = new JPanel();
        tech.setLayout(new BoxLayout(tech, BoxLayout.Y_AXIS));


        // Informational alert that stays hidden unless NGS is the selected technology.
        ngsAlert = new AlertPanel();
        ngsAlert.showAlert("We recommend using the Map to Reference tool for NGS data",
                " If you are interested in using this tool with NGS (or longread) data, please let us know the typical throughput you require. Currently, for large datasets we recommend using the Map to Reference(s) tool, followed by Find Variations/SNPs...", AlertPanel.AlertLevel.INFO);
        ngsAlert.setAlignmentX(Component.LEFT_ALIGNMENT);

        // This must run after sequencingPanel and ngsAlert exist, because it shows or hides the
        // alert and resizes the panel.
        updateSequencingMethod(reads);
        // Each radio listener records the method, toggles the alert, and revalidates configPanel
        // so the BoxLayout re-measures with the panel's new maximum size.
        sangerButton.addActionListener(e -> {
            sequencingMethod = SequencingMethod.Sanger;
            setNgsAlertVisible(false);
            configPanel.revalidate();
        });
        ngsButton.addActionListener(e -> {
            sequencingMethod = SequencingMethod.NGS;
            setNgsAlertVisible(true);
            configPanel.revalidate();
        });

        // The ButtonGroup keeps the two technology buttons mutually exclusive.
        ButtonGroup sequenceType = new ButtonGroup();
        sequenceType.add(sangerButton);
        sequenceType.add(ngsButton);

        sangerButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        ngsButton.setAlignmentX(Component.LEFT_ALIGNMENT);

        tech.add(sangerButton);
        tech.add(ngsButton);
        tech.setBorder(new EmptyBorder(0,10,0,0));

        sequencingPanel.add(tech);
        JPanel ngsAlertContainer = new JPanel();
        ngsAlertContainer.setLayout(new BoxLayout(ngsAlertContainer, BoxLayout.Y_AXIS));
        ngsAlertContainer.setBorder(new EmptyBorder(0,10,0,0));
        ngsAlertContainer.add(ngsAlert);
        sequencingPanel.add(ngsAlertContainer);
        // Limit the sequencing panel to make the ngs alert appear nicely
        sequencingPanel.setMaximumSize(new Dimension(200, 100));
        // Reapplies the size for the current choice, since the line above set the narrow 200-pixel
        // width even when NGS was already preselected.
        setNgsAlertVisible(ngsButton.isSelected());
        configPanel.add(sequencingPanel);

        resultsPanel = new JPanel();
        cardPanel.add(mappingPanel, "Matching");
        cardPanel.add(configPanel, "Configuration");
        cardPanel.add(resultsPanel, "Results");
        cardLayout.show(cardPanel,"Matching");
    }

    /**
     * Check the number of reads in mapping list and select the correct sequencing method
     */
    private void updateSequencingMethod(List<ReadInfo> reads) {
        // A sequence list counts as its nucleotide plus amino acid sequences and any other
        // document as 1. For example, three single reads and one list of 998 nucleotide sequences
        // make 1001, which is over 1000, so NGS is selected; exactly 1000 still selects Sanger.
        int readCount = reads.stream().map(readInfo -> {
            if(!(readInfo.getAssociatedApd().getDocumentOrCrash() instanceof SequenceListDocument sequenceListDocument)) {
                return 1;
            }
            return sequenceListDocument.getNucleotideSequences().size() + sequenceListDocument.getAminoAcidSequences().size();
        }).reduce(0, Integer::sum);
        if(readCount <= 1000) {
            sangerButton.setSelected(true);
            sequencingMethod = SequencingMethod.Sanger;
        } else {
            ngsButton.setSelected(true);
            sequencingMethod = SequencingMethod.NGS;
        }
        setNgsAlertVisible(ngsButton.isSelected());
    }

    /**
     * Showing the alert widens the sequencing panel's maximum size from 200 to 500 pixels so the
     * alert text has room; hiding it restores 200.
     */
    private void setNgsAlertVisible(boolean visible) {

        if(visible) {
            ngsAlert.setVisible(true);
            sequencingPanel.setMaximumSize(new Dimension(500, 100));
            g.a("User has selected NGS reads for Cloning Validation and the alert has been shown");
        } else {
            ngsAlert.setVisible(false);
            sequencingPanel.setMaximumSize(new Dimension(200, 100));
        }


    }

    /**
     * Used only for empty input. The button opens a document chooser; an empty choice leaves this
     * card in place, otherwise the chosen documents are loaded, "Matching" is shown and Continue
     * is enabled.
     */
    private JPanel createEmptyPanel() {
        JPanel emptyText = new JPanel();
        emptyText.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5,5,5,5);
        emptyText.setPreferredSize(new Dimension(1200,500));
        emptyText.setBorder(new EmptyBorder(5,10,5,10));
        emptyText.setOpaque(true);
        JLabel text = new JLabel(
                "<html><p style=\"width:150px;text-align:center\">" +
                        "No documents selected" +
                        "</p></html>",
                StandardIcons.taskComplete.getIcons().getIcon(64),SwingConstants.CENTER
        );
        text.setHorizontalTextPosition(SwingConstants.CENTER);
        text.setVerticalTextPosition(SwingConstants.BOTTOM);

        JButton addDocuments = new JButton("Add documents", StandardIcons.plus.getIcons().getIcon16());
        addDocuments.addActionListener( e -> {
            List<AnnotatedPluginDocument> additionalDocs = ExtraReadsDocumentChooser.chooseDocuments(emptyText);
            if(additionalDocs.isEmpty()) {
                return;
            }
            populateDocuments(additionalDocs.toArray(new AnnotatedPluginDocument[0]));
            cardLayout.show(cardPanel,"Matching");
            noDocuments = false;
            continueAction.setEnabled(true);
        });

        emptyText.add(text, gbc);
        emptyText.add(addDocuments, gbc);
        return emptyText;
    }

    @Override
    protected JPanel createPanel() {
        // All stage switching happens inside cardPanel, so the dialog only ever holds this one
        // panel.
        return cardPanel;
    }

    @Override
    public Component getExtraLeftButtonPanelComponent() {
        return GuiUtilities.createHelpButton(
                "How do I use the Cloning Validation tool?",
                helpText
        );
    }

    /**
     * Each call builds new Continue and Cancel actions and replaces the fields. Both return false
     * to keep the dialog open after switching cards, and true only to close it.
     */
    @Override
    public Dialogs.DialogOptions getDialogOptions() {
        continueAction = new Dialogs.DialogAction("Continue") {
            @Override
            public boolean performed(GDialog source) {
                // On the last stage the alignment settings are saved under this class's simple
                // name, the same key getAlignmentOptions restores from, so they carry over to the
                // next run.
                if(stepModel.isLastStep()) {
                    alignmentOptions.savePreferences(CloningValidationOptions.class.getSimpleName());
                    return true;
                }
                // Leaving the first stage requires at least one reference list and at least one
                // mapped read.
                if(stepModel.isFirstStep()) {
                    if(MappingManager.getReferenceLists().isEmpty()) {
                        Dialogs.showMessageDialog("<html><strong>No References</strong><br/><br/>" +
                                "Please add some references to continue.</html>", "No References");
                        return false;
                    }
                    // Blocks only when every reference list is empty; for example, two references
                    // with one read mapped to either one lets the user continue.
                    if(MappingManager.getReferenceLists().stream().allMatch(reference -> reference.getAllItems().isEmpty())) {
                        Dialogs.showMessageDialog("<html><strong>No Mapped Reads</strong><br/><br/>" +
                                "Please map some reads to continue.</html>", "No Mapped Reads");
                        return false;
                    }
                    // Builds the alignment options on demand and stacks their panel under the
                    // sequencing technology box in the configuration card.
                    JPanel alignmentPanel = getAlignmentOptions().getPanel();
                    alignmentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    configPanel.add(alignmentPanel);
                    cardPanel.add(configPanel, "Configuration");
                    // Index 1 of getDialogButtons is the cancel button; it becomes Back because
                    // Cancel now steps back a stage.
                    getDialogButtons()[1].setText("Back");
                }
                StageTracker.Step stage = stepModel.next();
                // On entering Configuration the technology is chosen again, counting only the
                // reads mapped to references, by flattening reference lists to items and items to
                // their ReadInfo lists; unmapped reads no longer count toward the 1000 threshold.
                if(stage.name.equals("Configuration")) {
                    // Update the sequencing method based on the mapped reads
                    updateSequencingMethod(MappingManager.getReferenceLists().stream().
                            flatMap(reference -> reference.getAllItems().stream()).
                            flatMap(read -> read.getReads().stream()).
                            collect(Collectors.toList())
                    );
                }
                cardLayout.show(cardPanel, stage.name);
                return false;
            }
        };
        continueAction.setEnabled(!noDocuments);
        cancelAction = new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog source) {
                // Cancel closes the dialog and clears the shared MappingManager only when there
                // are no documents or the first stage is current; otherwise it steps back, and the
                // button label returns to "Cancel" once the first stage is reached.
                if (noDocuments || stepModel.isFirstStep()) {
                    MappingManager.clearInstance();
                    return true;
                }
                StageTracker.Step stage = stepModel.previous();
                if(stepModel.isFirstStep()) {
                    getDialogButtons()[1].setText("Cancel");
                }
                cardLayout.show(cardPanel, stage.name);
                return false;
            }
        };
        dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{continueAction, cancelAction}, "Cloning Validation");
        return dialogOptions;
    }

    /**
     * Finds the dialog buttons by fixed positions in the enclosing JDialog's component tree: the
     * content pane's first child, then that panel's second child, whose first child is the
     * DialogButtonPanel. It only works once cardPanel sits inside a JDialog. It returns the
     * affirmative and cancel buttons in that order.
     */
    private JButton[] getDialogButtons() {
        GPanel panel = (GPanel) ((JPanel) ((JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, cardPanel)).getContentPane().getComponents()[0]).getComponents()[1];
        JPanel buttonPanel = (JPanel) panel.getComponents()[0];
        DialogButtonPanel buttons = (DialogButtonPanel) buttonPanel;
        return new JButton[]{buttons.getAffirmativeButton(), buttons.getCancelButton()};
    }

    /**
     * Built once and then cached. It looks up the reference assembly operation by its ID and needs
     * at least one reference list. It then restores saved preferences, hides the "data" child
     * options and turns on the cloning validation display option.
     */
    Options getAlignmentOptions() {

        if(alignmentOptions == null) {
            DocumentOperation alignmentOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Reference");
            if(MappingManager.getReferenceLists().isEmpty()) {
                // This should never happen and if it does is a programmer error
                throw new RuntimeException("No references ");
            }
            try {
                alignmentOptions = alignmentOperation.getGeneralOptions();
                // The input has no documents; only its results location is set, which is either
                // the database of the first original document or the selected service if it is
                // writable, and otherwise the first writable database root.
                DocumentOperationInput operationInput = new DocumentOperationInput(new AnnotatedPluginDocument[0]);
                if(originalDocuments != null && originalDocuments.length > 0) {
                    operationInput.setResultsLocation((WritableDatabaseService)originalDocuments[0].getDatabase());
                } else {
                    operationInput.setResultsLocation((ServiceUtilities.getSelectedService() instanceof WritableDatabaseService ? (WritableDatabaseService)ServiceUtilities.getSelectedService() : (WritableDatabaseService)PluginUtilities.getWritableDatabaseServiceRoots().get(0)));
                }
                alignmentOptions = alignmentOperation.getOptions(operationInput);
            } catch (DocumentOperationException e) {
                // Also should never happen related to the above comment
                throw new RuntimeException(e);
            }
            alignmentOptions.restorePreferences(CloningValidationOptions.class.getSimpleName(), false);
            // Hide the assembler picker
            ((Options)alignmentOptions.getChildOptions().get("data")).setVisible(false);
            // Display differently for cloning validation
            alignmentOptions.getOption("displayForCloningValidation").setValue(true);
        }
        return alignmentOptions;
    }

    public StageTracker getStepModel() {
        return stepModel;
    }
    /**
     * Holds the latest automatic choice or the user's radio selection, whichever came last.
     */
    public SequencingMethod getSequencingMethod() {
        return sequencingMethod;
    }
}
