/*
 * Offers a dialog for typing or pasting residues and turns them into a new sequence document. The
 * dialog collects the type, name, description, organism, circular flag and, when the oligo
 * operation is registered, a binding region and Tm options. Caret updates in the text area keep
 * the binding region in step with the sequence length. They also guess nucleotide or protein until
 * the user picks a type. OK drops characters that are invalid for the chosen type, saves
 * preferences and starts CreateSequenceThread, which calls back into createNewSequence. That
 * method builds the document, adds history, runs the oligo operation over the 3' binding region
 * for primers and probes, and adds the result as a generated document.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.geneious.common.ErrorUtilities;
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
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.a.a;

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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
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

/**
 * Allows the user to enter in text or paste a new sequence to be created.
 */
public class NewSequencePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "New Sequence";
    }

    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    public String getVersion() {
        return "11.0.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1105";
    }

    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[]{
                new MenuBarAction(this),
                new DocumentViewerAction(this)
        };
    }

    /**
     * Ties each choice in the type combo to a jebl SequenceType, a display name, and the default
     * name and description used when the user leaves those fields blank. Primer and Probe share
     * the same default texts.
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
        private Options.OptionValue optionValue;

        private NewSequenceType(SequenceType type, String name, String shortDescription, String defaultLongDescription) {
            this.type = type;
            this.name = name;
            this.shortDescription = shortDescription;
            this.defaultLongDescription = defaultLongDescription;
            // One OptionValue is built per constant, and the same instance is put in the combo
            // lists and compared in getNewSequenceType.
            optionValue = new Options.OptionValue(name, name, shortDescription);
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
         * Picks the document class: Nucleotide gives DefaultNucleotideSequence, Primer or Probe
         * gives OligoSequenceDocument, and any other constant (only AnimoAcid) gives
         * DefaultAminoAcidSequence. Each is stamped with the current date.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String sequenceName, String desc, String trueSequence) {
            if(this == Nucleotide) {
                return new DefaultNucleotideSequence(sequenceName, desc, trueSequence, new Date());
            } else if(this == Primer || this == Probe) {
                return new OligoSequenceDocument(sequenceName, desc, trueSequence, new Date());
            } else {
                return new DefaultAminoAcidSequence(sequenceName, desc, trueSequence, new Date());
            }
        }

        /**
         * Searches the constants linearly by OptionValue equality. A value that matches none of
         * them throws IllegalStateException instead of returning null.
         */
        public static NewSequenceType getNewSequenceType(Options.OptionValue selectedOptionValue) {
            for (NewSequenceType type : NewSequenceType.values()) {
                if(selectedOptionValue.equals(type.getOptionValue())) {
                    return type;
                }
            }
            throw new IllegalStateException("Unknown option value: " + selectedOptionValue);
        }
    }

    class NewSequenceDialog extends JeblDialog {
        /**
         * Stays null when no operation is registered under the oligo id. Primer, Probe, the
         * binding-region controls and the Tm options are then left out of the dialog.
         */
        DocumentOperation newPrimerOperationOrNull;

        public NewSequenceDialog(Frame owner) throws HeadlessException {
            super(owner);
            newPrimerOperationOrNull = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(false);

            JPanel headerPanel = new JPanel(new BorderLayout());
            headerPanel.setBorder(new EmptyBorder(0,5,5,0));

            JLabel promptLabel = new JLabel("Type or paste in sequence:");
            promptLabel.setOpaque(false);

            JLabel invalidCharsLabel = new JLabel("Invalid characters ignored");
            invalidCharsLabel.setOpaque(false);
            invalidCharsLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());
            invalidCharsLabel.setVisible(false);
            
            headerPanel.add(promptLabel, BorderLayout.CENTER);
            headerPanel.add(invalidCharsLabel, BorderLayout.EAST);
            mainPanel.add(headerPanel, BorderLayout.NORTH);

            final NewSequencePanel sequencePanel = new NewSequencePanel(80, invalidCharsLabel);
            mainPanel.add(sequencePanel, BorderLayout.CENTER);

            JTextArea textArea = sequencePanel.getSequenceTextArea();
            // Focuses the text area once it is attached to a showing window, so the user can start
            // typing straight away.
            textArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    textArea.requestFocusInWindow();
                }
                public void ancestorRemoved(AncestorEvent event) {}
                public void ancestorMoved(AncestorEvent event) {}
            });
            // Enter clicks the root pane's default button (OK, set near the end of the
            // constructor) instead of inserting a newline. The button is looked up when the key is
            // pressed, so its later assignment is fine.
            textArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    textArea.getRootPane().getDefaultButton().doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            // Tab moves focus to the next component instead of inserting a tab character into the
            // sequence.
            textArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
            
            OptionsPanel optionsPanel = new OptionsPanel(false, true);

            Options options = new Options(NewSequencePlugin.class);
            final Options.StringOption nameOption =
                    options.addStringOption("name", "Name:", "", "Optional");
            final Options.StringOption descriptionOption =
                    options.addStringOption("description", "Description:", "", "Optional");
            final Options.StringOption organismOption =
                    options.addStringOption("organism", "Organism:", "", "Optional");

            // Name, description and organism are excluded from preference restore, so each new
            // sequence starts with these blank while other options can be restored at
            // restorePreferences.
            nameOption.setRestorePreferenceApplies(false);
            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            descriptionOption.setRestorePreferenceApplies(false);
            organismOption.setDescription("Specify the organism for the sequence");
            organismOption.setRestorePreferenceApplies(false);

            // typeValues fills the combo. primerTypeValues is the oligo subset that the listeners
            // check to enable or disable primer-only controls and the circular option.
            final List<Options.OptionValue> typeValues = new ArrayList<Options.OptionValue>();
            final List<Options.OptionValue> primerTypeValues = new ArrayList<Options.OptionValue>();
            typeValues.add(NewSequenceType.Nucleotide.getOptionValue());
            typeValues.add(NewSequenceType.AnimoAcid.getOptionValue());
            final boolean primerAvailable = newPrimerOperationOrNull != null;
            if(primerAvailable) {
                Options.OptionValue primerValue = NewSequenceType.Primer.getOptionValue();
                Options.OptionValue probeValue = NewSequenceType.Probe.getOptionValue();
                typeValues.add(primerValue);
                typeValues.add(probeValue);
                primerTypeValues.add(primerValue);
                primerTypeValues.add(probeValue);
            }

            options.beginAlignHorizontally("Type:", false);
            final Options.ComboBoxOption typeOption =
                    options.addComboBoxOption("typeComboOption", "", typeValues, typeValues.get(0));
            typeOption.setDescription("Specify the type of sequence to create");

            final Options.BooleanOption circularOption =
                    options.addBooleanOption("circular", "Circular", false);
            // When circular is disabled for primer or probe, it reads as false, so oligos are
            // never created as circular.
            circularOption.setDisabledValue(false);
            circularOption.setDescription("Specify whether the sequence is linear or circular");

            options.endAlignHorizontally();

            final Options.IntegerOption bindingRegionOption;
            // Stays true while the binding region should track the whole sequence. Once the user
            // sets a length that differs from the current sequence length, caret updates stop
            // overwriting it, except to clamp it.
            final AtomicBoolean bindingRegionFollowsSequence = new AtomicBoolean(true);
            final Options.ButtonOption grabSelectionOption;
            final Options.ButtonOption primerTmOption;
            final Options oligoOptions;
            final Options.LabelOption bindingWarningLabel;
            if(primerAvailable) {
                options.beginAlignHorizontally(null, false);
                // Ranges from 0 to Integer.MAX_VALUE, with 0 when disabled. A 0 for Primer or
                // Probe is rejected in the OK handler.
                bindingRegionOption = options.addIntegerOption("bindingRegionLength", "Binding Region:", 0, 0, Integer.MAX_VALUE);
                bindingRegionOption.setDescription("Set length of the binding region (green).  Bases not included in the binding region will be included as a 5' extension");
                bindingRegionOption.setDisabledValue(0);
                bindingRegionOption.setUnits("bp");
                bindingRegionOption.setRestorePreferenceApplies(false);

                grabSelectionOption = options.addButtonOption("grabSelection", "", "", IconUtilities.getIcons("downwardLeftCornerArrow16.png").getOriginalIcon(), 1);
                grabSelectionOption.setDescription("Set binding region using cursor position in sequence");
                grabSelectionOption.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Only a positive length from the panel's selection is applied, so a
                        // missing selection leaves the current value unchanged.
                        int bindingRegionFromSelection = sequencePanel.getBindingRegionFromSelection();
                        if(bindingRegionFromSelection > 0) {
                            bindingRegionOption.setValue(bindingRegionFromSelection);
                        }
                    }
                });

                primerTmOption = options.addButtonOption("primerCharacteristicsButtonOption", "","Tm Options");
                options.endAlignHorizontally();
                bindingWarningLabel = options.addLabelWithIcon("Characteristics can't be calculated if binding region over 36 bp", StandardIcons.warning.getIcons());
                bindingWarningLabel.setVisible(false);

                bindingRegionOption.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        Integer value = bindingRegionOption.getValue();
                        String sequence = sequencePanel.getSequence();
                        // Any value other than the current sequence length, whether typed or
                        // grabbed, stops the binding region from following the sequence.
                        if(value != sequence.length()) {
                            bindingRegionFollowsSequence.set(false);
                        }
                        // A value above the sequence length is replaced by the length and not
                        // passed to the panel. For example, 25 with a 20-residue sequence becomes
                        // 20.
                        if(value > sequence.length()) {
                            bindingRegionOption.setValue(sequence.length());
                            return;
                        }
                        sequencePanel.setBindingRegion(value);
                        // The warning shows only above 36 bp. For example, 36 hides it and 37
                        // shows it.
                        bindingWarningLabel.setVisible(value > 36);
                    }
                });
                try {
                    // The oligo operation's own options, fetched with no input documents, become
                    // the Tm options. If that fails, the error is reported and the constructor
                    // returns here, skipping the rest of the layout and listeners.
                    oligoOptions = newPrimerOperationOrNull.getOptions(new AnnotatedPluginDocument[0]);
                } catch (DocumentOperationException e1) {
                    ErrorUtilities.a(e1, true);
                    return;
                }
                options.addChildOptions("newOligoOptions", "", "", oligoOptions);
                // The Tm options are embedded as child options and opened through the Tm Options
                // button.
                primerTmOption.addDependentChildOptions(oligoOptions, "Tm Options");
                SimpleListener typeListener;
                // Enables the oligo controls only for Primer or Probe. It sets the operation's
                // primerElseProbeOption to true only for Primer, so Probe and the non-oligo types
                // give false.
                typeOption.addChangeListener(typeListener = new SimpleListener() {
                    public void objectChanged() {
                        Options.OptionValue value = (Options.OptionValue)typeOption.getValue();
                        boolean contains = primerTypeValues.contains(value);
                        primerTmOption.setEnabled(contains);
                        bindingRegionOption.setEnabled(contains);
                        grabSelectionOption.setEnabled(contains);
                        oligoOptions.setValue("primerElseProbeOption", NewSequenceType.Primer.getOptionValue().equals(value));
                    }
                });
                // Runs once now so the oligo controls match the initial selection (Nucleotide,
                // which disables them) before any change event.
                typeListener.objectChanged();
            } else {
                // Later code checks bindingRegionOption for null to tell whether oligo support is
                // present.
                oligoOptions = null;
                bindingRegionOption = null;
            }

            optionsPanel.addSpanningComponent(options.getPanel());
            mainPanel.add(optionsPanel, BorderLayout.SOUTH);

            // True until the user changes the type. While true, every caret update may switch
            // between nucleotide and protein based on the text.
            final AtomicBoolean typeDetectionEnabled = new AtomicBoolean(true);
            // Counts type changes made by auto-detection so the type listener can tell them apart from user changes
            final int[] ignoredTypeChanges = new int[]{0};
            // Fires on every caret move, including each edit, so both the binding length and the
            // guessed type are recomputed as the text changes.
            textArea.addCaretListener(new CaretListener() {
               public void caretUpdate(CaretEvent e) {
                   String sequence = sequencePanel.getSequence();
                   // Sets the binding region to the full length while it is still following, or
                   // clamps it when the text has shrunk below it. For example, binding 20 with the
                   // text cut to 15 becomes 15.
                   if(bindingRegionOption != null && (bindingRegionFollowsSequence.get() || bindingRegionOption.getValue() > sequence.length())) {
                       bindingRegionOption.setValue(sequence.length());
                   }
                   if(typeDetectionEnabled.get()) {
                        SequenceType type = Utils.guessSequenceType(sequence);
                        // Any guess other than NUCLEOTIDE is treated as protein.
                        NewSequenceType type1 = type == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid;
                        if(type1.getOptionValue().equals(typeOption.getValue())) {
                        } else {
                            // The counter is raised before setValue so the type listener below
                            // treats this automatic change as not made by the user.
                            ignoredTypeChanges[0]++;
                            typeOption.setValue(type1.getOptionValue());
                            if(type == SequenceType.AMINO_ACID) {
                                // A guessed protein is forced to linear.
                                circularOption.setValue(false);
                            }
                        }
                    }
               }
            });
            typeOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    // Consumes one pending automatic change and ignores it. Any other change
                    // counts as the user's choice.
                    if(ignoredTypeChanges[0] != 0) {
                        ignoredTypeChanges[0]--;
                        return;
                    }
                    // The user's own choice stops auto-detection for the rest of the dialog. The
                    // circular option is disabled for Primer and Probe.
                    typeDetectionEnabled.set(false);
                    boolean contains = primerTypeValues.contains(typeOption.getValue());
                    circularOption.setEnabled(!contains);
                }
            });

            options.restorePreferences();
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);
            JButton okButton = new JButton("OK");
            okButton.setOpaque(false);
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);
            // Cancel closes the dialog without saving preferences or creating anything.
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dispose();
                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String sequence = sequencePanel.getSequence();
                    StringBuilder builder = new StringBuilder();
                    String invalidCharacters = "";
                    int hasInvalidCharacters = 0;
                    char[] cs = sequence.toCharArray();
                    // The type comes from the combo, so the characters are checked against the
                    // chosen type, not the guessed one.
                    NewSequenceType newSequenceType = NewSequenceType.getNewSequenceType((Options.OptionValue)typeOption.getValue());
                    for (char c : cs) {
                        // Characters with no state in the chosen jebl SequenceType are dropped
                        // from builder. Each distinct one is recorded once in invalidCharacters,
                        // so a character that appears three times is listed once.
                        // hasInvalidCharacters is used only as a 0/1 flag.
                        if (newSequenceType.getType().getState(c) == null) {
                            hasInvalidCharacters = 1;
                            if (!invalidCharacters.contains("" + c)) {
                                invalidCharacters += c;
                            }
                        } else {
                            builder.append(c);
                        }
                    }
                    // Primer and Probe need a non-zero binding region. The check runs before the
                    // invalid-character handling, and the dialog stays open.
                    if(bindingRegionOption != null && bindingRegionOption.getValue() == 0 && (newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe)) {
                        Dialogs.showMessageDialog("Binding region length cannot be 0");
                        return;
                    }
                    if (hasInvalidCharacters != 0) {
                        // When the panel's binding region covers part, but not all, of the
                        // unfiltered text, removing characters would shift where it starts, so
                        // creation is refused. Otherwise the user may confirm the removal or
                        // cancel. Spaces are shown as [space].
                        boolean bindingRegionInvalid = sequencePanel.getBindingRegion() > 0 && sequencePanel.getBindingRegion() < sequence.length();
                        String invalidList = invalidCharacters.replace(" ", "[space]");
                        if(bindingRegionInvalid) {
                            Dialogs.showMessageDialog("<html><b>The following invalid characters must be removed to ensure the binding region is correct:</b><br><br>" + invalidList + "</html>");
                            return;
                        } else if (!Dialogs.showContinueCancelDialog("<html><b>The following invalid characters will be removed:</b><br><br>" + invalidList,
                                "Invalid Characters", NewSequenceDialog.this, Dialogs.DialogIcon.INFORMATION)) {
                            return;
                        }
                    }
                    // Preferences are saved only after validation passes, just before creation
                    // starts.
                    options.savePreferences();
                    ProgressFrame progressFrame = new ProgressFrame("Creating New Sequence", "Creating new sequence...");
                    // The filtered builder is passed, not the raw text. The dialog is disposed
                    // right after start, while the thread keeps using the dialog and the option
                    // objects.
                    Thread thread = new CreateSequenceThread(NewSequenceDialog.this, sequencePanel, nameOption, descriptionOption, oligoOptions, circularOption, organismOption, "Creating new sequence", builder, newSequenceType, progressFrame);
                    thread.start();
                    setVisible(false);
                    dispose();
                }
            });
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // On macOS, OK is placed to the right of Cancel; on other platforms, OK comes first.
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
            // Makes OK the default button, which the Enter binding on the text area relies on.
            getRootPane().setDefaultButton(okButton);

            pack();
            setLocationRelativeTo(getOwner());
            setResizable(false);
        }

        final void createNewSequence(NewSequenceType newSequenceType, StringBuilder trueSequence, String sequenceName,
                                     String desc, Options characteristicsOptionsOrNull, boolean circular, String organism, int bindingRegionLength, ProgressFrame progressFrame) {
            // Only an exactly empty name or description is replaced by the type's defaults.
            // Whitespace-only text is kept.
            if (sequenceName.equals("")) {
                sequenceName = newSequenceType.getShortDescription();
            }

            if (desc.equals("")) {
                desc = newSequenceType.getDefaultLongDescription();
            }

            DefaultSequenceDocument defaultSequenceDocument = newSequenceType.getDefaultSequenceDocument(sequenceName, desc, trueSequence.toString());
            // Circular is applied to every type. For oligos it arrives as false because the option
            // is disabled.
            defaultSequenceDocument.setCircular(circular);

            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(defaultSequenceDocument);
            // A failure to write the history entry is printed, and creation carries on without it.
            try {
                DocumentHistory documentHistory = document.getDocumentHistory();
                DocumentHistoryEntry entry = documentHistory.createDocumentHistoryEntry();
                entry.addField("description", "New Sequence", "entered manually");
                documentHistory.addHistoryEntry(entry, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if(newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe) {
                DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("primerInfo");
                // An empty primerInfo note is attached only if that note type is registered.
                if(noteType != null) {
                    AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
                    documentNotes.setNote(noteType.createDocumentNote());
                    documentNotes.saveNotes();
                }
                if(newPrimerOperationOrNull != null) {
                    final AtomicBoolean cancelRequested = new AtomicBoolean(false);
                    // Skip records that the user asked to stop, so a failure that follows is not
                    // reported as an error dialog.
                    progressFrame.addFeedbackAction("Skip", new SimpleListener() {
                        public void objectChanged() {
                            progressFrame.setMessage("Stopping...");
                            cancelRequested.set(true);
                            progressFrame.cancel();
                        }
                    });

                    try {
                        try {
                            // The binding region is the 3' end: with 30 bases and a binding length
                            // of 20, the interval is 10 to 30, leaving the first 10 bases as the
                            // 5' extension.
                            SequenceSelection.SelectionInterval interval = new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), trueSequence.length()-bindingRegionLength, trueSequence.length());
                            // The operation's first output replaces the document. Progress is not
                            // forwarded to the frame because ProgressListener.EMPTY is passed.
                            document = newPrimerOperationOrNull.performOperation(new AnnotatedPluginDocument[]{document}, ProgressListener.EMPTY, characteristicsOptionsOrNull, new SequenceSelection(new SequenceSelection.SelectionInterval[]{interval})).get(0);
                        } catch (RuntimeDocumentOperationException e1) {
                            // The runtime wrapper's cause is rethrown through throwCause, so the
                            // outer DocumentOperationException handler deals with it.
                            e1.throwCause();
                        }
                        String message = com.nordedex.plugins.primerDesign.a.d.a(document);
                        if(message != null) {
                            new a().a(Arrays.asList(document.getName()), 1, message);
                        }
                        PluginDocument pluginDocument = document.getDocument();
                        // Later steps need a DefaultSequenceDocument, so any other document class
                        // from the operation raises IllegalStateException.
                        if (!(pluginDocument instanceof DefaultSequenceDocument)) {
                            throw new IllegalStateException("DocumentUtilities was supplied a DefaultSequenceDocument but produced an APD " +
                                    "that was " + pluginDocument.getClass().getName());
                        }
                    } catch (DocumentOperationException e1) {
                        // On failure the frame is cancelled and the method returns, so no document
                        // is added. The message dialog is suppressed when the user pressed Skip.
                        if(!cancelRequested.get()) {
                            String primerType = newSequenceType == NewSequenceType.Primer ? "Primer" : "Probe";
                            Dialogs.showMessageDialog(e1.getMessage(), "Failed to Calculate " + primerType + " Characteristics", null, Dialogs.DialogIcon.INFORMATION);
                        }
                        progressFrame.cancel();
                        return;
                    }
                }
            }
            // An empty organism leaves the field unset instead of storing an empty value.
            if(organism.length() > 0) {
                document.setFieldValue(DocumentField.ORGANISM_FIELD, organism);
            }

            // The document is added only after all steps succeed, and the progress frame is then
            // marked complete.
            DocumentUtilities.addGeneratedDocument(document, true);
            progressFrame.setComplete();
        }
    }
}
