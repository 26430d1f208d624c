/*
 * Holds a plan's settings as plain fields, all defaulting to zero. They cover data amount and unit
 * codes, plan and cycle type codes, start and end timestamps, cycle length, billing day, and
 * hotspot, call and SMS limits. The only logic is in getCycle_duration_days: when the cycle length
 * is zero, it fills it from the start and end timestamps on first read and keeps the result.
 */
package obvovio.calltimer.models;

public class PlanInfo {
    private boolean isUnlimitedData;
    private float dataAmount = 0;
    private int dataUnit = 0;
    private int plan_type = 0;
    private long start_date = 0;
    private int cycle_duration_days = 0;
    private long end_date = 0;
    private int postpaid_billdate = 0;
    private int cycle_type = 0;
    private long hotspot_limit_bytes = 0;
    private long call_usage_limit = 0;
    private int sms_usage_limit = 0;

    public long getCall_usage_limit() {
        return call_usage_limit;
    }

    public int getCycle_duration_days() {

        // A zero length is computed from the dates and stored, so later calls return it directly.
        // If the dates are less than a day apart it stays 0 and is recomputed on each call.
        if(cycle_duration_days == 0) {
            cycle_duration_days = getPrepaidDurationByDates();
        }

        return cycle_duration_days;
    }

    public int getCycle_type() {
        return cycle_type;
    }

    public float getDataAmount() {
        return dataAmount;
    }

    public int getDataUnit() {
        return dataUnit;
    }

    public long getEnd_date() {
        return end_date;
    }

    public long getHotspot_limit_bytes() {
        return hotspot_limit_bytes;
    }

    public int getPlan_type() {
        return plan_type;
    }

    public int getPostpaidBilldate() {
        return postpaid_billdate;
    }

    public int getSms_usage_limit() {
        return sms_usage_limit;
    }

    public long getStart_date() {
        return start_date;
    }

    public boolean isUnlimitedData() {
        return isUnlimitedData;
    }

    private int getPrepaidDurationByDates() {
        // The millisecond gap is divided by 86,400,000 and truncated. A gap of 2,592,000,000 gives
        // 30 days, 1.5 days gives 1, and an end before the start gives a negative count.
        return (int) ((end_date-start_date) / (24 * 60 * 60 * 1000));
    }

    public void setCall_usage_limit(long call_usage_limit) {
        this.call_usage_limit = call_usage_limit;
    }

    public void setCycle_duration_days(int cycle_duration_days) {
        this.cycle_duration_days = cycle_duration_days;
    }

    public void setCycle_type(int cycle_type) {
        this.cycle_type = cycle_type;
    }

    public void setDataAmount(float dataAmount) {
        this.dataAmount = dataAmount;
    }

    public void setDataUnit(int dataUnit) {
        this.dataUnit = dataUnit;
    }

    public void setEnd_date(long end_date) {
        this.end_date = end_date;
    }

    public void setHotspot_limit_bytes(long hotspot_limit_bytes) {
        this.hotspot_limit_bytes = hotspot_limit_bytes;
    }

    public void setPlan_type(int plan_type) {
        this.plan_type = plan_type;
    }

    public void setPostpaidBilldate(int postpaid_billdate) {
        this.postpaid_billdate = postpaid_billdate;
    }

    public void setSms_usage_limit(int sms_usage_limit) {
        this.sms_usage_limit = sms_usage_limit;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    public void setUnlimitedData(boolean unlimitedData) {
        isUnlimitedData = unlimitedData;
    }

}
