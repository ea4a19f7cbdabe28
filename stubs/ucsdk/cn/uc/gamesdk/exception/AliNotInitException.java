// Stand-in for the UC game SDK (not the real SDK): thrown when a call comes before a successful initSdk.
package cn.uc.gamesdk.exception;

public class AliNotInitException extends Exception {
	public AliNotInitException() {
		super("sdk not initialized");
	}
}
