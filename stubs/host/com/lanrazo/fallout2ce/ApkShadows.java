package com.lanrazo.fallout2ce;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fixes for Robolectric, so that Android's own check of an APK's signature runs here as on a
 * device: for tests that read the signers of an APK file.
 */
public final class ApkShadows {
    private ApkShadows() {
    }

    /**
     * Android reads an APK's signed parts through a memory map made with a class that the JVM keeps
     * private (java.nio.DirectByteBuffer). This reads the same bytes from the file and hands them to
     * the same digester.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedData {
        @RealObject
        private Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                long offset, int size) throws IOException {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long position = ReflectionHelpers.getField(real, "mFilePosition");
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // The stream is left open: closing it would close the descriptor that Android owns.
            FileInputStream input = new FileInputStream(fd);
            while (buffer.hasRemaining()) {
                if (input.getChannel().read(buffer, position + offset + buffer.position()) < 0) {
                    throw new IOException("APK cut short");
                }
            }
            buffer.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
        }
    }

    /**
     * Robolectric's own SigningInfo keeps signers that only its setters give; this one gives the
     * signers that Android read from the APK.
     */
    @Implements(SigningInfo.class)
    public static class Signers {
        @RealObject
        private SigningInfo real;

        @Implementation
        protected Signature[] getApkContentsSigners() {
            Object details = ReflectionHelpers.getField(real, "mSigningDetails");
            return ReflectionHelpers.callInstanceMethod(details, "getSignatures");
        }
    }
}
