/* Stand-in for the native libraries ProviderPkcs11 loads with System.load before it opens a PKCS#11 module: the
   IAIK wrapper's JNI library (libpkcs11wrapper.so) and the vendor's PKCS#11 module. The wrapper's Java side in
   stubs/crypto/iaik serves the calls from its soft token, so this library only has to load. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_4;
}
