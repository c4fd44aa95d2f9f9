/**
 * Build constants of the touch build: a 320x240 landscape screen with pointer input.
 */
final class Config {
	// Screen size, used for full-screen fills and clips.
	static final int screenWidth = 320;
	static final int screenHeight = 240;

	// Updates per second, the rate of GraphicsUtil's loop. Menu blinks run over fps << 1 updates.
	static final int fps = 15;

	// A transition can be continued while the level time is below timeLimit seconds.
	static final int timeLimit = 12;

	// Loading step 5 allocates base channels 1 and 13 only when these are set. Channel 1 is
	// written unconditionally when play starts, so it must stay on.
	static final boolean channel1Enabled = true;
	static final boolean channel13Enabled = true;

	// The screen is landscape as the canvas reports it, so the back buffer keeps its sides.
	static final boolean rotated = false;

	// Leaving the loader forgets the remembered key.
	static final boolean resetKeyOnExit = true;

	// Pointer input.
	static final boolean touchEnabled = true;
	static final int pointerCount = 1;
}
