/*
 * Lets the user edit the 5' and 3' overhangs of a fragment separately and produces the edited
 * fragment. The two child OverhangOptions are seeded from OverhangPair's left and right overhang
 * intervals. Every change reported by this options object recomputes getValue() and shows it in
 * the ligation picture. getValue returns the original document itself when neither side is
 * modified; otherwise it extracts the central range after trimming blunted bases and rebuilds the
 * overhang annotations at the new ends. createPanel places the two sides next to each other with
 * the picture underneath, and getDescription summarises both sides as text.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

class BothOverhangOptions extends Options {
    private final OverhangOptions leftOptions;
    private final OverhangOptions rightOptions;
    private final NucleotideSequenceDocument document;
    private final CutSitePictureOption cutSitePictureOption;

    BothOverhangOptions(NucleotideSequenceDocument document) {
        this.document = document;
        OverhangPair overhangPair = new OverhangPair(document);
        this.leftOptions = addOverhangOptions("left", "5' Overhang", overhangPair.getLeftOverhang());
        this.rightOptions = addOverhangOptions("right", "3' Overhang", overhangPair.getRightOverhang());

        this.cutSitePictureOption = new CutSitePictureOption("ligation", "", true, document);
        addCustomOption(cutSitePictureOption);

        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                cutSitePictureOption.setInsertFragment(getValue());
            }
        });

    }

    /**
     * Used for both sides; the interval parameter named left receives the right overhang too.
     */
    private OverhangOptions addOverhangOptions(String options, String label, SequenceAnnotationInterval left) {
        OverhangOptions overhangOptions = new OverhangOptions(left);
        addChildOptions(options, label, "", overhangOptions);
        return overhangOptions;
    }

    @Override
    protected JPanel createPanel() {
        // One row, two columns: 5' panel on the left, 3' panel on the right.
        JPanel optionPanel = new JPanel(new GridLayout(1, 2));
        optionPanel.add(getOptionPanel(leftOptions, "5' Overhang"));
        optionPanel.add(getOptionPanel(rightOptions, "3' Overhang"));

        JPanel parentPanel = new JPanel(new BorderLayout());
        parentPanel.add(optionPanel, BorderLayout.CENTER);
        parentPanel.add(cutSitePictureOption.getComponent(), BorderLayout.SOUTH);
        return parentPanel;
    }

    private JPanel getOptionPanel(OverhangOptions overhangOptions, String title) {
        // Reuses the child's own panel and adds a titled border to it.
        JPanel component = overhangOptions.getPanel();
        component.setBorder(BorderFactory.createTitledBorder(title));
        return component;
    }

    /**
     * For example, descriptions of 20 and 22 characters (42 in total) are joined by three spaces;
     * 43 characters or more go on two lines.
     */
    String getDescription() {
        String leftDescription = getDescription(5, leftOptions);
        String rightDescription = getDescription(3, rightOptions);

        // Short descriptions share one line, longer ones are split over two
        boolean oneLine = (leftDescription.length() + rightDescription.length()) <= 42;

        return leftDescription + (oneLine ? "   " : "\n") + rightDescription;
    }

    private static String getDescription(int primeLabel, OverhangOptions modifiedOptions) {
        String description = modifiedOptions.getDescription();
        // If the child description contains a tab, a tab follows the label too, e.g. "5'
        // overhang:\t…"; otherwise a single space is used.
        boolean containsTab = description.contains("\t");
        return primeLabel + "' overhang:" + (containsTab ? "\t" : " ") + description;
    }

    NucleotideSequenceDocument getValue() {
        if(!leftOptions.isModified() && !rightOptions.isModified()) {
            // Returns the original document object unchanged, not a copy, when neither side has
            // been modified.
            return document;
        }

        // Intervals are 1-based and inclusive. With length 100, left blunting 4 and no right
        // blunting, start is 5 and end is 100, keeping 96 bases.
        int start = 1 + (leftOptions.isBlunted() ? leftOptions.getBlunting() : 0);
        int end = document.getSequenceLength() - (rightOptions.isBlunted() ? rightOptions.getBlunting() : 0);
        SequenceAnnotationInterval central = new SequenceAnnotationInterval(start, end);
        DefaultNucleotideSequence sequence = (DefaultNucleotideSequence) SequenceExtractionUtilities.extractIntervals(document, new SequenceAnnotationInterval[] {central});

        List<SequenceAnnotation> sequenceAnnotations = sequence.getSequenceAnnotations();
        // Overhang annotations carried over from the original describe the old ends, so they are
        // removed before new ones are added.
        sequenceAnnotations.removeAll(SequenceUtilities.getAnnotationsOfType(sequence, "overhang"));

        int leftOverhangLength = leftOptions.getOverhangLengthAfterModifying();
        if(leftOverhangLength > 0) {
            // The new left overhang spans base 1 up to its modified length, with the direction
            // chosen in the left options.
            sequenceAnnotations.add(getAnnotation(new SequenceAnnotationInterval(1, leftOverhangLength, leftOptions.getDirection())));
        }

        int rightOverhangLength = rightOptions.getOverhangLengthAfterModifying();
        if(rightOverhangLength > 0) {
            int length = sequence.getSequenceLength();
            // The right overhang is placed at the end of the extracted sequence; with length 96
            // and overhang length 4 it spans 93 to 96.
            sequenceAnnotations.add(getAnnotation(new SequenceAnnotationInterval(length - rightOverhangLength + 1, length, rightOptions.getDirection())));
        }
        // The edited annotation list is written back to the extracted sequence with
        // setAnnotations.
        sequence.setAnnotations(sequenceAnnotations);

        return sequence;
    }

    private static SequenceAnnotation getAnnotation(SequenceAnnotationInterval interval) {
        return new SequenceAnnotation("Overhang", "overhang", new SequenceAnnotationInterval[] {interval});
    }

    OverhangOptions getLeftOptions() {
        return leftOptions;
    }

    OverhangOptions getRightOptions() {
        return rightOptions;
    }
}
