// Stand-in for UPM's licence Organization.
package com.atlassian.upm.api.license.entity;

public interface Organization {
    String getName();
}
