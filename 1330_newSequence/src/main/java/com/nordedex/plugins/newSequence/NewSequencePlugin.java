/*
 * Supplies one document action to the host application and defines the dialog that action opens,
 * where residues are typed or pasted and a type, name, description, organism and circularity are
 * chosen. Until the user picks a type by hand, a caret listener re-guesses nucleotide or protein
 * from the text and sets the type combo box; a counter shared with the combo's item listener tells
 * these automatic selections apart from the user's. On OK the text loses its whitespace,
 * characters the chosen alphabet rejects are removed after the user confirms, and a nucleotide,
 * oligo or amino-acid document is built. Primer and probe documents may be annotated by a
 * characteristics generator, and the result goes back to the application as generated documents.
 */
package com.nordedex.plugins.newSequence;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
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
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

public class NewSequencePlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "New Sequence";
    }

    public String getDescription() {
        return "New sequence documents can be made by pasting or typing residues.";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public DocumentAction[] getDocumentActions() {
        // The action keeps a reference to this plugin so it can construct the inner dialog class.
        return new DocumentAction[] { new NewSequenceAction(this) };
    }

    /**
     * Non-static inner class, so it must be created through a plugin instance.
     */
    class NewSequenceDialog extends JDialog {
        public NewSequenceDialog(Frame owner) throws HeadlessException {
            super(owner);
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(false);

            JPanel summaryPanel = new JPanel(new BorderLayout());
            summaryPanel.setBorder(new EmptyBorder(0, 5, 5, 0));

            JLabel summary = new JLabel("Type or paste in sequence:");
            summary.setOpaque(false);

            summaryPanel.add(summary, BorderLayout.CENTER);
            mainPanel.add(summaryPanel, BorderLayout.NORTH);

            // 80 characters per row, so gutter labels step by 80.
            NewSequencePanel seqPanel = new NewSequencePanel(80);
            mainPanel.add(seqPanel, BorderLayout.CENTER);

            final JTextArea sequenceArea = seqPanel.getSequenceTextArea();
            // ancestorAdded fires once the text area is in a displayed hierarchy, the point at
            // which requestFocusInWindow can take effect.
            sequenceArea.addAncestorListener(new AncestorListener() {
                 public void ancestorAdded(AncestorEvent event) {
                    sequenceArea.requestFocusInWindow();
                }
                public void ancestorRemoved(AncestorEvent event) { }
                public void ancestorMoved(AncestorEvent event) { }
            });
            // Enter clicks the root pane's default button, OK, set at the end of this constructor,
            // instead of inserting a newline.
            sequenceArea.registerKeyboardAction(
                     new AbstractAction() {
                        public void actionPerformed(ActionEvent e) { sequenceArea.getRootPane().getDefaultButton().doClick();}
                        },
                            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                            JComponent.WHEN_FOCUSED
                            );
            // Tab moves focus to the next component instead of inserting a tab character.
            sequenceArea.registerKeyboardAction(
                    new AbstractAction() {
                        public void actionPerformed(ActionEvent e) { KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent(); }
                    },
            KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
            JComponent.WHEN_FOCUSED
            );

            OptionsPanel dialogPanel = new OptionsPanel(false, true);

            JTextField nameField = new GTextField(20);
            nameField.setToolTipText("Specify the name for the sequence (a name will be generated if left blank)");
            dialogPanel.addComponentWithLabel("Name:", nameField, false);

            JTextField descriptionField = new GTextField(20);
            descriptionField.setToolTipText("Specify the description for the sequence (a description will be generated if left blank)");
            dialogPanel.addComponentWithLabel("Description:", descriptionField, false);

            JTextField organismField = new GTextField(20);
            organismField.setToolTipText("Specify the organism for the sequence (optional)");
            dialogPanel.addComponentWithLabel("Organism:", organismField, false);

            // Selections are compared with == against these same String objects, so every value
            // put into or selected on the combo must be one of them.
            String NUCLEOTIDE = "Nucleotide";
            String PROTEIN = "Protein";
            String PRIMER = "Primer";
            String PROBE = "Probe";

            final JComboBox typeCombo = new JComboBox(new String[] { NUCLEOTIDE, PROTEIN, PRIMER, PROBE });
            typeCombo.setToolTipText("Specify the type of sequence to create");
            typeCombo.setOpaque(false);
            dialogPanel.addComponentWithLabel("Type:", typeCombo, false);
            mainPanel.add(dialogPanel, BorderLayout.SOUTH);

            // Single-element holders, because the anonymous listeners can only capture effectively
            // final locals; autoDetectType stays true until the user chooses a type.
            final AtomicBoolean autoDetectType = new AtomicBoolean(true);
            // Counts selections made by the caret listener that the item listener must treat as
            // not coming from the user.
            final int[] programmaticChanges = new int[]{0};
            // Caret events fire on every keystroke and caret move, so the guess is redone on the
            // full text each time.
            sequenceArea.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    if(!autoDetectType.get()) {
                        return;
                    }
                    JTextArea textArea = (JTextArea)e.getSource();
                    String text = textArea.getText();
                    String strippedText = text.replaceAll("\\s", "");//need to strip whitespace otherwise sequence type will always be AMINO_ACID
                    // Any guess other than NUCLEOTIDE becomes Protein; Primer and Probe are never
                    // chosen automatically.
                    String selectedType = Utils.guessSequenceType(strippedText) == SequenceType.NUCLEOTIDE ? NUCLEOTIDE : PROTEIN;
                    // The counter is raised before setSelectedItem because the item listener runs
                    // inside that call. Example: Protein guessed while Nucleotide is shown,
                    // counter goes to 1, the SELECTED event lowers it to 0 and returns, and
                    // auto-detection stays on.
                    if(selectedType != typeCombo.getSelectedItem()) {
                        programmaticChanges[0]++;
                        typeCombo.setSelectedItem(selectedType);
                    }
                }
            });

            final JCheckBox circularCheckBox = new GCheckBox("Circular");
            circularCheckBox.setToolTipText("Specify whether the sequence is linear or circular");
            dialogPanel.addComponent(circularCheckBox, false);

            // Only SELECTED events count; a user pick turns auto-detection off for the rest of
            // this dialog.
            typeCombo.addItemListener(new ItemListener() {
                                    public void itemStateChanged(ItemEvent e) {
                                        if(e.getStateChange() == ItemEvent.SELECTED) {
                                            if(programmaticChanges[0] != 0) {
                                                programmaticChanges[0]--;
                                                return;
                                            }
                                            autoDetectType.set(false);
                                            // Circular is disabled for Primer and Probe and
                                            // re-enabled for the other types.
                                            boolean primerOrProbeSelected = typeCombo.getSelectedItem() == PRIMER || typeCombo.getSelectedItem() == PROBE;
                                            circularCheckBox.setEnabled(!primerOrProbeSelected);
                                        }
                                    }
                                }
            );

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.setOpaque(false);

            final JButton okButton = new JButton("OK");
            okButton.setOpaque(false);
            final JButton cancelButton = new JButton("Cancel");
            cancelButton.setOpaque(false);

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Closes without creating any document.
                    setVisible(false);
                    dispose();
                }
            });

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    boolean typeNucleotide = typeCombo.getSelectedItem() == NUCLEOTIDE;
                    boolean typePrimer = typeCombo.getSelectedItem() == PRIMER;
                    boolean typeProbe = typeCombo.getSelectedItem() == PROBE;
                    // Removes every whitespace character, line breaks included, before validation.
                    String seq = sequenceArea.getText().replaceAll("\\s", ""); // should remove all white space
                    StringBuilder cleanedUp = new StringBuilder();

                    String invalidCharacterList = "";
                    boolean invalidContentFound = false;
                    // A character is kept when the alphabet picked by the type selection
                    // recognises it and it is not a dash; otherwise it is dropped and recorded
                    // once in invalidCharacterList, so a bad character seen three times is listed
                    // once.
                    for(char c : seq.toCharArray()) {
                        if(typeNucleotide) {
                            if(Nucleotides.getState(c) == null || c == ' ' || c == '-') {
                                invalidContentFound = true;
                                if(!invalidCharacterList.contains("" + c)) {
                                    invalidCharacterList = invalidCharacterList + c;
                                }
                            } else {
                                cleanedUp.append(c);
                            }
                        } else {
                            if(AminoAcids.getState(c) == null || c == ' ' || c == '-') {
                                invalidContentFound = true;
                                if(!invalidCharacterList.contains("" + c)) {
                                    invalidCharacterList = invalidCharacterList + c;
                                }
                            } else {
                                cleanedUp.append(c);
                            }
                        }
                    }
                    // Cancelling returns with the dialog still open and the text unchanged; OK
                    // goes on with only the kept characters.
                    if(invalidContentFound){
                        if(JOptionPane.showOptionDialog(NewSequenceDialog.this,
                                "The text contains characters which are not valid " + typeCombo.getSelectedItem() + " residues.\n" +
                                "Invalid characters used: " + invalidCharacterList.replace(" ", "[space]") + "\n\n" +
                                "These will be removed from the sequence" , "Invalid residues", JOptionPane.OK_CANCEL_OPTION,
                                JOptionPane.WARNING_MESSAGE, null, null, null) != JOptionPane.OK_OPTION){
                            return;
                        }
                    }
                    // Blank name or description fields get a per-type default; names come from
                    // getUniqueNameForDocument with a type-specific base.
                    String name = nameField.getText(), description = descriptionField.getText();
                    SequenceDocument sequence;
                    if (typeNucleotide) {
                        if(name.equals("")) {
                            name = DocumentUtilities.getUniqueNameForDocument("New nucleotide sequence");
                        }
                        if(description.equals("")) {
                            description = "A new nucleotide sequence entered manually";
                        }
                        sequence = new DefaultNucleotideSequence(name, description, cleanedUp.toString(), new Date());
                    } else if(typePrimer || typeProbe) {
                        if(name.equals("")) {
                            name = DocumentUtilities.getUniqueNameForDocument("Primer");
                        }
                        if(description.equals("")) {
                            description = "A new oligonucleotide entered manually";
                        }
                        sequence = new OligoSequenceDocument(name, description, cleanedUp.toString(), new Date());
                    } else {
                        if(name.equals("")) {
                            name = DocumentUtilities.getUniqueNameForDocument("New protein sequence");
                        }
                        if(description.equals("")) {
                            description = "A new protein sequence entered manually";
                        }
                        sequence = new DefaultAminoAcidSequence(name, description, cleanedUp.toString(), new Date());
                    }

                    // Circularity is applied only while the checkbox is enabled; the cast requires
                    // the created document to be a DefaultSequenceDocument.
                    if(circularCheckBox.isEnabled()) {
                        ((DefaultSequenceDocument)sequence).setCircular(circularCheckBox.isSelected());
                    }
                    List<AnnotatedPluginDocument> generatedDocs = new ArrayList<AnnotatedPluginDocument>();
                    AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequence);
                    // An empty organism field leaves the field unset.
                    if (organismField.getText().length() > 0) {
                        annotatedDocument.setFieldValue(DocumentField.ORGANISM_FIELD, organismField.getText());
                    }
                    if(typePrimer || typeProbe) {
                        // Looked up by identifier; a null result means no such generator is
                        // available, and the document is added unannotated.
                        SequenceAnnotationGenerator generator = PluginUtilities.getSequenceAnnotationGenerator("com.nordedex.plugins.primerDesign.PrimerCharacteristicAnnotationGenerator");

                        if(generator != null) {
                            AnnotatedPluginDocument[] newDoc = new AnnotatedPluginDocument[] {annotatedDocument};
                            try {
                                Options options = generator.getOptions(newDoc, null);
                                // Primer maps to "_LEFT" and Probe to "_INTERNAL_OLIGO"; the
                                // assert is checked only when assertions are enabled.
                                boolean assertionTest = options.setValue("oligoType", typePrimer ? "_LEFT" : "_INTERNAL_OLIGO");
                                assert assertionTest : "couldn't set oligo type";
                                // One list of annotations per input document, so index 0 holds the
                                // only document's.
                                List<List<SequenceAnnotation>> resultsToBeChecked = generator.generateAnnotations(newDoc, null, ProgressListener.EMPTY, options);
                                ((DefaultSequenceDocument)annotatedDocument.getDocument()).setAnnotations(resultsToBeChecked.get(0));
                                annotatedDocument.saveDocument();
                            }
                            catch (DocumentOperationException e1) {
                                // When generation fails, the unannotated document is still added.
                                generatedDocs.add(annotatedDocument);
                            }
                        } else {
                            generatedDocs.add(annotatedDocument);
                        }

                    } else {
                        generatedDocs.add(annotatedDocument);
                    }
                    // Hands the list to the application, then closes the dialog.
                    DocumentUtilities.addGeneratedDocuments(generatedDocs, true);
                    setVisible(false);
                    dispose();
                }
            });
            // Closing from the window frame disposes the dialog, the same as Cancel.
            this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);


            // Cancel comes before OK on Mac; everywhere else OK comes first.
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
            // Also the target of the Enter binding on the sequence area.
            getRootPane().setDefaultButton(okButton);
            // Sizes to preferred size first, so centring on the owner uses the final size;
            // resizing is then turned off.
            pack();
            setLocationRelativeTo(getOwner());
            setResizable(false);
        }
    }
}
