package com.garmeria.irib.notification;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {
    private final InputStream stream;
    private final ProgressListener listener;
    private final String mediaType;

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public ProgressRequestBody(final InputStream stream, final String mediaType, final ProgressListener listener) {
        this.stream = stream;
        this.listener = listener;
        this.mediaType = mediaType;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(this.mediaType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long size = stream.available();
        int read;
        long alreadyRead = 0;
        long percent = 0;
        byte[] buffer=new byte[1024];
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            while ((read = stream.read(buffer)) != -1) {
                alreadyRead += read;
                sink.write(buffer, 0, read);
                int curPrecent=(int) (((alreadyRead * 100) / size));
                // report only every third percent to limit main-thread posts
                if (curPrecent > percent && curPrecent%3==0) {
                    percent = curPrecent;
                    handler.post(new ProgressUpdate(alreadyRead, size));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public long contentLength() {
        try {
            return stream.available();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return -1;
    }

    private class ProgressUpdate implements Runnable {
        final long bytesWritten;
        final long totalBytes;

        public ProgressUpdate(final long bytesWritten, final long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        public void run() {
            listener.onProgress((int) ((100 * bytesWritten) / totalBytes));
        }
    }
}
