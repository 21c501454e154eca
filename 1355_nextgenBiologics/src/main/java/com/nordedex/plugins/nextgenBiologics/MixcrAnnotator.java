/*
 * Annotates nucleotide sequences by running the external MiXCR jar, which must sit in a
 * user-chosen directory, and turning its tab-separated output into framework, CDR and gene
 * annotations. generate writes the pending sequences to a FASTA file in that directory, runs the
 * align and exportAlignments commands, and pairs the output lines with the pending sequences in
 * input order. A line is accepted only if its first column equals the sequence or its reverse
 * complement. Unaccepted sequences are resubmitted on later passes. A static lock serializes runs
 * because every run reuses the same fixed file names in that directory.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Annotation generator shown under the Annotate and Predict menu; it needs one or more nucleotide
 * sequences and the path to a MiXCR directory.
 */
public class MixcrAnnotator extends SequenceAnnotationGenerator {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("MIXCR", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    /**
     * Shared by all instances, so two generate calls never overwrite each other's input.fasta,
     * alignments.vdjca or alignments.txt in the same directory.
     */
    private static final Object lock = new Object();

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new MixcrOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new MixcrOptions();
    }

    /**
     * Both the general and the per-run options are fresh instances of this class, and generate
     * casts its options argument to it to read the path and species.
     */
    private static class MixcrOptions extends Options {
        private final FileSelectionOption pathOption;
        private final ComboBoxOption<OptionValue> speciesOption;

        /**
         * The first argument of each value is the name passed after --species on the align command
         * line; the second is what the combo box shows.
         */
        OptionValue humanSpecies = new OptionValue("hsa", "Human");
        OptionValue mouseSpecies = new OptionValue("mmu", "Mouse");

