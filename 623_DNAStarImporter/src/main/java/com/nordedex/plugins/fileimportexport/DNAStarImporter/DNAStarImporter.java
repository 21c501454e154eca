/*
 * Imports a DNAStar sequence file as one sequence document. The header lines up to a line that is
 * exactly "^^" are joined, and the line after that marker is taken as the sequence. The header's
 * first word or the file extension then chooses how the header becomes metadata: a LOCUS header is
 * re-imported from the file through the GenBank converter, an ID header goes to the EMBL parser, a
 * .seq file goes to SeqMetaDataParser, and anything else gets empty metadata. SeqMetaDataParser
 * reads "name: start-end" annotations and an optional GenBank-style feature table from the header.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter;

import com.nordedex.fileimportexport.EmblMetaDataParser;
import com.nordedex.fileimportexport.GenBankFlatToXMLConverter;
import com.nordedex.fileimportexport.MetaData;
import com.nordedex.fileimportexport.MetaDataParser;
import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * DNAStar importer
 */
class DNAStarImporter extends DocumentFileImporter {
    public String getFileTypeDescription() {
        return "DNAStar";
    }

    public String getUniqueId() {
        return "dnastar";
    }

    /**
     * Gives ACCEPT_FILE for a "^^:" prefix and REJECT_FILE for "LOCUS". An "ID" header is accepted
     * only when the line after the first line starting with "SQ" is exactly "^^". Anything else
     * gives MAYBE.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstKBytes) {
        if (firstKBytes.startsWith("^^:")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        if (firstKBytes.startsWith("LOCUS")) {
            return AutoDetectStatus.REJECT_FILE;
        }
        if (firstKBytes.startsWith("ID")) {
            try {
                LineNumberReader lnReader = new LineNumberReader(new FileReader(file));

                // Starting from an empty string lets the first loop test pass before any line has
                // been read.
                String line = "";
                while (lnReader.ready() && !line.startsWith("SQ")) {
                    line = lnReader.readLine();
                }
                // If no data is left, either "SQ" was never found or nothing follows it, so there
                // is no "^^" line to check.
                if (!lnReader.ready()) {
                    return AutoDetectStatus.REJECT_FILE;
                }
                String nextToken = lnReader.readLine();

                if (nextToken.equals("^^")) {
                    return AutoDetectStatus.ACCEPT_FILE;
                } else {
                    return AutoDetectStatus.REJECT_FILE;
                }
            } catch (FileNotFoundException e) {
                return AutoDetectStatus.REJECT_FILE;
            } catch (IOException e) {
                return AutoDetectStatus.REJECT_FILE;
            }
        }
        return AutoDetectStatus.MAYBE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The finally block closes the file even when parsing throws, which also closes the
        // LineNumberReader wrapped around it.
        FileReader reader = new FileReader(file);
        try {
            LineNumberReader lnReader = new LineNumberReader(reader);
            importFromReader(lnReader, file, callback, progressListener);
        } finally {
            reader.close();
        }

    }

    public void importFromReader(LineNumberReader lnReader, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        Utilities.readerReady(lnReader, "No data in file " + file.getName());

        String line;
        line = lnReader.readLine();
        StringBuilder headStringB = new StringBuilder();
        try {
            // The loop stops at the "^^" marker or when the reader has no more data, so line holds
            // either the marker or the last line read.
            while (lnReader.ready() && !line.equals("^^")) {
                if (headStringB.length() != 0) {
                    headStringB.append("\n");
                }
                headStringB.append(line);
                line = lnReader.readLine();
            }
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException("Out of memory", e);
        }
        if (line.equals("^^")) {
            MetaData data;
            MetaDataParser dataParser;
            String name;
            // The marker must be followed by at least one more line, which is read as the whole
            // sequence.
            Utilities.readerReady(lnReader, "Never found the sequence");

            String sequenceString = lnReader.readLine();
            
            if(sequenceString.startsWith("\n")||sequenceString.startsWith("\r")) sequenceString = sequenceString.substring(1);//drop a leading line break

            // For example "ACGTA." becomes "ACGTA".
            if (sequenceString.endsWith(".")) {
                sequenceString = sequenceString.substring(0, sequenceString.length()-1); //remove full stop at end of some seqs. We'll guess its not sequence.
            }

            // LOCUS headers are handled entirely by the GenBank converter, which is given the
            // sequence length and reads the file again. This method then returns without adding
            // its own document.
            if (headStringB.toString().startsWith("LOCUS")) {
                //inefficient to reexamine file, but we'll do it anyway.
                lnReader.close();
                GenBankFlatToXMLConverter.importGenBankFlatThroughXML(file, callback, progressListener, null, sequenceString.length());
                return;
            }

            //try EMBL, then seq, otherwise no header data
            if (headStringB.toString().startsWith("ID")) {
                dataParser = new EmblMetaDataParser();
            } else if (FileUtilities.getFileNameExtension(file).equals("seq") ){
                dataParser = new SeqMetaDataParser(sequenceString.length());
            } else {
                dataParser = new EmptyMetaDataParser();
            }
            try {
                data = dataParser.getMetaData(headStringB.toString());

            } catch (DocumentImportException e) {
                throw e;
            }
            // With no parsed name, the file name is cut at its first dot, so "clone.v2.seq" gives
            // "clone".
            if (data.getName().equals("")) {
                name = file.getName();
                name = name.substring(0, name.contains(".") ? name.indexOf(".") : name.length());
            } else {
                name = data.getName();
            }

            try {
                callback.addDocument(Utilities.createSequenceDocument(
                        data.getSequenceType(),
                        name,
                        data.getDescription(),
                        data.getDate(),
                        data.getAnnotations(),
                        sequenceString));
            } catch (IllegalArgumentException e) {
                throw new DocumentImportException("Could not create sequence: " + e.getMessage(), e);
            }

        } else {
            // Caps the error text at 1000 characters plus " (etc)", so a long single-line file
            // does not flood the message.
            if (line.length() > 1000) {
                line = line.substring(0, 1000) + " (etc)";
            }
            throw new DocumentImportException("Expected '^^' as second to last line, got tokens:" + line);
        }
    }

    public boolean isProOnly() {
        return true;
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".seq", ".pro"};
    }


    /**
     * Ignores the header and returns empty strings, the current date, null and an empty annotation
     * list.
     */
    private static class EmptyMetaDataParser implements MetaDataParser {
        public MetaData getMetaData(String header) throws DocumentImportException, IOException {
            return new MetaData("", "", new Date(), null, new ArrayList<SequenceAnnotation>());
        }
    }

