/*
 * Simulates a restriction digest of one or more nucleotide sequences and returns the resulting
 * fragments as new documents. performOperation takes each selected sequence and gets its cut
 * positions in one of three ways: from positions selected in the viewer, from existing
 * restriction-site annotations, or from a fresh pattern search done by findCutSites. It groups
 * those cuts, passes each group to digestSequence and wraps the fragments through
 * digestToDocuments. digestSequence sorts the cuts, splits the sequence between consecutive cuts
 * and tags sticky ends with "overhang" annotations. When the enzymes are applied together,
 * overlapping sites are rejected before any fragment is made.
 */
package com.nordedex.plugins.cloning.restrictionanalysis;

import com.nordedex.geneious.common.privateapi.CommonUtilities;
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
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.CloningPlugin;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * A restriction analysis document operation which generates a list of fragments for one or many documents
 */
public class DigestOperation extends DocumentOperation {

    /**
     * Built once per operation instance and placed in the cloning submenu and the popup menu, so
     * getActionOptions hands back the same object on every call.
     */
    private final GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions,
            new GeneiousActionOptions("Digest into fragments...",
                    "Simulate a restriction enzyme digestion, generating shorter sequence fragments",
                    IconUtilities.getIcons("restriction16.png", "restriction24.png")).setInPopupMenu(true, 0.48).setProOnly(true));

    public GeneiousActionOptions getActionOptions() {
        return actionOptions;
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to digest them using restriction enzymes.";
    }

    /**
     * Digests the given <code>sequence</code> and returns a list of the resulting fragments. Annotations with the type
     * "restriction site" will be trimmed to fit each sub-sequence.
     * <p/>
     * The resulting sub-sequences are ordered by their cut positions. If the sequence is circular then
     * the last fragment runs from the last cut position across the origin to the first cut position.
     *
     * @param sequence       The sequence to digest.
     * @param sites          Restriction sites to split the sequence at.
     * @param includedGroups Additional cut positions to split the sequence at.
     * @return A list of sub-sequence restriction fragments
     */
    public List<NucleotideSequenceDocument> digestSequence(NucleotideSequenceDocument sequence, Collection<RestrictionSite> sites, List<CutPosition> includedGroups) {
        // Copied so that sorting does not reorder the caller's collection.
        List<RestrictionSite> sitesToUse = new ArrayList<RestrictionSite>(sites);

        // With nothing to cut at, the input document itself comes back as the only fragment; no
        // copy is made and it is not renamed here.
        if (sitesToUse.isEmpty() && includedGroups.isEmpty()) {
            return Collections.singletonList(sequence);
        }

        List<NucleotideSequenceDocument> frags = new LinkedList<NucleotideSequenceDocument>();
        Collections.sort(sitesToUse);

        List<CutPosition> cutPositions = getCutPositions(sitesToUse);

        // Extra cut positions, such as those from selected residues, join the enzyme cuts before
        // the shared sort, so both kinds split the sequence alike.
        cutPositions.addAll(includedGroups);

        // Cuts are ordered by forward-strand index, and ties by backward-strand index, so each
        // fragment runs between neighbours in this order.
        Comparator<CutPosition> sorter = new Comparator<CutPosition>() {
            public int compare(CutPosition p1, CutPosition p2) {
                int result = p1.forwardIndex - p2.forwardIndex;
                if (result == 0) {
                    result = p1.backwardIndex - p2.backwardIndex;
                }
                return result;
            }
        };
        Collections.sort(cutPositions, sorter);

        String seq = sequence.getSequenceString();
        int length = seq.length();

        boolean circular = sequence.isCircular();

        // Holds the cut that starts the next fragment; each fragment spans from this cut to the
        // current one.
        CutPosition last;
        // For example, with length 10 and cuts at 3 and 7, the list becomes 3, 7, 13 and last
        // starts at 3, giving fragments 4..7 and 8..13 in 1-based terms, the second past the end.
        if (circular) {
            // repeat the first cut one sequence length later so the last fragment wraps across the origin
            last = cutPositions.get(0);
            cutPositions.add(new CutPosition(last.forwardIndex + length, last.backwardIndex + length));
            Collections.sort(cutPositions, sorter);
        } else {
            // For linear sequences, a sentinel cut at the sequence end and a start at 0 make the
            // first and last fragments reach the ends.
            cutPositions.add(new CutPosition(length, length));
            last = new CutPosition(0, 0);
        }

        int i = 0;
        for (CutPosition cutPos : cutPositions) {
            // For linear sequences only, cuts that fall off either end are clamped into 0..length,
            // so the interval passed to extraction stays on the sequence.
            if (!circular && (cutPos.forwardIndex < 0 || cutPos.backwardIndex < 0)) {
                cutPos = new CutPosition(Math.max(0, cutPos.forwardIndex), Math.max(0, cutPos.backwardIndex));
            }
            if (!circular && (cutPos.forwardIndex >= seq.length() || cutPos.backwardIndex >= seq.length())) {
                cutPos = new CutPosition(Math.min(seq.length(), cutPos.forwardIndex), Math.min(seq.length(), cutPos.backwardIndex));
            }
            assert (cutPos.forwardIndex >= last.forwardIndex);
            // A cut that repeats the previous forward index with no later backward index would
            // give an empty or backwards fragment. It only becomes the new start. This also drops
            // the circular duplicate of the first cut and a linear cut at 0.
            boolean sameBothIndex = cutPos.forwardIndex == last.forwardIndex;
            boolean sameOrBeforeBackIndex = cutPos.backwardIndex <= last.backwardIndex;
            if (sameBothIndex && sameOrBeforeBackIndex) {
                last = cutPos;
                continue;
            }

            i++;
            // Taking the outer index of each staggered cut keeps the single-stranded overhang on
            // both neighbouring fragments. For example, a cut (5,9) ends one fragment at 9 and
            // starts the next at 5.
            int fromIndex = Math.min(last.forwardIndex, last.backwardIndex);
            int toIndex = Math.max(cutPos.forwardIndex, cutPos.backwardIndex);

            // Converts the 0-based half-open span [fromIndex, toIndex) to a 1-based inclusive
            // interval; for example, 0..3 becomes residues 1..3.
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(fromIndex + 1, toIndex + 1 - 1, SequenceAnnotationInterval.Direction.leftToRight);
            EditableSequenceDocument frag = SequenceExtractionUtilities.extractIntervals(
                    sequence, sequence.getName() + " - Fragment " + i, null, 0,
                    false,
                    Collections.singletonList(interval),
                    false, true);
            List<SequenceAnnotation> fragAnnotations = new ArrayList<SequenceAnnotation>(frag.getSequenceAnnotations());
            // The start cut is tagged as a left overhang and the end cut as a reversed right
            // overhang. Both are placed relative to fromIndex, so they land in fragment
            // coordinates.
            SequenceAnnotation leftTag = overhangAnnotationAt(last, fromIndex, true);
            if (leftTag != null) {
                fragAnnotations.add(leftTag);
            }
            SequenceAnnotation rightTag = overhangAnnotationAt(cutPos, fromIndex, false);
            if (rightTag != null) {
                fragAnnotations.add(rightTag);
            }
            // Runs after the overhangs are added, but it only touches "restriction site"
            // annotations, so overhang tags are never trimmed.
            trimAnnotationsToLength(frag.getSequenceLength(), fragAnnotations);
            frag.setAnnotations(fragAnnotations);
            frags.add((NucleotideSequenceDocument) frag);
            last = cutPos;
        }
        return frags;
    }

    /**
     * Restriction-site annotations copied into a fragment can reach past its ends. Intervals
     * outside the fragment are dropped, and an annotation with none left is removed. Other
     * annotation types are kept as they are.
     */
    private static void trimAnnotationsToLength(int length, List<SequenceAnnotation> fragAnnotations) {
        List<SequenceAnnotation> annotations = SequenceUtilities.getAnnotationsOfType(fragAnnotations, "restriction site");
        for (SequenceAnnotation annotation : annotations) {
            trimIntervalsToLength(length, annotation);
            if (annotation.getIntervals().isEmpty()) {
                fragAnnotations.remove(annotation);
            }
        }
    }

    private static void trimIntervalsToLength(int length, SequenceAnnotation annotation) {
        // Works on a copy because removing intervals while iterating the annotation's own list
        // could disturb the iteration.
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(annotation.getIntervals());
        for (SequenceAnnotationInterval interval : intervals) {
            // Any interval not lying wholly within 1..length is removed whole rather than
            // shortened.
            if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > length) {
                annotation.removeInterval(interval);
            }
        }
    }

    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument doc) {
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }

    /**
     * Only staggered cuts get a tag; blunt cuts return null. Worked case: cut (5,9) with start 5
     * gives 0..4, then from++ makes 1..4 left-to-right. With start 0 the same cut gives 6..9,
     * reversed for a right end. A cut (9,5) with start 5 gives 4..1, then to++ and the swap make
     * 1..4 right-to-left.
     */
    private static SequenceAnnotation overhangAnnotationAt(CutPosition cutPosition, int start, boolean forwardInterval) {
        if (cutPosition.forwardIndex != cutPosition.backwardIndex) {
            int from = cutPosition.forwardIndex - start;
            int to = cutPosition.backwardIndex - start;
            SequenceAnnotationInterval.Direction direction;
            if (cutPosition.forwardIndex > cutPosition.backwardIndex) {
                direction = SequenceAnnotationInterval.Direction.rightToLeft;
                to++;
            } else {
                direction = SequenceAnnotationInterval.Direction.leftToRight;
                from++;
            }
            if (from > to) {
                int tmp = from;
                from = to;
                to = tmp;
            }
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(from, to, direction);
            if (!forwardInterval) {
                interval = interval.reverse();
            }
            return createOverhangAnnotation(interval);
        }
        return null;
    }

    /**
     * Creates an overhang annotation covering the given interval.
     */
    public static SequenceAnnotation createOverhangAnnotation(SequenceAnnotationInterval interval) {
        return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[]{interval});
    }

    /**
     * Flattens every site's cut positions into one unsorted list; a site may contribute more than
     * one.
     */
    private static List<CutPosition> getCutPositions(List<RestrictionSite> sites) {
        List<CutPosition> result = new ArrayList<CutPosition>();
        for (RestrictionSite site : sites) {
            result.addAll(site.getCutPositions());
        }
        return result;
    }

    /**
     * The maximum number of overlapping cut sites we like to report by default.
     */
    private static final int MAX_OVERLAPPING_CUTS_TO_DISPLAY = 10;

    /**
     * Checks whether any of the given restriction sites overlap. If they do overlap then an error message is issued.
     *
     * @param sites the restriction sites to check for overlaps between.
     * @throws DocumentOperationException
     *          if any of the given cut sites overlap.
     */
    public static void checkNoOverlappingCuts(List<RestrictionSite> sites) throws DocumentOperationException {
        List<String> overlappingCutEntries = new ArrayList<String>();

        // Sorts the caller's list in place, so only neighbours in that order are compared;
        // performOperation passes a copy.
        Collections.sort(sites);
        final String enzymeRemedy = "Please choose a set of enzymes which do not have overlapping cut sites.";

        for (int i = 1; i < sites.size(); i++) {
            RestrictionSite previousSite = sites.get(i - 1);
            RestrictionSite currentSite = sites.get(i);
            if (previousSite.overlaps(currentSite)) {
                // Two overlapping sites with equal recognition information fail at once, naming
                // the enzyme, without building a table.
                if (previousSite.getRecognitionInformation().equals(currentSite.getRecognitionInformation())) {
                    throw new DocumentOperationException("Cut sites for the enzyme(s) " + currentSite.getName() + " are overlapping. " + enzymeRemedy);
                }
                else {
                    // Each overlapping pair becomes one HTML table row, holding the first site's
                    // description parts followed by the second's, to match the six header cells
                    // below.
                    List<String> partsFirst = previousSite.getDescriptionParts();
                    List<String> partsSecond = currentSite.getDescriptionParts();
                    partsFirst.addAll(partsSecond);

                    StringBuilder resultingText = new StringBuilder();
                    resultingText.append("<tr>");
                    for (String part : partsFirst) {
                        resultingText.append("<td>").append(part).append("</td>");
                    }
                    resultingText.append("</tr>");
                    overlappingCutEntries.add(resultingText.toString());
                }
            }
            // The scan stops once more rows than fit are collected, which is enough to choose the
            // short message over the table.
            if (overlappingCutEntries.size() > MAX_OVERLAPPING_CUTS_TO_DISPLAY) { //a bit above the number of entries we can display in the alert so we know whether to include "at the following locations:" or not
                break;
            }
        }
        if (overlappingCutEntries.size() != 0) {
            if (overlappingCutEntries.size() > MAX_OVERLAPPING_CUTS_TO_DISPLAY) {
                throw new DocumentOperationException("Cut sites are overlapping. " + enzymeRemedy);
            } else {
                String tableEntries = StringUtilities.join("", overlappingCutEntries);
                final String errorText = "Cut sites are overlapping at the following locations:<br><table border=\"1\" bgcolor=\"white\" ><tr><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" + tableEntries + "</table><p>" + enzymeRemedy;
                throw new DocumentOperationException(errorText);
            }
        }
    }

    /**
     * Accepts at least one nucleotide sequence, together with any number of enzyme set documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom[]{
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
                        new DocumentSelectionSignature.DocumentSelectionSignatureAtom(EnzymeSetDocument.class, 0, Integer.MAX_VALUE)
                })
        };
    }

    /**
     * Splits the selection into sequences and enzyme set documents for DigestOptions; anything
     * else is ignored. An empty sequence list is rejected with an unchecked exception rather than
     * a DocumentOperationException.
     */
    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... annotatedDocumentss) throws DocumentOperationException {
        List<NucleotideSequenceDocument> sequences = new LinkedList<NucleotideSequenceDocument>();
        List<AnnotatedPluginDocument> enzymeDocuments = new LinkedList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocumentss) {
            PluginDocument document = annotatedDocument.getDocument();
            if (document instanceof NucleotideSequenceDocument) {
                sequences.add((NucleotideSequenceDocument) document);
            } else if (document instanceof EnzymeSetDocument) {
                enzymeDocuments.add(annotatedDocument);
            }
        }
        if (sequences.isEmpty()) {
            throw new IllegalArgumentException("No sequence document selected");
        }
        return new DigestOptions(sequences, enzymeDocuments, selection);
    }

    /**
     * Documents that are not nucleotide sequences, or whose document cannot be loaded (null), are
     * skipped without error. Sequences where no enzyme cuts are collected by name and reported
     * together after the loop.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] selectedDocuments, ProgressListener progressListener, Options options, SequenceSelection sequenceSelection) throws DocumentOperationException {
        DigestOptions digestOptions = (DigestOptions) options;

        List<String> noCutSiteDocuments = new LinkedList<String>();
        List<AnnotatedPluginDocument> resultDocuments = new LinkedList<AnnotatedPluginDocument>();

        for (AnnotatedPluginDocument inputDocument : selectedDocuments) {
            PluginDocument pluginDocument = inputDocument.getDocumentOrNull();
            if (pluginDocument instanceof NucleotideSequenceDocument) {
                NucleotideSequenceDocument sequence = (NucleotideSequenceDocument) pluginDocument;
                // Selected-positions mode uses no enzymes. Only zero-width selections on this
                // exact sequence object (identity check) become blunt cuts at that residue index.
                // With none of them, the sequence comes back uncut and is not reported as uncut.
                if (digestOptions.isUsingSelectedPositions()) {
                    List<CutPosition> possibleInclusionPositions = new ArrayList<CutPosition>();
                    List<SequenceSelection.SelectionInterval> selectionIntervals = sequenceSelection.getIntervals();
                    for (SequenceSelection.SelectionInterval selectionInterval : selectionIntervals) {
                        if (sequence == selectionInterval.getSequence() && selectionInterval.getFromResidue() == selectionInterval.getToResidue()) {
                            possibleInclusionPositions.add(new CutPosition(selectionInterval.getFromResidue(), selectionInterval.getFromResidue()));
                        }
                    }
                    resultDocuments.addAll(digestToDocuments(sequence, Collections.<RestrictionSite>emptySet(), possibleInclusionPositions, digestOptions.extractToSequenceList(), false));
                } else {
                    Map<RecognitionInformation, Set<RestrictionSite>> restrictionSites = findCutSites(digestOptions, sequence);
                    if (restrictionSites.isEmpty()) {
                        noCutSiteDocuments.add(sequence.getName());
                    } else {
                        // When enzymes act together, findCutSites puts every site under a single
                        // null key, so the first value is the whole group, and the overlap check
                        // covers all of it.
                        if (!digestOptions.cutByEach()){
                            Collection<RestrictionSite> restrictionSeites = restrictionSites.values().iterator().next();
                            checkNoOverlappingCuts(new ArrayList<RestrictionSite>(restrictionSeites));
                        }
                        // In cut-by-each mode each recognition group is digested on its own,
                        // giving one set of fragments per enzyme.
                        for (Set<RestrictionSite> sites : restrictionSites.values()) {
                            resultDocuments.addAll(digestToDocuments(sequence, sites, Collections.<CutPosition>emptyList(), digestOptions.extractToSequenceList(), digestOptions.cutByEach()));
                        }
                    }
                }

            }
        }

        // Both script runs and test runs skip the dialog; one uncut sequence gets a plain
        // sentence, several get an HTML list.
        if (!noCutSiteDocuments.isEmpty() && !CommonUtilities.isRunningFromScript()) {
            int noResultsCount = noCutSiteDocuments.size();
            String summary;
            if (noResultsCount == 1) {
                summary = "None of the candidate enzymes cut the sequence '" + noCutSiteDocuments.get(0) + "'.";
            }
            else {
                StringBuilder builder = new StringBuilder("No cut sites were found for the following " + noResultsCount + " documents:<ul>");
                for (String name : noCutSiteDocuments) {
                    builder.append("<li>").append(name).append("</li>");
                }
                builder.append("</ul>");
                summary = builder.toString();
            }


            if (!TestGeneious.isRunningTest() && !CommonUtilities.isRunningFromScript()) {
                Dialogs.showMessageDialog(summary, "No fragments produced", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }

        }
        return resultDocuments;
    }

    /**
     * With one fragment, or when a sequence list is not wanted, each fragment becomes its own
     * document. Fragments of type DefaultNucleotideSequence are renamed from the digestion
     * description, with " - Fragment n" (1-based) added when there are several. Otherwise all
     * fragments go into a single list document with that description as its name.
     */
    private List<AnnotatedPluginDocument> digestToDocuments(NucleotideSequenceDocument sequence, Set<RestrictionSite> restrictionSites, List<CutPosition> includedCutSites, boolean extractToSequenceList, boolean advanced) {
        List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
        List<NucleotideSequenceDocument> resultSequences = digestSequence(sequence, restrictionSites, includedCutSites);
        if (resultSequences.size() == 1 || !extractToSequenceList) {
            for (int i = 0; i < resultSequences.size(); i++) {
                NucleotideSequenceDocument fragment = resultSequences.get(i);
                if (fragment instanceof DefaultNucleotideSequence) {
                    String description = describeDigestion(sequence, restrictionSites, advanced);

                    if (resultSequences.size() > 1) {
                        description = description + " - Fragment " + (i + 1);
                    }
                    ((Renamable) fragment).setName(description);
                }
                resultDocuments.add(toAnnotatedDocument(fragment));
            }

        } else if (resultSequences.size() > 1) {
            DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(resultSequences);
            sequenceList.setName(describeDigestion(sequence, restrictionSites, advanced));
            resultDocuments.add(toAnnotatedDocument(sequenceList));
        }
        return resultDocuments;
    }

    /**
     * In advanced mode the enzyme name is taken from whichever site the set yields first; callers
     * pass an empty set only with advanced false, so the iterator is not read then.
     */
    private String describeDigestion(NucleotideSequenceDocument originalSequence, Set<RestrictionSite> restrictionSites, boolean advanced) {
        StringBuilder description = new StringBuilder("Digestion of " + originalSequence.getName());
        if (advanced) {
            description.append(" by ").append(restrictionSites.iterator().next().getName());
        }
        return description.toString();
    }

    /**
     * Returns restriction sites grouped by recognition information in cut-by-each mode, or all
     * under a null key otherwise. An empty map means no enzyme in the set cut the sequence.
     */
    public Map<RecognitionInformation, Set<RestrictionSite>> findCutSites(DigestOptions options, NucleotideSequenceDocument sequence) throws DocumentOperationException {
        Map<RecognitionInformation, Set<RestrictionSite>> infoToCutSitesMap = new HashMap<RecognitionInformation, Set<RestrictionSite>>();
        EnzymeSet enzymeSet = options.enzymes();


        if (options.isUsingAnnotatedCutSitesAsSource()) {
            // Annotated mode reuses the sequence's existing restriction-site annotations. Each
            // interval of an annotation becomes its own site, for every enzyme in the chosen set.
            Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeAnnotation = RestrictionSites.getEnzymeAnnotations(sequence);
            for(RestrictionEnzyme enzyme : enzymeSet) {
                for (SequenceAnnotation annotation: enzymeAnnotation.get(enzyme)) {
                    for (int i = 0; i < annotation.getIntervals().size(); i++) {
                        RestrictionSite site = new RestrictionSite(annotation, i);
                        addToCutSiteMap(infoToCutSitesMap, site, options.cutByEach());
                    }
                }
            }
        } else {
            String sequenceString = sequence.getSequenceString();
            for (RestrictionPattern pattern : enzymeSet.getPatterns()) {
                List<RestrictionEnzyme> enzymesForPattern = enzymeSet.getEnzymesForPattern(pattern);
                Set<RecognitionInformation> recognitionForPatterns = new HashSet<RecognitionInformation>();

                boolean sequenceIsCircular = sequence.isCircular();
                // Matches account for circularity and are limited by the option's hit-count range.
                // Enzymes are then filtered against the matches and the excluded regions.
                List<PatternMatch> matches = RestrictionSites.findMatches(pattern, sequenceString, sequenceIsCircular, options.numberOfHits());

                for (RestrictionEnzyme enzyme : RestrictionSiteUtils.filterUnmatchedEnzymes(matches, enzymesForPattern, options.getExcludedRegions())) {
                    // Enzymes sharing recognition information on one pattern produce identical
                    // sites, so only the first one's sites are added and named after it.
                    if (!recognitionForPatterns.contains(enzyme.recognitionInformation())) {
                        recognitionForPatterns.add(enzyme.recognitionInformation());
                        for (PatternMatch match : matches) {
                            assert match.getStart() >= 0 && match.getStart() < sequenceString.length();
                            assert sequenceIsCircular || (match.getEnd() >= 0 && match.getEnd() <= sequenceString.length());
                            RestrictionSite site = new RestrictionSite(enzyme.recognitionInformation(), match, enzyme.getName());
                            addToCutSiteMap(infoToCutSitesMap, site, options.cutByEach());
                        }
                    }
                }
            }
        }
        return infoToCutSitesMap;
    }

    /**
     * HashMap accepts the null key used when advanced is false, so every site then lands in one
     * shared set. Equal sites collapse according to the set's equality.
     */
    private void addToCutSiteMap(Map<RecognitionInformation, Set<RestrictionSite>> infoToCutSitesMap, RestrictionSite site, boolean advanced) {
        RecognitionInformation recognitionInfo = null;
        if (advanced) {
            recognitionInfo = site.getRecognitionInformation();
        }
        Set<RestrictionSite> sitesForInfo = infoToCutSitesMap.get(recognitionInfo);
        if (sitesForInfo == null) {
            sitesForInfo = new HashSet<RestrictionSite>();
            infoToCutSitesMap.put(recognitionInfo, sitesForInfo);
        }
        sitesForInfo.add(site);
    }

    /**
     * Fixed identifier kept separate from the class's package.
     */
    public String getUniqueId() {
        return "com.nordedex.plugins.restrictionAnalysis.DigestOperation";
    }

}
