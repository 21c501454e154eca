/*
 * Represents one DNA size ladder as a selectable option value holding its band sizes in base
 * pairs, and builds the ladder list from text. LadderParser turns ladder text into Ladder objects
 * plus an HTML-marked error message; the text comes from a file, or from a fallback string when
 * the file is unreadable. loadLadders combines the bundled system file, falling back to
 * DEFAULT_LADDERS, with the user's data-directory file. Each Ladder maps a fragment size to a lane
 * coordinate on a log scale and formats sizes in bp or kbp for labels.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.DataDirectory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains DNA ladder information for marker lane and related helper methods.
 */
public class Ladder extends Options.OptionValue {
    /*
    Default list of ladders, used if the system ladder file cannot be read, fails to parse or defines no ladders.

    When adding a new ladder here make sure that the positions are sorted ascending.

    Each line has the format name : [bp | kbp] : [comma delimited sorted list of positions]
    Position numbers should be whole numbers
    bp or kbp is case insensitive
    Lines starting with '#' are comments
     */
    static final String DEFAULT_LADDERS =
            "# Default values to use if load from resource file fails\n" +
            "\n" +
            "10bp DNA Ladder        : BP : 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 125, 150, 175, 200, 250, 330\n" +
            "Quick-Load PCR (NEB)   : BP : 50,150,300,500,766\n" +
            "50 bp (NEB)            : BP : 50,100,150,200,250,300,350,400,450,500,550,600,650,700,766,916,1350\n" +
            "100 bp (NEB)           : BP : 100,200,300,400,500,600,700,800,900,1000,1200,1517\n" +
            "Low DNA Mass           : BP : 100, 200, 400, 800, 1200, 2000\n" +
            "250bp DNA Ladder       : BP : 250, 500, 750, 1000, 1250, 1500, 1750, 2000, 2250, 2500, 3000, 3500\n" +
            "λ DNA-BstEII Digest    : BP : 117, 224, 702, 1264, 1371, 1929, 2323, 3675, 4324, 4822, 5686, 6369, 7242, 8454\n" +
            "Fast DNA Ladder (NEB)  : KBP : 50,150,300,500,766,1000,1500,2000,3000,5000,10000\n" +
            "2-Log (NEB)            : KBP : 100,200,300,400,500,600,700,800,900,1000,1200,1500,2000,3000,4000,5000,6000,8000,10000\n" +
            "FastRuler High Range   : KBP : 500, 1000, 2000, 4000, 10000\n" +
            "1 kb (NEB)             : KBP : 500,1000,1500,2000,3000,4000,5000,6000,8000,10000\n" +
            "1 Kb Plus              : KBP : 100, 200, 300, 400, 500, 650, 850, 1000, 1650, 2000, 3000, 4000, 5000, 6000, 8000, 12000\n" +
            "Supercoiled DNA Ladder : KBP : 2067, 2972, 3990, 5012, 6080, 7095, 8066, 10302, 12138, 14174, 16200\n" +
            "1 kb Extend (NEB)      : KBP : 500,1000,1500,2000,3000,4000,5000,6000,8000,10000,15000,20000,48500\n" +
            "Low Range PFG          : KBP : 130, 560, 2030, 2320, 4360, 6550, 9420, 23100, 48500, 97000, 145500, 194000\n" +
            "Lambda PFG             : KBP : 48500, 97000, 145500, 194000, 242500, 291000, 339500, 388000, 436500, 485000, 533500, 582000, 630500, 679000, 727500, 776000, 824500, 873000, 921500, 970000, 1018500";

    /**
     * The same file name is used for the bundled system resource and for the user's copy in the
     * data directory.
     */
    private static final String RESOURCE_FILE_NAME = "gel-ladders.txt";
    
    /**
     * Band sizes in whole base pairs, strictly ascending and non-empty when built by LadderParser;
     * the kbp flag changes only how they are shown, never these values.
     */
    private int[] markerPositions;
    private boolean displayInKbp;

    /**
     * Returns a fresh double copy, so callers cannot alter the stored positions.
     */
    public double[] getPositions() {
        double[] result = new double[markerPositions.length];
        for (int i = 0; i < markerPositions.length; i++) {
            result[i] = markerPositions[i];
        }
        return result;
    }

