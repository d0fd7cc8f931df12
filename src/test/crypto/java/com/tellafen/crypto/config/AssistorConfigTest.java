/*
 * Tests that the provider manager loads providers from the companion app's packaged crypto.xml,
 * and that it shows an update dialog when the version check flags that config. installAssistor
 * writes a zip apk holding only assets/crypto.xml and registers it with the shadow package
 * manager. addFromAssistor then runs addProvidersFromAssistor through async, with a
 * GreaterVersionChecker for a given version, so the test thread can find and click the dialog
 * before reading the future. setUp clears the cached static companion context by reflection, and
 * tearDown stops the UI thread the dialogs use.
 */
package com.tellafen.crypto.config;

import static com.tellafen.crypto.ui.UiKit.async;
import static com.tellafen.crypto.ui.UiKit.awaitDialog;
import static com.tellafen.crypto.ui.UiKit.click;
import static com.tellafen.crypto.ui.UiKit.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.StrictMode;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;
import com.tellafen.crypto.Assistor;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.Version;
import com.tellafen.crypto.exception.PendingException;
import com.tellafen.crypto.exception.VersionCheckException;
import com.tellafen.crypto.imp.ui.UIThread;
import com.tellafen.crypto.ui.UiKit;
import com.tellafen.crypto.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Providers from the companion app's crypto.xml, and the update it asks for when the version check fails. */
@RunWith(RobolectricTestRunner.class)
public class AssistorConfigTest {
    private Activity act;
    private ProviderManager pm;

    @Before
    public void setUp() throws Exception {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        Field cached = Assistor.class.getDeclaredField("assistorContext");   // the companion's context of an earlier test
        cached.setAccessible(true);
        // The field is static, so the target object is null; writing null drops whatever an
        // earlier test left there.
        cached.set(null, null);
        pm = UiKit.manager(act);
    }

    @After
    public void tearDown() {
        // Stopping it after each test keeps a UI thread started by this test from outliving it.
        UIThread.stopUIThread();
    }

    /** Installs com.tellafen.client.assistor, its apk holding assets/crypto.xml of the given version. */
    private void installAssistor(String version) throws Exception {
        // The refused-update test later finds the keystore gamma under this root, with its PIN and
        // subject CN=Gus, as its device and its sign certificate.
        File root = new File(act.getFilesDir(), "assist");
        UiKit.keystore(root, "gamma", UiKit.PIN, "CN=Gus,GIVENNAME=gus01");
        // One file provider named assist-file reads .keystore files of type bks from root. The
        // version attribute of crypto is the value the checker compares, and both tests use 2.0.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<crypto version=\"" + version + "\"><providers>"
                + "<provider type=\"file\" name=\"assist-file\" deviceName=\"文件证书\" version=\"1.0\" rootPath=\"" + root.getPath() + "\">"
                + "<fileTypes><fileType type=\"bks\" fileSuffix=\".keystore\"/></fileTypes></provider></providers></crypto>";
        File apk = new File(act.getCacheDir(), "assistor-installed.apk");
        // The apk is just a zip whose single entry is assets/crypto.xml.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/crypto.xml"));
            zip.write(xml.getBytes("UTF-8"));
            zip.closeEntry();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = Assistor.PACKAGE_NAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = Assistor.PACKAGE_NAME;
        // Both source paths point at that zip, so the config is found whichever of the two paths
        // is read.
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(act.getPackageManager()).installPackage(info);
    }

    private Future<Object> addFromAssistor(final CryptoConfigListener listener, final Version checked) {
        // Clearing earlier dialogs makes awaitDialog, and the later getLatestDialog check, see
        // only what this call shows.
        ShadowDialog.reset();
        // The call runs through async because it can show a dialog that the test thread must click
        // before the result is read with get.
        return async(() -> { pm.addProvidersFromAssistor(act, listener, new GreaterVersionChecker(checked)); return null; });
    }

    @Test
    public void newerConfigAsksThenDownloadsTheUpdateAndStartsItsInstall() throws Exception {
        // Config 2.0 against the checked version 1.0 makes the checker fail, so the listener asks
        // for the update.
        installAssistor("2.0");
        // as Android does for an app that targets API 24 or later: a file uri may not leave the app
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        final byte[] update = "the companion app's next apk".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // download URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/assistor.apk", ex -> {
            // The declared length equals the body, so the client receives exactly these bytes as
            // the downloaded apk.
            ex.sendResponseHeaders(200, update.length);
            ex.getResponseBody().write(update);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/assistor.apk";
            Future<Object> f = addFromAssistor(new UpdateCryptoConfigListener(Assistor.NAME, Assistor.PACKAGE_NAME, url, act), new Version(1, 0));
            AlertDialog d = awaitDialog(f);
            // The message names the app by Assistor.NAME, the name passed to the listener.
            assertEquals("应用程序 " + Assistor.NAME + " 版本太旧,现在要下载安装新版本吗？", shadowOf(d).getMessage().toString());
            click(d, DialogInterface.BUTTON_POSITIVE);
            // Agreeing to the update ends the call with PendingException, and no provider is added
            // from the old config.
            try { get(f); fail(); } catch (PendingException expected) { }
            assertTrue(pm.getProviders().isEmpty());

            ShadowActivity.IntentForResult install = null;
            // The install activity starts only after the download finishes, so it is polled up to
            // 200 times at 25 ms, about 5 seconds.
            for (int i = 0; i < 200 && install == null; i++) {
                Thread.sleep(25);
                install = shadowOf(act).getNextStartedActivityForResult();
            }
            assertNotNull(install);
            // The download is saved in the default cache directory as the package name plus .apk.
            File apk = new File(FileUtil.getDefaultCacheDir(act), Assistor.PACKAGE_NAME + ".apk");
            assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
            assertEquals("application/vnd.android.package-archive", install.intent.getType());
            assertArrayEquals(update, Files.readAllBytes(apk.toPath()));
            // the installer may read the apk through the app's provider
            assertEquals("content", install.intent.getData().getScheme());
            assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // Querying the content uri shows that the provider reports the saved file's name as
            // display name and its byte count as size.
            try (Cursor c = act.getContentResolver().query(install.intent.getData(), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(apk.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(update.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void refusedUpdateFailsTheCheckAndAnOlderConfigIsTakenAsItIs() throws Exception {
        installAssistor("2.0");
        // The same 2.0 config is checked against 1.0, so the update dialog appears again.
        Future<Object> f = addFromAssistor(new UpdateCryptoConfigListener(Assistor.NAME, Assistor.PACKAGE_NAME, "http://127.0.0.1:9/none", act), new Version(1, 0));
        click((AlertDialog) awaitDialog(f), DialogInterface.BUTTON_NEGATIVE);
        // Declining makes the call throw VersionCheckException and adds no provider.
        try { get(f); fail(); } catch (VersionCheckException expected) { }
        assertTrue(pm.getProviders().isEmpty());

        // Checked version 2.1 exceeds the config's 2.0, so the check passes without a dialog and
        // the provider is added as it is.
        f = addFromAssistor(new UpdateCryptoConfigListener(Assistor.NAME, Assistor.PACKAGE_NAME, "http://127.0.0.1:9/none", act), new Version(2, 1));
        get(f);
        assertNull(ShadowDialog.getLatestDialog());
        // The provider, its device and its sign certificate all come from the xml and keystore
        // that installAssistor wrote.
        assertEquals("assist-file", pm.getProviders().get(0).getConfig().getName());
        assertEquals("gamma", pm.listDevice().get(0).getName());
        assertEquals("Gus", pm.selectSignCert(true).getSubjectItem("CN", 0));
    }
}
