/*
 * Gives each board object its behaviour by tickID: the constructor picks a collision style and
 * size from Palette.spriteTable, tick() runs per-type timers that animate the object and act on
 * board.player, and collidesWith tests the player against it. startAnimation and stopAnimation
 * switch the tile between two frames, applying variant when set, and tick() ends by moving the
 * tile with GameMath.advanceTile using mode as the step.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor {

	public Enemy(int tickx, int x, int y, short dir, byte grp) {
		// checked before tickID is assigned below
		if (tickID < 300 || tickID == 110 || tickID == 109) {
			position2 = new Vec2(x, y);
			screenPos = new Vec2(LevelScreen.toFixed(x, true) >> 10, LevelScreen.toFixed(y, true) >> 10);
		}
		group = grp;
		tile = -1;
		this.dir = dir;
		super.isStatic = false;
		tickID = (short)tickx;
		currId = -1;
		soundId = -1;
		interval = -1;
		switch (tickID) {
		case 6:
			// Type 6 falls through after pausing, sharing detectionType 0 with the types below.
			paused = true;
		case 0:
		case 5:
		case 7:
		case 8:
		case 9:
		case 20:
		case 25:
		case 26:
		case 27:
		case 29:
		case 30:
			detectionType = 0;
			position = new Vec2();
			break;
		case 10:
		case 11:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 21:
		case 22:
		case 28:
			detectionType = 1;
			position = new Vec2();
			break;
		default:
			detectionType= -1;
			break;
		}
		
		if (detectionType != -1) {
			sizeMult = (Palette.spriteTable[GameCanvas.board.levelType][tickID] & 0xFF) << 10;
			aspectMult = (Palette.spriteTable[GameCanvas.board.levelType][tickID] >> 8) << 10;
		}
		
	}
	
	public byte detectionType;
	
	public int counter;
	
	public byte group;
	
	public Vec2 position2, screenPos;
	
	public int sizeMult, aspectMult;
	
	public short drawWidth, drawHeight, dir;
	
	public int tile;
	
	public int variant = -1;
	
	public int mode = 1;

	public final void drawAt(Graphics m, int offsX, int offsY) {
		GameMath.drawFrame(m, dir, tile, screenPos.x + offsX, screenPos.y + offsY);
	}
	
	public final void drawEffects(Graphics g, int offsX, int offsY) {
		switch (tickID) {
		case 3:
		case 4:
			return;
		case 6:
			Palette.setColor(g, 0xBBB8B8);
			// For a 16 by 16 sprite the white bar starts 4 pixels in, is 8 wide and sits 8 pixels
			// down.
			g.fillArc(screenPos.x + offsX, screenPos.y + offsY, drawWidth, drawHeight, 0, 360);
			Palette.setColor(g, 0xFFFFFF);
			g.fillRect(screenPos.x + offsX + (drawWidth >> 2), screenPos.y + offsY + (drawHeight >> 1), drawWidth >> 1, 1);
			return;
		case 15:
			return;
		case 16:
			return;
		case 17:
			return;
		case 18:
			return;
		case 19:
			return;
		case 23:
			Palette.setColor(g, stage == 0 ? 0x735424 : 0x9F6810);
			g.fillArc(screenPos.x + offsX, screenPos.y + offsY, drawWidth, drawHeight, 0, 360);
			Palette.setColor(g, stage == 0 ? 0x8E7928 : 0xD1AB17);
			g.fillArc(screenPos.x + offsX + 1, screenPos.y + offsY + 1, drawWidth - 2, drawHeight - 2, 0, 360);
			break;
		default: break;
		}
		
	}
	
	public final void tick() {
		if (isStatic) return;
		switch(tickID) {
		case 30:
			// Type 30 skips its timer while mode is 1 but still reaches the tile step at the end.
			if (mode == 1) break;
		case 0:
		case 1:
		case 2:
		case 12:
		case 13:
		case 14:
			if ((dir != -1 && GameMath.tileFlags(tile) != 0) 
					|| motionFlags > -1) {
				
				int time = 24;
				// motionFlags counts up once per tick to 18 for type 0, 40 for types 12 to 14 and
				// 24 otherwise, then the animation stops and the timer disarms with -1.
				if (tickID == 0) time = 18;
				else if (tickID == 13 || tickID == 12 || tickID == 14) time = 40;
				if (motionFlags < time) motionFlags++;
				else {
					stopAnimation();
					motionFlags = -1;
					
					if (tickID == 30 && stage == 1) {
						if (GameCanvas.board.levelCleared) {
							if (currId > -1) {
								GameCanvas.board.triggerAction(currId, actionType, -1, true);
							}
							GameCanvas.board.triggerAction(0, 23, -1, false);
						} else if (GameCanvas.board.player.multiDir == 3){
							GameCanvas.board.player.velocity.setXY(0, 1024);
							GameCanvas.board.playEffect(soundId, 11, true);
						}
						stage = 0;
					}
				}
			}
			break;
		case 22:
			targetAngle = 180;
		case 7:
			if (timeLeft > 0) {
				timeLeft--;
				// Clearing hasPellet makes this fire only once per countdown, on the first tick
				// the timer is 25 or below.
				if (timeLeft < 26 && GameCanvas.board.player.hasPellet) {
					GameCanvas.board.player.hasPellet = false;
					startAnimation();
				}
				if (timeLeft == 0) {
					// launch the player along targetAngle
					if (targetAngle > -1) {
						int v = 15360;
						GameCanvas.board.player.velocity.setXY( GameMath.scaleFixed(GameMath.cosDeg(targetAngle), v), 
								GameMath.scaleFixed(GameMath.sinDeg(targetAngle), v));
					}
					// Runs even when targetAngle is negative and no launch happened.
					GameCanvas.board.playEffect(soundId, 11, true);
					stopAnimation();
				}
			}
			break;
		case 10:
		case 11:
			if (timeLeft > 0) {
				timeLeft--;
				if (timeLeft == 0) {
					if (GameMath.isCentered(tile)) {
						stopAnimation();
						break;
					}
					// An uncentered tile re-arms the timer with 1, so the check repeats each tick
					// until the tile is centered.
					timeLeft = 1;
				}
			}
			break;
		case 27:
			if (timeLeft > 0) {
				timeLeft--;
				if (!paused) {
					if (timeLeft < 25 && GameCanvas.board.player.hasPellet) {
						GameCanvas.board.player.hasPellet = false;
						startAnimation();
					} else if (GameCanvas.board.player.hasPellet) {
						// While the pellet is held, lastDir cycles 0 to 7, one step per tick, as
						// the player's direction offset.
						GameCanvas.board.player.lastDir = (GameCanvas.board.player.lastDir + 1) % 8;
						GameCanvas.board.player.setDirection(0, GameCanvas.board.player.lastDir);
					}
				} else if (dir == -1 || GameMath.isCentered(tile)) {
					GameCanvas.board.player.hasPellet = true;
					stopAnimation();
				}
				
				if (timeLeft == 0) {
					mode = 1;
					if (!paused) {
						if (currId > -1) {
							GameCanvas.board.triggerAction(currId, actionType, interval, true);
							GameCanvas.board.player.hasPellet = false;
						}
						break;
					}
					int targetTile = 0;
					GameCanvas.board.triggerAction(soundId, 11, 0, true);
					GameCanvas.board.player.velocity.setXY(
							 GameMath.scaleFixed(GameMath.cosDeg(targetAngle), 30720), 
							 GameMath.scaleFixed(GameMath.sinDeg(targetAngle), 30720)
							);
					paused = false;
				}
			}
			break;
		default: 
			break;
		}
		// Runs for every type unless tile and dir are both -1.
		if (tile != -1 || dir != -1) tile = GameMath.advanceTile(dir, tile, mode);
	}
	
	public final void startAnimation() {
		if (tickID != 30) {
			if (dir != -1) {
				tile = GameMath.tileFor(1);
				if (variant > -1) tile = GameMath.applyVariant(tile, variant);
			}
			if (tickID == 23) {
				stage = 1;
				return;
			}
		} else {
			mode = 2;
		}
		
	}

	public final void stopAnimation() {

		if (dir != -1) {
			tile = GameMath.tileFor(0);
			if (variant > -1) tile = GameMath.applyVariant(tile, variant);
		}
		
		if (tickID == 23) {
			stage = 0;
		}

	}
	
	public final boolean collidesWith(Player player) {
		// Objects react only to a player in the same group.
		if (((Enemy)player).group == this.group)
			if (detectionType != -1) {
				switch (detectionType) {
				// circular test against the object's centre
				case 0:
					if (tickID == 7 && timeLeft > 0) return false;
					// The centre is position2 plus half the size on both axes; position is reused
					// as scratch for the player's offset from it.
					int ohalf = sizeMult >> 1;
					int vx = (position2.x + ohalf);
					int vy = (position2.y + ohalf);
					position.setXY(player.position2.x - vx, player.position2.y - vy);
					// Type 7 adds a quarter of the half size as reach, type 20 half, others all of
					// it; a magnitude of 0 never collides.
					int trand = (tickID == 7) ? ohalf >> 2 : 
						(tickID == 20) ?  ohalf >> 1 : ohalf;
					int dd = 0;
					if ((dd = GameMath.magnitude(position)) > 0 
							&& dd <= GameMath.mulFixed(8192 + trand , 8192 + trand)) {
						return true;
					}					
					return false;
				// box test; position gets the push-back direction
				case 1:
					if (GameMath.withinReach(
							position2.x, position2.y, position2.x + sizeMult, position2.y + aspectMult,
							player.position2.x, player.position2.y, 8192, Player.SEARCH_RANGE
							)) {
						// Pushes are tested right, below, left, then above, so a player right of
						// and below the box is pushed right.
						if (player.position2.x > position2.x && player.position2.x > position2.x + sizeMult) {
							position.setXY(1024, 0);
						} else if (player.position2.y > position2.y && player.position2.y > position2.y + aspectMult) {
							position.setXY(0, 1024);
						} else if (player.position2.x < position2.x) {
							position.setXY(-1024, 0);
						} else {
							position.setXY(0, -1024);
						}
						return true;
					}
					break;
				default: break;
				}
			}
		return false;
	
	}

}
