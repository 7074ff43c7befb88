/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class CommunicationRoutes {

    static void register(SchoolServer s) {
    }
}
