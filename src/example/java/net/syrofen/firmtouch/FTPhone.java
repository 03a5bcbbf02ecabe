package net.syrofen.firmtouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodSession;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.inputmethod.IInputMethodPrivilegedOperations;
import com.android.internal.inputmethod.InputMethodPrivilegedOperations;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part, played under Robolectric (a stand-in for Android, not the keyboard's code):
 * it starts FTIMS as the system does, binds a text field of an activity to it, shows its input
 * view in that activity's window (the IME's own window can't be shown here) and touches the
 * keyboard with motion events. Like the system, it hands the keyboard an input connection whose
 * calls run on the field's thread, tells it where the field's selection went, hides its window
 * when it asks, and gives it the hardware keys first. The app's screens that it starts open on
 * top of the field, take touches, typing and Back, and give the field back when they close.
 */
public class FTPhone {
    public final FTIMS ims = Robolectric.buildService(FTIMS.class).create().get();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final EditText field = new EditText(activity);
    public FTKeyboardView view;
    private final InputMethod inputMethod = (InputMethod) ims.onCreateInputMethodInterface();
    private final InputMethodSession session = (InputMethodSession) ims.onCreateInputMethodSessionInterface();
    /** The app's screens open on top of the field, the top one first. */
    public final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The codes of the keys that the keyboard sent to the field (key down), in order. */
    public final List<Integer> keysSent = new ArrayList<>();
    private int selStart, selEnd;

    public FTPhone(int inputType) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(field);
        activity.setContentView(root);
        root.getViewRootImpl().windowFocusChanged(true); // the field's window has focus
        ReflectionHelpers.<InputMethodPrivilegedOperations>getField(ims, "mPrivOps").set(system());
        startInput(inputType);
        view = (FTKeyboardView) ims.onCreateInputView();
        root.addView(view);
        showKeyboard();
    }

    /** What the system does when the keyboard asks it: hiding its window; other requests are only answered. */
    private IInputMethodPrivilegedOperations system() {
        return (IInputMethodPrivilegedOperations) Proxy.newProxyInstance(
                IInputMethodPrivilegedOperations.class.getClassLoader(), new Class<?>[] {IInputMethodPrivilegedOperations.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("hideMySoftInput")) {
                        new Handler(Looper.getMainLooper()).post(() -> inputMethod.hideSoftInputWithToken(0, null, null, null));
                    }
                    for (Object arg : args == null ? new Object[0] : args) {
                        if (arg instanceof CompletableFuture) ((CompletableFuture<?>) arg).complete(null);
                    }
                    return null;
                });
    }

    /** Shows the keyboard's window, as the system does when the field is tapped or its window is back on top. */
    public void showKeyboard() {
        ReflectionHelpers.setField(ims, "mDecorViewVisible", true); // the window is shown
        ims.onStartInputView(ims.getCurrentInputEditorInfo(), false);
        idle(0);
    }

    /**
     * A hardware key, pressed and let go: the input method has it first, else the field's window.
     * True when the input method took the press.
     */
    public boolean hardKey(int keyCode, int metaState) {
        long now = SystemClock.uptimeMillis();
        boolean[] taken = new boolean[2];
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(now, now, action, keyCode, 0, metaState);
            session.dispatchKeyEvent(0, e, (seq, handled) -> {
                taken[action] = handled;
                if (!handled) field.getRootView().dispatchKeyEvent(e);
            });
            idle(0);
        }
        return taken[KeyEvent.ACTION_DOWN];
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

    /** The key with this label ("trial": the trial key), else the key at the place of this English letter. */
    public FTKeyboard.FTKey key(String name) {
        return key(name, false);
    }

    /** A swipe names the place first: one English letter means the same key on every layout. */
    private FTKeyboard.FTKey key(String name, boolean placeFirst) {
        FTKeyboard.FTKey byLabel = null, byPlace = null;
        for (FTKeyboard.FTKey k : ims.mCurKeyboard.keyList) {
            if (k.label != null && name.equals(k.label.toString()) || name.equals(k.type)) byLabel = k;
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
        touch(view, down, action, k.x + k.width / 2f, k.y + k.height / 2f);
    }

    /** A finger's event at this point of the view, in the gesture that went down then. */
    private static void touch(View target, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the phone run for this long: messages, key events, selection reports. */
    public void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.setVisibility(ims.isInputViewShown() ? View.VISIBLE : View.GONE); // the keyboard's window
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
        return picture(view);
    }

    public static Bitmap picture(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Opens the app's activity that this intent starts on top of the field; false for another app's intent. */
    public boolean open(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(activity.getPackageName())) {
            return false;
        }
        field.getViewRootImpl().windowFocusChanged(false);
        inputMethod.hideSoftInputWithToken(0, null, null, null); // the field's window is covered
        screens.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        idle(0);
        return true;
    }

    /** Closes the screens that finished; when the last closes, the field's window has the focus and input again. */
    public void closeFinished() {
        if (screens.isEmpty()) return;
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) screens.pop().pause().stop().destroy();
        if (screens.isEmpty()) {
            field.getViewRootImpl().windowFocusChanged(true);
            startInput(field.getInputType());
            showKeyboard();
        }
    }

    /** The window on top: an open dialog, else the top screen's. */
    public View window() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : screens.peek().get().getWindow().getDecorView();
    }

    /** Visits what the window shows, each row of a list by scrolling to it, until the visitor is done. */
    private boolean visit(View v, Predicate<View> visitor) {
        if (!v.isShown()) return false;
        if (visitor.test(v)) return true;
        if (v instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v;
            int first = list.getChildCount() > 0 ? list.getChildAdapterPosition(list.getChildAt(0)) : 0;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                idle(20);
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
                if (row != null && visit(row.itemView, visitor)) return true;
            }
            list.scrollToPosition(first);
            idle(20);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (visit(((ViewGroup) v).getChildAt(i), visitor)) return true;
            }
        }
        return false;
    }

    /** What a view shows in words: its text (a field's hint when empty), a switch's state, a web page. */
    private String words(View v) {
        String s = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            s = t.getText().length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText().toString();
            if (v instanceof EditText && v.isFocused()) s += "_";
        }
        if (v instanceof Checkable) s = (s + (((Checkable) v).isChecked() ? " [on]" : " [off]")).trim();
        if (v instanceof WebView) {
            ShadowWebView page = shadowOf((WebView) v);
            String url = page.getLastLoadedUrl(), html = page.getLastLoadData() == null ? "" : page.getLastLoadData().data;
            if (url != null) {
                try (InputStream in = v.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
                    html = url + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    html = url + ": " + e;
                }
            }
            s = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }
        return s;
    }

    /** The words of the window on top, a list's rows each on a line of its own. */
    public String shows() {
        StringBuilder b = new StringBuilder(screens.peek().get().getLocalClassName() + ":");
        visit(window(), v -> {
            if (v.getParent() instanceof RecyclerView || v.getParent() instanceof AdapterView) b.append("\n\t  ");
            String w = words(v);
            if (!w.isEmpty()) b.append(" | ").append(w);
            return false;
        });
        return b.toString();
    }

    /** The view of the window on top that shows this text (else the first that begins with it). */
    private View find(String text) {
        View[] found = new View[1];
        for (boolean whole : new boolean[] {true, false}) {
            if (visit(window(), v -> {
                String w = words(v);
                found[0] = v;
                return whole ? w.equals(text) || w.equals("[" + text + "]") : w.startsWith(text) || w.startsWith("[" + text);
            })) return found[0];
        }
        throw new IllegalArgumentException("nothing shows '" + text + "'");
    }

    /** Taps the item, button or field that shows this text. */
    public void click(String text) {
        View v = find(text), window = window();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            touch(window, down, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
            idle(30);
        }
    }

    /** Types this text into the focused field of the window on top. */
    public void type(String text) {
        View focus = window().findFocus();
        if (!(focus instanceof EditText)) throw new IllegalArgumentException("no field has the focus");
        EditText f = (EditText) focus;
        f.getText().replace(Math.min(f.getSelectionStart(), f.getSelectionEnd()), Math.max(f.getSelectionStart(), f.getSelectionEnd()), text);
        idle(0);
    }

    /** Drags the thumb of the slider titled so to this value. */
    public void drag(String title, int value) {
        View row = find(title);
        SeekBar[] bar = new SeekBar[1];
        while (bar[0] == null && row.getParent() instanceof View) {
            row = (View) row.getParent();
            visit(row, v -> {
                if (v instanceof SeekBar) bar[0] = (SeekBar) v;
                return bar[0] != null;
            });
        }
        SeekBar b = bar[0];
        if (b == null) throw new IllegalArgumentException("no slider '" + title + "'");
        int[] at = new int[2];
        b.getLocationInWindow(at);
        float width = b.getWidth() - b.getPaddingLeft() - b.getPaddingRight(), y = at[1] + b.getHeight() / 2f;
        View window = window();
        long down = SystemClock.uptimeMillis();
        touch(window, down, MotionEvent.ACTION_DOWN, at[0] + b.getPaddingLeft() + width * b.getProgress() / b.getMax(), y);
        idle(30);
        float x = at[0] + b.getPaddingLeft() + width * value / b.getMax();
        touch(window, down, MotionEvent.ACTION_MOVE, x, y);
        idle(30);
        touch(window, down, MotionEvent.ACTION_UP, x, y);
        idle(30);
    }

    /** Presses Back on the window on top. */
    public void back() {
        View window = window();
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        idle(0);
    }
}
