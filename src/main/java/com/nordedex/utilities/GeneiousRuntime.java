package com.nordedex.utilities;

/**
 * Checks made before the program does work that depends on its runtime state.
 */
public class GeneiousRuntime {

    private GeneiousRuntime() {
    }

    /**
     * Brings the state that operations read up to date before one runs: pending settings are written
     * out (see {@link SettingsFlusher#flush()}).
     */
    public static void ensureInitialized() {
        SettingsFlusher.flush();
    }

    /**
     * @return true when the runtime is set up for tests, where background services such as server
     *         operations are not started (see {@link SettingsFlusher#isSuspended()})
     */
    public static boolean isInitialized() {
        return SettingsFlusher.isSuspended();
    }

    /**
     * Swing state may only be touched on the event dispatch thread.
     *
     * @throws RuntimeException if this is not the event dispatch thread
     */
    public static void assertInitialized() {
        Utils.assertIsDispatchThread();
    }
}
