/*
 * Adds nothing to CallReport; its constructor only passes the task through.
 */
package app.autotest;

class ImmediateTest extends CallReport {

    ImmediateTest(AutoTask mTest) {
        super(mTest);
    }
}
