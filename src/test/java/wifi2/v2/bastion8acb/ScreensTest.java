/*
 * Opens each screen under Robolectric and checks that a view from its layout is present.
 */
package wifi2.v2.bastion8acb;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    @Test
    public void everyScreenOpensWithItsLayout() {
        assertNotNull(open(TestAcbActivity.class, null).findViewById(R.id.rlACB_cell8));
        assertNotNull(open(SetsActivity.class, null).findViewById(R.id.btnAbout));
        assertNotNull(open(DeviceListActivity.class, null).findViewById(R.id.lvDevices));
        assertNotNull(open(SetCapacityLimitActivity.class, null).findViewById(R.id.seekBar));
        // FileDialogActivity builds its first folder from START_PATH, so the intent must carry
        // one; here /download lists only the way up.
        Intent files = new Intent(RuntimeEnvironment.getApplication(), FileDialogActivity.class)
                .putExtra("START_PATH", "/download");
        assertNotNull(open(FileDialogActivity.class, files).findViewById(R.id.lvFiles));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        // The activity is destroyed before it is returned, but its view tree can still be
        // searched.
        controller.pause().stop().destroy();
        return activity;
    }
}
