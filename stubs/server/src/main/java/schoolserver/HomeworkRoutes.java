/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class HomeworkRoutes {

    static void register(SchoolServer s) {
    }
}
