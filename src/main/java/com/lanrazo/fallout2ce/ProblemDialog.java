/*
 * Builds a dialog shown when the game hangs, taking every visible string from a JSON text pack and
 * returning null if the pack fails to parse. A report is shown in a scrollable, selectable
 * monospace view. Below it is a row of channel buttons that open prefilled links, plus a copy
 * button. Each link trims the report with fittedText so the whole URL stays within URL_LIMIT, and
 * encode percent-encodes every piece. The caller's wait runnable runs on the negative button and
 * also when the dialog is cancelled; close runs on the positive button. The dialog is created but
 * not shown.
 */
package com.lanrazo.fallout2ce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.json.JSONException;
import org.json.JSONObject;

final class ProblemDialog {
    private static final String TAG = "Fallout2";

    // Upper bound for the length of a prefilled link.
    static final int URL_LIMIT = 8000;

    private ProblemDialog() {
    }

    /**
     * The loading flag only chooses the word "loading" or "playing" that replaces the {state}
     * placeholder in the report.
     */
    static AlertDialog hang(Activity activity, String pack, boolean loading,
                            Runnable wait, Runnable close) {
        JSONObject texts;
        try {
            texts = new JSONObject(pack);
        } catch (JSONException e) {
            Log.w(TAG, "No problem texts", e);
            return null;
        }

        String title = texts.optString("hangTitle");
        String report = texts.optString("hangReport")
                .replace("{state}", loading ? "loading" : "playing");

        float density = activity.getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * density);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, Math.round(8 * density), pad, 0);

        TextView notice = new TextView(activity);
        notice.setText(texts.optString("hang"));
        notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        body.addView(notice);

        TextView reportView = new TextView(activity);
        reportView.setText(report);
        reportView.setTypeface(Typeface.MONOSPACE);
        reportView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        reportView.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(reportView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().heightPixels / 4);
        lp.topMargin = Math.round(8 * density);
        body.addView(scroll, lp);

        // Delivery channels, each with its notice below the button.
        LinearLayout channels = new LinearLayout(activity);
        channels.setOrientation(LinearLayout.HORIZONTAL);
        String form = texts.optString("form");
        // The form channel is added only when the pack has a non-empty "form" link, whereas GitHub
        // and Telegram are always added.
        if (!form.isEmpty()) {
            // The report is appended directly after the form link, so its budget is the limit
            // minus the link's length.
            addChannel(channels, texts.optString("formLabel"),
                    texts.optString("noAccount"), () -> open(activity, form
                            + encode(fittedText(report,
                            URL_LIMIT - form.length()))));
        }

        // The report goes into the issue body inside a code fence.
        final String fence = encode("```\n");
        final String issue = texts.optString("github") + "?title=" + encode(title)
                + "&body=" + fence;
        // The issue prefix already holds the opening fence, so subtracting one more fence length
        // reserves room for the closing fence.
        final String githubUrl = issue + encode(fittedText(report,
                URL_LIMIT - issue.length() - fence.length())) + fence;
        addChannel(channels, "GitHub", texts.optString("account"), () ->
                open(activity, githubUrl));

        Button copy = new Button(activity);
        // Clicking either the copy button or Telegram puts the report on the clipboard and
        // relabels the copy button.
        Runnable copyAll = () -> {
            ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText(title, report));
            copy.setText(texts.optString("copied"));
        };
        // Telegram gets the report both on the clipboard and in the link.
        String bot = texts.optString("telegram");
        addChannel(channels, "Telegram", texts.optString("account"), () -> {
            copyAll.run();
            open(activity, bot + encode(fittedText(report,
                    URL_LIMIT - bot.length())));
        });

        body.addView(channels);
        copy.setText(texts.optString("copy"));
        copy.setOnClickListener(v -> copyAll.run());
        body.addView(copy);

        return new AlertDialog.Builder(activity,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(title)
                .setView(body)
                .setNegativeButton(texts.optString("wait"), (dialog, which) -> wait.run())
                .setPositiveButton(texts.optString("close"), (dialog, which) -> close.run())
                .setOnCancelListener(dialog -> wait.run())
                .create();
    }

    // A channel is a button with a small notice under it, sharing the row
    // equally with the other channels.
    private static void addChannel(LinearLayout row, String label, String notice,
                                   Runnable onClick) {
        Context c = row.getContext();
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(LinearLayout.VERTICAL);
        Button button = new Button(c);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> onClick.run());
        column.addView(button);
        TextView tip = new TextView(c);
        tip.setText(notice);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        tip.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(tip);
        // A zero width with a weight of 1 gives each channel column an equal share of the row.
        row.addView(column, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    private static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, the click only logs a warning and the dialog stays as
            // it is.
            Log.w(TAG, "No browser", e);
        }
    }

    // Drops whole lines until the encoded text fits the budget: first the
    // earliest "- " line, otherwise the second-to-last line. Dropping whole
    // lines rather than slicing keeps the percent-encoding decodable: an
    // escape is never split.
    static String fittedText(String text, int budget) {
        // The -1 limit keeps trailing empty strings, so a trailing newline in the report survives
        // the round trip.
        List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        // The encoded length is measured again after every removal. For the lines "a", "- b", "c",
        // the first pass drops "- b"; a second pass would drop "a", since index max(2-2, 0) is 0.
        // With one line left that line itself goes, so an oversized report can shrink to an empty
        // string.
        while (!lines.isEmpty() && encode(String.join("\n", lines)).length() > budget) {
            int cut = IntStream.range(0, lines.size())
                    .filter(i -> lines.get(i).startsWith("- "))
                    .findFirst().orElse(Math.max(lines.size() - 2, 0));
            lines.remove(cut); // keep the last line
        }
        return String.join("\n", lines);
    }

    // URLEncoder encodes the space as '+'; the links here use '%20'.
    static String encode(String text) {
        try {
            // UTF-8 is always supported by Java, so the checked exception is turned into an
            // AssertionError.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
