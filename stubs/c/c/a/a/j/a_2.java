/*
 * Stand-in for the dialog library's button listener (not served here): a() on a tap of the button.
 */
package c.c.a.a.j;

public interface a_2 {
    void a();
}
