/*
 * Imports an ACE assembly file as one alignment document per contig, plus one list of the gap-free
 * consensus sequences. It first scans the whole file for lines starting with "AS " to size the
 * progress reporting. It then reads the file in order through an OffsetReader backed by a
 * RandomAccessFile, and hands each CO record to ContigParser. ContigParser returns the alignment,
 * the next unconsumed line and a reader to continue with, and the loop must adopt both before the
 * next contig. AS headers that declare no contigs are counted and reported in a dialog. Cancelling
 * ends the import quietly and leaves already added documents in place.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.common.privateapi.PrivateApiSettings;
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

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".ace", ".ace.1", ".txt"};
    }

    @Override
    public String getFileTypeDescription() {
        return "ACE/PHRAP asssembly";
    }

    @Override
    public String getUniqueId() {
        return "ace";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileBeginning) {
        // Guards the substring below, so input shorter than three characters is rejected instead
        // of throwing.
        if(fileBeginning.length() < 3) return AutoDetectStatus.REJECT_FILE;
        // The comparison ignores case, so a file starting "as " is also accepted, although
        // countContigs only counts upper-case "AS " lines.
        return fileBeginning.substring(0, 3).equalsIgnoreCase("AS ") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        InputStreamReader reader = null;
        try {
            InputStream inputStream = new ProgressInputStream(progress, file);
            reader = new InputStreamReader(new BufferedInputStream(inputStream));
            // importContigs opens its own handles on the file from the File object and does not
            // read through the reader built above.
            importContigs(file.getName(), file, callback, progress);
        } catch (DocumentOperationException e) {
            // Parser failures surface to the caller as DocumentImportException, with the original
            // kept as the cause.
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static void importContigs(String fileName, File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException, DocumentOperationException {
        AceDocumentImporter.OffsetReader inputReader = null;
        // The number of "AS " lines sets both the outer loop count and the number of progress
        // subtasks. For example, a file with one "AS 2 40" header gives one outer pass that parses
        // two contigs.
        int numContigs = countContigs(file);
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, numContigs);

        RandomAccessFile isReader = new RandomAccessFile(file, "r");
        // The offset is 0 because reading starts at the beginning of the file, so the reported
        // positions are absolute.
        inputReader = new AceDocumentImporter.OffsetReader(new InputStreamReader(new InputStreamFromRandomAccessFile(isReader)), 0);

        int notImported = 0;
        
        try {
            for (int i = 0; i < numContigs; i++) {
                compositeProgress.beginSubtask();
                String line = AceParseUtils.nextLine(inputReader);
                String[] fields = AceParseUtils.readFields(line, inputReader, "AS", 3);
                // The second AS field is the contig count. A non-numeric value throws
                // NumberFormatException, which is rethrown below as an import error.
                int numberOfContigs = Integer.valueOf(fields[1]);

                if(numberOfContigs > 0) {
                    // Reads the first contig header line; each inner pass validates it and hands
                    // it to ContigParser.
                    line = AceParseUtils.nextLine(inputReader);
                    SequenceListOnDisk.Builder consensusBuilder = new SequenceListOnDisk.Builder(
                            true, SequenceDocument.Alphabet.NUCLEOTIDE, false);

                    // Ninety percent of this header's progress goes to parsing contigs and ten
                    // percent to the consensus list document.
                    CompositeProgressListener contigsProgress = new CompositeProgressListener(compositeProgress, 0.9, 0.1);

                    if (contigsProgress.isCanceled()) {
                        throw new ImportCancelledException();
                    }

                    contigsProgress.beginSubtask("Parsing contigs");

                    CompositeProgressListener singleContigProgress = new CompositeProgressListener(contigsProgress, numberOfContigs);

                    for (int j = 0; j < numberOfContigs; j++) {
                        singleContigProgress.beginSubtask("Contig " + (j + 1) + " of " + numberOfContigs);
                        // Each contig's share is split 80/10/10 between parsing, adding the
                        // alignment and extracting its consensus.
                        CompositeProgressListener contigParserProgress = new CompositeProgressListener(
                                singleContigProgress, 0.8, 0.1, 0.1);
                        
                        AceParseUtils.validateName(line);

                        if (contigsProgress.isCanceled()) {
                            throw new ImportCancelledException();
                        }

                        contigParserProgress.beginSubtask("Parsing contig");

                        ContigParser alignmentDoc;
                        try {
                            // The parser reads through inputReader and may seek isReader, so both
                            // must refer to the same file position chain.
                            alignmentDoc = new ContigParser(line, inputReader, isReader, contigParserProgress);
                        } catch (DocumentOperationException e) {
                            throw new DocumentImportException(e.getMessage(), e);
                        }
                        DefaultAlignmentDocument alignment = alignmentDoc.getAlignment();

                        if (contigsProgress.isCanceled()) {
                            throw new ImportCancelledException();
                        }
                        contigParserProgress.beginSubtask("Adding contig to database");
                        callback.addDocument(alignment);

                        if (contigsProgress.isCanceled()) {
                            throw new ImportCancelledException();
                        }
                        contigParserProgress.beginSubtask("Creating consensus sequence");
                        // Index 0 is the consensus that ContigParser adds as the reference, so the
                        // list gets one gap-free consensus per contig.
                        consensusBuilder.addSequence(SequenceExtractionUtilities.removeGaps(alignment.getSequence(0)), contigParserProgress);

                        // The parser seeks the file back and builds a new reader, so the old
                        // reader is no longer positioned after the contig and must be replaced.
                        inputReader = alignmentDoc.getReader();

                        // The line that followed the contig becomes the header passed to the next
                        // contig's parse.
                        line = alignmentDoc.getTrailingLine();
                    }

                    if (contigsProgress.isCanceled()) {
                        throw new ImportCancelledException();
                    }
                    contigsProgress.beginSubtask("Creating consensus sequence document");
                    // An empty builder produces no document, so an AS block whose contigs all
                    // failed adds nothing here.
                    if (consensusBuilder.getNumberOfSequences() > 0) {
                        DefaultSequenceListDocument consensusSequenceDoc = consensusBuilder.toSequenceListDocument(ProgressListener.EMPTY);
                        consensusSequenceDoc.setName("Consensus sequences from " + fileName);
                        callback.addDocument(consensusSequenceDoc);
                    }
                    if (contigsProgress.isCanceled()) {
                        throw new ImportCancelledException();
                    }
                } else {
                    notImported++;
                }
            }
            isReader.close();
            // Clearing the handle stops the finally block from closing the file a second time.
            isReader = null;
        } catch (NumberFormatException e) {
            throw new DocumentImportException("NumberFormatException: " + e.getMessage(), e);
        } catch (ImportCancelledException ignored) {
            //do nothing
        }
        finally {
            //make sure close is called on the reader no matter what happens
            if(isReader != null) {
                // Closes the file when a parse error or cancellation left it open.
                isReader.close();
            }
        }
        // The dialog is suppressed in non-interactive mode and in tests, so nothing blocks there.
        if(notImported > 0 && !PrivateApiSettings.isNonInteractive() && !TestGeneious.isRunningTest()) {
            Dialogs.showMessageDialog(notImported + " clusters were not imported because they had no associated contig data.", "Some Clusters Not Imported");
        }
    }

    /**
     * Makes a full separate pass over the file before parsing. The match is case-sensitive and
     * only counts lines that begin exactly with "AS ".
     */
    private static int countContigs(File file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        int contigs = 0;
        try {
            String line;
            while((line = r.readLine()) != null) {
                if(line.startsWith("AS ")) {
                    contigs++;
                }
            }
        } finally {
            r.close();
        }
        return contigs;

    }

    /**
     * Shifts the position reported by the superclass by a fixed offset. This lets a reader created
     * after a seek still report positions in the file as a whole; for example, one made at offset
     * 5000 that has counted 120 reports 5120.
     */
    static class OffsetReader extends CountedBufferedReader {

        final private long filePointerOffset;

        public OffsetReader(Reader in, long filePointerOffset) {
            super(in);
            this.filePointerOffset = filePointerOffset;
        }

        @Override
        public long getFilePointer() {
            return super.getFilePointer() + filePointerOffset;
        }

    }


}
