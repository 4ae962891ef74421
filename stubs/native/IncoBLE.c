/*
 * Stand-in for the maker's native library libIncoBLE (the INNET_* natives of ble.tools.BLEApp),
 * plus the lamp side of the same format for the stand-in lamps (ble.tools.stub.LampCodec).
 * The packet format is this stand-in's own, written from the app's callers.
 *
 * Packet (service data under UUID 0x181C), 14 bytes or more:
 *   0       0xA5
 *   1       kind: command code 1..12 (| 0x80 when sent by group), 0x40 lamp status, 0x41 lamp reply
 *   2..7    address: the command's target (FF x6 = every lamp) or the lamp that sends
 *   8, 9    command: group mask u16 LE; lamp packet: device type or reply type, relayed 0/1
 *   10..    body
 *   last 4  signature: FNV-1a 32 over the password's bytes then the bytes before it, LE;
 *           the factory password is the empty one
 * Command bodies: 1 PWM level, 2 PWM_CT level, 3 RGB r g b, 4 SetGroup mask u16 LE,
 *   5 SetPassword text, 6 ResetPassword, 7 SetRFPower code, 8 SetRetranslation value,
 *   9 SetRetranslationTime (100 ms units), 10 GetRFInfo, 11 GetCounters, 12 GetDebug (empty).
 * Status body: level, colour temperature, r, g, b, cpu temperature, group mask u16 LE.
 * Reply bodies: 1 RF info (power code, relay disabled 1/0, interval), 2 counters (4 x u16 LE),
 *   3 debug (area u16 LE, number u16 LE, pwm coefficient, pwm minimum, voltage, its fraction).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { MAGIC = 0xA5, BY_GROUP = 0x80, STATUS = 0x40, REPLY = 0x41, HEAD = 10, SIG = 4, MAXBODY = 255 };

static char *passwords[16];
static int npasswords;

static uint32_t fnv(const char *pw, const uint8_t *p, int n)
{
	uint32_t h = 2166136261u;
	while (*pw)
		h = (h ^ (uint8_t)*pw++) * 16777619u;
	while (n--)
		h = (h ^ *p++) * 16777619u;
	return h;
}

static int verifies(const uint8_t *p, int len, const char *pw)
{
	uint32_t s = fnv(pw, p, len - SIG);
	for (int i = 0; i < SIG; i++)
		if (p[len - SIG + i] != (uint8_t)(s >> 8 * i))
			return 0;
	return 1;
}

static jbyteArray array(JNIEnv *env, const uint8_t *p, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
	return a;
}

static jbyteArray pack(JNIEnv *env, int kind, jbyteArray address, int h8, int h9, const uint8_t *body, int n, const char *pw)
{
	uint8_t p[HEAD + MAXBODY + SIG];
	if (n > MAXBODY)
		n = MAXBODY;
	p[0] = MAGIC;
	p[1] = kind;
	(*env)->GetByteArrayRegion(env, address, 0, 6, (jbyte *)(p + 2));
	p[8] = h8;
	p[9] = h9;
	memcpy(p + HEAD, body, n);
	uint32_t s = fnv(pw, p, HEAD + n);
	for (int i = 0; i < SIG; i++)
		p[HEAD + n + i] = s >> 8 * i;
	return array(env, p, HEAD + n + SIG);
}

/* Returns the packet's length, or 0 when it does not fit */
static int load(JNIEnv *env, jbyteArray bytes, uint8_t *p)
{
	int len = (*env)->GetArrayLength(env, bytes);
	if (len < HEAD + SIG || len > HEAD + MAXBODY + SIG)
		return 0;
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)p);
	return p[0] == MAGIC ? len : 0;
}

/* A command signed with the newest listed password when isSigned, else with the factory one */
static jbyteArray command(JNIEnv *env, int code, jbyteArray target, int group, jboolean byGroup, jboolean isSigned, const uint8_t *body, int n)
{
	const char *pw = isSigned && npasswords ? passwords[npasswords - 1] : "";
	return pack(env, code | (byGroup ? BY_GROUP : 0), target, group & 0xFF, group >> 8 & 0xFF, body, n, pw);
}

