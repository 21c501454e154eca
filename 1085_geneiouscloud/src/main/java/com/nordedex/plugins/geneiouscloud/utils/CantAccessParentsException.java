/*
 * Checked exception that carries a ForbiddenException as its cause; getEntitiesParents declares
 * it.
 */
package com.nordedex.plugins.geneiouscloud.utils;

import com.nordedex.nucleus.rest.client.error.ForbiddenException;

public class CantAccessParentsException extends Exception {
    public CantAccessParentsException(ForbiddenException cause) {
        super(cause);
    }
}
