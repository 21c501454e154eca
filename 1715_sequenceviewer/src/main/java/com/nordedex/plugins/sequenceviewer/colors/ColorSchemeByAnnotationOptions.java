/*
 * Holds the settings for coloring by annotation: a secondary scheme combo, a flag to keep the
 * secondary text color, and a custom option whose panel lists a highlight checkbox and a color
 * editor for each annotation type. refreshCheckboxes empties and refills that panel from the
 * manager's annotation types. It runs when ColorSchemeByAnnotation.refresh calls it, and when the
 * custom option's value reaches its component while the updating flag is off. Ticking a checkbox
 * writes the highlight flag onto that type's provider and redraws the viewer.
 * ColorSchemeByAnnotation reads that flag for each position.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.graphics.AnnotationSequenceHelper;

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
    private BooleanOption alwaysUseForegroundOption;

    private final JPanel checkboxPanel;

    private final SequenceViewerManager manager;

    private final boolean isProtein;

    private final AnnotationsPanelOption annotationsPanelOption;

    /**
     * True only while a checkbox listener resets the panel option, so that setValueOnComponent
     * skips refreshCheckboxes during that reset.
     */
    private boolean updating = false;

    public ColorSchemeByAnnotationOptions(SequenceViewerManager manager, boolean isProtein, ColorScheme defaultSecondaryScheme, List<ColorScheme> secondarySchemes) {
        this.manager = manager;
        this.isProtein = isProtein;
        secondarySchemeOption = this.addComboBoxOption("secondaryScheme", "Secondary Scheme: ", secondarySchemes, defaultSecondaryScheme);
        secondarySchemeOption.setDescription("Specifies the color scheme to use when there are no annotations present.");
        secondarySchemeOption.setFillHorizontalSpace(true);
        alwaysUseForegroundOption = this.addBooleanOption("alwaysUseForegroundFromDefaultScheme", "Always use text color of secondary scheme", false);
        alwaysUseForegroundOption.setDescription("Always use foreground text color of secondary scheme even when there are annotations present rather than using a contrasting color to the annotation color.");
        alwaysUseForegroundOption.setFillHorizontalSpace(true);
        alwaysUseForegroundOption.setSpanningComponent(true);

        checkboxPanel = new JPanel(new GridBagLayout());
        checkboxPanel.setBorder(new OptionsPanel.RoundedLineBorder("Annotation types to highlight", false));
        // This class only ever sets the option's value to false; setting it reaches
        // setValueOnComponent, which rebuilds the checkboxes unless updating is on.
        annotationsPanelOption = (AnnotationsPanelOption)addCustomOption(new AnnotationsPanelOption("annotationCheckboxes", checkboxPanel));
        annotationsPanelOption.setValue(false);
        annotationsPanelOption.setFillHorizontalSpace(true);
        annotationsPanelOption.setSpanningComponent(true);
    }

    @Override
    protected JPanel createPanel() {
        //get 'wider' dropdown
        ((JComboBox)secondarySchemeOption.getComponent()).setPrototypeDisplayValue(new ColorSchemeProteinPolarity());
        ((JComboBox)secondarySchemeOption.getComponent()).setName("colorCombo");
        ColorSchemeRenderer.setRendererForCombo(manager, secondarySchemeOption, isProtein);
        return super.createPanel();
    }

    public void refreshCheckboxes() {
        checkboxPanel.removeAll();

        // With no canvas the panel is left empty, and validate is not called.
        if(manager.canvas == null) {
            return;
        }
        // The types are copied into a new list so that sorting doesn't reorder the manager's
        // collection. They are sorted by type name ignoring case, so "exon" comes before "Gene".
        List<AnnotationOptionsProvider> providers = new ArrayList<AnnotationOptionsProvider>(manager.annotationTracks.getAnnotationTypes());
        Collections.sort(providers, new Comparator<AnnotationOptionsProvider>() {
            public int compareProviders(AnnotationOptionsProvider ap1, AnnotationOptionsProvider ap2) {
                return ap1.typeName.compareToIgnoreCase(ap2.typeName);
            }

            public int compare(AnnotationOptionsProvider a1, AnnotationOptionsProvider a2) {
                return compareProviders(a1, a2);
            }
        });

        for (
        	final AnnotationOptionsProvider provider : providers) {
            // skip unsupported types and types without annotations
            if(!AnnotationSequenceHelper.isSupportedType(provider.typeName)|| manager.annotationTracks.getTypeSummary(provider.typeName).count == 0) {
                continue;
            }

            // A type is also skipped when the canvas offers no color editor for it, so every row
            // shown has both a checkbox and an editor.
            JComponent component = manager.canvas.annotationComponents.createColorEditor(provider, true);
            if(component == null) {
                continue;
            }

            final GCheckBox checkBox = new GCheckBox(provider.displayName);
            checkBox.setSelected(provider.isHighlighted());
            checkBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The flag is raised around setValue so setValueOnComponent doesn't call
                    // refreshCheckboxes, which would remove this checkbox from the panel inside
                    // its own listener. The highlight is written to the provider only after that,
                    // and then the display is refreshed to recolor.
                    updating = true;
                    annotationsPanelOption.setValue(false);
                    updating = false;
                    provider.setHighlighted(checkBox.isSelected());
                    manager.refreshDisplay();
                }
            });

            // Each type takes one row. The checkbox sits in a column with weightx 0, and the
            // editor ends the row with REMAINDER and weightx 1, so any extra width goes to the
            // editor.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(1, 1, 1, 1);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.CENTER;

            constraints.gridwidth = 1;
            constraints.weightx = 0;
            checkboxPanel.add(checkBox, constraints);

            constraints.weightx = 1;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            checkboxPanel.add(component, constraints);
        }

        // Lays the panel out again after its children were replaced.
        checkboxPanel.validate();
    }

    public ColorScheme getSecondaryScheme() {
        return secondarySchemeOption.getValue();
    }

    public boolean isAlwaysUseForeground() {
        return alwaysUseForegroundOption.getValue();
    }

    /**
     * Its component is the panel passed in rather than a newly created one, so refreshCheckboxes
     * and this option work on the same panel.
     */
    private class AnnotationsPanelOption extends Option<Boolean, JPanel> {
        final JPanel panel;

        private AnnotationsPanelOption(String name, JPanel panel) {
            super(name, "", true);
            this.panel = panel;
        }

        @Override
        public Boolean getValueFromString(String stringRepresentation) {
            return Boolean.valueOf(stringRepresentation);
        }

        @Override
        protected void setValueOnComponent(JPanel component, Boolean value) {
            if(!updating) {
                refreshCheckboxes();
            }
        }

        @Override
        protected JPanel createComponent() {
            return panel;
        }

        @Override
        public void restoreDefault() {
            // Annotation type defaults are restored before the option's own default. If applying
            // that default reaches setValueOnComponent, the rebuilt checkboxes then show the
            // restored highlights.
            manager.annotationTracks.restoreDefaults();
            super.restoreDefault();
        }
    }
}
