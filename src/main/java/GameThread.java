import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Background thread that polls for stop and play requests and owns the one active Player p.
 * GameCanvas.playingSoundId holds the id of the sound p is playing, or -1.
 */
public final class GameThread extends Thread implements PlayerListener
{
    /**
     * Indexed by sound id 0..19; loadSounds clears an entry when that sound's data is at most 1
     * byte long.
     */
    public static boolean soundEnabled[] = {true, true, true, true, true, true, true, true, true, true,
                                    true, true, true, true, true, true, true, true, true, true
                                    };

    public static boolean soundDone[] = {false, false, false, false, false, false, false, false, false, false,
                                    false, false, false, false, false, false, false, false, false, false
                                    };

    // [0]: detected format (0 midi, 1 wav, 2 amr), [1]: 0 plays as MIDI with a listener, 1 plays by format
    public static int soundKinds[][] = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
                                {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
                                {0, 0}, {0, 1}
    };

    // sound ids stored in sound1.bin
    public static byte[] secondarySoundIds = {18, 19};

    // sound ids stored in sound.bin
    public static byte[] primarySoundIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

    /**
     * -1 means nothing queued. queueSound writes only while it is -1, so the first request wins
     * until run or stopPlayer clears it.
     */
    public static int pendingSound = -1;

    /**
     * Any value but -1 makes run stop the player. Run then copies playingSoundId here, which
     * clears the request only when stopPlayer left that id at -1.
     */
    public static int stopRequest = -1;

    // used to load sounds
    public static ByteArrayInputStream soundStream = null;

    // mmapi sounds
    public static Player[] players = null;

    // byte[] arrays of sounds
    public static byte[][] soundData = null;

    /**
     * Progress marker, printed when playSound fails, to show how far it got.
     */
    public static int playStage = 0;

    public static int lastSound = 0;

    public static int lowVolume = 40;

    public static int midVolume = 70;

    public static int highVolume = 90;

    // keeps the thread loop running
    public static boolean running = true;

    // set once sound1.bin has been loaded
    public static boolean sound1Loaded = false;

    // set once sound.bin has been loaded
    public static boolean soundLoaded = false;

    public Player p = null;

    public VolumeControl volumeControl = null;


    /**
     * Any event marks the current sound done. End, error and stop events release the player;
     * STOPPED is bracketed by stages 100 and 110.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            markSoundDone(GameCanvas.playingSoundId);

            if (event == PlayerListener.END_OF_MEDIA || event.equals(PlayerListener.ERROR))
            {
                stopPlayer();
            }
            else if(event.equals(PlayerListener.STOPPED))
            {
                playStage = 100;
                stopPlayer();
                playStage = 110;
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Only sounds whose second kind entry is 0 can be queued; others are dropped. soundId must be
     * 0..19.
     */
    public static void queueSound(int soundId)
    {
        if(pendingSound != -1) {
            return;
        }

        if(soundKinds[soundId][1] == 0) {
            pendingSound = soundId;
        }
    }

