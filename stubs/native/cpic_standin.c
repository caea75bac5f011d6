/*
 * Stand-in for the CPIC part of the maker's native library of the RFC connector: the native
 * methods of com.sap.conn.rfc.driver.CpicDriver. Conversations run over TCP through the gateway
 * stand-in (stubs/standin/gateway/GatewayStandIn.java) with the frames described in standin.h.
 * SNC is not available. The JNI names follow the standard Java_<class>_<method> form, so the
 * methods link as soon as the library is loaded (System.load / System.loadLibrary).
 */
#define _GNU_SOURCE
#include "standin.h"

#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* version reported to the Java side: major.minor */
#define VERSION_MAJOR 754
#define VERSION_MINOR 700

/* CPIC return codes as the Java side reads them */
#define CM_OK 0
#define CM_DEALLOCATED_ABEND 17
#define CM_DEALLOCATED_NORMAL 18
#define CM_PRODUCT_SPECIFIC_ERROR 20
#define CM_PROGRAM_PARAMETER_CHECK 24
#define CM_PROGRAM_STATE_CHECK 25
#define CM_SAP_TIMEOUT_RETRY 10001
#define CM_DONT_WAIT (-2)

/* data_received and status_received values */
#define CM_NO_DATA_RECEIVED 0
#define CM_COMPLETE_DATA_RECEIVED 2
#define CM_INCOMPLETE_DATA_RECEIVED 3
#define CM_NO_STATUS_RECEIVED 0
#define CM_SEND_RECEIVED 1

#define CONV_ID_LN 8

typedef struct reg reg_t;

typedef struct conv {
    struct conv *next;
    unsigned id;
    int refs;
    int linked;          /* 0 once the conversation has ended */
    pthread_mutex_t lock;
    int fd;              /* own socket of a client conversation, or the registration's socket */
    reg_t *reg;          /* registration of a server conversation, NULL for a client */
    uint32_t gwconv;     /* number given by the gateway */
    int allocated;
    char *lu, *tp, *prot, *dest;
    unsigned char *pend; /* last block given to CMSEND, not yet sent */
    uint32_t pend_len, pend_cap;
    frame_t cur;         /* frame being handed out to the receive calls */
    uint32_t cur_pos;
    int have_cur;
} conv_t;

struct reg {
    struct reg *next;
    int handle;
    int refs;
    int linked;
    int fd;
    int armed;           /* in the set SAP_CMLISTEN watches */
    int ready;           /* SAP_CMLISTEN saw an event, SAP_CMGETNEXTHDL not yet handed it out */
    char *progid;
    conv_t *conv;        /* conversation accepted on this registration */
    pthread_mutex_t lock;
};

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static conv_t *g_convs;
static reg_t *g_regs;
static unsigned g_next_conv = 1;
static int g_next_handle = 1;
static int g_open_convs;
static int g_wake[2] = { -1, -1 };
static int g_initialized;

/* trace file name of the calling thread, jrfc<pid>_<thread id>.trc: the Java side keeps one
   trace writer per thread and names its files jco_rfc<pid>_<thread id>.NNN.trc after it */
static __thread char g_trace_file_name[64];

/* settings given by the Java side */
static int g_trace_level;
static char g_trace_file[1024] = "NULL";
static int g_trace_file_size;
static int g_accept_remote_trace;
static int g_dns_cache_ttl;
static int g_dns_negative_cache_ttl;
static int g_max_conv;
static int g_ping_activate, g_ping_reply, g_ping_reply_timeout, g_ping_period, g_ping_write_timeout;

/* ------------------------------------------------------------------------------------------ */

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

static void init_once(void)
{
    pthread_mutex_lock(&g_lock);
    if (!g_initialized) {
        if (pipe2(g_wake, O_CLOEXEC | O_NONBLOCK) != 0)
            g_wake[0] = g_wake[1] = -1;
        g_initialized = 1;
    }
    pthread_mutex_unlock(&g_lock);
}

static void wake_listener(void)
{
    if (g_wake[1] >= 0) {
        char b = 1;
        ssize_t ignored = write(g_wake[1], &b, 1);
        (void)ignored;
    }
}

static unsigned conv_number(JNIEnv *env, jbyteArray conv_id)
{
    if (conv_id == NULL || (*env)->GetArrayLength(env, conv_id) < CONV_ID_LN)
        return 0;
    jbyte b[CONV_ID_LN];
    (*env)->GetByteArrayRegion(env, conv_id, 0, CONV_ID_LN, b);
    unsigned n = 0;
    for (int i = 0; i < CONV_ID_LN; i++) {
        if (b[i] < '0' || b[i] > '9')
            return 0;
        n = n * 10 + (unsigned)(b[i] - '0');
    }
    return n;
}

static void set_conv_id(JNIEnv *env, jbyteArray conv_id, unsigned id)
{
    char s[CONV_ID_LN + 1];
    snprintf(s, sizeof(s), "%08u", id);
    if (conv_id != NULL && (*env)->GetArrayLength(env, conv_id) >= CONV_ID_LN)
        (*env)->SetByteArrayRegion(env, conv_id, 0, CONV_ID_LN, (const jbyte *)s);
}

static void reg_release(reg_t *r);

