/*
 * Stand-in for the permission library's listener (not served here): told which of the asked
 * permissions are granted once the user has answered.
 */
package c.g.a.c;

import java.util.ArrayList;

public interface a_2 {
    void n(int requestCode, ArrayList<String> granted);
}
