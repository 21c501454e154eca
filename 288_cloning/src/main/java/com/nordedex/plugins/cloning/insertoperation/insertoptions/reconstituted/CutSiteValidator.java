/*
 * Finds the annotations for a pair of cut sites on a sequence and checks their order. When both
 * ends use the same enzyme, it searches once and allows up to two sites. Otherwise it requires
 * exactly one site per enzyme and rejects a right site that ends before the left site starts.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CutSiteValidator {
    static List<SequenceAnnotation> findCutSiteAnnotations(NucleotideSequenceDocument document, CutSite cutSite, CutSite cutSite1) throws DocumentOperationException {
        // A null first cut site gives an empty list, so callers such as Fragment.applyCutSites add
        // no sites.
        if (cutSite == null) {
            return Collections.emptyList();
        }
        // Enzymes are matched by their f() values; a shared enzyme is searched once and its sites
        // are returned in search order.
        if (cutSite.getEnzyme().f().equals(cutSite1.getEnzyme().f())) {
            return cutSite.findSites(document, true);
        }
        
        SequenceAnnotation leftAnnotation = cutSite.findSites(document, false).get(0);
        SequenceAnnotation rightAnnotation = cutSite1.findSites(document, false).get(0);
        
        // Only the first interval of each annotation is compared.
        SequenceAnnotationInterval leftInterval = leftAnnotation.getIntervals().get(0);
        SequenceAnnotationInterval rightInterval = rightAnnotation.getIntervals().get(0);
        
        // Example: a right site spanning 10 to 15 against a left site at 40 to 45 is rejected,
        // because 15 is less than 40.
        if (rightInterval.getMaximumIndex() < leftInterval.getMinimumIndex()) {
            String error;
            if (rightInterval.getMinimumIndex() > leftInterval.getMaximumIndex()) {
                error = "Cut site for " + cutSite.getEnzyme().f() + " not found to left of " + cutSite1.getEnzyme().f();
            }
            else {
                error = "Cut site for " + cutSite.getEnzyme().f() + " overlapping with cut site for " + cutSite1.getEnzyme().f();
            }
            throw new DocumentOperationException(error);
        }
        return Arrays.asList(leftAnnotation, rightAnnotation);
    }
}
