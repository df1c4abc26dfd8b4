/*
 * Stand-in for the native recording engine, libgalvera.so. The real engine is hooked into the game's
 * rendering and captures its GL frames; this one draws and captures nothing of the game. It
 * implements the native side of GalveraNativeBridge: on load it reports the device's NDK support;
 * once the SDK sets "initialized" it runs its own frame thread, which ticks at the game's target
 * frame rate (30 a second when none is set). The first tick at which a game activity is current, and
 * the SDK's settings listen to the bridge's keys, confirms the failsafe and reports ready for
 * recording. While recording and not paused, each tick queues one plain frame, every byte of it one
 * value, into the video track of the current session's encoder; the first frame of a recording is a
 * key frame. That is buffer mode only: an encoder that takes a surface gets no frames, as nothing is
 * drawn into its InputSurface. It keeps its own recording and face cam state, and on
 * startRecording / stopRecording drives the current GalveraSession, which runs the encoder; a tick
 * never runs at the same time as either. Calls it has no state for (faceCamTextureReady) are
 * accepted and do nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>

#define ENGINE_TEXTURE_ID 1
#define DEFAULT_FPS 30
#define FRAME_BYTE_VALUE 0x80
/* GalveraTrackInfo.TYPE_VIDEO and MediaCodec.BUFFER_FLAG_KEY_FRAME */
#define TRACK_TYPE_VIDEO 0
#define BUFFER_FLAG_KEY_FRAME 1

static JavaVM *javaVM;

static jclass bridgeClass;
static jclass lifecycleClass;
static jclass sessionManagerClass;
static jclass sessionClass;

static int initialized = 0;
static int recording = 0;
static int paused = 0;
static int faceCamSession = 0;
static int thumbnailsTaken = 0;

/* Held by each tick and by startRecording / stopRecording, so that they never run at once. */
static pthread_mutex_t engineLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_once_t frameThreadOnce = PTHREAD_ONCE_INIT;
static int readyReported = 0;
static int framesQueued = 0;
static jlong lastTimestampUs = 0;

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

static jobject currentSession(JNIEnv *env) {
    jmethodID current = (*env)->GetStaticMethodID(env, sessionManagerClass, "getCurrentOrLastSession",
            "()Lcom/galvera/Galvera/data/session/GalveraSession;");
    return (*env)->CallStaticObjectMethod(env, sessionManagerClass, current);
}

/* Calls a no-argument void method of the current or last session, if there is one. */
static void callSession(JNIEnv *env, const char *method) {
    jobject session = currentSession(env);
    if (session != NULL) {
        jmethodID m = (*env)->GetMethodID(env, sessionClass, method, "()V");
        (*env)->CallVoidMethod(env, session, m);
        (*env)->DeleteLocalRef(env, session);
    }
}

static jobject callObject(JNIEnv *env, jobject object, const char *method, const char *signature) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->CallObjectMethod(env, object, (*env)->GetMethodID(env, cls, method, signature));
}

/* Microseconds of the monotonic clock, made to grow by at least one from the last frame's. */
static jlong nextTimestampUs(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    jlong timestamp = (jlong) now.tv_sec * 1000000 + now.tv_nsec / 1000;
    lastTimestampUs = timestamp > lastTimestampUs ? timestamp : lastTimestampUs + 1;
    return lastTimestampUs;
}

/* Fills the video track's next input buffer with one byte value and queues it to the encoder. */
static void queueFrame(JNIEnv *env) {
    jobject session = currentSession(env);
    jobject encoder = session ? callObject(env, session, "getSessionEncoder", "()Lcom/galvera/Galvera/encoding/GalveraEncoder;") : NULL;
    if (encoder == NULL) {
        return;
    }
    jclass encoderClass = (*env)->GetObjectClass(env, encoder);
    jmethodID getTrack = (*env)->GetMethodID(env, encoderClass, "getTrack", "(I)Lcom/galvera/Galvera/encoding/GalveraTrackInfo;");
    jobject track = (*env)->CallObjectMethod(env, encoder, getTrack, TRACK_TYPE_VIDEO);
    if (track == NULL) {
        return;
    }
    jclass trackClass = (*env)->GetObjectClass(env, track);
    if ((*env)->CallBooleanMethod(env, track, (*env)->GetMethodID(env, trackClass, "useInputSurface", "()Z"))) {
        return;
    }
    jobject buffer = callObject(env, track, "getInputBuffer", "()Ljava/nio/ByteBuffer;");
    if (buffer == NULL) {
        return;
    }
    jclass bufferClass = (*env)->GetObjectClass(env, buffer);
    jint size = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "remaining", "()I"));
    jbyteArray frame = (*env)->NewByteArray(env, size);
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    memset(bytes, FRAME_BYTE_VALUE, size);
    (*env)->ReleaseByteArrayElements(env, frame, bytes, 0);
    (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bufferClass, "put", "([B)Ljava/nio/ByteBuffer;"), frame);

    jint index = (*env)->CallIntMethod(env, track, (*env)->GetMethodID(env, trackClass, "getInputIndex", "()I"));
    jmethodID queue = (*env)->GetMethodID(env, trackClass, "queueInputBuffer", "(IIIJI)V");
    (*env)->CallVoidMethod(env, track, queue, index, 0, size, nextTimestampUs(), framesQueued == 0 ? BUFFER_FLAG_KEY_FRAME : 0);
    (*env)->CallVoidMethod(env, track, (*env)->GetMethodID(env, trackClass, "resetInputIndex", "()V"));
    framesQueued++;
}

