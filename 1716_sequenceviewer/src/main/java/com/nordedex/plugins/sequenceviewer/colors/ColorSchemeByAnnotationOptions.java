/*
 * Holds the settings for annotation coloring: a combo box for the secondary scheme, a flag to keep
 * the secondary scheme's text color, and a custom option that shows one checkbox per annotation
 * type. The checkboxes do not store their state in the option. Toggling one writes the enabled
 * flag straight into the annotation type and refreshes the viewer. Setting the custom option's
 * value rebuilds the checkbox panel from the annotation manager, unless updatingCheckboxes is set
 * while a checkbox handler is running. Restoring the defaults also resets the annotation manager's
 * defaults.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTypes;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;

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

import unnamed.AnnotationTypeSupport;

public class ColorSchemeByAnnotationOptions extends Options {

    private ComboBoxOption<ColorScheme> secondarySchemeOption;

    private BooleanOption alwaysUseForegroundOption;
    /**
     * Set only while a checkbox handler changes panelOption, so setValueOnComponent skips
     * rebuilding the panel that holds the checkbox being clicked.
     */
    private boolean updatingCheckboxes = false;

    
    private final JPanel annotationsPanel;
    private final SequenceViewer viewer;

    private final AnnotationsPanelOption panelOption;

    public ColorSchemeByAnnotationOptions(SequenceViewer viewer, boolean useColorRenderer, boolean includeSpacedCodons, ColorScheme defaultSecondaryColorScheme, List<ColorScheme> secondarySchemes) {


        this.viewer = viewer;

        // The combo is sized from a protein polarity scheme set as the prototype display value,
        // not from its actual entries.
        secondarySchemeOption = this.addComboBoxOption("secondaryScheme", "Secondary Scheme", secondarySchemes,
                defaultSecondaryColorScheme);
        ((JComboBox)secondarySchemeOption.getComponent()).setPrototypeDisplayValue(new ColorSchemeProteinPolarity());
        ((JComboBox)secondarySchemeOption.getComponent()).setName("colorCombo");
        ColorSchemeRenderer.setRendererForCombo(secondarySchemeOption, useColorRenderer);
        secondarySchemeOption.setDescription("Specifies the color scheme to use when there are no annotations present.");
        
        alwaysUseForegroundOption = addBooleanOption("alwaysUseForegroundFromDefaultScheme", "Always use text color of secondary scheme", false);
        alwaysUseForegroundOption.setDescription("Always use foreground text color of secondary scheme even when there are annotations present rather than using a contrasting color to the annotation color.");
        alwaysUseForegroundOption.setFillHorizontalSpace(true);
        alwaysUseForegroundOption.setSpanningComponent(true);


        annotationsPanel = new JPanel(new GridBagLayout());
        annotationsPanel.setBorder(new OptionsPanel.RoundedLineBorder("Annotation types to highlight", false));

        // The Boolean value of this option carries no checkbox state; the state is held in the
        // annotation types themselves.
        panelOption = addCustomOption(new AnnotationsPanelOption("annotationCheckboxes", annotationsPanel));
        panelOption.setValue(false);
        panelOption.setFillHorizontalSpace(true);
        panelOption.setSpanningComponent(true);

    }

    public void updateAnnotationsPanel() {
        final List<AnnotationTypes.Type> highlightableAnnotations;
        // The panel is cleared first, so when no annotation view exists the early return leaves it
        // empty.
        annotationsPanel.removeAll();

        if(viewer.annotationView == null) {
            return;
        }

        // A copy of the manager's type list is made so that sorting it by case-insensitive name
        // does not reorder the manager's own list.
        highlightableAnnotations = new ArrayList<AnnotationTypes.Type>(viewer.annotationManager.getAnnotationTypes());
        Collections.sort(highlightableAnnotations, new Comparator<AnnotationTypes.Type>() {

            public int compare(AnnotationTypes.Type o1, AnnotationTypes.Type o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });

        // A type is skipped if it is not highlightable, has a usage count of zero, or has no
        // legend component.
        for(final AnnotationTypes.Type annotation : highlightableAnnotations) {
            if(!AnnotationTypeSupport.isHighlightable(annotation.name)) {
                continue;
            }
            if(viewer.annotationManager.getTypeUsage(annotation.name).count == 0) {
                continue;
            }

            JComponent reportItemDisplay = viewer.annotationView.legend.createComponent(annotation, true);
            if(reportItemDisplay == null) {
                continue;
            }
            final GCheckBox cb = new GCheckBox(annotation.displayName);
            // The checkbox starts from the type's current enabled flag, which getAnnotationColor
            // in the scheme checks when choosing a color.
            cb.setSelected(annotation.isEnabled());
            cb.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // With the guard set, setting the value does not rebuild the panel; the flag
                    // is cleared before the type is changed and the viewer redrawn.
                    updatingCheckboxes = true;
                    panelOption.setValue(false);
                    updatingCheckboxes = false;
                    annotation.setEnabled(cb.isSelected());
                    viewer.refreshDisplay();
                }
            });

            // Each row puts the checkbox in one cell with weightx 0 and the legend in the rest of
            // the row with weightx 1, so only the legend widens.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(1, 1, 1, 1);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weighty = 0;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.gridwidth = 1;
            constraints.weightx = 0;
            annotationsPanel.add(cb, constraints);
            constraints.weightx = 1;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            annotationsPanel.add(reportItemDisplay, constraints);
        }
        // Lays out the panel again after its children have been replaced.
        annotationsPanel.validate();
    }

    private class AnnotationsPanelOption extends Option<Boolean, JPanel> {
        final JPanel panel;

        private AnnotationsPanelOption(String name, JPanel panel) {
            super(name, "", true);
            this.panel = panel;
        }

        /**
         * Boolean.valueOf yields true only for "true", ignoring case; any other string, including
         * null, gives false.
         */
        public Boolean getValueFromString(String stringValue) {
            return Boolean.valueOf(stringValue);
        }

        @Override
        protected void setValueOnComponent(JPanel component, Boolean value) {
            if(!updatingCheckboxes) {
                updateAnnotationsPanel();
            }
        }

        @Override
        protected JPanel createComponent() {
            return panel;
        }

        /**
         * The annotation manager's defaults are restored before the base option's default, so any
         * panel rebuild triggered by resetting the value reads the restored types.
         */
        @Override
        public void restoreDefault() {
            viewer.annotationManager.restoreDefaults(); //restore the annotation defaults
            super.restoreDefault();
        }
    }

    public ColorScheme getSecondaryScheme() {
        // The combo holds ColorScheme entries, so the cast matches the list given to the
        // constructor.
        return (ColorScheme)secondarySchemeOption.getValue();
    }

    public boolean isAlwaysUseSecondaryForeground() {
        // Unboxes the stored value, which defaults to false when the option is created.
        return (Boolean)alwaysUseForegroundOption.getValue();
    }


}
