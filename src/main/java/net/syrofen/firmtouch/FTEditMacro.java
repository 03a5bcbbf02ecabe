/*
 * Edits the text and title of one macro stored in preferences. Each preference key is "macro-" or
 * "macro-title-", then the keyboard name saved under "current_macro_keyboard", then the
 * "macro_edit_primary_key" intent extra. On open, both fields are filled from those keys. Save
 * checks that the text parses as Java escapes, writes the text, writes or deletes the title, and
 * then leaves. Cancel leaves without writing anything.
 */
package net.syrofen.firmtouch;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.apache.commons.text.StringEscapeUtils;

public class FTEditMacro extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftedit_macro);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setTitle(getString(R.string.macro_editor_title_in_toolbar));
        setSupportActionBar(toolbar);

        // Read once here, so loading and saving both use the same keyboard prefix even if the
        // preference changes while the screen is open.
        final String currentmacrokeyboard = FTPref.prefReadString (getApplicationContext(), "current_macro_keyboard");

        /* fill screen from prefs if received a macro key */
        final EditText macroTextET = findViewById(R.id.editMacroText);
        final EditText macroTitleET = findViewById(R.id.editMacroTitle);
        /* Get Intent and its extras that called this activity and extract macro key */
        final Bundle extras = getIntent().getExtras();
        // Without extras both fields stay blank, and Save later writes nothing.
        if (extras != null) {
            final String macro_edit_primary_key = extras.getString("macro_edit_primary_key");
            macroTextET.setText (FTPref.prefReadString (getApplicationContext(), "macro-" + currentmacrokeyboard + macro_edit_primary_key));
            macroTitleET.setText (FTPref.prefReadString (getApplicationContext(), "macro-title-" + currentmacrokeyboard + macro_edit_primary_key));
        }
        Button cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(v -> {
            FTLog.d("FTEditMacro", "Cancel button rpessed");
            onBackPressed();
        });
        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(v -> {
            // Concatenating with "" turns the Editable into a plain String.
            String macrostring="" + macroTextET.getText();

            try {
                StringEscapeUtils.unescapeJava(macrostring);
            } catch (IllegalArgumentException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.macro_parsing_error_message) + macrostring + getString(R.string.macro_parser_error_message_part_2), Toast.LENGTH_LONG).show();
                return; // do not save macro
            }

            final Bundle extras1 = getIntent().getExtras();
            if (extras1 != null) {
                final String macro_edit_primary_key = extras1.getString("macro_edit_primary_key");
                FTPref.prefWriteString (getApplicationContext(), "macro-" + currentmacrokeyboard + macro_edit_primary_key, macrostring);
                String macrotitle = "" + macroTitleET.getText();
                // An empty title removes the stored key rather than saving an empty string.
                if (!macrotitle.equals("")) {
                    FTPref.prefWriteString(getApplicationContext(), "macro-title-" + currentmacrokeyboard + macro_edit_primary_key, macrotitle);
                } else {
                    FTPref.prefDelete (getApplicationContext(), "macro-title-" + currentmacrokeyboard + macro_edit_primary_key);
                }
                FTLog.d("FTEditMacro", "Save button rpessed to save '" + macroTextET.getText() + "' into macro '" + macro_edit_primary_key + "'");
            } else {
                FTLog.d("FTEditMacro", "Save button rpessed , but bundle is null!");
            }
            // This also runs when there were no extras, so the screen always closes after Save
            // unless the escape check failed.
            onBackPressed();
        });
    }
}
