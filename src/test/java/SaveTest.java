/*
 * Checks a save and load round trip. Many fields are moved from their starting values, state()
 * snapshots them, and the game is saved into slot 3 from system screen 16. Money then changes
 * after the save and the game quits to the title. There, picking the empty slot 1 stays on the
 * title, and slot 3 must load back to exactly the snapshot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Assets.saveGame from the in-game menu, and loadGame through the title menu's continue. */
public class SaveTest {
    /**
     * deepToString over the live fields gives a string that compares whole arrays. It covers
     * money, iron, grain, hp, bag, equipment, recent ids, squad, tasks, task table, opened chests,
     * map id, featureOpen and the leader's position.
     */
    static String state(Game g) {
        Object hero = g.leader();
        return Arrays.deepToString(new Object[] {g.get("Army", "money"), g.get("Army", "iron"), g.get("Army", "grain"), g.get("Army", "hp"),
            g.get("Army", "bagItems"), g.get("Army", "equipment"), g.get("Army", "recentIds"), g.get("Army", "squadIds"), g.get("Assets", "taskDone"),
            g.get("Assets", "taskTable"), g.get("Assets", "openedChests"), g.get(g.instance("Assets"), "mapId"),
            g.get(g.instance("GameView"), "featureOpen"), g.get(hero, "posX"), g.get(hero, "posY")});
    }

    @Test
    public void aSavedGameComesBackThroughContinueAndAnEmptySlotCannotBePicked() throws Exception {
        Game g = Game.world();
        // Each change moves a field off its new-game value, so a load that dropped any of them
        // would give a different snapshot.
        g.call("Army", "addMoney", 234);
        g.call("Army", "addIron", 7);
        g.call("Army", "addEntry", MenuTest.bag(g), 0, 4, 0);
        g.call("Army", "addHp", 0, -10);
        g.call("Army", "pushRecent", (byte) 9);
        ((boolean[]) g.get("Assets", "openedChests"))[0] = true;
        g.set(g.instance("GameView"), "featureOpen", true);
        g.call(g.leader(), "setPosition", 180, 100);
        String saved = state(g);
        MenuTest.menu(g, 16);
        // Two downs move from slot 1 to slot 3.
        g.press(Game.FIRE, Game.FIRE, Game.DOWN, Game.DOWN, Game.FIRE); // save into slot 3
        assertEquals("存档成功!", g.text());
        g.call("Army", "addMoney", 1000); // after the save: not in it
        g.press(Game.FIRE, Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE, Game.FIRE); // quit
        g.await(() -> g.screenIs("HudPanel"), 3000);

        byte[][] slots = (byte[][]) g.get("Assets", "saveSlots");
        assertTrue(slots[0][2] == 0 && slots[2][2] != 0); // slot 1 shows 未存档
        // Continue is the second title row; fire on the empty slot 1 leaves the title screen up.
        g.press(Game.DOWN, Game.FIRE, Game.FIRE); // continue, the empty slot 1
        assertTrue(g.screenIs("HudPanel"));
        g.press(Game.DOWN, Game.DOWN, Game.FIRE); // slot 3
        Object scene = g.instance("GameScene");
        // Scene state 1 means the loaded game is in the world.
        g.await(() -> g.screenIs("GameScene") && g.num(scene, "sceneState") == 1, 10000);
        // The snapshot must match without the later 1000, so only saved values came back.
        assertEquals(saved, state(g));
    }
}
