/*
 * Applies FixSnapGeneAnnotations.fix to the annotation list only when the GenBank source is
 * SnapGene. Other sources leave the list untouched.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankApplicationSource;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

public final class SnapGeneAnnotations {

    public static void fixSnapGeneAnnotations(GenBankApplicationSource source, List<SequenceAnnotation> annotations) {
        if(source != GenBankApplicationSource.SNAPGENE) return;
        FixSnapGeneAnnotations.fix(annotations);
    }
}
