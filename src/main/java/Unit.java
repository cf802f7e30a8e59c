import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage-placed unit whose stats are loaded from {@link GameData#enemyTable} and
 * scaled by its initiative value, driven by an {@link Animator}.
 */
public final class Unit extends BattleUnit
{
	public int originX;					// Spawn X
	public int originY;					// Spawn Y
	public byte animType;				// Passed to the animator
	public int facing;					// Read from spawn byte 14
	public short moveSpeed;				// From GameData.enemyTable column 1
	public Animator animator;

	public Unit(Image tileImage, byte[][] pathData, byte[][][] moveData, byte[][] spriteData, short[][] offsetData) {
		super(tileImage, pathData, moveData, spriteData, offsetData);
	}

	/** Creates the animator if needed and starts it. */
	@Override
	public void onEvent() {
		if (animator == null) {
			animator = new Animator(this, animType);
		}
		animator.resume();
	}

	/**
	 * Loads this unit's base stats from the spawn record and scales them by its initiative.
	 *
	 * @param spawnData raw spawn record bytes
	 */
	@Override
	public void onData(byte[] spawnData) {
		this.kindMask = 2;
		this.originX = this.x;
		this.originY = this.y;
		this.animType = spawnData[12];
		this.forceVisible = spawnData[13] != 0;
		this.facing = spawnData[14];

		// -1 means: use the current level, clamped to the table's bounds
		this.initiative = GameData.enemyTable[this.kind][0];
		if (this.initiative == -1) {
			this.initiative = GameCore.level;
			if (this.initiative > GameData.stageHeight) {
				this.initiative = GameData.stageHeight;
			} else if (this.initiative < GameData.stageWidth) {
				this.initiative = GameData.stageWidth;
			}
		}

		this.moveSpeed = GameData.enemyTable[this.kind][1];

		// Scale combat stats by initiative
		this.stats[1] = GameData.enemyTable[this.kind][2];
		this.stats[2] = GameData.enemyTable[this.kind][3];
		this.stats[3] = GameData.enemyTable[this.kind][4];
		this.stats[4] = GameData.enemyTable[this.kind][5];
		this.stats[5] = GameData.enemyTable[this.kind][6];
		this.stats[6] = GameData.enemyTable[this.kind][7];
		this.stats[7] = (this.initiative != 0 ? GameData.enemyTable[this.kind][8] : (short)0)
				+ (GameData.enemyTable[this.kind][8] << 1) * this.initiative * this.initiative / 100;
		this.stats[8] = 130 + GameData.enemyTable[this.kind][9] * this.initiative;
		this.stats[9] = 130 + GameData.enemyTable[this.kind][10] * this.initiative;
		this.stats[10] = ArrayReader.scaleByLevel(GameData.enemyTable[this.kind][11], this.initiative);
		this.stats[11] = 200 + GameData.enemyTable[this.kind][12] * this.initiative;
		this.stats[12] = GameData.enemyTable[this.kind][13];
		this.stats[13] = GameData.enemyTable[this.kind][14];
		this.stats[14] = GameData.enemyTable[this.kind][15];
		this.stats[15] = GameData.enemyTable[this.kind][16];
		this.kindMask = (byte)GameData.enemyTable[this.kind][17];

		this.hp = this.getEffectiveStat((byte)7);

		switch (this.type) {
		case 8:
			GameView.getInstance().setProgress(this.hp, this.kindMask, this.getEffectiveStat((byte)7));
			this.side = 0;
			break;
		default:
			this.side = 1;
			break;
		}

		if (this.animator == null) {
			this.animator = new Animator(this, this.animType);
		}
		this.animator.resume();
	}

	/**
	 * Executes one turn for this unit when its side is 1: updates the animator
	 * if effect slot [1][0] is clear, then ticks effects.
	 */
	@Override
	public void update() {
		if (super.side != 1) return;

		if (effects[1][0] == 0) {
			this.animator.update();
		}
		this.tickEffects();
	}

	@Override
	public void draw(Graphics g) {
		super.draw(g);

		if (hp <= 0) return;

		int statusColor = 15874591;
		int hpColor = 10299161;

		switch (type) {

		case 7:	// HP bar drawn at the unit's position
			if (this.kindMask == 1) {
				statusColor = 65280; // Green
				hpColor = 65280;
			}
			HudRenderer.drawProgressBar(g, this.hp, this.getEffectiveStat((byte)7),
					this.x, this.y, statusColor, hpColor);
			return;

		case 8:	// Updates the progress display in the game view
			if (super.side == 1 && GameView.state == 1)
				GameView.getInstance().setProgress(this.hp, this.kindMask, this.getEffectiveStat((byte)7));
			break;
		}
	}

	@Override
	public void refresh() {
		this.animator.seekLabel((byte)0);
	}

	/** Refreshes the animator when it reports ready. */
	@Override
	public void die() {
		if (this.animator.isActive()) {
			this.refresh();
		}
	}

	/**
	 * Looks up the encoded move cost for the given direction.
	 * Returns {@code dir} (negative) unchanged so callers can use it as a sentinel.
	 */
	public int getMoveCost(int dir) {
		if (dir < 0) {
			return dir;
		}

		return this.adjustForFacing(GameData.enemyData[this.kind][dir << 1], GameData.enemyData[this.kind][(dir << 1) + 1]);
	}

}
