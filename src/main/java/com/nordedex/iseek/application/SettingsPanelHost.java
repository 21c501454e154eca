/*
 * Declares an empty Listener interface nested in a settings panel host.
 */
package com.nordedex.iseek.application;

public class SettingsPanelHost {
    public interface Listener {
    }
}
