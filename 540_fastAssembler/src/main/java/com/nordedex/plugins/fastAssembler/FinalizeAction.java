/*
 * Invokes the target's no-argument finalize method by reflection when run; getMethod finds only
 * public methods, and any lookup or invocation failure surfaces as a RuntimeException.
 */
package com.nordedex.plugins.fastAssembler;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

class FinalizeAction implements PrivilegedAction {
    final Object target;
    final ResultFile owner;

    FinalizeAction(ResultFile owner, Object target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public Object run() {
        try {
            Method method = target.getClass().getMethod("finalize");
            method.setAccessible(true);
            method.invoke(target);
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
