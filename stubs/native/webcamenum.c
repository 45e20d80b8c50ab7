/*
 * Stand-in for the vendor's webcam listing library (webcamenum), which no registry serves:
 * quarivia.webcamlister's getdevices, listing this machine's video devices (the V4L2 names in
 * /sys/class/video4linux), each name followed by a line break. Built by the Maven build with gcc.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

/* Fills names with the device names; returns the byte count, 0 when there is no device. */
JNIEXPORT jint JNICALL Java_quarivia_webcamlister_getdevices(JNIEnv *env, jclass c, jbyteArray names)
{
    int max = (*env)->GetArrayLength(env, names), n = 0;
    char buf[4096], line[256], path[512];
    DIR *d = opendir("/sys/class/video4linux");
    struct dirent *e;
    while (d != NULL && (e = readdir(d)) != NULL) {
        if (strncmp(e->d_name, "video", 5) != 0) continue;
        snprintf(path, sizeof path, "/sys/class/video4linux/%s/name", e->d_name);
        FILE *f = fopen(path, "r");
        if (f == NULL) continue;
        if (fgets(line, sizeof line, f) != NULL) {
            line[strcspn(line, "\r\n")] = 0;
            int l = strlen(line);
            if (n + l + 1 <= max && n + l + 1 <= (int) sizeof buf) {
                memcpy(buf + n, line, l);
                n += l;
                buf[n++] = '\n';
            }
        }
        fclose(f);
    }
    if (d != NULL) closedir(d);
    if (n > 0) (*env)->SetByteArrayRegion(env, names, 0, n, (jbyte *) buf);
    return n;
}
