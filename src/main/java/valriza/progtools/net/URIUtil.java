/*
 * Helpers for building and taking apart URL strings: percent-escaping reserved characters by plain
 * string replacement, building query strings with UTF-8 form-encoded values, cutting scheme, host
 * and port out of a URL by searching for "://" and "/", and rebuilding a URL through the
 * multi-argument URI constructor so illegal characters get quoted. Every method is static and
 * keeps no state.
 */
package valriza.progtools.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class URIUtil {

    /**
     * No escape here contains a character that a later pair replaces, so applying the pairs in
     * sequence never re-escapes earlier output; "%" itself is not in the table.
     */
    private static final String[][] RFC2396_MAPPINGS = {
            {" ", "%20"},
            {"!", "%21"},
            {"#", "%23"},
            {"$", "%24"},
            {"&", "%26"},
            {"'", "%27"},
            {"(", "%28"},
            {")", "%29"},
            {"*", "%2A"},
            {"+", "%2B"},
            {",", "%2C"},
            {"/", "%2F"},
            {":", "%3A"},
            {";", "%3B"},
            {"=", "%3D"},
            {"?", "%3F"},
            {"@", "%40"},
            {"[", "%5B"},
            {"]", "%5D"}};

    public static String escapeAllReservedPercentEncodingCharacters(String chlUrl) {
        for (String[] mapping : RFC2396_MAPPINGS) {
            chlUrl = chlUrl.replace(mapping[0], mapping[1]);
        }
        return chlUrl;
    }

    /**
     * @param keys   strings
     * @param values strings
     * @return query string with values escaped; keys with a null value are added without "="
     */
    public static String createQueryString(String[] keys, String[] values) {
        StringBuilder buffer = new StringBuilder();
        // Keys and values are paired by index, so values must be at least as long as keys; keys
        // are appended unencoded. Example: keys {a,b}, values {"x y", null} gives "a=x+y&b".
        for (int i = 0; i < keys.length; i++) {
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            String key = keys[i];
            String value = values[i];
            if (value == null) {
                buffer.append(key);
            } else {
                value = urlEncodeSingleURLQueryKeyValue(value);
                buffer.append(key).append("=").append(value);
            }
        }
        return buffer.toString();
    }

    public static String createQueryString(HashMap<String, String> keyValueMap) {
        StringBuilder buffer = new StringBuilder();
        // Pairs come out in HashMap iteration order, not insertion order.
        for (String key : keyValueMap.keySet()) {
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            String value = keyValueMap.get(key);
            if (value == null) {
                buffer.append(key);
            } else {
                value = urlEncodeSingleURLQueryKeyValue(value);
                buffer.append(key).append("=").append(value);
            }
        }
        return buffer.toString();
    }

    public static String urlEncodeSingleURLQueryKeyValue(String query) {
        final String encoding = StandardCharsets.UTF_8.name();
        // URLEncoder form-encodes, so a space becomes "+", unlike the "%20" in the table above.
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(query, encoding);
        } catch (UnsupportedEncodingException e) {
            // won't happen
        }
        return encodedQuery;
    }

    /*
     * low-tech retrieval, ensure it doesn't contain :// , then up to first "/"
     */
    public static String extractDomainAndPortFrom(String updateURL) {
        if (updateURL == null) return null;
        if (updateURL.contains("://")) {
            updateURL = updateURL.substring(updateURL.indexOf("://") + 3);
        }
        if (updateURL.contains("/")) {
            updateURL = updateURL.substring(0, updateURL.indexOf("/"));
        }
        return updateURL;
    }

    /*
    * low-tech retrieval, keep any protocol and "://", then up to the first "/" after it
    */
    public static String extractProtocolDomainPort(String updateURL) {
        if (updateURL == null) return null;
        int colonIndex = updateURL.indexOf("://");

        int firstSlash;
        if (colonIndex == -1) {
            firstSlash = updateURL.indexOf('/');
        } else {
            firstSlash = updateURL.indexOf('/', colonIndex + "://".length());
        }

        if (firstSlash != -1) {
            updateURL = updateURL.substring(0, firstSlash);
        }
        return updateURL;
    }

    /*
     * low-tech retrieval, ensure it doesn't contain :// , then up to first "/" , then find up to first ":"
     */
    public static String extractDomainFrom(String updateURL) {
        if (updateURL == null) return null;
        updateURL = extractDomainAndPortFrom(updateURL);
        // Example: "host:8080" gives "host"; a value with no colon is returned as is.
        if (updateURL.contains(":")) {
            updateURL = updateURL.substring(0, updateURL.indexOf(":"));
        }
        return updateURL;
    }

    /**
     * URL.getPort gives -1 when no port is set, which this URI constructor treats as undefined;
     * the URL's user info and fragment are not passed on.
     */
    public static URI getSafeURIFrom(URL targetURL) throws URISyntaxException {
        // the multi-argument URI constructor quotes illegal characters in the components
        return new URI(targetURL.getProtocol(), null, targetURL.getHost(),
                targetURL.getPort(), targetURL.getPath(), targetURL.getQuery(), null);
    }

    public static URL tryGetSafeURLFrom(URL targetURL) {
        try {
            URI safeURI = getSafeURIFrom(targetURL);
            return safeURI.toURL();
        } catch (Throwable t) {
            t.printStackTrace();
            return targetURL;
        }
    }
}
