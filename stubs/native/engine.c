/*
 * STAND-IN for the native player engine (libiqiyi_media_player.so), which these machines lack.
 * It is not the engine: it keeps the state that Java sends it (init settings, movie params,
 * switches, seeks, commands) and answers from that state, with a wall clock for the position.
 * Events go back to the NativeMediaPlayerCallbackBridge synchronously, after the lock is released.
 * See ../../README.md.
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

/* ---- calls into Java; an exception is printed and cleared ---- */
static jmethodID jmethod(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static void jcheck(JNIEnv *env) {
	if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static void jcall(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	va_list ap;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, o, jmethod(env, o, name, sig), ap);
	va_end(ap);
	jcheck(env);
}

static jint jcall_int(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	va_list ap;
	va_start(ap, sig);
	jint r = (*env)->CallIntMethodV(env, o, jmethod(env, o, name, sig), ap);
	va_end(ap);
	jcheck(env);
	return r;
}

static jboolean jcall_bool(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
	va_list ap;
	va_start(ap, sig);
	jboolean r = (*env)->CallBooleanMethodV(env, o, jmethod(env, o, name, sig), ap);
	va_end(ap);
	jcheck(env);
	return r;
}

static jobject jnew(JNIEnv *env, const char *class_name) {
	jclass cls = (*env)->FindClass(env, class_name);
	jobject o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	jobject ref = (*env)->NewGlobalRef(env, o);
	(*env)->DeleteLocalRef(env, o);
	return ref;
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

/* ---- players ---- */
#define MAX_EVENTS 32
#define MAX_COMMANDS 16
#define EV_AUDIO (-1)    /* OnGotAudioData, not OnNC */
#define EV_SNAPSHOT (-2) /* OnSnapShot, not OnNC */
enum { MPS_Initialized = 0x01, MPS_Preparing = 0x02, MPS_Prepared = 0x04, MPS_MoviePlaying = 0x10,
	MPS_Completed = 0x20, MPS_Error = 0x40, MPS_End = 0x80 };

typedef struct { int code; char *payload; int w, h; } event_t;

/* a movie as PrepareMovie or SetNextMovie described it */
typedef struct {
	char *json, *tvid, *vid, *filename, *vrs_param;
	int type, is_charge, width, height, pano_type, title_time, trailer_time, nbs, bitstreams[8];
	long long duration, start_time;
} movie_t;

typedef struct { int command; char *params; int parses; } command_t;

typedef struct {
	jobject bridge;                  /* NativeMediaPlayerCallbackBridge, global ref */
	int state, end_reason, load_paused, error_code;
	/* settings, from the init JSON and later calls */
	int codec_type, bitstream, subtitle_lang, scale, mute, skip_titles, skip_trailer, zoom;
	int audio[3];                    /* lang, type, channel_type */
	int volume[2], rect[4], adaptive[3];
	char *user;
	movie_t movie, next;
	int has_movie, has_next;
	/* clock: position = base + elapsed while playing */
	long long pos_base, t0, trial_end, played;
	int playing, sleeping, pcm_enabled;
	/* the window, and the Java players that codec_type 1/6 (SystemPlayer) and 4/5 (MediaCodecPlayer) use */
	jobject holder, surface, sys, mc;
	/* codec_type 4/5: the movie file's NAL units, fed as access units 40 ms apart */
	unsigned char *stream;
	int nau, next_au, eos_sent, *au_off, *au_len;
	command_t commands[MAX_COMMANDS];
	int ncommands;
	/* events raised under the lock, sent after it */
	event_t ev[MAX_EVENTS];
	int nev;
} player_t;

#define P(h) ((player_t *)(intptr_t)(h))

/* handles alive; a call on a freed one (a late sensor sample after Release) answers nothing */
#define MAX_PLAYERS 256
static player_t *live[MAX_PLAYERS];

static int alive(player_t *p) {
	for (int i = 0; i < MAX_PLAYERS; i++)
		if (p && live[i] == p) return 1;
	return 0;
}

static void set_alive(player_t *p, player_t *slot_of) {
	for (int i = 0; i < MAX_PLAYERS; i++)
		if (live[i] == slot_of) { live[i] = p; return; }
}

static void raise_ev(player_t *p, int code, const char *fmt, ...) {
	if (p->nev >= MAX_EVENTS) return;
	char tmp[2048];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	p->ev[p->nev++] = (event_t){code, dup(tmp), 0, 0};
}

static void set_state(player_t *p, int s) {
	if (p->state == s) return;
	p->state = s;
	raise_ev(p, 4, "{\"to_state\":%d}", s);
}

static void raise_error(player_t *p, int code, int response_code) {
	p->error_code = code;
	p->playing = 0;
	raise_ev(p, 2, "{\"error_no.code\":%d,\"error_no.server_code\":\"\",\"error_no.response_code\":%d,"
		"\"error_no.extend_info\":\"{}\"}", code, response_code);
	set_state(p, MPS_Error);
}

/* sends the queued events; called without the lock */
static void flush_events(JNIEnv *env, player_t *p, jobject bridge) {
	pthread_mutex_lock(&lock);
	int n = p->nev;
	event_t ev[MAX_EVENTS];
	memcpy(ev, p->ev, sizeof ev);
	p->nev = 0;
	pthread_mutex_unlock(&lock);
	jclass cls = bridge ? (*env)->GetObjectClass(env, bridge) : NULL;
	for (int i = 0; i < n; i++) {
		if (!cls) {
		} else if (ev[i].code == EV_AUDIO) {
			/* one block of silent 16-bit stereo PCM */
			jbyteArray pcm = (*env)->NewByteArray(env, 4096);
			(*env)->CallVoidMethod(env, bridge, (*env)->GetMethodID(env, cls, "OnGotAudioData", "(I[BIDD)V"),
				1, pcm, 4096, (jdouble)atoll(ev[i].payload), (jdouble)atoll(ev[i].payload));
		} else if (ev[i].code == EV_SNAPSHOT) {
			/* one solid frame, 4 bytes a pixel */
			jsize size = ev[i].w * ev[i].h * 4;
			jbyteArray frame = (*env)->NewByteArray(env, size);
			jbyte *px = (*env)->GetByteArrayElements(env, frame, NULL);
			for (jsize k = 0; k < size; k += 4) { px[k] = 0x20; px[k + 1] = 0x40; px[k + 2] = (jbyte)0x80; px[k + 3] = (jbyte)0xff; }
			(*env)->ReleaseByteArrayElements(env, frame, px, 0);
			(*env)->CallVoidMethod(env, bridge, (*env)->GetMethodID(env, cls, "OnSnapShot", "([BIII)V"),
				frame, ev[i].w, ev[i].h, 0x41424752 /* 'RGBA' */);
		} else {
			jstring js = (*env)->NewStringUTF(env, ev[i].payload);
			(*env)->CallVoidMethod(env, bridge, (*env)->GetMethodID(env, cls, "OnNC", "(ILjava/lang/String;)V"), ev[i].code, js);
		}
		jcheck(env);
		free(ev[i].payload);
	}
}

/* ---- movies ---- */
static void movie_free(movie_t *m) {
	free(m->json); free(m->tvid); free(m->vid); free(m->filename); free(m->vrs_param);
	memset(m, 0, sizeof *m);
}

/* reads PrepareMovie's params; extend_info may describe the movie, else defaults are used */
static movie_t movie_read(JNIEnv *env, const char *json) {
	movie_t m = {0};
	jobject o = jparse(env, json), ext = jobj_or_text(env, o, "extend_info");
	m.json = dup(json);
	m.tvid = jstr_of(env, o, "tvid", "");
	m.vid = jstr_of(env, o, "vid", "");
	m.filename = jstr_of(env, o, "filename", "");
	m.vrs_param = jstr_of(env, o, "vrs_param", "");
	m.type = (int)jlong_of(env, o, "type", 1);
	m.is_charge = (int)jlong_of(env, o, "is_charge", 0);
	m.start_time = jlong_of(env, o, "start_time", -1);
	m.duration = m.type == 5 ? 0 : jlong_of(env, ext, "duration", 600000);
	m.width = (int)jlong_of(env, ext, "width", 1280);
	m.height = (int)jlong_of(env, ext, "height", 720);
	m.pano_type = (int)jlong_of(env, ext, "pano_type", 1);
	m.title_time = (int)jlong_of(env, ext, "title_time", -1);
	m.trailer_time = (int)jlong_of(env, ext, "trailer_time", -1);
	jobject bs = NULL;
	if (ext) {
		jmethodID opt = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ext), "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;");
		bs = (*env)->CallObjectMethod(env, ext, opt, (*env)->NewStringUTF(env, "bitstreams"));
	}
	if (bs) {
		jclass cls = (*env)->GetObjectClass(env, bs);
		int n = (*env)->CallIntMethod(env, bs, (*env)->GetMethodID(env, cls, "length", "()I"));
		for (int i = 0; i < n && i < 8; i++)
			m.bitstreams[m.nbs++] = (*env)->CallIntMethod(env, bs, (*env)->GetMethodID(env, cls, "optInt", "(I)I"), i);
	} else {
		static const int defaults[] = {1, 2, 4};
		memcpy(m.bitstreams, defaults, sizeof defaults);
		m.nbs = 3;
	}
	return m;
}

