package com.nordedex.plugins.batchRename.parsing;

import java.util.Arrays;
import java.util.Collection;

/** Represents the state of the trie as we tokenise.
 * We store the current range of possible matches in our alphabetically sorted list.
 *
 * start keeps track of our current position in the alphabet
 * end keeps track of one past the alphabet range, to make sure we dont index past the end
 *
 */
public class PrefixNarrower {
    /**
     * Entries are sorted here, so all entries sharing a prefix sit in one contiguous range [start,
     * end).
     */
    private String[] entries;//our fixed alphabet of keywords
    private boolean caseSensitive;//whether to do case sensitive matches on generating names

    private int start;//start of our current letter
    private int end;//end of our current character
    private int depth;//the letter we are on

    private boolean failed = false;

    protected PrefixNarrower() {

    }

    /** constructs a trie containing the given entries.
     * @param entries The entried we want to substitute names for
     * @param caseSensitive Whether we need string substitution to be case sensitive.
     */
    public PrefixNarrower(Collection<String> entries, boolean caseSensitive) {
        this.entries = entries.toArray(new String[entries.size()]);
        Arrays.sort(this.entries);
        this.caseSensitive = caseSensitive;
        start = 0;
        end = this.entries.length;
        depth = 0;
    }

    /** Constructs a case-sensitive trie containing the given entries
     * @param entries The entries we want to substitute names for
     */
    public PrefixNarrower(Collection<String> entries) {
        this(entries, true);
    }//for default case sensitive

    /**
     * Keeps only the entries whose character at the current depth matches, narrowing the range to
     * that contiguous run; when nothing matches the range is left as it was and the narrower is
     * marked failed.
     */
    public void narrow(char character) {
        int newStart = -1;
        int newEnd = -1;
        for (int i = start; i < end; i++) {
            if(entries[i].length() > depth && charMatches(entries[i].charAt(depth), character)) {
                if (newStart == -1) {
                    newStart = i;
                }
            }else if (entries[i].length() > depth && charMatches(entries[i].charAt(depth), character) || newStart != -1) {
                newEnd = i;
                break;
            }
        }
        // On failure depth does not advance, so the earlier matches can still be read.
        if (newStart == -1) {
            failed = true;
        }else {
            if (newEnd != -1) {
                end = newEnd;
            }
            start = newStart;
            depth++;
        }
    }

    /** checks if the current character agrees with a character in the alphabet
     * @param checking the character in the alphabet to check
     * @param character the character to compare
     * @return whether they match accounting for case-insensitivity if necessary
     */
    public boolean charMatches(char checking, char character) {
        return (!caseSensitive && checking == character) || ("" + checking).equalsIgnoreCase(character + "");
    }

    /** Gets the range of possible matches for the current position.
     * This is determined by the number of characters input so far.
     * It is calculated by subtracting the start from the end.
     */
    public int size() {
        // For example, after narrowing entries {"ab","ac","b"} by 'a', start is 0 and end is 2,
        // giving a size of 2.
        return end - start;
    }

    /** @return whether we have failed to match any valid match
     */
    public boolean hasFailed() {
        return failed;
    }

    /** @return the elements in the alphabet that match so far
     */
    public String[] getMatches() {
        String[] matches = new String[size()];
        for (int ii = start; ii < end; ii++) {
            matches[ii - start] = entries[ii];
        }
        return matches;
    }
}
