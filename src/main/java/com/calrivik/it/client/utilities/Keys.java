package com.calrivik.it.client.utilities;

/**
 * Each value equals the ASCII code of its uppercase letter (A = 65), which is the key code
 * reported for that letter key.
 */
public class Keys {
	public static final int A = 65;
	public static final int D = 68;
	public static final int S = 83;
	public static final int T = 84;
	public static final int Y = 89;
	public static final int R = 82;
	public static final int J = 74;
	public static final int K = 75;
}
