/*
 * Toggle for generated proxies: enable or disable routing to override methods.
 */
package com.nordedex.core.documents;

public interface MethodOveriderProxyClass$OverrideEnabling {
    public Boolean setOverrideEnabled(boolean enabled);
}
