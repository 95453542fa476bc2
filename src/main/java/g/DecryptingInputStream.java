/*
 * Stands where the reader of protected ("FHTE") asset files would be. The app does not decode
 * them: opening one is refused with an IOException, so such a request ends as not found.
 */
package g;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.crypto.spec.SecretKeySpec;

public final class DecryptingInputStream extends FilterInputStream {
    public DecryptingInputStream(FilterInputStream raw, SecretKeySpec key, byte[] header) throws IOException {
        super(raw);
        throw new IOException("Protected file is not supported");
    }
}
