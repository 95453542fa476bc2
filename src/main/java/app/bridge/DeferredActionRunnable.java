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
                AtomicBoolean fetching = rulesBridge.fetching;
                try {
                    rulesBridge.fetchRemoteRules();
                } catch (Throwable ignored) {
                }
                // The fetching flag is cleared even after a failed fetch, so a later request can
                // start a new one.
                fetching.set(false);
                return;
            default:
                RulesBridge bridge = this.owner;
                try {
                    // The && guard in the script makes it do nothing when the page has no
                    // __fhtaMonetize object.
                    bridge.activity.getWebView().evaluateJavascript("window.__fhtaMonetize&&window.__fhtaMonetize.update()", null);
                } catch (Throwable ignored) {
                }
                return;
        }
    }
}
