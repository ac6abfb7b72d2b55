import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The roaming monster's touch, the turn-based battle and its two endings, and the rules its turns rest on. */
public class BattleTest {
    private Game g;
    private Object scene, fc, monster;

    /** New game; the leader is set down beside the roaming monster, whose own step catches it and opens the battle. */
    private void touchTheMonster() throws Exception {
        g = Game.world();
        scene = g.instance("GameScene");
        fc = g.instance("FlowController");
        for (Object e : (Object[]) g.get(g.instance("Assets"), "entities")) if (e.getClass().getName().equals("Chaser")) monster = e;
        Object leader = g.leader();
        g.set(leader, "posX", g.num(monster, "posX") + 12);
        g.set(leader, "posY", g.num(monster, "posY"));
        g.await(() -> g.num(scene, "sceneState") == 3 && g.num(fc, "state") == 1, 10000);
    }

    /** On the map, a scene script's battle row (opcode 76) starts a given group of count enemies of two kinds. */
    private void scriptedBattle(int kindA, int kindB, int count) throws Exception {
        fc = g.instance("FlowController");
        StoryTest.startScript(g, new byte[] {76, 1, (byte) kindA, (byte) kindB, (byte) count}, new byte[] {4});
        g.await(() -> g.num(fc, "state") == 1, 10000);
    }

    /** Ends the game loop, so the next test's game runs alone. */
    @After
    public void quit() {
        if (g != null) g.call(g.instance("MainCanvas"), "exit");
    }

    /** Each round: pick the hero, attack, confirm the marked enemy; until the result state. */
    private void attackUntilTheEnd() throws Exception {
        while (true) {
            g.await(() -> g.num(fc, "state") == 1 || g.num(fc, "state") == 5, 20000);
            if (g.num(fc, "state") == 5) return;
            g.press(Game.FIRE);
            g.await(() -> g.num(fc, "state") == 2 && g.num(fc, "subState") == 1, 3000);
            g.press(Game.FIRE);
            g.await(() -> g.num(fc, "subState") == 2, 3000);
            g.press(Game.FIRE);
            g.await(() -> g.num(fc, "subState") != 2, 3000);
        }
    }

    private int sum(int column) {
        int total = 0;
        for (byte id : (byte[]) g.get(fc, "enemyIds")) total += ((short[][]) g.get("Assets", "enemyStats"))[id][column];
        return total;
    }

    @Test
    public void aBattleWonWithAnItemAndAttacksShowsAndAddsTheRewardsAndReturnsToTheMapAndItsMusic() throws Exception {
        touchTheMonster();
        assertEquals(3, g.num(monster, "state"));
        assertFalse((Boolean) g.get(monster, "active"));
        assertEquals(1, g.num("ComboMeter", "track"));
        // First turn: a 30-hp heal from the bag; it is used up and the enemies' turn follows.
        short[] hp = (short[]) g.get("Army", "hp");
        hp[0] = 50;
        g.call("Army", "addEntry", g.get("Army", "bagItems"), 0, 1, 0);
        g.press(Game.FIRE);
        g.await(() -> g.num(fc, "state") == 2, 3000);
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        g.await(() -> g.num(fc, "subState") == 5, 3000);
        g.press(Game.FIRE);
        g.await(() -> g.num(fc, "battlePhase") == 1, 3000);
        g.press(Game.FIRE);
        g.await(() -> g.num(fc, "state") == 3, 5000);
        assertEquals(80, hp[0]);
        assertEquals(0, ((Short) g.call("Army", "getEntryValue", g.get("Army", "bagItems"), 0)).intValue());
        int money = g.num("Army", "money"), iron = g.num("Army", "iron"), grain = g.num("Army", "grain");
        attackUntilTheEnd();
        // Reward steps by notice title: 51 experience, 53 money, 54 grain, 55 iron.
        int[] shown = new int[67];
        Object hud = g.instance("Hud");
        while (g.num(scene, "sceneState") == 3) {
            g.await(() -> (Boolean) g.get("GameScene", "messageVisible") || g.num(scene, "sceneState") != 3, 5000);
            if (g.num(scene, "sceneState") != 3) break;
            int step = g.num(fc, "resultStep");
            shown[g.num(hud, "noticeTitle")] = g.num(hud, "noticeValue");
            g.press(Game.FIRE);
            g.await(() -> g.num(fc, "resultStep") != step || g.num(scene, "sceneState") != 3, 3000);
        }
        g.await(() -> g.num(scene, "sceneState") == 1, 3000);
        assertEquals(sum(2), shown[53]);
        assertEquals(money + sum(2), g.num("Army", "money"));
        assertEquals(iron + sum(8), g.num("Army", "iron"));
        assertEquals(grain + sum(9), g.num("Army", "grain"));
        assertEquals(sum(8), shown[55]);
        assertTrue(shown[51] > 0);
        assertEquals(shown[51], ((short[]) g.get("Army", "experience"))[0]);
        assertEquals(0, g.num("ComboMeter", "track"));
    }

