// Stand-in for the UC game SDK (not the real SDK): the parameters of an SDK call.
package cn.uc.gamesdk.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
