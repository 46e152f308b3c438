package utils;

/**
 *
 * Usual call in render():
 * 
    mFPSUtils.update();
    speed = mFPSUtils.getFPSindependentSpeed(n);
 *
 */
public class FPSUtils
{
	final boolean DEBUG = false;
	/**
	 * -1 means no second window has started yet. The first update sets it.
	 */
	private double mPreviousSecTick = -1;
	private long mDelta;
	private int mFPS = 0;
	private int mFrameCounter;
	private long mPreviousFrameTime = -1;
	private float mEmpiricDeltaMult = 50000000;
	final String LOG = "FPS";

	public void update()
	{
		long now = System.nanoTime();

		// Compute the delta; the first frame has no previous one, so none
		mDelta = (mPreviousFrameTime == -1) ? 0 : now - mPreviousFrameTime;
		mPreviousFrameTime = now;

		// Init
		if (mPreviousSecTick == -1)
		{
			mPreviousSecTick = now;
		}

		// Accumulate the frames per second (FPS)
		mFrameCounter++;

		// Each second, compute the FPS and reset frames counter
		if (now-mPreviousSecTick >= 1000000000)
		{
			mFPS = mFrameCounter;
			mFrameCounter = 0;
			mPreviousSecTick = now;
		}
	}

	public int getFPS()
	{
		return mFPS;
	}

	public double getDelta()
	{
		return mDelta;
	}

	// Delta is used to make animations speed independent of the actual FPS
	public float getFPSindependentSpeed(final float inSpeed)
	{
		// At 60 FPS the delta is about 16,666,667 ns, and dividing by 50,000,000 gives 0.333 times
		// inSpeed. At 30 FPS the step doubles.
		return mDelta / mEmpiricDeltaMult * inSpeed;
	}

	// Used to calibrate
	void setEmpiricMultiplier(int mult)
	{
		mEmpiricDeltaMult = mult;
	}
}
