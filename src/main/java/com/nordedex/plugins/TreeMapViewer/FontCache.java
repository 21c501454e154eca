package com.nordedex.plugins.TreeMapViewer;

import java.awt.Font;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A caching mechanism for fonts.
 * The TreeMapViewer uses a lot of fonts and they frequently need to be searched
 * for and found, so a cache makes it faster.  It also enforces a tolerance so the user
 * is prevented from using 500 font sizes during zooming.
 */
class FontCache {
    private Font baseFont;
    private volatile SortedMap<Float, Font> plainFonts = new TreeMap<Float, Font>();
    private volatile SortedMap<Float, Font> boldFonts = new TreeMap<Float, Font>();

    public FontCache(Font baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * Returns a cached font whose size lies in [size*(1-tolerance), size) if one exists, so nearby
     * zoom sizes share a font. With size 10 and tolerance 0.1, a cached 9.5 is reused for 10.
     */
    public Font getFont(float size, float tolerance, boolean bold) {
        SortedMap<Float,Font> fontCache = bold?boldFonts:plainFonts;
        Font font = fontCache.get(size);
        // A key with a null value marks a size recorded in the other style's map but not yet
        // derived in this style.
        if(fontCache.containsKey(size)) {
            if(font == null) {
                font = baseFont.deriveFont(bold?Font.BOLD:Font.PLAIN, size);
                fontCache.put(size,font);
            }
            return font;
        }
        // The copy takes a snapshot of the range so lastKey and get see the same entries.
        SortedMap<Float,Font> map = fontCache.subMap(size*(1-tolerance),size);
        map = new TreeMap<Float,Font>(map);
        if(map.size() == 0) {
            font = baseFont.deriveFont(bold?Font.BOLD:Font.PLAIN, size);
            // Also records the size in the other style's map with a null value so both styles
            // settle on the same set of sizes.
            fontCache.put(size,font);
            if(bold) {
                plainFonts.put(size,null);
            }else {
                boldFonts.put(size,null);
            }
            return font;
        }else {
            // The largest cached size below the request is the closest match.
            Float cachedSize = map.lastKey();
            font = map.get(cachedSize);
            if(font == null) {
                // The font is derived at the requested size but stored under the cached key, so
                // later lookups of that key get this size.
                font = baseFont.deriveFont(bold?Font.BOLD:Font.PLAIN, size);
                fontCache.put(cachedSize,font);
            }
        }
        return font;
    }
}
