/*
 * STAND-IN for the native player engine (libiqiyi_media_player.so), which these machines lack.
 * It is not the engine: it keeps the state that Java sends it (init settings, movie params,
 * switches, seeks, commands) and answers from that state, with a wall clock for the position.
 * Events go back to the NativeMediaPlayerCallbackBridge synchronously, after the lock is released.
 * See ../../README.md and ../../../shared/STAND-INS.md section 1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "version.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- small string builder ---- */
typedef struct { char *s; size_t n, cap; } sb_t;

static void sb_printf(sb_t *b, const char *fmt, ...) {
	va_list ap, ap2;
	va_start(ap, fmt);
	va_copy(ap2, ap);
	int need = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (b->n + need + 1 > b->cap) {
		b->cap = (b->n + need + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	vsnprintf(b->s + b->n, need + 1, fmt, ap2);
	va_end(ap2);
	b->n += need;
}

/* appends s as a quoted JSON string */
static void sb_quote(sb_t *b, const char *s) {
	sb_printf(b, "\"");
	for (; s && *s; s++) {
		unsigned char c = (unsigned char)*s;
		if (c == '"' || c == '\\') sb_printf(b, "\\%c", c);
		else if (c < 0x20) sb_printf(b, "\\u%04x", c);
		else sb_printf(b, "%c", c);
	}
	sb_printf(b, "\"");
}

static char *dup(const char *s) { return strdup(s ? s : ""); }
static void set_str(char **dst, const char *s) { free(*dst); *dst = dup(s); }

static long long now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---- engine log ---- */
static sb_t engine_log;
static int print_in_console;
static char *log_path_file;

static void elog(const char *fmt, ...) {
	char line[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	sb_printf(&engine_log, "%s\n", line);
	if (print_in_console) printf("[engine] %s\n", line);
	if (log_path_file && *log_path_file) {
		FILE *f = fopen(log_path_file, "a");
		if (f) { fprintf(f, "%s\n", line); fclose(f); }
	}
}

/* ---- JSON input, read with org.json through JNI (called without the lock) ---- */
static char *jcopy(JNIEnv *env, jstring js) {
	if (!js) return dup("");
	const char *c = (*env)->GetStringUTFChars(env, js, NULL);
	char *r = dup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return r;
}

static jobject jparse(JNIEnv *env, const char *text) {
	jclass cls = (*env)->FindClass(env, "org/json/JSONObject");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
	jobject o = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, text ? text : ""));
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
	return o;
}

static jobject jobj(JNIEnv *env, jobject o, const char *key) {
	if (!o) return NULL;
	jclass cls = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, cls, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;");
	return (*env)->CallObjectMethod(env, o, m, (*env)->NewStringUTF(env, key));
}

static long long jlong_of(JNIEnv *env, jobject o, const char *key, long long def) {
	if (!o) return def;
	jclass cls = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, cls, "optLong", "(Ljava/lang/String;J)J");
	return (*env)->CallLongMethod(env, o, m, (*env)->NewStringUTF(env, key), (jlong)def);
}

static char *jstr_of(JNIEnv *env, jobject o, const char *key, const char *def) {
	if (!o) return dup(def);
	jclass cls = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, cls, "optString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	return jcopy(env, (*env)->CallObjectMethod(env, o, m, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, def)));
}

/* a JSON object's text, read from a string-valued or object-valued key ("extend_info") */
static jobject jobj_or_text(JNIEnv *env, jobject o, const char *key) {
	jobject r = jobj(env, o, key);
	if (r) return r;
	char *text = jstr_of(env, o, key, "");
	r = *text ? jparse(env, text) : NULL;
	free(text);
	return r;
}

/* ---- global engine state ---- */
static int initialized;
static sb_t init_params;            /* QYPlayerParams as JSON */
static char *player_state_json, *config_info_json, *p2p_json;
static int p2p_uninit_type = -1;

static char *field_str(JNIEnv *env, jobject o, const char *name) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
	return jcopy(env, (*env)->GetObjectField(env, o, f));
}