#define FN(name) JNICALL Java_ble_tools_BLEApp_INNET_1##name

JNIEXPORT jbyteArray FN(CreateAdvPWM)(JNIEnv *env, jobject app, jint pwm, jbyteArray target, jint group, jboolean byGroup, jboolean isSigned)
{
	uint8_t b[] = { pwm };
	return command(env, 1, target, group, byGroup, isSigned, b, 1);
}

JNIEXPORT jbyteArray FN(CreateAdvPWM_1CT)(JNIEnv *env, jobject app, jint pwm, jbyteArray target, jint group, jboolean byGroup, jboolean isSigned)
{
	uint8_t b[] = { pwm };
	return command(env, 2, target, group, byGroup, isSigned, b, 1);
}

JNIEXPORT jbyteArray FN(CreateAdvRGB)(JNIEnv *env, jobject app, jint r, jint g, jint b, jbyteArray target, jint group, jboolean byGroup, jboolean isSigned)
{
	uint8_t c[] = { r, g, b };
	return command(env, 3, target, group, byGroup, isSigned, c, 3);
}

JNIEXPORT jbyteArray FN(CreateAdvSetGroup)(JNIEnv *env, jobject app, jint group, jbyteArray target, jboolean isSigned)
{
	uint8_t b[] = { group & 0xFF, group >> 8 & 0xFF };
	return command(env, 4, target, 0, 0, isSigned, b, 2);
}

JNIEXPORT jbyteArray FN(CreateAdvSetPassword)(JNIEnv *env, jobject app, jstring password, jbyteArray target, jboolean isSigned)
{
	const char *s = (*env)->GetStringUTFChars(env, password, NULL);
	jbyteArray a = command(env, 5, target, 0, 0, isSigned, (const uint8_t *)s, strlen(s));
	(*env)->ReleaseStringUTFChars(env, password, s);
	return a;
}

JNIEXPORT jbyteArray FN(CreateAdvResetPassword)(JNIEnv *env, jobject app, jbyteArray target, jboolean isSigned)
{
	return command(env, 6, target, 0, 0, isSigned, NULL, 0);
}

JNIEXPORT jbyteArray FN(CreateAdvSetRFPower)(JNIEnv *env, jobject app, jint power, jbyteArray target, jboolean isSigned)
{
	uint8_t b[] = { power };
	return command(env, 7, target, 0, 0, isSigned, b, 1);
}

JNIEXPORT jbyteArray FN(CreateAdvSetRetranslation)(JNIEnv *env, jobject app, jint enable, jbyteArray target, jboolean isSigned)
{
	uint8_t b[] = { enable };
	return command(env, 8, target, 0, 0, isSigned, b, 1);
}

JNIEXPORT jbyteArray FN(CreateAdvSetRetranslationTime)(JNIEnv *env, jobject app, jint time, jbyteArray target, jboolean isSigned)
{
	uint8_t b[] = { time };
	return command(env, 9, target, 0, 0, isSigned, b, 1);
}

JNIEXPORT jbyteArray FN(CreateAdvGetRFInfo)(JNIEnv *env, jobject app, jbyteArray target, jboolean isSigned)
{
	return command(env, 10, target, 0, 0, isSigned, NULL, 0);
}

JNIEXPORT jbyteArray FN(CreateAdvGetCounters)(JNIEnv *env, jobject app, jbyteArray target, jboolean isSigned)
{
	return command(env, 11, target, 0, 0, isSigned, NULL, 0);
}

JNIEXPORT jbyteArray FN(CreateAdvGetDebug)(JNIEnv *env, jobject app, jbyteArray target, jboolean isSigned)
{
	return command(env, 12, target, 0, 0, isSigned, NULL, 0);
}

