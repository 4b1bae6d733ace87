/*
 * Stand-in for the location helper's callback (not served here): a(why) when no update can be
 * had, b(location) for each update.
 */
package c.d.a.b;

import android.location.Location;

public interface b_2 {
    void a(String error);

    void b(Location location);
}
