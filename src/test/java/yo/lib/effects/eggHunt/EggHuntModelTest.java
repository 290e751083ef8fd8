/*
 * Checks EggHuntModel's count of missing eggs, its change events, its hint for the next egg, and
 * the days when the hunt is open.
 */
package yo.lib.effects.eggHunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.landscapes.VillageLandscape;

public class EggHuntModelTest {
    /**
     * Counts onChange events from the listener added below. JUnit creates a new instance for each
     * test, so the count starts at zero.
     */
    private int myChanges;

    @Test
    public void findingAndRestartChangeTheMissingCount() {
        EggHuntModel model = new EggHuntModel();
        model.onChange.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                myChanges++;
            }
        });
        Egg[] eggs = model.getEggs();
        // A new model starts with ten eggs, all missing.
        assertEquals(10, model.findMissingEggsCount());

        model.foundEgg(eggs[0]);
        // Finding the same egg twice counts once and fires only one change event, as the next two
        // assertions check.
        model.foundEgg(eggs[0]);
        assertEquals(9, model.findMissingEggsCount());
        assertEquals(1, myChanges);
        // The hint points to an egg still missing.
        assertSame(eggs[1], model.findNextMissingEgg("com.yowindow.sky"));

        for (Egg egg : eggs) model.foundEgg(egg);
        assertEquals(0, model.findMissingEggsCount());
        // With every egg found, there is no hint even for the village landscape.
        assertNull(model.findNextMissingEgg(VillageLandscape.ID));

        // restart makes all ten eggs missing again.
        model.restart();
        assertEquals(10, model.findMissingEggsCount());
    }

    @Test
    public void huntIsOpenFromGoodFridayToTheSundayAfterEaster() {
        // Easter Sunday 2024 was March 31, in 2025 April 20.
        assertFalse(EggHuntModel.isHuntDay(new GregorianCalendar(2024, Calendar.MARCH, 28)));
        // The window opens on Good Friday and includes the Sunday a week after Easter. The
        // Thursday before and the Monday after are outside it.
        assertTrue(EggHuntModel.isHuntDay(new GregorianCalendar(2024, Calendar.MARCH, 29)));
        assertTrue(EggHuntModel.isHuntDay(new GregorianCalendar(2024, Calendar.APRIL, 7)));
        assertFalse(EggHuntModel.isHuntDay(new GregorianCalendar(2024, Calendar.APRIL, 8)));
        assertTrue(EggHuntModel.isHuntDay(new GregorianCalendar(2025, Calendar.APRIL, 20)));
        // A day well before that year's Good Friday is closed, so the window moves with Easter
        // instead of falling on fixed days.
        assertFalse(EggHuntModel.isHuntDay(new GregorianCalendar(2025, Calendar.MARCH, 31)));
    }
}
