/*
 * Stand-in for the permission library (not served here): the permission groups that can be asked
 * for, each with its permissions.
 */
package c.g.a.a;

import android.Manifest;

public enum a_2 {
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION);

    private final String[] permissions;

    a_2(String... permissions) {
        this.permissions = permissions;
    }

    public String[] permissions() {
        return permissions;
    }
}
