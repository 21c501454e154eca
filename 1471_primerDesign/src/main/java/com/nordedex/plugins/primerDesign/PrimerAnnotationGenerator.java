/*
 * Designs or tests PCR primers and hybridisation probes on nucleotide sequences or alignments by
 * running a primer3 executable bundled beside this class, and turns its output into primer_bind
 * annotations. generateAnnotations chooses the path: an alignment goes through a 100% consensus
 * with its gaps excluded, a test of all pairs goes through testAllCombinations, and anything else
 * goes straight to designPrimers. designPrimers first asks searchSequences where any user-supplied
 * oligos match. It then runs primer3 once per distinct oligo combination, filters the results by
 * degeneracy, names and groups the annotations, and reports rejected sequences in dialogs. The
 * single Primer3Options object is mutated throughout (PRIMER_TASK, PRIMER_NUM_RETURN, oligo
 * inputs, MAXIMUM_DEGENERACY), so callers see those changes afterwards. Results are returned as
 * one annotation list per input sequence, shifted back by offsetAnnotations.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Wrapper around primer3 executable.
 * Generates annotations on sequences based on input data
 */
public abstract class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {

    /**
     * Stored by the constructor for subclasses; getActionOptions below does not return it.
     */
    protected GeneiousActionOptions actionOptions;