/* ---- clock ---- */
static int is_system(player_t *p) { return p->codec_type == 1 || p->codec_type == 6; }
static int is_codec(player_t *p) { return p->codec_type == 4 || p->codec_type == 5; }

static long long play_end(player_t *p) { return p->trial_end > 0 ? p->trial_end : p->movie.duration; }

static long long position(player_t *p) {
	long long pos = p->pos_base + (p->playing ? now_ms() - p->t0 : 0);
	return play_end(p) > 0 && pos > play_end(p) ? play_end(p) : pos;
}

static void clock_stop(player_t *p) {
	if (p->playing) p->played += position(p) - p->pos_base;
	p->pos_base = position(p);
	p->playing = 0;
}

static void clock_run(player_t *p) {
	p->t0 = now_ms();
	p->playing = 1;
}

static command_t *command(player_t *p, int id) {
	for (int i = 0; i < p->ncommands; i++)
		if (p->commands[i].command == id) return &p->commands[i];
	return NULL;
}


/* Start: prepared, then playing from start_time; a charged movie plays a trial window only
 * (a tenth of the movie, six minutes at most) */
static void movie_start(player_t *p) {
	if (!p->has_movie || p->state == MPS_Error || p->state == MPS_MoviePlaying) return;
	set_state(p, MPS_Prepared);
	raise_ev(p, 19, "{}");
	p->pos_base = p->movie.start_time >= 0 ? p->movie.start_time : 0;
	p->trial_end = 0;
	if (p->movie.is_charge) {
		p->trial_end = p->movie.duration / 10 < 360000 ? p->movie.duration / 10 : 360000;
		raise_ev(p, 8, "{\"try_and_see_type\":1,\"start_time\":0,\"end_time\":%lld,\"auth_result\":\"{\\\"paid\\\":0}\"}", p->trial_end);
	}
	p->end_reason = 0;
	set_state(p, MPS_MoviePlaying);
	raise_ev(p, 10, "{}");
	if (!p->sleeping) clock_run(p);
	if (p->pcm_enabled) raise_ev(p, EV_AUDIO, "%lld", p->pos_base);
}

static void movie_prepare(player_t *p, movie_t m) {
	clock_stop(p);
	movie_free(&p->movie);
	p->movie = m;
	p->has_movie = 1;
	p->pos_base = 0;
	p->trial_end = 0;
	if (!*m.tvid && !*m.vid && !*m.filename) {
		raise_error(p, 102, 0);
		return;
	}
	p->error_code = 0;
	p->state = MPS_Initialized;
	set_state(p, MPS_Preparing);
}

/* reaching the end, found when asked: Completed, then the next movie if one was given */
static void check_end(player_t *p) {
	if (!p->playing || play_end(p) <= 0 || position(p) < play_end(p)) return;
	clock_stop(p);
	p->end_reason = 1;
	set_state(p, MPS_Completed);
	if (p->has_next) {
		movie_prepare(p, p->next);
		memset(&p->next, 0, sizeof p->next);
		p->has_next = 0;
		movie_start(p);
	}
}

