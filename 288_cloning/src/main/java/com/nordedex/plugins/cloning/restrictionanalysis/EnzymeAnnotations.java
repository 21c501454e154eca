package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.privateapi.DesignSettings;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetStore;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.EnzymeSetFinder;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.AnnotationSorter;
import com.nordedex.utilities.ThreadUtilities;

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

public final class EnzymeAnnotations {
    private EnzymeAnnotations() {
        // No op.
    }

    private static final Logger logger = Logger.getLogger(EnzymeAnnotations.class.getName());

    /**
     * Wrap a collection of enzymes in a new document.  If possible, generate a name for the set of enzymes.
     * Otherwise, ask the user.
     *
     * @param enzymes A non-null, non-empty collection of enzymes.
     * @param addToDocuments Whether to add the document to the document list.
     * @param parent The parent {@link java.awt.Dialog} or {@link java.awt.Frame} for any modal dialogs presented to
     * the user.
     * @return A new enzyme set document, or null if the process failed or was canceled.
     */
    public static Map.Entry<AnnotatedPluginDocument,EnzymeSetDocument> createEnzymeSetDocument(
            EnzymeSet enzymes, boolean addToDocuments, Component parent) {
        // Must run on the thread ThreadUtilities expects, because a modal dialog may be shown. The
        // background-thread helper below also calls this.
        ThreadUtilities.checkThread();

        String name = askSetName(enzymes, parent);

        // A null name means the user cancelled the dialog.
        if (name == null) {
            return null;
        }

        EnzymeSetDocument document = new EnzymeSetDocument(enzymes, name);
        final AnnotatedPluginDocument wrapped =
                DocumentUtilities.createAnnotatedPluginDocument(document);
        List<AnnotatedPluginDocument> added = DocumentUtilities.addAndReturnGeneratedDocuments(
                Collections.singletonList(wrapped),
                addToDocuments,
                Collections.<AnnotatedPluginDocument>emptyList());

        if (added.isEmpty()) {
            return null;
        } else {
            // Creates a single immutable pair from the added document and the unwrapped enzyme
            // set.
            return Collections.singletonMap(added.get(0),
                    document).entrySet().iterator().next();
        }
    }

    /**
     * Generate an enzyme set document on a new thread.
     *
     * @param set The set of enzymes to save.
     * @param addToDocuments Whether to add the document to the Geneious document list.
     */
    public static void createEnzymeSetDocumentInNewThread(final EnzymeSet set, final boolean addToDocuments) {
        // Runs on a plain thread with no parent component, so any dialog appears unparented and
        // the result is thrown away.
        new Thread("generateNewEnzymeSetDocumentInNewThread") {
            @Override
            public void run() {
                createEnzymeSetDocument(set, addToDocuments, null);
            }
        }.start();
    }

    private static String askSetName(final EnzymeSet set, Component parent) {
        // Headless runs never prompt and reuse the set's own name.
        if (DesignSettings.isHeadless()) {
            return set.name();
        }

        String title = "Name " + set.size() + " enzyme" + (set.size() == 1 ? "" : "s");
        // Returns null when the user cancels, which aborts document creation.
        return Dialogs.showTextFieldDialog("Set Name:", "", title, parent);
    }

    public static EnzymeSet createEnzymeSetFromDocuments(AnnotatedPluginDocument[] documents)
            throws DocumentOperationException {
        StringBuilder name = new StringBuilder();
        Set<Enzyme> enzymes = new HashSet<Enzyme>();
        boolean firstName = true;

        for (AnnotatedPluginDocument annotatedDocument : documents) {
            PluginDocument document = annotatedDocument.getDocument();

            if (document instanceof NucleotideSequenceDocument) {
                Set<Enzyme> newSet = EnzymeAnnotations.findEnzymeSites((NucleotideSequenceDocument)document).keySet();

                if (!newSet.isEmpty()) {
                    if (firstName) {
                        firstName = false;
                    } else {
                        name.append(", ");
                    }

                    name.append(annotatedDocument.getName());
                    enzymes.addAll(newSet);
                }
            }
        }

        // If no document has any site, the result is an empty set named "Enzymes from ".
        return new EnzymeSet("Enzymes from " + name, enzymes);
    }

    /**
     * Return whether the given document contains at least one non-empty restriction site annotation.
     *
     * @param document The sequence to inspect.
     * @param includeEmpty Return <code>true</code> if <code>document</code> includes any restriction site annotation,
     * regardless of whether it is empty.
     * @return <code>true</code> equivalent to <code>EnzymeAnnotations.findEnzymeSites(document).isEmpty()</code>, or
     * <code>false</code> equialent to <code>EnzymeAnnotations.findEnzymeSites(document, true).isEmpty()</code>.
     */
    public static boolean hasRestrictionSites(NucleotideSequenceDocument document, boolean includeEmpty) {
        for (SequenceAnnotation annotation : EnzymeSetFinder.findRestrictionSites(document)) {
            if (!includeEmpty && annotation.getIntervals().isEmpty()) {
                continue;
            }

            return true;
        }

        return false;
    }

