package deep.super_.guardian.model.event;

/**
 * The outcome of a job that a screen waits on; a screen closes when success is false.
 */
public class ResultEvent {
    public boolean success;

    public ResultEvent(boolean success) {
        this.success = success;
    }
}
