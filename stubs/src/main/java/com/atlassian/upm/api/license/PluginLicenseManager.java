// Stand-in for UPM's PluginLicenseManager. It stands for a licence server that always refuses:
// no licence is ever stored, for every run and test.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
