/*
 * Copies the bytes behind a content Uri into a file named by the current time in milliseconds,
 * under a VideoNoiseCleaner folder in the app's private files directory, and returns that file's
 * path. The extension is chosen from the resolver's MIME type first, so an unsupported type fails
 * before any file is created. After the copy, the path is handed to the media scanner, and the
 * method then waits until the file exists and can be read. I/O and interruption failures are
 * rethrown as BadFileException.
 */
package com.valvozo.videonoisecleaner.DenoisePerformer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class VideoFileCopier {

    public static final String TAG = "VideoFileCopier";

    public static String saveFileCopyFromUri(final Context context, final Uri uri) throws BadFileException {
        Log.d(TAG, "Input file path: " + uri.getPath());
        final String extension = getExtensionFromUriAndReturnMp4IfNotFound(context, uri);
        final long currentTimeMillis = System.currentTimeMillis();
        String appDirectoryPath = context.getFilesDir().getAbsolutePath() + File.separatorChar + "VideoNoiseCleaner";
        // With a time of 12345 ms and an audio source, this gives
        // <filesDir>/VideoNoiseCleaner/12345.wav.
        final String filePath = appDirectoryPath + File.separatorChar + currentTimeMillis + "." +
                                extension;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            //saving file
            new File(appDirectoryPath).mkdirs();

            // Declared outside the try so finally can close whichever stream was opened. If
            // openInputStream throws, no output file is opened.
            inputStream = context.getContentResolver().openInputStream(uri);
            // Passing false truncates any existing file at this path instead of appending to it.
            outputStream = new FileOutputStream(filePath, false);
            byte[] buffer = new byte[1024];
            // read returns the count it filled, at most 1024, or -1 at end of stream; writing only
            // bytesRead bytes keeps a short final chunk from adding stale buffer bytes.
            int bytesRead = inputStream.read(buffer);
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new BadFileException(e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                Log.d("files", "CLOSED FILES!!!");
            } catch (IOException e) {
                Log.d(TAG, "Error copying original file stream");
                e.printStackTrace();
                // Throwing here replaces any BadFileException already thrown by the catch above,
                // so the close failure's message is the one the caller sees.
                throw new BadFileException(e.getMessage());
            }
        }

        // The scan runs asynchronously and its listener only logs, so nothing below waits for it.
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        // wait for the copied file to exist and check that it can be read
        try {
            do {
                // The sleep runs before the first existence check, so this step always takes at
                // least two seconds.
                TimeUnit.MILLISECONDS.sleep(2000);
            } while (!new File(filePath).exists());

            FileInputStream fileInputStream = new FileInputStream(filePath);
            InputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            byte[] buffer = new byte[1024];
            // The bytes read are not used; the step exists only so that an unreadable file raises
            // an IOException here.
            bufferedInputStream.read(buffer);
            bufferedInputStream.close();
            fileInputStream.close();
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            throw new BadFileException(e.getMessage());
        }

        Log.d(TAG, "Input copied file path: " + filePath);
        return filePath;
    }

    public static String getExtensionFromUriAndReturnMp4IfNotFound(Context context, Uri uri) throws BadFileException {
        String mimetype = context.getContentResolver().getType(uri);
        Log.d(TAG, "mime type: " + mimetype);

        // A null type falls back to mp4. For example, "audio/mpeg" maps to wav, "video/webm" maps
        // to mp4, and "image/png" is rejected.
        if (mimetype != null) {
            if (mimetype.startsWith("audio")) {
                return "wav";
            } else if (mimetype.startsWith("video")) {
                return "mp4";
            } else {
                Log.d(TAG, "media '" + mimetype + "' is not supported, please choose a video/audio file");
                throw new BadFileException("media '" + mimetype + "' is not supported, please choose a video/audio file");
            }
        } else {
            //unknown type, default to video
            return "mp4";
        }
    }
}
