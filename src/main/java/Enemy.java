/*
 * Drives one enemy sprite each time update() is called. Each call wraps it across the level's side
 * edges, checks whether the player's sucker captures it or a snowball freezes it, and counts down
 * its stun, freeze, item-pause and hide timers. If nothing holds it still, the call then runs
 * patrol, then movement with gravity, then the floor check. patrol calls checkPlayerDetection,
 * which can raise an alert that switches the enemy to alertSpeed and turns it to face away from
 * the player. The enemy reads and writes shared static state: GameData.levelTiles (value 1 is
 * treated as solid), the player's fields in Player2 and counters in LevelLayerManager.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * All timers here count calls to update, so their lengths are in ticks of whatever loop calls it.
 */
public final class Enemy extends Sprite {

	/**
	 * frameTimer advances the animation on every third update: at 0 it steps a frame and reloads
	 * 2, then counts 2, 1, 0 again.
	 */
	public int speedX = 0, frameTimer = 0;

	public int enemyType, stunTimer, hurtTimer, hideTimer, flashTimer;

	/**
	 * facing is 1 or -1; it multiplies every horizontal speed and probe offset, and 1 draws the
	 * image unmirrored.
	 */
	public byte facing = 1;

	public byte baseSpeed = 0, attackRange = 0, detectRange = 0, chaseDistance = 0;

	/**
	 * sightDistance and chaseRange are compared with randomRoll, so 150 means the climb or drop
	 * check is tried on about 15 percent of calm updates, and a chaseRange of 500 lets the leap
	 * fire on about half of the eligible ones.
	 */
	public int sightDistance = 0;

	public int chaseRange = 0;

	/**
	 * cooldownTime becomes stunTimer on a trap tile; attackAnim and attackAnimJump are the
	 * horizontal and upward speeds of the leap toward a close player.
	 */
	public byte alertSpeed = 0, cooldownTime = 0, attackAnim = 0, attackAnimJump = 0;

	/**
	 * gravityAccel is -2 while standing, so the per-update +2 cancels and verticalSpeed stays 0;
	 * it goes back to 0 when the floor vanishes or the enemy rises.
	 */
	public int verticalSpeed, gravityAccel;

	public boolean airborne, walking, dropping, alerted;

	public Random random = new Random();

	public boolean captured, dead;

	public Enemy(Image image, int type, int x, int y) throws Exception {
		// Frames are 20 by 40 pixels; the sprite's top starts 20 pixels above the given tile row,
		// and the reference pixel is the frame's centre.
		super(image, 20, 40);

		setFrameSequence(GameData.walkFrames);

		setPosition(x * GameData.tileWidth, y * GameData.tileHeight - 20);

		defineReferencePixel(10, 20);

		enemyType = type;

		// Only types 21 to 29 get tuning; any other type keeps every value at 0 and so has no
		// walking speed. Types 24 to 29 leave cooldownTime at 0.
		switch (enemyType) {
			case 21: {
				baseSpeed = 1;
				attackRange = 50;
				detectRange = 40;
				chaseDistance = 30;
				sightDistance = 150;
				chaseRange = 500;
				alertSpeed = 3;
				cooldownTime = 60;
				attackAnim = 5;
				attackAnimJump = 12;
			}
			break;

			case 22: {
				baseSpeed = 2;
				attackRange = 60;
				detectRange = 60;
				chaseDistance = 40;
				sightDistance = 300;
				chaseRange = 800;
				alertSpeed = 4;
				cooldownTime = 30;
				attackAnim = 5;
				attackAnimJump = 13;
			}
			break;

			case 23: {
				baseSpeed = 2;
				attackRange = 80;
				detectRange = 80;
				chaseDistance = 40;
				sightDistance = 600;
				chaseRange = 800;
				alertSpeed = 5;
				cooldownTime = 20;
				attackAnim = 7;
				attackAnimJump = 16;
			}
			break;

			case 24: {
				baseSpeed = 1;
				attackRange = 70;
				detectRange = 70;
				chaseDistance = 30;
				sightDistance = 600;
				chaseRange = 800;
				alertSpeed = 3;
				attackAnim = 5;
				attackAnimJump = 12;
			}
			break;

			case 25: {
				baseSpeed = 2;
				attackRange = 80;
				detectRange = 80;
				chaseDistance = 40;
				sightDistance = 600;
				chaseRange = 800;
				alertSpeed = 4;
				attackAnim = 7;
				attackAnimJump = 16;
			}
			break;

			case 26: {
				baseSpeed = 3;
				attackRange = 80;
				detectRange = 80;
				chaseDistance = 40;
				sightDistance = 600;
				chaseRange = 800;
				alertSpeed = 5;
				attackAnim = 7;
				attackAnimJump = 16;
			}
			break;

			case 27: {
				baseSpeed = 1;
				attackRange = 80;
				detectRange = 60;
				chaseDistance = 30;
				sightDistance = 600;
				chaseRange = 800;
				alertSpeed = 3;
				attackAnim = 5;
				attackAnimJump = 13;
			}
			break;

			case 28: {
				baseSpeed = 2;
				attackRange = 70;
				detectRange = 80;
				chaseDistance = 40;
				sightDistance = 600;
				chaseRange = 800;
				alertSpeed = 4;
				attackAnim = 9;
				attackAnimJump = 14;
			}
			break;

			case 29: {
				baseSpeed = 3;
				attackRange = 80;
				detectRange = 80;
				chaseDistance = 40;
				sightDistance = 800;
				chaseRange = 900;
				alertSpeed = 6;
				attackAnim = 10;
				attackAnimJump = 15;
			}
			break;
		}

		// Index 9 of the shop tables is the ninja disguise: owning it shortens both ranges by 20,
		// so for type 23 they drop from 80 to 60.
		if (GameData.itemOwned[9]) {
			attackRange -= 20;
			detectRange -= 20;
			chaseDistance = 30;
		}
	}

