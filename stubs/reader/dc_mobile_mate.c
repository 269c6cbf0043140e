/*
 * Stand-in for the card reader and its vendor library libdc_mobile_mate: a device, which cannot be
 * had here. The Maven build compiles this file into libdc_mobile_mate.so, which the SDK's own
 * System.loadLibrary("dc_mobile_mate") loads. It exports, by JNI name, only the natives that the
 * project's Java code calls on a job's path.
 *
 * The slot: the Java system property "reader.card" names a card file. No property: no reader is
 * attached, opens fail and dc_CheckCard answers "1001|...". A missing or empty file: a reader with
 * no card. The file is read afresh at each call, so writing or deleting it inserts, swaps or
 * pulls a card.
 *
 * The card file holds key=value lines (see README.md):
 *   type=0008 or 001E    what dc_CheckCard reports (0008 a 4442 memory card, 001E social security)
 *   memory=HEX           a 4442 card's memory, from byte 0
 *   sscard=RECORD        a social security card's record: 14 fields split by '|', the two name
 *                        fields as hex of their GBK bytes
 *   idtext=HEX           an identity card's 256-byte text (UCS-2 little-endian; bytes 248-249 "I"
 *                        a foreign resident's card, "J" Hong Kong/Macao/Taiwan, else ordinary)
 *   idphoto=HEX, idfinger=HEX, idextra=HEX   its photo, fingerprint and extra bytes
 *   health=RECORD        a health card's record as ReadHealthCard parses it, after the status
 *   atr=HEX              a CPU card's answer to reset; with no rftype the card is a contact card
 *   rftype=XX            a contactless card's type as dc_RfGetCardType reports it (11 CPU, 13 M1)
 *   uid=HEX              a contactless card's serial number
 *   apdu.COMMAND=HEX     the card's answer to an APDU, status word included (unknown: 6A82)
 *   sam=HEX              the answer to reset of a SAM in slot 2 or above
 *   tracks=T1|T2|T3      a swiped magnetic stripe's three tracks
 *   arqc=RECORD          a bank card's record as dc_GetArqc answers a well-formed command on its interface
 *   blocks=HEX           an M1 card's blocks, 16 bytes each, from block 0
 *   barcode=TEXT         what the barcode scanner reads
 *
 * Replies keep the SDK's "status|data" form, "0000" for success.
 *
 * The reader's other sides: ComAdapter's serial port is a loopback (what is written is read back);
 * a firmware upgrade keeps what it receives in the file that the property "reader.upgrade" names;
 * PortOper.dc_permissions_confirm sets the property "reader.permission" to "granted".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <time.h>
#include <stdint.h>

#define NOT_OPEN "1001"
#define FAILED "0001"

static int reader_open;
static int card_powered;
static int contact_slot;
static int contact_powered;
static int field_on;
static int contactless_state; /* 1 selected (dc_card_n_hex), 2 reset (dc_pro_resethex) */

/* Opening or closing the reader starts every slot afresh. */
static void reset_reader(int open)
{
    reader_open = open;
    card_powered = contact_slot = contact_powered = field_on = contactless_state = 0;
}

