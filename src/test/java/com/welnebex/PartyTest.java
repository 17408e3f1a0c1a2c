/*
 * Tests a guest in the other phone's party. The party is made with SONGS and joined from the list,
 * and then the tabs, wishes, reloads, party data and leaving are checked. enter() fills the shared
 * fields code and party; tests that build the party themselves must set both, since tabList,
 * selectTab and assertWished read them. All tabs share the one list view R.id.listView, whose rows
 * change with the selected tab. Song numbers refer to SONGS: 1 Night Train, 2 Apple Tree, 3
 * Moonlight, 4 River, 5 Sunday, 6 Wind.
 */
package com.welnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** Jobs 6 to 13: a guest inside another phone's party. */
public class PartyTest extends AppFixture {
    PartyActivity party;
    String code;

    PartyActivity enter(String password) throws Exception {
        code = otherPhonesParty("Pool Party", password);
        // The same password is used to create the party and to join it, so the join passes its
        // check.
        return party = join("Pool Party", password);
    }

    void selectTab(int index) {
        ActionBar actionBar = party.getSupportActionBar();
        actionBar.selectTab(actionBar.getTabAt(index));
        host.run();
    }

    ListView tabList() {
        return party.findViewById(R.id.listView);
    }

    void tapRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        host.run();
    }

    /** The user was told and the server holds exactly this phone's wishes. */
    void assertWished(String... numbers) {
        assertEquals("Added to your wish list", toast());
        // Compares the server's whole wish list for this phone's deviceUuid, so an extra or
        // reordered wish fails too.
        assertEquals(Arrays.asList(numbers), host.server.party(code).wishes.get(PartyListActivity.deviceUuid));
    }

    @Test
    public void entersWithTheFiveTabsOfALocalMusicParty() throws Exception {
        enter("");

        ActionBar actionBar = party.getSupportActionBar();
        assertEquals("Pool Party", actionBar.getTitle().toString());
        // A party whose source is "Local music", as otherPhonesParty creates, has five tabs.
        assertEquals(5, actionBar.getTabCount());
        String[] tabs = new String[5];
        for (int i = 0; i < 5; i++) {
            tabs[i] = actionBar.getTabAt(i).getText().toString();
        }
        assertEquals(Arrays.asList("Playlist", "Wish list", "Search", "Title", "Artist"), Arrays.asList(tabs));
    }

    @Test
    public void showsTheSongsPlayingNowOnThePlaylistTabOnly() throws Exception {
        code = otherPhonesParty("Pool Party", "");
        // The other phone reports song 3, Moonlight, as playing before the guest joins.
        post("send_random_current.pl", "partycode", code, "partypass", "", "whoami", OTHER_PHONE, "number", "3");
        party = join("Pool Party", "");

        ListView current = party.findViewById(R.id.listCurrent);
        assertEquals(Collections.singletonList("Moonlight"), rows(current, R.id.title));
        assertEquals(View.VISIBLE, current.getVisibility());

        selectTab(1);
        // Off the playlist tab, listCurrent is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, current.getVisibility());
        assertEquals(View.VISIBLE, party.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void wishesASongOfThePlaylist() throws Exception {
        code = otherPhonesParty("Pool Party", "");
        otherPhoneWishes(code, "", "4", "1");
        party = join("Pool Party", "");

        // The playlist follows the wish order 4 then 1, so row 1 is Night Train, song 1.
        assertEquals(Arrays.asList("River", "Night Train"), rows(tabList(), R.id.title));
        tapRow(tabList(), 1);

        assertWished("1");
    }

    @Test
    public void browsesTheSongsByTitleAndByArtistAndWishesOne() throws Exception {
        enter("");

        selectTab(3);
        assertEquals(Arrays.asList("Apple Tree", "Moonlight", "Night Train", "River", "Sunday", "Wind"),
                rows(tabList(), R.id.title));
        selectTab(4);
        // Titles sort alphabetically; by artist, the <unknown> artist comes last, after Zora. Row
        // 3 by artist is Mira, whose song is River, number 4.
        assertEquals(Arrays.asList("Anton", "Bea", "Cleo", "Mira", "Zora", "<unknown>"), rows(tabList(), R.id.artist));
        tapRow(tabList(), 3);

        assertWished("4");
    }

    @Test
    public void searchesTitlesAndArtistsAndWishesOne() throws Exception {
        enter("");
        selectTab(2);

        ((EditText) party.findViewById(R.id.editTextSuche)).setText("ZOR");
        // The upper-case "ZOR" still matches the artist Zora, so the search ignores case and
        // covers artists as well as titles.
        assertEquals(Collections.singletonList("Night Train"), rows(tabList(), R.id.title));
        tapRow(tabList(), 0);

        assertWished("1");
    }

    @Test
    public void removesAWishOnYesAndKeepsItOnNo() throws Exception {
        enter("");
        selectTab(3);
        // By title, rows 0 and 1 are Apple Tree (2) and Moonlight (3), so those are wished in that
        // order.
        tapRow(tabList(), 0);
        tapRow(tabList(), 1);
        selectTab(1);
        assertEquals(Arrays.asList("Apple Tree", "Moonlight"), rows(tabList(), R.id.title));

        tapRow(tabList(), 0);
        // Yes removes Apple Tree both from the shown list and on the server, leaving only wish 3.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(Collections.singletonList("Moonlight"), rows(tabList(), R.id.title));
        assertEquals(Collections.singletonList("3"), host.server.party(code).wishes.get(PartyListActivity.deviceUuid));

        tapRow(tabList(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.run();
        assertEquals(Collections.singletonList("Moonlight"), rows(tabList(), R.id.title));
    }

    @Test
    public void reloadFetchesPlaylistWishesAndCurrentSongsAgain() throws Exception {
        enter("");
        otherPhoneWishes(code, "", "2");
        // Both changes are made after joining, so only the reload can show wish 2 (Apple Tree) and
        // current song 4 (River).
        post("send_random_current.pl", "partycode", code, "partypass", "", "whoami", OTHER_PHONE, "number", "4");

        menu(party, R.id.action_reload);

        assertEquals("Reload", toast());
        assertEquals(Collections.singletonList("Apple Tree"), rows(tabList(), R.id.title));
        assertEquals(Collections.singletonList("River"), rows(party.findViewById(R.id.listCurrent), R.id.title));
    }

    @Test
    public void showsThePartyDataWithAQrCodeOfCodeAndPassword() throws Exception {
        enter("pw");

        menu(party, R.id.action_partydata);
        ShowPartyDataActivity data = (ShowPartyDataActivity) host.follow();

        assertEquals(code, ((TextView) data.findViewById(R.id.textViewPartyDataPartyCode)).getText().toString());
        assertEquals("pw", ((TextView) data.findViewById(R.id.textViewPartyDataPartyPass)).getText().toString());
        // The QR image is read back from the ImageView's bitmap and decoded with zxing. The
        // PURE_BARCODE hint fits an image that holds the bare code with nothing around it.
        Bitmap qr = ((BitmapDrawable) ((ImageView) data.findViewById(R.id.imageViewQRCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR text is code#password, the form that the list's scan accepts.
        assertEquals(code + "#pw", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());
    }

    @Test
    public void aWrongPasswordClosesTheParty() throws Exception {
        otherPhonesParty("Pool Party", "pw");

        party = join("Pool Party", "nope");

        assertEquals("Password incorrect", toast());
        assertTrue(party.isFinishing());
    }

    @Test
    public void aGuestIsSentOutOfADeletedPartyWhileOtherFailuresAreOnlyLogged() throws Exception {
        enter("");
        // The owner deletes the party while the guest is in it; the next reload tells the guest
        // and clears partyCode.
        post("delete_party.pl", "partycode", code, "partypass", "", "whoami", OTHER_PHONE);

        menu(party, R.id.action_reload);

        assertEquals(Arrays.asList("Reload", "This party does not exist any more"), toasts());
        assertTrue(party.isFinishing());
        assertEquals("", PartyActivity.partyCode);
    }

    @Test
    public void aLostConnectionInThePartyShowsNoServerConnectionAndKeepsTheWishes() throws Exception {
        enter("");
        selectTab(3);
        tapRow(tabList(), 0);
        host.server.stop();

        menu(party, R.id.action_reload);

        // With no server, a reload shows the message three times after the Reload toast, and the
        // wish made earlier still shows on the wish list tab.
        assertEquals(Arrays.asList("Added to your wish list", "Reload", "No server connection",
                "No server connection", "No server connection"), toasts());
        selectTab(1);
        assertEquals(Collections.singletonList("Apple Tree"), rows(tabList(), R.id.title));
    }

    @Test
    public void aReloadThatFailsOrBreaksOffKeepsThePlaylistAndTheGuest() throws Exception {
        code = otherPhonesParty("Pool Party", "");
        otherPhoneWishes(code, "", "4", "1");
        party = join("Pool Party", "");

        // currentServer is pointed first at a server answering an error line, then at one whose
        // reply breaks off. Neither may empty the playlist or send the guest out.
        PartyListActivity.currentServer = serverAnswering("Error busy\n", false);
        menu(party, R.id.action_reload);
        PartyListActivity.currentServer = serverAnswering("<number>3</number>\n", true);
        menu(party, R.id.action_reload);

        assertFalse(party.isFinishing());
        assertEquals(Arrays.asList("River", "Night Train"), rows(tabList(), R.id.title));
    }

    @Test
    public void partyDataArrivingWhileTheScreenIsPausedStillSetsUpThePlaylist() throws Exception {
        otherPhonesParty("Pool Party", "");
        ListView rows = launchList().findViewById(R.id.listViewPartyList);
        shadowOf(rows).performItemClick(0);
        // The screen is built from the tap's intent and paused before host.run(), so the party's
        // data arrives while it is paused; the tabs and the current list must still be set up.
        party = Robolectric.buildActivity(PartyActivity.class, shadowOf(host.app).getNextStartedActivity())
                .setup().pause().get();

        host.run();

        assertEquals(5, party.getSupportActionBar().getTabCount());
        assertEquals(View.VISIBLE, party.findViewById(R.id.listCurrent).getVisibility());
    }

    @Test
    public void searchNeedsThreeLettersAndSaysWhenNothingMatches() throws Exception {
        enter("");
        selectTab(2);
        EditText box = party.findViewById(R.id.editTextSuche);
        TextView info = party.findViewById(R.id.textViewInfo);

        box.setText("mo");
        // Fewer than three letters show the hint and no rows. "<unk" has four letters and matches
        // only the artist <unknown>, that is, Apple Tree.
        assertEquals("Enter at least three letters", info.getText().toString());
        assertEquals(0, tabList().getAdapter().getCount());
        box.setText("xyz");
        assertEquals("No title or artist found", info.getText().toString());
        box.setText("<unk");
        assertEquals("", info.getText().toString());
        assertEquals(Collections.singletonList("Apple Tree"), rows(tabList(), R.id.title));
    }

    @Test
    public void wishesStopAtFiveAndNeverRepeat() throws Exception {
        enter("");
        selectTab(3);

        tapRow(tabList(), 0);
        // The second tap on Apple Tree is refused. Rows 1 to 5 by title then add 3, 1, 4 and 5,
        // and Wind (6) is refused because the list already holds five.
        tapRow(tabList(), 0);
        assertEquals("Already in your wish list", toast());
        for (int i = 1; i < 6; i++) {
            tapRow(tabList(), i);
        }

        assertEquals("Your wish list is full", toast());
        assertEquals(Arrays.asList("2", "3", "1", "4", "5"),
                host.server.party(code).wishes.get(PartyListActivity.deviceUuid));
    }

    @Test
    public void showsAnEmptyPasswordAsNotSetInGrey() throws Exception {
        enter("");

        menu(party, R.id.action_partydata);
        TextView password = host.follow().findViewById(R.id.textViewPartyDataPartyPass);

        assertEquals("not set", password.getText().toString());
        assertEquals(party.getResources().getColor(R.color.ThemeGrey), password.getCurrentTextColor());
    }

    @Test
    public void aGuestStaysOnNoAndLeavesOnYes() throws Exception {
        enter("");

        party.onBackPressed();
        // The guest's leave dialog has plain N and Y buttons, unlike the owner's buttonYaDOwner. Y
        // finishes the screen and empties partyCode.
        PartyActivity.leaveDialog.findViewById(R.id.buttonN).performClick();
        assertFalse(party.isFinishing());
        party.onBackPressed();
        PartyActivity.leaveDialog.findViewById(R.id.buttonY).performClick();

        assertTrue(party.isFinishing());
        assertEquals("", PartyActivity.partyCode);
    }
}
