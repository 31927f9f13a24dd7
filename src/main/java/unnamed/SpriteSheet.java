package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads a PNG atlas plus a .bin file of big-endian frame and sequence tables with the same base
 * path.
 */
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
				// Each frame starts with six shorts (source x, source y, width, height, axis x,
				// axis y), then 4 more shorts per count unit.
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

				// The loop type is read before the frame numbers but stored as the final element.
				sequences[i][sequences[i].length-1] = loopType;
			}
			
			stream.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Frame numbers are 1-based, and their sign is ignored.
	 */
	public void drawFrame(Graphics g, short frame, int x, int y, boolean flip)
	{
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		
		short [] frame_Dat = frames[Math.abs(frame)-1];
		
		int roll = 0;
		int pitch = 0;
		
		short regX = frame_Dat[0];
		short regY = frame_Dat[1];
		
		short frameWidth = frame_Dat[2];
		short frameHeight = frame_Dat[3];
		
		short axisX = frame_Dat[4];
		short axisY = frame_Dat[5];
		
		if(flip)
		{
			// Position the frame relative to its axis point
			int offsetX = regX-axisX;
			
			// Clip origins below zero are cut off, so the clip stays at zero or above.
			if(x + offsetX < 0)
				roll = -(x + offsetX);
				
			int offsetY = frame_Dat[1]-axisY;
			
			if(y + offsetY < 0)
				pitch = -(y + offsetY);

			g.setClip(x + offsetX + roll, y + offsetY + pitch, frameWidth-roll, frameHeight-pitch);
			// Offsetting the whole atlas by the source position puts only that frame inside the
			// clip rectangle.
			g.drawImage(image, x + offsetX - regX, y + offsetY - regY, Graphics.TOP|Graphics.LEFT);
		}else
		{
			if(x < 0)
				roll = -x;

			if(y < 0)
				pitch = -y;

			g.setClip(x + roll, y + pitch, frameWidth-roll, frameHeight-pitch);
			g.drawImage(image, x - regX, y - regY, Graphics.TOP|Graphics.LEFT);
		}
		
		g.setClip(oldX,oldY,oldW,oldH);
	}
	
	/**
	 * Uses the same 1-based, sign-free frame numbering as drawFrame.
	 */
	public short getFrameWidth(short frame)
	{
		return frames[Math.abs(frame)-1][2];
	}
	
	public short getFrameHeight(short frame)
	{
		return frames[Math.abs(frame)-1][3];
	}
}
