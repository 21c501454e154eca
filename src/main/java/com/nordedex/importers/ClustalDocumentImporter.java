/*
 * Imports Clustal W/X alignment files. importDocuments streams the file through progress-reporting
 * readers, buildDocuments reads the whole text, and parseSequences checks the CLUSTAL header,
 * gathers residues per name across interleaved blocks, checks that all rows have equal length,
 * guesses one sequence type for all rows and builds the sequences. The result becomes a single
 * AlignmentDocumentContainingSequences that keeps the raw text. Progress is split through nested
 * CompositeProgressListeners, so each stage must call beginNextSubtask in the order the weights
 * are given.
 */
package com.nordedex.importers;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.ProgressStringReader;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.AlignmentDocumentContainingSequences;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.evolution.taxa.Taxon;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports multiple sequence alignments from Clustal W/X documents
 */
public class ClustalDocumentImporter extends DocumentFileImporter {

    //uses the parsing code below to return a list of Sequences
    public static List<Sequence> getAlignmentSequences(String contents) throws DocumentImportException {
        // Empty input is rejected up front with its own message; parseSequences would also reject
        // it, because readLine returns null for the first line.
        if(contents.length() == 0) {
            throw new DocumentImportException("File was empty");
        }
        return parseSequences(contents, ProgressListener.EMPTY);
    }

    /* ---------- end public static methods --------------------- */

    private static final Pattern CLUSTAL_HEADER = Pattern.compile("^CLUSTAL");

    private static List<Sequence> parseSequences(String contents, ProgressListener progressListener) throws DocumentImportException {

        // The weights split this parse into reading lines (80%), the equal-length check (10%) and
        // building sequences (10%); the two beginNextSubtask calls below step between them.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{.8,.1,.1});
        BufferedReader in = new BufferedReader(new ProgressStringReader(contents, compositeProgressListener));
        // Both name and sequences
        Map<String, StringBuilder> alignmentData = new LinkedHashMap<String, StringBuilder>();
        try {
            // Check the file header
            String firstLine = in.readLine();
            if(firstLine == null)
                throw new DocumentImportException("Empty Clustal file");
            // The pattern is matched against the trimmed first line, so leading spaces before
            // CLUSTAL are accepted here, unlike in tentativeAutoDetect.
            if(!CLUSTAL_HEADER.matcher(firstLine.trim()).find())
                throw new DocumentImportException("Unrecognized Clustal file header");
            

            // Parse the main body of the file
            String line = null;
            int lineNum = 0;
            // newBlock is true only while the first block is read; the first blank or conservation
            // line after any data turns it off for good, and from then on lines may only extend
            // names that the first block introduced.
            boolean newBlock = true;
            while((line = in.readLine()) != null) {
                lineNum++;
                line = line.trim();
                // Lines made only of '*', ':', '.' and whitespace are the conservation markers
                // under each block; blank lines before any data, such as those right after the
                // header, leave newBlock set.
                if(line.length() == 0 || line.matches("^\\s+$") || line.matches("[*:.\\s]+")) {
                    // Blank or conservation line
                    // Suggests a gap in a block - the header is on the next line
                    if(alignmentData.size() > 0) {
                        newBlock = false;
                    }
                    continue;
                }
                String[] tokens = line.split("\\s+");
                String name;
                String sequence;
                // Accepted forms are 'name residues' and 'name residues count' with a numeric
                // third field, e.g. 'seqA ACGT-A 6'; a name or residue run containing spaces gives
                // more tokens and is rejected.
                if(tokens.length == 2 || (tokens.length == 3 && tokens[2].matches("\\d+"))) {
                    // This line contains a header

                    name = tokens[0];
                    sequence = tokens[1];
                } else {
                    // Could not parse this line
                    throw new DocumentImportException("Unable to parse line " + lineNum + ", expecting 'name sequence-chars [seqno]'");
                }

                if(newBlock) {
                    // A repeated name within the first block would overwrite that row's residues,
                    // so it is rejected.
                    if(alignmentData.containsKey(name)) {
                        throw new DocumentImportException("duplicate name ("+name+") found.");
                    }
                    alignmentData.put(name, new StringBuilder(sequence));
                } else {
                    // Later blocks append by name, not by position: if the first block gives seqA
                    // ACGT and a later block has 'seqA TTGG', the row becomes ACGTTTGG.
                    StringBuilder temp = alignmentData.get(name);
                    if(temp == null) {
                        throw  new DocumentImportException("Name ("+name+") not found in first block.");
                    }
                    temp.append(sequence);
                }
            }
        } catch(IOException ex) {
            throw new DocumentImportException("IOException reading a String", ex);
        } finally {
            try {
                in.close();
            } catch(IOException e) {
                throw new DocumentImportException("IOException reading a String", e);
            }
        }


        // Check and assemble
        compositeProgressListener.beginNextSubtask();
        // -1 marks that no row has been seen yet; the first row's length becomes the reference
        // every later row must equal, e.g. rows of 60, 60 and 58 fail on the third.
        int sequenceLength = -1;
        StringBuilder sequenceBuffer = new StringBuilder();
        for (Map.Entry<String, StringBuilder> entry : alignmentData.entrySet()) {
            StringBuilder sequence = entry.getValue();
            int thisSequenceLength = sequence.length();
            if(sequenceLength == -1) {
                sequenceLength = thisSequenceLength;
            } else {
                if(sequenceLength != thisSequenceLength) {
                    throw new DocumentImportException("Sequences must have equal length; " + entry.getKey() + " has a length of " + thisSequenceLength + " while previous sequences have a length of " + sequenceLength);
                }
            }
            // All rows are concatenated only so that one sequence type can be guessed for the
            // whole alignment below.
            sequenceBuffer.append(sequence);
        }

        compositeProgressListener.beginNextSubtask();

        // Assemble into sequences
        SequenceType type = Utils.guessSequenceType(sequenceBuffer.toString());
        // guessSequenceType gives null when the residues fit neither nucleotides nor amino acids;
        // otherwise every sequence shares the one type it returns.
        if(type == null) {
            throw new DocumentImportException("Sequences contains non space characters which do not code for an amino acid or a  nucleotide");
        }
        List<Sequence> sequences = new ArrayList<Sequence>();
        // Iterating the LinkedHashMap keeps the sequences in the order their names first appeared
        // in the file.
        for (Map.Entry<String, StringBuilder> entry : alignmentData.entrySet()) {
            StringBuilder sequence = entry.getValue();
            String seqStr = sequence.toString();
            sequences.add(new BasicSequence(type, Taxon.getTaxon(entry.getKey()), seqStr));
        }
        compositeProgressListener.setComplete();
        return sequences;
    }

