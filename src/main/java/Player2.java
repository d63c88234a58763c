import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Player sprite of a tile game; most state is static, so only one player is meant to exist at a
 * time and reset() must run before update().
 */
public final class Player2 extends Sprite {

	/* walking speed and jump strength */
	public static byte moveSpeed = 3;
	public static byte jumpPower = 15;

	/* player animation frames */
	public static final int walk[] =   { 1, 2, 2, 3, 4};
	public static final int idle[] =   { 0 };
	public static final int slide[] =  { 5 };
	public static final int ladder[] = { 6 };
	public static final int jump[] =   { 1 };
	public static final int climb[] =   { 6, 6, 7, 7 };
	
	public static final int hurt[] =   { 9 };
	public static final int fall[] =   { 8 };
	
	public static int px;
	public static int py;
	
	public int nextTileI, nextTileJ;
	
	/** mode value returned by the update method
	*/
	public int mLine = 2;
	
	/** type of the map tile currently checked
	*/
	public int nextTileType;
	
	/** horizontal and vertical player start coordination points
	*/
	public int mInitPx;
	public int mInitPy;
	
	/** horizontal direction the player faces, 1 or -1
	*/
	public static int direction;
	
	/** snowball thrown by the player and its horizontal speed
	*/
	public static Sprite snowball;
	public static int snowballSpeed;
	
	/** velocity of a vertical or horizontal movement
	*/
	public static int velocityX;
	public static int velocityY;
	
	/** adding gravity to velocityY produces a gravitational effects of a
		falling jumping player.
	*/
	public static int gravity;
	
	/** timer used to let the walking animation sleep
	*/
	public static int animTimer;
	
	/** timer used for the sucker action
	*/
	public int suckTimer = 0;
	
	/** counter used to prevent the player from losing life point multiple
		times within the given time period.
	*/
	public int immunityCounter = 0;
	
	/** remaining flight time of the thrown snowball
	*/
	public static int snowballTimer = 0;
	
	/** countdown while the player stands on a breakable block
	*/
	public int breakableHits = 0;
	
	public static int suckerRange = 15;
	
	/** number of blocks the player can still place
	*/
	public static int rangedpower = 0;
	
	/** this tells us whether the player is in air, idle, walking, sucking, etc..
	*/
	public static boolean airborned;
	public static boolean walking;
	public static boolean falling;
	public static boolean sucking;
	public static boolean isIdle;
	public static boolean climbing;
	public static boolean onLadder;
	public static boolean sliding;
	public static boolean intoFire;
	public static boolean grabbing;
	public static boolean isActionKey;
	
	public static boolean immunityPowerup = false;
	public static boolean invinciblePowerup = false;
	public static boolean noEnemyDamage = false;
	public static boolean ninjaSuit = false;
	public static boolean heatSensor = false;
	
	/** number of snowballs left
	*/
	public static int snowballCount = 0;
	
	/** number of soporific potions left
	*/
	public static int potionCount = 0;
	
	public Player2( Image img_png,int cols,int rows ) throws Exception
		{
			super( img_png,  cols,  rows );
			// Start on the idle sequence so the first nextFrame() call has a valid sequence to
			// walk.
			this.setFrameSequence( idle );
		}
	
	/** use this method to reset player properties
	*/
	public final void reset() 
		{
			mLine = 2;
			
			// Half the sprite height is subtracted so a tall player starts with its feet near the
			// tile row given by mInitPy.
			setPosition( mInitPx, mInitPy - getHeight() / 2 );
			px = this.getX();
			py = this.getY();
			
			setTransform( TRANS_NONE );
			
			direction = 1;
			
			velocityX = 0;
			velocityY = 0;
			onLadder = false;
			intoFire = false;
			sliding = false;
			immunityCounter = 0;
			breakableHits = 0;
			snowballTimer = 0;
			isIdle = true;
			sucking = false;
			falling = false;
			airborned = false;
			
			this.setFrameSequence( idle );
			
			// Powerups run last because they can replace the image and change speed, jump power
			// and snowball state after the defaults above.
			applyPowerups();
		}
	
