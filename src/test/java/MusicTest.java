import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The music (ComboMeter) as its callers use it, and pause on hide. There is no sound device here,
 * so the rules are read from the track and volume fields.
 */
public class MusicTest {
    @Test
    public void yesAtThePromptPlaysTheTitleTrackAndABattleSwitchesTracksAndBack() throws Exception {
        Game g = Game.boot();
        g.await(() -> g.screenIs("StageScreen") && g.num(g.instance("StageScreen"), "state") == 2, 60000);
        g.press(Game.SOFT_LEFT); // 是否开启音乐: yes
        g.await(() -> g.num(g.instance("StageScreen"), "state") == 3, 5000);
        assertEquals(2, g.num("ComboMeter", "volume"));
        assertEquals(0, g.num("ComboMeter", "track"));
        // The first player that fails to open (no sound device) can hold the game thread for a
        // moment, so the key is pressed again until the title menu is up.
        for (int i = 0; i < 10 && !g.screenIs("HudPanel"); i++) g.press(Game.FIRE);

        g.press(Game.FIRE);
        Object scene = g.instance("GameScene");
        g.await(() -> g.screenIs("GameScene") && (Boolean) g.get("GameScene", "messageVisible"), 20000);
        for (int i = 0; i < 20 && g.num(scene, "sceneState") != 1; i++) g.press(Game.FIRE);
        assertEquals(0, g.num("ComboMeter", "track")); // the map's track
        GoldShopTest.battle(g);
        assertEquals(0, g.num("ComboMeter", "trackBeforeBattle"));
        assertEquals(1, g.num("ComboMeter", "track")); // the random battle's track
        for (int i = 0; i < 60 && g.num(scene, "sceneState") != 1; i++) g.press(Game.FIRE); // attack until won
        assertEquals(1, g.num(scene, "sceneState"));
        assertEquals(0, g.num("ComboMeter", "track"));
        assertEquals(2, g.num("ComboMeter", "volume"));
    }

    @Test
    public void hidingPausesTheGameAndAnyKeyResumesIt() throws Exception {
        Game g = Game.world(); // "no" at the prompt
        assertEquals(0, g.num("ComboMeter", "volume"));
        Object canvas = g.instance("MainCanvas"), hero = g.leader();
        g.call(canvas, "hideNotify");
        g.call(canvas, "showNotify");
        assertTrue((Boolean) g.get("MainCanvas", "paused"));
        int frame = g.num("MainCanvas", "frameCount");
        Thread.sleep(200);
        assertEquals(frame, g.num("MainCanvas", "frameCount"));
        int x = g.num(hero, "posX");
        g.press(Game.LEFT); // resumes; the key itself is swallowed
        assertFalse((Boolean) g.get("MainCanvas", "paused"));
        assertEquals(x, g.num(hero, "posX"));
        g.await(() -> g.num("MainCanvas", "frameCount") != frame, 2000);
        assertEquals(0, g.num("ComboMeter", "track"));
        assertEquals(0, g.num("ComboMeter", "volume"));
    }
}
