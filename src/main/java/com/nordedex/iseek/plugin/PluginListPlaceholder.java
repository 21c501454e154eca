/*
 * Declares an empty package-private class with no members.
 */
package com.nordedex.iseek.plugin;

class PluginListPlaceholder {
}
