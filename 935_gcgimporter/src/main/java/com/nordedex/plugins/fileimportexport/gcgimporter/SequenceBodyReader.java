/*
 * Builds the residue string of a GCG sequence body line by line. Text between tag characters is
 * removed, whitespace-separated tokens are joined, and a leading integer position is dropped. The
 * constructor handles the first line and parse handles the rest, since isEndReached never stops
 * it.
 */
package com.nordedex.plugins.fileimportexport.gcgimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;

public class SequenceBodyReader extends AbstractLineReader {
    private StringBuilder sequence = new StringBuilder();

    /**
     * Carries tag state between lines, so a tag opened on one line keeps hiding text on the next.
     */
    boolean inTag = false;

    public SequenceBodyReader(String firstLine, BufferedReader reader) throws DocumentImportException  {
        super(reader);
        handleLine(firstLine);
    }
    @Override
    protected void handleLine(String line) throws DocumentImportException {
        String str = stripTags(line).toString();
        str = str.trim();
        String[] temp = str.split("\\s+");
        if(temp.length == 0 || "".equals(temp[0])) {
            return;
        }

        String first = temp[0];
        boolean firstIsNumber = false;
        try {
            Integer.parseInt(first);
            firstIsNumber = true;
        }catch(NumberFormatException e) {
            // Do nothing
        }
        
        // Example: " 51 acgtacgtac gtacgt" gives tokens 51, acgtacgtac and gtacgt, and appends
        // acgtacgtacgtacgt. A blank line splits to one empty token and is skipped above.
        for(int i = firstIsNumber ? 1 : 0; i < temp.length; i++) {
            String fragment = temp[i];
            sequence.append(fragment);
        }
    }

    /**
     * Each '<' or '>' flips inTag, so "ac<xy>gt" yields "acgt"; the two characters are not told
     * apart.
     */
    private CharSequence stripTags(String line) {
        List<Character> tags = Arrays.asList('>', '<');
        StringBuilder toReturn = new StringBuilder();
        int lastTagPosition = -1;
        while(true) {
            int nextTag = indexOfNextTag(tags, line, lastTagPosition);
            if(nextTag == -1) {
                if(!inTag) {
                    toReturn.append(line.substring(lastTagPosition + 1));
                }
                break;
            }else {
                if(!inTag) {
                    toReturn.append(line.substring(lastTagPosition + 1, nextTag));
                }
                inTag = !inTag;
            }
            lastTagPosition = nextTag;
        }
        return toReturn;
    }

    @Override
    protected boolean isEndReached() {
        return false;
    }

    public String getSequence() {
        return sequence.toString();
    }

    private static int indexOfNextTag(List<Character> tags, String line, int startFrom) {
        int minIndex = line.length();
        for(Character chr : tags) {
            int index = line.indexOf(chr, startFrom + 1);
            if(index != -1) {
                minIndex = Math.min(index, minIndex);
            }
        }

        // line.length() serves as the none-found value, because no match index can reach it.
        return minIndex == line.length() ? -1 : minIndex;
    }
}