/* callers hold g_lock */
static void conv_free_locked(conv_t *c)
{
    if (c->reg == NULL && c->fd >= 0)
        close(c->fd);
    if (c->reg != NULL)
        c->reg->refs--;
    free(c->lu);
    free(c->tp);
    free(c->prot);
    free(c->dest);
    free(c->pend);
    free(c->cur.data);
    pthread_mutex_destroy(&c->lock);
    free(c);
}

static void reg_free_locked(reg_t *r)
{
    if (r->fd >= 0)
        close(r->fd);
    free(r->progid);
    pthread_mutex_destroy(&r->lock);
    free(r);
}

static conv_t *conv_new(void)
{
    conv_t *c = calloc(1, sizeof(conv_t));
    if (c == NULL)
        return NULL;
    pthread_mutex_init(&c->lock, NULL);
    c->fd = -1;
    c->refs = 2; /* the table's and the caller's */
    c->linked = 1;
    pthread_mutex_lock(&g_lock);
    c->id = g_next_conv++;
    if (g_next_conv > 99999999)
        g_next_conv = 1;
    c->next = g_convs;
    g_convs = c;
    g_open_convs++;
    pthread_mutex_unlock(&g_lock);
    return c;
}

static conv_t *conv_get(JNIEnv *env, jbyteArray conv_id)
{
    unsigned id = conv_number(env, conv_id);
    pthread_mutex_lock(&g_lock);
    conv_t *c = g_convs;
    while (c != NULL && c->id != id)
        c = c->next;
    if (c != NULL)
        c->refs++;
    pthread_mutex_unlock(&g_lock);
    if (c == NULL)
        sti_set_error("conversation %08u not found", id);
    return c;
}

static void conv_release(conv_t *c)
{
    pthread_mutex_lock(&g_lock);
    if (--c->refs == 0) {
        reg_t *r = c->reg;
        conv_free_locked(c);
        if (r != NULL && r->refs == 0)
            reg_free_locked(r);
    }
    pthread_mutex_unlock(&g_lock);
}

/* takes the conversation out of the table; its memory goes with the last reference */
static void conv_end(conv_t *c)
{
    pthread_mutex_lock(&g_lock);
    if (c->linked) {
        c->linked = 0;
        conv_t **pp = &g_convs;
        while (*pp != NULL && *pp != c)
            pp = &(*pp)->next;
        if (*pp == c)
            *pp = c->next;
        if (c->reg != NULL && c->reg->conv == c)
            c->reg->conv = NULL;
        g_open_convs--;
        c->refs--;
    }
    pthread_mutex_unlock(&g_lock);
}

static reg_t *reg_get(int handle)
{
    pthread_mutex_lock(&g_lock);
    reg_t *r = g_regs;
    while (r != NULL && r->handle != handle)
        r = r->next;
    if (r != NULL)
        r->refs++;
    pthread_mutex_unlock(&g_lock);
    if (r == NULL)
        sti_set_error("registration handle %d not found", handle);
    return r;
}

static void reg_release(reg_t *r)
{
    pthread_mutex_lock(&g_lock);
    if (--r->refs == 0)
        reg_free_locked(r);
    pthread_mutex_unlock(&g_lock);
}

/* sends the block kept by CMSEND as a frame of the given type */
static int send_pending(conv_t *c, char type)
{
    int rc = sti_send_frame(c->fd, type, c->gwconv, c->pend, c->pend_len);
    c->pend_len = 0;
    return rc;
}

/* frames of an earlier conversation on a registration's socket are skipped */
static int read_conv_frame(conv_t *c, int timeout_ms, int *timed_out)
{
    for (;;) {
        int w = sti_wait_readable(c->fd, timeout_ms);
        if (w == 0) {
            *timed_out = 1;
            return 0;
        }
        frame_t f;
        int rc = w < 0 ? -1 : sti_recv_frame(c->fd, &f);
        if (rc == 1)
            sti_set_error("connection to the gateway closed");
        if (rc != 0)
            return -1;
        if (f.conv == c->gwconv && (f.type == 'D' || f.type == 'T' || f.type == 'X' || f.type == 'A')) {
            c->cur = f;
            c->cur_pos = 0;
            c->have_cur = 1;
            return 0;
        }
        free(f.data);
    }
}

/*
 * One receive call: hands out the next bytes of the partner's data. Returns the CPIC return
 * code, or -1 when nothing arrived within timeout_ms (> 0); timeout_ms <= 0 waits without end.
 */
