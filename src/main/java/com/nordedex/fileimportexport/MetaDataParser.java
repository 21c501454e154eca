/*
 * Declares the one operation both flat-file parsers share: turning an entry's text into MetaData.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;

public interface MetaDataParser {
    MetaData getMetaData(String text) throws DocumentImportException, IOException;
}
