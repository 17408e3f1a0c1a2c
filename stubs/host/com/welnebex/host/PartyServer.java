/*
 * Replacement for the app's party server, which is not here: the CGI scripts that the app posts
 * its form fields to, answered from parties kept in memory. It listens on 127.0.0.1 at a free port,
 * in the process of the tests and of the start, and hands out its own base URL as every party's
 * server. Each reply is one tag a line, as the app reads it; a failure is "Error <code>".
 */
package com.welnebex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PartyServer {
    /** An unknown or deleted party: 1000 or more sends guests out of it. */
    private static final String UNKNOWN_PARTY = "1000";
    /** Something only the party's owner may do. */
    private static final String NOT_OWNER = "1001";
    /** The app shows password_incorrect for a code whose fifth character from the end is "1". */
    private static final String WRONG_PASSWORD = "10000";

    /** The fields of a track, in the order the app uploads them. */
    private static final List<String> TRACK_FIELDS =
            Arrays.asList("NUMBER", "IDID", "DATA", "ARTIST", "TITLE", "ALBUM", "DURATION");

    public static class Party {
        public final String code;
        public final String name;
        public final String icon;
        public final String password;
        public final String owner;
        public final String source;
        /** Each song: its TRACK_FIELDS in that order. */
        public final List<String[]> songs = new ArrayList<>();
        /** The song numbers each device wishes, by device. */
        public final Map<String, List<String>> wishes = new HashMap<>();
        /** The wished songs, each once, in the order first wished. */
        public final List<String> playlist = new ArrayList<>();
        /** The current song and those before it, newest first: number and time. */
        public final List<String[]> played = new ArrayList<>();

        Party(String code, Map<String, String> form) {
            this.code = code;
            name = form.get("partyname");
            icon = form.get("partyicon");
            password = form.get("partypass");
            owner = form.get("partyowner");
            source = form.get("partysource");
        }
    }

    private final HttpServer server;
    private final Map<String, Party> parties = new LinkedHashMap<>();
    private final Random random = new Random();

    public PartyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Party party(String code) {
        return parties.get(code);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring("/cgi-bin/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String reply = answer(script, parseForm(body));
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The form's fields in the order sent; the app's form entity encodes them as ISO-8859-1. */
    private static List<String[]> parseForm(String body) {
        List<String[]> fields = new ArrayList<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.add(new String[]{URLDecoder.decode(key, StandardCharsets.ISO_8859_1),
                    URLDecoder.decode(value, StandardCharsets.ISO_8859_1)});
        }
        return fields;
    }

    private String answer(String script, List<String[]> fields) {
        Map<String, String> form = new HashMap<>();
        for (String[] field : fields) {
            form.putIfAbsent(field[0], field[1]);
        }
        switch (script) {
            case "get_party_list.pl":
                return partyList();
            case "get_party_server.pl":
                return parties.containsKey(form.get("partycode")) ? "0#" + baseUrl() : UNKNOWN_PARTY;
            case "create_party.pl":
                return createParty(form);
        }
        Party party = parties.get(form.get("partycode"));
        if (party == null) {
            return error(UNKNOWN_PARTY);
        }
        String whoami = form.get("whoami");
        boolean owner = party.owner.equals(whoami);
        if (script.equals("create_party_musiclist.pl")) {
            return owner ? musicList(party, fields) : error(NOT_OWNER);
        }
        if (!party.password.equals(form.get("partypass"))) {
            return error(WRONG_PASSWORD);
        }
        switch (script) {
            case "get_party_data.pl":
                return tag("partyname", party.name) + tag("partyicon", party.icon)
                        + tag("partyowner", owner ? "1" : "0") + tag("partysource", party.source);
            case "get_party_musiclist.pl":
                return songList(party);
            case "send_wish.pl":
                return sendWish(party, whoami, form);
            case "get_wish.pl":
                return numbers("wishes", party.wishes.getOrDefault(whoami, new ArrayList<>()));
            case "get_playlist.pl":
                return numbers("playlist", party.playlist);
            case "first_playlist.pl":
                return owner ? firstPlaylist(party) : error(NOT_OWNER);
            case "send_random_current.pl":
                party.played.add(0, new String[]{form.get("number"), now()});
                return current(party);
            case "get_current.pl":
                return current(party);
            case "delete_party.pl":
                if (!owner) {
                    return error(NOT_OWNER);
                }
                parties.remove(party.code);
                return "0";
        }
        return null;
    }

    private String partyList() {
        StringBuilder reply = new StringBuilder();
        for (Party party : parties.values()) {
            reply.append(tag("partycode", party.code)).append(tag("partyname", party.name))
                    .append(tag("partyicon", party.icon)).append(tag("partyserver", baseUrl()))
                    .append(tag("partypass", party.password.isEmpty() ? "0" : "1"));
        }
        return reply.toString();
    }

    /** With a party code the party is registered under it, once; without, it gets a new code. */
    private String createParty(Map<String, String> form) {
        String code = form.get("partycode");
        if (code != null) {
            parties.putIfAbsent(code, new Party(code, form));
            return "0";
        }
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                letters.append((char) ('A' + random.nextInt(26)));
            }
            code = letters.toString();
        } while (parties.containsKey(code));
        parties.put(code, new Party(code, form));
        return "0#" + code + "#" + baseUrl();
    }

    /** The tracks come as repeated keys: each NUMBER starts a track, the fields after it fill it. */
    private static String musicList(Party party, List<String[]> fields) {
        party.songs.clear();
        String[] song = null;
        for (String[] field : fields) {
            int index = TRACK_FIELDS.indexOf(field[0]);
            if (index == 0) {
                song = new String[TRACK_FIELDS.size()];
                party.songs.add(song);
            }
            if (index >= 0 && song != null) {
                song[index] = field[1];
            }
        }
        return "0";
    }

    private static String songList(Party party) {
        StringBuilder reply = new StringBuilder("<musiclist>\n");
        for (String[] song : party.songs) {
            reply.append(tag("number", song[0])).append(tag("idid", song[1]))
                    .append("< file>").append(song[2]).append("< /file>\n")
                    .append(tag("title", song[4])).append(tag("artist", song[3]))
                    .append(tag("album", song[5])).append(tag("duration", song[6]));
        }
        return reply.append("</musiclist>\n").toString();
    }

    /** Replaces the device's wishes, sent under the keys "0", "1", ... */
    private static String sendWish(Party party, String whoami, Map<String, String> form) {
        List<String> wishes = new ArrayList<>();
        for (int i = 0; form.containsKey(String.valueOf(i)); i++) {
            wishes.add(form.get(String.valueOf(i)));
        }
        party.wishes.put(whoami, wishes);
        List<String> wished = new ArrayList<>();
        for (List<String> deviceWishes : party.wishes.values()) {
            wished.addAll(deviceWishes);
        }
        party.playlist.retainAll(wished);
        for (String number : wishes) {
            if (!party.playlist.contains(number)) {
                party.playlist.add(number);
            }
        }
        return "0";
    }

    /** The next song comes off the playlist and every wish list; none leaves the number empty. */
    private static String firstPlaylist(Party party) {
        String number = "";
        String time = now();
        if (!party.playlist.isEmpty()) {
            number = party.playlist.remove(0);
            for (List<String> deviceWishes : party.wishes.values()) {
                deviceWishes.remove(number);
            }
            party.played.add(0, new String[]{number, time});
        }
        return tag("number", number) + tag("time", time);
    }

    private static String current(Party party) {
        StringBuilder reply = new StringBuilder("<current>\n");
        for (String[] song : party.played) {
            reply.append(tag("number", song[0])).append(tag("time", song[1]));
        }
        return reply.append("</current>\n").toString();
    }

    private static String numbers(String list, List<String> numbers) {
        StringBuilder reply = new StringBuilder("<" + list + ">\n");
        for (String number : numbers) {
            reply.append(tag("number", number));
        }
        return reply.append("</").append(list).append(">\n").toString();
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">\n";
    }

    private static String error(String code) {
        return "Error " + code + "\n";
    }

    private static String now() {
        return LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
