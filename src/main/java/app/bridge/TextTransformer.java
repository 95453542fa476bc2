/*
 * Applies one of several conversions, chosen by kind, to a single argument. The conversions are
 * method descriptors for plugin headers, JSON quoting, MIME lookup by extension, a test for
 * headers that must not be forwarded, NFC tag to JSON, and rewriting matched URLs to go through
 * /__fhta_proxy. Kind 6 rewrites a whole matched group by running attributePattern with kind 7
 * over it, and kind 7 is the same rewrite as kind 5.
 */
package app.bridge;

import android.net.Uri;
import android.nfc.Tag;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public final class TextTransformer implements s0.l_2 {
    public final int kind;

    public TextTransformer(NfcBridge root) {
        this.kind = 4;
    }

    public TextTransformer(int i) {
        this.kind = i;
    }

    @Override
    public final Object a(Object v) {
        switch (this.kind) {
            case 0:
                String name = (String) v;
                t0.c_2.e(name, "it");
                // rtype is callback for names in watchMethods and promise otherwise, so "get"
                // gives {"name":"get","rtype":"promise"}.
                return "{\"name\":" + PluginBridge.quote(name) + ",\"rtype\":\"" + (PluginBridge.watchMethods.contains(name) ? "callback" : "promise") + "\"}";
            case 1:
                String s = (String) v;
                t0.c_2.e(s, "it");
                return PluginBridge.quote(s);
            case 2:
                String ext = (String) v;
                t0.c_2.e(ext, "it");
                // Gives null for an extension the platform map does not know.
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            case 3:
                // Headers that must never be forwarded.
                String name2 = (String) v;
                t0.c_2.b(name2);
                Locale locale = Locale.ROOT;
                String lower = name2.toLowerCase(locale);
                t0.c_2.d(lower, "toLowerCase(...)");
                // Lowercasing with Locale.ROOT makes the test case-insensitive, so "Cookie" and
                // "AUTHORIZATION" both return true and every other name returns false.
                if (lower.equals("authorization")) return true;
                String lower2 = name2.toLowerCase(locale);
                t0.c_2.d(lower2, "toLowerCase(...)");
                return lower2.equals("cookie");
            case 4:
                Tag tag = (Tag) v;
                t0.c_2.e(tag, "tag");
                return NfcBridge.tagToJson(tag, "read");
            case 5:
                z0.e_2 m = (z0.e_2) v;
                t0.c_2.e(m, "m");
                // Joins element 1, element 2, the proxy path, element 3 HTML-unescaped then
                // URI-encoded, and element 2 again. With src=, a double quote and a&amp;b this
                // gives src="/__fhta_proxy?u=a%26b".
                return "" + ((z0.d_2) m.a()).get(1) + ((z0.d_2) m.a()).get(2) + "/__fhta_proxy?u=" + Uri.encode(String.valueOf(Html.fromHtml((String) ((z0.d_2) m.a()).get(3), 0))) + ((z0.d_2) m.a()).get(2);
            case 6:
                z0.e_2 tag2 = (z0.e_2) v;
                t0.c_2.e(tag2, "tag");
                String group = tag2.a.group();
                t0.c_2.d(group, "group(...)");
                return HtmlProxyRewriter.attributePattern.a(group, new TextTransformer(7));
            default:
                z0.e_2 m2 = (z0.e_2) v;
                t0.c_2.e(m2, "m");
                return "" + ((z0.d_2) m2.a()).get(1) + ((z0.d_2) m2.a()).get(2) + "/__fhta_proxy?u=" + Uri.encode(String.valueOf(Html.fromHtml((String) ((z0.d_2) m2.a()).get(3), 0))) + ((z0.d_2) m2.a()).get(2);
        }
    }
}
