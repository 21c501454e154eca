/*
 * Imports a MEGA file as a single alignment document. The file is read once from front to back by
 * a chain of parsers. Each parser starts from the line its predecessor stopped on and exposes the
 * next unread line through getLine, so the order title, format, description, bracket block,
 * sequences must match the file layout. The rows become both gapped strings and ungapped sequence
 * documents. These are wrapped with the title, and with a description taken from the description
 * header or, if there is none, from the bracket block.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import jebl.util.ProgressListener;

class MegaDocumentImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".meg"};
    }

    @Override
    public String getFileTypeDescription() {
        return "MEGA alignment";
    }

    @Override
    public String getUniqueId() {
        return "mega";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewCharacters) {
        // Accepts only text that, after leading white space, starts with "#mega" in any case;
        // everything else is rejected.
        if(firstFewCharacters.trim().toLowerCase().startsWith("#mega")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The reader is closed in finally, so a parse failure does not leave the file open.
        FileReader reader = new FileReader(file);
        try {
            importFromReader(file, importCallback, reader);
        } finally {
            reader.close();
        }
    }

    private void importFromReader(File file, ImportCallback importCallback, Reader reader) throws IOException, DocumentImportException {
        BufferedReader megaFileReader = new BufferedReader(reader);

        // ignore the version
        megaFileReader.readLine();

        // parse the title if present
        String line = megaFileReader.readLine();
        // Each parser below receives the line the previous one left over; a parser whose key is
        // absent passes that line on untouched.
        TitleParser titleParser = new TitleParser("TITLE", megaFileReader, line);

        FormatHeader formatHeader = new FormatHeader(megaFileReader, titleParser.getLine());

        TitleParser descriptionParser = new TitleParser("DESCRIPTION", megaFileReader, formatHeader.getLine());
        BracketBlock blocks = new BracketBlock(megaFileReader, descriptionParser.getLine());

        FormatHeader.FormatSettings format = formatHeader.getFormat();
        // Consumes the rest of the file, using the match symbol, gap symbol and sequence type from
        // the format header.
        SequenceParser sequenceParser = new SequenceParser(file, megaFileReader, blocks.getLine(), format);

        String title = titleParser.getValue();
        if (title == null) {
            String fileName = file.getName();
            // Without a title, the file name up to its first dot is used, so "primates.v2.meg"
            // gives "primates".
            title = fileName.indexOf(".") == -1 ? fileName : fileName.substring(0,fileName.indexOf("."));
        }
        // Both arrays follow the order of sequenceNames, so aligned row i and document i describe
        // the same sequence.
        CharSequence[] stringAlignment = sequenceParser.getSequenceStrings().toArray(new String[0]);
        SequenceDocument[] documentAlignment = sequenceParser.createDocuments().toArray(new SequenceDocument[0]);

        DefaultAlignmentDocument document;
        try {
            document = new DefaultAlignmentDocument(documentAlignment, stringAlignment,
                "", null, title, ProgressListener.EMPTY);
        } catch (Exception ex) {
            // Any failure while building the alignment becomes an import exception that keeps the
            // original cause.
            throw new DocumentImportException(ex.getMessage(), ex);
        }
        AnnotatedPluginDocument annotatedPluginDocument = wrapDocument(document);
        String description = descriptionParser.getValue();
        if (description == null) {
            // The bracket block is used only when there is no DESCRIPTION header. When both are
            // absent, no description is set.
            description = blocks.getText();
        }
        if (description != null) {
            annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        }
        importCallback.addDocument(annotatedPluginDocument);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    /**
     * Subclasses can override this to change how the finished alignment is wrapped before it is
     * handed to the callback.
     */
    protected AnnotatedPluginDocument wrapDocument(PluginDocument sequenceDocument) {
        return DocumentUtilities.createAnnotatedPluginDocument(sequenceDocument);
    }

}
