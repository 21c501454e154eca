/*
 * Reads codon usage tables in two whitespace-column text layouts, an EMBOSS CUSP layout and a GCG
 * layout, into a CodonUsageTableDocument. Each factory method sets the extensions, the column
 * order (fieldIndices), whether amino acids use one-letter or three-letter codes, and a
 * column-header pattern. The GCG factory also sets a first-line preamble pattern and an
 * end-of-table pattern. tentativeAutoDetect builds a data-line pattern from the column order and
 * scans the file's opening lines. importDocuments parses every line, requires each of the
 * canonical codons exactly once, and stores '#' comment lines and preamble lines as the document's
 * notes.
 */
package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.util.ProgressListener;

/**
 * Importer for codon usage table documents, based on {@link com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument}.
 */
public class CodonUsageTableImporter extends DocumentFileImporter {
    /**
     * These are logical field numbers. fieldIndices is indexed by them and holds the column
     * position of each field; for GCG, fieldIndices[INDEX_CODON] is 1 because the codon is the
     * second column.
     */
    private static final int INDEX_CODON = 0;
    private static final int INDEX_AMINO_ACID = 1;
    private static final int INDEX_FRACTION = 2;
    private static final int INDEX_FREQUENCY = 3;
    private static final int INDEX_NUMBER = 4;

    private final String uniqueId;
    private final String[] permissibleExtensions;
    private final String fileTypeDescription;
    private final int[] fieldIndices;
    private final boolean threeLetterCodes;
    private final String columnHeaderRegex;
    /**
     * These two stay null except for the GCG importer, and null switches off the preamble and
     * end-of-table checks.
     */
    private String preambleRegex;
    private String endRegex;

    private CodonUsageTableImporter(String id, String fileDescription, String[] extensions, int[] fieldIndices,
                                    boolean threeLetterAminoAcidCodes, String columnHeaderRegex) {
        this.uniqueId = id;
        this.fileTypeDescription = fileDescription;
        this.permissibleExtensions = extensions;
        this.fieldIndices = fieldIndices;
        this.threeLetterCodes = threeLetterAminoAcidCodes;
        this.columnHeaderRegex = columnHeaderRegex;
    }

    public static CodonUsageTableImporter createCuspImporter() {
        // CUSP columns run in logical order: codon, one-letter amino acid, fraction, frequency,
        // count.
        return new CodonUsageTableImporter("cuspCodons", "EMBOSS codon usage table", new String[]{".cut", ".cusp"},
                new int[]{INDEX_CODON, INDEX_AMINO_ACID, INDEX_FRACTION, INDEX_FREQUENCY, INDEX_NUMBER},
                false,
                "#Codon\\s+AA\\s+Fraction\\s+Frequency\\s+Number"
                );
    }

    public static CodonUsageTableImporter createGcgImporter() {
        // GCG columns are amino acid, codon, count, per-thousand, fraction, so this array reads as
        // the column of each logical field: codon in column 1, amino acid in column 0, and so on.
        CodonUsageTableImporter importer = new CodonUsageTableImporter("gcgCodons", "GCG codon usage table", new String[]{".cod"},
                new int[]{INDEX_AMINO_ACID, INDEX_CODON, INDEX_NUMBER, INDEX_FREQUENCY, INDEX_FRACTION},
                true,
                "AmAcid\\s+Codon\\s+Number\\s+/1000\\s+Fraction\\s+..");
        importer.setPreambleRegex("(!!CODON_FREQUENCY\\s+[\\d.]+)|([\\w ]+\\[[a-z]+\\]: \\d+ CDS's \\(\\d+ codons\\))");
        importer.setEndRegex("Coding GC [\\d.]+% 1st letter GC [\\d.]+% 2nd letter GC [\\d.]+% 3rd letter GC [\\d.]+%");
        return importer;
    }

    private void setPreambleRegex(String preambleRegex) {
        this.preambleRegex = preambleRegex;
    }

