package backend;

/**
 * The stand-in's paths for news, photo galleries and info pages.
 */
class News {

    static void register(Backend b) {
    }
}
