/* Stand-in for the UART ID-card module behind /dev/ttyS*: a pseudo-terminal whose slave is linked at LINK, answering
 * the module's AA AA AA 96 69 frames (20 01 find, 20 02 select, 30 10 read text+photo+fingerprints, 90 01 physical
 * id) for the card the run gives it: RECORD holds the card's data as the card stores it (256 bytes of UTF-16LE text,
 * 1024 bytes of photo, then any fingerprint data); a missing or empty RECORD means no card on the antenna.
 * PHYID is the card's 8-byte physical id in hex. MODE "silent" answers nothing, "garbage" answers bytes that are no
 * frame, "badsum" answers frames with a wrong check byte.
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
    if (strcmp(mode, "garbage") == 0) for (i = 0; i < n; i++) out[i] = (unsigned char) (0x55 + i * 7);
    if (strcmp(mode, "silent") != 0) write(m, out, n);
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
            int len;
            while (n > 0 && buf[0] != 0xAA) { memmove(buf, buf + 1, --n); }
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
