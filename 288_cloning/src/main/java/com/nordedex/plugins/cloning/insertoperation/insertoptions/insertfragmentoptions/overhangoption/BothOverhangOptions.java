/*
 * Gathers the treatment of both ends of a nucleotide fragment into one options group. It holds one
 * OverhangOptions per end, each built from the end interval that FragmentEnds finds in the
 * document, and a ligation picture shown beneath them. Every change notification on the group
 * rebuilds the fragment through buildDocument and passes it to the picture, so the picture follows
 * the current choices. summary() turns both ends into text for the panel that shows this group,
 * and buildDocument hands the document and both end options to OverhangEnd.OverhangApplier.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FragmentEnds;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Allows specifying the desired treatment of both overhangs on a fragment.
 */
public class BothOverhangOptions extends Options {

    /**
     * Options for the left end of the document, shown and described as the 5' end; the right end
     * is the 3' end.
     */
    private final OverhangOptions fivePrime;
    private final OverhangOptions threePrime;
    /**
     * The document the end intervals were taken from. Each buildDocument call starts again from it
     * and applies both end treatments.
     */
    private final NucleotideSequenceDocument document;
    private final CutSitePictureOption picture;

    public BothOverhangOptions(NucleotideSequenceDocument document) {
        this.document = document;
        // OverhangOptions treats a null interval as an end with no overhang, so either end may
        // lack one.
        FragmentEnds ends = new FragmentEnds(document);
        fivePrime = addOverhang("left", "5' Overhang", ends.getLeftEnd());
        threePrime = addOverhang("right", "3' Overhang", ends.getRightEnd());
        picture = new CutSitePictureOption("ligation", "", true, document);
        addCustomOption(picture);

        // Each notification applies both ends to the whole document again, so every change costs
        // one full rebuild.
        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                picture.setInsertFragment(buildDocument());
            }
        });
    }

    /**
     * Registers the end's options as a named child of this group. It returns them so the
     * constructor can keep a direct reference for buildDocument, the panel and the accessors.
     */
    private OverhangOptions addOverhang(String name, String label, SequenceAnnotationInterval position) {
        OverhangOptions options = new OverhangOptions(position);
        addChildOptions(name, label, "", options);
        return options;
    }

    /**
     * Places the two ends side by side in a one-row, two-column grid, with the picture below them.
     */
    @Override
    protected JPanel createPanel() {
        JPanel panel = new JPanel(new GridLayout(1, 2));
        panel.add(wrapPanel(fivePrime, "5' Overhang"));
        panel.add(wrapPanel(threePrime, "3' Overhang"));
        JPanel main = new JPanel(new BorderLayout());
        main.add(panel, BorderLayout.CENTER);
        main.add(picture.getComponent(), BorderLayout.SOUTH);
        return main;
    }


    /**
     * Puts the titled border on the panel the child returns, not on a new wrapper, so the child's
     * own panel is changed.
     */
    private JPanel wrapPanel(OverhangOptions options, String title) {
        JPanel panel = options.getPanel();
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    /**
     * @return a description of both overhang options suitable for insertion into a text component
     */
    String summary() {
        String fivePrimeText = describeOverhang(5, fivePrime);
        String threePrimeText = describeOverhang(3, threePrime);
        // Keeps both ends on one line, separated by three spaces, only while their combined length
        // is at most 42 characters. For example, "5' overhang: 4 bases." is 21 characters, so two
        // such texts give 42 and fit. Any added "Filled in." pushes past the limit, and the ends
        // go on separate lines.
        boolean fits = fivePrimeText.length() + threePrimeText.length() <= 42;
        return fivePrimeText + (fits ? "   " : "\n") + threePrimeText;
    }

    /**
     * A partial treatment's description holds a tab on its second line. In that case the label is
     * followed by a tab to match; otherwise it is followed by a single space.
     */
    private static String describeOverhang(int primeNumber, OverhangOptions options) {
        String result = options.describe();
        return primeNumber + "' overhang:" + (result.contains("\t") ? "\t" : " ") + result;
    }

    /**
     * Create a document, committed to the overhang treatments specified in these options.
     *
     * @return the document with the overhang treatments applied
     */
    public NucleotideSequenceDocument buildDocument() {
        // Returns a new document with both end treatments applied. The stored document serves as
        // the input each time.
        return OverhangEnd.OverhangApplier.applyOverhangs(document, fivePrime, threePrime);
    }

    /**
     * Package-level access lets OverhangOptionPanel reach one end's options directly.
     */
    OverhangOptions getFivePrimeOptions() {
        return fivePrime;
    }

    OverhangOptions getThreePrimeOptions() {
        return threePrime;
    }
}