static int field_int(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

/* ---- players ---- */
#define MAX_EVENTS 16
typedef struct { int code; char *payload; } event_t;

typedef struct {
	jobject bridge;                  /* NativeMediaPlayerCallbackBridge, global ref */
	int state, end_reason, waiting, load_paused, has_surface, released;
	/* init settings */
	int codec_type, bitstream, subtitle_lang, scale, mute, skip_titles, skip_trailer;
	int volume_l, volume_r;
	int rect[4];
	/* movie */
	char *movie_json, *next_movie_json, *tvid;
	int movie_type, is_charge, width, height, pano_type, title_time, trailer_time;
	long long duration, start_time, trial_end;
	/* clock: position = base + elapsed while playing */
	long long pos_base, t0;
	int playing, sleeping;
	/* error */
	int error_code;
	/* events raised under the lock, sent after it */
	event_t ev[MAX_EVENTS];
	int nev;
} player_t;

static void raise_ev(player_t *p, int code, const char *fmt, ...) {
	if (p->nev >= MAX_EVENTS) return;
	sb_t b = {0};
	va_list ap;
	va_start(ap, fmt);
	char tmp[2048];
	vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	sb_printf(&b, "%s", tmp);
	p->ev[p->nev].code = code;
	p->ev[p->nev].payload = b.s;
	p->nev++;
}

static void set_state(player_t *p, int s) {
	if (p->state == s) return;
	p->state = s;
	raise_ev(p, 4, "{\"to_state\":%d}", s);
}

/* sends the queued events; called without the lock */
static void flush_events(JNIEnv *env, player_t *p, jobject bridge) {
	pthread_mutex_lock(&lock);
	int n = p->nev;
	event_t ev[MAX_EVENTS];
	memcpy(ev, p->ev, sizeof ev);
	p->nev = 0;
	pthread_mutex_unlock(&lock);
	if (!bridge) bridge = p->bridge;
	jmethodID m = bridge ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge), "OnNC", "(ILjava/lang/String;)V") : NULL;
	for (int i = 0; i < n; i++) {
		if (m) {
			jstring js = (*env)->NewStringUTF(env, ev[i].payload);
			(*env)->CallVoidMethod(env, bridge, m, ev[i].code, js);
			if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
			(*env)->DeleteLocalRef(env, js);
		}
		free(ev[i].payload);
	}
}

#define P(h) ((player_t *)(intptr_t)(h))

/* ---- static engine calls (NativeMediaPlayer) ---- */
#define NMP(name) Java_com_iqiyi_player_nativemediaplayer_NativeMediaPlayer_##name

JNIEXPORT jint JNICALL NMP(native_1InitializeIQiyiPlayer)(JNIEnv *env, jclass cls, jobject params) {
	static const char *strs[] = {"platform_code", "app_version", "log_path_file", "config_root_directory",
		"data_root_directory", "global_domain", "module_path_json", "device_id", "extend_info"};
	static const char *ints[] = {"platform", "max_memory_size", "p1_id", "p2_id"};
	char *vals[9];
	for (int i = 0; i < 9; i++) vals[i] = field_str(env, params, strs[i]);
	jboolean console = (*env)->GetBooleanField(env, params,
		(*env)->GetFieldID(env, (*env)->GetObjectClass(env, params), "print_in_console", "Z"));
	pthread_mutex_lock(&lock);
	free(init_params.s);
	memset(&init_params, 0, sizeof init_params);
	sb_printf(&init_params, "{\"print_in_console\":%s", console ? "true" : "false");
	for (int i = 0; i < 4; i++) sb_printf(&init_params, ",\"%s\":%d", ints[i], field_int(env, params, ints[i]));
	for (int i = 0; i < 9; i++) {
		sb_printf(&init_params, ",\"%s\":", strs[i]);
		sb_quote(&init_params, vals[i]);
	}
	sb_printf(&init_params, "}");
	print_in_console = console;
	set_str(&log_path_file, vals[2]);
	initialized = 1;
	elog("InitializeIQiyiPlayer platform=%d device_id=%s", field_int(env, params, "platform"), vals[7]);
	pthread_mutex_unlock(&lock);
	for (int i = 0; i < 9; i++) free(vals[i]);
	return 0;
}

JNIEXPORT void JNICALL NMP(native_1UnInitializeIQiyiPlayer)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	initialized = 0;
	elog("UnInitializeIQiyiPlayer");
	pthread_mutex_unlock(&lock);
}

