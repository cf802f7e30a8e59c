/*
 * Loads the static item and monster tables and derives item records, colours, prices, experience
 * and damage from them. The GameCore constructor reads stageTables and monsterTables together from
 * one resource; each is indexed by item type 1 to 8, with a placeholder at 0, and its rows are
 * indexed by item id. In a row, column 3 is a quality index and column 5 an effect count. Weapon
 * and equipment data load lazily when first requested, and spawnSprites and applyTable turn loot
 * and reward tables into inventory grants through addEffect.
 */
import java.io.DataInputStream;

public final class StageData {

    // 各阶表数组
    public static short[][][] stageTables;

    public static short[][][] monsterTables;

    // 掉落品品质颜色
    private static int[] colorPalette = new int[]{
            16777215, // 白色
            2062620, // 绿色
            5583508, // 紫色
            16753922, // 橙色
            11189162 // 灰色
    };

    // 武器参数
    public static byte[][] weaponData;

    // 装备道具数据
    public static byte[][][] equipData;

    public static void loadEquipData() {
        // Loads only once; on failure equipData stays null, so a later call tries again.
        if (equipData != null) {
            return;
        }
        DataInputStream stream = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/es.hy"));
        try {
            equipData = ArrayReader.readByte3D(stream);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadWeaponData() {
        // Loads only once; on failure weaponData stays null, so a later call tries again.
        if (weaponData != null) {
            return;
        }
        DataInputStream stream = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/we.hy"));
        try {
            weaponData = ArrayReader.readByte2D(stream);
            stream.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadStageData() {
        DataInputStream d;
        try {
            d = new DataInputStream(GameScreen.getInstance().getClass().getResourceAsStream("/d/i.hy"));
            stageTables = new short[9][][];
            monsterTables = new short[9][][];
            monsterTables[0] = new short[][]{{0}};
            stageTables[0] = new short[][]{{0}};
            // The resource interleaves the tables: for each type 1 to 8, a monster table comes
            // first and then a stage table.
            for (int i = 1; i < 9; i++) {
                monsterTables[i] = ArrayReader.readShort2D(d);
                stageTables[i] = ArrayReader.readShort2D(d);
            }
            // One pickup counter per weapon row, so reloading stage data resets weapon levels.
            GameMenu.weaponLevels = new short[stageTables[7].length];
            d.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getColor(int type, int id) {
        // Gold (type 9) and higher types have no table row and return 0; column 3 must be 0 to 4
        // to index the palette.
        if (type >= 9) {
            return 0;
        }
        return colorPalette[stageTables[type][id][3]];
    }

    public static void spawnSprites(int index, Actor sprite) {
        for (int i = 0; i < GameData.chestLoot[index].length; i++) {
            // Each loot row rolls on its own, with column 3 compared against a 0 to 999 roll, so
            // larger values drop more often.
            int r = ArrayReader.randomRange(0, 999);
            if (r < GameData.chestLoot[index][i][3]) {
                int len = ArrayReader.randomRange(10, 20);
                int angle = ArrayReader.randomRange(0, 359);
                // Gold uses the panel sprite's last frame; other items use column 0 of their table
                // row as the frame.
                int fi = GameData.chestLoot[index][i][0] == 9 ? GameMenu.panelSprite.frameCount() - 1 : stageTables[GameData.chestLoot[index][i][0]][GameData.chestLoot[index][i][1]][0];

                AnimEffect effect = EffectPool.getInstance().acquire();
                // The drop lands a random 10 to 20 units from the sprite at a random angle, with
                // the sin and cos products shifted right by 10.
                effect.init(GameMenu.panelSprite, fi, -1, 0, 0, sprite.x + (len * ArrayReader.sin(angle) >> 10), sprite.y + (len * ArrayReader.cos(angle) >> 10), 14 + (i << 2), 0);
                effect.target = GameCore.player;
                effect.setEffect(3, -1, 2, 0, 0);
                short count = GameData.chestLoot[index][i][2];

                // 给主角赋予掉落品--瞬间
                GameCore.getInstance().addEffect(makeItemRecord(GameData.chestLoot[index][i][0], GameData.chestLoot[index][i][1], count));
                effect.setXY(GameData.chestLoot[index][i][0], GameData.chestLoot[index][i][1], count);
            }
        }
    }

    public static void applyTable(int rewardIndex) {
        for (int i = 0; i < GameData.tierRewards[rewardIndex].length; i++) {
            short count = GameData.tierRewards[rewardIndex][i][2];
            // Each reward is granted and then announced through sendEvent.
            GameCore.getInstance().addEffect(makeItemRecord(GameData.tierRewards[rewardIndex][i][0], GameData.tierRewards[rewardIndex][i][1], count));
            GameCore.sendEvent(GameData.tierRewards[rewardIndex][i][0], GameData.tierRewards[rewardIndex][i][1], count);
        }
    }

    public static short[] makeItemRecord(int type, int index, int value) {
        // A record is 5 entries plus column 5 of the item's row, but potions and gold get exactly
        // 5; entry 4 holds that column 5 value for every type except gold. Example: a type 3 item
        // whose column 5 is 2 becomes [3, id, value, 0, 2, 0, 0].
        short extra = type == 8 ? 0 : (type == 9 ? 0 : stageTables[type][index][5]);
        short[] record = new short[5 + extra];

        record[0] = (short) type;
        record[1] = (short) index;
        record[2] = (short) value;
        record[3] = 0;
        record[4] = type == 9 ? 0 : stageTables[type][index][5];
        return record;
    }

    /**
     * 计算伤害
     */
    public static int calcDamage(int element, int baseAtk, int atkExtra) {
        switch (element) {
            // Elements 7 to 11 scale with the base: base 100 and extra 2 give 100 + (200 >> 2) =
            // 150. Other elements add 3 per extra, which gives 106.
            case 7,8,9,10,11:
                return baseAtk + (baseAtk * atkExtra >> 2);
            default:
                return baseAtk + atkExtra * 3;
        }
    }

    /**
     * 计算价格
     */
    public static int calcPrice(int type, int index, int offset) {
        // Example: offset 2, column 3 = 1 and column 1 = 10 give 800 + 1600 + 150 = 2550.
        return offset * offset * offset * 100 +
                800 * (stageTables[type][index][3] + 1) +
                stageTables[type][index][1] * 15;
    }

    /**
     * 计算经验
     */
    public static int calcExp(int type, int index, int offset) {
        // Example: offset 3 and column 2 = 1 give 480 + 200 + 200 = 880.
        return 120 * (offset - 1) * (offset - 1) +
                stageTables[type][index][2] * 200 + 200;
    }
}
