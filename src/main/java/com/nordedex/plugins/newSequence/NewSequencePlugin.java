/*
 * Registers a "New Sequence..." document action in the Sequence menu. The action opens a dialog on
 * the Swing event thread, where the user types residues and chooses a name, description, organism,
 * type and circularity. On OK, the residues are checked against the chosen type, and characters
 * that are not valid residues are reported and dropped. The document is then built on a background
 * thread: it gets a history entry and an optional organism field. Primers and probes also get a
 * "primerInfo" note and a run of the primer-characteristics annotation generator. Type
 * auto-detection and manual type choice are coordinated through an auto-detect flag and a
 * suppression counter shared by two listeners.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntry;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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

import org.virion.jam.util.SimpleListener;

public class NewSequencePlugin extends NordedexGeneiousPlugin {

    /**
     * Plugin metadata: display name, description, plugin version and the supported API version
     * range.
     */
    @Override
    public String getName() {
        return "New Sequence";
    }

    @Override
    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    @Override
    public String getVersion() {
        return "5.6.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.62";
    }

    @Override
    public DocumentAction[] getDocumentActions() {
        // Exposes exactly one action, which needs no selected documents.
        return new DocumentAction[]{
                new DocumentAction() {
                    public GeneiousActionOptions getActionOptions() {
                        NordedexActionOptions options = new NordedexActionOptions("New Sequence...", "Create a new sequence by pasting or typing the residues in",
                                StandardIcons.nucleotide.getIcons(), null, GeneiousActionOptions.MainMenu.Sequence, false, false, null, false, 0.05);
                        // Ctrl+N or Cmd+N, depending on the platform's menu modifier.
                        options.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK));
                        return options;
                    }

                    public String getHelp() {
                        return null;
                    }

                    public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        // The dialog is built and shown later on the Swing event thread; the
                        // annotatedDocuments argument is ignored.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
                            }
                        });
                    }

                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // An empty signature array; the action's code uses none of the selected
                        // documents.
                        return new DocumentSelectionSignature[0];
                    }
                }
        };
    }

    /**
     * Types offered in the dialog. Each constant pairs a jebl sequence type, used for residue
     * validation, with a display name and the default name and description used when those fields
     * are left blank.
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

        private NewSequenceType(SequenceType type, String name, String shortDescription, String defaultLongDescription) {
            this.type = type;
            this.name = name;
            this.shortDescription = shortDescription;
            this.defaultLongDescription = defaultLongDescription;
        }

        public SequenceType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the display name, so the combo box and the invalid-residue warning show
         * "Protein" rather than the constant name.
         */
        public String toString() {
            return name;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public String getDefaultLongDescription() {
            return defaultLongDescription;
        }

        /**
         * Chooses the document class by constant: Nucleotide gives a nucleotide sequence, Primer
         * and Probe give an oligo document, and any other constant gives an amino-acid sequence.
         * Each is stamped with the current time.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String name, String description, String sequenceString) {
            DefaultSequenceDocument sequenceDocument;
            if(this == Nucleotide) {
                sequenceDocument = new DefaultNucleotideSequence(name, description, sequenceString, new Date());
            } else if(this == Primer || this == Probe) {
                sequenceDocument = new OligoSequenceDocument(name, description, sequenceString, new Date());
            } else {
                sequenceDocument = new DefaultAminoAcidSequence(name, description, sequenceString, new Date());
            }
            return sequenceDocument;
        }
    }

    /**
     * Modal-style entry dialog. Its constructor wires all listeners; createNewSequence does the
     * work after OK.
     */
    class NewSequenceDialog extends JDialog {

        private SequenceAnnotationGenerator primerCharacteristicsGenerator;

        public NewSequenceDialog(Frame owner) throws HeadlessException {
            super(owner);
            // Looks up the primer-characteristics generator by class name. If the lookup yields
            // null, Primer and Probe are left out of the type list, and createNewSequence skips
            // annotation.
            if(primerCharacteristicsGenerator == null) {
                primerCharacteristicsGenerator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.PrimerCharacteristicAnnotationGenerator");
            }
            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);

            JPanel pastePanel = new JPanel(new BorderLayout());
            pastePanel.setBorder(new EmptyBorder(0, 5, 5, 0)); //top, left, bottom, right
            JLabel paste = new JLabel("Type or paste in sequence:");
            paste.setOpaque(false);
            pastePanel.add(paste, BorderLayout.CENTER);
            panel.add(pastePanel, BorderLayout.NORTH);

            // The sequence area is 80 characters wide, so each numbering label covers 80 residues.
            final NewSequencePanel sequencePanel = new NewSequencePanel(80);
            panel.add(sequencePanel, BorderLayout.CENTER);
            final JTextArea seqArea = sequencePanel.getSequenceTextArea();
            // Gives the sequence area keyboard focus once it is added to the displayed hierarchy,
            // so typing can start at once.
            seqArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    seqArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent event) {
                    // do nothing
                }

                public void ancestorMoved(AncestorEvent event) {
                    // do nothing
                }
            });
            // Enter clicks the root pane's default button (OK, set near the end of the
            // constructor) instead of inserting a newline.
            seqArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    seqArea.getRootPane().getDefaultButton().doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED );
            // Tab moves focus to the next component instead of inserting a tab character.
            seqArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED );
            final OptionsPanel optionsPanel = new OptionsPanel(false, true);

            // Options are keyed to the plugin class; savePreferences on OK stores the entered
            // values for reuse.
            final Options options = new Options(NewSequencePlugin.class);
            final Options.StringOption nameOption = options.addStringOption("name", "Name:", "");
            final Options.StringOption descriptionOption = options.addStringOption("description", "Description:", "");
            final Options.StringOption organismOption = options.addStringOption("organism", "Organism:", "");
            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            organismOption.setDescription("Specify the organism for the sequence (optional)");
            optionsPanel.addSpanningComponent(options.getPanel());
            // Nucleotide and Protein are always offered; the oligo types follow only when the
            // generator was found.
            List<NewSequenceType> types = new ArrayList<NewSequenceType>();
            types.add(NewSequenceType.Nucleotide);
            types.add(NewSequenceType.AnimoAcid);
            if(primerCharacteristicsGenerator != null) {
                types.add(NewSequenceType.Primer);
                types.add(NewSequenceType.Probe);
            }
            final JComboBox typeCombo = new GComboBox(types.toArray(new Object[types.size()]));
            typeCombo.setToolTipText("Specify the type of sequence to create");
            typeCombo.setOpaque(false);
            optionsPanel.addComponentWithLabel("Type:", typeCombo, false);
            panel.add(optionsPanel, BorderLayout.SOUTH);

            // Auto-detection stays on until the user picks a type by hand; after that the caret
            // listener does nothing.
            final AtomicBoolean autoDetectType = new AtomicBoolean(true);
            // number of selection changes made by auto-detection that the item listener should ignore
            final int[] suppressCount = new int[]{0};
            // Each caret move guesses the type from the whitespace-free text. A nucleotide guess
            // selects Nucleotide, and any other guess selects Protein, so auto-detection never
            // picks Primer or Probe.
            seqArea.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    if(!autoDetectType.get()) {
                        return;
                    }
                    String text = ((JTextArea)e.getSource()).getText().replaceAll("\\s", "");
                    NewSequenceType selectedType = Utils.guessSequenceType(text) == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid;
                    // The counter is raised before the programmatic selection so that the
                    // resulting SELECTED event is recognised and ignored. Otherwise that event
                    // would look like a manual choice and switch auto-detection off.
                    if(selectedType != typeCombo.getSelectedItem()) {
                        suppressCount[0]++;
                        typeCombo.setSelectedItem(selectedType);
                    }
                }
            });
            final JCheckBox circularBox = new GCheckBox("Circular");
            circularBox.setToolTipText("Specify whether the sequence is linear or circular");
            optionsPanel.addComponent(circularBox, false);
            typeCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent itemEvent) {
                    // Only SELECTED events count; the matching DESELECTED event of a change is
                    // ignored, so each change consumes at most one suppression.
                    if(itemEvent.getStateChange() == ItemEvent.SELECTED) {
                        if(suppressCount[0] != 0) {
                            suppressCount[0]--;
                            return;
                        }
                        // A selection not caused by auto-detection is treated as the user's
                        // choice: detection is disabled for the rest of the dialog. Circular is
                        // disabled for Primer and Probe and enabled for the other types.
                        autoDetectType.set(false);
                        boolean isOligo = typeCombo.getSelectedItem() == NewSequenceType.Primer || typeCombo.getSelectedItem() == NewSequenceType.Probe;
                        circularBox.setEnabled(!isOligo);
                    }
                }
            });

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);

            JButton okButton = new JButton("OK");
            okButton.setOpaque(false);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dispose();
                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Whitespace is stripped first, so line breaks and spaces from pasted text
                    // never reach validation.
                    final String residues = seqArea.getText().replaceAll("\\s", "");

                    final StringBuilder sequenceResidues = new StringBuilder();
                    String invalidResidues = "";
                    boolean invalidResiduesFound = false;
                    for (char c : residues.toCharArray()) {
                        // A character is rejected if the chosen type's alphabet has no state for
                        // it, or if it is a '-' gap. Valid characters are copied into
                        // sequenceResidues in order.
                        if (((NewSequenceType) typeCombo.getSelectedItem()).getType().getState(c) == null || c == ' ' || c == '-') {
                            invalidResiduesFound = true;
                            // Each invalid character is recorded once, in first-seen order; for
                            // example, an invalid character repeated three times appears once in
                            // the warning.
                            if (!invalidResidues.contains("" + c)) {
                                invalidResidues += c;
                            }
                        } else {
                            sequenceResidues.append(c);
                        }
                    }
                    if(invalidResiduesFound) {
                        if (JOptionPane.showOptionDialog(NewSequenceDialog.this, "The text contains characters which are not valid " +
                                typeCombo.getSelectedItem() + " residues.\nInvalid characters used: " + invalidResidues.replace(" ", "[space]") + "\n\nThese will be removed " +
                                "from the sequence", "Invalid residues", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.OK_OPTION) {
                            // Cancelling the warning returns without closing the dialog, so the
                            // user can edit the text or change the type.
                            return;
                        }
                    }
                    
                    options.savePreferences();
                    final ProgressFrame progressFrame = new ProgressFrame("Creating New Sequence", "Creating new sequence...");
                    // The document is created off the event thread while the progress frame
                    // reports progress. The dialog closes straight after the thread starts,
                    // without waiting for it.
                    new Thread("Creating new sequence") {
                        public void run() {
                            createNewSequence((NewSequenceType)typeCombo.getSelectedItem(), sequenceResidues, nameOption.getValue(), descriptionOption.getValue(), circularBox, organismOption.getValue(), progressFrame);
                        }
                    }.start();
                    
                    setVisible(false);
                    dispose();
                }
            });

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // Button order follows the platform: Cancel before OK on macOS, and OK first
            // elsewhere.
            if (SystemUtilities.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            } else {
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }

            getContentPane().setLayout(new BorderLayout());
            panel.setBorder(new EmptyBorder(5, 5, 5, 5));
            getContentPane().add(panel, BorderLayout.CENTER);
            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10)); //top left bottom right
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            setTitle("New Sequence");
            // Making OK the default button is what the Enter key binding on the sequence area
            // relies on.
            getRootPane().setDefaultButton(okButton);
            pack();
            setLocationRelativeTo(getOwner());
            setResizable(false);
        }

        /**
         * Runs on the background thread. It fills in blank fields, builds and annotates the
         * document, and finally adds it to the generated documents unless the generator handles it
         * or the run is cancelled.
         */
        final void createNewSequence(NewSequenceType type, StringBuilder sequenceResidues, String name, String description, final JCheckBox circularBox, String organism, ProgressListener progressFrame) {
            // Blank fields fall back to the type's defaults; for example, a blank Protein name
            // becomes "New protein sequence".
            if (name.equals("")) {
                name = type.getShortDescription();
            }

            if (description.equals("")) {
                description = type.getDefaultLongDescription();
            }

            DefaultSequenceDocument sequenceDocument = type.getDefaultSequenceDocument(name, description, sequenceResidues.toString());
            // Circularity is applied only while the checkbox is enabled, so an oligo never has
            // setCircular called.
            if(circularBox.isEnabled()) {
                sequenceDocument.setCircular(circularBox.isSelected());
            }
            List<AnnotatedPluginDocument> createdDocuments = new ArrayList<AnnotatedPluginDocument>();
            AnnotatedPluginDocument apDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
            // A failure to write the history entry is only printed; the document is still created.
            try {
                DocumentHistory history = apDocument.getDocumentHistory();
                DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
                entry.addField("description", "New Sequence", "entered manually");
                history.addHistoryEntry(entry, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // The organism field is set only for non-empty input, so a blank entry leaves the
            // field untouched.
            if (organism.length() > 0) apDocument.setFieldValue(DocumentField.ORGANISM_FIELD, organism);

            if(type == NewSequenceType.Primer || type == NewSequenceType.Probe) {
                // The "primerInfo" note is attached only if that note type is registered;
                // otherwise this step is skipped without an error.
                DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("primerInfo");
                if(noteType != null) {
                    AnnotatedPluginDocument.DocumentNotes notes = apDocument.getDocumentNotes(true);
                    notes.setNote(noteType.createDocumentNote());
                    notes.saveNotes();
                }
                if(primerCharacteristicsGenerator != null) {
                    final AtomicBoolean wasCanceled = new AtomicBoolean(false);
                    // Only a real ProgressFrame gets the Skip action. Pressing it sets wasCanceled
                    // before cancelling, so the catch below can tell a skip from any other
                    // cancellation.
                    if(progressFrame instanceof ProgressFrame) {
                        progressFrame.addFeedbackAction("Skip", new SimpleListener() {
                            public void objectChanged() {
                                progressFrame.setMessage("Stopping...");
                                wasCanceled.set(true);
                                ((ProgressFrame)progressFrame).cancel();
                            }
                        });
                    }
                    AnnotatedPluginDocument[] docs = new AnnotatedPluginDocument[]{apDocument};
                    try {
                        Options options = primerCharacteristicsGenerator.getOptions(docs, null);
                        // Primer maps to "_LEFT" and Probe to "_INTERNAL_OLIGO". The result is
                        // checked only by an assert, so with assertions disabled a failed set goes
                        // unnoticed.
                        boolean oligoTypeSet = options.setValue("oligoType", type == NewSequenceType.Primer ? "_LEFT" : "_INTERNAL_OLIGO");
                        assert oligoTypeSet : "couldn't set oligo type";
                        primerCharacteristicsGenerator.generateAnnotations(docs, null, progressFrame, options).get(0);
                        // After a successful generator run this method adds nothing itself; the
                        // list is set to null so the final add is skipped.
                        createdDocuments = null;
                    } catch (DocumentOperationException e) {
                        // The document is still added with the basic note when the generator
                        // failed for a reason other than cancelling, or when the user pressed
                        // Skip. A cancellation from any other source returns at once, adds nothing
                        // and leaves progress unset.
                        if(!e.isCanceled() || wasCanceled.get()) {
                            createdDocuments.add(apDocument);
                        } else {
                            return;
                        }
                    }
                } else {
                    createdDocuments.add(apDocument);
                }
            } else {
                createdDocuments.add(apDocument);
            }
            
            // The null check covers the successful-generator path, and the empty check guards the
            // list before it is handed on.
            if(createdDocuments != null && !createdDocuments.isEmpty()) DocumentUtilities.addGeneratedDocuments(createdDocuments, true);
            // Marks the progress frame finished on every path that reaches here, whether or not
            // documents were added.
            progressFrame.setProgress(1.0);
        }


    }

}
