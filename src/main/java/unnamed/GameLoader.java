/*
 * Loads the game's resources and save data and hands them to the rest of the program through
 * static fields. startTask records an action code and starts a thread whose run method frees the
 * old scene's images, reads the shared tables once, then reads the scene's map file, images,
 * object rows and track rows before setting GameCanvas.loadFinished. Each table loader reads a
 * whole resource into dataBytes and reads a header of section offsets. It then calls typed readers
 * that share the readPos cursor, and seekSection moves that cursor to a section or to one scene's
 * part of it. Images go through createImage, which rebuilds PNG bytes from the stored file, and
 * MIDI players are built through Manager. The save and restore pairs write and read fixed field
 * orders in three record stores, so each writer and its reader must change together.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runs one loading action per thread started by startTask. The instance fields dataBytes and
 * readPos are the parse state shared by every table loader and typed reader, while the static
 * fields hold everything loaded for other classes to read.
 */
public final class GameLoader implements Runnable {
    /**
     * Per-scene int values read by loadObjectData from header slot 1; the only table read with
     * readInts, and null when the scene is absent from that section.
     */
    public static int[] spawnPoints;
    /**
     * Four-level table from PersonData header slot 2. Every count is stored as an unsigned byte,
     * so each level holds at most 255 entries.
     */
    public static short[][][][] enemySequences = null;
    /**
     * Per-scene table from trackInfor header slot 2, replaced on every scene load and null when
     * the scene's presence flag in that section is 0.
     */
    public static short[][][] battleWaves = null;
    public static short[][][] otherTrackScripts;
    public static short[][][] partClips;
    public static short[][][] placedActorScripts;
    public static short[][][] actorScripts;
    public static short[][][] trackScripts;
    public static short[][][] drawLayerB;
    public static short[][][] actorLayerA;
    public static short[][][] actorLayerB;
    public static short[][][] actorLayerC;
    public static short[][][] actorLayerD;
    public static short[][][] actorLayerE;
    public static short[][][] pictureFrames;
    public static short[][][] drawLayerD;
    public static short[][][] drawLayerE;
    /**
     * Sized 4 by the second static block; loadLogoImages fills one image per slot from the logo
     * folder.
     */
    public static Image[] logoImages;
    /**
     * Sized 8 by the second static block; filled from the logonew folder with file names that
     * carry a "logo" prefix.
     */
    public static Image[] rollLogoImages;
    public static short[][] trapRows;
    public static short[][] otherTrackEnemies;
    public static short[][] enemyClips;
    public static short[][] exitZones;
    public static short[][] templateTilePositions;
    public static short[][] keyRows;
    public static short[][] platformRows;
    public static short[][] npcRows;
    public static short[][] switchRows;
    public static short[][] pickupRows;
    public static short[][] templateRows;
    public static short[][] trackEnemies;
    public static short[][] cellMapM;
    public static short[][] sceneItemRows;
    public static short[][] placedActorRows;
    public static short[][] respawnRows;
    public static short[][] battleZones;
    public static short[][] slopeBoxes;
    public static short[][] borderSizes;
    public static short[][][] pictureAnims;
    public static byte[][][] attackTickBoxes;
    public static short[][][] attackBoxRects;
    public static byte[][] formActionAnims;
    public static byte[][] enemyActionAnims;
    public static byte[][] deathShots;
    public static byte[][] sceneMonsterIds;
    public static byte[][] bodySizes;
    public static short[][] borderOffsets;
    public static byte[][] bodyOffsets;
    public static byte[][] attackBoxSets;
    public static byte[][] cameraPans;
    public static short[][] slopeCurves;
    public static byte[][] actTileScenes;
    public static byte[][] sceneBackgrounds;
    public static short[][] townObstacles;
    /**
     * One byte row from OtherData header slot 4, read only when loadOtherData runs with b false.
     */
    public static byte[] cosTable;
    public static String[] loadingTips;
    public static String[] creditLines;
    public static String[] uiTexts;
    public static String[] helpLines;
    public static String[] introLines;
    /**
     * Monster ids whose images loadMonsterImages always loads and releaseSceneResources keeps. Slot
     * 0 is never assigned and keeps the default 0, so monster 0 is in the list too.
     */
    private static final byte[] keptMonsterIds;
    /**
     * Tile ids that releaseSceneResources keeps, and that loadBladeAndActImages fills for any
     * scene without its own tile list.
     */
    private static final byte[] keptTileIds;
    /**
     * Byte offsets into the StringData resource, one per table that loadStringData reads with
     * readStrings.
     */
    private static final short[] stringOffsets;
    /**
     * Index 0 is the root prefix that resPath adds. The folder names end in a slash so a file
     * number can be appended, and the entries that begin with "/res/" are opened as they stand.
     */
    private static final String[] resourcePaths;
    /**
     * Action code that the next run thread switches on; startTask sets it just before starting the
     * thread.
     */
    public static int pendingAction;
    /**
     * Canvas that loaded images, map sizes and cell arrays are written into; set by the
     * constructor.
     */
    public static GameCanvas game;
    /**
     * Built by loadMusic from music/music.mid and used by playMusic and stopMusic.
     */
    public static Player mainMusic;
    public static GameLoader instance;
    public static Player titleMusic;
    /**
     * Checked by stopTitleMusic before it touches titleMusic.
     */
    public static boolean titleMusicOn;
    /**
     * Whole content of the resource being parsed. Each table loader sets it at the start and nulls
     * it at the end so the buffer can be collected.
     */
    public byte[] dataBytes;
    /**
     * Next byte of dataBytes to read. Every read helper advances it, and seekSection sets it to a
     * section start.
     */
    public int readPos;
    /**
     * Four fixed display lines assigned by the first static block.
     */
    public static String[] infoLines;

    static {
        // Indices in this table are used by number throughout the class: 1 for act tiles, 2 for
        // backdrops, 4 for effects, 5 for menus, 27 for heads and 35 for loading frames. Moving an
        // entry changes which folder every such call reads.
        String[] pathNames = new String[39];
        pathNames[0] = "/res/";
        pathNames[1] = "act/";
        pathNames[2] = "back/";
        pathNames[3] = "data/";
        pathNames[4] = "gm/";
        pathNames[5] = "menu/";
        pathNames[6] = "project/";
        pathNames[7] = "role/";
        pathNames[8] = "select/";
        pathNames[9] = "tell/";
        pathNames[10] = "/res/SpData";
        pathNames[11] = "/res/DrawActorData";
        pathNames[12] = "/res/DrawOtherData";
        pathNames[13] = "/res/OtherData";
        pathNames[14] = "/res/StringData";
        pathNames[15] = "/res/PersonData";
        pathNames[16] = "smallgame/";
        pathNames[17] = "tip/";
        pathNames[18] = "/res/trackInfor";
        pathNames[19] = "house/";
        pathNames[20] = "/res/CgInfor";
        pathNames[21] = "gameloading/";
        pathNames[22] = "treasure/";
        pathNames[23] = "armament/";
        pathNames[24] = "map/";
        pathNames[25] = "worldmap/";
        pathNames[26] = "statusBar/";
        pathNames[27] = "head/";
        pathNames[28] = "music/";
        pathNames[29] = "armLevel/";
        pathNames[30] = "pet/";
        pathNames[31] = "demo/";
        pathNames[32] = "/res/effectData";
        pathNames[33] = "rollmap/";
        pathNames[34] = "blade/";
        pathNames[35] = "load/";
        pathNames[36] = "gameCg/";
        pathNames[37] = "logo/";
        pathNames[38] = "logonew/";
        resourcePaths = pathNames;
        // -1 matches no case in run, so run would only reset and set loadFinished.
        pendingAction = -1;
        titleMusic = null;
        String[] providerLines = new String[4];
        providerLines[0] = "\u6e38\u620f\u63d0\u4f9b\u5546\uff1a\u793a\u4f8b\u8f6f\u4ef6";
        providerLines[1] = "\u6f14\u793a\u5de5\u4f5c\u5ba4";
        providerLines[2] = "\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000";
        providerLines[3] = "\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example";
        GameLoader.infoLines = providerLines;
    }

    /**
     * Each construction replaces instance, so getInstance and startTask use the newest loader.
     */
    public GameLoader() {
        super();
        GameLoader.game = GameCanvas.getInstance();
        GameLoader.instance = this;
    }

    /**
     * Returns whatever the last constructor stored, which is null before any GameLoader is built.
     */
    public static final GameLoader getInstance() {
        return GameLoader.instance;
    }

    /**
     * The thread runs instance, which need not be this object. pendingAction is one static slot
     * and the table loaders share one cursor, so overlapping tasks would share both; callers wait
     * for GameCanvas.loadFinished before starting another.
     */
    public final void startTask(final int action) {
        GameLoader.pendingAction = action;
        new Thread(GameLoader.instance).start();
    }

