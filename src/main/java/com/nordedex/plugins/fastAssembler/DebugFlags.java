/*
 * Global debug switches; TRACE is a constant false.
 */
package com.nordedex.plugins.fastAssembler;

public class DebugFlags {

    public static final boolean TRACE = false;
    public static boolean DUMP_ENABLED = false;
    public static boolean CHECK_ENABLED = false;

}
