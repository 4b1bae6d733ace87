package c.c.a.a.j;

/**
 * Stand-in for the dialog library's button listener (not served here): a() on a tap of the button.
 */
public interface a_2 {
    void a();
}
