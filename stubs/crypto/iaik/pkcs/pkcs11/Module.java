// Stand-in for the IAIK PKCS#11 wrapper module (iaik.pkcs.pkcs11.Module, 1.2 API): Module.getInstance(modulePath,
// wrapperPath) stands for the PKCS#11 library at modulePath (the file must exist); each module has one slot with
// one in-memory soft token for the life of the process.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Module {
    private static final Map<String, Module> MODULES = new HashMap<String, Module>();

    private final String path;
    private final Slot slot;
    private boolean initialized;

    private Module(String path) {
        this.path = path;
        this.slot = new Slot(new Token(MODULES.size() + 1));
    }

    /**
     * The module file is only checked for existence; this stub loads no native library and ignores
     * pkcs11WrapperPath.
     */
    public static synchronized Module getInstance(String pkcs11ModulePath, String pkcs11WrapperPath) throws IOException {
        File f = new File(pkcs11ModulePath);
        if (!f.isFile()) {
            throw new IOException("PKCS#11 module not found: " + pkcs11ModulePath);
        }
        String key = f.getCanonicalPath();
        Module m = MODULES.get(key);
        if (m == null) {
            m = new Module(key);
            MODULES.put(key, m);
        }
        return m;
    }

    public synchronized void initialize(DefaultInitializeArgs args) throws TokenException {
        if (initialized) {
            throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED);
        }
        initialized = true;
    }

    public synchronized void finalize(Object reserved) throws TokenException {
        if (!initialized) {
            throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
        }
        initialized = false;
        slot.getToken().closeAllSessions();
    }

    private void check() throws TokenException {
        if (!initialized) {
            throw new PKCS11Exception(PKCS11Constants.CKR_CRYPTOKI_NOT_INITIALIZED);
        }
    }

    public Info getInfo() throws TokenException {
        check();
        return new Info("soft token module " + new File(path).getName());
    }

    /** The one slot (its token is always present). */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        check();
        return new Slot[]{slot};
    }
}
