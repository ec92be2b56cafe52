/*
 * Stand-in for a sound device, for machines that have none (CI, Xvfb). MicroEmulator plays the
 * game's MIDI through Java's software synthesizer, which needs a SourceDataLine to write to; with no
 * sound card there is none, the player fails to load and the game stops at its first playMusic.
 * This provider offers one mixer whose lines take the audio and drop it, paced to real time. Java
 * Sound asks the system's own providers first, so a machine with a sound device still plays aloud.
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

public final class NullMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null mixer", "stubs", "drops all audio", "1") { };
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(44100f, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        return new NullMixer();
    }

    /** A mixer with source lines only. */
    static final class NullMixer extends NullLine implements Mixer {
        NullMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("only SourceDataLine: " + info);
            }
            return new NullSourceLine();
        }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("no synchronization");
        }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
    }

    /** A line that can be opened and closed and has no controls. */
    static class NullLine implements Line {
        private final Line.Info info;
        volatile boolean open;

        NullLine(Line.Info info) { this.info = info; }

        public Line.Info getLineInfo() { return info; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("no controls");
        }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    /** Takes the bytes written to it and waits as long as they would take to play. */
    static final class NullSourceLine extends NullLine implements SourceDataLine {
        private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        private int bufferSize = 44100;
        private volatile boolean running;
        private long framesWritten;
        private long startNanos;

        NullSourceLine() { super(LINE); }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = Math.max(bufferSize, format.getFrameSize());
            open();
        }
        public void open(AudioFormat format) { open(format, (int) format.getFrameRate() * format.getFrameSize() / 2); }
        public int write(byte[] b, int off, int len) {
            if (!running) {
                return 0;
            }
            framesWritten += len / format.getFrameSize();
            long due = startNanos + (long) (framesWritten * 1e9 / format.getFrameRate());
            long wait = due - System.nanoTime() - (long) (bufferSize / format.getFrameSize() * 1e9 / format.getFrameRate());
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return len;
        }
        public void drain() { }
        public void flush() { }
        public void start() {
            if (!running) {
                running = true;
                startNanos = System.nanoTime();
                framesWritten = 0;
            }
        }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public int available() { return bufferSize; }
        public int getFramePosition() { return (int) framesWritten; }
        public long getLongFramePosition() { return framesWritten; }
        public long getMicrosecondPosition() { return (long) (framesWritten * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
