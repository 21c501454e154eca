/*
 * Holds the annotation display options: label position, overlay when zoomed out, locked layout,
 * compression, arrow tips, and hiding of excessive labels. Their defaults depend on the view
 * descriptor. Most of them call the shared changeListener, while a label position change refreshes
 * the layout and tells the annotation controls. Lock layout is enabled only while wrapping is off,
 * and a listener on the wrap option keeps it in step. getEffectiveLabelLocation lets a visible
 * wavy or elliptical circular view override the chosen label position with DEFAULT.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGeneralAnnotationOptions extends AbstractSequenceViewerOptions {
    public Options.ComboBoxOption<AnnotationTextLocation> labelPositionOption;
    public Options.BooleanOption overlayOption;
    public Options.BooleanOption compressOption;
    public Options.BooleanOption lockLayoutOption;
    public Options.BooleanOption hideExcessiveOption;
    public BooleanOption showArrowTipsOption;

    SequenceViewerGeneralAnnotationOptions(SequenceViewDescriptor info, SequenceViewerManager manager) {
        super(info, manager);

        // The label combo defaults to DEFAULT for alignments or multi-sequence views, and to
        // SINGLE_SEQUENCE otherwise. After a change, annotation controls are told only while these
        // options are active.
        labelPositionOption = addComboBoxOption("labelPosition11_1", " Labels: ", AnnotationTextLocation.getValues(), defaultLabelLocation(info));
        labelPositionOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                refresh();
                if (isActive()) {
                    manager.viewerOptions.annotationControls.labelPositionChanged();
                }
            }
        });

        // Overlay defaults to off only for alignments that are not contigs. A single sequence or a
        // contig starts with overlay on.
        overlayOption = addBooleanOption("overlay", "Overlay when zoomed out", !info.isAlignment || info.isContig);
        overlayOption.setDescription("<html>Draw annotations on top of the " + info.getResidueWord() + "s when zoomed out.<br>Has no effect when Translation or Complement are showing.<br>Has no effect if the first row of annotations contains linked intervals or annotations.</html>");
        overlayOption.addChangeListener(changeListener);

        // Locking defaults to on for non-contig alignments and for single views that are not
        // genomes. While the option is disabled because wrapping is on, it reads true.
        lockLayoutOption = addBooleanOption("lockAnnotationLayout", "Lock annotation layout", (info.isAlignment && !info.isContig) || (!info.isAlignment && !info.isGenome));
        lockLayoutOption.setDescription("<html>Prevents annotations from automatically moving to a more vertically compact layout as you scroll left/right.<br>This option is only available when wrapping is off. When wrapping is on, annotations do not automatically compact their layout.</html>");
        lockLayoutOption.addChangeListener(changeListener);
        lockLayoutOption.setDisabledValue(true);
        // The wrap controls must already exist on viewerOptions.layoutOptions, because this
        // listener is attached during construction.
        manager.viewerOptions.layoutOptions.wrapControls.wrapOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateLockLayoutEnabled();
            }
        });
        // Sets the starting enabled state from the current wrap setting. Later wrap changes go
        // through the listener above.
        updateLockLayoutEnabled();

        compressOption = addBooleanOption("compress", "Compress annotations", false);
        compressOption.addChangeListener(changeListener);
        showArrowTipsOption = addBooleanOption("showArrowTips", "Show arrow tips", false);
        showArrowTipsOption.addChangeListener(changeListener);
        hideExcessiveOption = addBooleanOption("hideExcessive", "Hide excessive labels", true);
        hideExcessiveOption.setDescription("Hides annotation labels outside images for annotation types which occur many times.");
        hideExcessiveOption.addChangeListener(changeListener);
    }

    private void updateLockLayoutEnabled() {
        lockLayoutOption.setEnabled(!manager.viewerOptions.layoutOptions.wrapControls.isWrapping());
    }

    @Override
    public String getKey() {
        return "annotations";
    }

    @Override
    public String getTitle() {
        return "Annotations";
    }

    @Override
    public boolean supportsLayout() {
        return true;
    }

    private AnnotationTextLocation defaultLabelLocation(SequenceViewDescriptor info) {
        AnnotationTextLocation labelLocation;
        // Example: an unaligned document with sequenceCount 3 gets DEFAULT, and a single
        // non-alignment sequence gets SINGLE_SEQUENCE.
        if (info.isAlignment || info.sequenceCount > 1) {
            labelLocation = AnnotationTextLocation.DEFAULT;
        } else {
            labelLocation = AnnotationTextLocation.SINGLE_SEQUENCE;
        }
        return labelLocation;
    }

    @Override
    protected void refresh() {
        // The sequence panel layout is updated only while these options are active. The base
        // refresh runs in every case.
        if (isActive()) {
            manager.sequencePanel.updateLayout();
        }
        super.refresh();
    }

    @Override
    public void refreshOptions() {
        super.refreshOptions();
    }

    /**
     * Goes through the effective location, so a label position overridden by the circular view
     * counts here too.
     */
    public boolean isLabelShown() {
        return getEffectiveLabelLocation().isShown();
    }

    public boolean isShowArrowTips() {
        return showArrowTipsOption.getValue();
    }

    public AnnotationTextLocation getEffectiveLabelLocation() {
        // A visible wavy or elliptical circular view overrides the chosen label location
        SequenceViewerEasterEggOptions easterEggOptions = manager.viewerOptions.easterEggOptions;
        // The override needs three things: the easter egg options must exist and be visible, and
        // the circular view must be showing. Only then is either the wavy or the elliptical flag
        // checked; otherwise the combo value is returned.
        if (easterEggOptions != null && easterEggOptions.isVisible() && manager.circularView.isShowing()) {
            if(easterEggOptions.wavyCircularViewOption.getValue() || easterEggOptions.ellipticalOption.getValue()) {
                return AnnotationTextLocation.DEFAULT;
            }
        }

        return labelPositionOption.getValue();
    }
}
