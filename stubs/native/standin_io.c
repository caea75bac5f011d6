/*
 * Stand-in for the network interface (NI) part of the maker's native library of the RFC
 * connector: host and service resolution, connection set-up and the frames exchanged with the
 * gateway stand-in (see standin.h).
 */
#define _GNU_SOURCE
#include "standin.h"

#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <unistd.h>

int sti_connect_timeout_ms = 0;
char sti_local_addr[64] = "";

static __thread char err_text[1024];
static __thread int err_set;

void sti_set_error(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(err_text, sizeof(err_text), fmt, ap);
    va_end(ap);
    err_set = 1;
}

void sti_clear_error(void)
{
    err_set = 0;
    err_text[0] = 0;
}

const char *sti_error(void)
{
    return err_set ? err_text : NULL;
}

/* two digits at s, e.g. "00" of sapgw00; -1 otherwise */
static int two_digits(const char *s)
{
    if (!isdigit((unsigned char)s[0]) || !isdigit((unsigned char)s[1]))
        return -1;
    return (s[0] - '0') * 10 + (s[1] - '0');
}

int sti_port(const char *serv)
{
    if (serv == NULL || serv[0] == 0)
        return -1;
    const char *p = serv;
    while (isdigit((unsigned char)*p))
        p++;
    if (*p == 0) {
        long port = strtol(serv, NULL, 10);
        return port > 0 && port < 65536 ? (int)port : -1;
    }
    struct servent *se = getservbyname(serv, "tcp");
    if (se != NULL)
        return ntohs((uint16_t)se->s_port);
    size_t len = strlen(serv);
    if (strncmp(serv, "sapgw", 5) == 0) {
        int nr = two_digits(serv + 5);
        if (nr >= 0 && len == 7)
            return 3300 + nr;
        if (nr >= 0 && len == 8 && serv[7] == 's')
            return 4800 + nr;
    }
    return -1;
}

static int connect_with_timeout(int fd, const struct sockaddr *sa, socklen_t salen)
{
    if (sti_connect_timeout_ms <= 0)
        return connect(fd, sa, salen);
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, sa, salen);
    if (rc != 0 && errno == EINPROGRESS) {
        struct pollfd pfd = { fd, POLLOUT, 0 };
        rc = poll(&pfd, 1, sti_connect_timeout_ms);
        if (rc == 0) {
            errno = ETIMEDOUT;
            rc = -1;
        } else if (rc > 0) {
            int soerr = 0;
            socklen_t l = sizeof(soerr);
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &soerr, &l);
            errno = soerr;
            rc = soerr == 0 ? 0 : -1;
        }
    }
    fcntl(fd, F_SETFL, flags);
    return rc;
}

