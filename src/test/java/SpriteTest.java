import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteTest {
    Game g;

    int step(Object s, int ticks) {
        for (int i = 0; i < ticks; i++) g.call(s, "animate");
        return g.num(s, "frame");
    }

    boolean done(Object s) {
        return (Boolean) g.call(s, "isDone");
    }

    boolean collides(Object a, int x, int y, Object b) {
        return (Boolean) g.call("Sprite", "collides", a, x, y, b);
    }

    @Test
    public void sheetsStepLoopOrHoldAndBoxesCollideOnlyWhenTheyOverlap() throws Exception {
        g = Game.boot();
        // The hero sheet: row 6 walks left, 3 steps of one frame then 3 of another.
        Object s = g.call("FrameSprite", "loadBytes", "/n/0");
        g.call(s, "setAnimation", 6);
        assertEquals(0, step(s, 3)); // a byte sheet waits 4 ticks per step
        assertEquals(1, step(s, 1));
        g.set(s, "frameDelay", 1);
        assertEquals(4, step(s, 3));
        assertFalse(done(s));
        assertEquals(5, step(s, 1));
        assertTrue(done(s));
        assertEquals(0, step(s, 1)); // loopMode 0 loops
        g.set(s, "loopMode", (byte) 2);
        assertEquals(5, step(s, 7)); // 2 holds the last step
        assertTrue(done(s));

        // An action picks row (action - 4) * 4 + direction and restarts it only when the row changes.
        g.call(s, "setAction", 5, 2);
        assertEquals(1, step(s, 1));
        assertEquals(6, g.num(s, "animIndex"));
        g.call(s, "setAction", 4);
        g.call(s, "setAction", 5, 2);
        assertEquals(2, step(s, 1));
        g.call(s, "setAction", 4);
        assertEquals(0, step(s, 1));
        assertEquals(2, g.num(s, "animIndex"));

        // Collision boxes: the hero's (-6, -6, 6, 0) against a sign's (-8, -8, 8, 0) at (100, 88).
        Object hero = g.call("Sprite", "copyOf", s);
        Object sign = g.call("Sprite", "copyOf", s);
        int[] heroBox = {-6, -6, 6, 0}, signBox = {-8, -8, 8, 0};
        String[] edges = {"bboxLeft", "bboxTop", "bboxRight", "bboxBottom"};
        for (int i = 0; i < 4; i++) {
            g.set(hero, edges[i], heroBox[i]);
            g.set(sign, edges[i], signBox[i]);
        }
        g.call(sign, "setPosition", 100, 88);
        assertFalse(collides(hero, 100, 94, sign)); // flush below: edges touch
        assertTrue(collides(hero, 100, 93, sign));
        assertFalse(collides(hero, 86, 86, sign)); // flush left
        assertTrue(collides(hero, 87, 86, sign));
    }
}
