/*
 * Loads the game's static data tables, world object layouts and sprite resources from classpath
 * files, and saves and restores progress through the MIDP record store. getInstance builds the
 * single instance, which resets the progress flags and reads the starting stage. loadWorld reads a
 * world file, configures TileMap and turns each object record into an actor in GameView's arrays,
 * using createObject and linkSharedState. loadGameData fills the shared tables that are still
 * null, then reads the per-stage files every time it is called. The one reader field serves every
 * load method, so each file is opened, read and closed before the next is opened. saveGame and
 * loadGame map record names to either the full game state or a small per-slot summary.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameData {
    public static String worldName;
    public static byte worldLevel;
    public static short stageIndex;
    /**
     * Seven slots filled by loadIcons from /u/n0 to /u/n6; a slot is only loaded while it is null.
     */
    public static Image[] icons = new Image[7];
    public static ByteSpriteSheet faceSprites;
    public static ByteSpriteSheet effectSprites;
    public static AnimatedSprite uiSprites;
    public static String[] nameTable;
    public static short[][] hsTable;
    public static short[][] hsInfo;
    public static short[][] hsExtra;
    public static short[][] hkfTable;
    public static short[][] hkfInfo;
    public static short[][] hkfExtra;
    public static short[][] dorpTable;
    public static short[][] dorpInfo;
    private static short[][] dorpExtra;
    public static String[] enemyNames;
    public static short[][] enemyTable;
    public static byte[][] enemyData;
    public static String[] heroNames;
    public static short[][] heroTable;
    public static short[][] heroExtra;
    public static short[][] battleFormations;
    public static byte[][][] shopData;
    public static short[][] tTable;
    public static short[][] tInfo;
    /**
     * stageWidth, stageHeight and chestLoot come from /d/s<stageIndex>.hy and are read again on
     * every loadGameData call.
     */
    public static short stageWidth;
    public static short stageHeight;
    public static short[][][] chestLoot;
    public static short[][][] tierRewards;
    /**
     * objectIds, objectPos and objectFlags are parallel arrays indexed by object number and filled
     * by loadWorld. createObject reads flag byte 1 as type bits, and linkSharedState reads byte 12
     * as a group key.
     */
    private short[] objectIds;
    private short[][] objectPos;
    private byte[][] objectFlags;
    /**
     * flags and flagSet are written to and read from the slot saves; initialize replaces both with
     * fresh zeroed arrays.
     */
    public static byte[] flags;
    public static boolean[] flagSet;
    /**
     * The entry fields are set from a loaded save; createObject places the player at entryX and
     * entryY.
     */
    public static int entryX;
    public static int entryY;
    public static int entryDirection;
    public static int entryStage;
    private static GameData sharedInstance;
    /**
     * Holds the stream between openResource and closeResource; it is null while no file is being
     * read.
     */
    private DataInputStream reader;
    private static short[][] wmTable;
    /**
     * Starts with ten false entries; readSaveData replaces it with an array of whatever length was
     * saved.
     */
    public static boolean[] unlockFlags = new boolean[10];
    public static short[][] wordNames;
    public static byte[][] underInfo = null;
    /**
     * Shared handle for every save and load method; it is reset to null after each successful
     * close.
     */
    private static RecordStore recordStore;
    public static byte selectedIndex = -1;
    /**
     * One row per slot save (index 0 for gw_1, index 1 for gw_2), each holding a used marker, the
     * stage index and the level. Record gw_lv stores them as six shorts.
     */
    public static short[][] saveStats = {new short[]{0, 0, 0}, new short[]{0, 0, 0}};
    /**
     * Set to 0 for gw_1 and 1 for gw_2 before that slot's stats row is updated.
     */
    private byte saveSlotIndex = 0;

    /**
     * Only one file can be open at a time because there is a single reader field, so every read
     * sequence must end with closeResource before the next openResource.
     */
    private void openResource(String str) {
        this.reader = new DataInputStream(getClass().getResourceAsStream(str));
    }

    /**
     * Nulling the field marks that no file is open.
     */
    private void closeResource() throws IOException {
        this.reader.close();
        this.reader = null;
    }

    /**
     * Private, so getInstance is the only way to build the object, and the constructor's
     * initialize runs once through it.
     */
    private GameData() {
        initialize();
    }

    /**
     * Gives the game 256 zeroed progress bytes and 250 cleared booleans, then takes the first byte
     * of /s/arg.hy as the entry stage. Calling it again also wipes any progress held in flags and
     * flagSet.
     */
    public final void initialize() {
        flags = new byte[256];
        flagSet = new boolean[250];
        openResource("/s/arg.hy");
        try {
            entryStage = this.reader.readByte();
            closeResource();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static GameData getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new GameData();
        }
        return sharedInstance;
    }

    /**
     * Loads only once; later calls keep the existing sheet.
     */
    public static void loadFaceSprites() {
        if (faceSprites == null) {
            faceSprites = ByteSpriteSheet.load("/n/face");
        }
    }

    public static void loadUiSprites() {
        if (uiSprites == null) {
            uiSprites = AnimatedSprite.load("/u/ui");
        }
    }

    public static void loadEffectSprites() {
        if (effectSprites == null) {
            effectSprites = ByteSpriteSheet.load("/n/effect");
        }
    }

    /**
     * The value is narrowed to a short, so it must fit in that range.
     */
    public static void setStageIndex(int i) {
        stageIndex = (short) i;
    }

    /**
     * Reads the world layout: name, level, a map file id and two image number bytes that become
     * TileMap image names with suffixes "m" and "c" (byte 3 gives "3m" and "3c"). It then loads
     * the map and reads the object records: id, x, y and a counted list of flag bytes. Afterwards
     * it rebuilds GameView's actor and item arrays.
     */
    public final void loadWorld(int worldId) {
        openResource("/w/" + worldId + ".hy");
        try {
            worldName = this.reader.readUTF();
            worldLevel = this.reader.readByte();
            TileMap.getInstance().mapFileId = this.reader.readByte();
            TileMap.getInstance().mainImageName = this.reader.readByte() + "m";
            TileMap.getInstance().altImageName = this.reader.readByte() + "c";
            TileMap.getInstance().load();
            // Read unsigned, so a world holds 0 to 255 objects.
            int objectCount = this.reader.readUnsignedByte();
            this.objectIds = new short[objectCount];
            this.objectPos = new short[objectCount][2];
            this.objectFlags = new byte[objectCount][];
            for (int i = 0; i < objectCount; i++) {
                this.objectIds[i] = this.reader.readShort();
                this.objectPos[i][0] = this.reader.readShort();
                this.objectPos[i][1] = this.reader.readShort();
                // createObject reads flag index 1 for every object and linkSharedState reads index
                // 12, so a record needs at least two flag bytes, and thirteen if it is a unit.
                byte flagCount = this.reader.readByte();
                this.objectFlags[i] = new byte[flagCount];
                for (int j = 0; j < flagCount; j++) {
                    this.objectFlags[i][j] = this.reader.readByte();
                }
            }
            closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Five spare slots are left beyond the objects, and actorCount counts only the objects
        // loaded here.
        GameView.actors = new Actor[this.objectIds.length + 5];
        GameView.actorCount = this.objectIds.length;
        GameView.itemCount = 0;
        GameView.visibleItemTotal = 0;
        GameView.getInstance().showProgress = false;
        // Objects are created in file order, because createObject looks back at lower indices to
        // share graphics and animation.
        for (int i = 0; i < this.objectFlags.length; i++) {
            createObject(i);
            if (GameView.actors[i].forceVisible) {
                GameView.itemCount++;
            }
        }
        // Copies forceVisible actors into items in actor order and stores each one's position in
        // items as its index. For example, if actors 1 and 3 are forceVisible, items[0] is actor 1
        // with index 0 and items[1] is actor 3 with index 1. The cast requires every forceVisible
        // actor to be a BattleUnit.
        GameView.items = new BattleUnit[GameView.itemCount + 5];
        GameView.visibleItemIndices = new short[GameView.itemCount + 5];
        int i5 = 0;
        for (short s = 0; s < GameView.actorCount; s = (short) (s + 1)) {
            if (GameView.actors[s].forceVisible) {
                GameView.items[i5] = (BattleUnit) GameView.actors[s];
                GameView.items[i5].index = i5;
                i5++;
            }
        }
    }

    public static void runScript(int i) {
        ScriptRunner.getInstance().loadScript(i);
    }

    public static void loadIcons() {
        for (byte b = 0; b < icons.length; b = (byte) (b + 1)) {
            if (icons[b] == null) {
                icons[b] = ArrayReader.loadImage("/u/n" + ((int) b));
            }
        }
    }

    /**
     * Builds actor i from bits in flag byte 1, tested in this order. Bit 2 gives an EmptyActor.
     * Bit 32 reuses GameCore's player. An earlier object with the same id gives a copy through
     * Actor.createByType. Otherwise the frame file /n/<id>.hy is read and bits 8, 4, 64/128 and 16
     * choose the class.
     */
    private void createObject(int i) {
        if ((this.objectFlags[i][1] & 2) != 0) {
            GameView.actors[i] = new EmptyActor();
            GameView.actors[i].load(this.objectPos[i], this.objectFlags[i]);
            return;
        }
        if ((this.objectFlags[i][1] & 32) != 0) {
            // Records the player's slot in the actor array.
            GameView.mapItemCount = i;
            Actor[] actors = GameView.actors;
            GameCore.getInstance();
            actors[i] = GameCore.getPlayer();
            GameView.actors[i].load(this.objectPos[i], this.objectFlags[i]);
            // Called after load so the entry point from the save overrides the position in the
            // world record.
            GameView.actors[i].setPosition(entryX, entryY);
            return;
        }
        Image image = null;
        // Scans downward, so the nearest earlier object with the same id is the one copied.
        int i2 = i - 1;
        while (true) {
            if (i2 < 0) {
                break;
            }
            if (this.objectIds[i] == this.objectIds[i2]) {
                // an earlier object with the same id already holds the loaded graphics
                GameView.actors[i] = Actor.createByType(Actor.lowestSetBit(this.objectFlags[i][1]), GameView.actors[i2]);
                // Bits 64 and 128 mark the unit kind, which also takes its animation from an
                // earlier unit in the same group.
                if ((this.objectFlags[i][1] & 64) != 0 || (this.objectFlags[i][1] & 128) != 0) {
                    linkSharedState(i);
                }
                GameView.actors[i].load(this.objectPos[i], this.objectFlags[i]);
                return;
            }
            i2--;
        }
        // Objects whose ids match after integer division by 10 share one image. For example, ids
        // 123 and 128 both use /n/12, so the later one takes the earlier actor's image instead of
        // loading it again.
        for (int i3 = i - 1; i3 >= 0; i3--) {
            if (this.objectIds[i] / 10 == this.objectIds[i3] / 10) {
                image = GameView.actors[i3].image;
                break;
            }
        }
        openResource("/n/" + ((int) this.objectIds[i]) + ".hy");
        try {
            // Each frame rectangle is a fixed 4-byte record, preceded by an unsigned count.
            byte[][] frameRects = new byte[this.reader.readUnsignedByte()][];
            for (int i4 = 0; i4 < frameRects.length; i4++) {
                frameRects[i4] = new byte[4];
                this.reader.readFully(frameRects[i4]);
            }
            // Each part list has its own unsigned count of 4-byte records.
            byte[][][] frameParts = new byte[this.reader.readUnsignedByte()][][];
            for (int i5 = 0; i5 < frameParts.length; i5++) {
                int readUnsignedByte = this.reader.readUnsignedByte();
                frameParts[i5] = new byte[readUnsignedByte][];
                for (int i6 = 0; i6 < readUnsignedByte; i6++) {
                    frameParts[i5][i6] = new byte[4];
                    this.reader.readFully(frameParts[i5][i6]);
                }
            }
            int readUnsignedByte2 = this.reader.readUnsignedByte();
            byte[][] frameData = new byte[readUnsignedByte2][];
            for (int b = 0; b < readUnsignedByte2; b++) {
                // run-length encoded: first half holds the counts, second half the values
                byte[] runs = new byte[this.reader.readUnsignedByte()];
                int total = 0;
                for (int s3 = 0; s3 < runs.length; s3++) {
                    runs[s3] = this.reader.readByte();
                    if (s3 < runs.length >> 1) {
                        total += runs[s3];
                    }
                }
                frameData[b] = new byte[total];
                int pos = 0;
                for (int s4 = 0; s4 < runs.length >> 1; s4++) {
                    for (int i7 = 0; i7 < runs[s4]; i7++) {
                        frameData[b][pos++] = runs[(runs.length >> 1) + s4];
                    }
                }
            }
            // The sequence count and each sequence length are shorts here, not unsigned bytes like
            // the earlier counts.
            short[][] sequences = new short[this.reader.readShort()][];
            for (int i10 = 0; i10 < sequences.length; i10++) {
                sequences[i10] = new short[this.reader.readShort()];
                for (int i11 = 0; i11 < sequences[i10].length; i11++) {
                    sequences[i10][i11] = this.reader.readShort();
                }
            }
            closeResource();
            // The image file is loaded only when no earlier actor with the same id/10 supplied
            // one.
            if (image == null) {
                image = ArrayReader.loadImage("/n/" + ((int) (this.objectIds[i] / 10)));
            }
            // A record with several type bits gets the class from the first test that matches. For
            // example, bits 8 and 64 together produce a Chest, with no animation link.
            if ((this.objectFlags[i][1] & 8) != 0) {
                GameView.actors[i] = new Chest(image, frameRects, frameParts, frameData, sequences);
            } else if ((this.objectFlags[i][1] & 4) != 0) {
                GameView.actors[i] = new PropActor(image, frameRects, frameParts, frameData, sequences);
            } else if (((this.objectFlags[i][1] & 64) == 0 && (this.objectFlags[i][1] & 128) == 0) ? false : true) {
                GameView.actors[i] = new Unit(image, frameRects, frameParts, frameData, sequences);
                // Runs after the Unit is constructed, so the linked animation replaces the one
                // built from this file's sequences.
                linkSharedState(i);
            } else if ((this.objectFlags[i][1] & 16) != 0) {
                GameView.actors[i] = new PropActor(image, frameRects, frameParts, frameData, sequences);
            }
            GameView.actors[i].load(this.objectPos[i], this.objectFlags[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the nearest earlier object that also has bit 64 or 128 and the same flag byte 12. It
     * gives this unit that object's animType and a new Animator over its script. If no such object
     * exists, the unit keeps its own animation. Both actors are cast to Unit, so they must be
     * Units.
     */
    private void linkSharedState(int i) {
        int i3 = i - 1;
        while (true) {
            if (i3 < 0) {
                return;
            }
            if (((this.objectFlags[i3][1] & 64) != 0 || (this.objectFlags[i3][1] & 128) != 0) && this.objectFlags[i][12] == this.objectFlags[i3][12]) {
                break;
            }
            i3--;
        }
        Unit unit = (Unit) GameView.actors[i];
        byte b = ((Unit) GameView.actors[i3]).animType;
        byte[][] frames = ((Unit) GameView.actors[i3]).animator.getScript();
        unit.animType = b;
        unit.animator = new Animator(unit, frames);
    }

    /**
     * Releases the first actorCount actors; the spare slots past actorCount are not visited. It
     * then drops the actor, item and ordering arrays, clears the object records and resets the
     * script runner, so a world must be loaded again before these are used.
     */
    public final void unloadWorld() {
        if (GameView.actors != null) {
            for (int i = 0; i < GameView.actorCount; i++) {
                if (GameView.actors[i] != null) {
                    GameView.actors[i].release();
                    GameView.actors[i] = null;
                }
            }
        }
        GameView.actors = null;
        GameView.items = null;
        GameView.getInstance().sortedOrder = null;
        GameView.getInstance().visibleOrder = null;
        GameView.visibleItemIndices = null;
        this.objectIds = null;
        this.objectPos = null;
        this.objectFlags = null;
        ScriptRunner.getInstance().reset();
    }

    /**
     * loadGameData reads both arrays again on its next call.
     */
    public static void clearStageData() {
        chestLoot = null;
        tierRewards = null;
    }

    public final void loadWordNames() {
        openResource("/d/wn.hy");
        try {
            wordNames = ArrayReader.readShort2D(this.reader);
            closeResource();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These loaders read through GameScreen's class and write straight into other classes' static
     * fields. On an error the stream is left open and the field keeps its old value.
     */
    public static void loadWordInfoMenu() {
        try {
            DataInputStream stream = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/wordinfomenu.hy"));
            TitleMenu.menuLabels = ArrayReader.readShort2D(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadWordInfo() {
        try {
            DataInputStream stream = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/wordinfo.hy"));
            GameMenu.spriteSets = ArrayReader.readShort3D(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadAcNames() {
        try {
            DataInputStream stream = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/acname.hy"));
            GameMenu.tierSprites = ArrayReader.readShort3D(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tier indexes and the four menu stats are reset to zero after the read, whether or not it
     * succeeded.
     */
    public static void loadAcInfo() {
        try {
            DataInputStream stream = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/acinfo.hy"));
            GameMenu.tierThresholds = ArrayReader.readShort2D(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < GameMenu.tierIndexes.length; i++) {
            GameMenu.tierIndexes[i] = 0;
        }
        GameMenu.statStrength = (short) 0;
        GameMenu.statAgility = (short) 0;
        GameMenu.statIntellect = (short) 0;
        GameMenu.essence = (short) 0;
    }

    /**
     * The three tables are read only if any of them is null, and always in file order. The rank
     * array is rebuilt on every call: an entry gets rank 1 when its required level in column 1 is
     * at most GameCore.level, and 0 otherwise. At level 5, entries needing 3 and 7 get ranks 1 and
     * 0. This replaces any ranks restored from a save.
     */
    public final void loadHsData() {
        if (hsTable == null || hsExtra == null || hsInfo == null) {
            openResource("/d/hs.hy");
            try {
                hsTable = ArrayReader.readShort2D(this.reader);
                hsExtra = ArrayReader.readShort2D(this.reader);
                hsInfo = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        GameCore.skillRanks = new byte[hsInfo.length];
        for (byte b = 0; b < hsInfo.length; b = (byte) (b + 1)) {
            if (hsInfo[b][1] <= GameCore.level) {
                GameCore.skillRanks[b] = 1;
            }
        }
    }

    /**
     * dorpExtra is not checked, but it must still be read because it follows the other two tables
     * in the file.
     */
    public final void loadDropInfo() {
        if (dorpTable == null || dorpInfo == null) {
            openResource("/d/dorpinfo.hy");
            try {
                dorpTable = ArrayReader.readShort2D(this.reader);
                dorpInfo = ArrayReader.readShort2D(this.reader);
                dorpExtra = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void loadHkfData() {
        if (hkfTable == null || hkfInfo == null) {
            openResource("/d/hkf.hy");
            try {
                hkfTable = ArrayReader.readShort2D(this.reader);
                hkfInfo = ArrayReader.readShort2D(this.reader);
                hkfExtra = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each shared table is loaded only while its field is null, so repeated calls read only what
     * is missing. Some failures are ignored silently, which leaves the field null so the next call
     * tries again. stageIndex must be set before the call, because it picks the per-stage file.
     */
    public final void loadGameData() {
        if (underInfo == null) {
            try {
                openResource("/d/underinfo.hy");
                underInfo = ArrayReader.readByte2D(this.reader);
                closeResource();
            } catch (Exception e) {
            }
        }
        if (Hero.spriteKeys == null) {
            openResource("/d/cellname.hy");
            try {
                Hero.spriteKeys = ArrayReader.readStrings(this.reader);
                closeResource();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (Hero.excludes == null) {
            try {
                openResource("/d/cellinfo.hy");
                Hero.excludes = ArrayReader.readByte2D(this.reader);
                closeResource();
            } catch (Exception e3) {
            }
        }
        // StageData loads its own tables when its fields are null.
        if (StageData.weaponData == null) {
            StageData.loadWeaponData();
        }
        if (wmTable == null) {
            openResource("/s/wm.hy");
            try {
                wmTable = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (Exception e4) {
            }
        }
        if (battleFormations == null) {
            openResource("/d/bf.hy");
            try {
                battleFormations = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (IOException e5) {
                e5.printStackTrace();
            }
        }
        if (heroTable == null) {
            openResource("/d/hero.hy");
            try {
                heroNames = ArrayReader.readStrings(this.reader);
                heroTable = ArrayReader.readShort2D(this.reader);
                heroExtra = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (Exception e6) {
                e6.printStackTrace();
            }
        }
        if (enemyTable == null) {
            openResource("/d/enemy.hy");
            try {
                enemyNames = ArrayReader.readStrings(this.reader);
                enemyTable = ArrayReader.readShort2D(this.reader);
                enemyData = ArrayReader.readByte2D(this.reader);
                closeResource();
            } catch (Exception e7) {
                e7.printStackTrace();
            }
        }
        if (StageData.stageTables == null) {
            StageData.loadStageData();
        }
        if (tInfo == null) {
            openResource("/d/t.hy");
            try {
                tTable = ArrayReader.readShort2D(this.reader);
                tInfo = ArrayReader.readShort2D(this.reader);
                closeResource();
            } catch (IOException e8) {
                e8.printStackTrace();
            }
        }
        if (nameTable == null) {
            openResource("/d/n.hy");
            try {
                nameTable = ArrayReader.readStrings(this.reader);
                closeResource();
            } catch (Exception e9) {
            }
        }
        if (shopData == null) {
            openResource("/d/shop.hy");
            try {
                shopData = ArrayReader.readByte3D(this.reader);
                closeResource();
            } catch (Exception e10) {
                e10.printStackTrace();
            }
        }
        // For stageIndex 3 this reads /d/s3.hy: width, height, then the loot table.
        openResource("/d/s" + ((int) stageIndex) + ".hy");
        try {
            stageWidth = this.reader.readShort();
            stageHeight = this.reader.readShort();
            chestLoot = ArrayReader.readShort3D(this.reader);
            closeResource();
        } catch (Exception e11) {
            e11.printStackTrace();
        }
        // A fixed stage file with the same layout, from which only the reward table is kept.
        openResource("/d/s94.hy");
        try {
            // width and height of this stage are not needed
            this.reader.readShort();
            this.reader.readShort();
            tierRewards = ArrayReader.readShort3D(this.reader);
            closeResource();
        } catch (Exception e12) {
            e12.printStackTrace();
        }
    }

    /**
     * Keeps ShopMenu.itemStates as record 1 of store gw_s. It adds the record to an empty store
     * and overwrites record 1 otherwise, since record stores number their first record 1. It
     * returns false on any failure after trying to close the store.
     */
    public static boolean saveGlobalSettings() {
        try {
            recordStore = RecordStore.openRecordStore("gw_s", true);
            boolean isNew = false;
            if (recordStore.getNumRecords() <= 0) {
                isNew = true;
            }
            if (isNew) {
                recordStore.addRecord(ShopMenu.itemStates, 0, ShopMenu.itemStates.length);
            } else {
                recordStore.setRecord(1, ShopMenu.itemStates, 0, ShopMenu.itemStates.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            recordStore = null;
            return false;
        }
    }

    /**
     * Returns false when the store is empty or record 1 is zero length, leaving itemStates
     * unchanged. Otherwise itemStates is replaced with the stored bytes.
     */
    public static boolean loadGlobalSettings() {
        try {
            recordStore = RecordStore.openRecordStore("gw_s", true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            ShopMenu.itemStates = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * gw_1 and gw_2 receive the full game state and update their row in saveStats; any other name
     * receives the stats summary. After a slot save it calls itself with gw_lv, so the result is
     * false if the summary save fails, even though the slot record was written. For example,
     * saveGame("gw_2") sets slot 1, sets saveStats row 1 to [1, stage, level] and then writes all
     * six shorts to gw_lv.
     */
    public final boolean saveGame(String recordName) {
        byte[] data;
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            boolean isNew = false;
            if (recordStore.getNumRecords() <= 0) {
                isNew = true;
            }
            if (recordName.equals("gw_1")) {
                this.saveSlotIndex = (byte) 0;
                // The state bytes are built before updateSaveStats runs, but the state does not
                // include saveStats, so the order does not change the slot record.
                data = writeSaveData();
                updateSaveStats(this.saveSlotIndex);
            } else if (recordName.equals("gw_2")) {
                this.saveSlotIndex = (byte) 1;
                data = writeSaveData();
                updateSaveStats(this.saveSlotIndex);
            } else {
                data = writeSaveStats();
            }
            if (isNew) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            // The recursion stops because the gw_lv call takes the first branch of this test.
            if (recordName.equals("gw_lv") || saveGame("gw_lv")) {
                return true;
            }
            return false;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
            recordStore = null;
            return false;
        }
    }

    /**
     * gw_lv is read as the stats summary and every other name as full game state. It returns true
     * once a record was read, even if the read stopped part way, because the read helpers catch
     * their own errors.
     */
    public final boolean loadGame(String recordName) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() <= 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            }
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            if (recordName.equals("gw_lv")) {
                readSaveStats(dataInputStream);
            } else {
                readSaveData(dataInputStream);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the rows in order, two by three shorts, which gives a 12-byte record.
     */
    private static byte[] writeSaveStats() {
        byte[] data = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (byte b = 0; b < saveStats.length; b = (byte) (b + 1)) {
                for (byte b2 = 0; b2 < saveStats[b].length; b2 = (byte) (b2 + 1)) {
                    dataOutputStream.writeShort(saveStats[b][b2]);
                }
            }
            data = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * A 1 in column 0 marks the slot as used; the stage and level are taken at save time.
     */
    private static void updateSaveStats(int i) {
        saveStats[i][0] = 1;
        saveStats[i][1] = stageIndex;
        saveStats[i][2] = (short) GameCore.level;
    }

    /**
     * The write order here is the record format, and readSaveData must read the same fields in the
     * same order. Player position and direction are narrowed to shorts. The weapon slots are
     * written without a count, so reading depends on GameCore.weaponSlots having the same length
     * then.
     */
    private static byte[] writeSaveData() {
        byte[] data = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeShort(stageIndex);
            dataOutputStream.writeShort(GameCore.player.x);
            dataOutputStream.writeShort(GameCore.player.y);
            dataOutputStream.writeShort(GameCore.player.direction);
            ArrayReader.writeBytes(dataOutputStream, flags);
            ArrayReader.writeBooleans(dataOutputStream, flagSet);
            dataOutputStream.writeInt(GameCore.exp);
            dataOutputStream.writeShort(GameCore.level);
            dataOutputStream.writeShort(GameCore.targetIndex);
            dataOutputStream.writeInt(GameCore.player.hp);
            dataOutputStream.writeInt(GameCore.stamina);
            ArrayReader.writeShort2D(dataOutputStream, GameCore.slots);
            dataOutputStream.writeInt(GameCore.learnedSkills);
            for (int i = 0; i < GameCore.weaponSlots.length; i++) {
                dataOutputStream.writeInt(GameCore.weaponSlots[i]);
            }
            dataOutputStream.writeShort(GameMenu.statStrength);
            dataOutputStream.writeShort(GameMenu.statAgility);
            dataOutputStream.writeShort(GameMenu.statIntellect);
            dataOutputStream.writeShort(GameMenu.essence);
            ArrayReader.writeBytes(dataOutputStream, GameCore.killCounts);
            ArrayReader.writeBytes(dataOutputStream, GameCore.skillRanks);
            dataOutputStream.writeInt(GameCore.gold);
            ArrayReader.writeShort2D(dataOutputStream, GameCore.items);
            ArrayReader.writeShort3D(dataOutputStream, GameCore.effects);
            ArrayReader.writeBooleans(dataOutputStream, unlockFlags);
            ArrayReader.writeShort2D(dataOutputStream, GameView.buffs);
            data = byteArrayOutputStream.toByteArray();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    private static void readSaveStats(DataInputStream dataInputStream) {
        try {
            for (byte b = 0; b < saveStats.length; b = (byte) (b + 1)) {
                for (byte b2 = 0; b2 < saveStats[b].length; b2 = (byte) (b2 + 1)) {
                    saveStats[b][b2] = dataInputStream.readShort();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Position and direction go into the entry fields rather than the player, and createObject
     * applies them when the world is built. If a read fails part way, the fields already read keep
     * their new values and the rest keep their old ones.
     */
    private static void readSaveData(DataInputStream dataInputStream) {
        GameCore.getInstance();
        try {
            stageIndex = dataInputStream.readShort();
            // Makes the saved stage the one the game starts from.
            entryStage = stageIndex;
            entryX = dataInputStream.readShort();
            entryY = dataInputStream.readShort();
            entryDirection = dataInputStream.readShort();
            flags = ArrayReader.readBytes(dataInputStream);
            flagSet = ArrayReader.readBooleans(dataInputStream);
            GameCore.exp = dataInputStream.readInt();
            GameCore.level = dataInputStream.readShort();
            GameCore.targetIndex = dataInputStream.readShort();
            GameCore.player.hp = dataInputStream.readInt();
            GameCore.stamina = dataInputStream.readInt();
            GameCore.slots = ArrayReader.readShort2D(dataInputStream);
            GameCore.learnedSkills = dataInputStream.readInt();
            // No count is stored, so the current array length decides how many ints are read.
            for (int i = 0; i < GameCore.weaponSlots.length; i++) {
                GameCore.weaponSlots[i] = dataInputStream.readInt();
            }
            GameMenu.statStrength = dataInputStream.readShort();
            GameMenu.statAgility = dataInputStream.readShort();
            GameMenu.statIntellect = dataInputStream.readShort();
            GameMenu.essence = dataInputStream.readShort();
            GameCore.killCounts = ArrayReader.readBytes(dataInputStream);
            GameCore.skillRanks = ArrayReader.readBytes(dataInputStream);
            GameCore.gold = dataInputStream.readInt();
            GameCore.items = ArrayReader.readShort2D(dataInputStream);
            GameCore.effects = ArrayReader.readShort3D(dataInputStream);
            // Weapon levels are rebuilt from effects row 7. Each entry's column 1 picks level 0, 1
            // or 2, and its column 2 is added to that level; other type values are skipped.
            // Entries [_, 0, 2], [_, 2, 1] and [_, 0, 3] give levels [5, 0, 1].
            GameMenu.weaponLevels[0] = 0;
            GameMenu.weaponLevels[1] = 0;
            GameMenu.weaponLevels[2] = 0;
            for (int i2 = 0; i2 < GameCore.effects[7].length; i2++) {
                if (GameCore.effects[7][i2][1] == 0) {
                    GameMenu.weaponLevels[0] += GameCore.effects[7][i2][2];
                } else if (GameCore.effects[7][i2][1] == 1) {
                    GameMenu.weaponLevels[1] += GameCore.effects[7][i2][2];
                } else if (GameCore.effects[7][i2][1] == 2) {
                    GameMenu.weaponLevels[2] += GameCore.effects[7][i2][2];
                }
            }
            unlockFlags = ArrayReader.readBooleans(dataInputStream);
            GameView.buffs = ArrayReader.readShort2D(dataInputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called after hp and the other player values are restored.
        if (GameCore.player != null) {
            GameCore.player.refresh();
        }
    }
}
