/*
 * Part of the school server stand-in.
 */
package schoolserver;

public class GalleryRoutes {

    static void register(SchoolServer s) {
    }
}
