/*
 * Callback that MessageReceiver forwards each broadcast intent to, without the delivering Context.
 */
package jp.ne.taldevo.helpcall;

import android.content.Intent;

public interface Receiver {
    public void onReceive(Intent intent);
}
