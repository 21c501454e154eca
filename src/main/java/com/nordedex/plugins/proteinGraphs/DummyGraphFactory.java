/*
 * Supplies a placeholder sequence graph that paints its whole drawing area as an orange box with a
 * black border and shows no residue data. The location passed to the constructor sets where the
 * graph is placed by default, and together with the aligned flag it sets the graph's display name.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;
import java.util.List;

public class DummyGraphFactory extends SequenceGraphFactory {

    /**
     * Every graph this factory creates reads this field, both for its name and for its default
     * location.
     */
    private final SequenceGraph.Location location;

    public DummyGraphFactory(SequenceGraph.Location location) {
        this.location = location;
    }

    @Override
    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean aligned,
                                                 boolean hasStrands, boolean hasParts) {
        return new SequenceGraph() {
            @Override
            public String getName() {
                // Any location other than ABOVE_RESIDUES is named "Below". For example,
                // ABOVE_RESIDUES with aligned true gives "Above Alignment".
                return (location == Location.ABOVE_RESIDUES ? "Above " : "Below ") + (aligned ? "Alignment" : "Sequence");
            }

            @Override
            public void draw(GeneiousGraphics2D g2d,
                             int strandFlag,
                             int strandNum,
                             int xStart,
                             int yStart,
                             int xEnd,
                             int yEnd,
                             double rangeMin,
                             int rangeStart,
                             int rangeEnd,
                             int siteIndex,
                             int lineIndex) {
                g2d.setColor(Color.ORANGE);
                // fillRect covers exactly width pixels, while drawRect's outline spans width plus
                // one. The +1 here makes the fill and the border cover the same inclusive span,
                // xStart..xEnd and yStart..yEnd.
                g2d.fillRect(xStart, yStart, xEnd-xStart+1, yEnd-yStart+1);
                g2d.setColor(Color.BLACK);
                g2d.drawRect(xStart, yStart, xEnd-xStart, yEnd-yStart);
            }

            @Override
            public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> graphs, boolean ignoreGaps) {
            }

            @Override
            public Location getDefaultLocation() {
                return location;
            }
        };

    }
}
