package backend;

/**
 * The stand-in's paths for inspections and audits, versions 1 and 2.
 */
class Inspections {

    static void register(Backend b) {
    }
}
