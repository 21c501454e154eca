/*
 * Splits nucleotide sequences into fragments, either at single-residue points of the user's
 * selection or at restriction enzyme cut sites, and hands every fragment to the operation
 * callback. run walks each input document, expanding sequence lists into their member sequences
 * under a running index that is matched against the selection. processSequence splits each
 * sequence, names and annotates the fragments, then passes them to linkFragments, which wraps,
 * stores and links them to the source document. Cut sites come from digest, which either reads
 * existing enzyme annotations or searches the sequence through findCutSites, and collects them
 * keyed by cut site or under a single null key. Names of sequences that no enzyme cuts are
 * gathered during processing and shown afterwards in one informational dialog.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.q;
import com.nordedex.geneious.common.restrictionAnalysis.r;
import com.nordedex.geneious.common.restrictionAnalysis.s;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.e;
import com.nordedex.plugins.cloning.insertoperation.FragmentSplitter;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteMatch;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteFinder;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationIndex;
import com.nordedex.plugins.cloning.restrictionanalysis.SequenceIndexHelper;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.plugins.cloning.sharedCloning.RestrictionSiteUtils;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.LigationSourceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.ProgressListener;

/**
 * Subclasses supply wrapDocument; the documents, selection, options and callback are fixed at
 * construction, and the only state that changes during a run is the list of names of uncut
 * sequences.
 */
@SuppressWarnings("WeakerAccess")
public abstract class DigestionTask {
    private final AnnotatedPluginDocument[] documents;
    private final SequenceSelection selection;
    private final DigestOptions digestOptions;
    private final DocumentOperation.OperationCallback callback;
    /**
     * Filled by processSequence in processing order and read later by showNoFragmentsDialog; the
     * getter hands out this same list.
     */
    private final List<String> documentsWithoutCutSites = new LinkedList<>();

    DigestionTask(AnnotatedPluginDocument[] documents, SequenceSelection selection,
                  DigestOptions digestOptions,
                  DocumentOperation.OperationCallback callback)
    {
        this.documents = documents;
        this.selection = selection;
        this.digestOptions = digestOptions;
        this.callback = callback;
    }

    /**
     * The order matters: the dialog reports names gathered during processing, and an exception
     * thrown while processing means the dialog is never shown.
     */
    void run() throws DocumentOperationException {
        processDocuments();
        showNoFragmentsDialog();
    }

    private void processDocuments() throws DocumentOperationException {
        // Counts sequences across all documents rather than documents, so a lone sequence followed
        // by a three-sequence list gets indices 0, 1, 2 and 3; the cut-at-selection branch matches
        // this against the selection's sequence index.
        int documentNumber = 0;
        for (AnnotatedPluginDocument document : documents) {
            // p.a and p.b bracket the work on each document; the finally block makes sure p.b runs
            // even when processing throws.
            p.a(document);
            try {
                // Documents that are neither a nucleotide sequence nor a sequence list, including
                // a null result, are skipped and use up no index.
                PluginDocument actualDocument = document.getDocumentOrNull();
                if (actualDocument instanceof NucleotideSequenceDocument) {
                    processSequence(documentNumber++, (NucleotideSequenceDocument)actualDocument, document, -1);
                } else if(actualDocument instanceof SequenceListDocument) {
                    List<NucleotideSequenceDocument> sequences = ((SequenceListDocument)actualDocument).getNucleotideSequences();
                    for (int i = 0, sequencesSize = sequences.size(); i < sequencesSize; i++) {
                        NucleotideSequenceDocument sequence = sequences.get(i);
                        // The position inside the list is passed along so ligation sources can
                        // point at the member sequence; a lone sequence passes -1 instead.
                        processSequence(documentNumber++, sequence, document, i);
                    }
                }
            } finally {
                p.b(document);
            }
        }
    }