static int conv_receive(JNIEnv *env, conv_t *c, jbyteArray jbuf, int maxlen, int timeout_ms,
                        jintArray cm_data)
{
    jint cm[3] = { CM_NO_DATA_RECEIVED, CM_NO_STATUS_RECEIVED, 0 };
    int rc = CM_OK;
    if (c->pend_len > 0 && send_pending(c, 'T') != 0) {
        conv_end(c);
        rc = CM_PRODUCT_SPECIFIC_ERROR;
        goto out;
    }
    if (!c->have_cur) {
        int timed_out = 0;
        if (read_conv_frame(c, timeout_ms > 0 ? timeout_ms : -1, &timed_out) != 0) {
            conv_end(c);
            rc = CM_PRODUCT_SPECIFIC_ERROR;
            goto out;
        }
        if (timed_out)
            return -1;
    }
    if (c->cur.type == 'A') {
        sti_set_error("conversation %08u aborted: %.*s", c->id, (int)c->cur.len,
                      c->cur.data == NULL ? "" : (char *)c->cur.data);
        conv_end(c);
        rc = CM_DEALLOCATED_ABEND;
        goto out;
    }
    uint32_t left = c->cur.len - c->cur_pos;
    uint32_t n = left < (uint32_t)maxlen ? left : (uint32_t)maxlen;
    if (n > 0)
        (*env)->SetByteArrayRegion(env, jbuf, 0, (jsize)n, (const jbyte *)c->cur.data + c->cur_pos);
    c->cur_pos += n;
    cm[2] = (jint)n;
    if (c->cur_pos < c->cur.len) {
        cm[0] = CM_INCOMPLETE_DATA_RECEIVED;
        goto out;
    }
    char type = c->cur.type;
    free(c->cur.data);
    c->cur.data = NULL;
    c->have_cur = 0;
    cm[0] = n > 0 ? CM_COMPLETE_DATA_RECEIVED : CM_NO_DATA_RECEIVED;
    if (type == 'T') {
        cm[1] = CM_SEND_RECEIVED;
    } else if (type == 'X') {
        sti_set_error("conversation %08u deallocated by the partner", c->id);
        conv_end(c);
        rc = CM_DEALLOCATED_NORMAL;
    }
out:
    if (cm_data != NULL && (*env)->GetArrayLength(env, cm_data) >= 3)
        (*env)->SetIntArrayRegion(env, cm_data, 0, 3, cm);
    return rc;
}

/* a frame that arrived while this side holds the send right can only end the conversation */
static int partner_ended(conv_t *c)
{
    if (c->have_cur)
        return 0;
    struct pollfd pfd = { c->fd, POLLIN, 0 };
    if (poll(&pfd, 1, 0) <= 0)
        return 0;
    int timed_out = 0;
    if (read_conv_frame(c, 0, &timed_out) != 0)
        return CM_PRODUCT_SPECIFIC_ERROR;
    if (timed_out || !c->have_cur)
        return 0;
    if (c->cur.type == 'X' || c->cur.type == 'A') {
        int rc = c->cur.type == 'X' ? CM_DEALLOCATED_NORMAL : CM_DEALLOCATED_ABEND;
        if (rc == CM_DEALLOCATED_NORMAL)
            sti_set_error("conversation %08u deallocated by the partner", c->id);
        else
            sti_set_error("conversation %08u aborted: %.*s", c->id, (int)c->cur.len,
                          c->cur.data == NULL ? "" : (char *)c->cur.data);
        free(c->cur.data);
        c->cur.data = NULL;
        c->have_cur = 0;
        return rc;
    }
    return 0;
}

/* ------------------------------------------------------------------------------------------ */

#define CPIC(name) Java_com_sap_conn_rfc_driver_CpicDriver_##name

JNIEXPORT jint JNICALL CPIC(INIT)(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    init_once();
    return 0;
}

JNIEXPORT jstring JNICALL CPIC(getTraceFileName)(JNIEnv *env, jclass cls)
{
    (void)cls;
    init_once();
    if (g_trace_file_name[0] == '\0')
        snprintf(g_trace_file_name, sizeof(g_trace_file_name), "jrfc%d_%d.trc", (int)getpid(),
                 (int)gettid());
    return (*env)->NewStringUTF(env, g_trace_file_name);
}

