package backend;

/**
 * The stand-in's paths for broadcast messages and the push player id.
 */
class Broadcasts {

    static void register(Backend b) {
    }
}
