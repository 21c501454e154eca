/*
 * Absorbs the lines of a bracketed block, which the importer routes here after a '[' line until
 * another '!', '#', ';' or '[' line changes the current segment.
 */
package com.nordedex.plugins.fileimportexport.Mega;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

public class MegaDocumentImporter$BlockSegment extends MegaDocumentImporter$Segment
{
    /**
     * Segment that was current when the block opened.
     */
    public MegaDocumentImporter$Segment parent;
    public final MegaDocumentImporter owner;
    public MegaDocumentImporter$BlockSegment(MegaDocumentImporter mega, MegaDocumentImporter$Segment segment)
    {
        super();
        owner = mega;
        parent = segment;
    }

    // contents of a bracketed block are not parsed
    public void parseLine(String s)
        throws DocumentImportException
    {
        if(s.charAt(s.length() - 1) == ']')
        {
            MegaDocumentImporter$Segment enclosing = parent;
        }
    }

}
