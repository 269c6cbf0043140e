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
 *
 * Replies keep the SDK's "status|data" form, "0000" for success.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define NOT_OPEN "1001"
#define FAILED "0001"

static int reader_open;
static int card_powered;

/* The card file's path from the "reader.card" property; 0 when no reader is attached. */
static int card_path(JNIEnv *env, char *path, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "reader.card");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, name);
    if (value == NULL) {
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(path, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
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
    reader_open = 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_alrilor_NDKMethod_BasicOper_dc_1exit(JNIEnv *env, jclass cls)
{
    reader_open = 0;
    card_powered = 0;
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
