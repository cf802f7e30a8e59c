/*
 * Holds the hero's progress and inventory as shared static state and runs each frame of play.
 * Construction loads the stage tables first and then a fresh game from a resource. update calls
 * processState, which routes input by the state byte to idle movement and interaction, the main
 * action animator, an extra animator or the battle animator; each of these returns to idle when
 * its animator finishes. Inventory rows live in effects per item type and are kept sorted so empty
 * rows sit at the end. addEffect, consume and setItem move records between that store, the
 * equipped items array, gold and the quick slots.
 */
import java.io.DataInputStream;

/**
 * 游戏核心逻辑
 */
public final class GameCore {

    /**
     * Animator for the main action, built from the weapon data of the item equipped in items[1];
     * resetMainTask rebuilds it, and it replays from label 0 each time state 1 is entered.
     */
    private Animator mainTask;

    /**
     * Animator for state 2; startAltTask creates a new one on each call, and it is released and
     * nulled when it finishes.
     */
    private Animator altTask;

    /**
     * Animator for state 3, created once with id 10 the first time that state is entered and
     * reused after that; useSelectedItem seeks it to the label of the chosen skill.
     */
    private Animator battleTask;

    public static boolean loaded = false;

    // 主循环状态 0=空闲 1=主动作 2=附加动作 3=战斗
    public static byte state = 0;

    public static byte[] skillRanks = null;

    /**
     * loadGame resets this to zero.
     */
    public static int learnedSkills;

    // 等级
    public static int level;

    // 快捷道具槽 [道具类型, 道具ID, 冷却剩余帧]
    public static short[][] slots = new short[5][3];

    /**
     * Six entries, each set back to -1 by loadGame.
     */
    public static int[] weaponSlots = new int[]{-1, -1, -1, -1, -1, -1};

    /**
     * One counter for each weapon id from 0 to 2; addEffect raises it each time that weapon's
     * pickup count reaches a multiple of its table step.
     */
    public static byte[] killCounts = new byte[]{0, 0, 0};

    /**
     * create always replaces this singleton; getInstance sets it only when it is null.
     */
    private static GameCore instance;

    // 主角
    public static Hero player;

    // 主角装备
    public static short[][] items = new short[7][];

    // 持有物品 [type][slot][类型, 编号, 数量...]
    public static short[][][] effects = new short[9][][];

    // 自动使用的恢复道具序号
    public static short targetIndex = -1;

    // 金币
    public static int gold = 1000;

    // 体力
    public static int stamina = 200;

    // 体力上限
    public static int maxStamina = 300;

    // 经验
    public static int exp = 200;

    // 最后按下的键序号
    private static int lastChoice = -1;

    /**
     * Frames left before the next low-HP check; update reloads it to 50 after each check, so the
     * check runs once every 51 calls.
     */
    private int tickCounter = 0;

    /**
     * Lets the no-potion message fire only once, until a potion is used again.
     */
    private boolean warned = true;

    /**
     * Key masks for quick slots 0 to 4, in order; useSelectedItem takes the first one consumed.
     */
    private final static short[] slotKeys = new short[]{
            32,
            64,
            512,
            128,
            256
    };


    private GameCore() {
        // Stage tables must be loaded before loadGame, because loadGame builds item records from
        // them through makeItemRecord.
        StageData.loadStageData();
        loadGame();
    }

    public static GameCore create() {
        // Replaces any existing instance, unlike getInstance.
        return instance = new GameCore();
    }

    public static GameCore getInstance() {
        if (instance == null) {
            instance = new GameCore();
        }
        return instance;
    }

    public static Hero getPlayer() {
        // The hero map loads on first access; player is created by loadGame, so a call made before
        // any GameCore exists fails on null.
        if(!player.loaded) {
            Hero.loadMap(player, "hero");
        }
        return player;
    }

