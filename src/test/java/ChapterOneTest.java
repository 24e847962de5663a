/*
 * Plays two chapters end to end: GameHarness boots a fresh MIDlet, playChapter enters the cheat
 * and skips the opening cutscene, and each step then pairs key presses with awaits on GameScreen,
 * Actor and MidiPlayer statics. The awaits are needed because the game loop runs on its own
 * thread, so a key's effect shows up only frames later. Hero positions are fixed point, where posX
 * >> 12 is a tile column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChapterOneTest
{
    // Chapter 0: the counted enemies' fight starts cutscene 2 (command 204) when the last
    // falls, and its script asks for track 7 (command 250); the checkpoint brings back who it saw
    // fall; losing the partner shows prompt variant 1; a double tap dodges
    @Test
    public void chapterZeroFightCheckpointAndPartner() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(0);
        // A tap followed at once by a hold makes the double tap, and 6 stays down until mode 8
        // shows, so the dodge is seen while the key is held.
        GameHarness.tap('6');
        GameHarness.press('6');
        GameHarness.await("the dodge", () -> GameHarness.hero("mode") == 8, 1000);
        GameHarness.release('6');
        // By column 18 the checkpoint is stored and cutscene 2 is queued but not yet running.
        GameHarness.walkTo(18);
        assertTrue((Boolean) GameHarness.get("hasSavedState"));
        assertEquals(2, GameHarness.num("pendingCutscene"));
        GameHarness.press(GameHarness.RIGHT);
        // remaining turns positive once the counted enemies are in play, so running right can stop
        // there.
        GameHarness.await("the fight", () -> ((Number) GameHarness.field("Actor", "remaining")).intValue() > 0, 10000);
        GameHarness.release(GameHarness.RIGHT);
        // Each round checks cutsceneActive, so at most 60 rounds of 7 and 5 run; 7 refills the
        // hero's health in play, as MenuTest shows, so the hero lasts until the last counted enemy
        // falls.
        for (int i = 0; i < 60 && !(Boolean) GameHarness.get("cutsceneActive"); ++i) {
            GameHarness.tap('7');
            GameHarness.tap('5');
        }
        GameHarness.await("cutscene 2", () -> (Boolean) GameHarness.get("cutsceneActive") && GameHarness.num("scriptIndex") == 2, 5000);
        GameHarness.await("the script's track", () -> ((Number) GameHarness.field("MidiPlayer", "currentIndex")).intValue() == 7, 5000);
        GameHarness.await("the end of it", () -> !(Boolean) GameHarness.get("cutsceneActive"), 10000);
        // 1000 damage against a partner whose full health is 100 kills it outright, which brings
        // up result type 1 with code 1 rather than code 0, the hero's own death in PlayTest.
        GameHarness.call(GameHarness.field("Actor", "partner"), "applyDamage", 1000, 0);
        GameHarness.await("the prompt for the partner", () -> GameHarness.num("resultType") == 1 && GameHarness.num("resultCode") == 1, 5000);
        GameHarness.await("the prompt", () -> GameHarness.num("resultAnimStep") >= 6, 3000);
        // Fire answers yes, which retries.
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.await("the retry", () -> GameHarness.num("resultCode") < 0 && GameHarness.get("hero") != null, 3000);
        // Column 14 lies before column 18, where the walk ended, so the retry starts from the
        // checkpoint, with the partner back at full health.
        assertEquals(14, GameHarness.hero("posX") >> 12);
        assertEquals(100, ((Number) GameHarness.member(GameHarness.field("Actor", "partner"), "health")).intValue());
    }

    // Chapter 1 and the moves there: the partner's portrait hint, the blowgun (message
    // 203 4, 0 equips, 2 aims, 5 shoots a dart), the vine (2 grabs, held 2 climbs, 1 jumps off) to
    // the switch that opens the locked door
    @Test
    public void chapterOneHintBlowgunVineAndDoor() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(1);
        GameHarness.press(GameHarness.RIGHT);
        // The hint appears while the hero runs right, before message 4 is reached.
        GameHarness.await("the partner's hint", () -> GameHarness.num("hintId") == 1 && GameHarness.num("hintSub") == 1, 10000);
        GameHarness.walkIntoMessage(4);
        // The loop stops as soon as mode 13 shows; the assert after it fails plainly if ten rounds
        // never reach it.
        for (int i = 0; i < 10 && GameHarness.hero("mode") != 13; ++i) {
            GameHarness.tap('7');
            GameHarness.tap('0');
        }
        assertEquals(13, GameHarness.hero("mode"));
        GameHarness.tap('2');
        // Read straight after the tap with no await, so the aim must take effect within the tap's
        // four frames.
        assertEquals(-15, ((int[]) GameHarness.member(GameHarness.get("hero"), "params"))[16]);
        GameHarness.tap('5');
        // pendingCount is 1 while the dart flies and 0 again once it lands.
        GameHarness.await("the dart", () -> ((Number) GameHarness.field("Actor", "pendingCount")).intValue() == 1, 2000);
        GameHarness.await("the dart to land", () -> ((Number) GameHarness.field("Actor", "pendingCount")).intValue() == 0, 5000);
        GameHarness.tap('0');
        GameHarness.walkTo(18);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the locked-door cutscene", () -> (Boolean) GameHarness.get("cutsceneActive"), 5000);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.skipCutscene(5000);
        GameHarness.walkTo(24);
        GameHarness.tap('2');
        GameHarness.await("on the vine", () -> GameHarness.hero("mode") == 9, 2000);
        // posY shrinks as the hero climbs, so the top is reached once it falls more than 64 << 8,
        // that is 16384 units, below the grab height.
        final int low = GameHarness.hero("posY");
        GameHarness.press('2');
        GameHarness.await("the climb", () -> GameHarness.hero("mode") == 10, 2000);
        GameHarness.await("the top", () -> GameHarness.hero("posY") < low - (64 << 8), 10000);
        GameHarness.release('2');
        GameHarness.tap('1');
        // Actor 101 is looked up through GameScreen.findActor, and its mode 1 is what the test
        // waits for once the switch is hit from the vine.
        GameHarness.await("the door to open", () -> ((Number) GameHarness.member(GameHarness.call("GameScreen", "findActor", 101), "mode")).intValue() == 1, 5000);
        // Reaching column 30 shows that the hero can pass the door.
        GameHarness.walkTo(30);
    }
}
