/*
 * Finds one USB fingerprint reader by fixed vendor and product ids, gets the user's permission
 * when needed, opens it and exchanges framed bulk transfers with it. requestDevicePermission opens
 * the device at once if permission is already held. Otherwise it registers PermissionReceiver and
 * asks the system, and the receiver opens the device when the grant arrives. openDevice claims
 * interface 0 and records the bulk endpoints and their packet sizes, which every later transfer
 * relies on. Each command goes out as a 31-byte block, then a data phase, then a 13-byte status
 * read, all split into packet-sized chunks through one shared 512-byte buffer.
 */
package com.example.idfpr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

public class FingerprintUsbController {
    private static String TAG     = "USBController";
    /**
     * Broadcast action used both in the permission PendingIntent and in the receiver's filter, so
     * the system's reply reaches PermissionReceiver.
     */
    private static String ACTION_USB_PERMISSION = "com.aspl_gz.USB_PERMISSION";

    private UsbDevice device          = null;
    private UsbDeviceConnection connection  = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint inEndpoint    = null;
    private UsbEndpoint outEndpoint   = null;
    /**
     * Staging area for every bulk transfer, 512 bytes long, so neither endpoint's max packet size
     * may exceed it or the chunk copy throws; because it is shared, only one transfer may run at a
     * time.
     */
    private byte[] buffer;
    /**
     * Both packet sizes stay zero until openDevice succeeds, and bulkRead and bulkWrite divide by
     * them.
     */
    private int inPacketSize;
    private int outPacketSize;
    /**
     * Set true only after openDevice has found the endpoints; cleared by closeConnection.
     */
    private boolean connected;
    private Context context;                             // Principal context
    private PermissionReceiver permissionReceiver;
    private FingerprintCallback listener;

    /**
     * The only ids that requestDevicePermission, scanForDevice and the receiver accept; they are
     * set in the constructor.
     */
    private int vendorId, productId;
    private UsbManager usbManager;

    // This inner class is used to process the system message when the user can accept the USB connection
    final class PermissionReceiver extends BroadcastReceiver {
        private final PermissionCallback callback;

