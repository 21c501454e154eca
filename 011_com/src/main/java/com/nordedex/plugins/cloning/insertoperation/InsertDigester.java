/*
 * Cuts a vector at its restriction sites and splits the resulting fragments into the one kept as
 * the vector and the rest, returned as inserts. digestForInsert returns the vector unchanged with
 * no inserts when no site lies within the sequence. Otherwise it digests at the annotated cut
 * sites, keeps fragment 0 or 1 depending on whether a site cuts at the origin, and strips
 * restriction-site annotations from every fragment. splitAlongFragments digests at caller-given
 * sites instead. All digests go through the plugin's shared digestOperation and pickVector.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.DigestOperation;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class InsertDigester {

    /**
     * vector is the kept fragment, and inserts are the other fragments in digest order.
     */
    public static class DigestResult {

        public final NucleotideSequenceDocument vector;
        public final List<NucleotideSequenceDocument> inserts;

        public DigestResult(NucleotideSequenceDocument vector, List<NucleotideSequenceDocument> inserts) {
            this.vector = vector;
            this.inserts = inserts;
        }

        /**
         * Each fragment is cast to DefaultNucleotideSequence, so a digest that returns another
         * sequence type fails here with ClassCastException.
         */
        void removeRestrictionAnnotations() {
            removeRestrictionSites((DefaultNucleotideSequence)vector);

            for (NucleotideSequenceDocument insert : inserts) {
                removeRestrictionSites((DefaultNucleotideSequence)insert);
            }
        }

        /**
         * Takes the current annotation list, removes the ones RestrictionSiteCheck reports as
         * restriction sites, and writes the list back.
         */
        private static void removeRestrictionSites(DefaultNucleotideSequence sequence) {
            List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();
            List<SequenceAnnotation> toRemove = RestrictionSiteCheck.getRestrictionSiteAnnotations(sequence);
            annotations.removeAll(toRemove);
            sequence.setAnnotations(annotations);
        }
    }


    /**
     * Read once, when this class initializes.
     */
    private static DigestOperation digestOperation = CloningPlugin.digestOperation;

    public static DigestResult digestForInsert(NucleotideSequenceDocument vector) throws DocumentOperationException {
        if(new RestrictionSiteCheck(vector).hasNoRestrictionSites()) {
            return new DigestResult(vector, Collections.<NucleotideSequenceDocument>emptyList());
        } else {
            DigestResult result = digestVector(vector);
            // Only the digested path strips annotations; the no-site path returns the vector with
            // its annotations as they were.
            result.removeRestrictionAnnotations();
            return result;
        }
    }

    public static DigestResult splitAlongFragments(NucleotideSequenceDocument vector, List<RestrictionSite> fragments) throws DocumentOperationException {
        // The last fragment is kept by default, but the first is kept when the last site's range
        // ends past the sequence length, meaning it runs across the end. An empty list fails on
        // get(-1).
        int correctIndex = fragments.size() - 1;
        if (fragments.get(fragments.size() - 1).getAnnotationRange().b() > vector.getSequenceLength()) {
            correctIndex = 0;
        }
        return pickVector(digestOperation.digestSequence(vector,
                fragments, Collections.emptyList()), correctIndex);
    }

    private static DigestResult digestVector(NucleotideSequenceDocument vector) throws DocumentOperationException {
        DigestOptions options = createDigestOptions(vector);
        // The options name a single sequence, so only the first collection in the returned map is
        // used.
        Collection<RestrictionSite> sites = digestOperation.findCutSites(options, vector).values().iterator().next();
        return pickVector(digestOperation.digestSequence(
                vector, sites, Collections.emptyList()), new RestrictionSiteCheck(vector).hasOriginCut() ? 0 : 1);
    }

    /**
     * If correctIndex is outside the list, vector is null and every fragment becomes an insert.
     */
    private static DigestResult pickVector(List<NucleotideSequenceDocument> digested, int correctIndex) throws DocumentOperationException {
        NucleotideSequenceDocument theCorrectFragment = null;
        List<NucleotideSequenceDocument> otherFragments = new ArrayList<NucleotideSequenceDocument>();

        for(int i = 0; i < digested.size(); i++) {
            NucleotideSequenceDocument doc = digested.get(i);
            if(i == correctIndex) {
                theCorrectFragment = doc;
            } else {
                otherFragments.add(doc);
            }
        }
        return new DigestResult(theCorrectFragment, otherFragments);
    }

    private static DigestOptions createDigestOptions(NucleotideSequenceDocument vector) throws DocumentOperationException {
        // An empty enzyme set is a placeholder since the annotated cut sites are used as the source
        List<AnnotatedPluginDocument> emptyDocuments = DocumentUtilities.createAnnotatedPluginDocuments(new EnzymeSetDocument(Collections.emptySet(), "empty enzyme set"));
        DigestOptions options = new DigestOptions(Collections.singletonList(vector), emptyDocuments, null);
        options.setUsingAnnotatedCutSitesAsSource(true);
        return options;
    }

}
