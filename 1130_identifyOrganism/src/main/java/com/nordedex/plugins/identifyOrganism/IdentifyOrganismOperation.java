/*
 * Classifies nucleotide query sequences by indexing a database of reference sequences, searching
 * or aligning each query against that index, and summarising the best hits into one results
 * document. performOperation loads and indexes the database and then hands the queries to
 * identifySequences. identifySequences groups the queries (one group per query, or one per name
 * prefix when multiple loci are on) and feeds each group to a multithreaded processing system. Its
 * b override searches, builds Match lists, alignments and trees; its a override saves documents
 * and adds rows to the shared IdentifyOrganismDocument. Database names, classifications and index
 * entries sit in parallel lists at the same position, and Hit.index refers back to that position.
 * In multi-locus mode, per-locus hits are pooled into ClassificationGroups by the name part before
 * the last separator, and can be concatenated into one alignment per group.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.TreeDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.Comparators;
import unnamed.SequenceIndex;
import unnamed.SequenceIndex.Hit;
import unnamed.SequenceIndex.SearchSettings;

/**
 * Identifies nucleotide sequences by comparison to a database of sequences with known
 * identity
 */
public class IdentifyOrganismOperation extends DocumentOperation {

    public static final String description = "Classifies one or more sequences by comparing to a known database";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Classify Sequences...", description, StandardIcons.search.getIcons())
                .setToolbarName("Classify").setAvailableToWorkflows(false);
    }

    public String getHelp() {
        return "<html>Select one or more nucleotide sequences to identify them against a database of known sequences.</html>";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        //one or more nucleotide sequences
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, false)};
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        return new IdentifyOrganismOptions();
    }

    /**
     * Both option factories return IdentifyOrganismOptions, which matters because performOperation
     * casts its Options argument back to that type; getGeneralOptions builds it without documents,
     * getOptions with the current selection.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new IdentifyOrganismOptions(documents);
    }

    /**
     * Runs four stages in order: load the database, index it, load the queries, then identify
     * them. Each stage checks for cancellation before the next one, because later stages consume
     * the lists that earlier stages fill. The start time is taken before loading, so
     * identifySequences can report load-and-index time separately from identification time.
     */
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener listener,
            Options optionsObj, SequenceSelection selection,
            OperationCallback callback) throws DocumentOperationException {
        // Title changes from the alignment and tree operations that share this listener are
        // swallowed, so the operation keeps its own title.
        listener = wrapListener(listener);

        final IdentifyOrganismOptions options = (IdentifyOrganismOptions)optionsObj;

        // Weights 3, 3, 3 and 91 give the three loading and indexing stages about 9% of the bar
        // together and leave 91% for identification.
        CompositeProgressListener progress = new CompositeProgressListener(listener, 3, 3, 3, 91);

        long start = SystemUtilities.milliTime();

        progress.beginSubtask("Loading Database Sequences");
        List<SequenceDocument> eventualSequences = options.retrieveSequences(progress);
        if (listener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // indexDatabase fills these three collections and every worker then only reads them;
        // eventualNames.get(i) and eventualClassifications.get(i) describe index entry i.
        List<String> eventualNames = new ArrayList<String>();
        Set<String> nameSet = new HashSet<String>();
        List<List<String>> eventualClassifications = new ArrayList<List<String>>();

        progress.beginSubtask("Indexing Database Sequences");
        SequenceIndex eventualIndex = indexDatabase(progress, eventualSequences, eventualNames, nameSet, eventualClassifications, options);
        if (listener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        progress.beginSubtask("Loading Query Sequences");
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, progress);
        if (listener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        progress.beginNextSubtask("Identifying Sequences");
        identifySequences(annotatedDocuments, progress, eventualIndex, sequences, eventualNames,
                nameSet, eventualClassifications, callback, options, start, eventualSequences);
    }

    /**
     * Returns a wrapper that forwards everything to the given listener except setTitle, which it
     * ignores.
     */
    private static ProgressListener wrapListener(ProgressListener listener) {
        listener = new ProgressListener.Wrapper(listener) {
            @Override
            public void setTitle(String title) {
                // Ignore title changes
            }
        };
        return listener;
    }

    /**
     * Adds the database sequences to the index in list order, so index position i always matches
     * eventualNames.get(i) and, when a taxonomy field is set, eventualClassifications.get(i). The
     * first half of indexingListener covers adding sequences and the second half covers build().
     * In multi-locus mode every database name must contain the separator, and duplicate names are
     * rejected.
     */
    private SequenceIndex indexDatabase(ProgressListener progress, List<? extends SequenceDocument> sequences,
            List<String> eventualNames, Set<String> nameSet, List<List<String>> eventualClassifications, IdentifyOrganismOptions options) throws DocumentOperationException {
        SequenceIndex eventualIndex = options.createAligner(sequences.size());
        CompositeProgressListener indexingListener = new CompositeProgressListener(progress, 2);
        String databasePath = options.getTaxonomyFieldName();
        String separator = options.isMultipleLoci() ? options.getNameSeparator() : null;
        for (int i = 0; i < sequences.size(); i++) {
            // setProgress returns true once the user cancels, which aborts indexing before any
            // further sequence is added.
            if(indexingListener.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            // Progress text is refreshed only every 100 sequences, for example "Loaded 1,200 of
            // 5,000 database sequences".
            if(i > 0 && i % 100 == 0) {
                indexingListener.setMessage(String.format("Loaded %,d of %,d database sequences", i, sequences.size()));
            }

            SequenceDocument sequence = sequences.get(i);

            if(separator != null) {
                requireSeparator(sequence.getName(), separator, "Database");
            }

            eventualNames.add(sequence.getName());
            // Duplicate names only fail in multi-locus mode; in single mode a repeated name is
            // still indexed and listed, and buildMatches later keeps one match per label.
            if(!nameSet.add(sequence.getName()) && separator != null) {
                throw new DocumentOperationException("There are multiple sequences in the database called '" + sequence.getName() + "'. Duplicate names are not allowed when working with multiple loci.");
            }
            // Also records a normalised group-separator-locus form with both parts trimmed, so "A
            // _ ITS" with separator "_" adds "A_ITS"; assembleAlignments builds the same form when
            // asking whether a group has a database sequence for a locus.
            if(separator != null) {
                nameSet.add(beforeLastSeparator(sequence.getName(), separator) + separator + afterLastSeparator(sequence.getName(), separator));
            }
            // Classifications are only collected when a taxonomy field is named, so otherwise the
            // list stays empty and buildMatches treats an empty list as "no classification".
            if(databasePath != null) {
                eventualClassifications.add(ClassificationUtils.getSequenceNameParts(sequence, databasePath, options.getTaxonomicSeparator()));
            }
            eventualIndex.add(sequence.getCharSequence());
        }

        indexingListener.beginNextSubtask();

        eventualIndex.build(indexingListener);

        return eventualIndex;
    }

    /**
     * Turns the raw index hits for one query into Match objects. It computes identity and overlap
     * ratios and drops hits below minimumOverlapIdentity percent. In multi-locus mode it also
     * drops hits whose locus differs from the query's. It optionally builds a pairwise alignment
     * and sets a Green or Red status when a threshold applies. The result is sorted by identity,
     * highest first, with case-insensitive label ties, then reduced to one match per label.
     */
    final List<Match> buildMatches(List<Hit> possibleMatches, List<String> eventualNames, List<List<String>> eventualClassifications, SequenceDocument sequence, double minimumOverlapIdentity, boolean saveAlignments, SequenceIndex index, boolean replaceEndGaps, boolean multipleLoci, String taxonomicPath, String separator, Double greenIdentity, Map<String, Double> greenLociIdentity, ClassificationUtils.Separator taxonomicSeparator) {
        List<Match> allMatches = new ArrayList<Match>();
        for (Hit possibleMatch : possibleMatches) {
            String thisName = eventualNames.get(possibleMatch.index);
            String classification = eventualClassifications.isEmpty() ? "" : ClassificationUtils.joinClassificationParts(eventualClassifications.get(possibleMatch.index), taxonomicSeparator);
            // Overlap is measured against the query length and identity against the hit's own
            // sequenceLength(); hitRatio holds the arithmetic.
            Ratio overlap = hitRatio(possibleMatch, sequence.getSequenceLength(), replaceEndGaps);
            Ratio identity = hitRatio(possibleMatch, possibleMatch.sequenceLength(), replaceEndGaps);
            // minimumOverlapIdentity is a percentage, so a setting of 97 keeps ratios of 0.97 and
            // above.
            if (identity.getRatio() < minimumOverlapIdentity / 100) {
                continue;
            }


            SequenceCharSequence sequenceData = sequence.getCharSequence();
            String name = index.getName(possibleMatch.index);

            String referenceName = sequence.getName();
            String querySequenceName = eventualNames.get(possibleMatch.index);

            // The locus is the text after the last separator, so query "S1_ITS" keeps database hit
            // "Fungus_ITS" but skips "Fungus_LSU".
            if(multipleLoci) {
                String referenceLocus = afterLastSeparator(referenceName, separator);
                String queryLocus = afterLastSeparator(querySequenceName, taxonomicPath);
                if(!referenceLocus.equals(queryLocus)) {
                    continue;
                }
            }
            // Pairwise alignments are only built when they are to be saved, because writeResults
            // stores each one as its own document.
            SequenceAlignmentDocument alignment = saveAlignments ? possibleMatch.toAlignment(true, sequenceData, name, referenceName, querySequenceName, referenceName + " vs " + querySequenceName, false) : null;
            Match thisMatch = new Match(thisName, classification, identity, overlap, possibleMatch.index, alignment);

            // A per-locus threshold takes precedence over the general one; with neither set, the
            // match keeps no status at all.
            Double greenThreshold = thresholdFor(sequence, multipleLoci, separator, greenLociIdentity, greenIdentity);
            if(greenThreshold != null) {
                thisMatch.setStatus(identity.getRatio() >= greenThreshold / 100 ? IdentifyOrganismDocument.ResultStatus.Green : IdentifyOrganismDocument.ResultStatus.Red);
            }
            allMatches.add(thisMatch);
        }
        // Taking the signum of the difference keeps small identity gaps from collapsing to zero:
        // 0.98 against 0.97 gives -1, where casting 0.01 straight to int would give 0.
        GeneralUtilities.sort(allMatches, new Comparator<Match>() {
            public int compare(Match d1, Match d2) {
                int ret = (int)Math.signum(d2.identity.getRatio() - d1.identity.getRatio());
                if (ret == 0) {
                    ret = d1.label.compareToIgnoreCase(d2.label);
                }
                return ret;
            }
        });

        //eliminate duplicates
        List<Match> matches = new ArrayList<Match>();
        // Because the list is already sorted, the first match kept for each label is the one with
        // the highest identity.
        Set<String> labels = new HashSet<String>();
        for (Match m : allMatches) {
            if (labels.add(m.label)) {
                matches.add(m);
            }
        }
        return matches;
    }

    /**
     * gets a map from Sequence Name to number of sequences with that name
     * @param eventualNames the list of sequence names
     * @param separator the separator following the sequence name
     * @return a map from group name to number of sequences in that group
     */
    private Map<String, Integer> countByName(List<String> eventualNames, String separator) {
        Map<String, Integer> countByName = new HashMap<String, Integer>();
        for (String eventualName : eventualNames) {
            // For example, "A_ITS", "A_LSU" and "B_ITS" with "_" give {A=2, B=1}; a name without
            // the separator counts under its whole trimmed self.
            String key = IdentifyOrganismOperation.beforeLastSeparator(eventualName, separator);
            Integer count = countByName.get(key);
            if (count == null) {
                count = 0;
            }
            count++;
            countByName.put(key, count);
        }
        return countByName;
    }

    /**
     * Reads every option once into finals shared by the worker overrides, then checks for short
     * queries and missing loci. It builds QueryGroups and feeds them to the processing system.
     * After waitForCompletion it requires at least one classified group and adds the single
     * summary document through callback. start is reset here, so the reported identification time
     * excludes loading and indexing.
     */
    private void identifySequences(AnnotatedPluginDocument[] queryAnnotatedDocuments, ProgressListener progress,
                                   final SequenceIndex eventualIndex, List<? extends SequenceDocument> queryDocuments,
                                   final List<String> eventualNames, final Set<String> nameSet,
                                   final List<List<String>> eventualClassifications, final OperationCallback callback,
                                   final IdentifyOrganismOptions options, long start, final List<? extends SequenceDocument> allDatabaseItems) throws DocumentOperationException {
        final AtomicInteger finishedCount = new AtomicInteger(0);

        long indexingTime = SystemUtilities.milliTime() - start;

        start = SystemUtilities.milliTime();

        final String classificationName = options.getTaxonomyFieldName();
        final AtomicInteger classifiedCount = new AtomicInteger();
        final String separator = options.getNameSeparator();
        final boolean multipleLoci = options.isMultipleLoci();
        // Maps each database group name to its number of loci; this is the database side of the
        // best possible total when multi-locus groups are scored.
        final Map<String, Integer> countByName = multipleLoci ? countByName(eventualNames, separator) : null;
        final boolean saveAlignments = options.isSaveMultipleAlignments();
        // In multi-locus mode the concatenated alignment gets a tree whenever trees are on, and
        // per-locus trees are skipped when only concatenated trees are wanted.
        final boolean rebuildTree = options.isSaveTrees() && multipleLoci;
        final boolean saveTrees = options.isSaveTrees() && (!multipleLoci || !options.isBuildTreesConcatenatedOnly());
        final boolean replaceEndGaps = options.isCountLongGapsAsSingleMismatch();
        final double minimumOverlapIdentity = options.getMinimumOverlapIdentity();
        final ClassificationUtils.Separator taxonomicSeparator = options.getTaxonomicSeparator();
        final IdentifyOrganismDocument results = new IdentifyOrganismDocument("", "", classificationName != null, multipleLoci ? separator : null, taxonomicSeparator);
        final int minimumOverlap = options.getMinimumOverlap();
        final double minimumHigher = options.getMinimumHigher();
        final List<Double> minimumLevels = options.getMinimumLevels();
        final boolean saveAllResults = options.isSaveAllPairwiseAlignments();
        // Sized as the query count plus one; each finished group advances it by one subtask in a.
        final CompositeProgressListener listener = new CompositeProgressListener(progress, queryDocuments.size() + 1);
        final int nThreads = Runtime.getRuntime().availableProcessors() * 2;

        final boolean sensitive = options.isHighestSensitivity();
        final double minimumToClassify = options.getMinimumToClassify();
        final Double greenIdentity = options.getGreenMinimumIdentity();
        final Map<String, Double> greenLociIdentity = options.getGreenLociIdentity();

        final int nTempGroups;
        String tempGroupword = "";
        final Set<String> requiredLoci = new LinkedHashSet<String>();

        // Returns with no result when the user cancels the short-sequence warning.
        if(warnShortSequences(queryDocuments, minimumOverlap)) return;

        // Collects every query locus and counts groups by name prefix, adding one whenever the
        // prefix differs from the previous query's; for example A_ITS, A_LSU, B_ITS counts 2.
        if(multipleLoci) {
            //check loci
            String lastGroup = null;
            int groupCount = 0;
            for (SequenceDocument sequence : queryDocuments) {
                String group = beforeLastSeparator(sequence.getName(), separator);
                requiredLoci.add(afterLastSeparator(sequence.getName(), separator));
                if(!group.equals(lastGroup)) {
                    groupCount++;
                }
                lastGroup = group;
            }
            nTempGroups = groupCount;
            // With a single group drawn from several selected documents, the group name becomes
            // the title word instead of a sequence count.
            if(nTempGroups == 1 && queryAnnotatedDocuments.length > 1) {
                tempGroupword = lastGroup;
            }
            checkLoci(eventualNames, requiredLoci, separator, greenLociIdentity);
        } else {
            nTempGroups = queryDocuments.size();
        }

        // Per-query hit tables are produced when they are asked for, or when there is at most one
        // group.
        final boolean reportIdentifyMode = options.isProduceTableOfAllHits() || nTempGroups <= 1;
        // The list this returns is tried in order in b, stopping at the first setting that returns
        // any hit.
        final List<SearchSettings> initialSearchSettings = options.createSearchSettings(sensitive || saveAlignments || saveAllResults || reportIdentifyMode);

        if(tempGroupword.isEmpty()) {
            tempGroupword = queryAnnotatedDocuments.length == 1 ? queryAnnotatedDocuments[0].getName() : nTempGroups + " sequences";
        }
        final String classificationTitle = tempGroupword;
        // Saving every pairwise alignment can create queries times database documents; for
        // example, 20 queries and 100 database sequences allow up to 2,000. Above 1,000 the user
        // may cancel, which returns with no results.
        if(saveAllResults) {
            long count = (long) eventualNames.size() * queryDocuments.size();
            if(count > 1000) {
                final String message = String.format("<html>With %,d query sequences and %,d database sequences, this could produce up to %,d pairwise alignments." +
                                                     "These will each be stored as separate documents in Geneious which may cause performance issues when there are over 1000 documents." +
                                                     "<br><br>We recommend turning off the 'Save all pairwise alignments' setting.</html>", queryDocuments.size(), eventualNames.size(), count);

                if(Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Potential Performance Issue"),
                        message, "identifyOrganismPerformance", "Don't show again") == Dialogs.CANCEL) {
                    return;
                }
            }
        }

        String title = nTempGroups == 1 ? "Identifying 1 sequence" : String.format("Identifying %,d sequences", nTempGroups);
        listener.setMessage(title);

        // b does the per-group computing and fills the group's lists; a reads those lists, saves
        // documents and adds rows to the shared results document, counting classified groups in an
        // AtomicInteger.
        MultiThreadedProcessingSystem<QueryGroup> system = new MultiThreadedProcessingSystem<QueryGroup>("identifySequences", nThreads, 1, Runtime.getRuntime().availableProcessors()) {
            // Loops over the group's queries: search or align, build matches, then optionally
            // align the query with its matches and build a tree. Results are appended in query
            // order, so matchLists.get(i) and alignments.get(i) line up with sequences.get(i).
            // Progress uses 2 units per query (3 with trees) plus 2 for the multi-locus assembly
            // and tree steps.
            @Override
            public void b(QueryGroup group) throws DocumentOperationException {
                // Only the group created first reports straight into the shared listener; every
                // other group goes through a ProgressListener.forCancelable wrapper of it.
                ProgressListener performListener = group.keepListener ? listener : ProgressListener.forCancelable(listener);
                CompositeProgressListener subProgress = new CompositeProgressListener(performListener, group.sequences.size() * (saveTrees ? 3 : 2) + (multipleLoci ? 2 : 0));
                for (SequenceDocument query : group.sequences) {
                    subProgress.beginSubtask();

                    if (subProgress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    List<Hit> possibleMatches = Collections.emptyList();
                    // Fast path: each SearchSettings is tried in turn and the first non-empty hit
                    // list wins; sensitive mode instead aligns the query against every database
                    // sequence.
                    if (!sensitive) {
                        for (SearchSettings search : initialSearchSettings) {
                            possibleMatches = eventualIndex.search(query.getCharSequence(), search);
                            if (!possibleMatches.isEmpty()) {
                                break;
                            }
                        }
                    } else {
                        possibleMatches = alignToDatabase(options, eventualIndex, query.getCharSequence(), subProgress);
                    }

                    subProgress.beginSubtask();
                    // separator is passed both as the separator and as the locus path argument, so
                    // query and database loci are cut at the same separator.
                    List<Match> matches = buildMatches(possibleMatches, eventualNames, eventualClassifications, query, minimumOverlapIdentity, saveAllResults, eventualIndex, replaceEndGaps, multipleLoci, separator, separator, greenIdentity, greenLociIdentity, taxonomicSeparator);
                    if (saveAlignments) {
                        // Unless red results are included, matches below the green threshold are
                        // left out of the multiple alignment; a null threshold keeps every match.
                        final Double alignmentThreshold = options.isIncludeRedResults() ? null : thresholdFor(query, multipleLoci, separator, greenLociIdentity, greenIdentity);
                        SequenceAlignmentDocument alignment = alignQueryToMatches(query, matches, options, allDatabaseItems, subProgress, alignmentThreshold);
                        // When a tree is built, its document is stored in place of the alignment,
                        // and a later detects this with instanceof TreeDocument to link it as a
                        // tree instead of an alignment.
                        if(saveTrees) {
                            subProgress.beginSubtask();
                            if (subProgress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            AnnotatedPluginDocument tree = buildTree(options, subProgress, alignment);
                            if(tree != null) {
                                //noinspection ConstantConditions
                                alignment = (SequenceAlignmentDocument) tree.getDocument();
                            }
                            if (subProgress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        // Added even when null so that alignments stays index-aligned with
                        // sequences.
                        group.alignments.add(alignment);
                    }
                    group.matchLists.add(matches);

                    if (subProgress.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // Pools the per-locus matches by database group (the label before the last
                // separator) and remembers which query locus each match came from.
                if(multipleLoci) {
                    //group classifications
                    Map<String, ClassificationGroup> nameToGroups = new HashMap<String, ClassificationGroup>();

                    List<List<Match>> matchesLists = group.matchLists;
                    for (int i = 0; i < matchesLists.size(); i++) {
                        List<Match> matchesList = matchesLists.get(i);
                        String name = afterLastSeparator(group.sequences.get(i).getName(), separator);

                        for (Match matchesList1 : matchesList) {
                            String groupName = beforeLastSeparator(matchesList1.label, separator);
                            ClassificationGroup classification = nameToGroups.get(groupName);
                            if (classification == null) {
                                classification = new ClassificationGroup(groupName, group.sequences.size());
                                nameToGroups.put(groupName, classification);
                            }
                            classification.addMatch(matchesList1, name, i);
                        }
                    }

                    List<ClassificationGroup> groups = new ArrayList<ClassificationGroup>();
                    for (ClassificationGroup classificationGroup : nameToGroups.values()) {
                        // The best possible number of loci is the smaller of the query and
                        // database counts; for example, 3 query loci against 2 database loci gives
                        // 2, and computeStats pads missing loci up to it.
                        int bestTotal = group.sequences.size();
                        Integer databaseTotal = countByName.get(classificationGroup.name);
                        if(databaseTotal < bestTotal) {
                            bestTotal = databaseTotal;
                        }
                        classificationGroup.computeStats(bestTotal, minimumOverlap, group.sequences, separator);
                        groups.add(classificationGroup);
                    }
                    // Groups are sorted by pooled identity, highest first; summarize takes the
                    // first entry as the best.
                    Collections.sort(groups, new Comparator<ClassificationGroup>() {
                        public int compare(ClassificationGroup c1, ClassificationGroup c2) {
                            return (int)Math.signum(c2.identity.getRatio() - c1.identity.getRatio());
                        }
                    });
                    group.groups = groups;
                    // Must follow the assignment of group.groups, because assembleAlignments walks
                    // those groups to build the concatenated rows.
                    if (saveAlignments) {
                        subProgress.beginSubtask();
                        assembleAlignments(group, separator, eventualNames, nameSet, options.isReplaceEndGaps(), greenIdentity, options.isIncludeOrangeResults(), options.isIncludeRedResults(), separator, options, subProgress, countByName);
                        if(rebuildTree) {
                            subProgress.beginSubtask();
                            if (subProgress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                            rebuildTree(group, options, subProgress);
                            if (subProgress.isCanceled()) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                    }
                }
            }

            // Saves the group's documents first so their URNs exist, then adds a BestResult and,
            // in report mode, QueryResult rows. In single mode the group holds exactly one query
            // and its matches sit at matchLists.get(0). In multi-locus mode there is one row per
            // ClassificationGroup plus one per query locus.
            @Override
            public void a(QueryGroup group) throws DocumentOperationException {
                writeResults(group, saveAllResults, saveAlignments, callback, classificationTitle, options);
                List<List<Match>> matchesLists = group.matchLists;

                if (!multipleLoci) {
                    List<Match> matches = matchesLists.get(0);
                    SequenceDocument query = group.sequences.get(0);
                    if (matches.size() > 0) {
                        classifiedCount.incrementAndGet();
                        results.addBestResult(summarize(query.getName(), Match.entriesOf(matches), classificationName != null, minimumHigher, minimumLevels, taxonomicSeparator, minimumToClassify));
                        if (reportIdentifyMode) {
                            // Each query's URN fills either the alignment link or the tree link,
                            // depending on hasTree, never both.
                            URN url = group.urns.size() > 0 ? group.urns.get(0) : null;
                            boolean hasTree = group.alignments.size() > 0 && group.alignments.get(0) instanceof TreeDocument;
                            results.addQueryResult(new IdentifyOrganismDocument.QueryResult(Match.summariesOf(matches), query.getSequenceLength(), query.getName(), hasTree ? null : url, hasTree ? url : null));
                        }
                    } else {
                        // An unmatched query still gets a row, with zero identity and empty names.
                        results.addBestResult(new IdentifyOrganismDocument.BestResult(query.getName(), "", "", 0.0, 1, 1, 0, ""));
                    }
                } else {
                    List<ClassificationGroup> classificationGroups = group.groups;
                    if (!classificationGroups.isEmpty()) {
                        classifiedCount.incrementAndGet();

                        List<ResultEntry> entries = new ArrayList<ResultEntry>();
                        for (ClassificationGroup classificationGroup : classificationGroups) {
                            // Summary entries use the group's pooled identity and coverage and the
                            // description of the first match added to the group.
                            IdentifyOrganismDocument.DatabaseMatch match = new IdentifyOrganismDocument.DatabaseMatch(classificationGroup.name, classificationGroup.matches.get(0).description, classificationGroup.identity.getRatio(), classificationGroup.coverage.getRatio(), 1, 1, 1, "");
                            Integer databaseTotal = countByName.get(classificationGroup.name);

                            // queryCount is the number of query loci, databaseCount the group's
                            // database loci, and matchCount the number of matches pooled into the
                            // group.
                            entries.add(new ResultEntry(match, group.sequences.size(), databaseTotal, classificationGroup.matches.size(), classificationGroup.joinedNames()));
                        }
                        results.addBestResult(summarize(group.name, entries, classificationName != null, minimumHigher, minimumLevels, taxonomicSeparator, minimumToClassify));
                        if (reportIdentifyMode) {
                            List<IdentifyOrganismDocument.DatabaseMatch> pairwiseResults = new ArrayList<IdentifyOrganismDocument.DatabaseMatch>();
                            for (ClassificationGroup classificationGroup : classificationGroups) {
                                int databaseTotal = countByName.get(classificationGroup.name);
                                int seedsFound = classificationGroup.matches.size();
                                int querySequencesTotal = group.sequences.size();
                                IdentifyOrganismDocument.DatabaseMatch pairwise = new IdentifyOrganismDocument.DatabaseMatch(classificationGroup.name, classificationGroup.matches.get(0).description, classificationGroup.identity.getRatio(), classificationGroup.coverage.getRatio(), querySequencesTotal, databaseTotal, seedsFound, classificationGroup.joinedNames());
                                // Green needs every match green and at least min(database loci,
                                // query loci) matches. Orange needs at least one green match and
                                // pooled identity at the threshold. Red covers the rest. For
                                // example, 2 query loci, 3 database loci, both matches green,
                                // identity 0.99 and threshold 98 give Green; turn one match Red
                                // and the group becomes Orange.
                                if(greenIdentity != null) {
                                    // All query and database sequences used, with only green matches
                                    boolean perfectScore = seedsFound >= Math.min(databaseTotal, querySequencesTotal);
                                    boolean hadGreenMatch = false;
                                    for (Match classificationMatch : classificationGroup.matches) {
                                        if(classificationMatch.getStatus() != IdentifyOrganismDocument.ResultStatus.Green) {
                                            perfectScore = false;
                                            continue;
                                        }
                                        if(classificationMatch.getStatus() != IdentifyOrganismDocument.ResultStatus.Red) {
                                            hadGreenMatch = true;
                                        }
                                    }
                                    boolean statusOk = hadGreenMatch && classificationGroup.identity.getRatio() >= greenIdentity / 100;
                                    pairwise.setStatus(statusOk ? (perfectScore ? IdentifyOrganismDocument.ResultStatus.Green : IdentifyOrganismDocument.ResultStatus.Orange)
                                                               : IdentifyOrganismDocument.ResultStatus.Red);
                                    if(pairwise.getStatus() != IdentifyOrganismDocument.ResultStatus.Green) {
                                        // Set any matches that were previously green to orange
                                        for (Match classificationMatch : classificationGroup.matches) {
                                            if(classificationMatch.getStatus() == IdentifyOrganismDocument.ResultStatus.Green) {
                                                classificationMatch.setStatus(IdentifyOrganismDocument.ResultStatus.Orange);
                                            }
                                        }
                                    }
                                }
                                pairwiseResults.add(pairwise);
                            }
                            // assembleAlignments appends one extra entry after the per-locus
                            // alignments, so index matchesLists.size() holds the group's
                            // concatenated alignment or tree.
                            URN url = group.urns.size() > 0 ? group.urns.get(matchesLists.size()) : null;
                            boolean hasTree = group.alignments.size() > 0 && group.alignments.get(matchesLists.size()) instanceof TreeDocument;
                            results.addQueryResult(new IdentifyOrganismDocument.QueryResult(pairwiseResults, 0, group.name, hasTree ? null : url, hasTree ? url : null));
                        }
                    } else {
                        // A group with no matches still gets a row that records its number of
                        // query loci.
                        results.addBestResult(new IdentifyOrganismDocument.BestResult(group.name, "", "", 0.0, group.sequences.size(), 0, 0, ""));
                    }
                    // Per-locus rows reuse the Match summary objects, so any demotion to Orange
                    // made above shows in them too.
                    if (reportIdentifyMode) {
                        for (int i = 0; i < matchesLists.size(); i++) {
                            List<Match> matches = matchesLists.get(i);
                            List<IdentifyOrganismDocument.DatabaseMatch> databaseMatches = Match.summariesOf(matches);
                            SequenceDocument query = group.sequences.get(i);

                            URN url = group.urns.size() > 0 ? group.urns.get(i) : null;
                            boolean hasTree = group.alignments.size() > 0 && group.alignments.get(i) instanceof TreeDocument;

                            results.addQueryResult(new IdentifyOrganismDocument.QueryResult(databaseMatches, query.getSequenceLength(), query.getName(), hasTree ? null : url, hasTree ? url : null));
                        }
                    }
                }

                listener.beginNextSubtask();
                finishedCount.incrementAndGet();
                if (nTempGroups > 1) {
                    listener.setMessage("Finished sequence " + finishedCount.get() + " of " + nTempGroups);
                }
            }
        };

        system.setThresholdToStartThreads(queryDocuments.size() == 1 ? 1 : 2);

        // Sorting a copy by name makes each group's loci adjacent, which the loop below needs
        // because it closes a group whenever the prefix changes; the caller's list is left
        // unsorted.
        if(multipleLoci) {
            queryDocuments = new ArrayList<SequenceDocument>(queryDocuments);
            GeneralUtilities.sort(queryDocuments, new Comparator<SequenceDocument>() {
                @Override
                public int compare(SequenceDocument sequenceDocument, SequenceDocument sequenceDocument2) {
                    return sequenceDocument.getName().compareTo(sequenceDocument2.getName());
                }
            });
        }

        // Groups go to the system once complete: immediately for each query in single mode, or
        // when the prefix changes (and once more after the loop) in multi-locus mode. Only the
        // group made at i == 0 keeps the direct listener.
        QueryGroup currentGroup = null;
        for (int i = 0; i < queryDocuments.size(); i++) {
            SequenceDocument query = queryDocuments.get(i);

            if (listener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            String groupName = query.getName();
            if(multipleLoci) {
                // Every query name must contain the separator, and its prefix becomes the group
                // name.
                requireSeparator(groupName, separator, "Query");
                groupName = beforeLastSeparator(groupName, separator);
            }

            if(multipleLoci && currentGroup != null && !groupName.equals(currentGroup.name)) {
                system.setThresholdToStartThreads(1);
                system.add(currentGroup);
                currentGroup = null;
            }
            if(currentGroup == null) {
                currentGroup = new QueryGroup(groupName, i == 0);
            }
            currentGroup.addSequence(query);

            if(!multipleLoci) {
                system.add(currentGroup);
                currentGroup = null;
            }
        }
        if(currentGroup != null) {
            system.add(currentGroup);
        }
        system.waitForCompletion();

        // Raised only after all groups have finished, when not one of them had a match.
        if (classifiedCount.get() == 0) {
            throw new DocumentOperationException(queryDocuments.size() == 1 ? "No matches for the query sequence were found in the database" : "No matches for any of the query sequences were found in the database");
        }

        // The document is named "Classification of <title>". The description adds the timings, for
        // example " in 4.2 seconds (plus 1.5 seconds to load and index database)", or uses the
        // "Classified of N out of M" wording for a single multi-sequence document.
        String baseDocumentName = "Classification of " + classificationTitle;
        String documentName = baseDocumentName;

        if (queryAnnotatedDocuments.length == 1) {
            String docName = queryAnnotatedDocuments[0].getName();
            if (nTempGroups == 1) {
                documentName = baseDocumentName;
            } else {
                documentName = "Classified of " + classifiedCount.get() + " out of " + nTempGroups + " sequences from " + docName;
            }
        }

        long duration = SystemUtilities.milliTime() - start;
        documentName += String.format(" in %1.1f seconds (plus %1.1f seconds to load and index database)", duration / 1000.0, indexingTime / 1000.0);
        results.setName(baseDocumentName);
        results.setDescription(documentName);
        callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(results), false, ProgressListener.EMPTY);
    }

    /**
     * Sensitive search: runs a pairwise alignment of the query against each database entry in
     * index order, using the pairwise options. A hit is kept when its aligned length reaches the
     * minimum overlap and its identity percentage reaches the minimum. Each pairwise result must
     * be global, meaning both ungapped lengths equal the inputs; otherwise the run stops with an
     * error.
     */
    private List<Hit> alignToDatabase(IdentifyOrganismOptions options, SequenceIndex eventualIndex, SequenceCharSequence query, ProgressListener progress) throws DocumentOperationException {
        List<Hit> ret = new ArrayList<Hit>();

        NucleotideSequenceDocument querySequence = new DefaultNucleotideSequence("query", query);

        CompositeProgressListener indexingListener = new CompositeProgressListener(progress, eventualIndex.size());
        int minOverlap = options.getMinimumOverlap();
        double minimumIdentity = options.getMinimumOverlapIdentity();

        for (int i = 0; i < eventualIndex.size(); i++) {
            indexingListener.beginSubtask();

            if (indexingListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            byte[] indexed = eventualIndex.getSequenceBytes(i);

            NucleotideSequenceDocument indexedSequence = new DefaultNucleotideSequence("db", new ByteBackedCharSequence(indexed));
            DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forNucleotideSequences(Arrays.asList(querySequence, indexedSequence));

            AnnotatedPluginDocument alignment = runAlignment(options, indexingListener, sequenceListDocument, true);
            if (indexingListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            SequenceAlignmentDocument alignDocument = (SequenceAlignmentDocument) alignment.getDocument();
            SequenceDocument querySeq = alignDocument.getSequence(0);
            SequenceDocument dbSeq = alignDocument.getSequence(1);
            // The aligner may return the two sequences in either order, so they are matched by the
            // names "query" and "db".
            if(querySeq.getName().equals("db")) {
                querySeq = alignDocument.getSequence(1);
                dbSeq = alignDocument.getSequence(0);
            }
            if(querySeq.getCharSequence().getUngappedLength() != query.getUngappedLength() || dbSeq.getCharSequence().getUngappedLength() != indexedSequence.getCharSequence().getUngappedLength()) {
                throw new DocumentOperationException("Pairwise alignment returned a local alignment. Only global alignment is supported. Please choose different pairwise alignment options.");
            }
            // The direction flag starts from whether the query came back reversed. If the database
            // sequence was reversed, both are reverse-complemented so that it returns to its
            // stored orientation, and the flag is flipped.
            boolean forward = SequenceExtractionUtilities.isReversedSequence(querySeq);
            if(SequenceExtractionUtilities.isReversedSequence(dbSeq)) {
                forward = !forward;
                dbSeq = SequenceExtractionUtilities.reverseComplement(dbSeq);
                querySeq = SequenceExtractionUtilities.reverseComplement(querySeq);
            }

            Hit newHit = new Hit(querySeq.getCharSequence(), dbSeq.getCharSequence(), i, forward);
            // Identity here is a percentage of aligned length; for example, 500 aligned bases with
            // 15 mismatches give 97.0%, which passes a minimum of 97.
            if(newHit.alignedLength >= minOverlap && !(((newHit.alignedLength - newHit.mismatches()) * 100.0 / newHit.alignedLength) < minimumIdentity)) {
                ret.add(newHit);
            }
        }
        return ret;
    }

    private void requireSeparator(String name, String separator, String type) throws DocumentOperationException {
        if(!name.contains(separator)) {
            throw new DocumentOperationException(type + " sequence '" + name + "' does not contain the multiple loci separator '" + separator + "'");
        }
    }

    /**
     * Looks up the per-locus green threshold by the text after the last separator in the query
     * name and falls back to the general threshold, so "S1_ITS" uses the "ITS" entry when present.
     * Returns null when neither is set, which callers treat as no status and no filtering.
     */
    static Double thresholdFor(SequenceDocument sequence, boolean multipleLoci, String separator, Map<String, Double> greenLociIdentity, Double greenIdentity) {
        Double greenThreshold = null;
        if(multipleLoci) {
            greenThreshold = greenLociIdentity.get(afterLastSeparator(sequence.getName(), separator));
        }
        if(greenThreshold == null) {
            greenThreshold = greenIdentity;
        }
        return greenThreshold;
    }

    /**
     * Returns true only when the user cancels the warning, for example "2 sequences, the shortest
     * of which is 80 bp, are shorter than the minimum overlap setting of 100". The dialog is
     * skipped when running from a script, so scripts always continue.
     */
    private boolean warnShortSequences(List<? extends SequenceDocument> queryDocuments, int minimumOverlap) {
        int shortCount = 0;
        int minLength = Integer.MAX_VALUE;
        for (SequenceDocument query : queryDocuments) {
            if (query.getSequenceLength() < minimumOverlap) {
                shortCount++;
            }
            minLength = Math.min(minLength, query.getSequenceLength());
        }

        if(shortCount > 0 && !PluginUtilities.isRunningFromScript()) {
            String description = shortCount == 1 ? "One sequence of length " + minLength + " bp is" :
                    shortCount + " sequences, the shortest of which is " + minLength + " bp, are";
            description += " shorter than the minimum overlap setting of " + minimumOverlap + ". No results will be produced for " + (shortCount == 1 ? "that sequence." : "those sequences.");
            if(!Dialogs.showContinueCancelDialog(description, "Short sequences", null, Dialogs.DialogIcon.WARNING)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails when any query locus, or any locus that has its own green threshold, has no database
     * sequence; the missing loci are listed in first-seen order.
     */
    private void checkLoci(List<String> eventualNames, Set<String> requiredLoci, String separator, Map<String, Double> greenLociIdentity) throws DocumentOperationException {
        Set<String> actualLoci = new LinkedHashSet<String>();
        for (String eventualName : eventualNames) {
            actualLoci.add(afterLastSeparator(eventualName, separator));
        }

        Set<String> missing = new LinkedHashSet<String>(requiredLoci);
        missing.removeAll(actualLoci);
        if(!missing.isEmpty()) {
            throw new DocumentOperationException("Query sequence loci " + missing + " are not present in the database");
        }

        Set<String> notPresent = new LinkedHashSet<String>(greenLociIdentity.keySet());
        notPresent.removeAll(actualLoci);
        if(!notPresent.isEmpty()) {
            throw new DocumentOperationException("Minimum overlap percentage loci " + notPresent + " are not present in the database");
        }
    }

    /**
     * Saves the group's documents through callback so that a can link result rows to their URNs.
     * Each saved pairwise alignment's URN is stored on its Match summary. Each group alignment
     * adds one URN, null for a null alignment, so urns stays index-aligned with alignments.
     * Database errors are rethrown as DocumentOperationException.
     */
    @SuppressWarnings({"ConstantConditions"})
    private void writeResults(QueryGroup group, boolean saveAllResults, boolean saveAlignments, OperationCallback callback, String classificationTitle, IdentifyOrganismOptions options) throws DocumentOperationException {
        try {
            if (saveAllResults) {
                String subFolder = options.getPairwiseAlignmentsFolder(classificationTitle);
                if (!subFolder.isEmpty()) {
                    callback.setSubFolder(subFolder);
                }
                for (List<Match> matches : group.matchLists) {
                    for (Match match : matches) {
                        AnnotatedPluginDocument doc = callback.addDocument(match.alignment, true, ProgressListener.EMPTY);
                        match.setUrn(doc.getURN());
                    }
                }
                callback.setSubFolder(null);
            }
            if (saveAlignments) {
                List<SequenceAlignmentDocument> alignments = group.alignments;
                callback.setSubFolder(options.getAlignmentsFolder(classificationTitle));

                for (SequenceAlignmentDocument alignment : alignments) {
                    URN urn = null;
                    if (alignment != null) {
                        AnnotatedPluginDocument doc = callback.addDocument(alignment, true, ProgressListener.EMPTY);
                        urn = doc.getURN();
                    }
                    group.urns.add(urn);
                }
                callback.setSubFolder(options.getAlignmentsSubFolder(classificationTitle));

                callback.setSubFolder(null);
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Builds a tree from the last non-null alignment in the group and, when one is produced,
     * stores it in the last list slot, where assembleAlignments put the concatenated alignment.
     */
    private void rebuildTree(QueryGroup group, IdentifyOrganismOptions options, ProgressListener subProgress) throws DocumentOperationException {
        SequenceAlignmentDocument eventualDocument = null;
        for (SequenceAlignmentDocument alignment : group.alignments) {
            if (alignment != null) {
                eventualDocument = alignment;
            }
        }

        AnnotatedPluginDocument tree = buildTree(options, subProgress, eventualDocument);
        if(tree != null) {
            group.alignments.set(group.alignments.size() - 1, (SequenceAlignmentDocument) tree.getDocument());
        }
    }

    /**
     * Returns null for a missing alignment, for one with two or fewer sequences, or when the
     * copied tree options are not good enough to continue. Tree settings are copied via XML onto
     * options created for this document. When several documents come back, the first TreeDocument
     * is kept, otherwise the first result, and the tree takes the alignment's name.
     */
    private AnnotatedPluginDocument buildTree(IdentifyOrganismOptions options, ProgressListener subProgress, SequenceAlignmentDocument doc) throws DocumentOperationException {
        if(doc == null || doc.getNumberOfSequences() <= 2) {
            return null;
        }
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(doc);
        DocumentOperation treeOperation = options.getTreeOperation();
        Options treeOptions = treeOperation.getOptions(annotatedDocument);
        treeOptions.valuesFromXML(options.getTreeOptions().valuesToXML("values"));
        if (!treeOptions.areValuesGoodEnoughToContinue()) {
            return null;
        }

        List<AnnotatedPluginDocument> trees = treeOperation.performOperation(subProgress, treeOptions, annotatedDocument);
        if (subProgress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (trees.size() == 0) {
            throw new DocumentOperationException("Tree building of alignment " + doc.getName() + " produced no results");
        }
        if (trees.size() > 1) {
            for (AnnotatedPluginDocument tree : trees) {
                if (TreeDocument.class.isAssignableFrom(tree.getDocumentClass())) {
                    trees = Collections.singletonList(tree);
                    break;
                }
            }
            if(trees.size() > 1) {
                trees = Collections.singletonList(trees.get(0));
            }
        }
        AnnotatedPluginDocument tree = trees.get(0);
        tree.setName(doc.getName());
        return tree;
    }

    /**
     * Builds one concatenated alignment for a multi-locus group. Row 0 joins sequence 0 of each
     * per-locus alignment, which alignQueryToMatches makes the query, and carries a locus
     * annotation. Each further row joins one ClassificationGroup's database sequences, with
     * all-gap fillers for loci the group lacks. It needs at least two aligned loci and at least
     * one kept group. The result, or null, is always appended as the last entry of
     * group.alignments.
     */
    static void assembleAlignments(QueryGroup group, String queryLocusPath, List<String> eventualNames, Set<String> expectedQueryNames, boolean replaceEndGaps, Double greenIdentity, boolean includeOrangeResults, boolean includeRedResults, String taxonomicPath, IdentifyOrganismOptions options, ProgressListener progress, Map<String, Integer> countByName) throws DocumentOperationException {
        List<List<SequenceDocument>> allSequences = new ArrayList<List<SequenceDocument>>();
        List<String> groupNames = new ArrayList<String>();
        List<SequenceDocument> only = new ArrayList<SequenceDocument>();
        int aligned = 0;
        boolean partialAlignment = false;

        List<SequenceAlignmentDocument> alignments = group.alignments;

        DefaultAlignmentDocument reference = null;
        for (int i = 0; i < alignments.size(); i++) {
            SequenceAlignmentDocument alignment = alignments.get(i);
            if (alignment != null) {
                // The query copy gets a "locus" annotation over its whole aligned length, named by
                // the locus part of the query name; mergeSequences later offsets it to its place
                // in the row.
                DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(alignment.getSequence(0));
                String name = afterLastSeparator(group.sequences.get(i).getName(), queryLocusPath);
                copy.addSequenceAnnotation(new SequenceAnnotation(name, "locus", new SequenceAnnotationInterval(1, copy.getSequenceLength(), SequenceAnnotationInterval.Direction.none)));
                only.add(copy);
                aligned++;
            }
        }

        if (aligned > 1) {
            groupNames.add(group.name);
            allSequences.add(only);

            for (ClassificationGroup classificationGroup : group.groups) {
                List<SequenceAlignmentDocument> alignmentTree = group.alignments;

                List<SequenceDocument> refGroup = new ArrayList<SequenceDocument>();

                boolean skip = false;
                boolean hasSequence = false;
                String possibleGroupRef = null;
                for (int i = 0; i < alignmentTree.size(); i++) {
                    SequenceAlignmentDocument alignment = alignmentTree.get(i);
                    if (alignment == null) {
                        continue;
                    }
                    // matchByIndex[i] is this group's match for query locus i, if any; its index
                    // points into the database lists and gives the name to look up in that locus
                    // alignment.
                    Match depGroup = classificationGroup.matchByIndex[i];
                    SequenceDocument refMapped = null;
                    if (depGroup != null) {
                        Integer index = depGroup.index;
                        String seqName = eventualNames.get(index);
                        String newGroupRecord = beforeLastSeparator(seqName, taxonomicPath);
                        if (possibleGroupRef == null) {
                            possibleGroupRef = newGroupRecord;
                        } else {
                            // All matches of one group must share the same database group prefix;
                            // a mismatch stops with an IllegalStateException.
                            if (!possibleGroupRef.equals(newGroupRecord)) {
                                throw new IllegalStateException("Mismatched names '" + possibleGroupRef + "' and '" + newGroupRecord + "'");
                            }
                        }
                        for (int j = 0; j < alignment.getNumberOfSequences(); j++) {
                            SequenceDocument sequence = alignment.getSequence(j);
                            if (sequence.getName().equals(seqName)) {
                                refMapped = sequence;
                                break;
                            }
                        }
                        // A matched sequence can be absent from the locus alignment, for instance
                        // when alignQueryToMatches left it out below the threshold. The group is
                        // then skipped unless orange results are allowed, in which case that locus
                        // becomes gaps.
                        if (refMapped == null) {
                            if (!includeOrangeResults) {
                                skip = true;
                                break;
                            }
                            depGroup = null;
                        } else {
                            refGroup.add(refMapped);
                            hasSequence = true;
                        }
                    }

                    if (depGroup == null) {
                        // A gap filler of the locus alignment's length keeps every row the same
                        // length at each locus, so the concatenated rows line up.
                        refGroup.add(new DefaultNucleotideSequence("", SequenceCharSequence.withOnlyGaps(alignment.getSequence(0).getSequenceLength())));
                    }
                }
                if (!hasSequence || possibleGroupRef == null) {
                    continue;
                }
                // Without orange results, a group covering fewer loci than both its database count
                // and the query count is left out; for example, 1 of 2 database loci with 3 query
                // loci.
                if (!includeOrangeResults) {
                    if (classificationGroup.names.size() < countByName.get(classificationGroup.name) && classificationGroup.names.size() < group.sequences.size()) {
                        partialAlignment = true;
                        continue;
                    }
                }
                // A query locus the group missed, or matched only as Red, counts against the group
                // only when the database really has that group's sequence for the locus, which is
                // checked against the normalised names in expectedQueryNames.
                if(greenIdentity != null) {
                    for (int i = 0; i < alignmentTree.size(); i++) {
                        SequenceAlignmentDocument alignment = alignmentTree.get(i);
                        if (alignment != null) {
                            // Red matches count as missing unless orange results are included
                            Match depMatch = classificationGroup.matchByIndex[i];
                            if(depMatch != null && depMatch.getStatus() == IdentifyOrganismDocument.ResultStatus.Red && !includeOrangeResults) {
                                depMatch = null;
                            }
                            if(depMatch == null && !includeOrangeResults) {
                                String queryName = group.sequences.get(i).getName();
                                String importantQueryName = afterLastSeparator(queryName, queryLocusPath);

                                if(expectedQueryNames.contains(possibleGroupRef.trim() + taxonomicPath + importantQueryName.trim())) {
                                    skip = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Groups below the green identity are left out unless red results are included
                    skip = skip || classificationGroup.identity.getRatio() < greenIdentity / 100 && !includeRedResults;
                }
                if(skip) {
                    partialAlignment = true;
                    continue;
                }
                groupNames.add(classificationGroup.name);
                allSequences.add(refGroup);
            }

            // When any group was left out, each locus column is realigned: transpose turns rows
            // into per-locus lists, alignGroup aligns each list, and transpose turns them back
            // into rows.
            if (allSequences.size() > 1) {
                if (partialAlignment) {
                    List<List<SequenceDocument>> alignTheseGroups = transpose(allSequences);
                    List<List<SequenceDocument>> newAllSequences = new ArrayList<List<SequenceDocument>>();
                    CompositeProgressListener gapProgress = new CompositeProgressListener(progress, alignTheseGroups.size());
                    for (List<SequenceDocument> sequenceDocuments : alignTheseGroups) {
                        gapProgress.beginSubtask();
                        newAllSequences.add(alignGroup(sequenceDocuments, options, gapProgress));
                        if (gapProgress.isCanceled()) {
                            throw new DocumentOperationException.Canceled();
                        }
                    }
                    allSequences = transpose(newAllSequences);
                }
                // Each row becomes one sequence by joining its loci in order, and row 0 (the
                // query) is set as the contig reference.
                List<DefaultSequenceDocument> toSave = new ArrayList<DefaultSequenceDocument>();
                for (int i = 0; i < allSequences.size(); i++) {
                    List<SequenceDocument> allSeqs = allSequences.get(i);
                    DefaultSequenceDocument newDoc = mergeSequences(groupNames.get(i), allSeqs, replaceEndGaps);
                    toSave.add(newDoc);
                }
                reference = new DefaultAlignmentDocument(group.name, toSave.toArray(new SequenceDocument[toSave.size()]));
                reference.setContigReferenceSequenceIndex(0);
            }
        }
        group.alignments.add(reference);
    }

    /**
     * Realigns one locus column. Sequences are ungapped, renamed to their position so results can
     * be mapped back, and empty ones are dropped; at least one must be non-empty. With a single
     * non-empty sequence no aligner runs. The output keeps input order and names, with dropped
     * entries turned into gaps. For example, inputs [X, empty, Y] align "0" and "2", and position
     * 1 becomes gaps.
     */
    private static List<SequenceDocument> alignGroup(List<SequenceDocument> dependants, IdentifyOrganismOptions options, ProgressListener progress) throws DocumentOperationException {
        List<SequenceDocument> groupsToAlign = new ArrayList<SequenceDocument>();
        for (int i = 0; i < dependants.size(); i++) {
            SequenceDocument seq = dependants.get(i);
            DefaultSequenceDocument doc = SequenceUtilities.createSequenceCopyEditable(SequenceExtractionUtilities.removeGaps(seq));
            doc.setName("" + i);
            if(doc.getSequenceLength() > 0) {
                groupsToAlign.add(doc);
            }
        }
        if(groupsToAlign.isEmpty()) {
            throw new IllegalStateException();
        }

        List<SequenceDocument> alignedDocuments;
        if(groupsToAlign.size() < 2) {
            alignedDocuments = new ArrayList<SequenceDocument>();
            alignedDocuments.add(SequenceExtractionUtilities.removeGaps(groupsToAlign.get(0)));
        } else {
            AnnotatedPluginDocument alignment = runAlignment(options, progress, DefaultSequenceListDocument.forBothSequenceTypes(groupsToAlign, ProgressListener.EMPTY), false);
            if (progress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            alignedDocuments = ((SequenceAlignmentDocument) alignment.getDocument()).getSequences();
        }

        //sequences left out of the alignment become all gaps of the aligned length
        int length = alignedDocuments.get(0).getSequenceLength();
        List<SequenceDocument> aligned = new ArrayList<SequenceDocument>();
        for (SequenceDocument doc : dependants) {
            aligned.add(new DefaultNucleotideSequence(doc.getName(), SequenceCharSequence.withOnlyGaps(length)));
        }

        for (SequenceDocument d : alignedDocuments) {
            int depIndex = Integer.parseInt(d.getName());
            DefaultSequenceDocument d2 = SequenceUtilities.createSequenceCopyEditable(d);
            d2.setName(dependants.get(depIndex).getName());
            aligned.set(depIndex, d2);
        }
        return aligned;
    }

    /**
     * Swaps rows and columns, so [[a,b],[c,d],[e,f]] gives [[a,c,e],[b,d,f]]. The number of result
     * rows comes from the first list's size, and an empty input is returned as it is.
     */
    private static <T> List<List<T>> transpose(List<List<T>> lists) {
        if (lists.isEmpty()) {
            return lists;
        }
        List<List<T>> ret = new ArrayList<List<T>>();
        int length = lists.get(0).size();
        for (int i = 0; i < length; i++) {
            ret.add(new ArrayList<T>(lists.size()));

        }
        for (List<T> list : lists) {
            for (int col = 0; col < list.size(); col++) {
                ret.get(col).add(list.get(col));
            }
        }
        return ret;
    }

    /**
     * Concatenates the sequences and copies each annotation with an offset equal to the combined
     * length of the earlier sequences; with lengths 300 and 450, the offsets are 0 and then 300.
     */
    private static DefaultSequenceDocument mergeSequences(String name, List<SequenceDocument> list, boolean replaceEndGaps) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        List<CharSequence> sequences = new ArrayList<CharSequence>();
        int start = 0;
        for (SequenceDocument document : list) {
            sequences.add(document.getCharSequence());
            for (SequenceAnnotation annotation : document.getSequenceAnnotations()) {
                annotations.add(new SequenceAnnotation(annotation, start));
            }
            start += document.getSequenceLength();
        }
        // With replaceEndGaps, joinWithGaps writes each part's end gaps as "?", so they are kept
        // apart from the gaps inside the sequence.
        DefaultNucleotideSequence ret = new DefaultNucleotideSequence(name, replaceEndGaps ? joinWithGaps(sequences) : CharSequenceUtilities.concatenate(sequences));
        ret.setAnnotations(annotations);
        return ret;
    }

    /**
     * Rebuilds each part as one "?" per leading gap, then its internal part, then one "?" per
     * trailing gap, and joins the parts with no separator.
     */
    private static String joinWithGaps(List<CharSequence> sequences) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence sequence : sequences) {
            SequenceCharSequence chars = SequenceCharSequence.valueOf(sequence);
            for (int i = 0; i < chars.getLeadingGapsLength(); i++) {
                sb.append('?');
            }
            sb.append((CharSequence)chars.getInternalCharSequence());
            for (int i = 0; i < chars.getTrailingGapsLength(); i++) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * Builds a multiple alignment of the query plus the database sequences of its matches,
     * skipping matches below greenIdentity when it is non-null. The query is then put first under
     * its own name and set as the contig reference. Returns null when there are no matches or
     * every match was filtered out.
     */
    private SequenceAlignmentDocument alignQueryToMatches(SequenceDocument query, List<Match> matches, IdentifyOrganismOptions options, List<? extends SequenceDocument> allDatabaseItems, ProgressListener progress, Double greenIdentity) throws DocumentOperationException {
        if(matches.isEmpty()) {
            return null;
        }
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();

        DefaultSequenceDocument queryCopy = SequenceUtilities.createSequenceCopyEditable(query);
        // A distinctive temporary name lets the query be found in the aligner output even when a
        // database sequence shares the query's name.
        String uniqueQueryName = "querySequenceII3125435";
        queryCopy.setName(uniqueQueryName);
        sequences.add(queryCopy);

        for (Match match : matches) {
            if(greenIdentity != null && match.identity.getRatio() < greenIdentity / 100) {
                continue;
            }
            sequences.add(allDatabaseItems.get(match.index));
        }
        if(sequences.size() < 2) {
            return null;
        }

        AnnotatedPluginDocument alignment = runAlignment(options, progress, DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY), false);
        DefaultAlignmentDocument alignDoc = (DefaultAlignmentDocument)alignment.getDocument();
        for (int i = 0; i < alignDoc.getNumberOfSequences(); i++) {
            SequenceDocument s = alignDoc.getSequence(i);
            if(s.getName().equals(uniqueQueryName)) {
                alignDoc.setSequenceName(i, query.getName(), false);
                if(i > 0) {
                    // Moves the query to row 0; found at 2 of 5, the order is [2,0,1,3,4].
                    // assembleAlignments reads row 0 as the query.
                    alignDoc.reorderSequences(buildIndexOrder(i, alignDoc.getNumberOfSequences()));
                }
                alignDoc.setContigReferenceSequenceIndex(0);
                break;
            }
        }
        alignDoc.setName(query.getName());
        alignment.setName(query.getName());
        return alignDoc;
    }

    /**
     * Runs the configured alignment operation on a sequence list, copying either the pairwise or
     * the multiple-alignment settings via XML onto options made for this input. Exactly one result
     * document is expected, and any other count raises a RuntimeException.
     */
    private static AnnotatedPluginDocument runAlignment(IdentifyOrganismOptions options, ProgressListener progress, DefaultSequenceListDocument sequenceListDocument, boolean pairwise) throws DocumentOperationException {
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument);
        DocumentOperation alignTool = options.getAlignmentOperation();
        Options alignOptions = alignTool.getOptions(annotatedDocument);
        alignOptions.valuesFromXML((pairwise ? options.getPairwiseAlignmentOptions() : options.getAlignmentOptions()).valuesToXML("options"));

        List<AnnotatedPluginDocument> alignment = alignTool.performOperation(progress, alignOptions, annotatedDocument);
        if (progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if (alignment.size() != 1) {
            throw new RuntimeException("alignment produced " + alignment.size() + " results!");
        }
        return alignment.get(0);
    }

    /**
     * Produces a permutation with order first and every other index in its previous order; the i
     * <= order test shifts the indices before order up by one slot.
     */
    private static int[] buildIndexOrder(int order, int totalSequences) {
        int[] ret = new int[totalSequences];
        ret[0] = order;

        for (int i = 1; i < ret.length; i++) {
            if(i <= order) {
                ret[i] = i-1;
            } else {
                ret[i] = i;
            }
        }
        return ret;
    }

    /**
     * Returns the text before the last separator, trimmed; "Sample 1_ITS" with "_" gives "Sample
     * 1", and a name without the separator comes back whole and trimmed.
     */
    public static String beforeLastSeparator(String s, String separator) {
        int index = s.lastIndexOf(separator);
        if(index >= 0) {
            s = s.substring(0, index);
        }
        return s.trim();
    }

    /**
     * Returns the text after the last separator, trimmed; "Sample 1_ITS" gives "ITS", and without
     * the separator the whole trimmed name comes back, the same value as beforeLastSeparator.
     */
    static String afterLastSeparator(String s, String separator) {
        int index = s.lastIndexOf(separator);
        if(index >= 0) {
            s = s.substring(index + separator.length());
        }
        return s.trim();
    }

    /**
     * Builds the BestResult from entries sorted best first; the first entry's identity is the
     * best, and entries within minimumHigher percent of it count as tied. The classification is
     * "unclassified_due_to_low_similarity" below minimumToClassify, the common prefix of the tied
     * classifications when classifications exist, otherwise the single tied name or "Multiple
     * Matches". Counts and names come from the first entry.
     */
    final IdentifyOrganismDocument.BestResult summarize(String name, List<ResultEntry> possibleMatches, boolean expectClassification, double minimumHigher, List<Double> minimumLevels, ClassificationUtils.Separator taxonomicSeparator, double minimumToClassify) {
        ResultEntry bestResult = possibleMatches.get(0);
        double bestHigher = bestResult.result.getIdentity();

        int level = 0;
        // level ends as one past the last threshold the best identity fails; thresholds [97, 95,
        // 90] give 1 for 0.96, 2 for 0.92 and 0 for 0.98.
        for (int i = 0; i < minimumLevels.size(); i++) {
            if(bestHigher < minimumLevels.get(i) / 100) {
                level = i+1;
            }
        }

        Set<String> equalHigher = new HashSet<String>();
        double minimumDifferenceRatio = minimumHigher / 100.0;
        List<String> dbSequenceNames = new ArrayList<String>();
        for (ResultEntry potentialMatch : possibleMatches) {
            IdentifyOrganismDocument.DatabaseMatch match = potentialMatch.result;
            // Stops at the first entry below the cutoff, which relies on the sorted order; a best
            // of 0.98 with minimumHigher 0.5 keeps entries down to 0.975.
            if (match.getIdentity() >= bestHigher - minimumDifferenceRatio) {
                equalHigher.add(match.getTaxonomy());
                dbSequenceNames.add(match.getDatabaseSequenceName());
            } else {
                break;
            }
        }
        String classification;
        if(bestHigher < minimumToClassify / 100) {
            classification = "unclassified_due_to_low_similarity";
        } else if (expectClassification) {
            List<List<String>> classificationLists = new ArrayList<List<String>>();
            // equalHigher is a set, so tied matches with the same taxonomy string contribute one
            // classification list.
            for (String row : equalHigher) {
                classificationLists.add(ClassificationUtils.splitClassification(row, taxonomicSeparator));
            }
            classification = ClassificationUtils.commonClassificationPrefix(classificationLists, level, false, taxonomicSeparator);
        } else {
            classification = dbSequenceNames.size() == 1 ? dbSequenceNames.get(0) : "Multiple Matches";
        }

        String dbNames;
        // More than ten tied names are only counted, as in "12 best matches"; ten or fewer are
        // listed in case-insensitive order.
        if (dbSequenceNames.size() == 1) {
            dbNames = dbSequenceNames.get(0);
        } else {
            dbNames = dbSequenceNames.size() + " best matches";
            if (dbSequenceNames.size() <= 10) {
                GeneralUtilities.sort(dbSequenceNames, Comparators.caseInsensitiveOrder());
                dbNames += ". Names: " + dbSequenceNames;
            }
        }
        return new IdentifyOrganismDocument.BestResult(name, dbNames, classification, bestHigher, bestResult.queryCount, bestResult.databaseCount, bestResult.matchCount, bestResult.names);
    }

    /**
     * Total is alignedLength plus (sequenceLength minus hit.sequenceLength()), and matched is
     * alignedLength minus mismatches. With 500 aligned, 10 mismatches and hit length 500, identity
     * is 490/500 = 0.98, and overlap for a 600 bp query is 490/600, about 0.817. With
     * replaceEndGaps, mismatches(true) replaces the count and the length shrinks by the same drop:
     * 4 gives 490/494.
     */
    private static Ratio hitRatio(Hit possibleMatch, int sequenceLength, boolean replaceEndGaps) {
        int mismatches = possibleMatch.mismatches();
        int lengthsDifference = sequenceLength - possibleMatch.sequenceLength();
        int matchLength = possibleMatch.alignedLength;
        if(replaceEndGaps) {
            int newMismatches = possibleMatch.mismatches(true);
            matchLength -= mismatches - newMismatches;
            mismatches = newMismatches;
        }
        return new Ratio(matchLength + lengthsDifference, matchLength-mismatches);
    }

    public String getUniqueId() {
        return "invisibleClassifySequencesOperation";
    }

    /**
     * One unit of work: a single query, or all loci sharing a name prefix. sequences, matchLists,
     * alignments and urns are filled in parallel by index; in multi-locus mode with saved
     * alignments, one extra last entry holds the concatenated alignment. keepListener marks the
     * group created first.
     */
    static class QueryGroup {
        String name;
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<List<Match>> matchLists = new ArrayList<List<Match>>();
        List<SequenceAlignmentDocument> alignments = new ArrayList<SequenceAlignmentDocument>();
        public List<ClassificationGroup> groups;
        List<URN> urns = new ArrayList<URN>();
        final boolean keepListener;

        private QueryGroup(String name, boolean keepListener) {
            this.name = name;
            this.keepListener = keepListener;
        }

        /**
         * Rejects a second query with the same full name inside one group.
         */
        public void addSequence(final SequenceDocument sequence) throws DocumentOperationException {
            for (SequenceDocument document : sequences) {
                if(document.getName().equals(sequence.getName())) {
                    throw new DocumentOperationException("There are two query sequences called '" + sequence.getName() + "'. Identical query sequence names can't be used with multiple loci.");
                }
            }
            sequences.add(sequence);
        }
    }

    /**
     * One database hit for one query: label is the database name and index its database position.
     * The summary DatabaseMatch is built once in the constructor with counts of 1, and status and
     * URN are stored on it, so every list from summariesOf sees later changes.
     */
    static class Match {
        final String label;
        final String description;
        private final Ratio identity;
        private final Ratio overlap;
        private final int index;
        private final SequenceAlignmentDocument alignment;
        private IdentifyOrganismDocument.DatabaseMatch summary;

        Match(String label, String description, Ratio identity, Ratio overlap, int index, SequenceAlignmentDocument alignment) {
            this.label = label;
            this.description = description;
            this.identity = identity;
            this.overlap = overlap;
            this.index = index;
            this.alignment = alignment;
            summary = new IdentifyOrganismDocument.DatabaseMatch(label, description, identity.getRatio(), overlap.getRatio(), 1, 1, 1, "");
        }

        public IdentifyOrganismDocument.DatabaseMatch getSummary() {
            return summary;
        }

        public void setUrn(URN urn) {
            summary.setUrn(urn);
        }

        public void setStatus(IdentifyOrganismDocument.ResultStatus status) {
            summary.setStatus(status);
        }

        public IdentifyOrganismDocument.ResultStatus getStatus() {
            return summary.getStatus();
        }

        public static List<IdentifyOrganismDocument.DatabaseMatch> summariesOf(List<Match> matches) {
            List<IdentifyOrganismDocument.DatabaseMatch> summaries = new ArrayList<IdentifyOrganismDocument.DatabaseMatch>();
            for (Match match : matches) {
                summaries.add(match.getSummary());
            }
            return summaries;
        }

        /**
         * Wraps each summary for summarize with counts of 1 and no names, which is how
         * single-locus queries are reported.
         */
        public static List<ResultEntry> entriesOf(List<Match> matches) {
            List<ResultEntry> entries = new ArrayList<ResultEntry>();
            for(Match match : matches) {
                entries.add(new ResultEntry(match.getSummary(), 1,1,1, ""));
            }
            return entries;
        }
    }
    /**
     * Carries a DatabaseMatch with the query, database and match counts and the joined locus names
     * that summarize copies into the BestResult.
     */
    static class ResultEntry {
        IdentifyOrganismDocument.DatabaseMatch result;
        int queryCount;
        int databaseCount;
        int matchCount;
        String names;

        ResultEntry(IdentifyOrganismDocument.DatabaseMatch result, int queryCount, int databaseCount, int matchCount, String names) {
            this.result = result;
            this.queryCount = queryCount;
            this.databaseCount = databaseCount;
            this.matchCount = matchCount;
            this.names = names;
        }
    }

    /**
     * Pools one database group's matches across query loci: names holds the matched query loci,
     * matchByIndex the match per query position, and computeStats sets identity and coverage.
     */
    static class ClassificationGroup {
        String name;
        List<Match> matches = new ArrayList<Match>();
        Ratio identity;
        Ratio coverage;
        Set<String> names = new LinkedHashSet<String>();
        Match[] matchByIndex;

        ClassificationGroup(String name, int count) {
            this.name = name;
            matchByIndex = new Match[count];
        }

        /**
         * A later match for the same query position replaces the earlier one in matchByIndex,
         * while matches keeps both.
         */
        public void addMatch(Match match, String name, int index) {
            matches.add(match);
            names.add(name);
            matchByIndex[index] = match;
        }

        public String joinedNames() {
            ArrayList<String> sequenceNames = new ArrayList<String>(names);
            GeneralUtilities.sort(sequenceNames);
            return StringUtilities.join(", ", sequenceNames);
        }

        /**
         * Sums the identity and overlap ratios of all matches, then adds Ratio(minimumOverlap, 0)
         * for each missing locus up to count, plus each unmatched query locus's full length as
         * uncovered. For example, count 3, matches 490/500 and 396/400, and minimumOverlap 100
         * give identity 886/1000 = 0.886. count must be at least the number of matches.
         */
        public void computeStats(int count, int minimumOverlap, List<SequenceDocument> sequences, String separator) {
            Ratio identity = new Ratio(0,0);
            Ratio coverage = new Ratio(0,0);

            for (Match match : matches) {
                identity = identity.add(match.identity);
                coverage = coverage.add(match.overlap);
            }

            if(matches.size() > count) throw new IllegalStateException();

            for (int i = 0; i < count - matches.size(); i++) {
                identity = identity.add(new Ratio(minimumOverlap, 0));
            }
            for (SequenceDocument document : sequences) {
                String name = IdentifyOrganismOperation.afterLastSeparator(document.getName(), separator);
                if(!names.contains(name)) {
                    Ratio thisRatio = new Ratio(document.getSequenceLength(), 0);
                    coverage = coverage.add(thisRatio);
                }
            }

            this.identity = identity;
            this.coverage = coverage;
        }
    }

    /**
     * Keeps numerator and denominator apart so ratios can be pooled by adding counts instead of
     * averaging fractions; 490/500 plus 99/100 gives 589/600.
     */
    static class Ratio {
        int total;
        int matched;

        private Ratio(int total, int matched) {
            this.total = total;
            this.matched = matched;
        }

        /**
         * Equal counts return 1.0 directly, which also covers the empty 0/0 case.
         */
        public double getRatio() {
            if(matched == total) {
                return 1.0;
            }
            return ((double)matched)/total;
        }

        public Ratio add(Ratio diff) {
            return new Ratio(total + diff.total, matched + diff.matched);
        }
    }
}
