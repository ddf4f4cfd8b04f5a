package backend;

/**
 * The stand-in's paths for safe job analyses and QRAs.
 */
class Sja {

    static void register(Backend b) {
    }
}
