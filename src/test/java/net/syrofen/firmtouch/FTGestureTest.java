package net.syrofen.firmtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.InputType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 9 and 17: gestures, layouts, macros, the trial key. */
@RunWith(RobolectricTestRunner.class)
public class FTGestureTest {
    private final FTPhone phone = new FTPhone(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    private final Context app = RuntimeEnvironment.getApplication();

    private int layout() {
        return phone.ims.mCurKeyboard.getXmlLayoutResId();
    }

    @Test
    public void everyActionIsReachedBySwipingItsSequence() {
        Set<String> actions = new HashSet<>();
        Set<String> started = new HashSet<>();
        for (FTGesture g : phone.ims.gestures) {
            phone.swipe(g.sequence.split(""));
            assertEquals(g.sequence, "", phone.text().trim()); // %ENTER gives a new line
            assertTrue(g.sequence, ShadowToast.getLatestToast() == null
                    || !ShadowToast.getTextOfLatestToast().startsWith("Unknown"));
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(i.getComponent().getShortClassName());
            }
            if (layout() == R.xml.ft_macro) phone.tap("!"); // the exit key
            actions.add(g.action);
        }
        assertEquals(Set.of("%BS", "%ENTER", "%DW", "%CLEAR", "%SHIFT", "%HIDE", "%DIRECT", "%DELAYED", "%CAPW",
                "%UNCAPW", "%UPPERCASE", "%LOWERCASE", "%EN", "%RU", "%NUM", "%NUM/1", "%SYM", "%SYM/1", "%PUNCT",
                "%PUNCT/1", "%NAV", "%M1", "%M2", "%M3", "%M4", "%M5", "%M6", "%M7", "%M8", "%HELP", "%PREF", "%CONF"),
                actions);
        assertEquals(Set.of(".FTHelp", ".FTPrefActivity", ".FTGestureEditorActivity"), started);
    }

    @Test
    public void editingGestures() {
        phone.field.setText("hello world");
        phone.field.setSelection(11);
        phone.idle(0);
        String[][] swipes = {{"s", "u"}, {"w", "o"}, {"u", "m"}, {"u", ","}, {"w", "u"}, {" ", "y"}, {" ", ","}};
        String[] texts = {"hello World", "hello world", "hello WORLD", "hello world", "hello ", "hello", "hello\n"};
        for (int i = 0; i < swipes.length; i++) {
            phone.swipe(swipes[i]);
            assertEquals(texts[i], phone.text());
        }
        phone.swipe(",", "u"); // %CLEAR
        assertEquals("", phone.text());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aSwipeBackToItsKeyRepeatsAndAnUnknownActionShowsAToast() {
        phone.tap("a");
        phone.swipe("a", "c", "a");
        phone.swipe("a", "i"); // %RU
        phone.tap("ь");
        phone.swipe(",", "!", ",");
        assertEquals("aaъ", phone.text());
        FTGesture g = new FTGesture();
        g.sequence = "ace";
        g.action = "%NONE";
        phone.ims.gestures.add(g);
        phone.swipe("a", "c", "e");
        assertEquals("Unknown gesture action '%NONE'", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachLayoutTypesItsLabels() {
        String[][] layouts = {{"a", "c", "abcdefghijklmnopqrstuvwxyz .,?!'"}, {"a", "i", "абвгдежзийклмнопрстуфхцчшщ ыьэюя"},
                {"c", "e", "123+456-789.*0# "}, {"e", "g", "@#$%&*()[]{}<>/\\"}, {"g", "e", ".,?!:;'\"-_=+~^|`"}};
        StringBuilder expected = new StringBuilder();
        for (String[] l : layouts) {
            phone.swipe(l[0], l[1]);
            for (FTKeyboard.FTKey k : phone.ims.mCurKeyboard.keyList) {
                if (k.label == null) continue;
                phone.tap(k);
                expected.append(k.label.toString().replace('␣', ' '));
                assertEquals(expected.toString(), phone.text().toLowerCase());
                if (k.rcode > 0) { // English and Russian keys: a quick second tap gives the secondary character
                    phone.tap(k);
                    expected.setCharAt(expected.length() - 1, (char) k.rcode);
                    assertEquals(expected.toString(), phone.text().toLowerCase());
                    phone.idle(1000);
                }
            }
        }
    }

    @Test
    public void oneKeyLayoutsReturnAndNumericFieldsOpenWithDigits() {
        String[][] oneKey = {{"c", "k", "5"}, {"e", "m", "@"}, {"g", "o", "?"}};
        for (String[] s : oneKey) {
            phone.swipe(s[0], s[1]);
            phone.tap(s[2]);
            assertEquals(R.xml.ft_en, layout());
        }
        assertEquals("5@?", phone.text());
        for (int type : new int[] {InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME}) {
            phone.startInput(type);
            assertEquals(R.xml.ft_num, layout());
            assertEquals(R.xml.ft_num, ((FTKeyboard) phone.view.getKeyboard()).getXmlLayoutResId());
        }
        phone.startInput(InputType.TYPE_CLASS_TEXT);
        assertEquals(R.xml.ft_en, layout());
        FTPhone numeric = new FTPhone(InputType.TYPE_CLASS_NUMBER); // the keyboard's first field
        assertEquals(R.xml.ft_num, ((FTKeyboard) numeric.view.getKeyboard()).getXmlLayoutResId());
    }

    @Test
    public void macroKeyboardsTypeTheirMacrosForOneKey() {
        phone.swipe("k", "m"); // %M1
        assertEquals(R.xml.ft_macro, layout());
        phone.tap("a");
        phone.swipe("k", "m");
        phone.tap("i"); // \u0001\u000e, stored escaped
        phone.swipe("k", "s"); // %M2
        phone.tap("c");
        assertEquals(":-)\u0001\u000eЁ", phone.text());
        assertEquals(R.xml.ft_en, layout());
        phone.swipe("k", "m");
        phone.tap("!"); // the exit key
        assertEquals(R.xml.ft_en, layout());
        assertEquals(":-)\u0001\u000eЁ", phone.text());
    }

    @Test
    public void theTrialKeyOpensTheStorePageOrElseTheBrowser() {
        FTKeyboard.FTKey trial = phone.ims.mCurKeyboard.keyList.get(16);
        assertEquals("trial", trial.type);
        String url = app.getString(R.string.pro_version_url);
        phone.tap(trial);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(url, store.getDataString());
        assertEquals("", phone.text());

        ResolveInfo browser = new ResolveInfo(); // a phone with a browser and no store
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        phone.tap(trial);
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNull(page.getPackage());
        assertEquals(url, page.getDataString());
    }
}
