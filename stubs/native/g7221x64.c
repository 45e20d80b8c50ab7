/*
 * Stand-in for the vendor's G.722.1 library (g7221), which no registry serves: the JNI
 * functions of quarivia.G7221 as its callers use them. Not G.722.1: each 20 ms frame of 16-bit
 * PCM becomes bitrate/400 bytes, the companded mean of each group of samples, and decodes back
 * by linear steps between the group means. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <math.h>

#define SLOTS 10

static struct { int used, encoder, bytes, samples; } slot[SLOTS];

JNIEXPORT jint JNICALL Java_quarivia_G7221_GInit(JNIEnv *env, jclass c, jint level) { return 0; }
JNIEXPORT jint JNICALL Java_quarivia_G7221_GDestroy(JNIEnv *env, jclass c) { return 1; }
JNIEXPORT jint JNICALL Java_quarivia_G7221_GetVersion(JNIEnv *env, jclass c) { return 1; }

/* called as (codec id 1..9, 1 for an encoder, bitrate, sample rate) */
JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Init(JNIEnv *env, jclass c, jint id, jint encoder, jint bitrate, jint rate)
{
    if (id < 1 || id >= SLOTS || bitrate < 12800 || bitrate > 64000 || (rate != 16000 && rate != 32000)) return -1;
    slot[id].used = 1;
    slot[id].encoder = encoder;
    slot[id].bytes = bitrate / 400;
    slot[id].samples = rate / 50;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Destroy(JNIEnv *env, jclass c, jint id)
{
    if (id < 1 || id >= SLOTS || !slot[id].used) return 0;
    slot[id].used = 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Encode(JNIEnv *env, jclass c, jint id, jbyteArray in, jint len, jbyteArray out)
{
    if (id < 1 || id >= SLOTS || !slot[id].used || !slot[id].encoder) return -1;
    int n = slot[id].samples, bytes = slot[id].bytes;
    if (len < 2 * n || (*env)->GetArrayLength(env, in) < 2 * n || (*env)->GetArrayLength(env, out) < bytes) return -2;
    jbyte *pcm = (*env)->GetByteArrayElements(env, in, 0);
    jbyte *pkt = (*env)->GetByteArrayElements(env, out, 0);
    for (int g = 0; g < bytes; g++) {
        int from = g * n / bytes, to = (g + 1) * n / bytes;
        double sum = 0;
        for (int i = from; i < to; i++) sum += (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        double m = sum / (to - from) / 32768.0;
        int v = (int) lround(sqrt(fabs(m)) * 127);
        pkt[g] = (jbyte) (m < 0 ? -v : v);
    }
    (*env)->ReleaseByteArrayElements(env, in, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pkt, 0);
    return bytes;
}

JNIEXPORT jint JNICALL Java_quarivia_G7221_G7221Decode(JNIEnv *env, jclass c, jint id, jbyteArray in, jint len, jbyteArray out)
{
    if (id < 1 || id >= SLOTS || !slot[id].used || slot[id].encoder) return -1;
    int n = slot[id].samples, bytes = slot[id].bytes;
    if (len < bytes || (*env)->GetArrayLength(env, out) < 2 * n) return -2;
    jbyte *pkt = (*env)->GetByteArrayElements(env, in, 0);
    jbyte *pcm = (*env)->GetByteArrayElements(env, out, 0);
    double mean[bytes];
    for (int g = 0; g < bytes; g++) mean[g] = (pkt[g] < 0 ? -1 : 1) * pow(pkt[g] / 127.0, 2) * 32767;
    for (int i = 0; i < n; i++) {
        /* the group means sit at the groups' centres; samples between two centres take a linear step */
        double x = (i + 0.5) * bytes / n - 0.5;
        int g = x < 0 ? 0 : (int) x;
        if (g >= bytes - 1) g = bytes - 2;
        double t = x - g;
        if (t < 0) t = 0;
        if (t > 1) t = 1;
        short s = (short) lround(mean[g] + (mean[g + 1] - mean[g]) * t);
        pcm[2 * i] = (jbyte) (s & 0xFF);
        pcm[2 * i + 1] = (jbyte) (s >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, in, pkt, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, pcm, 0);
    return 2 * n;
}
