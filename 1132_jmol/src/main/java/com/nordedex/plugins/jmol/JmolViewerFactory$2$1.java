/*
 * Receives sequence selections from other viewers and applies them to the structure tree of the
 * open PDB document. It rejects messages sent under this plugin's own sender name. It also rejects
 * documents that are not PDB documents and documents where any chain fails allChainsMatch.
 * Nucleotide and other selections are remembered separately, and a new selection of one kind is
 * joined with the last one of the other kind before it is applied. This way a protein selection
 * from one view keeps a nucleotide selection made in another.
 */
package com.nordedex.plugins.jmol;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.jmol.controlpanel.structuretree.StructureSelectionApplier;

import java.util.Iterator;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

class JmolViewerFactory$2$1 extends DocumentViewerMessageHandler
{
    /**
     * Last selection whose first interval was nucleotide. It starts null, and nothing here clears
     * it.
     */
    SequenceSelection nucleotideSelection;
    SequenceSelection otherSelection;
    final JmolViewerFactory$2 parent;

    JmolViewerFactory$2$1(final JmolViewerFactory$2 parent)
    {
        super();
        this.parent = parent;
        nucleotideSelection = null;
        otherSelection = null;
    }

    public boolean handleMessage(Element type, String senderName, boolean haveFocus)
    {
        return false;
    }

    public boolean setSequenceSelection(SequenceSelection newSelection, String senderName)
    {
        // The tree listener in createViewer broadcasts under this sender name, so ignoring that
        // name stops a tree change from echoing back into the tree.
        if (senderName.equals(JmolViewerFactory.getSenderName()))
            return false;
        AnnotatedPluginDocument doc = parent.rootPanel.getDocument();
        if (PdbDocument.class.isAssignableFrom(doc.getDocumentClass()))
        {
            if (!JmolViewerFactory.allChainsMatch((PdbDocument)doc.getDocumentOrNull()))
                return false;
            SequenceType type = getSequenceType(newSelection);
            // A null type means the selection had no intervals. It is then applied unchanged, and
            // neither stored selection is touched.
            if (type != null)
                if (type == SequenceType.NUCLEOTIDE)
                {
                    nucleotideSelection = newSelection;
                    // Example: with a stored protein selection and a new DNA selection, the
                    // applied selection lists the protein intervals first, then the DNA ones.
                    if (otherSelection != null)
                        newSelection = new SequenceSelection(new ListFromCombinationOfLists(new List[]{otherSelection.getIntervals(false), newSelection.getIntervals(false)}));
                } else
                {
                    otherSelection = newSelection;
                    if (nucleotideSelection != null)
                        newSelection = new SequenceSelection(new ListFromCombinationOfLists(new List[]{nucleotideSelection.getIntervals(false), newSelection.getIntervals(false)}));
                }
            StructureSelectionApplier.applySelection(parent.rootPanel.getTree(), newSelection, doc);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Returns the type of the first interval. The loop stops at the first interval of a different
     * type, so a mixed selection is classed by its first interval, and an empty selection gives
     * null.
     */
    private SequenceType getSequenceType(SequenceSelection newSelection)
    {
        SequenceType type = null;
        for (Iterator iterator = newSelection.getIntervals(false).iterator(); iterator.hasNext();)
        {
            SequenceSelection.SelectionInterval interval = (SequenceSelection.SelectionInterval)iterator.next();
            if (type == null)
                type = interval.getSequenceType();
            else
            if (!type.equals(interval.getSequenceType()))
                break;
        }

        return type;
    }
}
