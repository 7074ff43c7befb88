/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class DownloadRoutes {

    static void register(SchoolServer s) {
    }
}
