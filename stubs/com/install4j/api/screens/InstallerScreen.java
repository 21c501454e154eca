// Stand-in for com.install4j.api.screens.InstallerScreen (installer runtime API; not served by any registry).
package com.install4j.api.screens;

/**
 * A screen of the installer wizard.
 */
public interface InstallerScreen {
}
