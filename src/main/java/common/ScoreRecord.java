package common;

final class ScoreRecord {
    String name;

    long elapsed;

    long maxTime;

    long startTime;

    public ScoreRecord(RagdollGame parent, String name, long startTime,
            long elapsed) {
        this.name = name;
        this.startTime = startTime;
        this.elapsed = elapsed;
        // maxTime comes from GameScreen.stateTime when the record is created, not from a
        // parameter.
        this.maxTime = GameScreen.stateTime;
    }
}