	/**
	 * Per-update scratch; tileX is taken from the sprite's horizontal centre, posX + 10.
	 */
	public int posX, posY, tileX, tileY, randomRoll, alertTimer, tileCol, tileRow, tileValue = 0;

	public void update() {
		posX = getX();
		posY = getY();

		tileX = (posX + 10) / GameData.tileWidth;
		tileY = posY / GameData.tileHeight;

		// wrap around screen edges
		if (posX < 2) {
			// Within 2 pixels of the left edge the sprite moves to 6 pixels short of the last
			// column's start, and past that point it moves to x = 2; posX keeps the old value for
			// the rest of this update.
			setPosition((GameData.levelColumns - 1) * GameData.tileWidth - 6, getY());
		}
		if (posX > (GameData.levelColumns - 1) * GameData.tileWidth - 6) {
			setPosition(2, getY());
		}

		// if player sucks and gets close enough, enemy is captured
		if (Player2.sucking && Math.abs(posX + 10 - (Player2.px + 12 + 10 * Player2.direction)) < Player2.suckerRange && !Player2.airborned && Math.abs(Player2.py - posY) < 20 && !captured) {
			// The test measures from the enemy's centre to a point 12 plus 10 times the player's
			// direction from the player's x, needs the player grounded and within 20 pixels
			// vertically, and fires once per enemy.
			captured = true;

			LevelLayerManager.resetCounter++;

			setFrameSequence(GameData.deathFrames);

			Player2.sucking = true;
		}
		else if (captured) {
			// A captured enemy mirrors with the player and is carried 15 pixels ahead of it every
			// update.
			setTransform(Player2.direction == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
			setPosition(Player2.px + 15 * Player2.direction, Player2.py);
		}

		if (frameTimer == 0) {
			nextFrame();
			frameTimer = 2;
		}
		else {
			frameTimer--;
		}

		// check snowball collision
		if (Player2.snowballTimer > 0 && !captured && Player2.snowball.collidesWith(this, false)) {
			// While hurtTimer runs, patrol is skipped, so a frozen enemy only falls.
			hurtTimer = 70;

			setFrameSequence(GameData.trappedFrames);

			Player2.snowballTimer = 1;
			speedX = 0;
			verticalSpeed = 0;
		}

		// recovering from being frozen
		if (hurtTimer > 0 && !captured) {
			hurtTimer--;

			if (hurtTimer == 0 && !captured) {
				setFrameSequence(GameData.walkFrames);
			}
		}

		// pause after picking up an item
		if (flashTimer > 0 && !captured) {
			// While flashTimer runs the whole movement block below is skipped, so the enemy does
			// not even fall during the 80-update item pause.
			flashTimer--;

			if (flashTimer == 0 && !captured) {
				setFrameSequence(GameData.walkFrames);
			}
		}

		// hiding/invisibility timer
		if (hideTimer > 0) {
			hideTimer--;

			// While hiding, the sprite blinks out on frame index 1 unless the player's heatSensor
			// flag is set; it reappears once the timer ends or the enemy is captured.
			if (hideTimer == 0 || captured) {
				setVisible(true);

				if (!captured) {
					setFrameSequence(GameData.walkFrames);
				}
			}
			else if (!Player2.heatSensor && isVisible() && getFrame() == 1) {
				setVisible(false);
			}
		}

		if (!captured && flashTimer == 0) {
			// One roll per update; every later threshold (turn below 2, hide below 50,
			// sightDistance, chaseRange) compares with this same value.
			randomRoll = Math.abs(random.nextInt()) % 1000;

			// stunned - standing still
			if (stunTimer > 0) {
				stunTimer--;
				speedX = 0;

				// When the stun ends, the alert is cleared too, so the enemy resumes calm walking.
				if (stunTimer == 0) {
					setFrameSequence(GameData.walkFrames);
					alertTimer = 0;
					alerted = false;
				}
			}
			// patrolling normally
			else if (hurtTimer == 0 && flashTimer == 0 && !dropping) {
				patrol();

				// Tile lookups run only while posX is inside the band kept by the edge wrap, so
				// the columns probed from posX stay away from the grid's ends.
				if (posX > 2 && posX < (GameData.levelColumns - 1) * 20) {
					interactWithTile();
				}
			}

			// apply gravity
			if (verticalSpeed < 12) {
				// Each update adds 2 plus gravityAccel until the speed reaches 12 or more, so a
				// jump of 18 rises 18, 16, 14 and so on before falling.
				verticalSpeed += 2 + gravityAccel;
			}

			// Movement happens before applyGravity, which is why its floor probes add
			// verticalSpeed to the pre-move posY.
			move(speedX, verticalSpeed);

			if (posX > 2 && posX < (GameData.levelColumns - 1) * 20) {
				this.applyGravity();
			}

			//handle dropping animation timing
			if (dropping && getFrame() == 2) {
				dropping = false;

				if (hideTimer == 0 && !captured) {
					setFrameSequence(GameData.walkFrames);
				}
			}
		}
		else if (getFrame() == GameData.deathFrames.length - 1) {
			// capture animation finished
			dead = true;

			setPosition(-20, -20);
			setVisible(false);

			LevelLayerManager.treeCount--;
		}
	}

	/**
	 * Picks one move per update in priority order: climb a ledge, hop a low block or turn at a
	 * wall, drop into a gap, else keep walking. Climbs and drops are tried only when alerted or
	 * when randomRoll is under sightDistance.
	 */
	private void patrol() {
		this.checkPlayerDetection();

		// About 2 in 1000 calm updates turn the enemy around at random.
		if (randomRoll < 2 && !alerted) {
			this.turnAround();
		}

		if (posX > 2 && posX < (GameData.levelColumns - 1) * 20) {
			if ((alerted || randomRoll < sightDistance) && !airborne && this.canClimbUp()) {
				this.jump(2, 18);
			}
			else if ((posX + 10 + 6 * facing + speedX) / GameData.tileWidth < GameData.levelColumns && (posX + 10 + 6 * facing + speedX) / GameData.tileWidth > 0 && GameData.levelTiles[(posX + 10 + 6 * facing + speedX) / GameData.tileWidth][tileY + 1] == 1) {
				// Reached when the column just ahead (6 pixels plus this update's speedX) is solid
				// one row below the sprite's top. If the cell above is clear, the enemy hops,
				// faster when alerted; otherwise it turns back.
				if (!airborne && this.canJumpAcross()) {
					if (!alerted) {
						this.jump(2, 10);
					}
					else {
						this.jump(3, 12);
					}
				}
				else {
					this.turnAround();
				}
			}
			else if ((alerted || randomRoll < sightDistance) && !airborne && this.canDropDown()) {
				// No solid tile lies ahead two rows down, so a low, fast hop sends the enemy over
				// the edge.
				this.jump(6, 10);
			}
			else if (!airborne) {
				setDirection(facing);
			}
		}
		else if (!airborne) {
			setDirection(facing);
		}

		// Types 28 and 29 may vanish while alerted: a 5 percent chance per update starts a
		// 100-update hide.
		if (enemyType >= 28 && alerted && randomRoll < 50 && hideTimer == 0) {
			setFrameSequence(!Player2.heatSensor ? GameData.alertFrames : GameData.hurtFrames);
			hideTimer = 100;
		}
	}

	/**
	 * Alerts on a player within detectRange vertically and attackRange horizontally, measuring the
	 * gap both directly and across the wrapped edge; a close player the enemy still faces can
	 * trigger a leap while alertTimer runs.
	 */
	private void checkPlayerDetection() {
		// check if player is in attack range
		if (Math.abs(posY - Player2.py) < detectRange) {
			// The second clause covers a player to the right whose leftward distance around the
			// wrap is under attackRange: in a level 400 wide, posX 10 and a player at 380 give 400
			// + 10 - 380 = 30.
			if ((Player2.px > posX - attackRange && Player2.px < posX) || (Player2.px > posX && posX + GameData.levelColumns * GameData.tileWidth - Player2.px < attackRange)) {
				if (alertTimer == 0) {
					alerted = true;
					walking = false;

					if (hideTimer == 0 && hurtTimer == 0 && flashTimer == 0 && !captured) {
						setFrameSequence(GameData.attackFrames);
					}

					// On a new alert with the player on the left, an enemy facing left turns to
					// face right, away from the player.
					if (facing == -1) {
						this.turnAround();
					}
				}

				// Each sighting refreshes the timer, and the decrement below runs in the same
				// call, so the alert ends after 19 updates without a sighting.
				alertTimer = 20;
			}
			else if ((Player2.px < posX + attackRange && Player2.px > posX) || (Player2.px < posX && GameData.levelColumns * GameData.tileWidth - posX + Player2.px < attackRange)) {
				if (alertTimer == 0) {
					alerted = true;
					walking = false;

					if (hideTimer == 0 && hurtTimer == 0 && flashTimer == 0 && !captured) {
						setFrameSequence(GameData.attackFrames);
					}

					if (facing == 1) {
						this.turnAround();
					}
				}

				alertTimer = 20;
			}
		}

		// alert timer tracks how long enemy stays in attack mode
		if (alertTimer > 0) {
			alertTimer--;

			// This gap ignores wrapping; the leap also needs y above 80 and the enemy facing the
			// player.
			if (posX > Player2.px
					? (posX - Player2.px < chaseDistance && posY > 80 && randomRoll < chaseRange && facing == -1)
					: (Player2.px - posX < chaseDistance && posY > 80 && randomRoll < chaseRange && facing == 1)) {
				this.jump(attackAnim, attackAnimJump);
			}

			if (alertTimer == 0) {
				alerted = false;
			}
		}
	}

	/**
	 * Flips facing through setDirection, which recomputes speedX for the new side.
	 */
	private void turnAround() {
		speedX = 0;
		setDirection(facing == 1 ? (byte) -1 : (byte) 1);
	}

	/**
	 * Probes the cell at the sprite's bottom pixel row, 6 pixels either side of its centre; the
	 * enemy counts as supported when either probe is solid.
	 */
	private void applyGravity() {
		if (verticalSpeed == 0) {
			// check for falling
			if (GameData.levelTiles[(posX + 10 - 6) / GameData.tileWidth][(posY + verticalSpeed + 39) / GameData.tileHeight] != 1 && GameData.levelTiles[(posX + 10 + 6) / GameData.tileWidth][(posY + verticalSpeed + 39) / GameData.tileHeight] != 1) {
				gravityAccel = 0;
				airborne = true;
			}
		}
		else if (verticalSpeed > 0) {
			// check for landing
			if (GameData.levelTiles[(posX + 10 - 6) / GameData.tileWidth][(posY + verticalSpeed + 39) / GameData.tileHeight] != 1 && GameData.levelTiles[(posX + 10 + 6) / GameData.tileWidth][(posY + verticalSpeed + 39) / GameData.tileHeight] != 1) {
				gravityAccel = 0;
				airborne = true;
			}
			else {
				// Snaps the sprite so its bottom pixel row is the first pixel row of the tile hit:
				// with a tileHeight of 20 and a hit in row 5, y becomes 100 - 39 = 61.
				setPosition(getX(), ((posY + verticalSpeed + 39) / GameData.tileHeight) * GameData.tileHeight - 39);
				verticalSpeed = 0;
				gravityAccel = -2;
				
				if (airborne && alerted && !captured && hideTimer == 0 && flashTimer == 0 && hurtTimer == 0) {
					setFrameSequence(GameData.attackFrames);
				}
				
				airborne = false;
			}
		}
		else if (verticalSpeed < 0) {
			gravityAccel = 0;
			// check for ceiling collision
			if (GameData.levelTiles[(posX + 10 + 5 * facing) / GameData.tileWidth][posY / GameData.tileHeight] == 1) {
				verticalSpeed = 0;
			}
		}
	}

	/**
	 * Tiles 3 and 31 are used up by writing cell 14 to the drawn layer and 0 to levelTiles, so
	 * that the view and the collision grid agree.
	 */
	private void interactWithTile() {
		tileCol = (posX + 10) / GameData.tileWidth;
		tileRow = tileY + 1;

		tileValue = GameData.levelTiles[tileCol][tileRow];

		// handle different special tiles
		switch (tileValue) {
			// trap tile (stuns the enemy)
			case 6: {
				// Re-arms only after the previous stun ends; types with cooldownTime 0 never start
				// a stun, but they still get the trap frames and lose their alert timer.
				if (stunTimer <= 0 && !captured) {
					setFrameSequence(GameData.trapFrames);
					stunTimer = cooldownTime;
					alertTimer = 0;
				}
			}
			break;

			// tile removed by the enemy
			case 3: {
				// Only a calm, grounded enemy removes this tile, and each removal lowers
				// LevelLayerManager.pendingCount by one.
				if (!alerted && !airborne) {
					if (!dropping) {
						if (hideTimer == 0 && !captured) {
							setFrameSequence(GameData.dropFrames);
						}

						dropping = true;
					}

					LevelLayerManager.tileLayer.setCell(tileCol, tileRow, 14);
					GameData.levelTiles[tileCol][tileRow] = 0;

					LevelLayerManager.pendingCount--;
				}
			}
			break;

			// item tile (picked up, enemy pauses)
			case 31: {
				if (!alerted && !captured && flashTimer == 0) {
					setVisible(true);
					setFrameSequence(GameData.itemFrames);

					LevelLayerManager.tileLayer.setCell(tileCol, tileRow, 14);
					GameData.levelTiles[tileCol][tileRow] = 0;

					flashTimer = 80;
				}
			}
			break;
		}
	}

	/**
	 * Restarts the walk animation only on the ground, while calm, and when the enemy was not
	 * walking or changes side. Speed is recomputed on every call: a type 22 enemy moves 2 pixels
	 * per update when calm and 4 when alerted.
	 */
	private void setDirection(byte newDirection) {
		if (!walking || newDirection != facing) {
			if (!airborne && !alerted) {
				if (hideTimer == 0 && !captured) {
					setFrameSequence(GameData.walkFrames);
				}

				walking = true;
			}

			setTransform(newDirection == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR);
		}

		facing = newDirection;
		speedX = (!alerted ? baseSpeed : alertSpeed) * facing;
	}

	/**
	 * True above the last four rows when the cell just ahead of the centre, two rows below the row
	 * 10 pixels under the top, is not solid.
	 */
	private boolean canDropDown() {
		return posY < (GameData.levelRows - 4) * GameData.tileHeight && (GameData.levelTiles[(posX + 10 + 5 * facing) / GameData.tileWidth][((posY + 10) / GameData.tileHeight) + 2] != 1);
	}

	/**
	 * True away from both edge columns when the cell one row above the top row, in the next column
	 * toward facing, is not solid.
	 */
	private boolean canJumpAcross() {
		return tileX > 1 && tileX < GameData.levelColumns - 1 && (GameData.levelTiles[tileX + 1 * facing][tileY - 1] != 1);
	}

	/**
	 * Needs tileY above 4, room toward facing, and two clear cells above the current column. Then
	 * it needs either a one-high step ahead (solid at tileY - 1, clear at tileY - 2), or a
	 * two-high step (solid at tileY - 2, clear at tileY - 3) with the centre in the trailing part
	 * of its 20-pixel cell: offset under 4 facing right, over 15 facing left.
	 */
	private boolean canClimbUp() {
		return ((tileY > 4) && (tileX > 1 || facing == 1) && (tileX < GameData.levelColumns - 1 || facing == -1) && (GameData.levelTiles[tileX][tileY - 2] != 1) && (GameData.levelTiles[tileX][tileY - 1] != 1) && ((((facing == -1 && (posX + 10) % 20 > 15) || (facing == 1 && (posX + 10) % 20 < 4)) && (GameData.levelTiles[tileX + 1 * facing][tileY - 2] == 1) && (GameData.levelTiles[tileX + 1 * facing][tileY - 3] != 1)) || ((GameData.levelTiles[tileX + 1 * facing][tileY - 1] == 1) && (GameData.levelTiles[tileX + 1 * facing][tileY - 2] != 1))));
	}

	/**
	 * Ignored while airborne, so jumps never chain in mid-air; the horizontal speed holds until
	 * setDirection recomputes it on the ground.
	 */
	private void jump(int horizontalSpeed, int verticalForce) {
		if (!airborne) {
			if (hideTimer == 0 && !captured) {
				setFrameSequence(GameData.jumpFrames);
			}
			
			airborne = true;
			walking = false;

			verticalSpeed = -verticalForce;
			speedX = horizontalSpeed * facing;
		}
	}

}
