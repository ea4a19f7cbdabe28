// Stand-in for the UC game SDK (not the real SDK): a receiver whose @Subscribe methods get the SDK's events.
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
