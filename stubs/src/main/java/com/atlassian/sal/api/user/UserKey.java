// Stand-in for SAL's UserKey: a user's stable key.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String value;

    /**
     * Accepts null, unlike SAL's UserKey, which rejects null keys.
     */
    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && value.equals(((UserKey) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