/* the render area: the movie's picture placed in the video rect by the video scale */
static void render_area(player_t *p) {
	int x = p->rect[0], y = p->rect[1], w = p->rect[2], h = p->rect[3];
	double vw = p->movie.width > 0 ? p->movie.width : 16, vh = p->movie.height > 0 ? p->movie.height : 9;
	if (p->scale == 1) { vw = 4; vh = 3; }
	if (p->scale == 2) { vw = 16; vh = 9; }
	int rw, rh;
	if (p->scale == 3) { rw = w; rh = (int)(w * vh / vw); }             /* width filled */
	else if ((p->scale == 0) == (w * vh <= h * vw)) { rw = w; rh = (int)(w * vh / vw); } /* fit / cover */
	else { rh = h; rw = (int)(h * vw / vh); }
	raise_ev(p, 5, "{\"x\":%d,\"y\":%d,\"width\":%d,\"height\":%d}", x + (w - rw) / 2, y + (h - rh) / 2, rw, rh);
}

static void store_command(player_t *p, int id, const char *params, int parses) {
	command_t *c = command(p, id);
	if (!c && p->ncommands < MAX_COMMANDS) c = &p->commands[p->ncommands++], c->command = id;
	if (!c) return;
	set_str(&c->params, params);
	c->parses = parses;
}

static void audio_track_json(sb_t *b, const char *prefix, const int *a) {
	sb_printf(b, "\"%slang\":%d,\"%stype\":%d,\"%schannel_type\":%d,\"%sextend_info\":\"{}\"",
		prefix, a[0], prefix, a[1], prefix, a[2], prefix);
}

/* ---- player creation and set-up ---- */
JNIEXPORT jlong JNICALL NMP(native_1CreateNativeMediaPlayer)(JNIEnv *env, jobject thiz) {
	player_t *p = calloc(1, sizeof *p);
	p->bitstream = 2;
	pthread_mutex_lock(&lock);
	set_alive(p, NULL);
	elog("CreateNativeMediaPlayer %p", (void *)p);
	pthread_mutex_unlock(&lock);
	return (jlong)(intptr_t)p;
}

