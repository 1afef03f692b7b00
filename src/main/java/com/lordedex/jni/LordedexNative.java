package com.lordedex.jni;

public class LordedexNative {

	private static LordedexNative instance;

	/**
	 * The library loads before the instance is built, so getInstance never hands out an object
	 * without its native code. If loading fails, class initialization throws.
	 */
	static
	{
		System.loadLibrary("aimfirec");
		instance = new LordedexNative();
	}

    /**
     * Single instance of object
     */
    public static LordedexNative getInstance()
    {
        return instance;
    }

	private LordedexNative() {
	}

	public native short[] k(boolean init);
	public native short[] j(boolean init);
	public native short[] n(boolean init);
	public native short[] m();

	public native int h(int len, short[] opusdata, int cid, int num);
	public native int t(boolean downlink, boolean init);
	public native int w();
	public native int i(int cid);
    public native short[] d(int got);
	public native void a(int toA, int cidA, int cidY, boolean thru);
	public native int v(boolean downlink);
	public native void c1();
	public native int u(boolean start, boolean downlink);
	public native boolean g(int cid, double ticks, boolean lordedexMode, short[] lordedexData, int seq);
	public native void b(int ev, int cx, int cy, int bx, int by, int w, int h, int swShadow, double scale);

}
