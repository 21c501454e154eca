/*
 * Lays out form values and plain components in a one-column MigLayout, and can group several of
 * them into one row between beginRow and endRow. A form value that has a label or a validator is
 * wrapped in a sub-panel holding the label, the control and a hidden error label. The
 * ValidationState for each such wrapper is kept so that validateForm can check them all. A default
 * button, if set before the panel is placed in a window, is installed on the root pane when the
 * panel joins a hierarchy and whenever a form control gains focus.
 */
package com.nordedex.plugins.cloud.ui.forms;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.cloud.ui.LayoutConfig;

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

public class FormPanel extends GPanel {
    private final List<ValidationState> validationStates = new ArrayList<>();
    private JButton defaultButton;
    /**
     * Shared by every form control: focusing any control reinstates this form's default button, so
     * Enter triggers it even if another default was set in the meantime.
     */
    private final FocusListener defaultButtonFocusListener = new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent e) {
            JRootPane rootPane = getRootPane();
            if (defaultButton != null && rootPane != null) {
                rootPane.setDefaultButton(defaultButton);
            }
        }
    };

    private final AncestorListener defaultButtonAncestorListener = new AncestorListener() {

        // Remembers the root pane found when the panel is added, so the same pane can be cleared
        // on removal.
        private JRootPane rootPane;

        @Override
        public void ancestorAdded(AncestorEvent event) {
            if (defaultButton != null) {
                rootPane = defaultButton.getRootPane();
                if (rootPane != null) {
                    rootPane.setDefaultButton(defaultButton);
                }
            }
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            // Clears the default only if it is still this form's button, leaving a default set by
            // other code in place.
            if (defaultButton != null && defaultButton == rootPane.getDefaultButton()) {
                rootPane.setDefaultButton(null);
            }
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
        }
    };

    public FormPanel() {
        // wrapAfter(1) puts each added cell on its own row, and hideMode(3) makes invisible
        // components take no space.
        super(new MigLayout(LayoutConfig.createLayoutConfig().wrapAfter(1).fillX().hideMode(3)));
        addAncestorListener(defaultButtonAncestorListener);
    }

    private void addComponents(List<Object> components) {
        for (int i = 0; i < components.size(); i++) {
            Object item = components.get(i);
            Component componentToAdd;
            // In a multi-item row the first item splits its cell into as many parts as there are
            // items, so the others share that cell. With three items the first gets split(3) and
            // the rest split(1). A lone item gets split(1).
            int span = components.size() > 1 && i == 0 ? components.size() : 1;
            CC constraints = new CC().split(span);
            if (item instanceof FormValue) {
                FormValue formValue = (FormValue) item;

                // Every form control reinstates the default button on focus, and its focusability
                // follows this panel's through the focusable property listener.
                formValue.getComponent().addFocusListener(defaultButtonFocusListener);
                addPropertyChangeListener("focusable", makeComponentFocusableListener(formValue.getComponent()));

                // Values with no validation and no label need no error line, so the control goes
                // straight into the layout, centred when required and stretched otherwise.
                if (formValue.getValidator() == Validators.NONE && formValue.getLabel() == null) {
                    if (formValue.isRequired()) {
                        constraints.alignX("center");
                    } else {
                        constraints.growX();
                    }
                    componentToAdd = formValue.getComponent();
                } else {
                    // Registered so that validateForm can check this value later.
                    final ValidationState state = new ValidationState(formValue, formValue.getValidator());
                    validationStates.add(state);

                    final GPanel wrapper = new GPanel(new MigLayout(new LC().insets("0").fillX().hideMode(3)));
                    JComponent control = formValue.getComponent();
                    String text = formValue.getLabel();
                    if (text != null) {
                        GLabel label = new GLabel(text);
                        label.setLabelFor(control);
                        wrapper.add(label);
                    }
                    // newline puts the control on the line below the label, with a gap of 4.
                    CC cc = new CC().newline("4").minWidth("50");
                    if (formValue.isRequired()) {
                        cc.alignX("center");
                    } else {
                        cc.growX();
                    }

                    wrapper.add(control, cc);
                    // The error label stays hidden, and under hideMode 3 takes no space, until its
                    // ValidationState reports an error.
                    wrapper.add(state.getErrorLabel(), new CC().newline("4"));
                    // Keeps the wrapper's visibility in step with the control's, so hiding a
                    // control also hides its label and error line.
                    control.addComponentListener(new ComponentAdapter() {
                        private void updateVisibility() {
                            wrapper.setVisible(control.isVisible());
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
                    componentToAdd = wrapper;
                    constraints.growX().alignY("top");
                }
            } else if (item instanceof Component) {
                componentToAdd = (Component) item;
                constraints.growX();
            } else {
                throw new IllegalArgumentException("Unsupported type for " + item + ". Must be a FormValue or Component");
            }
            add(componentToAdd, constraints);
        }
    }

    /**
     * Non-null only between beginRow and endRow; while it is set, the add methods collect items
     * instead of placing them.
     */
    private List<Object> row = null;

    /**
     * Places the value at once as a single-item row unless a row is being collected.
     */
    public void add(FormValue<?> component) {
        if (row != null) {
            row.add(component);
        } else {
            addComponents(List.of(component));
        }
    }

    /**
     * Overrides Container.add so that plain components also follow row collection. addComponents
     * calls the inherited two-argument add, not this method.
     */
    @Override
    public Component add(Component component) {
        if (row != null) {
            row.add(component);
        } else {
            addComponents(List.of(component));
        }
        return component;
    }

    public void beginRow() {
        row = new ArrayList<>();
    }
    /**
     * Must follow beginRow. The collected items are laid out together and collection stops.
     */
    public void endRow() {
        addComponents(row);
        row = null;
    }

    public void setDefaultButton(JButton defaultButton) {
        // The ancestor listener installs the button only when the panel is added, so a button set
        // later is installed only when a form control gains focus.
        assert getRootPane() == null : "You must set the default button before adding the form to a panel";
        this.defaultButton = defaultButton;
    }

    /**
     * Runs every state's update even after one fails, because &= does not short-circuit, so all
     * errors show at once.
     */
    public boolean validateForm() {
        boolean valid = true;

        for (final ValidationState state : validationStates) {
            valid &= state.update();
        }

        return valid;
    }

    /**
     * Links a child's focusability to this panel's: when the panel becomes unfocusable, the
     * child's setting is saved and the child is made unfocusable. Any other change restores the
     * saved setting.
     */
    private PropertyChangeListener makeComponentFocusableListener(final JComponent childComponent) {
        return new PropertyChangeListener() {
            boolean savedFocusable;
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                Boolean oldValue = (Boolean)evt.getOldValue();
                Boolean newValue = (Boolean)evt.getNewValue();
                if(oldValue && !newValue) {
                    savedFocusable = childComponent.isFocusable();
                    childComponent.setFocusable(false);
                } else {
                    childComponent.setFocusable(savedFocusable);
                }

            }
        };
    }
}
