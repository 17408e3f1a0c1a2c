/*
 * Tests for the phone that owns a party. Each test opens the create screen, types a name and
 * password, presses Start, and then checks the party the host's server stored, the music playing
 * with its notification, or leaving the party. createParty grants storage reading first, since
 * Start asks for it otherwise, and launchList grants location. The server's played list puts the
 * newest song first.
 */
package com.welnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welnebex.host.PartyServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 14 to 18: a party of this phone. */
public class OwnerTest extends AppFixture {
    /** Types the name and password and presses Start. */
    void start(PartyCreateActivity create, String name, String password) {
        ((EditText) create.findViewById(R.id.editTextPartyName)).setText(name);
        ((EditText) create.findViewById(R.id.editTextPassword)).setText(password);
        // Start is the last child of the radio group's parent layout, found by position rather
        // than by id.
        ViewGroup screen = (ViewGroup) create.findViewById(R.id.radioGroup).getParent();
        screen.getChildAt(screen.getChildCount() - 1).performClick();
        host.run();
    }

    PartyActivity createParty(String name, String password) {
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        start(openCreateScreen(), name, password);
        return (PartyActivity) host.follow();
    }

    @Test
    public void createsAPartyWithThePhonesMusicAndEntersItAsOwner() {
        PartyActivity party = createParty("Birthday", "yes");

        PartyServer.Party created = host.server.party(PartyActivity.partyCode);
        assertEquals("Birthday", created.name);
        assertEquals("yes", created.password);
        assertEquals(PartyListActivity.deviceUuid, created.owner);
        // Five songs, from the host's music; get(2) is the third, with its fields in TRACK_FIELDS
        // order.
        assertEquals(5, created.songs.size());
        assertEquals(Arrays.asList("3", "23", "night_drive.mp3", "Carla", "Night Drive", "<unknown>", "201000"),
                Arrays.asList(created.songs.get(2)));
        assertEquals("Birthday", party.getSupportActionBar().getTitle().toString());
        // A partyOwner of "1" marks this phone as the party's owner.
        assertEquals("1", PartyActivity.partyOwner);
    }

    @Test
    public void sendsTheChosenIcon() {
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        PartyCreateActivity create = openCreateScreen();

        create.findViewById(R.id.imageButtonPartyIcon).performClick();
        ChooseIconActivity icons = (ChooseIconActivity) host.follow();
        GridView grid = icons.findViewById(R.id.gridViewIcons);
        // There are 43 icons, at positions 0 to 42. Tapping 12 finishes the grid, and returnResult
        // hands its intent back to the create screen.
        assertEquals(43, grid.getAdapter().getCount());
        shadowOf(grid).performItemClick(12);
        assertTrue(icons.isFinishing());
        host.returnResult(create, icons);

        ImageView button = create.findViewById(R.id.imageButtonPartyIcon);
        assertEquals(R.mipmap.ic_partyicon_12, shadowOf(button.getDrawable()).getCreatedFromResId());
        // The user leaves the app and comes back to the same screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(create);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(create);
        start(create, "Icon Party", "");
        host.follow();
        assertEquals("12", host.server.party(PartyActivity.partyCode).icon);
    }

    @Test
    public void playsARandomSongThenTheWishedOneWithANotification() throws Exception {
        createParty("Dance Night", "");

        PartyServer.Party party = host.server.party(PartyActivity.partyCode);
        // played.get(0)[0] is the song number. Numbers start at 1, so it is shifted down by one to
        // index songs, and column 4 is TITLE.
        String random = party.played.get(0)[0];
        assertEquals(MusicService.currentTitle, party.songs.get(Integer.parseInt(random) - 1)[4]);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is the playback notification; its actions are Pause, then Next.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(MusicService.currentTitle, shadowOf(notification).getContentTitle().toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        assertEquals("Next", notification.actions[1].title.toString());

        otherPhoneWishes(PartyActivity.partyCode, "", "2");
        // After five minutes of main-looper time, the wished song 2 is playing and heads played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.run();

        assertEquals("Blue Hour", MusicService.currentTitle);
        assertEquals("2", party.played.get(0)[0]);
    }

    @Test
    public void pausesResumesAndSkipsFromTheButtonsAndTheNotification() throws Exception {
        createParty("Dance Night", "");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        PartyActivity.pauseButton.performClick();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_play, shadowOf(PartyActivity.pauseButton.getDrawable()).getCreatedFromResId());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Play", notification.actions[0].title.toString());

        // Sending the first action's pending intent resumes playback through the notification path
        // rather than the button, and the button's icon turns back to pause.
        notification.actions[0].actionIntent.send();
        host.run();
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_pause, shadowOf(PartyActivity.pauseButton.getDrawable()).getCreatedFromResId());

        // The wish must be on the server before the skip, so that Next plays song 5, titled Echo.
        otherPhoneWishes(PartyActivity.partyCode, "", "5");
        PartyActivity.nextButton.performClick();
        host.run();
        assertEquals("Echo", MusicService.currentTitle);

        otherPhoneWishes(PartyActivity.partyCode, "", "4");
        // The notification's second action, Next, does what the button does: the wished song 4,
        // Zebra, plays.
        shadowOf(notifications).getNotification(1).actions[1].actionIntent.send();
        host.run();
        assertEquals("Zebra", MusicService.currentTitle);
    }

    @Test
    public void startNeedsANameOfFiveLettersAndBothPermissions() {
        PartyCreateActivity create = openCreateScreen();

        // Four letters fail the name check with a toast. Five letters pass it, and then storage
        // reading is asked for, since it was not granted.
        start(create, "Abcd", "");
        assertEquals("The party name needs at least 5 letters", toast());
        start(create, "Abcde", "");
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(create).getLastRequestedPermission().requestedPermissions[0]);
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage granted but location denied, the next Start asks for coarse location
        // instead.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start(create, "Abcde", "");
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(create).getLastRequestedPermission().requestedPermissions[0]);

        // None of these attempts brought up a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theIconGridShowsIconNAtPositionNInSquareCells() {
        // Asks for position 42, the last cell, with no convertView and no parent.
        ImageView cell = (ImageView) new PartyIconAdapter(host.app).getView(42, null, null);

        assertEquals(R.mipmap.ic_partyicon_42, shadowOf(cell.getDrawable()).getCreatedFromResId());
        // Cells are 60 dp square, converted with the screen density and rounded: at density 1.5
        // that is 90 pixels.
        assertEquals(Math.round(60 * host.app.getResources().getDisplayMetrics().density), cell.getLayoutParams().width);
        assertEquals(cell.getLayoutParams().width, cell.getLayoutParams().height);
    }

    @Test
    public void ownerLeavesStoppingTheMusicAndDeletesTheParty() {
        PartyActivity party = createParty("Dance Night", "");
        String code = PartyActivity.partyCode;

        // Back shows leaveDialog. The owner's yes button leaves, and one second of looper time
        // lets the leaving finish.
        party.onBackPressed();
        PartyActivity.leaveDialog.findViewById(R.id.buttonYaDOwner).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(host.server.party(code));
        assertTrue(party.isFinishing());
        assertEquals(MusicService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
