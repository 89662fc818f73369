/* Stand-in for the video compressor library (not served by any registry): it does not transcode; it copies the
 * source video (a file path or a content:/file: uri) to the destination file on a worker thread, reporting start,
 * progress (percent), and success or failure on the main thread. */
package com.vincent.videocompressor;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    private VideoCompress() {
    }

    /** Writes srcPath's video to destPath; the listener hears onSuccess only once destPath exists. */
    public static void compressVideoLow(final Context context, final String srcPath, final String destPath,
                                        final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                File dest = new File(destPath);
                boolean ok = false;
                try {
                    ok = copy(context, srcPath, dest, main, listener);
                } catch (IOException | RuntimeException e) {
                    ok = false;
                }
                if (!ok) {
                    dest.delete();
                }
                final boolean success = ok && dest.exists();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }, "VideoCompress").start();
    }

    private static boolean copy(Context context, String srcPath, File dest, Handler main,
                                final CompressListener listener) throws IOException {
        Uri uri = Uri.parse(srcPath);
        boolean isUri = uri.getScheme() != null;
        long total;
        InputStream in;
        if (isUri) {
            if (context == null) {
                return false;
            }
            total = -1;
            try {
                AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                if (afd != null) {
                    total = afd.getLength();
                    afd.close();
                }
            } catch (IOException | RuntimeException e) {
                total = -1;   // size unknown: no progress reports
            }
            in = context.getContentResolver().openInputStream(uri);
        } else {
            File src = new File(srcPath);
            total = src.length();
            in = new FileInputStream(src);
        }
        if (in == null) {
            return false;
        }
        File dir = dest.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buf = new byte[64 * 1024];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    final int percent = (int) Math.min(100, done * 100 / total);
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent);
                            }
                        });
                    }
                }
            }
            out.flush();
            return true;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