    /**
     * Ladders are only created by LadderParser, which guarantees at least one position, since
     * getRangeLabel reads the first and last entries.
     */
    private Ladder(String lane, boolean bpToKbp, int[] markerPositions) {
        super(lane, lane, getRangeLabel(markerPositions, bpToKbp));
        this.displayInKbp = bpToKbp;
        // Cloned so later changes to the parser's array cannot change this ladder.
        this.markerPositions = markerPositions.clone();
    }

    // Loads the system ladders, then lets the ladders from the user file replace or extend them.
    // The order of the result is the order they'll appear in the pull down.
    static List<Ladder> loadLadders() {
        // If the resource file cannot be read, DEFAULT_LADDERS is parsed instead; an IOException
        // leaves the parser with no ladders and an error.
        LadderParser systemLadderParser = new LadderParser(
                getSystemLadderFile(), DEFAULT_LADDERS);
        // Under tests a read failure is raised as an exception instead of being shown in a dialog.
        if(systemLadderParser.getException() != null && TestGeneious.isRunningTest()) {
            throw new IllegalStateException(systemLadderParser.getException());
        }
        // Any parse error discards the whole system file, including its valid lines, in favour of
        // the built-in defaults.
        if(systemLadderParser.getError() != null) {
            Dialogs.showMessageDialog("Could not load the system ladder file. Reason: " + systemLadderParser.getError());
            systemLadderParser = new LadderParser(DEFAULT_LADDERS);
        } else if(systemLadderParser.getLadders().isEmpty()) {
            systemLadderParser = new LadderParser(DEFAULT_LADDERS);
        }
        // A missing user file falls back to empty text, which yields no ladders and no error.
        LadderParser userLadderParser = new LadderParser(
                getUserLadderFile(), "");
        // Unlike the system file, a user file with errors still contributes the ladders from its
        // valid lines.
        if(userLadderParser.getError() != null) {
            Dialogs.showMessageDialog("Could not load the user ladder file. Reason: " + userLadderParser.getError());
        }
        // LinkedHashSet keeps first-seen order while dropping duplicates.
        Set<Ladder> ladders = new LinkedHashSet<Ladder>(systemLadderParser.getLadders());
        List<Ladder> fromUser = userLadderParser.getLadders();
        if(!fromUser.isEmpty()) { // an empty user file keeps the system ladders
            // Equality comes from Options.OptionValue, since Ladder declares no equals. A system
            // ladder equal to a user ladder is removed and the user's version is appended, so
            // replaced ladders move to the end of the list.
            ladders.removeAll(fromUser);
            ladders.addAll(fromUser);
        }
        return new ArrayList<Ladder>(ladders);
    }

    static File getSystemLadderFile() {
        return FileUtilities.getResourceForClass(Ladder.class, RESOURCE_FILE_NAME);
    }

    /**
     * Returns the system file's text, or DEFAULT_LADDERS when the file is unreadable; after an
     * IOException the parser's text is null, which LaddersEditPanel replaces with its own header.
     */
    static String getDefaultLadderText() {
        LadderParser parser = new LadderParser(getSystemLadderFile(), DEFAULT_LADDERS);
        return parser.getText();
    }

    static File getUserLadderFile() {
        return DataDirectory.getFileInUserDataDirectory(RESOURCE_FILE_NAME);
    }

    /**
     * Returns empty text when no user file exists, and null after a read error.
     */
    static String getUserLadderText() {
        LadderParser parser = new LadderParser(getUserLadderFile(), "");
        return parser.getText();
    }

    /**
     * Unlike loadLadders, any bad line makes this throw and discards the ladders from valid lines;
     * the reader is closed in every case.
     */
    static List<Ladder> parseLadders(Reader reader) throws DocumentOperationException {
        BufferedReader bufferedReader = new BufferedReader(reader);

        try {
            String text = StringUtilities.getTextFromReader(bufferedReader, true);
            LadderParser ladderParser = new LadderParser(text);
            String error = ladderParser.getError();
            if(error != null)   {
                throw new DocumentOperationException(error);
            }
            return ladderParser.getLadders();
        }
        catch (IOException ioe) {
            throw new DocumentOperationException(ioe);
        }
        finally {
            GeneralUtilities.attemptClose(bufferedReader);
        }
    }

