/*
 * Provides two dotplot viewer factories, one pairwise and one self, which differ in name, in how
 * many documents they accept and in whether the self viewer is shown. A viewer is built only when
 * no selected document is a molecular structure and one of three DotplotDocuments builders, tried
 * in turn, accepts the selection with no empty sequence.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.types.MolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.plugins.emboss.dotplot.data.DotplotDocuments;
import com.nordedex.utilities.GuiUtils;

public class DotplotViewerFactory extends DocumentViewerFactory {

    private final DotplotType type;

    /**
     * One factory per dotplot type; both share this class and differ only in the type field.
     */
    public static DocumentViewerFactory[] createFactories() {
        return new DocumentViewerFactory[] {
                new DotplotViewerFactory(DotplotType.PAIRWISE),
                new DotplotViewerFactory(DotplotType.SELF)
        };
    }

    public enum DotplotType {
        PAIRWISE,
        SELF
    }

    private DotplotViewerFactory(DotplotType type) {
        this.type = type;
    }

    @Override
    public String getName() {
        // Gives "Dotplot" for the pairwise factory and "Dotplot (Self)" for the self one.
        return "Dotplot" + (type == DotplotType.PAIRWISE ? "" : " (Self)");
    }

    @Override
    public String getDescription() {
        return "Provides dotplot comparison of two sequences.";
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("A dotplot is a visual comparison tool for two sequences.  It arranges two ");
        sb.append("sequences on the axes of a 2-dimensional grid and in its simplest form a dot is drawn in the grid ");
        sb.append("at any position where the sequences are the same. Regions of identity are therefore seen ");
        sb.append("as diagonal lines on the dotplot and can be quickly identified by eye.<br><br>");
        sb.append("A line running from top-right to bottom-left indicates that the identity exists when ");
        sb.append("one of the sequences is reverse-complemented.<br><br>");
        sb.append("The dotplot view can be zoomed in to see detail right down to single residues. Use the ");
        sb.append("zoom controls in the options to the right of the dotplot to do this. ");
        sb.append("You can also hold alt or ctrl and turn the mouse wheel up/down to zoom in/out or ");
        sb.append("alt-click to zoom in or alt-shift-click to zoom out. ");
        sb.append("If you select a region by clicking and dragging the mouse then zoom you will move to this region. <br><br>");
        sb.append("To navigate around the dotplot you can use the scroll bars, your mouse wheel (hold shift to move horizontally) ");
        sb.append("or hold ctrl+alt and drag the mouse to pan. To pan faster hold down shift too.<br><br>");
        sb.append("Most of the controls for the dotplot have tooltips that explain what they do. Hover your mouse cursor ");
        sb.append("over an option for a description of what it does.");
        return sb.toString();
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Pairwise accepts one or two documents, self exactly one; each limit applies alike to
        // nucleotide and protein sequences and alignments.
        int maxDocs = type == DotplotType.PAIRWISE ? 2 : 1;
        return new DocumentSelectionSignature[] {
            DocumentSelectionSignature.forNucleotideSequences(1, maxDocs),
            DocumentSelectionSignature.forNucleotideAlignment(1, maxDocs),
            DocumentSelectionSignature.forProteinSequences(1, maxDocs),
            DocumentSelectionSignature.forProteinAlignment(1, maxDocs)
        };
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // The self factory yields no viewer unless the utility's isShowDotplotSelf check allows
        // it.
        if(type == DotplotType.SELF && !GuiUtils.isShowDotplotSelf()) {
            return null;
        }
        // A single structure document anywhere in the selection rejects the whole selection.
        for (AnnotatedPluginDocument document : documents) {
            if(MolecularStructureDocument.class.isAssignableFrom(document.getDocumentClass())) {
                // molecular structures are not supported
                return null;
            }
        }

        // Builders are tried in order (plain sequences, then an alignment, then a sequence list)
        // and the first non-null result is used.
        DotplotDocuments dotplotDocuments = DotplotDocuments.createFromSequences(type, documents);

        if (dotplotDocuments == null) {
            dotplotDocuments = DotplotDocuments.createFromAlignment(type, documents);
        }
        if (dotplotDocuments == null) {
            dotplotDocuments = DotplotDocuments.createFromSequenceList(type, documents);
        }
        // Returning null means no viewer is offered, both when no builder fits and when a sequence
        // is empty.
        if(dotplotDocuments == null || dotplotDocuments.hasEmptySequence()) {
            return null;
        }

        return new DotplotViewer(dotplotDocuments);
    }


}
