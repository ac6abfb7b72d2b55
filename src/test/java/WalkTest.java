import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkTest {
    Game g;

    @Test
    public void theLeaderWalksToAWallAndKeyNineTogglesShadowMode() throws Exception {
        g = Game.world();
        Object leader = g.leader();
        Object canvas = g.instance("MainCanvas");

        // Held left, the leader walks from (160, 120) in the walk row facing left (4 + 2) and stops
        // flush at the border wall (tile column 0 ends at x 16, his box starts 6 px left of him).
        g.call(canvas, "keyPressed", Game.LEFT);
        g.await(() -> g.num(leader, "posX") < 160, 2000);
        assertEquals(6, g.num(leader, "animIndex"));
        g.await(() -> g.num(leader, "posX") == 22, 5000);
        Thread.sleep(200);
        assertEquals(22, g.num(leader, "posX"));
        assertEquals(120, g.num(leader, "posY"));
        g.await(() -> g.num(leader, "frame") < 3, 1000); // the walk cycle goes on looping
        g.call(canvas, "keyReleased", Game.LEFT);
        g.await(() -> g.num(leader, "animIndex") == 2, 1000); // stands facing left

        // Key 9 turns shadow mode on (free while the game is not unlocked): the fly image hangs 5 px
        // above the leader; key 9 again turns it off. Each shows its message.
        g.press(Game.NINE);
        assertTrue((Boolean) g.get("Army", "shadowMode"));
        assertEquals("阴兵借道已开启", g.text());
        Object fly = g.get("Army", "flyImage");
        g.await(() -> g.num(fly, "posY") == 115 && g.num(fly, "posX") == 22, 1000);
        for (int i = 0; i < 5 && (Boolean) g.get("GameScene", "messageVisible"); i++) g.press(Game.FIRE);
        g.press(Game.NINE);
        assertEquals(false, g.get("Army", "shadowMode"));
        assertNull(g.get("Army", "flyImage"));
        assertEquals("阴兵借道已关闭", g.text());
    }

    @Test
    public void slidingProbesStartNoTriggerTileTheLeaderDidNotStepOn() throws Exception {
        g = Game.world();
        Object leader = g.leader(), map = g.instance("TileMap");
        byte[] tiles = (byte[]) g.get(map, "tileFlags");
        int w = g.num(map, "mapWidth");
        for (int col = 8; col < 13; col++) tiles[6 * w + col] = 0; // a wall row above the leader at (160, 120)
        tiles[7 * w + 11] = 9; // a trigger tile two columns to his right
        g.hold(Game.UP, 300);
        assertEquals(118, g.num(leader, "posY")); // flush under the wall, not pushed back down
        assertEquals(160, g.num(leader, "posX"));
    }
}
