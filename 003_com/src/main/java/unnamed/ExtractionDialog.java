/*
 * Extends ExtractRegionOptions with a modal step that decides whether extraction goes ahead and
 * whether the regions are extracted as their own sequence kind or as a list of sequences.
 * isMultiRegion chooses one of three paths from the current regions, and reports true only when
 * the shown dialog ends with OK, or, for an empty selection, whatever hasRegionSelection returns.
 * The radio buttons built by getDefaultName write the user's choice into a volatile flag, and
 * isTrimmed reads it back afterwards.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;

import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExtractionDialog extends ExtractRegionOptions {


    /**
     * True while the first radio button ("as <kind>") is selected. The change listener writes it
     * and isTrimmed reads it, so it only holds a real choice once getDefaultName has run.
     */
    private volatile boolean extractAsRegions = false;

    public ExtractionDialog(SequenceViewer2 viewer, List<SequenceRegion> regions, SequenceAnnotation annotation) {
        super(viewer, regions, annotation);
    }

    @Override
    public boolean isMultiRegion() {
        // Trivial regions get the inherited createOptionsPanel. An empty selection shows no dialog
        // at all. Every other case shows the radio-button panel, and only an OK result yields
        // true.
        if(ExtractionUtils.isTrivial(regions)) {
            return Dialogs.showDialog(parentComponent, createOptionsPanel()).equals(Dialogs.OK);
        }
        if(ExtractionUtils.isEmptySelection(regions)) {
            return hasRegionSelection();
        }
        return Dialogs.showDialog(parentComponent, getDefaultName()).equals(Dialogs.OK);
    }

    /**
     * Builds the panel for multi-region extraction and, as a side effect, attaches the listener
     * that keeps extractAsRegions in step with the buttons.
     */
    private OptionsPanel getDefaultName() {
        OptionsPanel panel = new OptionsPanel(false, false);
        ButtonGroup group = new ButtonGroup();
        String type = getSequenceKindName();
        // Plural suffix used in both button labels: one region gives "Extract region as ...", two
        // give "Extract regions as ...s".
        final String s = regions.size() == 1 ? "" : "s";
        JRadioButton trimmed = new JRadioButton("As " + type + s, true);
        JRadioButton multi = new JRadioButton("As sequences");
        String region = "region" + s;
        trimmed.setText("Extract " + region + " as " + type + s);
        multi.setText("Extract " + region + " as list of sequences");
        group.add(trimmed);
        group.add(multi);
        panel.addSpanningComponent(trimmed);
        panel.addSpanningComponent(multi);

        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                extractAsRegions = trimmed.isSelected();
            }
        };
        // A listener on the first button alone is enough, because the ButtonGroup deselects it
        // when the second button is chosen, and that change fires too.
        trimmed.addChangeListener(listener);
        // Runs the listener once by hand so the flag matches the initial selection (first button
        // selected, so true). Without this call it would stay false until the user clicked.
        listener.stateChanged(null);
        // The name field is shown only when a single named result is produced: one region, or a
        // trivial selection.
        if (regions.size() == 1 || ExtractionUtils.isTrivial(regions)) {
            namePanel.setLabel("Extraction name:");
            panel.addSpanningComponent(namePanel);
        }

        if(concatenateCheckBox != null) {
            panel.addSpanningComponent(concatenateCheckBox);
        }
        return panel;
    }

    @Override
    public boolean isTrimmed() {
        return extractAsRegions;
    }
}
