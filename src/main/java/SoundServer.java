import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI background-music server. Runs a worker loop that polls for a
 * track request and, when one arrives, plays the MIDI resource.
 *
 * <p>Playback uses a {@link Player} from {@code Manager.createPlayer}.
 */
final class SoundServer implements Runnable
{
    /** Worker-thread running flag. */
    static volatile boolean running = false;
    /** Pending track that the worker should switch to, or -1. */
    static volatile int pendingTrack = -1;
    /** Currently-playing track index, or -1. */
    static int currentTrack = -1;
    static Player player;

    /** Queue a track switch. Pass {@code -1} to ignore. */
    public final synchronized void requestTrack(int track)
    {
        // -1 is the empty marker, so it returns without overwriting a track already queued.
        if (track == -1)
        {
            return;
        }
        pendingTrack = track;
    }

    /** Worker loop. Plays {@code pendingTrack} via a MIDI Player when set. */
    public final void run()
    {
        running = true;
        while (running)
        {
            try
            {
                if (pendingTrack != -1)
                {
                    // stop old player safely, if not RUNNING state need not  call stop
                    if (currentTrack != -1)
                    {
                        // Steps down one state at a time: stop to PREFETCHED, deallocate to
                        // REALIZED, then close. Each check rereads the state, so a player already
                        // lower starts at its own step.
                        if (player.getState() == Player.STARTED)
                        {
                            player.stop();
                        }
                        if (player.getState() == Player.PREFETCHED)
                        {
                            player.deallocate();
                        }
                        if (player.getState() == Player.REALIZED)
                        {
                            player.close();
                        }
                    }
                    // start new player
                    // Taken and cleared together, and before loading, so a request made meanwhile
                    // survives for the next pass.
                    synchronized (this)
                    {
                        currentTrack = pendingTrack;
                        pendingTrack = -1;
                    }
                    GameScreen.openResource(GameScreen.getString(99), currentTrack);
                    byte[] midiData = new byte[GameScreen.resSize];
                    GameScreen.resStream.readFully(midiData);
                    GameScreen.closeResource();

                    // play track using MIDI Player for convenient control
                    player = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
                    // Realized first because controls are not available while unrealized; the
                    // volume level is on a 0 to 100 scale.
                    player.realize();
                    // set volume of new player to 30%
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(30);
                    // finally start the player
                    player.start();
                }
            }
            catch (Exception e)
            {
                // A failure after the clear is not retried; one before it repeats every pass.
                System.out.println("Exception in sound server run: " + e);
            }
            // The loop never sleeps; yield only lets other threads run, and clearing running ends
            // it after the current pass.
            Thread.yield();
        }
    }
}
