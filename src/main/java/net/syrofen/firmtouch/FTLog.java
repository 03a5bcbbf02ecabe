/*
 * Sends error messages to android.util.Log.e, while d() discards its arguments.
 */
package net.syrofen.firmtouch;

class FTLog {
  
  static public void e(String tag, String message) {
    android.util.Log.e(tag, message);
  }
  
  static public void d(String tag, String message) {
    // Debug logging is disabled
  }

}
