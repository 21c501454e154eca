/*
 * Creates the DocumentInfo for one exported sequence and copies the export options into it. With
 * null options, features are included, every other flag is false, notes are null and useLocusName
 * keeps its default of false. GenBank documents always get a GenBankDocumentInfo. Other sequences
 * get an AnnotatedDocumentInfo when the index is -1, and otherwise an ExportSequenceInfo that
 * knows its position inside rootDoc.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.GenBankExportOptions;

import java.io.IOException;
import java.util.List;

public class DocumentInfoFactory {
    public static DocumentInfo createInfo(GenBankExportOptions options, SequenceDocument document,
                                          AnnotatedPluginDocument annotatedDoc, int index,
                                          AnnotatedPluginDocument rootDoc) throws IOException {
        boolean includeAnnotations = options != null && options.isIncludeAnnotations();
        boolean includeSourceInfo = options != null && options.isIncludeSourceInfo();
        // Features are the only option that defaults to on when no options are given.
        boolean includeFeatures = options == null || options.isIncludeFeatures();
        boolean fullContig = options != null && options.isFullContig();
        boolean includeDate = options != null && options.isIncludeDate();
        List<DocumentNote> requestedNotes = options == null ? null : options.getNotes();

        // The options are applied after construction, so no subclass constructor may depend on
        // them.
        DocumentInfo info = createPositionedInfo(document, annotatedDoc, index, rootDoc);
        info.setFullContig(fullContig);
        info.setIncludeAnnotations(includeAnnotations);
        info.setIncludeSourceInfo(includeSourceInfo);
        info.setNotes(requestedNotes);
        info.setIncludeFeatures(includeFeatures);
        info.setIncludeDate(includeDate);
        // Without options the flag stays at its default of false.
        if (options != null) {
            info.setUseLocusName(options.isUseLocusName());
        }
        return info;


    }

    private static DocumentInfo createPositionedInfo(SequenceDocument document, AnnotatedPluginDocument annotatedDoc,
                                                     int index, AnnotatedPluginDocument rootDoc) throws IOException {
        // An index of -1 marks a sequence that is exported on its own rather than at a position
        // inside rootDoc.
        if (index != -1) {
            return createPositionedInfoFromDocument(document, annotatedDoc, index, rootDoc);
        }
        return createInfoFromDocument(document, annotatedDoc);
    }

    private static DocumentInfo createPositionedInfoFromDocument(
            SequenceDocument document, AnnotatedPluginDocument annotatedDoc, int index,
            AnnotatedPluginDocument rootDoc
    ) throws IOException {
        // A GenBank document takes precedence over the index, so its position and rootDoc are not
        // used.
        if (document instanceof GenBankSequenceDocument) {
            return new GenBankDocumentInfo((GenBankSequenceDocument) document);
        } else {
            // rootDoc becomes the positioned document that supplies document-level fields.
            return new ExportSequenceInfo(document, annotatedDoc, index, rootDoc);
        }
    }

    private static DocumentInfo createInfoFromDocument(SequenceDocument document,
                                                       AnnotatedPluginDocument annotatedDoc) throws IOException {
        if (document instanceof GenBankSequenceDocument) {
            return new GenBankDocumentInfo((GenBankSequenceDocument) document);
        } else {
            // This info is built from annotatedDoc alone, which loads its sequence again rather
            // than using the document argument.
            return new AnnotatedDocumentInfo(annotatedDoc);
        }
    }
}
