import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SMS shop (ShopCanvas) and its offers, answered by the payment stand-in. */
public class SmsShopTest {
    /** A new game with the list of the right soft key open on its second action, double exp. */
    private static Game toOfferOfTheList() throws Exception {
        Game g = Game.world();
        Object scene = g.instance("GameScene"), shop = g.instance("ShopCanvas");
        g.press(Game.SOFT_RIGHT);
        assertEquals(7, g.num(scene, "sceneState"));
        assertEquals(0, g.num(shop, "state"));
        assertArrayEquals(new byte[] {2, 4, 7}, (byte[]) g.get("ShopCanvas", "actionList"));
        g.press(Game.DOWN);
        g.press(Game.FIRE);
        assertEquals(1, g.num(shop, "state"));
        return g;
    }

    @Test
    public void theListFromTheWorldIsAnsweredUnpaidAndTheGameGoesOn() throws Exception {
        Game g = toOfferOfTheList();
        Object scene = g.instance("GameScene"), shop = g.instance("ShopCanvas"), canvas = g.instance("MainCanvas");
        g.press(Game.FIRE); // buy: the stand-in answers unpaid
        assertEquals(0, g.num(shop, "state"));
        assertArrayEquals(new byte[9], (byte[]) g.get("ShopCanvas", "cooldowns"));
        g.press(Game.SOFT_RIGHT);
        assertEquals(1, g.num(scene, "sceneState"));
        // Nothing of the purchase stays behind: hiding the game still brings up the pause screen.
        g.call(canvas, "hideNotify");
        g.call(canvas, "showNotify");
        assertTrue((Boolean) g.get("MainCanvas", "paused"));
    }

    @Test
    public void aPaidAnswerGrantsTheItem() throws Exception {
        Game g = toOfferOfTheList();
        g.call(g.instance("MainCanvas"), "pay", 1); // test code only: the stand-in never answers paid
        assertEquals(-1, ((byte[]) g.get("ShopCanvas", "cooldowns"))[4]);
        assertEquals(0, ((byte[]) g.get("ShopCanvas", "cooldowns"))[0]);
        assertEquals(0, g.num(g.instance("ShopCanvas"), "state"));
    }

    @Test
    public void theStrikeOfferOfABattleReturnsToTheBattleMenuUnpaid() throws Exception {
        Game g = Game.world();
        Object scene = g.instance("GameScene"), fc = GoldShopTest.battle(g);
        g.press(Game.UP);
        g.press(Game.UP); // menu item 5, the special strike, with no uses
        g.press(Game.FIRE);
        assertEquals(7, g.num(scene, "sceneState"));
        assertEquals(6, ((byte[]) g.get("ShopCanvas", "actionList"))[0]);
        g.press(Game.FIRE); // buy: unpaid
        assertEquals(3, g.num(scene, "sceneState"));
        assertEquals(1, g.num(fc, "subState"));
        assertEquals(0, g.num("FlowController", "remainingRevives"));
    }

    @Test
    public void theUnlockCheckpointStaysShut() throws Exception {
        Game g = Game.world();
        Object scene = g.instance("GameScene"), runner = g.instance("ScriptRunner");
        GoldShopTest.readSign(g); // "yes" (the default): the first reading ends
        for (int i = 0; i < 20 && !(g.num(scene, "sceneState") == 1 && ((byte[]) g.get("Assets", "taskDone"))[0] == -1); i++) g.press(Game.FIRE);
        for (int i = 0; i < 2; i++) {
            g.press(Game.FIRE); // every later reading stops at the checkpoint and offers the unlock
            assertEquals(7, g.num(scene, "sceneState"));
            assertEquals(0, ((byte[]) g.get("ShopCanvas", "actionList"))[0]);
            int pos = g.num(runner, "scriptPos");
            g.press(Game.FIRE); // buy: unpaid
            assertEquals(1, g.num(scene, "sceneState"));
            assertEquals(pos, g.num(runner, "scriptPos"));
            assertEquals(0, ((byte[]) g.get("ShopCanvas", "cooldowns"))[0]);
        }
    }
}
