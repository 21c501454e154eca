/*
 * Imports a PHRAP ace file as one alignment document per contig. importDocuments reads the contig
 * count from the AS line and then calls importContig once for each contig. importContig reads its
 * CO, consensus, BQ, AF, BS and RD sections in order, sends the consensus and every read to the
 * callback, and returns the alignment. All methods share the lines and parseHelper fields, so each
 * one expects the previous one to have left the current line in place. remapAnnotation and
 * countBases convert BS intervals from gapped contig columns into counts of bases.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.fileimportexport.ParseHelper;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * This will import an ace file as an alignment document. The individual reads and the consensus are
 * also passed to the import callback.
 */
public class AceDocumentImporter extends DocumentFileImporter {
    private ParseHelper parseHelper;
    /**
     * The tokens of the current line: index 0 is the tag or a run of bases, and later indices are
     * that tag's fields.
     */
    private List lines;
    private ImportCallback importCallback;

    public String[] getPermissibleExtensions() {
        return new String[]{".ace", ".ace.1", ".txt"};
    }

    public String getFileTypeDescription() {
        return "ace (PHRAP) file format";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String contentOfFile) {
        // Only the first two characters are compared, ignoring case, so content starting "as 1 5"
        // is accepted too.
        return contentOfFile.regionMatches(true, 0, "AS", 0, 2) ? AutoDetectStatus.ACCEPT_FILE
                : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        this.importCallback = importCallback;
        parseHelper = ParseHelper.a(file, progressListener);
        // If this check fails, the import stops with an exception naming the file, before any
        // parsing.
        if(!parseHelper.a()){
            throw new DocumentImportException("File " + file.getName() + " had no contents");
        }

        try {
            nextLine();
            // The AS line must have exactly three tokens, and token 1 is the contig count; for
            // example, "AS 2 40" imports two contigs and ignores the 40.
            expectTag("AS", 3);

            int numContigs = Integer.valueOf(((String)lines.get(1)));
            // Advances so that the first importContig call finds its CO line current.
            nextLine();
            for (int i = 0; i < numContigs; i++) {
                importCallback.addDocument(importContig());
            }

        } catch(NumberFormatException nfe){
            // A non-numeric count, length or coordinate anywhere in the parse ends up here and is
            // rethrown as a DocumentImportException.
            throw new DocumentImportException("NumberFormatException ", nfe);
        } catch (ImportCancelledException e) {
        }
    }

