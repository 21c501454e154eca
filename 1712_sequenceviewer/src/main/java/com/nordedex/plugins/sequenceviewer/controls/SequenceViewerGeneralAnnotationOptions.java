/*
 * Holds the annotation display options: label position, overlay when zoomed out, lock layout,
 * compress, arrow tips and hiding of excessive labels. Defaults come from flags on
 * SequenceViewerSettings. Most options report through changeListener to onOptionsChanged, which
 * refreshes the renderer once initialized and then defers to the base class. The lock-layout
 * option is enabled only while the overview's layout lock is off, and it is re-checked whenever
 * that lock changes.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import org.virion.jam.util.SimpleListener;

/**
 * Options on annotation painting and layout.
 *
 */
public class SequenceViewerGeneralAnnotationOptions extends AbstractSequenceViewerOptions {

    public ComboBoxOption<AnnotationTextLocation> labelLocation;
    public BooleanOption overlayWhenZoomedOut;
    public BooleanOption compressAnnotations;
    public BooleanOption lockLayout;
    public BooleanOption hideExcessiveLabels;
    private BooleanOption showArrowTips;

    SequenceViewerGeneralAnnotationOptions(final SequenceViewerSettings settings, final SequenceViewer2 viewer) {
        super(settings, viewer);

        // The starting position comes from defaultLabelLocation; see that method for the order of
        // cases.
        labelLocation = addComboBoxOption("labelPosition", " Labels: ", AnnotationTextLocation.getAll(),
                defaultLabelLocation(settings));
        labelLocation.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                onOptionsChanged();
                // The overview highlighter is refreshed only after initialization, since the
                // listener can fire while options are still being set up.
                if (isInitialized()) {
                    viewer.overview.highlighter.refresh();
                }
            }
        });
        // Defaults to on for non-alignments and for wrapping alignments, and off for non-wrapping
        // alignments.
        overlayWhenZoomedOut = addBooleanOption("overlay", "Overlay when zoomed out",
                !settings.isAlignment || settings.isWrapping);

        overlayWhenZoomedOut.setDescription("<html>Draw annotations on top of the " + settings.getTypeName() + "s when zoomed out.<br>" +
                "Has no effect when Translation or Complement are showing.<br>" +
                "Has no effect if the first row of annotations contains linked intervals or annotations.</html>");
        overlayWhenZoomedOut.addChangeListener(changeListener);
        // Defaults to on for non-wrapping alignments and for non-circular non-alignments: a
        // circular sequence or a wrapping alignment starts unlocked.
        lockLayout = addBooleanOption("lockAnnotationLayout", "Lock annotation layout",
                (settings.isAlignment && !settings.isWrapping || (!settings.isAlignment && !settings.isCircular)));
        lockLayout.setDescription("<html>Prevents annotations from automatically moving to a more vertically compact layout as you scroll left/right.<br>" +
                "This option is only available when wrapping is off. When wrapping is on, annotations do not automatically compact their layout.</html>");
        lockLayout.addChangeListener(changeListener);
        // While the overview lock disables this option, it reads as true.
        lockLayout.setDisabledValue(true);

        viewer.overview.layoutOptions.lockOptions.lockedOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateLockLayoutEnabled();
            }
        });
        // Called once so the enabled state matches the overview lock before any change fires.
        updateLockLayoutEnabled();

        compressAnnotations = addBooleanOption("compress", "Compress annotations", false);
        compressAnnotations.addChangeListener(changeListener);

        showArrowTips = addBooleanOption("showArrowTips", "Show arrow tips", false);
        showArrowTips.addChangeListener(changeListener);

        hideExcessiveLabels = addBooleanOption("hideExcessive", "Hide excessive labels", true);
        hideExcessiveLabels.setDescription("Hides annotation labels outside images for annotation types which occur many times.");
        hideExcessiveLabels.addChangeListener(changeListener);

    }

    private void updateLockLayoutEnabled() {
        lockLayout.setEnabled(!viewer.overview.layoutOptions.lockOptions.isLocked());
    }

    @Override
    public String getTitle() {
        return "annotations";
    }

    @Override
    public String getSubtitle() {
        return "Annotations";
    }

    @Override
    public boolean isDefaultVisible() {
        return true;
    }

    /**
     * forceOutsideLabels overrides everything. Alignments, or settings with more than one row, get
     * INSIDE, and a single non-alignment row gets INSIDE_OR_OUTSIDE.
     */
    private AnnotationTextLocation defaultLabelLocation(SequenceViewerSettings settings) {
        if (settings.forceOutsideLabels) {
            return AnnotationTextLocation.OUTSIDE;
        } else if (settings.isAlignment || settings.rowCount > 1) {
            return AnnotationTextLocation.INSIDE;
        } else {
            return AnnotationTextLocation.INSIDE_OR_OUTSIDE;
        }
    }

    @Override
    protected void onOptionsChanged() {
        if (isInitialized()) {
            viewer.renderer.refresh();
        }
        super.onOptionsChanged();
    }

    @Override
    public void resetAll() {
        super.resetAll();
    }

    /**
     * True whenever the chosen location allows labels inside the annotation.
     */
    public boolean isLabelAboveLine() {
        return labelLocation.getValue().allowsInside();
    }

    public boolean isArrowTipsShown() {
        return showArrowTips.getValue();
    }
}
