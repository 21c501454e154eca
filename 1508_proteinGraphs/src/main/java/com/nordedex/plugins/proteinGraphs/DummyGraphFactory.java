/*
 * Supplies a placeholder graph that fills each drawn region with an orange box outlined in black
 * and never reads residues; its name and default location both come from the factory's location
 * field.
 */
package com.nordedex.plugins.proteinGraphs;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.Color;
import java.util.List;

public class DummyGraphFactory extends SequenceGraphFactory{
    private SequenceGraph.Location location;

    @Override
    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, final boolean forAlignment, boolean forTranslation, boolean isNucleotideGraph) {
        return new SequenceGraph(){
            @Override
            public String getName() {
                return (location == Location.ABOVE_RESIDUES ? "Above " : "Below ") + (forAlignment ? "Alignment" : "Sequence");
            }

            @Override
            public void draw(GeneiousGraphics2D g, int intervalStart, int intervalEnd, int x1, int y1, int x2, int y2, double offsetFraction, int row, int rowCount, int indexStart, int indexEnd) {
                g.setColor(Color.ORANGE);
                // The fill width x2-x1+1 covers both endpoints, while drawRect already spans
                // width+1 pixels, so x1=10 and x2=19 give a fill of 10 and an outline of 9, both
                // covering pixels 10 to 19.
                g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
                g.setColor(Color.BLACK);
                g.drawRect(x1, y1, x2-x1, y2-y1);
            }

            @Override
            public Location getDefaultLocation() {
                return location;
            }

            @Override
            public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> translations, boolean reverse) {
            }
        };
    }
}
