package com.nordedex.core.services;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;

/**
 * Anything that wraps a GeneiousService.
 */
public interface GeneiousServiceWrapper {

    GeneiousService getService();
}
