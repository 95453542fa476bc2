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

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;

public final class TextTransformer implements Function1 {
    public final int kind;

    public TextTransformer(NfcBridge root) {
        this.kind = 4;
    }

    public TextTransformer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object v) {
        switch (this.kind) {
            case 0:
                String name = (String) v;
                Intrinsics.checkNotNullParameter(name, "it");
                // rtype is callback for names in watchMethods and promise otherwise, so "get"
                // gives {"name":"get","rtype":"promise"}.
                return "{\"name\":" + PluginBridge.quote(name) + ",\"rtype\":\"" + (PluginBridge.watchMethods.contains(name) ? "callback" : "promise") + "\"}";
            case 1:
                String text = (String) v;
                Intrinsics.checkNotNullParameter(text, "it");
                return PluginBridge.quote(text);
            case 2:
                String ext = (String) v;
                Intrinsics.checkNotNullParameter(ext, "it");
                // Gives null for an extension the platform map does not know.
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            case 3:
                // Headers that must never be forwarded.
                String header = (String) v;
                Intrinsics.checkNotNull(header);
                Locale locale = Locale.ROOT;
                String lower = header.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                // Lowercasing with Locale.ROOT makes the test case-insensitive, so "Cookie" and
                // "AUTHORIZATION" both return true and every other name returns false.
                if (lower.equals("authorization")) return true;
                String lowerAgain = header.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerAgain, "toLowerCase(...)");
                return lowerAgain.equals("cookie");
            case 4:
                Tag tag = (Tag) v;
                Intrinsics.checkNotNullParameter(tag, "tag");
                return NfcBridge.tagToJson(tag, "read");
            case 5:
                MatchResult match = (MatchResult) v;
                Intrinsics.checkNotNullParameter(match, "m");
                // Joins element 1, element 2, the proxy path, element 3 HTML-unescaped then
                // URI-encoded, and element 2 again. With src=, a double quote and a&amp;b this
                // gives src="/__fhta_proxy?u=a%26b".
                return "" + match.getGroupValues().get(1) + match.getGroupValues().get(2) + "/__fhta_proxy?u=" + Uri.encode(String.valueOf(Html.fromHtml(match.getGroupValues().get(3), 0))) + match.getGroupValues().get(2);
            case 6:
                MatchResult attribute = (MatchResult) v;
                Intrinsics.checkNotNullParameter(attribute, "tag");
                String group = attribute.getValue();
                Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                return HtmlProxyRewriter.attributePattern.replace(group, new TextTransformer(7));
            default:
                MatchResult urlMatch = (MatchResult) v;
                Intrinsics.checkNotNullParameter(urlMatch, "m");
                return "" + urlMatch.getGroupValues().get(1) + urlMatch.getGroupValues().get(2) + "/__fhta_proxy?u=" + Uri.encode(String.valueOf(Html.fromHtml(urlMatch.getGroupValues().get(3), 0))) + urlMatch.getGroupValues().get(2);
        }
    }
}