    /**
     * Passes the consensus and all the individual reads to the import callback and returns the alignment document
     * @return the alignment of the contig
     * @throws DocumentImportException
     */
    private DefaultAlignmentDocument importContig() throws DocumentImportException, ImportCancelledException {
        // Tokens 1 to 4 are the name, the padded consensus length, the read count and the
        // base-segment count; token 5 is not used.
        expectTag("CO",6);
        String name = ((String)lines.get(1));
        int contigLength = Integer.valueOf(((String)lines.get(2)));
        int numSequences = Integer.valueOf(((String)lines.get(3)));
        int numAnnotations = Integer.valueOf(((String)lines.get(4)));

        nextLine();
        if(!isSequenceLine()){
            throw new DocumentImportException("Contig did not begin with aligned sequence at " + parseHelper.a());
        }
        StringBuilder contigSequence = new StringBuilder();
        // The consensus may span several lines, which are joined while each line is a single
        // base-only token; x and X become n and N.
        do{
            contigSequence.append(((String)lines.get(0)).replace('x', 'n').replace('X', 'N'));
            nextLine();
        } while(isSequenceLine());

        // The length still includes '*' pads at this point, because they are turned into '-' only
        // later.
        if(contigSequence.length() != contigLength){
            throw new DocumentImportException("Expected " + contigLength + " bases but found only " + contigSequence.length() + " at " + parseHelper.a());
        }

        expectTag("BQ", 1);
        //Ignore the base quality values
        do{
            // The loop advances before testing, so it skips the BQ line itself and then every line
            // that starts with a digit, stopping on the first AF line.
            nextLine();
        }while(Character.isDigit(((String)lines.get(0)).charAt(0)));

        Map<String, Integer> startingCoords = new HashMap<String, Integer>();
        for(int i=0; i<numSequences; i++){
            // The first AF line is already current because the BQ loop stopped on it.
            if(i != 0){
                nextLine();
            }
            expectTag("AF", 4);
            // Converts the one-based start to zero-based, so "AF r1 U 5" stores 4. A read that
            // starts before the contig gives a negative value: "AF r1 C -2" stores -3.
            startingCoords.put((String)lines.get(1), Integer.valueOf((String)lines.get(3)) - 1);
        }

        Map<String, SequenceAnnotation> annotations = new HashMap<String, SequenceAnnotation>();
        for(String readName : startingCoords.keySet()){
            // Each distinct read name gets one empty annotation, and a repeated AF name keeps only
            // one entry.
            annotations.put(readName, new SequenceAnnotation("Base sequence", "Base sequence"));
        }

        //Read all the base segments
        for(int i=0; i<numAnnotations; i++){
            nextLine();
            expectTag("BS", 4);
            int min = Integer.valueOf((String)lines.get(1));
            int max = Integer.valueOf((String)lines.get(2));
            // Token 3 names the read the segment belongs to; a name without an AF line aborts the
            // import.
            SequenceAnnotation annotation = annotations.get(lines.get(3));
            if(annotation == null){
                throw new DocumentImportException("Unrecognized annotation");
            }
            annotation.addInterval(min, max);
        }

        //Read all the contained documents
        //Must deal with cases where the document does not have a time stamp
        nextLine();
        // Slot 0 holds the consensus, and slots 1 to numSequences hold the reads in the order of
        // their RD lines.
        SequenceDocument[] sequences = new SequenceDocument[numSequences + 1];

        //The first spot is for the consensus sequence
        String[] aligned = new String[numSequences + 1];
        aligned[0] = contigSequence.toString().replace("*", "-");
        
        // The consensus document stores only real bases, with pads removed, and is dated now.
        sequences[0] = new DefaultNucleotideSequence("Consensus", "", aligned[0].replace("-", ""), new Date());
        for(int i=1; i <= numSequences; i++){
            // An RD line carries the read name and its padded length; the other two tokens are not
            // used.
            expectTag("RD", 5);
            String readName = (String)lines.get(1);
            int sequenceLength = Integer.valueOf((String)lines.get(2));

            nextLine();
            if(!isSequenceLine()){
                throw new DocumentImportException("Read did not have bases at " + parseHelper.a());
            }
            StringBuilder sequence = new StringBuilder();
            do{
                sequence.append(((String)lines.get(0)).replace('x', 'n').replace('X', 'N'));
                nextLine();
            } while (isSequenceLine());

            Date time = null;
            // An optional QA line is skipped so that the DS line can be checked next.
            if(((String)lines.get(0)).equalsIgnoreCase("QA")){
                nextLine();
            }

            if(((String)lines.get(0)).equalsIgnoreCase("DS")){
                // Searches the DS tokens for TIME:, then joins the next five tokens and parses
                // them in the form day-name month day time year.
                for(int lineNumber = 0; lineNumber < lines.size(); lineNumber++){
                    if(((String)lines.get(lineNumber)).equalsIgnoreCase("TIME:")){
                        if(lines.size() > lineNumber + 5){
                            StringBuilder fullTime = new StringBuilder();
                            for(int timeTokenNum = lineNumber + 1; timeTokenNum <= lineNumber + 5; timeTokenNum++){
                                fullTime.append(((String)lines.get(timeTokenNum))).append(" ");
                            }
                            ParsePosition parsePosition = new ParsePosition(0);
                            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
                            time = format.parse(fullTime.toString(), parsePosition);

                            //Try again with configuration for double spaces
                            if(time == null){
                                // Retries with a one-digit day pattern, reusing the same
                                // ParsePosition.
                                format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
                                time = format.parse(fullTime.toString(), parsePosition);
                            }
                        }else{
                            throw new DocumentImportException("Date was in incorrect format at " + parseHelper.a());
                        }
                    }
                }
                if(parseHelper.a()){
                    nextLine();
                }
            }

            // Compares against the padded length from the RD line, before any trimming.
            if(sequence.length() != sequenceLength){
                throw new DocumentImportException("Expected " + sequenceLength + " bases but found only " + sequence.length() + " at " + parseHelper.a());
            }

            StringBuilder alignmentBuilder = new StringBuilder();
            //Prepend it with gaps according to the coord
            int basesToPrepend = startingCoords.get(readName);
            for(int prependCount=0; prependCount<basesToPrepend; prependCount++){
                alignmentBuilder.append("-");
            }

            // Worked example: with a contig length of 10, a start of 7 and a 5-base read, the
            // overhang is 2, so the deletion begins at index 3 and keeps 3 bases.
            int sequenceOverhang = (basesToPrepend + sequence.length()) - contigLength;
            if(sequenceOverhang > 0){
                sequence.delete(contigLength - basesToPrepend, sequence.length());
            }

            // Runs after the tail trim, so for a contig length of 10, a start of -3 and 15 bases,
            // the tail cut leaves 13 and this step removes 3, giving 10.
            if(basesToPrepend < 0){
                sequence.delete(0, -1 * basesToPrepend);
            }

            alignmentBuilder.append(sequence);

            // Pads with trailing gaps so every row is as wide as the consensus.
            for(int spaceCount=alignmentBuilder.length(); spaceCount<contigLength; spaceCount++){
                alignmentBuilder.append("-");
            }
            aligned[i] = alignmentBuilder.toString().replace("*", "-");

            //TODO Set the direction of the document
            DefaultNucleotideSequence document = new DefaultNucleotideSequence(readName, "", sequence.toString().replace("*", ""),
                    time == null ? new Date() : time);
            // Intervals are remapped against this read's gapped row, while the document itself
            // holds the trimmed bases with pads removed.
            document.addSequenceAnnotation(remapAnnotation(annotations.get(readName), aligned[i]));
            sequences[i] = document;
        }

        // The consensus and all reads reach the callback before importDocuments adds the
        // alignment.
        for(SequenceDocument importedDocument : sequences){
            importCallback.addDocument(importedDocument);
        }

        return new DefaultAlignmentDocument(sequences, null, aligned, "", null, name);
    }

