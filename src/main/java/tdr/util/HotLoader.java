/*
 * Applies a patch directory to the running app in three steps: native libraries from
 * native_lib/<ABI> are copied into the app's native library directory, the res.ap_ package is
 * added to the context's AssetManager by reflection, and every top-level .dex, .apk or .jar file
 * is loaded through a DexClassLoader whose dex elements are then placed ahead of the app's own in
 * its PathClassLoader. The first two steps catch and print their own exceptions, so a failure
 * there does not stop the dex step; anything thrown by the dex step is caught and printed by load.
 * The dex step reads and replaces BaseDexClassLoader.pathList.dexElements through reflection, so
 * classes not yet loaded are looked up in the patch before the app's original files.
 */
package tdr.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;

/**
 * 热加载
 */
public final class HotLoader {
    private static final String TAG = "Tiecode HotLoader";
    private static final String APK_SUFFIX = ".apk";
    private static final String JAR_SUFFIX = ".jar";
    private static final String DEX_SUFFIX = ".dex";

    /**
     * Names of framework fields reached through reflection: the pathList object held by
     * BaseDexClassLoader and the dexElements array inside it.
     */
    private static final String FIELD_PATH_LIST = "pathList";
    private static final String FIELD_DEX_ELEMENTS = "dexElements";
    private static final String NAME_BASE_DEX_CLASS_LOADER = "dalvik.system.BaseDexClassLoader";

    /**
     * Fixed names used with the patch directory: native_lib/<ABI>/ holds .so files and res.ap_ the
     * resources; odex names the private app directory given to DexClassLoader for its optimized
     * output.
     */
    private static final String LIB_DIR_NAME = "native_lib";
    private static final String RES_APK_NAME = "res.ap_";
    private static final String OPTIMIZE_DEX_DIR = "odex";

