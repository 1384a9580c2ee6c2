// Stand-in for the app framework's runtime, which no registry serves: only what the app calls.
package framework.runtime.core;

import android.webkit.WebView;

/**
 * 浏览器组件
 */
public class BrowserComponent extends WebView {

    public BrowserComponent(BaseWindow window) {
        super(window);
    }
}
