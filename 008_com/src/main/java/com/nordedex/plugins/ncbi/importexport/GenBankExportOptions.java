/*
 * Builds the GenBank export dialog and shows each radio choice only when the selected documents
 * need it. The strict-or-lax choice appears only when GenBankAnnotationConverter reports that
 * strict conversion would change some annotations. The contig-or-sequence choice appears only when
 * at least one document is a downloaded NCBI contig. When a choice is not shown its field stays
 * null: isStrict and useContig then return false, and setStrict and setContig do nothing.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

public class GenBankExportOptions extends Options {

    private final RadioOption<OptionValue> strictOption;
    /**
     * Index 0 must stay "strict" and index 1 "lax", because setStrict picks by index and the radio
     * option defaults to index 0.
     */
    private final static OptionValue[] strictOptions = new OptionValue[] {
            new OptionValue("strict", "Export in strict GenBank format"),
            new OptionValue("lax", "Export annotations with the types and qualifier names that they have with Geneious.")
    };
    private final RadioOption<OptionValue> contigOption;
    /**
     * Index 0 must stay "contig" and index 1 "sequence", because setContig picks by index and the
     * default is index 0.
     */
    private static final OptionValue[] contigOptions = {
        new OptionValue("contig", "Export with Contig field"),
        new OptionValue("sequence", "Export with sequence field.")
    };

    public GenBankExportOptions(AnnotatedPluginDocument[] docs) {
        super(GenBankExportOptions.class);
        String documentsDescription = docs.length == 1 ? "this document" : "these documents ";
        // Loads the documents' nucleotide and protein sequences and compares lax and strict
        // conversions of each annotation list. A DocumentOperationException during loading
        // surfaces from this constructor as an IllegalArgumentException.
        if (GenBankAnnotationConverter.allSequencesConvertible(docs)) {
            strictOption = null;
        } else {
            addLabel("Some information in the features in "+documentsDescription+" cannot be preserved in GenBank format.");
            addLabel("GenBank format has a restricted range of legal feature and qualifier types.  What do you want to do?");
            strictOption = addRadioOption("strict", "", strictOptions, strictOptions[0], Alignment.VERTICAL_ALIGN);
        }
        
        int fullContigDocumentCount = fullContigDocumentCount(docs);
        if(fullContigDocumentCount > 0) {
            String contigLabel;
            // The single-document case is tested first; with one document and a positive count,
            // that one document must be the downloaded contig.
            if(docs.length == 1) {
                contigLabel = "This document is a full download of an NCBI contig document.";
            } else if (fullContigDocumentCount == docs.length) {
                contigLabel = "These documents are full downloads of NCBI contig documents.";
            } else {
                contigLabel = "One or more of these documents are full downloader of NCBI contig documents.";
            }
            addLabel(contigLabel + " What do you want to do?");
            contigOption = addRadioOption("contig", "", contigOptions, contigOptions[0], Alignment.VERTICAL_ALIGN);
        } else {
            contigOption = null;
        }
    }

    public static int fullContigDocumentCount(AnnotatedPluginDocument[] docs) {
        int count = 0;
        for (AnnotatedPluginDocument apDoc : docs) {
            // A document whose content cannot be loaded yields null, which fails the instanceof
            // test and is not counted.
            PluginDocument pDoc = apDoc.getDocumentOrNull();
            if (pDoc instanceof GenBankSequenceDocument) {
                GenBankSequenceDocument gbDoc = (GenBankSequenceDocument)pDoc;
                if (gbDoc instanceof GenBankContigSequence && ((GenBankContigSequence)gbDoc).isDownloaded()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isStrict() {
        // With the option shown and left at its default, this returns true, since the default is
        // "strict".
        return strictOption != null && ((OptionValue)strictOption.getValue()).getName().equals("strict");
    }

    public void setStrict(boolean strict) {
        if(strictOption != null) {
            strictOption.setValue(strictOptions[strict ? 0 : 1]);
        }
    }

    public boolean useContig() {
        return contigOption != null && ((OptionValue)contigOption.getValue()).getName().equals("contig");
    }

    public void setContig(boolean contig) {
        if(contigOption != null) {
            contigOption.setValue(contigOptions[contig ? 0 : 1]);
        }
    }
}
