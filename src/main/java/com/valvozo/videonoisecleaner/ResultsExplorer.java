/*
 * Shows a dialog that lists the app's result files, each row holding a thumbnail, a button that
 * opens the file and a Share button. show() displays a progress dialog and builds the list on a
 * new thread, because creating thumbnails reads each file; only creating and showing the
 * AlertDialog is posted to the UI thread. Files come from
 * FFmpegManipulatorPerformer.getResultsFolder, the folder the merge step writes to, and are
 * filtered by suffix. The Context must be an Activity, since it is cast for the UI thread and for
 * starting activities.
 */
package com.valvozo.videonoisecleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.valvozo.videonoisecleaner.DenoisePerformer.FFmpegManipulatorPerformer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ResultsExplorer {

    private Context _context = null;

    public ResultsExplorer(Context context) {
        _context = context;
    }

    /**
     * A case-sensitive suffix test on the path with no dot, so "a.PNG" does not match.
     */
    private Boolean isImage(Uri uri)
    {
        String lastPath = uri.getPath();
        if (lastPath.endsWith("png") || lastPath.endsWith("jpg")) {
            return true;
        }

        return false;
    }

    /**
     * WAV files count here too, so they get video thumbnails and the video MIME type when shared.
     */
    private Boolean isVideoOrAudio(Uri uri) {
        String lastPath = uri.getPath();
        if (lastPath.endsWith("mp4") || lastPath.endsWith("wav")) {
            return true;
        }

        return false;
    }

    /**
     * The progress dialog is dismissed once showInternal returns, which happens after the
     * AlertDialog is posted, not after it appears.
     */
    public void show() {
        AdProgressDialog dialog = new AdProgressDialog(_context, (Activity) _context);
        dialog.show();

        new Thread(new Runnable() {
            public void run() {
                showInternal();
                dialog.tryDismiss();
            }
        }).start();
    }

    private void showInternal() {
        // Nothing is built for an Activity that is finishing; the caller still dismisses the
        // progress dialog.
        if (((Activity) _context).isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);


        LinearLayout mainLayout = new LinearLayout(_context);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setGravity(Gravity.CLIP_VERTICAL);
        mainLayout.setPadding(2, 2, 2, 2);

        LinearLayout itemsLayout = new LinearLayout(_context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ScrollView scrollView = new ScrollView(_context);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        scrollView.addView(itemsLayout);

        mainLayout.addView(scrollView);

        File resultsFolder =  FFmpegManipulatorPerformer.getResultsFolder(_context);
        resultsFolder.mkdirs();
        // The list is shown in reverse of the order listFiles returns.
        List<File> resultFiles = Arrays.asList(resultsFolder.listFiles());
        Collections.reverse(resultFiles);
        for (final File file : resultFiles) {
            // Temporary .pcm files and any other suffixes are skipped.
            if (isImage(Uri.fromFile(file)) || isVideoOrAudio(Uri.fromFile(file))) {
                addItem(itemsLayout, file);
            }
        }

        builder.setView(mainLayout);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        ((Activity) _context).runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * The read grant lets the viewing app open the exposed Uri.
     */
    private void openResult(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        _context.startActivity(intent);
    }

    /**
     * Adds one row (thumbnail, Show and Share buttons) and then a 2-pixel grey divider beneath it.
     */
    private void addItem(LinearLayout itemsLayout, final File file) {


        LinearLayout rowLayout = new LinearLayout(_context);
        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(rowLayoutParams);


        int width = 300;
        int height = 300;

        ContentResolver contentResolver = _context.getContentResolver();
        Bitmap thumbnailImage = null;

        Uri fileUri = MainActivity.getExposedUriForFile(file, _context);
        // The type test uses the exposed Uri's path, so it depends on that path keeping the file's
        // suffix.
        if (isVideoOrAudio(fileUri)) {
            // Video and audio thumbnails use the size-based API on Q and later and MINI_KIND
            // before Q; errors are printed and leave the thumbnail null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Load thumbnail of a specific media item.
                try {
                    thumbnailImage = ThumbnailUtils.createVideoThumbnail(file, new Size(width, height), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    thumbnailImage = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // Load thumbnail of a specific media item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    thumbnailImage = contentResolver.loadThumbnail(MainActivity.getExposedUriForFile(file, _context), new Size(width, height), null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    thumbnailImage = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), width, height);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        // A missing thumbnail falls back to a platform icon, so the scaling below always gets a
        // bitmap.
        if (thumbnailImage == null) {
           thumbnailImage = BitmapFactory.decodeResource(_context.getResources(), android.R.drawable.ic_delete);
        }

        // Every thumbnail is forced to 300x300 without filtering, whatever its aspect ratio.
        thumbnailImage = Bitmap.createScaledBitmap(thumbnailImage, width, height, false);

        ImageView imageView = new ImageView(_context);
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        imageView.setImageBitmap(thumbnailImage);

        rowLayout.addView(imageView);

        LinearLayout buttonsLayout = new LinearLayout(_context);
        buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.RIGHT);

        Button btn = new Button(_context);
        btn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        btn.setText("▶ Show");
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openResult(MainActivity.getExposedUriForFile(file, _context));
            }
        });
        buttonsLayout.addView(btn);


        btn = new Button(_context);
        btn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        btn.setText("Share");
        btn.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_share, 0, 0, 0);


        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareResult(MainActivity.getExposedUriForFile(file, _context));
            }
        });

        buttonsLayout.addView(btn);

        rowLayout.addView(buttonsLayout);

        itemsLayout.addView(rowLayout);

        View v = new View(_context);
        v.setBackgroundColor(Color.GRAY);
        itemsLayout.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
    }


    /**
     * Sends the exposed Uri with a read grant through a chooser started with request code 555. The
     * type is video/mp4 for mp4 and wav, and image/png for everything else, including jpg.
     */
    private void shareResult(Uri shareUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        if (isVideoOrAudio(shareUri)) {
            shareIntent.setType("video/mp4");
        } else {
            shareIntent.setType("image/png");
        }
        ((Activity)_context).startActivityForResult(Intent.createChooser(shareIntent, "Share using ..."), 555);
    }
}
