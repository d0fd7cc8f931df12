package com.tellafen.crypto.imp.zfsim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import com.tellafen.crypto.Signer;
import com.tellafen.crypto.exception.ContainerException;
import com.tellafen.crypto.exception.DataException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.KeyException;
import com.tellafen.crypto.exception.PasswordWithRetryTimesException;
import com.tellafen.crypto.exception.SignException;
import com.tellafen.crypto.imp.DeviceJobs;
import com.tellafen.crypto.imp.zfnzsim.DeviceZfnzsim;
import com.zf.softtoken.SoftToken;

import java.security.KeyPair;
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
import org2.bouncycastle.jce.interfaces.ECPrivateKey;
import org2.bouncycastle.jce.interfaces.ECPublicKey;

/** ZF SIM keys (zfsim, zfnzsim) found by a Bluetooth discovery. */
@RunWith(RobolectricTestRunner.class)
public class ZfSimDeviceTest {
    private static final byte[] DATA = "data signed and encrypted on the SIM key".getBytes();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** Lists the devices of providers/TYPE.xml while the adapter's discovery finds a device of that name. */
    private List<Device> discover(String type, String name) throws Exception {
        final ProviderManager pm = DeviceJobs.manager(activity, type);
        pm.initialize();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bt = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bt).setName(name);
        final Object[] found = new Object[1];
        Thread scan = new Thread() {
            public void run() {
                found[0] = pm.listDevice();
            }
        };
        scan.start();
        for (int i = 0; i < 500 && !adapter.isDiscovering(); i++) {
            Thread.sleep(10);
        }
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bt)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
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
        byte[] md = Base64.getEncoder().encode(MessageDigest.getInstance("SHA-1").digest(t.serial.getBytes()));
        t.authKey = Arrays.copyOf(md, 16);
        t.apps.clear();
        t.createApp("TELLAFEN", new String(md, md.length - 6, 6), 6, "000000", 10);
    }

    /** The one key found, opened and formatted (user PIN 123456). */
    private Device formatted(String type, String name) throws Exception {
        issue("zfsim".equals(type) ? "zf.smart" : "zf.nzsmart");
        List<Device> devices = discover(type, name);
        assertEquals(1, devices.size());
        Device d = devices.get(0);
        d.open();
        d.format("", "ZF TEST");
        return d;
    }

    @Test
    public void zfsimJob() throws Exception {
        Device d = formatted("zfsim", "ZHONGFU-SIMKEY-V2.0 0042");
        assertEquals(DeviceZfsim.class, d.getClass());
        job(d);
    }

    @Test
    public void zfnzsimJob() throws Exception {
        Device d = formatted("zfnzsim", "13800138000F");
        assertEquals(DeviceZfnzsim.class, d.getClass());
        job(d);
    }

    private void job(Device d) throws Exception {
        d.login("123456");
        for (String type : new String[] {"RSA", "SM2"}) {
            Container c = d.createContainer(type);
            c.generateKeyPair("RSA".equals(type) ? 1024 : 256);
            c.setCert(true, DeviceJobs.cert("RSA".equals(type) ? DeviceJobs.rsa(c.getPubKey(true))
                    : DeviceJobs.sm2(c.getPubKey(true)), "zf " + type, true));
            Container rc = d.listContainer().get(0);
            assertEquals(type, rc.getType());
            String alg = "RSA".equals(type) ? "SHA1WithRSA" : "SM3WithSM2";
            Signer s = rc.createSigner(alg);
            try {
                s.sign(DATA);
                fail("licence");
            } catch (SignException e) {
                System.out.println("sign: " + e.getDetailMessage());
            }
            s.signUpdate(DATA);
            assertTrue(rc.getCert(true).verifySignature(alg, DATA, s.signFinal()));

            // an exchange key pair imported, then encryption with it
            byte[] enc;
            if ("RSA".equals(type)) {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(1024);
                rc.importKeyPair(g.generateKeyPair().getPrivate().getEncoded(), null);
                enc = rc.createAsymCrypter(true).crypt(DATA);
            } else {
                KeyPair exch = DeviceJobs.sm2Pair();
                ECPublicKey pub = (ECPublicKey) exch.getPublic();
                rc.importKeyPair(DeviceJobs.blob(((ECPrivateKey) exch.getPrivate()).getD()),
                        DeviceJobs.blob(pub.getQ().getX().toBigInteger(), pub.getQ().getY().toBigInteger()));
                enc = DeviceJobs.sm2Encrypt(rc, DATA);
            }
            assertArrayEquals(DATA, rc.createAsymCrypter(false).crypt(enc));
        }

        for (String alg : new String[] {"SMS4/CBC/PKCS5Padding", "DESede/ECB/NoPadding"}) {
            SKey key = d.generateKey("k1", alg);
            try {
                d.createSymCrypter(alg, true, key);
                fail("licence");
            } catch (DeviceException e) {
                System.out.println("createSymCrypter: " + e.getDetailMessage());
            }
            byte[] iv = new byte[alg.startsWith("SMS4") ? 16 : 8];
            byte[] plain = Arrays.copyOf(DATA, 32);
            byte[] enc = d.createSymCrypter(alg, true, key, iv).symCrypt(plain);
            assertFalse(Arrays.equals(plain, Arrays.copyOf(enc, 32)));
            assertArrayEquals(plain, d.createSymCrypter(alg, false, d.getKey("k1"), iv).symCrypt(enc));
        }

        d.writeData("notes", DATA, false);
        assertTrue(Arrays.asList(d.enumData()).contains("notes"));
        assertArrayEquals(DATA, d.readData("notes"));
        d.deleteData("notes");
        assertFalse(Arrays.asList(d.enumData()).contains("notes"));
    }

    @Test
    public void faults() throws Exception {
        Device d = formatted("zfsim", "ZHONGFU-SIMKEY-V2.0 0042");
        for (int left = 9; left >= 8; left--) {
            try {
                d.login("000000");
                fail("wrong PIN");
            } catch (PasswordWithRetryTimesException e) {
                assertEquals(left, e.getRetryTimes());
            }
        }
        d.login("123456");
        Container c = d.createContainer("SM2");
        d.deleteContainer(c);
        try {
            d.deleteContainer(c);
            fail("missing container");
        } catch (ContainerException e) {
        }
        try {
            d.readData("missing");
            fail("missing file");
        } catch (DataException e) {
        }
        try {
            d.generateKey("k2", "RC4");
            fail("unsupported algorithm");
        } catch (KeyException e) {
        }
    }
}
