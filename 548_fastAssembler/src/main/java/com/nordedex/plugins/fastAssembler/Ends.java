/*
 * Holds a left and a right fD, each starting as fD.a.
 */
package com.nordedex.plugins.fastAssembler;

import unnamed.fD;

class Ends {
    fD left = fD.a;
    fD right = fD.a;
}
