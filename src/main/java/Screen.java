import javax.microedition.lcdui.Graphics;

public interface Screen
{
	void render(Graphics g);
	
	void onEnter();
	
	void update();
	
	
	void onExit();
}
