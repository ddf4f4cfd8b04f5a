// Small replacement written for this app, because the Android iText port's harmony.java.awt is not served by any registry.
package harmony.java.awt;

/**
 * The colour type of the Android iText port. It extends java.awt.Color so that the real iText
 * 2.1.7 on the class path takes it in Font.setColor.
 */
public class Color extends java.awt.Color {

    private static final long serialVersionUID = 1L;

    public static final Color RED = new Color(255, 0, 0);
    public static final Color BLUE = new Color(0, 0, 255);

    /**
     * Private, unlike the port's public constructors, and only RED and BLUE exist.
     */
    private Color(int r, int g, int b) {
        super(r, g, b);
    }
}
