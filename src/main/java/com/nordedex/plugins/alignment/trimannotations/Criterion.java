package com.nordedex.plugins.alignment.trimannotations;

/**
 * A per-base trim criterion: counts the bases it rejects against its limit.
 */
abstract class Criterion extends BoundedCounter {
    Criterion(int limit) {
        super(limit);
    }
}
