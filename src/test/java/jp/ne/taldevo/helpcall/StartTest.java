/*
 * Launches the app through AppHost with permissions granted and a HelpNetService ready, then
 * checks that both services run in the foreground, one connection is bound and the launcher shows
 * the information text.
 */
package jp.ne.taldevo.helpcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsBothServicesAndShowsInformation() {
        AppHost host = new AppHost().grantPermissions().prepareHelpNetService().launch();

        assertNotNull(host.net);
        assertNotNull(host.call);
        // After launch exactly one ServiceConnection is still bound on the application.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        // HelpNetService runs in the foreground, its HelpNetManager built and waiting for the head unit.
        assertNotNull(shadowOf(host.net.get()).getLastForegroundNotification());
        assertEquals(1, host.net.get().getHelpNetState());
        assertNotNull(shadowOf(host.call.get()).getLastForegroundNotification());
        TextView message = host.activity.get().findViewById(R.id.messageText);
        assertEquals(host.app.getString(R.string.information), message.getText().toString());
    }
}