static void store_global(char **dst, JNIEnv *env, jstring js, const char *what) {
	char *s = jcopy(env, js);
	pthread_mutex_lock(&lock);
	free(*dst);
	*dst = s;
	elog("%s %s", what, s);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL NMP(native_1SetIQiyiPlayerState)(JNIEnv *env, jclass cls, jstring js) {
	store_global(&player_state_json, env, js, "SetIQiyiPlayerState");
}

JNIEXPORT jboolean JNICALL NMP(native_1InitializeConfigInfo)(JNIEnv *env, jclass cls, jstring js) {
	store_global(&config_info_json, env, js, "InitializeConfigInfo");
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NMP(native_1InitializeIQiyiP2PModule)(JNIEnv *env, jclass cls, jobject params) {
	char *code = field_str(env, params, "platform_code"), *dev = field_str(env, params, "device_id");
	char *ext = field_str(env, params, "extend_info");
	jlong file_size = (*env)->GetLongField(env, params,
		(*env)->GetFieldID(env, (*env)->GetObjectClass(env, params), "max_cache_file_size", "J"));
	sb_t b = {0};
	sb_printf(&b, "{\"platform\":%d,\"type\":%d,\"max_cache_size\":%d,\"max_cache_file_size\":%lld,\"platform_code\":",
		field_int(env, params, "platform"), field_int(env, params, "type"),
		field_int(env, params, "max_cache_size"), (long long)file_size);
	sb_quote(&b, code);
	sb_printf(&b, ",\"device_id\":");
	sb_quote(&b, dev);
	sb_printf(&b, ",\"extend_info\":");
	sb_quote(&b, ext);
	sb_printf(&b, "}");
	free(code); free(dev); free(ext);
	pthread_mutex_lock(&lock);
	free(p2p_json);
	p2p_json = b.s;
	p2p_uninit_type = -1;
	elog("InitializeIQiyiP2PModule %s", p2p_json);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL NMP(native_1UninitializeIQiyiP2PModule)(JNIEnv *env, jclass cls, jint type) {
	pthread_mutex_lock(&lock);
	free(p2p_json);
	p2p_json = NULL;
	p2p_uninit_type = type;
	elog("UninitializeIQiyiP2PModule %d", type);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL NMP(native_1GetIQiyiPlayerVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, ENGINE_VERSION);
}

JNIEXPORT jstring JNICALL NMP(native_1GetIQiyiPlayerLog)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	jstring r = (*env)->NewStringUTF(env, engine_log.s ? engine_log.s : "");
	pthread_mutex_unlock(&lock);
	return r;
}

/* a stored JSON text as a value: raw when it parses as an object, else quoted */
static void sb_json_or_quote(JNIEnv *env, sb_t *b, const char *text, int parses) {
	if (!text) sb_printf(b, "null");
	else if (parses) sb_printf(b, "%s", text);
	else sb_quote(b, text);
}

JNIEXPORT jstring JNICALL NMP(native_1GetQYPlayerInfo)(JNIEnv *env, jclass cls, jint info_id) {
	pthread_mutex_lock(&lock);
	char *state = player_state_json ? dup(player_state_json) : NULL;
	char *config = config_info_json ? dup(config_info_json) : NULL;
	char *p2p = p2p_json ? dup(p2p_json) : NULL;
	sb_t b = {0};
	sb_printf(&b, "{\"info_id\":%d,\"version\":\"%s\",\"initialized\":%d,\"params\":%s,\"p2p_uninitialized_type\":%d",
		info_id, ENGINE_VERSION, initialized, init_params.s ? init_params.s : "null", p2p_uninit_type);
	pthread_mutex_unlock(&lock);
	sb_printf(&b, ",\"player_state\":");
	sb_json_or_quote(env, &b, state, state && jparse(env, state));
	sb_printf(&b, ",\"config_info\":");
	sb_json_or_quote(env, &b, config, config && jparse(env, config));
	sb_printf(&b, ",\"p2p\":%s}", p2p ? p2p : "null");
	free(state); free(config); free(p2p);
	jstring r = (*env)->NewStringUTF(env, b.s);
	free(b.s);
	return r;
}

JNIEXPORT jint JNICALL NMP(native_1GetTVGType)(JNIEnv *env, jclass cls) { return 0; }

/* ---- player creation and set-up ---- */
JNIEXPORT jlong JNICALL NMP(native_1CreateNativeMediaPlayer)(JNIEnv *env, jobject thiz) {
	player_t *p = calloc(1, sizeof *p);
	p->bitstream = 2;
	pthread_mutex_lock(&lock);
	elog("CreateNativeMediaPlayer %p", (void *)p);
	pthread_mutex_unlock(&lock);
	return (jlong)(intptr_t)p;
}

JNIEXPORT jboolean JNICALL NMP(native_1SetContext)(JNIEnv *env, jobject thiz, jlong h, jobject ctx) {
	return h && ctx ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL NMP(native_1SetSurface)(JNIEnv *env, jobject thiz, jlong h, jobject holder, jobject surface, jobject nmp) {
	if (!h) return;
	pthread_mutex_lock(&lock);
	P(h)->has_surface = surface != NULL;
	elog("SetSurface %p surface=%d", (void *)P(h), surface != NULL);
	pthread_mutex_unlock(&lock);
}

static long long position(player_t *p);

JNIEXPORT jint JNICALL NMP(native_1Release)(JNIEnv *env, jobject thiz, jlong h) {
	if (!h) return -1;
	pthread_mutex_lock(&lock);
	player_t *p = P(h);
	p->pos_base = position(p);
	p->playing = 0;
	p->released = 1;
	elog("Release %p", (void *)p);
	pthread_mutex_unlock(&lock);
	return 0;
}

#define BRIDGE(name) Java_com_iqiyi_player_nativemediaplayer_NativeMediaPlayerBridge_##name

JNIEXPORT jboolean JNICALL BRIDGE(native_1InitMediaPlayer)(JNIEnv *env, jobject thiz, jlong h, jstring info, jobject callback) {
	if (!h) return JNI_FALSE;
	char *text = jcopy(env, info);
	jobject o = jparse(env, text), s = jobj(env, o, "settings");
	player_t *p = P(h);
	jobject ref = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
	int codec = (int)jlong_of(env, s, "codec_type", 0), bs = (int)jlong_of(env, s, "bitstream", 2);
	int sub = (int)jlong_of(env, s, "subtitle_lang", 0), scale = (int)jlong_of(env, s, "scale", 0);
	int mute = (int)jlong_of(env, s, "mute", 0), st = (int)jlong_of(env, s, "skip_titles", 0);
	int sk = (int)jlong_of(env, s, "skip_trailer", 0);
	pthread_mutex_lock(&lock);
	if (p->bridge) (*env)->DeleteGlobalRef(env, p->bridge);
	p->bridge = ref;
	p->codec_type = codec;
	p->bitstream = bs;
	p->subtitle_lang = sub;
	p->scale = scale;
	p->mute = mute;
	p->skip_titles = st;
	p->skip_trailer = sk;
	p->state = 0x01; /* Initialized */
	elog("InitMediaPlayer %p %s", (void *)p, text);
	pthread_mutex_unlock(&lock);
	free(text);
	return o ? JNI_TRUE : JNI_FALSE;
}

/* ---- clock ---- */
static long long position(player_t *p) {
	long long pos = p->pos_base + (p->playing ? now_ms() - p->t0 : 0);
	long long end = p->trial_end > 0 ? p->trial_end : p->duration;
	return end > 0 && pos > end ? end : pos;
}

/* ---- NIM: the single native dispatcher ---- */
static char *nim(JNIEnv *env, player_t *p, int id, const char *params);

JNIEXPORT jstring JNICALL BRIDGE(NIM)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring params) {
	if (!h) return (*env)->NewStringUTF(env, "");
	player_t *p = P(h);
	char *in = jcopy(env, params);
	char *out = nim(env, p, id, in);
	jobject bridge = p->bridge ? (*env)->NewLocalRef(env, p->bridge) : NULL;
	flush_events(env, p, bridge);
	if (id == 40) {
		/* Release: the handle is freed once its last events were sent */
		if (p->bridge) (*env)->DeleteGlobalRef(env, p->bridge);
		free(p->movie_json); free(p->next_movie_json); free(p->tvid);
		free(p);
	}
	jstring r = (*env)->NewStringUTF(env, out ? out : "");
	free(in);
	free(out);
	return r;
}

static char *nim(JNIEnv *env, player_t *p, int id, const char *params) {
	sb_t b = {0};
	pthread_mutex_lock(&lock);
	elog("NIM %p %d %s", (void *)p, id, params);
	switch (id) {
	case 40: /* Release */
		p->playing = 0;
		set_state(p, 0x80);
		break;
	default:
		break;
	}
	pthread_mutex_unlock(&lock);
	return b.s;
}
