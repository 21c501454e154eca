/*
 * Base for a form field: subclasses supply the Swing control, its label and typed access to the
 * value. This class holds the validator, the required flag and a listener manager that subclasses
 * fire when the control changes. FormPanel reads these to decide layout and validation.
 */
package com.nordedex.plugins.cloud.ui.forms;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public abstract class FormValue<V> {

    private Validators.Validator validator;
    protected final SimpleListenerManager listeners = new SimpleListenerManager();
    private boolean required = false;

    public FormValue(Validators.Validator validator) {
        this.validator = validator;
    }

    public void setEnabled(boolean enabled) {
        getComponent().setEnabled(enabled);
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isRequired() {
        return required;
    }

    public abstract String getLabel();
    public abstract JComponent getComponent();
    public abstract V getValue();

    public abstract void setValue(V value);

    public void setValidator(Validators.Validator other) {
        // Combines rather than replaces: the existing validator runs first, and its error wins.
        this.validator = this.validator.and(other);
    }

    public Validators.Validator getValidator() {
        return validator;
    }

    public String getValueAsString() {
        return getValue().toString();
    }

    public void addListener(boolean fireImmediatelyToInitialise, SimpleListener listener) {
        listeners.add(listener);
        // Lets a caller sync dependent state with the current value right away instead of waiting
        // for the first change.
        if (fireImmediatelyToInitialise) {
            listener.objectChanged();
        }
    }

    public interface DescriptionProvider {
        String getDescription();
    }
 }
