/* Stand-in for the UART ID-card module behind /dev/ttyS*: a pseudo-terminal whose slave is linked at LINK, answering
 * the module's AA AA AA 96 69 frames (20 01 find, 20 02 select, 30 10 read text+photo+fingerprints, 90 01 physical
 * id, 12 FF version), the 02 frames (02, 2-byte length, data, XOR of the data, 03: 31 21 low read mode, 32 29 00 base
 * information) and the same frames sent as characters 0x30 + nibble (32 41 00 00 find a card and read its physical id)
 * for the card the run gives it: RECORD holds the card's data as the card stores it (256 bytes of UTF-16LE text,
 * 1024 bytes of photo, then any fingerprint data); a missing or empty RECORD means no card on the antenna.
 * PHYID is the card's 8-byte physical id in hex; its base information is the first 8 bytes of RECORD. MODE "silent"
 * answers nothing, "garbage" answers bytes that are no frame, "badsum" answers frames with a wrong check byte.
 * usage: idcard_module LINK RECORD PHYID [MODE]; prints the slave's name once it listens. */
#define _XOPEN_SOURCE 600
#define _DEFAULT_SOURCE
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static unsigned char card[4096];
static long cardLen;
static unsigned char phyId[8];
static const char *mode = "ok";
/* the module's own version, as 12 FF reports it: major, minor (2 bytes each), then three 4-byte numbers, all
 * little-endian: 03.02-0020230415-0000000001-0000012345 */
static const unsigned char version[16] = { 3, 0, 2, 0, 0x0F, 0xB1, 0x34, 0x01, 1, 0, 0, 0, 0x39, 0x30, 0, 0 };

static void transmit(int m, unsigned char *out, int n) {
    int i;
    if (strcmp(mode, "garbage") == 0) for (i = 0; i < n; i++) out[i] = (unsigned char) (0x55 + i * 7);
    if (strcmp(mode, "silent") != 0) write(m, out, n);
}

static void reply(int m, unsigned char sw, const unsigned char *body, int len) {
    static unsigned char out[4200];
    int n = 0, i, flen = 3 + len + 1;
    unsigned char sum = 0;
    out[n++] = 0xAA; out[n++] = 0xAA; out[n++] = 0xAA; out[n++] = 0x96; out[n++] = 0x69;
    out[n++] = flen >> 8; out[n++] = flen & 0xFF;
    out[n++] = 0; out[n++] = 0; out[n++] = sw;
    memcpy(out + n, body, len); n += len;
    for (i = 5; i < n; i++) sum ^= out[i];
    out[n++] = strcmp(mode, "badsum") == 0 ? sum ^ 0x5A : sum;
    transmit(m, out, n);
}

/* a 02 frame: 02, length (2 bytes), data, XOR of the data, 03; as characters, each byte after 02 is sent as two
 * characters 0x30 + nibble */
static void reply02(int m, int chars, const unsigned char *data, int len) {
    unsigned char raw[64], out[128];
    int n = 0, i;
    unsigned char sum = 0;
    raw[n++] = len >> 8; raw[n++] = len;
    for (i = 0; i < len; i++) sum ^= raw[n++] = data[i];
    raw[n++] = strcmp(mode, "badsum") == 0 ? sum ^ 0x5A : sum;
    out[0] = 0x02;
    if (chars) for (i = 0; i < n; i++) { out[1 + 2 * i] = 0x30 + (raw[i] >> 4); out[2 + 2 * i] = 0x30 + (raw[i] & 15); }
    else memcpy(out + 1, raw, n);
    n = chars ? 1 + 2 * n : 1 + n;
    out[n++] = 0x03;
    transmit(m, out, n);
}

static void answer02(int m, int chars, const unsigned char *cmd, int len) {
    unsigned char data[16] = { 0 };
    if (!chars && len == 2 && cmd[0] == 0x31 && cmd[1] == 0x21) {
        data[3] = 0x03; /* instruction executed */
        reply02(m, 0, data, 4);
    } else if (!chars && len == 3 && cmd[0] == 0x32 && cmd[1] == 0x29) {
        if (cardLen == 0) { data[1] = 0x80; reply02(m, 0, data, 2); return; }
        memcpy(data + 2, card, 8);
        data[10] = 0x90;
        reply02(m, 0, data, 12);
    } else if (chars && len == 4 && cmd[0] == 0x32 && cmd[1] == 0x41) {
        if (cardLen == 0) { reply02(m, 1, data, 3); return; }
        data[2] = 0x0A; /* a card found: the length of its id, then the id's low 4 bytes, least significant first */
        data[3] = 4; data[4] = phyId[7]; data[5] = phyId[6]; data[6] = phyId[5]; data[7] = phyId[4];
        reply02(m, 1, data, 8);
    }
}

