// Stand-in for com.install4j.api.actions.InstallAction (installer runtime API; not served by any registry).
package com.install4j.api.actions;

/**
 * An action the installer runs.
 */
public interface InstallAction {
}
