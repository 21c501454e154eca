package com.nordedex.plugins.restrictionAnalysis;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionInformation;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval$Direction;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Static utility methods for restriction analysis.
 *
 */

public final class RestrictionAnalysisUtilities {
    private static final Logger logger = Logger.getLogger(RestrictionAnalysisUtilities.class.getName());

    private RestrictionAnalysisUtilities() {
    }

    /**
     * Returns a list of matches for a restriction pattern.
     *
     * @param recognitionPattern
     *          Pattern to be looked for.
     * @param subject
     *          Strand in which to search for pattern.
     * @param isCircular
     *          Should this be a circular search?
     * @param min
     *          Minimum number of matches.
     * @param max
     *          Maximum number of matches.
     * @return the matches, or an empty list if there are fewer than min or more than max of them.
     */
    public static List findMatches(
            RestrictionPattern recognitionPattern,
            String subject,
            boolean isCircular,
            int min,
            int max) {

        MatchIterator matchIterator = new SinglePatternMatchIterator(recognitionPattern, subject, isCircular);

        int i = 0;
        List results = new LinkedList();
        // Stops after max + 1 matches, so too many matches are detected without walking them all.
        // Example: max 2 with five matches stops at i = 3.
        while (i <= max && matchIterator.hasNext()) {
            results.add(matchIterator.next());
            i++;
        }
        // Too few and too many matches both return the same empty list, so callers cannot tell
        // them apart from no match. The empty list cannot be modified.
        if (i < min || i > max) {
            // We found too few or too many matches.
            return Collections.emptyList();
        }

        return results;
    }

    /**
     * Creates a new EnzymeSetDocument from a set of enzymes.  Prompts the user
     * for a name for the enzyme set, unless running from a script.
     *
     * @param enzymeSet The enzymes to be saved.
     * @param autoSave whether the document should be saved immediately
     * @return the {@link AnnotatedPluginDocument} wrapping the new {@link EnzymeSetDocument}
     */
    public static AnnotatedPluginDocument createEnzymeSetDocument(
            EnzymeSet enzymeSet,
            boolean autoSave) {
        // Example: "Name 1 enzyme" for one enzyme and "Name 3 enzymes" for three.
        String proposedName = "Name " + enzymeSet.size() + " enzyme" + (enzymeSet.size() == 1 ? "" : "s");
        // When running from a script, no dialog is shown and the set's own name is used.
        String serverEnzymeSetName = PrivateApiUtilities.isRunningFromScript() ? enzymeSet.getName() : Dialogs.showInputDialog((Component) null, "Set Name:", "", proposedName);

        // A null name, from the dialog or from the set, creates no document, and the caller gets
        // null.
        if(serverEnzymeSetName == null) {
            return null;
        }
        AnnotatedPluginDocument newEnzymeSetDocument = DocumentUtilities.createAnnotatedPluginDocument(
                new EnzymeSetDocument(enzymeSet, serverEnzymeSetName)
        );
        DocumentUtilities.addGeneratedDocument(newEnzymeSetDocument, autoSave);
        return newEnzymeSetDocument;
    }

