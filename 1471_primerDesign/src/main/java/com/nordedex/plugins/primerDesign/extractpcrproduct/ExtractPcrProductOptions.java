/*
 * Dialog options for choosing which primer pair to extract and which 5' extensions to add. A combo
 * box listing the pairs appears only when there are two or more; each entry's name is the pair's
 * index as text, which getPrimerPair parses back. With a single pair no combo is made and index 0
 * is used. The extension fields live in a nested FivePrimeExtensionOptions whose values are passed
 * through unchanged.
 */
package com.nordedex.plugins.primerDesign.extractpcrproduct;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

class ExtractPcrProductOptions extends Options {
    private final ComboBoxOption<OptionValue> pcrProduct;
    private final List<OptionValue> optionValues;
    private final FivePrimeExtensionOptions fivePrimeExtensionOptions;

    ExtractPcrProductOptions(SequencePrimerPairs primerPairs, boolean includeLinker) {
        optionValues = getPcrProductOptionValues(primerPairs);
        if (optionValues.size() > 1) {
            // The first pair is the default; e.g. three pairs give entries named 0, 1 and 2, each
            // labelled with that pair's description.
            pcrProduct = addComboBoxOption("pcrProduct", "Use PCR product from: ", optionValues, optionValues.get(0));
        } else {
            pcrProduct = null;
        }
        fivePrimeExtensionOptions = new FivePrimeExtensionOptions();
        // The label depends on includeLinker; the values are read the same way in both cases.
        addChildOptions("fivePrimeExtension",
                includeLinker ? "Additional Linker Bases (between attB and primer)" : "5' Primer Extensions",
                null, fivePrimeExtensionOptions);
    }

    int getPrimerPair() {
        if (pcrProduct == null) {
            return 0;
        } else {
            // Parses the entry name built in getPcrProductOptionValues back to an index into
            // SequencePrimerPairs.
            return Integer.parseInt(pcrProduct.getValue().getName());
        }
    }

    private static List<Options.OptionValue> getPcrProductOptionValues(SequencePrimerPairs primerPairs) {
        List<Options.OptionValue> optionValues = new ArrayList<Options.OptionValue>();
        for (int i = 0; i < primerPairs.getPrimerPairCount(); i++) {
            optionValues.add(new OptionValue("" + i, primerPairs.getPrimerPairDescription(i)));
        }
        return optionValues;
    }

    /**
     * Needs the combo box, so it only works when there are at least two pairs, and index must lie
     * within the option list.
     */
    void setIndex(int index) {
        pcrProduct.setValue(optionValues.get(index));
    }

    String getForward() {
        return fivePrimeExtensionOptions.getForward();
    }

    String getReverse() {
        return fivePrimeExtensionOptions.getReverse();
    }
    
}
