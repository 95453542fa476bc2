/*
 * Builds the lazily created parts of a WebRequestInterceptor, chosen by kind. Kind 0 is the config
 * script (the config's injectCss as a style element with the id __fhta_css, so the copy that
 * onPageFinished adds is skipped; null without injectCss). Kind 1 is the bridge script, the page
 * side of the JavaScript objects: window.fhta.on(name, fn) receives the "fhta:<name>" events that
 * the app posts as window CustomEvents, fhta.call(object, method, event, ...args) calls a bridge
 * method with a fresh request id as its first argument and resolves with the event that carries
 * that id, and window.__fhtaMonetize.update() / restore() turn into "fhta:monetize" events. It
 * only defines these once per page. Kind 2 is the user script, which the config does not provide
 * (null). Kind 3 is the AssetCache over the bundled assets, with no key for protected files.
 */
package app.bridge;

import android.util.LruCache;

import app.assets.AssetCache;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

public final class ProviderFactory implements Function0 {
    public static final String BRIDGE_SCRIPT = "(function(w){if(w.fhta)return;var n=0;"
            + "w.fhta={on:function(e,f){var h=function(v){f(v.detail)};w.addEventListener('fhta:'+e,h);return function(){w.removeEventListener('fhta:'+e,h)}},"
            + "call:function(o,m,e){var a=[].slice.call(arguments,3),id='r'+(++n)+'_'+Date.now();return new Promise(function(ok,no){"
            + "var off=w.fhta.on(e,function(d){if(d&&d.id==id){off();ok(d)}});try{w[o][m].apply(w[o],[id].concat(a))}catch(x){off();no(x)}})}};"
            + "var fire=function(a){w.dispatchEvent(new CustomEvent('fhta:monetize',{detail:{action:a}}))};"
            + "w.__fhtaMonetize={update:function(){fire('update')},restore:function(){fire('restore')}};})(window);";

    public final WebRequestInterceptor owner;
    public final int kind;

    public ProviderFactory(WebRequestInterceptor owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                String css = owner.activity.getConfig().json.optString("injectCss", "");
                if (css.trim().isEmpty()) return null;
                return "(function(){if(document.getElementById('__fhta_css')||!document.documentElement)return;var s=document.createElement('style');s.id='__fhta_css';s.textContent="
                        + JSONObject.quote(css) + ";(document.head||document.documentElement).appendChild(s);})();";
            case 1:
                return BRIDGE_SCRIPT;
            case 2:
                return null;
            default:
                return new AssetCache((LruCache<String, byte[]>) owner.lruCacheFactory.getValue(), owner.activity.getAssets(), null);
        }
    }
}
