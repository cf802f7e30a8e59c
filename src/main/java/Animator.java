/*
 * Interprets a per-unit AI script stored as byte rows, either loaded from a resource or passed in,
 * and drives a BattleUnit with it. update() is called once per frame. While running, it executes
 * rows in sequence, and each opcode either advances pc, jumps through a label search, starts a
 * wait, or stops. A pending wait then gets one frame of work in the second half of update() until
 * its countdown in registers[0] runs out. The registers array carries state between frames, so any
 * opcode that calls startWait must fill the slots its wait branch reads; release must come last
 * because it nulls the arrays.
 */
import java.io.DataInputStream;

/**
 * Runs a byte-coded AI script for one unit. Each script line starts with its
 * opcode; the interpreter either runs lines until one of them waits, or
 * drives the pending wait one frame at a time.
 */
public final class Animator
{
	/**
	 * Target point set by opcode 41 and read by move anchor 5, placement mode 4 and condition 11.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Each row is one script line: byte 0 is the opcode and the rest are its operands, with 16-bit
	 * operands read as byte pairs through ArrayReader.readIndex.
	 */
	private byte[][] script;
	/**
	 * Index of the row being executed; advance moves it on by one, and the seek methods set it
	 * directly.
	 */
	private int pc = 0;
	/**
	 * running means update keeps executing rows this frame; waiting means a row has started a
	 * multi-frame action; both false means the script has ended.
	 */
	private boolean running = false;
	private boolean waiting = false;
	/**
	 * Scratch state for the current wait. In move waits, slot 0 holds the remaining frames, 1 the
	 * anchor, 2 the speed, 6 an item index and 7 the turn flag; startAction uses its own layout.
	 * Other opcodes reuse slots 1 to 9 as temporaries, so nothing here survives into a new row.
	 */
	private int[] registers = new int[10];
	/**
	 * Script variables changed by opcode 40 and tested by condition 9; the last two slots hold a
	 * saved position written by opcode 40 modes 4 and 5 and read by placement mode 6.
	 */
	public short[] shortRegisters = new short[20];
	/**
	 * Runs the nested movement script for opcode 31 and is built on the same unit.
	 */
	private ScriptInterpreter movement;
	private BattleUnit entity;
	/**
	 * Static, so it is shared by every instance; update resets it from the clock and adds 40 per
	 * executed row.
	 */
	private static long lastTime = 0L;

	/**
	 * Both constructors leave the interpreter neither running nor waiting, so update does nothing
	 * until resume is called.
	 */
	public Animator(BattleUnit e, int i)
	{
		loadScript(i);
		entity = e;
		movement = new ScriptInterpreter(entity);
	}

	/**
	 * The array is stored as given, so later changes to its rows are seen by this interpreter.
	 */
	public Animator(BattleUnit e, byte[][] script)
	{
		this.script = script;
		entity = e;
		movement = new ScriptInterpreter(entity);
	}

	/**
	 * Reads the resource /ai/<index>.hy: an int row count, then for each row a length byte
	 * followed by that many bytes. Index 3, for example, reads /ai/3.hy.
	 */
	private void loadScript(int index)
	{
		DataInputStream dis = new DataInputStream(getClass()
				.getResourceAsStream(
				new StringBuffer().append("/ai/")
				.append(index).append(".hy").toString()));
		try
		{
			script = new byte[dis.readInt()][];
			for (int i = 0; i < script.length; i++)
			{
				// The length is a signed byte, so a row holds at most 127 bytes; a negative length
				// throws and ends up in the catch below.
				script[i] = new byte[dis.readByte()];
				for (byte j = 0; j < script[i].length; j++)
				{
					script[i][j] = dis.readByte();
				}
			}
			dis.close();
		}
		catch (Exception e)
		{
			// Any read failure, including a missing resource, only prints the trace. script keeps
			// the rows filled so far, or stays null if the count itself failed, and close is
			// skipped.
			e.printStackTrace();
		}
	}

	/**
	 * A pos other than -1 is a row index to jump to; otherwise the first label row (opcode 23)
	 * whose byte 1 equals label is used. Either way advance then steps one past the target, so
	 * execution resumes on the row after it. If no label matches, pc and the flags are left
	 * unchanged.
	 */
	private void seek(byte label, int pos)
	{
		if (pos != -1)
		{
			pc = pos;
			advance();
			return;
		}
		for (int i = 0; i < script.length; i++)
		{
			if ((script[i][0] != 23)
					|| (script[i][1] != label))
				continue;
			pc = i;
			advance();
			return;
		}
	}