    /**
     * Checks to see whether this document has any sort of annotation indicating possible restriction sites.
     *
     * @param document Document to check for restriction annotations.
     * @return {@literal true} iff this document has restriction annotations.
     */
    public static boolean hasRestrictionSites(NucleotideSequenceDocument document) {
        List annotations = document.getSequenceAnnotations();
        for (Object annotation1 : annotations) {
            SequenceAnnotation annotation = (SequenceAnnotation) annotation1;
            // The type must equal "restriction site" exactly. Such an annotation with no intervals
            // does not count.
            if (annotation.getType().equals("restriction site")) {
                if (!annotation.getIntervals().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the enzymes that have restriction sites in the specified <code>annotatedPluginDocument</code>,
     * and the list of restriction site annotations.
     *
     * @param annotatedPluginDocument The document to search
     * @return a mapping between enzymes at that site, and the corresponding annotation for that site.
     */
    public static Map getEnzymeSites(NucleotideSequenceDocument annotatedPluginDocument) {
        // Returning early avoids copying the default enzyme set when there is nothing to match.
        if(!hasRestrictionSites(annotatedPluginDocument)) {
            return Collections.emptyMap();
        }

        // Enzymes are looked up only in the default set. Annotated names that are not in it are
        // left out of the result.
        EnzymeSet enzymeSet = Rebase.copyDefaultEnzymeSet();

        Map<RestrictionEnzyme, SequenceAnnotation> result = new HashMap<RestrictionEnzyme, SequenceAnnotation>();

        List annotations = annotatedPluginDocument.getSequenceAnnotations();
        for (Object annotation1 : annotations) {
            SequenceAnnotation annotation = (SequenceAnnotation) annotation1;
            if (annotation.getType().equals("restriction site")) {
                String shortDescription = annotation.getShortDescription();
                // The short description is read as a ", "-separated list of enzyme names, each
                // matched exactly.
                Set enzymeNames = new HashSet(Arrays.asList(shortDescription.split(", ")));
                String recognitionPattern = annotation.getQualifierValue("Recognition pattern");
                List enzymes;
                try {
                    RecognitionInformation recognitionInformation = RecognitionInformation.parse(recognitionPattern);
                    // Candidates are narrowed to enzymes with the same cut positions. An
                    // unparseable pattern falls back to every enzyme, still filtered by name.
                    enzymes = enzymeSet.getEnzymesForPattern(recognitionInformation.getCutPositions());
                } catch (IllegalArgumentException e) {
                    enzymes = new LinkedList(enzymeSet);
                }

                for (Object enz : enzymes) {
                    RestrictionEnzyme enzyme = (RestrictionEnzyme) enz;
                    if (enzymeNames.contains(enzyme.getName())) {
                        // An enzyme named in several annotations keeps only the last annotation
                        // seen.
                        result.put(enzyme, annotation);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param enzymeSetAnnotatedPluginDocuments Enzyme Sets from which to get enzymes
     * @return the enzymes from the specified documents, as an EnzymeSet.
     */
    public static EnzymeSet combineEnzymeSets(AnnotatedPluginDocument[] enzymeSetAnnotatedPluginDocuments) {
        List enzymeSets = new LinkedList();
        for (AnnotatedPluginDocument annotatedPluginDocument : enzymeSetAnnotatedPluginDocuments) {
            PluginDocument document = annotatedPluginDocument.getDocument();
            if (document instanceof EnzymeSetDocument) {
                enzymeSets.add(((EnzymeSetDocument) document).getEnzymeSet());
            }
        }
        // Documents that are not enzyme sets are skipped.
        return EnzymeSet.union(enzymeSets);
    }

    /**
     * Finds all the cut sites for all the sequence annotations on this document which are restriction annotations
     *
     * @param document the document to get cut sites from
     * @return the List of cut sites for the given document
     */
    public static List getDocumentCutPositions(NucleotideSequenceDocument document) {
        List<CutPosition> positionList = new LinkedList<CutPosition>();

        List annotations = document.getSequenceAnnotations();
        for (Object obj1 : annotations) {
            SequenceAnnotation annotation = (SequenceAnnotation) obj1;
            if (annotation.getType().equals("restriction site")) {
                positionList.addAll(getAnnotationCutPositions(annotation));
            }
        }
        // Repeated cuts across annotations collapse through CutPosition equality, then the list is
        // sorted by CutPosition's natural order.
        positionList = new LinkedList<CutPosition>(new HashSet<CutPosition>(positionList));
        Collections.sort(positionList);
        return positionList;
    }

    /**
     * @param annotation the SequenceAnnotation to get cut sites from
     * @return the List of cut sites for the given SequenceAnnotation
     */
    public static List getAnnotationCutPositions(SequenceAnnotation annotation) {
        List<CutPosition> positionList;

        String type = annotation.getType();
        if (!type.equals("restriction site")) {
            // Only "restriction site" annotations can be read. Any other type throws.
            throw new IllegalArgumentException("Can't extract cut positions from " + type + " annotations.");
        }

        positionList = new LinkedList<CutPosition>();

        // A pattern that fails to parse is logged, and the annotation then contributes no cuts.
        RecognitionInformation RI = null;
        String recognitionPattern = annotation.getQualifierValue("Recognition pattern");
        try {
            RI = RecognitionInformation.parse(recognitionPattern);
        } catch (IllegalArgumentException e) {
            logger.warning(e.getMessage());
        }

        if(RI != null) {
            for (SequenceAnnotationInterval interval : (List<SequenceAnnotationInterval>) annotation.getIntervals()) {
                for (CutPosition pos : (List<CutPosition>) (List) RI.getCutPositions()) {
                    // cut positions are relative to the start of the given annotation interval
                    // so we need to offset them with regards to where the interval starts on the entire sequence
                    int cutStart, cutEnd;
                    if (interval.getDirection().equals(SequenceAnnotationInterval$Direction.leftToRight)) {
                        // Forward strand: the pattern offsets are added to the interval's minimum
                        // index minus one. Example: minimum 11 with offsets (2,4) gives (12,14).
                        cutStart = interval.getMinimumIndex() - 1 + pos.start;
                        cutEnd = interval.getMinimumIndex() - 1 + pos.end;
                    } else {
                        // Reverse strand: offsets are mirrored from the maximum index, so start
                        // and end swap roles. Example: maximum 20 with offsets (2,4) gives
                        // (16,18).
                        cutStart = interval.getMaximumIndex() - 1 - pos.end + 1;
                        cutEnd = interval.getMaximumIndex() - 1 - pos.start + 1;
                    }
                    positionList.add(new CutPosition(cutStart, cutEnd));
                }
            }
        }

        // Intervals that produce the same cut collapse to one entry before sorting.
        positionList = new LinkedList<CutPosition>(new HashSet<CutPosition>(positionList));
        Collections.sort(positionList);

        return positionList;
    }
}
