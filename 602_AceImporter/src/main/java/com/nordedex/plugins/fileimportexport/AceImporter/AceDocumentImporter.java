/*
 * Imports ACE assembly files as contig alignment documents, plus one list document of consensus
 * sequences for each AS block. The host checks the leading text with tentativeAutoDetect and then
 * calls importDocuments, which passes the file to importContigs. importContigs counts "AS " lines
 * in a quick separate pass to size progress, then reads forward through an OffsetCountedReader
 * over a RandomAccessFile. Each contig is parsed by a ContigParser, which seeks that file and
 * returns a new reader and an already-read line; the next iteration must continue from both.
 * Cancelling stops the loop quietly, and AS blocks with a count of zero or less are skipped and
 * reported in a dialog afterwards.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.biojava.utils.io.CountedBufferedReader;

public class AceDocumentImporter extends DocumentFileImporter {


    /**
     * Offered in file choosers; content detection in tentativeAutoDetect still accepts only text
     * that starts with "AS ".
     */
    public String[] getPermissibleExtensions() {
        return new String[] {".ace", ".ace.1", ".txt"};
    }

    
    public String getFileTypeDescription() {
        return "ACE/PHRAP asssembly";
    }

    public String getUniqueId() {
        return "ace";
    }

    
    /**
     * Accepts only when the first three characters are "AS " in any letter case, so "as 2 40" is
     * accepted while "AS2" is rejected; the length check stops substring from throwing on input
     * shorter than three characters.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String leadingContents) {
        if (leadingContents.length() < 3) {
            return AutoDetectStatus.REJECT_FILE;
        }

        return leadingContents.substring(0, 3).equalsIgnoreCase("AS ")
                ? AutoDetectStatus.ACCEPT_FILE
                : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * DocumentOperationException from parsing is rewrapped as DocumentImportException so callers
     * see one import exception type, and the reader is closed in finally even on failure.
     */
    public void importDocuments(File file, ImportCallback documentCreationCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        InputStreamReader local = null;
        try {
            InputStream is = new ProgressInputStream(progressListener,file);
            is = new BufferedInputStream(is);
            local = new InputStreamReader(is);
            importContigs(file.getName(), file, documentCreationCallback, progressListener);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(),e);
        } finally {
            GeneralUtilities.attemptClose(local);
        }
    }


    /**
     * Parses every AS block in order, sending each contig and each block's consensus list to the
     * callback as soon as it is built.
     */
    private static void importContigs(String fileName, File file, ImportCallback documentCreationCallback, ProgressListener progressListener) throws IOException, DocumentImportException, DocumentOperationException {
        // Each AS block gets an equal share of the overall progress, and the outer loop reads
        // exactly this many AS headers.
        int numContigs = countContigs(file);

        CompositeProgressListener contigProgress = new CompositeProgressListener(progressListener, numContigs);

        // Random access lets ContigParser seek back to the first read for its second pass; offset
        // 0 keeps getFilePointer equal to the absolute position.
        RandomAccessFile randomAccess = new RandomAccessFile(file, "r");

        OffsetCountedReader reader = new OffsetCountedReader(new InputStreamReader(new InputStreamFromRandomAccessFile(randomAccess)), 0);

        int numNoData = 0;
        try {
            for (int i = 0; i < numContigs; i++) {
                contigProgress.beginSubtask();

                String asLine = AceReaderUtils.readTrimmedLine(reader);
                String[] asLineTokens = AceReaderUtils.readTaggedFields(asLine, reader, "AS", 3);

                // This count sets how many CO sections the inner loop parses; a non-integer value
                // throws NumberFormatException, which is rewrapped as DocumentImportException
                // below.
                int numReads = Integer.valueOf(asLineTokens[1]);
                // Nothing more of this block is read here, and the count feeds the message shown
                // after the loop.
                if (numReads <= 0) {
                    // ignore this contig
                    numNoData++;
                    continue;
                }

                // Only the first CO line is read here; after that, each parser returns the line
                // that follows its contig, and that line is the next CO line.
                String contigName = AceReaderUtils.readTrimmedLine(reader);

                // A fresh builder for each AS block, so each block with data yields its own
                // consensus list document.
                SequenceListOnDisk.Builder<SequenceDocument> consensusSequences = new SequenceListOnDisk.Builder<SequenceDocument>(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);

                CompositeProgressListener contigSubProgress = new CompositeProgressListener(contigProgress, .9, .1);

                if (contigSubProgress.isCanceled()) {
                    throw new ImportCancelledException();
                }

                contigSubProgress.beginSubtask("Parsing contigs"); // 90% progress

                CompositeProgressListener altSubProgress = new CompositeProgressListener(contigSubProgress, numReads);

                for (int contigNo = 0; contigNo < numReads; contigNo++) {
                    altSubProgress.beginSubtask("Contig " + (contigNo + 1) + " of " + numReads); // 90% / numReads progress


                    CompositeProgressListener contigSubSubProgress = new CompositeProgressListener(altSubProgress, 0.8, 0.1, 0.1); // finer-grained breakdown of progress for each contig

                    AceReaderUtils.requireNotEnd(contigName);

                    if (contigSubProgress.isCanceled()) {
                        throw new ImportCancelledException();
                    }

                    contigSubSubProgress.beginSubtask("Parsing contig"); // 80% / numReads progress

                    ContigParser parser;
                    try {
                        // The parser reads the CO section through reader, then rereads its reads
                        // through a new reader positioned on randomAccess.
                        parser = new ContigParser(contigName, reader, randomAccess, contigSubSubProgress);
                    } catch (DocumentOperationException e) {
                        throw new DocumentImportException(e.getMessage(), e);
                    }

                    // Row 0 of this alignment is the consensus, because ContigParser adds it first
                    // and sets it as the reference.
                    DefaultAlignmentDocument alignmentDoc = parser.getAlignment();


                    if (contigSubProgress.isCanceled()) {
                        throw new ImportCancelledException();
                    }

                    contigSubSubProgress.beginSubtask("Adding contig to database"); // 10% / numReads

                    documentCreationCallback.addDocument(alignmentDoc);  // 10% / num reads progress

                    if (contigSubProgress.isCanceled()) {
                        throw new ImportCancelledException();
                    }

                    contigSubSubProgress.beginSubtask("Creating consensus sequence");

                    // The gapless consensus of this contig becomes one entry in the block's list
                    // document.
                    consensusSequences.addSequence(SequenceExtractionUtilities.removeGaps(alignmentDoc.getSequence(0)), contigSubSubProgress);

                    // The parser's old reader has already been read past the reads, so parsing
                    // must go on from the returned reader and the line it read ahead.
                    reader = parser.getReader();
                    contigName = parser.getRemainder();
                }


                if (contigSubProgress.isCanceled()) {
                    throw new ImportCancelledException();
                }

                contigSubProgress.beginSubtask("Creating consensus sequence document");
                if(consensusSequences.getNumberOfSequences() > 0) {
                    DefaultSequenceListDocument document = consensusSequences.toSequenceListDocument(ProgressListener.EMPTY);
                    document.setName("Consensus sequences from " + fileName);
                    documentCreationCallback.addDocument(document);
                }

                if (contigSubProgress.isCanceled()) {
                    throw new ImportCancelledException();
                }
            }

            // Nulled after closing so the finally block does not close it a second time.
            randomAccess.close();
            randomAccess = null;
        } catch (NumberFormatException numEx) {
            throw new DocumentImportException("NumberFormatException: " + numEx.getMessage(), numEx);
        } catch (ImportCancelledException e) {
            // cancelled: stop importing further contigs
        } finally {
            if (randomAccess != null) {
                randomAccess.close();
            }
        }

        // Shown only outside tests and when dialogs are not suppressed; for example, two skipped
        // blocks give "2 clusters were not imported…".
        if (numNoData > 0 && !PrivateApiUtilities.shouldSuppressDialogs() && !TestGeneious.isRunningTest()) {
            Dialogs.showMessageDialog(numNoData + " clusters were not imported because they had no associated contig data.", "Some Clusters Not Imported");
        }

    }



    /**
     * Counts lines that begin with "AS " in upper case at the start of the line, and closes the
     * reader even if reading fails.
     */
    private static int countContigs(File file) throws IOException {
        // super quick scan for "AS" lines to determine how many contigs we have...
        int numContigs = 0;
        BufferedReader counter = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

        try {
            String line;
            while ((line = counter.readLine()) != null) {
                if (line.startsWith("AS ")) {
                    numContigs++;
                }
            }
        } finally {
            counter.close();
        }

        return numContigs;
    }








    /**
     * A CountedBufferedReader that returns file offsets relative to a given offset
     */
    static class OffsetCountedReader extends CountedBufferedReader {
        /**
         * Added to every position the base reader reports; this is the file position at which the
         * underlying stream began.
         */
        private final long offset;

        public OffsetCountedReader(Reader reader, long offset) {
            super(reader);
            this.offset = offset;
        }

        /**
         * The base reader counts from where its own stream began, which after a seek is not the
         * file start; adding the offset makes positions absolute again, so a reader made at 5000
         * that has consumed 120 reports 5120.
         */
        @Override
        public long getFilePointer() {
            return super.getFilePointer() + offset;
        }
    }



}
