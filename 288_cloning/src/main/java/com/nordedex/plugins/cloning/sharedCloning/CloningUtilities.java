package com.nordedex.plugins.cloning.sharedCloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.DigestOperation2;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.utilities.interval.IntervalUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;

public class CloningUtilities {

    /**
     * Converts the restriction sites present in an annotation to a CloningOverhang.
     *
     * @param annotation The annotation containing restriction sites.
     * @param wrapper    The wrapper from which the annotation came.
     * @param filter     A filter that filters restriction sites based on some criteria.
     * @return The CloningOverhang containing the site.
     */
    public static CloningOverhang createOverhang(SequenceAnnotation annotation, final CloningSequenceWrapper wrapper, final RestrictionInformationFilter filter) {

        if (annotation == null) return null;

        // The annotation's residues, with the "Extension" qualifier put in front, are scanned for
        // enzyme sites. A leftward annotation is reverse-complemented so the site is read in the
        // primer's direction.
        final CharSequence primerSeq =
                annotation.getInterval().getResidues(wrapper.getSequenceDocument().getCharSequence(), Integer.MAX_VALUE, true);
        final String extension =  annotation.getQualifierValue("Extension");
        final DefaultNucleotideSequence primerSite = new DefaultNucleotideSequence("Primer", extension + primerSeq);
        final DefaultNucleotideSequence
                directedPrimerSite = annotation.getInterval().getDirection().isDirectedLeft()
                ? (DefaultNucleotideSequence)SequenceExtractionUtilities.reverseComplement(primerSite) : primerSite;

        final AnnotatedPluginDocument adoc = DocumentUtilities.createAnnotatedPluginDocument(directedPrimerSite);
        final ArrayList<RestrictionInformation> enzList = findRestrictionSites(adoc, wrapper.getEnzymes());
        final List<RestrictionInformation> filtered = new ArrayList<>();
        for (RestrictionInformation i : enzList) {
            if (filter.accepts(i)) {
                filtered.add(i);
            }
        }
        // sort filtered restriction sites by length, longest to shortest
        Collections.sort(filtered, (lhs, rhs) -> rhs.getSite().getLength() - lhs.getSite().getLength());

        // Returns null when no site passes the filter or the annotation is null.
        if (filtered.isEmpty()) {
            return null;
        } else {
            // the first (longest) site is used even if there are several
            if (filtered.size() > 1) {
            }
            return new CloningOverhang(wrapper, filtered.get(0), directedPrimerSite.getCharSequence());
        }
    }

    /**
     * Searches the whole document.
     */
    public static ArrayList<RestrictionInformation> findRestrictionSites(AnnotatedPluginDocument input, List<RestrictionEnzyme> enzymes) {
        return findRestrictionSitesInDocument(input, enzymes, null);
    }

    /**
     * Finds restriction sites in a document.
     *
     * @param input    The document to analyse.
     * @param enzymes  The enzymes to search for
     * @param location IntRange limiting where sites are searched for, or null to search the whole document
     * @return A list of any restriction sites found.
     */
    public static ArrayList<RestrictionInformation> findRestrictionSitesInDocument(
            final AnnotatedPluginDocument input,
            final List<RestrictionEnzyme> enzymes,
            @Nullable IntRange location) {
        NucleotideSequenceDocument anno = (NucleotideSequenceDocument) input.getDocumentOrThrow(IllegalStateException.class);

        return findRestrictionSitesInSequence(anno, enzymes, location);
    }

    public static ArrayList<RestrictionInformation> findRestrictionSitesInSequence(
            final NucleotideSequenceDocument anno,
            final List<RestrictionEnzyme> enzymes,
            @Nullable IntRange location) {
        // An empty enzyme list returns an empty list without running a digest.
        if (enzymes.isEmpty()) {
            return new ArrayList<RestrictionInformation>();
        }

        final EnzymeSet set = new EnzymeSet("Enzymes", enzymes);

        final IntRange digestionSize = new IntRange(1, Integer.MAX_VALUE);
        final Integer doc_size;
        final RestrictionAnalysisOptions.MatchSettings matchSettings = new RestrictionAnalysisOptions.MatchSettings(
                location == null ? RestrictionAnalysisOptions.TargetType.NONE : RestrictionAnalysisOptions.TargetType.IN_OUT, location);
        // The sequence length is passed to the overlap check only for circular sequences, so a
        // site crossing the origin can count as inside the range; null means linear.
        if (anno.isCircular()) {
            doc_size = anno.getSequenceLength();
        } else {
            doc_size = null;
        }
        final Collection<Set<RestrictionInformation>> enzMap = DigestOperation2.findSitesWithFlags(
                anno, set, digestionSize, matchSettings, false, true).values();

        final ArrayList<RestrictionInformation> infoList = new ArrayList<RestrictionInformation>();
        if (enzMap.size() > 0) {
            for (Iterator<Set<RestrictionInformation>> iterator = enzMap.iterator(); iterator.hasNext(); ) {
                Set<RestrictionInformation> infoSet = iterator.next();
                for (Iterator<RestrictionInformation> iterator2 = infoSet.iterator(); iterator2.hasNext(); ) {
                    RestrictionInformation restrictionInformation = iterator2.next();
                    // With no location every site is kept; otherwise only sites that overlap the
                    // location.
                    if (location == null || IntervalUtilities.overlaps(location.toInterval(), restrictionInformation.getSite().getInterval(), doc_size)) {
                        infoList.add(restrictionInformation);
                    }
                }
            }
        }
        Collections.sort(infoList);
        return infoList;
    }

    /**
     * Builds a nucleotide selection on sequence index start, covering length residues from offset.
     */
    public static SequenceSelection.SelectionInterval createSelectionInterval(int start, int offset, int length) {
        SequenceSelection.SequenceIndex index = new SequenceSelection.SequenceIndex(start, SequenceType.NUCLEOTIDE, SequenceSelection.SequenceDocumentType.Sequence);
        return new SequenceSelection.SelectionInterval(index, offset, length);
    }
}
