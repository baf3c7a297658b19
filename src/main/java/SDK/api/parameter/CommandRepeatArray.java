package SDK.api.parameter;

import java.time.DayOfWeek;
import java.util.EnumSet;

/**
 * The days of the week on which a cycle credential repeats.
 */
public class CommandRepeatArray {
    private final EnumSet<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);

    public CommandRepeatArray(DayOfWeek... days) {
        for (DayOfWeek day : days) {
            this.days.add(day);
        }
    }

    /**
     * One bit a day, Monday the lowest: Monday and Sunday give 0x41.
     */
    public int toInt() {
        int cycle = 0;
        for (DayOfWeek day : days) {
            cycle |= 1 << (day.getValue() - 1);
        }
        return cycle;
    }
}
