package com.nordedex.plugins.cloud.primitives;

/**
 * The permissions to claim if you are deactivating a user.
 */
public enum DeactivateUserBehaviour {
    /**
     * Claim no ownership when deactivating.
     */
    CLAIM_NONE,
    CLAIM_SHARED_OWNERSHIP,
    CLAIM_ALL_OWNERSHIP
}
