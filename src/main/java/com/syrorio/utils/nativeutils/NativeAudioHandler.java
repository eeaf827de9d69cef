/*
 * Audio format and sample-data sink whose type and methods are annotated to survive ProGuard
 * shrinking.
 */
package com.syrorio.utils.nativeutils;

import java.io.IOException;

import dortanix.proguard.Keep;
import dortanix.proguard.KeepMethod;

@Keep
public interface NativeAudioHandler {

    @KeepMethod
    void SetFormat(int sampleFormat, int channels, int bitPerSample);

    @KeepMethod
    void SetData(byte[] data, int sampleRate) throws IOException;

}