static void answer(int m, unsigned char cmd, unsigned char para) {
    unsigned char body[4096];
    long t = cardLen < 256 ? cardLen : 256, p = cardLen - t < 1024 ? cardLen - t : 1024, f = cardLen - t - p;
    memset(body, 0, sizeof body);
    if (cmd == 0x20 && para == 0x01) {
        if (cardLen > 0) reply(m, 0x9F, body, 4); else reply(m, 0x80, body, 0);
    } else if (cmd == 0x20 && para == 0x02) {
        if (cardLen > 0) reply(m, 0x90, body, 8); else reply(m, 0x81, body, 0);
    } else if (cmd == 0x30 && para == 0x10) {
        if (cardLen == 0) { reply(m, 0x41, body, 0); return; }
        body[0] = t >> 8; body[1] = t; body[2] = p >> 8; body[3] = p; body[4] = f >> 8; body[5] = f;
        memcpy(body + 6, card, cardLen);
        reply(m, 0x90, body, 6 + cardLen);
    } else if (cmd == 0x90 && para == 0x01) {
        if (cardLen > 0) reply(m, 0x90, phyId, 8); else reply(m, 0x80, body, 0);
    } else if (cmd == 0x12 && para == 0xFF) {
        reply(m, 0x90, version, 16);
    } else {
        reply(m, 0x21, body, 0);
    }
}

int main(int argc, char **argv) {
    unsigned char buf[8192];
    int m, s, n = 0, i;
    struct termios cfg;
    FILE *rec;
    if (argc < 4) { fprintf(stderr, "usage: idcard_module LINK RECORD PHYID [MODE]\n"); return 2; }
    if (argc > 4) mode = argv[4];
    rec = fopen(argv[2], "rb");
    if (rec != NULL) { cardLen = fread(card, 1, sizeof card - 8, rec); fclose(rec); }
    for (i = 0; i < 8 && argv[3][2 * i] && argv[3][2 * i + 1]; i++) sscanf(argv[3] + 2 * i, "%2hhx", &phyId[i]);
    m = posix_openpt(O_RDWR | O_NOCTTY);
    if (m < 0 || grantpt(m) != 0 || unlockpt(m) != 0) { perror("pty"); return 1; }
    s = open(ptsname(m), O_RDWR | O_NOCTTY); /* kept open, so the master sees no hang-up between the port's opens */
    tcgetattr(s, &cfg);
    cfmakeraw(&cfg);
    tcsetattr(s, TCSANOW, &cfg);
    unlink(argv[1]);
    if (symlink(ptsname(m), argv[1]) != 0) { perror("symlink"); return 1; }
    printf("%s\n", ptsname(m));
    fflush(stdout);
    for (;;) {
        int r = read(m, buf + n, sizeof buf - n);
        if (r <= 0) break;
        n += r;
        for (;;) {
            int len, chars, total;
            while (n > 0 && buf[0] != 0xAA && buf[0] != 0x02) { memmove(buf, buf + 1, --n); }
            if (n > 0 && buf[0] == 0x02) {
                unsigned char data[64];
                if (n < 5) break;
                chars = buf[1] >= 0x30;
                len = chars ? ((buf[1] - 0x30) << 12) | ((buf[2] - 0x30) << 8) | ((buf[3] - 0x30) << 4) | (buf[4] - 0x30)
                            : (buf[1] << 8) | buf[2];
                if (len > (int) sizeof data) { memmove(buf, buf + 1, --n); continue; }
                total = chars ? 8 + 2 * len : 5 + len;
                if (n < total) break;
                for (i = 0; i < len; i++) data[i] = chars ? ((buf[5 + 2 * i] - 0x30) << 4) | (buf[6 + 2 * i] - 0x30) : buf[3 + i];
                answer02(m, chars, data, len);
                n -= total;
                memmove(buf, buf + total, n);
                continue;
            }
            if (n < 7) break;
            if (memcmp(buf, "\xAA\xAA\xAA\x96\x69", 5) != 0) { memmove(buf, buf + 1, --n); continue; }
            len = (buf[5] << 8) | buf[6];
            if (n < 7 + len) break;
            if (len >= 3) answer(m, buf[7], buf[8]);
            n -= 7 + len;
            memmove(buf, buf + 7 + len, n);
        }
    }
    return 0;
}