	/**
	 * Public label search: a label 3 at row 7 leaves pc at 8 with running set.
	 */
	public final void seekLabel(byte label)
	{
		for (int i = 0; i < script.length; i++)
		{
			if ((script[i][0] != 23)
					|| (script[i][1] != label))
				continue;
			pc = i;
			advance();
			return;
		}
	}

	public final void seekEnd(int pos)
	{
		for (int i = 0; i < script.length; i++)
		{
			if ((script[i][0] != 24)
					|| (script[i][1] != 12))
				continue;
			// The new pc comes from bytes 8 and 9 of the current row when that row is ten bytes
			// long; otherwise it is -1, which advance turns into row 0.
			pc = (script[pc].length != 10 ? -1
					: ArrayReader
					.readIndex(script[pc][8],
					script[pc][9]));
			advance();
			return;
		}
	}

	/**
	 * Gives the same answer update returns: true while rows run or a wait is pending.
	 */
	public final boolean isActive()
	{
		if ((!running) && (!waiting))
			return false;
		return true;
	}

	public final byte[][] getScript()
	{
		return script;
	}

	public final boolean update()
	{
		// Rows run back to back within one frame as long as running stays true. An opcode that
		// starts a wait or stops clears running, ending this loop, and the wait phase below then
		// runs the first frame of that wait in the same call.
		loop:
		for (lastTime = System.currentTimeMillis(); running;)
		{
			lastTime += 40L;
			System.currentTimeMillis();
			switch (script[pc][0])
			{
				// Move: bytes 1 to 3 are the anchor, turn flag and speed, and bytes 4 and 5 give
				// the frame count. Anchors 1, 2, 4 and 5 aim the unit at the nearest item, its
				// origin, the player or the target point; anchor 0 picks a random direction from 0
				// to 3.
				case 20:
				{
					int steps = ArrayReader.readIndex(script[pc][4],
							script[pc][5]);
					byte anchor = script[pc][1];
					byte turn = script[pc][2];
					byte speed = script[pc][3];
					registers[0] = steps;
					registers[1] = anchor;
					registers[2] = speed;
					registers[7] = turn;
					switch (registers[1])
					{
						case 0:
							entity.setDirection((byte) ArrayReader
									.randomRange(0, 3));
							break;
						case 1:
							registers[6] = GameView.findNearestTarget(entity);
							if (registers[6] != -1)
							{
								entity.aimAt(GameView.items[registers[6]].x
										- entity.x, GameView.items[registers[6]].y
										- entity.y);
							}
							else
							{
								// With no item found, the row is skipped and no wait starts.
								advance();
								continue;
							}
							break;
						case 2:
							entity.aimAt(((Unit) entity).originX
									- entity.x, ((Unit) entity).originY
									- entity.y);
							break;
						case 4:
							entity.aimAt(GameCore.player.x
									- entity.x, GameCore.player.y
									- entity.y);
							break;
						case 5:
							entity.aimAt(
									targetX - entity.x,
									targetY - entity.y);
							break;
						default:
							break;
					}

					// Turn flag 0 also calls stepDirection(1) and updateDirection, here and in the
					// wait phase; a nonzero flag skips both.
					if (registers[7] == 0)
					{
						entity.stepDirection(1);
						entity.updateDirection();
					}
					startWait();
					break;
				}
				case 21:
				{
					int action = script[pc][1];
					entity.stepDirection(action);
					advance();
					break;
				}
				// Place: bytes 4 and 5 give an angle in degrees, where -1 means random 0 to 359,
				// and bytes 2 and 3 give a distance. The offset is the cos or sin result times the
				// distance shifted right by 10, so a cos value of 512 at distance 40 gives an x
				// offset of 20. Byte 1 then picks the anchor the offset is added to.
				case 22:
					registers[6] = ArrayReader.readIndex(script[pc][4],
							script[pc][5]);
					if (registers[6] == -1)
					{
						registers[6] = ArrayReader.randomRange(0, 359);
					}
					registers[7] = ArrayReader.readIndex(script[pc][2],
							script[pc][3]);
					registers[8] = ArrayReader.cos(registers[6])
							* registers[7] >> 10;
					registers[9] = ArrayReader.sin(registers[6])
							* registers[7] >> 10;
					switch (script[pc][1])
					{
						case 1:
							// Mode 1 anchors at the camera position plus (120, 160), the same
							// point that condition 7 measures from.
							entity.setPosition(GameView.cameraX + 120
									+ registers[8], GameView.cameraY + 160
									+ registers[9]);
							break;
						case 0:
							entity.setPosition(GameCore.player.x
									+ registers[8], GameCore.player.y
									+ registers[9]);
							break;
						case 4:
							entity.setPosition(targetX + registers[8],
									targetY + registers[9]);
							break;
						case 2:
							entity.setPosition(((Unit) entity).originX
									+ registers[8], ((Unit) entity).originY
									+ registers[9]);
							break;
						case 3:
							entity.setPosition(entity.x + registers[8],
									entity.y + registers[9]);
							break;
						case 5:
							registers[1] = GameView.findNearestTarget(entity);
							if (registers[1] == -1)
								break;
							entity.setPosition(
									GameView.items[registers[1]].x
											+ registers[8],
									GameView.items[registers[1]].y
											+ registers[9]);
							break;
						case 6:
							entity.setPosition(
									shortRegisters[(shortRegisters.length - 2)],
									shortRegisters[(shortRegisters.length - 1)]);
					}

					advance();
					break;
				// Label row: does nothing but pass control on to the next row.
				case 23:
					advance();
					break;
				// Conditional jump: byte 1 picks the test, byte 2 the expected result, bytes 3 to
				// 6 two short parameters and byte 7 a label. A ten-byte row adds bytes 8 and 9 as
				// a direct row index, which seek prefers over the label. rangeCheck returns -1
				// when near and 1 otherwise, so an expected value of -1 means within range.
				case 24:
				{
					byte condition = script[pc][1];
					byte expected = script[pc][2];
					int param = ArrayReader.readIndex(script[pc][3],
							script[pc][4]);
					int param2 = ArrayReader.readIndex(script[pc][5],
							script[pc][6]);
					byte label = script[pc][7];
					int jump = (script[pc].length != 10 ? -1
							: ArrayReader
							.readIndex(script[pc][8], script[pc][9]));
					boolean matched = false;
					switch (condition)
					{
						// Condition -1 jumps unconditionally; continue skips the matched check
						// below so the jump happens only once.
						case -1:
							seek(label, jump);
							continue;
						case 0:
							registers[1] = GameView.findNearestTarget(entity);
							if (registers[1] >= 0
									&& rangeCheckTo(
									GameView.items[registers[1]],
									param) == expected)
							{
								matched = true;
							}
							break;
						case 1:
							if (rangeCheckSelf(param) == expected)
							{
								matched = true;
							}
							break;
						case 2:
						{
							// HP percent is hp * 100 divided by effective stat 7, and stays 0 when
							// that stat is not positive; hp 30 of 120 gives 25.
							int percent = 0;
							int maxHp;
							if ((maxHp = entity.getEffectiveStat((byte) 7)) > 0)
							{
								percent = entity.hp * 100 / maxHp;
							}
							if (ArrayReader.compare(percent,
									param) == expected)
							{
								// For a test against 0 expecting 0 or -1, while the overlay is
								// active and the unit is on screen, a current target with kindMask
								// 1 adds one to flag 222 for type 6 or flag 221 for type 7 and is
								// then cleared. Flag 223 then gets the sign of 222 minus 221, so 5
								// and 3 give 1.
								if ((param == 0)
										&& ((expected == 0) || (expected == -1))
										&& GameView.overlayActive && entity.isOnScreen())
								{
									if (((entity == null) || (entity.targetIndex != -1))
											&& (entity != null)
											&& (entity.targetIndex >= 0)
											&& (GameView.items[entity.targetIndex] != null)
											&& (GameView.items[entity.targetIndex].kindMask == 1))
									{
										if (GameView.items[entity.targetIndex].type == 6)
										{
											GameData.flags[222]++;
										}
										else if (GameView.items[entity.targetIndex].type == 7)
										{
											GameData.flags[221]++;
										}
										entity.targetIndex = -1;
									}
									int diff = GameData.flags[222]
											- GameData.flags[221];
									GameData.flags[223] =
											diff > 0 ? (byte) 1 : diff < 0 ? (byte) -1
											: (byte) 0;
								}
								matched = true;
							}
							break;
						}
						case 4:
							if (ArrayReader.compare(
									GameData.flags[param],
									param2) == expected)
							{
								matched = true;
							}
							break;
						case 5:
						{
							// Adding 360 before the modulo keeps the difference between the player
							// bearing and the unit angle non-negative; a bearing of 10 with an
							// angle of 350 gives 20.
							int angle = (ArrayReader
									.angleTo(
									GameCore.player.x
											- entity.x,
									GameCore.player.y
											- entity.y) + 360
									- ((Actor) entity).angle) % 360;

							if (ArrayReader.compare(
									Math.abs(angle),
									param) == expected)
							{
								matched = true;
							}
							break;
						}
						case 6:
							if (entity.hitsWall(entity.x,
									entity.y))
							{
								matched = true;
							}
							break;
						case 7:
						{
							// Gives -1 when the unit lies within param + 120 of the point (cameraX
							// + 120, cameraY + 160) on both axes, and 1 otherwise; param 0 gives a
							// box of 120 each way.
							int onScreen = (Math
									.abs(entity.x
									- GameView.cameraX - 120) < param + 120)
									&& (Math.abs(entity.y
									- GameView.cameraY - 160) < param + 120) ? -1
									: 1;

							if (onScreen == expected)
							{
								matched = true;
							}
							break;
						}
						case 8:
							if (entity.direction == param)
							{
								matched = true;
							}
							break;
						case 9:
							if (ArrayReader.compare(
									shortRegisters[param],
									param2) == expected)
							{
								matched = true;
							}
							break;
						case 10:
							if (rangeCheckTo(GameCore.player,
									param) == expected)
							{
								matched = true;
							}
							break;
						case 11:
							if (rangeCheck(targetX, targetY,
									param) == expected)
							{
								matched = true;
							}
							break;
						case 12:
							// Each match uses up one count, so a jump back to an earlier label
							// repeats that section counter times.
							if (entity.counter > 0)
							{
								matched = true;
								entity.counter--;
							}
							break;
						case 13:
							if (entity.effects[27][0] > 0)
							{
								matched = true;
							}
							break;
						default:
							break;
					}

					if (matched)
					{
						seek(label, jump);
					}
					else
					{
						advance();
					}

					break;
				}
				case 27:
					entity.setDirection(script[pc][1]);
					advance();
					break;
				// Wait for the frame count in bytes 1 and 2. The wait phase decrements first and
				// advances at zero or below, so 3 takes three frames while 0 and 1 both take one.
				case 28:
					registers[0] = ArrayReader.readIndex(script[pc][1],
							script[pc][2]);
					startWait();
					break;
				case 31:
					// Starts the movement script at the label in bytes 1 and 2 with fresh timers.
					// Each wait frame calls run, and once it reports finished, update advances and
					// calls itself again so the following rows run in the same frame.
					movement.jumpToLabel(ArrayReader.readIndex(
							script[pc][1], script[pc][2]));
					movement.clearTimers();
					startWait();
					break;
				case 32:
					stop();
					break;
				case 33:
				{
					byte index = script[pc][1];
					entity.pause();
					GameView
							.getInstance()
							.setState(6);
					ScriptRunner
							.getInstance()
							.seekLabel(index);
					// advance leaves running set, so a later update continues after this row
					// without calling resume.
					advance();
					// this opcode always ends the current run
					break loop;
				}
				case 34:
					entity.setVisible(script[pc][1] == 1);
					advance();
					break;
				case 35:
					// The amount is (initiative * 7 + 20) * moveSpeed, doubled when ShopMenu slot
					// 1 is negative; initiative 2 and speed 3 give 102, or 204 when doubled.
					GameCore.gainExp((((Unit) entity).initiative
							* 7 + 20)
							* ((Unit) entity).moveSpeed
							* (ShopMenu.itemStates[1] < 0 ? 2 : 1));
					StageData.spawnSprites(
							((Unit) entity).facing, entity);
					advance();
					break;
				case 36:
					// Flag update: bytes 1 and 2 give the flag index, and byte 3 selects subtract
					// (-1), set (0) or add (1) of byte 4; any other byte 3 leaves the flag
					// unchanged.
					switch (script[pc][3])
					{
						case -1:
							GameData.flags[ArrayReader.readIndex(
									script[pc][1],
									script[pc][2])] -= script[pc][4];
							break;
						case 0:
							GameData.flags[ArrayReader.readIndex(
									script[pc][1],
									script[pc][2])] = script[pc][4];
							break;
						case 1:
							GameData.flags[ArrayReader.readIndex(
									script[pc][1],
									script[pc][2])] += script[pc][4];
							break;
						default:
							break;
					}

					advance();
					break;
				case 37:
					// Changes hp by byte 1 percent of stat 7, truncated toward zero; a stat of 120
					// and a byte of -25 give -30.
					entity.adjustHp(entity.getEffectiveStat((byte) 7) * script[pc][1] / 100);
					advance();
					break;
				case 39:
					entity.hitsWall(entity.x, entity.y);
					advance();
					break;
				case 40:
				{
					// Byte 1 selects the short register, byte 2 the operation and bytes 3 and 4
					// the value. Add and subtract wrap within short range because compound
					// assignment narrows the result. Modes 2 to 4 store 30000 when no item is
					// found, so a script can test for that.
					byte slot = script[pc][1];
					byte op = script[pc][2];
					int value = ArrayReader.readIndex(script[pc][3],
							script[pc][4]);
					switch (op)
					{
						case -1:
							shortRegisters[slot] -= value;
							break;
						case 0:
							shortRegisters[slot] = ((short) value);
							break;
						case 1:
							shortRegisters[slot] += value;
							break;
						case 2:
							registers[1] = GameView.findNearestTarget(entity);
							if (registers[1] >= 0)
							{
								registers[4] = Math.abs(entity.x
										- GameView.items[registers[1]].x);
								registers[5] = Math.abs(entity.y
										- GameView.items[registers[1]].y);
								registers[2] = ArrayReader
										.angleTo(registers[4], registers[5]);
								registers[3] = ArrayReader
										.sin(registers[2]);
								if (registers[3] > 0)
								{
									shortRegisters[slot] = ((short) ((registers[5] << 10) / registers[3]));
								}
								else
								{
									shortRegisters[slot] = ((short) registers[4]);
								}

							}
							else
							{
								shortRegisters[slot] = 30000;
							}
							break;
						case 3:
							registers[1] = GameView.findNearestTarget(entity);
							if (registers[1] >= 0)
							{
								registers[4] = (entity.x - GameView.items[registers[1]].x);

								shortRegisters[slot] = ((short) registers[4]);
							}
							else
							{
								shortRegisters[slot] = 30000;
							}
							break;
						case 4:
							// Mode 4 stores the vertical offset to the item and also saves the
							// unit's position in the last two slots for placement mode 6.
							registers[1] = GameView.findNearestTarget(entity);
							if (registers[1] >= 0)
							{
								registers[4] = (entity.y - GameView.items[registers[1]].y);

								shortRegisters[slot] = ((short) registers[4]);
								shortRegisters[(shortRegisters.length - 2)] = ((short) entity.x);
								shortRegisters[(shortRegisters.length - 1)] = ((short) entity.y);
							}
							else
							{
								shortRegisters[slot] = 30000;
								shortRegisters[(shortRegisters.length - 2)] = ((short) entity.x);
								shortRegisters[(shortRegisters.length - 1)] = ((short) entity.y);
							}
							break;
						case 5:
							shortRegisters[(shortRegisters.length - 2)] = ((short) entity.x);
							shortRegisters[(shortRegisters.length - 1)] = ((short) entity.y);
							break;
						default:
							break;
					}

					advance();
					break;
				}
				case 41:
					targetX = ArrayReader.readIndex(script[pc][1],
							script[pc][2]);
					targetY = ArrayReader.readIndex(script[pc][3],
							script[pc][4]);
					advance();
					break;
				case 43:
					stop();
					break;
				// Removes the unit from the view and releases it before stopping, so no further
				// rows run for it.
				case 44:
					GameView
							.getInstance()
							.removeActor((Actor) entity);
					entity.release();
					stop();
					break;
				case 45:
				{
					// The key comes from byte 2 and the value from byte 3.
					byte key = script[pc][2];
					byte value = script[pc][3];
					KeyMath.setKeyValue(key, value);
					advance();
					break;
				}
				case 46:
					// Starts a multi-frame action on the player: byte 1 is the action and byte 2
					// the facing, followed by x, y, speed and delay as shorts, so the row needs 11
					// bytes.
					startAction(GameCore.player,
							script[pc][1],
							script[pc][2],
							ArrayReader.readIndex(script[pc][3],
							script[pc][4]),
							ArrayReader.readIndex(script[pc][5],
							script[pc][6]),
							ArrayReader.readIndex(script[pc][7],
							script[pc][8]), ArrayReader
							.readIndex(script[pc][9], script[pc][10]));

					break;
				case 47:
					advance();
					break;
				case 48:
					KeyMath.keyTable[0] = -1L;
					KeyMath.keyTable[1] = -1L;
					KeyMath.keyTable[2] = -1L;
					advance();
					break;
				case 49:
				{
					// Key-input jump: byte 1 picks the test, byte 2 the key, byte 3 a value, bytes
					// 4 and 5 a range and byte 6 the label; a match always jumps by label.
					byte type = script[pc][1];
					byte key = script[pc][2];
					byte value = script[pc][3];
					byte min = script[pc][4];
					byte max = script[pc][5];
					byte label = script[pc][6];
					boolean matched = false;
					switch (type)
					{
						case -1:
							seek(label, -1);
							continue;
						case 0:
							if ((GameScreen.isKeyHeld(KeyMath.keyCodeTable[key << 1]))
									&& (KeyMath.getKeyValue(key) == value))
							{
								matched = true;
							}
							break;
						case 1:
						{
							long l;
							// The found value doubled must be non-negative and within min to max;
							// a raw 3 becomes 6, which passes for min 4 and max 8. On a match the
							// key is recorded with 0 and keyStack[3] changes sign.
							if ((l = KeyMath.findKeyValue(key, 1) << 1) > -1L
									&& (l >= min)
									&& (l <= max))
							{
								KeyMath.recordKey(key, 0);
								KeyMath.keyStack[3] = (-KeyMath.keyStack[3]);
								matched = true;
							}
							break;
						}
						case 2:
							if ((GameScreen.isKeyHeld(KeyMath.keyCodeTable[key << 1]))
									&& (KeyMath
									.getKeyValue(key) == value))
							{
								matched = true;
							}
							break;
						case 3:
							if ((KeyMath.keyStack[0] == key)
									&& (KeyMath.keyStack[1] >= 0L))
							{
								KeyMath.recordKey(key, 0);
								KeyMath.keyStack[3] = (-KeyMath.keyStack[3]);
								matched = true;
							}
							break;
						default:
							break;
					}

					if (matched)
					{
						seek(label, -1);
					}
					else
					{
						advance();
					}
					break;
				}
				case 50:
					// Same layout as opcode 46, but the action moves this unit instead of the
					// player.
					startAction(entity,
							script[pc][1],
							script[pc][2],
							ArrayReader.readIndex(script[pc][3],
							script[pc][4]),
							ArrayReader.readIndex(script[pc][5],
							script[pc][6]),
							ArrayReader.readIndex(script[pc][7],
							script[pc][8]), ArrayReader
							.readIndex(script[pc][9], script[pc][10]));
					break;
				default:
					break;
			}
		}

		// Wait phase: runs one frame of the pending action for the row at pc.
		if (waiting)
		{
			switch (script[pc][0])
			{
				case 20:
					// Anchors 1, 2, 4 and 5 end the move early once within range 10. Anchors 1 and
					// 4 also re-aim when the heading is off by 90 degrees or more, using the
					// shorter arc: a target of 350 against an angle of 10 gives 340, which folds
					// to 20, so the unit does not turn.
					switch (registers[1])
					{
						case 5:
							if (rangeCheck(targetX, targetY, 10) == -1)
							{
								registers[0] = 0;
							}
							break;
						case 4:
							if (rangeCheckTo(GameCore.player,
									10) == -1)
							{
								registers[0] = 0;
								if (registers[7] == 0)
								{
									entity.stepDirection(1);
									entity.aimAt(GameCore.player.x
											- entity.x, GameCore.player.y
											- entity.y);
									entity.updateDirection();
								}
							}
							else
							{
								registers[3] = ArrayReader.angleTo(
										GameCore.player.x
												- entity.x,
										GameCore.player.y
												- entity.y);

								registers[4] = Math.abs(registers[3] - entity.angle);
								if (registers[4] > 180)
								{
									registers[4] = 360 - registers[4];
								}

								if ((registers[4] >= 90)
										&& (registers[7] == 0))
								{
									entity.stepDirection(1);
									entity.setAngle(registers[3]);
									entity.updateDirection();
								}
							}
							break;
						case 2:
							if (rangeCheckSelf(10) == -1)
							{
								registers[0] = 0;
							}
							break;
						case 1:
							if (registers[6] != -1)
							{
								if (rangeCheckTo(
										GameView.items[registers[6]], 10) == -1)
								{
									registers[0] = 0;

									if (registers[7] == 0)
									{
										entity.stepDirection(1);
										entity.aimAt(GameView.items[registers[6]].x
												- entity.x, GameView.items[registers[6]].y
												- entity.y);
										entity.updateDirection();
									}
								}
								else
								{
									registers[3] = ArrayReader.angleTo(GameView.items[registers[6]].x
											- entity.x,
											GameView.items[registers[6]].y
													- entity.y);

									registers[4] = Math.abs(registers[3] - entity.angle);

									if (registers[4] > 180)
									{
										registers[4] = 360 - registers[4];
									}

									if ((registers[4] >= 90)
											&& (registers[7] == 0))
									{
										entity.stepDirection(1);
										entity.setAngle(registers[3]);
										entity.updateDirection();
									}

								}

							}
							break;
						case 0:
							break;
						default:
							break;
					}

					if (registers[0] > 0)
					{
						// A true result from moveBy is handled as blocked: the anchor is reset to
						// 0 so later frames stop steering, and the new angle is angle + 270 or
						// angle + 90, chosen at random, modulo 360.
						if (entity.moveBy(0,
								entity.direction, registers[2]))
						{
							registers[1] = 0;

							// blocked: turn a quarter circle either way
							registers[4] = ((entity.angle + 270 + ArrayReader.randomRange(
									0, 1) * 180) % 360);

							if (registers[7] == 0)
							{
								entity.stepDirection(1);
								entity.updateDirection();
								entity.setAngle(registers[4]);
							}

						}

						registers[0]--;
					}
					else
					{
						advance();
					}
					break;
				case 28:
					registers[0]--;
					if (registers[0] <= 0)
						advance();
					break;
				case 31:
					movement.run();
					if (movement.finished)
					{
						advance();
						update();
					}
					break;
				case 46:
					// Per-frame player step for opcode 46. Modes 1, 3 and 4 recompute the step as
					// the remaining distance divided by the frames left, so rounding is absorbed
					// along the way; mode 2 uses x and y as a fixed step.
					switch (registers[1])
					{
						case 4:
							if ((registers[0] > 0) && (registers[5] > 0))
							{
								registers[6] = ((entity.x + registers[2]
										- GameCore.player.x) / registers[0]);
								registers[7] = ((entity.y + registers[3]
										- GameCore.player.y) / registers[0]);
							}
							break;
						case 3:
							if (registers[0] > 0)
							{
								registers[6] = ((registers[2] - GameCore.player.x) / registers[0]);
								registers[7] = ((registers[3] - GameCore.player.y) / registers[0]);
							}
							break;
						case 1:
							if ((registers[0] > 0) && (registers[5] > 0))
							{
								registers[6] = ((GameView.actors[registers[8]].x
										- GameCore.player.x) / registers[0]);
								registers[7] = ((GameView.actors[registers[8]].y
										- GameCore.player.y) / registers[0]);
							}
							break;
						case 2:
							registers[6] = registers[2];
							registers[7] = registers[3];
							break;
						default:
							break;
					}

					if ((registers[0] > 0)
							&& ((registers[1] == 1)
							|| (registers[1] == 4) || (registers[1] == 3))
							&& (registers[5] < 0))
					{
						if (registers[1] == 3)
						{
							int tx = registers[2] - entity.x;
							int ty = registers[3] - entity.y;
							entity
									.knockBack(0, tx, ty,
									-registers[5]);
						}
						else
						{
							int tx = GameView.actors[registers[8]].x
									- entity.x;
							int ty = GameView.actors[registers[8]].y
									- entity.y;
							entity.knockBack(0, tx, ty,
									-registers[5]);
						}
						registers[0]--;
					}
					else if (registers[0] > 0)
					{
						// A positive speed moves the player by the computed step; otherwise the
						// player moves along its own direction by the negated speed.
						if (registers[5] > 0)
						{
							GameCore.player.move(
									registers[6],
									registers[7]);
						}
						else
						{
							GameCore.player.moveBy(1,
									GameCore.player.direction,
									-registers[5]);
						}

						registers[0]--;
					}
					else
					{
						advance();
					}
					break;
				case 50:
					// Same stepping as opcode 46, applied to this unit; modes 1, 3 and 4 end early
					// once the unit is within range 10 of its target.
					switch (registers[1])
					{
						case 1:
							if (rangeCheckTo((BattleUnit) GameView.actors[registers[8]], 10) == -1)
							{
								registers[0] = 0;
							}
							if ((registers[0] > 0) && (registers[5] > 0))
							{
								registers[6] = ((GameView.actors[registers[8]].x
										- entity.x) / registers[0]);
								registers[7] = ((GameView.actors[registers[8]].y
										- entity.y) / registers[0]);
							}
							break;
						case 2:
							registers[6] = registers[2];
							registers[7] = registers[3];
							break;
						case 3:
							if (rangeCheck(
									registers[2], registers[3],
									10) == -1)
							{
								registers[0] = 0;
							}
							if (registers[0] > 0)
							{
								registers[6] = ((registers[2] - entity.x) / registers[0]);
								registers[7] = ((registers[3] - entity.y) / registers[0]);
							}
							break;
						case 4:
							if (rangeCheck(
									GameView.actors[registers[8]].x + registers[2],
									GameView.actors[registers[8]].y + registers[3],
									10) == -1)
							{
								registers[0] = 0;
							}
							if ((registers[0] > 0) && (registers[5] > 0))
							{
								registers[6] = ((entity.x + registers[2]
										- entity.x) / registers[0]);
								registers[7] = ((entity.y + registers[3]
										- entity.y) / registers[0]);
							}
							break;
						default:
							break;
					}

					if ((registers[0] > 0)
							&& ((registers[1] == 1)
							|| (registers[1] == 4) || (registers[1] == 3))
							&& (registers[5] < 0))
					{
						if (registers[1] == 3)
						{
							entity.knockBack(0, registers[2] - entity.x,
									registers[3] - entity.y, -registers[5]);
						}
						else if ((registers[1] == 1) || (registers[1] == 4))
						{
							entity.knockBack(0, GameView.actors[registers[8]].x
									- entity.x, GameView.actors[registers[8]].y
									- entity.y, -registers[5]);
						}
						registers[0]--;
					}
					else if (registers[0] > 0)
					{
						if (registers[5] > 0)
						{
							entity.move(
									registers[6],
									registers[7]);
						}
						else
						{
							entity.moveBy(1,
									entity.direction,
									-registers[5]);
						}

						registers[0]--;
					}
					else
					{
						advance();
					}
					break;
				default:
					break;
			}

		}

		return (running) || (waiting);
	}

