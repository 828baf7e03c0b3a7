// Host set-up for the document server stand-in: starts it, points the app at it through the system
// properties DocumentServerConnection and AppleLoginActivity read, and leaves 307 replies to the caller
// as Android's HttpURLConnection does (the JDK's would follow them on PUT).
package com.epson.standin.server;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class ServerHost {
    /** Call before the app's DocumentServerConnection class is loaded; returns the base URL. */
    public static String install() throws IOException {
        String base = DocumentServerStandIn.start(0);
        System.setProperty("pocketdocument.server.url", base);
        System.setProperty("pocketdocument.status.url", base + "/serverstatus");
        System.setProperty("pocketdocument.apple.auth.url", base.replace("/v1", "/standin/apple/auth"));
        HttpURLConnection.setFollowRedirects(false);
        return base;
    }
}
