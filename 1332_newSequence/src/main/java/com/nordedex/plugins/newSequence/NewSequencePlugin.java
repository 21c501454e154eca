/*
 * Builds a dialog for creating a sequence document from typed or pasted residues and registers two
 * menu actions that open it. Both actions queue construction of NewSequenceDialog on the Swing
 * event thread. The dialog ties the text panel and the options (type, circular, binding region,
 * oligo options) together with listeners that share small mutable flags and counters, so the type
 * can follow the typed residues until the user picks one. When the oligo operation is found,
 * Primer and Probe types and their binding-region controls are offered as well. createNewSequence
 * turns the chosen values into an annotated document, runs the oligo operation for primers and
 * probes, and finishes or cancels the given ProgressFrame.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.R;
import com.nordedex.plugins.primerDesign.a.a;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblDialog;
import org.virion.jam.util.SimpleListener;

public class NewSequencePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "New Sequence";
    }

    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    public String getVersion() {
        return "2021.0.3";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.202103";
    }

    /**
     * Returns two actions that open the same dialog: one under the Sequence menu that is left out
     * of search, and one under the New menu with a toolbar name, search name and a menu-mask+N
     * shortcut.
     */
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[] {
                new DocumentAction() {
                    public GeneiousActionOptions getActionOptions() {
                        return new NordedexActionOptions(
                                "New Sequence...",
                                "Create a new sequence by pasting or typing the residues in.",
                                OverlayIcons.get(StandardIcons.nucleotide.getIcons(), StandardIcons.addOverlay.getIcons()),
                                null,
                                GeneiousActionOptions.MainMenu.Sequence,
                                false,
                                false,
                                null
                                , false, 0.05).setToolbarName("").setSearchable(false);
                    }

                    public String getHelp() {
                        return null;
                    }

                    // The dialog is built inside invokeLater so that its Swing components are
                    // created on the event dispatch thread whichever thread calls the action.
                    public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {                                    
                                new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
                            }
                        });
                    }

                    // An empty signature array is returned, so the action does not depend on which
                    // documents are selected.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[0];
                    }
                },
                new DocumentAction() {
                    public GeneiousActionOptions getActionOptions() {
                        return new NordedexActionOptions(
                                "Sequence...",
                                "Create a new sequence by pasting or typing the residues in",
                                OverlayIcons.get(StandardIcons.nucleotide.getIcons(), StandardIcons.addOverlay.getIcons()),
                                null,
                                GeneiousActionOptions.MainMenu.New,
                                false,
                                false,
                                null,
                                false, 0.05).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK)).setToolbarName("New Sequence").setSearchName("New Sequence...");
                    }

                    public String getHelp() {
                        return null;
                    }

                    public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {                                    
                                new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
                            }
                        });
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[0];
                    }
                }
        };
    }

    /**
     * Each constant pairs a jebl SequenceType with the labels and default texts used when the user
     * leaves name or description blank; Primer and Probe share their texts and differ only in
     * name.
     */
    public enum NewSequenceType {
        Nucleotide(SequenceType.NUCLEOTIDE,
                "Nucleotide",
                "New nucleotide sequence",
                "A new nucleotide sequence entered manually"),
        Primer(SequenceType.NUCLEOTIDE,
                "Primer",
                "A new oligonucleotide entered manually",
                "A new oligonucleotide entered manually"),
        Probe(SequenceType.NUCLEOTIDE,
                "Probe",
                "A new oligonucleotide entered manually",
                "A new oligonucleotide entered manually"),
        AnimoAcid(SequenceType.AMINO_ACID,
                "Protein",
                "New protein sequence",
                "A new protein sequence entered manually");

        private SequenceType type;
        private String name;
        private String shortDescription;
        private String defaultLongDescription;
        private Options.OptionValue optionValue;

        NewSequenceType(SequenceType type, String name, String shortDescription, String defaultLongDescription) {
            this.type = type;
            this.name = name;
            this.shortDescription = shortDescription;
            this.defaultLongDescription = defaultLongDescription;
            // One OptionValue is made per constant here and reused, so the combo box entries and
            // getNewSequenceType compare against the same instances.
            optionValue = new Options.OptionValue(name, name, shortDescription);
        }

        public SequenceType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public String getDefaultLongDescription() {
            return defaultLongDescription;
        }

        public Options.OptionValue getOptionValue() {
            return optionValue;
        }
        
        /**
         * Chooses the document class by constant: Nucleotide gives a nucleotide document, Primer
         * and Probe an oligo document, and every other constant (only AnimoAcid) a protein
         * document, each stamped with the current date.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String sequenceName, String desc, String trueSequence) {
            if(this == Nucleotide) {
                return new DefaultNucleotideSequence(sequenceName, desc, trueSequence, new Date());
            } else if (this == Primer || this == Probe) {
                return new OligoSequenceDocument(sequenceName, desc, trueSequence, new Date());
            } else {
                return new DefaultAminoAcidSequence(sequenceName, desc, trueSequence, new Date());
            }
        }

        /**
         * Linear search over all constants by OptionValue equality; a value matching no constant
         * throws IllegalStateException instead of returning null.
         */
        public static NewSequenceType getNewSequenceType(Options.OptionValue selectedOptionValue) {
            for(NewSequenceType type : NewSequenceType.values()) {
                if(selectedOptionValue.equals(type.getOptionValue())) {
                    return type;
                }
            }
            throw new IllegalStateException("Unknown option value: " + selectedOptionValue);
        }
    }

    class NewSequenceDialog extends JeblDialog {
        /**
         * Stays null when no operation is registered under the primer-design id; that null turns
         * off every primer and probe feature in the dialog.
         */
        DocumentOperation newPrimerOperationOrNull;

        public NewSequenceDialog(Frame owner) throws java.awt.HeadlessException {
            super(owner);

            newPrimerOperationOrNull = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(false);

            JPanel topPanel = new JPanel(new BorderLayout());
            topPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
            final JLabel titleLabel = new JLabel("Type or paste in sequence:");
            titleLabel.setOpaque(false);
            final JLabel invalidCharactersLabel = new JLabel("Invalid characters ignored");
            invalidCharactersLabel.setOpaque(false);
            invalidCharactersLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());
            invalidCharactersLabel.setVisible(false);
            topPanel.add(titleLabel, BorderLayout.CENTER);
            topPanel.add(invalidCharactersLabel, BorderLayout.EAST);
            mainPanel.add(topPanel, BorderLayout.NORTH);

            // The 80 and the warning label are handed to NewSequencePanel, which alone decides
            // when the label is shown.
            final NewSequencePanel sequencePanel = new NewSequencePanel(80, invalidCharactersLabel);
            mainPanel.add(sequencePanel, BorderLayout.CENTER);

            final JTextArea sequenceTextArea = sequencePanel.getSequenceTextArea();
            // Focus is requested when the text area is added to a showing hierarchy, so typing can
            // begin as soon as the dialog opens.
            sequenceTextArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    sequenceTextArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent event) {
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });
            // Enter is bound while the area has focus to click the root pane's default button (set
            // to OK below), so Enter submits instead of inserting a newline.
            sequenceTextArea.registerKeyboardAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    sequenceTextArea.getRootPane().getDefaultButton().doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            // Tab moves focus to the next component rather than inserting a tab character into the
            // residues.
            sequenceTextArea.registerKeyboardAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);

            final OptionsPanel optionsPanel = new OptionsPanel(false, true);
            Options options = new Options(NewSequencePlugin.class);

            final Options.StringOption nameOption = options.addStringOption("name", "Name:", "", "Optional");
            final Options.StringOption descriptionOption = options.addStringOption("description", "Description:", "", "Optional");
            final Options.StringOption organismOption = options.addStringOption("organism", "Organism:", "", "Optional");
            // Name, description and organism do not restore saved preferences, so each dialog
            // starts with these fields empty.
            nameOption.setRestorePreferenceApplies(false);
            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            descriptionOption.setRestorePreferenceApplies(false);
            organismOption.setDescription("Specify the organism for the sequence");
            organismOption.setRestorePreferenceApplies(false);

            final List<Options.OptionValue> typeValues = new ArrayList<Options.OptionValue>();
            List<Options.OptionValue> primerTypeValues = new ArrayList<Options.OptionValue>();
            // Nucleotide is added first, so typeValues.get(0) makes it the default selection.
            typeValues.add(NewSequenceType.Nucleotide.getOptionValue());
            typeValues.add(NewSequenceType.AnimoAcid.getOptionValue());

            // Primer and Probe go into both lists only when the oligo operation exists;
            // primerTypeValues stays empty otherwise, so later contains checks are false.
            boolean hasPrimerOperation = newPrimerOperationOrNull != null;
            if (hasPrimerOperation){
                Options.OptionValue primerType = NewSequenceType.Primer.getOptionValue();
                Options.OptionValue probeType = NewSequenceType.Probe.getOptionValue();
                typeValues.add(primerType);
                typeValues.add(probeType);
                primerTypeValues.add(primerType);
                primerTypeValues.add(probeType);
            }
            options.beginAlignHorizontally("Type:", false);
            final Options.ComboBoxOption typeOption = options.addComboBoxOption("typeComboOption", "", typeValues, typeValues.get(0));
            typeOption.setDescription("Specify the type of sequence to create");
            final Options.BooleanOption circularOption = options.addBooleanOption("circular", "Circular", false);
            // While the checkbox is disabled (primer or probe selected) it reads as false.
            circularOption.setDisabledValue(false);
            circularOption.setDescription("Specify whether the sequence is linear or circular");
            options.endAlignHorizontally();
            // True while the binding region should track the full sequence length; it is cleared
            // for good once the region is set to any other length.
            final AtomicBoolean bindingRegionFollowsSequence = new AtomicBoolean(true);
            final Options.IntegerOption bindingRegionOption;
            final Options primerOptions;
            if (hasPrimerOperation) { //user can add new primer sequences
                options.beginAlignHorizontally(null, false);
                // Range 0 to Integer.MAX_VALUE, starting at 0; it reads as 0 while disabled.
                bindingRegionOption = options.addIntegerOption("bindingRegionLength", "Binding Region:", 0, 0, Integer.MAX_VALUE);
                bindingRegionOption.setDescription("Set length of the binding region (green).  Bases not included in the binding region will be included as a 5' extension");
                bindingRegionOption.setDisabledValue(0);
                bindingRegionOption.setUnits("bp");
                bindingRegionOption.setRestorePreferenceApplies(false);

                Options.ButtonOption grabSelectionOption = options.addButtonOption("grabSelection", "", "", IconUtilities.getIcons("downwardLeftCornerArrow16.png").getOriginalIcon(), 1);
                grabSelectionOption.setDescription("Set binding region using cursor position in sequence");
                // The value is changed only for a positive length, so a selection result of 0 or
                // less keeps the current region.
                grabSelectionOption.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int length = sequencePanel.getBindingRegionFromSelection();
                        if(length > 0) {
                            bindingRegionOption.setValue(length);
                        }
                    }
                });

                Options.ButtonOption primerCharacteristicsOption = options.addButtonOption("primerCharacteristicsButtonOption","", "Tm Options");
                options.endAlignHorizontally();

                final Options.LabelOption labelOption = options.addLabelWithIcon("Characteristics can't be calculated if binding region over 60 bp", StandardIcons.warning.getIcons());
                labelOption.setVisible(false);

                // Example: with 30 bases and the region at 30, setting 20 clears the follow flag
                // and colours 20 bases; asking for 40 is clamped back to 30 instead of being
                // applied.
                bindingRegionOption.addChangeListener(new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        int bindingRegionLength = bindingRegionOption.getValue();
                        String sequence = sequencePanel.getSequence();
                        // Any length that differs from the sequence, even one entered by the user,
                        // stops the region from following later typing.
                        if (bindingRegionLength != sequence.length()) {
                            bindingRegionFollowsSequence.set(false);
                        }

                        if (bindingRegionLength > sequence.length()) {
                            bindingRegionOption.setValue(sequence.length());
                        }
                        else {
                            sequencePanel.setBindingRegion(bindingRegionLength);
                            // The warning shows only above 60 bp, so exactly 60 shows no warning.
                            labelOption.setVisible(bindingRegionLength > 60);
                        }
                    }
                });


                // If the oligo options cannot be built, the error is passed to ErrorUtilities.g
                // and the constructor returns at once, leaving the rest of the dialog unbuilt.
                try {
                    primerOptions = newPrimerOperationOrNull.getOptions();
                } catch (DocumentOperationException e) {
                    ErrorUtilities.g(e);
                    return;
                }
                options.addChildOptions("newOligoOptions", "", "", primerOptions);
                // The Tm Options button shows the oligo options as its dependent child options.
                primerCharacteristicsOption.addDependentChildOptions(primerOptions, "Tm Options");
                SimpleListener listener;
                // Enables the primer controls only for Primer or Probe, and sets
                // primerElseProbeOption true for Primer and false for any other type.
                typeOption.addChangeListener(listener = new SimpleListener() {
                    public void objectChanged() {
                        Options.OptionValue selectedValue = typeOption.getValue();
                        boolean isPrimerSelected = primerTypeValues.contains(selectedValue);
                        primerCharacteristicsOption.setEnabled(isPrimerSelected);
                        bindingRegionOption.setEnabled(isPrimerSelected);
                        grabSelectionOption.setEnabled(isPrimerSelected);
                        primerOptions.setValue("primerElseProbeOption", NewSequenceType.Primer.getOptionValue().equals(selectedValue));
                    }
                });
                // Called once by hand because no change event has fired yet, so the controls begin
                // matching the default Nucleotide choice, which leaves them disabled.
                listener.objectChanged();
            } else { //user can only add new nucleotide and protein sequences
                primerOptions = null;
                bindingRegionOption = null;
            }
            optionsPanel.addSpanningComponent(options.getPanel());
            mainPanel.add(optionsPanel, BorderLayout.SOUTH);



            // Auto-detection stays on until the user picks a type; ignoredTypeChanges is a
            // one-element array so the anonymous listeners can change a count that a plain local
            // variable could not hold.
            final AtomicBoolean autoDetectType = new AtomicBoolean(true);
            final int[] ignoredTypeChanges = {0};
            // Runs on every caret move, including while typing or pasting, and reads the residue
            // string afresh from the panel each time.
            sequenceTextArea.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {

                    String sequence = sequencePanel.getSequence();
                    
                    // The region is reset to the full length while it follows the sequence, or
                    // when deleting residues leaves it longer than the sequence; e.g. region 20
                    // and the text cut to 15 gives 15.
                    if (bindingRegionOption != null && (bindingRegionFollowsSequence.get() || bindingRegionOption.getValue() > sequence.length())) {
                        bindingRegionOption.setValue(sequence.length());
                    }

                    // An empty sequence skips the guess, so the type chosen before the text is
                    // cleared stays as it was.
                    if (autoDetectType.get() && sequence.length() > 0) {
                        SequenceType type = Utils.guessSequenceType(sequence);
                        // Switches only across the protein/nucleotide line: a nucleotide guess
                        // while Primer or Probe is chosen changes nothing, as neither is
                        // AnimoAcid.
                        if ((type == SequenceType.AMINO_ACID && !(typeOption.getValue().equals(NewSequenceType.AnimoAcid.optionValue)))
                                || (type == SequenceType.NUCLEOTIDE && (typeOption.getValue().equals(NewSequenceType.AnimoAcid.optionValue)))) {
                            NewSequenceType newType = type == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid;
                            // The count is raised before setValue so the listener added below uses
                            // up this change instead of treating it as a user choice and turning
                            // off auto-detection.
                            ignoredTypeChanges[0]++; // Ignore change since it is happening programmatically
                            typeOption.setValue(newType.getOptionValue());
                            // A guessed protein also clears the Circular box.
                            if(type == SequenceType.AMINO_ACID) {
                                circularOption.setValue(false);
                            }
                        }
                    }
                }
            });

            // Circular is disabled for Primer and Probe; at that time its disabled value of false
            // applies.
            typeOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    Options.OptionValue selectedValue = typeOption.getValue();
                    boolean isPrimerSelected = primerTypeValues.contains(selectedValue);
                    circularOption.setEnabled(!isPrimerSelected);
                }
            });

            // The listener that turns off auto-detection is added only after this call, so it is
            // not attached while the saved values are restored.
            options.restorePreferences();

            // A change with no pending programmatic count is taken as the user's choice and stops
            // auto-detection; otherwise one pending count is used up.
            typeOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (ignoredTypeChanges[0] == 0) {
                        autoDetectType.set(false);
                    }
                    else {
                        ignoredTypeChanges[0]--;
                    }
                }
            });

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);
            final JButton okButton = new JButton("OK");
            okButton.setOpaque(false);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);

            // Cancel hides and disposes the dialog, so no document is made.
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dispose();
                }
            });

            // NewSequencePlugin$5 receives this dialog and the panel and options it reads; it is
            // the whole of OK's behaviour.
            okButton.addActionListener(new NewSequencePlugin$5(this, NewSequencePlugin.this, sequencePanel, typeOption, bindingRegionOption, options, nameOption, descriptionOption, primerOptions, circularOption, organismOption));

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            // OK goes last on macOS and first on other systems.
            if (SystemUtilities.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }

            getContentPane().setLayout(new BorderLayout());
            mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

            getContentPane().add(mainPanel, BorderLayout.CENTER);

            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10));

            getContentPane().add(buttonPanel, BorderLayout.SOUTH);

            setTitle("New Sequence");

            // Making OK the default button is what the Enter binding on the text area relies on.
            getRootPane().setDefaultButton(okButton);
            pack();
            setLocationRelativeTo(getOwner());
            setResizable(false);
        }

        /**
         * Either calls setComplete on progressFrame after adding the document, or cancels it and
         * returns without adding anything when the oligo operation fails or is skipped.
         */
        final void createNewSequence(NewSequenceType newSequenceType, StringBuilder trueSequence, String sequenceName, String desc,
                                     Options newOligoOptions, boolean circular, String organism, int bindingRegionLength, final ProgressFrame progressFrame) {
            // Blank name and description fall back to the type's defaults; e.g. a blank Probe name
            // becomes "A new oligonucleotide entered manually".
            if (sequenceName.equals("")) {
                sequenceName = newSequenceType.getShortDescription();
            }
            if (desc.equals("")) {
                desc = newSequenceType.getDefaultLongDescription();
            }

            DefaultSequenceDocument seq = newSequenceType.getDefaultSequenceDocument(sequenceName, desc, trueSequence.toString());
            seq.setCircular(circular);
            AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(seq);

            // A failure writing the history entry is only printed, and the document is still
            // created.
            try {
                DocumentHistory history = apd.getDocumentHistory();
                DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
                entry.addField("description", "New Sequence", "entered manually");
                history.addHistoryEntry(entry, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe) {
                // The primerInfo note is attached only when that note type is registered;
                // otherwise this step is skipped without error.
                DocumentNoteType primerInfoNoteType = DocumentNoteUtilities.getNoteType("primerInfo");
                if (primerInfoNoteType != null) {
                    AnnotatedPluginDocument.DocumentNotes primerNotes = apd.getDocumentNotes(true);
                    primerNotes.setNote(primerInfoNoteType.createDocumentNote());
                    primerNotes.saveNotes();
                }
                if (newPrimerOperationOrNull != null) {
                    final AtomicBoolean skipped = new AtomicBoolean(false);
                    // Skip marks the run as skipped and cancels the progress frame, so a failure
                    // that follows is not reported in a dialog.
                    progressFrame.addFeedbackAction("Skip", new SimpleListener() {
                        public void objectChanged() {
                            progressFrame.setMessage("Stopping...");
                            skipped.set(true);
                            progressFrame.cancel();
                        }
                    });
                    try {
                        try {
                            final SequenceSelection.SequenceIndex sequence = new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
                            // The selection covers the last bindingRegionLength bases; e.g. 25
                            // bases with a region of 20 gives 5 to 25, leaving the first 5 bases
                            // outside it as the 5' extension.
                            final SequenceSelection.SelectionInterval selectionInterval = new SequenceSelection.SelectionInterval(sequence, trueSequence.length() - bindingRegionLength, trueSequence.length());
                            final SequenceSelection sequenceSelection = new SequenceSelection(selectionInterval);

                            // The operation gets an empty progress listener and returns a list;
                            // its first document replaces apd, so the notes and fields below go on
                            // the oligo result.
                            apd = newPrimerOperationOrNull.performOperation(
                                    new AnnotatedPluginDocument[]{apd}, ProgressListener.EMPTY, newOligoOptions, sequenceSelection).get(0);
                        } catch (RuntimeDocumentOperationException e) {
                            // throwCause is called so the wrapped failure reaches the
                            // DocumentOperationException handler below.
                            e.throwCause();
                        }
                        
                        // A non-null string from R.a is handed, with this one document's name and
                        // the count 1, to a new a instance.
                        String characteristicsError = R.a(apd);
                        if (characteristicsError != null) {
                            new a().a(Arrays.asList(apd.getName()), 1, characteristicsError);
                        }
                        PluginDocument document = apd.getDocument();
                        // The later steps need the result to still hold a DefaultSequenceDocument,
                        // so anything else fails loudly here.
                        if (!(document instanceof DefaultSequenceDocument)) {
                            throw new IllegalStateException("DocumentUtilities was supplied a DefaultSequenceDocument but produced an APD that was " + document.getClass().getName());
                        }
                    } catch (DocumentOperationException e) {
                        if (!skipped.get()) {
                            // The title names the chosen type; the message is shown only when the
                            // user did not press Skip.
                            String newType = newSequenceType == NewSequenceType.Primer ? "Primer" : "Probe";
                            Dialogs.showMessageDialog(e.getMessage(), "Failed to Calculate " + newType + " Characteristics", null, Dialogs.DialogIcon.INFORMATION);
                        }
                        progressFrame.cancel();
                        return;
                    }
                }
            }

            // An empty organism leaves the field unset instead of storing an empty value.
            if (organism.length() > 0) {
                apd.setFieldValue(DocumentField.ORGANISM_FIELD, organism);
            }

            // The document is added only here, after every earlier step has succeeded.
            DocumentUtilities.addGeneratedDocument(apd, true);
            progressFrame.setComplete();
        }
    }
}
