/*
 * Presents the two Artemis importers as one. Extensions are the non-GenBank list followed by the
 * GenBank one, and detection asks each importer in turn. Import reads only the first line itself,
 * picks an importer from it, and hands that importer the same File to read afresh. Both delegates
 * are static, so every instance shares them.
 */
package com.nordedex.plugins.fileimportexport.artemisimporter;

import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

class ArtemisAggregateImporter extends DocumentFileImporter {
    private static final DocumentFileImporter nonGenBankImporter = new ArtemisNonGenBankFlatImporter();
    private static final DocumentFileImporter genBankImporter = new ArtemisGenBankFlatImporter();

    @Override
    public String[] getPermissibleExtensions() {
        List<String> extensions = new ArrayList<String>();
        for (DocumentFileImporter importer : new DocumentFileImporter[]{nonGenBankImporter, genBankImporter}) {
            extensions.addAll(Arrays.asList(importer.getPermissibleExtensions()));
        }
        return extensions.toArray(new String[extensions.size()]);
    }

    @Override
    public String getFileTypeDescription() {
        return "Artemis GenBank/EMBL/FASTA sequences";
    }

    @Override
    public String getUniqueId() {
        return "artemis";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBitOfFile) {

        // An ACCEPT_FILE from either importer wins at once, with the non-GenBank one asked first.
        // A MAYBE from either is remembered and returned only if neither accepts, so two
        // rejections give REJECT_FILE.
        boolean maybe = false;
        for(DocumentFileImporter importer : new DocumentFileImporter[]{nonGenBankImporter, genBankImporter}) {
            AutoDetectStatus status = importer.tentativeAutoDetect(file, firstBitOfFile);
            if(status == AutoDetectStatus.ACCEPT_FILE) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
            if(status == AutoDetectStatus.MAYBE) {
                maybe = true;
            }
        }

        if(maybe) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }


    @Override
    public void importDocuments
            (File file, ImportCallback callback, ProgressListener progressListener)
                throws IOException, DocumentImportException {

        e reader = new e(new FileReader(file));
        String firstLine = reader.readLine();
        // An empty file returns quietly with no documents added, rather than failing.
        if(firstLine == null) {
            return;
        }
        DocumentFileImporter importer;
        // A first line that, once trimmed, begins with "FT " or "SQ " goes to the non-GenBank
        // importer; every other first line goes to the GenBank importer.
        if(ArtemisNonGenBankFlatImporter.hasFeatureOrSequenceTag(firstLine)) {
            importer = nonGenBankImporter;
        } else {
            importer = genBankImporter;
        }

        importer.importDocuments(file, callback, progressListener);
    }
}
