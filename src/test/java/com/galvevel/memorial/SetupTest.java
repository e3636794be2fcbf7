/*
 * Checks the first-run setup path and the saved API settings. Started with no saved synagogue ID,
 * MainActivity finishes and starts SetupActivity. Setup refuses a blank ID and a 21-character one
 * with a toast each, storing nothing and starting nothing. An IME Done with a padded ID stores it
 * trimmed and starts a board that keeps running. A second test checks that ApiConfig.init reads
 * back a base URL and mode saved together in its preferences.
 */
package com.galvevel.memorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.host.BoardHost;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = BoardHost.SCREEN)
public class SetupTest {

    @Test
    public void withoutAnIdTheSetupRefusesBadIdsAndStartsTheBoardWithAGoodOne() {
        // Called first so that board.api.url is set before ApiConfig is first loaded.
        TestServer.url();
        // setup() drives the activity through create and resume; with no ID stored it finishes at
        // once and leaves SetupActivity as its next started activity.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        EditText input = setup.findViewById(R.id.synagogue_id_input);
        // Three spaces are empty once trimmed, so this takes the empty-input refusal.
        input.setText("   ");
        setup.findViewById(R.id.save_button).performClick();
        assertEquals("הקלידו את מספר בית הכנסת", ShadowToast.getTextOfLatestToast());
        // 21 characters, one more than the length setup accepts.
        input.setText("123456789012345678901");
        setup.findViewById(R.id.save_button).performClick();
        assertEquals("המספר ארוך מדי (עד 20 תווים)", ShadowToast.getTextOfLatestToast());
        // Neither refusal starts the board or stores an ID.
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(ApiConfig.isSynagogueIdConfigured(setup));

        // IME Done saves as the button does.
        input.setText(" 1 ");
        // Done goes through the same save path as the button, and the spaces around "1" are
        // trimmed away before storing.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("1", ApiConfig.getSynagogueId(setup));
        Intent board = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), board.getComponent().getClassName());
        // Compared exactly: the board starts in a fresh task that clears the one holding setup,
        // with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, board.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, board).setup().get();
        // Now that an ID is stored, the board stays instead of sending the user back to setup.
        assertFalse(main.isFinishing());
    }

    @Test
    public void aRestartLoadsTheModeSavedWithTheUrl() {
        TestServer.url();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes before returning, so init below sees both values.
        app.getSharedPreferences("ApiConfigPrefs", Context.MODE_PRIVATE).edit()
                .putString("api_base_url", "http://localhost:3000").putString("api_mode", "development").commit();
        // The saved URL is returned over the one that TestServer.url() put into board.api.url.
        assertEquals("http://localhost:3000", ApiConfig.init(app));
        assertTrue(ApiConfig.isDevelopment());
        assertFalse(ApiConfig.isProduction());
    }
}
