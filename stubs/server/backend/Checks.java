package backend;

/**
 * The stand-in's paths for check-in and check-out.
 */
class Checks {

    static void register(Backend b) {
    }
}
