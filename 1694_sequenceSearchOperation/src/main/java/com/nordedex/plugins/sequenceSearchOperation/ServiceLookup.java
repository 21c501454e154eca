/*
 * Looks up a plugin service by its unique id string.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

interface ServiceLookup {
    public GeneiousService getServiceById(String serviceId);
}
