package com.nordedex.iseek.license;

import com.macrovision.flexlm.VendorInfo;

/**
 * Identifies this application to the FlexNet licence library.
 */
class GeneiousInfo extends VendorInfo {
}
