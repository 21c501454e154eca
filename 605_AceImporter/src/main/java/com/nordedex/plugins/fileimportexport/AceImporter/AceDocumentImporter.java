/*
 * Reads an ACE file contig by contig. Each contig becomes an alignment document handed to the
 * callback, and the gap-free row 0 of every contig is collected into one consensus sequence list,
 * which is added last. The contig count comes from the AS record, and each ContigParser returns
 * the reader and the first token for the next contig, so contigs are handled strictly in file
 * order. A cancel throws ImportCancelledException, which stops the import without an error;
 * documents already added stay added.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.biojava.utils.io.CountedBufferedReader;

class AceDocumentImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[] {".ace", ".ace.1", ".txt"};
    }

    public String getFileTypeDescription() {
        return "ACE (PHRAP) file format";
    }

    @Override
    public String getUniqueId() {
        return "ace";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String prefix) {
        // Prefixes shorter than two characters are rejected. Otherwise a file is accepted only if
        // it starts with "AS", in any letter case.
        if(prefix.length()<2) return AutoDetectStatus.REJECT_FILE;
        return prefix.substring(0, 2).equalsIgnoreCase("AS") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener)
            throws IOException, DocumentImportException
    {
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
            // Parsing reads through this RandomAccessFile, which parseAceFile closes in its
            // finally block.
            parseAceFile(file.getName(), new RandomAccessFile(file, "r" ), importCallback, progressListener);
        }catch(DocumentOperationException e1) {
            // Wrapped so callers see a DocumentImportException with the same message and cause.
            throw new DocumentImportException(e1.getMessage(), e1);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static void parseAceFile(String fileName, RandomAccessFile readerTemp, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException, DocumentOperationException
    {
        try {
            // An offset of 0 means the positions this reader reports are counted from the start of
            // the file.
            OffsetCountedReader reader = new OffsetCountedReader(new InputStreamReader(new InputStreamFromRandomAccessFile(readerTemp)), 0);

            //Number of contigs, Total number of reads, Number of read tags, Number of consensus tags;
            String asLine = AceTokenReader.readToken(reader);
            int numContigs = Integer.valueOf(AceTokenReader.readFields(asLine, reader, "AS", 3)[1]);
            String firstContigToken = AceTokenReader.readToken(reader);

            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            // Splits progress as 90% for parsing contigs and 10% for building the consensus list.
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, 0.90, 0.10);

            if(progressListener.isCanceled()) throw new ImportCancelledException();

            progress.beginSubtask("Parsing contigs");
            CompositeProgressListener parsingProgress = new CompositeProgressListener(progress, numContigs);

            for(int i=0; i<numContigs; i++) {
                parsingProgress.beginSubtask("Contig "+(i+1)+" of "+numContigs);
                // Weights for the four per-contig subtasks below, in order: parse, create
                // document, add to database, consensus.
                CompositeProgressListener contigProgress = new CompositeProgressListener(parsingProgress, 0.7, 0.1, 0.1, 0.1);
                AceTokenReader.skipToRecord(firstContigToken);

                if(progressListener.isCanceled()) throw new ImportCancelledException();

                contigProgress.beginSubtask("Parsing contig");
                // Contig Name; Number of residues in contig; Number of reads in contig; Number of base segments; complement flag
                ContigParser contigParser;
                try {
                    // A constructor failure is rethrown as an import error with the same message
                    // and cause.
                    contigParser = new ContigParser(firstContigToken, reader, readerTemp, contigProgress);
                } catch (DocumentOperationException e) {
                    throw new DocumentImportException(e.getMessage(), e);
                }
                DefaultAlignmentDocument alignmentDocument = contigParser.parse();

                if (progressListener.isCanceled()) throw new ImportCancelledException();

                contigProgress.beginSubtask("Creating contig document");
                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument, contigProgress);

                if (progressListener.isCanceled()) throw new ImportCancelledException();

                //add the document to the ddb in the callback
                contigProgress.beginSubtask("Adding contig to database");
                callback.addDocument(doc, contigProgress);

                if (progressListener.isCanceled()) throw new ImportCancelledException();

                //the consensus sequence is the first sequence of the alignment
                contigProgress.beginSubtask("Creating consensus sequence");
                // Gaps are removed so the consensus list holds plain contig sequences.
                SequenceDocument noGaps = SequenceExtractionUtilities.removeGaps(alignmentDocument.getSequence(0));
                builder.addSequence(noGaps, contigProgress);

                // Both values come from the parser and feed the next loop iteration; after the
                // last contig they are not used.
                reader = contigParser.nextReader();
                firstContigToken = contigParser.nextContigName();
            }
            if(progressListener.isCanceled()) throw new ImportCancelledException();

            progress.beginSubtask("Creating consensus sequence document");
            DefaultSequenceListDocument finalSequenceListDocument = builder.toSequenceListDocument(ProgressListener.EMPTY);

            finalSequenceListDocument.setName("Consensus sequences from " + fileName);

            if(progressListener.isCanceled()) throw new ImportCancelledException();

            callback.addDocument(finalSequenceListDocument);
        }
        catch (NumberFormatException e) {
            // Malformed numeric fields, such as a non-numeric contig count, become an import error
            // whose message names the exception.
            throw new DocumentImportException("NumberFormatException: "+e.getMessage(), e);
        }
        catch(ImportCancelledException e) {
            //nothing to do
        }
        finally {
            // The RandomAccessFile is closed on success, on error and on cancel alike.
            GeneralUtilities.attemptClose(readerTemp);
        }
    }

    /**
     * Adds a fixed offset to getFilePointer, so reported positions refer to the file even when the
     * reader starts partway into it.
     */
    static class OffsetCountedReader extends CountedBufferedReader {
        private final long offset;

        public OffsetCountedReader(Reader reader, long offset) {
            super(reader);
            this.offset = offset;
        }

        @Override
        public long getFilePointer() {
            return super.getFilePointer()+offset;
        }
    }

}
