/*
 * Combines the search-content, exportable and plugin document contracts into one interface type
 * that declares no members of its own.
 */
package com.nordedex.plugins.PDFdocument;

import com.nordedex.geneious.publicapi.documents.AdditionalSearchContent;
import com.nordedex.geneious.publicapi.documents.ExportableDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

public interface PDFPluginDocumentInterface extends AdditionalSearchContent, ExportableDocument, PluginDocument
{
}
