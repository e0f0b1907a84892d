import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Hosts the lone {@link GameScreen} instance.
 * A {@code launchCounter} field is incremented on construction.
 */
public class GloftBRAR extends MIDlet
{
    /** Static counter, incremented on each construction. */
    public static long launchCounter = 2306987691549659413L;

    /** Singleton game engine. Initialised lazily in {@link #startApp()}. */
    private static GameScreen engine;

    public GloftBRAR()
    {
        ++launchCounter;
    }

    /** Reports the paused state to the application manager. */
    public final void pauseApp()
    {
        notifyPaused();
    }

    /**
     * Start the application. Constructs the singleton {@link GameScreen} on
     * first call.
     */
    public final void startApp()
    {
        // startApp runs again after each resume from pause; the existing engine is kept rather
        // than replaced.
        if (engine == null)
        {
            engine = new GameScreen(this);
        }
    }

    /**
     * Tear down. Opens the platform URL when the engine signalled an exit
     * request, then calls {@link #notifyDestroyed()}.
     *
     * @param unconditional true if shutdown was ordered unconditionally.
     */
    public final void destroyApp(boolean unconditional)
    {
        // The URL is requested before notifyDestroyed, while the MIDlet is still active.
        if (GameScreen.exitRequested)
        {
            GameScreen.openPlatformUrl();
        }
        notifyDestroyed();
    }
}
