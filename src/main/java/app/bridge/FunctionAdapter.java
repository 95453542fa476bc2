/*
 * Wraps several String-to-String lookups behind the Function1 interface so they can be passed around
 * as function values. invoke(Object) picks the lookup by kind: some kinds use Android's MimeTypeMap and
 * the rest call WebUtilsKt.getMimeType on the stored MainActivity. equals() and hashCode() both
 * build identity from name, signature, flags, target and the object returned by getOwner().
 * toString() goes through the lazily filled reflectedSelf field.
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
    public final boolean isTopLevel;
    public final int kind;
    public final Object target;
    public final String name;
    public final String signature;
    public final int flags;

    /**
     * The second argument is stored in name and the third in signature. target is always the
     * activity, flags is 0 and isTopLevel is true.
     */
    public FunctionAdapter(MainActivity mainActivity, String name, String signature, int kind) {
        super();
        this.kind = kind;
        this.target = mainActivity;
        this.name = name;
        this.signature = signature;
        isTopLevel = true;
        this.flags = 0;
    }


    @Override
    public final String toString() {
        // The transient reflectedSelf field is set to this on first use, so after deserialization it
        // starts null again and is refilled here. Only when it holds a different adapter is the
        // text taken from that one.
        FunctionAdapter reflected = reflectedSelf;
        if (reflected == null) {
            reflectedSelf = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }
        return "<init>".equals(this.name) ? "constructor (Kotlin reflection is not available)" : ("function " + this.name + " (Kotlin reflection is not available)");
    }

    public final ClassBasedDeclarationContainer getOwner() {
        // Instances built by the constructor have isTopLevel true, so they get a new PackageReference on
        // every call.
        return isTopLevel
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
                    && getOwner().equals(that.getOwner());
        }

        if (other instanceof FunctionAdapter) {
            // Unreachable: the branch above already matches every FunctionAdapter.
            FunctionAdapter reflected = reflectedSelf;
            if (reflected == null) {
                reflectedSelf = this;
                reflected = this;
            }
            return other.equals(reflected);
        }

        return false;
    }


    @Override
    public final Object invoke(Object arg) {
        // arg must be a String; anything else throws ClassCastException. Kinds 0 and 3 map a MIME
        // type to its extension, which MimeTypeMap returns as null when unknown. Kinds 1, 2 and
        // any other value pass the string to WebUtilsKt.getMimeType with target cast to
        // MainActivity.
        switch (this.kind) {
            case 0:
                String mimeType = (String) arg;
                MimeTypeMap typeMap = MimeTypeMap.getSingleton();
                return typeMap.getExtensionFromMimeType(mimeType);
            case 1:
                String extension = (String) arg;
                return WebUtilsKt.mimeForExt((MainActivity) this.target, extension);
            case 2:
                String ext = (String) arg;
                return WebUtilsKt.mimeForExt((MainActivity) this.target, ext);
            case 3:
                String type = (String) arg;
                MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
                return mimeMap.getExtensionFromMimeType(type);
            default:
                String fileExt = (String) arg;
                return WebUtilsKt.mimeForExt((MainActivity) this.target, fileExt);
        }
    }

    @Override
    public final int hashCode() {
        getOwner();
        // The fields are folded in with the usual 31 multiplier: (policy * 31 + name) * 31 +
        // signature.
        return (getOwner().hashCode() * 31 + this.name.hashCode()) * 31 + this.signature.hashCode();
    }

    public transient FunctionAdapter reflectedSelf;
}
