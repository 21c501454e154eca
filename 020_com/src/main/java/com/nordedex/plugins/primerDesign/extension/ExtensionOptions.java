/*
 * Holds the settings for the 5' extension: either typed bases or the recognition site of a chosen
 * restriction enzyme, plus an optional annotation name and type. A listener on the type combo box
 * shows the nested EnzymeOptions and disables the sequence and annotation fields in the enzyme
 * case. A listener on the enzyme combo box copies the selected site into the sequence field.
 * AddExtensionGenerator then calls getExtension for the bases and createAnnotation for the
 * annotation, and verifyOptionsAreValid rejects extensions that are not nucleotides.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

public class ExtensionOptions extends Options {

    /**
     * Shared option values for the two extension types; isEnzymeType compares the current choice
     * with enzymeValue.
     */
    private static OptionValue spacerValue = new OptionValue("addSpacer", "Specify Bases");
    private static OptionValue enzymeValue = new OptionValue("addEnzyme", "Restriction Site");

    private Option typeOption;
    private StringOption sequenceOption;
    private EnzymeOptions enzymeOptions;
    private BooleanOption annotateOption;
    private StringOption annotationNameOption;
    private StringOption annotationTypeOption;

    public ExtensionOptions() {
        super(AddExtensionGenerator.class);
        DocumentSearchCache<EnzymeSetDocument> enzymeSetCache = DocumentSearchCache.getDocumentSearchCacheFor(EnzymeSetDocument.a);

        typeOption = addComboBoxOption("typeOfExt", "Extension Type:", new OptionValue[] {spacerValue, enzymeValue}, spacerValue);
        enzymeOptions = new EnzymeOptions(enzymeSetCache);
        // EnzymeOptions is nested as a child group, and the type listener in init toggles its
        // visibility.
        addChildOptions("enzymeOptions", null, null, enzymeOptions);

        addDivider("");
        sequenceOption = addStringOption("sequence", "Sequence:", "");
        annotateOption = addBooleanOption("annotate", "Annotate Extension", false);
        // The disabled value is true, which matches the type listener disabling this checkbox for
        // restriction-site extensions.
        annotateOption.setDisabledValue(true);
        annotationNameOption = addStringOption("annotationName", "Name:", "");
        annotationTypeOption = addStringOption("annotationType", "Type:", "");
        // The name and type fields are enabled only while the checkbox is ticked.
        annotateOption.addDependent(annotationNameOption, true);
        annotateOption.addDependent(annotationTypeOption, true);
        // init runs last because its listeners touch every field created above.
        init();
    }

    private void init() {
        enzymeOptions.enzymeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateFromEnzyme();
            }
        });
        // Fills the sequence and name from the default enzyme if the type already reads as
        // restriction site.
        if(isEnzymeType()) {
            updateFromEnzyme();
        }
        SimpleListener typeListener = new SimpleListener() {
            public void objectChanged() {
                boolean enzyme = isEnzymeType();
                enzymeOptions.setVisible(enzyme);
                sequenceOption.setEnabled(!enzyme);
                annotateOption.setEnabled(!enzyme);
                annotationTypeOption.setEnabled(!enzyme);

                if(enzyme) {
                    updateFromEnzyme();
                }
                else {
                    // Switching back to typed bases keeps the current text but strips enzyme
                    // markup, so G^AATTC becomes GAATTC.
                    sequenceOption.setValue(getSequence(true));
                }
            }
        };
        this.typeOption.addChangeListener(typeListener);
        // Called once directly so that visibility and enabled states match the starting type
        // before any change happens.
        typeListener.objectChanged();
    }

    private boolean isEnzymeType() {
        return typeOption.getValue().equals(enzymeValue);
    }

    private void updateFromEnzyme() {
        // The sequence is copied as returned; getExtension strips cut markers and positions from
        // it when the type is restriction site.
        sequenceOption.setValue(enzymeOptions.selectedEnzyme().restrictionPattern().recognitionSequence());
        annotationNameOption.setValue(enzymeOptions.selectedEnzyme().getName());
        // This type applies while the type field is disabled, which the type listener does for
        // restriction sites.
        annotationTypeOption.setDisabledValue("restriction site");
    }

    public String getExtension() {
        // Markup is stripped only for restriction sites; typed bases are returned exactly as
        // entered.
        return getSequence(isEnzymeType());
    }

    private String getSequence(boolean stripMarkup) {
        String sequence = (String)sequenceOption.getValue();
        if(stripMarkup) {
            sequence = stripMarkup(sequence);
        }
        return sequence;
    }

    // Removes cut markers ("^") and cut positions such as "(8/13)" from a recognition pattern
    private static String  stripMarkup(String sequence) {
        return sequence.replace("^", "").replaceAll("\\(\\d+/*\\d*\\)", "");
    }

    @Override
    public String verifyOptionsAreValid() {
        // Checks the stripped extension; a non-null result describes the invalid residues and is
        // appended to the message.
        String invalid = SequenceUtilities.containsInvalidResidues(getExtension(), SequenceType.NUCLEOTIDE, false, false);
        if(invalid != null) {
            return "Extension must be a valid nucleotide sequence. " + invalid;
        }
        return null;
    }

    private static boolean isPalindrome(String sequence) {
        // True when the sequence equals its own reverse complement, as AATT does.
        return sequence.equals(SequenceUtilities.reverseComplement(sequence).toString());
    }

    public SequenceAnnotation createAnnotation(boolean toLeft, int sequenceLength) {
        // Returns null when annotation is switched off, so the generator adds nothing.
        if((Boolean)annotateOption.getValue()) {
            SequenceAnnotationInterval interval;
            if(toLeft) {
                // Appended case, e.g. a 20-base oligo with 6 extension bases: maxRange is 26 and
                // the interval is given from 26 down to 21, the last six residues.
                int maxRange = sequenceLength + getExtension().length();
                interval = new SequenceAnnotationInterval(maxRange, maxRange - getExtension().length() + 1);
            }
            else {
                // For a prepended extension the interval covers residues 1 through the extension
                // length.
                interval = new SequenceAnnotationInterval(1, getExtension().length());
            }
            SequenceAnnotation annotation = new SequenceAnnotation((String)annotationNameOption.getValue(), (String)annotationTypeOption.getValue());
            if(isEnzymeType()) {
                // The string from the enzyme's f() is tested for being a palindrome after markup
                // is stripped, and is stored unchanged as the qualifier.
                String pattern = enzymeOptions.selectedEnzyme().f();
                if(isPalindrome(stripMarkup(pattern))) {
                    // A palindromic site reads the same on both strands, so the interval keeps its
                    // bounds but gets Direction.none.
                    interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), SequenceAnnotationInterval.Direction.none);
                }
                annotation.addQualifier("Recognition pattern", pattern);
            }
            annotation.addInterval(interval);
            return annotation;
        }
        return null;
    }
}
