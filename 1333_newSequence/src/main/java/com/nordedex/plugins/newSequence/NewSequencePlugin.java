/*
 * Adds two menu actions that open a dialog where residues are typed or pasted, then builds a
 * sequence document from them. The dialog assembles an options form (name, description, organism,
 * type, circular flag) and, when the oligo operation is available, binding-region and Tm controls.
 * Listeners on the text caret and the type combo keep the binding length, the detected type and
 * the enabled controls in step as the user edits. On OK the input is checked on the event thread,
 * then a background thread builds the document, optionally runs the oligo operation over it, and
 * adds the result.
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
import com.nordedex.plugins.primerDesign.N;
import com.nordedex.plugins.primerDesign.a.a;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblDialog;
import org.virion.jam.util.SimpleListener;

/**
 * A plugin that allows the creation of new sequences by
 * entering sequences in a text box.
 */
@SuppressWarnings({"FieldCanBeLocal"})
public class NewSequencePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "New Sequence";
    }

    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    // The accepted API range is given two ways: the maximum as an int and the minimum as a dotted
    // string.
    public int getMaximumApiVersion(){
        return 4;
    }
    public String getMinimumApiVersion(){
        return "4.202522";
    }

    // Both actions open the same dialog and ignore the passed documents. The first sits under the
    // Sequence main menu and is not searchable. The second sits under New and the toolbar Add
    // popup, carries the menu-mask+N shortcut, and is the one that supplies the search name.
    @Override
    public DocumentAction[] getDocumentActions() {
        final String name = "New Sequence...";
        final String description = "Create a new sequence by pasting or typing the residues in.";
        final Icons icon = StandardIcons.nucleotideAdd.getIcons();
        return new DocumentAction[]{
                new DocumentAction() {
                    @Override
                    public GeneiousActionOptions getActionOptions() {
                        return new GeneiousActionOptions(name, description, icon).setMainMenuLocation(
                                GeneiousActionOptions.MainMenu.Sequence, 0.05).setToolbarName("").setSearchable(false);
                    }

                    @Override
                    public String getHelp() {
                        // No help text is offered for this action.
                        return null;
                    }

                    // The dialog is built and shown later on the Swing event thread, so this
                    // method returns at once.
                    @Override
                    public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        //Ensure we don't block the calling code
                        SwingUtilities.invokeLater(() -> new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true));
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        // An empty signature array is returned, and the documents passed to
                        // actionPerformed are never read.
                        return new DocumentSelectionSignature[0];
                    }
                },
                new DocumentAction() {
                    @Override
                    public GeneiousActionOptions getActionOptions() {
                        // The label here is "Sequence..." because it appears under the New menu;
                        // the toolbar popup and search use the fuller name.
                        return new GeneiousActionOptions("Sequence...", description, icon)
                                .setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_N, GuiUtilities.MENU_MASK))
                                .setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.New, GeneiousActionOptions.MainMenu.ToolBar_Add), 0.05)
                                .setToolbarPopupPosition(0.1)
                                .setToolbarPopupName(name).setSearchName(name);
                    }

                    @Override
                    public String getHelp() {
                        return null;
                    }

                    @Override
                    public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
                        //Creating a new sequence should not block the calling code
                        SwingUtilities.invokeLater(() -> new NewSequenceDialog(GuiUtilities.getMainFrame()).setVisible(true));
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[0];
                    }
                }
        };
    }

    /**
     * An enum for the different types of sequences that can be created.
     *
     */
    public enum NewSequenceType {
        /**
         * Primer and Probe share a short description, so an unnamed primer and an unnamed probe
         * get the same default name; they differ only in name and option value.
         */
        Nucleotide(SequenceType.NUCLEOTIDE, "Nucleotide", "New nucleotide sequence", "A new nucleotide sequence entered manually"),
        Primer(SequenceType.NUCLEOTIDE, "Primer", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        Probe(SequenceType.NUCLEOTIDE, "Probe", "A new oligonucleotide entered manually", "A new oligonucleotide entered manually"),
        /**
         * The constant is AnimoAcid, but the label the user sees is "Protein".
         */
        AnimoAcid(SequenceType.AMINO_ACID, "Protein", "New protein sequence", "A new protein sequence entered manually");

        private final SequenceType type;
        private final String name;
        private final String shortDescription;
        private final String defaultLongDescription;
        /**
         * Built once per constant in the constructor and handed out unchanged, so the combo box
         * entries and getNewSequenceType compare against the same four values.
         */
        private final Options.OptionValue optionValue;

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
         * Each call stamps the document with the current time. Primer and Probe both give an oligo
         * document, Nucleotide a nucleotide one, and every other constant falls through to an
         * amino acid document.
         */
        public DefaultSequenceDocument getDefaultSequenceDocument(String name, String description, String trueSequence) {
            if (this == Nucleotide) {
                return new DefaultNucleotideSequence(name, description, trueSequence, new Date());
            } else if (this == Primer || this == Probe) {
                return new OligoSequenceDocument(name, description, trueSequence, new Date());
            } else {
                return new DefaultAminoAcidSequence(name, description, trueSequence, new Date());
            }
        }

        /**
         * Scans the four constants and returns the one whose option value equals the selection. A
         * value built elsewhere with no match throws instead of returning null.
         */
        public static NewSequenceType getNewSequenceType(Options.OptionValue selectedOptionValue) {
            for (NewSequenceType type : values()) {
                if (selectedOptionValue.equals(type.getOptionValue())) {
                    return type;
                }
            }
            throw new IllegalStateException("Unknown option value: " + selectedOptionValue);
        }
    }

    // Modal-style entry form whose constructor wires every listener. Its only later work is
    // createNewSequence, which runs on a background thread started by the OK button.
    private class NewSequenceDialog extends JeblDialog {
        /**
         * The code treats null as the oligo operation being absent. In that case Primer and Probe
         * are never offered, the binding-region and Tm controls are not built, and
         * createNewSequence skips the oligo step.
         */
        DocumentOperation newPrimerOperationOrNull = PluginUtilities.getDocumentOperation("com.nordedex.plugins.primerDesign.NewOligoOperation");

        public NewSequenceDialog(Frame parent) throws HeadlessException {
            super(parent);

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(false);

            //-------------------- Sequence panel - label and the sequence field
            JPanel sequencePanelHolder = new JPanel(new BorderLayout());
            sequencePanelHolder.setBorder(new EmptyBorder(0, 5, 5, 0));
            final JLabel label = new JLabel("Type or paste in sequence:");
            label.setOpaque(false);
            // Starts hidden and is handed to the sequence panel at construction; nothing else in
            // this class changes its visibility.
            final JLabel warningImage = new JLabel("Invalid characters ignored");
            warningImage.setOpaque(false);
            warningImage.setIcon(StandardIcons.warning.getIcons().getIcon16());
            warningImage.setVisible(false);

            sequencePanelHolder.add(label, BorderLayout.CENTER);
            sequencePanelHolder.add(warningImage, BorderLayout.EAST);

            mainPanel.add(sequencePanelHolder, BorderLayout.NORTH);

            final NewSequencePanel newSequencePanel = new NewSequencePanel(80, warningImage);
            mainPanel.add(newSequencePanel, BorderLayout.CENTER);

            final JTextArea sequenceTextArea = newSequencePanel.getSequenceTextArea();
            // Focus is requested once the text area joins a displayed hierarchy, so the caret is
            // in the sequence box when the dialog opens.
            sequenceTextArea.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent event) {
                    sequenceTextArea.requestFocusInWindow();
                }

                public void ancestorRemoved(AncestorEvent event) {
                }

                public void ancestorMoved(AncestorEvent event) {
                }
            });

            // Enter presses the default button; tab moves focus to the next field.
            sequenceTextArea.registerKeyboardAction(new AbstractAction() {
                // Pressing Enter clicks the root pane's default button, which is set to OK at the
                // end of the constructor. Enter therefore submits the dialog instead of inserting
                // a newline.
                public void actionPerformed(ActionEvent e) {
                    sequenceTextArea.getRootPane().getDefaultButton().doClick();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
            // Tab moves focus to the next component instead of inserting a tab character into the
            // sequence.
            sequenceTextArea.registerKeyboardAction(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), JComponent.WHEN_FOCUSED);
            //---------------------- Options
            OptionsPanel bottomPanel = new OptionsPanel(false, true);

            // Keyed by the plugin class so that restorePreferences and savePreferences below read
            // and write the same stored values.
            final Options options = new Options(NewSequencePlugin.class);
            final Options.StringOption nameOption = options.addStringOption("name", "Name:", "", "Optional");
            final Options.StringOption descriptionOption = options.addStringOption("description", "Description:", "", "Optional");
            final Options.StringOption organismOption = options.addStringOption("organism", "Organism:", "", "Optional");
            // Name, description and organism are excluded from restored preferences, so each new
            // dialog starts with these fields blank.
            nameOption.setRestorePreferenceApplies(false);
            nameOption.setDescription("Specify the name for the sequence (a name will be generated if left blank)");
            descriptionOption.setDescription("Specify the description for the sequence (a description will be generated if left blank)");
            descriptionOption.setRestorePreferenceApplies(false);
            organismOption.setDescription("Specify the organism for the sequence");
            organismOption.setRestorePreferenceApplies(false);

            // The first list feeds the combo box. The second is used only as a membership test for
            // "is an oligo type", and stays empty when the oligo operation is absent.
            List<Options.OptionValue> allSequenceTypeOptions = new ArrayList<Options.OptionValue>();
            List<Options.OptionValue> primerSequenceTypeOptions = new ArrayList<Options.OptionValue>();
            allSequenceTypeOptions.add(NewSequenceType.Nucleotide.getOptionValue());
            allSequenceTypeOptions.add(NewSequenceType.AnimoAcid.getOptionValue());
            boolean primerDesignPresent = newPrimerOperationOrNull != null;
            if (primerDesignPresent) {
                Options.OptionValue primer = NewSequenceType.Primer.getOptionValue();
                Options.OptionValue probe = NewSequenceType.Probe.getOptionValue();
                allSequenceTypeOptions.add(primer);
                allSequenceTypeOptions.add(probe);
                primerSequenceTypeOptions.add(primer);
                primerSequenceTypeOptions.add(probe);
            }
            options.beginAlignHorizontally("Type:", false);
            final Options.ComboBoxOption typeComboOption = options.addComboBoxOption("typeComboOption", "",
                    allSequenceTypeOptions,
                    allSequenceTypeOptions.get(0));
            typeComboOption.setDescription("Specify the type of sequence to create");
            final Options.BooleanOption circularOption = options.addBooleanOption("circular", "Circular", false);
            // While circular is disabled (for Primer and Probe), it reads as false, so oligos are
            // never created circular.
            circularOption.setDisabledValue(false);
            circularOption.setDescription("Specify whether the sequence is linear or circular");
            options.endAlignHorizontally();
            // True until the binding length has been set to anything other than the current
            // sequence length. While it holds, the caret listener keeps the binding region equal
            // to the whole sequence.
            AtomicBoolean noSequenceChanges = new AtomicBoolean(true);
            Options primerOptionsOrBuddy = null;
            final Options.IntegerOption bindingRegionOptionOrNull;
            if (primerDesignPresent) { // primer options
                options.beginAlignHorizontally(null, false);

                //binding region
                bindingRegionOptionOrNull = options.addIntegerOption("bindingRegionLength", "Binding Region:", 0, 0, Integer.MAX_VALUE);
                bindingRegionOptionOrNull.setDescription("Set length of the binding region (green).  Bases not included in the binding region will be included as a 5' extension");
                bindingRegionOptionOrNull.setDisabledValue(0);
                bindingRegionOptionOrNull.setUnits("bp");
                bindingRegionOptionOrNull.setRestorePreferenceApplies(false);

                //grab sequence button
                Options.ButtonOption grabSelectionOption = options.addButtonOption("grabSelection", "", "", IconUtilities.getIcons("downwardLeftCornerArrow16.png").getOriginalIcon(), 1);
                grabSelectionOption.setDescription("Set binding region using cursor position in sequence");
                grabSelectionOption.addActionListener(e -> {
                    // Only a positive result is applied; zero or a negative value leaves the
                    // current binding length untouched.
                    int selectionSize = newSequencePanel.getBindingRegionFromSelection();
                    if (selectionSize > 0) {
                        bindingRegionOptionOrNull.setValue(selectionSize);
                    }
                });

                //primer characteristic button
                final Options.ButtonOption primerCharacteristicsOption = options.addButtonOption("primerCharacteristicsButtonOption", "", "Tm Options");

                options.endAlignHorizontally();
                final Options.LabelOption characteristicsWarningLabel = options.addLabelWithIcon("Characteristics can't be calculated if binding region over 60 bp", StandardIcons.warning.getIcons());
                characteristicsWarningLabel.setVisible(false);
                // Example: with a 20-base sequence, entering 25 resets the value to 20 and returns
                // before the panel is updated. Entering 12 clears noSequenceChanges, marks 12
                // bases in the panel, and keeps the over-60 warning hidden.
                bindingRegionOptionOrNull.addChangeListener(() -> {
                    Integer length = (Integer) bindingRegionOptionOrNull.getValue();
                    String sequence = newSequencePanel.getSequence();
                    if (length != sequence.length()) {
                        noSequenceChanges.set(false);
                    }
                    if (length > sequence.length()) {
                        bindingRegionOptionOrNull.setValue(sequence.length());
                        return;
                    }
                    newSequencePanel.setBindingRegion(length);
                    characteristicsWarningLabel.setVisible(length > 60);
                });

                try {
                    // The oligo operation's own options are fetched with no documents. If that
                    // throws, the constructor returns at once, and the remaining form, buttons and
                    // layout are not added.
                    primerOptionsOrBuddy = newPrimerOperationOrNull.getOptions(new AnnotatedPluginDocument[]{});
                } catch (DocumentOperationException e) {
                    ErrorUtilities.g(e);
                    return;
                }
                // The oligo options are embedded as a child of this form and are also shown as
                // dependents of the Tm Options button.
                options.addChildOptions("newOligoOptions", "", "", primerOptionsOrBuddy);
                primerCharacteristicsOption.addDependentChildOptions(primerOptionsOrBuddy, "Tm Options");

                final Options finalPrimerOptions = primerOptionsOrBuddy;

                // For any oligo type this enables the Tm button, the binding length and the grab
                // button, and disables them for the others. It also sets primerElseProbeOption to
                // true only for Primer, so Probe sets it false.
                final SimpleListener updateAvailableOptionsListener = () -> {
                    Options.OptionValue selectedType = (Options.OptionValue) typeComboOption.getValue();
                    final boolean isOligoSequence = primerSequenceTypeOptions.contains(selectedType);

                    primerCharacteristicsOption.setEnabled(isOligoSequence);
                    bindingRegionOptionOrNull.setEnabled(isOligoSequence);
                    grabSelectionOption.setEnabled(isOligoSequence);

                    finalPrimerOptions.setValue("primerElseProbeOption", NewSequenceType.Primer.getOptionValue().equals(selectedType));
                };
                typeComboOption.addChangeListener(updateAvailableOptionsListener);
                // Run once right away so the controls match the initial Nucleotide selection
                // before any user change.
                updateAvailableOptionsListener.objectChanged();
            } else {
                bindingRegionOptionOrNull = null;
            }

            bottomPanel.addSpanningComponent(options.getPanel());

            mainPanel.add(bottomPanel, BorderLayout.SOUTH);

            // Distinguishes type changes made by auto-detection from user changes. The caret
            // listener bumps the counter before each setValue it makes. The listener added after
            // restorePreferences spends one count per such change, and any change with no count
            // pending turns auto-detection off for good. A one-element array is used because
            // lambdas can only capture effectively final variables.
            final AtomicBoolean autoDetectChangesType = new AtomicBoolean(true);
            final int[] pendingTypeChanges = new int[]{0};
            final Options finalPrimerOptions = primerOptionsOrBuddy;
            final Options.IntegerOption finalBindingLengthOption = bindingRegionOptionOrNull;
            // Runs on every caret move, including each typed or pasted edit.
            sequenceTextArea.addCaretListener(e -> {
                String seq = newSequencePanel.getSequence();
                // Example: while noSequenceChanges holds, typing 30 bases sets the binding length
                // to 30. After the user sets 18, more typing leaves it at 18, but deleting down to
                // 15 bases clamps it to 15.
                if (finalBindingLengthOption != null && (noSequenceChanges.get() || (Integer) finalBindingLengthOption.getValue() > seq.length())) {
                    finalBindingLengthOption.setValue(seq.length());
                }
                if (autoDetectChangesType.get() && seq.length() > 0) {
                    SequenceType guessedType = Utils.guessSequenceType(seq);
                    // A switch happens only when the guess crosses the nucleotide/protein line. A
                    // nucleotide guess while Primer or Probe is selected changes nothing, whereas
                    // a protein guess moves the combo to Protein.
                    if ((
                            guessedType == SequenceType.AMINO_ACID && !((Options.OptionValue) typeComboOption.getValue()).equals(NewSequenceType.AnimoAcid.optionValue)) ||
                            (guessedType == SequenceType.NUCLEOTIDE && ((Options.OptionValue) typeComboOption.getValue()).equals(NewSequenceType.AnimoAcid.optionValue))) {
                        NewSequenceType type = guessedType == SequenceType.NUCLEOTIDE ? NewSequenceType.Nucleotide : NewSequenceType.AnimoAcid;
                        pendingTypeChanges[0]++;
                        typeComboOption.setValue(type.getOptionValue());
                        if (guessedType == SequenceType.AMINO_ACID) {
                            // A sequence detected as protein is forced back to linear.
                            circularOption.setValue(false);
                        }
                    }
                }
            });

            // Circular is disabled for Primer and Probe and enabled for the other two types.
            typeComboOption.addChangeListener(() -> circularOption.setEnabled(!primerSequenceTypeOptions.contains(typeComboOption.getValue())));

            // Preferences are restored before the auto-detect listener below is attached, so a
            // restored type does not count as a user choice.
            options.restorePreferences();

            typeComboOption.addChangeListener(() -> {
                if (pendingTypeChanges[0] != 0) {
                    pendingTypeChanges[0]--;
                    return;
                }
                autoDetectChangesType.set(false);
            });

            //------------------- Button panel (cancel/okay)
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);
            final JButton createButton = new JButton("OK");
            createButton.setOpaque(false);
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);

            // Closes without creating anything; typed values are not saved to preferences.
            cancelButton.addActionListener(e -> {
                setVisible(false);
                dispose();
            });

            createButton.addActionListener(e -> {
                String sequence = newSequencePanel.getSequence();
                final StringBuilder validChars = new StringBuilder();
                final StringBuilder invalidChars = new StringBuilder();
                boolean hasInvalidChars = false;
                char[] charArray = sequence.toCharArray();
                // The type chosen in the combo decides which characters are valid. Each character
                // that has no state for that type is recorded once in invalidChars, and every
                // valid one is kept in order in validChars.
                NewSequenceType sequenceType = NewSequenceType.getNewSequenceType((Options.OptionValue) typeComboOption.getValue());
                for (char c : charArray) {
                    if (sequenceType.getType().getState(c) == null) {
                        hasInvalidChars = true;
                        if (!invalidChars.toString().contains(String.valueOf(c))) {
                            invalidChars.append(c);
                        }
                    } else {
                        validChars.append(c);
                    }
                }

                // A zero binding length blocks only Primer and Probe; Nucleotide and Protein
                // ignore the option.
                if (finalBindingLengthOption != null && (Integer) finalBindingLengthOption.getValue() == 0) {
                    if (sequenceType == NewSequenceType.Primer || sequenceType == NewSequenceType.Probe) {
                        Dialogs.showMessageDialog("Binding region length cannot be 0");
                        return;
                    }
                }

                if (hasInvalidChars) {
                    // A binding region strictly between 0 and the raw length would shift if
                    // characters were removed, so the user must fix the text instead. Example: 21
                    // raw characters with one space and a binding length of 12 is refused, while a
                    // binding length of 21 goes on to the continue/cancel prompt.
                    boolean invalidBindingRegion = newSequencePanel.getBindingRegion() > 0 && newSequencePanel.getBindingRegion() < sequence.length();
                    // Spaces are spelled out as [space] because a bare space would be invisible in
                    // the message.
                    StringBuilder pretty = new StringBuilder(invalidChars.toString().replace(" ", "[space]"));
                    if (invalidBindingRegion) {
                        Dialogs.showMessageDialog("<html><b>The following invalid characters must be removed to ensure the binding region is correct:</b><br><br>"
                                + pretty + "</html>");
                        return;
                    }
                    boolean okay = Dialogs.showContinueCancelDialog("<html><b>The following invalid characters will be removed:</b><br><br>"
                            + pretty, "Invalid Characters", NewSequenceDialog.this, Dialogs.DialogIcon.INFORMATION);
                    if (!okay) {
                        return;
                    }
                }

                // Preferences are saved only once every check has passed and the user has agreed
                // to continue.
                options.savePreferences();

                // The progress frame is created here; the work runs on a new thread. The dialog
                // closes right after starting it, without waiting for the result.
                final ProgressFrame frame = new ProgressFrame("Creating New Sequence", "Creating new sequence...");
                new Thread("Creating new sequence") {
                    public void run() {
                        int bindingRegionLength = newSequencePanel.getBindingRegion();
                        // A binding length below 1 or longer than the cleaned sequence means the
                        // whole sequence. Example: 20 raw characters with 2 removed and a binding
                        // length of 20 become 18.
                        if (bindingRegionLength < 1 || bindingRegionLength > validChars.length()) {
                            bindingRegionLength = validChars.length();
                        }
                        // finalPrimerOptions is null when the oligo operation is absent; in that
                        // case createNewSequence skips the oligo step.
                        createNewSequence(sequenceType, validChars, nameOption.getValue(),
                                descriptionOption.getValue(), finalPrimerOptions, circularOption.getValue(),
                                organismOption.getValue(), bindingRegionLength, frame);
                    }
                }.start();

                setVisible(false);
                dispose();
            });

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // On macOS Cancel is placed before OK; elsewhere OK comes first.
            if (SystemUtilities.isMac()) {
                buttonPanel.add(cancelButton);
                buttonPanel.add(createButton);
            } else {
                buttonPanel.add(createButton);
                buttonPanel.add(cancelButton);
            }

            //-------------- And, finally, lay it all out
            getContentPane().setLayout(new BorderLayout());
            mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
            getContentPane().add(mainPanel, BorderLayout.CENTER);
            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            setTitle("New Sequence");
            // Making OK the default button is what both the Enter key binding on the text area and
            // the dialog's Enter key rely on.
            getRootPane().setDefaultButton(createButton);
            pack();
            setLocationRelativeTo(getOwner());
            setResizable(false);
        }

        //todo: this is over cognitively loaded
        private void createNewSequence(NewSequenceType newSequenceType, StringBuilder trueSequence, String nameFieldValue,
                                       String descriptionFieldValue, Options characteristicsOptionsOrNull,
                                       boolean circular, String organism, int bindingRegionLength, ProgressFrame pf) {
            // Runs on the background thread. Blank name and description fields are replaced by the
            // type's defaults, so an unnamed Primer is called "A new oligonucleotide entered
            // manually".
            if (nameFieldValue.equals("")) {
                nameFieldValue = newSequenceType.getShortDescription();
            }
            if (descriptionFieldValue.equals("")) {
                descriptionFieldValue = newSequenceType.getDefaultLongDescription();
            }
            DefaultSequenceDocument sequence = newSequenceType.getDefaultSequenceDocument(nameFieldValue, descriptionFieldValue, trueSequence.toString());

            // For Primer and Probe circular is always false here, because the disabled circular
            // option reads false.
            sequence.setCircular(circular);
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);

            try {
                // A history entry marks the document as entered manually. An IOException is
                // printed and creation continues without the entry.
                DocumentHistory history = annotatedDocument.getDocumentHistory();
                DocumentHistoryEntry entry = history.createDocumentHistoryEntry();
                //todo: a much better description here
                entry.addField("description", "New Sequence", "entered manually");
                history.addHistoryEntry(entry, true);
            } catch (IOException e) {
                e.printStackTrace();  //todo: handle this
            }
            if ((newSequenceType == NewSequenceType.Primer || newSequenceType == NewSequenceType.Probe)) {
                // The primerInfo note is attached only if that note type is registered; otherwise
                // the document gets no such note.
                DocumentNoteType type = DocumentNoteUtilities.getNoteType("primerInfo");
                if (type != null) {
                    AnnotatedPluginDocument.DocumentNotes notes = annotatedDocument.getDocumentNotes(true);
                    notes.setNote(type.createDocumentNote());
                    notes.saveNotes();
                }
                if (newPrimerOperationOrNull != null) {
                    AtomicBoolean userCancelled = new AtomicBoolean(false);
                    // Skip records that the user stopped the work, so the failure dialog below is
                    // suppressed.
                    pf.addFeedbackAction("Skip", () -> {
                        pf.setMessage("Stopping...");
                        userCancelled.set(true);
                        pf.cancel();
                    });
                    try {
                        try {
                            // The interval covers the last bindingRegionLength bases. Example: 25
                            // bases with a binding length of 18 select 7 to 25, leaving the first
                            // 7 bases outside the binding region.
                            SequenceSelection.SelectionInterval selectionInterval = new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(0, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence), trueSequence.length()-bindingRegionLength, trueSequence.length());
                            // The operation's first result replaces the document built above; only
                            // that result is tagged, checked and added from here on.
                            annotatedDocument = (AnnotatedPluginDocument) newPrimerOperationOrNull.performOperation(new AnnotatedPluginDocument[]{annotatedDocument}, ProgressListener.EMPTY, characteristicsOptionsOrNull, new SequenceSelection(new SequenceSelection.SelectionInterval[]{selectionInterval})).get(0);
                        } catch (RuntimeDocumentOperationException e) {
                            // The runtime wrapper is passed to throwCause; a resulting
                            // DocumentOperationException is handled by the outer catch.
                            e.throwCause();
                        }
                        String html = N.a(annotatedDocument);
                        if (html != null) {
                            new a().a(List.of(annotatedDocument.getName()), 1, html);
                        }
                        PluginDocument calculatedDoc = annotatedDocument.getDocument();
                        // The returned document must still be a sequence document; any other class
                        // stops the thread with an IllegalStateException.
                        if (!(calculatedDoc instanceof DefaultSequenceDocument)) {
                            throw new IllegalStateException("DocumentUtilities was supplied a DefaultSequenceDocument but produced an APD that was " + calculatedDoc.getClass().getName());
                        }
                    } catch (DocumentOperationException e) {
                        // On failure the progress frame is cancelled and no document is added. The
                        // message dialog appears only if the user did not press Skip.
                        if (!userCancelled.get()) {
                            String type1 = newSequenceType == NewSequenceType.Primer ? "Primer" : "Probe";
                            Dialogs.showMessageDialog(e.getMessage(), "Failed to Calculate " + type1 + " Characteristics", null, Dialogs.DialogIcon.INFORMATION);
                        }
                        pf.cancel();
                        return;
                    }
                }
            }
            // An empty organism field leaves the organism field of the document unset.
            if (organism.length() > 0) {
                annotatedDocument.setFieldValue(DocumentField.ORGANISM_FIELD, organism);
            }
            // Only this step adds the document, so any earlier return means nothing is created;
            // the progress frame is then marked complete.
            DocumentUtilities.addGeneratedDocument(annotatedDocument, true);
            pf.setComplete();
        }
    }
}
