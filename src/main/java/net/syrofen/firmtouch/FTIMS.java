package net.syrofen.firmtouch;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class FTIMS extends InputMethodService
		implements KeyboardView.OnKeyboardActionListener {
	private static final boolean PROCESS_HARD_KEYS = true;
	private FTKeyboardView mInputView;
	private String mWordSeparators;

	private Integer mHapticDelay;
	private Vibrator mVibrator;

	private FTKeyboard mPunctKeyboard;
	private FTKeyboard mEnglishKeyboard;
	private FTKeyboard mRussianKeyboard;
	private FTKeyboard mSymbolsKeyboard;
	private FTKeyboard mNumKeyboard;
	private FTKeyboard mNavKeyboard;
	private FTKeyboard mMacroKeyboard;
	public FTKeyboard mCurKeyboard;
	private int mLastDisplayWidth;
	private long mLastShiftTime;
	private long keypressCounter = 0;
	private final Integer multitapDelay = 800;

	// Keeping track of the last taps, used to implement multitap
	private long mPrevTime1;
	private long mPrevTime2;
	private long mPrevTime3;

	public long curTime;

	public boolean mCapsLock = false;
	private FTKeyboard mPrevKeyboard = null;

	final private ArrayList<FTKeyboard.FTKey> ftKeys = new ArrayList<>();

	public List<FTGesture> gestures = new ArrayList<>();

	public int trialMessagesIndex = 0;

	private volatile boolean autorepeatingMode = false;

	public int selMode = 0;
	// selMode: we have following modes in total:
	// 1) -1 -- selection starts from selEnd and rolls to selStart, i.e. we have an anchor at selEnd.
	// 2) 0 -- selection is reset to nothing => selStart == selEnd, and no selection icons are displayed;
	// 3) 1 -- selection starts from selStart and rolls to selEnd; i.e. we have an anchor at selSTART
	// selStart is set to be an anchor when we go to selection mode and switch between 0 and 1 (standard selection)
	// selEnd is an anchor, when we switch from 0 to -1 (or from 1 to -1), when we "swipe" down (or up) too far.

	private int selStart;
	private int selEnd;

	@Override public void onCreate() {
		super.onCreate();
		FTPref.free = true;
		mWordSeparators = getResources().getString(R.string.word_separators);
		if (gestures.isEmpty()){
			FTLog.d("FTB2", "Populating gestures");
			gestures = populateGestures();
			saveGesturesToSharedPref(gestures, "en");
		}

		PreferenceManager.setDefaultValues(this, R.xml.ft_preference, false);
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		FTPref.prefWriteString(getApplicationContext(), "current_macro_keyboard",  "1");

		prepopulatePreferences();
		FTPref.yScale = 0.7f;
	}

	@Override public void onDestroy() {
		Thread flusher = flusherThread;
		flusherThread = null; // ends the delayed-mode flusher's loop
		if (flusher != null) flusher.interrupt();
		super.onDestroy();
	}

	private List<FTGesture> populateGestures() {

		InputStream inputStream = getResources().openRawResource(R.raw.gestures);
		final char[] buffer = new char[1024];
		final Writer out = new StringWriter();

		try {
			Reader in = new BufferedReader(new InputStreamReader(inputStream));
			int rsz;
			while ( (rsz = in.read(buffer)) != -1) {
				out.write(buffer, 0, rsz);
			}
		} catch (IOException e) {
			FTLog.e("FTB2","Error reading json file: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				FTLog.e("FTB2","Error closing json file :" +  e.getMessage());
				e.printStackTrace();
			}
		}

		final String json = out.toString();
		return new Gson().fromJson(
				json,
				new TypeToken<List<FTGesture>>(){}.getType()
		);
	}

	private void saveGesturesToSharedPref (List<FTGesture> gests, String language) {
		String json = new Gson().toJson (gests);
		SharedPreferences.Editor editor = getSharedPreferences( "gestures-"+language, Context.MODE_PRIVATE).edit();
		editor.putString( "gestures-" + language , json);
		editor.apply();
	}

	private FTGesture findGesture (String key) {
		for (FTGesture gest : gestures) {
			if ( gest.sequence.equals(key) ) {
				return gest;
			}
		}
		return null;
	}

	private void initKeyboards() {
		mEnglishKeyboard = new FTKeyboard(this, R.xml.ft_en, this);
		mRussianKeyboard = new FTKeyboard(this, R.xml.ft_ru, this);
		mSymbolsKeyboard = new FTKeyboard(this, R.xml.ft_sym, this);
		mNumKeyboard = new FTKeyboard(this,R.xml.ft_num, this);
		mNavKeyboard = new FTKeyboard(this,R.xml.ft_nav, this);
		mPunctKeyboard = new FTKeyboard(this,R.xml.ft_punct, this);
		mMacroKeyboard = new FTKeyboard(this,R.xml.ft_macro, this);
	}

	@Override public void onInitializeInterface() {
		if (mEnglishKeyboard != null) {
			int displayWidth = getMaxWidth();
			if (displayWidth == mLastDisplayWidth) return;
			mLastDisplayWidth = displayWidth;
		}
		initKeyboards();
	}

	private FTKeyboard getKeyboardFromPref() {
		if (FTPref.prefReadString(getApplicationContext(), "current_keyboard").equals("")) { return mEnglishKeyboard; }
			else if (FTPref.prefReadString(getApplicationContext(), "current_keyboard").equals("en")) { return mEnglishKeyboard; }
			else { return mRussianKeyboard;}
	}

    @Override public View onCreateInputView() {
        mInputView = (FTKeyboardView) getLayoutInflater().inflate(R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        mInputView.setKeyboard(mCurKeyboard);
		mInputView.mIMS = this;
        return mInputView;
    }
    
    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        
        FTLog.d("FTB2","onStartInput()");

        // We are now going to initialize our state based on the type of
        // text being edited.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                // Numbers and dates default to the numeric keyboard.
                mCurKeyboard = mNumKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
                // Phones also default to the numeric keyboard.
                mCurKeyboard = mNumKeyboard;
                break;

            case InputType.TYPE_CLASS_TEXT:
                mCurKeyboard = getKeyboardFromPref();
                updateShiftKeyState(attribute);
                break;

            default:
                mCurKeyboard = getKeyboardFromPref();
                updateShiftKeyState(attribute);
        }

		mHapticDelay = Integer.valueOf(FTPref.prefReadString(getApplicationContext(), "hapticfeedback")); // the list stores a string
		FTLog.d("onStartInput()", "Haptic duration = '" + mHapticDelay + "'");

		setupLandscape();
		int keyboard_height_offset;
		if (FTPref.is_landscape) {
			keyboard_height_offset = FTPref.prefReadInt(getApplicationContext(), "keyboard_landscape_height", 1) + 1;
			FTPref.leftgappercent   = FTPref.prefReadInt(getApplicationContext(), "keyboard_landscape_leftgap",   0);
			FTPref.middlegappercent = FTPref.prefReadInt(getApplicationContext(), "keyboard_landscape_middlegap", 0);
			FTPref.rightgappercent  = FTPref.prefReadInt(getApplicationContext(), "keyboard_landscape_rightgap",  0);
			FTPref.bottomgappercent = FTPref.prefReadInt(getApplicationContext(), "keyboard_landscape_bottomgap", 0);
		} else {
			keyboard_height_offset = FTPref.prefReadInt(getApplicationContext(), "keyboard_portrait_height", 1) + 1;
			FTPref.leftgappercent   = FTPref.prefReadInt(getApplicationContext(), "keyboard_portrait_leftgap",   0);
			FTPref.middlegappercent = FTPref.prefReadInt(getApplicationContext(), "keyboard_portrait_middlegap", 0);
			FTPref.rightgappercent  = FTPref.prefReadInt(getApplicationContext(), "keyboard_portrait_rightgap",  0);
			FTPref.bottomgappercent = FTPref.prefReadInt(getApplicationContext(), "keyboard_portrait_bottomgap", 0);
		}

		FTLog.d("FTB2","Height modifier as int" + keyboard_height_offset);
		float height_modifier;
		if (FTPref.free) {
			height_modifier = ((float)keyboard_height_offset + 20) / 100.0f;
		} else {
			height_modifier = ((float)keyboard_height_offset + 20) / 80.0f;
		}
		FTLog.d("FTB2", "Height modifier now is: " + height_modifier);
		FTPref.yScale = height_modifier;

		initKeyboards();

		// Number, phone and date fields keep the numeric layout picked above
		mCurKeyboard = mCurKeyboard.getXmlLayoutResId() == R.xml.ft_num ? mNumKeyboard : getKeyboardFromPref();
    }
    

    /**
     * This is called when the user is done editing a field.  We can use
     * this to reset our state.
     */
    @Override public void onFinishInput() {
        super.onFinishInput();
		mCurKeyboard = mEnglishKeyboard;
		if (mInputView != null) {
            mInputView.closing();
        }
    }
    
    @Override public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        mInputView.setKeyboard(mCurKeyboard);
        mInputView.closing();
    }


    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
        		if (event.getRepeatCount() == 0 && mInputView != null) {
        			if (mInputView.handleBack()) {
        				return true;
        			}
        		}
				break;

            // Enter is left to the application
			case KeyEvent.KEYCODE_ENTER:
				return false;

            // Alt + Space types the word "android"
			case KeyEvent.KEYCODE_SPACE:
				if ( (event.getMetaState() & KeyEvent.META_ALT_ON) != 0) {
					InputConnection ic = getCurrentInputConnection();
					if (ic != null) {
						ic.clearMetaKeyStates(KeyEvent.META_ALT_ON);
						keyDownUp(KeyEvent.KEYCODE_A);
						keyDownUp(KeyEvent.KEYCODE_N);
						keyDownUp(KeyEvent.KEYCODE_D);
						keyDownUp(KeyEvent.KEYCODE_R);
						keyDownUp(KeyEvent.KEYCODE_O);
						keyDownUp(KeyEvent.KEYCODE_I);
						keyDownUp(KeyEvent.KEYCODE_D);
						return true;
					}
				}
				break;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
    
    /* Helper to update the shift state of our keyboard based on the initial editor state. */
    private void updateShiftKeyState(EditorInfo attr) {
        if (attr != null && mInputView != null && mEnglishKeyboard == mInputView.getKeyboard()) {
            int caps = 0;
            EditorInfo ei = getCurrentInputEditorInfo();
            if (ei != null && ei.inputType != EditorInfo.TYPE_NULL) {
                caps = getCurrentInputConnection().getCursorCapsMode(attr.inputType);
            }
            mInputView.setShifted(mCapsLock || caps != 0);
        }
    }

	private void keyDownUp(int keyEventCode) {
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        getCurrentInputConnection().sendKeyEvent(
                new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

	private void prepopulatePreferences() {

		if ( FTPref.prefReadString( getApplicationContext(), "firstrun" ).equals("")) {
			FTLog.d("FTB2","Prepopulating settings");
			FTPref.prefWriteString(    getApplicationContext(), "firstrun", "done");
			FTPref.prefWriteBoolean(   getApplicationContext(), "autocap", true);
			FTPref.prefWriteBoolean(   getApplicationContext(), "delayed_mode", false);
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10001", ":-)");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10002", ";-)");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10003", ":-(");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10004", "- [ ] ");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10005", "\\u0001\\u000e"); // ^A^N
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10005", "^A^N");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10006", "\\u0001\\u0010"); // ^A^P
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10006", "^A^P");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10007", "\\u0001\\u0017"); // ^A^W
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10007", "^A^W");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10008", "\\u0001\\u0004"); // ^A^D
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10008", "^A^D");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10009", "\\u001B:wq\r"); // :wq\r
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10009", ":wq\\r");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10010", "\\u001B:q!\r"); // :q!\r
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10010", ":q!\\r");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10011", "\\u001B:set paste\r"); // :set paste\r
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10011", ":set paste\\r");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10012", "\\u0012"); // ^R
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10012", "^R");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10013", "\\u0003"); // ^C
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10013", "^C");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10014", "\\u0004"); // ^D
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10014", "^D");
			FTPref.prefWriteString(    getApplicationContext(), "macro-1-10015", "\\u0007"); // ^G
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-1-10015", "^G");

			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10001", "\u0451"); // lowercase yo
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10002", "\u0401"); // uppercase yo
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10003", "\u044a"); // lowercase hard sign
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10004", "\u042a"); // uppercase hard sign
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10005", "\\u20BD"); // ruble
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-2-10005", "\u20bd"); // ruble
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10006", "\\u0301"); // combining acute
			FTPref.prefWriteString(    getApplicationContext(), "macro-title-2-10006", "\u25cc\u0301"); // combining acute
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10007", "\u0463"); // lowercase yat
			FTPref.prefWriteString(    getApplicationContext(), "macro-2-10008", "\u0462"); // uppercase yat

			FTPref.prefWriteInt(		   getApplicationContext(), "keyboard_landscape_height", 30);
			FTPref.prefWriteInt(		   getApplicationContext(), "keyboard_landscape_middlegap", 40);
			FTPref.prefWriteInt(		   getApplicationContext(), "keyboard_portrait_height", 30);
		}
	}

    private void sendKey(int keyCode)
    {
        switch (keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    getCurrentInputConnection().commitText(String.valueOf((char) keyCode), 1);
                    autoCap(keyCode);
                }
                break;
        }
    }

	private boolean mSkipNextTact;
	private int mPreviousCode = -1;
	private int mPreviousRcode = -1;
	private int mTaps = 1;
	private int mCodeToRepeat = -1;
	public int curRcode;

	private boolean mPrevShift = false; // Shift state at the first tap of a multitap sequence

	private boolean handleDirectMultiTap (int primaryCode) {

		FTLog.d("KFUCK", "handleDirectMultiTap() begin");
		FTLog.d("KFUCK", "primaryCode = " + primaryCode);
		FTLog.d("KFUCK", "curRcode = " + curRcode);
		FTLog.d("HRUCK", "primary char = '" + ((char)primaryCode) + "' @ " + curTime);

		if (mCurKeyboard.getXmlLayoutResId() != R.xml.ft_en && mCurKeyboard.getXmlLayoutResId() != R.xml.ft_ru) {
			FTLog.d("ZUCK", "We doubletap ONLY with english or russian!");
			return false;
		}

		if (mPreviousCode != primaryCode) { // The first tap on this kb, we only memorize it and return

			FTLog.d("HRUCK", "This is a new key, different from previous");

			mPrevTime1 = curTime;
			mPreviousCode = primaryCode;
			mCodeToRepeat = primaryCode;
			mTaps = 1;
			mPrevShift = mInputView.isShifted(); // remember the state of caps

			return false; // Fall down here, to the normal procedure
		}

		mTaps++; // If we are here, we have a second tap on the same kb
		FTLog.d("HRUCK", "Multitap! mTaps = " + mTaps);
		FTLog.d("KFUCK", "mPrevTime: " + mPrevTime1 +", "+ mPrevTime2 +", "+ mPrevTime3 + ", curtime = " + curTime);

		switch (mTaps) { // 1 and 0 cases can not come here
			case 2:

				mPrevTime2 = curTime;
				if (mPrevTime2 - mPrevTime1 > multitapDelay) { // Too much time passed
					FTLog.d("HRUCK", "Multitap timeout, bailing out from double");
					// Too much time passed between first and second tap
					mTaps=1; // and back to start
					mPrevTime1 = curTime;

					mPreviousCode = primaryCode;

					mCodeToRepeat = primaryCode;
					handleCharacter(primaryCode);

					return true; // No more processing required, this has been inserted already
				}

				// If we are here it means that this second tap is within timeout window

				FTLog.d("HRUCK", "Sending backspace and curRcode char = '" + ((char)curRcode) + "'");

				mInputView.setShifted(mPrevShift); // Restore caps

				handleBackspace();       // To remove the previously inserted character
				handleCharacter(curRcode); // To add the secondary character
				mCodeToRepeat = curRcode;  // And memorize that this is the char that needs to be
				// repeated

				return true; // No more processing required

			case 3:

				mPrevTime3 = curTime;
				if (mPrevTime3 - mPrevTime2 > multitapDelay) { // The third tap, but too late
					FTLog.d("HRUCK", "Multitap timeout, bailing out from triple");
					// Too much time passed between second and third tap
					mTaps=1; // and back to start

					mPrevTime1 = curTime;
					mPreviousCode = primaryCode;

					mCodeToRepeat = primaryCode;
					handleCharacter(primaryCode);

					return true; // No more processing required, this has been inserted already
				}

				// This is a triple tap
				if (mPrevTime2 - mPrevTime1 > mPrevTime3 - mPrevTime2) {
					// a) first time was slower or b) second was faster
					handleBackspace();         // To remove the previously inserted character
					handleCharacter(primaryCode);  // To add the primary character again
					handleCharacter(curRcode); // To add the secondary character
					mCodeToRepeat = curRcode;  // The secondary character is to repeat
					mSkipNextTact = false;

					return true;
				}

				// This is a triple tap or more, first was faster, so we treat current as if it
				// were double tap and so on, meaning sending the code and repeating it each
				// other second time

				handleCharacter(primaryCode);

				mCodeToRepeat = primaryCode;
				mSkipNextTact = true;        // To skip the next tap

				return true;

			default:

				// mTaps > 3

				if (curTime - mPrevTime3 > multitapDelay) { // Too late since the previous tap

					mTaps=1; // and back to start
					mPrevTime1 = curTime;
					mPreviousCode = primaryCode;
					// Handle as if we just begun
					mCodeToRepeat = primaryCode;
					handleCharacter(primaryCode);
					return true; // No more processing required, this has been inserted already
				}

				mPrevTime3 = curTime;

				if (mCodeToRepeat != primaryCode) {
					// Running on this kb for the first time in this multitap sequence
					mCodeToRepeat = primaryCode;
					mSkipNextTact = true; // The next tap will be skipped
				} else {
					// Running not for the first time
					if (mSkipNextTact) {
						mSkipNextTact = false;
						return true; // Forget it, wait for the next tap
					} else {
						mCodeToRepeat = curRcode;
					}
				}
				handleCharacter(mCodeToRepeat);
				return true;
		}
	}

	public void flushDelayedMultiTap() {
		FTLog.d("YFUCK","flushDelayedMultiTap() begin");
		FTLog.d("YFUCK", "mTaps in delayed flush = " + mTaps );
		FTLog.d("YFUCK", "mPreviousCode in delayed flush = " + mPreviousCode);
		if (! FTPref.prefReadBoolean(getApplicationContext(), "delayed_mode", false) ) {
			return;
		}

		switch (mTaps) {
			case 1:
				if (mPreviousCode != -1) { // Method will be invoked with mPrevcode -1 periodically,
					// also it will be invoked if we have "gesture" then to mTaps will be set to 1
					handleCharacter(mPreviousCode);
				}
				mCodeToRepeat = mPreviousCode;
				break;
			case 2:
				if (mPreviousRcode != -1) {
					handleCharacter(mPreviousRcode);
				}
				mCodeToRepeat = mPreviousRcode;
				break;
			case 3:
				if (mPrevTime2 - mPrevTime1 > mPrevTime3 - mPrevTime2) {
					// a) first time was slower or b) second was faster
					if (mPreviousCode != -1) {
						handleCharacter(mPreviousCode);  // To add the primary character
					}
					if (mPreviousRcode != -1) {
						handleCharacter(mPreviousRcode); // To add the secondary character
					}

					mCodeToRepeat = mPreviousRcode;  // The secondary character is to repeat
				} else {
					if (mPreviousRcode != -1) {
						handleCharacter(mPreviousRcode);  // To add the secondary character
					}
					if (mPreviousCode != -1) {
						handleCharacter(mPreviousCode); // To add the primary character
					}

					mCodeToRepeat = mPreviousCode;
				}

				mTaps = 1;
				break;
			default:
				FTLog.d("YFUCK","ERROR! mTaps > 3!!! - " + mTaps );
		}

		mPreviousCode = -1;
		mPreviousRcode = -1;
	}

	public void bumpDelayedMultiTap() { // Every keypress restarts the delayed flush
		FTLog.d("YFUCK", "bumpDelayedMultiTap() begin");
		if (flusherThread == null) {
			FTLog.d("YFUCK", "initializing flusherThread");
			Runnable r = new Runnable() {

				FTIMS ims;

				@Override
				public void run() {
					FTLog.d("YFUCK","run() in flusherThread is running");
					while (ims.flusherThread != null) { // onDestroy clears it
						try {
							Thread.sleep(1000);
							new android.os.Handler(android.os.Looper.getMainLooper()).post(ims::flushDelayedMultiTap); // beside the taps, on the main thread
							Thread.sleep(10000000);
						} catch (InterruptedException e) {
							FTLog.e("YFUCK", "run() was rudely interrupted!");
						}
					}
				}

				public Runnable pass (FTIMS ims) {
					this.ims = ims;
					return this;
				}

			}.pass(this);
			flusherThread = new Thread(r);
			FTLog.d("YFUCK", "Launching flusher thread");
			flusherThread.start();
		} else {
			FTLog.d("YFUCK", "flusherThread != null");
			if (flusherThread.isAlive()) {
				FTLog.d("YFUCK", "calling flusherThread.interrupt()");
				flusherThread.interrupt();
			} else {
				FTLog.d("YFUCK", "ERROR: flusherThread is not alive!");
			}
		}
	}

	Thread flusherThread;

	private boolean handleDelayedMultiTap (int primaryCode) {
		FTLog.d("YFUCK", "handleDelayedMultiTap() begin");
		FTLog.d("YFUCK", "primaryCode = " + primaryCode);
		FTLog.d("YFUCK", "curRcode = " + curRcode);
		FTLog.d("YFUCK", "primary char = '" + ((char)primaryCode) + "' @ " + curTime);

		if (mCurKeyboard.getXmlLayoutResId() != R.xml.ft_en && mCurKeyboard.getXmlLayoutResId() != R.xml.ft_ru) {
			FTLog.d("YFUCK", "We doubletap ONLY with english or russian!");
			flushDelayedMultiTap();
			return false;
		}

		if (primaryCode > -10016 && primaryCode < -10000) {  // Macro keys
			mPreviousRcode = -1;
			mPreviousCode = -1;
			flushDelayedMultiTap();
			return false;
		}

		bumpDelayedMultiTap();

		if (mPreviousCode != primaryCode) { // The first tap on this kb, we only memorize it and return

			FTLog.d("YFUCK", "This is a new key, different from previous");
			FTLog.d("YFUCK", "Flushing");
			flushDelayedMultiTap();

			mPrevTime1 = curTime;
			mPreviousCode = primaryCode;
			mPreviousRcode = curRcode;
			mCodeToRepeat = primaryCode;
			mTaps = 1;
			mPrevShift = mInputView.isShifted(); // remember the state of caps

			return true; // no processing here
		}

		mTaps++; // If we are here, we have a second tap on the same kb

		FTLog.d("YFUCK", "Multitap! mTaps = " + mTaps);
		FTLog.d("YFUCK", "mPrevTime: " + mPrevTime1 +", "+ mPrevTime2 +", "+ mPrevTime3 + ", curtime = " + curTime);

		switch (mTaps) {
			case 2:
				FTLog.d("YFUCK", "Double tap");
				mPrevTime2 = curTime;
				break;
			case 3:
				FTLog.d("YFUCK", "Triple tap");
				mPrevTime3 = curTime;
				flushDelayedMultiTap();
				break;
			default:
				FTLog.d("YRUCK", "ERROR! mTaps != 2 or 3: " + mTaps);
		}
		return true;
	}

	public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
		super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		selStart = newSelStart;
		selEnd = newSelEnd;
		FTLog.d("FTB2", "Selection updated, new start = " + selStart + " end = " + selEnd + ", old: " + oldSelStart + ","+  oldSelEnd);
		if (selStart == selEnd && selMode != 0) {
			FTLog.d("FTB2","Selection removed because start: " + selStart + " == end: " + selEnd);
			selMode = 0;
			if (mInputView != null) mInputView.invalidate();
		}
		if (selStart != selEnd && selMode == 0){
			FTLog.d("FTB2","Selection mode setup to right by default");
			selMode = 1;
			if (mInputView != null) mInputView.invalidate();
		}
	}

	public void onKey(int primaryCode, int[] keyCodes) {
		FTLog.d("FTB2","onKey() start, primaryCode = " + primaryCode);
		keypressCounter++;
		if (keypressCounter % 10 == 0) { // Rotate announcement
			if (mInputView.trialMessages != null) {
				if (trialMessagesIndex >= mInputView.trialMessages.length - 1) {
					trialMessagesIndex = 0;
				} else {
					trialMessagesIndex++;
				}
			}
		}

		if (primaryCode == -100500) {
			runTrial();
			return;
		}
		if (mPrevKeyboard != null) {
			FTLog.d("FTB2","onKey() keyboard change");
			mCurKeyboard = mPrevKeyboard;
			mPrevKeyboard = null;
			mInputView.setKeyboard(mCurKeyboard);

		}

		if (handleGesture()) { // The pressed keys formed a gesture, which has been handled
			return;
		}

		if ( FTPref.prefReadBoolean(getApplicationContext(), "delayed_mode", false) ) {
			if (handleDelayedMultiTap(primaryCode)) return;
		} else {
			if (handleDirectMultiTap(primaryCode)) return;
		}

		FTLog.d("FTB2","onKey() sendText is null for sure, falling down to normal procedure");

		if (primaryCode > -10016 && primaryCode < -10000) {
			// Handle macros here
			FTLog.d("FTB2","onKey() handling macro");
			String macro = FTPref.prefReadString(getApplicationContext(), "macro-" + FTPref.prefReadString(getApplicationContext(), "current_macro_keyboard") + primaryCode);
			FTLog.d("FTB2", "Will unescape string '" + macro + "'");
			String uMacro = StringEscapeUtils.unescapeJava(macro);
			FTLog.d("FTB2", "Sending unescaped string '" + uMacro + "'");


			flushDelayedMultiTap();
			getCurrentInputConnection().commitText(uMacro , 1);
			return;
		} else if (primaryCode != -10000) {
			switch (primaryCode) {
				case 10010: // Tab
					keyDownUp(KeyEvent.KEYCODE_TAB);
					break;
				case 10011: // Esc
					keyDownUp(KeyEvent.KEYCODE_ESCAPE);
					return;
				case 10012:
				case 10013:
				case 10017:
				case 10018:
				case 10019:
				case 10020:
					FTLog.d("FTB2","DPAD: handleNav");
					handleNav(primaryCode);
					return;
				case 10014: // Forward delete
					keyDownUp(KeyEvent.KEYCODE_FORWARD_DEL);
					return;
				case 10015: // PgUp
					keyDownUp(KeyEvent.KEYCODE_PAGE_UP);
					return;
				case 10016: // PgDw
					keyDownUp(KeyEvent.KEYCODE_PAGE_DOWN);
					return;
				case 10021: // Copy
					handleCopy();
					return;
				case 10022: // Paste
					handlePaste();
					return;
				case 10023: // Cut
					handleCut();
					return;
				case 10024:
					handleSEL();
					return;
				default:
					if (isWordSeparator(primaryCode)) {
						updateShiftKeyState(getCurrentInputEditorInfo()); // before sendKey, whose auto-capital it would undo
						sendKey(primaryCode);
					} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
						handleBackspace();
					} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
						handleShift();
					} else if (primaryCode == Keyboard.KEYCODE_DONE) {
						handleClose();
					} else if (primaryCode == FTKeyboardView.KEYCODE_OPTIONS) {
						return; // Not handled as a key press
					} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE
							&& mInputView != null) {
						Keyboard current = mInputView.getKeyboard();
						if (current == mSymbolsKeyboard) {
							current = mEnglishKeyboard;
						} else {
							current = mSymbolsKeyboard;
						}
						mInputView.setKeyboard(current);
						if (current == mSymbolsKeyboard) {
							current.setShifted(false);
						}
					} else {
						handleCharacter(primaryCode);
					}

					return;
			}
		}
	}

	private void handleSEL () {
		InputConnection ic = getCurrentInputConnection();
		switch (selMode) { // Possible values of selMode are -1, 0 and 1, see definition
			case -1: // we have to move cursor to the left, also set selection
				FTLog.d("FTB2", "handleSEL: setting selection to selStart, selStart: " + selStart);
				ic.setSelection(selStart, selStart);
				break;
			case 0:
				FTLog.d("FTB2", "handleSEL: selecting single character from selStart: " + selStart);
				selEnd = selStart + 1; // so selEnd points to the character to the right of selected character
				ic.setSelection(selStart, selEnd);
				selMode = 1;
				break;
			case 1:
				FTLog.d("FTB2", "handleSEL: setting selection to selEnd, selEnd: " + selEnd);
				ic.setSelection(selEnd, selEnd);
				break;
		}
	}

	private void handleCut() {
		handleCopy();
		getCurrentInputConnection().commitText("", 0);
	}

	private void selUP(InputConnection ic, ExtractedText txt) {
		FTLog.d("FTB2", "DPAD_UP, home anyway");
		do_selHOME(ic, txt.text.toString());
		switch (selMode) {
			case -1:
				FTLog.d("FTB2","DPAD_UP, -1");
				if (selStart > 0){
					FTLog.d("FTB2","DPAD_UP, selStart--: " + --selStart + "," + selEnd);
					ic.setSelection(selStart,selEnd);
					do_selHOME(ic, txt.text.toString());
				}

				FTLog.d("FTB2","DPAD_UP, end of -1");
				break;
			case 1:
				FTLog.d("FTB2","DPAD_UP, 1");
				if (selStart > 0){
					--selEnd;

					if (selStart == selEnd) {
						selStart--;
						selMode = -1; // This was that last selection of a single character
						// so we transition
					}
					ic.setSelection(selStart,selEnd);
				}
				break;
		}
	}

	private void selDOWN(InputConnection ic, ExtractedText txt) {
		FTLog.d("FTB2", "DPAD_DOWN, run selEND end anyway");
		do_selEND(ic, txt.text.toString());
		switch (selMode) {
			case -1:
				FTLog.d("FTB2","DPAD_UP, 1");
				if (selStart < selEnd + 1){
					++selStart;
					if (selStart == selEnd) { // This was that last selection of a single character
						selStart--; // so we transition
						selMode = -1;
					}
					ic.setSelection(selStart,selEnd);
					do_selHOME(ic, txt.text.toString());
				}
				break;
			case 1:
				FTLog.d("FTB2","DPAD_DOWN, 1");
				if (selEnd < txt.text.length() - 1) {
					++selEnd;
					FTLog.d("FTB2","DPAD_DOWN, selStart+=1: " + selStart + "," + selEnd);
					FTLog.d("FTB2","DPAD_DOWN, run second selEND");
					do_selEND(ic, txt.text.toString());
				}
				break;
		}
	}

	private void selLEFT(InputConnection ic) {
		FTLog.d("FTB2", "selLEFT, start");
		if (selStart == 0 && selMode == -1) {
			FTLog.d("FTB2","selStart == 0 and selMode == -1, bail out");
			return;
		}
		switch (selMode) {
			case -1:
				FTLog.d("FTB2", "selLEFT, mode -1");
				selStart--;
				ic.setSelection(selStart,selEnd);
				break;
			case 1:
				FTLog.d("FTB2", "selLEFT, mode 1");
				if ((selEnd - selStart) == 1) { // This is the last character in the sequence
					selStart--;
					selEnd--;         // So we transition to mode: selEnd is anchor, selStart rolls
					selMode = -1;
					ic.setSelection(selStart,selEnd);
					FTLog.d("FTB2","DPAD_LEFT, selEnd-selStart==1, " + selStart + "," + selEnd);
					break;
				}

				ic.setSelection(selStart,--selEnd);
				break;
		}
	}

	private void selRIGHT(InputConnection ic, ExtractedText txt) {
		switch (selMode) {
			case -1:
				if ((selEnd - selStart) == 1) { // This is the last character in the sequence
					selStart++;
					selEnd++;         // So we transition to mode: selStart is anchor, selEnd rolls
					selMode = 1;
					ic.setSelection(selStart,selEnd);
				} else {
					ic.setSelection(++selStart, selEnd );
				}
				break;
			case 1:
				if (selEnd >= txt.text.length()) {
					break;
				}
				ic.setSelection(selStart, ++selEnd);
				break;
		}
	}
	private void do_selHOME(InputConnection ic, String txt) {

		int indx;
		switch (selMode) {
			case -1:
				FTLog.d("FTB2", "selHOME, mode -1");
				indx = selStart;

				while (indx > 0) {
					indx--;
					if (txt.charAt(indx) == '\n') break;
				}
				// We have advanced to the newline character before line, so line begins with indx++
				if (indx != 0) indx++;

				selStart = indx;
				ic.setSelection(selStart,selEnd);
				break;
			case 1:
				FTLog.d("FTB2", "selHOME, mode 1");
				indx = selEnd;

				// If the selection ends right after a newline, step back over it first
				if (indx > 0 && txt.charAt(indx - 1) == '\n') indx--;

				while (indx > 0) {
					indx--;
					if (txt.charAt(indx) == '\n') break;
				}
				// We have advanced to the newline character before line, so line begins with indx++

				if (indx > selStart) { // We just advanced current selEnd
					FTLog.d("FTB2", "selHOME, indx > selStart");
					selEnd = indx + 1;

					ic.setSelection(selStart,selEnd);
				} else { // Do transition first then
					FTLog.d("FTB2", "selHOME, indx <= selStart");
					selMode = -1;
					selEnd = selStart;
					selStart = indx;

					FTLog.d("FTB2", "selHOME,indx transition, set selection to " + selStart + ", "+ selEnd);
					ic.setSelection(selStart,selEnd);
				}
				break;
		}
	}

	private void do_selEND(InputConnection ic, String txt) {
		int indx;

		FTLog.d("FTB2", "selEND begin");

		switch (selMode) {
			case -1:
				FTLog.d("FTB2", "selEND mode -1");
				indx = selStart;

				while (indx < txt.length() - 1) {
					indx++;
					if (txt.charAt(indx) == '\n') break;
				}
				// We have advanced to the newline character at the end of line

				if (++indx < selEnd) {
					selStart = indx;
					ic.setSelection(selStart,selEnd);
				} else { // We hit the selEnd char or beyond
					selStart = selEnd;
					selEnd = indx;
					ic.setSelection(selStart, selEnd);
					selMode = 1;
				}
				break;
			case 1:
				FTLog.d("FTB2", "selEND mode 1");
				if (selEnd >= txt.length()) {
					FTLog.d("FTB2", "selEND selEnd >= txt.length()");
					break;
				}

				if (txt.charAt(selEnd) == '\n') {
					FTLog.d("FTB2", "selEND charAt(selEnd) == \\n");
					break;
				}

				indx = selEnd;
				FTLog.d("FTB2", "selEND before while loop idx = " + indx);

				while (indx < txt.length() && txt.charAt(indx) != '\n' ) indx++;

				FTLog.d("FTB2", "selEND after while loop idx = " + indx);
				selEnd = indx;

				ic.setSelection(selStart, selEnd);
				break;
		}
	}


	private void handleSelection(int primaryCode) { // TODO: refactor me, too much repeat here!
		FTLog.d("FTB2","handleSelection()");
		if (selMode == 0) {
			FTLog.d("FTB2", "selMode == 0, bailing out");
			return;
		}

		boolean removeSel = true;
		switch (primaryCode) {
			case KeyEvent.KEYCODE_MOVE_HOME:
			case KeyEvent.KEYCODE_MOVE_END:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				removeSel = false;
				break;
			default:
		}
		if (removeSel) {
			FTLog.d("FTB2","selMode IS removed");
			selMode = 0;
			return;
		}
		FTLog.d("FTB2","selMode is NOT removed");

		InputConnection ic = getCurrentInputConnection();
		ExtractedText txt = ic.getExtractedText(new ExtractedTextRequest(), 0);
		if (txt == null) return; // the editor gives no text to move the selection over
		switch (primaryCode) {
			case KeyEvent.KEYCODE_MOVE_HOME:
				FTLog.d("FTB2", "do_selHOME invocation");
				do_selHOME(ic, txt.text.toString());
				break;
			case KeyEvent.KEYCODE_MOVE_END:
				FTLog.d("FTB2", "do_selEND invocation");
				do_selEND(ic, txt.text.toString());
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				FTLog.d("FTB2", "DPAD_LEFT handling begins");
				selLEFT(ic);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				FTLog.d("FTB2", "DPAD_RIGHT handling begins");
				selRIGHT(ic, txt);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				FTLog.d("FTB2", "DPAD_UP handling begins");
				selUP(ic, txt);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				selDOWN(ic, txt);
				break;
			default:
				break;
		}
	}

	private void handlePaste() {
		FTLog.d("FTB2", "Paste action");
		InputConnection ic = getCurrentInputConnection();
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager == null) {
			FTLog.e("FirmTouch", "ERROR: handlePaste() clipboardManger == null");
			return;
		}
		ClipData clip;
		try {
			clip = clipboardManager.getPrimaryClip();
		} catch (NullPointerException e) {
			FTLog.e("FirmTouch", "ERROR: handlePaste() setPrimaryClip fails with an exception '" + e + "'");
			return;
		}
		if ( clip == null ) return;
		if (  clip.getItemCount() > 0 ) {
			ic.commitText(clip.getItemAt(0).coerceToText(getApplicationContext()), 1);
		}
	}

	private void handleCopy() {
		FTLog.d("FTB2", "Copy action");
		InputConnection ic = getCurrentInputConnection();
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboardManager == null) {
			FTLog.e("FirmTouch", "ERROR: handleCopy() clipboardManger == null");
			return;
		}
		ClipData clip = ClipData.newPlainText("", ic.getSelectedText(0));
		try {
			clipboardManager.setPrimaryClip(clip);
		} catch ( NullPointerException e ) {
			FTLog.e("FirmTouch", "ERROR: handleCopy() setPrimaryClip fails with an exception '" + e + "'");
			return;
		}
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.clipboard_copy_toast), Toast.LENGTH_SHORT).show();
	}

	private void runTrial() {
    	FTLog.d("FTB2","Running link to market");
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		String url = getString(R.string.pro_version_url);
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		marketIntent.setData(  Uri.parse(url)  );
		marketIntent.setPackage("com.android.vending");
		try {
			startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
			viewInBrowser(getApplicationContext(), url);
		}
	}

	private static void viewInBrowser(Context context, String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(browserIntent);
		}
	}

	public void onText(CharSequence text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic == null) return;
		ic.beginBatchEdit();
		ic.commitText(text, 1);
		ic.endBatchEdit();
		updateShiftKeyState(getCurrentInputEditorInfo());
	}

    
    public boolean isShifted() {
        return mInputView.isShifted();
    }
    
    private void handleShift() {
        if (mInputView == null) {
            return;
        }
        
        Keyboard currentKeyboard = mInputView.getKeyboard();
        if (mEnglishKeyboard == currentKeyboard || mRussianKeyboard == currentKeyboard ) {
        	checkToggleCapsLock();
        	mInputView.setShifted(mCapsLock || !mInputView.isShifted());
        }
    }
    
    private void autoCap(int p) {
    	if (p==' ') {             // Switched from anything to space
    		
    		String q = getCurrentInputConnection().getTextBeforeCursor(2, 0).toString();
    		// Getting two last chars, the last one is the space
    		FTLog.d("FTB2","autoCap: p = '" + q + "'");
    		if (q.equals(". ") || q.equals("! ") || q.equals("? ")) {
    			if (FTPref.prefReadBoolean(getApplicationContext(), "autocap", false)) mInputView.setShifted(true);
    		}
    	}
	}
    
    private void handleCharacter(int primaryCode) {
    	
    	FTLog.d("FTB2", "handleCharacter: primaryCode = '" + primaryCode + "'");
        if (isInputViewShown()) {
            if (mInputView.isShifted()) {
                primaryCode = Character.toUpperCase(primaryCode);
                if (!mCapsLock) mInputView.setShifted(false);
            }
        }
        
        getCurrentInputConnection().commitText(String.valueOf((char) primaryCode), 1);
        autoCap(primaryCode);
        
        // Now lets implement vibration
		if (mHapticDelay > 0) {
			mVibrator.vibrate(mHapticDelay);
		}
    }
    
    private void handleClose() {
        requestHideSelf(0);
        mInputView.closing();

    }
    
    private void checkToggleCapsLock() {
		FTLog.d("FTB2","checkToggleCapsLock()");
		if (mCapsLock) {
			mCapsLock = false;
		} else {
			long now = System.currentTimeMillis();
			if (mLastShiftTime+800 > now) {
				mCapsLock = !mCapsLock;
				mLastShiftTime = 0;
			} else {
				mLastShiftTime = now;
			}
			mInputView.invalidate();
		}
    }
    
    private String getWordSeparators() {
        return mWordSeparators;
    }
    
    private boolean isWordSeparator(int code) {
        String separators = getWordSeparators();
        return separators.contains(String.valueOf((char)code));
    }


	private void unpressKeys() {
		for (FTKeyboard.FTKey k : ftKeys) {
			k.pressed = false;
		}
		mInputView.invalidate();
	}

	public void swipeRight() {
		unpressKeys();
		handleGesture();
	}
	
	public void swipeLeft() {
		unpressKeys();
		handleGesture();
	}

	public void swipeDown() {
		unpressKeys();
		handleGesture();
	}

	public void swipeUp() {
		unpressKeys();
		handleGesture();
	}

	public void onPress(int primaryCode) {
		FTLog.d("FTB2","onPress start, primaryCode = " + primaryCode);
		ftKeys.clear();
	}

	public void onRelease(int primaryCode) {
		FTLog.d("FTB2","onRelease primaryCode = " + primaryCode);
		unpressKeys();
	}
    
    private void chooseAndLaunchMacroKeyboard(String kb_num) {
    	FTPref.prefWriteString(getApplicationContext(), "current_macro_keyboard",  kb_num);
    	mPrevKeyboard = mCurKeyboard;
    	mCurKeyboard = mMacroKeyboard;
    	mInputView.setKeyboard(mCurKeyboard);
    	mInputView.invalidateAllKeys();
    }
    

	private boolean handleGesture() {

		final int MINLEN = 2;
		FTLog.d("FTB2","handleGesture() start");
		
		StringBuilder sb = new StringBuilder();
		for (FTKeyboard.FTKey k : ftKeys ) {
			sb.append((char) k.engcode);
		}

		String charseqStr = sb.toString();
		FTLog.d("FTB2","Char sequence = '" + charseqStr + "'");

		if (charseqStr.length() < MINLEN) return false; // Too short sequence, should take at least two letters

		flushDelayedMultiTap();

		FTGesture gest = findGesture(charseqStr);
		if (gest == null) {
			FTLog.d("FTB2", "handleGesture() gesture NOT found!");

			if (charseqStr.length() == 2) { // doubletap
				FTLog.d("FTB2", "handleGesture() Primary char 'gesture' (probable slip) found instead! charseqStr.length() = " + charseqStr.length());
				return false; // Not a gesture, doubletap probably
			}

			if (ftKeys.get(0) == ftKeys.get(ftKeys.size() - 1)) { // The swipe returned to the key it started on:
				// repeat the last character
				FTLog.d("FTB2", "handleGesture() repeat gesture found instead! charseqStr.length() = " + charseqStr.length());
				int idx = 0;
				for (FTKeyboard.FTKey fk : ftKeys) {
					if (fk == ftKeys.get(0)) {
						idx++;
					}
				}
				idx--; // To not count the starting key
				if (mCodeToRepeat == 1100) {
					handleBackspace();
					handleCharacter(1098); // ъ
				} else if (mCodeToRepeat == 1068) {
					handleBackspace();
					handleCharacter(1066); // Ъ
				} else {
					while (idx != 0) {
						handleCharacter(mCodeToRepeat);
						idx--;
					}
				}
				mPreviousCode = -1;
				mTaps = 1;
				return true;
			}

			mPreviousCode = -1;
			mTaps = 1;
			return true;
		}

//////////////////////////////////////
// Gesture found, now just handle it

		mPreviousCode = -1;
		mTaps = 1;

		FTLog.d("FTB2", "handleGesture() FOUND gesture: '" + gest.sequence + "', letter = '" + gest.letter + "', pos = " + gest.pos + "'");

		String txt = gest.action;

		switch (txt) { // handle each gesture
			case "%CONF": // Gesture editor
				FTLog.d("FTB2","launching intent");
				handleClose();
				Intent intent = new Intent(getApplicationContext(), FTGestureEditorActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case "%CLEAR": // Copy all text to the clipboard and clear it
				InputConnection ic = getCurrentInputConnection();

				String textBefore = ic.getTextBeforeCursor(99999999, 0).toString();
				CharSequence textAfter = ic.getTextAfterCursor(99999999, 0);
				String allText = textBefore + textAfter;
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

				if (clipboardManager == null) {
					FTLog.e("FirmTouch", "ERROR: clipboardManger == null");
					break;
				}

				ClipData clipData = ClipData.newPlainText("", allText);
				try {
					clipboardManager.setPrimaryClip(clipData);
				} catch ( NullPointerException e ) {
					FTLog.e("FirmTouch", "ERROR: setPrimaryClip fails with an exception '" + e + "'");
					break;
				}

				textBefore = ic.getTextBeforeCursor(100000000, 0).toString();
				ic.getSelectedText(0);

				ic.commitText("", 1);
				ic.deleteSurroundingText(100000000, 100000000);

				if (textBefore.length() > 0 &&
						Character.toUpperCase(textBefore.charAt(0)) == textBefore.charAt(0)
						) {
					mInputView.setShifted(true);
				}
				break;
			case "%BS":
				handleBackspace();
				break;
			case "%ENTER":
				keyDownUp(KeyEvent.KEYCODE_ENTER);
				break;
			case "%HIDE":
				handleClose();
				break;
			case "%DIRECT":
				FTPref.prefWriteBoolean(getApplicationContext(), "delayed_mode", false);
				Toast.makeText(getApplicationContext(), "Switched to direct mode.", Toast.LENGTH_SHORT).show();
				break;
			case "%DELAYED":
				FTPref.prefWriteBoolean(getApplicationContext(), "delayed_mode", true);
				Toast.makeText(getApplicationContext(), "Switched to delayed mode.", Toast.LENGTH_SHORT).show();
				break;
			case "%SHIFT":
				handleShift();
				break;

			////////////////////////////////// keyboard switching
			case "%EN":
				boolean isShifted = mCurKeyboard.isShifted(); // preserve caps state on keyboard switch
				mCurKeyboard = mEnglishKeyboard;
				mInputView.setKeyboard(mCurKeyboard);
				mCurKeyboard.setShifted(isShifted);
				FTPref.prefWriteString(getApplicationContext(), "current_keyboard", "en");
				break;
			case "%RU":
				isShifted = mCurKeyboard.isShifted(); // preserve caps state on keyboard switch
				mCurKeyboard = mRussianKeyboard;
				mInputView.setKeyboard(mCurKeyboard);
				mCurKeyboard.setShifted(isShifted);
				FTPref.prefWriteString(getApplicationContext(), "current_keyboard", "ru");
				break;
			case "%NUM/1":
				mPrevKeyboard = mCurKeyboard;
			case "%NUM":
				mCurKeyboard = mNumKeyboard;
				mInputView.setKeyboard(mCurKeyboard);
				break;
			case "%NAV":
				mCapsLock = false;
				mInputView.setShifted(false);
				mCurKeyboard = mNavKeyboard;
				mInputView.setKeyboard(mCurKeyboard);
				break;
			case "%SYM/1":
				mPrevKeyboard = mCurKeyboard;
			case "%SYM":
				mCurKeyboard = mSymbolsKeyboard;
				mInputView.setKeyboard(mCurKeyboard);
				break;
			case "%PUNCT/1":
				mPrevKeyboard = mCurKeyboard;
			case "%PUNCT":
				mCurKeyboard = mPunctKeyboard;
				mInputView.setKeyboard(mCurKeyboard);
				break;

			////////////////////////// macros
			case "%M1":
				chooseAndLaunchMacroKeyboard("1");
				break;
			case "%M2":
				chooseAndLaunchMacroKeyboard("2");
				break;
			case "%M3":
				chooseAndLaunchMacroKeyboard("3");
				break;
			case "%M4":
				chooseAndLaunchMacroKeyboard("4");
				break;
			case "%M5":
				chooseAndLaunchMacroKeyboard("5");
				break;
			case "%M6":
				chooseAndLaunchMacroKeyboard("6");
				break;
			case "%M7":
				chooseAndLaunchMacroKeyboard("7");
				break;
			case "%M8":
				chooseAndLaunchMacroKeyboard("8");
				break;

			///////////////// help and prefs
			case "%HELP":
				handleClose();
				intent = new Intent(getApplicationContext(), FTHelp.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case "%DW":
				deleteWord();
				break;
			case "%PREF":
				handleClose();
				intent = new Intent(getApplicationContext(), FTPrefActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				break;

			/////////////////////////////////////////// word modifiers
			case "%CAPW": {
				onText(StringUtils.capitalize(deleteWord()));
				mInputView.setShifted(false);
				break;
			}
			case "%UNCAPW": {
				onText(StringUtils.uncapitalize(deleteWord()));
				mInputView.setShifted(false);
				break;
			}
			case "%UPPERCASE": {
				onText(StringUtils.upperCase(deleteWord()));
				mInputView.setShifted(false);
				break;
			}
			case "%LOWERCASE": {
				onText(StringUtils.lowerCase(deleteWord()));
				mInputView.setShifted(false);
				break;
			}
			default:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrong_gesture_error_message) + txt + "'", Toast.LENGTH_SHORT).show();
				break;



		}

		mInputView.invalidate();
		return true;
	}
	
	
	private void handleBackspace() {
		
		InputConnection ic = getCurrentInputConnection();
		ExtractedText txt = ic.getExtractedText(new ExtractedTextRequest(), 0);

		if (txt != null && selStart != selEnd) {
			FTLog.d("SHIT","Extracted some selection, sending KEYCODE_DEL to kill selection");
			keyDownUp(KeyEvent.KEYCODE_DEL);
			return;
		}
		
		String q = getCurrentInputConnection().getTextBeforeCursor(1, 0).toString();
		boolean wasUppercase = (q.length() > 0 && Character.isUpperCase(q.charAt(0)));
		FTLog.d("SHIT","Trying to cut last char from surrounding text");
        getCurrentInputConnection().deleteSurroundingText(1, 0);
        mInputView.setShifted(wasUppercase);
    }
	
	
    // Deletes a word before the cursor
	// since we rely on the shift state of the output of this function later
	// we have to explicitly return it instead of simply setting state of shift button
	
    private String deleteWord() {
    	
    	final String separators = getWordSeparators();
    	InputConnection ic = getCurrentInputConnection();
    	ExtractedText etxt = ic.getExtractedText(new ExtractedTextRequest(), 0);
    	
    	if (etxt == null) return "";
    	String result = "";

		int before = ic.getTextBeforeCursor(Integer.MAX_VALUE, 0).toString().length();
		if (before == 0) return "";
		int curPos = selEnd;
		ic.setSelection(curPos, curPos);

		int i = 1;
		
		while (separators.indexOf(ic.getTextBeforeCursor(i, 0).charAt(0)) >= 0 && i<=before) {
			// Collecting separators before the cursor
			result = ic.getTextBeforeCursor(i, 0).charAt(0) + result;  // adding to the beginning of string
			i++;
		}
		while (separators.indexOf(ic.getTextBeforeCursor(i, 0).charAt(0)) < 0 && i<=before) {
			// Collecting the word itself
			result = ic.getTextBeforeCursor(i, 0).charAt(0) + result;  // adding to the beginning of string
			i++;
		}
		
		if (i>1) i--;  // i points one past the collected characters
		
		getCurrentInputConnection().deleteSurroundingText(i, 0);

        if (Character.isUpperCase(result.charAt(0))) {
        	mInputView.setShifted(true);
    	} else {
    		mInputView.setShifted(false);
        }
        return result;
    }

    // Firmtouch-specific hooks        
    
    public void pushseq(FTKeyboard.FTKey ftk) {
    	FTLog.d("FTB2","pushseq() start, lcode =y " + ftk.lcode);
		mInputView.invalidateAllKeys();
    	ftKeys.add(ftk);
    }

	public void startFTHelpOnKey(FTKeyboard.FTKey ftk) {
		handleClose();
		Intent intent = new Intent(getApplicationContext(), FTHelpOnKey.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("primary_key",   ftk.lcode);
		intent.putExtra("secondary_key", ftk.rcode);
		intent.putExtra("eng_key", ftk.engcode);
		startActivity(intent);
	}

	public void startEditMacro(FTKeyboard.FTKey ftk) {
		Intent intent = new Intent(getApplicationContext(), FTEditMacro.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("macro_edit_primary_key", Integer.toString(ftk.codes[0]));
		startActivity(intent);
	}
    
	private void setupLandscape() {
		FTPref.is_landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public void stopAutorepeat() {
		autorepeatingMode = false;
		FTLog.d("FTB2","Stopping autorepeat");
		unpressKeys();
	}

	public void startAutorepeat(int keyCode) {

		final int autorepeatDelay = FTPref.prefReadInt(getApplicationContext(), "autorepeatdelay", 15);

		autorepeatingMode = true; // before the thread starts, so that an early stop ends it
		Thread t = new Thread( () -> {

			while (autorepeatingMode) {
				switch (keyCode) {
					case 10012:
					case 10013:
					case 10017:
					case 10018:
					case 10019:
					case 10020:
						handleNav(keyCode);
						break;
					case 10014:
						keyDownUp(KeyEvent.KEYCODE_FORWARD_DEL);
						break;
					case 10015:
						keyDownUp(KeyEvent.KEYCODE_PAGE_UP);
						break;
					case 10016:
						keyDownUp(KeyEvent.KEYCODE_PAGE_DOWN);
						break;
					default:
						break;
				}
				SystemClock.sleep(autorepeatDelay);
				FTLog.d("FTB2", "Autorepeating code = " + keyCode);
			}
		});
		t.start();
	}
	
	private void handleNav(int primaryCode) {

		FTLog.d("FTB2","DPAD: handleNav begins(), selMode here is " + selMode);

		int ks;
		switch (primaryCode) {
			case 10012: ks = KeyEvent.KEYCODE_MOVE_HOME; break;
			case 10013: ks = KeyEvent.KEYCODE_MOVE_END; break;
			case 10017: ks = KeyEvent.KEYCODE_DPAD_UP; break;
			case 10018: ks = KeyEvent.KEYCODE_DPAD_DOWN; break;
			case 10019: ks = KeyEvent.KEYCODE_DPAD_LEFT; break;
			case 10020: ks = KeyEvent.KEYCODE_DPAD_RIGHT; break;
			default: return; 
		}

		if (selMode == 0) { // No selection
			keyDownUp(ks);
		} else {
			handleSelection(ks);
		}
	}
}
