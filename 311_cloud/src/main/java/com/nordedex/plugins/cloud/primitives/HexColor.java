/*
 * Pairs an AWT Color with its #RRGGBBAA text form, building either one from the other. Null input,
 * or a string that does not match the pattern, gives an instance whose color and hex are both
 * null. Equality and hashing use the color only.
 */
package com.nordedex.plugins.cloud.primitives;

import java.awt.Color;
import java.util.Objects;
import java.util.regex.Pattern;

public final class HexColor {

    private final Color color;
    private final String hex;

    /**
     * Exactly eight uppercase hex digits after #; lowercase or six-digit forms such as #ff0000 do
     * not match.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("^#([0-9A-F]{8})$");

    public HexColor(Color color) {
        this.color = color;
        this.hex = color == null ? null : toHex(color);
    }

    /**
     * Example: "#FF000080" parses to red 255, green 0, blue 0, alpha 128.
     */
    public HexColor(String hex) {
        if (hex == null || isNotHex(hex)) {
            this.color = null;
            this.hex = null;
        } else {
            this.hex = hex;
            this.color = parseHex(hex);
        }
    }

    private static boolean isNotHex(String hex) {
        return !HEX_PATTERN.matcher(hex).matches();
    }

    private static String toHex(Color color) {
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        int alpha = color.getAlpha();
        // %02X writes two uppercase digits per channel, so the output always matches HEX_PATTERN
        // and round-trips through the String constructor.
        return String.format("#%02X%02X%02X%02X", red, green, blue, alpha);
    }

    private static Color parseHex(String hex) {
        int red = Integer.parseInt(hex.substring(1, 3), 16);
        int green = Integer.parseInt(hex.substring(3, 5), 16);
        int blue = Integer.parseInt(hex.substring(5, 7), 16);
        int alpha = Integer.parseInt(hex.substring(7), 16);
        return new Color(red, green, blue, alpha);
    }

    public Color getColor() {
        return this.color;
    }

    public String getHex() {
        return this.hex;
    }

    @Override
    public String toString() {
        return color == null ? "null" : color.toString();
    }

    @Override
    public int hashCode() {
        // All null-color instances are equal to one another and share the hash Integer.MIN_VALUE.
        return color == null ? Integer.MIN_VALUE : color.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        return this == that
            || that instanceof HexColor
            && Objects.equals(this.color, ((HexColor)that).color);
    }

}
