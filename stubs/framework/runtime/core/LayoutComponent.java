// Stand-in for the app framework's runtime, which no registry serves: only what the app calls.
package framework.runtime.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 布局组件: 宽高 -1 为填充父布局
 */
public class LayoutComponent extends FrameLayout {

    public LayoutComponent(BaseWindow window) {
        super(window);
    }

    public void setWidth(int width) {
        ViewGroup.LayoutParams params = layoutParams();
        params.width = width;
        setLayoutParams(params);
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = layoutParams();
        params.height = height;
        setLayoutParams(params);
    }

    public void addComponent(View component) {
        addView(component);
    }

    private ViewGroup.LayoutParams layoutParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params != null ? params
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
