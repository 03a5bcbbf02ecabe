/*
 * Opens the settings screen: sets ft_layout_preference as the content view, then places a new
 * FTPrefFragment in the android.R.id.content container.
 */
package net.syrofen.firmtouch;

public class FTPrefActivity extends androidx.appcompat.app.AppCompatActivity{
  
  @Override protected void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.ft_layout_preference);
    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FTPrefFragment()).commit();
    
  }

}
