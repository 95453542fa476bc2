/*
 * Exposes NavigationChrome actions as Function0 callbacks. Kind 0 animates the drawer open. The other
 * kinds go back in history, load the start URL, call ShellUtils.runUiRefresh, or trigger
 * sharing, all on the page's activity.
 */
package app.bridge;

import android.view.View;

import app.shell.ShellUtils;

import com.garvora.shell.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Drawer transition actions or share/navigation handlers.
 */
public final class RevealOrNavigateAction implements Function0<Object> {
    public final NavigationChrome page;
    public final int kind;

    public RevealOrNavigateAction(NavigationChrome page, int kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                View scrim = this.page.drawerScrim;
                // Both the scrim and the panel must exist; if either is null, nothing animates.
                if (scrim != null) {
                    NavigationChrome navigationChrome = this.page;
                    View panel = navigationChrome.drawerPanel;
                    if (panel != null) {
                        scrim.setVisibility(View.VISIBLE);
                        scrim.setAlpha(0.0f);
                        scrim.animate().alpha(1.0f).setDuration(180L).start();
                        float width = panel.getWidth();
                        float minWidth = navigationChrome.dp(300);
                        // The panel starts off the left edge by its own width, but by at least
                        // dp(300). A panel not yet measured, with width 0, still starts at
                        // -dp(300). It slides in over 220 ms while the scrim fades from 0 to 1
                        // over 180 ms.
                        if (width < minWidth) {
                            width = minWidth;
                        }
                        panel.setTranslationX(-width);
                        panel.animate().translationX(0.0f).setDuration(220L).start();
                    }
                }
                return Unit.INSTANCE;
            case 1:
                MainActivity activity = this.page.activity;
                // When there is no history to go back to, this kind does nothing.
                if (activity.getWebView().canGoBack()) {
                    activity.getWebView().goBack();
                }
                return Unit.INSTANCE;
            case 2:
                ShellUtils.loadStartUrl(this.page.activity);
                return Unit.INSTANCE;
            case 3:
                ShellUtils.runUiRefresh(this.page.activity);
                return Unit.INSTANCE;
            default:
                this.page.handleAction("action:share");
                return Unit.INSTANCE;
        }
    }
}
