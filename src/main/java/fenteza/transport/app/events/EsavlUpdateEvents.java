/*
 * Carries the result of one update run as five independent boolean flags, each written by its
 * setter and read by its is-getter. Nothing links the flags, so an event may have several set or
 * none. Every flag starts false until its poster sets it, so a subscriber has to test each flag it
 * reacts to rather than assume only one is true.
 */
package fenteza.transport.app.events;

/**
 * Posted on the EventBus by EsavlUpdater to tell subscribers how an update run went.
 */
public class EsavlUpdateEvents {
    private boolean completed;
    private boolean failed;
    private boolean needsUpdate;
    private boolean notNeedUpdate;
    private boolean updatedAndCompleted;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNotNeedUpdate() {
        return notNeedUpdate;
    }

    public void setNotNeedUpdate(boolean notNeedUpdate) {
        this.notNeedUpdate = notNeedUpdate;
    }

    public boolean isUpdatedAndCompleted() {
        return updatedAndCompleted;
    }

    public void setUpdatedAndCompleted(boolean updatedAndCompleted) {
        this.updatedAndCompleted = updatedAndCompleted;
    }
}
