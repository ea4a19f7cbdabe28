// Stand-in for the UC game SDK (not the real SDK): the game's screen orientation.
package cn.uc.gamesdk.open;

public enum UCOrientation {
	LANDSCAPE
}