JNIEXPORT jint JNICALL CPIC(nativeCpicGetVersion)(JNIEnv *env, jclass cls, jintArray version)
{
    (void)cls;
    jint v[2] = { VERSION_MAJOR, VERSION_MINOR };
    if (version == NULL || (*env)->GetArrayLength(env, version) < 2)
        return 1;
    (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    return 0;
}

JNIEXPORT jstring JNICALL CPIC(SAP_1CMPERR)(JNIEnv *env, jclass cls)
{
    (void)cls;
    const char *e = sti_error();
    return e == NULL ? NULL : (*env)->NewStringUTF(env, e);
}

/* --- settings ------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL CPIC(nativeSetCpicTrace)(JNIEnv *env, jclass cls, jint level, jstring file)
{
    (void)cls;
    char *f = dup_jstring(env, file);
    pthread_mutex_lock(&g_lock);
    g_trace_level = level;
    snprintf(g_trace_file, sizeof(g_trace_file), "%s", f);
    pthread_mutex_unlock(&g_lock);
    free(f);
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeGetCpicTrace)(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return g_trace_level;
}

JNIEXPORT jint JNICALL CPIC(nativeChangeCpicTraceFile)(JNIEnv *env, jclass cls, jstring file)
{
    (void)cls;
    char *f = dup_jstring(env, file);
    pthread_mutex_lock(&g_lock);
    snprintf(g_trace_file, sizeof(g_trace_file), "%s", f);
    pthread_mutex_unlock(&g_lock);
    free(f);
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeChangeCpicTraceLevel)(JNIEnv *env, jclass cls, jint level)
{
    (void)env;
    (void)cls;
    g_trace_level = level;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSetAcceptRemoteTrace)(JNIEnv *env, jclass cls, jint accept)
{
    (void)env;
    (void)cls;
    g_accept_remote_trace = accept;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSetCpicTraceFileSize)(JNIEnv *env, jclass cls, jint size)
{
    (void)env;
    (void)cls;
    g_trace_file_size = size;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeGetDNSCacheTTL)(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return g_dns_cache_ttl;
}

JNIEXPORT jint JNICALL CPIC(nativeSetDNSCacheTTL)(JNIEnv *env, jclass cls, jint ttl)
{
    (void)env;
    (void)cls;
    g_dns_cache_ttl = ttl;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeGetDNSNegativeCacheTTL)(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return g_dns_negative_cache_ttl;
}

JNIEXPORT jint JNICALL CPIC(nativeSetDNSNegativeCacheTTL)(JNIEnv *env, jclass cls, jint ttl)
{
    (void)env;
    (void)cls;
    g_dns_negative_cache_ttl = ttl;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMCONNECTTIMEOUT)(JNIEnv *env, jclass cls, jint timeout)
{
    (void)env;
    (void)cls;
    sti_connect_timeout_ms = timeout;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMSETLOCALADDR)(JNIEnv *env, jclass cls, jstring ip,
                                                       jintArray ni_rc)
{
    (void)cls;
    char *a = dup_jstring(env, ip);
    jint nirc = 0;
    pthread_mutex_lock(&g_lock);
    snprintf(sti_local_addr, sizeof(sti_local_addr), "%s", a);
    pthread_mutex_unlock(&g_lock);
    free(a);
    if (ni_rc != NULL && (*env)->GetArrayLength(env, ni_rc) > 0)
        (*env)->SetIntArrayRegion(env, ni_rc, 0, 1, &nirc);
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMMAXCONV)(JNIEnv *env, jclass cls, jint no_elem)
{
    (void)env;
    (void)cls;
    sti_clear_error();
    pthread_mutex_lock(&g_lock);
    int open = g_open_convs;
    if (open == 0)
        g_max_conv = no_elem;
    pthread_mutex_unlock(&g_lock);
    if (open != 0) {
        sti_set_error("%d conversations are open", open);
        return CM_PROGRAM_STATE_CHECK;
    }
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMSETPING)(JNIEnv *env, jclass cls, jint activate,
                                                  jint reply, jint period, jint write_timeout)
{
    (void)env;
    (void)cls;
    g_ping_activate = activate;
    g_ping_reply = reply;
    g_ping_period = period;
    g_ping_write_timeout = write_timeout;
    return 0;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMSETPING2)(JNIEnv *env, jclass cls, jint activate,
                                                   jint reply, jint reply_timeout, jint period,
                                                   jint write_timeout)
{
    g_ping_reply_timeout = reply_timeout;
    return CPIC(nativeSAP_1CMSETPING)(env, cls, activate, reply, period, write_timeout);
}

/* --- SNC, GUI, UUID ----------------------------------------------------------------------- */

JNIEXPORT jint JNICALL CPIC(nativeSncMode)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
    (void)env;
    (void)cls;
    (void)conv_id;
    return 0;
}

JNIEXPORT jstring JNICALL CPIC(nativeSncPartnerName)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
    (void)env;
    (void)cls;
    (void)conv_id;
    return NULL;
}

JNIEXPORT jint JNICALL CPIC(nativeSncPartnerAclKey)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                                    jbyteArray buffer)
{
    (void)env;
    (void)cls;
    (void)conv_id;
    (void)buffer;
    return 0;
}

JNIEXPORT jobjectArray JNICALL CPIC(nativeLaunchSapGui)(JNIEnv *env, jclass cls, jstring cmd,
                                                        jstring gui_id, jstring sys_id, jint sys_nr)
{
    (void)cls;
    (void)cmd;
    (void)gui_id;
    (void)sys_id;
    (void)sys_nr;
    jclass scls = (*env)->FindClass(env, "java/lang/String");
    if (scls == NULL)
        return NULL;
    jobjectArray r = (*env)->NewObjectArray(env, 2, scls, NULL);
    if (r == NULL)
        return NULL;
    jstring msg = (*env)->NewStringUTF(env, "starting a GUI is not available in the native stand-in");
    (*env)->SetObjectArrayElement(env, r, 1, msg);
    return r;
}

JNIEXPORT jint JNICALL CPIC(nativeCreateUUID)(JNIEnv *env, jclass cls, jbyteArray uuid)
{
    (void)cls;
    unsigned char b[16];
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (fd < 0)
        return 1;
    ssize_t n = read(fd, b, sizeof(b));
    close(fd);
    if (n != (ssize_t)sizeof(b) || uuid == NULL || (*env)->GetArrayLength(env, uuid) < 16)
        return 1;
    b[6] = (unsigned char)((b[6] & 0x0f) | 0x40);
    b[8] = (unsigned char)((b[8] & 0x3f) | 0x80);
    (*env)->SetByteArrayRegion(env, uuid, 0, 16, (const jbyte *)b);
    return 0;
}

