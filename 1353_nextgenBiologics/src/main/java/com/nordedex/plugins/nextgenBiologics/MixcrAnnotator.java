/*
 * Annotates nucleotide sequences with antibody framework, CDR and V/D/J/C gene regions by running
 * the external MIXCR jar on them and parsing its exported alignments. generate writes the
 * sequences that still lack results to a FASTA file in the configured MIXCR directory. It then
 * runs align and exportAlignments there, and pairs each output line with a sequence by comparing
 * the reported read in either orientation. Paired lines become annotations through parseIndices,
 * firstValidIndex, extractGeneNames and addAnnotation, and unpaired sequences are sent again in
 * later runs. MixcrOptions supplies the directory and species, and a static lock serializes runs
 * because every run reuses the same file names in that directory.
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

public class MixcrAnnotator extends SequenceAnnotationGenerator {
    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Biologics - Annotate via MIXCR", "");
        actionOptions = actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
        return actionOptions;
    }


    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Only nucleotide sequences are accepted, one or more per run, since they are written out
        // as DNA FASTA.
        return new DocumentSelectionSignature[] { DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE) };
    }

    /**
     * Held for the whole of generate, so two concurrent runs never write input.fasta or read
     * alignments.txt in the same directory at once.
     */
    private static final Object LOCK = new Object();

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new MixcrOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        return new MixcrOptions();
    }

    /**
     * Options for the MIXCR run; the name of the chosen species value, hsa or mmu, is what
     * generate passes as --species.
     */
    private static class MixcrOptions extends BiologicsMultiAlgorithmAnnotator.GenericIgAnnotatorOptions {
        private final Options.FileSelectionOption mixcrPathOption;
        private final Options.ComboBoxOption<Options.OptionValue> speciesOption;
        Options.OptionValue human = new Options.OptionValue("hsa", "Human");
        Options.OptionValue mouse = new Options.OptionValue("mmu", "Mouse");

        public MixcrOptions() {
            // The chosen directory must contain mixcr.jar, and its path also decides which set of
            // align arguments is used.
            mixcrPathOption = addFileSelectionOption("path", "Mixcr Path:", "C:\\downloads\\mixcr-3.0.13");
            mixcrPathOption.setAlwaysUsesDefaultPreferenceLocation(true);
            speciesOption = addComboBoxOption("species", "Species", Arrays.asList(human, mouse), human);
        }

        @Override
        public String getToolName() {
            return "MIXCR";
        }

        /**
         * Returns false and leaves the combo box unchanged when several chain types are requested
         * or the species is neither human nor mouse; otherwise it selects the matching value and
         * returns true.
         */
        @Override
        public boolean selectSpecies(BiologicsMultiAlgorithmAnnotator.Species species, boolean multipleChainTypes, int maxNumberOfSequences) {
            if(multipleChainTypes) {
                return false;
            }
            if(species == BiologicsMultiAlgorithmAnnotator.Species.HUMAN) {
                speciesOption.setValue(human);
            }
            else if(species == BiologicsMultiAlgorithmAnnotator.Species.MOUSE) {
                speciesOption.setValue(mouse);
            }
            else {
                return false;
            }

            return true;
        }
    }


    @Override
    public List<SequenceAnnotationGenerator.AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {


        // Results are indexed like this list, so result i always belongs to sequences.get(i).
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);

        try {

            synchronized (LOCK) {


                // The cast holds because getOptions and getGeneralOptions both return
                // MixcrOptions.
                MixcrOptions mixcrOptions = (MixcrOptions) options;
                File mixcrDir = new File(mixcrOptions.mixcrPathOption.getValue());
                // Both the directory and mixcr.jar inside it must exist before any file is
                // written.
                if (!FileUtilities.exists(mixcrDir)) {
                    throw new DocumentOperationException("Can't find mixcr path at " + mixcrDir);
                }
                    if (!FileUtilities.exists(mixcrDir.getAbsolutePath(), "mixcr.jar")) {
                        throw new DocumentOperationException("Can't find mixcr jar in " + mixcrDir);
                    }
                    // found[i] marks sequences already annotated; results starts with an empty
                    // result per sequence, so sequences MIXCR never handles still get an entry.
                    boolean[] found = new boolean[sequences.size()];
                    List<AnnotationGeneratorResult> results = new ArrayList<>();
                    for (int i = 0; i < sequences.size(); i++) {
                        results.add(new AnnotationGeneratorResult());
                    }

                    // Retry the sequences without results until 5 consecutive runs find nothing new
                    int numEmptyRuns = 0;
                    // run is embedded in each FASTA header, so headers differ from run to run; the
                    // loop also ends early once no sequence is left to send.
                    for (int run = 1; numEmptyRuns < 5; run++) {


                        boolean foundOne = false;
                        int numWorkSequences = 0;
                        StringBuilder input = new StringBuilder();
                        for (int i = 0; i < sequences.size(); i++) {
                            if(!found[i]) {
                                String originalSequence = sequences.get(i).getCharSequence().toString().toUpperCase().replace('U', 'T').replace('I', 'D');
                                String dnaSequence = originalSequence;
                                input.append(">a").append(i).append("_").append(run).append("\n").append(dnaSequence).append("\n");
                                numWorkSequences++;
                            }
                        }

                        // Every sequence has a result, so MIXCR is not called again.
                        if(numWorkSequences == 0) {
                            break;
                        }


                        GeneralUtilities.println("Running on " + numWorkSequences + " in " + mixcrDir);

                        File input_fasta = new File(mixcrDir, "input.fasta");

                        File alignments = new File(mixcrDir, "alignments.txt");
                        // Outputs from an earlier run are removed first, so a run that produces
                        // nothing cannot have stale files parsed as its results; deleteOutputFile
                        // throws if a file survives.
                        deleteOutputFile(alignments);
                        deleteOutputFile(new File(mixcrDir, "clones.clns"));
                        deleteOutputFile(new File(mixcrDir, "alignments.vdjca"));

                        FileUtilities.writeTextToFile(input_fasta, input.toString());

                        // The jar runs in a separate JVM with a 4 GB heap limit, and the commands
                        // run with the MIXCR directory as working directory, so the relative file
                        // names resolve there.
                        List<String> mixcrcommand = Arrays.asList("java", "-Xmx4g", "-Xms3g", "-jar", "mixcr.jar");

                        List<String> alignCommand = new ArrayList<>(mixcrcommand);
                        List<String> exportCommand = new ArrayList<>(mixcrcommand);

                        String mixcrSpecies = mixcrOptions.speciesOption.getValue().getName();
                        // Any directory path without mixcr-2. gets the argument set with
                        // -OsaveOriginalReads and --write-all; paths containing it get -g and -v
                        // instead. Both sets use two threads and overwrite output with -f.
                        if(!mixcrDir.toString().contains("mixcr-2.")) {

                            alignCommand.addAll(Arrays.asList("align", "--species", mixcrSpecies,
                                    "-f",
                                    "-OsaveOriginalReads=true",
                                    "--write-all",
                                    "-t", "2",
                                    "input.fasta", "alignments.vdjca"));
                        }
                        else {
                            alignCommand.addAll(Arrays.asList("align", "--species", mixcrOptions.speciesOption.getValue().getName(), "-f", "-g", "-v", "-t", "2", "input.fasta", "alignments.vdjca"));

                        }

                        exportCommand.addAll(Arrays.asList("exportAlignments", "-f",
                                "alignments.vdjca", "alignments.txt"));

                        // Progress is split into two subtasks, one per command, and the commands
                        // run in order because export reads the file align writes.
                        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);


                        compositeProgress.beginSubtask("mixcr align");
                        ExecutionForOperation.execute("mixcr", alignCommand, Collections.emptyMap(), mixcrDir, compositeProgress);
                        compositeProgress.beginSubtask("mixcr export");
                        ExecutionForOperation.execute("mixcr", exportCommand, Collections.emptyMap(), mixcrDir, compositeProgress);


                        // The first line of the export is a header, so data lines start at index 1
                        // and the count printed below subtracts one.
                        String resultText = FileUtilities.getTextFromFile(alignments).trim();
                        List<String> resultLines = Splitter.on('\n').trimResults().splitToList(resultText);


                        GeneralUtilities.println("Got " + (resultLines.size() - 1) + " results");

                        // nextLine is the next unread output line. Lines are consumed in sequence
                        // order and the index advances only on a match, so a sequence that does
                        // not match leaves the same line for the next one.
                        int nextLine = 1;

                        for (int i = 0; i < sequences.size(); i++) {
                            if(found[i]) {
                                continue;
                            }

                            // Output exhausted: this sequence stays unfound and is sent again in
                            // the next run.
                            if (nextLine == resultLines.size()) {
                                GeneralUtilities.println("a no result for sequence " + i);
                                continue;
                            }
                            String originalSequence = sequences.get(i).getCharSequence().toString();
                            String dnaSequence = originalSequence.toUpperCase().replace('U', 'T').replace('I', 'D');
                            String line = resultLines.get(nextLine);

                            // At least six tabs are required: the first column is the reported
                            // read, and the third to sixth columns hold the V, D, J and C hit
                            // lists.
                            int firstTabIndex = line.indexOf('\t');
                            if (firstTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }

                            int nextTabIndex = line.indexOf('\t', firstTabIndex + 1);
                            if (nextTabIndex < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }

                            int nextTabIndex2 = line.indexOf('\t', nextTabIndex + 1);
                            if (nextTabIndex2 < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }

                            int nextTabIndex3 = line.indexOf('\t', nextTabIndex2 + 1);
                            if (nextTabIndex3 < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }

                            int nextTabIndex4 = line.indexOf('\t', nextTabIndex3 + 1);
                            if (nextTabIndex4 < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }

                            int nextTabIndex5 = line.indexOf('\t', nextTabIndex4 + 1);
                            if (nextTabIndex5 < 0) {
                                throw new DocumentOperationException("Failed to find tab in " + line);
                            }

                            String vGenes = line.substring(nextTabIndex + 1, nextTabIndex2);
                            String dGenes = line.substring(nextTabIndex2 + 1, nextTabIndex3);
                            String jGenes = line.substring(nextTabIndex3 + 1, nextTabIndex4);
                            String cGenes = line.substring(nextTabIndex4 + 1, nextTabIndex5);

                            String alignedSequence = line.substring(0, firstTabIndex);

                            boolean reverse = false;

                            // The read may be reported reverse-complemented, so a forward mismatch
                            // is retried against the reverse complement, and reverse tells
                            // addAnnotation to flip coordinates back. If both fail, the line is
                            // kept for the next sequence.
                            if (!sequencesMatch(alignedSequence, dnaSequence)) {
                                reverse = true;
                                String reversedDnaSequence = SequenceUtilities.reverseComplement(dnaSequence).toString();
                                if (!sequencesMatch(alignedSequence, reversedDnaSequence)) {
                                    GeneralUtilities.println("b no result for sequence " + i);
                                    continue;
                                }
                            }

                            found[i] = true;
                            foundOne = true;
                            nextLine++;

                            // The first ':' lies inside the colon-separated position field.
                            // Walking back to the preceding tab finds where that field starts, and
                            // everything to the end of the line is parsed, with empty entries as
                            // -1 for an absent boundary.
                            int nthTab = line.indexOf(":");
                            if (nthTab < 0) {
                                throw new DocumentOperationException("Failed to find prefix in " + line);
                            }
                            for (; line.charAt(nthTab) != '\t'; nthTab--) {
                            }
                            String substring = line.substring(nthTab + 1).trim();
                            int[] components = parseIndices(substring);
                            // Positions are read by fixed slot: slots 4 to 9 bound FR1, FR2 and
                            // FR3, 11 is the V end, 12 and 15 the D start and end, 16 the J start,
                            // 18 and 19 bound FR4, and 20 and 21 the C region.
                            int fr1start_dna = components[4];
                            int fr1end_dna = components[5];
                            int fr2start_dna = components[6];
                            int fr2end_dna = components[7];
                            int fr3start_dna = components[8];
                            int fr3end_dna = components[9];

                            int vend_dna = components[11];
                            int dstart_dna = components[12];
                            int dend_dna = components[15];
                            int jstart_dna = components[16];
                            int fr4start_dna = components[18];
                            int fr4end_dna = components[19];

                            // The V start is the first known framework boundary, negated when
                            // FR1's start is absent. For example, fr1start -1, fr1end -1 and
                            // fr2start 50 give -50, which addAnnotation turns into a partial
                            // region.
                            int vstart_dna = firstValidIndex(fr1start_dna, fr1end_dna, fr2start_dna, fr2end_dna, fr3start_dna, fr3end_dna);

                            int cstart_dna = components[20];
                            int cend_dna = components[21];

                            AnnotationGeneratorResult annotationResult = new AnnotationGeneratorResult();

                            // CDRs span from one framework's end to the next framework's start.
                            // The offsets move CDR3 one codon inward on each side and extend FR3
                            // and FR4 by that codon: with fr3end 300 and fr4start 336, FR3 ends at
                            // 303, CDR3 covers 304 to 333 and FR4 starts at 334.
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr1start_dna, fr1end_dna, "FR1", "MIXCR-FR", 0, 0);
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr2start_dna, fr2end_dna, "FR2", "MIXCR-FR", 0, 0);
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr3start_dna, fr3end_dna, "FR3", "MIXCR-FR", 0, 3);
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr4start_dna, fr4end_dna, "FR4", "MIXCR-FR", -3, 0);
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr1end_dna, fr2start_dna, "CDR1", "MIXCR-CDR", 0, 0);
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr2end_dna, fr3start_dna, "CDR2", "MIXCR-CDR", 0, 0);
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), fr3end_dna, fr4start_dna, "CDR3", "MIXCR-CDR", 3, -3);
                            // Gene annotations are named by the top-scoring gene names and keep
                            // the full hit list as a qualifier; the J region runs to the end of
                            // FR4.
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), vstart_dna, vend_dna, extractGeneNames(vGenes), "MIXCR-Gene", 0, 0, "IMGT_gene", extractGeneNames(vGenes), "Gene Hits", vGenes, "Region", "V-Region");
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), dstart_dna, dend_dna, extractGeneNames(dGenes), "MIXCR-Gene", 0, 0, "IMGT_gene", extractGeneNames(dGenes), "Gene Hits", dGenes, "Region", "D-Region");
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), jstart_dna, fr4end_dna, extractGeneNames(jGenes), "MIXCR-Gene", 0, 0, "IMGT_gene", extractGeneNames(jGenes), "Gene Hits", jGenes, "Region", "J-Region");
                            addAnnotation(annotationResult, reverse, alignedSequence.length(), cstart_dna, cend_dna, extractGeneNames(cGenes), "MIXCR-Gene", 0, 0, "IMGT_gene", extractGeneNames(cGenes), "Gene Hits", cGenes, "Region", "C-Region");

                            // A fresh result replaces the empty placeholder, so each sequence gets
                            // annotations from exactly one run.
                            results.set(i, annotationResult);
                        }
                        // Every output line must have been paired with a sequence; leftover lines
                        // cannot be assigned, so the run fails instead of guessing.
                        if (nextLine != resultLines.size()) {
                            throw new DocumentOperationException("Wrong number of results. " + nextLine + "/" + resultLines.size());
                        }

                        // Any match resets the count of consecutive fruitless runs. Five in a row
                        // end the loop, and sequences still unfound keep empty results.
                        if (foundOne) {
                            numEmptyRuns = 0;
                        }
                        else {
                            numEmptyRuns++;
                        }

                    }


                    return results;
                }

        } catch (IOException e) {
            // I/O failures while writing the input or reading the export are reported as operation
            // failures.
            throw new DocumentOperationException(e);
        }
    }


    /*
    The gene hit strings look like this:

IGHV2-5*05 (14.78),IGHV2-5*02 (13.55),IGHV2-5*03 (8.15),IGHV2-5*10 (8.51),IGHV2-5*06 (7.71),IGHV2-5*09 (5.69),IGHV2-5*04 (5.16),IGHV2-5*08 (3.98),IGHV2-5*07 (3.05),IGHV2-5*01 (1.59),IGHV2-26*01 (0.21),IGHV2-26*02 (0.21),IGHV2-26*04 (0.21),IGKV2-26*01 (15.34),IGKV1-NL1*01 (7.58)

Returns the gene names without allele suffix of the hits that share the first hit's score, separated by semicolons.
     */
    private static String extractGeneNames(String input) {

        String[] groups = input.split(",");
        String best = "";
        String lastSuffix = "";
        // Trace with the first two hits above: the first sets lastSuffix to (14.78) and yields
        // IGHV2-5, since cutting at '*' also drops the space before the bracket. The second has
        // suffix (13.55), which differs, so it is skipped and the result is IGHV2-5. Groups
        // without '(' are ignored, and empty input gives an empty string.
        for (String group : groups) {
            int i = group.indexOf('(');
            if (i >= 0) {
                String suffix = group.substring(i);
                String name = group.substring(0, i);
                int j = name.indexOf("*");
                if (j > 0) {
                    name = name.substring(0, j);
                }
                if (lastSuffix.isEmpty() || suffix.equals(lastSuffix)) {
                    lastSuffix = suffix;
                    if (best.length() > 0) {
                        best += ";";
                    }
                    best += name;
                }
            }

        }

        return best;
    }

    /**
     * Returns the first entry that is not -1, negated when it is not the first argument, which
     * addAnnotation treats as a missing start; if every entry is -1 it returns -1.
     */
    private int firstValidIndex(int... indices) {
        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];
            if (index != -1) {
                return i > 0 ? -index : index;
            }
        }
        return -1;

    }

    /**
     * Lengths must agree exactly. Position by position case is ignored, and any character other
     * than A, C, G, T or U on either side counts as a match, so ACNT matches ACGT.
     */
    private static boolean sequencesMatch(String alignedSequence, String dnaSequence) {
        if (alignedSequence.length() != dnaSequence.length()) {
            return false;
        }
        for (int j = 0; j < alignedSequence.length(); j++) {

            char expectedChar = Character.toUpperCase(alignedSequence.charAt(j));
            char actualChar = Character.toUpperCase((dnaSequence.charAt(j)));

            if (expectedChar != actualChar) {

                if (isAmbiguityCode(expectedChar) || isAmbiguityCode(actualChar)) {
                    //ambiguity codes match any base
                } else {
                    return false;
                }

            }
        }
        return true;
    }

    private static boolean isAmbiguityCode(char c) {
        return c != 'A' && c != 'C' && c != 'G' && c != 'T' && c != 'U';
    }

    /**
     * Builds one annotation from 0-based boundaries, where -1 means missing. dnaMinusOne shifts
     * the start and plus1 shifts the end, and start plus one gives the 1-based first base.
     * Qualifiers come as name/value pairs, and pairs with empty values are dropped.
     */
    private static void addAnnotation(AnnotationGeneratorResult annotationResult, boolean reverse, int dnaSequenceLength, int dnaStart, int dnaEnd, String names, String type, int dnaMinusOne, int plus1, String... qualifiers) {
        // Both boundaries are missing, so there is nothing to annotate.
        if (dnaStart == -1 && dnaEnd == -1) {
            return;
        }

        int dnaPadding = 6;
        // A negated start from firstValidIndex widens the stub that ends at dnaEnd. With dnaStart
        // -50 and dnaEnd 120, padding becomes 6 + 120 - 50 = 76 and the interval covers 45 to 120,
        // flagged as truncated at its start.
        if (dnaStart < -1 && dnaEnd >= 0) {


            dnaPadding += (dnaEnd) - -(dnaStart);
            dnaStart = -1;
        }

        SequenceAnnotationInterval interval;
        // A missing start gives a padding-length interval ending at the end, and a missing end
        // gives a six-base interval from the start; each is flagged as truncated on its open side.
        if (dnaStart == -1) {

            interval = new SequenceAnnotationInterval(dnaEnd + plus1 - dnaPadding + 1, dnaEnd + plus1, SequenceAnnotationInterval.Direction.leftToRight, true, false);
        } else if (dnaEnd == -1) {
            interval = new SequenceAnnotationInterval(dnaStart + dnaMinusOne + 1, dnaStart + dnaMinusOne + dnaPadding, SequenceAnnotationInterval.Direction.leftToRight, false, true);
        } else {
            interval = new SequenceAnnotationInterval(dnaStart + dnaMinusOne + 1, dnaEnd + plus1, SequenceAnnotationInterval.Direction.leftToRight);
        }
        SequenceAnnotation annotation = new SequenceAnnotation(names, type, new SequenceAnnotationInterval[]{interval});

        // Coordinates refer to the reported read, so a reverse-complemented match is flipped using
        // the read's length to land on the original sequence.
        if (reverse) {
            annotation = annotation.reverse(dnaSequenceLength, SequenceDocument.Alphabet.NUCLEOTIDE);
        }

        for (int i = 0; i < qualifiers.length - 1; i += 2) {
            if (!qualifiers[i + 1].isEmpty()) {
                annotation.addQualifier(qualifiers[i], qualifiers[i + 1]);
            }
        }

        annotationResult.addAnnotationToAdd(annotation);
    }

    /**
     * Splits a colon-separated field into ints, with empty entries as -1, so 5::7 becomes 5, -1,
     * 7. A non-numeric entry makes Integer.parseInt throw NumberFormatException.
     */
    private int[] parseIndices(String s) {
        List<String> string = Splitter.on(':').splitToList(s);
        int[] indices = new int[string.size()];
        for (int i = 0; i < indices.length; i++) {
            String part = string.get(i);
            indices[i] = part.length() > 0 ? Integer.parseInt(part) : -1;
        }
        return indices;
    }

    /**
     * Deletes at once, then checks again and throws if the file still exists.
     */
    private void deleteOutputFile(File output) throws DocumentOperationException {
        FileUtilities.deleteFileOrDirectory(output, FileUtilities.RetryPolicy.Now);
        if (FileUtilities.exists(output)) {
            throw new DocumentOperationException("Can't delete " + output);
        }
    }


}
