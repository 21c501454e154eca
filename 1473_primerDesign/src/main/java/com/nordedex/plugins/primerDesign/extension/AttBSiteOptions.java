/*
 * Holds the attB site choice as a sense/antisense radio button plus a site combo box whose list
 * follows the radio choice. When the radio changes, a listener swaps in that choice's site list
 * and selects its default entry. The chosen site then yields the extension sequence,
 * reverse-complemented when isReverse says so, and the annotation direction.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.AttBSiteOptionValue;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class AttBSiteOptions extends Options{
    /**
     * Pairs a radio choice with the site list it offers and the index of the site selected by
     * default.
     */
    static private class PrimeOptionValue extends OptionValue{
        private List<AttBSiteOptionValue> sites;
        private int index;

        public PrimeOptionValue(String name, String label, List<AttBSiteOptionValue> sites, int index) {
            super(name, label);
            this.sites = sites;
            this.index = index;
        }

        AttBSiteOptionValue getSelectedSite(){
            return sites.get(index);
        }
    }
    /**
     * These are static, so the two choices and their lists are shared by every instance.
     */
    final static private PrimeOptionValue fivePrimeOption = new PrimeOptionValue("fivePrime", "Sense sites", AttBSiteOptionValue.a_4, 0);
    final static private PrimeOptionValue threePrimeOption = new PrimeOptionValue("threePrime", "Antisense sites", AttBSiteOptionValue.b, 1);
    final private RadioOption<PrimeOptionValue> primeChoice = addRadioOption("prime", "Choose from: ", Arrays.asList(fivePrimeOption, threePrimeOption), fivePrimeOption, Alignment.HORIZONTAL_ALIGN);
    /**
     * Must be declared after primeChoice, because its initial list and value come from
     * primeChoice's current value, which starts as the sense choice.
     */
    final ComboBoxOption<AttBSiteOptionValue> siteChoice = addComboBoxOption("attBSite", "AttB Site", primeChoice.getValue().sites, primeChoice.getValue().getSelectedSite());

    AttBSiteOptions(){
        primeChoice.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                siteChoice.setPossibleValues(primeChoice.getValue().sites);
                // After the list is replaced, the selection is reset to that choice's default
                // site, for example index 1 of the antisense list.
                siteChoice.setValue(primeChoice.getValue().getSelectedSite());
            }
        });
    }

    AttBSiteOptionValue getSite(){
        return siteChoice.getValue();
    }

    String getExtensionSequence(){
        String extension = getSite().a_3;
        if(isReverse()){
            extension = SequenceUtilities.reverseComplement(extension).toString();
        }
        return extension;
    }

    private boolean isReverse() {
        // Decided by the selected site's own object, which is passed true when the sense choice is
        // picked and false for antisense.
        return getSite().a.a_3.a(primeChoice.getValue() == fivePrimeOption);
    }

    SequenceAnnotationInterval.Direction getDirection(){
        return isReverse() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
    }
}
