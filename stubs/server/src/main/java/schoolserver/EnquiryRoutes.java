/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class EnquiryRoutes {

    static void register(SchoolServer s) {
    }
}
