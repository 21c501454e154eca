/*
 * Designs or tests PCR primers and hybridisation probes on nucleotide sequences. It runs a bundled
 * Primer3 executable and turns its text output into sequence annotations. generateAnnotations is
 * the entry point: an alignment is first reduced to a consensus sequence, the all-pairs test mode
 * goes through designAllCombinations and designPair, and every other run goes straight to
 * designPrimers. designPrimers calls searchSequences to find which expanded forms of the input
 * oligos occur in each template, runs Primer3 once per distinct oligo combination, and parses the
 * records with parseOptions. For each template it keeps the lowest-penalty output, prunes, names
 * and groups its oligo annotations, and reports rejected templates in dialogs. The one
 * Primer3Options object is changed during a run (input oligos, return count, maximum degeneracy),
 * and every result is a list of annotation lists indexed like the template list.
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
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
 * Declared abstract, so only a subclass can be created. The subclass hands its action options to
 * the constructor, and the members below carry the whole pipeline: searching templates, running
 * Primer3, parsing its records and building annotations.
 */
public abstract class PrimerAnnotationGenerator extends SequenceAnnotationGenerator {

    protected GeneiousActionOptions actionOptions;
    public GeneiousActionOptions getActionOptions() {
        return null;
    }

    public String getHelp() {
        return null;
    }

    /**
     * Stores the given action options for subclasses. The class keeps no other instance state, so
     * everything a run needs travels in the Primer3Options object passed between the methods
     * below.
     */
    public PrimerAnnotationGenerator(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }
    /**
     * Base key for the Primer3 penalty value. designPrimers replaces its PAIR part when both
     * primers are not being designed, so a right-only run reads PRIMER_RIGHT_PENALTY and a
     * probe-only run reads PRIMER_INTERNAL_OLIGO_PENALTY.
     */
    private static String pairPenaltyKey = "PRIMER_PAIR_PENALTY";

