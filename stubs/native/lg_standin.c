/*
 * Stand-in for the message-server part of the maker's native library of the RFC connector: the
 * native methods of com.sap.conn.rfc.driver.LG. The queries go to the gateway stand-in, which
 * answers as message server with itself as the only application server ('M' frames, see
 * standin.h). An answer lists entries, one a line; an entry is a list of key=value rows separated
 * by tabs. Return codes: 0 = ok, -1 = the message server could not be reached or failed, -2 = the
 * logon group has no application server; the text is kept for SAP_CMPERR. SNC is not available.
 */
#include "standin.h"

#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define LG_RC_COMMUNICATION (-1)
#define LG_RC_NO_SERVER (-2)

#define LGN(name) Java_com_sap_conn_rfc_driver_LG_##name

static char *dup_jstring(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL)
        return strdup("");
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* sends request NUL arg to the message server; the NUL-terminated answer text or NULL */
static char *ms_query(JNIEnv *env, jstring mshost, jstring msserv, const char *request, jstring arg)
{
    char *host = dup_jstring(env, mshost);
    char *serv = dup_jstring(env, msserv);
    char *a = arg == NULL ? NULL : dup_jstring(env, arg);
    size_t lr = strlen(request), la = a == NULL ? 0 : strlen(a);
    size_t len = lr + (a == NULL ? 0 : la + 1);
    char *payload = malloc(len + 1);
    char *text = NULL;
    if (payload != NULL) {
        memcpy(payload, request, lr);
        if (a != NULL) {
            payload[lr] = 0;
            memcpy(payload + lr + 1, a, la);
        }
        frame_t f;
        if (sti_request(host, serv, 'M', payload, (uint32_t)len, &f) == 0) {
            text = malloc(f.len + 1);
            if (text != NULL) {
                if (f.len > 0)
                    memcpy(text, f.data, f.len);
                text[f.len] = 0;
            }
            free(f.data);
        } else {
            char cause[512];
            const char *e = sti_error();
            snprintf(cause, sizeof(cause), "%s", e == NULL ? "" : e);
            sti_set_error("request to message server %s/%s failed: %s", host, serv, cause);
        }
        free(payload);
    }
    free(host);
    free(serv);
    free(a);
    return text;
}

/* number of parts of s separated by sep, empty parts at the end not counted */
static int count_parts(const char *s, char sep)
{
    int n = 0;
    while (*s != 0) {
        const char *e = strchr(s, sep);
        n++;
        if (e == NULL)
            break;
        s = e + 1;
    }
    return n;
}

/* the answer text as String[entries][rows][2] */
static jobjectArray entries_to_java(JNIEnv *env, char *text)
{
    jclass string_cls = (*env)->FindClass(env, "java/lang/String");
    jclass row_cls = (*env)->FindClass(env, "[Ljava/lang/String;");
    jclass entry_cls = (*env)->FindClass(env, "[[Ljava/lang/String;");
    if (string_cls == NULL || row_cls == NULL || entry_cls == NULL)
        return NULL;
    jobjectArray list = (*env)->NewObjectArray(env, count_parts(text, '\n'), entry_cls, NULL);
    int i = 0;
    for (char *line = text; list != NULL && *line != 0; i++) {
        char *next = strchr(line, '\n');
        if (next != NULL)
            *next++ = 0;
        jobjectArray entry = (*env)->NewObjectArray(env, count_parts(line, '\t'), row_cls, NULL);
        int j = 0;
        for (char *row = line; entry != NULL && *row != 0; j++) {
            char *rnext = strchr(row, '\t');
            if (rnext != NULL)
                *rnext++ = 0;
            char *eq = strchr(row, '=');
            if (eq != NULL)
                *eq = 0;
            jobjectArray kv = (*env)->NewObjectArray(env, 2, string_cls, NULL);
            if (kv == NULL)
                return NULL;
            jstring k = (*env)->NewStringUTF(env, row);
            jstring v = (*env)->NewStringUTF(env, eq == NULL ? "" : eq + 1);
            (*env)->SetObjectArrayElement(env, kv, 0, k);
            (*env)->SetObjectArrayElement(env, kv, 1, v);
            (*env)->SetObjectArrayElement(env, entry, j, kv);
            (*env)->DeleteLocalRef(env, k);
            (*env)->DeleteLocalRef(env, v);
            (*env)->DeleteLocalRef(env, kv);
            row = rnext == NULL ? row + strlen(row) : rnext;
        }
        if (entry == NULL)
            return NULL;
        (*env)->SetObjectArrayElement(env, list, i, entry);
        (*env)->DeleteLocalRef(env, entry);
        line = next == NULL ? line + strlen(line) : next;
    }
    return list;
}