	/**
	 * Runs one game tick and returns mLine, which this class only ever sets to 2.
	 */
	public final int update() 
		{
			px = this.getX();
			py = this.getY();
			
			// animTimer is reset to 0 right after advancing, so the walk animation advances every
			// tick unless something else sets the timer.
			if ( animTimer == 0 ) 
				{
					nextFrame( );
					animTimer = 0;
				} 
			else 
				{
					animTimer--;
				}
			
			if ( sucking ) 
				{
					suckTimer--;
					if ( suckTimer == 0 ) 
					{
						sucking = false;
					}
				}			


			// Snowball flight runs only while snowballTimer counts down; it is only set above zero
			// when a snowball exists, so snowball is not null here.
			if (snowballTimer > 0)
				{
					// The snowball wraps across the level edges like the player does, before this
					// tick's move would carry it past them.
					if (snowball.getX() + snowballSpeed > GameData.levelColumns * GameData.tileWidth - 5)
						{
							snowball.setPosition(5, snowball.getY());
						}

					if (snowball.getX() + snowballSpeed < 5)
						{
							snowball.setPosition(GameData.levelColumns * GameData.tileWidth, snowball.getY());
						}

					snowball.move(snowballSpeed, 0);
					snowballTimer--;

					// Hitting a wall tile (type 1) ends the flight at once instead of letting the
					// timer run out.
					if (GameData.levelTiles[snowball.getX() / GameData.tileWidth][snowball.getY() / GameData.tileHeight] == 1)
						{
							snowballTimer = 0;
						}

					if (snowballTimer == 0)
						{
							snowball.setVisible(false);
							// Parking the snowball off screen at (-10, -10) keeps it out of any
							// later collision checks.
							snowball.setPosition(-10, -10);
						}
				}

			// wrap around to the other side of the level
			if ( px < 2 ) 
				{
					this.setPosition ( ( GameData.levelColumns - 1 )  * GameData.tileWidth - 6, 
							this.getY() );
				}
			
			// Right wrap target is 2 and left wrap target is right edge minus 6, so the two checks
			// never trigger each other in the same tick.
			if ( px > ( GameData.levelColumns - 1 ) * GameData.tileWidth - 6 ) 
				{
					this.setPosition ( 2, 
							this.getY() );
				}
			
			// not over the top or bottom of the level
			if ( onLadder && py < GameData.tileHeight * ( GameData.levelRows - 3 ) )
				{
					// Two tiles below the head row plus one more: if the tile at foot level is no
					// longer a ladder (type 2), the player drops off the ladder.
					int j = GameData.levelTiles[ (px + 12) / GameData.tileWidth] [py / GameData.tileHeight + 3];
					if (j != 2 ) 
						{
							onLadder = false;
						}
				}
			
			// check the items and tiles the player touches
			if ( ( px > 20 ) && ( px < ( GameData.levelColumns - 1 ) * 20 ) )
			    try { checkTiles(); } catch ( Exception e )  { }

			// While in fire the player ignores input and keeps drifting at least 2 pixels per tick
			// in the facing direction.
			if ( !intoFire ) 
				{
					handleInput();
				} 
			else 
				{
					if ( velocityX == 0 ) 
						{
							velocityX = 2 * direction;
						}
				}
			
			// flashing effect at player when getting hurted
			if ( immunityCounter > 0 ) 
				{
					// Toggling visibility every tick makes the player blink for the 70 ticks that
					// loseLife() sets.
					this.setVisible( !this.isVisible() );
					immunityCounter--;
					if ( immunityCounter <= 0 ) 
						{
							this.setVisible( true );
						}
				}
			
			// fall attack check
			if ( velocityY > 17 && !falling && !onLadder ) 
				{
					falling = true;
					isIdle = false;
					walking = false;
					this.setFrameSequence( fall );
					velocityY = 7;
				}
			
			if ( !falling ) {
					// Each tick adds 3 plus gravity; gravity is -3 on the ground, giving zero net
					// pull, and 0 in the air, giving 3 per tick, so a jump of 15 peaks after 5
					// ticks.
					velocityY += 3 + gravity;
			}

			// collision detection check with a wall
			if ( ( px > 20 ) && ( px < (GameData.levelColumns - 2) * 20 ) )
			checkWallCollision();
			
			// moves to the horizontal and vertical
			this.move( velocityX, velocityY );
			
			// On a ladder vertical collisions are skipped and the ground state is restored, so the
			// player hangs at the next tick instead of falling.
			if ( !onLadder ) {
					checkVerticalCollision();
			} else {
					velocityY = 0;
					gravity = -3;
					airborned = false;
					falling = false;
			}
			return mLine;
		}
	
