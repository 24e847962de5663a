/*
 * Plays the game through GameHarness: a new game with its loading and opening cutscene, a full run
 * of chapter 0 into chapter 1, and death in chapter 3 followed by both answers to the continue
 * prompt. One test instead calls GameScreen's resource loader by reflection and swaps its stream
 * for one that reads a byte at a time. Its results are compared with the level file's bytes on
 * disk, using the file's own table of little-endian offsets.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class PlayTest
{
    // Loading with the hint, the press-key screen, the opening cutscene's subtitles, held 5 skips
    @Test
    public void newGameOpensChapterZeroWithItsCutscene() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(2);
        GameHarness.await("loading", () -> GameHarness.num("screenState") == 6, 5000);
        assertTrue((Boolean) GameHarness.get("loadingNewLevel"));
        GameHarness.await("the press-key screen", () -> GameHarness.num("screenState") == 7, 30000);
        assertEquals(0, GameHarness.num("chapterIndex"));
        GameHarness.tap(GameHarness.FIRE);
        // subtitleIndex 2 is the first subtitle this cutscene shows.
        GameHarness.await("the first subtitle", () -> GameHarness.num("subtitleIndex") == 2, 5000);
        GameHarness.skipCutscene(5000);
        // Once the cutscene ends the game is in play, state 8, and the hero is in mode 4.
        assertEquals(8, GameHarness.num("screenState"));
        assertEquals(4, GameHarness.hero("mode"));
    }

    // A chapter's level file is read forward; a stream that hands over one byte a call, as
    // streams may, still gives whole entries at their offsets
    @Test
    public void levelEntriesLoadWholeFromShortReads() throws Exception {
        GameHarness.startToMenu();
        GameHarness.call("GameScreen", "openResourceFile", "/l", false);
        final InputStream stream = (InputStream) GameHarness.get("resourceStream");
        // The wrapper returns at most one byte per read and per skip, so loadResource gives whole
        // entries only if it loops until it has all it needs.
        GameHarness.set("resourceStream", new DataInputStream(new FilterInputStream(stream) {
            @Override
            public int read(final byte[] buffer, final int offset, final int length) throws java.io.IOException {
                return super.read(buffer, offset, Math.min(length, 1));
            }

            @Override
            public long skip(final long count) throws java.io.IOException {
                return super.skip(Math.min(count, 1));
            }
        }));
        final byte[] file = Files.readAllBytes(Paths.get("target/classes/l"));
        // entry 1 (chapter 0's fore tile map) after skipping entry 0, then entry 3 after entry 2
        for (final int entry : new int[] { 1, 3 }) {
            // Each entry's start is read at byte 2 + 4 * entry and its end at the next slot; for
            // entry 3 these are bytes 14 and 18 of the file.
            final int start = (int) GameHarness.call("GameScreen", "readIntLE", file, 2 + 4 * entry);
            final int end = (int) GameHarness.call("GameScreen", "readIntLE", file, 6 + 4 * entry);
            assertArrayEquals(Arrays.copyOfRange(file, start, end), (byte[]) GameHarness.call("GameScreen", "loadResource", entry, false));
        }
        GameHarness.call("GameScreen", "closeResourceFile");
    }

    // The hero runs through chapter 0 to its exit; level clear, progress saved, chapter 1 loads
    @Test
    public void chapterZeroPlaysThroughToTheNextChapter() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(2);
        GameHarness.await("the press-key screen", () -> GameHarness.num("screenState") == 7, 30000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.skipCutscene(5000);
        final int start = GameHarness.hero("posX");
        GameHarness.press(GameHarness.RIGHT);
        // Moving 40 << 8, that is 10240 units, within 3 seconds shows the hero is running.
        GameHarness.await("the hero to run", () -> GameHarness.hero("posX") > start + (40 << 8), 3000);
        GameHarness.await("the level-clear screen", () -> GameHarness.num("resultType") == 5 && GameHarness.num("resultCode") == 0, 40000);
        GameHarness.release(GameHarness.RIGHT);
        // The level clear saves chapter 1 as the furthest reached.
        GameHarness.await("the progress", () -> GameHarness.num("maxChapter") == 1, 2000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.await("chapter 1 loading", () -> GameHarness.num("screenState") == 6 && GameHarness.num("chapterIndex") == 1, 20000);
    }

    /**
     * Walks through message 3 and keeps running right into the pit. It returns only once the
     * continue prompt takes keys, so callers can answer it at once.
     */
    private static void dieInThePit() throws Exception {
        GameHarness.walkIntoMessage(3);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the continue prompt", () -> GameHarness.num("resultType") == 1 && GameHarness.num("resultCode") == 0, 20000);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(0, GameHarness.hero("health"));
        GameHarness.await("the prompt", () -> GameHarness.num("resultAnimStep") >= 6, 3000);
    }

    // The hero falls into chapter 3's pit and dies; yes retries, no returns to the main menu
    @Test
    public void failAndContinue() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(3);
        dieInThePit();
        GameHarness.tap(GameHarness.FIRE);
        // Fire answers yes; the retry gives a new hero at full health.
        GameHarness.await("the retry", () -> GameHarness.num("resultCode") < 0 && GameHarness.get("hero") != null && GameHarness.hero("health") == 100, 3000);
        assertEquals(8, GameHarness.num("screenState"));
        // with no checkpoint taken, the retry forgets the message trigger the failed try removed
        assertEquals(0, GameHarness.num("removedCount"));
        GameHarness.skipCutscene(5000);
        // Column below 4 shows the retry began at the chapter start.
        assertTrue(GameHarness.hero("posX") >> 12 < 4);
        dieInThePit();
        // The right soft key answers no, which ends at the main menu.
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0 && GameHarness.num("logoPhase") == 3, 20000);
    }
}
