/*
 * Builds the selected-documents radio choice and the database type it implies from the current
 * selection. A recognised selection gets an enabled choice from the registry, labelled with the
 * document count. Anything else gets a disabled choice paired with the registry's default type and
 * a label explaining why.
 */
package com.nordedex.plugins.sequenceSearchOperation.adddatabaseoptions;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceSearchOperation.SelectionType;

import java.util.Arrays;

/**
 * Stores information on the type and number of selected documents
 */
class SelectedDocumentsOption {
    final Options.OptionValue typeValue;
    final Options.OptionValue useSelectedDocumentsValue;

    SelectedDocumentsOption(Options.OptionValue typeValue, String label, boolean enabled) {
        this.typeValue = typeValue;
        // The description text includes the host application's name.
        useSelectedDocumentsValue = new Options.OptionValue("useSelectedDocuments", label, "Create a database from the sequences selected in " + Geneious.getName(), enabled);
    }

    static SelectedDocumentsOption create(DatabaseTypeRegistry registry, AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
        SelectionType selectionType = SelectionType.get(Arrays.asList(selectedDocuments));

        // Null when the registry has no entry for this selection type.
        SelectedDocumentsOption result = registry.getSelectionOption(selectionType, selectedDocuments.length);

        if(result == null) {
            result = new SelectedDocumentsOption(registry.getDefaultType(), describeSelection(selectionType), false);
        }
        return result;
    }

    private static String describeSelection(SelectionType selectionType) {
        // Only these three unrecognised kinds have a message; any other selection type the
        // registry does not know throws.
        switch(selectionType) {
            case MIXTURE:
                return "Selected documents are of mixed type";
            case NO_SELECTION:
                return "Select sequences to create a database from them";
            case ALL_CONTIGS:
                return "Cannot create a database from contig documents";
            default:
                throw new RuntimeException("Unknown selection type");
        }
    }

}
