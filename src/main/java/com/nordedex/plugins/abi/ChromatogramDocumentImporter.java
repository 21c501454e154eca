/*
 * Imports ABI and SCF chromatogram files by reading the leading magic characters to pick the
 * document class, including ABI files behind a 128-character header. The opened document is either
 * passed through gap removal when its sequence holds '-' or checked for chromatogram validity, and
 * any IllegalArgumentException goes to interactive repair. Graph documents are copied into a
 * DefaultNucleotideGraphSequence that references the archived original by URN, and only that copy
 * is handed to the callback. Raw ABI data signalled by RawFileException is sent, after user
 * confirmation, to a separately installed FSA importer through a temporary copy.
 */
package com.nordedex.plugins.abi;

import com.nordedex.geneious.common.documents.ArchiveDocument;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

class ChromatogramDocumentImporter extends DocumentFileImporter {

    private static final String ABIF_MAGIC = "ABIF";
    private static final String SCF_MAGIC = ".scf";

    public final String getFileTypeDescription() {
        return "Chromatogram";
    }

    @Override
    public String getUniqueId() {
        return "abiScf";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".ab1", ".abi", ".ab1", ".SCF"};
    }

    /**
     * Only the first line is checked, so an ABI file behind a 128-character header is rejected
     * here even though openDocument can read it.
     */
    public final DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstLine) {
        return (firstLine.startsWith(ABIF_MAGIC) || firstLine.startsWith(SCF_MAGIC)) ? DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE : DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public final void importDocuments(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        // A zero-length file is rejected before any reader is opened.
        if(file.length() == 0) {
            throw new DocumentImportException("File was empty");
        }
        NucleotideSequenceDocument doc = null;
        try {
            doc = openDocument(file);
        } catch(ABIPluginDocument.RawFileException e) {
            // The raw importer is looked up before asking, so a missing plugin fails with the
            // original message and no dialog.
            DocumentFileImporter rawFsaImporter = findRawImporter(e);
            if(Dialogs.showYesNoDialog(e.getMessage() + " Do you want to import the raw trace?", "Raw ABI File", null, Dialogs.DialogIcon.INFORMATION)) {
                importRawTrace(file, callback, progressListener, rawFsaImporter);
            }
            // Returns whether or not the raw trace was imported, so no chromatogram document is
            // produced.
            return;
        }
        if (doc != null) {
            try {
                // A gapped sequence goes straight to gap removal; any other sequence is only
                // validated.
                if(doc.getCharSequence().contains('-')) {
                    doc = ChromatogramReorderer.applyRepairOption(
                            (NucleotideGraphSequenceDocument)doc,
                            ChromatogramReorderer.InvalidChromatogramOptions.REMOVE_GAPS_VALUE);
                }
                else {
                    DefaultNucleotideGraphSequence.checkChromatogramValidity((NucleotideGraphSequenceDocument)doc);
                }
            }
            catch(IllegalArgumentException ex) {
                try {
                    // The repair may hand back null, which is treated below as the user
                    // cancelling.
                    doc = ChromatogramReorderer.resolveInvalidChromatogram((NucleotideGraphSequenceDocument)doc, ex);
                }
                catch(IllegalArgumentException ex2) {
                    throw new DocumentImportException("The document was still not valid and could not be imported.");
                }
            }

            if(doc == null) {
                throw new DocumentImportException.Canceled();
            }

            if(doc instanceof NucleotideGraphSequenceDocument) {
                // The copy keeps the original's creation date.
                DefaultNucleotideGraphSequence sequence = new DefaultNucleotideGraphSequence((NucleotideGraphSequenceDocument)doc, doc.getCreationDate());

                assert doc instanceof ArchiveDocument : "Imported nucleotide graph docs should implement ArchiveDocument";
                // The original is wrapped only to obtain its URN, and the copy records it as a
                // referenced document.
                sequence.addReferencedDocumentUrn(DocumentUtilities.createAnnotatedPluginDocument(doc).getURN());

                callback.addDocument(DocumentUtilities.createAnnotatedPluginDocument(sequence));
            }

            else {
                callback.addDocument(doc);
            }
        }

    }

    private void importRawTrace(File source, ImportCallback callback, ProgressListener progressListener, DocumentFileImporter rawFsaImporter) throws IOException, DocumentImportException {
        // The copy gets a .fsa extension so the raw importer reads it as its own format.
        File destination = FileUtilities.createTempFile("raw", ".fsa", true);
        FileUtilities.copyFile(source, destination, FileUtilities.TargetExistsAction.Overwrite, ProgressListener.EMPTY);
        rawFsaImporter.importDocuments(destination, callback, progressListener);
    }

    private DocumentFileImporter findRawImporter(ABIPluginDocument.RawFileException e) throws DocumentImportException {
        // The two importer ids are tried in order, and the first one installed is used.
        DocumentFileImporter rawFsaImporter = PluginUtilities.getDocumentFileImporter("com.nordedex.plugins.microsats.MicrosatsImporter");
        if(rawFsaImporter == null) {
            rawFsaImporter = PluginUtilities.getDocumentFileImporter("com.nordedex.plugins.microsatellite.data.FsaImporter");
        }
        if(rawFsaImporter == null) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return rawFsaImporter;
    }

    private NucleotideSequenceDocument openDocument(File file) throws IOException, DocumentImportException, ABIPluginDocument.RawFileException {
        FileReader reader = new FileReader(file);
        try {
            char[] magic = new char[4];
            int read = reader.read(magic, 0, magic.length);

            // Fewer than four characters cannot hold a magic string.
            if(read != 4) {
                throw new DocumentImportException("File contained fewer than four characters");
            }
            String magicString = new String(magic, 0, read);


            AbiOrScfDocument doc = null;
            if(magicString.equals(ABIF_MAGIC)) {
                doc = new ABIPluginDocument(file, 0);
            }
            else if(magicString.equals(SCF_MAGIC)) {
                doc = new SCFPluginDocument(file);
            }
            else { //check for abi files with a 128 byte header
                // The first four characters are already consumed, so indices 124 to 127 of this
                // buffer are file characters 128 to 131, directly after a 128-character header.
                char[] blankHeader = new char[128];
                int headerBytesRead = reader.read(blankHeader, 0, blankHeader.length);
                if(headerBytesRead == 128 && (new String(blankHeader, 124, 4)).equals(ABIF_MAGIC)) { //then we have a 128 byte header ending in abif
                    doc = new ABIPluginDocument(file, 128);
                }
            }

            // Null when no magic matched; the caller then adds nothing and reports no error.
            return doc;
        }
        finally {
            reader.close();
        }
    }

}
