package deep.super_.guardian.model.event;

/** Posted when the stored junk size (JunkCache) changes. */
public class JunkScanEvent {
}
