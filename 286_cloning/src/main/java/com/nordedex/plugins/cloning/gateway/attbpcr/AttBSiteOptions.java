package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

/**
 * Options for choosing the sense and antisense attB sites that are attached to a PCR product. They
 * are serialised by hand through toXML and the Element constructor, not through fromXML.
 */
public class AttBSiteOptions extends Options {
    private final ComboBoxOption<AttBSiteOptionValue> fivePrimeOption;
    private final ComboBoxOption<AttBSiteOptionValue> threePrimeOption;

    /**
     * Each combo box defaults to the first entry of its list, so both value lists must be
     * non-empty.
     */
    AttBSiteOptions() {
        beginAlignHorizontally("", true);
        fivePrimeOption = addComboBoxOption("fivePrime", "Sense attB site", AttBSiteOptionValue.FIVE_PRIME_VALUES, AttBSiteOptionValue.FIVE_PRIME_VALUES.get(0));
        threePrimeOption = addComboBoxOption("threePrime", "Antisense attB site", AttBSiteOptionValue.THREE_PRIME_VALUES, (AttBSiteOptionValue.THREE_PRIME_VALUES.get(0)));
        endAlignHorizontally();
    }

    /**
     * Rebuilds the options from the element written by toXML. Names are looked up in the matching
     * five-prime or three-prime list.
     */
    AttBSiteOptions(Element e) {
        this();
        fivePrimeOption.setValue(AttBSiteOptionValue.forName(AttBSiteOptionValue.FIVE_PRIME_VALUES, e.getChildText("fivePrime")));
        threePrimeOption.setValue(AttBSiteOptionValue.forName(AttBSiteOptionValue.THREE_PRIME_VALUES, e.getChildText("threePrime")));
    }

    @Override
    public Element toXML() {
        Element e = new Element("attBSiteOptions");
        e.addContent(new Element("fivePrime").setText(fivePrimeOption.getValue().getName()));
        e.addContent(new Element("threePrime").setText(threePrimeOption.getValue().getName()));
        return e;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor");
    }

    SequenceDocument getFivePrimeSequence() {
        return fivePrimeOption.getValue().getSequence();
    }

    SequenceDocument getThreePrimeSequence() {
        return threePrimeOption.getValue().getSequence();
    }

    /**
     * Returns false when the combo box did not keep the value, for example a value not in
     * FIVE_PRIME_VALUES.
     */
    boolean setFivePrimeValue(AttBSiteOptionValue value) {
        fivePrimeOption.setValue(value);
        return fivePrimeOption.getValue() == value;
    }

    boolean setThreePrimeValue(AttBSiteOptionValue value) {
        threePrimeOption.setValue(value);
        return threePrimeOption.getValue() == value;
    }
}
