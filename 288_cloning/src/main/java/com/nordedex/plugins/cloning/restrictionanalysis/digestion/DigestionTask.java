/*
 * Digests each nucleotide sequence in the given documents, whether standalone or inside a sequence
 * list. A sequence is cut either at caret positions in the current selection or at the restriction
 * sites found for the chosen enzymes. The resulting fragments are passed to the operation callback
 * together with PointLigationOptions that describe each fragment's origin and ends. sequenceIndex
 * counts sequences across all documents in order so that it can be matched against selection
 * indices, while subIndex is the position inside a list document, or -1 for a standalone sequence.
 * Names of sequences with no cut site are collected during processing and reported together once
 * processing ends. Subclasses supply annotateDocument, which wraps every output document before it
 * is added.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.common.privateapi.DesignSettings;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionPattern;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionSite;
import com.nordedex.geneious.common.restrictionAnalysis.Enzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.insertoperation.DocumentSplitter;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionMatch;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotations;
import com.nordedex.plugins.cloning.restrictionanalysis.MatchFinder;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeCutUtils;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.FragmentSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

public abstract class DigestionTask {
    private final AnnotatedPluginDocument[] documents;
    private final SequenceSelection selection;
    private final DigestOptions options;
    private final DocumentOperation.OperationCallback callback;
    /**
     * Accumulates over the whole run and is returned directly by getNoCutSiteNames, so callers see
     * the live list.
     */
    private final List<String> noCutSiteNames = new LinkedList<String>();

    DigestionTask(AnnotatedPluginDocument[] documents, SequenceSelection selection, DigestOptions options, DocumentOperation.OperationCallback callback) {
        this.documents = documents;
        this.selection = selection;
        this.options = options;
        this.callback = callback;
    }

    /**
     * The report comes after processing so that every uncut sequence ends up in one dialog rather
     * than one dialog per sequence.
     */
    void run() throws DocumentOperationException {
        processDocuments();
        reportNoCutSites();
    }

    private void processDocuments() throws DocumentOperationException {
        // This counter advances only for nucleotide sequences, so documents of any other type do
        // not shift the indices used to match selection intervals.
        int sequenceIndex = 0;
        for (AnnotatedPluginDocument apd : documents) {
            PluginDocument doc = apd.getDocumentOrNull();
            if (doc instanceof NucleotideSequenceDocument) {
                digestDocument(sequenceIndex, (NucleotideSequenceDocument) doc, apd, -1);
                sequenceIndex++;
            } else if (doc instanceof SequenceListDocument) {
                List<NucleotideSequenceDocument> list = ((SequenceListDocument) doc).getNucleotideSequences();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    digestDocument(sequenceIndex, list.get(i), apd, i);
                    sequenceIndex++;
                }
            }
        }
    }

    /**
     * One name gives a single sentence, and several names give an HTML bullet list. No dialog is
     * shown during tests or when dialogs are suppressed.
     */
    private void reportNoCutSites() {
        List<String> fragmentNames = getNoCutSiteNames();
        if (!fragmentNames.isEmpty() && !DesignSettings.shouldSuppressDialogs()) {
            int size = fragmentNames.size();
            String message;
            if (size == 1) {
                message = "None of the candidate enzymes cut the sequence '" + fragmentNames.get(0) + "'.";
            } else {
                StringBuilder body = new StringBuilder("No cut sites were found for the following " + size + " documents:" + "<ul>");
                for (String name : fragmentNames) {
                    body.append("<li>").append(name).append("</li>");
                }
                body.append("</ul>");
                message = body.toString();
            }

            if (!TestGeneious.isRunningTest() && !DesignSettings.shouldSuppressDialogs()) {
                Dialogs.showMessageDialog(message, "No fragments produced",
                        GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    private void digestDocument(int sequenceIndex, NucleotideSequenceDocument doc, AnnotatedPluginDocument source, int subIndex) throws DocumentOperationException {
        // In caret mode, only empty selections on this sequence become cut positions.
        boolean interestedInDescendants = callback.isInterestedInParentDescendants();
        if (options.isCutAtSelection()) {
            List<CutPosition> cutPositions = new ArrayList<CutPosition>();

            List<SequenceSelection.SelectionInterval> selectionsToCut = selection.getIntervals(true);
            for (SequenceSelection.SelectionInterval selectionInterval : selectionsToCut) {
                if (selectionInterval.getSequenceIndex().getSequenceIndex() == sequenceIndex) {
                    // Only carets (empty selections) are used as cut positions
                    if (selectionInterval.getFromResidue() == selectionInterval.getToResidue()) {
                        cutPositions.add(new CutPosition(selectionInterval.getFromResidue(), selectionInterval.getFromResidue()));
                    }
                }
            }
            List<NucleotideSequenceDocument> fragments = DocumentSplitter.fragmentAtCutSites(doc, cutPositions);
            List<PointLigationOptions> fragmentOptions = new ArrayList<PointLigationOptions>();
            for(int i = 0; i < fragments.size(); i++) {
                // Fragment bounds are read from selectionsToCut by fragment index. For example, if
                // carets at 100 and 250 are the only intervals on a sequence of length 400, the
                // fragments are 1..100, 101..250 and 251..400.
                int minResidue = i == 0 ? 1 : selectionsToCut.get(i - 1).getFromResidue() + 1;
                int maxResidue = i == fragments.size() - 1 ? doc.getSequenceLength() : selectionsToCut.get(i).getFromResidue();
                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(minResidue, maxResidue);
                // A circular sequence has no terminal ends, so both flags stay false for it.
                boolean leftTerminal = !doc.isCircular() && interval.getMinimumIndex() == 1;
                boolean rightTerminal = !doc.isCircular() && interval.getMaximumIndex() == doc.getSequenceLength();
                FragmentSource source1 = new FragmentSource(0, source.getURN(), subIndex, interval, interestedInDescendants,
                        leftTerminal, rightTerminal);
                fragmentOptions.add(new PointLigationOptions(source1, fragments.get(i), false));
            }
            addFragments(source, fragments, fragmentOptions, "Digestion of " + doc.getName(), interestedInDescendants);
        } else {
            // The keys are recognition sites when grouping by enzyme; otherwise every site sits
            // under a single null key and the whole set is digested at once.
            Map<RecognitionSite, Set<RestrictionSite>> byTag = findCutSites(options, doc);
            if (byTag.isEmpty()) {
                noCutSiteNames.add(doc.getName());
                return;
            }
            // The overlap check runs only in combined mode, where all enzymes cut the same copy;
            // when grouping, each group is a separate digestion.
            boolean prettyName = options.isGroupByEnzyme();
            if (!prettyName) {
                List<RestrictionSite> list = new ArrayList<RestrictionSite>(byTag.values().iterator().next());
                checkOverlaps(doc.getName(), list);
            }
            for (Set<RestrictionSite> list : byTag.values()) {
                List<NucleotideSequenceDocument> fragments = DocumentSplitter.fragmentDocument(doc, list);
                // A sorted copy is made because DigestFragments needs neighbouring entries to be
                // neighbouring cuts. Fragment i from the splitter is paired with
                // createFragment(i).
                List<RestrictionSite> ordered = new ArrayList<RestrictionSite>(list);
                Collections.sort(ordered);
                List<PointLigationOptions> fragmentOptions = new ArrayList<PointLigationOptions>();
                DigestFragments digestFragments = DigestFragments.create(source.getURN(), subIndex, ordered, doc, interestedInDescendants);
                String name = "Digestion of " + doc.getName();
                if (prettyName) {
                    // The enzyme name is taken from whichever site the set's iterator yields
                    // first.
                    name += " by " + list.iterator().next().getEnzymeName();
                }
                for(int i = 0; i < fragments.size(); i++) {
                    NucleotideSequenceDocument fragmentSequenceDocument = fragments.get(i);
                    // Only DefaultNucleotideSequence instances are renamed. The 1-based " -
                    // Fragment n" suffix is added only when there is more than one fragment.
                    if(fragmentSequenceDocument instanceof DefaultNucleotideSequence) {
                        ((DefaultNucleotideSequence)fragmentSequenceDocument).setName(name + (fragments.size() > 1 ? " - Fragment " + (i + 1) : ""));
                    }
                    fragmentOptions.add(new PointLigationOptions(digestFragments.createFragment(i), fragmentSequenceDocument, false));
                }
                addFragments(source, fragments, fragmentOptions, name, interestedInDescendants);
            }
        }
    }

    private SequenceAnnotationInterval toAnnotationInterval(SequenceSelection.SelectionInterval interval) {
        int minIndex = interval.getMinResidue() + 1;
        int maxIndex = interval.getMaxResidue();
        SequenceAnnotationInterval.Direction direction = minIndex > maxIndex ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
        return new SequenceAnnotationInterval(minIndex, maxIndex, direction);
    }

    public static Map<RecognitionSite, Set<RestrictionSite>> findCutSites(DigestOptions options, NucleotideSequenceDocument doc) throws DocumentOperationException {
        // A LinkedHashMap keeps groups in the order their first site was added, which fixes the
        // order of the output digestions.
        Map<RecognitionSite, Set<RestrictionSite>> byTag = new LinkedHashMap<RecognitionSite, Set<RestrictionSite>>();

        EnzymeSet enzymeSet = options.getEnzymeSet();
        if (options.isUsingAnnotations()) {
            Map<Enzyme, List<SequenceAnnotation>> bySite = EnzymeAnnotations.get(doc);
            for (Enzyme enzyme : enzymeSet) {
                for (SequenceAnnotation annotation : bySite.get(enzyme)) {
                    // Each interval of an enzyme annotation becomes its own RestrictionSite.
                    for (int ii = 0; ii < annotation.getIntervals().size(); ii++) {
                        RestrictionSite restrictionSite = new RestrictionSite(annotation, ii);
                        addCutSite(byTag, restrictionSite, options.isGroupByEnzyme());
                    }
                }
            }
        } else {
            String sequence = doc.getSequenceString();
            int[] cutOffset = EnzymeCutUtils.findCutOffsets(doc);
            for (RecognitionPattern pattern : enzymeSet.getPatterns()) {
                List<Enzyme> enzymes = enzymeSet.getEnzymesForPattern(pattern);
                // foundSites makes sure that enzymes sharing one recognition site within this
                // pattern add the matches only once.
                Set<RecognitionSite> foundSites = new HashSet<RecognitionSite>();

                boolean isCircular = doc.isCircular();
                List<RestrictionMatch> matches = MatchFinder.find(enzymes, sequence, isCircular, options.getMaxMatches(), cutOffset);
                // The sequence length is passed only for circular sequences; linear sequences pass
                // null.
                List<Enzyme> enzymesFound = EnzymeCutUtils.matchEnzymes(matches, enzymes, options.getMatchFilter(), isCircular ? sequence.length() : null);
                for (Enzyme enzyme : enzymesFound) {
                    if (!foundSites.contains(enzyme.getRecognitionSite())) {
                        foundSites.add(enzyme.getRecognitionSite());
                        for (RestrictionMatch match : matches) {
                            assert match.getStart() >= 0 && match.getStart() < sequence.length();
                            assert isCircular || (match.getEnd() >= 0 && match.getEnd() <= sequence.length());
                            RestrictionSite restrictionSite = new RestrictionSite(enzyme.getRecognitionSite(),
                                    match, enzyme.getRecognitionSite());
                            addCutSite(byTag, restrictionSite, options.isGroupByEnzyme());
                        }
                    }
                }
            }
        }
        return byTag;
    }

    /**
     * The key is null when not grouping, which puts every site in one set. The HashSet drops sites
     * that are equal.
     */
    private static void addCutSite(Map<RecognitionSite, Set<RestrictionSite>> byTag, RestrictionSite restrictionSite, boolean groupByEnzyme) {
        RecognitionSite recognitionSite = groupByEnzyme ? restrictionSite.getRecognitionSite() : null;
        Set<RestrictionSite> list = byTag.get(recognitionSite);
        if (list == null) {
            list = new HashSet<RestrictionSite>();
            byTag.put(recognitionSite, list);
        }
        list.add(restrictionSite);
    }

    /**
     * The options XML for actively linked descendants is recorded against the source before any
     * fragment document is added. Each fragment goes through annotateDocument.
     */
    private void addFragments(AnnotatedPluginDocument source, List<NucleotideSequenceDocument> theFragments, List<PointLigationOptions> options, String name, boolean interestedInDescendants) throws DocumentOperationException {
        List<PluginDocument> fragments = groupFragments(name, theFragments);
        if(interestedInDescendants) {
            callback.setOptionsForActivelyLinkedDescendants(
                    new PointLigationOptionsForDigestion(options, fragments.get(0) instanceof SequenceListDocument, name).toXML(),
                    Collections.singletonList(source), Collections.<AnnotatedPluginDocument>emptyList());
        }
        for(PluginDocument fragment : fragments) {
            callback.addDocument(annotateDocument(fragment), false, ProgressListener.EMPTY);
        }
    }

    abstract AnnotatedPluginDocument annotateDocument(PluginDocument fragment);

    /**
     * With combining on and more than one fragment, the fragments become a single list document
     * carrying the digestion name. A single fragment is always added on its own, and zero
     * fragments produce an empty result.
     */
    private List<PluginDocument> groupFragments(String name, List<NucleotideSequenceDocument> theFragments) {
        final List<PluginDocument> fragments = new ArrayList<PluginDocument>();
        if(theFragments.size() != 1 && options.isCombineFragments()) {
            if(theFragments.size() > 1) {
                DefaultSequenceListDocument listDocument = DefaultSequenceListDocument.forNucleotideSequences(theFragments);
                listDocument.setName(name);
                fragments.add(listDocument);
            }
        } else {
            for(int i = 0; i < theFragments.size(); i++) {
                fragments.add(theFragments.get(i));
            }
        }
        return fragments;
    }

    public List<String> getNoCutSiteNames() {
        return noCutSiteNames;
    }

    /**
     * The given list is sorted in place, and only neighbouring pairs are compared. An overlap
     * between two sites with the same recognition site throws at once. Other overlaps each add an
     * HTML table row made from both sites' describe() output.
     */
    public static void checkOverlaps(String docName, List<RestrictionSite> list) throws DocumentOperationException {
        List<String> error = new ArrayList<String>();
            Collections.sort(list);
            String end = "Please choose a set of enzymes which do not have overlapping cut sites.";
            for (int i = 1; i < list.size(); i++) {
                RestrictionSite prev = list.get(i - 1);
                RestrictionSite cur = list.get(i);
                if (prev.overlapsWith(cur)) {
                    if (prev.getRecognitionSite().equals(cur.getRecognitionSite())) {
                        throw new DocumentOperationException("Cut sites for the enzyme(s) " + cur.getEnzymeName() + " are overlapping  in " + docName + ". " + end);
                    }
                    List<String> prevDesc = prev.describe();
                    List<String> curDesc = cur.describe();
                    prevDesc.addAll(curDesc);

                    StringBuilder body = new StringBuilder();
                    body.append("<tr>");
                    for (String item : prevDesc) {
                        body.append("<td>").append(item).append("</td>");
                    }
                    body.append("</tr>");
                    error.add(body.toString());
                }
                // Collection stops once there are 11 rows. Up to 10 rows are shown as a table, and
                // any more produce only the short message.
                if (error.size() > 10) {
                    break;
                }
            }
            if (!error.isEmpty()) {
                if (error.size() > 10) {
                    throw new DocumentOperationException("Cut sites are overlapping in " + docName + ". " + end);
                }

                String header = "Cut sites are overlapping in " + docName + " at the following locations:<br>" +
                        "<table border=\"1\" bgcolor=\"white\" >" +
                        "<tr><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" +
                        "<td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>";
                throw new DocumentOperationException(header +
                        StringUtilities.join("", error) + "</table><p>" + end);
            }
    }
}