    /**
     * 从资源文件加载游戏数据
     */
    private void loadGame() {
        // A reload keeps the existing Hero object and only refreshes its equipment.
        if(player == null) {
            player = new Hero();
        } else {
            player.refreshEquip();
        }

        // Each type starts with one zeroed row, so addEffect's check of the last row finds free
        // space and the first add for a type fills it.
        effects = new short[9][1][3];
        exp = 0;
        player.hp = 30000;
        stamina = 30000;

        for (int i = 0; i < weaponSlots.length; i++) {
            weaponSlots[i] = -1;
        }
        for (int i = 0; i < killCounts.length; i++) {
            killCounts[i] = 0;
        }

        learnedSkills = 0;
        GameData.unlockFlags = new boolean[10];
        GameView.buffs = new short[5][4];

        // The resource is read in a fixed order: level, gold, two counts, equipment pairs,
        // inventory triples, then quick slot pairs. A read failure is printed, and whatever was
        // not yet read keeps its current value.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/d/init.hy"));
        try {
            level = stream.readShort();
            gold = stream.readInt();
            gold = 4000;
            byte len = stream.readByte();
            byte heroEquipLen = stream.readByte();
            System.out.println(" heroEquipLen : " + heroEquipLen +" len "+ len);
            // The array is sized by the second count but filled up to index len by the first
            // count, so len must not exceed heroEquipLen; index 0 is never filled from the file.
            items = new short[heroEquipLen + 1][];
            for (byte b = 1; b < len+1; b++) {
                // The two shorts of each equipment entry only advance the stream; slot b gets item
                // id 0 of type b with count 1.
                stream.readShort();
                stream.readShort();
                items[b] = StageData.makeItemRecord(b, 0, 1);
            }
            // Empty slots get a zeroed record so setItem can test items[type][0] without a null
            // check.
            for (byte b = 0; b < items.length; b++) {
                if (items[b] == null) {
                    items[b] = new short[4];
                }
            }
            byte effectCount = stream.readByte();
            for (byte b = 0; b < effectCount; b++) {
                short effectType = stream.readShort();
                short effectIndex = stream.readShort();
                short effectValue = stream.readShort();
                // Going through addEffect means stacking, gold and weapon pickup counting apply to
                // the starting inventory as well.
                addEffect(StageData.makeItemRecord(effectType, effectIndex, effectValue));
            }
            slots = new short[5][3];
            byte slotCount = stream.readByte();
            // At most five pairs fit; cooldowns start at zero because slots was just recreated.
            for (byte b = 0; b < slotCount; b++) {
                short si = stream.readShort();
                short count = stream.readShort();
                slots[b][0] = si;
                slots[b][1] = count;
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameData.getInstance().loadHsData();
        GameData.getInstance().loadHkfData();
        GameData.getInstance().loadDropInfo();
    }

    /**
     * 升级
     */
    public static void gainLevel(int amt) {
        level += amt;
        if (level > 100) {
            level = 100;
        }
        // Any level change, including a loss, refreshes stats and refills HP to stat 7 and stamina
        // to the cap.
        player.refresh();
        player.hp = player.getEffectiveStat((byte) 7);
        addStamina(maxStamina);

        if (amt > 0) {
            EffectPool.getInstance().spawn(player, 4);
            GameView.getInstance().enqueue(new short[]{3});
        } else if (amt < 0) {
            // Losing levels also clears progress toward the next level.
            exp = 0;
        }
    }

    /**
     * 增加经验并处理升级
     */
    public static void gainExp(int amount) {
        exp += amount;
        if (exp < 0) {
            exp = 0;
        }
        // One gain can grant several levels, and each pass subtracts the cost of the current level
        // before raising it. Example: level 1 needs 155, so exp 400 becomes 245 at level 2; level
        // 2 needs 1 + 20 + 150 = 171, leaving 74 at level 3. At level 100 the loop stops and
        // leftover exp is kept.
        while (level < 100) {
            int needed = getNextLevelExp();
            if (exp < needed) {
                return;
            }
            exp -= needed;
            gainLevel(1);
        }
    }

    /**
     * 计算下一等级所需经验
     */
    public static int getNextLevelExp() {
        // Integer math, with the cubic term divided by 100 after multiplying: level 10 needs 150 +
        // 500 + 150 = 800, and level 1 needs 0 + 5 + 150 = 155.
        return 15 * level * level * level / 100 + 5 * level * level + 150;
    }

    /**
     * 消耗/恢复体力
     */
    public static void addStamina(int amt) {
        stamina += amt;
        if (stamina > maxStamina) {
            stamina = maxStamina;
        } else if (stamina < 0) {
            stamina = 0;
        }
    }

    /**
     * 增减金币
     */
    public static void addGold(int amt) {
        // A change that would make gold negative is ignored entirely, not clamped; consume checks
        // the balance before calling this.
        int tmp = gold + amt;
        if (tmp >= 0) {
            gold = tmp;
        }
    }

    /**
     * 设置快捷槽
     */
    public static void setSlot(int index, int type, int value) {
        // Assigning a slot clears its cooldown.
        slots[index][0] = (short) type;
        slots[index][1] = (short) value;
        slots[index][2] = 0;
    }

    /**
     * Handles at most one quick slot press per call; in the shown code it is called only from the
     * idle state.
     */
    private void useSelectedItem() {
        short slot = 0;
        int hit = 0;
        // The scan stops at the first consumed mask, so later masks are not tested this frame;
        // with no press, slot and hit both stay 0.
        for (byte i = 0; i < slotKeys.length; i++) {
            if (GameScreen.consumeKey(slotKeys[i])) {
                slot = (short) i;
                hit = 1;
                break;
            }
        }

        // Slot 2 is refused with message 7 while the first shop item state is positive or flag
        // 0x93 is zero; slot can only be 2 after a key hit.
        if (slot == 2) {
            ShopMenu.getInstance();
            if (ShopMenu.itemStates[0] > 0 || GameData.flags[0x93] == 0) {
                GameView.getInstance().enqueue(new short[]{7});
                return;
            }
        }

        if (hit != 0) {
            // Column 2 is the cooldown, and only a zero cooldown lets the slot fire.
            if (slots[slot][2] == 0) {
                switch (slots[slot][0]) {
                    // 开始战斗
                    case 10 -> {
                        // In the hsInfo row for the skill id, column 4 is the stamina cost, column
                        // 6 the cooldown and column 0 the battle animator label.
                        if (stamina >= GameData.hsInfo[slots[slot][1]][4]) {
                            // The cooldown goes on every slot holding the same skill, so a
                            // duplicate slot cannot skip it.
                            for (byte i = 0; i < slots.length; i++) {
                                if (slots[i][0] == 10 && slots[i][1] == slots[slot][1]) {
                                    slots[i][2] = GameData.hsInfo[slots[slot][1]][6];
                                }
                            }
                            stamina -= GameData.hsInfo[slots[slot][1]][4];
                            // setState must run before seekLabel because it creates battleTask on
                            // first use.
                            setState((byte) 3);
                            battleTask.seekLabel((byte) GameData.hsInfo[slots[slot][1]][0]);
                        } else {
                            GameView.getInstance().enqueue(new short[]{0});
                        }
                    }
                    // 使用恢复道具
                    case 8 -> {
                        // Heals by column 7 of the potion's row, then takes one from the stack.
                        if (getInstance().hasEnough(8, slots[slot][1], 1)) {
                            player.adjustHp(StageData.stageTables[8][slots[slot][1]][7]);
                            getInstance().consume(8, slots[slot][1], 1);
                            EffectPool.getInstance().spawn(player, 3);
                            // When the stack runs out, this slot's cooldown is cleared; otherwise
                            // every potion slot gets a shared cooldown of 50.
                            if (getInstance().getCount(8, slots[slot][1]) == 0) {
                                slots[slot][2] = 0;
                            } else {
                                for (byte i = 0; i < slots.length; i++) {
                                    if (slots[i][0] == 8) {
                                        slots[i][2] = 50;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // 冷却中
                switch (slots[slot][0]) {
                    // Only skill slots report a cooldown; potion slots stay silent.
                    case 10 -> GameView.getInstance().enqueue(new short[]{1});
                }
            }
        }
    }

    /**
     * 使用道具
     */
    public final void applyEffects(int type, int index) {
        // Column 5 holds the number of effect pairs stored from column 6, with each code at an
        // even offset and its value right after it. Example: column 5 = 2 reads codes at 6 and 8
        // with values at 7 and 9. Only code 16, an HP change, is acted on here, and one unit is
        // consumed whatever the codes are.
        int len = StageData.stageTables[type][index][5];
        for (int i = 0; i < len; i++) {
            switch (StageData.stageTables[type][index][6 + (i << 1)]) {
                case 16 -> player.adjustHp(StageData.stageTables[type][index][7 + (i << 1)]);
            }
        }
        consume(type, index, 1);
    }

    /**
     * 排序物品列表 (按类型降序, 同类型按编号升序)
     */
    private static void sortEffects(int type) {
        // Selection sort, by type descending and then by id ascending. Zeroed rows have type 0 and
        // so sink to the end, which addEffect and update rely on.
        for (int i = 0; i < effects[type].length - 1; i++) {
            int best = i;
            for (int j = i + 1; j < effects[type].length; j++) {
                if (effects[type][j][0] > effects[type][best][0]
                        || (effects[type][j][0] == effects[type][best][0]
                        && effects[type][j][1] < effects[type][best][1])) {
                    best = j;
                }
            }
            if (best != i) {
                short[] tmp = effects[type][i];
                effects[type][i] = effects[type][best];
                effects[type][best] = tmp;
            }
        }
    }

    public final void addEffect(short[] src) {
        short type;
        // Every weapon (type 7) pickup is counted, and each time the count reaches a multiple of
        // table column 3 that weapon's kill counter rises; ids 0 and 1 also mark the menu ready
        // with that id. Example: with column 3 = 3, the 3rd and 6th pickups trigger. The record is
        // then stored like any other item.
        if ((type = src[0]) == 7) {
            short id = src[1];
            GameMenu.weaponLevels[id]++;
            if (GameMenu.weaponLevels[id] % StageData.stageTables[type][id][3] == 0) {
                if (id < 2) {
                    GameMenu.isReady = true;
                    if (id < 2) {
                        GameMenu.lastSlot = (byte) id;
                    }
                }
                killCounts[id]++;
            }
        }

        switch (type) {
            case 8: {
                // Potions stack onto the first row with the same id; a new row is stored only when
                // none exists.
                for (int i = 0; i < effects[type].length; i++) {
                    if (type == effects[type][i][0] && src[1] == effects[type][i][1]) {
                        effects[type][i][2] += src[2];
                        return;
                    }
                }
                break;
            }
            case 9: {
                // Gold is never stored as a row; the amount in column 2 goes to the balance.
                addGold(src[2]);
                return;
            }
        }

        // The last row is free only if its type is 0, since sorting moves empty rows to the end,
        // and src itself is stored there. Otherwise the array grows by five rows: the first takes
        // src and four stay empty.
        if (effects[type][effects[type].length - 1][0] == 0) {
            effects[type][effects[type].length - 1] = src;
            sortEffects(type);
        } else {
            short[][] arr = new short[effects[type].length + 5][3];
            System.arraycopy(effects[type], 0, arr, 0, effects[type].length);
            arr[effects[type].length] = src;
            effects[type] = arr;
            sortEffects(type);
        }
    }

    /**
     * 检查道具是否足够
     */
    public final boolean hasEnough(int type, int index, int count) {
        return count <= getCount(type, index);
    }

    /**
     * 获取道具持有数量
     */
    public static int getCount(int type, int index) {
        switch (type) {
            case 9: // 金币
                return gold;
            default: {
                // Returns the count of the first matching row; separate rows of a non-stacking
                // type with the same id are not summed.
                for (int i = 0; i < effects[type].length; i++) {
                    if (type == effects[type][i][0] && index == effects[type][i][1]) {
                        return effects[type][i][2];
                    }
                }
                return 0;
            }
        }
    }

    /**
     * 消耗道具
     * @return 是否成功
     */
    public final boolean consume(int type, int index, int count) {
        switch (type) {
            case 9: {
                if (gold >= count) {
                    addGold(-count);
                    return true;
                }
                break;
            }
            default: {
                for (int i = 0; i < effects[type].length; i++) {
                    // A row with too small a count is skipped and the search goes on, so a later
                    // matching row may pay instead; a row that reaches zero is replaced by a fresh
                    // zeroed record and sorted to the end.
                    if (type != effects[type][i][0] || index != effects[type][i][1]) continue;
                    if (count > effects[type][i][2]) continue;
                    effects[type][i][2] -= count;
                    if (effects[type][i][2] == 0) {
                        effects[type][i] = new short[4];
                        sortEffects(type);
                    }
                    return true;
                }
            }
        }
        // Also reached when gold is short or no single row holds enough.
        return false;
    }

    public final void setItem(short[] item) {
        // item[0] is both the item type and its equipment slot; a nonzero type in that slot means
        // something is equipped, and that item goes back into the inventory first.
        if (items[item[0]][0] != 0) {
            addEffect(items[item[0]]);
        }
        items[item[0]] = item;

        // Type 1 changes the main action animation, so equipment is refreshed and mainTask is
        // rebuilt from the new item.
        switch (items[item[0]][0]) {
            // 需要重置动作任务
            case 1 -> {
                player.refreshEquip();
                resetMainTask();
            }
        }

        // 移除对应物品
        short[] source = item;
        short type = source[0];
        for (int i = 0; i < effects[type].length; i++) {
            // equals on arrays compares references, so only the exact record taken from effects is
            // cleared; a separate array with the same values is left in place.
            if (effects[type][i].equals(source)) {
                effects[type][i] = new short[4];
                sortEffects(type);
                break;
            }
        }
        player.refresh();
    }

    public final void update() {
        processState();

        // Low HP check: below 30 percent of stat 7, for example under 300 of 1000, one potion is
        // used automatically.
        if (tickCounter <= 0) {
            if (player.hp < player.getEffectiveStat((byte) 7) * 3 / 10) {
                short bestIdx = -1;
                int bestVal = 300000;

                short[] target = new short[]{-1, -1};
                // targetIndex is a row index into effects[8]; it is dropped when it is out of
                // range or its row is empty.
                if (targetIndex >= 0) {
                    if (targetIndex >= effects[8].length || effects[8][targetIndex][2] <= 0) {
                        targetIndex = -1;
                    }
                    if (targetIndex >= 0) {
                        target[0] = effects[8][targetIndex][0];
                        target[1] = effects[8][targetIndex][1];
                    }
                }

                if (target[0] < 0) {
                    // Without a chosen row, the weakest potion whose column 4 is 0 is picked,
                    // meaning the smallest heal in column 7. The scan stops at the first empty row
                    // and relies on the sorted order.
                    for (int i = 0; i < effects[8].length; i++) {
                        short t = effects[8][i][0];
                        short idx = effects[8][i][1];
                        if (t == 0) {
                            break;
                        }
                        if (t == 8 && StageData.stageTables[t][idx][4] == 0
                                && StageData.stageTables[t][idx][7] < bestVal) {
                            bestVal = StageData.stageTables[t][idx][7];
                            bestIdx = idx;
                        }
                    }
                } else {
                    short t = target[0];
                    bestIdx = target[1];
                    bestVal = StageData.stageTables[t][bestIdx][7];
                }

                // bestIdx holds a potion id here, not a row index, which is what consume expects.
                if (bestIdx != -1) {
                    player.adjustHp(bestVal);
                    consume(8, bestIdx, 1);
                    EffectPool.getInstance().spawn(player, 3);
                    GameView.getInstance().enqueue(new short[]{2});
                    warned = true;
                } else if (warned) {
                    GameView.getInstance().enqueue(new short[]{6});
                    warned = false;
                }
            }
            tickCounter = 50;
        } else {
            tickCounter--;
        }

        // 地图事件检测
        if (player.hitTest(player.x, player.y)) {
            if (player.hitNpc != null) {
                ScriptRunner.getInstance().jumpIfItemsMatch(player.hitNpc.kind);
            }
            if (player.hitSprite != null) {
                if (player.hitSprite.type == 4) {
                    if (!GameView.showHint) {
                        Chest chest;
                        if ((chest = (Chest) player.hitSprite).isLocked) {
                            DialogText.getInstance().showCaption("上锁宝箱", 10);
                            return;
                        }
                        if (!chest.isExtended) {
                            DialogText.getInstance().showCaption("宝箱", 10);
                            return;
                        }
                        if (!GameData.flagSet[chest.kind]) {
                            DialogText.getInstance().showCaption("翡翠", 10);
                            return;
                        }
                    }
                } else if (player.hitSprite.type == 5 && !GameView.showHint) {
                    DialogText.getInstance().showCaption(GameData.nameTable[player.hitSprite.kind], 10);
                }
            }
        }
    }

    /**
     * 主状态机
     */
    private void processState() {
        // HP below 15 percent of stat 7 sets flag 0x79; nothing here clears it.
        if (player.hp < player.getEffectiveStat((byte) 7) * 150 / 1000) {
            GameData.flags[0x79] = 1;
        }

        // 打开菜单 / 键盘
        if (KeyMath.keyCodeTable[KeyMath.twice(5) + 1] == -1
                && GameScreen.consumeKey(4096) && !GameScreen.getInstance().transitionActive) {
            // Returning here skips actor updates and state handling for this frame; the second
            // menu key below does the same.
            GameView.getInstance().setState(2);
            return;
        }
        if (KeyMath.keyCodeTable[KeyMath.twice(6) + 1] == -1
                && GameScreen.consumeKey(8192)) {
            GameMenu menu = GameMenu.getInstance();
            menu.resetState();
            GameView.getInstance().setState(7);
            return;
        }

        // Every actor is updated and stepped before the hero's state is handled.
        for (int i = 0; i < GameView.actorCount; i++) {
            GameView.actors[i].update();
            new StringBuffer().append(i).append("").toString();
            GameView.actors[i].step();
        }

        // While the first value in the hero's effect row 1 is positive, the hero is held still and
        // no state runs.
        if (player.effects[1][0] > 0) {
            GameCore.player.stepDirection(0);
            return;
        }

        switch (state) {
            case 0 -> {
                // Key index 0 triggers an interaction and returns. Otherwise, a held key that did
                // not move the hero this frame starts the main action, and quick slots are checked
                // last.
                lastChoice = KeyMath.getPressedKeyIndex();
                int idx = 0;
                int top2 = (int) KeyMath.keyTable[0];
                if (lastChoice <= 4 && lastChoice > 0 && KeyMath.getKeyValue(lastChoice) == -1) {
                    GameCore.player.stepDirection(0);
                } else if (top2 <= 4 && top2 > 0 && KeyMath.keyTable[1] == 0L
                        && GameScreen.isKeyHeld(KeyMath.keyCodeTable[top2 << 1]) && KeyMath.getKeyValue(top2) == 0) {
                    if (KeyMath.keyTable[1] == 0L) {
                        GameCore.player.setDirection((byte) (lastChoice - 1));
                        GameCore.player.stepDirection(1);
                        GameCore.player.moveBy(1, GameCore.player.direction, GameCore.player.stepSize);
                        // idx marks that the hero walked this frame, which keeps the held key from
                        // starting the main action.
                        idx = 1;
                    }
                } else {
                    KeyMath.setKeyValue((int) KeyMath.keyTable[0], -1);
                    GameCore.player.stepDirection(0);
                }

                // Action key: a chest or type 5 sprite under the hero is handled instead of an
                // attack; an already looted chest does nothing but still consumes key 0x10.
                if (lastChoice == 0) {
                    int defaultVal = 1;
                    if (GameCore.player.hitSprite != null) {
                        switch (GameCore.player.hitSprite.type) {
                            case 4 -> {
                                defaultVal = 0;
                                if (GameData.flagSet[GameCore.player.hitSprite.kind]) break;
                                Chest chest;
                                if ((chest = (Chest) GameCore.player.hitSprite).isLocked) {
                                    GameView.getInstance().openPurchase(chest);
                                    return;
                                }
                                // Loot is granted by spawnSprites before the chest is flagged as
                                // looted; the stat counted depends on whether the first loot entry
                                // is gold.
                                StageData.spawnSprites(chest.level, chest);
                                GameData.flagSet[chest.kind] = true;
                                if (GameData.chestLoot[chest.level][0][0] == 9) {
                                    GameMenu.incrementStat(2);
                                } else {
                                    GameMenu.incrementStat(1);
                                }
                            }
                            case 5 -> {
                                defaultVal = 0;
                                ScriptRunner.getInstance().jumpIfFlagsMatch(GameCore.player.hitSprite.type, GameCore.player.hitSprite.kind);
                            }
                        }
                    }
                    if (defaultVal != 0) {
                        setState((byte) 1);
                    } else {
                        GameScreen.consumeKey(0x10);
                    }
                    return;
                }

                if (GameScreen.anyKeyHeld() && idx == 0) {
                    setState((byte) 1);
                }
                useSelectedItem();
            }
            case 1 -> {
                // When the animator reports it is done, the state returns to idle and processState
                // runs again at once, so idle input is handled in the same frame.
                if (!mainTask.update()) {
                    setState((byte) 0);
                    processState();
                }
            }
            case 2 -> {
                lastChoice = KeyMath.getPressedKeyIndex();
                if (!altTask.update()) {
                    setState((byte) 0);
                    // The extra animator is released and discarded; startAltTask builds a new one
                    // each time.
                    altTask.release();
                    altTask = null;
                    processState();
                }
            }
            case 3 -> {
                if (!battleTask.update()) {
                    setState((byte) 0);
                    // The hero's stats are refreshed after a battle.
                    GameCore.player.refresh();
                    processState();
                }
            }
        }
    }

    public static void sendEvent(int type, int index, int value) {
        switch (type) {
            // Gold events carry only the amount, while other events carry type, id and count; all
            // values are cast to short.
            case 9 -> GameView.getInstance().enqueue(new short[]{5, (short) value});
            default -> GameView.getInstance().enqueue(new short[]{4, (short) type, (short) index, (short) value});
        }
    }

    public final void startMainTask() {
        if (mainTask == null) {
            resetMainTask();
        }
        // Always replays from label 0.
        mainTask.seekLabel((byte) 0);
    }

    public final void resetMainTask() {
        if (mainTask != null) {
            mainTask.release();
            mainTask = null;
        }
        if (StageData.weaponData == null) {
            StageData.loadWeaponData();
        }
        // The animation id is column 2 of the weapon data row for the id of the item equipped in
        // slot 1.
        mainTask = new Animator(GameCore.player, StageData.weaponData[items[1][1]][2]);
    }

    public final void startAltTask(int idx) {
        altTask = new Animator(GameCore.player, idx);
        altTask.seekLabel((byte) 0);
        // The animator is created before the state switch, so state 2 always has one to run.
        setState((byte) 2);
    }

    public final void setState(byte s) {
        // The state is assigned first, then handled: state 1 restarts the main animator, and state
        // 3 creates the battle animator only if it is absent; states 0 and 2 need no setup here.
        switch (state = s) {
            case 1:
                startMainTask();
                break;
            case 3:
                if (battleTask == null) {
                    battleTask = new Animator(GameCore.player, 10);
                    break;
                }
        }
    }
}
