import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    // J3: loading with the hint, the press-key screen, the opening cutscene's subtitles, held 5 skips
    @Test
    public void newGameOpensChapterZeroWithItsCutscene() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(2);
        GameHarness.await("loading", () -> GameHarness.num("screenState") == 6, 5000);
        assertTrue((Boolean) GameHarness.get("loadingNewLevel"));
        GameHarness.await("the press-key screen", () -> GameHarness.num("screenState") == 7, 30000);
        assertEquals(0, GameHarness.num("chapterIndex"));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.await("the first subtitle", () -> GameHarness.num("subtitleIndex") == 2, 5000);
        GameHarness.skipCutscene(5000);
        assertEquals(8, GameHarness.num("screenState"));
        assertEquals(4, GameHarness.hero("mode"));
    }

    // J4: the hero runs through chapter 0 to its exit; level clear, progress saved, chapter 1 loads
    @Test
    public void chapterZeroPlaysThroughToTheNextChapter() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(2);
        GameHarness.await("the press-key screen", () -> GameHarness.num("screenState") == 7, 30000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.skipCutscene(5000);
        final int start = GameHarness.hero("posX");
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the hero to run", () -> GameHarness.hero("posX") > start + (40 << 8), 3000);
        GameHarness.await("the level-clear screen", () -> GameHarness.num("resultType") == 5 && GameHarness.num("resultCode") == 0, 40000);
        GameHarness.release(GameHarness.RIGHT);
        GameHarness.await("the progress", () -> GameHarness.num("maxChapter") == 1, 2000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.await("chapter 1 loading", () -> GameHarness.num("screenState") == 6 && GameHarness.num("chapterIndex") == 1, 20000);
    }

    private static void dieInThePit() throws Exception {
        GameHarness.walkIntoMessage(3);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.await("the continue prompt", () -> GameHarness.num("resultType") == 1 && GameHarness.num("resultCode") == 0, 20000);
        GameHarness.release(GameHarness.RIGHT);
        assertEquals(0, GameHarness.hero("health"));
        GameHarness.await("the prompt", () -> GameHarness.num("resultAnimStep") >= 6, 3000);
    }

    // J5: the hero falls into chapter 3's pit and dies; yes retries, no returns to the main menu
    @Test
    public void failAndContinue() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(3);
        dieInThePit();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.await("the retry", () -> GameHarness.num("resultCode") < 0 && GameHarness.get("hero") != null && GameHarness.hero("health") == 100, 3000);
        assertEquals(8, GameHarness.num("screenState"));
        GameHarness.skipCutscene(5000);
        assertTrue(GameHarness.hero("posX") >> 12 < 4);
        dieInThePit();
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0 && GameHarness.num("logoPhase") == 3, 20000);
    }
}
