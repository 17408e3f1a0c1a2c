/*
 * Tests the party list screen and the ways from it into a party: tapping a row, typing a code,
 * scanning a QR code, reloading, errors and the about screen. Parties are made by the other phone
 * through otherPhonesParty before the list is launched; a party made later shows only after a
 * reload. Rows are read through the list's adapter, and icons by the resource each drawable was
 * created from.
 */
package com.welnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 1 to 5: the party list and the ways into a party. */
public class PartyListTest extends AppFixture {
    static int imageOf(View row, int imageId) {
        // Gives the resource id that the row's ImageView drawable was loaded from, for comparison
        // with mipmap ids.
        return shadowOf(((ImageView) row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    static String title(Activity activity) {
        return ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    /** The scanner app returns a result to the QR code menu's request. */
    void scan(PartyListActivity list, int resultCode, String content, String format) {
        // The QR menu item starts the zxing SCAN intent for a result. receiveResult then plays the
        // scanner's reply, with its text and format extras.
        menu(list, R.id.action_qrcode);
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(list).receiveResult(scan, resultCode,
                new Intent().putExtra("SCAN_RESULT", content).putExtra("SCAN_RESULT_FORMAT", format));
        host.run();
    }

    @Test
    public void listsTheNearPartiesWithIconNameAndLock() throws IOException {
        otherPhonesParty("Garden Party", "");
        otherPhonesParty("Secret Party", "pw");

        ListView rows = launchList().findViewById(R.id.listViewPartyList);

        assertEquals(Arrays.asList("Garden Party", "Secret Party"), rows(rows, R.id.item_title));
        View garden = rows.getAdapter().getView(0, null, rows);
        // Icon 7 comes from the fixture's default icon. The lock column shows ic_empty for an open
        // party and ic_password_needed for one with a password.
        assertEquals(R.mipmap.ic_partyicon_7, imageOf(garden, R.id.item_icon));
        assertEquals(R.mipmap.ic_empty, imageOf(garden, R.id.item_pass));
        assertEquals(R.mipmap.ic_password_needed, imageOf(rows.getAdapter().getView(1, null, rows), R.id.item_pass));
    }

    @Test
    public void turningThePhoneBuildsTheListAnewInsteadOfClosingTheApp() throws IOException {
        otherPhonesParty("Garden Party", "");
        host.grant(Manifest.permission.ACCESS_COARSE_LOCATION);

        ActivityController<PartyListActivity> screen = Robolectric.buildActivity(PartyListActivity.class).setup();
        // recreate() rebuilds the activity as turning the phone does; the list must load again and
        // the app must stay open.
        screen.recreate();
        host.run();

        assertEquals(Arrays.asList("Garden Party"), rows(screen.get().findViewById(R.id.listViewPartyList), R.id.item_title));
    }

    @Test
    public void aDeniedLocationLoadsTheListWithoutAskingAgain() {
        // Launched without granting location, so the screen asks for it once.
        PartyListActivity list = (PartyListActivity) host.launch();
        PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();

        // The permission dialog closes with a denial and the screen comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        host.run();

        // assertSame shows that the resumed screen made no new request, yet it still loaded the
        // list, which here holds no parties.
        assertSame(asked, shadowOf(list).getLastRequestedPermission());
        assertEquals(Collections.singletonList("No parties near to you"),
                rows(list.findViewById(R.id.listViewPartyList), R.id.item_title));
    }

    @Test
    public void reloadFetchesTheListAgain() throws IOException {
        // The list loads before Late Party exists, so only the reload can show it.
        PartyListActivity list = launchList();
        otherPhonesParty("Late Party", "");

        menu(list, R.id.action_reload);

        assertEquals("Reload", toast());
        assertEquals(Arrays.asList("Late Party"), rows(list.findViewById(R.id.listViewPartyList), R.id.item_title));
    }

    @Test
    public void joinsATypedCodeAfterAskingItsPassword() throws IOException {
        String code = otherPhonesParty("Code Party", "pw");
        PartyListActivity list = launchList();

        menu(list, R.id.action_search);
        // The first answer types the code into the search dialog; the second gives the password on
        // the party screen.
        answer(code);
        PartyActivity party = (PartyActivity) host.follow();
        answer("pw");

        assertEquals("Code Party", title(party));
    }

    @Test
    public void joinsTheScannedQrCodeWithItsPassword() throws IOException {
        String code = otherPhonesParty("QR Party", "qr");
        PartyListActivity list = launchList();

        // The QR text is code#password, so the party opens without asking for its password.
        scan(list, Activity.RESULT_OK, code + "#qr", "QR_CODE");
        PartyActivity party = (PartyActivity) host.follow();

        assertEquals("QR Party", title(party));
    }

    @Test
    public void opensATappedPartyAfterAskingItsPassword() throws IOException {
        otherPhonesParty("Locked Party", "pw");

        PartyActivity party = join("Locked Party", "pw");

        // For a protected party, the intent's partypass extra is "yes", not the typed password.
        assertTrue(party.getIntent().getStringExtra("partypass").equals("yes"));
        assertEquals("Locked Party", title(party));
    }

    @Test
    public void showsARowWhenNoPartyIsNearOrTheServerIsDown() {
        PartyListActivity list = launchList();
        ListView rows = list.findViewById(R.id.listViewPartyList);
        assertEquals(Collections.singletonList("No parties near to you"), rows(rows, R.id.item_title));

        // Stopping the host's server makes both the reload row and the code search report the lost
        // connection.
        host.server.stop();
        menu(list, R.id.action_reload);
        assertEquals(Collections.singletonList("No server connection"), rows(rows, R.id.item_title));
        menu(list, R.id.action_search);
        answer("ABCDE");
        assertEquals("No server connection", toast());
    }

    @Test
    public void aPartyIconOutsideTheFortyThreeShowsIconZero() throws IOException {
        // Icons are numbered 0 to 42, so "43" is out of range and the row falls back to icon 0.
        icon = "43";
        otherPhonesParty("Odd Icon Party", "");

        ListView rows = launchList().findViewById(R.id.listViewPartyList);

        assertEquals(R.mipmap.ic_partyicon_0, imageOf(rows.getAdapter().getView(0, null, rows), R.id.item_icon));
    }

    @Test
    public void anUnknownCodeIsNotFoundAndAnEmptyOneDoesNothing() {
        PartyListActivity list = launchList();

        menu(list, R.id.action_search);
        answer("NOPQR");
        assertEquals("Party not found", toast());
        menu(list, R.id.action_search);
        // An empty code shows no toast and starts nothing, so the toast count stays at the one
        // from NOPQR.
        answer("");

        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void scansWithoutPasswordOrPartyOrQrFormatOrResult() throws IOException {
        String code = otherPhonesParty("Open Party", "");
        PartyListActivity list = launchList();

        // A trailing '#' means an empty password. A text with no '#' holds no party, and a format
        // other than QR_CODE and a cancelled scan each get their own toast.
        scan(list, Activity.RESULT_OK, code + "#", "QR_CODE");
        Intent join = shadowOf(host.app).getNextStartedActivity();
        assertEquals(code, join.getStringExtra("partycode"));
        assertEquals("", join.getStringExtra("partypass"));
        scan(list, Activity.RESULT_OK, code, "QR_CODE");
        assertEquals("This QR code holds no party", toast());
        scan(list, Activity.RESULT_OK, code + "#", "EAN_13");
        assertEquals("This is not a QR code", toast());
        scan(list, Activity.RESULT_CANCELED, null, null);
        assertEquals("Can't get the QR code", toast());
    }

    @Test
    public void aboutOpensFromTheListCreatePartyAndPartyDataScreens() throws IOException {
        otherPhonesParty("Pool Party", "");
        assertAboutOpens(launchList());
        assertAboutOpens(openCreateScreen());
        PartyActivity party = join("Pool Party", "");
        assertAboutOpens(party);
        menu(party, R.id.action_partydata);
        assertAboutOpens(host.follow());
    }

    void assertAboutOpens(Activity screen) {
        // Each screen's about menu item must start AboutActivity, as followed through
        // host.follow().
        menu(screen, R.id.action_about);
        assertTrue(host.follow() instanceof AboutActivity);
    }
}