    public PrimerAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return null;
    }

    public String getHelp() {
        return null;
    }

    /**
     * Accepts any selection of one or more nucleotide sequence documents; alignments are detected
     * later in generateAnnotations and getOptions.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(
                        NucleotideSequenceDocument.class,1,Integer.MAX_VALUE
                )
        };
    }

    /**
     * Returns a list parallel to sequences, with one annotation list per sequence, empty for
     * excluded or rejected ones. Every abort path returns emptyList, which has the same length.
     * Aborts include cancellation, a killed primer3 run, a declined dialog, or rejection of every
     * sequence. When everything is rejected while designing, the method instead calls itself again
     * with halved degeneracy. options is modified in place and stays modified after return.
     */
    List<List<SequenceAnnotation>> designPrimers(final Primer3Options options, ProgressListener progressListener,
                                                 List<SequenceDocumentWrapper> sequences, List<SequenceDocumentWrapper> excluded)
            throws DocumentOperationException {
        boolean doProbe = options.doProbe();
        boolean doLeft = options.doLeft();
        boolean doRight = options.doRight();
        // Maps the three enabled oligo kinds to a primer3 task name; with none enabled PRIMER_TASK
        // is left as it was.
        if (doLeft && doRight) {
            if (doProbe) {
                options.setValue("PRIMER_TASK", "pick_pcr_primers_and_hyb_probe");
            } else {
                options.setValue("PRIMER_TASK", "pick_pcr_primers");
            }
        } else if (doLeft){
            options.setValue("PRIMER_TASK", "pick_left_only");
        } else if (doRight) {
            options.setValue("PRIMER_TASK", "pick_right_only");
        } else if (doProbe) {
            options.setValue("PRIMER_TASK", "pick_hyb_probe_only");
        }
        // emptyList is built up front so that any early return still yields one (empty) entry per
        // sequence, matching annotationsList's shape.
        List<List<SequenceAnnotation>> annotationsList = new ArrayList<>();
        List<List<SequenceAnnotation>> emptyList = new ArrayList<>();
        for (int i = 0; i < sequences.size(); i++) {
            annotationsList.add(new ArrayList<SequenceAnnotation>());
            emptyList.add(new ArrayList<SequenceAnnotation>());
        }

        // Works on copies so the caller's excluded and sequences lists are not changed by the
        // removeAll/addAll calls below; input is sequences minus the excluded ones.
        List<SequenceDocumentWrapper> exclude = new ArrayList<>();
        exclude.addAll(excluded);
        List<SequenceDocumentWrapper> input = new ArrayList<>(sequences);
        input.removeAll(exclude);

        // Captured before the bump below, so trimming (numToRemove) and the degeneracy retry both
        // use the count the user asked for.
        final int numReturn = (Integer)options.getValue("PRIMER_NUM_RETURN");

        // Example: numReturn 5 makes primer3 return up to 155 candidates; the surplus is cut back
        // to 5 after degeneracy filtering. In testing mode no filtering happens, so no bump is
        // made.
        if (!options.isTesting()) {
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    // Ask for 150 more primers because some may be rejected due to degeneracy
                    options.setValue("PRIMER_NUM_RETURN", (Integer) options.getValue("PRIMER_NUM_RETURN") + 150);
                }
            });
        }

        Primer3Options res = null;
        // Keyed by sequence name, so two sequences with the same name count as one rejection; only
        // the keys are read later.
        Map<String, Primer3Options> rejectedSequences = new HashMap<>();

        // When testing all primers, testAllCombinations owns the progress listener and message, so
        // these updates are skipped.
        if (!options.isTestingAllPrimers()) {
            progressListener.setMessage("Checking input sequences");
            progressListener.setIndeterminateProgress();
        }
        // searchSequences returns null on cancellation; the isCanceled check below returns before
        // that null is used.
        PrimerSearchResults searchResults = searchSequences(input, options, progressListener);
        if (progressListener.isCanceled()) {
            return emptyList;
        }
        // getMatching holds sequences where a supplied oligo was not found; they are moved into
        // exclude (removeAll first so none is listed twice) and dropped from input, leaving only
        // sequences that produced oligo combinations.
        List<SequenceDocumentWrapper> precomputedSequences = searchResults.getMatching();
        exclude.removeAll(precomputedSequences);
        exclude.addAll(precomputedSequences);
        input.removeAll(exclude);
        // Key is [left, right, probe] oligo text, with "" for a side not supplied; value is the
        // distinct full-sequence strings with those oligos written in, which are sent together in
        // one primer3 run.
        HashMap<ArrayList<String>,ArrayList<String>> groupedInput = searchResults.getPrimerMap();

        // Lowest penalty accepted so far per sequence, starting at Double.MAX_VALUE; a sequence
        // reached by several groups keeps only the annotations from its best-scoring record.
        HashMap<SequenceDocumentWrapper,Double> bestValues = new HashMap<>();
        for (SequenceDocumentWrapper s : input) {
            bestValues.put(s, Double.MAX_VALUE);
        }

        // Sequence name to newline-joined rejection reasons, shown under Details in the result
        // dialogs.
        HashMap<String, String> explains = new HashMap<>();

        if (!options.isTestingAllPrimers()) {
            progressListener.setMessage((options.isTesting() ? "Testing" : "Designing")+ " primers");
        }
        // Progress layout: 0.3 once searching is done, 0.3 to 0.9 shared equally between groups,
        // then 1 at the end.
        int size = groupedInput.size();
        double progressCount = 0;
        if (!options.isTestingAllPrimers()) {
            progressListener.setProgress(0.3);
        }

        // One primer3 run per oligo combination; HashMap iteration order decides which group runs
        // first, which matters when penalties tie.
        for (ArrayList<String> primerPairs : groupedInput.keySet()) {
            progressCount++;
            ArrayList<String> seqs = groupedInput.get(primerPairs);
            // Index 0 is the left oligo, 1 the right, 2 the probe, as built in searchSequences;
            // only sides that are enabled get their input set.
            if (doLeft) {
                options.setValue("PRIMER_LEFT_INPUT", primerPairs.get(0));
            }
            if (doRight) {
                options.setValue("PRIMER_RIGHT_INPUT", primerPairs.get(1));
            }
            if (doProbe) {
                options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", primerPairs.get(2));
            }
            // A null result means the execution was killed, which is treated as a cancellation.
            String result = runPrimer3(seqs.toArray(new String[seqs.size()]),options,progressListener);
            if (result == null) {
                return emptyList;
            }
            // The full sequences list is passed, not just this group; the assert expects one
            // parsed record per sequence string sent.
            Primer3Options[] options2 = parsePrimerResults(result, options,sequences);
            assert options2.length == seqs.size() : "aoooooga";
            double count2 = 0;
            double size2 = options2.length;
            for (Primer3Options o : options2) {
                // Maps the record back to every wrapper that produced an identical spliced string,
                // so duplicate sequences share one primer3 result. This relies on the record's
                // SEQUENCE value equalling the string that was sent.
                List<SequenceDocumentWrapper> sharedPrimers = searchResults.findSequencesWith(o.getValueAsString("SEQUENCE"));
                for (SequenceDocumentWrapper s : sharedPrimers) {
                    if (!options.isTestingAllPrimers()) {
                        // jebl's setProgress returns true once cancelled. Example: 4 groups,
                        // second group, second of 2 records gives (1/4)*0.6 + 0.3 + (1/2)*0.6/4 =
                        // 0.525.
                        if (progressListener.setProgress(((progressCount - 1)/size)*0.6+0.3+((count2/size2)*0.6/size))) {
                            return emptyList;
                        }
                    }
                    String sequenceName = s.getName();
                    // Warnings in ignoredWarnings, or blank ones, are not reported. The first
                    // reported warning for a name stores its full explain text, and later ones are
                    // appended only if the stored text does not already contain them.
                    if (o.getValueAsString("PRIMER_WARNING").length() > 0) {
                        String key = o.getValueAsString("PRIMER_WARNING");
                        if (!ignoredWarnings.contains(key) && key != null && !key.equals("") && !key.matches("\\s+") && !key.equals("null")) {
                            if (explains.get(sequenceName) == null) {
                                explains.put(sequenceName, o.getExplainInfo(sequenceName, doLeft, doRight, doProbe));
                            } else if (!explains.get(sequenceName).contains(key)) {
                                explains.put(sequenceName, explains.get(sequenceName) + "\n" + o.getValueAsString(key));
                            }
                        }
                    }

                    // primer3 errors are collected the same way, deduplicated by substring
                    // containment and separated by newlines.
                    if (o.getValueAsString("PRIMER_ERROR").length() > 0) {
                        String key = o.getValueAsString("PRIMER_ERROR");
                        if (explains.get(sequenceName) == null) {
                            explains.put(sequenceName, key);
                        } else if (!explains.get(sequenceName).contains(key)) {
                            explains.put(sequenceName, explains.get(sequenceName) + "\n" + key);
                        }
                    }
                    // Picks which penalty ranks the record. Both sides on gives
                    // PRIMER_PAIR_PENALTY, left only gives PRIMER_LEFT_PENALTY, right only gives
                    // PRIMER_RIGHT_PENALTY, and neither gives PRIMER_INTERNAL_OLIGO_PENALTY.
                    String key = pairPenaltyOption;
                    if (!(Boolean) options.getValue("DO_LEFT_PRIMER") && !(Boolean) options.getValue("DO_RIGHT_PRIMER")) {
                        key = key.replaceAll("PAIR","INTERNAL_OLIGO");
                    } else if (!(Boolean) options.getValue("DO_LEFT_PRIMER")) {
                        key = key.replaceAll("PAIR","RIGHT");
                    } else if (!(Boolean) options.getValue("DO_RIGHT_PRIMER")) {
                        key = key.replaceAll("PAIR","LEFT");
                    }
                    double value;
                    // A missing penalty counts as Double.MAX_VALUE, which still equals the
                    // starting value and so passes the test below.
                    if (o.getValueAsString(key).equals("")) {
                        value = Double.MAX_VALUE;
                    } else {
                        value = Double.parseDouble(o.getValueAsString(key));
                    }
                    // Strictly worse records are skipped; an equal penalty passes, and its
                    // annotations later replace the earlier ones through annotationsList.set.
                    if (value > bestValues.get(s)) continue;
                    bestValues.put(s, value);

                    List<SequenceAnnotation> primerAnnotations = new ArrayList<>();
                    List<SequenceAnnotation> leftPrimers = new ArrayList<>();
                    List<SequenceAnnotation> rightPrimers = new ArrayList<>();
                    List<SequenceAnnotation> probes = new ArrayList<>();
                    // Links each created annotation back to the PrimerAnnotation it came from, so
                    // side, qualifiers and removal renaming can be looked up from the
                    // SequenceAnnotation.
                    Map<SequenceAnnotation, PrimerAnnotation> primerMap = new HashMap<>();
                    // max ends as the length of the longest side list, i.e. the number of
                    // candidate sets primer3 returned; index i refers to the i-th candidate of
                    // every side.
                    int max = 0;
                    if (doLeft) {
                        for (PrimerAnnotation primerAnnotation : o.getOligos("_LEFT", options)) {
                            SequenceAnnotation sequenceAnnotation = primerAnnotation.createAnnotation();
                            leftPrimers.add(sequenceAnnotation);
                            primerMap.put(sequenceAnnotation, primerAnnotation);
                        }
                        max = Math.max(max, leftPrimers.size());
                    }
                    if (doRight) {
                        for (PrimerAnnotation primerAnnotation : o.getOligos("_RIGHT", options)) {
                            SequenceAnnotation sequenceAnnotation = primerAnnotation.createAnnotation();
                            rightPrimers.add(sequenceAnnotation);
                            primerMap.put(sequenceAnnotation, primerAnnotation);
                        }
                        max = Math.max(max, rightPrimers.size());
                    }
                    if (doProbe) {
                        for (PrimerAnnotation primerAnnotation : o.getOligos("_INTERNAL_OLIGO",options)) {
                            SequenceAnnotation sequenceAnnotation = primerAnnotation.createAnnotation();
                            probes.add(sequenceAnnotation);
                            primerMap.put(sequenceAnnotation, primerAnnotation);
                        }
                        max = Math.max(max, probes.size());
                    }

                    // Only applied while designing. A candidate index is dropped if any requested
                    // side's i-th oligo exceeds the degeneracy limit; more indices are then
                    // dropped from the end until max - numReturn are gone. Example: max 155,
                    // numReturn 5, indices 0, 1 and 7 too degenerate gives numToRemove 150, so 147
                    // more are taken from 154 downward, leaving 5.
                    List<Integer> toRemove = new ArrayList<>();
                    if (!options.isTesting()) {
                        for (int i = 0; i < max; i++) {
                            boolean leftInWithinDegeneracy = leftPrimers.isEmpty() || isWithinDegeneracy(o.getOptionValue("_LEFT", "PRIMER&#_SEQUENCE", i), s, options);
                            boolean rightInWithinDegeneracy = rightPrimers.isEmpty() || isWithinDegeneracy(o.getOptionValue("_RIGHT", "PRIMER&#_SEQUENCE", i), s, options);
                            boolean probeInWithinDegeneracy = probes.isEmpty() || isWithinDegeneracy(o.getOptionValue("_INTERNAL_OLIGO", "PRIMER&#_SEQUENCE", i), s, options);
                            if (!leftInWithinDegeneracy || !rightInWithinDegeneracy || !probeInWithinDegeneracy) {
                                toRemove.add(i);
                            }
                        }
                        int numToRemove = max - numReturn;
                        for (int i = max - 1; toRemove.size() < numToRemove && i >= 0; i-- ) {
                            if (!toRemove.contains(i)) {
                                toRemove.add(i);
                            }
                        }
                        // Sorted ascending because removeOligos walks the list backwards, so
                        // removing a higher index never shifts a lower one still to be removed.
                        Collections.sort(toRemove);
                        removeOligos(leftPrimers, primerMap, toRemove);
                        removeOligos(rightPrimers, primerMap, toRemove);
                        removeOligos(probes, primerMap, toRemove);

                        // toRemove holds distinct indices below max, so max cannot go negative
                        // here.
                        max = max - toRemove.size();
                    }
                    // Combined in a fixed order, left then right then probes; the index lookups
                    // below search each side list separately.
                    primerAnnotations.addAll(leftPrimers);
                    primerAnnotations.addAll(rightPrimers);
                    primerAnnotations.addAll(probes);

                    // Copies PrimerAnnotation qualifiers onto each annotation and names it. The
                    // name comes from its source oligo document via describeMatch where possible;
                    // otherwise it is the plain side name when one result was requested, or a
                    // numbered name using the annotation's position in its side list.
                    for (int i = 0; i < primerAnnotations.size(); i++) {
                        SequenceAnnotation ann = primerAnnotations.get(i);
                        PrimerAnnotation primerAnnotation = primerMap.get(ann);
                        primerAnnotation.addQualifiers(ann);
                        String side = primerAnnotation.getSide();
                        String defaultName;
                        int index;
                        if (side.equals("_INTERNAL_OLIGO")) {
                            index = probes.indexOf(ann);
                            defaultName = describeMatch(ann, options.getProbeDoc(), options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT"));
                        } else if (side.equals("_LEFT")) {
                            index = leftPrimers.indexOf(ann);
                            defaultName = describeMatch(ann, options.getForwardPrimerDoc(), options.getValueAsString("PRIMER_LEFT_INPUT"));
                        } else {
                            index = rightPrimers.indexOf(ann);
                            defaultName = describeMatch(ann, options.getReversePrimerDoc(), options.getValueAsString("PRIMER_RIGHT_INPUT"));
                        }
                        if (defaultName == null) {
                            defaultName = numReturn == 1 ? PrimerAnnotation.describeSide(side) : PrimerAnnotation.describePrimer(index, side);
                        }
                        ann.setName(defaultName);
                        if (!options.isTestingAllPrimers()) {
                            // Adds a per-annotation fraction within this sequence's share of the
                            // group's progress, again returning emptyList if cancelled.
                            if (progressListener.setProgress(((progressCount - 1)/size)*0.6+0.3+((count2/size2)*0.6/size)+((double) (i+1) / primerAnnotations.size())*0.6/size/size2)) {
                                return emptyList;
                            }
                        }
                    }
                    count2++;
                    // Three outcomes follow. If primers were requested but neither side has any,
                    // the sequence gets an explanation and no annotations. If a probe was
                    // requested but none survived, the same happens. Otherwise the annotations are
                    // stored. An empty explanation skips straight to the next sequence.
                    if (((doLeft || doRight) && leftPrimers.isEmpty() && rightPrimers.isEmpty())) {
                        String temp = o.getExplainInfo(sequenceName, doLeft, doRight, doProbe);
                        if (temp == null || temp.equals("")) {
                            continue;
                        }
                        if (explains.get(sequenceName) == null) {
                            explains.put(sequenceName, temp);
                        } else if (!explains.get(sequenceName).contains(temp)) {
                            explains.put(sequenceName, explains.get(sequenceName) + "\n" + temp);
                        }
                    } else if (doProbe && probes.isEmpty()) {
                        String temp = o.getExplainInfo(sequenceName, doLeft, doRight, doProbe);
                        if (temp == null || temp.equals("")) {
                            continue;
                        }
                        if (explains.get(sequenceName) == null) {
                            explains.put(sequenceName, o.getExplainInfo(sequenceName, doLeft, doRight, doProbe));
                        } else if (!explains.get(sequenceName).contains(temp)) {
                            explains.put(sequenceName, explains.get(sequenceName) + "; " + o.getExplainInfo(sequenceName, doLeft, doRight, doProbe));
                        }
                    } else {
                        // Group numbering continues after the highest "PrimerPlugin Group" number
                        // on the document and in annotations already collected. The i-th left,
                        // right and probe share one number. Example: existing groups 0 and 3 give
                        // start 4, and three candidate sets become groups 4, 5 and 6.
                        int annIndex = sequences.indexOf(s);
                        List<SequenceAnnotation> existing = annotationsList.get(annIndex);
                        int start = nextAnnotationGroup(sequences.get(annIndex).getSequenceAnnotations(), existing);
                        for (int i = 0; i < max; i++) {
                            if (doLeft && i < leftPrimers.size()) {
                                leftPrimers.get(i).addQualifier("annotation group", "PrimerPlugin Group" + start);
                            }
                            if (doRight && i < rightPrimers.size()) {
                                rightPrimers.get(i).addQualifier("annotation group", "PrimerPlugin Group" + start);
                            }
                            if (doProbe && i < probes.size()) {
                                probes.get(i).addQualifier("annotation group", "PrimerPlugin Group" + start);
                            }
                            if (doLeft || doRight || doProbe) {
                                start++;
                            }
                        }
                        // Replaces rather than appends, so a later record with a better or equal
                        // penalty overwrites this sequence's annotations.
                        annotationsList.set(annIndex, primerAnnotations);
                    }
                }
            }
            if (!options.isTestingAllPrimers()) {
                // After each group, progress is 0.3 + 0.6 × groups done / groups; a true return
                // means cancelled.
                if (progressListener.setProgress(((progressCount/size)*0.6) + 0.3)) {
                    return emptyList;
                }
            }
        }
        // Sequences that passed the oligo search but ended with no annotations count as rejected.
        for (SequenceDocumentWrapper ann : input) {
            if (annotationsList.get(sequences.indexOf(ann)).size() == 0) {
                rejectedSequences.put(ann.getName(), new Primer3Options(options.getPreferenceClass(),sequences));
            }
        }
        boolean tooSmall = false;
        for (SequenceDocumentWrapper d : new SequenceDocumentWrapper[]{options.getForwardPrimerDoc(), options.getReversePrimerDoc(), options.getProbeDoc()}) {
            if (!tooSmall && d != null && d.getSequenceLength() <= 150) {
                boolean annots = false;
                for (SequenceAnnotation ann : d.getSequenceAnnotations()) {
                    if (isPrimerBinding(ann)) {
                        annots = true;
                    }
                }
                tooSmall = !annots;
            }
        }

        if (!options.isTestingAllPrimers()) {
            progressListener.setProgress(1);
        }
        if (progressListener.isCanceled()) {
            return emptyList;
        }
        // Sequences whose supplied oligos were not found are rejected with the same reason text.
        // That text overwrites any earlier explanation for the name, and the side flags come from
        // the search results.
        List<SequenceDocumentWrapper> matchingInput = searchResults.getMatching();
        for (SequenceDocumentWrapper seq : matchingInput) {
            Primer3Options result = new Primer3Options(options.getPreferenceClass(), sequences);
            String expText = "Doesn't exist in sequence";
            if (searchResults.hasForwardMatch(seq)) {
                result.addStringOption("PRIMER&_EXPLAIN".replaceAll("&", "_LEFT"), "", expText).restoreDefault();
            }
            if (searchResults.hasReverseMatch(seq)) {
                result.addStringOption("PRIMER&_EXPLAIN".replaceAll("&", "_RIGHT"), "", expText).restoreDefault();
            }
            if (searchResults.hasProbeMatch(seq)) {
                result.addStringOption("PRIMER&_EXPLAIN".replaceAll("&", "_INTERNAL_OLIGO"), "", expText).restoreDefault();
            }
            rejectedSequences.put(seq.getName(), result);
            explains.put(seq.getName(), expText);
        }

        // Excluded sequences are not counted: the total is the sequences that failed the oligo
        // search plus those that reached primer3.
        int numRejected = rejectedSequences.size();
        int totalSequences = searchResults.getCount() + input.size();
        boolean hasMultipleInputs = input.size() > 1;
        // Examples: probe only gives "DNA probe" and "this DNA probe"; both sides give "primers"
        // and "these primers"; both plus probe give "primers and DNA probe"; one side gives
        // "primer". The article is chosen by whether the text contains an 's'.
        String primerText = (!doLeft && !doRight ? "DNA probe" : (doProbe ? "primers and DNA probe" : (doRight && doLeft ? "primers" : "primer")));
        String possessive = primerText.contains("s") ? "these " + primerText : "this " + primerText;
        if (numRejected > 0) {
            StringBuilder message = new StringBuilder();
            StringBuilder details = new StringBuilder();
            details.append("<b><u>Reasons Primers Were Rejected</u></b>\n");
            for (Map.Entry<String,Primer3Options> runData : rejectedSequences.entrySet()) {
                String explainData = explains.get(runData.getKey());
                if (explainData != null) {
                    details.append(explainData);
                }
            }
            // If every sequence failed while designing and degeneracy is above 1, it is halved
            // with integer division (64, 32, …, 1; 3 becomes 1). PRIMER_NUM_RETURN is reset to
            // numReturn so the recursive call's own +150 does not stack. The retry runs with a
            // silent listener and its result is returned as is.
            if (numRejected == totalSequences) {
                if (!options.isTesting() && options.getMaxDegeneracy() > 1) {
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            options.setValue("MAXIMUM_DEGENERACY",options.getMaxDegeneracy()/2);
                            options.setValue("PRIMER_NUM_RETURN",numReturn);
                        }
                    });
                    return designPrimers(options, ProgressListener.EMPTY,sequences,excluded);
                }
                String title;
                if (options.isTesting()) {
                    title = "Test Results";
                    if (totalSequences == 1) {
                        message.append("This sequence isn't");
                    } else {
                        message.append("None of the ").append(totalSequences).append(" sequences are");
                    }
                    message.append(" compatible with ").append(possessive);
                } else {
                    title = "No Primers or Probes Found";
                    String verb = (primerText.contains("s") ? primerText + " were" : primerText + " was");
                    message.append("No suitable ").append(verb).append(" found in any of the sequences.");
                }
                // The no-result dialog is shown only for an interactive, non-test-all,
                // non-unit-test run; either way nothing is annotated.
                if (!options.isTestingAllPrimers() && options.usingGUI() && !TestGeneious.isRunningTest()) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions, message.toString(), details.toString());
                }
                return emptyList;
            }

            // Some but not all sequences were rejected; with a GUI the user decides whether to
            // annotate the successful ones, and without one the successful annotations are
            // returned.
            String title;
            if (options.isTesting()) {
                title = "Test Results";
                message.append(totalSequences - numRejected).append(" of the ").append(totalSequences);
                message.append(" sequences are compatible with ").append(possessive);
            } else {
                title = "No Primers or Probes Found";
                String plural = (primerText.contains("s") ? primerText + " were" : primerText + " was");
                message.append("No suitable ").append(plural).append(" found in ");
                if (hasMultipleInputs) {
                    message.append(numRejected).append(" of the ").append(input.size()).append(" possible target sequences.");
                } else {
                    message.append("the sequence.");
                }
            }
            if (!options.isTestingAllPrimers() && options.usingGUI()) {
                // The plural applies when at least two sequences succeeded. Example: 5 total and 3
                // rejected gives 3 < 4, so "sequences".
                String remainderString = numRejected < (totalSequences-1) ? "s" : "";
                message.append("\n\nDo you wish to annotate ").append(possessive).append(" on the successful sequence").append(remainderString).append("?");
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, title, null, Dialogs.DialogIcon.QUESTION);
                dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                Object chosenOption = Dialogs.showMoreOptionsDialog(dialogOptions, message.toString(), details.toString());
                if (!chosenOption.equals(Dialogs.YES)) {
                    return emptyList;
                }
            }
        } else if (options.isTesting() && !(Boolean)options.getValue("TEST_ALL_COMBINATIONS_OF_SELECTED_PRIMERS")) {
            StringBuilder message = new StringBuilder();
            message.append("All of the sequences are compatible with ").append(possessive);
            message.append("\n\nDo you wish to annotate ").append(possessive).append(" on the sequence").append((hasMultipleInputs ? "s?" : "?"));
            if (!options.isTestingAllPrimers() && options.usingGUI() && !Dialogs.showYesNoDialog(message.toString(), "Test Results", null, Dialogs.DialogIcon.QUESTION)) {
                return emptyList;
            }
        }
        assert annotationsList.size() == sequences.size() : "oh nose!";
        return annotationsList;
    }

    /**
     * toRemove holds sorted indices and is walked from the end. Because val is an int,
     * List.remove(int) removes by position, not by object. A list for a side that was not
     * requested is empty and skipped. A side left with a single annotation is renamed to the plain
     * side name.
     */
    private void removeOligos(List<SequenceAnnotation> ann, Map<SequenceAnnotation, PrimerAnnotation> primerMap, List<Integer> toRemove) {
        for (int i = toRemove.size() - 1; i >= 0; i--) {
            int val = toRemove.get(i);
            if (!ann.isEmpty()) {
                ann.remove(val);
            }
        }
        if (ann.size() == 1) {
            PrimerAnnotation ono = primerMap.get(ann.get(0));
            String side = ono.getSide();
            ann.get(0).setName(PrimerAnnotation.describeSide(side));
            primerMap.put(ann.get(0), ono);
        }
    }

    /**
     * Returns a name for an annotation based on the document its oligo came from, or null to fall
     * back to generated names. If that document has no annotations, or is exactly as long as the
     * annotation, the document's name is used. Otherwise it looks for a primer binding annotation
     * whose region spells the matched oligo, reverse complemented for primer_bind_reverse, and
     * returns "annotation on document".
     */
    private String describeMatch(SequenceAnnotation annotation, SequenceDocumentWrapper match, String matchedSequence) {
        if (match != null) {
            if (match.getSequenceAnnotations().size() == 0 || match.getSequenceLength() == annotation.getIntervals().get(0).getLength()) {
                return match.getName();
            }
            for (SequenceAnnotation ann : match.getSequenceAnnotations()) {
                if (isPrimerBinding(ann)) {
                    SequenceAnnotationInterval interval = ann.getIntervals().get(0);
                    // Converts the 1-based inclusive interval to a half-open range. Example:
                    // 11..30 becomes subSequence(10, 30), which is 20 bases.
                    int start = interval.getMinimumIndex() - 1;
                    int stop = interval.getMaximumIndex();
                    // Binding annotations reaching outside the document are skipped rather than
                    // risking an out-of-range subSequence.
                    if (start < 0 || stop > match.getSequenceLength()) continue;
                    CharSequence sequenceInRegion = match.getCharSequence().subSequence(start, stop);
                    if (matchedSequence.equalsIgnoreCase(sequenceInRegion.toString())) {
                        return ann.getName() + " on " + match.getName();
                    }
                    if (ann.getType().equals("primer_bind_reverse") && Utils.reverseComplement(matchedSequence).equalsIgnoreCase(sequenceInRegion.toString())) {
                        return ann.getName() + " on " + match.getName();
                    }
                }
            }
        }

        return null;
    }

    private boolean isPrimerBinding(SequenceAnnotation ann) {
        return ann.getType().equals("primer_bind") || ann.getType().equals("primer_bind_reverse");
    }

    /**
     * Splits primer3's output into one Primer3Options per record, separated by "=" lines. An empty
     * output must become zero records because "".split gives one empty element. A parse
     * IOException is rethrown as DocumentOperationException.
     */
    private static Primer3Options[] parsePrimerResults(String result, Primer3Options queryOptions, List<SequenceDocumentWrapper> sequences) throws DocumentOperationException {
        String[] primerPairResults;
        primerPairResults = result.split("\n=\n");
        if (result.length() == 0) {
            primerPairResults = new String[0];
        }
        Primer3Options[] options = new Primer3Options[primerPairResults.length];
        for (int i = 0; i < primerPairResults.length; i++) {
            String s = primerPairResults[i];
            options[i] = new Primer3Options(queryOptions.getPreferenceClass(), sequences);
            try {
                options[i].fromString(s);
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage());
            }
        }
        return options;
    }

    /**
     * Degeneracy is the product of the canonical bases each IUPAC code stands for. Example: "ACNR"
     * gives 1×1×4×2 = 8, which passes a limit of 8 and fails a limit of 4. Only the primer text is
     * read; inputSequence is not used.
     */
    private boolean isWithinDegeneracy(String primerSequence, SequenceDocumentWrapper inputSequence, Primer3Options options) {
        final int DEGENERACY_LIMIT = options.getMaxDegeneracy();
        int degeneracy = 1;
        for (char c : primerSequence.toCharArray()) {
            degeneracy = degeneracy * Nucleotides.getState(c).getCanonicalStates().size();
        }
        return degeneracy <= DEGENERACY_LIMIT;
    }

    /**
     * An alignment, detected from the first document, goes through the consensus path. Testing all
     * primers goes through testAllCombinations. Otherwise designPrimers runs on the sequences held
     * in the options, its results are shifted by offsetAnnotations, and they are inverted if
     * INVERSE_PRIMERS is set. emptyList is sized by the document count.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options analysisOptions) throws DocumentOperationException {
        Primer3Options options = (Primer3Options) analysisOptions;
        if (SequenceAlignmentDocument.class.isAssignableFrom(annotatedPluginDocuments[0].getDocumentClass())) {
            return designFromAlignment(annotatedPluginDocuments[0], options,progressListener);
        }
        List<SequenceDocumentWrapper> sequences;
        List<List<SequenceAnnotation>> emptyList = new ArrayList<>();
        for (int i = 0; i < annotatedPluginDocuments.length; i++) {
            emptyList.add(new ArrayList<SequenceAnnotation>());
        }
        sequences = options.getSelectedSequences();
        List<SequenceDocumentWrapper> excludedSequences = options.getExcludedSequences();

        if (options.isTestingAllPrimers()) {
            return testAllCombinations(sequences,progressListener, options, excludedSequences, emptyList);
        }
        List<List<SequenceAnnotation>> primerAnnotations;
        List<List<SequenceAnnotation>> logs = designPrimers(options, progressListener, sequences, excludedSequences);
        Object inverseObj = options.getValue("INVERSE_PRIMERS");
        if (inverseObj != null &&(Boolean)inverseObj) {
            List<List<SequenceAnnotation>> inverseOffset = offsetAnnotations(logs, sequences);
            return invertAnnotations(inverseOffset);
        }
        primerAnnotations = offsetAnnotations(logs, sequences);
        return primerAnnotations;
    }

    /**
     * Builds a consensus of the alignment with the Generate_Consensus operation and designs
     * primers once on it. Positions without full agreement or with gaps are excluded through
     * EXCLUDED_REGION. The same annotation list object is returned once for each alignment row,
     * and null is returned if the consensus operation yields null.
     */
    private List<List<SequenceAnnotation>> designFromAlignment(AnnotatedPluginDocument annotatedPluginDocument, Primer3Options options, ProgressListener progressListener) throws DocumentOperationException {
        DocumentOperation consensusPlugin = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if (consensusPlugin == null) {
            throw new DocumentOperationException("Primer design cannot be performed currently because the Generate consensus sequence plugin is not installed.\n\nPlease check you plugin preferences by selecting "+(SystemUtilities.isMac() ? "Geneious -> Preferences." : "Tools -> Preferences."));
        }
        Options co = consensusPlugin.getOptions(new AnnotatedPluginDocument[]{annotatedPluginDocument});
        // Each consensus option is set and then read back; a refused or unchanged setting throws.
        // The settings are a 100% threshold, end gaps kept, "?" where a gap is among the best
        // states, and gaps not removed, so consensus positions stay aligned with the alignment
        // columns.
        if (co.setStringValue("thresholdPercent", "100")) {
            if (!co.getValueAsString("thresholdPercent").equals("100")) {
                throw new RuntimeException("thresholdPercent option not set!");
            }
        } else {
            throw new RuntimeException("thresholdPercent option not set!");
        }
        if (co.setValue("noConsensusEndGaps", false)) {
            if ((Boolean)co.getValue("noConsensusEndGaps")) {
                throw new RuntimeException("noConsensusEndGaps option not set!");
            }
        } else {
            throw new RuntimeException("noConsensusEndGaps option not set!");
        }
        if (co.setValue("callWhenGapInBestStates", "?")) {
            if (!co.getValue("callWhenGapInBestStates").equals("?")) {
                throw new RuntimeException("callWhenGapInBestStates option not set!");
            }
        } else {
            throw new RuntimeException("callWhenGapInBestStates option not set!");
        }
        if (co.setValue("removeGaps", false)) {
            if ((Boolean)co.getValue("removeGaps")) {
                throw new RuntimeException("removeGaps option not set!");
            }
        } else {
            throw new RuntimeException("removeGaps option not set!");
        }
        List<AnnotatedPluginDocument> consensus = consensusPlugin.performOperation(progressListener,co, new AnnotatedPluginDocument[]{annotatedPluginDocument});
        if (consensus == null) {
            return null;
        }
        AnnotatedPluginDocument doc = consensus.get(0);
        List<SequenceDocumentWrapper> alignmentSequences = new ArrayList<>();
        List<SequenceDocumentWrapper> excludedSequences = new ArrayList<>();
        alignmentSequences.add(new SequenceDocumentWrapper(doc));
        // gapRanges reads the consensus, so excluded regions are given in its coordinates.
        options.setValue("EXCLUDED_REGION", gapRanges(doc));
        List<List<SequenceAnnotation>> annotations = designPrimers(options, progressListener, alignmentSequences,excludedSequences);
        List<List<SequenceAnnotation>> annotationList = new ArrayList<>();
        List<SequenceAnnotation> annotations1 = annotations.get(0);
        int numInputs = ((SequenceAlignmentDocument)annotatedPluginDocument.getDocument()).getNumberOfSequences();
        for (int i = 0; i < numInputs; i++) {
            annotationList.add(annotations1);
        }
        return annotationList;
    }

    /**
     * Lists each run of '?' (gaps are turned into '?' first) as 1-based "start,length" pairs
     * separated by spaces. Example: "AC??G?T" gives "3,2 6,1". The sentinel -2 keeps position 0
     * from looking like a continuation. The extra pass at j == c.length closes a run that reaches
     * the last base.
     */
    static String gapRanges(AnnotatedPluginDocument doc) throws DocumentOperationException {
        String seq = ((SequenceDocument)doc.getDocument()).getSequenceString();
        char[] c = seq.replace("-", "?").toCharArray();
        StringBuilder options = new StringBuilder();
        String prefix = "";
        int start = -2;
        int i = -2;
        for (int j = 0; j < c.length + 1; j++) {
            if (j != c.length && c[j] == '?') {
                if (c[j] == '?') {
                    if (i == j - 1) {
                        i = j;
                    } else {
                        start = j;
                        i = j;
                    }
                }
            } else {
                if (i == j - 1) {
                    options.append(prefix).append(start + 1).append(",").append(i - start + 1);
                    prefix = " ";
                }
                if (j == c.length) {
                    break;
                }
            }
        }
        return options.toString();
    }

    /**
     * Tests every pair of short oligos against the selected sequences, in both orientations.
     * Candidates are selected sequences of at most 150 bases plus cached existing oligos. Longer
     * selected sequences are the targets and are counted in inputMismatches. Each pair's
     * annotations are merged into annotationsList by designPairPrimers, and after cancellation
     * emptyList is returned.
     */
    List<List<SequenceAnnotation>> testAllCombinations(List<SequenceDocumentWrapper> sequences, ProgressListener progressListener, Primer3Options options, List<SequenceDocumentWrapper> excludedSequences, List<List<SequenceAnnotation>> emptyList) throws DocumentOperationException {
        List<List<SequenceAnnotation>> annotationsList = new ArrayList<>();
        for (int i = 0; i < sequences.size(); i++) {
            annotationsList.add(new ArrayList<SequenceAnnotation>());
        }
        int count = 1;
        int inputMismatches = 0;
        List<SequenceDocumentWrapper> allSequences = new ArrayList<>();
        for (SequenceDocumentWrapper seq : sequences) {
            if (seq.getSequenceLength() <= 150) {
                allSequences.add(seq);
            } else {
                inputMismatches++;
            }
        }
        for (ExistingOligoOptionValue option : ExistingOligoCache.getExistingOligoOptions()) {
            allSequences.add(option.getOriginalSequence());
        }
        int total = allSequences.size();
        int totalIterations = 0;
        // Sums 1 to total-1, giving total×(total-1)/2 pairs. Example: 4 candidates give 6.
        for (int i = 1; i < total; i++) {
            totalIterations += i;
        }
        for (int i = 0; i < allSequences.size(); i++) {
            SequenceDocumentWrapper left = allSequences.get(i);
            // j starts at i and equal wrappers are skipped, so each unordered pair is visited once
            // and both orientations are run inside.
            for (int j = i; j < allSequences.size(); j++) {
                SequenceDocumentWrapper right = allSequences.get(j);
                if (!right.equals(left)) {
                    progressListener.setMessage("Testing combination " + count + " of " + totalIterations);
                    if (progressListener.setProgress((count * 1.0) / totalIterations)) {
                        return emptyList;
                    }
                    count++;
                    designPairPrimers(sequences, progressListener, options, excludedSequences, annotationsList, left, right);
                    designPairPrimers(sequences, progressListener, options, excludedSequences, annotationsList, right, left);
                }
            }
        }
        progressListener.setProgress(1);
        if (progressListener.isCanceled()) {
            return emptyList;
        }
        // Counts long target sequences that received any annotation. None gives the "bind to none"
        // message; a count below the number of targets reports the difference as unmatched.
        int mismatches = 0;
        for (int i = 0; i < sequences.size(); i++) {
            if (sequences.get(i).getSequenceLength() > 150 && annotationsList.get(i).size() > 0) {
                mismatches++;
            }
        }
        String message = "";
        if (mismatches == 0) {
            message = "None of the possible primer pairs bind to any of the selected sequences.";
        } else if (mismatches != inputMismatches) {
            message = (inputMismatches - mismatches) + " of the selected sequences do not match any of the possible primer pairs.";
        }
        // The results dialog appears only when running as the application and there is something
        // to report.
        if (TestGeneious.isRunningApplication() && !message.equals("")) {
            Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION), message);
        }
        return offsetAnnotations(annotationsList, sequences);
    }

    /**
     * Sets this pair as the left and right inputs and their source documents on the shared
     * options, then runs designPrimers. Each sequence's results are appended under one new group
     * number, taken after both annotations already collected and the document's own. That number
     * overwrites the per-candidate groups designPrimers assigned.
     */
    private void designPairPrimers(List<SequenceDocumentWrapper> sequences, ProgressListener progressListener, Primer3Options options, List<SequenceDocumentWrapper> excludedSequences, List<List<SequenceAnnotation>> annotationsList, SequenceDocumentWrapper left, SequenceDocumentWrapper right) throws DocumentOperationException {
        options.setValue("DO_LEFT_PRIMER", true);
        options.setForwardPrimerDoc(left);
        options.setValue("PRIMER_LEFT_INPUT", left.getSequenceString());
        options.setValue("DO_RIGHT_PRIMER", true);
        options.setReversePrimerDoc(right);
        options.setValue("PRIMER_RIGHT_INPUT", right.getSequenceString());
        List<List<SequenceAnnotation>> primerAnnotationsList = designPrimers(options, progressListener, sequences, excludedSequences);
        for (int j = 0; j < primerAnnotationsList.size(); j++) {
            int group = nextAnnotationGroup(annotationsList.get(j), sequences.get(j).getSequenceAnnotations());
            for (SequenceAnnotation ann : primerAnnotationsList.get(j)) {
                ann.setQualifier("annotation group", "PrimerPlugin Group" + group);
            }
            annotationsList.get(j).addAll(primerAnnotationsList.get(j));
        }
    }

    /**
     * Builds inverse PCR annotations by swapping primer_bind and primer_bind_reverse and reversing
     * the first interval's direction. Qualifiers are copied and the name is prefixed with "Inverse
     * ". Any other annotation type, such as a probe, aborts the whole operation.
     */
    private List<List<SequenceAnnotation>> invertAnnotations(List<List<SequenceAnnotation>> annotations) throws DocumentOperationException {
        List<List<SequenceAnnotation>> inverted = new ArrayList<>();
        for (List<SequenceAnnotation> annlist : annotations) {
            List<SequenceAnnotation> inverse = new ArrayList<>();
            for (SequenceAnnotation ann : annlist) {
                SequenceAnnotation newAnn;
                if (ann.getType().equals("primer_bind")) {
                    newAnn = new SequenceAnnotation("Primer", "primer_bind_reverse");
                } else if (ann.getType().equals("primer_bind_reverse")) {
                    newAnn = new SequenceAnnotation("Primer", "primer_bind");
                } else {
                    throw new DocumentOperationException("Cannot do inverse PCR with a probe");
                }
                newAnn.addInterval(new SequenceAnnotationInterval(ann.getIntervals().get(0).getTo(), ann.getIntervals().get(0).getFrom()));
                newAnn.setQualifiers(ann.getQualifiers());
                newAnn.setName("Inverse " + ann.getName());
                inverse.add(newAnn);
            }
            inverted.add(inverse);
        }
        return inverted;
    }

    /**
     * Scores a single oligo or a pair by running primer3 on a made-up template: 12 A's, the left
     * oligo, 150 A's, then the reverse complement of the right oligo and 14 A's when right is
     * given. Example: two 20-mers give a 216-base template. Passed options are modified in place;
     * null creates fresh ones. Returns null on cancel and throws on a primer3 error.
     */
    static Primer3Options evaluatePrimerPair(String left, String right, Primer3Options options) throws DocumentOperationException {
        Primer3Options options1;
        if (options == null) {
            options1 = new Primer3Options(PrimerAnnotation.class,null,new ArrayList<SequenceDocumentWrapper>(),true);
        } else {
            options1 = options;
        }
        options1.setValue("PRIMER_LEFT_INPUT",left);
        char[] A = new char[150];
        Arrays.fill(A,'A');
        String sequence = "AAAAAAAAAAAA"+left+new String(A);
        options1.setValue("DO_LEFT_PRIMER",true);
        options1.setValue("PRIMER_MAX_SIZE",150);
        options1.setValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE",false);
        if (right != null) {
            options1.setValue("PRIMER_RIGHT_INPUT",right);
            sequence += Utils.reverseComplement(right)+"AAAAAAAAAAAAAA";
            options1.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE",true);
            options1.setValue("DO_RIGHT_PRIMER",true);
        } else {
            options1.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE",false);
            options1.setValue("PRIMER_RIGHT_INPUT","");
            options1.setValue("DO_RIGHT_PRIMER",false);
        }
        String result = runPrimer3(new String[]{sequence},options1, ProgressListener.EMPTY);
        if (result == null) {
            return null; //cancelled
        }
        Primer3Options[] goodPrimers = parsePrimerResults(result,options1,new ArrayList<SequenceDocumentWrapper>());
        assert goodPrimers.length == 1 : "Unexpected results determining primer characteristics";
        String error = goodPrimers[0].getValueAsString("PRIMER_ERROR");
        if (error.length() > 0) {
            throw new DocumentOperationException(error);
        }
        return goodPrimers[0];
    }

    // A class for the various parts of the results of searchSequences
    private static class PrimerSearchResults {
        /**
         * Number of sequences in matching.
         */
        private int count;
        private List<SequenceDocumentWrapper> nonMatching;
        /**
         * Sequences where a supplied oligo was not found, despite the name.
         */
        private List<SequenceDocumentWrapper> matching;
        /**
         * Same map designPrimers calls groupedInput: oligo triple to the distinct spliced sequence
         * strings.
         */
        private HashMap<ArrayList<String>, ArrayList<String>> primerMap;
        /**
         * Every spliced string produced for each sequence that passed the search;
         * findSequencesWith reads it.
         */
        private HashMap<SequenceDocumentWrapper, ArrayList<String>> sequenceHits;
        /**
         * Per failed sequence, whether the left, right and probe search failed, in that order.
         */
        private HashMap<SequenceDocumentWrapper, boolean[]> matchFlags;

        public PrimerSearchResults(HashMap<SequenceDocumentWrapper, boolean[]> matchFlags, int count, List<SequenceDocumentWrapper> nonMatching, List<SequenceDocumentWrapper> matching, HashMap<ArrayList<String>, ArrayList<String>> primerMap, HashMap<SequenceDocumentWrapper, ArrayList<String>> sequenceHits) {
            this.count = count;
            this.nonMatching = nonMatching;
            this.matching = matching;
            this.primerMap = primerMap;
            this.sequenceHits = sequenceHits;
            this.matchFlags = matchFlags;
        }

        /**
         * True when a left oligo was supplied and not found in this sequence; false for sequences
         * with no recorded flags.
         */
        public boolean hasForwardMatch(SequenceDocumentWrapper sequence) {
            boolean[] flags = matchFlags.get(sequence);
            return flags != null && flags[0];
        }

        public boolean hasReverseMatch(SequenceDocumentWrapper sequence) {
            boolean[] flags = matchFlags.get(sequence);
            return flags != null && flags[1];
        }

        public boolean hasProbeMatch(SequenceDocumentWrapper sequence) {
            boolean[] flags = matchFlags.get(sequence);
            return flags != null && flags[2];
        }

        public int getCount() {
            return count;
        }

        public List<SequenceDocumentWrapper> getMatching() {
            return matching;
        }

        public HashMap<ArrayList<String>, ArrayList<String>> getPrimerMap() {
            return primerMap;
        }

        /**
         * Linear scan returning every sequence with an exactly equal (case-sensitive) spliced
         * string, so identical inputs all receive the same primer3 record.
         */
        public List<SequenceDocumentWrapper> findSequencesWith(String seq) {
            ArrayList<SequenceDocumentWrapper> sequences = new ArrayList<>();
            for (SequenceDocumentWrapper sequence : sequenceHits.keySet()) {
                if (sequenceHits.get(sequence).contains(seq)) {
                    sequences.add(sequence);
                }
            }
            return sequences;
        }
    }

    /**
     * Finds where each supplied oligo occurs in each input sequence, allowing the configured
     * mismatches. The right oligo is searched as its reverse complement. Every combination of
     * matches becomes a key of the returned grouping, and sequences missing any supplied oligo are
     * recorded as failures. Returns null as soon as cancellation is seen.
     */
    private PrimerSearchResults searchSequences(List<SequenceDocumentWrapper> input, Primer3Options options, ProgressListener progressListener) throws DocumentOperationException {
        // Get a list of the primers
        int count = 0;
        String l3 = options.getValueAsString("PRIMER_LEFT_INPUT");
        String r3 = options.getValueAsString("PRIMER_RIGHT_INPUT");
        String p3 = options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT");

        HashMap<ArrayList<String>, ArrayList<String>> groupedInput = new HashMap<>();
        HashMap<SequenceDocumentWrapper,ArrayList<String>> sequenceHits = new HashMap<>();
        HashMap<SequenceDocumentWrapper, boolean[]> matchFlags = new HashMap<>();

        List<SequenceDocumentWrapper> precomputedSequences = new ArrayList<>();

        for (SequenceDocumentWrapper s : input) {
            boolean circular = s.getSequenceDocument().isCircular();
            boolean shouldShow = true;
            int numMismatches = 0;
            boolean leftMatchFail = false;
            boolean rightMatchFail = false;
            boolean probeMatchFail = false;
            // With the mismatch region disabled, the full range 0 to 100 percent is passed.
            boolean mismatchEnabled = (Boolean) options.getValue("LIMIT_MISMATCH_REGION");
            int mismatchFrom = 0;
            int mismatchTo = 100;
            if (mismatchEnabled) {
                mismatchFrom = (Integer) options.getValue("MISMATCHES_FROM_PERCENT");
                mismatchTo = (Integer) options.getValue("MISMATCHES_TO_PERCENT");
            }

            // Mismatches are only allowed when a target is selected and the limit is enabled;
            // otherwise 0 is passed to the matcher.
            if (options.isTargetSelected()) {
                if ((Boolean) options.getValue("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE") == true) {
                    numMismatches = Integer.parseInt(options.getValueAsString("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES"));
                }
            }

            if (progressListener.isCanceled()) {
                return null;
            }
            List<OligoMatcher.OligoMatch> leftMatches = new ArrayList<>();
            List<OligoMatcher.OligoMatch> rightMatches = new ArrayList<>();
            List<OligoMatcher.OligoMatch> probeMatches = new ArrayList<>();

            boolean fail = false;

            String lowerSeq = CharSequenceUtilities.asLowerCase(s.getCharSequence()).toString();
            String seq = lowerSeq;
            int offset = 0;
            // FROM is 1-based and becomes a 0-based offset; TO is used as an exclusive end. If
            // FROM > TO on a circular sequence, the region wraps through the origin. Example:
            // length 100, FROM 91, TO 10 appends the first 10 bases and takes [90, 110), which is
            // 20 bases. A linear sequence just runs to its end.
            if ((Boolean)options.getValue("INCLUDED_REGION_ENABLE")) {
                offset = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_FROM")) - 1;
                int offsetEnd = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_TO"));
                if (offset > offsetEnd) {
                    if(circular) {
                        lowerSeq += lowerSeq.substring(0, offsetEnd);
                        seq = lowerSeq.substring(offset, s.getSequenceLength() + offsetEnd);
                    } else {
                        seq = lowerSeq.substring(offset);
                    }
                } else {
                    seq = lowerSeq.substring(offset, offsetEnd);
                }
            } else if(circular) {
                lowerSeq += lowerSeq;
                seq = lowerSeq;
            }

            // An empty input means that oligo was not supplied and is not searched for, so it
            // cannot cause a failure.
            if (l3.length() > 0) {
                leftMatches = OligoMatcher.findMatches(seq, l3, numMismatches, mismatchFrom, mismatchTo, progressListener);
                if (leftMatches.size() == 0) {
                    leftMatchFail = true;
                    fail = true;
                }
            }
            if (r3.length() > 0) {
                rightMatches = OligoMatcher.findMatches(seq, SequenceUtilities.reverseComplement(r3), numMismatches, mismatchFrom, mismatchTo, progressListener);
                if (rightMatches.size() == 0) {
                    rightMatchFail = true;
                    fail = true;
                }
            }
            if (p3.length() > 0) {
                probeMatches = OligoMatcher.findMatches(seq, p3, numMismatches, mismatchFrom, mismatchTo, progressListener);
                if (probeMatches.size() == 0) {
                    probeMatchFail = true;
                    fail = true;
                }
            }
            if (progressListener.isCanceled()) {
                return null;
            }

            // Sides with no match list get a single empty match with no interval. The nested loops
            // then still run once for them, the key holds "", and applyOligo leaves the sequence
            // unchanged.
            if (!fail) {
                if (leftMatches.size() == 0) {
                    leftMatches.add(new OligoMatcher.OligoMatch("",null));
                }
                if (rightMatches.size() == 0) {
                    rightMatches.add(new OligoMatcher.OligoMatch("",null));
                }
                if (probeMatches.size() == 0) {
                    probeMatches.add(new OligoMatcher.OligoMatch("",null));
                }
                // One key per combination. Example: 2 left matches, 1 right and no probe give two
                // keys with one spliced string each.
                for (OligoMatcher.OligoMatch leftMatch : leftMatches) {
                    for (OligoMatcher.OligoMatch rightMatch : rightMatches) {
                        for (OligoMatcher.OligoMatch probeMatch : probeMatches) {
                            if (progressListener.isCanceled()) {
                                return null;
                            }

                            ArrayList<String> primerPairs = new ArrayList<>();
                            primerPairs.add(leftMatch.sequence.toString());
                            primerPairs.add(SequenceUtilities.reverseComplement(rightMatch.sequence).toString());
                            primerPairs.add(probeMatch.sequence.toString());

                            ArrayList<String> primerMatches = groupedInput.get(primerPairs);
                            if (primerMatches == null) {
                                primerMatches = new ArrayList<>();
                            }
                            // Matches are found in seq but written into the full, possibly
                            // extended lowerSeq, so intervals are shifted by offset. Uppercasing
                            // with U to T gives the DNA text sent to primer3 and looked up by
                            // findSequencesWith.
                            String withForward = applyOligo(leftMatch, lowerSeq.toUpperCase().replace("U","T"), offset);
                            String withReverse = applyOligo(rightMatch, withForward, offset);
                            String withProbe = applyOligo(probeMatch, withReverse, offset);
                            if (!primerMatches.contains(withProbe)) {
                                primerMatches.add(withProbe);
                            }
                            groupedInput.put(primerPairs, primerMatches);

                            ArrayList<String> sequenceList = sequenceHits.get(s);
                            if (sequenceList == null) {
                                sequenceList = new ArrayList<>();
                            }
                            sequenceList.add(withProbe);
                            sequenceHits.put(s,sequenceList);
                            shouldShow = false;
                        }
                    }
                }
            }

            // shouldShow stays true only when fail was set, because any built combination clears
            // it.
            if (shouldShow) {
                matchFlags.put(s, new boolean[]{leftMatchFail, rightMatchFail, probeMatchFail});
                precomputedSequences.add(s);
                count++;
            }
        }

        List<SequenceDocumentWrapper> nonMatchingInput = new ArrayList<>(input);
        nonMatchingInput.removeAll(precomputedSequences);
        return new PrimerSearchResults(matchFlags, count, nonMatchingInput, precomputedSequences, groupedInput, sequenceHits);
    }

    /**
     * Writes the oligo's text over its 1-based inclusive interval. Example: interval 5..8 with
     * offset 0 keeps characters [0, 4), inserts the oligo and resumes at index 8. A null interval
     * returns the string unchanged.
     */
    private String applyOligo(OligoMatcher.OligoMatch oligo, String seq, int offset) {
        String result = seq;
        if (oligo.interval != null) {
            result = seq.substring(0, oligo.interval.getFrom() - 1 + offset) + oligo.sequence.toString() + seq.substring(oligo.interval.getTo() + offset);
        }
        return result;
    }

    /**
     * Calls the external primer3 executable
     *
     * @param fullSequences The sequences to run primer3 against
     * @param options       The options to send to primer3
     * @return primer3's output, or null if the execution was killed
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *
     */
    private static String runPrimer3(String[] fullSequences, final Primer3Options options, ProgressListener progressListener) throws DocumentOperationException {
        // Throws if no executable is bundled for this platform; the path is resolved before the
        // existence check so the error message can show it.
        File task = findPrimer3Executable();
        try {
            String path = task.getCanonicalPath();
            if (!task.exists()) {
                throw new DocumentOperationException("Primer3 could not be found:\n" + path);
            }

            // add options for executing this task:
            StringBuilder fullOptionString = new StringBuilder();
            // Add the options for these sequences
            String stringOptions = options.toString(fullSequences);
            // All per-sequence settings come from options.toString(fullSequences) and are handed
            // to Execution as input text; only the executable path is on the command line.
            fullOptionString.append(stringOptions);

            // execute primer3:
            String[] commandLine = new String[]{path};

            // Wraps the caller's listener as a single step, so a cancel through it can stop the
            // run.
            CompositeProgressListener compoundProgressListener = new CompositeProgressListener(progressListener, 1);

            final StringBuilder err = new StringBuilder();
            final StringBuilder out = new StringBuilder();
            final String prefix = path+": ";
            // Lines are joined with "\n" between them and no trailing newline. stderr lines lose
            // the "path: " prefix the executable may add, keeping the thrown message short.
            Execution.OutputListener outputListener = new Execution.OutputListener() {
                @Override
                public void stdoutWritten(String s) {
                    if(out.length() != 0) {
                        out.append("\n");
                    }
                    out.append(s);
                }
                @Override
                public void stderrWritten(String s) {
                    if(s.startsWith(prefix)) {
                        s = s.substring(prefix.length());
                    }
                    if(err.length() != 0) {
                        err.append("\n");
                    }
                    err.append(s);
                }
            };
            Execution execution = new Execution(commandLine, compoundProgressListener, outputListener, fullOptionString.toString(), false);
            execution.execute();
            // A killed process returns null, which every caller treats as cancellation.
            if(execution.wasKilledByGeneious()) {
                return null;
            }

            String errorString = err.toString();
            // Any stderr text beyond one character after trimming is logged and turned into an
            // exception, even if stdout also has results.
            if (errorString.trim().length() > 1) {
                Logs.temp("\nerr------------\n\n" + errorString + "\n\n--------------end\n");
                throw new DocumentOperationException("Primer3 returned an error:\n" + errorString);
            }
            String outputString = out.toString();
            return outputString;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage());
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * Maps the platform to the executable's file name suffix and loads "primer3" plus that suffix
     * as a resource next to this class. Unsupported platforms and a missing resource both throw.
     * Only %20 in the URL path is turned back into a space.
     */
    private static File findPrimer3Executable() throws DocumentOperationException {
        com.nordedex.utilities.Utils.Platform p = com.nordedex.utilities.Utils.getPlatform();
        String endFile = null;
        switch (p) {
            case WINDOWS:
                endFile = ".exe";
                break;
            case MAC:
                endFile = "_core_mac";
                break;
            case LINUX:
                endFile = "_core_linux";
                break;
            case SOLARIS:
                endFile = "_core_solaris_x86";
                break;
        }
        if (endFile == null) {
            throw new DocumentOperationException("Primer3 executable is not available for this operating system");
        }
        URL fileURL = PrimerAnnotationGenerator.class.getResource("primer3"+endFile);
        File task;
        if (fileURL != null) {
            String filePath = fileURL.getFile();
            filePath = filePath.replace("%20", " ");
            task = new File(filePath);
        } else {
            throw new DocumentOperationException("Unable to find Primer3 executable");
        }
        return task;
    }

    /**
     * Base penalty key; designPrimers swaps PAIR for LEFT, RIGHT or INTERNAL_OLIGO depending on
     * which primers are enabled.
     */
    private static String pairPenaltyOption = "PRIMER_PAIR_PENALTY";
    // Warnings to ignore completely
    private final static List<String> ignoredWarnings = new ArrayList<String>();
    static {
        // Compared for exact equality with a record's PRIMER_WARNING text.
        ignoredWarnings.add("Non-default inside penalty or outside penalty has no effect when number of targets is 0");
        ignoredWarnings.add("Unrecognized base in input sequence");
    }

    /**
     * Same as the overload with isTesting false.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return getOptions(documents, selectionRange, false);
    }

    /**
     * For an alignment, only the first row of the first document is checked for nucleotide type.
     * The options get every selected sequence, with alignments expanded into rows, and are marked
     * as on an alignment if any selected document is one.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean isTesting) throws DocumentOperationException {
        if (SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)documents[0].getDocument();
            if (SequenceType.NUCLEOTIDE != SequenceUtilities.getSequenceType(alignment.getSequence(0))) {
                throw new DocumentOperationException("Primers can only be designed on nucleotide sequences or alignments");
            }
        }
        //get selected documents and their selections.
        ArrayList<SequenceDocumentWrapper> doc = wrapDocuments(documents);
        Primer3Options options = new Primer3Options(Primer3Options.class, selectionRange, doc, isTesting);

        for (AnnotatedPluginDocument d : documents) {
            if (d.getDocument() instanceof SequenceAlignmentDocument) {
                options.onAlignment();
            }
        }
        return options;

    }

    /**
     * A nucleotide document is wrapped directly. An alignment is expanded into one new nucleotide
     * document per row, stamped with the current date, and an IllegalArgumentException from
     * building a row is reported as an unsupported alignment. Any other document type throws.
     */
    protected static ArrayList<SequenceDocumentWrapper> wrapDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        ArrayList<SequenceDocumentWrapper> doc = new ArrayList<>();
        for (AnnotatedPluginDocument adoc : documents) {
            if (adoc.getDocument() instanceof NucleotideSequenceDocument) {
                doc.add(new SequenceDocumentWrapper(adoc));
            } else if (adoc.getDocument() instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)adoc.getDocument();
                for (SequenceDocument seq : alignment.getSequences()) {
                    try {
                        NucleotideSequenceDocument n = new DefaultNucleotideSequence(seq.getName(),seq.getDescription(),seq.getSequenceString(), new Date());
                        doc.add(new SequenceDocumentWrapper(DocumentUtilities.createAnnotatedPluginDocument(n)));
                    } catch (IllegalArgumentException ex) {
                        throw new DocumentOperationException("This plugin only supports alignments of nucleotide sequences");
                    }
                }
            } else {
                throw new DocumentOperationException("Unsupported sequence format.  \nMust be either a Nucleotide or contain Nucleotide Documents" + adoc.getClass());
            }
        }
        return doc;
    }

    /**
     * Returns one more than the highest "PrimerPlugin Group" number found across all given lists,
     * or 0 if none. Example: Group2 and Group7 give 8.
     */
    private int nextAnnotationGroup(List<SequenceAnnotation> ...sequences) {
        List<SequenceAnnotation> anns = new ArrayList<>();
        for (List<SequenceAnnotation> einai : sequences) {
            anns.addAll(einai);
        }
        int max = 0;
        for (SequenceAnnotation ann : anns) {
            if (ann.getQualifierValue("annotation group").contains("PrimerPlugin Group")) {
                int number = Integer.parseInt(ann.getQualifierValue("annotation group").replace("PrimerPlugin Group", ""));
                if (number >= max) {
                    max = number + 1;
                }
            }
        }
        return max;
    }

    /**
     * Annotations found in the doubled copy of a circular sequence start beyond its length. They
     * are replaced by copies shifted back by that length; others pass through unchanged. Example:
     * length 1000 and 1005..1024 give 5..24. Expects logs to have at least as many entries as
     * sequenceWrappers.
     */
    protected static List<List<SequenceAnnotation>> offsetAnnotations(List<List<SequenceAnnotation>> logs, List<SequenceDocumentWrapper> sequenceWrappers) {
        List<List<SequenceAnnotation>> annotationsList = new ArrayList<>();
        for (int i = 0; i < sequenceWrappers.size(); i++) {
            List<SequenceAnnotation> newAnns = new ArrayList<>();
            List<SequenceAnnotation> referenceSequence = logs.get(i);
            int overhang = sequenceWrappers.get(i).getSequenceLength();
            for (SequenceAnnotation ann : referenceSequence) {
                newAnns.add(startsAfter(overhang, ann) ? new SequenceAnnotation(ann, -overhang) : ann);
            }
            annotationsList.add(newAnns);
        }
        return annotationsList;
    }

    /**
     * Strictly greater, so an annotation starting exactly at position start2 is not shifted.
     */
    private static boolean startsAfter(int start2, SequenceAnnotation ann1) {
        return ann1.getIntervals().get(0).getMinimumIndex() > start2;
    }

}
