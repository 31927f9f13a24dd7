/*
 * Loads an image and a binary table of frame rectangles and animation sequences sharing one base
 * path, then draws single frames by clipping to a frame's rectangle and drawing the whole image
 * offset so that region lands at the target.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	public short[][] frames;
	public short[][] sequences;
	public Image image;

	public SpriteSheet(String path)
	{
		try
		{
			this.image = Image.createImage("/" + path + ".png");

			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + path +".bin"));
			
			frames = new short[stream.readShort()][];
			
			for(int i = 0; i < frames.length; i++)
			{
				// Each frame holds six fixed shorts (region x and y, width, height, axis x and y)
				// plus four more per count read here.
				frames[i] = new short[stream.readByte()*4+6];
				
				for(int j = 0; j < frames[i].length; j++)
				{
					frames[i][j] = stream.readShort();
				}
			}
			
			sequences = new short[stream.readShort()][];
			
			for(int i = 0; i < sequences.length; i++)
			{
				sequences[i] = new short[stream.readShort()+1];
				
				byte loopType = stream.readByte();
				
				for(int j = 0; j < sequences[i].length-1; j++)
				{
					sequences[i][j] = stream.readShort();
				}

				// The loop type byte is stored as the sequence's last element, after its entries.
				sequences[i][sequences[i].length-1] = loopType;
			}
			
			stream.close();
		}
		catch (Exception e)
		{
		}
	}

	public void drawFrame(Graphics g, short frame, int x, int y, boolean anchored)
	{
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		
		// Frame numbers start at 1 and their sign is ignored, so frames 3 and -3 share data.
		short [] frameData = frames[Math.abs(frame)-1];
		
		int cutX = 0;
		int cutY = 0;
		
		short regX = frameData[0];
		short regY = frameData[1];
		
		short frameWidth = frameData[2];
		short frameHeight = frameData[3];
		
		short axisX = frameData[4];
		short axisY = frameData[5];
		
		if(anchored)
		{
			// Position the frame relative to its axis point
			int offsetX = regX-axisX;
			
			if(x + offsetX < 0)
				cutX = -(x + offsetX);
				
			int offsetY = regY-axisY;
			
			if(y + offsetY < 0)
				cutY = -(y + offsetY);

			g.setClip(x + offsetX + cutX, y + offsetY + cutY, frameWidth-cutX, frameHeight-cutY);
			// Image origin is the frame's position minus its region offset.
			g.drawImage(image, x + offsetX - regX, y + offsetY - regY, Graphics.TOP|Graphics.LEFT);
		}else
		{
			if(x < 0)
				cutX = -x;

			if(y < 0)
				cutY = -y;

			g.setClip(x + cutX, y + cutY, frameWidth-cutX, frameHeight-cutY);
			g.drawImage(image, x - regX, y - regY, Graphics.TOP|Graphics.LEFT);
		}
		
		g.setClip(oldX,oldY,oldW,oldH);
	}
	
	public short getFrameWidth(short frame)
	{
		return frames[Math.abs(frame)-1][2];
	}
	
	public short getFrameHeight(short frame)
	{
		return frames[Math.abs(frame)-1][3];
	}
}