    /**
     * Whether the ladder positions are displayed in Kbp rather than bp
     *
     * @return true if the ladder was specified as KBP
     */
    public boolean isDisplayInKbp() {
        return displayInKbp;
    }

    /**
     * Maps a size in bp to a coordinate between start and stop on a log scale, with the smallest
     * marker at stop and the largest at start. With a = ln(first)/ln(last), the result is stop -
     * (stop - start)(ln(size)/ln(last) - a)/(1 - a). For positions 100..10000, start 0 and stop
     * 100: a = 0.5, and size 1000 gives 100 - 100 × (0.75 - 0.5)/0.5 = 50.
     */
    public double getCoordinateForSize(double size, int start, int stop) {
        double[] positions = getPositions();
        double logscale = (stop - start) * Math.log(positions[0]) / Math.log(positions[positions.length - 1]);
        double position = stop - (stop - start) / (stop - start - logscale) * ((stop - start) * Math.log(size) / Math.log(positions[positions.length - 1]) - logscale);
        // Sizes outside the ladder's range are clamped to the lane ends.
        if (position > stop) {
            position = stop;
        }
        if (position < start) {
            position = start;
        }
        return position;
    }

    /**
     * Passed to the OptionValue constructor; for the Quick-Load PCR line it gives "50 - 766".
     */
    private static String getRangeLabel(int[] positions, boolean bpToKbp) {
        return formatSize(positions[0], bpToKbp) + " - " + formatSize(positions[positions.length-1], bpToKbp);
    }

    public String formatPosition(double position) {
        return formatSize(position, isDisplayInKbp());
    }

    /**
     * In kbp mode the size is divided by 1000 and shown with one decimal and a "k" suffix, so
     * 48500 becomes "48.5k". In bp mode it is rounded to a whole number, so 1350 becomes "1,350",
     * using the default locale's grouping separator.
     */
    private static String formatSize(double size, boolean bpToKbp) {
        String units = "";
        int decimalPlaces = 0;
        if(bpToKbp) {
            size /= 1000;
            units = "k";
            decimalPlaces = 1;
        }
        return String.format("%,." + decimalPlaces + "f" + units, size);
    }

    /**
     * Parses ladder text once, in its constructor, and the results are read afterwards through the
     * getters. Ladders from valid lines are kept even when other lines fail, and errorMessage
     * lists every failing line.
     */
    static class LadderParser {
        private List<Ladder> ladders = new ArrayList<Ladder>();
        private String errorMessage = null;
        private Exception exception = null;
        private String text;


        public List<Ladder> getLadders() {
            return this.ladders;
        }

        public String getError() {
            return this.errorMessage;
        }

        public Exception getException() {
            return this.exception;
        }

        public String getText() {
            return this.text;
        }