	/**
	 * Shared setup for opcodes 46 and 50: stores delay, action, x, y, facing and speed in
	 * registers 0 to 5 for the wait phase, places or aims the actor, applies the facing (-1 keeps
	 * the current direction) and starts the wait. A delay of 0 places the actor at once, and the
	 * wait then advances on its first frame.
	 */
	private void startAction(Actor actor, byte action, int facing, int x, int y, int speed, int delay)
	{
		registers[0] = delay;
		registers[1] = action;
		registers[2] = x;
		registers[3] = y;
		registers[4] = facing;
		registers[5] = speed;
		switch (action)
		{
			case 1:
			{
				// find the first actor of type x; type 6 matches any variant
				int found = 0;
				// Without a match, found stays 0, so actor 0 becomes the target.
				for (int i = 0; i < GameView.actorCount; i++)
				{
					if (GameView.actors[i].type == x
							&& (x == 6 || GameView.actors[i].kind == y))
					{
						found = i;
						break;
					}
				}
				registers[8] = found;

				Actor targetUnit = GameView.actors[registers[8]];

				if (delay == 0)
				{
					actor.setPosition(targetUnit.x,
							targetUnit.y);
				}

				// Actions 1 and 3 with a negative speed turn the actor toward the target, as the
				// wait phase will knock it back or move it along its direction.
				if (speed < 0)
				{
					actor.updateDirection();

					actor.aimAt(targetUnit.x - actor.x,
							targetUnit.y - actor.y);

					((BattleUnit) actor).stepDirection(1);
				}
				break;
			}
			case 3:
				if (speed < 0)
				{
					actor.updateDirection();

					actor.aimAt(
							x - actor.x,
							y - actor.y);

					((BattleUnit) actor).stepDirection(1);
				}

				if (delay == 0)
				{
					actor.setPosition(x, y);
				}
				break;
			case 4:
				// the wait reads the anchor, this script's unit, from slot 8
				for (int i = 0; i < GameView.actorCount; i++)
				{
					if (GameView.actors[i] == entity)
					{
						registers[8] = i;
						break;
					}
				}
				if (delay == 0)
				{
					actor.setPosition(entity.x + x,
							entity.y + y);
				}
				break;
			default:
				break;
		}

		actor.setDirection(facing == -1 ? actor.direction : (byte) facing);
		startWait();
	}

