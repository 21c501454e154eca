/*
 * Options for the by-annotation scheme: a combo box for the secondary scheme, a flag for always
 * using the secondary text color, and a custom option whose component is a panel of per-type
 * checkboxes. refreshAnnotationCheckboxes clears and refills that panel from the manager's
 * annotation types, with one checkbox and one type control per row. Each checkbox sets its type's
 * shown flag and repaints the canvas. The custom option's Boolean value acts as a change marker:
 * when a value is pushed to its component, onPanelValueChanged rebuilds the panel unless
 * updatingAnnotations is set.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ColorSchemeByAnnotationOptions extends Options {
    private ComboBoxOption<ColorScheme> secondarySchemeOption;
    private BooleanOption alwaysForegroundOption;

    private final JPanel annotationPanel;
    private final SequenceViewerManager manager;
    private final boolean isProtein;
    private final AnnotationsPanelOption annotationsPanelOption;

    public ColorSchemeByAnnotationOptions(final SequenceViewerManager manager, boolean isProtein, boolean isAlignment, ColorScheme currentSecondary, List<ColorScheme> colorSchemes) {
        this.manager = manager;
        this.isProtein = isProtein;
        // The combo box lists the given schemes and starts on currentSecondary.
        secondarySchemeOption = addComboBoxOption("secondaryScheme", "Secondary Scheme", colorSchemes, currentSecondary);
        secondarySchemeOption.setDescription("Specifies the color scheme to use when there are no annotations present.");

        alwaysForegroundOption = addBooleanOption("alwaysUseForegroundFromDefaultScheme", "Always use text color of secondary scheme", false);
        alwaysForegroundOption.setDescription("Always use foreground text color of secondary scheme even when there are annotations present rather than using a contrasting color to the annotation color.");
        alwaysForegroundOption.setFillHorizontalSpace(true);
        alwaysForegroundOption.setSpanningComponent(true);
        // The same panel instance serves as the custom option's component and is the panel
        // refreshAnnotationCheckboxes fills.
        annotationPanel = new JPanel(new GridBagLayout());
        annotationPanel.setBorder(new OptionsPanel.RoundedLineBorder(
                "Annotation types to highlight", false));

        annotationsPanelOption = addCustomOption(new AnnotationsPanelOption("annotationCheckboxes", annotationPanel));
        annotationsPanelOption.setValue(false);
        annotationsPanelOption.setFillHorizontalSpace(true);
        annotationsPanelOption.setSpanningComponent(true);

    }

    /**
     * The prototype value sets the combo width from a ColorSchemeProteinPolarity instance, and the
     * renderer is installed before super.createPanel lays the panel out.
     */
    @Override
    protected JPanel createPanel() {
        ((JComboBox) secondarySchemeOption.getComponent()).setPrototypeDisplayValue(new ColorSchemeProteinPolarity());
        ((JComboBox) secondarySchemeOption.getComponent()).setName("colorCombo");
        ColorSchemeRenderer.setRendererForCombo(manager, secondarySchemeOption, isProtein);

        return super.createPanel();
    }

    /**
     * Set only while a checkbox listener calls setValue, so the value push it causes does not
     * rebuild the panel that holds that checkbox.
     */
    private boolean updatingAnnotations = false;

    private class AnnotationsPanelOption extends Option<Boolean, JPanel> {
        final JPanel panel;

        private AnnotationsPanelOption(String name, JPanel panel) {
            super(name, "", true);
            this.panel = panel;
        }

        public Boolean parseValue(String value) {
            return Boolean.valueOf(value);
        }

        protected void onPanelValueChanged(JPanel panel, Boolean panelValue) {
            if(!updatingAnnotations) {
                refreshAnnotationCheckboxes();
            }
        }

        protected JPanel getPanel() {
            return panel;
        }

        @Override
        public void restoreDefault() {
            // Clears the manager's annotation snapshots before the default value is restored.
            manager.annotations.clearSnapshots();
            super.restoreDefault();
        }

        protected JPanel createComponent() {
            return getPanel();
        }

        /**
         * Every value pushed to the component goes to onPanelValueChanged, which does not use the
         * Boolean itself.
         */
        protected void setValueOnComponent(JPanel component, Boolean value) {
            onPanelValueChanged((JPanel)component, (Boolean)value);
        }

        public Boolean getValueFromString(String valueString) {
            return parseValue(valueString);
        }
    }

    /**
     * Removes all rows first, so if controls are null the panel is left empty.
     */
    public void refreshAnnotationCheckboxes() {
        annotationPanel.removeAll();
        if (manager.controls == null) {
            return;
        }
        // Works on a copy of the manager's types, sorted by name without regard to case.
        List<AnnotationType> types = new ArrayList<AnnotationType>(manager.annotations.getAnnotationTypes());
        Collections.sort(types, new Comparator<AnnotationType>() {
            int compareNames(AnnotationType t1, AnnotationType t2) {
                return t1.name.compareToIgnoreCase(t2.name);
            }

            @Override
            public int compare(AnnotationType t1, AnnotationType t2) {
                return compareNames(t1, t2);
            }
        });
        for (final AnnotationType type : types) {
            // Skip types that are not visible or have no annotations
            if (!ViewerUtils.isVisibleAnnotationType(type.name)
                    || manager.annotations.getTypeSummary(type.name).count == 0) {
                continue;
            }
            // A type whose control cannot be created is skipped, so a checkbox always has a
            // control beside it.
            JComponent rendererConfig = manager.controls.typePanel.createTypeControl(type, true);
            if (rendererConfig == null) {
                continue;
            }
            // Labeled with the type's keyName and checked according to its current shown flag.
            final GCheckBox checkbox = new GCheckBox(type.keyName);
            checkbox.setSelected(type.getShown());
            checkbox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Signal a change of the option without rebuilding the checkboxes
                    updatingAnnotations = true;
                    annotationsPanelOption.setValue(false);
                    // The flag is cleared before setShown and the repaint, so later value pushes
                    // from elsewhere still rebuild the panel.
                    updatingAnnotations = false;
                    type.setShown(checkbox.isSelected());
                    manager.repaintCanvas();
                }
            });

            // The checkbox takes a fixed-width cell, and the control uses REMAINDER with weight 1
            // to fill the rest of the row, so each type gets its own row.
            GridBagConstraints cs = new GridBagConstraints();
            cs.insets = new Insets(1, 1, 1, 1);
            cs.fill = GridBagConstraints.HORIZONTAL;
            cs.weighty = 0.0;
            cs.anchor = GridBagConstraints.CENTER;
            cs.gridwidth = 1;
            cs.weightx = 0.0;
            annotationPanel.add(checkbox, cs);
            cs.weightx = 1.0;
            cs.gridwidth = GridBagConstraints.REMAINDER;
            annotationPanel.add(rendererConfig, cs);
        }

        // Validates the panel so the rebuilt rows are laid out.
        annotationPanel.validate();
    }

    /**
     * Returns the scheme currently selected in the combo box.
     */
    public ColorScheme getSecondaryScheme() {
        return secondarySchemeOption.getValue();
    }

    /**
     * Returns whether the always-use-secondary-text-color option is on.
     */
    public boolean isAlwaysForeground() {
        return alwaysForegroundOption.getValue();
    }
}
