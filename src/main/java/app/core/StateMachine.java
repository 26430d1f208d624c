/*
 * A table-driven state machine. create builds the transitions as StateNode objects linked by
 * event, and handleEvent follows the link from the current node. Listeners are told about the exit
 * and the entry, or, when the current state has no link for the event, that nothing changed.
 * Listener callbacks run synchronously on the calling thread while the machine's lock is held.
 */
package app.core;

import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMachine {

    /**
     * Starts at the UNKNOWN node, and no transition leads back to it.
     */
    private StateNode currentState;
    private final List<StateListener> listeners = Collections.synchronizedList(new ArrayList<StateListener>());

    public enum Event {
        NO_PERMISSIONS, ACTIVATE, DEACTIVATE, HEARTBEAT
    }

    public enum State {
        UNKNOWN, WAITING_FOR_PERMISSIONS, ACTIVE, INACTIVE, HEARTBEAT
    }

    static StateMachine create(StateListener listener) {
        // build registers the listener passed here as the first listener.
        Builder builder = new Builder(State.UNKNOWN, listener);

        //State.UNKNOWN
        builder
                .addTransition(State.UNKNOWN, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.UNKNOWN, Event.ACTIVATE, State.ACTIVE)
                .addTransition(State.UNKNOWN, Event.DEACTIVATE, State.INACTIVE)
                .addTransition(State.UNKNOWN, Event.HEARTBEAT, State.HEARTBEAT)
        ;
        //State.WAITING_FOR_PERMISSIONS
        builder
                .addTransition(State.WAITING_FOR_PERMISSIONS, Event.ACTIVATE, State.ACTIVE)
                .addTransition(State.WAITING_FOR_PERMISSIONS, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.WAITING_FOR_PERMISSIONS, Event.DEACTIVATE, State.INACTIVE)
                .addTransition(State.WAITING_FOR_PERMISSIONS, Event.HEARTBEAT, State.HEARTBEAT)
        ;
        //State.INACTIVE
        builder
                .addTransition(State.INACTIVE, Event.ACTIVATE, State.ACTIVE)
                .addTransition(State.INACTIVE, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.INACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
        ;
        //State.ACTIVE
        builder
                .addTransition(State.ACTIVE, Event.DEACTIVATE, State.INACTIVE)
                .addTransition(State.ACTIVE, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.ACTIVE, Event.HEARTBEAT, State.HEARTBEAT)
        ;
        //State.HEARTBEAT
        builder
                .addTransition(State.HEARTBEAT, Event.DEACTIVATE, State.INACTIVE)
                .addTransition(State.HEARTBEAT, Event.NO_PERMISSIONS, State.WAITING_FOR_PERMISSIONS)
                .addTransition(State.HEARTBEAT, Event.ACTIVATE, State.ACTIVE)
                .addTransition(State.HEARTBEAT, Event.HEARTBEAT, State.HEARTBEAT)
        ;
        // Two pairs have no entry and so produce onNoTransition: DEACTIVATE in INACTIVE and
        // ACTIVATE in ACTIVE. The self transitions for NO_PERMISSIONS in WAITING_FOR_PERMISSIONS
        // and HEARTBEAT in HEARTBEAT re-enter the same state, firing onExit and onEnter for it.
        return builder.build();
    }

    public synchronized void handleEvent(Event event) {
        Logger.log("StateMachine", "EVENT: " + event.name());

        // An event with no entry in the node's map returns null and leaves currentState unchanged.
        StateNode transitionState = currentState.getNext(event);

        if (transitionState != null) {
            Logger.log("StateMachine", currentState.getState().name() + " --> " + transitionState.getState().name());

            // Exit is reported with the old state before currentState moves, and entry after, so a
            // listener reading getState during onExit still sees the old state.
            notifyExit(currentState.state);

            currentState = transitionState;

            notifyEnter(currentState.state);
        } else {
            notifyNoTransition();
            Logger.log("StateMachine", "invalid transition, current state: " + currentState.getState().name());
        }
    }

    private void notifyExit(State state) {
        for (StateListener listener : snapshotListeners()) {
            listener.onExit(state);
        }
    }

    private void notifyEnter(State state) {
        for (StateListener listener : snapshotListeners()) {
            listener.onEnter(state);
        }
    }

    private void notifyNoTransition() {
        for (StateListener listener : snapshotListeners()) {
            listener.onNoTransition();
        }
    }

    /**
     * Copying under the list's own lock lets listeners remove themselves during a callback, as
     * ListenerBridge does, without breaking the loop.
     */
    private List<StateListener> snapshotListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public State getState() {
        return currentState.getState();
    }

    void addListener(StateListener l) {
        listeners.add(l);
    }

    void removeListener(StateListener l) {
        listeners.remove(l);
    }

    /**
     * One node exists per State. Its map holds at most one target per event, so a later
     * addTransition for the same pair replaces the earlier one.
     */
    private static final class StateNode {
        private final State state;
        private final Map<Event, StateNode> transitions;

        StateNode(State state) {
            this.state = state;
            this.transitions = new HashMap<>();
        }

        StateNode getNext(Event event) {
            return this.transitions.get(event);
        }

        void setNext(Event event, StateNode nextState) {
            this.transitions.put(event, nextState);
        }

        public State getState() {
            return state;
        }
    }

    static final class Builder {
        private final Map<State, StateNode> states;
        private final StateNode initial;
        private StateListener listener;

        Builder(State initialState, StateListener listener) {
            states = new HashMap<>();
            initial = new StateNode(initialState);
            // The initial node is stored first, so transitions added from the initial state attach
            // to the very node the machine starts at.
            states.put(initialState, initial);
            this.listener = listener;
        }

        StateMachine build() {

            StateMachine machine = new StateMachine();
            machine.currentState = initial;
            machine.listeners.add(this.listener);

            return machine;
        }

        /**
         * Nodes are created the first time they appear as a source or target and are reused
         * afterwards, so every transition to a given state points at the same node.
         */
        Builder addTransition(State sourceState, Event transitionEvent, State destState) {
            StateNode stateNode = states.get(sourceState);
            if (stateNode == null) {
                stateNode = new StateNode(sourceState);
                states.put(sourceState, stateNode);
            }

            StateNode destNode = states.get(destState);
            if (destNode == null) {
                destNode = new StateNode(destState);
                states.put(destState, destNode);
            }

            stateNode.setNext(transitionEvent, destNode);

            return this;
        }
    }

    /**
     * onNoTransition is sent when an event has no transition from the current state. onExit and
     * onEnter bracket each transition.
     */
    public interface StateListener {
        void onEnter(State state);

        void onExit(State state);

        void onNoTransition();
    }
}
