/*
 * Names the three compression choices: none, zip or gzip.
 */
package com.nordedex.plugins.local;

public enum Compression {
    NONE, ZIP, GZIP
}
