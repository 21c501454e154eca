/*
 * Recognises and imports the GenBank-like flat files Artemis writes. These start directly with
 * indented feature lines, run up to a BASE COUNT line, and then hold a numbered sequence block
 * ended by "//". Detection turns away headers of other formats, then checks the sampled text
 * before BASE COUNT against fixed column rules for feature lines. Import copies the same feature
 * lines under a FEATURES header line and passes that text to j.a, whose annotation list is
 * attached to the document. readSequence then collects residues whose total must not exceed the
 * sum on the BASE COUNT line, and one nucleotide document named after the file goes to the
 * callback.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.fileimportexport.d;
import com.nordedex.fileimportexport.e;
import com.nordedex.fileimportexport.genbank.j;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class ArtemisGenBankFlatImporter extends DocumentFileImporter {

    @Override
    public String getFileTypeDescription() {
        return "\"GenBank\" files produced by Artemis";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String textFileMagic) {
        // Text whose opening matches another format's header is turned away before any column
        // checks run.
        if(isRejectedByHeader(file, textFileMagic)) {
            return AutoDetectStatus.REJECT_FILE;
        }

        int baseCountIndex = textFileMagic.indexOf("BASE COUNT");

        //check if base count is at the very beginning.  If so, we probably have a valid file without a features table
        if(baseCountIndex == 0) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        // Otherwise the text must pass the feature-column checks. That text is what precedes BASE
        // COUNT or, when BASE COUNT is absent, the whole sample cut back to its last full line; a
        // sample with no BASE COUNT and no line break is kept whole.
        String featureText = buildFeatureText(textFileMagic, baseCountIndex);
        return isValidFeatureTable(featureText) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;

    }

    /**
     * Inspects at most 100 lines, so nothing further down affects the verdict, and running out of
     * lines first (or an IOException) counts as valid. The FEATURES header line is skipped; every
     * other line must be at least 22 characters long, blank in columns 0 to 4, and hold at most
     * one whitespace-separated token in columns 5 to 19.
     */
    private boolean isValidFeatureTable(String featureTable) {
        BufferedReader reader = new BufferedReader(new StringReader(featureTable));
        try {
            for (int i = 0; i < 100; i++) {
                String line = reader.readLine();
                if(line == null) {
                    return true;
                }
                if("FEATURES             Location/Qualifiers".equals(line)) {
                    continue;
                }
                if(line.length() < 22) {
                    return false;
                }

                if(line.substring(0, 5).trim().length() > 0) {
                    return false;
                }

                // For five spaces, "gene", padding, then "1..300" from column 21, columns 5 to 19
                // give the single token "gene"; "CDS gene" there would give two tokens and reject
                // the file.
                String[] col2 = line.substring(5, 20).trim().split("\\s+");
                if(col2.length > 1) {
                    return false;
                }
                if(col2.length == 0 && line.substring(21).trim().length() == 0) {
                    return false;
                }
            }
        }
        catch (IOException e) {
            return true;
        }
        return true;
    }

    /**
     * Builds the text isValidFeatureTable checks, with the same FEATURES header line that
     * importFromReader puts in front of its feature text.
     */
    private String buildFeatureText(String textFileMagic, int baseCountIndex) {
        String substring;
        if(baseCountIndex != -1) {
            substring = textFileMagic.substring(0, baseCountIndex);
        } else {
            // Without BASE COUNT the sample may end mid-line, so the partial last line is dropped;
            // if the last kept line then has an odd number of double quotes, a closing quote is
            // appended.
            substring = truncateAtLastLineBreak(textFileMagic);
            if (hasOpenQuote(tailFromLastLineBreak(substring))) {
                substring += "\"";
            }
        }
        return "FEATURES             Location/Qualifiers\n" + substring;
    }

    /**
     * An odd count of double quotes means a quoted qualifier value on this text was left open.
     */
    private static boolean hasOpenQuote(String last) {
        return CharSequenceUtilities.count('\"', last) %2 == 1;
    }

    private static String truncateAtLastLineBreak(String input) {
        return input.substring(0, lastLineBreakIndex(input));
    }

    private static String tailFromLastLineBreak(String input) {
        int lastLineBreakIndex = lastLineBreakIndex(input);
        if(lastLineBreakIndex == -1) {
            return input;
        }
        return input.substring(lastLineBreakIndex);
    }

    /**
     * Returns where the final line break starts, stepping back one when another CR or LF precedes
     * it. For "ab\r\ncd" the LF is at 3 and the CR before it moves the result to 2, so truncation
     * gives "ab" and the tail is "\r\ncd". With no break the input length is returned, so
     * truncation keeps everything.
     */
    private static int lastLineBreakIndex(String input) {
        int lineFeedIndex = input.lastIndexOf("\n");
        int carriageReturnIndex = input.lastIndexOf("\r");
        int index = Math.max(lineFeedIndex, carriageReturnIndex);
        if(index == -1) {
            return input.length();
        }
        if(index == 0) {
            return 0;
        }
        char last = input.charAt(index-1);
        if(last =='\n' || last =='\r') {
            index--;
        }
        return index;
    }


    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress)
            throws IOException, DocumentImportException {
        // The reader is closed in the finally block even when parsing throws.
        FileReader reader = new FileReader(file);
        try {
            importFromReader(reader, file, callback, progress);
        } finally {
            reader.close();
        }
    }

    /**
     * Every line before BASE COUNT is copied as feature text; a line shorter than 5 characters
     * fails the import, and reaching end of file without BASE COUNT means there is no sequence.
     * The BASE COUNT line is handed to readSequence, which reads the rest of the reader.
     */
    private void importFromReader(Reader reader, File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        BufferedReader bufferedReader = new e(reader);
        StringBuilder featureText = new StringBuilder("FEATURES             Location/Qualifiers\n");
        String line = bufferedReader.readLine();
        while(line != null && !line.startsWith("BASE COUNT")) {
            if(line.length() < 5) {
                throw new DocumentImportException("Not a valid feature line: " + line);
            }
            try {
                featureText.append(line).append("\n");
            } catch (OutOfMemoryError e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            line = bufferedReader.readLine();
        }
        if(line == null) {
            throw new DocumentImportException("No sequence in file "+file.getName());
        }

        List<SequenceAnnotation> annotations = j.a(featureText.toString(), -1, null);
        readSequence(baseName(file), line, bufferedReader, annotations, callback, progress);
    }

    /**
     * Strips only the last extension: "contig.v2.gb" gives "contig.v2", and a name without a dot
     * is kept whole.
     */
    private static String baseName(File file) {
        String name = file.getName();
        int dotPos = name.lastIndexOf(".");
        if(dotPos == -1) {
            dotPos = name.length();
        }
        return name.substring(0, dotPos);
    }

    private static boolean isRejectedByHeader(File file, String firstLine) {
        // Starts with "^^:", "LOCUS" or "ID" rejects, as does any file for which d.a returns a
        // non-null value.
        return firstLine.startsWith("^^:") || firstLine.startsWith("LOCUS") || d.a(file) != null || firstLine.startsWith("ID");
    }

    /**
     * A non-numeric count becomes an import error instead of a NumberFormatException.
     */
    protected static int parseBaseCount(String baseCountString) throws DocumentImportException {
        try {
            return Integer.parseInt(baseCountString);
        } catch (NumberFormatException e) {
            throw new DocumentImportException("BASE COUNT line in unexpected format");
        }
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".gb" };
    }

    /**
     * Reads a sequence from the buffered reader.
     *
     * @param name A name to assign to the sequence
     * @param bcLine The BASE COUNT line
     * @param bufferedReader The reader to read lines from
     * @param callback The callback to add the sequence to
     * @param fileAnnotations Annotations that may be added to the sequence
     * @throws IOException If thrown by the reader
     * @throws DocumentImportException If the file format is invalid
     */
    protected void readSequence(String name, String bcLine, BufferedReader bufferedReader, List<SequenceAnnotation> fileAnnotations, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // The sum of the per-base counts serves both as the upper bound on length and as the
        // progress denominator.
        int expectedSequenceLength = countBases(bcLine);

        // Skip the ORIGIN line
        bufferedReader.readLine();

        String line = bufferedReader.readLine();
        StringBuilder sb = new StringBuilder();
        // Each line is trimmed and split on whitespace, and its first token, the position number,
        // is dropped: "       61 acgtacgtac gtac" adds "acgtacgtacgtac". Reading stops at "//" or
        // end of file.
        while(line != null && !line.equals("//")) {
            String[] split = line.trim().split("\\s+");
            for(int i=1; i<split.length; i++) {
                try {
                    sb.append(split[i]);
                } catch (OutOfMemoryError e) {
                   throw new DocumentImportException(e.getMessage(), e);
                }
            }
            // The bound is checked after each whole line; a sequence shorter than the count is
            // still accepted.
            if(sb.length() > expectedSequenceLength) {
                throw new DocumentImportException("Sequence " + name +" should have had length " + expectedSequenceLength + " but has exceeded it");
            }
            progress.setProgress(((double)sb.length())/expectedSequenceLength);
            line = bufferedReader.readLine();
        }
        // The document gets the file's base name, an empty description and the current time, and
        // all feature-table annotations are attached before it reaches the callback.
        DefaultSequenceDocument sequence = new DefaultNucleotideSequence(name, "", sb, new Date());
        sequence.setAnnotations(fileAnnotations);
        callback.addDocument(sequence);
    }

    /**
     * Counts the number of bases from the base count line
     * @param bcLine The base count line
     * @return the number of bases from the base count line
     * @throws DocumentImportException If the base count line is unparseable
     */
    private int countBases(String bcLine) throws DocumentImportException {
        if(!bcLine.startsWith("BASE COUNT")) {
            throw new DocumentImportException("Expected BASE COUNT line");
        }

        // Counts sit at every second token from index 2: "BASE COUNT 10 a 20 c 30 g 40 t" splits
        // into 10 tokens, and indices 2, 4, 6 and 8 sum to 100. Any such token that is not an
        // integer fails the import.
        String[] groups = bcLine.split("\\s+");
        int sum = 0;
        for(int i=2; i<groups.length; i+=2) {
            sum += parseBaseCount(groups[i]);
        }
        return sum;
    }
}
