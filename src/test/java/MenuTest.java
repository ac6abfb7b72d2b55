/*
 * Drives the in-game menu as a player would: the left soft key opens it, right presses move along
 * the tab row to a screen id, and fire sequences work through that screen. The tests cover the
 * bag's use, cure and sell, the forge and the skill upgrade, tasks and rewards, a scrolling task
 * list, and save and quit. Before the menu opens, Army and Assets are set through reflection calls
 * such as addEntry, addHp and addIron, so each check starts from known numbers. After a notice,
 * awaitState waits for menuState to return before the next presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (GameView, GameScene state 2), opened from the world with the left soft key. */
public class MenuTest {
    /**
     * Short name for the fire key, used in the long press sequences.
     */
    static final int F = Game.FIRE;

    /** Opens the menu and moves along the tab row to the screen. */
    static Object menu(Game g, int screen) throws Exception {
        g.press(Game.SOFT_LEFT);
        Object gv = g.instance("GameView");
        g.await(() -> g.num(g.instance("GameScene"), "sceneState") == 2, 3000);
        // The screen ids used are 12 for the forge, 13 for the skill upgrade, 14 for the bag, 15
        // for tasks and 16 for system. At most six right presses are made, and the assert fails
        // here if the id is never reached.
        for (int i = 0; i < 6 && g.num(gv, "screenId") != screen; i++) g.press(Game.RIGHT);
        assertEquals(screen, g.num(gv, "screenId"));
        return gv;
    }

    /**
     * Waits up to 5 s. After a notice closes the value is 2, and after a confirmed upgrade it is
     * 1.
     */
    static void awaitState(Game g, Object gv, int state) throws Exception {
        g.await(() -> g.num(gv, "menuState") == state, 5000);
    }

    /**
     * Row i holds an item id at index 0 and its count at index 1, so bag(g)[0][1] is the count in
     * the first row.
     */
    static short[][] bag(Game g) {
        return (short[][]) g.get("Army", "bagItems");
    }

    @Test
    public void usesHealsAndCuresOnlyWhenNeededAndSellsAStack() throws Exception {
        Game g = Game.world();
        g.call("Army", "addEntry", bag(g), 0, 2, 0);
        g.call("Army", "addEntry", bag(g), 12, 1, 0); // cures poison
        // HP is read after the loss of 50, so healing with item 0 is expected to give hp + 30.
        g.call("Army", "addHp", 0, -50);
        int hp = ((short[]) g.get("Army", "hp"))[0], money = g.num("Army", "money");
        Object gv = menu(g, 14);
        g.press(F, F, F, F, F); // the bag, its grid, item 0, use, hero 0
        awaitState(g, gv, 2);
        assertEquals(hp + 30, ((short[]) g.get("Army", "hp"))[0]);
        // With HP restored the next use is refused, as is the cure on a hero who is not poisoned.
        g.call("Army", "addHp", 0, 50);
        g.press(F, F, F);
        assertEquals("当前无需使用！", g.text());
        awaitState(g, gv, 2);
        g.press(Game.RIGHT, F, F, F); // the cure, before any battle
        assertEquals("无中毒效果无需使用！", g.text());
        awaitState(g, gv, 2);
        // Both counts are still 1, so refused uses spend nothing.
        assertArrayEquals(new short[] {1, 1}, new short[] {bag(g)[0][1], bag(g)[1][1]});
        // The menu reads this same array, so setting flags[0][3] to -1 makes hero 0 count as
        // poisoned.
        byte[][] flags = (byte[][]) g.get(g.instance("FlowController"), "heroFlags");
        flags[0][3] = -1;
        g.press(F, F, F);
        awaitState(g, gv, 2);
        // The cure clears the flag to 0 and spends the item.
        assertEquals(0, flags[0][3]);
        assertEquals(0, bag(g)[1][1]);
        g.press(Game.LEFT, F, Game.DOWN, F, F); // item 0, sell, one of it, confirm
        assertEquals("成功售出！", g.text());
        awaitState(g, gv, 2);
        // Selling one of item 0 adds 5 to money and empties its stack.
        assertEquals(money + 5, g.num("Army", "money"));
        assertEquals(0, bag(g)[0][1]);
    }

