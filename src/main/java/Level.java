/*
 * Reads a binary map file and a tileset image, both picked by GameData.currentLevel, and builds a
 * TiledLayer plus a parallel cell grid. Headers for earlier stages are skipped until the one for
 * GameData.currentStage is reached. Each header field and each map cell takes two bytes.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

// Tile Map Loader
public final class Level { 
	public int[][] cells;
	public TiledLayer tileLayer;
	public int rows,columns,tileWidth,tileHeight;
	public final void loadLevel(){
		byte [] bb=new byte[2];
		InputStream in=null;
		try{				
			in = this.getClass().getResourceAsStream("/data/level"+GameData.currentLevel+".bin");
			Image image= Image.createImage("/data/tileset"+GameData.currentLevel+".png");
			in.read(bb);		  
			// Each header field is its two bytes added together, so bytes 12 and 8 give 20 rows.
			rows=bb[0]+bb[1];
			in.read(bb);
			columns=bb[0]+bb[1];
			in.read(bb);
			tileWidth=bb[0]+bb[1];
			in.read(bb);
			tileHeight=bb[0]+bb[1];
			for(int lev=1;lev<GameData.currentStage;lev++){
			    // Each stage's cell data is two bytes per cell plus one separator byte, so a 10 by
			    // 20 stage skips 401 bytes.
			    in.skip((2*rows*columns+1));//1 offset before the next level read
				in.read(bb);
				rows=bb[0]+bb[1];
				in.read(bb);
				columns=bb[0]+bb[1];
				in.read(bb);
				tileWidth=bb[0]+bb[1];
				in.read(bb);
				tileHeight=bb[0]+bb[1];	
			}
		    // Indexed [column][row], the same order TiledLayer.setCell takes.
		    cells = new int[columns][rows];
			tileLayer = new TiledLayer(columns, rows, image, tileWidth, tileHeight);
			for(int i=0;i<rows;i++){
				for(int i1=0;i1<columns;i1++){
					in.read(bb);
					tileLayer.setCell(i1, i, bb[0]);
					// The first byte is the tile index. Tiles 1 to 9 mark the cell as 1, and any
					// other tile stores the second byte.
					if(bb[0]>0&&bb[0]<10){cells[i1][i]=1;}else{
						cells[i1][i]=bb[1];
					}
				}
			}
		}catch(Exception ie){}
		try{in.close();}catch(Exception ie){}
	}
}
