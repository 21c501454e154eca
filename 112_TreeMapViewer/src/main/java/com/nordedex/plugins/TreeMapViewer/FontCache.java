package com.nordedex.plugins.TreeMapViewer;

import java.awt.Font;
import java.util.SortedMap;
import java.util.TreeMap;

//A little class to reuse fonts and speed things up
class FontCache {
    private Font baseFont;
    private SortedMap<Float,Font> plainFonts=new TreeMap<Float,Font>();
    private SortedMap<Float,Font> boldFonts=new TreeMap<Float,Font>();

    public FontCache(Font baseFont) {
        this.baseFont=baseFont;
    }

    /**
     * @return a cached font whose size key is at least (1-tolerance)*size and no more than size.
     *
     * <br>If no such font exists, a new font of the given size is derived from baseFont and cached.
     */
    public synchronized Font getFont(float size, float tolerance, boolean bold) {
        // Plain and bold fonts share size keys. A null value marks a size already used by the
        // other style, to be derived on first request.
        SortedMap<Float,Font> map= bold ? boldFonts: plainFonts;
  Font result=map.get(size);
        if (map.containsKey(size)) {
            if (result==null) {
                result=baseFont.deriveFont(bold ? Font.BOLD:Font.PLAIN,size);
                map.put(size,result);
            }
        }
        else {
            //we're looking for the largest key < size that is a reasonable size for this
            SortedMap<Float,Font> possibilites=map.subMap((1.0f-tolerance)*size,size);
            if (possibilites.isEmpty()) {
                result=baseFont.deriveFont(bold ? Font.BOLD:Font.PLAIN,size);
                map.put(size,result);
                if (bold) plainFonts.put(size,null);
                else boldFonts.put(size,null);

            }
            else {
                Float key=possibilites.lastKey();
                result=possibilites.get(key);

                if (result==null) {
                    // The font is derived at the requested size but stored under the matched
                    // smaller key.
                    result=baseFont.deriveFont(bold ? Font.BOLD:Font.PLAIN,size);
                    map.put(key,result);
                }
            }
        }



    return result;
    }
}
