package net.syrofen.firmtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: the keyboard on a phone played by FTPhone. Each step of -Dsteps is a tap on the key
 * with that label (else at the place of that English letter; "trial" is the trial key), "L*2"
 * taps it twice quickly, "A-B-C" swipes through keys A, B and C (named by English letter or
 * label), "long:L" holds it, "wait" pauses 1.5 seconds, "key:BACK" presses a hardware key
 * ("alt:SPACE" with Alt held), "field" taps the text field. On a screen that the app opened,
 * "click:TEXT" taps what shows TEXT, "type:TEXT" types into the focused field, "drag:TITLE=N"
 * drags a slider, "back" presses Back. A step in single quotes may hold spaces. Steps follow
 * each other a second apart. -Dfield is text, number, phone or date; -Dlocale (ru) and
 * -Dorientation (land) set the phone's; the pictures go to -Dpng and -Dscreen.
 * mvn -q test -Dtest=FTStart -Dsteps="g*2 e k*2 k*2 o"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FTStart {
    @Test
    public void start() throws Exception {
        String locale = System.getProperty("locale"), orientation = System.getProperty("orientation");
        if (locale != null) {
            RuntimeEnvironment.setQualifiers("+" + locale);
            Locale.setDefault(new Locale(locale));
        }
        if (orientation != null) RuntimeEnvironment.setQualifiers("+" + orientation);
        String field = System.getProperty("field", "text");
        FTPhone phone = new FTPhone(field.equals("number") ? InputType.TYPE_CLASS_NUMBER
                : field.equals("phone") ? InputType.TYPE_CLASS_PHONE
                : field.equals("date") ? InputType.TYPE_CLASS_DATETIME : InputType.TYPE_CLASS_TEXT);
        Application app = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        boolean[] clipChanged = {false};
        clipboard.addPrimaryClipChangedListener(() -> clipChanged[0] = true);
        String png = System.getProperty("png", "target/keyboard.png");
        write(phone.picture(), png);
        String shown = "";
        Matcher steps = Pattern.compile("'([^']*)'|(\\S+)").matcher(System.getProperty("steps", ""));
        while (steps.find()) {
            String step = steps.group(1) != null ? steps.group(1) : steps.group(2), key = "";
            try {
                if (step.startsWith("click:") || step.startsWith("type:") || step.startsWith("drag:") || step.equals("back")) {
                    if (phone.screens.isEmpty()) throw new IllegalArgumentException("no screen is open");
                    if (step.startsWith("click:")) phone.click(step.substring(6));
                    else if (step.startsWith("type:")) phone.type(step.substring(5));
                    else if (step.startsWith("drag:")) phone.drag(step.substring(5).replaceAll("=\\d*$", ""),
                            Integer.parseInt(step.replaceAll(".*=", "")));
                    else phone.back();
                } else if (!phone.screens.isEmpty()) {
                    throw new IllegalArgumentException("a screen is open: click:, type:, drag: or back");
                } else if (step.startsWith("key:") || step.startsWith("alt:")) {
                    key = phone.hardKey(KeyEvent.keyCodeFromString("KEYCODE_" + step.substring(4)),
                            step.startsWith("alt:") ? KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON : 0)
                            ? "\tthe keyboard took the key" : "\tthe key went to the field";
                } else if (step.equals("field")) {
                    phone.showKeyboard();
                } else if (!phone.view.isShown()) {
                    throw new IllegalArgumentException("the keyboard is hidden: tap the field with 'field'");
                } else if (step.equals("wait")) {
                    phone.pause(1500);
                } else if (step.startsWith("long:")) {
                    phone.longPress(step.substring(5));
                } else if (step.matches(".+\\*\\d+") && !isLabel(phone, step)) {
                    int n = Integer.parseInt(step.substring(step.lastIndexOf('*') + 1));
                    for (int i = 0; i < n; i++) phone.tap(step.substring(0, step.lastIndexOf('*')));
                } else if (step.matches(".+-.+") && !isLabel(phone, step)) {
                    phone.swipe(step.split("-"));
                } else {
                    phone.tap(step);
                }
            } catch (IllegalArgumentException e) {
                System.out.println(step + "\t" + e.getMessage());
                continue;
            }
            phone.idle(1000);
            StringBuilder started = new StringBuilder();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (!phone.open(i)) started.append("\tstarted: ").append(i.toUri(0)).append('\n');
            }
            phone.closeFinished();
            System.out.print(step + "\t'" + phone.text() + "'\tselection " + phone.field.getSelectionStart()
                    + "-" + phone.field.getSelectionEnd() + (phone.view.isShown() ? "" : "\tkeyboard hidden") + key + "\n" + started);
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("\ttoast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            if (clipChanged[0]) {
                System.out.println("\tclipboard: '" + clipboard.getPrimaryClip().getItemAt(0).coerceToText(app) + "'");
                clipChanged[0] = false;
            }
            ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
            if (vibrator.getMilliseconds() > 0) System.out.println("\tvibration: " + vibrator.getMilliseconds() + " ms");
            ShadowVibrator.reset();
            if (!phone.screens.isEmpty()) {
                String shows = phone.shows();
                if (!shows.equals(shown)) System.out.println("\tscreen " + shows.replace("\n", "\n\t"));
                shown = shows;
                write(FTPhone.picture(phone.window()), System.getProperty("screen", "target/screen.png"));
            } else {
                shown = "";
                if (phone.view.isShown()) write(phone.picture(), png);
            }
        }
        System.out.println("text: '" + phone.text() + "', picture: " + png);
    }

    private static void write(Bitmap picture, String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean isLabel(FTPhone phone, String step) {
        try {
            phone.key(step);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