	/** this method reads the pressed keys and actions
		the player movement depending on what tile comes next
	*/
	private void handleInput() 
		{
			if (GameScreen.upHeld) 
				{
					// Ladder tiles are looked up at the horizontal centre (px + 12) and two rows
					// below the top, near the feet; the row limit keeps the lookup inside the map.
					if ( py < GameData.tileHeight * ( GameData.levelRows - 3 ) && GameData.levelTiles[ ( px + 12 ) / GameData.tileWidth ][ py / GameData.tileHeight + 2] == 2  ) 
						{
							onLadder = true;
							grabbing = true;
							climbLadder(-1);
						} 
					else 
						{				
							// grabbing is set when a ladder is grabbed and cleared only when the
							// key is released, so a held up key that leaves a ladder starts no jump.
							if ( !airborned && !grabbing ) 
							{
								startJump();
							}
							onLadder = false;
						}
				}

			if (GameScreen.downHeld) 
				{
					if ( !( airborned || sliding ) && !intoFire ) {
							velocityX = 0;
					}
					// py + 19 looks about one tile lower than the up check, finding a ladder that
					// starts below the feet.
					if ( py < GameData.tileHeight * ( GameData.levelRows - 3) && GameData.levelTiles[ ( px + 12 ) / GameData.tileWidth ][ ( py + 19 ) / GameData.tileHeight + 2 ] == 2  ) 
						{
							// to detect if there is ladder beneath player's feet
							climbLadder(1);
							onLadder = true;
						} 
					else 
						{
							onLadder = false;
						}
				}

			if (GameScreen.nineHeld) 
				{		
					nextTileI = ( px + 12 ) / GameData.tileWidth;
					nextTileJ = py / GameData.tileHeight + 2;
					
					// isActionKey blocks repeated actions while the key is held; only one of
					// blocks, snowball or enemy kill happens per press, in that order.
					if ( rangedpower > 0 && !isActionKey
							&& ( LevelLayerManager.tileLayer.getCell ( nextTileI, nextTileJ ) > 1 &&
									LevelLayerManager.tileLayer.getCell ( nextTileI, nextTileJ ) < 5 ) ) 
						{
							// Placing a block writes 6 into the map one row up but changes the
							// drawn cell on the row below to 5.
							GameData.levelTiles [ nextTileI ][ nextTileJ - 1 ] = 6;
							LevelLayerManager.tileLayer.setCell ( nextTileI, nextTileJ, 5 );
							rangedpower--;
						}
					else if (snowballCount > 0 && snowballTimer == 0 && !isActionKey)
						{
							// The snowball starts 25 pixels ahead in the facing direction, and
							// flies at 10 pixels per tick for 20 ticks.
							snowball.setPosition(px + 25 * direction, py + 15);
							snowballSpeed = 10 * direction;
							snowball.setVisible(true);
							if (direction == 1)
								{
									snowball.setTransform(TRANS_NONE);
								}
							else
								{
									snowball.setTransform(TRANS_MIRROR);
								}
							snowballTimer = 20;
							snowballCount--;
						}
					else if (potionCount > 0 && GameData.levelTiles[nextTileI][nextTileJ - 1] == 3)
						{
							LevelLayerManager.tileLayer.setCell(nextTileI, nextTileJ - 1, 23);
							GameData.levelTiles[nextTileI][nextTileJ - 1] = 31;
							LevelLayerManager.markerCount--;

							potionCount--;
						}
					isActionKey = true;
				}

			if ( GameScreen.leftHeld ) 
				{
			    	moveHorizontal((byte) -1);
				}


			if ( GameScreen.rightHeld ) 
				{
			    	moveHorizontal((byte) 1);
				}
			
			if ( GameScreen.selectHeld && !sucking && !airborned ) 
				{
					suck();
				}
			
			// Idle handling runs only when no movement key is held; airborne, burning or falling
			// players keep their current velocity.
			if ( !( GameScreen.selectHeld || GameScreen.upHeld || 
					GameScreen.leftHeld || GameScreen.rightHeld || GameScreen.downHeld )) 
				{
					walking = false;
					climbing = false;
					
					if ( airborned || intoFire || falling ) {
							return;
					}
					if ( !sliding ) {
							velocityX = 0;
							velocityY = 0;
					}
					if ( isIdle ) {
							return;
					}
					if ( !onLadder ) {
							this.setFrameSequence( idle );
					} else {
							this.setFrameSequence( ladder );
					}
					
					climbing = false;
					
					// A slide keeps velocityX; only when it stops does the player become idle, so
					// the idle frame is not set again each tick.
					if (velocityX != 0) {
							return;
					}
					isIdle = true;
				} 
			else 
				{
			    	// isIdle is cleared whenever any movement key is held, so the next release
			    	// sets the idle or ladder frame again.
			    	isIdle = false;
				}
		}
	
