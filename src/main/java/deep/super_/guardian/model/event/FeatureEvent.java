package deep.super_.guardian.model.event;

/**
 * Posted by a feature screen when it is left (handled true) or its job completed (handled false);
 * featureId is the id that the result page's card sent it, 0 when it was not started from a card.
 */
public class FeatureEvent {
    public boolean handled;
    public int featureId;

    public FeatureEvent(boolean handled, int featureId) {
        this.handled = handled;
        this.featureId = featureId;
    }
}
