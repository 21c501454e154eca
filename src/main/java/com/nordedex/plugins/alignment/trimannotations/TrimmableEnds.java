/*
 * Which sequence ends trimming may remove bases from.
 */
package com.nordedex.plugins.alignment.trimannotations;

enum TrimmableEnds {
    Start, End, Both
}
