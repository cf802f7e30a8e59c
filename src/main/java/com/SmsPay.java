package com;

import javax.microedition.lcdui.Graphics;

/**
 * The game side of the paid store: PayCanvas reports the outcome of a purchase and lets the game
 * draw under its own screen.
 */
public interface SmsPay {
	void updateSmsPay(int id);

	void drawOther(Graphics g);
}
