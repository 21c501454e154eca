package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.o;
import com.nordedex.geneious.common.restrictionAnalysis.q;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.InsertValidator;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationSorter;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public final class RestrictionSiteUtils {
    private static final Logger logger = Logger.getLogger (RestrictionSiteUtils.class.getName());

    private RestrictionSiteUtils() {}

    /**
     * Names the set, wraps it in a new document and adds it through DocumentUtilities; returns the
     * new annotated document paired with the set document. Returns null if naming is cancelled or
     * no document comes back.
     */
    public static Map.Entry<AnnotatedPluginDocument,EnzymeSetDocument> createEnzymeSetDocument(EnzymeSet set, boolean add, Component parentComponent) {
        Utils.b();
        String name = promptForSetName (set, parentComponent);
        if (name == null)
            return null;

        final EnzymeSetDocument document = new EnzymeSetDocument (set, name);
        List<AnnotatedPluginDocument> docs = DocumentUtilities.addAndReturnGeneratedDocuments (Collections.singletonList (DocumentUtilities.createAnnotatedPluginDocument (document)), add, Collections.<AnnotatedPluginDocument>emptyList());
        if (docs.isEmpty())
            return null;

        // A singleton map is used only to build an immutable Map.Entry holding both documents.
        return Collections.singletonMap (docs.get (0), document).entrySet().iterator().next();
    }
    
    /**
     * Runs creation on a new thread with no parent component, so any naming dialog has no owner
     * and the caller does not wait for the result.
     */
    public static void createEnzymeSetDocumentInBackground(final EnzymeSet es, final boolean add) {
        new Thread ("generateNewEnzymeSetDocumentInNewThread") {
            public void run() {
                createEnzymeSetDocument (es, add, null);
            }
        }.start();
    }

    /**
     *
     * @param set The set to name
     * @param parentComponent The component to use as the parent for the dialog.  May be null.
     * @return The chosen name.  Null if the user cancelled the dialog.
     */
    private static String promptForSetName (EnzymeSet set, Component parentComponent) {
        // When p.c() holds, the set's own name is used and no dialog is shown.
        if(p.c()) {
            return set.name();
        }
        // Title pluralises by count, e.g. "Name 1 enzyme" but "Name 3 enzymes".
        return Dialogs.showTextFieldDialog ("Set Name:", "", "Name " + set.size() + " enzyme" +
            (set.size() == 1 ? "" : "s"), parentComponent);
    }

    /**
     * Builds an enzyme set from the supplied documents.
     *
     * @param documents input documents.
     * @return a set containing every enzyme that cuts any of a list sequences in <code>documents</code>,
     * if the document contains no sequences, returns an empty set.
     */
    public static EnzymeSet enzymeSetFromDocuments (AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        StringBuilder nameBuffer = new StringBuilder ();
        Set<RestrictionEnzyme> enzymeList = new HashSet<RestrictionEnzyme> ();
        boolean first = true;
        for (AnnotatedPluginDocument apd : documents) {
            PluginDocument document = apd.getDocument ();
            if (document instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument nsd = (NucleotideSequenceDocument)document;
                Map<RestrictionEnzyme, List<SequenceAnnotation>> foundEnzymes = findEnzymes(nsd);
                // Documents that no enzyme cuts add nothing to the name, so the name lists only
                // contributing documents.
                if (foundEnzymes.isEmpty()) {
                    continue;
                } else if (first) {
                    first = false;
                } else {
                    nameBuffer.append (", ");
                }
                nameBuffer.append (apd.getName ());
                enzymeList.addAll (foundEnzymes.keySet());
			}
		}
        // With no contributing documents the name is just "Enzymes from " and the set is empty.
        return new EnzymeSet ("Enzymes from "+nameBuffer, enzymeList);
	}

    /**
     * Determines whether or not a given sequence contains SNPs annotated with Restriction Sites.
     *
     * @param doc The document to check.
     * @param requireFragmentCut whether to also count restriction sites that have no intervals.
     * @return  true iff the given sequence document contains restriction cuts (SNPs of type restriction site).
     */
    public static boolean hasRestrictionSites(NucleotideSequenceDocument doc, boolean requireFragmentCut) {
        for(SequenceAnnotation anno : InsertValidator.findRestrictionSites(doc)) {
            // With requireFragmentCut set, any restriction site counts even without intervals;
            // otherwise only sites with intervals count.
            if(requireFragmentCut || !anno.getIntervals().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get a list of the restriction SNP enzymes for a given sequence.  Only returns enzymes that actually
     * cut the sequence.
     *
     * @param document The sequence to find cuts for.
     * @return A map of restriction enzymes to the restriction cut SNPs cutting the sequence.
     */
    public static Map<RestrictionEnzyme, List<SequenceAnnotation>> findEnzymes(NucleotideSequenceDocument document) {
        return findEnzymesWithProgress(document, false, ProgressListener.EMPTY);
    }

    public static Map<RestrictionEnzyme, List<SequenceAnnotation>> findEnzymesWithProgress(NucleotideSequenceDocument document, boolean requireFragmentCut, ProgressListener progressListener) {
        // Returns early so the default enzyme set is not loaded when there is nothing to match.
        if(!hasRestrictionSites(document, requireFragmentCut)) {
            return Collections.emptyMap();
        }
        EnzymeSet enzymes = q.b().get(0);

        // keys keep the order in which the enzymes are first found
        Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymesToCuts = new LinkedHashMap<RestrictionEnzyme, List<SequenceAnnotation>>();

        // Weights the progress as 10% fetching, 10% sorting and 80% matching; the three
        // beginSubtask calls must stay in this order.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{0.1, 0.1, 0.8});
        progress.beginSubtask();
        List<SequenceAnnotation> matchedSNPs = SequenceUtilities.getAnnotationsOfType(document, "restriction site", true);

        progress.beginSubtask();
        // Sorting fixes the order in which enzymes are first added to the LinkedHashMap, and so
        // the key order of the result.
        AnnotationSorter.sort(matchedSNPs);


        progress.beginSubtask();
        int size = matchedSNPs.size();
        for (int i = 0; i < size; i++) {

            progress.setProgress(i, size);
            SequenceAnnotation matchedSNP = matchedSNPs.get(i);

            if (!requireFragmentCut && matchedSNP.getIntervals().isEmpty()) {
                continue;
            }

            // One annotation may name several enzymes joined by ", "; each name is matched
            // separately.
            Set<String> matchedEnzymeNames = new HashSet<String>(Arrays.asList(matchedSNP.getName().split(", ")));

            Set<RestrictionEnzyme> enzymesToAssociateWithThisMatch = new HashSet<RestrictionEnzyme>();

            String pattern = matchedSNP.getQualifierValue("Recognition pattern");
            try {
                // If the pattern parses, enzymes are built from the annotation's own names and
                // pattern; if parsing throws, they are looked up by name in the first enzyme set
                // from q.b().
                o.a(pattern);

                for (String matchedEnzymeName : matchedEnzymeNames) {
                    enzymesToAssociateWithThisMatch.add(RestrictionEnzyme.a(matchedEnzymeName, pattern));
                }
            } catch (DocumentOperationException e) {
                // Iterates over a copy of the enzyme set rather than the set itself.
                for (RestrictionEnzyme enzyme : new LinkedList<RestrictionEnzyme>(enzymes)) {
                    if (matchedEnzymeNames.contains(enzyme.a())) {
                        enzymesToAssociateWithThisMatch.add(enzyme);
                    }
                }
            }

            // The same annotation is added to the list of every enzyme it names.
            for (RestrictionEnzyme enzyme : enzymesToAssociateWithThisMatch) {
                List<SequenceAnnotation> foundOn = enzymesToCuts.get(enzyme);
                if(foundOn == null) {
                    foundOn = new ArrayList<SequenceAnnotation>();
                    enzymesToCuts.put(enzyme, foundOn);
                }
                foundOn.add(matchedSNP);
            }
        }
        return enzymesToCuts;
    }

    /**
     * Convert the annotations on the given document with type "restriction site"
     * into a list of {@link RestrictionInformation}s.
     *
     * @param doc The Document with restriction site annotations.
     * @return A list of {@link RestrictionInformation} extracted from annotations on doc.
     *      This excludes SNPs with type "restriction site" but no intervals.
     *      The list will be empty if no restriction site annotations are found.
     */
    public static List<RestrictionInformation> getRestrictionInformation(NucleotideSequenceDocument doc) {
        return getRestrictionInformationWithProgress(doc, ProgressListener.EMPTY);
    }

    public static List<RestrictionInformation> getRestrictionInformationWithProgress(NucleotideSequenceDocument doc, ProgressListener progressListener) {
        // Only sites with intervals count here, matching the skip below.
        if(!hasRestrictionSites(doc, false)) {
            return Collections.emptyList();
        }
        List<RestrictionInformation> restrictionInformations = new ArrayList<RestrictionInformation>();

        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[]{0.1, 0.1, 0.8});
        progress.beginSubtask();
        List<SequenceAnnotation> matchedSNPs = SequenceUtilities.getAnnotationsOfType(doc, "restriction site", true);

        progress.beginSubtask();
        AnnotationSorter.sort(matchedSNPs);

        progress.beginSubtask();
        int size = matchedSNPs.size();
        for (int i = 0; i < size; i++) {

            progress.setProgress(i, size);
            SequenceAnnotation cutAnno = matchedSNPs.get(i);

            if(cutAnno.getIntervals().isEmpty()) {
                continue;
            }

            // Each interval of a site becomes its own RestrictionInformation.
            for(int intervalIndex = 0; intervalIndex < cutAnno.getIntervals().size(); intervalIndex++) {
                try {
                    RestrictionInformation restrictionInformation = new RestrictionInformation(cutAnno, intervalIndex);
                    restrictionInformations.add(restrictionInformation);
                } catch (DocumentOperationException e) {
                    // intervals that can't be converted are skipped
                }
            }
        }

        return restrictionInformations;
    }

    /**
     * Get a list of all cut positions for a given sequence, with duplicates removed.
     *
     * The restriction site annotations on the sequence are used as the source of cuts.
     *
     * @param document The sequence to extract cut locations from.
     * @return A list of restriction cut locations, sorted from first cut to last.
     */
    public static List<CutPosition> findCutPositions(NucleotideSequenceDocument document) {
        List<CutPosition> cutPositions = new LinkedList<CutPosition>();
        
        for(SequenceAnnotation anno : InsertValidator.findRestrictionSites(document)) {
            cutPositions.addAll(getCutPositions(anno));
        }

        // Sites sharing a cut, such as isoschizomers, give one entry after de-duplication.
        return sortedUniqueCutPositions(cutPositions);
    }

    /**
     * Cut positions are keys; each lists every restriction site annotation producing that cut. Key
     * order is unspecified.
     */
    public static Map<CutPosition, List<SequenceAnnotation>> mapCutPositionsToAnnotations(NucleotideSequenceDocument document) {

        Map<CutPosition, List<SequenceAnnotation>> result = new HashMap<CutPosition, List<SequenceAnnotation>>();

        for(SequenceAnnotation anno : InsertValidator.findRestrictionSites(document)) {
            for(CutPosition pos : getCutPositions(anno)) {
                if(!result.containsKey(pos)) {
                    result.put(pos, new ArrayList<SequenceAnnotation>());
                }
                result.get(pos).add(anno);
            }
        }

        return result;
    }

    private static List<CutPosition> sortedUniqueCutPositions(List<CutPosition> cutPositions) {
        // Relies on CutPosition equals/hashCode for de-duplication and on its natural order for
        // sorting.
        ArrayList<CutPosition> unique = new ArrayList<CutPosition>(new HashSet<CutPosition>(cutPositions));
        Collections.sort(unique);
        return unique;
    }

    /**
     * Takes a list of SequenceAnnotations and returns a list of CutPositions
     *
     * @param matchedSNPs annotations in a sequence document that correspond to cuts
     * @return a list of cut positions represented by matchedSNPs
     */
    public static List<CutPosition> cutPositionsOfAnnotations(List<SequenceAnnotation> matchedSNPs){
        List<CutPosition> cutPositions = new ArrayList<CutPosition>();
        for (SequenceAnnotation matchedSNP : matchedSNPs) {
            cutPositions.addAll(getCutPositions(matchedSNP));
        }
        return sortedUniqueCutPositions(cutPositions);
    }

    /**
     * Gets CutPositions representing the given restriction site annotation
     * @param annotation The restriction site to find CutPositions for
     * @return A list containing the CutPositions represented by the given restriction site annotation
     */
    public static List<CutPosition> getCutPositions(SequenceAnnotation annotation){
        String annotationType = annotation.getType();
        // Case-insensitive check; any other type is rejected with IllegalArgumentException rather
        // than returning an empty list.
        if (!annotationType.equalsIgnoreCase("restriction site")) {
            throw new IllegalArgumentException("Can't extract cut positions from " + annotationType + " annotations.");
        }
        List<CutPosition> result = new LinkedList<CutPosition>();
        o spec = null;
        String pattern = annotation.getQualifierValue("Recognition pattern");
        try {
            spec = o.a(pattern);
        } catch (DocumentOperationException e) {
            logger.warning(e.getMessage());
        }
        // An unparseable recognition pattern is only logged and yields an empty list.
        if(spec == null) {
            return result;
        }

        List<SequenceAnnotationInterval> siteIntervals = annotation.getIntervals();

        for (SequenceAnnotationInterval siteInterval : siteIntervals) {

            boolean forward = siteInterval.getDirection().equals(SequenceAnnotationInterval.Direction.leftToRight);
            for (CutPosition position : spec.a()) {
                int offsetLeft, offsetRight;
                if (forward) {
                    // Converts the 1-based interval start to a 0-based offset plus the spec's cut
                    // offsets; e.g. minimum 10 with cut a=1 gives 10.
                    offsetLeft = siteInterval.getMinimumIndex() - 1 + position.a;
                    offsetRight = siteInterval.getMinimumIndex() - 1 + position.b;
                } else {
                    // On the reverse strand cuts are mirrored from the interval maximum and a and
                    // b swap sides; e.g. maximum 20 with b=5 gives a left offset of 15.
                    offsetLeft = siteInterval.getMaximumIndex() - 1 - position.b + 1;
                    offsetRight = siteInterval.getMaximumIndex() - 1 - position.a + 1;
                }
                result.add(new CutPosition(offsetLeft, offsetRight));
            }
        }

        LinkedList<CutPosition> duplicatesRemoved = new LinkedList<CutPosition>(new HashSet<CutPosition>(result));
        Collections.sort(duplicatesRemoved);

        return duplicatesRemoved;
    }
}
