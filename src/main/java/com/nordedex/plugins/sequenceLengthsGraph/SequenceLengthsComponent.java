/*
 * Shows a length histogram for a set of sequences, coloured by alphabet. For contigs it holds two
 * graphs and a horizontal radio choice, stored in preferences, that swaps which graph fills the
 * centre of the panel. Otherwise it shows only the graph built from countPerLength.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceLengthsComponent extends JPanel {
    /**
     * Creates a panel with an alternative histogram for contigs.
     * @param lengthCategory The sequence class of the sequences being graphed.
     * @param isContig True iff this is for graphing the lengths of a contig's contributing sequences.
     * @param numSequences The number of sequences contributing to this graph.
     * @param countPerLength The counts for each sequence length.
     * @param numAlternativeSequences The number of contigs contributing to this graph.
     * @param countPerAlternativeLength The counts for each contig length.
     */
    public SequenceLengthsComponent(SequenceDocument.Alphabet lengthCategory, boolean isContig, int numSequences, TreeMap<Integer, Integer> countPerLength, int numAlternativeSequences, TreeMap<Integer, Integer> countPerAlternativeLength) {
        setLayout(new BorderLayout());

        // Built from countPerLength and numSequences; it is shown under the Read Lengths choice
        // and whenever the panel is not for a contig.
        final JPanel contigGraph = makeGraph(lengthCategory, numSequences, countPerLength);
        if (isContig) {
            // Built from the alternative counts; it is shown under the Contig Lengths choice.
            final JPanel readLengthGraph = makeGraph(lengthCategory, numAlternativeSequences, countPerAlternativeLength);
            final Options options = new Options(getClass());
            options.beginAlignHorizontally(null, false);
            final Options.OptionValue useReadLengths = new Options.OptionValue("useReadLengths", "Read Lengths", "For contigs, just graph read lengths");
            final Options.OptionValue useContigLengths = new Options.OptionValue("useContigLengths", "Contig Lengths", "For contigs, just graph contig lengths");
            final Options.RadioOption whichGraphToDisplay = options.addRadioOption("whichGraphToDisplayOption", "", Arrays.asList(useReadLengths, useContigLengths), useReadLengths, Options.Alignment.HORIZONTAL_ALIGN);
            options.endAlignHorizontally();
            // Restores the saved choice before it is read, so the graph picked last time is shown
            // first; Read Lengths is the default.
            options.restorePreferences();
            JPanel optionsPanel = options.getPanel();
            add(optionsPanel, BorderLayout.NORTH);

            optionsPanel.setBackground(Color.white);
            optionsPanel.setOpaque(true);
            Options.OptionValue whichReadChoice = (Options.OptionValue) whichGraphToDisplay.getValue();
            if (whichReadChoice.equals(useReadLengths)) {
                add(contigGraph, BorderLayout.CENTER);
            } else {
                assert whichReadChoice.equals(useContigLengths);
                add(readLengthGraph, BorderLayout.CENTER);
            }
            // On a change, the other graph is removed before the chosen one is added to the
            // centre. Revalidate and repaint make Swing lay out and draw the swap, and the choice
            // is saved for later panels.
            whichGraphToDisplay.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    Options.OptionValue choice = (Options.OptionValue) whichGraphToDisplay.getValue();
                    if (choice.equals(useReadLengths)) {
                        remove(readLengthGraph);
                        add(contigGraph, BorderLayout.CENTER);
                    } else {
                        assert choice.equals(useContigLengths);
                        remove(contigGraph);
                        add(readLengthGraph, BorderLayout.CENTER);
                    }
                    revalidate();
                    repaint();
                    options.savePreferences();
                }
            });
        } else {
            add(contigGraph, BorderLayout.CENTER);
        }
    }

    /**
     * Builds a titled bar graph of counts per length. The alphabet's string form is lower-cased
     * and its first letter capitalised, so a string NUCLEOTIDE gives a title like "Sequence
     * Lengths for 1,200 Nucleotide Sequences".
     */
    private static JPanel makeGraph(SequenceDocument.Alphabet lengthCategory, int numSequences, TreeMap<Integer, Integer> countPerSequenceLength) {
        String category = lengthCategory.toString().toLowerCase();
        category = Character.toUpperCase(category.charAt(0)) + category.substring(1);

        String sequenceCount = StringUtilities.commaFormat(numSequences);
        String title = "Sequence Lengths for " + sequenceCount + " " + category + " Sequences";
        ContiguousBarGraphPanel graph = new ContiguousBarGraphPanel(countPerSequenceLength, title,
                "Sequence Length", "Number of Sequences");

        // Nucleotide graphs get orange bars and protein graphs blue ones, each with an outline at
        // half the fill's intensity; other alphabets keep the graph's default colours.
        switch (lengthCategory) {
            case NUCLEOTIDE:
                graph.barFillColor = new Color(0xFF, 0x7F, 0x3F);
                graph.barOutlineColor = new Color(0x7F, 0x3F, 0x1F);
                break;
            case PROTEIN:
                graph.barFillColor = new Color(0x3F, 0x7F, 0xFF);
                graph.barOutlineColor = new Color(0x1F, 0x3F, 0x7F);
                break;
            default:
                // Don't colour any other categories
        }
        return graph;
    }
}
