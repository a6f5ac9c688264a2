/*
 * Native library helloworld-c: denoises raw 48 kHz mono s16le PCM with libspeexdsp's preprocessor.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_preprocess.h>

#define SAMPLE_RATE 48000
#define FRAME_SIZE (SAMPLE_RATE / 100) /* 10 ms */

/*
 * Reads the PCM at path, writes the same number of samples to path + "_res.pcm" and returns that
 * path, or null when a file cannot be opened. Amount 0 copies the sound as it is; higher amounts
 * (up to 100) suppress the noise by more decibels.
 */
JNIEXPORT jstring JNICALL
Java_com_valvozo_videonoisecleaner_DenoisePerformer_DenoisePerformer_denoisePcmJNI(JNIEnv *env, jobject thiz,
                                                                                   jstring jpath, jint amount) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    size_t resLength = strlen(path) + sizeof("_res.pcm");
    char *resPath = malloc(resLength);
    snprintf(resPath, resLength, "%s_res.pcm", path);
    FILE *in = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    FILE *out = in ? fopen(resPath, "wb") : NULL;
    if (!in || !out) {
        if (in) fclose(in);
        free(resPath);
        return NULL;
    }

    SpeexPreprocessState *state = NULL;
    if (amount > 0) {
        int on = 1;
        int suppressDb = -amount;
        state = speex_preprocess_state_init(FRAME_SIZE, SAMPLE_RATE);
        speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_DENOISE, &on);
        speex_preprocess_ctl(state, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &suppressDb);
    }

    spx_int16_t frame[FRAME_SIZE];
    size_t read;
    while ((read = fread(frame, sizeof(spx_int16_t), FRAME_SIZE, in)) > 0) {
        if (state) {
            /* the last frame may be short: pad it with silence, write only what was read */
            memset(frame + read, 0, (FRAME_SIZE - read) * sizeof(spx_int16_t));
            speex_preprocess_run(state, frame);
        }
        fwrite(frame, sizeof(spx_int16_t), read, out);
    }

    if (state) speex_preprocess_state_destroy(state);
    fclose(in);
    fclose(out);
    jstring result = (*env)->NewStringUTF(env, resPath);
    free(resPath);
    return result;
}