    /**
     * 热重载补丁
     *
     * @param context 上下文
     * @param dirPath 补丁目录
     */
    public static void load(Context context, String dirPath) {
        // A null context ends the call silently, while a missing patch directory is only logged.
        if (context == null) {
            return;
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            Log.e(TAG, "Hot load failed!");
            return;
        }
        try {
            updateNativeLib(context, dir);
            updateResources(context, dir);
            updateDex(context, dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理 so
     *
     * @param context 上下文
     * @param dir     补丁目录
     */
    public static void updateNativeLib(Context context, File dir) {
        try {
            // Files are copied straight into the app's native library directory under their own
            // names, replacing files of the same name; e.g. native_lib/arm64-v8a/libfoo.so
            // overwrites libfoo.so there.
            String libraryDir = context.getApplicationInfo().nativeLibraryDir;
            File libDir = new File(dir, LIB_DIR_NAME + File.separator + getSupportedABI());
            File[] files = libDir.listFiles();
            // listFiles returns null when the ABI folder is absent, so a patch without native
            // libraries is skipped.
            if (files != null) {
                for (File file : files) {
                    copyFile(file, new File(libraryDir, file.getName()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only when the source is an existing regular file; missing parent directories are
     * created, the FileOutputStream truncates any existing target, and the channel transfer writes
     * inChannel.size() bytes from position 0. Copy errors are printed rather than thrown.
     */
    private static void copyFile(File srcFile, File desFile) throws IOException {
        if (srcFile.exists() && srcFile.isFile()) {
            File fileParents = desFile.getParentFile();
            if (fileParents != null) {
                if (!fileParents.exists()) {
                    fileParents.mkdirs();
                }
                if (!desFile.exists()) {
                    desFile.createNewFile();
                }
                try (FileInputStream fis = new FileInputStream(srcFile);
                     FileOutputStream fos = new FileOutputStream(desFile);
                     FileChannel inChannel = fis.getChannel();
                     FileChannel outChannel = fos.getChannel()) {
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks the device ABI matching the process bitness, treating a name that contains "64" as
     * 64-bit; before API 23 Process.is64Bit is unavailable, so the process is assumed 64-bit. E.g.
     * SUPPORTED_ABIS {arm64-v8a, armeabi-v7a, armeabi} in a 32-bit process gives armeabi-v7a; with
     * no match the first ABI is used, and before API 21 the single CPU_ABI.
     */
    private static String getSupportedABI() {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 32 位进程只能加载 32 位 so
            boolean is64Bit = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Process.is64Bit();
            for (String abi : Build.SUPPORTED_ABIS) {
                if (abi.contains("64") == is64Bit) {
                    result = abi;
                    break;
                }
            }
            if (result == null) {
                result = Build.SUPPORTED_ABIS[0];
            }
        } else {
            result = Build.CPU_ABI;
        }
        return result;
    }

    /**
     * 处理资源包
     *
     * @param context 上下文
     * @param dir     补丁目录
     */
    public static void updateResources(Context context, File dir) {
        try {
            AssetManager assetManager = context.getAssets();
            // addAssetPath is looked up on the runtime AssetManager class, so if it is absent the
            // exception is only printed; the path added is dir/res.ap_ whether or not that file
            // exists.
            Method addAssetPathMethod = assetManager.getClass().getMethod("addAssetPath", String.class);
            // 重载
            addAssetPathMethod.invoke(assetManager, dir + File.separator + RES_APK_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("all")
    private static void updateDex(Context context, File dir)
            throws NoSuchFieldException, ClassNotFoundException, IllegalAccessException {
        // getDir returns the private odex directory, passed to DexClassLoader as its optimized
        // output directory.
        File odexDir = context.getDir(OPTIMIZE_DEX_DIR, Context.MODE_PRIVATE);
        if (!odexDir.exists()) {
            odexDir.mkdir();
        }
        File[] files = dir.listFiles();
        // An empty or unreadable patch directory leaves the app's class loader untouched.
        if (files == null || files.length == 0) {
            return;
        }

        String dexPath = getPatchDexPath(files);
        String optimizeDir = odexDir.getAbsolutePath();

        // 获取当前进程的 ClassLoader
        PathClassLoader pathLoader = (PathClassLoader) context.getClassLoader();
        // The cast throws if the context's loader is not a PathClassLoader, which load catches;
        // the patch loader is used here only to build dex elements for the patch files, which are
        // then moved into the app loader.
        DexClassLoader dexLoader = new DexClassLoader(dexPath, optimizeDir, null, pathLoader);
        // 拿到系统 DexElements
        Object systemDexElements = getDexElements(pathLoader);
        // 热加载 DexElements
        Object patchDexElements = getDexElements(dexLoader);
        // 混合
        Object combineDexElements = combineElementArray(systemDexElements, patchDexElements);
        // 重写赋值 DexElements
        setDexElements(pathLoader, combineDexElements);
    }

    /**
     * Joins the absolute paths of .dex, .apk and .jar files with File.pathSeparator in listFiles
     * order; e.g. a.dex, res.ap_, b.jar gives "/p/a.dex:/p/b.jar" on Android. res.ap_ and the
     * native_lib folder do not match, and with no match the result is an empty string.
     */
    private static String getPatchDexPath(File[] files) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.getName().endsWith(DEX_SUFFIX) || file.getName().endsWith(APK_SUFFIX) || file.getName().endsWith(JAR_SUFFIX)) {
                if (builder.length() > 0) {
                    builder.append(File.pathSeparator);
                }
                builder.append(file.getAbsolutePath());
            }
        }
        return builder.toString();
    }

    /**
     * Builds a new array of the system array's element type with patch elements first; e.g. 2
     * patch and 3 system elements give [p0, p1, s0, s1, s2]. Lookups walk dexElements in order, so
     * patch classes are found before same-named original ones.
     */
    private static Object combineElementArray(Object system, Object patch) {
        Class<?> clazz = system.getClass().getComponentType();
        int systemLength = Array.getLength(system);
        int patchLength = Array.getLength(patch);
        Object combined = Array.newInstance(clazz, systemLength + patchLength);
        System.arraycopy(patch, 0, combined, 0, patchLength);
        System.arraycopy(system, 0, combined, patchLength, systemLength);
        return combined;
    }

    /**
     * pathList is looked up on BaseDexClassLoader itself because getDeclaredField does not search
     * superclasses and the loaders passed in are its subclasses; dexElements is looked up on the
     * runtime class of the pathList object.
     */
    private static Object getDexElements(ClassLoader loader) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // BaseDexClassLoader 中的 DexPathList pathList 字段
        Class<?> clzBaseDexLoader = Class.forName(NAME_BASE_DEX_CLASS_LOADER);
        Field pathListField = clzBaseDexLoader.getDeclaredField(FIELD_PATH_LIST);
        pathListField.setAccessible(true);
        Object pathListObject = pathListField.get(loader);
        // DexPathList 中的 Element[] dexElements 字段
        Class<?> clzDexPathList = pathListObject.getClass();
        Field dexElementsField = clzDexPathList.getDeclaredField(FIELD_DEX_ELEMENTS);
        dexElementsField.setAccessible(true);
        return dexElementsField.get(pathListObject);
    }

    /**
     * Same field walk as getDexElements, but stores the given array into the loader's existing
     * pathList, so later class lookups through that loader use it.
     */
    private static void setDexElements(ClassLoader loader, Object dexElements) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // BaseDexClassLoader 中的 DexPathList pathList 字段
        Class<?> clz = Class.forName(NAME_BASE_DEX_CLASS_LOADER);
        Field pathListField = clz.getDeclaredField(FIELD_PATH_LIST);
        pathListField.setAccessible(true);
        Object pathListObject = pathListField.get(loader);
        // DexPathList 中的 Element[] dexElements 字段
        Class<?> clzDexPathList = pathListObject.getClass();
        Field dexElementsField = clzDexPathList.getDeclaredField(FIELD_DEX_ELEMENTS);
        dexElementsField.setAccessible(true);
        // 赋值
        dexElementsField.set(pathListObject, dexElements);
    }
}