    /**
     * A stop request takes priority over a queued sound. Each pass then sleeps 500 ms until
     * running is false.
     */
    public final synchronized void run()
    {
        while(running)
        {
            try
            {
                if(stopRequest != -1)
                {
                    stopPlayer();
                    stopRequest = GameCanvas.playingSoundId;
                }
                else if(pendingSound != -1)
                {

                    if(soundEnabled[pendingSound])
                    {
                        playSound(pendingSound);
                        // The queued sound is cleared once it is actually playing, or when
                        // stopPlayer releases its failed player; otherwise the next pass tries again.
                        if(isMidiPlaying()) {
                            pendingSound = -1;
                        }
                    }
                    else
                    {
                        pendingSound = -1;
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                GameCanvas.sleepFor(500);
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * -2 loads sound1.bin into ids 18 and 19; any other value loads sound.bin from index soundSet
     * up to id 17. Each file loads once; later calls only stop the player.
     */
    public final void loadSounds(int soundSet)
    {
        // set the loading flag
        if(soundSet == -2)
        {
            if(sound1Loaded)
            {
                stopPlayer();
                return;
            }
            else
            {
                sound1Loaded = true;
            }
        }
        else
        {
            if(soundLoaded)
            {
                stopPlayer();
                return;
            }
            else
            {
                soundLoaded = true;
            }
        }

        soundStream = null;
        DataInputStream soundIn = null;
        int soundCount = 0;
        byte[] soundIds = null;
        int startIndex = 0;
        int endIndex = 0;
        String dataFile = null;
        int[] offsets = null;

        try
        {
            // get sound file name, sounds to load, first sound and last sound
            // sound1.bin has 2 sounds
            if(soundSet == -2)
            {
                // load sound1.bin
                dataFile = "/sound1.bin";

                // use sound1.bin
                soundIds = secondarySoundIds;

                // starting at index 0
                startIndex = 0;

                endIndex = soundIds.length;

                // loading 2 sounds
                soundCount = 2;
            }
            else
            {

                // load sound.bin
                dataFile = "/sound.bin";

                // use sound.bin
                soundIds = primarySoundIds;

                // starting sound = soundSet
                startIndex = soundSet;

                endIndex = soundIds.length;

                // loading 18 sounds
                soundCount = 18;
            }

            // open the sound data file
            GameCanvas.openFile(dataFile);
            soundIn = GameCanvas.resourceStream;

            // The leading unsigned short is read and ignored.
            soundIn.readUnsignedShort();


            // get sound file offsets
            offsets = new int[21];
            // Offsets are indexed by sound id and count from the end of the table, so
            // offsets[id+1] ends sound id. For sound1.bin, entries 19 and 20 are filled and
            // offsets[18] stays 0, so sound 18 starts right after the table.
            offsets[0] = 0;

            for(int j = 1; j < soundCount + 1; j++)
            {
                if(soundSet == -2)
                {
                    offsets[j + 18] = soundIn.readUnsignedShort();
                }
                else
                {
                    offsets[j] = soundIn.readUnsignedShort();
                }
            }

            // create sound data bytearrays
            if(soundData == null)
            {
                // Shared by both files; 20 slots cover ids 0..19.
                soundData = new byte[20][];
            }

            // create array of players
            if(players == null)
            {
                players = new Player[20];
            }
            // otherwise stop the current player
            else
            {
                // The current player may use data that is about to be replaced.
                stopPlayer();

                p = null;
            }

            // the previous offset
            int lastOffset = 0;

            // load the sounds
            for(int j = startIndex; j < endIndex; j++)
            {
                // get id of sound
                byte id = soundIds[j];

                if(players[id] != null)
                {
                    players[id].close();
                    players[id] = null;
                }

                // skip the bytes in the data file up to the beginning of the current sound
                soundIn.skip(offsets[id] - lastOffset);

                // sound size
                int length = offsets[id + 1] - offsets[id];

                // offsets are unsigned shorts, so a wrapped difference gets 64KB added
                if(length <= 0)
                {
                    length += 255 * 256;
                    length += 256;
                }

                // create an array for the next sound file
                byte[] clip = new byte[length];

                // read file data into byte array
                soundIn.readFully(clip);

                // add this data length to previous offset, so that next time round
                // subtracting previous offset will be right
                lastOffset = offsets[id+1];

                // disable sound with len 1
                if(length <= 1) soundEnabled[id] = false;

                // load sound if enabled
                if(soundEnabled[id])
                {

                    // If neither header matches, the format stays 0 and the sound is treated as
                    // MIDI.
                    if (clip[0] == 82 && clip[1] == 73 && clip[2] == 70 && clip[3] == 70)
                    {
                        // wav
                        soundKinds[id][0] = 1;
                    }
                    else if (clip[0] == 35 && clip[1] == 33 && clip[2] == 65 && clip[3] == 77 && clip[4] == 82)
                    {
                        // amr
                        soundKinds[id][0] = 2;
                    }


                    if (soundKinds[id][1] == 1)
                    {
                    }


                    soundData[id] = clip;
                }
            }

            try
            {
                soundStream.close();
            }
            catch(Exception e){}

            soundStream = null;

            soundIn = null;
            GameCanvas.closeFile();
        }
        catch(Exception e)
        {

            // release resources
            try
            {
                if(soundStream != null)
                {
                    soundStream.close();
                }
                if(soundIn != null)
                {
                    soundIn.close();
                }
            }
            catch(Exception e2)
            {
                soundStream = null;
            }
        }

        // Frees the file buffers before play starts.
        GameCanvas.runGarbageCollection();
    }



    public final void playSound(int soundId)
    {
        // sounds 11 and 12 play sound 10
        if(soundId == 12 || soundId == 11)
        {
            soundId = 10;
        }

        // soundVolume is the volume level, and 0 mutes every sound.
        if (GameCanvas.soundVolume == 0)
        {
            return;
        }

        // return if sounds are disabled, according to soundEnabled array
        if(!soundEnabled[soundId])
        {
            return;
        }

        // Sounds not played as MIDI never cut off a player that is already started.
        if(soundKinds[soundId][1] != 0)
        {
            if(p != null)
            {
                if(p.getState() == Player.STARTED) {
                    return;
                }
            }
        }

        // While a sound with id 0..6 is playing, ids above 6 do not interrupt it.
        if(GameCanvas.playingSoundId >= 0 && GameCanvas.playingSoundId <= 6 && p != null)
        {
            if(p.getState() == Player.STARTED && soundId > 6) {
                return;
            }
        }

        try
        {
            playStage = 0;

            // play only if requested sound is not currently playing
            if(soundId != GameCanvas.playingSoundId)
            {
                stopPlayer();

                playStage = 1;

                playStage = 2;

                if(soundKinds[soundId][1] == 0)
                {
                    // create input stream
                    soundStream = new ByteArrayInputStream(soundData[soundId]);

                    // create midi player
                    p = Manager.createPlayer (soundStream, "audio/midi");

                    // A player that reports STARTED right after creation is discarded and nothing
                    // plays.
                    if(p.getState() == Player.STARTED)
                    {
                        try
                        {
                            soundStream.close();
                        }
                        catch(Exception e){}
                        soundStream = null;

                        stopPlayer();
                        p = null;
                        return;
                    }

                    p.realize();
                    p.prefetch();
                }
                else if(soundKinds[soundId][1] == 1)
                {
                    soundStream = null;

                    // create input stream
                    soundStream = new ByteArrayInputStream(soundData[soundId]);

                    if(soundKinds[soundId][0] == 1)
                    {
                        p = Manager.createPlayer (soundStream, "audio/x-wav");
                    }
                    else if(soundKinds[soundId][0] == 2)
                    {
                        p = Manager.createPlayer (soundStream, "audio/amr");
                    }
                    else
                    {
                        p = Manager.createPlayer (soundStream, "audio/midi");
                    }

                    if(p.getState() == Player.STARTED)
                    {
                        try
                        {
                            soundStream.close();
                        }
                        catch(Exception e){}
                        soundStream = null;

                        stopPlayer();
                        p = null;
                        return;
                    }

                    p.realize();
                    p.prefetch();
                }
                else
                {
                    // Other kinds fall back to the player kept in players for that id.
                    p = players[soundId];
                }

                try
                {
                    soundStream.close();
                }
                catch(Exception e){}
                soundStream = null;

                playStage = 3;
            }

            // player must have been constructed
            if(p != null)
            {
                // get volume control of player
                volumeControl = (VolumeControl)p.getControl ("VolumeControl");

                playStage = 8;

                // sound volume by user pref's
                volumeControl.setLevel(GameCanvas.soundVolume);

                playStage = 9;

                // register for player events - only for sounds played as MIDI
                if(soundKinds[soundId][1] == 0) {
                    p.addPlayerListener(this);
                }
                playStage = 10;

                playStage = 11;

                System.currentTimeMillis();

                // start player
                p.start();

                playStage = 12;

                // record the id of the sound now playing
                GameCanvas.playingSoundId = soundId;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();

            // a player made here has no id yet; it takes this one so that stopPlayer releases it
            if(p != null) {
                GameCanvas.playingSoundId = soundId;
            }
            stopPlayer();

            System.out.println("ss = " + playStage);
        }
    }


    /**
     * Does nothing to the player unless a sound is current and p is set. Stop, deallocate and
     * close are in separate try blocks, so a failing stop still lets close run.
     */
    public final void stopPlayer()
    {

        int soundId = GameCanvas.playingSoundId;

        if(soundId == pendingSound)
        {
            pendingSound = -1;
        }

        playStage = 101;

        if(soundId >= 0 && p != null)
        {
            playStage = 102;

            if(soundKinds[soundId][1] == 0)
            {
                try
                {
                    // stop receiving player events
                    p.removePlayerListener(this);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }

            playStage = 103;

            try
            {
                if(p.getState() == Player.STARTED)
                {
                    p.stop();
                    playStage = 104;
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // A prefetched player releases its resources before it is closed.
                if(p.getState() == Player.PREFETCHED)
                {
                    p.deallocate();
                }

                p.close();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            playStage = 105;

            System.currentTimeMillis();

            p = null;
            soundStream = null;

            GameCanvas.playingSoundId = -1;
        }
    }

    public static boolean isMidiSound(int soundId)
    {
        if(soundId < 0) {
            return false;
        }
        return soundKinds[soundId][1] == 0;
    }

    /**
     * True only while a MIDI-kind player is in the STARTED state.
     */
    public final boolean isMidiPlaying()
    {
        if(GameCanvas.playingSoundId == -1) {
            return false;
        }
        return soundKinds[GameCanvas.playingSoundId][1] == 0 && p != null && p.getState() == Player.STARTED;
    }

    public static void syncDoneFlags()
    {
        for(int i = 0; i < soundDone.length; i++)
        {
            // Disabled sounds count as already done.
            soundDone[i] = !soundEnabled[i];
        }
    }

    public static void markSoundDone(int soundId)
    {
        // Out-of-range ids are ignored, so a playingSoundId of -1 can be passed directly.
        if(soundId < 0 || soundId >= soundDone.length) {
            return;
        }
        soundDone[soundId] = true;
    }

    public static boolean isSoundDone(int soundId)
    {
        if(soundId < 0 || soundId >= soundDone.length) {
            return false;
        }
        return soundDone[soundId];
    }

}
