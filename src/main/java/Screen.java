/*
 * Contract for game screens: drawing, per-tick updating, and enter and exit hooks.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
	void render(Graphics g);
	
	void update();
	
	void onEnter();
	
	
	void onExit();
}
