/*
 * Collects static helpers the screens share: toasts posted to the UI thread, network checks,
 * spinners filled with SpinnerItem entries, dialogs built on one layout, time and hash formatting,
 * and the download and cleanup of video files in the app's files folder. The dialog helpers start
 * from buildDialog and reveal only the views they fill. The spinner helpers depend on every item
 * being a SpinnerItem, so that setSpinnerSelected can match ids.
 */
package ca.fenrovex.coach.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.fenrovex.coach.MainActivity;
import ca.fenrovex.coach.R;
import ca.fenrovex.coach.model.SpinnerItem;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Request;
import okhttp3.Response;

public class Utilities {

    private static final String TAG = "Utilities";

    public static void showToast(final String text, final Activity activity) {
        // A null activity, as from a fragment that has left it, makes this a no-op; otherwise the
        // toast is posted so callers on any thread can use it.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Activity activity) {
        return isNetworkAvailable(activity);
    }

    public static boolean isNetworkConnectionWifi(Activity activity) {
        NetworkInfo info = getNetworkInfo(activity);
        // Wi-Fi only when the active network is connected and of Wi-Fi type; mobile data or no
        // network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Array items are "id|label"; an item without '|' is its own id and label.
     */
    public static void loadSpinner(Context context, Resources resources, Spinner spinner, int arrayId) {
        ArrayList<SpinnerItem> items = new ArrayList<>();
        for (String item : resources.getStringArray(arrayId)) {
            int bar = item.indexOf('|');
            // Splits at the first bar only: "5|North" gives id "5" and label "North", "a|b|c"
            // gives id "a" and label "b|c", and "North" is both.
            items.add(bar < 0 ? new SpinnerItem(item, item) : new SpinnerItem(item.substring(0, bar), item.substring(bar + 1)));
        }
        setAdapter(context, spinner, items);
    }

    public static void loadSpinner(Context context, Spinner spinner, String[] values) {
        ArrayList<SpinnerItem> items = new ArrayList<>();
        for (String value : values) {
            items.add(new SpinnerItem(value, value));
        }
        setAdapter(context, spinner, items);
    }

    private static void setAdapter(Context context, Spinner spinner, ArrayList<SpinnerItem> items) {
        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * Selects the item with that id; an unknown id leaves the selection as it is.
     */
    public static void setSpinnerSelected(Spinner spinner, String id) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every adapter item must be a SpinnerItem, as the loadSpinner methods produce; a null
            // id matches nothing.
            if (((SpinnerItem) spinner.getItemAtPosition(i)).id.equals(id)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    /**
     * Builds a dialog on the shared layout, showing the title and message when given. Every button
     * starts hidden; each show method reveals its own.
     */
    private static Dialog buildDialog(Activity activity, String title, String message) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom);
        // Not cancelable, so Back or a tap outside does not close it; showImageDialog turns this
        // back on.
        dialog.setCancelable(false);
        setText(dialog, R.id.dialogTitle, title);
        setText(dialog, R.id.dialogMessage, message);
        return dialog;
    }

    private static void setText(Dialog dialog, int id, String text) {
        // A null text leaves the view as the layout set it, which is how a helper keeps a title,
        // message or button out of the dialog.
        if (text != null) {
            TextView view = (TextView) dialog.findViewById(id);
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static Dialog showCustomDialog(Activity activity, String message, String leftText, String rightText) {
        // With no title, only the message and the buttons given text appear.
        return showCustomLongDialog(activity, null, message, leftText, rightText);
    }

    public static Dialog showCustomLongDialog(Activity activity, String title, String message, String leftText, String rightText) {
        Dialog dialog = buildDialog(activity, title, message);
        setText(dialog, R.id.buttonLeft, leftText);
        setText(dialog, R.id.buttonRight, rightText);
        dialog.show();
        return dialog;
    }

    /**
     * The simulator's introduction, with its "never show" box.
     */
    public static Dialog showCustomLongDialog(Activity activity) {
        Resources res = activity.getResources();
        // The null left text keeps the left button hidden, leaving only the right one.
        Dialog dialog = showCustomLongDialog(activity, res.getString(R.string.sim_welcome_title), res.getString(R.string.sim_welcome_message), null, res.getString(R.string.sim_welcome_button));
        dialog.findViewById(R.id.checkNeverShow).setVisibility(View.VISIBLE);
        return dialog;
    }

    public static Dialog showChallengeDialog(Activity activity, String title, String message, String buttonText, String imageUrl) {
        Dialog dialog = buildDialog(activity, title, message);
        setText(dialog, R.id.button, buttonText);
        dialog.findViewById(R.id.checkNeverShow).setVisibility(View.VISIBLE);
        if (imageUrl != null) {
            ImageView image = (ImageView) dialog.findViewById(R.id.dialogImage);
            image.setVisibility(View.VISIBLE);
            // Glide loads the picture asynchronously, so it can appear after the dialog is already
            // showing.
            Glide.with(activity).load(imageUrl).into(image);
        }
        dialog.show();
        return dialog;
    }

    public static Dialog showChallengeDoneDialog(MainActivity activity, String minutes, String seconds, int correct) {
        Resources res = activity.getResources();
        // String.format uses the default locale here, so the count is written the way the device's
        // language writes numbers.
        Dialog dialog = buildDialog(activity, res.getString(R.string.challenge_done_title), String.format(res.getString(R.string.challenge_done_message), minutes, seconds, correct));
        setText(dialog, R.id.tryAgainButton, res.getString(R.string.challenge_try_again));
        setText(dialog, R.id.resultsButton, res.getString(R.string.challenge_results));
        dialog.show();
        return dialog;
    }

    public static Dialog showImageDialog(Activity activity, String title, String message, String buttonText, int image1, int image2) {
        final Dialog dialog = buildDialog(activity, title, message);
        int[] ids = {R.id.dialogImage, R.id.dialogImage2};
        int[] images = {image1, image2};
        // The two ids and two images are paired by index, so both pictures are always set and
        // shown.
        for (int i = 0; i < ids.length; i++) {
            ImageView image = (ImageView) dialog.findViewById(ids[i]);
            image.setImageResource(images[i]);
            image.setVisibility(View.VISIBLE);
        }
        setText(dialog, R.id.button, buttonText);
        dialog.findViewById(R.id.button).setOnClickListener(new OneClickListener() {
            @Override
            public void onOneClick(View v) {
                dialog.dismiss();
            }
        });
        // Unlike the other dialogs, this one can also be closed with Back or a tap outside, not
        // only with its button.
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    public static int getScreenWidth(Activity activity, float factor) {
        // factor scales the screen width in pixels and the result is truncated: 1080 pixels at 0.5
        // gives 540.
        return (int) (activity.getResources().getDisplayMetrics().widthPixels * factor);
    }

    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        // Only whole seconds are kept before the split into minutes and seconds: 125000 ms gives
        // "02:05", and minutes past 99 widen the field, as 6000000 ms gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String toISODate(Date date) {
        // A new formatter on each call means no SimpleDateFormat instance is shared between
        // threads; the fixed UTC zone makes the trailing Z accurate.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    public static String SHA256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // Formatter treats a negative byte as unsigned, so -1 prints as "ff" and the
                // result is always 64 lowercase hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing algorithm or a missing charset both come out as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocking download of url into the app's files folder. The total size is reported once, at
     * 0%, to the row that waits for it; later progress is read from the file's length.
     */
    public static void saveFileToSDCard(int attempt, Activity activity, String url, String fileName, VideoRecyclerViewAdapter.ViewHolder progress) throws IOException {
        // execute blocks the calling thread, so this must run off the main thread; a status
        // outside 2xx becomes an IOException.
        Response response = Network.client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Download failed " + response);
            }
            if (progress != null) {
                // contentLength is -1 when the server sends no length, and that value is passed on
                // to the row as it is.
                progress.onDownloadProgress(fileName, 0.0f, 0, (int) response.body().contentLength());
            }
            InputStream in = response.body().byteStream();
            // An existing file of the same name is overwritten from the start.
            OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), fileName));
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
            Log.w(TAG, "saved " + fileName);
        } finally {
            // Closing the response also releases its body stream, whether the copy finished or
            // threw.
            response.close();
        }
    }

    public static boolean deleteFile(Activity activity, String fileName) {
        // False when the file did not exist or could not be removed.
        return new File(activity.getFilesDir(), fileName).delete();
    }

    public static void removeDownloadedVideos(Activity activity) {
        File[] files = activity.getFilesDir().listFiles();
        // listFiles gives null when the folder cannot be read, and then nothing is removed.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Only names of the form vid_*.mp4 are removed; any other file in the folder is kept.
            if (name.startsWith("vid_") && name.endsWith(".mp4")) {
                file.delete();
            }
        }
    }
}
