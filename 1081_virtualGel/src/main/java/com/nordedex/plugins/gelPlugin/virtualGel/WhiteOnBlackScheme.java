/*
 * Supplies a fixed colour set (white from a(), black from b(), dark grey from c()) and its display
 * name from d().
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import java.awt.Color;

public class WhiteOnBlackScheme implements c {
    @Override
    public Color a() {
        return Color.white;
    }
    @Override
    public Color b() {
        return Color.black;
    }
    @Override
    public Color c() {
        return new Color(40, 40, 40);
    }
    @Override
    public String d() {
        return "White on Black";
    }
}
