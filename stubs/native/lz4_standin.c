/*
 * Stand-in for the LZ4 part of the maker's native library of the RFC connector: the native
 * methods of com.sap.conn.rfc.engine.ngrfc.compress.NgRfcLZ4Compression and
 * ngrfc.decompress.NGRFCLZ4Decompression (and of cbrfc.decompress.CbRfcLZ4Decompression,
 * which declares the same three decompression methods), done with the system's liblz4.
 *
 * The Java side hands over two equally sized blocks it fills (or reads) in turn and one buffer
 * for the compressed bytes. Streaming LZ4 needs the previous block unmoved at its address, and
 * Java arrays may move, so each block is copied into a native double buffer of the same size.
 */
#include <jni.h>
#include <lz4.h>
#include <stdlib.h>
#include <string.h>

typedef struct lz4_state {
    jbyteArray block[2];   /* global references to the Java blocks */
    jbyteArray comp;       /* global reference to the Java buffer of compressed bytes */
    char *native_block[2];
    int block_len;
    char *native_comp;
    int comp_len;
    int index;             /* block of the next call */
    LZ4_stream_t *stream;
    LZ4_streamDecode_t *decode;
} lz4_state_t;

static void state_free(JNIEnv *env, lz4_state_t *s)
{
    if (s == NULL)
        return;
    for (int i = 0; i < 2; i++) {
        if (s->block[i] != NULL)
            (*env)->DeleteGlobalRef(env, s->block[i]);
        free(s->native_block[i]);
    }
    if (s->comp != NULL)
        (*env)->DeleteGlobalRef(env, s->comp);
    free(s->native_comp);
    if (s->stream != NULL)
        LZ4_freeStream(s->stream);
    if (s->decode != NULL)
        LZ4_freeStreamDecode(s->decode);
    free(s);
}

static lz4_state_t *state_new(JNIEnv *env, jbyteArray b0, jbyteArray b1, jbyteArray comp, int compress)
{
    if (b0 == NULL || b1 == NULL || comp == NULL)
        return NULL;
    lz4_state_t *s = calloc(1, sizeof(lz4_state_t));
    if (s == NULL)
        return NULL;
    s->block_len = (*env)->GetArrayLength(env, b0);
    int l1 = (*env)->GetArrayLength(env, b1);
    if (l1 < s->block_len)
        s->block_len = l1;
    s->comp_len = (*env)->GetArrayLength(env, comp);
    s->block[0] = (*env)->NewGlobalRef(env, b0);
    s->block[1] = (*env)->NewGlobalRef(env, b1);
    s->comp = (*env)->NewGlobalRef(env, comp);
    s->native_block[0] = malloc((size_t)s->block_len + 1);
    s->native_block[1] = malloc((size_t)s->block_len + 1);
    /* compressed output may need more room than the Java buffer; the result is checked against it */
    int comp_room = compress ? LZ4_compressBound(s->block_len) : s->comp_len;
    if (comp_room < s->comp_len)
        comp_room = s->comp_len;
    s->native_comp = malloc((size_t)comp_room + 1);
    if (compress)
        s->stream = LZ4_createStream();
    else
        s->decode = LZ4_createStreamDecode();
    if (s->block[0] == NULL || s->block[1] == NULL || s->comp == NULL || s->native_block[0] == NULL
        || s->native_block[1] == NULL || s->native_comp == NULL
        || (compress ? s->stream == NULL : s->decode == NULL)) {
        state_free(env, s);
        return NULL;
    }
    return s;
}

static jobject wrap(JNIEnv *env, lz4_state_t *s)
{
    if (s == NULL)
        return NULL;
    jobject bb = (*env)->NewDirectByteBuffer(env, s, (jlong)sizeof(lz4_state_t));
    if (bb == NULL)
        state_free(env, s);
    return bb;
}

static lz4_state_t *unwrap(JNIEnv *env, jobject bb)
{
    return bb == NULL ? NULL : (lz4_state_t *)(*env)->GetDirectBufferAddress(env, bb);
}

