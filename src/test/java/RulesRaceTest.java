/*
 * Checks race rules inside the first level, started once before all tests by
 * LevelTest.startFirstLevel. rankForExperience and roundToTen are tested as pure functions of
 * their argument. An enemy AnimatedModel is stepped by hand while the pause menu holds the race,
 * and finishLevel is called for each stage with the objective cheat on, restoring what it changed.
 * The end-of-race test leaves the race for the result menu, so the enemy test waits for the racing
 * state itself.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesRaceTest {
    @BeforeClass
    public static void race() throws Exception {
        LevelTest.startFirstLevel();
    }

    private static int rank(int experience) throws Exception {
        return ((Number) Phone.call("RoadRaceScene", "rankForExperience", experience)).intValue();
    }

    private static int round(int bonus) throws Exception {
        return ((Number) Phone.call("RoadRaceScene", "roundToTen", bonus)).intValue();
    }

    @Test
    public void theRankRisesOnlyAboveEachThresholdOfTheGameData() throws Exception {
        // Thirteen thresholds separate ranks 1 to 14.
        int[] thresholds = (int[]) Phone.get("GameStage", "levelThresholds");
        assertEquals("ranks 2..14", 13, thresholds.length);
        assertEquals(1, rank(0));
        for (int i = 0; i < thresholds.length; i++) {
            // A threshold still belongs to the lower rank and one point more gives the next: at
            // thresholds[0] the rank is 1, at thresholds[0] + 1 it is 2.
            assertEquals("at " + thresholds[i], i + 1, rank(thresholds[i]));
            assertEquals("above " + thresholds[i], i + 2, rank(thresholds[i] + 1));
        }
        assertEquals("rank 14 is the top", 14, rank(1000000));
        // The race's level field must equal the rank computed from exp.
        assertEquals("the race starts at the rank of the EXP", rank(Phone.num("GameStage", "exp")), Phone.num("GameStage", "level"));
    }

    @Test
    public void bonusesAreRoundedToTheNearestTenHalvesUp() throws Exception {
        assertEquals(0, round(0));
        // Halves go up: 4 gives 0, 5 gives 10, 25 gives 30 and 104 gives 100.
        assertEquals(0, round(4));
        assertEquals(10, round(5));
        assertEquals(20, round(15));
        assertEquals("half of a replayed level's 50", 30, round(25));
        assertEquals(100, round(104));
    }

    @Test
    public void aSwervingEnemySteersToThePlayersLaneAndFiresWhenLevelWithIt() throws Throwable {
        Phone.waitFor("BaseGame", "state", 4, 10000);         // racing; the pause menu holds the actors still
        PauseTest.pause();
        Object player = Phone.get("GameStage", "player");
        // The player's lane is kept and given back at the end so the race resumes unchanged.
        int lane = ((Number) Phone.get(player, "angle")).intValue();
        Phone.set(player, "angle", 30);
        Object enemy = Phone.type("AnimatedModel").getConstructor(byte.class).newInstance((byte) 0);
        Phone.set(enemy, "level", 14);
        // One update of a fresh enemy comes before its first shot is read.
        RulesActorsTest.invoke(enemy, "update");
        Object shot = ((Object[]) Phone.get(enemy, "shots"))[0];
        // Phase 1 with a long timer, 20 track positions ahead of the player and a lateral offset
        // of 60 against the player's angle of 30 puts the enemy beside the car.
        Phone.set(enemy, "phase", 1);
        Phone.set(enemy, "timer", 100);
        Phone.set(enemy, "trackIndex", ((Number) Phone.get(player, "trackIndex")).intValue() + 20);
        ((int[]) Phone.get(enemy, "cache"))[1] = ((int[][]) Phone.get("GameStage", "spriteCoords"))[14][0];
        Phone.set(enemy, "lateralOffset", 60);
        RulesActorsTest.invoke(enemy, "tick");
        // One tick moves it 6 toward the car, from 60 to 54, without firing.
        assertEquals("a step of twice its speed (3) towards the car", 54, ((Number) Phone.get(enemy, "lateralOffset")).intValue());
        assertEquals("no shot beside the car", Boolean.TRUE, RulesActorsTest.invoke(shot, "isReady"));
        // With an offset of 30 it is level with the player's angle of 30, so the shot leaves and
        // is no longer ready.
        Phone.set(enemy, "lateralOffset", 30);
        RulesActorsTest.invoke(enemy, "tick");
        assertEquals("it fires level with the car", Boolean.FALSE, RulesActorsTest.invoke(shot, "isReady"));
        Phone.set(player, "angle", lane);
        Phone.press(Phone.FIRE);                              // Resume
        Phone.waitFor("BaseGame", "state", 4, 3000);
    }

    @Test
    public void eachSecretObjectiveMarksItsOwnLevel() throws Exception {
        Object kept = Phone.get("GameStage", "levelSecrets");
        // reserve and levelSecrets are kept and restored so later tests see the race as before.
        int reserve = Phone.num("GameStage", "reserve");
        Phone.set("GameStage", "reserve", 0);
        Phone.set("GameStage", "showHud", true);              // the cheat that counts each objective as met
        for (int stage = 1; stage <= 11; stage++) {
            // A fresh all-false array for each stage shows that finishLevel marks only that
            // stage's own slot.
            boolean[] secrets = new boolean[11];
            Phone.set("GameStage", "levelSecrets", secrets);
            Phone.call("RoadRaceScene", "finishLevel", stage);
            boolean[] expected = new boolean[11];
            expected[stage - 1] = true;
            assertArrayEquals("stage " + stage, expected, secrets);
        }
        Phone.set("GameStage", "showHud", false);
        Phone.set("GameStage", "paused", false);
        Phone.set("GameStage", "levelSecrets", kept);
        Phone.set("GameStage", "reserve", reserve);
    }

    @Test
    public void theFirstEndOfTheRaceDecidesItsResult() throws Exception {
        // -1 means no race event has happened yet.
        assertEquals(-1, Phone.num("GameStage", "lapTimerA"));
        assertEquals("destroyed", Boolean.TRUE, Phone.call("RoadRaceScene", "startRaceEvent", 2));
        // The first event wins: after destruction, crossing the line returns false and does not
        // change the result.
        assertEquals("crossing the line afterwards wins nothing", Boolean.FALSE, Phone.call("RoadRaceScene", "startRaceEvent", 1));
        // State 2 is the menu state reached after the race; result 2 gives the lost-race message.
        Phone.waitFor("BaseGame", "state", 2, 10000);
        assertEquals(2, Phone.num("GameStage", "result"));
        assertTrue(Phone.texts(Phone.widget()).startsWith("Race lost. Try again?"));
    }
}