/* --- client conversations ----------------------------------------------------------------- */

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMINIT3)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                                jstring sym_dest, jstring lu, jstring tp,
                                                jstring gw_host, jstring gw_serv, jstring prot,
                                                jint cpic_trace, jint snc_mode, jint snc_qop,
                                                jstring snc_myname, jstring snc_partnername,
                                                jstring snc_lib, jint return_code)
{
    (void)cls;
    (void)cpic_trace;
    (void)snc_qop;
    (void)snc_myname;
    (void)snc_partnername;
    (void)snc_lib;
    (void)return_code;
    init_once();
    sti_clear_error();
    if (snc_mode != 0) {
        sti_set_error("SNC is not available in the native stand-in");
        return CM_PRODUCT_SPECIFIC_ERROR;
    }
    pthread_mutex_lock(&g_lock);
    int full = g_max_conv > 0 && g_open_convs >= g_max_conv;
    pthread_mutex_unlock(&g_lock);
    if (full) {
        sti_set_error("maximum number of conversations (%d) reached", g_max_conv);
        return CM_PRODUCT_SPECIFIC_ERROR;
    }
    char *host = dup_jstring(env, gw_host);
    char *serv = dup_jstring(env, gw_serv);
    int fd = sti_connect(host, serv);
    free(host);
    free(serv);
    if (fd < 0)
        return CM_PRODUCT_SPECIFIC_ERROR;
    conv_t *c = conv_new();
    if (c == NULL) {
        close(fd);
        sti_set_error("out of memory");
        return CM_PRODUCT_SPECIFIC_ERROR;
    }
    c->fd = fd;
    c->lu = dup_jstring(env, lu);
    c->tp = dup_jstring(env, tp);
    c->prot = dup_jstring(env, prot);
    c->dest = dup_jstring(env, sym_dest);
    set_conv_id(env, conv_id, c->id);
    conv_release(c);
    return CM_OK;
}

JNIEXPORT jint JNICALL CPIC(nativeCMSPLN)(JNIEnv *env, jclass cls, jbyteArray conv_id, jstring lu)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    free(c->lu);
    c->lu = dup_jstring(env, lu);
    pthread_mutex_unlock(&c->lock);
    conv_release(c);
    return CM_OK;
}

JNIEXPORT jint JNICALL CPIC(nativeCMALLC)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    size_t lp = strlen(c->prot), lt = strlen(c->tp), ll = strlen(c->lu), ld = strlen(c->dest);
    size_t len = lp + lt + ll + ld + 3;
    char *p = malloc(len);
    int rc = CM_PRODUCT_SPECIFIC_ERROR;
    if (p != NULL) {
        memcpy(p, c->prot, lp + 1);
        memcpy(p + lp + 1, c->tp, lt + 1);
        memcpy(p + lp + lt + 2, c->lu, ll + 1);
        memcpy(p + lp + lt + ll + 3, c->dest, ld);
        frame_t f;
        if (sti_send_frame(c->fd, 'C', 0, p, (uint32_t)len) == 0) {
            int r = sti_recv_frame(c->fd, &f);
            if (r == 1)
                sti_set_error("gateway closed the connection");
            if (r == 0) {
                if (f.type == 'K') {
                    c->gwconv = f.conv;
                    c->allocated = 1;
                    rc = CM_OK;
                } else {
                    sti_set_error("%.*s", (int)f.len, f.data == NULL ? "" : (char *)f.data);
                }
                free(f.data);
            }
        }
        free(p);
    } else {
        sti_set_error("out of memory");
    }
    pthread_mutex_unlock(&c->lock);
    if (rc != CM_OK)
        conv_end(c);
    conv_release(c);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeCMSEND)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                          jbyteArray buffer, jint size)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    int rc = CM_OK;
    if (!c->linked) {
        sti_set_error("conversation %08u has ended", c->id);
        rc = CM_PROGRAM_STATE_CHECK;
    } else if (size < 0 || buffer == NULL || size > (*env)->GetArrayLength(env, buffer)) {
        sti_set_error("invalid send length %d", (int)size);
        rc = CM_PROGRAM_PARAMETER_CHECK;
    } else if ((rc = partner_ended(c)) != 0) {
        conv_end(c);
    } else if (c->pend_len > 0 && send_pending(c, 'D') != 0) {
        conv_end(c);
        rc = CM_PRODUCT_SPECIFIC_ERROR;
    } else {
        if ((uint32_t)size > c->pend_cap) {
            unsigned char *np = realloc(c->pend, (size_t)size);
            if (np == NULL) {
                sti_set_error("out of memory");
                rc = CM_PRODUCT_SPECIFIC_ERROR;
            } else {
                c->pend = np;
                c->pend_cap = (uint32_t)size;
            }
        }
        if (rc == CM_OK) {
            (*env)->GetByteArrayRegion(env, buffer, 0, size, (jbyte *)c->pend);
            c->pend_len = (uint32_t)size;
        }
    }
    pthread_mutex_unlock(&c->lock);
    conv_release(c);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeCpic_1coxread)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                                 jint wait, jbyteArray buffer, jintArray cm_data)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    int rc;
    if (!c->linked) {
        sti_set_error("conversation %08u has ended", c->id);
        rc = CM_PROGRAM_STATE_CHECK;
    } else {
        int maxlen = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
        rc = conv_receive(env, c, buffer, maxlen, wait, cm_data);
    }
    pthread_mutex_unlock(&c->lock);
    conv_release(c);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeRflushCMRCV)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                               jbyteArray buffer, jint req_leng, jintArray cm_data)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    int rc;
    if (!c->linked) {
        sti_set_error("conversation %08u has ended", c->id);
        rc = CM_PROGRAM_STATE_CHECK;
    } else {
        int maxlen = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
        if (req_leng < maxlen)
            maxlen = req_leng;
        rc = conv_receive(env, c, buffer, maxlen, 0, cm_data);
    }
    pthread_mutex_unlock(&c->lock);
    conv_release(c);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeCMDEAL)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    int rc = CM_OK;
    if (c->linked && (c->allocated || c->reg != NULL) && send_pending(c, 'X') != 0)
        rc = CM_PRODUCT_SPECIFIC_ERROR;
    pthread_mutex_unlock(&c->lock);
    conv_end(c);
    conv_release(c);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMCANCEL)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                                 jint mode)
{
    (void)cls;
    (void)mode;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_DEALLOCATED_NORMAL;
    static const char reason[] = "conversation canceled by the partner";
    int rc = CM_OK;
    if (c->linked && sti_send_frame(c->fd, 'A', c->gwconv, reason, sizeof(reason) - 1) != 0)
        rc = CM_PRODUCT_SPECIFIC_ERROR;
    if (c->reg == NULL && c->fd >= 0)
        shutdown(c->fd, SHUT_RDWR);
    conv_end(c);
    conv_release(c);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMKEEPALIVE)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                                    jint timeout)
{
    (void)cls;
    (void)timeout;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    int rc = CM_OK;
    if (!c->linked) {
        sti_set_error("conversation %08u has ended", c->id);
        rc = CM_DEALLOCATED_NORMAL;
    } else {
        /* frames waiting on the connection are for the next receive; only a lost connection counts */
        struct pollfd pfd = { c->fd, POLLIN, 0 };
        if (!c->have_cur && poll(&pfd, 1, 0) > 0) {
            unsigned char head[FRAME_HEAD_LN];
            ssize_t n = recv(c->fd, head, sizeof(head), MSG_PEEK | MSG_DONTWAIT);
            if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK)) {
                sti_set_error("connection to the gateway lost");
                rc = CM_PRODUCT_SPECIFIC_ERROR;
            }
        }
    }
    conv_release(c);
    return rc;
}

