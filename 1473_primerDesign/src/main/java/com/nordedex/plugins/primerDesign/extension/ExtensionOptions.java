/*
 * Top-level form for the extension: a combo box picks one of three extension types, and a shared
 * ExtensionSubOptions panel holds the sequence and annotation fields. Changing the type makes each
 * type show or hide its own options and refill the fields. Changing the enzyme or attB site
 * refills them again from the active type. AddExtensionGenerator reads the extension sequence and
 * annotation from here, and verifyOptionsAreValid rejects sequences with non-nucleotide residues.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.virion.jam.util.SimpleListener;

public class ExtensionOptions extends Options {
    private final ComboBoxOption<ExtensionTypeOptionValue> typeOption;
    /**
     * Created by its field initializer before the constructor body runs, so the constructor can
     * hand its enzyme and attB options to the type values.
     */
    private final ExtensionSubOptions subOptions = new ExtensionSubOptions();

    public ExtensionOptions(){
        super(AddExtensionGenerator.class);
        ExtensionTypeOptionValue[] values = new ExtensionTypeOptionValue[] {
                new SpacerOptionValue(),
                new RestrictionSiteOptionValue(subOptions.enzymeOptions),
                new AttBOptionValue(subOptions.attBOptions)
        };
        // The spacer type at index 0 is the default selection.
        typeOption = addComboBoxOption("typeOfExt", "Extension Type:", values, values[0]);
        addChildOptions("sub", null, null, subOptions);
        // Added after the child options because creating this listener runs it once, which applies
        // the default type to the sub-options already in place.
        typeOption.addChangeListener(createTypeChangeListener(subOptions));
        subOptions.addSiteChangeListener(createSelectionListener(subOptions));
    }

    private SimpleListener createSelectionListener(final ExtensionSubOptions subOptions){
        return new SimpleListener() {
            public void objectChanged(){
                // Passes clearIfNull false, so fields the active type has no value for keep what
                // the user typed; with the spacer type active nothing changes.
                typeOption.getValue().applyTo(subOptions, false);
            }
        };
    }

    private SimpleListener createTypeChangeListener(final ExtensionSubOptions subOptions){
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                ExtensionTypeOptionValue activeOption = typeOption.getValue();
                // The double cast turns the possible values into a typed list unchecked. Every
                // entry is called, active or not, so each inactive type hides its own options.
                for (ExtensionTypeOptionValue option : (List<ExtensionTypeOptionValue>) (List) typeOption.getPossibleOptionValues()) {
                    option.setActive(option == activeOption, subOptions);
                }
            }
        };
        // Run once at creation so the initial type's state is applied before any user change.
        listener.objectChanged();
        return listener;
    }

    public String getExtensionSequence(){
        // The active type may rewrite the raw field text; for example, the restriction type strips
        // cut markers.
        return typeOption.getValue().adjustSequence(subOptions.sequenceOption.getValue());
    }

    @Override
    public String verifyOptionsAreValid() {
        // A non-null message from the residue check is reported as an error, and null means the
        // sequence passed.
        final String error = SequenceUtilities.containsInvalidResidues(getExtensionSequence(), SequenceType.NUCLEOTIDE , false, false);
        if(error != null) {
            return "Extension must be a valid nucleotide sequence. " + error;
        }
        return null;
    }

    public SequenceAnnotation createAnnotation(boolean reverse, int length) {
        SequenceAnnotation annotation = subOptions.createAnnotation();
        if(annotation == null){
            return null;
        }
        final SequenceAnnotationInterval interval = createInterval(reverse, length);
        typeOption.getValue().addInterval(annotation, interval);
        return annotation;
    }

    private SequenceAnnotationInterval createInterval(boolean reverse, int length) {
        final SequenceAnnotationInterval interval;
        // A reverse interval runs from the end of the extended sequence back over the extension's
        // L bases, with start above end: a 20-base oligo with a 6-base extension gives 26 to 21. A
        // forward interval gives 1 to L, for example 1 to 6.
        if(reverse){
            int end = length + getExtensionSequence().length();
            interval = new SequenceAnnotationInterval(end, end - getExtensionSequence().length() + 1);
        }else{
            interval = new SequenceAnnotationInterval(1, getExtensionSequence().length());
        }
        return interval;
    }
}
