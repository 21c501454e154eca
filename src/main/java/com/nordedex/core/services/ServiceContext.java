package com.nordedex.core.services;

/**
 * Marker interface passed to {@link Service#getServicePanel}.
 */
public interface ServiceContext {    
}
