/*
 * Builds FFmpeg command lines and runs them asynchronously through FFmpegKit for two steps. The
 * first extracts a mono 48 kHz signed 16-bit PCM track from the input. The second muxes a denoised
 * PCM track back with the original video stream. Each step stores its action string in _actionType
 * and the video length in _videoLengthSecs. FFmpegKit callbacks read these to turn "time=" log
 * lines into progress text and, on success, to notify DenoisePerformer.doneFfmpegTask. After the
 * merge step, the result is copied into the gallery and MainActivity is told to preview it.
 * Because this state lives in fields, starting a second run before the first finishes would
 * overwrite it.
 */
package com.valvozo.videonoisecleaner.DenoisePerformer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;
import com.valvozo.videonoisecleaner.AdProgressDialog;
import com.valvozo.videonoisecleaner.MainActivity;
import com.valvozo.videonoisecleaner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegManipulatorPerformer {

    private final DenoisePerformer _denoisePerformer;
    private final boolean _boughtPro;
    private final AdProgressDialog _progressDialog;
    /**
     * Captures digits, letters, underscores and colons after "time="; the "." is excluded, so
     * "time=00:01:05.20" yields "00:01:05".
     */
    Pattern pattern = Pattern.compile("time=([\\d\\w:]+)");
    private MainActivity _mainActivity;
    /**
     * Divisor for the progress percentage in getProgress.
     */
    private  long _videoLengthSecs;
    /**
     * Set only by the merge step and read by onFfmpegSuccess when that step succeeds.
     */
    private String _finalResultFilePath;
    /**
     * Read by the asynchronous callbacks to decide which step just ended.
     */
    private String _actionType;
    private static final String TAG = "FFmpegManipulatorPerf";

    public FFmpegManipulatorPerformer(Context context, DenoisePerformer denoisePerformer, boolean boughtPro, AdProgressDialog progressDialog) {
        // The cast requires the Context to be a MainActivity.
        _mainActivity = (MainActivity) context;
        _denoisePerformer = denoisePerformer;
        _progressDialog = progressDialog;
        _boughtPro = boughtPro;
    }

    public String createPcmFromInputFile(String actionType, String inputFilePath, int videoLengthSeconds) {

        _actionType = actionType;
        _videoLengthSecs = videoLengthSeconds;

        // Output goes to <filesDir>/<app name without spaces>, the folder getResultsFolder also
        // returns.
        File outFileFolder = _mainActivity.getFilesDir();
        String appName = _mainActivity.getResources().getString(R.string.app_name).replaceAll(" ", "");
        File outDirFile = new File(outFileFolder.getAbsolutePath() + "/" + appName);
        outDirFile.mkdirs();
        // The name has a leading dot and a millisecond timestamp, for example ".MyApp_1234.pcm"
        // for app name "My App"; it ends in .pcm, so the results list skips it.
        String outputFileName = "." + appName + "_" + System.currentTimeMillis() + ".pcm";
        File targetFile = new File(outDirFile, outputFileName);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // Produces headerless mono, 48000 Hz, signed 16-bit little-endian audio with video
        // dropped. Spaces in the input path become %20 so the path stays one token in this
        // space-separated command.
        String cmd =
                "-i " + inputFilePath.replaceAll(" ", "%20") + " " +
                        "-ac 1 " +
                        "-ar 48000 " +
                        "-f s16le " +
                        "-acodec pcm_s16le " +
                        "-vn " +
                        targetFile.getPath();

        runFfmpeg(cmd);

        // Returned at once, before FFmpeg has written the file.
        return outDirFile + "/" + outputFileName;
    }

    /**
     * Works like createPcmFromInputFile, but also records the final path for the success callback.
     * It returns that path immediately.
     */
    public String replaceDenoisedTrackInOriginalFile(String actionType, String originalVideoFilePath, String denoisedTrackFilePath, long originalLengthSeconds, String originalExtension) {
        _actionType = actionType;
        _videoLengthSecs = originalLengthSeconds;
        File outFileFolder = _mainActivity.getFilesDir();
        String appName = _mainActivity.getResources().getString(R.string.app_name).replaceAll(" ", "");
        File outDirFile = new File(outFileFolder.getAbsolutePath() + "/" + appName);
        outDirFile.mkdirs();
        // No leading dot, and the original extension is used; copyResultToGallery and
        // ResultsExplorer both pick the file type from this suffix.
        String outputFileName = appName + "_" + System.currentTimeMillis() + "." + originalExtension;
        File targetFile = new File(outDirFile, outputFileName);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // Raw PCM has no header, so the options placed before the first -i must match the
        // extraction step (mono, 48000, s16le). Audio comes from input 0 and video from input 1,
        // with the video stream copied. Free users get output cut to 30 seconds.
        String cmd =
                "-ac 1 " + // mono PCM data output by our processor
                        "-ar 48000 " +
                        "-f s16le " + // input pcm format
                        "-acodec pcm_s16le " + // input audio codec
                        "-i " + denoisedTrackFilePath + " " +
                        "-i " + originalVideoFilePath.replaceAll(" ", "%20") + " " +

                        "-c:v copy " +
                        "-map 0:a:0? " + // "? " is to ignore errors if no audio in the original file (audio stream not exist)
                        "-map 1:v:0? " +

                        "-c:v copy " +
                        (!_boughtPro ? "-t 30 " : "") + // limiting to 30 secs versions for free version
                        targetFile.getPath();

        // onFfmpegSuccess copies this path to the gallery and passes it to the preview, so it is
        // set before the run starts.
        _finalResultFilePath = outDirFile + "/" + outputFileName;
        runFfmpeg(cmd);
        // Resets the dialog text after starting the run; progress callbacks overwrite it as log
        // lines arrive.
        _progressDialog.setMessage("Denoising...");
        return _finalResultFilePath;

    }

    /**
     * Returns at once, and the callbacks run on FFmpegKit threads, not the UI thread. Success runs
     * onFfmpegFinish and then onFfmpegSuccess, which starts the next run and so overwrites
     * _actionType. Cancel runs only onFfmpegFinish. Failure runs
     * onFfmpegFinish and then the alert. The pipeline moves on only after a success.
     */
    private void runFfmpeg(String cmd) {
        Log.d(TAG, cmd);
        // The same three callbacks are used for both steps; they tell the steps apart only through
        // _actionType.
        FFmpegKit.executeAsync(cmd,
                // SUCCESS & FAILURE
                new FFmpegSessionCompleteCallback() {
                    @Override
                    public void apply(FFmpegSession session) {

                        Log.d(TAG, String.format("FFmpeg process exited with state %s and rc %s.%s", session.getState(), session.getReturnCode(), session.getFailStackTrace()));
                        ReturnCode rc = session.getReturnCode();
                        if (ReturnCode.isSuccess(rc)) {
                            Log.i("ffmpeg log", "Async command execution completed successfully.");
                            onFfmpegFinish();
                            onFfmpegSuccess();
                        } else if (ReturnCode.isCancel(rc)) {
                            Log.i("ffmpeg log", "Async command execution cancelled by user.");
                            onFfmpegFinish();
                        } else {
                            // A null return code is logged as "null" rather than a number.
                            Log.i("ffmpeg log", String.format("Async command execution failed with rc=%d.", rc == null ? null : rc.getValue()));
                            onFfmpegFinish();
                            // Failure stops the pipeline, since doneFfmpegTask is reached only
                            // through onFfmpegSuccess.
                            _mainActivity.showAlert("Error", "Error processing video, please try with another video file");
                        }
                    }
                },
                // LOG
                new LogCallback() {
                    @Override
                    public void apply(com.arthenica.ffmpegkit.Log log) {
                        // Every FFmpeg log line goes to the progress parser, not just progress
                        // lines.
                        onFfmpegProgress(log.getMessage());
                    }
                },
                new StatisticsCallback() {
                    // Statistics are ignored; progress comes only from the log text.
                    @Override
                    public void apply(Statistics statistics) {
                    }
                }
        );
    }

    /**
     * Any parse failure (no match, an unexpected time format, or a zero length) is swallowed, and
     * the progress stays 0.
     */
    private void onFfmpegProgress(String logLine) {
        long progressPercentage = 0;
        try {
            progressPercentage = getProgress(logLine);
        } catch (Exception ex) {

        }
        String percentageText="";

        // A value of 0 shows plain "Denoising..." with no percentage.
        if (progressPercentage> 0)
            percentageText = progressPercentage + "%";
        Log.d("progress", "Denoising..." + percentageText);

        _progressDialog.setMessage("Denoising..." + percentageText);
    }

    private void onFfmpegFinish() {
        try {
            // Only the merge step triggers the activity's after-finish work; any exception there
            // is only logged.
            if (_actionType == DenoisePerformer.ACTION_TYPE_MERGE_DENOISED_TRACK_WITH_ORIGINAL) {
                _mainActivity.methodsToDoAfterFfmpegFinished();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Can't dismiss dialog in ffmpeg Finish method, probably closed app already", ex);
        }
    }

    /**
     * After the merge step, the result is copied to the gallery, stored on the activity and
     * previewed on the UI thread. doneFfmpegTask is called for both steps, and for the extract
     * step it runs denoising and the merge on this callback thread.
     */
    private void onFfmpegSuccess() {
        if (_actionType == DenoisePerformer.ACTION_TYPE_MERGE_DENOISED_TRACK_WITH_ORIGINAL) {
            copyResultToGallery(_finalResultFilePath);
            _mainActivity.showToastMessage("Cleaned! Result file is located in VideoNoiseCleaner folder in the gallery", Toast.LENGTH_LONG);
            _mainActivity.setCleanedFile(Uri.fromFile(new File(_finalResultFilePath)), _finalResultFilePath);
            _mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    _mainActivity.preparePreviewWithFullVersionChecking(_finalResultFilePath);
                }
            });
        }

        _denoisePerformer.doneFfmpegTask(_actionType);
    }

    /**
     * The MIME type and folder come from the file suffix: mp4 is video, wav is audio, and anything
     * else is treated as PNG.
     */
    private void copyResultToGallery(String resultFilePath) {
        ContentValues values = new ContentValues();
        // The display name is the text after the last "/".
        String justNameResultFile = resultFilePath.substring(resultFilePath.lastIndexOf("/") + 1);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, justNameResultFile);
        if (justNameResultFile.endsWith("mp4")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        } else if (justNameResultFile.endsWith("wav")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
        } else {
            //assem la png
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        }

        // On Android Q and later, the entry is placed under Movies, Music or Pictures plus the app
        // name, and IS_PENDING hides it until the copy ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (justNameResultFile.endsWith("mp4")) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + getAppName(_mainActivity));
            } else if (justNameResultFile.endsWith("wav")) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + getAppName(_mainActivity));
            } else {
                //assem la png
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getAppName(_mainActivity));
            }
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        ContentResolver resolver = _mainActivity.getContentResolver();
        Uri galleryUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (justNameResultFile.endsWith("mp4")) {
                galleryUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else if (justNameResultFile.endsWith("wav")) {
                galleryUri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else {
                galleryUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            }
        } else {
            // Before Q, the target is a plain file path under the public Movies folder for every
            // type, wrapped in a Uri.
            String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            galleryUri = Uri.parse(externalStoragePath + File.separator + Environment.DIRECTORY_MOVIES + "/" + getAppName(_mainActivity) + "/" + justNameResultFile);
        }

        // A failed copy shows an alert but still falls through to the publish or scan step below.
        try {
            copyFile(resultFilePath, galleryUri, resolver);
        } catch (IOException e) {
            _mainActivity.showAlert("Error", "Error copying result file to gallery, please try again later");
        }

        // Clearing IS_PENDING makes the Q+ entry visible; before Q, a media scan registers the new
        // file instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(galleryUri, values, null, null);
        } else {
            MediaScannerConnection.scanFile(_mainActivity.getApplicationContext(),
                    new String[]{galleryUri.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
    }

    /**
     * Before Q, the Uri path is used as a file path and its parent folders are created; on Q and
     * later, the ContentResolver supplies the stream. Both streams are closed by
     * try-with-resources.
     */
    public static void copyFile(String sourceFilePath, Uri destUri, ContentResolver contentResolver) throws IOException {
        // Create stream on the source
        try (InputStream inputStream =
                     new FileInputStream(new File(sourceFilePath))) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String destDirPath = destUri.getPath().substring(0, destUri.getPath().lastIndexOf("/"));
                new File(destDirPath).mkdirs();
            }
            OutputStream outputStream;

            // Create stream on the destination
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                outputStream = contentResolver.openOutputStream(destUri);
            } else {
                outputStream = new FileOutputStream(new File(destUri.getPath()));
            }

            try (OutputStream destStream = outputStream) {
                // Copy bytes from source to destination
                byte[] buf = new byte[1024];
                int bytesRead;
                // Copies in 1024-byte chunks until read returns -1 at end of file.
                while ((bytesRead = inputStream.read(buf)) > 0) {
                    destStream.write(buf, 0, bytesRead);
                }
            }
        }

    }

    private long getProgress(String s) {
        // Only lines containing "speed" are treated as progress lines; all others give 0.
        if (s.contains("speed")) {

            Matcher matcher = pattern.matcher(s);
            // If "time=" is absent, find returns false and group throws, which onFfmpegProgress
            // catches.
            matcher.find();
            String tempTime = matcher.group(1);
            Log.d("FFmpegManipulator", "getProgress: tempTime " + tempTime);
            // For example, "00:01:05" splits into 0 h, 1 min and 5 s, giving 65 seconds; with
            // _videoLengthSecs = 130, the result is 65*100/130 = 50.
            String[] arrSplit = tempTime.split(":");
            //getting current position in seconds
            long seconds = TimeUnit.HOURS.toSeconds(Long.parseLong(arrSplit[0])) + TimeUnit.MINUTES.toSeconds(Long.parseLong(arrSplit[1])) + Long.parseLong(arrSplit[2]);
            //getting progress
            long percentage = ((seconds * 100) / (_videoLengthSecs));
            Log.d("FFmpegManipulator", "currentTime -> " + seconds + "s" + " % -> " + percentage);
            return percentage;
        }
        return 0;
    }

    /**
     * The same spaceless app name is used for the output folder, file names and gallery folders.
     */
    public static String getAppName(Context context) {
         return context.getResources().getString(R.string.app_name).replaceAll(" ", "");
    }

    /**
     * The folder both FFmpeg steps write into, which ResultsExplorer lists.
     */
    public static File getResultsFolder(Context context) {
        File outFileFolder = context.getFilesDir();
        return new File(outFileFolder.getAbsolutePath() + "/" + getAppName(context));
    }
}
