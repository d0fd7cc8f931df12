/*
 * Tests the zfsim and zfnzsim key types against SoftToken keys found through a Bluetooth discovery
 * driven by broadcasts. issue prepares the SoftToken for the type's SDK with an auth key and an
 * admin PIN derived from its serial, plus the single application TELLAFEN. discover runs
 * listDevice on its own thread while the test thread waits for discovery to start, then broadcasts
 * a found device and the end of discovery. formatted chains the two, opens the one device and
 * formats it. job logs in and exercises RSA and SM2 containers, symmetric keys and a data file;
 * other tests cover 2048-bit RSA, SMS4 chaining with a refused final step, and error cases.
 */
package com.tellafen.crypto.imp.zfsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.tellafen.crypto.Container;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.SKey;
import com.tellafen.crypto.exception.SymCryptException;
import com.tellafen.crypto.imp.DeviceJobs;
import com.tellafen.crypto.imp.zfnzsim.DeviceZfnzsim;
import com.zf.softtoken.SoftToken;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org2.bouncycastle.util.encoders.Hex;

/** ZF SIM keys (zfsim, zfnzsim) found by a Bluetooth discovery. */
@RunWith(RobolectricTestRunner.class)
public class ZfSimDeviceTest {
    private static final byte[] DATA = "data signed and encrypted on the SIM key".getBytes();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The Bluetooth scan and connect permissions and LE support are in place before any test
        // starts a device listing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Lists the devices of providers/TYPE.xml while the adapter's discovery finds a device of that name. */
    private List<Device> discover(String type, String name) throws Exception {
        final ProviderManager pm = DeviceJobs.started(activity, type);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device's name, set below, is the only thing that differs between the zfsim and
        // zfnzsim runs.
        BluetoothDevice bt = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setName(name);
        // A one-slot array carries the list out of the anonymous thread, which cannot assign a
        // local variable.
        final Object[] found = new Object[1];
        // listDevice runs on its own thread, so this thread stays free to send the discovery
        // broadcasts while the listing waits.
        Thread scan = new Thread() {
            public void run() {
                found[0] = pm.listDevice();
            }
        };
        scan.start();
        // The loop waits up to 500 times 10 ms, 5 seconds, for discovery to start, so the found
        // broadcast is not sent before it.
        for (int i = 0; i < 500 && !adapter.isDiscovering(); i++) {
            Thread.sleep(10);
        }
        // The found device carries the name set above and an RSSI of -40.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling the main looper delivers the queued broadcasts; the join then returns once
        // listDevice has stored its result.
        shadowOf(Looper.getMainLooper()).idle();
        scan.join();
        @SuppressWarnings("unchecked")
        List<Device> devices = (List<Device>) found[0];
        return devices;
    }

    /**
     * The key as issued: device auth key and admin PIN derived from its serial (as the SIM key
     * code derives them), holding the application TELLAFEN.
     */
    private static void issue(String sdk) throws Exception {
        SoftToken t = SoftToken.of(sdk);
        // Worked sizes: the 20-byte SHA-1 of the serial Base64-encodes to 28 bytes. Bytes 0 to 15
        // become the auth key and bytes 22 to 27 the admin PIN.
        byte[] md = Base64.getEncoder().encode(MessageDigest.getInstance("SHA-1").digest(t.serial.getBytes()));
        t.authKey = Arrays.copyOf(md, 16);
        // Clearing the apps leaves TELLAFEN as the only application on the key.
        t.apps.clear();
        t.createApp("TELLAFEN", new String(md, md.length - 6, 6), 6, "000000", 10);
    }

    /** The one key found, opened and formatted (user PIN 123456). */
    private Device formatted(String type, String name) throws Exception {
        // Each type has its own SDK name, and the token is issued before discovery finds it.
        issue("zfsim".equals(type) ? "zf.smart" : "zf.nzsmart");
        Device d = DeviceJobs.single(discover(type, name));
        d.open();
        // Formatting uses an empty first argument and the label ZF TEST.
        d.format("", "ZF TEST");
        return d;
    }

    @Test
    public void zfsimJob() throws Exception {
        Device d = formatted("zfsim", "ZHONGFU-SIMKEY-V2.0 0042");
        // The zfsim type must yield exactly DeviceZfsim, not another device class.
        assertEquals(DeviceZfsim.class, d.getClass());
        job(d);

        // the session key is the caller's: SMS4/ECB of the standard SM4 example (key = plaintext)
        byte[] example = Hex.decode("0123456789abcdeffedcba9876543210");
        SKey key = d.importKey("sm4", "SMS4/ECB/NoPadding", example);
        // ECB with NoPadding encrypts the single 16-byte block without using the zero IV.
        byte[] enc = d.createSymCrypter("SMS4/ECB/NoPadding", true, key, new byte[16]).symCrypt(example);
        assertEquals("681edf34d206965e86b3e94f536e4246", new String(Hex.encode(enc)));
    }

