// Stand-in for the app framework's runtime, which no registry serves: only what the app calls.
package framework.runtime.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 窗口基类: onInit 在窗口创建时运行
 */
public class BaseWindow extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onInit();
    }

    public void onInit() {
    }

    public void setLayout(View layout) {
        setContentView(layout);
    }
}
