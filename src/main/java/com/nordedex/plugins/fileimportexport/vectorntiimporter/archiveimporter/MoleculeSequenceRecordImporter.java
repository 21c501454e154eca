package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import java.io.BufferedReader;
import java.io.File;

/**
 * Reads one molecule (DNA/RNA or protein) record of a molecule archive.
 */
class MoleculeSequenceRecordImporter extends SequenceRecordImporter {

    /**
     * @param recordType the tag that ends the record
     */
    MoleculeSequenceRecordImporter(BufferedReader reader, File file, int recordType) {
        super(reader, file, recordType);
    }
}
