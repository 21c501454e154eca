/*
 * Pairs a message with a success flag; both are final and set once by the constructor.
 */
package com.nordedex.iseek.plugin;

public class PluginInstaller$InstallResult{

    public final String message;

    public final boolean succeeded;

    public PluginInstaller$InstallResult(String message, boolean succeeded){
        this.message = message;
        this.succeeded = succeeded;
    }
}
