/*
 * Base for every sequence color scheme. Per-character colors come from the abstract
 * foregroundColor and backgroundColor; per-position hooks foregroundAt and backgroundAt, legend
 * arrays and the short name have defaults that subclasses override as needed. The public color
 * fields give subclasses a shared palette.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;

///
/// This is the basic color scheme class.  In order to display colors on
/// a sequence, these methods should be implemented.
///
public abstract class ColorScheme {


    /**
     * Returns true only in schemes whose colors depend on read quality rather than on the
     * character alone.
     */
    public boolean isQualityBased() {
        return false;
    }

    /**
     * The default of null leaves the color to the per-character methods.
     */
    public Color foregroundAt(int traceIndex, int sequenceIndex, char c) {
        return null;
    }

    public Color backgroundAt(int traceIndex, int sequenceIndex, char c) {
        return null;
    }

    public abstract Color foregroundColor(char base);
    public abstract Color backgroundColor(char base);

    public Color[] legendColors() {
        // Empty by default, so a scheme shows no legend entries unless it overrides this.
        return new Color[0];
    }

    public Color[] legendTextColors() {
        return new Color[0];
    }

    public abstract String getSchemeName();

    @Override
    public String toString() {
        // Lets a scheme object display as its name wherever it is turned into a string.
        return getSchemeName();
    }

    public String getShortName() {
        return null;
    }

    /**
     * Each instance builds its own copies of these colors, and they are public and mutable.
     * darker() scales each component by 0.7, so darkYellow is (251,231,2) darkened to (175,161,1).
     */
    public Color darkGreen = Color.GREEN.darker();
    public Color darkRed = Color.RED.darker();
    public Color darkBlue = Color.BLUE.darker();
    public Color darkYellow = new Color(251, 231, 2).darker();
    public Color black = Color.BLACK;
    public Color green = Color.GREEN;
    public Color lightRed = new Color(255, 120, 120);
    public Color lightBlue = new Color(120, 120, 255);
    public Color yellow = new Color(251, 231, 2);
    public Color gray = new Color(150, 150, 150);
    public Color oliveDrab = new Color(107, 142, 35);
    public Color brown = new Color(139, 69, 19);
    public Color purple = new Color(160, 32, 240);
    public Color cadetBlue = new Color(95, 158, 160);
    public Color seaGreen = new Color(46, 139, 87);
    public Color maroon = new Color(176, 48, 96);
    public Color violetRed = new Color(199, 21, 133);
    public Color salmon = new Color(250, 128, 114);
    public Color sandyBrown = new Color(244, 164, 96);
    public Color steelBlue = new Color(70, 130, 180);
    public Color goldenrod = new Color(184, 134, 11);
    public Color deepGreen = new Color(0, 100, 0);
    public Color greenYellow = new Color(173, 255, 47);
    public Color khaki = new Color(240, 230, 140);
    public Color skyBlue = new Color(135, 206, 250);

}
