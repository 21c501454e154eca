/*
 * Empty marker interface that declares no methods or constants.
 */
package com.nordedex.iseek.application.cli;

public interface CliMarker {
}