JNIEXPORT jboolean JNICALL NMP(native_1SetContext)(JNIEnv *env, jobject thiz, jlong h, jobject ctx) {
	return h && ctx ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL NMP(native_1SetSurface)(JNIEnv *env, jobject thiz, jlong h, jobject holder, jobject surface, jobject nmp) {
	pthread_mutex_lock(&lock);
	int known = alive(P(h));
	elog("SetSurface %p surface=%d", (void *)P(h), surface != NULL);
	pthread_mutex_unlock(&lock);
	if (!known) return;
	player_t *p = P(h);
	if (p->holder) (*env)->DeleteGlobalRef(env, p->holder);
	if (p->surface) (*env)->DeleteGlobalRef(env, p->surface);
	p->holder = holder ? (*env)->NewGlobalRef(env, holder) : NULL;
	p->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
	if (p->sys) jcall(env, p->sys, "OnSetWindow", "(Ljava/lang/Object;)V", holder ? holder : surface);
}

JNIEXPORT jint JNICALL NMP(native_1Release)(JNIEnv *env, jobject thiz, jlong h) {
	pthread_mutex_lock(&lock);
	if (!alive(P(h))) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	clock_stop(P(h));
	elog("Release %p", (void *)P(h));
	pthread_mutex_unlock(&lock);
	if (P(h)->sys) jcall(env, P(h)->sys, "OnStop", "()V");
	return 0;
}

#define BRIDGE(name) Java_com_iqiyi_player_nativemediaplayer_NativeMediaPlayerBridge_##name

JNIEXPORT jboolean JNICALL BRIDGE(native_1InitMediaPlayer)(JNIEnv *env, jobject thiz, jlong h, jstring info, jobject callback) {
	pthread_mutex_lock(&lock);
	int known = alive(P(h));
	pthread_mutex_unlock(&lock);
	if (!known) return JNI_FALSE;
	static const char *keys[] = {"codec_type", "bitstream", "subtitle_lang", "scale", "mute", "skip_titles",
		"skip_trailer", "audiotrack_lang.lang", "audiotrack_lang.type", "audiotrack_lang.channel_type"};
	char *text = jcopy(env, info);
	jobject o = jparse(env, text), s = jobj(env, o, "settings");
	long long v[10];
	for (int i = 0; i < 10; i++) v[i] = jlong_of(env, s, keys[i], i == 1 ? 2 : i == 9 ? 2 : 0);
	player_t *p = P(h);
	jobject ref = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
	pthread_mutex_lock(&lock);
	if (p->bridge) (*env)->DeleteGlobalRef(env, p->bridge);
	p->bridge = ref;
	p->codec_type = v[0]; p->bitstream = v[1]; p->subtitle_lang = v[2]; p->scale = v[3];
	p->mute = v[4]; p->skip_titles = v[5]; p->skip_trailer = v[6];
	p->audio[0] = v[7]; p->audio[1] = v[8]; p->audio[2] = v[9];
	p->state = MPS_Initialized;
	elog("InitMediaPlayer %p %s", (void *)p, text);
	pthread_mutex_unlock(&lock);
	free(text);
	return o ? JNI_TRUE : JNI_FALSE;
}

/* ---- NIM: the single native dispatcher ---- */
typedef struct {
	jobject in;
	movie_t movie;
	long long a, b, c, d;
	char *str;
	int parses;
} args_t;

static char *nim(player_t *p, int id, const char *params, args_t *x);
static void drive(JNIEnv *env, player_t *p, int id, args_t *x, char **out);

/* reads what each function needs from its JSON params, before the lock is taken */
static void read_args(JNIEnv *env, int id, const char *params, args_t *x) {
	jobject in = x->in = jparse(env, params);
	switch (id) {
	case 5: x->str = dup(params); break;
	case 7: case 11: x->movie = movie_read(env, params); break;
	case 26: x->a = jlong_of(env, in, "msec", 0); break;
	case 27: x->a = jlong_of(env, in, "bs", 0); break;
	case 12: case 28:
		x->a = jlong_of(env, in, "lang", 0); x->b = jlong_of(env, in, "type", 0);
		x->c = jlong_of(env, in, "channel_type", 0); break;
	case 29: x->a = jlong_of(env, in, "lowest", 0); x->b = jlong_of(env, in, "highest", 0); break;
	case 30: x->a = jlong_of(env, in, "title", 0); x->b = jlong_of(env, in, "tail", 0); break;
	case 32: x->a = jlong_of(env, in, "mute", 0); break;
	case 33: case 36: x->a = jlong_of(env, in, "value", 0); break;
	case 35:
		x->a = jlong_of(env, in, "x", 0); x->b = jlong_of(env, in, "y", 0);
		x->c = jlong_of(env, in, "width", 0); x->d = jlong_of(env, in, "height", 0); break;
	case 37: x->a = jlong_of(env, in, "lang", 0); break;
	case 49: case 50:
		x->a = jlong_of(env, in, "command", 0);
		x->str = jstr_of(env, in, "params", "");
		x->in = jparse(env, x->str);
		x->parses = x->in != NULL;
		x->b = jlong_of(env, x->in, "enabled", 0); break;
	case 54: x->a = jlong_of(env, in, "left", 0); x->b = jlong_of(env, in, "right", 0); break;
	}
}

JNIEXPORT jstring JNICALL BRIDGE(NIM)(JNIEnv *env, jobject thiz, jlong h, jint id, jstring params) {
	pthread_mutex_lock(&lock);
	int known = alive(P(h));
	if (known && id == 40) set_alive(NULL, P(h));
	pthread_mutex_unlock(&lock);
	if (!known) return (*env)->NewStringUTF(env, "");
	player_t *p = P(h);
	char *in = jcopy(env, params);
	args_t x = {0};
	read_args(env, id, in, &x);
	char *out = nim(p, id, in, &x);
	drive(env, p, id, &x, &out);
	free(x.str);
	movie_free(&x.movie);
	jobject bridge = p->bridge ? (*env)->NewLocalRef(env, p->bridge) : NULL;
	flush_events(env, p, bridge);
	if (id == 40) {
		/* Release: the handle is freed once its last events were sent */
		jobject refs[] = {p->bridge, p->holder, p->surface};
		for (int i = 0; i < 3; i++) if (refs[i]) (*env)->DeleteGlobalRef(env, refs[i]);
		free(p->stream); free(p->au_off); free(p->au_len);
		movie_free(&p->movie);
		movie_free(&p->next);
		for (int i = 0; i < p->ncommands; i++) free(p->commands[i].params);
		free(p->user);
		free(p);
	}
	jstring r = (*env)->NewStringUTF(env, out ? out : "");
	free(in);
	free(out);
	return r;
}

static char *nim(player_t *p, int id, const char *params, args_t *x) {
	sb_t b = {0};
	pthread_mutex_lock(&lock);
	elog("NIM %p %d %s", (void *)p, id, params);
	check_end(p);
	switch (id) {
	case 5: set_str(&p->user, x->str); break;                                   /* Login */
	case 6: free(p->user); p->user = NULL; break;                               /* Logout */
	case 7: movie_prepare(p, x->movie); memset(&x->movie, 0, sizeof x->movie); break; /* PrepareMovie */
	case 8: {                                                                   /* GetMovieJSON */
		sb_printf(&b, "{\"movie\":%s,\"next_movie\":%s,\"user\":%s,\"commands\":{",
			p->has_movie ? p->movie.json : "null", p->has_next ? p->next.json : "null", p->user ? p->user : "null");
		for (int i = 0; i < p->ncommands; i++) {
			sb_printf(&b, "%s\"%d\":", i ? "," : "", p->commands[i].command);
			if (p->commands[i].parses) sb_printf(&b, "%s", p->commands[i].params);
			else sb_quote(&b, p->commands[i].params);
		}
		sb_printf(&b, "},\"settings\":{\"bitstream\":%d,\"adaptive\":[%d,%d,%d],\"mute\":%d,\"volume\":[%d,%d],"
			"\"scale\":%d,\"zoom\":%d,\"skip_titles\":%d,\"skip_trailer\":%d,\"subtitle_lang\":%d,\"codec_type\":%d}}",
			p->bitstream, p->adaptive[0], p->adaptive[1], p->adaptive[2], p->mute, p->volume[0], p->volume[1],
			p->scale, p->zoom, p->skip_titles, p->skip_trailer, p->subtitle_lang, p->codec_type);
		break;
	}
	case 9: {                                                                   /* GetVideoInfo */
		movie_t *m = &p->movie;
		sb_printf(&b, "{\"valid\":%s,\"tvid\":", p->has_movie && p->state != MPS_Error ? "true" : "false");
		sb_quote(&b, m->tvid);
		sb_printf(&b, ",\"albumid\":");
		sb_quote(&b, m->vid);
		sb_printf(&b, ",\"bitstream\":%d,\"has_audio\":true,\"hw_acc\":%s,\"height\":%d,\"width\":%d,"
			"\"frame_rate\":25,\"dropped_frames\":0,\"average_speed\":0,\"speed\":0,\"video_codec\":\"h264\","
			"\"audio_codec\":\"aac\",\"total_play_time\":%lld,\"total_current_movie_play_time\":%lld,"
			"\"title_time\":%d,\"trailer_time\":%d,\"dimension_type\":0,\"pano_type\":%d,\"stream_type\":1,"
			"\"vr_render_type\":-1,\"extend_info\":\"{}\"}",
			p->bitstream, is_codec(p) ? "true" : "false", m->height, m->width,
			p->played + (p->playing ? position(p) - p->pos_base : 0), position(p),
			m->title_time, m->trailer_time, m->pano_type);
		break;
	}
	case 11:                                                                    /* SetNextMovie */
		movie_free(&p->next);
		p->next = x->movie;
		p->has_next = 1;
		memset(&x->movie, 0, sizeof x->movie);
		break;
	case 12:                                                                    /* GetBitStreams */
		sb_printf(&b, "{\"size\":%d,\"streams\":[", p->movie.nbs);
		for (int i = 0; i < p->movie.nbs; i++) sb_printf(&b, "%s{\"stream\":%d}", i ? "," : "", p->movie.bitstreams[i]);
		sb_printf(&b, "]}");
		break;
	case 13:                                                                    /* GetAudioTracks */
		sb_printf(&b, "{\"size\":2,\"streams\":[");
		for (int lang = 1; lang <= 2; lang++) {
			int a[3] = {lang, 0, 2};
			sb_printf(&b, "%s{", lang > 1 ? "," : "");
			audio_track_json(&b, "", a);
			sb_printf(&b, "}");
		}
		sb_printf(&b, "]}");
		break;
	case 14: sb_printf(&b, "{\"size\":2,\"langs\":[{\"lang\":1},{\"lang\":3}]}"); break; /* GetSubtitleLanguages */
	case 15: sb_printf(&b, "{\"subtitlelanguage\":%d}", p->subtitle_lang); break;
	case 16: sb_printf(&b, "{"); audio_track_json(&b, "", p->audio); sb_printf(&b, "}"); break;
	case 17: sb_printf(&b, "{\"bs\":%d}", p->bitstream); break;
	case 18: sb_printf(&b, "{\"duration\":%lld}", p->movie.duration); break;
	case 19: sb_printf(&b, "{\"time\":%lld}", position(p)); break;
	case 20: {                                                                  /* GetBufferLength */
		long long left = play_end(p) - position(p);
		sb_printf(&b, "{\"buffer_length\":%lld}", p->load_paused || left < 0 ? 0 : left < 30000 ? left : 30000);
		break;
	}
	case 21: if (!is_system(p)) movie_start(p); break;                           /* Start */
	case 22: clock_stop(p); break;                                              /* Pause */
	case 23: if (!is_system(p) && p->state == MPS_MoviePlaying && !p->sleeping && !p->playing) { /* Resume */
			clock_run(p);
			if (p->pcm_enabled) raise_ev(p, EV_AUDIO, "%lld", p->pos_base);
		}
		break;
	case 24: clock_stop(p); p->end_reason = 0; set_state(p, MPS_End); break;    /* Stop */
	case 26: {                                                                  /* SeekTo */
		long long end = play_end(p), msec = x->a < 0 ? 0 : end > 0 && x->a > end ? end : x->a;
		int was_playing = p->playing;
		raise_ev(p, 3, "{\"value\":true}");
		if (is_system(p)) break;                                            /* success comes from SystemPlayer */
		clock_stop(p);
		p->pos_base = msec;
		if (was_playing) clock_run(p);
		raise_ev(p, 1, "{\"msec\":%lld}", msec);
		raise_ev(p, 3, "{\"value\":false}");
		break;
	}
	case 27:                                                                    /* SwitchBitStream */
		raise_ev(p, 6, "{\"from_bitstream\":%d,\"to_bitstream\":%lld,\"duration\":0}", p->bitstream, x->a);
		raise_ev(p, 7, "{\"from_bitstream\":%d,\"to_bitstream\":%lld}", p->bitstream, x->a);
		p->bitstream = (int)x->a;
		break;
	case 28: {                                                                  /* SwitchAudioStream */
		int to[3] = {(int)x->a, (int)x->b, (int)x->c};
		sb_t e = {0};
		sb_printf(&e, "{");
		audio_track_json(&e, "from_audiotrack.", p->audio);
		sb_printf(&e, ",");
		audio_track_json(&e, "to_audiotrack.", to);
		raise_ev(p, 16, "%s,\"duration\":0}", e.s);
		raise_ev(p, 17, "%s}", e.s);
		free(e.s);
		memcpy(p->audio, to, sizeof to);
		break;
	}
	case 29: p->adaptive[0] = 1; p->adaptive[1] = x->a; p->adaptive[2] = x->b; break;
	case 30: p->skip_titles = x->a; p->skip_trailer = x->b; break;
	case 32: p->mute = x->a; break;
	case 33: p->scale = x->a; if (p->rect[2] > 0 && p->rect[3] > 0) render_area(p); break;
	case 34: sb_printf(&b, "{\"value\":%d}", p->scale); break;
	case 35: p->rect[0] = x->a; p->rect[1] = x->b; p->rect[2] = x->c; p->rect[3] = x->d; render_area(p); break;
	case 36: p->zoom = x->a; break;
	case 37:                                                                    /* SwitchSubtitle */
		p->subtitle_lang = x->a;
		raise_ev(p, 23, "{\"current_subtitle_language\":%lld}", x->a);
		if (x->a > 0) raise_ev(p, 9, "{\"subtitle\":\"[%lld] %lld ms\"}", x->a, position(p));
		break;
	case 38: sb_printf(&b, "{\"state\":%d}", p->state); break;
	case 39: sb_printf(&b, "{\"end_state_reason\":%d}", p->end_reason); break;
	case 40: clock_stop(p); set_state(p, MPS_End); break;                       /* Release */
	case 41:                                                                    /* Retry */
		if (p->state == MPS_Error && p->has_movie) {
			movie_t m = p->movie;
			memset(&p->movie, 0, sizeof p->movie);
			movie_prepare(p, m);
			movie_start(p);
		}
		break;
	case 42: sb_printf(&b, "{\"code\":%d,\"response_code\":0,\"server_code\":\"\",\"extend_info\":\"{}\"}", p->error_code); break;
	case 43: sb_printf(&b, "{\"ad_count_down\":0}"); break;
	case 44: if (!p->sleeping) { p->sleeping = 1 + p->playing; clock_stop(p); } break; /* Sleep */
	case 45: if (p->sleeping) { if (p->sleeping == 2) clock_run(p); p->sleeping = 0; } break; /* Wakeup */
	case 46: p->load_paused = 0; break;                                         /* ResumeLoad */
	case 47: p->load_paused = 1; break;                                         /* PauseLoad */
	case 49: case 50:                                                           /* InvokeAd/QYPlayerCommand */
		store_command(p, (int)x->a, x->str, x->parses);
		if (id == 50 && x->a == 2008 && x->parses) p->pcm_enabled = x->b == 1;
		break;
	case 53: sb_printf(&b, "{\"waiting\":%d}", p->load_paused); break;
	case 54: p->volume[0] = x->a; p->volume[1] = x->b; break;
	case 55: if (p->has_movie && p->nev < MAX_EVENTS) {                                                /* SnapShot */
			raise_ev(p, EV_SNAPSHOT, "");
			p->ev[p->nev - 1].w = p->movie.width;
			p->ev[p->nev - 1].h = p->movie.height;
		}
		break;
	}
	pthread_mutex_unlock(&lock);
	return b.s;
}

/* ---- media operations (playerutils.MediaOperation) ----
 * An operation runs on a thread of its own: progress in four steps, then completion with a JSON
 * result. MEDIA_OP_CUT_GIF (0) needs start_time < end_time (ms); MEDIA_OP_SNAPSHOT (1) needs width
 * and height, and builds its frame with MediaOperationHandlerBridge.createBitmapFromByteArray. */
typedef struct {
	int type, running, cancelled, destroyed;
	long long a, b;
	jobject bridge;
} media_op_t;

static JavaVM *jvm;

static void op_callback(JNIEnv *env, jobject bridge, int id, jobject param) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bridge), "OnNativeCallback", "(ILjava/lang/Object;)V");
	(*env)->CallVoidMethod(env, bridge, m, id, param);
	jcheck(env);
}

