package backend;

/**
 * The stand-in's paths for quick reports.
 */
class QuickReports {

    static void register(Backend b) {
    }
}
