/*
 * Keeps one MIDI Player per resource, all created up front, and plays one at a time: each start
 * first stops the player last started. Nothing plays until enabled is set true; while it is false,
 * play and playPlayer return false at once. A MediaException while starting is printed and also
 * returns false. release stops playback and closes every player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    /*
     *	This class manages MIDI playing through the MIDP APIs
     */

    private Player[] players;
    private String[] midiResources;
    private Player currentPlayer;

    public boolean enabled = false;

    public MidiPlayer(String[] midiResources) {
        this.midiResources = midiResources;
        this.players = new Player[midiResources.length];
        for (int i = 0; i < midiResources.length; i++) {
            this.players[i] = this.loadPlayer(midiResources[i]);
        }
        this.enabled = false;
    }

    /**
     * index must be a valid position in midiResources; loopCount goes to setLoopCount, where -1
     * means loop without end.
     */
    public final boolean play(int index, int loopCount) {
        if (this.enabled) {
            try {
                this.stop();
                // The host closes a player whose loops have run out: it is loaded anew.
                if (this.players[index].getState() == Player.CLOSED)
                    this.players[index] = this.loadPlayer(this.midiResources[index]);
                // Recorded before start so a later stop, play or release can halt this player.
                this.currentPlayer = this.players[index];
                this.players[index].setLoopCount(loopCount);
                this.players[index].start();
            } catch (MediaException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean playPlayer(Player player, int loopCount) {
        if (this.enabled) {
            try {
                this.stop();
                this.currentPlayer = player;
                player.setLoopCount(-1);
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public final void stop() {
        try {
            // currentPlayer is null until the first play, and a closed player is not stopped.
            if (this.currentPlayer != null && this.currentPlayer.getState() != Player.CLOSED)
                this.currentPlayer.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the resource from the class path; on any exception the trace is printed and null is
     * returned.
     */
    public final Player loadPlayer(String midiResourceName) {
        Player player = null;

        try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream(midiResourceName), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return player;
    }

    public final void release() {
        this.stop();

        for (int i = 0; i < this.players.length; i++) {
            this.players[i].close();
        }

        System.gc();
    }
}