/* compresses the first length bytes of the current block; the compressed length or -1 */
static jint compress_next(JNIEnv *env, lz4_state_t *s, jint length)
{
    if (s == NULL || length < 0 || length > s->block_len)
        return -1;
    char *src = s->native_block[s->index];
    (*env)->GetByteArrayRegion(env, s->block[s->index], 0, length, (jbyte *)src);
    int room = LZ4_compressBound(s->block_len);
    int n = LZ4_compress_fast_continue(s->stream, src, s->native_comp, length, room, 1);
    if (n <= 0 || n > s->comp_len)
        return -1;
    (*env)->SetByteArrayRegion(env, s->comp, 0, n, (const jbyte *)s->native_comp);
    s->index ^= 1;
    return n;
}

/*
 * Decompresses comp_len bytes of the compressed buffer into the next block. Returns the number
 * of compressed bytes used (comp_len) when exactly orig_len bytes came out, else -1.
 */
static jint decompress_next(JNIEnv *env, lz4_state_t *s, jint orig_len, jint comp_len)
{
    if (s == NULL || orig_len < 0 || orig_len > s->block_len || comp_len < 0 || comp_len > s->comp_len)
        return -1;
    char *dst = s->native_block[s->index];
    (*env)->GetByteArrayRegion(env, s->comp, 0, comp_len, (jbyte *)s->native_comp);
    int n = LZ4_decompress_safe_continue(s->decode, s->native_comp, dst, comp_len, orig_len);
    if (n != orig_len)
        return -1;
    (*env)->SetByteArrayRegion(env, s->block[s->index], 0, orig_len, (const jbyte *)dst);
    s->index ^= 1;
    return comp_len;
}

#define NG_COMP(name) Java_com_sap_conn_rfc_engine_ngrfc_compress_NgRfcLZ4Compression_##name
#define NG_DECOMP(name) Java_com_sap_conn_rfc_engine_ngrfc_decompress_NGRFCLZ4Decompression_##name
#define CB_DECOMP(name) Java_com_sap_conn_rfc_engine_cbrfc_decompress_CbRfcLZ4Decompression_##name

JNIEXPORT jobject JNICALL NG_COMP(createCompressor)(JNIEnv *env, jobject self, jbyteArray buffer,
                                                    jbyteArray ring_buffer, jbyteArray input_buffer)
{
    (void)self;
    return wrap(env, state_new(env, buffer, ring_buffer, input_buffer, 1));
}

JNIEXPORT void JNICALL NG_COMP(deleteCompressor)(JNIEnv *env, jobject self, jobject pointer)
{
    (void)self;
    state_free(env, unwrap(env, pointer));
}

JNIEXPORT jint JNICALL NG_COMP(LZ4_1compress_1fast_1continue)(JNIEnv *env, jobject self,
                                                              jobject pointer, jint length)
{
    (void)self;
    return compress_next(env, unwrap(env, pointer), length);
}

JNIEXPORT jobject JNICALL NG_DECOMP(createDecompressor)(JNIEnv *env, jobject self, jbyteArray buffer,
                                                        jbyteArray ring_buffer, jbyteArray input_buffer)
{
    (void)self;
    return wrap(env, state_new(env, buffer, ring_buffer, input_buffer, 0));
}

JNIEXPORT void JNICALL NG_DECOMP(deleteDecompressor)(JNIEnv *env, jobject self, jobject pointer)
{
    (void)self;
    state_free(env, unwrap(env, pointer));
}

JNIEXPORT jint JNICALL NG_DECOMP(LZ4_1decompress_1fast_1usingDict)(JNIEnv *env, jobject self,
                                                                   jobject pointer, jint orig_len,
                                                                   jint comp_len)
{
    (void)self;
    return decompress_next(env, unwrap(env, pointer), orig_len, comp_len);
}

JNIEXPORT jobject JNICALL CB_DECOMP(createDecompressor)(JNIEnv *env, jobject self, jbyteArray buffer,
                                                        jbyteArray ring_buffer, jbyteArray input_buffer)
{
    (void)self;
    return wrap(env, state_new(env, buffer, ring_buffer, input_buffer, 0));
}

JNIEXPORT void JNICALL CB_DECOMP(deleteDecompressor)(JNIEnv *env, jobject self, jobject pointer)
{
    (void)self;
    state_free(env, unwrap(env, pointer));
}

JNIEXPORT jint JNICALL CB_DECOMP(LZ4_1decompress_1fast_1usingDict)(JNIEnv *env, jobject self,
                                                                   jobject pointer, jint orig_len,
                                                                   jint comp_len)
{
    (void)self;
    return decompress_next(env, unwrap(env, pointer), orig_len, comp_len);
}