	/** this method stops the horizontal movement when a wall tile
		is ahead of the player
	*/
	private static void checkWallCollision() 
		{
			// Looks ahead where the player will be next tick: 12 is the centre, 10 pixels forward
			// in the facing direction, and 37 pixels down near the feet.
			int nextPix = px + velocityX;
		
			// collision detection with the wall
			int nextTileType = 
					GameData.levelTiles
					[ ( nextPix + 12 + 10 * direction ) / GameData.tileWidth ]
					[ ( py + 39 - 2 ) / GameData.tileHeight ];
			
			if ( nextTileType == 1 ) {
					velocityX = 0;
			}
		}
	
	/** this method scans the tiles beneath player's feet and above player's
		head to handle landing, falling and bumping
	*/
	private void checkVerticalCollision() 
		{
			// collision detection with the top of something
			if ( velocityY == 0 ) 
				{
					// 39 is the sprite foot offset; 2 pixels less checks the tile just above the
					// bottom edge while standing still.
					int nextPiy = py + velocityY + 39 - 2;
					
					// check 6 pixels to both sides of the player's centre
					if ( GameData.levelTiles [ ( px + 12 + 6 ) / GameData.tileWidth ][ nextPiy / GameData.tileHeight ] != 1 && 
							GameData.levelTiles [ ( px + 12 - 6 ) / GameData.tileWidth ][ nextPiy / GameData.tileHeight ] != 1 ) 
						{
					    	gravity = 0;
				    		airborned = true;
						} 
					// snap to the tile top while climbing
					else if ( climbing ) 
						{
							// Aligns feet to the tile top: with tileHeight 20 and py + 39 = 105,
							// the player is moved to y = 100 - 39 = 61.
							this 	.setPosition ( 
									this.getX (), 
									( ( py + velocityY + 39 ) / GameData.tileHeight ) * GameData.tileHeight - 39 );
						}
					
				} 
			else if ( velocityY > 0 )	
				{
					int nextPiy = py + velocityY + 39;
					// Landing needs both probe points, 6 pixels each side of centre, to be free of
					// solid tile 1 before the player keeps falling.
					if ( GameData.levelTiles [ ( px + 12 + 6 ) / GameData.tileWidth ][ nextPiy / GameData.tileHeight ] != 1 && 
							GameData.levelTiles [ ( px + 12 - 6 ) / GameData.tileWidth ][ nextPiy / GameData.tileHeight ] != 1 ) 
						{
							gravity = 0;
				    		airborned = true;
						} 
					else 
						{
							// Snaps the feet to the top of the tile reached, then restores ground
							// state with gravity -3.
							setPosition(this.getX(), (nextPiy / GameData.tileHeight) * GameData.tileHeight - 39);
							velocityY = 0;
							gravity = -3;
				    		airborned = false;
							climbing = false;
							sliding = false;
							falling = false;
						}
				} 
			else if ( velocityY < 0 ) 
				{
					gravity = 0;
					
					// collision detection with the underbelly of something
					int nextPiy = py + 10;
					if (GameData.levelTiles [ ( px + 12 + 6 ) / GameData.tileWidth ][ nextPiy / GameData.tileHeight ] == 1 || 
							GameData.levelTiles [ ( px + 12 - 6 ) / GameData.tileWidth ][ nextPiy / GameData.tileHeight ] == 1 ) {
							velocityY = 0;
					}
				}
		}
	
