package common;

final class ScoreRecord {
    String label;

    long y;

    long createdTime;

    long x;

    public ScoreRecord(RagdollGame parent, String label, long x,
            long y) {
        this.label = label;
        this.x = x;
        this.y = y;
        // createdTime comes from GameScreen.stateTime when the record is created, not from a
        // parameter.
        this.createdTime = GameScreen.stateTime;
    }
}
