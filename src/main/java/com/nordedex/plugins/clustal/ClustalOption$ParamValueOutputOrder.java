/*
 * Lists the two ways output sequences can be ordered: as given in the input, or as aligned.
 */
package com.nordedex.plugins.clustal;

public enum ClustalOption$ParamValueOutputOrder {
    INPUT,ALIGNED
}
