package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.fileimportexport.ImportFileReader;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the blast program from a blast output file
 */
class BlastFileProgramReader {

    /**
     * Stays null when no program tag is found anywhere in the file.
     */
    private BlastProgram program;
    private static String PROGRAM_TAG_BLAST_OUTPUT = "BlastOutput_program";
    private static String PROGRAM_TAG = "program";

    /**
     * @return the {@link BlastProgram} that the file was run with.  Can be null if the file had no program tag
     */
    BlastProgram getProgram() {
        return program;
    }

    /**
     * Searches a file for a blast program
     *
     * @param file the file to read
     * @throws IOException if we can't read the file
     * @throws DocumentImportException if the blast program is not supported
     */
    BlastFileProgramReader(File file) throws IOException, DocumentImportException {
        // Reads line by line and stops at the first recognised program. A file without one is read
        // to the end.
        BufferedReader reader = null;
        try {
            reader = new ImportFileReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                // The XML1 tag is tried first. "program" also matches inside
                // "BlastOutput_program", and searching for the shorter tag would cut the value in
                // the wrong place.
                String programText = findTagValue(line, PROGRAM_TAG_BLAST_OUTPUT);
                if(programText == null) {
                    programText = findTagValue(line, PROGRAM_TAG);
                }
                if (programText != null) {
                    // megablast results are treated as blastn.
                    if ("megablast".equalsIgnoreCase(programText)) {
                        programText = BlastProgram.BLASTN.name();
                    }
                    try {
                        // valueOf is case sensitive, hence the upper-casing. An unknown name
                        // throws IllegalArgumentException, which becomes a
                        // DocumentImportException.
                        program = BlastProgram.valueOf(programText.toUpperCase());
                        if(program != null) {
                            break;
                        }
                    } catch(IllegalArgumentException ex) {
                        throw new DocumentImportException("Blast program \"" + programText + "\" is not supported." +
                                " You may be able to import this file if you change the &lt;BlastOutput_program&gt;" +
                                " tag in the file to blastn, blastp, tblastn, blastx or tblastx." +
                                " Contact support if you need help.");
                    }
                }
                line = reader.readLine();
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Value between an opening and a closing tag on one line, e.g. "<program>blastn</program>":
     * skip 7+1 chars past the tag to get "blastn</program>", find the tag at 8, drop 2 for "</"
     * and return "blastn". Returns null if the closing tag is not on the same line.
     */
    private static String findTagValue(String line, String searchTag) {
        if (line.contains(searchTag)) {
            String opener = line.substring(line.indexOf(searchTag)+searchTag.length()+1);
            int closeCutoff = opener.indexOf(searchTag);
            if(closeCutoff == -1) {
                return null;
            }
            return opener.substring(0, closeCutoff-2);
        }
        return null;
    }

}
