/*
 * Drives whole chapters through GameHarness, which starts the game, presses keys and reads the
 * game's fields by reflection, then checks the hero's mode, parameters and tiles as each scripted
 * move plays out. Each test starts at the menu, opens one chapter and moves step by step, using
 * await to wait for the game thread to reach each state before the next key. Positions read from
 * the hero are 8.8 fixed point, so a shift by 8 gives pixels and a shift by 12 gives 16-pixel tile
 * rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterMovesTest
{
    /**
     * The hero's parameter array, read fresh each call so awaits see the game thread's updates;
     * index 14 is checked as the rage bar and index 17 as the push flag.
     */
    private static int[] params() {
        return (int[]) GameHarness.member(GameHarness.get("hero"), "params");
    }

    /**
     * The tile type at tile column x, row y, unboxed from whatever Number the reflective call
     * returns.
     */
    private static int tile(final int x, final int y) {
        return ((Number) GameHarness.call("GameScreen", "getTileType", x, y)).intValue();
    }

    // Chapter 3: message 203 3, 8 pounds (shake sound 6), 5 eats a body, the tree's charge
    // (drained: no bridge; full: the log bridge), message 203 4, the balance (205) and a slip
    @Test
    public void chapterThreePoundEatChargeAndBalance() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(3);
        GameHarness.walkIntoMessage(3);
        GameHarness.walkTo(9);
        GameHarness.tap('8');
        assertEquals(3, GameHarness.hero("mode"));
        // The sound check can only pass once the pound has started the MIDI player on index 6.
        GameHarness.await("the shake sound", () -> ((Number) GameHarness.field("MidiPlayer", "currentIndex")).intValue() == 6, 3000);
        Object body = null;
        // Up to 40 rounds of 7 then 8, each followed by a scan of the first actorCount actors for
        // one in mode 7; the loop stops as soon as one is found.
        for (int i = 0; i < 40 && body == null; ++i) {
            GameHarness.tap('7');
            GameHarness.tap('8');
            for (int j = 0; j < GameHarness.num("actorCount"); ++j) {
                final Object actor = ((Object[]) GameHarness.get("actors"))[j];
                if (((Number) GameHarness.member(actor, "mode")).intValue() == 7) {
                    body = actor;
                }
            }
        }
        assertNotNull(body);
        // Fifty damage of kind 0 is applied directly; the walk waits until the hero is back in
        // mode 4.
        GameHarness.call(GameHarness.get("hero"), "applyDamage", 50, 0);
        GameHarness.await("the hurt to pass", () -> GameHarness.hero("mode") == 4, 3000);
        final int bodyX = ((Number) GameHarness.member(body, "posX")).intValue();
        // held, not tapped: two quick presses would dodge past the body
        final int way = GameHarness.hero("posX") < bodyX ? '6' : '4';
        GameHarness.press(way);
        // 8 << 8 is 2048, so the hero must stand within eight pixels of the body, in 8.8 units,
        // while in mode 4.
        GameHarness.await("the body", () -> GameHarness.hero("mode") == 4 && Math.abs(GameHarness.hero("posX") - bodyX) <= (8 << 8), 5000);
        GameHarness.release(way);
        GameHarness.press('5');
        GameHarness.await("eating", () -> GameHarness.hero("mode") == 5, 2000);
        GameHarness.release('5');
        // Eating must set bit 0x1000 in the body's state flags.
        assertTrue((((Number) GameHarness.member(body, "stateFlags")).intValue() & 0x1000) != 0);
        GameHarness.walkTo(15);
        GameHarness.await("the tree's hint", () -> GameHarness.num("hintId") == 0, 3000);
        // 7 then 5 is repeated, at most ten times, until the hero reaches mode 13; aim mode 2 is
        // then expected.
        for (int i = 0; i < 10 && GameHarness.hero("mode") != 13; ++i) {
            GameHarness.tap('7');
            GameHarness.tap('5');
        }
        assertEquals(2, GameHarness.num("aimMode"));
        GameHarness.await("the charge to drain", () -> GameHarness.hero("mode") == 4, 5000);
        assertEquals(7, tile(17, 9));
        // A second try at the charge; walkTo inside the loop puts the hero back at the tree before
        // each press of 5.
        for (int i = 0; i < 10 && GameHarness.hero("mode") != 13; ++i) {
            // the dinosaur may have knocked him back from the tree
            GameHarness.tap('7');
            GameHarness.walkTo(15);
            GameHarness.tap('5');
        }
        // 5 is tapped while the charge lasts, and 7 is added whenever health falls below 50, for
        // at most 40 rounds.
        for (int i = 0; i < 40 && GameHarness.hero("mode") == 13; ++i) {
            GameHarness.tap('5');
            if (GameHarness.hero("health") < 50) {
                GameHarness.tap('7');
            }
        }
        assertEquals(2, tile(17, 9));
        GameHarness.walkIntoMessage(4);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the balance", () -> GameHarness.hero("mode") == 13 && GameHarness.num("aimMode") == 1, 10000);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(2, GameHarness.num("hintId"));
        GameHarness.await("a slip", () -> GameHarness.hero("subMode") == 5, 10000);
        GameHarness.await("the fall", () -> GameHarness.num("resultType") == 1 && GameHarness.num("resultCode") == 0, 10000);
    }

    // Chapter 5: walking into a rock pushes it; it fills the deadly pit; the second rock, pushed
    // to the ledge, takes the hero up (2 stands on it, 3 jumps on)
    @Test
    public void chapterFiveRocks() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(5);
        assertEquals(7, tile(14, 9));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the push", () -> params()[17] == 1, 10000);
        GameHarness.await("the pit filled", () -> tile(14, 9) == 1, 20000);
        // 22 * 16 - 8 - 16 - 6 - 2 is 320, so this waits for the hero's pixel x to reach 320 or
        // more.
        GameHarness.await("the second rock at the ledge", () -> GameHarness.hero("posX") >> 8 >= 22 * 16 - 8 - 16 - 6 - 2, 30000);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(100, GameHarness.hero("health"));
        GameHarness.tap('2');
        // posY >> 12 is the tile row, so row 8 covers pixel y from 128 to 143.
        assertEquals(8, GameHarness.hero("posY") >> 12);
        GameHarness.tap('3');
        // The ledge is reached when the pixel y is exactly 7 * 16 = 112 and the hero is back in
        // mode 4.
        GameHarness.await("the ledge", () -> GameHarness.hero("posY") >> 8 == 7 * 16 && GameHarness.hero("mode") == 4, 3000);
    }

    // Chapter 6: a full rage bar lets 4/6 grab a dinosaur and 4/6 throw it; it is released
    // (command 232) where it lands
    @Test
    public void chapterSixRageGrabAndThrow() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(6);
        GameHarness.tap('7');
        // Tapping 7 at the start fills the rage value to 50.
        assertEquals(50, params()[14]);
        GameHarness.walkTo(8);
        // At most 30 rounds of a held 6 then a tap of 7, until the grab puts the hero in mode 15.
        for (int i = 0; i < 30 && GameHarness.hero("mode") != 15; ++i) {
            // held past the double-tap time, so each press is no dodge
            GameHarness.hold('6', 7);
            GameHarness.tap('7');
        }
        assertEquals(15, GameHarness.hero("mode"));
        assertNotNull(GameHarness.field("Actor", "selected"));
        GameHarness.tap('4');
        GameHarness.await("the throw", () -> GameHarness.hero("mode") == 16 || GameHarness.hero("mode") == 4, 2000);
        // The throw must use up the rage value, back to 0.
        assertEquals(0, params()[14]);
        GameHarness.await("the release", () -> GameHarness.field("Actor", "pendingRelease") == null, 5000);
        assertNull(GameHarness.field("Actor", "selected"));
    }

    // Chapter 7: walking into the wall climbs it (animation 17); held 2 goes up and over; still,
    // the hero slides down
    @Test
    public void chapterSevenWallClimb() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(7);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the wall", () -> GameHarness.hero("mode") == 7 && GameHarness.hero("animation") == 17, 15000);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.hold('2', 6);
        // The height is taken after the six-step hold ends, so the await sees only the slide that
        // follows.
        final int y = GameHarness.hero("posY");
        GameHarness.await("the slide", () -> GameHarness.hero("posY") > y, 3000);
        GameHarness.press('2');
        // Held 2 must end with the hero in mode 4 on tile row 4.
        GameHarness.await("the roof", () -> GameHarness.hero("mode") == 4 && GameHarness.hero("posY") >> 12 == 4, 10000);
        GameHarness.release('2');
    }

    // Chapter 8: message 203 0, the wall, the ending cutscene; holding 5 skips to its command 255
    // with 255, the game-complete screen
    @Test
    public void chapterEightEnding() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(8);
        GameHarness.walkIntoMessage(0);
        GameHarness.walkIntoMessage(3);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the wall", () -> GameHarness.hero("mode") == 7, 15000);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.press('2');
        GameHarness.await("the roof", () -> GameHarness.hero("mode") == 4 && GameHarness.hero("posY") >> 12 == 5, 10000);
        GameHarness.release('2');
        GameHarness.tap('7');
        GameHarness.press(GameHarness.RIGHT);
        // The cutscene flag is read as a Boolean and unboxed for the condition.
        GameHarness.await("the ending", () -> (Boolean) GameHarness.get("cutsceneActive"), 15000);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.await("its first line", () -> GameHarness.num("subtitleIndex") == 3, 3000);
        GameHarness.press('5');
        GameHarness.await("game complete", () -> GameHarness.num("resultType") == 3, 5000);
        GameHarness.release('5');
        // Finishing the game sets the saved progress to -2 and the highest chapter to 8.
        assertEquals(-2, GameHarness.num("savedProgress"));
        assertTrue(GameHarness.num("maxChapter") == 8);
    }
}
