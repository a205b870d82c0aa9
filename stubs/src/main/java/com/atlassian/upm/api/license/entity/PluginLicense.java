// Stand-in for UPM's PluginLicense; the licence stand-in never hands one out.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();

    Option<String> getSupportEntitlementNumber();

    Organization getOrganization();

    Iterable<Contact> getContacts();
}
