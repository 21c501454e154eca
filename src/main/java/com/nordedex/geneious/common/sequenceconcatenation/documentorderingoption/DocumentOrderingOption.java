/*
 * Lets the user set the order of documents to be joined, using one of two editors. If every
 * document checked is a nucleotide sequence and one of them has an overhang at an end, a table of
 * overhangs is used; otherwise a plain list of names is used. Both editors reorder this option's
 * own copy of the list in place. A contents listener then passes that same list back as the option
 * value. overhangsAreCompatible reads the match states that the overhang table computes after each
 * change.
 */
package com.nordedex.geneious.common.sequenceconcatenation.documentorderingoption;

import com.nordedex.components.ObjectOrderingComponent;
import com.nordedex.components.ObjectOrderingList;
import com.nordedex.components.ObjectOrderingPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

/**
 * An option for choosing the order of documents. When any document has an overhang, the overhangs
 * of neighbouring documents are shown along with whether they match.
 */
public class DocumentOrderingOption extends Options.Option<List<AnnotatedPluginDocument>, ObjectOrderingPanel> {
    /**
     * The option's own copy of the input list. The editor shares it and reorders it in place, and
     * it is the value handed to setValue.
     */
    List<AnnotatedPluginDocument> documents;
    private ObjectOrderingComponent component;

    public DocumentOrderingOption(
            String name,
            String description,
            List<AnnotatedPluginDocument> documents,
            boolean circular
            ) throws DocumentOperationException {
        super(name, description, documents);
        // Copying keeps the caller's list unchanged while the editor moves items. The default
        // value given to the superclass is still the caller's original list.
        this.documents = new ArrayList<AnnotatedPluginDocument>(documents);

        if (atLeastOneHasAnOverhang(documents)) {
            component = new OverhangOrderingComponent(this.documents, circular);
        } else {
            // The plain list shows each entry by the name of the document at that index in the
            // shared list.
            component = new ObjectOrderingList<AnnotatedPluginDocument>(10, this.documents) {
                @Override
                protected String getItemString(int i) {
                    return DocumentOrderingOption.this.documents.get(i).getName();
                }
            };
        }
        // The overhang table also fires this on every selection change, so setValue can run while
        // the order is unchanged.
        component.addContentsChangedListener(new SimpleListener() {
            public void objectChanged() {
                setValue(DocumentOrderingOption.this.documents);
            }
        });
    }

    private boolean atLeastOneHasAnOverhang(List<AnnotatedPluginDocument> documents)
            throws DocumentOperationException
    {
        for (AnnotatedPluginDocument document : documents) {
            // Scanning stops at the first document that is not a nucleotide sequence. Such a
            // document placed before any overhang therefore selects the plain list.
            if (!(document.getDocument() instanceof NucleotideSequenceDocument)) return false;

            DocumentOverhangs overhangs = new DocumentOverhangs(document);
            // An end with no annotation becomes an empty, blunt overhang, so only a non-empty end
            // counts here.
            if (!overhangs.left.isBlunt() || !overhangs.right.isBlunt()) {
                return true;
            }
        }
        return false;
    }

    public void setCircular(boolean circular) {
        if (component instanceof OverhangOrderingComponent) {
            ((OverhangOrderingComponent) component).setCircular(circular);
        }
    }

    /**
     * The string argument is ignored and the current order is returned.
     */
    public List<AnnotatedPluginDocument> getValueFromString(String value) {
        return documents;
    }

    protected void setValueOnComponent(ObjectOrderingPanel component, List<AnnotatedPluginDocument> value) {
    }

    protected ObjectOrderingPanel createComponent() {
        return new ObjectOrderingPanel(component);
    }

    public boolean overhangsAreCompatible() {
        // Not-joined ends count as compatible. Only an end marked DOESNT_MATCH on some document
        // makes the result false.
        if (component instanceof ObjectOrderingList) return true;
        for (DocumentOverhangs overhangs : ((OverhangOrderingComponent) component).getOverhangs()) {
            if (overhangs.left.getMatchedness()== Overhang.Matchedness.DOESNT_MATCH ||
                    overhangs.right.getMatchedness() == Overhang.Matchedness.DOESNT_MATCH) {
                return false;
            }
        }
        return true;
    }
}
