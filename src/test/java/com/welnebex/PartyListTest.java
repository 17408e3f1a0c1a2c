package com.welnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

/** Jobs 1 to 5: the party list and the ways into a party. */
public class PartyListTest extends AppFixture {
    static int imageOf(View row, int imageId) {
        return shadowOf(((ImageView) row.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    static String title(Activity activity) {
        return ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar().getTitle().toString();
    }

    @Test
    public void listsTheNearPartiesWithIconNameAndLock() throws IOException {
        otherPhonesParty("Garden Party", "");
        otherPhonesParty("Secret Party", "pw");

        ListView rows = launchList().findViewById(R.id.listViewPartyList);

        assertEquals(Arrays.asList("Garden Party", "Secret Party"), rows(rows, R.id.item_title));
        View garden = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.mipmap.ic_partyicon_7, imageOf(garden, R.id.item_icon));
        assertEquals(R.mipmap.ic_empty, imageOf(garden, R.id.item_pass));
        assertEquals(R.mipmap.ic_password_needed, imageOf(rows.getAdapter().getView(1, null, rows), R.id.item_pass));
    }

    @Test
    public void reloadFetchesTheListAgain() throws IOException {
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
        answer(code);
        PartyActivity party = (PartyActivity) host.follow();
        answer("pw");

        assertEquals("Code Party", title(party));
    }

    @Test
    public void joinsTheScannedQrCodeWithItsPassword() throws IOException {
        String code = otherPhonesParty("QR Party", "qr");
        PartyListActivity list = launchList();

        menu(list, R.id.action_qrcode);
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code + "#qr").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        host.run();
        PartyActivity party = (PartyActivity) host.follow();

        assertEquals("QR Party", title(party));
    }

    @Test
    public void opensATappedPartyAfterAskingItsPassword() throws IOException {
        otherPhonesParty("Locked Party", "pw");

        PartyActivity party = join("Locked Party", "pw");

        assertTrue(party.getIntent().getStringExtra("partypass").equals("yes"));
        assertEquals("Locked Party", title(party));
    }
}
