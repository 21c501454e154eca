package com.nordedex.plugins.cloud.primitives;

/**
 * Marker interface.
 */
interface PrimitiveMarker {
}
