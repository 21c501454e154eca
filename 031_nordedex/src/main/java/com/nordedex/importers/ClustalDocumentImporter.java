/*
 * Reads Clustal-format alignment text, from a string or from a file, into sequence documents.
 * parseSequenceDocuments does all the parsing: it checks the CLUSTAL header, then walks the
 * interleaved blocks, taking each sequence's name and order from the first block and appending
 * later blocks' characters to the same builder by position. parseSequences turns the result into
 * jebl sequences. The file path (importDocuments, importFile, readDocuments) wraps the sequences
 * in one alignment document and hands it to the import callback. tentativeAutoDetect and the
 * parser share HEADER_PATTERN.
 */
package com.nordedex.importers;

import com.nordedex.fileimportexport.sequenceduplicatetracking.a;
import com.nordedex.fileimportexport.sequenceduplicatetracking.d;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.evolution.sequences.Sequence;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Parser for clustal alignment
 *
 */
public class ClustalDocumentImporter extends DocumentFileImporter {

    /**
     * Reads in the <code>Sequence</code>s in the given String
     * @param sequenceString The string containing the sequences in Clustal format
     * @return A List containing the Sequences
     * @throws DocumentImportException if an error occurs reading in the sequences
     */
    public static List<Sequence> parseSequences(String sequenceString) throws DocumentImportException {
        // An empty string is rejected here; a non-empty string without the header still fails
        // later, in parseSequenceDocuments.
        if(sequenceString.length() == 0)
            throw new DocumentImportException("File was empty");
        // String input has no document name, identical-sequence requirement or modification date,
        // so nulls are passed, and progress goes to the empty listener.
        SequenceDocument[] sequenceDocuments = parseSequenceDocuments(new StringReader(sequenceString), null, ProgressListener.EMPTY, null, null);
        List<Sequence> sequences = new ArrayList<Sequence>();
        for (SequenceDocument sequenceDocument : sequenceDocuments) {
            sequences.add(SequenceUtilities.asJeblSequence(sequenceDocument));
        }
        return sequences;
    }
    
    private static final Pattern HEADER_PATTERN = Pattern.compile("^CLUSTAL");

