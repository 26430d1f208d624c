/*
 * Holds the results of one call task (the numbers used, battery levels and start and end times)
 * and appends them after the base report's fields in pipe-separated and semicolon-separated text.
 */
package app.autotest;

import com.tm.netperform.DateFormatter;

/**
 * Data-transfer object.
 * It stores results of the call task.
 */
class CallTaskInfo extends CallReport {

    /**
     * Defaults to one empty entry, so a single empty field is written if the numbers are never
     * set; CallGenerator replaces it at construction.
     */
    String[] numbers = {""};
    /**
     * -1 means the value was not recorded, for example when no call was dialed or ended.
     */
    int batteryStart = -1;
    int batteryEnd = -1;

    long startTime = -1;
    long endTime = -1;

    CallTaskInfo(AutoTask task) {
        super(task);
    }//end constructor

    @Override
    void update(AutoTask task) {
        super.update(task);
    }

    @Override
    String toPipeString() {
        // Each number adds its own field, so the field count varies with the number list. Times
        // are formatted as dates here but written as raw millisecond values in the semicolon form.
        StringBuilder result = buildPipe();
        for (String number : numbers) {
            result.append("|");
            result.append(number);
        }
        result.append("|").append(batteryStart);
        result.append("|").append(batteryEnd);
        result.append("|").append(DateFormatter.formatDate(startTime));
        result.append("|").append(DateFormatter.formatDate(endTime));
        return result.toString();
    }

    @Override
    String toSemicolonText() {
        StringBuilder result = toSemicolonString();
        for (String number : numbers) {
            result.append(";");
            result.append(number);
        }
        result.append(";");
        result.append(batteryStart);
        result.append(";");
        result.append(batteryEnd);
        result.append(";");
        result.append(startTime);
        result.append(";");
        result.append(endTime);
        return result.toString();
    }
}//end class
