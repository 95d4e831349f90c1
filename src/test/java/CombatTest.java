/*
 * Races level 1 while firing until at least one enemy is killed and one data item is picked up. It
 * then checks the EXP totals against the game's own sprite tables and the HUD label, and that the
 * player's energy dropped at some point.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
    @Test
    public void aShotDestroysAnEnemyForItsExpAndAPickupRaisesTheDataCounter() throws Exception {
        LevelTest.startFirstLevel();
        Object player = Phone.get("GameStage", "player");
        int energy = ((Number) Phone.get(player, "energy")).intValue();
        int lowest = energy;
        long end = System.currentTimeMillis() + 20000;
        // Both counters must be non-zero to leave the loop, which fails after 20 s or once the lap
        // ends, whichever comes first.
        while (Phone.num("GameStage", "enemiesKilled") == 0 || Phone.num("GameStage", "dataCount") == 0) {
            assertTrue("no enemy shot down and data picked up before the finish", System.currentTimeMillis() < end && Phone.num("GameStage", "lapTimerA") < 0);
            Phone.press('5');                                     // fire
            // The minimum over all reads is kept, so a single drop anywhere in the run is enough
            // for the final check.
            lowest = Math.min(lowest, ((Number) Phone.get(player, "energy")).intValue());
        }
        // the first drones of level 1 are types 11 and 12, worth spriteShorts[t][2] = 20 EXP each
        short[][] table = (short[][]) Phone.get("GameStage", "spriteShorts");
        // The loop stops as soon as enemiesKilled is non-zero, so this expects the bonus of a
        // single kill, for example 20 for one type-11 drone.
        assertEquals("the enemy's EXP", table[11][2], Phone.num("GameStage", "enemyBonus"));
        int data = Phone.num("GameStage", "dataCount");
        // The expected bonus is the pickup count times column 0 of row 38; for example, 2 pickups
        // worth 5 each give 10.
        assertEquals("each data pickup gives its value", data * ((int[][]) Phone.get("GameStage", "spriteCoords"))[38][0], Phone.num("GameStage", "dataBonus"));
        assertEquals("both are added to the EXP", Phone.num("GameStage", "enemyBonus") + Phone.num("GameStage", "dataBonus"), Phone.num("GameStage", "exp"));
        // hudLabel is compared as text, for example "1/8" after one pickup when maxData is 8.
        assertEquals("the HUD counter n/max", data + "/" + Phone.num("GameStage", "maxData"), Phone.get("GameStage", "hudLabel"));
        assertTrue("the enemies' shots hit the player's shield", lowest < energy);
    }
}
