/*
 * Empty package-private interface with no members, visible only within this package.
 */
package com.nordedex.plugins.cloud.workspace.model;

interface Marker {}
