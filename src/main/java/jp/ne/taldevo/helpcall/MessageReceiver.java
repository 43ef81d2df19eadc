package jp.ne.taldevo.helpcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    /**
     * The context must implement Receiver, or the cast throws ClassCastException.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((Receiver)context).onReceive(intent);
    }
}
