/*
 * Reads Artemis GenBank-style output: feature lines, then a "BASE COUNT" line, a skipped line,
 * sequence lines and "//". Detection rejects files that start like other formats, then checks the
 * sampled feature text against column rules. Import collects feature lines up to "BASE COUNT" or a
 * "^^" line, makes sure the FEATURES header leads them, and passes them to j.a. It then builds one
 * nucleotide document named after the file.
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
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports GenBank-like feature table files produced by Artemis.
 */
class ArtemisGenBankFlatImporter extends DocumentFileImporter {

    /**
     * Prepended to feature text that lacks it; the trailing newline lets the first feature line
     * follow directly.
     */
    private static final String featuresHeader = "FEATURES             Location/Qualifiers\n";

    public String getFileTypeDescription() {
        return "\"GenBank\" files produced by Artemis";
    }



    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBitOfFile) {
        if(matchesOtherFormat(file, firstBitOfFile)) {
            return AutoDetectStatus.REJECT_FILE;
        }

        //if there is no sequence, we need to make sure that this file at least looks like an artemis feature table
        //rather than something else
        int sequenceStart = firstBitOfFile.indexOf("BASE COUNT");
        // A sample that starts straight with "BASE COUNT" has no feature text to check, so it is
        // accepted.
        if(sequenceStart == 0) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        return isValidFeatureTable(extractFeatureTable(firstBitOfFile, sequenceStart)) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Checks at most 100 lines, and running out of lines counts as valid. Apart from the header, a
     * line must be at least 22 characters long, blank in columns 0-4, and hold at most one word in
     * columns 5-19. For example, five spaces, CDS at column 5 and a location from column 21
     * passes, while a line starting "ID   " fails.
     */
    private boolean isValidFeatureTable(String featureTable) {
        BufferedReader reader = new BufferedReader(new StringReader(featureTable));
        try {
            for(int i = 0; i < 100; i++) {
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
                    //A feature table entry should have blank spaces in the first 5 columns
                    return false;
                }
                String feature = line.substring(5, 20).trim();
                String[] values = feature.split("\\s+");

                if(values.length > 1) {
                    //there should only be one value (the feature) on this line
                    return false;
                }

                if(values.length == 0) {
                    String qualifier = line.substring(21).trim();
                    if(qualifier.length() == 0) {
                        return false;
                    }
                }

            }
            return true;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Uses the text before "BASE COUNT" when present. Otherwise the sample is cut at its last line
     * break, dropping a possibly truncated line, and a closing quote is appended if the new last
     * line holds an odd number of double quotes.
     */
    private String extractFeatureTable(String firstBitOfFile, int sequenceStart) {
        String featureTable;
        if(sequenceStart != -1) {
            featureTable = firstBitOfFile.substring(0, sequenceStart);
        } else {
            featureTable = beforeLastLineBreak(firstBitOfFile);
            String lastLine = afterLastLineBreak(featureTable);
            if(hasUnclosedQuote(lastLine)) {
                featureTable += "\"";
            }
        }
        featureTable = featuresHeader + featureTable;
        return featureTable;
    }

    private static boolean hasUnclosedQuote(String lastLine) {
        int numberOfQuotes = CharSequenceUtilities.count('"', lastLine);
        return numberOfQuotes % 2 == 1;
    }

    private static String beforeLastLineBreak(String firstBitOfFile) {
        return firstBitOfFile.substring(0, lastLineBreakIndex(firstBitOfFile));
    }

    private static String afterLastLineBreak(String featureTable) {
        int lastLineBreakIndex = lastLineBreakIndex(featureTable);
        if(lastLineBreakIndex == -1) {
            return featureTable;
        }
        return featureTable.substring(lastLineBreakIndex);
    }

    /**
     * Finds where the final line break starts, counting a \r or \n just before it as part of it.
     * For "ab\r\ncd" the \n at 3 follows a \r, so 2 is returned and beforeLastLineBreak gives
     * "ab". With no break at all, the full length is returned.
     */
    private static int lastLineBreakIndex(String beforeLastLineBreak) {
        int lineFeed = beforeLastLineBreak.lastIndexOf("\n");
        int carriageReturn = beforeLastLineBreak.lastIndexOf("\r");

        int lastLineBreakIndex = Math.max(lineFeed, carriageReturn);
        if(lastLineBreakIndex == -1) {
            return beforeLastLineBreak.length();    
        }
        if(lastLineBreakIndex == 0) {
            return 0;   // Don't throw a StringIndexOutOfBoundsException
        }
        char prevCharacter = beforeLastLineBreak.charAt(lastLineBreakIndex - 1);
        if(prevCharacter == '\n' || prevCharacter == '\r') {
            lastLineBreakIndex--;
        }
        return lastLineBreakIndex;
    }



    public void importDocuments
            (File file, ImportCallback callback, ProgressListener progressListener)
                throws IOException, DocumentImportException {

        // The finally block closes the reader whether or not importGenBank throws.
        InputStream inStream = new ProgressInputStream(progressListener, file);
        Reader reader = new InputStreamReader(inStream);

        try {
            importGenBank(reader, file, callback);
        } finally {
            reader.close();
        }
    }

    private void importGenBank(Reader reader, File file, ImportCallback callback) throws IOException, DocumentImportException {
        // Lines of five or more characters are collected until one starts with "BASE COUNT". A
        // line exactly "^^" ends collection early, and the line after it becomes the first
        // sequence line. Any other short line, even an empty one, aborts the import.
        BufferedReader bufferedReader = new e(reader);
        StringBuilder featureTable = new StringBuilder();
        String nextLine = bufferedReader.readLine();
        boolean plasmid = false;
        while(nextLine != null && !nextLine.startsWith("BASE COUNT")) {
            if(nextLine.length() >= 5) {
                try {
                    featureTable.append(nextLine).append("\n");
                } catch(OutOfMemoryError e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
                nextLine = bufferedReader.readLine();
            } else if(nextLine.equals("^^")) {
                plasmid = true;
                nextLine = bufferedReader.readLine();
                break;
            } else {
                throw new DocumentImportException("Not a valid feature line: " + nextLine);    
            }
            
        }
        // End of file before "BASE COUNT", or right after "^^", means there is no sequence
        // section.
        if(nextLine == null) {
            throw new DocumentImportException("No sequence in file " + file.getName());
        }


        String features = featureTable.toString();
        String featuresWithHeader;
        // Files with "^^" never get the header added.
        if(plasmid || features.startsWith(featuresHeader)) {
            featuresWithHeader = features;
        } else {
            featuresWithHeader = featuresHeader + features;
        }
        List<SequenceAnnotation> annotations = j.a(featuresWithHeader, -1, null);

        // nextLine holds the "BASE COUNT" line here, or the first sequence line for "^^" files,
        // which is why addSequence branches on plasmid.
        addSequence(baseName(file), nextLine, bufferedReader, annotations, callback, plasmid);
    }

    /**
     * Drops only the last extension: "contig.v2.gb" becomes "contig.v2", and a name with no dot is
     * kept whole.
     */
    private static String baseName(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        if(dotIndex == -1) {
            dotIndex = fileName.length();
        }
        return fileName.substring(0, dotIndex);
    }

    // Files that start like formats handled by other importers
    private static boolean matchesOtherFormat(File file, String firstBitOfFile) {
        // Text starting with "^^:", "LOCUS" or "ID", or for which d.a returns non-null, is left to
        // other importers.
        return firstBitOfFile.startsWith("^^:") ||
                firstBitOfFile.startsWith("LOCUS") ||
                            (d.a(file, firstBitOfFile) != null) ||
                                firstBitOfFile.startsWith("ID");
    }

    protected static int parseBaseCount(String baseCountString) throws DocumentImportException {
        try {
            return Integer.parseInt(baseCountString);
        } catch(NumberFormatException ex) {
            throw new DocumentImportException("BASE COUNT line in unexpected format");
        }
    }

    /** @see com.nordedex.geneious.publicapi.plugin.DocumentFileImporter#getPermissibleExtensions() */
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".gb"};
    }

    /**
     * Without "^^", the expected length comes from the BASE COUNT line, the following line is
     * skipped, and the first token of every sequence line is dropped. With "^^", every token is
     * kept and the length has no limit. Reading stops at "//" or end of file.
     */
    protected void addSequence(String id, String line2, BufferedReader reader, List<SequenceAnnotation> annotations, ImportCallback callback, boolean plasmid) throws IOException, DocumentImportException {
        int length;
        if(plasmid) {
            length = Integer.MAX_VALUE;
        } else {
            length = countBases(line2);
            reader.readLine();
            line2 = reader.readLine();
        }

        StringBuilder builder = new StringBuilder();
        while(line2 != null && !line2.equals("//")) {
            String[] bits = line2.trim().split("\\s+");
            for(int i = plasmid ? 0 : 1; i < bits.length; i++) {
                try {
                    builder.append(bits[i]);
                } catch(OutOfMemoryError e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
            }
            // Checked after each line, so excess residues fail as soon as that line is read, while
            // a sequence shorter than the counts is accepted.
            if(builder.length() > length) {
                throw new DocumentImportException("Sequence " + id + " should have had length " + length + " but has exceeded it");    
            }
            line2 = reader.readLine();
        }

        DefaultSequenceDocument sequence = new DefaultNucleotideSequence(id, "", builder, new Date());
        sequence.setAnnotations(annotations);

        callback.addDocument(sequence);
    }

    /**
     * Sums every second token from index 2. "BASE COUNT 120 a 80 c 90 g 110 t" splits into BASE,
     * COUNT, 120, a, 80, c and so on, giving 120+80+90+110 = 400.
     */
    private int countBases(String line2) throws DocumentImportException {
        if(!line2.startsWith("BASE COUNT")) {
            throw new DocumentImportException("Expected BASE COUNT line");
        }
        String[] bases = line2.split("\\s+");
        int length = 0;
        for (int i = 2; i < bases.length; i += 2) {
            length += parseBaseCount(bases[i]);
        }
        return length;
    }
}
