/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class StudentHomeworkRoutes {

    static void register(SchoolServer s) {
    }
}
