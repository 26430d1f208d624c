package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The collection state machine's transition table. */
@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    private final List<String> heard = new ArrayList<>();

    private final StateMachine.StateListener recorder = new StateMachine.StateListener() {
        @Override
        public void onEnter(StateMachine.State state) {
            heard.add("enter " + state);
        }

        @Override
        public void onExit(StateMachine.State state) {
            heard.add("exit " + state);
        }

        @Override
        public void onNoTransition() {
            heard.add("none");
        }
    };

    @Test
    public void eventsMoveAlongTheTableAndRepeatsOfActiveOrInactiveAreNoTransition() {
        StateMachine machine = StateMachine.create(recorder);
        assertEquals(StateMachine.State.UNKNOWN, machine.getState());

        machine.handleEvent(StateMachine.Event.NO_PERMISSIONS);
        machine.handleEvent(StateMachine.Event.ACTIVATE);
        machine.handleEvent(StateMachine.Event.ACTIVATE);
        machine.handleEvent(StateMachine.Event.DEACTIVATE);
        machine.handleEvent(StateMachine.Event.DEACTIVATE);
        machine.handleEvent(StateMachine.Event.HEARTBEAT);
        machine.handleEvent(StateMachine.Event.HEARTBEAT);

        assertEquals(StateMachine.State.HEARTBEAT, machine.getState());
        assertEquals(List.of(
                "exit UNKNOWN", "enter WAITING_FOR_PERMISSIONS",
                "exit WAITING_FOR_PERMISSIONS", "enter ACTIVE",
                "none",
                "exit ACTIVE", "enter INACTIVE",
                "none",
                "exit INACTIVE", "enter HEARTBEAT",
                "exit HEARTBEAT", "enter HEARTBEAT"), heard);
    }
}
