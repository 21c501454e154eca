/*
 * Holds two complete sequence search option sets, one built with the fixed nucleotide query method
 * and one with the protein method, shown as tabs. Both sets take the same documents, selection,
 * service limit and flags, differing only in that fixed method. selectOptions returns the set that
 * matches the first selected document.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions.queryinputmethodoptions.AlwaysUseSelectedDocumentsMethodOptions;

import java.util.Collections;
import java.util.List;

public class SequenceSearchWorkflowOptions extends Options {
    private final SequenceSearchOptions nucleotideOptions;
    private final SequenceSearchOptions proteinOptions;

    public SequenceSearchWorkflowOptions(List<AnnotatedPluginDocument> selectedDocuments,
                                         SequenceSelection sequenceSelection,
                                         String superServiceUniqueIdToLimitTo,
                                         boolean isGeneralOptions,
                                         boolean isCustomBlast)
            throws DocumentOperationException {
        nucleotideOptions = new SequenceSearchOptions(selectedDocuments,
                                                      sequenceSelection,
                                                      superServiceUniqueIdToLimitTo,
                                                      isGeneralOptions,
                                                      AlwaysUseSelectedDocumentsMethodOptions.NUCLEOTIDE,
                                                      isCustomBlast,
                                                      false);
        addChildOptions("nucleotideQueryOption", "Nucleotide Query Option", "nucleotideQueryOption", nucleotideOptions);
        proteinOptions = new SequenceSearchOptions(selectedDocuments,
                                                   sequenceSelection,
                                                   superServiceUniqueIdToLimitTo,
                                                   isGeneralOptions,
                                                   AlwaysUseSelectedDocumentsMethodOptions.PROTEIN,
                                                   isCustomBlast,
                                                   false);
        addChildOptions("proteinQueryOption", "Protein Query Option", "proteinQueryOption", proteinOptions);
        addChildOptionsPageChooser("tabbedQueryTypeChooser", "", Collections.emptyList(), PageChooserType.TABBED_PANE, true);
    }

    /**
     * Only the first document is examined, and null or no documents gives the nucleotide set. For
     * a sequence list, the nucleotide set wins when its nucleotide count field is above zero, so a
     * list of 3 nucleotide and 2 protein sequences picks nucleotide and a list of proteins alone
     * picks protein. A NucleotideSequenceDocument picks nucleotide; every other document type gets
     * the protein set.
     */
    public SequenceSearchOptions selectOptions(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        if(selectedDocuments == null || selectedDocuments.length == 0) {
            return nucleotideOptions;
        }
        AnnotatedPluginDocument sepectedDocument = selectedDocuments[0];
        if(SequenceListDocument.class.isAssignableFrom(sepectedDocument.getDocumentClass())) {
            int nucleotideCount = (Integer)sepectedDocument.getFieldValue(DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
            if(nucleotideCount > 0) {
                return nucleotideOptions;
            }
            else {
                return proteinOptions;

            }
        }
        else if(sepectedDocument.getDocument() instanceof NucleotideSequenceDocument) {
            return nucleotideOptions;
        }
        else {
            return proteinOptions;
        }
    }
}
