package backend;

/**
 * The stand-in's paths for the profile, push registration and the about text.
 */
class Settings {

    static void register(Backend b) {
    }
}
