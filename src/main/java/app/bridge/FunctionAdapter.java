/*
 * Wraps several String-to-String lookups behind the s0.l_2 interface so they can be passed around
 * as function values. a(Object) picks the lookup by kind: some kinds use Android's MimeTypeMap and
 * the rest call WebUtilsKt.getMimeType on the stored MainActivity. equals() and hashCode() both
 * build identity from name, signature, flags, target and the object returned by createPolicy().
 * toString() goes through the lazily filled toString field.
 */
package app.bridge;

import android.webkit.MimeTypeMap;

import com.garvora.shell.MainActivity;

import java.io.Serializable;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PackageReference;

public final class FunctionAdapter implements Function1<Object, Object>, Serializable {
    public final boolean useImmediate;
    public final int kind;
    public final Object target;
    public final String name;
    public final String signature;
    public final int flags;

    /**
     * The second argument is stored in name and the third in signature. target is always the
     * activity, flags is 0 and useImmediate is true.
     */
    public FunctionAdapter(MainActivity mainActivity, String sig, String funcName, int kind) {
        super();
        this.kind = kind;
        this.target = mainActivity;
        this.name = sig;
        this.signature = funcName;
        useImmediate = true;
        this.flags = 0;
    }


    @Override
    public final String toString() {
        // The transient toString field is set to this on first use, so after deserialization it
        // starts null again and is refilled here. Only when it holds a different adapter is the
        // text taken from that one.
        FunctionAdapter reflected = toString;
        if (reflected == null) {
            toString = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }
        return "<init>".equals(this.name) ? "constructor (Kotlin reflection is not available)" : ("function " + this.name + " (Kotlin reflection is not available)");
    }

    public final ClassBasedDeclarationContainer createPolicy() {
        // Instances built by the constructor have useImmediate true, so they get a new t0.d_2 on
        // every call.
        return useImmediate
                ? new PackageReference(WebUtilsKt.class, "shell")
                : new ClassReference(MainActivity.class);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof FunctionAdapter) {
            FunctionAdapter that = (FunctionAdapter) other;

            // kind is not compared, so two adapters that differ only in kind are equal; hashCode
            // also leaves kind out.
            return this.name.equals(that.name)
                    && this.signature.equals(that.signature)
                    && this.flags == that.flags
                    && Intrinsics.areEqual(target, that.target)
                    && createPolicy().equals(that.createPolicy());
        }

        if (other instanceof FunctionAdapter) {
            // Unreachable: the branch above already matches every FunctionAdapter.
            FunctionAdapter reflected = toString;
            if (reflected == null) {
                toString = this;
                reflected = this;
            }
            return other.equals(reflected);
        }

        return false;
    }


    @Override
    public final Object invoke(Object p0) {
        // p0 must be a String; anything else throws ClassCastException. Kinds 0 and 3 map a MIME
        // type to its extension, which MimeTypeMap returns as null when unknown. Kinds 1, 2 and
        // any other value pass the string to WebUtilsKt.getMimeType with target cast to
        // MainActivity.
        switch (this.kind) {
            case 0:
                String mimeType = (String) p0;
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                return mime.getExtensionFromMimeType(mimeType);
            case 1:
                String path1 = (String) p0;
                return WebUtilsKt.mimeForExt((MainActivity) this.target, path1);
            case 2:
                String path = (String) p0;
                return WebUtilsKt.mimeForExt((MainActivity) this.target, path);
            case 3:
                String mimeType2 = (String) p0;
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                return mimeMap.getExtensionFromMimeType(mimeType2);
            default:
                String value = (String) p0;
                return WebUtilsKt.mimeForExt((MainActivity) this.target, value);
        }
    }

    @Override
    public final int hashCode() {
        createPolicy();
        // The fields are folded in with the usual 31 multiplier: (policy * 31 + name) * 31 +
        // signature.
        return (createPolicy().hashCode() * 31 + this.name.hashCode()) * 31 + this.signature.hashCode();
    }

    public transient FunctionAdapter toString;
}
