package stubs;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a paired Bluetooth ESC/POS receipt printer. pair() makes it the adapter's one
 * bonded device, switches Bluetooth on, grants BLUETOOTH_CONNECT, and takes the place of the
 * output stream of the host's shared RFCOMM socket, so it receives every byte a driver sends.
 * text() reads them as a printer would: the ESC/POS commands for alignment, feed and cut act on
 * the paper, the others are left out.
 */
public final class BluetoothPrinterStandIn extends PipedOutputStream {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public static BluetoothPrinterStandIn pair(String name, String address) throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        BluetoothPrinterStandIn printer = new BluetoothPrinterStandIn();
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(printer);
        return printer;
    }

    @Override
    public synchronized void write(int b) {
        received.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        received.write(b, off, len);
    }

    @Override
    public void flush() {
    }

    public synchronized byte[] bytes() {
        return received.toByteArray();
    }

    public String text() {
        byte[] bytes = bytes();
        Paper paper = new Paper();
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] != 0x1B && bytes[i] != 0x1D) {
                chars.append((char) bytes[i]);
                continue;
            }
            paper.print(chars.toString());
            chars.setLength(0);
            char command = (char) bytes[i + 1];
            if (command == '@') {
                paper.reset();
                i += 1;
                continue;
            }
            int n = bytes[i + 2];
            if (command == 'a') paper.align(n);
            else if (command == 'd') paper.feed(n);
            else if (command == 'V') paper.cut();
            i += 2;
        }
        paper.print(chars.toString());
        return paper.text();
    }
}
