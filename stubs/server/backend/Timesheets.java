package backend;

/**
 * The stand-in's paths for timesheets.
 */
class Timesheets {

    static void register(Backend b) {
    }
}
