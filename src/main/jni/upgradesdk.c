/*
 * libupgradesdk: native part of tv.newtv.upgradesdk.upgradeSDK.
 * Keeps the MAC address chosen by sdkInit and asks the upgrade server
 * for ROM and app upgrade info over HTTP (libcurl).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

/* 0 有线, 1 无线, 2 蓝牙 */
static const char *MAC_PATHS[] = {
    "/sys/class/net/eth0/address",
    "/sys/class/net/wlan0/address",
    "/sys/class/bluetooth/hci0/address",
};

static char g_mac[64];
static int g_inited = 0;

struct body {
    char *data;
    size_t len;
};

static size_t on_body(char *ptr, size_t size, size_t nmemb, void *userdata)
{
    struct body *b = userdata;
    size_t n = size * nmemb;
    char *data = realloc(b->data, b->len + n + 1);
    if (data == NULL) {
        return 0;
    }
    memcpy(data + b->len, ptr, n);
    b->len += n;
    data[b->len] = '\0';
    b->data = data;
    return n;
}

/* the URL-encoded value of a Java string, "" for null; free with curl_free */
static char *escape(JNIEnv *env, CURL *curl, jstring value)
{
    if (value == NULL) {
        return curl_easy_escape(curl, "", 0);
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *escaped = curl_easy_escape(curl, chars, 0);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return escaped;
}

/*
 * GET <serverUrl>?type=...&mac=...&seriesCode=...&chanelCode=...&appVersion=...
 * The body goes to buff.setResult(String). Returns the HTTP status,
 * -1 when the SDK is not initialised, -2 when no answer came.
 */
static jint query(JNIEnv *env, const char *type, jstring serverUrl, jstring seriesCode,
                  jstring chanelCode, jstring appVersion, jobject buff)
{
    if (!g_inited) {
        return -1;
    }
    if (serverUrl == NULL) {
        return -2;
    }
    CURL *curl = curl_easy_init();
    if (curl == NULL) {
        return -2;
    }
    char *mac = curl_easy_escape(curl, g_mac, 0);
    char *series = escape(env, curl, seriesCode);
    char *chanel = escape(env, curl, chanelCode);
    char *version = escape(env, curl, appVersion);
    const char *server = (*env)->GetStringUTFChars(env, serverUrl, NULL);
    size_t size = strlen(server) + strlen(type) + strlen(mac) + strlen(series)
                  + strlen(chanel) + strlen(version) + 64;
    char *url = malloc(size);
    snprintf(url, size, "%s?type=%s&mac=%s&seriesCode=%s&chanelCode=%s&appVersion=%s",
             server, type, mac, series, chanel, version);
    (*env)->ReleaseStringUTFChars(env, serverUrl, server);
    curl_free(mac);
    curl_free(series);
    curl_free(chanel);
    curl_free(version);

    struct body b = { NULL, 0 };
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, on_body);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &b);
    CURLcode res = curl_easy_perform(curl);
    long status = -2;
    if (res == CURLE_OK) {
        curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
        if (buff != NULL) {
            jclass cls = (*env)->GetObjectClass(env, buff);
            jmethodID setResult = (*env)->GetMethodID(env, cls, "setResult", "(Ljava/lang/String;)V");
            jstring result = (*env)->NewStringUTF(env, b.data != NULL ? b.data : "");
            (*env)->CallVoidMethod(env, buff, setResult, result);
        }
    } else {
        fprintf(stderr, "upgradesdk: %s: %s\n", url, curl_easy_strerror(res));
    }
    free(b.data);
    free(url);
    curl_easy_cleanup(curl);
    return (jint) status;
}

JNIEXPORT void JNICALL Java_tv_newtv_upgradesdk_upgradeSDK_test(JNIEnv *env, jobject thiz)
{
    if (g_inited) {
        fprintf(stderr, "upgradesdk: mac %s\n", g_mac);
    } else {
        fprintf(stderr, "upgradesdk: not initialised\n");
    }
}

JNIEXPORT jboolean JNICALL Java_tv_newtv_upgradesdk_upgradeSDK_sdkInit(JNIEnv *env, jobject thiz,
                                                                        jint macType)
{
    g_inited = 0;
    if (macType < 0 || macType >= (jint) (sizeof(MAC_PATHS) / sizeof(MAC_PATHS[0]))) {
        return JNI_FALSE;
    }
    FILE *f = fopen(MAC_PATHS[macType], "r");
    if (f == NULL) {
        return JNI_FALSE;
    }
    if (fgets(g_mac, sizeof(g_mac), f) != NULL) {
        g_mac[strcspn(g_mac, "\r\n")] = '\0';
        g_inited = g_mac[0] != '\0';
    }
    fclose(f);
    return g_inited ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_tv_newtv_upgradesdk_upgradeSDK_getRomUpgradeInfo(JNIEnv *env, jobject thiz,
        jstring serverUrl, jstring seriesCode, jstring chanelCode, jstring appVersion, jobject buff)
{
    return query(env, "rom", serverUrl, seriesCode, chanelCode, appVersion, buff);
}

JNIEXPORT jint JNICALL Java_tv_newtv_upgradesdk_upgradeSDK_getAppUpgradeInfo(JNIEnv *env, jobject thiz,
        jstring serverUrl, jstring seriesCode, jstring chanelCode, jstring appVersion, jobject buff)
{
    return query(env, "app", serverUrl, seriesCode, chanelCode, appVersion, buff);
}