        public PermissionReceiver(PermissionCallback callback) {
            this.callback       = callback;
        }
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Unregisters first, so each registration made by requestDevicePermission answers a
            // single broadcast; a later request registers the receiver again.
            FingerprintUsbController.this.context.unregisterReceiver(this);

            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                    logDebug("Permission granted");
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        // The granted device is checked again against the reader's ids; on a
                        // mismatch nothing happens and no listener method is called.
                        if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                            openDevice(device);
                        }
                    } else {
                        listener.onDeviceNotFound();
                    }
                } else {
                    // On denial the callback given by the constructor only logs the device id, and
                    // then the listener is told.
                    callback.onPermissionDenied((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
                    listener.onPermissionDenied();
                }
            }
        }
    }

    public FingerprintUsbController() {
    }

    // The given vendor and product ids are not used; the reader's fixed ids are taken instead
    public FingerprintUsbController(Activity activity, FingerprintCallback listener, int VID, int PID) {
        this.listener           = listener;
        context                 = activity.getApplicationContext();
        usbManager              = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        vendorId                = 8201;
        productId               = 30264;
        buffer                  = new byte[512];
        connected               = false;
        connection              = null;
        usbInterface            = null;
        inEndpoint              = null;
        outEndpoint             = null;

        // This callback, used by the receiver on denial, only logs; the callback that actually
        // asks for permission is built in requestDevicePermission.
        permissionReceiver = new PermissionReceiver(new PermissionCallback() {
            @Override
            public final void onPermissionDenied(UsbDevice device) {
                logDebug("Permission denied on " + device.getDeviceId());
            }
        });
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example after onReceive has already removed it, so that case is ignored and stop works in
     * either state.
     */
    private void stop() {
        try {
            context.unregisterReceiver(permissionReceiver);
        } catch (IllegalArgumentException e) {
            //ignore exception
        }
    }

    /**
     * Searches the attached devices for the reader and then opens it, starts a permission request,
     * or reports onDeviceNotFound; it returns true in every case, so callers learn the outcome
     * only through the listener.
     */
    public final boolean requestDevicePermission() {
        // Despite its name, this callback starts the request: it registers the receiver and asks
        // the system, whose answer arrives later in PermissionReceiver.onReceive.
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public final void onPermissionDenied(UsbDevice device) {
                UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                // setPackage keeps the broadcast inside this app, and FLAG_MUTABLE lets the system
                // add the device and grant extras that onReceive reads.
                PendingIntent mIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                // Registered before requestPermission, so the receiver is already listening when
                // the reply is broadcast.
                context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
                usbManager.requestPermission(device, mIntent);
            }
        };
        boolean found = false;

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                found = true;
                if (usbManager.hasPermission(device)) {
                    openDevice(device);
                } else {
                    callback.onPermissionDenied(device);
                }
                // Only the first matching device is handled.
                break;
            }
        }

        if (!found) listener.onDeviceNotFound();

        return true;
    }

    /**
     * Runs a root shell and widens permissions on the USB device nodes; every failure, including a
     * missing su binary, is swallowed, so the caller cannot tell whether it worked.
     */
    public static void chmodDevices() {
        Process      process          = null;
        DataOutputStream outputStream = null;
        DataInputStream inputStream   = null;

        try {
            process        = Runtime.getRuntime().exec("/system/xbin/su");
            outputStream   = new DataOutputStream((process.getOutputStream()));
            inputStream    = new DataInputStream(process.getInputStream());

            outputStream.writeBytes("/system/bin/chmod -R 777 /dev/bus/usb \n");
            // The exit command ends the shell so that waitFor can return.
            outputStream.writeBytes(" exit \n");
            outputStream.flush();
            process.waitFor();
        } catch (Exception ignored) {
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream  != null) inputStream.close();
                if (process      != null) process.destroy();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Same search as requestDevicePermission, but the caller decides what happens when permission
     * is missing.
     */
    private void scanForDevice(PermissionCallback permissionCallback) {
        boolean deviceHandled = false;

        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId &&
                    device.getProductId() == productId) {
                deviceHandled = true;
                if (usbManager.hasPermission(device)) {
                    openDevice(device);
                } else {
                    permissionCallback.onPermissionDenied(device);
                }
                break;
            }
        }

        if (!deviceHandled) listener.onDeviceNotFound();
    }

    /**
     * Each early return leaves connected false and calls no listener method, so a failed open is
     * silent.
     */
    private void openDevice(UsbDevice device) {
        connection = usbManager.openDevice(device);
        if (device.getInterfaceCount() <= 0) return;
        // Passing true forces the claim, disconnecting a kernel driver bound to the interface if
        // necessary.
        if (!connection.claimInterface(device.getInterface(0), true)) return;

        usbInterface = device.getInterface(0);
        int endpoints = usbInterface.getEndpointCount();
        if (endpoints < 2) return;
        // When several bulk endpoints share a direction, the last one in the list is kept.
        for (int i = 0; i < endpoints; i++) {
            if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    inEndpoint = usbInterface.getEndpoint(i);
                } else {
                    outEndpoint = usbInterface.getEndpoint(i);
                }
            }
        }
        // These sizes set the chunk length; for example, with 64-byte packets a 31-byte command
        // block goes out in one transfer.
        inPacketSize = inEndpoint.getMaxPacketSize();
        outPacketSize = outEndpoint.getMaxPacketSize();
        connected = true;
        listener.onDeviceConnected();
    }

    public final void closeConnection() {
        // The null check makes a second call, or a call before any open, do nothing.
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            connected  = false;
        }
    }

    public final boolean isConnected() {
        return  connected;
    }

    /**
     * Runs three phases in order: the command block out, data in or out depending on read, then 13
     * status bytes in. A failure in any phase returns false and skips the rest. The status bytes
     * are read but never examined, so true only means that every transfer moved its full length.
     */
    private boolean sendCommand(byte[] data, int length, int timeout, boolean read) {
        byte[] cmdBlock = new byte[31];
        byte[] ansBlock = new byte[13];

        Arrays.fill(cmdBlock, (byte) 0);

        // The block starts with the ASCII signature USBC, followed by four fixed bytes.
        cmdBlock[0] = 'U';
        cmdBlock[1] = 'S';
        cmdBlock[2] = 'B';
        cmdBlock[3] = 'C';
        cmdBlock[4] = 0x28;
        cmdBlock[5] = 0x2B;
        cmdBlock[6] = 0x18;
        cmdBlock[7] = (byte) 0x89;

        // The data length is stored little-endian; for example, length 0x1234 gives bytes 8 to 11
        // as 0x34, 0x12, 0x00, 0x00.
        cmdBlock[8] = (byte) ( ( length ) & 0x000000FF);
        cmdBlock[9] = (byte) (((length) & 0x0000FF00) >> 8);
        cmdBlock[10] = (byte) (((length) & 0x00FF0000) >> 16);
        cmdBlock[11] = (byte) (((length) & 0xFF000000) >>> 24);

        // Byte 12 gives the direction: USB_DIR_IN when the device will send data, zero when the
        // host sends.
        if (read)
            cmdBlock[12] = (byte) UsbConstants.USB_DIR_IN;
        else
            cmdBlock[12] = 0x00;

        cmdBlock[13] = 0x00;
        cmdBlock[14] = 0x0A;
        cmdBlock[15] = (byte) 0xEF;

        if (read)
            cmdBlock[16] = (byte) 0xFF;
        else
            cmdBlock[16] = (byte) 0xFE;

        if (!bulkWrite(cmdBlock, 31, timeout))
            return false;

        if (read) {
            if (!bulkRead(data, length, timeout))
                return false;
        } else {
            if (!bulkWrite(data, length, timeout))
                return false;
        }

        return bulkRead(ansBlock, 13, timeout);
    }

    /**
     * Builds the same 31-byte block as sendCommand, but leaves the length field and direction byte
     * zero and copies the caller's command bytes from offset 15; it then sends data and reads the
     * 13 status bytes.
     */
    public final boolean sendWriteCommand(byte[] commandParams, int commandParamsCount, byte[] data, int dataCount, int timeout) {
        byte[] cmdBlock = new byte[31];
        byte[] ansBlock = new byte[13];

        cmdBlock[0] = 'U';
        cmdBlock[1] = 'S';
        cmdBlock[2] = 'B';
        cmdBlock[3] = 'C';
        cmdBlock[4] = 0x28;
        cmdBlock[5] = 0x2B;
        cmdBlock[6] = 0x18;
        cmdBlock[7] = (byte) 0x89;

        cmdBlock[8] = 0x00;
        cmdBlock[9] = 0x00;
        cmdBlock[10] = 0x00;
        cmdBlock[11] = 0x00;

        cmdBlock[12] = 0x00;

        cmdBlock[13] = 0x00;
        cmdBlock[14] = 0x0A;

        // commandParamsCount may be at most 16, the room left after offset 15 in the 31-byte
        // block, or arraycopy throws.
        System.arraycopy(commandParams, 0, cmdBlock, 15, commandParamsCount);

        if (!bulkWrite(cmdBlock, 31, timeout)) return false;

        if (!bulkWrite(data, dataCount, timeout)) return false;

        return bulkRead(ansBlock, 13, timeout);
    }

    /**
     * Like sendWriteCommand, but the direction byte marks device-to-host and the data phase reads
     * dataCount bytes into data.
     */
    public final boolean sendReadCommand(byte[] commandParams, int commandParamsCount, byte[] data, int dataCount, int timeout) {
        byte[] cmdBlock = new byte[31];
        byte[] ansBlock = new byte[13];

        cmdBlock[0] = 'U';
        cmdBlock[1] = 'S';
        cmdBlock[2] = 'B';
        cmdBlock[3] = 'C';
        cmdBlock[4] = 0x28;
        cmdBlock[5] = 0x2B;
        cmdBlock[6] = 0x18;
        cmdBlock[7] = (byte) 0x89;

        cmdBlock[8] = 0x00;
        cmdBlock[9] = 0x00;
        cmdBlock[10] = 0x00;
        cmdBlock[11] = 0x00;

        cmdBlock[12] = (byte) UsbConstants.USB_DIR_IN;

        cmdBlock[13] = 0x00;
        cmdBlock[14] = 0x0A;

        System.arraycopy(commandParams, 0, cmdBlock, 15, commandParamsCount);

        if (!bulkWrite(cmdBlock, 31, timeout)) return false;

        SystemClock.elapsedRealtime();
        // data must hold at least dataCount bytes.
        boolean readOk = bulkRead(data, dataCount, timeout);
        SystemClock.elapsedRealtime();
        if (!readOk) return false;

        return bulkRead(ansBlock, 13, timeout);
    }

    /**
     * Sends full packets of outPacketSize, then one shorter packet for the rest, each copied
     * through buffer; for example, 200 bytes with 64-byte packets go as 64, 64, 64 and 8. A short
     * or failed transfer returns false at once and the later chunks are not sent.
     */
    private boolean bulkWrite( byte[] data, final int length, int timeout) {
        int counter = 0;
        int times   = length / outPacketSize;
        int remain  = length % outPacketSize;

        for (int i = 0; i < times; i++) {
            System.arraycopy(data, counter * outPacketSize, buffer, 0, outPacketSize);
            if (connection.bulkTransfer(outEndpoint, buffer, outPacketSize, timeout) != outPacketSize) return false;
            counter++;
        }

        // With a remainder of zero nothing extra is sent, so length 0 makes no transfer and
        // returns true.
        if (remain > 0) {
            System.arraycopy(data, counter * outPacketSize, buffer, 0, remain);
            if (!(connection.bulkTransfer(outEndpoint, buffer, remain, timeout) == remain)) return false;
        }

        return true;
    }

    /**
     * Mirrors bulkWrite: each chunk lands in buffer first and is then copied to offset counter *
     * inPacketSize in data, so data must hold length bytes. Any short read fails the whole call.
     */
    private boolean bulkRead( byte[] data, final int length, int timeout) {
        int counter = 0;
        int times   = length / inPacketSize;
        int remain  = length % inPacketSize;

        for (int i = 0; i < times; i++) {
            if (!(connection.bulkTransfer(inEndpoint, buffer, inPacketSize, timeout) == inPacketSize)) return false;
            System.arraycopy(buffer, 0, data, counter * inPacketSize, inPacketSize);
            counter++;
        }

        if (remain > 0) {
            if (!(connection.bulkTransfer(inEndpoint, buffer, remain, timeout) == remain)) return false;
            System.arraycopy(buffer, 0, data, counter * inPacketSize, remain);
        }

        return true;
    }

    /**
     * Hook run when the reader lacks permission; one implementation here only logs, the other
     * starts the system request.
     */
    interface PermissionCallback {
        void onPermissionDenied(UsbDevice device);
    }

    private static void logDebug(Object message)   { Log.d(TAG, ">==< " + message.toString() + " >==<"); }
    private static void logError(Object message)   { Log.e(TAG, ">==< " + message.toString() + " >==<"); }
}