    /**
     * Returns one document per name in the first block, in file order. Throws
     * DocumentImportException on a missing or wrong header, a malformed line, or a later block
     * whose names differ. The reader is closed before returning.
     */
    private static SequenceDocument[] parseSequenceDocuments(Reader reader, String documentName, ProgressListener progress, Boolean requireIdenticalSequences, Date modificationDate) throws DocumentImportException  {
        LineNumberReader lr = new LineNumberReader(reader);

        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] {0.9, 0.1});
        List<String> names = new ArrayList<String>();
        List<StringBuilder> sequenceBuilders = new ArrayList<StringBuilder>();
        d builder = new d(null, documentName, requireIdenticalSequences, modificationDate);
        try {
            String line = lr.readLine();
            if(line == null) {
                throw new DocumentImportException("Empty Clustal file");
            }
            Matcher matcher = HEADER_PATTERN.matcher(line.trim());
            if(!matcher.find()) {
                throw new DocumentImportException("Unrecognized Clustal file header");
            }
            // nextBlock counts blocks seen so far, and below only whether it is zero matters;
            // nextLineInBlock is the current line's position within its block and indexes both
            // names and sequenceBuilders.
            int nextBlock = 0;
            int nextLineInBlock = 0;
            while ((line = lr.readLine()) != null) {
                line = line.trim();
                // A blank line or a consensus line (only *, : or . plus spaces) ends a block.
                // nextBlock only moves once some sequence has been read, so blank lines between
                // the header and the first block keep it at 0. Several blank lines in a row raise
                // it more than once, which changes nothing.
                if (line.length() == 0 || line.matches("^\\s+$") || line.matches("[*:.\\s]+")) {
                    if (sequenceBuilders.size() > 0) {
                        nextBlock++;
                    }
                    nextLineInBlock = 0;
                    continue;
                }
                //[name] [chars] [optional sequence number]
                String[] lineChunks = line.split("\\s+");
                // Accepts 'name chars' or 'name chars count' with a numeric third column. For
                // example, 'seqA ACG.T 5' passes, while 'seqA ACG T' (three chunks, third not
                // digits) throws.
                if (lineChunks.length != 2 && (lineChunks.length != 3 || !lineChunks[2].matches("\\d+"))) {
                    throw new DocumentImportException("Unable to parse line " + lr.getLineNumber() + ", expecting 'name sequence-chars [seqno]'");
                }
                String name = lineChunks[0];
                // Dots are rewritten as dashes, so ACG.T becomes ACG-T.
                String seq = lineChunks[1].replace('.', '-');
                // The first block defines the name list and its order; each later block must
                // repeat those names in the same order.
                if (nextBlock == 0) {
                    names.add(name);
                    sequenceBuilders.add(new StringBuilder(seq));
                } else {
                    // A later block with more lines than the first block has no builder to append
                    // to.
                    if (nextLineInBlock >= names.size()) {
                        throw new DocumentImportException("Names should be the same in each block; block " + (nextBlock + 1) + " contains sequence " + name + " but in previous blocks this sequenced did not appear ");
                    }
                    if (!names.get(nextLineInBlock).equals(name)) {
                        throw new DocumentImportException("Names should be the same in each block; in block " + (nextBlock+1) + " sequence " + nextLineInBlock + " was called " + name + " but in previous block this sequence was called " + names.get(nextLineInBlock));
                    }
                    sequenceBuilders.get(nextLineInBlock).append(seq);
                }
                nextLineInBlock++;
            }
        } catch (IOException e) {
            throw new DocumentImportException("IOException reading a String", e);
        } finally {
            try {
                lr.close();
            } catch (IOException e) {
                throw new DocumentImportException("IOException reading a String", e);
            }
        }

        // Reading is done; the remaining progress share covers turning the builders into
        // documents.
        compositeProgress.beginNextSubtask();
        List<SequenceDocument> sequenceDocuments = new NullIgnoringList<SequenceDocument>();
        for(int i = 0; i < names.size(); i++) {
            // Each name and its accumulated characters go through a.a and then through builder,
            // which was created with the document name, identical-sequence flag and date.
            sequenceDocuments.add(builder.a(a.a(names.get(i), sequenceBuilders.get(i))));
        }
        return sequenceDocuments.toArray(new SequenceDocument[sequenceDocuments.size()]);
    }

    /**
     * Reads the file and wraps all of its sequences in a single alignment document titled with
     * name.
     */
    private static PluginDocument[] readDocuments(String name, ProgressListener progress, File file, Boolean requireIdenticalSequences) throws IOException, DocumentImportException {
        FileReader reader = new FileReader(file);
        try {
            SequenceDocument[] sequenceDocuments = parseSequenceDocuments(reader, file.getName(), progress, requireIdenticalSequences, new Date(file.lastModified()));

            // Fewer than two sequences, including a file with only a header, is rejected before
            // the alignment is built.
            if (sequenceDocuments.length < 2) {
                throw new DocumentImportException("The alignment in this file contains " + sequenceDocuments.length + " sequences." + " Alignments must contain at least 2 sequences");
            }

            try {
                return new PluginDocument[] {new DefaultAlignmentDocument(sequenceDocuments, null, null, name)};
            } catch (IllegalArgumentException e) {
                throw new DocumentImportException("Could not create alignment Document: " + e.getMessage(), e);
            }
        }
        finally {
            // Closes the file reader whether parsing succeeded or threw.
            GeneralUtilities.attemptClose(reader);
        }
    }

    public final String getFileTypeDescription() {
        return "Clustal";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".aln"};
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String sampleOfFile) {
        // Unlike the parser, this does not trim the sample. Without MULTILINE, ^ anchors at the
        // start of the whole sample, so a sample with leading whitespace or other text is
        // rejected.
        Matcher matcher = HEADER_PATTERN.matcher(sampleOfFile);
        if(matcher.find())
            return AutoDetectStatus.ACCEPT_FILE;
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public final void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // A zero-length file fails fast; otherwise import proceeds with no identical-sequence
        // requirement (null).
        if(file.length() == 0)
            throw new DocumentImportException("File was empty");
        else
            importFile(
                file,
                callback,
                progress,
                null
            );
    }

    public final void importFile(File file, ImportCallback callback, ProgressListener progress, Boolean requireIdenticalSequences) throws IOException, DocumentImportException {

        // readDocuments yields one alignment document, so on success the loop below runs once.
        PluginDocument [] documents = readDocuments(file.getName(), progress, file, requireIdenticalSequences);
        for(PluginDocument document : documents) {
            AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
            annotatedDocument.setFieldValue(PluginDocument.MODIFIED_DATE_FIELD, new Date(file.lastModified()));
            callback.addDocument(document);
        }

        // Progress is forced to complete once every document has been handed to the callback.
        progress.setProgress(1.0);
    }
}