    private void showNoFragmentsDialog() {
        List<String> sequenceNames = getDocumentsWithoutCutSites();
        // Nothing is shown when every sequence was cut or when p.m() returns true.
        if(!sequenceNames.isEmpty() && !p.m()) {
            int numberOfSequences = sequenceNames.size();
            final String dialogMessage;
            if(numberOfSequences == 1) {
                dialogMessage = "None of the candidate enzymes cut the sequence '" + sequenceNames.get(0) + "'.";
            } else {
                // Several names become an HTML list, e.g. two names A and B give "No cut sites
                // were found for the following 2 documents:<ul><li>A</li><li>B</li></ul>".
                StringBuilder cutSiteDescriptionBuilder = new StringBuilder("No cut sites were found for the following " + numberOfSequences + " documents:<ul>");
                for(String sequenceName : sequenceNames) {
                    cutSiteDescriptionBuilder.append("<li>").append(sequenceName).append("</li>");
                }
                cutSiteDescriptionBuilder.append("</ul>");
                dialogMessage = cutSiteDescriptionBuilder.toString();
            }
            // p.m() is checked again here, and the dialog is also suppressed while tests are
            // running.
            if(!TestGeneious.isRunningTest() && !p.m()) {
                Dialogs.showMessageDialog(dialogMessage, "No fragments produced", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    /**
     * @param batchNumber index of {@code sequence} among all digested sequences, matched against the selection's sequence index
     * @param sequence the sequence to digest
     * @param originalDocument the {@link AnnotatedPluginDocument} that {@code sequence} comes from. This may be the
     *                         sequence itself, or a sequence list containing it
     * @param indexWithinDocument index of {@code sequence} within a sequence list, or -1 for a single sequence
     */
    private void processSequence(int batchNumber,
                                 NucleotideSequenceDocument sequence,
                                 AnnotatedPluginDocument originalDocument,
                                 int indexWithinDocument) throws DocumentOperationException {

        // This flag goes into every LigationSourceInfo and also decides whether linkFragments
        // registers options for linked descendants.
        boolean interestedInDescendants = callback.isInterestedInParentDescendants();
        // FragmentSplitter.split fills this map keyed by fragment name; linkFragments later looks
        // intervals up by the fragment's final name, so any rename must re-key the entry.
        Map<String, SequenceAnnotationInterval> fragmentNamesAndIntervals = new HashMap<>();

        if(digestOptions.isCutAtSelection()) {
            List<CutPosition> cutPositions = new ArrayList<>();
            // Only intervals on this sequence's batch index that cover a single residue (from
            // equals to) become cut points, e.g. a caret at residue 120 gives CutPosition(120,
            // 120), while a selected range 10..40 adds no cut.
            List<SequenceSelection.SelectionInterval> intervals = selection.getIntervals(true);
            for (SequenceSelection.SelectionInterval interval : intervals) {
                if(interval.getSequenceIndex().getSequenceIndex() != batchNumber) {
                    continue;
                }
                if(interval.getFromResidue() == interval.getToResidue()) {
                    cutPositions.add(new CutPosition(interval.getFromResidue(), interval.getFromResidue()));
                }
            }
            List<SequenceDocument> fragments = FragmentSplitter.split(sequence, cutPositions, fragmentNamesAndIntervals);
            List<PointLigationOptions> fragmentIntervals = new ArrayList<>();
            String description = sequence.getName() + " (" + describeCutPositions(cutPositions) + ")";
            for (int i = 0; i < fragments.size(); i++) {
                // Fragment i runs from one past the previous interval's start to the current
                // interval's start; the first fragment starts at 1 and the last ends at the
                // sequence length, so a 500-residue sequence with one interval at 120 gives 1..120
                // and 121..500.
                int fromResidue = (i == 0) ? 1 : intervals.get(i - 1).getFromResidue() + 1;
                int toResidue = (i == fragments.size() - 1) ? sequence.getSequenceLength() : intervals.get(i).getFromResidue();

                SequenceAnnotationInterval fragmentInterval = new SequenceAnnotationInterval(fromResidue, toResidue);
                // fm5 and fm3 are true only on linear sequences, when the fragment reaches residue
                // 1 or the last residue respectively; on circular sequences both are always false.
                boolean fm5 = !sequence.isCircular() && fragmentInterval.getMinimumIndex() == 1;
                boolean fm3 = !sequence.isCircular() && fragmentInterval.getMaximumIndex() == sequence.getSequenceLength();
                ((Renamable) fragments.get(i)).setName(
                    description + (fragments.size() > 1 ? " Fragment " + (i + 1) : "")
                );
                // One ligation option is built per fragment, in fragment order, and the list is
                // handed to linkFragments together with the fragments.
                fragmentIntervals.add(new PointLigationOptions(
                    new LigationSourceInfo(0, originalDocument.getURN(), indexWithinDocument, fragmentInterval, interestedInDescendants, fm5, fm3),
                    fragments.get(i), false, true));
            }
            // The cut-position text is passed a second time as the annotation string for the
            // callback, while the full description names the group.
            linkFragments(originalDocument, fragments, fragmentIntervals, description, describeCutPositions(cutPositions), interestedInDescendants, fragmentNamesAndIntervals);
        } else {

            // An empty map means none of the chosen enzymes cut this sequence, so no fragments are
            // produced for it.
            final Map<q, Set<RestrictionInformation>> cutEnzymesForCutSites = digest(digestOptions, sequence);

            if (cutEnzymesForCutSites.isEmpty()) {
                documentsWithoutCutSites.add(sequence.getName());
            } else {

                if(!digestOptions.isGroupByCutSite()) {
                    // Without grouping, digest stores every site under the single null key, so the
                    // first value holds all of them and any overlap aborts the operation before a
                    // fragment is made.
                    checkOverlaps(sequence.getName(), new ArrayList<>(cutEnzymesForCutSites.values().iterator().next()));
                }
                // Each map entry is digested separately, so grouping by cut site yields one
                // fragment set per distinct site, while the ungrouped case yields just one.
                for (Map.Entry<q, Set<RestrictionInformation>> entry : cutEnzymesForCutSites.entrySet()) {
                    // The set is copied so that removing invalid sites below leaves the map's own
                    // set unchanged.
                    Set<RestrictionInformation> enzymes = new HashSet<>(entry.getValue());

                    // Sites that have no cut position are dropped and logged; if none remain, the
                    // whole operation fails and the message lists their enzyme names.
                    final Set<RestrictionInformation> invalidRestrictionSites = enzymes.stream().filter((enz) -> enz.getCutSites().size() == 0).
                            collect(Collectors.toCollection(HashSet::new));
                    enzymes.removeAll(invalidRestrictionSites);
                    if (invalidRestrictionSites.size() > 0) {
                        Logs.info("Ignoring restriction sites without cut site: " + StringUtilities.join("; ", invalidRestrictionSites));
                    }
                    if (enzymes.size() == 0) {
                        throw new DocumentOperationException("Enzyme cutsite is unknown: " +
                                StringUtilities.join(", ", invalidRestrictionSites.stream().map(RestrictionInformation::getEnzymeName).collect(Collectors.toSet())));
                    }

                    List<SequenceDocument> fragments = FragmentSplitter.split(sequence, enzymes, fragmentNamesAndIntervals);

                    ArrayList<RestrictionInformation> sortedEnzymes = new ArrayList<>(enzymes);
                    // The sorted copy is what EnzymeAndIndexGetter receives, and its
                    // getLigationSource(i) is then looked up by fragment index in the loop below.
                    Collections.sort(sortedEnzymes);
                    List<PointLigationOptions> fragmentIntervals = new ArrayList<>();
                    final EnzymeAndIndexGetter enzymeAndIndexGetter = EnzymeAndIndexGetter.create(originalDocument.getURN(),
                            indexWithinDocument, sortedEnzymes, sequence, interestedInDescendants);
                    Logs.fine("Got EnzymeAndIndexGetter for " + (sequence.isCircular() ? "circular" : "linear") +
                            " sequence with " + enzymes.size() + " restriction informations and " + fragments.size() + " fragments");

                    //when we are only keying off the cut sites we don't want to try and show the annotation of all the enzymes with that cut site
                    //  we'd rather show them some enzymes they will recognise
                    Set<RestrictionInformation> enzymesToUseForDescription = digestOptions.isGroupByCutSite() ? Collections.singleton(enzymes.iterator().next()) : enzymes;

                    // The same enzyme text goes into every fragment name and into groupName, which
                    // later names a sequence list and serves as the callback description.
                    String enzymeDescription = describeEnzymes(enzymesToUseForDescription);
                    String groupName = sequence.getName() + " " + enzymeDescription;
                    for (int i = 0; i < fragments.size(); i++) {
                        SequenceDocument fragment = fragments.get(i);
                        // Only DefaultNucleotideSequence fragments are renamed and annotated; any
                        // other type keeps the name split gave it, and a warning is logged when
                        // there is more than one such fragment.
                        if(fragment instanceof DefaultNucleotideSequence) {
                            String oldName = fragment.getName();
                            SequenceAnnotationInterval interval = fragmentNamesAndIntervals.get(oldName);
                            // A lone fragment passes -1 so no fragment number is added, e.g. "seq
                            // (digested by X)", while the second of several gives "seq (digested
                            // by X) Fragment 2".
                            String newName = fragmentName(sequence.getName(), fragments.size() > 1 ? i + 1 : -1, enzymeDescription);
                            ((Renamable) fragment).setName(newName);
                            //name has changed, update map as well
                            fragmentNamesAndIntervals.remove(oldName);
                            // The interval is re-keyed under the new name so linkFragments can
                            // still find it; without this the involved-interval link for this
                            // fragment would be lost.
                            fragmentNamesAndIntervals.put(newName, interval);

                            annotateFragment((DefaultNucleotideSequence)fragment, enzymesToUseForDescription, originalDocument.getURN());
                        } else if(fragments.size() > 1) {
                            Logs.warning("Expected either 1 undigested sequence, or fragments" +
                                    " of type DNS. But got " + fragments.size() + " fragments, type: " + fragment.getClass().getSimpleName());
                        }
                        // The ligation source is chosen by fragment index, so fragments and
                        // options stay in the same order.
                        PointLigationOptions pointLigationOptions = new PointLigationOptions(enzymeAndIndexGetter.getLigationSource(i), fragment, false, true);
                        fragmentIntervals.add(pointLigationOptions);
                    }
                    // The annotation text is built from every enzyme in the group, even when
                    // grouping reduced the description to one enzyme.
                    linkFragments(originalDocument, fragments, fragmentIntervals, groupName, describeAnnotation(enzymes), interestedInDescendants, fragmentNamesAndIntervals);
                }
            }
        }
    }

    /**
     * Duplicate and empty enzyme names are dropped, and the rest are joined into field r.a;
     * because they come from a set, their order is not fixed. Field r.b is set only when a URN is
     * given.
     */
    private void annotateFragment(DefaultNucleotideSequence sequence, Set<RestrictionInformation> enzymes, URN alignmentDocumentURN) {
        final Set<String> enzymeNames = enzymes.stream().map(RestrictionInformation::getEnzymeName).
                filter((enzymeName) -> !enzymeName.isEmpty()).collect(Collectors.toSet());
        final String enzymesString = StringUtilities.listToString(new ArrayList<>(enzymeNames));
        sequence.setFieldValue(r.a, enzymesString);
        if(alignmentDocumentURN != null) {
            sequence.setFieldValue(r.b, alignmentDocumentURN.toString());
        }
    }


    /**
     * For parent "seq", number 2 and "(digested by X)" this returns "seq (digested by X) Fragment
     * 2"; a null enzyme string or a number of 0 or less leaves out the matching part.
     */
    private String fragmentName(String parent, int fragNum, String enzymeString) {
        return parent + (enzymeString == null ? "" : " " + enzymeString) + (fragNum > 0 ? " Fragment " + fragNum : "");
    }

    /**
     * Duplicate enzymes collapse in first-seen order; up to three are listed by their f() values,
     * e.g. "(digested by A, B)", while four or more give only the count, e.g. "(digested by 4
     * enzymes)".
     */
    private String describeEnzymes(Set<RestrictionInformation> enzymes) {
        Set<RestrictionEnzyme> uniqueEnzymes = enzymes.stream().map(RestrictionInformation::getEnzyme).
                collect(Collectors.toCollection(LinkedHashSet::new));
        final int maxDisplayableEnzymes = 3;
        if(uniqueEnzymes.size() > maxDisplayableEnzymes) {
            return "(digested by " + uniqueEnzymes.size() + " enzymes)";
        }
        return "(digested by " + uniqueEnzymes.stream().map(RestrictionEnzyme::f).collect(Collectors.joining(", ")) + ")";
    }

    /**
     * Up to three cuts are listed by their a values, e.g. one cut at 120 gives "cut at position
     * 120" and two give "cut at positions 10, 50"; four or more give "cut at 4 positions". An
     * empty list gives "cut at position " with nothing after it.
     */
    private String describeCutPositions(List<CutPosition> cutPositions) {
        StringBuilder description = new StringBuilder();
        if(cutPositions.size() > 3) {
            description.append("cut at "+cutPositions.size()+" positions");
        } else {
            description.append("cut at position");
            if(cutPositions.size() > 1) {
                description.append("s");
            }
            description.append(" ");
            for (Iterator<CutPosition> iterator = cutPositions.iterator(); iterator.hasNext(); ) {
                CutPosition interval = iterator.next();
                description.append(interval.a);
                if(iterator.hasNext()) {
                    description.append(", ");
                }
            }
        }
        return description.toString();
    }

    /**
     * Enzyme names are deduplicated; no names gives an empty string. Up to four names are
     * comma-joined, and wrapped as "Set (A, B)" when a named enzyme set is in use. More than four
     * give only the count, prefixed by the set name or "Annotated enzymes". The names come from a
     * HashSet, so their order is not fixed.
     */
    private String describeAnnotation(Set<RestrictionInformation> enzymes) {

        Set<String> enzymeNames = new HashSet<>();
        for (RestrictionInformation restrictionInformation : enzymes) {
            enzymeNames.add(restrictionInformation.getEnzymeName());
        }

        if(enzymeNames.size() == 0) {
            return "";
        }
        StringBuilder annotationBuilder = new StringBuilder();
        if(enzymeNames.size() > 4) {
            if(digestOptions.isUsingNamedEnzymeSet()) {
                annotationBuilder.append(digestOptions.getEnzymeSetName()).append(" (").append(enzymeNames.size() + " enzymes)");
            } else {
                annotationBuilder.append("Annotated enzymes (").append(enzymeNames.size() + " enzymes)");
            }
        } else {
            if(digestOptions.isUsingNamedEnzymeSet()) {
                annotationBuilder.append(digestOptions.getEnzymeSetName()).append(" (");
            }
            for (Iterator<String> iterator = enzymeNames.iterator(); iterator.hasNext(); ) {
                String enzymeName = iterator.next();
                annotationBuilder.append(enzymeName);
                if(iterator.hasNext()) {
                    annotationBuilder.append(", ");
                }
            }
            if(digestOptions.isUsingNamedEnzymeSet()) {
                annotationBuilder.append(")");
            }
        }
        return annotationBuilder.toString();
    }

    /**
     * With existing annotations, each interval of each annotation for an enzyme in the chosen set
     * becomes its own RestrictionInformation, indexed by interval. Otherwise the sequence is
     * searched through the five-argument findCutSites. The LinkedHashMap keeps cut-site keys in
     * first-found order.
     */
    public static Map<q, Set<RestrictionInformation>> digest(DigestOptions digestOptions, SequenceDocument sequence) throws DocumentOperationException {
        Map<q, Set<RestrictionInformation>> cutEnzymesForCutSites = new LinkedHashMap<>();

        EnzymeSet enzymes = digestOptions.getEnzymeSet();

        if(digestOptions.isUseExistingAnnotations()) {
            Map<RestrictionEnzyme, List<SequenceAnnotation>> annotations = EnzymeAnnotationIndex.getAnnotationsByEnzyme(sequence);
            // annotations.get is called for every enzyme in the chosen set, so the set decides
            // which existing annotations are used.
            for (RestrictionEnzyme enzyme : enzymes) {
                List<SequenceAnnotation> enzymeAnnotations = annotations.get(enzyme);
                for (SequenceAnnotation enzymeAnnotation : enzymeAnnotations) {
                    for (int i = 0; i < enzymeAnnotation.getIntervals().size(); i++) {
                        RestrictionInformation restrictionInformation = new RestrictionInformation(enzymeAnnotation, i);
                        addCutSite(cutEnzymesForCutSites, restrictionInformation, digestOptions.isGroupByCutSite());
                    }
                }
            }
        } else {
            return findCutSites(sequence,
                    enzymes,
                    digestOptions.getEnzymeAlphabet(), digestOptions.getAmbiguityMode(), digestOptions.isGroupByCutSite());
        }
        return cutEnzymesForCutSites;
    }


    /**
     * Get restriction information for every cut site on the given sequence
     *
     * @param sequence the sequence to search for cutsites
     * @param enzymes the enzymes to search for
     * @param enzymeAlphabet the alphabet used when matching recognition sites
     * @param replaceAmbiguousCharWithRegex how ambiguous characters in the recognition site (such as R for A or G) are handled
     * @param groupByCutSite whether results are keyed by cut site, otherwise all results share a single null key
     * @param ignoreDuplicateMethylation whether enzymes that repeat an already handled enzyme are still added
     * @return A map of restriction information
     */
    public static Map<q, Set<RestrictionInformation>> findCutSites(
            SequenceDocument sequence,
            EnzymeSet enzymes,
            e enzymeAlphabet,
            RestrictionAnalysisOptions.AmbiguityMode replaceAmbiguousCharWithRegex,
            boolean groupByCutSite,
            boolean ignoreDuplicateMethylation) {

        // Each recognition pattern is searched once and shared by all enzymes that use it; every
        // match is then recorded once for each enzyme kept by the filter and the duplicate check.
        Map<q, Set<RestrictionInformation>> cutEnzymesForCutSites = new LinkedHashMap<>();
        String sequenceString = sequence.getSequenceString();
        // The index mapping and the sequence string are computed once per sequence and reused for
        // every pattern.
        int[] alternativeStartToConstant = SequenceIndexHelper.getIndexMapping(sequence);
        for (s cutSite : enzymes.getPatterns()) {
            List<RestrictionEnzyme> enzymesForCutSite = enzymes.getEnzymesForPattern(cutSite);
            // The tracker is recreated for each pattern, so duplicates are skipped only among
            // enzymes that share the same pattern.
            Set<RestrictionEnzyme> dnamDuplicateTracker = new HashSet<>();
            boolean circular = sequence.isCircular();

            List<CutSiteMatch> cutPositions = CutSiteFinder.findMatches(
                    enzymesForCutSite, sequenceString, circular, enzymeAlphabet, alternativeStartToConstant);

            List<RestrictionEnzyme> validEnzymes = SequenceIndexHelper.filterEnzymes(
                    cutPositions,
                    enzymesForCutSite,
                    replaceAmbiguousCharWithRegex,
                    circular ? sequenceString.length() : null
            );
            for (RestrictionEnzyme enzyme : validEnzymes) {
                // When ignoreDuplicateMethylation is false, an enzyme whose n() value was already
                // recorded for this pattern adds no sites; when true, every valid enzyme adds its
                // sites.
                if(ignoreDuplicateMethylation || !dnamDuplicateTracker.contains(enzyme.n())) {
                    dnamDuplicateTracker.add(enzyme.n());

                    for (CutSiteMatch cutPosition : cutPositions) {
                        // Match starts always lie inside the sequence; ends may pass the sequence
                        // length only on circular sequences, where a match can wrap past the
                        // origin.
                        assert cutPosition.getStart() >= 0 && cutPosition.getStart() < sequenceString.length();
                        assert circular || (cutPosition.getEnd() >= 0 && cutPosition.getEnd() <= sequenceString.length());

                        addCutSite(cutEnzymesForCutSites, new RestrictionInformation(enzyme.n(), cutPosition, enzyme.f()), groupByCutSite);
                    }
                }
            }
        }
        return cutEnzymesForCutSites;
    }

    public static Map<q, Set<RestrictionInformation>> findCutSites(
            SequenceDocument sequence,
            EnzymeSet enzymes,
            e enzymeAlphabet,
            RestrictionAnalysisOptions.AmbiguityMode replaceAmbiguousCharWithRegex,
            boolean groupByCutSite) {
        // Digests through this overload never skip the duplicate check, since it always passes
        // false.
        return findCutSites(sequence, enzymes, enzymeAlphabet, replaceAmbiguousCharWithRegex, groupByCutSite, false);
    }

    /**
     * Entries share a set when their keys are equal, or all share the null key when not grouping;
     * equal RestrictionInformation values collapse because the set is a HashSet.
     */
    private static void addCutSite(Map<q, Set<RestrictionInformation>> digestionResult, RestrictionInformation cutSiteInfo, boolean groupByCutSite) {
        Set<RestrictionInformation> matchingRestrictionSites = digestionResult.computeIfAbsent(
                groupByCutSite ? cutSiteInfo.getCutSiteKey() : null, k -> new HashSet<>());

        matchingRestrictionSites.add(cutSiteInfo);
    }

    /**
     * Fragments are wrapped, descendant options are registered once for the whole group, and then
     * each stored document is linked to the source by intervals.
     */
    private void linkFragments(AnnotatedPluginDocument originalDocument, List<SequenceDocument> fragments, List<PointLigationOptions> fragmentIntervals, String description, String fragmentNamesAnnotation, boolean interestedInDescendants, Map<String, SequenceAnnotationInterval> fragmentNamesAndIntervals) throws DocumentOperationException {
        List<PluginDocument> pluginDocuments = wrapFragments(description, fragments);
        // Whether the fragments were wrapped into one list decides below whether back-links from
        // each stored document are added.
        boolean isAssembleSequenceListOption = pluginDocuments.get(0) instanceof SequenceListDocument;
        if (interestedInDescendants) {
            // The options carry every fragment's ligation source, so the group can be recreated
            // from the original document.
            callback.setOptionsForActivelyLinkedDescendants(
                    new PointLigationOptionsForDigestion(fragmentIntervals, isAssembleSequenceListOption, description).toXML(),
                    Collections.singletonList(originalDocument),
                    Collections.emptyList(),
                    fragmentNamesAnnotation);
        }
        for (PluginDocument pluginDocument : pluginDocuments) {
            AnnotatedPluginDocument added = callback.addDocument(pluginDocument, false, ProgressListener.EMPTY);
            // Only documents whose name is a key in the map get a link into the source; a sequence
            // list, named with the description, gets one only if that name is a key.
            SequenceAnnotationInterval interval = fragmentNamesAndIntervals.get(pluginDocument.getName());
            if (interval != null) {

                // The interval start is passed as from − 1, so residues 121..500 become (120, 500)
                // on the source document.
                callback.addInvolvedIntervals(
                        originalDocument.getURN(),
                        added.getURN(),
                        Arrays.asList(
                                RestrictionSiteUtils.createSelectionInterval(0, interval.getFrom() - 1, interval.getTo())
                        )
                );
            }
            // Fragments stored on their own also get a link that covers their whole length, from 0
            // to the sequence length; this relies on the stored document being a nucleotide
            // sequence.
            if (!isAssembleSequenceListOption) {
                int length = ((NucleotideSequenceDocument)added.getDocument()).getSequenceLength();
                callback.addInvolvedIntervals(
                        added.getURN(),
                        originalDocument.getURN(),
                        Arrays.asList(RestrictionSiteUtils.createSelectionInterval(0, 0, length))
                );
            }
        }
    }

    /**
     * A single fragment, or the list option being off, gives one document per fragment; otherwise
     * all fragments go into one list that carries the description as its name.
     */
    private List<PluginDocument> wrapFragments(String description, List<SequenceDocument> fragments) {
        List<PluginDocument> result = new ArrayList<>();
        if (fragments.size() == 1 || !digestOptions.isCreateSequenceList()) {
            for (int i = 0; i < fragments.size(); i++) {
                result.add(fragments.get(i));
            }
            return result;
        }
        if (fragments.size() > 1) {
            DefaultSequenceListDocument list = DefaultSequenceListDocument.forBothSequenceTypes(fragments, ProgressListener.EMPTY);
            list.setName(description);
            result.add(list);
        }
        return result;
    }

    /**
     * The list is sorted in place, so callers should pass a copy; after sorting, only neighbouring
     * sites are compared.
     */
    public static void checkOverlaps(String name, List<RestrictionInformation> enzymes) throws DocumentOperationException {
        List<String> results = new ArrayList<>();
        Collections.sort(enzymes);
        final String suggestion = "Please choose a set of enzymes which do not have overlapping cut sites.";
        for (int i = 1; i < enzymes.size(); i++) {
            RestrictionInformation prev = enzymes.get(i - 1);
            RestrictionInformation next = enzymes.get(i);
            if (prev.overlaps(next)) {
                // Two overlapping sites with the same cut-site key fail at once with a short
                // message naming the second site's enzyme.
                if(prev.getCutSiteKey().equals(next.getCutSiteKey())) {
                    throw new DocumentOperationException("Cut sites for the enzyme(s) " + next.getEnzymeName() + " are overlapping "+
                                                         " in " + name + ". " +
                            suggestion);
                }
                // The two sites' description cells are joined into one row under the six-column
                // header.
                List<String> overlappingSites = prev.getDescriptionCells();
                overlappingSites.addAll(next.getDescriptionCells());
                StringBuilder line = new StringBuilder();
                line.append("<tr>");
                for(String overlappingSite : overlappingSites) {
                    line.append("<td>").append(overlappingSite).append("</td>");
                }
                line.append("</tr>");
                results.add(line.toString());
            }
            // Collecting stops once more than ten rows exist, so at most eleven rows are kept.
            if (results.size() > 10) {
                break;
            }
        }
        if (results.size() != 0) {
            // More than ten overlaps give a short message; fewer give an HTML table of the
            // overlapping pairs.
            if (results.size() > 10) {
                throw new DocumentOperationException("Cut sites are overlapping in " + name + ". " +
                        suggestion);
            }
            // The table background follows the interface theme: black for a dark theme, white
            // otherwise.
            String bgColot = GuiUtilities.isDarkThemedUI() ? "black" : "white";
            throw new DocumentOperationException("Cut sites are overlapping in " + name + " at the following locations:<br>" +
                    "<table border=\"1\" bgcolor=\""+bgColot+"\" >" +
                    "<tr><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>"+
                    "<td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>"+
                    StringUtilities.join("", results)
                    + "</table>" +
                    "<p>" + suggestion);
        }
    }

    /**
     * Subclasses define how a plain document is wrapped as an AnnotatedPluginDocument.
     */
    abstract AnnotatedPluginDocument wrapDocument(PluginDocument document);


    /**
     * The field itself is returned rather than a copy, so a caller's changes would also change
     * what the dialog reports.
     */
    public List<String> getDocumentsWithoutCutSites() {
        return documentsWithoutCutSites;
    }
}
