package net.syrofen.firmtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;

import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 16: what the keyboard draws over its keys. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FTPictureTest {
    private static final IntPredicate WHITE = c -> Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200;
    private static final IntPredicate BLUE = c -> Color.blue(c) > 150 && Color.red(c) < 90 && Color.green(c) < 90;
    private static final IntPredicate RED = c -> Color.red(c) > 150 && Color.green(c) < 90 && Color.blue(c) < 90;
    private static final IntPredicate GREEN = c -> Color.green(c) > 150 && Color.red(c) < 90 && Color.blue(c) < 90;
    private final FTPhone phone = new FTPhone(InputType.TYPE_CLASS_TEXT);

    private static int count(Bitmap b, Keyboard.Key k, IntPredicate colour) {
        return count(b, k, colour, 0, k.height);
    }

    /** Counts in rows from top to bottom of the key. */
    private static int count(Bitmap b, Keyboard.Key k, IntPredicate colour, int top, int bottom) {
        int n = 0;
        for (int x = k.x; x < k.x + k.width; x++) {
            for (int y = k.y + top; y < k.y + bottom; y++) {
                if (colour.test(b.getPixel(x, y))) n++;
            }
        }
        return n;
    }

    private int shiftDot() {
        FTKeyboard.FTKey s = phone.key("s");
        return phone.picture().getPixel(s.x + 12, s.y + s.height - 12); // preview_size 60 px: the dot is 12 px in
    }

    @Test
    public void labelsGestureLabelsAndTheRotatingTrialMessage() {
        FTGesture blank = new FTGesture();
        blank.letter = blank.pos = blank.label = ""; // an entry on no key
        phone.ims.gestures.add(blank);
        Bitmap before = phone.picture();
        FTKeyboard.FTKey a = phone.key("a"), trial = phone.ims.mCurKeyboard.keyList.get(16);
        assertTrue(count(before, a, WHITE) > 0 && count(before, a, BLUE) > 0 && count(before, a, RED) > 0);
        assertTrue(count(before, trial, WHITE) > 0);
        for (String k : "acegikmoqs".split("")) phone.tap(k);
        Bitmap after = phone.picture();
        assertFalse(Bitmap.createBitmap(before, 0, trial.y, trial.width, trial.height)
                .sameAs(Bitmap.createBitmap(after, 0, trial.y, trial.width, trial.height)));
    }

    @Test
    public void theShiftDotThePressedDotAndSelInBlue() {
        assertTrue(Color.red(shiftDot()) == Color.blue(shiftDot()) && Color.red(shiftDot()) > 100);
        phone.swipe("s", "k");
        assertTrue(GREEN.test(shiftDot()));
        phone.swipe("s", "k"); // within 800 ms: caps lock
        assertTrue(RED.test(shiftDot()));

        FTKeyboard.FTKey e = phone.key("e");
        phone.send(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, e);
        assertTrue(RED.test(phone.picture().getPixel(e.x + e.width / 2, e.y + e.height / 2)));
        phone.send(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, e);

        phone.field.setText("text");
        phone.swipe("i", "k"); // %NAV
        FTKeyboard.FTKey sel = phone.key("SEL");
        int label = sel.height / 3; // the main label's band, below the blue gesture label
        assertEquals(0, count(phone.picture(), sel, BLUE, label, 2 * label));
        phone.tap("SEL");
        assertTrue(count(phone.picture(), sel, BLUE, label, 2 * label) > 0);
    }

    @Test
    public void macroTitlesAndTheExitMark() {
        phone.swipe("k", "m"); // %M1: filled on first run
        Bitmap macros = phone.picture();
        assertTrue(count(macros, phone.key("i"), WHITE) > 0);
        assertTrue(count(macros, phone.key("!"), WHITE) > 0);
        phone.tap("!");
        phone.swipe("m", "u"); // %M4: empty
        assertEquals(0, count(phone.picture(), phone.key("i"), WHITE));
    }
}
