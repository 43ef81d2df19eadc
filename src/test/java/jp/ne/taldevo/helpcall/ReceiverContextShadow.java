package jp.ne.taldevo.helpcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * Android hands a registered receiver the context that registered it (the activity or service);
 * Robolectric hands it the sender's. This shadow hands the receivers of the components passed to
 * attach() (those the component keeps in its fields) their component, as Android does.
 * Test code only: @Config(shadows = ReceiverContextShadow.class).
 */
@Implements(BroadcastReceiver.class)
public class ReceiverContextShadow extends ShadowBroadcastReceiver {

    private static final Map<Object, Context> OWNERS = Collections.synchronizedMap(new WeakHashMap<Object, Context>());

    @RealObject
    private BroadcastReceiver self;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        Context owner = OWNERS.get(self);
        super.onReceive(owner != null ? owner : context, intent, abort);
    }

    /** Records the receivers each component holds in its fields as registered by it. */
    public static void attach(Context... components) throws IllegalAccessException {
        for (Context c : components) {
            for (Class<?> k = c.getClass(); !k.getName().startsWith("android."); k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (BroadcastReceiver.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        if (f.get(c) != null) {
                            OWNERS.put(f.get(c), c);
                        }
                    }
                }
            }
        }
    }
}