static void op_report(JNIEnv *env, jobject bridge, int id, const char *fmt, ...) {
	char text[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(text, sizeof text, fmt, ap);
	va_end(ap);
	op_callback(env, bridge, id, (*env)->NewStringUTF(env, text));
}

static void *op_run(void *arg) {
	media_op_t *op = arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	jclass cls = (*env)->GetObjectClass(env, op->bridge);
	int cancelled = 0;
	for (int step = 1; step <= 4 && !cancelled; step++) {
		struct timespec t = {0, 20 * 1000000};
		nanosleep(&t, NULL);
		pthread_mutex_lock(&lock);
		cancelled = op->cancelled;
		pthread_mutex_unlock(&lock);
		if (cancelled) break;
		jobject progress = (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "floatToObject", "(F)Ljava/lang/Object;"), step / 4.0f);
		op_callback(env, op->bridge, 2, progress);
	}
	if (!cancelled && op->type == 0) {
		op_report(env, op->bridge, 3, "{\"type\":\"gif\",\"start_time\":%lld,\"end_time\":%lld,\"frames\":%lld}",
			op->a, op->b, (op->b - op->a) / 100);
	} else if (!cancelled) {
		int w = (int)op->a, h = (int)op->b;
		jbyteArray px = (*env)->NewByteArray(env, w * h * 4);
		jobject bmp = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls,
			"createBitmapFromByteArray", "(II[B)Ljava/lang/Object;"), w, h, px);
		if ((*env)->ExceptionCheck(env)) bmp = NULL;
		jcheck(env);
		jclass bc = bmp ? (*env)->GetObjectClass(env, bmp) : NULL;
		int bw = bc ? (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I")) : 0;
		int bh = bc ? (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I")) : 0;
		if (bmp) op_report(env, op->bridge, 3, "{\"type\":\"snapshot\",\"width\":%d,\"height\":%d}", bw, bh);
		else op_report(env, op->bridge, 1, "{\"reason\":\"no bitmap\"}");
	}
	(*env)->DeleteGlobalRef(env, op->bridge);
	pthread_mutex_lock(&lock);
	op->running = 0;
	int destroyed = op->destroyed;
	pthread_mutex_unlock(&lock);
	if (destroyed) free(op);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

#define MOP(name) Java_com_iqiyi_player_playerutils_MediaOperation_##name

JNIEXPORT jlong JNICALL MOP(native_1createMediaOperation)(JNIEnv *env, jobject thiz, jint type) {
	media_op_t *op = calloc(1, sizeof *op);
	op->type = type;
	return (jlong)(intptr_t)op;
}

JNIEXPORT void JNICALL MOP(native_1destroyMediaOperation)(JNIEnv *env, jobject thiz, jlong h) {
	media_op_t *op = (media_op_t *)(intptr_t)h;
	pthread_mutex_lock(&lock);
	op->cancelled = op->destroyed = 1;
	int running = op->running;
	pthread_mutex_unlock(&lock);
	if (!running) free(op);
}

JNIEXPORT void JNICALL MOP(native_1start)(JNIEnv *env, jobject thiz, jlong h, jstring params, jobject bridge) {
	media_op_t *op = (media_op_t *)(intptr_t)h;
	char *text = jcopy(env, params);
	jobject in = jparse(env, text);
	free(text);
	const char *keys[2][2] = {{"start_time", "end_time"}, {"width", "height"}};
	int type = op->type == 1 ? 1 : 0;
	long long a = jlong_of(env, in, keys[type][0], -1), b = jlong_of(env, in, keys[type][1], -1);
	if (!in) {
		op_report(env, bridge, 1, "{\"reason\":\"params are not a JSON object\"}");
		return;
	}
	if (a < 0 || b <= (type ? 0 : a)) {
		op_report(env, bridge, 1, "{\"reason\":\"needs %s and %s\"}", keys[type][0], keys[type][1]);
		return;
	}
	pthread_mutex_lock(&lock);
	int busy = op->running;
	if (!busy) {
		op->running = 1;
		op->cancelled = 0;
		op->a = a;
		op->b = b;
		op->bridge = (*env)->NewGlobalRef(env, bridge);
	}
	pthread_mutex_unlock(&lock);
	if (busy) {
		op_report(env, bridge, 1, "{\"reason\":\"already running\"}");
		return;
	}
	(*env)->GetJavaVM(env, &jvm);
	pthread_t t;
	pthread_create(&t, NULL, op_run, op);
	pthread_detach(t);
}

JNIEXPORT void JNICALL MOP(native_1stop)(JNIEnv *env, jobject thiz, jlong h) {
	pthread_mutex_lock(&lock);
	((media_op_t *)(intptr_t)h)->cancelled = 1;
	pthread_mutex_unlock(&lock);
}

/* ---- GL render entry points (GL2JNILib) and the frames that ST_FrameAvailableListener signals ---- */
static int gl_viewport[2], gl_frame_pending;

#define GL(name) Java_com_iqiyi_player_nativemediaplayer_GL2JNILib_##name

JNIEXPORT void JNICALL GL(init)(JNIEnv *env, jclass cls, jint w, jint h) {
	pthread_mutex_lock(&lock);
	gl_viewport[0] = w;
	gl_viewport[1] = h;
	elog("GL init %dx%d", w, h);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL GL(needRedraw)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	int r = gl_frame_pending;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT void JNICALL GL(step)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	gl_frame_pending = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL GL(destroy)(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	gl_viewport[0] = gl_viewport[1] = gl_frame_pending = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_iqiyi_player_nativemediaplayer_internal_ST_1FrameAvailableListener__1onFrameAvailable(
		JNIEnv *env, jobject thiz, jobject texture, jlong id) {
	pthread_mutex_lock(&lock);
	if (gl_viewport[0] > 0) gl_frame_pending = 1;
	pthread_mutex_unlock(&lock);
}

/* ---- Java players driven from here: SystemPlayer (codec_type 1 or 6), MediaCodecPlayer (4 or 5) ---- */
static void drive_system(JNIEnv *env, player_t *p, int id, args_t *x, char **out) {
	jobject sp = p->sys;
	if (id == 21 && !sp && p->has_movie && p->state == MPS_Preparing) {
		/* plays the movie's file, else its vrs_param, once SystemPlayer reports it prepared */
		sp = p->sys = jnew(env, "com/iqiyi/player/nativemediaplayer/SystemPlayer");
		jcall(env, sp, "OnInitialize", "()V");
		jcall(env, sp, "OnSetHandler", "(J)V", (jlong)(intptr_t)p);
		jstring url = (*env)->NewStringUTF(env, *p->movie.filename ? p->movie.filename : p->movie.vrs_param);
		jcall(env, sp, "OnSetDataSource", "(Ljava/lang/String;)V", url);
		if (p->holder || p->surface) jcall(env, sp, "OnSetWindow", "(Ljava/lang/Object;)V", p->holder ? p->holder : p->surface);
		jcall(env, sp, "OnStart", "()V");
		return;
	}
	if (!sp) return;
	jint v;
	switch (id) {
	case 18: case 19:                                                           /* GetDuration, GetCurrentTime */
		v = id == 18 ? jcall_int(env, sp, "OnGetDuration", "()I") : jcall_int(env, sp, "OnCurrentPosition", "()I");
		if (v < 0) break;
		free(*out);
		sb_t b = {0};
		sb_printf(&b, id == 18 ? "{\"duration\":%d}" : "{\"time\":%d}", v);
		*out = b.s;
		break;
	case 22: jcall(env, sp, "OnPause", "()V"); break;
	case 23: jcall(env, sp, "OnResume", "()V"); break;
	case 24: jcall(env, sp, "OnStop", "()V"); break;
	case 26: jcall(env, sp, "OnSeekTo", "(I)V", (jint)x->a); break;
	case 32: jcall(env, sp, "OnSetMute", "(Z)V", (jboolean)(x->a != 0)); break;
	case 54: jcall(env, sp, "OnSetVolume", "(II)V", (jint)x->a, (jint)x->b); break;
	case 40:
		jcall(env, sp, "OnRelease", "()V");
		(*env)->DeleteGlobalRef(env, sp);
		p->sys = NULL;
		break;
	}
}

/* SystemPlayer's callbacks: they become the engine's events */
#define SYS(name) Java_com_iqiyi_player_nativemediaplayer_SystemPlayer_##name

static player_t *sys_peer(jlong h) {
	pthread_mutex_lock(&lock);
	player_t *p = alive(P(h)) ? P(h) : NULL;
	if (!p) pthread_mutex_unlock(&lock);
	return p; /* locked when found */
}

static void sys_done(JNIEnv *env, player_t *p) {
	pthread_mutex_unlock(&lock);
	flush_events(env, p, p->bridge);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnPrepared)(JNIEnv *env, jobject thiz, jlong h, jint duration) {
	player_t *p = sys_peer(h);
	if (!p) return;
	p->movie.duration = duration;
	set_state(p, MPS_Prepared);
	raise_ev(p, 19, "{}");
	set_state(p, MPS_MoviePlaying);
	raise_ev(p, 10, "{}");
	long long start = p->movie.start_time;
	sys_done(env, p);
	jcall(env, thiz, "OnResume", "()V");
	if (start > 0) jcall(env, thiz, "OnSeekTo", "(I)V", (jint)start);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnSeekComplete)(JNIEnv *env, jobject thiz, jlong h) {
	jint pos = jcall_int(env, thiz, "OnCurrentPosition", "()I");
	player_t *p = sys_peer(h);
	if (!p) return;
	raise_ev(p, 1, "{\"msec\":%d}", pos);
	raise_ev(p, 3, "{\"value\":false}");
	sys_done(env, p);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnCompletion)(JNIEnv *env, jobject thiz, jlong h) {
	player_t *p = sys_peer(h);
	if (!p) return;
	p->end_reason = 1;
	set_state(p, MPS_Completed);
	sys_done(env, p);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnError)(JNIEnv *env, jobject thiz, jlong h, jint what, jint extra) {
	player_t *p = sys_peer(h);
	if (!p) return;
	raise_error(p, what, extra);
	sys_done(env, p);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnInfo)(JNIEnv *env, jobject thiz, jlong h, jint what, jint extra) {
	player_t *p = sys_peer(h);
	if (!p) return;
	if (what == 701 || what == 702) raise_ev(p, 3, "{\"value\":%s}", what == 701 ? "true" : "false");
	sys_done(env, p);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnVideoSizeChanged)(JNIEnv *env, jobject thiz, jlong h, jint w, jint hh) {
	player_t *p = sys_peer(h);
	if (!p) return;
	p->movie.width = w;
	p->movie.height = hh;
	if (p->rect[2] > 0 && p->rect[3] > 0) render_area(p);
	sys_done(env, p);
}

JNIEXPORT void JNICALL SYS(native_1NativeOnBufferingUpdate)(JNIEnv *env, jobject thiz, jlong h, jint percent) {
	player_t *p = sys_peer(h);
	if (!p) return;
	elog("SystemPlayer buffering %d%%", percent);
	sys_done(env, p);
}

/* codec_type 4/5: the movie's local file as an H.264 Annex-B stream, split at its start codes;
 * ps gets the first SPS's and PPS's offset and length, every other unit is a sample */
static int codec_read(player_t *p, int ps[4]) {
	FILE *f = fopen(p->movie.filename, "rb");
	if (!f) return 0;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	p->stream = malloc(n > 0 ? n : 1);
	n = (long)fread(p->stream, 1, n > 0 ? n : 0, f);
	fclose(f);
	p->au_off = calloc(n / 3 + 1, sizeof(int));
	p->au_len = calloc(n / 3 + 1, sizeof(int));
	int count = 0;
	for (long i = 0; i + 2 < n; i++) {
		if (p->stream[i] || p->stream[i + 1] || p->stream[i + 2] != 1) continue;
		long start = i > 0 && !p->stream[i - 1] ? i - 1 : i;  /* a 4-byte start code */
		if (count) p->au_len[count - 1] = (int)(start - p->au_off[count - 1]);
		p->au_off[count++] = (int)start;
		i += 2;
	}
	if (count) p->au_len[count - 1] = (int)(n - p->au_off[count - 1]);
	ps[1] = ps[3] = 0;
	p->nau = 0;
	for (int i = 0; i < count; i++) {
		const unsigned char *u = p->stream + p->au_off[i];
		int header = u[2] == 1 ? 3 : 4, type = p->au_len[i] > header ? u[header] & 0x1f : 0;
		int *slot = type == 7 && !ps[1] ? ps : type == 8 && !ps[3] ? ps + 2 : NULL;
		if (slot) {
			slot[0] = p->au_off[i];
			slot[1] = p->au_len[i];
		} else {
			p->au_off[p->nau] = p->au_off[i];
			p->au_len[p->nau++] = p->au_len[i];
		}
	}
	return ps[1] && ps[3];
}

static void codec_drain(JNIEnv *env, player_t *p) {
	for (int misses = 0; misses < 2;) {
		jint pts = jcall_int(env, p->mc, "dequeueOutputBuffer", "()I");
		if (pts >= 0) jcall(env, p->mc, "releaseOutputBuffer", "(Z)V", JNI_FALSE);
		else if (pts == -2) return;
		else misses++;
	}
}

static void codec_feed(JNIEnv *env, player_t *p, const unsigned char *data, int len, int pts) {
	jbyteArray sample = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, sample, 0, len, (const jbyte *)data);
	for (int tries = 0; tries < 8; tries++) {
		if (jcall_bool(env, p->mc, "dequeueInputBuffer", "([BII)Z", sample, len, pts)) break;
		codec_drain(env, p);
	}
	(*env)->DeleteLocalRef(env, sample);
}

/* feeds the units that the clock has reached, then the end-of-stream sample */
static void codec_decode_due(JNIEnv *env, player_t *p) {
	static const unsigned char eos[] = {0, 0, 0, 1, 0x18, 0x02};
	pthread_mutex_lock(&lock);
	long long due = position(p) / 40 + 1;
	pthread_mutex_unlock(&lock);
	for (; p->next_au < p->nau && p->next_au < due; p->next_au++)
		codec_feed(env, p, p->stream + p->au_off[p->next_au], p->au_len[p->next_au], p->next_au * 40000);
	if (p->next_au >= p->nau && !p->eos_sent) {
		codec_feed(env, p, eos, sizeof eos, p->nau * 40000);
		p->eos_sent = 1;
	}
	codec_drain(env, p);
}

static void codec_open(JNIEnv *env, player_t *p) {
	int ps[4];
	if (!codec_read(p, ps)) {
		pthread_mutex_lock(&lock);
		raise_error(p, -1004, 0);  /* no stream to read */
		pthread_mutex_unlock(&lock);
		return;
	}
	jobject mc = jnew(env, "com/iqiyi/player/nativemediaplayer/MediaCodecPlayer");
	if (!jcall_bool(env, mc, "createByCodecName", "(Ljava/lang/String;)Z", (*env)->NewStringUTF(env, "video/avc"))) {
		(*env)->DeleteGlobalRef(env, mc);
		pthread_mutex_lock(&lock);
		clock_stop(p);
		raise_ev(p, 21, "{\"command\":11,\"params\":\"{\\\"mime\\\":\\\"video/avc\\\"}\"}");
		pthread_mutex_unlock(&lock);
		return;
	}
	/* the SPS, then the PPS, each with its start code */
	jbyteArray config = (*env)->NewByteArray(env, ps[1] + ps[3]);
	(*env)->SetByteArrayRegion(env, config, 0, ps[1], (const jbyte *)p->stream + ps[0]);
	(*env)->SetByteArrayRegion(env, config, ps[1], ps[3], (const jbyte *)p->stream + ps[2]);
	jcall_bool(env, mc, "ConfigureMediaCodec", "(II[BIIILandroid/view/Surface;)Z", p->movie.width, p->movie.height,
		config, ps[1] + ps[3], ps[1], 0, p->surface);
	jcall_bool(env, mc, "start", "()Z");
	p->mc = mc;
	pthread_mutex_lock(&lock);
	p->movie.duration = p->nau * 40LL;
	pthread_mutex_unlock(&lock);
}

static void drive(JNIEnv *env, player_t *p, int id, args_t *x, char **out) {
	if (is_system(p)) {
		drive_system(env, p, id, x, out);
		return;
	}
	if (!is_codec(p)) return;
	if (id == 21 && !p->mc && !p->stream && p->state == MPS_MoviePlaying) codec_open(env, p);
	if (!p->mc) return;
	if (id == 26) {                                                             /* SeekTo: flush */
		jcall(env, p->mc, "flush", "()Z");
		p->next_au = (int)((x->a + 39) / 40);
		p->eos_sent = 0;
	}
	if (id == 24 || id == 40) {                                                 /* Stop, Release: Close */
		jcall_bool(env, p->mc, "Close", "()Z");
		(*env)->DeleteGlobalRef(env, p->mc);
		p->mc = NULL;
		return;
	}
	codec_decode_due(env, p);
}
