package selvovik;

/**
 * Settings
 */
abstract public class Defaults {
    /** Server TCP port */
    public static final int SERVER_PORT = 6477;
    /** Service type for local network auto-discovery */
    public static final String SERVICE_TYPE = "_speaker._tcp";
    /** Audio sample rate */
    public static final float SAMPLE_RATE = 44100;
    /** Audio sample size */
    public static final int SAMPLE_SIZE_IN_BITS = 16;
    /** Number of audio channels */
    public static final int NUM_CHANNELS = 2;
    /** Audio format for audio capture/playback */
    public static final javax.sound.sampled.AudioFormat audioFormat =
            new javax.sound.sampled.AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_IN_BITS, NUM_CHANNELS, true, false);
    /** Maximum size of buffers for raw sound transfers */
    public static final int CHUNK_SIZE = 1024;
    /** Buffer size in bytes: one second of audio */
    public static final int BUFFER_SIZE = (int) SAMPLE_RATE * audioFormat.getFrameSize() * 1; // sec.
}