    private void setEndRegex(String endRegex) {
        this.endRegex = endRegex;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String[] getPermissibleExtensions() {
        return permissibleExtensions;
    }

    @Override
    public String getFileTypeDescription() {
        return fileTypeDescription;
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewKilobytesOfContents) {

        String toMatch;
        StringBuilder stringBuilder = new StringBuilder();
        // The loop looks up, for each column position i, which logical field sits there, and
        // builds the pattern in column order. For CUSP this gives a three-base codon, one capital
        // letter or '*', and three numeric fields separated by whitespace.
        List fieldsAsList = Arrays.stream(fieldIndices).boxed().collect(Collectors.toList());
        for(int i = 0; i < 5; i++) {
            if(stringBuilder.length() > 0) {
                stringBuilder.append("\\s+");
            }

            int indexOfField = fieldsAsList.indexOf(i);
            if(indexOfField < 0 || indexOfField > 4) {
                throw new RuntimeException("couldn't find field: "+i);
            }

            if (indexOfField == INDEX_CODON) {
                stringBuilder.append("[ACGT]{3}");
            } else if (indexOfField == INDEX_AMINO_ACID) {
                if (threeLetterCodes) {
                    stringBuilder.append("[A-Za-z]{3}");
                } else {
                    stringBuilder.append("[A-Z*]");
                }
            } else {
                stringBuilder.append("[\\d.]+");
            }
        }

        toMatch = stringBuilder.toString();


        // The text is split on "\n", and each line is trimmed below, so stray carriage returns do
        // not affect matching.
        String[] lines = firstFewKilobytesOfContents.split("\n");
        // the last line is skipped as it may be cut off
        for (int lineIndex = 0; lineIndex < lines.length - 1; lineIndex++) {
            String line = lines[lineIndex].trim();
            // The preamble pattern is tried only on the first line.
            if(preambleRegex != null && lineIndex == 0) {
                if(line.trim().matches(preambleRegex)) {
                    return AutoDetectStatus.ACCEPT_FILE;
                }
            }
            // A single well-formed data line is enough to accept the file.
            if(line.matches(toMatch)) {
                return AutoDetectStatus.ACCEPT_FILE;
            }

            // The first line that is not a comment, not blank, not the column header and not data
            // rejects the file at once. If no line decides the matter, the file is rejected as
            // well.
            if (!line.startsWith("#") && !line.trim().isEmpty() && !line.matches(columnHeaderRegex)) {
                return AutoDetectStatus.REJECT_FILE;
            }
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {

        // Both arrays are indexed by codon state index. frequency holds the values of the count
        // column; the fraction and frequency columns are never read during import.
        final int[] frequency = new int[Codons.getCanonicalStateCount()];
        final AminoAcidState[] aminoAcids = new AminoAcidState[Codons.getCanonicalStateCount()];
        StringBuilder notes = new StringBuilder();
        int lineNumber = 0;
        boolean inPreamble = false;
        for (Iterator<String> it = Files.lines(file.toPath()).iterator(); it.hasNext(); ) {
            String _line = it.next();
            String line = _line.trim();
            lineNumber++;

            if(preambleRegex != null) {
                if(lineNumber == 1 && line.trim().matches(preambleRegex)) {
                    inPreamble = true;
                    continue;
                }
            }
            if (line.isEmpty()) continue;

            // The header line ends the preamble and is not parsed as data.
            if(line.matches(columnHeaderRegex)) {
                inPreamble = false;
                continue;
            }


            if(inPreamble) {
                notes.append(line).append("\n");
                continue;
            }
            if (line.startsWith("#")) {
                notes.append(line).append("\n");
                continue;
            }

            // For GCG, reading stops at the summary line, so any lines after it are ignored.
            if(endRegex != null && line.matches(endRegex)) {
                break;
            }

            String[] fields = line.split("\\s+");
            // Splitting on whitespace must give exactly five fields; an amino acid name containing
            // a space, for example, would fail here.
            if (fields.length != 5) {
                throw new DocumentImportException("Line " + lineNumber + " doesn't have 5 columns");
            }

            CodonState codon = Codons.getState(fields[fieldIndices[0]]);
            // Only canonical codon states are accepted, so codons whose index is at or beyond the
            // canonical count are rejected.
            if (codon == null || codon.getIndex() >= Codons.getCanonicalStateCount()) {
                throw new DocumentImportException("Line " + lineNumber + " starts with an invalid codon: " + fields[fieldIndices[0]]);
            }

            AminoAcidState acid;
            String aminoAcidCode = fields[fieldIndices[1]];

            // GCG files must use three-letter codes and CUSP files one-letter codes; a wrong
            // length is rejected before any lookup.
            if (threeLetterCodes) {
                if (aminoAcidCode.length() != 3) {
                    throw new DocumentImportException("Line " + lineNumber + " has non-three-letter code amino acid: " + fields[fieldIndices[INDEX_AMINO_ACID]]);
                } else {
                    acid = getAminoAcidByThreeLetterCode(aminoAcidCode);
                }
            } else {
                if (aminoAcidCode.length() != 1) {
                    throw new DocumentImportException("Line " + lineNumber + " has non-single code amino acid: " + fields[fieldIndices[1]]);
                } else {
                    acid = AminoAcids.getState(aminoAcidCode);
                }
            }

            if (acid == null) {
                throw new DocumentImportException("Line " + lineNumber + " has unrecognized amino acid: " + fields[fieldIndices[INDEX_AMINO_ACID]]);
            }

            int codonCount;
            try {
                // The count is parsed as a double and truncated, so "12.7" is stored as 12.
                codonCount = (int) Double.parseDouble(fields[fieldIndices[INDEX_NUMBER]]);
            } catch (NumberFormatException e) {
                throw new DocumentImportException("Line " + lineNumber + " has unreadable count: " + fields[fieldIndices[INDEX_NUMBER]]);
            }

            final int codonIndex = codon.getIndex();
            // The amino acid slot doubles as a "seen" marker, so a second line for the same codon
            // fails.
            if (aminoAcids[codonIndex] != null) {
                throw new DocumentImportException("Line " + lineNumber + " codon is duplicated elsewhere in the file: " + fields[fieldIndices[0]]);
            }
            frequency[codonIndex] = codonCount;
            aminoAcids[codonIndex] = acid;
        }

        // Any codon never filled in leaves a null slot and fails the import, so a partial table
        // never becomes a document.
        for (AminoAcidState state : aminoAcids) {
            if (state == null) {
                throw new DocumentImportException("Some codons are missing from this file, all 64 are required.");
            }
        }

        AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(
                new CodonUsageTableDocument(FileUtilities.getFileNameWithoutExtension(file), frequency, aminoAcids));
        doc.setFieldValue(DocumentField.NOTES, notes.toString());

        importCallback.addDocument(doc);
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        // Adding documents from a background thread is reported as supported.
        return true;
    }

    @SuppressWarnings("unchecked")
    private static AminoAcidState getAminoAcidByThreeLetterCode(String codeToFind) {
        if (codeToFind.equalsIgnoreCase("end")) {
            return AminoAcids.STOP_STATE;
        }
        for (AminoAcidState acid : (List<AminoAcidState>) (List) AminoAcids.getStates()) {
            if (acid.getThreeLetterName().equalsIgnoreCase(codeToFind)) {
                return acid;
            }
        }
        return null;
    }
}
