package xyz.britetra.space.util;

/**
 * Fixed values the utilities share.
 */
public class Constants {

    private Constants() {
    }

    /**
     * A path is a screenshot when one of its segments holds one of the prefixes and one of the
     * suffixes (both lower case).
     */
    public static class ScreenshotPathRules {
        public static final String[] prefixes = {"screenshot", "screen_shot", "screen-shot", "screen shot",
                "screencapture", "screen_capture", "screen-capture", "screen capture", "screencap", "截屏", "截图"};
        public static final String[] suffixes = {".png", ".jpg", ".jpeg", ".webp"};
    }
}
