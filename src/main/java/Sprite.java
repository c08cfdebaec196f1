import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * the 2D animation engine
 */
public final class Sprite
{
	// X coordinate, Y coordinate, width, height
	public byte[][]	rects;	
	/** palette ID, rectangle ID, flip mode, dx, dy */
	public byte[][][]	parts;	
	/** frame size width, frame size height */
	public byte[][]	sizes;	
	/** x delta, y delta, duration, flip, frame size ID */
	public byte[][][]	frames;	
	/** frame ids */
	public int[]		order;	
	/** flip mode */
	public short[]		flags;	

	// width used when flipping horizontally
	public int	width;
	// height used when flipping vertically
	public int	height;	
	// offset of the animation
	public int	animIndex;		
	public int	frameTick;		
	// offset of the current frame
	public int	frameIndex;		
	
	// playback mode: once	
	public static int MODE_ONCE = 1;	
	// playback mode: loop
	public static int MODE_LOOP = 2;	
	// playback mode: finished
	public static int MODE_HOLD = 3;	
	
	public int		repeats = 0;			// repeat times
	public int		playMode = MODE_LOOP;	// animation mode
		
	public boolean finished = false;

	public byte attackMode, type, patrolBudget, idleTimer;
	public byte sightRange, hurtTop, speed;
		
	/** absolute coordinate X */
	public int	posX;	
	/** absolute coordinate Y */
	public int	posY;	
		
	public byte	hp;
	public boolean	dead = false;

	public byte	facing;
	public byte action, side;

	public byte	state;
	public byte dx, dy;
	public byte progress;
	public byte weapon, jumpStep, cooldown, restTimer;

	public byte layer;
	
	/**
	 * set sprite location on screen
	 * @param x sprite location x
	 * @param y sprite location y
	 */
	public final void setPosition(int x,int y)
	{
		posX = x;
		posY = y;
	}

	/**
	 * move the sprite
	 * @param dx the number of pixels to move in the x axis direction
	 * @param dy the number of pixels to move in the y axis direction
	 */
	public final void translate(int dx, int dy)
	{
		posX += dx;
		posY += dy;
	}

	/**
	 * draw sprite
	 * @param g graphics object
	 */
	public final void drawSprite(Graphics g, short[][] curObjects, Image tileset)
	{
		// use sprite's location
		int tempX = posX - GameScreen.cameraX;

		// use sprite's location
		int tempY = posY - GameScreen.cameraY + 16;
	
		drawFrame(tempX,tempY,g);

		// Each state draws one tile from curObjects above the sprite. Each row is tile x, tile y,
		// width, height in the tileset image, and the image is drawn shifted so that the clip
		// shows only that tile.
		switch(state)
		{
		case 1:
			tempX -= 10;	// position
			tempY -= 28;	// position
			tempY -= curObjects[0][3];
			
			g.setClip(tempX,tempY,curObjects[0][2],curObjects[0][3]);
			// The value 20 is Graphics.TOP|Graphics.LEFT.
			g.drawImage(tileset,tempX-curObjects[0][0],tempY-curObjects[0][1],20);					
			break;
		case 2:
			tempX -= 10;	// position
			tempY -= 30;	// position
			tempY -= curObjects[1][3];

			g.setClip(tempX,tempY,curObjects[1][2],curObjects[1][3]);
			g.drawImage(tileset,tempX-curObjects[1][0],tempY-curObjects[1][1],20);					
						
			break;
		case 3:
			tempX -= 10;	// position
			tempY -= 30;	// position
			tempY -= curObjects[8][3];

			g.setClip(tempX,tempY,curObjects[8][2],curObjects[8][3]);
			g.drawImage(tileset,tempX-curObjects[8][0],tempY-curObjects[8][1],20);					
			break;
		case 10:
			GameScreen.drawBar(g,0,0xff00,tempX-20,tempY-50,40,7,100,progress);
			break;
		}
	}

	/**
	 * The animation data arrays are shared, not duplicated, and only playback state is copied. The
	 * copy is also registered in SpriteLoader.sprites.
	 */
	public final Sprite copy()
	{
		Sprite copy = new Sprite();
	
		copy.rects = this.rects;
		copy.parts = this.parts;
		copy.sizes = this.sizes;
		copy.frames = this.frames;
		copy.order = this.order;
		copy.flags = this.flags;
					
		copy.width = this.width;
	
		copy.height = this.height;
	
		copy.animIndex = this.animIndex;
	
		copy.frameTick = this.frameTick;
	
		copy.frameIndex = this.frameIndex;
		
		copy.repeats = this.repeats;
	
		copy.playMode = this.playMode;
	
		copy.finished = this.finished;

		SpriteLoader.sprites.addElement(copy);
	
		return copy;
	}

