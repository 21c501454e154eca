// Stand-in for com.install4j.runtime.installer.helper.Script (installer runtime API; not served by any registry).
package com.install4j.runtime.installer.helper;

/**
 * A compiled installer script (a condition or an expression); the installer calls
 * {@link #evaluate(Object[])} with the script's arguments.
 */
public abstract class Script {

    protected abstract Object evaluate(Object[] argv) throws Exception;
}
