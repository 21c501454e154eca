/*
 * Lays out form rows in a single-column MigLayout where each added FormValue or Component takes
 * one row, or several share a row when they are added between beginRow and endRow. A FormValue
 * with a label or a label position is wrapped in a sub-panel that holds the label, the control and
 * a validation indicator, and its ValidationState is kept so validateForm can check every such
 * field. Focus on a FormValue control, or this panel gaining an ancestor, installs the default
 * button on the root pane, so setDefaultButton must run before the panel is placed in a window.
 * Changes to this panel's focusable property are passed on to every FormValue control.
 */
package com.nordedex.plugins.cloud.ui.forms;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.cloud.ui.FormLayoutFactory;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * @see FormValue
 */
public class FormPanel extends GPanel {

    /**
     * One entry per labelled FormValue, in the order added; unlabelled FormValues and plain
     * Components get none.
     */
    private final List<ValidationState> validationStates = new ArrayList<>();
    private JButton defaultButton;
    /**
     * Shared by every FormValue control, so focus entering any of them makes defaultButton the
     * root pane's default again, for example after another form took over.
     */
    private final FocusListener defaultButtonFocusListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            JRootPane rootPane = FormPanel.this.getRootPane();
            if (defaultButton != null && rootPane != null) {
                rootPane.setDefaultButton(defaultButton);
            }
        }
    };
    private final AncestorListener defaultButtonAncestorListener = new AncestorListener() {
        // Root pane captured when the panel was added, so removal clears the default button from
        // the same root pane it was set on.
        private JRootPane rootPane;
        @Override
        public void ancestorAdded(AncestorEvent event) {
            if (defaultButton != null && (rootPane = defaultButton.getRootPane()) != null) {
                rootPane.setDefaultButton(defaultButton);
            }
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            // Clears the default only if it is still this form's button, leaving a default set by
            // another form alone.
            if (defaultButton != null && defaultButton == rootPane.getDefaultButton()) {
                rootPane.setDefaultButton(null);
            }
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
            // Ignored
        }
    };

    public FormPanel() {
        // wrapAfter(1) gives one cell per row, and hideMode(3) makes a hidden row take no space or
        // gaps.
        super(new MigLayout(FormLayoutFactory.layoutConstraints().wrapAfter(1).fillX().hideMode(3)));
        addAncestorListener(defaultButtonAncestorListener);
    }

    /**
     * Components buffered between beginRow and endRow; null means each add goes straight into the
     * layout.
     */
    private List<Object> row = null;
    private void addComponents(List<Object> components) {
        for(int i = 0; i < components.size(); i++) {
            Object o = components.get(i);
            // The first component of a multi-item row splits its cell into as many parts as there
            // are items, so the rest join that cell; for example, 3 items give split(3), split(1),
            // split(1). A single item gets split(1).
            int i1 = components.size() > 1 && i == 0 ? components.size() : 1;
            CC cc = new CC().split(i1);
            Component component;
            if (o instanceof FormValue) {
                //noinspection unchecked
                FormValue<?> formValue = (FormValue) o;

                formValue.getComponent().addFocusListener(defaultButtonFocusListener);
                // One such listener is registered on this panel for each FormValue added.
                addPropertyChangeListener("focusable", makeComponentFocusableListener(formValue.getComponent()));

                // A FormValue with no label and no label position is added bare, so it has no
                // indicator and validateForm never checks it.
                if (formValue.getLabelPosition() == LabelPosition.NONE && formValue.getLabel() == null) {
                    if (formValue.isCentered()) {
                        cc.alignX("center");
                    } else {
                        cc.growX();
                    }
                    component = formValue.getComponent();
                } else {
                    ValidationState validationState = new ValidationState(formValue, formValue.getLabelPosition());
                    validationStates.add(validationState);
                    final GPanel panel = new GPanel(new MigLayout(new LC().insets("0").fillX().hideMode(3)));
                    final JComponent control = formValue.getComponent();
                    String labelText = formValue.getLabel();
                    if (labelText != null) {
                        GLabel label = new GLabel(labelText);
                        label.setLabelFor(control);
                        panel.add(label);
                    }

                    CC controlConstraints = new CC().newline("4").minWidth("50");
                    if (formValue.isCentered()) {
                        controlConstraints.alignX("center");
                    }
                    else {
                        controlConstraints.growX();
                    }
                    panel.add(control, controlConstraints);
                    panel.add(validationState.getIndicator(), new CC().newline("4"));
                    // Hiding or showing the control hides or shows the whole wrapper, so its label
                    // and indicator go with it and, with hideMode(3), the row collapses.
                    control.addComponentListener(new ComponentAdapter() {
                        private void updateVisibility() {
                            panel.setVisible(control.isVisible());
                        }
                        @Override
                        public void componentShown(ComponentEvent e) {
                            updateVisibility();
                        }

                        @Override
                        public void componentHidden(ComponentEvent e) {
                            updateVisibility();
                        }
                    });

                    component = panel;
                    cc.growX().alignY("top");
                }
            }
            else if (o instanceof Component) {
                component = (Component)o;
                cc.growX();
            }
            else {
                throw new IllegalArgumentException("Unsupported type for " + o + ". Must be a FormValue or Component");
            }
            // Calls the two-argument Container.add, so it does not loop back into this class's
            // add(Component).
            add(component, cc);
        }
    }

    /**
     * While a row is open the value waits in row until endRow; otherwise it is laid out at once as
     * a one-item row.
     */
    public void add(FormValue<?> formValue) {
        if (row != null) {
            row.add(formValue);
        } else {
            addComponents(List.of(formValue));
        }
    }

    @Override
    public Component add(Component component) {
        if (row != null) {
            row.add(component);
        }
        else {
            addComponents(List.of(component));
        }
        return component;
    }

    /**
     * Starts a new buffer; anything buffered but not yet ended is dropped.
     */
    public void beginRow() {
        row = new ArrayList<>();
    }

    /**
     * Must follow beginRow; lays out the buffered items as one row and returns to immediate
     * adding.
     */
    public void endRow() {
        addComponents(row);
        row = null;
    }

    public void setDefaultButton(JButton button) {
        assert getRootPane() == null : "You must set the default button before adding the form to a panel";
        this.defaultButton = button;
    }

    public boolean validateForm() {
        boolean valid = true;
        for (ValidationState validationState : validationStates) {
            // &= does not short-circuit, so every ValidationState is asked even after one returns
            // false.
            valid &= validationState.isValid();
        }
        return valid;
    }

    /**
     * Makes the child component unfocusable while this panel is made unfocusable, and restores the child's
     * previous focusability when this panel's focusability changes again.
     */
    private PropertyChangeListener makeComponentFocusableListener(final JComponent childComponent) {
        return new PropertyChangeListener() {
            boolean wasFocusable;
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Boolean oldValue = (Boolean)evt.getOldValue();
                Boolean newValue = (Boolean)evt.getNewValue();
                // wasFocusable holds the child's state saved at the last true-to-false change of
                // this panel, and any other change restores it.
                if (oldValue && !newValue) {
                    wasFocusable = childComponent.isFocusable();
                    childComponent.setFocusable(false);
                }
                else {
                    childComponent.setFocusable(wasFocusable);
                }
            }
        };
    }
}
