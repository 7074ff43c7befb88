/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class ComposeRoutes {

    static void register(SchoolServer s) {
    }
}
