/*
 * applypatch: applies a bsdiff patch (BSDIFF40: a 32-byte header, then bzip2-compressed control,
 * diff and extra blocks) to a source file and writes the target file. The caller checks the MD5s
 * of both files; this side fails on any malformed or short input.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    bz_stream strm;
    int open;
} block_reader;

static unsigned char *read_file(const char *path, long *size)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    if (f == NULL)
        return NULL;
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        buf = malloc(*size + 1);
        if (buf != NULL && fread(buf, 1, *size, f) != (size_t) *size) {
            free(buf);
            buf = NULL;
        }
    }
    fclose(f);
    return buf;
}

static long offtin(const unsigned char *buf)
{
    long y = buf[7] & 0x7F;
    int i;
    for (i = 6; i >= 0; i--)
        y = y * 256 + buf[i];
    return (buf[7] & 0x80) ? -y : y;
}

static int reader_open(block_reader *r, unsigned char *data, long len)
{
    memset(&r->strm, 0, sizeof(r->strm));
    r->open = BZ2_bzDecompressInit(&r->strm, 0, 0) == BZ_OK;
    r->strm.next_in = (char *) data;
    r->strm.avail_in = (unsigned int) len;
    return r->open;
}

/* Reads exactly len bytes, or fails. */
static int reader_read(block_reader *r, unsigned char *out, long len)
{
    int ret;
    unsigned int before;
    if (len == 0)
        return 1;
    r->strm.next_out = (char *) out;
    r->strm.avail_out = (unsigned int) len;
    while (r->strm.avail_out > 0) {
        before = r->strm.avail_out;
        ret = BZ2_bzDecompress(&r->strm);
        if (ret == BZ_STREAM_END)
            break;
        if (ret != BZ_OK || (r->strm.avail_out == before && r->strm.avail_in == 0))
            return 0;
    }
    return r->strm.avail_out == 0;
}

static void reader_close(block_reader *r)
{
    if (r->open)
        BZ2_bzDecompressEnd(&r->strm);
    r->open = 0;
}

static int apply_patch(const char *src, const char *target, const char *patch)
{
    long oldsize = 0, patchsize = 0, ctrllen, datalen, newsize, oldpos = 0, newpos = 0, ctrl[3], i;
    unsigned char *old = NULL, *pat = NULL, *new = NULL, buf[8];
    block_reader ctrlr = {0}, diffr = {0}, extrar = {0};
    int ok = 0, k;
    FILE *out;

    old = read_file(src, &oldsize);
    pat = read_file(patch, &patchsize);
    if (old == NULL || pat == NULL || patchsize < 32 || memcmp(pat, "BSDIFF40", 8) != 0)
        goto done;
    ctrllen = offtin(pat + 8);
    datalen = offtin(pat + 16);
    newsize = offtin(pat + 24);
    if (ctrllen < 0 || datalen < 0 || newsize < 0 || 32 + ctrllen + datalen > patchsize)
        goto done;
    new = malloc(newsize + 1);
    if (new == NULL
            || !reader_open(&ctrlr, pat + 32, ctrllen)
            || !reader_open(&diffr, pat + 32 + ctrllen, datalen)
            || !reader_open(&extrar, pat + 32 + ctrllen + datalen, patchsize - 32 - ctrllen - datalen))
        goto done;
    while (newpos < newsize) {
        for (k = 0; k < 3; k++) {
            if (!reader_read(&ctrlr, buf, 8))
                goto done;
            ctrl[k] = offtin(buf);
        }
        if (ctrl[0] < 0 || ctrl[1] < 0 || newpos + ctrl[0] > newsize)
            goto done;
        if (!reader_read(&diffr, new + newpos, ctrl[0]))
            goto done;
        for (i = 0; i < ctrl[0]; i++)
            if (oldpos + i >= 0 && oldpos + i < oldsize)
                new[newpos + i] += old[oldpos + i];
        newpos += ctrl[0];
        oldpos += ctrl[0];
        if (newpos + ctrl[1] > newsize)
            goto done;
        if (!reader_read(&extrar, new + newpos, ctrl[1]))
            goto done;
        newpos += ctrl[1];
        oldpos += ctrl[2];
    }
    out = fopen(target, "wb");
    if (out == NULL)
        goto done;
    ok = fwrite(new, 1, newsize, out) == (size_t) newsize;
    ok = (fclose(out) == 0) && ok;
    if (!ok)
        remove(target);
done:
    reader_close(&ctrlr);
    reader_close(&diffr);
    reader_close(&extrar);
    free(old);
    free(pat);
    free(new);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_galtenor_open_DownloadComponentService_upgradeByPatch(JNIEnv *env,
        jobject thiz, jstring srcApkPath, jstring oldMd5, jstring targetApkPath, jstring newMd5,
        jstring patchPath, jint verFlag)
{
    const char *src, *target, *patch;
    int ok;
    if (srcApkPath == NULL || targetApkPath == NULL || patchPath == NULL)
        return JNI_FALSE;
    src = (*env)->GetStringUTFChars(env, srcApkPath, NULL);
    target = (*env)->GetStringUTFChars(env, targetApkPath, NULL);
    patch = (*env)->GetStringUTFChars(env, patchPath, NULL);
    ok = apply_patch(src, target, patch);
    (*env)->ReleaseStringUTFChars(env, srcApkPath, src);
    (*env)->ReleaseStringUTFChars(env, targetApkPath, target);
    (*env)->ReleaseStringUTFChars(env, patchPath, patch);
    return ok ? JNI_TRUE : JNI_FALSE;
}
