package net.syrofen.firmtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part, played under Robolectric (a stand-in for Android, not the keyboard's code):
 * it starts FTIMS as the system does, binds a text field of an activity to it, shows its input
 * view in that activity's window (the IME's own window can't be shown here) and touches the
 * keyboard with motion events. Like the system, it hands the keyboard an input connection whose
 * calls run on the field's thread, and tells it where the field's selection went.
 */
public class FTPhone {
    public final FTIMS ims = Robolectric.buildService(FTIMS.class).create().get();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final EditText field = new EditText(activity);
    public FTKeyboardView view;
    private final InputMethod inputMethod = (InputMethod) ims.onCreateInputMethodInterface();
    /** The codes of the keys that the keyboard sent to the field (key down), in order. */
    public final List<Integer> keysSent = new ArrayList<>();
    private int selStart, selEnd;

    public FTPhone(int inputType) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        activity.setContentView(root);
        root.getViewRootImpl().windowFocusChanged(true); // the field's window has focus
        startInput(inputType);
        view = (FTKeyboardView) ims.onCreateInputView();
        root.addView(view);
        ReflectionHelpers.setField(ims, "mDecorViewVisible", true); // the window is shown
        ims.onStartInputView(ims.getCurrentInputEditorInfo(), false);
        idle(0);
    }

    /** Focuses the field as one of this type and starts input on it. */
    public void startInput(int inputType) {
        field.setInputType(inputType);
        field.requestFocus();
        EditorInfo ei = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(ei);
        InputConnection onFieldThread = (InputConnection) Proxy.newProxyInstance(
                InputConnection.class.getClassLoader(), new Class<?>[] {InputConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendKeyEvent") && ((KeyEvent) args[0]).getAction() == KeyEvent.ACTION_DOWN) {
                        keysSent.add(((KeyEvent) args[0]).getKeyCode());
                    }
                    return onMainThread(() -> method.invoke(ic, args));
                });
        inputMethod.startInput(onFieldThread, ei);
        if (view != null) ims.onStartInputView(ei, false);
    }

    private Object onMainThread(java.util.concurrent.Callable<Object> call) throws Exception {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) return call.call();
            FutureTask<Object> task = new FutureTask<>(call);
            new Handler(Looper.getMainLooper()).post(task);
            return task.get();
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /** The key with this label, else the key at the place of this English letter. */
    public FTKeyboard.FTKey key(String name) {
        return key(name, false);
    }

    /** A swipe names the place first: one English letter means the same key on every layout. */
    private FTKeyboard.FTKey key(String name, boolean placeFirst) {
        FTKeyboard.FTKey byLabel = null, byPlace = null;
        for (FTKeyboard.FTKey k : ims.mCurKeyboard.keyList) {
            if (k.label != null && name.equals(k.label.toString())) byLabel = k;
            if (name.length() == 1 && k.engcode == name.charAt(0)) byPlace = k;
        }
        FTKeyboard.FTKey k = byLabel == null || placeFirst && byPlace != null ? byPlace : byLabel;
        if (k == null) throw new IllegalArgumentException("no key '" + name + "' on this layout");
        return k;
    }

    public void tap(String name) {
        tap(key(name));
    }

    public void tap(Keyboard.Key k) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, k);
        idle(30);
        send(down, MotionEvent.ACTION_UP, k);
        idle(0);
    }

    /** Holds the key for a second of real time, then lifts the finger. */
    public void longPress(String name) throws InterruptedException {
        Keyboard.Key k = key(name);
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, k);
        pause(1000);
        send(down, MotionEvent.ACTION_UP, k);
        idle(0);
    }

    /** Slides from the first key through the others, a neighbour at a time. */
    public void swipe(String... names) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, key(names[0], true));
        for (int i = 1; i < names.length; i++) {
            idle(40);
            send(down, MotionEvent.ACTION_MOVE, key(names[i], true));
        }
        idle(40);
        send(down, MotionEvent.ACTION_UP, key(names[names.length - 1], true));
        idle(0);
    }

    public void send(long down, int action, Keyboard.Key k) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                k.x + k.width / 2f, k.y + k.height / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the phone run for this long: messages, key events, selection reports. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        int s = field.getSelectionStart(), e = field.getSelectionEnd();
        if (s != selStart || e != selEnd) {
            ims.onUpdateSelection(selStart, selEnd, s, e, -1, -1);
            selStart = s;
            selEnd = e;
        }
    }

    /** Waits in real time too, for what the keyboard does on its own threads. */
    public void pause(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    public String text() {
        return field.getText().toString();
    }

    public Bitmap picture() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
