/*
 * Runs one of two deferred RulesBridge jobs chosen by kind, and swallows any error either job
 * throws.
 */
package app.bridge;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rules fetch and monetisation refresh handlers.
 */
public final class DeferredActionRunnable implements Runnable {
    public final RulesBridge owner;
    public final int kind;

    public DeferredActionRunnable(RulesBridge owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RulesBridge rulesBridge = this.owner;
                AtomicBoolean atomicBoolean = rulesBridge.fetching;
                try {
                    rulesBridge.fetchRemoteRules();
                } catch (Throwable th) {
                }
                // The fetching flag is cleared even after a failed fetch, so a later request can
                // start a new one.
                atomicBoolean.set(false);
                return;
            default:
                RulesBridge rulesBridge2 = this.owner;
                try {
                    // The && guard in the script makes it do nothing when the page has no
                    // __fhtaMonetize object.
                    rulesBridge2.activity.getWebView().evaluateJavascript("window.__fhtaMonetize&&window.__fhtaMonetize.update()", null);
                } catch (Throwable th2) {
                }
                return;
        }
    }
}
