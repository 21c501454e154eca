/*
 * Shows a bar graph of how many sequences have each length, letting the user choose between read
 * lengths and contig lengths when a contig is present. Both graphs are built up front by
 * makeGraph, and the panel swaps which one occupies the centre when the radio option changes. The
 * choice is restored from and saved to preferences.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.components.ContiguousBarGraphPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Component that contains graphs of sequence lengths
 */
public class SequenceLengthsComponent extends JPanel {

    /**
     * Each TreeMap maps length to sequence count; the contig-length arguments are read only when
     * hasContig is true.
     */
    public SequenceLengthsComponent(SequenceDocument.Alphabet typeOfSequences,
                                    boolean hasContig,
                                    int numberOfSequencesUsingReadLengths,
                                    TreeMap<Integer, Integer> lengthCountsSortedUsingReadLengths,
                                    int numberOfSequencesUsingContigLengths,
                                    TreeMap<Integer, Integer> lengthCountsSortedUsingContigLengths
    ) {
        setLayout(new BorderLayout());
        
        // Built in every case; it is the only graph when there is no contig.
        final JPanel readLengthsGraph = makeGraph(typeOfSequences, numberOfSequencesUsingReadLengths, lengthCountsSortedUsingReadLengths);
        if(hasContig) {
            final JPanel contigLengthsGraph = makeGraph(typeOfSequences, numberOfSequencesUsingContigLengths, lengthCountsSortedUsingContigLengths);

            // These options hold the single radio choice between the two graphs.
            final Options options = new Options(this.getClass());
            options.beginAlignHorizontally(null, false);

            final Options.OptionValue useReadLengths = new Options.OptionValue("useReadLengths", "Read Lengths", "For contigs, just graph read lengths");
            final Options.OptionValue useContigLengths = new Options.OptionValue("useContigLengths", "Contig Lengths", "For contigs, just graph contig lengths");
            final Options.RadioOption whichGraphOption = options.addRadioOption(
                    "whichGraphToDisplayOption",
                    "",
                    Arrays.asList(useReadLengths, useContigLengths),
                    useReadLengths,
                    Options.Alignment.HORIZONTAL_ALIGN);

            options.endAlignHorizontally();
            // Preferences are restored before the value is read, so the first graph shown matches
            // the last saved choice, with read lengths as the default.
            options.restorePreferences();
            JPanel optionPanel = options.getPanel();
            add(optionPanel, BorderLayout.NORTH);
            optionPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
            optionPanel.setOpaque(true);

            Options.OptionValue whichGraphToDisplay = whichGraphOption.getValue();
            if(whichGraphToDisplay.equals(useReadLengths)) {
                add(readLengthsGraph, BorderLayout.CENTER);
            }
            else {
                assert whichGraphToDisplay.equals(useContigLengths);
                add(contigLengthsGraph, BorderLayout.CENTER);
            }

            // On change, the other graph is removed before the chosen one is added so that only
            // one sits in the centre; then the layout is refreshed and the choice saved.
            whichGraphOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    Options.OptionValue whichGraphToDisplay = whichGraphOption.getValue();
                    if(whichGraphToDisplay.equals(useReadLengths)) {
                        remove(contigLengthsGraph);
                        add(readLengthsGraph, BorderLayout.CENTER);
                    }
                    else {
                        assert whichGraphToDisplay.equals(useContigLengths);
                        remove(readLengthsGraph);
                        add(contigLengthsGraph, BorderLayout.CENTER);
                    }
                    revalidate();
                    repaint();
                    options.savePreferences();
                }
            });
        }
        else {
            add(readLengthsGraph, BorderLayout.CENTER);
        }
    }

    /**
     * The title capitalises only the first letter of the alphabet name, so NUCLEOTIDE becomes
     * "Nucleotide". Nucleotide graphs get orange bars and protein graphs blue; other alphabets
     * keep the panel's default colours.
     */
    private static JPanel makeGraph(SequenceDocument.Alphabet typeOfSequences, int numberOfSequences, TreeMap<Integer, Integer> lengthCountsSorted) {
        String type = typeOfSequences.toString().toLowerCase();
        type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
        String title = "Sequence Lengths for " + StringUtilities.commaFormat(numberOfSequences) +" " + type +" Sequences";
        ContiguousBarGraphPanel contiguousBarGraphPanel = new ContiguousBarGraphPanel(lengthCountsSorted, title, "Sequence Length", "Number of Sequences");
        switch (typeOfSequences) {
            case NUCLEOTIDE:
                contiguousBarGraphPanel.barFillColor = new Color(255, 127, 63);
                contiguousBarGraphPanel.barOutlineColor = new Color(127, 63, 31);
                break;
            case PROTEIN:
                contiguousBarGraphPanel.barFillColor = new Color(63, 127, 255);
                contiguousBarGraphPanel.barOutlineColor = new Color(31, 63, 127);
                break;
            default:
                //no custom colours
                break;
        }
        return contiguousBarGraphPanel;
    }
}