/* --- registered servers ------------------------------------------------------------------- */

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMREGTP3)(JNIEnv *env, jclass cls, jstring tpname,
                                                 jstring gwhost, jstring gwserv,
                                                 jintArray reg_handle, jstring myname, jstring lib,
                                                 jbyte qop, jboolean snc_mode_on)
{
    (void)cls;
    (void)myname;
    (void)lib;
    (void)qop;
    init_once();
    sti_clear_error();
    if (snc_mode_on) {
        sti_set_error("SNC is not available in the native stand-in");
        return CM_PRODUCT_SPECIFIC_ERROR;
    }
    char *host = dup_jstring(env, gwhost);
    char *serv = dup_jstring(env, gwserv);
    char *progid = dup_jstring(env, tpname);
    int fd = sti_connect(host, serv);
    int rc = CM_PRODUCT_SPECIFIC_ERROR;
    if (fd >= 0 && sti_send_frame(fd, 'R', 0, progid, (uint32_t)strlen(progid)) == 0) {
        frame_t f;
        int r = sti_recv_frame(fd, &f);
        if (r == 1)
            sti_set_error("gateway closed the connection");
        if (r == 0) {
            if (f.type == 'K')
                rc = CM_OK;
            else
                sti_set_error("%.*s", (int)f.len, f.data == NULL ? "" : (char *)f.data);
            free(f.data);
        }
    }
    free(host);
    free(serv);
    if (rc != CM_OK) {
        if (fd >= 0)
            close(fd);
        free(progid);
        return rc;
    }
    reg_t *r = calloc(1, sizeof(reg_t));
    if (r == NULL) {
        close(fd);
        free(progid);
        sti_set_error("out of memory");
        return CM_PRODUCT_SPECIFIC_ERROR;
    }
    pthread_mutex_init(&r->lock, NULL);
    r->fd = fd;
    r->progid = progid;
    r->refs = 1;
    r->linked = 1;
    pthread_mutex_lock(&g_lock);
    r->handle = g_next_handle++;
    r->next = g_regs;
    g_regs = r;
    pthread_mutex_unlock(&g_lock);
    jint h = r->handle;
    if (reg_handle != NULL && (*env)->GetArrayLength(env, reg_handle) > 0)
        (*env)->SetIntArrayRegion(env, reg_handle, 0, 1, &h);
    return CM_OK;
}

