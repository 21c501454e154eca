package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;

import java.util.Collections;
import java.util.List;

/**
 * The context (the running version) a licence is registered in.
 */
class LicenseContext extends LicenseFeatures {
    /**
     * @return the registration data for a licence registered now: the running version
     */
    static List<String> getCurrent() {
        return Collections.singletonList(AppBuild.getVersion());
    }
}
