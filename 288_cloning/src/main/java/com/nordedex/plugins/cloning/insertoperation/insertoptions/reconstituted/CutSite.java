/*
 * Holds one restriction enzyme and finds where it cuts a nucleotide sequence. The enzyme is built
 * either from a sequence annotation or from stored XML, and toXML writes the same two child
 * elements that the XML constructor reads back, so the two must stay in step. findSites searches
 * the sequence with this one enzyme only. It rejects any result whose site count does not fit the
 * caller's limit of one site, or of up to two sites.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotationGenerator;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

class CutSite {
    private final RestrictionEnzyme enzyme;

    CutSite(SequenceAnnotation annotation) throws DocumentOperationException {
        // The enzyme is rebuilt from the annotation's name and its "Recognition pattern"
        // qualifier, and both values go unchanged to RestrictionEnzyme.a.
        enzyme = RestrictionEnzyme.a(annotation.getName(), annotation.getQualifierValue("Recognition pattern"));
    }

    CutSite(Element element) throws DocumentOperationException {
        // Reads back the two child elements written by toXML; renaming either tag in only one
        // place breaks reloading of saved options.
        enzyme = RestrictionEnzyme.a(element.getChildText("enzymeName"), element.getChildText("rebaseDescriptor"));
    }

    /**
     * Only the enzyme is serialized, with no sequence position, so positions must be found again
     * with findSites after reloading.
     */
    public Element toXML() {
        Element element = new Element("cutSite");
        element.addContent(new Element("enzymeName").setText(enzyme.f()));
        element.addContent(new Element("rebaseDescriptor").setText(enzyme.n().f()));
        return element;
    }

    /**
     * @param vector the sequence to search for sites of this enzyme.
     * @param allowTwoSites if true, up to two sites may be found; otherwise exactly one site is required.
     */
    List<SequenceAnnotation> findSites(NucleotideSequenceDocument vector, boolean allowTwoSites) throws DocumentOperationException {
        RestrictionAnalysisOptions.MatchSettings matchSettings = new RestrictionAnalysisOptions.MatchSettings(RestrictionAnalysisOptions.TargetType.NONE, null);
        // The enzyme set holds only this enzyme, so each returned annotation is a site of this
        // enzyme.
        List<SequenceAnnotation> insertSiteAnnotations = RestrictionSiteAnnotationGenerator.findRestrictionSitesFiltered(vector, new EnzymeSet("", Collections.singleton(enzyme)), new com.nordedex.options.e(1, vector.getSequenceLength()), matchSettings, ProgressListener.EMPTY, false);
        // Iterates over a copy so that removing entries from insertSiteAnnotations does not
        // disturb the loop with a ConcurrentModificationException.
        for (SequenceAnnotation potentialSite : new ArrayList<SequenceAnnotation>(insertSiteAnnotations)) {
            // drop sites that have no intervals
            if(potentialSite.getIntervals().isEmpty()) {
                insertSiteAnnotations.remove(potentialSite);
            }
        }
        // The count checks run after filtering, so a site with no intervals counts neither toward
        // the empty case nor toward the limits.
        if (insertSiteAnnotations.isEmpty()) {
            throw new DocumentOperationException("Did not find any " + enzyme.f() + " sites on " + vector.getName());
        }
        // With allowTwoSites, one or two sites pass and three throw; without it only exactly one
        // passes, so finding two sites throws.
        if (allowTwoSites) {
            if (insertSiteAnnotations.size() > 2) {
                throw new DocumentOperationException("Did not find two " + enzyme.f() + " sites on " + vector.getName());
            }
        } else if (insertSiteAnnotations.size() != 1) {
            throw new DocumentOperationException("Found more than one " + enzyme.f() + " site on " + vector.getName());
        }
        return insertSiteAnnotations;
    }

    RestrictionEnzyme getEnzyme() {
        return enzyme;
    }
}
