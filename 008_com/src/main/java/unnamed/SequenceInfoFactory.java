/*
 * Chooses the DocumentInfo for an export and sets its flags: a GenBankSequenceDocument always gets
 * a GenBankDocumentInfo, while other documents get an AnnotatedDocumentInfo when contigIndex is -1
 * and an NcbiContigGenBankInfo otherwise. Export options decide the strict and contig flags, and
 * both stay false when no options are given.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;

import java.io.IOException;

/**
 * Factory for creating <code>DocumentInfo</code>s
 *
 */
public class SequenceInfoFactory {

    /**
     * Creates an <code>DocumentInfo</code> from the given documents
     *
     * @param genBankExportOptions export options, or null
     * @param document a <code>SequenceDocument</code>
     * @param annotatedDocument an <code>AnnotatedPluginDocument</code>
     * @param contigIndex index within the contig, or -1
     * @param contigDocument    contig summary document, or null
     */
    public static DocumentInfo create(GenBankExportOptions genBankExportOptions, SequenceDocument document, AnnotatedPluginDocument annotatedDocument, int contigIndex, AnnotatedPluginDocument contigDocument) throws IOException {

        boolean downloadContig = genBankExportOptions != null && genBankExportOptions.isStrict();
        boolean preferContigAnnotations = genBankExportOptions != null && genBankExportOptions.useContig();

        DocumentInfo delegate = createDispatch(document, annotatedDocument, contigIndex, contigDocument);
        // useContig becomes the strict flag, which isContigExport consults, and isStrict becomes
        // the contig flag, which getAnnotations passes to loadAnnotations.
        delegate.setStrict(preferContigAnnotations);
        delegate.setContig(downloadContig);
        return delegate;
    }

    private static DocumentInfo createDispatch(SequenceDocument document, AnnotatedPluginDocument annotatedDocument, int contigIndex, AnnotatedPluginDocument contigDocument) throws IOException {
        // Only exactly -1 selects the unindexed path; any other index, negative ones included,
        // goes to createIndexed.
        return contigIndex == -1 ?
                createUnindexed(document, annotatedDocument) :
                createIndexed(document, annotatedDocument, contigIndex, contigDocument);
    }

    private static DocumentInfo createIndexed(SequenceDocument document, AnnotatedPluginDocument annotatedDocument, int contigIndex, AnnotatedPluginDocument contigDocument) throws IOException {
        // The contig index and contig document are used only for non-GenBank documents.
        return document instanceof GenBankSequenceDocument ?
                new GenBankDocumentInfo((GenBankSequenceDocument)document) :
                new NcbiContigGenBankInfo(document, annotatedDocument, contigIndex, contigDocument);
    }

    private static DocumentInfo createUnindexed(SequenceDocument document, AnnotatedPluginDocument annotatedDocument) throws IOException {
        // Non-GenBank documents are described from annotatedDocument alone; the SequenceDocument
        // argument is not used on this path.
        return document instanceof GenBankSequenceDocument ?
                new GenBankDocumentInfo((GenBankSequenceDocument)document) :
                new AnnotatedDocumentInfo(annotatedDocument);
    }

}