        /**
         * An unreadable or absent file means fallbackText is parsed; on an IOException nothing is
         * parsed, so text stays null and ladders stays empty.
         */
        LadderParser(File file, String fallbackText) {
            String text = fallbackText;
            if (file.canRead()) {
                try {
                    text = StringUtilities.getTextFromReader(
                            new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")), true);
                } catch (IOException e) {
                    exception = e;
                    errorMessage = e.getMessage();
                }
            }
            if (exception == null) {
                parseText(text);
            }
        }

        LadderParser(String text) {
            parseText(text);
        }

        /**
         * Null or empty input leaves no ladders and no error.
         */
        private void parseText(String text) {
            if (text == null || text.isEmpty()) {
                this.text = "";
                return;
            }

            // Drop a leading byte order mark (U+FEFF), the parser can't handle it
            if ((int) text.charAt(0) == 65279) {
                text = text.substring(1);
            }

            // Stored before parsing so getText returns the editable text even when some lines
            // fail.
            this.text = text;

            List<String> parsingErrors = new ArrayList<String>();
            for(String line : StringUtilities.splitIntoLines(text)) {
                line = line.trim();
                if(line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Fields are split on ':' or ',' along with surrounding whitespace, so "Low DNA
                // Mass : BP : 100, 200" gives a name, a unit and two positions; a ':' or ','
                // inside a name shifts the fields.
                String[] lineParts = line.split("\\s*[:,]\\s*");
                // A line needs a name, a unit and at least one position; split drops trailing
                // empty strings, so "A : BP :" fails here.
                if(lineParts.length < 3) {
                    parsingErrors.add(line);
                    continue;
                }
                String name = lineParts[0];
                String posType = lineParts[1];
                boolean bpToKbp;
                if(posType.equalsIgnoreCase("kbp")) {
                    bpToKbp = true;
                } else if (posType.equalsIgnoreCase("bp")) {
                    bpToKbp = false;
                } else {
                    // Error entries carry HTML underline and bold tags around the offending text
                    // so the message can point at it.
                    parsingErrors.add(line.replace(lineParts[1], "<u><b>" + lineParts[1] + "</b></u>"));
                    continue;
                }

                // Every value is checked even after a failure, so one line can add several error
                // entries; setting name to null marks the line as rejected.
                int[] positions = new int[lineParts.length - 2];
                for(int i=0; i < positions.length; i++) {
                    try {
                        positions[i] = Integer.parseInt(lineParts[i+2]);
                        if (positions[i] < 0) {
                            throw new NumberFormatException("Positive integer value expected");
                        } else if(i > 0 && positions[i] <= positions[i-1]) {
                            line = line.replace(lineParts[i + 1], "<u><b>" + lineParts[i + 1] + "</b></u>");
                            // equal neighbouring positions share the same text, so highlight it only once
                            if(!lineParts[i + 1].equals(lineParts[i + 2])) {
                               line = line.replace(lineParts[i + 2], "<u><b>" + lineParts[i + 2] + "</b></u>");
                            }
                            parsingErrors.add("<u><b>UNSORTED</b></u> " + line);
                            
                            name = null;
                        }
                    } catch (NumberFormatException ex) {
                        // Non-numbers and negative values land here, with the bad value
                        // highlighted.
                        parsingErrors.add(line.replace(lineParts[i + 2], "<u><b>" + lineParts[i + 2] + "</b></u>"));
                        name = null;
                    }
                }
                if(name != null) {
                    ladders.add(new Ladder(name, bpToKbp, positions));
                }
            }
            // Failing lines are joined with newlines under a fixed heading.
            if(!parsingErrors.isEmpty()) {
                errorMessage = "Could not parse ladder line(s):\n" + StringUtilities.join("\n", parsingErrors);
            }
        }
    }

    // Utility method used to generate ladders
    // Paste a block of text into the inputStr variable
    // This will print out a sorted comma separated list of the sizes
    @SuppressWarnings("unused")
    public static void printSortedSizes(String[] args) throws IOException {
        // Paste text here
        String inputStr = "td>48502</td>\n\n" +
                "d>38416</td>\n\n" +
                "d>33498</td>\n\n" +
                "d>29946</td>\n\n" +
                "d>24508</td>\n\n" +
                "d>23994</td>\n\n" +
                "d>17053</td>\n\n" +
                "d>15004</td>\n\n" +
                "d>10086</td>\n\n" +
                "d>1503</td>\n";

        // Each non-blank line has its leading and trailing non-digit characters stripped and
        // thousands commas removed, so "td>48502</td>" yields 48502.
        List<Integer> result = new ArrayList<Integer>();
        BufferedReader reader = new BufferedReader(new StringReader(inputStr));
        String line = reader.readLine();
        while (line != null) {
            String trimmedLine = line.trim();
            if (trimmedLine.isEmpty()) {
                line = reader.readLine();
                continue;
            }
            String markerValueStr = trimmedLine.replaceAll("^[^\\d,]*", "").replaceAll("[^\\d,]*$", "").replace(",", "");
            result.add(Integer.parseInt(markerValueStr));
            line = reader.readLine();
        }

        // Sorted ascending because parseText rejects unsorted positions; the input must yield at
        // least one number, as result.get(0) is read directly.
        Collections.sort(result);

        // Prints a placeholder name followed by the sorted sizes, comma separated.
        System.out.print("Name Goes Here : ");
        System.out.print(result.get(0));
        for (int i : result.subList(1, result.size())) {
            System.out.print(", " + i);
        }
        System.out.println();
    }
}
