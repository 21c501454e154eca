/*
 * Builds an annotated reference database of antibody gene segments from one selected nucleotide
 * sequence list in up to six stages, and can then compare framework (FR) annotations from three
 * algorithms. performOperation calls buildDatabase, which alternates consensus passes
 * (createFullyAnnotated, createCheckedDocument) with runs of NextgenBiologicsAnnotator that use
 * the previous stage's output as their database. It stops after the number of steps chosen in the
 * options. Every pass copies each sequence into an editable document, rewrites its annotations and
 * joins the copies into a new list through combineSequences. Chain type comes from the first
 * "gene" qualifier starting with IGH, IGK or IGL, and its fourth character (V or J) decides which
 * FR regions are expected. Comparison mode adds tracks that mark each algorithm's FR and gene
 * calls against the consensus and sums them into report tables.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.BlastConfiguration;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.Tally;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.text.sort.NameComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Document operation on a single sequence list; the static helpers are shared with other classes
 * in the package, such as the comparison and checking passes.
 */
public class NextgenBiologicsDatabaseCreator2 extends DocumentOperation {

    // Length of the partial FR annotation created when only one of its ends is agreed on.
    private static final int MOTIF_LENGTH = 9;

    @Override
    public GeneiousActionOptions getActionOptions()
    {
        // Appears under the Tools main menu with the database icons and an empty description.
        return new GeneiousActionOptions("Nextgen Biologics Database Creator Part 2","",StandardIcons.database.getIcons()).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp()
    {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures()
    {
        // Exactly one sequence list is accepted, which is why performOperation reads only
        // annotatedDocuments[0].
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(SequenceListDocument.class, 1, 1)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Per-run and general options are the same fresh instance type, so defaults always start
        // from the values declared in DatabaseCreator2Options.
        return new DatabaseCreator2Options();
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new DatabaseCreator2Options();
    }

    /**
     * Option set read by performOperation and buildDatabase; the species option feeds the FR
     * length checks in isNonStandardLength.
     */
    private static class DatabaseCreator2Options extends Options {

        private final ComboBoxOption<Species> speciesOption = Species.addSpeciesOption(this);
        /**
         * Number of stages buildDatabase runs; any value of 1 or less stops after the first stage,
         * and values above 5 only matter when annotations are kept.
         */
        private final IntegerOption stepsOption = addIntegerOption("steps", "Steps:", 6);
        /**
         * Passed to createFullyAnnotated as blastForSimilar, where it switches on the BLAST index
         * built over fully annotated FR regions.
         */
        private final BooleanOption blastForSimilarOption = addBooleanOption("blastForSimilarRegions", "Blast for similar regions", false);
        private final BooleanOption compareFinalOption;
        private final BooleanOption compareTwoOutOfThreeOption;
        /**
         * When false, stage 5 deletes every annotation except FR consensus and "segment" types,
         * and stage 6 is skipped.
         */
        private final BooleanOption keepAnnotationsOption = addBooleanOption("keepMixcrAndIgBlastAnnotations", "Keep MIXCR and IGBlast annotations", false);

        public DatabaseCreator2Options() {
            compareFinalOption = addBooleanOption("compareFinalResults", "Compare final results between different algorithms", false);
            // Reads as false whenever the option is disabled, so the comparison cannot run from a
            // stale ticked value.
            compareFinalOption.setDisabledValue(false);
            compareTwoOutOfThreeOption = addBooleanOption("compareUsingTwoOutOfThree", "Compare using two out of three (rather than favouring Geneious ones that look best)", false);
            // The two-out-of-three choice is tied to the comparison option being on.
            compareFinalOption.addDependent(compareTwoOutOfThreeOption, true);
            // Comparison is tied to keeping the MIXCR and IGBlast annotations, because the
            // comparison reads those per-algorithm annotation types.
            keepAnnotationsOption.addDependent(compareFinalOption, true);
        }
    }

    /**
     * Returns the built database alone, or, when comparison is on, the comparison sequence list
     * plus its tables document in place of the database.
     */
    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        DatabaseCreator2Options creatorOptions = (DatabaseCreator2Options)options;
        AnnotatedPluginDocument database = annotatedDocuments[0];

        // Progress weights 8:1:1 go to building, the optional re-check and the comparison; without
        // comparison only the first share is advanced.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, new double[] {8, 1, 1});

        AnnotatedPluginDocument result = buildDatabase(database, composite, creatorOptions);

        List<AnnotatedPluginDocument> seqs = Collections.singletonList(result);
        // Comparison works on the built result, optionally after one more consensus pass.
        if ((Boolean)creatorOptions.compareFinalOption.getValue()) {
            composite.beginNextSubtask();

            AnnotatedPluginDocument toCompare = result;
            if ((Boolean)creatorOptions.compareTwoOutOfThreeOption.getValue()) {
                // Re-checks with motif matching off, so each FR consensus comes only from two or
                // three algorithms agreeing; Warn logs incomplete genes and never throws.
                toCompare = createCheckedDocument(toCompare, ProgressListener.EMPTY, (Species)creatorOptions.speciesOption.getValue(), false, false, FailType.Warn);
                composite.beginNextSubtask();
            }
            // No direction adjustment is applied and the report tables are included, giving a
            // two-element result list.
            seqs = createComparisonDocument(result.getName() + " Comparison", toCompare, composite, false, true);
        }

        return seqs;
    }

    /**
     * Runs the stage chain: 1 per-sequence consensus, 2 annotator with vote weight 0, 3 checked
     * consensus with motif match, 4 annotator with weight 50, 5 strict check that throws on
     * incomplete genes, 6 annotator again when annotations are kept. Each early return names the
     * document after its stage.
     */
    private AnnotatedPluginDocument buildDatabase(AnnotatedPluginDocument database, ProgressListener progressListener, DatabaseCreator2Options creatorOptions) throws DocumentOperationException {
        String dbName = database.getName();
        Species theSpecies = (Species)creatorOptions.speciesOption.getValue();
        int theSteps = (Integer)creatorOptions.stepsOption.getValue();

        // The translation table is prepared before any stage so later annotator runs and
        // translations start from it.
        NextgenBiologicsAnnotator.initTranslationTable();

        // Seven subtasks cover the at most six stages; each stage advances with beginNextSubtask
        // before starting.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 7);

        GeneralUtilities.println("step 1");
        // Stage 1 needs the species for standard FR lengths and the BLAST option for the
        // similar-region search.
        AnnotatedPluginDocument fullyAnnotated = createFullyAnnotated(database, composite, theSpecies, (Boolean)creatorOptions.blastForSimilarOption.getValue());
        if (composite.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        // A steps value of 0 or below also ends here, so at least one stage always runs.
        if (theSteps <= 1) {
            fullyAnnotated.setName(dbName + " Database1");
            return fullyAnnotated;
        }

        GeneralUtilities.println("step 2");
        composite.beginNextSubtask();
        // Vote weight 0 is passed to the annotator for this first run, unlike the 50 used in later
        // runs.
        AnnotatedPluginDocument fullyAnnotatedAnnotated = runAnnotatorWithWeight(composite, fullyAnnotated, 0);
        if (theSteps <= 2) {
            fullyAnnotatedAnnotated.setName(dbName + "Database1+GeneiousAnnotations");
            return fullyAnnotatedAnnotated;
        }

        GeneralUtilities.println("step 3");
        composite.beginNextSubtask();
        // Motif matching on, old annotations kept, completeness not checked, so genes that stay
        // partial still pass this stage.
        AnnotatedPluginDocument annotated = createCheckedDocument(fullyAnnotatedAnnotated, composite, theSpecies, true, false, FailType.None);
        if (theSteps <= 3) {
            annotated.setName(dbName + " Database2");
            return annotated;
        }

        GeneralUtilities.println("step 4");
        composite.beginNextSubtask();
        // Annotates the stage 3 document against itself with vote weight 50.
        AnnotatedPluginDocument docWithStandardAnnotations = runAnnotator(composite, annotated);
        if (theSteps <= 4) {
            docWithStandardAnnotations.setName(dbName + " Database2+GeneiousAnnotations");
            return docWithStandardAnnotations;
        }

        GeneralUtilities.println("step 5");
        composite.beginNextSubtask();
        // Read once and used twice: it decides whether stage 5 strips old annotations and whether
        // stage 6 runs.
        boolean finalStandardAnnotation = (Boolean)creatorOptions.keepAnnotationsOption.getValue();
        // FailType.Fail throws on the first non-pseudo gene whose expected FR regions are not all
        // complete, which ends the whole operation.
        AnnotatedPluginDocument finalDocumentWithAdjustments = createCheckedDocument(docWithStandardAnnotations, composite, theSpecies, true, !finalStandardAnnotation, FailType.Fail);
        // Stage 6 runs only if more than five steps were asked for and annotations were kept;
        // otherwise the stage 5 result is named Database3.
        if (theSteps > 5 && finalStandardAnnotation) {
            GeneralUtilities.println("step 6");
            composite.beginNextSubtask();
            finalDocumentWithAdjustments = runAnnotator(composite, finalDocumentWithAdjustments);
            if (theSteps <= 6) {
                finalDocumentWithAdjustments.setName(dbName + " Database3+GeneiousAnnotations");
                return finalDocumentWithAdjustments;
            }
            return docWithStandardAnnotations;
        }

        finalDocumentWithAdjustments.setName(dbName + " Database3");
        return finalDocumentWithAdjustments;
    }

    /**
     * Copies each nucleotide sequence, adds Correct/Different/Novel/Missing/Partial tracks through
     * annotateFrRegions while one ComparisonReport accumulates over all sequences, and returns the
     * annotated list optionally followed by the report tables.
     */
    static List<AnnotatedPluginDocument> createComparisonDocument(String name, AnnotatedPluginDocument doc, ProgressListener progressListener, boolean adjustForDirection, boolean includeTables) throws DocumentOperationException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
        // Half of the progress goes to collecting sequences, half to annotating them one subtask
        // each.
        List<SequenceDocument> seqs = SequenceUtilities.getSequences(Collections.singletonList(doc), SequenceDocument.Alphabet.NUCLEOTIDE, composite);

        composite.beginNextSubtask();
        CompositeProgressListener next = new CompositeProgressListener(composite, seqs.size());

        List<SequenceDocument> newSeqs = new ArrayList<SequenceDocument>();
        ComparisonReport report = new ComparisonReport();
        for (SequenceDocument seq : seqs) {
            next.beginSubtask();
            // The cast relies on createSequenceCopyEditable returning a DefaultSequenceDocument,
            // whose annotations and tracks are edited next.
            DefaultSequenceDocument newSeq = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyEditable(seq);
            // Sequences that annotateFrRegions skips as short V segments are still added
            // unchanged, but they don't count toward the report total.
            annotateFrRegions(newSeq, adjustForDirection, report);
            newSeqs.add(newSeq);
        }

        // Throws DocumentOperationException when the input held no nucleotide sequences.
        DefaultSequenceListDocument newDoc = combineSequences(newSeqs);

        // The inner sequence list keeps the input's name while the wrapping document gets the
        // requested comparison name.
        newDoc.setName(doc.getName());
        AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(newDoc);
        annotatedResult.setName(name);

        List<AnnotatedPluginDocument> list = new ArrayList<AnnotatedPluginDocument>();
        list.add(annotatedResult);

        // The tables document is named after the comparison with " Tables" appended.
        if (includeTables) {
            list.add(report.toDocument(name + " Tables"));
        }
        return list;
    }

    /**
     * Outcome counters for one algorithm in one region; record increments exactly one of the four
     * per call.
     */
    private static class Counts {
        int correct;
        int different;
        int novel;
        int missing;
    }

    /**
     * Per-region statistics keyed by algorithm name; the linked map keeps the order in which
     * algorithms were first recorded, which becomes the row order.
     */
    private static class RegionStats {
        Map<String, Counts> counts = new LinkedHashMap<String, Counts>();

        /**
         * Builds one row per algorithm with the share of sequences it annotated and the share of
         * those that matched. Example: total 200, correct 150, different 20, novel 10 gives 180
         * annotated, shown as 90.00% and 83.33%.
         */
        public SingleTableDocument toTable(String name, int total) {
            List<List<Object>> rows = new ArrayList<List<Object>>();
            for (Map.Entry<String, Counts> entry : counts.entrySet()) {
                Counts value = entry.getValue();
                List<Object> row = new ArrayList<Object>();
                row.add(entry.getKey());
                // Missing counts are left out because a missing algorithm produced no annotation
                // for that sequence.
                int annotatedCount = value.correct + value.different + value.novel;
                row.add(formatPercent(annotatedCount, total));
                row.add(formatPercent(value.correct, annotatedCount));
                rows.add(row);
            }

            List<String> headers;
            // The FR table gets framework-specific headers; gene tables build theirs from the
            // region name, such as "V-Gene".
            if (name.equalsIgnoreCase("FR")) {
                headers = Arrays.asList("", "% fully annotated with FR/CDR", "% of annotated sequences which are annotated the same as at least one other algorithm");
            } else {
                headers = Arrays.asList("", "% with " + name + " identified", "% of identified " + name + "s that are the same as at least one other algorithm");
            }

            return new GeneralTableDocument(name, headers, null, null, 0, rows, true);
        }

        /**
         * The division is done in double, so a zero total gives "NaN%" instead of an exception.
         */
        private static String formatPercent(int value, int total) {
            return String.format("%1.2f%%", value * 100.0 / total);
        }
    }

    /**
     * Running totals for one comparison; annotateFrRegions increments total once per compared
     * sequence and fills regionStats through record and addRegion.
     */
    private static class ComparisonReport {
        int total = 0;
        /**
         * Region order here is table order: FR is recorded first, then V-Gene, D-Gene and J-Gene.
         */
        Map<String, RegionStats> regionStats = new LinkedHashMap<String, RegionStats>();

        /**
         * Creates an empty table entry so a region gets a table even if no algorithm is ever
         * recorded for it.
         */
        public void addRegion(String name) {
            regionStats.computeIfAbsent(name, k -> new RegionStats());
        }

        /**
         * Flags are checked in order different, novel, missing, so one call with several flags set
         * counts only the first one that is true; with none set it counts as correct.
         */
        public void record(String regionName, String algorithmName, boolean isDifferent, boolean isNovel, boolean isMissing) {
            Map<String, Counts> counts = regionStats.computeIfAbsent(regionName, k -> new RegionStats()).counts;
            Counts count = counts.computeIfAbsent(algorithmName, k -> new Counts());
            if (isDifferent) {
                count.different++;
            } else if (isNovel) {
                count.novel++;
            } else if (isMissing) {
                count.missing++;
            } else {
                count.correct++;
            }
        }

        /**
         * Each region table divides by the same sequence total, so percentages across regions
         * share one denominator.
         */
        public AnnotatedPluginDocument toDocument(String name) {
            List<SingleTableDocument> tables = new ArrayList<SingleTableDocument>();
            for (Map.Entry<String, RegionStats> entry : regionStats.entrySet()) {
                tables.add(entry.getValue().toTable(entry.getKey(), total));
            }
            return DocumentUtilities.createAnnotatedPluginDocument(new MultipleTableDocument(name, tables, null, null, null));
        }
    }

    /**
     * For every FR1..FR4 region, compares each algorithm's annotation with the consensus
     * annotation of type "FR" and stores suffixed copies on an "FR" track. It then adds a
     * per-algorithm summary track "FR-Seq", Missing- annotations for expected regions without
     * consensus, and gene comparison tracks, recording every outcome in the report.
     */
    private static void annotateFrRegions(DefaultSequenceDocument newSeq, boolean adjustForDirection, ComparisonReport report) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();

        List<String> regionNames = Arrays.asList("FR1", "FR2", "FR3", "FR4");
        // Null when no gene qualifier gives a chain; then no region is expected and the
        // short-segment test below is false.
        String chainPrefix = getChainPrefix(newSeq);

        // V sequences under 100 bases are skipped entirely, so they get no tracks and do not raise
        // report.total.
        if (isShortVSegment(newSeq, chainPrefix)) {
            return;
        }

        report.total++; // Record individual sequences that we are annotating

        // V chains expect FR1 to FR3 and J chains FR4; each region found with a consensus is
        // removed, and the leftovers become Missing- annotations further down.
        Set<String> expectedRegionNames = new LinkedHashSet<String>();
        if (isVPrefix(chainPrefix)) {
            expectedRegionNames.addAll(Arrays.asList("FR1", "FR2", "FR3"));
        } else if (isJPrefix(chainPrefix)) {
            expectedRegionNames.add("FR4");
        }

        Set<String> different = new HashSet<String>();
        Set<String> missing = new HashSet<String>();
        Set<String> novel = new HashSet<String>();
        // Annotation types compared against the consensus, in the order the summary track reports
        // them.
        List<String> oldNames = Arrays.asList("Geneious-FR", "MIXCR-FR", "IGBLAST-FR");

        for (String regionName : regionNames) {
            // With a null type to avoid, annotations of any type with this name are returned, the
            // consensus "FR" one included.
            List<SequenceAnnotation> oldAnnotations = findRegionAnnotations(newSeq, regionName, null);

            SequenceAnnotation regionAnnotation = null;
            // If several annotations have type "FR", the last one found becomes the consensus.
            for (SequenceAnnotation oldAnnotation : oldAnnotations) {
                if (oldAnnotation.getType().equals("FR")) {
                    regionAnnotation = oldAnnotation;
                }
            }
            // Without a consensus, every algorithm annotation for the region is marked "-Novel",
            // and nothing is counted as missing for this region.
            if (regionAnnotation == null) {
                for (SequenceAnnotation oldAnnotation : oldAnnotations) {
                    SequenceAnnotation newAnnotation = new SequenceAnnotation(oldAnnotation);
                    newAnnotation.setType(newAnnotation.getType() + "-Novel");
                    novel.add(newAnnotation.getType());
                    newAnnotations.add(newAnnotation);
                }
                continue;
            }

            // This region now has a consensus, so it is no longer reported as missing.
            expectedRegionNames.remove(regionName);

            // Only algorithm annotations remain to be classified against the consensus.
            oldAnnotations.remove(regionAnnotation);
            String truncationType = null;

            // With adjustForDirection set, the outer ends of FR1 and FR4 are treated as truncated
            // on both intervals, so those ends are ignored.
            SequenceAnnotationInterval regionInterval = adjustInterval(regionAnnotation.getInterval(), regionName, adjustForDirection);

            // Every algorithm that has no annotation for this region is left in this list and
            // marked Missing below.
            List<String> oldNamesLeft = new ArrayList<String>(oldNames);

            for (SequenceAnnotation oldAnnotation : oldAnnotations) {
                SequenceAnnotationInterval oldInterval = adjustInterval(oldAnnotation.getInterval(), regionName, adjustForDirection);
                // Removal is by exact type; annotation types outside the three names leave the
                // list unchanged.
                oldNamesLeft.remove(oldAnnotation.getType());

                String suffix;
                // When the consensus start is unknown, only ends are compared. Example: consensus
                // 10..84 truncated at start; old 10..84 with a known start is NovelEnd, old 10..80
                // is Different, old truncated at start ending at 84 is Correct.
                if (regionInterval.isTruncatedAtMinimumIndex()) {
                    if (oldInterval.isTruncatedAtMaximumIndex() || regionInterval.getMaximumIndex() != oldInterval.getMaximumIndex()) {
                        suffix = "-Different";
                    } else if (!oldInterval.isTruncatedAtMinimumIndex()) {
                        suffix = "-NovelEnd";
                    } else {
                        suffix = "-Correct";
                    }
                } else if (regionInterval.isTruncatedAtMaximumIndex()) {
                    // Mirror of the case above: with the consensus end unknown, only starts are
                    // compared, and a known end in the old annotation counts as NovelEnd.
                    if (oldInterval.isTruncatedAtMinimumIndex() || regionInterval.getMinimumIndex() != oldInterval.getMinimumIndex()) {
                        suffix = "-Different";
                    } else if (!oldInterval.isTruncatedAtMaximumIndex()) {
                        suffix = "-NovelEnd";
                    } else {
                        suffix = "-Correct";
                    }
                } else if (regionInterval.equals(oldInterval)) {
                    // Both consensus ends are known, so an equal interval is Correct; an old
                    // interval with one unknown end whose known end matches is Partial.
                    suffix = "-Correct";
                } else if (oldInterval.isTruncatedAtMinimumIndex() && oldInterval.getMaximumIndex() == regionInterval.getMaximumIndex()) {
                    suffix = "-Partial";
                } else if (oldInterval.isTruncatedAtMaximumIndex() && oldInterval.getMinimumIndex() == regionInterval.getMinimumIndex()) {
                    suffix = "-Partial";
                } else {
                    suffix = "-Different";
                }
                // Only Different and NovelEnd are kept per algorithm for the summary; Correct and
                // Partial add nothing.
                if (suffix.equals("-Different")) {
                    different.add(oldAnnotation.getType());
                } else if (suffix.equals("-NovelEnd")) {
                    novel.add(oldAnnotation.getType());
                }

                SequenceAnnotation newAnnotation = new SequenceAnnotation(oldAnnotation);
                newAnnotation.setType(newAnnotation.getType() + suffix);
                newAnnotations.add(newAnnotation);
            }

            // Each algorithm with no annotation for the region gets a copy of the consensus
            // interval typed "<type>-Missing" on the FR track.
            for (String noShow : oldNamesLeft) {
                SequenceAnnotation newAnnotation = new SequenceAnnotation(regionAnnotation);
                missing.add(noShow);
                newAnnotation.setType(noShow + "-Missing");
                newAnnotations.add(newAnnotation);
            }
        }

        // Missing- annotations go onto the sequence itself, not onto a track, and cover the whole
        // sequence, named after the region.
        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(newSeq.getSequenceAnnotations());
        // Mark expected regions that have no FR annotation
        for (String missingRegionName : expectedRegionNames) {
            allAnnotations.add(new SequenceAnnotation(missingRegionName, "Missing-" + missingRegionName, new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(1, newSeq.getSequenceLength())
            }));
        }

