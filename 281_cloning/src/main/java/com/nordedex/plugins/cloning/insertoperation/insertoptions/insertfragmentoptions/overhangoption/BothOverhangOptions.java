/*
 * Collects the treatment choices for both ends of one sequence into a single options set, with a
 * preview picture beneath them. The constructor takes each end's original overhang interval from
 * an OverhangPair of the document and builds one child OverhangOptions per end. It also registers
 * a change listener that calls ligate to refresh the picture. describe and ligate read the current
 * state of both children. ligate passes the document and both children, as OverhangEnd values, to
 * OverhangEnd.OverhangApplier.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions.insertfragmentoptions.overhangoption;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.CutSitePictureOption;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangEnd;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.OverhangPair;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Options for a molecule with overhangs at each end.
 */
public class BothOverhangOptions extends Options {
    private final OverhangOptions leftOverhangOptions;
    private final OverhangOptions rightOverhangOptions;
    private final SequenceDocument sequenceDocument;
    private final CutSitePictureOption cutSitePicture;

    /**
     * Construct overhang options for a molecule with overhangs at each end.
     *
     * @param sequenceDocument the molecule with overhangs at each end
     */
    public BothOverhangOptions(SequenceDocument sequenceDocument) {
        this.sequenceDocument = sequenceDocument;
        // OverhangPair supplies the original interval of each end, and OverhangOptions treats a
        // null interval as an end with no overhang.
        final OverhangPair adjustment = new OverhangPair(sequenceDocument);

        leftOverhangOptions = createOverhangOptions("left", "5' Overhang", adjustment.getLeftEnd());
        rightOverhangOptions = createOverhangOptions("right", "3' Overhang", adjustment.getRightEnd());

        cutSitePicture = new CutSitePictureOption("ligation", "", true, sequenceDocument);

        addCustomOption(cutSitePicture);

        // On each change notification the preview is rebuilt from scratch by ligate, so it shows
        // the settings as they stand at that moment.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                cutSitePicture.setInsertFragment(ligate());
            }
        });
    }

    /**
     * Registering the child under internalName makes its values part of this options set, and the
     * returned instance is kept in a field for later reads.
     */
    private OverhangOptions createOverhangOptions(String internalName, String label, SequenceAnnotationInterval originalInterval) {
        final OverhangOptions overhangOptions = new OverhangOptions(originalInterval);

        addChildOptions(internalName, label, "", overhangOptions);

        return overhangOptions;
    }

    @Override
    protected JPanel createPanel() {
        // One row, two columns: the 5' end on the left and the 3' end on the right, with the
        // preview picture below.
        JPanel panel = new JPanel(new GridLayout(1, 2));

        panel.add(createTitledPanel(leftOverhangOptions, "5' Overhang"));
        panel.add(createTitledPanel(rightOverhangOptions, "3' Overhang"));

        JPanel wrapper = new JPanel(new BorderLayout());

        wrapper.add(panel, BorderLayout.CENTER);
        wrapper.add(cutSitePicture.getComponent(), BorderLayout.SOUTH);

        return wrapper;
    }

    /**
     * Used for both ends despite the parameter name; the border is set on the child's own panel,
     * not on a copy.
     */
    private JPanel createTitledPanel(OverhangOptions leftOverhangOptions, String title) {
        JPanel panel = leftOverhangOptions.getPanel();

        panel.setBorder(BorderFactory.createTitledBorder(title));

        return panel;
    }

    String describe() {
        final String left = describeOverhang(5, leftOverhangOptions);
        final String right = describeOverhang(3, rightOverhangOptions);
        // Both parts go on one line, three spaces apart, when their combined length is at most 42
        // characters; otherwise they go on separate lines. For example, "5' overhang: Blunt." and
        // "3' overhang: Blunt." total 38 characters, so they share a line.
        return left + (left.length() + right.length() <= 42 ? "   " : "\n") + right;
    }

    private static String describeOverhang(int endLabel, OverhangOptions options) {
        String description = options.describe();
        // A partial treatment adds a newline and tab to the child description, so a tab after the
        // colon lines up its first line with the indented remainder.
        return endLabel + "' overhang:" + (description.contains("\t") ? "\t" : " ") + description;
    }

    /**
     * Used both for the preview picture and by OverhangOptionPanel to set the OverhangOption's
     * value.
     */
    public SequenceDocument ligate() {
        return OverhangEnd.OverhangApplier.applyOverhangs(sequenceDocument, leftOverhangOptions, rightOverhangOptions);
    }

    /**
     * Package-visible so OverhangOptionPanel can read or set a single end.
     */
    OverhangOptions getLeftOverhangOptions() {
        return leftOverhangOptions;
    }

    OverhangOptions getRightOverhangOptions() {
        return rightOverhangOptions;
    }
}
