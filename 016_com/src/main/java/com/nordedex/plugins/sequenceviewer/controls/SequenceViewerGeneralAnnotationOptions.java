/*
 * Defines the collapsed-by-default "Annotations" section with label position, overlay, compress
 * and hide-excessive-labels options. Their defaults are derived from the sequence descriptor. A
 * change reinitializes the controller's annotation manager once the options are initialized, and
 * then runs the base handling. A label position change also repaints the annotation controls after
 * initialization.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGeneralAnnotationOptions extends AbstractSequenceViewerOptions {
    public ComboBoxOption<AnnotationTextLocation> labelPosition;
    public BooleanOption overlay;
    public BooleanOption compress;
    public BooleanOption hideExcessiveLabels;

    SequenceViewerGeneralAnnotationOptions(SequenceDescriptor sequence, SequenceViewerController manager) {
        super(sequence, manager);
        // The default position comes from getDefaultTextLocation, and the choices are every
        // AnnotationTextLocation value.
        labelPosition = addComboBoxOption("labelPosition", " Labels: ", AnnotationTextLocation.values(), getDefaultTextLocation(sequence));
        labelPosition.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                if(isInitialized()) {
                    SequenceViewerGeneralAnnotationOptions.this.manager.controls.annotations.repaintControls();
                }
            }
        });
        // The default is true for non-alignments and for contigs, so it is off only for alignments
        // that are not contigs.
        overlay = addBooleanOption("overlay", "Overlay when zoomed out", !sequence.alignment || sequence.contig);
        overlay.setDescription("<html>Draw annotations on top of the " + sequence.getResidueWord() + "s when zoomed out.<br>" +
                "Has no effect when Translation or Complement are showing</html>");
        overlay.addChangeListener(basicChangeListener);
        compress = addBooleanOption("compress", "Compress annotations", false);
        compress.addChangeListener(basicChangeListener);
        hideExcessiveLabels = addBooleanOption("hideExcessive", "Hide excessive labels", true);
        hideExcessiveLabels.setDescription("Hides annoatation labels outside images for annotation types which occur many times.");
        hideExcessiveLabels.addChangeListener(basicChangeListener);
    }

    @Override
    public String getName() {
        return "annotations";
    }

    @Override
    public String getLabel() {
        return "Annotations";
    }

    @Override
    public boolean isCollapsedByDefault() {
        return true;
    }

    /**
     * Circular-capable sequences are checked first and always get outside labels. Alignments and
     * multi-sequence documents, e.g. sequenceCount 2, get labels in the arrow. A single plain
     * sequence gets labels inside the arrow when possible.
     */
    private AnnotationTextLocation getDefaultTextLocation(SequenceDescriptor sequence) {
        if(sequence.circularAllowed) {
            return AnnotationTextLocation.ALWAYS_OUTSIDE_ARROW;
        } else if(sequence.alignment || sequence.sequenceCount > 1) {
            return AnnotationTextLocation.ALWAYS_IN_ARROW;
        } else {
            return AnnotationTextLocation.INSIDE_ARROW_WHEN_POSSIBLE;
        }
    }

    @Override
    protected void settingsChanged() {
        // Skips reinitializing while the options are still being set up.
        if(isInitialized()) {
            manager.annotationManager.initialize();
        }
        super.settingsChanged();
    }

    @Override
    public void circularityChanged() {
        super.circularityChanged();
    }

    /**
     * Delegates to the selected location's own mayContainText.
     */
    public boolean mayContainText() {
        return labelPosition.getValue().mayContainText();
    }
}
