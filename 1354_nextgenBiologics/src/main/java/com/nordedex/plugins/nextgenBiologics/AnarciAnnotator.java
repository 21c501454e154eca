/*
 * Runs the external ANARCI tool on the selected sequences and turns its per-residue antibody
 * numbering into sequence annotations, giving one result per sequence. generate puts nucleotide
 * sequences and then protein sequences into one indexed list. For each chosen numbering scheme,
 * annotateScheme writes that list to a temporary FASTA file, runs ANARCI on it and hands each CSV
 * it finds to parseResultsFile. parseResultsFile maps each CSV row back to its sequence through
 * the "index_frame" record name. Residue and region annotations from every scheme collect in one
 * map keyed by list index, which generate reads at the end. The naming in writeTranslatedFasta and
 * the name parsing in parseResultsFile must stay in step.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.privateApi.ExecutionForOperation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ProcessCommandUtilities;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

public class AnarciAnnotator extends SequenceAnnotationGenerator {
    /**
     * Offered as "ANARCI" under the Annotate and Predict main menu.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("ANARCI", "").setMainMenuLocation(GeneiousActionOptions.MainMenu.AnnotateAndPredict);
    }

    @Override
    public String getHelp() {
        return "";
    }

    /**
     * Accepts one or more nucleotide sequences, or one or more protein sequences.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forProteinSequences(1, Integer.MAX_VALUE)
        };
    }

    /**
     * Returns fresh options each time; the selected documents and range do not change them.
     */
    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) {
        return new AnarciOptions();
    }

    /**
     * Maps an ANARCI residue label to its framework or CDR region for the given scheme and chain.
     * Only the leading digits count, so an insertion label such as "111A" is read as 111, which
     * IMGT places in CDR3 (105 to 117). Scheme and chain are compared case-insensitively. IMGT
     * ignores the chain, while Kabat and Chothia handle only "H" and "KL" and throw
     * UnsupportedOperationException for any other chain. A label with no leading digit makes
     * parseInt fail with NumberFormatException.
     */
    private String getRegion(String scheme, String chain, String label) {
        int i = 0;
        while (i < label.length() && Character.isDigit(label.charAt(i))) {
            i++;
        }
        int position = Integer.parseInt(label.substring(0, i));

        // Each branch tests upper bounds in ascending order, so a position lands in the first
        // region whose bound it does not exceed; for example, IMGT 27 is past 26 but within 38,
        // which gives CDR1.
        if (scheme.equalsIgnoreCase("IMGT")) {
            if (position <= 26) {
                return "FR1";
            } else if (position <= 38) {
                return "CDR1";
            } else if (position <= 55) {
                return "FR2";
            } else if (position <= 65) {
                return "CDR2";
            } else if (position <= 104) {
                return "FR3";
            } else if (position <= 117) {
                return "CDR3";
            } else {
                return "FR4";
            }
        } else if (scheme.equalsIgnoreCase("KABAT")) {
            if(chain.equalsIgnoreCase("H")) {
                if (position <= 30) {
                    return "FR1";
                } else if (position <= 35) {
                    return "CDR1";
                } else if (position <= 49) {
                    return "FR2";
                } else if (position <= 65) {
                    return "CDR2";
                } else if (position <= 94) {
                    return "FR3";
                } else if (position <= 102) {
                    return "CDR3";
                } else {
                    return "FR4";
                }
            } else if(chain.equalsIgnoreCase("KL")) {
                if (position <= 23) {
                    return "FR1";
                } else if (position <= 34) {
                    return "CDR1";
                } else if (position <= 49) {
                    return "FR2";
                } else if (position <= 56) {
                    return "CDR2";
                } else if (position <= 88) {
                    return "FR3";
                } else if (position <= 97) {
                    return "CDR3";
                } else {
                    return "FR4";
                }
            }
        } else if (scheme.equalsIgnoreCase("chothia")) {
            if(chain.equalsIgnoreCase("H")) {
                if (position <= 25) {
                    return "FR1";
                } else if (position <= 32) {
                    return "CDR1";
                } else if (position <= 52) {
                    return "FR2";
                } else if (position <= 55) {
                    return "CDR2";
                } else if (position <= 95) {
                    return "FR3";
                } else if (position <= 101) {
                    return "CDR3";
                } else {
                    return "FR4";
                }
            } else if(chain.equalsIgnoreCase("KL")) {
                if (position <= 25) {
                    return "FR1";
                } else if (position <= 32) {
                    return "CDR1";
                } else if (position <= 49) {
                    return "FR2";
                } else if (position <= 52) {
                    return "CDR2";
                } else if (position <= 90) {
                    return "FR3";
                } else if (position <= 96) {
                    return "CDR3";
                } else {
                    return "FR4";
                }
            }
        }
        throw new UnsupportedOperationException("Unsupported scheme " + scheme + " chain " + chain);
    }

    /**
     * Returns one result per sequence in the order of the combined list: all nucleotide sequences
     * first, then all protein sequences. A sequence's place in that list is the index written into
     * the FASTA names and used as the map key.
     */
    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AnarciOptions standardNumbering = (AnarciOptions)options;

        // Nucleotides must come before proteins here, because annotateScheme, writeTranslatedFasta
        // and parseResultsFile all index this same list.
        List<SequenceDocument> documents = new ArrayList<>(SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY));
        documents.addAll(SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.PROTEIN, ProgressListener.EMPTY));

        // Shared by all schemes, so one sequence collects its IMGT, Kabat and Chothia annotations
        // in a single list.
        Map<Integer, List<SequenceAnnotation>> annotations = new LinkedHashMap<>();

        List<String> schemes = standardNumbering.getSelectedSchemes();
        // One progress subtask per scheme, since each scheme is a separate ANARCI run over every
        // sequence.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, schemes.size());
        for (String scheme : schemes) {
            compositeProgressListener.beginSubtask();
            annotateScheme(documents, scheme, standardNumbering.speciesOption.getValueAsString(), compositeProgressListener, annotations);
        }

        List<AnnotationGeneratorResult> results = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            AnnotationGeneratorResult result = new AnnotationGeneratorResult();
            // A sequence that ANARCI produced no rows for has no entry here; it still gets an
            // empty result, which keeps the results aligned with the list.
            List<SequenceAnnotation> thisAnnotations = annotations.get(i);
            if(thisAnnotations != null) {
                for (SequenceAnnotation annotation : thisAnnotations) {
                    result.addAnnotationToAdd(annotation);
                }
            }
            results.add(result);
        }

        return results;
    }

    /**
     * Runs ANARCI once for one scheme over all sequences in a new temporary directory and appends
     * the parsed annotations to annotationsMap. The directory is deleted in the finally block
     * whether the run succeeds or fails, and an IOException is rethrown as
     * DocumentOperationException.
     */
    private void annotateScheme(List<? extends SequenceDocument> documents, String scheme, String species, ProgressListener progressListener, Map<Integer, List<SequenceAnnotation>> annotationsMap) throws DocumentOperationException {
        File tempDir = null;
        try {
            tempDir = FileUtilities.createTempDir(false);
            File inputFile = new File(tempDir, "input.fasta");
            File outputFile = new File(tempDir, "out");

            writeTranslatedFasta(documents, inputFile);

            List<String> commandLine = new ArrayList<>();
            commandLine.add("ANARCI");
            commandLine.add("-i");
            // The input is named relative to tempDir, which is passed to execute as the working
            // directory.
            commandLine.add("input.fasta");
            commandLine.add("--outfile");
            // findResultFiles expects the output files to use this base name plus a chain suffix,
            // for example out_H.csv.
            commandLine.add(outputFile.getName());
            commandLine.add("--csv");
            commandLine.add("--use_species");
            commandLine.add(species);
            commandLine.add("--scheme");
            // The scheme goes to ANARCI in lower case, while the annotations keep the option's
            // capitalisation as their type.
            commandLine.add(scheme.toLowerCase());

            File stdOutFile = null;
            File stdErrFile = null;
            // On Windows, output is captured through files by wrapping the command with redirects;
            // on other systems both files stay null.
            if(SystemUtilities.isWindows()) {
                stdOutFile = new File(tempDir, "stdout.txt");
                stdErrFile = new File(tempDir, "stderr.txt");
                commandLine = ProcessCommandUtilities.wrapCommandWithRedirects(commandLine, false, stdOutFile, stdErrFile);
            }

            ExecutionForOperation.OutputListenerThatNotifiesProgressListener output = ExecutionForOperation.execute("ANARCI", commandLine, Collections.<String, String>emptyMap(), tempDir, progressListener, 1000000, null, null, stdOutFile, stdErrFile);

            List<File> outputFiles = findResultFiles(outputFile.getPath());
            // Finding no result files is not an error: the tool output is logged and this scheme
            // simply adds nothing.
            if(outputFiles.isEmpty()) {
                String logs = "ANARCI found no results: stdout" + output.getStandardOut() + " stderr:" + output.getStandardError();
                GeneralUtilities.println("ANARCI failed: " + logs);
            }

            for (File file : outputFiles) {
                parseResultsFile(file, annotationsMap, scheme, documents);
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            if(tempDir != null) {
                FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Reads one chain's CSV and adds, for each row, one annotation per numbered residue plus one
     * per run of residues in the same region. The chain is the file name between the first
     * underscore and the first dot, so "out_KL.csv" gives "KL".
     */
    private void parseResultsFile(File resultsFile, Map<Integer, List<SequenceAnnotation>> annotationsMap, String scheme, List<? extends SequenceDocument> documents) throws IOException, DocumentOperationException {
        String chain = resultsFile.getName().substring(resultsFile.getName().indexOf('_') + 1, resultsFile.getName().indexOf('.'));
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(resultsFile), Charset.forName("UTF-8").newDecoder()))) {
            String line = reader.readLine();
            if (line == null) {
                throw new DocumentOperationException("No header line in results file");
            }
            List<String> header = Arrays.asList(line.split(","));

            // Every column from the one headed "1" onward is treated as a numbered position, with
            // its header used as the residue label. The "seqstart_index" column gives where the
            // numbering begins in the translated sequence.
            int firstNumberedColumn = header.indexOf("1");
            int startIndexColumn = header.indexOf("seqstart_index");

            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                List<String> values = Arrays.asList(line.split(","));
                String name = values.get(0);
                int underscore = name.indexOf('_');
                // Record names have the form "index_frame" as written by writeTranslatedFasta; for
                // example, "3_4" means sequence 3, reverse frame 4.
                int documentIndex = Integer.parseInt(name.substring(0, underscore));
                // Rows for the same sequence from other frames or other chain files append to the
                // same list.
                List<SequenceAnnotation> annotations = annotationsMap.computeIfAbsent(documentIndex, k -> new ArrayList<>());

                int frame = Integer.parseInt(name.substring(underscore + 1));
                boolean isAminoAcid = false;
                if (frame == 6) {
                    isAminoAcid = true;
                }

                boolean reverse = !isAminoAcid && (frame >= 3);
                int directionCoeff = reverse ? -1 : 1;

                // The start is a 0-based nucleotide offset: the frame offset plus three bases for
                // each residue before the start. For example, frame 1 with seqstart_index 10 gives
                // 1 + 30 = 31. Protein rows always start at 0.
                int position = isAminoAcid ? 0 : frame % 3 + Integer.parseInt(values.get(startIndexColumn)) * 3;
                if (reverse) {
                    // Reverse frames are counted from the end of the sequence. With length 100,
                    // frame 4 and seqstart_index 10, the offset 31 becomes 100 - 1 - 31 = 68, the
                    // highest base of the first codon.
                    position = documents.get(documentIndex).getSequenceLength() - 1 - position;
                }

                // An empty lastLabel means no region has been opened yet for this row.
                String lastLabel = "";
                int lastPosition = position;

                for (int i = firstNumberedColumn; i < values.size(); i++) {
                    String residueLabel = header.get(i);
                    String residue = values.get(i);
                    // Gap columns are skipped without moving position, so only residues that are
                    // present use up sequence.
                    if (residue.equalsIgnoreCase("-")) {
                        continue;
                    }

                    SequenceAnnotation annotation = new SequenceAnnotation(residueLabel, scheme);
                    // The 1-based interval covers the codon. Forward offset 31 gives 32 to 34,
                    // reverse offset 68 gives 67 to 69, and a protein residue covers only position
                    // + 1.
                    annotation.addInterval(new SequenceAnnotationInterval(
                            position + 1 + (reverse ? -2 : 0),
                            position + 1 + (reverse || isAminoAcid ? 0 : 2),
                            SequenceAnnotationInterval.Direction.none
                    ));
                    annotation.addQualifier("Amino Acid", residue);
                    annotations.add(annotation);

                    String label = getRegion(scheme, chain, residueLabel);
                    // A region closes when the label changes, and it ends one step back from the
                    // current residue. A forward region opened at 31 with the next one at 109
                    // spans 32 to 109, the last base of the previous codon. A reverse region
                    // opened at 68 with the next one at 20 is given as 69 to 22. Its type is the
                    // scheme plus the label minus its last character, so "CDR1" under IMGT gives
                    // "IMGT_CDR".
                    if (!label.equalsIgnoreCase(lastLabel)) {
                        if(!lastLabel.isEmpty()) {
                            SequenceAnnotation regionAnnotation = new SequenceAnnotation(lastLabel, scheme + "_" + lastLabel.substring(0, lastLabel.length() - 1));
                            regionAnnotation.addInterval(new SequenceAnnotationInterval(lastPosition + 1, position - directionCoeff + 1));
                            annotations.add(regionAnnotation);
                        }
                        lastLabel = label;
                        lastPosition = position;
                    }
                    // Moves one codon, or one residue for proteins, in the strand's direction.
                    position += (isAminoAcid ? 1 : 3) * directionCoeff;
                }

                // Closes the final region. Position has already moved past the last residue, so
                // the same end formula lands on that residue's last base.
                if(!lastLabel.isEmpty()) {
                    SequenceAnnotation regionAnnotation = new SequenceAnnotation(lastLabel, scheme + "_" + lastLabel.substring(0, lastLabel.length() - 1));
                    regionAnnotation.addInterval(new SequenceAnnotationInterval(lastPosition + 1, position - directionCoeff + 1));
                    annotations.add(regionAnnotation);
                }
            }
        }
    }

    /**
     * Writes one FASTA record per protein and six per nucleotide sequence, named "index_frame" so
     * that parseResultsFile can recover both the sequence and the frame.
     */
    private void writeTranslatedFasta(List<? extends SequenceDocument> documents, File outputFasta) throws IOException {
        SafePrintWriter writer = new SafePrintWriter(new BufferedOutputStream(new FileOutputStream(outputFasta)));

        // Frames 0-5 are nucleotide translations (3-5 on the reverse strand); frame 6 marks a protein sequence
        for (int i = 0; i < documents.size(); i++) {
            SequenceDocument doc = documents.get(i);
            if(doc instanceof AminoAcidSequenceDocument) {
                String name = i + "_6";
                writer.println(">" + name);
                writer.println(doc.getSequenceString());
            } else {
                for (int frame = 0; frame < 6; frame++) {
                    boolean reverse = frame >= 3;
                    int realFrame = frame % 3;

                    // Reverse frames extract from the last base back to the first and then
                    // translate at offset 0 to 2 on that strand; this is the same offset
                    // parseResultsFile recovers with frame % 3.
                    SequenceExtractionUtilities.ExtractionOptions options = reverse ?
                            new SequenceExtractionUtilities.ExtractionOptions(
                                    doc.getSequenceLength(),
                                    1
                            ) :
                            new SequenceExtractionUtilities.ExtractionOptions(
                                    1,
                                    doc.getSequenceLength()
                            );

                    options.setTranslation(GeneticCode.UNIVERSAL, realFrame, false, false);
                    SequenceDocument sequence = SequenceExtractionUtilities.extract(doc, options);

                    String name = i + "_" + frame;
                    writer.println(">" + name);
                    assert sequence != null;
                    writer.println(sequence.getSequenceString());
                }
            }
        }

        writer.close();
    }

    /**
     * The species choice, Human by default, is passed to --use_species. Each enabled scheme, all
     * on by default, gets its own ANARCI run.
     */
    private static class AnarciOptions extends Options {
        private final ComboBoxOption<OptionValue> speciesOption;

        private final BooleanOption imgtOption;
        private final BooleanOption kabatOption;
        private final BooleanOption chothiaOption;

        OptionValue humanValue = new OptionValue("human", "Human");
        OptionValue mouseValue = new OptionValue("mouse", "Mouse");

        public AnarciOptions() {
            speciesOption = addComboBoxOption("species", "Species", Arrays.asList(
                    humanValue,
                    mouseValue
            ), humanValue);

            imgtOption = addBooleanOption("IMGT", "IMGT", true);
            kabatOption = addBooleanOption("Kabat", "Kabat", true);
            chothiaOption = addBooleanOption("Chothia", "Chothia", true);
        }


        /**
         * Returns the schemes in the fixed order IMGT, Kabat, Chothia. The list is empty when none
         * is ticked, and generate then returns only empty results.
         */
        public List<String> getSelectedSchemes() {
            List<String> schemes = new ArrayList<>();
            if (imgtOption.getValue()) {
                schemes.add("IMGT");
            }
            if (kabatOption.getValue()) {
                schemes.add("Kabat");
            }
            if (chothiaOption.getValue()) {
                schemes.add("Chothia");
            }
            return schemes;
        }
    }

    /**
     * Looks for the base name with each of the suffixes KL, H, A and B, in that order, and returns
     * only the files that exist.
     */
    private List<File> findResultFiles(String outputBase) {
        List<String> endings = Arrays.asList("KL", "H", "A", "B");
        ArrayList<File> results = new ArrayList<>();
        endings.forEach(ending -> {
            File output = new File(outputBase + "_" + ending + ".csv");
            if(output.exists()) {
                results.add(output);
            }
        });
        return results;
    }
}
