/*
 * Holds a labelled list of selected documents and treats two selections as the same when they
 * contain the same set of document URNs.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.documents.DocumentNameAndURN;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DocumentPanelSelection {
    private List<DocumentNameAndURN> documents;
    private String label;
    /**
     * Built once in the constructor from the given list, which is kept by reference rather than
     * copied into this set.
     */
    private Set<String> urnStrings = new HashSet<String>();

    public List<DocumentNameAndURN> getDocuments() {
        return documents;
    }

    public String getLabel() {
        return label;
    }

    public DocumentPanelSelection(List<DocumentNameAndURN> selectedDocuments, String title) {
        documents = selectedDocuments;
        label = title;
        for (DocumentNameAndURN document : selectedDocuments) {
            urnStrings.add(document.getUrn().toString());
        }
    }

    /**
     * Matches when both selections hold the same URNs, ignoring order, duplicates and label; a
     * null selection never matches.
     */
    public boolean matchesSelection(DocumentPanelSelection otherSelection) {
        if(otherSelection == null) {
            return false;
        }

        return urnStrings.equals(otherSelection.urnStrings);
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
