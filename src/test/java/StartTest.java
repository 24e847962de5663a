import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
    // J1: splashes, flame intro, promo, the sound prompt, loading, the title over chapter 0, menu
    @Test
    public void startsFromTheSplashesToTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.await("splash /m.png", () -> GameHarness.num("screenState") == 20 && GameHarness.get("splashImage") != null, 10000);
        GameHarness.await("the flame intro", () -> GameHarness.num("screenState") == 1, 10000);
        assertNotNull(GameHarness.get("logoSprite"));
        GameHarness.await("the sound prompt", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 5, 20000);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the title logo", () -> GameHarness.num("screenState") == 4, 20000);
        assertEquals(0, GameHarness.num("levelIndex"));
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0, 20000);
        assertEquals(true, GameHarness.get("cutsceneActive"));
    }
}
