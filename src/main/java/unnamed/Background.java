/*
 * Keeps one single-threaded scheduler for background work and builds error texts for the user with
 * sensitive values masked. describeError first replaces literal values found under secret keys in
 * the config, including the ones in nested mihomo or xray JSON strings. It then runs three pattern
 * passes, for Bearer tokens, URL-like links and dotted IPv4 numbers, and puts the stage text in
 * front of the result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The shared background thread and the masked error texts shown to the user. */
public final class Background {
    /**
     * One thread runs every task in the order it was submitted, so tasks posted here never overlap
     * with each other.
     */
    public static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    /**
     * Keys whose non-empty string values are masked wherever they appear in an error message; a
     * server value gets the mask native.message019 and every other key gets native.message016.
     */
    private static final List<String> SECRET_KEYS = Arrays.asList("server", "password", "uuid", "private-key", "token", "auth");
    private static final Pattern BEARER = Pattern.compile("Bearer\\s+\\S+");
    private static final Pattern SHARE_LINK = Pattern.compile("\\b[A-Za-z][A-Za-z0-9+.-]*://\\S+");
    private static final Pattern IPV4 = Pattern.compile("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");

    /**
     * The stage, native.message015 and the error's message (or its class's simple name), with the
     * config's servers and secrets, Bearer tokens, share links and IPv4 addresses hidden.
     */
    public static String describeError(String stage, Throwable error, JSONObject config) {
        String reason = error.getMessage();
        if (reason == null || reason.isBlank()) {
            reason = error.getClass().getSimpleName();
        }
        if (config != null) {
            List<String[]> secrets = new ArrayList<>();
            collectSecrets(config, secrets);
            // Longest values first, so that a secret containing a shorter one is replaced whole;
            // with "abc123" and "abc", replacing "abc" first would leave "123" showing.
            secrets.sort((a, b) -> b[0].length() - a[0].length());
            for (String[] secret : secrets) {
                reason = reason.replace(secret[0], secret[1]);
            }
        }
        // The pattern passes run after the literal replacements, and quoteReplacement stops any $
        // or backslash in the mask texts from being read as a group reference.
        reason = BEARER.matcher(reason).replaceAll(Matcher.quoteReplacement(Messages.text("native.message018")));
        reason = SHARE_LINK.matcher(reason).replaceAll(Matcher.quoteReplacement(Messages.text("native.message017")));
        // IPv4 runs last, so an address inside a share link has already been removed along with
        // the link; any four dotted groups of one to three digits match, including ones that are
        // not addresses.
        reason = IPV4.matcher(reason).replaceAll(Matcher.quoteReplacement(Messages.text("native.message019")));
        return stage + Messages.text("native.message015") + reason;
    }

    /**
     * Walks objects and arrays depth first and adds a value/mask pair to secrets for each secret
     * found; any other kind of value ends the walk.
     */
    private static void collectSecrets(Object value, List<String[]> secrets) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = object.opt(key);
                // Only string values are masked; a secret key that holds an object or an array
                // falls through to the last branch and is searched inside.
                if (child instanceof String && SECRET_KEYS.contains(key) && !((String) child).isEmpty()) {
                    secrets.add(new String[]{(String) child,
                            Messages.text(key.equals("server") ? "native.message019" : "native.message016")});
                } else if (child instanceof String && (key.equals("mihomo") || key.equals("xray"))) {
                    // mihomo and xray hold whole configs as JSON text, which is parsed here so
                    // that their own secret keys are found too.
                    try {
                        collectSecrets(new JSONObject((String) child), secrets);
                    } catch (JSONException notJson) {
                        // A config that is not JSON holds no keys to search.
                    }
                } else {
                    collectSecrets(child, secrets);
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                collectSecrets(array.opt(i), secrets);
            }
        }
    }
}
