package net.syrofen.firmtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 13, 15 and 19: the macro editor, help, settings and the gesture list. */
@RunWith(RobolectricTestRunner.class)
public class FTScreensTest {
    private final FTPhone phone = new FTPhone(InputType.TYPE_CLASS_TEXT);
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private FTPrefFragment settings() {
        FTPrefActivity activity = Robolectric.buildActivity(FTPrefActivity.class).setup().get();
        return (FTPrefFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void macroEditorSavesCancelsAndRefusesABadEscape() throws Exception {
        phone.swipe("m", "o"); // %M3
        phone.longPress("a");
        Intent edit = started();
        FTEditMacro editor = Robolectric.buildActivity(FTEditMacro.class, edit).setup().get();
        EditText text = editor.findViewById(R.id.editMacroText);
        text.setText("\\u12");
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.macro_parsing_error_message)));
        assertFalse(editor.isFinishing());
        text.setText("hi\\u0021");
        ((EditText) editor.findViewById(R.id.editMacroTitle)).setText("Hi");
        editor.findViewById(R.id.saveButton).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("Hi", FTPref.prefReadString(app, "macro-title-3-10001"));

        editor = Robolectric.buildActivity(FTEditMacro.class, edit).setup().get();
        text = editor.findViewById(R.id.editMacroText);
        assertEquals("hi\\u0021", text.getText().toString());
        text.setText("other");
        editor.findViewById(R.id.cancelButton).performClick();
        assertTrue(editor.isFinishing());
        phone.tap("a");
        assertEquals("hi!", phone.text());
    }

    @Test
    public void helpOnAKeyListsItsCharactersAndGestures() throws Exception {
        phone.longPress("a");
        FTHelpOnKey help = Robolectric.buildActivity(FTHelpOnKey.class, started()).setup().get();
        String html = shadowOf((WebView) help.findViewById(R.id.key_web_view)).getLastLoadData().data;
        assertTrue(html, html.contains("<b>'a'</b>") && html.contains("<b>'b'</b>") && html.contains("<b>'ai'</b>"));
        assertTrue(html, html.contains("Switch to the English layout") && !html.contains("'ce'"));
    }

    @Test
    public void theHelpOnAKeyAndTheGestureListOpenBeforeTheKeyboardStoredItsGestures() throws Exception {
        phone.longPress("a");
        Intent onKey = started();
        app.getSharedPreferences("gestures-en", Context.MODE_PRIVATE).edit().clear().commit();
        FTHelpOnKey help = Robolectric.buildActivity(FTHelpOnKey.class, onKey).setup().get();
        assertTrue(shadowOf((WebView) help.findViewById(R.id.key_web_view)).getLastLoadData().data.contains("<b>'a'</b>"));
        settings().findPreference("gestures").performClick();
        FTGestureEditorActivity list = Robolectric.buildActivity(FTGestureEditorActivity.class, started()).setup().get();
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.ftrecycler_view)).getAdapter().getItemCount());
    }

    private String helpPage(Intent intent) throws Exception {
        FTHelp help = Robolectric.buildActivity(FTHelp.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    @Test
    public void helpPagesFollowTheLocale() throws Exception {
        phone.swipe("i", "q"); // %HELP
        Intent intent = started();
        assertEquals("index.html", helpPage(intent));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("ru"));
        try {
            assertEquals("index.ru.html", helpPage(intent));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void settingsOpenFromTheInputMethodAndShowTheVersion() throws Exception {
        InputMethodInfo method = new InputMethodInfo(app, app.getPackageManager().queryIntentServices(
                new Intent("android.view.InputMethod"), PackageManager.GET_META_DATA).get(0));
        assertEquals(FTPrefActivity.class.getName(), method.getSettingsActivity());
        phone.swipe("y", "q"); // %PREF
        assertEquals(FTPrefActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("1.2-free (Build #246, branch 'master')", settings().findPreference("version").getSummary());
    }

    @Test
    public void theHapticListSetsTheVibrationOfTheNextField() {
        ListPreference haptic = settings().findPreference("hapticfeedback");
        assertEquals("Off", haptic.getSummary());
        haptic.setValue("20");
        assertEquals("20 ms", haptic.getSummary());
        phone.startInput(InputType.TYPE_CLASS_TEXT);
        phone.tap("a");
        assertEquals(20, shadowOf((Vibrator) phone.ims.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void thePortraitSubScreenChangesTheKeyboardsSizeAndKeyPositions() {
        FTPrefFragment settings = settings();
        settings.findPreference("portrait").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FTPrefFragmentPortrait portrait = (FTPrefFragmentPortrait) settings.getParentFragmentManager()
                .findFragmentById(android.R.id.content);
        SeekBarPreference height = portrait.findPreference("keyboard_portrait_height");
        assertEquals(30, height.getValue());
        assertEquals(51, phone.key("a").height);
        height.setValue(60);
        ((SeekBarPreference) portrait.findPreference("keyboard_portrait_leftgap")).setValue(10);
        phone.startInput(InputType.TYPE_CLASS_TEXT);
        assertEquals(81, phone.key("a").height);
        assertEquals(81 * 5, phone.view.getKeyboard().getHeight());
        assertEquals(32, phone.key("a").x);
        assertEquals(32 + 72, phone.key("c").x);

        settings.getParentFragmentManager().popBackStackImmediate();
        settings.findPreference("landscape").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FTPrefFragmentLandscape landscape = (FTPrefFragmentLandscape) settings.getParentFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals(40, ((SeekBarPreference) landscape.findPreference("keyboard_landscape_middlegap")).getValue());
        RuntimeEnvironment.setQualifiers("+land");
        phone.startInput(InputType.TYPE_CLASS_TEXT);
        FTKeyboard.FTKey c = phone.key("c"), e = phone.key("e");
        assertEquals(51, c.height);
        assertTrue("middle gap " + (e.x - c.x - c.width), e.x - c.x - c.width > c.width); // 40 % of the width
    }

    @Test
    public void theGestureListShowsARowPerGesture() {
        settings().findPreference("gestures").performClick();
        assertEquals(FTGestureEditorActivity.class.getName(), started().getComponent().getClassName());
        phone.swipe("y", " "); // %CONF
        FTGestureEditorActivity list = Robolectric.buildActivity(FTGestureEditorActivity.class, started()).setup().get();
        RecyclerView rows = list.findViewById(R.id.ftrecycler_view);
        assertEquals(32, rows.getAdapter().getItemCount());
        assertEquals("ac", ((TextView) rows.getChildAt(0).findViewById(R.id.sequence)).getText().toString());
        assertEquals("%EN", ((TextView) rows.getChildAt(0).findViewById(R.id.action)).getText().toString());
    }
}
