/*
 * Static helpers that link restriction patterns and enzymes to sequences and their annotations.
 * findMatches runs PatternMatchIterator over a linear or circular sequence and keeps the matches
 * only when their count lies in a given range. Other methods read restriction-site annotations
 * back from a nucleotide document: findEnzymeAnnotations maps each enzyme named on an annotation
 * to the annotations naming it, and getCutPositions turns an annotation's recognition descriptor
 * and intervals into sorted, de-duplicated sense-strand cut positions, which
 * getCutPositionAnnotations and getCutPositionsForAnnotations group or merge. The remaining
 * methods build an enzyme set from annotated documents and save a set as a new document, asking
 * the user for its name unless running from a script.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.options.Range;
import com.nordedex.plugins.cloning.insertoperation.RestrictionSiteCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class RestrictionSites {
    private static final Logger logger = Logger.getLogger(RestrictionSites.class.getName());

    private RestrictionSites() {
    }

    public static List<PatternMatch> findMatches(RestrictionPattern pattern, CharSequence sequence, boolean circular, Range matchCount) {
        // No site can fit in a sequence shorter than the pattern, so the result is empty without
        // searching.
        if ( pattern.length() > sequence.length() ) return Collections.emptyList();

        final MatchIterator matchIt = new PatternMatchIterator(pattern, sequence, circular);
        final List<PatternMatch> result = new LinkedList<PatternMatch>();

        int count = 0;
        // Collects at most getMaximum() + 1 matches, since one extra is enough to show the limit
        // was exceeded without walking all matches; e.g. with a maximum of 2 and five sites, the
        // loop stops at count 3.
        while (count <= matchCount.getMaximum() && matchIt.hasNext()) {
            result.add(matchIt.next());
            count++;
        }

        // Any count outside the range discards every match, so too few and too many sites both
        // give an empty list; e.g. with minimum 1 and no sites the result is empty too.
        if ( count < matchCount.getMinimum() || count > matchCount.getMaximum() ) return Collections.emptyList();
        return result;
    }

    /**
     * Returns null when the name dialog is cancelled or adding yields no document; otherwise it
     * pairs the first added annotated document with the enzyme set document it wraps.
     */
    public static Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> addEnzymeSetDocument(EnzymeSet enzymeSet, boolean addToProject) {
        final String setName = getSetName(enzymeSet);
        if (setName == null) return null;  // The user has cancelled the operation.

        final EnzymeSetDocument document = new EnzymeSetDocument(enzymeSet, setName);
        List<AnnotatedPluginDocument> docs = DocumentUtilities.addAndReturnGeneratedDocuments(
                Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(document)),
                addToProject,
                Collections.emptyList()
        );
        if(docs.isEmpty()) {
            return null;
        }

        // The singleton map serves only to build an immutable key-value entry.
        return Collections.singletonMap(docs.get(0), document).entrySet().iterator().next();
    }

    private static String getSetName(EnzymeSet enzymeSet) {
        // Script runs have no user to ask, so the set keeps its own name; interactively the dialog
        // starts empty and its title gives the enzyme count, e.g. "Name 1 enzyme" or "Name 3
        // enzymes".
        if (CommonUtilities.isRunningFromScript()) {
            return enzymeSet.name();
        } else {
            return Dialogs.showTextFieldDialog(
                    "Set Name:", "",
                    "Name " + enzymeSet.size() + " enzyme" + ( enzymeSet.size() == 1 ? "" : "s"),
                    null
            );
        }
    }

    /**
     * Documents that are not nucleotide sequences, or that carry no restriction-site annotation
     * with intervals, add neither enzymes nor names; enzymes shared by several documents appear
     * once because of the HashSet. With no contributing document the name is just "Enzymes from "
     * and the set is empty.
     */
    public static EnzymeSet enzymesFromDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        final StringBuilder name = new StringBuilder();
        final Set<RestrictionEnzyme> enzymeSet = new HashSet<RestrictionEnzyme>();
        boolean firstMatch = true;

        for (final AnnotatedPluginDocument annotated : documents) {
            final PluginDocument doc = annotated.getDocument();
            if (!(doc instanceof NucleotideSequenceDocument)) continue;
            final Set<RestrictionEnzyme> enzymes =
                    getEnzymeAnnotations((NucleotideSequenceDocument)doc).keySet();

            if ( enzymes.isEmpty() ) continue;
            // The separator goes before every name except the first one actually used, so skipped
            // documents leave no stray commas.
            if ( firstMatch ) firstMatch = false;
            else              name.append(", ");

            name.append(annotated.getName());
            enzymeSet.addAll(enzymes);
        }

        return new EnzymeSet("Enzymes from " + name, enzymeSet);
    }

    //Returns whether the sequence has any restriction site annotation.
    public static boolean hasAnnotations(NucleotideSequenceDocument sequence,
                                         boolean includeClippedAnnotations) {
        for (SequenceAnnotation annotation : RestrictionSiteCheck.getRestrictionSiteAnnotations(sequence)) {
            // An annotation with no intervals counts only when clipped annotations are wanted; the
            // first annotation that qualifies decides the answer.
            if ( !includeClippedAnnotations && annotation.getIntervals().isEmpty() ) continue;
            return true;
        }
        return false;
    }
    
    /**
     * Ignores clipped annotations, meaning those without intervals.
     */
    public static Map<RestrictionEnzyme, List<SequenceAnnotation>> getEnzymeAnnotations(NucleotideSequenceDocument sequence) {
        return findEnzymeAnnotations(sequence, false);
    }

    public static Map<RestrictionEnzyme, List<SequenceAnnotation>> findEnzymeAnnotations(
            NucleotideSequenceDocument sequence, boolean includeClippedAnnotations) {
        // Returns early with an immutable empty map when no qualifying restriction-site annotation
        // exists.
        if ( !hasAnnotations(sequence, includeClippedAnnotations) ) return Collections.emptyMap();
        final EnzymeSet set = CommerciallyAvailableEnzymes.getEnzymeSet();
        final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeAnnotations =
                new HashMap<RestrictionEnzyme, List<SequenceAnnotation>>();

        for (SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if ( !includeClippedAnnotations && annotation.getIntervals().isEmpty() ) continue;
            if ( !annotation.getType().equals("restriction site") ) continue;
            // One annotation may name several enzymes joined by ", ", such as "A, B"; each name
            // becomes a key that shares this annotation.
            Set<String> enzymeNames = new HashSet<String>(Arrays.asList(annotation.getName().split(", ")));

            Set<RestrictionEnzyme> matchingEnzymes = new HashSet<RestrictionEnzyme>();
            String recognitionPattern = annotation.getQualifierValue("Recognition pattern");
            try {
                // validates the recognition pattern before creating enzymes from it
                RecognitionInformation.forRebaseDescriptor(recognitionPattern);
                for (String enzymeName : enzymeNames) {
                    // Each name is paired with the annotation's own descriptor, so the enzyme
                    // carries the recognition pattern stored on the sequence.
                    matchingEnzymes.add(RestrictionEnzyme.forNameAndRebaseDescriptor(enzymeName, recognitionPattern));
                }
            } catch (DocumentOperationException e) {
                // couldn't find a recognition sequence annotation on the restriction site annotation - match enzyme by name
                for (RestrictionEnzyme enzyme : new LinkedList<RestrictionEnzyme>(set)) {
                    if (enzymeNames.contains(enzyme.getName())) {
                        matchingEnzymes.add(enzyme);
                    }
                }
            }

            // An annotation may therefore be listed under several enzymes, and each list keeps the
            // order in which annotations were met.
            for (RestrictionEnzyme enzyme : matchingEnzymes) {
                List<SequenceAnnotation> matchingEnzymeAnnotations = enzymeAnnotations.get(enzyme);
                if (matchingEnzymeAnnotations == null) {
                    matchingEnzymeAnnotations = new ArrayList<SequenceAnnotation>();
                    enzymeAnnotations.put(enzyme, matchingEnzymeAnnotations);
                }
                matchingEnzymeAnnotations.add(annotation);
            }
        }

        return enzymeAnnotations;
    }

    /**
     * Groups annotations by each cut position they produce: an annotation with several cuts
     * appears in several lists, and a shared cut lists every annotation producing it.
     */
    public static Map<CutPosition, List<SequenceAnnotation>> getCutPositionAnnotations(
        NucleotideSequenceDocument sequence
    ) {
        final Map<CutPosition, List<SequenceAnnotation>> enzymeAnnotations =
                new HashMap<CutPosition, List<SequenceAnnotation>>();

        for (SequenceAnnotation annotation : RestrictionSiteCheck.getRestrictionSiteAnnotations(sequence)) {
            for (final CutPosition cutPosition : getCutPositions(annotation)) {
                if ( !enzymeAnnotations.containsKey(cutPosition) ) {
                    enzymeAnnotations.put(cutPosition, new ArrayList<SequenceAnnotation>());
                }
                enzymeAnnotations.get(cutPosition).add(annotation);
            }
        }
        
        return enzymeAnnotations;
    }

    /**
     * Duplicates are removed through CutPosition equality, and the rest are sorted by
     * CutPosition's natural ordering.
     */
    private static List<CutPosition> sortedUniqueCuts(List<CutPosition> cuts) {
        List<CutPosition> uniqueCuts = new LinkedList<CutPosition>(new HashSet<CutPosition>(cuts));
        Collections.sort(uniqueCuts);
        return uniqueCuts;
    }

    /**
     * Merges cuts across annotations so a cut reported by two annotations appears once.
     */
    public static List<CutPosition> getCutPositionsForAnnotations(List<SequenceAnnotation> annotations) {
        List<CutPosition> allCutPositions = new ArrayList<CutPosition>();
        for (SequenceAnnotation annotation : annotations) {
            allCutPositions.addAll(getCutPositions(annotation));
        }
        return sortedUniqueCuts(allCutPositions);
    }

    /**
     * Extracts cut positions from a single restriction site annotation.  If the sense strand is cut then the value will
     * be the number in the sense strand after which the sense strand is cut.  If the antisense strand is cut then the
     * value will be the number in the sense strand before which the sense strand is cut.  For example:
     * <pre>
     * sequence:     ATGCATGCATGC
     * enzyme:       ATGC
     * pattern:            ^ATGC_
     * rev. comp:   CATGCATGCATG<
     * cut positions:
     *               ^    ^    ^
     *               |    |    |
     *               4,   8,   12
     * </pre>
     * In this example the result would be [4, 8, 12].
     *
     * @param annotation The annotation containing cut position numbers.
     * @return The sorted list of unique cut positions.
     * @throws IllegalArgumentException If the annotation is not a type of annotation that can be checked for cut
     * positions.
     */
    public static List<CutPosition> getCutPositions(SequenceAnnotation annotation) {
        final String annotationType = annotation.getType();
        if (!annotationType.equals("restriction site")) {
            throw new IllegalArgumentException("Can't extract cut positions from " + annotationType + " annotations.");
        }
        List<CutPosition> allCutPositions = new LinkedList<CutPosition>();
        String recognitionSequence = annotation.getQualifierValue("Recognition pattern");
        RecognitionInformation recognitionInfo = null;
        try {
            // An absent or unreadable descriptor only logs a warning and leaves recognitionInfo
            // null, so the method returns an empty list instead of failing.
            recognitionInfo = RecognitionInformation.forRebaseDescriptor(recognitionSequence);
        } catch (DocumentOperationException e) {
            logger.warning(e.getMessage());
        }
        if (recognitionInfo != null) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // Each interval is handled separately, so a site annotated at several places
                // contributes cuts for each one.
                boolean isSense = interval.getDirection().equals(SequenceAnnotationInterval.Direction.leftToRight);
                for (CutPosition i : recognitionInfo.cutPositions()) {
                    int forwardIndex;
                    int backwardIndex;
                    if (isSense) {
                        // interval min and annotation min should be equal and annotation is leftToRight so forwardsSite
                        // plus min will be the sense cut index and backwardsSite plus min will be the reverse cut index
                        forwardIndex = interval.getMinimumIndex() - 1 + i.forwardIndex;
                        // E.g. interval minimum 5 with a descriptor cut of forwardIndex 1 and
                        // backwardIndex 3 gives forward 5 and backward 7.
                        backwardIndex = interval.getMinimumIndex() - 1 + i.backwardIndex;
                    } else {
                        // annotation is on the reverse strand, so the cut indices are mirrored from the interval max
                        forwardIndex = interval.getMaximumIndex() - 1 - i.backwardIndex + 1;
                        // On this strand the descriptor's indices swap roles and count back from
                        // the maximum: with maximum 8, forwardIndex 1 and backwardIndex 3, forward
                        // is 8 - 3 = 5 and backward is 8 - 1 = 7.
                        backwardIndex = interval.getMaximumIndex() - 1 - i.forwardIndex + 1;
                    }
                    allCutPositions.add(new CutPosition(forwardIndex, backwardIndex));
                }
            }
        }
        // Same de-duplication and ordering as sortedUniqueCuts.
        List<CutPosition> allUniqueCutPositions =  new LinkedList<CutPosition>(new HashSet<CutPosition>(allCutPositions));
        Collections.sort(allUniqueCutPositions);
        return allUniqueCutPositions;
    }
}
