/*
 * Registers one silent javax.sound.sampled mixer whose only line kind is SourceDataLine, and each
 * getLine call returns a new line that takes bytes and discards them. A line counts its played
 * frames from the time since start() at its format's frame rate. write sleeps while more than one
 * buffer's worth is still queued, so callers are held to the pace of a real device.
 */
package stubs;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound device, for machines that have none (CI, Xvfb). It is not part of the
 * game: Java finds it as a javax.sound.sampled mixer, so the MIDP media player that MicroEmulator
 * builds on javax.sound.midi can open its synthesizer and play. The line takes the sound at the
 * pace a real device would and drops it. Where a real device exists, Java's own mixers come first.
 */
public final class SilentAudio extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "A sound device that plays nothing", "1.0") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) throw new IllegalArgumentException("unknown mixer " + info);
        return new SilentMixer();
    }

    /** Behaviour that a mixer and its lines share: open state, no controls, no listeners. */
    static class SilentLineBase implements Line {
        boolean open;

        public Line.Info getLineInfo() {
            return new Line.Info(getClass());
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no control " + control);
        }

        /**
         * Listeners are ignored, so no OPEN, CLOSE, START or STOP events are ever sent, unlike
         * Java's own lines.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class SilentMixer extends SilentLineBase implements Mixer {
        private static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class,
                new AudioFormat[0], AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class;
        }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("no line " + info);
            return new SilentLine();
        }

        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty, even with lines open, whereas a Java mixer lists its open source lines.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /** Consumes frames in real time once started, as a device's buffer drains. */
    static final class SilentLine extends SilentLineBase implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize;
        private long framesWritten;
        private long startNanos;
        private long startFrames;
        private boolean running;

        public Line.Info getLineInfo() {
            return new DataLine.Info(SourceDataLine.class, format);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            int frames = (int) format.getFrameRate() / 10;
            this.bufferSize = bufferSize > 0 ? bufferSize : frames * format.getFrameSize();
            open = true;
        }

        public void open(AudioFormat format) {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public void open() {
            open(format);
        }

        /** Frames the device has played since the line was opened. */
        private long played() {
            if (!running) return startFrames;
            long elapsed = System.nanoTime() - startNanos;
            return Math.min(framesWritten, startFrames + (long) (elapsed / 1e9 * format.getFrameRate()));
        }

        public synchronized int write(byte[] b, int off, int len) {
            int frameSize = format.getFrameSize();
            // A length that is not a whole number of frames is rounded down here, where a Java
            // line would throw IllegalArgumentException.
            framesWritten += len / frameSize;
            // block while more than one buffer is waiting to be played
            long ahead = (framesWritten - played()) * frameSize - bufferSize;
            if (running && ahead > 0) {
                try {
                    Thread.sleep((long) (ahead / frameSize * 1000 / format.getFrameRate()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }

        public synchronized void start() {
            if (!running) {
                startFrames = played();
                startNanos = System.nanoTime();
                running = true;
            }
        }

        public synchronized void stop() {
            startFrames = played();
            running = false;
        }

        public synchronized void flush() {
            framesWritten = played();
        }

        public void drain() {
            while (running && played() < framesWritten) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        public synchronized int available() {
            long queued = (framesWritten - played()) * format.getFrameSize();
            return (int) Math.max(0, bufferSize - queued);
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public synchronized long getLongFramePosition() {
            return played();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }
    }
}
