package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * A file chosen for import together with the importer that will read it.
 */
class ImportAssociation {
    final DocumentFileImporter importer;
    /** The file to import. */
    final File file;
    /** The file the user chose; its size weighs this import in the progress. */
    final File sourceFile;
    /** All files read together by the importer (just {@link #file} for most importers). */
    final List<File> files;

    ImportAssociation(DocumentFileImporter importer, File file) {
        this.importer = importer;
        this.file = file;
        this.sourceFile = file;
        this.files = Collections.singletonList(file);
    }
}
