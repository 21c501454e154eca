/*
 * Adds a menu action that opens a dialog for typing or pasting residues and creating a sequence
 * document from them. The dialog constructor builds the text area, name, description and organism
 * fields, a type combo box and a circular check box. Listeners link these so the type is guessed
 * as nucleotide or protein from the text until the user picks a type. When the primer-design
 * operation is found, Primer and Probe types and their characteristics options are added too. OK
 * goes to CreateSequenceListener, whose thread calls back into createNewSequence to build,
 * annotate and, for oligos, process the document before adding it.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.r;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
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
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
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

import unnamed.qj;
import unnamed.qk;

/**
 * A plugin to allow the user to create new sequence documents simply by typing or pasting the sequence and possibly
 * also providing optional information such as the name, description and organism.
 */

public class NewSequencePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "New Sequence";
    }

    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[] {
                new DocumentAction() {
                    @Override
                    public GeneiousActionOptions getActionOptions() {
                        // Places the action in the Sequence main menu, with the platform menu
                        // modifier plus N as its shortcut.
                        return new NordedexActionOptions("New Sequence...", "Create a new sequence by pasting or typing the residues in", StandardIcons.nucleotide.getIcons(), null, GeneiousActionOptions.MainMenu.Sequence, false, false, null, false, 0.05d)
                                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK));
                    }

                    @Override
                    public String getHelp() {
                        return null;
                    }

                    @Override
                    public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        // The dialog is built and shown on the event dispatch thread; the selected
                        // documents passed in are not used.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
                            }
                        });
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[0];
                    }
                }
        };
    }

    /**
     * Sequence kinds offered in the Type combo box. Each constant pairs a jebl alphabet, used to
     * check residues, with a display name plus a default name and description used when the user
     * leaves those blank. Primer and Probe share the nucleotide alphabet and differ in the oligo
     * option they select and in the error title shown on failure.
     */
    public enum NewSequenceType {
        Nucleotide(SequenceType.NUCLEOTIDE, "Nucleotide", "New nucleotide sequence", "A new nucleotide sequence entered manually"),
        Primer(SequenceType.NUCLEOTIDE, "Primer", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        Probe(SequenceType.NUCLEOTIDE, "Probe", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        AnimoAcid(SequenceType.AMINO_ACID, "Protein", "New protein sequence", "A new protein sequence entered manually");


        private SequenceType type;
        private String name;
        private String shortDescription;
        private String defaultLongDescription;
        /**
         * Built once per constant, with the name as both value name and label; getNewSequenceType
         * maps a combo value to a constant only if it equals one of these.
         */
        private Options.OptionValue optionValue;

        NewSequenceType(SequenceType type, String name, String shortDescription, String defaultLongDescription) {
            this.type = type;
            this.name = name;
            this.shortDescription = shortDescription;
            this.defaultLongDescription = defaultLongDescription;
            this.optionValue = new Options.OptionValue(name, name, shortDescription);
        }

        public SequenceType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        @Override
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
         * Nucleotide builds a plain nucleotide document, Primer and Probe an oligo document, and
         * every other constant, here only AnimoAcid, an amino acid document; each is stamped with
         * the current time.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String name, String description, String sequence) {
            if(this == Nucleotide) {
                return new DefaultNucleotideSequence(name, description, sequence, new Date());
            } else if(this == Primer || this == Probe) {
                return new OligoSequenceDocument(name, description, sequence, new Date());
            } else {
                return new DefaultAminoAcidSequence(name, description, sequence, new Date());
            }
        }

        /**
         * Linear search over the constants comparing option values with equals; a value matching
         * none throws IllegalStateException rather than returning null.
         */
        public static NewSequenceType getNewSequenceType(Options.OptionValue optionValue) {
            for (NewSequenceType sequenceType : values()) {
                if (optionValue.equals(sequenceType.getOptionValue())) {
                    return sequenceType;
                }
            }
            throw new IllegalStateException("Unknown option value: " + optionValue);
        }
    }

    /**
     * The constructor lays out and wires the whole form; createNewSequence does the work and runs
     * on the thread started by CreateSequenceListener, not on the event thread.
     */
    class NewSequenceDialog extends JeblDialog {
        /**
         * Null when no operation with this ID is registered; the dialog then offers only
         * Nucleotide and Protein and skips the oligo processing step.
         */
        DocumentOperation newPrimerOperationOrNull = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");

        public NewSequenceDialog(Frame parent) throws HeadlessException {
            super(parent);

            JPanel contentPanel = new JPanel(new BorderLayout());
            contentPanel.setOpaque(false);

            JPanel labelPanel = new JPanel(new BorderLayout());
            labelPanel.setBorder(new EmptyBorder(0, 5, 5, 0));
            JLabel typeOrPasteInLabel = new JLabel("Type or paste in sequence:");
            typeOrPasteInLabel.setOpaque(false);
            labelPanel.add(typeOrPasteInLabel, BorderLayout.CENTER);
            contentPanel.add(labelPanel, BorderLayout.NORTH);

            NewSequencePanel newSequencePanel = new NewSequencePanel(80);
            contentPanel.add(newSequencePanel, BorderLayout.CENTER);
            final JTextArea sequenceTextArea = newSequencePanel.getSequenceTextArea();

            // Gives the text area keyboard focus once it is placed in a window, so the user can
            // start typing straight away.
            sequenceTextArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent e) {
                    sequenceTextArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent e) {
                }

                public void ancestorMoved(AncestorEvent e) {
                }
            });

            // Enter in the text area presses the default button, OK, instead of inserting a line
            // break; pasted line breaks are still accepted and later stripped as whitespace.
            sequenceTextArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    sequenceTextArea.getRootPane().getDefaultButton().doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

            // Tab moves focus to the next field instead of inserting a tab character.
            sequenceTextArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);

            OptionsPanel southPanel = new OptionsPanel(false,true);

            Options options = new Options(NewSequencePlugin.class);
            final Options.StringOption nameOption = options.addStringOption("name", "Name:", "", "Optional");
            final Options.StringOption descriptionOption = options.addStringOption("description", "Description:", "", "Optional");
            final Options.StringOption organismOption = options.addStringOption("organism","Organism:","","Optional");
            // Name, description and organism are not restored from saved preferences, so each new
            // dialog starts with them empty; a blank name or description is filled in by
            // createNewSequence.
            nameOption.setRestorePreferenceApplies(false);
            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            descriptionOption.setRestorePreferenceApplies(false);
            organismOption.setDescription("Specify the organism for the sequence");
            organismOption.setRestorePreferenceApplies(false);


            // typeSpecificValues feeds the combo box in the order Nucleotide, Protein, then Primer
            // and Probe when available, and its first entry, Nucleotide, is the default.
            // primerValues holds only the oligo types and stays empty without the primer
            // operation, so membership tests on it are then always false.
            final List<Options.OptionValue> typeSpecificValues = new ArrayList<Options.OptionValue>();
            final List<Options.OptionValue> primerValues = new ArrayList<Options.OptionValue>();
            typeSpecificValues.add(NewSequenceType.Nucleotide.getOptionValue());
            typeSpecificValues.add(NewSequenceType.AnimoAcid.getOptionValue());

            final boolean createPrimers = this.newPrimerOperationOrNull != null;
            if(createPrimers) {
                Options.OptionValue primerOption = NewSequenceType.Primer.getOptionValue();
                Options.OptionValue probeOption = NewSequenceType.Probe.getOptionValue();
                typeSpecificValues.add(primerOption);
                typeSpecificValues.add(probeOption);
                primerValues.add(primerOption);
                primerValues.add(probeOption);
            }

            options.beginAlignHorizontally("", false);
            Options.ComboBoxOption typeOption = options.addComboBoxOption("typeComboOption", "Type: ", typeSpecificValues, typeSpecificValues.get(0));
            typeOption.getComponent().setToolTipText("Specify the type of sequence to create");
            final Options.ButtonOption primerCharacteristicsButton;
            final Options newOligoOptions;
            if(createPrimers) {
                // The Characteristics button opens the primer operation's own options, which are
                // also added as child options of this dialog's Options.
                primerCharacteristicsButton = options.addButtonOption("primerCharacteristicsButtonOption", "","Characteristics...");
                try {
                    newOligoOptions = newPrimerOperationOrNull.getOptions(new AnnotatedPluginDocument[0]);
                } catch (DocumentOperationException e) {
                    r.a(e, true);
                    return;
                }

                options.addChildOptions("newOligoOptions", "", "", newOligoOptions);
                primerCharacteristicsButton.addDependentChildOptions(newOligoOptions, "Characteristics");
                final Options.ComboBoxOption finalTypeOption = typeOption;
                // Keeps the oligo controls in step with the type. The button is enabled only for
                // Primer or Probe, and primerElseProbeOption is true only for Primer, so Probe and
                // the non-oligo types set it false. It is run once right after registration to set
                // the state for the default type.
                SimpleListener primerTypeListener = new SimpleListener() {
                    public void objectChanged() {
                        Options.OptionValue selectedType = (Options.OptionValue) finalTypeOption.getValue();
                        primerCharacteristicsButton.setEnabled(primerValues.contains(selectedType));
                        newOligoOptions.setValue("primerElseProbeOption", NewSequenceType.Primer.getOptionValue().equals(selectedType));
                    }
                };
                typeOption.addChangeListener(primerTypeListener);
                primerTypeListener.objectChanged();
            }
            else {
                newOligoOptions = null;
            }



            options.endAlignHorizontally();
            southPanel.addSpanningComponent(options.getPanel());

            contentPanel.add(southPanel, BorderLayout.SOUTH);

            // Auto-detection stays on until the user changes the type by hand; the caret listener
            // reads this flag and the type listener turns it off.
            final AtomicBoolean autoDetectType = new AtomicBoolean(true);
            final Options.ComboBoxOption finalTypeOption = typeOption;
            // Counts type changes made by auto-detection, so the type listener below can ignore them
            final int[] typeChangeWasMe = new int[]{0};
            sequenceTextArea.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    if(!autoDetectType.get()) {
                        return;
                    }
                    JTextArea textArea = (JTextArea) e.getSource();

                    // Runs on every caret move, including plain cursor movement, and re-guesses
                    // from the whole text with whitespace removed.
                    String sequence = textArea.getText().replaceAll("\\s","");

                    // Only Nucleotide and Protein are ever chosen here; any guess other than
                    // NUCLEOTIDE maps to Protein.
                    NewSequenceType guessedType = Utils.guessSequenceType(sequence) == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid;
                    if(!guessedType.getOptionValue().equals(finalTypeOption.getValue())) {
                        // The counter is raised before setValue so the type listener treats the
                        // resulting change as automatic. If the text is guessed as nucleotide
                        // while Protein is shown, the counter goes from 0 to 1; the listener sees
                        // 1, lowers it back to 0 and returns, leaving auto-detection on.
                        typeChangeWasMe[0]++;
                        finalTypeOption.setValue(guessedType.getOptionValue());
                    }
                }
            });

            final JCheckBox circularBox = new GCheckBox("Circular");
            circularBox.setToolTipText("Specify whether the sequence is linear or circular");
            southPanel.addComponent(circularBox,false);

            final Options.ComboBoxOption finalTypeOption1 = typeOption;

            finalTypeOption1.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    // A non-zero count marks a change made by auto-detection, which is consumed
                    // and ignored. Any other change is a user choice: auto-detection is switched
                    // off for this dialog, and the Circular box is disabled for Primer and Probe,
                    // where createNewSequence then ignores it.
                    if(typeChangeWasMe[0] != 0) {
                        typeChangeWasMe[0]--;
                        return;
                    }
                    autoDetectType.set(false);

                    boolean enable = !primerValues.contains(finalTypeOption1.getValue());
                    circularBox.setEnabled(enable);
                }
            });
            // Restore happens after both change listeners are attached. If restoring changes the
            // type and the option notifies its listeners, that change counts as a user choice and
            // stops auto-detection.
            options.restorePreferences();

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);
            final JButton okButton = new JButton("OK");
            okButton.setOpaque(false);
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    NewSequenceDialog.this.setVisible(false);
                    NewSequenceDialog.this.dispose();
                }
            });

            // The listener receives this dialog and the option objects rather than their values,
            // because the values are read only when OK is pressed and again by the creation
            // thread.
            okButton.addActionListener(new CreateSequenceListener(this, NewSequencePlugin.this, sequenceTextArea, finalTypeOption1, options, nameOption, descriptionOption, newOligoOptions, circularBox, organismOption));

            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            // On macOS Cancel comes before OK, following that platform's button order; elsewhere
            // OK comes first.
            if (SystemUtilities.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }

            getContentPane().setLayout(new BorderLayout());
            contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            getContentPane().add(contentPanel, BorderLayout.CENTER);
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
         * Called on the creation thread. It builds the document, adds a history entry, and for
         * Primer or Probe attaches a primer note and runs the primer operation. It then sets the
         * organism, adds the result to the documents and marks the progress frame complete. On an
         * oligo failure or Skip it cancels the frame and adds nothing.
         */
        final void createNewSequence(NewSequenceType newSequenceType, StringBuilder sequenceResidues, String name, String description, Options newOligoOptions, JCheckBox circularBox, String organism, ProgressFrame frame) {
            // Blank fields fall back to the type's texts: for Nucleotide an empty name becomes
            // "New nucleotide sequence" and an empty description becomes "A new nucleotide
            // sequence entered manually".
            if(name.equals("")) {
                name = newSequenceType.getShortDescription();
            }
            if(description.equals("")) {
                description = newSequenceType.getDefaultLongDescription();
            }
            DefaultSequenceDocument sequence = newSequenceType.getDefaultSequenceDocument(name, description, sequenceResidues.toString());
            // When the box is disabled, the circular flag is not set and the document keeps its
            // own default.
            if(circularBox.isEnabled()) {
                sequence.setCircular(circularBox.isSelected());
            }
            AnnotatedPluginDocument generatedAPD = DocumentUtilities.createAnnotatedPluginDocument(sequence);

            try {
                // Records that the sequence was entered manually; a failure to write the history
                // is printed and creation continues.
                DocumentHistory history = generatedAPD.getDocumentHistory();
                DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
                entry.addField("description", "New Sequence", "entered manually");
                history.addHistoryEntry(entry, true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe) {
                // The primerInfo note is attached only if that note type is registered; otherwise
                // the document goes on without it.
                DocumentNoteType primerNoteType = DocumentNoteUtilities.getNoteType("primerInfo");
                if(primerNoteType != null) {
                    AnnotatedPluginDocument.DocumentNotes notes = generatedAPD.getDocumentNotes(true);
                    notes.setNote(primerNoteType.createDocumentNote());
                    notes.saveNotes();
                }

                if(newPrimerOperationOrNull != null) {
                    final AtomicBoolean isCancelled = new AtomicBoolean(false);
                    // Skip sets isCancelled before cancelling the frame, so an operation failure
                    // that follows is not reported in a dialog.
                    frame.addFeedbackAction("Skip", new SimpleListener() {
                        public void objectChanged() {
                            frame.setMessage("Stopping...");
                            isCancelled.set(true);
                            frame.cancel();
                        }
                    });
                    try {
                        try {
                            // The primer operation receives the new document and the oligo options
                            // chosen in the dialog, and its first result replaces generatedAPD.
                            // Its progress is not shown in the frame, because an empty listener is
                            // passed.
                            generatedAPD = (AnnotatedPluginDocument) newPrimerOperationOrNull.performOperation(new AnnotatedPluginDocument[] { generatedAPD }, ProgressListener.EMPTY, newOligoOptions).get(0);
                        } catch (RuntimeDocumentOperationException e) {
                            // The wrapped cause is rethrown so it reaches the
                            // DocumentOperationException handler below in the same way as a
                            // checked failure.
                            e.throwCause();
                        }

                        // Check whether a warning was produced for the new oligo.
                        String balanceWarning = qj.a(generatedAPD);
                        if (balanceWarning != null) {
                            // Show the warning.
                            qk warning = new qk();
                            List<String> warningNames = new ArrayList<String>();
                            warningNames.add(generatedAPD.getName());
                            warning.a(warningNames, 1, balanceWarning);
                        }

                        PluginDocument document = generatedAPD.getDocument();
                        // The operation's result must still wrap a DefaultSequenceDocument;
                        // anything else throws IllegalStateException, which is not caught here.
                        if(!(document instanceof DefaultSequenceDocument)) {
                            throw new IllegalStateException("DocumentUtilities was supplied a DefaultSequenceDocument but produced an APD that was " + document.getClass().getName());
                        }

                    } catch (DocumentOperationException e) {
                        // An error dialog is shown only when the user did not press Skip; in both
                        // cases the frame is cancelled and no document is added.
                        if(!isCancelled.get()) {
                            String oligoType = newSequenceType == NewSequenceType.Primer ? "Primer" : "Probe";
                            Dialogs.showMessageDialog(e.getMessage(), "Failed to Calculate " + oligoType + " Characteristics", null, Dialogs.DialogIcon.INFORMATION);
                        }
                        frame.cancel();
                        return;
                    }
                }
            }
            // The organism is set only when non-empty, so a blank field leaves the document's
            // organism unset.
            if (organism.length()>0) {
                generatedAPD.setFieldValue(DocumentField.ORGANISM_FIELD, organism);
            }
            DocumentUtilities.addGeneratedDocument(generatedAPD, true);
            frame.setComplete();

        }
    }

}
