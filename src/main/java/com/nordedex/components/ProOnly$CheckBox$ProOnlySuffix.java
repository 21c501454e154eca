/*
 * Chooses which decoration ProOnly$CheckBox adds to its name: proOnlyName, proOnlyButtonName, or
 * none.
 */
package com.nordedex.components;

public enum ProOnly$CheckBox$ProOnlySuffix {
    PRO_ONLY,
    PRO,
    NONE
}
