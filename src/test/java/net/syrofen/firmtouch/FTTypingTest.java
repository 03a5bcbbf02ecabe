package net.syrofen.firmtouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 3, 6 and 18: typing, multitap in both modes, shift, hardware keys. */
@RunWith(RobolectricTestRunner.class)
public class FTTypingTest {
    private final FTPhone phone = new FTPhone(InputType.TYPE_CLASS_TEXT);

    private void type(String... names) {
        for (String name : names) {
            phone.tap(name);
            phone.idle(1000);
        }
    }

    @Test
    public void tapsCommitCharactersAndDigitsAndEnterGoAsKeyEvents() {
        type("g", "o", "␣", ",");
        assertEquals("go ,", phone.text());
        phone.swipe("c", "e"); // %NUM
        type("4", "2");
        phone.swipe("i", "k"); // %NAV
        type("Enter");
        assertEquals(List.of(KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER), phone.keysSent);
        assertEquals("go ,42", phone.text());
    }

    @Test
    public void directMultitapFollowsTheTimingOfTheTaps() {
        phone.tap("a");
        phone.tap("a");            // double tap: the secondary character
        phone.idle(1000);
        phone.tap("a");            // too late for a third tap: the primary again
        phone.idle(1000);
        phone.tap("c");
        phone.idle(300);
        phone.tap("c");
        phone.tap("c");            // triple tap, first gap slower: primary and secondary
        phone.idle(1000);
        for (int i = 0; i < 5; i++) phone.tap("e"); // first gap not slower: secondary, primary, then every second tap
        assertEquals("bacdfef", phone.text());
    }

    @Test
    public void delayedModeCommitsAfterAPauseOrTheNextKey() throws Exception {
        phone.swipe("!", ","); // %DELAYED
        phone.tap("a");
        assertEquals("", phone.text());
        phone.tap("c");
        assertEquals("a", phone.text());
        phone.pause(1500);
        assertEquals("ac", phone.text());
        phone.tap("e");
        phone.tap("e");
        phone.pause(1500);
        assertEquals("acf", phone.text());
    }

    @Test
    public void shiftCapsLockAndAutoCapitals() throws Exception {
        phone.swipe("s", "k"); // %SHIFT
        type("a", "c");
        phone.pause(900);
        phone.swipe("s", "k");
        phone.swipe("s", "k"); // twice within 800 ms: caps lock
        type("a", "c");
        phone.swipe("s", "k"); // off again
        type("a", "!", "␣", "c");
        assertEquals("AcACa! C", phone.text());
    }

    @Test
    public void hardwareKeys() {
        assertFalse(phone.hardKey(KeyEvent.KEYCODE_ENTER, 0)); // left to the application
        assertTrue(phone.hardKey(KeyEvent.KEYCODE_SPACE, KeyEvent.META_ALT_ON));
        assertEquals("android", phone.text());
        assertTrue(phone.hardKey(KeyEvent.KEYCODE_BACK, 0));
        assertFalse(phone.ims.isInputViewShown());
    }
}
