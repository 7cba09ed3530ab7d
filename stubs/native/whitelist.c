/*
 * STAND-IN for the whitelist library (libiqiyi_media_player_whitelist.so), which these machines
 * lack: CpuInfos' natives, answered with this machine's real values (/proc/cpuinfo, sysconf,
 * sysinfo, cpufreq); a value the machine lacks is 0 or "". See ../../README.md.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/sysinfo.h>
#include <unistd.h>
#include "version.h"

#define CPU(name) Java_com_iqiyi_player_nativemediaplayer_CpuInfos_##name

/* the value of the first /proc/cpuinfo line whose name is key, or "" */
static void cpuinfo(const char *key, char *out, size_t size) {
	char line[1024];
	out[0] = 0;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (!f) return;
	while (fgets(line, sizeof line, f)) {
		char *colon = strchr(line, ':');
		if (!colon || strncmp(line, key, strlen(key)) || !strchr(" \t:", line[strlen(key)])) continue;
		char *v = colon + 1;
		while (*v == ' ' || *v == '\t') v++;
		v[strcspn(v, "\n")] = 0;
		snprintf(out, size, "%s", v);
		break;
	}
	fclose(f);
}

/* whether the CPU feature list (arm "Features", x86 "flags") holds one of the words */
static int has_feature(const char *a, const char *b) {
	char features[4096], *save = NULL;
	cpuinfo("Features", features, sizeof features);
	if (!features[0]) cpuinfo("flags", features, sizeof features);
	for (char *w = strtok_r(features, " ", &save); w; w = strtok_r(NULL, " ", &save))
		if (!strcmp(w, a) || !strcmp(w, b)) return 1;
	return 0;
}

JNIEXPORT jint JNICALL CPU(native_1GetCpuCount)(JNIEnv *env, jclass cls) {
	return (jint)sysconf(_SC_NPROCESSORS_CONF);
}

/* the highest frequency in Hz, 0 where the machine has no cpufreq */
JNIEXPORT jfloat JNICALL CPU(native_1GetCpuFreq)(JNIEnv *env, jclass cls) {
	long khz = 0;
	FILE *f = fopen("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
	if (f) {
		if (fscanf(f, "%ld", &khz) != 1) khz = 0;
		fclose(f);
	}
	return (jfloat)khz * 1000.0f;
}

/* total memory in kB */
JNIEXPORT jint JNICALL CPU(native_1GetRamSize)(JNIEnv *env, jclass cls) {
	struct sysinfo si;
	if (sysinfo(&si)) return 0;
	return (jint)((unsigned long long)si.totalram * si.mem_unit / 1024);
}

JNIEXPORT jboolean JNICALL CPU(native_1GetCpuFeaturesNeon)(JNIEnv *env, jclass cls) {
	return has_feature("neon", "asimd");
}

JNIEXPORT jboolean JNICALL CPU(native_1GetCpuFeaturesVfp)(JNIEnv *env, jclass cls) {
	return has_feature("vfp", "fp");
}

/* bit 0: NEON, bit 1: VFP */
JNIEXPORT jint JNICALL CPU(native_1GetCpuFeatures)(JNIEnv *env, jclass cls) {
	return has_feature("neon", "asimd") | has_feature("vfp", "fp") << 1;
}

JNIEXPORT jstring JNICALL CPU(native_1GetCpuHardware)(JNIEnv *env, jclass cls) {
	char hw[256];
	cpuinfo("Hardware", hw, sizeof hw);
	return (*env)->NewStringUTF(env, hw);
}

JNIEXPORT jboolean JNICALL CPU(native_1IsAML)(JNIEnv *env, jclass cls) {
	char hw[256];
	cpuinfo("Hardware", hw, sizeof hw);
	return strstr(hw, "Amlogic") != NULL;
}

/* what the device's codec list says, through QYPlayerUtils */
JNIEXPORT jboolean JNICALL CPU(native_1SupportH265)(JNIEnv *env, jclass cls) {
	jclass utils = (*env)->FindClass(env, "com/iqiyi/player/qyplayer/QYPlayerUtils");
	if (!utils) { (*env)->ExceptionClear(env); return JNI_FALSE; }
	return (*env)->CallStaticBooleanMethod(env, utils,
		(*env)->GetStaticMethodID(env, utils, "IsMediacodecHEVCSupported", "()Z"));
}

JNIEXPORT jstring JNICALL CPU(native_1GetIQiyiPlayerVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, ENGINE_VERSION);
}