    /**
     * Identify the set, if it exists, of all Enzymes for which an annotation on <code>document</code> indicates a
     * match.
     *
     * @param sequence The sequence to inspect.  Should not be <code>null</code>.
     * @return A map from each Enzyme found on <code>document</code> to a list the SequenceAnnotations that point to its
     * restriction sites.
     */
    public static Map<Enzyme, List<SequenceAnnotation>> findEnzymeSites(NucleotideSequenceDocument sequence) {
        return findEnzymeSites(sequence, false, ProgressListener.EMPTY);
    }

    /**
     * Identify the set, if it exists, of all Enzymes for which an annotation on <code>document</code> indicates a
     * match.
     *
     * @param sequence The sequence to inspect.  Should not be <code>null</code>.
     * @param includeEmpty if the returned set should include an Enzyme named only by empty restriction site
     * annotations.
     * @param progressListener Receives the progress of the search.
     * @return A map from each Enzyme found on <code>document</code> to a list the SequenceAnnotations that point to its
     * restriction sites.
     */
    public static Map<Enzyme, List<SequenceAnnotation>> findEnzymeSites(NucleotideSequenceDocument sequence,
                                                                               boolean includeEmpty, ProgressListener progressListener) {
        // This quick check avoids fetching the enzyme store and sorting annotations for sequences
        // that have no sites.
        if (!hasRestrictionSites(sequence, includeEmpty)) {
            return Collections.emptyMap();
        }

        // Assumes the first stored enzyme set is a full EnzymeSet; it is used only to look up
        // enzymes by name when a pattern cannot be parsed.
        EnzymeSet enzymes = (EnzymeSet) EnzymeSetStore.getEnzymeSets().get(0);
        Map<Enzyme, List<SequenceAnnotation>> enzymeMap =
                new LinkedHashMap<Enzyme, List<SequenceAnnotation>>();
        // Progress weights: 10% for fetching, 10% for sorting and 80% for the per-annotation loop.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener,
                new double[]{0.1, 0.1, 0.8});

        compositeProgressListener.beginSubtask();
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(
                sequence,
                "restriction site",
                true);

        compositeProgressListener.beginSubtask();
        AnnotationSorter.sort(annotations);

        compositeProgressListener.beginSubtask();
        for (int i = 0, multipleAnnotationsSize = annotations.size(); i < multipleAnnotationsSize; i++) {
            compositeProgressListener.setProgress(i, multipleAnnotationsSize);
            SequenceAnnotation annotation = annotations.get(i);

            if (!includeEmpty && annotation.getIntervals().isEmpty()) {
                continue;
            }

            // Splits the ", "-joined group names made by groupAnnotations; duplicate names
            // collapse into one.
            Set<String> enzymeNames = new HashSet<String>(Arrays.asList(annotation.getName().split(", ")));
            String pattern = annotation.getQualifierValue("Recognition pattern");
            Set<Enzyme> fromSite = new HashSet<Enzyme>();

            try {
                // Parsing only validates the pattern. A valid pattern rebuilds the enzymes from
                // names plus pattern, while an invalid or missing one falls back to looking up the
                // names in the stored set, and unknown names are dropped.
                RecognitionSite.parse(pattern);

                for (String name : enzymeNames) {
                    fromSite.add(Enzyme.create(name, pattern));
                }
            } catch (DocumentOperationException e) {
                for (Enzyme enzyme : new LinkedList<Enzyme>(enzymes)) {
                    if (enzymeNames.contains(enzyme.getName())) {
                        fromSite.add(enzyme);
                    }
                }
            }

            // An annotation is listed once under each distinct enzyme it names, and map keys keep
            // the order of first appearance in the sorted annotations.
            for (Enzyme fromThisSite : fromSite) {
                List<SequenceAnnotation> map = enzymeMap.get(fromThisSite);

                if (map == null) {
                    map = new ArrayList<SequenceAnnotation>();
                    enzymeMap.put(fromThisSite, map);
                }

                map.add(annotation);
            }
        }

