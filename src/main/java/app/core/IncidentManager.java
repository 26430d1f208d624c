package app.core;

import app.net.info.Clock;

/**
 * Notes the incidents the measuring parts detect (a failed connection setup on a mobile network,
 * a usage report, ...) with the service status at that moment, and writes them into the next
 * report as "inc" sections. setStatus(0) marks the service as recovered.
 */
public class IncidentManager {

    private int status = -1;

    public synchronized void trigger(int type) {
        CoreMediator mediator = CoreMediator.getInstance();
        if (mediator != null) {
            mediator.setTag("inc", "i{" + Clock.now() + "#" + type + "#" + status + "}");
        }
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }
}
