/*
 * Three independent one-shot latches. Each trySet method returns true only on the first call whose
 * condition is true and sets its flag; every call after that returns false.
 */
package com.nordedex.plugins.nextgenBiologics;

public class OneTimeFlags {
    private boolean first = false;
    private boolean second = false;
    private boolean third = false;

    public boolean trySetFirst(boolean condition) {
        if (!first && condition) {
            first = true;
            return true;
        }
        return false;
    }

    public boolean trySetSecond(boolean condition) {
        if (!second && condition) {
            second = true;
            return true;
        }
        return false;
    }

    public boolean trySetThird(boolean condition) {
        if (!third && condition) {
            third = true;
            return true;
        }
        return false;
    }
}
