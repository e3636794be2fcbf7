/*
 * Collects the synagogue ID from a single text field. The Done action, an Enter key press and the
 * save button all call saveSynagogueId. That method rejects an empty or overlong ID with a toast,
 * otherwise stores the ID through ApiConfig and opens MainActivity as a new task in place of this
 * screen.
 */
package com.galvevel.memorial;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks for the synagogue ID and saves it through ApiConfig.
 */
public class SetupActivity extends AppCompatActivity {
    private static final String TAG = "SetupActivity";

    private EditText synagogueIdInput;
    private Button saveButton;
    private TextView instructionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Initialize views
        synagogueIdInput = findViewById(R.id.synagogue_id_input);
        saveButton = findViewById(R.id.save_button);
        instructionText = findViewById(R.id.instruction_text);

        // Plain text without suggestions, with "Done" as the IME action.
        synagogueIdInput.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        synagogueIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        synagogueIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions can arrive with a null event, hence the null check. Matching Enter
                // only on ACTION_DOWN keeps the key's release from saving a second time.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    saveSynagogueId();
                    // Returning true consumes the action, so the keyboard does not also run its
                    // default handling.
                    return true;
                }
                return false;
            }
        });

        // Set up save button click listener
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSynagogueId();
            }
        });

        // Request focus for the input
        synagogueIdInput.requestFocus();
    }

    private void saveSynagogueId() {
        // Trimming first means a whitespace-only entry counts as empty, and the 20-character limit
        // applies to the trimmed text.
        String id = synagogueIdInput.getText().toString().trim();

        if (id.isEmpty()) {
            Toast.makeText(this, "הקלידו את מספר בית הכנסת", Toast.LENGTH_SHORT).show();
            synagogueIdInput.requestFocus();
            return;
        }

        if (id.length() > 20) {
            Toast.makeText(this, "המספר ארוך מדי (עד 20 תווים)", Toast.LENGTH_SHORT).show();
            synagogueIdInput.requestFocus();
            return;
        }

        ApiConfig.setSynagogueId(this, id);
        Log.d(TAG, "Synagogue ID saved: " + id);
        Toast.makeText(this, "מספר בית הכנסת נשמר", Toast.LENGTH_SHORT).show();

        // Start MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK empties the existing back stack, so pressing Back from
        // MainActivity does not return to this setup screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
