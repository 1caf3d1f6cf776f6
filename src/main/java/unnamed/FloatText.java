/*
 * Floating label drawn relative to a camera offset; it rises one pixel per draw and counts as
 * expired on its 50th draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FloatText {

	public int _x;
	public int _y;
	public int _color;
	public int _frames;
	public String _text;

	public FloatText(int color, int x, int y, String text) 
	{
		_x = x;
		_y = y;
		_color = color;
		_text = text;
	}
	
	public final void draw(Graphics g, int camX, int camY)
	{
		_frames++;

		int colour = 0xFFFFFF;
		switch (_color)
		{
		case 0:	// Green
			colour = 0x00FF40;
			break;
		case 1:	// Red
			colour = 0xFF0000;
			break;
		case 2:	// Purple
			colour = 0xFF00FF;
			break;
		}

		g.setColor(colour);

		// After 10 draws, a label at _y 100 with camY 0 sits at y 90; anchor 0 is the MIDP
		// default, top-left.
		g.drawString(_text, _x - camX, (_y - camY) - _frames, 0);
	}
	
	public final boolean isExpired()
	{
		if (_frames == 50)
			return true;
		
		return false;
	}
}
