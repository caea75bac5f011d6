/*
 * Stand-in for the maker's native library of the RFC connector (the CPIC/NI layer, the LZ4
 * codec and the message-server lookups). Shared declarations of the .c files in this folder.
 *
 * Wire protocol towards the gateway stand-in (stubs/standin/gateway/GatewayStandIn.java):
 * every message is a frame of a 9-byte head, type (1 byte), conversation number (4 bytes,
 * big-endian) and payload length (4 bytes, big-endian), followed by the payload.
 *
 * First frame on a new connection, and the gateway's answer ('K' = ok, 'E' = error text):
 *   'R' register a server, payload = program id                    -> 'K'
 *   'C' open a conversation, payload = prot NUL tp NUL lu NUL dest  -> 'K' with the number
 *   'N' count registrations, payload = program id                  -> 'K', 4 ints
 *   'M' message-server query, payload = request NUL args...        -> 'K', NUL-separated text
 * Conversation frames, relayed unchanged by the gateway between client and server:
 *   'D' data, more data of this turn follows
 *   'T' data, last block of the turn: the send right passes to the partner
 *   'X' deallocate, payload = last data of the turn (may be empty)
 *   'A' abort, payload = reason text
 * Gateway to a registered server:
 *   'I' a conversation arrives, payload = prot NUL tp NUL lu NUL dest
 */
#ifndef STANDIN_H
#define STANDIN_H

#include <stdint.h>

#define FRAME_HEAD_LN 9
#define FRAME_MAX_LN (64 * 1024 * 1024)

typedef struct frame {
    char type;
    uint32_t conv;
    uint32_t len;
    unsigned char *data; /* malloc'ed, NULL when len is 0 */
} frame_t;

/* settings kept for all connections */
extern int sti_connect_timeout_ms;
extern char sti_local_addr[64];

/* error text of the calling thread, read back by SAP_CMPERR */
void sti_set_error(const char *fmt, ...);
void sti_clear_error(void);
const char *sti_error(void);

/* resolves a port given as number, service name or sapgwNN[s]; -1 if unknown */
int sti_port(const char *serv);
/* opens a TCP connection; the socket or -1 with the error text set */
int sti_connect(const char *host, const char *serv);
int sti_send_frame(int fd, char type, uint32_t conv, const void *data, uint32_t len);
/* 0 = frame read, 1 = connection closed by the gateway, -1 = error (error text set) */
int sti_recv_frame(int fd, frame_t *f);
/* 1 = readable, 0 = timeout, -1 = error; timeout_ms < 0 waits without end */
int sti_wait_readable(int fd, int timeout_ms);
/* one request and its answer on a connection of its own ('N' and 'M' requests) */
int sti_request(const char *host, const char *serv, char type, const void *data, uint32_t len,
                frame_t *answer);

#endif
