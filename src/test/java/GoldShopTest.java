import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The gold shop: opened by the sign's script (opcode 73) and from the battle menu (FC subState 7). */
public class GoldShopTest {
    /** Walks into the sign below the wall and reads it: its script shows the choice. */
    static void readSign(Game g) throws Exception {
        g.walk(Game.UP, () -> g.num(g.leader(), "posY") <= 88);
        g.walk(Game.LEFT, () -> g.get(g.leader(), "touchedObject") != null);
        g.press(Game.FIRE);
    }

    /** Walks into the roaming monster and passes the battle's opening: the battle menu is up. */
    static Object battle(Game g) throws Exception {
        Object scene = g.instance("GameScene"), fc = g.instance("FlowController");
        g.walk(Game.DOWN, () -> g.num(g.leader(), "posY") >= 180 || g.num(scene, "sceneState") == 3);
        g.walk(Game.RIGHT, () -> g.num(scene, "sceneState") == 3);
        g.await(() -> g.num(fc, "state") == 1, 10000);
        for (int i = 0; i < 10 && g.num(fc, "state") != 2; i++) g.press(Game.FIRE);
        g.await(() -> g.num(fc, "state") == 2 && g.num(fc, "subState") == 1, 5000);
        return fc;
    }

    @Test
    public void theSignOpensTheShopAndBuysTheQuantityChosen() throws Exception {
        Game g = Game.world();
        Object scene = g.instance("GameScene"), view = g.instance("GameView");
        readSign(g);
        Object hud = g.instance("Hud");
        g.await(() -> (Boolean) g.get("Hud", "isShowing") && g.num(hud, "charPos") == ((char[]) g.get(hud, "text")).length, 5000);
        g.press(Game.DOWN); // "no": go to the shop
        // short presses: one held until taken would, pressed while the script goes from the box to the shop, pick the shop's first row
        for (int i = 0; i < 10 && g.num(scene, "sceneState") != 5; i++) g.hold(Game.FIRE, 120);
        assertEquals(5, g.num(scene, "sceneState"));

        g.press(Game.FIRE); // the first row, 10 a piece
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        assertEquals("购买成功！", g.text());
        assertEquals(970, g.num("Army", "money"));
        g.await(() -> g.num(view, "pendingAction") == 0, 3000);
        short[] bag = ((short[][]) g.get("Army", "bagItems"))[0];
        assertEquals(0, bag[0]);
        assertEquals(3, bag[1]);

        // The third row costs more than is left: the gold offer opens, is answered unpaid, and the
        // shop is back.
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        g.press(Game.FIRE);
        assertEquals("金钱不够！", g.text());
        g.await(() -> g.num(scene, "sceneState") == 7, 3000);
        assertEquals(2, ((byte[]) g.get("ShopCanvas", "actionList"))[0]);
        g.press(Game.FIRE);
        g.await(() -> g.num(scene, "sceneState") == 5, 3000);
        assertEquals(970, g.num("Army", "money"));
        g.press(Game.SOFT_RIGHT);
        g.press(Game.SOFT_RIGHT);
        assertEquals(1, g.num(scene, "sceneState"));
    }

    @Test
    public void shortMoneyInTheBattleShopOpensTheGoldOfferAndReturnsToTheBattle() throws Exception {
        Game g = Game.world();
        Object scene = g.instance("GameScene"), fc = battle(g);
        g.press(Game.UP); // menu item 2, the shop
        g.press(Game.FIRE);
        assertEquals(7, g.num(fc, "subState"));
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        assertEquals(1, g.num(fc, "battlePhase")); // the quantity, still in the shop
        g.press(Game.FIRE);
        assertEquals("金钱不够！", g.text());
        g.await(() -> g.num(scene, "sceneState") == 7, 3000);
        g.press(Game.FIRE); // buy: the stand-in answers unpaid
        g.await(() -> g.num(scene, "sceneState") == 3, 3000);
        assertEquals(7, g.num(fc, "subState"));
        assertEquals(0, g.num(fc, "battlePhase"));
        assertEquals(1000, g.num("Army", "money"));
        g.press(Game.SOFT_RIGHT);
        assertEquals(1, g.num(fc, "subState"));
    }
}
