package com.nordedex.utilities.interval;

/** enumerates the two endpoints of an interval */
enum EndPointType {
    /**
     * Declaration order puts begin before end in ordinal comparisons.
     */
    begin, end
}
