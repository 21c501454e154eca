/*
 * Cuts every nucleotide sequence in the input documents, either at zero-width selections the user
 * made or at restriction sites that are searched for or read from enzyme annotations, and saves
 * the fragments through the operation callback. execute digests every document first and only then
 * reports the sequences that no enzyme cut. Sequence lists are expanded so that a running index
 * matches the sequence index used by the selection. For enzyme digests, findSitesByOptions groups
 * the sites either by recognition pattern or into one group. Each group is cut by
 * InsertFragmenter, its fragments are renamed and paired with ligation data from FragmentGetter,
 * and saveFragments adds them and records which source intervals they came from.
 * noCutDocumentNames is filled during digestion and read afterwards, so the two steps must run in
 * that order.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.common.privateapi.ProgressSuppressor;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RecognitionParser;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.Renamable;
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
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.IntRange;
import com.nordedex.plugins.cloning.insertoperation.InsertFragmenter;
import com.nordedex.plugins.cloning.restrictionanalysis.CutRange;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationMapper;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeMatchFinder;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionAnalysisUtils;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.cloning.restrictionanalysis.options.DigestOptions;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningUtilities;
import com.nordedex.plugins.pointligation.LigationFragment;
import com.nordedex.plugins.pointligation.LigationSource;
import com.nordedex.plugins.pointligation.PointLigationOptions;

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

public abstract class DigestOperation2 {
    private final AnnotatedPluginDocument[] documents;
    private final SequenceSelection selection;
    private final DigestOptions options;
    private final DocumentOperation.OperationCallback callback;
    /**
     * Collects the names of sequences where no site was found. It is filled by digestSequence and
     * read by showNoCutSitesMessage.
     */
    private final List<String> noCutDocumentNames = new LinkedList<String>();



    DigestOperation2(AnnotatedPluginDocument[] documents, SequenceSelection selection, DigestOptions options, DocumentOperation.OperationCallback callback) {
        this.documents = documents;
        this.selection = selection;
        this.options = options;
        this.callback = callback;
    }

    void execute() throws DocumentOperationException {
        // Digestion must finish before the message, because the message reads the names that
        // digestion collects.
        digestDocuments();
        showNoCutSitesMessage();
    }

    private void digestDocuments() throws DocumentOperationException {
        // Counts sequences across all input documents, not the documents themselves, so that it
        // lines up with the sequence index of a selection interval. Documents of any other type do
        // not advance it.
        int currentDocumentIndex = 0;
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            // Progress is suppressed while this document is digested. The finally block restores
            // it even when digestion throws.
            ProgressSuppressor.suppress(annotatedDocument);
            try {
                PluginDocument document = annotatedDocument.getDocumentOrNull();
                if (document instanceof NucleotideSequenceDocument) {
                    // The index -1 marks a standalone sequence. Sequences from a list pass their
                    // position in the list instead.
                    digestSequence(currentDocumentIndex, (NucleotideSequenceDocument) document, annotatedDocument, -1);
                    currentDocumentIndex ++;
                }
                else if(document instanceof SequenceListDocument) {
                    SequenceListDocument sequenceList = (SequenceListDocument) document;
                    List<NucleotideSequenceDocument> sequences = sequenceList.getNucleotideSequences();
                    int numSequences = sequences.size();
                    for(int i = 0; i < numSequences; i++) {
                        digestSequence(currentDocumentIndex, sequences.get(i), annotatedDocument, i);
                        currentDocumentIndex ++;
                    }
                }
            }
            finally {
                ProgressSuppressor.unsuppress(annotatedDocument);
            }
        }
    }

    private void showNoCutSitesMessage() {
        List<String> names = getNoCutDocumentNames();
        // Nothing is shown when every sequence was cut or progress is suppressed. One name gives a
        // short sentence, and several names give an HTML bullet list.
        if (!names.isEmpty() && !ProgressSuppressor.isSuppressed()) {
            int count = names.size();
            String message;
            if (count == 1) {
                message = "None of the candidate enzymes cut the sequence '" + names.get(0) + "'.";
            } else {
                @SuppressWarnings("StringBufferReplaceableByString")
                StringBuilder messageBuilder = new StringBuilder("No cut sites were found for the following " + count + " documents:<ul>");
                for (String name : names) {
                    messageBuilder.append("<li>").append(name).append("</li>");
                }
                messageBuilder.append("</ul>");
                message = messageBuilder.toString();
            }
            // The dialog is also skipped under tests, so the message is built but never displayed
            // there.
            if(!TestGeneious.isRunningTest() && !ProgressSuppressor.isSuppressed()) {
                Dialogs.showMessageDialog(message, "No fragments produced", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.INFORMATION);
            }
        }
    }

    /**
     * The parameter i is the sequence's position inside a sequence list, or -1 for a single
     * sequence. It is passed on into the ligation sources. intervals is filled by InsertFragmenter
     * and maps each fragment name to its interval in the source. saveFragments later looks it up
     * by the saved document's name.
     */
    private void digestSequence(int documentIndex, NucleotideSequenceDocument annotatedDocument, AnnotatedPluginDocument document, int i) throws DocumentOperationException {
        boolean interestedInDescendants = callback.isInterestedInParentDescendants();
        Map<String, SequenceAnnotationInterval> intervals= new HashMap<String, SequenceAnnotationInterval>();
        if (options.isSelectedPositionsSource()) {
            List<CutPosition> cutPositions = new ArrayList<CutPosition>();
            List<SequenceSelection.SelectionInterval> selectedIntervals = selection.getIntervals(true);
            for (SequenceSelection.SelectionInterval interval : selectedIntervals) {
                // Only selections on this sequence count, and only zero-width ones (from equals
                // to) become cut positions. Wider selections are ignored here.
                if (interval.getSequenceIndex().getSequenceIndex() == documentIndex) {
                    if (interval.getFromResidue() == interval.getToResidue()) {
                        cutPositions.add(new CutPosition(interval.getFromResidue(), interval.getFromResidue()));
                    }
                }
            }

            List<NucleotideSequenceDocument> fragments = InsertFragmenter.cutDocumentAtPositionsWithAnnotations(annotatedDocument, cutPositions, intervals);//now cut and paste everything...
            List<PointLigationOptions> ligationFragments = new ArrayList<PointLigationOptions>();
            String baseName = annotatedDocument.getName() + " (" + describeCutPositions(cutPositions) + ")";

            for (int j = 0; j < fragments.size(); j++) {
                // Fragment j runs from just after the previous selection to the current one. The
                // first fragment starts at 1 and the last ends at the sequence length. For
                // example, with length 100 and one cut at residue 40, the fragments are 1..40 and
                // 41..100.
                int fromPos = j == 0 ? 1 : selectedIntervals.get(j-1).getFromResidue() + 1;
                int toPos = j == fragments.size()-1 ? annotatedDocument.getSequenceLength() : selectedIntervals.get(j).getFromResidue();

                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(fromPos, toPos);
                // The start and end flags are only set for linear sequences. A circular sequence
                // has neither end.
                boolean isStartOfDocument = (!annotatedDocument.isCircular() && interval.getMinimumIndex() == 1);
                boolean isEndOfDocument = (!annotatedDocument.isCircular() && interval.getMaximumIndex() == annotatedDocument.getSequenceLength());
                Renamable doc = (Renamable) fragments.get(j);
                // The " Fragment n" suffix is only added when the cut produced more than one
                // piece.
                doc.setName(baseName + (fragments.size() > 1 ? (" Fragment " + (j + 1)) : ""));
                LigationSource source = new LigationSource(0,document.getURN(),i,interval,interestedInDescendants,isStartOfDocument, isEndOfDocument);
                PointLigationOptions currentFragment = new PointLigationOptions(source, (SequenceDocument) fragments.get(j), false);
                ligationFragments.add(currentFragment);
            }
            saveFragments(document, fragments, ligationFragments, baseName, describeCutPositions(cutPositions), interestedInDescendants, intervals);
        }
        else {
            Map<RecognitionParser, Set<RestrictionInformation>> need_a_mess_of_sites = findSitesByOptions(options, annotatedDocument);

            // An empty map means no enzyme matched. The sequence is only recorded for the final
            // message and produces no output.
            if (need_a_mess_of_sites.isEmpty()) {
                noCutDocumentNames.add(annotatedDocument.getName());
            } else {
                if (!options.cutsEachEnzymeSeparately()) {
                    checkOverlaps(annotatedDocument.getName(), new ArrayList<RestrictionInformation>(need_a_mess_of_sites.values().iterator().next()));   //there should only be one set of sites in the map, since we've not asked to separate each enzyme individually...
                }

                for (Map.Entry<?, Set<RestrictionInformation>> entry : need_a_mess_of_sites.entrySet()) {
                    // The group is copied before filtering so the map's own set is left unchanged.
                    // Sites without any cut position are dropped with a warning. If none are left,
                    // the operation fails and names their enzymes.
                    Set<RestrictionInformation> sites = new HashSet<RestrictionInformation>(entry.getValue());
                    Set<RestrictionInformation> sitesWithoutCutPosition = sites.stream()
                            .filter(enzyme -> enzyme.getCutPositions().size() == 0)
                            .collect(Collectors.toCollection(HashSet::new));
                    sites.removeAll(sitesWithoutCutPosition);
                    if (sitesWithoutCutPosition.size() > 0) {
                        Logger2.warning("Ignoring restriction sites without cut site: " + StringUtilities.join("; ", sitesWithoutCutPosition));
                    }
                    if (sites.size() == 0) {
                        throw new DocumentOperationException("Enzyme cutsite is unknown: " +  StringUtilities.join(", ", sitesWithoutCutPosition.stream().map(RestrictionInformation::getEnzymeName).collect(Collectors.toSet())));
                    }
                    List<NucleotideSequenceDocument> annotatedFragments = InsertFragmenter.cutDocumentWithAnnotations(annotatedDocument, sites, intervals);
                    ArrayList<RestrictionInformation> sortedCuts = new ArrayList<>(sites);
                    // The cuts are sorted by RestrictionInformation's natural order.
                    // FragmentGetter pairs fragment index j with neighbouring cuts in this order.
                    Collections.sort(sortedCuts);
                    List<PointLigationOptions> ligationFragments = new ArrayList<>();
                    FragmentGetter fragmentGetter = FragmentGetter.create(document.getURN(), i, sortedCuts, annotatedDocument, interestedInDescendants);
                    Logger2.debug("Got EnzymeAndIndexGetter for " + (annotatedDocument.isCircular() ? "circular" : "linear") + " sequence " +
                            "with " + sites.size() + " restriction informations and " + annotatedFragments.size() + " fragments");
                    // When enzymes are cut separately, every site in the group shares one
                    // recognition parser, so the first site is enough to name the digest.
                    String digestedByEnzymes = describeDigestingEnzymes(options.cutsEachEnzymeSeparately() ? Collections.singleton(sites.iterator().next()) : sites);
                    String baseName = annotatedDocument.getName() + " " + digestedByEnzymes;

                    for (int j = 0; j<annotatedFragments.size(); j++) {
                        NucleotideSequenceDocument annotatedFragment = (NucleotideSequenceDocument) annotatedFragments.get(j);
                        // Only DefaultNucleotideSequence fragments are renamed. Their intervals
                        // entry is moved to the new name so the lookup in saveFragments still
                        // finds it. Any other type is only logged when there is more than one
                        // fragment.
                        if(annotatedFragment instanceof DefaultNucleotideSequence) {
                            String oldFragmentName = annotatedFragment.getName();
                            SequenceAnnotationInterval fragmentIntervalInDocument = intervals.get(oldFragmentName);
                            String fragmentName = fragmentName(annotatedDocument.getName(), annotatedFragments.size() > 1 ? j + 1 : -1, digestedByEnzymes);
                            ((Renamable)annotatedFragment).setName(fragmentName);
                            intervals.remove(oldFragmentName);
                            intervals.put(fragmentName, fragmentIntervalInDocument);
                        }
                        else if(annotatedFragments.size() > 1){
                            Logger2.error("Expected either 1 undigested sequence, or fragments of type DNS. But got "
                                    + annotatedFragments.size() + " fragments, type: " + annotatedFragment.getClass().getSimpleName());
                        }
                        LigationFragment ligationFragment = fragmentGetter.getFragment(j);
                        ligationFragments.add(new PointLigationOptions(ligationFragment, annotatedFragment, false));
                    }
                    saveFragments(document, annotatedFragments, ligationFragments, baseName, describeEnzymeNames(sites), interestedInDescendants, intervals);
                }
            }
        }
    }

    /**
     * A non-positive i leaves out the fragment suffix, and a null description leaves out the
     * enzyme part. For example, ("seq", 2, "(digested by X)") gives "seq (digested by X) Fragment
     * 2".
     */
    private String fragmentName(String name, int i, String digestedByEnzymes) {
        return  name + (digestedByEnzymes == null ? "" : " " + digestedByEnzymes) + (i > 0 ? " Fragment " + i : "");
    }

    private String describeDigestingEnzymes(Set<RestrictionInformation> templates) {
        // Duplicate enzymes are merged and first-seen order is kept. More than three distinct
        // enzymes are summarised by count, for example "(digested by 4 enzymes)".
        Set<RestrictionEnzyme> enzymeTypes = templates.stream().map(RestrictionInformation::getEnzyme).collect(Collectors.toCollection(LinkedHashSet::new));
        int enzymeNamesThreshold = 3;
        if (enzymeTypes.size() > enzymeNamesThreshold) {
            return "(digested by " + enzymeTypes.size() + " enzymes)";
        } else {
            return "(digested by " + enzymeTypes.stream().map(RestrictionEnzyme::getDisplayName).collect(Collectors.joining(", ")) + ")";
        }
    }

    /**
     * Up to three positions are listed, for example "cut at positions 10, 25" or "cut at position
     * 10". Four or more give "cut at 4 positions". An empty list gives "cut at position " followed
     * by nothing.
     */
    private String describeCutPositions(List<CutPosition> cutPositions){
        StringBuilder description = new StringBuilder();
        if(cutPositions.size() > 3){
            description.append("cut at "+cutPositions.size() + " positions");
        } else {
            description.append("cut at position");
            if(cutPositions.size() > 1){
                description.append("s");
            }
            description.append(" ");
            for(Iterator<CutPosition> it = cutPositions.iterator();it.hasNext();){
                CutPosition cutPosition = it.next();
                description.append(cutPosition.position);
                if(it.hasNext()){
                    description.append(", ");
                }
            }
        }
        return description.toString();
    }

    /**
     * The names are deduplicated in a HashSet, so the order in which they are listed is not fixed.
     * An empty input returns an empty string.
     */
    private String describeEnzymeNames(Set<RestrictionInformation> cutsSet){
        Set<String> enzymeNames = new HashSet<String>();
        for(RestrictionInformation cut : cutsSet){
            enzymeNames.add(cut.getEnzymeName());
        }
        if(enzymeNames.size() == 0){
            return "";
        }
        StringBuilder nameBuilder = new StringBuilder();
        // More than four names are replaced by a count. The label is the enzyme set's name when
        // candidate enzymes are used, or "Annotated enzymes" otherwise.
        if(enzymeNames.size() > 4){
            if (options.usesCandidateEnzymes()) {
                nameBuilder.append(options.getEnzymeSetName()).append(" (").append((enzymeNames.size() + " enzymes)"));
            } else {
                nameBuilder.append("Annotated enzymes (").append((enzymeNames.size() + " enzymes)"));
            }
        }
        else {
            // With candidate enzymes, a list of four or fewer names is wrapped as "SetName (A,
            // B)". Otherwise the names stand alone.
            if (options.usesCandidateEnzymes()) {
                nameBuilder.append(options.getEnzymeSetName()).append(" (");
            }

            for (Iterator<String> it = enzymeNames.iterator(); it.hasNext(); ) {
                nameBuilder.append(it.next());
                if (it.hasNext()) {
                    nameBuilder.append(", ");
                }
            }
            if (options.usesCandidateEnzymes()) {
                nameBuilder.append(")");
            }
        }
        return nameBuilder.toString();
    }

    /**
     * Returns a map in insertion order from recognition parser to sites. When enzymes are not
     * separated, every site goes under a single null key. No sites gives an empty map.
     */
    public static Map<RecognitionParser, Set<RestrictionInformation>> findSitesByOptions(DigestOptions options, NucleotideSequenceDocument document) throws DocumentOperationException {
        Map<RecognitionParser, Set<RestrictionInformation>> answer = new LinkedHashMap<>();
        EnzymeSet enzymeSet = options.getEnzymeSet();


        // In annotated mode, each interval of each enzyme annotation becomes its own site, found
        // through its interval index ii. Only enzymes in the chosen enzyme set are looked up.
        if (options.isAnnotatedSource()) {
            Map<RestrictionEnzyme, List<SequenceAnnotation>> annotatedEnzymes = EnzymeAnnotationMapper.getAnnotationsByEnzyme(document);
            Iterator enzymeIterator = enzymeSet.iterator();

            while(enzymeIterator.hasNext()) {
                RestrictionEnzyme enzyme = (RestrictionEnzyme)enzymeIterator.next();
                Iterator annotationIterator = annotatedEnzymes.get(enzyme).iterator();

                while(annotationIterator.hasNext()) {
                    SequenceAnnotation annotation = (SequenceAnnotation)annotationIterator.next();

                    for(int ii = 0; ii < annotation.getIntervals().size(); ++ii) {
                        addSite(answer, new RestrictionInformation(annotation, ii), options.cutsEachEnzymeSeparately());
                    }
                }
            }
        } else {
            answer = findSites(document, enzymeSet, options.getFragmentSizeRange(), options.getMatchSettings(), options.cutsEachEnzymeSeparately());
        }
        return answer;
    }

    /**
     * Enzymes are processed one recognition pattern at a time. All enzymes sharing a pattern are
     * matched together and then filtered by the match settings. Each enzyme that survives adds one
     * site for every match of the pattern.
     */
    public static Map<RecognitionParser, Set<RestrictionInformation>> findSites(NucleotideSequenceDocument document, EnzymeSet enzymeSet, IntRange fragmentSizes, RestrictionAnalysisOptions.MatchSettings matchSettings, boolean separateEnzymes, boolean allowDuplicates) {
        Map<RecognitionParser, Set<RestrictionInformation>> answer = new LinkedHashMap<>();
        String sequence = document.getSequenceString();
        int[] nonSpecificRegionRanges = RestrictionAnalysisUtils.getNonSpecificRegionRanges(document);

        for(RestrictionPattern pattern : enzymeSet.getPatterns()) {
            List<RestrictionEnzyme> ensWithPattern = enzymeSet.getEnzymesForPattern(pattern);
            // The set of seen signatures is reset for each pattern. Without allowDuplicates,
            // enzymes with the same signature under one pattern add their sites only once, for the
            // first one.
            Set<String> addedEnzymeSignatures = new HashSet<String>();
            boolean isCircular = document.isCircular();
            List<CutRange> matches = EnzymeMatchFinder.findEnzymeMatches(ensWithPattern, sequence, isCircular, fragmentSizes, nonSpecificRegionRanges);
            // The sequence length is only passed for circular sequences. Linear sequences pass
            // null.
            List<RestrictionEnzyme> filteredRes = RestrictionAnalysisUtils.filterEnzymes(matches, ensWithPattern, matchSettings, isCircular ? sequence.length() : null);

            for(RestrictionEnzyme re : filteredRes) {
                String signature = re.getSignature();
                if (allowDuplicates || !addedEnzymeSignatures.contains(signature)) {
                    addedEnzymeSignatures.add(signature);

                    for (CutRange cut : matches) {
                        assert cut.getStart() >= 0 && cut.getStart() < sequence.length();
                        //means that the cut position can be either the 'less-than' size of the whole genome or the 'greater-than-or-equal' side of the last base, for linear sequences
                        assert isCircular ||
                                (cut.getCutSite() >= 0 && cut.getCutSite() <= sequence.length());
                        RestrictionInformation site = new RestrictionInformation(re.getSignature(), cut, re.getDisplayName());


                        addSite(answer, site, separateEnzymes);

                    }
                }
            }
        }
        return answer;
    }

    public static Map<RecognitionParser, Set<RestrictionInformation>> findSites(NucleotideSequenceDocument document, EnzymeSet enzymeSet, IntRange fragmentSizes, RestrictionAnalysisOptions.MatchSettings matchSettings, boolean separateEnzymes) {
        return findSites(document, enzymeSet, fragmentSizes, matchSettings, separateEnzymes, false);
    }

    /**
     * The grouping key is the site's recognition parser when enzymes are separated, or null
     * otherwise. LinkedHashMap accepts the null key, so all sites share one set in that case.
     */
    private static void addSite(Map<RecognitionParser, Set<RestrictionInformation>> answer, RestrictionInformation site, boolean separateEnzymes) {
        answer.computeIfAbsent(separateEnzymes ? site.getRecognitionParser() : null, k -> {
            return new HashSet<>();
        }).add(site);
    }

    /**
     * The list of fragments must not be empty, because the first wrapped document decides whether
     * the output is a sequence list.
     */
    private void saveFragments(AnnotatedPluginDocument annotatedDocument, List<NucleotideSequenceDocument> fragments, List<PointLigationOptions> ligationFragments, String documentName, String digestionDescription, boolean interestedInDescendants, Map<String, SequenceAnnotationInterval> intervals) throws DocumentOperationException {
        final List<PluginDocument> wrappedFragments = wrapFragments(documentName, fragments);
        final boolean isSequenceList = wrappedFragments.get(0) instanceof SequenceListDocument;
        // The ligation options are registered before any fragment is added. Later changes to the
        // source can then be replayed through them.
        if(interestedInDescendants){
            PointLigationOptionsForDigestion ligationOptions = new PointLigationOptionsForDigestion(ligationFragments, isSequenceList, documentName);
            callback.setOptionsForActivelyLinkedDescendants(ligationOptions.toXML(), Collections.singletonList(annotatedDocument), Collections.<AnnotatedPluginDocument>emptyList(), digestionDescription);
        }
        for (PluginDocument plugin : wrappedFragments) {
            AnnotatedPluginDocument annotatedFragment = callback.addDocument(plugin, false, ProgressListener.EMPTY);
            // The interval is found by the fragment's current name, so it only links fragments
            // whose names match the intervals map. One is subtracted from the 1-based start before
            // the interval is recorded against the source.
            SequenceAnnotationInterval fragmentIntervalInDocument = intervals.get(plugin.getName());
            if(fragmentIntervalInDocument != null) {
                SequenceSelection.SelectionInterval fragmentInterval = CloningUtilities.createSelectionInterval(0, fragmentIntervalInDocument.getFrom() - 1, fragmentIntervalInDocument.getTo());
                List<SequenceSelection.SelectionInterval> idIntervalList = Arrays.asList(fragmentInterval);
                callback.addInvolvedIntervals(annotatedDocument.getURN(), annotatedFragment.getURN(), idIntervalList);
            }
            // A fragment saved as its own document is also linked back to the source over its
            // whole length. Fragments inside a sequence list get no reverse link.
            if(!isSequenceList){
                int length = ((NucleotideSequenceDocument)annotatedFragment.getDocument()).getSequenceLength();
                SequenceSelection.SelectionInterval fragmentInterval = CloningUtilities.createSelectionInterval(0, 0, length);
                List<SequenceSelection.SelectionInterval> idIntervalList = Arrays.asList(fragmentInterval);
                callback.addInvolvedIntervals(annotatedFragment.getURN(), annotatedDocument.getURN(), idIntervalList);
            }

        }
    }

    private List<PluginDocument> wrapFragments(String baseName, List<NucleotideSequenceDocument> fragments){
        List<PluginDocument> toReturn = new ArrayList<PluginDocument>();
        // A single fragment, or the option for separate documents, gives one document per
        // fragment. Otherwise the fragments are combined into one list named baseName. An empty
        // input gives an empty result.
        if(fragments.size() == 1 || !options.isSingleDocument()){
            for(int i=0;i<fragments.size();i++){
                toReturn.add(fragments.get(i));
            }
        }
        else if(fragments.size() > 1){
            DefaultSequenceListDocument sequenceList = DefaultSequenceListDocument.forNucleotideSequences(fragments);
            sequenceList.setName(baseName);
            toReturn.add(sequenceList);
        }
        return toReturn;
    }

    abstract AnnotatedPluginDocument toAnnotatedDocument(PluginDocument plugin);


    /**
     * Sorts the caller's list in place and compares only neighbouring sites. It returns normally
     * when no neighbours overlap and throws in every other case.
     */
    public static void checkOverlaps(final String documentName, final List<RestrictionInformation> allSites) throws DocumentOperationException {
        List<String> rows = new ArrayList<String>();

        Collections.sort(allSites);

        final String error2inARow = "Please choose a set of enzymes which do not have overlapping cut sites.";
                for (int ii = 1; ii < allSites.size(); ii++) {
        RestrictionInformation earlierMatch = allSites.get(ii-1);
        RestrictionInformation laterMatch = allSites.get(ii);
        if (earlierMatch.overlaps(laterMatch)) {
        // Two overlapping sites of the same recognition parser fail at once, without building the
        // table.
        if (earlierMatch.getRecognitionParser().equals(laterMatch.getRecognitionParser())) {
        throw new DocumentOperationException("Cut sites for the enzyme(s) " + laterMatch.getEnzymeName() + " are overlapping  in " + documentName + ". " + error2inARow);
        }

        // Each overlapping pair becomes one HTML table row, with the earlier site's cells followed
        // by the later site's cells.
        List<String> currentRow = earlierMatch.getTableCells();
        currentRow.addAll(laterMatch.getTableCells());
        StringBuilder builder = new StringBuilder();
        builder.append("<tr>");
            for (String s : currentRow) {
                builder.append("<td>").append(s).append("</td>");
            }
        builder.append("</tr>");
        rows.add(builder.toString());
        }
        // The scan stops once 11 rows have been collected, so the size check below can tell that
        // there were more than ten.
        if (rows.size() > 10) {
            break;
        }
        }

        if (rows.size() != 0) {
                // More than ten overlapping pairs give a short message. Ten or fewer are all
                // listed in a table.
                if (rows.size() > 10) {
        throw new DocumentOperationException("" +
        "Cut sites are overlapping in " + documentName + ". " + error2inARow);
        }

        //otherwise show them all
        throw new DocumentOperationException("" +
        "Cut sites are overlapping in " + documentName + " at the following locations:<br>" +
        "<table border=\"1\" bgcolor=\"white\" ><tr><td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" +
        "<td>Enzyme(s)</td><td>Position</td><td>Cut Site(s)</td>" + StringUtilities.join("", rows) + "</table><p>" + error2inARow);
        }
        }

    /**
     * Returns the live list itself, so callers see later additions.
     */
    public List<String> getNoCutDocumentNames() {
        return noCutDocumentNames;
    }
}