    @Test
    public void zfnzsimJob() throws Exception {
        Device d = formatted("zfnzsim", "13800138000F");
        assertEquals(DeviceZfnzsim.class, d.getClass());
        job(d);
    }

    private void job(Device d) throws Exception {
        d.login("123456");
        // Each pass certifies a container named after the type and signs with the matching
        // algorithm, SHA1WithRSA or SM3WithSM2.
        for (String type : new String[] {"RSA", "SM2"}) {
            Container rc = DeviceJobs.certified(d, type, type, "zf " + type);
            DeviceJobs.signs(rc, "RSA".equals(type) ? "SHA1WithRSA" : "SM3WithSM2", DATA);

            // an exchange key pair imported, then encryption with it
            if ("RSA".equals(type)) {
                // A fresh 1024-bit RSA private key is imported as the exchange pair. Encrypting
                // with the true-mode crypter and decrypting with the false-mode one must give DATA
                // back.
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                rc.importKeyPair(g.generateKeyPair().getPrivate().getEncoded(), null);
                assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(rc.createAsymCrypter(true).crypt(DATA)));
            } else {
                DeviceJobs.sm2Exchange(rc, DATA);
            }
        }

        // Symmetric work covers SMS4 in CBC with PKCS5 padding and DESede in ECB without padding.
        DeviceJobs.symKeys(d, DATA, "SMS4/CBC/PKCS5Padding", "DESede/ECB/NoPadding");
        DeviceJobs.dataFile(d, DATA, false);
    }

    /** An exchange key pair imported under a 2048-bit sign key, then encryption with it. */
    @Test
    public void rsa2048() throws Exception {
        // Both key types run in turn, each freshly issued, discovered and formatted.
        for (String[] key : new String[][] {{"zfsim", "ZHONGFU-SIMKEY-V2.0 0042"}, {"zfnzsim", "13800138000F"}}) {
            Device d = formatted(key[0], key[1]);
            d.login("123456");
            // A new RSA container gets a 2048-bit sign key, then a 2048-bit exchange key is
            // imported into the first listed container.
            d.createContainer("RSA").generateKeyPair(2048);
            Container c = d.listContainer().get(0);
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            c.importKeyPair(g.generateKeyPair().getPrivate().getEncoded(), null);
            // The type name is the assertion message, so a failure shows which key type broke.
            assertArrayEquals(key[0], DATA, c.createAsymCrypter(false).crypt(c.createAsymCrypter(true).crypt(DATA)));
        }
    }

    /** SMS4 in CBC mode chains its blocks, and a final step that the key refuses fails instead of giving no bytes. */
    @Test
    public void sms4CbcAndRefusedFinal() throws Exception {
        byte[] example = Hex.decode("0123456789abcdeffedcba9876543210");
        // The 16-byte example is repeated into 32 bytes, giving two identical blocks.
        byte[] twice = Arrays.copyOf(example, 32);
        System.arraycopy(example, 0, twice, 16, 16);
        for (String[] key : new String[][] {{"zfsim", "ZHONGFU-SIMKEY-V2.0 0042"}, {"zfnzsim", "13800138000F"}}) {
            Device d = formatted(key[0], key[1]);
            SKey k = d.importKey("sm4", "SMS4/CBC/NoPadding", example);
            byte[] enc = d.createSymCrypter("SMS4/CBC/NoPadding", true, k, new byte[16]).symCrypt(twice);
            // With a zero IV, the first CBC block is the plain ECB encryption of the example, so
            // it matches the known ciphertext.
            assertEquals(key[0], "681edf34d206965e86b3e94f536e4246", new String(Hex.encode(enc, 0, 16)));
            // The second block is chained on the first ciphertext, so equal plaintext blocks give
            // different ciphertext.
            assertFalse(key[0], Arrays.equals(Arrays.copyOf(enc, 16), Arrays.copyOfRange(enc, 16, 32)));
            try {
                // Five bytes are not a whole 16-byte block under NoPadding, so the call must end
                // in SymCryptException.
                d.createSymCrypter("SMS4/ECB/NoPadding", true, k, new byte[16]).symCrypt(new byte[5]);
                fail(key[0]);
            } catch (SymCryptException e) {
            }
        }
    }

    @Test
    public void faults() throws Exception {
        Device d = formatted("zfsim", "ZHONGFU-SIMKEY-V2.0 0042");
        // Retry counting runs before login; the later checks run after it.
        DeviceJobs.retriesCounted(d);
        d.login("123456");
        DeviceJobs.containerGone(d, "SM2");
        DeviceJobs.noData(d, "missing file");
        DeviceJobs.noKey(d, "RC4");
    }
}