        public MixcrOptions() {
            // The value must be a directory that contains mixcr.jar; generate checks both before
            // anything runs.
            pathOption = addFileSelectionOption("path", "Mixcr Path:", "C:\\downloads\\mixcr-2.1.3");
            speciesOption = addComboBoxOption("species", "Species", Arrays.asList(humanSpecies, mouseSpecies), humanSpecies);
        }

    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // Sequences are indexed in this order throughout; alreadyRun, the FASTA entries and the
        // result list all use the same index i.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        try {
            synchronized (lock) {
                MixcrOptions mixcrOptions = (MixcrOptions) options;
                File file = new File(mixcrOptions.pathOption.getValue());
                if (!file.exists()) {
                    throw new DocumentOperationException("Can't find mixcr path at " + file);
                }
                if (!new File(file, "mixcr.jar").exists()) {
                    throw new DocumentOperationException("Can't find mixcr jar in " + file);
                }
                // True once a sequence has an accepted output line; such sequences are left out of
                // every later FASTA file.
                boolean[] alreadyRun = new boolean[sequences.size()];
                // Prefilled with one empty result per sequence, so sequences that never match
                // still get a result at their index and the list size equals the input count.
                List<AnnotationGeneratorResult> annotationGeneratorResults = new ArrayList<AnnotationGeneratorResult>();
                for (int i = 0; i < sequences.size(); i++) {
                    annotationGeneratorResults.add(new AnnotationGeneratorResult());
                }
                // Rerun mixcr on the still unmatched sequences until 5 runs in a row match nothing
                int missCount = 0;
                // Only appended to the FASTA headers; it rises by one per pass, so sequence 3 is
                // written as a3_1 on the first pass and a3_2 on the second.
                int retId = 1;
                while (missCount < 5) {
                    boolean aligned = false;
                    int countLeft = 0;
                    StringBuilder fasta = new StringBuilder();
                    for (int i = 0; i < sequences.size(); i++) {
                        if (!alreadyRun[i]) {
                            // Same normalization as when the output is checked below; the two must
                            // agree or sequenceMatches would reject correct lines.
                            String sequenceString = sequences.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T').replace('I', 'D');
                            fasta.append('>').append('a').append(i).append("_").append(retId).append("\n")
                                    .append(sequenceString).append("\n");
                            countLeft++;
                        }
                    }
                    // Stops early when every sequence has been matched, before any files are
                    // deleted or MiXCR is started.
                    if (countLeft == 0) {
                        break;
                    }
                    retId++;

                    GeneralUtilities.println("Running on " + countLeft);
                    File inputFastaFile = new File(file, "input.fasta");
                    File outputFile = new File(file, "alignments.txt");
                    // Old outputs are removed first, so a MiXCR run that writes nothing fails at
                    // the read of alignments.txt instead of silently reusing the previous pass.
                    deleteFile(outputFile);
                    deleteFile(new File(file, "clones.clns"));
                    deleteFile(new File(file, "alignments.vdjca"));

                    FileUtilities.writeTextToFile(inputFastaFile, fasta.toString());

                    // The relative file names in these commands work because MiXCR is executed
                    // with the mixcr directory passed as its directory argument, where input.fasta
                    // was just written.
                    List<String> javaCmdLine = Arrays.asList("java", "-Xmx4g", "-Xms3g", "-jar", "mixcr.jar");
                    List<String> commandLineAlign = new ArrayList<String>(javaCmdLine);
                    List<String> commandLineExport = new ArrayList<String>(javaCmdLine);
                    commandLineAlign.addAll(Arrays.asList("align", "--species", mixcrOptions.speciesOption.getValue().getName(), "-f", "-g","-v", "-t", "2", "input.fasta", "alignments.vdjca"));
                    commandLineExport.addAll(Arrays.asList("exportAlignments", "-f", "alignments.vdjca", "alignments.txt"));

                    // Created fresh each pass, splitting the caller's progress into two subtasks,
                    // align then export.
                    CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
                    subProgress.beginSubtask("mixcr align");
                    ExecutionForOperation.execute("mixcr", commandLineAlign, Collections.<String, String>emptyMap(), file, subProgress);
                    subProgress.beginSubtask("mixcr export");
                    ExecutionForOperation.execute("mixcr", commandLineExport, Collections.<String, String>emptyMap(), file, subProgress);
                    // Trimming drops a trailing newline; an empty file gives a single empty line,
                    // which counts as a header with no results.
                    String extractText = FileUtilities.getTextFromFile(outputFile).trim();
                    List<String> extractLines = Splitter.on('\n').trimResults().splitToList(extractText);
                    GeneralUtilities.println("Got " + (extractLines.size() - 1) + " results");
                    int extractId = 1;
                    for (int i = 0; i < sequences.size(); i++) {
                        if (!alreadyRun[i]) {
                            // Output lines are used up; the rest of the pending sequences stay
                            // unmatched and are resubmitted on the next pass.
                            if (extractId == extractLines.size()) {
                                GeneralUtilities.println("a no result for sequence " + i);
                                continue;
                            }
                            String sequenceString = sequences.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T').replace('I', 'D');
                            String line = extractLines.get(extractId);
                            int firstTabIndex = line.indexOf('\t');
                            if (firstTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }
                            int secondTabIndex = line.indexOf('\t', firstTabIndex + 1);
                            if (secondTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }
                            int thirdTabIndex = line.indexOf('\t', secondTabIndex + 1);
                            if (thirdTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }
                            int fourthTabIndex = line.indexOf('\t', thirdTabIndex + 1);
                            if (fourthTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }
                            int fifthTabIndex = line.indexOf('\t', fourthTabIndex + 1);
                            if (fifthTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }
                            String vHits, dHits, jHits, cloneSequence;
                            // Columns are counted from zero: column 0 is the sequence, columns 2,
                            // 3 and 4 hold the V, D and J hits. At least six columns are required,
                            // hence the five tab checks.
                            vHits = line.substring(secondTabIndex + 1, thirdTabIndex);
                            dHits = line.substring(thirdTabIndex + 1, fourthTabIndex);
                            jHits = line.substring(fourthTabIndex + 1, fifthTabIndex);
                            cloneSequence = line.substring(0, firstTabIndex);
                            boolean reverse = false;
                            if (!sequenceMatches(cloneSequence, sequenceString)) {
                                reverse = true;
                                // A line that fits neither orientation is not consumed, so it is
                                // tried against the next pending sequence; this assumes MiXCR
                                // leaves out sequences it cannot align but keeps the input order.
                                if (!sequenceMatches(cloneSequence, SequenceUtilities.reverseComplement(sequenceString).toString())) {
                                    GeneralUtilities.println("b no result for sequence " + i);
                                    continue;
                                }
                            }
                            aligned = true;
                            alreadyRun[i] = true;
                            extractId++;
                            int firstColonIndex = line.indexOf(":");
                            if (firstColonIndex < 0) {
                                throw new DocumentOperationException("Failed to find prefix in " + line);
                            }
                            // Step back to the start of the colon separated position column
                            while (line.charAt(firstColonIndex) != '\t') {
                                firstColonIndex--;
                            }
                            // Field positions are fixed: 4–9 are the FR1, FR2 and FR3 bounds, 11
                            // and 12 the CDR3 and D starts, 15 the D end, 16 the J start and 18–19
                            // the FR4 bounds. Fewer than 20 fields makes the array reads throw.
                            int[] indices = parseIndices(line.substring(firstColonIndex + 1).trim());
                            int fr1Start = indices[4], fr1End = indices[5];
                            int fr2Start = indices[6], fr2End = indices[7];
                            int fr3Start = indices[8], fr3End = indices[9];
                            int cdr3Start = indices[11];
                            int dStart = indices[12];
                            int dEnd = indices[15];
                            int jStart = indices[16];
                            int fr4Start = indices[18], fr4End = indices[19];

                            // Gives the V region start as the first known framework start, negated
                            // if it is not FR1. With FR1 missing and FR2 starting at 120, the
                            // value is -120, which addAnnotation turns into a widened, truncated
                            // interval.
                            int cdr3End = pickPosition(fr1Start, fr1End, fr2Start, fr2End, fr3Start, fr3End);

                            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
                            // Equals the sequence length, since sequenceMatches only accepts equal
                            // lengths; reverse uses it to mirror coordinates.
                            int len = cloneSequence.length();
                            addAnnotation(result, reverse, len, fr1Start, fr1End, "FR1", "MIXCR-FR", 0, 0);
                            addAnnotation(result, reverse, len, fr2Start, fr2End, "FR2", "MIXCR-FR", 0, 0);
                            // The wobbles move 3 bases from the CDR3 onto each framework. With
                            // fr3End 300 and fr4Start 345, FR3 ends at 303, CDR3 covers 304–342
                            // and FR4 starts at 343.
                            addAnnotation(result, reverse, len, fr3Start, fr3End, "FR3", "MIXCR-FR", 0, 3);
                            addAnnotation(result, reverse, len, fr4Start, fr4End, "FR4", "MIXCR-FR", -3, 0);
                            addAnnotation(result, reverse, len, fr1End, fr2Start, "CDR1", "MIXCR-CDR", 0, 0);
                            addAnnotation(result, reverse, len, fr2End, fr3Start, "CDR2", "MIXCR-CDR", 0, 0);
                            addAnnotation(result, reverse, len, fr3End, fr4Start, "CDR3", "MIXCR-CDR", 3, -3);
                            // When FR1 starts at 0 and CDR3 at 330 this covers 1–330. Empty hit
                            // columns give empty simplified names, so only the Region qualifier is
                            // added.
                            addAnnotation(result, reverse, len, cdr3End, cdr3Start, simplifyGeneNames(vHits), "MIXCR-Gene", 0, 0, "IMGT_gene", simplifyGeneNames(vHits), "Gene Hits", vHits, "Region", "V-Region");
                            addAnnotation(result, reverse, len, dStart, dEnd, simplifyGeneNames(dHits), "MIXCR-Gene", 0, 0, "IMGT_gene", simplifyGeneNames(dHits), "Gene Hits", dHits, "Region", "D-Region");
                            addAnnotation(result, reverse, len, jStart, fr4End, simplifyGeneNames(jHits), "MIXCR-Gene", 0, 0, "IMGT_gene", simplifyGeneNames(jHits), "Gene Hits", jHits, "Region", "J-Region");
                            annotationGeneratorResults.set(i, result);
                        }
                    }
                    // Every output line must be paired with a sequence in this pass; a leftover
                    // line means the order assumption failed.
                    if (extractId != extractLines.size()) {
                        throw new DocumentOperationException("Wrong number of results. " + extractId + "/" + extractLines.size());
                    }
                    // Any accepted line resets the streak, so the loop ends only after five
                    // consecutive passes add nothing or when no sequence is left.
                    if (aligned) {
                        missCount = 0;
                    } else {
                        missCount++;
                    }
                }

                return annotationGeneratorResults;
            }
        } catch (IOException e) {
            // File read and write failures are rethrown as the operation's checked exception.
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Joins the names of a comma list with '/', cutting each at '(' and then at its first '*'.
     * Only entries whose parenthesized suffix equals that of the first kept entry are kept, and
     * entries without '(' are dropped: "A*01(50),B*02(50),C*01(40)" gives "A/B".
     */
    private static String simplifyGeneNames(String geneText){
        String[] geneNames = geneText.split(",");
        StringBuilder result = new StringBuilder();
        String lastGeneType = "";
        for (String gene : geneNames){
            int braceLocation = gene.indexOf('(');
            if(braceLocation >= 0){
                String geneType = gene.substring(braceLocation);
                gene = gene.substring(0, braceLocation);
                int starLocation = gene.indexOf("*");
                if(starLocation > 0){
                    gene = gene.substring(0, starLocation);
                }
                if(!lastGeneType.isEmpty() && !geneType.equals(lastGeneType)){
                    continue;
                }
                lastGeneType = geneType;
                if(result.length() > 0){
                    result.append("/");
                }
                result.append(gene);
            }
        }
        return result.toString();
    }

    /**
     * Returns the first value that is not -1, negated unless it is the first argument, or -1 when
     * all are -1.
     */
    private int pickPosition(int... locations) {
        for (int i = 0; i < locations.length; i++) {
            int location = locations[i];
            if (location != -1) {
                if (i > 0) {
                    return -location;
                }
                return location;
            }
        }
        return -1;
    }

    /**
     * Equal-length comparison where N in either string matches any base; different lengths never
     * match.
     */
    private static boolean sequenceMatches(String s1, String s2) {
        if (s1.length() != s2.length()) {
            return false;
        }
        for (int i = 0; i < s1.length(); i++) {
            if (s1.charAt(i) != 'N' && s2.charAt(i) != 'N') {
                if (s1.charAt(i) != s2.charAt(i)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns half-open positions into an interval from start+1 to end, so start 10 and end 20 give
     * 11–20, then shifts each side by its wobble. Qualifiers come as name, value pairs; pairs with
     * an empty value are skipped and an odd last element is ignored.
     */
    private static void addAnnotation(AnnotationGeneratorResult result, boolean reverse, int len, int start, int end, String name, String type, int startWobble, int endWobble, String... qualifierPairs) {
        if (start == -1 && end == -1) {
            return;
        }
        // A missing end gives a short truncated annotation; a negative start widens it
        int span = 6;
        // With start -120 and end 330 the span becomes 6 + 330 - 120 = 216, so the interval below
        // runs from 115 to 330, six bases before position 120.
        if (start < -1 && end >= 0) {
            span += end - -start;
            start = -1;
        }

        SequenceAnnotationInterval interval;
        if (start == -1) {
            // Only the end is known: the interval covers the span bases ending there, and the true
            // flag is set on the side whose coordinate is missing.
            interval = new SequenceAnnotationInterval(end + endWobble - span + 1, end + endWobble, SequenceAnnotationInterval.Direction.leftToRight, true, false);
        } else if (end == -1) {
            interval = new SequenceAnnotationInterval(start + startWobble + 1, start + startWobble + span, SequenceAnnotationInterval.Direction.leftToRight, false, true);
        } else {
            interval = new SequenceAnnotationInterval(start + startWobble + 1, end + endWobble, SequenceAnnotationInterval.Direction.leftToRight);
        }

        SequenceAnnotation annotation = new SequenceAnnotation(name, type, interval);
        // The clone matched the reverse complement, so positions are mirrored over the clone
        // length to land on the stored strand.
        if (reverse) {
            annotation = annotation.reverse(len, SequenceDocument.Alphabet.NUCLEOTIDE);
        }
        for (int i = 0; i < qualifierPairs.length - 1; i += 2) {
            if (!qualifierPairs[i + 1].isEmpty()) {
                annotation.addQualifier(qualifierPairs[i], qualifierPairs[i + 1]);
            }
        }
        result.addAnnotationToAdd(annotation);
    }

    /**
     * Splits on ':' keeping empty fields, which become -1, so "3:::7" gives 3, -1, -1, 7.
     * Non-numeric fields throw NumberFormatException.
     */
    private int[] parseIndices(String indicesString) {
        List<String> count = Splitter.on(':').splitToList(indicesString);
        int[] ret = new int[count.size()];
        for (int i = 0; i < ret.length; i++) {
            String s = count.get(i);
            ret[i] = s.length() > 0 ? Integer.parseInt(s) : -1;
        }
        return ret;
    }

    /**
     * A file that is already absent passes; only one that still exists after the delete attempt
     * fails the run.
     */
    private void deleteFile(File file) throws DocumentOperationException {
        file.delete();
        if (file.exists()) {
            throw new DocumentOperationException("Can't delete " + file);
        }
    }
}
