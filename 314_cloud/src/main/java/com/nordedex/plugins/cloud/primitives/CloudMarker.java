/*
 * Package-private interface that declares no members.
 */
package com.nordedex.plugins.cloud.primitives;

interface CloudMarker {
}
