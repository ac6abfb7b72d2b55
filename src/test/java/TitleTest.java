import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    @Test
    public void newGameReachesTheWorldAndExitEndsTheMidlet() throws Exception {
        Game g = Game.toTitle();
        Object scene = g.instance("GameScene");
        g.press(Game.FIRE); // new game
        g.await(() -> g.screenIs("GameScene") && g.num(scene, "sceneState") == 6 && (Boolean) g.get("GameScene", "messageVisible"), 10000);
        for (int i = 0; i < 10 && g.num(scene, "sceneState") != 1; i++) g.press(Game.FIRE); // the first-entry dialogue
        g.await(() -> g.num(scene, "sceneState") == 1, 3000);
        Object leader = ((Object[]) g.get("Army", "units"))[0];
        assertEquals(0, g.num(g.instance("Assets"), "mapId"));
        assertEquals(160, g.num(leader, "posX"));
        assertEquals(120, g.num(leader, "posY"));
        // quit from the in-game system menu; the title comes back, and its last item ends the MIDlet
        g.press(Game.SOFT_LEFT, Game.LEFT, Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE);
        g.await(() -> g.screenIs("HudPanel"), 5000);
        g.press(Game.UP); // the cursor wraps from new game to exit
        g.press(Game.FIRE);
        g.await(() -> g.get("Midlet", "midletInstance") == null, 5000);
        assertNotSame(g.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
