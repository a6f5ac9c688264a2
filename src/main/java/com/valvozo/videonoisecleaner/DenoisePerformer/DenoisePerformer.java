/*
 * Runs the denoising pipeline for one chosen video. It copies the input, has
 * FFmpegManipulatorPerformer extract a mono PCM track, denoises that track in native code, and
 * then has FFmpeg merge the denoised track with the original video. denoise() starts the chain.
 * FFmpegManipulatorPerformer calls doneFfmpegTask with an action string after each successful
 * FFmpeg run, and that string selects the next step. The copied input and PCM paths live in fields
 * between these calls, so doneFfmpegTask depends on denoise having run first. The Context must be
 * a MainActivity, because alerts and UI work cast it.
 */
package com.valvozo.videonoisecleaner.DenoisePerformer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.valvozo.videonoisecleaner.AdProgressDialog;
import com.valvozo.videonoisecleaner.MainActivity;

import java.io.File;

public class DenoisePerformer {



    /**
     * FFmpegManipulatorPerformer compares _actionType against these constants with ==, so callers
     * must pass the constants themselves; an equal string built elsewhere would not match.
     */
    public static final String ACTION_TYPE_GET_PCM_FILE = "getPcmFile";
    public static final String ACTION_TYPE_MERGE_DENOISED_TRACK_WITH_ORIGINAL = "mergeDenoisedTrackWithOriginal";
    static {
        // Static initializer, so the library that provides denoisePcmJNI is loaded before any
        // instance exists.
        System.loadLibrary("helloworld-c");
    }

    private final Context _context;
    private final Uri _fileUri;
    private final int _denoiseAmount;
    private final int _videoLengthSeconds;
    private final AdProgressDialog _progressDialog;
    private final FFmpegManipulatorPerformer _ffMpegManipulator;
    private String _inputFilePath;
    private String _pcmFilePath;
    private String _outputExtension;

    public DenoisePerformer(Context context, Uri uri, boolean boughtPro,
                            AdProgressDialog progressDialog, int videoLengthSeconds, int denoiseAmount)
    {
        _context = context;
        _fileUri = uri;
        _denoiseAmount = denoiseAmount;
        _videoLengthSeconds = videoLengthSeconds;
        _progressDialog = progressDialog;
        // The manipulator keeps a reference back to this object so its success callback can reach
        // doneFfmpegTask.
        _ffMpegManipulator = new FFmpegManipulatorPerformer(_context, this, boughtPro, progressDialog);
    }

    public void denoise() {
        _progressDialog.setMessage("Extracting input...");
        try {
            // The extension is kept for the merge step, which names the output file with it.
            _outputExtension = VideoFileCopier.getExtensionFromUriAndReturnMp4IfNotFound(_context, _fileUri);
            _inputFilePath = VideoFileCopier.saveFileCopyFromUri(_context, _fileUri);
            Log.d("debug", "Input file realPath: " + _inputFilePath);
            // A null copy path shows an alert and ends the pipeline here, because nothing else
            // starts FFmpeg.
            if (_inputFilePath != null) {
                // FFmpeg runs asynchronously, so this returns the PCM path before the file is
                // written; the pipeline continues in doneFfmpegTask.
                _pcmFilePath = _ffMpegManipulator.createPcmFromInputFile(ACTION_TYPE_GET_PCM_FILE, _inputFilePath, _videoLengthSeconds);
            } else {
                ((MainActivity)_context).showAlert("Bad input file", "Cannot access video. Please check app permissions in settings or try with another file");
            }
        } catch (BadFileException e) {
            _progressDialog.tryDismiss();
            // The exception message selects the alert: text containing "ENOSPC" gives the no-space
            // message, anything else the generic one. Both alerts are posted to the UI thread.
            if (e.getMessage().contains("ENOSPC")) {
                ((MainActivity) _context).runOnUiThread(new Runnable() {
                    public void run() {
                        ((MainActivity) _context).showAlert("No space", "No space left on device, please free some space on your device storage and then try again");
                    }
                });
            } else {
                ((MainActivity) _context).runOnUiThread(new Runnable() {
                    public void run() {
                        ((MainActivity) _context).showAlert("Error", "Cannot process video, please try again or use another video");
                    }
                });
            }
            return;
        }

    }

    /**
     * The merge step reads pcmFilePath + "_res.pcm", so the denoised audio is expected at that
     * path; the returned String is not used.
     */
    public native String denoisePcmJNI(String pcmFilePath, int denoiseAmount);

    private void _denoisePcmFile(String pcmFilePath) {
         // Runs synchronously on the caller's thread, which is the FFmpegKit completion callback
         // thread when called from doneFfmpegTask.
         denoisePcmJNI(pcmFilePath, _denoiseAmount);
    }

    /**
     * Dispatches on the step that just finished; an action string that matches neither case does
     * nothing.
     */
    public void doneFfmpegTask(String actionType) {
        switch (actionType) {
            case ACTION_TYPE_GET_PCM_FILE:
                Log.d("debug", "Done first ffmpeg, now denoising with CPP");
                // The path is derived by suffixing, for example "<dir>/.App_123.pcm" gives
                // "<dir>/.App_123.pcm_res.pcm"; the merge step therefore starts only after native
                // denoising returns.
                _denoisePcmFile(_pcmFilePath);
                _ffMpegManipulator.replaceDenoisedTrackInOriginalFile(
                        ACTION_TYPE_MERGE_DENOISED_TRACK_WITH_ORIGINAL,
                        _inputFilePath, _pcmFilePath + "_res.pcm", _videoLengthSeconds, _outputExtension);
                break;
            // Last step: temp files are removed, the dialog is closed and the limit message is
            // shown on the UI thread.
            case ACTION_TYPE_MERGE_DENOISED_TRACK_WITH_ORIGINAL:
                Log.d("debug", "Done everything, now deleting temp files");
                _deleteTempFiles();
                _progressDialog.tryDismiss();
                ((MainActivity)_context).runOnUiThread(new Runnable() {
                    public void run() {
                        ((MainActivity) _context).show30secsLimitMessage();
                    }
                });
        }
    }

    /**
     * Reads the paths set in denoise, so it is only meaningful after both FFmpeg steps; the
     * results of delete are ignored.
     */
    private void _deleteTempFiles() {
        // The copied input and the extracted and denoised PCM files are deleted.
        new File(_inputFilePath).getAbsoluteFile().delete();
        new File(_pcmFilePath).delete();
        new File(_pcmFilePath + "_res.pcm").delete();
    }
}