        return enzymeMap;
    }


    /**
     * Compute the list of cut positions actually listed in <code>annotations</code>.
     *
     * @param sequence A sequence to inspect
     * @return The list of all cut positions represented by annotations on <code>sequence</code> of type
     * <code>restrction site</code>.
     * @see #getCutPositions(List)
     * @see #getCutPositions(com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation)
     */
    public static List<CutPosition> getCutPositions(NucleotideSequenceDocument sequence) {
        List<CutPosition> positions = new LinkedList<CutPosition>();

        for (SequenceAnnotation annotation : EnzymeSetFinder.findRestrictionSites(sequence)) {
            positions.addAll(getCutPositions(annotation));
        }

        return sortedUnique(positions);
    }

    /**
     * Inspect <code>sequence</code> for all restriction site annotations and return a map of all cut positions found
     * on those annotations to the annotations that indicate that cut position.
     *
     * @param sequence Any sequence produced by Geneious.  Should not be <code>null</code>.
     * @return A map of each enzymatic cut position indicated by restriction site annotations on <code>sequence</code>
     * to all such annotations that name that cut site.
     * @see #getCutPositions(com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation)
     * @see #getCutPositions(List)
     */
    public static Map<CutPosition, List<SequenceAnnotation>> getCutPositionMap(
            NucleotideSequenceDocument sequence) {
        Map<CutPosition, List<SequenceAnnotation>> cutPositions =
                new HashMap<CutPosition, List<SequenceAnnotation>>();

        for (SequenceAnnotation annotation : EnzymeSetFinder.findRestrictionSites(sequence)) {
            for (CutPosition position : getCutPositions(annotation)) {
                if (!cutPositions.containsKey(position)) {
                    cutPositions.put(position, new ArrayList<SequenceAnnotation>());
                }

                cutPositions.get(position).add(annotation);
            }
        }

        return cutPositions;
    }

    private static List<CutPosition> sortedUnique(List<CutPosition> positions) {
        // Duplicates are removed by equality before sorting, so the result is ascending and
        // distinct.
        LinkedList<CutPosition> sorted = new LinkedList<CutPosition>(new HashSet<CutPosition>(positions));
        Collections.sort(sorted);

        return sorted;
    }

    /**
     * Condense and sort the list of enzyme cut positions represented by <code>annotations</code>.
     *
     * @param annotations A set of annotations typically, but not necessarily, produced as an output of a prior {@link
     * #findEnzymeSites(NucleotideSequenceDocument)} call.
     * @return A sorted and uniqued list of all cut positions current represented in <code>annotations</code>.
     */
    public static List<CutPosition> getCutPositions(List<SequenceAnnotation> annotations) {
        List<CutPosition> positions = new ArrayList<CutPosition>();

        for (SequenceAnnotation annotation : annotations) {
            positions.addAll(getCutPositions(annotation));
        }

        return sortedUnique(positions);
    }

    /**
     * Infer and return in sorted order the cut positions, relative to the start of the sequence, indicated by a
     * restriciton site annotation.
     *
     * @param annotation A restriction site annotation to inspect.
     * @return Absolute integer cut positions indicated by <code>annotations<code>, or the empty list if the annotation
     * represents an unrecognized enzyme or if <code>annotations</code> is empty.
     */
    public static List<CutPosition> getCutPositions(SequenceAnnotation annotation) {
        String type = annotation.getType();

        // Case-insensitive check, so "Restriction Site" annotations are accepted too.
        if (!type.equalsIgnoreCase("restriction site")) {
            throw new IllegalArgumentException("Can't extract cut positions from " + type + " annotations.");
        }

        List<CutPosition> cutPositions = new LinkedList<CutPosition>();
        String recognitionPattern = annotation.getQualifierValue("Recognition pattern");
        RecognitionSite site = null;

        try {
            // A pattern that cannot be parsed is logged and yields an empty list instead of
            // failing.
            site = RecognitionSite.parse(recognitionPattern);
        } catch (DocumentOperationException e) {
            logger.warning(e.getMessage());
        }

        if (site != null) {
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                boolean leftToRight = interval.getDirection().equals(SequenceAnnotationInterval.Direction.leftToRight);

                for (CutPosition cutPosition : site.getCutPositions()) {
                    int start;
                    int end;

                    if (leftToRight) {
                        // Forward: offsets count from the one-based minimum converted to
                        // zero-based, e.g. minimum 11 with cut (1,5) gives (11,15).
                        start = interval.getMinimumIndex() - 1 + cutPosition.first;
                        end = interval.getMinimumIndex() - 1 + cutPosition.second;
                    } else {
                        // Reverse: offsets are mirrored from the maximum and swapped, e.g. maximum
                        // 16 with cut (1,5) gives (11,15), which matches
                        // RestrictionMatch.toCutPosition.
                        start = interval.getMaximumIndex() - 1 - cutPosition.second + 1;
                        end = interval.getMaximumIndex() - 1 - cutPosition.first + 1;
                    }

                    cutPositions.add(new CutPosition(start, end));
                }
            }
        }

        // Pack the cut positions and make it a sorted list.
        LinkedList<CutPosition> unique = new LinkedList<CutPosition>(new HashSet<CutPosition>(cutPositions));

        Collections.sort(unique);
        return unique;
    }
}
