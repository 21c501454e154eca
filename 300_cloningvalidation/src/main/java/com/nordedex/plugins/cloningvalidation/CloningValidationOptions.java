/*
 * Drives a three-step dialog (Matching, Configuration, Results) whose steps are cards in a
 * CardLayout, with a StagePanel in the dialog's left button area tracking the current step. The
 * Continue and Back actions built in getDialogOptions advance or rewind that panel and show the
 * card with the same name. When no documents are passed in, a placeholder card lets the user pick
 * some, and then initWithDocuments builds the same cards used when documents are given up front.
 * The sequencing method is guessed from the number of sequences, and the guess is made again from
 * the mapped reads on entering Configuration. The assembly options on the Configuration card are
 * built lazily on the first Continue from Matching.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.common.b.a.g;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon;
import com.nordedex.geneious.publicapi.components.Dialogs.DialogOptions;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ChromatogramDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.mapping.MappingPanel;
import com.nordedex.plugins.cloningvalidation.mapping.StagePanel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.Reference;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Options for the CloningValidation plugin
 */
public class CloningValidationOptions extends Options {
    private final CardLayout cardLayout;
    private final JPanel cardPanel;
    private final JRadioButton sangerButton;
    private final JRadioButton ngsButton;
    /**
     * Stays null until documents are present, either passed to the constructor or picked through
     * the placeholder card.
     */
    MappingPanel mappingPanel;
    private JPanel configurationPanel;
    private JPanel technologyPanel;
    private JPanel resultsPanel;
    private AlertPanel ngsAlert;
    /**
     * Created on first use by getConfigurationOptions, then reused and saved under this class's
     * simple name.
     */
    private Options configurationOptions;
    private StagePanel stagePanel;
    /**
     * While true, Continue stays disabled and Back ends the dialog at once.
     */
    private boolean noDocuments;
    private SequencingMethod sequencingMethod = SequencingMethod.Sanger;
    /**
     * Assigned only inside getDialogOptions, and the Add documents button enables it, so that
     * method must run before the button is used.
     */
    private DialogAction continueAction = null;
    private AnnotatedPluginDocument[] originalDocuments;

    public CloningValidationOptions(AnnotatedPluginDocument[] selectedDocuments) {
        super();
        cardLayout = new CardLayout();
        cardPanel = new JPanel(cardLayout);
        // GROUP_INDEX is reached through the class, so it is shared state, and each new dialog
        // resets it to 1.
        MappingPanel.GROUP_INDEX.set(1);
        this.originalDocuments = selectedDocuments;
        sangerButton = new JRadioButton("Sanger");
        ngsButton = new JRadioButton("NGS (Limited support)");
        // Built before the branch so getExtraLeftButtonPanelComponent never returns null; it stays
        // hidden until initWithDocuments shows it.
        createStagePanel();
        if (selectedDocuments.length == 0) {
            noDocuments = true;
            cardPanel.add(createNoDocumentsPanel(), "NoDocuments");
        } else {
            noDocuments = false;
            initWithDocuments(selectedDocuments);
        }
    }

    private void createStagePanel() {
        StagePanel.Stage matching = new StagePanel.Stage("Matching");
        StagePanel.Stage configuration = new StagePanel.Stage("Configuration");
        StagePanel.Stage results = new StagePanel.Stage("Results");
        stagePanel = new StagePanel(matching, configuration, results);
        stagePanel.setVisible(false);
    }

