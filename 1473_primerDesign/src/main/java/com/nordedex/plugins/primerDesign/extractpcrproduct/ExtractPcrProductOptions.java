/*
 * Builds the dialog for PCR product extraction: a radio choice between one product and all
 * products. In one-product mode it adds forward and reverse primer combo boxes and a label that
 * shows the product length or the pair's error as the selection changes. Extract-one needs exactly
 * one sequence that has primers in both directions. Extract-all needs pairs spread over several
 * sequences, or more than one pair on one sequence. When neither holds, the constructor throws.
 * The combo box values are list positions stored as strings, which the index getters parse for
 * PrimerPairExtractor.createPrimerPair. verifyOptionsAreValid reads the label text to decide
 * whether the selected pair is usable.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.HtmlText;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

@SuppressWarnings("unchecked")
public class ExtractPcrProductOptions extends Options {
    private OptionValue extractOneOption;
    private final OptionValue extractAllOption;
    private final RadioOption<OptionValue> extractionTypeOption;
    private ComboBoxOption<OptionValue> forwardPrimerOption;
    private ComboBoxOption<OptionValue> reversePrimerOption;
    private Option<String, ? extends JComponent> productLengthOption;

    public ExtractPcrProductOptions(List<PrimerPairExtractor> pairExtractors)  throws DocumentOperationException {
        super(ExtractPcrProductOptions.class);
        // With more than one selected sequence singleExtractor stays null, which turns extract-one
        // off.
        PrimerPairExtractor singleExtractor = pairExtractors.size() == 1 ? pairExtractors.get(0) : null;
        // This only checks that primers exist in each direction, not that any of them form a valid
        // pair, so the dialog can open with no valid pair.
        boolean isExtractOneOptionEnabled = singleExtractor != null &&
                singleExtractor.getForwardAnnotations().size() > 0 &&
                singleExtractor.getReverseAnnotations().size() > 0;
        int pairs = 0;
        for(PrimerPairExtractor extractor : pairExtractors) {
            pairs += extractor.getPrimerPairCount();
        }
        // Example: one sequence with one pair gives pairs = 1 and a list size of 1, so extract-all
        // is off and extract-one covers it. Two sequences holding one pair in total turn it on.
        boolean isExtractAllOptionEnabled = ((pairExtractors.size() > 1 && pairs > 0) || (pairs > 1));
        if(!isExtractAllOptionEnabled && !isExtractOneOptionEnabled) {
            throw new DocumentOperationException(
                    "<html><b>" +
                    (pairExtractors.size() > 1 ? "These sequences do" : "This sequence does") +
                    " not have any primer pairs.</b><br><br>" +
                    "Add primer pairs using 'Design New Primers' or 'Test with Saved Primers' from the primers menu.</html>");
        }
        extractOneOption = new OptionValue("extractOne", "Extract one PCR product", null, isExtractOneOptionEnabled);
        extractAllOption = new OptionValue("extractAll", "Extract all PCR products", null, isExtractAllOptionEnabled);

        // extractOneOption is the default choice whether or not it is enabled.
        extractionTypeOption = addRadioOption("extractionType", "", new OptionValue[]{extractOneOption, extractAllOption}, extractOneOption, Alignment.VERTICAL_ALIGN);

        if(isExtractOneOptionEnabled) {
            List<SequenceAnnotation> forwardPrimers = singleExtractor.getForwardAnnotations();
            List<SequenceAnnotation> reversePrimers = singleExtractor.getReverseAnnotations();

            List<OptionValue> forwardOptions = new ArrayList<OptionValue>();
            for(int i=0; i<forwardPrimers.size(); i++) {
                SequenceAnnotation annotation = forwardPrimers.get(i);
                // The value name "0", "1", … is the primer's position in getForwardAnnotations.
                // The display name falls back to "Unnamed Primer" for an empty name, and the
                // description shows length, Tm and GC.
                forwardOptions.add(new OptionValue("" + i,
                        annotation.getName().length() == 0 ? "Unnamed Primer" : annotation.getName(), describePrimer(annotation)));
            }
            // forwardOptions has at least one entry here, because isExtractOneOptionEnabled
            // required a forward primer, and likewise for the reverse list.
            forwardPrimerOption = addComboBoxOption("forwardPrimer", "Forward Primer:", forwardOptions, forwardOptions.get(0));
            List<OptionValue> reverseOptions = new ArrayList<OptionValue>();
            for(int i=0; i<reversePrimers.size(); i++) {
                SequenceAnnotation annotation = reversePrimers.get(i);
                reverseOptions.add(new OptionValue("" + i,
                        annotation.getName().length() == 0 ? "Unnamed Primer" : annotation.getName(), describePrimer(annotation)));
            }
            reversePrimerOption = addComboBoxOption("reversePrimer", "Reverse Primer:", reverseOptions, reverseOptions.get(0));

            // The placeholder text is replaced straight away by the listener calls at the end of
            // this block.
            productLengthOption = addLabel("Product Length: 0 bp", true, true);
            final SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    // Does nothing in extract-all mode. Otherwise it rebuilds a PrimerPair from
                    // the two current indices. An error is shown in red; otherwise the shown
                    // length is the product interval plus both extension lengths. Example: a 500
                    // bp interval with a 20-base forward extension and no reverse one shows
                    // "Product Length: 520bp (incl. 20bp extensions)".
                    if(extractionTypeOption.getValue() != extractOneOption) return;
                    int forwardIndex = getForwardPrimerIndex();
                    int reverseIndex = getReversePrimerIndex();
                    PrimerPair pair = singleExtractor.createPrimerPair(forwardIndex, reverseIndex);
                    String error = pair.getError();
                    if(error != null) {
                        productLengthOption.setValue("<html><b><font color=\"RED\">" + error + "</font><b></html>");
                    } else {
                        int additionalSequence = (pair.getForwardExtension() == null ? 0 : pair.getForwardExtension().length()) + (pair.getReverseExtension() == null ? 0 : pair.getReverseExtension().length());
                        productLengthOption.setValue("<html>Product Length: <b>" + (pair.getProductInterval().getLength() + additionalSequence) + "bp</b>" +
                                (additionalSequence == 0 ? "" : (" (incl. " + additionalSequence  + "bp extensions)")) + "<html>");
                    }
                }
            };
            extractionTypeOption.addDependent(extractOneOption, forwardPrimerOption, true);
            extractionTypeOption.addDependent(extractOneOption, reversePrimerOption, true);
            extractionTypeOption.addDependent(extractOneOption, productLengthOption, true);
            //need a listener within a listener so that if the type of option is changed we update the product length
            SimpleListener mySimpleListener = new SimpleListener() {
                public void objectChanged() {
                    if(extractionTypeOption.getValue() == extractOneOption) {
                        listener.objectChanged();
                    } else {
                        productLengthOption.setValue(" ");
                    }
                }
            };
            extractionTypeOption.addChangeListener(mySimpleListener);
            // Run once by hand so the label matches the initial mode before any user change.
            mySimpleListener.objectChanged();

            forwardPrimerOption.addChangeListener(listener);
            reversePrimerOption.addChangeListener(listener);
            listener.objectChanged();
        }
        if(isExtractAllOptionEnabled) {
            // These two notes are shown only while extract-all is selected.
            Option labelOption1 = addLabel("<html><i>Note: Primers must be annotated</i></html>", true, true);
            Option labelOption2 = addLabel("<html><i>using primer tools in Geneious</i></html>", true, true);
            extractionTypeOption.addDependent(extractAllOption, labelOption1, true);
            extractionTypeOption.addDependent(extractAllOption, labelOption2, true);
        }
    }

    private static String describePrimer(SequenceAnnotation annotation) {
        // Uses the length of the first interval and shows the "Tm" and "%GC" qualifier values
        // exactly as stored on the annotation.
        return ((SequenceAnnotationInterval)annotation.getIntervals().get(0)).getLength() + "bp, Tm: " +
                annotation.getQualifierValue("Tm") + ", GC: " + annotation.getQualifierValue("%GC") + "%";
    }

    public int getForwardPrimerIndex() {
        // Parses the value name back into the list position. The combo boxes exist only when
        // extract-one was enabled at construction.
        return Integer.valueOf(forwardPrimerOption.getValue().toString());
    }

    public int getReversePrimerIndex() {
        return  Integer.valueOf(reversePrimerOption.getValue().toString());
    }
    
    public String verifyOptionsAreValid() {
        // In extract-one mode, label text that starts with "Product Length: " after HTML is
        // stripped means the listener found no pair error. Any other text is the PrimerPair error
        // and is returned to the user. Extract-all is always accepted.
        if(extractionTypeOption.getValue() == extractOneOption) {
            String error = HtmlText.stripHtml(productLengthOption.getValue());
            if(error.startsWith("Product Length: ")) {
                return null;
            } else {
                return "Selected primers are not a valid pair: " + error;
            }
        }
        return null;
    }

    public boolean isExtractAll() {
        return extractionTypeOption.getValue().equals(extractAllOption);
    }
}
