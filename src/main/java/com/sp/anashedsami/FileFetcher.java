/*
 * Downloads a URL through a temporary .tmp file beside the target, the same name
 * AudioCacheMap.getTempPath gives. The listener supplies the buffer size and learns the expected
 * length. It is told the running byte count after each chunk and stops the fetch by returning
 * true. The target appears only through a rename after a full read. Every other outcome deletes
 * the temporary file, and the connection is closed in every case.
 */
package com.sp.anashedsami;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP into a temporary file beside the target, and renames it to the target
 * once it is complete.
 */
final class FileFetcher {

    interface FetchListener {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the fetch.
         */
        boolean onProgress(long totalBytesRead);
    }

    private FileFetcher() {
    }

    /**
     * A stopped fetch returns without a target file. A refused answer or a failed read throws,
     * and also leaves no target file.
     */
    static void fetch(String from, File toFile, String accept, Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        File tempFile = new File(toFile.getPath() + ".tmp");
        boolean complete = false;
        try {
            if (accept != null) {
                // Set before getResponseCode, which sends the request, because headers cannot be
                // added after that.
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, for example 404 or 304.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // A Content-Type of Audio/MPEG; charset=x becomes audio/mpeg, so the collection
                // has to hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + from);
                }
            }
            // HttpURLConnection reports -1 when the length is not known.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long totalBytesRead = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    totalBytesRead += count;
                    // Checked after each write, so a stop leaves the bytes already read in the
                    // temporary file until the finally block deletes it.
                    stopped = listener.onProgress(totalBytesRead);
                }
            }
            if (!stopped) {
                if (!tempFile.renameTo(toFile)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + toFile);
                }
                complete = true;
            }
        } finally {
            if (!complete) {
                tempFile.delete();
            }
            connection.disconnect();
        }
    }
}