    private void expectTag(String tag, int numTokens) throws DocumentImportException, ImportCancelledException {

        // Skips each WR{, RT{, CT{ or WA{ block up to its closing "}" line, then moves one line
        // further.
        while(lines.get(0).equals("WR{") || lines.get(0).equals("RT{") || lines.get(0).equals("CT{") || lines.get(0).equals("WA{")){
            //There are extra tags we can ignore
            do{
                lines = parseHelper.a();
            } while(!((String)lines.get(0)).equals("}"));
            lines = parseHelper.a();
        }

        if(!((String)lines.get(0)).equals(tag)){
            throw new DocumentImportException("Expected " + tag + " tag at " + parseHelper.a());
        }

        // The token count must match exactly; extra tokens are rejected just as missing ones are.
        if(lines.size() != numTokens){
            throw new DocumentImportException(tag + " tag should have " + numTokens + " tokens but had " + lines.size() + "at " + parseHelper.a());
        }
    }

    private void nextLine() throws DocumentImportException, ImportCancelledException {
        lines = parseHelper.a();
    }

    private boolean isSequenceLine() {
        // A base line has exactly one token made only of IUPAC letters, x or '*'.
        if(lines.size() != 1){
            return false;
        }
        String allBases = "AGCTUNRYMWSKBDHVNXnagcturymwskbdhvnx*";
        char[] chars = ((String)lines.get(0)).toCharArray();
        for(char c : chars){
            if(allBases.indexOf(c) == -1){
                return false;
            }
        }
        return true;
    }

    private SequenceAnnotation remapAnnotation(SequenceAnnotation annotation, String contigWithGaps) {
        SequenceAnnotation remappedAnnotation = new SequenceAnnotation(annotation.getShortDescription(), annotation.getType());
        for(SequenceAnnotationInterval interval : annotation.getIntervals()){
            // Each endpoint becomes the number of non-gap characters before that column; the
            // description, type and direction are kept.
            remappedAnnotation.addInterval(countBases(contigWithGaps, interval.getMinimumIndex()),
                    countBases(contigWithGaps, interval.getMaximumIndex()), interval.getDirection());
        }
        return remappedAnnotation;
    }

    private int countBases(String sequence, int numberOfBases){
        int count = 0;
        // For example, "--AC-G" with 5 counts A and C, giving 2.
        for(int i=0; i<numberOfBases; i++){
            if(sequence.charAt(i) != '-'){
                count++;
            }
        }
        return count;
    }
}
