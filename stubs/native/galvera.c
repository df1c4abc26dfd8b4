/*
 * Stand-in for the native recording engine, libgalvera.so. The real engine captures the game's GL
 * frames; this one draws and captures nothing. It implements the native side of
 * GalveraNativeBridge: on load it reports the device's NDK support, confirms the failsafe and
 * readiness once the SDK sets "initialized", keeps its own recording and face cam state, and on
 * startRecording / stopRecording drives the current GalveraSession, which runs the encoder. Calls it
 * has no state for (faceCamTextureReady) are accepted and do nothing.
 */
#include <jni.h>
#include <string.h>
#include <sys/utsname.h>
#include <unistd.h>

#define ENGINE_TEXTURE_ID 1

static jclass bridgeClass;
static jclass lifecycleClass;
static jclass sessionManagerClass;
static jclass sessionClass;

static int initialized = 0;
static int recording = 0;
static int paused = 0;
static int faceCamSession = 0;
static int thumbnailsTaken = 0;

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    jclass global = local ? (*env)->NewGlobalRef(env, local) : NULL;
    if (local) (*env)->DeleteLocalRef(env, local);
    return global;
}

static void setBoolean(JNIEnv *env, const char *key, jboolean value) {
    jmethodID m = (*env)->GetStaticMethodID(env, bridgeClass, "setBoolean", "(Ljava/lang/String;Z)V");
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallStaticVoidMethod(env, bridgeClass, m, k, value);
    (*env)->DeleteLocalRef(env, k);
}

static void setInt(JNIEnv *env, const char *key, jint value) {
    jmethodID m = (*env)->GetStaticMethodID(env, bridgeClass, "setInt", "(Ljava/lang/String;I)V");
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallStaticVoidMethod(env, bridgeClass, m, k, value);
    (*env)->DeleteLocalRef(env, k);
}

