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
        int[] thresholds = (int[]) Phone.get("GameStage", "levelThresholds");
        assertEquals("ranks 2..14", 13, thresholds.length);
        assertEquals(1, rank(0));
        for (int i = 0; i < thresholds.length; i++) {
            assertEquals("at " + thresholds[i], i + 1, rank(thresholds[i]));
            assertEquals("above " + thresholds[i], i + 2, rank(thresholds[i] + 1));
        }
        assertEquals("rank 14 is the top", 14, rank(1000000));
        assertEquals("the race starts at the rank of the EXP", rank(Phone.num("GameStage", "exp")), Phone.num("GameStage", "level"));
    }

    @Test
    public void bonusesAreRoundedToTheNearestTenHalvesUp() throws Exception {
        assertEquals(0, round(0));
        assertEquals(0, round(4));
        assertEquals(10, round(5));
        assertEquals(20, round(15));
        assertEquals("half of a replayed level's 50", 30, round(25));
        assertEquals(100, round(104));
    }

    @Test
    public void theFirstEndOfTheRaceDecidesItsResult() throws Exception {
        assertEquals(-1, Phone.num("GameStage", "lapTimerA"));
        assertEquals("destroyed", Boolean.TRUE, Phone.call("RoadRaceScene", "startRaceEvent", 2));
        assertEquals("crossing the line afterwards wins nothing", Boolean.FALSE, Phone.call("RoadRaceScene", "startRaceEvent", 1));
        Phone.waitFor("BaseGame", "state", 2, 10000);
        assertEquals(2, Phone.num("GameStage", "result"));
        assertTrue(Phone.texts(Phone.widget()).startsWith("Race lost. Try again?"));
    }
}