	/**
	 * create a sprite
	 * @param in input stream
	 * @param offsetX X offset
	 * @param offsetY Y offset
	 */
	public Sprite(byte[][] paletteIndex, java.io.InputStream in, int offsetX, int offsetY,int width,int height)
	{
		this.width = width;
		this.height = height;
		
		// buffer for the two palette bytes of each part
		byte[] buffer = new byte[16];

		// read rectangles
		short count = SpriteLoader.readShort(in);
		rects = new byte[count][];
		for( int i=0; i<count; i++ )
		{
			rects[i] = new byte[4];		
			// Shorts are narrowed to byte, so coordinates and sizes must fall within -128..127.
			rects[i][0] = (byte) SpriteLoader.readShort(in);
			rects[i][1] = (byte) SpriteLoader.readShort(in);
			rects[i][2] = (byte) SpriteLoader.readShort(in);
			rects[i][3] = (byte) SpriteLoader.readShort(in);
		}
		
		// read image parts
		short count2 = SpriteLoader.readShort(in);
		parts	= new byte[count2][][];
		sizes	= new byte[count2][];
		for( int j=0; j<count2; j++ )
		{
			short count3 = SpriteLoader.readShort(in);
		
			// read current frame size	
			sizes[j] = new byte[2];
			sizes[j][0]	 = (byte) SpriteLoader.readShort(in);	
			sizes[j][1]	 = (byte) SpriteLoader.readShort(in);
		
			parts[j] = new byte[count3][];
			for( int k=0; k<count3; k++ )
			{
				parts[j][k] = new byte[5];
				try
				{
					in.read(buffer,0,2);
				}
				catch(Exception e)
				{
				}
		
				// An unmatched palette key falls back to image 0.
				short imgId = 0;
				for( int i=0; i<paletteIndex.length; i++ )
				{
					if(paletteIndex[i][0] == buffer[1] )
					{
						imgId = paletteIndex[i][1];
						break;
					}
				}

				parts[j][k][0]	 = (byte)(imgId & 0xff);	
				parts[j][k][1]	 = (byte) SpriteLoader.readShort(in);
				// Flip values are masked to 0..3: bit 0 is horizontal and bit 1 is vertical.
				parts[j][k][2]	 = (byte)(SpriteLoader.readShort(in) & 3);
				parts[j][k][3]	 = (byte) SpriteLoader.readShort(in);
				parts[j][k][4]	 = (byte) SpriteLoader.readShort(in);
			}
		}
		
		// read frames
		short frameCount = SpriteLoader.readShort(in);
		frames	= new byte[frameCount][][];
		order	= new int[frameCount];
		flags	= new short[frameCount];
		for( int j=0; j<frameCount; j++ )
		{
			// order starts as the identity mapping of animations.
			order[j] = j;
			// read frame entries
			short count3 = SpriteLoader.readShort(in);
			flags[j] = (short)(SpriteLoader.readShort(in) & 3);
		
			frames[j] = new byte[count3][];
			for( int k=0; k<count3; k++ )
			{
				frames[j][k] = new byte[5];
				frames[j][k][0]	= (byte)(SpriteLoader.readShort(in) - offsetX);	// x
				frames[j][k][1]	= (byte)(SpriteLoader.readShort(in) - offsetY);	// y
				frames[j][k][2]	= (byte) SpriteLoader.readShort(in);					// tick length
				frames[j][k][3]	= (byte)(SpriteLoader.readShort(in) & 3);				// flip
				frames[j][k][4]	= (byte) SpriteLoader.readShort(in);
			} // end read single frame
		} // end read all frames
	}

	public Sprite()
	{
	}
		
	//*************************************************************************
	//		 private methods
	//*************************************************************************