        newSeq.setAnnotations(allAnnotations);

        List<SequenceAnnotation> modifiedFrAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> correctFrAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation newAnnotation : newAnnotations) {
            if (newAnnotation.getType().contains("-Correct")) {
                correctFrAnnotations.add(newAnnotation);
            } else {
                modifiedFrAnnotations.add(newAnnotation);
            }
        }

        // The FR track holds every suffixed copy made above, including the Novel ones from regions
        // without consensus.
        addTrack(newSeq, "FR", newAnnotations);


        List<SequenceAnnotation> modifiedTrack = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> correctTrack = new ArrayList<SequenceAnnotation>();
        // One summary annotation per algorithm spanning the whole sequence; flags combine into one
        // type such as "MIXCR-Missing-Different", while record counts only the first flag that
        // applies.
        for (String oldName : oldNames) {
            boolean isMissing = missing.contains(oldName);
            boolean isDifferent = different.contains(oldName);
            boolean isNovel = novel.contains(oldName);
            String newName = oldName;
            // Removing the "-FR" ending gives the algorithm name used in the report rows, so
            // "IGBLAST-FR" becomes "IGBLAST".
            if (newName.endsWith("-FR")) {
                newName = newName.substring(0, newName.length() - 3);
            }

            String suffix = "";
            // Recorded once per algorithm per sequence, even if it differed in several regions.
            report.record("FR", newName, isDifferent, isNovel, isMissing);
            if (isMissing) {
                suffix += "-Missing";
            }
            if (isDifferent) {
                suffix += "-Different";
            }
            if (isNovel) {
                suffix += "-Novel";
            }

            if (suffix.length() > 0) {
                modifiedTrack.add(new SequenceAnnotation(newName, newName + suffix, new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, newSeq.getSequenceLength())}));
            } else {
                correctTrack.add(new SequenceAnnotation(newName, newName + "-Correct", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, newSeq.getSequenceLength())}));
            }
        }

        // Flagged algorithms come before correct ones on the summary track.
        addTrack(newSeq, "FR-Seq", Lists.newArrayList(Iterables.concat(modifiedTrack, correctTrack)));


        // Gene tables are registered after FR so the report tables follow the order FR, V, D, J.
        report.addRegion("V-Gene");
        report.addRegion("D-Gene");
        report.addRegion("J-Gene");
        // Each call matches annotations whose "Region" qualifier equals the given value, ignoring
        // case.
        annotateGeneRegions(newSeq, "V-Region", report);
        annotateGeneRegions(newSeq, "D-Region", report);
        annotateGeneRegions(newSeq, "J-Region", report);
    }

    /**
     * Compares gene calls for one region across the three algorithms. The consensus gene is a name
     * reported by at least two of them; each algorithm then gets a whole-sequence annotation typed
     * Correct, Different, Missing or Novel on a "Gene-<region>" track and one record in the
     * report.
     */
    private static void annotateGeneRegions(DefaultSequenceDocument newSeq, String geneRegion, ComparisonReport report) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        Tally tally = new Tally();
        Map<String, String> geneByAlgorithm = new HashMap<String, String>();

        // If one algorithm has several matching annotations, all count in the tally, but only the
        // last is kept as that algorithm's gene.
        for (SequenceAnnotation annotation : newSeq.getSequenceAnnotations()) {
            String annotationType = annotation.getType();
            // Example: a "MIXCR-Gene" annotation whose Region qualifier is "V-Region" is collected
            // for the V-Region pass.
            if (annotationType.toLowerCase().endsWith("-gene") && annotation.getQualifierValue("Region").equalsIgnoreCase(geneRegion)) {
                annotations.add(annotation);
                tally.add(annotation.getName());
                geneByAlgorithm.put(annotationType.substring(0, annotationType.length() - 5), annotation.getName()); // the type without its "-Gene" suffix is the algorithm name
            }
        }

        String gene = "";
        // Any name with two or more votes can become the consensus; if more than one qualifies,
        // the last in the tally's key order is taken.
        for (String candidate : (Set<String>) (Set) tally.keys()) {
            if (tally.count(candidate) >= 2) {
                gene = candidate;
            }
        }

        List<String> algorithms = Arrays.asList("Geneious", "MIXCR", "IGBLAST");

        SequenceTrack track = new SequenceTrack("Gene-" + geneRegion);
        // "V-Region" becomes "V-Gene", matching the table names registered in annotateFrRegions.
        String geneName = geneRegion.replace("Region", "Gene");
        List<SequenceAnnotation> track1 = new ArrayList<SequenceAnnotation>();
        for (String algorithm : algorithms) {
            String algorithmGene = geneByAlgorithm.get(algorithm);
            // Gene results carry no position, so each annotation spans the whole sequence.
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(1, newSeq.getSequenceLength());

            // With no consensus, an algorithm that reported a gene is Novel, and an algorithm that
            // reported nothing gets no annotation and no record.
            if (gene.isEmpty()) {
                if (algorithmGene != null) {
                    track1.add(new SequenceAnnotation(gene, algorithm + "-Novel", new SequenceAnnotationInterval[] {interval}));
                    report.record(geneName, algorithm, false, true, false);
                }
            } else if (algorithmGene == null) {
                // A consensus exists but this algorithm reported no gene for the region.
                track1.add(new SequenceAnnotation(gene, algorithm + "-Missing", new SequenceAnnotationInterval[] {interval}));
                report.record(geneName, algorithm, false, false, true);
            } else if (algorithmGene.equalsIgnoreCase(gene)) {
                // Names are compared ignoring case, so the same gene in different case counts as
                // Correct.
                track1.add(new SequenceAnnotation(gene, algorithm + "-Correct", new SequenceAnnotationInterval[] {interval}));
                report.record(geneName, algorithm, false, false, false);
            } else {
                // The annotation takes the algorithm's own gene name, not the consensus name, so
                // the differing call stays visible.
                track1.add(new SequenceAnnotation(algorithmGene, algorithm + "-Different", new SequenceAnnotationInterval[] {interval}));
                report.record(geneName, algorithm, true, false, false);
            }
        }

        // The track is added to the sequence whatever it holds, even with no annotations.
        track.setAnnotations(track1);
        newSeq.getTrackManager(false).addTrack(track);
    }

    /**
     * Wraps annotations in a named track on the sequence; the annotations are not added to the
     * sequence's own annotation list.
     */
    private static void addTrack(DefaultSequenceDocument newSeq, String trackName, List<SequenceAnnotation> trackAnnotations) {
        SequenceTrack track = new SequenceTrack(trackName);
        track.setAnnotations(trackAnnotations);
        newSeq.getTrackManager(false).addTrack(track);
    }

    /**
     * FR1's 5' end and FR4's 3' end are marked truncated, so comparisons ignore those ends. For a
     * right-directed FR1 that is the minimum index; for a reversed FR1 the maximum. Other regions,
     * or a false flag, return the interval unchanged.
     */
    private static SequenceAnnotationInterval adjustInterval(SequenceAnnotationInterval oldInterval, String regionName, boolean adjustForDirection) {
        if (!adjustForDirection) {
            return oldInterval;
        }

        // FR1 and FR4 are checked separately, so only the matching one applies.
        if (regionName.equals("FR1")) {
            if (oldInterval.getDirection().isDirectedRight()) {
                oldInterval = truncateAtMinimum(oldInterval);
            } else {
                oldInterval = truncateAtMaximum(oldInterval);
            }
        }
        if (regionName.equals("FR4")) {
            if (oldInterval.getDirection().isDirectedRight()) {
                oldInterval = truncateAtMaximum(oldInterval);
            } else {
                oldInterval = truncateAtMinimum(oldInterval);
            }
        }
        return oldInterval;
    }

    /**
     * Same positions and direction, with the minimum end marked truncated and the maximum flag
     * kept.
     */
    private static SequenceAnnotationInterval truncateAtMinimum(SequenceAnnotationInterval original) {
        return new SequenceAnnotationInterval(original.getMinimumIndex(), original.getMaximumIndex(), original.getDirection(), true, original.isTruncatedAtMaximumIndex());
    }

    /**
     * Same positions and direction, with the maximum end marked truncated and the minimum flag
     * kept.
     */
    private static SequenceAnnotationInterval truncateAtMaximum(SequenceAnnotationInterval original) {
        return new SequenceAnnotationInterval(original.getMinimumIndex(), original.getMaximumIndex(), original.getDirection(), original.isTruncatedAtMinimumIndex(), true);
    }

    /**
     * Runs NextgenBiologicsAnnotator with the given document as its own database, keeping existing
     * annotations and adding new ones to a duplicate. Throws Canceled if progress was cancelled
     * during the run.
     */
    private AnnotatedPluginDocument runAnnotatorWithWeight(ProgressListener progressListener, AnnotatedPluginDocument fullyAnnotated, int voteWeight) throws DocumentOperationException {
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions annotatorOptions = (NextgenBiologicsAnnotatorOptions)annotator.getGeneralOptions();
        annotatorOptions.setDatabase(fullyAnnotated);
        // Mode 2, no search options and no limit are fixed settings shared with runAnnotator.
        annotatorOptions.setMode(2);
        annotatorOptions.setSearchOptions(false, false);
        annotatorOptions.setLimit(false, 0);
        annotatorOptions.setKeepExistingAnnotations(true);
        annotatorOptions.setAddAnnotationsToOriginal(true);
        // The vote weight is the only setting that differs from runAnnotator; buildDatabase passes
        // 0.
        annotatorOptions.setVoteWeight(voteWeight);
        annotatorOptions.setCreateReport(false);

        // The duplicate is annotated while the source document is set as the database, so both are
        // available in the same run.
        AnnotatedPluginDocument newDoc = DocumentUtilities.duplicateDocument(fullyAnnotated, false);
        AnnotatedPluginDocument createdAnnotatedDb = annotator.performOperation(progressListener, annotatorOptions, new AnnotatedPluginDocument[]{newDoc}).get(0);

        // Checked after the run, so a cancelled run's partial result is never returned.
        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        return createdAnnotatedDb;
    }


    /**
     * Same annotator run as runAnnotatorWithWeight with the vote weight fixed at 50; used for
     * stages 4 and 6.
     */
    private AnnotatedPluginDocument runAnnotator(ProgressListener progressListener, AnnotatedPluginDocument fullyAnnotated) throws DocumentOperationException {
        NextgenBiologicsAnnotator annotator = new NextgenBiologicsAnnotator();
        NextgenBiologicsAnnotatorOptions annotatorOptions = (NextgenBiologicsAnnotatorOptions)annotator.getGeneralOptions();
        annotatorOptions.setDatabase(fullyAnnotated);
        annotatorOptions.setMode(2);
        annotatorOptions.setSearchOptions(false, false);
        annotatorOptions.setLimit(false, 0);
        annotatorOptions.setKeepExistingAnnotations(true);
        annotatorOptions.setAddAnnotationsToOriginal(true);
        annotatorOptions.setVoteWeight(50);
        annotatorOptions.setCreateReport(false);

        AnnotatedPluginDocument newDoc = DocumentUtilities.duplicateDocument(fullyAnnotated, false);
        AnnotatedPluginDocument createdAnnotatedDb = annotator.performOperation(progressListener, annotatorOptions, new AnnotatedPluginDocument[]{newDoc}).get(0);

        if (progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }

        return createdAnnotatedDb;
    }


    /**
     * Completeness handling for checkFrAnnotations: None skips the check, Warn logs incomplete
     * genes, Fail logs and then throws.
     */
    public enum FailType {None, Warn, Fail}

    /**
     * For every nucleotide sequence, rebuilds the FR consensus with annotateFrSegments, then
     * checks completeness and adds CDR annotations between adjacent FRs through
     * checkFrAnnotations. The copies are joined into a new list that keeps the input's name.
     */
    static AnnotatedPluginDocument createCheckedDocument(AnnotatedPluginDocument doc, ProgressListener progressListener, Species species,
                                                         boolean motifMatch, boolean removeOldFrAnnotation, FailType checkCompleteness) throws DocumentOperationException {

        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> seqs = SequenceUtilities.getSequences(Collections.singletonList(doc), SequenceDocument.Alphabet.NUCLEOTIDE, composite);

        composite.beginNextSubtask();
        CompositeProgressListener next = new CompositeProgressListener(composite, seqs.size());

        List<SequenceDocument> newSeqs = new ArrayList<SequenceDocument>();
        for (SequenceDocument seq : seqs) {
            // The chain prefix is read from the original sequence, before its annotations are
            // rewritten.
            String chainPrefix = getChainPrefix(seq);
            next.beginSubtask();
            // The cast relies on the editable copy being a DefaultSequenceDocument, which
            // setAnnotations needs.
            DefaultSequenceDocument newAnnotatedDoc = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyEditable(seq);
            annotateFrSegments(chainPrefix, species, newAnnotatedDoc, motifMatch, removeOldFrAnnotation);
            // Must follow annotateFrSegments because it reads the "FR" annotations that pass just
            // wrote; with Fail it can throw and end the pass.
            checkFrAnnotations(newAnnotatedDoc, checkCompleteness);
            newSeqs.add(newAnnotatedDoc);
        }

        // Throws when there were no nucleotide sequences.
        DefaultSequenceListDocument newDoc = combineSequences(newSeqs);

        newDoc.setName(doc.getName());
        AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(newDoc);

        return annotatedResult;
    }

    /**
     * Collects the FR1..FR4 consensus intervals, checks completeness as asked, then adds CDR1,
     * CDR2 and CDR3 annotations in the gaps between FRs whose inner ends are known.
     */
    private static void checkFrAnnotations(DefaultSequenceDocument doc, FailType checkCompleteness) throws DocumentOperationException {
        SequenceAnnotationInterval fr1 = null;
        SequenceAnnotationInterval fr2 = null;
        SequenceAnnotationInterval fr3 = null;
        SequenceAnnotationInterval fr4 = null;
        // If a region has several "FR" annotations, the last one found is used.
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            if (annotation.getType().equals("FR")) {
                SequenceAnnotationInterval interval = annotation.getInterval();
                // A single reverse-directed FR annotation ends the method at once: no completeness
                // check and no CDRs for that sequence.
                if (!interval.getDirection().isDirectedRight()) {
                    return;
                }
                if (annotation.getName().equals("FR1")) {
                    fr1 = interval;
                }
                if (annotation.getName().equals("FR2")) {
                    fr2 = interval;
                }
                if (annotation.getName().equals("FR3")) {
                    fr3 = interval;
                }
                if (annotation.getName().equals("FR4")) {
                    fr4 = interval;
                }
            }
        }

        // Genes carrying a pseudo qualifier skip the check and count as fully annotated.
        if (checkCompleteness != FailType.None) {
            boolean isFullyAnnotated = true;
            boolean isAlmostFullyAnnotated = true;
            if (!hasPseudoQualifier(doc)) {
                String chainPrefix = getChainPrefix(doc);
                // A sequence without a recognised chain gene can't be checked, so it stops the
                // pass with IllegalStateException.
                if (chainPrefix == null) {
                    throw new IllegalStateException();
                }
                if (isVPrefix(chainPrefix)) {
                    // Almost complete means FR1's end, both FR2 ends and FR3's start are known;
                    // fully complete also needs FR1's start and FR3's end.
                    isAlmostFullyAnnotated = (fr1 != null && !fr1.isTruncatedAtMaximumIndex() && fr2 != null && !fr2.isTruncatedAtMinimumIndex() && !fr2.isTruncatedAtMaximumIndex() && fr3 != null && !fr3.isTruncatedAtMinimumIndex());
                    isFullyAnnotated = isAlmostFullyAnnotated && !fr1.isTruncatedAtMinimumIndex() && !fr3.isTruncatedAtMaximumIndex();
                    if (isAlmostFullyAnnotated && !isFullyAnnotated) {
                        // Shortfall logging example: FR1 ending at 70 logs missingStart=8 (78 -
                        // 70).
                        int fr1MissingFiveStart = 78 - fr1.getMaximumIndex();
                        if (fr1MissingFiveStart > 0) {
                            Log.warning("gene: " + doc.getName() + " missingStart=" + fr1MissingFiveStart);
                        }
                        // Example: sequence length 300 with FR3 starting at 200 gives 101 bases
                        // from FR3 to the end, so missingEnd=13 (114 - 101).
                        int fr3MissingFiveEnd = 114 - (doc.getSequenceLength() - fr3.getMinimumIndex() + 1);
                        if (fr3MissingFiveEnd > 0) {
                            Log.warning("gene: " + doc.getName() + " missingEnd=" + fr3MissingFiveEnd);
                        }
                    }
                }
                // Sequences that are neither V nor J keep both flags true and pass.
                if (isJPrefix(chainPrefix)) {
                    // J genes are only checked for FR4
                    isFullyAnnotated = fr4 != null && !fr4.isTruncatedAtMinimumIndex() && !fr4.isTruncatedAtMaximumIndex();
                    isAlmostFullyAnnotated = isFullyAnnotated;
                }
            }
            // The message reports whether the V gene was at least almost complete.
            if (!isFullyAnnotated) {
                String message = "Failed to fully annotate non-pseudo gene: " + doc.getName() + " isAlmostFullyAnnotated=" + isAlmostFullyAnnotated;
                Log.warning(message);
                if (checkCompleteness == FailType.Fail) {
                    throw new DocumentOperationException(message);
                }
            }
        }

        // Example: FR1 1..75 and FR2 100..150, with those inner ends known, give CDR1 76..99.
        if (fr1 != null && fr2 != null && fr1.getMaximumIndex() < fr2.getMinimumIndex() && !fr1.isTruncatedAtMaximumIndex() && !fr2.isTruncatedAtMinimumIndex()) {
            doc.addSequenceAnnotation(new SequenceAnnotation("CDR1", "CDR", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(fr1.getMaximumIndex() + 1, fr2.getMinimumIndex() - 1)
            }));
        }
        // CDR2 fills the gap from after FR2 to before FR3 under the same rules.
        if (fr2 != null && fr3 != null && fr2.getMaximumIndex() < fr3.getMinimumIndex() && !fr2.isTruncatedAtMaximumIndex() && !fr3.isTruncatedAtMinimumIndex()) {
            doc.addSequenceAnnotation(new SequenceAnnotation("CDR2", "CDR", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(fr2.getMaximumIndex() + 1, fr3.getMinimumIndex() - 1)
            }));
        }
        // CDR3 between FR3 and FR4 only arises if one sequence carries both.
        if (fr3 != null && fr4 != null && fr3.getMaximumIndex() < fr4.getMinimumIndex() && !fr3.isTruncatedAtMaximumIndex() && !fr4.isTruncatedAtMinimumIndex()) {
            doc.addSequenceAnnotation(new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(fr3.getMaximumIndex() + 1, fr4.getMinimumIndex() - 1)
            }));
        }

        // V genes with no FR4: CDR3 runs from after FR3 to the sequence end, marked truncated at
        // the end. Example: FR3 ending at 290 in a 300-base sequence gives 291..300.
        if (fr3 != null && fr4 == null && fr3.getMaximumIndex() < doc.getSequenceLength() && !fr3.isTruncatedAtMaximumIndex()) {
            doc.addSequenceAnnotation(new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(fr3.getMaximumIndex() + 1, doc.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight, false, true)
            }));
        }

        // J genes with no FR3: CDR3 runs from position 1 to just before FR4, marked truncated at
        // its start. Example: FR4 starting at 20 gives 1..19.
        if (fr3 == null && fr4 != null && fr4.getMinimumIndex() > 1 && !fr4.isTruncatedAtMinimumIndex()) {
            doc.addSequenceAnnotation(new SequenceAnnotation("CDR3", "CDR", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(1, fr4.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight, true, false)
            }));
        }

    }


    /**
     * Stage 1: copies each chain sequence, renames it to its chain gene name and sets an FR
     * consensus built from the existing annotations. It sorts each FR subsequence into fully or
     * not fully annotated groups keyed by chain and region, optionally builds a BLAST index per
     * group, and returns all sequences sorted by name.
     */
    private AnnotatedPluginDocument createFullyAnnotated(AnnotatedPluginDocument databaseDocument, ProgressListener progressListener,
                                                         Species species, boolean blastForSimilar) throws DocumentOperationException {
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
        List<SequenceDocument> seqs = SequenceUtilities.getSequences(Collections.singletonList(databaseDocument), SequenceDocument.Alphabet.NUCLEOTIDE, composite);
        // An input with no nucleotide sequences fails here, before any work.
        if (seqs.isEmpty()) {
            throw new DocumentOperationException("No nucleotide sequences selected");
        }

        composite.beginNextSubtask();
        CompositeProgressListener next = new CompositeProgressListener(composite, seqs.size());

        Map<String, List<SequenceDocument>> fullyAnnotatedByGeneMap = new LinkedHashMap<String, List<SequenceDocument>>();
        Map<String, List<SequenceDocument>> notFullyAnnotatedByGeneMap = new LinkedHashMap<String, List<SequenceDocument>>();
        List<SequenceDocument> newSeqs = new ArrayList<SequenceDocument>();
        List<String> allGenomes = new ArrayList<String>();

        for (SequenceDocument seq : seqs) {
            next.beginSubtask();

            // Sequences without a chain gene are added unchanged, keeping their original name and
            // annotations.
            String chainPrefix = getChainPrefix(seq);
            if (chainPrefix != null) {
                // Sequences with the prefix "iglc" (any case) are dropped from the output
                // entirely.
                if (chainPrefix.equalsIgnoreCase("iglc")) {
                    continue;
                }
                if (!allGenomes.contains(chainPrefix)) {
                    allGenomes.add(chainPrefix);
                }
                // Never null here, since a prefix was found from the same gene name.
                String chainGeneName = getChainGeneName(seq);

                DefaultSequenceDocument newAnnotatedDoc = (DefaultSequenceDocument)SequenceUtilities.createSequenceCopyEditable(seq);
                newAnnotatedDoc.setName(chainGeneName);

                // Sets the consensus "FR" annotations that collectFrSequence reads next.
                annotateFrWithSpecies(chainPrefix, newAnnotatedDoc, species);

                seq = newAnnotatedDoc;

                // J sequences contribute only FR4 and V sequences FR1 to FR3, keyed for example
                // "IGHV-FR2".
                if (isJPrefix(chainPrefix)) {
                    collectFrSequence(fullyAnnotatedByGeneMap, seq, chainPrefix, "FR4", notFullyAnnotatedByGeneMap);
                }
                if (isVPrefix(chainPrefix)) {
                    collectFrSequence(fullyAnnotatedByGeneMap, seq, chainPrefix, "FR1", notFullyAnnotatedByGeneMap);
                    collectFrSequence(fullyAnnotatedByGeneMap, seq, chainPrefix, "FR2", notFullyAnnotatedByGeneMap);
                    collectFrSequence(fullyAnnotatedByGeneMap, seq, chainPrefix, "FR3", notFullyAnnotatedByGeneMap);
                }
            }
            newSeqs.add(seq);
        }
        // Prefixes are kept unique, in the order first seen, then sorted.
        Collections.sort(allGenomes);

        if (blastForSimilar) {
            for (Map.Entry<String, List<SequenceDocument>> regionEntry : notFullyAnnotatedByGeneMap.entrySet()) {
                String key = regionEntry.getKey();
                // The last three characters of the key give the region, for example "IGKV-FR3"
                // gives "FR3".
                String regionName = key.substring(key.length() - 3);
                List<SequenceDocument> issues = notFullyAnnotatedByGeneMap.get(key);
                List<SequenceDocument> matches = fullyAnnotatedByGeneMap.get(key);

                if (issues != null) {
                    if (matches == null) {
                        // A region with incomplete sequences but no fully annotated ones stops the
                        // stage, since there is nothing to search against.
                        throw new DocumentOperationException("No annotated sequences in database of type " + key);
                    }

                    // Builds an index sized to the fully annotated FR sequences of this chain and
                    // region.
                    GeneiousBlast geneiousBlast = new GeneiousBlast(BlastConfiguration.create(8), new NucleotideScores(5.0f,-4.0f), matches.size());

                    for (final SequenceDocument match : matches) {
                        geneiousBlast.addSequence(match.getSequenceString());
                    }

                    // The index must be built after all sequences are added and before any search.
                    geneiousBlast.build(ProgressListener.EMPTY);

                    GeneiousBlast.AlgorithmOptions algorithmOptions = new GeneiousBlast.AlgorithmOptions();
                    algorithmOptions.setEnabled(true);
                    algorithmOptions.setKeepAlignments(true);

                    for (SequenceDocument issue : issues) {

                    }
                }
            }
        }


        // NameComparator order decides the order of sequences in the stage 1 document.
        newSeqs.sort((Comparator<SequenceDocument>)(o1, o2) -> {
            return NameComparator.compare(o1.getName(), o2.getName());
        });

        // Throws if every sequence was dropped, for example when all were "iglc".
        DefaultSequenceListDocument newDoc = combineSequences(newSeqs);

        newDoc.setName(databaseDocument.getName() + " Fully Annotated");
        AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(newDoc);

        return annotatedResult;
    }

    /**
     * Gathers the sequences into a nucleotide sequence list built on disk and returns it as one
     * list document.
     */
    static DefaultSequenceListDocument combineSequences(List<SequenceDocument> sequences) throws DocumentOperationException {
        if (sequences.isEmpty()) {
            // would be nice to have a better message here...
            throw new DocumentOperationException("No Sequences");
        }
        SequenceListOnDisk.Builder listBuilder = new SequenceListOnDisk.Builder(false, SequenceDocument.Alphabet.NUCLEOTIDE, false);

        for (SequenceDocument sequence : sequences) {
            listBuilder.addSequence(sequence, ProgressListener.EMPTY);
        }
        return listBuilder.toSequenceListDocument(ProgressListener.EMPTY);
    }

    /**
     * Returns the first annotation of type "Geneious-FR" whose Start and End Motif Differences
     * qualifiers are both in the accepted set and whose length is within maxEndsMismatch of the
     * standard. Example: accepted "0","1" admits values "0" and "1" but rejects "2"; a missing
     * qualifier is never in the set.
     */
    private static SequenceAnnotation findMatchingFrAnnotation(String chainPrefix, Species species, List<SequenceAnnotation> geneiousFrAnnotations, int maxEndsMismatch, String... acceptedDiffs) {
        Set<String> acceptedDiffsSet = new LinkedHashSet<String>(Arrays.asList(acceptedDiffs));

        for (SequenceAnnotation geneiousFrAnnotation : geneiousFrAnnotations) {
            // All three conditions must hold; length is checked last.
            if (geneiousFrAnnotation.getType().equals("Geneious-FR") && acceptedDiffsSet.contains(geneiousFrAnnotation.getQualifierValue("Start Motif Differences"))
                    && acceptedDiffsSet.contains(geneiousFrAnnotation.getQualifierValue("End Motif Differences"))
                    && !isNonStandardLength(chainPrefix, species, geneiousFrAnnotation, maxEndsMismatch)) {
                return geneiousFrAnnotation;
            }
        }
        return null;
    }

    /**
     * True only for V chains under 100 bases; J chains and unknown chains are never short.
     */
    private static boolean isShortVSegment(DefaultSequenceDocument doc, String chainPrefix) {
        return isVPrefix(chainPrefix) && doc.getSequenceLength() < 100;
    }

    /**
     * Rebuilds the "FR" consensus for each region. Whole intervals agreed by two of up to three
     * algorithms come first, then a motif-matched annotation, then start and end agreed
     * separately. Old "FR" annotations are always replaced, and with deleteCurrentFrAnnotations
     * every annotation not ending in "segment" is dropped too.
     */
    private static void annotateFrSegments(String chainPrefix, Species species, DefaultSequenceDocument doc, boolean motifMatch, boolean deleteCurrentFrAnnotations) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        List<String> regionNames = Arrays.asList("FR1", "FR2", "FR3", "FR4");

        for (String regionName : regionNames) {
            // Short V segments get no new FR consensus; their old FR annotations are still removed
            // below.
            if (chainPrefix != null && isShortVSegment(doc, chainPrefix)) {
                continue;
            }
            // Existing "FR" annotations are excluded so the vote uses only the algorithm
            // annotations.
            List<SequenceAnnotation> rawFrAnnotations = findRegionAnnotations(doc, regionName, "FR");
            // Runs before voting so that ends of off-length annotations touching the sequence
            // edges count as unknown.
            List<SequenceAnnotation> frAnnotations = adjustMixcrIgBlastEnds(rawFrAnnotations, chainPrefix, species, doc.getSequenceLength());
            SequenceAnnotation motifFrAnnotation = null;

            // Mismatch 1 and differences "0" or "1" allow one base of length slack and at most one
            // motif difference at each end.
            if (motifMatch) {
                motifFrAnnotation = findMatchingFrAnnotation(chainPrefix, species, frAnnotations, 1, "0", "1");
            }

            // A copy is retyped so the source annotation in the list stays unchanged.
            if (motifFrAnnotation != null) {
                motifFrAnnotation = new SequenceAnnotation(motifFrAnnotation);
                motifFrAnnotation.setType("FR");
            }

            // A live view over frAnnotations; intervals.get(i) always matches
            // frAnnotations.get(i).
            List<SequenceAnnotationInterval> intervals = Lists.transform(frAnnotations, new Function<SequenceAnnotation, SequenceAnnotationInterval>() {

                public SequenceAnnotationInterval apply(SequenceAnnotation from) {
                    return from.getInterval();
                }
            });

            // With zero or one annotation there is no vote, so only a motif match can produce a
            // consensus.
            if (intervals.size() <= 1) {
                if (motifFrAnnotation != null) {
                    newAnnotations.add(motifFrAnnotation);
                }
                continue;
            }

            // Only the first three annotations take part; more than three are ignored.
            SequenceAnnotationInterval bestInterval = null;
            SequenceAnnotationInterval int1 = intervals.get(0);
            SequenceAnnotationInterval int2 = intervals.get(1);
            SequenceAnnotationInterval int3 = intervals.size() >= 3 ? intervals.get(2) : null;

            // int3 may be null, and equals(null) is false, so two annotations must match each
            // other.
            if (int1.equals(int2) || int1.equals(int3)) {
                bestInterval = int1;
            } else if (int2.equals(int3)) {
                bestInterval = int2;
            }

            // The consensus copies the first annotation's name and qualifiers, whichever
            // algorithm's interval won.
            if (bestInterval != null) {
                SequenceAnnotation fr = frAnnotations.get(0).copyWithoutIntervals();
                fr.setType("FR");
                fr.addInterval(bestInterval);
                newAnnotations.add(fr);

            } else if (motifFrAnnotation != null) {
                newAnnotations.add(motifFrAnnotation);
            } else {
                // Example of the end vote: starts 10, 10, 12 give bestStart 10; if both agreeing
                // starts are truncated they are both -1, which is later rejected by the >= 0 test.
                int bestStart = -1;
                // A truncated start is set to -1 so it never counts as a known position.
                int start1 = int1.isTruncatedAtMinimumIndex() ? -1 : int1.getMinimumIndex();
                int start2 = int2.isTruncatedAtMinimumIndex() ? -1 : int2.getMinimumIndex();
                int start3 = int3 == null || int3.isTruncatedAtMinimumIndex() ? -1 : int3.getMinimumIndex();

                // Without int3, start3 is -1, so start1 and start2 must agree unless start1 is
                // also -1.
                if (start1 == start2 || start1 == start3) {
                    bestStart = start1;
                } else if (start2 == start3) {
                    bestStart = start2;
                }

                int bestEnd = -1;
                int end1 = int1.isTruncatedAtMaximumIndex() ? -1 : int1.getMaximumIndex();
                int end2 = int2.isTruncatedAtMaximumIndex() ? -1 : int2.getMaximumIndex();
                int end3 = int3 == null || int3.isTruncatedAtMaximumIndex() ? -1 : int3.getMaximumIndex();

                // Ends are voted the same way as starts.
                if (end1 == end2 || end1 == end3) {
                    bestEnd = end1;
                } else if (end2 == end3) {
                    bestEnd = end2;
                }

                // Both ends agreed: a full interval is built, even if no single annotation had
                // exactly that interval.
                if (bestStart >= 0 && bestEnd >= 0) {
                    SequenceAnnotation fr = frAnnotations.get(0).copyWithoutIntervals();
                    fr.setType("FR");
                    fr.addInterval(new SequenceAnnotationInterval(bestStart, bestEnd));
                    newAnnotations.add(fr);

                } else if (bestStart >= 0) {
                    // Only the start agreed: an interval of MOTIF_LENGTH bases from it, truncated
                    // at the end. Example: start 100 gives 100..108.
                    SequenceAnnotation fr = frAnnotations.get(0).copyWithoutIntervals();
                    fr.setType("FR");
                    fr.addInterval(new SequenceAnnotationInterval(bestStart, bestStart + MOTIF_LENGTH - 1, SequenceAnnotationInterval.Direction.leftToRight, false, true));
                    newAnnotations.add(fr);
                } else if (bestEnd >= 0) {
                    // Only the end agreed: MOTIF_LENGTH bases ending there, truncated at the
                    // start. Example: end 200 gives 192..200.
                    SequenceAnnotation fr = frAnnotations.get(0).copyWithoutIntervals();
                    fr.setType("FR");
                    fr.addInterval(new SequenceAnnotationInterval(bestEnd - MOTIF_LENGTH + 1, bestEnd, SequenceAnnotationInterval.Direction.leftToRight, true, false));
                    newAnnotations.add(fr);
                }
            }
        }

        // Existing annotations are appended after the new consensus, so the consensus comes first
        // in the list.
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            String type = annotation.getType();
            boolean remove = type.equals("FR");
            // The "segment" test ignores case, so any type ending in "Segment" survives deletion.
            if (deleteCurrentFrAnnotations && !type.toLowerCase().endsWith("segment")) {
                remove = true;
            }
            if (!remove) {
                newAnnotations.add(annotation);
            }
        }

        // Runs over the appended annotations too, so any annotation named FR1..FR4 with an off
        // length can be marked.
        markNonStandardLengths(chainPrefix, species, newAnnotations);

        doc.setAnnotations(newAnnotations);
    }

    /**
     * Marks an end truncated when its motif score is below 0.39, and drops annotations with both
     * ends truncated. Ends already truncated are not scored. A missing score qualifier makes
     * Double.parseDouble throw.
     */
    private List<SequenceAnnotation> adjustTruncation(List<SequenceAnnotation> regionAnnotations) {
        List<SequenceAnnotation> returnMe = new ArrayList<SequenceAnnotation>();

        // Scores are compared with a strict less-than, so exactly 0.39 keeps the end.
        double bestThreshold = 0.39;

        for (SequenceAnnotation annotation : regionAnnotations) {

            SequenceAnnotationInterval interval = annotation.getInterval();
            // The left end is scored with the start or end motif score depending on direction.
            if (!interval.isTruncatedAtMinimumIndex() && leftMotifScore(annotation) < bestThreshold) {
                interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), true, interval.isTruncatedAtMaximumIndex());
            }
            if (!interval.isTruncatedAtMaximumIndex() && rightMotifScore(annotation) < bestThreshold) {
                interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true);
            }
            // An annotation with no known end is left out of the result.
            if (interval.isTruncatedAtMinimumIndex() && interval.isTruncatedAtMaximumIndex()) {
                continue;
            }
            SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
            newAnnotation.addInterval(interval);
            returnMe.add(newAnnotation);
        }

        return returnMe;
    }

    /**
     * True if any annotation has a qualifier named exactly "pseudo", whatever its value.
     */
    private static boolean hasPseudoQualifier(SequenceDocument newSeq) {
        for (SequenceAnnotation annotation : newSeq.getSequenceAnnotations()) {
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equals("pseudo")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For a reversed annotation the lowest index is where it ends, so the end motif score is used.
     */
    private static double leftMotifScore(SequenceAnnotation fr1Annotation) {
        if (fr1Annotation.getInterval().getDirection().isDirectedRight()) {
            return startMotifScore(fr1Annotation);
        } else {
            return endMotifScore(fr1Annotation);
        }
    }

    /**
     * Mirror of leftMotifScore: the right end is the start of a reversed annotation.
     */
    private static double rightMotifScore(SequenceAnnotation fr1Annotation) {
        if (fr1Annotation.getInterval().getDirection().isDirectedRight()) {
            return endMotifScore(fr1Annotation);
        } else {
            return startMotifScore(fr1Annotation);
        }
    }

    private static double startMotifScore(SequenceAnnotation fr1Annotation) {
        return parseMotifScore(fr1Annotation, "Start Motif Score");
    }

    private static double endMotifScore(SequenceAnnotation fr1Annotation) {
        return parseMotifScore(fr1Annotation, "End Motif Score");
    }

    /**
     * The qualifier must hold a number; a missing or non-numeric value throws.
     */
    private static double parseMotifScore(SequenceAnnotation fr1Annotation, String name) {
        return Double.parseDouble(fr1Annotation.getQualifierValue(name));
    }

    /**
     * Replaces each annotation whose length is not exactly standard, and whose ends are both
     * known, with a copy carrying nonStandardLength=true, writing it back at the same list
     * position.
     */
    private static void markNonStandardLengths(String chainPrefix, Species species, List<SequenceAnnotation> newSeq) {
        for (int i = 0; i < newSeq.size(); i++) {
            SequenceAnnotation annotation = newSeq.get(i);
            boolean nonStandardLength = isNonStandardLength(chainPrefix, species, annotation, 0);
            // Partial annotations are never marked, since their length isn't final.
            if (nonStandardLength && !annotation.getInterval().isTruncatedAtMinimumIndex() && !annotation.getInterval().isTruncatedAtMaximumIndex()) {
                annotation = new SequenceAnnotation(annotation);
                annotation.addQualifier("nonStandardLength", "true");
                newSeq.set(i, annotation);
            }
        }
    }

    /**
     * Matches any type containing "igblast" or "mixcr" in any case, so "MIXCR-FR" and "IGBLAST-FR"
     * both qualify.
     */
    private static boolean isChainAnnotation(SequenceAnnotation annotation) {
        return annotation.getType().toLowerCase().contains("igblast")
                || annotation.getType().toLowerCase().contains("mixcr");
    }

    /**
     * For MIXCR and IGBlast annotations whose length is not standard, an interval starting at
     * position 1 gets its start marked truncated, and one ending at the sequence's last base gets
     * its end marked truncated. All other annotations pass through as they are.
     */
    private static List<SequenceAnnotation> adjustMixcrIgBlastEnds(List<SequenceAnnotation> annotations, String chainPrefix, Species species, int sequenceLength) {
        List<SequenceAnnotation> newList = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            if (isChainAnnotation(annotation)) {
                boolean nonStandardLength = isNonStandardLength(chainPrefix, species, annotation, 0);
                if (nonStandardLength) {
                    SequenceAnnotationInterval interval = annotation.getInterval();
                    // Example: MIXCR FR1 1..70 where the standard is 75 becomes 1..70 with the
                    // start marked truncated.
                    if (interval.getMinimumIndex() == 1) {
                        SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
                        newAnnotation.addInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), true, interval.isTruncatedAtMaximumIndex()));
                        annotation = newAnnotation;
                    }
                    // Built from the original interval, so it takes the start flag as the
                    // annotation had it.
                    if (interval.getMaximumIndex() == sequenceLength) {
                        SequenceAnnotation newAnnotation = annotation.copyWithoutIntervals();
                        newAnnotation.addInterval(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), interval.getDirection(), interval.isTruncatedAtMinimumIndex(), true));
                        annotation = newAnnotation;
                    }
                }
            }
            newList.add(annotation);
        }
        return newList;
    }

    /**
     * Stage 1 consensus per region: two annotations with equal intervals are adopted as "FR". Two
     * disagreeing ones give a partial FR for each shared known end. A single annotation of
     * standard length is adopted, and any other count adds nothing. Every existing annotation is
     * then kept, with pseudo values set to "true".
     */
    private void annotateFrWithSpecies(String chainPrefix, DefaultSequenceDocument doc, Species species) {
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();
        List<String> regionNames = Arrays.asList("FR1", "FR2", "FR3", "FR4");
        for (String regionName : regionNames) {
            // All annotation types with the region's name are gathered, so an existing "FR"
            // annotation also counts toward the number of annotations.
            List<SequenceAnnotation> frAnnotations = findRegionAnnotations(doc, regionName, null);
            frAnnotations = adjustMixcrIgBlastEnds(frAnnotations, chainPrefix, species, doc.getSequenceLength());
            // Agreement needs exactly two annotations; three identical ones fall through to the
            // single-annotation rule and add nothing.
            boolean same = frAnnotations.size() == 2 && frAnnotations.get(0).getInterval().equals(frAnnotations.get(1).getInterval());
            if (same) {
                SequenceAnnotation newAnnotation = new SequenceAnnotation(frAnnotations.get(0));
                newAnnotation.setType("FR");
                newAnnotations.add(newAnnotation);

            } else if (frAnnotations.size() == 2) {
                // The two annotations disagree; keep a partial FR for each end they share
                SequenceAnnotationInterval mixcr = frAnnotations.get(0).getInterval();
                // Example: both intervals start at 1 with known starts but end at 75 and 78,
                // giving FR 1..9 truncated at its end.
                SequenceAnnotationInterval igblast = frAnnotations.get(1).getInterval();
                // The start is shared only if both annotations have it and neither marks it
                // truncated.
                if (mixcr.getMinimumIndex() == igblast.getMinimumIndex() && !mixcr.isTruncatedAtMinimumIndex() && !igblast.isTruncatedAtMinimumIndex()) {
                    SequenceAnnotation newInterval = frAnnotations.get(0).copyWithoutIntervals();
                    newInterval.setType("FR");
                    newInterval.addInterval(new SequenceAnnotationInterval(mixcr.getMinimumIndex(), mixcr.getMinimumIndex() + MOTIF_LENGTH - 1, SequenceAnnotationInterval.Direction.leftToRight, false, true));
                    newAnnotations.add(newInterval);
                }
                // Shared known ends give FR (end - 8)..end, truncated at its start.
                if (mixcr.getMaximumIndex() == igblast.getMaximumIndex() && !mixcr.isTruncatedAtMaximumIndex() && !igblast.isTruncatedAtMaximumIndex()) {
                    SequenceAnnotation newInterval = frAnnotations.get(0).copyWithoutIntervals();
                    newInterval.setType("FR");
                    newInterval.addInterval(new SequenceAnnotationInterval(mixcr.getMaximumIndex() - MOTIF_LENGTH + 1, mixcr.getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight, true, false));
                    newAnnotations.add(newInterval);
                }
            } else {

                // Covers zero, one, or three or more annotations; only a lone annotation of
                // standard length is used.
                List<SequenceAnnotation> goodLengthAnnotations = new ArrayList<SequenceAnnotation>();
                for (SequenceAnnotation frAnnotation : frAnnotations) {
                    if (!isNonStandardLength(chainPrefix, species, frAnnotation, 0)) {
                        goodLengthAnnotations.add(frAnnotation);
                    }
                }

                if (goodLengthAnnotations.size() == 1 && frAnnotations.size() == 1) {
                    SequenceAnnotation newAnnotation = new SequenceAnnotation(goodLengthAnnotations.get(0));
                    newAnnotation.setType("FR");
                    newAnnotations.add(newAnnotation);
                }
            }
        }
        // Every existing annotation is kept after the new FR entries, so old FR annotations stay
        // beside the consensus at this stage.
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            SequenceAnnotation newAnnotation = new SequenceAnnotation(annotation);
            for (SequenceAnnotationQualifier qualifier : newAnnotation.getQualifiers()) {
                // Only the first pseudo qualifier is overwritten; its value becomes "true"
                // whatever it was.
                if (qualifier.getName().equals("pseudo")) {
                    newAnnotation.setQualifier("pseudo", "true");
                    break;
                }
            }
            newAnnotations.add(newAnnotation);
        }
        doc.setAnnotations(newAnnotations);
    }

    /**
     * Gathers annotations whose name equals the region ignoring case and whose type is not
     * avoidredExisting; a null type excludes nothing. FR4 annotations from MIXCR and IGBlast are
     * trimmed as described below before being returned.
     */
    private static List<SequenceAnnotation> findRegionAnnotations(DefaultSequenceDocument doc, String regionName, String avoidredExisting) {
        List<SequenceAnnotation> regionAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : doc.getSequenceAnnotations()) {
            // The name match ignores case but the FR4 checks below need "FR4" exactly.
            if (annotation.getName().equalsIgnoreCase(regionName) && !annotation.getType().equals(avoidredExisting)) {
                if (annotation.getName().equals("FR4") && annotation.getType().toLowerCase().contains("mixcr")) {
                    SequenceAnnotationInterval interval = annotation.getInterval();
                    // A MIXCR FR4 is cut from its end to a multiple of three bases. Example:
                    // 100..134 is 35 bases, 35 % 3 = 2, so it becomes 100..132.
                    if (interval.getLength() % 3 != 0) {
                        interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex() - (interval.getLength() % 3));
                        annotation = annotation.copyWithoutIntervals();
                        annotation.addInterval(interval);
                    }
                }

                if (annotation.getName().equals("FR4") && annotation.getType().toLowerCase().contains("igblast")) {
                    SequenceAnnotationInterval interval = annotation.getInterval();
                    // An IGBlast FR4 ending within three bases of the sequence end and 34 to 39
                    // bases long is cut to 33 from its start. Example: 100..137 in a 140-base
                    // sequence becomes 100..132.
                    if (interval.getMaximumIndex() >= doc.getSequenceLength() - 3 && interval.getLength() > 33 && interval.getLength() <= 39) {
                        interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMinimumIndex() + 33 - 1);
                        annotation = annotation.copyWithoutIntervals();
                        annotation.addInterval(interval);
                    }
                }

                regionAnnotations.add(annotation);
            }
        }
        return regionAnnotations;
    }

    /**
     * True when a single-interval FR1..FR4 annotation's length differs from the chain's standard
     * by more than mismatch. Null or unknown chains, several intervals and other names all return
     * false, so they are treated as standard. Example: a kappa FR1 of 77 bases is standard with
     * mismatch 1 but not with mismatch 0.
     */
    private static boolean isNonStandardLength(String chainPrefix, Species species, SequenceAnnotation frAnnotation, int mismatch) {
        if (chainPrefix == null) {
            return false;
        }

        final int FR1_HEAVY = 75;
        final int FR1_KAPPA = 78;
        final int FR1_LAMBDA = 75;
        final int FR2_HEAVY = 51;
        final int FR2_KAPPA = 51;
        final int FR2_LAMBDA = 51;
        final int FR3_HEAVY = 114;
        final int FR3_KAPPA = 108;
        final int FR3_LAMBDA = 108;
        final int FR4_HEAVY = 33;
        final int FR4_KAPPA = 30;
        final int FR4_LAMBDA = 30;

        // Chain is read from the prefix, ignoring case; the lambda values are used when only IGL
        // matches.
        boolean isHeavy = chainPrefix.toUpperCase().startsWith("IGH");
        boolean isKappa = chainPrefix.toUpperCase().startsWith("IGK");
        boolean isLambda = chainPrefix.toUpperCase().startsWith("IGL");
        if (!isHeavy && !isKappa && !isLambda) {
            return false;
        }
        // Multi-interval annotations are never judged, since they have no single length.
        if (frAnnotation.getNumberOfIntervals() != 1) {
            return false;
        }
        int length = frAnnotation.getInterval().getLength();

        int standard = -1;
        int alternative = -1;

        // The region comes from the annotation's name, not its type.
        String annotationType = frAnnotation.getName().toUpperCase();
        if (annotationType.equals("FR1")) {
            standard = isHeavy ? FR1_HEAVY : isKappa ? FR1_KAPPA : FR1_LAMBDA;
        } else if (annotationType.equals("FR2")) {
            standard = isHeavy ? FR2_HEAVY : isKappa ? FR2_KAPPA : FR2_LAMBDA;
        } else if (annotationType.equals("FR3")) {
            // With an unset alternative of -1, any positive length is at least 2 away from it, so
            // the mismatches used here (0 or 1) never match it.
            if (species.equals(Species.HUMAN) && isLambda) {
                // human lambda FR3 is also accepted at this alternative length
                alternative = 114;
            }
            standard = isHeavy ? FR3_HEAVY : isKappa ? FR3_KAPPA : FR3_LAMBDA;
        } else if (annotationType.equals("FR4")) {
            standard = isHeavy ? FR4_HEAVY : isKappa ? FR4_KAPPA : FR4_LAMBDA;
        } else {
            return false;
        }

        // Human lambda FR3 of 114 bases passes here as well as the standard 108.
        if (Math.abs(length - alternative) <= mismatch) {
            return false;
        }
        if (Math.abs(length - standard) <= mismatch) {
            return false;
        }
        return true;
    }

    /**
     * Copies the region's bases out of a fully and validly annotated "FR" consensus into a new
     * sequence annotated over its whole length, filed under "<chain>-<region>". Sequences lacking
     * such a region are filed whole in the not-fully-annotated map under the same key.
     */
    private void collectFrSequence(Map<String, List<SequenceDocument>> fullyAnnotatedByGeneMap,
                                   SequenceDocument sequence, String genomePrefix, String geneAlias, Map<String, List<SequenceDocument>> notFullyAnnotatedByGeneMap) {
        List<String> candidateTypes = Arrays.asList("FR"); // annotation category
        String frString = null;
        for (String type : candidateTypes) {
            frString = getAnnotationSubsequence(sequence, geneAlias, type);
            if (frString != null) {
                break;
            }
        }
        // Null means no single, untruncated, in-range FR annotation of that name was found.
        if (frString != null) {
            DefaultNucleotideSequence newSeq = new DefaultNucleotideSequence(sequence.getName(), frString);
            newSeq.addSequenceAnnotation(new SequenceAnnotation(geneAlias, "FR", new SequenceAnnotationInterval[] {
                    new SequenceAnnotationInterval(1, frString.length())
            }));
            // The map is filled in key insertion order, which is the order the BLAST step visits
            // regions.
            List<SequenceDocument> seqs = fullyAnnotatedByGeneMap.computeIfAbsent(genomePrefix + "-" + geneAlias, k -> new ArrayList<SequenceDocument>());
            seqs.add(newSeq);
        } else {
            List<SequenceDocument> seqs = notFullyAnnotatedByGeneMap.computeIfAbsent(genomePrefix + "-" + geneAlias, k -> new ArrayList<SequenceDocument>());
            seqs.add(sequence);
        }
    }

    /**
     * Copies an FR region from a database sequence onto newSeq through a BLAST alignment, only if
     * the translated regions have equal length and few enough differences. The transferred
     * annotation records its source name and "d of n" differences.
     */
    private static void transferAnnotation(SequenceDocument annotatedSeq, DefaultSequenceDocument newSeq, GeneiousBlast.AlignmentResult annotatedAlignment, String regionName) {
        // findAnnotation returns null for absent, truncated or out-of-range regions; this method
        // doesn't handle that case and throws.
        SequenceAnnotation frRegion = findAnnotation(annotatedSeq, regionName, "FR");
        if (frRegion == null) {
            throw new NullPointerException();
        }
        // newSeq's length is passed as the database length and the annotated sequence's as the
        // query length.
        SequenceAnnotation newAnnotation = mapAnnotationToAlignment(frRegion, annotatedAlignment, newSeq.getSequenceLength(), annotatedSeq.getSequenceLength());

        String annotationSequence = getAnnotationSequence(annotatedSeq, frRegion);
        String newSequence = getAnnotationSequence(newSeq, newAnnotation);
        // Either translation may be null, and then the transfer is skipped and logged.
        if (annotationSequence != null && newSequence != null && isSimilarSequence(annotationSequence, newSequence)) {
            int differences = countDifferences(annotationSequence, newSequence);
            String diffString = differences + " of " + newSequence.length();
            newAnnotation.addQualifier("Transferred from", annotatedSeq.getName());
            newAnnotation.addQualifier("Transferred Amino Acid Differences", diffString);
            newSeq.addSequenceAnnotation(newAnnotation);
            GeneralUtilities.println("transfer of " + regionName + " for " + annotatedSeq.getName() + " diff=" + diffString + " to =" + newSeq.getName());
        } else {
            GeneralUtilities.println("**** no transfer of " + regionName + " for " + annotatedSeq.getName() + " db=" + annotationSequence + " q=" + newSequence + " interval=" + newAnnotation.getInterval() + " length=" + newSeq.getSequenceLength() + " result=" + annotatedAlignment);
        }
    }

    /**
     * Similar means same length, fewer than length/3 differences, and fewer than two differences
     * in each of the first and last five characters (or the whole string if shorter). Example:
     * length 20 allows up to 5 differences; below length 3 the limit is 0, so nothing is ever
     * similar.
     */
    private static boolean isSimilarSequence(String dbAminoAcids, String querySequence) {
        int length = dbAminoAcids.length();
        if (length != querySequence.length()) {
            return false;
        }
        // Integer division sets the limit, so length 9 allows at most 2 differences.
        if (countDifferences(dbAminoAcids, querySequence) >= length / 3) {
            return false;
        }

        // The start and end windows overlap when the length is under 10.
        int subLength = Math.min(length, 5);
        if (countDifferences(dbAminoAcids.substring(0, subLength), querySequence.substring(0, subLength)) >= 2) {
            return false;
        }
        if (countDifferences(dbAminoAcids.substring(length - subLength, length), querySequence.substring(length - subLength, length)) >= 2) {
            return false;
        }
        return true;
    }

    /**
     * Counts positions where characters differ; -1 marks unequal lengths, and callers check length
     * first.
     */
    private static int countDifferences(String dbAminoAcids, String querySequence) {
        int differences = 0;
        if (dbAminoAcids.length() != querySequence.length()) {
            return -1;
        }
        for (int i = 0; i < dbAminoAcids.length(); i++) {
            if (dbAminoAcids.charAt(i) != querySequence.charAt(i)) {
                differences++;
            }
        }
        return differences;
    }

    /**
     * The 1-based inclusive interval is passed as a 0-based start with the inclusive maximum as
     * end.
     */
    private static String getAnnotationSequence(SequenceDocument frAnnotatedSequence, SequenceAnnotation frAnnotated) {
        return NextgenBiologicsAnnotator.translate(frAnnotatedSequence.getCharSequence(), frAnnotated.getInterval().getMinimumIndex() - 1, frAnnotated.getInterval().getMaximumIndex(), null);
    }

    /**
     * Maps the annotation's 1-based ends into the other sequence's coordinates: the start moves to
     * the next residue and the end to the previous one when they fall on gaps.
     */
    private static SequenceAnnotation mapAnnotationToAlignment(SequenceAnnotation annotation, GeneiousBlast.AlignmentResult result, final int dbSequenceLength, final int queryLength) {
        // We need to be careful mapping to the new sequence. The sequences do NOT have to align 100%
        // So if the database FR/CDR region abuts into a gap in the query sequence we need
        // to shorten the mapped region in the query to avoid including these as part of the annotation
        SequenceAnnotationInterval interval = annotation.getInterval();

        // Converted to 0-based for mapIndex and back to 1-based afterwards.
        int newFirst = mapIndex(interval.getMinimumIndex() - 1, result, dbSequenceLength, queryLength, true) + 1;
        int newLast = mapIndex(interval.getMaximumIndex() - 1, result, dbSequenceLength, queryLength, false) + 1;

        SequenceAnnotation annotationCopy = annotation.copyWithoutIntervals();
        annotationCopy.addInterval(newFirst, newLast);

        return annotationCopy;
    }

    /**
     * Converts a 0-based index in the hit sequence to the query sequence. Without gaps it is a
     * fixed offset; with gaps it goes through the aligned rows' gap positions, moving forward for
     * a first index and backward for a last index.
     */
    private static int mapIndex(int oldIndex, GeneiousBlast.AlignmentResult oldResult, int dbSequenceLength, int queryLength, boolean first) {

        // Example of the fixed offset: queryStart 5, hitStart 2 and index 10 give 13.
        if (oldResult.getGapCount(false) == 0) {
            return (oldResult.queryStart - oldResult.hitStart) + oldIndex;
        }

        // Only the lengths of these repeated-base strings matter; the aligned rows built from them
        // show where gaps fall.
        String g = CharSequenceUtilities.repeatedCharSequence("A", dbSequenceLength).toString();
        String l = CharSequenceUtilities.repeatedCharSequence("A", queryLength).toString();

        SequenceCharSequence gn = oldResult.getAlignedSequence(g, l, false, false, false);
        SequenceCharSequence ln = oldResult.getAlignedSequence(g, l, true, false, false);

        // Finds the column of the hit residue, then the query residue at or nearest that column.
        int gappedIndex = new SequenceGapInformation(gn).getGappedIndex(oldIndex);
        int mapped;
        // Moving inward on gaps keeps the mapped annotation from starting or ending on a gap.
        if (first) {
            mapped = SequenceGapInformation.getUngappedIndexOfThisOrNextResidue(ln, gappedIndex);
        } else {
            mapped = SequenceGapInformation.getUngappedIndexOfThisOrPreviousResidue(ln, gappedIndex);
        }
        return mapped;
    }

    /**
     * The fourth character must be an uppercase 'V', as in "IGHV"; getChainGeneName always
     * supplies uppercase.
     */
    private static boolean isVPrefix(String chainPrefix) {
        return chainPrefix != null && chainPrefix.length() >= 4 && chainPrefix.charAt(3) == 'V';
    }

    /**
     * Same check with 'J', as in "IGKJ"; a prefix cannot be both V and J.
     */
    private static boolean isJPrefix(String chainPrefix) {
        return chainPrefix != null && chainPrefix.length() >= 4 && chainPrefix.charAt(3) == 'J';
    }

    /**
     * The gene name is longer than three characters, so the four-character substring is always in
     * range. Example: "IGHV1" gives "IGHV".
     */
    private static String getChainPrefix(SequenceDocument seq) {
        String name = getChainGeneName(seq);
        return name == null ? null : name.substring(0, 4);
    }

    /**
     * Returns the first uppercased "gene" qualifier, from sequence or track annotations, that
     * starts with IGK, IGL or IGH and has more than three characters; null if none.
     */
    private static String getChainGeneName(SequenceDocument seq) {
        for (SequenceAnnotation ann : SequenceUtilities.getSequenceAndTrackAnnotations(seq)) {
            String gene = ann.getQualifierValue("gene").toUpperCase();
            if (gene.length() > 3 && (gene.startsWith("IGK") || gene.startsWith("IGL") || gene.startsWith("IGH"))) {
                return gene;
            }
        }
        return null;
    }

    /**
     * Returns the first annotation of the given type (ignoring case) and exact name that has one
     * interval with both ends known and inside 1..length, or null.
     */
    private static SequenceAnnotation findAnnotation(SequenceDocument document, String annotationName, String annotationType) {
        for (SequenceAnnotation ann : SequenceUtilities.getSequenceAndTrackAnnotations(document)) {
            if (ann.getType().equalsIgnoreCase(annotationType) && ann.getName().equals(annotationName)) {
                if (ann.getNumberOfIntervals() == 1) {
                    SequenceAnnotationInterval interval = ann.getInterval();
                    if (interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex()) {
                        continue;
                    }
                    if (interval.getMinimumIndex() < 1 || interval.getMaximumIndex() > document.getSequenceLength()) {
                        continue;
                    }
                    return ann;
                }
            }
        }
        return null;
    }

    /**
     * Returns the annotated bases as a string, or null when findAnnotation finds no valid
     * annotation.
     */
    private static String getAnnotationSubsequence(SequenceDocument seq, String annotationName, String annotationType) {
        final SequenceAnnotation annotation = findAnnotation(seq, annotationName, annotationType);
        if (annotation != null) {
            // The 1-based inclusive interval becomes a 0-based start with an exclusive end, so
            // 5..10 gives characters 4 up to, but not including, 10.
            return seq.getSequenceString().substring(annotation.getInterval().getMinimumIndex() - 1, annotation.getInterval().getMaximumIndex());
        }
        return null;
    }
}
