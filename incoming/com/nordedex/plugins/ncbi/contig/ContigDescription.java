package com.nordedex.plugins.ncbi.contig;

/**
 * How a contig record is made up.
 */
public abstract class ContigDescription {

    /** @return whether the record is made of exactly one component */
    public abstract boolean isSingleComponent();

    /**
     * A contig made of one component.
     */
    public static class SingleComponent extends ContigDescription {
        private final ContigComponent component;

        public SingleComponent(ContigComponent component) {
            this.component = component;
        }

        public ContigComponent getComponent() {
            return component;
        }

        @Override
        public boolean isSingleComponent() {
            return true;
        }
    }
}
