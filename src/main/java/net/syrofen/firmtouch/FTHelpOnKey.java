/*
 * Builds an HTML help page for one key and shows it in a WebView. The page lists the primary and
 * secondary characters from the intent extras, then every stored gesture whose sequence starts
 * with the "eng_key" character. Each gesture shows its description, using the Russian text when
 * the locale is Russian and that text exists. Gestures come from the same "gestures-en" preference
 * JSON that the gesture editor reads.
 */
package net.syrofen.firmtouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FTHelpOnKey extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FTLog.d("FTHelpOnKey.onCreate()", "Start");
        ArrayList<FTGesture> gestures = loadGestures("en"); //TODO: read actual translation from prefs
        setContentView(R.layout.activity_fthelp_on_key);

        /* Get Intent and its extras that called this activity */
        Bundle extras = this.getIntent().getExtras();
        // Without extras nothing is loaded and the WebView stays empty.
        if (extras != null) {
            // getInt returns 0 for a missing extra, so an absent key shows as character 0.
            int primary_key = extras.getInt("primary_key");
            int secondary_key = extras.getInt("secondary_key");
            int eng_key = extras.getInt("eng_key");

            // Each int code is narrowed to a char for display and matching; for example, 97 gives
            // 'a'.
            char key = (char) primary_key;
            FTLog.d("FTB2","FTPHelpOnKey.onCreate() key = "+key);
            int gesturesCount = gestures.size();
            FTLog.d("FTB2", "gesturesCount = " + gesturesCount);
            StringBuilder htmlText = new StringBuilder("<hr><ul><li>" + getString(R.string.help_str_primary_key) + ": <b>'" + key + "'</b><li>" + getString(R.string.help_str_secondary_key) + ": <b>'" + (char) secondary_key + "'</b></ul><hr><ul>");
            for (FTGesture gesture : gestures) {
                // Gestures with no description are skipped. Any gesture that has one must have a
                // non-empty sequence, because charAt(0) is read. With eng_key 97, the sequence
                // "ab" matches but "ba" does not.
                if ((gesture.desc != null) && (gesture.sequence.charAt(0) == ((char) eng_key))) {
                    String desc = gesture.desc;
                    if (Locale.getDefault().getISO3Language().equals("rus") && gesture.desc_ru!=null) {
                        desc = gesture.desc_ru;
                    }
                    htmlText.append("<li>");
                    htmlText.append(getString(R.string.help_str_gesture));
                    htmlText.append(" <b>'");
                    htmlText.append(gesture.sequence);
                    htmlText.append("'</b>: ");
                    htmlText.append(desc);
                }
            }
            // The preamble string is added after the gesture items, inside the list, before it is
            // closed.
            htmlText.append(getString(R.string.help_str_preambule));
            htmlText.append("</ul>");
            WebView webView = findViewById(R.id.key_web_view);
            // Putting the charset in the MIME type makes non-ASCII text, such as the Russian
            // descriptions, decode as UTF-8.
            webView.loadData(htmlText.toString(), "text/html; charset=utf-8", "utf-8");
        }
    }
    /**
     * Same lookup as the gesture editor: the file and the key are both "gestures-" plus the
     * translation.
     */
    private ArrayList<FTGesture> loadGestures(String translation) {
        SharedPreferences nPrefs = getSharedPreferences("gestures-" + translation, Context.MODE_PRIVATE);
        String json = nPrefs.getString("gestures-" + translation, "[]");
        FTLog.d("FTB2","Json in prefs: '" + json + "'");
        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<List<FTGesture>>(){}.getType());
    }
}
