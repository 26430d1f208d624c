/*
 * Holds a first step and a step size, both 1 by default, and roundUp lifts a usage value onto the
 * grid they define.
 */
package usage.stats;

public class TimeAligner {

    // Rounds a value up to the first step, and beyond it to whole steps after the first one.

    private int firstStep = 1;
    private int stepSize = 1;

    public int getFirstStep() {
        return firstStep;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setFirstStep(int firstStep) {
        this.firstStep = firstStep;
    }

    public void setStepSize(int stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * Zero or negative usage returns 0, and sizes below 1 count as 1. With firstStep 60 and
     * stepSize 30: 45 becomes 60, 75 becomes 90 and 120 stays 120.
     */
    public long roundUp(long usage) {

        if (usage <= 0) {
            return 0;
        }

        long newValue = usage;
        long first = Math.max(firstStep, 1);
        long step = Math.max(stepSize, 1);

        if (newValue <= first) {
            newValue = first;
        } else {
            long remainder = (newValue - first) % step;
            if (remainder > 0) {
                newValue += (step - remainder);
            }
        }

        return newValue;
    }
}
