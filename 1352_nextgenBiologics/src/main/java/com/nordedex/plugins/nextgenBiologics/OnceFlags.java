/*
 * Three independent latches. Each trySet method returns true only the first time it is called with
 * true; later calls, and any call with false, return false and leave the flag unchanged.
 */
package com.nordedex.plugins.nextgenBiologics;

public class OnceFlags {
    private boolean first;
    private boolean second;
    private boolean third;

    /**
     * For example, calls with false, true, true return false, true, false.
     */
    public boolean trySetFirst(boolean value) {
        if (!first && value) {
            first = true;
            return true;
        }
        return false;
    }

    public boolean trySetSecond(boolean value) {
        if (!second && value) {
            second = true;
            return true;
        }
        return false;
    }

    public boolean trySetThird(boolean value) {
        if (!third && value) {
            third = true;
            return true;
        }
        return false;
    }
}
