/*
 * Resolves a service from its unique ID string.
 */
package com.nordedex.plugins.sequenceSearchOperation;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

interface ServiceLookup {
    GeneiousService getServiceById(String id);
}
