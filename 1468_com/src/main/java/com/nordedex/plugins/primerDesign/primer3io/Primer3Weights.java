/*
 * An immutable set of minimum, maximum, optimum and weight values plus a names array. Because the
 * constructor is private, an instance can only be made through WeightsBuilder: call its setters in
 * any order, then build.
 */
package com.nordedex.plugins.primerDesign.primer3io;

public class Primer3Weights {

    private final Double minimum;
    private final Double maximum;
    private final Double optimum;
    private final Double weight;
    /**
     * The array is stored and returned without copying, so a caller that changes the array from
     * getNames also changes this object.
     */
    private final String[] names;


    private Primer3Weights(Double minimum, Double maximum, Double optimum, Double weight, String[] names){
        this.minimum = minimum;
        this.maximum = maximum;
        this.optimum = optimum;
        this.weight = weight;
        this.names = names;
    }

    public Double getMinimum() {
        return minimum;
    }

    public Double getMaximum() {
        return maximum;
    }

    public Double getOptimum() {
        return optimum;
    }

    public Double getWeight() {
        return weight;
    }

    public String[] getNames() {
        return names;
    }

    public static class WeightsBuilder{
        /**
         * Any value that is never set reaches the built object as NaN, not null. Callers should
         * test with isNaN rather than comparing to null. Names is the only field left null when
         * unset.
         */
        Double minimum = Double.NaN;
        Double maximum = Double.NaN;
        Double optimum = Double.NaN;
        Double weight = Double.NaN;
        String[] names;


        public WeightsBuilder setMinimum(Double minimum){
            this.minimum = minimum;
            return this;
        }

        public WeightsBuilder setMaximum(Double maximum){
            this.maximum = maximum;
            return this;
        }

        public WeightsBuilder setOptimum(Double optimum){
            this.optimum = optimum;
            return this;
        }

        public WeightsBuilder setWeight(Double weight){
            this.weight = weight;
            return this;
        }

        public WeightsBuilder setNames(String[] names){
            this.names = names;
            return this;
        }

        public Primer3Weights build(){
            return new Primer3Weights(minimum, maximum, optimum, weight, names);
        }
    }
}