/*
 * Whether the SDK listens to the bridge's key changes. GalveraSettings starts listening on a thread
 * of its own once initGalvera has run; a failsafe confirmed before that would go unheard.
 */
static int sdkListensToKeys(JNIEnv *env) {
    jfieldID field = (*env)->GetStaticFieldID(env, bridgeClass, "keyChangeListeners", "Ljava/util/concurrent/CopyOnWriteArrayList;");
    jobject listeners = (*env)->GetStaticObjectField(env, bridgeClass, field);
    jclass listClass = (*env)->GetObjectClass(env, listeners);
    return !(*env)->CallBooleanMethod(env, listeners, (*env)->GetMethodID(env, listClass, "isEmpty", "()Z"));
}

/*
 * One frame of the game: readiness once a game activity is current and the SDK listens, then a
 * frame while recording.
 */
static void tick(JNIEnv *env) {
    if (!readyReported) {
        jmethodID getActivity = (*env)->GetStaticMethodID(env, lifecycleClass, "getCurrentActivity", "()Landroid/app/Activity;");
        if ((*env)->CallStaticObjectMethod(env, lifecycleClass, getActivity) == NULL || !sdkListensToKeys(env)) {
            return;
        }
        readyReported = 1;
        setBoolean(env, "failsafe", JNI_TRUE);
        jmethodID ready = (*env)->GetStaticMethodID(env, lifecycleClass, "readyForRecording", "(I)V");
        (*env)->CallStaticVoidMethod(env, lifecycleClass, ready, 1);
    }
    if (recording && !paused) {
        queueFrame(env);
    }
}

static void *runFrames(void *unused) {
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "GalveraEngineFrames", NULL };
    if ((*javaVM)->AttachCurrentThreadAsDaemon(javaVM, (void **) &env, &args) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        jint fps = getInt(env, "targetFPS");
        long intervalMs = 1000 / (fps > 0 ? fps : DEFAULT_FPS);
        struct timespec interval = { intervalMs / 1000, (intervalMs % 1000) * 1000000L };
        nanosleep(&interval, NULL);

        pthread_mutex_lock(&engineLock);
        (*env)->PushLocalFrame(env, 32);
        tick(env);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->PopLocalFrame(env, NULL);
        pthread_mutex_unlock(&engineLock);
    }
    return NULL;
}

static void startFrameThread(void) {
    pthread_t thread;
    if (pthread_create(&thread, NULL, runFrames, NULL) == 0) {
        pthread_detach(thread);
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    struct utsname machine;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    javaVM = vm;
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
        initialized = getBoolean(env, "initialized");
        if (initialized) {
            pthread_once(&frameThreadOnce, startFrameThread);
        }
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

/* Starts or stops the current session's recording, never during a tick. */
static void setRecording(JNIEnv *env, int start) {
    pthread_mutex_lock(&engineLock);
    if (start && !recording) {
        callSession(env, "prepareEncoder");
        callSession(env, "startRecording");
        framesQueued = 0;
        recording = 1;
        paused = 0;
    } else if (!start && recording) {
        callSession(env, "stopRecording");
        recording = 0;
        paused = 0;
    }
    pthread_mutex_unlock(&engineLock);
}

JNIEXPORT void JNICALL Java_com_galvera_Galvera_communication_GalveraNativeBridge_nativeCallVoid(
        JNIEnv *env, jclass cls, jstring method) {
    const char *name = (*env)->GetStringUTFChars(env, method, NULL);
    if (strcmp(name, "startRecording") == 0) {
        setRecording(env, 1);
    } else if (strcmp(name, "stopRecording") == 0) {
        setRecording(env, 0);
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
