/*
 * Base class for the Robolectric tests. Each test gets a new AppHost before it runs, and
 * afterwards the host is stopped along with any extra HTTP servers the test started. Helpers for
 * the other phone post form data straight to the host's party server to create parties, fill them
 * with SONGS and wish songs. Helpers for the user launch the party list, press buttons, answer
 * dialogs and read list rows and toasts, calling host.run() or host.follow() after an action, as
 * tests do before they assert.
 */
package com.welnebex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.welnebex.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app on its host with a fresh party server replacement for each test, and plays the
 * user's and the other phones' parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    /**
     * Stands for the other phone in the owner and whoami fields of the parties it makes and
     * reports on.
     */
    static final String OTHER_PHONE = "other-phone";
    /**
     * Field names of one track; otherPhonesParty sends them once per song, in this order, as
     * name/value pairs.
     */
    static final List<String> TRACK_FIELDS =
            Arrays.asList("NUMBER", "IDID", "DATA", "ARTIST", "TITLE", "ALBUM", "DURATION");
    /** The music of another phone's party, in TRACK_FIELDS order. */
    static final String[][] SONGS = {
            {"1", "31", "night.mp3", "Zora", "Night Train", "Rails", "185000"},
            {"2", "32", "apple.mp3", "<unknown>", "Apple Tree", "<unknown>", "61000"},
            {"3", "33", "moon.mp3", "Anton", "Moonlight", "Skies", "247000"},
            {"4", "34", "river.mp3", "Mira", "River", "Rails", "130000"},
            {"5", "35", "sunday.mp3", "Bea", "Sunday", "Days", "90000"},
            {"6", "36", "wind.mp3", "Cleo", "Wind", "Days", "5000"},
    };

    AppHost host;
    /**
     * Servers made by serverAnswering; stopHost stops them all, so none outlives its test.
     */
    final List<HttpServer> otherServers = new ArrayList<>();
    /** The icon of the next party that another phone creates. */
    String icon = "7";

    @Before
    public void startHost() throws IOException {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
        for (HttpServer server : otherServers) {
            server.stop(0);
        }
    }

    /** A server that answers every script with this reply; with broken it breaks off after it. */
    String serverAnswering(String reply, boolean broken) throws IOException {
        // Port 0 lets the system pick a free port, which the returned URL reads back from
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A length of 0 makes the reply chunked with no fixed length, so with broken set, the
            // throw below leaves the reply without its end and the reader sees the stream break
            // off after reply.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            if (broken) {
                throw new IOException("connection broken off");
            }
            exchange.close();
        });
        server.start();
        otherServers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A call of another phone to the party server. */
    String post(String script, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // fields holds name, value, name, value and so on; e.g. ("a", "1", "b", "2 3") becomes
        // a=1&b=2+3. An odd count fails at fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.ISO_8859_1))
                    .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.ISO_8859_1));
        }
        // The script name is appended to the host server's base URL; setDoOutput makes the request
        // a POST that carries the form.
        HttpURLConnection connection = (HttpURLConnection) new URL(host.server.baseUrl() + script).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        // Reading the input stream sends the request and throws IOException for an error status,
        // so a failing script fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another phone creates a party with SONGS and returns its code. */
    String otherPhonesParty(String name, String password) throws IOException {
        // The code is the second '#'-separated piece of the reply, and a reply without '#' fails
        // here. The icon sent is this fixture's icon field.
        String code = post("create_party.pl", "partyname", name, "partyicon", icon, "partypass", password,
                "partyowner", OTHER_PHONE, "partylati", "0.0", "partylongi", "0.0",
                "partysource", "Local music", "partylocalepath", "path").split("#")[1];
        // Each song adds seven pairs in TRACK_FIELDS order, so the same field names repeat once
        // per song: 2 + 6 × 7 = 44 pairs in all.
        List<String> fields = new ArrayList<>(Arrays.asList("partycode", code, "whoami", OTHER_PHONE));
        for (String[] song : SONGS) {
            for (int i = 0; i < song.length; i++) {
                fields.add(TRACK_FIELDS.get(i));
                fields.add(song[i]);
            }
        }
        post("create_party_musiclist.pl", fields.toArray(new String[0]));
        return code;
    }

    /** Another phone of the party wishes these songs. */
    void otherPhoneWishes(String code, String password, String... numbers) throws IOException {
        // The guest id "guest-" + code stays apart from OTHER_PHONE and from this phone. Wishes go
        // as fields "0", "1" and so on, holding song numbers; e.g. ("4", "1") sends 0=4&1=1.
        List<String> fields = new ArrayList<>(Arrays.asList("partycode", code, "partypass", password,
                "whoami", "guest-" + code));
        for (int i = 0; i < numbers.length; i++) {
            fields.add(String.valueOf(i));
            fields.add(numbers[i]);
        }
        post("send_wish.pl", fields.toArray(new String[0]));
    }

    PartyListActivity launchList() {
        // Granting coarse location first lets the list load without a permission request.
        host.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        return (PartyListActivity) host.launch();
    }

    /** Presses the party list's button that creates a party. */
    PartyCreateActivity openCreateScreen() {
        PartyListActivity list = launchList();
        ((ViewGroup) list.findViewById(R.id.listViewPartyList).getParent()).getChildAt(1).performClick();
        return (PartyCreateActivity) host.follow();
    }

    /** From the party list, taps the party's row and answers the password dialog if one comes. */
    PartyActivity join(String name, String password) {
        PartyListActivity list = launchList();
        ListView rows = list.findViewById(R.id.listViewPartyList);
        shadowOf(rows).performItemClick(rows(rows, R.id.item_title).indexOf(name));
        PartyActivity party = (PartyActivity) host.follow();
        // A party without a password opens with no dialog, so an empty password skips answer().
        if (!password.isEmpty()) {
            answer(password);
        }
        return party;
    }

    /** Types into the dialog's text field and presses its positive button. */
    void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        host.run();
    }

    /** The text that each row of the list shows in the view with this id. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, which is
            // read at once for its text.
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static String toast() {
        return textOf(ShadowToast.getLatestToast());
    }

    /** The texts of all toasts shown so far, oldest first. */
    List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(host.app).getShownToasts()) {
            texts.add(textOf(toast));
        }
        return texts;
    }

    static String textOf(Toast toast) {
        // Reads the TextView R.id.text inside the toast's view, so it only works for toasts whose
        // view has that id.
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
