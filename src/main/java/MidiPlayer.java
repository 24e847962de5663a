import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one track at a time from a polling loop; queueTrack sets pendingIndex and run() switches
 * to that track.
 */
public final class MidiPlayer implements Runnable {

    // volatile: queueTrack sets it on the game thread and run() polls it on its own
    public static volatile int pendingIndex = -1;
    public static int currentIndex = -1;
    public static int savedIndex = -1;
    public static byte[] trackFlags;
    public static Player[] players;
    public static byte[][] trackData;

    public static String[] mimeTypes = {"", "audio/midi", "audio/x-wav"};
    // volatile: requestStop clears it from another thread than the one in run()
    public static volatile boolean running;

    public MidiPlayer() {
    }

    /**
     * Track i uses flags[2i], whose low nibble selects the mime type, and flags[2i+1] as its
     * priority value, so flags needs 54 bytes for 27 tracks.
     */
    public final void loadTracks(byte[][] buffers, byte[] flags){
        System.gc();
        // A track that fails to create or realize is passed over, and the later tracks still load.
        try {
            //set track param data
            trackFlags = flags;
            //load buffer to trackData
            trackData = buffers;

            //create and realize players for the preloaded tracks
            players = new Player[27];
            // Only tracks 5 to 26 are realized here; tracks below 5 keep their raw data so
            // queueTrack can build them on demand.
            for(int i = 5; i < 27; ++i) {
                //current buffer is null
                if(buffers[i] == null){
                    players[i] = null;
                }
                //buffer not null
                else try {
                    //mime type index from the low nibble of the track flags
                    int mimeIndex = 0xf & flags[i << 1];
                    //create input stream from buffer data
                    ByteArrayInputStream stream = new ByteArrayInputStream(buffers[i]);
                    //create player for data from buffer
                    players[i] = Manager.createPlayer(stream, mimeTypes[mimeIndex]);
                    //realize player
                    players[i].realize();
                    //clean up this buffer when new player have been created
                    trackData[i] = null;
                    //run gc task to clean up other data
                    System.gc();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * This is true only while the current track's player is in the STARTED state.
     */
    private static boolean isCurrentPlaying(){
        if(currentIndex == -1) return false;
        if(players[currentIndex] == null) return false;

        if(players[currentIndex].getState() != Player.STARTED) return false;

        return true;
    }

    /**
     * On-demand tracks always use the MIDI mime type, whatever their flags say.
     */
    public final synchronized void queueTrack(int idx) {
        try {
            //tracks below index 5 get their player created on demand
            if(idx < 5 && players[idx] == null) {
                //realize player
                players[idx] = Manager.createPlayer(new ByteArrayInputStream(MidiPlayer.trackData[idx]), mimeTypes[1]);
                players[idx].realize();
            }
        } catch (Exception ex) {
        }

        if(players[idx] == null) return;        //return if still null

        //queue player when nothing is playing
        if(!isCurrentPlaying()) {
            pendingIndex = idx;
        }
        //a playing track is only replaced by one whose priority value is not higher
        else {
            // A lower value means higher priority; with a current value of 3, a new track at 2 or
            // 3 replaces it, while one at 4 is ignored.
            int newPriority = trackFlags[(idx << 1)+1];                //priority value of the new track
            int oldPriority = trackFlags[(currentIndex << 1)+1];       //priority value of the current track
            if(newPriority <= oldPriority) pendingIndex = idx;
        }
    }


    /**
     * Stop must come first: it moves STARTED to PREFETCHED, which deallocate then returns to
     * REALIZED so the player can start again.
     */
    private static void releasePlayer(int idx) {
        try {
            if(Player.STARTED == players[idx].getState()) players[idx].stop();
            if(Player.PREFETCHED == players[idx].getState()) players[idx].deallocate();
        } catch (Exception ex) {
        }
    }

    /**
     * Preloaded players stay open here so they can restart without being rebuilt.
     */
    private static void closePlayer(int idx){
        try {
            //only on-demand players (index below 5) are closed and dropped
            if(idx < 5) {
                players[currentIndex].close();
                players[currentIndex] = null;
            }
        } catch (Exception ex) {
        }
    }

    public final void stopPlayback() {
        try {
            //have track to end && running player
            if(currentIndex != -1 && players[currentIndex] != null) {
               releasePlayer(currentIndex);
                closePlayer(currentIndex);

                currentIndex = -1;
            }
        } catch (Exception ex) {
        }
    }

    public static void requestStop() {
        running = false;
    }

    /**
     * This loop spins, yielding when idle, until requestStop clears running and the current pass
     * finishes.
     */
    public final void run() {

        running = true;
        while(running){

            //running pending track
            if(pendingIndex != -1) {
                try {
                    //have track to end && running player
                    if(currentIndex != -1 && players[currentIndex] != null) {
                        releasePlayer(currentIndex);

                        //keep the player when the same track is restarted
                        if(currentIndex != pendingIndex){
                            closePlayer(currentIndex);
                        }
                    }

                    //set current and reset pending, under queueTrack's lock so that no track it
                    //queues in between is lost
                    synchronized (this) {
                        currentIndex = pendingIndex;
                        pendingIndex = -1;
                    }

                    //check player and run it
                    Player player = players[currentIndex];
                    if(player != null) {
                        //SetMax volume
                        VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
                        // VolumeControl levels run from 0 to 100.
                        vc.setLevel(100);
                        //Start new player
                        player.start();
                    }
                } catch (Exception ex) {
                }

             } else {
                 Thread.yield();
             }
        }
    }

    public final void rememberCurrent() {
        // Only an on-demand track that is currently playing is remembered.
        if(currentIndex < 5 && isCurrentPlaying()) savedIndex = currentIndex;
    }

    public final void restoreRemembered() {
        if(savedIndex != -1) {
            // queueTrack can still refuse a track of lower priority, and savedIndex is cleared
            // either way.
            queueTrack(savedIndex);
            savedIndex = -1;
        }
    }
}
