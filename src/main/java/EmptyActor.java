/*
 * An actor that does nothing: onData only sets loaded, and update, step and draw return at once.
 */
import javax.microedition.lcdui.Graphics;

public final class EmptyActor extends Actor
{

	public final void onData(byte[] data)
	{
			
			loaded = true;	
			return ;
	}
	public final void update()
	{
		return;
	}
	public final void step()
	{
		return;
	}

	
	
	
	public final void draw(Graphics g)
	{
		return;
	}
	
	boolean loaded;
}
