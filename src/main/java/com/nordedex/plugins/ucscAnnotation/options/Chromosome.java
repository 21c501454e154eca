/*
 * Represents one chromosome as an option value whose length is learned from region lines. Each
 * added region's end can raise the length, which starts at -1 for unknown. Region parses the
 * start, end and optional label columns. compareTo orders names such as chr1, chr2 and chr10 by
 * their trailing numbers and puts names without trailing digits after those with them. It puts
 * chrM and MT last.
 */
package com.nordedex.plugins.ucscAnnotation.options;

import com.nordedex.geneious.publicapi.plugin.Options;

public class Chromosome extends Options.OptionValue implements Comparable {

    /**
     * -1 until a region is added; ChromosomeOptions treats -1 as an unknown length.
     */
    private int length = -1;

    public Chromosome(String name, String label) {
        super(name, label);
    }

    public void addRegion(String[] fields) {
        Region region = new Region(fields);
        // The length is the largest end seen, so regions may arrive in any order; e.g. ends 5000,
        // 12000 and 9000 give 12000.
        length = Math.max(length, region.getEnd());
    }

    /**
     * Same as {@link #addRegion(String[])}: the fields are one line of a UCSC cytoBand table.
     */
    public void addCytoBand(String[] fields) {
        addRegion(fields);
    }

    public boolean isNone() {
        return "None".equals(getName());
    }

    public int compareTo(Object o) {
        try {
            Chromosome o1 = (Chromosome)o;
            // chrM and MT sort after everything else; if both names are among them, this still
            // returns 1.
            if (getName().equals("chrM") || getName().equals("MT")) return 1;
            if (o1.getName().equals("chrM") || o1.getName().equals("MT")) return -1;

            int num1Prefix = digitSuffixStart(getName());
            int num2Prefix = digitSuffixStart(o1.getName());
            // Different digit start positions decide the order at once: a name without trailing
            // digits sorts after, otherwise the shorter prefix sorts first, e.g. 2 (0) before
            // chr10 (3).
            if(num1Prefix != num2Prefix) {
                if(num1Prefix == -1) {
                    return 1;
                }
                if(num2Prefix == -1) {
                    return -1;
                }
                return num1Prefix-num2Prefix;
            }

            String name1Prefix = num1Prefix==-1 ? getName() : getName().substring(0, num1Prefix);
            String name2Prefix = num2Prefix==-1 ? o1.getName() : o1.getName().substring(0, num2Prefix);
            int prefixCompare = name1Prefix.compareTo(name2Prefix);
            if (prefixCompare != 0) return prefixCompare;

            // Same prefix, so the numbers decide, and chr2 (2) comes before chr10 (10) although
            // chr10 sorts first as text. Two equal names with no digits reach substring(-1), which
            // throws and gives 0 through the catch.
            return Integer.parseInt(getName().substring(num1Prefix)) - Integer.parseInt(o1.getName().substring(num2Prefix));
        }
        catch (Exception e) {
            // Any parse, cast or index error, such as an empty name, makes the two compare equal.
            return 0;
        }
    }

    /*
    * Returns the index at which the digits at the end of the string begin.
    * Returns -1 if there are no digits at the end.
    * */
    int digitSuffixStart(String name) {
        int lastIndex = name.length()-1;
        if(!Character.isDigit(name.charAt(lastIndex))) {
            return -1;
        }
        // Stops before index 0, so an all-digit name like 12 returns 0; e.g. chr10 returns 3.
        for (int i = lastIndex-1; i > 0; i--) {
            if(!Character.isDigit(name.charAt(i))) {
                return i+1;
            }
        }
        return 0;
    }

    public int getLength() {
        return length;
    }

    public static class Region {
        private String label;
        private int start;
        private int end;

        public Region(String[] fields) {
            // Columns 1 and 2 must be integers, and column 0 is not read; fewer than three columns
            // or non-numeric text throws.
            this.start = Integer.parseInt(fields[1].trim());
            this.end = Integer.parseInt(fields[2].trim());
            if(fields.length > 3) {
                this.label = fields[3];
            }
        }

        public String getLabel() {
            return label;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }
    }
}