    @Test
    public void aLostBattleShowsTheDefeatAndTheUnpaidReviveOfferEndsAtTheTitle() throws Exception {
        touchTheMonster();
        // The hero is down to 1 hp and every one of its blows misses (enemy evade 100 %).
        ((short[]) g.get("Army", "hp"))[0] = 1;
        for (short[] enemy : (short[][]) g.get("Assets", "enemyStats")) enemy[5] = 100;
        attackUntilTheEnd();
        assertEquals(0, ((short[]) g.get("Army", "hp"))[0]);
        g.await(() -> (Boolean) g.get("GameScene", "messageVisible"), 3000);
        assertEquals("全军覆没!", new String((char[]) g.get(g.instance("Hud"), "text")));
        g.press(Game.FIRE);
        g.await(() -> g.num(scene, "sceneState") == 7, 3000);
        assertArrayEquals(new byte[] {8}, (byte[]) g.get("ShopCanvas", "actionList"));
        g.press(Game.FIRE);
        g.await(() -> g.screenIs("HudPanel"), 5000);
    }

    @Test
    public void damageAndStatusRules() throws Exception {
        touchTheMonster();
        short[] stats = ((short[][]) g.get("Assets", "enemyStats"))[((byte[]) g.get(fc, "enemyIds"))[0]];
        int attack = (Short) g.call("Army", "calcStat", 0, 0, 3), k = ((short[][]) g.get("Army", "growthTable"))[16][0];
        // A hero hit: k a^2 / (a + defence), shared by the hero's hits, +-5, at least 1.
        int base = k * attack * attack / (attack + stats[7]) / ((byte[][]) g.get(fc, "hitFrames"))[0][0];
        stats[5] = -1;
        for (int i = 0; i < 20; i++) {
            g.set(fc, "numberCount", (byte) 0);
            g.call(fc, "rollHeroDamage", 0, 0, 0, 0);
            int damage = g.num(fc, "damage");
            assertTrue(damage >= Math.max(1, base - 5) && damage <= base + 5);
            assertFalse((Boolean) g.get(fc, "attackMissed"));
        }
        stats[5] = 99;
        g.call(fc, "rollHeroDamage", 0, 0, 0, 0);
        assertTrue((Boolean) g.get(fc, "attackMissed"));

        // Weak: defence is cut by 20 % (enemies: plus statusChance[0]) for three rolls, then the status clears.
        byte[] weak = ((byte[][]) g.get(fc, "enemyFlags"))[0];
        weak[1] = -1;
        ((short[]) g.get(fc, "statusChance"))[0] = 10;
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, weak[1]);
            assertEquals(30, ((Integer) g.call(fc, "calcDefenseBonus", 1, 100, 0)).intValue());
        }
        assertEquals(0, weak[1]);

        // Poison: after each of the hero's actions it loses 5 % of its maximum hp, three times.
        byte[] hero = ((byte[][]) g.get(fc, "heroFlags"))[0];
        short[] hp = (short[]) g.get("Army", "hp");
        hero[3] = -1;
        Object graphics = Image.createImage(320, 240).getGraphics();
        for (int i = 0; i < 3; i++) {
            assertEquals(-1, hero[3]);
            int before = hp[0];
            g.set(fc, "subPhase", (byte) 0);
            g.set(fc, "frameIndex", (byte) 0);
            g.set(fc, "numberCount", (byte) 0);
            for (int f = 0; f < 12; f++) g.call(fc, "updatePoison", graphics, 0);
            assertEquals(before - (Short) g.call("Army", "calcStat", 0, 0, 1) * 5 / 100, hp[0]);
        }
        assertEquals(0, hero[3]);

        // A skill's status lands on the target when the roll is below its chance and the skill's status is enabled.
        g.set(fc, "statusToInflict", (byte) 4);
        g.set(fc, "attackMode", (byte) 0);
        g.set(fc, "currentEnemy", (byte) 0);
        g.call(fc, "tryInflictStatus", 0);
        assertEquals(0, ((byte[][]) g.get(fc, "enemyFlags"))[0][4]);
        ((byte[]) g.get(fc, "statusEnabled"))[3] = 1;
        ((short[]) g.get(fc, "statusChance"))[3] = 100;
        g.call(fc, "tryInflictStatus", 0);
        assertEquals(-1, ((byte[][]) g.get(fc, "enemyFlags"))[0][4]);
    }

    @Test
    public void aConfusedEnemyOfAScriptedGroupHitsItsAllyAndItsTurnAndConfusionRunOut() throws Exception {
        g = Game.world();
        short[][] stats = (short[][]) g.get("Assets", "enemyStats");
        stats[0][4] = 50;
        stats[1][4] = 70;
        scriptedBattle(0, 1, 2);
        // Each enemy of a given group has the hp of its own kind.
        assertArrayEquals(new int[] {50, 70}, (int[]) g.get(fc, "enemyHp"));
        assertArrayEquals(new int[] {50, 70}, (int[]) g.get(fc, "enemyMaxHp"));
        // Enemy 0 (attack 30) is confused and hits enemy 1 (defence 10) for 20; its own defence is 25.
        stats[0][6] = 30;
        stats[0][7] = 25;
        stats[1][7] = 10;
        ((byte[][]) g.get(fc, "enemyFlags"))[0][2] = -1;
        Object graphics = Image.createImage(320, 240).getGraphics();
        for (int enemy = 0; enemy < 2; enemy++) {
            g.set(fc, "currentEnemy", (byte) enemy);
            g.set(fc, "subPhase", (byte) 0);
            g.set(fc, "frameIndex", (byte) 0);
            for (int f = 0; f < 20 && g.num(fc, "subPhase") != 3; f++) g.call(fc, "updateConfusedAttack", graphics, 1);
            g.call(fc, "updateConfusedAttack", graphics, 1);
            if (enemy == 0) {
                assertEquals(50, ((int[]) g.get(fc, "enemyHp"))[1]);
                // The actor's confusion turn is counted, and the other enemy acts next, still in the enemies' round.
                byte[][] timers = (byte[][]) g.get(fc, "enemyTimers");
                assertEquals(1, timers[0][1]);
                assertEquals(0, timers[1][1]);
                assertEquals(1, g.num(fc, "turnCounter"));
                assertEquals(1, g.num(fc, "state"));
            }
        }
        // Both enemies have acted against a party of one: the heroes' round begins.
        assertEquals(0, g.num(fc, "turnCounter"));
        assertEquals(1, g.num(fc, "state"));
    }

    @Test
    public void aPartyWhoseSquadIdsDifferFromItsPlacesHealsItsLivingHeroesAttacksAndPaysForSkillsByItsOwnIds() throws Exception {
        g = Game.world();
        g.set("Army", "squadIds", new byte[] {0, 2});
        scriptedBattle(0, 1, 3);
        // The party heal (skill 5) of two heroes against three enemies: hero 0 gains 20 % of its maximum, downed hero 2 nothing.
        short[] hp = (short[]) g.get("Army", "hp");
        hp[0] = 10;
        hp[2] = 0;
        ((byte[][]) g.get(fc, "heroFlags"))[2][0] = -1;
        g.set(fc, "skillIndex", (byte) 5);
        g.set(fc, "skillStep", (byte) 0);
        g.set(fc, "attackStep", (byte) 1);
        g.set(fc, "currentHero", (byte) 0);
        Object graphics = Image.createImage(320, 240).getGraphics();
        Object hero = ((Object[]) g.get(fc, "heroSprites"))[0];
        for (int f = 0; f < 100 && g.num(fc, "skillStep") < 3; f++) {
            if (g.num(fc, "skillStep") == 1) g.set(hero, "frame", 2);
            g.call(fc, "playHealSkill", graphics);
        }
        assertEquals(10 + (Short) g.call("Army", "calcStat", 0, 0, 1) * 20 / 100, hp[0]);
        assertEquals(0, hp[2]);
        // A plain hit by hero 2, in place 1, is shared by its own single hit.
        short[] stats = ((short[][]) g.get("Assets", "enemyStats"))[((byte[]) g.get(fc, "enemyIds"))[0]];
        stats[5] = -1;
        stats[7] = 0;
        int attack = (Short) g.call("Army", "calcBonus", 1, 3), k = ((short[][]) g.get("Army", "growthTable"))[16][0];
        for (int i = 0; i < 20; i++) {
            g.set(fc, "numberCount", (byte) 0);
            g.call(fc, "rollHeroDamage", 1, 0, 0, 0);
            assertTrue(Math.abs(g.num(fc, "damage") - k * attack) <= 5);
        }
        // Hero 2's skill is paid from hero 2's mp.
        short[] mp = (short[]) g.get("Army", "mp");
        mp[1] = 50;
        mp[2] = 50;
        g.set(fc, "currentHero", (byte) 1);
        g.set(fc, "autoSkill", true);
        g.call(fc, "startHeroAction");
        assertEquals(50, mp[1]);
        assertEquals(50 - ((short[][]) g.get("Assets", "skillLevels"))[5][7], mp[2]);
    }
}
