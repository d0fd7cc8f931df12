/* Stand-in for libIDFpr.so (com.example.idfpr.NativeAPI): talks to the USB sensor through the Java side's
 * writeCommand/readCommand (command parameters: vendor command 0xEF, then 0x01 read window size, 0x02 read image,
 * 0x03 write light state), rates image quality by the coherence of the ridge directions in 16x16 blocks, and matches
 * two images by how well their ridge directions agree. Results: 1 done, 0 device failure, -1 not begun. */
#include <jni.h>
#include <math.h>
#include <string.h>

static int width, height, begun;

static int command(JNIEnv *env, jobject thiz, const char *name, int op, jbyteArray data, int count) {
    jbyte params[2] = { (jbyte) 0xEF, (jbyte) op };
    jbyteArray p = (*env)->NewByteArray(env, 2);
    jmethodID mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, "([BI[BII)I");
    int r;
    (*env)->SetByteArrayRegion(env, p, 0, 2, params);
    r = (*env)->CallIntMethod(env, thiz, mid, p, 2, data, count, 1000);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return r;
}

/* per 16x16 block: the doubled-angle ridge direction weighted by coherence; returns the number of blocks */
static int field(const unsigned char *img, int w, int h, float *c, float *s) {
    int n = 0, bx, by, x, y;
    for (by = 0; by + 16 <= h; by += 16)
        for (bx = 0; bx + 16 <= w; bx += 16, n++) {
            double gxx = 0, gyy = 0, gxy = 0, den;
            for (y = by + 1; y < by + 15; y++)
                for (x = bx + 1; x < bx + 15; x++) {
                    int gx = img[y * w + x + 1] - img[y * w + x - 1];
                    int gy = img[(y + 1) * w + x] - img[(y - 1) * w + x];
                    gxx += gx * gx; gyy += gy * gy; gxy += gx * gy;
                }
            den = gxx + gyy;
            c[n] = den == 0 ? 0 : (gxx - gyy) / den;
            s[n] = den == 0 ? 0 : 2 * gxy / den;
        }
    return n;
}

JNIEXPORT jint JNICALL Java_com_example_idfpr_NativeAPI_FpBegin(JNIEnv *env, jobject thiz) {
    jbyteArray on = (*env)->NewByteArray(env, 1), size = (*env)->NewByteArray(env, 4);
    jbyte one = 1, b[4];
    (*env)->SetByteArrayRegion(env, on, 0, 1, &one);
    if (command(env, thiz, "writeCommand", 0x03, on, 1) != 1) return 0;
    if (command(env, thiz, "readCommand", 0x01, size, 4) != 1) return 0;
    (*env)->GetByteArrayRegion(env, size, 0, 4, b);
    width = (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
    height = (b[2] & 0xFF) | (b[3] & 0xFF) << 8;
    begun = width > 0 && height > 0;
    return begun ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_example_idfpr_NativeAPI_FpEnd(JNIEnv *env, jobject thiz) {
    begun = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_example_idfpr_NativeAPI_FpGetVersion(JNIEnv *env, jobject thiz, jbyteArray v) {
    const char *text = "IDFpr stand-in 1.0";
    jsize n = (*env)->GetArrayLength(env, v);
    n = n < (jsize) strlen(text) ? n : (jsize) strlen(text);
    (*env)->SetByteArrayRegion(env, v, 0, n, (const jbyte *) text);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_example_idfpr_NativeAPI_FpCaptureImage(JNIEnv *env, jobject thiz, jbyteArray img,
        jintArray w, jintArray h) {
    if (!begun) return -1;
    if ((*env)->GetArrayLength(env, img) < width * height) return 0;
    if (command(env, thiz, "readCommand", 0x02, img, width * height) != 1) return 0;
    (*env)->SetIntArrayRegion(env, w, 0, 1, &width);
    (*env)->SetIntArrayRegion(env, h, 0, 1, &height);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_example_idfpr_NativeAPI_FpGetQualityScore(JNIEnv *env, jobject thiz, jbyteArray img,
        jbyteArray score) {
    static float c[4096], s[4096];
    jbyte q;
    double sum = 0;
    int i, n;
    unsigned char *p;
    if (!begun || (*env)->GetArrayLength(env, img) < width * height) return -1;
    p = (unsigned char *) (*env)->GetByteArrayElements(env, img, NULL);
    n = field(p, width, height, c, s);
    (*env)->ReleaseByteArrayElements(env, img, (jbyte *) p, JNI_ABORT);
    for (i = 0; i < n; i++) sum += sqrt(c[i] * c[i] + s[i] * s[i]);
    q = (jbyte) (n == 0 ? 0 : (int) (100 * sum / n + 0.5));
    (*env)->SetByteArrayRegion(env, score, 0, 1, &q);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_example_idfpr_NativeAPI_FpImageMatch(JNIEnv *env, jobject thiz, jbyteArray a,
        jbyteArray b, jfloatArray score) {
    static float c1[4096], s1[4096], c2[4096], s2[4096];
    double dot = 0, n1 = 0, n2 = 0;
    float r;
    int i, n;
    unsigned char *p;
    if (!begun || (*env)->GetArrayLength(env, a) < width * height || (*env)->GetArrayLength(env, b) < width * height)
        return -1;
    p = (unsigned char *) (*env)->GetByteArrayElements(env, a, NULL);
    n = field(p, width, height, c1, s1);
    (*env)->ReleaseByteArrayElements(env, a, (jbyte *) p, JNI_ABORT);
    p = (unsigned char *) (*env)->GetByteArrayElements(env, b, NULL);
    field(p, width, height, c2, s2);
    (*env)->ReleaseByteArrayElements(env, b, (jbyte *) p, JNI_ABORT);
    for (i = 0; i < n; i++) {
        dot += c1[i] * c2[i] + s1[i] * s2[i];
        n1 += c1[i] * c1[i] + s1[i] * s1[i];
        n2 += c2[i] * c2[i] + s2[i] * s2[i];
    }
    r = n1 == 0 || n2 == 0 || dot < 0 ? 0 : (float) (dot / sqrt(n1 * n2));
    (*env)->SetFloatArrayRegion(env, score, 0, 1, &r);
    return r >= 0.6f ? 1 : 0;
}
