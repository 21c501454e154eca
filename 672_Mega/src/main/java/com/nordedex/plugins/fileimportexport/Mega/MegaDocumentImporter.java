/*
 * Imports a text file whose trimmed first line starts with "#mega", in any letter case, as a
 * single alignment document. importDocuments opens the file and hands the reader to
 * importFromReader, which skips the first line and passes the rest through a chain of helper
 * readers. Each helper is built from the shared BufferedReader and the value the previous helper
 * returned, and the names and sequences gathered by the last one become the rows of a
 * DefaultAlignmentDocument. The title falls back to the file name, and a description, when one is
 * found, is set on the annotated document given to the callback.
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

    public String[] getPermissibleExtensions() {
        return new String[]{".meg"};
    }

    public String getFileTypeDescription() {
        return "MEGA";
    }

    public String getUniqueId() {
        return "mega";
    }

    /**
     * Only the start of the trimmed, lowercased text is checked, so a header such as "  #MEGA" is
     * accepted; any other file is rejected outright rather than left undecided.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLines) {
        if (firstLines.trim().toLowerCase().startsWith("#mega")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }


    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The finally block closes the reader whether parsing succeeds or throws.
        FileReader megReader = new FileReader(file);
        try{
            importFromReader(file, callback, megReader);
        }
        finally {
            megReader.close();
        }

    }

    private void importFromReader(File file, ImportCallback callback, Reader megReader) throws IOException, DocumentImportException {
        BufferedReader reader = new com.nordedex.fileimportexport.e(megReader);

        //skip the "#mega" line
        reader.readLine();
        // The line after the header starts the reader chain.
        String firstLine = reader.readLine();

        // Construction order matters here: each reader takes the shared reader plus the getValue()
        // of the one before it, so reordering these lines would hand a reader the wrong starting
        // value.
        e titleFieldReader = new e("TITLE", reader, firstLine); //default title parsing
        a infoBlockReader = new a(reader, titleFieldReader.getValue());
        e descriptionFieldReader = new e("DESCRIPTION", reader, infoBlockReader.getValue());
        c descriptionBlockReader = new c(reader, descriptionFieldReader.getValue());
        a.a_2 infoBlockData = infoBlockReader.getSettings();
        d sequencesBlockReader = new d(file, reader, descriptionBlockReader.getValue(), infoBlockData);

        String alignmentTitle = titleFieldReader.getTitle();
        if(alignmentTitle == null) {
            String fileName = file.getName();
            // Without a parsed title, the file name up to its first dot is used, e.g.
            // "primates.nuc.meg" gives "primates"; a name with no dot is used whole.
            alignmentTitle = fileName.indexOf(".") == -1 ? fileName : fileName.substring(0, fileName.indexOf("."));
        }

        //Create the alignment document
        CharSequence[] rowNames = sequencesBlockReader.getNames().toArray(new String[0]);
        SequenceDocument[] sequenceDocuments = sequencesBlockReader.getSequences().toArray(new SequenceDocument[0]);
        DefaultAlignmentDocument alignment;
        try {
            // Any exception from building the alignment is rethrown as a DocumentImportException
            // with the same message and the original as its cause.
            alignment = new DefaultAlignmentDocument(sequenceDocuments, rowNames, "", null, alignmentTitle, ProgressListener.EMPTY);
        } catch (Exception e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        AnnotatedPluginDocument annotatedPluginDocument = createAnnotatedDocument(alignment);

        //Add the description to the annotated document.
        String description = descriptionFieldReader.getTitle();
        // The value from the DESCRIPTION field reader takes precedence, and the block reader built
        // after it is only a fallback; if both give null, no description field is set.
        if(description == null) {
            description = descriptionBlockReader.getTitle();
        }
        if(description != null) {
            annotatedPluginDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        }
        callback.addDocument(annotatedPluginDocument);
    }

    /**
     * Because it is protected, this can be overridden to change how the alignment is wrapped
     * before it reaches the callback.
     */
    protected AnnotatedPluginDocument createAnnotatedDocument(PluginDocument alignment) {
        return DocumentUtilities.createAnnotatedPluginDocument(alignment);
    }
}
