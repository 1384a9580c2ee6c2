/*
 * Builds a window whose whole content is a browser component inside a root layout, and loads one
 * fixed web page as soon as the window initializes.
 */
package wode.bingjiaodidibukeyi.youxi;

import android.view.ViewGroup;

import framework.runtime.core.LayoutComponent;
import framework.runtime.core.BaseWindow;
import framework.runtime.core.BrowserComponent;

public class GameDetailPage extends BaseWindow {

    /**
     * Public and assigned only in onInit, so both fields stay null until it runs.
     */
    public LayoutComponent rootLayout;
    public BrowserComponent webView;

    /**
     * Attaches the layout to the window, then creates and adds the browser, and loads the page
     * last.
     */
    @Override
    public void onInit() {
        // 创建根布局
        rootLayout = new LayoutComponent(this);
        // 设置根布局
        setLayout(rootLayout);

        // 创建 webView
        webView = new BrowserComponent(this);
        // 设置大小
        rootLayout.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 添加到根布局
        rootLayout.addComponent(webView);

        // 加载web
        webView.loadUrl("https://avg.163.com/game/detail/460239");
    }
}
