package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldReader;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import jebl.util.ProgressListener;

/**
 * Base class for importers of Vector NTI archive files.
 *
 */
abstract class VectorNtiArchiveImporter extends DocumentFileImporter {
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileHeader) {
        // A header match is accepted at once; otherwise the subclass content check decides.
        AutoDetectStatus status = detectFromHeader(file, fileHeader);
        if(status == AutoDetectStatus.ACCEPT_FILE) {
            return status;
        }

        try {
            // Any read or parse failure during content detection means the file is rejected, not
            // that detection errors out.
            return detectContent(file) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (DocumentImportException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    protected abstract boolean detectContent(File file) throws IOException, DocumentImportException;

    /**
     * @param file the original file. May be null.
     * @param header the start of the file.
     * @return if we think we can import this file.
     */
    static AutoDetectStatus detectFromHeader(File file, String header) {
        BufferedReader in = new BufferedReader(new StringReader(header));
        try {
            String s = in.readLine();
            return isHeaderLine(s) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    private static boolean isHeaderLine(String s) {
        // A header line must both start and end with '@'; a single "@" passes, but checkFirstLine
        // needs at least three characters.
        return s != null && s.startsWith("@") && s.endsWith("@");
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        RangeProgressListener.ProgressListenerAdapter rangeProgressListener = new RangeProgressListener.ProgressListenerAdapter(progress);
        InputStream in = ProgressInputStream.forBufferedFile(file, rangeProgressListener);
        InputStreamReader reader = new InputStreamReader(in);
        try {
            importRecords(file, new BufferedReader(reader), callback);
        } catch (ProgressInputStream.ProgressInterruptedIOException interupted) {
            // Cancelled
        } finally {
            reader.close();
        }
    }

    /**
     * Skips the input to the given section
     *
     * @param in         the stream to start at the beginning of a section, and move inside to the inside of the
     *                   requested section
     * @param sectionNum the number of the section to skip to
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          if we fail to read the section header
     */
    protected static void skipToSection(BufferedReader in, final int sectionNum) throws DocumentImportException, IOException {
        String currentValue = new FieldReader(in).readField(0);
        // Reads one field at a time until the section number matches; the section must exist, as
        // this loop has no end-of-input stop of its own.
        while(!currentValue.equals(Integer.toString(sectionNum))) {
            currentValue = new FieldReader(in).readField(0);
        }
    }
    

    protected abstract void importRecords(File file, BufferedReader in, ImportCallback callback) throws IOException, DocumentImportException;

    protected boolean checkFirstLine(String line) throws DocumentImportException {
        if(line.length() < 3) {
            throw new DocumentImportException("First line should start and end with '@', with something in between");
        }

        // The '@' at each end is stripped before the title check, for example "@ABC@" checks
        // "ABC".
        return VectorNtiUtils.checkTitle(line.substring(1, line.length() - 1));
    }


    protected void importSection(File file, BufferedReader in, ImportCallback callback, int sectionNum) throws DocumentImportException, IOException {
        boolean hasIndex = checkFirstLine(in.readLine());

        if (!hasIndex) {
            skipToSection(in, sectionNum);
        }

        while(true) {
            ArchiveRecord record = readRecord(in, file);
            callback.addDocument(record.toDocument());

            // An indexed file yields a single record; otherwise reading continues while the next
            // field repeats the same section number.
            if (hasIndex || sectionNum != new FieldReader(in).readIntField(0)) {
                break;
            }
        }
    }

    /**
     * Read a record from the input file, which should be already positioned after the section field.
     */
    protected abstract ArchiveRecord readRecord(BufferedReader in, File file) throws DocumentImportException, IOException;
}
