/*
 * Draws a titled list box with a proportional scrollbar and tracks a selection that moves one row
 * at a time. layout copies the strings, builds a table from list position to original index and
 * derives the row metrics from the box size and the font. The select and remove methods update
 * selected and firstVisible, which paint reads to pick the visible rows, the highlight and the
 * thumb.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollList
{	
	private int itemCount;
	private String []items;
	/**
	 * Maps each list position to that item's index in the array passed to layout; getSelectedValue
	 * and selectByValue work in these original indices.
	 */
	private byte[] indices;
	/**
	 * The array as passed to layout, left unchanged by removeItem, so removeItem's index and
	 * setHeight both refer to it.
	 */
	private String[] labels;
	private int left;
	private int top;
	private int width;
	private int height;
	private byte selected;
	/**
	 * Position of the item in the top row; selection moves keep selected between firstVisible and
	 * firstVisible+visibleRows-1.
	 */
	private byte firstVisible;
	
	private byte visibleRows;
	private byte rowHeight;

	private String title;

	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Text column width: the box width less the side borders and the 11-pixel scrollbar with its
	 * gap.
	 */
	private short textWidth;
	private short innerX;
	private short innerY;
	private short innerHeight;
	private short trackHeight;
	
	private boolean wrap;

	public ScrollList(String title, String [] items, int left, int top, int width, int height, boolean wrap)
	{
		this.title = title;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.wrap = wrap;
		
		layout(items);
	}
	
	public void setHeight(int height)
	{
		this.height = height;
		
		layout(labels);
	}
	
	private void layout(String [] items)
	{
		this.items = new String[items.length];
		
		for(int i = 0; i < items.length; i++)
		{
			this.items[i] = items[i];
		}
		
		this.labels = new String [items.length];
		this.indices = new byte[items.length];
		
		for(byte i = 0; i < items.length; i++)
		{
			this.labels[i] = items[i];
			this.indices[i] = i;
		}
		
		this.itemCount = items.length;
		
		innerX = (short) (left + 3);
		innerY = (short) (top + 6 + 10);
		// Height left below the title bar and margins.
		innerHeight = (short) (height - (3 + 6) - 10);
		
		
		rowHeight = (byte) (font.getHeight() + 4);
		visibleRows = (byte)(innerHeight/rowHeight);
		
		// Snap the inner region to a whole number of rows and grow the box to match
		short actualInnerHeight = (short) (visibleRows*rowHeight + 4);
		// With a 12-pixel font, rowHeight is 16; a height of 100 gives innerHeight 81 and
		// visibleRows 5, so actualInnerHeight is 84 and the box grows to 103.
		height += actualInnerHeight - innerHeight;
		innerHeight = actualInnerHeight;
		
		textWidth = (short) (width-6 - 11-2);
		trackHeight = (short) (innerHeight - 6);
		
		this.selected = indices[0];
		this.firstVisible = this.selected;
	}
	
	public void selectByValue(int v)
	{
		for(int i = 0; i < itemCount; i++)
		{
			if(this.indices[i] == v)
			{
				// Set one past the match so that selectPrevious steps back onto it and scrolls up
				// if it lies above the view; the check below scrolls down if it lies below.
				this.selected = (byte) (i+1);
				
				selectPrevious();
				
				if(this.firstVisible + this.visibleRows <= this.selected)
				{
					this.firstVisible = (byte) (this.selected - this.visibleRows + 1);
				}
				
				break;
			}
		}
	}
	
	public int getSelectedValue()
	{
	    // Returns the item's original index, not its current position.
	    return this.indices[selected];
	}

	public synchronized void removeItem(int index)
	{
		if(index < 0 || index >= labels.length)
		{
			return;
		}
		
		// index refers to the original list; the matching entry is removed from items and indices
		// together, and the view resets to the top.
		for(int i = 0; i < itemCount; i++)
		{
			if(this.items[i] == this.labels[index])
			{
				for(int j = i; j < itemCount-1; j++)
				{
					this.items[j] = this.items[j+1];
					this.indices[j] = this.indices[j+1];
				}
				
				this.itemCount--;
				this.selected = 0;
				this.firstVisible = 0;
				
				break;
			}
		}
	}
	
	public synchronized void selectNext()
	{
		if(this.selected < this.itemCount-1)
		{
			this.selected++;

			// Scrolls so the new selection becomes the bottom row, e.g. with 5 rows, moving from 4
			// to 5 sets firstVisible to 1.
			if(this.selected >= this.firstVisible+this.visibleRows)
			{
				this.firstVisible = (byte) (this.selected - this.visibleRows + 1);
			}
		}
		else
		{
			if(wrap)
			{
				this.selected = 0;
				this.firstVisible = 0;
			}
		}
	}
	
	public synchronized void selectPrevious()
	{
		if(this.selected > 0)
		{
			this.selected--;
			
			if(this.selected < this.firstVisible)
			{
				this.firstVisible = this.selected;
			}
		}
		else
		{
			if(wrap)
			{
				this.selected = (byte) (this.itemCount-1);
				// Shows the last full page, e.g. 8 items and 5 rows give firstVisible 3.
				this.firstVisible = (byte) (Math.max(this.itemCount-this.visibleRows,0));
			}
		}
	}
	
	public void paint(Graphics g)
	{
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		
		g.setFont(font);

		g.setColor(0x333333);
		g.fillRect(this.left, this.top, this.width, this.height);
		// Later clips are narrowed from this box; the clip saved above is restored at the end.
		g.setClip(this.left, this.top, this.width, this.height);
		
		//Paint Title Bar
		g.setColor(0x000000);
		g.fillRect(this.innerX, this.top + 3, this.width-6, 10);
		g.setColor(0xffffff);
		g.drawString(this.title, this.left + this.width/2, this.top + 3 + (10-font.getHeight())/2, Graphics.TOP|Graphics.HCENTER);
		
		g.setFont(font);
		g.setColor(0x000000);
		
		//Draw List Inner region
		g.fillRect(this.innerX, this.innerY, this.width-6, this.innerHeight);
		
		for(int i = 0; i < visibleRows && i < itemCount; i++)
		{
			// Excludes the scrollbar column so the highlight cannot cover it.
			g.setClip(this.left, this.top, this.width-3-3-11, this.height);

			String s = items[i+firstVisible];
			
			int yPos = this.innerY + i*this.rowHeight + 4;
			
			// The selected row gets a black frame, then an inset red bar.
			if(i+firstVisible == selected)
			{
				g.setColor(0x000000);
				g.fillRect(this.innerX+2, yPos-3, this.textWidth-4, font.getHeight()+6);
				
				g.setColor(0xaa0000);
				g.fillRect(this.innerX + 3 + 3, yPos-1, this.textWidth-6-6, font.getHeight()+2);
			}

			// Clips to the text column so long labels are cut off.
			g.setClip(this.innerX + 3 + 3, this.top, this.textWidth-6-6, this.height);
			
			g.setColor(0xffffff);
			g.drawString(s, this.innerX + this.textWidth / 2, yPos, Graphics.TOP|Graphics.HCENTER);
		}
		
		g.setClip(this.left, this.top, this.width, this.height);
		g.setColor(0x000000);
		
		g.fillRect(this.left + this.width - 3 - 1 - 11, this.innerY + 2, 11, this.innerHeight-4);
		
		// Thumb height is in proportion to the visible share, e.g. trackHeight 78, 5 rows and 10
		// items give 39.
		int thumbHeight = visibleRows*this.trackHeight/itemCount;
		
		// Capped when there are fewer items than rows.
		if(thumbHeight > this.trackHeight)
		{
			thumbHeight = this.trackHeight;
		}

		g.setColor(0xaa0000);
		// Thumb offset is in proportion to firstVisible, e.g. 2 of 10 items on a 78-pixel track
		// gives 15.
		g.fillRect(this.left + this.width - 3 - 1 - 11 + 1,
					this.innerY + 3 + this.trackHeight*firstVisible/itemCount,
					11-2,
					thumbHeight);
		
		g.setClip(oldX, oldY, oldW, oldH);
	}
}
