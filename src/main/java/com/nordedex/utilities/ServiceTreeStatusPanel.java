package com.nordedex.utilities;

import com.nordedex.components.StatusBar;

import javax.swing.JComponent;

/**
 * The status strip shown below the tree of services.
 */
public class ServiceTreeStatusPanel {

    private ServiceTreeStatusPanel() {
    }

    /**
     * @return a new status strip; it shows the status of the provider later set on it
     */
    public static JComponent create() {
        return new StatusBar();
    }
}
