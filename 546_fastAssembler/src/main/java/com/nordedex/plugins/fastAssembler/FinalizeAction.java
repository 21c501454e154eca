package com.nordedex.plugins.fastAssembler;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

/**
 * Simple class to wrap calling finalize so we can do it in a doPrivileged block
 *
 */
class FinalizeAction implements PrivilegedAction {
    final Object target;
    /**
     * The store argument is accepted but never used.
     */
    FinalizeAction(ContigResultStore contigResultStore, Object target) {
        this.target = target;
    }

    public Object run() {
        try {
            // getMethod only finds public methods, so a target whose finalize stays protected
            // fails here, and the failure is rethrown as RuntimeException.
            Method method = target.getClass().getMethod("finalize");
            method.setAccessible(true);
            method.invoke(target);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return null;
    }

}
