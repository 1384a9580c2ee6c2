// Stand-in for the app framework's runtime, which no registry serves: only what the app calls.
package framework.runtime.core;

import android.app.Application;

/**
 * 应用程序基类: onInit 在应用创建时运行
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        onInit();
    }

    public void onInit() {
    }
}
