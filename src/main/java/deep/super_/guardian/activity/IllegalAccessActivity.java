package deep.super_.guardian.activity;

/**
 * Adds nothing of its own; all behavior comes from LocalizedActivity.
 */
public class IllegalAccessActivity extends LocalizedActivity {

}
