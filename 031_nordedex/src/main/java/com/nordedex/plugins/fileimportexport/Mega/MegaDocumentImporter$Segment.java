/*
 * Common base for the segment parsers; the importer hands each routed line to parseLine.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

public abstract class MegaDocumentImporter$Segment {


    MegaDocumentImporter$Segment() {
    }

    public abstract void parseLine(String s) throws DocumentImportException;

}
