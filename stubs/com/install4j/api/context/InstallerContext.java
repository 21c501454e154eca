// Stand-in for com.install4j.api.context.InstallerContext (installer runtime API; not served by any registry).
package com.install4j.api.context;

/**
 * The installer's state, handed to installer scripts.
 */
public interface InstallerContext {
}
