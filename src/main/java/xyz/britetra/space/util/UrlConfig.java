package xyz.britetra.space.util;

import android.text.TextUtils;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.database.PreferenceHelper;

/**
 * The addresses the app talks to. The setting "server_url" points all of them (web pages, every
 * box, the platform, the LAN agent and mailbox) at one server; while it is unset each keeps its
 * own address.
 */
public class UrlConfig {
    public static final String KEY_SERVER_URL = "server_url";
    private static final String WEB_URL = "https://space.britetra.xyz/";
    private static final String PLATFORM_URL = "https://platform.britetra.xyz/";
    private static final String LAN_URL = "http://192.168.2.37:8000/";

    private UrlConfig() {
    }

    private static String getServerUrl() {
        PreferenceHelper preferenceHelper = BritetraSpaceApplication.getContext() == null ? null
                : PreferenceHelper.getInstance(BritetraSpaceApplication.getContext());
        String url = preferenceHelper == null ? null : preferenceHelper.getString(KEY_SERVER_URL);
        return TextUtils.isEmpty(url) ? null : (url.endsWith("/") ? url : url + "/");
    }

    private static String orServer(String url) {
        String serverUrl = getServerUrl();
        return serverUrl != null ? serverUrl : url;
    }

    /**
     * The web app root; pages are addressed by hash routes appended to it.
     */
    public static String getBaseUrl() {
        return orServer(WEB_URL);
    }

    public static String getPlatformUrl() {
        return orServer(PLATFORM_URL);
    }

    /**
     * The box agent and mailbox on the local network.
     */
    public static String getLanUrl() {
        return orServer(LAN_URL);
    }

    /**
     * The gateway of the box at domain, which may be a bare host name or a whole URL.
     */
    public static String getBoxUrl(String domain) {
        String serverUrl = getServerUrl();
        if (serverUrl != null || domain == null) {
            return serverUrl;
        }
        String url = domain.startsWith("http://") || domain.startsWith("https://") ? domain : "https://" + domain;
        return url.endsWith("/") ? url : url + "/";
    }
}
