/*
 * Builds the option panel for GenBank export and adds a choice only when the selected documents
 * need it. The strict-versus-lax choice appears only when the annotations cannot be converted
 * without loss and at least one document fails the reimport check. The contig-versus-sequence
 * choice appears only when at least one document is a full contig download. A choice that is not
 * shown is kept as a null field, and then its getter reports false and its setter does nothing.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;

public class GenBankExportOptions extends Options {
    private final RadioOption<OptionValue> strictOption;
    private static final OptionValue[] strictOptions = new OptionValue[] {
            new OptionValue("strict",
                    "Export in strict GenBank format"),
            new OptionValue("lax",
                    "Export annotations with the types and qualifier names that they have with Geneious."),
    };

    private final RadioOption<OptionValue> contigOption;
    private static final OptionValue[] contigOptions = new OptionValue[] {
            new OptionValue("contig", "Export with Contig field"),
            new OptionValue("sequence", "Export with sequence field."),
    };

    /**
     * Returns true when every document's loaded content passes the reimport check, and also for an
     * empty array; the constructor calls it only when the lossless-conversion check has already
     * failed.
     */
    private static boolean canUseOriginal(AnnotatedPluginDocument[] anns) {
        for(AnnotatedPluginDocument ann : anns) {
            if(!GenbankDocumentUtils.isSafeToReimport(ann.getDocumentOrNull(), true)) {
                return false;
            }
        }
        return true;
    }
    
    public GenBankExportOptions(AnnotatedPluginDocument[] anns) {
        super(GenBankExportOptions.class);
        String docsName = anns.length == 1 ? "this document" : "these documents ";
        if(AnnotationConverter.canExportWithoutLoss(anns) || canUseOriginal(anns)) {
            strictOption = null;
        } else {
            addLabel("Some information in the features in " + docsName +
                    " cannot be preserved in GenBank format.");
            addLabel("GenBank format has a restricted range of legal feature and qualifier types.  What do you want to do?");
            // Defaults to the first entry, strict, so isStrict is true unless the user picks lax.
            strictOption = addRadioOption("strict", "", strictOptions, strictOptions[0], Alignment.VERTICAL_ALIGN);
        }

        int count = fullContigDocumentCount(anns);
        if(count > 0) {
            // The wording depends on whether there is one document, every document is a full
            // contig, or only some are.
            String label;
            if(anns.length == 1) {
                label = "This document is a full download of an NCBI contig document.";
            } else if(count == anns.length) {
                label = "These documents are full downloads of NCBI contig documents.";
            } else {
                label = "One or more of these documents are full downloader of NCBI contig documents.";
            }
            addLabel(label + " What do you want to do?");
            contigOption = addRadioOption("contig", "", contigOptions, contigOptions[0], Alignment.VERTICAL_ALIGN);
        } else {
            contigOption = null;
        }
    }

    /**
     * A document whose content is not loaded counts as not a full contig, because instanceof is
     * false for null.
     */
    public static int fullContigDocumentCount(AnnotatedPluginDocument[] anns) {
        int count = 0;
        for(AnnotatedPluginDocument ann : anns) {
            PluginDocument doc = ann.getDocumentOrNull();
            if(doc instanceof AbstractGenbankDocument && ((AbstractGenbankDocument)doc).isContigFull()) {
                count++;
            }
        }
        return count;
    }

    public boolean isStrict() {
        return strictOption != null && strictOption.getValue().getName().equals("strict");
    }

    public void setStrict(boolean strictFormat) {
        if(strictOption != null) {
            strictOption.setValue(strictOptions[strictFormat ? 0 : 1]);
        }
    }

    public boolean useContig() {
        return contigOption != null && contigOption.getValue().getName().equals("contig");
    }

    public void setContig(boolean contig) {
        if(contigOption != null) {
            contigOption.setValue(contigOptions[contig ? 0 : 1]);
        }
    }

}