    /**
     * Sorts the documents into reads and extra documents, builds the MappingPanel and the
     * technology chooser, adds the three named cards, and shows Matching.
     */
    private void initWithDocuments(AnnotatedPluginDocument[] selectedDocuments) {
        List<AnnotatedPluginDocument> extraDocuments = new ArrayList<>();
        List<ReadInfo> readInfos = new ArrayList<>();

        // If any chromatogram is selected, every document that is not a chromatogram is treated as
        // an extra document instead of a read.
        boolean hasTraceInfo = Arrays.stream(selectedDocuments).anyMatch(apd -> ChromatogramDocument.class.isAssignableFrom(apd.getDocumentClass()));
        for (AnnotatedPluginDocument document : selectedDocuments) {
            Object topologyFieldValue = document.getFieldValue(DocumentField.TOPOLOGY_FIELD);
            // Sequence lists always become reads. Any other document goes to the extras if it is
            // circular, or if traces are present and it is not itself a chromatogram. Two
            // chromatograms plus a linear plasmid give two reads and one extra; three linear
            // sequences with no traces give three reads.
            if((!(document.getDocumentOrThrow(IllegalStateException.class) instanceof SequenceListDocument)) &&
                    ((hasTraceInfo && !ChromatogramDocument.class.isAssignableFrom(document.getDocumentClass()))
                            || "circular".equals(topologyFieldValue))){
                extraDocuments.add(document);
            } else {
                readInfos.add(new ReadInfo(document));
            }
        }

        mappingPanel = new MappingPanel(readInfos, extraDocuments);

        configurationPanel = new JPanel();
        configurationPanel.setLayout(new BoxLayout(configurationPanel, BoxLayout.Y_AXIS));
        technologyPanel = new OptionsPanel(false,false);
        technologyPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 0), new OptionsPanel.RoundedLineBorder("Sequencing Technology", false)));
        technologyPanel.setLayout(new BoxLayout(technologyPanel, BoxLayout.Y_AXIS));

        JPanel ngsPanel = new JPanel();
        ngsPanel.setLayout(new BoxLayout(ngsPanel, BoxLayout.Y_AXIS));
        ngsAlert = new AlertPanel();
        ngsAlert.showAlert("We recommend using the Map to Reference tool for NGS data", " If you are interested in using this tool with NGS (or longread) data, please let us know the typical throughput you require. Currently, for large datasets we recommend using the Map to Reference(s) tool, followed by Find Variations/SNPs...",  AlertPanel.AlertLevel.INFO);
        ngsAlert.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Makes the first guess before the listeners are attached, so only later clicks by the
        // user change sequencingMethod through them.
        chooseSequencingMethod(readInfos);
        sangerButton.addActionListener(e -> {
            sequencingMethod = SequencingMethod.Sanger;
            updateNgsAlert(false);
            configurationPanel.revalidate();
        });
        ngsButton.addActionListener(e -> {
            sequencingMethod = SequencingMethod.NGS;
            updateNgsAlert(true);
            configurationPanel.revalidate();
        });
        ButtonGroup group = new ButtonGroup();
        group.add(sangerButton);
        group.add(ngsButton);
        sangerButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        ngsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        ngsPanel.add(sangerButton);
        ngsPanel.add(ngsButton);
        ngsPanel.setBorder(new EmptyBorder(0,10,0,0));
        technologyPanel.add(ngsPanel);

        JPanel alertPanel = new JPanel();
        alertPanel.setLayout(new BoxLayout(alertPanel, BoxLayout.Y_AXIS));
        alertPanel.setBorder(new EmptyBorder(0,10,0,0));
        alertPanel.add(ngsAlert);

        technologyPanel.add(alertPanel);
        technologyPanel.setMaximumSize(new Dimension(200, 100));
        updateNgsAlert(ngsButton.isSelected());
        configurationPanel.add(technologyPanel);

        resultsPanel = new JPanel();

        // These card names must equal the Stage labels, because the dialog actions show cards by
        // nextStage.label.
        cardPanel.add(mappingPanel, "Matching");
        cardPanel.add(configurationPanel,"Configuration");
        cardPanel.add(resultsPanel, "Results");
        cardLayout.show(cardPanel, "Matching");
        stagePanel.setVisible(true);
    }

    /**
     * A document that is not a sequence list counts as one sequence, and a list counts its
     * nucleotide plus amino-acid sequences. Three chromatograms and a list of 998 give 1001, so
     * NGS is selected. An empty list sums to 0, so Sanger is selected.
     */
    private void chooseSequencingMethod(List<ReadInfo> readInfos) {
        int numberOfSequences = readInfos.stream().map(r -> {
            PluginDocument document = r.getAssociatedApd().getDocumentOrCrash();
            if (!(document instanceof SequenceListDocument)) {
                return 1;
            }
            SequenceListDocument sd = (SequenceListDocument) document;
            return sd.getNucleotideSequences().size() + sd.getAminoAcidSequences().size();
        }).reduce(0, Integer::sum);
        // more than 1000 sequences are treated as NGS data
        if(numberOfSequences <= 1000) {
            sangerButton.setSelected(true);
            sequencingMethod = SequencingMethod.Sanger;
        } else {
            ngsButton.setSelected(true);
            sequencingMethod = SequencingMethod.NGS;
        }
        updateNgsAlert(ngsButton.isSelected());
    }

    /**
     * Shows the NGS alert and widens the technology panel to 500 when NGS is checked; otherwise it
     * hides the alert and narrows the panel to 200.
     */
    private void  updateNgsAlert(boolean ngsChecked) {
        if(ngsChecked) {
            ngsAlert.setVisible(true);
            technologyPanel.setMaximumSize(new Dimension(500, 100));
            g.a("User has selected NGS reads for Cloning Validation and the alert has been shown");
        } else {
            ngsAlert.setVisible(false);
            technologyPanel.setMaximumSize(new Dimension(200, 100));
        }
    }

    /**
     * Placeholder card for an empty selection: an icon, a label and an Add documents button that
     * loads the wizard in place.
     */
    private JPanel createNoDocumentsPanel() {
        JPanel noDocumentsPanel = new JPanel();
        noDocumentsPanel.setLayout(new GridBagLayout());
        final GridBagConstraints rhsConstraints = new GridBagConstraints();
        rhsConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rhsConstraints.fill = GridBagConstraints.HORIZONTAL;
        rhsConstraints.insets = new Insets(5, 5, 5, 5);
        noDocumentsPanel.setPreferredSize(new Dimension(1200,500));
        noDocumentsPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
        noDocumentsPanel.setOpaque(true);
        JLabel label = new JLabel("<html><p style=\"width:150px;text-align:center\">No documents selected</p></html>");
        label.setIcon(StandardIcons.taskComplete.getIcons().getIcon(64));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.BOTTOM);
        JButton button = new JButton("Add documents", StandardIcons.plus.getIcons().getIcon16());
        button.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                List<AnnotatedPluginDocument> documents = DocumentChooser.chooseDocuments(noDocumentsPanel);
                // An empty result, such as a cancelled chooser, leaves the placeholder card
                // showing.
                if(!documents.isEmpty()) {
                    initWithDocuments(documents.toArray(new AnnotatedPluginDocument[0]));
                    cardLayout.show(cardPanel, "Matching");
                    noDocuments = false;
                    // Turns Continue on, since getDialogOptions disabled it while noDocuments was
                    // true.
                    continueAction.setEnabled(true);
                }
            }
        });
        noDocumentsPanel.add(label, rhsConstraints);
        noDocumentsPanel.add(button, rhsConstraints);
        return noDocumentsPanel;
    }

    @Override
    protected JPanel createPanel() {
        return cardPanel;
    }

    /**
     * Needs mappingPanel, so documents must have been loaded first.
     */
    public List<Reference> getReferences() {
        return mappingPanel.getReferences();
    }

    @Override
    public Component getExtraLeftButtonPanelComponent() {
        return stagePanel;
    }

    @Override
    public DialogOptions getDialogOptions() {
        // Returns true only on the penultimate stage, after saving the configuration preferences.
        // Every other path returns false after showing a message or switching the card.
        continueAction = new DialogAction("Continue") {
            @Override
            public boolean performed(GDialog gDialog) {
                 if(stagePanel.isPenultimateStage()) {
                     configurationOptions.savePreferences(CloningValidationOptions.class.getSimpleName());
                    return true;
                 }
                 // Leaving Matching needs at least one reference, and at least one reference with
                 // mapped reads; otherwise a message is shown and the stage stays put.
                 if(stagePanel.isFirstStage()){
                     if (mappingPanel.getReferences().isEmpty()) {
                         Dialogs.showMessageDialog("<html><strong>No References</strong><br/><br/>Please add some references to continue.</html>", "No References");
                         return false;
                     }
                     if (mappingPanel.getReferences().stream().allMatch(ref -> ref.getMappedReads().isEmpty())) {
                         Dialogs.showMessageDialog("<html><strong>No Mapped Reads</strong><br/><br/>Please map some reads to continue.</html>", "No Mapped Reads");
                         return false;
                     }
                    // Building the assembly options panel here is what first creates
                    // configurationOptions, which the penultimate-stage branch later saves.
                    JPanel configPanel = getConfigurationOptions().getPanel();
                    configPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                    configurationPanel.add(configPanel);
                     cardPanel.add(configurationPanel,"Configuration");
                }
                StagePanel.Stage nextStage = stagePanel.nextStage();
                if(nextStage.label.equals("Configuration")) {
                    // Flattens references into mapped reads and then into their ReadInfo reads,
                    // and re-guesses the method from the count. This replaces any earlier choice
                    // the user made.
                    chooseSequencingMethod(mappingPanel.getReferences().stream().flatMap(r -> r.getMappedReads().stream()).flatMap(mr -> mr.getReads().stream()).collect(Collectors.toList()));
                }
                cardLayout.show(cardPanel, nextStage.label);
                return false;
            }
        };
        // Disabled when the dialog opens with no documents.
        continueAction.setEnabled(!noDocuments);
        DialogAction backAction = new DialogAction("Back") {
            @Override
            public boolean performed(GDialog gDialog) {
                // On the first stage, or with nothing loaded, Back returns true instead of moving
                // to a card.
                if(noDocuments || stagePanel.isFirstStage()) {
                    return true;
                }
                StagePanel.Stage nextStage = stagePanel.previousStage();
                cardLayout.show(cardPanel, nextStage.label);
                return false;
            }
        };
        return new DialogOptions(new DialogAction[] {continueAction, backAction}, "Cloning Validation");
    }

    /**
     * Fetches the reference assembly operation by its id and needs at least one reference,
     * otherwise it throws. The results location is the database of the first original document;
     * failing that, the selected service if it is writable; failing that, the first writable root.
     * It then restores preferences saved by Continue, hides the "data" child options and sets
     * displayForCloningValidation to true.
     */
    Options getConfigurationOptions() {
        if (configurationOptions == null) {
            DocumentOperation assemblyOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.alignment.AssemblyOperation_Reference");
            if (mappingPanel.getReferences().isEmpty()) {
                throw new RuntimeException("No references ");
            }
            try {
                configurationOptions = assemblyOperation.getGeneralOptions();
                DocumentOperationInput input = new DocumentOperationInput(new AnnotatedPluginDocument[0]);
                if (originalDocuments != null && originalDocuments.length > 0) {
                    input.setResultsLocation((WritableDatabaseService) originalDocuments[0].getDatabase());
                } else {
                    input.setResultsLocation(ServiceUtilities.getSelectedService() instanceof WritableDatabaseService ?
                            (WritableDatabaseService) ServiceUtilities.getSelectedService() :
                            PluginUtilities.getWritableDatabaseServiceRoots().get(0));
                }
                // Replaces the general options fetched just above with the options built for this
                // input.
                configurationOptions = assemblyOperation.getOptions(input);
            } catch (DocumentOperationException e) {
                // Wraps the checked exception so the lazy getter can be called without a throws
                // clause.
                throw new RuntimeException(e);
            }
            // Uses the same key that the Continue action uses to save, so settings carry over
            // between runs.
            configurationOptions.restorePreferences(CloningValidationOptions.class.getSimpleName(), false);
            ((Options) configurationOptions.getChildOptions().get("data")).setVisible(false);
            ((BooleanOption) configurationOptions.getOption("displayForCloningValidation")).setValue(true);
        }
        return configurationOptions;
    }

    public StagePanel getStagePanel() {
        return stagePanel;
    }

    /**
     * Holds either the latest automatic guess or the latest radio-button choice, whichever
     * happened last.
     */
    public SequencingMethod getSequencingMethod() {
        return sequencingMethod;
    }

    /**
     * Confirmation dialog warning that existing validation statuses will be overwritten; it only
     * carries the documents for its caller.
     */
    static class ValidationCheckOptions extends Options {
        private AnnotatedPluginDocument[] documents;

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
            textPane.setFont(new JLabel().getFont());
            panel.add(textPane, BorderLayout.CENTER);
            textPane.setText(
                    "<html><b>The validation status of some of your sequences will be overwritten.</b><br><br>" +
                            "Performing Cloning Validation on the selected sequences will overwrite any previous <br> " +
                            "validation status. Note that the previous status is recorded in the sequence history which can be <br>" +
                            "found under Info > History.<br></html>"
            );
            return panel;
        }

        @Override
        public DialogOptions getDialogOptions() {
            // Offers Continue and Cancel buttons with an information icon.
            return new DialogOptions(new String[] {"Continue", "Cancel"}, "Some of Your Sequences Already Have a Validation Status", null, DialogIcon.INFORMATION);
        }
    }
}
