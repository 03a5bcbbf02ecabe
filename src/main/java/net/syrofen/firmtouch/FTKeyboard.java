/*
 * Builds FTKey objects from an XML layout and arranges ordinary keys into four columns with gaps
 * set in FTPref. Each FTKey constructor adds itself to keyList, scales its height by FTPref.yScale
 * and sets its y from its row number. When the superclass constructor returns, this constructor
 * takes the second key as the reference and recomputes the width and x of ordinary keys. getHeight
 * counts five rows when FTPref.free is set and four otherwise. Pressed keys with non-negative
 * codes go to FTIMS.pushseq.
 */
package net.syrofen.firmtouch;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;
import android.util.Xml;

import java.util.ArrayList;

public class FTKeyboard extends Keyboard {

    private final FTIMS mIMS;
    private final int xmlLayoutResId;
    private final int avgHeight;

    public int getXmlLayoutResId() {
        return xmlLayoutResId;
    }

    /**
     * FTKey constructors fill this list during super(), before this class's own field initializers
     * run. It has no initializer, so those entries survive; adding "= new ArrayList<>()" would
     * wipe them.
     */
    public ArrayList<FTKey> keyList;

    public FTKeyboard(Context context, int xmlLayoutResId, FTIMS ims) {
        super(context, xmlLayoutResId);
        mIMS = ims;
        this.xmlLayoutResId = xmlLayoutResId;
        /* now set dimensions for the whole keyboard, FTKey class covers only individual keys */

        int w = keyList.get(1).width;
        // Index 1 is used, so the layout must contain at least two keys. The height is taken after
        // yScale has been applied.
        avgHeight = keyList.get(1).height;

        for (FTKey key : keyList) {

            int fwidth = w * 4;
            int gapl = FTPref.leftgappercent * fwidth / 100;
            int gapm = FTPref.middlegappercent * fwidth / 100;
            int gapr = FTPref.rightgappercent * fwidth / 100;
            int gapTotal = gapl + gapm + gapr;
            int allFour = fwidth - gapTotal;
            // Example: w=100 and gaps of 10, 5 and 10 percent give fwidth=400, gaps of 40, 20 and
            // 40, allFour=300 and keyWidth=75.
            int keyWidth = allFour / 4;

            // Keys with codes -1515 and -100500 keep their own width and position. A colnum
            // outside 1 to 4, including the default -1, gets the new width but keeps its XML x.
            switch (key.codes[0]) {
                case -1515: continue; // the fixed width from createKeyFromXml
                case -100500: continue;// empty key in slave keyboard
                default:
                    key.width = keyWidth;
                    switch(key.colnum) {
                        // Continuing the example, columns start at x = 40, 115, 210 and 285; the
                        // last ends at 360, leaving the 40-pixel right gap up to 400.
                        case 1: key.x = gapl; break;
                        case 2: key.x = gapl + keyWidth; break;
                        case 3: key.x = gapl + keyWidth + gapm + keyWidth; break;
                        case 4: key.x = gapl + keyWidth + gapm + keyWidth + keyWidth; break;
                    }
            }
        }
    }
    @Override
    protected Key createKeyFromXml(Resources res, Keyboard.Row parent,
                                   int x, int y, XmlResourceParser parser) {
        Key key = new FTKey(res, parent, x, y, parser);
        if (key.codes[0] == -1515) {
            // The width is fixed here because the constructor's layout pass skips code -1515.
            key.width = 110;
        }
        return key;
    }
    @Override
    public int getHeight() {
        int h;
        // Example: first key height 60, avgHeight 60 and a bottom gap of 10 give 300+30=330 when
        // free and 240+24=264 otherwise.
        if (FTPref.free) {
            h = keyList.get(0).height * 5 +
                    (int)(avgHeight * 5 * FTPref.bottomgappercent/100f);
        } else {
            h = keyList.get(0).height * 4 +
                    (int)(avgHeight * 4 * FTPref.bottomgappercent/100f);
        }
        return h;
    }

    public class FTKey extends Key {
        /**
         * Set in onPressed; nothing in this class clears it.
         */
        boolean pressed = false;
        public final String type;
        public final int rownum;
        public final int colnum;
        public final int rcode;
        public final int lcode;
        public final int engcode;

        FTKey(Resources res, Keyboard.Row parent, int x, int y,
                      XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            // Unset ints fall back to -1.
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.ftkeyboard_key);
            type = a.getString(R.styleable.ftkeyboard_key_type);
            FTLog.d("FTKey.FTKey()","key type = " + type);
            rownum = a.getInt(R.styleable.ftkeyboard_key_rownum, -1);
            colnum = a.getInt(R.styleable.ftkeyboard_key_colnum, -1);
            rcode = a.getInt(R.styleable.ftkeyboard_key_rcode, -1);
            // lcode copies the primary code from the XML codes attribute, while rcode comes from
            // its own attribute.
            lcode = codes[0];
            engcode = a.getInt(R.styleable.ftkeyboard_key_engcode, -1);
            a.recycle();
            if (keyList == null) {
                keyList = new ArrayList<>();
            }
            keyList.add(this);
            FTLog.d("FTKey.FTKey()","rownum = #"+rownum + ", colnum = #" + colnum);
            FTLog.d("FTB2","Key height during FTkey creation = " + height);
            FTLog.d("FTB2","Key yScale = " + FTPref.yScale);
            // The scaled height sets y, so rows are assumed to be equal in height: rownum 3 with
            // height 60 gives y=120.
            height =  (int)(height*FTPref.yScale);
            this.y = height*(rownum-1);
            // Zeroing the height after y is set keeps the row position but makes the empty key
            // take no space when not free.
            if ((codes[0] == -100500) && !FTPref.free) height = 0; // slave keyboard
        }

        @Override
        public boolean isInside(int x, int y) {
            // For the cancel key the touch point is tested 10 px higher. The key then catches
            // touches up to 10 px below its bottom edge.
            int touchtarget = y;
            if (codes[0] == Keyboard.KEYCODE_CANCEL) touchtarget -= 10;
            return super.isInside(x, touchtarget);
        }

        @Override
        public void onPressed() {
            pressed = true;
            super.onPressed();
            // Negative codes return before pushseq, so only character keys reach the gesture
            // sequence.
            if (codes[0] < 0) {
                FTLog.d("onPressed()", "primary code < 0 is " + codes[0]);
                return;
            }
            // A space is logged as '.' to keep it visible.
            FTLog.d("FTB2","Pressed char = " + ((codes[0]==32)?'.':Character.toChars(codes[0])[0]));
            mIMS.pushseq(this);
        }
    }
}