    /**
     * Enabled for a selection of one up to any number of nucleotide sequence documents.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }



    /**
     * Returns one annotation list per entry of allDocuments, in the same order, so the caller can
     * match results to documents by index. On cancellation, a killed Primer3 run, an all-rejected
     * outcome or a declined dialog it returns errorResults instead: the same number of lists, all
     * empty. It changes options while it runs (oligo inputs, PRIMER_NUM_RETURN and possibly
     * MAXIMUM_DEGENERACY), so later calls on the same object see those values.
     */
    List<List<SequenceAnnotation>> designPrimers( final Primer3Options options, ProgressListener progressListener, final List<PrimerTemplate> allDocuments, List<PrimerTemplate> documentsToSkip) throws DocumentOperationException {
        // Primer design is in play for the four tasks that pick left or right primers, while the
        // probe flag covers the two tasks that pick an internal oligo.
        final boolean usingPrimers = options.getValue("PRIMER_TASK").equals("pick_pcr_primers")
                || options.getValue("PRIMER_TASK").equals("pick_pcr_primers_and_hyb_probe")
                || options.getValue("PRIMER_TASK").equals("pick_left_only")
                || options.getValue("PRIMER_TASK").equals("pick_right_only");
        final boolean probe = options.getValue("PRIMER_TASK").equals("pick_pcr_primers_and_hyb_probe")
                || options.getValue("PRIMER_TASK").equals("pick_hyb_probe_only");
        // A primer direction counts only when its DO_ flag is exactly the string 1. Both direction
        // flags are false whenever the task picks no primers, whatever the flags hold.
        final boolean forwardOligoTask = usingPrimers && options.getValue("DO_LEFT_PRIMER").equals("1");
        final boolean reverseOligoTask = usingPrimers && options.getValue("DO_RIGHT_PRIMER").equals("1");


        // errorResults is the all-empty answer for early returns. transferAnnotations only copies
        // its outer list, so its inner lists stay empty for the whole run.
        List<List<SequenceAnnotation>> errorResults = new ArrayList<List<SequenceAnnotation>>();
        List<List<SequenceAnnotation>> result = new ArrayList<List<SequenceAnnotation>>();
        
        // Pre-filling one empty slot per document lets result.set and result.get use document
        // indices directly, and keeps both result lists the same size as allDocuments.
        for(int i = 0; i < allDocuments.size(); i++) {
            result.add(new ArrayList<SequenceAnnotation>());
            errorResults.add(new ArrayList<SequenceAnnotation>());
        }

        // excluded starts with the caller's skip list and later also takes the templates in which
        // no oligo match was found.
        List<PrimerTemplate> excluded = new ArrayList<PrimerTemplate>();
        excluded.addAll(documentsToSkip);


        List<PrimerTemplate> documentsToSearch = new ArrayList<PrimerTemplate>(allDocuments);
        documentsToSearch.removeAll(excluded);
        // The user's return count is captured before it is raised, so pruning can trim back to it
        // and the degeneracy retry below can restore it.
        final int numReturn = (Integer) options.getValue("PRIMER_NUM_RETURN");
        if(!options.isTesting()) {
            //ask Primer3 for extra candidates; the surplus is pruned below
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    options.setValue("PRIMER_NUM_RETURN", (Integer)options.getValue("PRIMER_NUM_RETURN") + 150);
                }
            });
        }
        // After the group loop this holds the parsed records of the last group only. The
        // oligo-transfer step further down reads those records.
        Primer3Options[] outputs = null;
        
        // Keyed by template name, so its size is the rejected count used in the dialogs. Two
        // templates with the same name count once.
        Map<String,Primer3Options> rejectedPrimerOptions = new HashMap<String,Primer3Options>();


        if(!options.isTestingAllPrimers()) {
            progressListener.setMessage("Checking input sequences");
            progressListener.setIndeterminateProgress();
        }
        // searchSequences returns null when cancelled. The cancellation check on the next line
        // must therefore come before any use of searchResult.
        PrimerSearchResult searchResult = searchSequences(documentsToSearch, options, progressListener);
        if(progressListener.isCanceled()) return errorResults;
        List<PrimerTemplate> unmatched = searchResult.getUnmatchedTemplates();

        // Removing before adding keeps each unmatched template in excluded only once, even if the
        // caller already listed it as skipped.
        excluded.removeAll(unmatched);
        excluded.addAll(unmatched);

        // From here documentsToSearch holds only templates that produced at least one oligo
        // combination.
        documentsToSearch.removeAll(excluded);

        // Each key is a three-element list of expanded oligo strings (left, right, probe), with an
        // empty string for a kind that was not searched. Its value lists the distinct lower-case
        // template strings in which that combination occurs.
        HashMap<ArrayList<String>, ArrayList<String>> matches = searchResult.getMatches();

        // Every searched template starts at Double.MAX_VALUE, so its first Primer3 output is
        // always accepted, and a later output replaces it only when its penalty is equal or lower.
        HashMap<PrimerTemplate, Double> oldpairPenalty = new HashMap<PrimerTemplate, Double>();
        for(PrimerTemplate doc : documentsToSearch) {
            oldpairPenalty.put(doc, Double.MAX_VALUE);
        }

        HashMap<String, String> failureExplanation = new HashMap<String, String>();

        if(!options.isTestingAllPrimers()) {
            progressListener.setMessage(options.isTesting() ? "Testing primers" : "Designing primers");
        }


        // Progress runs from 0.3 after the input check, through 0.6 shared equally by the match
        // groups, to 1.0 at the end. With four groups, group two starts at 0.3 + 1/4 × 0.6 = 0.45.
        int numMatchGroups = matches.size();
        double groupNumber = 0;

        if(!options.isTestingAllPrimers()) progressListener.setProgress(0.3);

        // Each distinct oligo combination gets its own Primer3 run, because the input oligo values
        // in options are overwritten with that group's exact expanded strings before the run.
        for(ArrayList<String> primeStrings : matches.keySet()) {
            groupNumber++;
            ArrayList<String> prime3sequences = matches.get(primeStrings);
            
            // Indices 0, 1 and 2 match the left, right and probe order in which searchSequences
            // builds the key lists.
            if(forwardOligoTask) options.setValue("PRIMER_LEFT_INPUT", primeStrings.get(0));
            if(reverseOligoTask) options.setValue("PRIMER_RIGHT_INPUT", primeStrings.get(1));
            if(probe) options.setValue("PRIMER_INTERNAL_OLIGO_INPUT", primeStrings.get(2));

            // All template strings that contain this combination go into a single Primer3 call. A
            // null answer means the execution was killed, so the run ends with the empty results.
            String output = runPrimer3(prime3sequences.toArray(new String[0]), options, progressListener);
            if(output == null) return errorResults;

            // One Primer3Options is parsed per output record, and each record corresponds to one
            // input sequence of this group.
            outputs = parseOptions(output, options, allDocuments);

            assert outputs.length == prime3sequences.size() : "aoooooga";

            double sequenceGroup = 0.0;
            double totalSequenceGroups = outputs.length;

            // Each record's SEQUENCE value is mapped back to every template whose expanded strings
            // include it, so templates with identical sequences each receive the same record.
            for(Primer3Options out : outputs) {

                for(PrimerTemplate document : searchResult.templatesContaining(out.getValueAsString("SEQUENCE"))) {
                    // Progress inside a group adds the share of records already handled. For
                    // example, in group 1 of 2 with record 1 of 4 done, this gives 0 + 0.3 + 1/4 ×
                    // 0.6/2 = 0.375.
                    if(!options.isTestingAllPrimers() && progressListener.setProgress((groupNumber-1)/numMatchGroups * 0.6 + 0.3 + sequenceGroup/totalSequenceGroups*0.6/numMatchGroups)) return errorResults;
                    
                    String name = document.getName();

                    // A warning is recorded only if it is not in warningsToIgnore and is not
                    // blank, whitespace or the text null. The first entry for a template comes
                    // from getExplainInfo, and later text is appended on a new line only when the
                    // stored explanation does not already contain the warning.
                    String warning = "";
                    if(out.getValueAsString("PRIMER_WARNING").length() > 0) {
                        warning = out.getValueAsString("PRIMER_WARNING");
                        if(!warningsToIgnore.contains(warning)) {
                            if(warning != null && !warning.equals("") && !warning.matches("\\s+") && !warning.equals("null")) {
                                if(failureExplanation.get(name) == null) failureExplanation.put(name, out.getExplainInfo(name, forwardOligoTask, reverseOligoTask, probe));
                                else if(!failureExplanation.get(name).contains(warning)) failureExplanation.put(name, failureExplanation.get(name) + "\n" + out.getValueAsString(warning));
                            }
                        }
                    }
                    // Primer3 errors are collected per template in the same way: the first one is
                    // stored, and later ones are appended on a new line unless already present.
                    if(out.getValueAsString("PRIMER_ERROR").length() > 0) {
                        String error = out.getValueAsString("PRIMER_ERROR");
                        if(failureExplanation.get(name) == null) failureExplanation.put(name, error);
                        else if(!failureExplanation.get(name).contains(error)) failureExplanation.put(name, failureExplanation.get(name) + "\n" + error);
                    }

                    // Chooses which penalty ranks this output. Both DO flags empty selects the
                    // internal-oligo penalty. Only the left flag empty selects the right penalty,
                    // and only the right flag empty selects the left penalty. Otherwise the pair
                    // penalty is used.
                    String pairPenaltyKeyActual = pairPenaltyKey;
                    if(options.getValueAsString("DO_LEFT_PRIMER").equals("") && options.getValueAsString("DO_RIGHT_PRIMER").equals("")) {
                        pairPenaltyKeyActual = pairPenaltyKey.replaceAll("PAIR", "INTERNAL_OLIGO");
                    }else {
                        if(options.getValueAsString("DO_LEFT_PRIMER").equals("")) pairPenaltyKeyActual = pairPenaltyKey.replaceAll("PAIR", "RIGHT");
                        if(options.getValueAsString("DO_RIGHT_PRIMER").equals("")) pairPenaltyKeyActual = pairPenaltyKey.replaceAll("PAIR", "LEFT");
                    }
                    // A record without the chosen penalty counts as Double.MAX_VALUE. It then
                    // still beats the initial value but loses to any record that reported a real
                    // penalty.
                    double newPairPenalty = Double.MAX_VALUE;
                    if(!out.getValueAsString(pairPenaltyKeyActual).equals("")) newPairPenalty = Double.parseDouble(out.getValueAsString(pairPenaltyKeyActual));

                    // Keeps only the best-scoring record per template. Because result.set below
                    // replaces the template's list, a later record with an equal or lower penalty
                    // overwrites the annotations from an earlier one.
                    if(newPairPenalty > oldpairPenalty.get(document)) {
                        continue;
                    }
                    oldpairPenalty.put(document, newPairPenalty);

                    List<SequenceAnnotation> sortedAnnotations = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> finalForwardAnnotations = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> finalReverseAnnotations = new ArrayList<SequenceAnnotation>();
                    List<SequenceAnnotation> finalProbeAnnotations = new ArrayList<SequenceAnnotation>();

                    // Maps each annotation back to the PrimerOligo it came from, so its group and
                    // name can be looked up after pruning has reshuffled the lists.
                    Map<SequenceAnnotation, PrimerOligo> associatedOligos = new HashMap<SequenceAnnotation, PrimerOligo>();

                    // annotationCount becomes the length of the longest of the three lists. The
                    // lists line up by Primer3 result rank, so index i in each belongs to the same
                    // candidate set.
                    int annotationCount = 0;
                    if (forwardOligoTask) {
                        for (PrimerOligo oligo : out.getOligos("_LEFT", options)) {
                            SequenceAnnotation annotation = oligo.getAnnotation();
                            finalForwardAnnotations.add(annotation);
                            associatedOligos.put(annotation, oligo);
                        }
                        annotationCount = Math.max(annotationCount, finalForwardAnnotations.size());
                    }

                    if (reverseOligoTask) {
                        for (PrimerOligo oligo : out.getOligos("_RIGHT", options)) {
                            SequenceAnnotation annotation = oligo.getAnnotation();
                            finalReverseAnnotations.add(annotation);
                            associatedOligos.put(annotation, oligo);
                        }

                        annotationCount = Math.max(annotationCount, finalReverseAnnotations.size());
                    }
                    
                    if (probe) {
                        for (PrimerOligo oligo : out.getOligos("_INTERNAL_OLIGO", options)) {
                            SequenceAnnotation annotation = oligo.getAnnotation();
                            finalProbeAnnotations.add(annotation);
                            associatedOligos.put(annotation, oligo);
                        }
                        annotationCount = Math.max(annotationCount, finalProbeAnnotations.size());
                    }

                    List<Integer> annotationsToRemove = new ArrayList<Integer>();
                    // Pruning applies only when designing, where extra candidates were requested.
                    // In testing mode every returned oligo is kept.
                    if(!options.isTesting()) {
                        for (int i = 0; i < annotationCount; i++) {
                            // For each rank, a kind with no annotations counts as satisfied.
                            // Otherwise the rank's oligo sequence from the Primer3 record must
                            // have no more expanded variants than the maximum degeneracy, or the
                            // whole rank is marked for removal.
                            boolean haveForwardPrimer = (finalForwardAnnotations.isEmpty() || isWithinDegeneracy(out.getOptionValue("_LEFT", "PRIMER&#_SEQUENCE", i), document, options));
                            boolean haveReversePrimer = (finalReverseAnnotations.isEmpty() || isWithinDegeneracy(out.getOptionValue("_RIGHT", "PRIMER&#_SEQUENCE", i), document, options));
                            boolean haveProbe = (finalProbeAnnotations.isEmpty() || isWithinDegeneracy(out.getOptionValue("_INTERNAL_OLIGO", "PRIMER&#_SEQUENCE", i), document, options));
                            if(!(haveForwardPrimer && haveReversePrimer && haveProbe)){
                                annotationsToRemove.add(i);
                            }
                        }

                        // Fills the removal list up to the surplus over the user's count, taking
                        // ranks from the highest down and skipping ones already marked. Example:
                        // 155 ranks, numReturn 5 and 3 marked for degeneracy; ranks 154 downward
                        // are added until 150 are marked, which keeps the best 5 unmarked ranks.
                        int numToRemoveNotInDegeneracy = annotationCount-numReturn;
                        int counter = annotationCount-1;
                        while(annotationsToRemove.size() < numToRemoveNotInDegeneracy && counter >= 0) {
                            if(!annotationsToRemove.contains(counter)) {
                                annotationsToRemove.add(counter);
                            }
                            counter--;
                        }
                        // Sorted ascending because pruneAnnotations walks the list from its end,
                        // removing higher positions before lower ones so the earlier indices still
                        // point at the right elements.
                        Collections.sort(annotationsToRemove);


                        pruneAnnotations(finalForwardAnnotations, associatedOligos, annotationsToRemove);
                        pruneAnnotations(finalReverseAnnotations, associatedOligos, annotationsToRemove);
                        pruneAnnotations(finalProbeAnnotations, associatedOligos, annotationsToRemove);
                        // The count drops by the ranks removed; it drives the group numbering loop
                        // below.
                        annotationCount = annotationCount - annotationsToRemove.size();
                    }

                    // Results are ordered forward primers, then reverse primers, then probes. This
                    // combined list is what the template finally receives.
                    sortedAnnotations.addAll(finalForwardAnnotations);
                    sortedAnnotations.addAll(finalReverseAnnotations);
                    sortedAnnotations.addAll(finalProbeAnnotations);

                    // Names each oligo. It prefers a name taken from the matching user-supplied
                    // oligo document; otherwise it uses the default name when one result was asked
                    // for, or an indexed name from the oligo's position within its own kind.
                    for(int counter = 0;  counter < sortedAnnotations.size(); counter++) {
                        SequenceAnnotation annotation = sortedAnnotations.get(counter);
                        PrimerOligo associatedOligo = associatedOligos.get(annotation);
                        associatedOligo.setAnnotation(annotation);
                        int number;
                        String originalName;
                        String group = associatedOligo.getGroup();
                        if(group.equals("_INTERNAL_OLIGO")) {
                            number = finalProbeAnnotations.indexOf(annotation);
                            originalName = matchOligoName(annotation, options.getProbeDoc(), options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT"));
                        }else if(group.equals("_LEFT")) {
                            number = finalForwardAnnotations.indexOf(annotation);
                            originalName = matchOligoName(annotation, options.getForwardPrimerDoc(), options.getValueAsString("PRIMER_LEFT_INPUT"));
                        }else  {
                            number = finalReverseAnnotations.indexOf(annotation);
                            originalName = matchOligoName(annotation, options.getReversePrimerDoc(), options.getValueAsString("PRIMER_RIGHT_INPUT"));
                        }
                        
                        if(originalName == null) {

                            // With numReturn 1 every oligo gets its group's default name. With
                            // more, the position in its own list, such as 0 or 1, is passed to
                            // indexedName.
                            originalName = numReturn == 1 ?PrimerOligo.defaultName(group):PrimerOligo.indexedName(number, group);
                        }
                        annotation.setName(originalName);
                        // Adds the naming progress within the current record, scaled so it never
                        // passes the share of this record.
                        if(!options.isTestingAllPrimers() && progressListener.setProgress((groupNumber-1)/numMatchGroups * 0.6 + 0.3 + sequenceGroup/totalSequenceGroups*0.6/numMatchGroups + (double) (counter+1)/ sortedAnnotations.size() * 0.6/numMatchGroups/totalSequenceGroups)) return errorResults;
                    }

                    sequenceGroup++;

                    // When primers were wanted but none survived, the explanation is recorded and
                    // the template's result is left empty. It is then counted as rejected after
                    // the loop.
                    if (usingPrimers && finalForwardAnnotations.isEmpty() && finalReverseAnnotations.isEmpty()) {
                        String explainText = out.getExplainInfo(name, forwardOligoTask, reverseOligoTask, probe);
                        if(explainText == null || explainText.equals("")) continue;
                        if(failureExplanation.get(name) == null) {
                            failureExplanation.put(name, explainText);
                        }else if(!failureExplanation.get(name).contains(explainText)) {
                            failureExplanation.put(name, failureExplanation.get(name) + "\n" + explainText);
                        }
                        continue;
                    } else if (probe && finalProbeAnnotations.isEmpty()) {
                        String explainText = out.getExplainInfo(name, forwardOligoTask, reverseOligoTask, probe);
                        if(explainText == null || explainText.equals("")) continue;
                        if(failureExplanation.get(name) == null) failureExplanation.put(name, out.getExplainInfo(name, forwardOligoTask, reverseOligoTask, probe));
                        else if(!failureExplanation.get(name).contains(explainText)){
                            failureExplanation.put(name, failureExplanation.get(name) + "; " + out.getExplainInfo(name, forwardOligoTask, reverseOligoTask, probe));
                        }
                        continue;
                    }
                    // The index comes from equality against allDocuments, so the annotations land
                    // in the slot of the first equal template.
                    int documentIndex = allDocuments.indexOf(document);
                    // Group numbering continues after the highest plugin group already found on
                    // the template and in its stored result, so new groups don't collide with
                    // earlier ones.
                    int group2 = nextGroupNumber(allDocuments.get(documentIndex).getAnnotations(), result.get(documentIndex));
                    // Rank i gets group group2 + i, so the forward, reverse and probe oligos of
                    // one rank share a group. Example: existing groups 0 to 2 give group2 = 3, and
                    // ranks 0 and 1 get groups 3 and 4.
                    for(int primerCounter = 0; primerCounter < annotationCount; primerCounter++) {
                        if(forwardOligoTask && primerCounter < finalForwardAnnotations.size()) {
                            finalForwardAnnotations.get(primerCounter).addQualifier("annotation group", "PrimerPlugin Group"+group2);
                        }
                        if(reverseOligoTask && primerCounter < finalReverseAnnotations.size()) {
                            finalReverseAnnotations.get(primerCounter).addQualifier("annotation group", "PrimerPlugin Group"+group2);
                        }
                        if(probe && primerCounter < finalProbeAnnotations.size()) {
                            finalProbeAnnotations.get(primerCounter).addQualifier("annotation group", "PrimerPlugin Group"+group2);
                        }
                        if(forwardOligoTask || reverseOligoTask || probe) {
                            group2 += 1;
                        }

                    }

                    // Replaces the template's list rather than adding to it, which is why only the
                    // lowest-penalty record survives.
                    result.set(documentIndex, sortedAnnotations);
                }
            }
            if(!options.isTestingAllPrimers() && progressListener.setProgress(groupNumber/numMatchGroups * 0.6+0.3)) return errorResults;
        }

        // A template that was searched but ended with no annotations, for example because its
        // explanation branch skipped it, is counted as rejected.
        for(PrimerTemplate doc : documentsToSearch) {
            if(result.get(allDocuments.indexOf(doc)).size() == 0) rejectedPrimerOptions.put(doc.getName(), new Primer3Options(options.getPreferenceClass(), allDocuments));
        }

        // The transfer step runs when any supplied oligo document, checked in forward, reverse,
        // probe order, is at most 150 bases long and carries no primer_bind or primer_bind_reverse
        // annotation. Once the flag is true, later documents are not checked.
        PrimerTemplate[] slippedOligos = new PrimerTemplate[]{options.getForwardPrimerDoc(), options.getReversePrimerDoc(), options.getProbeDoc()};
        boolean addToPrimerSlippage = false;
        for(PrimerTemplate slippedOligo : slippedOligos) {
            if(!addToPrimerSlippage && slippedOligo != null && slippedOligo.getLength() <= 150){
                boolean isNotPrimer = false;
                for(SequenceAnnotation annotation : slippedOligo.getAnnotations()) {
                    if(isPrimerBind(annotation)) isNotPrimer = true;
                }
                addToPrimerSlippage = !isNotPrimer;
            }
        }

        // For each record of the last group, transferAnnotations builds per-document lists marking
        // where the tested oligos sit on their own documents, and these are appended to the
        // matching result slots.
        if(outputs != null && outputs.length > 0 && addToPrimerSlippage) {
            //for each of the tested primers
            for(Primer3Options thisprimer : outputs) {
                //for each of the documents annotate the hybridization site
                List<List<SequenceAnnotation>> transferAnnotations = transferAnnotations(errorResults, result, thisprimer, allDocuments, options);
                int index = 0;
                for(List<SequenceAnnotation> someAnnotations : transferAnnotations) {
                    // Guards against a transferred list longer than result, so only existing
                    // document slots receive annotations.
                    if(index < result.size()) {
                        result.get(index).addAll(someAnnotations);
                    }
                    index++;
                }
            }
        }

        if(!options.isTestingAllPrimers()) progressListener.setProgress(1.0);
        if(progressListener.isCanceled()) return errorResults;

        //documents that couldn't be matched are not in the results and need to be added to the rejects
       for(PrimerTemplate document : searchResult.getUnmatchedTemplates()) {
            Primer3Options explain = new Primer3Options(options.getPreferenceClass(), allDocuments);
            String explainText = "Doesn't exist in sequence";
            // The flag is true when the forward oligo had no match in at least one expansion of
            // this template.
            if(searchResult.hasLeftBinding(document)) {
                Options.Option forwardOption = explain.addStringOption("PRIMER&_EXPLAIN".replaceAll("&", "_LEFT"), "", explainText);
                forwardOption.restoreDefault();
            }
            if(searchResult.hasRightBinding(document)) {
                Options.Option reverseOption = explain.addStringOption("PRIMER&_EXPLAIN".replaceAll("&", "_RIGHT"), "", explainText);
                reverseOption.restoreDefault();
            }
            if(searchResult.hasInternalBinding(document)) {
                Options.Option internalOption = explain.addStringOption("PRIMER&_EXPLAIN".replaceAll("&", "_INTERNAL_OLIGO"), "", explainText);
                internalOption.restoreDefault();
            }

            rejectedPrimerOptions.put(document.getName(), explain);
            failureExplanation.put(document.getName(), explainText);
        }

        // numDocuments counts the unmatched templates plus the searched ones. Example: 5
        // documents, 1 skipped and 1 unmatched leave 3 searched, so numDocuments = 1 + 3 = 4.
        int numRejected = rejectedPrimerOptions.size();
        int numDocuments = searchResult.getCount() + documentsToSearch.size();

        boolean testingMultipleSequences = documentsToSearch.size() > 1;

        // Picks the wording for the dialogs. A single primer direction reads primer, both read
        // primers, primers with a probe read primers and DNA probe, and a probe-only task reads
        // DNA probe.
        String primerType;
        if(usingPrimers) {
                if(probe) {
                primerType = "primers and DNA probe";
            }else {
                if(!reverseOligoTask || !forwardOligoTask) {
                    primerType = "primer";
                }else {
                    primerType = "primers";
                }
            }
        }else {
            primerType = "DNA probe";
        }
        // The article depends on whether the wording contains the letter s. For example, primers
        // gives these primers, while primer gives this primer.
        String resultType = (primerType.contains("s") ? "these " : "this ") + primerType;

        if(numRejected > 0) {
            StringBuilder finalMessage = new StringBuilder();
            // Explanations for the rejected templates are appended one after another under this
            // heading, and templates without an explanation add nothing.
            StringBuilder details = new StringBuilder("<b><u>Reasons Primers Were Rejected</u></b>\n");
            for(Map.Entry<String, Primer3Options> entry : rejectedPrimerOptions.entrySet()) {
                String template = entry.getKey();
                if(failureExplanation.get(template) != null) details.append(failureExplanation.get(template));
            }
            // When every template was rejected in design mode with a maximum degeneracy above 1,
            // the run is repeated with half the degeneracy and the original return count. Example:
            // 8 retries at 4, then 2, then 1, and with integer division 3 goes straight to 1.
            if(numRejected == numDocuments) {
                if(!options.isTesting() && options.getMaxDegeneracy() > 1) {
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            options.setValue("MAXIMUM_DEGENERACY", options.getMaxDegeneracy()/2);
                            options.setValue("PRIMER_NUM_RETURN", numReturn);
                        }
                    });
                    // The retry uses an empty progress listener and returns its own result, so the
                    // dialogs here are shown only by the last attempt.
                    return designPrimers(options, ProgressListener.EMPTY, allDocuments, documentsToSkip);
                }

                String dialogHeader;
                if(options.isTesting()) {
                    dialogHeader = "Test Results";
                    if(numDocuments == 1) {
                        finalMessage.append("This sequence isn't");
                    }else {
                        finalMessage.append("None of the ").append(numDocuments).append(" sequences are");
                    }
                    finalMessage.append(" compatible with ").append(resultType);
                }else {
                    dialogHeader = "No Primers or Probes Found";
                    String primerlines;
                    if(primerType.contains("s")) primerlines = primerType + " were";
                    else primerlines = primerType + " was";
                    finalMessage.append("No suitable ").append(primerlines).append(" found in any of the sequences.");

                }
                // The information dialog appears only with a GUI, outside all-combinations testing
                // and when no test run is active. Either way, the empty results are returned.
                if(!options.isTestingAllPrimers() && options.usingGUI() && !TestGeneious.isRunningTest()) {
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, dialogHeader, null, Dialogs.DialogIcon.INFORMATION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");
                    Dialogs.showMoreOptionsDialog(dialogOptions, finalMessage.toString(), details.toString());
                }
                return errorResults;
            }else {

                String dialogHeader;
                if(options.isTesting()) {
                    dialogHeader = "Test Results";
                    finalMessage.append(numDocuments-numRejected).append(" of the ").append(numDocuments);
                    finalMessage.append(" sequences are compatible with ").append(resultType);
                }else {
                    dialogHeader = "No Primers or Probes Found";
                    String primerlines;
                    if(primerType.contains("s")) primerlines = primerType + " were";
                    else primerlines = primerType + " was";
                    finalMessage.append("No suitable ").append(primerlines).append(" found in ");
                    if(testingMultipleSequences) {
                        finalMessage.append(numRejected).append(" of the ").append(documentsToSearch.size()).append(" possible target sequences.");
                    }else {
                        finalMessage.append("the sequence.");
                    }
                }
                if(!options.isTestingAllPrimers() && options.usingGUI()) {
                    // Plural wording applies when at least two templates succeeded. Example: with
                    // 4 documents, 1 rejected leaves 3, so the prompt asks about sequences, while
                    // 3 rejected leaves one sequence.
                    boolean plural = numRejected < (numDocuments-1);
                    finalMessage.append("\n\nDo you wish to annotate ").append(resultType).append(" on the successful sequence").append(plural ? "s?" : "?");
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, dialogHeader, null, Dialogs.DialogIcon.QUESTION);
                    dialogOptions.setMoreOptionsButtonText("Details", "Hide Details");

                    // Any answer other than YES discards every result, including those for the
                    // successful templates.
                    if(!Dialogs.showMoreOptionsDialog(dialogOptions, finalMessage.toString(), details.toString()).equals(Dialogs.YES)) {
                        return errorResults;
                    }
                }
            }
        } else {
            //No rejections
            if(options.isTesting()) {
                // With no rejections, testing mode asks before annotating unless all combinations
                // are being tested. Design mode returns its results without a prompt.
                boolean doAllTests = (Boolean)options.getValue("TEST_ALL_COMBINATIONS_OF_SELECTED_PRIMERS");
                if(!doAllTests) {
                    StringBuilder dialogText
                            = new StringBuilder("All of the sequences are compatible with ").append(resultType);
                    dialogText.append("\n\nDo you wish to annotate ").append(resultType)
                            .append(" on the sequence").append(testingMultipleSequences ? "s?" : "?");
                    if(!options.isTestingAllPrimers() && options.usingGUI() && !(Dialogs.showYesNoDialog(dialogText.toString(),
                            "Test Results", null, Dialogs.DialogIcon.QUESTION))) {
                        return errorResults;
                    }
                }
            }
        }
        // Holds because every slot was created at the start and result.set only replaces existing
        // entries.
        assert result.size() == allDocuments.size() : "oh nose!";
        return result;
    }

    /**
     * Removes the given positions from one kind's list and expects the position list sorted
     * ascending, since it walks it from the end. An empty list is left alone, so a kind that was
     * not designed passes through. A single survivor gets the default name for its group, because
     * numbering makes no sense for one oligo.
     */
    private void pruneAnnotations(List<SequenceAnnotation> annotationList, Map<SequenceAnnotation, PrimerOligo> associatedOligos, List<Integer> annotationsToRemove2) {
        for(int toRemove = annotationsToRemove2.size()-1; toRemove >= 0; toRemove--) {
            int index = annotationsToRemove2.get(toRemove);
            if(!annotationList.isEmpty()) annotationList.remove(index);
        }

        if(annotationList.size() == 1) {
            PrimerOligo associatedOligo = associatedOligos.get(annotationList.get(0));
            annotationList.get(0).setName(PrimerOligo.defaultName(associatedOligo.getGroup()));
            associatedOligos.put(annotationList.get(0), associatedOligo);
        }
    }

    /**
     * Looks for a name in the user-supplied oligo document. The document's own name is used when
     * it has no annotations or its length equals the oligo annotation's first interval. Otherwise
     * a primer-binding annotation whose region spells the oligo, or its reverse complement for
     * primer_bind_reverse, gives annotation name on document name. Null tells the caller to
     * generate a name.
     */
    private String matchOligoName(SequenceAnnotation annotation, PrimerTemplate forwardPrimerDoc, String forwardPrimer) {
        if(forwardPrimerDoc != null) {
            if(forwardPrimerDoc.getAnnotations().size() == 0 || forwardPrimerDoc.getLength() == annotation.getIntervals().get(0).getLength()) {
                return forwardPrimerDoc.getName();
            }else {
                for(SequenceAnnotation checkAnnotation : forwardPrimerDoc.getAnnotations()) {
                    if(isPrimerBind(checkAnnotation)) {
                        SequenceAnnotationInterval primerInterval = checkAnnotation.getIntervals().get(0);
                        // Turns the 1-based inclusive interval into subSequence bounds. Example:
                        // interval 3 to 22 gives subSequence(2, 22), which is 20 characters.
                        int primerFrom = primerInterval.getMinimumIndex()-1;
                        int primerTo = primerInterval.getMaximumIndex();
                        if(primerFrom > 0 && primerTo <= forwardPrimerDoc.getLength()) {
                            CharSequence subsequence = forwardPrimerDoc.getSequenceChars().subSequence(primerFrom, primerTo);
                            if(forwardPrimer.equalsIgnoreCase(subsequence.toString())) {
                                return checkAnnotation.getName() + " on " + forwardPrimerDoc.getName();
                            }else if(checkAnnotation.getType().equals("primer_bind_reverse")) {
                                if(Utils.reverseComplement(forwardPrimer).equalsIgnoreCase(subsequence.toString())) {
                                    return checkAnnotation.getName() + " on " + forwardPrimerDoc.getName();
                                }
                            }
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Treats both binding directions as primer annotations. Probe annotations do not count here.
     */
    private boolean isPrimerBind(SequenceAnnotation annotation) {
        return annotation.getType().equals("primer_bind") || annotation.getType().equals("primer_bind_reverse");
    }


    /**
     * Splits the primer3 output on the "=" record separator lines, then parses a Primer3Options object from
     * each of the outputs
     * @param primer3Output outputs
     * @param originalOptions the options object for the test; used to help reconstruct Primer3Options objects
     *                        from the primer3 outputs
     * @param documents the documents given to each parsed Primer3Options
     * @return list of options
     * @throws DocumentOperationException if an output can't be parsed
     */
    private static Primer3Options[] parseOptions(String primer3Output, Primer3Options originalOptions, List<PrimerTemplate> documents) throws DocumentOperationException {
        // Primer3 separates its records with a line holding only an equals sign. Splitting an
        // empty string still gives one empty element, so the next line turns empty output into
        // zero records.
        String[] outputs =  primer3Output.split("\n=\n");
        if(primer3Output.length() == 0) outputs = new String[0];
        Primer3Options[] allOutputs = new Primer3Options[outputs.length];
        for(int i = 0 ; i < outputs.length; i++ ) {
            String out = outputs[i];
            allOutputs[i] = new Primer3Options(originalOptions.getPreferenceClass(), documents);
            try {
                // Each record is read into a fresh options object of the same preference class as
                // the run, and a read failure becomes a DocumentOperationException carrying its
                // message.
                allOutputs[i].fromString(out);
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage());
            }
        }
        return allOutputs;
    }



    /**
     * Counts the number of non-degenerate oligos that the given oligo stands for
     * @param oligo contains degenerate bases
     * @param document sequence
     * @param options supplies the maximum degeneracy
     * @return whether the count is less than or equal to the options' maximum degeneracy
     */
    private boolean isWithinDegeneracy(String oligo, PrimerTemplate document, Primer3Options options) {
        // The count is the product of the number of canonical bases each character stands for.
        // Example: ACNR gives 1 × 1 × 4 × 2 = 8, which fails with a maximum degeneracy of 4 and
        // passes with 8.
        int degeneracy = 1;
        for(char base : oligo.toCharArray()) {
            degeneracy *= Nucleotides.getState(base).getCanonicalStates().size();
        }
        return degeneracy <= options.getMaxDegeneracy();
    }

    /**
     * Locates the interval of an oligo within a sequence string, 1 indexed
     * @param longSequence sequence string to be searched; sequences of up to 150 bases are taken whole
     * @param oligo targetted sequence
     * @return {start, end}, or an empty array if the oligo is not found
     */
    private int[] locateInSequence(String longSequence, String oligo) {
        // A sequence of at most 150 bases is taken as the oligo itself and spans its whole length.
        // Longer ones use the first occurrence. Example: an oligo of 20 bases found at index 9
        // gives {10, 30}.
        if(longSequence.length() <= 150) {
            return new int[]{1, longSequence.length()};
        }
        if(longSequence.contains(oligo)) {
            return new int[]{longSequence.indexOf(oligo)+1, longSequence.indexOf(oligo)+1+oligo.length()};
        }
        return new int[0];
    }


    /**
     * Returns Primer3Options for the given documents
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return getOptions(documents, selectionRange, false);
    }

    /**
     * Only the first document's first sequence decides whether an alignment is nucleotide. The
     * templates are wrapped and handed to a new Primer3Options, and onAlignment is called once for
     * every alignment among the documents.
     */
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, boolean reload) throws DocumentOperationException {
        if( SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            if(SequenceType.NUCLEOTIDE != SequenceUtilities.getSequenceType(((SequenceAlignmentDocument) documents[0].getDocument()).getSequence(0))) {
                throw new DocumentOperationException("Primers can only be designed on nucleotide sequences or alignments");
            }
        }


        ArrayList<PrimerTemplate> convertedDocuments = wrapDocuments(documents);
        Primer3Options options = new Primer3Options(Primer3Options.class, selectionRange, convertedDocuments, reload);
        for(AnnotatedPluginDocument document : documents) {
            if (document.getDocument() instanceof SequenceAlignmentDocument) {
                options.onAlignment();
            }
        }
        return options;

    }

    
    /**
     * A nucleotide document is wrapped as is. Each sequence of an alignment becomes a new
     * nucleotide document holding its name, description and residues, dated now, and an
     * IllegalArgumentException while building it is reported as a non-nucleotide alignment. Any
     * other document type stops the operation.
     */
    protected ArrayList<PrimerTemplate> wrapDocuments(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        ArrayList<PrimerTemplate> convertedDocuments = new ArrayList<PrimerTemplate>();

        for(AnnotatedPluginDocument document : documents) {
            if (document.getDocument() instanceof NucleotideSequenceDocument) {
                convertedDocuments.add(new PrimerTemplate(document));
            } else if (document.getDocument() instanceof SequenceAlignmentDocument) {
                for (SequenceDocument sequence: ((SequenceAlignmentDocument)document.getDocument()).getSequences()) {
                    try {
                        DefaultNucleotideSequence newSequence = new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), sequence.getSequenceString(), new Date());
                        convertedDocuments.add(new PrimerTemplate(DocumentUtilities.createAnnotatedPluginDocument(newSequence)));
                    } catch (IllegalArgumentException e) {
                        throw new DocumentOperationException("This plugin only supports alignments of nucleotide sequences");
                    }
                }
            } else {
               throw new DocumentOperationException("Unsupported sequence format.  \nMust be either a Nucleotide or contain Nucleotide Documents" + document.getClass());
            }
        }
        return convertedDocuments;
    }



    //Primer3 warnings that are not reported to the user
    private static final List<String> warningsToIgnore= new ArrayList<String>();
    static {
        warningsToIgnore.add("Non-default inside penalty or outside penalty has no effect when number of targets is 0");
        warningsToIgnore.add("Unrecognized base in input sequence");
    }


    /**
     * Returns one more than the highest number found in any annotation group qualifier containing
     * PrimerPlugin Group, across all given lists, or 0 when there is none. Example: groups 0 and 2
     * give 3.
     */
    private int nextGroupNumber(List<SequenceAnnotation> ... annotations){
        List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>();
        for(List<SequenceAnnotation> these : annotations) allAnnotations.addAll(these);
        int maxGroup = 0;
        for(SequenceAnnotation annotation  : allAnnotations) {
            if(annotation.getQualifierValue("annotation group").contains("PrimerPlugin Group")) {
                int current = Integer.parseInt(annotation.getQualifierValue("annotation group").replace("PrimerPlugin Group", ""))+1;
                if(current >= maxGroup) {
                    maxGroup = current;
                }
            }
        }
        return maxGroup;
    }


    /**
     * Builds annotations marking where the tested oligos sit on their own documents
     * @param disruptedannotations the annotations to start from
     * @param allsocks the annotations found on each document
     * @param thisprimer one Primer3 output; supplies the oligo sequences
     * @param documents the documents
     * @param ofalloptions the options of the whole run; supplies the oligo documents and settings
     * @return annotations per document
     * @throws DocumentOperationException
     */
    private List<List<SequenceAnnotation>> transferAnnotations(List<List<SequenceAnnotation>> disruptedannotations, List<List<SequenceAnnotation>> allsocks, Primer3Options thisprimer, List<PrimerTemplate> documents, Primer3Options ofalloptions) throws DocumentOperationException {
        List<List<SequenceAnnotation>> mergedAnnotations = new ArrayList<List<SequenceAnnotation>>();
        // Copies only the outer list, so the set calls below replace entries in the copy and leave
        // the caller's list untouched.
        mergedAnnotations.addAll(disruptedannotations);
        boolean hitsAnnotations = false;
        for (List<SequenceAnnotation> someAnnotations : allsocks) {
            for (SequenceAnnotation annotation : someAnnotations) {
                hitsAnnotations = true;
                String optionString;
                PrimerTemplate sd ;
                if (annotation.getType().equals("primer_bind")) {//forward primer
                    sd = ofalloptions.getForwardPrimerDoc();
                    optionString = "PRIMER_LEFT_INPUT";
                } else if (annotation.getType().equals("primer_bind_reverse")) {//reverse primer
                    sd = ofalloptions.getReversePrimerDoc();
                    optionString = "PRIMER_RIGHT_INPUT";
                }else if (annotation.getType().equals("DNA probe bind")) {//probe
                    sd = ofalloptions.getProbeDoc();
                    optionString = "PRIMER_INTERNAL_OLIGO_INPUT";
                } else {
                    continue;
                }

                // Skips annotation types whose oligo document was not supplied, for example a
                // reverse primer typed in as text.
                if(sd == null)continue;

                int[] interval;

                interval = locateInSequence( sd.getSequenceString(), thisprimer.getValueAsString(optionString));
                SequenceAnnotation sa = new  SequenceAnnotation(annotation.getName(), annotation.getType());
                // When the record's oligo string differs from the annotation's Sequence qualifier,
                // the interval ends are swapped, giving the copy the opposite orientation.
                if(!thisprimer.getValueAsString(optionString).equalsIgnoreCase(annotation.getQualifierValue("Sequence"))) {
                    int temp = interval[0];
                    interval[0] = interval[1];
                    interval[1] = temp;
                }
                sa.addInterval(interval[0], interval[1]);
                for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {

                    // Qualifiers starting with Pair are dropped unless a target is selected or the
                    // pair is tested on a generated sequence. All other qualifiers are copied
                    // across.
                    if(!ofalloptions.isTargetSelected() && !(Boolean)ofalloptions.getValue("TEST_PAIR_ON_GENERATED_SEQUENCE") && qualifier.getName().startsWith("Pair")) {
                        continue;
                    }

                    sa.addQualifier(qualifier);
                }

                List<SequenceAnnotation> singlemismatch = new ArrayList<SequenceAnnotation>();
                singlemismatch.add(sa);

                int childindex = indexOfDocument(sd.getDocument(),documents);
                // With a target selected, the copy is placed only when neither the oligo
                // document's own annotations nor its current results already hold that type.
                // Without a target it always replaces that document's entry.
                if(ofalloptions.isTargetSelected()) {
                    List<SequenceAnnotation> contains1 = SequenceUtilities.getAnnotationsOfType(documents.get(childindex).getAnnotations(), sa.getType());
                    List<SequenceAnnotation> contains2 = SequenceUtilities.getAnnotationsOfType(allsocks.get(childindex), sa.getType());
                    boolean targetContains = !(contains1.isEmpty() && contains2.isEmpty());
                    if(!targetContains) {
                        mergedAnnotations.set(childindex, singlemismatch);
                    }
                }else {
                    mergedAnnotations.set(childindex, singlemismatch);
                }
            }
        }
        if(!hitsAnnotations) {
            return disruptedannotations;
        }else {
            return mergedAnnotations;
        }
    }



    /**
     * Annotations whose first interval starts past the template length are replaced by copies with
     * an offset of minus that length; all others are kept as they are. The result has one list per
     * document and reads annotations by the same index. Example: a length of 1000 turns a start at
     * 1005 into 5.
     */
    protected static List<List<SequenceAnnotation>> offsetAnnotations(List<List<SequenceAnnotation>> annotations, List<PrimerTemplate> documents) {
        List<List<SequenceAnnotation>> fixedAnnotations = new ArrayList<List<SequenceAnnotation>>();
        for(int document = 0 ; document < documents.size(); document++) {
            List<SequenceAnnotation> thisAnnotationBin = new ArrayList<SequenceAnnotation>();
            List<SequenceAnnotation> trioBin = annotations.get(document);
            int doclen = documents.get(document).getLength();
            for(SequenceAnnotation thisAnnotation : trioBin) {
                // Such starts come from the doubled or extended strings that searchSequences
                // builds for circular templates.
                thisAnnotationBin.add(startsAfter(doclen, thisAnnotation) ? new SequenceAnnotation(thisAnnotation, -doclen) : thisAnnotation);
            }
            fixedAnnotations.add(thisAnnotationBin);
        }
        return fixedAnnotations;
    }

    /**
     * Only the first interval's minimum index is compared, so an annotation that merely ends past
     * the length is left in place.
     */
    private static boolean startsAfter(int len, SequenceAnnotation annotation) {
        return annotation.getIntervals().get(0).getMinimumIndex() > len;
    }


    /**
     * Expands an oligo and returns the expanded variants that occur in a sequence
     * @param sequence the sequence
     * @param oligoRegExp the oligo, possibly with degenerate bases
     * @param reverseComplement the reverse complement of each variant is searched for
     */
    private ArrayList<String> findOligoMatches(String sequence, String oligoRegExp, boolean reverseComplement, int numberOfAllowedMisMatches, int mismatchRangeFrom, int mismatchRangeTo, ProgressListener progressListener) {
        // First the oligo's degenerate bases are expanded with an unlimited count. Each resulting
        // string is then expanded again with the allowed mismatch count within the percent range.
        // Each candidate is lower-cased and kept if it, or its reverse complement when requested,
        // occurs in the sequence, which must therefore already be lower case. A cancellation gives
        // an empty list.
        DegenerateExpander expander = new DegenerateExpander(oligoRegExp.toString(),Integer.MAX_VALUE, progressListener);
        ArrayList<String> matches = new ArrayList<String>();
        while(expander.hasNext()) {
            String nonDegenerate = expander.next();
            DegenerateExpander expander2 = new DegenerateExpander(nonDegenerate, numberOfAllowedMisMatches, mismatchRangeFrom, mismatchRangeTo, progressListener);
            while(expander2.hasNext()) {
                if(progressListener.isCanceled()) return new ArrayList<String>();
                String current = expander2.next().toLowerCase();
                if(reverseComplement) {

                    // The stored match is the candidate itself, not its reverse complement, so
                    // callers always receive strings in the oligo's own orientation.
                    if(sequence.contains(Utils.reverseComplementWithGaps(current).toLowerCase())) matches.add(current);
                }else {
                    if(sequence.contains(current)) matches.add(current);
                }
            }
        }
        return matches;
    }


    /**
     * Bundles everything searchSequences learns. count is the number of unmatched templates, the
     * binding flags exist only for unmatched ones, and each template maps to the expanded strings
     * that gave any oligo combination.
     */
    private static class PrimerSearchResult {
        private int count;
        private List<PrimerTemplate> unmatchedTemplates;
        private List<PrimerTemplate> matchedTemplates;
        private HashMap<ArrayList<String>, ArrayList<String>> matchesByKey;
        private HashMap<PrimerTemplate, ArrayList<String>> templatesBySequence;
        private HashMap<PrimerTemplate, boolean[]> bindingFlags;
        public PrimerSearchResult(HashMap<PrimerTemplate, boolean[]> bindingFlags, int count, List<PrimerTemplate> matchedTemplates, List<PrimerTemplate> unmatchedTemplates, HashMap<ArrayList<String>, ArrayList<String>> matchesByKey, HashMap<PrimerTemplate, ArrayList<String>> templatesBySequence) {
            this.count = count;
            this.matchedTemplates = matchedTemplates;
            this.unmatchedTemplates = unmatchedTemplates;
            this.matchesByKey = matchesByKey;
            this.templatesBySequence = templatesBySequence;
            this.bindingFlags = bindingFlags;
        }

        /**
         * Indicates whether the forward primer was not found in this unmatched document.
         */
        public boolean hasLeftBinding(PrimerTemplate document) {
            // A template without flags, which is every matched template, reports false.
            boolean[] flags = bindingFlags.get(document);
            return flags != null && flags[0];
        }

        public boolean hasRightBinding(PrimerTemplate document) {
            boolean[] flags = bindingFlags.get(document);
            return flags != null && flags[1];
        }
        public boolean hasInternalBinding(PrimerTemplate document) {
            boolean[] flags = bindingFlags.get(document);
            return flags != null && flags[2];
        }

        public int getCount() {
            return count;
        }

        public List<PrimerTemplate> getUnmatchedTemplates() {
            return unmatchedTemplates;
        }

        public HashMap<ArrayList<String>, ArrayList<String>> getMatches() {
            return matchesByKey;
        }

        /**
         * Scans every template and returns those whose recorded strings include the exact string.
         * The order follows the hash map's iteration order.
         */
        public List<PrimerTemplate> templatesContaining(String sequence) {
            ArrayList<PrimerTemplate> templates = new ArrayList<PrimerTemplate>();
            for(PrimerTemplate template : templatesBySequence.keySet()) {
                if(templatesBySequence.get(template).contains(sequence)) templates.add(template);
            }
            return templates;
        }
    }


    /**
     * Expands each template, once normally or without limit in testing mode, and searches every
     * expansion for each supplied oligo. It records every combination of matching variants
     * whenever all supplied oligos match that expansion. A template with no combination in any
     * expansion is unmatched. Returns null if cancelled.
     */
    private PrimerSearchResult searchSequences(
            List<PrimerTemplate> templates,
            final Primer3Options options,
            ProgressListener progressListener
    ) throws DocumentOperationException {

        int noHitsCount = 0;

        String forwardPrimerSequence = options.getValueAsString("PRIMER_LEFT_INPUT");
        String reversePrimerSequence = options.getValueAsString("PRIMER_RIGHT_INPUT");
        String internalOligoSequence = options.getValueAsString("PRIMER_INTERNAL_OLIGO_INPUT");

        HashMap<ArrayList<String>, ArrayList<String>> oligoMatches = new HashMap<ArrayList<String>, ArrayList<String>>();
        HashMap<PrimerTemplate, ArrayList<String>> templatesBySequence = new HashMap<PrimerTemplate, ArrayList<String>>();
        HashMap<PrimerTemplate, boolean[]> bindingFlags = new HashMap<PrimerTemplate, boolean[]>();
        List<PrimerTemplate> unmatchedTemplates = new ArrayList<PrimerTemplate>();




        for(PrimerTemplate template : templates) {

            boolean circular = template.getSequence().isCircular();

            boolean falseForwardBind = false;
            boolean falseReverseBind = false;
            boolean falseInternalBind = false;
            boolean falseAnyBind = true;

            // This value is passed to findOligoMatches as the number of allowed mismatches. It
            // stays 0 unless a target is selected and the non-matching option is enabled.
            int degeneracyAllowed = 0;
            int mismatchRangeFrom = 0;
            // The default range of 0 to 100 percent lets mismatches fall anywhere in the oligo.
            int mismatchRangeTo = 100;
            boolean hasRange = (Boolean)options.getValue("LIMIT_MISMATCH_REGION");
            if(hasRange) {
                mismatchRangeFrom =  (Integer) options.getValue("MISMATCHES_FROM_PERCENT");
                mismatchRangeTo =  (Integer) options.getValue("MISMATCHES_TO_PERCENT");
            }


            if(options.isTargetSelected() && (Boolean)options.getValue("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES_ENABLE")) {
                degeneracyAllowed = Integer.parseInt(options.getValueAsString("MAXIMUM_NUMBER_OF_NON_MATCHING_SEQUENCES"));
            }
            int copies = 1;
            if(options.isTesting()) copies = Integer.MAX_VALUE;


            DegenerateExpander oligoExpander = new DegenerateExpander(template.getSequenceString(), copies, progressListener);


            while(oligoExpander.hasNext()) {
                if(progressListener.isCanceled()) return null;

                ArrayList<String> forwardMatchSequences = new ArrayList<String>();
                ArrayList<String> reverseMatchSequences = new ArrayList<String>();
                ArrayList<String> internalMatchSequences = new ArrayList<String>();

                // Despite its name, this becomes true as soon as one supplied oligo has no match
                // in this expansion. Combinations are recorded only while it stays false.
                boolean allMatch = false;

                String sequenceString = oligoExpander.next().toLowerCase();
                String matchingSequence = sequenceString;

                // The included region is 1-based and inclusive. Example: length 100, from 90 to 10
                // on a circular template extends the string to 110 characters and searches
                // substring(89, 110), which is bases 90 to 100 followed by 1 to 10. From 5 to 20
                // searches substring(4, 20).
                if((Boolean)options.getValue("INCLUDED_REGION_ENABLE")) {
                    int f = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_FROM"));
                    int t = Integer.parseInt(options.getValueAsString("INCLUDED_REGION_TO"));
                    if(f > t) {
                        if(circular) {
                            // sequenceString itself is extended here, so the wrapped string is
                            // what gets stored and later sent to Primer3, and offsetAnnotations
                            // maps positions past the length back.
                            sequenceString = sequenceString + sequenceString.substring(0, t);
                            matchingSequence = sequenceString.substring(f-1, template.getLength() + t);
                        }else {
                            matchingSequence = sequenceString.substring(f-1);
                        }
                    }else {
                        matchingSequence = sequenceString.substring(f - 1, t);
                    }
                }else if(circular) {
                    // Doubling a circular template lets oligos that span the origin be found. The
                    // doubled string is also the one stored for Primer3.
                    sequenceString = sequenceString + sequenceString;
                    matchingSequence = sequenceString;
                }

                // An empty input means that oligo kind is not searched. Its list stays empty and
                // cannot set the no-match flag.
                if(forwardPrimerSequence.length() > 0) {

                    forwardMatchSequences = findOligoMatches(
                            matchingSequence,
                            forwardPrimerSequence,
                            false,
                            degeneracyAllowed,
                            mismatchRangeFrom,
                            mismatchRangeTo,
                            progressListener);
                    if(forwardMatchSequences.size() == 0) {
                        allMatch = true;
                        falseForwardBind = true;
                    }
                }
                if(reversePrimerSequence.length() > 0) {
                    // The reverse primer is first searched as a reverse complement. Failing that,
                    // the search is repeated on its reverse complement, which looks for the primer
                    // as written on this strand.
                    reverseMatchSequences = findOligoMatches(matchingSequence, reversePrimerSequence, true, degeneracyAllowed, mismatchRangeFrom, mismatchRangeTo, progressListener);
                    if(reverseMatchSequences.size() == 0) reverseMatchSequences = findOligoMatches(matchingSequence, Utils.reverseComplementWithGaps(reversePrimerSequence), true, degeneracyAllowed, mismatchRangeFrom, mismatchRangeTo, progressListener);
                    if(reverseMatchSequences.size() == 0) {
                        allMatch = true;
                        falseReverseBind = true;
                    }
                }

                if (internalOligoSequence.length() > 0) {
                    internalMatchSequences = findOligoMatches(matchingSequence, internalOligoSequence, false, degeneracyAllowed, mismatchRangeFrom, mismatchRangeTo, progressListener);
                    if (internalMatchSequences.size() == 0) {
                        allMatch = true;
                        falseInternalBind = true;
                    }
                }

                if(progressListener.isCanceled()) return null;


                if(!allMatch) {
                    // Placeholders make the nested loops run once for kinds that were not
                    // searched. Example: two left variants, one right and no probe give the keys
                    // [l1, r1, ""] and [l2, r1, ""].
                    if (forwardMatchSequences.size() == 0) forwardMatchSequences.add(""); //we have to do some corrections for empty search values
                    if (reverseMatchSequences.size() == 0) reverseMatchSequences.add("");
                    if (internalMatchSequences.size() == 0) internalMatchSequences.add("");

                    for (String leftPrimer : forwardMatchSequences) {

                        for (String rightPrimer : reverseMatchSequences) {

                            for (String oligo : internalMatchSequences) {
                                if (progressListener.isCanceled()) {
                                    return null;
                                }

                                ArrayList<String> grouping = new ArrayList<String>();
                                grouping.add(leftPrimer);
                                grouping.add(rightPrimer);
                                grouping.add(oligo);

                                ArrayList<String> hybridizedDocuments = oligoMatches.get(grouping);
                                ArrayList<String> contains = templatesBySequence.get(template);
                                if (hybridizedDocuments == null) {
                                    hybridizedDocuments = new ArrayList<String>();
                                }
                                // Each combination lists a template string only once. The
                                // per-template list below, by contrast, gains an entry for every
                                // combination, so it can hold repeats.
                                if (!hybridizedDocuments.contains(sequenceString)) {
                                    hybridizedDocuments.add(sequenceString);
                                }
                                oligoMatches.put(grouping, hybridizedDocuments);
                                if (contains == null) {
                                    contains = new ArrayList<String>();
                                }
                                contains.add(sequenceString);

                                templatesBySequence.put(template, contains);
                                falseAnyBind = false;
                            }
                        }
                    }
                }

            }


            // Unmatched templates keep flags saying which oligos lacked a match in at least one
            // expansion, since each flag is set and never reset.
            if(falseAnyBind) {
                bindingFlags.put(template, new boolean[]{falseForwardBind, falseReverseBind, falseInternalBind});
                unmatchedTemplates.add(template);
                noHitsCount++;
            }
        }
        List<PrimerTemplate> matchedTemplates = new ArrayList<PrimerTemplate>(templates);
        matchedTemplates.removeAll(unmatchedTemplates);
        return new PrimerSearchResult(bindingFlags, noHitsCount, matchedTemplates, unmatchedTemplates, oligoMatches, templatesBySequence);
    }

    /**
     * Returns the position of the template whose wrapped document equals the given one, or -1 when
     * none does.
     */
    public int indexOfDocument(AnnotatedPluginDocument document, List<PrimerTemplate> documents) {
        for(int i = 0; i < documents.size(); i++) {
            if(document.equals(documents.get(i).getDocument())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds, and returns the path to, the Primer3 executable.
     *
     * @return the Primer3 executable, never <code>null</code>
     * @throws DocumentOperationException if the executable can't be found
     */
    private static File getPrimer3Executable() throws DocumentOperationException {
        // Chooses the executable name for the running platform and loads it as a resource next to
        // this class. Unsupported platforms and a missing resource both raise
        // DocumentOperationException.
        String exeName = "";
        com.nordedex.utilities.Utils.Platform osPlatform = com.nordedex.utilities.Utils.getPlatform();
        switch (osPlatform) {
            case Windows:
                exeName = "primer3.exe";
                break;
            case MacOS:
                exeName = "primer3_core_mac";
                break;
            case Linux:
                exeName = "primer3_core_linux";
                break;
            case SolarisX86:
                exeName = "primer3_core_solaris_x86";
                break;
            default:
                throw new DocumentOperationException("Primer3 executable is not available for this operating system");
        }

        final URL primerURL = PrimerAnnotationGenerator.class.getResource(exeName);
        if (primerURL != null) {
            String primerFilePath = primerURL.getFile();
            primerFilePath = primerFilePath.replace("%20", " "); // getFile() leaves spaces URL-encoded
            return new File(primerFilePath);
        }
        throw new DocumentOperationException("Unable to find Primer3 executable");
    }

    /**
     * Runs the primer3 executable and returns the output
     * 
     * @param sequences    the sequences (templates) to design primers for
     * @param options      the settings to use for this run
     * @param progressListener a progress listener for the running tool, also used to cancel the run
     * @return null if cancelled, otherwise the results string
     * @throws DocumentOperationException if the executable can't be found or primer3 reports an error
     */
    private static String runPrimer3(String[] sequences, Primer3Options options, ProgressListener progressListener) throws DocumentOperationException {
        // Sends the options rendered together with the template strings to the executable on
        // standard input and collects its output. The existence check comes first, so a missing
        // file gives a clear error before any run is attempted.
        File file = getPrimer3Executable();


        try {
            if(!file.exists()) {
                throw new DocumentOperationException("Primer3 could not be found:\n"+file.getCanonicalPath());
            }

            StringBuilder input = new StringBuilder();
            input.append(options.toString(sequences));



            String executable = file.getCanonicalPath();
            // The caller's listener is wrapped in a CompositeProgressListener for a single
            // operation before being given to the execution.
            progressListener = new CompositeProgressListener(progressListener, 1);

            final StringBuilder stdoutText = new StringBuilder();
            final StringBuilder stderrText = new StringBuilder();

            final String filePath = executable + ": ";
            // Each output chunk is joined to the previous ones with a new line. A leading
            // executable path and colon is stripped from error lines so the message shown to the
            // user starts with Primer3's own text.
            Execution.OutputListener outputListener = new Execution.OutputListener() {
                public void stdoutWritten(String text) {
                    if (stdoutText.length() != 0) {
                        stdoutText.append("\n");
                    }
                    stdoutText.append(text);
                }

                public void stderrWritten(String text) {
                    if(text.startsWith(filePath)) {
                        text = text.substring(filePath.length());
                    }
                    if (stderrText.length() != 0) {
                        stderrText.append("\n");
                    }
                    stderrText.append(text);
                }
            };
            Execution execution = new Execution(new String[]{executable}, progressListener, outputListener, input.toString(), false);
            execution.execute();
            // A run killed through the progress listener gives null, which callers treat as a
            // cancellation.
            if (execution.wasKilledByGeneious()) return null;
            
            String stderr = stderrText.toString();
            // Error output counts only when its trimmed text is longer than one character, so a
            // lone new line or single stray character is ignored. Real error text is logged and
            // then raised.
            if (stderr.trim().length() > 1) {
                Logs.temp("\nerr------------\n\n" + stderr + "\n\n--------------end\n");
                throw new DocumentOperationException("Primer3 returned an error:\n" + stderr);
            } else {
                return stdoutText.toString();
            }
        } catch (IOException ex) {
            throw new DocumentOperationException(ex.getMessage());
        } catch (InterruptedException e) {
            throw new DocumentOperationException(e.getMessage());
        }
    }

    /**
     * Casts the options to Primer3Options and restores unsaved values. In single-primer design
     * mode it picks the task from the regions, and it then dispatches by input: alignments go to
     * the consensus path, and the all-combinations test goes to designAllCombinations. Everything
     * else goes through designPrimers, followed by offsetting and, for inverse testing, inversion.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(
            AnnotatedPluginDocument[] originalDocuments,
            SelectionRange selectedItems,
            ProgressListener progressListener,
            Options options1
    ) throws DocumentOperationException {

        Primer3Options options = (Primer3Options) options1;
        options.restoreUnsavedOptions();
        Options.RadioOption add = (Options.RadioOption) options1.getOption("DESIGN_NEW");

        if(!options.isTesting() && add.getValue().toString().equals("Design a single primer")) {
             chooseTask(options1);
        }



        if (SequenceAlignmentDocument.class.isAssignableFrom(originalDocuments[0].getDocumentClass())) {
            return designFromConsensus(originalDocuments[0], options, progressListener);
        }

        // One empty list per selected document. It is passed to designAllCombinations and returned
        // unchanged when that run is cancelled.
        List<List<SequenceAnnotation>> empty = new ArrayList<List<SequenceAnnotation>>();

        for(int i = 0; i < originalDocuments.length; i++) {
            empty.add(new ArrayList<SequenceAnnotation>());
        }

        List<PrimerTemplate> defaultDocuments = options.getSelectedSequences();
        List<PrimerTemplate> documentsToSkip = options.getExcludedSequences();

        if(options.isTestingAllPrimers())  {
            return designAllCombinations(defaultDocuments,progressListener, options, documentsToSkip, empty);
        }
        
        List<List<SequenceAnnotation>> preInversions = designPrimers(options, progressListener, defaultDocuments, documentsToSkip);
        if(options.isTesting() && (Boolean)options.getValue("INVERSE_PRIMERS")) {
            // Offsetting happens before inversion, so the swapped intervals are already in
            // template coordinates.
            return invertAnnotations(offsetAnnotations(preInversions, defaultDocuments));
        }

        return offsetAnnotations(preInversions, defaultDocuments);
    }


    /**
     * Sets the primer task to pick_right_only when both target and included region are enabled and the
     * included region reaches past the target's end without starting before it; otherwise pick_left_only
     * @param options1 widget settings
     */
    private void chooseTask(Options options1) {
        // Example: target 100 to 200 and included region 120 to 300 give 300 > 200 and 120 ≥ 100,
        // so pick_right_only is chosen. Disabling either region keeps pick_left_only.
        String task = "pick_left_only";
        Boolean targetOption = (Boolean)options1.getValue("TARGET_ENABLE");
        Boolean includedOption = (Boolean)options1.getValue("INCLUDED_REGION_ENABLE");
        if(targetOption && includedOption) {
            Integer includedTo =(Integer)options1.getValue("INCLUDED_REGION_TO");
            Integer targetTo = (Integer)options1.getValue("TARGET_TO");
            Integer includedFrom = (Integer)options1.getValue("INCLUDED_REGION_FROM");
            Integer targetFrom = (Integer)options1.getValue("TARGET_FROM");
            if(includedTo > targetTo && includedFrom >= targetFrom) {
                task = "pick_right_only";
            }
        }
        options1.setValue("PRIMER_TASK", task);

    }


    @SuppressWarnings("unchecked")
    private List<List<SequenceAnnotation>> designFromConsensus(AnnotatedPluginDocument document, Primer3Options options, ProgressListener progressListener) throws DocumentOperationException {
        
        // Looks up the consensus operation by its identifier. Each of the four settings below must
        // both be accepted and read back with the required value, otherwise the run stops with a
        // RuntimeException rather than design on a consensus built differently.
        DocumentOperation consensus = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if (consensus == null) throw new DocumentOperationException("Primer design cannot be performed currently because the Generate consensus sequence " +
                "plugin is not installed.\n\nPlease check you plugin preferences by selecting " + (SystemUtilities.isMac() ? "Geneious -> Preferences." : "Tools -> Preferences."));

        Options consensusOptons = consensus.getOptions(new AnnotatedPluginDocument[]{document});
        if(!(consensusOptons.setStringValue("thresholdPercent","100") &&
                consensusOptons.getValueAsString("thresholdPercent").equals("100"))) {
            throw new RuntimeException("thresholdPercent option not set!");
        }
        if(!(consensusOptons.setValue("noConsensusEndGaps",false) &&
                !((Boolean)consensusOptons.getValue("noConsensusEndGaps")))) {
            throw new RuntimeException("noConsensusEndGaps option not set!");
        }
        if(!(consensusOptons.setValue("callWhenGapInBestStates","?") &&
                consensusOptons.getValue("callWhenGapInBestStates").equals("?"))) {
            throw new RuntimeException("callWhenGapInBestStates option not set!");
        }
        if(!(consensusOptons.setValue("removeGaps",false) && !((Boolean)consensusOptons.getValue("removeGaps")))) {
            throw new RuntimeException("removeGaps option not set!");
        }
        List<AnnotatedPluginDocument> documents = consensus.performOperation(progressListener,consensusOptons, new AnnotatedPluginDocument[]{document});
        // A null result from the consensus operation is passed straight back to the caller.
        if(documents == null) return null;

        AnnotatedPluginDocument consensusSequence = documents.get(0);

        List<PrimerTemplate> templates = new ArrayList<PrimerTemplate>();
        List<PrimerTemplate> excluded = new ArrayList<PrimerTemplate>();
        templates.add(new PrimerTemplate(consensusSequence));
        // Gap runs in the consensus are handed to Primer3 as excluded regions, so oligos are not
        // placed across columns where the consensus has a gap or ambiguity mark.
        options.setValue("EXCLUDED_REGION", gapRanges(consensusSequence));
        List<List<SequenceAnnotation>> gen = designPrimers(options, progressListener, templates, excluded);
        List<List<SequenceAnnotation>> fromConsensus = new ArrayList<List<SequenceAnnotation>>();


        int howMany = ((SequenceAlignmentDocument) document.getDocument()).getNumberOfSequences();

        // The same list object from the single consensus result is used for every sequence of the
        // alignment, so all of them receive identical annotations.
        for(int i = 0; i < howMany; i++) fromConsensus.add(gen.get(0));

        return fromConsensus;
    }

    /**
     * Returns the gap ranges of a sequence document as space separated "start,length" pairs, 1 indexed
     * @throws DocumentOperationException
     */
    static String gapRanges(AnnotatedPluginDocument consensusSequence) throws DocumentOperationException {
        // Gap characters are first turned into question marks, so both count as gaps. Example:
        // AC??G? gives 3,2 6,1, meaning a run starting at base 3 of length 2 and a run at base 6
        // of length 1.
        String sequence =  ((SequenceDocument)consensusSequence.getDocument()).getSequenceString();
        sequence = sequence.replace("-", "?");
        char[] bases = sequence.toCharArray();

        StringBuilder fixedPositions = new StringBuilder();
        // Both markers start at -2, so no run is reported before the first gap. The extra
        // iteration at i equal to the length closes a run that reaches the end.
        int from = -2;
        int to = -2;
        String comma = "";
        for(int i = 0; i < bases.length+1; i++) {
            if(i == bases.length || bases[i] != '?') {
                if(to == i-1) {
                    fixedPositions.append(comma);
                    comma = " ";
                    fixedPositions.append(from+1);
                    fixedPositions.append(",");
                    fixedPositions.append(to-from+1);
                }
                if(i == bases.length) break;
            }else if(bases[i] == '?') {
                if(to == i-1) {
                    to = i;
                }else {
                    from = i;
                    to = i;
                }
            }
        }
        return fixedPositions.toString();
    }


    /**
     * Tests every pair of the selected oligos as forward and reverse primers
     * @param defaultDocuments the sequences
     * @param progressListener for progress the user, and check for cancellation
     * @param options widget options
     * @param empty returned when cancelled
     * @param documentsToSkip typically sequences for which we have already found all possible primers
     * @return SequenceAnnotations added to each of the documents
     * @throws DocumentOperationException if primer design fails
     */
    List<List<SequenceAnnotation>> designAllCombinations(List<PrimerTemplate> defaultDocuments, ProgressListener progressListener, Primer3Options options, List<PrimerTemplate> documentsToSkip, List<List<SequenceAnnotation>> empty) throws DocumentOperationException {
        // Each template of at most 150 bases is tried as a forward and as a reverse primer against
        // every other such template. Each designPair run searches all templates, and the
        // annotations of every run are added to the matching result slot. Longer templates are
        // only targets, and the dialog reports on them.
        List<List<SequenceAnnotation>> resultDocuments = new ArrayList<List<SequenceAnnotation>>();
        for(int i = 0; i < defaultDocuments.size(); i++) {
            resultDocuments.add(new ArrayList<SequenceAnnotation>());
        }
        int completedRounds = 1;

        int over150=0;
        for(PrimerTemplate defaultDocument : defaultDocuments) {
            if(defaultDocument.getLength() > 150) {
                over150++;
            }
        }

        // With n templates of at most 150 bases there are n × (n − 1) ordered pairs. Example: 5
        // documents with 2 longer ones give n = 3 and 6 rounds.
        int roundsToGo = (defaultDocuments.size()-over150)*(defaultDocuments.size()-over150-1);

        for(int i = 0; i < defaultDocuments.size(); i++) {
            PrimerTemplate defaultDocument = defaultDocuments.get(i);
            if(defaultDocument.getLength() > 150) {
                continue;
            }
            // Starting j at i visits each unordered pair once, and the two designPair calls cover
            // both orientations. The j equal to i case is skipped by the equality check.
            for(int j = i; j < defaultDocuments.size(); j++) {
                PrimerTemplate outputDoc = defaultDocuments.get(j);
                progressListener.setMessage("Testing combination " + completedRounds + " of " + (defaultDocuments.size()-over150) * (defaultDocuments.size()-over150-1));
                if(progressListener.setProgress((completedRounds*1.0)/roundsToGo)) return empty;
                completedRounds++;
                if(outputDoc.equals(defaultDocument)) continue;
                if(outputDoc.getLength() > 150) {
                    //we need to report on this sequence, at the end
                    continue;
                }
                designPair(defaultDocuments, progressListener, options, documentsToSkip, resultDocuments, defaultDocument, outputDoc);
                designPair(defaultDocuments, progressListener, options, documentsToSkip, resultDocuments, outputDoc, defaultDocument);
            }

        }
        progressListener.setProgress(1.0);
        if(progressListener.isCanceled()) return empty;
        // Counts the longer templates that ended up with any annotation; they decide which
        // message, if any, is shown.
        int matches = 0;
        for(int i = 0; i < defaultDocuments.size(); i++) {
            if(defaultDocuments.get(i).getLength() > 150 && resultDocuments.get(i).size() > 0) {
                matches++;
            }
        }
        String notShownMessage = "";
        if(matches == 0) {
            notShownMessage = "None of the possible primer pairs bind to any of the selected sequences.";
        }else if(matches != over150) {
            notShownMessage = (over150-matches) + " of the selected sequences do not match any of the possible primer pairs.";
        }

        // The message dialog is shown only when running as the application, and only when some
        // longer template got no match.
        if(TestGeneious.isRunningApplication() && !notShownMessage.equals("")) {
            Dialogs.DialogOptions dialogoptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Results", null, Dialogs.DialogIcon.INFORMATION);
            Dialogs.showDialog( dialogoptions,notShownMessage);
        }

        return offsetAnnotations(resultDocuments, defaultDocuments);
    }

    /**
     * Sets both primer flags, the oligo documents and the whole sequences of the two documents as
     * forward and reverse inputs on the shared options, then runs designPrimers. Each call
     * therefore overwrites the previous pair's settings.
     */
    private void designPair(List<PrimerTemplate>docs, ProgressListener progressListener, Primer3Options options, List<PrimerTemplate> documentsToSkip, List<List<SequenceAnnotation>> resultDocuments, PrimerTemplate defaultDocument, PrimerTemplate outputDoc) throws DocumentOperationException {
        options.setValue("DO_LEFT_PRIMER", "1");
        options.setForwardPrimerDoc(defaultDocument);
        options.setValue("PRIMER_LEFT_INPUT", defaultDocument.getSequenceString());
        options.setValue("DO_RIGHT_PRIMER", "1");

        options.setReversePrimerDoc(outputDoc);
        options.setValue("PRIMER_RIGHT_INPUT", outputDoc.getSequenceString());
        List<List<SequenceAnnotation>> designPrimers = designPrimers(options, progressListener, docs, documentsToSkip);
        for(int i = 0; i < designPrimers.size(); i++) {
            // All annotations from this pair run on one document share a single group number,
            // taken after the groups already collected for it and those already on the document.
            int group = nextGroupNumber(resultDocuments.get(i), docs.get(i).getAnnotations());
            for(SequenceAnnotation nano : designPrimers.get(i)) {
                nano.setQualifier("annotation group", "PrimerPlugin Group" + group);
            }
            resultDocuments.get(i).addAll(designPrimers.get(i));
        }
    }

    /**
     * For a set of annotations returns copies with the primer directions swapped.  So the forward primer is now treated as the reverse
     * @param annotations existing annotations to be switched
     * @return inverted forward reverse
     * @throws DocumentOperationException if an annotation is a probe
     */
    private List<List<SequenceAnnotation>> invertAnnotations(List<List<SequenceAnnotation>> annotations) throws DocumentOperationException {
        // Builds copies with primer_bind and primer_bind_reverse swapped, the interval's from and
        // to exchanged, the same qualifiers and names prefixed with Inverse. Any other annotation
        // type, including a probe, stops the whole inversion.
        List<List<SequenceAnnotation>> inversions = new ArrayList<List<SequenceAnnotation>>();
        for (List<SequenceAnnotation> annotList : annotations) {
            List<SequenceAnnotation> inversionsThisRound = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : annotList) {
                SequenceAnnotation cloned;
                if (annotation.getType().equals("primer_bind")) {
                    cloned = new SequenceAnnotation("Primer", "primer_bind_reverse");
                } else if (annotation.getType().equals("primer_bind_reverse")) {
                    cloned = new SequenceAnnotation("Primer", "primer_bind");
                } else {
                   throw new DocumentOperationException("Cannot do inverse PCR with a probe");
                }
                SequenceAnnotationInterval annotationInterval = annotation.getIntervals().get(0);
                cloned.addInterval(new SequenceAnnotationInterval(annotationInterval.getTo(), annotationInterval.getFrom()));
                cloned.setQualifiers(annotation.getQualifiers());
                cloned.setName("Inverse " + annotation.getName());
                inversionsThisRound.add(cloned);
            }
            inversions.add(inversionsThisRound);

        }
        return inversions;
    }

    /**
     * Runs Primer3 on a generated sequence containing a forward primer and, optionally, a reverse primer
     * @param forwardPrimerSequence sequence of the forward primer
     * @param reversePrimerSequence sequence of the reverse primer, or null to test the forward primer alone
     * @return information about the melting temp, and any warnings encounterd by primer3; null if cancelled
     * @throws DocumentOperationException Typically a problem with primer sequences
     */
    static Primer3Options testPrimerPair(String forwardPrimerSequence, String reversePrimerSequence ) throws DocumentOperationException {
        // Builds a synthetic template of 12 A bases, the forward primer and 150 A bases, then adds
        // the reverse complement of the reverse primer and 14 A bases when one is given. Example:
        // a 20-base forward alone gives 182 bases, and with a 20-base reverse 216. Primer3 runs
        // once, an error in its single record is raised, and the record is returned.
        Primer3Options options = new Primer3Options(PrimerOligo.class, null, new ArrayList<PrimerTemplate>(), true);
        options.setValue("PRIMER_LEFT_INPUT", forwardPrimerSequence);
        char[] chars = new char[150];
        Arrays.fill(chars, 'A');
        String padding = "AAAAAAAAAAAA";
        String targetSequence = padding + forwardPrimerSequence + new String(chars);
        options.setValue("DO_LEFT_PRIMER", "1");
        options.setValue("PRIMER_MAX_SIZE", 150);

        options.setValue("PRIMER_PRODUCT_SIZE_RANGE_ENABLE", false);
        // With a reverse primer the task picks a pair on the generated sequence. Without one it
        // picks only the left primer and clears the right input and flag.
        if(reversePrimerSequence != null) {
            options.setValue("PRIMER_RIGHT_INPUT", reversePrimerSequence);
            targetSequence = targetSequence + Utils.reverseComplement(reversePrimerSequence) + "AAAAAAAAAAAAAA";
            options.setValue("PRIMER_TASK", "pick_pcr_primers");
            options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", true);
            options.setValue("DO_RIGHT_PRIMER", "1");
        }else {
            options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", false);
            options.setValue("PRIMER_TASK", "pick_left_only");
            options.setValue("PRIMER_RIGHT_INPUT", "");
            options.setValue("DO_RIGHT_PRIMER", "0");
        }

        String allOutputs = runPrimer3(new String[]{targetSequence}, options, ProgressListener.EMPTY);
        if(allOutputs == null) return null;
        List<PrimerTemplate> list = new ArrayList<PrimerTemplate>();

        Primer3Options[] optionsList = parseOptions(allOutputs, options, list);

        assert optionsList.length == 1 : "Unexpected results determining primer characteristics";

        String testError = optionsList[0].getValueAsString("PRIMER_ERROR");
        if(testError.length() > 0) {
            throw new DocumentOperationException(testError);
        }
        return optionsList[0];
    }



}
