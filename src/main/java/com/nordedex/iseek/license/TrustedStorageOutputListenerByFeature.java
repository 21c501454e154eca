/*
 * Filters activation entries down to those whose parsed signature matches the signature of one of
 * the given FlexNet features. Each constructor gathers the feature signatures into a set.
 * inRelevantFulfillment then parses an entry's text into ActivationDates and looks up its
 * signature in that set.
 */
package com.nordedex.iseek.license;

import com.nordedex.activation.ActivationDates;
import com.nordedex.activation.ActivationQuery;
import com.macrovision.flexlm.Feature;

import java.text.ParseException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrustedStorageOutputListenerByFeature extends ActivationQuery {
    private final Set<String> signatures = new HashSet<String>();

    public TrustedStorageOutputListenerByFeature(Feature licenseFeature) {
        super(false);
        signatures.add(licenseFeature.getSignature());
    }

    TrustedStorageOutputListenerByFeature(List<Feature> licenseFeatures) {
        super(false);
        for (Feature licenseFeature : licenseFeatures) {
            signatures.add(licenseFeature.getSignature());
        }
    }

    protected boolean inRelevantFulfillment(ActivationEntry currentEntry) {
        try {
            return signatures.contains(new ActivationDates(currentEntry.getText()).signature);
        } catch (ParseException e) {
            return false;
        }
    }

}
