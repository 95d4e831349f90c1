import static org.junit.Assert.*;

import org.junit.Test;

public class UpgradeTest {
    @Test
    public void anUpgradePointBuysTheNextDiscLevelWhichIsSaved() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);                 // language, sound off
        // a saved game after level 1: rank 2 (EXP above the first threshold) and one upgrade point
        Phone.set("MenuScreen", "unlockLevel", 1);
        // One point above the first threshold gives rank 2. For example, a threshold of 100 makes
        // the experience 101.
        Phone.set("GameStage", "experience", ((int[]) Phone.get("GameStage", "levelThresholds"))[0] + 1);
        Phone.set("GameStage", "upgradePoints", 1);
        // Written to storage, then restarted, so the values below come from the saved record.
        Phone.call("BaseGame", "saveRecord", 0);
        Phone.stop();
        Phone.start();
        Phone.waitFor("BaseGame", "state", 2, 30000);
        Phone.press(Phone.SOFT_LEFT);                             // sound off again
        Phone.press(Phone.FIRE, Phone.FIRE);                      // Play, Continue: the points are offered first
        Object screen = Phone.get(Phone.get("BaseGame", "instance"), "upgradePointsMenu");
        assertSame("the upgrade screen", screen, Phone.widget());
        assertEquals("rank 2", 2, Phone.num("GameStage", "level"));

        // Indexed by the target level: rankNeeded[1] applies to Disc level 1.
        byte[] rankNeeded = (byte[]) Phone.get("GameStage", "rankRequirements");
        Phone.press(Phone.FIRE);                                  // the Disc (first row) goes from level 0 to 1
        assertEquals(1, ((byte[]) Phone.get("MenuScreen", "upgradeLevels"))[0]);
        assertEquals("the point is spent", 0, Phone.num("GameStage", "upgradePoints"));
        assertEquals("level 1 needs rank " + rankNeeded[1], rankNeeded[1], Phone.num("MenuScreen", "requiredStars"));
        // No point is left and the rank is 2, so this is refused. The test relies on rankNeeded[2]
        // being above 2.
        Phone.press(Phone.FIRE);                                  // level 2 needs a higher rank than 2
        assertTrue("refused", (Boolean) Phone.get("MenuScreen", "insufficientFlag"));
        assertEquals("the message names the rank of level 2", rankNeeded[2], Phone.num("MenuScreen", "requiredStars"));
        Phone.press(Phone.SOFT_RIGHT);                            // done: kept and saved

        Phone.stop();
        Phone.start();
        Phone.waitFor("BaseGame", "state", 2, 30000);
        // After the restart the level is read back through abilityLevels, not upgradeLevels.
        assertEquals("the Disc level is saved", 1, ((byte[]) Phone.get("GameStage", "abilityLevels"))[0]);
        assertEquals("and the point stays spent", 0, Phone.num("GameStage", "upgradePoints"));
    }
}
