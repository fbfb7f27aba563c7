/*
 * Opens the edit screen twice and taps done each time. The first run uses nickname mode (type 1)
 * for the second member's phone; the second uses signature mode (type 2) for the viewer. After
 * each run it waits for the activity to finish, then checks the text the StandIn server holds. For
 * the nickname it also checks the member row stored on the phone.
 */
package xyz.britetra.space.ui.mine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.britetra.space.R;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.StandIn;

/**
 * Editing a member's nickname (characters filtered, 24 at most) and one's own signature (120 at
 * most): the box keeps the new text, and so do the stored members.
 */
@RunWith(RobolectricTestRunner.class)
public class NickOrSignatureEditActivityTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds and sets up the activity from the intent, then sets the field's text, so any input
     * filters the screen put on the field apply to it.
     */
    private NickOrSignatureEditActivity edit(Intent intent, String text) throws InterruptedException {
        NickOrSignatureEditActivity activity = Robolectric.buildActivity(NickOrSignatureEditActivity.class, intent).setup().get();
        EditText content = activity.findViewById(R.id.et_content);
        content.setText(text);
        return activity;
    }

    @Test
    public void aMembersNicknameAndOwnSignatureAreKeptOnTheBox() throws Exception {
        String memberPhone = MineBox.withMember(standIn);

        Intent nick = new Intent(app, NickOrSignatureEditActivity.class).putExtra("type", 1).putExtra("user_uuid", memberPhone);
        NickOrSignatureEditActivity activity = edit(nick, "Ann Lee \u2603");
        EditText content = activity.findViewById(R.id.et_content);
        // The filter drops the space and the escaped symbol character.
        assertEquals("AnnLee", content.getText().toString());
        content.append("abcdefghijklmnopqrstu");
        // Appending 21 letters to the 6 kept ones would give 27. Only the first 18 are kept, which
        // caps the nickname at 24 characters.
        assertEquals("AnnLeeabcdefghijklmnopqr", content.getText().toString());
        activity.findViewById(R.id.btn_done).performClick();
        StandIn.await(activity::isFinishing);
        assertEquals("AnnLeeabcdefghijklmnopqr", standIn.server.getMember("2").get("nickName"));
        assertEquals("AnnLeeabcdefghijklmnopqr", BoxDatabase.getActiveUserInfo(app, memberPhone).getNickName());

        // 130 copies of 's', ten over the signature cap, so the saved text shows whether it was
        // cut to 120.
        String signature = new String(new char[130]).replace('\0', 's');
        activity = edit(new Intent(app, NickOrSignatureEditActivity.class).putExtra("type", 2), signature);
        activity.findViewById(R.id.btn_done).performClick();
        StandIn.await(activity::isFinishing);
        assertEquals(signature.substring(0, 120), standIn.server.getMember("1").get("signature"));
    }
}