    //here end the read in methods
    private static PluginDocument[] readDocuments(File file, String filename, Date lastModifiedDate, ProgressListener progressListener) throws IOException, DocumentImportException {
        // 20% of the progress covers streaming the file in through ProgressInputStream and 80%
        // covers parsing, which buildDocuments starts by calling beginNextSubtask.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{.2,.8});
        java.io.InputStream inputStream = ProgressInputStream.forFile(file, new RangeProgressListener.ProgressListenerAdapter(compositeProgressListener));
        Reader reader = new InputStreamReader(inputStream);
        try {
            return buildDocuments(filename, lastModifiedDate, compositeProgressListener, reader);
        } finally {
            // The reader is closed even when parsing throws, and closing it also closes the
            // underlying file stream.
            reader.close();
        }
    }

    private static PluginDocument[] buildDocuments(String filename, Date lastModifiedDate, CompositeProgressListener compositeProgressListener, Reader reader) throws IOException, DocumentImportException {
        String contents = StringUtilities.getTextFromReader(reader, true);

        compositeProgressListener.beginNextSubtask();
        List<Sequence> sequences = parseSequences(contents, compositeProgressListener);

        // A file with a single row parses without error but is refused here, because an alignment
        // needs at least two rows.
        if(sequences.size() < 2) { // If alignment has fewer than two sequences in it
            throw new DocumentImportException("The alignment in this file contains " + sequences.size() + " sequences." + " Alignments must contain at least 2 sequences");
        }
        AlignmentDocumentContainingSequences alignment;

        // The raw file text travels with the sequences, together with the 'clustal' format label.
        alignment = new AlignmentDocumentContainingSequences(sequences, filename, lastModifiedDate, "clustal", contents, -1);
        compositeProgressListener.setComplete();
        return new PluginDocument[] { alignment };
    }


    /* ----------------------- Overridden Plugin Methods -------------------- */



    public final String getFileTypeDescription() {
        return "Clustal";
    }


    public String[] getPermissibleExtensions() {
        return new String[] { ".aln" };
    }


    public final AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFile) {
        // Without MULTILINE, ^ matches only at the very start of firstPartOfFile, so any leading
        // whitespace or blank line makes auto-detection reject the file.
        if(CLUSTAL_HEADER.matcher(firstPartOfFile).find()) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public final void importDocuments(final File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        // readDocuments yields a single alignment document; progress is forced to 1.0 after it has
        // been added.
        for(PluginDocument document : readDocuments(file, file.getName(), new Date(file.lastModified()), progressListener)) {
            callback.addDocument(document);
        }
        progressListener.setProgress(1.0);
    }

}
