package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

/**
 * Pair of combo boxes for the sense (5') and antisense (3') attB sites. These options serialise
 * themselves, so they are restored through the Element constructor and not through fromXML.
 */
public class AttBSiteOptions extends Options {

    private final ComboBoxOption<AttBSiteOptionValue> fivePrimeOption;
    private final ComboBoxOption<AttBSiteOptionValue> threePrimeOption;

    AttBSiteOptions() {
        beginAlignHorizontally("", true);
        fivePrimeOption = addComboBoxOption("fivePrime", "Sense attB site", AttBSiteOptionValue.FIVE_PRIME_VALUES, AttBSiteOptionValue.FIVE_PRIME_VALUES.get(0));
        // The antisense default is the second entry of its list, not the first.
        threePrimeOption = addComboBoxOption("threePrime", "Antisense attB site", AttBSiteOptionValue.THREE_PRIME_VALUES, AttBSiteOptionValue.THREE_PRIME_VALUES.get(1));
        endAlignHorizontally();
    }

    /**
     * Starts from the defaults and then applies the saved names, so names missing from the XML are
     * left to the lookup in fromSerializedName.
     */
    AttBSiteOptions(Element rerun) {
        this();
        fivePrimeOption.setValue(AttBSiteOptionValue.fromSerializedName(AttBSiteOptionValue.FIVE_PRIME_VALUES, rerun.getChildText("fivePrime")));
        threePrimeOption.setValue(AttBSiteOptionValue.fromSerializedName(AttBSiteOptionValue.THREE_PRIME_VALUES, rerun.getChildText("threePrime")));
    }

    @Override
    public Element toXML() {
        Element root = new Element("attBSiteOptions");
        root.addContent(new Element("fivePrime").setText(fivePrimeOption.getValue().getSerializedName()));
        root.addContent(new Element("threePrime").setText(threePrimeOption.getValue().getSerializedName()));
        return root;
    }

    @Override
    public void fromXML(Element e) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor");
    }

    SequenceDocument getFivePrimeSequence() {
        return fivePrimeOption.getValue().getSiteSequence();
    }
    
    SequenceDocument getThreePrimeSequence() {
        return threePrimeOption.getValue().getSiteSequence();
    }

    /**
     * Returns false when the combo box did not accept the value, for example when it is not one of
     * the listed choices.
     */
    boolean setFivePrimeValue(AttBSiteOptionValue site) {
        fivePrimeOption.setValue(site);
        return fivePrimeOption.getValue() == site;
    }

    boolean setThreePrimeValue(AttBSiteOptionValue site) {
        threePrimeOption.setValue(site);
        return threePrimeOption.getValue() == site;
    }

}