/* A Java system property's value; 0 when it is not set. */
static int property(JNIEnv *env, const char *name, char *value, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (text == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(value, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return 1;
}

/* The card file's path from the "reader.card" property; 0 when no reader is attached. */
static int card_path(JNIEnv *env, char *path, size_t size)
{
    return property(env, "reader.card", path, size);
}

static int reader_attached(JNIEnv *env)
{
    char path[4096];
    return card_path(env, path, sizeof path);
}

/* The value of key in the card file, as a new string to free; NULL when absent. */
static char *card_value(JNIEnv *env, const char *key)
{
    char path[4096];
    if (!card_path(env, path, sizeof path)) {
        return NULL;
    }
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        return NULL;
    }
    char *line = NULL;
    size_t capacity = 0;
    char *found = NULL;
    size_t key_length = strlen(key);
    while (found == NULL && getline(&line, &capacity, file) != -1) {
        line[strcspn(line, "\r\n")] = '\0';
        if (strncmp(line, key, key_length) == 0 && line[key_length] == '=') {
            found = strdup(line + key_length + 1);
        }
    }
    free(line);
    fclose(file);
    return found;
}

/* Whether the inserted card is of this type. */
static int card_is(JNIEnv *env, const char *type)
{
    char *value = card_value(env, "type");
    int same = value != NULL && strcmp(value, type) == 0;
    free(value);
    return same;
}

static jstring reply(JNIEnv *env, const char *status, const char *data)
{
    size_t size = strlen(status) + strlen(data) + 2;
    char *text = malloc(size);
    snprintf(text, size, "%s|%s", status, data);
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

/* ---- com.alrilor.NDKMethod.BasicOper ---- */

JNIEXPORT jint JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1open(JNIEnv *env, jclass cls, jstring md, jobject context, jstring device, jint baud)
{
    if (!reader_attached(env)) {
        return -1;
    }
    reset_reader(1);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1exit(JNIEnv *env, jclass cls)
{
    reset_reader(0);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1CheckCard(JNIEnv *env, jclass cls)
{
    if (!reader_open || !reader_attached(env)) {
        reader_open = 0;
        return reply(env, NOT_OPEN, "设备未打开");
    }
    char *type = card_value(env, "type");
    jstring result = type != NULL && type[0] != '\0' ? reply(env, "0000", type) : reply(env, FAILED, "无卡");
    free(type);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1read_14442_1hex(JNIEnv *env, jclass cls, jint offset, jint length)
{
    if (!reader_open) {
        return reply(env, NOT_OPEN, "设备未打开");
    }
    char *memory = card_is(env, "0008") ? card_value(env, "memory") : NULL;
    if (memory == NULL) {
        return reply(env, FAILED, "无4442卡");
    }
    jstring result;
    if (offset < 0 || length <= 0 || (size_t) (offset + length) * 2 > strlen(memory)) {
        result = reply(env, FAILED, "地址超出卡容量");
    } else {
        char *hex = memory + offset * 2;
        hex[length * 2] = '\0';
        for (char *c = hex; *c; c++) {
            *c = (char) toupper((unsigned char) *c);
        }
        result = reply(env, "0000", hex);
    }
    free(memory);
    return result;
}

/* ---- com.alrilor.NDKMethod.EGovernment ---- */

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_EGovernment_EgAPP_1SI_1CardPowerOn(JNIEnv *env, jclass cls, jint slot)
{
    if (!reader_open || !card_is(env, "001E")) {
        return reply(env, FAILED, "卡片上电失败");
    }
    card_powered = 1;
    return reply(env, "0000", "");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_EGovernment_EgAPP_1SI_1CardPowerOff(JNIEnv *env, jclass cls, jint slot)
{
    if (!card_powered) {
        return reply(env, FAILED, "卡片未上电");
    }
    card_powered = 0;
    return reply(env, "0000", "");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_EGovernment_EgAPP_1SI_1ReadSSCard(JNIEnv *env, jclass cls)
{
    char *record = card_powered && card_is(env, "001E") ? card_value(env, "sscard") : NULL;
    if (record == NULL) {
        return NULL;
    }
    jstring result = (*env)->NewStringUTF(env, record);
    free(record);
    return result;
}

/* ---- the reader's other cards ---- */

static const char *const NATIONS[] = {
    "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白",
    "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西",
    "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌",
    "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
    "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"
};

/* GB/T 2261.1 sex codes; NULL for another code. */
static const char *sex_name(const char *code)
{
    if (strlen(code) != 1) {
        return NULL;
    }
    switch (code[0]) {
        case '0': return "未知";
        case '1': return "男";
        case '2': return "女";
        case '9': return "未说明";
        default: return NULL;
    }
}

/* GB 3304 nation codes; NULL for another code. */
static const char *nation_name(const char *code)
{
    int number = atoi(code);
    if (strlen(code) != 2 || !isdigit((unsigned char) code[0]) || !isdigit((unsigned char) code[1])) {
        return NULL;
    }
    if (number >= 1 && number <= 56) {
        return NATIONS[number - 1];
    }
    return number == 97 ? "其他" : NULL;
}

static int hex_digit(char c)
{
    return isdigit((unsigned char) c) ? c - '0' : toupper((unsigned char) c) - 'A' + 10;
}

/* The bytes of a hex value in the card file; their count in *length, NULL when absent. */
static unsigned char *card_bytes(JNIEnv *env, const char *key, size_t *length)
{
    char *hex = card_value(env, key);
    if (hex == NULL) {
        return NULL;
    }
    *length = strlen(hex) / 2;
    unsigned char *bytes = malloc(*length + 1);
    for (size_t i = 0; i < *length; i++) {
        bytes[i] = (unsigned char) (hex_digit(hex[2 * i]) << 4 | hex_digit(hex[2 * i + 1]));
    }
    free(hex);
    return bytes;
}

static char *to_hex(const unsigned char *bytes, size_t length)
{
    char *hex = malloc(length * 2 + 1);
    for (size_t i = 0; i < length; i++) {
        sprintf(hex + 2 * i, "%02X", bytes[i]);
    }
    hex[length * 2] = '\0';
    return hex;
}

/* Text of length bytes of UCS-2 little-endian as UTF-8, without its trailing spaces. */
static void ucs2_to_utf8(const unsigned char *text, int length, char *out)
{
    char *end = out;
    for (int i = 0; i + 1 < length; i += 2) {
        unsigned int c = text[i] | text[i + 1] << 8;
        if (c < 0x80) {
            *end++ = (char) c;
        } else if (c < 0x800) {
            *end++ = (char) (0xC0 | c >> 6);
            *end++ = (char) (0x80 | (c & 0x3F));
        } else {
            *end++ = (char) (0xE0 | c >> 12);
            *end++ = (char) (0x80 | (c >> 6 & 0x3F));
            *end++ = (char) (0x80 | (c & 0x3F));
        }
    }
    while (end > out && (end[-1] == ' ' || end[-1] == '\0')) {
        end--;
    }
    *end = '\0';
}

/* The public layouts of the 256-byte text: field sizes in bytes, ending with 0. */
static const int ORDINARY[] = {30, 2, 4, 16, 70, 36, 30, 16, 16, 36, 0};
static const int FOREIGN[] = {120, 2, 30, 6, 30, 16, 16, 16, 4, 8, 2, 6, 0};
static const int HK_MO_TW[] = {30, 2, 4, 16, 70, 36, 30, 16, 16, 18, 4, 6, 2, 6, 0};

/* 0 ordinary, 1 a foreign resident's card, 2 Hong Kong/Macao/Taiwan. */
static int text_kind(const unsigned char *text)
{
    if (text[248] == 'I' && text[249] == 0) {
        return 1;
    }
    return text[248] == 'J' && text[249] == 0 ? 2 : 0;
}

static const int *layout(int kind)
{
    return kind == 1 ? FOREIGN : kind == 2 ? HK_MO_TW : ORDINARY;
}

/* Cuts the text into the fields of its layout, as UTF-8; gives their count. */
static int text_fields(const unsigned char *text, int kind, char fields[][256])
{
    const int *sizes = layout(kind);
    int offset = 0, count = 0;
    for (; sizes[count] != 0; count++) {
        ucs2_to_utf8(text + offset, sizes[count], fields[count]);
        offset += sizes[count];
    }
    return count;
}

/* Copies a UTF-8 field into a Java array, cut at a whole character, the rest zero. */
static void put_field(JNIEnv *env, jbyteArray array, const char *value)
{
    jsize capacity = (*env)->GetArrayLength(env, array);
    size_t length = strlen(value);
    if (length > (size_t) capacity) {
        length = capacity;
        while (length > 0 && ((unsigned char) value[length] & 0xC0) == 0x80) {
            length--;
        }
    }
    jbyte *zeros = calloc(capacity, 1);
    (*env)->SetByteArrayRegion(env, array, 0, capacity, zeros);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) value);
    free(zeros);
}

/* The text a Java caller hands in: the first length bytes of the array. */
static int parse_text(JNIEnv *env, jint length, jbyteArray array, unsigned char *text)
{
    if (array == NULL || length < 256 || (*env)->GetArrayLength(env, array) < 256) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, array, 0, 256, (jbyte *) text);
    return 1;
}

/* Hands fields to Java arrays: the arrays stand in the argument list after the text. */
static jshort parse_into(JNIEnv *env, jint length, jbyteArray textArray, int kind, jbyteArray *outputs, int count)
{
    unsigned char text[256];
    char fields[16][256];
    if (!parse_text(env, length, textArray, text) || text_kind(text) != kind) {
        return -1;
    }
    text_fields(text, kind, fields);
    for (int i = 0; i < count; i++) {
        put_field(env, outputs[i], fields[i]);
    }
    return 0;
}

JNIEXPORT jshort JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1ParseTextInfo(JNIEnv *env, jclass cls, jint type, jint length, jbyteArray text,
        jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10)
{
    jbyteArray outputs[] = {a1, a2, a3, a4, a5, a6, a7, a8, a9, a10};
    return parse_into(env, length, text, 0, outputs, 10);
}

JNIEXPORT jshort JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1ParseTextInfoForForeigner(JNIEnv *env, jclass cls, jint type, jint length, jbyteArray text,
        jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10,
        jbyteArray a11, jbyteArray a12)
{
    jbyteArray outputs[] = {a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12};
    return parse_into(env, length, text, 1, outputs, 12);
}

JNIEXPORT jshort JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1ParseTextInfoForHkMoTw(JNIEnv *env, jclass cls, jint type, jint length, jbyteArray text,
        jbyteArray a1, jbyteArray a2, jbyteArray a3, jbyteArray a4, jbyteArray a5, jbyteArray a6, jbyteArray a7, jbyteArray a8, jbyteArray a9, jbyteArray a10,
        jbyteArray a11, jbyteArray a12, jbyteArray a13, jbyteArray a14)
{
    jbyteArray outputs[] = {a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12, a13, a14};
    return parse_into(env, length, text, 2, outputs, 14);
}

/* 32: a sex code to its name; 33: a nation code to its name; 34: the nationality code back. */
JNIEXPORT jshort JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1ParseOtherInfo(JNIEnv *env, jclass cls, jint flag, jbyteArray raw, jbyteArray out)
{
    char code[64] = {0};
    jsize length = (*env)->GetArrayLength(env, raw);
    (*env)->GetByteArrayRegion(env, raw, 0, length < 63 ? length : 63, (jbyte *) code);
    code[strcspn(code, " ")] = '\0';
    const char *value = flag == 32 ? sex_name(code) : flag == 33 ? nation_name(code) : flag == 34 ? code : NULL;
    if (value == NULL) {
        return -1;
    }
    put_field(env, out, value);
    return 0;
}

/* The card's photo is in the vendor's compressed format, which the stand-in cannot decode. */
JNIEXPORT jshort JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1ParsePhotoInfo(JNIEnv *env, jclass cls, jint type, jint length, jbyteArray wlt, jbyteArray rgb, jbyteArray bmp)
{
    return -1;
}

/* Writes as much of a card value as fits into array, and the count as 4 bytes little-endian. */
static void put_bytes(JNIEnv *env, const char *key, jbyteArray lengthArray, jbyteArray array)
{
    size_t length = 0;
    unsigned char *bytes = card_bytes(env, key, &length);
    jsize capacity = (*env)->GetArrayLength(env, array);
    if (length > (size_t) capacity) {
        length = capacity;
    }
    if (bytes != NULL) {
        (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) bytes);
    }
    jbyte count[4] = {(jbyte) length, (jbyte) (length >> 8), (jbyte) (length >> 16), (jbyte) (length >> 24)};
    (*env)->SetByteArrayRegion(env, lengthArray, 0, 4, count);
    free(bytes);
}

static int identity_card_in(JNIEnv *env)
{
    char *text = reader_open ? card_value(env, "idtext") : NULL;
    int in = text != NULL && strlen(text) >= 512;
    free(text);
    return in;
}

JNIEXPORT jshort JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1SamAReadCardInfo(JNIEnv *env, jclass cls, jint flag,
        jbyteArray textLength, jbyteArray text, jbyteArray photoLength, jbyteArray photo,
        jbyteArray fingerLength, jbyteArray finger, jbyteArray extraLength, jbyteArray extra)
{
    if (!identity_card_in(env)) {
        return -1;
    }
    put_bytes(env, "idtext", textLength, text);
    put_bytes(env, "idphoto", photoLength, photo);
    put_bytes(env, "idfinger", fingerLength, finger);
    put_bytes(env, "idextra", extraLength, extra);
    return 0;
}

/* A growing "a|b|c" reply. */
typedef struct {
    char *text;
    size_t length;
} Reply;

static void add(Reply *out, const char *field)
{
    out->text = realloc(out->text, out->length + strlen(field) + 2);
    if (out->length == 0) {
        out->text[0] = '\0';
    } else {
        strcat(out->text, "|");
    }
    strcat(out->text, field);
    out->length = strlen(out->text) + 1;
}

static void add_hex(JNIEnv *env, Reply *out, const char *key)
{
    char *hex = card_value(env, key);
    add(out, hex != NULL ? hex : "");
    free(hex);
}

static jstring finish(JNIEnv *env, Reply *out)
{
    jstring result = (*env)->NewStringUTF(env, out->text != NULL ? out->text : "");
    free(out->text);
    return result;
}

/* The identity card's fields in the order BasicOper's readers take them, names for codes. */
static int add_identity_fields(JNIEnv *env, Reply *out, int withKind, int ordinaryOnly)
{
    size_t length = 0;
    unsigned char *text = card_bytes(env, "idtext", &length);
    char fields[16][256];
    int kind = text_kind(text);
    text_fields(text, kind, fields);
    free(text);
    if (ordinaryOnly && kind != 0) {
        return 0;
    }
    const char *sex = sex_name(fields[1]);
    if (withKind) {
        add(out, kind == 0 ? "0" : kind == 1 ? "1" : "2");
    }
    if (kind == 0) {
        const char *nation = nation_name(fields[2]);
        const char *ordinary[] = {fields[0], sex ? sex : fields[1], nation ? nation : fields[2], fields[3], fields[4],
                                  fields[5], fields[6], fields[7], fields[8]};
        for (int i = 0; i < 9; i++) {
            add(out, ordinary[i]);
        }
    } else if (kind == 1) {
        for (int i = 0; i < 12; i++) {
            add(out, i == 1 && sex ? sex : fields[i]);
        }
    } else {
        /* name, sex, birth date, address, id, office, start, end, pass number, issue count */
        const int order[] = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10};
        for (int i = 0; i < 10; i++) {
            add(out, i == 1 && sex ? sex : fields[order[i]]);
        }
    }
    return 1;
}

/* style 2: the extra bytes alone; otherwise the fields, photo and fingerprint, and for 3 the extra. */
static jstring identity_reply(JNIEnv *env, int style)
{
    Reply out = {0};
    if (!identity_card_in(env)) {
        return reply(env, FAILED, "读身份证失败");
    }
    add(&out, "0000");
    if (style == 2) {
        add_hex(env, &out, "idextra");
        return finish(env, &out);
    }
    add_identity_fields(env, &out, 1, 0);
    add_hex(env, &out, "idphoto");
    add_hex(env, &out, "idfinger");
    if (style == 3) {
        add_hex(env, &out, "idextra");
    }
    return finish(env, &out);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1SamAReadCardInfoString(JNIEnv *env, jclass cls, jint count)
{
    return identity_reply(env, count);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1IdCardReadCardInfo(JNIEnv *env, jclass cls, jint language, jint style)
{
    return identity_reply(env, style);
}

/* Ordinary cards: type 2 the status and nine fields; otherwise nine fields, photo, fingerprint,
 * and for type 3 the extra. Nothing read: an empty reply. */
JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_Read_1Content(JNIEnv *env, jclass cls, jint type)
{
    Reply out = {0};
    if (!identity_card_in(env)) {
        return (*env)->NewStringUTF(env, "");
    }
    if (type == 2) {
        add(&out, "0000");
    }
    if (!add_identity_fields(env, &out, 0, 1)) {
        free(out.text);
        return (*env)->NewStringUTF(env, "");
    }
    if (type != 2) {
        add_hex(env, &out, "idphoto");
        add_hex(env, &out, "idfinger");
        if (type == 3) {
            add_hex(env, &out, "idextra");
        }
    }
    return finish(env, &out);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1get_1i_1d_1raw_1string(JNIEnv *env, jclass cls)
{
    Reply out = {0};
    add(&out, "0000");
    if (!identity_card_in(env) || !add_identity_fields(env, &out, 0, 1)) {
        free(out.text);
        return reply(env, FAILED, "读身份证失败");
    }
    add_hex(env, &out, "idphoto");
    return finish(env, &out);
}

/* A reply of the reader open with the card value of key as its data; failure when absent. */
static jstring value_reply(JNIEnv *env, const char *key, const char *failure)
{
    char *value = reader_open ? card_value(env, key) : NULL;
    jstring result = value != NULL ? reply(env, "0000", value) : reply(env, FAILED, failure);
    free(value);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_ReadHealthCardInfo(JNIEnv *env, jclass cls)
{
    return value_reply(env, "health", "读健康卡失败");
}

/* CPU cards: a card with rftype is contactless, one with atr and no rftype a contact card. */

static int contact_card_in(JNIEnv *env)
{
    char *atr = reader_open ? card_value(env, "atr") : NULL;
    char *rftype = card_value(env, "rftype");
    int in = atr != NULL && rftype == NULL;
    free(atr);
    free(rftype);
    return in;
}

static int contactless_card_in(JNIEnv *env)
{
    char *rftype = reader_open && field_on ? card_value(env, "rftype") : NULL;
    int in = rftype != NULL;
    free(rftype);
    return in;
}

static jstring ok(JNIEnv *env)
{
    return reader_open ? reply(env, "0000", "") : reply(env, NOT_OPEN, "设备未打开");
}

/* The card's answer to an APDU; a command it does not know gets 6A82. */
static jstring apdu(JNIEnv *env, jstring command)
{
    const char *chars = (*env)->GetStringUTFChars(env, command, NULL);
    char key[600];
    snprintf(key, sizeof key, "apdu.%s", chars);
    (*env)->ReleaseStringUTFChars(env, command, chars);
    for (char *c = key + 5; *c; c++) {
        *c = (char) toupper((unsigned char) *c);
    }
    char *answer = card_value(env, key);
    jstring result = answer != NULL ? reply(env, "0000", answer) : reply(env, FAILED, "6A82");
    free(answer);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1setcpu(JNIEnv *env, jclass cls, jint slot)
{
    contact_slot = slot;
    contact_powered = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1setcpupara(JNIEnv *env, jclass cls, jint slot, jint pk, jint enpk)
{
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1card_1status(JNIEnv *env, jclass cls)
{
    return contact_slot == 0 && contact_card_in(env) ? reply(env, "0000", "") : reply(env, FAILED, "无卡");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1cpureset_1hex(JNIEnv *env, jclass cls)
{
    if (contact_slot > 1) {
        return value_reply(env, "sam", "SAM卡复位失败");
    }
    if (contact_slot != 0 || !contact_card_in(env)) {
        return reply(env, FAILED, "卡片复位失败");
    }
    contact_powered = 1;
    return value_reply(env, "atr", "卡片复位失败");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1cpuapduresponInt_1hex(JNIEnv *env, jclass cls, jstring command)
{
    return contact_powered && contact_card_in(env) ? apdu(env, command) : reply(env, FAILED, "卡片未复位");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1cpudown(JNIEnv *env, jclass cls)
{
    contact_powered = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1reset(JNIEnv *env, jclass cls)
{
    field_on = reader_open;
    contactless_state = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1reset_1close(JNIEnv *env, jclass cls)
{
    field_on = 0;
    contactless_state = 0;
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1config_1card(JNIEnv *env, jclass cls, jint type)
{
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1RfGetCardType(JNIEnv *env, jclass cls)
{
    if (!reader_open) {
        return reply(env, NOT_OPEN, "设备未打开");
    }
    return contactless_card_in(env) ? value_reply(env, "rftype", "无卡") : reply(env, "0000", "00");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1card_1n_1hex(JNIEnv *env, jclass cls, jint mode)
{
    char *uid = contactless_card_in(env) ? card_value(env, "uid") : NULL;
    contactless_state = uid != NULL;
    jstring result = uid != NULL ? reply(env, "0000", uid) : reply(env, FAILED, "寻卡失败");
    free(uid);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1pro_1resethex(JNIEnv *env, jclass cls)
{
    if (contactless_state < 1 || !contactless_card_in(env)) {
        return reply(env, FAILED, "卡片复位失败");
    }
    contactless_state = 2;
    return value_reply(env, "atr", "卡片复位失败");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1pro_1commandhex(JNIEnv *env, jclass cls, jstring command, jint timeout)
{
    return contactless_state == 2 && contactless_card_in(env) ? apdu(env, command) : reply(env, FAILED, "卡片未复位");
}

/* Whether a contactless card is in the field's reach, with the field on or not. */
static int contactless_card_near(JNIEnv *env)
{
    char *rftype = reader_open ? card_value(env, "rftype") : NULL;
    int near = rftype != NULL;
    free(rftype);
    return near;
}

/* "0000|1010" while a contactless card is in the field's reach. */
JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1card_1exist(JNIEnv *env, jclass cls)
{
    return contactless_card_near(env) ? reply(env, "0000", "1010") : reply(env, FAILED, "无卡");
}

/* A transaction command is a run of fields: a letter, a three-digit length, then that many characters. */
static int command_well_formed(JNIEnv *env, jstring command)
{
    const char *chars = (*env)->GetStringUTFChars(env, command, NULL);
    size_t length = strlen(chars), at = 0;
    while (at + 4 <= length && isupper((unsigned char) chars[at]) && isdigit((unsigned char) chars[at + 1])
           && isdigit((unsigned char) chars[at + 2]) && isdigit((unsigned char) chars[at + 3])) {
        at += 4 + (size_t) atoi((char[]) {chars[at + 1], chars[at + 2], chars[at + 3], 0});
    }
    (*env)->ReleaseStringUTFChars(env, command, chars);
    return at == length;
}

/* The bank card's record on interface 1 (contact) or 2 (contactless); "" when it is not there or
 * the command is malformed. */
JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1GetArqc(JNIEnv *env, jclass cls, jint interface, jstring command, jstring key)
{
    int there = (interface == 1 ? contact_card_in(env) : interface == 2 && contactless_card_near(env))
                && command_well_formed(env, command);
    char *record = there ? card_value(env, "arqc") : NULL;
    jstring result = (*env)->NewStringUTF(env, record != NULL ? record : "");
    free(record);
    return result;
}

/* Waits up to the given seconds for a swipe. */
JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1readmagcardall(JNIEnv *env, jclass cls, jint seconds)
{
    for (int waited = 0; reader_open && waited <= seconds * 10; waited++) {
        char *tracks = card_value(env, "tracks");
        if (tracks != NULL) {
            jstring result = reply(env, "0000", tracks);
            free(tracks);
            return result;
        }
        struct timespec pause = {0, 100000000};
        nanosleep(&pause, NULL);
    }
    return reply(env, reader_open ? "0002" : NOT_OPEN, "刷卡超时");
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1read_1hex(JNIEnv *env, jclass cls, jint block)
{
    size_t length = 0;
    unsigned char *blocks = reader_open ? card_bytes(env, "blocks", &length) : NULL;
    jstring result;
    if (blocks == NULL || block < 0 || (size_t) (block + 1) * 16 > length) {
        result = reply(env, FAILED, "读块失败");
    } else {
        char *hex = to_hex(blocks + block * 16, 16);
        result = reply(env, "0000", hex);
        free(hex);
    }
    free(blocks);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1beep(JNIEnv *env, jclass cls, jint time)
{
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1Scan2DBarcodeGetData(JNIEnv *env, jclass cls)
{
    return value_reply(env, "barcode", "未扫到条码");
}

/* A scan hands the barcode to BasicOper.dc_BardCodeReceive. */
JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1Scan2DBarcodeStart(JNIEnv *env, jclass cls, jint seconds)
{
    char *code = reader_open ? card_value(env, "barcode") : NULL;
    if (code == NULL) {
        return reply(env, FAILED, "未扫到条码");
    }
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize) strlen(code));
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) strlen(code), (const jbyte *) code);
    jmethodID receive = (*env)->GetStaticMethodID(env, cls, "dc_BardCodeReceive", "([B)V");
    (*env)->CallStaticVoidMethod(env, cls, receive, bytes);
    free(code);
    return reply(env, "0000", "");
}

/* ---- firmware upgrade: the reader asks for the file in packages of up to PACKAGE bytes ---- */

#define PACKAGE 1024

static long upgrade_total;
static long upgrade_received;

/* The file that the property "reader.upgrade" names, opened with mode; NULL without one. */
static FILE *upgrade_file(JNIEnv *env, const char *mode)
{
    char path[4096];
    return property(env, "reader.upgrade", path, sizeof path) ? fopen(path, mode) : NULL;
}

static jstring next_package(JNIEnv *env)
{
    char size[32];
    long left = upgrade_total - upgrade_received;
    snprintf(size, sizeof size, "%ld", left < PACKAGE ? left : PACKAGE);
    return reply(env, "0000", size);
}

static jstring begin_upgrade(JNIEnv *env, jlong length)
{
    if (!reader_open) {
        return reply(env, NOT_OPEN, "设备未打开");
    }
    upgrade_total = length;
    upgrade_received = 0;
    FILE *file = upgrade_file(env, "wb");
    if (file != NULL) {
        fclose(file);
    }
    return next_package(env);
}

/* Takes the next package; answers the size of the one after, 0 once the whole file is here. */
static jstring take_package(JNIEnv *env, jbyteArray data)
{
    if (!reader_open) {
        return reply(env, NOT_OPEN, "设备未打开");
    }
    jsize length = (*env)->GetArrayLength(env, data);
    if (upgrade_received + length > upgrade_total) {
        return reply(env, FAILED, "数据超出文件长度");
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    FILE *file = upgrade_file(env, "ab");
    int stored = file != NULL && fwrite(bytes, 1, length, file) == (size_t) length;
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (file != NULL && fclose(file) != 0) {
        stored = 0;
    }
    if (!stored) {
        return reply(env, FAILED, "写入失败");
    }
    upgrade_received += length;
    return next_package(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1DfuAccess(JNIEnv *env, jclass cls)
{
    return ok(env);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1DfuBegin(JNIEnv *env, jclass cls, jint mode, jlong length)
{
    return begin_upgrade(env, length);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1DfuPocess(JNIEnv *env, jclass cls, jint index, jbyteArray data)
{
    return take_package(env, data);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1WordStockBegin(JNIEnv *env, jclass cls, jint filetype, jlong length)
{
    return begin_upgrade(env, length);
}

JNIEXPORT jstring JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1WordStockPocess(JNIEnv *env, jclass cls, jint filetype, jint index, jlong offset, jbyteArray data)
{
    return take_package(env, data);
}

/* ---- com.alrilor.driver.PortOper ---- */

JNIEXPORT void JNICALL Java_com_alrilor_driver_PortOper_dc_1permissions_1confirm(JNIEnv *env, jclass cls)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, "reader.permission"), (*env)->NewStringUTF(env, "granted"));
}

/* ---- com.alrilor.NDKMethod.ComAdapter: the reader's serial side, a loopback ---- */

typedef struct {
    int open;
    unsigned char *data;
    size_t length;
} SerialPort;

JNIEXPORT jlong JNICALL Java_com_alrilor_NDKMethod_ComAdapter_nativeCreate(JNIEnv *env, jclass cls)
{
    return (jlong) (intptr_t) calloc(1, sizeof(SerialPort));
}

JNIEXPORT void JNICALL Java_com_alrilor_NDKMethod_ComAdapter_nativeDestroy(JNIEnv *env, jclass cls, jlong handle)
{
    SerialPort *port = (SerialPort *) (intptr_t) handle;
    free(port->data);
    free(port);
}

/* Opens while a reader is attached. */
JNIEXPORT jint JNICALL Java_com_alrilor_NDKMethod_ComAdapter_Open(JNIEnv *env, jclass cls, jlong handle, jstring device, jint baud)
{
    SerialPort *port = (SerialPort *) (intptr_t) handle;
    port->open = reader_attached(env);
    return port->open ? 0 : -1;
}

JNIEXPORT void JNICALL Java_com_alrilor_NDKMethod_ComAdapter_Close(JNIEnv *env, jclass cls, jlong handle)
{
    ((SerialPort *) (intptr_t) handle)->open = 0;
}

JNIEXPORT void JNICALL Java_com_alrilor_NDKMethod_ComAdapter_Clear(JNIEnv *env, jclass cls, jlong handle)
{
    ((SerialPort *) (intptr_t) handle)->length = 0;
}

/* Writes size bytes; 0 on success. */
JNIEXPORT jint JNICALL Java_com_alrilor_NDKMethod_ComAdapter_Write(JNIEnv *env, jclass cls, jlong handle, jbyteArray data, jint size, jint timeout)
{
    SerialPort *port = (SerialPort *) (intptr_t) handle;
    if (!port->open || size < 0 || size > (*env)->GetArrayLength(env, data)) {
        return -1;
    }
    port->data = realloc(port->data, port->length + size + 1);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) port->data + port->length);
    port->length += size;
    return 0;
}

/* Reads exactly size bytes, or nothing and -1 when fewer are there. */
JNIEXPORT jint JNICALL Java_com_alrilor_NDKMethod_ComAdapter_Read(JNIEnv *env, jclass cls, jlong handle, jbyteArray buffer, jint size, jint timeout)
{
    SerialPort *port = (SerialPort *) (intptr_t) handle;
    if (!port->open || size < 0 || (size_t) size > port->length || size > (*env)->GetArrayLength(env, buffer)) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, buffer, 0, size, (const jbyte *) port->data);
    memmove(port->data, port->data + size, port->length - size);
    port->length -= size;
    return 0;
}
