package xyz.britetra.space.util;

/**
 * The language chosen in the settings screen: 0 follows the system, 1 is Chinese, 2 is English.
 */
public class LanguageUtil {
    private static int languageIndex;

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static void setLanguageIndex(int index) {
        languageIndex = index;
    }
}
