/*
 * Lets the user reorder annotated documents and then concatenates them in that order. One list
 * instance serves as the option's default value, as the ordering model's backing list and as the
 * documents field, and each change reported by the model sets that same list as the value again.
 * String conversion carries no data, so the value always comes from the field.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.components.ListObjectOrderingModel;
import com.nordedex.components.ObjectOrderingPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;

import java.util.List;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

class ApdOrderingOption extends DocumentOrderingOption<AnnotatedPluginDocument> {
    List<AnnotatedPluginDocument> documents;

    public List<AnnotatedPluginDocument> getValueFromString(String document) {
        // The value is kept in the documents field, not read from the string
        return documents;
    }

    protected void setValueOnComponent(ObjectOrderingPanel component, List<AnnotatedPluginDocument> value) {
    }

    public String getValueAsString(List<AnnotatedPluginDocument> value) {
        // No string form is stored
        return "";
    }

    ApdOrderingOption(String name, String description, List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        super(name, description, documents, new ListObjectOrderingModel<AnnotatedPluginDocument>(10, documents) {
            @Override
            protected String getLabel(int index) {
                // Here documents is the constructor parameter, because the field cannot be read
                // before super returns; it is the same list the field is given.
                return documents.get(index).getName();
            }
        });
        this.documents = documents;
        this.itemRenderer.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                setValue(documents);
            }
        });
    }

    public PluginDocument createDocument(ProgressListener progressListener) throws DocumentOperationException {
        AnnotatedPluginDocument[] docs = this.documents.toArray(new AnnotatedPluginDocument[this.documents.size()]);
        // A selection that matches the alignment signature with at least two documents takes the
        // alignment path; anything else goes through concatenateDocuments, whose result is cast to
        // PluginDocument.
        if (new DocumentSelectionSignature(SequenceAlignmentDocument.class, 2, Integer.MAX_VALUE).matches(documents)) {
            return ConcatenationRunner.concatenateAlignments(docs, progressListener);
        }
        else {
            return (PluginDocument) ConcatenationRunner.concatenateDocuments(docs, progressListener);
        }
    }
}
