/*
 * Holds one base call (residue, trace site position and quality) so a list of them can be sorted
 * by position while each residue keeps its quality. compareTo orders only by sitePosition, and
 * equal positions compare as 0, so Collections.sort, being stable, keeps tied entries in their
 * input order.
 */
package com.nordedex.plugins.abi;

public class ChromatographPlugin$ResidueInfo implements Comparable{
    final private char residue;
    final private int sitePosition;
    final private int quality;
    public final ChromatographPlugin plugin;

    public ChromatographPlugin$ResidueInfo(ChromatographPlugin plugin, char residue, int sitePosition, int quality) {
        this.plugin = plugin;
        this.residue = residue;
        this.sitePosition = sitePosition;
        this.quality = quality;
    }

    public int comparePosition(ChromatographPlugin$ResidueInfo other){
        if(sitePosition < other.sitePosition){
            return -1;
        }else if(sitePosition > other.sitePosition){
            return 1;
        }
        return 0;
    }

    public int compareTo(Object compareTo) {
        return comparePosition((ChromatographPlugin$ResidueInfo) compareTo);
    }

    /**
     * Static accessors take the instance as an argument instead of being instance methods.
     */
    public static char getResidue(ChromatographPlugin$ResidueInfo self) {
        return self.residue;
    }

    public static int getSitePosition(ChromatographPlugin$ResidueInfo self) {
        return self.sitePosition;
    }

    public static int getQuality(ChromatographPlugin$ResidueInfo self) {
        return self.quality;
    }
}
