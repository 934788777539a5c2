// Stand-in for React Native's ForwardingCookieHandler: a CookieHandler that hands on to
// android.webkit.CookieManager, so native requests and web views share cookies.
package com.facebook.react.modules.network;

import android.webkit.CookieManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ForwardingCookieHandler extends CookieHandler {
    public ForwardingCookieHandler(ReactContext context) {
    }

    /** The cookies for uri as one "Cookie" header, "a=1; b=2"; no header when there are none. */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null || cookies.isEmpty()) return Collections.emptyMap();
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    @Override
    public void put(URI uri, Map<String, List<String>> headers) throws IOException {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()) || "Set-Cookie2".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(uri.toString(), cookie);
            }
        }
        CookieManager.getInstance().flush();
    }

    /** Calls back with whether any cookie was removed. */
    public void clearCookies(final Callback callback) {
        CookieManager.getInstance().removeAllCookies(callback::invoke);
    }
}
