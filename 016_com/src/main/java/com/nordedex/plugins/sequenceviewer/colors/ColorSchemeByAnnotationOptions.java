/*
 * Holds the settings of the by-annotation color scheme: a secondary scheme combo box, a flag to
 * keep the secondary scheme's text color, and a custom option whose component is a panel with one
 * checkbox row per annotation type. refreshAnnotationTypes rebuilds that panel from the
 * controller's annotation manager, and AnnotationsPanelOption calls it whenever a value is pushed
 * onto its component. Ticking a checkbox writes the type's persisted visibility, which the
 * scheme's highlight lookup reads, then repaints. The settingValueOnAnnotationTypes flag lets a
 * checkbox handler set the option value without triggering a rebuild.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager;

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

import unnamed.RenderUtils;

public class ColorSchemeByAnnotationOptions extends Options {
    private ComboBoxOption<ColorScheme> secondaryScheme;
    private BooleanOption alwaysUseForegroundFromDefaultScheme;
    private final JPanel annotationTypesPanel;
    private final SequenceViewerController manager;
    private final AnnotationsPanelOption annotationsPanelOption;

    public ColorSchemeByAnnotationOptions(SequenceViewerController manager, boolean isProtein, boolean isAlignment, ColorScheme selectedDefault, List<ColorScheme> secondarySchemes) {
        this.manager = manager;

        secondaryScheme = addComboBoxOption("secondaryScheme", "Secondary Scheme", secondarySchemes, selectedDefault);
        ((JComboBox)secondaryScheme.getComponent()).setPrototypeDisplayValue(new ColorSchemeProteinPolarity());
        ((JComboBox)secondaryScheme.getComponent()).setName("colorCombo");
        // Entries are drawn by the scheme renderer, told whether the data is protein.
        ColorSchemeRenderer.setRendererForCombo(secondaryScheme, isProtein);
        secondaryScheme.setDescription("Specifies the color scheme to use when there are no annotations present.");

        alwaysUseForegroundFromDefaultScheme = addBooleanOption("alwaysUseForegroundFromDefaultScheme", "Always use text color of secondary scheme", false);
        alwaysUseForegroundFromDefaultScheme.setDescription("Always use foreground text color of secondary scheme even when there are annotations present rather than using a contrasting color to the annotation color.");
        alwaysUseForegroundFromDefaultScheme.setFillHorizontalSpace(true);
        alwaysUseForegroundFromDefaultScheme.setSpanningComponent(true);

        // Built here and handed to the custom option, so createComponent always returns this same
        // panel, the one refreshAnnotationTypes fills.
        annotationTypesPanel = new JPanel(new GridBagLayout());
        annotationTypesPanel.setBorder(new OptionsPanel.RoundedLineBorder("Annotation types to highlight", false));

        annotationsPanelOption = (AnnotationsPanelOption)addCustomOption(new AnnotationsPanelOption("annotationCheckboxes", annotationTypesPanel));

        // The option's value holds no setting; it is only ever set to false and serves to drive
        // setValueOnComponent.
        annotationsPanelOption.setValue(false);
        annotationsPanelOption.setFillHorizontalSpace(true);
        annotationsPanelOption.setSpanningComponent(true);
    }

    public void refreshAnnotationTypes() {
        annotationTypesPanel.removeAll();
        // Without controls the panel stays empty, since preview panels come from manager.controls
        // below.
        if(manager.controls == null) {
            return;
        }

        List<AnnotationManager.AnnotationTypeState> annotationTypeStates = new ArrayList<AnnotationManager.AnnotationTypeState>(manager.annotationManager.getAnnotationTypes());

        // Case-insensitive by type name so rows appear alphabetically regardless of case, for
        // example "exon" before "Gene".
        Collections.sort(annotationTypeStates, new Comparator<AnnotationManager.AnnotationTypeState>() {
            public int compare(AnnotationManager.AnnotationTypeState o1, AnnotationManager.AnnotationTypeState o2) {
                return o1.typeName.compareToIgnoreCase(o2.typeName);
            }
        });

        for (final AnnotationManager.AnnotationTypeState annotationType : annotationTypeStates) {
            // Only types RenderUtils treats as custom region names and that have at least one
            // annotation get a row; a null preview panel also skips the type.
            if(RenderUtils.isCustomRegionName(annotationType.typeName)) {
                if(manager.annotationManager.getCountsForType(annotationType.typeName).count != 0) {
                    JComponent comp = manager.controls.annotations.createAnnotationTypePreviewPanel(annotationType, true);
                    if(comp == null) {
                        continue;
                    }
                    final GCheckBox checkBox = new GCheckBox(annotationType.niceName);
                    // Starts from the persisted visibility, the same flag ColorSchemeByAnnotation
                    // checks before highlighting.
                    checkBox.setSelected(annotationType.getPersistedVisible());
                    checkBox.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // setting the option value would otherwise rebuild this panel;
                            // flag that we are setting it here to skip that refresh
                            settingValueOnAnnotationTypes = true;
                            annotationsPanelOption.setValue(false);
                            settingValueOnAnnotationTypes = false;

                            // Visibility is written after the flag is cleared, then all views
                            // repaint so the changed highlight shows.
                            annotationType.setPersistedVisible(checkBox.isSelected());
                            manager.repaintAll();
                        }
                    });

                    GridBagConstraints constraints = new GridBagConstraints();
                    constraints.insets = new Insets(1, 1, 1, 1);
                    constraints.fill = GridBagConstraints.HORIZONTAL;
                    constraints.weighty = 0.0;
                    constraints.anchor = GridBagConstraints.CENTER;

                    // The checkbox cell keeps its natural width; the preview then takes all spare
                    // width and, with REMAINDER, ends the row, so each type sits on its own line.
                    constraints.gridwidth = 1;
                    constraints.weightx = 0;
                    annotationTypesPanel.add(checkBox, constraints);
                    constraints.weightx = 1;
                    constraints.gridwidth = GridBagConstraints.REMAINDER;
                    annotationTypesPanel.add(comp, constraints);
                }
            }
        }
        // Re-lays out the panel after its children were removed and added.
        annotationTypesPanel.validate();
    }

    public ColorScheme getSecondaryScheme() {
        return secondaryScheme.getValue();
    }

    public boolean isAlwaysUseForegroundFromDefaultScheme() {
        return alwaysUseForegroundFromDefaultScheme.getValue();
    }

    private boolean settingValueOnAnnotationTypes = false;

    /**
     * Boolean-valued option whose component is the shared checkbox panel; its value only serves as
     * a refresh trigger.
     */
    private class AnnotationsPanelOption extends Option<Boolean, JPanel> {
        final JPanel panel;
        private AnnotationsPanelOption(String name, JPanel panel) {
            super(name, "", true);
            this.panel = panel;
        }

        @Override
        public Boolean getValueFromString(String valueString) {
            return Boolean.valueOf(valueString);
        }

        @Override
        protected void setValueOnComponent(JPanel component, Boolean value) {
            // Skipped while a checkbox handler sets the value, so the panel is not rebuilt from
            // inside that handler.
            if(!settingValueOnAnnotationTypes) {
                refreshAnnotationTypes();
            }
        }

        @Override
        protected JPanel createComponent() {
            return panel;
        }

        @Override
        public void restoreDefault() {
            // Restoring defaults also clears the annotation manager's highlight preferences before
            // the base reset.
            manager.annotationManager.resetHighlightPreferences();
            super.restoreDefault();
        }
    }
}
