/*
 * A request body that streams an InputStream to OkHttp in 1 KB chunks and reports upload progress
 * as percentages to a ProgressListener on the main thread. writeTo does the copying and decides
 * when to report. Each report is posted as a ProgressUpdate, which recomputes the percentage from
 * the bytes written.
 */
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
    private final long length;

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * length is the stream's length as the caller knows it, or -1 when unknown: then the body is
     * sent without a length and no progress is reported.
     */
    public ProgressRequestBody(final InputStream stream, final String mediaType, final long length, final ProgressListener listener) {
        this.stream = stream;
        this.length = length;
        this.listener = listener;
        this.mediaType = mediaType;
    }

    @Override
    public MediaType contentType() {
        // The type text is parsed on every call, and text that MediaType cannot parse yields null.
        return MediaType.parse(this.mediaType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        int read;
        long alreadyRead = 0;
        long percent = 0;
        byte[] buffer=new byte[1024];
        try {
            final Handler handler = new Handler(Looper.getMainLooper());
            while ((read = stream.read(buffer)) != -1) {
                alreadyRead += read;
                sink.write(buffer, 0, read);
                // Gives the integer percent of length, so 5,120 of 10,000 bytes gives 51. With
                // length -1 the result is negative, so nothing is ever reported.
                int curPrecent=(int) (((alreadyRead * 100) / length));
                // report only every third percent to limit main-thread posts
                if (curPrecent > percent && curPrecent%3==0) {
                    // Percents that are skipped over are never reported, 100 included. For 10,000
                    // bytes the sequence 10, 20, 30, 40, 51, 61, 71, 81, 92, 100 reports only 30,
                    // 51 and 81.
                    percent = curPrecent;
                    handler.post(new ProgressUpdate(alreadyRead, length));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Non-IO failures are wrapped so OkHttp handles them like any other write error.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            // The stream is closed after the first writeTo, whether it succeeded or not, so the
            // body can be written only once.
            stream.close();
        }
    }

    @Override
    public long contentLength() {
        return length;
    }

    private class ProgressUpdate implements Runnable {
        final long bytesWritten;
        final long totalBytes;

        public ProgressUpdate(final long bytesWritten, final long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        /**
         * Runs on the main looper and computes the value again from the captured counts, matching
         * what writeTo checked.
         */
        public void run() {
            listener.onProgress((int) ((100 * bytesWritten) / totalBytes));
        }
    }
}
