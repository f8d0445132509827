package xyz.mivatix.hisab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void launcherStartBuildsBridgeWithBothPlugins() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Bridge bridge = activity.getBridge();
    assertTrue(bridge.getPlugin("SmsReader").getInstance() instanceof SmsReaderPlugin);
    assertTrue(bridge.getPlugin("AppLock").getInstance() instanceof AppLockPlugin);
    Resources res = RuntimeEnvironment.getApplication().getResources();
    assertEquals("ic_stat_hisab", res.getResourceEntryName(R.drawable.ic_stat_hisab));
    assertEquals("Hisab", res.getString(R.string.app_name));
  }
}