/* copies the value of key in the first entry of text into out; 0 if the key is missing */
static int first_value(const char *text, const char *key, char *out, size_t room)
{
    size_t kl = strlen(key);
    const char *end = strchr(text, '\n');
    if (end == NULL)
        end = text + strlen(text);
    for (const char *row = text; row < end;) {
        const char *row_end = memchr(row, '\t', (size_t)(end - row));
        if (row_end == NULL)
            row_end = end;
        if ((size_t)(row_end - row) > kl && strncmp(row, key, kl) == 0 && row[kl] == '=') {
            size_t vl = (size_t)(row_end - row) - kl - 1;
            if (vl >= room)
                vl = room - 1;
            memcpy(out, row + kl + 1, vl);
            out[vl] = 0;
            return 1;
        }
        row = row_end + 1;
    }
    return 0;
}

JNIEXPORT jint JNICALL LGN(nativeGetMS)(JNIEnv *env, jclass cls, jstring group, jstring mshost,
                                        jstring msserv, jbyteArray ip_adr, jintArray port)
{
    (void)cls;
    sti_clear_error();
    char *text = ms_query(env, mshost, msserv, "servers", group);
    if (text == NULL)
        return LG_RC_COMMUNICATION;
    char host[1024], port_text[16];
    int found = first_value(text, "hostname", host, sizeof(host)) && first_value(text, "port", port_text, sizeof(port_text));
    free(text);
    if (!found) {
        char *g = dup_jstring(env, group);
        sti_set_error("logon group %s has no application server", g);
        free(g);
        return LG_RC_NO_SERVER;
    }
    jsize room = ip_adr == NULL ? 0 : (*env)->GetArrayLength(env, ip_adr);
    if (room > 0) {
        size_t hl = strlen(host);
        if ((jsize)hl >= room)
            hl = (size_t)room - 1;
        if (hl > 0)
            (*env)->SetByteArrayRegion(env, ip_adr, 0, (jsize)hl, (const jbyte *)host);
        jbyte nul = 0;
        (*env)->SetByteArrayRegion(env, ip_adr, (jsize)hl, 1, &nul);
    }
    jint port_nr = atoi(port_text);
    if (port != NULL && (*env)->GetArrayLength(env, port) > 0)
        (*env)->SetIntArrayRegion(env, port, 0, 1, &port_nr);
    return 0;
}

JNIEXPORT jint JNICALL LGN(nativeGetMSSNC)(JNIEnv *env, jclass cls, jstring group, jstring mshost,
                                           jstring msserv, jbyteArray snc_name_app,
                                           jbyteArray ip_adr, jintArray port)
{
    (void)env;
    (void)cls;
    (void)group;
    (void)mshost;
    (void)msserv;
    (void)snc_name_app;
    (void)ip_adr;
    (void)port;
    sti_set_error("SNC is not available in the native stand-in");
    return LG_RC_COMMUNICATION;
}

JNIEXPORT jint JNICALL LGN(nativeLgApplSrvInfo_1Host)(JNIEnv *env, jclass cls, jstring mshost,
                                                      jstring msserv, jobjectArray result)
{
    (void)cls;
    sti_clear_error();
    char *groups = ms_query(env, mshost, msserv, "groups", NULL);
    if (groups == NULL)
        return LG_RC_COMMUNICATION;
    char *servers = ms_query(env, mshost, msserv, "servers", NULL);
    if (servers == NULL) {
        free(groups);
        return LG_RC_COMMUNICATION;
    }
    jobjectArray g = entries_to_java(env, groups);
    jobjectArray s = entries_to_java(env, servers);
    free(groups);
    free(servers);
    if (g == NULL || s == NULL)
        return 1;
    if (result != NULL && (*env)->GetArrayLength(env, result) >= 2) {
        (*env)->SetObjectArrayElement(env, result, 0, g);
        (*env)->SetObjectArrayElement(env, result, 1, s);
    }
    return 0;
}

JNIEXPORT jint JNICALL LGN(nativeGetSID)(JNIEnv *env, jclass cls, jstring mshost, jstring msserv,
                                         jobjectArray sid)
{
    (void)cls;
    sti_clear_error();
    char *text = ms_query(env, mshost, msserv, "sid", NULL);
    if (text == NULL)
        return LG_RC_COMMUNICATION;
    jstring s = (*env)->NewStringUTF(env, text);
    free(text);
    if (s == NULL)
        return 1;
    if (sid != NULL && (*env)->GetArrayLength(env, sid) > 0)
        (*env)->SetObjectArrayElement(env, sid, 0, s);
    return 0;
}

JNIEXPORT jint JNICALL LGN(nativeGetAsForLG)(JNIEnv *env, jclass cls, jstring mshost, jstring msserv,
                                             jstring group, jobjectArray result)
{
    (void)cls;
    sti_clear_error();
    char *servers = ms_query(env, mshost, msserv, "servers", group);
    if (servers == NULL)
        return LG_RC_COMMUNICATION;
    jobjectArray s = entries_to_java(env, servers);
    free(servers);
    if (s == NULL)
        return 1;
    if (result != NULL && (*env)->GetArrayLength(env, result) >= 1)
        (*env)->SetObjectArrayElement(env, result, 0, s);
    return 0;
}
