/*
 * Static helpers for finding enzyme cut sites, building cloning overhangs and making viewer
 * selections. createCloningOverhang reads an annotation's residues, prepends its Extension
 * qualifier, reverse-complements left-directed annotations, finds sites with the wrapper's
 * enzymes, filters them with a RestrictionFilter and keeps the one at the highest position. The
 * findRestrictionSites overloads all end in the SequenceDocument version, which calls
 * DigestionTask.findCutSites and, when a range is given, keeps only sites inside it.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.IndexRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestionTask;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.utilities.interval.IntervalUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;

public class RestrictionSiteUtils {

    public static CloningOverhang createCloningOverhang(SequenceAnnotation annotation, CloningSequenceWrapper wrapper, RestrictionFilter restrictionFilter) {

        //Find any sites in the overhang, including the extension.
        if(annotation == null) {
            return null;
        }

        // Residues are read from getSequenceForSearch, so on a circular sequence they come from
        // three back-to-back copies; the RNA flag follows the wrapper's own residues.
        CharSequence sequenceForSearch = annotation.getInterval().getResidues(getSequenceForSearch(wrapper.getSequenceDocument()), Integer.MAX_VALUE, true, SequenceUtilities.isRna(wrapper.getSequenceDocument()
        .getCharSequence()), false);
        String extensionResidues = annotation.getQualifierValue("Extension");

        // The extension residues go in front of the annotated residues in one nucleotide sequence.
        DefaultNucleotideSequence overhangSequence = new DefaultNucleotideSequence("Primer", extensionResidues + sequenceForSearch);

        // For a left-directed annotation the whole combined string, extension included, is reverse
        // complemented.
        if(annotation.getInterval().getDirection().isDirectedLeft()){
            overhangSequence = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(overhangSequence);
        }

        ArrayList<RestrictionInformation> allRestrictionSites = findRestrictionSites(
                DocumentUtilities.createAnnotatedPluginDocument(overhangSequence), wrapper.getEnzymes());
        List<RestrictionInformation> filteredEnzymes = new ArrayList<>();

        for(RestrictionInformation restrictionInformation : allRestrictionSites) {
            if(restrictionFilter.accepts(restrictionInformation)) {
                filteredEnzymes.add(restrictionInformation);
            }
        }

        // Sorted by site position, highest first; e.g. positions 3, 12 and 7 become 12, 7, 3, and
        // the site at 12 is chosen.
        Collections.sort(filteredEnzymes, (o1, o2) -> o2.getSiteLocation().getPosition() - o1.getSiteLocation().getPosition());
        // An empty filtered list means no overhang, so null is returned.
        if(filteredEnzymes.isEmpty()) {
            return null;
        } else if(filteredEnzymes.size() > 1) {
        }

        // The overhang keeps the wrapper, the chosen site and the searched residues, reverse
        // complemented when the annotation points left.
        return new CloningOverhang(wrapper, filteredEnzymes.get(0), overhangSequence.getCharSequence());
    }

    public static ArrayList<RestrictionInformation> findRestrictionSites(AnnotatedPluginDocument plugdoc, List<RestrictionEnzyme> enzymes) {
        // A null range means sites are not restricted to any target region.
        return findRestrictionSites(plugdoc, enzymes, null);
    }

    public static ArrayList<RestrictionInformation> findRestrictionSites(AnnotatedPluginDocument plugdoc, List<RestrictionEnzyme> enzymes, @Nullable IndexRange range) {
        return findRestrictionSites((SequenceDocument)plugdoc.getDocumentOrThrow(IllegalStateException.class), enzymes, range);
    }


    public static ArrayList<RestrictionInformation> findRestrictionSites(SequenceDocument document, List<RestrictionEnzyme> enzymes, @Nullable IndexRange range) {
        // An empty enzyme list returns a new empty list without running the digestion.
        if(enzymes.isEmpty()) {
            return new ArrayList<>();
        }

        EnzymeSet enzymeSet = new EnzymeSet("Enzymes", enzymes);

        IndexRange joinRange = new IndexRange(1, Integer.MAX_VALUE);
        Integer singleCutterThreshold = null;
        // Target type NONE is used without a range and IN_OUT with one, and the range is passed
        // through either way.
        RestrictionAnalysisOptions.Settings restrictionAnalysisOptions = new RestrictionAnalysisOptions.Settings((range == null) ? RestrictionAnalysisOptions.TargetType.NONE : RestrictionAnalysisOptions.TargetType.IN_OUT, range);
        // Circular sequences pass their length as the threshold to the containment check below;
        // linear ones leave it null.
        if(document.isCircular()) {
            singleCutterThreshold = document.getSequenceLength();
        }


        // Only the values of the returned map are used; each value is one set of sites.
        Collection<Set<RestrictionInformation>> restrictionSites =
                DigestionTask.findCutSites(document, enzymeSet, joinRange, restrictionAnalysisOptions, false, true).values();

        ArrayList<RestrictionInformation> allRestrictionSites = new ArrayList<>();
        if(restrictionSites.size() > 0) {
            for(Set<RestrictionInformation> joinedRestrictionSites : restrictionSites) {
                for(RestrictionInformation restrictionSite : joinedRestrictionSites) {
                    if(range != null) {
                        // With a range, a site is kept only if its location interval lies inside
                        // the range interval.
                        if(!IntervalUtilities.contains(range.getInterval(), restrictionSite.getSiteLocation().getInterval(), singleCutterThreshold)) {
                            continue;
                        }
                    }
                    allRestrictionSites.add(restrictionSite);

                }
            }
        }
        // The final list follows RestrictionInformation's own ordering, whatever order the sets
        // gave.
        Collections.sort(allRestrictionSites);
        return allRestrictionSites;
    }

    /**
     * Builds a selection on the nucleotide sequence at documentIndex; CloningSequenceViewer passes
     * index 0.
     */
    public static SequenceSelection.SelectionInterval createSelectionInterval(final int documentIndex, final int intervalStart, final int intervalEnd) {
        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(documentIndex, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelection.SelectionInterval(sequenceIndex, intervalStart, intervalEnd);
    }

    public static SequenceSelection.SelectionInterval createSelectionInterval(final int documentIndex, Interval overhangInterval) {
        SequenceSelection.SequenceIndex sequenceIndex = new SequenceSelection.SequenceIndex(documentIndex, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelection.SelectionInterval(sequenceIndex, overhangInterval);
    }

    public static CharSequence getSequenceForSearch(SequenceDocument document) {
        // A circular sequence of length L is returned as three joined copies of length 3L; a
        // linear sequence is returned as is.
        return document.isCircular() ? CharSequenceUtilities.repeatedCharSequence(document.getCharSequence(), 3) : document.getCharSequence();
    }
}
