/*
 * Parses an optional Format header of key=value attributes into FormatSettings, which later
 * parsing uses for the match symbol, gap symbol and sequence type. The header starts at a line
 * beginning with a variant of the FORMAT key. Its attributes may continue on the following lines
 * until a blank line, the end of input, or a line starting with '!' or '#'. Without the key,
 * default settings are stored and the line is passed on unchanged. After the header, blank lines
 * are skipped, and getLine returns the next meaningful line.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;

import jebl.evolution.sequences.SequenceType;

class FormatHeader extends BaseParser {

    private final FormatSettings format;

    private static boolean hasFormatKey(String line) {
        return findFormatKey(line) != null;
    }

    private static String findFormatKey(String line) {
        return matchKey(line, "FORMAT");
    }


    static class FormatSettings {
        static final String dataTypeKey = "DATATYPE";
        static final String dataFormatKey = "DATAFORMAT";
        static final String indelKey = "INDEL";
        static final String identicalKey = "IDENTICAL";
        static final String ntreesKey = "NTREES";

        /**
         * These are the keys parseAttribute acts on; any other key that has a value is ignored.
         */
        static final String[] allKeys = new String[]{
                dataTypeKey,
                indelKey,
                identicalKey,
                ntreesKey,
                dataFormatKey
        };

        /**
         * These defaults apply when the header omits INDEL or IDENTICAL. sequenceType stays null
         * in that case so the sequence parser can guess it.
         */
        public String gapSymbol = "-";
        public String matchSymbol = ".";
        public SequenceType sequenceType = null;
        public boolean interleaved = false;

        /**
         * Uses the same four fields that equals compares, so equal settings get equal hashes; a
         * null sequenceType contributes 1.
         */
        @Override
        public int hashCode() {
            return gapSymbol.hashCode() + 17 * (
                    matchSymbol.hashCode() + 17 * (
                            (sequenceType == null ? 1 : sequenceType.hashCode()) + (interleaved ? 17 : 0)));
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof FormatSettings)) return false;
            FormatSettings that = (FormatSettings) obj;

            return
                    gapSymbol.equals(that.gapSymbol) &&
                    matchSymbol.equals(that.matchSymbol) &&
                    sequenceType == that.sequenceType &&
                    interleaved == that.interleaved;
        }
    }



    FormatHeader(BufferedReader reader, String line) throws IOException, DocumentImportException {
        FormatSettings settings = new FormatSettings();
        if(!hasFormatKey(line)) {
            this.format = settings;
            setLine(line);
            return;
        }
        // Strips the matched key variant from the line. For example, "!Format DataType=DNA"
        // matches "!FORMAT" and leaves "DataType=DNA". If nothing remains, the attributes start on
        // the next line.
        line = line.substring(findFormatKey(line).length()).trim();
        if(line.equals("")) {
            line = reader.readLine();
        }
        while(true) {
            // strip white space and split on white space
            String[] parts = line.trim().split("\\s+");
            for(String part : parts) {
                parseAttribute(part, settings);
            }
            line = reader.readLine();
            // The line that ends the loop is not parsed as attributes; it goes on to the
            // blank-skipping step and then to getLine.
            if(isEndOfBlock(line)) break;
        }
        this.format = settings;
        while(line != null && "".equals(line.trim())) {
            line = reader.readLine();
        }
        setLine(line);
    }

    private void parseAttribute(String s, FormatSettings settings) throws DocumentImportException {
        // An attribute with no '=', or with nothing after it, fails the whole import. A trailing
        // ';' is dropped from the value, so "Indel=-;" gives "-".
        int equals = s.indexOf('=');
        if(equals == -1 || equals == s.length() - 1)
            throw new DocumentImportException("Attribute had no value");
        String key = s.substring(0, equals);
        // Keys are compared without regard to case, and an unknown key is skipped before its value
        // is read.
        if(!Arrays.asList(FormatSettings.allKeys).contains(key.toUpperCase()))
            return;
        String val = s.substring(equals + 1);
        if(val.endsWith(";"))
            val = val.substring(0, val.length() - 1);

        // "dna" or "nucleotide" maps to nucleotide and "protein" maps to amino acid, in any case.
        // A distance matrix or any other type stops the import.
        if(key.equalsIgnoreCase(FormatSettings.dataTypeKey)) {
            if(val.equalsIgnoreCase("dna") || val.equalsIgnoreCase("nucleotide")) {
                settings.sequenceType = SequenceType.NUCLEOTIDE;
            }
            else if(val.equalsIgnoreCase("protein")) {
                settings.sequenceType = SequenceType.AMINO_ACID;
            }
            else if(val.equalsIgnoreCase("distance")) {
                throw new DocumentImportException("Cannot import distance matrix");
            }
            else {
                throw new DocumentImportException("Unknown data type: " + val);
            }
        }
        else if(key.equalsIgnoreCase(FormatSettings.indelKey)) {
            settings.gapSymbol = val;
        }
        else if(key.equalsIgnoreCase(FormatSettings.identicalKey)) {
            settings.matchSymbol = val;
        }
        else if(key.equalsIgnoreCase(FormatSettings.dataFormatKey)) {
            // Only the exact spelling "Interleaved" sets the flag; any other value, including a
            // different case, leaves it false.
            settings.interleaved = val.equals("Interleaved");
        }
        else if(key.equalsIgnoreCase(FormatSettings.ntreesKey)) {
            // Any NTREES attribute stops the import, whatever its value.
            throw new DocumentImportException("Cannot import tree yet");
        }
    }

    FormatSettings getFormat() { return format; }

}
