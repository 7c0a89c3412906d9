package common;

/**
 * stepDone counts only when hasSteps is set. index chooses the unlocked icon frame.
 */
public final class Achievement {
    boolean[] stepDone;

    boolean locked;

    boolean hasSteps;

    String title;

    String subtitle;

    int index;

    public Achievement(GameScreen r) {
    }

}
