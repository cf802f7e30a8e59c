import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends Actor
{

	public final void onLoaded(byte[] data)
	{
			
			loaded = true;	
			return ;
	}
	public final void onShow()
	{
		return;
	}
	public final void onHide()
	{
		return;
	}

	
	
	
	public final void render(Graphics g)
	{
		return;
	}
	
}
