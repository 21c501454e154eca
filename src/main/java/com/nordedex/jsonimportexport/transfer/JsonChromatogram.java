/*
 * Holds five int arrays of a chromatogram as plain properties with no checks. The getters return
 * the arrays themselves, and the setters keep the arrays passed in rather than copies.
 */
package com.nordedex.jsonimportexport.transfer;

/** Chromatogram trace values per channel (A, C, G, T) and the trace position of each base call. */
public class JsonChromatogram {
    /**
     * All arrays start null, and nothing here requires the four channels or the base-call
     * positions to have matching lengths.
     */
    private int[] a;
    private int[] c;
    private int[] g;
    private int[] t;
    private int[] baseCallPositions;

    public int[] getA() {
        return a;
    }

    public void setA(int[] a) {
        this.a = a;
    }

    public int[] getC() {
        return c;
    }

    public void setC(int[] c) {
        this.c = c;
    }

    public int[] getG() {
        return g;
    }

    public void setG(int[] g) {
        this.g = g;
    }

    public int[] getT() {
        return t;
    }

    public void setT(int[] t) {
        this.t = t;
    }

    public int[] getBaseCallPositions() {
        return baseCallPositions;
    }

    public void setBaseCallPositions(int[] baseCallPositions) {
        this.baseCallPositions = baseCallPositions;
    }
}
