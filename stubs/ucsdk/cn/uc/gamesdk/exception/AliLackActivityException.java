// Stand-in for the UC game SDK (not the real SDK): thrown when a call gets no activity.
package cn.uc.gamesdk.exception;

public class AliLackActivityException extends Exception {
	public AliLackActivityException() {
		super("activity is null");
	}
}
