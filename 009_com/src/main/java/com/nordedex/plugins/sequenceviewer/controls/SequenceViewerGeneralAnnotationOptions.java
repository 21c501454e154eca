/*
 * Holds the annotation display settings: label position, overlay when zoomed out, layout lock,
 * compression, arrow tips and hiding of excessive labels. The defaults depend on the kind of
 * document: alignment, contig, genome and sequence count. The layout lock can be changed only
 * while wrapping is off; a listener on the wrap option keeps this up to date.
 * getEffectiveTextLocation forces overlay labels whenever the wavy or elliptical easter-egg shapes
 * are in use with an active graphics transformer.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGeneralAnnotationOptions extends AbstractSequenceViewerOptions {

    public ComboBoxOption<AnnotationTextLocation> labelPositionOption;
    public BooleanOption overlayOption;
    public BooleanOption compressOption;
    public BooleanOption lockLayoutOption;
    public BooleanOption hideExcessiveOption;
    public BooleanOption showArrowTipsOption;

    SequenceViewerGeneralAnnotationOptions(final SequenceDocumentInfo info, final SequenceViewerManager manager) {
        super(info, manager);
        // Each change applies at once. The annotation control's label position is updated only
        // once this object is initialized, because the control may not be ready before then.
        labelPositionOption = addComboBoxOption("labelPosition11_1", " Labels: ", AnnotationTextLocation.getSelectableValues(), defaultTextLocation(info));
        labelPositionOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                applyChanges();
                if(isInitialized()) {
                    viewerManager.controls.annotationControl.updateLabelPosition();
                }
            }
        });
        // Overlay defaults to on for non-alignments and for contigs, and to off for other
        // alignments.
        overlayOption = addBooleanOption("overlay", "Overlay when zoomed out", !info.isAlignment || info.isContig);
        overlayOption.setDescription("<html>Draw annotations on top of the " + info.getUnitName() + "s when zoomed out.<br>Has no effect when Translation or Complement are showing.<br>Has no effect if the first row of annotations contains linked intervals or annotations.</html>");

        overlayOption.addChangeListener(changeListener);

        // The lock defaults to on for alignments that are not contigs, and for non-alignments that
        // are not genomes. For example, a contig defaults to off, a single plain sequence to on,
        // and a genome to off.
        lockLayoutOption = addBooleanOption("lockAnnotationLayout", "Lock annotation layout", info.isAlignment && !info.isContig || !info.isAlignment && !info.isGenome );
        lockLayoutOption.setDescription("<html>Prevents annotations from automatically moving to a more vertically compact layout as " +
                "you scroll left/right.<br>" +
                "This option is only available when wrapping is off. " +
                "When wrapping is on, annotations do not automatically compact their layout.</html>");
        lockLayoutOption.addChangeListener(changeListener);
        // While wrapping disables the lock, the option reports true.
        lockLayoutOption.setDisabledValue(true);
        viewerManager.controls.layoutOptions.wrapOptions.wrapOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateLockEnabled();
            }
        });

        // Sets the starting enabled state, because the wrap listener fires only on later changes.
        updateLockEnabled();


        compressOption = addBooleanOption("compress", "Compress annotations", false);
        compressOption.addChangeListener(changeListener);

        showArrowTipsOption = addBooleanOption("showArrowTips", "Show arrow tips", false);
        showArrowTipsOption.addChangeListener(changeListener);

        hideExcessiveOption = addBooleanOption("hideExcessive", "Hide excessive labels", true);
        hideExcessiveOption.setDescription("Hides annotation labels outside images for annotation types which occur many times.");
        hideExcessiveOption.addChangeListener(changeListener);


    }

    private void updateLockEnabled() {
        // The lock is enabled exactly when wrapping is off.
        lockLayoutOption.setEnabled(!viewerManager.controls.layoutOptions.wrapOptions.isWrapped());
    }

    @Override
    public String getIconName() {
        return "annotations";
    }

    @Override
    public String getTooltip() {
        return "Annotations";
    }

    @Override
    public boolean isCompactLayout() {
        return true;
    }

    private AnnotationTextLocation defaultTextLocation(SequenceDocumentInfo o) {
        // Labels go Above only for a non-alignment with at most one sequence. For example, a
        // sequenceCount of 1 gives Above, and 2 gives Overlay.
        return !o.isAlignment && o.sequenceCount <= 1 ? AnnotationTextLocation.Above : AnnotationTextLocation.Overlay;
    }

    @Override
    protected void applyChanges() {
        // The annotation layout is invalidated only after initialization, so change events fired
        // while the object is being constructed do not reach the annotations manager.
        if(isInitialized()) {
            viewerManager.annotationsManager.invalidateLayout();
        }
        super.applyChanges();
    }

    @Override
    public void refreshChildren() {
        super.refreshChildren();
    }

    public boolean isTextShownAsOverlay() {
        return getEffectiveTextLocation().isOverlay();
    }

    public boolean isShowArrowTips() {
        return showArrowTipsOption.getValue();
    }

    public AnnotationTextLocation getEffectiveTextLocation() {
        // Overlay is forced only when the easter-egg options exist and are visible, the graphics
        // transformer is active, and either the wavy or the elliptical shape is on. In every other
        // case, the chosen label position is returned.
        SequenceViewerEasterEggOptions options = viewerManager.controls.easterEggOptions;
        if (
                options != null &&
                options.isVisible() &&
                viewerManager.graphicsTransformer.isActive() &&
                (options.wavyCircularViewOption.getValue() || options.ellipticalOption.getValue())) {
            return AnnotationTextLocation.Overlay;
        }
        return labelPositionOption.getValue();
    }
}
