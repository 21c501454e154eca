/*
 * Builds the options for colouring by annotation: a secondary colour scheme combo box, a
 * foreground-colour checkbox, and a custom option holding a panel with one row per highlightable
 * annotation type. That option's Boolean value carries no setting of its own. Any change to it
 * rebuilds the checkbox panel, and the ignoreValueChange flag suppresses the rebuild when a
 * checkbox click sets the value itself. Each checkbox writes its state straight to its
 * AnnotationType and refreshes the viewer.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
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

import unnamed.HighlightableTypes;

public class ColorSchemeByAnnotationOptions extends Options {
    private ComboBoxOption<ColorScheme> schemeOption;
    private BooleanOption alwaysUseForeground;
    private final JPanel annotationsPanel;
    private final SequenceViewer viewer;
    private final boolean protein;
    private final AnnotationsPanelOption annotationsOption;

    /**
     * Set only while a checkbox handler updates annotationsOption, so that the update does not
     * call refreshCheckboxes from inside that handler.
     */
    private boolean ignoreValueChange = false;

    public ColorSchemeByAnnotationOptions(SequenceViewer viewer, boolean protein, boolean nucleotide, ColorScheme defaultScheme, List<ColorScheme> possibleSchemes)
    {
        this.viewer = viewer;
        this.protein = protein;

        schemeOption = addComboBoxOption("secondaryScheme", "Secondary Scheme", possibleSchemes, defaultScheme);
        schemeOption.setDescription("Specifies the color scheme to use when there are no annotations present.");

        alwaysUseForeground = addBooleanOption("alwaysUseForegroundFromDefaultScheme", "Always use text color of secondary scheme", false);
        alwaysUseForeground.setDescription("Always use foreground text color of secondary scheme even when there are annotations present rather than using a contrasting color to the annotation color.");
        alwaysUseForeground.setFillHorizontalSpace(true);
        alwaysUseForeground.setSpanningComponent(true);

        annotationsPanel = new JPanel(new GridBagLayout());
        annotationsPanel.setBorder(new OptionsPanel.RoundedLineBorder("Annotation types to highlight", false));
        annotationsOption = (AnnotationsPanelOption)addCustomOption(new AnnotationsPanelOption("annotationCheckboxes", annotationsPanel));
        annotationsOption.setValue(false);
        annotationsOption.setFillHorizontalSpace(true);
        annotationsOption.setSpanningComponent(true);
    }

    /**
     * A ColorSchemeProteinPolarity instance serves as the combo's prototype value for sizing, and
     * the custom renderer is installed before the superclass builds the panel.
     */
    @Override
    protected JPanel createPanel() {
        ((JComboBox)schemeOption.getComponent()).setPrototypeDisplayValue(new ColorSchemeProteinPolarity());
		((JComboBox)schemeOption.getComponent()).setName("colorCombo");
		ColorSchemeRenderer.setRendererForCombo(viewer, schemeOption, protein);
        return super.createPanel();
    }

    /**
     * Wraps the checkbox panel as an Option so it takes part in layout, persistence and defaults.
     * Its Boolean value only serves as a signal to rebuild the panel.
     */
    private class AnnotationsPanelOption extends Option<Boolean, JPanel> {
        final JPanel panel;

        private AnnotationsPanelOption(String name, JPanel panel) {
            super(name, "", true);
            this.panel = panel;
        }

        public Boolean fromString(String value) {
            return Boolean.valueOf(value);
        }

        protected void onValueChanged(JPanel valueComponent, Boolean newValue) {
            if(!ignoreValueChange) {
                refreshCheckboxes();
            }
        }

        protected JPanel getPanel() {
            return panel;
        }

        @Override
        public void restoreDefault() {
            // Annotation type defaults are restored first, so that any rebuild the superclass
            // reset triggers shows the restored highlight states.
            viewer.annotationTypeManager.restoreDefaults();
            super.restoreDefault();
        }

        protected JComponent createComponent() {
            return getPanel();
        }

        protected void setValueOnComponent(JComponent component, Object value) {
            // Setting a value on the component is routed through onValueChanged, so a value load
            // triggers a rebuild unless ignoreValueChange is set.
            this.onValueChanged((JPanel)component, (Boolean)value);
        }

        public Object getValueFromString(String objectString) {
            return fromString(objectString);
        }
    }

    public void refreshCheckboxes() {
        // The panel is cleared before the controls check, so the panel is left empty when the
        // viewer has no controls.
        annotationsPanel.removeAll();
        if(viewer.controls == null) {
            return;
        }

        List<AnnotationType> annotationTypes = new ArrayList<AnnotationType>(viewer.annotationTypeManager.getAllTypes());
        // Types are sorted by name, ignoring case, so the rows have a stable alphabetical order.
        Collections.sort(annotationTypes, new Comparator() {
            public int compareByName(AnnotationType one, AnnotationType two) {
                return one.name.compareToIgnoreCase(two.name);
            }

            public int compare(Object o, Object o2) {
                return compareByName((AnnotationType) o, (AnnotationType) o2);
            }
        });

        for (final AnnotationType t : annotationTypes) {
            // Types that are not highlightable, or that have no annotations in the viewer, get no
            // row.
            if(!HighlightableTypes.isHighlightable(t.name) || viewer.annotationTypeManager.getTypeInfo(t.name).count == 0) {
                continue;
            }
            // A type whose colour component comes back null is skipped, so no checkbox appears
            // without its colour.
            JComponent c = viewer.controls.annotationsControls.createColorComponent(t, true);
            if(c == null) {
                continue;
            }
            final GCheckBox checkbox = new GCheckBox(t.label);
            checkbox.setSelected(t.isHighlighted());
            checkbox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //prevent us from trying to refresh the checkboxes again when the annotation option is updated below
                    ignoreValueChange = true;
                    // Setting the value false marks the option as changed; the flag stops that
                    // change from tearing down the panel this checkbox belongs to.
                    annotationsOption.setValue(false);
                    ignoreValueChange = false;
                    t.setHighlighted(checkbox.isSelected());
                    viewer.refreshView();
                }
            });
            GridBagConstraints c1 = new GridBagConstraints();
            c1.insets = new Insets(1,1,1,1);
            c1.fill = GridBagConstraints.HORIZONTAL;
            c1.weighty = 0;
            c1.anchor = GridBagConstraints.CENTER;

            // The checkbox takes one column with no extra width, and the colour component fills
            // the rest of the row, giving one row per type.
            c1.gridwidth = 1;
            c1.weightx = 0;
            annotationsPanel.add(checkbox, c1);

            c1.weightx = 1;
            c1.gridwidth = GridBagConstraints.REMAINDER;
            annotationsPanel.add(c, c1);
        }
        // Revalidates the layout after adding and removing children so the new rows are laid out.
        annotationsPanel.validate();
    }

    public ColorScheme getColorScheme() {
        return schemeOption.getValue();
    }

    public boolean isAlwaysUseForeground() {
        return alwaysUseForeground.getValue();
    }
}
