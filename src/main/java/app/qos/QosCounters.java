/*
 * Holds one day of service-time totals in whole seconds, filled by QosTracker and printed by
 * toString as FS, LS, NS and PowerOff.
 */
package app.qos;

public class QosCounters {
    /**
     * QosTracker stores in-service seconds in firstService, emergency-only seconds in lastService
     * and out-of-service seconds in noService.
     */
    int firstService;
    int lastService;
    int noService;
    int powerOff;

    public void setFirstService(int fs) {
        firstService = fs;
    }

    public void setLastService(int ls) {
        lastService = ls;
    }

    public void setNoService(int ns) {
        noService = ns;
    }

    public void setPowerOff(int po) {
        powerOff = po;
    }

    @Override
    public String toString() {
        return "FS=" + firstService + "s; LS=" + lastService + "s; NS=" + noService + "s; PowerOff=" + powerOff + "s";
    }

    public int getFirstService() {
        return firstService;
    }

    public int getLastService() {
        return lastService;
    }

    public int getNoService() {
        return noService;
    }

    public int getPowerOff() {
        return powerOff;
    }
}
