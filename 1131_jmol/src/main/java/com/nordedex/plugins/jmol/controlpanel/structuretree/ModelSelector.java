/*
 * Chooses which model of a multi-model structure to show: either the shared ALL instance, which
 * matches every serial, or a single positive model serial.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

public class ModelSelector {

    private final int model;
    /**
     * ALL uses -1, which of() rejects, so no other instance can ever equal ALL.
     */
    public static final ModelSelector ALL = new ModelSelector(-1);

    private ModelSelector(int model) {
        this.model = model;
    }

    public static ModelSelector of(int model) {
        if(model < 1) {
            throw new IllegalArgumentException("Model should be a positive number, was "+model);
        }
        return new ModelSelector(model);
    }

    @Override
    public String toString() {
        // The identity check is enough because ALL is the only instance with model -1.
        if(this == ALL) {
            return "All";
        }
        return ""+model;
    }

    public boolean matches(int otherModel) {
        return this == ALL || this.model == otherModel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModelSelector other = (ModelSelector) o;

        if (model != other.model) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is the model number itself, which is consistent with equals comparing only
        // model.
        return model;
    }
}