	/** this method checks the tiles at and under the player's feet for
		items, hazards, breakable blocks and jump boards
	*/
	private void checkTiles() 
		{
			nextTileI = ( px + 12 ) / GameData.tileWidth;
			// velocityY is added so item pickups follow where the player is about to move this
			// tick.
			nextTileJ = ( py + velocityY) / GameData.tileHeight;
	
			// Row and column 0 are skipped, and the exception catch in update() covers lookups
			// past the map edge.
			if ( nextTileI > 0 && nextTileJ > 0 ) 
				{
					// tile at the player's position
					nextTileType = GameData.levelTiles[nextTileI][nextTileJ];
					switch (nextTileType) 
						{
	                		case 4:
	                			GameData.levelTiles[nextTileI][nextTileJ] = 0;
								LevelLayerManager.tileLayer.setCell ( nextTileI, nextTileJ, 0 );
	                			LevelLayerManager.spareCount++;
	                			break;
							case 10:
								GameData.levelTiles[nextTileI][nextTileJ] = 0;
								LevelLayerManager.tileLayer.setCell ( nextTileI, nextTileJ, 0 );
								GameData.maxLives++;
								break;
	            		}

					if ( nextTileJ + 1 > 0 ) 
						{
	                		// underplayer tile
	                		nextTileType = 
							GameData.levelTiles 
							[ nextTileI ] [ nextTileJ + 1 ];
	                		
	                		switch (nextTileType) 
								{
									case 10:
										GameData.levelTiles[nextTileI][nextTileJ + 1] = 0;
										LevelLayerManager.tileLayer.setCell ( nextTileI, nextTileJ + 1, 0 );
	
										GameData.maxLives++;
										break;
									case 4:
										GameData.levelTiles[nextTileI][nextTileJ + 1] = 0;
										LevelLayerManager.tileLayer.setCell ( nextTileI, nextTileJ + 1, 0 );
	
										LevelLayerManager.spareCount++;
										break;
									case 5:
										// Traps hurt only when traps are active and the player has
										// no immunity powerup; loseLife() keeps its own cooldown.
										if ( LevelLayerManager.trapsActive && !immunityPowerup ) {
												loseLife();
										}
										break;
									case 7:
										// Fire sets intoFire only on the ground; any other tile
										// type under the feet (default branch) clears it.
										if ( !invinciblePowerup && !airborned ) {
												if ( !intoFire ) {
														this.setFrameSequence( hurt );
												}
												walking = false;
												intoFire = true;
										}
										break;
								 	case 30:
										// Standing on a breakable block starts a 20-tick
										// countdown; at zero both this tile and the one below are
										// cleared and the cell below is drawn as 16.
										if ( breakableHits > 0 ) {
											
												breakableHits--;
				
												if ( breakableHits == 0 ) {
														GameData.levelTiles
														[ nextTileI ][ nextTileJ + 1 ] = 0;
														GameData.levelTiles
														[ nextTileI ] [ nextTileJ + 2 ] = 0;
														
														LevelLayerManager.tileLayer.setCell ( nextTileI, 
														nextTileJ + 2, 16 );
												}
										} else {
												breakableHits = 20;
										}
										break;
									// Jump boards 32 to 34 fire only while down is held on the
									// ground: 32 straight up at 25, 33 and 34 at 15 up and 15 to
									// the left or right.
									case 32:
										if ( GameScreen.downHeld && !airborned ) {
												this.setFrameSequence( jump );
												airborned = true;
												isIdle = false;
												walking = false;
												velocityY = -25;
										}
										break;
									case 33:
										if ( GameScreen.downHeld && !airborned ) {
												this.setFrameSequence( jump );
												airborned = true;
												isIdle = false;
												walking = false;
												velocityY = -15;
												velocityX = -15;
										}
										break;
									case 34:
										if ( GameScreen.downHeld && !airborned ) {
												this.setFrameSequence( jump );
												airborned = true;
												isIdle = false;
												walking = false;
												velocityY = -15;
												velocityX = 15;
										}
										break;
									default:
										intoFire = false;
										// Leaving a breakable block resets its countdown, so the
										// 20 ticks must be spent standing on it without a break.
										breakableHits = 0;
										break;
	                		}
	            		}
	        	}
		}
	
	/**
	*	this method updates velovityY to climbing upward or downward when u 
	*	enter or exit a ladder zone
	**/
	private void climbLadder( int dir ) 
		{
			// The climb frames are set only on the first climb tick so the animation is not
			// restarted every tick.
			if ( !climbing && onLadder ) 
				{
					this.setFrameSequence( climb );
					climbing = true;
				}
			velocityX = 0;
			// Ladder speed is 5 pixels per tick; dir is -1 for up and 1 for down.
			velocityY = dir * 5;
		}
	
