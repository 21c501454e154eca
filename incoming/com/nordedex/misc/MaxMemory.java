/*
 * An empty public class with no members or behavior of its own.
 */
package com.nordedex.misc;

public class MaxMemory {
}