/* takes the registration out of the table and ends a conversation still running on it */
static void reg_unlink(reg_t *r)
{
    conv_t *c = NULL;
    pthread_mutex_lock(&g_lock);
    if (r->linked) {
        r->linked = 0;
        reg_t **pp = &g_regs;
        while (*pp != NULL && *pp != r)
            pp = &(*pp)->next;
        if (*pp == r)
            *pp = r->next;
        r->refs--;
    }
    r->armed = r->ready = 0;
    c = r->conv;
    if (c != NULL)
        c->refs++;
    pthread_mutex_unlock(&g_lock);
    if (c != NULL) {
        conv_end(c);
        conv_release(c);
    }
    /* the gateway ends a conversation still running on this registration */
    shutdown(r->fd, SHUT_RDWR);
    wake_listener();
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMUNREGTP3)(JNIEnv *env, jclass cls, jint handle)
{
    (void)env;
    (void)cls;
    sti_clear_error();
    reg_t *r = reg_get(handle);
    if (r == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    reg_unlink(r);
    reg_release(r);
    return CM_OK;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMACCPTP3)(JNIEnv *env, jclass cls, jbyteArray conv_id,
                                                  jint handle, jint timeout)
{
    (void)cls;
    sti_clear_error();
    reg_t *r = reg_get(handle);
    if (r == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    if (timeout == CM_DONT_WAIT) {
        /* accept asynchronously: SAP_CMLISTEN reports the handle when a conversation comes */
        pthread_mutex_lock(&g_lock);
        r->armed = r->linked;
        r->ready = 0;
        pthread_mutex_unlock(&g_lock);
        wake_listener();
        reg_release(r);
        return CM_OK;
    }
    pthread_mutex_lock(&r->lock);
    pthread_mutex_lock(&g_lock);
    r->armed = r->ready = 0;
    pthread_mutex_unlock(&g_lock);
    int rc = CM_SAP_TIMEOUT_RETRY;
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        int wait_ms = -1;
        if (timeout >= 0) {
            struct timespec now;
            clock_gettime(CLOCK_MONOTONIC, &now);
            long spent = (now.tv_sec - start.tv_sec) * 1000L + (now.tv_nsec - start.tv_nsec) / 1000000L;
            wait_ms = spent >= timeout ? 0 : (int)(timeout - spent);
        }
        int w = sti_wait_readable(r->fd, wait_ms);
        if (w == 0) {
            rc = CM_SAP_TIMEOUT_RETRY;
            break;
        }
        frame_t f;
        int got = w < 0 ? -1 : sti_recv_frame(r->fd, &f);
        if (got != 0) {
            if (got == 1)
                sti_set_error("registration %d of program %s: the gateway closed the connection",
                              r->handle, r->progid);
            rc = CM_PRODUCT_SPECIFIC_ERROR;
            break;
        }
        if (f.type != 'I') {
            /* a frame of an earlier conversation */
            free(f.data);
            continue;
        }
        conv_t *c = conv_new();
        if (c == NULL) {
            free(f.data);
            sti_set_error("out of memory");
            rc = CM_PRODUCT_SPECIFIC_ERROR;
            break;
        }
        /* payload: prot NUL tp NUL lu NUL dest */
        const char *fields[4] = { "", "", "", "" };
        char *payload = calloc(1, f.len + 1);
        if (payload != NULL) {
            memcpy(payload, f.data == NULL ? (unsigned char *)"" : f.data, f.len);
            char *p = payload;
            for (int i = 0; i < 4 && p <= payload + f.len; i++) {
                fields[i] = p;
                p += strlen(p) + 1;
            }
        }
        c->prot = strdup(fields[0]);
        c->tp = strdup(fields[1]);
        c->lu = strdup(fields[2]);
        c->dest = strdup(fields[3]);
        free(payload);
        free(f.data);
        c->fd = r->fd;
        c->gwconv = f.conv;
        c->allocated = 1;
        pthread_mutex_lock(&g_lock);
        c->reg = r;
        r->refs++;
        r->conv = c;
        pthread_mutex_unlock(&g_lock);
        set_conv_id(env, conv_id, c->id);
        conv_release(c);
        rc = CM_OK;
        break;
    }
    pthread_mutex_unlock(&r->lock);
    /* the Java side drops a registration whose gateway connection failed without unregistering it */
    if (rc == CM_PRODUCT_SPECIFIC_ERROR)
        reg_unlink(r);
    reg_release(r);
    return rc;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMLISTEN3)(JNIEnv *env, jclass cls, jbyteArray conv_id)
{
    (void)cls;
    sti_clear_error();
    conv_t *c = conv_get(env, conv_id);
    if (c == NULL)
        return CM_PROGRAM_PARAMETER_CHECK;
    pthread_mutex_lock(&c->lock);
    int rc = CM_OK;
    if (!c->linked || c->reg == NULL) {
        sti_set_error("conversation %08u is no open server conversation", c->id);
        rc = CM_PROGRAM_STATE_CHECK;
    } else if (c->pend_len > 0 && send_pending(c, 'T') != 0) {
        rc = CM_PRODUCT_SPECIFIC_ERROR;
    }
    pthread_mutex_unlock(&c->lock);
    if (rc == CM_OK) {
        pthread_mutex_lock(&g_lock);
        c->reg->armed = c->reg->linked;
        c->reg->ready = 0;
        pthread_mutex_unlock(&g_lock);
        wake_listener();
    } else if (rc == CM_PRODUCT_SPECIFIC_ERROR) {
        conv_end(c);
    }
    conv_release(c);
    return rc;
}

/*
 * Whether what arrived on an armed registration is for the Java side: a new conversation, a
 * frame of the accepted conversation, or the end of the connection. A frame left over from an
 * earlier conversation is read and dropped here.
 */
static int reg_event(reg_t *r)
{
    unsigned char head[FRAME_HEAD_LN];
    ssize_t n = recv(r->fd, head, sizeof(head), MSG_PEEK | MSG_DONTWAIT);
    if (n < (ssize_t)sizeof(head))
        return n != -1 || (errno != EAGAIN && errno != EWOULDBLOCK);
    uint32_t num = ((uint32_t)head[1] << 24) | ((uint32_t)head[2] << 16) | ((uint32_t)head[3] << 8) | head[4];
    pthread_mutex_lock(&g_lock);
    int relevant = head[0] == 'I' ? r->conv == NULL : (r->conv != NULL && r->conv->gwconv == num);
    pthread_mutex_unlock(&g_lock);
    if (!relevant) {
        frame_t f;
        if (sti_recv_frame(r->fd, &f) != 0)
            return 1;
        free(f.data);
    }
    return relevant;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMLISTEN)(JNIEnv *env, jclass cls, jint timeout)
{
    (void)env;
    (void)cls;
    init_once();
    sti_clear_error();
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        int n = 0, any_ready = 0;
        pthread_mutex_lock(&g_lock);
        for (reg_t *r = g_regs; r != NULL; r = r->next) {
            if (r->ready)
                any_ready = 1;
            else if (r->armed)
                n++;
        }
        struct pollfd *pfd = NULL;
        reg_t **regs = NULL;
        if (!any_ready) {
            pfd = calloc((size_t)n + 1, sizeof(struct pollfd));
            regs = calloc((size_t)n + 1, sizeof(reg_t *));
            if (pfd == NULL || regs == NULL) {
                pthread_mutex_unlock(&g_lock);
                free(pfd);
                free(regs);
                sti_set_error("out of memory");
                return CM_PRODUCT_SPECIFIC_ERROR;
            }
            n = 0;
            for (reg_t *r = g_regs; r != NULL; r = r->next) {
                if (r->armed && !r->ready) {
                    r->refs++;
                    regs[n] = r;
                    pfd[n].fd = r->fd;
                    pfd[n].events = POLLIN;
                    n++;
                }
            }
        }
        pthread_mutex_unlock(&g_lock);
        if (any_ready)
            return CM_OK;
        pfd[n].fd = g_wake[0];
        pfd[n].events = POLLIN;
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        long spent = (now.tv_sec - start.tv_sec) * 1000L + (now.tv_nsec - start.tv_nsec) / 1000000L;
        int wait_ms = timeout < 0 ? -1 : (spent >= timeout ? 0 : (int)(timeout - spent));
        int pr = poll(pfd, (nfds_t)n + 1, wait_ms);
        if (pr > 0 && (pfd[n].revents & POLLIN) != 0) {
            char drain[64];
            while (read(g_wake[0], drain, sizeof(drain)) > 0)
                ;
        }
        for (int i = 0; i < n; i++) {
            if (pr <= 0 || pfd[i].revents == 0 || !reg_event(regs[i]))
                continue;
            pthread_mutex_lock(&g_lock);
            if (regs[i]->armed && regs[i]->linked) {
                regs[i]->ready = 1;
                any_ready = 1;
            }
            pthread_mutex_unlock(&g_lock);
        }
        for (int i = 0; i < n; i++)
            reg_release(regs[i]);
        free(pfd);
        free(regs);
        if (any_ready)
            return CM_OK;
        if (timeout >= 0 && wait_ms == 0)
            return CM_SAP_TIMEOUT_RETRY;
    }
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMGETNEXTHDL)(JNIEnv *env, jclass cls, jintArray reg_handle)
{
    (void)cls;
    sti_clear_error();
    jint h = -1;
    pthread_mutex_lock(&g_lock);
    for (reg_t *r = g_regs; r != NULL; r = r->next) {
        if (r->ready) {
            r->ready = 0;
            r->armed = 0;
            h = r->handle;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (reg_handle != NULL && (*env)->GetArrayLength(env, reg_handle) > 0)
        (*env)->SetIntArrayRegion(env, reg_handle, 0, 1, &h);
    return CM_OK;
}

JNIEXPORT jint JNICALL CPIC(nativeSAP_1CMNOREGTP)(JNIEnv *env, jclass cls, jstring tpname,
                                                  jstring gwhost, jstring gwserv,
                                                  jintArray number_reg_tps)
{
    (void)cls;
    sti_clear_error();
    char *host = dup_jstring(env, gwhost);
    char *serv = dup_jstring(env, gwserv);
    char *progid = dup_jstring(env, tpname);
    frame_t f;
    int rc = sti_request(host, serv, 'N', progid, (uint32_t)strlen(progid), &f);
    free(host);
    free(serv);
    free(progid);
    if (rc != 0)
        return CM_PRODUCT_SPECIFIC_ERROR;
    jint cnt[4] = { 0, 0, 0, 0 };
    for (int i = 0; i < 4 && (uint32_t)(i * 4 + 4) <= f.len; i++)
        cnt[i] = (jint)(((uint32_t)f.data[i * 4] << 24) | ((uint32_t)f.data[i * 4 + 1] << 16) |
                        ((uint32_t)f.data[i * 4 + 2] << 8) | f.data[i * 4 + 3]);
    free(f.data);
    if (number_reg_tps != NULL && (*env)->GetArrayLength(env, number_reg_tps) >= 4)
        (*env)->SetIntArrayRegion(env, number_reg_tps, 0, 4, cnt);
    return CM_OK;
}