    @Test
    public void forgeAndSkillUpgradeSpendTheirCostAndStopWithoutIt() throws Exception {
        Game g = Game.world();
        // Turns on featureOpen, adds member 1 and adds one grain, giving the forge and the upgrade
        // something to work on.
        g.set(g.instance("GameView"), "featureOpen", true);
        g.call(g.instance("Army"), "addMember", 1);
        g.call("Army", "addGrain", 1);
        Object gv = menu(g, 12);
        // Armour is equipment[0][3], and its level is index 2.
        byte[] armour = ((byte[][][]) g.get("Army", "equipment"))[0][3];
        g.press(F, F, F); // the forge, the first node (armour), its level 1
        assertEquals("龙晶不足", g.text());
        awaitState(g, gv, 2);
        g.press(Game.RIGHT, F);
        assertEquals("不能跨级升级", g.text());
        awaitState(g, gv, 2);
        // Without iron, level 1 is refused, and level 2 is refused because it skips a level, so
        // the armour stays at 0.
        assertEquals(0, armour[2]);
        // With 30 iron, level 1 costs 10 (30 to 20), raises the armour to 1, shows an achievement
        // in the Hud's second line and records {16, 1} in recentIds[0].
        g.call("Army", "addIron", 30);
        g.press(Game.LEFT, F);
        assertEquals("获得成就真龙宝甲新手", new String((char[]) g.get(g.instance("Hud"), "secondLine")));
        awaitState(g, gv, 2);
        assertEquals(1, armour[2]);
        assertEquals(20, g.num("Army", "iron"));
        assertArrayEquals(new byte[] {16, 1}, ((byte[][]) g.get("Army", "recentIds"))[0]);
        g.press(F); // level 2 costs 20 and adds 5 to statPoints[2]
        awaitState(g, gv, 2);
        assertEquals(2, armour[2]);
        assertEquals(0, g.num("Army", "iron"));
        assertEquals(5, ((short[]) g.get("Army", "statPoints"))[2]);

        g.press(Game.SOFT_RIGHT, Game.SOFT_RIGHT, Game.RIGHT); // the skill upgrade (强化)
        assertEquals(13, g.num(gv, "screenId"));
        // The bonus is read before the upgrade so the confirmed upgrade can be checked as exactly
        // +1.
        int hp = ((Number) g.call("Army", "calcBonus", 0, 1)).intValue();
        g.press(F, F, F); // the screen, the companion, + on HP
        // The press on + spends the single grain, and the next + with grain at 0 is refused.
        assertEquals(0, g.num("Army", "grain"));
        g.press(F);
        assertEquals("阴魂不足", g.text());
        awaitState(g, gv, 2);
        // Four downs reach the confirm row, the prompt asks, and fire confirms, which returns
        // menuState to 1.
        g.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, F);
        assertEquals("确定强化？", g.text());
        g.press(F);
        awaitState(g, gv, 1);
        assertEquals(hp + 1, ((Number) g.call("Army", "calcBonus", 0, 1)).intValue());
        assertEquals(0, g.num("Army", "grain"));
    }

    @Test
    public void showsADoneTaskAndGrantsARewardOnce() throws Exception {
        Game g = Game.world();
        ((byte[]) g.get("Assets", "taskDone"))[0] = -1;
        g.call("Army", "pushRecent", (byte) 8);
        int money = g.num("Army", "money");
        Object gv = menu(g, 15);
        g.press(F, F, F); // the tasks, the list, task 0
        assertEquals("该任务已经完成！", g.text());
        g.press(Game.SOFT_RIGHT, Game.RIGHT, F, F, F); // back, the rewards, the list, reward 8, claim
        assertEquals("成功领取奖励！", g.text());
        awaitState(g, gv, 2);
        // Two more presses try the claim again, but money rises by 100 only once and
        // recentIds[0][1] reads 2.
        g.press(F, F);
        assertEquals(money + 100, g.num("Army", "money"));
        assertEquals(2, ((byte[][]) g.get("Army", "recentIds"))[0][1]);
    }

    @Test
    public void confirmsTheTaskAtTheListPositionOnceTheListScrolls() throws Exception {
        Game g = Game.world();
        // Five rows, so the fourth down press scrolls the list; only the last row differs.
        g.set("Assets", "taskTable", new byte[][] {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 1}});
        ((byte[]) g.get("Assets", "taskDone"))[0] = -1;
        menu(g, 15);
        g.press(F, F, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, F); // the tasks, the list, down to task 4
        assertEquals("该任务已经完成！", g.text());
    }

    @Test
    public void savesIntoASlotAsksBeforeOverwritingAndQuitsToTheTitle() throws Exception {
        Game g = Game.world();
        menu(g, 16);
        g.press(F, F, F); // the system screen, save, slot 1
        assertEquals("存档成功!", g.text());
        // A non-zero saveSlots[0][2] shows that slot 1 now holds a save.
        assertTrue(((byte[][]) g.get("Assets", "saveSlots"))[0][2] != 0);
        // Saving into the same slot asks first, and fire answers yes.
        g.press(F, F);
        assertEquals("是否覆盖存档？", g.text());
        g.press(F);
        assertEquals("存档成功!", g.text());
        // Closes the notice, goes back, then moves three rows down to quit.
        g.press(F, Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, F);
        assertEquals("是否退出游戏？", g.text());
        g.press(F);
        // HudPanel is the title menu.
        g.await(() -> g.screenIs("HudPanel"), 3000);
    }
}
