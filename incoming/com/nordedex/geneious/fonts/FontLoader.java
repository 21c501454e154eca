package com.nordedex.geneious.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads the TrueType fonts bundled with the program, from the class path folder {@code /fonts/}, and keeps
 * a record of how each load went for error reports.
 */
public final class FontLoader {
    private static final Map<String, Font> loaded = new LinkedHashMap<String, Font>();
    private static final Map<String, String> status = new LinkedHashMap<String, String>();

    private FontLoader() {
    }

    /**
     * @param fileName the font file, e.g. "OpenSans-Regular.ttf"
     * @return the font at size 1; if the file is missing or unreadable, the plain SansSerif font instead
     */
    public static synchronized Font loadFont(String fileName) {
        Font font = loaded.get(fileName);
        if (font != null) {
            return font;
        }
        InputStream in = FontLoader.class.getResourceAsStream("/fonts/" + fileName);
        if (in == null) {
            status.put(fileName, "not found");
            font = new Font("SansSerif", Font.PLAIN, 1);
        } else {
            try {
                font = Font.createFont(Font.TRUETYPE_FONT, in);
                status.put(fileName, "loaded as " + font.getFontName());
            } catch (FontFormatException e) {
                status.put(fileName, "unreadable: " + e.getMessage());
                font = new Font("SansSerif", Font.PLAIN, 1);
            } catch (IOException e) {
                status.put(fileName, "unreadable: " + e.getMessage());
                font = new Font("SansSerif", Font.PLAIN, 1);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        loaded.put(fileName, font);
        return font;
    }

    /**
     * @return how the loading of each font file went, e.g. "OpenSans-Regular.ttf: not found"
     */
    public static synchronized String getLoadStatus() {
        StringBuilder description = new StringBuilder();
        for (Map.Entry<String, String> entry : status.entrySet()) {
            if (description.length() > 0) {
                description.append("; ");
            }
            description.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return description.toString();
    }

    /**
     * @return the fonts loaded so far, each with its family and name
     */
    public static synchronized String getFontInfo() {
        StringBuilder description = new StringBuilder("fonts=[");
        boolean first = true;
        for (Map.Entry<String, Font> entry : loaded.entrySet()) {
            if (!first) {
                description.append(", ");
            }
            first = false;
            description.append(entry.getKey()).append('=').append(entry.getValue().getFamily()).append('/').append(entry.getValue().getFontName());
        }
        return description.append(']').toString();
    }
}
