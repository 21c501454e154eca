package com.nordedex.iseek.license;

/**
 * The feature flags that go with a stored licence record.
 */
class LicenseFeatures {
}
