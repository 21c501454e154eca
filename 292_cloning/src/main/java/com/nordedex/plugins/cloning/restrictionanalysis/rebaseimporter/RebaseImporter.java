/*
 * Imports a REBASE "withrefm" file as one restriction enzyme collection document, for pro users
 * only. Auto-detection accepts a file only if constructing an `a` on it throws no
 * DocumentImportException or IOException. Import then constructs `a` again and reads the enzymes
 * through the object its a() returns. It adds one EnzymeSetDocument built from two more values of
 * that `a` together with the enzymes.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.io.ImportException;
import jebl.util.ProgressListener;

public class RebaseImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[0];
    }

    @Override
    public String getFileTypeDescription() {
        return "Rebase withrefm format";
    }

    @Override
    public String getUniqueId() {
        return "rebase";
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String extension) {
        // The object is only built to check the file and is then discarded; exceptions of any
        // other type are not caught here and propagate.
        try {
            new a(file);
        } catch (DocumentImportException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progress) throws IOException, DocumentImportException {
        a importer = new a(file);

        // Copying into a HashSet drops duplicate entries by equals/hashCode and does not keep the
        // file order, so two equal records yield one enzyme.
        Set<m> enzymes = new HashSet<m>(readEnzymes(file, importer.a()));
        importCallback.addDocument(new EnzymeSetDocument(importer.a_5(), enzymes, importer.a_3()));
    }

    /**
     * Converts ImportException into the DocumentImportException that importDocuments declares,
     * keeping the message and the cause.
     */
    private List<m> readEnzymes(File file, c<m> enzymeImporter) throws DocumentImportException {
        try {
            return enzymeImporter.a(file);
        } catch (ImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isProOnly() {
        return true;
    }
}
