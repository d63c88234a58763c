/*
 * Drives one walking enemy sprite that paces back and forth around its start tile, faces the way
 * it moves, hurts the shared player on contact, and steps its animation every third tick; update()
 * is called once per frame and does all of this in order.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Enemy2 extends Sprite {

	public int tileX; // enemy horizontal tile index in the tiled layer
	public int speedX = 0;
	public int offsetY = 0;  // vertical offset added to the start position
	public int animTimer = 0;
	public int range;
	public int centerX;
	public int centerY;
	public int pdamage;
	
	public static Player2 player;
	
	public Enemy2 ( Player2 player, Image img, int id, int cols, int rows, int tx, int ty) {
			super ( img, cols, rows );
	
			// The Sprite constructor takes frame width and height, so these hold half a frame, the
			// sprite's centre offset.
			centerX = cols / 2;
			centerY = rows / 2;
			this.tileX = tx;
			// Static, so each new enemy replaces the player reference used by every enemy.
			Enemy2.player = player;
			
			// Any other id keeps speed 0 and range 0, so the enemy stands still.
			switch ( id ) {

                case 8:
                    this.setFrameSequence ( GameData.monsterFrames );
                    this.speedX = 2;
                    this.range = 100;
                    break;
                case 9:
                    this.setFrameSequence ( GameData.monster2Frames );
                    this.range = 100;
                    this.speedX = 3;
                    break;
                case 35:
                    this.setFrameSequence ( GameData.monster3Frames );
                    this.speedX = 2;
                    this.range = 100;
                    break;
			}
            // position the enemy to its tiles cell position considering he is going to walk on
            this.setPosition ( tx * GameData.tileWidth, ty * GameData.tileHeight + this.offsetY );
	}
	
	public final int update()
		{
			pdamage = 0;
		
			// Example: tileX 5 with 20-pixel tiles anchors at 100; a centre at 202 is 102 away,
			// more than range 100, so the speed flips.
			if ( Math.abs ( this.getX() + centerX - tileX * GameData.tileWidth ) > 
						this.range) 
			{
				this.speedX = -this.speedX;
			}
			if ( this.speedX < 0 ) 
				{
					this.defineReferencePixel ( centerX, centerY );
					this.setTransform ( TRANS_NONE );
				} 
			else 
				{
					this.defineReferencePixel ( centerX, centerY );
					this.setTransform ( TRANS_MIRROR );
				}
			this.defineReferencePixel ( 0, 0 ); 
		
			// player touching enemy
			if ( !player.noEnemyDamage && Math.abs ( player.getX() + 12 - 
					( this.getX() + centerX ) ) < 32 && 
						Math.abs ( player.getY() + 20 - 
								( this.getY() + centerY ) ) < 30 ) 
				{
					player.loseLife();
				}
			
			// animation frames	
			if ( this.animTimer == 0 ) {
					this.nextFrame ( );
			}
			// The timer cycles 0, 2, 1, 0, so nextFrame runs once every three calls.
			this.animTimer = ( this.animTimer == 0 ) ? 2 : this.animTimer - 1;
		
			// and walking
			this.move ( this.speedX, 0 );
		
			return this.pdamage;
		}
}