int sti_connect(const char *host, const char *serv)
{
    if (host == NULL || host[0] == 0) {
        sti_set_error("no gateway host given");
        return -1;
    }
    if (strstr(host, "/H/") != NULL || strstr(host, "/h/") != NULL) {
        sti_set_error("route strings are not supported by the native stand-in: %s", host);
        return -1;
    }
    int port = sti_port(serv);
    if (port < 0) {
        sti_set_error("unknown service '%s' for host %s", serv == NULL ? "" : serv, host);
        return -1;
    }
    char portstr[16];
    snprintf(portstr, sizeof(portstr), "%d", port);
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    int gai = getaddrinfo(host, portstr, &hints, &res);
    if (gai != 0) {
        sti_set_error("host %s unknown: %s", host, gai_strerror(gai));
        return -1;
    }
    int fd = -1;
    int last_errno = 0;
    for (struct addrinfo *ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) {
            last_errno = errno;
            continue;
        }
        if (sti_local_addr[0] != 0) {
            struct addrinfo *la = NULL;
            struct addrinfo lh;
            memset(&lh, 0, sizeof(lh));
            lh.ai_family = ai->ai_family;
            lh.ai_socktype = SOCK_STREAM;
            lh.ai_flags = AI_NUMERICHOST;
            if (getaddrinfo(sti_local_addr, NULL, &lh, &la) == 0) {
                int b = bind(fd, la->ai_addr, la->ai_addrlen);
                int e = errno;
                freeaddrinfo(la);
                if (b != 0) {
                    last_errno = e;
                    close(fd);
                    fd = -1;
                    continue;
                }
            }
        }
        if (connect_with_timeout(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        last_errno = errno;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0) {
        sti_set_error("connection to %s:%d failed: %s", host, port, strerror(last_errno));
        return -1;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
    return fd;
}

static int write_full(int fd, const unsigned char *p, size_t n)
{
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

/* 0 = all read, 1 = end of stream before the first byte, -1 = error */
static int read_full(int fd, unsigned char *p, size_t n)
{
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, p + got, n - got, 0);
        if (r == 0)
            return got == 0 ? 1 : -1;
        if (r < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        got += (size_t)r;
    }
    return 0;
}

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
}

static uint32_t get32(const unsigned char *p)
{
    return ((uint32_t)p[0] << 24) | ((uint32_t)p[1] << 16) | ((uint32_t)p[2] << 8) | p[3];
}

int sti_send_frame(int fd, char type, uint32_t conv, const void *data, uint32_t len)
{
    unsigned char head[FRAME_HEAD_LN];
    head[0] = (unsigned char)type;
    put32(head + 1, conv);
    put32(head + 5, len);
    if (write_full(fd, head, sizeof(head)) != 0 || (len > 0 && write_full(fd, data, len) != 0)) {
        sti_set_error("send to gateway failed: %s", strerror(errno));
        return -1;
    }
    return 0;
}

int sti_recv_frame(int fd, frame_t *f)
{
    unsigned char head[FRAME_HEAD_LN];
    f->data = NULL;
    f->len = 0;
    int rc = read_full(fd, head, sizeof(head));
    if (rc == 1)
        return 1;
    if (rc != 0) {
        sti_set_error("receive from gateway failed: %s", errno ? strerror(errno) : "connection closed");
        return -1;
    }
    f->type = (char)head[0];
    f->conv = get32(head + 1);
    f->len = get32(head + 5);
    if (f->len > FRAME_MAX_LN) {
        sti_set_error("invalid frame from gateway (length %u)", f->len);
        f->len = 0;
        return -1;
    }
    if (f->len > 0) {
        f->data = malloc(f->len);
        if (f->data == NULL) {
            sti_set_error("out of memory for a frame of %u bytes", f->len);
            f->len = 0;
            return -1;
        }
        if (read_full(fd, f->data, f->len) != 0) {
            sti_set_error("receive from gateway failed: connection closed within a frame");
            free(f->data);
            f->data = NULL;
            f->len = 0;
            return -1;
        }
    }
    return 0;
}

int sti_wait_readable(int fd, int timeout_ms)
{
    struct pollfd pfd = { fd, POLLIN, 0 };
    for (;;) {
        int r = poll(&pfd, 1, timeout_ms < 0 ? -1 : timeout_ms);
        if (r < 0 && errno == EINTR)
            continue;
        if (r < 0) {
            sti_set_error("poll failed: %s", strerror(errno));
            return -1;
        }
        return r > 0 ? 1 : 0;
    }
}

int sti_request(const char *host, const char *serv, char type, const void *data, uint32_t len,
                frame_t *answer)
{
    answer->data = NULL;
    answer->len = 0;
    int fd = sti_connect(host, serv);
    if (fd < 0)
        return -1;
    int rc = sti_send_frame(fd, type, 0, data, len);
    if (rc == 0) {
        rc = sti_recv_frame(fd, answer);
        if (rc == 1) {
            sti_set_error("gateway closed the connection without an answer");
            rc = -1;
        }
    }
    close(fd);
    if (rc != 0)
        return -1;
    if (answer->type == 'E') {
        sti_set_error("%.*s", (int)answer->len, answer->data == NULL ? "" : (char *)answer->data);
        free(answer->data);
        answer->data = NULL;
        answer->len = 0;
        return -1;
    }
    return 0;
}
