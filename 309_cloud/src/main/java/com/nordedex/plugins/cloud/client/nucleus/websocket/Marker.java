package com.nordedex.plugins.cloud.client.nucleus.websocket;

/**
 * Marker interface.
 */
interface Marker {
}
