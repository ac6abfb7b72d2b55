import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story script of map 0 (/s/e0.hy, /s/d0.hy) as ScriptRunner runs it from a new game. */
public class StoryTest {
    static final int F = Game.FIRE;

    /** A new game with its first-entry dialogue on screen. */
    static Game newGame() throws Exception {
        Game g = Game.toTitle();
        g.press(F);
        g.await(() -> g.screenIs("GameScene") && (Boolean) g.get("GameScene", "messageVisible"), 10000);
        return g;
    }

    static int state(Game g) {
        return g.num(g.instance("GameScene"), "sceneState");
    }

    /** Presses OK until the dialogue box (or notice) is closed. */
    static void closeBox(Game g) throws Exception {
        for (int i = 0; i < 8 && (Boolean) g.get("GameScene", "messageVisible"); i++) g.press(F);
        assertFalse((Boolean) g.get("GameScene", "messageVisible"));
    }

    /** Starts the rows as the scene script from the world. */
    static void startScript(Game g, byte[]... rows) {
        Object sr = g.instance("ScriptRunner");
        g.set(sr, "script", rows);
        g.set(sr, "scriptPos", 0);
        g.set(sr, "proceed", true);
        g.call(g.instance("GameScene"), "setSceneState", 6);
    }

    /** Runs the rows as the scene script from the world, and waits until it ends (opcode 4). */
    static void runScript(Game g, byte[]... rows) throws Exception {
        startScript(g, rows);
        g.await(() -> state(g) == 1, 5000);
    }

    @Test
    public void firstEntryDialogueTypesItsPagesAndClosesOnOk() throws Exception {
        Game g = newGame();
        Object hud = g.instance("Hud");
        assertEquals(-2, g.num(hud, "kind")); // speaker Army.names[0]
        assertTrue(g.text().startsWith("欢迎来到#5试炼之地#1。"));
        g.await(() -> g.num(hud, "typeState") == 1, 5000); // the first page is typed out
        assertTrue(g.num(hud, "charPos") < g.text().length());
        assertEquals(0xffffff, g.num(hud, "savedColor")); // the last colour code drawn was #1
        g.press(F);
        g.await(() -> g.num(hud, "pageIndex") == 1, 3000);
        g.await(() -> g.num(hud, "typeState") == 1 && g.num(hud, "charPos") == g.text().length(), 5000);
        g.press(F);
        g.await(() -> state(g) == 1, 3000);
        assertFalse((Boolean) g.get("GameScene", "messageVisible"));
        assertArrayEquals(new byte[] {0, 1}, ((byte[][]) g.get("Assets", "taskTable"))[0]); // task 0 in the task list
        assertEquals(1, ((byte[]) g.get("Assets", "taskDone"))[0]);
    }

    @Test
    public void eachAnswerOfTheSignsChoiceRunsItsOwnBranch() throws Exception {
        Game g = Game.world();
        g.walk(Game.LEFT, () -> g.num(g.leader(), "posX") <= 100);
        g.walk(Game.UP, () -> g.get(g.leader(), "touchedObject") != null); // beside the sign
        Object hud = g.instance("Hud"), npc = null;
        for (Object e : (Object[]) g.get(g.instance("Assets"), "entities")) {
            if (g.num(e, "kind") == 2) npc = e;
        }
        // "no": its dialogue, then the gold shop; the variable stays, so the choice comes again
        g.press(F);
        g.await(() -> (Boolean) g.get("Hud", "isShowing") && g.num(hud, "charPos") == g.text().length(), 3000);
        g.press(Game.DOWN);
        g.press(F);
        g.await(() -> (Boolean) g.get("GameScene", "messageVisible"), 3000);
        assertEquals("那就去商店看看吧。", g.text());
        closeBox(g);
        g.await(() -> state(g) == 5, 3000);
        g.press(Game.SOFT_RIGHT);
        g.await(() -> state(g) == 1, 3000);
        assertEquals(1, ((byte[]) g.get("Assets", "taskDone"))[0]);
        assertFalse((Boolean) g.get(npc, "hidden"));
        // "yes": another dialogue, the NPC hidden, skill 0 learnt, the variable set
        g.press(F);
        g.await(() -> (Boolean) g.get("Hud", "isShowing") && g.num(hud, "charPos") == g.text().length(), 3000);
        g.press(F);
        g.await(() -> (Boolean) g.get("GameScene", "messageVisible"), 3000);
        assertEquals("你学会了一个技能，守卫离开了。", g.text());
        closeBox(g);
        g.await(() -> state(g) == 1, 3000);
        assertTrue((Boolean) g.get(npc, "hidden"));
        assertArrayEquals(new byte[] {0, 1}, ((byte[][][]) g.get("Army", "effects"))[0][0]);
        assertEquals(-1, ((byte[]) g.get("Assets", "taskDone"))[0]);
        // the next visit reaches the unlock checkpoint; unpaid, the story stays before it
        g.press(F);
        g.await(() -> state(g) == 7, 3000);
        g.press(F);
        g.await(() -> state(g) == 1, 3000);
        Object sr = g.instance("ScriptRunner");
        assertEquals(91, ((byte[][]) g.get(sr, "script"))[g.num(sr, "scriptPos")][0]);
        assertTrue(((byte[]) g.get("ShopCanvas", "cooldowns"))[0] >= 0);
    }

    @Test
    public void theDoorTakesThePartyToMap1AndBack() throws Exception {
        Game g = Game.world();
        Object assets = g.instance("Assets");
        g.walk(Game.RIGHT, () -> g.num(assets, "mapId") == 1);
        g.await(() -> state(g) == 1, 5000);
        assertEquals(48, g.num(g.leader(), "posX"));
        assertEquals(120, g.num(g.leader(), "posY"));
        g.walk(Game.LEFT, () -> g.num(assets, "mapId") == 0);
        g.await(() -> state(g) == 1, 5000);
        assertEquals(280, g.num(g.leader(), "posX"));
        assertFalse((Boolean) g.get("GameScene", "messageVisible")); // the first-entry dialogue stays done
    }

    @Test
    public void aJoinRowAddsTheMemberAndTheScriptGoesOn() throws Exception {
        Game g = Game.world();
        runScript(g, new byte[] {17, 1}, new byte[] {4});
        assertArrayEquals(new byte[] {0, 1}, (byte[]) g.get("Army", "squadIds"));
    }

    @Test
    public void anEmoteRowWaitsForItsAnimationThenTheScriptGoesOn() throws Exception {
        Game g = Game.world();
        runScript(g, new byte[] {13, 0, 0}, new byte[] {4});
        assertTrue((Boolean) g.call(g.get("Assets", "effectSprite"), "isDone"));
    }

    @Test
    public void anOptionDialogAfterAHintOneIsCaptionedWithItsSpeaker() throws Exception {
        Game g = Game.world();
        Object hud = g.instance("Hud");
        g.call(hud, "setOptions", (byte) 2, (byte) -7, new String[] {"小心！", "好"});
        g.await(() -> "提示".equals(g.get(hud, "caption")), 3000);
        g.call(hud, "setOptions", (byte) -2, (byte) -2, new String[] {"走吧。", "好"});
        g.await(() -> !"提示".equals(g.get(hud, "caption")), 3000);
        assertEquals(((String[]) g.get("Army", "names"))[0], g.get(hud, "caption"));
    }
}
