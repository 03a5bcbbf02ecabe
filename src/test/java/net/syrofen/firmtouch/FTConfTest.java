/*
 * Tests the settings screen's export of preferences to the clipboard and its import back from it.
 * A test clicks a preference by its key, then reads the clipboard's first item. The exported text
 * starts with "i.version=1", followed by lines such as "s.key=value" and "i.key=value". Import
 * restores the values, and on a bad line it shows an error toast while keeping the lines already
 * read.
 */
package net.syrofen.firmtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 14: export to the clipboard and import back, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FTConfTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    private final FTPrefFragment settings = (FTPrefFragment) Robolectric.buildActivity(FTPrefActivity.class).setup().get()
            .getSupportFragmentManager().getFragments().get(0);

    /**
     * Returns the clipboard's text after the click. After "import" this is only the text the test
     * put there, so callers ignore it.
     */
    private String click(String key) {
        settings.findPreference(key).performClick();
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void exportThenImportBringsBackMacroThirteen() {
        FTPref.prefWriteString(app, "macro-3-10013", "line\none");
        FTPref.prefWriteInt(app, "keyboard_portrait_height", 44);
        FTPref.prefWriteString(app, "hapticfeedback", "20"); // as the settings' list stores it
        String all = click("export");
        // The macro's newline comes out as a backslash and an n, which keeps the entry on one line
        // of the export.
        assertTrue(all, all.startsWith("i.version=1\n") && all.contains("\ns.macro-3-10013=line\\none\n")
                && all.contains("\ni.keyboard_portrait_height=44\n") && all.contains("\ns.hapticfeedback=20\n"));
        // The macro export holds only the version line and the macro written above.
        for (String line : click("export_macro").split("\n")) {
            assertTrue(line, line.equals("i.version=1") || line.startsWith("s.macro-3-10013="));
        }
        // These values differ from the export, so a passing import must have deleted, rewritten
        // and restored them.
        FTPref.prefDelete(app, "macro-3-10013");
        FTPref.prefWriteInt(app, "keyboard_portrait_height", 10);
        FTPref.prefWriteString(app, "hapticfeedback", "0");
        clipboard.setPrimaryClip(ClipData.newPlainText("", all));
        click("import");
        assertEquals(app.getString(R.string.successful_configuration_import), ShadowToast.getTextOfLatestToast());
        assertEquals("line\none", FTPref.prefReadString(app, "macro-3-10013"));
        assertEquals(44, FTPref.prefReadInt(app, "keyboard_portrait_height", 0));
        assertEquals("20", FTPref.prefReadString(app, "hapticfeedback"));
    }

    @Test
    public void importStopsAtTheFirstBadLineWithItsToastAndKeepsTheLinesBefore() {
        Object[][] cases = {
            {"no version", R.string.error_no_version_number},
            {"not a line", R.string.error_parsing_import_line},
            {"s.nokey=1", R.string.error_unknown_keyword},
            {"i.keyboard_portrait_height=tall", R.string.error_parsing_integer_value},
            {"b.autocap=yes", R.string.error_parsing_boolean_value},
            {"s.macro-1-10001=\\u12", R.string.error_parsing_unicode},
            {"x.autocap=1", R.string.error_parsing_unknown_variable_type}};
        for (int i = 0; i < cases.length; i++) {
            // Case 0 is the bad line alone. For i = 3 the text is "i.version=1", then
            // "i.keyboard_portrait_leftgap=3", then "s.nokey=1".
            String conf = i == 0 ? (String) cases[0][0] : "i.version=1\ni.keyboard_portrait_leftgap=" + i + "\n" + cases[i][0];
            clipboard.setPrimaryClip(ClipData.newPlainText("", conf));
            click("import");
            assertTrue(conf, ShadowToast.getTextOfLatestToast().startsWith(app.getString((Integer) cases[i][1])));
            // The gap equal to i proves the good line before the bad one was kept. For case 0
            // nothing is written, and the default 0 matches i = 0.
            assertEquals(i, FTPref.prefReadInt(app, "keyboard_portrait_leftgap", 0));
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("", "\n\n")); // line breaks alone
        click("import");
        // Blank lines still count as having no version line.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_no_version_number)));
    }
}
