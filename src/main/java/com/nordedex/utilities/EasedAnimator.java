package com.nordedex.utilities;

public class EasedAnimator {
    public enum EaseType {
        IN, OUT, IN_AND_OUT, NONE
    }

    private EaseType easeType;
    private int start;
    private int end;
    private int maxStep;
    private int step;
    private int steepness;

    /**
     * Constructs a self contained easing animator
     *
     * @param st     starting value of the animator
     * @param en     ending value of the animator
     * @param et     ease in, ease out, or ease in and out
     * @param ste    steepness of the easing function
     * @param frames number of frames needed to animate from the starting value to the ending value
     */
    public EasedAnimator(int st, int en, EaseType et, int ste, int frames) {
        start = st;
        end = en;
        easeType = et;
        steepness = ste;
        // Both ends are frames, so frames must be at least 2 or NONE divides by zero.
        maxStep = frames - 1;
        step = 0;
    }

    public boolean hasNext() {
        return (step < maxStep);
    }

    public int next() {
        int value = Integer.MAX_VALUE;
        switch (easeType) {
            case OUT:
                // Logarithmic easing: fast start, slowing down toward end.
                value = start + (int) ((double) (end - start) * Math.log(steepness * step + 1) / Math.log(steepness * maxStep + 1));
                break;
            case IN:
                // Mirror of OUT, slow start and fast finish, still reaching end when step equals
                // maxStep.
                value = end - (int) ((double) (end - start) * Math.log(steepness * (maxStep - step) + 1) / Math.log(steepness * maxStep + 1));
                break;
            case IN_AND_OUT:
                throw new RuntimeException("In and Out easing is not implementied!");
            case NONE:
                value = start + (((end - start) * step) / maxStep);
                break;
        }
        // Once finished, next keeps returning the end value.
        if (step < maxStep) {
            step++;
        }
        return value;
    }
}
