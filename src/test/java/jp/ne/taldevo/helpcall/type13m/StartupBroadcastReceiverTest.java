/*
 * Checks that the boot-completed broadcast starts HelpCallService only when ActivityManager does
 * not list it as running. The test first fills the shadow's running-service list with
 * HelpCallService and expects no start. It then empties the list and expects exactly one start of
 * that component.
 */
package jp.ne.taldevo.helpcall.type13m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Collections;

import jp.ne.taldevo.helpcall.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartupBroadcastReceiverTest {

    @Test
    public void bootStartsHelpCallServiceUnlessItRuns() {
        AppHost host = new AppHost().grantPermissions();
        ActivityManager am = host.app.getSystemService(ActivityManager.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host.app, HelpCallService.class);

        // Already running: the boot broadcast starts nothing.
        shadowOf(am).setServices(Collections.singletonList(running));
        // idleMainLooper lets the receiver run before the queue of started services is checked.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(am).setServices(Collections.emptyList());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(new ComponentName(host.app, HelpCallService.class),
                shadowOf(host.app).getNextStartedService().getComponent());
        // getNextStartedService has removed that start, so an empty queue shows that the boot
        // started the service only once.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }
}
