/*
 * Shows the phone's bonded Bluetooth devices as a plain list and returns the tapped device's
 * address to the activity that started it. The result is set to cancelled before anything else, so
 * backing out, or having nothing to tap, returns no address. A tap replaces that result with
 * RESULT_OK and the address, then finishes. The addresses list and the adapter are filled in the
 * same loop, so a row's position is also its index into addresses.
 */
package jp.ne.taldevo.helpcall.type13m.tester;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices. The chosen device's address goes back to the caller under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving without a choice returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private final List<String> addresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving without a tap, including when there is no adapter, reports
        // cancelled.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter gives null on a device without Bluetooth; the list then stays empty.
        if (bt != null) {
            for (BluetoothDevice device : bt.getBondedDevices()) {
                addresses.add(device.getAddress());
                adapter.add(device.getName() + "\n" + device.getAddress());
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes addresses directly because each row was added together with its
                // address and in the same order.
                Intent result = new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        setContentView(list);
    }
}
