/*
 * Scans the URL once, left to right, with one index that passes the scheme, the host and an
 * optional port in turn, then rejects any space.
 */
package unnamed;

/**
 * Static check that a string is a well-formed http or https URL: the scheme, then a host of
 * letters, digits, dots and hyphens, an optional :port, then anything without blanks.
 */
public class UrlValidator {

    public static boolean isValidHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        int start;
        if (lower.startsWith("http://")) {
            start = 7;
        } else if (lower.startsWith("https://")) {
            start = 8;
        } else {
            return false;
        }
        int end = start;
        while (end < lower.length() && "/?#:".indexOf(lower.charAt(end)) == -1) {
            char c = lower.charAt(end);
            if (!(c >= 'a' && c <= 'z') && !(c >= '0' && c <= '9') && c != '.' && c != '-') {
                return false;
            }
            end++;
        }
        // The host needs at least one character and may not start or end with a dot.
        if (end == start || lower.charAt(start) == '.' || lower.charAt(end - 1) == '.') {
            return false;
        }
        if (end < lower.length() && lower.charAt(end) == ':') {
            int portStart = ++end;
            while (end < lower.length() && Character.isDigit(lower.charAt(end))) {
                end++;
            }
            if (end == portStart || (end < lower.length() && "/?#".indexOf(lower.charAt(end)) == -1)) {
                return false;
            }
        }
        // Path, query and fragment are not inspected beyond this test for a space.
        return url.indexOf(' ') == -1;
    }
}
