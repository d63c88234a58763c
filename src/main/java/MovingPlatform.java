/*
 * Moves a sprite platform back and forth along one axis from its start cell and carries the player
 * while the player stands on it. The constructor picks the axis and direction from the cell code;
 * movePlatform, called each frame, turns the platform around past range pixels and then sets the
 * player's shared movement fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MovingPlatform extends Sprite {

	public int startX, startY;
	public int velocityX = 0, velocityY = 0;
	public int range = 30;
	public boolean onPlatform = false;

	public Player2 player;

	public MovingPlatform(Player2 player, int index, int startX, int startY) throws IOException {
		super(Image.createImage("/data/platform" + GameData.currentLevel + ".png"));
		this.startX = startX;
		this.startY = startY;
		this.player = player;
		// startX and startY hold cell coordinates; the position is in pixels.
		this.setPosition(startX * GameData.tileWidth, startY * GameData.tileHeight);
		// Code 11 moves right, 12 up, 13 left and 14 down, at 2 pixels per frame; any other code
		// leaves the platform still.
		switch (index) {
		case 11:
			velocityX = 2;
			break;

		case 12:
			velocityY = -2;
			break;

		case 13:
			velocityX = -2;
			break;

		case 14:
			velocityY = 2;
			break;
		}
	}

	public final int movePlatform() {
		
		// The turn happens only after the offset exceeds range, so with range 30 and steps of 2
		// the platform reaches 32 pixels before it heads back.
		if (Math.abs(this.getX() - startX * GameData.tileWidth) > range
				|| Math.abs(this.getY() - startY * GameData.tileHeight) > range) {
			velocityX = -velocityX;
			velocityY = -velocityY;
		}
		this.move(velocityX, velocityY);

		// The player counts as standing on the platform when the feet are within 10 pixels of its
		// top, the centres are within 16 pixels, and the player is grounded or falling. The player
		// is then placed 39 pixels above the top and takes the platform's speed unless walking or
		// airborne.
		if (Math.abs(((Player2.py + 40) - this.getY())) < 10
				&& Math.abs((player.getX()+12) - (this.getX()+10)) < 16
				&& (!Player2.airborned || Player2.velocityY > 0)) {
			Player2.sliding = true;
			if (!Player2.walking)
				Player2.velocityX = velocityX;
			player.setPosition(player.getX(), this.getY() - 39);
			Player2.gravity = -3;
			if (!Player2.airborned)
				Player2.velocityY = velocityY;
			Player2.airborned = false;
			Player2.falling = false;
			onPlatform = true;
		}
		else if (onPlatform){
			Player2.sliding = false;
			onPlatform = false;
		}
		return 0;
	}
}
