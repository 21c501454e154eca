/*
 * Finds the BLAST program of a BLAST XML file by reading it line by line in the constructor and
 * stores the matching BlastProgram for getProgram. Each line is tried against the
 * BlastOutput_program tag first and then against a plain "program" tag. "megablast" is mapped to
 * BLASTN, and an unrecognised name ends detection with a DocumentImportException. If no line
 * yields a name, program stays null.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Detects the {@link BlastProgram} of a Blast Summary xml file.
 */
class BlastProgramDetector {

    private BlastProgram program;
    private static String PROGRAM_TAG = "BlastOutput_program";
    private static String PROGRAM_KEY = "program";

    BlastProgram getProgram() {
        return program;
    }

    BlastProgramDetector(File file) throws IOException, DocumentImportException {
        BufferedReader reader = null;
        try {
            reader = new LineEndingReader(new FileReader(file));
            String line = reader.readLine();

            while (line != null) {
                String programName = findTagValue(line, PROGRAM_TAG);
                // Fallback for files that use a bare "program" element instead of
                // BlastOutput_program.
                if (programName == null) {
                    programName = findTagValue(line, PROGRAM_KEY);
                }
                if (programName == null) {
                    line = reader.readLine();
                    continue;
                }

                if (programName.equalsIgnoreCase("megablast")) {
                    // megablast results are treated as blastn
                    programName = BlastProgram.BLASTN.name();
                }
                try {
                    // valueOf needs the exact enum constant name, so the text is upper-cased, e.g.
                    // "blastp" becomes BLASTP.
                    program = BlastProgram.valueOf(programName.toUpperCase());
                    if (program != null) {
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    // An unknown name stops the import at once rather than going on to later
                    // lines.
                    throw new DocumentImportException("Blast program \"" + programName + "\" is not supported. " +
                            "You may be able to import this file if you change the &lt;" + PROGRAM_TAG + "&gt; tag " +
                            "in the file to blastn, blastp, tblastn, blastx or tblastx. " +
                            "Contact support if you need help."
                    );
                }
                line = reader.readLine();
            }
        } finally {
            // The reader is closed whether detection returns, throws, or reaches the end of the
            // file.
            GeneralUtilities.attemptClose(reader);
        }
    }

    /**
     * Returns the text between the opening and closing tag on one line. It skips the tag plus one
     * character (the '>'), finds the tag again inside the closing tag, and drops the two
     * characters before it ("</"). For "<BlastOutput_program>blastn</BlastOutput_program>" this
     * gives "blastn". A value split across lines gives null.
     */
    private static String findTagValue(String line, String tag) {
        if (line.contains(tag)) {
            String afterTag = line.substring(line.indexOf(tag) + tag.length() + 1);
            int indexOfEndTag = afterTag.indexOf(tag);

            if (indexOfEndTag == -1) {
                return null;
            }
            return afterTag.substring(0, indexOfEndTag - 2);
        }
        return null;
    }
}