	private int rangeCheckTo(BattleUnit unit, int range)
	{
		return rangeCheck(unit.x, unit.y, range);
	}

	/**
	 * Returns -1 when each axis distance is below range and their sum is below one and a half
	 * times range. With range 10, distances of 6 and 6 sum to 12, under 15, giving -1; distances
	 * of 9 and 7 sum to 16, giving 1.
	 */
	private int rangeCheck(int x, int y, int range)
	{
		int xRange = Math.abs(entity.x - x);
		int yRange = Math.abs(entity.y - y);
		if ((xRange + yRange < range + (range >> 1))
				&& (xRange < range) && (yRange < range))
		{
			return -1;
		}
		return 1;
	}

	/**
	 * The cast means this check works only when the unit is an Enemy; any other BattleUnit throws
	 * ClassCastException.
	 */
	private int rangeCheckSelf(int range)
	{
		return rangeCheck(((Unit) entity).originX,
				((Unit) entity).originY, range);
	}

	/**
	 * Sets running without moving pc, so the current row runs again from its start,
	 * re-initialising any wait it had begun.
	 */
	public final void resume()
	{
		waiting = false;
		running = true;
	}

	/**
	 * Every row that completes normally goes through here, so a finished wait sets running again
	 * and the next rows execute in the same update.
	 */
	private void advance()
	{
		waiting = false;
		running = true;
		pc += 1;
	}

	private void startWait()
	{
		waiting = true;
		running = false;
	}

	private void stop()
	{
		running = false;
		waiting = false;
	}

	/**
	 * After this, update or another release throws NullPointerException because the arrays and
	 * movement are gone; the entity reference is kept.
	 */
	public final void release()
	{
		script = null;
		registers = null;
		shortRegisters = null;
		movement.release();
		movement = null;
	}
}
