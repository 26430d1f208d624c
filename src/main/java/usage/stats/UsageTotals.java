/*
 * Keeps per-direction sums: a total with its roaming, home and work parts, and an off-peak sum
 * with the same three parts. add merges another instance field by field.
 */
package usage.stats;

public class UsageTotals {

    long total = 0;
    long roaming = 0;
    long home = 0;
    long work = 0;

    long offPeak = 0;
    long roamingOffPeak = 0;
    long homeOffPeak = 0;
    long workOffPeak = 0;

    public long getHome() {
        return home;
    }

    /**
     * Derived rather than stored: with total 300 and roaming 120 the result is 180.
     */
    public long getNonRoaming() {
        return total - roaming;
    }

    public long getRoaming() {
        return roaming;
    }

    public long getTotal() {
        return total;
    }

    public long getWork() {
        return work;
    }

    public void add(UsageTotals usageTotals) {
        total += usageTotals.total;
        roaming += usageTotals.roaming;
        home += usageTotals.home;
        work += usageTotals.work;
        offPeak += usageTotals.offPeak;
        roamingOffPeak += usageTotals.roamingOffPeak;
        homeOffPeak += usageTotals.homeOffPeak;
        workOffPeak += usageTotals.workOffPeak;
    }
}
