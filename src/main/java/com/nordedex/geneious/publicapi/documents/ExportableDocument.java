package com.nordedex.geneious.publicapi.documents;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A document that can write itself directly in some file formats (typically the original text it
 * was imported from), so exporters can use that instead of converting it.
 */
public interface ExportableDocument {

    /**
     * The formats a document may be able to export itself to.
     */
    enum Format {
        NEXUS, NEWICK, PHYLIP, MEGA, PILEUP, PDF
    }

    /**
     * @return true if {@link #export} can write this document in the given format.
     */
    boolean canExport(Format format);

    /**
     * Writes this document in the given format.
     *
     * @return true if the document was written, false if it cannot be exported in that format.
     */
    boolean export(Format format, OutputStream outputStream) throws IOException;
}
