/*
 * Boots the game to its title menu and checks that the loaded text data and the stage screen's
 * image bank are both set.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsThroughTheLoadingStepsAndTheMusicPromptToTheTitleMenu() throws Exception {
        Game game = Game.toTitle();
        assertTrue(game.get("Assets", "textData") != null);
        assertTrue(game.get("StageScreen", "imageBank") != null);
    }
}
