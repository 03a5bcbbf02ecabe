/*
 * Draws a soft keyboard whose keys are painted over the base KeyboardView rendering, and passes
 * touches and long presses on to the FTIMS held in mIMS. onDraw walks mIMS.mCurKeyboard.keyList
 * and picks a painter for each key by its type. Plain keys get gesture hints, their label and a
 * pressed dot. Macro keys show a stored macro title or text read through FTPref, and the other
 * listed types get a fixed symbol or a trial message. onTouchEvent and onLongPress write key state
 * into mIMS and start or stop autorepeat, macro editing or key help there. mIMS must be assigned
 * before the first touch or draw, because that code uses it without a null check.
 */
package net.syrofen.firmtouch;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.text.TextPaint;

public class FTKeyboardView extends android.inputmethodservice.KeyboardView {
  
  /**
   * Code sent to the keyboard action listener when the cancel key is long-pressed, as onLongPress
   * does below.
   */
  static final int KEYCODE_OPTIONS = -100;

  private final Paint mPaint;
  private final Rect mBounds;
  public FTIMS mIMS;

  /**
   * Pixel size read from R.dimen.preview_size, from which most text sizes, insets and dot radii
   * here are derived: 60 px gives labels of 25 px (/2.4), gesture hints of 12 px (/5) and dots of
   * radius 6 px (/10).
   */
  private final int scaledSize;
  
  /**
   * Loaded from R.array.trial_messages on the first drawTrial call that gets past the FTPref.free
   * check, and indexed by mIMS.trialMessagesIndex.
   */
  public String[] trialMessages;

  private final android.content.Context mContext;

  /**
   * Both typefaces are loaded from the app assets in each constructor; labels use mBold, while
   * gesture hints and macro text use mRegular.
   */
  private android.graphics.Typeface mBold, mRegular;
  public FTKeyboardView(android.content.Context context, android.util.AttributeSet attrs) {
    super(context, attrs);
    scaledSize=getResources().getDimensionPixelSize(R.dimen.preview_size);
    mPaint = new Paint();
    mBounds = new Rect();
    trialMessages = null;
    // Turns off the base class's pop-up preview of the pressed key.
    setPreviewEnabled(false);
    mBold = Typeface.createFromAsset(getContext().getAssets(), "DejaVuSans-Bold.ttf");
    mRegular = Typeface.createFromAsset(getContext().getAssets(), "DejaVuSans.ttf");
    mContext=context;
  }

  public FTKeyboardView(android.content.Context context, android.util.AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    scaledSize=getResources().getDimensionPixelSize(R.dimen.preview_size);
    mPaint = new Paint();
    mBounds = new Rect();
    mContext=context;
    setPreviewEnabled(false);
    mBold = Typeface.createFromAsset(getContext().getAssets(), "DejaVuSans-Bold.ttf");
    mRegular = Typeface.createFromAsset(getContext().getAssets(), "DejaVuSans.ttf");
  }

