/*
 * Adds a "Highlight Methylation Sites" section to an Options panel. The section has a heading row
 * with a help button and one checkbox per methyltransferase in methylationTypes, each checked by
 * default. Whenever any checkbox changes, the checked set is rebuilt and pushed to the viewer's
 * annotationsAux, then preferences are saved and the viewer repaints. The constructor also pushes
 * the set once, so the viewer matches the checkboxes before any change.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.restrictionAnalysis.Methyltransferase;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.MethylationEffectHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controls the (optional) highlighting of REBASE methylation sites
 */
public class MethylationOptions {
    /**
     * Fixed, ordered list. Its order sets the order of the checkboxes, and
     * applySelectedMethyltransferases maps checkbox index i back to entry i.
     */
    public static final List<Methyltransferase> methylationTypes = Arrays.asList(
            Methyltransferase.FIRST,
            Methyltransferase.SECOND,
            Methyltransferase.THIRD
    );
    /**
     * Filled in the same loop order as methylationTypes, so toggle i always belongs to
     * methylationTypes.get(i).
     */
    private final List<Options.BooleanOption> methylationToggles = new ArrayList<>();
    private final SequenceViewerManager viewer;

    public MethylationOptions(Options options, SequenceViewerManager viewer) {
        this.viewer = viewer;
        options.addDivider("");
        options.beginAlignHorizontally();
        options.addLabel(" ");
        options.addLabel("<html><b>Highlight Methylation Sites:</b></html>");
        // The empty label stretches to fill the row, pushing the help button after it to the far
        // side.
        options.addLabel("").setFillHorizontalSpace(true);
        options.addHelpButton("Highlight Methylation Sites",
                "<html>Highlights restriction sites where restriction enzyme cleavage ability may be affected due to " +
                        "the presence of methyl groups caused by the selected methyltransferases.<p/>" +
                        "This is determined by experimental validation according to <a href=\"http://rebase.neb.com\">" +
                        "rebase.neb.com</a> and restriction sites  are highlighted with a * and faded if the ability of the " +
                        "restriction enzyme to cleave at the restriction site is variable, impaired or blocked.<p/>" +
                        "Methylated restriction sites where cleavage has not been experimentally validated, or might " +
                        "be methylated in the case of ambiguities in the target sequence are highlighted with a *, " +
                        "but not faded.<p/>" +
                        "Methylated sites which correspond with a fully ambiguous (N) position " +
                        "in a restriction enzyme recognition pattern are treated as having no effect on restriction site binding." +
                        "<p/>" +
                        "More information can be found by holding your mouse over the indicated restriction site or in " +
                        "<i>Find Restriction Sites -> Advanced</i>." +
                        "</html>");
        options.endAlignHorizontally();
        // Each row starts with a blank label so the checkboxes are indented under the heading. The
        // option key and the label are both the methyltransferase name.
        for (Methyltransferase methylationType : methylationTypes) {
            options.beginAlignHorizontally();
            options.addLabel(" ");
            final Options.BooleanOption toggle = options.addBooleanOption(
                    methylationType.getName(),
                    methylationType.getName(),
                    true
            );
            toggle.setDescription("<html>" + MethylationEffectHelper.getPatternDescription(methylationType, true) + "</html>");
            options.endAlignHorizontally();
            this.methylationToggles.add(toggle);
            // Order matters here. The selection is applied to the annotations before the viewer
            // repaints, so the repaint uses the new set.
            toggle.addChangeListener(() -> {
                applySelectedMethyltransferases();
                options.savePreferences();
                viewer.repaintAll();
            });
        }
        applySelectedMethyltransferases();
    }

    /**
     * Collects the checked methyltransferases in methylationTypes order. For example, with the
     * first and third boxes checked, the list is [FIRST, THIRD]. If none are checked, an empty
     * list is passed on.
     */
    private void applySelectedMethyltransferases() {
        List<Methyltransferase> selectedMethyltransferases = new ArrayList<>();
        for (int i = 0; i < methylationToggles.size(); i++) {
            if(methylationToggles.get(i).getValue()) {
                selectedMethyltransferases.add(methylationTypes.get(i));
            }
        }
        viewer.annotationsAux.setMethyltransferases(selectedMethyltransferases);
    }
}
