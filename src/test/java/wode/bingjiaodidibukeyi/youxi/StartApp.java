package wode.bingjiaodidibukeyi.youxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: creates the app from the manifest, opens
 * GameDetailPage and prints what the window holds. Run with: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        GameDetailPage page = Robolectric.buildActivity(GameDetailPage.class).setup().get();
        ViewGroup.LayoutParams size = page.rootLayout.getLayoutParams();
        System.out.println("app: " + app.getClass().getName()
                + ", label " + app.getPackageManager().getApplicationLabel(app.getApplicationInfo()));
        System.out.println("window: " + page.getClass().getName() + ", root layout " + size.width + " x "
                + size.height + ", children: " + page.rootLayout.getChildCount() + " ("
                + page.rootLayout.getChildAt(0).getClass().getSimpleName() + ")");
        System.out.println("browser loaded: " + shadowOf(page.webView).getLastLoadedUrl());
    }
}
