/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.nordedex.iseek.plugin;

class PluginInfoPlaceholder {
}
