/*
 * Builds the extraction options component, picking one of three layouts from the SelectedRegions
 * flags, and bases isTranslating on a radio choice made in that component. When names are being
 * modified, createRegionOptionsPanel offers a radio pair, an extraction name field and the
 * concatenate and modify-names options. A change listener copies the first radio button's state
 * into asSequences, which isTranslating returns. Until that panel is built, asSequences stays
 * false.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ExtractionOptionsPanel extends ReverseComplementOptions {
    /**
     * Volatile so a value written by the Swing listener is visible to reads of isTranslating from
     * other threads.
     */
    private volatile boolean asSequences = false;
    /**
     * Null until createRegionOptionsPanel runs.
     */
    private JRadioButton[] formatButtons = null;

    public ExtractionOptionsPanel(SequenceViewerController controller, SelectedRegions selectionSettings, final SequenceAnnotation annotationType) {
        super(controller, selectionSettings, annotationType);
    }

    @Override
    protected Component createDialogComponent() {
        // Checks are ordered: the modifying-names layout wins even when concatenation is also on.
        if(selectedRegions.isModifyingNames()) {
            return createRegionOptionsPanel();
        }
        else if(selectedRegions.shouldDisableNameChange() && selectedRegions.isConcatenating()) {
            // Only the modify-names checkbox is shown when name changes are disabled while
            // concatenating.
            return getModifyNamesCheckBox();
        }
        else {
            return createDefaultComponent();
        }
    }

    private OptionsPanel createRegionOptionsPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);

        final ButtonGroup group = new ButtonGroup();

        String sequenceTypeName = getSequenceTypeLabel(true);

        // Singular "region" when translating and plural "regions" otherwise.
        String extra = selectedRegions.isTranslating() ? "" : "s";

        final JRadioButton translatedRegionButton = new JRadioButton("As "+sequenceTypeName, true);
        final JRadioButton regionsButton = new JRadioButton("As sequences");

        formatButtons = new JRadioButton[] {translatedRegionButton, regionsButton};
        String plural = "region"+extra;
        // Replaces the provisional constructor text with the full label.
        translatedRegionButton.setText("Extract "+plural+" as "+sequenceTypeName);
        regionsButton.setText("Extract "+plural+" as list of sequences");

        group.add(translatedRegionButton);
        group.add(regionsButton);

        panel.addSpanningComponent(translatedRegionButton);
        panel.addSpanningComponent(regionsButton);

        // Listens to the first button only. Selecting the second button in the group deselects the
        // first, which also fires this listener.
        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                asSequences = translatedRegionButton.isSelected();
            }
        };

        translatedRegionButton.addChangeListener(listener);
        // Runs the listener once so asSequences matches the initial selection (the first button
        // starts selected). The event argument is not used, so null is passed.
        listener.stateChanged(null);

        // The name field is shown when translating or when name changes are allowed.
        if(selectedRegions.isTranslating() || !selectedRegions.shouldDisableNameChange()) {
            namePanel.setLabel("Extraction name:");
            panel.addSpanningComponent(namePanel);
        }

        addConcatenateOption(panel, null);

        addModifyNamesOption(panel);

        return panel;
    }


    @Override
    public boolean isTranslating() {
        return asSequences;
    }
}
