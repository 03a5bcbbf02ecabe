package net.syrofen.firmtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.InputType;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the keyboard on a phone played by FTPhone. Each step of -Dsteps is a tap on the key
 * with that label (else at the place of that English letter), "L*2" taps it twice quickly,
 * "A-B-C" swipes through keys A, B and C (named by English letter or label), "long:L" holds it,
 * "wait" pauses 1.5 seconds; steps follow each other a second apart. -Dfield is text,
 * number, phone or date; the picture goes to -Dpng.
 * mvn -q test -Dtest=FTStart -Dsteps="g*2 e k*2 k*2 o"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FTStart {
    @Test
    public void start() throws Exception {
        String field = System.getProperty("field", "text");
        FTPhone phone = new FTPhone(field.equals("number") ? InputType.TYPE_CLASS_NUMBER
                : field.equals("phone") ? InputType.TYPE_CLASS_PHONE
                : field.equals("date") ? InputType.TYPE_CLASS_DATETIME : InputType.TYPE_CLASS_TEXT);
        Application app = RuntimeEnvironment.getApplication();
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) continue;
            try {
                if (step.equals("wait")) {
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
            System.out.println(step + "\t'" + phone.text() + "'\tselection " + phone.field.getSelectionStart()
                    + "-" + phone.field.getSelectionEnd());
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("\ttoast: " + ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("\tstarted: " + i);
            }
        }
        String png = System.getProperty("png", "target/keyboard.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            phone.picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("text: '" + phone.text() + "', picture: " + png);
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