	/** updates velocityX to move left or right
    **/
	private void moveHorizontal( byte dir ) 
		{
			// The frame and flip are changed only when starting to walk or turning, so holding a
			// key keeps the walk animation running.
			if ( !walking || dir != direction ) 
				{
					if ( !airborned ) 
						{
							this.setFrameSequence ( walk );
							walking = true;
						}
					if ( dir == 1 ) {
							this.setTransform ( TRANS_NONE );
					} else {
							this.setTransform ( TRANS_MIRROR );
					}
				}
			direction = dir;
			isIdle = false;
			
			if ( airborned ) {
					
					if ( direction == 1 ) {
							// In the air the speed is fixed at moveSpeed + 2; on the ground it
							// rises 1 per tick up to moveSpeed, e.g. 3 ticks to reach 3.
							velocityX = moveSpeed + 2;
					} else {
							velocityX = -moveSpeed - 2;
					}
			} else {
					if ( direction == 1 ) {
							if ( velocityX < moveSpeed ) {	
									velocityX++;
							}
					} else {
							if ( velocityX > -moveSpeed ) {	
									velocityX--;
							}
					}
			}
	
		}
	
	/**
	* 	updates velocity to start jump
	**/
	private void startJump() 
		{
			this.setFrameSequence( jump );
			airborned = true;
			isIdle = false;
			walking = false;
			velocityY = -jumpPower;
		}
	
	/** this method starts a short suck of the sucker
	**/
	private void suck() 
		{
			if ( !sucking )
			{
				this.setFrameSequence( slide );
				sucking = true;
				isIdle = false;
				walking = false;
				// The suck lasts 5 ticks, counted down in update().
				suckTimer = 5;
				
				if ( !airborned ) {
						velocityX = 0;
				}
			}
		}

	// transforms around the player's centre instead of the top left corner
	public final void setTransform( int e_transform )
		{
			// The sprite is 25 pixels wide; 12,12 is used as the pivot so mirroring keeps the
			// player in place, then the pivot goes back to the corner.
			defineReferencePixel( 12, 12 );							
			super.setTransform ( e_transform );
			defineReferencePixel( 0, 0 );
		}
	
	/** this method is fired when the player lose 1 health point
	**/
	public final void loseLife() 
		{
			if ( immunityCounter <= 0 ) {			
					// 70 ticks of immunity means one hit costs only one life even when an enemy
					// keeps touching the player.
					immunityCounter = 70;
					GameData.maxLives--;
					velocityX = 0;
			}
		}
	
	/**
	*	updates the player variables from the collected powerups
	**/
	private void applyPowerups() 
		{
			immunityPowerup = GameData.itemOwned[0];
		
			// Jump power is 18 with the jump powerup, 15 without.
			jumpPower = GameData.itemOwned[1] ? ( byte ) ( 18 ) : ( byte ) ( 15 );
			rangedpower = GameData.itemOwned[2] ? 3 : 0;
			
			suckerRange = GameData.itemOwned[3] ? 25 : 15;
			
			invinciblePowerup = GameData.itemOwned[4];
			noEnemyDamage = GameData.itemOwned[5];
			
			// Speed is 5 with the speed powerup, 3 without.
			moveSpeed = GameData.itemOwned[6] ? ( byte ) ( 3 + 2 ) :
				( byte ) ( 3 );
			if (GameData.itemOwned[7])
				{
					snowballCount = 3;
					Image img = null;
					try
						{
							img = Image.createImage("/data/snowBall.png");
						}
					catch (IOException ex)
						{

						}
					// If the image fails to load, img stays null and is passed to the Sprite
					// constructor anyway.
					snowball = new Sprite(img);
					snowball.setVisible(false);
					snowball.setPosition(-10, -10);
				}
			else
				{
					snowballCount = 0;
					snowball = null;
				}
			potionCount = GameData.itemOwned[8] ? 3 : 0;
			ninjaSuit = GameData.itemOwned[9];

			if (GameData.currentLevel == 3)
				{
					try
						{
							if (ninjaSuit)
								{
									this.setImage(Image.createImage("/data/TbusterNinja.png"), 25, 40);
								}
							else
								{
									this.setImage(Image.createImage("/data/Tbuster.png"), 25, 40);
								}
						}
					catch (Exception e)
						{

						}
					// Only player type 3 reads powerup 10 and overrides it.
					suckerRange = GameData.itemOwned[10] ? 35 : 15;
				}

			heatSensor = GameData.itemOwned[11];
		}
}
