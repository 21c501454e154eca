/*
 * Adds a Geneious plugin that lets the user create a sequence document by typing or pasting
 * residues into a dialog. Two menu actions open the same NewSequenceDialog on the Swing event
 * thread. The dialog wires an options panel (name, description, organism, type, circular and, when
 * the primer-design operation is installed, a binding-region length and Tm options) to the text
 * area through change and caret listeners that share a few mutable flags. On OK the residues are
 * filtered against the chosen type, preferences are saved and a SequenceCreationThread is started.
 * createNewSequence then builds the document, runs the oligo operation for primers and probes, and
 * adds the result.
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
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.primerDesign.PrimerDocumentChecks;
import com.nordedex.plugins.primerDesign.warnings.WarningReporter;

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

/**
 * Plugin entry point: the getters below supply the plugin's display metadata and the supported API
 * range, and getDocumentActions supplies the two ways into the dialog.
 */
public class NewSequencePlugin extends NordedexGeneiousPlugin {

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
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public DocumentAction[] getDocumentActions() {
        // Both actions open an identical NewSequenceDialog; they differ only in menu placement,
        // the second adding a menu-mask+N shortcut and a toolbar name. Neither reads the documents
        // passed to actionPerformed.
        return new DocumentAction[] {new DocumentAction() {
            public GeneiousActionOptions getActionOptions() {
                return new NordedexActionOptions("New Sequence...", "Create a new sequence by pasting or typing the residues in.",
                        OverlayIcons.get(StandardIcons.nucleotide.getIcons(), new Icons[]{StandardIcons.addOverlay.getIcons()}), null,
                    GeneiousActionOptions.MainMenu.Sequence, false, false, null, false, 0.05).setToolbarName("");
            }

            public String getHelp() {
                return null;
            }

            public void actionPerformed(final AnnotatedPluginDocument[] annotatedPluginDocuments) {
                // The dialog is built and shown later on the event dispatch thread rather than
                // inside the action callback.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
                    }
                });
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // An empty signature array means the action declares no required document
                // selection.
                return new DocumentSelectionSignature[0];
            }
        }, new DocumentAction() {
            public GeneiousActionOptions getActionOptions() {
                return new NordedexActionOptions("Sequence...", "Create a new sequence by pasting or typing the residues in", OverlayIcons.get(StandardIcons.nucleotide.getIcons(), new Icons[]{StandardIcons.addOverlay.getIcons()}),
                    null, GeneiousActionOptions.MainMenu.New, false, false, null, false, 0.05).setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK)).setToolbarName("New Sequence");
            }

            public String getHelp() {
                return null;
            }

            public void actionPerformed(final AnnotatedPluginDocument[] annotatedPluginDocuments) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true);
                    }
                });
            }

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }
        }};
    }

    /**
     * Sequence kinds offered in the type combo box. Each constant creates its OptionValue once in
     * the constructor, and the combo box is filled with those same objects, so getNewSequenceType
     * can map a selection back to its constant with equals.
     */
    public enum NewSequenceType {

        Nucleotide(SequenceType.NUCLEOTIDE, "Nucleotide", "New nucleotide sequence", "A new nucleotide sequence entered manually"),
        Primer(SequenceType.NUCLEOTIDE, "Primer", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        Probe(SequenceType.NUCLEOTIDE, "Probe", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        AnimoAcid(SequenceType.AMINO_ACID, "Protein", "New protein sequence", "A new protein sequence entered manually"),
        ;

        private SequenceType type;
        private String name;
        private String shortDescription;
        private String defaultLongDescription;

        /**
         * Built from name and shortDescription, so name doubles as the option's stored value and
         * label.
         */
        private Options.OptionValue optionValue;

        NewSequenceType(SequenceType type, String name, String shortDescription, String defaultLongDescription) {
            this.type = type;
            this.name = name;
            this.shortDescription = shortDescription;
            this.defaultLongDescription = defaultLongDescription;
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
         * Primer and Probe both produce an OligoSequenceDocument; any constant other than
         * Nucleotide, Primer or Probe falls through to an amino-acid document. Every document is
         * stamped with the current time.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String name, String longDescription, String sequenceString) {
            if (this == Nucleotide) {
                return new DefaultNucleotideSequence(name, longDescription, sequenceString, new Date());
            } else if (this == Primer || this == Probe) {
                return new OligoSequenceDocument(name, longDescription, sequenceString, new Date());
            } else {
                return new DefaultAminoAcidSequence(name, longDescription, sequenceString, new Date());
            }
        }

        /**
         * Linear search over all constants; a value that matches none of them throws
         * IllegalStateException rather than returning null.
         */
        public static NewSequenceType getNewSequenceType(Options.OptionValue selectedOptionValue) {
            for (NewSequenceType newSequenceType : values()) {
                if (selectedOptionValue.equals(newSequenceType.getOptionValue())) {
                    return newSequenceType;
                }
            }
            throw new IllegalStateException("Unknown option value: " + selectedOptionValue);
        }

    }

    /**
     * Modal-style dialog holding all the input controls. Most state lives in final locals captured
     * by anonymous listeners, so the order in which listeners are registered in the constructor
     * matters.
     */
    class NewSequenceDialog extends JeblDialog {

        /**
         * Looked up once when the dialog is created; a null result hides every primer/probe
         * control and removes Primer and Probe from the type list.
         */
        DocumentOperation newPrimerOperationOrNull = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");


        /**
         * Builds the layout top to bottom: prompt and warning label, sequence panel, options
         * panel, then the OK/Cancel button row.
         */
        public NewSequenceDialog(Frame owner) throws HeadlessException {
            super(owner);
            JPanel panel = new JPanel(new BorderLayout());
            panel.setOpaque(false);

            JPanel namePanel = new JPanel(new BorderLayout());
            namePanel.setBorder(new EmptyBorder(0, 5, 5, 0));
            JLabel promptLabel = new JLabel("Type or paste in sequence:");
            promptLabel.setOpaque(false);

            // Starts hidden; it is passed to NewSequencePanel, which decides when to show it.
            final JLabel warningLabel = new JLabel("Invalid characters ignored");
            warningLabel.setOpaque(false);
            warningLabel.setIcon(StandardIcons.warning.getIcons().getIcon16());
            warningLabel.setVisible(false);

            namePanel.add(promptLabel, BorderLayout.CENTER);
            namePanel.add(warningLabel, BorderLayout.EAST);
            panel.add(namePanel, BorderLayout.NORTH);
            // The 80 is passed straight to NewSequencePanel's constructor.
            final NewSequencePanel sequencePanel = new NewSequencePanel(80, warningLabel);

            panel.add(sequencePanel, BorderLayout.CENTER);

            final JTextArea sequenceTextArea = sequencePanel.getSequenceTextArea();
            // Requests focus for the text area once it is added to a displayed hierarchy, so the
            // user can type immediately.
            sequenceTextArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    sequenceTextArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent event) {

                }

                public void ancestorMoved(AncestorEvent event) {

                }
            });

            // Enter clicks the root pane's default button, which is set to OK at the end of the
            // constructor, instead of inserting a newline.
            sequenceTextArea.registerKeyboardAction(
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            sequenceTextArea.getRootPane().getDefaultButton().doClick();
                        }
                    },
                    KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    JComponent.WHEN_FOCUSED);

            // Tab moves focus to the next component instead of inserting a tab character into the
            // sequence.
            sequenceTextArea.registerKeyboardAction(
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) {
                            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                        }
                    },
                    KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
                    JComponent.WHEN_FOCUSED);

            OptionsPanel optionsPanel = new OptionsPanel(false, true);
            Options options = new Options(NewSequencePlugin.class);

            Options.StringOption nameOption = options.addStringOption("name", "Name:", "", "Optional");
            Options.StringOption descriptionOption = options.addStringOption("description", "Description:", "", "Optional");
            Options.StringOption organismOption = options.addStringOption("organism", "Organism:", "", "Optional");
            // Name, description and organism are excluded from restored preferences, so each new
            // dialog starts them blank while type, circular and the oligo options can come back
            // from the last save.
            nameOption.setRestorePreferenceApplies(false);
            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            descriptionOption.setRestorePreferenceApplies(false);
            organismOption.setDescription("Specify the organism for the sequence");
            organismOption.setRestorePreferenceApplies(false);

            // typeOptionValues feeds the combo box; oligoTypeOptionValues holds only Primer and
            // Probe and is used to test whether the current selection is an oligo type.
            final List<Options.OptionValue> typeOptionValues = new ArrayList<Options.OptionValue>();
            final List<Options.OptionValue> oligoTypeOptionValues = new ArrayList<Options.OptionValue>();

            typeOptionValues.add(NewSequenceType.Nucleotide.getOptionValue());
            typeOptionValues.add(NewSequenceType.AnimoAcid.getOptionValue());

            final boolean hasPrimerOperation = newPrimerOperationOrNull != null;

            // Primer and Probe are offered only when the oligo operation exists, appended after
            // Nucleotide and Protein, so Nucleotide stays the default at index 0.
            if (hasPrimerOperation) {
                Options.OptionValue optionValue = NewSequenceType.Primer.getOptionValue();
                Options.OptionValue optionValue1 = NewSequenceType.Probe.getOptionValue();
                typeOptionValues.add(optionValue);
                typeOptionValues.add(optionValue1);
                oligoTypeOptionValues.add(optionValue);
                oligoTypeOptionValues.add(optionValue1);

            }
            options.beginAlignHorizontally("Type:", false);
            final Options.ComboBoxOption typeComboOption = options.addComboBoxOption("typeComboOption", "", typeOptionValues, typeOptionValues.get(0));
            typeComboOption.setDescription("Specify the type of sequence to create");
            final Options.BooleanOption circularOption = options.addBooleanOption("circular", "Circular", false);
            // When the checkbox is disabled its value is false, so oligo types are never created
            // circular.
            circularOption.setDisabledValue(false);
            circularOption.setDescription("Specify whether the sequence is linear or circular");
            options.endAlignHorizontally();
            // A one-element array so the anonymous listeners below can read the options object
            // assigned later inside the try block.
            final Options[] newOligoOptions = new Options[1];

            // True while the binding region should track the full sequence length; set to false
            // once the user picks a different length.
            final AtomicBoolean bindingRegionFollowsSequence = new AtomicBoolean(true);

            final Options.IntegerOption bindingRegionOption;
            if (hasPrimerOperation) {
                options.beginAlignHorizontally(null, false);
                // Range 0 to Integer.MAX_VALUE here; the change listener below clamps it to the
                // current sequence length.
                bindingRegionOption = options.addIntegerOption("bindingRegionLength", "Binding Region:", 0, 0, Integer.MAX_VALUE);
                bindingRegionOption.setDescription("Set length of the binding region (green).  Bases not included in the binding region will be included as a 5' extension");
                bindingRegionOption.setDisabledValue(0);
                bindingRegionOption.setUnits("bp");
                bindingRegionOption.setRestorePreferenceApplies(false);

                final Options.ButtonOption grabSelectionOption = options.addButtonOption("grabSelection", "",  "", IconUtilities.getIcons("downwardLeftCornerArrow16.png").getOriginalIcon(), 1);
                grabSelectionOption.setDescription("Set binding region using cursor position in sequence");
                // Copies the binding-region length derived from the cursor in the sequence panel;
                // results of zero or less leave the option unchanged.
                grabSelectionOption.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        int selection = sequencePanel.getBindingRegionFromSelection();
                        if (selection > 0) {
                            bindingRegionOption.setValue(selection);
                        }
                    }
                });
                

                final Options.ButtonOption primerCharacteristicsButton = options.addButtonOption("primerCharacteristicsButtonOption", "", "Tm Options");
                options.endAlignHorizontally();
                final Options.LabelOption characteristicsWarning = options.addLabelWithIcon("Characteristics can't be calculated if binding region over 60 bp", StandardIcons.warning.getIcons());
                characteristicsWarning.setVisible(false);

                // If the new value differs from the sequence length, auto-tracking stops. Example:
                // with an 8-base sequence, entering 5 clears the flag and marks 5 bases in the
                // panel; entering 12 is reset to 8, and that reset fires this listener again with
                // 8. Values over 60 show the characteristics warning.
                bindingRegionOption.addChangeListener(new SimpleListener() {
                    public void objectChanged() {
                        Integer current = bindingRegionOption.getValue();
                        String sequence = sequencePanel.getSequence();
                        if (current != sequence.length()) {
                            bindingRegionFollowsSequence.set(false);
                        }
                        if (current > sequence.length()) {
                            bindingRegionOption.setValue(sequence.length());
                        } else {
                            sequencePanel.setBindingRegion(current);
                            characteristicsWarning.setVisible(current > 60);
                        }
                    }
                });


                // Fetches the oligo operation's own options so they can be embedded as child
                // options and passed back to performOperation later.
                try {
                    newOligoOptions[0] = newPrimerOperationOrNull.getOptions(new AnnotatedPluginDocument[0]);
                } catch (DocumentOperationException e) {
                    ErrorUtilities.handleException(e);
                    return;
                }

                options.addChildOptions("newOligoOptions", "", "", newOligoOptions[0]);

                // The "Tm Options" button shows the embedded oligo options as its dependent child
                // options.
                primerCharacteristicsButton.addDependentChildOptions(newOligoOptions[0], "Tm Options");

                SimpleListener typeListener;
                // Enables the binding-region, grab-selection and Tm controls only for Primer and
                // Probe, and tells the oligo options whether a primer or a probe is being made.
                typeComboOption.addChangeListener(typeListener = new SimpleListener() {
                    public void objectChanged() {
                        Options.OptionValue value = (Options.OptionValue) typeComboOption.getValue();
                        boolean enabled = oligoTypeOptionValues.contains(value);
                        primerCharacteristicsButton.setEnabled(enabled);
                        bindingRegionOption.setEnabled(enabled);
                        grabSelectionOption.setEnabled(enabled);
                        newOligoOptions[0].setValue("primerElseProbeOption", NewSequenceType.Primer.getOptionValue().equals(value));
                    }
                });
                // Called once by hand so the enabled states match the initial selection before any
                // change event fires.
                typeListener.objectChanged();
            } else {
                bindingRegionOption = null;
            }
            optionsPanel.addSpanningComponent(options.getPanel());


            panel.add(optionsPanel, BorderLayout.SOUTH);


            // autoTypeEnabled turns off once the user picks a type themselves. typeChangesPending
            // counts type changes made by the caret listener, so the last type-combo listener can
            // tell them apart from user choices.
            final AtomicBoolean autoTypeEnabled = new AtomicBoolean(true);
            final int[] typeChangesPending = {0};
            sequenceTextArea.addCaretListener(new CaretListener() {
                @Override
                public void caretUpdate(CaretEvent caretEvent) {
                    String sequenceString = sequencePanel.getSequence();
                    // Keeps the binding region equal to the sequence length while tracking, and
                    // clamps it down if the sequence shrank below it. Because the value then
                    // equals the length, the change listener does not clear the tracking flag.
                    if (bindingRegionOption != null && (bindingRegionFollowsSequence.get() || bindingRegionOption.getValue() > sequenceString.length())) {
                        bindingRegionOption.setValue(sequenceString.length());
                    }
                    if (!autoTypeEnabled.get() || sequenceString.length() <= 0) {
                        return;
                    }

                    // Auto-typing only switches between Nucleotide and Protein. A nucleotide guess
                    // leaves Primer or Probe alone, while an amino-acid guess replaces any
                    // non-protein type and also clears Circular.
                    SequenceType sequenceType = Utils.guessSequenceType(sequenceString);
                    if ((sequenceType == SequenceType.AMINO_ACID && !typeComboOption.getValue().equals(NewSequenceType.AnimoAcid.optionValue)) ||
                        (sequenceType == SequenceType.NUCLEOTIDE && typeComboOption.getValue().equals(NewSequenceType.AnimoAcid.optionValue))) {
                        NewSequenceType newSequenceType = sequenceType == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid;
                        // Incremented before setValue so the type-combo listener registered after
                        // restorePreferences treats this change as automatic.
                        typeChangesPending[0]++;
                        typeComboOption.setValue(newSequenceType.getOptionValue());
                        if (sequenceType == SequenceType.AMINO_ACID) {
                            circularOption.setValue(false);
                        }
                    }
                }
            });



            // Registered before restorePreferences so a restored oligo type also disables
            // Circular.
            typeComboOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    boolean disableCircular = oligoTypeOptionValues.contains(typeComboOption.getValue());
                    circularOption.setEnabled(!disableCircular);
                }
            });

            options.restorePreferences();

            // Registered after restorePreferences so restoring a saved type does not count as a
            // user choice. Each automatic change consumes one pending count; any other change
            // permanently disables auto-typing for this dialog.
            typeComboOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    if (typeChangesPending[0] != 0) {
                        typeChangesPending[0]--;
                    } else {
                        autoTypeEnabled.set(false);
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

            // Validates and filters the input, then hands creation to a background thread and
            // closes the dialog.
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String sequenceString = sequencePanel.getSequence();

                    StringBuilder trueSequence = new StringBuilder();
                    String invalidCharacters = "";
                    boolean containsInvalid = false;
                    // Every character the selected type's getState rejects is dropped from
                    // trueSequence and recorded once in invalidCharacters. Example: "AC G" as
                    // Nucleotide, if getState rejects only the space, gives trueSequence "ACG" and
                    // invalidCharacters " ".
                    for (char next : sequenceString.toCharArray()) {
                        if (NewSequenceType.getNewSequenceType((Options.OptionValue) typeComboOption.getValue()).getType().getState(next) == null) {
                            containsInvalid = true;
                            if (!invalidCharacters.contains("" + next)) {
                                invalidCharacters += next;
                            }
                        } else {
                            trueSequence.append(next);
                        }
                    }
                    
                    NewSequenceType newSequenceType = NewSequenceType.getNewSequenceType((Options.OptionValue) typeComboOption.getValue());
                    // A primer or probe needs a binding region of at least one base.
                    if (bindingRegionOption != null &&
                            bindingRegionOption.getValue() == 0 &&
                            (newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe)) {
                        Dialogs.showMessageDialog("Binding region length cannot be 0");
                        return;
                    }
                    
                    if (containsInvalid) {
                        // If a partial binding region is set (greater than 0 and shorter than the
                        // raw input), removing characters would shift it, so creation is blocked
                        // until the user removes them; otherwise the user may confirm their
                        // removal.
                        boolean clash = sequencePanel.getBindingRegion() > 0 && sequencePanel.getBindingRegion() < sequenceString.length();
                        // Spaces are shown as "[space]" so they are visible in the message.
                        invalidCharacters = invalidCharacters.replace(" ", "[space]");
                        if (clash) {
                            Dialogs.showMessageDialog("<html><b>The following invalid characters must be removed to ensure the binding region is correct:</b><br><br>" + invalidCharacters + "</html>");
                            return;
                        }
                        if (!Dialogs.showContinueCancelDialog("<html><b>The following invalid characters will be removed:</b><br><br>" + invalidCharacters, "Invalid Characters", NewSequenceDialog.this, Dialogs.DialogIcon.INFORMATION)) {
                            return;
                        }
                    }
                    // Saved only after validation passes, so cancelled or rejected attempts do not
                    // change the stored defaults.
                    options.savePreferences();
                    final ProgressFrame progress = new ProgressFrame("Creating New Sequence", "Creating new sequence...");
                    // Starts a SequenceCreationThread with the filtered residues, the chosen type
                    // and the progress frame; the dialog closes without waiting for it.
                    new SequenceCreationThread(this, "Creating new sequence", trueSequence, newSequenceType, progress).start();
                    setVisible(false);
                    dispose();
                }
            });

            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // Puts Cancel before OK on macOS and OK before Cancel elsewhere.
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
            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            setTitle("New Sequence");
            getRootPane().setDefaultButton(okButton);
            pack();

            setLocationRelativeTo(getOwner());
            setResizable(false);
        }

        /**
         * Builds the document, adds a history entry, and for Primer or Probe attaches a primer
         * note and runs the oligo operation before adding the result. On an oligo failure,
         * progress is cancelled and nothing is added; otherwise progress is marked complete.
         */
        final void createNewSequence(NewSequenceType newSequenceType, StringBuilder trueSequence, String name, String longDescription, Options newBindingRegionOligoOptions, boolean isCircular, String organism, int bindingRegionLength, ProgressFrame progress) {
            // A blank name or description falls back to the type's text. For example, Nucleotide
            // gets the name "New nucleotide sequence".
            if (name.equals("")) {
                name = newSequenceType.getShortDescription();
            }
            if (longDescription.equals("")) {
                longDescription = newSequenceType.getDefaultLongDescription();
            }

            DefaultSequenceDocument sequence = newSequenceType.getDefaultSequenceDocument(name, longDescription, trueSequence.toString());
            sequence.setCircular(isCircular);

            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
            // A history-write IOException is only printed, so the document is still created
            // without that entry.
            try {
                DocumentHistory dH = annotatedDocument.getDocumentHistory();
                DocumentHistoryEntry newEntry = dH.createDocumentHistoryEntry();
                newEntry.addField("description", "New Sequence", "entered manually");
                dH.addHistoryEntry(newEntry, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            /* Primer or Probe */
            if (newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe) {
                // The primer note is added only if a "primerInfo" note type is registered.
                DocumentNoteType primerNoteType = DocumentNoteUtilities.getNoteType("primerInfo");
                if (primerNoteType != null) {
                    AnnotatedPluginDocument.DocumentNotes documentNotes = annotatedDocument.getDocumentNotes(true);
                    documentNotes.setNote(primerNoteType.createDocumentNote());
                    documentNotes.saveNotes();
                }

                if (newPrimerOperationOrNull != null) {

                    final AtomicBoolean cancelled = new AtomicBoolean(false);
                    // "Skip" marks the run as cancelled and cancels the progress, so a resulting
                    // operation failure is not reported as an error dialog.
                    progress.addFeedbackAction("Skip", new SimpleListener() {
                        public void objectChanged() {
                            progress.setMessage("Stopping...");
                            cancelled.set(true);
                            progress.cancel();
                        }
                    });


                    try {
                        try {
                            // The selection covers the last bindingRegionLength bases. Example: 25
                            // residues with a binding region of 20 gives the interval 5 to 25,
                            // leaving the first 5 bases as the 5' extension.
                            SequenceSelection.SelectionInterval selectionOrNull = new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), trueSequence.length() - bindingRegionLength, trueSequence.length());
                            annotatedDocument = newPrimerOperationOrNull.performOperation(new AnnotatedPluginDocument[]{annotatedDocument}, ProgressListener.EMPTY, newBindingRegionOligoOptions, new SequenceSelection(new SequenceSelection.SelectionInterval[]{selectionOrNull})).get(0);
                        } catch (RuntimeDocumentOperationException e) {
                            // Rethrows the wrapped cause so the operation's failure reaches the
                            // DocumentOperationException handler below.
                            e.throwCause();
                        }
                        
                        // Any problem found by the primer checks is reported as a warning; the
                        // document is still created.
                        String warning = PrimerDocumentChecks.checkDocument(annotatedDocument);
                        if(warning != null) {
                            new WarningReporter().report(Arrays.asList(annotatedDocument.getName()), 1, warning);
                        }
                        
                        // The document returned by the operation must still be a
                        // DefaultSequenceDocument; otherwise an IllegalStateException is thrown,
                        // which the catch below does not handle.
                        PluginDocument document = annotatedDocument.getDocument();
                        if(!(document instanceof DefaultSequenceDocument)) {
                            throw new IllegalStateException("DocumentUtilities was supplied a DefaultSequenceDocument but produced an APD that was " + document.getClass().getName());
                        }
                        
                    } catch (DocumentOperationException e) {
                        if (!cancelled.get()) {
                            String characteristicName = newSequenceType == NewSequenceType.Primer ? "Primer" : "Probe";
                            Dialogs.showMessageDialog(e.getMessage(), "Failed to Calculate " + characteristicName + " Characteristics", null, Dialogs.DialogIcon.INFORMATION);
                        }
                        progress.cancel();
                        return;
                    }
                }
            }

            // The organism field is set only when the user typed something.
            if (organism.length() > 0) {
                annotatedDocument.setFieldValue(DocumentField.ORGANISM_FIELD, organism);
            }

            // The document is added to the user's documents before progress is marked complete.
            DocumentUtilities.addGeneratedDocument(annotatedDocument, true);
            progress.setComplete();
        }
    }
}
