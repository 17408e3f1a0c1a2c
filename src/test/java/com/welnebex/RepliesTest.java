/*
 * Checks, under Robolectric, the static readers of the server's replies and the song comparators.
 * reply() feeds each reader an in-memory stream with one tag a line, and song() builds the number,
 * title and artist maps that the readers and comparators work on. The readers fill static lists on
 * the fragments and on PartyActivity, so each test first empties the lists it later reads. The
 * second test fills YourMusicFragment.displayedSongs first, because the number readers keep only
 * songs found there.
 */
package com.welnebex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The readers of the server's replies and the song orders. */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {
    /**
     * The lines are joined with newlines and no trailing one, so the last tag ends the stream.
     */
    static InputStream reply(String... lines) {
        return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    static HashMap<String, String> song(String number, String title, String artist) {
        HashMap<String, String> song = new HashMap<>();
        song.put("number", number);
        song.put("title", title);
        song.put("artist", artist);
        return song;
    }

    /**
     * Keeps the order of the songs, so an assertion on the titles also checks how the songs were
     * ordered or filtered.
     */
    static List<String> titles(List<? extends Map<String, String>> songs) {
        List<String> titles = new ArrayList<>();
        for (Map<String, String> song : songs) {
            titles.add(song.get("title"));
        }
        return titles;
    }

    @Test
    public void aSongListCarriesMissingTagsOverAndShowsMinutesAndSeconds() {
        // The lists are static, so whatever an earlier test read would otherwise still be in
        // titleSongs.
        YourMusicFragment.clearLists();

        // Song 2 has no idid, artist or album, so the assertions below prove that the reader
        // carries 7, X and Al over from song 1. A duration of 215000 ms is 215 s, shown as 3:35,
        // and 5000 ms is shown as 0:05.
        YourMusicFragment.readSongList(reply("<musiclist>",
                "<number>1</number>", "<idid>7</idid>", "< file>a.mp3< /file>", "<title>A</title>",
                "<artist>X</artist>", "<album>Al</album>", "<duration>215000</duration>",
                "<number>2</number>", "<title>B</title>", "<duration>5000</duration>", "</musiclist>"));

        List<HashMap<String, String>> songs = YourMusicFragment.titleSongs;
        assertEquals("3:35", songs.get(0).get("duration_display"));
        assertEquals("a.mp3", songs.get(0).get("file"));
        assertEquals(Arrays.asList("2", "B", "X", "Al", "7", "0:05"), Arrays.asList(songs.get(1).get("number"),
                songs.get(1).get("title"), songs.get(1).get("artist"), songs.get(1).get("album"),
                songs.get(1).get("idid"), songs.get(1).get("duration_display")));
    }

    @Test
    public void songNumbersInRepliesKeepOnlyTheShownSongs() {
        YourMusicFragment.displayedSongs.clear();
        YourMusicFragment.displayedSongs.addAll(Arrays.asList(song("1", "A", "X"), song("2", "B", "Y")));
        PartyActivity.filteredSongs.clear();
        PlaylistFragment.matches.clear();
        YourWishFragment.serverWishes.clear();

        // Number 9 is not among the shown songs, so only the two entries for 2 remain, both titled
        // B; the other two readers also drop 9 and 7.
        PartyActivity.readCurrentSongs(reply("<number>2</number>", "<time>10:02</time>",
                "<number>9</number>", "<time>10:01</time>", "<number>2</number>", "<time>10:00</time>"));
        PlaylistFragment.readPlaylistStream(reply("<number>9</number>", "<number>1</number>"));
        YourWishFragment.readWishNumbers(reply("<number>2</number>", "<number>7</number>"));

        assertEquals(Arrays.asList("B", "B"), titles(PartyActivity.filteredSongs));
        assertEquals(Arrays.asList("A"), titles(PlaylistFragment.matches));
        assertEquals(Arrays.asList("B"), titles(YourWishFragment.serverWishes));
    }

    @Test
    public void titlesAndArtistsSortCaseBlindWithEmptyAndUnknownLast() {
        List<HashMap<String, String>> songs = new ArrayList<>(Arrays.asList(song("1", "", "<unknown>"),
                song("2", "beta", "zed"), song("3", "Alpha", ""), song("4", "gamma", "Abba")));

        // Sorting ignores case, so Alpha comes before beta and gamma, and the empty title sorts
        // last.
        songs.sort(YourMusicFragment.titleComparator);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma", ""), titles(songs));
        // By artist, Abba (gamma) comes before zed (beta); the empty and <unknown> artists follow,
        // in an order this test leaves unchecked.
        songs.sort(YourMusicFragment.artistComparator);
        assertEquals(Arrays.asList("gamma", "beta"), titles(songs).subList(0, 2));
    }
}
