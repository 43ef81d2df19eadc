package jp.ne.taldevo.helpcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageReceiver extends BroadcastReceiver {

    private final Receiver owner;

    /**
     * owner is the Receiver that registers this receiver; it gets each intent, whatever context
     * the broadcast is delivered with.
     */
    public MessageReceiver(Receiver owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        owner.onReceive(intent);
    }
}
