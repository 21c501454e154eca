/*
 * Declares three constants, allUsers, currentUser and cancel, with no fields or methods.
 */
package com.nordedex.iseek.plugin;

public enum PluginInstaller$DestinationChoice {

    allUsers, currentUser, cancel;
}
