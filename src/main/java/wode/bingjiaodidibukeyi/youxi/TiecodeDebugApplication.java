/*
 * On init, installs the crash handler first, then starts log reading for this application with a
 * fixed identifier string.
 */
package wode.bingjiaodidibukeyi.youxi;

import framework.runtime.core.BaseApplication;

import tdr.util.CrashHandler;
import tdr.util.TDRLogcatReader;

public class TiecodeDebugApplication extends BaseApplication {

    @Override
    public void onInit() {
        // 初始化错误处理类
        CrashHandler.getInstance().init();
        TDRLogcatReader.onContext(this, "com.tiecode.develop");
    }
}