    /**
     * Slot i of logoImages comes from "/res/logo/i" and slot j of rollLogoImages from
     * "/res/logonew/logoj". With the sizes set in the static block that is four and eight files,
     * and a missing file leaves its slot null because createImage returns null.
     */
    public static final void loadLogoImages() {
        for (int i = 0; i < GameLoader.logoImages.length; ++i) {
            GameLoader.logoImages[i] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[37])).append(i).toString()));
        }
        for (int j = 0; j < GameLoader.rollLogoImages.length; ++j) {
            GameLoader.rollLogoImages[j] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[38])).append("logo").append(j).toString()));
        }
    }

    /**
     * Builds the player only once. stopTitleMusic sets it to null, so the next call builds it again.
     */
    public static final void loadTitleMusic() {
        System.out.println("loadMusicG..............");
        DataInputStream dataInputStream = null;
        try {
            if (GameLoader.titleMusic != null) {
                return;
            }
            // getResourceAsStream on the String class with an absolute path reads from the jar
            // root, so "/res/sound.mid" does not depend on any package.
            dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/res/sound.mid"));
            (GameLoader.titleMusic = Manager.createPlayer(dataInputStream, "audio/midi")).realize();
            // Realizing and then prefetching takes the player through the MMAPI states in order,
            // so a later start only has to begin playback.
            GameLoader.titleMusic.prefetch();
            if (GameLoader.titleMusic == null) {
                return;
            }
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadMusicG er: ").append(ex).toString());
        }
    }

    /**
     * Requires a player from loadTitleMusic. A null player throws NullPointerException, which the
     * MediaException handler does not catch.
     */
    public static final void startTitleMusic() {
        try {
            // 400 is Player.STARTED in MMAPI, so a player that is already playing is left alone
            // instead of being restarted.
            if (GameLoader.titleMusic.getState() == 400) {
                return;
            }
            System.out.println("startMusicG.............");
            // A loop count of -1 repeats the music until the player is stopped.
            GameLoader.titleMusic.setLoopCount(-1);
            GameLoader.titleMusic.start();
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing unless titleMusicOn is set. A stopped player is closed and dropped rather than
     * kept for reuse.
     */
    public static final void stopTitleMusic() {
        try {
            if (!GameLoader.titleMusicOn) {
                return;
            }
            System.out.println("stopMusicG.............");
            GameLoader.titleMusic.stop();
            GameLoader.titleMusic.close();
            GameLoader.titleMusic = null;
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A sceneBackgrounds row holds the background id at [0], backdrop ids at [1..length-2] and the roll
     * map id at [length-1]. For the row {5, 3, 4, 7} this loads "/res/5" and backdrops "back/3"
     * and "back/4", then sets rollMapRow to 7.
     */
    public final void loadBackground(final int n) {
        // Scene 0 keeps the current backImage. Other scenes load "/res/<id>" from the row's first
        // entry and derive the tile sheet's column count from its width, for example 256 pixels /
        // 16 = 16 columns. The byte cast holds only while width / 16 is at most 127.
        if (n != 0) {
            GameLoader.game.backImage = createImage(resPath(String.valueOf(GameLoader.sceneBackgrounds[n][0])));
            GameLoader.game.tileSheetCols = (byte)(GameLoader.game.backImage.getWidth() / 16);
        }
        // A one-entry row has no backdrop part, and a -1 in the second entry means no backdrops.
        // In both cases the previous backdrop arrays and rollMapRow are left as they were.
        if (GameLoader.sceneBackgrounds[n].length > 1) {
            switch (GameLoader.sceneBackgrounds[n][1]) {
                case -1: {
                    return;
                }
                default: {
                    // n2 counts the backdrops between the first and last entries. Every parallel
                    // layer array is sized to it, so index i of each one describes backdrop i.
                    final int n2 = GameLoader.sceneBackgrounds[n].length - 2;
                    GameLoader.game.backdropImages = new Image[n2];
                    GameLoader.game.layerSpacing = new short[n2];
                    GameLoader.game.layerPins = new short[n2];
                    GameLoader.game.layerDrawX = new short[n2];
                    GameLoader.game.layerY = new short[n2];
                    GameLoader.game.layerScroll = new short[n2];
                    GameLoader.game.layerSpeeds = new byte[n2];
                    GameLoader.game.layerAutoFlags = new byte[n2];
                    // Index n2 + 1 is the row's last entry, the roll map id.
                    GameLoader.game.rollMapRow = GameLoader.sceneBackgrounds[n][n2 + 1];
                    for (int i = 1; i < GameLoader.sceneBackgrounds[n].length - 1; ++i) {
                        GameLoader.game.backdropImages[i - 1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[2])).append(GameLoader.sceneBackgrounds[n][i]).toString()));
                    }
                    // -1 marks a scene without a roll map, so initRollMap is not called.
                    if (GameLoader.game.rollMapRow != -1) {
                        GameLoader.game.initRollMap(n, GameLoader.game.rollMapRow);
                    }
                }
            }
        }
    }

    /**
     * Example: resPath("back/3") gives "/res/back/3", and createImage then appends ".png".
     */
    public static final String resPath(final String s) {
        return new StringBuffer(String.valueOf(GameLoader.resourcePaths[0])).append(s).toString();
    }

    /**
     * Reads one scene's part of each SpData section. The header holds 20 section offsets and 13 of
     * them are used here. Each field gets the scene's rows, or null when seekSection reports the
     * scene absent from that section. An exception stops the remaining assignments, so later
     * fields keep the previous scene's values.
     */
    public final void loadObjectData(final int n) {
        System.out.println(" <loadObjectData>");
        try {
            this.readPos = 0;
            // available() is taken as the full resource length before readFully fills the buffer.
            final DataInputStream dataInputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[10]));
            this.dataBytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(this.dataBytes);
            // Each header int is an absolute offset into dataBytes where one section begins, so
            // sections can be read in any order.
            final int[] array = new int[20];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            // Passing the scene id n makes seekSection jump to that scene's block inside each
            // section instead of treating the section as one table.
            GameLoader.exitZones = this.readShorts2(n, array[0]);
            GameLoader.spawnPoints = this.readInts(n, array[1]);
            GameLoader.switchRows = this.readShorts2(n, array[5]);
            GameLoader.keyRows = this.readShorts2(n, array[6]);
            GameLoader.sceneItemRows = this.readShorts2(n, array[7]);
            GameLoader.pickupRows = this.readShorts2(n, array[9]);
            GameLoader.trapRows = this.readShorts2(n, array[11]);
            GameLoader.platformRows = this.readShorts2(n, array[13]);
            GameLoader.templateRows = this.readShorts2(n, array[14]);
            GameLoader.templateTilePositions = this.readShorts2(n, array[15]);
            GameLoader.slopeBoxes = this.readShorts2(n, array[17]);
            GameLoader.npcRows = this.readShorts2(n, array[18]);
            GameLoader.respawnRows = this.readShorts2(n, array[19]);
            // Dropped so the whole file buffer is not kept after parsing.
            this.dataBytes = null;
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadObjectData error ex = ").append(ex).toString());
        }
    }

    /**
     * Same pattern as loadObjectData with three header offsets. trackEnemies, trackScripts and
     * battleWaves are replaced by the given scene's rows, or by null where the scene has no entry.
     */
    public final void loadTrackData(final int n) {
        int n2 = 0;
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[18]);
            this.readPos = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.dataBytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(this.dataBytes);
            final int[] array = new int[3];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            GameLoader.trackEnemies = this.readShorts2(n, array[0]);
            GameLoader.trackScripts = this.readShorts3(n, array[1]);
            GameLoader.battleWaves = this.readShorts3(n, array[2]);
            this.dataBytes = null;
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadTrackData error ex = ").append(ex).append(" debug = ").append(n2).toString());
        }
    }

    /**
     * b false reads sections 0, 1, 2 and 4 as tables whose counts are all bytes, and b true reads
     * only section 3, whose inner rows carry short lengths. Index -1 means the whole section is
     * one table, not one scene's part.
     */
    public final void loadDrawActorData(final boolean b) {
        System.out.println(" <loadDrawActorData> ");
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[11]);
            this.readPos = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.dataBytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(this.dataBytes);
            final int[] array = new int[5];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            if (!b) {
                GameLoader.actorLayerA = this.readShorts3(-1, array[0]);
                GameLoader.actorLayerC = this.readShorts3(-1, array[1]);
                GameLoader.actorLayerD = this.readShorts3(-1, array[2]);
            }
            else {
                GameLoader.actorLayerB = this.readShorts3LongRows(-1, array[3]);
            }
            if (!b) {
                GameLoader.actorLayerE = this.readShorts3(-1, array[4]);
            }
            this.dataBytes = null;
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadDrawData error ex = ").append(ex).toString());
        }
    }

    /**
     * Reads the shared drawing tables from the 12 header offsets of DrawOtherData. n records the
     * last step reached and is printed on failure: 5 means a section among the first seven threw,
     * and 6 means one of the last five did.
     */
    public final void loadDrawData() {
        System.out.println(" <loadDrawData> ");
        int n = 0;
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[12]);
            this.readPos = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            n = 1;
            this.dataBytes = new byte[dataInputStream.available()];
            n = 2;
            dataInputStream.readFully(this.dataBytes);
            n = 3;
            final int[] array = new int[12];
            n = 4;
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            n = 5;
            // partClips is the only table here read with short counts at both inner levels.
            GameLoader.partClips = this.readShorts3Long(-1, array[0]);
            GameLoader.pictureFrames = this.readShorts3(-1, array[1]);
            GameLoader.pictureAnims = this.readShorts3(-1, array[2]);
            GameLoader.borderSizes = this.readShorts2(-1, array[3]);
            GameLoader.borderOffsets = this.readShorts2(-1, array[4]);
            GameLoader.bodySizes = this.readBytes2(-1, array[5]);
            GameLoader.bodyOffsets = this.readBytes2(-1, array[6]);
            n = 6;
            GameLoader.attackTickBoxes = this.readBytes3(-1, array[7]);
            GameLoader.attackBoxRects = this.readShorts3(-1, array[8]);
            GameLoader.attackBoxSets = this.readBytes2(-1, array[9]);
            GameLoader.drawLayerD = this.readShorts3LongRows(-1, array[10]);
            GameLoader.drawLayerE = this.readShorts3LongRows(-1, array[11]);
            this.dataBytes = null;
            dataInputStream.close();
            n = 20;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadDrawData error ex = ").append(ex).append("          debug = ").append(n).toString());
        }
    }

    /**
     * The group count is an unsigned byte, but both inner counts are signed shorts, so a row can
     * exceed 255 entries. Example: bytes 01, 00 02, 00 01, 00 05, 00 00 give one group of two
     * rows, {5} and {}. A negative stored count throws NegativeArraySizeException to the caller's
     * handler.
     */
    private short[][][] readShorts3Long(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final short[][][] array = new short[this.readUnsignedByte()][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[this.readShort()][];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = new short[this.readShort()];
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = this.readShort();
                }
            }
        }
        return array;
    }

    /**
     * b selects one of two disjoint groups of sections. b false fills actTileScenes and sceneMonsterIds,
     * which the scene image loaders index, and b true fills sceneBackgrounds, which loadBackground reads.
     */
    public final void loadOtherData(final boolean b) {
        System.out.println(" <loadOtherData> ");
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[13]);
            this.readPos = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.dataBytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(this.dataBytes);
            // 22 header offsets. Each branch reads only its own sections, and because every
            // section is reached by its absolute offset the order of the reads does not matter.
            final int[] array = new int[22];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            if (!b) {
                GameLoader.cameraPans = this.readBytes2(-1, array[0]);
                GameLoader.cosTable = this.readBytes(-1, array[4]);
                GameLoader.actTileScenes = this.readBytes2(-1, array[5]);
            }
            if (b) {
                GameLoader.sceneBackgrounds = this.readBytes2(-1, array[1]);
                GameLoader.townObstacles = this.readShorts2(-1, array[2]);
                GameLoader.otherTrackEnemies = this.readShorts2LongRows(-1, array[6]);
                GameLoader.otherTrackScripts = this.readShorts3(-1, array[7]);
                GameLoader.formActionAnims = this.readBytes2(-1, array[10]);
                this.readBytes2LongRows(-1, array[17]);
                GameLoader.enemyClips = this.readShorts2LongRows(-1, array[21]);
            }
            if (!b) {
                GameLoader.slopeCurves = this.readShorts2LongRows(-1, array[8]);
                GameLoader.enemyActionAnims = this.readBytes2(-1, array[11]);
                GameLoader.sceneMonsterIds = this.readBytes2(-1, array[12]);
                GameLoader.deathShots = this.readBytes2(-1, array[13]);
                GameLoader.battleZones = this.readShorts2(-1, array[16]);
            }
            this.dataBytes = null;
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadOtherData error ex = ").append(ex).toString());
        }
    }

    /**
     * EffectData has a single header offset, and its one section uses short row lengths.
     */
    public final void loadEffectData() {
        System.out.println(" <loadEffectData> ");
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[32]);
            this.readPos = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.dataBytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(this.dataBytes);
            final int[] array = new int[1];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            this.readBytes2LongRows(-1, array[0]);
            this.dataBytes = null;
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadEffectData error ex = ").append(ex).toString());
        }
    }

    /**
     * PersonData is read whole, not per scene. Four of its five header offsets are parsed, and
     * enemySequences uses the four-level reader.
     */
    public final void loadPersonData() {
        System.out.println(" <loadPersonData> ");
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(GameLoader.resourcePaths[15]);
            this.readPos = 0;
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            this.dataBytes = new byte[dataInputStream.available()];
            dataInputStream.readFully(this.dataBytes);
            final int[] array = new int[5];
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readInt();
            }
            GameLoader.actorScripts = this.readShorts3(-1, array[0]);
            GameLoader.placedActorScripts = this.readShorts3(-1, array[1]);
            GameLoader.enemySequences = this.readShorts4(-1, array[2]);
            GameLoader.placedActorRows = this.readShorts2(-1, array[3]);
            this.dataBytes = null;
            dataInputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadPersonData error ex = ").append(ex).toString());
        }
    }

    /**
     * Skips n bytes, reads a signed short count, then reads that many strings in DataInputStream's
     * modified UTF-8 form, each led by a two-byte length. Any failure, including a missing
     * resource, prints the path and returns null, so callers must accept a null table.
     */
    public static final String[] readStrings(final String s, final int n) {
        try {
            final InputStream resourceAsStream = Runtime.getRuntime().getClass().getResourceAsStream(s);
            final DataInputStream in = new DataInputStream(resourceAsStream);
            in.skip(n);
            final String[] array = new String[in.readShort()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = in.readUTF();
            }
            in.close();
            return array;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Read Dialog Error: ").append(ex).append(" path = ").append(s).toString());
            return null;
        }
    }

    /**
     * Every table comes from the same StringData file at the offsets in stringOffsets, and each
     * readStrings call opens the file again. A table that fails is null while the others still
     * load.
     */
    public final void loadStringData() {
        try {
            final String string = GameLoader.resourcePaths[14];
            // stringOffsets[1] was never set, so this table starts at byte 0. loadingTips starts at
            // byte 177.
            GameLoader.creditLines = readStrings(string, GameLoader.stringOffsets[1]);
            GameLoader.loadingTips = readStrings(string, GameLoader.stringOffsets[2]);
            // uiTexts starts at byte 535, helpLines at 1199 and introLines at 1876.
            GameLoader.uiTexts = readStrings(string, GameLoader.stringOffsets[3]);
            GameLoader.helpLines = readStrings(string, GameLoader.stringOffsets[4]);
            GameLoader.introLines = readStrings(string, GameLoader.stringOffsets[6]);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadStringData error ex = ").append(ex).toString());
        }
    }

    /**
     * Opens "/res/music/music.mid" and leaves mainMusic realized and prefetched, with playback
     * waiting for playMusic. If the stream is null, Manager.createPlayer throws inside the try,
     * the error is printed and mainMusic keeps its old value.
     */
    private void loadMusic() {
        final InputStream resourceAsStream = this.getClass().getResourceAsStream(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[28])).append("music.mid").toString()));
        try {
            (GameLoader.mainMusic = Manager.createPlayer(resourceAsStream, "audio/midi")).realize();
            GameLoader.mainMusic.prefetch();
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadMusic = ").append(ex).toString());
        }
    }

    /**
     * Requires mainMusic from loadMusic. A null player throws NullPointerException, which the
     * MediaException handler does not catch. musicOn is set only after start succeeds.
     */
    public final void playMusic() {
        try {
            GameLoader.mainMusic.setLoopCount(-1);
            GameLoader.mainMusic.start();
            GameLoader.game.musicOn = true;
            System.out.println(new StringBuffer("player   ").append(GameLoader.game.musicOn).toString());
        }
        catch (MediaException ex) {
            System.out.println(new StringBuffer("playeMusic = ").append(ex).toString());
        }
    }

    /**
     * clearSetting false only pauses the player and keeps musicOn, so the music setting survives;
     * true also records music as off. The broad catch also covers a null mainMusic.
     */
    public final void stopMusic(final boolean clearSetting) {
        try {
            GameLoader.mainMusic.stop();
            if (!clearSetting) {
                return;
            }
            GameLoader.game.musicOn = false;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("stopMusic = ").append(ex).toString());
        }
    }

    /**
     * Layout: an unsigned byte count, then that many four-byte big-endian ints.
     */
    private int[] readInts(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final int[] array = new int[this.readUnsignedByte()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readInt();
        }
        return array;
    }

    /**
     * The count is an unsigned byte, so a section holds at most 255 values. Each value is a signed
     * byte, so a stored 0xFF reads as -1.
     */
    public final byte[] readBytes(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final byte[] array = new byte[this.readUnsignedByte()];
        for (int i = 0; i < array.length; ++i) {
            array[i] = this.readByte();
        }
        return array;
    }

    /**
     * All four counts are unsigned bytes, so each level is limited to 255 entries, and the values
     * are big-endian shorts.
     */
    private short[][][][] readShorts4(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final short[][][][] array = new short[this.readUnsignedByte()][][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[this.readUnsignedByte()][][];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = new short[this.readUnsignedByte()][];
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = new short[this.readUnsignedByte()];
                    for (int l = 0; l < array[i][j][k].length; ++l) {
                        array[i][j][k][l] = this.readShort();
                    }
                }
            }
        }
        return array;
    }

    /**
     * Layout: an unsigned byte row count, then for each row an unsigned byte length and that many
     * shorts. Example: bytes 02, 01, 00 07, 00 give {{7}, {}}.
     */
    private short[][] readShorts2(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final short[][] array = new short[this.readUnsignedByte()][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[this.readUnsignedByte()];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = this.readShort();
            }
        }
        return array;
    }

    /**
     * Same layout as readShorts2 with one byte per value. Values are signed, which is how -1
     * markers such as those in sceneBackgrounds are stored.
     */
    private byte[][] readBytes2(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final byte[][] array = new byte[this.readUnsignedByte()][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new byte[this.readUnsignedByte()];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = this.readByte();
            }
        }
        return array;
    }

    /**
     * The row count is an unsigned byte, but each row length is a signed short, which allows rows
     * longer than 255 bytes.
     */
    private byte[][] readBytes2LongRows(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final byte[][] array = new byte[this.readUnsignedByte()][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new byte[this.readShort()];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = this.readByte();
            }
        }
        return array;
    }

    /**
     * Like readShorts2 except that each row length is a signed short.
     */
    private short[][] readShorts2LongRows(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final short[][] array = new short[this.readUnsignedByte()][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[this.readShort()];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = this.readShort();
            }
        }
        return array;
    }

    /**
     * Group, row and row-length counts are all unsigned bytes, and values are big-endian shorts.
     */
    private short[][][] readShorts3(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final short[][][] array = new short[this.readUnsignedByte()][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[this.readUnsignedByte()][];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = new short[this.readUnsignedByte()];
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = this.readShort();
                }
            }
        }
        return array;
    }

    /**
     * Group and row counts are unsigned bytes, while each inner row length is a signed short.
     */
    private short[][][] readShorts3LongRows(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final short[][][] array = new short[this.readUnsignedByte()][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new short[this.readUnsignedByte()][];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = new short[this.readShort()];
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = this.readShort();
                }
            }
        }
        return array;
    }

    /**
     * Same shape as readShorts3 with one signed byte per value.
     */
    private byte[][][] readBytes3(final int index, final int n) {
        if (!this.seekSection(index, n)) {
            return null;
        }
        final byte[][][] array = new byte[this.readUnsignedByte()][][];
        for (int i = 0; i < array.length; ++i) {
            array[i] = new byte[this.readUnsignedByte()][];
            for (int j = 0; j < array[i].length; ++j) {
                array[i][j] = new byte[this.readUnsignedByte()];
                for (int k = 0; k < array[i][j].length; ++k) {
                    array[i][j][k] = this.readByte();
                }
            }
        }
        return array;
    }

    // Moves the read position to a section; for a scene index other than -1 it reads the
    // presence flags and offset table there and jumps to that scene's data.
    private boolean seekSection(final int n, final int n2) {
        // n3 tracks the last stage reached and is printed if a step throws.
        int n3 = 0;
        try {
            this.readPos = n2;
            if (n == -1) {
                return true;
            }
            n3 = 1;
            // A per-scene section starts with an unsigned byte scene count c, then c presence
            // flags, then c four-byte offsets. The offsets count from the byte after the offset
            // table, because readPos has moved past it when one is added. Example: c = 3, flags
            // {1, 0, 1}, offsets {0, 0, 40} and scene 2 put readPos at start + 1 + 3 + 12 + 40 =
            // start + 56.
            final byte[] array = new byte[this.readUnsignedByte()];
            n3 = 2;
            for (int i = 0; i < array.length; ++i) {
                array[i] = this.readByte();
            }
            n3 = 3;
            // A zero flag means the scene has no data in this section, and the reader then returns
            // null. A scene index of c or more throws ArrayIndexOutOfBoundsException, which is
            // caught below and also returns false.
            if (array[n] == 0) {
                return false;
            }
            n3 = 4;
            final int[] array2 = new int[array.length];
            n3 = 5;
            for (int j = 0; j < array2.length; ++j) {
                array2[j] = this.readInt();
            }
            n3 = 6;
            this.readPos += array2[n];
            return true;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("Error in beforeReadProcess =  start = ").append(n2).append("bug = ").append(n3).append(" sp = ").append(n).append("ex=  ").append(ex).toString());
            return false;
        }
    }

    private int readInt() {
        // Big-endian: the & 0xFF on each byte stops sign extension. Example: bytes 00 00 01 2C
        // give 300. Reading past dataBytes throws ArrayIndexOutOfBoundsException to the loader's
        // handler.
        return (this.dataBytes[this.readPos++] & 0xFF) << 24 | (this.dataBytes[this.readPos++] & 0xFF) << 16 | (this.dataBytes[this.readPos++] & 0xFF) << 8 | (this.dataBytes[this.readPos++] & 0xFF);
    }

    private short readShort() {
        // Example: bytes FF FE give 0xFFFE, which the cast turns into -2.
        return (short)((this.dataBytes[this.readPos++] & 0xFF) << 8 | (this.dataBytes[this.readPos++] & 0xFF));
    }

    private byte readByte() {
        return this.dataBytes[this.readPos++];
    }

    private int readUnsignedByte() {
        // Example: a stored byte 0xC8 reads as 200 here, where readByte would give -56; counts use
        // this form so they are never negative.
        return this.dataBytes[this.readPos++] & 0xFF;
    }

    /**
     * n picks a screen's image set. b true loads images and b false sets the same slots to null to
     * free them, but the loads in cases 0 and 2, several in case 3 and the first in case 15 ignore
     * b.
     */
    public final void loadScreenRes(final int n, final boolean b) {
        switch (n) {
            case 0: {
                loadLogoImages();
                System.out.println("load LOGO");
                return;
            }
            case 1: {
                // Every frame slot j is read from "/res/load/j" or cleared.
                for (int j = 0; j < GameLoader.game.frameImages.length; ++j) {
                    GameLoader.game.frameImages[j] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[35])).append(j).toString())) : null);
                }
                return;
            }
            case 2: {
                // Drops tile images 0 and 1 before building the main music player.
                GameLoader.game.tileImages[0] = null;
                GameLoader.game.tileImages[1] = null;
                loadMusic();
                return;
            }
            case 3: {
                // Effect, monster and tip images are loaded only if missing and ignore b, while
                // frameImages[0] below is always replaced.
                if (GameLoader.game.effectImages[0] == null) {
                    GameLoader.game.effectImages[0] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(0).toString()));
                }
                // Monster image 35 comes from "/res/t35", outside any subdirectory, the same
                // naming loadMonsterImages uses.
                if (GameLoader.game.monsterImages[35] == null) {
                    GameLoader.game.monsterImages[35] = createImage(resPath("t35"));
                }
                if (GameLoader.game.bgImages[0] == null) {
                    GameLoader.game.bgImages[0] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[17])).append(0).toString()));
                }
                for (int i = 0; i < GameLoader.game.menuImages.length; ++i) {
                    if (GameLoader.game.menuImages[i] == null) {
                        GameLoader.game.menuImages[i] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[5])).append(i).toString())) : null);
                    }
                }
                GameLoader.game.frameImages[0] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[35])).append(0).toString())) : null);
                // Background row 0 keeps backImage and loads only backdrops. It needs
                // sceneBackgrounds from loadOtherData(true).
                this.loadBackground(0);
                return;
            }
            // Cases 4 to 7 fall through to the same return and load nothing.
            case 4: {}
            case 5: {}
            case 6: {}
            case 7: {
                return;
            }
            case 15: {
                // menuImages[0] is replaced with backdrop file "back/4" whatever b is.
                GameLoader.game.menuImages[0] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[2])).append(4).toString()));
                for (int k = 0; k < GameLoader.game.frameImages.length; ++k) {
                    if (GameLoader.game.frameImages[k] == null) {
                        GameLoader.game.frameImages[k] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[35])).append(k).toString())) : null);
                    }
                }
                // Tile slots 0, 3 and 4 read act/0, act/3 and act/4, or are cleared when b is
                // false.
                GameLoader.game.tileImages[0] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(0).toString())) : null);
                GameLoader.game.tileImages[3] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(3).toString())) : null);
                GameLoader.game.tileImages[4] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(4).toString())) : null);
                break;
            }
            default: {}
        }
    }

    /**
     * Same b convention as loadScreenRes: b true loads a group and b false clears it. Case 0
     * always clears, and case 7 always loads menu images 2, 6 and 7.
     */
    public final void loadGameRes(final int n, final boolean b) {
        switch (n) {
            case 0: {
                // Case 0 ignores b and clears the background image and the tile, monster, status
                // bar, tip and head image arrays.
                GameLoader.game.backImage = null;
                for (int i = 0; i < GameLoader.game.tileImages.length; ++i) {
                    GameLoader.game.tileImages[i] = null;
                }
                for (int j = 0; j < GameLoader.game.monsterImages.length; ++j) {
                    GameLoader.game.monsterImages[j] = null;
                }
                for (int k = 0; k < GameLoader.game.armImages.length; ++k) {
                    GameLoader.game.armImages[k] = null;
                }
                for (int l = 0; l < GameLoader.game.bgImages.length; ++l) {
                    GameLoader.game.bgImages[l] = null;
                }
                for (int l2 = 0; l2 < GameLoader.game.itemImages.length; ++l2) {
                    GameLoader.game.itemImages[l2] = null;
                }
                break;
            }
            case 1: {
                // A single image, "/res/win", in logoImage slot 0.
                GameLoader.game.logoImage[0] = (b ? createImage(resPath("win")) : null);
                return;
            }
            case 2: {
                for (int l3 = 0; l3 < GameLoader.game.titleImages.length; ++l3) {
                    GameLoader.game.titleImages[l3] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[6])).append(l3).toString())) : null);
                }
                return;
            }
            // Cases 3, 5 and 19 do nothing.
            case 3: {}
            case 5: {}
            case 19: {
                return;
            }
            case 7: {
                try {
                    for (int l4 = 0; l4 < GameLoader.game.effectImages.length; ++l4) {
                        // Effect slot i is filled from "gm/i" only while it is empty.
                        if (GameLoader.game.effectImages[l4] == null) {
                            GameLoader.game.effectImages[l4] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(l4).toString())) : null);
                        }
                    }
                    for (int l5 = 0; l5 < GameLoader.game.cursorImages.length; ++l5) {
                        if (GameLoader.game.cursorImages[l5] == null) {
                            // Cursor slot i comes from effect file i + 3, so cursorImages[0] reads
                            // "gm/3".
                            GameLoader.game.cursorImages[l5] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(l5 + 3).toString())) : null);
                        }
                    }
                    // These three menu images load whatever b is, so releaseMenuResources and
                    // releaseSceneResources, which pass false, load them again.
                    GameLoader.game.menuImages[2] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[5])).append(2).toString()));
                    GameLoader.game.menuImages[7] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[5])).append(7).toString()));
                    GameLoader.game.menuImages[6] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[5])).append(6).toString()));
                    return;
                }
                catch (Exception ex) {
                    System.out.println(new StringBuffer("   G_loadRes  gameMenu  =er ").append(ex).toString());
                    return;
                }
            }
            case 14: {
                for (int l6 = 0; l6 < GameLoader.game.iconImages.length; ++l6) {
                    // Icon slot i comes from "smallgame/i".
                    GameLoader.game.iconImages[l6] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[16])).append(l6).toString())) : null);
                }
                return;
            }
            case 18: {
                for (int l7 = 0; l7 < GameLoader.game.worldMapImages.length; ++l7) {
                    // World map slot i comes from "worldmap/i".
                    GameLoader.game.worldMapImages[l7] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[25])).append(l7).toString())) : null);
                }
                return;
            }
            case 20: {
                // Cases 20 and 21 share effect slots 12 and 13 and differ only in the third slot,
                // 14 or 15.
                GameLoader.game.effectImages[12] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(12).toString())) : null);
                GameLoader.game.effectImages[13] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(13).toString())) : null);
                GameLoader.game.effectImages[14] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(14).toString())) : null);
                return;
            }
            case 21: {
                GameLoader.game.effectImages[12] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(12).toString())) : null);
                GameLoader.game.effectImages[13] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(13).toString())) : null);
                GameLoader.game.effectImages[15] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[4])).append(15).toString())) : null);
                return;
            }
            default: {}
        }
    }

    /**
     * Linear scan of the eight kept tile ids.
     */
    public final boolean isKeptTile(final int n) {
        for (int i = 0; i < GameLoader.keptTileIds.length; ++i) {
            if (GameLoader.keptTileIds[i] == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Monster ids in keptMonsterIds survive releaseSceneResources.
     */
    public final boolean isKeptMonster(final int n) {
        for (int i = 0; i < GameLoader.keptMonsterIds.length; ++i) {
            if (GameLoader.keptMonsterIds[i] == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call passes false, so each group is cleared, except that case 0 ignores b and case 7
     * still loads menu images 2, 6 and 7. System.gc then asks the VM to reclaim the dropped
     * images.
     */
    public final void releaseMenuResources() {
        this.loadGameRes(18, false);
        this.loadGameRes(0, false);
        this.loadGameRes(5, false);
        this.loadGameRes(7, false);
        this.loadGameRes(1, false);
        this.loadGameRes(2, false);
        System.gc();
    }

    /**
     * Clears per-scene images before the next scene loads. Tiles in keptTileIds and monsters in
     * keptMonsterIds stay loaded, and every skill image is dropped.
     */
    public final void releaseSceneResources() {
        // A tile in keptTileIds stays even if this scene did not load it.
        for (int i = 0; i < GameLoader.game.tileImages.length; ++i) {
            if (!this.isKeptTile(i)) {
                GameLoader.game.tileImages[i] = null;
            }
        }
        // Every slot ends null.
        for (int j = 0; j < GameLoader.game.skillImages.length; ++j) {
            if (GameLoader.game.skillImages[j] != null) {
                GameLoader.game.skillImages[j] = null;
            }
        }
        for (int k = 0; k < GameLoader.game.monsterImages.length; ++k) {
            if (!this.isKeptMonster(k)) {
                GameLoader.game.monsterImages[k] = null;
            }
        }
        // Then clears both roll map button images and the world map, effect, cursor, win and title
        // images.
        this.releaseRollMapImages();
        this.loadGameRes(18, false);
        this.loadGameRes(7, false);
        this.loadGameRes(1, false);
        this.loadGameRes(2, false);
    }

    /**
     * numberImages slot i comes from "/res/gameCg/i" when b is true and is cleared otherwise.
     */
    public final void loadCgImages(final boolean b) {
        for (int i = 0; i < GameLoader.game.numberImages.length; ++i) {
            GameLoader.game.numberImages[i] = (b ? createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[36])).append(i).toString())) : null);
        }
    }

    /**
     * Loads every image a scene needs in a fixed order. n2 holds the stage being run (0
     * background, 1 roll map, 10 skill and tile, 2 heads, 4 tips, 5 status bar, 6 town, 7
     * monsters, 8 scene tiles). It is printed with the scene id if a stage throws, and the stages
     * after it are skipped.
     */
    public final void loadGameImages(final int n) {
        System.out.println(" <loadGameImage> ");
        int n2 = 0;
        try {
            // Reads sceneBackgrounds[n], so the background table must be loaded first.
            this.loadBackground(n);
            n2 = 1;
            this.loadRollMapImages();
            n2 = 10;
            this.loadBladeAndActImages(n);
            n2 = 2;
            this.loadHeadImages(n);
            n2 = 4;
            this.loadTipImages();
            n2 = 5;
            this.loadStatusBarImages();
            n2 = 6;
            this.loadTownImages(n);
            n2 = 7;
            this.loadMonsterImages(n);
            n2 = 8;
            this.loadSceneActImages(n);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadgame = ").append(ex).append(" sp =  ").append(n).append("debug =  ").append(n2).toString());
        }
    }

    /**
     * Button slots 0 and 1 come from "rollmap/0" and "rollmap/1". A failure is printed here and
     * does not stop loadGameImages.
     */
    private void loadRollMapImages() {
        try {
            for (final byte b : new byte[] { 0, 1 }) {
                GameLoader.game.buttonImages[b] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[33])).append(b).toString()));
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadrollmap.....................e===").append(ex).toString());
        }
        System.out.println("loadrollmap...................");
    }

    private void releaseRollMapImages() {
        // Clears every button slot, not only the two loadRollMapImages fills.
        for (int i = 0; i < GameLoader.game.buttonImages.length; ++i) {
            GameLoader.game.buttonImages[i] = null;
        }
    }

    /**
     * Head image 0 is loaded for every scene, and the switch then adds the scene's own head
     * images, each only if its slot is still empty. Scenes without a case get only image 0.
     */
    private void loadHeadImages(final int n) {
        if (GameLoader.game.itemImages[0] == null) {
            GameLoader.game.itemImages[0] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(0).toString()));
        }
        switch (n) {
            case 0: {
                // Scene 0 adds head images 1, 2, 3 and 8.
                for (final byte b : new byte[] { 1, 2, 3, 8 }) {
                    if (GameLoader.game.itemImages[b] == null) {
                        GameLoader.game.itemImages[b] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(b).toString()));
                    }
                }
                break;
            }
            case 1: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                break;
            }
            case 2: {
                if (GameLoader.game.itemImages[2] == null) {
                    GameLoader.game.itemImages[2] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(2).toString()));
                }
                if (GameLoader.game.itemImages[6] == null) {
                    GameLoader.game.itemImages[6] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(6).toString()));
                }
                break;
            }
            case 6: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                if (GameLoader.game.itemImages[0] == null) {
                    GameLoader.game.itemImages[0] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(0).toString()));
                }
                if (GameLoader.game.itemImages[7] == null) {
                    GameLoader.game.itemImages[7] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(7).toString()));
                }
                break;
            }
            case 12: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                if (GameLoader.game.itemImages[6] == null) {
                    GameLoader.game.itemImages[6] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(6).toString()));
                }
            }
            case 16: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                if (GameLoader.game.itemImages[6] == null) {
                    GameLoader.game.itemImages[6] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(6).toString()));
                }
                break;
            }
            case 24: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                if (GameLoader.game.itemImages[9] == null) {
                    GameLoader.game.itemImages[9] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(9).toString()));
                }
                break;
            }
            case 28: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                if (GameLoader.game.itemImages[10] == null) {
                    GameLoader.game.itemImages[10] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(6).toString()));
                }
                break;
            }
            case 31: {
                if (GameLoader.game.itemImages[1] == null) {
                    GameLoader.game.itemImages[1] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[27])).append(1).toString()));
                }
                break;
            }
            default: {}
        }
    }

    /**
     * Every empty tip slot i is filled from "tip/i". Slots already loaded, such as bgImages[0]
     * from loadScreenRes case 3, are kept.
     */
    private void loadTipImages() {
        for (int i = 0; i < GameLoader.game.bgImages.length; ++i) {
            if (GameLoader.game.bgImages[i] == null) {
                GameLoader.game.bgImages[i] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[17])).append(i).toString()));
            }
        }
    }

    /**
     * Each actTileScenes row holds a tile id at [0] and the scenes that use it at [1..]. A row {9, 3,
     * 5} loads tile 9 for scenes 3 and 5.
     */
    private void loadSceneActImages(final int n) {
        // Loads are unconditional, so a tile already present is read again. Requires actTileScenes
        // from loadOtherData(false), and each stored tile id indexes tileImages directly.
        for (int i = 0; i < GameLoader.actTileScenes.length; ++i) {
            for (int j = 1; j < GameLoader.actTileScenes[i].length; ++j) {
                if (GameLoader.actTileScenes[i][j] == n) {
                    GameLoader.game.tileImages[GameLoader.actTileScenes[i][0]] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(GameLoader.actTileScenes[i][0]).toString()));
                }
            }
        }
    }

    /**
     * Loads the always-kept monsters first, then the scene's own list from sceneMonsterIds. Ids 12 and
     * 13 are skipped, and the others are reloaded even when already present.
     */
    private void loadMonsterImages(final int sp) {
        int n = 0;
        try {
            System.out.println(new StringBuffer("sp   ").append(sp).toString());
            for (int i = 0; i < GameLoader.keptMonsterIds.length; ++i) {
                // Example: kept id 35 loads "/res/t35" into monsterImages[35] only when that slot
                // is empty.
                if (GameLoader.game.monsterImages[GameLoader.keptMonsterIds[i]] == null) {
                    GameLoader.game.monsterImages[GameLoader.keptMonsterIds[i]] = createImage(resPath(new StringBuffer("t").append(GameLoader.keptMonsterIds[i]).toString()));
                }
            }
            n = 1;
            // Requires sceneMonsterIds, which loadOtherData(false) fills. A missing table or a scene id
            // without a row is caught and printed.
            for (int j = 0; j < GameLoader.sceneMonsterIds[sp].length; ++j) {
                if (GameLoader.sceneMonsterIds[sp][j] != 12 && GameLoader.sceneMonsterIds[sp][j] != 13) {
                    GameLoader.game.monsterImages[GameLoader.sceneMonsterIds[sp][j]] = createImage(resPath(new StringBuffer("t").append(GameLoader.sceneMonsterIds[sp][j]).toString()));
                }
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer(" loadObjectImg er = ").append(ex).append(" debug ").append(n).append(" sp = ").append(sp).toString());
        }
    }

    /**
     * Only scene 0 loads these. Case 21 loads effect slots 12, 13 and 15, then case 20 loads 12
     * and 13 again and adds 14, so slots 12 to 15 all end up loaded, followed by the smallgame
     * icons.
     */
    private void loadTownImages(final int n) {
        if (n == 0) {
            this.loadGameRes(21, true);
            this.loadGameRes(20, true);
            this.loadGameRes(14, true);
        }
    }

    /**
     * Fills every empty status bar slot i from "statusBar/i" except slot 11, which this loader
     * skips.
     */
    private void loadStatusBarImages() {
        for (int i = 0; i < GameLoader.game.armImages.length; ++i) {
            if (GameLoader.game.armImages[i] == null && i != 11) {
                GameLoader.game.armImages[i] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[26])).append(i).toString()));
            }
        }
    }

    /**
     * Every empty skill slot i is filled from "blade/i" first. Scenes 0 and 44 then load their
     * fixed tile lists even over existing images, scene 2 fills only missing tiles, and any other
     * scene fills missing tiles from keptTileIds. Example: scene 7 gets tiles 0, 1, 2, 3, 4, 6, 23
     * and 25 where their files exist.
     */
    private void loadBladeAndActImages(final int n) {
        int i = 0;
        while (i < GameLoader.game.skillImages.length) {
            if (GameLoader.game.skillImages[i] == null) {
                GameLoader.game.skillImages[i] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[34])).append(i).toString()));
            }
            ++i;
        }
        switch (n) {
            case 0: {
                for (final byte b : new byte[] { 0, 1, 2, 3, 4, 6, 22, 23 }) {
                    GameLoader.game.tileImages[b] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(b).toString()));
                }
                break;
            }
            case 2: {
                for (final byte b2 : new byte[] { 0, 1, 2, 3, 4, 22, 25, 14 }) {
                    if (GameLoader.game.tileImages[b2] == null) {
                        GameLoader.game.tileImages[b2] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(b2).toString()));
                    }
                }
                break;
            }
            case 44: {
                for (final byte b3 : new byte[] { 0, 1, 2, 3, 4, 6, 23, 25, 28, 29 }) {
                    GameLoader.game.tileImages[b3] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(b3).toString()));
                }
                break;
            }
            default: {
                for (int j = 0; j < GameLoader.keptTileIds.length; ++j) {
                    if (GameLoader.game.tileImages[GameLoader.keptTileIds[j]] == null) {
                        GameLoader.game.tileImages[GameLoader.keptTileIds[j]] = createImage(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[1])).append(GameLoader.keptTileIds[j]).toString()));
                    }
                }
            }
        }
    }

    /**
     * Scene 0 only sets a 25 by 31 size and leaves the previous cell arrays in place; any other
     * scene reads "/res/data/newbig<n>.bin".
     */
    private void readMapData(final int n) {
        if (n == 0) {
            GameLoader.game.mapRows = 25;
            GameLoader.game.mapCols = 31;
            return;
        }
        try {
            int n2 = 0;
            final DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(resPath(new StringBuffer(String.valueOf(GameLoader.resourcePaths[3])).append("newbig").append(n).append(".bin").toString())));
            // File layout, all big-endian: a short row count and a short column count, then four
            // blocks, each led by an int length: cell meta ids, overlay pairs, tile sheet cells
            // and meta tiles.
            GameLoader.game.mapRows = in.readShort();
            GameLoader.game.mapCols = in.readShort();
            final int int1 = in.readInt();
            GameLoader.game.cellMetaIds = new short[int1];
            for (int i = 0; i < GameLoader.game.cellMetaIds.length; ++i) {
                // Each byte is sign-extended into the short array, so a stored 0xFF becomes -1.
                GameLoader.game.cellMetaIds[i] = in.readByte();
            }
            final int int2 = in.readInt();
            // The length counts bytes, so a length of 10 gives five pairs of two bytes.
            GameLoader.game.overlayPairs = new byte[int2 / 2][2];
            for (int j = 0; j < int2 / 2; ++j) {
                in.readFully(GameLoader.game.overlayPairs[j]);
            }
            final int int3 = in.readInt();
            GameLoader.game.tileSheetCells = new byte[int3];
            in.readFully(GameLoader.game.tileSheetCells);
            final int int4 = in.readInt();
            GameLoader.game.metaTiles = new byte[int4];
            in.readFully(GameLoader.game.metaTiles);
            in.close();
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer("readMapData error ex = ").append(ex).toString());
        }
    }

    /**
     * Stores one byte. writeByte keeps the low 8 bits of gameState and loadSceneId reads it back
     * signed, so a state of 130 returns as -126. The first save adds the record, which gets id 1
     * in a new store, and later saves overwrite record 1.
     */
    public final void saveSceneInfo() {
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(GameCanvas.gameState);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("saveScene", true)).getNumRecords() == 0) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("saveSceneInfor error = ").append(ex).toString());
        }
    }

    /**
     * Restores the byte written by saveSceneInfo into both gameState and pendingMapId. Returns false
     * when nothing has been saved or the read fails.
     */
    public final boolean loadSceneId() {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore open;
            // Opening with create true makes an empty store when none exists, and the zero-record
            // check then reports that nothing was saved.
            if ((open = RecordStore.openRecordStore("saveScene", true)).getNumRecords() == 0) {
                open.closeRecordStore();
                return false;
            }
            final byte[] record = open.getRecord(1);
            open.closeRecordStore();
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            // Assigns the same byte to pendingMapId and gameState.
            GameCanvas.gameState = GameLoader.game.pendingMapId = dataInputStream.readByte();
            return true;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("getSceneId error ").append(ex).toString());
            return false;
        }
    }

    /**
     * Writes five bytes to "savePoint": x and y as shorts, then facing. Coordinates outside the
     * short range are truncated to their low 16 bits.
     */
    public final void savePointInfo(final Actor actor) {
        DataOutputStream dataOutputStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(actor.x);
            dataOutputStream.writeShort(actor.y);
            dataOutputStream.writeByte(actor.facing);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("savePoint", true)).getNumRecords() == 0) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
        }
        catch (RecordStoreException ex) {}
        catch (IOException ex2) {
            System.out.println(new StringBuffer("savePointInfor error = ").append(ex2).toString());
        }
    }

    public final boolean loadSavePointInfo(final Actor actor) {
        DataInputStream dataInputStream = null;
        try {
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("savePoint", true)).getNumRecords() == 0) {
                open.closeRecordStore();
                return false;
            }
            final byte[] record = open.getRecord(1);
            open.closeRecordStore();
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            // Restores both the position and the world position from the same saved values.
            actor.worldX = actor.x = dataInputStream.readShort();
            actor.worldY = actor.y = dataInputStream.readShort();
            actor.facing = dataInputStream.readByte();
            return true;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("getSavePointInfor error = ").append(ex).toString());
            return false;
        }
    }

    /**
     * The byte layout is defined only by the order of writes here, and loadPersonInfo must read
     * the same fields in the same order with the same types. Array lengths are not written, so
     * every array must have the same length when the save is read. Returns the bytes written, or
     * null when any step fails.
     */
    public final byte[] savePersonInfo(final Actor actor) {
        DataOutputStream dataOutputStream = null;
        int n = 0;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeShort(actor.x);
            dataOutputStream.writeShort(actor.y);
            dataOutputStream.writeByte(actor.facing);
            dataOutputStream.writeByte(GameLoader.game.hero.ghost.form);
            // Saved as a short, so only the low 16 bits survive.
            dataOutputStream.writeShort(PlayerActor.hpBarLength);
            dataOutputStream.writeByte(GameCanvas.chapterIndex);
            for (int i = 0; i < Actor.statDefs.length; ++i) {
                dataOutputStream.writeShort(actor.stats[i].value);
            }
            for (int j = 0; j < UpgradeScene.armProgress.length; ++j) {
                dataOutputStream.writeInt(UpgradeScene.armProgress[j]);
            }
            for (int k = 0; k < UpgradeScene.reserved.length; ++k) {
                dataOutputStream.writeInt(UpgradeScene.reserved[k]);
            }
            for (int l = 0; l < UpgradeScene.equipProgress.length; ++l) {
                dataOutputStream.writeInt(UpgradeScene.equipProgress[l]);
            }
            for (int n2 = 0; n2 < UpgradeScene.armLocked.length; ++n2) {
                dataOutputStream.writeBoolean(UpgradeScene.armLocked[n2]);
            }
            for (int n3 = 0; n3 < UpgradeScene.equipLocked.length; ++n3) {
                dataOutputStream.writeBoolean(UpgradeScene.equipLocked[n3]);
            }
            for (int n4 = 0; n4 < PlayerActor.attackBonuses.length; ++n4) {
                dataOutputStream.writeByte(PlayerActor.attackBonuses[n4]);
            }
            for (int n5 = 0; n5 < PlayerActor.equipDefense.length; ++n5) {
                dataOutputStream.writeByte(PlayerActor.equipDefense[n5]);
            }
            for (int n6 = 0; n6 < UpgradeScene.stateBytes.length; ++n6) {
                dataOutputStream.writeByte(UpgradeScene.stateBytes[n6]);
            }
            for (int n7 = 0; n7 < EffectsRenderer.scriptDoneFlags.length; ++n7) {
                dataOutputStream.writeByte(EffectsRenderer.scriptDoneFlags[n7]);
            }
            for (int n8 = 0; n8 < GameCanvas.progress.length; ++n8) {
                dataOutputStream.writeByte(GameCanvas.progress[n8]);
            }
            for (int n9 = 0; n9 < GameCanvas.slotStates.length; ++n9) {
                dataOutputStream.writeByte(GameCanvas.slotStates[n9]);
            }
            for (int n10 = 0; n10 < PlayerActor.upgradeLevels.length; ++n10) {
                dataOutputStream.writeByte(PlayerActor.upgradeLevels[n10]);
            }
            for (int n11 = 0; n11 < PlayerActor.reloadStates.length; ++n11) {
                dataOutputStream.writeByte(PlayerActor.reloadStates[n11]);
            }
            for (int n12 = 0; n12 < PlayerActor.ammoCounts.length; ++n12) {
                dataOutputStream.writeByte(PlayerActor.ammoCounts[n12]);
            }
            for (int n13 = 0; n13 < PlayerActor.rechargeTicks.length; ++n13) {
                dataOutputStream.writeShort(PlayerActor.rechargeTicks[n13]);
            }
            for (int n14 = 0; n14 < PlayerActor.rechargeStates.length; ++n14) {
                dataOutputStream.writeByte(PlayerActor.rechargeStates[n14]);
            }
            for (int n15 = 0; n15 < PlayerActor.charges.length; ++n15) {
                dataOutputStream.writeByte(PlayerActor.charges[n15]);
            }
            for (int n16 = 0; n16 < GameCanvas.skillLevels.length; ++n16) {
                // Only column 1 of each skillLevels row is saved.
                dataOutputStream.writeByte(GameCanvas.skillLevels[n16][1]);
            }
            for (int n17 = 0; n17 < GameLoader.game.skillProgress.length; ++n17) {
                dataOutputStream.writeInt(GameLoader.game.skillProgress[n17]);
            }
            for (int n18 = 0; n18 < UpgradeScene.tableBytes.length; ++n18) {
                dataOutputStream.writeByte(UpgradeScene.tableBytes[n18]);
            }
            dataOutputStream.writeByte(actor.form);
            dataOutputStream.writeByte(PlayerActor.currentProjectile);
            for (int n19 = 0; n19 < PlayerActor.ammoTotals.length; ++n19) {
                dataOutputStream.writeByte(PlayerActor.ammoTotals[n19]);
            }
            dataOutputStream.writeShort(SlotScreen.spinsLeft);
            dataOutputStream.writeShort(SlotScreen.spinsSpent);
            dataOutputStream.writeBoolean(actor.hasCompanion);
            dataOutputStream.writeBoolean(GameLoader.game.hero.ghost.active);
            dataOutputStream.writeShort(GameCanvas.barFill);
            dataOutputStream.writeByte(UpgradeScene.hudFrameTarget);
            dataOutputStream.writeInt(actor.score);
            dataOutputStream.writeByte(PlayerSprite.savedAttackBonus);
            dataOutputStream.writeByte(PlayerActor.demoPhase);
            // statTable is written row by row, so its row count and row lengths must match when it
            // is read back.
            for (int n20 = 0; n20 < PlayerActor.statTable.length; ++n20) {
                for (int n21 = 0; n21 < PlayerActor.statTable[n20].length; ++n21) {
                    dataOutputStream.writeByte(PlayerActor.statTable[n20][n21]);
                }
            }
            dataOutputStream.writeByte(GameLoader.game.hero.landForm);
            // The whole player state is one record: the first save adds record 1 and later saves
            // overwrite it.
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("savePer", true)).getNumRecords() == 0) {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            return byteArray;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("savePersonInfo error ").append(ex).append(" debug = ").append(n).toString());
            return null;
        }
    }

    /**
     * Mirrors savePersonInfo field for field. Fields are assigned as they are read, so a record
     * shorter than this layout throws EOFException after part of the state has been overwritten,
     * and the method returns false.
     */
    public final boolean loadPersonInfo(final Actor actor) {
        DataInputStream dataInputStream = null;
        int n = 0;
        try {
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("savePer", true)).getNumRecords() == 0) {
                open.closeRecordStore();
                return false;
            }
            final byte[] record = open.getRecord(1);
            open.closeRecordStore();
            dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            // Unlike loadSavePointInfo, worldX and worldY are not set here.
            actor.x = dataInputStream.readShort();
            actor.y = dataInputStream.readShort();
            actor.facing = dataInputStream.readByte();
            GameLoader.game.hero.ghost.form = dataInputStream.readByte();
            PlayerActor.hpBarLength = dataInputStream.readShort();
            GameCanvas.chapterIndex = dataInputStream.readByte();
            for (int i = 0; i < Actor.statDefs.length; ++i) {
                actor.stats[i].value = dataInputStream.readShort();
            }
            for (int j = 0; j < UpgradeScene.armProgress.length; ++j) {
                UpgradeScene.armProgress[j] = dataInputStream.readInt();
            }
            for (int k = 0; k < UpgradeScene.reserved.length; ++k) {
                UpgradeScene.reserved[k] = dataInputStream.readInt();
            }
            for (int l = 0; l < UpgradeScene.equipProgress.length; ++l) {
                UpgradeScene.equipProgress[l] = dataInputStream.readInt();
            }
            for (int n2 = 0; n2 < UpgradeScene.armLocked.length; ++n2) {
                UpgradeScene.armLocked[n2] = dataInputStream.readBoolean();
            }
            for (int n3 = 0; n3 < UpgradeScene.equipLocked.length; ++n3) {
                UpgradeScene.equipLocked[n3] = dataInputStream.readBoolean();
            }
            for (int n4 = 0; n4 < PlayerActor.attackBonuses.length; ++n4) {
                PlayerActor.attackBonuses[n4] = dataInputStream.readByte();
            }
            for (int n5 = 0; n5 < PlayerActor.equipDefense.length; ++n5) {
                PlayerActor.equipDefense[n5] = dataInputStream.readByte();
            }
            for (int n6 = 0; n6 < UpgradeScene.stateBytes.length; ++n6) {
                UpgradeScene.stateBytes[n6] = dataInputStream.readByte();
            }
            for (int n7 = 0; n7 < EffectsRenderer.scriptDoneFlags.length; ++n7) {
                EffectsRenderer.scriptDoneFlags[n7] = dataInputStream.readByte();
            }
            for (int n8 = 0; n8 < GameCanvas.progress.length; ++n8) {
                GameCanvas.progress[n8] = dataInputStream.readByte();
            }
            for (int n9 = 0; n9 < GameCanvas.slotStates.length; ++n9) {
                GameCanvas.slotStates[n9] = dataInputStream.readByte();
            }
            for (int n10 = 0; n10 < PlayerActor.upgradeLevels.length; ++n10) {
                PlayerActor.upgradeLevels[n10] = dataInputStream.readByte();
            }
            for (int n11 = 0; n11 < PlayerActor.reloadStates.length; ++n11) {
                PlayerActor.reloadStates[n11] = dataInputStream.readByte();
            }
            for (int n12 = 0; n12 < PlayerActor.ammoCounts.length; ++n12) {
                PlayerActor.ammoCounts[n12] = dataInputStream.readByte();
            }
            for (int n13 = 0; n13 < PlayerActor.rechargeTicks.length; ++n13) {
                PlayerActor.rechargeTicks[n13] = dataInputStream.readShort();
            }
            for (int n14 = 0; n14 < PlayerActor.rechargeStates.length; ++n14) {
                PlayerActor.rechargeStates[n14] = dataInputStream.readByte();
            }
            for (int n15 = 0; n15 < PlayerActor.charges.length; ++n15) {
                PlayerActor.charges[n15] = dataInputStream.readByte();
            }
            for (int n16 = 0; n16 < GameCanvas.skillLevels.length; ++n16) {
                GameCanvas.skillLevels[n16][1] = dataInputStream.readByte();
            }
            for (int n17 = 0; n17 < GameLoader.game.skillProgress.length; ++n17) {
                GameLoader.game.skillProgress[n17] = dataInputStream.readInt();
            }
            for (int n18 = 0; n18 < UpgradeScene.tableBytes.length; ++n18) {
                UpgradeScene.tableBytes[n18] = dataInputStream.readByte();
            }
            actor.form = dataInputStream.readByte();
            PlayerActor.currentProjectile = dataInputStream.readByte();
            for (int n19 = 0; n19 < PlayerActor.ammoTotals.length; ++n19) {
                PlayerActor.ammoTotals[n19] = dataInputStream.readByte();
            }
            SlotScreen.spinsLeft = dataInputStream.readShort();
            SlotScreen.spinsSpent = dataInputStream.readShort();
            actor.hasCompanion = dataInputStream.readBoolean();
            GameLoader.game.hero.ghost.active = dataInputStream.readBoolean();
            GameCanvas.barFill = dataInputStream.readShort();
            UpgradeScene.hudFrameTarget = dataInputStream.readByte();
            actor.score = dataInputStream.readInt();
            PlayerSprite.savedAttackBonus = dataInputStream.readByte();
            PlayerActor.demoPhase = dataInputStream.readByte();
            for (int n20 = 0; n20 < PlayerActor.statTable.length; ++n20) {
                for (int n21 = 0; n21 < PlayerActor.statTable[n20].length; ++n21) {
                    PlayerActor.statTable[n20][n21] = dataInputStream.readByte();
                }
            }
            GameLoader.game.hero.landForm = dataInputStream.readByte();
            return true;
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("getPersonInfo error = ").append(ex).append(" debug = ").append(n).toString());
            return false;
        }
    }

    /**
     * Runs only while GameCanvas.debugEnabled is true and clears it at the end, so the shared
     * tables load once until the flag is set again. Only the b false variants of loadDrawActorData
     * and loadOtherData are read here.
     */
    private void loadInitialData() {
        if (GameCanvas.debugEnabled) {
            GameLoader.game.resetZoneMarks();
            this.loadDrawActorData(false);
            this.loadDrawData();
            this.loadOtherData(false);
            this.loadPersonData();
            this.loadEffectData();
            // Dialog lines come from "/res/string" starting at byte 0.
            GameCanvas.dialogLines = readStrings(resPath("string"), 0);
            GameCanvas.debugEnabled = false;
        }
    }

    /**
     * Action 0 reloads the scene in gameState, action 16 always loads scene 2, and action 18 loads
     * the world map images. loadFinished stays false while loading and is set true when done, even
     * after errors, since every loader catches its own exceptions.
     */
    public final void run() {
        GameCanvas.loadFinished = false;
        switch (GameLoader.pendingAction) {
            case 0: {
                // Case 0 frees the previous scene's images before loading; case 16 below does not.
                this.releaseSceneResources();
                // Must come before loadGameImages, which indexes actTileScenes and sceneMonsterIds.
                this.loadInitialData();
                // gameState serves as the scene id for the map file, images, object rows and track
                // rows.
                this.readMapData(GameCanvas.gameState);
                this.loadGameImages(GameCanvas.gameState);
                this.loadObjectData(GameCanvas.gameState);
                this.loadTrackData(GameCanvas.gameState);
                break;
            }
            case 16: {
                this.loadInitialData();
                this.readMapData(2);
                this.loadGameImages(2);
                this.loadObjectData(2);
                this.loadTrackData(2);
                break;
            }
            case 18: {
                this.loadGameRes(18, true);
                break;
            }
            default: {}
        }
        // Runs before loadFinished is set, so freed buffers can be reclaimed before the game
        // continues.
        System.gc();
        GameCanvas.loadFinished = true;
    }

    // Image files start with their total length instead of the PNG signature and have four
    // bytes at length / 4 masked with that length; both are undone here.
    public static final byte[] readImageBytes(final String str) {
        // The eight-byte PNG file signature that replaces the stored header.
        final byte[] array = { -119, 80, 78, 71, 13, 10, 26, 10 };
        try {
            final DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer(String.valueOf(str)).append(".png").toString()));
            final byte[] array2;
            // The file holds a four-byte big-endian total length followed by the image bytes from
            // index 8 onward. Those fill the array from index 8, leaving indices 0 to 7 for the
            // signature copied at the end.
            in.read(array2 = new byte[in.readInt()], 8, array2.length - 8);
            in.close();
            System.gc();
            final int value = array2.length;
            // Unmasking XORs the four bytes starting at length / 4 with the length's big-endian
            // bytes. Example: length 1000 is 0x000003E8, so indices 250 and 251 are XORed with 0,
            // 252 with 0x03 and 253 with 0xE8.
            final int n = value >> 2;
            array2[n] ^= value >>> 24;
            final int n2 = (value >> 2) + 1;
            array2[n2] ^= value >>> 16;
            final int n3 = (value >> 2) + 2;
            array2[n3] ^= value >>> 8;
            final int n4 = (value >> 2) + 3;
            array2[n4] ^= value;
            // Copied last. The masked region starts at length / 4, which is past index 7 for any
            // image of 32 bytes or more, so this copy leaves the unmasked bytes intact.
            System.arraycopy(array, 0, array2, 0, 8);
            return array2;
        }
        catch (IOException ex) {
            System.out.println(new StringBuffer("create image error ex = ").append(ex).append("  filename = ").append(str).toString());
            return null;
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded. A missing file or a null buffer
     * throws inside the try and is caught there too.
     */
    public static final Image createImage(final String str) {
        try {
            final byte[] b = readImageBytes(str);
            return Image.createImage(b, 0, b.length);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("create image error ex = ").append(ex).append("  filename = ").append(str).toString());
            return null;
        }
    }

    static {
        // Runs after the first static block. These sizes set how many logo files loadLogoImages
        // reads.
        GameLoader.logoImages = new Image[4];
        GameLoader.rollLogoImages = new Image[8];
        final byte[] keptMonsters = new byte[21];
        keptMonsters[1] = 1;
        keptMonsters[2] = 2;
        keptMonsters[3] = 3;
        keptMonsters[4] = 14;
        keptMonsters[5] = 17;
        keptMonsters[6] = 18;
        keptMonsters[7] = 24;
        keptMonsters[8] = 26;
        keptMonsters[9] = 35;
        keptMonsters[10] = 41;
        keptMonsters[11] = 46;
        keptMonsters[12] = 58;
        keptMonsters[13] = 59;
        keptMonsters[14] = 60;
        keptMonsters[15] = 62;
        keptMonsters[16] = 63;
        keptMonsters[17] = 69;
        keptMonsters[18] = 75;
        keptMonsters[19] = 77;
        keptMonsters[20] = 93;
        keptMonsterIds = keptMonsters;
        // Eight tile ids: 0 to 4, 6, 23 and 25.
        keptTileIds = new byte[] { 0, 1, 2, 3, 4, 6, 23, 25 };
        final byte[] array = { 1, 3, 4, 19, 23, 25, 26, 27, 28, 29, 30, 31 };
        // Each entry is where one readStrings table starts, at the short count that readStrings
        // reads first.
        final short[] tableStarts = new short[7];
        tableStarts[2] = 177;
        tableStarts[3] = 535;
        tableStarts[4] = 1199;
        tableStarts[5] = 1874;
        tableStarts[6] = 1876;
        stringOffsets = tableStarts;
    }
}
