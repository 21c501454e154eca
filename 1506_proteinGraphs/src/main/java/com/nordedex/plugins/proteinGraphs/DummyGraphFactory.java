/*
 * Produces placeholder sequence graphs that paint an orange box with a black outline over whatever
 * span they are asked to draw, ignoring residue data. The location given to the factory is shared
 * by every graph it creates, both as its default placement and in its name.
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

    private final SequenceGraph.Location location;

    public DummyGraphFactory(SequenceGraph.Location location) {
        this.location = location;
    }

    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment, boolean isChromatogram, boolean isContig) {
        return new SequenceGraph() {
            @Override
            public String getName() {
                // Any location other than ABOVE_RESIDUES is named "Below", so for example a graph
                // created for an alignment with a below location is named "Below Alignment".
                return (location == SequenceGraph.Location.ABOVE_RESIDUES ? "Above " : "Below ") + (isAlignment ? "Alignment" : "Sequence");
            }

            public void draw(GeneiousGraphics2D graphics, int startSequenceNumber, int endSequenceNumber, int startX, int startY, int endX, int endY, double baseWidth, int previousSequenceNumber, int nextSequenceNumber, int previousEndX, int nextStartX) {
                graphics.setColor(Color.orange);
                // The fill is one pixel wider and taller because the end coordinates are
                // inclusive, while drawRect already covers width plus one pixel; with startX 10
                // and endX 19 both shapes span pixels 10 through 19.
                graphics.fillRect(startX, startY, endX - startX + 1, endY - startY + 1);
                graphics.setColor(Color.black);
                graphics.drawRect(startX, startY, endX - startX, endY - startY);
            }

            @Override
            public Location getDefaultLocation() {
                return location;
            }

            @Override
            public void setResidues(List<CharSequence> strings, List<NucleotideGraph> nucleotideGraphs, boolean isConcatenated) {
                // Not interesting
            }
        };
    }
}
