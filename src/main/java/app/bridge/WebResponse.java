/*
 * Holds the parts of an HTTP-style response: the status code and reason, the headers, the MIME
 * type, the text encoding and a body stream. Every value is stored as given and cannot be
 * reassigned after construction.
 */
package app.bridge;

import java.io.InputStream;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class WebResponse {
	public final String encoding;
	public final LinkedHashMap headers;
	public final String mimeType;
	public final String reason;
	public final InputStream stream;
	public final int statusCode;

	public WebResponse(int statusCode, String reason, LinkedHashMap headers, String mime, String encoding, InputStream stream) {
		Intrinsics.checkNotNullParameter(mime, "mime");
		this.statusCode = statusCode;
		this.reason = reason;
		this.headers = headers;
		this.mimeType = mime;
		this.encoding = encoding;
		this.stream = stream;
	}
}
