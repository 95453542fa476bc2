/*
 * Patterns that find http:// URLs in HTML attributes, so that WebRequestInterceptor can send them
 * through /__fhta_proxy when httpProxy is on. Groups of firstPassRegex and attributePattern:
 * 1 = what comes before the URL, 2 = the quote (may be empty), 3 = the URL. secondPassRegex
 * finds whole srcset and style values, whose URLs attributePattern then rewrites one by one.
 */
package app.bridge;

import kotlin.text.Regex;

public final class HtmlProxyRewriter {
    // src="http://…", href='http://…', action, poster and data attributes.
    public static final Regex firstPassRegex = new Regex("(?i)(\\b(?:src|href|action|poster|data)\\s*=\\s*)([\"'])(http://[^\"'\\s>]+)\\2");
    // srcset="http://a 1x, http://b 2x" and style="background:url(http://…)".
    public static final Regex secondPassRegex = new Regex("(?i)\\b(?:srcset|style)\\s*=\\s*(?:\"[^\"]*http://[^\"]*\"|'[^']*http://[^']*')");
    // One URL inside such a value: after url( or a quote, comma or space.
    public static final Regex attributePattern = new Regex("(?i)(url\\(\\s*|[\\s,\"'])([\"']?)(http://[^\\s,\"')]+)\\2");
}