static void setString(JNIEnv *env, const char *key, const char *value) {
    jmethodID m = (*env)->GetStaticMethodID(env, bridgeClass, "setString", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring k = (*env)->NewStringUTF(env, key);
    jstring v = (*env)->NewStringUTF(env, value);
    (*env)->CallStaticVoidMethod(env, bridgeClass, m, k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static jboolean getBoolean(JNIEnv *env, const char *key) {
    jmethodID m = (*env)->GetStaticMethodID(env, bridgeClass, "getBoolean", "(Ljava/lang/String;Z)Z");
    jstring k = (*env)->NewStringUTF(env, key);
    jboolean value = (*env)->CallStaticBooleanMethod(env, bridgeClass, m, k, JNI_FALSE);
    (*env)->DeleteLocalRef(env, k);
    return value;
}

static jint getInt(JNIEnv *env, const char *key) {
    jmethodID m = (*env)->GetStaticMethodID(env, bridgeClass, "getInt", "(Ljava/lang/String;I)I");
    jstring k = (*env)->NewStringUTF(env, key);
    jint value = (*env)->CallStaticIntMethod(env, bridgeClass, m, k, 0);
    (*env)->DeleteLocalRef(env, k);
    return value;
}

static int isSingleCoreDevice(void) {
    return sysconf(_SC_NPROCESSORS_ONLN) <= 1;
}

/* Calls a no-argument void method of the current or last session, if there is one. */
static void callSession(JNIEnv *env, const char *method) {
    jmethodID current = (*env)->GetStaticMethodID(env, sessionManagerClass, "getCurrentOrLastSession",
            "()Lcom/galvera/Galvera/data/session/GalveraSession;");
    jobject session = (*env)->CallStaticObjectMethod(env, sessionManagerClass, current);
    if (session != NULL) {
        jmethodID m = (*env)->GetMethodID(env, sessionClass, method, "()V");
        (*env)->CallVoidMethod(env, session, m);
        (*env)->DeleteLocalRef(env, session);
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    struct utsname machine;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    bridgeClass = globalClass(env, "com/galvera/Galvera/communication/GalveraNativeBridge");
    lifecycleClass = globalClass(env, "com/galvera/Galvera/communication/GalveraApplicationLifecycleListener");
    sessionManagerClass = globalClass(env, "com/galvera/Galvera/data/session/GalveraSessionManager");
    sessionClass = globalClass(env, "com/galvera/Galvera/data/session/GalveraSession");
    if (!bridgeClass || !lifecycleClass || !sessionManagerClass || !sessionClass) {
        return JNI_ERR;
    }
    uname(&machine);
    setBoolean(env, "emulator", JNI_FALSE);
    setBoolean(env, "ndkIsSupported", JNI_TRUE);
    setString(env, "ndkArch", machine.machine);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_galvera_Galvera_communication_GalveraNativeBridge_nativeKeyChanged(
        JNIEnv *env, jclass cls, jstring key) {
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    int isInitialized = strcmp(name, "initialized") == 0;
    (*env)->ReleaseStringUTFChars(env, key, name);
    if (isInitialized) {
        int now = getBoolean(env, "initialized");
        if (now && !initialized) {
            initialized = 1;
            setBoolean(env, "failsafe", JNI_TRUE);
            jmethodID ready = (*env)->GetStaticMethodID(env, lifecycleClass, "readyForRecording", "(I)V");
            (*env)->CallStaticVoidMethod(env, lifecycleClass, ready, 1);
        }
        initialized = now;
    }
}

JNIEXPORT jboolean JNICALL Java_com_galvera_Galvera_communication_GalveraNativeBridge_nativeCallBoolean(
        JNIEnv *env, jclass cls, jstring method) {
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    jboolean result = JNI_FALSE;
    if (strcmp(name, "isRecording") == 0) {
        result = recording;
    } else if (strcmp(name, "isPaused") == 0) {
        result = paused;
    } else if (strcmp(name, "isRecordingSupported") == 0) {
        result = initialized && !(getInt(env, "disableSingleCoreDevices") == 1 && isSingleCoreDevice());
    } else if (strcmp(name, "isSingleCoreDevice") == 0) {
        result = isSingleCoreDevice();
    } else if (strcmp(name, "snapshotRenderbuffer") == 0) {
        result = recording;
    } else if (strcmp(name, "isFaceCamNativeSupported") == 0) {
        result = initialized;
    }
    (*env)->ReleaseStringUTFChars(env, method, name);
    return result;
}

JNIEXPORT jint JNICALL Java_com_galvera_Galvera_communication_GalveraNativeBridge_nativeCallInt(
        JNIEnv *env, jclass cls, jstring method) {
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    jint result = 0;
    if (strcmp(name, "faceCamGetTextureId") == 0 && initialized) {
        result = ENGINE_TEXTURE_ID;
    }
    (*env)->ReleaseStringUTFChars(env, method, name);
    return result;
}

JNIEXPORT void JNICALL Java_com_galvera_Galvera_communication_GalveraNativeBridge_nativeCallVoid(
        JNIEnv *env, jclass cls, jstring method) {
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    if (strcmp(name, "startRecording") == 0 && !recording) {
        callSession(env, "prepareEncoder");
        callSession(env, "startRecording");
        recording = 1;
        paused = 0;
    } else if (strcmp(name, "stopRecording") == 0 && recording) {
        callSession(env, "stopRecording");
        recording = 0;
        paused = 0;
    } else if (strcmp(name, "pauseRecording") == 0) {
        paused = recording;
    } else if (strcmp(name, "resumeRecording") == 0) {
        paused = 0;
    } else if (strcmp(name, "takeThumbnail") == 0 && recording) {
        setInt(env, "thumbnailsTaken", ++thumbnailsTaken);
    } else if (strcmp(name, "faceCamStartSession") == 0) {
        faceCamSession = 1;
    } else if (strcmp(name, "faceCamStopSession") == 0) {
        faceCamSession = 0;
    }
    (*env)->ReleaseStringUTFChars(env, method, name);
}