  @Override public boolean onTouchEvent(android.view.MotionEvent event) {
    // Coordinates are truncated to int for FTKey.isInside.
    int x = (int) event.getX();
    int y = (int) event.getY();
    if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
        // Every key that contains the touch point is visited, so if keys overlap, the last one in
        // keyList sets curRcode and curTime.
        for (FTKeyboard.FTKey curkey : mIMS.mCurKeyboard.keyList) {
            if (curkey.isInside(x, y)) {
                mIMS.curRcode=curkey.rcode;
                mIMS.curTime=event.getEventTime();
            }
        }
    }
    // Lifting the finger, or a cancelled touch, ends any autorepeat begun in onLongPress.
    if (event.getAction() == android.view.MotionEvent.ACTION_UP || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
        mIMS.stopAutorepeat();
    }
    // The base class still receives every event, so its own key detection and long-press timing
    // run as usual.
    return super.onTouchEvent(event);
  }

  @Override protected boolean onLongPress(Keyboard.Key pKey) {
    FTLog.d("FTB2", "onLongPress()");
    // Only the first code of the key decides the action; returning true tells the base class that
    // the long press has been handled.
    switch(pKey.codes[0]) {
      // Cursor and deletion keys repeat while held
      case 10012:
      case 10013:
      case 10014:
      case 10015:
      case 10016:
      case 10017:
      case 10018:
      case 10019:
      case 10020:
        FTLog.d("FTB2","onLongPress(): Autorepeat started");
        mIMS.startAutorepeat(pKey.codes[0]);
        return true;
      default:
        // Exclusive bounds accept -10015 through -10001, the macro codes used in FTPref.
        if(pKey.codes[0] > -10016 && pKey.codes[0] < -10000) {
          FTLog.d("FTKeyboardView", "onLongPress() Starting macro");
          // The cast requires the pressed key to be an FTKey.
          mIMS.startEditMacro((FTKeyboard.FTKey)pKey);
          return true;
        } else {
          // Any other key shows its help first. The cancel key also sends KEYCODE_OPTIONS to the
          // listener with no key codes, and other keys fall through to the base class handling.
          mIMS.startFTHelpOnKey((FTKeyboard.FTKey)pKey);
          if(pKey.codes[0] == android.inputmethodservice.Keyboard.KEYCODE_CANCEL) {
            getOnKeyboardActionListener().onKey(KEYCODE_OPTIONS, null);
            return true;
          }
          return super.onLongPress(pKey);
        }
    }
  }

  /**
   * Draws a bold white ☒ at the full scaledSize, centred horizontally, with its baseline at two
   * thirds of the key height.
   */
  private void drawExitMacroKey(android.graphics.Canvas canvas, FTKeyboard.FTKey pKey) {
    mPaint.setColor(Color.WHITE);
    mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
    mPaint.setTextSize(scaledSize);
    mPaint.setTypeface(mBold);
    mPaint.setAntiAlias(true);
    canvas.drawText("\u2612", pKey.x+pKey.width/2, pKey.y+pKey.height/3*2, mPaint); // Ballot box with X
  }

  /**
   * Draws pLine as up to three left-aligned lines inside a key that starts at pX and is pWidth
   * wide, each line starting pWidth/10 from the left edge. The text size ignores the caller's
   * setting and follows the canvas area: a 1000x250 canvas gives sqrt(250000)/250*18 = 36 px.
   */
  private void drawWrappedLine(String pLine, float pX, float pY, float pWidth, float pLineH, android.graphics.Paint pPaint, android.graphics.Canvas pCanvas) {
    pPaint.setTextSize((float)((Math.sqrt(pCanvas.getWidth()*pCanvas.getHeight())/250.0)*18.0 ));
    // Height of one line of text, widened by the stroke width when the paint outlines glyphs; it
    // sets the first baseline below pY.
    float textHeight = pPaint.descent()-pPaint.ascent();
    if((pPaint.getStyle() == Paint.Style.FILL_AND_STROKE)||(pPaint.getStyle() == Paint.Style.STROKE))
      textHeight += pPaint.getStrokeWidth();
    String str = "";
    // Each pass takes a prefix of the remaining text, draws it and drops it, so three passes use
    // up the text from front to back; once the text runs out, later passes draw empty strings.
    for(int np = 0; np<3; np++) {
      // pX cancels out of the test, which stops at the first prefix wider than 0.7 * pWidth (past
      // 70 px for a 100 px key); if no prefix is that wide, str ends as the whole remainder.
      for(int i = 0; i<=pLine.length(); i++) {
        str = pLine.substring(0, i);
        if((pX+pPaint.measureText(str)+pWidth/10.0f) > (pX+pWidth-pWidth/5.0f)) break;
      }
      pLine = pLine.substring(str.length());
      // On the last line, if text is still left over, the final two characters are replaced by an
      // ellipsis; a line of two characters or fewer is drawn unchanged.
      if((np == 2)&&(pLine.length() > 0)&&(str.length() > 2)) {
        str = str.substring(0, str.length()-2)+"\u2026";
      }
      // Baselines step down by half of pLineH per line, starting one text height below pY.
      pCanvas.drawText(str, pX+pWidth/10.0f, pY+textHeight+(pLineH/2.0f*np), pPaint);
    }
  }

  /**
   * Draws the current trial message only while FTPref.free is set, centred on the key in the bold
   * label style of drawNormalKey.
   */
  private void drawTrial(android.graphics.Canvas canvas, FTKeyboard.FTKey pKey) {
    if(!FTPref.free) {
      return;
    }
    if(trialMessages == null) trialMessages = getResources().getStringArray(R.array.trial_messages);

    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    String str = trialMessages[mIMS.trialMessagesIndex];
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
    textPaint.setTextSize(scaledSize/3);
    textPaint.getTextBounds(str, 0, str.length(),  mBounds);
    textPaint.setTypeface(mRegular);
    textPaint.setAntiAlias(true);

    mPaint.setColor(Color.WHITE);
    mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
    mPaint.setTextSize(scaledSize/2.4f);
    mPaint.setTypeface(mBold);
    mPaint.setAntiAlias(true);

    canvas.drawText(str, pKey.x+pKey.width/2, pKey.y+pKey.height/3*2, mPaint);
  }

  /**
   * Shows what a macro key will type, read from a preference named after the current macro
   * keyboard and the key code: keyboard "1" with code -10003 gives "macro-1-10003", the same form
   * FTPref.initKeywords builds. An empty or missing macro draws nothing, and a non-empty
   * "macro-title-" entry is shown in place of the text.
   */
  private void drawNormalMacroKey(android.graphics.Canvas canvas, FTKeyboard.FTKey pKey) {
    String macroKeyboard = FTPref.prefReadString(mContext, "current_macro_keyboard");
    String str = FTPref.prefReadString(mContext, "macro-"+macroKeyboard+pKey.codes[0]);
    if(str.equals("")) {
      return;
    }
    // Both kinds of line break become the return symbol, so a multi-line macro still fits on the
    // key's wrapped lines.
    str = str.replace('\n', '\u23CE');
    str = str.replace('\r', '\u23CE');
    String txt = FTPref.prefReadString(mContext, "macro-title-"+macroKeyboard+pKey.codes[0]);
    if(txt.equals("")) txt=str;

    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
    textPaint.setTextSize(scaledSize/2);
    textPaint.getTextBounds(txt, 0, txt.length(),  mBounds);
    textPaint.setTypeface(mRegular);
    textPaint.setAntiAlias(true);

    // The line height is measured at scaledSize/2 with the regular typeface, before
    // drawWrappedLine replaces the text size.
    Paint.FontMetrics fm = textPaint.getFontMetrics();
    float lineHeight = fm.bottom - fm.top + fm.leading;
    drawWrappedLine(txt, pKey.x, pKey.y, pKey.width, lineHeight, textPaint, canvas);
  }
  
  /**
   * Overlays a plain key with a hint for each gesture whose letter begins with the key's engcode,
   * the shift-state dot, the centred label, and a red centre dot while the key is pressed.
   */
  private void drawNormalKey(android.graphics.Canvas canvas, FTKeyboard.FTKey pKey) {
      // Draw gesture labels on the key
      for(FTGesture curgesture : mIMS.gestures) {
	// Incomplete entries are skipped, and so is an empty letter, on which charAt(0) throws.
	if(curgesture == null) continue;
	if(curgesture.letter == null || curgesture.letter.isEmpty()) continue;
	if(curgesture.pos == null) continue;
	if(curgesture.label == null) continue;
	if(pKey.engcode == curgesture.letter.charAt(0)) {
	  // Hints with pos "l" go in red near the bottom right; hints with pos "u" go in blue near the
	  // top left, with the baseline 1.5 text heights below the top. Any other pos draws no hint.
	  // The inset Math.round(scaledSize/5) is taken after integer division, so 62 gives 12.
	  if(curgesture.pos.equals("l")) {
	    mPaint.setColor(Color.RED);
	    mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
	    mPaint.setTextSize(scaledSize/5);
	    mPaint.getTextBounds(curgesture.label, 0, curgesture.label.length(),  mBounds);
	    mPaint.setTypeface(mRegular);
	    mPaint.setAntiAlias(true);
	    canvas.drawText(curgesture.label, pKey.x+pKey.width-mBounds.width()-Math.round(scaledSize/5), pKey.y+pKey.height-mBounds.height()/2, mPaint);
	  } else if(curgesture.pos.equals("u")) {
	    mPaint.setColor(Color.BLUE);
	    mPaint.setTextAlign(android.graphics.Paint.Align.LEFT);
	    mPaint.setTextSize(scaledSize/5);
	    mPaint.getTextBounds(curgesture.label, 0, curgesture.label.length(),  mBounds);
	    mPaint.setTypeface(mRegular);
	    mPaint.setAntiAlias(true);
	    canvas.drawText(curgesture.label, pKey.x+Math.round(scaledSize/5), pKey.y+mBounds.height()+mBounds.height()/2.0f, mPaint);
	  }
	  // The gesture with exactly this label also shows the shift state as a dot at the bottom
	  // left: red for caps lock, green for shift, grey otherwise; caps lock takes precedence when
	  // both hold.
	  if(curgesture.label.equals("SHIFT \u25b2\u25b2")) {
	    if(mIMS.mCapsLock) mPaint.setColor(Color.RED);
	    else if(mIMS.isShifted()) mPaint.setColor(Color.GREEN);
	    else mPaint.setColor(Color.GRAY);
  	  	canvas.drawCircle(pKey.x+scaledSize/5, pKey.y+pKey.height-(scaledSize/5), scaledSize/10, mPaint);
	  }
	}
      }
      if (pKey.label != null) {
	mPaint.setColor(Color.WHITE);
	// A SEL label turns blue while mIMS.selMode is non-zero.
	if(pKey.label.equals("SEL") && mIMS.selMode != 0) {
	  mPaint.setColor(Color.BLUE);
	}
	mPaint.setTextAlign(android.graphics.Paint.Align.CENTER);
	mPaint.setTextSize(scaledSize/2.4f);
	mPaint.setTypeface(mBold);
	mPaint.setAntiAlias(true);
	// height/3 is truncated before it is doubled, so a height of 100 puts the baseline 66 px down
	// and a height of 90 puts it 60 px down.
	canvas.drawText(pKey.label.toString(), pKey.x+pKey.width/2, pKey.y+pKey.height/3*2, mPaint);
      }
      if(pKey.pressed) {
	mPaint.setColor(Color.RED);
	canvas.drawCircle(pKey.x+pKey.width/2, pKey.y+pKey.height/2, scaledSize/10, mPaint);
      }
  }
  
  /**
   * The base class paints the keys first, then each key gets an overlay chosen by its type; a null
   * type means a plain key, and any type not listed gets no overlay.
   */
  public void onDraw(android.graphics.Canvas canvas){
    super.onDraw(canvas);
    for (FTKeyboard.FTKey pKey : mIMS.mCurKeyboard.keyList) {
      if(pKey.type == null) {
        drawNormalKey(canvas, pKey);
      } else {
        switch(pKey.type) {
          case "macro":
            FTLog.d("onDraw()", "macro key draw");
            drawNormalMacroKey(canvas, pKey);
            break;
          case "macro_exit":
            FTLog.d("onDraw()", "macro exit draw");
            drawExitMacroKey(canvas, pKey);
            break;
          case "trial":
            FTLog.d("onDraw()", "trial key draw, do nothing");
            drawTrial(canvas, pKey);
            break;
        }
      }
    }
  }
}
