package jp.ne.taldevo.helpcall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import jp.co.ralvivia.rd.dispaudio.app.helpnet.HelpNetService;
import jp.ne.taldevo.helpcall.type13m.HelpCallService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test host: does for the app what Android does, creating the services the app starts or binds
 * and handing them their intents. Test code only.
 */
public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<HelpNetService> net;
    public ServiceController<HelpCallService> call;
    public ActivityController<HelpCallActivity> activity;

    public AppHost grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        return this;
    }

    /** Makes HelpNetService bindable, as Android would create it for bindService. */
    public AppHost prepareHelpNetService() {
        net = Robolectric.buildService(HelpNetService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HelpNetService.class), net.get().onBind(new Intent()));
        return this;
    }

    /** Starts the launcher activity and delivers the service starts it asked for. */
    public AppHost launch() {
        activity = Robolectric.buildActivity(HelpCallActivity.class).setup();
        ShadowLooper.idleMainLooper();
        deliverServiceStarts();
        return this;
    }

    /** Hands every recorded startService / startForegroundService to its service. */
    public void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(HelpNetService.class.getName())) {
                if (net == null) {
                    net = Robolectric.buildService(HelpNetService.class, intent).create();
                }
                net.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(HelpCallService.class.getName())) {
                if (call == null) {
                    call = Robolectric.buildService(HelpCallService.class, intent).create();
                }
                call.withIntent(intent).startCommand(0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
