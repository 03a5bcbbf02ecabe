/*
 * Wraps the app's default SharedPreferences in typed read and write helpers, holds static settings
 * that other classes share, and copies a whitelisted set of preferences to and from the clipboard
 * as text. exportConf writes the line "i.version=1", then one "type.key=value" line for each
 * whitelisted key that is stored, with type s, i or b; importConf reads that format back. Both
 * take their key list from initKeywords, and import writes only keys on that list. The write
 * helpers use apply(), so changes reach storage asynchronously.
 */
package net.syrofen.firmtouch;

class FTPref {
  static public final boolean debug=false;
  /**
   * When set, FTKeyboardView.drawTrial draws trial messages; otherwise it draws nothing.
   */
  static public boolean free;
  public static int bottomgappercent;
  public static int leftgappercent;
  public static int middlegappercent;
  public static int rightgappercent;
  public static float yScale;
  public static boolean is_landscape;

  /**
   * Returns "" when the key is absent, which drawNormalMacroKey treats as no macro.
   */
  static public String prefReadString(android.content.Context pCtx, String pPref) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    return prefs.getString(pPref, "");
  }
  static public void prefWriteString(android.content.Context pCtx, String pPref, String pValue) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    android.content.SharedPreferences.Editor edit = prefs.edit();
    edit.putString(pPref, pValue);
    edit.apply();
  }
  static public int prefReadInt(android.content.Context pCtx, String pPref, int pDefault) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    return prefs.getInt(pPref, pDefault);
  }
  static public void prefWriteInt(android.content.Context pCtx, String pPref, int pValue) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    android.content.SharedPreferences.Editor edit = prefs.edit();
    edit.putInt(pPref, pValue);
    edit.apply();
  }
  static public boolean prefReadBoolean(android.content.Context pCtx, String pPref, boolean pDefault) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    return prefs.getBoolean(pPref, pDefault);
  }
  static public void prefWriteBoolean(android.content.Context pCtx, String pPref, boolean pValue) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    android.content.SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(pPref, pValue);
    edit.apply();
  }


  /**
   * Whitelist for export and import: 13 settings plus 8x15 macro texts and 8x15 titles, 253 keys
   * in all.
   */
  static private java.util.ArrayList<String> initKeywords() {
    java.lang.String[] keywordsa = {
      "keyboard_portrait_height",
      "keyboard_portrait_leftgap",
      "keyboard_portrait_middlegap",
      "keyboard_portrait_rightgap",
      "keyboard_portrait_bottomgap",
      "keyboard_landscape_height",
      "keyboard_landscape_leftgap",
      "keyboard_landscape_middlegap",
      "keyboard_landscape_rightgap",
      "keyboard_landscape_bottomgap",
      "autocap",
      "hapticfeedback",
      "delayed_mode"
    };
    java.util.ArrayList<String> keywords = new java.util.ArrayList<String>(java.util.Arrays.asList(keywordsa));
    // Macro texts and titles for every macro keyboard and macro key
    for(int i=1; i<=8; i++) {
      // j runs from -10015 to -10001, the macro key codes that FTKeyboardView.onLongPress accepts.
      for(int j=-10015; j<-10000; j++) {
        // j is negative, so the minus sign acts as separator: 1 and -10015 give "macro-1-10015".
        keywords.add("macro-"+i+j);
	keywords.add("macro-title-"+i+j);
      }
    }
    return keywords;
  }

  /**
   * Puts clipstr on the clipboard as plain text labelled "ftb2clip". A missing clipboard service,
   * or a NullPointerException from setPrimaryClip, is only logged, and the caller is not told.
   */
  static private void setClip(android.content.Context ctx, String clipstr) {
    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    if(clipboardManager == null) {
      FTLog.e("FirmTouch", "ERROR: setClip() clipboardManger == null");
      return;
    }
    android.content.ClipData clip = android.content.ClipData.newPlainText("ftb2clip", clipstr);
    try {
      clipboardManager.setPrimaryClip(clip);
    } catch(NullPointerException e) {
      FTLog.e("FirmTouch", "ERROR: setPrimaryClip fails with an exception '"+e+"'");
    }
  }

  /**
   * Finds the stored type of pPref by scanning every stored entry: it returns "s", "i" or "b" for
   * String, Integer or Boolean, and null when the key is absent or holds another type such as
   * Float or Long. exportConf calls it once per whitelisted key, so each export scans the whole
   * map 253 times.
   */
  static private String prefGetClass(android.content.Context pCtx, String pPref) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    java.util.Map<String,?> keys = prefs.getAll();
    for(java.util.Map.Entry<String,?> entry : keys.entrySet()) {
      FTLog.d("map values", entry.getKey() + ": " + entry.getValue().toString());
      FTLog.d("data type", entry.getValue().getClass().toString());
      if(entry.getKey().equals(pPref)) {
        if(entry.getValue().getClass().equals(String.class)) return "s";
        if(entry.getValue().getClass().equals(Integer.class)) return "i";
        if(entry.getValue().getClass().equals(Boolean.class)) return "b";
      }
    }
    return null;
  }

  /**
   * Copies the whitelisted preferences to the clipboard, skipping keys that were never stored, so
   * a fresh install exports only the version line. With pReadLayoutOnly true, only names starting
   * with "macro" pass, that is the macro texts and titles, and the thirteen plain settings are
   * left out.
   */
  static public void exportConf(android.content.Context pCtx, android.content.res.Resources pRes, boolean pReadLayoutOnly) {
    java.util.ArrayList<String> keywords = initKeywords();
    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) pCtx.getApplicationContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    if(clipboardManager == null) {
      android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_obtaining_clipboard), android.widget.Toast.LENGTH_LONG).show();
      FTLog.e("FTB2","Error obtaining clipboard!");
      return;
    }
    StringBuilder clipstr = new StringBuilder();
    clipstr.append("i.version=1\n");
    for(java.lang.String keyword : keywords) {
      java.lang.String prefclass = prefGetClass(pCtx, keyword);
      if(prefclass == null) continue; //Variable does not exist
      if(pReadLayoutOnly) {
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("^macro.*");
        java.util.regex.Matcher m = p.matcher(keyword);
        if(!m.matches()) continue;
      }
      switch(prefclass) {
        case "s":
          // escapeJava keeps each value on one line: a macro "a", newline, "b" is written as
          // s.macro-1-10003=a\nb, which importConf reverses with unescapeJava.
          clipstr.append("s.").append(keyword).append("=").append(org.apache.commons.text.StringEscapeUtils.escapeJava(FTPref.prefReadString(pCtx, keyword))).append("\n");
          break;
        case "i":
          // The -1 and false defaults are not reached here, because prefGetClass has just found
          // the key stored with this type.
          clipstr.append("i.").append(keyword).append("=").append(FTPref.prefReadInt(pCtx, keyword, -1)).append("\n");
          break;
        case "b":
          clipstr.append("b.").append(keyword).append("=").append(FTPref.prefReadBoolean(pCtx, keyword, false)).append("\n");
          break;
        default:
          clipstr.append("KEYERROR:").append(keyword).append("\n");
      }
    }
    setClip(pCtx, clipstr.toString());
    android.widget.Toast.makeText(pCtx, pRes.getString(R.string.successful_configuration_export), android.widget.Toast.LENGTH_SHORT).show();
  }

  /**
   * Reads the clipboard's first item and applies its lines as preferences. Each valid line is
   * written as soon as it is parsed, so the first bad line stops the import with a toast but
   * leaves the lines before it in place.
   */
  static public void importConf(android.content.Context pCtx, android.content.res.Resources pRes) {
    java.util.ArrayList<String> keywords = initKeywords();
    FTLog.e("FTB2", "importConf() started");
    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) pCtx.getApplicationContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    if(clipboardManager == null) {
      android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_obtaining_clipboard), android.widget.Toast.LENGTH_LONG).show();
      FTLog.e("FTB2","Error obtaining clipboard!");
      return;
    }
    if(clipboardManager.getPrimaryClip() == null) {
      android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_empty_clipboard), android.widget.Toast.LENGTH_LONG).show();
      FTLog.e("FTB2","Empty clipboard");
      return;
    }
    // Only the first clip item is read; getText() returns null for an item that holds no text.
    CharSequence clipText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
    if(clipText == null) {
      android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_empty_clipboard), android.widget.Toast.LENGTH_LONG).show();
      FTLog.e("FTB2","Empty clipboard");
      return;
    }
    String strConf = clipText.toString();
    FTLog.d("FTB2", "Importing: "+strConf);
    // Splits on LF or CRLF and drops trailing empty lines. Empty text yields one empty line, and
    // line breaks alone yield none; both fail the version check.
    String[] lines = strConf.split("\\r?\\n");
    // find() looks for the pattern anywhere in the first line; the captured number is only logged,
    // and no version is refused.
    java.util.regex.Pattern p = java.util.regex.Pattern.compile("i.version=([0-9]+)");
    java.util.regex.Matcher m = p.matcher(lines.length > 0 ? lines[0] : "");
    if(!m.find()) {
      android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_no_version_number), android.widget.Toast.LENGTH_LONG).show();
      FTLog.e("FTB2","Version string not found!");
      return;
    }
    if(m.group(1) != null) {
      FTLog.d("FTB2", "Importing config version #"+Integer.parseInt(m.group(1)));
    } else {
      android.widget.Toast.makeText(pCtx, R.string.m_group_error_msg, android.widget.Toast.LENGTH_LONG).show();
      FTLog.e("FTB2","Version string not found!");
      return;
    }

    // Every line after the first must match the pattern, so a blank line in the middle ends the
    // import.
    for(String line : java.util.Arrays.copyOfRange(lines, 1, lines.length)) {
      // Group 1 is the type tag, group 2 the key up to the first "=", and group 3 the rest of the
      // line: "i.keyboard_portrait_height=40" gives i, keyboard_portrait_height and 40. The type
      // comes from the line, not from what is already stored.
      p = java.util.regex.Pattern.compile("^([a-zA-Z0-9]+)\\.([a-z_A-Z0-9-]+)=(.*)");
      m = p.matcher(line);
      if(!m.find()) {
        android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_parsing_import_line)+"'"+line+"'", android.widget.Toast.LENGTH_LONG).show();
        FTLog.e("FTB2", "Error parsing line '"+line+"'");
        return;
      } else {
        // A key outside initKeywords is refused even when the line is well formed.
        if(!keywords.contains(m.group(2))) {
          android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_unknown_keyword)+"'"+m.group(2)+"'", android.widget.Toast.LENGTH_LONG).show();
          FTLog.e("FTB2", "Parse error: unknown keyword while parsing line '"+m.group(2)+"'");
          return;
        }
        switch(m.group(1)) {
          case "s":
            java.lang.String value;
            try {
              value = org.apache.commons.text.StringEscapeUtils.unescapeJava(m.group(3));
	    } catch(IllegalArgumentException e) {
              android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_parsing_unicode)+" '"+line+"'", android.widget.Toast.LENGTH_LONG).show();
	      FTLog.e("FTB2", "Parse error: unicode problem parsing line '"+line+"'");
              return;
	    }
            FTPref.prefWriteString(pCtx, m.group(2), value);
            break;
          case "i":
            try {
              FTPref.prefWriteInt(pCtx, m.group(2), Integer.parseInt(m.group(3)));
            } catch(java.lang.NumberFormatException e) {
              android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_parsing_integer_value)+"'"+line+"'", android.widget.Toast.LENGTH_LONG).show();
              FTLog.e("FTB2", "Error parsing line '"+line+"'");
              return;
            }
            break;
          case "b":
            // Only the exact lowercase words true and false are accepted.
            switch(m.group(3)) {
              case "true":
                FTPref.prefWriteBoolean(pCtx, m.group(2), true);
                break;
              case "false":
                FTPref.prefWriteBoolean(pCtx, m.group(2), false);
                break;
              default:
                android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_parsing_boolean_value)+" '"+line+"'", android.widget.Toast.LENGTH_LONG).show();
                FTLog.e("FTB2", "Error parsing line '"+line+"'");
                return;
            }
            break;
          default:
            android.widget.Toast.makeText(pCtx, pRes.getString(R.string.error_parsing_unknown_variable_type)+"'"+line+"'", android.widget.Toast.LENGTH_LONG).show();
            FTLog.e("FTB2", "Error parsing line '"+line+"'");
            return;
        }
      }
    }
    android.widget.Toast.makeText(pCtx, pRes.getString(R.string.successful_configuration_import), android.widget.Toast.LENGTH_SHORT).show();
  }
  
  /**
   * Removes pPref through commit(), which writes synchronously, unlike the apply() used by the
   * write helpers.
   */
  static public void prefDelete(android.content.Context pCtx, String pPref) {
    android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(pCtx);
    prefs.edit().remove(pPref).commit();
  }
}
