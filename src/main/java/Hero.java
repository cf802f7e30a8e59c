/*
 * Hero is a composite sprite on side 1. loadMap reads its part frames, run-length coded
 * animation frames and hit boxes from a resource stream, then loadParts attaches one SpriteSheet per
 * slot of the shared static spriteKeys table and sets loaded. Slots keyed "w" and "e" are skipped
 * there and filled by refreshEquip from the item in GameCore.items[1], which reloads only when the
 * looked-up id differs from the cached weaponId or armorId. refresh builds stats from the
 * heroTable row for type, level formulas, item bonuses and hsInfo entries, then calls adjustHp(0).
 * hitTest finds the first visible NPC or sprite at a probe position.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Hero extends CompositeSprite {
    public byte type;
    public boolean loaded;
    /**
     * Cached id of the loaded weapon part; starting at -1 means any table id other than -1
     * triggers a load on the first refreshEquip.
     */
    private byte weaponId;
    private byte armorId;
    /**
     * hitTest clears both fields on every call and sets at most one of them, to the actor it hit.
     */
    public Actor hitSprite;
    public Actor hitNpc;
    /**
     * Sheet keys indexed by part slot; loadMap sizes parts to this length, so the table must be
     * assigned before any map is loaded.
     */
    public static String[] spriteKeys;
    /**
     * Per part slot, the GameData.entryStage values that hide that slot; a null table or a first
     * entry of -1 means the slot is always shown.
     */
    public static byte[][] excludes;
    
    public Hero()
    {
        type = 0;
        loaded = false;
        weaponId = -1;
        armorId = -1;
        hitSprite = null;
        hitNpc = null;
        ((BattleUnit)this).side = 1;
    }

    /**
     * Only sets kindMask 1 (player side); the level data bytes themselves are not read here.
     */
    public final void onData(byte[] data) {
        kindMask = 1;
    }
    
    public final void draw(Graphics g)
    {
        super.draw(g);
        drawEffect(g);
    }
    
    public final void update()
    {
        tickEffects();
        // Every 25 frames stat 0 (stamina regen) is added to stamina: at frameCount 50 this
        // runs, at 51 it does not.
        if (GameScreen.frameCount % 25 == 0) {
            GameCore.addStamina(getEffectiveStat((byte)0));
        }
    }
    
    public final boolean hitTest(int tx, int ty)
    {
        GameView game = GameView.getInstance();
        hitSprite = null;
        hitNpc = null;
        
        // Walks actors in visibleOrder, so the first overlapping actor in that order wins; type 2
        // fills hitNpc, types 4 and 5 fill hitSprite, all other types are passed over.
        for (int i = 0; i < GameView.visibleCount; i++) {
            switch (GameView.actors[game.visibleOrder[i]].type) {
                case 2:
                    if (overlapsAt(tx, ty, GameView.actors[game.visibleOrder[i]])) {
                        hitNpc = GameView.actors[game.visibleOrder[i]];
                        return true;
                    }
                    break;
                case 4:
                case 5:
                    if (overlapsAt(tx, ty, GameView.actors[game.visibleOrder[i]]))
                    {
                        hitSprite = GameView.actors[game.visibleOrder[i]];
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
    
    public static void loadMap(Hero actor, String name)
    {
        int l4;
        int i8;
        // The resource is /n/<name>.hy; it holds part frames, then animation frames, then hit
        // boxes, each block preceded by a short count.
        DataInputStream inputstream = new DataInputStream(actor.getClass().getResourceAsStream("/n/" +name+".hy"));
        try
        {
            ((CompositeSprite)actor).partFrames = new byte[inputstream.readShort()][][];
            // Each part frame is a byte count followed by that many 4-byte records.
            for(int j = 0; j < ((CompositeSprite)actor).partFrames.length; j++)
            {
                ((CompositeSprite)actor).partFrames[j] = new byte[inputstream.readByte()][4];
                for(l4 = 0; l4 < ((CompositeSprite)actor).partFrames[j].length; l4++)
                {
                    for(i8 = 0; i8 < 4; i8++)
                        ((CompositeSprite)actor).partFrames[j][l4][i8] = inputstream.readByte();
                }
            }
    
            ((CompositeSprite)actor).animFrames = new short[inputstream.readShort()][];
            int l;
            int j8;
            for(l = 0; l < ((CompositeSprite)actor).animFrames.length; l++)
            {
                // first half: repeat counts, second half: values to repeat
                short t[] = new short[inputstream.readShort()];
                // j1 sums the repeat counts in the first half to get the decoded length; for t =
                // {2,1,7,9} it becomes 3.
                int j1 = 0;
                for(j8 = 0; j8 < t.length; j8++)
                {
                    t[j8] = inputstream.readShort();
                    if(j8 < t.length >> 1)
                        j1 += t[j8];
                }
    
                ((CompositeSprite)actor).animFrames[l] = new short[j1];
                j1 = 0;
                // Expands each run: t = {2,1,7,9} yields the frame {7,7,9}. With an odd t length
                // the last value is never read, since t.length >> 1 of 5 is 2.
                for(j8 = 0; j8 < t.length >> 1; j8++)
                {
                    for(int k1 = 0; k1 < t[j8]; k1++)
                    {
                        ((CompositeSprite)actor).animFrames[l][j1] = t[(t.length >> 1) + j8];
                        j1++;
                    }
    
                }
            }
    
            ((CompositeSprite)actor).hitBoxes = new short[inputstream.readShort()][];
            // Each hit box row is a short length followed by that many shorts.
            for(l = 0; l < ((CompositeSprite)actor).hitBoxes.length; l++)
            {
                ((CompositeSprite)actor).hitBoxes[l] = new short[inputstream.readShort()];
                for(j8 = 0; j8 < ((CompositeSprite)actor).hitBoxes[l].length; j8++)
                    ((CompositeSprite)actor).hitBoxes[l][j8] = inputstream.readShort();
    
            }
    
            inputstream.close();
        }
        catch(Exception exception)
        {
            // A read error is printed and execution carries on, so parts, loadParts and loaded below
            // still run with whatever arrays were filled.
            exception.printStackTrace();
        }
        ((CompositeSprite)actor).parts = new SpriteSheet[spriteKeys.length];
        actor.weaponId = -1;
        actor.armorId = -1;
        // parts was just reallocated empty and the cached ids cleared, so loadParts loads every slot
        // afresh instead of keeping sheets from a previous map.
        actor.loadParts();
        actor.loaded = true;
    }
    
    public final void loadPage(int partIndex)
    {
        // Loads only when this hero's slot is still null, and hands the sheet to
        // GameCore.player.setPart.
        if(super.parts[partIndex] == null)
        {
            String imgName = spriteKeys[partIndex];
            SpriteSheet img = SpriteSheet.load(imgName);
            GameCore.player.setPart(partIndex, img);
        }
    }
    
    private void loadParts()
    {
        // Equipment slots are set first; the loop then loads every other available slot, skipping
        // the "w" and "e" keys that refreshEquip handles.
        refreshEquip();
        for(int i = 0; i < spriteKeys.length; i++)
            if(isAvailable(i) && !spriteKeys[i].equals("w") && !spriteKeys[i].equals("e"))
                setPart(i, SpriteSheet.load(spriteKeys[i]));

    }
    
    private static boolean isAvailable(int i)
    {
        if(excludes == null)
            return true;
        // Only entry 0 is checked for -1; otherwise any match hides the slot, e.g. excludes[i] =
        // {3,5} with entryStage 5 returns false.
        if(excludes[i][0] == -1)
        {
            return true;
        } else
        {
            for(int j = 0; j < excludes[i].length; j++)
                if(GameData.entryStage == excludes[i][j])
                    return false;

            return true;
        }
    }
    
    public final void refreshEquip()
    {
        // A zero in the first field of item slot 1 means nothing is equipped, so the cached weapon
        // and armor parts are left as they are.
        if(GameCore.items[1][0] == 0)
            return;
        for(int i = 0; i < spriteKeys.length; i++)
            if(isAvailable(i))
            {
                // Column 0 of the weapon row is the weapon id and column 1 the armor id; the sheet
                // key is the letter plus the id, so weapon id 3 loads "w3".
                if(spriteKeys[i].equals("w") && StageData.weaponData[GameCore.items[1][1]][0] != weaponId)
                {
                    weaponId = StageData.weaponData[GameCore.items[1][1]][0];
                    setPart(i, SpriteSheet.load((new StringBuffer()).append("w").append(weaponId).toString()));
                }
                if(spriteKeys[i].equals("e") && StageData.weaponData[GameCore.items[1][1]][1] != armorId)
                {
                    armorId = StageData.weaponData[GameCore.items[1][1]][1];
                    setPart(i, SpriteSheet.load((new StringBuffer()).append("e").append(armorId).toString()));
                }
            }

    }
    
    /**
     * Base values copy heroTable columns 1 to 8 and 14 to 17, with column 2 going to stepSize.
     * Stat 7 is 280 + 280·L²·5/1000 in integer math, so level 10 gives 420 and level 3 gives 292.
     * Stats 8 and 9 are 20·L + 250, giving 450 at level 10. Stat 10 scales column 12 by level, and
     * stat 11 starts at 0.
     */
    public final void refresh()
    {
        ((BattleUnit)this).stats[0] = GameData.heroTable[type][1];
        stepSize = GameData.heroTable[type][2];
        ((BattleUnit)this).stats[1] = GameData.heroTable[type][3];
        ((BattleUnit)this).stats[2] = GameData.heroTable[type][4];
        ((BattleUnit)this).stats[3] = GameData.heroTable[type][5];
        ((BattleUnit)this).stats[4] = GameData.heroTable[type][6];
        ((BattleUnit)this).stats[5] = GameData.heroTable[type][7];
        ((BattleUnit)this).stats[6] = GameData.heroTable[type][8];
        ((BattleUnit)this).stats[7] = 280 + 280 * GameCore.level * GameCore.level * 5 / 1000;
        ((BattleUnit)this).stats[8] = 20 * GameCore.level + 250;
        ((BattleUnit)this).stats[9] = 20 * GameCore.level + 250;
        ((BattleUnit)this).stats[10] = ArrayReader.scaleByLevel(GameData.heroTable[type][12], GameCore.level);
        ((BattleUnit)this).stats[11] = 0;
        ((BattleUnit)this).stats[12] = GameData.heroTable[type][14];
        ((BattleUnit)this).stats[13] = GameData.heroTable[type][15];
        ((BattleUnit)this).stats[14] = GameData.heroTable[type][16];
        ((BattleUnit)this).stats[15] = GameData.heroTable[type][17];
        
        // Each slot s with nonzero s[0] reads row stageTables[s[0]][s[1]]. Column 5 holds a pair
        // count, and pair m keeps a stat index at column 6+2m and a base value at 7+2m; calcDamage
        // scales that pair with s[3].
        for (int i = 0; i < GameCore.items.length; i++) {
            short[] s = GameCore.items[i];
            if (s[0] != 0) {
                for (int m = 0; m < StageData.stageTables[s[0]][s[1]][5]; m++) {
                    stats[StageData.stageTables[s[0]][s[1]][(m << 1) + 5 + 1]] += StageData.calcDamage(StageData.stageTables[s[0]][s[1]][(m << 1) + 5 + 1], StageData.stageTables[s[0]][s[1]][(m << 1) + 5 + 2], s[3]);
                }
                // s[4] counts extra entries starting at s[5]; each positive id selects row
                // stageTables[8][id], whose column 6 names the stat and column 7 gives the amount
                // added.
                for (int m = 0; m < s[4]; m++) {
                    if ((s[m + 5] > 0)) {
                        stats[StageData.stageTables[8][s[m + 5]][6]] += StageData.stageTables[8][s[m + 5]][7];
                    }
                }
            }
        }
        for (int i = 0; i < GameData.hsInfo.length; i++) {
            // Only entries with column 0 equal to -1 and a positive skillRanks level count; they
            // add column 3 plus column 4 for each level above 1 to the stat in column 2, so level
            // 3 with 10 and 5 adds 20.
            if (GameCore.skillRanks[i] > 0 && GameData.hsInfo[i][0] == -1) {
                stats[GameData.hsInfo[i][2]] += GameData.hsInfo[i][3] + GameData.hsInfo[i][4] * (GameCore.skillRanks[i] - 1);
            }
        }
        
        // Runs after every bonus has been added, so adjustHp sees the final stats.
        adjustHp(0);
    }
    
    public final void die()
    {
        if(!ShopMenu.isItemLocked())
        {
            GameCore.player.adjustHp(1);
            DialogText.getInstance().setText(1, "挑战失败!".toCharArray());
            GameView.getInstance().setState(4);
            return;
        } else
        {
            ShopMenu.getInstance().start(ShopMenu.stateFlags, 2);
            GameView.getInstance().setState(3);
            GameView.messageBoxShown = true;
            return;
        }
    }
    
    public final void commit()
    {
        GameCore.getInstance().startMainTask();
    }
    
    public final int getMoveCost(int index)
    {
        // Negative indices pass through unchanged; otherwise heroExtra rows hold pairs, so index 2
        // feeds columns 4 and 5 to adjustForFacing.
        if(index < 0)
            return index;
        else
            return adjustForFacing(GameData.heroExtra[type][index << 1], GameData.heroExtra[type][(index << 1) + 1]);
    }
}