/* The empty (factory) password is never listed */
JNIEXPORT void FN(AddPassword)(JNIEnv *env, jobject app, jstring password)
{
	const char *s = (*env)->GetStringUTFChars(env, password, NULL);
	if (*s && npasswords < 16)
		passwords[npasswords++] = strdup(s);
	(*env)->ReleaseStringUTFChars(env, password, s);
}

JNIEXPORT void FN(ClearPasswords)(JNIEnv *env, jobject app)
{
	while (npasswords)
		free(passwords[--npasswords]);
}

/* Calls back for a lamp status or reply that verifies with a listed password (signed) or the factory one */
JNIEXPORT void FN(ProcessRawData)(JNIEnv *env, jobject app, jbyteArray bytes, jobject callback)
{
	uint8_t p[HEAD + MAXBODY + SIG];
	int len = load(env, bytes, p), n = len - HEAD - SIG, isSigned = 0;
	if (!len || (p[1] != STATUS && p[1] != REPLY) || (p[1] == STATUS && n < 8))
		return;
	for (int i = 0; i < npasswords && !isSigned; i++)
		isSigned = verifies(p, len, passwords[i]);
	if (!isSigned && !verifies(p, len, ""))
		return;
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
		p[1] == STATUS ? "onValidLampResponse" : "onCommandResponse", "([BZ[BIIZ)V");
	(*env)->CallVoidMethod(env, callback, m, array(env, p + 2, 6), (jboolean)isSigned, array(env, p + HEAD, n), n, (jint)p[8], (jboolean)(p[9] != 0));
}

/* Lamp side: status and reply packets signed with the lamp's password (null = factory) */
static jbyteArray lampPacket(JNIEnv *env, int kind, jbyteArray address, jstring password, jint type, jbyteArray data)
{
	uint8_t b[MAXBODY];
	int n = (*env)->GetArrayLength(env, data);
	if (n > MAXBODY)
		n = MAXBODY;
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
	const char *pw = password ? (*env)->GetStringUTFChars(env, password, NULL) : "";
	jbyteArray a = pack(env, kind, address, type, 0, b, n, pw);
	if (password)
		(*env)->ReleaseStringUTFChars(env, password, pw);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_ble_tools_stub_LampCodec_status(JNIEnv *env, jobject codec, jbyteArray address, jstring password, jint type, jbyteArray data)
{
	return lampPacket(env, STATUS, address, password, type, data);
}

JNIEXPORT jbyteArray JNICALL Java_ble_tools_stub_LampCodec_reply(JNIEnv *env, jobject codec, jbyteArray address, jstring password, jint type, jbyteArray data)
{
	return lampPacket(env, REPLY, address, password, type, data);
}

/*
 * Lamp side: a command for the lamp at address with group mask group, signed with its password
 * (null = factory), as { code, body... }; null for any other packet.
 */
JNIEXPORT jbyteArray JNICALL Java_ble_tools_stub_LampCodec_command(JNIEnv *env, jobject codec, jbyteArray packet, jbyteArray address, jint group, jstring password)
{
	static const uint8_t all[6] = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
	uint8_t p[HEAD + MAXBODY + SIG], me[6];
	int len = load(env, packet, p), code = p[1] & ~BY_GROUP;
	if (!len || code < 1 || code > 12)
		return NULL;
	(*env)->GetByteArrayRegion(env, address, 0, 6, (jbyte *)me);
	const char *pw = password ? (*env)->GetStringUTFChars(env, password, NULL) : "";
	int ok = verifies(p, len, pw);
	if (password)
		(*env)->ReleaseStringUTFChars(env, password, pw);
	if (!ok || (memcmp(p + 2, all, 6) && memcmp(p + 2, me, 6)) || (p[1] & BY_GROUP && !((p[8] | p[9] << 8) & group)))
		return NULL;
	p[HEAD - 1] = code;
	return array(env, p + HEAD - 1, len - HEAD - SIG + 1);
}
