package com.tellafen.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.tellafen.crypto.config.CryptoConfig;
import com.tellafen.crypto.config.CryptoConfigFactory;
import com.tellafen.crypto.exception.CryptoConfigException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A provider config naming every device type gives one provider of that type each; broken
 * configs give CryptoConfigException.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderConfigTest {
    private static final String LM = "<default authCode=\"1234\" appName=\"app\" containerName=\"c\" communicateType=\"%s\"/>";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ProviderManager pm;

    private static String provider(String type, String inner) {
        return "<provider type=\"" + type + "\" name=\"" + type + "\" deviceName=\"" + type + " device\" version=\"1.2\">"
                + inner + "</provider>";
    }

    private CryptoConfig parse(String providers) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><crypto version=\"2.1\">" + providers + "</crypto>";
        return CryptoConfigFactory.getInstance(ctx).create(ctx, new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    @After
    public void tearDown() {
        if (pm != null) {
            Fixture.stop(pm);
        }
    }

    @Test
    public void everyDeviceTypeParsesIntoItsProvider() throws Exception {
        CryptoConfig config = parse("<providers>"
                + provider("file", "<fileTypes><fileType type=\"BKS\" fileSuffix=\".keystore\"/></fileTypes>")
                + provider("pkcs11", "<libs><lib path=\"libdep.so\"/></libs><module path=\"libp11.so\"/>"
                        + "<wrapper path=\"libwrapper.so\"/><symKeyTypes><symKeyType alg=\"SM4\" keyType=\"0x80000001\"/></symKeyTypes>")
                + provider("LMKJ", String.format(LM, "bluetooth"))
                + provider("lmtf", String.format(LM, "TF"))
                + provider("lmblue", String.format(LM, "bluetooth"))
                + provider("lmotg", String.format(LM, "OTG"))
                + provider("zfsim", "<default communicateType=\"bluetooth\" appName=\"app\"/>")
                + provider("zfnzsim", "<default communicateType=\"bluetooth\" appName=\"app\"/>")
                + provider("securecore", "")
                + provider("sansec", "<default companyID=\"c1\" secretKey=\"k1\"/>")
                + "</providers>");
        assertEquals("2.1", config.getVersion().toString());

        pm = ProviderManager.Factory.getInstance(ctx);
        pm.addProvidersFromConfig(config);
        List<String> got = new ArrayList<String>();
        for (Provider p : pm.getProviders()) {
            got.add(p.getConfig().getName() + ":" + p.getClass().getSimpleName() + ":" + p.getConfig().getVersion());
        }
        assertEquals(Arrays.asList("file:ProviderFile:1.2", "pkcs11:ProviderPkcs11:1.2", "LMKJ:ProviderLmkj:1.2",
                "lmtf:ProviderLmtf:1.2", "lmblue:ProviderLmblue:1.2", "lmotg:ProviderLmotg:1.2",
                "zfsim:ProviderZfsim:1.2", "zfnzsim:ProviderZfnzsim:1.2", "securecore:ProviderSecureCore:1.2",
                "sansec:ProviderSanSec:1.2"), got);
    }

    @Test
    public void malformedConfigsAreRefused() throws Exception {
        String[] broken = {
                "<providers>" + provider("token", "") + "</providers>",                   // unknown type
                "<providers>" + provider("sansec", "") + "</providers>",                  // missing <default>
                "<providers>" + provider("pkcs11", "<module path=\"p.so\"/>") + "</providers>", // no wrapper
                "<providers><provider type=\"file\" name=\"f\" deviceName=\"d\" version=\"1\"/></providers>",
                "",                                                                       // no <providers>
                "<providers><provider type=\"file\"",                                     // not XML
        };
        for (String providers : broken) {
            try {
                parse(providers);
                fail("accepted: " + providers);
            } catch (CryptoConfigException e) {
                // refused
            }
        }
    }
}
