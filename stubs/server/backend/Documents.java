package backend;

/**
 * The stand-in's paths for SHA plans and documents.
 */
class Documents {

    static void register(Backend b) {
    }
}