    //This parses the Seq headers.
    private static class SeqMetaDataParser implements MetaDataParser {

        /**
         * Passed on to the feature-table converter when a FEATURES block is found.
         */
        private int sequenceLength;

        public SeqMetaDataParser(int sequenceLength){
            this.sequenceLength = sequenceLength;
        }
        
        /**
         * Reads the header line by line. A "FEATURES Location/Qualifiers" line makes
         * readFeatureTable consume the following indented lines from the same reader. Each colon
         * in a line then marks a possible annotation named by the text before it. For example
         * "gene1: 5-20" finds the colon at 5, takes "5-20" as the interval and adds the annotation
         * "gene1" covering 5 to 20.
         */
        public MetaData getMetaData(String header) throws DocumentImportException, IOException {
            ArrayList<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            String line;
            StringReader sr = new StringReader(header);
            BufferedReader reader = new BufferedReader(sr);
            while (( line = reader.readLine()) != null) {
                String[] tokens = line.trim().split("\\s+");
                if(tokens.length == 2 && tokens[0].equals("FEATURES") && tokens[1].equals("Location/Qualifiers")){
                    //read feature table
                    List<SequenceAnnotation> anns = readFeatureTable(reader, sequenceLength);
                    annotations.addAll(anns);
                }
                int prevIndex = 0;
                int index = 0;
                // The search begins at prevIndex+1, so a colon in the first character of a line
                // never starts an annotation.
                while ( (index = line.indexOf(":", prevIndex+1)) != -1){
                    if(index < line.length()-1){ //must be something after colon, otherwise invalid interval
                        SequenceAnnotation annotation = new SequenceAnnotation(line.substring(0, index), "misc_feature");
                        String intervalString = line.substring(index+1).trim();
                        //need to handle the case where descriptions can contains colons.
                        //we'll go up until the next space, and treat colon desc colon one at a time
                        //Desc colon desc colon    interval
                        //Desc colon desc interval colon interval
                        //eg: "foo: 1..9 : foo: bar 10..29
                        
                        int spaceIndex = intervalString.indexOf(" ");
                    
                        // With no space, or no later colon, the search simply moves past this
                        // colon. Otherwise only the token before the first space is kept as the
                        // interval, the line is cut, and the search restarts from the start of the
                        // shortened line.
                        if(spaceIndex == -1 || line.indexOf(":", spaceIndex)== -1){
                            prevIndex = index;
                        } else {
                            //keep only the token in front of the first space
                            intervalString = intervalString.substring(0, spaceIndex);
                            line = line.substring(spaceIndex).trim(); //continue with the content after the first space
                            prevIndex = 0;
                        }                        

                        SequenceAnnotationInterval interval = parseInterval(intervalString);
                        // An annotation is kept only if its interval text parses, so plain
                        // descriptive text with colons adds nothing.
                        if(interval!= null) {
                            annotation.addInterval(interval);
                            annotations.add(annotation);
                        }   
                    } else {//colon at end of line
                        prevIndex = index;
                    }
                   
                }
            }
           
            // Annotations come from the header, while the name, description and type stay empty or
            // null, so the caller falls back to the file name.
            return new MetaData("", "", new Date(), null, annotations);
        }

        /**
         * Needs a hyphen and integers on both sides, so "12-40" gives 12 to 40. Text without a
         * hyphen, or with non-numeric parts such as "a-b", gives null.
         */
        private SequenceAnnotationInterval parseInterval(String intervalString){
            
            if(intervalString.contains("-")){
                String[] terminus = intervalString.split("-");
                try {
                    return new SequenceAnnotationInterval(Integer.parseInt(terminus[0]), Integer.parseInt(terminus[1]));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        private List<SequenceAnnotation> readFeatureTable(BufferedReader reader, int sequenceLength) throws IOException, DocumentImportException {
            StringBuilder featureString = new StringBuilder();
            String line = reader.readLine();
            // Collects consecutive lines that start with a space and contain no "^^", which is the
            // indented layout of a GenBank feature table.
            while (line != null && line.startsWith(" ") && !line.contains("^^") ){
                featureString.append(line).append("\n");
                line = reader.readLine();
            }

            return GenBankFlatToXMLConverter.createAnnotationsFromGenbankFeatureTable(new LineNumberReader(new StringReader(featureString.toString())),sequenceLength);            
        }

    }

}
