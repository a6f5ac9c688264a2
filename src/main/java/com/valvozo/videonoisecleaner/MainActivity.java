/*
 * Runs the app's single screen. A picked file's URI goes to the preview player, and Clean starts a
 * DenoisePerformer on a new thread with that URI, the seek bar's amount, the pro status, the media
 * length and a new progress dialog. The two buttons and _progressDialog are shared state: clean
 * disables Select and Clean and stores the dialog, and methodsToDoAfterFfmpegFinished dismisses
 * it, clears the field and enables both buttons again. The worker can call the public methods that
 * post to the UI thread. Player events arrive through the EasyVideoCallback methods: Submit
 * follows Clean's enabled state, Retry reopens the picker and a playback error becomes an alert.
 */
package com.valvozo.videonoisecleaner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.core.app.ComponentActivity;
import androidx.core.content.FileProvider;

import com.valvozo.videonoisecleaner.DenoisePerformer.DenoisePerformer;
import com.valvozo.videonoisecleaner.Player.EasyVideoCallback;
import com.valvozo.videonoisecleaner.Player.EasyVideoPlayer;

import java.io.File;
import java.io.IOException;

/**
 * The app's screen: pick a video or audio file, preview it, clean its sound track, list the
 * results and open the purchases dialog. Clean stays disabled until billing has answered.
 */
public class MainActivity extends ComponentActivity implements EasyVideoCallback {

    /**
     * onActivityResult matches this code, so it takes answers only from the picker that selectFile
     * starts.
     */
    private static final int REQUEST_PICK_FILE = 1;

    private EasyVideoPlayer _player;
    private Button _selectButton;
    private Button _cleanButton;
    private SeekBar _denoiseAmountSeekBar;
    private Uri _pickedFileUri;
    private Uri _cleanedFileUri;
    private String _cleanedFilePath;
    /** The dialog of the clean that is running, null when none is. */
    private AdProgressDialog _progressDialog;
    /**
     * Holds only the latest purchases dialog, so startPurchasedItem can refresh it while it is
     * still showing.
     */
    private IapDialog _iapDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _player = findViewById(R.id.player);
        // The callback has to be set before any setSource call, because EasyVideoPlayer.setSource
        // calls _callback.onPreparing without a null check.
        _player.setCallback(this);
        _selectButton = findViewById(R.id.btn_select);
        _cleanButton = findViewById(R.id.btn_clean);
        _denoiseAmountSeekBar = findViewById(R.id.seek_denoise_amount);

        _selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectFile();
            }
        });
        _cleanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clean();
            }
        });
        findViewById(R.id.btn_results).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ResultsExplorer(MainActivity.this).show();
            }
        });
        findViewById(R.id.btn_go_pro).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showIapDialog();
            }
        });

        // clean and show30secsLimitMessage later read the pro status through
        // IapManager.getInstance().
        IapManager.init(this);
    }

    private void selectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "audio/*"});
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or an empty answer leaves the previous pick and the player's source
        // as they were.
        if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            _pickedFileUri = data.getData();
            _player.setSource(_pickedFileUri);
        }
    }

    private void clean() {
        if (_pickedFileUri == null) {
            showToastMessage("Please select a video or audio file first", Toast.LENGTH_SHORT);
            return;
        }
        // Both inputs are read on the UI thread before the worker starts, so a later pick or seek
        // bar move doesn't change the clean that is running.
        final Uri uri = _pickedFileUri;
        final int denoiseAmount = _denoiseAmountSeekBar.getProgress();
        // Both buttons stay disabled until methodsToDoAfterFfmpegFinished runs, so no second clean
        // or new pick can start in the meantime.
        _selectButton.setEnabled(false);
        _cleanButton.setEnabled(false);
        final AdProgressDialog dialog = new AdProgressDialog(this, this);
        _progressDialog = dialog;
        dialog.show();

        new Thread(new Runnable() {
            public void run() {
                // The arguments are evaluated inside run, so getLengthSeconds and isProWithNetwork
                // also run on the worker thread.
                new DenoisePerformer(MainActivity.this, uri, IapManager.getInstance().isProWithNetwork(), dialog,
                        getLengthSeconds(uri), denoiseAmount).denoise();
            }
        }).start();
    }

    /**
     * The length of the media in whole seconds, 0 when it is unknown.
     */
    private int getLengthSeconds(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is in milliseconds, and integer division drops the remainder,
            // so "40999" gives 40. A missing key gives 0.
            return duration == null ? 0 : (int) (Long.parseLong(duration) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // This runs in the finally block, so the retriever is released after each of the
                // three outcomes.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void showIapDialog() {
        _iapDialog = new IapDialog(this, android.R.style.Theme_Material_Light_Dialog);
        _iapDialog.show();
    }

    /**
     * May be called from any thread. An alert ends the clean that is running, if any.
     */
    public void showAlert(final String title, final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The call already runs on the UI thread here, so runOnUiThread executes the reset
                // at once, before the alert is built.
                methodsToDoAfterFfmpegFinished();
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public void showToastMessage(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, message, duration).show();
            }
        });
    }

    public void show30secsLimitMessage() {
        // Pro users get no message. This method doesn't post to the UI thread the way showAlert
        // does, so callers must already be on it.
        if (IapManager.getInstance().isProWithNetwork()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Free version")
                .setMessage("The free version cleans only the first 30 seconds of a file. Go PRO to clean whole files.")
                .setPositiveButton("Go PRO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showIapDialog();
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }

    public void methodsToDoAfterFfmpegFinished() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Because of this check, a second call does nothing. For example, a player error
                // alert when no clean is running leaves the buttons as they are.
                if (_progressDialog == null) {
                    return;
                }
                _progressDialog.tryDismiss();
                _progressDialog = null;
                _selectButton.setEnabled(true);
                _cleanButton.setEnabled(true);
            }
        });
    }

    public void setCleanedFile(Uri uri, String path) {
        _cleanedFileUri = uri;
        _cleanedFilePath = path;
    }

    public void preparePreviewWithFullVersionChecking(String path) {
        _player.setSource(Uri.fromFile(new File(path)));
    }

    public static Uri getExposedUriForFile(File file, Context context) {
        // FileProvider looks up a provider declared under this authority and throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    public void methodsDoToWhenInAppPurchaseManagerIsLoaded() {
        // This isn't posted to the UI thread, so it must be called on it.
        _cleanButton.setEnabled(true);
    }

    public void startPurchasedItem(String purchasedItem) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, "Thank you for going PRO!", Toast.LENGTH_LONG).show();
                // The thank-you toast always shows, but the purchases dialog is refreshed only if
                // it was opened and is still showing.
                if (_iapDialog != null && _iapDialog.isShowing()) {
                    _iapDialog.updatePurchaseStateView();
                }
            }
        });
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {
        // Submit follows Clean's enabled state. While a clean runs, or before Clean has been
        // enabled, Submit does nothing.
        if (_cleanButton.isEnabled()) {
            clean();
        }
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
        selectFile();
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        // Going through showAlert also ends a clean that is running, dismissing its dialog and
        // enabling the buttons again.
        showAlert("Error", e.getMessage());
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
    }
}