	/**
	 * draw an image part
	 * @param anchorX X variable
	 * @param anchorY Y variable
	 * @param id id of the image part
	 * @param t graphics
	 * @param mode how the image part should be flipped 
	 */
	private final void drawParts(int anchorX, int anchorY, int id, Graphics t, int mode)
	{
		int x = anchorX, y = anchorY;

		/**
		 * calculate position according to rotation
		 */
		switch( mode )
		{
		case 0:		// normal
			x = anchorX + frames[animIndex][frameIndex][0];	
			y = anchorY + frames[animIndex][frameIndex][1];
			break;
		case 1:		// flipped horizontally 
			// For a horizontal mirror, the frame's x is measured from the right edge using the
			// width. For example, width 32, offset 4 and size 10 give anchorX+18.
			x = anchorX + width - frames[animIndex][frameIndex][0] - sizes[frames[animIndex][frameIndex][4]][0];
			y = anchorY + frames[animIndex][frameIndex][1];
			break;
		case 2:		// flipped vertically
			x = anchorX + frames[animIndex][frameIndex][0];	
			y = anchorY + height - frames[animIndex][frameIndex][1] - sizes[frames[animIndex][frameIndex][4]][1];
			break;		
		case 3:		// flipped both horizontally and vertically 
			x = anchorX + width - frames[animIndex][frameIndex][0] - sizes[frames[animIndex][frameIndex][4]][0];
			y = anchorY + height - frames[animIndex][frameIndex][1] - sizes[frames[animIndex][frameIndex][4]][1];
			break;
		}

		// XOR combines the animation flip with the frame flip, so a double mirror cancels out.
		int flipMode = mode^frames[animIndex][frameIndex][3];

		// draw group
		for( int tmp1=0; tmp1<parts[id].length; tmp1++ )
		{
			int dx = 0, dy = 0;
				
			// set according to the flip parameter
			switch(flipMode)
			{
			case 0:
				dx = x + parts[id][tmp1][3];
				dy = y + parts[id][tmp1][4];
				break;
			case 1:	// h mirror
				dx = x + sizes[id][0] - parts[id][tmp1][3] - rects[parts[id][tmp1][1]][2];
				dy = y + parts[id][tmp1][4];
				break;
			case 2:		// v mirror
				dx = x + parts[id][tmp1][3];
				dy = y + sizes[id][1] - parts[id][tmp1][4] - rects[parts[id][tmp1][1]][3];
				break;
			case 3: // hv mirror
				dx = x + sizes[id][0] - parts[id][tmp1][3] - rects[parts[id][tmp1][1]][2];
				dy = y + sizes[id][1] - parts[id][tmp1][4] - rects[parts[id][tmp1][1]][3];
				break;
			}

			Image img = (Image)SpriteLoader.images.elementAt(parts[id][tmp1][0]);

			// only unflipped parts are drawn
			switch( flipMode^parts[id][tmp1][2] )
			{
			case 0:
				t.setClip(dx,dy,rects[parts[id][tmp1][1]][2],rects[parts[id][tmp1][1]][3]);
				t.drawImage(img,dx-rects[parts[id][tmp1][1]][0],dy-rects[parts[id][tmp1][1]][1],20);
				break;
			}
		}
	}

	////////////////////////////////////////
	// Public methods
	/////////////////////////////////////////

	/**
	 *	draw frame at (x,y)
	 *	@param x x coordinate
	 *	@param y y coordinate
	 *	@param g graphics
	 */
	public final void drawFrame(int x, int y, Graphics g)
	{
		if(!finished )
		{
	    	//draw image
			drawParts(x,y,frames[animIndex][frameIndex][4],g,flags[animIndex]);
		}
	}

	public final void advance()
	{
		// repeats of 0 means stopped. setAnimation with repeats 0 freezes on the current frame.
		if( repeats == 0 ) return;

		// A frame lasts its tick length. For example, a duration of 3 shows for 3 calls, with
		// frameTick at 0, 1 and 2.
		if( frames[animIndex][frameIndex][2] > frameTick + 1 )
		{
			frameTick++;
		}
		else
		{
			frameTick = 0;
			if( frames[animIndex].length - 1 > frameIndex )
			{
				frameIndex++;
			}
			else
			{   
    				repeats--;
				
				// In loop mode, repeats goes negative and never reaches 0 again, so playback keeps
				// looping. In once mode the sprite stays on its last frame, and in hold mode it
				// stops drawing.
				if( playMode == MODE_LOOP || repeats != 0 )
				{
					frameIndex = 0;
				}
				else if( playMode == MODE_HOLD )
				{
					finished = true;
				}
			}
		}
	}

	public final void setAnimation(int ix, int mode, int repeats)
	{
		// Setting the same animation while it is still playing does not restart it, so calling
		// this every tick is harmless.
		if( ix != this.animIndex || this.repeats == 0 )
		{
			this.animIndex = ix;
			this.frameIndex = 0;
			this.frameTick = 0;
		}

		finished = false;
		
		this.repeats = repeats;
		this.playMode = mode;
	}	
}
