package com.nordedex.iseek.license;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class Scrambler {

    private Scrambler() {}

    /**
     * Fisher-Yates shuffle: every value 0..n-1 appears exactly once. The result depends only on
     * the state of r, so the same seed gives the same permutation.
     */
    private static int[] permutation(int n, Random r) {
        // construct an array consisting of an arbitrary permutation of the values 0 to n-1
        int[] array = new int[n];
        for (int i = 0; i < n; i++) {
            array[i] = i;
        }
        for (int i = n-1; i >= 0; i--) {
            int j = r.nextInt(i+1);
            int obj = array[i];
            array[i] = array[j];
            array[j] = obj;
        }
        return array;
    }

    /**
     * Scrambling and unscrambling must see the same length and seed. The Random is seeded with
     * length + seed, so both directions rebuild the same two permutations in the same order.
     */
    private static String transform(String s, int seed, boolean scramblingDirection) {

        /* "c" means "scrambled", that is, the result of scrambling a string
           "u" means "unscrambled", that is, the string to be scrambled.
           "scramblingDirection" indicates which of these is its input and which its output.
        */

        if (s == null) {
            return null;
        }

        final int length = s.length();
        // The character permutation must be drawn before the position permutation. Changing this
        // order breaks round trips with strings scrambled earlier.
        Random rand = new Random(length + seed);
        final String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ012346789#-_:%., ";
        int[] scrambler = permutation(characters.length(), rand);
        Map<Character,Character> scrambleScrambler = new HashMap<Character,Character>();
        for (int i = 0; i < characters.length(); i++) {
            Character u = characters.charAt(i);
            Character c = characters.charAt(scrambler[i]);
            if (scramblingDirection) {
                scrambleScrambler.put(u, c);
            } else {
                scrambleScrambler.put(c, u);
            }
        }
        int[] scramblerArray = permutation(length, rand);
        char[] ubytes = s.toCharArray();
        char[] cbytes = new char[length];
        for (int i = 0; i < length; i++) {
            int j = scramblerArray[i];
            char u = ubytes[scramblingDirection ? j : i];
            // Characters outside the table pass through unchanged, and only their position is
            // moved.
            if(scrambleScrambler.get(u) != null) {
                u = scrambleScrambler.get(u);
            }

            // When scrambling, input position j goes to output position i. When unscrambling, the
            // mapping is reversed, so unscramble(scramble(s, k), k) returns s for any s.
            cbytes[scramblingDirection ? i : j] = u;
        }
        return new String(cbytes);
    }

    public static String scramble(String s, int seed) {
        return transform(s, seed, true);
    }

    public static String unscramble(String s, int seed) {
        return transform(s, seed, false);
    }

}
