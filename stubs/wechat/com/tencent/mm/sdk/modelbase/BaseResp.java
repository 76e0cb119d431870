// Stand-in for the WeChat SDK's BaseResp: the answer WeChat hands back, 0 in errCode when it succeeded.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	public abstract int getType();
}
