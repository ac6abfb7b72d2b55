/*
 * Tests the chests of map 0 by walking the leader into one and pressing fire. Opening a chest adds
 * its contents once and marks it in Assets.openedChests. The locked chest uses up the key item,
 * and without the key it stays shut. The helpers read item counts through Army.getEntryValue and
 * open whatever the leader touches. Each test starts from its own Game.world, which ends any game
 * booted before it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chests of map 0 (Army:538-631): chest 0 holds the key item 11, chest 60 needs it and holds 2 x item 0. */
public class ChestTest {
    /**
     * Reads how many of item id the named Army table holds, so the key reads 1 after chest 0 and 0
     * once chest 60 has used it.
     */
    static int count(Game g, String table, int id) {
        return ((Number) g.call("Army", "getEntryValue", g.get("Army", table), id)).intValue();
    }

    static boolean opened(Game g, int id) {
        return ((boolean[]) g.get("Assets", "openedChests"))[id];
    }

    /**
     * The touched object is read before fire is pressed, so the chest returned is the one touched
     * when the press happened.
     */
    static Object openAt(Game g) throws Exception {
        Object chest = g.get(g.leader(), "touchedObject");
        g.press(Game.FIRE);
        // Waits up to 3 s for the message box, which shows both for opened contents and for the
        // locked chest's refusal.
        g.await(() -> (Boolean) g.get("GameScene", "messageVisible"), 3000);
        return chest;
    }

    @Test
    public void openingAChestAddsItsContentsOnceAndTheKeyOpensTheLockedOne() throws Exception {
        Game g = Game.world();
        // the in-game menu, opened once as a player does, leaves GameView.slotIds short (initSlots)
        g.press(Game.SOFT_LEFT);
        // Scene state 2 is the menu and 1 the world, so the walk only starts after the menu has
        // closed.
        g.await(() -> StoryTest.state(g) == 2, 3000);
        g.press(Game.SOFT_RIGHT);
        g.await(() -> StoryTest.state(g) == 1, 3000);
        // At x 220 the chest above is chest 0, and walking up stops as soon as it is touched.
        g.walk(Game.RIGHT, () -> g.num(g.leader(), "posX") >= 220);
        g.walk(Game.UP, () -> g.get(g.leader(), "touchedObject") != null);
        Object chest = openAt(g);
        assertEquals(0, g.num(chest, "id"));
        assertEquals(-10, g.num(g.instance("Hud"), "kind")); // the notice
        assertEquals(1, g.num(chest, "animIndex")); // the open look
        assertTrue(opened(g, 0));
        assertEquals(1, count(g, "treasures", 11));
        StoryTest.closeBox(g);
        // Fire at the opened chest brings up no message and the key count stays 1, so the contents
        // are given only once.
        g.press(Game.FIRE);
        assertFalse((Boolean) g.get("GameScene", "messageVisible"));
        assertEquals(1, count(g, "treasures", 11));
        // The key is now in the bag, so walking right stops at chest 60.
        g.walk(Game.RIGHT, () -> g.num(g.get(g.leader(), "touchedObject"), "id") == 60);
        chest = openAt(g);
        assertEquals(0, count(g, "treasures", 11)); // the key is used up
        assertEquals(2, count(g, "bagItems", 0));
        assertEquals(1, g.num(chest, "animIndex"));
        assertTrue(opened(g, 60));
    }

    @Test
    public void theLockedChestStaysShutWithoutTheKey() throws Exception {
        Game g = Game.world();
        // At x 252 the chest above is chest 60, reached here with no key.
        g.walk(Game.RIGHT, () -> g.num(g.leader(), "posX") >= 252);
        g.walk(Game.UP, () -> g.get(g.leader(), "touchedObject") != null);
        Object chest = openAt(g);
        assertEquals(60, g.num(chest, "id"));
        assertEquals("没有铜钥匙", g.text());
        // Nothing changes: the chest keeps its closed look, it is not marked as opened, and the
        // bag holds none of item 0.
        assertEquals(0, g.num(chest, "animIndex"));
        assertFalse(opened(g, 60));
        assertEquals(0, count(g, "bagItems", 0));
    }
}
