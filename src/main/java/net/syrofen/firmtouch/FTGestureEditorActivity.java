/*
 * Lists the stored gestures for the "en" translation in a RecyclerView. The gestures are a JSON
 * array kept in the preference file "gestures-en" under a key of the same name. Gson parses that
 * array into FTGesture objects, and FTGestureAdapter turns them into rows. The floating action
 * button only shows a placeholder snackbar.
 */
package net.syrofen.firmtouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class FTGestureEditorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gesture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show());

        // With no gesture JSON stored, the default "[]" gives an empty list.
        List<FTGesture> gestureList = loadGestures("en");
        // This check only logs; the list goes to the adapter whether or not it is null.
        if (gestureList==null) {
            FTLog.d("FTB2","Gesture list is null!");
        } else {
            FTLog.d("FTB2","Gesture list has passed, size = " + gestureList.size());
        }

        RecyclerView recyclerView = findViewById(R.id.ftrecycler_view);

        FTGestureAdapter adapter = new FTGestureAdapter(gestureList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }
    /**
     * The translation picks both the preference file name and the key inside it, so "en" reads key
     * "gestures-en" from file "gestures-en".
     */
    private ArrayList<FTGesture> loadGestures(String translation) {
        SharedPreferences nPrefs = getSharedPreferences("gestures-" + translation, Context.MODE_PRIVATE);
        String json = nPrefs.getString("gestures-" + translation, "[]");
        FTLog.d("FTB2","Json in prefs: '" + json + "'");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // FTGesture objects instead of generic maps.
        return gson.fromJson(json, new TypeToken<List<FTGesture>>(){}.getType());
    }
}
